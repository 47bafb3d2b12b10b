// Stand-in for the profiler's host API: the host's process environment. Variables set here are
// passed to every process the host starts after, until the original environment is restored.
package com.klg.jprobe;

import java.util.HashMap;
import java.util.Map;

public class SystemInterface
{
    private static final Map<String, String> changed = new HashMap<String, String>();

    public static void setenv(String name, String value)
    {
        changed.put(name, value);
    }

    /** The variables set since start-up, as the host's processes get them. */
    public static Map<String, String> getChangedEnvironment()
    {
        return changed;
    }
}
