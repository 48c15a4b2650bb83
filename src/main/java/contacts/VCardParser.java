/*
 * Base vCard parser with a helper that unescapes one character.
 */
package contacts;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** vCard 解析器的基类。 */
public abstract class VCardParser extends BaseVCardParser {
    /** 伴生对象 */
    public static final Companion companion = new Companion(null);

    protected VCardParser() {
        super(null, null, null, 0);
    }

    /**
     * VCardParser 伴生对象，提供字符转换功能
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        /**
         * 将 vCard 字符串中的转义字符转换为实际字符
         * @param chr 要转换的字符
         * @return 转换后的字符串
         */
        public final String unescapeChar(char chr) {
            // Only N or n is special and gives a newline; any other character, e.g. ';', comes
            // back as itself.
            if (chr == 'N' || chr == 'n') {
                return "\n";
            }
            return String.valueOf(chr);
        }
    }
}
