/*
 * Lazily produces a log line from an IOException using its toString, which gives the exception
 * class name followed by its message when one is present.
 */
package contacts;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lambda表达式消息：文件打开错误
 */
final class FileOpenErrorMessage extends Lambda<String> implements Function0<String> {
    /** IO异常 */
    final IOException exception;

    /**
     * 构造函数
     * @param exception IOException异常
     */
    FileOpenErrorMessage(IOException exception) {
        super(0);
        this.exception = exception;
    }

    /**
     * 获取异常的字符串表示
     * @return 异常的字符串表示
     */
    @Override
    public final String invoke() {
        return this.exception.toString();
    }
}
