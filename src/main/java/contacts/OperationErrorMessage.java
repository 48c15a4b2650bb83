/*
 * Lazily formats an OperationApplicationException for logging as its toString, then a colon, then
 * its message.
 */
package contacts;

import android.content.OperationApplicationException;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

/**
 * Lambda表达式消息：操作应用异常错误
 */
final class OperationErrorMessage extends Lambda<String> implements Function0<String> {
    /** 操作应用异常 */
    final OperationApplicationException exception;

    /**
     * 构造函数
     * @param exception OperationApplicationException异常
     */
    OperationErrorMessage(OperationApplicationException exception) {
        super(0);
        this.exception = exception;
    }

    /**
     * 获取操作错误消息
     * @return 格式化的异常消息字符串
     */
    @Override
    public final String invoke() {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "%s: %s";
        OperationApplicationException exception = this.exception;
        // toString already contains the message, so the message appears twice: "bad op" gives
        // "android.content.OperationApplicationException: bad op: bad op". A null message is
        // printed as null.
        String message = String.format(format, Arrays.copyOf(new Object[]{exception.toString(), exception.getMessage()}, 2));
        Intrinsics.checkNotNullExpressionValue(message, "format(format, *args)");
        return message;
    }
}
