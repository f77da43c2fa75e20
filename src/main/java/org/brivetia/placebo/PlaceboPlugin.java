/*
 * Contract between the core server and a plugin: started with its mount path, handed matching
 * requests, then shut down.
 */
package org.brivetia.placebo;

import org.brivetia.http.HttpRequest;

public interface PlaceboPlugin
{
  public boolean startup(CoreServer core, String mount_point);
  public void onRequest(HttpRequest hr) throws Exception;
  public boolean shutdown();
}
