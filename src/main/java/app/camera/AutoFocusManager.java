/*
 * Keeps the camera re-focusing while its focus mode is "auto" or "macro": the constructor issues
 * the first request, onAutoFocus queues an AutoFocusTask, and that task sleeps two seconds on the
 * AsyncTask thread pool and then requests focus again. The flags and the task reference are
 * touched only inside methods synchronized on the instance, so camera callbacks and background
 * tasks cannot interleave their updates. Nothing clears stopped, so once stop runs the loop stays
 * ended.
 */
package app.camera;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.util.Logger;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

/**
 * Manages the camera's auto-focus, requesting it again after each completed cycle.
 */

public final class AutoFocusManager implements Camera.AutoFocusCallback {

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }

    public static final Companion Companion = new Companion(null);
    
    private static final String TAG = AutoFocusManager.class.getSimpleName();

    public static final long getAutoFocusInterval() { return autoFocusIntervalMs; }

    private static final long autoFocusIntervalMs = 2000L;
    private static final Collection focusModes;

    private final boolean useAutoFocus;
    private final Camera camera;
    private AsyncTask autoFocusTask;
    private boolean stopped;
    /**
     * Set from a successful camera.autoFocus call until onAutoFocus runs; while it is set, no
     * second request is made.
     */
    private boolean focusRequested;

    public static final boolean shouldUseAutoFocus(AutoFocusManager manager) {
        return manager.useAutoFocus;
    }

    private synchronized void scheduleAutoFocusRetry() {
        // A non-null task means a retry is already queued. If the executor rejects the task, the
        // field stays null so a later call can try again.
        if (!this.stopped && this.autoFocusTask == null) {
            AsyncTask task = new AutoFocusTask();

            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                this.autoFocusTask = task;
            } catch (RejectedExecutionException rejected) {
                Logger.companion.logWarnWithThrowable(TAG, rejected, AutoFocusRequestError.INSTANCE);
            }

        }
    }

    private synchronized void cancelAutoFocusTask() {
        if (this.autoFocusTask != null) {
            if (this.autoFocusTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.autoFocusTask.cancel(true);
            }

            this.autoFocusTask = null;
        }
    }

    public final synchronized void requestAutoFocus() {
        if (this.useAutoFocus) {
            // Cleared first because the task itself calls this method; otherwise
            // scheduleAutoFocusRetry would still see that task and never queue another.
            this.autoFocusTask = null;
            if (!this.stopped && !this.focusRequested) {
                try {
                    this.camera.autoFocus(this);
                    this.focusRequested = true;
                } catch (RuntimeException exception) {
                    Logger.companion.logWarnWithThrowable(TAG, exception, FocusingErrorMessage.INSTANCE);
                    this.scheduleAutoFocusRetry();
                }

            }
        }
    }

    public final synchronized void stop() {
        // Set before the task is cancelled: cancel(true) interrupts its sleep, the task still
        // calls requestAutoFocus, and stopped turns that call into a no-op.
        this.stopped = true;
        if (this.useAutoFocus) {
            this.cancelAutoFocusTask();

            try {
                this.camera.cancelAutoFocus();
            } catch (RuntimeException exception) {
                Logger.companion.logWarnWithThrowable(TAG, exception, CancelFocusErrorMessage.INSTANCE);
            }

        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        Logger.companion.logDebugWithTag(TAG, new AutoFocusResultMessage(success));
        this.focusRequested = false;
        // Runs after every cycle, successful or not, so a failed focus is simply tried again after
        // the interval.
        this.scheduleAutoFocusRetry();
    }

    private final class AutoFocusTask extends AsyncTask {

        public AutoFocusTask() {}

        @Override
        protected Object doInBackground(Object... voids) {
            try {
                Thread.sleep(AutoFocusManager.getAutoFocusInterval());
            } catch (InterruptedException ignored) {
                ;
            }

            AutoFocusManager.this.requestAutoFocus();
            return null;
        }
    }

    public AutoFocusManager(Context context, Camera camera) {
        this.camera = camera;
        String currentFocusMode = camera.getParameters().getFocusMode();
        // For example "macro" gives true, while "continuous-picture" gives false, and
        // requestAutoFocus and stop then never touch the camera.
        this.useAutoFocus = focusModes.contains(currentFocusMode);
        Logger.companion.logInfoWithTag(TAG, new FocusModeMessage(currentFocusMode, this));
        this.requestAutoFocus();
    }

    static {
        // Focus modes in which auto focus is requested
        String[] defaultModes = new String[]{"auto", "macro"};
        focusModes = (Collection)(new ArrayList(2));
        Collections.addAll(AutoFocusManager.focusModes, defaultModes);
    }
}
