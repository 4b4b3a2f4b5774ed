/*
 * Builds a five-argument list from the words, passes a clone of it with an ORB to
 * ProxyUtil.copyObjects, and for each index prints the original, whether its copy holds an equal
 * value and whether it is the same object.
 */
package com.ibm.rmi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

/** Copies an argument list made of the given words, as a co-located call does; tells what came out. */
public class CopyExample {

    public static void main(String[] words) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.corba.ORB");
        ORB orb = ORB.init(new String[0], p);
        ArrayList<String> list = new ArrayList<>(Arrays.asList(words));
        int[] lengths = Arrays.stream(words).mapToInt(String::length).toArray();
        // The same list sits at indices 0 and 3, so the last check shows whether the copies keep
        // that sharing.
        Object[] args = { list, String.join(" ", words), lengths, list,
                new StringHolder(list.toString()) };
        // A clone goes in so that args keeps the original objects to compare against.
        Object[] copies = ProxyUtil.copyObjects(args.clone(), orb, null, null,
                new Object[] { null, null, null, null, new StringHolder() });
        for (int i = 0; i < args.length; i++)
            System.out.println("arg " + i + " " + show(args[i]) + ": copy equal "
                    + Objects.deepEquals(value(args[i]), value(copies[i]))
                    + ", same object " + (args[i] == copies[i]));
        System.out.println("shared list still shared by the copies: " + (copies[0] == copies[3]));
        orb.destroy();
    }

    /**
     * Unwraps a StringHolder so deepEquals compares the held strings, not the holders.
     */
    static Object value(Object o) {
        return o instanceof StringHolder ? ((StringHolder) o).value : o;
    }

    static String show(Object o) {
        return o instanceof int[] ? "int[] " + Arrays.toString((int[]) o)
                : o.getClass().getSimpleName() + " " + value(o);
    }
}
