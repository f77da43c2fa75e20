/*
 * Drives PlaceboHttpServer over loopback with a consumer thread that answers requests. It checks
 * both ways of taking work: whole sessions from getNextSession, and single requests from
 * getNextRequest with the session passed in the query.
 */
package org.brivetia.http;

import static org.brivetia.TestClient.body;
import static org.brivetia.TestClient.freePort;
import static org.brivetia.TestClient.get;
import static org.brivetia.TestClient.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaceboHttpServerTest
{
    @Test
    public void callerTakesWholeSessions() throws Exception
    {
        int port = freePort();
        PlaceboHttpServer server = new PlaceboHttpServer(port);
        server.setBindAddress("127.0.0.1");
        // Takes one session, then its first two requests; the second client request carries the
        // cookie from the first reply, so it joins the same session.
        Thread consumer = new Thread()
        {
            public void run()
            {
                PlaceboSession session = server.getNextSession();
                for (int i = 1; i <= 2; i++)
                {
                    HttpRequest request = session.getNextRequest();
                    HttpResponse response = new HttpResponse();
                    response.setData("request " + i + " of " + session.getSessionId() + " at " + request.getPath());
                    request.sendResponse(response);
                }
            }
        };
        consumer.start();
        // The consumer may start first, because TestClient.get retries until the server listens.
        server.start();
        try
        {
            String first = get(port, "/a", "");
            String cookie = header(first, "Set-Cookie");
            // The cookie looks like "PLACEBO_SESSIONID=<id>;", so the prefix and the last char are
            // cut off.
            String session_id = cookie.substring("PLACEBO_SESSIONID=".length(), cookie.length() - 1);
            assertEquals("request 1 of " + session_id + " at /a", body(first));
            // getPath leaves out the query, so "/b?q=1" is seen as "/b".
            assertEquals("request 2 of " + session_id + " at /b", body(get(port, "/b?q=1", "Cookie: " + cookie + "\r\n")));
        } finally
        {
            server.shutdown();
        }
    }

    @Test
    public void callerTakesRequestsWithQuerySessions() throws Exception
    {
        int port = freePort();
        PlaceboHttpServer server = new PlaceboHttpServer(port);
        server.setBindAddress("127.0.0.1");
        // In this mode no cookie is set. The reply names the query parameter in Placebo-Session
        // and gives the new id in Placebo-Session-Id, which the client then passes back as a query
        // value.
        server.setSessionMode(PlaceboHttpServer.GET_SESSION);
        Thread consumer = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 2; i++)
                {
                    HttpRequest request = server.getNextRequest();
                    HttpResponse response = new HttpResponse();
                    response.setData(request.getPlaceboSession().getSessionId());
                    request.sendResponse(response);
                }
            }
        };
        consumer.start();
        server.start();
        try
        {
            String first = get(port, "/", "");
            assertNull(header(first, "Set-Cookie"));
            assertEquals("PLACEBO_SESSIONID", header(first, "Placebo-Session"));
            String session_id = header(first, "Placebo-Session-Id");
            assertEquals(session_id, body(first));
            String again = get(port, "/?PLACEBO_SESSIONID=" + session_id, "");
            // A known id is not announced again.
            assertNull(header(again, "Placebo-Session-Id"));
            assertEquals(session_id, body(again));

            // a second server on a port that is taken ends at once
            PlaceboHttpServer second = new PlaceboHttpServer(port);
            second.setBindAddress("127.0.0.1");
            // Binding fails because the first server holds the port, and the thread is expected to
            // end within the 5-second join.
            second.start();
            second.join(5000);
            assertFalse(second.isAlive());
        } finally
        {
            server.shutdown();
        }
    }
}
