// Stand-in for the profiler's host API: the host's own messages (JPResources.properties beside it).
package com.klg.jprobe;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class JPResourceManager
{
    private static final JPResourceManager INSTANCE = new JPResourceManager();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.klg.jprobe.JPResources");

    public static JPResourceManager getInstance()
    {
        return INSTANCE;
    }

    public String getString(String key)
    {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /**
     * A module's message as the user reads it: a message that begins with a host key, such as
     * "JPIEOpen4Write/path/to/file", is that key's text with the rest as its argument; the longest
     * key that fits wins. Other messages are already text.
     */
    public String resolve(String message)
    {
        String key = null;
        for (String candidate : bundle.keySet())
            if (message.startsWith(candidate) && (key == null || candidate.length() > key.length()))
                key = candidate;
        if (key == null)
            return message;
        return MessageFormat.format(bundle.getString(key), message.substring(key.length()));
    }
}
