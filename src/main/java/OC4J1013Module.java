/*
 * Writes a JProbe launch script that starts an OC4J server from oc4j.jar, and runs it, as one
 * integration module. Setup keys and their example defaults are declared by
 * getModuleSetupDescriptions and getDefaultSetupValues. createConfiguration requires home, jpl and
 * jvm. activate checks the server directory, records the original environment, creates jprobe.sh
 * or jprobe.bat in the J2EE user directory and checks the Java executable. It then writes
 * SERVER_DIR, VM_PARAM, a short CLASSPATH and the run command before executing the script.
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

public class OC4J1013Module extends Module {
    /**
     * Bundle loaded through the module loader before each localized lookup in this class.
     */
    private static final String BUNDLE_NAME = "OC4J1013Module"; 

    /**
     * Script names chosen by platform in activate; the file lives in the J2EE user directory and
     * is overwritten each time.
     */
    private static String SCRIPT_WIN = "jprobe.bat";
    private static String SCRIPT_UNIX = "jprobe.sh";
    
    private static HashMap defValues[] = new HashMap[1];
            

    public java.lang.String getName()
    {
        // Reloading the bundle on each call keeps the name tied to this module's loader; the name
        // also keys the filter lookup and the Configuration.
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
        // Seven entries, indices 0 to 6; each key must match what activate reads and
        // createConfiguration checks.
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
        // A fresh local array on each call, shadowing the static field; each default has a value
        // before '^' and a hint after it.
        HashMap[] defValues  = new HashMap[1];  // There is only one setup hashtable 	
        
        // We have only one configuration hashtable
        defValues[0] = new HashMap();

        // Examples follow the platform, with a JDK 1.4.2 path for jvm.
        if (!OSUtilities.isUnix)   {
            defValues[0].put("home", " ^(ex. C:\\oc4j\\j2ee\\home)");
            defValues[0].put("jvm", " ^(ex. C:\\Java\\jdk1.4.2\\bin\\java.exe)");
        }
        else {
            defValues[0].put("home", " ^(ex. /opt/oc4j/j2ee/home)");
            defValues[0].put("jvm", " ^(ex. /usr/jdk1.4.2/bin/java)");
        }
        
        defValues[0].put("joptions", " ^(ex. -Xmx128m)");
        
        defValues[0].put("close", "false^(ex. true or false)");
        defValues[0].put("classpath", " ^Additional classpath");
        
        //Help file
        defValues[0].put("help", "OC4J1013Module.html");
        
        String defString = null;
        // Stored only when the filter string is non-null and non-empty; otherwise the map has no
        // "filter" key.
        defString = PackageFilterManager.getInstance().getString(getName());
        if ((defString != null) && !(defString.equals("")))
            defValues[0].put("filter", defString);                
        
        return defValues;
    }
    
    /**
     *  Checks the required setup values and builds the configuration
     */
    public Configuration createConfiguration(String setupName,HashMap setupValues) throws IntegrationException    {
        
        // A null or empty setup fails here, before the three required keys are checked.
        if (setupValues == null || setupValues.isEmpty())
            throw new IntegrationException("JPIENoSetup");                    

        ResourceManager.loadBundle(BUNDLE_NAME,getManagement().getModuleLoader());
        
        // Check for null values
        JPRunner.checkNull("home",ResourceManager.getString("Module.ServerHome.NULL"), setupValues);
        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), setupValues);
        JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), setupValues);
        // The Configuration is named by getName, so it is matched to this module.
        return new Configuration(getName(), setupName, setupValues);
    }

    public void activate(Configuration c) throws IntegrationException  {
	
        // Home must exist before anything is written, and the script is run only once fully
        // written.
        IntegrationUtilities.LOG.finest("Entering OC4J1013Module.activate");        // NOT   NLS
    
        String home = null;
        File f = null;
        
        // Make sure the specified directory values exist
        home = JPRunner.getValue(c, "home");
        f = new File(home);
        // Only existence is checked, so a file path for home also passes.
        if (!f.exists())
            throw new IntegrationException("JPIEProductDir");                           // NOT   NLS
        
        
        String script = OSUtilities.isUnix ? SCRIPT_UNIX : SCRIPT_WIN;
        // The environment snapshot is taken after the script location is computed and before the
        // file is created.
        String userHome = IntegrationUtilities.getJ2EEUserDirectory();
        File scriptDir = new File(userHome);
        File scriptFile = new File(scriptDir, script);
        //Save if environment modified
        IntegrationUtilities.ConstructOriginalEnvironment();
        
        
        // file not present in user directory, create file
        
        try {
            if (!scriptFile.exists()) {                
                // An existing script is overwritten below; a failed createNewFile, or a thrown
                // exception, aborts activate.
                if (!scriptFile.createNewFile()) {
                    // A false result or a thrown exception reports the script's absolute path and
                    // ends activate without running anything.
                    JPRunner.handleExceptionMsg("JPIEOpen4Write" + scriptFile.getAbsolutePath());
                    return;
                }
            }        
        }
        catch (Exception e) {            
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            JPRunner.handleExceptionMsg("JPIEOpen4Write" + scriptFile.getAbsolutePath());
            return;
        }
        
        // Logged once the script file exists.
        IntegrationUtilities.LOG.info("JProbe Script file path :" + scriptFile.getAbsolutePath());
            
        //Validate java installation
        String jvmPath = JPRunner.getValue(c, "jvm");
        File jvmFile = new File(jvmPath);
        
        // jvm must be a regular file such as /usr/jdk1.4.2/bin/java; a directory fails.
        if (!jvmFile.isFile())
            throw new IntegrationException(ResourceManager.getString("Module.JavaHomeErr"));
            
        FileOutputStream out = null;
        BufferedWriter writer = null;
        
        try {
            
            // FileOutputStream truncates the script, so each run starts from empty.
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
            
            // Windows prefixes "set ": home C:\oc4j\j2ee\home gives set
            // SERVER_DIR=C:\oc4j\j2ee\home.
            if (!isUnix)
                writer.write("set ");
            writer.write(var + "=" + JPRunner.getValue(c, "home"));
            writer.newLine();
            
            var = "VM_PARAM";
            if (!isUnix)
                writer.write("set ");
            writer.write(var + "=");
            // Unix gets VM_PARAM="", Windows set VM_PARAM= with an empty value.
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
            // Only the server directory and oc4j.jar are listed, each via createPath and on its
            // own line.
            writer.write(JPRunner.createPath("_Server_Directory"));       // NOT   NLS
            writer.newLine();
            writer.write(JPRunner.createPath("_Server_Directory/oc4j.jar"));            // NOT   NLS
            
            writer.newLine();

            // The optional extra classpath follows; null leaves just a blank line.
            String value = JPRunner.getValue(c, "classpath");
            if (value != null)
                writer.write(JPRunner.createPath(value));
                
            writer.newLine();
            // One command line: run command, common options, joptions (quoted by quoteOptions on
            // Unix), VM_PARAM, -jar oc4j.jar, then two spaces and param.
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

            // Unix names $CLASSPATH explicitly; Windows relies on the CLASSPATH variable set
            // above.
            if (isUnix)
                writer.write(" -classpath $CLASSPATH $VM_PARAM");
            else
                writer.write(" %VM_PARAM%");
                    
            // oc4j.jar is given by a relative name, so it must be found from the directory the
            // script runs in.
            writer.write(" -jar oc4j.jar ");

            value = JPRunner.getValue(c, "param");        
            writer.write(" ");
            if (value != null)
                writer.write(value);
            writer.newLine();
                    
            value = JPRunner.getValue(c, "close");        
            // Any value containing "true" skips closeShell; "false" or null calls it.
            if (value == null || (value.indexOf("true") < 0)) {
                JPRunner.closeShell(writer);
            }


            // Flushing and closing before execute makes sure the script is complete on disk.
            writer.flush();
            writer.close();            
            out.flush();
            out.close();
        } 
        catch (Exception e) {                                   
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            // On failure only the raw stream is closed, and the possibly partial script is not run.
            try {if (out != null) out.close();}     catch (Exception ex) {}
            // Reports the script name in the key, e.g. JPIWWriteScriptjprobe.sh, and skips the
            // launch.
            JPRunner.handleExceptionMsg("JPIWWriteScript" + script);
            return;
        }
           
        // Set permissions                
        if (OSUtilities.isUnix)                
            JPRunner.updatePermission(scriptFile, scriptDir);
                
        //invoke script saved previously

        JPRunner.execute(f.getAbsolutePath(), JPRunner.getCmdStringAsArray(scriptFile.getAbsolutePath(), null), false);
    
	    // Logged only after the script was launched without error.
	    IntegrationUtilities.LOG.finest("Leaving OC4J1013Module.activate");        // NOT   NLS                                
    }
    
    /**
     * Prints the module name to standard output and changes no state.
     */
    public void deactivate(Configuration c) throws IntegrationException
    {
        // Nothing to deactivate   
        // not NLS

        System.out.println(getName() + ": Deactivate called.");	
    }
    
    /**
     * No ModuleRunner is given; activate runs the script itself.
     */
    public ModuleRunner getModuleRunner()
    {
        return null;
    }

}
