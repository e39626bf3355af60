// Stand-in for com.facebook.GraphRequest (Facebook SDK, whose fixed hosts can't be reached here): a Graph API
// call sent over okhttp to graphBaseUrl + path, the JSON answer handed back in a GraphResponse.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each call on the calling thread as one okhttp request to graphBaseUrl plus the bare path,
 * without the API version segment the SDK puts first. Every parameter and the token go in the
 * query string whatever the method, where the SDK puts POST parameters in the body.
 */
public class GraphRequest {
    private static final String TAG = "GraphRequest";
    private static final String ACCESS_TOKEN_PARAM = "access_token";

    /** Where the Graph API requests go; runs and tests point it at the stub server. */
    public static volatile String graphBaseUrl = "https://graph.facebook.example";

    private static final OkHttpClient httpClient = new OkHttpClient();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Sends the request on the calling thread, runs the callback there, and returns the response. */
    public final GraphResponse executeAndWait() {
        GraphResponse response = send();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private GraphResponse send() {
        HttpUrl.Builder url = HttpUrl.get(graphBaseUrl).newBuilder()
                .addPathSegments(graphPath.startsWith("/") ? graphPath.substring(1) : graphPath);
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) url.addQueryParameter(key, value.toString());
        }
        if (accessToken != null && !parameters.containsKey(ACCESS_TOKEN_PARAM)) {
            url.addQueryParameter(ACCESS_TOKEN_PARAM, accessToken.getToken());
        }
        Request request = new Request.Builder().url(url.build()).method(httpMethod.name(), null).build();
        Log.d(TAG, httpMethod + " " + request.url());
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                if (response.isSuccessful()) {
                    return new GraphResponse(null, new FacebookRequestError(-1, "unreadable answer: " + e.getMessage()));
                }
            }
            JSONObject error = json != null ? json.optJSONObject("error") : null;
            if (error != null) {
                return new GraphResponse(json, new FacebookRequestError(error.optInt("code", response.code()), error.optString("message")));
            }
            if (!response.isSuccessful()) {
                return new GraphResponse(json, new FacebookRequestError(response.code(), response.message()));
            }
            return new GraphResponse(json, null);
        } catch (IOException e) {
            Log.e(TAG, httpMethod + " " + request.url() + " failed", e);
            return new GraphResponse(null, new FacebookRequestError(-1, String.valueOf(e.getMessage())));
        }
    }
}
