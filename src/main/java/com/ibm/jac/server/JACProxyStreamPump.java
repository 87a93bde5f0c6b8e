/*
 * Copies bytes from one stream to another on its own thread and counts them, for one direction of
 * a JACProxyServiceThread relay. The constructor stores the streams and starts the thread at once.
 * run loops until end of stream or an I/O error, flushes, and in every case calls notifyAll on the
 * owning service thread, which waits on its own monitor before cleaning up.
 */
package com.ibm.jac.server;

import com.ibm.jac.utils.CommonLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class JACProxyStreamPump extends Thread
{
	private static final String CLASS_NAME = JACProxyStreamPump.class.getName();

	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\nCopyright Examplesoft 2003 2004 All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Examplesoft.\n";
	 private static final String revision = " @(#)18  1.6  src/hc/com/ibm/jac/server/JACProxyStreamPump.java, hc.server, scm5102, 040502a  4/15/04  15:27:58";

    InputStream in;
    OutputStream out;
    JACProxyServiceThread parent;
    /**
     * Written only by the pump thread and read from other threads through getTotalBytes.
     */
    long totalBytes = 0;

    public JACProxyStreamPump(JACProxyServiceThread parent, InputStream in, OutputStream out)
	{
        super("JACProxy stream pump");
		CommonLog.entry(CLASS_NAME, "JACProxyStreamPump");
        this.parent = parent;
        this.in = in;
        this.out = out;
        // start comes after the fields are set, so run sees the streams.
        start();
		CommonLog.exit(CLASS_NAME, "JACProxyStreamPump");
    }

    public void run()
	{ 
		CommonLog.entry(CLASS_NAME, "run");  
        byte b[] = new byte[4096];
        int l;
        
        try {
            while(true) {
                // read blocks until data arrives, the stream ends with -1 or a socket error
                // occurs; each chunk is at most 4096 bytes.
                if((l = in.read(b)) <= -1) {
                    break;
                }
                out.write(b, 0, l);
                totalBytes += l;
            }
            out.flush();
        } catch(SocketException e) {
            // when the socket closes we will come here
            try {
                // A closed relay socket lands here; the flush of what was written is attempted and
                // its failure ignored.
                out.flush();
            } catch(IOException e2) {}
        } catch(IOException e) {
			CommonLog.stackTrace(e, CLASS_NAME, "run");
        } finally {
            // Notifying needs the service thread's monitor. That thread holds the monitor until it
            // is inside wait, so the signal cannot arrive before it waits.
            synchronized(parent) {
                parent.notifyAll();
            }
		}
		CommonLog.exit(CLASS_NAME, "run");  
    }

    public long getTotalBytes()
	{
		CommonLog.entryExit(CLASS_NAME, "getTotalBytes");
		return totalBytes;
    }
}
