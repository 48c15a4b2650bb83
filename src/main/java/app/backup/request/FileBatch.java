package app.backup.request;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;

/**
 * totalSize is not worked out from sizes. Callers set it and must keep it consistent.
 */
public final class FileBatch {
    private long totalSize;
    private List fileList;
    private List sizes;

    // The mask argument is not used.
    public FileBatch(List fileList, List sizes, long totalSize, int mask) {
        Intrinsics.checkNotNullParameter(fileList, "fileList");
        // Both lists must be non-null and are stored as given, so later changes by the caller show
        // through.
        Intrinsics.checkNotNullParameter(sizes, "size");
        this.fileList = fileList;
        this.sizes = sizes;
        this.totalSize = totalSize;
    }

    public final List getFileList() {
        return this.fileList;
    }

    public final List getSizes() {
        return this.sizes;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
