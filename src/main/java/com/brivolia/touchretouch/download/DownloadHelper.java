/*
 * Downloads a URL to a file path on the shared OkHttp client without blocking the caller,
 * streaming the body into a temporary file and renaming it when done. Each request is registered
 * by URL in callbacks while in flight, and its state per destination path goes into
 * downloadStates. The listener gets progress after each chunk, then one final SUCCESS or FAIL call
 * whose total tells the failure kinds apart. Each attempt that got a response is reported through
 * reportDownload.
 */
package com.brivolia.touchretouch.download;

import android.os.Build;
import android.util.Log;

import com.brivolia.touchretouch.net.HttpClientHolder;
import com.brivolia.touchretouch.download.api.ApiClient;
import com.brivolia.touchretouch.download.api.ReportData;
import com.prilaren.stats.ResponseStats;
import com.prilaren.utils.FileUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadHelper {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile DownloadHelper instance;

    private OkHttpClient client;
    /**
     * Maps URL to listener for downloads in flight; the entry is removed once the call fails or
     * its response has been handled.
     */
    private Map<String, DownloadListener> callbacks = Collections.synchronizedMap(new HashMap<String, DownloadListener>());

    private Map<String, String> map = new HashMap<>();

    //disk-key
    private Map<String, DownloadState> downloadStates = Collections.synchronizedMap(new HashMap<String, DownloadState>());

    private DownloadHelper() {
        client =  HttpClientHolder.getInstance().getClient();
    }

    public static DownloadHelper getInstance() {
        if (instance == null) {
            synchronized (DownloadHelper.class) {
                if (instance == null) {
                    instance = new DownloadHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Records response timing from startTime and posts a new ReportData through ApiClient; a
     * failed report is ignored, and a successful one has its response closed.
     */
    private void reportDownload(Response response, boolean succeed, long startTime) {
        ReportData data = new ReportData();
        String model = Build.MANUFACTURER;
        String fullModel = Build.MODEL;
        String androidApiLevel = Build.VERSION.SDK_INT + "";
        ResponseStats.record(response, startTime);
        ApiClient.getInstance().report("report", data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    public void download(final String name, final String url, final String path, final DownloadListener listener) {
        // A URL already in flight returns silently, and the second caller's listener is never
        // called.
        DownloadListener downloadListener = callbacks.get(url);
        if (downloadListener != null) {
            return;
        }
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        Request request = requestBuilder.build();

        callbacks.put(url, listener);
        downloadStates.put(path, DownloadState.ING);

        final long startTime = System.currentTimeMillis();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("DownloadHelper", "onResponse: 下载文件失败", e);
                downloadStates.put(path, DownloadState.FAIL);
                callbacks.remove(url);
                if (listener != null) {
                    listener.onProgress(name, 0, 0, DownloadState.FAIL);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                FileOutputStream fos = null;

                File file = new File(path);
                // Any earlier file at the path is deleted before writing, so a failed download
                // leaves neither the old file nor a partial one.
                if (file.exists()) {
                    file.delete();
                }

                // 先下载成temp文件后，download结束时再改名为file文件。
                File temp = new File(path + "temp");
                if (temp.exists()) {
                    temp.delete();
                }


                String delPath = temp.getAbsolutePath();
                FileUtil.deleteFile(delPath);

                try {
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed on as total in progress calls.
                    long total = response.body().contentLength();
                    long current = 0;
                    // When the response is not successful, total -1 marks this failure. It is told
                    // apart from a call failure (0) and a write failure (-2).
                    if (!response.isSuccessful()) {
                        Log.e("DownloadHelper", "onResponse error:" + response.code());
                        downloadStates.put(path, DownloadState.FAIL);
                        callbacks.remove(url);
                        if (listener != null) {
                            listener.onProgress(name, 0, -1, DownloadState.FAIL);
                        }
                        reportDownload(response, false, startTime);
                        response.close();
                        return;
                    }

                    is = response.body().byteStream();
                    fos = new FileOutputStream(temp);

                    byte[] buffer = new byte[2048];
                    int len;

                    // Progress is reported after each read of up to 2048 bytes; a 5000-byte body
                    // read in full buffers reports 2048, 4096, then 5000.
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        current += len;

                        if (listener != null) {
                            listener.onProgress(name, current, total, DownloadState.ING);
                        }
                    }
                    fos.flush();
                    is.close();
                    fos.close();

                    // The final name appears only after all bytes are flushed and the streams
                    // closed.
                    temp.renameTo(file);

                    downloadStates.put(path, DownloadState.SUCCESS);
                    if (listener != null) {
                        // Passes total for both values; with an unknown length that is -1 and -1.
                        listener.onProgress(name, total, total, DownloadState.SUCCESS);
                    }
                    reportDownload(response, true, startTime);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DownloadHelper", "onResponse: 写文件失败", e);
                    // Both files are removed so nothing partial stays at the path; the streams are
                    // closed here because the normal closes may not have run.
                    downloadStates.put(path, DownloadState.FAIL);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (temp.exists()) {
                        temp.delete();
                    }
                    if (listener != null) {
                        listener.onProgress(name, 0, -2, DownloadState.FAIL);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e1) {
                        Log.e("DownloadHelper", "关闭流失败", e1);
                    }
                    reportDownload(response, false, startTime);
                }
                // Reached after success and after a write failure; the unsuccessful-response
                // branch removed its entry before returning.
                callbacks.remove(url);
            }
        });
    }


    /**
     * Called on OkHttp's callback thread, not the UI thread; ING comes with each chunk, SUCCESS or
     * FAIL once at the end.
     */
    public interface DownloadListener {
        void onProgress(String name, long current, long total, DownloadState state);
    }

}
