/*
 * Runs a Geronimo server under the profiler by rewriting Geronimo's own start script. activate
 * copies bin/geronimo.sh or bin/geronimo.bat line by line into bin/jpStartup.sh or .bat. Each line
 * that starts the Java runtime is replaced with the profiler run command, the common options and
 * joptions, followed by the rest of the original line. JAVA_HOME is then set from the configured
 * JVM path, and the copy runs from bin with the "param" value as its arguments.
 * createConfiguration checks four of the five setup keys, and activation fails with
 * JPIENotModified if no Java-invoking line was found.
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

public class Geronimo10Module extends Module{
    
    /**
     * Bundle name loaded before each label lookup, including the error messages used inside
     * activate.
     */
    private static final String BUNDLE_NAME = "Geronimo10Module"; //$NON-NLS-1$

    private static final String START_SCRIPT_NAME_UNIX = "geronimo.sh";
    /**
     * The source start script is read from the server's bin directory and is left unchanged.
     */
    private static final String START_SCRIPT_NAME_WIN = "geronimo.bat";
    
    /**
     * Captured once when the class loads; activate uses this copy, while getDefaultSetupValues
     * reads OSUtilities.isUnix directly.
     */
    private static boolean isUnix = OSUtilities.isUnix;
   
    public String getName() {
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }
    
    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }
    
    public boolean doProductInstallsExist() {
        return true;
    }
    
    /**
     * Five setup fields; their keys must match those read in createConfiguration and activate.
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        
        ArrayList list =  new ArrayList();
        
        list.add(new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"),  JPRunner.CLASS_DIRECTORY));
        list.add(new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE));
        list.add(new ModuleSetupDescription("param", ResourceManager.getString("Module.StartupScript.Params"), JPRunner.CLASS_STRING));
        list.add(new ModuleSetupDescription("jvm", ResourceManager.getString("Module.JavaVM"),  JPRunner.CLASS_FILE));
        list.add(new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING));
        
        return (ModuleSetupDescription[])list.toArray(new ModuleSetupDescription[0]);
    }
    
    /**
     * Return a HashMap of default setup values to be used in the
     * current Configuration. Key is a setup value name, value is a
     * default value to be presented to user.
     */
    public HashMap[] getDefaultSetupValues() {
        HashMap[] defValues = new HashMap[1];
        
        defValues[0] = new HashMap();
        if ( OSUtilities.isUnix ) {
            defValues[0].put("home",  " ^(ex. /usr/local/geronimo)");
            defValues[0].put("jvm",  " ^(ex. /usr/jdk1.5.0/bin/java)");
        } else {
            defValues[0].put("home",  " ^(ex. C:\\geronimo-1.0)");
            defValues[0].put("jvm",  " ^(ex. C:\\jdk1.5.0\\bin\\java.exe)");
        }
        defValues[0].put("joptions",  " ^(ex. -Xmx128m)");
        
        // The value part "run" becomes the argument passed to jpStartup at launch; the text after
        // '^' lists other accepted arguments.
        defValues[0].put("param",  "run^(ex. run|start|jpda start)");
        
        defValues[0].put("help", "Geronimo10Module.html");
        
        //copy the package filter from the package filter manager
        String filter = PackageFilterManager.getInstance().getString(getName());
        // The filter is copied only when the package filter manager holds a non-empty one for this
        // module's name.
        if (filter != null && ! filter.equals(""))
            defValues[0].put("filter", filter);
        
        return defValues;
    }
    
    /**
     * The metadata is the single tag "tier1".
     */
    public String[] getMetadata()
    {
        return new String[] {"tier1"};
    }
    
    /**
     * After the empty-map check, home, jpl, jvm and param go to JPRunner.checkNull; joptions is
     * not checked.
     */
    public Configuration createConfiguration( String name, HashMap setup) throws IntegrationException {
        
        if( ((setup == null) || setup.isEmpty()) )
            throw new IntegrationException( "JPIENoSetup");
        
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        
        JPRunner.checkNull( "home", ResourceManager.getString("Module.ServerHome.NULL"), setup);
        JPRunner.checkNull( "jpl", ResourceManager.getString("Module.Settings.NULL"), setup);
        JPRunner.checkNull( "jvm", ResourceManager.getString("Module.JavaVM.NULL"), setup);
        JPRunner.checkNull( "param", ResourceManager.getString("Module.StartupScript.Params.NULL"), setup);
        
        return new Configuration(getName(), name, setup);
    }
    
    
    public void activate(Configuration config) throws IntegrationException {
        
        IntegrationUtilities.LOG.finest("Entering Geronimo10Module.activate()");
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        
        IntegrationUtilities.ConstructOriginalEnvironment();
        
        // home is read directly from the setup map and must name an existing directory.
        File geroHome = new File((String)config.getSetupValues().get("home"));
        if(!geroHome.exists()) {
            throw new IntegrationException("JPIEProductDir");
        }
        
        // The bin directory must exist and be writable because jpStartup is created next to the
        // original script.
        File geroBin = new File(geroHome,"bin");
        if(!geroBin.exists()) {
            throw new IntegrationException("JPIEMissingDirbin");
        }
        
        if(geroBin != null && !geroBin.canWrite()) {
            throw new IntegrationException(ResourceManager.getString("Module.WriteErr"));
        }
        
        // The JVM path must be an existing file, because its grandparent directory later becomes
        // JAVA_HOME.
        File jvmFile = new File((String)config.getSetupValues().get("jvm"));
        if(!jvmFile.isFile()) {
            throw new IntegrationException(ResourceManager.getString("Module.InvalidJava"));
        }
        
        String fileSuffix = isUnix ? ".sh" : ".bat";
        // The output sits in bin beside the original, e.g. bin/jpStartup.sh on Unix.
        File jpStartup = new File(geroBin, "jpStartup"+fileSuffix);
        
        BufferedReader bufReader = null;
        BufferedWriter bufWriter = null;
        
        String lineStr = new String();
        // Stays true until at least one Java-invoking line has been rewritten; the check after the
        // loop relies on it.
        boolean copiedOnly = true;
        String srcFileNameStr =  (isUnix)  ? START_SCRIPT_NAME_UNIX : START_SCRIPT_NAME_WIN;
        
        try {
            IntegrationUtilities.LOG.info("Path of JProbe Script File :"+jpStartup.getAbsolutePath());
            bufReader = new BufferedReader(new FileReader(new File(geroBin, srcFileNameStr)));
            bufWriter = new BufferedWriter(new FileWriter(jpStartup));
            
            while((lineStr = bufReader.readLine())!= null) {
                
                // On Windows a line matches when, after trimming, it starts with %_EXECJAVA%,
                // quoted or not; every matching line is rewritten, not only the first.
                if(!isUnix && (lineStr.trim().startsWith("\"%_EXECJAVA%\"") || lineStr.trim().startsWith("%_EXECJAVA%"))) {
                    
                    IntegrationUtilities.LOG.info("Initial Script Line :"+lineStr);
                    copiedOnly = false;
                    
                    StringBuffer cmdStrBuf = new StringBuffer(JPRunner.getRunCommand());
                    cmdStrBuf.append(" ");
                    cmdStrBuf.append(JPRunner.getCommonOptions(this, config, true).trim() );
                    String joptions = JPRunner.getValue( config, "joptions");
                    if( joptions != null) {
                        cmdStrBuf.append(" ");
                        cmdStrBuf.append(joptions);
                    }
                    // drop the original java command, ignoring any indentation
                    String trimmedLine = lineStr.trim();
                    // Everything after the first space is kept, so '"%_EXECJAVA%" %JAVA_OPTS% -jar
                    // server.jar' becomes run command, common options and joptions, then '
                    // %JAVA_OPTS% -jar server.jar'; a matching line with no space makes
                    // substring(-1) throw, and the last catch turns that into JPIENotModified.
                    cmdStrBuf.append(trimmedLine.substring(trimmedLine.indexOf(" ")));
                    lineStr = cmdStrBuf.toString();
                    IntegrationUtilities.LOG.info("Updated Script Line :"+lineStr);
                    
                } else if(isUnix && (lineStr.indexOf("\"$_RUNJAVA\"")!=-1 || lineStr.indexOf("$_RUNJAVA")!=-1)) {
                    
                    // On Unix the token may appear anywhere in the line; the text before it is
                    // kept, the token is replaced, and joptions is quoted with
                    // JPRunner.quoteOptions.
                    IntegrationUtilities.LOG.info("Initial Script Line :"+lineStr);
                    copiedOnly = false;
                    int runJavaStrIndex = lineStr.indexOf("\"$_RUNJAVA\"");
                    int runJavaEndIndex = 0;
                    if(runJavaStrIndex != -1) {
                        // 11 is the length of "\"$_RUNJAVA\"" with its quotes, and 9 the length of
                        // the bare $_RUNJAVA; runJavaEndIndex points just past the token that is
                        // replaced.
                        runJavaEndIndex = runJavaStrIndex + 11;
                    } else {
                        runJavaStrIndex = lineStr.indexOf("$_RUNJAVA");
                        runJavaEndIndex = runJavaStrIndex + 9;
                    }
                    String prefixString = new String("");
                    // For 'exec "$_RUNJAVA" $JAVA_OPTS', the token starts at index 5, so the
                    // prefix is "exec " and the copied tail starts at 16; a token at index 0
                    // leaves the prefix empty.
                    if(runJavaStrIndex > 0) {
                        prefixString = lineStr.substring(0, runJavaStrIndex);
                    }
                    
                    StringBuffer cmdStrBuf = new StringBuffer(prefixString);
                    cmdStrBuf.append(JPRunner.getRunCommand());
                    cmdStrBuf.append(" ");
                    cmdStrBuf.append(JPRunner.getCommonOptions(this, config, true).trim() );
                    String joptions = JPRunner.getValue( config, "joptions");
                    if( joptions != null) {
                        cmdStrBuf.append(" ");
                        cmdStrBuf.append(JPRunner.quoteOptions(joptions));
                    }
                    
                    // No space is added here, so the tail keeps whatever character followed the
                    // token in the original line.
                    cmdStrBuf.append(lineStr.substring(runJavaEndIndex));
                    lineStr = cmdStrBuf.toString();
                    IntegrationUtilities.LOG.info("Updated Script Line :"+lineStr);
                }
                // Lines that do not match are written unchanged, keeping the rest of the original
                // script intact.
                bufWriter.write(lineStr);
                bufWriter.newLine();
            }
            
            // Outside command-line mode on Unix, the script ends by waiting for Enter, which keeps
            // the server's terminal open.
            if(isUnix && !JPRunner.isCommandline()) {
                bufWriter.write("echo \"Press ENTER to stop the server...\"");
                bufWriter.newLine();
                bufWriter.write("read junk");
                bufWriter.newLine();
            }
            
            // The writer is closed first so jpStartup is complete before the reader is released.
            bufWriter.close();
            bufReader.close();
        } catch(FileNotFoundException fe) {
            // A missing source script lands here; both streams are closed quietly and the error
            // names the script that was not found.
            IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(), fe);
            try {
                if(bufWriter != null) {
                    bufWriter.close();
                }
                if(bufReader != null) {
                    bufReader.close();
                }
            } catch(Exception e) {
            }
            throw new IntegrationException("JPIEMissingStart"+srcFileNameStr);
        } catch(IOException ie) {
            // Other I/O failures are reported as a write error naming jpStartup.
            IntegrationUtilities.LOG.log(Level.SEVERE, ie.getMessage(), ie);
            try {
                if(bufWriter != null) {
                    bufWriter.close();
                }
                if(bufReader != null) {
                    bufReader.close();
                }
            } catch(Exception e) {
            }
            throw new IntegrationException("JPIEOpen4Write"+jpStartup.getName());
        } catch(Exception e) {
            // Any other exception, including a failed substring on a matched line, is reported as
            // "not modified" for the source script.
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            try {
                if(bufWriter != null) {
                    bufWriter.close();
                }
                if(bufReader != null) {
                    bufReader.close();
                }
            } catch(Exception ee) {
            }
            throw new IntegrationException("JPIENotModified"+srcFileNameStr);
        }
        
        // The copy has been written but is not launched when no Java-invoking line was found.
        if(copiedOnly) {
            throw new IntegrationException("JPIENotModified"+srcFileNameStr);
        }
        
        // For /usr/jdk1.5.0/bin/java this gives /usr/jdk1.5.0.
        File jvmHome = ((jvmFile.getParentFile()).getParentFile());
        
        IntegrationUtilities.LOG.info("Setting Environment variable :JAVA_HOME="+jvmHome.getAbsolutePath());
        // JAVA_HOME is set through SystemInterface before launch, so the rewritten script sees the
        // configured JDK.
        SystemInterface.setenv("JAVA_HOME", jvmHome.getAbsolutePath());
        // A stop-server warning from the bundle is shown before the script starts.
        JPRunner.handleExceptionMsg(ResourceManager.getString("Module.StopSvrWarning"), 2);
        
        // On Unix the copied script's permissions are updated before it is executed.
        if( isUnix )
            JPRunner.updatePermission( jpStartup, geroBin);
        
        // The script runs from bin, with the "param" value as its arguments, e.g. "run".
        JPRunner.execute(geroBin.getAbsolutePath(), JPRunner.getCmdStringAsArray(jpStartup.getAbsolutePath(), JPRunner.getValue( config, "param")), false);
        
        IntegrationUtilities.LOG.finest("Leaving Geronimo10Module.activate()");
    }
    
    /**
     * This method does not need to do anything
     */
    public void deactivate(Configuration config) throws IntegrationException {
        
    }
    
    
    
    /**
     * This module supplies no runner.
     */
    public ModuleRunner getModuleRunner(){
        return null;
    }
    
    
}
