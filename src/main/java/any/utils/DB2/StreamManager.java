/*
 * Drains one input stream on its own thread and keeps every line it reads. Call start(), then
 * join() the thread before calling getOutputLines(). The list is filled only by run(), and only
 * that join makes it complete and visible to the reading thread.
 */
package any.utils.DB2;

import any.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread that reads a stream to its end, line by line in the given encoding.
 */
public class StreamManager extends Thread {

    private InputStream stream;

    private String encoding;

    private List outputLines = new ArrayList();

    public StreamManager(InputStream stream, String encoding, String name)
    {
        super(name);
        this.stream = stream;
        this.encoding = encoding;
    }

    public void run()
    {
        try {
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException, so it is logged like a read failure and no lines are kept.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                outputLines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // A failure mid-stream keeps the lines read so far; the thread name given to the
            // constructor identifies the stream in the warning.
            Logger.getInstance().warn("Can't read the " + getName() + " stream: " + e.getMessage());
        }
    }

    /**
     * @return the lines read, once the thread has ended
     */
    public List getOutputLines()
    {
        return outputLines;
    }
}
