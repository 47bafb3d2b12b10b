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
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Main class for the Module. Holds all the information and performs all the actions
 *
 */
public class ONEAS70Module extends Module
{

	private static final String BUNDLE_NAME = "ONEAS70Module"; //$NON-NLS-1$
	private static final String XML_BACKUP="server_backup.xml";
	private static final String XML_JPROBE_BACKUP="server_jprobe_backup.xml";
	private static final String XML_SERVER="server.xml";
	private static final String S_CONFIGDIR="configDir";
	private static final String NATIVE_LIB = "native-library-path-prefix=\"";
	private final String JAVA_CONFIG_S="<java-config";
	private final String JAVA_CONFIG_E="</java-config>";
	private final String PROFILER_S="<profiler";
	private final String PROFILER_E="</profiler>";



	////////////////////////////////////////////////////////////////////////////
	/////////////////////// Metadata implementation ////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public String getName() {
	    ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());
		return ResourceManager.getString("Module.Name");
	}

	public String getVisibleName() {
	    ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());
		return ResourceManager.getString("Module.VisibleName");
	}

	public boolean doProductInstallsExist() {
		return true;
	}

	public ModuleSetupDescription[] getModuleSetupDescriptions() {
		ModuleSetupDescription[] list=new ModuleSetupDescription[7];
	    ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());

		list[0]=new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
		list[1]=new ModuleSetupDescription(S_CONFIGDIR, ResourceManager.getString("Module.ConfigDir"), JPRunner.CLASS_DIRECTORY);
		list[2]=new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
		list[3]=new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"), JPRunner.CLASS_FILE);
		list[4]=new ModuleSetupDescription("startup", ResourceManager.getString("Module.StartupScript"), JPRunner.CLASS_FILE);
		list[5]=new ModuleSetupDescription("param", ResourceManager.getString("Module.StartupScript.Params"),JPRunner.CLASS_STRING);
		list[6]=new ModuleSetupDescription("tmpDir", ResourceManager.getString("Module.Temp"),JPRunner.CLASS_DIRECTORY);
		return list;
	}

	
/**
	 * Update the Default values for the module
	 */
	public HashMap[] getDefaultSetupValues() {
		
		ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());
		HashMap[] hash=new HashMap[1];
		hash[0]=new HashMap();

		if (!OSUtilities.isUnix) {
			// Each default value is followed by "^" and a hint text.
			hash[0].put("home", "C:\\Sun\\AppServer7^(ex. C:\\Sun\\AppServer7)");
			hash[0].put("configDir", "C:\\Sun\\AppServer7\\domains\\domain1\\server1\\config^(ex. C:\\Sun\\AppServer7\\domains\\domain1\\server1\\config)");
			hash[0].put("startup", "C:\\Sun\\AppServer7\\domains\\domain1\\server1\\bin\\startserv.bat^(ex. C:\\Sun\\AppServer7\\bin\\asadmin.bat)");
		}
		else {
			hash[0].put("home", "/sun/appserver7^(ex. /sun/appserver7)");
			hash[0].put("configDir", "/sun/appserver7/domains/domain1/server1/config^/sun/appserver7/domains/domain1/server1/config");
			hash[0].put("startup", "/sun/appserver7/domains/domain1/server1/bin/startserv^(ex. /sun/appserver7/bin/asadmin)");
		}

		hash[0].put("param", " ^(ex. -start|-i)");
		hash[0].put("nojplauncher", "true");
		hash[0].put("joptions", " ^(ex. -Xmx128m)");
		hash[0].put("help", "ONEAS70Module.html");
		
		
		//
		// retrieve previously left filters if any
		
		String filter = PackageFilterManager.getInstance ().getString (getName() );
		if ( (filter != null) && (!filter.equals ("")) )
		    hash[0].put("filter",filter);
		
		hash[0].put("noQuotes", "true");
		
		String tempTooltip = ResourceManager.getString("Module.TempTooltip");
		// default tmpDir value will be the user.home directory if this is writable and contains not spaces in its name
		File tmpDir = new File(System.getProperty("user.home",".") );
		// A writable directory without spaces is required; createConfiguration rejects a temp
		// directory that is not writable or whose path contains a space.
		if ( (tmpDir.canWrite()) && (tmpDir.getAbsolutePath().indexOf(' ')<0) ) {
			hash[0].put("tmpDir", tmpDir.getAbsolutePath() + tempTooltip );
		}
		else {
			// else consider the JProbe installation directory
			tmpDir = new File(JPApplication.getJProbeInstallDirectory() );
			if ( (tmpDir.canWrite()) && (tmpDir.getAbsolutePath().indexOf(' ')<0) ) {			
				hash[0].put("tmpDir", tmpDir.getAbsolutePath() + tempTooltip );
			}
			else { 
				// else give default, to be updated and validated afterwards
				hash[0].put("tmpDir", ResourceManager.getString("Module.TempReq") + tempTooltip);
			}
		}
		
		return hash;
	}

/**
	 * Create a Configuration for this Module, given the names and values
	 * @param name the configuration name
	 * @param hash the HashMap containing the descriptions and the values from the setup
	 * @return a Configuration
	 */
	public Configuration createConfiguration(String name,HashMap hash) throws IntegrationException {
		// A null or empty setup map is rejected before any field is checked.
		if (hash==null || hash.isEmpty())
			throw new IntegrationException("JPIENoSetup");
		else {
		    ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());
            //Check the required parameters are not left null
            JPRunner.checkNull("home",ResourceManager.getString("Module.ServerHome.NULL"),hash);
            JPRunner.checkNull(S_CONFIGDIR,ResourceManager.getString("Module.ConfigDir.NULL"),hash);
            JPRunner.checkNull("jpl",ResourceManager.getString("Module.Settings.NULL"),hash);
            JPRunner.checkNull("startup",ResourceManager.getString("Module.StartupScript.NULL"),hash);
            JPRunner.checkNull("tmpDir",ResourceManager.getString("Module.Temp.NULL"),hash);

			File tmpDir = new File( (String) hash.get("tmpDir") );
			if  ( !tmpDir.canWrite() )
				throw new IntegrationException( ResourceManager.getString("Module.TempWriteErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2") );
			if (tmpDir.getAbsolutePath().indexOf(' ')>=0) 
				throw new IntegrationException( ResourceManager.getString("Module.TempSpaceErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2") );
				 	
				
			return new Configuration(getName(),name,hash);
		}
	}

		
	/**
	 * Activate the given configuration
	 * @param conf the configuration to activate
	 */
	public void activate(Configuration conf) throws IntegrationException {

		IntegrationUtilities.ConstructOriginalEnvironment ( ) ;
				
		//Test the product directory exists
		File dir=new File(JPRunner.getValue(conf,"home"));
		// The same checks are repeated here because the configuration may have been saved before
		// the directories were moved or deleted.
		if (!dir.exists()) throw new IntegrationException("JPIEProductDir");

		//Check the configuration directory exists
		File configDir = new File(JPRunner.getValue(conf,S_CONFIGDIR));
		if (! configDir.exists())
			throw new IntegrationException("JPIEMissingDir" + configDir.getAbsolutePath());

		//Run the server and integrate it
		runServerIntegration(conf);
		
		IntegrationUtilities.LOG.finest ("Leaving ONEAS70Module.runServerIntegration()");
		
	}


	/**
	 * run the server and integrate it using java into the native code
	 */
	private void runServerIntegration(Configuration conf) throws IntegrationException{
		///////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////
		File homeDir = new File(JPRunner.getValue(conf,"home"));
		File serverConfigDir = new File(JPRunner.getValue(conf,S_CONFIGDIR));
		File startupFile = new File(JPRunner.getValue(conf,"startup"));
		String params = JPRunner.getValue(conf,"param");
		File binDir=new File(homeDir,"bin");

	    ResourceManager.loadBundle("ONEAS70Module", this.getManagement().getModuleLoader ());
	    // The user is warned to stop the server first, because server.xml is rewritten and the
	    // server is then started by this module.
	    JPRunner.handleExceptionMsg(ResourceManager.getString("Module.StopSvrWarning"), 3);
		
		File backupF = new File(serverConfigDir,XML_BACKUP);
		File serverXmlF = new File(serverConfigDir,XML_SERVER);
		File jprobeConfigF = new File(serverConfigDir,XML_JPROBE_BACKUP);


		File tmpDir = new File( JPRunner.getValue(conf,"tmpDir") );

		if (!serverXmlF.exists())
			throw new IntegrationException( ResourceManager.getString("Module.FileAccessErr1") + serverXmlF.getAbsolutePath() + ResourceManager.getString("Module.FileAccessErr2") );
		 
		
		try {
			// server_jprobe_backup.xml holds the file as it was before the first integration and
			// is never overwritten, so repeated runs keep that copy.
			if (!jprobeConfigF.exists()) { // copy the "original" server.xml in the backup, only if there is no already an existing backup
				IntegrationUtilities.copyIfNotEmpty(serverXmlF,jprobeConfigF);
			}
		}
		catch (Exception e) {
			throw new IntegrationException("JPIEOpen4Write" + jprobeConfigF.getAbsolutePath());
		}
		
		 
		//Delete and start fresh
		if (backupF.exists()) backupF.delete();

		//Back up server.xml before modifying it
		if (tmpDir!=null && tmpDir.canWrite()) {
		    if (tmpDir.getAbsolutePath().indexOf(' ')>=0)
		    	throw new IntegrationException( ResourceManager.getString("Module.TempSpaceErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2") );
				
			try{
				IntegrationUtilities.copy(serverXmlF,backupF);
			} catch (Exception e){
			    IntegrationUtilities.LOG.log (Level.SEVERE,e.getMessage(), e);
				throw new IntegrationException("JPIEOpen4Write" + backupF.getAbsolutePath());
			}

		}
		else {
			throw new IntegrationException( ResourceManager.getString("Module.TempWriteErr1") + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2") );
		}

		
		////////////////////////////////////////////////////////
//		get java JVM options from "server.xml"
		Vector vJavaOpts= extractASJVMSettings(backupF);
		String addJVMOptions=JPRunner.getValue(conf,"joptions");
		if (addJVMOptions != null) {
			if (!addJVMOptions.equals("") ) {			
				//add java options. We consider these options have been set thought the JPIE GUI and are therefore well escaped 
				String args[] = IntegrationUtilities.parseArguments(addJVMOptions);
				if ( (args != null) && (args.length > 0) ) {
					for (int ijopt=0;ijopt<args.length;ijopt++) {
						vJavaOpts.add(args[ijopt]);
					}
				}
				else {
					vJavaOpts.add(addJVMOptions);
				}
			}
		}
		
		// retrieve the java to use for "runjprobe" in the "<java-home>" server.xml tag
		File javaF=retrieveJava(homeDir,backupF);
		// Every failure after the backup was made deletes server_backup.xml, because server.xml
		// has not been changed yet.
		if (javaF==null ) {
			if (backupF.exists()) {
				backupF.delete();		
			}
			throw new IntegrationException(ResourceManager.getString("Module.JavaHomeErr"));
		}		
		
		//Retrieve the common JProbe options
		String[] cmd = JPRunner.getCommonOptionsArray (this,conf,true);

		String dllOption = null;

		String sLauncherOutput=IntegrationUtilities.exportJPL(javaF,tmpDir,cmd,vJavaOpts);
		if (sLauncherOutput==null) {
			if (backupF.exists()) backupF.delete();
			throw new IntegrationException(ResourceManager.getString("Module.LauncherOutputErr"));
		}
		
		// setEnvironment sets every NAME=value pair from the launcher output in the process
		// environment, so the started server inherits them; a null result means there was no
		// JPROBE_ENGINE_DIR entry.
		String fLibPath = setEnvironment(sLauncherOutput);
		if (fLibPath==null ){
			if (backupF.exists()) backupF.delete();
			throw new IntegrationException(ResourceManager.getString("Module.LauncherErr"));
		}
		
		final Vector vOptions = extractJProbeJVMSettings(sLauncherOutput);

		// The rewrite, server start and restore run on a separate thread; only in command-line
		// mode does the caller wait for it, so in the GUI activate() returns before server.xml is
		// changed.
		Thread restore=new Thread() {
			public void run(){

				int iModified=0;

				//Setup read & write streams and make sure they all get
				//closed.
				BufferedReader bufferedReader=null;
				FileInputStream fInputStream=null;
				BufferedWriter bufferedWriter=null;
				FileOutputStream fOutputStream=null;
				String indentString = null;
				try{
											
					// server.xml is deleted and rebuilt line by line from server_backup.xml, which
					// was copied from it earlier.
					serverXmlF.delete();

					
					boolean bCreatedNewFile=serverXmlF.createNewFile();
					if (!bCreatedNewFile){
						try {
							IntegrationUtilities.copy(backupF,serverXmlF);
							backupF.delete();
						} catch (Exception e1) {	
							// nothing se can do here				
						}
			
						JPRunner.handleExceptionMsg("JPIEOpen4Write"+XML_SERVER,1);
						return;
					}
					
					fOutputStream=new FileOutputStream (serverXmlF);
					bufferedWriter = new BufferedWriter (new OutputStreamWriter (fOutputStream));


					fInputStream=new FileInputStream (backupF);
					bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

					String lineRead;

					while ((lineRead = bufferedReader.readLine ()) != null)
					{	
						// loop thought "server.xml" line by line
						if  ( lineRead.indexOf(JAVA_CONFIG_S)>=0  ) {
							// modify "native-library-path-prefix" attribute for "java-config" XML tag
							IntegrationUtilities.LOG.finest ("Inside java config block.");
							File libDir = new File (JPApplication.getJProbeInstallDirectory (), "bin"); 
							
							int iNLPIndex=lineRead.indexOf(NATIVE_LIB);
							// The prefix attribute is handled only when it is not at index 0,
							// which always holds for a line that also contains "<java-config".
							if (iNLPIndex>0) {
								IntegrationUtilities.LOG.finest("Native library parameter is present.");
								int posStart=iNLPIndex+NATIVE_LIB.length();
								int posEnd=lineRead.indexOf("\"",posStart);
								String tokens=lineRead.substring(posStart,posEnd);								
								
								String newLPath = IntegrationUtilities.getCanonicalPath (libDir, new File (fLibPath));
								// The JProbe library path is added once only; if it is already
								// listed the line is kept as it is.
								if ( tokens.indexOf (newLPath) < 0) // else skip
								{ 									
									// No separator is added to an empty prefix, so an empty
									// attribute becomes just the new path and not ":path" or
									// ";path".
									String sPS = ( tokens.length()==0 ? "" : File.pathSeparator);
									String newLibs = tokens+sPS+newLPath;
									
									lineRead=lineRead.substring(0,posStart)+newLibs+lineRead.substring(posEnd, lineRead.length()); 
								}									
							}
							else {	

								// retrieve relativized jprobe bin dir								
								String sPath = IntegrationUtilities.getCanonicalPath (libDir, new File (fLibPath));
								
								// insert native library reference substring
								int beginIdx = lineRead.indexOf(">");
							
								lineRead = lineRead.substring (0, beginIdx) + " " + 
										   NATIVE_LIB + sPath + "\">";

							}
						}
						else if  ( lineRead.indexOf("<jvm-options>")>0 ){ 
							// The indent of the last jvm-options line, kept or dropped, is reused
							// for the inserted lines.
							indentString=lineRead.substring(0,lineRead.indexOf('<'));
								//remove previous settings
							int posOptS=lineRead.indexOf("<jvm-options>")+13;
							int posOptE=lineRead.indexOf("</jvm-options>");
							if (posOptS>-1 && posOptE>-1){
								String sOpt=lineRead.substring(posOptS,posOptE).trim();
								// This test is the negation of the one in extractASJVMSettings:
								// options already collected into vJavaOpts are dropped here and
								// written back through vOptions, while -D options, $-references
								// and earlier JProbe options stay in the file.
								if (!(sOpt.startsWith("-D") || sOpt.indexOf('$')>-1 || sOpt.indexOf("runjprobe")>-1 || sOpt.indexOf("bootclasspath")>-1  || ((sOpt.indexOf("jprobe.dll")>-1) && (sOpt.indexOf("agentpath")>-1) ) ) ) {
									//this option was extracted earlier, drop it from the file
									IntegrationUtilities.LOG.fine("EXTRACTED From actual file :" + sOpt);
									continue;
								}
							}
						}
						else if ( lineRead.indexOf(JAVA_CONFIG_E)>0 ){
							// change the options
							StringBuffer lineToWrite=new StringBuffer(100);
							// The JProbe options are written before the closing java-config line,
							// which is written afterwards by the common write at the end of the
							// loop.
							for (int ix=0; ix< vOptions.size(); ix++) {
								lineToWrite.delete(0,lineToWrite.length());
								lineToWrite.append(indentString);
								lineToWrite.append("  <jvm-options>");
								lineToWrite.append(vOptions.elementAt(ix));
								lineToWrite.append("</jvm-options>");
								bufferedWriter.write(lineToWrite.toString());
								bufferedWriter.newLine();
							}
							iModified=1;
						}
						
						//now write the line to server.xml
						if (lineRead.trim().length()>1) {
							bufferedWriter.write (lineRead);
							bufferedWriter.newLine();
						}
					}//while
					
					bufferedReader.close();
					fInputStream.close();
					bufferedWriter.flush();
					bufferedWriter.close();
					fOutputStream.flush();
					fOutputStream.close();

				}catch(Exception e){

					try{
						//Clean up
						if (bufferedReader!=null)
							bufferedReader.close();
						if (bufferedWriter!=null)
							bufferedWriter.close();
						if (fInputStream!=null)
							fInputStream.close();
						if (fOutputStream!=null)
							fOutputStream.close();

						IntegrationUtilities.copy(backupF,serverXmlF);
						backupF.delete();
					} catch (Exception e1) {	
						IntegrationUtilities.LOG.log (Level.SEVERE,e1.getMessage(), e1);
					}
			
					IntegrationUtilities.LOG.log (Level.SEVERE,e.getMessage(), e);
					JPRunner.handleExceptionMsg( "JPIENotModified" + serverXmlF.getAbsolutePath());
					return;
				}

				if (iModified==0){

					 //Change back to original name and quit

					try {
						IntegrationUtilities.copy(backupF,serverXmlF);
						backupF.delete();
					} catch (Exception e1) {	
						// nothing we can do				
					}

					JPRunner.handleExceptionMsg("JPIENotModified" + serverXmlF.getAbsolutePath(),1);
					return;
				}

				// Reached only after a closing java-config tag was found and the JProbe options
				// were written; the server starts with the modified server.xml.
				JPRunner.execute(binDir.getAbsolutePath(), JPRunner.getCmdArrayAsArray(startupFile.getAbsolutePath(),IntegrationUtilities.parseArguments(params)),false);
								
				//Wait for server to start
				try
				{
					// The modified server.xml stays in place for 30 seconds so the starting server
					// can read it, and then the backup is copied back and deleted; if the server
					// reads its config later than that, it sees the original file.
					sleep(30000);
					IntegrationUtilities.LOG.finest("Restoring original file.");
					IntegrationUtilities.copy(backupF,serverXmlF);
					backupF.delete();
				} catch (Exception e){
				    IntegrationUtilities.LOG.log (Level.SEVERE,e.getMessage(), e);
				}
			}
		};

		restore.start();

	    if (JPRunner.isCommandline())
	        try {
	            // Joining keeps the process alive until the 30-second wait and the restore of
	            // server.xml have finished.
	            restore.join();
	        } catch (InterruptedException ignored) {}
	    
	}//runServerIntegration
	

	public void deactivate(Configuration conf) throws IntegrationException {
		System.out.println((getName())+": Deactivate called.");
	}


	////////////////////////////////////////////////////////////////////////////
	//////////////// Module specific methods ///////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Extract the JVM options for the given product
	 */
	private Vector extractASJVMSettings(File f){

		Vector vector=new Vector();
		FileInputStream fInputStream=null;
		BufferedReader bufferedReader=null;

		try
		{
			IntegrationUtilities.LOG.finest("Entering SJSAS70Module.extractASJVMSettings()");

			fInputStream=new FileInputStream (f);
			bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

			String lineRead;
			boolean isConfig=false;
			while ((lineRead = bufferedReader.readLine()) != null)
			{
				// loop thought  "server.xml" file to retrieve java options
				if  ( lineRead.indexOf(JAVA_CONFIG_S)>=0  ) {
					isConfig=true;
					continue;
				}
				else if ( lineRead.indexOf(JAVA_CONFIG_E)>=0 ){
					isConfig=false;
					continue;
				}
				else if ( lineRead.indexOf(PROFILER_S)>=0 ) {
					// Everything from a profiler start tag up to its end tag is skipped, so
					// jvm-options inside the profiler block are never collected.
					do {
						lineRead = bufferedReader.readLine();
					}
					while ( (lineRead != null) && (lineRead.indexOf(PROFILER_E)<0)  );
					continue;
				}

				//inside config block
				if  ( isConfig && lineRead.indexOf("<jvm-options>")>-1  ){
					//add this JVM option to the vector
					int posOptS=lineRead.indexOf("<jvm-options>")+13;
					int posOptE=lineRead.indexOf("</jvm-options>");
					if (posOptS>-1 && posOptE>-1){
						String sOpt=lineRead.substring(posOptS,posOptE).trim();
						// These options are seen as JProbe or environment settings and are left in
						// server.xml; all others are collected so the launcher can rebuild them.
						if (sOpt.startsWith("-D") || sOpt.indexOf('$')>-1 || sOpt.indexOf("runjprobe")>-1 || sOpt.indexOf("bootclasspath")>-1  || ((sOpt.indexOf("jprobe.dll")>-1) && (sOpt.indexOf("agentpath")>-1) )  ) {
							//this line belongs to a jprobe setting. Has not to be done
							continue;
						} else {
							IntegrationUtilities.LOG.info("EXTRACTED - " + sOpt);
							String[] args = IntegrationUtilities.parseArguments(sOpt);
							if ( (args != null) && (args.length > 0) ) {
								for (int ijopt=0;ijopt<args.length;ijopt++) {
									IntegrationUtilities.LOG.fine ("Parsing Java Options ="+args[ijopt]);
									vector.add(args[ijopt]);
								}
							}
							else {
								vector.add(sOpt);
							}
						}
					}
				}//is config
			}
			bufferedReader.close();
			fInputStream.close();
		}
		catch(Exception e){
			try {
				if (fInputStream != null) {
					fInputStream.close();
					fInputStream= null;
				}
			} catch (Exception e2) {
				// the stream may already be closed; nothing serious, just skip this
			} finally {
			    IntegrationUtilities.LOG.log (Level.SEVERE,e.getMessage(), e);
			}
		}
		IntegrationUtilities.LOG.finest("Leaving SJSAS70Module.extractASJVMSettings()");
		return vector;
	}

	/**
	 * Retrieve the java to execute runjprobe script with.
	 */
	private File retrieveJava(File homeDir,File backupF){

		File retFile=null;

		// First read "java-home" value from server.xml
		FileInputStream fInputStream=null;
		BufferedReader bufferedReader=null;
		try {

			IntegrationUtilities.LOG.fine ( "Extracting JVM path from file");

			fInputStream=new FileInputStream (backupF);
			bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

			String lineRead;
			for(;(lineRead = bufferedReader.readLine()) != null;){

				if  ( lineRead.indexOf(JAVA_CONFIG_S)>=0  ) {
					IntegrationUtilities.LOG.fine("java-config block is found.");
					IntegrationUtilities.LOG.fine("value of java-config block = "+lineRead);
					String javaHomeAttr = "java-home=\"";
					int posJHomeStart=lineRead.indexOf(javaHomeAttr)+javaHomeAttr.length();
					int posJHomeEnd=lineRead.indexOf("\"",posJHomeStart);
					// Only the first entry of a path-separated java-home value is used; for
					// example "/j1:/j2" gives "/j1" on Unix.
					int posEndOfPath = lineRead.indexOf (File.pathSeparator, posJHomeStart);
					if (posEndOfPath > 0 && posEndOfPath < posJHomeEnd ) {
						posJHomeEnd = posEndOfPath;						
					}
										
					// The start index is taken before this check; without java-home the substring
					// is never taken, and the loop goes on to the next java-config line.
					if (lineRead.indexOf(javaHomeAttr)> 0 ) {					
						String javaHome=lineRead.substring(posJHomeStart,posJHomeEnd);
						IntegrationUtilities.LOG.info("Path of JAVA_HOME ="+javaHome);

						//look for the java path
						retFile=new File(javaHome,( OSUtilities.isUnix ?"bin/java" : "bin/java.exe"));

						// A java-home without bin/java (or java.exe) does not stop the search;
						// later java-config lines and then the asenv files are tried.
						if (retFile.exists()) {
							bufferedReader.close();
							return retFile;
						}
						// A missing candidate is dropped, so it is not returned when the
						// asenv lookup fails, and the null check gives Module.JavaHomeErr.
						retFile = null;
					}//if a java path value is present
				}//if java configuration block
			}
			bufferedReader.close();
			fInputStream.close();
		} catch (Exception e){
			//couldn't retrieve java to use for the launcher
		}

		IntegrationUtilities.LOG.fine("JAVA_HOME value is not extracted from server.xml. Now using 'asenv' file to extract this information.");
		
		// we didn't find "java-home" option into the "server.xml" file. try other lookups
		if (OSUtilities.isUnix) {
			//On Unix look into the "bin/asadmin" file first to retrieve the "asenv" value
			File asadminF=new File(homeDir,"bin/asadmin");
			File asenvF=null;
			//Now parse the environmental values to retrieve the setting
			try{
				fInputStream=new FileInputStream (asadminF);
				bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

				String lineRead;
				String asenvPath=null;

				while ((lineRead = bufferedReader.readLine()) != null)
					if (lineRead.indexOf("asenv.conf")>0){
						// retrieve the last block in that line
						asenvPath=lineRead.substring(lineRead.lastIndexOf(" ") + 1);
						break;
					}
				bufferedReader.close();
				fInputStream.close();
				bufferedReader=null;
				fInputStream=null;

				IntegrationUtilities.LOG.info("Path of asenv file is ="+asenvPath);
				if (asenvPath!=null){
					asenvF=new File(asenvPath);

					fInputStream=new FileInputStream (asenvF);
					bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

					while ((lineRead = bufferedReader.readLine()) != null)
						if (lineRead.startsWith("AS_JAVA=")){
							// The path from asenv is returned without checking that it exists,
							// unlike the one taken from server.xml.
							retFile=new File(lineRead.substring("AS_JAVA=".length()),"bin/java");
							IntegrationUtilities.LOG.info("Path of JAVA_HOME from asenv ="+retFile.getAbsolutePath());
							break;
						}
					bufferedReader.close();
					fInputStream.close();
				}//asenv != null

				return retFile;


			}catch (IOException e){
			}
		}//if Unix
		else { 
			//On Windows read the AS_JAVA value from "config/asenv.bat"
			File asenvF=new File(homeDir,"config/asenv.bat");

			//Now parse the environmental values to retrieve the setting
			try{
				fInputStream=new FileInputStream (asenvF);
				bufferedReader = new BufferedReader (new InputStreamReader (fInputStream));

				String lineRead;

				while ((lineRead = bufferedReader.readLine()) != null)
					if (lineRead.startsWith("set AS_JAVA=")){
						retFile=new File(lineRead.substring("set AS_JAVA=".length()),"bin/java.exe");
						IntegrationUtilities.LOG.info("Path of JAVA_HOME from asenv ="+retFile.getAbsolutePath());
						break;
					}
				bufferedReader.close();
				fInputStream.close();

				return retFile;

			}catch (IOException e){}

		}//if Windows

		return retFile;
	}

	/* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getModuleRunner()
	 */
	public ModuleRunner getModuleRunner() {
		return null;
	}

	private String setEnvironment( String evars ) {
	    if ( evars == null ) return null;
        // The launcher output is a list of NUL-separated NAME=value entries; splitting at the
        // first "=" only keeps any "=" in the value, and entries without "=" are skipped.
        String[] llines = evars.split("\0");
        
        String fLibPath = null;
        for (int i=0; i<llines.length; i++)
        {
            String[] nameValue = llines[i].split ("=",2);
            if (nameValue.length == 2) {
                if ( nameValue[0].equals("JPROBE_ENGINE_DIR") ) {
                    fLibPath = nameValue[1];
                }
			    SystemInterface.setenv (nameValue[0],nameValue[1]);
            }
        }
        return fLibPath;
	}
	
	private Vector extractJProbeJVMSettings ( String evars ) {
		final String JPROBE_OPTION_PREFIX = "JPROBE_JVM_ARG_";
	    Vector vOptions = new Vector ();
	    
	    try {
		    if ( evars != null ) { 
		        String[] llines = evars.split("\0");	        
		        
		        IntegrationUtilities.LOG.info ("extract JVM setting from :"); 
		        for (int i=0; i<llines.length; i++ ) {
		            
		            // Only entries whose text contains JPROBE_JVM_ARG_ are kept, and only the part
		            // after the first "=" goes into the result, in order.
		            if ( llines[i].indexOf (JPROBE_OPTION_PREFIX) <= -1 ) {
		                continue;
		            }
		            
		            IntegrationUtilities.LOG.info ( i+" : "+llines[i]); 
		            
		            String[] nameValue = llines[i].split ("=",2);
				    if (nameValue.length == 2) {					        
					        vOptions.add (nameValue[1]);
				    } 
		        } 
		    }
	    } catch (Exception e) {
	        IntegrationUtilities.LOG.log (Level.SEVERE,e.getMessage(), e);
	    }
		return vOptions;		    
	}
}
