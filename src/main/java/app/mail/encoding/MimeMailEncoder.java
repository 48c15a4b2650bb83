/*
 * Stateless helpers that turn stored message data into the text of a MIME message.
 * generateBoundary makes the boundary that contentTypeHeader puts in the multipart header and that
 * boundaryLine and closingBoundary wrap into delimiter lines. foldLine and encodeWords keep header
 * lines short by splitting text near its midpoint and recursing, with other being the text already
 * on the first line. encodeQuotedPrintable, encodeBase64Text and encodeBase64 encode bodies and
 * attachments, and decodeColumnValue maps stored column codes to header words. No field is held,
 * so the methods can be called in any order.
 */
package app.mail.encoding;

import app.util.Logger;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MimeMailEncoder implements MailEncoder {
    // Halves the text until each part fits on a line; parts are joined by CRLF and a leading space
    @Override
    public String foldLine(String text, String other) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(other, "other");
        // Whitespace-only text counts as empty, so it yields "" rather than its spaces; this also
        // ends the recursion when a split piece is blank.
        if (StringsKt.isBlank(text) || text.length() == 0) {
            return "";
        }
        // The limit counts other, the text already on the line: with other "Subject: " (9 chars) a
        // 68-char text gives 77, which is below 78 and is returned unfolded.
        if (text.length() + other.length() < 78) {
            return text;
        }
        // Folds before the last space up to the midpoint (else the first space after it), so
        // unfolding gives the text back; text without a space stays on one line.
        int offsetByCodePoints = text.lastIndexOf(' ', text.length() / 2);
        // An index of 0 would make the first part empty, so when the only space before the
        // midpoint is at the start, or there is none, the search goes forward from index 1.
        if (offsetByCodePoints <= 0) {
            offsetByCodePoints = text.indexOf(' ', 1);
        }
        // Text with no usable space is returned whole even when it is longer than the limit.
        if (offsetByCodePoints <= 0) {
            return text;
        }
        String substring = text.substring(0, offsetByCodePoints);
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
        // Only the first part is measured with other; every later part starts a continuation line
        // with its space, so it is checked with "".
        String foldLine = foldLine(substring, other) + "\r\n";
        String substring2 = text.substring(offsetByCodePoints);
        Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
        // Example: other "Subject: " and a 90-char text with spaces at 20, 44 and 70; the midpoint
        // is 45, so the split is at 44, the 44-char head fits with other (53), and the 46-char
        // tail starting with a space fits alone, giving head, CRLF, tail.
        return foldLine + foldLine(substring2, "");
    }

    @Override
    public String generateBoundary() {
        // A fixed prefix plus the current System.nanoTime() value; the result already begins with
        // two dashes, to which boundaryLine and closingBoundary add two more.
        return "--_org.example.app_" + System.nanoTime();
    }

    @Override
    public String stripCarriageReturns(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Only CRLF pairs become LF; a lone CR and existing LFs are left as they are.
        return StringsKt.replace(text, "\r\n", "\n", false);
    }

    @Override
    public String boundaryLine(String baseBoundary) {
        Intrinsics.checkNotNullParameter(baseBoundary, "baseBoundary");
        // The CRLF comes before the dashes because MIME treats the line break preceding a
        // delimiter as part of it, so the part above ends without a trailing line break of its
        // own.
        return "\r\n--" + baseBoundary + "\r\n";
    }

    @Override
    public String contentTypeHeader(boolean hasHtml, boolean hasAttachments, String boundary) {
        Intrinsics.checkNotNullParameter(boundary, "boundary");
        if (hasHtml && hasAttachments) {
            // HTML with attachments gives multipart/related; the boundary parameter is folded onto
            // a continuation line that starts with a space. Arrays.copyOf only builds the varargs
            // array.
            String format = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", "multipart/related;\r\n boundary=\"" + boundary + "\""}, 2));
            Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
            return format;
        }
        if (hasHtml && !hasAttachments) {
            String format2 = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", "multipart/alternative;\r\n boundary=\"" + boundary + "\""}, 2));
            Intrinsics.checkNotNullExpressionValue(format2, "format(this, *args)");
            return format2;
        }
        // The two earlier branches cover every case with hasHtml set, so here hasHtml is false and
        // the test reduces to !hasAttachments: with neither flag no header is written, and
        // attachments alone give multipart/mixed.
        if (hasHtml || !hasAttachments) {
            return "";
        }
        String format3 = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", "multipart/mixed;\r\n boundary=\"" + boundary + "\""}, 2));
        Intrinsics.checkNotNullExpressionValue(format3, "format(this, *args)");
        return format3;
    }

    // Encodes the text as UTF-8 Base64 encoded words, halving it until each word fits on a line
    @Override
    public String encodeWords(String text, String other) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(other, "other");
        if (StringsKt.isBlank(text) || text.length() == 0) {
            return "";
        }
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // Estimates the word length: Base64 of n bytes is ((n + 2) / 3) * 4 characters, plus 12
        // for "=?UTF-8?B?" and "?=". For 30 bytes that is 40 + 12 = 52, which fits after a 9-char
        // other because 52 < 76 - 9 = 67.
        if (((bytes.length + 2) / 3) * 4 + 12 < 76 - other.length()) {
            // Flag 2 is Base64.NO_WRAP, so the encoded word contains no line break of its own.
            String format = String.format("=?UTF-8?B?%s?=", Arrays.copyOf(new Object[]{Base64.encodeToString(bytes, 2)}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
            return format;
        }
        // Steps one code point back from the midpoint, so the split never falls inside a surrogate
        // pair and each half encodes to complete UTF-8 sequences; for ten BMP characters the
        // midpoint 5 gives a split at 4.
        int offsetByCodePoints = text.offsetByCodePoints(text.length() / 2, -1);
        String substring = text.substring(0, offsetByCodePoints);
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
        String encodeWords = encodeWords(substring, other) + "\r\n";
        String substring2 = text.substring(offsetByCodePoints);
        Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
        // Pieces are joined by CRLF and a space, so each later word sits on its own continuation
        // line and is measured with an empty other.
        return encodeWords + " " + encodeWords(substring2, "");
    }

    @Override
    public String encodeQuotedPrintable(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (StringsKt.isBlank(text) || text.length() == 0) {
            return "";
        }
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;
        // Java bytes are signed, so every byte of a multi-byte UTF-8 sequence is negative and
        // falls under b < 33. Only 33..126 other than "=" (61) are copied; space, tab, CR and LF
        // are all escaped, so line breaks in the text come out as =0D=0A.
        for (byte b : bytes) {
            boolean z = true;
            if (b < 33 || b == 61 || b > 126) {
                z = false;
            }
            // i counts characters on the current output line; a literal byte forces a break when
            // it would bring i to 76, which leaves room for the "=" so no line passes 76
            // characters.
            if (z) {
                // Soft line break ("=" CRLF) before the line gets too long
                if (i + 1 >= 76) {
                    byteArrayOutputStream.write(61);
                    byteArrayOutputStream.write(13);
                    byteArrayOutputStream.write(10);
                    i = 0;
                }
                byteArrayOutputStream.write(b);
                i++;
            } else {
                // An escape needs three characters, so its break comes earlier, once i reaches 73.
                if (i + 3 >= 76) {
                    byteArrayOutputStream.write(61);
                    byteArrayOutputStream.write(13);
                    byteArrayOutputStream.write(10);
                    i = 0;
                }
                byteArrayOutputStream.write(61);
                // b & 255 turns the signed byte into 0..255, so -61 becomes 195 and prints as
                // "C3"; "é" thus encodes as =C3=A9.
                String format = String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
                Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
                byte[] bytes2 = format.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes2, "this as java.lang.String).getBytes(charset)");
                // %02X of a value in 0..255 is always two characters, so the last two bytes are
                // the whole hex pair.
                byteArrayOutputStream.write(bytes2[ArraysKt.getLastIndex(bytes2) - 1]);
                byteArrayOutputStream.write(bytes2[ArraysKt.getLastIndex(bytes2)]);
                i += 3;
            }
        }
        // Every byte written is ASCII, so toString() with Android's UTF-8 default charset reads it
        // back unchanged.
        String byteArrayOutputStream2 = byteArrayOutputStream.toString();
        Intrinsics.checkNotNullExpressionValue(byteArrayOutputStream2, "buffer.toString()");
        return byteArrayOutputStream2;
    }

    // Unknown columns are logged and give ""; unknown values of a known column give "" without a log
    @Override
    public String decodeColumnValue(String column, String value) {
        Intrinsics.checkNotNullParameter(column, "column");
        // A blank column returns "" without logging, unlike an unknown non-blank one.
        if (column.length() == 0 || StringsKt.isBlank(column)) {
            return "";
        }
        // A null, empty or blank value gives "" for every column, known or not, and nothing is
        // logged.
        if (value == null || value.length() == 0 || StringsKt.isBlank(value)) {
            return "";
        }
        // Matches the column by hashCode first and then by equals; a column sharing a hash with a
        // known name but spelled differently takes that case's else path, which logs and clears it
        // just as the default does.
        switch (column.hashCode()) {
            case -1631773009:
                if (column.equals("ref_msgType")) {
                    // Codes are compared as exact strings, so "1" maps to INET but " 1" or "01"
                    // gives "".
                    if (Intrinsics.areEqual(value, "1")) {
                        value = "INET";
                    } else if (Intrinsics.areEqual(value, "2")) {
                        value = "SMS";
                    } else {
                        value = "";
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -1465385503:
                if (column.equals("ref_attachment_continue_download_status")) {
                    // Download status codes 0 to 4 pass through unchanged; any other value becomes
                    // "".
                    switch (value) {
                        case "0":
                        case "1":
                        case "2":
                        case "3":
                        case "4":
                            break;
                        default:
                            value = "";
                            break;
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -1321248862:
                if (column.equals("ref_addressType")) {
                    // Only 0, 1, 2 and 4 have header names; 3 and any other code give "".
                    switch (value) {
                        case "0":
                            value = "From";
                            break;
                        case "1":
                            value = "To";
                            break;
                        case "2":
                            value = "Cc";
                            break;
                        case "4":
                            value = "Reply-To";
                            break;
                        default:
                            value = "";
                            break;
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -1046957918:
                if (column.equals("ref_htmlContent")) {
                    // Content and text columns such as this one are returned unchanged, with no
                    // trimming or escaping.
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -826225676:
                if (column.equals("ref_folderType")) {
                    switch (value) {
                        case "1":
                            value = "INBOX";
                            break;
                        case "2":
                            value = "SENTBOX";
                            break;
                        case "3":
                            value = "OUTBOX";
                            break;
                        default:
                            value = "";
                            break;
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -728542250:
                if (column.equals("ref_data")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -548441728:
                if (column.equals("ref_subject")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -470123818:
                if (column.equals("ref_messageId")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -433085106:
                if (column.equals("ref_flagRead")) {
                    if (Intrinsics.areEqual(value, "0")) {
                        value = "UNREAD";
                    } else if (Intrinsics.areEqual(value, "1")) {
                        value = "READ";
                    } else {
                        value = "";
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case -335701121:
                if (column.equals("ref_encoding")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 105380571:
                if (column.equals("ref_flagAttachment")) {
                    // Only 0 and 1 are kept, each as itself; anything else becomes "".
                    if (Intrinsics.areEqual(value, "0")) {
                        value = "0";
                    } else if (Intrinsics.areEqual(value, "1")) {
                        value = "1";
                    } else {
                        value = "";
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 167615712:
                if (column.equals("ref_textContent")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 171751496:
                if (column.equals("ref_address")) {
                    // Removes every "/TYPE=PLMN" in any letter case, so "12345/type=plmn" becomes
                    // "12345"; the rest of the address is kept.
                    value = new Regex("(?i)/TYPE=PLMN").replace(value, "");
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 254504381:
                if (column.equals("ref_flagLoaded")) {
                    switch (value) {
                        case "0":
                        case "1":
                        case "2":
                            break;
                        default:
                            value = "";
                            break;
                    }
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 562780872:
                if (column.equals("ref_contentId")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 855923642:
                if (column.equals("ref_mimeType")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 995463242:
                if (column.equals("ref_timeStamp")) {
                    // The value is read as milliseconds since the epoch and formatted in the
                    // default time zone with English names, so "0" in UTC gives "Thu, 01 Jan 1970
                    // 00:00:00 +0000". A non-numeric value makes Long.parseLong throw
                    // NumberFormatException, which is not caught here.
                    value = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Long.valueOf(Long.parseLong(value)));
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 1048979804:
                if (column.equals("ref_flagPriority")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 1512322131:
                if (column.equals("ref_fileName")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            case 1770170561:
                if (column.equals("ref_displayName")) {
                    break;
                }
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
            // A column whose hash matches no known name is logged through ColumnErrorMessage,
            // whose text is built only when invoked, and then cleared.
            default:
                Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new ColumnErrorMessage(column));
                value = "";
                break;
        }
        // Every branch assigns a non-null string and a null value returned earlier, so this check
        // always passes.
        Intrinsics.checkNotNullExpressionValue(value, "column: String, value: S\u2026          }\n            }");
        return value;
    }

    @Override
    public String closingBoundary(String baseBoundary) {
        Intrinsics.checkNotNullParameter(baseBoundary, "baseBoundary");
        // Adds the trailing "--" that ends the multipart body; the leading CRLF belongs to the
        // delimiter as in boundaryLine.
        return "\r\n--" + baseBoundary + "--\r\n";
    }

    @Override
    public boolean exceedsLineLength(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        // More than 77 characters means 78 or more, the same bound foldLine uses when other is
        // empty.
        return str.length() > 77;
    }

    @Override
    public String encodeBase64Text(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // A whitespace-only body is treated as empty and gives "" rather than its encoding.
        if (StringsKt.isBlank(text) || text.length() == 0) {
            return "";
        }
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // Flag 4 is Base64.CRLF, which wraps the output into lines of 76 characters ended by CRLF
        // instead of LF.
        String encodeToString = Base64.encodeToString(bytes, 4);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(text.toBy…sets.UTF_8), Base64.CRLF)");
        return encodeToString;
    }

    @Override
    public String encodeBase64(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // An empty array gives "" directly; any other bytes are wrapped into CRLF-ended lines of
        // 76 characters, as in encodeBase64Text.
        if (bytes.length == 0) {
            return "";
        }
        String encodeToString = Base64.encodeToString(bytes, 4);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(bytes, Base64.CRLF)");
        return encodeToString;
    }

    // True if any character lies outside printable ASCII (32..126)
    @Override
    public boolean hasControlChars(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            // Tab, CR, LF, DEL (127) and every non-ASCII character such as "é" count, so any text
            // that is not plain printable ASCII returns true at its first such character.
            if (Intrinsics.compare(charAt, 32) < 0 || Intrinsics.compare(charAt, 127) >= 0) {
                return true;
            }
        }
        return false;
    }
}
