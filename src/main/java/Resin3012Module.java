import com.klg.jprobe.SystemInterface;
import com.klg.jprobe.integration.IntegrationUtilities;
import com.klg.jprobe.integration.JPRunner;
import com.klg.jprobe.integration.PackageFilterManager;
import com.klg.jprobe.util.OSUtilities;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ModuleRunner;
import com.sitraka.integration.ResourceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * This class implements the Module interface which is JProbe's method
 * for plugging into a server.  It writes a startup script for the
 * server so that JProbe can take control.
 */
public class Resin3012Module extends Module {

    private static final String BUNDLE_NAME = "Resin3012Module";

    private static String SCRIPT_WIN = "jprobe.bat";
    private static String SCRIPT_UNIX = "jprobe.sh";
    private static String JAR_FILE_EXTENSION = ".jar";

    private static HashMap[] defValues = new HashMap[1];

    /**
     * Return the unique name for this module.
     */
    public String getName() {
        // The bundle is loaded before each lookup because the strings come from the module's own
        // loader.
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }

    /**
     * Return the human readable name for this module.  That is, this will be
     * the display name for this module.
     */
    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }

    /**
     * Always reports that a product install exists.
     *
     * @return true
     */
    public boolean doProductInstallsExist() {
        return true;
    }

    /**
     * Returns the descriptions of the setup properties for the Setup Properties
     * dialog
     * @return ModuleSetupDescription[] A table of descriptions for the setup properties.
     */
    public com.sitraka.integration.ModuleSetupDescription[] getModuleSetupDescriptions() {
		// The keys given here are the ones read back by name in getDefaultSetupValues,
		// createConfiguration and activate, so renaming one means changing it in all those places.
		com.sitraka.integration.ModuleSetupDescription[] aModuleSetupDescriptions = 
  												new com.sitraka.integration.ModuleSetupDescription[7];

	    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
		aModuleSetupDescriptions[0] = new com.sitraka.integration.ModuleSetupDescription("home", 
																	ResourceManager.getString("Module.ServerHome"),
																	JPRunner.CLASS_DIRECTORY);
		aModuleSetupDescriptions[1] = new com.sitraka.integration.ModuleSetupDescription("joptions", 
																	ResourceManager.getString("Module.JavaVM.Params"),
																	JPRunner.CLASS_STRING);
		aModuleSetupDescriptions[2] = new com.sitraka.integration.ModuleSetupDescription("jpl", 
																	ResourceManager.getString("Module.Settings"),
																	JPRunner.CLASS_FILE);
		aModuleSetupDescriptions[3] = new com.sitraka.integration.ModuleSetupDescription("param", 
																	ResourceManager.getString("Module.StartupScript.Params"),
																	JPRunner.CLASS_STRING);
		aModuleSetupDescriptions[4] = new com.sitraka.integration.ModuleSetupDescription("jvm", 
																	ResourceManager.getString("Module.JavaVM"),
																	JPRunner.CLASS_FILE);
		aModuleSetupDescriptions[5] = new com.sitraka.integration.ModuleSetupDescription("classpath", 
																	ResourceManager.getString("Module.Classpath"),
																	JPRunner.CLASS_STRING);
		aModuleSetupDescriptions[6] = new com.sitraka.integration.ModuleSetupDescription("close", 
																	ResourceManager.getString("Module.CloseConsole"),
																	JPRunner.CLASS_BOOLEAN);

		return aModuleSetupDescriptions;
    }

    /**
     * Return the array of maps of default values to start the server.
     * @return HashMap[]
     */
    public HashMap[] getDefaultSetupValues() {

        // A new array is built on every call, so callers can change the maps without affecting
        // later defaults.
        HashMap[] values = new HashMap[1];
        values[0] = new HashMap();
        if (!OSUtilities.isUnix) {
            // Each default has the form "value^hint": the text before '^' is the value and the
            // text after it is an example shown to the user; home and jvm default to a blank
            // value.
            values[0].put("home", " ^(ex. C:\\resin-3.0.x)");
            values[0].put("jvm", " ^(ex. C:\\Java\\jdk1.3.1\\bin\\java.exe)");
        }
        else {
            values[0].put("home", " ^(ex. /usr/resin-3.0.x)");
            values[0].put("jvm", " ^(ex. /usr/jdk1.3.1/bin/java)");
        }
        values[0].put("close", "false^(ex. true or false)");
        values[0].put("classpath", " ^Additional classpath");
        values[0].put("help","Resin3012Module.html");
        // A filter entry is added only when the package filter manager has a non-empty string
        // stored for this module's name.
        String filters = PackageFilterManager.getInstance().getString(getName());
        if((null != filters) && (!filters.equals("")))
            values[0].put("filter",filters);
        return values;
    }

    /**
     * This creates a configuration object with the given name
     * using the setupProperties provided.
     *
     * @throws IntegrationException if required setupProperties are missing
     * @param configName The human readable name for this configuration instance.
     * @param setupProperties are keys/values used to startup this server.
     * The properties "home", "jpl" and "jvm" are required.
     *
     * @return Configuration the configuration instance for this module
     */
    public Configuration createConfiguration(String configname, HashMap setupProperties)
                                                                    throws IntegrationException {
        // Missing or empty properties are rejected before the bundle is loaded; after that "home",
        // "jpl" and "jvm" are each checked against its own message key.
        if(setupProperties == null || setupProperties.isEmpty())
                throw new IntegrationException("JPIENoSetup");

	    ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        String key = "home";
		String msg = ResourceManager.getString("Module.ServerHome.NULL");
        JPRunner.checkNull(key, msg, setupProperties);
		key = "jpl";
		msg = ResourceManager.getString("Module.Settings.NULL");
		JPRunner.checkNull(key, msg, setupProperties);
		key = "jvm";
		msg = ResourceManager.getString("Module.JavaVM.NULL");
        JPRunner.checkNull(key, msg, setupProperties);

        return new Configuration(getName(),configname,setupProperties);
    }//createConfiguration


    /**
     * Activates the server using the given configuration
     * This is accomplished by writing a little script which
     * is then executed in the user's J2EE directory.
     *
     * @param configuration the configuration instance to be used to activate a module
     */
    public void activate(Configuration configuration) throws IntegrationException {

		FileOutputStream outputStream = null;
		IntegrationUtilities.LOG.finest("Entering Resin3012Module.activate");

		boolean shouldClose = false; // should we close the new shell we end up starting
        // Only existence is checked, so a plain file given as home passes here and fails later
        // when lib is looked up.
        File homeDir = new File(JPRunner.getValue(configuration,"home"));
        if(!homeDir.exists()) { // Check if server home setting is valid
            throw new IntegrationException("JPIEProductDir");
        }

        // Check for Java Home
        File jvmFile = new File((String)configuration.getSetupValues().get("jvm"));
        if( !jvmFile.isFile() ) { // Check file now.
            throw new IntegrationException(ResourceManager.getString("Module.InvalidJavaError"));
        }
        // JAVA_HOME is taken as two levels above the jvm file, e.g. /usr/jdk/bin/java gives
        // /usr/jdk; a jvm path with fewer levels gives null and is rejected below.
        File javaBinDir = jvmFile.getParentFile();
        File javaHomeDir = javaBinDir == null ? null : javaBinDir.getParentFile();

        if( javaHomeDir == null ) { // We can't figure out Java Home
            throw new IntegrationException(ResourceManager.getString("Module.InvalidJavaHomeError"));
        }
        IntegrationUtilities.LOG.info("Path of Java Home is :"+javaHomeDir.getAbsolutePath());

		File libDir = new File(homeDir,"lib");

        // Find all *.jar files present in "<server_home>lib" directory.
        //These paths will be added to classpath of the script
        if (! libDir.exists() )
        {
        	throw new IntegrationException("JPIEMissingDirlib");
        }
        
        FilenameFilter  ff = new FilenameFilter() { 
            public boolean accept(File dir, String name) { 
                return name.endsWith(JAR_FILE_EXTENSION);
            } 
        };
        
        // listFiles returns null when libDir is not a directory or cannot be read; an empty lib
        // still passes and yields a classpath without server jars.
        File jarFiles[] = libDir.listFiles(ff);
        if (jarFiles == null) // check whether the lib directory could be listed
        {
            throw new IntegrationException(ResourceManager.getString("Module.JARfileError"));
        }

		// Start-up the process in a separate shell
		IntegrationUtilities.ConstructOriginalEnvironment();
		// The same flag picks the script name, the header line, the variable syntax and the
		// classpath arguments, so Unix and Windows output must be kept in step.
		boolean bUnix = OSUtilities.isUnix; // to find out whether its Unix or Windows
		String jScriptName = null;
		if (bUnix)
			jScriptName = SCRIPT_UNIX;
		else
			jScriptName = SCRIPT_WIN;
	        String j2eeUserDirectory = IntegrationUtilities.getJ2EEUserDirectory();
		File j2eeDirectory = new File(j2eeUserDirectory);
		File createFile = new File(j2eeDirectory, jScriptName);
		OutputStreamWriter iowriter = null;
		BufferedWriter writer = null;
		try {
				IntegrationUtilities.LOG.info("Path of JProbe Script File :"+createFile.getAbsolutePath());

			// An existing script is reused and overwritten by the FileOutputStream below, which
			// truncates it.
			if ( ! createFile.exists() )
			{

				if( ! createFile.createNewFile() ) { // no file, no nothing.  Can't create it
                    throw new IntegrationException("JPIEOpen4Write" + jScriptName);
				}
			}

			outputStream = new FileOutputStream(createFile);
			iowriter = new OutputStreamWriter(outputStream);
			writer = new BufferedWriter(iowriter);

			// placeholder for the server directory
                        String srvHome = "_Server_Directory";

			// write the necessary information (path variables, etc) for successful launch
			// -----------------------------------------------------
			if (bUnix) {
				writer.write("#!/bin/sh");
				writer.newLine();
			}
			else {
				writer.write("@echo off");
				writer.newLine();
			}

			// set the server home directory location
			if (!bUnix)
				writer.write("set ");

			writer.write("SERVER_DIR="+JPRunner.getValue(configuration,"home"));
			writer.newLine();

			// set the java location
			if (!bUnix)
				writer.write("set ");

			writer.write("JAVA_HOME="+javaHomeDir.getAbsolutePath());
			writer.newLine();

			// set the jprobe parameters, etc
			if (!bUnix)
				writer.write("set ");

			writer.write("VM_PARAM=");
			// On Unix VM_PARAM holds several space-separated options, so it is quoted to keep the
			// assignment to one sh word.
			if (bUnix)
				writer.write("\"");
			// The base VM arguments refer to the server home only through the "_Server_Directory"
			// placeholder; JPRunner.fixVMArgs runs before writing so the placeholder is handled
			// the same way as in the classpath entries below.
			String baseParam = "-Dresin.home="+srvHome+" -Dserver.root="+srvHome+" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl -Djavax.management.builder.initial=com.caucho.jmx.MBeanServerBuilderImpl ";
            baseParam = JPRunner.fixVMArgs(baseParam);
			writer.write(baseParam);
			if (bUnix)
				writer.write("\"");
	        writer.newLine();

			// set the CLASSPATH
			if (!bUnix)
				writer.write("set ");
			// CLASSPATH= is followed by a newline and one entry per line, each built by
			// JPRunner.createPath; the entries are written in order: server classes, lib jars,
			// tools.jar, then the user classpath.
			writer.write("CLASSPATH=");
            writer.newLine();

            // the relative server home classpath (if present)
            writer.write(JPRunner.createPath("_Server_Directory/classes"));
            writer.newLine();

			// Include the jar files in the classpath
			int countJars = jarFiles.length; //Number of Jar files to be included in classpath

			IntegrationUtilities.LOG.info("Number of Jar files to be included in classpath: "+countJars);

			for(int i=0; i<countJars; i++)
			{
				// listFiles matches names only, so a directory named like "x.jar" is skipped here.
				if( jarFiles[i].isFile() )
				{
					IntegrationUtilities.LOG.info("Jar File "+i+" : "+jarFiles[i].getName());
                    writer.write(JPRunner.createPath("_Server_Directory/lib/"+jarFiles[i].getName()));
                	writer.newLine();
				}
			}//for

			if (bUnix)
				writer.write(JPRunner.createPath("$JAVA_HOME/lib/tools.jar"));
			else
				writer.write(JPRunner.createPath("%JAVA_HOME%/lib/tools.jar"));
			writer.newLine();
			// The newline after this block is written even when no user classpath is set, so the
			// next command always starts on its own line.
			String userCP = JPRunner.getValue(configuration, "classpath");
			if (userCP != null)
			{
                userCP = JPRunner.createPath(userCP);
				writer.write(userCP);
			}
	        writer.newLine();

			writer.write(JPRunner.getRunCommand());
			writer.write(JPRunner.getCommonOptions(this, configuration));

			// add in the JProbe parameters
			writer.write(" ");

			String jOptions = JPRunner.getValue(configuration, "joptions");
			if (jOptions != null)
			{
				// add quotes around as the user can add many options
				if (bUnix)
					jOptions = JPRunner.quoteOptions(jOptions);
				writer.write(jOptions);
			}

			// resin classpath components
			if (bUnix)
				writer.write(" -classpath $CLASSPATH $VM_PARAM");
			else
				writer.write(" %VM_PARAM%");

			writer.write(" com.caucho.server.resin.Resin ");//Fixed command : Main class to be launched

			String userParam = JPRunner.getValue(configuration, "param");
			writer.write(" ");

			//Add extra user specified parameters
			if (userParam != null)
				writer.write(userParam);
			writer.newLine();

			// do we need to keep the shell open?
			String shouldCloseStr = JPRunner.getValue(configuration,"close");
			// The shell is kept open only when "close" contains "true"; a missing value or the
			// default "false^(ex. true or false)" both lead to closeShell being written.
			if (!(shouldCloseStr != null && shouldCloseStr.indexOf("true") >= 0))
				JPRunner.closeShell(writer);

			// The writer is closed before the stream; closing the writer also closes the stream,
			// so the later stream calls repeat work on an already closed stream.
			writer.flush();  // flush the stream, close it up
			writer.close();
			outputStream.flush();
			outputStream.close();
		}
		catch( IOException ioe ) {
			IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {}
			String msg= "JPIWWriteScript" + jScriptName;
			JPRunner.handleExceptionMsg(msg);
			return;
		}
		catch( Exception e ) {
			if (e instanceof IntegrationException) // the script could not be created: stop here
				throw (IntegrationException) e;
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ex) {}
			String msg="JPIENotModified"+ jScriptName;
			JPRunner.handleExceptionMsg(msg);
			return;
		}
       // Change permission of the file
        if(OSUtilities.isUnix)
            JPRunner.updatePermission(createFile,j2eeDirectory);

        // Set the JAVA_HOME variable to the java home directory derived
        // from the Java Virtual Machine property
        SystemInterface.setenv("JAVA_HOME", javaHomeDir.getAbsolutePath());
        IntegrationUtilities.LOG.info("Setting Environment variable :JAVA_HOME="+javaHomeDir.getAbsolutePath());

		// Actually exec; shouldClose is always false, as we let the shell itself close
		String[] argv = JPRunner.getCmdStringAsArray(createFile.getAbsolutePath(), null);
		// shouldClose stays false here; closing the window is left to the script itself through
		// closeShell.
		JPRunner.execute(j2eeDirectory.getAbsolutePath(), argv, shouldClose);

		IntegrationUtilities.LOG.finest("Leaving Resin3012Module.activate");

    }//activate


    /**
     * Does nothing for this module.
     * @param configuration the configuration instance to be used to deactivate a module
     */
    public void deactivate(Configuration configuration) throws IntegrationException {
        return;
    }//deactivate

    /**
     * return <code>null</code> as this module does not support the calling of
     * an arbitrary class in the server's CLASSPATH.
     */
    public ModuleRunner getModuleRunner()
    {
        return null;
    }
}//class
