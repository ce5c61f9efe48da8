/*
 * Sends a form-encoded POST over HttpURLConnection and gathers the status code and body into a
 * PostResult. I/O failures are caught and printed, so callers get a result object rather than an
 * IOException. They have to check its code and text instead.
 */
package ru.lorvator.coreapp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    public static PostResult doPost(String url, String body, Header[] headers) {
        final PostResult result = new PostResult();
        try {
            URL myUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            // Headers have to be set before the output stream is opened, because the connection is
            // made at that point.
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    con.setRequestProperty(header.name, header.value);
                }
            }

            if (body != null && body.length() > 0) {
                final byte[] postData = body.getBytes(GameUtil.ENCODING_UTF8);
                con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                // Content-Length counts UTF-8 bytes, not characters. For example, a body of three
                // Cyrillic letters is 6 bytes.
                con.setRequestProperty("Content-Length", Integer.toString(postData.length));
                OutputStream os = con.getOutputStream();
                os.write(postData);
                os.close();
            }

            con.connect();

            // If the request fails before a response arrives, code stays 0. For status 400 and
            // above, getInputStream throws, so code is set but the body stays empty.
            result.code = con.getResponseCode();

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), GameUtil.ENCODING_UTF8));
            String line = null;
            while ((line = in.readLine()) != null) {
                result.sb.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static class PostResult {
        private StringBuilder sb = new StringBuilder();
        private String response;
        private int code;

        public int getCode() {
            return code;
        }

        public String getResponse() {
            // The body text is built once, on the first call, and then cached.
            if (response == null) {
                response = sb.toString();
            }
            return response;
        }
    }

    /**
     * A name and value pair that doPost sets as a request property.
     */
    public static class Header {
        private String name;
        private String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
