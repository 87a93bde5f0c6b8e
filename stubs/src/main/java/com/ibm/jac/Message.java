/*
 * Stand-in for the host's framework (the compliance client), which no registry serves: the
 * message that running a collector returns, with only what the collectors and the host's
 * stand-in use.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * A table of rows that a collector returns, or an error text in its place.
 */
public class Message {
    private String tableName;
    private Vector dataVector = new Vector();
    private String errorText;

    /**
     * Creates an empty message for the named table.
     */
    public Message(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return the name of the table that the rows belong to.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the rows, each an Object[]; callers add rows to it.
     */
    public Vector getDataVector() {
        return dataVector;
    }

    /**
     * Sets the error text that this message carries in place of a table.
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * @return the error text, or null if this message carries a table.
     */
    public String getErrorText() {
        return errorText;
    }
}
