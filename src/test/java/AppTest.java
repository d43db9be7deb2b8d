/*
 * Tests that App.main starts a UDP echo gateway on loopback port 8888, run by a UdpIO thread by
 * default or a UdpNio thread when given "nio". Each test sends datagrams from a client on an
 * ephemeral port, expects each payload echoed unchanged, and then sends an end word. It then finds
 * the gateway thread among the live threads and checks that it finishes without replying.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AppTest {
    private final InetAddress localhost = InetAddress.getLoopbackAddress();

    @Test
    void ioGatewayEchoesUntilExit() throws Exception {
        App.main(new String[0]);
        try (DatagramSocket client = new DatagramSocket(0, localhost)) {
            assertEquals("hello", echo(client, "hello"));
            assertEquals("two words here", echo(client, "two words here"));
            // Only "Exit" ends this gateway, so "stop" is still echoed like any other text.
            assertEquals("stop", echo(client, "stop"));
            Thread gateway = gatewayThread(UdpIO.class);
            assertEndsWithNoReply(client, "Exit", gateway);
        }
    }

    @Test
    void nioGatewayEchoesUntilStop() throws Exception {
        App.main(new String[] { "nio" });
        try (DatagramSocket client = new DatagramSocket(0, localhost)) {
            assertEquals("hello", echo(client, "hello"));
            assertEquals("", echo(client, ""));
            byte[] binary = { (byte) 0xff, (byte) 0xfe, 0, 1 };// not valid UTF-8 or ASCII: the same bytes must come back
            assertArrayEquals(binary, echo(client, binary));
            // Here "exit" is echoed, because the nio gateway ends on "STOP".
            assertEquals("exit", echo(client, "exit"));
            Thread gateway = gatewayThread(UdpNio.class);
            assertEndsWithNoReply(client, "STOP", gateway);
        }
    }

    private String echo(DatagramSocket client, String message) throws Exception {
        // Encodes and decodes with the platform default charset, so ASCII text round-trips
        // unchanged.
        return new String(echo(client, message.getBytes()));
    }

    // sends until the gateway answers: it binds its port in its own thread, a little after the start
    private byte[] echo(DatagramSocket client, byte[] bytes) throws Exception {
        client.setSoTimeout(100);
        // The 32767-byte buffer bounds the reply size; a longer datagram would be cut short.
        DatagramPacket reply = new DatagramPacket(new byte[32767], 32767);
        // Makes at most 51 sends at 100 ms each, so the call waits about 5 seconds before the
        // timeout is rethrown.
        for (int attempt = 0;; attempt++) {
            client.send(new DatagramPacket(bytes, bytes.length, localhost, 8888));
            try {
                client.receive(reply);
                return Arrays.copyOf(reply.getData(), reply.getLength());
            } catch (SocketTimeoutException e) {
                if (attempt == 50)
                    throw e;
            }
        }
    }

    private Thread gatewayThread(Class<? extends Thread> type) {
        // Only live threads appear in the map, and orElseThrow fails the test if none has the
        // given type.
        return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    private void assertEndsWithNoReply(DatagramSocket client, String message, Thread gateway) throws Exception {
        byte[] bytes = message.getBytes();
        client.send(new DatagramPacket(bytes, bytes.length, localhost, 8888));
        gateway.join(5000);
        assertFalse(gateway.isAlive());
        // The 100 ms timeout set earlier by echo still applies, so receive must time out to show
        // that no reply came.
        assertThrows(SocketTimeoutException.class, () -> client.receive(new DatagramPacket(new byte[1], 1)));
    }
}
