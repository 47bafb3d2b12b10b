// Stand-in for the profiler's host API: file, process and launcher helpers shared by the modules.
package com.klg.jprobe.integration;

import com.klg.jprobe.Run;
import com.klg.jprobe.SystemInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntegrationUtilities
{
    public static final Logger LOG = Logger.getLogger("com.klg.jprobe.integration");

    /** What a finished process printed; stdout is null when it failed, with errorMessage set. */
    public static class ProcOutput
    {
        public String stdout;
        public String errorMessage;
    }

    // A word of a command line: unquoted characters and quoted runs, up to unquoted white space.
    private static final Pattern WORD = Pattern.compile("(?:[^\\s\"']|\"[^\"]*\"?|'[^']*'?)+");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"?|'([^']*)'?");

    /** Drops the variables set through SystemInterface.setenv since start-up. */
    public static void ConstructOriginalEnvironment()
    {
        SystemInterface.getChangedEnvironment().clear();
    }

    /** The directory for generated scripts (system property j2ee.user.dir), created if missing. */
    public static String getJ2EEUserDirectory()
    {
        File dir = new File(System.getProperty("j2ee.user.dir", "target/user")).getAbsoluteFile();
        dir.mkdirs();
        return dir.getPath();
    }

    public static void copy(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies only a non-empty source, so a good backup is never replaced by an empty file. */
    public static void copyIfNotEmpty(File src, File dst) throws IOException
    {
        if (src.length() > 0)
            copy(src, dst);
    }

    /** The words of a command line with their quotes removed; null for null. */
    public static String[] parseArguments(String s)
    {
        if (s == null)
            return null;
        List<String> words = splitKeepingQuotes(s);
        for (int i = 0; i < words.size(); i++)
        {
            Matcher quoted = QUOTED.matcher(words.get(i));
            StringBuffer word = new StringBuffer();
            while (quoted.find())
                quoted.appendReplacement(word, Matcher.quoteReplacement(
                    quoted.group(1) != null ? quoted.group(1) : quoted.group(2)));
            quoted.appendTail(word);
            words.set(i, word.toString());
        }
        return words.toArray(new String[words.size()]);
    }

    static List<String> splitKeepingQuotes(String s)
    {
        List<String> words = new ArrayList<String>();
        Matcher word = WORD.matcher(s);
        while (word.find())
            words.add(word.group());
        return words;
    }

    /** The canonical path of f, resolved against base when relative; base itself when f is null. */
    public static String getCanonicalPath(File base, File f)
    {
        File file = f == null ? base : f.isAbsolute() ? f : new File(base, f.getPath());
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return file.getAbsolutePath();
        }
    }

    /**
     * Runs the command in workDir and returns what it printed, stdout as it is. When failOnExit is
     * set, a non-zero exit leaves stdout null and puts the error output in errorMessage.
     */
    public static ProcOutput runProcessAndWait(String[] cmd, File workDir, boolean failOnExit)
    {
        ProcOutput output = new ProcOutput();
        LOG.info("Running " + java.util.Arrays.asList(cmd) + " in " + workDir);
        try
        {
            ProcessBuilder builder = new ProcessBuilder(cmd).directory(workDir);
            builder.environment().putAll(SystemInterface.getChangedEnvironment());
            final Process process = builder.start();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread() {
                public void run()
                {
                    readAll(process.getErrorStream(), err);
                }
            };
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            readAll(process.getInputStream(), out);
            int exit = process.waitFor();
            errReader.join();
            output.stdout = out.toString();
            if (err.size() > 0)
                output.errorMessage = err.toString();
            if (failOnExit && exit != 0)
            {
                output.stdout = null;
                if (output.errorMessage == null)
                    output.errorMessage = cmd[0] + " exited with " + exit;
            }
        }
        catch (IOException | InterruptedException e)
        {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            output.errorMessage = e.getMessage();
        }
        return output;
    }

    private static void readAll(InputStream in, ByteArrayOutputStream out)
    {
        byte[] buffer = new byte[4096];
        try
        {
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Runs the launcher in export mode: the settings go to jp_temp_integration.jpl in dir, and the
     * environment that the server needs comes back as NUL-separated NAME=VALUE pairs. The caller's
     * -jp_input option is pointed at the exported file. Null when the launcher prints nothing.
     */
    public static String exportJPL(File javaExe, File dir, String[] commonOpts, Vector extraJvmArgs)
        throws com.sitraka.integration.IntegrationException
    {
        File tempFile = new File(dir, "jp_temp_integration.jpl");
        tempFile.delete();
        try
        {
            if (!tempFile.createNewFile())
                throw new com.sitraka.integration.IntegrationException("JPIEOpen4Write" + tempFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        List<String> command = new ArrayList<String>();
        command.add(Run.getLauncherCommand());
        command.add("-jp_export_env=c");
        command.add("-jp_exit_value=launcher");
        command.add("-jp_export_settings=" + tempFile.getAbsolutePath());
        String connFileFlag = "-jp_connection_file=";
        for (int i = 0; i < commonOpts.length; i++)
        {
            if (commonOpts[i].startsWith("-jp_exit_prompt="))
                command.add("-jp_exit_prompt=never");
            else if (commonOpts[i].startsWith(connFileFlag))
                command.add(commonOpts[i].replace("\"", ""));
            else
                command.add(commonOpts[i]);
            if (commonOpts[i].startsWith("-jp_input"))
                commonOpts[i] = "-jp_input=" + tempFile.getAbsolutePath();
        }
        if (javaExe != null && javaExe.isFile())
            command.add("-jp_java=" + javaExe.getAbsolutePath());
        if (extraJvmArgs != null)
            for (Object arg : extraJvmArgs)
                command.add((String) arg);
        JPRunner.UpdateJPL(tempFile.getAbsolutePath());
        ProcOutput output = runProcessAndWait(command.toArray(new String[command.size()]), dir, true);
        if (output.stdout == null && output.errorMessage != null)
            throw new com.sitraka.integration.IntegrationException(output.errorMessage);
        return output.stdout == null || output.stdout.length() == 0 ? null : output.stdout;
    }
}
