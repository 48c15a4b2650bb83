/*
 * Holds sender, recipient, copy and reply-to address lists plus a name, and renders them either as
 * mail address headers or as a vCard. The four lists start empty and are exposed through getters,
 * so callers fill them by adding to the returned lists directly. renderHeaders and renderVCard
 * read whatever those lists hold at call time. Each list is joined with comma-space separators and
 * is never truncated.
 */
package app.mail.encoding;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Contact {
    private List from = new ArrayList();
    private List to = new ArrayList();
    private List cc = new ArrayList();
    private List replyTo = new ArrayList();
    private String name = "";

    /**
     * Emits From, To, Cc and Reply-To lines in that order, each ending in CRLF. From is always
     * written, while the other three are left out entirely when their list is empty. Example: from
     * [a] and to [b, c], with the others empty, gives From: a followed by To: b, c.
     */
    public final String renderHeaders() {
        StringBuilder stringBuilder = new StringBuilder();
        String headerFormat = "%s: %s\r\n";
        String merged;
        // An empty sender list still yields a From line, filled with a fixed literal value.
        if (this.from.isEmpty()) {
            String[] strArr = new String[2];
            strArr[0] = "From";
            strArr[1] = "00000000000";
            merged = String.format(headerFormat, Arrays.copyOf(strArr, strArr.length));
        } else {
            String[] strArr = new String[2];
            strArr[0] = "From";
            // A limit of -1 means no limit, so the "..." marker is never appended however long the
            // list is.
            strArr[1] = CollectionsKt.joinToString(this.from, ", ", "", "", -1, "...", null);
            merged = String.format(headerFormat, Arrays.copyOf(strArr, strArr.length));
        }
        stringBuilder = stringBuilder.append(merged);
        String toMerged;
        if (this.to.isEmpty()) {
            toMerged = "";
        } else {
            String[] strArr = new String[2];
            strArr[0] = "To";
            strArr[1] = CollectionsKt.joinToString(this.to, ", ", "", "", -1, "...", null);
            toMerged = String.format(headerFormat, Arrays.copyOf(strArr, strArr.length));
        }
        stringBuilder = stringBuilder.append(toMerged);
        String ccMerged;
        if (this.cc.isEmpty()) {
            ccMerged = "";
        } else {
            String[] strArr = new String[2];
            strArr[0] = "Cc";
            strArr[1] = CollectionsKt.joinToString(this.cc, ", ", "", "", -1, "...", null);
            ccMerged = String.format(headerFormat, Arrays.copyOf(strArr, strArr.length));
        }
        stringBuilder = stringBuilder.append(ccMerged);
        String replyToMerged;
        if (this.replyTo.isEmpty()) {
            replyToMerged = "";
        } else {
            String[] strArr = new String[2];
            strArr[0] = "Reply-To";
            strArr[1] = CollectionsKt.joinToString(this.replyTo, ", ", "", "", -1, "...", null);
            replyToMerged = String.format(headerFormat, Arrays.copyOf(strArr, strArr.length));
        }
        stringBuilder = stringBuilder.append(replyToMerged);
        return stringBuilder.toString();
    }

    public final void setName(String str) {
        this.name = str;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes every later render.
     */
    public final List getFrom() {
        return this.from;
    }

    public final List getTo() {
        return this.to;
    }

    public final List getCc() {
        return this.cc;
    }

    public final List getReplyTo() {
        return this.replyTo;
    }

    /**
     * When isSender is true, the card is all blank, with empty N and TEL values. Otherwise it
     * carries the stored name and a TEL line joined from the sender list when useSender is true,
     * or from the recipient list when it is false. EMAIL is always empty, and the card uses vCard
     * 2.1 BEGIN, VERSION and END framing.
     */
    public final String renderVCard(boolean isSender, boolean useSender) {
        if (!isSender) {
            StringBuilder stringBuilder = new StringBuilder();
            String str = String.format("%s:%s\r\n", "BEGIN", "VCARD");
            stringBuilder = stringBuilder.append(str);
            String str2 = String.format("%s:%s\r\n", "VERSION", "2.1");
            stringBuilder = stringBuilder.append(str2);
            String str3 = String.format("%s:%s\r\n", "N", this.name);
            stringBuilder = stringBuilder.append(str3);
            String str4;
            if (useSender) {
                str4 = String.format("%s:%s\r\n", "TEL", CollectionsKt.joinToString(this.from, ", ", "", "", -1, "...", null));
            } else {
                str4 = String.format("%s:%s\r\n", "TEL", CollectionsKt.joinToString(this.to, ", ", "", "", -1, "...", null));
            }
            stringBuilder = stringBuilder.append(str4);
            String str5 = String.format("%s:%s\r\n", "EMAIL", "");
            stringBuilder = stringBuilder.append(str5);
            String str6 = String.format("%s:%s\r\n", "END", "VCARD");
            stringBuilder = stringBuilder.append(str6);
            return stringBuilder.toString();
        }
        String str7 = String.format("%s:%s\r\n", "BEGIN", "VCARD");
        String str8 = String.format("%s:%s\r\n", "VERSION", "2.1");
        String str9 = String.format("%s:%s\r\n", "N", "");
        String str10 = String.format("%s:%s\r\n", "TEL", "");
        String str11 = String.format("%s:%s\r\n", "EMAIL", "");
        String str12 = String.format("%s:%s\r\n", "END", "VCARD");
        return str7 + str8 + str9 + str10 + str11 + str12;
    }
}
