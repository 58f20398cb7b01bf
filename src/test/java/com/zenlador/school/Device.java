/*
 * Simulates the device for Launch and the tests. start sets the WebView package's versionName,
 * swaps in the AndroidKeyStore provider and drives MainActivity through setup; webView, engine and
 * settle then work on that activity. engine must follow start, because it completes whichever
 * TextToSpeech was created last. It ends with settle, which waits on the activity's speechWorker
 * executor and then runs the main looper until idle, recording each newly evaluated script.
 */
package com.zenlador.school;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenlador.school.stubs.AndroidKeyStore;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device for the start and the tests: WebView package, keystore, voices, engine. */
final class Device {
    private Device() {}

    /** Starts MainActivity on a device whose WebView package has this versionName. */
    static ActivityController<MainActivity> start(String webViewVersion) {
        PackageInfo webView = new PackageInfo();
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        // addProvider does nothing when a provider with this name is already installed, so the
        // previous instance is removed first; keys sit in that class's static map and survive the
        // swap.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        // Relies on the app's WebView being the first child of the content view; any other layout
        // gives a ClassCastException or null here.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Voice voice(String name, String languageTag, boolean network, String... features) {
        return new Voice(name, Locale.forLanguageTag(languageTag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network,
            new HashSet<>(List.of(features)));
    }

    /** Installs the voices and completes the engine's init with this status. */
    static TextToSpeech engine(MainActivity activity, int status, Voice... voices) {
        for (Voice voice : voices) ShadowTextToSpeech.addVoice(voice);
        // This is the engine the app built during start, so a test that restarts the activity must
        // call engine again afterwards, as ReadAloudTest does.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        settle(activity);
        return tts;
    }

    /** Waits for the app's speech work, runs the main-thread tasks it posted; returns the scripts evaluated. */
    static List<String> settle(MainActivity activity) {
        List<String> scripts = new ArrayList<>();
        ShadowWebView web = shadowOf(webView(activity));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ExecutorService worker = ReflectionHelpers.getField(activity, "speechWorker");
        try {
            // After destroy the worker is shut down, so the method waits for it to terminate;
            // otherwise it waits until an empty task queued behind the app's work has run.
            if (worker.isShutdown()) worker.awaitTermination(5, TimeUnit.SECONDS);
            else worker.submit(() -> {}).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or a rejected task fails the test.
            throw new AssertionError(e);
        }
        String last = web.getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            // Compares by reference, so a newly built script equal to the last one is still
            // recorded; only the last script of each task is seen.
            if (web.getLastEvaluatedJavascript() != last) scripts.add(last = web.getLastEvaluatedJavascript());
        }
        return scripts;
    }
}
