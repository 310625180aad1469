package app.analytics;

import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventProperties {
    // Strings, booleans and finite numbers are accepted as property values
    public static final boolean isScalarValue(Object obj) {
        if (obj instanceof String) {
            return true;
        }
        if (obj instanceof Boolean) {
            return true;
        }
        if (!(obj instanceof Number)) {
            return false;
        }
        // NaN fails every comparison and infinity exceeds MAX_VALUE. For example, 1e308 passes,
        // but 1.0/0 and Double.NaN do not.
        double d = ((Number) obj).doubleValue();
        return Math.abs(d) <= Double.MAX_VALUE;
    }

    public static final JSONObject buildEventJson(String pageName, Map<String, ? extends Object> properties) throws JSONException {
        Map<String, ? extends Object> map = properties;
        String message = "properties must have non-blank keys and string, finite number or boolean values";
        // Null values fail isScalarValue here, unlike in buildCommonProperties.
        if (!map.isEmpty()) {
            for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (StringsKt.isBlank(key) || !isScalarValue(value)) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        JSONObject jSONObject = new JSONObject((Map<?, ?>) properties);
        // A caller-supplied package_name is dropped, and page_name is written last so it overrides
        // any caller value.
        jSONObject.remove("package_name");
        jSONObject.put("page_name", pageName);
        return jSONObject;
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
                if (value != null && !isScalarValue(value)) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        // Works on a copy, so the caller's map is untouched. package_name goes in last, replacing
        // any caller value.
        HashMap<String, Object> map = new HashMap<>(properties);
        map.put("package_name", packageName);
        return map;
    }
}
