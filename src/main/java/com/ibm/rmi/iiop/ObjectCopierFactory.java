package com.ibm.rmi.iiop;

import org.omg.CORBA.ORB;

/** Makes ObjectCopiers; classes are resolved in cl, or in latest when cl is null. */
public final class ObjectCopierFactory {

    /** For an argument list: copies into args[], Streamables into writableParams[i] where given. */
    public static ObjectCopier create(ORB orb, ClassLoader cl, Object[] args,
            Object[] writableParams, ClassLoader latest) {
        // latest is used only when cl is null. With both null, getCopy keeps the thread's loader.
        return new ObjectCopier(orb, cl != null ? cl : latest, args, writableParams, null);
    }

    /** For one value, given by getCopy(). */
    public static ObjectCopier create(ORB orb, ClassLoader cl, ClassLoader latest) {
        return new ObjectCopier(orb, cl != null ? cl : latest, null, null, null);
    }

    /** For a Streamable, read into target. */
    public static ObjectCopier create(ORB orb, ClassLoader cl, Object target, ClassLoader latest) {
        // target must be a Streamable, or getCopy fails with ClassCastException.
        return new ObjectCopier(orb, cl != null ? cl : latest, null, null, target);
    }
}
