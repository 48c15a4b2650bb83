/*
 * Holds the mutable progress of migrating one DataCategory: times, status and response codes,
 * pause and running flags, byte counts, a label and the last update time. Setting the status also
 * updates a CarrierInfo, and setting the size hint or total bytes also updates a SpeedMeter. To
 * keep these in step, callers must go through the setters. Equality, hashing and toString depend
 * only on contents.
 */
package app.backup.request;

import app.carrier.CarrierInfo;
import app.carrier.SpeedMeter;
import kotlin.jvm.internal.Intrinsics;
public final class MigrationState {
    /**
     * The only field used by equals and hashCode, so it is final.
     */
    private final DataCategory contents;
    private long startTime = 0;
    private long endTime = 0;
    private int statusCode = 0;
    /**
     * Created in the constructor and kept in step by setStatusCode.
     */
    private final CarrierInfo history;
    private int responseCode = 0;
    private boolean paused = false;
    private long sizeHint = 0;
    /**
     * Fed the size hint and the total bytes by their setters.
     */
    private final SpeedMeter speedMeter = new SpeedMeter();
    private long bytesDone = 0;
    private long totalBytes = 0;
    private String label = "";
    private boolean running = false;
    private long lastUpdate = 0;

    public MigrationState(DataCategory contents) {
        Intrinsics.checkNotNullParameter(contents, "contents");
        this.contents = contents;
        this.history = new CarrierInfo();
    }

    public final DataCategory getContents() {
        return this.contents;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        // History is enabled only for status 0. For example, setStatusCode(5) disables it and
        // records error code 5.
        this.history.setEnabled(this.statusCode == 0);
        this.history.setErrorCode(statusCode);
    }

    public final CarrierInfo getHistory() {
        return this.history;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setSizeHint(long sizeHint) {
        this.sizeHint = sizeHint;
        // Forwarded so the meter works from the same hint as this state.
        this.speedMeter.setSizeHint(sizeHint);
    }

    public final SpeedMeter getSpeedMeter() {
        return this.speedMeter;
    }

    public final long getBytesDone() {
        return this.bytesDone;
    }

    public final void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public final long getTotalBytes() {
        return this.totalBytes;
    }

    public final void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
        // Forwarded so the meter's total matches getTotalBytes.
        this.speedMeter.setTotalBytes(totalBytes);
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String str) {
        // A null label throws; the label starts as an empty string.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.label = str;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final long getLastUpdate() {
        return this.lastUpdate;
    }

    public final void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String toString() {
        return "MigrationContents(contents=" + this.contents + ')';
    }

    public int hashCode() {
        return this.contents.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MigrationState)) {
            return false;
        }
        // Compares contents by reference. Two states for the same contents are equal even when
        // their progress differs, which matters as keys in sets or maps.
        return this.contents == ((MigrationState) other).contents;
    }
}
