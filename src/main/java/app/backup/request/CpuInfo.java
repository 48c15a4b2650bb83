package app.backup.request;

/**
 * The number of processor cores, which ConnectionManager uses to size its socket pool.
 */
public final class CpuInfo {
    private CpuInfo() {
    }

    public static int coreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
