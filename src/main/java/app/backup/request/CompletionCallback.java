/*
 * Listener for a task's completion, progress and state changes.
 * CallbackDefaults.onCompleted$default calls onCompleted, using amount 0 when mask bit 2 is set,
 * and throws when handler is non-null.
 */
package app.backup.request;

public interface CompletionCallback {
    void onCompleted(boolean success, long amount);

    void onProgress(long progress);

    void onStateChanged(int state);

    abstract class CallbackDefaults {
        public static void onCompleted$default(CompletionCallback completionCallback, boolean success, long amount, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onCompleted");
            }
            if ((mask & 2) != 0) {
                amount = 0;
            }
            completionCallback.onCompleted(success, amount);
        }
    }
}
