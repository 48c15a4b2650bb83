/*
 * Passes through the wrapped supplier's text for logTransferTime, evaluating it only when Logger
 * calls invoke.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TransferLogMessage extends Lambda<String> implements Function0<String> {
	final Function0 line;

	@Override
	public final String invoke() {
		return (String) line.invoke();
	}

	TransferLogMessage(final Function0 line) {
		super(0);
		this.line = line;
	}
}
