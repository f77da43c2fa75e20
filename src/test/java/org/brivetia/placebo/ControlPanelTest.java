/*
 * Starts the whole program through CoreServer.main with a settings file, finds the ControlPanel
 * window among the open frames and drives it. Private Swing fields are read by reflection and
 * buttons are clicked. Real HTTP requests then check that the panel's lists, log and plugin tabs
 * follow the running server, until stopping releases the port.
 */
package org.brivetia.placebo;

import static org.brivetia.TestClient.body;
import static org.brivetia.TestClient.freePort;
import static org.brivetia.TestClient.get;
import static org.brivetia.TestClient.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

/** Needs a display (Xvfb in CI). */
public class ControlPanelTest
{
    private static Object field(ControlPanel panel, String name) throws Exception
    {
        // Reflection ties this test to the panel's field names; a renamed field fails with
        // NoSuchFieldException.
        Field f = ControlPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(panel);
    }

    @Test
    public void mainOpensThePanelThatRunsTheServer() throws Exception
    {
        int port = freePort();
        File root = Files.createTempDirectory("panel").toFile();
        File settings = new File(root, "panel.properties");
        // Besides the server settings, a line "/keys/=class" mounts a plugin.
        Files.write(settings.toPath(), ("port=" + port + "\nweb_root=" + root.getPath() + "\ndebug=true\nshow_data=true\n"
                + "bind_address=127.0.0.1\n/keys/=org.brivetia.placebo.plugins.KeyStore\n").getBytes());
        CoreServer.main(new String[] { settings.getPath() });
        ControlPanel panel = null;
        // The panel is the last ControlPanel frame in the list, if more than one is open.
        for (Frame f : Frame.getFrames())
        {
            if (f instanceof ControlPanel)
                panel = (ControlPanel) f;
        }
        try
        {
            assertEquals("Placebo Web Server", panel.getTitle());
            assertEquals(String.valueOf(port), ((JTextField) field(panel, "port_field")).getText());
            assertEquals(root.getPath(), ((JTextField) field(panel, "root_field")).getText());
            assertTrue(((JCheckBox) field(panel, "debug_field")).isSelected());
            assertTrue(((JCheckBox) field(panel, "show_data_field")).isSelected());

            // Adding plugins is disabled until the server runs. After start_btn is clicked, the
            // log tab is selected and the window is 820 pixels wide.
            assertFalse(((JButton) field(panel, "add_plugin")).isEnabled());
            ((JButton) field(panel, "start_btn")).doClick();
            JTabbedPane tabbed = (JTabbedPane) field(panel, "tabbed");
            assertEquals("Server Log", tabbed.getTitleAt(tabbed.getSelectedIndex()));
            assertEquals(820, panel.getWidth());

            get(port, "/keys/set/?colour=blue", "");
            String got = get(port, "/keys/get/", "");
            assertEquals("{\"colour\":\"blue\"}", body(got));
            // The cookie value ends with ";", which is removed along with the prefix.
            String session_id = header(got, "Set-Cookie").replace("PLACEBO_SESSIONID=", "").replace(";", "");
            assertTrue(((DefaultListModel) field(panel, "apps")).contains("/keys/ @org.brivetia.placebo.plugins.KeyStore"));
            DefaultListModel sessions = (DefaultListModel) field(panel, "sessions");
            boolean listed = false;
            for (Object entry : sessions.toArray())
                listed |= entry.toString().startsWith(session_id + " @") && entry.toString().endsWith(" (/keys/get/)");
            assertTrue(listed);

            // The KeyStore plugin adds a fifth tab (index 4) listing its keys. The first button
            // below its table removes the tab, leaving 4.
            assertEquals("Keystore [/keys/]", tabbed.getTitleAt(4));
            Container keystore_tab = (Container) tabbed.getComponentAt(4);
            JTextPane table = (JTextPane) ((JScrollPane) keystore_tab.getComponent(0)).getViewport().getView();
            assertTrue(table.getText().contains("colour"));
            assertTrue(table.getText().contains("blue"));
            ((JButton) ((Container) keystore_tab.getComponent(1)).getComponent(0)).doClick();
            assertEquals(4, tabbed.getTabCount());

            ((JTextField) field(panel, "url_path")).setText("/clock/");
            ((JTextField) field(panel, "url_class_name")).setText("org.brivetia.placebo.plugins.Clock");
            ((JButton) field(panel, "add_plugin")).doClick();
            assertTrue(((DefaultListModel) field(panel, "apps")).contains("/clock/ @org.brivetia.placebo.plugins.Clock"));
            // A plugin added from the panel answers at once on the running server.
            assertTrue(body(get(port, "/clock/", "")).contains("Current Time/Date"));

            JTextArea log = (JTextArea) field(panel, "log_box");
            // The log is polled for up to 5 seconds (50 × 100 ms) before its lines are checked.
            for (int i = 0; i < 50 && !log.getText().contains("Found Plugin for [/clock/]"); i++)
                Thread.sleep(100);
            assertTrue(log.getText().contains("] GET /keys/set/?colour=blue HTTP/1.0"));
            assertTrue(log.getText().contains("Found Plugin for [/clock/]"));

            ((JButton) field(panel, "stop_btn")).doClick();
            assertTrue(((JButton) field(panel, "start_btn")).isEnabled());
            // the kernel lets the listening socket go once the server thread has left accept
            for (int i = 0; i < 50; i++)
            {
                // While the old socket still accepts, the loop waits 100 ms and retries, up to 50
                // times; the first refused connect ends the wait.
                try (Socket late = new Socket("127.0.0.1", port)) { Thread.sleep(100); } catch (ConnectException e) { break; }
            }
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        } finally
        {
            // Disposed in finally so a failing assertion does not leave the window open.
            panel.dispose();
        }
    }
}
