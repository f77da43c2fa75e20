/*
 * Keeps an in-memory JSON tree that clients write and read through URL paths. "/set/a/b/" stores
 * each query parameter into the nested object a.b, creating missing levels, and "/get/a/b/"
 * returns the object or string found there. When the core server has a GUI, startup adds a panel
 * showing the whole store as an HTML table, refreshed after each write.
 */
package org.brivetia.placebo.plugins;

import java.awt.Font;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.json.JSONObject;
import org.brivetia.http.HttpRequest;
import org.brivetia.http.HttpResponse;
import org.brivetia.placebo.CoreServer;
import org.brivetia.placebo.PlaceboPlugin;
import org.brivetia.util.JSONUtil;

public class KeyStore implements PlaceboPlugin
{
  /**
   * Replaced by an empty object on each startup, so data does not survive a restart of the plugin.
   */
  private JSONObject store;
  private JTextPane json_box;
  private boolean swing_mode;

  public KeyStore()
  {

  }

  public boolean startup(CoreServer core, String mount_point)
  {
    System.err.println("KeyStore: Initializing Keystore");
    this.store = new JSONObject();
    if (core.isSwingOk())
    {
      json_box = new JTextPane();
      json_box.setContentType("text/html");
      Font ourFont = new Font("Monospaced", Font.BOLD, 12);
      json_box.setFont(ourFont);
      JScrollPane jsp = new JScrollPane(json_box);
      jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      core.addPanel("Keystore [" + mount_point + "]", jsp);
      swing_mode = true;
    } else {
      swing_mode = false;
    }
    return true;
  }

  /**
   * The argument is unused; the box always shows the whole store, and nothing happens without a
   * GUI.
   */
  public void updateBox(JSONObject jo) throws Exception
  {
    if (swing_mode)
    {
      json_box.setText("<html><body>" + JSONUtil.json2table(store) + "</body></html>");
    }
  }

  public void onRequest(HttpRequest hr) throws Exception
  {
    HttpResponse hrsp = new HttpResponse();
    
    // For a top-level set, each query parameter becomes a key of the store itself; the reply is an
    // empty response.
    if (hr.getPath().equals("/set/"))
    {
      Enumeration<String> e = hr.getGetKeys();
      while(e.hasMoreElements())
      {
        String s = e.nextElement();
        store.put(s, hr.getGetValue(s));
      }
      updateBox(store);
    } else if (hr.getPath().startsWith("/set/") && hr.getPath().endsWith("/")) {
      // substring(5) drops "/set/" and the next line drops the trailing slash, so
      // "/set/user/prefs/" yields "user/prefs".
      String path = hr.getPath().substring(5);
      path = path.substring(0, path.length()-1);
      StringTokenizer path_toks = new StringTokenizer(path, "/");
      JSONObject data_obj = store;
      while(path_toks.hasMoreTokens())
      {
        String cur_key = path_toks.nextToken();
        try
        {
          data_obj = data_obj.getJSONObject(cur_key);
        } catch (Exception x) {
          data_obj.put(cur_key, new JSONObject());
          data_obj = data_obj.getJSONObject(cur_key);
        }
        if (!path_toks.hasMoreTokens())
        {
          Enumeration<String> e = hr.getGetKeys();
          while(e.hasMoreElements())
          {
            String s = e.nextElement();
            data_obj.put(s, hr.getGetValue(s));
          }
        }
      }
      updateBox(store);
    }

    if (hr.getPath().equals("/get/"))
    {
      hrsp.setData(store);
    } else if (hr.getPath().startsWith("/get/") && hr.getPath().endsWith("/")) {
      String path = hr.getPath().substring(5);
      path = path.substring(0, path.length()-1);
      StringTokenizer path_toks = new StringTokenizer(path, "/");
      JSONObject data_obj = store;
      while(path_toks.hasMoreTokens())
      {
        // A missing key makes get throw, and that exception reaches the core server's error page.
        // A non-object before the last component stops the walk, and the reply carries no data.
        Object o = data_obj.get(path_toks.nextToken());
        if (o instanceof JSONObject)
        {
          data_obj = (JSONObject)o;
          if (!path_toks.hasMoreTokens())
            hrsp.setData(data_obj);
        } else {
          if (!path_toks.hasMoreTokens())
            hrsp.setData((String)o);
          else
            break;
        }
      }
    }
    hr.sendResponse(hrsp);
  }

  public boolean shutdown()
  {
    System.err.println("KeyStore: Shutdown");
    return true;
  }
}
