/*
 * Relays one client connection accepted by JACProxy to a destination the client names, and keeps
 * it open until either side ends. run reads a 4-byte IPv4 address and a 2-byte port from the
 * client, and optionally a host name. It asks the parent whether the outbound connection is
 * allowed, connects, and writes a one-byte status back. Two JACProxyStreamPump threads then copy
 * bytes in each direction while this thread waits on its own monitor. The first pump to finish
 * wakes it, and the finally block closes the sockets and removes this thread from the parent's
 * connection table.
 */
package com.ibm.jac.server;

import com.ibm.jac.utils.CommonLog;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class JACProxyServiceThread extends Thread
{
	private static final String CLASS_NAME = JACProxyServiceThread.class.getName();

	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\nCopyright Examplesoft 2003 2004 All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Examplesoft.\n";
	 private static final String revision = " @(#)16  1.16  src/hc/com/ibm/jac/server/JACProxyServiceThread.java, hc.server, scm5102, 050223b  2/23/05  12:35:45";

    /**
     * source is the accepted client socket set in the constructor; target stays null until run
     * connects out, so getTarget can return null.
     */
    Socket source, target;

    InputStream source_in;
    InputStream target_in;
    OutputStream source_out;
    OutputStream target_out;
    /**
     * source_out_pump copies client to target and source_in_pump copies target to client; both
     * stay null until run reaches the relay stage.
     */
    JACProxyStreamPump source_out_pump;
    JACProxyStreamPump source_in_pump;
    JACProxy parent;
    /**
     * Set when run begins, so it is null for a thread that has not started.
     */
    java.util.Date startDate;

    public JACProxyServiceThread(JACProxy parent, Socket socket)
	{
		CommonLog.entry(CLASS_NAME, "JACProxyServiceThread");
        this.parent = parent;
        this.source = socket;
		CommonLog.exit(CLASS_NAME, "JACProxyServiceThread");
    }

	/**
	 * @return the number of bytes transferred over the connection, or -1 if the pumps are not running.
	 */
	public long getBytesTranferred()
	{
		CommonLog.entry(CLASS_NAME, "getBytesTranferred");
		// A null pump means run has not reached the relay stage or never got there, hence -1
		// rather than a partial count.
		if (source_out_pump == null || source_in_pump == null) {
			CommonLog.exit(CLASS_NAME, "getBytesTranferred");
			return -1;
		}
		CommonLog.exit(CLASS_NAME, "getBytesTranferred");
		// Sums both directions; e.g. 300 bytes sent and 1200 received give 1500.
		return source_out_pump.getTotalBytes() + source_in_pump.getTotalBytes();
	}

	public void terminate()
	{
		CommonLog.entry(CLASS_NAME, "terminate");
		try {
			// Closing the sockets makes the pumps' blocked reads fail. Each pump then notifies
			// this thread, which wakes from wait and runs its cleanup.
			if (source != null) source.close();
			if (target != null) target.close();
		}
		catch (IOException e) {
			CommonLog.stackTrace(e, CLASS_NAME, "terminate");
		}
		CommonLog.exit(CLASS_NAME, "terminate");
	}
	
    public void run()
    {
		CommonLog.entry(CLASS_NAME, "run");
        startDate = new java.util.Date();
        try {
            try {
            // read the requested destination address and port
            source_in  = source.getInputStream();
            source_out = source.getOutputStream();

				// The request header is four address bytes followed by two port bytes, read in
				// that order.
				byte addr_int[] = new byte[4];
				source_in.readNBytes(addr_int, 0, addr_int.length);

				String targetAddress = (addr_int[0] & 0xff) +
					"." + (addr_int[1] & 0xff) +
					"." + (addr_int[2] & 0xff) +
					"." + (addr_int[3] & 0xff);

				// Each byte is masked to 0..255 before shifting. With 192,168,1,10 the int shift
				// of 192 by 24 goes negative and sign-extends into the long; the mask that follows
				// clears the high bits to give 3232235786.
				long addr = (addr_int[0] & 0xff) << 24 |
					(addr_int[1] & 0xff) << 16 |
					(addr_int[2] & 0xff) << 8  |
					(addr_int[3] & 0xff);

				addr = addr & 0x00000000FFFFFFFFL;

				byte port_int[] = new byte[2];
				source_in.readNBytes(port_int, 0, port_int.length);

				// The port is big-endian: bytes 0x1F,0x90 give 0x1F90 = 8080.
				int port = (port_int[1] & 0xff) | (port_int[0] & 0xff) << 8;

				// no address given: the requestor sends a host name to resolve
				if(targetAddress.trim().equals("0.0.0.0") == true)
				{
					// Status 100 asks the client for a name. It must answer with one length byte
					// and then that many bytes of host name.
					byte b[] = new byte[1];
					b[0] = (byte) 100;
					source_out.write(b);
					source_out.flush();

					int len = source_in.read();
					byte dnsString[] = new byte[len];

					source_in.readNBytes(dnsString, 0, len);

					try {
						InetAddress ia = InetAddress.getByName(new String(dnsString));

						targetAddress = ia.getHostAddress();
						// addr is recomputed from the resolved address, so validation sees the
						// real target rather than zero.
						addr = parent.parseAddress(targetAddress);
					}
					catch(UnknownHostException e) {
						// Status 3 reports a name that failed to resolve. The return still passes
						// through the finally block, so the connection is removed from the
						// parent's table.
						b[0] = (byte) 3;
						source_out.write(b);
						source_out.flush();
						source.close();
						return;
					}
				}
                
				// check whether the outbound connection is allowed
                if(!parent.validateConnection(addr, port, JACProxy.DIRECTION_OUTBOUND))
				{
					// A denied connection gets no status byte; control falls through to the
					// finally block, which closes the client socket.
					CommonLog.traceMessage(Level.DEBUG_MIN, CLASS_NAME, "run", "deniedOutboundConnectionTo", "com.ibm.jac.msg.ServerLabels", new Object[] {targetAddress, String.valueOf(port)});
                }
                else
                {
                // ok connect to target 
                target = null;
                try { 
                    // The outbound socket is given the same local address the client connected to,
                    // with port 0 for any free local port.
                    target = new Socket(targetAddress, port, source.getLocalAddress(), 0); 
                    target.setKeepAlive(true);
                    target.setSoLinger(true, 60);
                    // A read idle for 15 minutes (900000 ms) makes the pump reading target throw
                    // SocketTimeoutException. That ends the pump and so the whole relay.
                    target.setSoTimeout(15 * 60000);
                    
					// tell the requestor that we have succeeded.
					byte b[] = new byte[1];
					// Status 0 means connected. The failure branches answer 2 for no route, and 1
					// for a refused connection or any other error.
					b[0] = (byte) 0;
					source_out.write(b);
                }
                catch(NoRouteToHostException e) {
					CommonLog.logMessage(Level.ERROR, CLASS_NAME, "run", "HCVDA0049E", "com.ibm.jac.msg.ServerMessages", new Object[] { targetAddress, String.valueOf(port), e.toString() });
                    byte b[] = new byte[1];
					b[0] = (byte) 0x02;
					source_out.write(b);
					source_out.flush();
					source.close();
					CommonLog.exit(CLASS_NAME, "run");
                    return;
                }
                catch(ConnectException e) {
					CommonLog.logMessage(Level.ERROR, CLASS_NAME, "run", "HCVDA0049E", "com.ibm.jac.msg.ServerMessages", new Object[] { targetAddress, String.valueOf(port), e.toString() });
					byte b[] = new byte[1];
					b[0] = (byte) 0x01;
					source_out.write(b);
					source_out.flush();
					source.close();
					CommonLog.exit(CLASS_NAME, "run");
                    return;
                }
                catch(Exception e) {
					CommonLog.logMessage(Level.ERROR, CLASS_NAME, "run", "HCVDA0049E", "com.ibm.jac.msg.ServerMessages", new Object[] { targetAddress, String.valueOf(port), e.toString() });
					byte b[] = new byte[1];
					b[0] = (byte) 0x01;
					source_out.write(b);
					source_out.flush();
					source.close();
					CommonLog.exit(CLASS_NAME, "run");
                    return;
				}

                // we have successfully established connection
				CommonLog.logMessage(Level.INFO, CLASS_NAME, "run", "HCVDA0052I", "com.ibm.jac.msg.ServerMessages", new Object[] { source.getInetAddress().getHostAddress(),
					String.valueOf(source.getLocalPort()),
					target.getInetAddress().getHostAddress(),
					String.valueOf(target.getPort())
				});

                // set up our io components
                target_in = target.getInputStream();
                target_out = target.getOutputStream();

                // start our io operations
                // The lock is held until wait() releases it, so a pump that ends at once still
                // finds this thread waiting for its notifyAll.
                synchronized(this) {
                // Each pump starts its thread in its constructor, so copying begins before wait is
                // reached.
                source_out_pump = new JACProxyStreamPump(this, source_in, target_out);
                source_in_pump = new JACProxyStreamPump(this, target_in, source_out);
            
                // we now wait for our io threads to complete
                    // Released by the notifyAll in whichever pump ends first. The cleanup below
                    // then closes both sockets, which ends the other pump as well.
                    wait();
                }
                }
            } 
            catch(Exception e) {
				// Errors while reading the header, resolving or writing status bytes end up here
				// and then in the cleanup below.
				CommonLog.stackTrace(e, CLASS_NAME, "run");
            }
        } 
        finally 
        {
            // ok now we must have completed somehow, in any case we should 
            // cleanup now, close the streams and sockets that are open, 
            // since we don't know by who ?  might be the other thread 
            
			try {
				// This has its own try because target is null when the connection was denied or
				// never made, and the dereference would throw.
				CommonLog.traceMessage(Level.DEBUG_MIN, CLASS_NAME, "run", "jACProxyConnectionClosed", "com.ibm.jac.msg.ServerLabels", new Object[] { source.getInetAddress().getHostAddress(),
					String.valueOf(source.getLocalPort()),
					target.getInetAddress().getHostAddress(),
					String.valueOf(target.getPort())
				});
			} catch (Exception e) { }

			// Each close is guarded on its own, so one failure does not skip the rest; closing the
			// sockets also ends any pump still running.
			if (target!=null) try { target.close(); } catch(Exception e) { } ;
			if (source_out!=null) try { source_out.close(); } catch(Exception e) { } ;
			if (source!=null) try { source.close(); } catch(Exception e) { } ;

            // The finally block runs on every exit path, including the early returns above, so a
            // finished connection is dropped from the parent's table however run ended.
            parent.removeFromConnectionTable(this);
        }
            
		CommonLog.exit(CLASS_NAME, "run");
    }

    public Socket getSource() 
    {
	CommonLog.entryExit(CLASS_NAME, "getSource");
        return source;
    }

    public Socket getTarget() 
    {
	CommonLog.entryExit(CLASS_NAME, "getTarget");
        return target;
    }

    public Date getStartDate() 
    {
	CommonLog.entryExit(CLASS_NAME, "getStartDate");
        return startDate;
    }

}
