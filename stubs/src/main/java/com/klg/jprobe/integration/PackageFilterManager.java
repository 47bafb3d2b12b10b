// Stand-in for the profiler's host API: the store of package filters the user saved per module.
// This host keeps none, so no module gets a filter.
package com.klg.jprobe.integration;

public class PackageFilterManager
{
    private static final PackageFilterManager INSTANCE = new PackageFilterManager();

    public static PackageFilterManager getInstance()
    {
        return INSTANCE;
    }

    /** The filter stored for the module's name; null, as this host stores none. */
    public String getString(String moduleName)
    {
        return null;
    }
}
