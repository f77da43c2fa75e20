/*
 * Gathers log text written to named in-memory streams. A background daemon thread copies it every
 * 10 ms to one display PrintStream, adding a timestamp and a padded source name.
 * getPrintStream(key) registers a new buffer, and the "debug" buffer backs println and logln. A
 * line beginning with "[name]", the form PlaceboSmtpServer.logln writes, is shown under that name
 * instead of the key.
 */
package org.brivetia.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PlaceboLogger 
{
    /**
     * Buffers by source key; registering a key that already exists replaces its buffer, and later
     * output to the old stream is never shown.
     */
    private Hashtable<String,ByteArrayOutputStream> inbound;
    private PrintStream outbound;
    private PrintStream inbound_ps;

    public PlaceboLogger(PrintStream outp)
    {
        this.inbound = new Hashtable<String,ByteArrayOutputStream>();
        this.outbound = outp;
        this.inbound_ps = getPrintStream("debug");
        Thread outThread = new Thread()
        {
            public void run()
            {
                
                while (true)
                {
                   Enumeration<String> ks = inbound.keys();
                   while (ks.hasMoreElements())
                   {
                       String k = ks.nextElement();
                       ByteArrayOutputStream bos = inbound.get(k);
                       // While outbound is null nothing is printed and the buffers keep growing
                       // until setDisplay supplies a stream.
                       if (bos.size() > 0 && outbound != null)
                       {
                           String text;
                           // ByteArrayOutputStream write methods lock the stream itself, so
                           // holding its lock keeps writers out between the read and the reset.
                           synchronized (bos)
                           {
                               // whole lines only: a line still being written stays for the next pass
                               text = bos.toString();
                               bos.reset();
                               // "a\nb\npar" gives end 4: "par" is written back and "a\nb\n" is
                               // printed. With no newline, end is 0, nothing prints and all the
                               // text stays.
                               int end = text.lastIndexOf("\n") + 1;
                               bos.writeBytes(text.substring(end).getBytes());
                               text = text.substring(0, end);
                           }
                           // StringTokenizer skips empty tokens, so blank log lines are dropped.
                           StringTokenizer st = new StringTokenizer(text, "\n");
                           while (st.hasMoreTokens())
                           {
                               String idate = (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS")).format(new Date());
                               String logline = st.nextToken();
                               String lname = k;
                               if (logline.startsWith("[") && logline.contains("]"))
                               {
                                   // "[Placebo:25]Init" is shown under "Placebo:25" with text
                                   // "Init".
                                   lname = logline.substring(1, logline.indexOf("]"));
                                   logline = logline.substring(logline.indexOf("]")+1);
                               }
                               // Fixed-width columns: the date is kept to 23 chars and the name is
                               // padded or cut to 16, so "Placebo:25" gets six trailing spaces.
                               outbound.println("<" + PlaceboLogger.setSizedString(idate,23)  + "> [ " + PlaceboLogger.setSizedString(lname, 16) + " ] " + logline.replaceAll("\r", ""));
                           }
                       }
                   }
                   try {
                       sleep(10);
                   } catch (Exception e) { }
                }
            }
        };
        // Daemon, so this endless loop doesn't keep the JVM alive.
        outThread.setDaemon(true);
        outThread.start();
    }

    public void setDisplay(PrintStream outp)
    {
        this.outbound = outp;
    }

    public PrintStream getPrintStream()
    {
        return this.inbound_ps;
    }
 
    public PrintStream getPrintStream(String key)
    {
         ByteArrayOutputStream mem_stream = new ByteArrayOutputStream();
         // Autoflush is on, and the target is memory, so text reaches the buffer as soon as it is
         // printed.
         PrintStream psretval = new PrintStream(mem_stream, true);
         this.inbound.put(key, mem_stream);
         return psretval;
    }

    public void println(String msg)
    {
        this.inbound_ps.println(msg);
    }

    public void logln(String msg)
    {
       this.inbound_ps.println(msg);
    }

    public void logln(String _myname, String msg)
    {
       this.inbound_ps.println("["+ _myname + "]" + msg);
    }

    /**
     * Pads or cuts a string to exactly length chars: ("ab",4) gives "ab  ", ("abcdef",3) gives
     * "abc", and null gives all spaces.
     */
    public static String setSizedString(String str, int length)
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

    public static String getPaddingSpace(int howMuch)
    {
        StringBuffer strb = new StringBuffer("");
        for (int i = 0; i < howMuch; i++)
        {
            strb.append(" ");
        }
        return strb.toString();
    }
}
