/*
 * Callbacks reporting a request's response, its error code and message, or no connectivity, each
 * with the request URL.
 */
package com.teldelor.demo.tools.request;

public interface ApiCommunicatorReceiver {
    void noInternetConnection(String requestURL);
    void receiveError(int errorCode, String errorMsg, String requestURL);
    void receiveResponse(String strResponse, String requestURL);
}
