/*
 * Encrypts and decrypts byte data with an AES-GCM key kept in the Android keystore under a
 * caller-chosen alias, and hashes data with MD5; each result is Base64 text without padding.
 * initCipher finds or creates the key and prepares a Cipher, encryptBase64 writes the 12-byte IV
 * ahead of the ciphertext, and decryptBase64 splits that layout apart again. Most failures are
 * printed and turned into a null return. A key the keystore rejects is deleted, so the next call
 * with that alias generates a new one.
 */
package com.belrebex.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class FeralCipher {
    public boolean useFixedIv;

    /**
     * Returns an AES/GCM/NoPadding Cipher in the given mode; the first use of an alias creates its
     * key with both encrypt and decrypt purposes. Decryption takes the caller's IV and a 128-bit
     * tag. Encryption is initialised without parameters, so the keystore chooses a fresh random
     * IV, as setRandomizedEncryptionRequired demands.
     */
    @SuppressLint("GetInstance")
    public final Cipher initCipher(int opmode, String alias, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        Cipher cipher = null;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before it can be queried; it takes no stream or
        // password, hence null.
        keyStore.load(null);

        SecretKey key = null;
        if (keyStore.containsAlias(alias)) {

            KeyStore.Entry keyEntry = keyStore.getEntry(alias, null);
            // If the alias holds some other entry type, key stays null and the code goes on to
            // generate a key.
            if (keyEntry instanceof KeyStore.SecretKeyEntry) {
                key = ((KeyStore.SecretKeyEntry)keyEntry).getSecretKey();
            }
        }

        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            keyGenerator.init(keyGenParameterSpec);
            key = keyGenerator.generateKey();
        }

        useFixedIv = false;
        if (key != null) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (opmode == Cipher.DECRYPT_MODE)
            {
                cipher.init(opmode, key, new GCMParameterSpec(128, iv));
            }
            else
            {
                cipher.init(opmode, key);
            }
        }
        return cipher;
    }

    public FeralCipher(Context context) {}

    @Keep
    public byte[] decryptBase64(String alias, String encodedData) {
        byte[] out = null;
        try {
            // The decoded bytes must hold the 12-byte IV followed by the ciphertext and the
            // 16-byte GCM tag, as encryptBase64 writes them.
            byte[] input = Base64.decode(encodedData, Base64.NO_PADDING);

            // Input shorter than 12 bytes yields a zero-padded IV and a negative length below,
            // which makes doFinal throw; the generic catch then returns null.
            byte[] iv = Arrays.copyOf(input, 12);
            Cipher cipher = initCipher(Cipher.DECRYPT_MODE, alias, iv);
            if (cipher != null) {
                // doFinal also verifies the tag, so altered data or a different key throws
                // AEADBadTagException, which ends in the generic catch with a null result.
                out = cipher.doFinal(input, iv.length, input.length - iv.length);
            }
        } catch (InvalidKeyException | UnrecoverableEntryException e) {
            // Only a key the keystore can no longer use is deleted; the next call makes a new one.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(alias);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    @Keep
    public String encryptBase64(String alias, byte input[]) {
        String out = null;
        try {
            // A null IV is accepted because only decryption reads it.
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, alias, null);
            if (cipher != null) {
                byte[] iv;
                if (useFixedIv) {
                    iv = "!@$abdc0123+".getBytes();
                } else {
                    iv = cipher.getIV();
                }

                // The message format assumes a 12-byte IV; any other length throws.
                if (iv.length != 12) {
                    throw new UnknownError();
                }

                // For GCM encryption this is the input length plus the 16-byte tag; for example, a
                // 20-byte input gives 36, a 48-byte buffer after the IV, and 64 Base64 characters.
                int encryptedLen = cipher.getOutputSize(input.length);
                byte[] output = new byte[iv.length + encryptedLen];

                int byteCursor = 0;
                // The layout puts the IV at offset 0 and the ciphertext and tag from offset 12,
                // which matches the split in decryptBase64.
                System.arraycopy(iv, 0, output, byteCursor, iv.length);
                byteCursor += iv.length;

                int outputBytesCnt = cipher.doFinal(input, 0, input.length, output, byteCursor);
                byteCursor += outputBytesCnt;
                // UnknownError is an Error, not an Exception, so this check and the IV length
                // check escape both catch blocks and reach the caller instead of returning null.
                if (byteCursor != output.length) {
                    throw new UnknownError();
                } else if (outputBytesCnt != encryptedLen) {
                    throw new UnknownError();
                }

                out = Base64.encodeToString(output, Base64.NO_PADDING);
            }
        } catch (InvalidKeyException | UnrecoverableEntryException e) {
            // Only a key the keystore can no longer use is deleted; the next call makes a new one.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(alias);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    @Keep
    public String hashMD5(byte[] data) {
        String out = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            out = Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }
}
