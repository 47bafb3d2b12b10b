import com.klg.jprobe.JPApplication;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * JProbe Center Module for Oracle 9iAS (OC4J under OPMN).
 * Copies the latest opmn.xml file as opmn_jprobe_backup.bak.
 * 
 * Performs "opmnctl reload" twice, the second time after copying the original opmn.xml back.
 */
public class OC904EModule extends Module
{

  // Constants

  private static final String BUNDLE_NAME = "OC904EModule"; // NOI18N
  // relative path to configuration file
  private static final String OPMN_PROP = "opmn/conf/opmn.xml"; // NOI18N
  // original backup file
  private static final String OPMN_BACKUP = "opmn/conf/opmn.bak"; // NOI18N
  // existing jprobe opmn file
  private static final String OPMN_JPRPBE_BACKUP = "opmn/conf/opmn_jprobe_backup.bak"; // NOI18N

  private static final String S_INSTANCE = "instance"; // NOI18N
  private static final String S_TIMEOUT = "timeout"; // NOI18N

  // properties in opmn.xml where jprobe switch is added

  private final String P_JAVAOPT = "<data id=\"java-options\" value=\""; // NOI18N
  private final String P_OC4JOPT = "<data id=\"oc4j-options\" value=\""; // NOI18N
  private final String P_JAVABIN = "<data id=\"java-bin\" value=\""; // NOI18N

  private final String P_OC4J_BLOCK_START = "<ias-component id=\"OC4J\">"; // NOI18N
  private final String P_PROCESS_END = "</process-type>"; // NOI18N
  private final String P_CATEGORY_START = "<category id"; // NOI18N
  private final String P_CATEGORY_END = "</category>"; // NOI18N
  private final String P_START_PARAMS = "start-parameters"; // NOI18N
  private final String P_START_TIMEOUT = "<start timeout=\""; // NOI18N

  /**
   * Return the name of this Module.
   */
  public String getName()
  {
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    return ResourceManager.getString("Module.Name"); // NOI18N
  }

  /**
   * Return the visible name of this Module.
   */
  public String getVisibleName()
  {
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    return ResourceManager.getString("Module.VisibleName"); // NOI18N
  }

  public boolean doProductInstallsExist()
  {
    return true;
  }

  /**
   * Return a ModuleSetupDescription array describing the setup data for this module.
   * 
   */
  public ModuleSetupDescription[] getModuleSetupDescriptions()
  {
    ModuleSetupDescription[] d = new ModuleSetupDescription[5];
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    d[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY); // NOI18N
    d[1] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING); // NOI18N
    d[2] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE); // NOI18N    
    d[3] = new ModuleSetupDescription(S_INSTANCE, ResourceManager.getString("Module.Instance"), JPRunner.CLASS_STRING); // NOI18N
    d[4] = new ModuleSetupDescription(S_TIMEOUT, ResourceManager.getString("Module.Timeout"), JPRunner.CLASS_STRING); // NOI18N
    return d;
  }

  /**
   * Return an array of default values for module setup that can be assigned after gathering the description info.
   */
  public HashMap[] getDefaultSetupValues()
  {
    HashMap[] h = new HashMap[1];
    h[0] = new HashMap();
    // The text before '^' is the default value and the text after it is the hint shown as an
    // example.
    if (!OSUtilities.isUnix)
    {
      h[0].put("home", " ^(ex. C:\\ora9ias)"); // NOI18N - directory separator should always be in windows format
      h[0].put(S_TIMEOUT, "600^(ex. 600)"); // NOI18N
    }
    else
    { // NOI18N - directory separator should always be in unix format
      h[0].put("home", " ^(ex. /workspace/ora9ias)"); // NOI18N
      h[0].put(S_TIMEOUT, "2400^(ex. 2400)"); // NOI18N
    }
    h[0].put(S_INSTANCE, "home^(ex. home|OC4J_Demos)"); // NOI18N
    h[0].put("joptions", " ^(ex. -Xmx128m)"); // NOI18N
    h[0].put("classpath", " ^Additional classpath"); // NOI18N

    h[0].put("help", BUNDLE_NAME + ".html"); // NOI18N
    String pFilters = PackageFilterManager.getInstance()
        .getString(this.getName());
    // The filter is added only when the package filter manager holds a non-empty entry for this
    // module.
    if (pFilters != null && !pFilters.equals("")) h[0].put("filter", pFilters);
    return h;
  }

  public Configuration createConfiguration(final String setupName, final HashMap map)
      throws IntegrationException
  {
    if (map == null || map.isEmpty()) throw new IntegrationException("JPIENoSetup"); // NOI18N
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), map); // NOI18N
    JPRunner.checkNull(S_INSTANCE, ResourceManager.getString("Module.Instance.NULL"), map); // NOI18N
    JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), map); // NOI18N

    String time = (String) map.get(S_TIMEOUT);
    String defaultTimeOut = "600"; // NOI18N
    if (OSUtilities.isUnix) defaultTimeOut = "2400"; // NOI18N
    // A blank or missing timeout takes the platform default, 600 on Windows and 2400 on Unix; a
    // non-numeric or negative value is rejected.
    if (time != null && time.trim().length() != 0)
    {
      time = time.trim();
      int intTime = 0;
      try
      {
        intTime = Integer.parseInt(time);
        // The trimmed text is stored back, so " 900 " is saved as "900".
        map.put(S_TIMEOUT, time);
      } catch (NumberFormatException nfe)
      {
        IntegrationUtilities.LOG.log(Level.SEVERE, nfe.getMessage(), nfe);
        IntegrationUtilities.LOG.info("Setting Time out value to :" + defaultTimeOut); // NOI18N
        throw new IntegrationException(ResourceManager.getString("Module.TimaoutValueErr"));
      }
      if (intTime < 0)
      {
        throw new IntegrationException(ResourceManager.getString("Module.TimaoutValueErr"));
      }
    } else
    {
      map.put(S_TIMEOUT, defaultTimeOut);
    }
    return new Configuration(getName(), setupName, map);
  }

  public void activate(final Configuration configuration) throws IntegrationException
  {
    performIntegration(true, configuration);
  }

  private void performIntegration(final boolean activate, final Configuration fConfig)
      throws IntegrationException
  {
    IntegrationUtilities.LOG.finest("Entering OC904EModule.performIntegration"); // NOI18N
    final File homeDir = new File(JPRunner.getValue(fConfig, "home")); // NOI18N

    if (!homeDir.exists()) throw new IntegrationException("JPIEProductDir"); // NOI18N

    final File backupF = new File(homeDir, OPMN_BACKUP);
    final File outputFile = new File(homeDir, OPMN_PROP);
    final File jprobeBackup = new File(homeDir, OPMN_JPRPBE_BACKUP);

    final boolean unix = OSUtilities.isUnix;

    if (activate)
    {
      JPRunner.handleExceptionMsg(ResourceManager.getString("Module.StopSvrWarning"), 2);
    }
    // Make sure the config file exists, otherwise, there's no sense in continuing.
    if (!outputFile.exists())
    {
      throw new IntegrationException("JPIEMissingStart" + outputFile.getAbsolutePath()); // NOI18N
    }

    // create jprobe backup of current opmn.xml on every integration run
    try
    {
      // This copy is refreshed on every run and is never deleted, so the configuration from before
      // the last run stays on disk.
      IntegrationUtilities.copyIfNotEmpty(outputFile, jprobeBackup);
    } catch (Exception exc)
    {
      IntegrationUtilities.LOG.log(Level.SEVERE, exc.getMessage(), exc);
      throw new IntegrationException("JPIEOpen4Write" + jprobeBackup.getAbsolutePath());
    }

    if (!outputFile.canWrite()) throw new IntegrationException("JPIEOpen4Write" + outputFile); // NOI18N
    // backup original file
    try
    {
      // The edits read from this copy and write over opmn.xml; the worker thread later copies it
      // back and deletes it.
      IntegrationUtilities.copy(outputFile, backupF);
    } catch (Exception exc)
    {
      IntegrationUtilities.LOG.log(Level.SEVERE, exc.getMessage(), exc);
      throw new IntegrationException("JPIEOpen4Write" + backupF.getAbsolutePath());
    }

    final String cmdLine[] = JPRunner.getCommonOptionsArray(this, fConfig, unix);
    String tmp;
    boolean apply = activate;

    // modification of standard jprobe files - file should be restored to previous state even with exception 
    FileInputStream fstream = null;
    FileOutputStream fwriter = null;
    try
    {
      int i;
      String jOpt = "";
      String oOpt = "";
      String jBin = "";
      String prevStr = "";
      String curStrTrim = "";
      String indent;
      boolean isModified = false;
      boolean inOC4JCat = false;
      boolean inProcess = false;
      // Reading from the backup while writing the real file lets the output be truncated without
      // losing the input.
      fstream = new FileInputStream(backupF);
      final BufferedReader cfgReader = new BufferedReader(
          new InputStreamReader(fstream));
      fwriter = new FileOutputStream(outputFile);
      final BufferedWriter cfgWriter = new BufferedWriter(
          new OutputStreamWriter(fwriter));
      String line;

      while ((line = cfgReader.readLine()) != null)
      {
        prevStr = curStrTrim;
        curStrTrim = line.trim();

        // leading whitespace before the tag (lines without a tag are kept whole)
        int tagStart = line.indexOf("<"); // NOI18N
        indent = tagStart >= 0 ? line.substring(0, tagStart) : line;
        // in process section
        if ((prevStr.startsWith(P_OC4J_BLOCK_START) || prevStr.startsWith(P_PROCESS_END))
            && matchInstance(curStrTrim, JPRunner.getValue(fConfig, S_INSTANCE)))
        {
          inProcess = true;
        } else if (curStrTrim.startsWith(P_PROCESS_END) && inProcess)
        {
          inProcess = false;
        } else if (inProcess && curStrTrim.startsWith(P_CATEGORY_START) && curStrTrim.indexOf(P_START_PARAMS) > 0)
        {
          inOC4JCat = true;
        } else if (inOC4JCat && curStrTrim.startsWith(P_CATEGORY_END))
        {
          // On the closing category line the rebuilt data lines are written in place of the
          // collected ones, and isModified stops any later category from being collected again.
          inOC4JCat = false;
          isModified = true;
          cfgWriter.write(indent);
          cfgWriter.write(P_JAVAOPT);
          if (apply)
          {
            // Profiler options come first, joined by single spaces and XML-escaped, then the saved
            // original Java options, then the user's extra JVM options.
            for (i = 0; i < cmdLine.length; i++)
            {
              if (i != 0)
              {
                cfgWriter.write(" ");
              }
              cfgWriter.write(replaceQuotes(cmdLine[i]));
            }
            if (jBin.length() > 0)
            {
              // A space separates this flag from the last profiler option, as in the fallback below.
              cfgWriter.write(" -jp_java=&quot;" + jBin + "&quot;");
            } else
            {
              // Without a recorded java-bin, the bundled JDK under the server home is used when it
              // exists, with ".exe" only on Windows.
              File fjava = new File(homeDir, "jdk/bin/java" + (!unix ? ".exe" : ""));
              if (fjava.isFile()) cfgWriter.write(" -jp_java=&quot;" + fjava.getAbsolutePath()
                  + "&quot;");
            }
            cfgWriter.write(' ');
          }
          cfgWriter.write(jOpt);
          if (apply)
          {
            tmp = JPRunner.getValue(fConfig, "joptions"); // NOI18N
            if (tmp != null)
            {
              cfgWriter.write(" ");
              cfgWriter.write(replaceQuotes(tmp));
            }
          }
          cfgWriter.write("\"/>");
          cfgWriter.newLine();
          if (oOpt.length() > 0)
          {
            cfgWriter.write(indent);
            cfgWriter.write(P_OC4JOPT);
            cfgWriter.write(oOpt);
            cfgWriter.write("\"/>");
            cfgWriter.newLine();
          }
          if (apply)
          {
            cfgWriter.write(indent);
            cfgWriter.write(P_JAVABIN);
            // java-bin is pointed at the profiler launcher, which gets the real Java binary
            // through the -jp_java flag written above.
            cfgWriter.write(new File(JPApplication.getJProbeInstallDirectory(), "bin/jplauncher").getAbsolutePath()); // NOI18N
            cfgWriter.write("\"/>");
            cfgWriter.newLine();
          }
        } else if (inOC4JCat && !isModified)
        {
          // lines of the start-parameters category are collected and rewritten when the category ends
          if (curStrTrim.startsWith(P_JAVAOPT))
          {
            // The options value runs from just after the opening attribute text up to the first
            // "\"/>" after it; a line without that closing sequence makes indexOf return -1 and
            // substring throw, which ends in the restore path below.
            i = curStrTrim.indexOf(P_JAVAOPT) + P_JAVAOPT.length();
            // Quotes are turned back from &quot; before stripping the profiler parameters and
            // re-escaped afterwards, so the stored options hold XML-escaped text again.
            tmp = reverseQuotes(curStrTrim.substring(i, curStrTrim.indexOf("\"/>", i)).trim());// NOI18N
            jOpt = replaceQuotes(JPRunner.stripJProbeParam(tmp, fConfig));
          } else if (curStrTrim.startsWith(P_OC4JOPT))
          {
            i = curStrTrim.indexOf(P_OC4JOPT) + P_OC4JOPT.length();
            oOpt = curStrTrim.substring(i, curStrTrim.indexOf("\"/>", i)).trim(); // NOI18N
          } else if (curStrTrim.startsWith(P_JAVABIN)
              && curStrTrim.indexOf("jplauncher")  <= 0) // ensure not already modified
          {
            i = curStrTrim.indexOf(P_JAVABIN) + P_JAVABIN.length();
            jBin = curStrTrim.substring(i, curStrTrim.indexOf("\"/>", i)).trim();
          }
          // Lines inside the start-parameters category are dropped, not copied; only the rebuilt
          // data lines written when the category closes reach the output.
          continue;
        } else if (inProcess && curStrTrim.indexOf("<start timeout=\"") >= 0)
        {
          tmp = JPRunner.getValue(fConfig, S_TIMEOUT);
          if (tmp == null)
          {
            tmp = "600";
          }
          // Inside the chosen process type the start line is replaced as a whole, so the
          // configured timeout is applied with a single retry.
          line = fixRetry(line, tmp, apply);
          cfgWriter.write(indent);
        }
        // Every line not consumed by a branch above is copied through unchanged.
        cfgWriter.write(line);
        cfgWriter.newLine();
      }
      cfgReader.close();
      fstream.close();
      cfgWriter.flush();
      cfgWriter.close();
      fwriter.flush();
      fwriter.close();
    } catch (Exception ex1)
    {
      IntegrationUtilities.LOG.log(Level.SEVERE, ex1.getMessage(), ex1);
      try
      {
        if (fstream != null)
        {
          fstream.close();
        }
        if (fwriter != null)
        {
          fwriter.close();
        }
        outputFile.delete();
        // On any failure the half-written file is deleted and the untouched backup is renamed
        // back, so the configuration is left as it was before the run.
        backupF.renameTo(outputFile);
      } catch (Exception ex2)
      {
        IntegrationUtilities.LOG.log(Level.SEVERE, ex2.getMessage(), ex2);
      }
      throw new IntegrationException("JPIENotModified" + outputFile.getAbsolutePath()); // NOI18N
    }

    // Reload, start the process, then restore the original file and reload again, so the profiler
    // options apply to this one start only.
    Thread thread = new Thread()
    {
      public void run()
      {
        IntegrationUtilities.LOG.finest("Entering OC904EModule.Thread.run()");
        final File opmnCtl = new File(homeDir, "opmn/bin/opmnctl");

        // "opmnctl reload" picks up the modified configuration so the process starts with the newly added options
        JPRunner.executeAndWait(homeDir.getAbsolutePath(), JPRunner.getCommandExecuteAndWait(opmnCtl.getAbsolutePath(), "reload"), true, true);

        long waitTime = 0; // time to wait after startproc, in ms

        ArrayList cmd = new ArrayList();
        // build remaining part of the command array
        cmd.add("startproc");                             // NOI18N
        cmd.add("ias-component=OC4J");                    // NOI18N
        cmd.add("process-type=" + JPRunner.getValue(fConfig, S_INSTANCE));
        // from the GUI, start without waiting so control returns to the GUI
        if (!JPRunner.isCommandline())
        {

          JPRunner.execute(homeDir.getAbsolutePath(), JPRunner.getCmdArrayAsArray(opmnCtl.getAbsolutePath(), (String[]) cmd.toArray(new String[cmd.size()])), false, false);
        } else JPRunner.executeAndWait(homeDir.getAbsolutePath(), JPRunner.getCmdArrayAsArray(opmnCtl.getAbsolutePath(), (String[]) cmd.toArray(new String[cmd.size()])), false, true);

        // From the GUI the start is not awaited, so the thread sleeps for the bundle's
        // Module.WaitTime (in ms) before restoring; a bad value is logged and the wait is skipped.
        if (!JPRunner.isCommandline())
        {
          try
          {
            waitTime = Long.parseLong(ResourceManager.getString("Module.WaitTime").trim()); // NOI18N
            IntegrationUtilities.LOG.fine("Sleep thread for time= "+waitTime);
            sleep(waitTime); // wait for some time
          } catch (Exception exc)
          {
            IntegrationUtilities.LOG.log(Level.SEVERE, exc.getMessage(), exc);
          }
        }
        
        // restore original config file to remove the jprobe modification and then reload
        try
        {
          IntegrationUtilities.copy(backupF, outputFile);
          IntegrationUtilities.LOG.info("Restoring original opmn.xml file.");
          backupF.delete();
        } catch (Exception exc)
        {
          IntegrationUtilities.LOG.severe("Problem in restoring original opmn.xml file. Please see exception for details.");
          IntegrationUtilities.LOG.log(Level.SEVERE, exc.getMessage(), exc);
        }

        JPRunner.executeAndWait(homeDir.getAbsolutePath(), JPRunner.getCommandExecuteAndWait(opmnCtl.getAbsolutePath(), "reload"), true, true);

        IntegrationUtilities.LOG.finest("Leaving OC904EModule.Thread.run()");
      }
    };
    thread.start();
    // On the command line the caller waits for the whole reload, start and restore sequence; from
    // the GUI it returns at once.
    if (JPRunner.isCommandline())
    {
      try
      {
        thread.join();  
      }
      catch (InterruptedException ex)
      {
        // ignore
      }
    }
    IntegrationUtilities.LOG.finest("Leaving OC904EModule.performIntegration"); // NOI18N
  }

  /**
   * Matches only the exact process-type attribute order id then module-id="OC4J" on the same line.
   */
  private boolean matchInstance(String t, String instance)
  {
    return t.indexOf("process-type id=\"" + instance + "\" module-id=\"OC4J\"") >= 0;
  }

  /**
   * When not applying, or with a null line, the fixed default of timeout 600 and retry 2 is
   * returned whatever the line held; otherwise e.g. time "900" gives <start timeout="900"
   * retry="1"/>.
   */
  private String fixRetry(final String line, String time, final boolean apply)
  {
    String def = "<start timeout=\"600\" retry=\"2\"/>";
    String rep = "\" retry=\"1\"/>";
    if (line == null || !apply)
    {
      return def;
    }
    return new StringBuffer().append("<start timeout=\"").append(time).append(rep).toString();// NOI18N
  }

  public void deactivate(Configuration configuration) throws IntegrationException
  {
    System.out.println(getName() + ": Deactivate called.");
  }

  // Changes all occurances of a double quote to an xml quote. Returns the resulting string.
  private static String replaceQuotes(String s)
  {
    int pos = s.indexOf('"');
    String quot = "&quot;";
    while (pos >= 0)
    {
      s = s.substring(0, pos) + quot + s.substring(pos + 1);
      pos = s.indexOf('"');
    }
    return s;
  }

  // Changes all occurances of an xml quote to a double quote. Returns the resulting string.
  private static String reverseQuotes(String s)
  {
    int pos = s.indexOf("&quot;");
    String quot = "\"";
    while (pos >= 0)
    {
      // 6 is the length of "&quot;".
      s = s.substring(0, pos) + quot + s.substring(pos + 6);
      pos = s.indexOf("&quot;");
    }
    return s;
  }

  /**
   * Gets the module runner for this product.
   * 
   * @return null; this module has no module runner.
   */
  public ModuleRunner getModuleRunner()
  {
    return null;
  }

  public String[] getMetadata()
  {
    if (OSUtilities.isWindows)
    {
      return new String[] { "tier1" };
    }
    return null;
  }
}
