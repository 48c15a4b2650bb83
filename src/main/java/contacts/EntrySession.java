package contacts;

import java.util.ArrayList;

/**
 * vCard 解析器通过将其属性添加到此会话来处理实体。
 */
public interface EntrySession {

    /** 在流程开始时调用。 */
    void start();

    /** 结束当前实体。 */
    void endEntry();

    /** 写入指定 [Property] 的所有联系人字段字符串。 */
    void writeProperty(Property property, ArrayList<String> data);

    /** 通知注册的处理器批量操作。 */
    void flush();

    /** 开始处理新实体。 */
    void beginEntry();

    /** 为当前实体添加基于属性的数据。 */
    void addProperty(Property property);
}
