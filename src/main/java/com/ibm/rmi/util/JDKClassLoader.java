package com.ibm.rmi.util;

import java.security.PrivilegedAction;

public final class JDKClassLoader {

    public interface LoaderRetriever {
        ClassLoader get();
    }

    /**
     * The loader of this library, which the walk below skips.
     */
    private static final ClassLoader OWN = JDKClassLoader.class.getClassLoader();

    /**
     * Gives a retriever of the latest user-defined loader on the caller's stack: the first loader
     * that is not the JDK's nor this library's own (that one when there is no other).
     */
    public static final PrivilegedAction<LoaderRetriever> getLatestLoaderRetrieverAction = () -> () ->
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.map(f -> f.getDeclaringClass().getClassLoader())
                    .filter(l -> l != null && l != OWN && l != ClassLoader.getPlatformClassLoader())
                    .findFirst().orElse(OWN));
}
