/*
 * Converts between UTF-8 text and byte streams: one method drains a stream into a String and
 * closes it, the other wraps a String's UTF-8 bytes in an in-memory stream.
 */
package com.example.account_book.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        // Try-with-resources closes the caller's stream even when a read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the first read bytes are copied, because the last chunk of a stream usually
                // fills the 4096-byte buffer only in part.
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static InputStream stringToInputStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
