// Stand-in for the profiler's host: its start. It does the host's part for one module from the
// command line: Run <ModuleClass> <values.properties> [activate|deactivate]
package com.klg.jprobe;

import com.klg.jprobe.integration.JPRunner;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ModuleSetupDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Run
{
    /** The bare path of the launcher. */
    public static String getLauncherCommand()
    {
        return JPRunner.getRunCommand();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: Run <ModuleClass> <values.properties> [activate|deactivate]");
            System.exit(2);
        }
        Module module = (Module) Class.forName(args[0]).newInstance();
        Properties values = new Properties();
        InputStream in = new FileInputStream(args[1]);
        try
        {
            values.load(in);
        }
        finally
        {
            in.close();
        }
        try
        {
            Configuration config = configure(module, new HashMap<Object, Object>(values),
                new File(args[1]).getName());
            if (args.length > 2 && args[2].equals("deactivate"))
                module.deactivate(config);
            else
                module.activate(config);
        }
        catch (IntegrationException e)
        {
            System.err.println(JPResourceManager.getInstance().resolve(e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Shows the module's setup fields and defaults, fills each field the values leave out with
     * its default (the text before '^'), and has the module build its configuration.
     */
    public static Configuration configure(Module module, HashMap values, String configName)
        throws IntegrationException
    {
        System.out.println(module.getVisibleName());
        Map defaults = module.getDefaultSetupValues()[0];
        for (ModuleSetupDescription field : module.getModuleSetupDescriptions())
        {
            String def = (String) defaults.get(field.key);
            System.out.println("  " + field.key + "\t" + field.label + "\t" + (def == null ? "" : def));
            if (!values.containsKey(field.key) && def != null)
                values.put(field.key, def.split("\\^", 2)[0].trim());
        }
        return module.createConfiguration(configName, values);
    }
}
