/*
 * Integrates a WebLogic server with a JProbe launcher. It describes the setup fields a user fills
 * in, supplies example defaults and checks that a configuration has its required keys. On
 * activation it reads the user's startup script and writes a wrapper next to it. If that script
 * calls the stock startWebLogic script, the wrapper calls a generated jpWLS script instead, and
 * the later passes rewrite the stock script into jpWLS so that its java line goes through
 * JPRunner's run command. An optional pass writes and runs a validate-only variant first, then the
 * final script is written over the same file and the wrapper is executed.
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

//-----------------------------------------------------------------------------
// Module
//-----------------------------------------------------------------------------

public class WLS81Module extends Module {

    /**
     * Bundle loaded through the module loader before each ResourceManager.getString call in this
     * class; the Module.* keys read below come from it.
     */
    private final static String BUNDLE_NAME =
	"WLS81Module"; //$NON-NLS-1$  

    /**
     * Stock WebLogic start script names; pass one looks for a call to one of them, and when found
     * the later passes read that file from the startup script's directory.
     */
    private static String DEFAULT_WIN = "startWebLogic.cmd";
    private static String DEFAULT_UNIX = "startWebLogic.sh";
    /**
     * Generated copy of the stock script, written beside it, which the wrapper calls when pass one
     * finds the stock script.
     */
    private static String SCRIPT_WIN = "jpWLS.cmd";
    private static String SCRIPT_UNIX = "jpWLS.sh";
    /**
     * Wrapper written from the user's startup script; it is the file finally executed, whichever
     * script the later passes rewrite.
     */
    private static String USR_SCRIPT_WIN = "usrWebLogic.cmd";
    private static String USR_SCRIPT_UNIX = "usrWebLogic.sh";


    /**
     * No state to set up; every method reads the bundle or the configuration on demand.
     */
    public WLS81Module () {
    }

    //
    // ABSTRACT METHOD IMPLEMENTATION
    //

    /**
     * Returns this module's name.
     *
     * @return name
     * @see Module
     */
    public String getName () {
	// The bundle must be loaded first because Module.Name is resolved from it; this name also keys
	// the package filter lookup and each Configuration.
	ResourceManager.loadBundle(BUNDLE_NAME,
        getManagement().getModuleLoader());
	return ResourceManager.getString("Module.Name"); 
    }



    /**
     * Display name, read from the same bundle after loading it, as in getName.
     */
    public String getVisibleName() {

	ResourceManager.loadBundle(BUNDLE_NAME,
        getManagement().getModuleLoader());
	return ResourceManager.getString("Module.VisibleName"); 

    }


    /**
     * Returns true unconditionally, so no installation check is made here; activate checks the
     * home directory instead.
     */
    public boolean doProductInstallsExist() {
	// The product install is always reported as present.
	return true;
    }


    /**
     * Returns this module's setup descriptions.
     *
     * @return setup descriptions
     * @see Module 
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions () {
	// Seven fields, each pairing a key later read with JPRunner.getValue in activate with a
	// localized label and a JPRunner field kind (directory, file, string or boolean).
	ModuleSetupDescription descriptions[] =
	    new ModuleSetupDescription[7]; 

        ResourceManager.loadBundle(BUNDLE_NAME,
        getManagement().getModuleLoader());

	// home must name an existing path or activate throws JPIEProductDir.
	descriptions[0] = new ModuleSetupDescription 
	    ("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);  

	// startup is the script activate rewrites; its parent directory also receives every generated
	// script.
	descriptions[1] = new ModuleSetupDescription
	    ("startup", ResourceManager.getString("Module.StartupScript"), JPRunner.CLASS_FILE);  

	// param is appended to the final command line; when absent an empty string is used.
	descriptions[2] = new ModuleSetupDescription
	    ("param", ResourceManager.getString("Module.ScriptParams"), JPRunner.CLASS_STRING);  

	descriptions[3] = new ModuleSetupDescription
	    ("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);  

	// joptions is inserted after the common options in the rewritten java line, raw on Windows and
	// through quoteOptions on Unix.
	descriptions[4] = new ModuleSetupDescription
	("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);  

	descriptions[5] = new ModuleSetupDescription
           ("jvm", ResourceManager.getString("Module.JavaVM"), JPRunner.CLASS_FILE);

	// close decides whether JPRunner.closeShell is written at the end of the final script.
	descriptions[6] = new ModuleSetupDescription
           ("close", ResourceManager.getString("Module.CloseConsole"), JPRunner.CLASS_BOOLEAN); 

	return descriptions ;
    } // getModuleSetupDescriptions 


    /**
     * Returns this module's default setup values.
     *
     * @return default setup values
     * @see Module
     */
    public HashMap[] getDefaultSetupValues () {
	// A single map of defaults; each value holds an example text after a ^ marker, except the Unix
	// startup entry, which is a plain path.
	HashMap maps[] = new HashMap [1];
	maps[0] = new HashMap();  

	// Defaults
	if (!OSUtilities.isUnix) {
	    maps[0].put("home", " ^(ex. C:\\bea\\weblogic81)");
	    maps[0].put("jvm", " ^(ex. C:\\jdk1.4.1\\bin\\java.exe)");
	    maps[0].put("startup", " ^(ex. C:\\bea\\weblogic81\\samples\\domains\\examples\\startExamplesServer.cmd)");
	    maps[0].put("joptions", " ^(ex. -jrockit -server -Xms128m -Xmx256m)");
	}
	else {
	    maps[0].put("home", " ^(ex. /usr/bea/weblogic81)"); 
	    maps[0].put("jvm", " ^(ex. /usr/jdk1.4.1/bin/java)"); 
	    maps[0].put("startup", "/usr/bea/weblogic81/samples/domains/examples/startExamplesServer.sh"); 
	    maps[0].put("joptions", " ^(ex. -jrockit -server -Xms128m -Xmx256m)");
	}

	maps[0].put("help", "WLS81Module.html");
	maps [0].put("close", "false"+"^(ex. true or false)");

	// Package filter stored under this module's name; a null or empty result leaves the filter key
	// unset.
	String s = PackageFilterManager.getInstance().getString (getName());
	if (s != null && !s.equals(""))
	  maps[0].put ("filter", s);
	return maps;
    } // getDefaultSetupValues 


    /**
     * A null or empty map throws JPIENoSetup; then home, startup, jpl and jvm must be present via
     * checkNull, while param, joptions and close stay optional.
     */
    public Configuration createConfiguration (String name,
					      HashMap values)
    throws IntegrationException {

	// Any values?
	if (values == null || values.isEmpty() )
	    throw new IntegrationException("JPIENoSetup"); //$NON-NLS-1$
        // Loaded before the getString calls so the missing-value messages resolve.
        ResourceManager.loadBundle(BUNDLE_NAME,
        getManagement().getModuleLoader());
	// check for mandatory values
        JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"), values);
        JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), values);
        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), values);
        JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), values);

	// The configuration is keyed by the module name from getName plus the user's configuration
	// name.
	return new Configuration(getName(), name, values);

    } // createConfiguration



    /**
     * Rewrites scripts and starts the server in up to three passes, each reusing the in, out, br
     * and fr locals. An IOException in a pass is logged, reported via handleExceptionMsg, and ends
     * activation without starting anything; any other exception becomes JPIENotModified.
     */
    public void activate(Configuration config)
	throws IntegrationException {              

	IntegrationUtilities.LOG.finest("Entering WLS81Module.activate()");

	IntegrationUtilities.ConstructOriginalEnvironment();
         
	// home is used only as an existence check; the scripts are located from the startup path.
	File f = new File(JPRunner.getValue(config, "home")); 
	if (!f.exists()) {
	    throw new IntegrationException("JPIEProductDir");//$NON-NLS-1$
	}       

	// Set when the current pass rewrites its target line; reset after pass one, and checked after
	// the validation and final passes.
	boolean modified = false;
	boolean isUnix = OSUtilities.isUnix;
	// Wrapper name for this OS, created in the startup script's directory.
	String usrFileName = isUnix? USR_SCRIPT_UNIX : USR_SCRIPT_WIN;

	java.io.InputStream in = null;
	java.io.OutputStream out = null;
	BufferedReader br = null;
	BufferedWriter fr = null;


	// Get the script to modify
	File startFile = new File(JPRunner.getValue(config, "startup"));

	try {
	    startFile.getCanonicalPath();
	}catch (IOException ioe)
	{
	    IntegrationUtilities.LOG.log(Level.SEVERE,ioe.getMessage(),ioe);
	}

	File root = startFile.getParentFile(); // Directory holding startFile
	File usrFile=new File(root, usrFileName);
	// finalFile keeps the wrapper even after usrFile is repointed to jpWLS, and is never
	// reassigned, so the executed script is the wrapper.
	File finalFile=usrFile;

	// A missing script reports the configured path in JPIEMissingStart.
	if(!startFile.exists()){
	    throw new IntegrationException("JPIEMissingStart" + JPRunner.getValue(config, "startup"));
	}

	try {
	    // createNewFile returning false for a file that still does not exist means it cannot be
	    // created.
	    if(!usrFile.exists() && !usrFile.createNewFile()){
		throw new IntegrationException("JPIEOpen4Write" + usrFile.getAbsolutePath());
	    }

	    IntegrationUtilities.LOG.info("Path of JProbe Script File :"+usrFile.getAbsolutePath());
	    in = new FileInputStream(startFile);
	    br = new BufferedReader(new InputStreamReader(in));

	    // Opening a FileOutputStream truncates any earlier wrapper, so each activation rewrites it
	    // from scratch.
	    out = new FileOutputStream(usrFile);
	    fr = new BufferedWriter(new OutputStreamWriter(out));


	    // JProbe requires options passed from the command line
	    StringBuffer opt = new StringBuffer(200);
	    opt.append(JPRunner.getCommonOptions(this, config)); // -hd etc
	    opt.append(" ");

	    String line;
	    // Pass one copies the startup script line by line, swapping only the call to the stock
	    // script and forwarding all arguments (%* or $*).
	    while (( line = br.readLine())!=null) { 
                  String lline = line.toLowerCase().trim();
		  // Windows case: the trimmed lowercase line must start with call and contain
		  // startWebLogic.cmd; for example call "C:\dom\startWebLogic.cmd" nodebug becomes call
		  // "<root>\jpWLS.cmd" %*, dropping its own arguments.
		  if (!(isUnix) && lline.startsWith("call ") 
		      && line.indexOf(DEFAULT_WIN)  > 0) {
		    modified = true;
		    File replace = new File(root, SCRIPT_WIN);
		    fr.write("call \""); 
		    fr.write(replace.getAbsolutePath());
		    fr.write("\" %*");
		}
		else if (isUnix && line.indexOf (DEFAULT_UNIX) > 0) {
		    // Unix case: any line containing startWebLogic.sh past position 0 is replaced by
		    // sourcing jpWLS.sh with $*; a line starting with that name is copied unchanged.
		    modified = true;
		    File replace = new File(root, SCRIPT_UNIX);
		    fr.write(". \"");
		    fr.write(replace.getAbsolutePath());
		    fr.write("\" $*");
		}
		else // simply copy original line
		    fr.write(line);
		// Every output line ends with the platform separator, whichever branch wrote it.
		fr.newLine();
	    }
	    // Closed here on the success path only; the catch blocks close the raw streams when a
	    // write fails.
	    br.close();
	    in.close();
	    fr.flush();
	    fr.close();
	    out.flush();
	    out.close();
	} catch (IOException ioe) {
	    IntegrationUtilities.LOG.log(Level.SEVERE,ioe.getMessage(),ioe);

	    try {
		// Close the streams...
		if(in != null){
		    in.close();
		}
		if(out != null){
		    out.close();
		}
	    } catch (IOException ioe1) {}
	    // A write failure is reported and activation returns without throwing or running a script.
	    JPRunner.handleExceptionMsg("JPIWWriteScript" + usrFile.getAbsolutePath());
	    return;
	} catch (Exception e) {
	    IntegrationUtilities.LOG.log(Level.SEVERE,e.getMessage(),e);

	    try {
		// Close the streams...
		if(in != null){
		    in.close();
		}
		if(out != null){
		    out.close();
		}
	    } catch (IOException ioe1) {}
	    // Other failures, including the IntegrationException for an uncreatable wrapper thrown
	    // inside the try, surface as JPIENotModified with the wrapper path.
	    throw new IntegrationException("JPIENotModified"+ usrFile.getAbsolutePath());
	}

	// The start script calls the default WebLogic script: work on that one instead
	if (modified) {
	    // Pass one found the stock-script call, so the wrapper is done and the next passes read
	    // startWebLogic.* and write jpWLS.*; otherwise they rewrite the user script directly into
	    // the wrapper.
	    modified = false;
	    // The wrapper gets its permissions now, since usrFile is about to be repointed and the
	    // final update then covers jpWLS.
	    if (isUnix) {
		//change access permissions
		JPRunner.updatePermission(usrFile, root);
	    }

	    startFile=new File(root, isUnix ? DEFAULT_UNIX : DEFAULT_WIN);
	    try {
		startFile.getCanonicalPath();
	    }catch (IOException ioe)
	    {

	    }
	    usrFile=new File(root, isUnix ? SCRIPT_UNIX: SCRIPT_WIN);

	    // The stock script must sit in the same directory as the startup script.
	    if(!startFile.exists()){
		throw new IntegrationException("JPIEMissingStart" + startFile.getAbsolutePath());
	    }

	}		


	// Validation pass, enabled by the bundle flag Module.ValidateJVMArgs; it writes the same
	// target file with a validate-only launch so that bad JVM options fail before the real start.
	if(ResourceManager.getString("Module.ValidateJVMArgs").equalsIgnoreCase("true") ){

	    // Writing an OS script which validates the java vm arguments specified through Weblogic 
	    // script with jplauncher utility.
	    try{
		IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
		if(!usrFile.exists() && !usrFile.createNewFile()){
		    throw new IntegrationException("JPIEOpen4Write" + usrFile.getAbsolutePath());
		}

		IntegrationUtilities.LOG.info("Path of JProbe Script File :"+usrFile.getAbsolutePath());
		in = new FileInputStream(startFile);
		br = new BufferedReader(new InputStreamReader(in));

		out = new FileOutputStream(usrFile);
		fr = new BufferedWriter(new OutputStreamWriter(out));

                StringBuffer opt = new StringBuffer(200);
                opt.append(JPRunner.getCommonOptions(this, config));
                opt.append(" ");
		// Extra launcher flags so the run only validates the options and returns the launcher's
		// exit value.
		opt.append("-jp_exit_value=launcher -jp_validate_only=true ");
		String line;

		// Command echoing is switched off for the whole Windows validation script.
		if(!isUnix){
		    // switch off the @echo of the script
		    fr.write("@echo off");
		    fr.newLine();
		}
		while ((line=br.readLine()) != null){
		  // Windows launch line: the trimmed line starts with %JAVA_HOME%\bin\java, quoted or not,
		  // and contains none of -version, debugging, pointbase or DEBUG_CLASSPATH; excluded java
		  // lines fall through to the comment-out branch below.
		  if( !isUnix && line.indexOf("-version")<0 && line.indexOf("debugging") <0 && line.indexOf("pointbase") <0 && line.indexOf("DEBUG_CLASSPATH")<0 && (line.trim().startsWith("\"%JAVA_HOME%\\bin\\java\"") || line.trim().startsWith("%JAVA_HOME%\\bin\\java"))){  
			// Line of the start script that launches the server JVM
			String params = JPRunner.getValue(config, "joptions");
   			fr.write(JPRunner.getRunCommand());
			fr.write(opt.toString());

			if (params != null) {
			    fr.write(params);
			    fr.write(" ");
			}

			if (line.trim().startsWith("\"")){
			    // Strips the 22-character quoted java path; for example "%JAVA_HOME%\bin\java"
			    // -server weblogic.Server leaves " -server weblogic.Server" after the run command,
			    // options and joptions.
			    fr.write(line.trim().substring("\"%JAVA_HOME%\\bin\\java\"".length())); 

			}else{
			    // The unquoted form is 20 characters long and is stripped the same way.
			    fr.write(line.trim().substring("%JAVA_HOME%\\bin\\java".length())); 
			}
			
                        fr.newLine();

                        // Branch to the error exit if the launcher failed.
                        fr.write("if errorlevel 1 goto jprobeerror");
                        fr.newLine();

                        // If success, branch over error handling.
                        fr.write("goto jprobeend");

			// Without any launch line the pass throws JPIENotModified once the file is closed.
			modified=true;
		    }else if(line.trim().startsWith("exit") || line.trim().startsWith("EXIT")){
			// comment out "exit" lines in the start script if it exists.
			if(isUnix)
			    fr.write("# exit");
			else
			    fr.write("@REM exit");
		    }else if (isUnix && ( line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")|| line.trim().startsWith("\"$JAVA_HOME/bin/java\"")|| line.trim().startsWith("${JAVA_HOME}/bin/java")|| line.trim().startsWith("$JAVA_HOME/bin/java") || line.trim().startsWith("${JAVACMD}")) && line.indexOf("DEBUG_CLASSPATH")<0 && line.indexOf("pointbase") <0 && line.indexOf("-version")<0 && line.indexOf("debugging") <0) {

                     // Line of the start script that launches the server JVM
                     String params = JPRunner.getValue(config, "joptions");
                     // Unix launch line: the same exclusions apply, with five accepted java
                     // prefixes; joptions goes through quoteOptions here, unlike on Windows.
                     fr.write(JPRunner.getRunCommand());
                     fr.write(opt.toString());
                     if (params != null) {
			  fr.write(JPRunner.quoteOptions(params));
			  fr.write(" ");
		    }
                     int index =-1;
                     if(line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")) {

                         // index points just past the prefix in the untrimmed line, so indentation
                         // is dropped and the rest kept; in a line with two leading spaces before
                         // "${JAVA_HOME}/bin/java" ${JAVA_OPTIONS}, the 23-character prefix starts
                         // at 2, giving index 25.
                         index = line.indexOf("\"${JAVA_HOME}/bin/java\"")+"\"${JAVA_HOME}/bin/java\"".length();
			     // A prefix that ends the line leaves nothing to append.
			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     } else if(line.trim().startsWith("\"$JAVA_HOME/bin/java\"")) {

                         index = line.indexOf("\"$JAVA_HOME/bin/java\"")+"\"$JAVA_HOME/bin/java\"".length();

			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     } else if(line.trim().startsWith("${JAVA_HOME}/bin/java")) {

                         index = line.indexOf("${JAVA_HOME}/bin/java")+"${JAVA_HOME}/bin/java".length();

			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     }else if(line.trim().startsWith("$JAVA_HOME/bin/java")) {

                         index = line.indexOf("$JAVA_HOME/bin/java")+"$JAVA_HOME/bin/java".length();
			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     } else if(line.trim().startsWith("${JAVACMD}")) {

                         index = line.indexOf("${JAVACMD}")+"${JAVACMD}".length();
			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }
                     }
                     fr.newLine();
                        // Keep the launcher's exit status.
                     fr.write("jprobestatus=$?");
                        fr.newLine();

                        // Exit with the launcher's status.
                        fr.write("exit $jprobestatus");                 
			// Status capture and exit are written right after the launch line, so the launcher's
			// result is what the validation run returns.
			modified=true;
		    }
		    else if (line.trim().startsWith("echo") || line.trim().startsWith("ECHO") || line.trim().startsWith("@echo") || line.trim().startsWith("@ECHO") || (line.indexOf("startPointBase") >-1) || (line.indexOf("stopPointBase") >-1) || (line.indexOf("\"%JAVA_HOME%\\bin\\java\"")  >-1) || (line.indexOf("%JAVA_HOME%\\bin\\java") > -1) || (line.indexOf("\"${JAVA_HOME}/bin/java\"") >-1) || (line.indexOf("\"$JAVA_HOME/bin/java\"") >-1) || (line.indexOf("${JAVA_HOME}/bin/java") >-1)|| (line.indexOf("$JAVA_HOME/bin/java") >-1) || (line.indexOf("${JAVACMD}") >-1)){
			// comment out echo, PointBase and remaining java lines of the start script.
			if(isUnix)
			    fr.write("# ");
			else 
			    fr.write("@REM ");

			// The original text follows the comment marker, so the line stays readable but
			// inactive.
			fr.write(line);
		    }
		    else{		    
		        // Commenting lines out can leave an if or else body with no commands, which sh
		        // rejects; the dummy assignment keeps each such body non-empty.
		        if ( isUnix   && line.trim().equalsIgnoreCase("fi") ) {
			    // Insert a dummy assignment before each closing "fi".
			    fr.write(" JPROBE_TEMP=1");
			    fr.newLine();
		 	    fr.write(line);
		        }
                        else {
			    fr.write(line);
		        }
		    }

		    fr.newLine();
		}
		// Windows labels targeted by the gotos written after the launch line: failure exits with
		// status 1, success jumps past it.
		if(!isUnix){
		    fr.write(":jprobeerror");
		    fr.newLine();
		    fr.write("exit /B 1");
		    fr.newLine();
		    fr.write(":jprobeend");
		}
		    br.close();
		    in.close();
		    fr.flush();
		    fr.close();
		    out.flush();
		    out.close();

	    
	    }catch(IOException ioe){
		IntegrationUtilities.LOG.log(Level.SEVERE,ioe.getMessage(),ioe);
		try{
		    // Close the streams...
		    if(in != null){
			in.close();
		    }
		    if(out != null){
			out.close();
		    }
		}catch(IOException ioe1){}
		JPRunner.handleExceptionMsg("JPIWWriteScript" + usrFile.getAbsolutePath());
		return;
	    }catch(Exception e){
		IntegrationUtilities.LOG.log(Level.SEVERE,e.getMessage(),e);
		try{
		    // Close the streams...
		    if(in != null){
			in.close();
		    }
		    if(out != null){
			out.close();
		    }
		}catch(IOException ioe1){}
		throw new IntegrationException("JPIENotModified"+ usrFile.getAbsolutePath());
	    }

	    // With no launch line in the validation script there is nothing to validate, so activation
	    // stops.
	    if(!modified){
		throw new IntegrationException("JPIENotModified" + startFile.getAbsolutePath());
	    }

	    String results = new String ();
	    IntegrationUtilities.LOG.fine("Validating java vm arguments with jplauncher.");
	    // Runs the validation script from root and waits; after a null result, only a null stdout
	    // is treated as failure, and the exit code is not read here.
	    IntegrationUtilities.ProcOutput ret = IntegrationUtilities.runProcessAndWait(
											 JPRunner.getCommandExecuteAndWait(
											 usrFile.getAbsolutePath(),null),root,true);
										    
	    // the process encountered an error..
	    if(ret == null){
	    	throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
	    }
		
	    if(ret.stdout == null){
	    	if(ret.errorMessage == null)
			throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
		else{
    		    // A launcher message about an invalid Java command gets the localized explanation
    		    // lines before the raw message.
    		    if(ret.errorMessage.indexOf("Check for invalid Java command")> -1){
 		        throw new IntegrationException(ResourceManager.getString("Module.JavaVMError0")+"\n\n"+
						   ResourceManager.getString("Module.JavaVMError1")+"\n"+
						   ResourceManager.getString("Module.JavaVMError2")+"\n"+
						   ResourceManager.getString("Module.JavaVMError3")+"\n"+
						   ret.errorMessage);
						}
		    else
		        throw new  IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError")+"\n\n"+
						    ret.errorMessage);
		    }
		}else
	    	IntegrationUtilities.LOG.fine("Validation of Java VM arguments is successful.");
	}
	// write the final JProbe script.

	try{
	    // Final pass: rewrites the same target again without the validation flags, overwriting the
	    // validation script.
	    if(!usrFile.exists() && !usrFile.createNewFile()){
		throw new IntegrationException("JPIEOpen4Write" + usrFile.getAbsolutePath());
	    }

	    IntegrationUtilities.LOG.info("Path of JProbe Script File :"+usrFile.getAbsolutePath());
	    in = new FileInputStream(startFile);
	    br = new BufferedReader(new InputStreamReader(in));

	    out = new FileOutputStream(usrFile);
	    fr = new BufferedWriter(new OutputStreamWriter(out));


	    // JProbe requires options passed from the command line
	    StringBuffer opt = new StringBuffer(200);
	    opt.append(JPRunner.getCommonOptions(this, config)); // -hd etc
	    opt.append(" ");

	    String line;
	    while (( line = br.readLine())!=null) { 		
	      // Same Windows launch-line test as in validation, but no error-level lines are added and
	      // excluded java lines are copied unchanged.
	      if (!isUnix && line.indexOf("-version") <0 && line.indexOf("debugging")<0 && line.indexOf("pointbase") <0 && line.indexOf("DEBUG_CLASSPATH")<0&& (line.trim().startsWith("\"%JAVA_HOME%\\bin\\java\"") || line.trim().startsWith("%JAVA_HOME%\\bin\\java"))){
			// Line of the start script that launches the server JVM
			String params = JPRunner.getValue(config, "joptions");
   			fr.write(JPRunner.getRunCommand());
			fr.write(opt.toString());

			if (params != null) {
			    fr.write(params);
			    fr.write(" ");
			}

			if (line.trim().startsWith("\"")){
			    fr.write(line.trim().substring("\"%JAVA_HOME%\\bin\\java\"".length())); 

			}else{
			    fr.write(line.trim().substring("%JAVA_HOME%\\bin\\java".length())); 
			}

			modified=true;
		    }
		    else if (!isUnix && line.trim().compareTo("exit") == 0) {			
			// Only a line that is exactly exit after trimming is disabled, and only on Windows;
			// Unix exit lines stay.
			fr.write("@REM exit");
		    }
                        
		    else if (isUnix && ( line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")|| line.trim().startsWith("\"$JAVA_HOME/bin/java\"")|| line.trim().startsWith("${JAVA_HOME}/bin/java")|| line.trim().startsWith("$JAVA_HOME/bin/java") || line.trim().startsWith("${JAVACMD}")) && line.indexOf("DEBUG_CLASSPATH")<0 && line.indexOf("pointbase") <0 && line.indexOf("-version")<0 && line.indexOf("debugging") <0) {

                        // Line of the start script that launches the server JVM
		       	String params = JPRunner.getValue(config, "joptions");
                        // Unix launch line rewritten as in validation, but without the
                        // status-capture and exit lines.
                        fr.write(JPRunner.getRunCommand());
                        fr.write(opt.toString());
                        if (params != null) {
			     fr.write(JPRunner.quoteOptions(params));
			     fr.write(" ");
		         }
                        int index =-1;
			
             if(line.trim().startsWith("\"${JAVA_HOME}/bin/java\"")) {             
                         index = line.indexOf("\"${JAVA_HOME}/bin/java\"")+"\"${JAVA_HOME}/bin/java\"".length();
			     if(index < line.length()) {
			     fr.write(line.substring(index));
                        }

                     } else if(line.trim().startsWith("\"$JAVA_HOME/bin/java\"")) {
                         index = line.indexOf("\"$JAVA_HOME/bin/java\"")+"\"$JAVA_HOME/bin/java\"".length();

			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     } else if(line.trim().startsWith("${JAVA_HOME}/bin/java")) {

                         index = line.indexOf("${JAVA_HOME}/bin/java")+"${JAVA_HOME}/bin/java".length();

			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     }else if(line.trim().startsWith("$JAVA_HOME/bin/java")) {

                         index = line.indexOf("$JAVA_HOME/bin/java")+"$JAVA_HOME/bin/java".length();
			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }

                     } else if(line.trim().startsWith("${JAVACMD}")) {

                         index = line.indexOf("${JAVACMD}")+"${JAVACMD}".length();
			     if(index < line.length()) {

				 fr.write(line.substring(index));
                         }
                     }			
                                modified=true;
		    }
		    else{	    		    
			// Everything else, including echo, PointBase and excluded java lines, is copied as is.
			fr.write(line);
		    }

		    fr.newLine();
		}
		// closeShell is written unless the value contains the text true; for example false or a
		// missing key adds it.
		String val = JPRunner.getValue(config, "close");
		if (val == null || val.indexOf("true") < 0 ) {
		    JPRunner.closeShell(fr);
		}

		br.close();
	        in.close();
		fr.flush();
		fr.close();
		out.flush();
		out.close();
	    
        }catch(IOException ioe){
	    IntegrationUtilities.LOG.log(Level.SEVERE,ioe.getMessage(),ioe);
	    try{
		// Close the streams...
		if(in != null){
		    in.close();
		}
		if(out != null){
		    out.close();
		}
	    }catch(IOException ioe1){}
	    JPRunner.handleExceptionMsg("JPIWWriteScript" + usrFile.getAbsolutePath());
	    return;
	}catch(Exception e){
	    IntegrationUtilities.LOG.log(Level.SEVERE,e.getMessage(),e);
	    try{
		// Close the streams...
		if(in != null){
		    in.close();
		}
		if(out != null){
		    out.close();
		}
	    }catch(IOException ioe1){}
	    throw new IntegrationException("JPIENotModified"+ usrFile.getAbsolutePath());
	}
	if(!modified){
	    throw new IntegrationException("JPIENotModified" + startFile.getAbsolutePath());
	}

	// Permissions are set on the last written target: jpWLS when pass one redirected, otherwise
	// the wrapper.
	if (isUnix) {
	    //change access permissions
	    JPRunner.updatePermission(usrFile, root);
	}

	// param defaults to an empty string so the command array can be built.
	String params = JPRunner.getValue(config, "param");
	if (params == null) params = ""; //$NON-NLS-1$

	// Runs the wrapper from the startup script's directory; when pass one redirected, the wrapper
	// reaches jpWLS through its rewritten call line.
	JPRunner.execute(root.getAbsolutePath(),
				   JPRunner.getCmdStringAsArray(finalFile.getAbsolutePath(), params),
				   false);

	IntegrationUtilities.LOG.finest("Leaving WLS81Module.activate()");

    } // activate 


    /**
     * No undo step: the generated scripts stay on disk.
     */
    public void deactivate (Configuration config)
	throws IntegrationException {
    } // deactivate

    /**
     * Returns null; activate starts the process itself through JPRunner.execute.
     */
    public ModuleRunner getModuleRunner ()
    {
        return null;
    }

    public String[] getMetadata()
    {
        return new String[]{"tier1"};
    }

} // Module
