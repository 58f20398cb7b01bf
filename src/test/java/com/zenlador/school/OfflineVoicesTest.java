/*
 * Checks OfflineVoices.choose: network voices and those with the notInstalled feature are skipped,
 * and the result is null when nothing fits.
 */
package com.zenlador.school;

import static com.zenlador.school.Device.voice;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.speech.tts.Voice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

public class OfflineVoicesTest {
    @Test
    public void onlyOfflineInstalledVoicesAreChosenExactLocaleFirstThenFirstName() {
        Voice network = voice("a-network", "en-US", true), missing = voice("b-missing", "en-US", false, "notInstalled");
        Voice british = voice("c-british", "en-GB", false), later = voice("e-american", "en-US", false);
        Voice first = voice("d-american", "en-US", false);
        Set<Voice> voices = new LinkedHashSet<>(List.of(network, missing, british, later, first));
        // d-american wins over e-american although it comes later in the set, so ties in locale
        // are broken by name; an empty name counts as none.
        assertSame(first, OfflineVoices.choose(voices, "", Locale.US));
        // With no usable en-US voice, the en-GB one is chosen.
        assertSame(british, OfflineVoices.choose(new LinkedHashSet<>(List.of(network, missing, british)), null, Locale.US));
        // A requested name that only matches a network voice gives null, with no fallback.
        assertNull(OfflineVoices.choose(voices, "a-network", Locale.US));
        assertNull(OfflineVoices.choose(voices, "", Locale.FRANCE));
    }
}
