/*
 * Turns iCalendar text into a tree of components using vinnie's callbacks. A stack of open
 * components decides where each new component and property goes. A component with nothing open
 * becomes a root; otherwise it becomes a child of the innermost open one. Property values are
 * stored as written: getText removes TEXT escapes on demand, while getValue keeps them. A failure
 * recorded in the listener stops the reader and is thrown as FormatException only after the reader
 * is closed.
 */
package ical;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.github.mangstadt.vinnie.io.Warning;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses iCalendar text into a tree of components (VCALENDAR, VEVENT, VALARM, VTIMEZONE, ...).
 * vinnie reads the lines (unfolding, parameters); values keep their iCalendar escapes until
 * {@link Property#getText()} removes them.
 */
public final class CalendarParser {
    private CalendarParser() {
    }

    /**
     * The top-level components of the stream, in order. A line that is not a property, or a
     * component that is not closed, throws FormatException.
     */
    public static List<CalendarComponent> parse(Reader input) throws IOException, FormatException {
        // roots collects the top-level components. open is a stack whose last element is the
        // innermost BEGIN still waiting for its END.
        final List<CalendarComponent> roots = new ArrayList<>();
        final List<CalendarComponent> open = new ArrayList<>();
        // A one-element array lets the anonymous listener record a failure for parse to throw
        // after reading.
        final String[] failure = {null};
        try (VObjectReader reader = new VObjectReader(input, SyntaxRules.iCalendar())) {
            reader.parse(new VObjectDataListener() {
                @Override
                public void onComponentBegin(String name, Context context) {
                    // Names are upper-cased, so "vevent" and "VEVENT" give the same component
                    // name.
                    CalendarComponent component = new CalendarComponent(name.toUpperCase(Locale.ROOT));
                    if (open.isEmpty()) {
                        roots.add(component);
                    } else {
                        // A nested BEGIN attaches to the top of the stack. For example, a VALARM
                        // inside a VEVENT becomes that event's child.
                        open.get(open.size() - 1).children.add(component);
                    }
                    open.add(component);
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    // END pops the innermost component without comparing names, so an END:VEVENT
                    // that closes a VALARM pops the VALARM. An END with nothing open is ignored.
                    if (!open.isEmpty()) {
                        open.remove(open.size() - 1);
                    }
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    // A property before any BEGIN has no component to hold it and ends the parse.
                    if (open.isEmpty()) {
                        failure[0] = "property outside a component at line " + context.getLineNumber();
                        context.stop();
                        return;
                    }
                    open.get(open.size() - 1).properties.add(new Property(property.getName().toUpperCase(Locale.ROOT),
                            property.getParameters().getMap(), property.getValue() == null ? "" : property.getValue()));
                }

                @Override
                public void onVersion(String value, Context context) {
                    if (!open.isEmpty()) {
                        // The VERSION value arriving here is stored without parameters on the
                        // innermost open component. With nothing open, it is dropped without a
                        // failure.
                        open.get(open.size() - 1).properties.add(new Property("VERSION", Collections.emptyMap(), value));
                    }
                }

                @Override
                public void onWarning(Warning warning, VObjectProperty property, Exception thrown, Context context) {
                    // Only malformed lines fail; other warnings are ignored.
                    if (warning == Warning.MALFORMED_LINE) {
                        failure[0] = "not an iCalendar line at line " + context.getLineNumber();
                        context.stop();
                    }
                }
            });
        }
        // The message names the outermost open component. For example, a VEVENT missing its END
        // lets END:VCALENDAR pop the VEVENT, which leaves VCALENDAR open and gives "VCALENDAR not
        // closed".
        if (failure[0] == null && !open.isEmpty()) {
            failure[0] = open.get(0).name + " not closed";
        }
        if (failure[0] != null) {
            throw new FormatException(failure[0]);
        }
        // The list is empty, not a failure, when the text holds no component at all.
        return roots;
    }

    /** One BEGIN/END block with its properties and nested components. */
    public static final class CalendarComponent {
        private final String name;
        /**
         * parse fills both lists, and the getters return them without copying.
         */
        private final List<Property> properties = new ArrayList<>();
        private final List<CalendarComponent> children = new ArrayList<>();

        CalendarComponent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<CalendarComponent> getComponents() {
            return children;
        }

        public List<Property> getProperties() {
            return properties;
        }

        /** The first property of that name, or null. */
        public Property getFirstProperty(String propertyName) {
            for (Property property : properties) {
                // Matching ignores case, although parse already stores names upper-cased.
                if (property.getName().equalsIgnoreCase(propertyName)) {
                    return property;
                }
            }
            return null;
        }

        /** Every property of that name, in order. */
        public List<Property> getProperties(String propertyName) {
            // Builds a new list on each call; it is empty when nothing matches.
            List<Property> found = new ArrayList<>();
            for (Property property : properties) {
                if (property.getName().equalsIgnoreCase(propertyName)) {
                    found.add(property);
                }
            }
            return found;
        }

        @Override
        public String toString() {
            return name + properties + children;
        }
    }

    /** One property line: name, parameters and the value as written. */
    public static final class Property {
        private final String name;
        private final Map<String, List<String>> parameters;
        private final String value;

        Property(String name, Map<String, List<String>> parameters, String value) {
            this.name = name;
            this.parameters = parameters;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /** The value as written, escapes included (for RRULE, dates and durations). */
        public String getValue() {
            return value;
        }

        /** The value of a TEXT property: "\n" and "\N" become newlines, "\;" ";", "\," "," and "\\" "\". */
        public String getText() {
            // For example, "a\,b\nc" gives "a,b", a newline, then "c". Any other escaped character
            // is kept without its backslash, so "\x" gives "x". A lone trailing backslash stays.
            StringBuilder builder = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(++i);
                    builder.append(next == 'n' || next == 'N' ? '\n' : next);
                } else {
                    builder.append(c);
                }
            }
            return builder.toString();
        }

        /** The first value of a parameter, matched without regard to case, or null. */
        public String getParameter(String parameterName) {
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                // Skips the null key of nameless parameters and any entry with no values; the
                // first matching name that has a value wins.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(parameterName) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name + parameters + ":" + value;
        }
    }

    /** The text is not iCalendar. */
    public static final class FormatException extends Exception {
        public FormatException(String message) {
            super(message);
        }
    }
}
