/*
 * Fetches a URL synchronously through one shared OkHttp client that runs logging and auth
 * interceptors, and returns the open body stream on status 200. A 401 closes the body and throws
 * UnauthorizedException. A 302 with a Location header is followed by calling doRequest again. Any
 * other outcome closes the body and returns null.
 */
package com.teldelor.demo.tools.request;

import com.teldelor.demo.tools.UnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.StatusLine;

public class GetStream {

    private static final String TAG = "GetStream";

    /**
     * Both timeouts are in milliseconds, so 240000 is four minutes.
     */
    private static final int timeoutConnection = 240000;
    private static final int timeoutSocket     = 240000;

    private static OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor())
            .addInterceptor(new AuthInterceptor())
            .connectTimeout(timeoutConnection, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutSocket, TimeUnit.MILLISECONDS)
            .build();

    public InputStream doRequest(String url) throws IOException, UnauthorizedException {

        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();

        StatusLine status = StatusLine.get(response);
        ResponseBody responseBody = response.body();

        // On 200 the caller owns the returned stream and must close it; a 200 without a body falls
        // through to return null.
        if(status.code == 200) {
            if(responseBody != null)
                return responseBody.byteStream();
        } else if(status.code == 401) {
            if(responseBody != null)
                responseBody.close();
            throw new UnauthorizedException(status.message);
        } else if(status.code == 302) {
            String redirectUrl = response.headers().get("Location");
            if(redirectUrl != null) {
                if(responseBody != null)
                    responseBody.close();
                // Each redirect hop calls doRequest with the new URL, so the target gets the same
                // status handling, including further redirects.
                return doRequest(redirectUrl);
            }
        }

        if(responseBody != null)
            responseBody.close();
        return null;
    }

}
