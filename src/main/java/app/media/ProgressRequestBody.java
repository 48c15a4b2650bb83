/*
 * RequestBody wrapper that reports upload progress. Its length and content type come straight from
 * the wrapped body, while writeTo routes the bytes through a CountingSink so the listener hears
 * about each chunk. ApiRequest.createPostRequestWith places it around createBody.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;
import okio.BufferedSink;
import okio.Okio;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final CountingSink.ByteCountListener listener;

    public ProgressRequestBody(RequestBody body, CountingSink.ByteCountListener listener) {
        super();
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws java.io.IOException {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        // Reads the length from the wrapped body again at write time, so each progress report uses
        // the body's current length.
        CountingSink countingSink = new CountingSink(sink, listener, body.contentLength());
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        body.writeTo(bufferedSink);
        // Needed because the buffer over the counting sink can still hold bytes; without the
        // flush, those bytes would not reach the real sink and their progress report would not
        // fire.
        bufferedSink.flush();
    }
}
