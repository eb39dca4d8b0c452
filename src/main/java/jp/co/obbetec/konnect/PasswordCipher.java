/*
 * Encrypts and decrypts strings with an AES key derived from the application id and the device.
 * The constructor builds the key and both ciphers once; encrypt returns Base64 text and decrypt
 * reverses it. Decryption needs the same application id and the same device ANDROID_ID, because
 * both feed the key.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class PasswordCipher {
    public static final String TAG = PasswordCipher.class.getSimpleName();
    private final Cipher cipherEnc;
    private final Cipher cipherDec;

    public PasswordCipher(Context ctx, String applicationId) {
        try {
            // A null or empty application id falls back to a fixed prefix. ANDROID_ID is appended,
            // so the key differs per device.
            String seed = (TextUtils.isEmpty(applicationId) ? "mobichat-" : applicationId)
                + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes, and the first 16 form a 128-bit AES key.
            byte[] digest = md.digest(seed.getBytes());
            byte[] keyRawBytes = new byte[16];
            System.arraycopy(digest, 0, keyRawBytes, 0, 16);
            SecretKeySpec key = new SecretKeySpec(keyRawBytes, "AES");

            // The bare "AES" transformation uses the provider's default mode and padding, and both
            // ciphers must use the same string.
            cipherEnc = Cipher.getInstance("AES");
            cipherEnc.init(Cipher.ENCRYPT_MODE, key);
            cipherDec = Cipher.getInstance("AES");
            cipherDec.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            // Setup failures are rethrown unchecked, so construction either fully succeeds or
            // throws.
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String str) {
        String result = null;

        // null and the empty string pass through unchanged, in both encrypt and decrypt.
        if (str == null) {
            result = null;
        } else if (str.equals("")) {
            result = str;
        } else {
            try {
                // Bytes use the platform default charset here and in decrypt, so both sides must
                // run with the same charset.
                result = toB64(cipherEnc.doFinal(str.getBytes()));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public String decrypt(String str) throws IllegalBlockSizeException, BadPaddingException {
        String result = null;

        if (str == null) {
            result = null;
        } else if (str.equals("")) {
            result = str;
        } else {
            try {
                byte[] b64 = fromB64(str);
                byte[] dec = cipherDec.doFinal(b64);
                result = new String(dec);
            } catch (IllegalBlockSizeException | BadPaddingException | RuntimeException e) {
                Log.w(TAG, "failed decrypt: " + str);
                throw e;
            }
        }

        return result;
    }

    private String toB64(byte[] str) {
        return Base64.encodeToString(str, Base64.DEFAULT);
    }

    private byte[] fromB64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
