/*
 * Runs the app on a simulated device whose WebView version comes from the webview property, then
 * prints either the heading of the update page or the page URL, the title, the registered bridge
 * channels and the voices call the page receives.
 */
package com.zenlador.school;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.zenlador.school.stubs.ShadowWebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (mvn -q test -Dtest=Launch, -Dwebview=VERSION for another WebView): plays the device
 * and prints what the app shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Device.start(System.getProperty("webview", "120.0.6099.230")).get();
        WebView web = Device.webView(activity);
        ShadowWebView shown = shadowOf(web);
        // The tests show loadDataWithBaseURL being used only for the update page, so a non-null
        // value means the version check failed.
        if (shown.getLastLoadDataWithBaseURL() != null) {
            System.out.println(shown.getLastLoadDataWithBaseURL().data.replaceAll(".*<h1>(.*)</h1>.*", "$1"));
            return;
        }
        System.out.println("Page: " + shown.getLastLoadedUrl());
        System.out.println("Title: " + activity.getTitle());
        Device.engine(activity, TextToSpeech.SUCCESS, Device.voice("en-us-x-sfg-local", "en-US", false),
            Device.voice("en-gb-x-gba-local", "en-GB", false));
        // Robolectric's WebView runs no page, so the load is finished by hand; that call makes the
        // app evaluate the voices script read below.
        shown.getWebViewClient().onPageFinished(web, web.getUrl());
        System.out.println("Channels: " + ShadowWebViewCompat.channels(web));
        String script = shown.getLastEvaluatedJavascript();
        // lastIndexOf takes the final __readingVoices call; if the script had none, substring(-1)
        // would throw.
        System.out.println("Voices: " + script.substring(script.lastIndexOf("__readingVoices(")));
    }
}
