/*
 * Drives the ReadingSession bridge channel: write, read and clear requests with an id get JSON
 * replies that echo the id and an ok flag. Subframes, ids of 41 characters and pages other than
 * the start page get no reply at all. The value is stored encrypted in the private_session
 * preferences, and a ciphertext that fails to decrypt makes the read fail and the stored data go
 * away.
 */
package com.zenlador.school;

import static com.zenlador.school.MainActivityTest.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import com.zenlador.school.stubs.ShadowWebViewCompat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        activity = Device.start("120.0.6099.230").get();
        web = Device.webView(activity);
    }

    /** Posts a request to ReadingSession as a page at origin would; returns the replies it gets. */
    private List<String> send(String json, String origin, boolean mainFrame) {
        // Replies arrive through the reply proxy into the returned list; settle makes sure the
        // worker's replies are in it before it is returned.
        List<String> replies = ShadowWebViewCompat.post(web, "ReadingSession", json, origin, mainFrame);
        Device.settle(activity);
        return replies;
    }

    private List<String> send(String json) {
        return send(json, ORIGIN, true);
    }

    @Test
    public void writeReadAndClearKeepTheValueEncrypted() {
        assertEquals(List.of("{\"id\":\"1\",\"ok\":true}"), send("{\"id\":\"1\",\"type\":\"write\",\"value\":\"chapter-seven\"}"));
        SharedPreferences stored = activity.getSharedPreferences("private_session", Context.MODE_PRIVATE);
        // The stored preferences contain no plaintext copy of the value.
        assertFalse(stored.getAll().toString().contains("chapter-seven"));
        assertEquals(List.of("{\"id\":\"2\",\"value\":\"chapter-seven\",\"ok\":true}"), send("{\"id\":\"2\",\"type\":\"read\"}"));
        assertEquals(List.of("{\"id\":\"3\",\"ok\":true}"), send("{\"id\":\"3\",\"type\":\"clear\"}"));
        // After clear, a read still succeeds but carries no value field.
        assertEquals(List.of("{\"id\":\"4\",\"ok\":true}"), send("{\"id\":\"4\",\"type\":\"read\"}"));
    }

    @Test
    public void badRequestsFailStrangersGetNoReplyAndAlteredDataIsWiped() {
        // An empty value is refused with ok false.
        assertEquals(List.of("{\"id\":\"e\",\"ok\":false}"), send("{\"id\":\"e\",\"type\":\"write\",\"value\":\"\"}"));
        assertEquals(List.of("{\"id\":\"u\",\"ok\":false}"), send("{\"id\":\"u\",\"type\":\"erase\"}"));
        // A subframe gets no reply at all, not even a failure.
        assertEquals(List.of(), send("{\"id\":\"f\",\"type\":\"read\"}", ORIGIN, false));
        // A 41-character id also goes unanswered.
        assertEquals(List.of(), send("{\"id\":\"" + "i".repeat(41) + "\",\"type\":\"read\"}"));
        // Requests from a page other than the start page get no reply; the start page is reloaded
        // before the next request.
        web.loadUrl(ORIGIN + "/assets/web/other.html");
        assertEquals(List.of(), send("{\"id\":\"p\",\"type\":\"read\"}"));
        web.loadUrl(MainActivityTest.START_PAGE);

        send("{\"id\":\"w\",\"type\":\"write\",\"value\":\"x\"}");
        SharedPreferences stored = activity.getSharedPreferences("private_session", Context.MODE_PRIVATE);
        // The ciphertext is kept Base64 without line wraps under the ciphertext key.
        byte[] ciphertext = Base64.decode(stored.getString("ciphertext", null), Base64.NO_WRAP);
        // Flips the lowest bit of the first byte so that decryption fails.
        ciphertext[0] ^= 1;
        stored.edit().putString("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit();
        assertEquals(List.of("{\"id\":\"a\",\"ok\":false}"), send("{\"id\":\"a\",\"type\":\"read\"}"));
        // The failed read wiped the stored data, so the next read is ok with no value.
        assertEquals(List.of("{\"id\":\"b\",\"ok\":true}"), send("{\"id\":\"b\",\"type\":\"read\"}"));
    }
}
