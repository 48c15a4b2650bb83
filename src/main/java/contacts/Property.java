package contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 一个 vCard 属性：名称（大写）、参数和已解码的值。结构化属性（N、ADR、ORG）的每个分量是一个值。
 */
public final class Property {
    private final String name;
    private final Map<String, List<String>> parameters;
    private final List<String> values;

    public Property(String name, Map<String, List<String>> parameters, List<String> values) {
        this.name = name.toUpperCase(Locale.ROOT);
        this.parameters = parameters;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    /** The value at index, or "" when the property has fewer values. */
    public String getValue(int index) {
        return index < values.size() && values.get(index) != null ? values.get(index) : "";
    }

    /**
     * The values of a parameter, matched without regard to case; empty when it is absent. The
     * name null gives vCard 2.1's parameters without a name.
     */
    public List<String> getParameter(String parameterName) {
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            String key = entry.getKey();
            if (key == null ? parameterName == null : key.equalsIgnoreCase(parameterName)) {
                return entry.getValue();
            }
        }
        return Collections.emptyList();
    }

    /**
     * True when a TYPE parameter lists the type, also as a comma list ("TYPE=HOME,VOICE") or as a
     * vCard 2.1 bare parameter ("TEL;CELL:").
     */
    public boolean hasType(String type) {
        List<String> types = new ArrayList<>(getParameter("TYPE"));
        types.addAll(getParameter(null));
        for (String value : types) {
            for (String part : value.split(",")) {
                if (part.trim().equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A copy of this property holding the given values. */
    public Property withValues(List<String> newValues) {
        return new Property(name, parameters, new ArrayList<>(newValues));
    }

    @Override
    public String toString() {
        return name + parameters + values;
    }
}
