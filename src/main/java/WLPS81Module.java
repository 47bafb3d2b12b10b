/*
 * Rewrites a server startup script so that its Java command runs through the profiler launcher,
 * and then runs the result. activate first copies the configured startup script into a
 * usrScriptName file beside it. If the copy calls the default start script, that call is
 * redirected to a generated script in a sibling bin directory, and later passes then rewrite bin's
 * default script into that generated script. An optional validation pass writes and runs a script
 * that only checks the VM arguments. A final pass writes the real launch script, then runs the
 * copy from the startup script's directory. getModuleSetupDescriptions, getDefaultSetupValues and
 * createConfiguration define and check the keys that activate later reads through
 * JPRunner.getValue.
 */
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

public class WLPS81Module extends Module {

  /**
   * Bundle passed to ResourceManager.loadBundle before every lookup of a "Module.*" key in this
   * class.
   */
  private static final String BUNDLE_NAME = "WLPS81Module";
  //original startup script names
  private static String DEFAULT_WIN = "startWebLogic.cmd";
  private static String DEFAULT_UNIX = "startWebLogic.sh";
  //prefix for temporarily generated script to be executed from JProbe
  private static String SCRIPT_WIN = "jpWLS.cmd";
  private static String SCRIPT_UNIX = "jpWLS.sh";
  /**
   * Name of the copy created in the startup script's directory; activate keeps it in
   * usrStartScript and finally executes it, even after usr is repointed into bin.
   */
  private static String USR_SCRIPT_WIN = "usrWebLogic.cmd";
  private static String USR_SCRIPT_UNIX = "usrWebLogic.sh";

  /**
   * Returns the module name
   *
   * @return String Module name.
   */
  public String getName() {
    // The bundle is loaded through the module's own loader on every call, so the key resolves
    // whichever method runs first.
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    return ResourceManager.getString("Module.Name");
  }

  /**
   * Returns the visible module name
   *
   * @return String Module name.
   */
  public String getVisibleName() {
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    return ResourceManager.getString("Module.VisibleName");
  }

  /**
   * Are there any other products installed in this product's directory?
   */
  public boolean doProductInstallsExist() {
    // Always true; the product directory is never inspected.
    return true;
  }

  /**
   * Returns the setup parameters of this module.
   * @return ModuleSetupDescription the parameters
   */
  public ModuleSetupDescription[] getModuleSetupDescriptions() {
    // Seven entries; the first argument is the key that createConfiguration and activate read, and
    // the third gives the value kind (directory, file, string or boolean). "home", "startup",
    // "jpl" and "jvm" are required later, while "joptions", "close" and "param" may be absent.
    ModuleSetupDescription[] msda = new ModuleSetupDescription[7];
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    msda[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
    msda[1] = new ModuleSetupDescription("startup", ResourceManager.getString("Module.StartupScript"), JPRunner.CLASS_FILE);
    msda[2] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);
    msda[3] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
    msda[4] = new ModuleSetupDescription("jvm", ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_FILE);
    msda[5] = new ModuleSetupDescription("close", ResourceManager.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN);
    msda[6] = new ModuleSetupDescription("param", ResourceManager.getString("Module.ScriptParams"), JPRunner.CLASS_STRING);
    return msda;
  }

  /**
   * Default values for each platform.
   */
  public HashMap[] getDefaultSetupValues() {
    // Only one map is returned, filled for the platform this runs on; the two branches differ in
    // their example paths, and the Unix "startup" value lacks the leading " ^(ex." text that the
    // other entries carry.
    HashMap[] serverHashes = new HashMap[1];
    serverHashes[0] = new HashMap();
    if (!OSUtilities.isUnix) {
      //Windows
      serverHashes[0].put("home", " ^(ex. C:\\bea\\weblogic81)");
      serverHashes[0].put("jvm", " ^(ex. C:\\jdk1.4.1\\bin\\java.exe)");
      serverHashes[0].put("startup", " ^(ex. C:\\bea\\weblogic81\\samples\\domains\\examples\\startExamplesServer.cmd)");
      serverHashes[0].put("joptions", " ^(ex. -jrockit -server -Xms128m -Xmx256m)");
    }
    else {
      //Unix
      serverHashes[0].put("home", " ^(ex. /usr/bea/weblogic81)");
      serverHashes[0].put("jvm", " ^(ex. /usr/jdk1.4.1/bin/java)");
      serverHashes[0].put("startup", "/usr/bea/weblogic81/samples/domains/examples/startExamplesServer.sh");
      serverHashes[0].put("joptions", " ^(ex. -jrockit -server -Xms128m -Xmx256m)");
    }
    serverHashes[0].put("help", "WLPS81Module.html");
    serverHashes[0].put("close", "false^(ex. true or false)");

    // "filter" is added only when the package filter manager holds a non-empty string under this
    // module's name; otherwise the key is left out entirely.
    String filter = PackageFilterManager.getInstance().getString(getName());
    if (filter != null && !filter.equals("")) {
      serverHashes[0].put("filter", filter);
    }
    return serverHashes;
  }

  /**
   * Creates a configuration with the specified name and parameter values.
   */
  public Configuration createConfiguration(String configName, HashMap parameters)
          throws IntegrationException {
    // A null or empty map is rejected before any key is looked at; after that each of the four
    // required keys goes to JPRunner.checkNull with its localized message, and the remaining keys
    // are not checked.
    if (parameters == null || parameters.isEmpty()) {
      throw new IntegrationException("JPIENoSetup");
    }
    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
    JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), parameters);
    JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), parameters);
    JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), parameters);
    JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), parameters);
    return new Configuration(getName(), configName, parameters);
  }

  /**
   * Activates the specified configuration.
   * This activation creates the runner and starts WLP for you.
   */
  public void activate(Configuration configuration) throws IntegrationException {
    IntegrationUtilities.LOG.finest("Entering WLP81Module.activate()");

    boolean modified = false;
    IntegrationUtilities.ConstructOriginalEnvironment();
    // Only the existence of "home" is tested; the directory is not used for anything else in
    // activate.
    File productDir = new File(JPRunner.getValue(configuration, "home"));
    if (!productDir.exists()) {
      throw new IntegrationException("JPIEProductDir");
    }
    boolean unixVersion = OSUtilities.isUnix;
    String usrScriptName = unixVersion ? USR_SCRIPT_UNIX : USR_SCRIPT_WIN;
    File usr = null;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    BufferedWriter writer = null;
    String startupScript = JPRunner.getValue(configuration, "startup");

    File script = new File(startupScript);
    try {
      script.getCanonicalPath();
    } catch (IOException ioe) {
      // do nothing if the getCanonicalPath fails.
    }
    // parentFile anchors everything that follows: the copy, the bin directory, the working
    // directory for execution and the cd written into the Windows launch script.
    File parentFile = script.getParentFile();
    usr = new File(parentFile, usrScriptName);
    File usrStartScript = usr;

    File binDir = new File(parentFile, "bin");
    // The startup script must exist before any file is created or written.
    if (!script.exists()) {
      throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(configuration, "startup"));
    }

    try {

      // First pass: the copy is created if it is missing, and a failed createNewFile raises
      // JPIEOpen4Write with the path. That exception is caught below and replaced by
      // JPIENotModified.
      if (!usr.exists()) {
        if (!usr.createNewFile()) {
          throw new IntegrationException("JPIEOpen4Write" + usr.getAbsolutePath());
        }
      }

      IntegrationUtilities.LOG.info("Path of JProbe Script File :" + usr.getAbsolutePath());
      fis = new FileInputStream(script);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
      fos = new FileOutputStream(usr);
      writer = new BufferedWriter(new OutputStreamWriter(fos));

      StringBuffer cmds = new StringBuffer(200);
      String ops = JPRunner.getCommonOptions(this, configuration);
      cmds.append(ops);
      cmds.append(" ");

      String aline;

      while ((aline = reader.readLine()) != null) {
        // On Windows the line must start with "call " after lowercasing and trimming, and the
        // original line must contain the default script name past index 0. For example, `  CALL
        // "%DOMAIN_HOME%\startWebLogic.cmd"` matches. The name match itself is case-sensitive.
        String lineToBeCheck = aline.toLowerCase().trim();
        if (!unixVersion && lineToBeCheck.startsWith("call ") &&
                aline.indexOf(DEFAULT_WIN) > 0) {
          // redirect the call to the generated script in the bin directory
          File newScript = new File(binDir, SCRIPT_WIN);
          // The whole original line is dropped and replaced by a call to bin's generated script,
          // and "%*" forwards the copy's arguments to it.
          writer.write("call \"");
          writer.write(newScript.getAbsolutePath());
          writer.write("\" %*");
          modified = true;
        }
        else if (unixVersion && aline.indexOf(DEFAULT_UNIX) > 0) {
          // redirect the call to the generated script in the bin directory
          File newScript = new File(binDir, SCRIPT_UNIX);
          writer.write(". \"");
          writer.write(newScript.getAbsolutePath());
          writer.write("\" $*");
          modified = true;
        }
        else {
          writer.write(aline);
        }
        // Every line is ended with the platform separator, whatever line endings the source had.
        writer.newLine();
      }
      // Both streams are closed before a later pass opens the same files again.
      reader.close();
      fis.close();
      writer.flush();
      writer.close();
      fos.flush();
      fos.close();
    } catch (java.io.IOException ioe) {
      IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (java.io.IOException ioe2) {
        //no need to do anything here
      }

      JPRunner.handleExceptionMsg("JPIWWriteScript" + usr.getAbsolutePath());
      return;
    } catch (Exception e) {
      IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (java.io.IOException ioe2) {
        //no need to do anything here
      }
      throw new IntegrationException("JPIENotModified" + usr.getAbsolutePath());
    }

    // modified here means the copy now delegates to bin. The remaining passes therefore read bin's
    // default start script and write bin's generated script, while usrStartScript still names the
    // copy that will call it. The flag is reset so the later passes can record their own rewrites.
    if (modified) {
      IntegrationUtilities.LOG.info("Updating the script inside 'bin' directory");
      modified = false;
      if (!binDir.exists()) {
        throw new IntegrationException("JPIEMissingDir" + binDir.getAbsolutePath());
      }

      if (unixVersion) {
        // need to set permission for similar to original script
        JPRunner.updatePermission(usr, binDir);
      }
      // Both script and usr move into bin; a missing default script there raises JPIEMissingStart
      // with its path.
      script = new File(binDir, unixVersion ? DEFAULT_UNIX : DEFAULT_WIN);
      try {
        script.getCanonicalPath();
      } catch (IOException ioe) {
        // do nothing if the getCanonicalPath fails.
      }
      usr = new File(binDir, unixVersion ? SCRIPT_UNIX : SCRIPT_WIN);
      if (!script.exists()) {
        throw new IntegrationException("JPIEMissingStart" + script.getAbsolutePath());
      }
    }
    //if user wants to validate java vm, added this check
    String validateJvm = ResourceManager.getString("Module.ValidateJVMArgs");
    // The validation pass runs only when the bundle value "Module.ValidateJVMArgs" equals "true",
    // ignoring case.
    if (validateJvm.equalsIgnoreCase("true")) {
      try {
        IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
        if (!usr.exists()) {
          if (!usr.createNewFile()) {
            throw new IntegrationException("JPIEOpen4Write" + usr.getAbsolutePath());
          }
        }

        IntegrationUtilities.LOG.info("Path of JProbe Script File :" + usr.getAbsolutePath());
        fis = new FileInputStream(script);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        fos = new FileOutputStream(usr);
        writer = new BufferedWriter(new OutputStreamWriter(fos));

        StringBuffer cmds = new StringBuffer(200);
        String ops = JPRunner.getCommonOptions(this, configuration);
        cmds.append(ops);

        cmds.append(" ");
        //setting the flag, which exits the script just after validating the java vm
        cmds.append("-jp_exit_value=launcher -jp_validate_only=true ");
        String line = null;
        //for windows, we need to print echo off otherwise screen will clutter with rubbish and user will be confused.
        if (!unixVersion) {
          writer.write("@echo off");
          writer.newLine();
        }
        //reading script file
        while ((line = reader.readLine()) != null) {
          //if -version or debugging occurs in the current line, then no need of overriding, because that's not actual java command
          if (!unixVersion && line.indexOf("-version") < 0 && line.indexOf("debugging") < 0 && line.indexOf("DEBUG_CLASSPATH") < 0 &&
                  (line.trim().startsWith("\"%JAVA_HOME%\\bin\\java\"") || line.trim().startsWith("%JAVA_HOME%\\bin\\java"))) {
            writer.write(JPRunner.getRunCommand());

            writer.write(cmds.toString());

            //'joptions' are passed as V1 options
            String value = JPRunner.getValue(configuration, "joptions");
            if (value != null) {
              writer.write(value);
              writer.write(" ");
            }

            if (line.trim().startsWith("\"")) {
              writer.write(line.trim().substring("\"%JAVA_HOME%\\bin\\java\"".length()));
            }
            else {
              writer.write(line.trim().substring("%JAVA_HOME%\\bin\\java".length()));
            }
            writer.newLine();
            // A failing launcher jumps to the ":jprobeerror" label appended after the loop, which
            // exits with 1. Otherwise it jumps past that label to ":jprobeend".
            writer.write("if errorlevel 1 goto jprobeerror");
            writer.newLine();
            writer.write("goto jprobeend");
            modified = true;
          }
          else if (!line.trim().startsWith("exit") && !line.trim().startsWith("EXIT")) {
            //if "${JAVA_HOME}/bin/java", "$JAVA_HOME/bin/java", "\"${JAVA_HOME}/bin/java\"", "\"$JAVA_HOME/bin/java\"" occurs, perform this operation
            if (unixVersion && line.indexOf("-version") < 0 && line.indexOf("debugging") < 0 &&
                    (line.trim().startsWith("\"${JAVA_HOME}/bin/java\"") || line.trim().startsWith("\"$JAVA_HOME/bin/java\"") || line.trim().startsWith("${JAVA_HOME}/bin/java") || line.trim().startsWith("$JAVA_HOME/bin/java") || line.trim().startsWith("${JAVACMD}")) &&
                    (line.indexOf("DEBUG_CLASSPATH") < 0) &&
                    (line.indexOf("pointbase") < 0)) {
              writer.write(JPRunner.getRunCommand());

              writer.write(cmds.toString());

              //'joptions' are passed as V1 options
              String value = JPRunner.getValue(configuration, "joptions");
              if (value != null) {
                writer.write(JPRunner.quoteOptions(value));
                writer.write(" ");
              }

              // The remainder is cut from the first occurrence of the prefix in the untrimmed
              // line. For `${JAVA_HOME}/bin/java ${JAVA_OPTIONS} Main`, the index is 21, so "
              // ${JAVA_OPTIONS} Main" follows; a line holding only the prefix adds nothing.
              int index = -1;
              if (line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")) {
                index = line.indexOf("\"${JAVA_HOME}/bin/java\"") + ("\"${JAVA_HOME}/bin/java\"").length();
                if (index < line.length()) {
                  writer.write(line.substring(index));
                }
              }
              else if (line.trim().startsWith("\"$JAVA_HOME/bin/java\"")) {
                index = line.indexOf("\"$JAVA_HOME/bin/java\"") + ("\"$JAVA_HOME/bin/java\"").length();
                if (index < line.length()) {
                  writer.write(line.substring(index));
                }
              }
              else if (line.trim().startsWith("${JAVA_HOME}/bin/java")) {
                index = line.indexOf("${JAVA_HOME}/bin/java") + ("${JAVA_HOME}/bin/java").length();
                if (index < line.length()) {
                  writer.write(line.substring(index));
                }
              }
              else if (line.trim().startsWith("$JAVA_HOME/bin/java")) {
                index = line.indexOf("$JAVA_HOME/bin/java") + ("$JAVA_HOME/bin/java").length();
                if (index < line.length()) {
                  writer.write(line.substring(index));
                }
              }
              else if (line.trim().startsWith("${JAVACMD}")) {
                index = line.indexOf("${JAVACMD}") + ("${JAVACMD}").length();
                if (index < line.length()) {
                  writer.write(line.substring(index));
                }
              }
              writer.newLine();
              // The launcher's status is saved and the script exits with it, so no line after the
              // rewritten call runs.
              writer.write("jprobestatus=$?");
              writer.newLine();
              writer.write("exit $jprobestatus");
              modified = true;
            }
            //echo statements and remaining java calls are commented out
            else if (line.trim().startsWith("echo") || line.trim().startsWith("ECHO") ||
                    line.trim().startsWith("@echo") || line.trim().startsWith("@ECHO") || line.indexOf("startPointBase") > -1 || line.indexOf("stopPointBase") > -1 || line.indexOf("autonomy.") > -1 ||
                    line.indexOf("\"%JAVA_HOME%\\bin\\java\"") > -1 || line.indexOf("%JAVA_HOME%\\bin\\java") > -1 ||
                    line.indexOf("\"${JAVA_HOME}/bin/java\"") > -1 || line.indexOf("\"$JAVA_HOME/bin/java\"") > -1 ||
                    line.indexOf("${JAVA_HOME}/bin/java") > -1 || line.indexOf("$JAVA_HOME/bin/java") > -1 ||
                    line.indexOf("${JAVACMD}") > -1) {
              if (unixVersion) {
                writer.write("# ");
              }
              else {
                writer.write("@REM ");
              }
              writer.write(line);
            }
            //if none of the above, simply append line
            else if (unixVersion && line.trim().equalsIgnoreCase("fi")) {
              writer.write(" JPROBE_TEMP=1");
              writer.newLine();
              writer.write(line);
            }
            else {
              writer.write(line);
            }
          }
          //if exit command occurs, it is replaced with a commented out exit
          else if (unixVersion) {
            writer.write("# exit");
          }
          else {
            writer.write("@REM exit");
          }
          writer.newLine();
        }

        // The two labels targeted by the rewritten Windows line are appended once, after the whole
        // script.
        if (!unixVersion) {
          writer.write(":jprobeerror");
          writer.newLine();
          writer.write("exit /B 1");
          writer.newLine();
          writer.write(":jprobeend");
        }
        reader.close();
        fis.close();
        writer.flush();
        writer.close();
        fos.flush();
        fos.close();
      } catch (java.io.IOException ioe) {
        IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
        try {
          if (fis != null) {
            fis.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (java.io.IOException ioe2) {
          //no need to do anything here
        }
        JPRunner.handleExceptionMsg("JPIWWriteScript" + usr.getAbsolutePath());
        return;
      } catch (Exception e) {
        IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
        try {
          if (fis != null) {
            fis.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (java.io.IOException ioe2) {
          //no need to do anything here
        }
        throw new IntegrationException("JPIENotModified" + usr.getAbsolutePath());
      }
      // At least one Java line must have been rewritten in this pass; otherwise JPIENotModified
      // names the script that was read.
      if (!modified) {
        throw new IntegrationException("JPIENotModified" + script.getAbsolutePath());
      }
      //Now execute current temp file in console and check for result.
      IntegrationUtilities.ProcOutput procOutput;
      String strError = new String();
      IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
      // The validation script runs from parentFile, and the call waits for it to finish. A null
      // result or null stdout is a failure, and any non-null stdout counts as success without its
      // content being examined.
      procOutput = IntegrationUtilities.runProcessAndWait(JPRunner.getCommandExecuteAndWait(usr.getAbsolutePath(), null), parentFile, true);

      //No output while executing the generated script
      if (procOutput == null) {
        throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
      }

      if (procOutput.stdout == null) {

        if (procOutput.errorMessage == null) {
          throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
        }
        else if (procOutput.errorMessage.indexOf("Check for invalid Java command") > -1) {
          throw new IntegrationException(ResourceManager.getString("Module.JavaVMError0") + "\n\n" + ResourceManager.getString("Module.JavaVMError1") + "\n" + ResourceManager.getString("Module.JavaVMError2") + "\n" + ResourceManager.getString("Module.JavaVMError3") + "\n" + procOutput.errorMessage);
        }
        else {
          throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError") + "\n\n" + procOutput.errorMessage);
        }
      }
      IntegrationUtilities.LOG.fine("Validation of Java VM arguments is successful.");
    }
    // Final pass: it overwrites usr, the same file the validation pass wrote, with the script that
    // is actually launched.
    try {
      if (!usr.exists()) {
        if (!usr.createNewFile()) {
          throw new IntegrationException("JPIEOpen4Write" + usr.getAbsolutePath());
        }
      }

      IntegrationUtilities.LOG.info("Path of JProbe Script File :" + usr.getAbsolutePath());
      fis = new FileInputStream(script);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
      fos = new FileOutputStream(usr);
      writer = new BufferedWriter(new OutputStreamWriter(fos));

      StringBuffer cmds = new StringBuffer(200);
      String ops = JPRunner.getCommonOptions(this, configuration);
      cmds.append(ops);
      cmds.append(" ");

      String aline;
      while ((aline = reader.readLine()) != null) {
        String lineToBeCheck = aline.trim();
        // This test is trimmed but case-sensitive, and the original WL_HOME line is written after
        // the cd, so relative paths that follow resolve from the startup script's directory.
        if (!unixVersion && lineToBeCheck.startsWith("set WL_HOME=")) {
          // Index 1 is a colon only for a drive-letter path such as "C:\bea". Switching the drive
          // first lets the following cd take effect when the startup directory sits on another drive.
          char hchar = parentFile.getAbsolutePath().charAt(1);

          if (hchar == ':') {
            //first writing drive name and then writing path, because if the startup directory is on a different drive, "cd dirname" throws an error
            // e.g "cd c:\bea/weblogic81" throws error, but "c: cd c:\bea/weblogic81" works fine
            writer.write(parentFile.getAbsolutePath().substring(0, 2));
            writer.newLine();
          }
          writer.write("cd ");
          writer.write(parentFile.getAbsolutePath());
          writer.newLine();
          writer.write(aline);
        }
        //if -version or debugging occurs in the current line, then no need of overriding, because that's not actual java command
        else if (!unixVersion && aline.indexOf("-version") < 0 && aline.indexOf("debugging") < 0 && aline.indexOf("DEBUG_CLASSPATH") < 0 &&
                (lineToBeCheck.startsWith("\"%JAVA_HOME%\\bin\\java\"") ||
                lineToBeCheck.startsWith("%JAVA_HOME%\\bin\\java"))) {
          writer.write(JPRunner.getRunCommand());

          writer.write(cmds.toString());

          //'joptions' are passed as V1 options
          String value = JPRunner.getValue(configuration, "joptions");
          if (value != null) {
            writer.write(value);
            writer.write(" ");
          }

          if (lineToBeCheck.startsWith("\"")) {
            writer.write(lineToBeCheck.substring("\"%JAVA_HOME%\\bin\\java\"".length()));
          }
          else {
            writer.write(lineToBeCheck.substring("%JAVA_HOME%\\bin\\java".length()));
          }
          modified = true;
        }
        else if (!unixVersion && lineToBeCheck.compareTo("exit") == 0) {
          // need not to exit here... as jprobe script would exit after this
          // if exit is written in other script then it will not work.
          writer.write("@REM exit");
        }
        //if "${JAVA_HOME}/bin/java", "$JAVA_HOME/bin/java", "\"${JAVA_HOME}/bin/java\"", "\"$JAVA_HOME/bin/java\"" occurs, perform this operation
        else if (unixVersion && aline.indexOf("-version") < 0 && aline.indexOf("debugging") < 0 &&
                (lineToBeCheck.startsWith("\"${JAVA_HOME}/bin/java\"") ||
                lineToBeCheck.startsWith("${JAVA_HOME}/bin/java") ||
                lineToBeCheck.startsWith("\"$JAVA_HOME/bin/java\"") ||
                lineToBeCheck.startsWith("$JAVA_HOME/bin/java") ||
                lineToBeCheck.startsWith("${JAVACMD}")) &&
                (aline.indexOf("DEBUG_CLASSPATH") < 0) &&
                (aline.indexOf("pointbase") < 0)) {
          writer.write(JPRunner.getRunCommand());

          writer.write(cmds.toString());

          //'joptions' are passed as V1 options
          String value = JPRunner.getValue(configuration, "joptions");
          if (value != null) {
            writer.write(JPRunner.quoteOptions(value));
            writer.write(" ");
          }

          int index = -1;
          if (aline.trim().startsWith("\"${JAVA_HOME}/bin/java\"")) {
            index = aline.indexOf("\"${JAVA_HOME}/bin/java\"") + ("\"${JAVA_HOME}/bin/java\"").length();
            if (index < aline.length()) {
              writer.write(aline.substring(index));
            }
          }
          else if (aline.trim().startsWith("\"$JAVA_HOME/bin/java\"")) {
            index = aline.indexOf("\"$JAVA_HOME/bin/java\"") + ("\"$JAVA_HOME/bin/java\"").length();
            if (index < aline.length()) {
              writer.write(aline.substring(index));
            }
          }
          else if (aline.trim().startsWith("${JAVA_HOME}/bin/java")) {
            index = aline.indexOf("${JAVA_HOME}/bin/java") + ("${JAVA_HOME}/bin/java").length();
            if (index < aline.length()) {
              writer.write(aline.substring(index));
            }
          }
          else if (aline.trim().startsWith("$JAVA_HOME/bin/java")) {
            index = aline.indexOf("$JAVA_HOME/bin/java") + ("$JAVA_HOME/bin/java").length();
            if (index < aline.length()) {
              writer.write(aline.substring(index));
            }
          }
          else if (aline.trim().startsWith("${JAVACMD}")) {
            index = aline.indexOf("${JAVACMD}") + ("${JAVACMD}").length();
            if (index < aline.length()) {
              writer.write(aline.substring(index));
            }
          }

          modified = true;
        }
        else {
          writer.write(aline);
        }

        writer.newLine();
      }
      // The test is a substring check: null or any value without "true" leads to
      // JPRunner.closeShell on the open writer before the streams are closed.
      String closeFlag = JPRunner.getValue(configuration, "close");
      if (closeFlag == null || closeFlag.indexOf("true") < 0) {
        JPRunner.closeShell(writer);
      }
      reader.close();
      fis.close();
      writer.flush();
      writer.close();
      fos.flush();
      fos.close();
    } catch (java.io.IOException ioe) {
      IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (java.io.IOException ioe2) {
        //no need to do anything here
      }
      JPRunner.handleExceptionMsg("JPIWWriteScript" + usr.getAbsolutePath());
      return;
    } catch (Exception e) {
      IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (java.io.IOException ioe2) {
        //no need to do anything here
      }
      throw new IntegrationException("JPIENotModified" + usr.getAbsolutePath());
    }

    // Without a recorded rewrite, JPIENotModified names the source script and nothing is executed.
    if (!modified) {
      throw new IntegrationException("JPIENotModified" + script.getAbsolutePath());
    }

    // usr is whichever script this pass wrote: the copy, or bin's generated script.
    if (unixVersion) {
      // need to set permission for similar to original script
      JPRunner.updatePermission(usr, parentFile);
    }

    // A missing "param" becomes an empty string, so the command array always has an argument
    // string.
    String parameters = JPRunner.getValue(configuration, "param");
    if (parameters == null) {
      parameters = "";
    }

    // The command runs from parentFile and always targets usrStartScript, the copy beside the
    // startup script, even when usr was moved into bin.
    JPRunner.execute(
            parentFile.getAbsolutePath(),
            JPRunner.getCmdStringAsArray(
                    usrStartScript.getAbsolutePath(),
                    parameters),
            false);
    IntegrationUtilities.LOG.finest("Leaving WLP81Module.activate()");
  }

  /**
   * Deactivates the specified configuration.
   * This deactivation just tells you WLP is terminated.
   * It does not actually do anything besides doing an echo.
   */
  public void deactivate(Configuration configuration) throws IntegrationException {
    // Nothing is undone here; the generated scripts stay on disk.
    System.out.println(getName() + ": Deactivate called.");
  }


  /**
   * @see com.sitraka.integration.Module#getModuleRunner
   */
  public ModuleRunner getModuleRunner() {
    // Always null.
    return null;
  }

  public String[] getMetadata() {

    // A single metadata entry, "tier1".
    String[] mda = new String[1];
    mda[0] = "tier1";

    return mda;
  }

}
