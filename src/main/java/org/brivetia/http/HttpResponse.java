/*
 * Holds a reply's status, content type and body, kept either as a byte array or as an InputStream.
 * Every body setter funnels into setBytes or setData(InputStream), which decide the form writeData
 * sends and the length that sendResponse turns into Content-Length unless it is -1.
 */
package org.brivetia.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * What is sent back for one request: a status, a content type and a body. A body held in memory
 * or read from a file is sent with its length; a stream set with setData is sent as it comes.
 */
public class HttpResponse
{
    /**
     * Maps an extension to a MIME type; getContentTypeFor looks it up in lowercase.
     */
    private static Hashtable<String,String> content_types = new Hashtable<String,String>();
    static
    {
        content_types.put("html", "text/html");
        content_types.put("htm", "text/html");
        content_types.put("css", "text/css");
        content_types.put("js", "application/javascript");
        content_types.put("json", "application/json");
        content_types.put("txt", "text/plain");
        content_types.put("xml", "text/xml");
        content_types.put("png", "image/png");
        content_types.put("jpg", "image/jpeg");
        content_types.put("jpeg", "image/jpeg");
        content_types.put("gif", "image/gif");
    }

    private String response_code;
    private String content_type;
    private byte[] data;
    private InputStream data_stream;
    private long length;

    public HttpResponse()
    {
        this.response_code = "200 OK";
        this.content_type = "text/html";
        this.data = new byte[0];
        this.length = 0;
    }

    public static String getContentTypeFor(String name)
    {
        // The text after the last "." is the extension, so "style.CSS" gives text/css. A name with
        // no dot is looked up whole, so "README" and unknown extensions like "a.gz" get
        // application/octet-stream.
        String type = content_types.get(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
        if (type == null)
            return "application/octet-stream";
        return type;
    }

    public void setResponseCode(String response_code)
    {
        this.response_code = response_code;
    }

    public String getResponseCode()
    {
        return this.response_code;
    }

    public String getContentType()
    {
        return this.content_type;
    }

    /**
     * The body's length in bytes, or -1 when the body is a stream of unknown length.
     */
    public long getLength()
    {
        return this.length;
    }

    private void setBytes(byte[] data, String content_type)
    {
        this.data = data;
        this.data_stream = null;
        this.length = data.length;
        this.content_type = content_type;
    }

    public void setData(String html)
    {
        // getBytes uses the platform default charset, and the length counts bytes, not chars.
        setBytes(html.getBytes(), "text/html");
    }

    public void setData(JSONObject json)
    {
        setBytes(json.toString().getBytes(), "application/json");
    }

    public void setData(File file) throws IOException
    {
        // The file is opened as a stream, then the length is put back from the file so a
        // Content-Length is still sent; the order matters because setData(InputStream) sets -1.
        setData(new FileInputStream(file), getContentTypeFor(file.getName()));
        this.length = file.length();
    }

    public void setData(InputStream is, String content_type)
    {
        this.data_stream = is;
        // -1 means unknown length, so no Content-Length header is sent; the stream takes
        // precedence over any earlier byte data.
        this.length = -1;
        this.content_type = content_type;
    }

    public void setData(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        // The connection's content type may be null, in which case sendResponse writes no
        // Content-Type.
        setData(connection.getInputStream(), connection.getContentType());
    }

    public void setBufferedData(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        setBufferedData(connection.getInputStream(), connection.getContentType());
    }

    public void setBufferedData(InputStream is, String content_type) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads the whole stream into memory and closes it, so the length is known.
        is.transferTo(baos);
        is.close();
        setBytes(baos.toByteArray(), content_type);
    }

    public void writeData(OutputStream os) throws IOException
    {
        if (this.data_stream != null)
        {
            // The stream is copied and closed, so it can be sent only once.
            this.data_stream.transferTo(os);
            this.data_stream.close();
        } else
        {
            os.write(this.data);
        }
    }
}
