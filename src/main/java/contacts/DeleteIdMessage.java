/*
 * Produces a log line naming one id fixed at construction; for example, 42 gives "deleting target
 * contact id : 42".
 */
package contacts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lambda表达式消息：删除ID信息
 */
final class DeleteIdMessage extends Lambda<String> implements Function0<String> {
    /** 要删除的ID */
    final long id;

    /**
     * 构造函数
     * @param id 要删除的ID
     */
    DeleteIdMessage(long id) {
        super(0);
        this.id = id;
    }

    /**
     * 获取删除ID消息
     * @return 删除ID信息字符串
     */
    @Override
    public final String invoke() {
        return "deleting target contact id : " + id;
    }
}
