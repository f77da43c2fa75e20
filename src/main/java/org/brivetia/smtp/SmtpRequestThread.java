/*
 * Handles one SMTP conversation on an accepted socket. After the 220 greeting it reads commands
 * line by line and answers with fixed status codes. MAIL FROM and RCPT TO fill the current
 * SmtpMessage; DATA reads headers up to a blank line and the body up to a lone ".", then queues
 * the message on the server and starts a new one. QUIT or any exception ends the loop, and the
 * finally block closes the socket.
 */
package org.brivetia.smtp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class SmtpRequestThread extends Thread
{
    private InputStream is;
    private OutputStream os;
    private Socket connection;
    private PlaceboSmtpServer myServer;
    private String clientHostname;
 
    public SmtpRequestThread(Socket connection, PlaceboSmtpServer myServer)
    {
        try
        {
            // If either stream can't be obtained the field stays null and run fails on first use,
            // which still closes the socket.
            this.is = connection.getInputStream();
            this.os = connection.getOutputStream();
        } catch (Exception e)
        {}
        this.connection = connection;
        this.myServer = myServer;
        // Canonical host name lookup may need a DNS query, and it runs on the server's accept
        // thread before this thread starts.
        this.clientHostname = this.connection.getInetAddress().getCanonicalHostName();
    }

    public void run()
    {
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(this.is));
            boolean keep_going = true;
            String command = null;
            socketWriteln("220 " + this.myServer.getDomain() + " ESMTP PlaceboSMTP");
            SmtpMessage msg = new SmtpMessage();
            while (keep_going)
            {
                // readLine returns null at end of stream; the startsWith below then throws, which
                // ends the session through the catch and finally.
                command = br.readLine();
                myServer.logln(clientHostname, "-> " + command);
                // Case-sensitive match, so "helo x" gets 502; "EHLO mx.test" is answered "250
                // Hello mx.test".
                if (command.startsWith("HELO ") || command.startsWith("EHLO "))
                {
                    socketWriteln("250 Hello " + command.substring(5));
                }
                else if (command.startsWith("MAIL FROM:"))
                {
                    String mailfrom = dropAngleBrackets(afterColon(command));
                    msg.setFromAddress(mailfrom);
                    socketWriteln("250 Ok");
                }
                else if (command.startsWith("RCPT TO:"))
                {
                    // Each RCPT replaces the previous recipient, so only the last one reaches the
                    // message.
                    String rcptto = dropAngleBrackets(afterColon(command));
                    msg.setToAddress(rcptto);
                    // TODO probably should validate that the to address is on myServer.getDomain()
                    // this is a placebo.. who cares?
                    socketWriteln("250 Accepted");
                }
                else if (command.equals("DATA"))
                {
                    socketWriteln("354 Enter message, ending with \".\" on a line by itself");
                    myServer.logln(clientHostname, "Reading headers");
                    // Read headers..
                    while (!command.equals(""))
                    {
                        command = br.readLine();
                        myServer.logln(clientHostname, "-> " + command);
                        if (command.contains(":") && !command.startsWith(" "))
                        {
                            StringTokenizer st = new StringTokenizer(command, ":");
                            String headerName = st.nextToken();
                            if (!headerName.equals("Received"))
                            {
                                // value is everything after the first colon, so values like times keep their colons
                                msg.setHeader(headerName, command.substring(command.indexOf(':') + 1).trim());
                            }
                        }
                    }
                    StringBuilder body = new StringBuilder();
                    myServer.logln(clientHostname, "Reading body");
                    // command is "" on entry, so the body loop reads at least one line; every line
                    // but the "." terminator is kept with "\n" appended.
                    while (!command.equals("."))
                    {
                        command = br.readLine();
                        myServer.logln(clientHostname, "-> " + command);
                        if (!command.equals("."))
                            body.append(command + "\n");
                    }
                    msg.setBody(body.toString());
                    socketWriteln("250 OK");
                    this.myServer.queueMessage(msg);
                    // A fresh message for the next transaction; DATA needs no prior MAIL FROM or
                    // RCPT TO, so a queued message may have null address fields.
                    msg = new SmtpMessage();
                }
                else if (command.equals("QUIT"))
                {
                    keep_going = false;
                    socketWriteln("221 " + this.myServer.getDomain() + " closing connection");
                }
                else
                {
                    socketWriteln("502 Command not implemented");
                }
            }
        } catch (Exception e)
        {
            System.err.println(e.toString() + "/" + e.getMessage());
            e.printStackTrace(System.err);
        } finally
        {
            try
            {
                this.connection.close();
            } catch (Exception e)
            {}
        }
    }

    private void socketWriteln(String data)
    {
        // Replies end in "\n" alone, not CRLF.
        this.socketWrite(data + "\n");
    }

    private String afterColon(String input)
    {
        // Returns the text between the first and second colons, trimmed: "RCPT TO: <x@y>" gives
        // "<x@y>". With nothing after the colon, nextToken throws and run ends the session.
        StringTokenizer st = new StringTokenizer(input, ":");
        st.nextToken();
        return st.nextToken().trim();
    }

    private String dropAngleBrackets(String input)
    {
        // Strips one bracket pair, and only when both ends are present: "<a@b>" gives "a@b", while
        // "<a@b" is returned unchanged.
        if (input.startsWith("<") && input.endsWith(">"))
        {
            return input.substring(1, input.length() - 1);
        } else {
            return input;
        }
    }

    private void socketWrite(String data)
    {
        try
        {
            // Bytes use the platform default charset; write errors are ignored, so a dead client
            // shows up at the next readLine.
            this.os.write(data.getBytes());
            this.os.flush();
            myServer.logln(clientHostname, "<- " + data);
        } catch (Exception e)
        {}
    }
}
