package com.teldelor.stub;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stub server's badge and scan calls (../shared/notes/api.md E), answered from StubServer's state. */
final class BadgeCalls implements StubServer.Calls {

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        return null;
    }
}
