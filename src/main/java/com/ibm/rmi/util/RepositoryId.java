package com.ibm.rmi.util;

/** Repository ids, made by GlassFish. */
public final class RepositoryId {

    public static String createForAnyType(Class clazz) {
        // A raw Class, passed to GlassFish unchanged.
        return com.sun.corba.ee.impl.util.RepositoryId.createForAnyType(clazz);
    }
}
