/*
 * Supplies the last-contact-transfer-time debug text lazily, so Logger builds the string only when
 * debug logging is enabled.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ContactTimeMessage extends Lambda<String> implements Function0<String> {
	final long time;

	@Override
	public final String invoke() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Last transferring contact time: ");
		sb.append(time);
		return sb.toString();
	}

	ContactTimeMessage(final long time) {
		super(0);
		this.time = time;
	}
}
