/*
 * Keeps one string encrypted with AES-GCM under an Android Keystore key, storing the IV and
 * ciphertext in the private preferences file "private_session". write saves both in one commit,
 * read decrypts them, and clear removes them. The public methods are synchronized on the instance.
 */
package com.zenlador.school;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionVault {
    private static final String ALIAS = "reading-time-session-v1";
    private final SharedPreferences store;

    SessionVault(Context context) {
        store = context.getSharedPreferences("private_session", Context.MODE_PRIVATE);
    }
    /**
     * The key is created on first use and found by alias afterwards. Randomized encryption is
     * required, so the keystore picks each IV, and write reads it back with getIV().
     */
    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
    synchronized void write(String value) throws Exception {
        // Accepts 1 to 16384 characters; null or empty input is rejected.
        if (value == null || value.length() < 1 || value.length() > 16384) throw new IllegalArgumentException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously; a false result becomes an IOException, so callers report
        // failure.
        if (!store.edit()
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()) throw new IOException();
    }
    synchronized String read() throws Exception {
        String encrypted = store.getString("ciphertext", null);
        String iv = store.getString("iv", null);
        // Returns null when nothing has been stored. Decryption uses a 128-bit GCM tag.
        if (encrypted == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any decryption failure, such as a lost key or altered data, wipes the stored pair
            // before rethrowing, so the next read returns null.
            clear();
            throw e;
        }
    }
    synchronized void clear() throws Exception {
        // Removes every entry in this preferences file; a failed commit throws IOException.
        if (!store.edit().clear().commit()) throw new IOException();
    }
}
