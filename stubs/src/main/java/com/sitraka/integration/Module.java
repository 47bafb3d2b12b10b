// Stand-in for the profiler's host API: the base class that every integration module extends.
package com.sitraka.integration;

/**
 * An integration module as the host loads it: created by class name with no arguments, asked for
 * its setup fields and defaults, then for a configuration, which it activates.
 */
public abstract class Module
{
    /** The host's handle on a loaded module; it gives the loader the module's bundle comes from. */
    public class Management
    {
        public ClassLoader getModuleLoader()
        {
            return Module.this.getClass().getClassLoader();
        }
    }

    private final Management management = new Management();

    public Module()
    {
    }

    public Management getManagement()
    {
        return management;
    }

    public abstract String getName();

    public abstract String getVisibleName();

    public abstract boolean doProductInstallsExist();

    public abstract ModuleSetupDescription[] getModuleSetupDescriptions();

    public abstract java.util.HashMap[] getDefaultSetupValues();

    public abstract Configuration createConfiguration(String name, java.util.HashMap values)
        throws IntegrationException;

    public abstract void activate(Configuration c) throws IntegrationException;

    public abstract void deactivate(Configuration c) throws IntegrationException;

    public abstract ModuleRunner getModuleRunner();

    /** Tags the host reads from a module; a module without any returns null. */
    public String[] getMetadata()
    {
        return null;
    }
}
