package app.backup.request;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;

/**
 * count is not worked out from the lists. Callers set it and must keep it consistent.
 */
public final class FileBatch {
    private long count;
    private List<String> names;
    private List<Long> sizes;

    // The mask argument is not used.
    public FileBatch(List<String> names, List<Long> sizes, long count, int mask) {
        Intrinsics.checkNotNullParameter(names, "fileList");
        // Both lists must be non-null and are stored as given, so later changes by the caller show
        // through.
        Intrinsics.checkNotNullParameter(sizes, "size");
        this.names = names;
        this.sizes = sizes;
        this.count = count;
    }

    public final List<String> getNames() {
        return this.names;
    }

    public final List<Long> getSizes() {
        return this.sizes;
    }

    public final long getCount() {
        return this.count;
    }

    public final void setCount(long count) {
        this.count = count;
    }
}
