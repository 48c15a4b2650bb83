/*
 * Contract for the MIME text helpers that MimeMailEncoder implements: multipart boundaries and
 * Content-Type headers, header folding and encoded words, quoted-printable and Base64 encoding,
 * checks for long lines and non-printable characters, and mapping stored column values to header
 * text.
 */
package app.mail.encoding;

public interface MailEncoder {
    String generateBoundary();

    boolean hasControlChars(String str);

    String foldLine(String text, String other);

    String stripCarriageReturns(String text);

    String encodeWords(String text, String other);

    String encodeQuotedPrintable(String text);

    String decodeColumnValue(String column, String value);

    String boundaryLine(String baseBoundary);

    String closingBoundary(String baseBoundary);

    boolean exceedsLineLength(String str);

    String encodeBase64Text(String text);

    String encodeBase64(byte[] bytes);

    String contentTypeHeader(boolean hasHtml, boolean hasAttachments, String boundary);
}
