/*
 * Stand-in for the host, the compliance client, which no registry serves: its log, and a main
 * that does the host's part with the proxy collector and no more. The collector's parameters
 * come from Java system properties, as for the proxy's stand-alone start.
 */
package com.ibm.scm.common;

import com.ibm.jac.Message;
import com.ibm.jac.server.JACProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * The host's log, and the host that describes, starts, runs and stops the proxy collector.
 */
public class Client {
    /**
     * Writes a line to the log (standard error).
     */
    public static void log(String line) {
        System.err.println(line);
    }

    /**
     * Writes a throwable's stack trace to the log (standard error).
     */
    public static void log(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Describes and starts the proxy collector, runs it on each line read from standard input and
     * prints what it returns; at the end of input stops it and runs it once more.
     */
    public static void main(String[] args) throws Exception {
        JACProxy proxy = new JACProxy();
        System.out.println("Table name: " + proxy.getTableName());
        System.out.println("Release number: " + proxy.getReleaseNumber());
        System.out.println("Description: " + proxy.getDescription());
        for (Iterator iter = proxy.getTableStructure().iterator(); iter.hasNext();) {
            String[] column = (String[]) iter.next();
            System.out.println("Column: " + column[0] + " (" + column[1] + ")");
        }
        System.out.println("Parameters: " + proxy.getParameters());
        proxy.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            print(proxy.execute());
        }
        proxy.stop();
        print(proxy.execute());
    }

    private static void print(Message message) {
        if (message.getErrorText() != null) {
            System.out.println("Error: " + message.getErrorText());
            return;
        }
        for (Iterator iter = message.getDataVector().iterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < row.length; i++) {
                sb.append(i == 0 ? "" : "\t").append(row[i]);
            }
            System.out.println(sb);
        }
    }
}
