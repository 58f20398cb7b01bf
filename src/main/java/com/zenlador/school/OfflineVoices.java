/*
 * Picks text-to-speech voices that need no network and are not marked "notInstalled". usable() is
 * shared by voice selection and by the voice list the activity sends to the page.
 */
package com.zenlador.school;

import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

final class OfflineVoices {
    static boolean usable(Voice voice) {
        return voice != null && !voice.isNetworkConnectionRequired()
            && (voice.getFeatures() == null || !voice.getFeatures().contains("notInstalled"));
    }
    static Voice choose(Set<Voice> source, String requestedId, Locale locale) {
        if (source == null) return null;
        // An explicit name must match exactly. A matching but unusable voice, or no match at all,
        // gives null with no fallback to the language search.
        if (requestedId != null && !requestedId.isEmpty()) {
            for (Voice voice : source) if (voice.getName().equals(requestedId))
                return usable(voice) ? voice : null;
            return null;
        }
        Voice best = null;
        int score = -1;
        // Exact locale beats same language; ties go to the alphabetically first name.
        for (Voice voice : source) {
            if (!usable(voice) || !voice.getLocale().getLanguage().equals(locale.getLanguage())) continue;
            // For locale en-US, voices en-GB "b", en-US "z" and en-US "a" score 1, 2 and 2, so "a"
            // wins. Null is returned when no usable voice shares the language.
            int next = voice.getLocale().equals(locale) ? 2 : 1;
            if (next > score || next == score && best != null
                && voice.getName().compareTo(best.getName()) < 0) {
                score = next;
                best = voice;
            }
        }
        return best;
    }
}
