/*
 * Runs a blocking UDP echo server on its own thread. run opens a DatagramSocket on the given port,
 * then loops receiving datagrams and sending each one's bytes back to its sender. Once a message
 * reads "exit" in any letter case, the loop ends and the socket is closed. The socket field is set
 * by startServer and used by the loop, so startServer must run first.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UdpIO extends Thread {
    private int port;
    private DatagramSocket socket;

    public UdpIO(int listening_port) {
        super();
        this.port = listening_port;
    }

    public void run() {
        try {
            System.out.println("starting UDP Gateway.. (IO)");

            this.startServer();// start server
            this.startChat();// echo messages until told to exit
            this.stopServer();// stop server
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void startServer() throws IOException {

        this.socket = new DatagramSocket(port);
        System.out.println("Server is started on port: " + port);
    }

    private void stopServer() throws IOException {
        if (this.socket != null) {
            this.socket.close();
        }
        System.out.println("Server is stoped");
    }

    private void startChat() throws IOException {
        byte[] data = new byte[32767];
        while (true) {
            // A fresh packet on each pass resets its length to the full buffer; reusing one packet
            // would cap later reads at the previous datagram's size.
            DatagramPacket packet = new DatagramPacket(data, data.length);

            this.socket.receive(packet);
            System.out.println("New client connected..");
            String message = new String(packet.getData(), 0, packet.getLength());

            System.out.println("Message received from client: " + message);
            if (message.equalsIgnoreCase("exit"))
                break;

            System.out.println("Reply client..");
            // Copies only the received bytes, since the shared buffer may still hold the tail
            // bytes of longer earlier datagrams.
            byte[] replyData = Arrays.copyOf(packet.getData(), packet.getLength());

            DatagramPacket responsePacket = new DatagramPacket(replyData, replyData.length, packet.getAddress(),
                    packet.getPort());
            this.socket.send(responsePacket);
            System.out.println("reply sent: " + message);
        }
    }
}
