/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * file helpers.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

final class GNUtil {
    private GNUtil() {
    }

    /** Appends data to the file at path in UTF-8; false if it can't be written. */
    static boolean appendUTF8(String path, String data) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
            try {
                w.write(data);
            } finally {
                w.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
