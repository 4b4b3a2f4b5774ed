package com.ibm.rmi.util;

import org.omg.CORBA.portable.ObjectImpl;

/** An IDL-style stub for the test servant S ("IDL:com/ibm/rmi/util/S:1.0"). */
public class _SStub extends ObjectImpl {

    public String[] _ids() {
        // This is the only id the stub reports, and S inherits it.
        return new String[] { "IDL:com/ibm/rmi/util/S:1.0" };
    }
}
