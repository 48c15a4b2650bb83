/*
 * Holds data-migration settings: values persisted in the MODE_PRIVATE SharedPreferences file
 * "data_migration_preferences", plus limits and feature flags returned as constants. Methods
 * without checkNotNullParameter on the context handle a null Context by returning a default (-1
 * for times, "", false or 0) or by skipping the write. Methods guarded by checkNotNullParameter
 * fail on null instead. Boolean-returning setters write with commit, while the time and path
 * setters use apply and return nothing. Time and path reads, and getMinVersion, also emit debug
 * lines through Logger.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.backup.request.PermissionListKt;

public abstract class MigrationSettings {

	public static final MigrationSettingsCompanion companion;

	/**
	 * Simple class name, set in the static initializer and passed as the Logger tag by the time
	 * and path getters.
	 */
	private static final String className;
	/**
	 * Value returned by getAllowedLowestVersion whatever context is given. getMinVersion reads a
	 * per-device map instead.
	 */
	private static final int allowedLowestVersion = 20;

	public static final class MigrationSettingsCompanion {
		public MigrationSettingsCompanion(final DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Ignores the context beyond the null check and returns the static value, 20.
		 */
		public int getAllowedLowestVersion(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return MigrationSettings.getAllowedLowestVersion();
		}

		public final long getLastCalendarTransferTime(final Context context) {
			if (context == null) {
				return -1L;
			}
			// -1 means no stored value. It is also what initialize writes, so a reset and a
			// never-set key read the same.
			final long long1 = context.getSharedPreferences("data_migration_preferences", 0).getLong("last_contact_transferring_calendar_time", -1L);
			final Logger.LoggerCompanion companion = Logger.companion;
			final String tag = MigrationSettings.getClassName();
			Intrinsics.checkNotNullExpressionValue(tag, "TAG");
			companion.logDebugWithTag(tag, new CalendarTimeMessage(long1));
			return long1;
		}

		public final long getLastContactTransferTime(final Context context) {
			if (context == null) {
				return -1L;
			}
			// Same -1 convention as the calendar time, read from the contact-time key.
			final long long1 = context.getSharedPreferences("data_migration_preferences", 0).getLong("last_contact_transferring_contact_time", -1L);
			final Logger.LoggerCompanion companion = Logger.companion;
			final String tag = MigrationSettings.getClassName();
			Intrinsics.checkNotNullExpressionValue(tag, "TAG");
			companion.logDebugWithTag(tag, new ContactTimeMessage(long1));
			return long1;
		}

		/**
		 * isFilesKept, isCompressionEnabled, isEncryptionEnabled and isTestMode return false, and
		 * isMigrationSupported returns true, without reading preferences.
		 */
		public boolean isFilesKept(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return false;
		}

		public boolean setMessageApplication(final Context context, final String name) {
			Intrinsics.checkNotNullParameter(name, "name");
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putString("message_application", name);
			// commit writes synchronously and returns false if the write failed. Boolean setters
			// that accept a null Context return false for it before reaching commit.
			return edit.commit();
		}

		public boolean setOemMessageApplication(final Context context, final String name) {
			Intrinsics.checkNotNullParameter(name, "name");
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putString("oem_message_application", name);
			return edit.commit();
		}

		public boolean setOemMessageApplicationDisabled(final Context context, final boolean b) {
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putBoolean("oem_message_application_disabled", b);
			return edit.commit();
		}

		public boolean setOemMessageApplicationReceiver(final Context context, final String name) {
			Intrinsics.checkNotNullParameter(name, "name");
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putString("oem_message_application_receiver", name);
			return edit.commit();
		}

		/**
		 * Unlike the other message-application setters, a null Context here fails the null check
		 * instead of returning false.
		 */
		public boolean setMessageApplicationStatus(final Context context, final int n) {
			Intrinsics.checkNotNullParameter(context, "context");
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putInt("message_application_status", n);
			return edit.commit();
		}

		public boolean setMessageApplicationDisabled(final Context context, final boolean b) {
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putBoolean("message_application_disabled", b);
			return edit.commit();
		}

		public boolean setMessageApplicationVersionName(final Context context, final String name) {
			Intrinsics.checkNotNullParameter(name, "name");
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putString("message_application_version_name", name);
			return edit.commit();
		}

		public boolean setMessageApplicationVersionCode(final Context context, final long n) {
			if (context == null) {
				return false;
			}
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putLong("message_application_version_code", n);
			return edit.commit();
		}
		public String getMessageApplication(final Context context) {
			if (context == null) {
				return "";
			}
			return context.getSharedPreferences("data_migration_preferences", 0).getString("message_application", "");
		}
		public String getOemMessageApplication(final Context context) {
			if (context == null) {
				return "";
			}
			return context.getSharedPreferences("data_migration_preferences", 0).getString("oem_message_application", "");
		}

		public String getOemMessageApplicationReceiver(final Context context) {
			if (context == null) {
				return "";
			}
			return context.getSharedPreferences("data_migration_preferences", 0).getString("oem_message_application_receiver", "");
		}
		public int getMessageApplicationStatus(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			// -1 is returned when no status was ever saved.
			return context.getSharedPreferences("data_migration_preferences", 0).getInt("message_application_status", -1);
		}

		/**
		 * false comes back both for a null Context and for a flag never written.
		 */
		public boolean isMessageApplicationDisabled(final Context context) {
			if (context == null) {
				return false;
			}
			return context.getSharedPreferences("data_migration_preferences", 0).getBoolean("message_application_disabled", false);
		}

		public boolean isOemMessageApplicationDisabled(final Context context) {
			if (context == null) {
				return false;
			}
			return context.getSharedPreferences("data_migration_preferences", 0).getBoolean("oem_message_application_disabled", false);
		}

		public String getMessageApplicationVersionName(final Context context) {
			if (context == null) {
				return "";
			}
			final String string = context.getSharedPreferences("data_migration_preferences", 0).getString("message_application_version_name", "");
			// Turns a null read into "", so callers always get a non-null name.
			if (string == null) {
				return "";
			}
			return string;
		}

		public long getMessageApplicationVersionCode(final Context context) {
			if (context == null) {
				return 0L;
			}
			// 0 means no version code is recorded.
			return context.getSharedPreferences("data_migration_preferences", 0).getLong("message_application_version_code", 0L);
		}
		/**
		 * Batch size 80, concurrency 6 and retry limit 10 are constants here. The context is only
		 * null-checked and does not change them.
		 */
		public int getBatchSize(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return 80;
		}

		public int getMinVersion(final Context context, final String deviceType) {
			Intrinsics.checkNotNullParameter(context, "context");
			Intrinsics.checkNotNullParameter(deviceType, "deviceType");
			final long startTime = System.currentTimeMillis();
			String key;
			// Unknown device types fall back to the "Android" entry. For example, with a map
			// holding only Android, any deviceType resolves to Android's minimum.
			if (!PermissionListKt.getAllowedLowestVersions().containsKey(deviceType)) {
				key = "Android";
			} else {
				key = deviceType;
			}
			final Object value = PermissionListKt.getAllowedLowestVersions().get(key);
			// Fails if the resolved key maps to null, which for an unknown device type means the
			// map has no Android entry.
			Intrinsics.checkNotNull(value);
			final int intValue = ((Number) value).intValue();
			final long endTime = System.currentTimeMillis();
			// Logged at debug level under ProcessTimeLog, so the elapsed-time text is produced
			// only when logging is enabled.
			MigrationSettings.companion.logProcessTime(context, new LoadVersionTimeMessage(endTime, startTime));
			return intValue;
		}

		public int getMaxConcurrency(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return 6;
		}

		public int getRetryLimit(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return 10;
		}

		/**
		 * Defaults to false, so acceptance counts only after setAgreementAccepted has stored true.
		 */
		public boolean isAgreementAccepted(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return context.getSharedPreferences("data_migration_preferences", 0).getBoolean("agreement", false);
		}

		public boolean setAgreementAccepted(final Context context, final boolean b) {
			Intrinsics.checkNotNullParameter(context, "context");
			final Editor edit = context.getSharedPreferences("data_migration_preferences", 0).edit();
			edit.putBoolean("agreement", b);
			return edit.commit();
		}

		public boolean isCompressionEnabled(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return false;
		}

		public String getPdbkInfoFilePath(final Context context) {
			if (context == null) {
				return "";
			}
			String string;
			// A null stored path is treated as "" before being logged and returned.
			if ((string = context.getSharedPreferences("data_migration_preferences", 0).getString("pdbk_info_file_path", "")) == null) {
				string = "";
			}
			final Logger.LoggerCompanion companion = Logger.companion;
			final String tag = MigrationSettings.getClassName();
			Intrinsics.checkNotNullExpressionValue(tag, "TAG");
			companion.logDebugWithTag(tag, new PdbkPathMessage(string));
			return string;
		}

		public boolean isEncryptionEnabled(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return false;
		}

		public boolean isMigrationSupported(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return true;
		}

		public boolean isTestMode(final Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			return false;
		}

		public void logTransferTime(final Context context, final Function0<String> line) {
			Intrinsics.checkNotNullParameter(line, "line");
			// The context is ignored. Wrapping line defers its evaluation until Logger has checked
			// that debug logging is on.
			Logger.companion.logDebugWithTag("TransferLog", new TransferLogMessage(line));
		}

		public void setLastCalendarTransferTime(final Context context, final long n) {
			// A null Context, preferences or editor ends the call silently. apply queues the write
			// asynchronously and reports no result, unlike the commit-based setters.
			SharedPreferences sharedPreferences = null;
			if (context != null) {
				sharedPreferences = context.getSharedPreferences("data_migration_preferences", 0);
			}
			if (sharedPreferences == null) {
				return;
			}
			final Editor edit = sharedPreferences.edit();
			if (edit == null) {
				return;
			}
			final Editor putLong = edit.putLong("last_contact_transferring_calendar_time", n);
			if (putLong == null) {
				return;
			}
			putLong.apply();
		}

		public void setPdbkInfoFilePath(final Context context, final String s) {
			Intrinsics.checkNotNullParameter(s, "path");
			SharedPreferences sharedPreferences = null;
			if (context != null) {
				sharedPreferences = context.getSharedPreferences("data_migration_preferences", 0);
			}
			if (sharedPreferences == null) {
				return;
			}
			final Editor edit = sharedPreferences.edit();
			if (edit == null) {
				return;
			}
			final Editor putString = edit.putString("pdbk_info_file_path", s);
			if (putString == null) {
				return;
			}
			putString.apply();
		}

		public void setLastContactTransferTime(final Context context, final long n) {
			SharedPreferences sharedPreferences = null;
			if (context != null) {
				sharedPreferences = context.getSharedPreferences("data_migration_preferences", 0);
			}
			if (sharedPreferences == null) {
				return;
			}
			final Editor edit = sharedPreferences.edit();
			if (edit == null) {
				return;
			}
			final Editor putLong = edit.putLong("last_contact_transferring_contact_time", n);
			if (putLong == null) {
				return;
			}
			putLong.apply();
		}

		/**
		 * Clears the transfer times of the last migration before a new one starts.
		 */
		public void initialize(final Context context) {
			// -1 is the same default the two time getters return for a missing key, so after this
			// call they report no previous transfer.
			setLastContactTransferTime(context, -1L);
			setLastCalendarTransferTime(context, -1L);
		}

		/**
		 * Ignores the context and logs under the fixed ProcessTimeLog tag, the path getMinVersion
		 * uses for its timing.
		 */
		public void logProcessTime(final Context context, final Function0<String> line) {
			Intrinsics.checkNotNullParameter(line, "line");
			Logger.companion.logDebugWithTag("ProcessTimeLog", new ProcessTimeLogMessage(line));
		}

		private MigrationSettingsCompanion() {
		}
	}

	public static final int getAllowedLowestVersion() {
		return MigrationSettings.allowedLowestVersion;
	}

	public static final String getClassName() {
		return MigrationSettings.className;
	}

	static {
		companion = new MigrationSettingsCompanion((DefaultConstructorMarker) null);
		// Yields "MigrationSettings", the tag the getters above pass to Logger.
		className = MigrationSettings.class.getSimpleName();
	}
}
