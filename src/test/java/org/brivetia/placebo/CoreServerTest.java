/*
 * Integration tests for CoreServer over loopback sockets, against a temporary web root shared by
 * two instances. The remote instance serves the same files plus a KeyStore plugin. Gateway files
 * in the root point the main instance at it, so proxying and conversion can be checked end to end.
 * The tests cover static files, zip archives, path escaping, plugin routing and errors, cookie
 * sessions and a headless start of main in a child JVM. All of them share one server pair, started
 * once and quit once.
 */
package org.brivetia.placebo;

import static org.brivetia.TestClient.body;
import static org.brivetia.TestClient.freePort;
import static org.brivetia.TestClient.get;
import static org.brivetia.TestClient.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.brivetia.http.HttpRequest;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CoreServerTest
{
    /**
     * A plugin that throws on every request, with HTML in the message. It checks that the error
     * page escapes the message and does not mention CoreServer.
     */
    public static class Failing implements PlaceboPlugin
    {
        public boolean startup(CoreServer core, String mount_point) { return true; }
        public void onRequest(HttpRequest hr) throws Exception { throw new IllegalStateException("broken <i>plugin</i>"); }
        public boolean shutdown() { return true; }
    }

    private static File root;
    private static CoreServer core, remote;
    private static int port, remote_port;

    static void write(File f, String text) throws Exception
    {
        // Creates missing parent directories first so nested paths like sub/index.html can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** Whether this JVM holds a file under the web root open. */
    static boolean isOpen(String name) throws Exception
    {
        // Linux only: each entry in /proc/self/fd is a link to what that descriptor has open, and
        // it is compared with the canonical path. Descriptors that vanish or cannot be read are
        // skipped.
        String path = new File(root, name).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            try
            {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path))
                    return true;
            } catch (java.io.IOException e) {}
        }
        return false;
    }

    /**
     * Only bind_address goes through the Properties; the port and web root are set afterwards, and
     * the server is started before returning.
     */
    static CoreServer startCore(int port, File root)
    {
        Properties settings = new Properties();
        settings.setProperty("bind_address", "127.0.0.1");
        CoreServer cs = new CoreServer(settings);
        cs.setPort(port);
        cs.setWebRoot(root.getPath());
        cs.start();
        return cs;
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        File top = Files.createTempDirectory("placebo").toFile();
        root = new File(top, "www");
        // secret.txt lies one level above the web root, for the path-escape check.
        write(new File(top, "secret.txt"), "outside the root");
        write(new File(root, "style.css"), "p { color: red; }");
        write(new File(root, "sub/index.html"), "<p>sub index</p>");
        write(new File(root, "d.json"), "{\"n\": 5, \"<b>\": 6}");
        // An archive with a top-level page and a nested index, served as if it were a directory.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(root, "site.zip")));
        zos.putNextEntry(new ZipEntry("page.html"));
        zos.write("<p>zipped page</p>".getBytes());
        zos.putNextEntry(new ZipEntry("sub/index.html"));
        zos.write("<p>zipped index</p>".getBytes());
        zos.close();
        remote_port = freePort();
        remote = startCore(remote_port, root);
        remote.addPlugin("/keys/", "org.brivetia.placebo.plugins.KeyStore");
        // The gateway files embed remote_port. p.ini proxies, bp.ini buffers a proxy of the remote
        // /keys/, and "j", which has no extension, turns remote JSON into an HTML table.
        write(new File(root, "p.ini"), "proxy_url=http://127.0.0.1:" + remote_port + "/");
        write(new File(root, "bp.ini"), "buffered_proxy_url=http://127.0.0.1:" + remote_port + "/keys/");
        write(new File(root, "j"), "json_to_html_url=http://127.0.0.1:" + remote_port + "/");
        port = freePort();
        core = startCore(port, root);
        // Mounted without a trailing slash; requests below "/clock/" still reach it.
        core.addPlugin("/clock", "org.brivetia.placebo.plugins.Clock");
        core.addPlugin("/keys/", "org.brivetia.placebo.plugins.KeyStore");
    }

    @AfterClass
    public static void tearDown()
    {
        // Both servers are quit after all tests, since they are shared.
        core.quit();
        remote.quit();
    }

    @Test
    public void servesStaticFilesInsideTheWebRootOnly() throws Exception
    {
        String css = get(port, "/style.css", "");
        assertTrue(css.startsWith("HTTP/1.0 200 OK"));
        assertEquals("text/css", header(css, "Content-Type"));
        assertEquals("p { color: red; }", body(css));
        assertEquals("<p>sub index</p>", body(get(port, "/sub/", "")));
        assertTrue(get(port, "/missing.html", "").startsWith("HTTP/1.0 404 Not Found"));
        // A ".." segment must not reach secret.txt above the root; it gets 404 and none of the
        // file's text.
        String outside = get(port, "/../secret.txt", "");
        assertTrue(outside.startsWith("HTTP/1.0 404 Not Found"));
        assertFalse(outside.contains("outside the root"));
    }

    @Test
    public void servesEntriesInsideArchives() throws Exception
    {
        assertEquals("<p>zipped page</p>", body(get(port, "/site.zip/page.html", "")));
        // A path ending in "/" inside the archive gives that folder's index.html.
        assertEquals("<p>zipped index</p>", body(get(port, "/site.zip/sub/", "")));
        assertTrue(get(port, "/site.zip/nope.html", "").startsWith("HTTP/1.0 404 Not Found"));
        // Serving entries must not leave the archive open.
        assertFalse(isOpen("site.zip"));
    }

    @Test
    public void iniGatewaysProxyAndConvert() throws Exception
    {
        // The path after the gateway file goes to the remote server, which sends d.json from the
        // same root with its content type.
        String proxied = get(port, "/p.ini/d.json?x=1", "");
        assertEquals("application/json", header(proxied, "Content-Type"));
        assertEquals("{\"n\": 5, \"<b>\": 6}", body(proxied));
        assertFalse(isOpen("p.ini"));
        // the rest of the path and the query reach the remote KeyStore
        get(port, "/bp.ini/set/?colour=blue", "");
        String buffered = get(port, "/bp.ini/get/", "");
        // The buffered gateway knows the length and sends Content-Length; the body is ASCII, so
        // the char count equals the byte count.
        assertEquals(String.valueOf(body(buffered).length()), header(buffered, "Content-Length"));
        assertEquals("blue", new JSONObject(body(buffered)).getString("colour"));
        String table = get(port, "/j/d.json", "");
        assertTrue(body(table).startsWith("<html><body><table"));
        // Keys and values become table cells, with "<b>" escaped to "&#60;b&#62;".
        assertTrue(body(table).contains(">n<td style=\"border-bottom: 1px dotted #999999;\">5</td>"));
        assertTrue(body(table).contains(">&#60;b&#62;<td style=\"border-bottom: 1px dotted #999999;\">6</td>"));
    }

    @Test
    public void pluginsAnswerBelowTheirMountPoint() throws Exception
    {
        String clock = get(port, "/clock/some/where?x=1", "");
        String session_id = header(clock, "Set-Cookie").replace("PLACEBO_SESSIONID=", "").replace(";", "");
        assertTrue(body(clock).contains("Current Time/Date: "));
        assertTrue(body(clock).contains("Your Session key is " + session_id + "<br />"));
        assertTrue(body(clock).contains("local request path = '&#47;some&#47;where'"));
        // Markup in the path must not come back unescaped.
        assertFalse(get(port, "/clock/<i>x</i>", "").contains("<i>"));

        // the longest mount point wins over /keys/
        core.addPlugin("/keys/deep/", "org.brivetia.placebo.plugins.Clock");
        assertTrue(body(get(port, "/keys/deep/", "")).contains("Current Time/Date"));
        core.removePlugin("/keys/deep/");

        // A mount point with no slashes still answers "/broken/x".
        core.addPlugin("broken", Failing.class.getName());
        String failed = body(get(port, "/broken/x", ""));
        assertTrue(failed.contains("Placebo Plugin Subsystem - Exception</h2><h3 style=\"color: #aa0000;\">java&#46;lang&#46;IllegalStateException"));
        assertFalse(failed.contains("<i>"));
        assertFalse(failed.contains("CoreServer"));
        core.removePlugin("broken");
        assertTrue(get(port, "/broken/x", "").startsWith("HTTP/1.0 404 Not Found"));

        core.addPlugin("/none/", "org.brivetia.NoSuchPlugin");
        assertFalse(core.getPlugins().containsKey("/none/"));
    }

    @Test
    public void keyStoreSetsAndGetsFlatAndNested() throws Exception
    {
        get(port, "/keys/set/?a=1&b=two%20words", "");
        get(port, "/keys/set/x/y/?c=3", "");
        // Query values are URL-decoded ("two%20words"), and a path below set/ nests the keys:
        // x/y/?c=3 stores {"x":{"y":{"c":"3"}}}.
        JSONObject all = new JSONObject(body(get(port, "/keys/get/", "")));
        assertEquals("two words", all.getString("b"));
        assertEquals("3", all.getJSONObject("x").getJSONObject("y").getString("c"));
        String nested = get(port, "/keys/get/x/y/", "");
        assertEquals("application/json", header(nested, "Content-Type"));
        assertEquals("{\"c\":\"3\"}", body(nested));
        // A path ending at a plain value returns just that value, not JSON.
        assertEquals("1", body(get(port, "/keys/get/a/", "")));
        // A missing key gives the plugin error page.
        assertTrue(body(get(port, "/keys/get/missing/", "")).contains("Plugin Subsystem - Exception"));
    }

    @Test
    public void cookieSessionsAreKeptOrRenewed() throws Exception
    {
        String first = get(port, "/clock/", "");
        String cookie = header(first, "Set-Cookie");
        String session_id = cookie.substring("PLACEBO_SESSIONID=".length(), cookie.length() - 1);
        // The session cookie is found among other cookies, and a known session gets no new
        // Set-Cookie.
        String again = get(port, "/clock/", "Cookie: other=1; PLACEBO_SESSIONID=" + session_id + "\r\n");
        assertNull(header(again, "Set-Cookie"));
        assertTrue(body(again).contains("Your Session key is " + session_id + "<br />"));
        assertEquals(session_id, core.getSessions().get(session_id).getSessionId());

        // An unknown id is replaced with a fresh session rather than adopted.
        String unknown = get(port, "/clock/", "Cookie: PLACEBO_SESSIONID=unknownid\r\n");
        assertNotEquals(null, header(unknown, "Set-Cookie"));
        assertFalse(header(unknown, "Set-Cookie").contains("unknownid"));
        assertNull(header(get(port, "/favicon.ico", ""), "Set-Cookie"));
    }

    @Test
    public void mainWithoutDisplayRunsTheServerAlone() throws Exception
    {
        int main_port = freePort();
        File settings = new File(root.getParentFile(), "headless.properties");
        write(settings, "port=" + main_port + "\nweb_root=" + root.getPath() + "\nbind_address=127.0.0.1\n/time/=org.brivetia.placebo.plugins.Clock\n");
        // A child JVM with the same classpath and java.awt.headless=true runs main without a
        // window; its output is discarded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "org.brivetia.placebo.CoreServer", settings.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try
        {
            String response = get(main_port, "/time/", "");
            // the plugins are added just after the server starts listening
            for (int i = 0; i < 50 && !response.contains("Current Time/Date"); i++)
            {
                Thread.sleep(100);
                response = get(main_port, "/time/", "");
            }
            // The plugin sees the local path "/" escaped as "&#47;".
            assertTrue(body(response).contains("local request path = '&#47;'"));
            assertEquals("p { color: red; }", body(get(main_port, "/style.css", "")));
        } finally
        {
            p.destroy();
        }
    }
}
