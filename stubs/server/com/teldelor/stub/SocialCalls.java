package com.teldelor.stub;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stub server's social wall calls (../shared/notes/api.md L, 3), answered from StubServer's state. */
final class SocialCalls implements StubServer.Calls {

    @Override
    public MockResponse handle(StubServer stub, RecordedRequest request, HttpUrl url, String path) {
        return null;
    }
}
