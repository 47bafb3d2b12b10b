// Stand-in for the profiler's host API: the modules' shared message lookup. Every module loads
// its own bundle before it reads from it, so the last bundle loaded is the one looked in.
package com.sitraka.integration;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager
{
    private static ResourceBundle current;

    public static void loadBundle(String baseName, ClassLoader loader)
    {
        current = ResourceBundle.getBundle(baseName, java.util.Locale.getDefault(), loader);
    }

    /** The text for the key in the current bundle; the key itself when it is not there. */
    public static String getString(String key)
    {
        try
        {
            return current.getString(key);
        }
        catch (MissingResourceException | NullPointerException e)
        {
            return key;
        }
    }

    /** The text for the key with {0} (and {1}...) filled from the arguments. */
    public static String getStringFormatted(String key, String[] args)
    {
        return MessageFormat.format(getString(key), (Object[]) args);
    }

    public static String getStringFormatted(String key, String arg)
    {
        return getStringFormatted(key, new String[] {arg});
    }
}
