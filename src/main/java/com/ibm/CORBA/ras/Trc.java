package com.ibm.CORBA.ras;

/** ORB trace, printed to System.err when -Dcom.ibm.CORBA.Debug=true. */
public final class Trc {

    /**
     * Read once, when the class loads. Setting the property later has no effect.
     */
    private static final boolean ON = Boolean.getBoolean("com.ibm.CORBA.Debug");

    public static boolean enabled() {
        return ON;
    }

    public static void begin(String cls, String method) {
        info("begin", cls, method);
    }

    /** Traces a message or a Throwable. */
    public static void info(Object o, String cls, String method) {
        // When tracing is off, the message is dropped without being formatted.
        if (ON)
            System.err.println(cls + "." + method + ": " + o);
    }

    public static void warn(Throwable t, String cls, String method) {
        info(t, cls, method);
    }

    /** First failure data capture: the Throwable with its stack. */
    public static void ffdc(Throwable t, String cls, String method) {
        // The stack goes to System.err. It is dropped when tracing is off.
        if (ON)
            t.printStackTrace();
    }
}
