/*
 * Plugs a Tomcat-style server into a profiling launcher: it describes the setup fields, supplies
 * defaults, checks a configuration and activates it. Activation sets JAVA_HOME, CATALINA_HOME and
 * CATALINA_BASE, then looks at the "param" value. For a stop request it runs the server's own
 * script and waits. Otherwise it writes a wrapper script into the user directory and launches that
 * script from the server's bin directory. On Windows the wrapper batch file is written from
 * scratch. On Unix it is made by copying the configured startup script line by line and rewriting
 * its start command. Both helpers and activate compute the same script path, so the file written
 * is the file run.
 */
import com.klg.jprobe.SystemInterface;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

public class Tomcat55Module extends Module{

	  private final static String BUNDLE_NAME = "Tomcat55Module";

      /**
       * Names of the generated wrapper script, one per OS, always placed in the directory from
       * IntegrationUtilities.getJ2EEUserDirectory().
       */
      private static String SCRIPT_WIN  = "jpCatalina.bat";
      private static String SCRIPT_UNIX = "jpCatalina.sh";
      private static String JAVACMD_WIN = "\"%JAVA_HOME%\\bin\\java\"";
      private static String START      = "%_STARTJAVA%";
      private static String SECSTART   = "%_SECSTARTJAVA%";
      private static String RUN        = "%_RUNJAVA%";
      private static String EXECJAVA   = "%_EXECJAVA%";
      /**
       * Marker searched for inside the start section of the Unix startup script; the rewritten
       * command keeps only the text after it.
       */
      private static String JAVAOPT_UNIX = "$JAVA_OPTS";
      private static String CATOPT_UNIX = "$CATALINA_OPTS";

      /**
       * Configuration key for the optional CATALINA_BASE directory. When it is absent, activate
       * and the Unix helper fall back to the home directory.
       */
      public static final String S_BASE = "base";

      //~ Methods ///////////////////////////////////////////////////////////////
      public String getName() {
            // The bundle is loaded again before every lookup so that keys resolve against this
            // module's bundle through its own module loader.
            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            return ResourceManager.getString("Module.Name");
      }

      public String getVisibleName() {
            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            return ResourceManager.getString("Module.VisibleName");
      }

      public boolean doProductInstallsExist() {
            return true;
        }

      public ModuleSetupDescription[] getModuleSetupDescriptions() {
            // All eight fields are built first and then filtered by OS below.
            ModuleSetupDescription[] ret = new ModuleSetupDescription[8];
            
            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            ret[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
            ret[1] = new ModuleSetupDescription("startup", ResourceManager.getString("Module.StartupScript"), JPRunner.CLASS_FILE);
            ret[2] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);
            ret[3] = new ModuleSetupDescription("param", ResourceManager.getString("Module.StartupScript.Params"), JPRunner.CLASS_STRING);
            ret[4] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
            ret[5] = new ModuleSetupDescription("jvm", ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_FILE);
            ret[6] = new ModuleSetupDescription("close", ResourceManager.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN);
            ret[7] = new ModuleSetupDescription(S_BASE, ResourceManager.getString("Module.CatalinaBase"), JPRunner.CLASS_DIRECTORY);

            // On Unix all eight fields are returned. Elsewhere six are returned, leaving out
            // "startup" (ret[1]) and the base directory (ret[7]), which matches
            // createConfiguration checking "startup" only on Unix.
            if(OSUtilities.isUnix)
                return ret;
            else
                return new ModuleSetupDescription[]{
                    ret[0],
                    ret[2],
                    ret[3],
                    ret[4],
                    ret[5],
                    ret[6],
                };
      }

	public HashMap[] getDefaultSetupValues() {
		// Returns a single set of defaults. Each value holds a default before '^' and an example
		// after it; for instance "close" defaults to "false" and "param" to "start".
		HashMap[] ret = new HashMap[1];
		ret[0] = new HashMap();

		// Only Unix gets a default startup script name. On Windows the batch wrapper is written
		// without reading any server script.
		if (OSUtilities.isUnix) {
			ret[0].put("startup", "catalina.sh");
			ret[0].put("home", " ^(ex. /usr/local/tomcat)");
			ret[0].put("jvm", " ^(ex. /usr/jdk1.5.0/bin/java)");
		} else {
			ret[0].put("home", " ^(ex. C:\\Tomcat)");
			ret[0].put("jvm", " ^(ex. C:\\jdk1.5.0\\bin\\java.exe)");
		}

		ret[0].put("close", "false^(ex. true or false)");
		// The Unix example list includes "stop", which activate treats specially; the Windows list
		// does not offer it.
		if (OSUtilities.isUnix) {
			ret[0].put("param", "start^(ex. ant|env|jspc|run|start|stop)");
		} else {
			ret[0].put("param", "start^(ex. ant|env|jspc|run|start)");
		}
		ret[0].put("joptions", " ^(ex. -Xmx128m)");

		ret[0].put("help", "Tomcat55Module.html");

		// The package filter is looked up by this module's name and stored only when it is
		// non-null and non-empty, so an unset filter leaves no "filter" key.
		String filter = PackageFilterManager.getInstance().getString(this.getName());
		if (filter != null && !filter.equals("")) {
			ret[0].put("filter", filter);
		}
		return ret;
	}




      public Configuration createConfiguration(String configName, HashMap map)
            throws IntegrationException {
            // A null or empty map is rejected before any key is checked.
            if ((map == null) || map.isEmpty()) {
                  throw new IntegrationException("JPIENoSetup");
            }

            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            // Each required key is passed to JPRunner.checkNull with its message. "joptions",
            // "close" and the base directory are optional and are not checked.
            JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), map);
            if(OSUtilities.isUnix)
            	JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), map);
            JPRunner.checkNull("param", ResourceManager.getString("Module.StartupScript.Params.NULL"), map);
            JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), map);
            JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), map);
            return new Configuration(getName(), configName, map);
      }


	public void activate(Configuration config) throws IntegrationException {
		// Order matters below: the original environment is recorded first, the directories and JVM
		// are checked, the environment variables are set, and only then is a script written or
		// run.
		IntegrationUtilities.LOG.finest("Entering Tomcat55Module.activate()");

		//---   record the original environment
		IntegrationUtilities.ConstructOriginalEnvironment();

		//---   this is Tomcat's home directory
		File homeDir = new File(JPRunner.getValue(config, "home"));

		/*---   check for existence of Tomcat home directory, throw
		        an exception if it does not exist 
		*/
		if (!homeDir.exists()) {
			// Only existence is tested here, so a plain file at the home path also passes this
			// check.
			throw new IntegrationException("JPIEProductDir");
		}
		
		//---   this is Tomcat's bin directory
		File binDir = new File(homeDir, "bin");
		
		/*---   check for existence of Tomcat's bin directory, throw
				an exception if it does not exist
		*/
		if (!binDir.exists()) {
			throw new IntegrationException("JPIEMissingDirbin");
		}
		
		/*---   the Java VM must be a file, throw an exception if it
				is not
		*/
		File jvmFile = new File(JPRunner.getValue(config, "jvm"));
		// The JVM must be an existing regular file, because JAVA_HOME is taken from it.
		if (!jvmFile.isFile()) {
			throw new IntegrationException(ResourceManager.getString("Module.InvalidJava"));
		}
		
		// JAVA_HOME is the JVM file's grandparent; for example, /usr/jdk1.5.0/bin/java gives
		// /usr/jdk1.5.0.
		File javaHome = jvmFile.getParentFile().getParentFile();
		
		//---   set JAVA_HOME, CATALINA_HOME, and CATALINA_BASE env. vars.
		IntegrationUtilities.LOG.info("Setting Value of JAVA_HOME :" + javaHome.getAbsolutePath());
		SystemInterface.setenv("JAVA_HOME", javaHome.getAbsolutePath());
		IntegrationUtilities.LOG.info("Setting Value of CATALINA_HOME :" + homeDir.getAbsolutePath());
		SystemInterface.setenv("CATALINA_HOME",homeDir.getAbsolutePath());
		
		// An unset base falls back to the home directory, the same rule the Unix helper writes
		// into its script.
		String base = JPRunner.getValue(config, S_BASE);
		if (base != null) {
			IntegrationUtilities.LOG.info("Seting Value of CATALINA_BASE :" + base);
			SystemInterface.setenv("CATALINA_BASE", base);
		} else {
			IntegrationUtilities.LOG.info("Setting Value of CATALINA_BASE :" + homeDir.getAbsolutePath());
			SystemInterface.setenv("CATALINA_BASE", homeDir.getAbsolutePath());
		}
		
		/*---   if we are not just stopping Tomcat ("stop" was *not* part
				of the parameters in the module setup parameters...
		*/
		if (JPRunner.getValue(config, "param").indexOf("stop") < 0) {
			/*---   write the JProbe script for the current OS..
			*/
			if(OSUtilities.isUnix){
	            // The helper writes the wrapper file that is launched just below, so it must
	            // finish before the launch.
	            activateHelper_Unix(config);
			}
			else{
				activateHelper_Win(config);
			}
			

			/*---   take into account OS environment and compute
					correct script name and path
			*/
			String scriptName = (OSUtilities.isUnix ? SCRIPT_UNIX : SCRIPT_WIN);
			String userDir = IntegrationUtilities.getJ2EEUserDirectory();
			File userDirFile = new File(userDir);
			File scriptFile = new File(userDirFile, scriptName);

			IntegrationUtilities.LOG.info("JProbe Script File :" + scriptFile.getAbsolutePath());

			/*---   Launch generated JProbe script with the bin directory
					as the working directory...
			*/
			JPRunner.execute(binDir.getAbsolutePath(), JPRunner.getCmdStringAsArray(scriptFile.getAbsolutePath(), JPRunner.getValue(config, "param")), false);

		} else {
			/*---   we are just stopping Tomcat.. in this case, do *not*
					launch any JProbe-related scripts..
					simply launch the server script with the bin directory
					as the working directory, wait and exit..
			*/
			// The script is found as activateHelper_Unix finds it: under bin, else as a path of its own.
			File startup = new File(binDir, JPRunner.getValue(config, "startup"));
			if (!startup.exists())
				startup = new File(JPRunner.getValue(config, "startup"));
			// A stop request runs the server's own script directly with "param" and waits for it
			// to finish.
			JPRunner.executeAndWait(binDir.getAbsolutePath(), JPRunner.getCommandExecuteAndWait(startup.getAbsolutePath(), JPRunner.getValue(config, "param")), false, true);
			// Returning here skips the trailing "Leaving" log line.
			return;
		}

		IntegrationUtilities.LOG.finest("Leaving Tomcat55Module.activate()");
	}

/**
 * Writes the Windows batch wrapper from scratch. It follows the usual server batch startup logic
 * but adds JPROBE_OPTIONS to both java command lines, and it uses the run command from
 * JPRunner.getRunCommand().
 */
private void activateHelper_Win(Configuration config) throws IntegrationException {
	IntegrationUtilities.LOG.finest("Entering Tomcat55Module.activateHelper_Win()");

	FileOutputStream fileoutputstream = null;

	/*---   take into account OS environment and compute
			correct script name and path
	*/
	String scriptName = (OSUtilities.isUnix ? SCRIPT_UNIX : SCRIPT_WIN);
	String userDir = IntegrationUtilities.getJ2EEUserDirectory();
	File userDirFile = new File(userDir);
	File scriptFile = new File(userDirFile, scriptName);
	
	try {
		IntegrationUtilities.LOG.info("Path of JProbe Script File :" + scriptFile.getAbsolutePath());
		
		// The common options are trimmed and then joined with a space to "joptions". When
		// "joptions" is null, the value keeps a trailing space.
		StringBuffer buf = new StringBuffer(200);
		buf.append(JPRunner.getCommonOptions(this, config, true).trim());
		buf.append(" ");
		
		String jOptions = JPRunner.getValue(config, "joptions");
		
		if (jOptions != null) {
			buf.append(jOptions);
		}
		
		// Opening the stream creates the file or truncates an earlier version, so each activation
		// fully rewrites the script.
		fileoutputstream = new FileOutputStream(scriptFile);
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileoutputstream));
		
		/*---   @echo off
		*/
		bufferedWriter.write("@echo off");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   rem Get standard environment variables
		*/
		bufferedWriter.write("rem Get standard environment variables");
		bufferedWriter.newLine();
		
		/*---   if exist "%CATALINA_HOME%\bin\setenv.bat" call "%CATALINA_HOME%\bin\setenv.bat"
		*/
		bufferedWriter.write("if exist \"%CATALINA_HOME%\\bin\\setenv.bat\" call \"%CATALINA_HOME%\\bin\\setenv.bat\"");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   rem Get standard Java environment variables
		*/
		bufferedWriter.write("rem Get standard Java environment variables");
		bufferedWriter.newLine();
		
		/*---   if exist "%CATALINA_HOME%\bin\setclasspath.bat" goto okSetclasspath
		*/
		bufferedWriter.write("if exist \"%CATALINA_HOME%\\bin\\setclasspath.bat\" goto okSetclasspath");
		bufferedWriter.newLine();
		
		/*---   goto afterSetclasspath
		*/
		bufferedWriter.write("goto afterSetclasspath");
		bufferedWriter.newLine();
		
		/*---   :okSetclasspath
		*/
		bufferedWriter.write(":okSetclasspath");
		bufferedWriter.newLine();
		
		/*---   set BASEDIR=%CATALINA_HOME%
		*/
		bufferedWriter.write("set BASEDIR=%CATALINA_HOME%");
		bufferedWriter.newLine();
		
		/*---   call "%CATALINA_HOME%\bin\setclasspath.bat"
		*/
		bufferedWriter.write("call \"%CATALINA_HOME%\\bin\\setclasspath.bat\"");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   :afterSetclasspath
		*/
		bufferedWriter.write(":afterSetclasspath");
		bufferedWriter.newLine();
		
		/*---   rem Add on extra jar files to CLASSPATH
		*/
		bufferedWriter.write("rem Add on extra jar files to CLASSPATH");
		bufferedWriter.newLine();
		
		/*---   if "%JSSE_HOME%" == "" goto noJsse
		*/
		bufferedWriter.write("if \"%JSSE_HOME%\" == \"\" goto noJsse");
		bufferedWriter.newLine();
		
		/*---   set CLASSPATH=%CLASSPATH%;%JSSE_HOME%\lib\jcert.jar;%JSSE_HOME%\lib\jnet.jar;%JSSE_HOME%\lib\jsse.jar
		*/
		bufferedWriter.write("set CLASSPATH=%CLASSPATH%;%JSSE_HOME%\\lib\\jcert.jar;%JSSE_HOME%\\lib\\jnet.jar;%JSSE_HOME%\\lib\\jsse.jar");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   :noJsse
		*/
		bufferedWriter.write(":noJsse");
		bufferedWriter.newLine();
		
		/*---   set CLASSPATH=%CLASSPATH%;%CATALINA_HOME%\bin\bootstrap.jar
		*/
		bufferedWriter.write("set CLASSPATH=%CLASSPATH%;%CATALINA_HOME%\\bin\\bootstrap.jar");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   if not "%CATALINA_BASE%" == "" goto gotBase
		*/
		bufferedWriter.write("if not \"%CATALINA_BASE%\" == \"\" goto gotBase");
		bufferedWriter.newLine();
		
		/*---   set CATALINA_BASE=%CATALINA_HOME%
		*/
		bufferedWriter.write("set CATALINA_BASE=%CATALINA_HOME%");
		bufferedWriter.newLine();
		
		/*---   :gotBase
		*/
		bufferedWriter.write(":gotBase");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   if not "%CATALINA_TMPDIR%" == "" goto gotTmpdir
		*/
		bufferedWriter.write("if not \"%CATALINA_TMPDIR%\" == \"\" goto gotTmpdir");
		bufferedWriter.newLine();
		
		/*---   set CATALINA_TMPDIR=%CATALINA_BASE%\temp
		*/
		bufferedWriter.write("set CATALINA_TMPDIR=%CATALINA_BASE%\\temp");
		bufferedWriter.newLine();
		
		/*---   :gotTmpdir
		*/
		bufferedWriter.write(":gotTmpdir");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   set _RUNJAVA=<java cmd>
		*/
		bufferedWriter.write("set _RUNJAVA=");
		// _RUNJAVA holds the JVM command line from JPRunner, which both java command lines near
		// the end expand first.
		bufferedWriter.write(JPRunner.getRunCommand());
		bufferedWriter.newLine();
		
		/*---   set JPROBE_OPTIONS=<java options>
		*/
		bufferedWriter.write("set JPROBE_OPTIONS=");
		// The options collected above become JPROBE_OPTIONS, placed between JAVA_OPTS and
		// CATALINA_OPTS in the run lines.
		bufferedWriter.write(buf.toString());
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   echo Using CATALINA_BASE:   %CATALINA_BASE%
		*/
		bufferedWriter.write("echo Using CATALINA_BASE:   %CATALINA_BASE%");
		bufferedWriter.newLine();
		
		/*---   echo Using CATALINA_HOME:   %CATALINA_HOME%
		*/
		bufferedWriter.write("echo Using CATALINA_HOME:   %CATALINA_HOME%");
		bufferedWriter.newLine();
		
		/*---   echo Using CATALINA_TMPDIR: %CATALINA_TMPDIR%
		*/
		bufferedWriter.write("echo Using CATALINA_TMPDIR: %CATALINA_TMPDIR%");
		bufferedWriter.newLine();
		
		/*---   echo Using JAVA_HOME:       %JAVA_HOME%
		*/
		bufferedWriter.write("echo Using JAVA_HOME:       %JAVA_HOME%");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   set MAINCLASS=org.apache.catalina.startup.Bootstrap
		*/
		bufferedWriter.write("set MAINCLASS=org.apache.catalina.startup.Bootstrap");
		bufferedWriter.newLine();
		
		/*---   set ACTION=start
		*/
		bufferedWriter.write("set ACTION=start");
		bufferedWriter.newLine();
		
		/*---   set SECURITY_POLICY_FILE=
		*/
		bufferedWriter.write("set SECURITY_POLICY_FILE=");
		bufferedWriter.newLine();
		
		/*---   set DEBUG_OPTS=
		*/
		bufferedWriter.write("set DEBUG_OPTS=");
		bufferedWriter.newLine();
		
		/*---   set JPDA=
		*/
		bufferedWriter.write("set JPDA=");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   if not "%OS%" == "Windows_NT" goto noTitle
		*/
		bufferedWriter.write("if not \"%OS%\" == \"Windows_NT\" goto noTitle");
		bufferedWriter.newLine();
		
		/*---   set _EXECJAVA=start "Tomcat" %_RUNJAVA%
		*/
		bufferedWriter.write("set _EXECJAVA=start \"Tomcat\" %_RUNJAVA%");
		bufferedWriter.newLine();
		
		/*---   goto gotTitle
		*/
		bufferedWriter.write("goto gotTitle");
		bufferedWriter.newLine();
		
		/*---   :noTitle
		*/
		bufferedWriter.write(":noTitle");
		bufferedWriter.newLine();
		
		/*---   set _EXECJAVA=start %_RUNJAVA%
		*/
		bufferedWriter.write("set _EXECJAVA=start %_RUNJAVA%");
		bufferedWriter.newLine();
		
		/*---   :gotTitle
		*/
		bufferedWriter.write(":gotTitle");
		bufferedWriter.newLine();
		
		/*---   if not ""%1"" == ""-security"" goto execCmd
		*/
		bufferedWriter.write("if not \"\"%1\"\" == \"\"-security\"\" goto execCmd");
		bufferedWriter.newLine();
		
		/*---   shift
		*/
		bufferedWriter.write("shift");
		bufferedWriter.newLine();
		
		/*---   echo Using Security Manager
		*/
		bufferedWriter.write("echo Using Security Manager");
		bufferedWriter.newLine();
		
		/*---   set SECURITY_POLICY_FILE=%CATALINA_BASE%\conf\catalina.policy
		*/
		bufferedWriter.write("set SECURITY_POLICY_FILE=%CATALINA_BASE%\\conf\\catalina.policy");
		bufferedWriter.newLine();
		
		/*---   goto execCmd
		*/
		bufferedWriter.write("goto execCmd");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   :execCmd
		*/
		bufferedWriter.write(":execCmd");
		bufferedWriter.newLine();
		
		/*---   rem Get remaining unshifted command line arguments and save them in the
		*/
		bufferedWriter.write("rem Get remaining unshifted command line arguments and save them in the");
		bufferedWriter.newLine();
		
		/*---   set CMD_LINE_ARGS=
		*/
		bufferedWriter.write("set CMD_LINE_ARGS=");
		bufferedWriter.newLine();
		
		/*---   :setArgs
		*/
		bufferedWriter.write(":setArgs");
		bufferedWriter.newLine();
		
		/*---   if ""%1""=="""" goto doneSetArgs
		*/
		bufferedWriter.write("if \"\"%1\"\"==\"\"\"\" goto doneSetArgs");
		bufferedWriter.newLine();
		
		/*---   set CMD_LINE_ARGS=%CMD_LINE_ARGS% %1
		*/
		bufferedWriter.write("set CMD_LINE_ARGS=%CMD_LINE_ARGS% %1");
		bufferedWriter.newLine();
		
		/*---   shift
		*/
		bufferedWriter.write("shift");
		bufferedWriter.newLine();
		
		/*---   goto setArgs
		*/
		bufferedWriter.write("goto setArgs");
		bufferedWriter.newLine();
		
		/*---   :doneSetArgs
		*/
		bufferedWriter.write(":doneSetArgs");
		bufferedWriter.newLine();
		bufferedWriter.newLine();
		
		/*---   rem Execute Java with the applicable properties
		*/
		bufferedWriter.write("rem Execute Java with the applicable properties");
		bufferedWriter.newLine();
		
		/*---   if not "%SECURITY_POLICY_FILE%" == "" goto doSecurity
		*/
		bufferedWriter.write("if not \"%SECURITY_POLICY_FILE%\" == \"\" goto doSecurity");
		bufferedWriter.newLine();
		
		/*---   %_RUNJAVA% %JAVA_OPTS% %JPROBE_OPTIONS% %CATALINA_OPTS% %DEBUG_OPTS% -Djava.endorsed.dirs="%JAVA_ENDORSED_DIRS%" -classpath "%CLASSPATH%" -Dcatalina.base="%CATALINA_BASE%" -Dcatalina.home="%CATALINA_HOME%" -Djava.io.tmpdir="%CATALINA_TMPDIR%" %MAINCLASS% %CMD_LINE_ARGS% %ACTION%
		*/
		bufferedWriter.write("%_RUNJAVA% %JAVA_OPTS% %JPROBE_OPTIONS% %CATALINA_OPTS% %DEBUG_OPTS% -Djava.endorsed.dirs=\"%JAVA_ENDORSED_DIRS%\" -classpath \"%CLASSPATH%\" -Dcatalina.base=\"%CATALINA_BASE%\" -Dcatalina.home=\"%CATALINA_HOME%\" -Djava.io.tmpdir=\"%CATALINA_TMPDIR%\" %MAINCLASS% %CMD_LINE_ARGS% %ACTION%");
		bufferedWriter.newLine();
		
		/*---   goto end
		*/
		bufferedWriter.write("goto end");
		bufferedWriter.newLine();
		
		/*---   :doSecurity
		*/
		bufferedWriter.write(":doSecurity");
		bufferedWriter.newLine();
		
		/*---   %_RUNJAVA% %JAVA_OPTS% %JPROBE_OPTIONS% %CATALINA_OPTS% %DEBUG_OPTS% -Djava.endorsed.dirs="%JAVA_ENDORSED_DIRS%" -classpath "%CLASSPATH%" -Djava.security.manager -Djava.security.policy=="%SECURITY_POLICY_FILE%" -Dcatalina.base="%CATALINA_BASE%" -Dcatalina.home="%CATALINA_HOME%" -Djava.io.tmpdir="%CATALINA_TMPDIR%" %MAINCLASS% %CMD_LINE_ARGS% %ACTION%
		*/
		bufferedWriter.write("%_RUNJAVA% %JAVA_OPTS% %JPROBE_OPTIONS% %CATALINA_OPTS% %DEBUG_OPTS% -Djava.endorsed.dirs=\"%JAVA_ENDORSED_DIRS%\" -classpath \"%CLASSPATH%\" -Djava.security.manager -Djava.security.policy==\"%SECURITY_POLICY_FILE%\" -Dcatalina.base=\"%CATALINA_BASE%\" -Dcatalina.home=\"%CATALINA_HOME%\" -Djava.io.tmpdir=\"%CATALINA_TMPDIR%\" %MAINCLASS% %CMD_LINE_ARGS% %ACTION%");
		bufferedWriter.newLine();
		
		/*---   goto end
		*/
		bufferedWriter.write("goto end");
		bufferedWriter.newLine();
		
		/*---   :end
		*/
		bufferedWriter.write(":end");
		bufferedWriter.newLine();

		String close = JPRunner.getValue(config, "close");

		// JPRunner.closeShell gets the writer unless "close" contains "true". A missing value
		// counts as not true.
		if ((close == null) || (close.indexOf("true") < 0)) {
			JPRunner.closeShell(bufferedWriter);
		}

		// The buffered writer is flushed and closed before the underlying stream, so no buffered
		// text is lost.
		bufferedWriter.flush();
		bufferedWriter.close();
		fileoutputstream.flush();
		fileoutputstream.close();
	} catch (Exception exception) {
		// Any failure while writing is logged, the stream is closed quietly, and a JPIWWriteScript
		// error carrying the script path is raised.
		IntegrationUtilities.LOG.log(Level.SEVERE, exception.getMessage(), exception);

		try {
			if (fileoutputstream != null) {
				fileoutputstream.close();
			}
		} catch (Exception exception1) {
		}

		throw new IntegrationException("JPIWWriteScript" + scriptFile.getAbsolutePath());
	}

	IntegrationUtilities.LOG.finest("Leaving Tomcat55Module.activateHelper_Win()");
}

/**
 * Builds the Unix wrapper by copying the startup script. A header of variables goes in before the
 * first real command, and the java command in the start section is replaced with the profiling
 * command.
 */
private void activateHelper_Unix(Configuration cfg) throws IntegrationException {
	IntegrationUtilities.LOG.finest("Entering Tomcat55Module.activateHelper_Unix()");

	// done records whether a start command was rewritten. replacementState stays true until the
	// header has been written. startProcessing is true between an elif line that mentions start
	// and the next elif line.
	boolean done = false;
	FileInputStream fileinputstream = null;
	FileOutputStream fileoutputstream = null;
	boolean replacementState = true;
	boolean startProcessing = false;
	StringBuffer buf = new StringBuffer(200);
	// Unlike the Windows path, "joptions" goes through JPRunner.quoteOptions here. All double
	// quotes are stripped later, when the value is wrapped in quotes.
	buf.append(JPRunner.getCommonOptions(this, cfg));
	buf.append(" ");

	String jOptions = JPRunner.getValue(cfg, "joptions");

	if (jOptions != null)
		buf.append(JPRunner.quoteOptions(jOptions));

	File homeDir = new File(JPRunner.getValue(cfg, "home"));
	File binDir = new File(homeDir, "bin");
	// The startup script is looked up in bin first and then as a path of its own. If neither
	// exists, JPIEMissingStart is raised with the configured name.
	File startupFile = new File(binDir, JPRunner.getValue(cfg, "startup"));

	if (!startupFile.exists()) {
		startupFile = new File(JPRunner.getValue(cfg, "startup"));

		if (!startupFile.exists()) {
			throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(cfg, "startup"));
		}
	}

	String scriptName = (OSUtilities.isUnix ? SCRIPT_UNIX : SCRIPT_WIN);
	String userDir = IntegrationUtilities.getJ2EEUserDirectory();
	File userDirFile = new File(userDir);
	File scriptFile = new File(userDirFile, scriptName);

	try {
		IntegrationUtilities.LOG.info("Path of JProbe Script File :" + scriptFile.getAbsolutePath());

		// An IntegrationException thrown here is caught by the general catch below and rethrown as
		// JPIWWriteScript.
		if (!scriptFile.exists())
			if (!scriptFile.createNewFile()) 
				throw new IntegrationException("JPIEOpen4Write" + scriptFile.getAbsolutePath());

		fileinputstream = new FileInputStream(startupFile);

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileinputstream));

		fileoutputstream = new FileOutputStream(scriptFile);

		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileoutputstream));

		String line = null;
		String fstr = null;

		// Every input line yields exactly one output line, plus the header block, which is
		// inserted only once.
		while ((line = bufferedReader.readLine()) != null) {
			fstr = null;

			if (replacementState) {
				// Comment lines and blank lines at the top are copied unchanged. The first other
				// line either gets commented out, if it contains "exit 1", or triggers the header.
				if (!line.startsWith("#") && (line.trim().compareTo("") != 0)) {
					if (line.indexOf("exit 1") >= 0) {
						// Lines containing "exit 1" are kept only as comments, and replacement
						// stays active, so the header goes before the next real command.
						bufferedWriter.write("# ");
						bufferedWriter.write(line);
					} else {

						bufferedWriter.write("CATALINA_HOME=");
						bufferedWriter.write(homeDir.getAbsolutePath());
						bufferedWriter.newLine();

						bufferedWriter.write("CATALINA_BASE=");
						String base = JPRunner.getValue(cfg, S_BASE);
						if (base != null){
							bufferedWriter.write(base);
						} else {
							bufferedWriter.write(homeDir.getAbsolutePath());
						}
						bufferedWriter.newLine();

						bufferedWriter.write("JPROBE_JPL=\"");
						bufferedWriter.write(JPRunner.getValue(cfg, "jpl"));
						bufferedWriter.write("\"");
						bufferedWriter.newLine();

						// The generated case statement stops the script with a message on stderr
						// if the settings path contains a space.
						bufferedWriter.write("case \"$JPROBE_JPL\" in");
						bufferedWriter.newLine();

						bufferedWriter.write("*\\ *) echo \"JPROBE_JPL must not contain spaces\" >&2; exit ;;");
						bufferedWriter.newLine();

						bufferedWriter.write("esac");
						bufferedWriter.newLine();

						bufferedWriter.write("JPROBE_CMD=");
						bufferedWriter.write(JPRunner.getRunCommand());
						bufferedWriter.newLine();
						
						//set JAVA_HOME from the configured Java VM
						File javaHome = new File(JPRunner.getValue(cfg, "jvm"));
						// The canonical file resolves links before the grandparent is taken, so
						// the value can differ from the JAVA_HOME that activate sets from the raw
						// path.
						javaHome = javaHome.getCanonicalFile().getParentFile().getParentFile();
						bufferedWriter.write("JAVA_HOME=");
						bufferedWriter.write(javaHome.getAbsolutePath());
						bufferedWriter.newLine();
                        
						bufferedWriter.write("JPROBE_OPTS=\"");
						// Double quotes are removed so they cannot break the surrounding quotes.
						// For example, -X "a b" becomes JPROBE_OPTS="-X a b".
						bufferedWriter.write(buf.toString().replaceAll("\"", "").trim());
						bufferedWriter.write("\"");
						bufferedWriter.newLine();

						// The line that triggered the header is still written after it, so no
						// original command is lost.
						bufferedWriter.write(line);

						replacementState = false;
					}
				} else {
					bufferedWriter.write(line);
				}
			} else if (line.startsWith("elif") && (line.indexOf("start") > 0)) {
				startProcessing = true;
				bufferedWriter.write(line);
			} else if (line.startsWith("elif") && startProcessing) {
				startProcessing = false;

				bufferedWriter.write(line);
			} else if (startProcessing) {
				// A marker at position 0 is not counted, because the test requires i > 0.
				int i = line.indexOf(JAVAOPT_UNIX);

				if (i > 0) {
					i += JAVAOPT_UNIX.length();

					// Everything before $JAVA_OPTS, including indentation, is dropped. For
					// example, exec "$_RUNJAVA" $JAVA_OPTS $CATALINA_OPTS x becomes "$JPROBE_CMD"
					// $JPROBE_OPTS $CATALINA_OPTS x.
					bufferedWriter.write("\"$JPROBE_CMD\" $JPROBE_OPTS");
					bufferedWriter.write(line.substring(i));
					done = true;
				} else if (line.indexOf(">>") > 0) {
					// Lines with output redirection in the start section
					// are replaced by a space
					bufferedWriter.write(" ");
				} else {
					bufferedWriter.write(line);
				}
			} else {
				bufferedWriter.write(line);
			}

			bufferedWriter.newLine();
		}

		// The same rule as on Windows: the shell-closing step is left out only when "close"
		// contains "true".
		String close = JPRunner.getValue(cfg, "close");

		if ((close == null) || (close.indexOf("true") < 0)) {
			JPRunner.closeShell(bufferedWriter);
		}

		bufferedReader.close();
		fileinputstream.close();
		bufferedWriter.flush();
		bufferedWriter.close();
		fileoutputstream.flush();
		fileoutputstream.close();
	} catch (FileNotFoundException filenotfoundexception) {
		IntegrationUtilities.LOG.log(Level.SEVERE, filenotfoundexception.getMessage(), filenotfoundexception);

		try {
			if (fileinputstream != null) {
				fileinputstream.close();
			}

			if (fileoutputstream != null) {
				fileoutputstream.close();
			}
		} catch (Exception exception) {
		}

		throw new IntegrationException("JPIEOpen4Read" + startupFile.getAbsolutePath());
	} catch (IOException ioexception) {
		IntegrationUtilities.LOG.log(Level.SEVERE, ioexception.getMessage(), ioexception);

		try {
			if (fileinputstream != null) {
				fileinputstream.close();
			}

			if (fileoutputstream != null) {
				fileoutputstream.close();
			}
		} catch (Exception exception1) {
		}

		throw new IntegrationException("JPIWWriteScript" + scriptFile.getAbsolutePath());
	} catch (Exception exception2) {
		IntegrationUtilities.LOG.log(Level.SEVERE, exception2.getMessage(), exception2);

		try {
			if (fileinputstream != null) {
				fileinputstream.close();
			}

			if (fileoutputstream != null) {
				fileoutputstream.close();
			}
		} catch (Exception exception3) {
		}

		throw new IntegrationException("JPIWWriteScript" + scriptFile.getAbsolutePath());
	}

	// Permissions are updated after the file is closed. This runs even when no line was rewritten,
	// so the file remains when the check below fails.
	JPRunner.updatePermission(scriptFile, userDirFile);

	if (!done) {
		// All searches are case sensitive; fail if the start
		// command was not changed.
		throw new IntegrationException("JPIENotModified" + JPRunner.getValue(cfg, "startup"));
	}

	IntegrationUtilities.LOG.finest("Leaving Tomcat55Module.activateHelper_Unix()");
}

      /**
       * Deactivation only prints a message; no environment variable or file is restored or
       * removed.
       */
      public void deactivate(Configuration config) throws IntegrationException {
            System.out.println(getName() + ": Deactivate called.");
      }


      public ModuleRunner getModuleRunner() {
            // Returns null; the launch happens inside activate through JPRunner instead.
            return null;
      }

  	public String[] getMetadata() {
  		// The only metadata entry is "tier1".
  		return new String[]{ "tier1" };
  	}
}
