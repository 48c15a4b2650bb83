package contacts;

/**
 * 实体处理器接口，定义处理实体构建事件的方法。
 */
public interface EntryHandler {
    /** 在事件处理开始时调用 */
    void onStart();

    /** 将准备好的实体写入处理器实现（例如：数据库连接） */
    void write(EntryBuilder entryBuilder);

    /** 在流程结束时调用 */
    void flush();
}
