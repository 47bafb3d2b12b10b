import com.klg.jprobe.integration.IntegrationUtilities;
import com.klg.jprobe.integration.JPRunner;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ModuleRunner;
import com.sitraka.integration.ModuleSetupDescription;
import com.sitraka.integration.ResourceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the OEBus 11.5 worker class. It provides implementations
 * for Module's abstract methods.
 */
public class OEBus11_5Module
    extends Module {

  private static final String BUNDLE_NAME = "OEBus11_5Module"; //$NON-NLS-1$
  private static final String JSERV_PROPERTIES = "jserv.properties";
  private static final String JSERV_CONFIG_DIR =
      "Apache/Jserv/etc";
  private static final String APACHE_BIN_DIR =
      "Apache/Apache/bin";
  private static final String JAVA_WRAPPER_FILENAME = "java.sh";
  private static final String STOP_SCRIPT_NAME = "adstpall.sh";
  private static String EV_IAS_HOME = null;
  private static String APP_ENVFILE = null;
  private static final String JPROBE_ENGINE_OPTIONS =
    "export JPROBE_ENGINE_OPTIONS";

  private File jservProperties;
  private File jservBackup;
  private File jpScript;

  public OEBus11_5Module() {
    super();
  }

  public String getName() {
    ResourceManager.loadBundle(BUNDLE_NAME,
                               getManagement().getModuleLoader());
    return ResourceManager.getString("Module.Name");
  }

  public String getVisibleName() {
    ResourceManager.loadBundle(BUNDLE_NAME,
                               getManagement().getModuleLoader());
    return ResourceManager.getString("Module.VisibleName");
  }

  /**
   * This method specifies whether this module has product installs.
   *
   * @return boolean
   */
  public boolean doProductInstallsExist() {
    return true;
  }

  /**
   * This method returns an array of ModuleSetupDescription objects for
   * the module.
   *
   * @return ModuleSetupDescription[]
   */
  public ModuleSetupDescription[] getModuleSetupDescriptions() {
    ResourceManager.loadBundle(BUNDLE_NAME,
                               getManagement().getModuleLoader());

    ArrayList rv = new ArrayList();
    // First setup description; server start to execute - mostly adstrtal.sh
    rv.add(new ModuleSetupDescription("startup",
                                      ResourceManager.getString("Module.ServerStartScript"),
                                      JPRunner.CLASS_FILE));

    // Second setup description; server start parameters
    rv.add(new ModuleSetupDescription("param",
                                      ResourceManager.getString("Module.ServerStartParam"),
                                      JPRunner.CLASS_STRING));

    // Third setup description; JP's settings file [Common]
    rv.add(new ModuleSetupDescription("jpl",
                                      ResourceManager.getString("Module.Settings"),
                                      JPRunner.CLASS_FILE));
    return (ModuleSetupDescription[])rv.toArray(new ModuleSetupDescription[rv.size()]);
  }

  /**
   * This method returns an array of HashMap objects which correspond
   * to the configured setups for the module.
   *
   * @return HashMap[]
   */
  public HashMap[] getDefaultSetupValues() {
    HashMap[] rv = new HashMap[1];
    rv[0] = new HashMap();

    // Setup keys map to the Output descriptors keys.
    rv[0].put("startup", " ^ex. /d01/oracle/prodcomn/admin/scripts/PROD_hostname/adstrtal.sh");
    rv[0].put("param", " ^ex. APPS/APPS");
    rv[0].put("help", "OEBus11_5Module.html");
    return rv;
  }

  /**
   * This method throws IntegrationException if configuration is insufficient.
   *
   * @param setupName String
   * @param setupValues HashMap
   * @throws IntegrationException
   * @return Configuration
   */
  public Configuration createConfiguration(String setupName,
                                           HashMap setupValues) throws
      IntegrationException {
    if (setupValues == null || setupValues.isEmpty()) {
      throw new IntegrationException("JPIENoSetup");
    }

    ResourceManager.loadBundle(BUNDLE_NAME,
                               getManagement().getModuleLoader());
    JPRunner.checkNull("startup",
                       ResourceManager.getString("Module.ServerStartScript.NULL"),
                       setupValues);
    JPRunner.checkNull("param",
                       ResourceManager.getString("Module.ServerStartParam.NULL"),
                       setupValues);
    JPRunner.checkNull("jpl",
                       ResourceManager.getString("Module.Settings.NULL"),
                       setupValues);

    return new Configuration(this.getName(), setupName, setupValues);
  }

  /**
   *
   * @param configuration Configuration
   * @throws IntegrationException
   */
  public void activate(Configuration configuration)
      throws IntegrationException {
    IntegrationUtilities.LOG.finest("Entering OEBus11_5Module.activate");

    // retrieve appserver specific variables
    EV_IAS_HOME = ResourceManager.getString("Module.EnvVariableIAS_HOME");
    APP_ENVFILE = ResourceManager.getString("Module.EnvVariableENVFILE");

    // construct the environment, get Envs
    IntegrationUtilities.ConstructOriginalEnvironment();

    // Everything below is derived from the start script's location: the stop script must sit in
    // the same directory, and the environment file is read from inside the start script.
    String scriptfile = JPRunner.getValue(configuration, "startup");
    File startFile = new File(scriptfile).getAbsoluteFile();

    // Ensure that we can read the script file
    if (!startFile.exists() || !startFile.canRead()) {
      throw new IntegrationException("JPIEMissingScript" + startFile.getAbsolutePath());
    }

    String parameters = JPRunner.getValue(configuration, "param");

    // Ensure that adstpall.sh exists
    File adstpallScriptFile = new File(startFile.getParentFile(), STOP_SCRIPT_NAME);
    if (!adstpallScriptFile.exists()) {
      throw new IntegrationException("JPIEMissingScript" + adstpallScriptFile.getAbsolutePath());
    }

    // Find IAS_HOME value and ensure that the directory exists
    OracleEnvManager oraEnvMgr = new OracleEnvManager(startFile);
    File iasHome = new File(oraEnvMgr.get(EV_IAS_HOME));
    if (!iasHome.exists()) {
      throw new IntegrationException("JPIEMissingDir" + iasHome.getAbsolutePath());
    }

    // Ensure that the jserv config directory is writable
    File jservConfig = new File(iasHome, JSERV_CONFIG_DIR);
    if (!jservConfig.exists() || !jservConfig.canWrite()) {
      throw new IntegrationException("JPIEMissingDir" + jservConfig.getAbsolutePath());
    }

    // Attempt to read/write jserv.properties file
    jservProperties = new File(jservConfig, JSERV_PROPERTIES);
    if (!jservProperties.exists() || !jservProperties.canWrite()) {
      throw new IntegrationException("JPIEMissingScript" +
                                     jservProperties.getAbsolutePath());
    }

    // Backup jserv.properties file
    jservBackup = null;
    try {
      // The backup is created in the same directory as jserv.properties. This lets cleanup restore
      // it with renameTo, without moving the file to another file system.
      jservBackup = File.createTempFile("jpr", "backup", jservConfig);
      IntegrationUtilities.copy(jservProperties, jservBackup);
    }
    catch (
        java.io.IOException ex) {
      throw new IntegrationException("JPIEProductDir");
    }

    // Attempt to read/write java.sh
    File javaScript = null;
    File binDir = new File(iasHome, APACHE_BIN_DIR);
    if (!binDir.exists() || !binDir.canWrite()) {
      throw new IntegrationException("JPIEMissingDir" + binDir.getAbsolutePath());
    }

    javaScript = new File(binDir, JAVA_WRAPPER_FILENAME);

    // The patched copy of java.sh is written beside the original, so java.sh itself is never
    // modified.
    jpScript = new File(binDir, "jpjava.sh");

    // Stop, patch and restart the server in a separate thread
    Thread r = new OEBusRunner(configuration,
                               startFile, parameters, adstpallScriptFile,
                               javaScript, binDir);

    // start it
    r.start();

    // in command line mode wait until the thread has finished
    if (JPRunner.isCommandline()) {
      try {
        // In command-line mode, the run must finish before activate returns. An interrupt ends the
        // wait early, while the runner keeps going.
        r.join();
      }
      catch (InterruptedException ex) {
      }
    }
    IntegrationUtilities.LOG.finest("Leaving OEBus11_5Module.activate");
  } // activate

  /**
   *
   * @param configuration Configuration
   * @throws IntegrationException
   */
  public void deactivate(Configuration configuration) throws IntegrationException {
  }

  /**
   *
   * @return ModuleRunner
   */
  public ModuleRunner getModuleRunner() {
    return null;
  }

  /**
   * This restores jserv.properties from the backup. The delete must come first, since renameTo
   * onto an existing file can fail on some platforms. The generated jpjava.sh is then removed, so
   * the server keeps running with whatever it loaded at restart.
   */
  private  void cleanup() {
    jservProperties.delete();
    jservBackup.renameTo(jservProperties);
    jpScript.delete();
  }

  /**
   * This method takes two input files (one read, one write) line
   * by line. When the regular expression specified by regEx matches a line
   * then FilterAction.filter is called to return a value which will appear
   * in output file instead of current line. Otherwise, current read line
   * is written to the output file as is.
   *
   * The purpose of this method is to put JProbe options to startup script
   * at correct place. Also, it modifies the path to wrapper.bin in
   * jserv.properties.
   *
   * @param inFile File which will be read
   * @param outFile File which will be written
   * @param regEx String regular expression to match
   * @param action FilterAction instance
   */
  private void filterFile(File inFile, File outFile, String regEx,
                          final FilterAction action) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(
        inFile));
    BufferedWriter writer = new BufferedWriter(new FileWriter(
        outFile));
    Pattern pattern = Pattern.compile(regEx);
    java.util.regex.Matcher matcher = null;
    String lineRead = null;
    while ((lineRead = reader.readLine()) != null) {
      matcher = pattern.matcher(lineRead);
      // Only lines where the pattern is found are passed to the action. All other lines are copied
      // unchanged. outFile is always overwritten, and every line ends with the platform line
      // separator.
      if (matcher.find()) {
        lineRead = action.filter(matcher);
      }
      writer.write(lineRead);
      writer.newLine();
    }
    writer.close();
    reader.close();
  }

  /**
   * Utility to build the jprobe options ready for printing
   * @param config Configuration
   * @return String Value
   */
  private String getJProbeOptions(Configuration config)
  {
   IntegrationUtilities.LOG.finest("Calling OEBus11_5Module.getJProbeOptions");
   StringBuilder  sbf           = null;
   StringTokenizer strT         = null;
   // StringTokenizer treats each of these four characters as a separate delimiter, not the
   // sequence as a whole. Empty tokens are skipped.
   final String    delimiters   = "^%$^";
   HashMap         setupValues  = config.getSetupValues();
  
    String joptions =(String)setupValues.get("jpoptions");  // Get JProbe options
    if (joptions != null){
    	sbf = new StringBuilder();
        strT = new StringTokenizer(joptions, delimiters);
        // Each token is wrapped in single quotes inside one double-quoted value. For example,
        // "a^b" gives: export JPROBE_ENGINE_OPTIONS=" 'a' 'b'"
        sbf.append("\""); // escape the jprobe options so its a valid assignment.
        while (strT.hasMoreTokens())
		{
          sbf.append(" '");   String token = strT.nextToken();
          if(token.indexOf("'") != -1)
	      {
			StringBuffer strBuf = new StringBuffer();
			char       [] carr  = token.toCharArray();
			for (int i=0;i<token.length();i++)
			{
				// Each single quote in the token becomes the shell sequence '"'"', its double
				// quotes escaped because the whole value is inside double quotes.
				if (carr[i] == '\'')
					{strBuf.append("'\\\"'\\\"'");}
				else
					strBuf.append(carr[i]);
			}
			token = strBuf.toString();
	      }

		  sbf.append(token + "'");
        }
	    sbf.append("\""); // close the quoted value.

        IntegrationUtilities.LOG.fine("Setting Environment Variable :" + JPROBE_ENGINE_OPTIONS +
		"=" + sbf.toString());

        return JPROBE_ENGINE_OPTIONS + "=" + sbf.toString(); // return value
    }else
    	{IntegrationUtilities.LOG.fine("--- NO SETTING OF JPROBE_ENGINE_OPTION"); return "";}
  }

  /**
   * Callback for the filterFile method. It returns the line that replaces
   * an input line matched by the regular expression.
   */
  private abstract interface FilterAction {
    public abstract String filter(Matcher m);
  }

  /**
   * This thread stops the server, writes the JProbe java wrapper and
   * the patched jserv.properties, and restarts the server.
   */
  class OEBusRunner
      extends Thread {

    private Configuration config;
    private File oraStartScript;
    private String oraStartParams;
    private File oraStopScript;
    private File javaWrapper;
    private File apacheBinDir;

    public OEBusRunner(
        Configuration cfg, File startScript, String startParams,
        File stopScript, File wrapperScript, File apachedir) {
      config = cfg;
      oraStartScript = startScript;
      oraStartParams = startParams;
      oraStopScript = stopScript;
      javaWrapper = wrapperScript;
      apacheBinDir = apachedir;
    }

    /**
     * Stops the server, patches the startup files and restarts the server.
     */
    public void run() {
      IntegrationUtilities.LOG.finest("Entering OEBus11_5Module.OEBusRunner.Run");

      // Stop the server
      JPRunner.executeAndWait(oraStopScript.getParentFile().getAbsolutePath(),
    		  JPRunner.getCmdStringAsArray(oraStopScript.getAbsolutePath(),
                                                      oraStartParams), false, true);
      // This is computed once, before the wrapper is rewritten, and shared by every matched line.
      final String allCommonOptions = JPRunner.getCommonOptions(OEBus11_5Module.this, config, true).trim(); // common options for java
      final String indicator = "-jp_java="; // special indicator of where jprobe jvm is.
      // In the replacement string, the backslash makes $JSERVJAVA literal text instead of a group
      // reference.
      final String javaCmdStr = "\\$JSERVJAVA "; // the original java command, given after the indicator
      FilterAction action = new FilterAction() {
    	public String filter(Matcher m) {
          final StringBuffer str = new StringBuffer();
          String jprOptions = getJProbeOptions(config); // helper for formatting JProbe options
          // The export line goes before the exec line as its own line. If line.separator is
          // unavailable, "\n" is used instead.
          if (!(jprOptions == null || jprOptions.equals("")))
          								{
          								  str.append(jprOptions); // add jprobe options to line.
						                  final String lineSeparator = System.getProperty("line.separator");
										  if (lineSeparator == null || lineSeparator.equals("")) // but don't forget vital return
										  	{str.append("\n");}
										  else {str.append(lineSeparator);}
								  }
		  str.append("exec ");
          str.append(JPRunner.getRunCommand());
          str.append(" ");
    	  str.append(allCommonOptions);   // add jprobe options to line.
          // Only the matched prefix "exec $JSERVJAVA" is replaced, so the arguments that follow it
          // are kept. For example, "exec $JSERVJAVA -cp x" becomes "exec <run command> <common
          // options>  -jp_java=$JSERVJAVA  -cp x".
          str.append(m.replaceFirst(" " + indicator + javaCmdStr));
		  return str.toString(); // return the new line with jprobe format
        }
      };
      try { // in try catch for IOException when file reading.
        // look for special line and change it to Jprobe Friendly!
        filterFile(javaWrapper, jpScript, "^\\s*exec\\s+\\$JSERVJAVA",
                   action);
      }
      catch (
          IOException ex) {
    	IntegrationUtilities.LOG.log(java.util.logging.Level.SEVERE,ex.getMessage(), ex);
        // On failure, the server has already been stopped and is not restarted here.
        // jserv.properties has not been touched yet, but its backup file stays in place.
        jpScript.delete();
        return;
      }

      // The new script needs execute permission before jserv starts it through wrapper.bin.
      JPRunner.updatePermission(jpScript, apacheBinDir); // set permission

      // Process jserv.properties
      // Wrapper line in jserv.properties will execute jprobe java.sh,
      // using the canonical name when it can be determined
      FilterAction action2=null;
      final String jpScriptFilename;
      // The canonical path is preferred. If it cannot be resolved, the absolute path is written
      // instead. Either way, the whole wrapper.bin line is replaced.
      try {
         //Use a final String variable so that it's value can be
         //accessed from an anonymous class
        jpScriptFilename = jpScript.getCanonicalPath();
        //Re-assign action2 to be an anonymous subclass
        //of FilterAction.
        action2 = new FilterAction() {
          public String filter(Matcher m) {
        	final StringBuffer str=new StringBuffer("wrapper.bin=");
            str.append(jpScriptFilename);
            return str.toString();
          }
        };
      }
      catch (IOException ex) {
        //Use a final String variable so that it's value can be
        //accessed from an anonymous class
        final String absolutePath = jpScript.getAbsolutePath();
        //Re-assign action2 to be an anonymous subclass
        //of FilterAction.
        action2 = new FilterAction() {
          public String filter(Matcher m) {
        	final StringBuffer str=new StringBuffer("wrapper.bin=");
            str.append(absolutePath);
            return str.toString();
          }
        };
      }


      // remove file and rewrite it from the backup
      jservProperties.delete();
      try {
        filterFile(jservBackup, jservProperties, "^\\s*wrapper\\.bin=",
                   action2);
      }
      catch (
          IOException ex) {
    	IntegrationUtilities.LOG.log(java.util.logging.Level.SEVERE,ex.getMessage(), ex);
        cleanup();
        return;
      }


      // OK, now restart the server
      JPRunner.executeAndWait(oraStartScript.getParentFile().getAbsolutePath(),
    		  JPRunner.getCmdStringAsArray(oraStartScript.getAbsolutePath(),
              oraStartParams), false, true);

      // This runs after the start script returns, whatever the script's outcome.
      cleanup();
      IntegrationUtilities.LOG.finest("Leaving OEBus11_5Module.OEBusRunner.Run");
    }
  }

   class OracleEnvManager {
    private File startScript = null;
    private Map envVarMap = null;

    public OracleEnvManager(File startFile) {
      startScript = startFile;
    }

    public String get(String strVar) throws IntegrationException {
      File envFile = null;

      // The environment file is located and parsed once per manager. Later calls reuse the cached
      // map.
      if (envVarMap == null) {
        envFile = getApplEnv(startScript);

        if (envFile == null) {
          throw new IntegrationException(
              ResourceManager.getString("Module.EnvVariableErrorMsg1") +
              startScript.getAbsolutePath() +
              ResourceManager.getString("Module.EnvVariableErrorMsg2") + " " +
              ResourceManager.getString("Module.EnvVariableENVFILE"));
        }

        // parseApplEnv stores only the EV_IAS_HOME entry, so asking for any other key ends in the
        // exception below.
        envVarMap = parseApplEnv(envFile);
      }

      String retVal = (String)envVarMap.get(strVar);
      // An empty value counts as missing.
      if ((retVal == null) || (retVal.equalsIgnoreCase(""))){
        throw new IntegrationException(
            ResourceManager.getString("Module.EnvVariableErrorMsg1") +
            envFile.getAbsolutePath() +
            ResourceManager.getString("Module.EnvVariableErrorMsg2") + " " +
            ResourceManager.getString("Module.EnvVariableIAS_HOME"));
      }

      return retVal;
    }

    private File getApplEnv(File startFile) throws IntegrationException {
      File envFile = null;
      try {
        BufferedReader reader = new BufferedReader(new FileReader(
            startFile));
        Pattern pattern =
            Pattern.compile(
                "^\\s*APP_ENVFILE\\s*=\\s*\"(.+)\"\\s*$");
        String lineRead = null;
        Matcher matcher;
        String strFilname = null;

        // loop control variable
        while ((lineRead = reader.readLine()) != null) {
          matcher = pattern.matcher(lineRead);
          if (matcher.find()) {
            strFilname = matcher.group(1);
          }
          else {
            continue;
          }
          if (strFilname != null) {
            if (strFilname.length() > 0) {
              File filCheckEnv = new File(strFilname);
              if (filCheckEnv.exists()) {
                envFile = filCheckEnv;
                break;
              }
            }
          }
        }
        reader.close();
      }
      catch (java.io.FileNotFoundException ex) {
         throw new IntegrationException("JPIEMissingStart"+
                                 startFile.getAbsolutePath());
      }
      catch (
          java.io.IOException ex) {
         throw new IntegrationException("JPIEMissingStart"+
                                 startFile.getAbsolutePath());
      }

      // This returns null when no line names an existing file. The caller reports that case.
      return envFile;
    }

    private Map parseApplEnv(File envFile) throws IntegrationException {
      Map retVal = new HashMap();
      try {
      BufferedReader reader = new BufferedReader(new FileReader(
          envFile));
      Pattern pattern =
        java.util.regex.Pattern.compile("^\\s*" + EV_IAS_HOME +
                                        "\\s*=\\s*\"(.+)\"\\s*$");
      java.util.regex.Matcher matcher = null;
      String lineRead = null;
      String varValue = null;
      // loop control variable
      while ((lineRead = reader.readLine()) != null) {
        matcher = pattern.matcher(lineRead);
        if (matcher.find()) {
          varValue = matcher.group(1);
        }
        else {
          continue;
        }
        if (varValue != null) {
          if (varValue.length() > 0) {
            retVal.put(EV_IAS_HOME, varValue);
            // The first non-empty quoted assignment wins, and later assignments are ignored.
            break;
          }
        }
      } // end while loop
      reader.close();
      } catch (java.io.FileNotFoundException ex) {
        throw new IntegrationException("JPIEMissingStart"+
                                       envFile.getAbsolutePath());
      }
      catch (
             java.io.IOException ex) {
         throw new IntegrationException("JPIEMissingStart"+
                                 envFile.getAbsolutePath());
      }
      // If the file has no matching line, the map is empty, and get then throws.
      return retVal;
    } //end parseApplEnv(File pFile)
  } // end class OracleEnvManager
} // OEBus11_5Module
