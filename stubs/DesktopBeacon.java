/*
 * Stand-in for the desktop server, which is not part of this project: only its discovery part.
 * It sends the beacon that DiscoveryClient listens for to UDP port 41234, once a second for a
 * bounded time, so that the app finds "a PC" on this machine. It serves no page.
 *
 * Usage: java stubs/DesktopBeacon.java [port] [json|server|plain] [host] [seconds]
 * (8000, json, 127.0.0.1 and 30 when left out)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class DesktopBeacon {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String form = args.length > 1 ? args[1] : "json";
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int seconds = args.length > 3 ? Integer.parseInt(args[3]) : 30;
        String beacon = switch (form) {
            case "json" -> "{\"service\":\"apex-gamepad\",\"port\":" + port + "}";
            case "server" -> "APEX_GAMEPAD_SERVER:" + port;
            case "plain" -> "APEX_GAMEPAD:" + port;
            default -> throw new IllegalArgumentException("form is json, server or plain: " + form);
        };
        byte[] data = beacon.getBytes(StandardCharsets.UTF_8);
        InetAddress to = InetAddress.getByName(host);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < seconds; i++) {
                socket.send(new DatagramPacket(data, data.length, to, 41234));
                System.out.println("sent " + beacon + " to " + host + ":41234");
                Thread.sleep(1000);
            }
        }
    }
}
