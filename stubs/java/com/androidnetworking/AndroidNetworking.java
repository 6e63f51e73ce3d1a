/*
 * Stand-in for Fast Android Networking, which no registry here serves: only the members that the
 * app calls. The transfers are real, on OkHttp; every callback runs on the main thread.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

/**
 * Each builder holds the URL, a target file for downloads and a JSON body for posts;
 * ANRequest.call queues it on OkHttp, as a POST only when a body was set, and sends network
 * failures, non-2xx codes and read or parse errors to onError.
 */
public class AndroidNetworking {

    /** Downloads url into dirPath/fileName. */
    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, new File(dirPath, fileName));
    }

    /** Posts a JSON body to url. */
    public static Builder post(String url) {
        return new Builder(url, null);
    }

    public static class Builder {
        private final String url;
        private final File file;
        private String body;
        private OkHttpClient client = new OkHttpClient();

        Builder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        /**
         * The tag is dropped, so unlike the library no request can be cancelled by its tag.
         */
        public Builder setTag(Object tag) {
            return this;
        }

        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder addJSONArrayBody(JSONArray array) {
            body = array.toString();
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public static class ANRequest {
        private final Builder builder;
        private final Handler main = new Handler(Looper.getMainLooper());
        private DownloadProgressListener progressListener;

        ANRequest(Builder builder) {
            this.builder = builder;
        }

        public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public void startDownload(DownloadListener listener) {
            call(listener::onError, response -> {
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(builder.file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long bytes = done;
                        if (progressListener != null) main.post(() -> progressListener.onProgress(bytes, total));
                    }
                }
                main.post(listener::onDownloadComplete);
            });
        }

        public void getAsJSONArray(JSONArrayRequestListener listener) {
            call(listener::onError, response -> {
                try {
                    JSONArray array = new JSONArray(response.body().string());
                    main.post(() -> listener.onResponse(array));
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            });
        }

        private void call(ErrorHandler onError, BodyHandler onBody) {
            okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(builder.url);
            if (builder.body != null) {
                request.post(RequestBody.create(MediaType.get("application/json"), builder.body));
            }
            builder.client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> onError.onError(new ANError(e)));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        // The ANError that reaches onError only wraps this IOException, without
                        // the status code and error body that the library's ANError gives.
                        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                        onBody.handle(r);
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }

    private interface ErrorHandler {
        void onError(ANError error);
    }

    private interface BodyHandler {
        void handle(Response response) throws IOException;
    }
}
