/*
 * An OutputStream that appends written bytes as text to a Swing JTextArea and moves the caret to
 * the end after each write, so the newest text stays in view. Wrapped in a PrintStream it can
 * serve as a debug stream, for example through the server's setDebugStream. flush does nothing
 * because each write goes straight into the area.
 */
package org.brivetia.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;

public class JTextAreaOutputStream extends OutputStream
{  
    private JTextArea area;

    public JTextAreaOutputStream()
    {
        area = new JTextArea();
    }

    public JTextAreaOutputStream(JTextArea area)
    {
        this.area = area;
    }

    public JTextArea getJTextArea()
    {
        return this.area;
    }

    @Override
    public void flush()
        throws IOException
    {
        
    }

    @Override
    public void write(byte[] b)
        throws IOException
    {
        // Each call decodes its bytes on its own with the default charset.
        area.append(new String(b));
        area.setCaretPosition(area.getDocument().getLength());
    }

    @Override
    public void write(byte[] b, int off, int len)
        throws IOException
    {
        area.append(new String(b, off, len));
        area.setCaretPosition(area.getDocument().getLength());
    }

    @Override
    public void write(int b)
        throws IOException
    {
        // The byte value maps directly to a char, e.g. 65 appends "A".
        area.append(String.valueOf((char) b));
        area.setCaretPosition(area.getDocument().getLength());
    }
}
