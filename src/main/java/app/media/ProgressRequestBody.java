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
    public long a() {
        return body.a();
    }

    @Override
    public MediaType b() {
        return body.b();
    }

    @Override
    public void g(BufferedSink sink) {
        Intrinsics.checkNotNullParameter(sink, "sink");
        CountingSink countingSink = new CountingSink(sink, listener, body.a());
        BufferedSink bufferedSink = Okio.a(countingSink);
        body.g(bufferedSink);
        bufferedSink.flush();
    }
}
