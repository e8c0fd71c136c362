/*
 * Encodes name and value pairs as an application/x-www-form-urlencoded body and posts it over
 * HttpURLConnection, with ten-second connect and read timeouts. It then returns the whole response
 * body decoded as UTF-8. Any status other than 200 becomes an IOException.
 */
package com.valtevik.moviequotes.Functions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts form fields to a URL and reads the answer back as text.
 */
public class JSONParser {

    /**
     * fields holds name and value pairs: name1, value1, name2, value2...
     */
    public String makeHttpRequest(String url, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // Steps two at a time. For example, {"a", "x y", "b", null} yields a=x+y&b=, with the null
        // value sent as empty.
        for (int i = 0; i < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // Only 200 counts as success, so another 2xx code such as 204 also throws, with the
            // code and URL in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at end of stream, so a body of any
            // length is collected before decoding.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including the thrown status check and any stream error.
            connection.disconnect();
        }
    }
}
