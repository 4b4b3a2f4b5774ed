package com.ibm.CORBA.iiop;

import org.omg.CORBA.ORB;

public final class UtilDelegateImpl {

    /** True where the ORB was given com.ibm.CORBA.iiop.noLocalCopies=true. */
    public static boolean doPassByReference(Object o, ORB orb) {
        // Any other ORB class, and null, gives false.
        return orb instanceof com.ibm.rmi.corba.ORB
                && ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
    }
}
