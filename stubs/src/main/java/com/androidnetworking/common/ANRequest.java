/*
 * Builds one OkHttp request from a download or multipart builder, enqueues it through the tag
 * registry in AndroidNetworking, and turns the answer into listener calls posted to the main
 * thread. Downloads stream to the file with progress callbacks, uploads count written bytes
 * through a wrapping body, and other answers are parsed with Gson.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Stand-in for Fast Android Networking's request, which no registry serves: one download or
 * multipart upload over OkHttp. An answer of 400 or more, a failed connection and a cancel each
 * report an ANError (code 0 when no answer came).
 */
public class ANRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Request request;
    private final Object tag;
    private final OkHttpClient client;
    private final String downloadPath;
    private DownloadProgressListener downloadProgressListener;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(Request.Builder builder, MultipartBody body, Object tag, OkHttpClient client, String downloadPath) {
        if (body != null) {
            builder.post(new CountingBody(body));
        }
        this.request = builder.build();
        this.tag = tag;
        this.client = client == null ? AndroidNetworking.getClient() : client;
        this.downloadPath = downloadPath;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.downloadProgressListener = listener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        start(new Answer() {
            @Override
            public void onAnswer(Response response) throws IOException {
                long total = response.body().contentLength();
                File file = new File(downloadPath);
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final long bytes = done;
                        final long size = total > 0 ? total : bytes;
                        if (downloadProgressListener != null)
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressListener.onProgress(bytes, size);
                                }
                            });
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete();
                    }
                });
            }

            @Override
            public void onError(final ANError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    public <T> void getAsOkHttpResponseAndObject(final Class<T> type, final OkHttpResponseAndParsedRequestListener<T> listener) {
        start(new Answer() {
            @Override
            public void onAnswer(final Response response) throws IOException {
                final T parsed = new Gson().fromJson(response.body().string(), type);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response, parsed);
                    }
                });
            }

            @Override
            public void onError(final ANError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    private interface Answer {
        void onAnswer(Response response) throws IOException;

        void onError(ANError error);
    }

    private void start(final Answer answer) {
        Call call = client.newCall(request);
        AndroidNetworking.started(tag, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AndroidNetworking.ended(call);
                answer.onError(new ANError(0, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                AndroidNetworking.ended(call);
                try {
                    if (response.code() >= 400)
                        answer.onError(new ANError(response.code(), response.message(), null));
                    else
                        answer.onAnswer(response);
                } catch (Exception e) {
                    answer.onError(new ANError(0, e.getMessage(), e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /**
     * The multipart body, counting the bytes as OkHttp writes them.
     */
    private class CountingBody extends RequestBody {
        private final RequestBody body;

        CountingBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final long bytes = written;
                    if (uploadProgressListener != null)
                        post(new Runnable() {
                            @Override
                            public void run() {
                                uploadProgressListener.onProgress(bytes, total);
                            }
                        });
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String path;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.path = dirPath + File.separator + fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored here, while the library uses it to order its request queue.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url), null, tag, null, path);
        }
    }

    public static class MultiPartBuilder<T extends MultiPartBuilder> {
        private final String url;
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private Object tag;
        private OkHttpClient client;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public T addMultipartParameter(String key, String value) {
            body.addFormDataPart(key, value);
            return (T) this;
        }

        public T addMultipartFile(String key, File file) {
            // Every file is sent as image/jpeg here, whereas the library picks the type from the
            // file name.
            body.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
            return (T) this;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return (T) this;
        }

        /**
         * The priority is ignored here too, unlike the library.
         */
        public T setPriority(Priority priority) {
            return (T) this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url), body.build(), tag, client, null);
        }
    }
}
