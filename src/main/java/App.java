/**
 * Starts a UDP echo gateway on port 8888, NIO-based if the first argument is "nio", else blocking.
 */
public class App {
    public static void main( String[] args ) throws Exception
    {
        System.out.println("------------ Welcome To Vpn Gateway ------------");
        if (args.length > 0 && args[0].equals("nio"))
            new UdpNio(8888).start();
        else
            new UdpIO(8888).start();
    }
}
