/*
 * Integrates a server with a profiling launcher by rewriting the server's start scripts. The
 * framework gets seven setup fields from getModuleSetupDescriptions and example values from
 * getDefaultSetupValues, and createConfiguration checks the required fields before activate does
 * the work. activate first copies the user's startup script to a usr script that calls a generated
 * script in the domain's bin folder. It can then write and run a validate-only version of the
 * generated script. Last, it writes the final version, which swaps the java command for the
 * launcher command, and runs the usr script. The streams, the chosen script paths and the modified
 * flag carry over from one pass to the next, so the order of the passes matters.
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

/**
 * This class implements the JProbe Integration Module API for WebLogic Server
 * 9.0. It lists the name of the server, configuration options for activation
 * and starting the server, and calls other methods to do the actual
 * activation. See the com.sitraka.integration classes for a discussion of
 * these methods.
 * <p>
 * The approach here rewrites the WebLogic start scripts to launch the server under JProbe.
 */
public class WLS90Module extends Module
{

	/**
	 * Bundle passed to ResourceManager.loadBundle with the module class loader; each method that
	 * reads strings loads it first, so its lookups work even when it is the first method called.
	 */
	private static final String BUNDLE_NAME = "WLS90Module";

	/**
	 * Names of the stock start scripts: a line in the user's startup script that names one of
	 * these is redirected in Step 1, and the copy inside bin is the input of the later passes.
	 */
	private static String DEFAULT_WIN = "startWebLogic.cmd";
	private static String DEFAULT_UNIX = "startWebLogic.sh";
	/**
	 * Generated launch script, written into the bin folder next to the stock start script it is
	 * copied from.
	 */
	private static String SCRIPT_WIN = "jpWLS.cmd";
	private static String SCRIPT_UNIX = "jpWLS.sh";
	/**
	 * Wrapper written next to the user's startup script; it is the file that activate runs at the
	 * end.
	 */
	private static String USR_SCRIPT_WIN = "usrWebLogic.cmd";
	private static String USR_SCRIPT_UNIX = "usrWebLogic.sh";

	/**
	 * Returns the localized module name, which also names the Configuration and is the key for the
	 * package filter list.
	 */
	public String getName()
	{
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());	// Loads modules resource strings 
		return ResourceManager.getString("Module.Name");
	}
	
	public String getVisibleName()
	{
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());	// Loads modules resource strings 
		return ResourceManager.getString("Module.VisibleName");
	}

	public boolean doProductInstallsExist()
	{
		// Always reports installs present, so no search for a server installation happens here.
		return true;
	}

	/**
	 * The seven keys set here (home, startup, param, jpl, joptions, jvm, close) are the ones
	 * activate and createConfiguration read back, so renaming a key means changing all of those
	 * places.
	 */
	public ModuleSetupDescription[] getModuleSetupDescriptions()
	{
		// Configuration parameters
		ModuleSetupDescription[] setupDescs = new ModuleSetupDescription[7];
		
		
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());	
		// Server Installation Directory
		setupDescs[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
		
		// Server startup script
		setupDescs[1] = new ModuleSetupDescription("startup", ResourceManager.getString("Module.StartupScript"), JPRunner.CLASS_FILE);
		
		// Start-up script parameters
		setupDescs[2] = new ModuleSetupDescription("param", ResourceManager.getString("Module.ScriptParams"), JPRunner.CLASS_STRING);

		// JPL file
		setupDescs[3] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);	
		
		// Java arguments for the new JVM
		setupDescs[4] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);

		// Path to java.exe (Java VM)
		setupDescs[5] = new ModuleSetupDescription("jvm", ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_FILE);

		// Close the console window at server shut down
		setupDescs[6] = new ModuleSetupDescription("close", ResourceManager.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN);
		
		return setupDescs;
	}

	public HashMap[] getDefaultSetupValues()
	{
		// Only one default set is returned, and OSUtilities.isUnix picks its contents.
		HashMap[] defaults = new HashMap[1];
		defaults[0] = new HashMap();

		if (!OSUtilities.isUnix) 
		{
			// Most values hold only example text after " ^"; the Unix startup default is a plain
			// path instead.
			defaults[0].put("home", " ^(ex. C:\\bea\\weblogic90)");
			defaults[0].put("jvm", " ^(ex. C:\\jdk1.5.0\\bin\\java.exe)");
			defaults[0].put("startup", " ^(ex. C:\\bea\\weblogic90\\samples\\domains\\wl_server\\bin\\startWebLogic.cmd)");
			defaults[0].put("joptions", " ^(ex. -server -jrockit -Xms256m -Xmx512m -XX:MaxPermSize=128m)");
		}
		else 
		{
			defaults[0].put("home", " ^(ex. /usr/bea/weblogic90)");
			defaults[0].put("jvm", " ^(ex. /usr/jdk1.5.0/bin/java)");
			defaults[0].put("startup", "/usr/bea/weblogic90/samples/domains/wl_server/bin/startWebLogic.sh");
			defaults[0].put("joptions", " ^(ex. -server -jrockit -Xms256m -Xmx512m -XX:MaxPermSize=128m)");	
		}
		
		defaults[0].put("help", "WLS90Module.html");
		defaults[0].put("close", "false^(ex. true or false)");
		// see if we have a filter list
		String s = PackageFilterManager.getInstance().getString( getName());
		// A filter entry is added only when the filter manager has a non-empty list stored under
		// this module's name.
		if( s != null && !s.equals( ""))
		{
			defaults[0].put( "filter", s);
		}

		return defaults;
	}

	public Configuration createConfiguration(String setupName, HashMap options)
		throws IntegrationException
	{
		// Null or empty options are rejected before any key is checked.
		if (options == null || options.isEmpty())
		{
			throw new IntegrationException("JPIENoSetup");
		}

		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
		// Only home, startup, jpl and jvm are required; param, joptions and close may be absent,
		// and activate handles null for each of them.
		JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), options);
		JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), options);
		JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), options);
		JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), options);
	
		return new Configuration(getName(), setupName, options);
	}

	public void activate(Configuration configuration) throws IntegrationException
	{
		// ---------------------------------------------------------------------------------
		// Steps to write JProbe script file
		// 0. Construct the original environment
		// 1. Write the usrWebLogic.sh/cmd script from the startup script, calling
		//    jpWLS.sh/cmd instead of startWebLogic.sh/cmd
		// 2. Switch to the startWebLogic.sh/cmd script inside the 'bin' directory
		// 3. Optionally validate the Java VM options with a validation-only script
		// 4. Write the jpWLS.sh/cmd script from the startWebLogic.sh/cmd script
		// 5. Run the usrWebLogic.sh/cmd script
		// ---------------------------------------------------------------------------------
		
		IntegrationUtilities.LOG.finest("Entering WLS90Module.activate()");	
		// Declared outside the try blocks so the catch handlers can close them; every write pass
		// reuses the same variables.
		FileInputStream in = null;
		FileOutputStream out = null;
		BufferedReader bufferedInFile = null;
		BufferedWriter bufferedOutputFile = null;
		// Set when a pass replaces a line; the Step 1 result decides which files the later passes
		// use, and the later passes need a replacement or activate fails.
		boolean modified = false;
		IntegrationUtilities.ConstructOriginalEnvironment();
		String value;

		// The home folder is only checked for existence and is not used again.
		if (!new File(JPRunner.getValue(configuration, "home")).exists())
		{
			throw new IntegrationException("JPIEProductDir");
		}
		boolean isUnix = OSUtilities.isUnix;
		String startUsrScript = isUnix ? USR_SCRIPT_UNIX : USR_SCRIPT_WIN;
		File script = null;

		File defStartFile = new File(JPRunner.getValue(configuration, "startup"));
		// the canonical path is computed but not used
		try
		{
			defStartFile.getCanonicalPath();
		}
		catch (IOException ioe)
		{
		// no op
		}

		// All paths are relative to the startup script's folder: for /d/dom/startWebLogic.sh the
		// usr script is /d/dom/usrWebLogic.sh and the bin folder is /d/dom/bin.
		File currentDir = defStartFile.getParentFile();
		File usrStartFile = new File(currentDir, startUsrScript);
		script = usrStartFile;
		File privateBinDir = new File(currentDir, "bin");

		// Checked before any file is created, so a wrong startup path leaves nothing behind.
		if (!defStartFile.exists())
		{
			throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(configuration, "startup"));
		}
		try
		{
			// create the script file if it does not exist
			if (!script.exists() && !script.createNewFile())
			{
				throw new IntegrationException("JPIEOpen4Write" + script.getAbsolutePath());
			}
			IntegrationUtilities.LOG.info("Path of JProbe Script File :" + script.getAbsolutePath());
			in = new FileInputStream(defStartFile);
			bufferedInFile = new BufferedReader(new InputStreamReader(in));
			// Opening the output stream truncates an existing usr script, so each activation
			// rewrites it from scratch.
			out = new FileOutputStream(script);
			bufferedOutputFile = new BufferedWriter(new OutputStreamWriter(out));

			//
			// Step #1 - Construct the user start script
			//

			// construct the command
			StringBuffer sb = new StringBuffer(200);

			sb.append(JPRunner.getCommonOptions(this, configuration));
			sb.append(" ");
			String line = null;

			while ((line = bufferedInFile.readLine()) != null)
			{
				String lowerCaseLine = line.toLowerCase().trim();
				// On Windows only a line starting with "call " that names startWebLogic.cmd is
				// replaced, by call "<bin>\jpWLS.cmd" %*, which passes the wrapper's arguments on.
				if (!isUnix
					&& lowerCaseLine.startsWith("call ")
					&& line.indexOf(DEFAULT_WIN) > 0)
				{
					File file = new File(privateBinDir, SCRIPT_WIN);
					bufferedOutputFile.write("call \"");
					bufferedOutputFile.write(file.getAbsolutePath());
					bufferedOutputFile.write("\" %*");
					// "modified" means a replacement was made; it stays false when no line calls
					// the default start script, and the check below relies on that.
					modified = true;
				}

				else
					if (isUnix
						&& (line.indexOf(DEFAULT_UNIX) > 0))
					{

						// On Unix any line that names startWebLogic.sh past its first character is
						// replaced, and the new line sources bin/jpWLS.sh with $*.
						File file = new File(privateBinDir, SCRIPT_UNIX);
						bufferedOutputFile.write(". \"");
						bufferedOutputFile.write(file.getAbsolutePath());
						bufferedOutputFile.write("\" $*");
						modified = true;
					}
					else
					{
						bufferedOutputFile.write(line);
					}
				// A newline follows every output line, so the copy has the same number of lines as
				// the source.
				bufferedOutputFile.newLine();
			}
			bufferedInFile.close();
			in.close();
			bufferedOutputFile.flush();
			bufferedOutputFile.close();
			out.flush();
			out.close();
		}
		catch (IOException ioe)
		{
			// On a write error the message is reported and activate returns without throwing, so
			// no later pass runs.
			IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);

			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}

			JPRunner.handleExceptionMsg("JPIWWriteScript" + script.getAbsolutePath());
			return;
		}

		// After a redirect, the later passes read the stock script inside bin and write jpWLS
		// there. Otherwise they read the user's startup script itself and overwrite the usr script
		// from Step 1, which then holds the launch command directly.
		if (modified)
		{
			//
			// Step #2 - Switch to the start script inside the 'bin' directory
			//
			IntegrationUtilities.LOG.info("Updating the script inside 'bin' directory");

			// reinitialize it
			modified = false;
			// The bin folder is required only on this path, because the redirect points into it.
			if (!privateBinDir.exists())
			{
				throw new IntegrationException("JPIEMissingDir" + privateBinDir.getAbsolutePath());
			}
			// set all permissions
			if (isUnix)
			{
				// On Unix the usr script's permissions are updated here, since it is run at the
				// end.
				JPRunner.updatePermission(script, privateBinDir);
			}
			defStartFile = new File(privateBinDir, (isUnix ? DEFAULT_UNIX : DEFAULT_WIN));
			try
			{
				defStartFile.getCanonicalPath();
			}
			catch (IOException ioe)
			{
				// no op
			}
			script = new File(privateBinDir, (isUnix ? SCRIPT_UNIX : SCRIPT_WIN));
			if (!defStartFile.exists()) {
				throw new IntegrationException("JPIEMissingStart" + defStartFile.getAbsolutePath());
			}

		}
	
		
		// Validation runs only when this bundle string equals "true", ignoring case. It writes the
		// same script file as the final pass, so the final pass always overwrites the validation
		// version.
		if ( ResourceManager.getString( "Module.ValidateJVMArgs" ).equalsIgnoreCase("true"))
		{
			try
			{
				IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
			
				if (!script.exists() && !script.createNewFile())
				{
					throw new IntegrationException("JPIEOpen4Write" + script.getAbsolutePath());
				}
				IntegrationUtilities.LOG.info("Path of JProbe Script File :" + script.getAbsolutePath());
				in = new FileInputStream(defStartFile);
				bufferedInFile = new BufferedReader(new InputStreamReader(in));
				out = new FileOutputStream(script);
				bufferedOutputFile = new BufferedWriter(new OutputStreamWriter(out));

		
				// construct the command
				StringBuffer sb = new StringBuffer(200);
				sb.append(JPRunner.getCommonOptions(this, configuration));
				sb.append(" ");
				// These two options are added only in this pass; the final pass leaves them out.
				sb.append("-jp_exit_value=launcher -jp_validate_only=true ");
			
				if( !isUnix )
				{
					bufferedOutputFile.write( "@echo off");
					bufferedOutputFile.newLine();
				}
				
				String line = null;
				while ((line = bufferedInFile.readLine()) != null)
				{
					// Windows java lines match when they start with the JAVA_HOME java command,
					// quoted or not, and are not version, debugging or DEBUG_CLASSPATH lines.
					if( !isUnix
						&& line.indexOf( "-version") < 0
						&& line.indexOf( "debugging") < 0
						&& line.indexOf( "DEBUG_CLASSPATH") < 0
						&& (line.trim().startsWith("\"%JAVA_HOME%\\bin\\java\"")
						|| line.trim().startsWith("%JAVA_HOME%\\bin\\java")))
					{
						bufferedOutputFile.write( JPRunner.getRunCommand());
						bufferedOutputFile.write(sb.toString());
						value = JPRunner.getValue( configuration, "joptions");
						if ( value != null)
						{
							bufferedOutputFile.write( value);
							bufferedOutputFile.write( " ");
						}
						// strip the java command, keeping its arguments
						if( line.trim().startsWith( "\""))
						{
							// The quoted prefix "%JAVA_HOME%\bin\java" is 22 characters and the
							// unquoted one is 20, so only the arguments remain:
							// %JAVA_HOME%\bin\java -Xmx512m weblogic.Server becomes " -Xmx512m
							// weblogic.Server".
							bufferedOutputFile.write( line.trim().substring( 22));
						}
						else
						{
							bufferedOutputFile.write( line.trim().substring( 20));
						}
						bufferedOutputFile.newLine();
						// A non-zero errorlevel jumps to the error label appended after the loop,
						// which exits with 1; otherwise control jumps to the end label.
						bufferedOutputFile.write("if errorlevel 1 goto jprobeerror");
						bufferedOutputFile.newLine();
						bufferedOutputFile.write("goto jprobeend");
						modified = true;
					}
					else
						if (line.trim().startsWith("exit") || line.trim().startsWith("EXIT"))
						{
							// Exit lines are commented out so the script cannot end before it
							// reaches the launcher line and the trailing labels.
							if (isUnix)
								bufferedOutputFile.write("# exit");
							else
								bufferedOutputFile.write("@REM exit");
						}
						else if( isUnix
								&& (line.indexOf( "-version") < 0
									&& line.indexOf( "debugging") < 0
									&& (line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")
										|| line.trim().startsWith("\"$JAVA_HOME/bin/java\"")
										|| line.trim().startsWith( "${JAVA_HOME}/bin/java")
										|| line.trim().startsWith( "$JAVA_HOME/bin/java")
										|| line.trim().startsWith( "${JAVACMD}")))
										&& line.indexOf( "DEBUG_CLASSPATH") < 0
										&& line.indexOf( "pointbase") < 0)
						{
							bufferedOutputFile.write( JPRunner.getRunCommand());
							bufferedOutputFile.write(sb.toString());
							value = JPRunner.getValue( configuration, "joptions");
							if ( value != null)
							{
								// Unix options go through quoteOptions, while Windows options are
								// written as they are.
								bufferedOutputFile.write( JPRunner.quoteOptions(value));
								bufferedOutputFile.write( " ");
							}
							// The cut is made right after the matched prefix, found in the
							// untrimmed line, so indentation is dropped as well. For "
							// \"$JAVA_HOME/bin/java\" $OPTS" the index is 2 + 21 = 23, which keeps
							// " $OPTS". Nothing is added when the line is only the prefix.
							int index = -1;
							if( line.trim().startsWith( "\"${JAVA_HOME}/bin/java\""))
							{
								index = line.indexOf( "\"${JAVA_HOME}/bin/java\"") + "\"${JAVA_HOME}/bin/java\"".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "\"$JAVA_HOME/bin/java\""))
							{
								index = line.indexOf( "\"$JAVA_HOME/bin/java\"") + "\"$JAVA_HOME/bin/java\"".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "${JAVA_HOME}/bin/java"))
							{
								index = line.indexOf( "${JAVA_HOME}/bin/java") + "${JAVA_HOME}/bin/java".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "$JAVA_HOME/bin/java"))
							{
								index = line.indexOf( "$JAVA_HOME/bin/java") + "$JAVA_HOME/bin/java".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "${JAVACMD}"))
							{
								index = line.indexOf( "${JAVACMD}") + "${JAVACMD}".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							bufferedOutputFile.newLine();
							// The exit status is saved and the script exits with it, so the
							// validation run reports the launcher's result and runs nothing after
							// it.
							bufferedOutputFile.write( "jprobestatus=$?");
							bufferedOutputFile.newLine();
							bufferedOutputFile.write( "exit $jprobestatus");
							modified = true;
						}
						else
						{
							// Echo lines, lines naming startPointBase or stopPointBase, and any
							// remaining java command lines are commented out, so the validation
							// run prints no echo output and starts no other java process.
							if( (line.trim().startsWith("echo") || line.trim().startsWith("ECHO")
								|| line.trim().startsWith("@echo") || line.trim().startsWith("@ECHO"))
								|| (line.indexOf( "startPointBase") > -1)
								|| (line.indexOf( "stopPointBase") > -1)
								|| (line.indexOf("\"%JAVA_HOME%\\bin\\java\"") > -1)
								|| (line.indexOf("%JAVA_HOME%\\bin\\java") > -1)
								|| (line.indexOf("\"${JAVA_HOME}/bin/java\"") > -1)
								|| (line.indexOf("\"$JAVA_HOME/bin/java\"") > -1)
								|| (line.indexOf("${JAVA_HOME}/bin/java") > -1)
								|| (line.indexOf("$JAVA_HOME/bin/java") > -1)
								|| (line.indexOf("${JAVACMD}") > -1))
							{
								if (isUnix)
									bufferedOutputFile.write("# ");
								else
									bufferedOutputFile.write("@REM ");
								bufferedOutputFile.write(line);
							}
							else if (isUnix && line.trim().equalsIgnoreCase("fi"))
							{
								// Adds a plain assignment before each "fi", so an if block whose
								// only commands were commented out above still holds a command, as
								// sh syntax requires.
								bufferedOutputFile.write( " JPROBE_TEMP=1");
								bufferedOutputFile.newLine();
								bufferedOutputFile.write(line);
							}
							else
							{
								bufferedOutputFile.write(line);
							}
						}
					bufferedOutputFile.newLine();
				}
				// Labels that the errorlevel jumps above land on.
				if (!isUnix)
				{
					bufferedOutputFile.write(":jprobeerror");
					bufferedOutputFile.newLine();
					bufferedOutputFile.write("exit /B 1");
					bufferedOutputFile.newLine();
					bufferedOutputFile.write(":jprobeend");
				}

				bufferedInFile.close();
				in.close();
				bufferedOutputFile.flush();
				bufferedOutputFile.close();
				out.flush();
				out.close();

			}
			catch (IOException ioe)
			{
				IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);

				try
				{
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
				catch (IOException e)
				{
					// ok
				}

				JPRunner.handleExceptionMsg("JPIWWriteScript" + script.getAbsolutePath());
				return;
			}
			catch (Exception e)
			{
				IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);

				try
				{
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
				catch (IOException e1)
				{
					// ok
				}
				throw new IntegrationException("JPIENotModified" + script.getAbsolutePath());
			}
			// Fails when no java command line was found to replace.
			if (!modified)
			{
				throw new IntegrationException("JPIENotModified" + defStartFile.getAbsolutePath());
			}
		
			//
			// Start the validation of Java VM option.
			//
			new String();
			IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
			// Runs the validation script to completion from the startup script's folder; a null
			// result or null stdout counts as failure.
			IntegrationUtilities.ProcOutput procOut = IntegrationUtilities.runProcessAndWait(JPRunner.getCommandExecuteAndWait(script.getAbsolutePath(),
						null), currentDir, true);
			
			if( procOut == null)
			{
				throw new IntegrationException( JPResourceManager.getInstance().getString( "JPIASLauncherError"));
			}
			
			if( procOut.stdout == null)
			{
				// error occurred in ASLauncher
				if( procOut.errorMessage == null)
				{
					throw new IntegrationException( JPResourceManager.getInstance().getString( "JPIASLauncherError"));
				}
				
				// we can check here for a well known error message. Ex. incorrect Java VM location
				if( procOut.errorMessage.indexOf( "Check for invalid Java command") > -1)
				{
					throw new IntegrationException( ResourceManager.getString( "Module.JavaVMError0")
											+ "\n\n" + ResourceManager.getString( "Module.JavaVMError1")
											+ "\n" + ResourceManager.getString( "Module.JavaVMError2")
											+ "\n" + ResourceManager.getString( "Module.JavaVMError3")
											+ "\n" + procOut.errorMessage);
				}
				throw new IntegrationException( JPResourceManager.getInstance().getString( "JPIASLauncherError")
													+ "\n\n" + procOut.errorMessage);
			}
			IntegrationUtilities.LOG.fine("Validation of Java VM arguments is successful.");
		}

		// Final pass: it matches java lines the same way but adds no validate options or exit-code
		// lines, and on Windows it keeps echo lines and comments out only a line that is exactly
		// "exit".
		try
		{
			// create the script file if it does not exist
			if (!script.exists() && !script.createNewFile())
			{
				throw new IntegrationException("JPIEOpen4Write" + script.getAbsolutePath());
			}
			IntegrationUtilities.LOG.info("Path of JProbe Script File :" + script.getAbsolutePath());
			in = new FileInputStream(defStartFile);
			bufferedInFile = new BufferedReader(new InputStreamReader(in));
			out = new FileOutputStream(script);
			bufferedOutputFile = new BufferedWriter(new OutputStreamWriter(out));

			//
			// Construct the JProbe launch script
			//

			// construct the command
			StringBuffer sb = new StringBuffer(200);

			sb.append(JPRunner.getCommonOptions(this, configuration));
			sb.append(" ");
			String line = null;
			while ((line = bufferedInFile.readLine()) != null)
			{
				// On Windows, pointbase and -version lines are excluded here, but debugging and
				// DEBUG_CLASSPATH lines are not.
				if (!isUnix
					&& line.indexOf("pointbase") < 0
					&& line.indexOf( "-version") < 0
					&& (line.trim().startsWith( "\"%JAVA_HOME%\\bin\\java\"")
						|| line.trim().startsWith( "%JAVA_HOME%\\bin\\java")))
				{
					bufferedOutputFile.write( JPRunner.getRunCommand());
					bufferedOutputFile.write( sb.toString());
					value = JPRunner.getValue( configuration, "joptions");

					if ( value != null)
					{
						bufferedOutputFile.write( value);
						bufferedOutputFile.write( " ");
					}
					if( line.trim().startsWith( "\""))
					{
						// Same 22 and 20 character prefix lengths as in the validation pass.
						bufferedOutputFile.write( line.trim().substring( 22));
					}
					else
					{
						bufferedOutputFile.write( line.trim().substring( 20));
					}
					modified = true;
				}
				else
					if (!isUnix && line.trim().compareTo("exit") == 0)
					{
						bufferedOutputFile.write("@REM exit");
					}
					else
						if (isUnix
							&& (line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")
								|| line.trim().startsWith("\"$JAVA_HOME/bin/java\"")
								|| line.trim().startsWith("${JAVA_HOME}/bin/java")
								|| line.trim().startsWith("$JAVA_HOME/bin/java")
								|| line.trim().startsWith("${JAVACMD}"))
								&& line.indexOf("DEBUG_CLASSPATH") < 0
								&& line.indexOf( "pointbase") < 0
								&& line.indexOf( "-version") < 0
								&& line.indexOf( "debugging") < 0)
						{
							bufferedOutputFile.write( JPRunner.getRunCommand());
							bufferedOutputFile.write( sb.toString());
							value = JPRunner.getValue( configuration, "joptions");

							if ( value != null)
							{
								bufferedOutputFile.write( JPRunner.quoteOptions(value));
								bufferedOutputFile.write( " ");
							}
							// Same prefix cut as in the validation pass, done on the untrimmed
							// line.
							int index = -1;
							if( line.trim().startsWith( "\"${JAVA_HOME}/bin/java\""))
							{
								index = line.indexOf( "\"${JAVA_HOME}/bin/java\"") + "\"${JAVA_HOME}/bin/java\"".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "\"$JAVA_HOME/bin/java\""))
							{
								index = line.indexOf( "\"$JAVA_HOME/bin/java\"") + "\"$JAVA_HOME/bin/java\"".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "${JAVA_HOME}/bin/java"))
							{
								index = line.indexOf( "${JAVA_HOME}/bin/java") + "${JAVA_HOME}/bin/java".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "$JAVA_HOME/bin/java"))
							{
								index = line.indexOf( "$JAVA_HOME/bin/java") + "$JAVA_HOME/bin/java".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							else
							if( line.trim().startsWith( "${JAVACMD}"))
							{
								index = line.indexOf( "${JAVACMD}") + "${JAVACMD}".length();
								if( index < line.length())
								{
									bufferedOutputFile.write( line.substring( index));
								}
							}
							
							modified = true;
						}
					else
					{
						bufferedOutputFile.write(line);
					}
				bufferedOutputFile.newLine();
			}

			// closeShell is appended unless the close value contains "true" anywhere; null counts
			// as not true.
			value = JPRunner.getValue( configuration, "close");
			if ( value == null || value.indexOf( "true") < 0)
			{
				JPRunner.closeShell(bufferedOutputFile);
			}
		
		
			bufferedInFile.close();
			in.close();
			bufferedOutputFile.flush();
			bufferedOutputFile.close();
			out.flush();
			out.close();
		}
		catch (IOException ioe)
		{
			IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);

			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				// ok
			}

			JPRunner.handleExceptionMsg("JPIWWriteScript" + script.getAbsolutePath());
			return;
		}
		catch (Exception e)
		{
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);

			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e1)
			{
				// ok
			}
			throw new IntegrationException("JPIENotModified" + script.getAbsolutePath());
		}
		// The flag is not reset after the validation pass, so a replacement made there also
		// satisfies this check.
		if (!modified)
		{
			throw new IntegrationException("JPIENotModified" + defStartFile.getAbsolutePath());
		}
		

		// set all the permissions
		if( isUnix)
		{
			// On Unix the final script's permissions are updated before it is run.
			JPRunner.updatePermission( script, currentDir);
		}
		
		value = JPRunner.getValue( configuration, "param");		
		// A missing param becomes an empty string; the usr script is run from the startup script's
		// folder.
		if( value == null) value = "";		
		JPRunner.execute(currentDir.getAbsolutePath(), 
					JPRunner.getCmdStringAsArray(usrStartFile.getAbsolutePath(), value), false);			

		IntegrationUtilities.LOG.finest("Leaving WLS90Module.activate()");
	}

	/**
	 * Does nothing; the generated scripts stay in place after a run.
	 */
	public void deactivate(Configuration configuration) throws IntegrationException
	{
		
	}

	public ModuleRunner getModuleRunner()
	{
		// No runner is supplied.
		return null;
	}

	public String[] getMetadata()
	{
		return new String[] { "tier1" };
	}
}
