/*
 * Reads a vCard stream with vinnie and feeds each card to an EntrySession. The session gets start
 * first, then beginEntry, one addProperty per property and endEntry for each card, and flush once
 * at the end only when parsing succeeded. The listener callbacks share one-element arrays for the
 * failure message, the card nesting depth and whether any card was seen, because an anonymous
 * class can only capture effectively final locals. The VERSION line sets the version that the
 * field reader uses to decode later values. Structured properties are split on unescaped
 * semicolons before each component is decoded.
 */
package contacts;

import app.vcard.VCardException;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.github.mangstadt.vinnie.io.Warning;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 流式 vCard 解析器：vinnie 读取行（折行、参数、quoted-printable），本类把每张卡片交给会话。
 */
public final class VCardStreamParser extends VCardParser {
    /** Properties whose value is a list of components separated by ';'. */
    private static final List<String> STRUCTURED = Arrays.asList("N", "ADR", "ORG");

    /**
     * The listener only records a failure and stops vinnie; the exception is thrown after the
     * reader is closed. So flush runs only when no failure was recorded, every card was closed and
     * at least one card was seen. A cancel returns quietly, without throwing or flushing.
     */
    @Override
    public void parse(InputStream input, EntrySession session) throws IOException, VCardException {
        this.session = session;
        // One-element arrays let the anonymous listener write results that parse reads after
        // reader.parse returns.
        final String[] failure = {null};
        final int[] depth = {0};
        final boolean[] seen = {false};
        // start is called before any reading, so it runs even when the stream turns out to hold no
        // card.
        session.start();
        // The same charset decodes the raw bytes and also any quoted-printable value that names no
        // charset of its own.
        try (VObjectReader reader = new VObjectReader(new InputStreamReader(input, charset), SyntaxRules.vcard())) {
            reader.setDefaultQuotedPrintableCharset(charset);
            reader.parse(new VObjectDataListener() {
                @Override
                public void onComponentBegin(String name, Context context) {
                    // Only VCARD components change the depth and open an entry. Any other BEGIN is
                    // ignored, so its properties go to the enclosing card.
                    if (isCard(name)) {
                        // A nested VCARD raises the depth again and opens a second entry before
                        // the first one ends.
                        depth[0]++;
                        seen[0] = true;
                        session.beginEntry();
                    }
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    // The depth check keeps an END:VCARD without a matching BEGIN from ending an
                    // entry or driving the depth below zero.
                    if (isCard(name) && depth[0] > 0) {
                        depth[0]--;
                        session.endEntry();
                    }
                    // Cancellation is checked at each card's end as well as at each property, so a
                    // cancel stops the reader at the next of these events.
                    if (isCanceled()) {
                        context.stop();
                    }
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    if (isCanceled()) {
                        context.stop();
                        return;
                    }
                    // A depth of 0 means no BEGIN:VCARD is pending, so a property here has no card
                    // to belong to and ends the parse.
                    if (depth[0] == 0) {
                        failure[0] = "property outside a card at line " + context.getLineNumber();
                        context.stop();
                        return;
                    }
                    // Each property goes to the session as soon as it is read, in stream order.
                    session.addProperty(toProperty(property));
                }

                @Override
                public void onVersion(String value, Context context) {
                    // For example, "2.1" gives 21, "4.0" gives 40, and "3.0" or any other value
                    // gives 30. The version applies to the properties read after it, which is why
                    // it is kept in the shared field.
                    version = value.startsWith("2") ? 21 : value.startsWith("4") ? 40 : 30;
                }

                @Override
                public void onWarning(Warning warning, VObjectProperty property, Exception thrown, Context context) {
                    // Only malformed lines end the parse; vinnie's other warnings are passed over
                    // and reading goes on.
                    if (warning == Warning.MALFORMED_LINE) {
                        failure[0] = "not a vCard line at line " + context.getLineNumber() + ": " + context.getUnfoldedLine();
                        context.stop();
                    }
                }
            });
        }
        if (isCanceled()) {
            return;
        }
        // The checks run in order and the first message wins: a listener failure, then a card left
        // open, then a stream with no card at all.
        if (failure[0] == null && depth[0] > 0) {
            failure[0] = "card not closed";
        }
        if (failure[0] == null && !seen[0]) {
            failure[0] = "no card found";
        }
        if (failure[0] != null) {
            throw new VCardException(failure[0]);
        }
        session.flush();
    }

    private static boolean isCard(String name) {
        return "VCARD".equalsIgnoreCase(name);
    }

    private Property toProperty(VObjectProperty property) {
        // Names are upper-cased so that STRUCTURED also matches "n" or "Adr".
        String name = property.getName().toUpperCase(Locale.ROOT);
        // A missing value is taken as "", which still yields one component or one value.
        String value = property.getValue() == null ? "" : property.getValue();
        List<String> values = new ArrayList<>();
        // For N, ADR and ORG, each component goes to the field reader on its own with the
        // structured flag set. Every other property passes its whole value with the flag cleared.
        if (STRUCTURED.contains(name)) {
            for (String component : splitComponents(value)) {
                values.add(fieldReader.parseValue(component, version, name, true));
            }
        } else {
            values.add(fieldReader.parseValue(value, version, name, false));
        }
        // vinnie's parameter map is passed on as is, including the null key that Property.hasType
        // reads for bare vCard 2.1 types.
        return new Property(name, property.getParameters().getMap(), values);
    }

    /** Splits on ';' that is not escaped; the escapes stay for the field reader. */
    private static List<String> splitComponents(String value) {
        // For example, "Smith\;Jr;John" gives "Smith\;Jr" and "John". A value with no ';' gives
        // one component, and "a;" gives "a" and "", because the last component is always added.
        List<String> components = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash is copied together with the next character, so an escaped ';' never
            // splits. A lone trailing backslash falls through to the plain append.
            if (c == '\\' && i + 1 < value.length()) {
                current.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                components.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        components.add(current.toString());
        return components;
    }
}
