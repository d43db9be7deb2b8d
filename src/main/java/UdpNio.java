/*
 * Runs a UDP echo server on its own thread using a non-blocking DatagramChannel watched by a
 * Selector. startServer binds the channel and registers it for reads. startChat waits on the
 * selector and, for each readable key, receives one datagram and sends its bytes back to the
 * sender. stopServer then closes the channel and the selector. A message reading "stop" in any
 * letter case ends the loop. The channel and selector fields are shared between these steps, so
 * startServer must run first.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class UdpNio extends Thread {
    private int port;
    DatagramChannel dc = null;
    Selector mSelector = null;

    public UdpNio(int listening_port) {
        super();
        this.port = listening_port;
    }

    public void run() {
        try {
            System.out.println("starting UDP Gateway.. (NIO)");

            this.startServer();// start server
            this.startChat();// echo messages until told to stop
            this.stopServer();// stop server
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void startServer() throws IOException {

        this.mSelector = Selector.open();
        this.dc = DatagramChannel.open();
        this.dc.bind(new InetSocketAddress(this.port));
        // The channel must be non-blocking before register, which otherwise throws
        // IllegalBlockingModeException.
        this.dc.configureBlocking(false);
        this.dc.register(mSelector, SelectionKey.OP_READ);
        System.out.println("Server is started on port: " + port);
    }

    private void stopServer() throws IOException {
        if (this.dc != null) {
            this.dc.close();
            this.mSelector.close();// releases the port: a channel still registered stays bound
        }
        System.out.println("Server is stoped");
    }

    private void startChat() throws IOException {
        while (true) {
            System.out.println("Waiting for channels..");
            int readyChannels = this.mSelector.select();
            if (readyChannels == 0)
                continue;

            System.out.println("loop on channels");
            Iterator<SelectionKey> keys = this.mSelector.selectedKeys().iterator();

            while (keys.hasNext()) {
                SelectionKey key = keys.next();

                if (key.isReadable()) {
                    System.out.println("manage active channel");
                    DatagramChannel readyChannel = (DatagramChannel) key.channel();

                    ByteBuffer bufferRead = ByteBuffer.allocate(32767);// read into buffer.
                    bufferRead.clear();

                    // If the datagram is larger than the buffer's 32767 bytes, the excess is
                    // silently discarded.
                    SocketAddress client = readyChannel.receive(bufferRead);
                    System.out.println("packet received");
                    // Flip sets the limit to the number of bytes written, so limit() below is the
                    // datagram length; for example, a 5-byte message gives a 5-byte array.
                    bufferRead.flip();

                    byte[] byteMessage = new byte[bufferRead.limit()];
                    bufferRead.get(byteMessage);

                    String message = new String(byteMessage);
                    System.out.println("--From Client: " + message);
                    bufferRead.clear();

                    if (message.equalsIgnoreCase("stop"))
                        return;

                    System.out.println("send response to client");
                    ByteBuffer bufferWrite = ByteBuffer.allocate(32767);

                    bufferWrite.put(byteMessage);

                    bufferWrite.flip();
                    readyChannel.send(bufferWrite, client);
                    System.out.println("--Reply to client: " + message);
                    bufferWrite.clear();
                }
                // Removing the key clears it from the selected set; the selector never does this
                // itself, so the key would otherwise be handled again.
                keys.remove();
            }
        }
    }
}
