package com.ibm.rmi.util;

import java.rmi.Remote;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

import com.sun.corba.ee.impl.presentation.rmi.StubFactoryFactoryDynamicBase;
import com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase;
import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;
import com.sun.corba.ee.spi.presentation.rmi.StubAdapter;

/** Stubs and connections, made by GlassFish where it does the work. */
public final class Utility {

    /** Exports (when not yet) and connects a Remote object; its stub, in cl where given. */
    public static Object autoConnect(Object obj, ORB orb, ClassLoader cl, Class clazz,
            boolean convertToStub) throws Exception {
        // An ObjectImpl is already a stub, and a servant with a tie is already exported. Any other
        // non-Remote object fails the cast.
        if (!(obj instanceof ObjectImpl) && null == Util.getTie((Remote) obj))
            PortableRemoteObject.exportObject((Remote) obj);
        obj = com.sun.corba.ee.impl.util.Utility.autoConnect(obj, orb, convertToStub);
        // Reloaded as a proxy stub only when cl is given and the result is a stub.
        return null != cl && obj instanceof ObjectImpl
                ? loadProxyStub((ObjectImpl) obj, clazz, cl, false) : obj;
    }

    /**
     * A dynamic stub for clazz (or the stub's interface) as loaded in cl, sharing the stub's
     * delegate; null when dynamicOnly and the stub is not a dynamic one.
     */
    public static Remote loadProxyStub(ObjectImpl stub, Class clazz, ClassLoader cl,
            boolean dynamicOnly) throws ClassNotFoundException {
        // CodegenStubBase marks a dynamic stub.
        if (dynamicOnly && !(stub instanceof CodegenStubBase))
            return null;
        // Without clazz, the stub's first declared interface is used. A stub with no interfaces
        // throws ArrayIndexOutOfBoundsException.
        Class c = null != clazz ? clazz : stub.getClass().getInterfaces()[0];
        // Looked up by name in cl, so the stub's type is cl's own view of the interface. It is not
        // initialized.
        c = Class.forName(c.getName(), false, cl);
        PresentationManager pm = com.sun.corba.ee.spi.orb.ORB.getPresentationManager();
        Object s = ((StubFactoryFactoryDynamicBase) pm.getDynamicStubFactoryFactory())
                .makeDynamicStubFactory(pm, pm.getClassData(c), cl).makeStub();
        // Both stubs share one delegate, so no new connection is made.
        StubAdapter.setDelegate(s, stub._get_delegate());
        return (Remote) s;
    }

    public static String stubNameFromRepID(String repId) {
        return com.sun.corba.ee.impl.util.Utility.stubNameFromRepID(repId);
    }

    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) {
        // A null delegate means disconnected.
        if (null == delegate)
            throw new BAD_OPERATION(where + ": not connected");
    }

    /** The stub of a connected servant in cl: dynamic for a Remote clazz, else by repository id. */
    public static org.omg.CORBA.Object loadStub(Object servant, Class clazz, ClassLoader cl,
            String codebase, boolean dynamicOnly) throws Exception {
        ObjectImpl s = (ObjectImpl) servant;
        // Remote interfaces get a dynamic stub. Other types load the stub class named from the
        // first repository id, which needs a public no-arg constructor.
        if (null != clazz && Remote.class.isAssignableFrom(clazz))
            return (org.omg.CORBA.Object) loadProxyStub(s, clazz, cl, false);
        ObjectImpl stub = (ObjectImpl) Class.forName(stubNameFromRepID(s._ids()[0]), false, cl)
                .newInstance();
        stub._set_delegate(s._get_delegate());
        return stub;
    }
}
