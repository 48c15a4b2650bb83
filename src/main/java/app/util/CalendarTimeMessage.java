/*
 * Supplies the last-calendar-transfer-time debug text lazily, so Logger builds the string only
 * when debug logging is enabled.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CalendarTimeMessage extends Lambda<String> implements Function0<String> {
	final long time;

	@Override
	public final String invoke() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Last transferring calendar time: ");
		sb.append(time);
		return sb.toString();
	}

	CalendarTimeMessage(final long time) {
		super(0);
		this.time = time;
	}
}
