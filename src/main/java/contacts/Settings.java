package contacts;

import app.util.Logger;

import java.util.Locale;

/**
 * 联系人导入的设置：实体类型决定显示名中姓与名的顺序。
 */
public final class Settings {
    public static final Settings INSTANCE = new Settings();
    /** Given name first, as in "John Smith". */
    public static final int ENTRY_TYPE_DEFAULT = 0;
    /** Family name first, as in "山田 太郎". */
    public static final int ENTRY_TYPE_JAPANESE = 1;

    private Settings() {
    }

    /** Japanese when the phone's language is Japanese. */
    public int getEntryType() {
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? ENTRY_TYPE_JAPANESE : ENTRY_TYPE_DEFAULT;
    }

    /** Commit times are logged only while debug logging is on. */
    public boolean isVerboseLogging() {
        return Logger.getDebugEnabled();
    }
}
