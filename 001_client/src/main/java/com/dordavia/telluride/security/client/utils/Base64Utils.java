package com.dordavia.telluride.security.client.utils;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64Utils is a utility class for encoding the given byte array
 * into a standard base64 encoded string
 *  
 */
public class Base64Utils {

    /**
     * Method encodes the given byte array to
     * a standard base64 encoded string
     *
     * @param rawData
     * @return
     * @throws IOException
     */
    public static String encodeBase64(byte[] rawData) throws IOException {
            // Standard alphabet, padded, without line breaks; Base64 output is ASCII, so decoding
            // it as UTF-8 cannot change any character.
            final byte[] encodedData = Base64.encodeBase64(rawData);
            return  new String(encodedData, "utf-8");
    }
}
