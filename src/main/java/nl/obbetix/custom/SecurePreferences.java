/*
 * Stores string values in a private SharedPreferences file as AES/CBC ciphertext and reads them
 * back. The AES key is the SHA-256 digest of secureKey. Each put draws a fresh random IV and
 * stores it in front of the ciphertext, and getString splits it off again. With encryptKeys on,
 * toKey sends every entry name through the same hashing, so containsKey, getString and put all
 * agree on the stored name.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.obbetix.logging.UALogger;

/**
 * SharedPreferences file whose values are AES-encrypted with a key derived from secureKey. With
 * encryptKeys the keys are stored as a keyed hash, so the same key always finds its entry.
 */
public class SecurePreferences {
    private static final String TAG = SecurePreferences.class.getSimpleName();
    /**
     * CBC with PKCS5 padding pads the plaintext up to the next 16-byte block, so a 3-byte value
     * such as "abc" becomes one 16-byte ciphertext block.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final String secureKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.secureKey = secureKey;
        this.encryptKeys = encryptKeys;
        // A SHA-256 digest is always 32 bytes, so any secureKey, of any length, yields a 256-bit
        // AES key.
        this.secretKey = new SecretKeySpec(sha256(secureKey), "AES");
    }

    public boolean containsKey(String key) {
        return preferences.contains(toKey(key));
    }

    /**
     * Returns null when the key is absent or its value cannot be decrypted.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }

        try {
            // The stored layout is the 16-byte IV followed by the ciphertext; the IV comes from
            // the first IV_LENGTH bytes and the rest is decrypted.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            UALogger.logException(TAG, e);
            return null;
        }
    }

    public void put(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every write means the same value stored twice gives different
            // ciphertext.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

            // copyOf keeps the IV in the first 16 bytes and leaves zeroed room for the ciphertext.
            // For "abc" that is 16 + 16 = 32 bytes, which Base64 turns into 44 characters.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // commit writes to disk synchronously before returning. When encryption fails, the
            // exception is logged and nothing is stored.
            preferences.edit().putString(toKey(key), Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
    }

    private String toKey(String key) {
        // There is no IV here, so a given key always hashes to the same 44-character name, and
        // lookups can find it. Prefixing secureKey means the same key gives different names under
        // different secureKeys.
        return encryptKeys ? Base64.encodeToString(sha256(secureKey + key), Base64.NO_WRAP) : key;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // The Java platform must support both SHA-256 and UTF-8, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }
}
