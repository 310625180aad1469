/*
 * Reads an optional string field from a JSON object and returns null when there is no usable text.
 */
package app.bridge.permission;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class JsonStrings {
   public static final String optStringOrNull(String key, JSONObject json) {
      // isNull is true for an absent key or an explicit JSON null; a blank string such as "  "
      // also gives null.
      if (json.isNull(key)) {
         return null;
      }
      String value = json.optString(key);
      if (!StringsKt.isBlank(value)) {
         return value;
      }
      return null;
   }
}
