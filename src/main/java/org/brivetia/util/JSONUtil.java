/*
 * Renders JSON text as nested HTML tables. The stream overload reads the whole input and wraps the
 * result in an html/body page. The string overload picks the array or object parser by the first
 * non-blank character. The two json2table overloads call each other for nested values, so nesting
 * depth becomes table nesting, and every key and scalar value passes through htmlEntityEncode.
 */
package org.brivetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    public static String htmlEntityEncode(String str)
    {
        StringBuilder sb = new StringBuilder(str.length());
        int len = str.length();
        for(int i=0;i<len;i++)
        {
            char c = str.charAt(i);
            // Only ASCII letters and digits pass through; every other char becomes a decimal
            // reference, e.g. "a<b" gives "a&#60;b" and a space gives "&#32;". Chars outside the
            // BMP are encoded one UTF-16 unit at a time.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                sb.append(c);
            } else {
                sb.append("&#").append((int) c).append(";");
            }
        }
        return sb.toString();
    }
    
    public static InputStream json2html(InputStream jsonStream) throws Exception
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int x;
            // Reads one byte at a time until -1, then closes the caller's stream.
            while((x = jsonStream.read()) > -1)
            {
                baos.write(x);
            }
            jsonStream.close();
            // Both decoding and encoding use the default charset; if the text starts with neither
            // "[" nor "{", the nested call gives null and the page body reads "null".
            String html = "<html><body>" + json2html(new String(baos.toByteArray())) + "</body></html>";
            baos.reset();
            return new ByteArrayInputStream(html.getBytes());
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
            throw e;
        }
    }

    public static String json2html(String json) throws Exception
    {
        // Leading whitespace is ignored; any other input, such as a bare 42, returns null without
        // parsing.
        if (json.trim().startsWith("["))
        {
            return json2table(new JSONArray(json));
        } else if (json.trim().startsWith("{"))
        {
            return json2table(new JSONObject(json));
        } else {
            return null;
        }
    }

    public static String json2table(JSONArray json) throws Exception
    {
        String output = "<table cellpadding=\"4\">";
        for(int x=0; x < json.length(); x++)
        {
            // One row per array element; an object or array element becomes an inner table inside
            // that cell.
            output = output + "<tr><td style=\"border-bottom: 1px dashed #999999;\">";
            Object value = json.get(x);
            if (value != null)
            {
              if (value instanceof JSONObject)
              {
                  output = output + json2table((JSONObject) value);
              } else if (value instanceof JSONArray)
              {
                  output = output + json2table((JSONArray) value);
              } else {
                  output = output + htmlEntityEncode(json.getString(x));
              }
            }
            output = output + "</td></tr>";
        }
        output = output + "</table>";
        return output;
    }

    public static String json2table(JSONObject json) throws Exception
    {
        String output = "<table cellspacing=\"0\" cellpadding=\"4\" style=\"border-color: #000000; border-style: solid; border-width: 1px; background-color: #FFFFFF; color: #000000;\">\r\n";
        // When getNames gives null, as for an object with no keys, the table has no header row, so
        // "{}" renders as an empty table.
        String[] keys = JSONObject.getNames(json);
        if (keys != null)
        {
            output = output + "<tr style=\"background-color: #AAAAAA; color: #000000;\"><th>KEY</th><th>VALUE</th></tr>";
            for(int x=0; x < keys.length; x++)
            {
                Object value = json.get(keys[x]);
                String objString = "";
                if (value != null)
                {
                    if (value instanceof JSONObject)
                    {
                        objString = json2table((JSONObject) value);
                    } else if (value instanceof JSONArray) {
                        objString = json2table((JSONArray) value);
                    } else {
                        objString = htmlEntityEncode(json.getString(keys[x]));
                    }
                }
                // One row per key: the encoded key in the left cell, and the encoded scalar or
                // nested table in the right.
                output = output + "<tr><td style=\"border-bottom: 1px dotted #999999; border-right: 1px dotted #999999; vertical-align: text-top;\">"
                                 + htmlEntityEncode(keys[x])
                                 + "<td style=\"border-bottom: 1px dotted #999999;\">"
                                 + objString
                                 + "</td></tr>";
            }
        }
        output = output + "</table>";
        return output;
    }
}
