// Stand-in for the crypto library's CryptoUtil: hands each call to the instance that was set.
package com.zoho.framework.utils.crypto;

/**
 * Forwards each static encrypt or decrypt call to the instance stored by setEnDecryptInstance,
 * which must run first.
 */
public class CryptoUtil {
    private static EnDecryptAES256Impl instance;

    public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt) {
        instance = enDecrypt;
    }

    public static String encrypt(String plainText) throws Exception {
        return instance.encrypt(plainText);
    }

    public static String encrypt(String plainText, String key) throws Exception {
        return instance.encrypt(plainText, key);
    }

    public static String decrypt(String cipherText) throws Exception {
        return instance.decrypt(cipherText);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        return instance.decrypt(cipherText, key);
    }
}
