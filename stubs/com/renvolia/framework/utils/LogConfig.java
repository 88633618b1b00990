/* Stand-in for the app framework's logging configuration: the level and the classes and packages whose logs Log drops. */
package com.renvolia.framework.utils;

import java.util.HashSet;

public interface LogConfig {

    /** The lowest android.util.Log priority that is written; 0 writes everything. */
    byte getLogLevel();

    HashSet<Class<?>> getClassesToMute();

    HashSet<String> getPackagesToMute();
}
