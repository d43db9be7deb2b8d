public class App {
    public static void main( String[] args ) throws Exception
    {
        System.out.println("------------ Welcome To Vpn Gateway ------------");
        new UdpIO(8888).start();
    }
}
