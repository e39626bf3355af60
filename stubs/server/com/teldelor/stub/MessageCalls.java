package com.teldelor.stub;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stub server's message calls (../shared/notes/api.md G), answered from StubServer's state. */
final class MessageCalls implements StubServer.Calls {

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        return null;
    }
}
