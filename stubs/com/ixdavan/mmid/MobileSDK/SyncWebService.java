/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * a blocking HTTP GET.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SyncWebService {
    byte[] getDataFromHttpGetURL(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(40000);
        connection.setReadTimeout(60000);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    String getStringFromHttpGetURL(String url) throws IOException {
        return new String(getDataFromHttpGetURL(url), "UTF-8");
    }
}
