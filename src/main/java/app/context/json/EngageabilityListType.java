/*
 * Gson type token whose getType() gives List<Object>, used for deserialising engageability arrays.
 */
package app.context.json;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class EngageabilityListType extends TypeToken<List<Object>> {
    public EngageabilityListType(final EventJsonBuilder eventJsonBuilder) {
    }
}
