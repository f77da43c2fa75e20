/*
 * Drives PlaceboSmtpServer with raw SMTP over a loopback socket, reading one reply line per
 * command. It checks the parsed messages returned as JSON by getNextMessage for two transactions
 * on one connection, odd commands, a client leaving without QUIT and a taken port.
 */
package org.brivetia.smtp;

import static org.brivetia.TestClient.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

public class PlaceboSmtpServerTest
{
    /**
     * Writes the given lines in one go and returns only the next reply line, assuming each command
     * gets a one-line reply.
     */
    private static String send(PrintStream out, BufferedReader in, String lines) throws Exception
    {
        out.print(lines);
        out.flush();
        return in.readLine();
    }

    private static Socket connect(int port) throws Exception
    {
        // Retries every 50 ms until the server listens, giving up after about 100 tries. The
        // 10-second read timeout makes a missing reply fail instead of hanging.
        for (int tries = 0; ; tries++)
        {
            try
            {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(10000);
                return s;
            } catch (Exception e)
            {
                if (tries > 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void twoMessagesOnOneConnectionArriveSeparately() throws Exception
    {
        int port = freePort();
        // The domain appears in the 220 greeting.
        PlaceboSmtpServer server = new PlaceboSmtpServer("example.org");
        server.setPort(port);
        server.setBindAddress("127.0.0.1");
        server.start();
        try
        {
            Socket s = connect(port);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream out = new PrintStream(s.getOutputStream());
            assertTrue(in.readLine().startsWith("220 example.org"));
            assertTrue(send(out, in, "EHLO client.test\r\n").startsWith("250"));
            assertEquals("250 Ok", send(out, in, "MAIL FROM:<alice@a.org>\r\n"));
            assertEquals("250 Accepted", send(out, in, "RCPT TO:<bob@example.org>\r\n"));
            assertTrue(send(out, in, "DATA\r\n").startsWith("354"));
            // Headers end at the blank line and the data ends at the lone "."; body lines are
            // rejoined with "\n", giving "Hello Bob\nline two\n".
            assertEquals("250 OK", send(out, in, "Subject: first\r\nDate: 12:30:00\r\n\r\nHello Bob\r\nline two\r\n.\r\n"));
            // A second MAIL starts a new transaction on the same connection without RSET.
            send(out, in, "MAIL FROM:<carol@c.org>\r\n");
            send(out, in, "RCPT TO:<dave@example.org>\r\n");
            send(out, in, "DATA\r\n");
            assertEquals("250 OK", send(out, in, "To: dave\r\n\r\nHi Dave\r\n.\r\n"));
            assertTrue(send(out, in, "QUIT\r\n").startsWith("221"));
            s.close();

            JSONObject first = server.getNextMessage().toJSONObject();
            JSONObject second = server.getNextMessage().toJSONObject();
            assertEquals("alice@a.org", first.getString("from"));
            assertEquals("bob", first.getString("to_user"));
            assertEquals("example.org", first.getString("to_domain"));
            assertEquals("first", first.getJSONObject("headers").getString("Subject"));
            assertEquals("12:30:00", first.getJSONObject("headers").getString("Date"));
            assertEquals("Hello Bob\nline two\n", first.getString("body"));
            assertEquals("carol", second.getString("from_user"));
            assertEquals("c.org", second.getString("from_domain"));
            assertEquals("dave@example.org", second.getString("to"));
            assertEquals("dave", second.getJSONObject("headers").getString("To"));
            assertFalse(second.getJSONObject("headers").has("Subject"));
            assertEquals("Hi Dave\n", second.getString("body"));
        } finally
        {
            server.shutdown();
        }
    }

    @Test
    public void oddCommandsAreAnsweredAndTheSocketIsClosed() throws Exception
    {
        int port = freePort();
        PlaceboSmtpServer server = new PlaceboSmtpServer(port, "example.org");
        server.setBindAddress("127.0.0.1");
        server.start();
        try
        {
            Socket s = connect(port);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream out = new PrintStream(s.getOutputStream());
            in.readLine();
            // An unsupported command is answered with a 502 code, and the session goes on.
            assertTrue(send(out, in, "NOOP\r\n").startsWith("502"));
            // The empty reverse path "<>" is accepted and gives an empty from_user.
            assertEquals("250 Ok", send(out, in, "MAIL FROM:<>\r\n"));
            // A space after the colon is tolerated; the recipient is still bob.
            send(out, in, "RCPT TO: <bob@example.org>\r\n");
            send(out, in, "DATA\r\n");
            assertEquals("250 OK", send(out, in, "Subject: bounce\r\n\r\nreturned\r\n.\r\n"));
            // a client that leaves without QUIT
            s.shutdownOutput();
            assertEquals(null, in.readLine());
            s.close();
            JSONObject bounce = server.getNextMessage().toJSONObject();
            assertEquals("", bounce.getString("from_user"));
            assertEquals("bob", bounce.getString("to_user"));

            // a second server on a port that is taken ends at once
            PlaceboSmtpServer second = new PlaceboSmtpServer(port, "example.org");
            second.setBindAddress("127.0.0.1");
            second.start();
            // The second server cannot bind the port held by the first, so its thread should end
            // within the 5-second join.
            second.join(5000);
            assertFalse(second.isAlive());
        } finally
        {
            server.shutdown();
        }
    }
}
