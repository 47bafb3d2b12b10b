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
import java.util.regex.Pattern;

/**
 * Module to instrument JBoss 3.0.x Server. Its labels and messages are loaded from the
 * JBossTomcat30Module resource bundle.
 */
public class JBossTomcat30Module extends Module {

	private static final String BUNDLE_NAME = "JBossTomcat30Module"; //$NON-NLS-1$

	//Prefix of the generated JProbe script names
	private static String SCRIPT_NAME = "jprobe_";

	/**
	 * The script name becomes "jprobe_.bat". On Unix it becomes "jprobe_.sh".
	 */
	private static String SCRIPT_NAME_WIN = SCRIPT_NAME + ".bat";

	private static String SCRIPT_NAME_UNIX = SCRIPT_NAME + ".sh";

	/**
	 * HashMap key to retrieve path for initialization script.
	 */
	public static final String S_START_SCRIPT = "startupScript";

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getName()
	 */
	@Override
	public String getName() {
		// The bundle is loaded on each entry point because any of them may be the first call made
		// on the module.
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
		return ResourceManager.getString("Module.Name");
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getVisibleName()
	 */
	@Override
	public String getVisibleName() {
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
		return ResourceManager.getString("Module.VisibleName");
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#doProductInstallsExist()
	 */
	@Override
	public boolean doProductInstallsExist() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getModuleSetupDescriptions()
	 */
	@Override
	public ModuleSetupDescription[] getModuleSetupDescriptions() {
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());

		ModuleSetupDescription[] descriptions;
		// Unix gets a seventh entry for the initialization script. This size must stay in step
		// with the optional index 6 below.
		if (OSUtilities.isUnix) {
			descriptions = new ModuleSetupDescription[7];
		} else {
			descriptions = new ModuleSetupDescription[6];
		}
		// Each key here is the setup key later read through JPRunner.getValue and checked in
		// createConfiguration.
		descriptions[0] = new ModuleSetupDescription( "home",		//key to identify the type of data being collected
				ResourceManager.getString("Module.ServerHome"), //$NON-NLS-1$ //text that will be the label
				JPRunner.CLASS_DIRECTORY);						//type of control to display, this is a checked directory
		descriptions[1] = new ModuleSetupDescription("startup", 	//key to identify the type of data being collected
				ResourceManager.getString("Module.StartupScript"), //$NON-NLS-1$
				JPRunner.CLASS_FILE);	     						//type of control to display, this is a checked file
		descriptions[2] = new ModuleSetupDescription("joptions", 	//key to identify the type of data being collected
				ResourceManager.getString("Module.JavaVM.Params"), 	//$NON-NLS-1$
				JPRunner.CLASS_STRING); 							//type of control to display, this is a String
		descriptions[3] = new ModuleSetupDescription("jpl", 		//key to identify the type of data being collected
				ResourceManager.getString("Module.Settings"), 		//text that will be the label
				JPRunner.CLASS_FILE);								//type of control to display, this is a checked file
		descriptions[4] = new ModuleSetupDescription("jvm", 		//key to identify the type of data being collected
				ResourceManager.getString("Module.JavaVM"), 		//text that will be the label
				JPRunner.CLASS_FILE); 								//type of control to display, this is a checked file
		descriptions[5] = new ModuleSetupDescription("param",		//key to identify the type of data being collected
				ResourceManager.getString("Module.StartupScript.Params"), //text that will be the label
				JPRunner.CLASS_STRING);								//type of control to display, this is a String
		if (OSUtilities.isUnix) {
			// initialization script for Unix / Linux
			descriptions[6] = new ModuleSetupDescription(S_START_SCRIPT, 		//key to identify the type of data being collected
					ResourceManager.getString("Module.InitScript"),//text that will be the label
					JPRunner.CLASS_FILE); 								//type of control to display, this is a checked file
		}

		return descriptions;
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getDefaultSetupValues()
	 */
	@Override
	public HashMap[] getDefaultSetupValues() {
		HashMap[] defaults = new HashMap[1];
		defaults[0] = new HashMap();
		if ( !OSUtilities.isUnix ) {
			defaults[0].put("jvm",		" ^(ex. C:\\jdk1.3.1\\bin\\java.exe)");
			defaults[0].put("home",		" ^(ex. C:\\JBoss3.0.0)");
			defaults[0].put("startup",	"run.bat");
		} else {
			defaults[0].put("jvm", 	" ^(ex. /usr/jdk1.3.1/bin/java)");
			defaults[0].put("home", 	" ^(ex. /usr/jBoss30/jboss)");
			defaults[0].put("startup", "run.sh");
			defaults[0].put("startupScript", " ^(ex. jboss_init_redhat.sh ,jboss_init_suse.sh )");
		}

		defaults[0].put("joptions", " ^(ex. -Xms128m)");
		defaults[0].put("param", "-c default^(ex. -c default, -h for valid options)");
		// A package filter is stored under "filter" only when one is defined for this module name
		// and it is not empty.
		String filter = PackageFilterManager.getInstance().getString(this.getName());
		if(filter != null && !filter.equals(""))
		{
			defaults[0].put("filter",filter);
		}
		defaults[0].put("help","JBossTomcat30Module.html");

		return defaults;
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#createConfiguration(java.lang.String, java.util.HashMap)
	 */
	@Override
	public Configuration createConfiguration(String name, HashMap setup) throws IntegrationException {
		// A missing or empty setup map is rejected before any single required key is checked.
		if ( (setup == null) || setup.isEmpty() ) {
			throw new IntegrationException("JPIENoSetup");
		}
		ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
		// home, startup, jpl and jvm are required. joptions, param and startupScript may be left
		// out.
		JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), setup);//$NON-NLS-1$ //$NON-NLS-2$
		JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), setup);//$NON-NLS-1$ //$NON-NLS-2$
		JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), setup); //$NON-NLS-1$ //$NON-NLS-2$
		JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), setup); //$NON-NLS-1$ //$NON-NLS-2$

		return new Configuration(this.getName(), name, setup);
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#activate(com.sitraka.integration.Configuration)
	 */
	@Override
	public void activate(Configuration configuration) throws IntegrationException {
		IntegrationUtilities.LOG.finest("Entering JBossTomcat30Module.activate"); //$NON-NLS-1$

		boolean isUnix = OSUtilities.isUnix;
		boolean isModified = false;
		File initScript = null;

		// Constructs the original environment variables
		IntegrationUtilities.ConstructOriginalEnvironment();

		// The home directory must exist. Later JBOSS_HOME is set from it and bin is looked up
		// under it.
		File serverHome = new File(JPRunner.getValue(configuration, "home"));//$NON-NLS-1$ //validates if the home directory exists
		if ( !serverHome.exists() ) {
			throw new IntegrationException("JPIEProductDir");
		}
		File binDir = new File(serverHome, "bin");
		File jprobeScript; 
		
		// The startup value is tried first relative to home/bin, then as a path on its own. In the
		// second case the generated script is written next to that file.
		File startupFile = new File(binDir, JPRunner.getValue(configuration, "startup"));
		if ( !startupFile.exists() ) {
			startupFile = new File(JPRunner.getValue(configuration, "startup"));
			if ( !startupFile.exists() ) {
				throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(configuration, "startup"));
			} else {
				binDir = startupFile.getAbsoluteFile().getParentFile();
			}
		}

		String initScriptName = JPRunner.getValue(configuration, S_START_SCRIPT);
		// An empty or missing init script value means no init script is used.
		if ( initScriptName != null && !initScriptName.equals("")) {
			initScript =  new File(initScriptName).getAbsoluteFile();
			if ( !initScript.exists() ) {
				throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(configuration, S_START_SCRIPT));
			}
		}

		// The script name depends only on the platform, so the rewritten startup script always
		// gets the same fixed name.
		String scriptName = isUnix ? SCRIPT_NAME_UNIX : SCRIPT_NAME_WIN;
		// checks permission to create script file in bin folder.
		if ( (binDir == null) || !binDir.canWrite() ) {
			throw new IntegrationException(ResourceManager.getString("Module.WriteErr1") + (binDir == null ? startupFile.getAbsoluteFile().getParent() : binDir.getAbsolutePath()) + //$NON-NLS-1$
					ResourceManager.getString("Module.WriteErr2")); //$NON-NLS-1$
		}
		jprobeScript = new File(binDir,scriptName);

		BufferedReader reader = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		BufferedWriter writer = null;
		StringBuffer setupBuffer = new StringBuffer(200);

		setupBuffer.append(JPRunner.getCommonOptions(this, configuration)).append(" ");
		File javaHome ;
		try {
			// JAVA_HOME is two levels above the chosen java executable. For example,
			// C:\jdk1.3.1\bin\java.exe gives C:\jdk1.3.1. The path is made canonical first, so
			// links resolve to the real install.
			javaHome = (new File( JPRunner.getValue(configuration, "jvm")).getCanonicalFile()).getParentFile().getParentFile();
			IntegrationUtilities.LOG.info("Value of java home in script file:"+ javaHome.getAbsolutePath() );
			// An existing copy is reused. The FileOutputStream below truncates it, so each
			// activation rewrites it completely.
			if ( !jprobeScript.exists() && !jprobeScript.createNewFile() ) {
				throw new IntegrationException("JPIEOpen4Write" + scriptName);
			}
			IntegrationUtilities.LOG.info("Path of JProbe Script File :" + jprobeScript.getAbsolutePath());
			inStream = new FileInputStream(startupFile);
			reader = new BufferedReader(new InputStreamReader(inStream));

			outStream = new FileOutputStream(jprobeScript);
			writer = new BufferedWriter(new OutputStreamWriter(outStream));

			Pattern restartPattern = null ;

			if(OSUtilities.isUnix) {
				// This matches the shell test that restarts JBoss on exit status 10, with any
				// spacing, for example "[ $JBOSS_STATUS -eq 10 ]".
				restartPattern = Pattern.compile("\\[\\s*\\$JBOSS_STATUS\\s+-eq\\s+10\\s*]");
			} else {
				restartPattern = Pattern.compile("goto\\s+RESTART");
			}

			String line;
			while ( (line = reader.readLine()) != null ) {
				if (OSUtilities.isUnix) {
					// Each of the three Unix launch forms ("exec $JAVA", a bare "$JAVA " or a
					// quoted "$JAVA") is rewritten the same way. Only the leading "exec " differs.
					if (line.indexOf("exec $JAVA")>=0 || line.indexOf("exec \"$JAVA\"")>=0){
						writer.write("exec ");
						writer.write(JPRunner.getRunCommand());
						writer.write(setupBuffer.toString());
						writer.write(" $JAVA_OPTS");
						// joptions is optional; when it is absent, only $JAVA_OPTS follows the
						// common options.
						if ( JPRunner.getValue(configuration, "joptions") != null ) {
							writer.write(" ");
							writer.write(JPRunner.getValue(configuration, "joptions"));
						}
						// The rest of the original line after " $JAVA_OPTS" is kept. For example,
						// "exec $JAVA $JAVA_OPTS -classpath x" ends as the profiler command
						// followed by " -classpath x".
						writer.write(restOfLaunchLine(line, " $JAVA_OPTS", "$JAVA"));
						isModified = true;
					} else if (line.trim().startsWith("$JAVA ")) {
						writer.write(JPRunner.getRunCommand());
						writer.write(setupBuffer.toString());
						writer.write(" $JAVA_OPTS");
						if ( JPRunner.getValue(configuration, "joptions") != null ) {
							writer.write(" ");
							writer.write(JPRunner.getValue(configuration, "joptions"));
						}
						writer.write(restOfLaunchLine(line, " $JAVA_OPTS", "$JAVA"));
						isModified = true;
					} else if (line.trim().startsWith("\"$JAVA\" ")) {
						writer.write(JPRunner.getRunCommand());
						writer.write(setupBuffer.toString());
						writer.write(" $JAVA_OPTS");
						if ( JPRunner.getValue(configuration, "joptions") != null ) {
							writer.write(" ");
							writer.write(JPRunner.getValue(configuration, "joptions"));
						}
						writer.write(restOfLaunchLine(line, " $JAVA_OPTS", "$JAVA"));
						isModified = true;
					} else if (restartPattern.matcher(line).find()) {
						// The restart test becomes "false", so the copied script never loops
						// to start the server again when it exits with status 10.
						writer.write(line.replaceFirst(restartPattern
								.pattern(), "false"));
						isModified = true;
					} else {
						writer.write(line);
					}
				}
				else {
					// Lines that pipe java output into findstr are left as they are; only the line
					// that actually starts the server is rewritten.
					if ((line.trim().startsWith("%JAVA%") || line.trim().startsWith("\"%JAVA%\""))
							&& line.indexOf("findstr") < 0) {
						writer.write(JPRunner.getRunCommand());
						writer.write(setupBuffer.toString());
						writer.write(" %JAVA_OPTS%");
						if ( JPRunner.getValue(configuration, "joptions") != null ) {
							writer.write(" ");
							writer.write(JPRunner.getValue(configuration, "joptions"));
						}
						// Everything after " %JAVA_OPTS%" in the original line is kept behind the
						// profiler command and options.
						writer.write(restOfLaunchLine(line, " %JAVA_OPTS%", "%JAVA%"));
						isModified = true;
					} else if (restartPattern.matcher(line).find()) {
						// The jump to RESTART becomes "goto END", so the copied batch file runs
						// the server once and does not relaunch it.
						writer.write(line.replaceFirst(restartPattern
								.pattern(), "goto END"));
						isModified = true;
					} else {
						writer.write(line);
					}
				}
				writer.newLine();
			} // end of while
			// Both files are closed on the success path. The writer is flushed first so the whole
			// copy reaches disk.
			reader.close();
			inStream.close();
			writer.flush();
			writer.close();
			outStream.flush();
			outStream.close();
		} // try
		catch (Exception e) {
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
			// closing the streams if opened already
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException err) {
			}
			throw new IntegrationException("JPIWWriteScript" + jprobeScript.getAbsolutePath());
		}
		// If no line was rewritten, the copy would start the server without the profiler, so
		// activation stops here.
		if ( !isModified ) {
			// no line of the startup script was modified
			throw new IntegrationException("JPIENotModified" + startupFile.getAbsolutePath());
		}
		// Environment variables are set only after the script copy succeeded. The generated script
		// and the launched process rely on JAVA_HOME and JBOSS_HOME.
		IntegrationUtilities.LOG.info("Setting Environment variable :JAVA_HOME="+ javaHome.getAbsolutePath());
		SystemInterface.setenv("JAVA_HOME", javaHome.getAbsolutePath());
		IntegrationUtilities.LOG.info("Setting Environment variable :JBOSS_HOME="+ serverHome.getAbsolutePath());
		SystemInterface.setenv("JBOSS_HOME", serverHome.getAbsolutePath());

		if (isUnix) {
			JPRunner.updatePermission(jprobeScript,binDir);
		}

		// Unix only: the init script is copied with the "jprobe_" prefix. For example,
		// jboss_init_redhat.sh becomes jprobe_jboss_init_redhat.sh. Every mention of the startup
		// file name is replaced with the generated script's name, for example run.sh becomes
		// jprobe_.sh.
		if (initScript != null && OSUtilities.isUnix ) {

			File jprobeInitScript;

			initScriptName = SCRIPT_NAME + initScript.getName();
			
			IntegrationUtilities.LOG.fine("Reading initialization script :" + initScript.getAbsolutePath());

			// The init copy is written beside the original, so that directory must be writable.
			if ( !initScript.getParentFile().canWrite()  ) {
				throw new IntegrationException(ResourceManager.getString("Module.WriteErr1") + initScript.getParentFile().getAbsolutePath() + //$NON-NLS-1$
						ResourceManager.getString("Module.WriteErr2")); //$NON-NLS-1$
			}

			jprobeInitScript = new File(initScript.getParentFile(), initScriptName);

			BufferedReader initReader = null;
			FileInputStream initInStream = null;
			FileOutputStream initOutStream = null;
			BufferedWriter initWriter = null;

			try {
				if ( !jprobeInitScript.exists() && !jprobeInitScript.createNewFile() ) {
					throw new IntegrationException("JPIEOpen4Write" + jprobeInitScript.getAbsolutePath());
				}
				IntegrationUtilities.LOG.info("Path of JProbe Init Script File :" + jprobeInitScript.getAbsolutePath());
				initInStream = new FileInputStream(initScript);
				initReader = new BufferedReader(new InputStreamReader(initInStream));

				initOutStream = new FileOutputStream(jprobeInitScript);
				initWriter = new BufferedWriter(new OutputStreamWriter(initOutStream));

				String line;
				while ( (line = initReader.readLine()) != null ) {
					// This is a plain text replacement of every occurrence in the line, not only
					// those in a command position.
					if ( line.contains(startupFile.getName())) {
						IntegrationUtilities.LOG.fine("Replacing Line :"+ line);
						line = line.replace(startupFile.getName(), jprobeScript.getName());
						IntegrationUtilities.LOG.fine("Replaced Line :"+ line);

					}
					initWriter.write(line);
					initWriter.newLine();
				}
				initReader.close();
				initInStream.close();
				initWriter.flush();
				initWriter.close();
				initOutStream.flush();
				initOutStream.close();
			} // try
			catch (Exception e) {
				IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
				// closing the streams if opened already
				try {
					if (initReader != null) {
						initReader.close();
					}
					if (initWriter != null) {
						initWriter.close();
					}
					if (initInStream != null) {
						initInStream.close();
					}
					if (initOutStream != null) {
						initOutStream.close();
					}
				} catch (IOException err) {
				}
				throw new IntegrationException("JPIWWriteScript" + jprobeInitScript.getAbsolutePath());
			}
			if (isUnix) {
				JPRunner.updatePermission(jprobeInitScript,binDir);
			}
			// When an init script was given, its copy is what gets launched instead of the
			// rewritten startup script.
			jprobeScript = jprobeInitScript;
		}
		// The process is started in binDir with the user's "param" value as arguments. The false
		// flag is passed through to JPRunner.execute.
		JPRunner.execute(binDir.getAbsolutePath(), JPRunner.getCmdStringAsArray(jprobeScript.getAbsolutePath(),
				JPRunner.getValue(configuration, "param")),
		 	false);

		IntegrationUtilities.LOG.finest("Leaving JBossTomcat30Module.activate");
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#deactivate(com.sitraka.integration.Configuration)
	 */
	@Override
	public void deactivate(Configuration configuration) throws IntegrationException {
		System.out.println(getName() + ": Deactivate called.");

	}

	/**
	 * The part of a java launch line kept behind the profiler command: what follows optsToken
	 * (" $JAVA_OPTS" or " %JAVA_OPTS%"), or, on a line without it, what follows javaToken and its
	 * closing quote if it has one.
	 */
	private static String restOfLaunchLine(String line, String optsToken, String javaToken) {
		int optsIndex = line.indexOf(optsToken);
		return optsIndex < 0 ? line.replaceFirst("^.*?" + Pattern.quote(javaToken) + "\"?", "")
				: line.substring(optsIndex + optsToken.length());
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getModuleRunner()
	 */
	@Override
	public ModuleRunner getModuleRunner() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getMetadata()
	 */
	@Override
	public String[] getMetadata() {
		// The "tier1" tag is reported only on Windows. Other platforms report no metadata.
		if (OSUtilities.isWindows) {
			return new String[] {"tier1"};
		}
		else
			return null;
	}

}
