/*
 * Tagged wrapper over android.util.Log that filters messages against one priority threshold shared
 * by all instances and splits long messages into numbered chunks. A lazily created root logger
 * hands out child loggers, which are tracked through weak references. configure prunes the cleared
 * references before copying the level from a LogLevelConfig. Debug output is emitted only when a
 * debug logger class is found on the classpath during root creation.
 */
package com.obrorio.android.logging;

import android.util.Log;

import com.obrorio.android.configuration.ConfigJson;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {

    /**
     * Set during getRoot when the debug logger class loads; debug calls are dropped until then and
     * whenever that class is absent.
     */
    private static boolean debugAvailable = false;

    private String tag;
    /**
     * Static, so one threshold applies to every logger; messages below it are dropped, and the
     * default WARN drops info, debug and verbose output.
     */
    private static volatile int level = Log.WARN;
    private static Logger root = null;
    /**
     * Children are held weakly so the list never keeps a logger alive; only configure removes the
     * cleared entries.
     */
    private LinkedList<WeakReference<Logger>> listeners = new LinkedList<WeakReference<Logger>>();

    public static Logger getRoot() {
        if (root == null) {
            root = new Logger("root");

            try {
                Class.forName("com.obrorio.android.debuglogger.DebugLevelLogger");
                root.debug("Debug level logging is available");
                debugAvailable = true;
            } catch (ClassNotFoundException e) {
                // Do nothing, no extended logging
            }
        }
        return root;
    }

    public static void configure(LogLevelConfig config) {
        getRoot().pruneListeners();
        level = config.getLevel();
    }

    private Logger(String name) {
        setTag(name);
    }

    public void setTag(String newTag) {
        tag = "Obrorio." + newTag;
    }

    private synchronized void pruneListeners() {
        Iterator<WeakReference<Logger>> it = listeners.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }

    public void info(String message) {
        logChunked(message, Log.INFO);
    }

    public void warn(String message) {
        logChunked(message, Log.WARN);
    }

    public void error(String message) {
        logChunked(message, Log.ERROR);
    }

    public void debug(String message) {
        if (debugAvailable) {
            logChunked(message, Log.DEBUG);
        }
    }

    public void verbose(String message) {
        logChunked(message, Log.VERBOSE);
    }

    //	-- SPECIAL TYPE LOGGING HELPERS -- //

    public void logValue(String key, Object value) {
        // Runs only when the threshold is VERBOSE, so value formatting such as pretty-printing
        // configuration JSON is skipped otherwise.
        if (level <= Log.VERBOSE) {
            if (value == null) {
                verbose("..." + key + "=null");
            } else {
                if (value instanceof byte[]) {
                    verbose("..." + key + "=" + new String((byte[])value));
                } else if (value instanceof ConfigJson) {
                    verbose("..." + key + "=" + ((ConfigJson)value).toReadableJsonString());
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    verbose("..." + key + "=" + ConfigJson.stringify(value));
                } else {
                    verbose("..." + key + "=" + value);
                }
            }
        }
    }

    public void logException(Throwable exception) {
        // The stack trace is emitted at debug priority, so it appears only when debug logging is
        // available and the threshold permits DEBUG.
        debug("An exception occurred");

        StackTraceElement[] stack_trace;
        stack_trace = exception.getStackTrace();
        String msg_string = "";
        for (StackTraceElement trace : stack_trace) {
            msg_string = msg_string + trace.toString() + "\n";
        }

        debug(msg_string);
    }


    // -- INTERNAL IMPLEMENTATION -- //

    private void logChunked(String message, int level) {
        if (Logger.level <= level) {
            if (message.length() > 4000) {
                int i_org;
                int i_end;
                // Messages over 4000 characters are split into chunkCount+1 pieces; for 9000
                // characters chunkCount is 2, printing 0-4000, 4000-8000 and 8000-9000, labelled 1
                // of 3 to 3 of 3.
                int chunkCount = message.length() / 4000; // the extra last chunk holds the remainder
                for (i_org = 0; i_org <= chunkCount; i_org++) {
                    i_end = 4000 * (i_org + 1);
                    if (i_end >= message.length()) {
                        printLog("chunk " + (i_org + 1) + " of " + (chunkCount + 1) + ": " + message.substring(4000 * i_org), level);
                    } else {
                        printLog("chunk " + (i_org + 1) + " of " + (chunkCount + 1) + ": " + message.substring(4000 * i_org, i_end), level);
                    }
                }
                return;
            }
            printLog(message, level);
        }
    }

    private void printLog(String message, int messageLevel) {
        if (message == null) {
            message = "null";
        }
        Log.println(messageLevel, tag, message);
    }

    /**
     * The child shares the global threshold but gets its own tag.
     */
    public synchronized Logger child(String name) {
        Logger n = new Logger(name);
        if (listeners != null) {
            listeners.add(new WeakReference<Logger>(n));
        }
        return n;
    }

    public synchronized Logger forObject(Object object) {
        return child(object.getClass().getSimpleName());
    }

    public synchronized Logger forClass(Class classObject) {
        return child(classObject.getSimpleName());
    }

    private boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    private int getLevel() {
        return level;
    }

    public void logThrowable(Throwable throwable) {
        // Writes straight to Log.e with the full throwable, bypassing the level threshold and
        // chunking.
        Log.e(tag, throwable.getMessage(), throwable);
    }
}
