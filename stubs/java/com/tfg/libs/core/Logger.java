// Stand-in for an outside core logging library (com.tfg.libs.core.Logger):
// only the members the project calls, writing through android.util.Log.
package com.tfg.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Writes to android.util.Log: log prints only after setEnabled(true), warn always, taking a
 * trailing Throwable argument as its stack trace; an invalid format pattern leaves the message as
 * given.
 */
public final class Logger {

    private static volatile boolean enabled = false;

    private Logger() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void log(Object owner, String message, Object... args) {
        if (enabled) {
            Log.d(tag(owner), format(message, args));
        }
    }

    public static void warn(Object owner, String message, Object... args) {
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        if (t != null) {
            Log.w(tag(owner), format(message, args), t);
        } else {
            Log.w(tag(owner), format(message, args));
        }
    }

    public static void warn(Object owner, Throwable t) {
        Log.w(tag(owner), String.valueOf(t), t);
    }

    private static String tag(Object owner) {
        if (owner == null) {
            return "null";
        }
        if (owner instanceof String) {
            return (String) owner;
        }
        if (owner instanceof Class) {
            return ((Class<?>) owner).getSimpleName();
        }
        String name = owner.getClass().getSimpleName();
        return name.isEmpty() ? owner.getClass().getName() : name;
    }

    private static String format(String message, Object... args) {
        String text = String.valueOf(message);
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
