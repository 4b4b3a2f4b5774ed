package com.ibm.misc;

/** Trace to System.err, on for the names the property java.security.debug holds. */
public final class Debug {

    /** Gives the trace for the name, or null when it is off. */
    public static Debug getInstance(String name) {
        String on = System.getProperty("java.security.debug");
        // This is a substring match, so "ssl" is also on when the property holds "sslctx". Callers
        // must check for null.
        return on != null && on.contains(name) ? new Debug() : null;
    }

    public void entry(long type, String className, String method, Object... args) {
        // deepToString also prints nested arrays and null arguments.
        text(type, className, method, "entry " + java.util.Arrays.deepToString(args));
    }

    public void exit(long type, String className, String method) {
        text(type, className, method, "exit");
    }

    public void exception(long type, String className, String method, Throwable t) {
        text(type, className, method, "exception " + t);
    }

    public void text(long type, String className, String method, String text) {
        // One line per call on System.err, prefixed by class and method.
        System.err.println(className + "." + method + ": " + text);
    }
}
