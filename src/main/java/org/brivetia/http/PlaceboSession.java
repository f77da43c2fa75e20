/*
 * Holds one client session: a random or assigned id, the hostnames from its most recent request,
 * and a queue that handleRequest fills and getNextRequest drains. endSession marks the session
 * inactive, which ends the polling wait in getNextRequest and makes the server replace the session
 * on the next request carrying its id.
 */
package org.brivetia.http;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class PlaceboSession
{
    private LinkedBlockingQueue<HttpRequest> requests;
    private String session_id;
    private String clientHostname;
    private String serverHostname;
    private boolean is_active;
    private HttpRequest lastRequest;

    public PlaceboSession(String session_id)
    {
        this.requests = new LinkedBlockingQueue<HttpRequest>();
        this.session_id = session_id;
        this.is_active = true;
        this.clientHostname = null;
        this.serverHostname = null;
    }

    public PlaceboSession()
    {
        this.requests = new LinkedBlockingQueue<HttpRequest>();
        this.session_id = generateBigAlphaKey(30);
        this.is_active = true;
        this.clientHostname = null;
        this.serverHostname = null;
    }

    /**
     * SecureRandom picks each character uniformly from the 52 ASCII letters, so a 30-character id
     * has 52^30 possible values.
     */
    private String generateBigAlphaKey(int length)
    {
        Random gen = new SecureRandom();
        StringBuffer out = new StringBuffer();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < length; i++)
        {
            out.append(chars.charAt(gen.nextInt(chars.length())));
        }
        return out.toString();
    }

    /**
     * Overwrites the hostnames with this request's values, links the request back to this session
     * and queues it. Any exception is swallowed, so the caller cannot tell whether the request was
     * queued.
     */
    public void handleRequest(HttpRequest r)
    {
        try 
        {
            this.clientHostname = r.getClientHostname();
            this.serverHostname = r.getServerHostname();
            r.setSession(this);
            requests.put(r);
            this.lastRequest = r;
        } catch (Exception e)
        {

        }
    }

    public void endSession()
    {
        this.is_active = false;
    }

    /**
     * Polls instead of blocking: it checks the queue every 500 ms until a request arrives or the
     * session ends, and it still returns queued requests after endSession. It returns null when
     * the session ends with an empty queue or the sleep is interrupted. A request found inside the
     * loop is returned only after that iteration's sleep.
     */
    public HttpRequest getNextRequest()
    {
        try
        {
            HttpRequest out = requests.poll();
            while(this.is_active == true && out == null)
            {
                out = requests.poll();
                Thread.sleep(500);
            }
            return out;
        } catch (Exception e)
        {
            return null;
        }
    }    

    public HttpRequest peekLastRequest()
    {
        return this.lastRequest;
    }

    public boolean isActive()
    {
        return this.is_active;
    }

    public String getSessionId()
    {
        return this.session_id;
    }

    public void setSessionId(String session_id)
    {
        this.session_id = session_id;
    }

    public String getClientHostname()
    {
        return this.clientHostname;
    }

    public String getServerHostname()
    {
        return this.serverHostname;
    }
}
