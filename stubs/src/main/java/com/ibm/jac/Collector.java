/*
 * Stand-in for the host's framework (the compliance client), which no registry serves: only the
 * members that the collectors here call, and the setter through which the host hands them their
 * parameters.
 */
package com.ibm.jac;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Superclass of the collectors that the host sets up, starts, runs and stops.
 */
public abstract class Collector {
    // Parameter name -> Vector of String values, as the host set them.
    private Hashtable parameters = new Hashtable();

    /**
     * Sets the values of a parameter, as the host does before it starts the collector.
     */
    public void setParameterValues(String name, Vector values) {
        parameters.put(name, values);
    }

    /**
     * Returns the values that the host set for a parameter. Where it set none, returns the value
     * of the Java system property of that name, split at white space, or null if there is none.
     */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameters.get(name);
        String property = System.getProperty(name);

        if (values == null && property != null) {
            values = new Vector();
            StringTokenizer st = new StringTokenizer(property);
            while (st.hasMoreTokens()) {
                values.addElement(st.nextToken());
            }
        }
        return values;
    }

    /**
     * Returns a message that carries an error text in place of a table.
     */
    public Message errorMessage(String text) {
        Message message = new Message(null);
        message.setErrorText(text);
        return message;
    }
}
