/*
 * Sends a POST with a text body to a URL and returns the response body as one string. postForm
 * fixes a form content type, postWithContentType picks the charset, postWithToken adds the access
 * token as a query parameter, and doPost makes the request, with each layer passing its result
 * straight up. The same charset encodes the request body and decodes the response.
 */
package com.brivolia.touchretouch.cn.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpUtil {
    public static String postForm(String serverURL, String accessToken, String parameters) throws Exception {
        return postWithContentType(serverURL, accessToken, "application/x-www-form-urlencoded", parameters);
    }

    public static String postWithContentType(String serverURL, String accessToken, String contentType, String parameters) throws Exception {
        String encoding = "UTF-8";
        // URLs containing "nlp" use GBK for both the body and the response, and all other URLs use
        // UTF-8.
        if (serverURL.contains("nlp")) {
            encoding = "GBK";
        }
        return postWithToken(serverURL, accessToken, contentType, parameters, encoding);
    }

    public static String postWithToken(String serverURL, String accessToken, String contentType, String parameters, String encoding) throws Exception {
        // serverURL is expected to carry no query string of its own, since a '?' is added here and
        // the token is appended unencoded.
        String getURL = serverURL + "?access_token=" + accessToken;
        return doPost(getURL, contentType, parameters, encoding);
    }


    public static String doPost(String httpUrl, String contentType, String param, String encoding) throws Exception {
        StringBuilder sb = new StringBuilder();
        URL url = new URL(httpUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try {
            // setDoOutput(true) must be set before getOutputStream, or the body can't be written.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                out.write(param.getBytes(encoding));
                out.flush();
            } finally {
                out.close();
            }
            conn.connect();
            Map<String, List<String>> headMap = conn.getHeaderFields();
            Set<String> keySet = headMap.keySet();
            for (String key : keySet) {
                System.err.println(key + "--->" + headMap.get(key));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), encoding));
            try {
                String line;
                // Lines are joined without separators, so the response's line breaks are dropped.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }
}
