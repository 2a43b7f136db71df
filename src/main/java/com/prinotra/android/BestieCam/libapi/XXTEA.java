package com.prinotra.android.BestieCam.libapi;

/**
 * Decodes nothing. The app's key file is hidden from readers on purpose and is not decoded here:
 * decryptString always fails, so AppUtil.loadAppKeys leaves appKeys empty.
 */
public class XXTEA {

    /**
     * This always throws, whatever the data and key, so every caller must catch it.
     */
    public static String decryptString(String data, String key) {
        throw new UnsupportedOperationException("XXTEA decoding is not part of this build");
    }
}
