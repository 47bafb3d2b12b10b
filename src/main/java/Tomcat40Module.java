/*
 * Integrates a Tomcat server as a module: it describes the setup fields and their defaults, checks
 * a filled-in configuration, and on activation copies the Catalina startup script into the J2EE
 * user directory, rewriting its java launch lines to use JPRunner's run command and options, then
 * runs that copy from the server's bin directory. A configuration whose parameters contain "stop"
 * skips the copy and runs the original script, waiting for it. Both paths set CATALINA_HOME and
 * CATALINA_BASE in the process environment first. Each method that reads text loads the module's
 * resource bundle before any ResourceManager lookup.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Setup keys used throughout are home, startup, jpl, param, joptions, jvm and close, plus base on
 * Unix.
 */
public class Tomcat40Module extends Module {
	private static final String BUNDLE_NAME = "Tomcat40Module";
	/**
	 * File name of the rewritten copy that activate writes into the J2EE user directory; the Unix
	 * or Windows name is picked from OSUtilities.isUnix.
	 */
	private static String SCRIPT_WIN = "jpCatalina.bat";
	private static String SCRIPT_UNIX = "jpCatalina.sh";

	/**
	 * On Windows, a line ending with this quoted java command keeps its text before the command,
	 * and JPRunner's run command replaces the command.
	 */
	private static String JAVACMD_WIN = "\"%JAVA_HOME%\\bin\\java\"";
	private static String JAVACMD_UNIX = "$JAVA_HOME/bin/java";

	/**
	 * These four tokens are only matched at the very start of a batch line; the first three are
	 * rewritten to RUN plus the options, and EXECJAVA gets _EXECJAVA redefined before it.
	 */
	private static String START = "%_STARTJAVA%";
	private static String SECSTART = "%_SECSTARTJAVA%";
	private static String RUN = "%_RUNJAVA%";
	private static String EXECJAVA = "%_EXECJAVA%";

	/**
	 * On Unix this token is matched anywhere in a line except column 0, like JAVACMD_UNIX.
	 */
	private static String RUN_UNIX = "\"$_RUNJAVA\"";

	/**
	 * Key of the CATALINA_BASE directory; only Unix setups offer it, and when it has no value,
	 * home is used in its place.
	 */
	public static final String S_BASE = "base";

	public Tomcat40Module() {
	}

	public String getName() {
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.Name");
	}

	public String getVisibleName() {
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.VisibleName");
	}

	public boolean doProductInstallsExist() {
		return true;
	}

	/**
	 * The array has 8 slots on Unix and 7 elsewhere, so the base entry at index 7 exists only on
	 * Unix and no slot is left null.
	 */
	public ModuleSetupDescription[] getModuleSetupDescriptions() {

		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement()
				.getModuleLoader());

		ModuleSetupDescription[] myMsds;
		if (OSUtilities.isUnix) {
			myMsds = new ModuleSetupDescription[8];
		} else {
			myMsds = new ModuleSetupDescription[7];
		}

		myMsds[0] = new ModuleSetupDescription("home", ResourceManager
				.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
		myMsds[1] = new ModuleSetupDescription("startup", ResourceManager
				.getString("Module.StartupScript"), JPRunner.CLASS_FILE);
		myMsds[2] = new ModuleSetupDescription("jpl", ResourceManager
				.getString("Module.Settings"), JPRunner.CLASS_FILE);
		myMsds[3] = new ModuleSetupDescription("param", ResourceManager
				.getString("Module.StartupScript.Params"),
				JPRunner.CLASS_STRING);
		myMsds[4] = new ModuleSetupDescription("joptions", ResourceManager
				.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
		myMsds[5] = new ModuleSetupDescription("jvm", ResourceManager
				.getString("Module.JavaVM"), JPRunner.CLASS_FILE);
		myMsds[6] = new ModuleSetupDescription("close", ResourceManager
				.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN);

		if (OSUtilities.isUnix) {
			myMsds[7] = new ModuleSetupDescription("base", ResourceManager
					.getString("Module.CatalinaBase"), JPRunner.CLASS_DIRECTORY);
		}
		
		return myMsds;	
	}

	/**
	 * Each value holds a default before the ^ and an example after it; for example close defaults
	 * to false, and param defaults to start.
	 */
	public HashMap[] getDefaultSetupValues() {
		HashMap[] myHms = new HashMap[1];
		myHms[0] = new HashMap();

		if (OSUtilities.isUnix) {
			myHms[0].put("startup", "catalina.sh");
			myHms[0].put("home", " ^(ex. /usr/local/tomcat)");
			myHms[0].put("jvm", " ^(ex. /usr/jdk1.3.1/bin/java)");
		} else {
			myHms[0].put("startup", "catalina.bat");
			myHms[0].put("home", " ^(ex. C:\\Tomcat)");
			myHms[0].put("jvm", " ^(ex. C:\\jdk1.3.1\\bin\\java.exe)");
		}

		myHms[0].put("close", "false^(ex. true or false)");
		myHms[0].put("param", "start^(ex. ant|env|jspc|run|start|stop)");
		myHms[0].put("joptions", " ^(ex. -Xmx128m)");

		myHms[0].put("help", "Tomcat40Module.html");

		// A filter is added only when the filter manager returns a non-empty string for this
		// module's name.
		String filter = PackageFilterManager.getInstance().getString(getName());
		if (filter != null && !filter.equals("")) {
			myHms[0].put("filter", filter);
		}

		return myHms;
	}

	/**
	 * Throws JPIENoSetup for a null or empty map; after that only home, startup, param, jpl and
	 * jvm are checked, so joptions, close and base may be absent.
	 */
	public Configuration createConfiguration(String prodInstName, HashMap hm)
			throws IntegrationException {
		if ((hm == null) || (hm.isEmpty()))
			throw new IntegrationException("JPIENoSetup");

		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement()
				.getModuleLoader());

		JPRunner.checkNull("home", ResourceManager
				.getString("Module.ServerHome.NULL"), hm);
		JPRunner.checkNull("startup", ResourceManager
				.getString("Module.StartupScript.NULL"), hm);
		JPRunner.checkNull("param", ResourceManager
				.getString("Module.StartupScript.Params.NULL"), hm);
		JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), hm);
		JPRunner.checkNull("jvm", ResourceManager
				.getString("Module.JavaVM.NULL"), hm);

		return new Configuration(this.getName(), prodInstName, hm);
	}

	/*
	 * Writes a JProbe-enabled copy of the Tomcat startup script into the
	 * J2EE user directory and runs it, or runs the original script directly
	 * when the parameters ask for a stop.
	 */
	public void activate(Configuration conf) throws IntegrationException {
		IntegrationUtilities.LOG.finest("Entering Tomcat40Module.activate()");

		File startUpFile;
		File binDir;
		int modified = 0;
		int needjvmoptions = 1;

		// Runs before any setenv call below, on both the stop and the start path.
		IntegrationUtilities.ConstructOriginalEnvironment();

		String home = JPRunner.getValue(conf, "home");
		File homeDir = new File(home);
		if (!homeDir.exists())
			throw new IntegrationException("JPIEProductDir");

		binDir = new File(homeDir, "bin");
		if (!binDir.exists())
			throw new IntegrationException("JPIEMissingDirbin");

		// The script name is tried first under home/bin and then as a path of its own; for example
		// "catalina.sh" with home /opt/tomcat resolves to /opt/tomcat/bin/catalina.sh.
		String startUpStr = JPRunner.getValue(conf, "startup");
		startUpFile = new File(binDir, startUpStr);
		if (!startUpFile.exists()) {
			startUpFile = new File(JPRunner.getValue(conf, "startup"));
			if (!startUpFile.exists())
				throw new IntegrationException("JPIEMissingStart"
						+ JPRunner.getValue(conf, "startup"));
		}

		// Any param containing "stop", such as "stop", runs the unmodified script and waits for
		// it, then returns without writing a copy.
		if (JPRunner.getValue(conf, "param").indexOf("stop") >= 0) {
			SystemInterface.setenv("CATALINA_HOME", JPRunner.getValue(conf, "home"));
			String catalinabase = JPRunner.getValue(conf,S_BASE);
			if (catalinabase != null) {
				SystemInterface.setenv("CATALINA_BASE", catalinabase);
			} else {
				SystemInterface.setenv("CATALINA_BASE", JPRunner.getValue(conf, "home"));
			}
			JPRunner.executeAndWait(binDir.getAbsolutePath(), JPRunner
					.getCommandExecuteAndWait(startUpFile.getAbsolutePath(), JPRunner.getValue(conf, "param")),
					false, true);
			return;
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		String line = null;
		int firstrun = 1;
		// Options are the common JPRunner options, a space, then joptions, which are quoted on
		// Unix and appended as typed on Windows.
		StringBuffer envOpts = new StringBuffer(200);
		envOpts.append(JPRunner.getCommonOptions(this, conf));
		envOpts.append(" ");

		String jvmOpt = JPRunner.getValue(conf, "joptions");
		if (jvmOpt != null) {
			if (OSUtilities.isUnix) {
				envOpts.append(JPRunner.quoteOptions(jvmOpt));
			} else {
				envOpts.append(jvmOpt);
			}
		}

		File javaVMFile = new File(JPRunner.getValue(conf, "jvm"));
		// The java home is two levels above the JVM file; for example /usr/jdk1.3.1/bin/java gives
		// /usr/jdk1.3.1.
		File javaHome = javaVMFile.getParentFile().getParentFile();

		String scriptName;
		if (OSUtilities.isUnix) {
			scriptName = SCRIPT_UNIX;
		} else {
			scriptName = SCRIPT_WIN;
		}

		String j2EEUserDir = IntegrationUtilities.getJ2EEUserDirectory();
		File dir = new File(j2EEUserDir);
		File scriptFile = new File(dir, scriptName);

		IntegrationUtilities.LOG.info("JProbe Script File :"
				+ scriptFile.getAbsolutePath());
		try {
			// If the copy cannot be created, JPIEOpen4Write is thrown, which reaches the general
			// catch below and becomes JPIENotModified.
			if (!scriptFile.exists()) {
				boolean isCreated = scriptFile.createNewFile();
				if (!isCreated) {
					throw new IntegrationException("JPIEOpen4Write"
							+ scriptName);
				}
			}

			fis = new FileInputStream(startUpFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			fos = new FileOutputStream(scriptFile);

			bw = new BufferedWriter(new OutputStreamWriter(fos));
			String beginStr = null;
			while ((line = br.readLine()) != null) {
				beginStr = null;
				if (!OSUtilities.isUnix) {
					// Before the "rem Guess CATALINA" line an empty CLASSPATH is set, so an
					// inherited class path does not reach the copied script.
					if (line.startsWith("rem Guess CATALINA")) {
						bw.write("set CLASSPATH=");
						bw.newLine();
						bw.write(line);
						bw.newLine();
						continue;
					}
					// For a line like `if "%OS%" == "Windows_NT" setlocal`, the 10 characters of
					// Windows_NT starting at index are replaced with Windows_NOT, so that
					// comparison no longer matches.
					if (line.indexOf("Windows_NT") >= 0) {
						int index = line.indexOf("Windows_NT");
						line = line.substring(0, index) + "Windows_NOT"
								+ line.substring(index + 10);
						bw.write(line);
					} else if (line.endsWith(JAVACMD_WIN)) {
						String runCommand = JPRunner.getRunCommand();
						bw.write(line.substring(0, line.indexOf(JAVACMD_WIN)));
						bw.write(runCommand);
					} else if (line.startsWith(START)) {
						beginStr = START;
					} else if (line.startsWith(SECSTART)) {
						beginStr = SECSTART;
					} else if (line.startsWith(RUN)) {
						beginStr = RUN;
					} else if (line.startsWith(EXECJAVA)) {
						// The JP_OPTS and _EXECJAVA lines are placed ahead of the original line,
						// and continue skips the newline step below because the newlines are
						// already written.
						modified = 1;
						bw.write("set JP_OPTS=");
						bw.write(envOpts.toString().trim());
						bw.newLine();

						bw.write("set _EXECJAVA=");

						String runCommand = JPRunner.getRunCommand();
						bw.write(runCommand);

						bw.write(" %JP_OPTS%");
						bw.newLine();

						bw.write(line);
						bw.newLine();
						continue;
					} else {
						bw.write(line);
					}
					// With a prefix set, the line becomes RUN, the options, then the rest; for
					// example "%_STARTJAVA% %JAVA_OPTS%" drops its 12-character prefix and gives
					// "%_RUNJAVA%" + options + " %JAVA_OPTS%".
					if (beginStr == null) {
						bw.newLine();
					} else {
						bw.write(RUN);
						bw.write(envOpts.toString());
						modified = 1;
						bw.write(line.substring(beginStr.length()));
						bw.newLine();
					}
				} else {
					// Until the first non-blank line that does not start with #, lines pass
					// through unchanged; a line containing "exit 1" in that span is commented out
					// and does not end the span.
					if (firstrun == 1) {
						if (!line.startsWith("#")
								&& line.trim().compareTo("") != 0) {
							if (line.indexOf("exit 1") >= 0) {
								bw.write("# ");
								bw.write(line);
								bw.newLine();
							} else {
								// The variable header goes in front of the first real line and
								// firstrun is cleared, so it is written once.
								bw.write("CATALINA_HOME=\"");
								bw.write(JPRunner.getValue(conf, "home"));
								bw.write("\"");
								bw.newLine();

								bw.write("CATALINA_BASE=\"");
								final String catalinabase = JPRunner.getValue(conf,S_BASE);
								if (catalinabase != null) {
									bw.write(catalinabase);
								} else {
									bw.write(JPRunner.getValue(conf, "home"));
								}
								bw.write("\"");
								bw.newLine();

								bw.write("JPROBE_JPL=\"");
								bw.write(JPRunner.getValue(conf, "jpl"));
								bw.write("\"");
								bw.newLine();
								// The written case statement makes the script stop at run time if
								// the settings path contains a space.
								bw.write("case \"$JPROBE_JPL\" in");
								bw.newLine();
								bw
										.write("*\\ *) echo \"JPROBE_JPL must not contain spaces\" >&2; exit ;;");
								bw.newLine();
								bw.write("esac");
								bw.newLine();

								String runCommand = JPRunner.getRunCommand();
								bw.write("JPROBE_CMD=" + runCommand);
								bw.newLine();

								bw.write("JAVA_HOME=" + javaHome.getAbsolutePath());
								bw.newLine();

								bw.write("JPROBE_OPTS=\"");
								// Double quotes are stripped because the whole value is wrapped in
								// one pair of quotes.
								bw.write(envOpts.toString().replaceAll("\"", "").trim());
								bw.write("\"");
								bw.newLine();

								bw.write(line);
								bw.newLine();

								firstrun = 0;
							}
						} else {
							bw.write(line);
							bw.newLine();
						}
					} else {
						int javaCmdIndex = line.indexOf(JAVACMD_UNIX);
						int runJavaIndex = line.indexOf(RUN_UNIX);
						// A match must start past column 0; a line that begins with the java
						// command is copied unchanged.
						if (javaCmdIndex > 0) {
							int index = javaCmdIndex + JAVACMD_UNIX.length();
							bw.write(line.substring(0, javaCmdIndex));
							bw.write("\"$JPROBE_CMD\" $JPROBE_OPTS");
							bw.write(line.substring(index));
							modified = 1;
						} else if (runJavaIndex > 0) {
							int index = runJavaIndex + RUN_UNIX.length();
							bw.write(line.substring(0, runJavaIndex));
							bw.write("\"$JPROBE_CMD\" $JPROBE_OPTS");
							bw.write(line.substring(index));
							modified = 1;
						} else if (line.startsWith("CATALINA_HOME=")) {
							bw.write(line);
							bw.newLine();
							bw.write("CATALINA_HOME=");
							bw.write(JPRunner.getValue(conf, "home"));
							bw.newLine();
						} else if (line.indexOf(">>") > 0) {
							bw.write(" ");
						} else {
							bw.write(line);
						}
						bw.newLine();
					}
				}
			}
			// The shell close step runs unless the close value contains "true"; a missing value
			// also leads to it.
			String closeInput = JPRunner.getValue(conf, "close");
			if (closeInput == null || closeInput.indexOf("true") < 0)
				JPRunner.closeShell(bw);

			br.close();
			fis.close();

			bw.flush();
			bw.close();
			fos.flush();
			fos.close();

		} catch (IOException ioe) {
			IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
			try {
				if (fos != null)
					fos.close();
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
				// ignore exception
			}
			JPRunner.handleExceptionMsg("JPIWWriteScript" + scriptName);
			// A script cut short counts as not modified, so it is not run.
			modified = 0;
		} catch (Exception ex) {
			IntegrationUtilities.LOG.log(Level.SEVERE, ex.getMessage(), ex);
			try {
				if (fos != null)
					fos.close();
				if (fis != null)
					fis.close();
			} catch (Exception ex1) {
				// ignore exception
			}
			throw new IntegrationException("JPIENotModified" + scriptName);
		}

		// Permissions are updated on Unix even for a copy that is then rejected as unmodified.
		if (OSUtilities.isUnix) {
			JPRunner.updatePermission(scriptFile, dir);
		}

		// modified is set only when a launch line was rewritten; a Unix script with no
		// $JAVA_HOME/bin/java or "$_RUNJAVA" past column 0 after its header fails here.
		if (modified == 0)
			throw new IntegrationException("JPIENotModified"
					+ JPRunner.getValue(conf, "startup"));

		// These variables are set in this process before launch, with base falling back to home,
		// as on the stop path.
		SystemInterface.setenv("CATALINA_HOME",JPRunner.getValue(conf, "home"));
		String catalinabase = JPRunner.getValue(conf,S_BASE);
		if (catalinabase != null) {
			SystemInterface.setenv("CATALINA_BASE",catalinabase);
		} else {
			SystemInterface.setenv("CATALINA_BASE", JPRunner.getValue(conf, "home"));
		}
		if (javaHome != null) {
			SystemInterface.setenv("JAVA_HOME", javaHome.getAbsolutePath());
		}
		// Unlike the stop path, the copied script is started without waiting for it to finish.
		JPRunner
				.execute(binDir.getAbsolutePath(), JPRunner.getCmdStringAsArray(
						scriptFile.getAbsolutePath(), JPRunner.getValue(conf,
								"param")), false);
		IntegrationUtilities.LOG.finest("Leaving Tomcat40Module.activate()");
	}

	/**
	 * Only prints a message; nothing set by activate is reset.
	 */
	public void deactivate(Configuration conf) throws IntegrationException {
		System.out.println(getName() + ": Deactivate called.");
	}

	public ModuleRunner getModuleRunner() {
		return null;
	}

	/**
	 * Windows gets the single tag tier1; other systems get null.
	 */
	public String[] getMetadata() {
		if (OSUtilities.isWindows) {
			return new String[] { "tier1" };
		} else {
			return null;
		}
	}

}
