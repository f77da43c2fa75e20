/*
 * Checks that PlaceboLogger prints 20000 queued lines whole and in order to an in-memory stream,
 * and that threads nested in it are daemons.
 */
package org.brivetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PlaceboLoggerTest
{
    @Test
    public void everyLineIsPrintedWholeByADaemonThread() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PlaceboLogger logger = new PlaceboLogger(new PrintStream(out, true));
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            // Only threads whose class is nested in PlaceboLogger are checked.
            if (t.getClass().getEnclosingClass() == PlaceboLogger.class)
                assertTrue(t.isDaemon());
        }
        for (int i = 0; i < 20000; i++)
            logger.logln("job", "line " + i);
        String[] lines = new String[0];
        // Polls every 100 ms, for about five seconds at most, until all lines arrive.
        for (int i = 0; i < 50 && lines.length < 20000; i++)
        {
            Thread.sleep(100);
            lines = out.toString().split("\n");
        }
        assertEquals(20000, lines.length);
        // Line i must end with the padded job tag and its own number, so no line is split or
        // reordered.
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], lines[i].endsWith("> [ job              ] line " + i));
    }
}
