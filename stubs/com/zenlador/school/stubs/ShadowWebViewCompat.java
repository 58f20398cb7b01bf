package com.zenlador.school.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView's JavaScript bridge, which Robolectric's WebView lacks: keeps, for
 * each WebView (so each test's own), the message listeners by channel name and the document-start
 * script. A caller playing the page posts messages to a channel with post().
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, String> SCRIPTS = new WeakHashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, key -> new TreeMap<>()).put(name, listener);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
        SCRIPTS.put(webView, script);
        return () -> SCRIPTS.remove(webView);
    }

    /** The channel names the app registered on this WebView. */
    public static Set<String> channels(WebView webView) {
        return LISTENERS.getOrDefault(webView, new TreeMap<>()).keySet();
    }

    public static String documentStartScript(WebView webView) {
        return SCRIPTS.get(webView);
    }

    /** Posts data to a channel as a page at origin would; the returned list gets each reply. */
    public static List<String> post(WebView webView, String channel, String data, String origin, boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        LISTENERS.get(webView).get(channel).onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String message) { replies.add(message); }
                @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
            });
        return replies;
    }
}
