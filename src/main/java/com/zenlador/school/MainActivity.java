/*
 * Hosts one full-screen WebView that serves bundled assets from a fixed HTTPS origin and connects
 * that page to native text-to-speech and to an encrypted session store. onCreate sets up the view,
 * its clients and two web message listeners, then loads the start page. Same-origin requests that
 * match no asset get an empty 404, and other navigations are cancelled and passed to external().
 * Speech and session work run on one single-thread executor, and results go back to the page on
 * the UI thread. The volatile destroyed flag, set first in onDestroy, makes late callbacks drop
 * their work.
 */
package com.zenlador.school;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Matches the domain WebViewAssetLoader serves when its builder sets none, so asset URLs and
     * the origin checks in trusted() refer to the same host.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String START_PAGE = ORIGIN + "/assets/web/cloud.html";
    private WebView web;
    private TextToSpeech tts;
    /**
     * Pending file-chooser callback, held between onShowFileChooser and onActivityResult; each
     * path that answers it with a value also sets it back to null.
     */
    private ValueCallback<Uri[]> files;
    /**
     * Written by the TTS init callback and by onDestroy, and read from the worker and UI threads,
     * hence volatile.
     */
    private volatile boolean ready, destroyed;
    /**
     * JSON array text built on the worker thread by refreshVoices and read on the UI thread by
     * installSpeech; it starts as an empty array so the page gets a list before TTS is ready.
     */
    private volatile String voiceList = "[]";
    /**
     * All TextToSpeech and SessionVault calls run on this one thread, so stop, voice selection,
     * speak and vault operations run in the order they were submitted.
     */
    private final ExecutorService speechWorker = Executors.newSingleThreadExecutor();

    /**
     * Takes the major version from the WebView package's versionName, so a name starting "86."
     * gives 86 and returns true. A missing package, a missing name or a non-numeric first part
     * also count as needing an update.
     */
    boolean needsWebViewUpdate() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (info == null || info.versionName == null) return true;
        int major;
        try { major = Integer.parseInt(info.versionName.split("\\.")[0]); }
        catch (NumberFormatException ignored) { return true; }
        return major < 87;
    }

    private boolean trusted(String value) {
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && ORIGIN.substring(8).equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Only https and mailto links are opened in another app; any other scheme is ignored. Failures
     * to start an activity, such as no app handling the link, are swallowed.
     */
    private void external(String value) {
        Uri uri = Uri.parse(value);
        if (!"https".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
    }

    /**
     * The order of setup matters: the clients and the message listeners must be registered before
     * loadUrl, or the first page would load without them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        setContentView(web);
        // Pads the view by the system bar and keyboard insets so page content is not drawn under
        // them. API 30+ uses typed Insets that include the IME; older releases use the
        // system-window inset getters. The insets are returned unconsumed.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, mixed content and third-party cookies are all refused, so page
        // content comes from the asset loader or from HTTPS loads.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            // An asset hit is returned directly. Any other URL on ORIGIN gets an empty 404 so that
            // host is never fetched from the network. Other origins return null, and the WebView
            // loads them normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                WebResourceResponse asset = loader.shouldInterceptRequest(r.getUrl());
                if (asset != null) return asset;
                return trusted(r.getUrl().toString())
                    ? new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]))
                    : null;
            }
            // Returning false lets the WebView load same-origin URLs itself. Other URLs are
            // cancelled by returning true and are passed to external().
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (trusted(r.getUrl().toString())) return false;
                external(r.getUrl().toString());
                return true;
            }
            // After each page on the origin finishes loading, the speech script and the current
            // voice list are evaluated again.
            @Override public void onPageFinished(WebView v, String url) {
                if (trusted(url)) installSpeech();
            }
            // Only main-frame failures show the dialog; subresource errors are ignored. Retry
            // always reloads START_PAGE, whichever page failed.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (!r.isForMainFrame()) return;
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Let’s reconnect")
                    .setMessage("Check your internet connection to sign in and create stories.")
                    .setPositiveButton("Retry", (dialog, which) -> web.loadUrl(START_PAGE))
                    .setNegativeButton("Close", null).show();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Pages off the origin get false, which lets the WebView cancel the chooser. An
            // earlier pending callback is answered with null before being replaced. Request code
            // 12 pairs with the check in onActivityResult.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (!trusted(v.getUrl())) return false;
                if (files != null) files.onReceiveValue(null);
                files = callback;
                Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
                // If no picker can start, the callback is answered with null and cleared, but true
                // is still returned because the callback has been used.
                try { startActivityForResult(selector, 12); }
                catch (Exception e) { files.onReceiveValue(null); files = null; }
                return true;
            }
        });
        // An old WebView gets a static notice, and onCreate returns before tts, the listeners or
        // the start page are set up, so tts stays null. onStop and onDestroy check for that.
        if (needsWebViewUpdate()) {
            web.loadDataWithBaseURL(null, "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{font:18px sans-serif;line-height:1.5;padding:24px;background:#f4f3ff;color:#252345}a{display:block;margin:20px 0;padding:14px;background:#5843c4;color:white;border-radius:12px;text-decoration:none}</style></head><body><h1>A quick update is needed</h1><p>Your device's web component is too old to open Reading Time AI. Install any available Fire OS system updates in your tablet settings, restart the tablet, and reopen this app.</p><p>If updates are managed by your school, ask your school administrator. If your device cannot install a newer version, use a supported device.</p></body></html>", "text/html", "UTF-8", null);
            return;
        }
        // Initialisation finishes asynchronously. Speak requests are refused until ready is true,
        // and voices are listed only after a successful init.
        tts = new TextToSpeech(this, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready && !destroyed) refreshVoices();
        });
        // Each utterance callback is forwarded to the page with its utterance id. onRangeStart
        // passes the start character offset as the boundary index.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { event(id, "start", 0); }
            @Override public void onDone(String id) { event(id, "end", 0); }
            @Override public void onError(String id) { event(id, "error", 0); }
            @Override public void onRangeStart(String id, int start, int end, int frame) { event(id, "boundary", start); }
        });
        // The ReadingSpeech object is injected only into frames on ORIGIN. Messages are JSON: type
        // "cancel" stops speech; anything else needs an id and may carry voice, lang (default
        // en-US), rate and text.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "ReadingSpeech", Collections.singleton(ORIGIN),
                (v, message, source, main, replyProxy) -> {
                    if (!main || !trusted(source.toString())) return;
                    try {
                        JSONObject request = new JSONObject(message.getData());
                        if (destroyed) return;
                        if ("cancel".equals(request.optString("type"))) {
                            // Stop goes through the worker so it runs after any speak task already
                            // queued there, which stops that speech too.
                            speechWorker.execute(() -> { if (!destroyed) tts.stop(); });
                            return;
                        }
                        // A missing id throws, the outer catch ends handling, and no event is
                        // sent.
                        String id = request.getString("id");
                        // Before TTS init succeeds, the page gets an error event for the id at
                        // once.
                        if (!ready) { event(id, "error", 0); return; }
                        speechWorker.execute(() -> {
                            if (destroyed) return;
                            try {
                                Voice voice = OfflineVoices.choose(tts.getVoices(), request.optString("voice"), Locale.forLanguageTag(request.optString("lang", "en-US")));
                                if (voice == null || tts.setVoice(voice) == TextToSpeech.ERROR) {
                                    event(id, "error", 0);
                                    return;
                                }
                                // Clamps the rate to 0.5–2.0: 3 becomes 2.0, 0.2 becomes 0.5, and
                                // a missing rate gives 1.
                                tts.setSpeechRate((float) Math.max(0.5, Math.min(2.0, request.optDouble("rate", 1))));
                                String text = request.optString("text");
                                // Text longer than the engine limit is rejected as a whole rather
                                // than truncated.
                                if (text.length() > TextToSpeech.getMaxSpeechInputLength()) {
                                    event(id, "error", 0);
                                    return;
                                }
                                // QUEUE_ADD appends after any current speech. The page id is the
                                // utterance id, so progress events carry it back.
                                if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR)
                                    event(id, "error", 0);
                            } catch (Exception e) {
                                event(id, "error", 0);
                            }
                        });
                    } catch (Exception ignored) {}
                });
        // ReadingSession messages are handled only while the main frame shows exactly START_PAGE,
        // so a URL with an added query or fragment fails the equality check.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            SessionVault sessionVault = new SessionVault(this);
            WebViewCompat.addWebMessageListener(web, "ReadingSession", Collections.singleton(ORIGIN),
                (v, message, source, main, replyProxy) -> {
                    if (!main || !trusted(source.toString()) || !START_PAGE.equals(v.getUrl())) return;
                    try {
                        JSONObject request = new JSONObject(message.getData());
                        String id = request.getString("id"), op = request.getString("type");
                        // Ids over 40 characters are dropped without a reply.
                        if (id.length() > 40) return;
                        // Vault work shares the speech worker, which keeps keystore access and
                        // synchronous commits off the UI thread.
                        speechWorker.execute(() -> {
                            JSONObject response = new JSONObject();
                            try {
                                response.put("id", id);
                                // JSONObject.put with a null value removes the key, so an empty
                                // vault replies with ok true and no value.
                                if ("read".equals(op)) response.put("value", sessionVault.read());
                                else if ("write".equals(op)) sessionVault.write(request.getString("value"));
                                else if ("clear".equals(op)) sessionVault.clear();
                                else throw new IllegalArgumentException();
                                response.put("ok", true);
                            } catch (Exception e) {
                                try { response.put("ok", false); } catch (Exception ignored) {}
                            }
                            // The reply is posted from the UI thread, and only if the page still
                            // shows START_PAGE; after navigating away the page gets no reply.
                            runOnUiThread(() -> { if (!destroyed && START_PAGE.equals(web.getUrl())) replyProxy.postMessage(response.toString()); });
                        });
                    } catch (Exception ignored) {}
                });
        }
        // Runs speech.js at document start in every ORIGIN frame. A failure to read it skips
        // registration silently; installSpeech still evaluates the script after each load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) try {
            WebViewCompat.addDocumentStartJavaScript(web, speechScript(), Collections.singleton(ORIGIN));
        } catch (Exception ignored) {}
        web.loadUrl(START_PAGE);
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8. It is read again on every
     * call.
     */
    private String speechScript() throws IOException {
        try (InputStream input = getAssets().open("speech.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
            return output.toString("UTF-8");
        }
    }
    /**
     * Skipped after destroy, on pages off the origin, or without web message listener support. It
     * then evaluates the script and passes the current voiceList to window.__readingVoices.
     */
    private void installSpeech() {
        if (destroyed || web == null || web.getUrl() == null || !trusted(web.getUrl())
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            String script = speechScript();
            web.evaluateJavascript(script + ";window.__readingVoices(" + voiceList + ");", null);
        } catch (Exception ignored) {}
    }
    /**
     * On the worker thread, each usable voice becomes an object whose name and voiceURI are both
     * the voice name. lang is its BCP 47 tag, localService is true when no network is needed, and
     * default marks the engine's default voice. The page is then updated on the UI thread.
     */
    private void refreshVoices() {
        speechWorker.execute(() -> {
            if (destroyed || tts == null) return;
            try {
                JSONArray voices = new JSONArray();
                Set<Voice> current = tts.getVoices();
                Voice fallback = tts.getDefaultVoice();
                if (current != null) for (Voice voice : current) if (OfflineVoices.usable(voice))
                    voices.put(new JSONObject().put("name", voice.getName()).put("voiceURI", voice.getName())
                        .put("lang", voice.getLocale().toLanguageTag()).put("localService", !voice.isNetworkConnectionRequired())
                        .put("default", voice.equals(fallback)));
                voiceList = voices.toString();
                runOnUiThread(() -> { if (!destroyed) installSpeech(); });
            } catch (Exception ignored) {}
        });
    }
    /**
     * Callable from any thread. id and type become JS string literals through JSONObject.quote,
     * and the optional call ?.( makes a page without __readingEvent ignore it.
     */
    private void event(String id, String type, int index) {
        runOnUiThread(() -> {
            if (!destroyed && web.getUrl() != null && trusted(web.getUrl()))
                web.evaluateJavascript("window.__readingEvent?.(" + JSONObject.quote(id) + "," + JSONObject.quote(type) + "," + index + ")", null);
        });
    }

    /**
     * Answers the chooser with the single returned Uri, or with null on cancel or when there is no
     * data.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 12 || files == null) return;
        files.onReceiveValue(result == RESULT_OK && data != null ? new Uri[] {data.getData()} : null);
        files = null;
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // Goes back in WebView history first; the activity closes only when there is no history.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onStop() {
        super.onStop();
        // Speech is stopped whenever the activity leaves the screen, and cookies are written to
        // storage.
        if (tts != null && !destroyed) speechWorker.execute(() -> { if (!destroyed) tts.stop(); });
        CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        // Set first so queued tasks and pending callbacks see it and return. The shutdown task
        // runs after work already queued, and the executor then accepts no new tasks.
        destroyed = true;
        if (files != null) files.onReceiveValue(null);
        if (tts != null) speechWorker.execute(() -> tts.shutdown());
        speechWorker.shutdown();
        web.destroy();
        super.onDestroy();
    }
}
