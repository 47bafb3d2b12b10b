/*
 * Connects a profiler launcher to an application server installation whose scripts sit in a bin
 * directory under a configured home. The setup methods describe the fields a user fills in and
 * check that the required ones are present. activate then validates the install, finds the
 * server's JVM by running a helper script, and runs the launcher in export mode to produce a
 * settings file and an environment string. A WASRunner thread uses that output to stop the server,
 * write a Jacl config file, apply the settings through wsadmin, restart the server and then clean
 * up. The static isUnix flag picks .sh or .bat scripts and /bin/sh or cmd.exe throughout.
 */
import com.klg.jprobe.JPApplication;
import com.klg.jprobe.JPResourceManager;
import com.klg.jprobe.integration.IntegrationUtilities;
import com.klg.jprobe.integration.JPRunner;
import com.klg.jprobe.integration.PackageFilterManager;
import com.klg.jprobe.util.OSUtilities;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ModuleRunner;
import com.sitraka.integration.ModuleSetupDescription;
import com.sitraka.integration.ResourceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

/**
 *  This module manages integration with WebSphere Application Server 5.0.
 */
public class WS50Module extends Module {
    /**
     * Every method that reads a string loads this bundle through the module loader first, so each
     * lookup works whichever entry point is called first.
     */
    private static final String BUNDLE_NAME = "WS50Module";

    /**
     * Both temp files are written into the J2EE user directory under these fixed names, so each
     * activation overwrites the files left by the one before.
     */
    private static String TEMP_JPL_FILENAME = "was_integration.jpl";
    private static String TEMP_WAS_UPDATE_CONFIG_FILENAME = "was_update_config.jacl";
    /**
     * Read once at class load; it decides script suffixes, shell commands and whether a wsadmin
     * wrapper is needed.
     */
    private static boolean isUnix = OSUtilities.isUnix;

    public WS50Module() {
        super();
    }

    /**
     *  Returns the name of the third party product that this module integrates
     *  with JProbe
     *
     */
    public String getName() {
        // This name also keys the package filter lookup in getDefaultSetupValues and is stored in
        // every Configuration this module creates.
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }

    /**
     *  Returns the name as it should appear in all visible places. For example,
     *  "WebSphere Application Server" is a possible return value.
     *
     */
    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }

    /**
     *  Returns <code>true</code> if this module can run on this installation of
     *  JProbe.
     *
     */
    public boolean doProductInstallsExist() {
        return true;
    }

    /**
     *  Returns an array of objects describing the information needed from users
     *  to configure this module.
     *
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        // The five keys are the ones read back through JPRunner.getValue in activate;
        // createConfiguration requires only home, server and jpl, while joptions and domain may be
        // empty.
        ModuleSetupDescription msd[] = new ModuleSetupDescription[5];
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        msd[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
        msd[1] = new ModuleSetupDescription("server", ResourceManager.getString("Module.Server"), JPRunner.CLASS_STRING);
        msd[2] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
        msd[3] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);
        msd[4] = new ModuleSetupDescription("domain", ResourceManager.getString("Module.StartupScript.Params"), JPRunner.CLASS_STRING);
        return msd;
    }

    /**
     *  Templates for the module setup dialogs. These can appear as drop down
     *  items in the module setup dialog. The Map keys can be any of the Strings
     *  returned in the ModuleSetupDescription, plus the special keys "help"
     *  (the name of the help page), "noQuotes" and "filter" (which specifies
     *  a package filter).
     *
     */
    public HashMap[] getDefaultSetupValues() {
        HashMap maps[] = new HashMap[1];
        maps[0] = new HashMap();
        // The home example follows the platform so the hint matches the path style the user will
        // type.
        if (isUnix)
            maps[0].put("home", " ^(ex. /usr/WebSphere/AppServer)");
        else
            maps[0].put("home", " ^(ex. C:\\WebSphere\\AppServer)");
        maps[0].put("server", " ^(ex. server1)");
        maps[0].put("domain", " ^(ex. -nowait -trace -timeout <time>)");
        maps[0].put("help", "WS50Module.html");
        maps[0].put("noQuotes", "true");
        // A filter is offered only when one is stored under this module's name and it is not an
        // empty string.
        String filter = PackageFilterManager.getInstance().getString(getName());
        if (filter != null && !filter.equals("")) {
            maps[0].put("filter", filter);
        }
        return maps;
    }

    /**
     *  Create a new unique configuration with the given name and setup
     *
     */
    public Configuration createConfiguration(String name, HashMap setup) throws IntegrationException {
        // A null or empty map is rejected before anything else, and then each required key is
        // checked in turn with its own message.
        if (setup == null || setup.isEmpty()) {
            throw new IntegrationException("JPIENoSetup");
        }
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), setup);
        JPRunner.checkNull("server", ResourceManager.getString("Module.Server.NULL"), setup);
        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), setup);

        return new Configuration(getName(), name, setup);
    }

    /**
     *  Start the application.
     *
     */
    public void activate(Configuration config) throws IntegrationException {
        IntegrationUtilities.LOG.finest("Entering WS50Module.activate");
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        // The home directory must exist, and its bin subdirectory is checked next, before any
        // external process is started.
        File prod_home = new File(JPRunner.getValue(config, "home"));
        if (!prod_home.exists())
            throw new IntegrationException("JPIEProductDir");
 
        // The launcher's settings file and the wsadmin config file both go into this directory.
        String j2eeUserDir=IntegrationUtilities.getJ2EEUserDirectory();
        File startdir = new File(j2eeUserDir);  

        // Check for bin directory
        File bindir = new File(prod_home, "bin");
        if (!bindir.exists())
            throw new IntegrationException("JPIEMissingDirbin");

        // Get the parameters for running
        String servername = JPRunner.getValue(config, "server");

        // Validate bin/java
        String productJavaHome = getWASJavaHome( bindir );
        // If the helper script cannot run, the JVM is assumed to be bundled with the server; for
        // example, home /opt/as gives /opt/as/java/bin/java on Unix.
        if (productJavaHome == null)
            productJavaHome = prod_home.getAbsolutePath() + "/java";
        File javaexe = new File( productJavaHome + "/bin",  "java" +  ( isUnix ? "" : ".exe") );
        IntegrationUtilities.LOG.info("Path of WAS JVM :"+javaexe.getAbsolutePath());
        if (!javaexe.isFile())
            throw new IntegrationException(ResourceManager.getString("Module.InvalidJava"));

        // Validate bin script
        File script = new File(bindir, "startServer" + ((isUnix) ? ".sh" : ".bat"));
        // The message is the error code with the script's absolute path appended.
        if (!script.isFile())
            throw new IntegrationException("JPIEMissingScript" + script.getAbsolutePath());
        // Get the domain parameter
        String domain_params = JPRunner.getValue(config, "domain");
        // An empty string becomes null, so WASRunner adds no extra start arguments instead of
        // parsing an empty string.
        if (domain_params != null && domain_params.equals(""))
            domain_params = null;
        // Get the install dir
        String install_dir = JPApplication.getJProbeInstallDirectory();

        // This will contain the jpl settings to merge from the AS config
        File jplFile = new File(startdir, TEMP_JPL_FILENAME);

        // Process JProbe options for export
        String javaOpts = JPRunner.getValue(config, "joptions");
        String[] javaoptions = null;
        if (javaOpts != null && !javaOpts.equals("")) {
            javaoptions = IntegrationUtilities.parseArguments(javaOpts);
        }
        String[] common_opts = JPRunner.getCommonOptionsArray(this, config, true);

        // The returned string is the launcher's stdout and carries the environment entries that
        // WASRunner writes into the Jacl config.
        String env = exportJPL(common_opts, javaexe, jplFile, javaoptions);

        if (env != null) {
            File config_file = new File(startdir, TEMP_WAS_UPDATE_CONFIG_FILENAME);
            // The thread does the stop, update, start and clean steps. activate returns at once
            // unless it runs from the command line, where it joins the thread so the process does
            // not end before cleanup; an interrupt just ends the wait.
            Thread waswrapper = new WASRunner(bindir, config_file, servername, install_dir, env, jplFile, domain_params);
            waswrapper.start();

            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            JPRunner.handleExceptionMsg(ResourceManager.getString("Module.ServerStartMsg"), 3);
            if (JPRunner.isCommandline()) {
                try {
                    waswrapper.join();
                } catch (InterruptedException e) {
                }
            }
        }
        IntegrationUtilities.LOG.finest("Leaving WS50Module.activate");
    }

    /**
     *  Prepares the JPL to be merged with the WAS server JPL by running the
     *  launcher in export mode. Returns the exported environment.
     *
     */
    private String exportJPL(String[] jpoptions, File was_exe, File outputjpl, String[] appoptions)
            throws IntegrationException {
        IntegrationUtilities.LOG.finest("Entering WS50Module.exportJPL");
        IntegrationUtilities.ProcOutput output = null;

        ArrayList al = new ArrayList( jpoptions.length + 4);

        String connectionFilePrefix = "-jp_connection_file=";
        String exitPromptPrefix = "-jp_exit_prompt=";
        // This rewrites the caller's array in place. It strips quotes from the connection file
        // option, so -jp_connection_file="/tmp/a.jpc" becomes -jp_connection_file=/tmp/a.jpc, and
        // it forces any exit prompt option to never.
        for (int i = 0; i < jpoptions.length; i++) {
            if (jpoptions[i].startsWith(connectionFilePrefix + "\"") && jpoptions[i].endsWith("\"")) {
                jpoptions[i] = connectionFilePrefix + jpoptions[i].substring(connectionFilePrefix.length() + 1, jpoptions[i].length() - 1);
            } else if (jpoptions[i].startsWith(exitPromptPrefix)) {
                jpoptions[i] = exitPromptPrefix + "never";
            }
        }
        // Argument order is the launcher command, the common options, the server JVM and export
        // targets, and then the application's own Java options last.
        al.add(JPRunner.getRunCommand());
        al.addAll( Arrays.asList(jpoptions));
        al.add("-jp_java=" + was_exe.getAbsolutePath());
        al.add("-jp_export_settings=" + outputjpl.getAbsolutePath());
        al.add("-jp_export_env=c");
        al.add("-jp_exit_value=launcher");
        al.add("-jp_engine_jpl_env=true");

        // Process JProbe options for running app
        if (appoptions != null && appoptions.length > 0) {
            for (int i = 0; i < appoptions.length; i++)
                al.add( appoptions[i] );
        }
        // The launcher runs with the module home as its working directory. A null result or null
        // stdout becomes an exception, preferring the process error message when there is one.
        output = IntegrationUtilities.runProcessAndWait( (String[])al.toArray(new String[al.size()]), getModuleHome(), true);
        if (output == null) {
            throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
        } else if (output.stdout == null) {
            if (output.errorMessage == null)
                throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
            else
                throw new IntegrationException(output.errorMessage);
        }

        IntegrationUtilities.LOG.finest("Leaving WS50Module.exportJPL");
        return output.stdout;
    }

    /**
     * This directory holds the helper scripts copied or referenced here: printJavaHome,
     * wsAdminWrapper.sh and jpUpdateConfig.jacl.
     */
    private File getModuleHome() {
        return new File(JPApplication.getJProbeInstallDirectory(), "modules/IBM-WebSphere/5.0");
    }


    /**
     * There is nothing to stop here; cleanup of the server configuration is done by WASRunner once
     * the server has been started.
     */
    public void deactivate(Configuration config) throws IntegrationException {
    }
    public ModuleRunner getModuleRunner() {
        return null;
    }

    public String[] getMetadata() {
        return new String[] {"tier1"};
    }

    /**
     *  Obtains the value of the JAVA_HOME variable as defined in the WAS
     * startup script. Will return null if it cannot figure this out
     * for some reason.
     */
    private String getWASJavaHome(File bindir) {
        IntegrationUtilities.LOG.finest("Entering WS50Module.getWASJavaHome");
        String suffix = isUnix ? ".sh" : ".bat";
        String filename = "printJavaHome" + suffix;
        File modScript = new File(getModuleHome(), filename);
        File userScript = null;
        try {
            // The helper is copied into the bin directory under a temp name, so it runs with bin
            // as its working directory and can be invoked by its bare file name. If the copy
            // fails, the method returns null and activate falls back to the home/java path.
            userScript = File.createTempFile("jpr", suffix, bindir);
            IntegrationUtilities.copy(modScript, userScript);
        } catch ( IOException e ) {
            IntegrationUtilities.LOG.log( Level.SEVERE, e.getMessage(), e);
            return null;
        }
        IntegrationUtilities.LOG.info("Temp Java Home Script file path :"+userScript.getAbsolutePath());
        String[] cmd;
        if (isUnix) {
            cmd = new String[] { "/bin/sh", userScript.getName() };
        } else {
            cmd = new String[] { "cmd.exe", "/c", userScript.getName() };
        }

        // The temp script is deleted once the process ends, whether or not it produced output.
        IntegrationUtilities.ProcOutput output = IntegrationUtilities.runProcessAndWait( cmd, bindir, false);
        userScript.delete();
        IntegrationUtilities.LOG.finest("Leaving WS50Module.getWASJavaHome");
        // stdout is returned unchanged and used directly as the java home directory.
        return output == null ? null : output.stdout;
    }

    /**
     *  Stops the server, applies the JProbe settings to its configuration,
     *  starts it again and cleans up the settings afterwards.
     *
     */
    class WASRunner extends Thread
    {
	/**
	 * All fields are set once by the constructor and read only by this thread and its cleanup
	 * hook.
	 */
	private File     wasBinDir;
        private String   serverName;
        private String   jprobeHome;
        private String   env;
        private File     configFile;
        private File     jplFile;
        private String   startupScriptParameters;
        /**
         * These values are passed to jpUpdateConfig.jacl as its -action argument: one applies the
         * settings and the other removes them.
         */
        private static final String UPDATE = "update";
        private static final String CLEAN = "clean";

	public WASRunner(File bindir, File config_file, String server, String jphome,
                         String env, File jplfile, String domain_params) {
            wasBinDir = bindir;
	    serverName = server;
	    jprobeHome = jphome;
            this.env = env;
            // The fixed thread name makes this worker easy to find in thread dumps and logs.
            setName( "WASRunner" );
            configFile = config_file;
            jplFile = jplfile;
            startupScriptParameters = domain_params;
	}

	public void run()
	{
            IntegrationUtilities.LOG.finest("Entering WS50Module.WASRunner.Run");
            final File stopscript = new File(wasBinDir, isUnix ? "stopServer.sh" : "stopServer.bat");
            // The server is stopped before wsadmin runs, because wsadmin is invoked with -conntype
            // NONE and edits the configuration without a server connection.
            JPRunner.executeAndWait(wasBinDir.getAbsolutePath(), getWSServerCmd(stopscript.getName(), serverName), false, true);

            // Need the start server script now
            final File startscript = new File(wasBinDir, "startServer" + ((isUnix) ? ".sh" : ".bat"));
            // The start arguments are the server name followed by any parsed startup parameters;
            // for example, server1 with "-nowait -trace" gives [server1, -nowait, -trace].
            ArrayList alStartCMDParameters = new ArrayList();
            alStartCMDParameters.add(serverName);
            if(startupScriptParameters!=null)
                alStartCMDParameters.addAll(Arrays.asList(IntegrationUtilities.parseArguments(startupScriptParameters)));

            // Setup wsadmin/run wsadmin with right parameters
            File wsadmin = new File(wasBinDir, "wsadmin" + ( isUnix?".sh":".bat"));
            // The wrapper is installed only if the config file was written. The error message
            // names the config file when writing failed, and the bin directory when the wrapper
            // could not be created.
            boolean written = writeWSAdminConfig();
            File wsadminWrap = written ? installWSAdminWrapper(wsadmin) : null;
            if (wsadminWrap == null) {
                // Without the config file or the wrapper wsadmin cannot apply the settings, so the
                // stopped server is started again as it was and the failure is shown.
                JPRunner.handleExceptionMsg("JPIEOpen4Write" + (written ? wasBinDir : configFile).getAbsolutePath(), 1);
                JPRunner.executeAndWait(wasBinDir.getAbsolutePath(),JPRunner.getCmdArrayAsArray(startscript.getName(), (String[])alStartCMDParameters.toArray(new String[alStartCMDParameters.size()])), false, true);
                return;
            }
            IntegrationUtilities.LOG.info("Create WAS admin wrapper file :"+wsadminWrap.getAbsolutePath());
            // The same clean command is shared by the shutdown hook and the normal path, so both
            // undo the settings in the same way.
            final String[] cleanCMD = getWSAdminCmd(wsadminWrap.getName(), CLEAN);
            final File wsadmin_wrapper = wsadminWrap;
            // Shutdown hook that cleans up if the process is interrupted
            Thread cleaner = new Thread() {
                public void run() {
                    JPRunner.executeAndWait(wasBinDir.getAbsolutePath(), cleanCMD, false, true);
                    uninstallWSAdminWrapper(wsadmin_wrapper);
                }
            };
            // Apply the JProbe settings to the server configuration
            JPRunner.executeAndWait(wasBinDir.getAbsolutePath(), getWSAdminCmd(wsadminWrap.getName(), UPDATE), false, true);

            Runtime.getRuntime().addShutdownHook(cleaner);

            // From the command line the start script runs to completion. Otherwise it is launched
            // by absolute path without waiting, and the thread sleeps for the Module.WaitTime
            // milliseconds; a missing or non-numeric value is logged and no sleep happens.
            if(JPRunner.isCommandline())
            {
        	JPRunner.executeAndWait(wasBinDir.getAbsolutePath(),JPRunner.getCmdArrayAsArray(startscript.getName(), (String[])alStartCMDParameters.toArray(new String[alStartCMDParameters.size()])), false, true);
            }
            else
            {
        	    JPRunner.execute(wasBinDir.getAbsolutePath(),JPRunner.getCmdArrayAsArray(startscript.getAbsolutePath(), (String[])alStartCMDParameters.toArray(new String[alStartCMDParameters.size()])), false, false);
                    // Wait for the configured number of milliseconds.
                    try{
                        Thread.sleep(Long.parseLong(ResourceManager.getString("Module.WaitTime").trim()));
                    }catch(Exception e){
                        IntegrationUtilities.LOG.log( Level.SEVERE, e.getMessage(), e);
                    }
            }


            // This block is to clean JProbe specific stuff for WAS server
            // when the JProbe shuts down by itself
            Runtime.getRuntime().removeShutdownHook(cleaner);
            JPRunner.executeAndWait(wasBinDir.getAbsolutePath(), cleanCMD, false, true);
            uninstallWSAdminWrapper( wsadmin_wrapper );

            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            IntegrationUtilities.LOG.finest("Leaving WS50Module.WASRunner.Run");
	}


        /**
         * On Windows the original wsadmin.bat is used as-is. On Unix a copy of the module's
         * wrapper is placed in bin under a temp name, and that copy is invoked in place of
         * wsadmin.sh.
         */
        private File installWSAdminWrapper( File orig_script ) {
           IntegrationUtilities.LOG.finest("Calling WS50Module.WASRunner.installWSAdminWrapper");
           if ( !isUnix )
                return orig_script;
            File modScript = new File(getModuleHome(), "wsAdminWrapper.sh");
            File userScript = null;
            try {
                userScript = File.createTempFile("jpr", ".sh", wasBinDir);
                IntegrationUtilities.copy( modScript, userScript);
            } catch ( IOException e ) {
                IntegrationUtilities.LOG.log( Level.SEVERE, e.getMessage(), e);
                // Returning null here makes run() start the server again without the settings.
                return null;
            }
            return userScript;
        }

        /**
         * Deleting only on Unix matches installWSAdminWrapper, so the original Windows wsadmin
         * script is never removed.
         */
        private void uninstallWSAdminWrapper( File wrapper ) {
            if ( !isUnix )
                return;
            if ( wrapper != null)
                wrapper.delete();
        }

        /**
         * The script is given by bare name, so callers must run it with the bin directory as the
         * working directory.
         */
        private String[] getWSServerCmd( String script, String server ) {
            if ( isUnix )
                return new String[] { "/bin/sh", script, server };
            else
                return new String[] { "cmd.exe", "/c", script, server };
        }

        private String[] getWSAdminCmd( String script, String action ) {
            // Forward slashes work on both types of platforms
            String config_file = configFile.getAbsolutePath().replace('\\', '/');
            // Only the Windows command passes -lang jacl explicitly; both commands run the
            // module's jpUpdateConfig.jacl offline against the config file.
            if ( isUnix )
                return new String[] { "/bin/sh", script, "-f", getModuleHome().getAbsolutePath() +"/jpUpdateConfig.jacl",
                                      "-conntype", "NONE",
                                      "-config", config_file, "-action", action };
            else
                return new String[] { "cmd.exe", "/c", script,
                                      "-lang", "jacl",
                                      "-f", getModuleHome().getAbsolutePath() +"/jpUpdateConfig.jacl",
                                      "-conntype", "NONE",
                                      "-config", config_file, "-action", action };
        }

        private boolean writeWSAdminConfig() {
            IntegrationUtilities.LOG.finest("Entering WS50Module.WASRunner.writeWSAdminConfig");
            PrintWriter out = null;
            try {
                IntegrationUtilities.LOG.info("Path of WAS config file for JProbe :"+configFile.getAbsolutePath());
                IntegrationUtilities.LOG.info("Setting Environment variables :");
                out = new PrintWriter( new FileWriter( configFile ) );
                
                // Values are wrapped in Tcl braces so paths or names containing spaces stay one
                // word; for example, server1 gives set server {server1}.
                out.println( "set server {"+serverName +"}" );
                out.println( "set jpHome {"+ jprobeHome +"}" );
                out.println( "set jplFile {"+ jplFile.getAbsolutePath() +"}" );

                // With no environment the file keeps only the three set lines, and the method
                // still reports success; the finally block closes the writer on this early return
                // too.
                if ( env == null || env.length() < 1)
                    return true;

                // The launcher's exported environment separates its entries with NUL characters,
                // so "A=1\0B=2" becomes two lappend lines.
                String[] env_list = env.split("\0");

                if ( env_list.length < 1 )
                    return true;

                out.println( "set jpEnv [list]" );

                for (int i = 0; i < env_list.length; i++) {
                    // Backslashes are doubled before writing, so C:\x is written as C:\\x inside
                    // the braces.
                    env_list[i] = env_list[i].replace("\\", "\\\\");
                    IntegrationUtilities.LOG.info(i+" :"+env_list[i]);
                    out.println( "lappend jpEnv {"+ env_list[i] +"}" );
                }

            } catch (IOException e) {
                // Only opening the FileWriter can land here, because PrintWriter methods do not
                // throw IOException; in that case false makes run() restart the server without the
                // settings.
                IntegrationUtilities.LOG.log( Level.SEVERE, e.getMessage(), e);
                return false;
            } finally {
                if (out != null)
                    out.close();
                IntegrationUtilities.LOG.finest("Leaving WS50Module.WASRunner.writeWSAdminConfig");
            }
            return true;
        }

    }
}
