/* Stand-in for the app framework's logger: writes to android.util.Log under the caller's class name, filtered by a LogConfig. */
package com.renvolia.framework.utils;

import android.content.Context;

import java.util.Set;

public class Log {

    private static LogConfig config;

    public static void init(Context context, LogConfig logConfig) {
        config = logConfig;
    }

    public static void d(String message) {
        write(android.util.Log.DEBUG, message);
    }

    public static void e(String message) {
        write(android.util.Log.ERROR, message);
    }

    private static void write(int priority, String message) {
        if (config != null && priority < config.getLogLevel()) return;
        // [0] getStackTrace, [1] write, [2] d or e, [3] the caller
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String caller = stack.length > 3 ? stack[3].getClassName() : Log.class.getName();
        if (config != null && muted(caller)) return;
        String tag = caller.substring(caller.lastIndexOf('.') + 1);
        int inner = tag.indexOf('$');
        if (inner > 0) tag = tag.substring(0, inner);
        android.util.Log.println(priority, tag, String.valueOf(message));
    }

    private static boolean muted(String caller) {
        Set<Class<?>> classes = config.getClassesToMute();
        if (classes != null) {
            for (Class<?> c : classes) {
                if (caller.equals(c.getName()) || caller.startsWith(c.getName() + "$")) return true;
            }
        }
        Set<String> packages = config.getPackagesToMute();
        if (packages != null) {
            for (String p : packages) {
                if (caller.startsWith(p + ".")) return true;
            }
        }
        return false;
    }
}
