/*
 * Generates and runs a launch script that starts a user-chosen Java main class under the profiler.
 * It describes nine setup fields and supplies OS-dependent defaults. It checks the setup map in
 * createConfiguration and wraps it in a Configuration. activate reads that configuration through
 * JPRunner.getValue and writes a shell or batch script into the J2EE user directory. The script
 * sets SERVER_DIR and CLASSPATH, then holds one command line built from the run command, the
 * common options, joptions, mainclass and param. Before every label lookup the class loads its
 * resource bundle with the module loader from getManagement().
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
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.logging.Level;

public class Generic10Module extends Module
{

    /**
     * Bundle name given to ResourceManager.loadBundle; each method that reads a label loads it
     * first, so calls need no setup order.
     */
    private static final String BUNDLE_NAME = "Generic10Module"; //$NON-NLS-1$

    // The name of the OS-dependent script we construct.
    private static String SCRIPT_WIN = "jprobe.bat";
    /**
     * activate picks one of these two names by OSUtilities.isUnix; the file sits in the J2EE user
     * directory, so each activation overwrites the previous script.
     */
    private static String SCRIPT_UNIX = "jprobe.sh";

    private static HashMap[] defValues = new HashMap[1];

    public Generic10Module()
    {
        super();
    }

    /**
     * The result is also the module name stored in each Configuration and the key used to look up
     * the package filter.
     */
    public String getName()
    {
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }

    public String getVisibleName()
    {
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }

    public boolean doProductInstallsExist()
    {
        return true;
    }

    /**
     * The keys here must match the ones checked in createConfiguration and read in activate; the
     * JPRunner class constants tell what kind of value each field takes (directory, string, main
     * class or jar, file, boolean).
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions()
    {
        ModuleSetupDescription[] msd = new ModuleSetupDescription[9];
        
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        
        msd[0] = new ModuleSetupDescription( "home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
        msd[1] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING );
        msd[2] = new ModuleSetupDescription("mainclass", ResourceManager.getString("Module.ServerClass"), JPRunner.CLASS_MAINCLASSJAR  );
        msd[3] = new ModuleSetupDescription("workingdir", ResourceManager.getString("Module.WorkingDirectory"), JPRunner.CLASS_DIRECTORY );
        msd[4] = new ModuleSetupDescription("classpath", ResourceManager.getString("Module.JavaVM.Classpath"), JPRunner.CLASS_STRING );  
        msd[5] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE );
        msd[6] = new ModuleSetupDescription("param", ResourceManager.getString("Module.ServerClass.Params"), JPRunner.CLASS_STRING );
        msd[7] = new ModuleSetupDescription("jvm", ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_FILE );
        msd[8] = new ModuleSetupDescription("close", ResourceManager.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN );

        return msd;
    }

    /**
     * Each default string holds a value before '^' and an example after it; for "close" the value
     * part is "false" and for "jvm" and "joptions" it is a single space.
     */
    public HashMap[] getDefaultSetupValues()
    {

        HashMap[] defValues = new HashMap[1];

        defValues[0] = new HashMap();

        // The example JVM path matches the platform the profiler is running on.
        if ( !OSUtilities.isUnix)
            defValues[0].put("jvm",  " ^(ex. C:\\Java\\jdk1.3.1\\bin\\java.exe)");
        else
            defValues[0].put("jvm",  " ^(ex. /usr/jdk1.3.1/bin/java)");

        defValues[0].put("joptions",  " ^(ex. -Xmx128m)");

        defValues[0].put("close",  "false^(ex. true or false)");
        defValues[0].put("help", "Generic10Module.html");
        
        //copy the package filter from the package filter manager
        String filter = PackageFilterManager.getInstance().getString(getName());
        // The "filter" key is added only when the package filter manager holds a non-empty filter
        // for this module's name.
        if (filter != null && ! filter.equals(""))
            defValues[0].put("filter", filter);

        return defValues;
    }


    /**
     * A null or empty map fails with JPIENoSetup before any bundle is loaded; otherwise home,
     * mainclass, classpath, jpl and jvm go to JPRunner.checkNull with their ".NULL" messages,
     * while joptions, workingdir, param and close are not checked.
     */
    public Configuration createConfiguration( String configName, HashMap values) throws IntegrationException
    {
        if( ((values == null) || values.isEmpty()) )
            throw new IntegrationException( "JPIENoSetup");
            
        ResourceManager.loadBundle(BUNDLE_NAME, this.getManagement().getModuleLoader());
        
        JPRunner.checkNull( "home", ResourceManager.getString("Module.ServerHome.NULL"), values );
        JPRunner.checkNull( "mainclass", ResourceManager.getString("Module.ServerClass.NULL"), values);

        JPRunner.checkNull( "classpath", ResourceManager.getString("Module.JavaVM.Classpath.NULL"), values);  
        JPRunner.checkNull( "jpl", ResourceManager.getString("Module.Settings.NULL"), values);
        JPRunner.checkNull( "jvm", ResourceManager.getString("Module.JavaVM.NULL"), values);

        return new Configuration( getName(), configName, values);
        
    }

    public void activate( Configuration config) throws IntegrationException
    {
       
        IntegrationUtilities.LOG.finest("Entering Generic10Module.activate");
        // The home directory must exist or activation stops with JPIEProductDir, and it serves as
        // the working directory unless workingdir overrides it.
        File productDirFile = new File( JPRunner.getValue( config, "home"));

        if( !productDirFile.exists()) 
            throw new IntegrationException( "JPIEProductDir");
            
        IntegrationUtilities.ConstructOriginalEnvironment();
        
        String filename = OSUtilities.isUnix
                            ? SCRIPT_UNIX
                            : SCRIPT_WIN;
        
        String j2eeUserDirPath = IntegrationUtilities.getJ2EEUserDirectory();
        
        File j2eeUserDirectory = new File(j2eeUserDirPath);
        
        File scriptFile = new File( j2eeUserDirectory, filename);

        File workingDir = productDirFile;
        FileOutputStream fos = null;
        
        // A null or empty workingdir keeps home; a path that does not exist raises JPIEWorkingDir
        // before any script is written.
        String workingDirPath = JPRunner.getValue( config, "workingdir");
        if (workingDirPath != null && (! workingDirPath.equals(""))) {
            workingDir = new File(workingDirPath);
            if( !workingDir.exists())
                throw new IntegrationException( "JPIEWorkingDir");
        }
        
        try
        {
            IntegrationUtilities.LOG.info("Path of JProbe Script file:"+scriptFile.getAbsolutePath());
        
            // The IntegrationException thrown when createNewFile fails is inside the try, so the
            // catch below turns it into a logged message and a silent return rather than
            // propagating it.
            if ( !scriptFile.exists())
                if( !scriptFile.createNewFile()) 
                    throw new IntegrationException( "JPIEOpen4Write" + filename);

            // Opening the stream truncates any script left by an earlier activation.
            fos = new FileOutputStream( scriptFile);
            BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( fos));

            boolean isUnix = OSUtilities.isUnix; 
        
            // The header is a shebang on Unix and "@echo off" on Windows.
            if( isUnix)
            {
                bw.write( "#!/bin/sh");
                bw.newLine();
            }
            else
            {
                bw.write( "@echo off");
                bw.newLine();
            }   
            
            // Windows batch needs "set " before a variable assignment, so SERVER_DIR=/opt/app on
            // Unix becomes "set SERVER_DIR=C:\app" on Windows.
            if( !isUnix)
                bw.write( "set ");
                
            bw.write( "SERVER_DIR=" + JPRunner.getValue( config, "home"));
            bw.newLine();

            if( !isUnix)
                bw.write( "set ");
                
            bw.write( "CLASSPATH=");
            
            // The classpath value passes through JPRunner.fixVMArgs before it is written.
            bw.write(JPRunner.fixVMArgs(JPRunner.getValue( config, "classpath")));
            
            bw.newLine();

            // now construct the jprobe command line
            
            bw.write(JPRunner.getRunCommand());
        
            // first write all the common command line options
            
            bw.write(JPRunner.getCommonOptions(this, config));

            // now add the jprobe options specific to this module
            
            bw.write( " ");
    
            // On Unix joptions goes through JPRunner.quoteOptions; on Windows it is written as
            // typed, and a null value adds nothing.
            String args = JPRunner.getValue( config, "joptions");
            if( args!=null)
            {
                if ( isUnix )
                    bw.write(JPRunner.quoteOptions(args));
                else
                    bw.write(args);
            }
  
            // Only the Unix script passes the CLASSPATH variable set above as an explicit
            // -classpath option; the Windows line gets no -classpath here.
            if( isUnix)
                bw.write( " -classpath $CLASSPATH ");

            bw.write( " ");
            // Spaces on both sides keep the main class apart from the options before it and the
            // application arguments after it.
            bw.write( JPRunner.getValue( config, "mainclass"));
            bw.write( " ");

            String appArgs = JPRunner.getValue( config, "param");
            if( appArgs!=null)
                bw.write(appArgs);
            
            bw.newLine();
        
            // closeShell is written when close is null or does not contain "true"; the match is a
            // case-sensitive substring test, so "True" also leads to closeShell.
            String close = JPRunner.getValue(config, "close");

             if(close == null || close.indexOf("true")<0)
             {
                  JPRunner.closeShell(bw);
             }
            
            bw.flush();
            bw.close();
        
            fos.flush();
            fos.close();
        }
        catch( Exception e)
        {
             // A write failure is logged and reported through handleExceptionMsg, not thrown, and
             // the incomplete script is not launched.
             IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
             // The stream is closed quietly, and a second IOException is ignored so the user still
             // sees the write-script message.
             try
             {
                 if( fos != null)
                     fos.close();
             }
             catch( IOException ioe)
             {                
             }

            JPRunner.handleExceptionMsg( "JPIWWriteScript" + filename);
            // Returning here skips the permission update and the launch, so a partly written
            // script is never run.
            return;
        }

        // On Unix the script's permissions are updated with the product directory before launch.
        if( OSUtilities.isUnix)
            JPRunner.updatePermission( scriptFile, productDirFile);

        // launch the script
        
        JPRunner.execute( workingDir.getAbsolutePath(), JPRunner.getCmdStringAsArray( scriptFile.getAbsolutePath(), ""), 
            false);
        
        // This is reached only after the launch call; the write-failure path returns before
        // logging it.
        IntegrationUtilities.LOG.finest("Leaving Generic10Module.activate");
    }


    /**
     * Nothing is stopped here because activate keeps no handle to the launched script.
     */
    public void deactivate(Configuration config) throws IntegrationException
    {
    }

    
    /**
     * This module supplies no runner.
     */
    public ModuleRunner getModuleRunner(){    
        return null;
        
    }

    /**
     * The metadata is the single tag "tier1".
     */
    public String[] getMetadata()
    {
        return new String[] {"tier1"};
    }
}
