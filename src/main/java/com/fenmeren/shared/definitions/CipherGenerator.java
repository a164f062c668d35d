/*
 * Creates an AES/CBC/PKCS7 key in the Android keystore under a fixed alias, then returns a Cipher
 * initialised for encryption with that key, or null if either step fails.
 */
package com.fenmeren.shared.definitions;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CipherGenerator {

    public static Cipher getCipher() {
        String keyName = "chiave_accesso_lgsm";
        String keystore = "AndroidKeyStore";
        KeyStore keyStore;

        try {
            keyStore = KeyStore.getInstance(keystore);
            // The Android keystore must be loaded before use and takes no input stream, so null is
            // passed.
            keyStore.load(null);

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, keystore);
            // The key is usable only after the user has authenticated, so the init below can
            // throw; that, like any security error there, makes the method return null.
            KeyGenParameterSpec keygenspec = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();

            keyGenerator.init(keygenspec);
            // The generated key is stored under keyName, which is where getKey reads it from
            // below.
            keyGenerator.generateKey();
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }

        Cipher instance;

        try {
            instance = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Keystore-backed keys are fetched without a password.
            SecretKey skey = (SecretKey) keyStore.getKey(keyName, null);

            instance.init(Cipher.ENCRYPT_MODE, skey);
        } catch (GeneralSecurityException e) {
            instance = null;
        }

        return instance;
    }
}
