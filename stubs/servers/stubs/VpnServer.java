/*
 * Stand-in for the VPN server that the stub list's configs name ("remote 127.0.0.1 1194"): it
 * accepts TCP connections on 127.0.0.1 and sends back what each client sends, until the client
 * closes, stays silent for 30 seconds, or stop() is called. It speaks no OpenVPN: the engine's
 * stand-in only needs a remote that answers.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VpnServer {

    private final ServerSocket serverSocket = new ServerSocket();

    public VpnServer(int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    client.setSoTimeout(30000);
                    Thread echo = new Thread(() -> echo(client));
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void echo(Socket client) {
        byte[] buffer = new byte[4096];
        try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
        }
    }

    public void stop() throws IOException {
        serverSocket.close();
    }
}
