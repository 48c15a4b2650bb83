/*
 * Lazily produces the paging log line and reads the shared offset when invoked, so it shows the
 * offset at that moment; offset 100 gives "contacts query limit : 50, offset : 100". The 50 is
 * fixed text.
 */
package contacts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Lambda表达式消息：查询限制信息
 */
final class QueryLimitMessage extends Lambda<String> implements Function0<String> {
    /** 查询偏移量引用 */
    final Ref.IntRef offset;

    /**
     * 构造函数
     * @param offset 整数引用，用于跟踪查询偏移量
     */
    QueryLimitMessage(Ref.IntRef offset) {
        super(0);
        this.offset = offset;
    }

    /**
     * 获取查询限制消息
     * @return 查询限制信息字符串
     */
    @Override
    public final String invoke() {
        return "contacts query limit : 50, offset : " + offset.element;
    }
}
