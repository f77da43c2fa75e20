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
    private java.util.Hashtable<String,java.io.ByteArrayOutputStream> inbound;
    private java.io.PrintStream outbound;
    private java.io.PrintStream inbound_ps;

    public PlaceboLogger(java.io.PrintStream outp)
    {
        this.inbound = new java.util.Hashtable<String,java.io.ByteArrayOutputStream>();
        this.outbound = outp;
        this.inbound_ps = getPrintStream("debug");
        Thread outThread = new java.lang.Thread()
        {
            public void run()
            {
                
                while (true)
                {
                   java.util.Enumeration ks = PlaceboLogger.this.inbound.keys();
                   while (ks.hasMoreElements())
                   {
                       String k = (String) ks.nextElement();
                       java.io.ByteArrayOutputStream bos = (java.io.ByteArrayOutputStream) PlaceboLogger.this.inbound.get(k);
                       if (bos.size() > 0 && PlaceboLogger.this.outbound != null)
                       {
                           String text;
                           synchronized (bos)
                           {
                               // whole lines only: a line still being written stays for the next pass
                               text = bos.toString();
                               bos.reset();
                               int end = text.lastIndexOf("\n") + 1;
                               bos.writeBytes(text.substring(end).getBytes());
                               text = text.substring(0, end);
                           }
                           StringTokenizer st = new java.util.StringTokenizer(text, "\n");
                           while (st.hasMoreTokens())
                           {
                               String idate = (new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS")).format(new java.util.Date());
                               String logline = st.nextToken();
                               String lname = k;
                               if (logline.startsWith("[") && logline.contains("]"))
                               {
                                   lname = logline.substring(1, logline.indexOf("]"));
                                   logline = logline.substring(logline.indexOf("]")+1);
                               }
                               PlaceboLogger.this.outbound.println("<" + PlaceboLogger.setSizedString(idate,23)  + "> [ " + PlaceboLogger.setSizedString(lname, 16) + " ] " + logline.replaceAll("\r", ""));
                           }
                       }
                   }
                   try {
                       sleep(10);
                   } catch (Exception e) { }
                }
            }
        };
        outThread.setDaemon(true);
        outThread.start();
    }

    public void setDisplay(java.io.PrintStream outp)
    {
        this.outbound = outp;
    }

    public java.io.PrintStream getPrintStream()
    {
        return this.inbound_ps;
    }
 
    public java.io.PrintStream getPrintStream(String key)
    {
         java.io.ByteArrayOutputStream mem_stream = new java.io.ByteArrayOutputStream();
         java.io.PrintStream psretval = new java.io.PrintStream(mem_stream, true);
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
        for (int boo = 0; boo < howMuch; boo++)
        {
            strb.append(" ");
        }
        return strb.toString();
    }
}
