/*
 * Checks analytics property maps and turns them into the payloads that are sent. buildEventJson
 * builds the JSON for a single event: it drops any "package_name" key and stamps the page name.
 * buildCommonProperties builds the shared map, which gets "package_name" instead. Both use
 * isScalarValue to vet each value and throw IllegalArgumentException on the first bad entry.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventProperties {
    // Strings, booleans and finite numbers are accepted as property values
    public static final boolean isScalarValue(Object value) {
        if (value instanceof String) {
            return true;
        }
        if (value instanceof Boolean) {
            return true;
        }
        if (!(value instanceof Number)) {
            return false;
        }
        // Any Number is widened to double, so Integer, Long and Float are tested the same way.
        double number = ((Number) value).doubleValue();
        // NaN fails because every comparison with NaN is false, and an infinity fails because its
        // absolute value exceeds MAX_VALUE. For example, 1.5 passes but Double.POSITIVE_INFINITY
        // does not.
        return Math.abs(number) <= Double.MAX_VALUE;
    }

    public static final JSONObject buildEventJson(String pageName, Map<String, ? extends Object> properties) throws JSONException {
        String message = "properties must have non-blank keys and string, finite number or boolean values";
        if (!properties.isEmpty()) {
            for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // A null value is rejected here because isScalarValue(null) matches no instanceof
                // branch.
                if (StringsKt.isBlank(key) || !isScalarValue(value)) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        JSONObject json = new JSONObject((Map<?, ?>) properties);
        // The package name belongs only to the common properties, so a caller-supplied copy is
        // stripped from event payloads.
        json.remove("package_name");
        // This overwrites any "page_name" already present in properties.
        json.put("page_name", pageName);
        return json;
    }

    public static final HashMap<String, Object> buildCommonProperties(String packageName, Map<String, ? extends Object> properties) {
        String message = "common properties must have non-blank keys and scalar or null values";
        if (!properties.isEmpty()) {
            for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (StringsKt.isBlank(key)) {
                    throw new IllegalArgumentException(message);
                }
                // Unlike event properties, common properties may hold null values.
                if (value != null && !isScalarValue(value)) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        HashMap<String, Object> map = new HashMap<>(properties);
        // This replaces any "package_name" the caller put in the map.
        map.put("package_name", packageName);
        return map;
    }
}
