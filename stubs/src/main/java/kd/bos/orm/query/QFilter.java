/* Stand-in of the host platform's QFilter, not the real one: values compare as text. */
package kd.bos.orm.query;

import com.fasterxml.jackson.databind.JsonNode;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    /** Whether a row of stubs/data.json passes the filter. */
    public boolean test(JsonNode row) {
        return "=".equals(compare) && row.hasNonNull(property) && row.get(property).asText().equals(String.valueOf(value));
    }
}
