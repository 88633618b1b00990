/*
 * Gson type token whose getType() gives List<Object>, used for deserialising activity arrays.
 */
package app.context.json;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ActivityListType extends TypeToken<List<Object>> {
    public ActivityListType(final EventJsonBuilder eventJsonBuilder) {
    }
}
