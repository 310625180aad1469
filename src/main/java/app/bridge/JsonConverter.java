/*
 * Turns arbitrary Kotlin or Java values into org.json values by recursing through nested maps and
 * iterables. Maps become JSONObject, iterables become JSONArray, and scalars are kept as they are.
 * null becomes JSONObject.NULL.
 */
package app.bridge;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonConverter {
    public static final Object toJsonValue(Object obj) throws JSONException {
        if (obj == null) {
            return JSONObject.NULL;
        }
        if (obj instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                // Keys are stringified with String.valueOf, so a null key becomes "null". Two keys
                // that stringify the same overwrite each other, and the later one wins.
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        }
        if (obj instanceof Iterable) {
            JSONArray json2 = new JSONArray();
            Iterator it = ((Iterable) obj).iterator();
            while (it.hasNext()) {
                json2.put(toJsonValue(it.next()));
            }
            return json2;
        }
        // A non-finite Double passes through here unchanged; org.json rejects such values with a
        // JSONException when they are put into an enclosing object or array.
        if ((obj instanceof String) || (obj instanceof Boolean) || (obj instanceof Number)) {
            return obj;
        }
        // Anything else, such as an array, goes to JSONObject.wrap; when wrap returns null, the
        // value becomes JSONObject.NULL.
        Object objWrap = JSONObject.wrap(obj);
        return objWrap == null ? JSONObject.NULL : objWrap;
    }
}
