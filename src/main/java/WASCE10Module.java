/*
 * Plugs an application server into a profiling harness as a Module. It supplies a localized name,
 * setup field descriptions and default setup hints, and turns a setup map into a Configuration
 * once the required keys pass checks. On activation it copies the server's start script from the
 * bin directory into jpStartup.sh or jpStartup.bat, rewriting the Java launch line so the server
 * starts under JPRunner's run command and options. It then sets JAVA_HOME from the configured Java
 * executable and runs the new script from bin. The setup keys home, jpl, param, jvm and joptions
 * link the descriptions, the checks and activate.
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class WASCE10Module extends Module {
	private static final String BUNDLE_NAME = "WASCE10Module";
	private static final String START_SCRIPT_NAME_UNIX = "geronimo.sh";
	private static final String START_SCRIPT_NAME_WIN = "geronimo.bat";
	/**
	 * Read once when the class loads; it picks the script name, the extension and which launch
	 * pattern activate rewrites. getDefaultSetupValues reads OSUtilities.isUnix directly instead.
	 */
	private static boolean isUnix = OSUtilities.isUnix;

	@Override
	public String getName() {
		// The bundle is loaded before each lookup so that every method can resolve strings
		// whatever order the harness calls them in.
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.Name");
	}

	@Override
	public String getVisibleName() {
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.VisibleName");
	}

	@Override
	public boolean doProductInstallsExist() {
		return true;
	}

	@Override
	public ModuleSetupDescription[] getModuleSetupDescriptions() {
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		// Each descriptor's key is the key that createConfiguration checks and that activate reads
		// from the setup values.
		final ArrayList vModSetupDesc = new ArrayList();

		vModSetupDesc.add(new ModuleSetupDescription("home", ResourceManager
				.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY));
		vModSetupDesc.add(new ModuleSetupDescription("jpl", ResourceManager
				.getString("Module.Settings"), JPRunner.CLASS_FILE));
		vModSetupDesc.add(new ModuleSetupDescription("param", ResourceManager
				.getString("Module.StartupScript.Params"),
				JPRunner.CLASS_STRING));
		vModSetupDesc.add(new ModuleSetupDescription("jvm", ResourceManager
				.getString("Module.JavaVM"), JPRunner.CLASS_FILE));
		vModSetupDesc.add(new ModuleSetupDescription("joptions", ResourceManager
				.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING));

		return (ModuleSetupDescription[]) vModSetupDesc
				.toArray(new ModuleSetupDescription[0]);
	}

	@Override
	public HashMap[] getDefaultSetupValues() {
		// Each example hint is appended after this marker; for param, the text "run" comes before
		// the marker.
		final String AUTO = " ^";
		final HashMap[] mapArray = new HashMap[1];
		mapArray[0] = new HashMap();
		if (OSUtilities.isUnix) {
			mapArray[0].put("home", AUTO + "(ex. /usr/IBM/WebSphere/AppServerCommunityEdition)");
			mapArray[0].put("jvm", AUTO + "(ex. /usr/jdk1.5.0/bin/java)");
		} else {
			mapArray[0].put("home", AUTO + "(ex. C:\\IBM\\WebSphere\\AppServerCommunityEdition)");
			mapArray[0].put("jvm", AUTO + "(ex. C:\\jdk1.5.0\\bin\\java.exe)");
		}
		mapArray[0].put("joptions", AUTO + "(ex. -Xmx128m)");
		mapArray[0].put("param", "run" + AUTO + "(ex. start|run)");
		mapArray[0].put("help", BUNDLE_NAME + ".html");
		final String filter = PackageFilterManager.getInstance().getString(
				getName());
		// A filter is added only when the manager returns a non-empty string, so the map has no
		// filter key otherwise.
		if (filter != null && !filter.equals(""))
			mapArray[0].put("filter", filter);
		return mapArray;
	}

	/** Return an array of non-localized metadata keywords */
	@Override
	public String[] getMetadata() {
		return new String[] { "tier1"};
	}

	public Configuration createConfiguration(String name, HashMap setupValues)
			throws IntegrationException {
		// A null or empty map is rejected before any key check runs.
		if (setupValues == null || setupValues.isEmpty()) {
			throw new IntegrationException("JPIENoSetup");
		}
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		// Four keys must be non-null; joptions is not checked here, and activate skips custom
		// options when getValue returns null.
		JPRunner.checkNull("home", ResourceManager
				.getString("Module.ServerHome.NULL"), setupValues);
		JPRunner.checkNull("jpl", ResourceManager
				.getString("Module.Settings.NULL"), setupValues);
		JPRunner.checkNull("jvm",ResourceManager.getString("Module.JavaVM.NULL"), setupValues);
		JPRunner.checkNull("param",ResourceManager.getString("Module.StartupScript.Params.NULL"),setupValues);
		return new Configuration(getName(), name, setupValues);
	}

	public void activate(final Configuration cfg) throws IntegrationException {
		IntegrationUtilities.LOG.finest("Entering " + BUNDLE_NAME+ ".activate()");
		File file;

		IntegrationUtilities.ConstructOriginalEnvironment();

		final String sServerDirectory = (String) cfg.getSetupValues().get(
				"home");

		file = new File(sServerDirectory);
		// The home directory is checked first, then its bin subdirectory, which holds both the
		// original and the generated script.
		if (!file.exists()) {
			throw new IntegrationException("JPIEProductDir");
		}
		file = new File(file, "bin");
		if (!file.exists()) {
			throw new IntegrationException("JPIEMissingDirbin");
		}

		BufferedReader fileRead = null;
		BufferedWriter fileWrite = null;
		File newFile = null;
		String fileLine = new String();
		final String EXT = isUnix ? ".sh" : ".bat";
		// flag that is set when modification does not happen as its mandatory
		// to modify the start script
		boolean notModified = true;
		final String START_SCRIPT_NAME = isUnix ? START_SCRIPT_NAME_UNIX
				: START_SCRIPT_NAME_WIN;
		// write all this to a new file
		try {
			// start script containing JProbe Runtime options
			newFile = new File(file, "jpStartup" + EXT);
			IntegrationUtilities.LOG.info("Path of JProbe Script File :"+newFile.getAbsolutePath());
			// open the original script and the output file
			fileRead = new BufferedReader(new FileReader(new File(file,START_SCRIPT_NAME)));
			fileWrite = new BufferedWriter(new FileWriter(newFile));

			// copy and modify the start script
			while ((fileLine = fileRead.readLine()) != null) {
				// On Windows a launch line must begin, after trimming, with the token either
				// quoted or bare; a token later in the line is not matched.
				if (!isUnix
						&& (fileLine.trim().startsWith("\"%_EXECJAVA%\"") || fileLine
								.trim().startsWith("%_EXECJAVA%"))) {
					IntegrationUtilities.LOG.info("Initial Script Line :"+ fileLine);
					// replace _EXECJAVA with the jvm runner code
					notModified = false;
					// The rebuilt line is the run command, the trimmed common options, and the raw
					// custom options. Because the line was trimmed, the original indentation is
					// lost.
					final StringBuffer sb = new StringBuffer(JPRunner
							.getRunCommand());
					sb.append(" ");
					sb.append(JPRunner.getCommonOptions(this, cfg, true)
							.trim());
					final String customValue = JPRunner.getValue(cfg, "joptions");
					if (customValue != null) {
						sb.append(" ");
						sb.append(customValue);
					}
					// Keeps the original line from its first space onward, so the leading
					// %_EXECJAVA% token (quoted or not) is dropped and its arguments follow the
					// profiler options. The cut is made on the trimmed line, so indentation is
					// ignored as in the test above; a line that is the token alone keeps nothing.
					sb.append(fileLine.trim().replaceFirst("^\\S*", ""));
					fileLine = sb.toString();
					IntegrationUtilities.LOG.info("Updated Script Line :"+ fileLine);
				} else if (isUnix
						&& (fileLine.indexOf("\"$_RUNJAVA\"") != -1 || fileLine
								.indexOf("$_RUNJAVA") != -1)) {
					IntegrationUtilities.LOG.info("Initial Script Line :"+ fileLine);
					// replace _RUNJAVA with the jvm runner code
					notModified = false;
					int nindex;
					int nindexEnd = 0;
					nindex = fileLine.indexOf("\"$_RUNJAVA\"");
					if (nindex != -1) {
						// 11 and 9 are the lengths of the quoted and bare tokens. For the line `
						// "$_RUNJAVA" $OPTS`, nindex is 2 and nindexEnd is 13, so the prefix is
						// two spaces and the tail is " $OPTS".
						nindexEnd = nindex + 11;
					} else {
						nindex = fileLine.indexOf("$_RUNJAVA");
						nindexEnd = nindex + 9;
					}
					String linePrefix = new String("");
					// When the token starts the line, nindex is 0 and the prefix stays empty.
					if (nindex > 0) {
						linePrefix = fileLine.substring(0, nindex);
					}

					final StringBuffer sb = new StringBuffer(linePrefix);
					sb.append(JPRunner.getRunCommand());
					sb.append(" ");
					sb.append(JPRunner.getCommonOptions(this, cfg, true)
							.trim());
					final String customValue = JPRunner.getValue(cfg, "joptions");
					if (customValue != null) {
						sb.append(" ");
						// Unlike the Windows branch, custom options here pass through quoteOptions
						// before they are appended.
						sb
								.append(JPRunner
										.quoteOptions(customValue));
					}
					// Only the first token occurrence is replaced; the rest of the line is kept
					// verbatim.
					sb.append(fileLine.substring(nindexEnd));
					fileLine = sb.toString();
					IntegrationUtilities.LOG.info("Updated Script Line :"+ fileLine);
				}
				fileWrite.write(fileLine);
				fileWrite.newLine();
			}
			// keep the script waiting until ENTER is pressed
			if (isUnix) {
				// The pause lines are appended only outside command-line mode. They hold the
				// generated script open until ENTER is pressed.
				if (!JPRunner.isCommandline()) {
					fileWrite
							.write("echo \"Press ENTER to stop the server...\"");
					fileWrite.newLine();
					fileWrite.write("read junk");
					fileWrite.newLine();
				}
			}

			// On success both streams are closed here; each catch branch closes them again on its
			// own path.
			fileWrite.close();
			fileRead.close();
		} catch (final FileNotFoundException e) {
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
			try {
				if (fileWrite != null) {
					fileWrite.close();
				}
				if (fileRead != null) {
					fileRead.close();
				}
			} catch (final Exception e1) {
				// Ignore close errors since we are already in error processing!
			}
			throw new IntegrationException("JPIEMissingStart"
					+ START_SCRIPT_NAME);
		} catch (final IOException e) {
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
			try {
				if (fileWrite != null) {
					fileWrite.close();
				}
				if (fileRead != null) {
					fileRead.close();
				}
			} catch (final Exception e1) {
				// Ignore close errors since we are already in error processing!
			}
			// newFile is already set by this point, because it is assigned before any stream is
			// opened.
			throw new IntegrationException("JPIEOpen4Write" + newFile.getName());
		} catch (final Exception e) {
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
			try {
				if (fileWrite != null) {
					fileWrite.close();
				}
				if (fileRead != null) {
					fileRead.close();
				}
			} catch (final Exception e1) {
				// Ignore close errors since we are already in error processing!
			}
			throw new IntegrationException("JPIENotModified" + START_SCRIPT_NAME);
		}

		// The generated script has been written by now, but without a rewritten launch line
		// activation stops here.
		if (notModified) {
			throw new IntegrationException("JPIENotModified" + START_SCRIPT_NAME);
		}
		
		final File javaFile = new File((String) cfg.getSetupValues().get("jvm"));
		if (!javaFile.isFile()) {
			throw new IntegrationException(ResourceManager.getString("Module.InvalidJava"));
		}
		// JAVA_HOME is taken as two levels above the executable; for /usr/jdk1.5.0/bin/java this
		// gives /usr/jdk1.5.0.
		final File javaHome = javaFile.getParentFile().getParentFile();
		IntegrationUtilities.LOG.info("Setting Environment variable :JAVA_HOME="+ javaHome.getAbsolutePath());
		if (isUnix) {
			SystemInterface.setenv("JAVA_HOME", javaHome.getAbsolutePath());
		} else {
			SystemInterface.setenv("JAVA_HOME", javaHome.getAbsolutePath());
		}

		// A missing start parameter becomes an empty string before the command array is built.
		String startparam = JPRunner.getValue(cfg, "param");
		if (startparam == null) {
			startparam = "";
		}
		// The stop-server warning is shown before launch.
		JPRunner.handleExceptionMsg(ResourceManager
				.getString("Module.StopSvrWarning"), JOptionPane.WARNING_MESSAGE);
		if (isUnix) {
			// Permissions are updated only on Unix, and before the script is executed.
			JPRunner.updatePermission(newFile, file);
		}
		final String[] cmdString = JPRunner.getCmdStringAsArray(newFile.getAbsolutePath(), startparam);
		// bin is passed as the directory for the launch, alongside the generated script's path.
		JPRunner.execute(file.getAbsolutePath(), cmdString, false);
		IntegrationUtilities.LOG.finest("Leaving " + BUNDLE_NAME
				+ ".activate()");
	}

	/**
	 * Does nothing, so nothing is undone after activate.
	 */
	public void deactivate(Configuration cfg) throws IntegrationException {
	}

	/**
	 * Returns null; no ModuleRunner is supplied.
	 */
	public ModuleRunner getModuleRunner() {
		return null;
	}
}
