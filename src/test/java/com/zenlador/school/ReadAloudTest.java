/*
 * Drives the ReadingSpeech bridge channel the way the page would, checking which voice, text and
 * rate reach the shadow TextToSpeech and which __readingEvent scripts come back. It also checks
 * that each finished load gives the page speech.js followed by the list of offline installed
 * voices.
 */
package com.zenlador.school;

import static com.zenlador.school.Device.voice;
import static com.zenlador.school.MainActivityTest.ORIGIN;
import static com.zenlador.school.MainActivityTest.START_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.zenlador.school.stubs.ShadowWebViewCompat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        activity = Device.start("120.0.6099.230").get();
        web = Device.webView(activity);
    }

    /** Posts a request to ReadingSpeech as the page would; returns the scripts the page then gets. */
    private List<String> request(String json) {
        // Posts as the main frame of ORIGIN; settle then waits on the speech worker and collects
        // the scripts the page is given.
        ShadowWebViewCompat.post(web, "ReadingSpeech", json, ORIGIN, true);
        return Device.settle(activity);
    }

    private static String event(String id, String type) {
        // Builds the exact script the app evaluates for an event; the optional call does nothing
        // on a page that defines no handler.
        return "window.__readingEvent?.(\"" + id + "\",\"" + type + "\",0)";
    }

    @Test
    public void speaksWithTheVoiceForTheLanguageAtAClampedRateAndReportsEvents() {
        TextToSpeech tts = Device.engine(activity, TextToSpeech.SUCCESS,
            voice("en-us", "en-US", false), voice("en-gb", "en-GB", false), voice("fr-fr", "fr-FR", false));
        // A rate of 3 ends up as 200 in the engine's params. TextToSpeech stores the rate times
        // 100, so the app passed 2.0: the requested 3 capped at 2.
        List<String> events = request("{\"type\":\"speak\",\"id\":\"u1\",\"text\":\"Once upon a time\",\"lang\":\"en-GB\",\"rate\":3}");
        assertEquals("Once upon a time", shadowOf(tts).getLastSpokenText());
        // The en-GB language picks en-gb even though en-us is installed first.
        assertEquals("en-gb", shadowOf(tts).getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Exactly a start and an end event arrive for u1, in that order.
        assertEquals(List.of(event("u1", "start"), event("u1", "end")), events);

        request("{\"type\":\"cancel\"}");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void aNamedVoiceIsTakenExactlyAndUnservableRequestsGetAnError() {
        TextToSpeech tts = Device.engine(activity, TextToSpeech.SUCCESS, voice("en-us", "en-US", false), voice("fr-fr", "fr-FR", false));
        request("{\"type\":\"speak\",\"id\":\"named\",\"text\":\"Bonjour\",\"voice\":\"fr-fr\"}");
        assertEquals("fr-fr", shadowOf(tts).getCurrentVoice().getName());
        // One character over the engine's input limit.
        String tooLong = "a".repeat(TextToSpeech.getMaxSpeechInputLength() + 1);
        // An unknown voice name, a language with no voice and text that is too long each produce a
        // single error event, and none of them is spoken.
        assertEquals(List.of(event("unknown", "error")), request("{\"id\":\"unknown\",\"text\":\"Hi\",\"voice\":\"robot\"}"));
        assertEquals(List.of(event("german", "error")), request("{\"id\":\"german\",\"text\":\"Hallo\",\"lang\":\"de-DE\"}"));
        assertEquals(List.of(event("long", "error")), request("{\"id\":\"long\",\"text\":\"" + tooLong + "\"}"));
        assertEquals(List.of("Bonjour"), shadowOf(tts).getSpokenTextList());

        activity = Device.start("120.0.6099.230").get();
        web = Device.webView(activity);
        // Starts again on a fresh activity whose engine reports ERROR on init.
        Device.engine(activity, TextToSpeech.ERROR, voice("en-us", "en-US", false));
        ShadowWebViewCompat.post(web, "ReadingSpeech", "{\"id\":\"early\",\"text\":\"Hi\"}", ORIGIN, true);
        // No settle: the error script has already been evaluated by the time post returns.
        assertEquals(event("early", "error"), shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void eachFinishedLoadGivesThePageItsOfflineInstalledVoices() throws Exception {
        String speech = new String(Files.readAllBytes(Paths.get("src/main/assets/speech.js")), "UTF-8");
        // The document-start script is speech.js read as UTF-8, unchanged.
        assertEquals(speech, ShadowWebViewCompat.documentStartScript(web));
        Device.engine(activity, TextToSpeech.SUCCESS, voice("en-us-local", "en-US", false),
            voice("en-us-network", "en-US", true), voice("en-gb-missing", "en-GB", false, "notInstalled"));
        shadowOf(web).getWebViewClient().onPageFinished(web, START_PAGE);
        // Only en-us-local is listed. The network voice and the one marked notInstalled are
        // dropped, and the list follows speech.js after a semicolon.
        assertEquals(speech + ";window.__readingVoices([{\"name\":\"en-us-local\",\"voiceURI\":\"en-us-local\","
            + "\"lang\":\"en-US\",\"localService\":true,\"default\":false}]);", shadowOf(web).getLastEvaluatedJavascript());
    }
}
