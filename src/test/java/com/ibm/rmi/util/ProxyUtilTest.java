/*
 * Exercises ProxyUtil's copying and invocation through an IBM ORB. copyObject and copyObjects must
 * copy values by serialization-like rules, keep shared references shared, turn Remote
 * implementations into stubs and re-create objects in a given class loader. invokeWithPrivilege
 * and invokeWithClassLoaders must call servant methods, including private ones and ones on a
 * servant from another loader, and rethrow the servant's own exception. isolated() provides fresh
 * loaders whose classes differ from the test's, so these tests can see which loader a copy came
 * from.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

class ProxyUtilTest {

    /**
     * The flag is passed as the string "true" or "false". With true, copyObject returns the same
     * object when no loader is given (see copyObjectByReferenceOrFailure).
     */
    static ORB orb(boolean noLocalCopies) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.corba.ORB");
        p.put("com.ibm.CORBA.iiop.noLocalCopies", "" + noLocalCopies);
        return ORB.init(new String[0], p);
    }

    /**
     * The shared ORB copies by value.
     */
    static final ORB O = orb(false);

    /** Loads the test's own classes anew, the rest from the parent. */
    static ClassLoader isolated() throws Exception {
        // The URL is relative to the working directory, so the tests must run where
        // target/test-classes exists.
        return new URLClassLoader(new URL[] { new File("target/test-classes/").toURI().toURL() }) {
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                // Nested classes of this test and any _SStub class are defined afresh from the URL
                // instead of being delegated, so V, Svc, S and _SStub differ per loader. Anything
                // else comes from the parent.
                if (!n.startsWith(ProxyUtilTest.class.getName() + "$") && !n.endsWith("_SStub"))
                    return super.loadClass(n, r);
                // Taking the lock and checking findLoadedClass first returns the existing class on
                // a second request. Defining it twice in one loader would throw a LinkageError.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : findClass(n);
                }
            }
        };
    }

    static Object copy(Object o, ClassLoader cl) throws RemoteException {
        return ProxyUtil.copyObject(o, O, cl, null);
    }

    public static class V implements Serializable {
        public String s;
        /**
         * self points back at the object, so a copy must keep the cycle (checked by assertSame(vc,
         * vc.self)). equals compares only s.
         */
        public V self = this;
        public V(String s) { this.s = s; }
        public boolean equals(Object o) { return o instanceof V && s.equals(((V) o).s); }
    }

    public static class Boom extends Exception {
    }

    public interface Hello extends Remote {
        String hi(String s) throws RemoteException;
    }

    /**
     * hi serves the Remote test. echo throws Boom for an empty s, otherwise appends "!" to the
     * holder and the value. twice is private for the privilege test.
     */
    public static class Svc implements Hello {
        public String hi(String s) { return "hi " + s; }
        public V echo(V v, StringHolder h) throws Boom {
            if (v.s.isEmpty())
                throw new Boom();
            h.value += "!";
            return new V(v.s + "!");
        }
        private int twice(int i) { return 2 * i; }
    }

    /** An IDL-style servant. */
    public static class S extends _SStub implements InvokeHandler {
        public OutputStream _invoke(String m, InputStream in, ResponseHandler rh) { return null; }
    }

    @Test
    void copyObjectValues() throws Exception {
        // Strings come back as the same instance, while arrays of primitives or wrappers are new
        // arrays.
        assertSame("s", copy("s", null));
        int[] a = { 1, 2 };
        Object ac = copy(a, null);
        assertArrayEquals(a, (int[]) ac);
        assertNotSame(a, ac);
        Integer[] w = { 1, 2 };
        assertNotSame(w, copy(w, null));
        // The copied CORBA system exception keeps its minor code and completion status.
        BAD_PARAM e = (BAD_PARAM) copy(new BAD_PARAM("m", 7, CompletionStatus.COMPLETED_YES), null);
        assertEquals(7, e.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        StringHolder h = new StringHolder("x"), hc = (StringHolder) copy(h, null);
        assertNotSame(h, hc);
        assertEquals("x", hc.value);
        V v = new V("x"), vc = (V) copy(v, null);
        assertNotSame(v, vc);
        assertEquals(v, vc);
        assertSame(vc, vc.self);
        ClassLoader cl = isolated();
        Object vl = copy(v, cl);
        // When a loader is given, the copy's class is the one that loader defined, not the test's
        // V.
        assertSame(cl, vl.getClass().getClassLoader());
    }

    @Test
    void copyObjectByReferenceOrFailure() throws Exception {
        V v = new V("x");
        ORB byRef = orb(true);
        assertSame(v, ProxyUtil.copyObject(v, byRef, null, null));
        // A different loader forces a real copy even when noLocalCopies is set.
        assertNotSame(v, ProxyUtil.copyObject(v, byRef, isolated(), null));
        // A plain Object is not Serializable, so copying fails with MarshalException.
        assertThrows(MarshalException.class, () -> copy(new Object(), null));
    }

    @Test
    void copyObjectRemoteAndCorbaObjects() throws Exception {
        // Copying a Remote implementation yields a stub that calls through to Svc.
        Object stub = copy(new Svc(), null);
        assertEquals("hi x", ((Hello) stub).hi("x"));
        ClassLoader cl = isolated();
        Object o = copy(stub, cl);
        assertSame(cl, o.getClass().getInterfaces()[0].getClassLoader());
        // The re-created stub shares the original delegate, so both refer to the same remote
        // object.
        assertSame(((ObjectImpl) stub)._get_delegate(), ((ObjectImpl) o)._get_delegate());
        S s = new S();
        Object ss = copy(s, cl);
        assertSame(cl, ss.getClass().getClassLoader());
        assertSame(s._get_delegate(), ((ObjectImpl) ss)._get_delegate());
        // Copying the already isolated S into a second fresh loader must again give that loader's
        // class and the same delegate.
        Object sc = copy(ss, cl = isolated());
        assertSame(cl, sc.getClass().getClassLoader());
        assertSame(s._get_delegate(), ((ObjectImpl) sc)._get_delegate());
    }

    @Test
    void copyObjectsKeepsSharing() throws Exception {
        V v = new V("x");
        StringHolder h = new StringHolder("y"), w = new StringHolder();
        // A non-null entry in the last array receives the copy in place: position 5 returns w
        // itself, filled with "y". The repeated v maps to one copy, and null stays null.
        Object[] c = ProxyUtil.copyObjects(new Object[] { v, "s", v, null, new int[] { 3 }, h }, O,
                null, null, new Object[] { null, null, null, null, null, w });
        assertNotSame(v, c[0]);
        assertSame(c[0], c[2]);
        assertEquals("s", c[1]);
        assertNull(c[3]);
        assertArrayEquals(new int[] { 3 }, (int[]) c[4]);
        assertSame(w, c[5]);
        assertEquals("y", w.value);
    }

    @Test
    void invokeWithPrivilege() throws Throwable {
        // twice is private, so invokeWithPrivilege must get past access checks to return 2 * 2 =
        // 4.
        Method m = Svc.class.getDeclaredMethod("twice", int.class);
        assertEquals(4, ProxyUtil.invokeWithPrivilege(O, m, new Object[] { 2 }, new Svc()));
        Method e = Svc.class.getMethod("echo", V.class, StringHolder.class);
        Object[] p = { new V(""), null };
        // The servant's Boom must come out as itself, not wrapped in an InvocationTargetException.
        assertThrows(Boom.class, () -> ProxyUtil.invokeWithPrivilege(O, e, p, new Svc()));
    }

    @Test
    void invokeWithClassLoaders() throws Throwable {
        // The servant's class comes from an isolated loader while m belongs to the test's Svc.
        // Arguments therefore cross loaders, and the cast of r and h's new value show that results
        // come back in the test's classes.
        Object servant = isolated().loadClass(Svc.class.getName()).getConstructor().newInstance();
        Method m = Svc.class.getMethod("echo", V.class, StringHolder.class);
        StringHolder h = new StringHolder("h");
        Object[] p = { new V("v"), h };
        V r = (V) ProxyUtil.invokeWithClassLoaders(O, m, p, servant, new Svc());
        assertEquals("v!", r.s);
        assertEquals("h!", h.value);
        p[0] = new V("");
        // assertThrows needs the test's own Boom, so the exception raised by the isolated servant
        // must be mapped back to the caller's class.
        assertThrows(Boom.class, () -> ProxyUtil.invokeWithClassLoaders(O, m, p, servant, new Svc()));
    }
}
