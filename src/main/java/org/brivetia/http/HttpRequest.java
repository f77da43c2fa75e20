/*
 * Parses one HTTP request line into a path and decoded query values, and keeps the header table
 * and socket it came with so the single reply can be written on that socket. getCookie reads the
 * lowercased "cookie" header stored by HttpRequestThread. Cookies and extra headers queued with
 * setCookie and setResponseHeader must be set before sendResponse, which writes them, sends the
 * HttpResponse body and closes the socket.
 */
package org.brivetia.http;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One request and the connection it came on. The connection stays open until sendResponse has
 * written the answer.
 */
public class HttpRequest
{
    private Socket connection;
    private String path;
    private String raw_get;
    /**
     * Mount point from setRequestPrefix; while it is null, getPath returns the full path.
     */
    private String request_prefix;
    private Hashtable<String,String> headers;
    private Hashtable<String,String> get_values;
    private Vector<String> set_cookies;
    private Hashtable<String,String> response_headers;
    private PlaceboSession session;

    public HttpRequest(Socket connection, String request_line, Hashtable<String,String> headers)
    {
        this.connection = connection;
        this.headers = headers;
        this.get_values = new Hashtable<String,String>();
        this.set_cookies = new Vector<String>();
        this.response_headers = new Hashtable<String,String>();
        // The first token, the method, is skipped; a line holding only the method gets the target
        // "/".
        StringTokenizer st = new StringTokenizer(request_line, " ");
        st.nextToken();
        String target = st.hasMoreTokens() ? st.nextToken() : "/";
        // The query is everything after the first "?": "/b?q=1" gives path "/b" and raw_get "q=1";
        // with no "?" raw_get is empty.
        int x = target.indexOf("?");
        this.path = (x == -1) ? target : target.substring(0, x);
        this.raw_get = (x == -1) ? "" : target.substring(x + 1);
        StringTokenizer pairs = new StringTokenizer(this.raw_get, "&");
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int eq = pair.indexOf("=");
            // Keys and values are URL-decoded as UTF-8, and a pair without "=" maps to "":
            // "flag&x=1" gives flag as "" and x as "1". A repeated key keeps its last value, and a
            // pair that fails to decode is dropped.
            try
            {
                if (eq == -1)
                    get_values.put(URLDecoder.decode(pair, "UTF-8"), "");
                else
                    get_values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e)
            {

            }
        }
    }

    /**
     * After setRequestPrefix the path is the part below the mount point, with its leading "/".
     */
    public String getPath()
    {
        // Assumes the prefix ends in "/" and starts the path: prefix "/clock/" (length 7) and path
        // "/clock/some/where" give substring(6), which is "/some/where".
        if (this.request_prefix != null)
            return this.path.substring(this.request_prefix.length() - 1);
        return this.path;
    }

    public void setRequestPrefix(String request_prefix)
    {
        this.request_prefix = request_prefix;
    }

    public String getRawGet()
    {
        return this.raw_get;
    }

    public Enumeration<String> getGetKeys()
    {
        return this.get_values.keys();
    }

    public String getGetValue(String name)
    {
        return this.get_values.get(name);
    }

    public String getCookie(String name)
    {
        String cookie_header = this.headers.get("cookie");
        if (cookie_header == null)
            return null;
        StringTokenizer st = new StringTokenizer(cookie_header, ";");
        while (st.hasMoreTokens())
        {
            String cookie = st.nextToken().trim();
            // Pairs are split on ";" and trimmed, and the first matching name wins: "other=1;
            // PLACEBO_SESSIONID=abc" yields "abc".
            if (cookie.startsWith(name + "="))
                return cookie.substring(name.length() + 1);
        }
        return null;
    }

    public void setCookie(String cookie)
    {
        this.set_cookies.add(cookie);
    }

    public void setResponseHeader(String name, String value)
    {
        this.response_headers.put(name, value);
    }

    public void setSession(PlaceboSession session)
    {
        this.session = session;
    }

    public PlaceboSession getPlaceboSession()
    {
        return this.session;
    }

    public String getClientHostname()
    {
        return this.connection.getInetAddress().getCanonicalHostName();
    }

    public String getServerHostname()
    {
        return this.connection.getLocalAddress().getCanonicalHostName();
    }

    public void sendResponse(HttpResponse response)
    {
        try
        {
            StringBuffer head = new StringBuffer("HTTP/1.0 " + response.getResponseCode() + "\r\n");
            if (response.getContentType() != null)
                head.append("Content-Type: " + response.getContentType() + "\r\n");
            // A streamed body reports -1 and gets no Content-Length, so closing the connection
            // marks its end.
            if (response.getLength() > -1)
                head.append("Content-Length: " + response.getLength() + "\r\n");
            for (String cookie : this.set_cookies)
                head.append("Set-Cookie: " + cookie + "\r\n");
            // Extra headers come out in Hashtable order, not in the order they were set.
            Enumeration<String> e = this.response_headers.keys();
            while (e.hasMoreElements())
            {
                String name = e.nextElement();
                head.append(name + ": " + this.response_headers.get(name) + "\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream os = new BufferedOutputStream(this.connection.getOutputStream());
            os.write(head.toString().getBytes("ISO-8859-1"));
            response.writeData(os);
            os.flush();
        } catch (Exception e)
        {

        } finally
        {
            // The socket is closed whether or not writing worked, so each request is answered
            // once; write errors are ignored.
            try { this.connection.close(); } catch (Exception e) {}
        }
    }
}
