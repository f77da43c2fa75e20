/*
 * Builds the Swing window that configures, starts and stops a CoreServer and shows its log,
 * mounted applications and live sessions in four tabs. start_server copies the form fields into a
 * fresh CoreServer whose pluginChange and onRequest callbacks refresh the application and session
 * lists, and it points the server's log display at the Server Log tab. Buttons reach
 * actionPerformed through their action commands. Add Application is enabled only after a start,
 * because core stays null until then. Closing the window quits any running server and exits the
 * JVM.
 */
package org.brivetia.placebo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.brivetia.http.HttpRequest;
import org.brivetia.http.PlaceboSession;
import org.brivetia.util.JTextAreaOutputStream;

public class ControlPanel extends JFrame implements ActionListener
{
    private JTabbedPane tabbed;
    private JButton start_btn;
    private JButton stop_btn;
    private JButton add_plugin;
    private JTextField port_field;
    private JTextField root_field;
    private JTextField url_path;
    private JTextField url_class_name;
    private JCheckBox debug_field;
    private JCheckBox show_data_field;
    
    /**
     * Raw list models behind the two JLists; populatePluginList and populateSessions clear and
     * rebuild them on every refresh.
     */
    private DefaultListModel apps;
    private DefaultListModel sessions;

    private JTextAreaOutputStream log_output;
    private JTextArea log_box;
    
    private CoreServer core;
    
    private Properties global_settings;
    /**
     * Pairs of mount path and class name handed to the server after each start; may stay null.
     */
    private Hashtable<String, String> init_plugins;
    private BufferedImage placebo_icon;


    /**
     * Sets the default 520x340 size and places the window half that size from the screen centre,
     * e.g. on a 1920x1080 screen it lands at (700, 370).
     */
    public void centerWindow()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(520,340);
        this.setLocation(screen.width/2 - 260, screen.height/2 - 170);
    }

    /**
     * Tests for an exact match using the same integer halving as the two sizing methods, so a
     * window moved by even one pixel counts as not centred.
     */
    public boolean isCentered()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (this.getX() == (screen.width/2 - this.getWidth()/2) && this.getY() == (screen.height/2 - this.getHeight()/2))
            return true;
        return false;
    }

    /**
     * Widens the window to 820 for reading the log and recentres it the same way, hiding it during
     * the change so the move and resize appear as one step.
     */
    public void logSizeWindow()
    {
        this.setVisible(false);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(820,340);
        this.setLocation(screen.width/2 - 410, screen.height/2 - 170);
        this.setVisible(true);
    }

    public void setPort(int port)
    {
        this.port_field.setText(String.valueOf(port));
    }

    public void setDebug(boolean debug)
    {
        this.debug_field.setSelected(debug);
    }

    public void setShowData(boolean show_data)
    {
        this.show_data_field.setSelected(show_data);
    }

    public void setWebRoot(String webroot)
    {
        this.root_field.setText(webroot);
    }

    /**
     * Wraps a plugin component in a closable tab whose footer holds a Close Tab button that
     * removes exactly this wrapper panel from the tab pane.
     */
    public void addPanel(String title, Component panel)
    {
        JPanel plugin_pane = new JPanel(new BorderLayout());
        plugin_pane.add(panel, BorderLayout.CENTER);
        plugin_pane.setForeground(Color.WHITE);
        plugin_pane.setBackground(Color.GRAY);
        JButton close_button = new JButton("Close Tab");
        close_button.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                tabbed.remove(plugin_pane);
            }
        });
        JPanel holder = new JPanel(new BorderLayout())
        {
            // Draws only the icon, scaled to 24x24 near the left edge; super is not called, so the
            // footer's own background is not painted.
            public void paintComponent(Graphics g)
            {
                g.drawImage(placebo_icon, 2, 2, 24, 24, null);
            }
        };
        holder.add(close_button, BorderLayout.EAST);
        plugin_pane.add(holder, BorderLayout.PAGE_END);
        tabbed.addTab(title, null, plugin_pane, "");
    }

    /**
     * Rebuilds the list from the server's current plugin table, so the entries follow the
     * Hashtable's enumeration order, not the order of mounting.
     */
    public void populatePluginList()
    {
        apps.clear();
        Hashtable<String, PlaceboPlugin> plugins = core.getPlugins();
        Enumeration<String> e = plugins.keys();
        while (e.hasMoreElements())
        {
            String mount_path = e.nextElement();
            // Each entry shows the mount path, then " @" and the plugin's runtime class.
            apps.addElement(mount_path + " @" + plugins.get(mount_path).getClass().getName());
        }
    }

    public void populateSessions()
    {
        sessions.clear();
        Hashtable<String, PlaceboSession> core_sessions = core.getSessions();
        Enumeration<String> e = core_sessions.keys();
        while (e.hasMoreElements())
        {
            String session_id = e.nextElement();
            PlaceboSession session = core_sessions.get(session_id);
            sessions.addElement(session_id + " @" + session.getClientHostname() + " (" + session.peekLastRequest().getPath() + ")");
        }
    }

    public void setPlugins(Hashtable<String, String> init_plugins)
    {
        this.init_plugins = init_plugins;
    }

    public void setGlobalSettings(Properties global_settings)
    {
        this.global_settings = global_settings;
    }

    public ControlPanel()
    {
        super("Placebo Web Server");
        try 
        {
            // Reads the icon from the classpath; a failure is printed and construction continues
            // with placebo_icon left null.
            placebo_icon = ImageIO.read(getClass().getResourceAsStream("/www/placebo.png"));
        } catch (Exception e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
        }
        // Quits the server if one was started, then ends the whole process.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent)
            {
                if (core != null) core.quit();
                System.exit(0);
            }
        });



        tabbed = new JTabbedPane();

        JPanel init = new JPanel();
        init.setLayout(new BorderLayout());
        JPanel settings = new JPanel(new GridLayout(0,2,6,6));
        settings.setSize(50,100);
        JLabel port_label = new JLabel("Port:", SwingConstants.TRAILING);
        port_field = new JTextField(15);
        JLabel root_label = new JLabel("Web Root:", SwingConstants.TRAILING);
        root_field = new JTextField(15);
        JLabel debug_label = new JLabel("Debug:", SwingConstants.TRAILING);
        debug_field = new JCheckBox();
        JLabel show_data_label = new JLabel("Show Data:", SwingConstants.TRAILING);
        show_data_field = new JCheckBox();

        start_btn = new JButton("Start Server");
        // actionPerformed matches these action commands, not the button labels.
        start_btn.setActionCommand("start");
        start_btn.addActionListener(this);
        stop_btn = new JButton("Stop Server");
        stop_btn.setActionCommand("stop");
        stop_btn.addActionListener(this);
        // Only one of Start and Stop is enabled at a time; start_server and stop_server swap them.
        stop_btn.setEnabled(false);

        settings.add(port_label);
        settings.add(port_field);
        settings.add(root_label);
        settings.add(root_field);
        settings.add(debug_label);
        settings.add(debug_field);
        settings.add(show_data_label);
        settings.add(show_data_field);
        
        JPanel hb = new JPanel(new BorderLayout());
        JLabel heading = new JLabel("  PlaceboHTTP")
        {
            public void paintComponent(Graphics g)
            {
                // super paints the label text first, then the icon is drawn over the label's
                // top-left corner.
                super.paintComponent(g);
                g.drawImage(placebo_icon, 0, 0, null);
            }
        };
        heading.setFont(new Font(Font.MONOSPACED, Font.BOLD, 48));
        hb.add(heading, BorderLayout.PAGE_START);
        hb.add(settings, BorderLayout.PAGE_END);
        init.add(hb, BorderLayout.PAGE_START);

        JPanel buttons_box = new JPanel(new GridLayout(0,2,6,6));
        buttons_box.add(start_btn);
        buttons_box.add(stop_btn);
        init.add(buttons_box, BorderLayout.PAGE_END);

        // Tab order matters: start_server selects index 1, which must stay the Server Log tab.
        tabbed.addTab("Placebo Setup", null, init, "");

        log_box = new JTextArea();
        Font f = new Font(Font.MONOSPACED, Font.BOLD, 12);
        log_box.setFont(f);
        log_box.setForeground(Color.WHITE);
        log_box.setBackground(Color.BLACK);
        // This stream wraps log_box; start_server passes it, inside an autoflushing PrintStream,
        // to the server's logger.
        log_output = new JTextAreaOutputStream(log_box);
        JScrollPane log_scroller = new JScrollPane(log_box);
        log_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tabbed.addTab("Server Log", null, log_scroller, "");

        JPanel app_pane = new JPanel();
        app_pane.setLayout(new BorderLayout());
        
        JPanel app_list = new JPanel(new GridLayout(0,2,6,6));
        JLabel url_path_label = new JLabel("URL Path:", SwingConstants.TRAILING);
        url_path = new JTextField(15);
        JLabel url_class_name_label = new JLabel("Class Name:", SwingConstants.TRAILING);
        url_class_name = new JTextField(15);
        app_list.add(url_path_label);
        app_list.add(url_path);
        app_list.add(url_class_name_label);
        app_list.add(url_class_name);

        add_plugin = new JButton("Add Application");
        add_plugin.setActionCommand("add_plugin");
        add_plugin.addActionListener(this);
        // there is no server to add to until Start
        add_plugin.setEnabled(false);
        app_list.add(new JLabel());
        app_list.add(add_plugin);

        JPanel plugin_list = new JPanel(new BorderLayout());
        apps = new DefaultListModel();
        JList app_list_ui = new JList(apps);
        app_list_ui.setFont(f);
        JScrollPane app_scroller = new JScrollPane();
        app_scroller.getViewport().setView(app_list_ui);
        app_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        plugin_list.add(new JLabel("Active Applications", SwingConstants.LEFT), BorderLayout.PAGE_START);
        plugin_list.add(app_scroller, BorderLayout.CENTER);

        app_pane.add(app_list, BorderLayout.PAGE_START);
        app_pane.add(plugin_list, BorderLayout.CENTER);

        tabbed.addTab("Applications", null, app_pane, "");

        sessions = new DefaultListModel();
        JList session_list_ui = new JList(sessions);
        session_list_ui.setFont(f);
        JScrollPane sessions_scroller = new JScrollPane();
        sessions_scroller.getViewport().setView(session_list_ui);
        sessions_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tabbed.addTab("Active Sessions", null, sessions_scroller, "");
        
        
        this.add(tabbed);
        centerWindow();
        this.setVisible(true);
    }
    
    /**
     * Checks each command independently, but only one can match per event because each button has
     * its own command.
     */
    public void actionPerformed(ActionEvent ae)
    {
        if ("add_plugin".equals(ae.getActionCommand()))
        {
            this.core.addPlugin(this.url_path.getText(), this.url_class_name.getText());
        }
        
        if ("start".equals(ae.getActionCommand()))
        {
            start_server();
        }
        
        if ("stop".equals(ae.getActionCommand()))
        {
            stop_server();
        }
    }
    
    public void start_server()
    {
        start_btn.setEnabled(false);
        stop_btn.setEnabled(true);
        add_plugin.setEnabled(true);
        // A new CoreServer is built on every start, so form changes take effect at the next start;
        // the anonymous subclass ties its callbacks to this window's list refreshes.
        core = new CoreServer(global_settings, this)
        {
            public void pluginChange()
            {
                populatePluginList();
            }

            public void onRequest(HttpRequest request)
            {
                populateSessions();
            }
        };
        // Integer.valueOf throws NumberFormatException for a non-numeric port, after the buttons
        // above have already been switched.
        core.setPort(Integer.valueOf(port_field.getText()));
        core.setWebRoot(root_field.getText());
        core.setDebug(debug_field.isSelected());
        core.setShowData(show_data_field.isSelected());
        // Autoflush on println keeps the log tab current line by line.
        core.getPlaceboLogger().setDisplay(new PrintStream(log_output, true));
        // With debug on, the view jumps to Server Log, and a window still at its default centred
        // position is widened to show it.
        if (debug_field.isSelected())
        {
            tabbed.setSelectedIndex(1);
            if (this.isCentered() == true)
                logSizeWindow();
        }
        core.start();
        // The initial plugins are added only after core.start(), and again on each restart because
        // init_plugins is kept.
        if (this.init_plugins != null)
            core.addPlugins(init_plugins);
    }
    
    /**
     * The core object stays referenced after quit until the next start replaces it.
     */
    public void stop_server()
    {
        stop_btn.setEnabled(false);
        core.quit();
        start_btn.setEnabled(true);
    }

}
