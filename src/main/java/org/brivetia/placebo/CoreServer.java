/*
 * Runs a small web server loop: a thread takes each request from a PlaceboHttpServer and routes it
 * either to the plugin mounted at the longest matching path prefix or to the file system under the
 * web root. Plugins are created by class name, started with a reference back to this server, kept
 * in a table keyed by a normalized mount path, and shut down on removal or quit. A file request
 * can reach into a file partway along its path. A zip, jar or war archive is read by entry, while
 * an INI file, or a file without a dot in its name, is read as settings naming a URL to fetch.
 * Port and flags must be set before start(), since run() hands them to the HTTP server once.
 */
package org.brivetia.placebo;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.brivetia.http.HttpRequest;
import org.brivetia.http.HttpResponse;
import org.brivetia.http.PlaceboHttpServer;
import org.brivetia.http.PlaceboSession;
import org.brivetia.util.JSONUtil;
import org.brivetia.util.PlaceboLogger;

/**
 * Subclasses can override pluginChange and onRequest as hooks; the request loop runs on this
 * thread once start() is called.
 */
public class CoreServer extends Thread
{
  // Change these Settings
  private int http_port = 80;
  /**
   * Prefixed directly to each request path, so "." with "/a.html" gives "./a.html"; an empty root
   * is checked against the file-system root.
   */
  private String web_root = ".";
  /**
   * Read once in run() and passed on to the HTTP server.
   */
  private boolean debug = false, show_data = false;

  // You probably don't want to change anything past this line.. :)

  private volatile boolean keep_running = true;

  /**
   * Built in the constructor with the default port; run() sets the final port before starting it.
   */
  private PlaceboHttpServer server;

  /**
   * Keyed by mount path with a leading and trailing slash, such as "/clock/"; getPlugins returns
   * this same table.
   */
  private Hashtable<String, PlaceboPlugin> plugins;
  
  private Properties global_settings;

  /**
   * Null when no GUI is present; isSwingOk and addPanel depend on it.
   */
  private ControlPanel control_panel;


  /**
   * Its print stream also receives the HTTP server's debug output.
   */
  private PlaceboLogger myLogger = new PlaceboLogger(System.err);

  /**
   * Starts the web server with the settings file named by the first argument: the control panel
   * where there is a display, else the server alone.
   */
  public static void main(String[] args) throws Exception
  {
    Properties settings = new Properties();
    if (args.length > 0)
      settings.load(new FileInputStream(args[0]));
    // Missing keys fall back to port 80 and the current directory, and Boolean.parseBoolean turns
    // a missing flag into false.
    int port = Integer.parseInt(settings.getProperty("port", "80"));
    String root = settings.getProperty("web_root", ".");
    boolean debug = Boolean.parseBoolean(settings.getProperty("debug"));
    boolean show_data = Boolean.parseBoolean(settings.getProperty("show_data"));
    // Every settings key starting with "/" is a mount path whose value is a plugin class name,
    // e.g. "/clock" mapped to "org.brivetia.placebo.plugins.Clock".
    Hashtable<String, String> plugmap = new Hashtable<String, String>();
    Enumeration e = settings.propertyNames();
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (key.startsWith("/"))
        plugmap.put(key, settings.getProperty(key));
    }
    // Without a display, the server thread starts before plugins are added, so early requests can
    // fall through to the file system.
    if (GraphicsEnvironment.isHeadless())
    {
      CoreServer core = new CoreServer(settings);
      core.setPort(port);
      core.setWebRoot(root);
      core.setDebug(debug);
      core.setShowData(show_data);
      core.start();
      core.addPlugins(plugmap);
    } else {
      // With a display, the configuration is handed to the control panel instead of a server being
      // started here.
      ControlPanel panel = new ControlPanel();
      panel.setPort(port);
      panel.setWebRoot(root);
      panel.setDebug(debug);
      panel.setShowData(show_data);
      panel.setPlugins(plugmap);
      panel.setGlobalSettings(settings);
    }
  }

  public CoreServer()
  {
    this(new Properties());
  }

  public CoreServer(Properties global_settings)
  {
    this(global_settings, null);
  }

  /**
   * Field initializers run before this body, so the HTTP server is built with port 80 whatever
   * setPort is later given; run() applies the real port.
   */
  public CoreServer(Properties global_settings, ControlPanel control_panel)
  {
    this.server = new PlaceboHttpServer(this.http_port);
    this.plugins = new Hashtable<String, PlaceboPlugin>();
    this.global_settings = global_settings;
    this.control_panel = control_panel;
  }

  public void addPlugins(Hashtable<String, String> plugmap)
  {
    Enumeration<String> e = plugmap.keys();
    while(e.hasMoreElements())
    {
      String e_value = e.nextElement();
      addPlugin(e_value, plugmap.get(e_value));
    }
  }

  public boolean isSwingOk()
  {
    if (this.control_panel != null)
      return true;
    return false;
  }

  /**
   * Returns false and drops the component when there is no control panel.
   */
  public boolean addPanel(String title, Component c)
  {
    if (isSwingOk())
    {
      this.control_panel.addPanel(title, c);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Both paths are made absolute and normalized before comparing, so "./../x" resolves above the
   * base and fails. Path.startsWith compares whole components, so a sibling such as "www2" does
   * not match a root of "www". Any error while parsing a path counts as outside.
   */
  private boolean isInsideWebRoot(String fn)
  {
    try
    {
      Path base = Paths.get(web_root.isEmpty() ? File.separator : web_root).toAbsolutePath().normalize();
      Path target = Paths.get(fn).toAbsolutePath().normalize();
      return target.startsWith(base);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * A path ending in "/" gets "index.html" ("docs/" becomes "docs/index.html"), and one ending in
   * "." gets "/index.html"; other paths come back unchanged.
   */
  private String resolve_index(String s)
  {
    String t = s;
    if (s.endsWith("/"))
      t=s+"index.html";
    if (s.endsWith("."))
      t=s+"/index.html";
    return t;
  }

  public void addPlugin(String path, String cn)
  {
    // the plugin is told the path as given, but mounted at the normalized one
    String mount_path = path;
    // Normalizing means "clock", "/clock" and "clock/" all mount at "/clock/", which the finders
    // match only as a prefix.
    if (!mount_path.startsWith("/"))
      mount_path = "/" + mount_path;
    if (!mount_path.endsWith("/"))
      mount_path = mount_path + "/";
    try
    {
      // The class must have an accessible no-argument constructor and implement PlaceboPlugin;
      // otherwise the catch below logs the failure.
      PlaceboPlugin p = (PlaceboPlugin)Class.forName(cn).getDeclaredConstructor().newInstance();
      if (p.startup(this, path))
      {
        myLogger.logln("Plugin Started (" + cn + ")");
        // A mount path already in use is taken over by the new plugin.
        plugins.put(mount_path, p);
        myLogger.logln("Mounted (" + cn + ") at " + mount_path);
      } else {
        myLogger.logln("Plugin (" + cn + ") Failed to Startup");
      }
      // Runs after a plugin that started and after one that refused, but not when creation or
      // startup throws.
      pluginChange();
    } catch(Exception e) {
      myLogger.logln("Couldn't Init (" + cn + ") at " + mount_path + " because " + e.toString() + " / " + e.getMessage());
    }
  }

  /**
   * Precondition: a plugin is mounted at the normalized path; otherwise get returns null and
   * shutdown throws NullPointerException.
   */
  public void removePlugin(String path)
  {
    if (!path.startsWith("/"))
      path = "/" + path;
    if (!path.endsWith("/"))
      path = path + "/";
    PlaceboPlugin p = plugins.get(path);
    p.shutdown();
    plugins.remove(path);
    pluginChange();
  }

  /**
   * Hook called after each add attempt that does not throw and after each removal; empty here.
   */
  public void pluginChange()
  {
    //override this to do something.
  }

  public Hashtable<String, PlaceboPlugin> getPlugins()
  {
    return plugins;
  }

  public Hashtable<String,PlaceboSession> getSessions()
  {
    return this.server.getSessions();
  }

  public Properties getSettings()
  {
    return global_settings;
  }
  
  public PlaceboLogger getPlaceboLogger()
  {
    return this.myLogger;
  }

  /**
   * Picks the longest mount path that prefixes the request path: with "/a/" and "/a/b/" mounted,
   * "/a/b/c" gives "/a/b/". Because mount paths end in "/", a bare "/a" does not match "/a/".
   * Returns null when nothing matches.
   */
  private String findPluginPath(String path)
  {
    String found = null;
    Enumeration<String> e = plugins.keys();
    while(e.hasMoreElements())
    {
      String e_value = e.nextElement();
      if (path.startsWith(e_value) && (found == null || e_value.length() > found.length()))
      {
        found = e_value;
      }
    }
    return found;
  }

  /**
   * Makes the same longest-prefix choice as findPluginPath, but returns the plugin itself and logs
   * a miss.
   */
  private PlaceboPlugin findPlugin(String path)
  {
    String found = null;
    Enumeration<String> e = plugins.keys();
    while(e.hasMoreElements())
    {
      String e_value = e.nextElement();
      if (path.startsWith(e_value) && (found == null || e_value.length() > found.length()))
      {
        found = e_value;
      }
    }
    if (found != null)
      return plugins.get(found);
    myLogger.logln("Did not find plugin for (" + path + ")");
    return null;
  }

  public void setPort(int port)
  {
    http_port = port;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  public void setShowData(boolean show_data)
  {
    this.show_data = show_data;
  }

  public void setWebRoot(String web_root)
  {
    this.web_root = web_root;
  }

  /**
   * Plugins are shut down but stay in the table; the flag is volatile so the loop in run sees this
   * write from another thread.
   */
  public void quit()
  {
    keep_running = false; // tell the server to quit
    Enumeration<String> e = plugins.keys();
    while(e.hasMoreElements())
    {
      String e_value = e.nextElement();
      PlaceboPlugin pp = plugins.get(e_value);
      if (pp.shutdown())
      {
        myLogger.logln("Shutdown Plugin (" + pp.toString() + ") OK!");
      } else {
        myLogger.logln("Shutdown Plugin (" + pp.toString() + ") Plugin failed to shutdown!");
      }
    }
    server.shutdown();
    this.interrupt(); // jolt the server out of sleep
  }

  /**
   * Receives every value from getNextRequest, including null, because run calls it before its null
   * check.
   */
  public void onRequest(HttpRequest request)
  {
    // hook called for every incoming request.
  }

  public void run()
  {
    HttpResponse current_response;
    HttpRequest current_request;
    // These values are read once here, so later setter calls do not reach the running HTTP server.
    server.setDebug(debug);
    server.setShowData(show_data);
    server.setDebugStream(myLogger.getPrintStream());
    server.setPort(http_port);
    // A missing bind_address key passes null to the server.
    if (global_settings != null)
      server.setBindAddress(global_settings.getProperty("bind_address"));
    server.start();
    keep_running = true;
    while (keep_running)
    {
      current_request = server.getNextRequest();
      onRequest(current_request);
      if (current_request != null)
      {
        PlaceboPlugin executer = this.findPlugin(current_request.getPath());
        if (executer != null) {
          myLogger.logln("Found Plugin for [" + current_request.getPath() + "]");
          // The matched mount path is stored on the request as its prefix before the plugin sees
          // it.
          String plugin_path = this.findPluginPath(current_request.getPath());
          current_request.setRequestPrefix(plugin_path);

          try
          {
            executer.onRequest(current_request);
          } catch (Exception e) {
            // A plugin exception becomes an HTML error page, with the exception text
            // entity-encoded so it renders as text.
            current_response = new HttpResponse();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintStream tmp = new PrintStream(os);
            e.printStackTrace(tmp);
            String ex = os.toString();
            // the stack trace goes to the server log only; the client sees the exception, encoded
            myLogger.logln(ex);

            current_response.setData("<html><body bgcolor=\"black\" text=\"white\" link=\"#bbbbbb\" alink=\"white\" vlink=\"#bbbbbb\"><h2>Placebo Plugin Subsystem - Exception</h2><h3 style=\"color: #aa0000;\">" + JSONUtil.htmlEntityEncode(e.toString() + "(" + e.getMessage() + ")") + "</h3></body></html>");
            current_request.sendResponse(current_response);
          }
        } else {
          current_response = new HttpResponse();
          // The request path is appended to the web root as plain text, then checked against the
          // normalized root before any file is touched.
          String fn = web_root + current_request.getPath();
          myLogger.logln("Possible Resource [" + fn + "]");
          if (!isInsideWebRoot(fn))
          {
            current_response.setResponseCode("404 Not Found");
            current_request.sendResponse(current_response);
            // The 404 has already been sent, so continue skips the file walk.
            continue;
          }
          // The walk rebuilds fn one component at a time. The first prefix that is an existing
          // regular file becomes file_path, and the components after it form sb_resource, the path
          // inside that file.
          StringTokenizer st = new StringTokenizer(fn, "/");
          boolean has_extension = false;
          boolean in_file = false;
          String file_path = "";
          String extension = "";
          StringBuffer sb = new StringBuffer();
          StringBuffer sb_resource = new StringBuffer();
          // StringTokenizer drops a leading "/", so it is restored here for absolute roots.
          if (fn.startsWith("/"))
            sb.append("/");
          while (st.hasMoreTokens())
          {
            String curTok = st.nextToken();
            sb.append(curTok);
            // in_file still holds the previous step's value here, so the file's own component
            // never enters the resource.
            if (in_file)
              sb_resource.append(curTok);

            String s = curTok.toLowerCase();
            // The extension is everything after the first dot, so "a.tar.gz" gives "tar.gz". With
            // no dot, x is -1, the whole name is taken and has_extension stays false.
            int x = s.indexOf(".");
            File ft = new File(sb.toString());
            if (ft.exists() && ft.isFile() && !in_file)
            {
              file_path = sb.toString();
              extension = s.substring(x+1).toLowerCase();
              in_file = true;
              if (x != -1)
              {
                has_extension = true;
              }
            }
            if (!st.hasMoreTokens())
            {

              // A trailing "/" that the tokenizer dropped is put back, so resolve_index can add
              // index.html.
              if (fn.endsWith("/"))
              {
                if (in_file)
                  sb_resource.append("/");
                sb.append("/");
              }
              try
              {
                String resource = sb_resource.toString();
                // When there is no file on the path, or the path ends at the file itself, sb is
                // served directly: e.g. "./a.html", or "./docs/" as "./docs/index.html".
                if (!in_file || "".equals(resource))
                {
                  s = resolve_index(sb.toString());
                  myLogger.logln("File: " + s);
                  File nf = new File(s);
                  if (nf.exists())
                  {
                    current_response.setData(nf);
                  } else {
                    current_response.setResponseCode("404 Not Found");
                  }
                } else {
                  // Example: for "./site/pack.zip/docs/a.html" where pack.zip is a file, file_path
                  // is "./site/pack.zip" and resource is "docs/a.html". That entry is read from
                  // the archive, with a content type chosen from the entry name.
                  if (extension.equals("zip") || extension.equals("jar") || extension.equals("war"))
                  {
                    s = extension.toUpperCase();
                    resource = resolve_index(resource);
                    myLogger.logln(s + " File: " + file_path );
                    myLogger.logln(s + " Resource: " + resource);
                    ZipFile zf = new ZipFile(new File(file_path));
                    ZipEntry ze = zf.getEntry(resource);
                    if (ze != null)
                    {
                      current_response.setBufferedData(zf.getInputStream(ze), HttpResponse.getContentTypeFor(resource));
                    } else {
                      current_response.setResponseCode("404 Not Found");
                    }
                    zf.close();
                  } else if (extension.equals("ini") || !has_extension) {
                    if (!current_request.getRawGet().equals(""))
                    {
                      resource = resource + "?" + current_request.getRawGet();
                    }
                    myLogger.logln("INI File: " + file_path);
                    myLogger.logln("INI Resource: " + resource);
                    Properties prop = new Properties();
                    FileInputStream ini_stream = new FileInputStream(new File(file_path));
                    prop.load(ini_stream);
                    ini_stream.close();
                    String proxy_url = prop.getProperty("proxy_url");
                    String bproxy_url = prop.getProperty("buffered_proxy_url");
                    String j2h_url = prop.getProperty("json_to_html_url");
                    if (proxy_url != null)
                    {
                      resource = proxy_url + resource;
                      myLogger.logln("Proxy Path: " + resource);
                      current_response.setData(new URL(resource));
                    } else if (bproxy_url != null) {
                      resource = bproxy_url + resource;
                      myLogger.logln("Buffered Proxy Path: " + resource);
                      current_response.setBufferedData(new URL(resource));
                    } else if (j2h_url != null) {
                      resource = j2h_url + resource;
                      myLogger.logln("JSON to HTML Path: " + resource);
                      // The fetched body is parsed as JSON and converted to an HTML page.
                      current_response.setData(JSONUtil.json2html((new URL(resource).openConnection()).getInputStream()), "text/html");
                    }
                  }
                }
              } catch (Exception e) {
                // A failure opening the archive, reading the INI file or fetching the URL becomes
                // a 500.
                myLogger.logln("Exception: " + e.getMessage());
                current_response.setResponseCode("500 Internal Server Error");
              }

            } else {
              // Between components the separator is restored. The resource gets one only after its
              // first component, so it never starts with "/".
              sb.append("/");
              if (in_file && sb_resource.length() > 0)
              {
                sb_resource.append("/");
              }
            }
          }
          // One response per file request is sent here, after the walk. If fn has no components,
          // such as "/" with an empty root, the loop never runs and the response goes out
          // unchanged.
          current_request.sendResponse(current_response);
        }
      }
    }
   myLogger.logln("Core Server Loop Ended");
  }
}
