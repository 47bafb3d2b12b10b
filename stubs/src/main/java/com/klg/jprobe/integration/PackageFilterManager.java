// Stand-in for the profiler's host API: the store of package filters the user saved per module.
// This host keeps none, so no module gets a filter.
package com.klg.jprobe.integration;

import java.util.HashMap;
import java.util.Map;

public class PackageFilterManager
{
    private static final PackageFilterManager INSTANCE = new PackageFilterManager();

    private final Map<String, String> filters = new HashMap<String, String>();

    public static PackageFilterManager getInstance()
    {
        return INSTANCE;
    }

    /** The filter stored for the module's name; null when none is. */
    public String getString(String moduleName)
    {
        return filters.get(moduleName);
    }
}
