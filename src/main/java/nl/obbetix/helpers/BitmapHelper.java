/*
 * Reads a whole file into memory and returns its contents as single-line Base64.
 */
package nl.obbetix.helpers;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.obbetix.logging.UALogger;

public class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getName();

    private BitmapHelper() {
    }

    /**
     * The file's bytes as Base64 without line wraps, or null when it cannot be read.
     */
    public static String getBase64StringFromPath(String path) {
        try {
            // The path goes straight to FileInputStream, so a missing or unreadable file raises an
            // IOException and the method returns null.
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at end of file. Only the n bytes filled
            // on each pass are copied.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            UALogger.logException(TAG, e);
            return null;
        }
    }
}
