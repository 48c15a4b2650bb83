/*
 * Records an importer's callbacks. Progress values and states are appended in arrival order, while
 * each onCompleted overwrites success and amount, which stay null and -1 until it runs.
 */
package testsupport;

import app.backup.request.CompletionCallback;

import java.util.ArrayList;
import java.util.List;

/** Keeps what an importer reports, in order. */
public final class RecordingCallback implements CompletionCallback {
    public final List<Long> progress = new ArrayList<>();
    public final List<Integer> states = new ArrayList<>();
    public Boolean success;
    public long amount = -1;

    @Override
    public void onCompleted(boolean success, long amount) {
        this.success = success;
        this.amount = amount;
    }

    @Override
    public void onProgress(long progress) {
        this.progress.add(progress);
    }

    @Override
    public void onStateChanged(int state) {
        states.add(state);
    }
}
