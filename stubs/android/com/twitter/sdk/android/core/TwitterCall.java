// Stand-in for the request object Twitter Kit's services hand back (Twitter Kit, not available here): one
// GET over okhttp, its JSON answer parsed with Gson into the model type, the callback run on the main thread.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class TwitterCall<T> {
    private static final String TAG = "Twitter";

    private final HttpUrl url;
    private final Class<T> type;

    public TwitterCall(HttpUrl url, Class<T> type) {
        this.url = url;
        this.type = type;
    }

    public void enqueue(final Callback<T> callback) {
        final Logger logger = Twitter.getLogger();
        logger.d(TAG, "GET " + url);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The request goes out with no authorization header, while Twitter Kit's API client signs
        // or token-authenticates each request it sends.
        Request request = new Request.Builder().url(url).get().build();
        TwitterCore.getInstance().getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.e(TAG, "GET " + url + " failed", e);
                deliverFailure(mainHandler, callback, new TwitterException(e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    if (Twitter.isDebug()) logger.d(TAG, response.code() + " " + body);
                    if (!response.isSuccessful()) {
                        // A non-2xx answer reaches failure as a plain TwitterException with the
                        // status in its message, whereas Twitter Kit passes a TwitterApiException
                        // carrying the API's error code.
                        deliverFailure(mainHandler, callback, new TwitterException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final T data = new Gson().fromJson(body, type);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(new Result<>(data));
                        }
                    });
                } catch (IOException | JsonParseException e) {
                    logger.e(TAG, "GET " + url + " unreadable answer", e);
                    deliverFailure(mainHandler, callback, new TwitterException(e.getMessage(), e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void deliverFailure(Handler handler, final Callback<T> callback, final TwitterException exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(exception);
            }
        });
    }
}
