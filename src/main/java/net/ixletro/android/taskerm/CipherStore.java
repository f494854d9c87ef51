/*
 * Password-based ciphers kept in a static map from alias to passphrase, algorithm name and
 * iteration count; init must register an alias before encrypt or decrypt can use it. Both go
 * through run, which derives a PBE key from the passphrase with the BouncyCastle provider, the
 * class salt and the entry's iteration count. run returns null for an unknown alias or any cipher
 * error. encrypt returns unwrapped Base64, and decrypt trims and decodes that form first.
 */
package net.ixletro.android.taskerm;

import android.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based ciphers registered under an alias. Text is encrypted to Base64; a failure gives
 * null.
 */
public class CipherStore {
    private static final String TAG = "CipherStore";
    private static final Provider PROVIDER = new BouncyCastleProvider();
    private static final byte[] SALT = {0x21, 0x43, 0x65, 0x07, 0x29, 0x4b, 0x6d, 0x0f};

    /**
     * Shared by all callers; calling init again with the same alias replaces its entry.
     */
    private static final Map<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        final String passphrase;
        final String algorithm;
        final int iterations;

        Entry(String passphrase, String algorithm, int iterations) {
            this.passphrase = passphrase;
            this.algorithm = algorithm;
            this.iterations = iterations;
        }
    }

    public static void init(String alias, String passphrase, String algorithm, int iterations) {
        entries.put(alias, new Entry(passphrase, algorithm, iterations));
    }

    public static void remove(String alias) {
        entries.remove(alias);
    }

    public static String encrypt(String alias, String clearText) {
        byte[] out = run(alias, Cipher.ENCRYPT_MODE, clearText.getBytes(StandardCharsets.UTF_8));
        return out == null ? null : Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String alias, String cipherText) {
        try {
            // Trimming drops surrounding whitespace and newlines before decoding; malformed Base64
            // throws IllegalArgumentException, which is caught below and turned into null.
            byte[] out = run(alias, Cipher.DECRYPT_MODE, Base64.decode(cipherText.trim(), Base64.NO_WRAP));
            return out == null ? null : new String(out, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "decrypt: not Base64");
            return null;
        }
    }

    private static byte[] run(String alias, int mode, byte[] input) {
        Entry entry = entries.get(alias);
        if (entry == null) {
            Logger.error(TAG, "no cipher for alias " + alias);
            return null;
        }
        try {
            SecretKey key = SecretKeyFactory.getInstance(entry.algorithm, PROVIDER)
                    .generateSecret(new PBEKeySpec(entry.passphrase.toCharArray()));
            Cipher cipher = Cipher.getInstance(entry.algorithm, PROVIDER);
            // Both modes use the same salt and the entry's iteration count, so decrypt derives the
            // same key that encrypt used; a wrong passphrase then fails in doFinal and yields
            // null.
            cipher.init(mode, key, new PBEParameterSpec(SALT, entry.iterations));
            return cipher.doFinal(input);
        } catch (Exception e) {
            Logger.error(TAG, "cipher failed", e);
            return null;
        }
    }
}
