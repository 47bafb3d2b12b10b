/*
 * Starts an application server domain under the profiler by rewriting the domain's domain.xml and
 * the server's asenv script for a while, running asadmin start-domain, and then putting both files
 * back. The setup descriptions and defaults name the keys that createConfiguration checks and that
 * activate and runServerIntegration later read through JPRunner.getValue. activate resolves and
 * checks the domain and config directories. runServerIntegration then backs up both files, gathers
 * the domain's plain JVM options, and passes them with the user's options to the launcher export,
 * whose NUL-separated KEY=VALUE output sets the environment and supplies the options written back
 * into java-config. The rewrites read from the per-run backups, and the restore paths copy those
 * backups back over the originals and delete them, so the backups must exist before either
 * original is changed.
 */
import com.klg.jprobe.JPApplication;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Module used to start a Sun Java System Application Server (SJSAS) domain with JProbe.
 * This class controls the behavior of the integration including
 * Configuration creation and validation.
 */
public class SJSAS80Module extends Module {
    /**
     * Bundle loaded before each ResourceManager lookup in this class; it also gives the help page
     * name, so the help value becomes "SJSAS80Module.html".
     */
    private static final String BUNDLE_NAME = "SJSAS80Module"; //$NON-NLS-1$
    /**
     * Setup key for an explicit domain directory; when its value is empty, activate builds the
     * domain path from home, "domains" and the domain name instead.
     */
    private static final String S_DOMAIN_DIRECTORY = "domaindirectory";
    /**
     * Per-run copy of domain.xml, taken just before the rewrite and deleted again by every
     * restore, so it only exists while a run is in progress.
     */
    private static final String XML_BACKUP = "domain_backup.xml";
    /**
     * One-time copy of domain.xml, made only when it does not exist yet and never deleted here, so
     * it keeps the first state this module saw.
     */
    private static final String XML_JPROBE_BACKUP = "domain_jprobe_backup.xml";
    private static final String XML_DOMAIN = "domain.xml";
    private static final String S_JAVAHOME = "javaHome";
    private static final String WIN_ASADMIN = "asadmin.bat";
    private static final String UNIX_ASADMIN = "asadmin";
    /**
     * The asenv script is a .bat file on Windows and a .conf file elsewhere; each backup name
     * below follows the same per-OS choice.
     */
    private static final String WIN_ASENV = "asenv.bat";
    private static final String UNIX_ASENV = "asenv.conf";
    /**
     * Per-run asenv backups; like the domain.xml backup they are recreated each run and deleted
     * when the original is restored.
     */
    private static final String WIN_ASENV_BACKUP = "asenv_backup.bat";
    private static final String UNIX_ASENV_BACKUP = "asenv_backup.conf";
    /**
     * One-time asenv copies, kept like the one-time domain.xml copy.
     */
    private static final String WIN_ASENV_JPROBE_BACKUP = "asenv_jprobe_backup.bat";
    private static final String UNIX_ASENV_JPROBE_BACKUP = "asenv_jprobe_backup.conf";
    private final String DOMAINS_DIR = "domains";
    private final String CONFIG_DIR = "config";
    /**
     * Matched with indexOf and left without '>' so that an opening tag with attributes, or one
     * split across lines, still matches.
     */
    private final String JAVA_CONFIG_S = "<java-config";
    private final String JAVA_CONFIG_E = "</java-config>";
    /**
     * Also left open, so a profiler opening tag with attributes is found.
     */
    private final String PROFILER_S = "<profiler";
    private final String PROFILER_E = "</profiler>";
    /**
     * Includes the opening quote, so the index just past this text is the first character of the
     * attribute value.
     */
    private final String JAVA_HOME = "java-home=\"";
    /**
     * Also ends with the quote, so libStart below lands on the first character of the path list.
     */
    private final String NATIVE_LIB = "native-library-path-prefix=\"";

   /**
    * @return the name of this module.
    */
    public String getName() {
        // Loads the bundle through the module loader before the lookup, so the name comes from
        // this module's own resources; createConfiguration stores this name in each Configuration.
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }

    /**
     * @return the name of the application or application server associated with 
     * this Module that can be used in a GUI to identify it, for example when choosing 
     * the type of application server to activate or install.
     */
    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }

    /**
     * Indicate any product installs of the application or application server associated with this module exists.
     */
    public boolean doProductInstallsExist() {
    	// Returns true without checking the disk.
    	return true;
	}
    
    /**
     * Get an array of <code>ModuleSetupDescription<code> that can be used to obtain all the information 
     * required to activate or deactivate this Module. This method is a convenience used by other methods to obtain 
     * information about the setup required for the <code>Module</code>.
     * @return an array of <code>ModuleSetupDescription<code> items.
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        // Eight keys are described. "param" holds the domain name and "domain" holds extra asadmin
        // start-domain arguments; the other keys are the server home, JVM options, settings file,
        // Java home, temp directory and explicit domain directory, all read later through
        // JPRunner.getValue.
        ModuleSetupDescription setupArray[] = new ModuleSetupDescription[8];
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());       
        setupArray[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"),  JPRunner.CLASS_DIRECTORY); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[1] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"),  JPRunner.CLASS_STRING); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[2] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[3] = new ModuleSetupDescription("param", ResourceManager.getString("Module.Domain.Name"), JPRunner.CLASS_STRING); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[4] = new ModuleSetupDescription(S_JAVAHOME, ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_DIRECTORY); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[5] = new ModuleSetupDescription("tmpDir", ResourceManager.getString("Module.Temp"), JPRunner.CLASS_DIRECTORY); //$NON-NLS-1$ //$NON-NLS-2$
        setupArray[6] = new ModuleSetupDescription("domain", ResourceManager.getString("Module.StartupScript.Params"), JPRunner.CLASS_STRING); //$NON-NLS-1$ //$NON-NLS-2$      
        setupArray[7] = new ModuleSetupDescription(S_DOMAIN_DIRECTORY, ResourceManager.getString("Module.DomainDirectory"), JPRunner.CLASS_DIRECTORY); //$NON-NLS-1$ //$NON-NLS-2$    
		
		return setupArray;
    }

    /**
     * Get an array of <code>HashMap<code>s containing the default values supplied for all the parameters 
     * returned by <code>getModuleSetupDescriptions()</code>. This method is a convenience used by other methods to obtain 
     * information about the default value of each parameter for <code>Module</code> activation. Each parameter is specified using a 
     * <code>String</code> key and its associated value is also a <code>String</code>.
     * @return an array of <code>HashMap<code> items.
     */
	public HashMap[] getDefaultSetupValues() {
		// The bundle is loaded first because the temp directory text below is looked up in it.
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        // Only one set of defaults is offered, chosen by platform.
        HashMap setupValues[] = new HashMap[1];
		setupValues[0] = new HashMap();
        if(!OSUtilities.isUnix) {
     		// Each value here is written as a default before '^' followed by a bracketed example
     		// after it.
     		setupValues[0].put(S_JAVAHOME,"C:\\Sun\\AppServer\\jdk^(JDK 1.4.2 and above, eg. C:\\Sun\\AppServer\\jdk)"); //$NON-NLS-1$
       		setupValues[0].put("home", "C:\\Sun\\AppServer^(ex. C:\\Sun\\AppServer)"); //$NON-NLS-1$ //$NON-NLS-2$
       		// The domain directory default holds only a blank before the example, so no directory
       		// is proposed.
       		setupValues[0].put(S_DOMAIN_DIRECTORY, " ^(ex. C:\\Sun\\AppServerDomains\\domain1)"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
     		setupValues[0].put(S_JAVAHOME,"/sun/appserver/jdk^(JDK 1.4.2 and above, eg. /sun/appserver/jdk)"); //$NON-NLS-1$
       		setupValues[0].put("home", "/sun/appserver^(ex. /sun/appserver)"); //$NON-NLS-1$ //$NON-NLS-2$
       		setupValues[0].put(S_DOMAIN_DIRECTORY, " ^(ex. /Sun/AppServerDomains/domain1)"); //$NON-NLS-1$ //$NON-NLS-2$
        }
	
		setupValues[0].put("param","domain1^(ex. samples)"); //$NON-NLS-1$ //$NON-NLS-2$
		// The empty string joined with the example gives no default start-domain arguments, only
		// the example.
		setupValues[0].put("domain",""+"^(ex. --user --password --verbose)"); //$NON-NLS-1$ //$NON-NLS-2$
		setupValues[0].put("nojplauncher","true"); //$NON-NLS-1$
		setupValues[0].put("joptions",""+"^(ex. -Xmx128m)"); //$NON-NLS-1$ //$NON-NLS-2$
		setupValues[0].put("help",BUNDLE_NAME + ".html"); //$NON-NLS-1$
		// now set up the initial value for the package filter
		String filter = PackageFilterManager.getInstance().getString(getName());
		if (filter != null && !filter.equals(""))
		  setupValues[0].put("filter", filter);
		setupValues[0].put("noQuotes", "true");
		
	/* Set up the tmpDir */
		String tempTooltip = ResourceManager.getString("Module.TempTooltip");
	    // Character code 32 is the space, so a directory is proposed only when it is writable and
	    // its absolute path has no space. The home directory (or "." when user.home is unset) is
	    // tried first, then the install directory, then a "required" message. For example, a home
	    // path of "C:\Documents and Settings\me" contains spaces, so the install directory is
	    // tried next. The tooltip text is appended in all three cases.
	    File userDir = new File(System.getProperty("user.home", "."));
	    if(userDir.canWrite() && (0 > userDir.getAbsolutePath().indexOf(32)) ) {
		  setupValues[0].put("tmpDir", userDir.getAbsolutePath()+ tempTooltip);
	    } else {
		  File rootDir = new File(JPApplication.getJProbeInstallDirectory());
		  if(rootDir.canWrite() && (0 > rootDir.getAbsolutePath().indexOf(32)) ) {
		    setupValues[0].put("tmpDir", rootDir.getAbsolutePath()+tempTooltip);
		  } else {
		    setupValues[0].put("tmpDir", ResourceManager.getString("Module.TempReq")+tempTooltip);
		  }
	    }
		return setupValues;
	}
	
   /**
     * Create a <code>Configuration<code> object using the configuration name and HashMap passed in.
     * <p>This method validates that all required setup information is contained in the <code>setup</code> <code>HashMap</code>, 
     *  and if valid returns the Configuration object that can be used to activate or deactivate the Module
     *
     *
     * @param name a unique String that will identify this configuration
     * @return a <code>Configuration<code> used to activate and deactivate the module.
     */
    public Configuration createConfiguration(String name, HashMap setup) throws IntegrationException {
        // A null or empty map is rejected before the bundle is loaded, with a fixed message key
        // instead of bundle text.
        if ((setup == null) 
                || setup.isEmpty()) {   
            throw new IntegrationException("JPIENoSetup"); //$NON-NLS-1$
        }
    	ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
		// Required keys are checked in order; the JVM options, start-domain arguments and domain
		// directory are not checked, so they may be left out.
		JPRunner.checkNull("home",ResourceManager.getString("Module.ServerHome.NULL"),setup);
				JPRunner.checkNull("param",ResourceManager.getString("Module.Domain.Name.NULL"),setup);
				JPRunner.checkNull("jpl",ResourceManager.getString("Module.Settings.NULL"),setup);
				JPRunner.checkNull("param",ResourceManager.getString("Module.Domain.Name.NULL"),setup);
				JPRunner.checkNull("tmpDir",ResourceManager.getString("Module.Temp.NULL"),setup);
		            // The temp directory must be writable and free of spaces, the same rule used
		            // for the default and checked again at run time. A directory that does not
		            // exist fails canWrite and gets the write error, not the space error.
		            File tmpDir = new File ((String) setup.get("tmpDir"));
                    if(tmpDir.canWrite() ) {
                      // Check to make sure it doesn't have white space
                      if(tmpDir.getAbsolutePath().indexOf(32) >= 0)
                         throw new IntegrationException(ResourceManager.getString("Module.TempSpaceErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2"));
				    } else {
				        throw new IntegrationException(ResourceManager.getString("Module.TempWriteErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2"));
                    }
		// The Java home is checked last, after the temp directory checks have passed.
		JPRunner.checkNull(S_JAVAHOME,ResourceManager.getString("Module.JavaVM.NULL"),setup);
        // The Configuration keeps this module's name, the caller's name and the setup map as
        // given.
        return new Configuration(getName(), name, setup);
    }
    
   /**
     * Perform the system instructions that will cause the server to be started with the appropriate settings.
     */
    public void activate(Configuration config) throws IntegrationException {
        IntegrationUtilities.LOG.finest("Entering SJSAS80Module.activate()");

	// Called first, before any directory is checked.
	IntegrationUtilities.ConstructOriginalEnvironment();          
        // Get the File representation for the home directory
        String home = JPRunner.getValue(config, "home");  //$NON-NLS-1$
        // Only the existence of home is tested here; runServerIntegration later requires
        // bin/asadmin, config and lib under it.
        File serverHome = new File(home);
        if (!serverHome.exists())
            throw new IntegrationException("JPIEProductDir");
        // Try to get the cmd domain directory location
		String sDomainDir = JPRunner.getValue(config, S_DOMAIN_DIRECTORY);
        // An empty explicit directory counts as unset, so the domain is then looked up under the
        // server home.
        if(sDomainDir != null && sDomainDir.equals("")) 
                sDomainDir = null;
        File domainDir = null;		
        // Example: home "/sun/appserver" and param "domain1" give
        // "/sun/appserver/domains/domain1"; both the domains directory and the domain must exist.
        if(sDomainDir == null) {
        	// Get the AS8 domain location from home directory and domain name
            File domainsDir = new File(serverHome, DOMAINS_DIR);
            if (!domainsDir.exists())
                throw new IntegrationException("JPIEMissingDir"
                    + domainsDir.getAbsolutePath());
            domainDir = new File(domainsDir,
                                  JPRunner.getValue(config, "param")); //$NON-NLS-1$
            if (!domainDir.exists())
                throw new IntegrationException("JPIEMissingDir"
                    + domainDir.getAbsolutePath());
             IntegrationUtilities.LOG.fine("Default Domain Directory Path ="+domainDir.getAbsolutePath());
        } 
        else {
            // An explicit directory is used as is; param is then only the domain name passed to
            // asadmin, and the domain's parent becomes --domaindir.
            domainDir = new File(JPRunner.getValue(config, S_DOMAIN_DIRECTORY)); 
            if (!domainDir.exists())
                throw new IntegrationException("JPIEMissingDir"
                    + domainDir.getAbsolutePath());
            IntegrationUtilities.LOG.fine("User Specified Domain Directory Path ="+domainDir.getAbsolutePath());            
        }
        
        // Both the server config directory and the domain's config directory must exist;
        // runServerIntegration finds asenv in the first and domain.xml in the second.
        File configDir = new File(serverHome, CONFIG_DIR);
        if (!configDir.exists())
            throw new IntegrationException("JPIEMissingDir" + configDir.getAbsolutePath());
        File domainConfig = new File(domainDir, CONFIG_DIR);
        if (!domainConfig.exists())
            throw new IntegrationException("JPIEMissingDir"
                + domainConfig.getAbsolutePath());
        // All checks above throw before anything on disk is touched, so an error here leaves the
        // server files unchanged.
        runServerIntegration(config, domainDir);
        IntegrationUtilities.LOG.finest("Leaving SJSAS80Module.activate()");
    }
    
 
   /**
     * Nothing needs to be done to deactivate this integration.
     */
    public void deactivate(Configuration config) throws IntegrationException {}
    /**
     * This is where the heavy lifting gets done.
     */

    private void runServerIntegration(Configuration config, File domain) throws IntegrationException
    {
        // Home, domain name and temp directory are read again from the configuration; only the
        // domain directory comes from activate.
        IntegrationUtilities.LOG.finest("Entering SJSAS80Module.runServerIntegration()");
        // Running the actual server - will require the following files
  		File home = new File(JPRunner.getValue(config, "home"));
        File domainConfigDir = new File(domain, CONFIG_DIR);
        String param = JPRunner.getValue(config, "param");
        File bin = new File(home, "bin");
        File cfgDir = new File(home, CONFIG_DIR);
        // The asadmin script and the asenv file are named by platform; on Unix the asenv location
        // may still be replaced by the path found inside asadmin.
        File asadmin = new File(bin, OSUtilities.isUnix ? UNIX_ASADMIN : WIN_ASADMIN);
        File asenvOrig = new File(cfgDir, OSUtilities.isUnix ? UNIX_ASENV : WIN_ASENV);
        File asenvBack = new File(cfgDir, OSUtilities.isUnix ? UNIX_ASENV_BACKUP : WIN_ASENV_BACKUP);
        File asenvBackJprobe = new File(cfgDir, OSUtilities.isUnix ? UNIX_ASENV_JPROBE_BACKUP : WIN_ASENV_JPROBE_BACKUP);

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        // domain.xml itself, its per-run backup and its one-time copy all sit in the domain's
        // config directory.
        File configFileBack = new File(domainConfigDir, XML_BACKUP);
        File configFileOrig = new File(domainConfigDir, XML_DOMAIN); 
        File configFileJprobeBack = new File(domainConfigDir, XML_JPROBE_BACKUP);
        // obtain the required temp directory
        File tmpDir = new File(JPRunner.getValue(config, "tmpDir"));
        // The agent jar is copied into this lib directory near the end, so it must be writable.
        File lib = new File(home, "lib");
       
        // the domain configuration and the asadmin script must exist
        if (!configFileOrig.exists())
            throw new IntegrationException("JPIEMissingScript"
                + configFileOrig.getAbsolutePath());
        // Both domain.xml and asadmin must exist before any backup is made.
        if(!asadmin.exists())
            throw new IntegrationException("JPIEMissingScript"
                + asadmin.getAbsolutePath());
                
        // On Unix, asadmin is scanned for the first line naming asenv.conf, and the text after its
        // last space is taken as the path. For example, the line ". /opt/as/config/asenv.conf"
        // gives "/opt/as/config/asenv.conf".
        if(OSUtilities.isUnix) {
            String encodedPath = null;
            File asenvPath = null;        
            FileInputStream inputStream = null; 
            BufferedReader  br = null;                               
            IntegrationUtilities.LOG.info("Extracting asenv file Path.");
            try {
                inputStream = new FileInputStream(asadmin);
                br = new BufferedReader(new InputStreamReader(inputStream));
                String line = null; 
                while( ( line = br.readLine() ) != null )
                {
                    // The test is "> 0", so a line that starts with the file name does not count
                    // as a match.
                    if( line.indexOf(UNIX_ASENV) > 0 )
                    {   
                        encodedPath =  line.substring( line.lastIndexOf(" ") + 1);
                        IntegrationUtilities.LOG.info("Path of asenv file is ="+encodedPath); 
                        // The found text goes through parseArguments; when that gives several
                        // tokens the last one wins, and when it gives none the raw text is used.
                        String[] parsedParam = IntegrationUtilities.parseArguments(encodedPath);
                        if(parsedParam != null && parsedParam.length > 0) {
                            for(int i = 0; i < parsedParam.length; i++){
                                IntegrationUtilities.LOG.fine("Parsing Args ="+parsedParam[i]);                              
                                asenvPath = new File(parsedParam[i]);
                            }
                        }
                        else {
                            asenvPath = new File(encodedPath); 
                        }
                        // Only the first matching line is used.
                        break;
                    }       
                }
                br.close();
                inputStream.close();
            }
            catch( Exception e ) {

                 try {        
                   if(br != null) br.close();
                   if(inputStream != null) inputStream.close();
                 }  
                 catch( Exception ex ){} 
                 IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
            }
            // When a path was found, both asenv backups are moved next to it so they share its
            // directory.
            if(encodedPath != null && encodedPath.length() > 0) {
                asenvOrig = asenvPath;
                asenvBack = new File(asenvOrig.getParentFile(), OSUtilities.isUnix ? UNIX_ASENV_BACKUP : WIN_ASENV_BACKUP);
	        asenvBackJprobe = new File(asenvOrig.getParentFile(), OSUtilities.isUnix ? UNIX_ASENV_JPROBE_BACKUP : WIN_ASENV_JPROBE_BACKUP);
	                    
            }               
                
        }   
        // Whichever path was chosen, asenv must be a regular file before anything is copied.
        if(!asenvOrig.isFile())
            throw new IntegrationException("JPIEMissingScript"
                + asenvOrig.getAbsolutePath());
	    try {    
            // The one-time copies are made only when absent, so later runs never overwrite them
            // with a file that an earlier run left rewritten.
            if( !configFileJprobeBack.exists() )
                IntegrationUtilities.copyIfNotEmpty(configFileOrig, configFileJprobeBack);
	    }
	    catch( Exception ex ) {
            IntegrationUtilities.LOG.log(Level.SEVERE, ex.getMessage(),ex);	    
            throw new IntegrationException("JPIEOpen4Write"
                + configFileJprobeBack.getAbsolutePath());
	    }
	    try {    
            if( !asenvBackJprobe.exists() )
                IntegrationUtilities.copyIfNotEmpty(asenvOrig, asenvBackJprobe);
	    }
	    catch( Exception ex ) {
            IntegrationUtilities.LOG.log(Level.SEVERE, ex.getMessage(),ex);	    
            throw new IntegrationException("JPIEOpen4Write"
                + asenvBackJprobe.getAbsolutePath());
	    }
              
        // If the temp directory is not writable, none of the steps below run and the trailing else
        // throws the temp-directory write error.
        if(tmpDir != null && tmpDir.canWrite()) {
          // Check to make sure it doesn't have white space
          if(tmpDir.getAbsolutePath().indexOf(32) >= 0)
             throw new IntegrationException(ResourceManager.getString("Module.TempSpaceErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2"));

          if(lib == null)
              throw new IntegrationException(ResourceManager.getString("Module.MissingInstallDir1") + "lib" + ResourceManager.getString("Module.MissingInstallDir2"));
          if(!lib.canWrite()) {
              throw new IntegrationException(ResourceManager.getString("Module.WriteErr"));
          }

                // Stale per-run backups are removed first, so the copies taken below always hold
                // this run's originals.
                if(configFileBack.exists())
                  configFileBack.delete();
                if(asenvBack.exists())
                  asenvBack.delete();
               
               	String javaHome = null;
               	File javaExe = null;
               	javaHome = JPRunner.getValue(config, S_JAVAHOME);
               	// The launcher uses javaHome/bin/java, with ".exe" added on Windows; for example
               	// "/sun/appserver/jdk" gives "/sun/appserver/jdk/bin/java".
               	javaExe = new File (javaHome, "bin" + File.separator + "java" + (OSUtilities.isWindows ? ".exe" : ""));

              // This Java check comes before any original file is changed, so failing here leaves
              // the server files untouched.
              if(!javaExe.isFile())
                  throw new IntegrationException(ResourceManager.getString("Module.JavaHomeErr"));

                  // Warn the user to stop any running servers
                  JPRunner.handleExceptionMsg(ResourceManager.getString("Module.StopSvrWarning"), 2);
                  // Saving off backup of config file prior to running jplauncher.
                  try {
                    // The per-run backups are taken before either original is rewritten; every
                    // restore below copies from them, and the rewrites read from them.
                    IntegrationUtilities.copy(configFileOrig, configFileBack);
                  }
                  catch(Exception fe) {
                    IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(),fe);	    		    	  	    		    	  
                    throw new IntegrationException("JPIEOpen4Write"
                                              + configFileBack.getAbsolutePath());
                  }
		  // Saving off backup of asenv file prior to running jplauncher.
		  try {
                    IntegrationUtilities.copy(asenvOrig, asenvBack);
                  }
                  catch(Exception fe) {
                    IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(),fe);	    		    	  	    		    	  
                    throw new IntegrationException("JPIEOpen4Write"
                                              + asenvBack.getAbsolutePath());
                  }

                  // The domain's own options are read from the fresh backup and come first; the
                  // user's options are appended after them. The whole list goes to the launcher
                  // export, not straight into domain.xml.
                  Vector jArgs = extractASJVMSettings(configFileBack);
                  String joptions = JPRunner.getValue(config, "joptions");
                 if(joptions != null && !joptions.equals(""))
                 {
                   // The user's option string is split with parseArguments; if that gives nothing,
                   // the whole string is added as one option.
                   String[] parsedParam = IntegrationUtilities.parseArguments(joptions);
                   if(parsedParam != null && parsedParam.length > 0){
				      for(int i = 0; i < parsedParam.length; i++){
                        	IntegrationUtilities.LOG.fine("Parsing Args ="+parsedParam[i]);  
                        	jArgs.add(parsedParam[i]);
				      }
				    }
				    else
                   	{
						jArgs.add(joptions);
				    }             
                 }
				
		String[] commonOptionsArray = JPRunner.getCommonOptionsArray(this, config, true);
 
                // exportJPL returns the launcher output used to set up the process environment.
                String output;

                // The launcher output is treated as NUL-separated KEY=VALUE entries by both
                // setEnvironment and extractJProbeJVMSettings; a null result stops the run before
                // either original is changed.
                output = IntegrationUtilities.exportJPL(javaExe, tmpDir, commonOptionsArray, jArgs);
		if(output == null)
		  throw new IntegrationException(ResourceManager.getString("Module.LauncherOutputErr"));

                // Every entry is exported to the environment; a null result means no
                // JPROBE_ENGINE_DIR entry was present.
                String engineDir = setEnvironment(output);
                if(engineDir == null)
                	 throw new IntegrationException(ResourceManager.getString("Module.LauncherErr"));

                // Getting the JVM arguments set by JPLauncher.
                Vector jvmArgs = extractJProbeJVMSettings(output);
		
		// asenv is rewritten from its backup with AS_JAVA set to javaHome; if that fails,
		// copyAsJVMSettings restores asenv and removes its backup before throwing.
		copyAsJVMSettings(asenvBack,asenvOrig,javaHome);

                // Set only after a java-config section has been rewritten; if it stays false, both
                // files are restored and the run fails.
                boolean isASServerUpdated = false;
                BufferedReader br = null; 
                FileInputStream inputStream = null; 
                BufferedWriter outputWriter = null;
                FileOutputStream outStream = null;
                   
                File jprobeDir = new File(JPApplication.getJProbeInstallDirectory()); 
				File sourcejpAgent = new File(jprobeDir, "lib/" + "jpagent.jar");
                // Now let's extract the applicable information from the actual server files and populate
                // the config file that's to be used for runtime.
			try {
                       // domain.xml is deleted and recreated empty; if it cannot be created, both
                       // originals are restored from the backups before the error.
                       configFileOrig.delete();
                       if(!configFileOrig.createNewFile()){ 
                          // Restoring original server files.
							try {
                             IntegrationUtilities.copy(configFileBack, configFileOrig);
                             configFileBack.delete();
			     IntegrationUtilities.copy(asenvBack, asenvOrig);
			     asenvBack.delete();
                          }
                          catch(Exception fe) {
                             IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(),fe);	    		    	  	    		    	  
                          }
                          throw new IntegrationException("JPIEOpen4Write" + XML_DOMAIN);
                       }
                       
                      // The backup is copied line by line into the new domain.xml; only the
                      // java-config section is changed on the way.
                      outStream = new FileOutputStream(configFileOrig);
                      outputWriter = new BufferedWriter(new OutputStreamWriter(outStream));  

                      inputStream = new FileInputStream(configFileBack);
                      br = new BufferedReader(new InputStreamReader(inputStream));  
                      String line = null;
		      String whiteSpace = null;
		      
                     while (  (line = br.readLine()) != null ) {
					 
		      // The section's indentation is kept so the generated jvm-options lines can be
		      // indented to match.
		      if(line.indexOf(JAVA_CONFIG_S) >= 0)
						 {
				    whiteSpace = line.substring(0, line.indexOf('<'));
                      
					ArrayList savedLines  = new ArrayList();
					ArrayList profilerLines = new ArrayList();
					ArrayList jvmOptionSection = new ArrayList();
                      			boolean insideProfiler = false;

                      		// The test is "> 0" because the attribute can never start the line.
                      		// Example: java-home="${com.sun.aas.javaRoot}" becomes
                      		// java-home="/sun/appserver/jdk", with the text around the quotes
                      		// kept.
                      		int startingIndex = line.indexOf(JAVA_HOME);
                      		if(startingIndex > 0)
                      		{
                      			// skip past java-home=" so only its value is replaced
                      			startingIndex = startingIndex + (JAVA_HOME.length());
                      			// Now get the index of the closing quote char
                      			int endingIndex = line.indexOf("\"",startingIndex);
                      			
                      			// The old value is read but not used; only the position of the
                      			// closing quote matters.
                      			String exDir = line.substring(startingIndex,endingIndex);
                      			
                      			StringBuffer buff = new StringBuffer(100);
                      			buff.append(line.substring(0,startingIndex));
                      			buff.append(javaHome);
                      			buff.append(line.substring(endingIndex,line.length()));
                      			line = buff.toString();
                      		}
					boolean foundNativeLibrary = false;
                      		File jprobeBin = new File(JPApplication.getJProbeInstallDirectory(), "bin"); 	
                      		
				// Walks the opening tag, which may span several lines, up to the first line
				// containing '>'. The first pass works on the line already read; each later pass
				// saves the previous line and reads the next.
				int lineNumber = 1;
				do {
					if (lineNumber > 1)
					{
						savedLines.add(line);
						line = br.readLine();
					}
                      		
                      		// Check for com.sun.aas.JavaRoot and replace it with setup java path
                      		int startJavaRoot = line.indexOf("${com.sun.aas.javaRoot}");
                      		// Replaces the first ${com.sun.aas.javaRoot} on the line with javaHome
                      		// and keeps any text after it.
                      		if(startJavaRoot >= 0){
                      			int endJavaRoot = startJavaRoot + ("${com.sun.aas.javaRoot}".length());
                      			if(line.length() > endJavaRoot)
                      			{
                      				line = line.substring(0,startJavaRoot) + javaHome +line.substring(endJavaRoot);
                      			}
                      			else{
                      				line = line.substring(0,startJavaRoot) + javaHome;
                      			}
                      			
                      		}	
                      		// libStart/libEnd are taken after the javaRoot replacement
                      		// above, which may change the line.
                      		int libStart = line.indexOf(NATIVE_LIB);
                      		// libStart moves past the attribute name even when the attribute is
                      		// absent; it is only used when the check below finds the attribute.
                      		libStart = libStart + (NATIVE_LIB.length());
                      		int libEnd = line.indexOf("\"",libStart);
                      			// When the tag has the attribute, the engine directory (resolved
                      			// against the install bin directory) is appended with the platform
                      			// path separator, unless it is already listed. An empty value gets
                      			// the directory alone; for example "/usr/lib" on Unix becomes
                      			// "/usr/lib:" plus the directory.
                      			if(line.indexOf(NATIVE_LIB) > 0)
                      			{
					    foundNativeLibrary = true;
                                    		String exDir = line.substring(libStart,libEnd);
                                    		
                      				String jpDir = IntegrationUtilities.getCanonicalPath(jprobeBin, new File(engineDir));
                                    		if(exDir.indexOf(jpDir) < 0){
                                    			
                      				String delimit = (exDir.length() == 0) ? "" : File.pathSeparator;
                      				exDir = exDir + delimit + jpDir;
                      										
                      				StringBuffer buff = new StringBuffer(100);
                      				buff.append(line.substring(0,libStart));
                      				buff.append(exDir);
                      				buff.append(line.substring(libEnd,line.length()));
                      				line = buff.toString();
                      				}
                      			}
					lineNumber++;
                      		} while (line.indexOf(">") < 0);
					// If no line of the opening tag carried the attribute, it is inserted just
					// before the first '>' of the tag's last line, for example:
					// debug-enabled="false" native-library-path-prefix="dir">.
					if (!foundNativeLibrary)
					{
                      				String jprobeRefDir = IntegrationUtilities.getCanonicalPath(jprobeBin, new File(engineDir));
                      				int nfinalIndex = line.indexOf(">");
                                              StringBuffer buff = new StringBuffer(100);
                                              buff.append(line.substring(0,nfinalIndex));
                                              buff.append(" ");
                                              buff.append(NATIVE_LIB);
                                              buff.append(jprobeRefDir);
                                              buff.append("\">");
                                              line = buff.toString();
					} 
						// The tag's last line is saved; the loop below reads the section body up
						// to the closing java-config tag.
						savedLines.add(line);
                      			while((line = br.readLine()) != null) {
                      							// Profiler lines are moved out of savedLines into
                      							// profilerLines, so they can be written back ahead
                      							// of the generated options.
                      							if(line.indexOf(PROFILER_S) >= 0) 
						{
						    // The profiler element is moved out of savedLines into profilerLines.
						    // Every profiler line except the closing tag has its first
						    // enabled="true" turned to "false".
						    insideProfiler = true;
                                 		}
						else if(line.indexOf(PROFILER_E) >= 0)
						{
						    // The closing profiler line goes to profilerLines unchanged and skips
						    // the rest of the loop body.
						    insideProfiler = false;
						    profilerLines.add(line);
						    continue;
                                 		}
						if (insideProfiler) {
                                 		   line = line.replaceFirst("enabled=\"true\"", "enabled=\"false\"");
						    profilerLines.add(line);
                                 		}
                                else { //strip out any line that does not belong inside of the java-config scope
                      							// A jvm-options line is handled only when both tags
                      							// are on one line. It is dropped unless it is a -D
                      							// property, contains '$' or contains "runjprobe",
                      							// and agent options are dropped either way. For
                      							// example "-Xmx512m" is dropped here but was kept by
                      							// extractASJVMSettings and comes back through the
                      							// launcher output, while "-Dfoo=bar" stays in place.
                      							if(line.indexOf("<jvm-options>") > -1)
                      							{
                      								int  jvmOptionsBegin = line.indexOf("<jvm-options>") + ("<jvm-options>".length());
                      								int  jvmOptionsEnd = line.indexOf("</jvm-options>");
                      								if(jvmOptionsBegin > - 1 && jvmOptionsEnd > -1)
                      								{
                      									String jValue = line.substring(jvmOptionsBegin,jvmOptionsEnd).trim();
                      									// drop options that are not system properties and earlier JProbe agent options
                      									if(!(jValue.startsWith("-D") || jValue.indexOf('$') > -1 ||  jValue.indexOf("runjprobe") > -1) 
                      									|| ((jValue.indexOf("bootclasspath") > -1) && (jValue.indexOf("jpagent.jar") > -1) ) 
                      									|| ((jValue.indexOf("jprobe.dll") > -1) && (jValue.indexOf("agentpath") > -1) )
                      									|| ((jValue.indexOf("libjprobe.") > -1) && (jValue.indexOf("agentpath") > -1))
                      									)
                      									{
                      									    IntegrationUtilities.LOG.fine("EXTRACTED From actual file :"+jValue);
                      									    continue;
                      									}
                      								}  
                      							}

						    // Check for com.sun.aas.JavaRoot and replace it with setup java path
						    int startIndex = line.indexOf("${com.sun.aas.javaRoot}");
						    // Body lines get the same first-occurrence javaRoot replacement as the
						    // opening tag.
						    if(startIndex >= 0) {
						        IntegrationUtilities.LOG.fine("REPLACE line with jvm path :"+line);
							int endIndex = startIndex + ("${com.sun.aas.javaRoot}".length());
                      					if(line.length() > endIndex)
                      					{
                      						line = line.substring(0,startIndex) + javaHome +line.substring(endIndex);
                      					}
                      					else{
                      						line = line.substring(0,startIndex) + javaHome;
                      					}
                      			    }
						    if(line != null)
						    savedLines.add(line);
		    }
                         // The closing tag has already been saved above, so it is written with the
                         // section. If the file ends before this tag, line is null here and the
                         // resulting exception goes to the catch below, which restores both files.
                         if(line.indexOf(JAVA_CONFIG_E) >= 0) {
			     break;
                     }
                } 
		// Each launcher JVM value becomes its own line of the section's indentation, two spaces
		// and <jvm-options>value</jvm-options>; for example "-Xmx512m" gives "
		// <jvm-options>-Xmx512m</jvm-options>" under a section with no indentation.
		StringBuffer buff = new StringBuffer(100);
		// now populate the jvm-option section with the previous settings
		for (int x = 0; x < jvmArgs.size(); x++) {
		    buff.delete(0,buff.length());
		    buff.append(whiteSpace);
		    buff.append("  <jvm-options>");
		    buff.append(jvmArgs.elementAt(x));
		    buff.append("</jvm-options>");
		    jvmOptionSection.add(buff.toString());
		 }
                // Profiler lines and generated options are written once, ahead of the first saved
                // line after the opening tag's first line that starts with '<' and is not a
                // comment. Continued attribute lines of the opening tag do not start with '<', and
                // a leading comment is passed over. In an empty section the insertion lands before
                // the closing tag.
                boolean isProfilerAdded = false;
                boolean nonCommandExist = false;
                for(int k = 0; k < savedLines.size(); k++) {
                    String savedLine = (String) savedLines.get(k);
                    if(!nonCommandExist && k > 0 && savedLine.trim().startsWith("<"))
                        nonCommandExist = true;

                    if(!isProfilerAdded && nonCommandExist  && !savedLine.trim().startsWith("<!--")) {
                        for(int l = 0; l < profilerLines.size(); l++) {
				        outputWriter.write((String) profilerLines.get(l));
				        outputWriter.newLine();

                        }
                        for(int m = 0; m < jvmOptionSection.size(); m++) {
			        outputWriter.write((String) jvmOptionSection.get(m));
                            outputWriter.newLine();
                        }
                        isProfilerAdded = true;
                    }
			        outputWriter.write(savedLine);
    				outputWriter.newLine();    
		}
							
					        isASServerUpdated = true;
			     
                        }
					else{
                      			// Lines outside java-config are copied unchanged.
                      			outputWriter.write(line);
                      			outputWriter.newLine();
					}
			    }			    
                      // Everything is closed on success; the catch below closes the streams on
                      // failure.
                      br.close();
                      inputStream.close();
                        outputWriter.flush();
                        outputWriter.close();
                        outStream.flush(); 
                        outStream.close(); 
                     }
                catch ( Exception e )
                {
                    // Any failure during the rewrite closes the streams, copies both backups back
                    // over the originals, deletes the backups and then reports domain.xml as not
                    // modified.
                    IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
	    	   
                    try {
                      if ( br != null )
                          br.close();
                          
                      if ( outputWriter != null )
                        outputWriter.close();
                        
                      if(inputStream != null)
                        inputStream.close();
                        
                      if ( outStream != null )
                        outStream.close();
				
                      IntegrationUtilities.copy(configFileBack, configFileOrig);
	    				configFileBack.delete();
	    				IntegrationUtilities.copy(asenvBack, asenvOrig);
	    				asenvBack.delete();
            		     }
                    catch(IOException fe) {
                        IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(),fe);	    		    	  	    		    	  
            	     }
                    throw new IntegrationException("JPIENotModified" + configFileOrig.getAbsolutePath());
                }
                // No java-config section was found: both originals are restored and the run fails.
                if(!isASServerUpdated)
                {
                      try
                      {
                     	 IntegrationUtilities.copy(configFileBack, configFileOrig);
                     	 configFileBack.delete();
                     	 IntegrationUtilities.copy(asenvBack, asenvOrig);
                     	 asenvBack.delete();
                      }
                      
                     catch ( Exception e )
             	     {
                         IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
                     }
                    throw new IntegrationException("JPIENotModified" + configFileOrig.getAbsolutePath());
                }								
         
                // The agent jar goes into the server lib directory only after both rewrites
                // succeeded; if the copy fails, both originals are restored first.
                try {
                    // Copying the JProbe agent jar into the server lib directory.
                    IntegrationUtilities.copy(sourcejpAgent, new File(lib, "jpagent.jar"));
                    
                }
                catch (IOException fe) {
                      IntegrationUtilities.LOG.log(Level.SEVERE, fe.getMessage(),fe);
                      
					try{
                      IntegrationUtilities.copy(configFileBack, configFileOrig);
                      configFileBack.delete();
                      
                      IntegrationUtilities.copy(asenvBack, asenvOrig);
                      asenvBack.delete();
		}
                catch(Exception f) {
                      IntegrationUtilities.LOG.log(Level.SEVERE, f.getMessage(),f);
		}
					throw new IntegrationException(ResourceManager.getString("Module.DeployErr"));
                }
                
                // Final copies for the anonymous threads below, which restore from the backups
                // after the server start.
                final File configFile = configFileBack;
                final File configFileOrigFinal = configFileOrig;
                final File asenvConfigFile = asenvBack;
                final File asenvConfigFileOrigFinal = asenvOrig;
                
                // The worker registers a shutdown hook before running asadmin, so if the JVM exits
                // while the start command runs, the hook still restores both files. After the
                // command returns or the wait ends, the hook is removed and the worker restores
                // the files itself. The rewritten files are therefore only in place while the
                // domain is starting.
                Thread t = new Thread() { // the shutdown hook restores the server files if the run is interrupted
                    public void run() {
                        IntegrationUtilities.LOG.finest("Entering SJSAS80Module.Thread.run()");
                        
                        Thread shutdownHook = new Thread() {
                            public void run() {
                                try {
                                    IntegrationUtilities.LOG.fine("ShutdownHook---Restoring original server files.");
                                    IntegrationUtilities.copy(configFile, configFileOrigFinal);                            
                                    configFile.delete();

                                    IntegrationUtilities.copy(asenvConfigFile, asenvConfigFileOrigFinal); 
                                    asenvConfigFile.delete();                           
                                    IntegrationUtilities.LOG.fine("ShutdownHook---Files are restored.");
                                }
                                catch (Exception e) {
                                    IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
                                    
                                }
                            }
                        };
                        Runtime.getRuntime().addShutdownHook(shutdownHook);
                        // build the asadmin start-domain command
						String domainVal = JPRunner.getValue(config, "domain");
                        ArrayList asadminArgs = new ArrayList();
                        asadminArgs.add("start-domain");
                        asadminArgs.add("--domaindir");
                        // --domaindir gets the parent of the domain directory and the domain name
                        // is appended last; for example "/sun/appserver/domains/domain1" gives
                        // "start-domain --domaindir /sun/appserver/domains [extra args] domain1".
                        asadminArgs.add( domain.getParentFile().getAbsolutePath() );
                 
                       if(domainVal != null && !domainVal.equals("")) 
                       {
						   // Extra start-domain arguments are split with parseArguments; if that
						   // gives nothing, the whole string is passed as one argument.
						   String[] parsedParam = IntegrationUtilities.parseArguments(domainVal);
						   if(parsedParam != null && parsedParam.length > 0){
							   for(int i = 0; i < parsedParam.length; i++){
								   IntegrationUtilities.LOG.fine("Parsing Args ="+parsedParam[i]);					 	
								   asadminArgs.add(parsedParam[i]);							
							   }
						   }
						   else{
								asadminArgs.add(domainVal);
							}						  
						}
						asadminArgs.add(param);
						// The command is waited for only in command-line mode and when the extra
						// arguments do not contain "--verbose", in any letter case. In every other
						// case the command is started and this thread sleeps instead.
						if (JPRunner.isCommandline() && (domainVal == null || domainVal.toLowerCase().indexOf("--verbose") == -1)) 
						   {      IntegrationUtilities.LOG.fine("Execute and wait for command.");
								JPRunner.executeAndWait(bin.getAbsolutePath(),JPRunner.getCmdArrayAsArray(asadmin.getAbsolutePath(), (String[])asadminArgs.toArray(new String[asadminArgs.size()])),false,true);
							}         
							else 
							{    IntegrationUtilities.LOG.fine("Execute and do not wait for command.");
								JPRunner.execute(bin.getAbsolutePath(),JPRunner.getCmdArrayAsArray(asadmin.getAbsolutePath(), (String[])asadminArgs.toArray(new String[asadminArgs.size()])),false);
								// Wait for the startup process to fully process, so we can exit as planned
								try {
									// Module.WaitTime comes from the bundle in milliseconds and is
									// doubled on Unix; for example "30000" gives 30 s on Windows
									// and 60 s on Unix. A value that does not parse is logged and
									// no wait happens.
									long wait_time = Long.parseLong(ResourceManager.getString("Module.WaitTime").trim());
                                    
                                    if(OSUtilities.isUnix)
                                    	wait_time *= 2;
									
                                    Thread.sleep(wait_time);
									
								}
								catch (Exception e) {
									IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
								}
							}
                                
                        // The hook is removed before the restore below, so the files are not
                        // restored a second time at JVM exit.
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);      
                        
                        try {
                            IntegrationUtilities.LOG.fine("Restoring original server files.");
                            IntegrationUtilities.copy(configFile, configFileOrigFinal);                            
                            configFile.delete();

                            IntegrationUtilities.copy(asenvConfigFile, asenvConfigFileOrigFinal); 
                            asenvConfigFile.delete();                           
                            IntegrationUtilities.LOG.fine("Files are restored.");
                        }
                        catch (Exception e) {
                            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
                                    
                        }
                        IntegrationUtilities.LOG.finest("Leaving SJSAS80Module.Thread.run()");
                    }
                };
                t.start();
                // In command-line mode the caller blocks until the server start and the restore
                // are done; otherwise this method returns while the worker runs.
                if (JPRunner.isCommandline())
                {
                    // In command line mode wait for the thread to terminate.
                    try {
                        t.join();
                    }
                    catch (InterruptedException ie) {}
                }
        }
        else
            throw new IntegrationException(ResourceManager.getString("Module.TempWriteErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2")); 
        IntegrationUtilities.LOG.finest("Leaving SJSAS80Module.runServerIntegration()");
            
    }


    /**
     * Reads domain.xml line by line and collects the jvm-options inside java-config that are not
     * -D properties, contain no '$' or "runjprobe", and are not agent options; these are the
     * options the rewrite drops. Options split over several lines are ignored. A read error is
     * logged and whatever was collected so far is returned, so the result can be empty but never
     * null.
     */
    private Vector extractASJVMSettings(File asConfigFile)
    {
        IntegrationUtilities.LOG.finest("Entering SJSAS80Module.extractASJVMSettings()");
        Vector vect = new Vector();
        FileInputStream iStream = null; 
        try 
        {
            iStream = new FileInputStream(asConfigFile); 
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));  
            String line = null;
            boolean inside_jvm_config = false;
            while ((line = br.readLine()) != null)
            {
                // The start and end tags set and clear the in-section flag; neither tag line is
                // checked for options.
                if (line.indexOf(JAVA_CONFIG_S) >= 0)
                {
                    inside_jvm_config = true;

                }
                else if (line.indexOf(JAVA_CONFIG_E) >= 0)
                {
                    inside_jvm_config = false;
                    
                }
                else  if(line.indexOf(PROFILER_S) >= 0)
                {
                    // The profiler element is skipped up to its closing tag, so options listed
                    // inside it are never collected.
                    while ((line = br.readLine()) != null) {
                        if (line.indexOf(PROFILER_E) >= 0) {
                            break;
                        }

                    }
                }
                else if(inside_jvm_config)
                {
                      if(line.indexOf("<jvm-options>") > -1)
                      {
                        int  jvmOptionsBegin = line.indexOf("<jvm-options>") + ("<jvm-options>".length());
                        int  jvmOptionsEnd = line.indexOf("</jvm-options>");
                        if(jvmOptionsBegin > - 1 && jvmOptionsEnd > -1)
                        {
                              String jValue = line.substring(jvmOptionsBegin,jvmOptionsEnd).trim();
                              // keep options that are not system properties and not earlier JProbe agent options
                              // an option with '$' anywhere is left out here, as in the rewrite's filter
                              if(!(jValue.startsWith("-D") || jValue.indexOf('$') > -1 ||  jValue.indexOf("runjprobe") > -1)
                                    && !((jValue.indexOf("bootclasspath") > -1) && (jValue.indexOf("jpagent.jar") > -1) ) 
                                    && !((jValue.indexOf("jprobe.dll") > -1) && (jValue.indexOf("agentpath") > -1) )
                                    && !((jValue.indexOf("libjprobe.") > -1) && (jValue.indexOf("agentpath") > -1)))
                              {
                                    IntegrationUtilities.LOG.info("EXTRACTED - "+jValue);
                                    vect.add(jValue);
                              }
                         }  
                      }
                 }

            }
            br.close();
            iStream.close();
        }
        catch ( Exception e )
        {
              
            try {
              if ( iStream != null )
                  iStream.close();
            } 
            catch ( Exception inner ){} // does not matter at this point.

            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
	    	   
        }
        IntegrationUtilities.LOG.finest("Leaving SJSAS80Module.extractASJVMSettings()");
        return vect;
    }
   
   /**
     * This integration does <b>not</b> have an executable runner associated with it.
     */
    public ModuleRunner getModuleRunner()
    {
        return null;
    }

    /**
     * Copies src to configFile line by line, replacing every line that contains AS_JAVA anywhere,
     * comments included. On Windows the new line is "set AS_JAVA=" plus the path, elsewhere
     * AS_JAVA="path"; for example "/sun/appserver/jdk" gives AS_JAVA="/sun/appserver/jdk". Opening
     * the output empties configFile, so src must be a different file. On any failure, src is
     * copied back over configFile and deleted before the error.
     */
    private void copyAsJVMSettings(File src, File configFile, String javaPath)throws IntegrationException
    {
        BufferedReader br = null; 
        BufferedWriter bw = null; 
        FileInputStream inputSt = null;
        FileOutputStream outputSt = null;
        
        try
        {
            IntegrationUtilities.LOG.finest("Entering SJSAS80Module.copyAsJVMSettings()");
            inputSt = new FileInputStream(src);
            outputSt = new FileOutputStream(configFile);
        
            br = new BufferedReader(new InputStreamReader(inputSt));  
            bw = new BufferedWriter(new OutputStreamWriter(outputSt));   

            String line = null;
            while ((line = br.readLine()) != null)
            {
                if (line.indexOf("AS_JAVA") >= 0)
                {
                      IntegrationUtilities.LOG.fine("Line to be updated in file :"+configFile.getAbsolutePath());
                      IntegrationUtilities.LOG.fine("Actual Line :"+line);
                      if(OSUtilities.isWindows){
                        IntegrationUtilities.LOG.fine("Updated Line :set AS_JAVA="+javaPath);
                        bw.write("set AS_JAVA="+javaPath);
                      }  
                      else{
                        IntegrationUtilities.LOG.fine("Updated Line :AS_JAVA=\""+javaPath+"\"");
                        bw.write("AS_JAVA=\""+javaPath+"\"");
                      }  
                }
                else
                {
                     bw.write(line);
                }  
                // Every line ends with the platform line separator, whatever the source file used.
                bw.newLine();
            }
            br.close();
            inputSt.close();
            bw.flush();
            bw.close();
            outputSt.flush();
            outputSt.close();
            IntegrationUtilities.LOG.finest("Leaving SJSAS80Module.copyAsJVMSettings()");
        }
        catch ( Exception e )
        {
            try { 
                if(inputSt != null)
                    inputSt.close();
	        
                if(outputSt != null)
                    outputSt.close();
            }
            catch(Exception ex) {}        
            
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e);
            try { 
                IntegrationUtilities.copy(src, configFile);
	    }
            catch(Exception ex1) 
            {
                IntegrationUtilities.LOG.log(Level.SEVERE, ex1.getMessage(),ex1);
            }
            src.delete();
            throw new IntegrationException("JPIEOpen4Write"
                                                 + configFile.getAbsolutePath());
        }
        
    }
    
    /**
     * Splits the output on NUL, then splits each entry at its first '=' only, so values may
     * contain '='. Entries without '=' are skipped, and each pair is set through
     * SystemInterface.setenv. For example "JPROBE_ENGINE_DIR=/opt/e\0X=a=b" sets both and returns
     * "/opt/e". If the key appears more than once, the last value wins. An exception is logged and
     * the value found so far is returned.
     */
    private String setEnvironment(String output) 
    {
    	String engineDir = null;
        
        try {
            if(output != null)
            {
            	String[] parsedOutputArray = output.split("\0");
		            IntegrationUtilities.LOG.info("Setting Environment Variables :");
		            String[] keyValue;
		            int i;
		            for(i = 0; i < parsedOutputArray.length; i++){
		                IntegrationUtilities.LOG.info(""+i+" : "+parsedOutputArray[i]);
				keyValue = parsedOutputArray[i].split("=",2);
				if(keyValue.length == 2) {
				      if( keyValue[0].equals("JPROBE_ENGINE_DIR") )
				         engineDir = keyValue[1];
				      SystemInterface.setenv(keyValue[0],keyValue[1]);
                                }
		    	  
		            }
            }
        }
        catch(Exception e) { IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e); }		          
        return engineDir;
    }
    
    /**
     * Collects the value after the first '=' of each NUL-separated entry whose text contains
     * JPROBE_JVM_ARG_, in the order they appear, with no sorting by suffix; for example
     * "JPROBE_JVM_ARG_1=-Xmx512m" adds "-Xmx512m". Null output or an exception gives the values
     * collected so far, possibly none.
     */
    private Vector extractJProbeJVMSettings(String output) 
    {
		Vector jVal = new Vector();
    	try 
    	{
			if(output != null)
			{
				String[] parsedOutputArray = output.split("\0");
					IntegrationUtilities.LOG.info("extract JVM setting from :");
					String[] keyValue;
					int i;
					for(i = 0; i < parsedOutputArray.length; i++)
					{
						if(parsedOutputArray[i].indexOf("JPROBE_JVM_ARG_") > -1)
						{
							IntegrationUtilities.LOG.info(""+i+" : "+parsedOutputArray[i]);
							keyValue = parsedOutputArray[i].split("=",2);
							
							if(keyValue.length == 2) 
							{
								jVal.add(keyValue[1]);
							}
					 	}
					}
			}
		}
		catch(Exception e) { IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(),e); }		          
	 	return jVal;
    }
    
}
