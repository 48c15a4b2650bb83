package contacts;

import app.vcard.VCardException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * vCard 解析器的公共部分：目标会话、字段值读取器、默认字符集和 vCard 版本，以及取消标志。
 */
public abstract class BaseVCardParser {
    /** The session that gets the entries; set for each parse. */
    protected EntrySession session;
    /** Decodes one value or structured component; by default it removes the backslash escapes. */
    protected final FieldReader fieldReader;
    /** Charset of the stream and of quoted-printable values without a CHARSET parameter. */
    protected final Charset charset;
    /** vCard version as 21, 30 or 40; a VERSION property replaces it while parsing. */
    protected int version;
    private volatile boolean canceled;

    /**
     * Null or 0 arguments take the defaults: the unescaping field reader, UTF-8 and version 3.0.
     */
    protected BaseVCardParser(EntrySession session, FieldReader fieldReader, String charset, int version) {
        this.session = session;
        this.fieldReader = fieldReader != null ? fieldReader : this::unescape;
        this.charset = charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8;
        this.version = version != 0 ? version : 30;
    }

    /**
     * Reads every card of the stream into the session: start, then beginEntry / addProperty /
     * endEntry per card (nested cards are nested entries), then flush. A stream that is not
     * vCard text, or a card that is not closed, throws VCardException before anything is flushed.
     */
    public abstract void parse(InputStream input, EntrySession session) throws IOException, VCardException;

    /** Stops the parse after the current property; nothing is flushed then. */
    public final void cancel() {
        canceled = true;
    }

    public final boolean isCanceled() {
        return canceled;
    }

    /**
     * The default field reader. vCard 2.1 escapes only ';' inside structured values; 3.0 and 4.0
     * escape '\', ',', ';' and newlines ("\n" or "\N").
     */
    private String unescape(String value, int valueVersion, String propertyName, boolean component) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (valueVersion != 21) {
                    builder.append(VCardParser.companion.unescapeChar(next));
                    i++;
                    continue;
                }
                if (next == ';' && component) {
                    builder.append(';');
                    i++;
                    continue;
                }
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
