/*
 * Lazily formats the path read by getPdbkInfoFilePath for Logger, so the text is built only if
 * debug logging is enabled.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PdbkPathMessage extends Lambda<String> implements Function0<String> {
	final String path;

	@Override
	public final String invoke() {
		final StringBuilder sb = new StringBuilder();
		sb.append("PDBK file path: ");
		sb.append(path);
		return sb.toString();
	}

	PdbkPathMessage(final String path) {
		super(0);
		this.path = path;
	}
}
