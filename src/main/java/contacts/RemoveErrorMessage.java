/*
 * Shared, stateless supplier of the fixed log text used when deleting existing contacts throws.
 */
package contacts;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lambda表达式消息：联系人删除错误
 */
final class RemoveErrorMessage extends Lambda<String> implements Function0<String> {
    /** 单例实例 */
    public static final RemoveErrorMessage INSTANCE = new RemoveErrorMessage();

    /**
     * 构造函数
     */
    RemoveErrorMessage() {
        super(0);
    }

    /**
     * 获取删除错误消息
     * @return 错误消息字符串
     */
    @Override
    public final String invoke() {
        return "Remove contacts error : ";
    }
}
