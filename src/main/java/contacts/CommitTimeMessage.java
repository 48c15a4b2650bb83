/*
 * Builds a log line on demand from the writer's accumulated time, reading the value only when
 * invoked. For example, 1234 becomes "time to commit entries: 1234 ms".
 */
package contacts;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

/**
 * Lambda表达式消息：提交耗时
 */
final class CommitTimeMessage extends Lambda<String> implements Function0<String> {
    /** 批量写入器 */
    final BatchContactWriter writer;

    /**
     * 构造函数
     * @param writer 批量写入器
     */
    CommitTimeMessage(BatchContactWriter writer) {
        super(0);
        this.writer = writer;
    }

    /**
     * 获取提交耗时消息
     * @return 格式化的耗时字符串
     */
    @Override
    public final String invoke() {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "time to commit entries: %d ms";
        // The figure covers only time spent in write, not the batch inserts done in flush.
        String message = String.format(format,
                Arrays.copyOf(new Object[]{Long.valueOf(BatchContactWriter.getTotalElapsedMs(writer))}, 1));
        Intrinsics.checkNotNullExpressionValue(message, "format(format, *args)");
        return message;
    }
}
