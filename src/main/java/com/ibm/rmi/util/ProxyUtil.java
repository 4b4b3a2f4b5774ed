/*
 * Copies call arguments, results and exceptions for invocations that go through an ORB, optionally
 * re-creating them under another class loader, and invokes servant methods with reflection under
 * privilege. copyObjects and copyObject pick a strategy per value: CORBA system exceptions are
 * rebuilt, Remote objects are handed to Utility.autoConnect, CORBA objects are re-stubbed through
 * copyCORBAObject and copyStubObject, and other values are marshalled through an ObjectCopier
 * stream unless the ORB allows passing them by reference. invokeWithClassLoaders ties these
 * together: it copies inputs into the servant's loader, invokes, then copies holder parameters,
 * the result or any thrown exception back into the caller's loader.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.Servant;

public final class ProxyUtil {

    /**
     * Class name passed to every trace and first-failure-data-capture call.
     */
    private static final String CLASS = ProxyUtil.class.getName();
    /**
     * Parameter signature used to find a system exception's single String constructor when
     * rebuilding it.
     */
    private static final Class[] STRING_ARG_SPEC = { String.class };

    /**
     * Returns a copy of arg in which each element has been copied for class loader cl, or passed
     * through; paramTypes gives the declared type per index, and writableParams is handed to the
     * copier.
     */
    public static Object[] copyObjects(Object arg[], ORB o, ClassLoader cl,
            Class paramTypes[], Object writableParams[]) throws RemoteException {
        Trc.begin(CLASS, "copyObjects:100");
        if (null == arg)
            return arg;

        // Set when a String element is seen; strings are only pushed through the stream once all
        // other values have been written.
        boolean hasStrings = false;
        // Elements are replaced in place with values of other types, so a typed array such as
        // String[] is first moved into a plain Object[]; storing a copy into the typed array could
        // throw ArrayStoreException.
        if (Object.class != arg.getClass().getComponentType()) {
            Object[] tmp = arg;
            arg = new Object[tmp.length];
            System.arraycopy(tmp, 0, arg, 0, arg.length);
        }
        ObjectCopier objectCopier = null;
        OutputStream outputStream = null;

        try {
            for (int i = 0; i < arg.length; i++) {
                Object argument = arg[i];
                // Positions beyond paramTypes, or a null paramTypes, get no declared type.
                Class argClass = (null != paramTypes && i < paramTypes.length) ? paramTypes[i]
                        : null;
                if (null != argument) {
                    // Rebuilt around the same original exception; this check must come before the
                    // SystemException branch below.
                    if (argument instanceof UnknownException) {
                        arg[i] = new UnknownException(((UnknownException) argument).originalEx);
                        continue;
                    }
                    // Rebuilt reflectively through the concrete class's String constructor so the
                    // copy keeps its exact subtype.
                    if (argument instanceof SystemException) {
                        try {
                            SystemException e = (SystemException) argument;
                            Constructor construct = e.getClass().getConstructor(STRING_ARG_SPEC);
                            SystemException x = (SystemException) construct
                                    .newInstance(e.getMessage());
                            // The String constructor sets only the message, so minor code and
                            // completion status are copied by hand.
                            x.minor = e.minor;
                            x.completed = e.completed;
                            arg[i] = x;
                        } catch (Exception ex) {
                            Trc.ffdc(ex, CLASS, "copyObjects:146");
                            throw new UnexpectedException(arg.toString());
                        }
                    } else if (argument instanceof Remote) {
                        arg[i] = Utility.autoConnect(argument, o, cl, argClass, true);
                    } else if (argument instanceof String) {
                        hasStrings = true;
                    } else if (argument instanceof org.omg.CORBA.Object) {
                        if (null != cl)
                            arg[i] = copyCORBAObject(argument, o, cl, argClass);
                    } else if (null != cl || !doPassByReference(argument, o)) {

                        // One copier and stream are created lazily and shared by every marshalled
                        // element of this call, so an argument list with nothing to marshal never
                        // builds one.
                        if (null == objectCopier) {
                            objectCopier = ObjectCopierFactory.create(o, cl, arg, writableParams,
                                    latestUserDefinedLoader());
                            outputStream = objectCopier.getOutputStream();
                        }

                        // A value that is not Serializable is assumed to be a Streamable holder; a
                        // holder whose value field is null is not written.
                        if (argument instanceof Serializable) {
                            outputStream.write_value((Serializable) argument);
                        } else {
                            if (hasNonNullValue(argument))
                                ((Streamable) argument)._write(outputStream);
                        }
                    }
                }
            }
            // Without a stream, strings stay as the same references; with one, they are appended
            // in index order after the other values.
            if (null != outputStream) {
                if (hasStrings) {
                    for (int i = 0; i < arg.length; i++) {
                        if (arg[i] instanceof String)
                            outputStream.write_value((String) arg[i]);
                    }
                }
                // The stream must be flushed before waiting, so the copier has every value before
                // the copy completes.
                outputStream.flush();
                objectCopier.waitForCompletion();
            }
        } catch (SystemException ex) {
            Trc.ffdc(ex, CLASS, "copyObjects:196");
            throw Util.mapSystemException(ex);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObjects:199");
            throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
        }
        return arg;
    }

    /**
     * Captured once at class initialisation, under privilege, and shared by every copy made here.
     */
    private static JDKClassLoader.LoaderRetriever latestLoaderRetriever = AccessController
            .doPrivileged(JDKClassLoader.getLatestLoaderRetrieverAction);

    private static ClassLoader latestUserDefinedLoader() {
        return latestLoaderRetriever.get();
    }

    /**
     * Copies one value for class loader cl, with clazz as its declared type; null and the
     * immutable wrapper types and String come back as the same object.
     */
    public static Object copyObject(Object o, ORB orb, ClassLoader cl, Class clazz)
            throws RemoteException {
        Trc.begin(CLASS, "copyObject:229");
        if (o == null)
            return o;

        Class objClass = o.getClass();
        if (String.class == objClass || Boolean.class == objClass || Byte.class == objClass
                || Character.class == objClass || Short.class == objClass || Integer.class == objClass
                || Long.class == objClass || Float.class == objClass || Double.class == objClass) {
            return o;
        }
        // Exceptions are rebuilt as in copyObjects; a failed rebuild escapes as
        // UnexpectedException because it is raised outside the try below.
        if (o instanceof UnknownException) {
            return new UnknownException(((UnknownException) o).originalEx);
        }
        if (o instanceof SystemException) {
            try {
                SystemException e = (SystemException) o;
                Constructor construct = e.getClass().getConstructor(STRING_ARG_SPEC);
                SystemException x = (SystemException) construct.newInstance(e.getMessage());
                x.minor = e.minor;
                x.completed = e.completed;
                return x;
            } catch (Exception ex) {
                Trc.ffdc(ex, CLASS, "copyObject:264");
                throw new UnexpectedException(o.toString());
            }
        }
        try {
            if (o instanceof Remote) {
                return Utility.autoConnect(o, orb, cl, clazz, true);
            }

            if (o instanceof org.omg.CORBA.Object) {
                if (null != cl)
                    o = copyCORBAObject(o, orb, cl, clazz);
                return o;
            }

            // Only when no loader change is needed can the ORB's pass-by-reference rule return the
            // original.
            if (null == cl && doPassByReference(o, orb)) {
                return o;
            }

            // Arrays of primitives or immutable wrappers are cloned directly
            Class componentType = objClass.getComponentType();
            // For example an int[] {1, 2} gets a new array {1, 2}, and a String[] is cloned
            // shallowly because its elements are immutable; other arrays fall through to
            // marshalling.
            if (null != componentType) {
                if (componentType.isPrimitive()) {
                    if (boolean.class == componentType)
                        return ((boolean[]) o).clone();
                    if (byte.class == componentType)
                        return ((byte[]) o).clone();
                    if (char.class == componentType)
                        return ((char[]) o).clone();
                    if (short.class == componentType)
                        return ((short[]) o).clone();
                    if (int.class == componentType)
                        return ((int[]) o).clone();
                    if (long.class == componentType)
                        return ((long[]) o).clone();
                    if (float.class == componentType)
                        return ((float[]) o).clone();
                    if (double.class == componentType)
                        return ((double[]) o).clone();
                }
                if (String.class == componentType || Boolean.class == componentType
                        || Byte.class == componentType || Character.class == componentType
                        || Short.class == componentType || Integer.class == componentType
                        || Long.class == componentType || Float.class == componentType
                        || Double.class == componentType) {
                    return ((Object[]) o).clone();
                }
            }

            ObjectCopier objectCopier = null;
            OutputStream outputStream = null;
            Object copy = null;
            // Serializable values go through a copier created with only the ORB and loaders, and
            // the copy is read back from it afterwards.
            if (o instanceof Serializable) {
                objectCopier = ObjectCopierFactory.create(orb, cl, latestUserDefinedLoader());
                outputStream = objectCopier.getOutputStream();
                outputStream.write_value((Serializable) o);
                outputStream.flush();
            } else {
                // Non-Serializable values must be Streamable, otherwise the cast fails and the
                // caller sees a MarshalException.
                Streamable streamable = (Streamable) o;
                Class copyClass = streamable.getClass();
                if (null != cl)
                    copyClass = Class.forName(copyClass.getName(), false, cl);
                // A new empty holder is created through its no-argument constructor, from cl when
                // one is given.
                copy = copyClass.newInstance();
                // If the holder's value is null no copier is made, so the empty new holder is
                // returned as the copy.
                if (hasNonNullValue(streamable)) {
                    objectCopier = ObjectCopierFactory.create(orb, cl, copy, null);
                    outputStream = objectCopier.getOutputStream();
                    streamable._write(outputStream);
                    outputStream.flush();
                }
            }

            // copy stays null only when neither branch produced one; for a Serializable value it
            // is taken from the copier.
            if (null != outputStream) {
                outputStream.flush();
                copy = objectCopier.getCopy();
            }

            return copy;

        } catch (SystemException ex) {
            Trc.ffdc(ex, CLASS, "copyObject:364");
            throw Util.mapSystemException(ex);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObject:367");

            throw new MarshalException("Exception occurred in server thread",
                    new NotSerializableException());
        }
    }

    /**
     * Reads the public field named value reflectively under privilege; a class without such a
     * field throws NoSuchFieldException, which callers report as a MarshalException.
     */
    private static boolean hasNonNullValue(final Object obj) throws Exception {
        return null != AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return obj.getClass().getField("value").get(obj);
            }
        });
    }

    private static boolean doPassByReference(Object o, ORB orb) {
        return UtilDelegateImpl.doPassByReference(o, orb);
    }

    /**
     * Builds a stub for a client-side CORBA object under loader cl, tried in order: proxy stub,
     * class of the same name, stub name derived from clazz's repository id, then a proxy stub with
     * the last flag false.
     */
    private static Object copyStubObject(Object so, ClassLoader cl, Class clazz) throws Exception {
        Object copy = null;
        // A dynamic stub is only replaced by a proxy for its inner stub; if that yields null the
        // ClassNotFoundException at the end is thrown.
        if (so instanceof DynamicStub) {
            Remote proxy = Utility.loadProxyStub(((DynamicStub) so).getStub(), clazz, cl, false);
            if (proxy != null)
                return proxy;
        } else {
            ObjectImpl soImpl = (ObjectImpl) so;

            if (so instanceof Remote) {
                copy = Utility.loadProxyStub(soImpl, clazz, cl, true);
                if (copy != null)
                    return copy;
            }

            // Loads the stub's own class name through cl; failing that, the stub name is derived
            // from clazz, and a second failure leaves copy null.
            try {
                copy = (Class.forName(so.getClass().getName(), false, cl)).newInstance();
            } catch (ClassNotFoundException _cnfe1) {
                try {
                    String stubName = Utility.stubNameFromRepID(RepositoryId.createForAnyType(clazz));
                    copy = (Class.forName(stubName, false, cl)).newInstance();
                } catch (ClassNotFoundException _cnfe2) {
                }
            }

            // The new stub shares the original's delegate, so both refer to the same remote
            // object; a BAD_OPERATION from the delegate check is only logged and the copy is
            // returned without a delegate.
            if (copy != null) {
                try {
                    Delegate myDelegate = soImpl._get_delegate();
                    Utility.checkNotDisconnectedDelegate("ProxyUtil.copyStubObject", myDelegate);
                    ((ObjectImpl) copy)._set_delegate(myDelegate);
                } catch (BAD_OPERATION bo) {
                    Trc.warn(bo, CLASS, "copyStubObject:447");
                }
                return copy;
            }

            if (so instanceof Remote) {
                Remote proxy = Utility.loadProxyStub(soImpl, clazz, cl, false);
                if (proxy != null)
                    return proxy;
            }
        }

        // Reached when every strategy returned null.
        throw new ClassNotFoundException("Can't create copy stub for " + clazz);
    }

    /**
     * Objects that are not InvokeHandler, DynamicImplementation or Servant instances are treated
     * as stubs; the rest are servants that must be connected before a stub is loaded for them.
     */
    private static Object copyCORBAObject(Object arg, ORB orb, ClassLoader classLoader, Class clazz)
            throws Exception {

        if (!(arg instanceof InvokeHandler) && !(arg instanceof DynamicImplementation)
                && !(arg instanceof Servant))
            return copyStubObject(arg, classLoader, clazz);

        // A BAD_OPERATION from reading or checking the delegate is taken to mean the servant is
        // not connected, so it is connected to the ORB, through internalConnect when the ORB is
        // this package's own.
        try {
            Delegate delegate = ((ObjectImpl) arg)._get_delegate();
            Utility.checkNotDisconnectedDelegate("ProxyUtil.copyCORBAObject", delegate);
        } catch (BAD_OPERATION bo) {
            Trc.info(bo, CLASS, "copyCORBAObject:483");
            if (orb instanceof com.ibm.rmi.corba.ORB) {
                ((com.ibm.rmi.corba.ORB) orb).internalConnect((org.omg.CORBA.Object) arg);
            } else {
                orb.connect((org.omg.CORBA.Object) arg);
            }
        }

        // A null stub is reported as ClassNotFoundException, which callers report as a
        // MarshalException.
        org.omg.CORBA.Object stub = Utility.loadStub(arg, clazz, classLoader, null, true);
        if (stub == null)
            throw new ClassNotFoundException("Can't load stub for " + arg.getClass().getName());
        return stub;
    }

    /**
     * Invokes m on servant with params inside a privileged block, making the method accessible
     * first if it is not; trace records methods that were not accessible.
     */
    public static Object invokeWithPrivilege(final org.omg.CORBA.ORB orb, final Method m,
            final Object params[], final Object servant) throws Throwable {

        final boolean isAccessible = m.isAccessible();
        if (!isAccessible && Trc.enabled()) {
            Trc.info(m.getDeclaringClass().getName() + "." + m.getName() + " is not accessible",
                    CLASS, "invokeWithPrivilege:522");
        }

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    if (!isAccessible) {
                        m.setAccessible(true);
                    }
                    return m.invoke(servant, params);
                }
            });
        } catch (PrivilegedActionException pae) {
            // Unwraps both the privileged-action and reflection wrappers, so the caller receives
            // exactly what the servant method threw.
            Throwable x = pae.getException();
            if (x instanceof InvocationTargetException)
                x = ((InvocationTargetException) x).getTargetException();
            throw x;
        }
    }

    /**
     * Calls m on a servant that may live in another class loader: _this's loader is the caller
     * side and servant's loader is the target, and parameters are copied in, results and holders
     * copied out.
     */
    public static Object invokeWithClassLoaders(final org.omg.CORBA.ORB orb, final Method m,
            final Object params[], final Object servant, final Object _this) throws Throwable {
        final ClassLoader srcClassLoader = _this.getClass().getClassLoader();
        final ClassLoader destClassLoader = servant.getClass().getClassLoader();
        try {
            boolean needToCopyOutputs = false;
            final String methodName = m.getName();
            final Class paramTypes[] = m.getParameterTypes();
            final Class returnType = m.getReturnType();
            // Each parameter type is re-resolved by name in the servant's loader; primitives and
            // primitive arrays such as int[] are kept as they are.
            final Class destParamTypes[] = (paramTypes != null) ? (new Class[paramTypes.length]) : null;
            if (paramTypes != null) {
                for (int i = 0; i < paramTypes.length; i++) {
                    Class elementType = paramTypes[i].isArray() ? paramTypes[i].getComponentType()
                            : paramTypes[i];
                    destParamTypes[i] = elementType.isPrimitive()
                            ? paramTypes[i]
                            : Class.forName(paramTypes[i].getName(), false, destClassLoader);
                    // A Streamable parameter or array element marks holders that carry output back
                    // to the caller.
                    if (Streamable.class.isAssignableFrom(elementType))
                        needToCopyOutputs = true;
                }
            }
            // The servant-side method is found by name and re-resolved types, then made accessible
            // under privilege.
            final Method servantMethod = 
                (Method) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            Method method = servant.getClass().getMethod(
                                methodName, 
                                destParamTypes
                            );
                            method.setAccessible(true);
                            return method;
                        }
                    });
    
            // When params is an Object[], copyObjects fills the array it is given in place; a
            // separate paramCopies keeps the caller's holders in params until outputs are copied
            // back.
            Object paramCopies[] = params;
            if (needToCopyOutputs) {
                paramCopies = new Object[params.length];
                System.arraycopy(params, 0, paramCopies, 0, params.length);
            }
            final Object copiedInputs[] = copyObjects(paramCopies, orb, destClassLoader,
                    destParamTypes, null);
    
            Object result = null;
            try {
                result = AccessController.doPrivileged(
                        new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                return servantMethod.invoke(servant,
                                        copiedInputs);
                            }
                        });
            } catch (PrivilegedActionException pae) {
                Throwable x = pae.getException();
                if (x instanceof InvocationTargetException)
                    x = ((InvocationTargetException) x).getTargetException();
                throw x;
            }
    
            // Holder outputs and the result go back through one copyObjects call: for params
            // {holder, "x"} and result R, tmp is {servantHolder, null, R}; null entries are
            // skipped, params[0] is replaced with the copied holder, and the copied R is returned
            // from tmp[2].
            if (needToCopyOutputs) {
                Object tmp[] = new Object[params.length + 1];
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof Streamable)
                        tmp[i] = paramCopies[i];
                    else
                        tmp[i] = null;
                }
                tmp[params.length] = result; 
                tmp = copyObjects(tmp, orb, srcClassLoader, paramTypes, params);
                for (int i = 0; i < params.length; i++)
                    if (tmp[i] != null)
                        params[i] = tmp[i];
                return tmp[params.length];
            }
            // Without holders, only the result is copied back, typed by the method's return type.
            return copyObject(result, orb, srcClassLoader, returnType);
        } catch (Throwable e) {
            throw (Throwable) copyObject(e, orb, srcClassLoader, null);
        }
    }

}
