/*
 * Plugin that answers every request with an HTML page showing the current date and time, the
 * caller's session id and the request path, the last entity-encoded. Startup and shutdown only
 * print a line to standard error and report success.
 */
package org.brivetia.placebo.plugins;

import java.util.Date;

import org.brivetia.http.HttpRequest;
import org.brivetia.http.HttpResponse;
import org.brivetia.placebo.CoreServer;
import org.brivetia.placebo.PlaceboPlugin;
import org.brivetia.util.JSONUtil;

public class Clock implements PlaceboPlugin
{
  public boolean startup(CoreServer core, String mount_point)
  {
    System.err.println("CLOCK: I RECIEVED A STARTUP");
    return true;
  }

  public void onRequest(HttpRequest hr) throws Exception
  {
    HttpResponse hrsp = new HttpResponse();
    hrsp.setData("<html><body>Current Time/Date: " + (new Date()).toString() + "<br /><br />Your Session key is " + hr.getPlaceboSession().getSessionId() +  "<br /><br />local request path = '" + JSONUtil.htmlEntityEncode(hr.getPath()) + "'</body></html>");
    hr.sendResponse(hrsp);
  }

  public boolean shutdown()
  {
    System.err.println("CLOCK: I RECIEVED A SHUTDOWN");
    return true;
  }
}
