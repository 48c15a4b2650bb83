package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazily formats the elapsed time of getMinVersion's lookup for Logger. The constructor takes the
 * end time first, so end 1500 and start 1200 print 300.
 */
final class LoadVersionTimeMessage extends Lambda<String> implements Function0<String> {
	final long endTime;
	final long startTime;

	@Override
	public final String invoke() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Process time to loadAllowedLowestVersion: ");
		sb.append(endTime - startTime);
		return sb.toString();
	}

	LoadVersionTimeMessage(final long n, final long n2) {
		super(0);
		this.endTime = n;
		this.startTime = n2;
	}
}
