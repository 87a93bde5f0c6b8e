/*
 * Runs real proxies on loopback and checks their replies and their ACL, address and port parsing.
 * Before all tests one echo server, one shared proxy and one unbound port for refused connects are
 * set up, and they are closed afterwards. A client sends a 6-byte request one byte at a time and
 * then reads a one-byte reply or end of stream. Tests that need other parameters, or that stop a
 * proxy, start their own proxy on a fresh port. The parsing tests call the proxy's helpers on an
 * instance that was never started.
 */
package com.ibm.jac.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jac.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs real proxies on loopback, with a local echo server as the destination, and checks the ACL
 * rules that they rest on.
 */
class JACProxyTest {
    static final byte[] LOOPBACK = { 127, 0, 0, 1 };
    /**
     * The tests expect an all-zero address to make the proxy reply 100 and then read a
     * length-prefixed name.
     */
    static final byte[] BY_NAME = { 0, 0, 0, 0 };

    static ServerSocket echo;
    static int proxyPort;
    /**
     * This port is found free and then released, so a connect to it is expected to be refused. The
     * outbound ACL allows it, so reply 1 comes from the connect and not from the ACL.
     */
    static int refusedPort;
    static JACProxy proxy;

    @BeforeAll
    static void startEchoServerAndProxy() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback only.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            while (true) {
                try {
                    Socket s = echo.accept();
                    // Each connection gets its own thread, so several clients can echo at once;
                    // transferTo copies until the client closes its side.
                    new Thread(() -> {
                        try (s) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException e) {
                        }
                    }).start();
                } catch (IOException e) {
                    // accept fails once echo is closed after all tests, and returning ends the
                    // accept loop.
                    return;
                }
            }
        });
        // As a daemon thread it cannot keep the JVM running after the tests.
        server.setDaemon(true);
        server.start();

        refusedPort = freePort();
        proxyPort = freePort();
        proxy = startProxy(proxyPort);
    }

    @AfterAll
    static void stopEchoServerAndProxy() throws Exception {
        proxy.stop();
        echo.close();
    }

    static int freePort() throws IOException {
        // The socket is closed on return, so the caller can bind the port it reports.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static Vector values(String s) {
        return new Vector(Arrays.asList(s.split(" ")));
    }

    /**
     * Starts a proxy as its host does, and returns once it listens or its listener has ended.
     */
    static JACProxy startProxy(String port, String inbound, String outbound, String timeout)
            throws Exception {
        JACProxy p = new JACProxy();
        p.setParameterValues("PROXY_PORT", values(port));
        p.setParameterValues("INBOUND_ACL", values(inbound));
        p.setParameterValues("OUTBOUND_ACL", values(outbound));
        p.setParameterValues("TIMEOUT", values(timeout));
        p.start();
        // Sleeps 10 ms per turn while p.ss is null and p.ssThread is alive.
        // badParametersKeepTheProxyFromListening relies on the second condition to end the wait.
        while (p.ss == null && p.ssThread.isAlive()) {
            Thread.sleep(10);
        }
        return p;
    }

    /**
     * Starts a proxy on the port that lets loopback callers reach the echo server and refusedPort.
     */
    static JACProxy startProxy(int port) throws Exception {
        return startProxy(String.valueOf(port), "127.0.0.1:" + port,
                          "127.0.0.1:" + echo.getLocalPort() + "," + refusedPort, "1");
    }

    /**
     * Sends one byte at a time, as TCP may deliver them, so the proxy has to read on until it has all.
     */
    static void sendInPieces(Socket s, byte[] bytes) throws Exception {
        for (int i = 0; i < bytes.length; i++) {
            s.getOutputStream().write(bytes[i]);
            Thread.sleep(20);
        }
    }

    /**
     * Connects to a proxy and asks for a destination: 4 address bytes and 2 port bytes.
     */
    static Socket request(int port, byte[] address, int destinationPort) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // A 10-second read timeout makes a test fail rather than hang when no reply comes.
        s.setSoTimeout(10000);
        // With Nagle's algorithm off, each one-byte write goes out on its own instead of being
        // merged.
        s.setTcpNoDelay(true);
        // ByteBuffer is big-endian, so port 6000 follows the address as 0x17 0x70. The short cast
        // keeps the low 16 bits, so ports above 32767 still come out right on the wire.
        sendInPieces(s, ByteBuffer.allocate(6).put(address).putShort((short) destinationPort).array());
        return s;
    }

    static String roundTrip(Socket s, String text) throws IOException {
        s.getOutputStream().write(text.getBytes());
        // readNBytes blocks until text.length() bytes arrive; this matches because the test texts
        // are ASCII, one byte per character.
        return new String(s.getInputStream().readNBytes(text.length()));
    }

    static void sendName(Socket s, String name) throws Exception {
        // write(int) sends only the low 8 bits, so the length prefix is one byte and names stay
        // under 256 bytes.
        s.getOutputStream().write(name.length());
        sendInPieces(s, name.getBytes());
    }

    @Test
    void relaysToAnAddress() throws Exception {
        try (Socket s = request(proxyPort, LOOPBACK, echo.getLocalPort())) {
            // Reply 0 means the destination is connected; after it, bytes are relayed.
            assertEquals(0, s.getInputStream().read());
            assertEquals("hello", roundTrip(s, "hello"));
        }
    }

    @Test
    void relaysToAName() throws Exception {
        try (Socket s = request(proxyPort, BY_NAME, echo.getLocalPort())) {
            assertEquals(100, s.getInputStream().read());
            sendName(s, "localhost");
            assertEquals(0, s.getInputStream().read());
            assertEquals("by name", roundTrip(s, "by name"));
        }
    }

    @Test
    void unknownNameGetsReply3() throws Exception {
        try (Socket s = request(proxyPort, BY_NAME, echo.getLocalPort())) {
            assertEquals(100, s.getInputStream().read());
            sendName(s, "nowhere.invalid");
            // Names under .invalid are reserved never to resolve, so lookup fails and the proxy
            // replies 3.
            assertEquals(3, s.getInputStream().read());
        }
    }

    @Test
    void refusedConnectGetsReply1() throws Exception {
        try (Socket s = request(proxyPort, LOOPBACK, refusedPort)) {
            assertEquals(1, s.getInputStream().read());
        }
    }

    @Test
    void outboundACLClosesADeniedDestination() throws Exception {
        try (Socket s = request(proxyPort, LOOPBACK, proxyPort)) {
            // The proxy's own port is not in the outbound ACL, so the proxy closes the socket and
            // read returns -1.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void inboundACLClosesADeniedCaller() throws Exception {
        int port = freePort();
        // Unlike startProxy(int), the inbound entry names refusedPort and not the proxy's port, so
        // the loopback caller matches no entry.
        JACProxy p = startProxy(String.valueOf(port), "127.0.0.1:" + refusedPort,
                                "127.0.0.1:" + echo.getLocalPort(), "1");
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
        } finally {
            p.stop();
        }
    }

    @Test
    void executeListsTheOpenConnections() throws Exception {
        int port = freePort();
        JACProxy p = startProxy(port);
        try (Socket s = request(port, LOOPBACK, echo.getLocalPort())) {
            assertEquals(0, s.getInputStream().read());
            roundTrip(s, "hello");
            // The pump counts a write once it returns, just after the echo may have arrived.
            Thread.sleep(200);

            Message message = p.execute();
            assertEquals("JAC_PROXY_STATS", message.getTableName());
            // One header row plus one row per open connection.
            assertEquals(2, message.getDataVector().size());
            assertArrayEquals(new Object[] { "FROM", "TO", "BYTES", "STARTED" },
                              (Object[]) message.getDataVector().get(0));
            Object[] row = (Object[]) message.getDataVector().get(1);
            assertEquals("127.0.0.1:" + s.getLocalPort() + "->" + port, row[0]);
            assertTrue(((String) row[1]).endsWith("->127.0.0.1:" + echo.getLocalPort()), (String) row[1]);
            // Five bytes out and five echoed back give 10.
            assertEquals("10", row[2]);
        } finally {
            p.stop();
        }
    }

    @Test
    void stopEndsOpenConnectionsAndTheListener() throws Exception {
        int port = freePort();
        JACProxy p = startProxy(port);
        try (Socket s = request(port, LOOPBACK, echo.getLocalPort())) {
            assertEquals(0, s.getInputStream().read());
            p.stop();
            // stop closes the relayed connection, so the client reads end of stream.
            assertEquals(-1, s.getInputStream().read());
            assertEquals("JAC Proxy is not running", p.execute().getErrorText());
        }
    }

    @Test
    void badParametersKeepTheProxyFromListening() throws Exception {
        String port = String.valueOf(freePort());
        // PROXY_PORT, TIMEOUT, INBOUND_ACL
        String[][] cases = { { "65535", "1", "127.0.0.1" }, { port, "-1", "127.0.0.1" },
                             { port, "1", "127.0.0.1/33" } };
        for (int i = 0; i < cases.length; i++) {
            // The case columns are reordered here: column 2 is the inbound ACL and column 1 the
            // timeout. Each proxy's listener ends, so startProxy returns without it listening.
            JACProxy p = startProxy(cases[i][0], cases[i][2], "127.0.0.1", cases[i][1]);
            assertEquals("JAC Proxy is not running", p.execute().getErrorText(),
                         Arrays.toString(cases[i]));
        }
    }

    @Test
    void generateACLRejectsMalformedEntriesAndFillsInDefaults() throws Exception {
        JACProxy p = new JACProxy();
        // An empty address, a prefix with a leading zero, a non-numeric prefix and a prefix above
        // 32.
        String[] bad = { "/8:80", "1.2.3.4/033:80", "1.2.3.4/x:80", "1.2.3.4/33:80" };
        for (int i = 0; i < bad.length; i++) {
            // A valid entry comes first, so the exception must come from the bad one.
            Vector entries = values("127.0.0.1 " + bad[i]);
            assertThrows(Exception.class, () -> p.generateACL(entries), bad[i]);
        }
        // No prefix gives /32 and no ports gives 1950 and 1960. The blank second value adds no
        // entry.
        assertEquals(" [1.2.3.4/32 1950, 1960]", p.ACLtoString(p.generateACL(new Vector(Arrays.asList("1.2.3.4", " ")))));
        assertTrue(p.generateACL(null).isEmpty());
    }

    @Test
    void parsePortsReadsListsAndRangesAndRejectsBadPorts() throws Exception {
        JACProxy p = new JACProxy();
        // The reversed range 890-880 is printed as 880-890, after 22.
        assertEquals("22, 880-890", p.portsToString(p.parsePorts("890-880, 22")));
        // 65535 is rejected, as is an empty item between commas, a negative port and a non-numeric
        // range end.
        String[] bad = { "65535", "x", "80, ,90", "-5", "1-x" };
        for (int i = 0; i < bad.length; i++) {
            String ports = bad[i];
            assertThrows(Exception.class, () -> p.parsePorts(ports), ports);
        }
    }

    @Test
    void parseAddressReadsFourOctetsAndRejectsOthers() throws Exception {
        JACProxy p = new JACProxy();
        // 192, 168, 1 and 2 are the bytes C0 A8 01 02; as a long the value stays positive although
        // the top byte is above 127.
        assertEquals(0xC0A80102L, p.parseAddress("192.168.1.2").longValue());
        String[] bad = { "1.2.3", "1.2.3.256", "1.2.3.-4", "1.2.3.4.5" };
        for (int i = 0; i < bad.length; i++) {
            String address = bad[i];
            assertThrows(Exception.class, () -> p.parseAddress(address), address);
        }
    }

    @Test
    void validateConnectionMatchesAddressAndPortPerDirection() throws Exception {
        JACProxy p = new JACProxy();
        p.outboundACL = p.generateACL(values("127.0.0.0/8:80-90 10.0.0.0/8:22"));
        long local = p.parseAddress("127.0.0.1").longValue();

        assertTrue(p.validateConnection(local, 80, JACProxy.DIRECTION_OUTBOUND));
        assertFalse(p.validateConnection(p.parseAddress("192.168.0.1").longValue(), 80,
                                         JACProxy.DIRECTION_OUTBOUND));
        assertFalse(p.validateConnection(local, 22, JACProxy.DIRECTION_OUTBOUND));
        // Only the outbound ACL was set, so no inbound entry matches.
        assertFalse(p.validateConnection(local, 80, JACProxy.DIRECTION_INBOUND));
        // Direction 3 is neither constant, and the check returns false.
        assertFalse(p.validateConnection(local, 80, 3));
    }

    @Test
    void ACLtoStringPrintsEachEntry() throws Exception {
        JACProxy p = new JACProxy();
        assertEquals(" [192.168.7.6/24 22, 880-890] [10.0.0.1/32 443]",
                     p.ACLtoString(p.generateACL(values("192.168.7.6/24:880-890,22 10.0.0.1:443"))));
    }
}
