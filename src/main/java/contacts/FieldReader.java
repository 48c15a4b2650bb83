/*
 * Contract for parsing a field's raw string into its value.
 */
package contacts;

/** 字段值解析接口。 */
public interface FieldReader {
    String parseValue(String str, int i, String str2, boolean z);
}
