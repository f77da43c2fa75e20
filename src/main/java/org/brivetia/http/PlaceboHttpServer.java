/*
 * Runs a blocking accept loop on its own thread. It assigns each HTTP request to a session, keyed
 * by an id taken from a cookie or a query parameter, and creates sessions when needed. Accepted
 * sockets are passed, together with this server, to HttpRequestThread. routeRequest looks up,
 * replaces or creates the PlaceboSession and stores it in the shared sessions table. Consumers
 * pull work with getNextSession or getNextRequest, and whichever was called last sets the routing
 * mode that decides what routeRequest also puts on the blocking queues. Debug output goes through
 * logln to a replaceable stream, and shutdown ends the loop by closing the listening socket.
 */
package org.brivetia.http;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

public class PlaceboHttpServer extends Thread
{
    private int port;
    private String bind_address;
    private String myName;
    private String session_var;
    private PrintStream debug_stream;
    private boolean debug_mode;
    private boolean show_data;
    /**
     * Volatile because shutdown clears it from another thread while run keeps reading it in its
     * loop.
     */
    private volatile boolean keep_running;
    /**
     * Maps session id to session. Hashtable synchronizes each call, so request threads and
     * getSessions callers can share it.
     */
    private Hashtable<String,PlaceboSession> sessions;

    private LinkedBlockingQueue<PlaceboSession> session_queue;
    private LinkedBlockingQueue<HttpRequest> request_queue;

    private ServerSocket ss;
    /**
     * Written only by getNextSession and getNextRequest and read by routeRequest; while it is 0,
     * routed requests reach only their session's own queue.
     */
    private int routing_mode = 0; // 0 = no routing, 1 = session routing, 2 = request routing

    public static final int GET_SESSION = 1;
    public static final int COOKIE_SESSION = 2;

    /**
     * Holds GET_SESSION or COOKIE_SESSION and decides how beginNewSession tells the client its new
     * id.
     */
    private int session_mode;
 
    public PlaceboHttpServer()
    {
        this(80);
    }

    public PlaceboHttpServer(int port)
    {
        this.port = port; 
        // This name tags every log line, e.g. port 8080 gives the prefix "[Placebo:8080]".
        this.myName = "Placebo:" + String.valueOf(this.port);
        this.sessions = new Hashtable<String,PlaceboSession>();
        this.session_queue = new LinkedBlockingQueue<PlaceboSession>();
        this.request_queue = new LinkedBlockingQueue<HttpRequest>();
        this.debug_stream = System.err;
        this.keep_running = true;
        this.session_var = "PLACEBO_SESSIONID";
        this.session_mode = COOKIE_SESSION;
    }

    public void setSessionVariable(String session_var)
    {
        this.session_var = session_var;
    }

    public void setSessionMode(int session_mode)
    {
        this.session_mode = session_mode;
    }

    public void setPort(int port)
    {
        this.port = port;
        this.myName = "Placebo:" + String.valueOf(this.port);
    }

    /**
     * The address to listen on; null, the default, listens on all of them.
     */
    public void setBindAddress(String bind_address)
    {
        this.bind_address = bind_address;
    }

    public Hashtable<String,PlaceboSession> getSessions()
    {
        return sessions;
    }

    /**
     * Blocks until routeRequest queues a newly created session and returns null if the wait is
     * interrupted; calling it switches routing to sessions.
     */
    public PlaceboSession getNextSession()
    {
        routing_mode = 1;
        try
        {
            return session_queue.take();
        }catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Blocks for the next routed request and returns null on interruption; calling it switches to
     * request routing, where every routed request is queued, favicon requests included.
     */
    public HttpRequest getNextRequest()
    {
        routing_mode = 2;
        try
        {
            return request_queue.take();
        }catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Stores the session only after handleRequest has run, so a later lookup finds it already
     * holding this first request.
     */
    private PlaceboSession beginNewSession(HttpRequest request, String session_id)
    {
        // Starting New Session
         PlaceboSession session = new PlaceboSession();
         // Every call in routeRequest passes null, so the generated random id is kept.
         if (session_id != null)
            session.setSessionId(session_id);
         logln(myName, "Creating new session " + session.getSessionId());
         if (session_mode == COOKIE_SESSION)
         {
            // The cookie name is fixed here and does not follow session_var.
            request.setCookie("PLACEBO_SESSIONID=" + session.getSessionId() + ";");
         } else if (session_mode == GET_SESSION)
         {
            // In GET mode the response headers carry the id and the query parameter name under
            // which the client should send it back.
            request.setResponseHeader("Placebo-Session-Id", session.getSessionId());
            request.setResponseHeader("Placebo-Session", session_var);
         }
         session.handleRequest(request);
         this.sessions.put(session.getSessionId(), session);
         return session;
    }

    public void routeRequest(HttpRequest request) 
    {
        logln(myName, "Recieved Routing Request");
        // A query parameter named by session_var overrides the cookie, so a link can carry its
        // session id.
        String session_id = request.getCookie("PLACEBO_SESSIONID");
        String get_session = request.getGetValue(this.session_var);
        if (get_session != null)
            session_id = get_session;

        PlaceboSession session = null;
        boolean is_new = false;
        // Favicon requests are never attached to a session, which leaves session null and is_new
        // false.
        if (!request.getPath().endsWith("favicon.ico"))
        {
            if (session_id == null)
            {
                session = beginNewSession(request, session_id);
                is_new = true;
            } else
            {
               PlaceboSession existing = this.sessions.get(session_id);
               if (existing != null)
               {
                    // An ended session is removed and replaced by one with a fresh generated id,
                    // so the client's old id is not reused.
                    if (existing.isActive() == true)
                    {
                        logln(myName, "Found Session, Routing Request " + session_id);
                        existing.handleRequest(request);
                        session = existing;
                        is_new = false;
                    } else
                    {
                        logln(myName, "Expired Session, Creating New Session, Routing Request " + session_id);
                        this.sessions.remove(session_id);
                        session = beginNewSession(request, null);
                        is_new = true;
                    }
               } else
               {
                    // An id missing from the table, e.g. one issued before the server restarted,
                    // also gets a new session with a fresh id.
                    logln(myName, "Invalid Session, Creating New Session, Routing Request " + session_id);
                    session = beginNewSession(request, null);
                    is_new = true;
               }
            }
        }
        if (routing_mode == 1)
        {
            logln(myName, "Session Based Routing Active");
            // Only new sessions are queued; later requests reach the consumer through that
            // session's own queue.
            if (is_new)
                try { session_queue.put(session); } catch (Exception e) { logln(myName, "Couldn not enqueue a new session!!!"); }
        } 
        if (routing_mode == 2)
        {
            logln(myName, "Request Based Routing Active");
            try
            {
                request_queue.put(request);
            } catch (Exception e)
            {

            }
        }
    } 

    public void run()
    {
        this.ss = null;
        try 
        {
            // Allows a backlog of 50 pending connections, and a null address listens on every
            // local interface; any failure here is logged and ends the thread.
            ss = new ServerSocket(port, 50, bind_address == null ? null : InetAddress.getByName(bind_address));
            logln(myName, "Init on port " + String.valueOf(port));
        } catch (Exception e)
        {
            logln(myName, "Init Failed on port " + String.valueOf(port) + " / " + e.getMessage());
            return;
        }
        logln(myName, "Entering Server Loop");
        this.keep_running = true;
        while (this.keep_running)
        {
            // Any exception in an iteration is ignored and the loop checks keep_running again,
            // including the exception accept throws when shutdown closes the socket.
            try 
            {
                logln(myName, "Waiting for next Socket....");
                Socket in_soc = ss.accept();
                logln(myName, "Connection Accepted " + in_soc.getInetAddress().getCanonicalHostName());
                // Each connection gets its own thread, so a slow client does not hold up accept.
                new HttpRequestThread(in_soc, this).start();
            } catch (Exception e)
            {

            }
        }
    }

    public void setDebug(boolean d)
    {
        this.debug_mode = d;
    }
    
    public void setShowData(boolean d)
    {
        this.show_data = d;
    }

    public boolean isDebug()
    {
        return this.debug_mode;
    }

    public boolean isShowData()
    {
        return this.show_data;
    }
    
    public void setDebugStream(OutputStream os)
    {
        this.debug_stream = new PrintStream(os);
    }
    
    public void setDebugStream(PrintStream ps)
    {
        this.debug_stream = ps;
    }
    
    public PrintStream getDebugStream()
    {
        return this.debug_stream;
    }
    
    public void logln(String s)
    {
        // Prints only in debug mode, with CR and LF removed so that each message, even one quoting
        // request text, stays on one line.
        if (this.debug_mode)
            this.debug_stream.println(s.replaceAll("\r","").replaceAll("\n",""));
    }
        
    public void logln(String mode, String s)
    {
        if (this.debug_mode)
            this.debug_stream.println("[" + mode + "]" + s.replaceAll("\r","").replaceAll("\n",""));
    }    

    /**
     * Forces the input to exactly size characters: with size 5, "abc" becomes "abc  "; with size
     * 4, "abcdef" becomes "abcd"; null becomes size spaces.
     */
    private static String setSizedString(String in, int size)
    {
        if (in == null)
            return getPaddingSpace(size);
        if (in.length() == size)
            return in;
        if (in.length() > size)
            return in.substring(0, size);
        if (in.length() < size)
            return in + getPaddingSpace(size - in.length());
        return null;
        
    }
    
    public void shutdown()
    {
        try
        {
            // Cleared before the close so the resulting accept failure ends the loop; if run has
            // not opened the socket yet, close throws, the exception is swallowed and interrupt is
            // skipped.
            this.keep_running = false;
            this.ss.close();
            this.interrupt();
        } catch (Exception e){}
    }

    private static String getPaddingSpace(int size)
    {
        StringBuffer out_string = new StringBuffer("");
        for (int i=0; i <size; i++)
        {
            out_string.append(" ");
        }
        return out_string.toString();
    }
}
