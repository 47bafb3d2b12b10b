// Stand-in for the profiler's host API: the helpers a module uses to read its configuration,
// write a start script that runs the server through the launcher, and run commands.
package com.klg.jprobe.integration;

import com.klg.jprobe.JPApplication;
import com.klg.jprobe.JPResourceManager;
import com.klg.jprobe.SystemInterface;
import com.klg.jprobe.util.OSUtilities;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class JPRunner
{
    // Kinds of setup control, the third argument of a ModuleSetupDescription.
    public static final String CLASS_STRING = "string";
    public static final String CLASS_FILE = "file";
    public static final String CLASS_DIRECTORY = "directory";
    public static final String CLASS_BOOLEAN = "boolean";
    public static final String CLASS_MAINCLASSJAR = "mainclassjar";

    /** The value trimmed; null when it is absent or blank. */
    public static String getValue(Configuration c, String key)
    {
        Object value = c.getSetupValues().get(key);
        if (value == null || value.toString().trim().length() == 0)
            return null;
        return value.toString().trim();
    }

    public static void checkNull(String key, String message, HashMap values) throws IntegrationException
    {
        Object value = values.get(key);
        if (value == null || value.toString().trim().length() == 0)
            throw new IntegrationException(message);
    }

    /** The bare path of the launcher, to be followed by its options. */
    public static String getRunCommand()
    {
        return new File(JPApplication.getJProbeInstallDirectory(), "bin/jplauncher").getAbsolutePath();
    }

    /** The launcher's common options, each with a leading space. */
    public static String getCommonOptions(Module m, Configuration c)
    {
        StringBuilder options = new StringBuilder();
        for (String option : getCommonOptionsArray(m, c, true))
            options.append(' ').append(option);
        return options.toString();
    }

    public static String getCommonOptions(Module m, Configuration c, boolean flag)
    {
        return getCommonOptions(m, c);
    }

    /** The settings file and the JVM from the configuration, as launcher options; a new array each call. */
    public static String[] getCommonOptionsArray(Module m, Configuration c, boolean flag)
    {
        List<String> options = new ArrayList<String>();
        if (getValue(c, "jpl") != null)
            options.add("-jp_input=" + getValue(c, "jpl"));
        if (getValue(c, "jvm") != null)
            options.add("-jp_java=" + getValue(c, "jvm"));
        return options.toArray(new String[options.size()]);
    }

    /** Each of the user's JVM options in double quotes, for an sh command line. */
    public static String quoteOptions(String jvmOptions)
    {
        StringBuilder quoted = new StringBuilder();
        for (String option : IntegrationUtilities.parseArguments(jvmOptions))
        {
            if (quoted.length() > 0)
                quoted.append(' ');
            quoted.append('"').append(option.replaceAll("([\"\\\\$`])", "\\\\$1")).append('"');
        }
        return quoted.toString();
    }

    /** The _Server_Directory placeholder becomes the script's SERVER_DIR variable. */
    public static String fixVMArgs(String s)
    {
        return s.replace("_Server_Directory", OSUtilities.isUnix ? "$SERVER_DIR" : "%SERVER_DIR%");
    }

    /** A whole script line that appends the entry to CLASSPATH. */
    public static String createPath(String entry)
    {
        if (OSUtilities.isUnix)
            return "CLASSPATH=$CLASSPATH:" + fixVMArgs(entry);
        return "set CLASSPATH=%CLASSPATH%;" + fixVMArgs(entry);
    }

    /** Ends the script, so its console closes when the server stops. */
    public static void closeShell(BufferedWriter writer) throws IOException
    {
        writer.write("exit");
        writer.newLine();
    }

    /** Makes a script executable on Unix; nothing to do on Windows. */
    public static void updatePermission(File script, File workDir)
    {
        if (OSUtilities.isUnix)
            executeAndWait(workDir.getAbsolutePath(),
                new String[] {"/bin/chmod", "a+rwx", script.getAbsolutePath()}, true, true);
    }

    /** This host has no window to show, so it always runs as on a command line. */
    public static boolean isCommandline()
    {
        return true;
    }

    public static void handleExceptionMsg(String msg)
    {
        handleExceptionMsg(msg, 1);
    }

    /** Shows the message, resolved through the host bundle, and returns. */
    public static void handleExceptionMsg(String msg, int type)
    {
        System.err.println(JPResourceManager.getInstance().resolve(msg));
    }

    /** Starts the command in workDir without waiting for it. */
    public static void execute(String workDir, String[] cmd, boolean close)
    {
        start(workDir, cmd);
    }

    public static void execute(String workDir, String[] cmd, boolean close, boolean b2)
    {
        start(workDir, cmd);
    }

    /** Runs the command in workDir and waits for it to end. */
    public static void executeAndWait(String workDir, String[] cmd, boolean b1, boolean b2)
    {
        Process process = start(workDir, cmd);
        try
        {
            if (process != null)
                process.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static Process start(String workDir, String[] cmd)
    {
        IntegrationUtilities.LOG.info("Running " + Arrays.asList(cmd) + " in " + workDir);
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(new File(workDir)).inheritIO();
        builder.environment().putAll(SystemInterface.getChangedEnvironment());
        try
        {
            return builder.start();
        }
        catch (IOException e)
        {
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /** The command that runs the script through the shell, with args split as a shell would. */
    public static String[] getCmdStringAsArray(String script, String args)
    {
        return getCmdArrayAsArray(script, IntegrationUtilities.parseArguments(args));
    }

    public static String[] getCmdArrayAsArray(String script, String[] args)
    {
        List<String> cmd = new ArrayList<String>(OSUtilities.isUnix
            ? Arrays.asList("/bin/sh", script) : Arrays.asList("cmd.exe", "/c", script));
        if (args != null)
            cmd.addAll(Arrays.asList(args));
        return cmd.toArray(new String[cmd.size()]);
    }

    public static String[] getCommandExecuteAndWait(String script, String arg)
    {
        return getCmdStringAsArray(script, arg);
    }

    /** The options with the launcher's own (-jp_...) and the configured JVM options taken out. */
    public static String stripJProbeParam(String javaOptions, Configuration c)
    {
        String joptions = getValue(c, "joptions");
        if (joptions != null)
            javaOptions = javaOptions.replace(joptions, "");
        StringBuilder kept = new StringBuilder();
        for (String option : IntegrationUtilities.splitKeepingQuotes(javaOptions))
        {
            if (option.startsWith("-jp_"))
                continue;
            if (kept.length() > 0)
                kept.append(' ');
            kept.append(option);
        }
        return kept.toString();
    }

    /** Records the settings file that the launcher is about to export to. */
    public static void UpdateJPL(String jplPath)
    {
        IntegrationUtilities.LOG.info("Session settings file: " + jplPath);
    }
}
