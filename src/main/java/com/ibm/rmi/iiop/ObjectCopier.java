package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.rmi.Remote;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies values through the ORB's CDR streams: what is written to getOutputStream() is read back
 * on the calling thread, classes resolved in the given loader.
 */
public class ObjectCopier {

    private final OutputStream out;
    private final ClassLoader loader;
    private final Object[] args, writable;
    private final Object target;

    ObjectCopier(ORB orb, ClassLoader loader, Object[] args, Object[] writable, Object target) {
        // The cast gives read_value and write_value. An ORB whose streams are not CORBA_2_3 fails
        // here.
        this.out = (OutputStream) orb.create_output_stream();
        this.loader = loader;
        this.args = args;
        this.writable = writable;
        this.target = target;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Reads the argument list back into args[]. */
    public void waitForCompletion() throws Exception {
        getCopy();
    }

    /** Reads back the argument list, the target Streamable or the one value written. */
    public Object getCopy() throws Exception {
        Thread t = Thread.currentThread();
        // The loader is swapped so that ORB.loadClass, which uses the context loader, resolves
        // classes in it. It is restored in finally, even on failure.
        ClassLoader old = t.getContextClassLoader();
        if (loader != null)
            t.setContextClassLoader(loader);
        try {
            // Reads back only what was written to out before this call.
            InputStream in = (InputStream) out.create_input_stream();
            if (args == null) {
                if (target == null)
                    return in.read_value();
                ((Streamable) target)._read(in);
                return target;
            }
            // as ProxyUtil.copyObjects writes them: other values in index order, then the Strings
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                // These kinds are never read. They stay in args as the same objects that were
                // passed.
                if (a == null || a instanceof String || a instanceof Remote
                        || a instanceof org.omg.CORBA.Object || a instanceof SystemException)
                    continue;
                if (a instanceof Serializable) {
                    // Serializable values are read back in index order, as they were written.
                    args[i] = in.read_value();
                } else if (a.getClass().getField("value").get(a) != null) {
                    // writable[i] is filled when given. Otherwise a new instance needs a no-arg
                    // constructor, and a null loader means the bootstrap loader.
                    Object s = null != writable && null != writable[i] ? writable[i]
                            : Class.forName(a.getClass().getName(), true, loader).newInstance();
                    ((Streamable) s)._read(in);
                    args[i] = s;
                }
            }
            // The Strings come after all other values, matching the writer's order.
            for (int i = 0; i < args.length; i++)
                if (args[i] instanceof String)
                    args[i] = in.read_value();
            return args;
        } finally {
            t.setContextClassLoader(old);
        }
    }
}
