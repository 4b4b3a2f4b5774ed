/*
 * Extends GlassFish's ORBImpl. set_parameters registers this ORB as its own ClassCodeBaseHandler
 * and reads noLocalCopies, which UtilDelegateImpl.doPassByReference checks.
 */
package com.ibm.rmi.corba;

import java.util.Properties;

import com.sun.corba.ee.impl.orb.ORBImpl;
import com.sun.corba.ee.spi.orb.ClassCodeBaseHandler;

/**
 * The ORB users select (org.omg.CORBA.ORBClass): GlassFish's ORB, resolving value classes in the
 * thread's context loader first, with the IBM setting com.ibm.CORBA.iiop.noLocalCopies.
 */
public class ORB extends ORBImpl implements ClassCodeBaseHandler {

    private boolean noLocalCopies;

    protected void set_parameters(String[] args, Properties props) {
        super.set_parameters(args, props);
        classCodeBaseHandler(this);
        // False when props is null, or the property is absent or anything other than true,
        // ignoring case.
        noLocalCopies = props != null
                && Boolean.parseBoolean(props.getProperty("com.ibm.CORBA.iiop.noLocalCopies"));
    }

    public boolean noLocalCopies() {
        return noLocalCopies;
    }

    public void internalConnect(org.omg.CORBA.Object obj) {
        connect(obj);
    }

    public String getCodeBase(Class<?> c) {
        return null;
    }

    public Class<?> loadClass(String codebase, String name) {
        try {
            // The codebase is ignored. initialize=false leaves static initializers unrun, and a
            // missing class gives null rather than an exception.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
