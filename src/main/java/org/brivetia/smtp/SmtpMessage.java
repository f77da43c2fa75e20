/*
 * Holds one received mail: sender and recipient, each split into a user and a domain part, plus
 * body text and headers by name, and renders it as a JSON object. SmtpRequestThread fills one
 * instance per DATA transaction and then queues it on the server. Only one recipient is kept,
 * because setToAddress overwrites both parts.
 */
package org.brivetia.smtp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class SmtpMessage
{
    private String to;
    private String from;
    private String to_domain;
    private String from_domain;
    private String body;
    /**
     * Keyed by header name, so a repeated header keeps only its last value.
     */
    private Hashtable<String,String> headers = new Hashtable<String,String>();

    public SmtpMessage()
    {

    }

    public void setToAddress(String address)
    {
        StringTokenizer st = new StringTokenizer(address, "@");
        this.to = st.hasMoreTokens() ? st.nextToken() : "";
        this.to_domain = st.hasMoreTokens() ? st.nextToken() : "";
    }

    public void setFromAddress(String address)
    {
        StringTokenizer st = new StringTokenizer(address, "@");
        this.from = st.hasMoreTokens() ? st.nextToken() : "";
        this.from_domain = st.hasMoreTokens() ? st.nextToken() : "";
    }

    public String getToUser()
    {
        return this.to;
    }

    public String getToDomain()
    {
        return this.to_domain;
    }

    public String getFromUser()
    {
        return this.from;
    }

    public String getFromDomain()
    {
        return this.from_domain;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public String getBody()
    {
        return this.body;
    }

    public void setHeader(String key, String value)
    {
        headers.put(key, value);
    }

    public Hashtable<String,String> getHeaders()
    {
        return headers;
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject jo = new JSONObject();
        // The address is rebuilt from its parts, so a message with no address set renders as
        // "null@null".
        jo.put("to", this.to + "@" + this.to_domain);
        jo.put("to_user", this.to);
        jo.put("to_domain", this.to_domain);
        jo.put("from", this.from + "@" + this.from_domain);
        jo.put("from_user", this.from);
        jo.put("from_domain", this.from_domain);
        jo.put("body", this.body);
        JSONObject headers_jo = new JSONObject();
        // Headers are copied into a nested object in Hashtable key order, not arrival order.
        Enumeration<String> ek = this.headers.keys();
        while (ek.hasMoreElements())
        {
            String key = ek.nextElement();
            headers_jo.put(key, this.headers.get(key));
        }
        jo.put("headers", headers_jo);
        return jo;
    }
}
