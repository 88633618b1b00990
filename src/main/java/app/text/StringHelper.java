/*
 * Static helpers that start StringBuilder chains, extend them and build message strings. The
 * appendAll overloads append their three parts in order onto the caller's builder and return that
 * same builder for chaining.
 */
package app.text;

import java.util.ArrayList;

public class StringHelper {

    public static StringBuilder startBuilder(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder appendAll(StringBuilder builder, int number, char separator, String value) {
        builder.append(number);
        builder.append(separator);
        builder.append(value);
        return builder;
    }

    public static StringBuilder appendAll(StringBuilder builder, String value, char separator, String another) {
        builder.append(value);
        builder.append(separator);
        builder.append(another);
        return builder;
    }
    /**
     * Returns a new, empty raw ArrayList on each call.
     */
    public static ArrayList newTimedList() {
        return new ArrayList();
    }

    /**
     * Only joins the message and value into a local string; nothing is printed or returned.
     */
    public static void logValue(String message, int value) {
        String log = message + value;
    }

    public static void logValue(String message, long value) {
        String log = message + value;
    }
    public static void logValue(String message, boolean value) {
        String log = message + value;
    }
}
