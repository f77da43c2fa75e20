/*
 * Runs on its own thread for one accepted socket. It reads the request line and headers, builds an
 * HttpRequest and passes it to the server's routeRequest, leaving the reply to whoever answers
 * that request.
 */
package org.brivetia.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Reads one request from an accepted socket, request line and headers up to the blank line, and
 * hands it to the server for routing. The answer is sent later through HttpRequest.sendResponse.
 */
public class HttpRequestThread extends Thread
{
    private Socket connection;
    private PlaceboHttpServer server;

    public HttpRequestThread(Socket connection, PlaceboHttpServer server)
    {
        this.connection = connection;
        this.server = server;
    }

    public void run()
    {
        try
        {
            // ISO-8859-1 maps each byte to one char, and readLine accepts "\r\n" endings. The
            // body, if any, is not read.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
            String request_line = br.readLine();
            if (request_line == null)
            {
                connection.close();
                return;
            }
            StringBuffer raw = new StringBuffer(request_line + "\n");
            Hashtable<String,String> headers = new Hashtable<String,String>();
            String line = br.readLine();
            // Stops at the blank line or at end of stream. Names are trimmed and lowercased, lines
            // without a name before ":" are skipped, and a repeated header keeps its last value.
            while (line != null && !line.equals(""))
            {
                raw.append(line + "\n");
                int x = line.indexOf(":");
                if (x > 0)
                    headers.put(line.substring(0, x).trim().toLowerCase(), line.substring(x + 1).trim());
                line = br.readLine();
            }
            if (server.isShowData())
                server.getDebugStream().print(raw.toString());
            server.logln("Request: " + request_line);
            server.routeRequest(new HttpRequest(connection, request_line, headers));
        } catch (Exception e)
        {
            server.logln("Request Failed / " + e.getMessage());
        }
    }
}
