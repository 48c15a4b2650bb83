/*
 * Lazily produces a log line from a row count held in a shared integer reference. The text shows
 * the value at the moment it is invoked, e.g. "cursor count: 50".
 */
package contacts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Lambda表达式消息：游标计数信息
 */
final class CursorCountMessage extends Lambda<String> implements Function0<String> {
    /** 游标计数引用 */
    final Ref.IntRef count;

    /**
     * 构造函数
     * @param count 整数引用，用于跟踪游标中的项数
     */
    CursorCountMessage(Ref.IntRef count) {
        super(0);
        this.count = count;
    }

    /**
     * 获取游标计数消息
     * @return 游标计数信息字符串
     */
    @Override
    public final String invoke() {
        return "cursor count: " + count.element;
    }
}
