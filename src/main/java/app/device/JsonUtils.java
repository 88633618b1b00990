/*
 * Null and emptiness checks for JSON arrays and for JSON text.
 */
package app.device;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.monitor.activity.ValueUtils;

public class JsonUtils {

    public static boolean isNonEmptyArray(@Nullable JSONArray jsonArray) {
        return jsonArray != null && jsonArray.length() > 0;
    }

    /**
     * True only for text whose top-level value is an object or array with at least one entry. "{}"
     * and "[]" give false, as do scalars such as "42"; malformed text prints its stack trace and
     * gives false.
     */
    public static boolean isNonEmptyJson(@Nullable String json) {

        if (!ValueUtils.isNotBlank(json)) {
            return false;
        }

        try {

            // nextValue reads only the first value to learn the top-level type; the full
            // constructor below then parses the whole text.
            Object jsonType = new JSONTokener(json).nextValue();

            if (jsonType instanceof JSONObject) {

                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.length() > 0) {
                    return true;
                }

            } else if (jsonType instanceof JSONArray) {
                JSONArray jsonArray = new JSONArray(json);

                if (jsonArray.length() > 0) {
                    return true;
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return false;
    }
}
