/*
 * Okio sink wrapper that forwards every write to the wrapped sink and then reports the running
 * byte total, with the fixed content length, to a ByteCountListener. ProgressRequestBody creates a
 * new one in each writeTo, so the count restarts at zero each time the body is written.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;
import okio.ForwardingSink;

import okio.Sink;

public final class CountingSink extends ForwardingSink {
    private final Sink delegate;
    private final ByteCountListener listener;
    private long bytesWritten;
    private final long contentLength;

    public CountingSink(Sink delegate, ByteCountListener listener, long contentLength) {
        super(delegate);
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.delegate = delegate;
        this.listener = listener;
        this.contentLength = contentLength;
    }

    @Override
    public void write(Buffer source, long byteCount) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(source, "source");
        super.write(source, byteCount);
        // Counted only after super.write returns, so a write that throws is neither counted nor
        // reported.
        bytesWritten += byteCount;
        listener.onProgress(bytesWritten, contentLength);
    }

    public static interface ByteCountListener {
        void onProgress(long bytesWritten, long contentLength);
    }
}
