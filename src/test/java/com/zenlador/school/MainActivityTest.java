/*
 * Checks MainActivity's handling of its WebView on a simulated device: the load and settings, the
 * WebView version check, asset serving and link routing, the error dialog, the image chooser, back
 * navigation, lifecycle shutdown and inset padding. Each test starts a fresh activity with WebView
 * 120 and reaches the app's WebViewClient and WebChromeClient through the shadow, calling their
 * callbacks directly with requests built by request().
 */
package com.zenlador.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin that the app serves its bundled assets under; START_PAGE must match
     * src/main/assets/web/cloud.html byte for byte, as the asset test checks.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String START_PAGE = ORIGIN + "/assets/web/cloud.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        controller = Device.start("120.0.6099.230");
        activity = controller.get();
        web = Device.webView(activity);
    }

    /**
     * Only the URL and the main-frame flag vary; every request is otherwise a GET with a gesture,
     * no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void launchOpensStartPageWithLockedDownSettings() {
        assertEquals(START_PAGE, shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void outdatedOrUnreadableWebViewGetsUpdatePageAndNoSpeech() {
        // Three rejected cases: major version 86, a missing versionName and one that is not
        // numeric. 87.0 below is accepted, so these cases put the cutoff between 86 and 87.
        for (String version : new String[] {"86.0.4240.198", null, "abc"}) {
            MainActivity old = Device.start(version).get();
            assertTrue(version, shadowOf(Device.webView(old)).getLastLoadDataWithBaseURL().data.contains("A quick update is needed"));
            // No speech engine is created when the update page is shown.
            assertNull(ReflectionHelpers.getField(old, "tts"));
        }
        assertEquals(START_PAGE, shadowOf(Device.webView(Device.start("87.0").get())).getLastLoadedUrl());
    }

    @Test
    public void requestsOnTheOriginAreServedFromTheApkOrRefused() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(START_PAGE, true));
        assertEquals("text/html", page.getMimeType());
        // The path is relative to the working directory, so the test has to run from the module
        // root.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/web/cloud.html")), page.getData().readAllBytes());
        WebResourceResponse other = client.shouldInterceptRequest(web, request(ORIGIN + "/api/session", false));
        // An unknown path on the origin gets an empty 404 rather than null; null would let the
        // WebView load the URL itself, which is what happens with the other host below.
        assertEquals(404, other.getStatusCode());
        assertEquals(-1, other.getData().read());
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/story.png", false)));
    }

    @Test
    public void linksStayOnTheOriginLeaveByHttpsOrMailtoAndOthersAreDropped() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // false lets the WebView navigate within the origin.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/assets/web/other.html", true)));
        for (String url : new String[] {"https://example.com/help", "mailto:?subject=Feedback"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            // getNextStartedActivity removes the intent from the queue, so each pass sees only its
            // own.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
        for (String url : new String[] {"javascript:alert(1)", "intent://scan/#Intent;scheme=zxing;end"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            // true with no started activity means the navigation is swallowed and nothing is
            // opened.
            assertNull(url, shadow.getNextStartedActivity());
        }
    }

    @Test
    public void mainFrameLoadErrorOffersRetryOfTheStartPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Errors in subframes raise no dialog; only the main-frame error below does.
        client.onReceivedError(web, request("https://example.com/frame", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(web, request(ORIGIN + "/assets/web/other.html", true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Let’s reconnect", shadowOf(dialog).getTitle().toString());
        // Loading another page first makes the final check prove that the retry loaded START_PAGE,
        // not that the old URL was still there.
        web.loadUrl(ORIGIN + "/assets/web/other.html");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START_PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fileChooserOpensTheImagePickerAndAnswersOnce() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picture = Uri.parse("content://media/picture/7");
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The app's request code for the picker is 12; receiveResult routes the result back by
        // that intent.
        assertEquals(12, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[] {picture}, answers.get(0));

        chrome.onShowFileChooser(web, answers::add, null);
        // Cancelling answers the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        chrome.onShowFileChooser(web, answers::add, null);
        chrome.onShowFileChooser(web, answers::add, null);
        // The two back-to-back calls with no result between them add only one null, so the list
        // ends with exactly three answers.
        assertEquals(Arrays.asList(answers.get(0), null, null), answers);

        web.loadUrl("https://example.com/");
        // Once the WebView is off the origin, the chooser is refused.
        assertFalse(chrome.onShowFileChooser(web, answers::add, null));
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() {
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // With history available, back calls goBack once and the activity stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsSpeechAndDestroyingAnswersTheChooserAndShutsTheEngineDown() {
        TextToSpeech tts = Device.engine(activity, TextToSpeech.SUCCESS);
        // Stopping speech happens on the speech worker, so settle is needed before the engine's
        // state is checked.
        controller.pause().stop();
        Device.settle(activity);
        assertTrue(shadowOf(tts).isStopped());
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        controller.destroy();
        Device.settle(activity);
        // Destroy answers the pending chooser exactly once, with null.
        assertEquals(Collections.singletonList(null), answers);
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void systemBarInsetsBecomeThePagePadding() {
        // The four sides have different values, so a swapped side would fail: left 1, top 24,
        // right 3, bottom 48.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(Arrays.asList(1, 24, 3, 48),
            Arrays.asList(web.getPaddingLeft(), web.getPaddingTop(), web.getPaddingRight(), web.getPaddingBottom()));
    }
}
