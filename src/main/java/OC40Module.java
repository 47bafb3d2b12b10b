/*
 * Writes a launch script for an OC4J server and runs it under JProbe, as one module of the
 * integration framework. getModuleSetupDescriptions declares seven setup keys and
 * getDefaultSetupValues prefills them with examples. createConfiguration rejects a setup that is
 * empty or lacks home, jpl or jvm, and activate reads the resulting Configuration. activate checks
 * the server directory and the Java executable, then writes jprobe.sh or jprobe.bat into the J2EE
 * user directory with SERVER_DIR, VM_PARAM, a long CLASSPATH list and the run command. It then
 * executes that script, so the file is rewritten on each activation that gets past the checks.
 */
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Integration module that writes a JProbe launch script for an OC4J server
 * and runs it. <p>
 *
 */

public class OC40Module extends Module {
    /**
     * Base name of the resource bundle; getName, getVisibleName, getModuleSetupDescriptions and
     * createConfiguration each load it through the module loader before reading any string.
     */
    private static final String BUNDLE_NAME = "OC40Module"; 

    /**
     * Script file names, picked in activate by OSUtilities.isUnix; the file is always placed in
     * the J2EE user directory, so one script per platform is replaced by each activation.
     */
    private static String SCRIPT_WIN = "jprobe.bat";
    private static String SCRIPT_UNIX = "jprobe.sh";
    
    private static HashMap defValues[] = new HashMap[1];
            

    public java.lang.String getName()
    {
        // The bundle is loaded again on each call, so the name always comes from this module's
        // loader; the same name keys the package filter lookup and the Configuration.
        ResourceManager.loadBundle(BUNDLE_NAME,getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");    // NOT NLS
    }

    
    public java.lang.String getVisibleName()
    {
        ResourceManager.loadBundle(BUNDLE_NAME,getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");    // NOT NLS

    }

    /**
     * Return true if the product supports an install check
     */
    public boolean doProductInstallsExist() {
        return true;
    }
        
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        // The array length must match the seven indices 0 to 6 filled below: each key gets a
        // localized label and a JPRunner class constant for its kind (directory, string, file or
        // boolean), and the keys must match those read in activate and checked in
        // createConfiguration.
        ModuleSetupDescription[] setupDescriptions = new ModuleSetupDescription[7];
        ResourceManager.loadBundle(BUNDLE_NAME,getManagement().getModuleLoader());
        setupDescriptions[0] = new ModuleSetupDescription("home",
                                                          ResourceManager.getString("Module.ServerHome"),
                                                          JPRunner.CLASS_DIRECTORY);
        setupDescriptions[1] = new ModuleSetupDescription("joptions",
                                                          ResourceManager.getString("Module.JavaVM.Params"),
                                                          JPRunner.CLASS_STRING);
        setupDescriptions[2] = new ModuleSetupDescription("jpl",
                                                          ResourceManager.getString("Module.Settings"),
                                                          JPRunner.CLASS_FILE);
        setupDescriptions[3] =  new ModuleSetupDescription("param", 
                                                           ResourceManager.getString("Module.ServerParams"),
                                                           JPRunner.CLASS_STRING);
        setupDescriptions[4] = new ModuleSetupDescription("jvm",
                                                          ResourceManager.getString("Module.JavaVM"),                                                    
                                                          JPRunner.CLASS_FILE);
        setupDescriptions[5] = new ModuleSetupDescription("classpath",
                                                          ResourceManager.getString("Module.JavaVM.Classpath"),                                                  
                                                          JPRunner.CLASS_STRING);
        setupDescriptions[6] = new ModuleSetupDescription("close",
                                                          ResourceManager.getString("Module.CloseConsole"),
                                                          JPRunner.CLASS_BOOLEAN);

        return setupDescriptions;
    }
    

    /**
     * Default values shown for a new setup
     *  
     */
    public HashMap[] getDefaultSetupValues()
    {
        // The local array shadows the static field of the same name, so each call returns fresh
        // maps. Each default keeps a value before '^' and a hint after it, e.g. "false^(ex. true
        // or false)".
        HashMap[] defValues  = new HashMap[1];  // There is only one setup hashtable 	
        
        // We have only one configuration hashtable
        defValues[0] = new HashMap();

        // The example paths follow the platform: drive-letter paths when OSUtilities.isUnix is
        // false, Unix paths otherwise.
        if (!OSUtilities.isUnix)   {
            defValues[0].put("home", " ^(ex. C:\\oc4j\\j2ee\\home)");
            defValues[0].put("jvm", " ^(ex. C:\\Java\\jdk1.3.1\\bin\\java.exe)");
        }
        else {
            defValues[0].put("home", " ^(ex. /opt/oc4j/j2ee/home)");
            defValues[0].put("jvm", " ^(ex. /usr/jdk1.3.1/bin/java)");
        }
        
        defValues[0].put("joptions", " ^(ex. -Xmx128m)");
        
        defValues[0].put("close", "false^(ex. true or false)");
        defValues[0].put("classpath", " ^Additional classpath");
        
        //Help file
        defValues[0].put("help", "OC30Module.html");
        
        String defString = null;
        // The filter is looked up by this module's localized name and stored only when non-null
        // and non-empty, so without a saved filter the map has no "filter" key at all.
        defString = PackageFilterManager.getInstance().getString(getName());
        if ((defString != null) && !(defString.equals("")))
            defValues[0].put("filter", defString);                
        
        return defValues;
    }

    /**
     *  Checks the required setup values and builds the configuration
     */
    public Configuration createConfiguration(String setupName,HashMap setupValues) throws IntegrationException    {
        
        // A null or empty map is rejected first, before any per-key check runs.
        if (setupValues == null || setupValues.isEmpty())
            throw new IntegrationException("JPIENoSetup");                    

        ResourceManager.loadBundle(BUNDLE_NAME,getManagement().getModuleLoader());
        
        // Check for null values
        JPRunner.checkNull("home",ResourceManager.getString("Module.ServerHome.NULL"), setupValues);
        // home, jpl and jvm are the required keys; param, joptions, classpath and close may be
        // missing, and activate checks each of those for null before use.
        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), setupValues);
        JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), setupValues);
        return new Configuration(getName(), setupName, setupValues);
    }

    public void activate(Configuration c) throws IntegrationException  {
	
	    // The environment snapshot, the home check and creation of the script file all come before
	    // any script text is written, and the server is launched only after the script is closed.
	    IntegrationUtilities.LOG.finest("Entering OC40Module.activate");        // NOT   NLS
    
        String home = null;
        File f = null;
        
        
        // Save if environment modified
        IntegrationUtilities.ConstructOriginalEnvironment();
        
        // Make sure the specified directory values exist
        home = JPRunner.getValue(c, "home");
        f = new File(home);
        // Only existence is tested, so any existing path passes; the same home value is written as
        // SERVER_DIR and its absolute path is passed to execute.
        if (!f.exists())
            throw new IntegrationException("JPIEProductDir");                           // NOT   NLS
        
        
    	String script = OSUtilities.isUnix ? SCRIPT_UNIX : SCRIPT_WIN;
    	// The script goes into the J2EE user directory, not the server home, e.g. jprobe.sh on
    	// Unix and jprobe.bat on Windows.
    	String userHome = IntegrationUtilities.getJ2EEUserDirectory();
        File scriptDir = new File(userHome);
        File scriptFile = new File(scriptDir, script);
        
        
        // file not present in user directory, create file
        
        try {
            // An existing script is kept and overwritten further down; a failed createNewFile ends
            // activate early, and it returns without running anything.
            if (!scriptFile.exists()) {                
                if (!scriptFile.createNewFile()) {
                    JPRunner.handleExceptionMsg("JPIEOpen4Write" + scriptFile.getAbsolutePath());
                    return;
                }
            }        
        }
        catch (Exception e) {            
            // An I/O error while creating the file is reported the same way.
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            JPRunner.handleExceptionMsg("JPIEOpen4Write" + scriptFile.getAbsolutePath());
            return;
        }
        
        // Logged only once the script file is known to exist.
        IntegrationUtilities.LOG.info("JProbe Script file path :" + scriptFile.getAbsolutePath());
            
        //Validate java installation
        String jvmPath = JPRunner.getValue(c, "jvm");
        File jvmFile = new File(jvmPath);
        
        // isFile rejects a directory or a missing path, so jvm must name the executable itself,
        // e.g. /usr/jdk1.3.1/bin/java rather than the JDK folder.
        if (!jvmFile.isFile())
            throw new IntegrationException(ResourceManager.getString("Module.JavaHomeErr"));
            
        FileOutputStream out = null;
        BufferedWriter writer = null;
        
        try {
            
            // Opening a FileOutputStream truncates the file, so no text from an earlier script
            // survives.
            out = new FileOutputStream(scriptFile);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            
            String var = "SERVER_DIR";        
            
            boolean isUnix = OSUtilities.isUnix;
            
            if (isUnix) {
                writer.write("#!/bin/sh"); 
                writer.newLine();
            }
            else {
                writer.write("@echo off");
                writer.newLine();
            }
            
            // Windows needs the "set " prefix for each assignment: home /opt/oc4j/j2ee/home gives
            // SERVER_DIR=/opt/oc4j/j2ee/home on Unix, and C:\oc4j\j2ee\home gives set
            // SERVER_DIR=C:\oc4j\j2ee\home on Windows.
            if (!isUnix)
                writer.write("set ");
            writer.write(var + "=" + JPRunner.getValue(c, "home"));
            writer.newLine();
            
            var = "VM_PARAM";
            if (!isUnix)
                writer.write("set ");
            writer.write(var + "=");
            // The two quote writes make the Unix line VM_PARAM="", while Windows gets set
            // VM_PARAM= with nothing after it; the run command expands this variable later.
            if (isUnix)
                writer.write("\"");                // NOT   NLS
            
            if (isUnix)
                writer.write("\"");                // NOT   NLS
            writer.newLine();
            
            var = "CLASSPATH";
            if (!isUnix)
                writer.write("set ");
            writer.write(var + "=");
            writer.newLine();
            // Each entry passes through createPath with the _Server_Directory placeholder and
            // forward slashes; the returned text, not this literal, lands in the script, one entry
            // per line after the CLASSPATH= line.
            writer.write(JPRunner.createPath("_Server_Directory"));       // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/oc4j.jar"));            // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/jre/lib/ext/jndi.jar"));     // NOT   NLS
            writer.newLine();
                
            // dms.jar, jsse.jar and xmlparserv2.jar are each listed under two locations, and all
            // of these entries are written whether or not the files exist.
            writer.write(JPRunner.createPath("_Server_Directory/../../lib/dms.jar"));           // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../dms/lib/dms.jar"));            // NOT   NLS
            writer.newLine();

            writer.write(JPRunner.createPath("_Server_Directory/jdk/jre/lib/ext/jta.jar"));         // NOT   NLS
            writer.newLine();
           
            writer.write(JPRunner.createPath("_Server_Directory/connector.jar"));           // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/lib/tools.jar"));        // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../lib/jsse.jar"));          // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../oracle/lib/jsse.jar"));           // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/jre/lib/ext/jnet.jar"));     // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/jre/lib/ext/jcert.jar"));        // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/jre/lib/ext/activation.jar"));    // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../jdk/jre/lib/ext/mail.jar"));        // NOT   NLS
            writer.newLine();

            writer.write(JPRunner.createPath("_Server_Directory/../../lib/xmlparserv2.jar"));
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../oracle/lib/xmlparserv2.jar"));        // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/jaas.jar"));            // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/jazn.jar"));        // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/jaxb-rt-1.0-ea.jar"));          // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/lib/jasper.jar"));          // NOT   NLS
            writer.newLine();


            writer.write(JPRunner.createPath("_Server_Directory/../../soap/lib/soap.jar"));         // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/../../soap/lib/wsdl.jar"));         // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/lib/aqapi.jar"));           // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/lib/jem.jar"));         // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/lib/http_client.jar"));         // NOT   NLS
            writer.newLine();
            
            // The user's extra classpath goes through createPath after all fixed entries; when it
            // is null only the newline is written.
            String value = JPRunner.getValue(c, "classpath");
            if (value != null)
                writer.write(JPRunner.createPath(value));
                
            writer.newLine();
            // The run command is built on one line: run command, common options, a space,
            // joptions, then class path and VM_PARAM, the main class and param. With joptions
            // -Xmx128m and param -verbose on Unix it ends -classpath $CLASSPATH $VM_PARAM
            // com.evermind.server.OC4JServer  -verbose, with quoteOptions' output in place of
            // -Xmx128m.
            writer.write(JPRunner.getRunCommand());

            writer.write(JPRunner.getCommonOptions(this, c));
                    
            writer.write(" ");
                    
            value = JPRunner.getValue(c, "joptions");
            if (value != null) {
                if (isUnix){
                    writer.write(JPRunner.quoteOptions(value));                        
                }
                else
                    writer.write(value);
            }

            // Unix passes $CLASSPATH with -classpath; Windows appends only %VM_PARAM%, so java
            // takes its class path from the CLASSPATH variable set above.
            if (isUnix)
                writer.write(" -classpath $CLASSPATH $VM_PARAM");
            else
                writer.write(" %VM_PARAM%");
                    
            writer.write(" com.evermind.server.OC4JServer ");

            // The main class string ends in a space and another space is written here, so param is
            // preceded by two spaces.
            value = JPRunner.getValue(c, "param");        
            writer.write(" ");
            if (value != null)
                writer.write(value);
            writer.newLine();
                    
            value = JPRunner.getValue(c, "close");        
            // indexOf matches a substring: "true" gives 0 and skips closeShell, while "false"
            // gives -1 and a null value also calls closeShell.
            if (value == null || (value.indexOf("true") < 0)) {
                JPRunner.closeShell(writer);
            }


            // The writer must be flushed and closed here so the whole script is on disk before
            // execute runs it.
            writer.flush();
            writer.close();            
            out.flush();
            out.close();
        } 
        catch (Exception e) {                                   
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            // On a write failure only the raw stream is closed, and the partial script is not run.
            try {if (out != null) out.close();}     catch (Exception ex) {}
            // The message key is the prefix joined to the script name, e.g.
            // JPIWWriteScriptjprobe.bat.
            JPRunner.handleExceptionMsg("JPIWWriteScript" + script);
            return;
        }
           
        // Set permissions                
        if (OSUtilities.isUnix)                
            JPRunner.updatePermission(scriptFile, scriptDir);
                
        //invoke script saved previously

        JPRunner.execute(f.getAbsolutePath(), JPRunner.getCmdStringAsArray(scriptFile.getAbsolutePath(), null), false);
    
	    // Reached only when no check threw and no early return was taken.
	    IntegrationUtilities.LOG.finest("Leaving OC40Module.activate");        // NOT   NLS                                
    }
    
    /**
     * Nothing is stopped or restored here; the call only prints the module name to standard
     * output.
     */
    public void deactivate(Configuration c) throws IntegrationException
    {
        // Nothing to deactivate   
        // not NLS

        System.out.println(getName() + ": Deactivate called.");	
    }
    
    /**
     * Returns null: this module supplies no ModuleRunner, and the launch happens inside activate.
     */
    public ModuleRunner getModuleRunner()
    {
        return null;
    }

}
