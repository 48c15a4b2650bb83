/*
 * Routes messages to android.util.Log at debug, info, warn, error and verbose levels through
 * static companion methods. Each public entry point resolves a tag, either given or taken as a
 * class name from the stack. It then delegates to one of the five *WithThrowable methods, which
 * check the shared debugEnabled flag through isEnabled before invoking the message supplier.
 * Because the supplier runs only after that check, callers pay for string building only when
 * logging is on. describeIntent separately renders an Intent and its extras as text.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Logger {

	public static final LoggerCompanion companion = new LoggerCompanion((DefaultConstructorMarker) null);
	/**
	 * Read only through getDebugEnabled. While false, every logging method returns without calling
	 * its supplier.
	 */
	private static boolean debugEnabled;

	public static final class LoggerCompanion {
		public LoggerCompanion(final DefaultConstructorMarker marker) {
			this();
		}

		// Tag is the class name found at a fixed depth of the current stack
		private String callerTag() {
			// The fixed depth assumes callerTag is called directly from a public method (logDebug,
			// logDebugCaught, logError or logWarn) invoked by the code being logged. Calling it
			// from elsewhere, or adding a wrapper layer, picks a different frame's class as the
			// tag.
			final String clazz = Thread.currentThread().getStackTrace()[4].getClassName();
			Intrinsics.checkNotNullExpressionValue(clazz, "ste.className");
			return clazz;
		}

		public final void logDebug(final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(msg, "msg");
			logDebugWithThrowable(callerTag(), null, msg);
		}

		/**
		 * Like logDebug but passes th on, so a non-null throwable's stack trace is logged too. A
		 * null th behaves exactly like logDebug.
		 */
		public final void logDebugCaught(final Throwable th, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(msg, "msg");
			logDebugWithThrowable(callerTag(), th, msg);
		}

		public final void logDebugWithTag(final String tag, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			logDebugWithThrowable(tag, null, msg);
		}

		public final String describeIntent(final Intent intent) {
			Intrinsics.checkNotNullParameter(intent, "intent");
			StringBuffer sb = new StringBuffer();
			sb.append(" \nintent{\n");
			sb.append("    component[" + intent.getComponent() + "]\n");
			sb.append("    action[" + intent.getAction() + "]\n");
			sb.append("    categories[" + intent.getCategories() + "]\n");
			sb.append("    dataString[" + intent.getDataString() + "]\n");
			final Bundle extras = intent.getExtras();
			// Extras are left out entirely when the Intent carries none, leaving only the four
			// fixed fields.
			if (extras != null) {
				sb.append("    " + formatExtras(extras) + "\n");
			}
			sb.append("}\n");
			final String string = sb.toString();
			Intrinsics.checkNotNullExpressionValue(string, "sb.toString()");
			return string;
		}

		private String formatExtras(final Bundle bundle) {
			final StringBuffer sb = new StringBuffer();
			sb.append("extras[");
			final Set<String> keySet = bundle.keySet();
			// Each entry is written as key:value followed by ", ", so the list keeps a trailing
			// separator: {a=1, b=null} gives "extras[a:1, b:null, ]", in the Bundle's key order.
			for (final String s : keySet) {
				final Object value = bundle.get(s);
				if (value instanceof Bundle) {
					// A nested Bundle recurses and appears as its own extras[...] block, without
					// the key it sits under.
					sb.append(formatExtras((Bundle) value) + ", ");
				} else {
					sb.append(s + ':' + ((value != null) ? value.toString() : null) + ", ");
				}
			}
			sb.append("]");
			final String string = sb.toString();
			Intrinsics.checkNotNullExpressionValue(string, "sb.toString()");
			return string;
		}

		public final void logError(final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(msg, "msg");
			logErrorWithThrowable(callerTag(), null, msg);
		}

		public final void logErrorWithTag(final String tag, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			logErrorWithThrowable(tag, null, msg);
		}

		/**
		 * The only gate that all five *WithThrowable methods consult.
		 */
		public boolean isEnabled() {
			return Logger.getDebugEnabled();
		}

		public final void logDebugWithThrowable(final String tag, final Throwable tr, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			if (isEnabled()) {
				// The Log overload that takes a throwable is used only when one is given, so each
				// of these methods serves both plain and exception logging.
				if (tr == null) {
					Log.d(tag, msg.invoke());
				} else {
					Log.d(tag, msg.invoke(), tr);
				}
			}
		}

		public final void logInfoWithTag(final String tag, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			logInfoWithThrowable(tag, null, msg);
		}

		public final void logErrorWithThrowable(final String tag, final Throwable tr, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			if (isEnabled()) {
				if (tr == null) {
					Log.e(tag, msg.invoke());
				} else {
					Log.e(tag, msg.invoke(), tr);
				}
			}
		}

		public final void logInfoWithThrowable(final String tag, final Throwable tr, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			if (isEnabled()) {
				if (tr == null) {
					Log.i(tag, msg.invoke());
				} else {
					Log.i(tag, msg.invoke(), tr);
				}
			}
		}

		public final void logVerboseWithThrowable(final String tag, final Throwable tr, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			if (isEnabled()) {
				if (tr == null) {
					Log.v(tag, msg.invoke());
				} else {
					Log.v(tag, msg.invoke(), tr);
				}
			}
		}

		public final void logWarn(final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(msg, "msg");
			logWarnWithThrowable(callerTag(), null, msg);
		}

		public final void logWarnWithTag(final String tag, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			logWarnWithThrowable(tag, null, msg);
		}

		public final void logWarnWithThrowable(final String tag, final Throwable tr, final Function0<String> msg) {
			Intrinsics.checkNotNullParameter(tag, "tag");
			Intrinsics.checkNotNullParameter(msg, "msg");
			if (isEnabled()) {
				if (tr == null) {
					Log.w(tag, msg.invoke());
				} else {
					Log.w(tag, msg.invoke(), tr);
				}
			}
		}

		private LoggerCompanion() {
		}
	}

	public static final boolean getDebugEnabled() {
		return Logger.debugEnabled;
	}
}
