/*
 * Gson type token whose getType() gives List<Object>, used for deserialising location arrays.
 */
package app.context.json;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class LocationListType extends TypeToken<List<Object>> {
    public LocationListType(final EventJsonBuilder eventJsonBuilder) {
    }
}
