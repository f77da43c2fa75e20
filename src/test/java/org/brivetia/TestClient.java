package org.brivetia;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a free port on 127.0.0.1 and a plain HTTP/1.0 GET over a socket, waiting for the
 * server to listen.
 */
public class TestClient
{
    public static int freePort() throws Exception
    {
        // Port 0 lets the system pick. The socket is closed so the server can bind the port, which
        // is only known free as of this call.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    /** The whole response, status line and headers included; headers are extra request lines. */
    public static String get(int port, String path, String headers) throws Exception
    {
        // Connection refusals are retried every 50 ms, up to 102 tries in all, while the server
        // starts listening.
        for (int tries = 0; ; tries++)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                // The 10 s read timeout fails a test instead of hanging on a silent server.
                s.setSoTimeout(10000);
                s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n").getBytes());
                // readAllBytes returns only once the server closes the connection.
                return new String(s.getInputStream().readAllBytes(), "UTF-8");
            } catch (ConnectException e)
            {
                if (tries > 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    public static String header(String response, String name)
    {
        // Only the header block before the first blank line is searched. Names match
        // case-sensitively, followed by ": ".
        for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n"))
        {
            if (line.startsWith(name + ": "))
                return line.substring(name.length() + 2);
        }
        return null;
    }

    public static String body(String response)
    {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
