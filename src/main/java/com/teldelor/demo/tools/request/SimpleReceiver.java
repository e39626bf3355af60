/*
 * Implements all three receiver callbacks as no-ops, so a subclass overrides only the ones it
 * needs.
 */
package com.teldelor.demo.tools.request;

public class SimpleReceiver implements ApiCommunicatorReceiver {
    @Override
    public void receiveResponse(String strResponse, String requestURL) {

    }

    @Override
    public void receiveError(int errorCode, String errorMsg, String requestURL) {

    }

    @Override
    public void noInternetConnection(String requestURL) {

    }
}
