/*
 * Reports the outcome of each data-migration step. Every transfer method writes an elapsed-time
 * line through MigrationSettings, then logs a Firebase Analytics event whose bundle the SpeedMeter
 * builds. Pairing status goes through a main-thread Handler: a disabled status is held back five
 * seconds and dropped if a newer status arrives first, while an enabled status is logged at once.
 * QR generation is logged immediately and leaves pending callbacks alone. Each instance has its
 * own Handler, so the cancel-and-reschedule rule only holds across calls on the same instance.
 */
package app.transfer;

import android.content.Context;
import android.os.Handler;

import app.carrier.CarrierInfo;
import app.carrier.SpeedMeter;

import app.util.MigrationSettings;

import kotlin.jvm.internal.Intrinsics;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class TransferAnalytics {
    /**
     * Used to build every bundle and passed to MigrationSettings; the constructor also takes the
     * analytics instance and the Handler's looper from it.
     */
    private final Context context;
    private final FirebaseAnalytics analytics;
    /**
     * Holds the delayed pairing log posted by scheduleStatusLog; logMigrateStatus clears it before
     * deciding again.
     */
    private Handler handler;

    public TransferAnalytics(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance(context)");
        this.analytics = instance;
        // Bound to the main looper, so a delayed pairing log runs on the main thread whichever
        // thread called logMigrateStatus.
        this.handler = new Handler(context.getMainLooper());
    }

    // Logs the pairing event after a 5-second delay unless the pending callbacks are removed first
    private final void scheduleStatusLog(CarrierInfo carrierInfo) {
        if (this.handler != null) {
            this.handler.postDelayed(() -> logPairingStatus(this, carrierInfo), 5000);
        }
    }

    /**
     * Static target of the delayed lambda; it logs the same event name and direction bundle as the
     * enabled branch of logMigrateStatus, so a status that outlasts the delay looks the same in
     * Analytics.
     */
    private static final void logPairingStatus(TransferAnalytics transferAnalytics, CarrierInfo carrierInfo) {
        Intrinsics.checkNotNullParameter(transferAnalytics, "this$0");
        Intrinsics.checkNotNullParameter(carrierInfo, "$migrateStatus");
        transferAnalytics.analytics.logEvent("ペアリング", carrierInfo.createDirectionBundle(transferAnalytics.context));
    }

    public final FirebaseAnalytics getAnalytics() {
        return this.analytics;
    }

    /**
     * The time message is handed over before the event is logged. Calendar, call log, contacts and
     * internal media use the local bundle, external media the external bundle, and mail and total
     * their own bundles.
     */
    public final void logCalendar(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new CalendarTimeMessage(speedMeter));
        this.analytics.logEvent("カレンダー", speedMeter.createLocalBundle(this.context));
    }

    public final void logCallLog(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new CallLogTimeMessage(speedMeter));
        this.analytics.logEvent("発着信履歴", speedMeter.createLocalBundle(this.context));
    }

    public final void logContacts(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new ContactsTimeMessage(speedMeter));
        this.analytics.logEvent("電話帳", speedMeter.createLocalBundle(this.context));
    }

    public final void logExternalVideo(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new ExternalVideoTimeMessage(speedMeter));
        this.analytics.logEvent("動画_外部", speedMeter.createExternalBundle(this.context));
    }

    public final void logExternalMusic(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new ExternalMusicTimeMessage(speedMeter));
        this.analytics.logEvent("音楽_外部", speedMeter.createExternalBundle(this.context));
    }

    public final void logExternalImage(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new ExternalImageTimeMessage(speedMeter));
        this.analytics.logEvent("写真_外部", speedMeter.createExternalBundle(this.context));
    }

    public final void logInternalVideo(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new InternalVideoTimeMessage(speedMeter));
        this.analytics.logEvent("動画_内部", speedMeter.createLocalBundle(this.context));
    }

    public final void logInternalMusic(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new InternalMusicTimeMessage(speedMeter));
        this.analytics.logEvent("音楽_内部", speedMeter.createLocalBundle(this.context));
    }

    public final void logInternalImage(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new InternalImageTimeMessage(speedMeter));
        this.analytics.logEvent("写真_内部", speedMeter.createLocalBundle(this.context));
    }

    public final void logMail(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new MailTimeMessage(speedMeter));
        this.analytics.logEvent("メール", speedMeter.createMailBundle(this.context));
    }

    /**
     * Example: a disabled status at 0 s schedules a log for 5 s; an enabled status at 2 s clears
     * it and logs at once, so only the enabled status is recorded.
     */
    public final void logMigrateStatus(CarrierInfo carrierInfo) {
        Intrinsics.checkNotNullParameter(carrierInfo, "migrateStatus");
        // A null token removes every pending callback and message on this Handler, so at most one
        // delayed pairing log is ever queued.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        // A disabled status waits 5000 ms; another logMigrateStatus call within that window
        // cancels it.
        if (!carrierInfo.getEnabled()) {
            scheduleStatusLog(carrierInfo);
        } else {
            this.analytics.logEvent("ペアリング", carrierInfo.createDirectionBundle(this.context));
        }
    }

    /**
     * Logged at once, and any pending delayed pairing log stays queued.
     */
    public final void logQrGeneration(CarrierInfo carrierInfo) {
        Intrinsics.checkNotNullParameter(carrierInfo, "migrateStatus");
        this.analytics.logEvent("QR生成", carrierInfo.createDirectionBundle(this.context));
    }

    /**
     * Follows the per-type pattern but uses the total bundle, so whole-migration time is reported
     * as its own event.
     */
    public final void logTotal(SpeedMeter speedMeter) {
        Intrinsics.checkNotNullParameter(speedMeter, "transferReport");
        MigrationSettings.MigrationSettingsCompanion companion = MigrationSettings.companion;
        companion.logTransferTime(this.context, new TotalTimeMessage(speedMeter));
        this.analytics.logEvent("全体", speedMeter.createTotalBundle(this.context));
    }
}
