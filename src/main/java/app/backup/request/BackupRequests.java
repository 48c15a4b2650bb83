/*
 * Sends backup, restore, room-list and cancel requests to the message app named in the migration
 * settings, and turns that app's codes into this app's error codes and strings. Each request
 * method reads the package name and version code and then picks one of three protocols.
 * isPlusMessageApp targets get a permission-guarded ordered broadcast, usually sent only after
 * requestRcsStatus reports status 2000 or 2001. isLegacyMail targets get a plain broadcast with
 * ".extra." keys, and the configured OEM app gets fixed action names at its configured receiver.
 * Replies reach the caller's receiver through LocalBroadcastManager.
 */
package app.backup.request;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import app.mail.encoding.VmsgEncoder;
import app.transfer.MediaPathFinder;
import app.util.Logger;
import app.util.MigrationSettings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * All members are static, and the class is abstract so it cannot be instantiated directly.
 */
public abstract class BackupRequests {
	/**
	 * getResultCodes returns this same array, so a caller that writes into it changes what every
	 * later caller sees.
	 */
	private static final Integer[] resultTypes = new Integer[] { 0, 1, 2 };
	/**
	 * needsMailUpdate treats a plus-message destination below this version code as needing an
	 * update. The static block sets it from the SDK level, and getPlusMessageVersion exposes it.
	 */
	private static final int plusMessageMinVersion;
	/**
	 * Maps legacy mail error codes to string resource ids. A lookup that misses falls back to a
	 * fixed default id chosen by each caller.
	 */
	private static final Map<Integer, Integer> mailErrorStrings;
	/**
	 * Maps plus-message error codes to string resource ids, used by getErrorString and
	 * getErrorMessage.
	 */
	private static final Map<Integer, Integer> plusErrorStrings;
	/**
	 * Maps result codes to string resource ids for getResultResId. Only 2002, 2003 and 2004 have
	 * entries.
	 */
	private static final Map<Integer, Integer> messageCodeStrings;
	/**
	 * Maps error codes to string resource ids for apps that are neither plus-message nor legacy
	 * mail, including when no app is configured.
	 */
	private static final Map<Integer, Integer> commonErrorStrings;

	/**
	 * Asks a plus-message app for its RCS status and hands receiver one reply. That reply is
	 * either the app's RESPONSE_RCS_STATUS broadcast or, after 5000 ms with no reply, a synthetic
	 * one built by checkRcsStatusTimeout. For any other app it only logs and returns, and receiver
	 * is never called, so callers use it only in their plus-message branch.
	 */
	public static final void requestRcsStatus(final Context context, final BroadcastReceiver receiver) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(receiver, "receiver");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		// A missing setting becomes the empty string, which matches neither app predicate, so
		// nothing is sent.
		final String packageName = messageApplication == null ? "" : messageApplication;
		final long versionCode = settings.getMessageApplicationVersionCode(context);
		Logger.LoggerCompanion logger = Logger.companion;
		// Local Function0 classes like this one build log text from captured locals when invoked.
		// logDebug receives the object, not a finished string.
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call getRcsStatus() to " + packageName + "(" + versionCode + ")";
			}
		}
		logger.logDebug(new EntryLog());
		if (isPlusMessageApp(packageName, versionCode)) {
			logger.logDebug(RcsStatusRequestLog.instance);
			// The timeout runs on the main looper of the given context.
			Handler handler = new Handler(context.getMainLooper());
			// The reply receiver and the timeout share this flag. Whichever runs first sets it,
			// and the other then skips calling receiver.
			final Ref.BooleanRef isReceived = new Ref.BooleanRef();
			final IntentFilter filter = new IntentFilter(packageName + ".action.RESPONSE_RCS_STATUS");
			final BroadcastReceiver receiverWithTimeout = new BroadcastReceiver() {
				@Override
				public void onReceive(Context receivedContext, Intent intent) {
					Intrinsics.checkNotNullParameter(receivedContext, "context");
					Intrinsics.checkNotNullParameter(intent, "intent");
					Logger.companion.logDebug(new RcsResponseCheckLog(isReceived));
					// Unregisters on the first reply, so a second reply is not delivered to it.
					LocalBroadcastManager.getInstance(receivedContext).unregisterReceiver(this);
					if (!isReceived.element) {
						isReceived.element = true;
						receiver.onReceive(receivedContext, intent);
					}
				}
			};
			// Registered before the request is sent, so a fast reply is not missed.
			LocalBroadcastManager.getInstance(context).registerReceiver(receiverWithTimeout, filter);
			logger.logDebug(RcsTimerLog.instance);
			// The timeout is posted unconditionally. If a reply came first, the timeout only
			// unregisters again and finds isReceived already set.
			handler.postDelayed(() -> checkRcsStatusTimeout(context, receiverWithTimeout, isReceived, filter, packageName, receiver), 5000L);
			final Intent intent = new Intent(packageName + ".action.GET_RCS_STATUS");
			// Explicit component pointing at BackupRestoreReceiver inside the target package, so
			// only that app receives the request.
			intent.setComponent(new ComponentName(packageName, packageName + ".backup.api.receiver.BackupRestoreReceiver"));
			// Tells the target app which package to answer.
			intent.putExtra(packageName + ".EXTRA_PACKAGE_NAME", context.getApplicationContext().getPackageName());
			final class IntentLog extends Lambda<String> implements Function0<String> {
				IntentLog() {
					super(0);
				}

				@Override
				public final String invoke() {
					return "request rcs status intent info : " + Logger.companion.describeIntent(intent);
				}
			}
			logger.logDebug(new IntentLog());
			// Ordered broadcast, delivered only to receivers that hold the target package's
			// backup_data permission.
			context.sendOrderedBroadcast(intent, packageName + ".permission.backup_data");
		}
	}

	// Answers the status request with a timeout error if no response has arrived yet
	private static final void checkRcsStatusTimeout(Context context, BroadcastReceiver receiverWithTimeout, final Ref.BooleanRef isReceived,
			IntentFilter filter, String packageName, BroadcastReceiver receiver) {
		Intrinsics.checkNotNullParameter(context, "$context");
		Intrinsics.checkNotNullParameter(receiverWithTimeout, "$receiverWithTimeout");
		Intrinsics.checkNotNullParameter(isReceived, "$isReceived");
		Intrinsics.checkNotNullParameter(filter, "$filter");
		Intrinsics.checkNotNullParameter(packageName, "$packageName");
		Intrinsics.checkNotNullParameter(receiver, "$receiver");
		final class TimeoutCheckLog extends Lambda<String> implements Function0<String> {
			TimeoutCheckLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "check timeout, isReceived:" + isReceived.element;
			}
		}
		Logger.companion.logDebug(new TimeoutCheckLog());
		// Runs whether or not a reply arrived. If the reply receiver already removed itself, this
		// removal finds nothing to remove.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiverWithTimeout);
		if (!isReceived.element) {
			isReceived.element = true;
			// Uses the filter's only action, RESPONSE_RCS_STATUS, so the callback sees the same
			// action as a real reply.
			Intent intent = new Intent(filter.getAction(0));
			// Status and error code are both 9999. Callers' 2000/2001 check treats this as a
			// failure and forwards the intent unchanged.
			intent.putExtra(packageName + ".EXTRA_RCS_STATUS", 9999);
			intent.putExtra(packageName + ".EXTRA_RESPONSE_ERROR_CODE", 9999);
			intent.putExtra(packageName + ".EXTRA_RESPONSE_ERROR_MSG", "Request RCS status was timed out");
			receiver.onReceive(context, intent);
		}
	}

	/**
	 * Starts a restore into the configured message app. A plus-message app first gets an RCS
	 * status check; on status 2000 or 2001 the file at path is shared and REQUEST_RESTORE is sent.
	 * A legacy mail app gets a local temp or vmg file, and the OEM app gets path through its own
	 * provider authority. Any other package, or an OEM app with no receiver class, returns without
	 * registering or sending anything.
	 */
	public static final void requestRestore2(final Context context, final String path, final boolean isVmsg, final BroadcastReceiver receiver, final int folderType) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(path, "path");
		Intrinsics.checkNotNullParameter(receiver, "receiver");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		final String pkgName = messageApplication == null ? "" : messageApplication;
		final long versionCode = settings.getMessageApplicationVersionCode(context);
		Logger.LoggerCompanion logger = Logger.companion;
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call requestRestore() to " + pkgName + "(" + versionCode + ")";
			}
		}
		logger.logDebug(new EntryLog());
		if (isPlusMessageApp(pkgName, versionCode)) {
			logger.logDebug(PlusMessageRequestLog.instance);
			// Runs once, with either the app's RCS status reply or the timeout's synthetic reply.
			requestRcsStatus(context, new BroadcastReceiver() {
				@Override
				public void onReceive(Context receivedContext, Intent intent) {
					Intrinsics.checkNotNullParameter(receivedContext, "context");
					Intrinsics.checkNotNullParameter(intent, "intent");
					int intExtra = intent.getIntExtra(pkgName + ".EXTRA_RCS_STATUS", -1);
					int intExtra2 = intent.getIntExtra(pkgName + ".EXTRA_RESPONSE_ERROR_CODE", -1);
					String stringExtra = intent.getStringExtra(pkgName + ".EXTRA_RESPONSE_ERROR_MSG");
					Logger.LoggerCompanion log = Logger.companion;
					log.logDebug(new RcsStatusResultLog(intExtra, intExtra2, stringExtra));
					// Only statuses 2000 and 2001 continue. Anything else is passed to receiver
					// unchanged and no restore is sent, including -1 for a missing extra and 9999
					// from the timeout.
					if (intExtra != 2000 && intExtra != 2001) {
						receiver.onReceive(receivedContext, intent);
					} else {
						IntentFilter restoreFilter = new IntentFilter(pkgName + ".action.RESPONSE_RESTORE");
						restoreFilter.addAction(pkgName + ".action.NOTIFY_PROGRESS");
						restoreFilter.addAction(pkgName + ".action.FINISH_RESTORE");
						restoreFilter.addAction(pkgName + ".action.RESPONSE_START_ACTIVITY");
						// The caller's receiver now also listens for the restore's response,
						// progress, finish and start-activity broadcasts.
						LocalBroadcastManager.getInstance(receivedContext).registerReceiver(receiver, restoreFilter);
						File inFile = new File(path);
						Intent intent0 = new Intent(pkgName + ".action.REQUEST_RESTORE");
						intent0.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
						intent0.putExtra(pkgName + ".EXTRA_PACKAGE_NAME", receivedContext.getApplicationContext().getPackageName());
						// Carries a file: URI for path as an extra. The data field set below
						// carries the content URI.
						intent0.putExtra(pkgName + ".EXTRA_URI_RESTORE_FILE", Uri.fromFile(inFile));
						intent0.putExtra(pkgName + ".EXTRA_LOCATION_TYPE", 0);
						intent0.putExtra(pkgName + ".EXTRA_LAUNCH_ACTIVITY", false);
						// The start-activity support flag is added only from API 31 and only for
						// app version 3019202 or newer.
						if (Build.VERSION.SDK_INT >= 31 && versionCode >= 3019202L) {
							intent0.putExtra(pkgName + ".EXTRA_SUPPORTS_START_ACTIVITY", true);
						}
						Uri uri;
						// A file directly inside getMailDirectoryPath is first copied into the
						// files directory, overwriting any earlier copy with the same name, and
						// the copy is shared. Files elsewhere are shared in place. Example: path
						// <root>/<own package>/a.backup yields a URI for <filesDir>/a.backup.
						if (!Intrinsics.areEqual(inFile.getParent(), BackupRequests.getMailDirectoryPath(receivedContext))) {
							uri = FileProvider.getUriForFile(receivedContext, receivedContext.getPackageName() + ".provider", inFile);
						} else {
							File copiedFile = FilesKt.copyTo(inFile, new File(receivedContext.getFilesDir(), inFile.getName()), true, 8192);
							uri = FileProvider.getUriForFile(receivedContext, receivedContext.getPackageName() + ".provider", copiedFile);
						}
						// Flag value 3 grants the target package both read and write access to the
						// URI.
						receivedContext.grantUriPermission(pkgName, uri, 3);
						intent0.setData(uri);
						log.logDebug(new RestoreIntentLog(intent0));
						receivedContext.sendOrderedBroadcast(intent0, pkgName + ".permission.backup_data");
					}
				}
			});
		} else {
			Intent intent;
			Function0 intentLog;
			if (isLegacyMail(pkgName, versionCode)) {
				logger.logDebug(SMailRestoreRequestLog.instance);
				IntentFilter intentFilter2 = new IntentFilter(pkgName + ".action.FINISH_RESTORE_VMSG");
				intentFilter2.addAction(pkgName + ".action.FINISH_RESTORE");
				intentFilter2.addAction(pkgName + ".action.NOTIFY_PROGRESS");
				intentFilter2.addAction(pkgName + ".action.RESPONSE_RESTORE");
				intentFilter2.addAction(pkgName + ".action.RESPONSE_START_ACTIVITY");
				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter2);
				// isVmsg picks the vmsg form of the action. Its FINISH_RESTORE_VMSG reply is
				// already in the filter above.
				String action = isVmsg ? ".action.REQUEST_RESTORE_VMSG" : ".action.REQUEST_RESTORE";
				intent = new Intent(pkgName + action);
				intent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
				intent.putExtra(pkgName + ".extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				if (Build.VERSION.SDK_INT >= 31) {
					intent.putExtra(pkgName + ".EXTRA_SUPPORTS_START_ACTIVITY", true);
				}
				// The legacy app gets a local file, not path. That file is the vmg file for
				// folderType when isVmsg is set, otherwise the shared temp file, and either is
				// created empty if absent.
				File inFile = isVmsg ? getVmgFile(context, folderType) : getTempFile(context);
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", inFile);
				context.grantUriPermission(pkgName, uri, 3);
				// The legacy protocol receives the URI both as a string extra and as the intent
				// data.
				intent.putExtra(pkgName + ".extra.URI_FILE", uri.toString());
				intent.setData(uri);
				final Intent sMailIntent = intent;
				final class SMailIntentLog extends Lambda<String> implements Function0<String> {
					SMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request restore intent info : " + Logger.companion.describeIntent(sMailIntent);
					}
				}
				intentLog = new SMailIntentLog();
			} else {
				// Reached only by packages that are neither plus-message nor legacy mail. An empty
				// name, or any package other than the configured OEM one, ends here silently.
				if (pkgName.length() <= 0 || !Intrinsics.areEqual(pkgName, settings.getOemMessageApplication(context))) {
					return;
				}
				logger.logDebug(OemMailRestoreRequestLog.instance);
				String oemMessageApplicationReceiver = settings.getOemMessageApplicationReceiver(context);
				// Without a configured receiver class the OEM app cannot be addressed, so the
				// request is dropped after logging.
				if (oemMessageApplicationReceiver == null || oemMessageApplicationReceiver.length() == 0) {
					logger.logDebug(MailRestoreReceiverMissingLog.instance);
					return;
				}
				IntentFilter intentFilter3 = new IntentFilter("jp.norvemex.mb.datamigration.action.MAIL_FINISH_RESTORE");
				intentFilter3.addAction("jp.norvemex.mb.datamigration.action.MAIL_NOTIFY_PROGRESS");
				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter3);
				intent = new Intent("jp.norvemex.mb.datamigration.action.MAIL_REQUEST_RESTORE");
				intent.setComponent(new ComponentName(pkgName, oemMessageApplicationReceiver));
				intent.putExtra("jp.norvemex.mb.datamigration.extra.PACKAGE_NAME",
						context.getApplicationContext().getPackageName());
				// Shares path through a fixed provider authority rather than the own-package one,
				// and passes the Uri object, not a string.
				Uri uri2 = FileProvider.getUriForFile(context, "jp.norvemex.mb.datamigration.provider", new File(path));
				context.grantUriPermission(pkgName, uri2, 3);
				intent.putExtra("jp.norvemex.mb.datamigration.extra.URI_FILE", uri2);
				final Intent oemIntent = intent;
				final class OemMailIntentLog extends Lambda<String> implements Function0<String> {
					OemMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request restore intent info : " + Logger.companion.describeIntent(oemIntent);
					}
				}
				intentLog = new OemMailIntentLog();
			}
			// Both non-plus branches end here: the built intent is logged, then sent as a plain
			// broadcast with no permission.
			logger.logDebug(intentLog);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Requests the room list or the mail status, depending on the app. A plus-message app gets
	 * GET_ROOM_LIST after a passing RCS status check, answered by RESPONSE_ROOM_LIST. A legacy
	 * mail app gets GET_MAIL_STATUS, answered by RESPONSE_MAIL_STATUS, and the configured OEM app
	 * gets a fixed GET_MAIL_STATUS action at its configured receiver. No file is shared in any
	 * branch.
	 */
	public static final void requestRoomList2(final Context context, final BroadcastReceiver receiver) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(receiver, "receiver");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		final String packageName = messageApplication == null ? "" : messageApplication;
		final long versionCode2 = settings.getMessageApplicationVersionCode(context);
		Logger.LoggerCompanion logger = Logger.companion;
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call requestRoomList() to " + packageName + "(" + versionCode2 + ")";
			}
		}
		logger.logDebug(new EntryLog());
		if (isPlusMessageApp(packageName, versionCode2)) {
			logger.logDebug(PlusMessageRoomListLog.instance);
			requestRcsStatus(context, new BroadcastReceiver() {
				@Override
				public void onReceive(Context receivedContext, Intent intent) {
					Intrinsics.checkNotNullParameter(receivedContext, "context");
					Intrinsics.checkNotNullParameter(intent, "intent");
					int intExtra = intent.getIntExtra(packageName + ".EXTRA_RCS_STATUS", -1);
					int intExtra2 = intent.getIntExtra(packageName + ".EXTRA_RESPONSE_ERROR_CODE", -1);
					String stringExtra = intent.getStringExtra(packageName + ".EXTRA_RESPONSE_ERROR_MSG");
					Logger.LoggerCompanion log = Logger.companion;
					log.logDebug(new RoomListStatusResultLog(intExtra, intExtra2, stringExtra));
					// Same gate as in requestRestore2: any status other than 2000 or 2001 goes
					// straight to receiver.
					if (intExtra != 2000 && intExtra != 2001) {
						receiver.onReceive(receivedContext, intent);
					} else {
						IntentFilter intentFilter = new IntentFilter(packageName + ".action.RESPONSE_ROOM_LIST");
						intentFilter.addAction(packageName + ".action.RESPONSE_START_ACTIVITY");
						LocalBroadcastManager.getInstance(receivedContext).registerReceiver(receiver, intentFilter);
						Intent intent2 = new Intent(packageName + ".action.GET_ROOM_LIST");
						intent2.setComponent(new ComponentName(packageName, packageName + ".backup.api.receiver.BackupRestoreReceiver"));
						intent2.putExtra(packageName + ".EXTRA_PACKAGE_NAME", receivedContext.getApplicationContext().getPackageName());
						// Same two conditions as in requestRestore2: API 31 or later and app
						// version 3019202 or newer.
						if (Build.VERSION.SDK_INT >= 31 && versionCode2 >= 3019202L) {
							intent2.putExtra(packageName + ".EXTRA_SUPPORTS_START_ACTIVITY", true);
						}
						log.logDebug(new RoomListIntentLog(intent2));
						receivedContext.sendOrderedBroadcast(intent2, packageName + ".permission.backup_data");
					}
				}
			});
		} else {
			Intent intent;
			Function0 intentLog;
			if (isLegacyMail(packageName, versionCode2)) {
				logger.logDebug(SMailStatusRequestLog.instance);
				// Registered before the broadcast below is sent, so the reply can reach receiver.
				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(packageName + ".action.RESPONSE_MAIL_STATUS"));
				intent = new Intent(packageName + ".action.GET_MAIL_STATUS");
				intent.setComponent(new ComponentName(packageName, packageName + ".backup.api.receiver.BackupRestoreReceiver"));
				intent.putExtra(packageName + ".extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				final Intent sMailIntent = intent;
				final class SMailIntentLog extends Lambda<String> implements Function0<String> {
					SMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request mail status intent info : " + Logger.companion.describeIntent(sMailIntent);
					}
				}
				intentLog = new SMailIntentLog();
			} else {
				// An empty name, or any package other than the configured OEM app, returns without
				// logging.
				if (packageName.length() <= 0 || !Intrinsics.areEqual(packageName, settings.getOemMessageApplication(context))) {
					return;
				}
				final class OemRequestLog extends Lambda<String> implements Function0<String> {
					OemRequestLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request to OEM mail (" + packageName + ")";
					}
				}
				logger.logDebug(new OemRequestLog());
				String oemMessageApplicationReceiver = settings.getOemMessageApplicationReceiver(context);
				if (oemMessageApplicationReceiver == null || oemMessageApplicationReceiver.length() == 0) {
					logger.logDebug(OemMailStatusMissingLog.instance);
					return;
				}
				// The OEM reply action is fixed rather than built from the package name.
				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("jp.norvemex.mb.datamigration.action.RESPONSE_MAIL_STATUS"));
				intent = new Intent("jp.norvemex.mb.datamigration.action.GET_MAIL_STATUS");
				intent.setComponent(new ComponentName(packageName, oemMessageApplicationReceiver));
				intent.putExtra("jp.norvemex.mb.datamigration.extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				final Intent oemIntent = intent;
				final class OemMailIntentLog extends Lambda<String> implements Function0<String> {
					OemMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request oem mail status intent info : " + Logger.companion.describeIntent(oemIntent);
					}
				}
				intentLog = new OemMailIntentLog();
			}
			logger.logDebug(intentLog);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Starts an activity described by a bundle. The action, optional flags and optional extras are
	 * read from keys prefixed with the message app's package name, and the intent is limited to
	 * that package. A bundle with no action key yields an intent with a null action.
	 */
	public static final void startActivityFromExtras(final Context context, final Bundle bundle) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(bundle, "extras");
		String messageApplication = MigrationSettings.companion.getMessageApplication(context);
		if (messageApplication == null) {
			messageApplication = "";
		}
		final String string = messageApplication;
		String action = bundle.getString(string + ".EXTRA_START_ACTIVITY_ACTION");
		Intent intent = new Intent(action);
		intent.setPackage(string);
		// These flags replace the intent's flags rather than adding to them.
		if (bundle.containsKey(string + ".EXTRA_START_ACTIVITY_FLAGS")) {
			intent.setFlags(bundle.getInt(string + ".EXTRA_START_ACTIVITY_FLAGS"));
		}
		if (bundle.containsKey(string + ".EXTRA_START_ACTIVITY_EXTRAS")) {
			final Bundle bundle2 = bundle.getBundle(string + ".EXTRA_START_ACTIVITY_EXTRAS");
			if (bundle2 != null) {
				intent.putExtras(bundle2);
			}
		}
		// When the context is not an activity, startActivity needs FLAG_ACTIVITY_NEW_TASK among
		// the supplied flags.
		context.startActivity(intent);
	}

	/**
	 * Cancels a running export or backup, with no RCS status check first. A plus-message app gets
	 * CANCEL_EXPORT as a permission-guarded ordered broadcast, and receiver is registered for
	 * RESPONSE_CANCEL_EXPORT. Legacy and OEM apps get a plain broadcast and receiver is not
	 * registered, so no reply reaches it through this call.
	 */
	public static final void cancelExport2(final Context context, final BroadcastReceiver receiver) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(receiver, "receiver");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		final String pkgName = messageApplication == null ? "" : messageApplication;
		final long version = settings.getMessageApplicationVersionCode(context);
		Logger.LoggerCompanion logger = Logger.companion;
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call cancelExport() to " + pkgName + "(" + version + ")";
			}
		}
		logger.logDebug(new EntryLog());
		if (isPlusMessageApp(pkgName, version)) {
			logger.logDebug(PlusMessageCancelExportLog.instance);
			IntentFilter filter = new IntentFilter(pkgName + ".action.RESPONSE_CANCEL_EXPORT");
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			final Intent sendIntent = new Intent(pkgName + ".action.CANCEL_EXPORT");
			sendIntent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
			sendIntent.putExtra(pkgName + ".EXTRA_PACKAGE_NAME", context.getApplicationContext().getPackageName());
			final class PlusMessageIntentLog extends Lambda<String> implements Function0<String> {
				PlusMessageIntentLog() {
					super(0);
				}

				@Override
				public final String invoke() {
					return "request cancel export intent info : " + Logger.companion.describeIntent(sendIntent);
				}
			}
			logger.logDebug(new PlusMessageIntentLog());
			// Same permission-guarded ordered delivery as requestRcsStatus.
			context.sendOrderedBroadcast(sendIntent, pkgName + ".permission.backup_data");
		} else if (isLegacyMail(pkgName, version)) {
			logger.logDebug(SMailCancelBackupLog.instance);
			final Intent intent = new Intent(pkgName + ".action.CANCEL_BACKUP");
			intent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
			intent.putExtra(pkgName + ".extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
			final class SMailIntentLog extends Lambda<String> implements Function0<String> {
				SMailIntentLog() {
					super(0);
				}

				@Override
				public final String invoke() {
					return "request cancel backup intent info : " + Logger.companion.describeIntent(intent);
				}
			}
			logger.logDebug(new SMailIntentLog());
			context.sendBroadcast(intent);
		} else if (pkgName.length() > 0 && Intrinsics.areEqual(pkgName, settings.getOemMessageApplication(context))) {
			logger.logDebug(OemMailCancelBackupLog.instance);
			String oemMessageApplicationReceiver = settings.getOemMessageApplicationReceiver(context);
			// A null or empty receiver class means no OEM intent is built, only a log line.
			if (oemMessageApplicationReceiver != null && oemMessageApplicationReceiver.length() != 0) {
				final Intent intent = new Intent("jp.norvemex.mb.datamigration.action.MAIL_CANCEL_BACKUP");
				intent.setComponent(new ComponentName(pkgName, oemMessageApplicationReceiver));
				intent.putExtra("jp.norvemex.mb.datamigration.extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				final class OemMailIntentLog extends Lambda<String> implements Function0<String> {
					OemMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request cancel backup intent info : " + Logger.companion.describeIntent(intent);
					}
				}
				logger.logDebug(new OemMailIntentLog());
				context.sendBroadcast(intent);
			} else {
				logger.logDebug(CancelBackupMissingLog.instance);
			}
		}
	}

	/**
	 * Cancels a restore, following cancelExport2. A plus-message app gets CANCEL_RESTORE, with
	 * receiver registered for RESPONSE_CANCEL_RESTORE. A legacy mail app gets CANCEL_RESTORE, or
	 * CANCEL_RESTORE_VMSG when isVmsg is set. The configured OEM app gets its fixed cancel action,
	 * and only the plus-message branch registers receiver.
	 */
	public static final void cancelRestore2(final Context context, final boolean isVmsg, final BroadcastReceiver receiver) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(receiver, "receiver");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		final String pkgName = messageApplication == null ? "" : messageApplication;
		final long version = settings.getMessageApplicationVersionCode(context);
		Logger.LoggerCompanion logger = Logger.companion;
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call cancelRestore() to " + pkgName + "(" + version + ")";
			}
		}
		logger.logDebug(new EntryLog());
		boolean plusMessageApp = isPlusMessageApp(pkgName, version);
		// Used for the legacy action only when isVmsg is false.
		String cancelRestoreAction = ".action.CANCEL_RESTORE";
		if (plusMessageApp) {
			logger.logDebug(PlusMessageCancelRestoreLog.instance);
			IntentFilter filter = new IntentFilter(pkgName + ".action.RESPONSE_CANCEL_RESTORE");
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			final Intent intent2 = new Intent(pkgName + ".action.CANCEL_RESTORE");
			intent2.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
			intent2.putExtra(pkgName + ".EXTRA_PACKAGE_NAME", context.getApplicationContext().getPackageName());
			final class PlusMessageIntentLog extends Lambda<String> implements Function0<String> {
				PlusMessageIntentLog() {
					super(0);
				}

				@Override
				public final String invoke() {
					return "request cancel restore intent info : " + Logger.companion.describeIntent(intent2);
				}
			}
			logger.logDebug(new PlusMessageIntentLog());
			context.sendOrderedBroadcast(intent2, pkgName + ".permission.backup_data");
		} else if (isLegacyMail(pkgName, version)) {
			logger.logDebug(SMailCancelRestoreLog.instance);
			String s = isVmsg ? ".action.CANCEL_RESTORE_VMSG" : cancelRestoreAction;
			final Intent intent = new Intent(pkgName + s);
			intent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
			intent.putExtra(pkgName + ".extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
			final class SMailIntentLog extends Lambda<String> implements Function0<String> {
				SMailIntentLog() {
					super(0);
				}

				@Override
				public final String invoke() {
					return "request cancel restore intent info : " + Logger.companion.describeIntent(intent);
				}
			}
			logger.logDebug(new SMailIntentLog());
			context.sendBroadcast(intent);
		} else if (pkgName.length() > 0 && Intrinsics.areEqual(pkgName, settings.getOemMessageApplication(context))) {
			logger.logDebug(OemMailCancelRestoreLog.instance);
			String oemMessageApplicationReceiver2 = settings.getOemMessageApplicationReceiver(context);
			if (oemMessageApplicationReceiver2 != null && oemMessageApplicationReceiver2.length() != 0) {
				final Intent intent3 = new Intent("jp.norvemex.mb.datamigration.action.MAIL_CANCEL_RESTORE");
				intent3.setComponent(new ComponentName(pkgName, oemMessageApplicationReceiver2));
				intent3.putExtra("jp.norvemex.mb.datamigration.extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				final class OemMailIntentLog extends Lambda<String> implements Function0<String> {
					OemMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request cancel restore intent info : " + Logger.companion.describeIntent(intent3);
					}
				}
				logger.logDebug(new OemMailIntentLog());
				context.sendBroadcast(intent3);
			} else {
				logger.logDebug(CancelRestoreMissingLog.instance);
			}
		}
	}

	/**
	 * Compares the source and destination message apps and returns true only in the cases traced
	 * on the return expression. The inputs are logged first.
	 */
	public static final boolean needsMailUpdate(final String srcPackageName, final long srcVersionCode, final String destPackageName, final long destVersionCode) {
		Intrinsics.checkNotNullParameter(srcPackageName, "srcPackageName");
		Intrinsics.checkNotNullParameter(destPackageName, "destPackageName");
		final class CheckLog extends Lambda<String> implements Function0<String> {
			CheckLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "check mail application needs update src:" + srcPackageName + "[" + srcVersionCode + "] dest:" + destPackageName + "[" + destVersionCode + "]";
			}
		}
		Logger.companion.logDebug(new CheckLog());
		// Same package: true when both are plus-message or both legacy and src has the higher
		// version, or when src is legacy and dest plus-message; src plus-message with dest legacy
		// gives false. Different packages, unrecognised non-empty src: true if dest is the
		// plus-message package below plusMessageMinVersion, or the mail package in its legacy
		// range below 2401200. Otherwise: true only for src the mail package and dest the
		// plus-message package below plusMessageMinVersion. Example: mail package, src 2400000
		// (legacy) and dest 2600000 (plus-message) gives true.
		return Intrinsics.areEqual(srcPackageName, destPackageName)
				? (isPlusMessageApp(srcPackageName, srcVersionCode) && isPlusMessageApp(destPackageName, destVersionCode)
						? srcVersionCode > destVersionCode
						: isLegacyMail(srcPackageName, srcVersionCode) && isLegacyMail(destPackageName, destVersionCode)
								? srcVersionCode > destVersionCode
								: isLegacyMail(srcPackageName, srcVersionCode) && isPlusMessageApp(destPackageName, destVersionCode))
				: !isPlusMessageApp(srcPackageName, srcVersionCode) && !isLegacyMail(srcPackageName, srcVersionCode) && srcPackageName.length() > 0
						? Intrinsics.areEqual(destPackageName, "jp.norvemex.mb.plusmessage") && destVersionCode < plusMessageMinVersion
								|| Intrinsics.areEqual(destPackageName, "jp.norvemex.mb.mail") && isLegacyMail(destPackageName, destVersionCode) && destVersionCode < 2401200L
						: Intrinsics.areEqual(srcPackageName, "jp.norvemex.mb.mail") && Intrinsics.areEqual(destPackageName, "jp.norvemex.mb.plusmessage")
								&& destVersionCode < plusMessageMinVersion;
	}

	/**
	 * A plus-message source needs a plus-message destination. A legacy source accepts any
	 * non-empty destination, because both predicates match only non-empty names. Any other source
	 * must itself be non-empty and then also accepts any non-empty destination. Example: empty src
	 * gives false, and legacy src with an OEM dest gives true.
	 */
	public static final boolean canMigrate(final String srcPackageName, final long srcVersionCode, final String destPackageName, final long destVersionCode) {
		Intrinsics.checkNotNullParameter(srcPackageName, "srcPackageName");
		Intrinsics.checkNotNullParameter(destPackageName, "destPackageName");
		return isPlusMessageApp(srcPackageName, srcVersionCode) ? isPlusMessageApp(destPackageName, destVersionCode)
				: isLegacyMail(srcPackageName, srcVersionCode)
						? isPlusMessageApp(destPackageName, destVersionCode) || isLegacyMail(destPackageName, destVersionCode) || destPackageName.length() > 0
						: srcPackageName.length() > 0
								&& (isPlusMessageApp(destPackageName, destVersionCode) || isLegacyMail(destPackageName, destVersionCode) || destPackageName.length() > 0);
	}

	/**
	 * True only for the mail package at a version in [2511000, 9000000). Example: 2600000 gives
	 * true, while 2400000 or 9100000 gives false.
	 */
	public static final boolean isUnsupportedMail(final String packageName, final long versionCode) {
		Intrinsics.checkNotNullParameter(packageName, "packageName");
		final class CheckLog extends Lambda<String> implements Function0<String> {
			CheckLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "check if mail application is unsupported dest:" + packageName + "[" + versionCode + "]";
			}
		}
		Logger.companion.logDebug(new CheckLog());
		return Intrinsics.areEqual(packageName, "jp.norvemex.mb.mail") && isPlusMessageApp(packageName, versionCode);
	}

	/**
	 * Returns the resource string for errorCode, with errorCode as its format argument. The table
	 * is picked by the configured app: plusErrorStrings, mailErrorStrings, or commonErrorStrings
	 * for every other case, including no app. A code missing from the table falls back to that
	 * table's own default id.
	 */
	public static final String getErrorString(final Context context, final int errorCode) {
		Intrinsics.checkNotNullParameter(context, "context");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		if (messageApplication == null) {
			messageApplication = "";
		}
		final long versionCode = settings.getMessageApplicationVersionCode(context);
		String string;
		if (isPlusMessageApp(messageApplication, versionCode)) {
			final Resources resources = context.getResources();
			Integer resId = plusErrorStrings.get(errorCode);
			// Example: 9999 has no entry in plusErrorStrings, so a plus-message app gets the plus
			// default id formatted with 9999.
			string = resources.getString(resId != null ? resId : 2131755366, errorCode);
			Intrinsics.checkNotNullExpressionValue(string, "context.resources.getStr\u2026unknown_error, errorCode)");
		} else {
			boolean legacyMail = isLegacyMail(messageApplication, versionCode);
			final Resources resources = context.getResources();
			if (legacyMail) {
				Integer resId = mailErrorStrings.get(errorCode);
				string = resources.getString(resId != null ? resId : 2131755381, errorCode);
			} else {
				Integer resId = commonErrorStrings.get(errorCode);
				string = resources.getString(resId != null ? resId : 2131755316, errorCode);
			}
			Intrinsics.checkNotNullExpressionValue(string, "context.resources.getStr\u2026rror_occurred, errorCode)");
		}
		return string;
	}

	/**
	 * Picks the resource id exactly as getErrorString does, but leaves formatting to
	 * ErrorMessages.getLocalizedMessage, which gets the id and errorCode.
	 */
	public static final String getErrorMessage(final Context context, final int errorCode) {
		Intrinsics.checkNotNullParameter(context, "context");
		MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		if (messageApplication == null) {
			messageApplication = "";
		}
		final long messageApplicationVersionCode = settings.getMessageApplicationVersionCode(context);
		Integer messageCode;
		int resId;
		if (isPlusMessageApp(messageApplication, messageApplicationVersionCode)) {
			messageCode = plusErrorStrings.get(errorCode);
			resId = messageCode == null ? 2131755366 : messageCode;
		} else if (isLegacyMail(messageApplication, messageApplicationVersionCode)) {
			messageCode = mailErrorStrings.get(errorCode);
			resId = messageCode == null ? 2131755381 : messageCode;
		} else {
			messageCode = commonErrorStrings.get(errorCode);
			resId = messageCode == null ? 2131755316 : messageCode;
		}
		return ErrorMessages.getLocalizedMessage(context, resId, errorCode);
	}

	/**
	 * Folds an app's error code into this app's ranges: the 900s for plus-message apps, the 800s
	 * for legacy mail, the 1800s for the configured OEM app, and 9901 for any other app. 0 and
	 * each range's own pass-through code (901, 801, 1801) come back unchanged, and codes not
	 * listed map to the range base.
	 */
	public static final int mapErrorCode(final Context context, final int errorCode, final boolean primary) {
		Intrinsics.checkNotNullParameter(context, "context");
		final MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		if (messageApplication == null) {
			messageApplication = "";
		}
		final long messageApplicationVersionCode = settings.getMessageApplicationVersionCode(context);
		// Example: 3002 falls in the 3000 group and becomes 904. 1001 and 1006 are not listed and
		// become 900.
		if (isPlusMessageApp(messageApplication, messageApplicationVersionCode)) {
			switch (errorCode) {
			case 0:
			case 901:
				return errorCode;
			case 1000:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
				return 905;
			case 2000:
			case 2001:
			case 2002:
			case 2003:
				return 903;
			case 3000:
			case 3001:
			case 3002:
			case 3003:
			case 3004:
				return 904;
			case 4000:
			case 4001:
			case 4002:
			case 4003:
			case 4004:
			case 4005:
			case 4006:
			case 4007:
			case 4008:
				return 906;
			case 5000:
			case 5001:
			case 5002:
			case 5003:
			case 5004:
			case 5005:
			case 5006:
			case 5007:
			case 5008:
				return 907;
			default:
				return 900;
			}
		}
		if (isLegacyMail(messageApplication, messageApplicationVersionCode)) {
			switch (errorCode) {
			case 0:
			case 801:
				return errorCode;
			case 9999:
				return 804;
			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1100:
			case 1101:
			case 2000:
			case 3000:
				// primary chooses between the two codes of this group. Example: 1100 becomes 802
				// when primary is true and 803 when it is false.
				if (primary) {
					return 802;
				}
				return 803;
			default:
				return 800;
			}
		}
		// Unlike the legacy list, this one has no 1004, so the OEM app maps 1004 to 1800.
		if (messageApplication.length() > 0 && Intrinsics.areEqual(messageApplication, settings.getOemMessageApplication(context))) {
			switch (errorCode) {
			case 0:
			case 1801:
				return errorCode;
			case 9999:
				return 1804;
			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1005:
			case 1100:
			case 1101:
			case 2000:
			case 3000:
				if (primary) {
					return 1802;
				}
				return 1803;
			default:
				return 1800;
			}
		}
		return 9901;
	}

	public static final Integer[] getResultCodes() {
		return BackupRequests.resultTypes;
	}

	/**
	 * Returns the shared temp file, creating its directory and an empty file when absent; an
	 * existing file is returned with its contents untouched. An IOException from createNewFile is
	 * rethrown unchecked through sneakyThrow.
	 */
	public static final File getTempFile(final Context context) {
		try {
			Intrinsics.checkNotNullParameter(context, "context");
			final File file = new File(getTempFilePath(context));
			if (!file.exists()) {
				final File parentFile = new File(file.getParent());
				parentFile.mkdirs();
				file.createNewFile();
			}
			return file;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Path is <filesDir>/MsgAppTempFile.mbk. The legacy restore and backup requests share it.
	 */
	public static final String getTempFilePath(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		final StringBuilder sb = new StringBuilder();
		sb.append(context.getFilesDir().getPath());
		sb.append("/MsgAppTempFile.mbk");
		return sb.toString();
	}

	public static final int getPlusMessageVersion() {
		return BackupRequests.plusMessageMinVersion;
	}

	/**
	 * Turns the result code into a resource id with getResultResId, converts the id with
	 * ErrorMessages.fromCode, and lets ErrorMessages build the message.
	 */
	public static final String getResultMessage(final Context context, final int n) {
		Intrinsics.checkNotNullParameter(context, "context");
		return ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(getResultResId(n)), 0, 4, null);
	}

	/**
	 * Uses the same id lookup as getResultMessage, but returns the raw resource string with no
	 * formatting.
	 */
	public static final String getResultString(final Context context, final int n) {
		Intrinsics.checkNotNullParameter(context, "context");
		String string = context.getResources().getString(getResultResId(n));
		Intrinsics.checkNotNullExpressionValue(string, "context.resources.getStr\u2026orMessageCode(errorCode))");
		return string;
	}

	/**
	 * Any code other than 2002, 2003 and 2004 falls back to one default id.
	 */
	public static final int getResultResId(final int n) {
		Integer resId = messageCodeStrings.get(n);
		return resId != null ? resId : 2131755493;
	}

	/**
	 * Creates the directory only when it is absent.
	 */
	public static final File getMailDirectory(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		final File file = new File(getMailDirectoryPath(context));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * The external storage root followed by this app's package name. requestRestore2 compares a
	 * file's parent with this path to decide whether to copy the file first.
	 */
	public static final String getMailDirectoryPath(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		final StringBuilder sb = new StringBuilder();
		sb.append(MediaPathFinder.Companion.getExternalStorageRoot());
		sb.append("/");
		sb.append(context.getPackageName());
		return sb.toString();
	}

	/**
	 * Same as getTempFile, but for the file that plus-message exports write into.
	 */
	public static final File getBackupTempFile(final Context context) {
		try {
			Intrinsics.checkNotNullParameter(context, "context");
			final File backupTempFilePath = new File(getBackupTempFilePath(context));
			if (!backupTempFilePath.exists()) {
				final File parentFile = new File(backupTempFilePath.getParent());
				parentFile.mkdirs();
				backupTempFilePath.createNewFile();
			}
			return backupTempFilePath;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Path is <filesDir>/PlusMsgAppTempFile.backup.
	 */
	public static final String getBackupTempFilePath(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		final StringBuilder sb = new StringBuilder();
		sb.append(context.getFilesDir().getPath());
		sb.append("/PlusMsgAppTempFile.backup");
		return sb.toString();
	}

	/**
	 * Returns the vmg file for folder type n, created empty if absent. An IOException is rethrown
	 * unchecked.
	 */
	public static final File getVmgFile(final Context context, final int n) {
		try {
			Intrinsics.checkNotNullParameter(context, "context");
			final File vmgFilePath = new File(getVmgFilePath(context, n));
			if (!vmgFilePath.exists()) {
				final File parentFile = new File(vmgFilePath.getParent());
				parentFile.mkdirs();
				vmgFilePath.createNewFile();
			}
			return vmgFilePath;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static final String getVmgFilePath(final Context context, final int n) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Folder type 1 maps to the sent file and 2 to the draft file. Every other value,
		// including -1, maps to the received file.
		final String s = n != 1 ? n != 2 ? "MsgAppTempReceivedFile.vmg" : "MsgAppTempDraftFile.vmg"
				: "MsgAppTempSentFile.vmg";
		final StringBuilder sb = new StringBuilder();
		sb.append(context.getFilesDir().getPath());
		sb.append("/");
		sb.append(s);
		return sb.toString();
	}

	/**
	 * True for the plus-message package at any version, and for the mail package when its version
	 * is in [2511000, 9000000). Example: the mail package at 2600000 counts; at 2400000 or 9100000
	 * it does not.
	 */
	public static final boolean isPlusMessageApp(final String s, final long n) {
		Intrinsics.checkNotNullParameter(s, "packageName");
		return Intrinsics.areEqual(s, "jp.norvemex.mb.plusmessage")
				|| Intrinsics.areEqual(s, "jp.norvemex.mb.mail") && 2511000L <= n && n < 9000000L;
	}

	/**
	 * Exact complement of the mail-package half of isPlusMessageApp, so the mail package at any
	 * version matches exactly one of the two predicates.
	 */
	public static final boolean isLegacyMail(final String s, final long n) {
		Intrinsics.checkNotNullParameter(s, "packageName");
		return Intrinsics.areEqual(s, "jp.norvemex.mb.mail") && (n < 2511000L || n >= 9000000L);
	}

	/**
	 * Starts an export from the configured message app into a local file. A plus-message app gets
	 * REQUEST_EXPORT after a passing RCS status check, with the backup temp file granted to it. A
	 * legacy mail app either has folder n encoded locally, or gets REQUEST_BACKUP with the temp
	 * file when n is -1. The configured OEM app gets its fixed backup action with folder type n
	 * and the matching vmg file.
	 */
	public static final void requestBackup(final Context context, final NetworkReceiver networkReceiver, final int n) throws IOException {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(networkReceiver, "receiver");
		final MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
		String messageApplication = settings.getMessageApplication(context);
		final String pkgName = messageApplication == null ? "" : messageApplication;
		final long versionCode = settings.getMessageApplicationVersionCode(context);
		final Logger.LoggerCompanion logger = Logger.companion;
		final class EntryLog extends Lambda<String> implements Function0<String> {
			EntryLog() {
				super(0);
			}

			@Override
			public final String invoke() {
				return "call requestExport() to " + pkgName + "(" + versionCode + ")";
			}
		}
		logger.logDebug(new EntryLog());
		if (isPlusMessageApp(pkgName, versionCode)) {
			logger.logDebug(PlusMessageExportRequestLog.instance);
			requestRcsStatus(context, new BroadcastReceiver() {
				@Override
				public void onReceive(final Context receivedContext, final Intent intent) {
					Intrinsics.checkNotNullParameter(receivedContext, "context");
					Intrinsics.checkNotNullParameter(intent, "intent");
					final int intExtra = intent.getIntExtra(pkgName + ".EXTRA_RCS_STATUS", -1);
					final int intExtra2 = intent.getIntExtra(pkgName + ".EXTRA_RESPONSE_ERROR_CODE", -1);
					final String stringExtra = intent.getStringExtra(pkgName + ".EXTRA_RESPONSE_ERROR_MSG");
					Logger.LoggerCompanion log = Logger.companion;
					log.logDebug(new ExportRcsStatusResultLog(intExtra, intExtra2, stringExtra));
					// As in the other plus-message requests, only statuses 2000 and 2001 continue.
					// Any other status is logged as a failure and handed to networkReceiver.
					if (intExtra != 2000 && intExtra != 2001) {
						log.logDebug(new ExportRcsFailureLog(intExtra, intExtra2, stringExtra));
						networkReceiver.onReceive(receivedContext, intent);
					} else {
						IntentFilter exportFilter = new IntentFilter(pkgName + ".action.RESPONSE_EXPORT");
						exportFilter.addAction(pkgName + ".action.NOTIFY_PROGRESS");
						exportFilter.addAction(pkgName + ".action.FINISH_EXPORT");
						exportFilter.addAction(pkgName + ".action.RESPONSE_START_ACTIVITY");
						LocalBroadcastManager.getInstance(receivedContext).registerReceiver(networkReceiver, exportFilter);
						final Intent sendIntent = new Intent(pkgName + ".action.REQUEST_EXPORT");
						sendIntent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
						sendIntent.putExtra(pkgName + ".EXTRA_PACKAGE_NAME", receivedContext.getApplicationContext().getPackageName());
						sendIntent.putExtra(pkgName + ".EXTRA_LOCATION_TYPE", 0);
						sendIntent.putExtra(pkgName + ".EXTRA_LAUNCH_ACTIVITY", false);
						if (Build.VERSION.SDK_INT >= 31 && versionCode >= 3019202L) {
							sendIntent.putExtra(pkgName + ".EXTRA_SUPPORTS_START_ACTIVITY", true);
						}
						// getBackupTempFile creates the export file if needed before it is shared
						// with read and write access.
						Uri uri = FileProvider.getUriForFile(receivedContext, receivedContext.getPackageName() + ".provider", getBackupTempFile(receivedContext));
						receivedContext.grantUriPermission(pkgName, uri, 3);
						sendIntent.setData(uri);
						log.logDebug(new ExportIntentLog(sendIntent));
						receivedContext.sendOrderedBroadcast(sendIntent, pkgName + ".permission.backup_data");
					}
				}
			});
		} else {
			Intent intent;
			Function0 intentLog;
			if (isLegacyMail(pkgName, versionCode)) {
				logger.logDebug(SMailExportRequestLog.instance);
				// Any folder type other than -1 is encoded on this device instead of being
				// requested from the legacy app. The method then returns before any receiver is
				// registered or broadcast sent.
				if (n != -1) {
					final ContentResolver contentResolver = context.getContentResolver();
					final File vmgFile = getVmgFile(context, n);
					Intrinsics.checkNotNullExpressionValue(contentResolver, "contentResolver");
					// The Pair's first element is passed on as a Boolean and its second as the
					// code. The code also picks the message from mailErrorStrings, falling back to
					// the legacy default id.
					final Pair build = new VmsgEncoder(vmgFile, n, contentResolver, null, null, 24, null).build();
					final Resources resources = context.getResources();
					final Integer value2 = mailErrorStrings.get(build.getSecond());
					final String string = resources.getString(value2 != null ? value2 : 2131755381, build.getSecond());
					Intrinsics.checkNotNullExpressionValue(string, "context.resources.getStr\u2026ror_occurred, ret.second)");
					networkReceiver.onStatusChanged((Boolean) build.getFirst(), ((Number) build.getSecond()).intValue(), string);
					return;
				}
				// With n of -1, the legacy app is asked to back up into the shared temp file, and
				// progress and finish replies go to networkReceiver.
				final IntentFilter intentFilter = new IntentFilter(pkgName + ".action.FINISH_BACKUP");
				intentFilter.addAction(pkgName + ".action.NOTIFY_PROGRESS");
				intentFilter.addAction(pkgName + ".action.RESPONSE_START_ACTIVITY");
				LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, intentFilter);
				intent = new Intent(pkgName + ".action.REQUEST_BACKUP");
				intent.setComponent(new ComponentName(pkgName, pkgName + ".backup.api.receiver.BackupRestoreReceiver"));
				intent.putExtra(pkgName + ".extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				if (Build.VERSION.SDK_INT >= 31) {
					intent.putExtra(pkgName + ".EXTRA_SUPPORTS_START_ACTIVITY", true);
				}
				final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", getTempFile(context));
				context.grantUriPermission(pkgName, uri, 3);
				intent.putExtra(pkgName + ".extra.URI_FILE", uri.toString());
				final Intent sMailIntent = intent;
				final class SMailIntentLog extends Lambda<String> implements Function0<String> {
					SMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request backup intent info : " + Logger.companion.describeIntent(sMailIntent);
					}
				}
				intentLog = new SMailIntentLog();
			} else {
				// An empty name, or any package other than the configured OEM app, returns
				// silently.
				if (pkgName.length() <= 0 || !Intrinsics.areEqual(pkgName, settings.getOemMessageApplication(context))) {
					return;
				}
				logger.logDebug(OemMailBackupRequestLog.instance);
				final String oemMessageApplicationReceiver = settings.getOemMessageApplicationReceiver(context);
				if (oemMessageApplicationReceiver == null || oemMessageApplicationReceiver.length() == 0) {
					logger.logDebug(BackupMissingReceiverLog.instance);
					return;
				}
				final IntentFilter intentFilter2 = new IntentFilter("jp.norvemex.mb.datamigration.action.MAIL_FINISH_BACKUP");
				intentFilter2.addAction("jp.norvemex.mb.datamigration.action.MAIL_NOTIFY_PROGRESS");
				LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, intentFilter2);
				intent = new Intent("jp.norvemex.mb.datamigration.action.MAIL_REQUEST_BACKUP");
				intent.setComponent(new ComponentName(pkgName, oemMessageApplicationReceiver));
				intent.putExtra("jp.norvemex.mb.datamigration.extra.PACKAGE_NAME", context.getApplicationContext().getPackageName());
				// The OEM app receives n as the folder type. With n of -1, the vmg file below is
				// the received-file name.
				intent.putExtra("jp.norvemex.mb.datamigration.extra.MAIL_FOLDER_TYPE", n);
				// Shared through the fixed provider authority, as in the OEM restore branch.
				final Uri uri2 = FileProvider.getUriForFile(context, "jp.norvemex.mb.datamigration.provider", getVmgFile(context, n));
				context.grantUriPermission(pkgName, uri2, 3);
				intent.putExtra("jp.norvemex.mb.datamigration.extra.URI_FILE", uri2);
				final Intent oemIntent = intent;
				final class OemMailIntentLog extends Lambda<String> implements Function0<String> {
					OemMailIntentLog() {
						super(0);
					}

					@Override
					public final String invoke() {
						return "request backup intent info : " + Logger.companion.describeIntent(oemIntent);
					}
				}
				intentLog = new OemMailIntentLog();
			}
			logger.logDebug(intentLog);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * When bit 4 of defaultMask is set, n is replaced with -1, so a legacy app gets REQUEST_BACKUP
	 * instead of local encoding.
	 */
	public static void requestBackup(Context context, NetworkReceiver networkReceiver, int n, int defaultMask, Object marker) throws IOException {
		BackupRequests.requestBackup(context, networkReceiver, (defaultMask & 4) != 0 ? -1 : n);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred at the call site as an unchecked type, so callers need no throws clause.
		// The RuntimeException return type only lets callers write throw sneakyThrow(...), since
		// this line always throws.
		throw (T) thrown;
	}

	static {
		// On API 29 and below the plus-message minimum version is 2711014; on later levels it is
		// 2919019.
		int sdkDependentVersion;
		if (Build.VERSION.SDK_INT <= 29) {
			sdkDependentVersion = 2711014;
		}
		else {
			sdkDependentVersion = 2919019;
		}
		plusMessageMinVersion = sdkDependentVersion;
		// 9999 maps to the same id that callers use as the legacy fallback, so 9999 and an
		// unmapped code show the same text.
		mailErrorStrings = MapsKt.mapOf(
			TuplesKt.to(1000, 2131755386), TuplesKt.to(1001, 2131755391), TuplesKt.to(1002, 2131755385), TuplesKt.to(1003, 2131755384), TuplesKt.to(1004, 2131755388), TuplesKt.to(1005, 2131755387), TuplesKt.to(1100, 2131755382), TuplesKt.to(1101, 2131755383), TuplesKt.to(9999, 2131755381), TuplesKt.to(801, 2131755389)
		);
		// Has an entry for each code that mapErrorCode groups for plus-message apps, and also for
		// 1001 and 901.
		plusErrorStrings = MapsKt.mapOf(
			TuplesKt.to(1000, 2131755342), TuplesKt.to(1001, 2131755350), TuplesKt.to(1002, 2131755338), TuplesKt.to(1003, 2131755354), TuplesKt.to(1004, 2131755352), TuplesKt.to(1005, 2131755337), TuplesKt.to(2000, 2131755345), TuplesKt.to(2001, 2131755347), TuplesKt.to(2002, 2131755359), TuplesKt.to(2003, 2131755351), TuplesKt.to(3000, 2131755346), TuplesKt.to(3001, 2131755361), TuplesKt.to(3002, 2131755348), TuplesKt.to(3003, 2131755360), TuplesKt.to(3004, 2131755334), TuplesKt.to(4000, 2131755343), TuplesKt.to(4001, 2131755355), TuplesKt.to(4002, 2131755336), TuplesKt.to(4003, 2131755332), TuplesKt.to(4004, 2131755349), TuplesKt.to(4005, 2131755358), TuplesKt.to(4006, 2131755356), TuplesKt.to(4007, 2131755353), TuplesKt.to(4008, 2131755341), TuplesKt.to(5000, 2131755344), TuplesKt.to(5001, 2131755357), TuplesKt.to(5002, 2131755362), TuplesKt.to(5003, 2131755363), TuplesKt.to(5004, 2131755333),
			TuplesKt.to(5005, 2131755339), TuplesKt.to(5006, 2131755365), TuplesKt.to(5007, 2131755340), TuplesKt.to(5008, 2131755335),
			TuplesKt.to(901, 2131755364)
		);
		messageCodeStrings = MapsKt.mapOf(
			TuplesKt.to(2002, 2131755314), TuplesKt.to(2003, 2131755393), TuplesKt.to(2004, 2131755326)
		);
		// As in the legacy table, 9999 shares the fallback id that callers use for unmapped codes.
		commonErrorStrings = MapsKt.mapOf(
			TuplesKt.to(1000, 2131755320), TuplesKt.to(1001, 2131755325),
			TuplesKt.to(1002, 2131755319), TuplesKt.to(1003, 2131755318),
			TuplesKt.to(1005, 2131755322), TuplesKt.to(1101, 2131755317),
			TuplesKt.to(3000, 2131755321), TuplesKt.to(9999, 2131755316),
			TuplesKt.to(1801, 2131755323)
		);
	}
}
