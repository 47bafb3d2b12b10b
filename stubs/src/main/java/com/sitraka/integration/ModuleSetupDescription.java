// Stand-in for the profiler's host API: one setup field that the host shows for a module.
package com.sitraka.integration;

public class ModuleSetupDescription
{
    /** The key the value is stored under, the label shown beside it, the kind of control. */
    public final String key;
    public final String label;
    public final String type;

    public ModuleSetupDescription(String key, String label, String type)
    {
        this.key = key;
        this.label = label;
        this.type = type;
    }
}
