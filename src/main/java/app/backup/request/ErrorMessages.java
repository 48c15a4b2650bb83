/*
 * Turns integer error codes into TransferError constants and loads their messages from the app's
 * string resources, always with the Japanese locale. fromCode and toErrorCode do the lookup.
 * getMessageForError, its two wrappers and getLocalizedMessage each build a Japanese-locale
 * context and read a string. They pass the code as a format argument only when it is zero or more.
 */
package app.backup.request;

import kotlin.jvm.internal.Intrinsics;
import jp.norvemex.mb.datamigration.R;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

public abstract class ErrorMessages {
    public static final TransferError fromCode(int preferredErrorCode) {
        // Code 0 gives null rather than UNKNOWN_ERROR, so callers must handle a null result.
        if (preferredErrorCode == 0) {
            return null;
        }
        // Both branches return the first constant, in values() order, whose code matches, or
        // UNKNOWN_ERROR when none does; the stream path needs API 24. For example, a code that no
        // constant carries gives UNKNOWN_ERROR.
        if (Build.VERSION.SDK_INT >= 24) {
            return (TransferError) Arrays.stream(TransferError.values()).filter(transferError -> hasErrorCode(preferredErrorCode, transferError)).findFirst().orElse(TransferError.UNKNOWN_ERROR);
        }
        for (TransferError transferError : TransferError.values()) {
            if (transferError.getErrorCode() == preferredErrorCode) {
                return transferError;
            }
        }
        return TransferError.UNKNOWN_ERROR;
    }

    private static final boolean hasErrorCode(int errorCode, TransferError transferError) {
        return transferError.getErrorCode() == errorCode;
    }

    public static final TransferError toErrorCode(int errorCode) {
        return fromCode(errorCode);
    }

    public static final String getLocalizedMessage(Context context, int resId, int innerErrorCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Messages are always resolved with the Japanese locale.
        Resources resources = context.getResources();
        Configuration configuration = resources != null ? resources.getConfiguration() : null;
        // setLocale changes only this new Configuration, and createConfigurationContext makes a
        // separate context, so the caller's context keeps its own locale.
        Configuration configuration2 = new Configuration(configuration);
        configuration2.setLocale(Locale.JAPANESE);
        Resources localizedResources = context.createConfigurationContext(configuration2).getResources();
        String string;
        String expression;
        // A negative innerErrorCode loads the plain string. Zero or more is passed as the string's
        // format argument, so 5 fills the placeholder with 5.
        if (innerErrorCode < 0) {
            string = localizedResources.getString(resId);
            expression = "{\n            context.cr\u2026etString(resId)\n        }";
        } else {
            string = localizedResources.getString(resId, Integer.valueOf(innerErrorCode));
            expression = "{\n            context.cr\u2026innerErrorCode)\n        }";
        }
        // The expression text is only the label of this null check and does not change the
        // message.
        Intrinsics.checkNotNullExpressionValue(string, expression);
        return string;
    }

    public static String getMessageForError$default(Context context, TransferError transferError, int preferredErrorCode, int mask, Object handler) {
        // Bit 4 of mask restores the default of -1, which selects the unformatted message. Other
        // mask bits and handler are ignored.
        if ((mask & 4) != 0) {
            preferredErrorCode = -1;
        }
        return getMessageForError(context, transferError, preferredErrorCode);
    }

    /**
     * The error's message loaded plain, as getMessageForError$default gives it with no code.
     */
    public static final String getMessageForErrorOrDefault(Context context, TransferError error) {
        return getMessageForError(context, error, -1);
    }

    public static final String getMessageForError(Context context, TransferError error, int preferredErrorCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Messages are always resolved with the Japanese locale.
        Resources resources = context.getResources();
        String message;
        String expression;
        Configuration configuration = resources != null ? resources.getConfiguration() : null;
        Configuration configuration2 = new Configuration(configuration);
        configuration2.setLocale(Locale.JAPANESE);
        // A null error, such as fromCode(0) returns, loads error_text_blank instead of an error's
        // own message.
        if (error == null) {
            message = context.createConfigurationContext(configuration2).getResources().getString(R.string.error_text_blank);
            expression = "{\n            context.cr\u2026ror_text_blank)\n        }";
        } else {
            Resources resources2 = context.createConfigurationContext(configuration2).getResources();
            int messageResId = error.getMessageResId();
            // Follows the same rule as getLocalizedMessage: a negative code gives the plain
            // message, while 3 formats messageResId with 3.
            if (preferredErrorCode > -1) {
                message = resources2.getString(messageResId, Integer.valueOf(preferredErrorCode));
                expression = "{\n            context.cr\u2026innerErrorCode)\n        }";
            } else {
                message = resources2.getString(messageResId);
                expression = "{\n            context.cr\u2026ror.messageRes)\n        }";
            }
        }
        Intrinsics.checkNotNullExpressionValue(message, expression);
        return message;
    }
}
