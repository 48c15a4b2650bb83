package app.media;

import a1.s_2;
import a1.y_2;

public final class ProgressRequestBody extends y_2 {
    private final y_2 body;
    private final CountingSink.ByteCountListener listener;

    public ProgressRequestBody(y_2 body, CountingSink.ByteCountListener listener) {
        super();
        P0.i_2.d(body, "body");
        P0.i_2.d(listener, "listener");
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long a() {
        return body.a();
    }

    @Override
    public s_2 b() {
        return body.b();
    }

    @Override
    public void g(j1.d_2 sink) {
        P0.i_2.d(sink, "sink");
        CountingSink countingSink = new CountingSink(sink, listener, body.a());
        j1.d_2 bufferedSink = j1.l_2.a(countingSink);
        body.g(bufferedSink);
        bufferedSink.flush();
    }
}
