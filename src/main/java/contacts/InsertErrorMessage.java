/*
 * Shared, stateless supplier of the fixed log text used when a batch insert returns no usable
 * result.
 */
package contacts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lambda表达式消息：联系人插入错误
 */
final class InsertErrorMessage extends Lambda<String> implements Function0<String> {
    /** 单例实例 */
    public static final InsertErrorMessage INSTANCE = new InsertErrorMessage();

    /**
     * 构造函数
     */
    InsertErrorMessage() {
        super(0);
    }

    /**
     * 获取插入错误消息
     * @return 错误消息字符串
     */
    @Override
    public final String invoke() {
        return "Insert contacts error : ";
    }
}
