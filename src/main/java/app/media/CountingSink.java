package app.media;

import j1.r_2;

public final class CountingSink extends j1.g_2 {
    private final r_2 delegate;
    private final ByteCountListener listener;
    private long bytesWritten;
    private final long contentLength;

    public CountingSink(r_2 delegate, ByteCountListener listener, long contentLength) {
        super(delegate);
        P0.i_2.d(delegate, "delegate");
        P0.i_2.d(listener, "listener");
        this.delegate = delegate;
        this.listener = listener;
        this.contentLength = contentLength;
    }

    @Override
    public void y(j1.c_2 source, long byteCount) {
        P0.i_2.d(source, "source");
        super.y(source, byteCount);
        bytesWritten += byteCount;
        listener.onProgress(bytesWritten, contentLength);
    }

    public static interface ByteCountListener {
        void onProgress(long bytesWritten, long contentLength);
    }
}
