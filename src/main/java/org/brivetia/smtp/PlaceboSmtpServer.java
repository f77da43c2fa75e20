/*
 * Runs a small SMTP listener on its own thread. run opens a ServerSocket on the configured port
 * and optional bind address, then accepts connections in a loop and gives each socket to a new
 * SmtpRequestThread that holds a reference back to this server. Request threads hand finished
 * messages to queueMessage, which puts them on a blocking queue, and consumers pull them with
 * getNextMessage. Port, bind address and domain are read when run opens the socket, so set them
 * before start. Debug text goes through logln only while debug mode is on, to a stream that
 * defaults to System.err.
 */
package org.brivetia.smtp;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class PlaceboSmtpServer extends Thread
{
    private int port;
    private String bind_address;
    private String myName;
    private String domain;
    private PrintStream debug_stream;
    private boolean debug_mode;
    private boolean show_data;
    private volatile boolean keep_running;
    private ServerSocket ss;
    private int routing_mode = 0;
    private LinkedBlockingQueue<SmtpMessage> message_queue;
    
    public static void main(String[] args)
    {
        // args[0] becomes the domain in the greeting and QUIT replies; the port stays at 25, and a
        // missing argument throws ArrayIndexOutOfBoundsException.
        PlaceboSmtpServer myServer = new PlaceboSmtpServer(args[0]);
        myServer.setDebug(true); // print all the things
        myServer.start();
        try
        {
            while (true)
            {
                // Blocks until a request thread queues a message; an interrupt makes
                // getNextMessage return null, which toJSONObject then turns into an exception
                // caught below.
                SmtpMessage sm = myServer.getNextMessage();
                System.err.println(sm.toJSONObject().toString());
            }
        } catch (Exception e)
        {
            System.err.println(e.toString() + "/" + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    public PlaceboSmtpServer(String domain)
    {
        this(25, domain);
    }

    public PlaceboSmtpServer(int port, String domain)
    {
        this.port = port;
        // Log tag derived from the port, e.g. port 2525 gives "Placebo:2525"; setPort rebuilds it
        // so the tag follows the port.
        this.myName = "Placebo:" +  String.valueOf(this.port);
        this.domain = domain;
        this.debug_stream = System.err;
        this.keep_running = true;
        // Unbounded queue, so queueMessage never waits for capacity.
        this.message_queue = new LinkedBlockingQueue<SmtpMessage>();
    }

    public void setPort(int port)
    {
        this.port = port;
        this.myName = "Placebo:" +  String.valueOf(this.port);
    }

    /**
     * The address to listen on; null, the default, listens on all of them.
     */
    public void setBindAddress(String bind_address)
    {
        this.bind_address = bind_address;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getDomain()
    {
         return this.domain;
    }
           
    public void run()
    {
        ss = null;
        try
        {
            // Backlog of 50; a null InetAddress binds every local address. Any failure here (port
            // in use, unresolvable name) is logged and ends the thread before the loop.
            ss = new ServerSocket(this.port, 50, bind_address == null ? null : InetAddress.getByName(bind_address));
            logln(myName, "Init on port " + String.valueOf(this.port));
        } catch (Exception e)
        {
            logln(myName, "Init Failed on port " + String.valueOf(this.port) + " / " + e.getMessage());
            return;
        }
        logln(myName, "Entering Server Loop");
        keep_running = true;
        // shutdown clears this flag and closes the socket; the close makes the blocked accept
        // throw, the catch logs it, and the flag test then ends the loop.
        while (this.keep_running)
        {
            try
            {
                logln(myName, "Waiting for next Socket....");
                Socket connection = ss.accept();
                logln(myName, "Connection Accepted " + connection.getInetAddress().getCanonicalHostName());
                // One thread per connection, so sessions run at the same time and share only the
                // queue and this server's log settings.
                SmtpRequestThread smtprt = new SmtpRequestThread(connection, this);
                smtprt.start();
            } catch (Exception e)
            {
                logln(myName, e.toString() + " / " + e.getMessage());
                e.printStackTrace(System.err);
            }
        }
    }

    public void queueMessage(SmtpMessage msg)
    {
        try
        {
            // put cannot block on a full queue; an InterruptedException is swallowed and that
            // message is dropped.
            this.message_queue.put(msg);
        } catch (Exception e)
        {

        }
    }

    public SmtpMessage getNextMessage()
    {
        try
        {
            // Waits for a message; if the waiting thread is interrupted it returns null instead,
            // so callers must handle null.
            return this.message_queue.take();
        } catch (Exception e)
        {

        }
        return null;
    }

    public void setDebug(boolean debug)
    {
        debug_mode = debug;
    }

    public void setShowData(boolean show_data)
    {
        this.show_data = show_data;
    }

    public boolean isDebug()
    {
        return debug_mode;
    }

    public boolean isShowData()
    {
        return show_data;
    }

    public void setDebugStream(OutputStream os)
    {
        debug_stream = new PrintStream(os);
    }

    public void setDebugStream(PrintStream ps)
    {
        debug_stream = ps;
    }

    public PrintStream getDebugStream()
    {
        return debug_stream;
    }

    public void logln(String msg)
    {
        if (debug_mode)
        {
            // CR and LF are removed so each call prints exactly one line, e.g. "a\r\nb" prints
            // "ab".
            String newmsg = msg.replaceAll("\r", "");
            newmsg = newmsg.replaceAll("\n", "");
            debug_stream.println(newmsg);
        }
    }

    public void logln(String _myname, String msg)
    {
        if (debug_mode)
        {
            String newmsg = msg.replaceAll("\r", "");
            newmsg = newmsg.replaceAll("\n", "");
            // The "[name]" prefix with no space after it is the form PlaceboLogger splits back
            // into a source name.
            debug_stream.println("[" + _myname + "]" + newmsg);
        }
    }

    /**
     * Forces a string to exactly length chars: ("abc",5) gives "abc  ", ("abcdef",3) gives "abc",
     * and null gives all spaces.
     */
    private static String setSizedString(String str, int length)
    {
        if (str == null)
        {
            return getPaddingSpace(length);
        } else if (str.length() == length)
        {
            return str;
        } else if (str.length() > length)
        {
            return str.substring(0, length);
        } else if (str.length() < length)
        {
            return str + getPaddingSpace(length - str.length());
        }
        return null;
    }

    public void shutdown()
    {
        try
        {
            // The flag is cleared before the close, so when accept fails the loop sees false and
            // exits; if ss is still null the exception is swallowed and interrupt is skipped.
            this.keep_running = false;
	    this.ss.close();
            this.interrupt();
        } catch (Exception e)
        {

        }
    }

    /**
     * Returns length spaces; zero or a negative length gives "".
     */
    private static String getPaddingSpace(int length)
    {
        StringBuffer out = new StringBuffer("");
        for (int x = 0; x < length; x++)
            out.append(" ");
        return out.toString();
    }
}
