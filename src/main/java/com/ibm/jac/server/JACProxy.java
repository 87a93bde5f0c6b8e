package com.ibm.jac.server;

import com.ibm.jac.Collector;
import com.ibm.jac.JACException;
import com.ibm.jac.Message;
import com.ibm.scm.common.Client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a proxy server implementation.
 * 
 * This collector listens on the PROXY_PORT parameter and hands each inbound
 * connection permitted by the INBOUND_ACL parameter to a JACProxyServiceThread.
 * Running the collector returns the list of current proxy connections.
 */
public class JACProxy extends Collector implements Runnable {
    private static final String CLASS_NAME = JACProxy.class.getName();
    /**
     * Copyright string
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n" + "Copyright IBM Corp. 2003 2004 All Rights Reserved\n\n"
                                           + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
                                           + "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    /**
     * Revision string
     */
    private static final String revision = " @(#)15  1.30  src/hc/com/ibm/jac/server/JACProxy.java, hc.server, scm5102, 050412b  4/13/05  14:42:51";

    /**
     * Socket timeout, in ms.
     */
    private static final int SOCKETTIMEOUT = 1000;

    public static final int RELEASE_NUM = 9;

    Thread ssThread;

    HashSet connectionTable = new HashSet();

    //socket used for proxy
    volatile ServerSocket ss;

    //parameters for the collector
    /**
     * Defines the array of parameters.
     **/
    public static final String[] PARAMETERS = new String[] { "PROXY_PORT",
                                                            "INBOUND_ACL",
                                                            "OUTBOUND_ACL", "TIMEOUT" };

    /**
     * Default network mask (used in generateACL).
     */
    public static final String DEFAULT_MASK = "32";

    /**
     * Default port range (used in generateACL).
     */
    public static final String DEFAULT_PORTS = "1950,1960";

    /**
     * Default proxy listen port.
     */
    public static final int DEFAULT_PROXY_PORT = 1960;

    /**
     * Default socket timeout for the proxy, used to break out of blocking accept()
     * to check for program termination.
     */
    public static final int DEFAULT_PROXY_TIMEOUT = 30000;

    /**
     * ACL direction for validateConnection(), inbound connections.
     */
    public static final int DIRECTION_INBOUND = 1;

    /**
     * ACL direction for validateConnection(), outbound connections.
     */
    public static final int DIRECTION_OUTBOUND = 2;

    /**
     * Connection has been accepted by an ACL rule.
     */
    public static final int REASON_MATCH = 0;

    /**
     * Connection has not been accepted since there was no ACL block containing
     * the specified address.
     */
    public static final int REASON_BAD_IP = 1;

    /**
     * Connection has not been accepted since address matched a block in the ACL,
     * but the port matched no port range bits specified for the block.
     */
    public static final int REASON_BAD_PORT = 2;

    /**
     * No ACL entry was checked (for example, an empty ACL).
     */
    public static final int REASON_ERROR = 3;

    // ACL used for proxy connections
    ArrayList inboundACL = new ArrayList();
    ArrayList outboundACL = new ArrayList();

    /**
     * starts the agent thread
     */
    public void start() {
        this.ssThread = new Thread(this, "JAC Proxy listener thread");
        this.ssThread.setPriority(Thread.MIN_PRIORITY);
        this.ssThread.start();
    }

    /**
     * Stops a running proxy.
     */
    public void stop() throws JACException {
        try {
            if (ss != null) {
                // Closing the server socket makes a blocked accept() in run() return with an
                // exception. Setting ss to null is what tells that loop to exit.
                ss.close();
                ss = null;

                // Give the accept() time to return.
                Thread.sleep(SOCKETTIMEOUT + 100);
            }

            synchronized (connectionTable) {
                // The loop iterates over a snapshot because removeFromConnectionTable changes the
                // set. Removing entries while iterating the HashSet directly would throw
                // ConcurrentModificationException. The nested lock is reentrant, so the removal
                // call does not block.
                Object[] connections = connectionTable.toArray();
                for (int i = 0; i < connections.length; i++) {
                    try {
                        JACProxyServiceThread connection = (JACProxyServiceThread) connections[i];
                        connection.terminate();
                        removeFromConnectionTable(connection);
                    } catch (Exception e) {
                        // A failure on one connection is printed and skipped, so the remaining
                        // connections are still terminated.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            throw new JACException(e);
        }
    }

    public String getTableName() {
        return "JAC_PROXY_STATS";
    }

    public Vector getTableStructure() {
        // These column names match the header row that execute() writes, in the same order.
        Vector tableStructure = new Vector();
        tableStructure.addElement(new String[] { "FROM", "100", "" });
        tableStructure.addElement(new String[] { "TO", "100", "" });
        tableStructure.addElement(new String[] { "BYTES", "15", "" });
        tableStructure.addElement(new String[] { "STARTED", "50", "" });

        return tableStructure;
    }

    public String getDescription() {
        return "Tivoli Security Compliance Manager Proxy agent.  Running this collector returns a list of current proxy connections.";
    }

    /*
     * Returns the release number of this collector.
     */
    public int getReleaseNumber() {
        return RELEASE_NUM;
    }

    /**
     * Supplies the available parameters for this class of collectors.
     * 
     * @return Vector of parameter names.
     */
    public Vector getParameters() {
        // A new Vector is built on each call, so callers can change it without affecting
        // PARAMETERS.
        Vector v = new Vector();
        v.addAll(Arrays.asList(PARAMETERS));
        return v;
    }

    /**
     * Produces a JAC_PROXY_STATS message with one FROM, TO, BYTES, STARTED row per
     * current proxy connection, or an error message if the proxy is not running.
     */
    public Message execute() {

        // run() returns on a configuration error, a bind failure or after stop(). In any of those
        // cases the listener thread is dead and an error message is produced instead of a table.
        if (!ssThread.isAlive()) {
            return errorMessage("JAC Proxy is not running");
        }

        Message message = new Message(getTableName());
        message.getDataVector().addElement(new Object[] { "FROM", "TO", "BYTES", "STARTED" });

        /*
         * walk through the connections building the output vector
         */
        synchronized (connectionTable) {
            // The lock keeps connections from being added or removed while the rows are built.
            Iterator connections = connectionTable.iterator();
            while (connections.hasNext()) {
                JACProxyServiceThread thr = (JACProxyServiceThread) connections.next();

                String strSource = null;
                String strTarget = null;
                String strBytes = null;
                String strStarted = null;

                // Each column is computed separately, so a failure in one lookup shows "error" in
                // that column only and the row is still emitted.
                try {
                    strSource = thr.getSource().getInetAddress().getHostAddress() + ":"
                                + thr.getSource().getPort() + "->" + thr.getSource().getLocalPort();
                } catch (Exception e) {
                    strSource = "error";
                }

                try {
                    strTarget = thr.getTarget().getLocalPort() + "->"
                                + thr.getTarget().getInetAddress().getHostAddress() + ":"
                                + thr.getTarget().getPort();
                } catch (Exception e) {
                    strTarget = "error";
                }

                try {
                    strBytes = String.valueOf(thr.getBytesTranferred());
                } catch (Exception e) {
                    strBytes = "error";
                }

                try {
                    strStarted = thr.getStartDate().toString();
                } catch (Exception e) {
                    strStarted = "error";
                }
                message.getDataVector().addElement(
                                                   new Object[] { strSource, strTarget, strBytes,
                                                                 strStarted });
            }

            return message;
        }

    }

    public void addToConnectionTable(JACProxyServiceThread socketThread) {
        synchronized (connectionTable) {
            connectionTable.add(socketThread);
        }
    }

    public void removeFromConnectionTable(JACProxyServiceThread socketThread) {
        synchronized (connectionTable) {
            connectionTable.remove(socketThread);
        }
    }

    /**
     * Generates an ACL from the supplied collector parameters.
     */
    public ArrayList generateACL(java.util.Vector values) throws Exception {
        /*
         * The ACL consists of one or more blocks, matching port ranges and IP addresses that we
         * accept proxy connections for.
         * 
         * Each ACL line is in the format
         * 
         * IP Address / Network bits : port range
         * 9.3.2.1/8:1-24
         * 9.8.7.6/24:880-890,22
         * 
         * The port range is a list - a single port, or a range 888-890, or a list, 443,555,666-669
         * 
         * The process to check an IP address against the ACL is as follows: The IP address is checked
         * against the ACL. For each line in the ACL, we first check the IP against the network
         * address. If it matches, we then check the port against the port list. If it matches, then
         * we accept the connection. Otherwise, if we were not accepted, reject the connection.
         */
        String aclStr = null;
        // Each entry becomes Object[] { Long network, Integer mask, BitSet ports }. ACLtoString
        // and validateConnection read the entries by these positions. A null or empty values
        // vector yields an empty ACL. Blank strings are skipped, and any malformed entry throws,
        // so none of the ACL is returned.
        ArrayList retlist = new ArrayList();

        if (values != null) {
            Iterator valueIt = values.iterator();
            while (valueIt.hasNext()) {
                aclStr = (String) valueIt.next();

                /*
                 * Now we've got a single ACL entry
                 */
                if (aclStr != null && aclStr.trim().length() > 0) {
                    String strAddress = null;
                    String strMask = DEFAULT_MASK;
                    String strPortRange = DEFAULT_PORTS;

                    int maskIndex = aclStr.indexOf("/");
                    int portIndex = aclStr.indexOf(":");

                    // Get the port number or range.
                    if (portIndex > 0 && portIndex < aclStr.length()) {
                        strPortRange = aclStr.substring(portIndex + 1).trim();
                    }

                    // Get the network mask. Have to determine if the portIndex
                    // came before the maskIndex.

                    if (maskIndex > 0) {
                        if (portIndex > maskIndex) {
                            strMask = aclStr.substring(maskIndex + 1, portIndex).trim();
                        } else if (maskIndex < aclStr.length()) {
                            strMask = aclStr.substring(maskIndex + 1).trim();
                        }
                    }

                    // Get the IP address.
                    if (maskIndex > 0) {
                        strAddress = aclStr.substring(0, maskIndex).trim();
                    } else if (portIndex > 0) {
                        strAddress = aclStr.substring(0, portIndex).trim();
                    } else {
                        strAddress = aclStr.trim();
                    }

                    // Whip the defaults on if necessary.

                    // Verify that we have an IP address to match against - this is mandatory, but
                    // we will
                    // use default port range and mask if they're not specified (so populate them
                    // above)

                    if (strAddress == null || strAddress.length() == 0) {
                        throw new Exception("No IP address specified (" + aclStr + ")");
                    }
                    if (strMask == null || strMask.length() == 0) {
                        strMask = DEFAULT_MASK;
                    }
                    if (strPortRange == null || strPortRange.length() == 0) {
                        strPortRange = DEFAULT_PORTS;
                    }

                    // Limiting the mask to two digits before parsing means parseInt cannot
                    // overflow. "08" is read as 8, but "032" is rejected.
                    if (strMask.length() > 2) {
                        throw new Exception("Netmask is too long (" + aclStr + ")");
                    }

                    for (int i = 0; i < strMask.length(); i++) {
                        if (!Character.isDigit(strMask.charAt(i))) {
                            throw new Exception("Netmask must be numeric (" + aclStr + ")");
                        }
                    }

                    if (strMask != null) {
                        int maskInt = Integer.parseInt(strMask);
                        if (maskInt < 0 || maskInt > 32) {
                            throw new Exception("Netmask must be between 0 and 32" + " (" + aclStr
                                                + ")");
                        }
                    }

                    Long network = parseAddress(strAddress);
                    Integer mask = new Integer(strMask);
                    BitSet ports = parsePorts(strPortRange);

                    retlist.add(new Object[] { network, mask, ports });
                }

            }
        }

        return retlist;
    }

    /**
     * Helper routine used to create arrays of longs (as used by the proxy) from strings of IP
     * addresses.
     * 
     * @param strAddress
     *        String containing an IP address to be converted into a long.
     * @return long representing IP address.
     */
    public Long parseAddress(String strAddress) throws Exception {
        StringTokenizer strTok;
        long longval = 0;

        try {
            strTok = new StringTokenizer(strAddress, ".");
            // Requires exactly four dot-separated parts. Each part must be all digits and lie in
            // 0..255, so signs and spaces inside a part are rejected before parseLong.
            if (strTok.countTokens() == 4) {
                for (int i = 0; i < 4; i++) {
                    String token = strTok.nextToken().trim();
                    for (int j = 0; j < token.length(); j++) {
                        if (!Character.isDigit(token.charAt(j))) {
                            throw new Exception("Non-numeric character in IP address (" + strAddress
                                                + ")");
                        }
                    }
                    long ibuf = Long.parseLong(token);
                    if (ibuf >= 0 && ibuf <= 255) {
                        longval |= ibuf << ((3 - i) * 8);
                    } else {
                        throw new Exception("IP address out of range (" + strAddress + ")");
                    }
                }
                // success
            } else {
                // fail
                throw new Exception("IP address out of range (" + strAddress + ")");
            }
        } catch (Exception e) {
            throw e;
        }
        return new Long(longval);
    }

    /**
     * Helper function used to validate the TIMEOUT parameter, used as a non-blocking accept socket
     * timeout.
     */
    private int validateTimeoutValue(java.util.Vector v) throws Exception {
        int timeOut = DEFAULT_PROXY_TIMEOUT;
        int timeInt = -1;

        if (!v.isEmpty()) {
            if (v.size() > 1) {
                // throw an exception if more than one value was specified
                String message = "You must specify only a single timeout value. ";
                Client.log("Too many values specified for proxy timeout.");
                throw new Exception(message);
            }

            // Verify our timeout value.
            try {
                // The negative-value exception is not a NumberFormatException, so it passes
                // through the catch below unchanged.
                timeInt = Integer.parseInt((String) v.firstElement());
                if (timeInt < 0) {
                    Client.log("Proxy timeout cannot be negative.");
                    throw new Exception("Proxy timeout cannot negative. ");

                }
            } catch (NumberFormatException e) {
                Client.log("Proxy timeout is not numeric.");
                throw new Exception("Proxy timeout value is not numeric.");
            }

            if (timeInt > -1) {
                // TIMEOUT is given in seconds and converted to milliseconds, so "5" becomes 5000.
                // A value of 0 gives a socket timeout of 0, which makes accept() wait with no
                // timeout. With no value given, the default is 30000 ms.
                timeOut = timeInt * 1000;
            }
        }
        return timeOut;

    }

    /**
     * Helper function used to validate the PROXY_PORT parameter.
     */
    private int validateProxyPort(java.util.Vector v) throws Exception {
        /*
         * Get the local port on which we listen for connections.
         */
        int portInt = DEFAULT_PROXY_PORT;
        String portStr = "";

        if (!v.isEmpty()) {
            if (v.size() > 1) {
                // throw an exception if more than one value was specified
                String message = "You must specify only a single proxy port. " + "(" + v + ")";
                throw new Exception(message);
            }

            portStr = (String) v.firstElement();
            try {
                portInt = portNumber(portStr);
            } catch (Exception e) {
                throw new Exception("Invalid proxy port specified: " + "(" + e.getMessage() + ")");
            }

        }
        return portInt;

    }

    private int portNumber(String port) throws Exception {
        int portnum = 0;

        try {
            portnum = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new Exception("Port is not numeric (" + port + ")");
        }

        // The accepted range is 0..65534, so 65535 is rejected both here and in every ACL port
        // list.
        if (portnum < 0 || portnum > 65534) {
            throw new Exception("Port must be between 0 and 65534" + " (" + port + ")");
        }

        return portnum;
    }

    /**
     * Converts a comma-separated list of ports and port ranges into a BitSet representation.
     * Permitted formats are 80, 443, or 888-980, or a list of these.
     * 
     * @param val
     *        String containing port numbers
     * @return BitSet with bits set for ports matching the val parameter.
     */
    public BitSet parsePorts(String val) throws Exception {
        // Bits 0..65534 cover every port that portNumber accepts.
        BitSet bs = new BitSet(65535);

        StringTokenizer st = new StringTokenizer(val, ",");
        while (st.hasMoreTokens()) {
            String portStr = st.nextToken().trim();
            // StringTokenizer already skips empty fields between commas, so this fires only on a
            // whitespace-only part such as "80, ,90".
            if (portStr.length() == 0) {
                throw new Exception("Empty port specified");
            }
            int dashIndex = portStr.indexOf("-");
            // A leading dash is not treated as a range. "-5" falls through to portNumber, which
            // rejects the negative value.
            if ((dashIndex > 0) && (dashIndex < portStr.length())) {
                /*
                 * Port range
                 */
                int start = 0;
                int end = 0;
                int portlo = 0;
                int porthi = 0;

                try {
                    portlo = portNumber(portStr.substring(0, dashIndex).trim());
                    porthi = portNumber(portStr.substring(dashIndex + 1).trim());
                } catch (NumberFormatException e) {
                    throw new Exception("Port is not numeric (" + val + ")");
                }

                if (portlo < 0 || porthi < 0 || portlo > 65534 || porthi > 65534) {
                    throw new Exception("Port must be between 0 and 65534" + " (" + val + ")");
                }

                // A reversed range is accepted. "890-880" sets the same bits as "880-890".
                if (portlo < porthi) {
                    start = portlo;
                    end = porthi;
                } else {
                    start = porthi;
                    end = portlo;
                }

                for (int i = start; i <= end; i++) {
                    bs.set(i);
                }

            } else {
                /*
                 * Single port
                 */
                int port = portNumber(portStr);
                bs.set(port);
            }
        }
        return bs;
    }

    /**
     * Helper method to change an ACL array into a printable string.
     */
    public String ACLtoString(ArrayList a) {
        StringBuffer sb = new StringBuffer();

        if (a != null) {
            Iterator iter = a.iterator();
            while (iter.hasNext()) {
                Object[] adata = (Object[]) iter.next();
                Long net = (Long) adata[0];
                Integer mask = (Integer) adata[1];
                BitSet ports = (BitSet) adata[2];

                sb.append(" ").append("[").append(addressToString(net)).append("/").append(
                                                                                          mask.toString()).append(
                                                                                                                  " ").append(
                                                                                                                              portsToString(ports))
                                .append("]");

            }
        }
        return sb.toString();
    }

    /**
     * Converts a network address from a long representation to dotted-decimal string form.
     * 
     * @param laddr
     *        Network address to be converted.
     * @return String representation (dotted-decimal) of network address.
     */
    public String addressToString(Long laddr) {
        long addr = laddr.longValue();

        StringBuffer sb = new StringBuffer();
        int shift = 0;
        for (shift = 0; shift < 4; shift++) {
            if (sb.length() == 0) {
                sb = new StringBuffer();
            } else {
                sb.insert(0, ".");
            }
            sb.insert(0, (addr >> (shift * 8)) & 0xFF);

        }
        return sb.toString();
    }

    /**
     * Converts a port mapping bitmap into a printable string.
     */
    public String portsToString(BitSet ports) {
        int start = -1;
        int end = -1;
        StringBuffer sb = new StringBuffer();

        if (ports != null) {
            // size() is the BitSet's capacity, at least 65536 bits here, not the highest set bit.
            // A run is only written out when an unset bit follows it. Because ports never exceed
            // 65534, the last run is always closed by an unset bit. For example, {22, 880..890}
            // prints as "22, 880-890".
            for (int i = 0; i < ports.size(); i++) {
                // i is the bit we are looking at
                if (ports.get(i) == true) {
                    // Start a range
                    if (start < 0) {
                        start = i;
                    }
                    // Extend a range
                    end = i;
                } else {
                    // No bit set.
                    // Register the range.
                    if (start >= 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }

                        if (start == end) {
                            sb.append(start);
                        } else {
                            sb.append(start).append("-").append(end);
                        }

                        start = -1;
                        end = -1;
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns false if the connection should be dropped (as from insufficient ACL rights), or true
     * if it should be accepted.
     * 
     * @param s
     *        Socket on which an inbound or outbound connection exists.
     * @param direction
     *        If DIRECTION_OUTBOUND then the check validates against the destination IP/port and the
     *        validation uses the ACL loaded off the OUTBOUND_ACL parameters. If DIRECTION_INBOUND,
     *        the port validated is assumed to be a locally-bound port on the JAC (i.e. inbound
     *        connection) and so the INBOUND_ACL parameters are used.
     */
    public boolean validateConnection(Socket s, int direction) {
        boolean valid = false;

        if (s != null) {
            // The port checked is the local end of the socket and the address is the remote end.
            // For an accepted inbound socket, that is the listening port and the peer's address.
            int port = s.getLocalPort();

            // Build the address as an unsigned 32-bit value from the four IPv4 address bytes.
            // ACL blocks are IPv4 only, so other address families never match.
            byte[] baddr = s.getInetAddress().getAddress();
            // ACL networks hold 32-bit IPv4 values only, so a 16-byte IPv6 address is refused here
            // before any ACL lookup.
            if (baddr == null || baddr.length != 4) {
                Client.log("Connection with " + s.getInetAddress().getHostAddress() + " port "
                           + port + " denied (not an IPv4 address)");
                return false;
            }
            // Java bytes are signed, so each byte is masked after widening. Without the mask, an
            // octet of 192 is read as -64 and sign-extends into the high bits, which breaks the
            // network comparison in the ACL check. The result lies in 0..2^32-1, matching what
            // parseAddress produces.
            long addr = (((long) baddr[0] << 24) & 0xff000000L)
                        | (((long) baddr[1] << 16) & 0xff0000L)
                        | (((long) baddr[2] << 8) & 0xff00L) | (baddr[3] & 0xffL);

            valid = validateConnection(addr, port, direction);
        }

        return valid;
    }

    /**
     * Returns false if the connection should be dropped (as from insufficient ACL rights), or true
     * if it should be accepted.
     * 
     * @param addr
     *        IP address validated to see if we should accept connections.
     * @param port
     *        Port for connection.
     * @param direction
     *        If DIRECTION_OUTBOUND then the check validates against the destination IP/port and the
     *        validation uses the ACL loaded off the OUTBOUND_ACL parameters. If DIRECTION_INBOUND,
     *        the port validated is assumed to be a locally-bound port on the JAC (i.e. inbound
     *        connection) and so the INBOUND_ACL parameters are used. Any other direction is denied.
     */
    public boolean validateConnection(long addr, int port, int direction) {
        boolean valid = false;
        AbstractList acl = null;

        // Any direction other than inbound or outbound leaves acl null. The outcome then stays
        // REASON_ERROR and the connection is denied. The same happens for an empty ACL, so an
        // empty list denies everything.
        switch (direction) {
            case DIRECTION_OUTBOUND:
                acl = outboundACL;
                break;

            case DIRECTION_INBOUND:
                acl = inboundACL;
                break;

            default:
                Client.log("Unknown connection direction");
                break;
        }

        /*
         * When we log an outcome message, we use the following variables.
         */
        int outcome = REASON_ERROR;
        long netval = -1;
        int mask = -1;
        BitSet portlist = null;

        if (acl != null) {
            // The first block whose network matches decides the result, whatever its port list
            // holds. If the port is not in that block's list, the loop stops with REASON_BAD_PORT
            // and later blocks for the same network are never consulted, so entry order in the ACL
            // matters. REASON_BAD_IP remains only if no block matched at all.
            for (Iterator iter = acl.iterator(); iter.hasNext();) {
                Object[] adata = (Object[]) iter.next();
                netval = ((Long) adata[0]).longValue();
                mask = ((Integer) adata[1]).intValue();

                if ((netval >> (32 - mask)) == (addr >> (32 - mask))) {
                    portlist = (BitSet) adata[2];
                    if (portlist.get(port)) {
                        outcome = REASON_MATCH;
                        valid = true;
                        break;
                    } else {
                        outcome = REASON_BAD_PORT;
                        break;
                    }
                } else {
                    outcome = REASON_BAD_IP;
                }
            }
        }

        String outcomeText = "denied";

        switch (outcome) {
            case REASON_MATCH:
                outcomeText = "allowed (" + addressToString(new Long(netval)) + "/" + mask + ":"
                              + portsToString(portlist) + ")";
                break;

            case REASON_BAD_IP:
                outcomeText = "denied (no matching IP block)";
                break;

            case REASON_BAD_PORT:
                outcomeText = "denied (matched IP block " + addressToString(new Long(netval)) + "/"
                              + mask + " but not port range: " + portsToString(portlist) + ")";
                break;

            default:
                outcomeText = "denied";
                break;
        }

        /*
         * This is the message we print after checking to see if the connection is OK. outcomeText
         * is set based on the ACL check.
         */
        switch (direction) {
            case DIRECTION_INBOUND:
                Client.log("Inbound connection from " + addressToString(new Long(addr))
                           + " to port " + port + " " + outcomeText);
                break;

            case DIRECTION_OUTBOUND:
                Client.log("Outbound connection to " + addressToString(new Long(addr)) + ":" + port
                           + " " + outcomeText);
                break;

            default:
                Client.log("Directionless connection to " + addressToString(new Long(addr)) + ":"
                           + port + " " + outcomeText);
                break;
        }

        return valid;
    }

    public void run() {
        /*
         * Run thread - Create a server socket, and accept inbound connections (via a
         * JACProxyServiceThread instance)
         */
        Socket sourceSocket = null;
        try {
            int proxyPort = DEFAULT_PROXY_PORT;
            int proxyTimeout = DEFAULT_PROXY_TIMEOUT;

            // Both ports and timeout are validated and both ACLs are built before the server
            // socket is bound. Any configuration error therefore returns before the port is ever
            // opened, and the listener thread ends.
            Vector inboundACLVec = getParameterValues("INBOUND_ACL");
            Vector outboundACLVec = getParameterValues("OUTBOUND_ACL");

            Client.log("Proxy (Version: " + RELEASE_NUM + ") is starting.");

            /**
             * Construct the ports and ACL Arrays, log the startup information, bind the server socket,
             * and go into a loop waiting for connections.
             */
            try {
                /*
                 * Validate our PROXY_PORT along with other parameters passed in.
                 */
                // Set proxy port if proper parameters were passed.

                if ((getParameterValues("PROXY_PORT")) != null) {
                    proxyPort = validateProxyPort(getParameterValues("PROXY_PORT"));
                }

                if ((getParameterValues("TIMEOUT")) != null) {
                    proxyTimeout = validateTimeoutValue(getParameterValues("TIMEOUT"));
                }

                /*
                 * If we get here without exceptions, the parameters are properly loaded.
                 */
                inboundACL = generateACL(inboundACLVec);
                outboundACL = generateACL(outboundACLVec);

            } catch (Exception f) {
                Client.log("Proxy not started due to error: " + f.getMessage());
                f.printStackTrace();
                return;
            }
            /*
             * Bind the server socket and log some configuration information for the proxy.
             */
            ss = new ServerSocket(proxyPort);
            // The timeout makes accept() throw SocketTimeoutException, an InterruptedIOException,
            // at each interval. The loop then checks ss again, so a closed proxy is noticed within
            // one timeout.
            ss.setSoTimeout(proxyTimeout);

            Client.log("Proxy listening on port " + ss.getLocalPort());
            Client.log("Proxy socket timeout:  " + ss.getSoTimeout() + "ms");
            Client.log("Inbound ACL : " + ACLtoString(inboundACL));
            Client.log("Outbound ACL: " + ACLtoString(outboundACL));

            while (true) {
                sourceSocket = null;
                try {
                    // When stop() closes ss, this accept() throws. Because stop() then sets ss to
                    // null, the finally block ends the loop, and that break overrides the continue
                    // in the catch.
                    sourceSocket = ss.accept();
                } catch (InterruptedIOException iioe) {
                    // Nothing to do - the exception is used to interrupt the
                    // accept for status purposes.
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                } finally {
                    // Leave the loop once stop() has closed the server socket.
                    if (ss == null) {
                        break;
                    }
                }

                if (sourceSocket != null) {
                    if (validateConnection(sourceSocket, DIRECTION_INBOUND)) {
                        JACProxyServiceThread socketThread = null;
                        try {
                            // With linger on, close() on this socket blocks for up to 60 seconds
                            // while unsent data is delivered.
                            sourceSocket.setSoLinger(true, 60);
                            socketThread = new JACProxyServiceThread(this, sourceSocket);
                            // The thread is registered before it starts, so execute() and stop()
                            // can see it as soon as it runs.
                            addToConnectionTable(socketThread);

                            // Successfully created our proxy service thread that reads from the
                            // source an writes to the target.
                            socketThread.start();

                        } catch (Exception ex) {
                            Client.log("Failed setting up service thread from "
                                       + sourceSocket.getInetAddress() + ":"
                                       + sourceSocket.getPort());

                            // On a setup failure the thread is removed and terminated, and the
                            // socket is closed. This keeps the connection table from holding a
                            // thread that never served.
                            if (socketThread != null) {
                                removeFromConnectionTable(socketThread);
                                // need to stop thread
                                socketThread.terminate();
                            }
                            try {
                                sourceSocket.close();
                            } catch (Exception ex2) {
                                ;
                            }
                            continue;
                        }

                    } else {
                        try {
                            // A connection refused by the inbound ACL is closed at once, and no
                            // service thread is created for it.
                            sourceSocket.close();
                        } catch (Exception ex) {
                            ;
                        }
                        sourceSocket = null;
                    }
                }
            }

            // A normal shutdown only closes the sockets; the exit message is logged on errors.
            return;

        } catch (SocketException e) {
            // Capture the socket closed exception from the close() call.

            if (e.getMessage().indexOf("closed") != -1) {
                // This catch is reached by failures outside the accept loop, such as binding the
                // server socket. The finally below closes any sockets still open.
                System.err.println("Socket closed");
            } else {
                Client.log(e);
            }
        } catch (Throwable e) {
            Client.log("Proxy exiting due to unrecoverable error. " + e.toString());
            Client.log(e);
        } finally {
            if (sourceSocket != null) {
                try {
                    sourceSocket.close();
                } catch (IOException ioException) {
                }
                sourceSocket = null;
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ioException) {

                }
                ss = null;
            }
        }

        Client.log("Proxy is exiting.");

    }

    /*
     * Main entry point to make proxy a stand-alone collector.
     */
    public static void main(String[] args) {
        // start() returns at once. The listener thread is not a daemon, so it keeps the JVM
        // running.
        new JACProxy().start();
    }
}
// end of class
