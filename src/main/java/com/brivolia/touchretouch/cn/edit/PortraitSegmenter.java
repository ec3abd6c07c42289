/*
 * Sends a photo to a remote body-segmentation web service and returns the foreground it cuts out
 * as a Bitmap through SegmentCallback. An OAuth client-credentials token is fetched once and
 * cached in accessToken, then the image is sent as JPEG Base64 in a form post via HttpUtil. Except
 * for a null bitmap, the callback runs on the TaskRunner background thread. Codes: 1 for no bitmap
 * or no token, 2 when the reply has no foreground, 4 when the request or parsing throws, and 5
 * once a foreground was found, with netSuccess telling whether it decoded.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.brivolia.touchretouch.cn.util.BitmapUtils;
import com.brivolia.touchretouch.cn.util.HttpUtil;
import com.prilaren.security.Base64Decoder;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PortraitSegmenter {
    public static PortraitSegmenter instance = new PortraitSegmenter();

    private PortraitSegmenter() {

    }

    public interface SegmentCallback {
        void onSegmented(boolean netSuccess, int code, Bitmap bitmap);
    }

    /**
     * Cached across calls; a failed fetch leaves it null, so the next call tries again.
     */
    private String accessToken = null;

    /**
     * Quality 50 keeps the upload small, and NO_WRAP keeps line breaks out of the text.
     */
    public static String toBase64Jpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads the whole response into one string and returns its access_token; any failure,
     * including a missing key, returns null. Response headers are printed to standard error.
     */
    private String requestAccessToken() {
        String result = "";
        BufferedReader in = null;
        HttpURLConnection connection = null;
        try {
            String urlNameString = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials"
                    + "&client_id=" + "YOUR_CLIENT_ID"
                    + "&client_secret=" + "YOUR_CLIENT_SECRET";
            URL realUrl = new URL(urlNameString);

            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            Map<String, List<String>> map = connection.getHeaderFields();
            for (String key : map.keySet()) {
                System.err.println(key + "--->" + map.get(key));
            }
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
            JSONObject resultObject = new JSONObject(result);
            return resultObject.getString("access_token");
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }


    public void segmentPortrait(Bitmap bitmap, final SegmentCallback callback) {
        if (bitmap == null) {
            callback.onSegmented(false, 1, null);
            return;
        }

        // Android does not allow network calls on the main thread, so the token fetch and upload
        // run in the background.
        TaskRunner.runInBackground(() -> {
            long time = System.currentTimeMillis();
            if (accessToken == null || accessToken.length() == 0) {
                accessToken = requestAccessToken();
                if (accessToken == null) {
                    callback.onSegmented(false, 1, null);
                    return;
                }
            }


            try {
                String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg";

                // The JPEG Base64 text is turned back into bytes so BitmapUtils.normalizeBase64
                // can produce the text that is URL-encoded into the form body.
                byte[] bytes = Base64Decoder.decode(toBase64Jpeg(bitmap));

                String imgParam = URLEncoder.encode(BitmapUtils.normalizeBase64(bytes), "UTF-8");
                String param = "&image=" + imgParam;
                String result = HttpUtil.postForm(url, accessToken, param);
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(result);
                // An absent or empty foreground field counts as a failed cut-out, code 2.
                if (obj.containsKey("foreground") && obj.getString("foreground").length() != 0) {
                    String str = obj.getString("foreground");
                    Bitmap portrait = BitmapUtils.decodeBitmap(str);
                    if (portrait != null) {
                        callback.onSegmented(true, 5, portrait);
                    } else {
                        callback.onSegmented(false, 5, null);
                    }
                } else {
                    // 抠不出画面
                    callback.onSegmented(false, 2, null);
                    return;
                }
            } catch (Exception e) {
                callback.onSegmented(false, 4, null);
            }

            // Timing is logged only on paths that reach here: success, an undecodable foreground
            // or an exception, not the early returns.
            Log.d("PortraitSeparateManagerLYH", "segPortraitWithBitmap: 百度抠图耗时 " + (System.currentTimeMillis() - time));
        });
    }
}
