// Stand-in for the profiler's host API: a named set of setup values for one module.
package com.sitraka.integration;

import java.util.HashMap;

public class Configuration
{
    private final HashMap values;

    public Configuration(String moduleName, String configName, HashMap values)
    {
        this.values = values;
    }

    public HashMap getSetupValues()
    {
        return values;
    }
}
