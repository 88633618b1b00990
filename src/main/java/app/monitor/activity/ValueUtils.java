package app.monitor.activity;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Map;

import retrofit2.Response;

/**
 * Null-safe checks on strings, collections and maps, and the error text of a Retrofit response.
 */
public class ValueUtils {

    /**
     * False for null, empty and whitespace-only text.
     */
    public static boolean isNotBlank(@Nullable String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean isNotEmpty(@Nullable Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(@Nullable Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * The response's error body as text, or an empty string when there is none or it cannot be
     * read.
     */
    public static String getErrorBody(@Nullable Response<?> response) {
        try {
            return response.errorBody().string();
        } catch (Exception e) {
            return "";
        }
    }
}
