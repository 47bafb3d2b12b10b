/*
 * Connects an SAP application server to the JProbe integration framework. The framework asks this
 * module for its setup fields and their defaults, then builds a Configuration after checking that
 * the required keys are present. activate reads the SAP profile to find the instance directory,
 * the instance properties file and the JLaunch executable. It then reads the instance properties
 * file to find the server and dispatcher node IDs, their root directories and a Java home. After
 * exporting JProbe settings into the process environment, it runs JLaunch twice: first for the
 * server node, then for the dispatcher node. The JProbe agent arguments go on only one of the two
 * launches, chosen by the start mode.
 */
import com.klg.jprobe.JPApplication;
import com.klg.jprobe.SystemInterface;
import com.klg.jprobe.integration.IntegrationUtilities;
import com.klg.jprobe.integration.JPRunner;
import com.klg.jprobe.util.OSUtilities;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ModuleRunner;
import com.sitraka.integration.ModuleSetupDescription;
import com.sitraka.integration.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Implements JProbe Integration for SAP
 *
 */
public class SAP63Module extends Module 
{
	/**
	 * Bundle name passed to ResourceManager.loadBundle at the start of each method that looks up a
	 * resource string.
	 */
	private static final String BUNDLE_NAME = "SAP63Module"; //$NON-NLS-1$
	/**
	 * Configuration key for the path to the SAP profile file that activate parses.
	 */
	public static final String S_PROFILE = "profile";
	/**
	 * Configuration key for the start mode. Only the exact string "false" selects the server node
	 * for profiling; any other value selects the dispatcher.
	 */
	public static final String S_STARTMODE = "startmode";

	/**
	 * DO NOT INSTANTIATE OUTSIDE OF THE INTEGRATION FRAMEWORK
	 */
   public SAP63Module()
   {

	}

   /* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getName()
	 */
   public String getName() 
   {
      // The bundle is loaded through the module loader before the lookup. createConfiguration also
      // uses this name as the module name of each Configuration it builds.
      ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
		return ResourceManager.getString("module.label.name");
   }

   public String getVisibleName() 
   {
      ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
		return ResourceManager.getString("module.label.visiblename");
   }

   /* (non-Javadoc)
	 * @see com.sitraka.integration.Module#doProductInstallsExist()
	 */
   public boolean doProductInstallsExist()
   {
      // Reports that installs exist without looking at the disk.
      return true;
   }

   /* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getModuleSetupDescriptions()
	 */
   public ModuleSetupDescription[] getModuleSetupDescriptions() 
   {
      ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

      // The "close" option is offered only on platforms other than Windows. The array therefore
      // holds 5 entries on Windows and 6 elsewhere, so index 5 is filled only when that slot
      // exists.
      int setupDescriptionCount = OSUtilities.isWindows ? 5 : 6;
      ModuleSetupDescription[] rVal = new ModuleSetupDescription[setupDescriptionCount];

      //create an instance of a ModuleSetupDescription for each option
      rVal[0] = new ModuleSetupDescription("home", ResourceManager.getString("module.label.server.home"),  
         JPRunner.CLASS_DIRECTORY);
      rVal[1] = new ModuleSetupDescription(S_PROFILE, ResourceManager.getString("module.label.profile"),  
         JPRunner.CLASS_FILE);
		rVal[2] = new ModuleSetupDescription(S_STARTMODE, ResourceManager.getString("module.label.startmode"),
			JPRunner.CLASS_BOOLEAN);
	   rVal[3] = new ModuleSetupDescription("jpl",
         ResourceManager.getString("module.label.jpl"), JPRunner.CLASS_FILE);
	   rVal[4] = new ModuleSetupDescription("joptions",
         ResourceManager.getString("module.label.jvm.params"),
			JPRunner.CLASS_STRING);
      // On Windows the array has length 5, so index 5 must not be assigned.
      if(!OSUtilities.isWindows)
      {
   	   rVal[5] = new ModuleSetupDescription("close",
            ResourceManager.getString("module.label.exitclose"),
   			JPRunner.CLASS_BOOLEAN);
      }

      return rVal;
   }

   /* (non-Javadoc)
	 * @see com.sitraka.integration.Module#getDefaultSetupValues()
	 */
   public HashMap[] getDefaultSetupValues()
   {
      ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

		// Holds the single default set. It includes hidden keys such as "nojplauncher", "help" and
		// "noQuotes", which have no setup description.
		HashMap rVal = new HashMap();

		//create entries in the HashMap for each option, all options MUST have a value associated with them
		if(OSUtilities.isWindows)
      {
			rVal.put("home", ResourceManager.getString("module.default.server.home.win"));
      }
		else
      {
			rVal.put("home", ResourceManager.getString("module.default.server.home.unix"));
      }
		rVal.put("nojplauncher", "true");
		rVal.put(S_PROFILE, ResourceManager.getString("module.default.profile"));
		rVal.put(S_STARTMODE, ResourceManager.getString("module.default.startmode"));
		rVal.put("close", ResourceManager.getString("module.default.exitclose"));
		rVal.put("help", "SAP63Module.html");
		rVal.put("noQuotes", "true");

      // The framework expects an array of default sets; this module supplies exactly one.
      return new HashMap[] {rVal};
	}

   /* (non-Javadoc)
	 * @see com.sitraka.integration.Module#createConfiguration(java.lang.String, java.util.HashMap)
	 */
   public Configuration createConfiguration(String aName, HashMap aHash)
		throws IntegrationException
   {
      ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

		// A null or empty map is rejected before any key is checked.
		if((aHash == null)||(aHash.isEmpty()))
      {
			throw new IntegrationException("JPIENoSetup");
      }

      //confirms that the necessary keys were defined
	   JPRunner.checkNull("home", ResourceManager.getString("module.null.server.home"), aHash);
		// Only home, profile, startmode and jpl are required; "joptions" and "close" may be
		// absent.
		JPRunner.checkNull(S_PROFILE, ResourceManager.getString("module.null.profile"), aHash);
		JPRunner.checkNull(S_STARTMODE, ResourceManager.getString("module.null.startmode"), aHash);
		JPRunner.checkNull("jpl", ResourceManager.getString("module.null.jpl"), aHash);

		// getName reloads the bundle and supplies the module name stored in the Configuration.
		return new Configuration(getName(), aName, aHash);
   }

	/**
	 * @see com.sitraka.integration.Module#activate 
	 */
	public void activate(Configuration aConfig) throws IntegrationException
	{
	    IntegrationUtilities.LOG.finest("Entering SAP63Module.activate");
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
      
      IntegrationUtilities.ConstructOriginalEnvironment();

		//confirm that the application server home directory exists
		File productDir = new File(JPRunner.getValue(aConfig, "home"));
		// The server home must be an existing directory, because the instance directory is
		// resolved beneath it.
		if(!productDir.isDirectory())
      {
			throw new IntegrationException("JPIEProductDir");
      }
		IntegrationUtilities.LOG.info("Install Directory : " + productDir.getAbsolutePath());
		System.out.println("Install Directory: " + productDir.getAbsolutePath());
      //locate the profile file
		File profileFile = new File(JPRunner.getValue(aConfig, S_PROFILE));
		// The profile must be an existing regular file; a directory or a missing path fails here.
		if(!profileFile.isFile())
      {
			throw new IntegrationException(ResourceManager.getStringFormatted(
				"module.error.profile.find", profileFile.getAbsolutePath()));
      }

		IntegrationUtilities.LOG.info("Profile File : " + profileFile.getAbsolutePath());
		System.out.println("Profile File: " + profileFile.getAbsolutePath());

      // Declared outside the try block because the instance-file phase and the JLaunch commands
      // use them after it ends.
      File instanceFile = null;
      File jlaunchFile = null;

		//declare local objects
      BufferedReader in = null;
		// Any exception in this block, including the specific IntegrationExceptions thrown below,
		// is caught and replaced by the generic "profile.read" error. The specific message only
		// reaches the log.
		try
      {
		   String systemName = null;
		   String instanceName = null;
		   String instanceFilePath = null;
		   String jLaunchPath = null;
		   in = new BufferedReader(new FileReader(profileFile));
		   String inValue = null;
         StringTokenizer st = null;
      	while((inValue = in.readLine()) != null)
         {
      		//if line does not contain a variable definition, skip it
      		int delimIndex = inValue.indexOf('=');
      		// delimIndex < 1 skips lines with no '=' (index -1) or an empty key ("=X"). The first
      		// test skips lines with nothing after '=' ("SAPSYSTEMNAME="). "KEY= " is not skipped
      		// and yields an empty value after trimming.
      		if((delimIndex + 1 == inValue.length())||(delimIndex < 1))
            {
      			continue;
            }
      		//grab values for properties that hold the info we need.
      		String key = inValue.substring(0, delimIndex).trim().toLowerCase();
      		// Keys were lowercased, so matching ignores case; values keep their case. For repeated
      		// keys, the last occurrence wins.
      		inValue = inValue.substring(delimIndex + 1).trim();
      		// INSTANCE_PROPERTIES takes priority over jstartup/instance_properties in either
      		// order. If the jstartup key comes first, it is overwritten later. If it comes after,
      		// the null guard skips it.
      		if(key.equals("sapsystemname"))
            {
               systemName = inValue;
            }
      		else if(key.equals("instance_name"))
            {
      			instanceName = inValue;
            }
      		else if(key.equals("instance_properties"))
            {
      			instanceFilePath = inValue;
            }
      		else if(key.equals("jstartup/instance_properties") && instanceFilePath == null)
            {
      			instanceFilePath = inValue;
            }
      		else if(key.equals("exe/jlaunch"))
            {
      			jLaunchPath = inValue;
            }
         }

			//confirm that all values were found
			if(systemName == null)
         {
				// Each missing value raises its own error naming the key as the profile spells it.
				// The outer catch then replaces that error.
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.property.missing",
					new String[] {profileFile.getAbsolutePath(), "SAPSYSTEMNAME"}));
         }
			if(instanceName == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.property.missing",
					new String[] {profileFile.getAbsolutePath(), "INSTANCE_NAME"}));
         }
			if(instanceFilePath == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.property.missing",
					new String[] {profileFile.getAbsolutePath(), "INSTANCE_PROPERTIES"}));
         }
			if(jLaunchPath == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.property.missing",
					new String[] {profileFile.getAbsolutePath(), "exe/jlaunch"}));
         }

			System.out.println("System Name: " + systemName);
			IntegrationUtilities.LOG.info("System Name : " + systemName);
			System.out.println("Instance Name: " + instanceName);
			IntegrationUtilities.LOG.info("Instance Name : " + instanceName);
			System.out.println("Instance Path: " + instanceFilePath);
			IntegrationUtilities.LOG.info("Instance Path : " + instanceFilePath);
			System.out.println("JLaunch Path: " + jLaunchPath);
			IntegrationUtilities.LOG.info("JLaunch Path : " + jLaunchPath);

			//confirm that the instance directory exists
			File instanceDir = new File(productDir,
				systemName + File.separator + instanceName);
			// Example: home "/usr/sap", system "C11" and instance "JC00" give /usr/sap/C11/JC00.
			if(!instanceDir.isDirectory())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.instancedir", instanceDir.getAbsolutePath()));
         }
			System.out.println("Instance Directory: " + instanceDir);
			IntegrationUtilities.LOG.info("Instance Directory : " + instanceDir);

			//confirm that the instance file exists
			st = new StringTokenizer(instanceFilePath, File.pathSeparator);
			// The instance path may list several candidates separated by File.pathSeparator (";"
			// on Windows, ":" elsewhere). The first candidate that is an existing file wins. A
			// "$(DIR_INSTANCE)" prefix is resolved against instanceDir. The remaining "/j2ee/..."
			// part is treated by File(parent, child) as relative to instanceDir.
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				if(token.startsWith("$(DIR_INSTANCE)"))
            {
					instanceFile = new File(instanceDir,
						token.substring("$(DIR_INSTANCE)".length()));
				}
				else
				{
					instanceFile = new File(token);
				}
				if(instanceFile.isFile())
            {
					break;
            }
			}
			// If no candidate matched, instanceFile holds the last one tried, and that path
			// appears in the error.
			if(!instanceFile.isFile())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.instancefile", instanceFile.getAbsolutePath()));
         }
			System.out.println("Instance File: " + instanceFile.getAbsolutePath());
			IntegrationUtilities.LOG.info("Instance File: " + instanceFile.getAbsolutePath());

			//confirm that the jlaunch file exists
			if(jLaunchPath.startsWith("$(DIR_INSTANCE)"))
         {
				// Same prefix substitution as the instance file, but jlaunch names exactly one
				// path, not a separated list.
				jlaunchFile = new File(instanceDir,
					jLaunchPath.substring("$(DIR_INSTANCE)".length()));
         }
			else
         {
				jlaunchFile = new File(jLaunchPath);
         }
			if(!jlaunchFile.isFile())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.jlaunchfile", jlaunchFile.getAbsolutePath()));
         }
			System.out.println("JLaunch File: " + jlaunchFile.getAbsolutePath());
			IntegrationUtilities.LOG.info("JLaunch File: " + jlaunchFile.getAbsolutePath());
      }
      catch(Exception e)
      {
			// The original cause is logged with its stack trace before the generic message is
			// thrown.
			IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);

   		throw new IntegrationException(ResourceManager.getStringFormatted(
   		"module.error.profile.read", profileFile.getAbsolutePath()));
      }
		finally
      {
			// Close failures are ignored. Resetting in to null keeps the second phase's finally
			// block from closing this reader again if opening the instance file fails.
			if(in != null)
			{
				//close input stream
				try
				{
					in.close();
					in = null;
				}
				catch(IOException io)
				{
					in = null;
				}
			}
		}

		//check whether start mode is enabled (true means dispatch)
		boolean dispatch = !JPRunner.getValue(aConfig, S_STARTMODE).equals("false");
		// dispatch was set just above: any value other than exactly "false" (case-sensitive) makes
		// it true, including "False" or an empty string. It picks whose JavaPath is used and which
		// launch receives the agent arguments.
		System.out.println("Dispatch?: " + dispatch);
		IntegrationUtilities.LOG.info("Dispatch?: " + dispatch);

      // Declared outside the try block because the launch steps after it need them.
      String serverName = null;
		String dispatcherName = null;
		String serverPath = null;
		String dispatcherPath = null;
		String javaPath = null;
		File serverDir = null;
		File dispatcherDir = null;
		File javaFile = null;
		File javaDir = null;

      try
      {
         //open the file and use properties to store the keys/values of the instance file
		   in = new BufferedReader(new FileReader(instanceFile));
         // Properties serves here only as a map. Lines use the same skip rule as the profile, keys
         // keep their case, and a repeated key keeps its last value.
         Properties props = new Properties();
         String inValue = null;
         while((inValue = in.readLine()) != null)
         {
            //if line does not contain a variable definition, skip it
            int delimIndex = inValue.indexOf('=');
            if((delimIndex + 1 == inValue.length())||(delimIndex < 1))
            {
               continue;
            }
            props.put(inValue.substring(0, delimIndex).trim(),
               inValue.substring(delimIndex + 1).trim());
         }

         //determine the dispatcher/server names
		   for(Iterator it = props.keySet().iterator(); it.hasNext();)
         {
            String nodeId = (String)it.next();
            // Node entries look like "ID<n>.Name". For example, "ID0.Name=dispatcher" and
            // "ID1.Name=server0" give dispatcherName "ID0" and serverName "ID1". With several
            // non-dispatcher nodes, the one iterated last wins, and Properties iteration follows
            // hash order, not file order.
            if(nodeId.startsWith("ID") && nodeId.endsWith(".Name"))
            {
               //get the id
               nodeId = nodeId.substring(0, nodeId.length() - ".Name".length());
               // Looks the name up again with the rebuilt key, which equals the key just iterated.
               String nodeName = (String)props.get(nodeId + ".Name");

               if(nodeName.equals("dispatcher"))
               {
                  dispatcherName = nodeId;
               }
               else
               {
                  serverName = nodeId;
               }
            }
         }

         //get the server info
         serverPath = (String)props.get(serverName + ".RootPath");
         // If no server node was found, serverName is null. The lookup key then becomes
         // "null.RootPath", which normally misses and produces this error naming that key.
         if(serverPath == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.serverpath.missing",
               new String[] {serverName + ".RootPath", instanceFile.getAbsolutePath()}));
         }
         serverDir = new File(serverPath);
         // The RootPath must exist as a directory, because JLaunch for this node is started in it.
         if(!serverDir.isDirectory())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.serverpath.invalid",
               new String[] {serverName + ".RootPath", instanceFile.getAbsolutePath()}));
         }

         //get the dispatcher info
         dispatcherPath = (String)props.get(dispatcherName + ".RootPath");
         if(dispatcherPath == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.dispatcherpath.missing",
               new String[] {dispatcherName + ".RootPath", instanceFile.getAbsolutePath()}));
         }
         dispatcherDir = new File(dispatcherPath);
         if(!dispatcherDir.isDirectory())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.dispatcherpath.invalid",
               new String[] {dispatcherName + ".RootPath", instanceFile.getAbsolutePath()}));
         }

         //get the java file and confirm that (its exists)
         String propName = (dispatch ? dispatcherName : serverName) + ".JavaPath";
         // Example: with dispatch true and dispatcherName "ID0", the key is "ID0.JavaPath". Its
         // value is a Java home, and the executable is expected at bin/java, or bin\java.exe on
         // Windows.
         javaPath = (String)props.get(propName);
         if(javaPath == null)
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.javapath.missing",
               new String[] {propName, instanceFile.getAbsolutePath()}));
         }
         javaDir = new File(javaPath);
         javaFile = new File(javaDir, "bin" + File.separator + "java" +
            (OSUtilities.isWindows ? ".exe" : ""));
         if(!javaFile.isFile())
         {
				throw new IntegrationException(ResourceManager.getStringFormatted(
					"module.error.javapath.invalid",
               new String[] {propName, instanceFile.getAbsolutePath()}));
         }

         //write out the values
         System.out.println("Server ID: " + serverName);
         IntegrationUtilities.LOG.info("Server ID: " + serverName);
         System.out.println("Dispatcher ID: " + dispatcherName);
         IntegrationUtilities.LOG.info("Dispatcher ID: " + dispatcherName);
         System.out.println("Server Directory: " + serverDir);
         IntegrationUtilities.LOG.info("Server Directory: " + serverDir);
         System.out.println("Dispatcher Directory: " + dispatcherDir);
         IntegrationUtilities.LOG.info("Dispatcher Directory: " + dispatcherDir);
         System.out.println("Java Directory: " + javaDir);
         IntegrationUtilities.LOG.info("Java Directory: " + javaDir);
         System.out.println("Java File: " + javaFile);
         IntegrationUtilities.LOG.info("Java File: " + javaFile);
      }
		catch(Exception ex)
      {
			// As in the profile phase, every error, including the specific ones above, is logged
			// and then reported as the generic "instancefile.read" error.
			IntegrationUtilities.LOG.log(Level.SEVERE, ex.getMessage(), ex);

			throw new IntegrationException(ResourceManager.getStringFormatted(
				"module.error.instancefile.read", instanceFile.getAbsolutePath()));
      }
		finally
      {
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException io)
				{
					//ignore
				}
			}
		}

      // The J2EE user directory and the common options are passed to exportJPL together with the
      // Java executable chosen above.
      File j2eeUserDir = new File(IntegrationUtilities.getJ2EEUserDirectory());
      String[] options = JPRunner.getCommonOptionsArray(this, aConfig, true);

      // A null result ends activation quietly: no environment is set and neither node is launched.
      String env = IntegrationUtilities.exportJPL(javaFile, j2eeUserDir, options, null);

      if(env == null)
      {
        return;
      }

      // env holds NUL-separated NAME=VALUE entries that setEnvironment applies one by one.
      setEnvironment(env);


		//JVM options passed on to JLaunch
      String jpOptions = JPRunner.getValue(aConfig, "joptions");
      // Quoting is applied only on Unix.
      if(( jpOptions != null ) && OSUtilities.isUnix )
      {
         jpOptions = JPRunner.quoteOptions(jpOptions);
      }

      //determine the .jpi file that was used (from -jp_input)
      String jpi = "";
      // Takes the text after "-jp_input=" from the first matching option. For example,
      // "-jp_input=/tmp/s.jpi" gives "/tmp/s.jpi". If no option matches, jpi stays "" and the
      // agent receives empty quotes.
      for(int i=0;i<options.length;i++ )
      {
         String str = options[i].trim();
         if(str.startsWith("-jp_input" ))
         {
            jpi = options[i].substring( "-jp_input=".length());
            break;
         }
      }

      //construct the JProbe agent options appended to the launch arguments
      String jpCmd = " -Xbootclasspath/a:\"" +
            JPApplication.getJProbeInstallDirectory() + File.separator + "lib" + File.separator +
            "jpagent.jar\" -Xrunjprobe:\"" +
            jpi + "\"";


      // jpCmd starts with a space so it can be appended directly to an argument string.
      System.out.println("JProbe Command: " + jpCmd);
      IntegrationUtilities.LOG.info("JProbe Command: " + jpCmd);

  		// Example server arguments: pf="/usr/sap/C11/SYS/profile/C11_JC00" -nodename=ID1, then any
  		// JVM options, then jpCmd only when profiling the server.
  		String args = "pf=\"" + profileFile.getAbsolutePath() + "\" -nodename=" + serverName;

      if(jpOptions != null)
      {
         args += " " + jpOptions;
      }
      if(!dispatch)
      {
		   args += jpCmd;
      }

      System.out.println("Server Startup:\n" +
         "Dir: " + serverDir.getAbsolutePath() + "\n" + jlaunchFile.getAbsolutePath() + " " + args);
      IntegrationUtilities.LOG.info("Server Startup:\n" +
         "Dir: " + serverDir.getAbsolutePath() + "\n" + jlaunchFile.getAbsolutePath() + " " + args);

      // The server node starts first, with serverDir as its working directory. Only the dispatcher
      // launch below passes true as the last argument.
      JPRunner.execute(serverDir.getAbsolutePath(),
         JPRunner.getCmdStringAsArray(jlaunchFile.getAbsolutePath(), args), false);

      // args is rebuilt from scratch for the dispatcher node, so nothing from the server arguments
      // carries over.
      args = "pf=\"" + profileFile.getAbsolutePath() + "\" -nodename=" + dispatcherName;

      if(jpOptions != null)
      {
         args += " " + jpOptions;
      }
      // The agent arguments are attached to exactly one launch: the dispatcher when dispatch is
      // true, otherwise the server above.
      if(dispatch)
      {
		   args += jpCmd;
      }
		//execute JLaunch to start the dispatcher
      System.out.println("Dispatcher Startup:\n" +
         "Dir: " + dispatcherDir.getAbsolutePath() + "\n" + jlaunchFile.getAbsolutePath() + " " + args);
      IntegrationUtilities.LOG.info("Dispatcher Startup:\n" +
         "Dir: " + dispatcherDir.getAbsolutePath() + "\n" + jlaunchFile.getAbsolutePath() + " " + args);

      JPRunner.execute(dispatcherDir.getAbsolutePath(),
         JPRunner.getCmdStringAsArray(jlaunchFile.getAbsolutePath(), args), true);

	    IntegrationUtilities.LOG.finest("Leaving SAP63Module.activate");
   }

	/**
	 * @see com.sitraka.integration.Module#deactivate 
	 */
	 public void deactivate(Configuration aConfig) throws IntegrationException
	 {
	 }

  /**
   * getModuleRunner - returns the runner that implements your modules activate
   * and deactivate methods
   *
   * @return ModuleRunner - the runner that implements your modules activate
   * and deactivate methods
   */
  public ModuleRunner getModuleRunner()
  {
    // No separate runner is supplied; activation is handled by this class's own activate method.
    return null;
  }

   private void setEnvironment(String env )
   {
     IntegrationUtilities.LOG.info("Setting Environment Variables :");

     // Guards direct calls; activate already returns before calling this with null.
     if(env == null )
     {
       return;
     }

     // Example: "A=1\0B=x=y" splits into "A=1" and "B=x=y". String.split drops trailing empty
     // entries.
     String[] vals = env.split( "\0" );

     for(int i=0;i<vals.length;i++ )
     {
       IntegrationUtilities.LOG.info( i + " : " + vals[i]);
       // A limit of 2 splits only at the first '=', so "B=x=y" sets B to "x=y". Entries without
       // '=' are skipped.
       String[] res = vals[i].split( "=", 2 );
       if(res.length != 2 )
       {
         continue;
       }
       // Each name and value pair is passed to SystemInterface.setenv in the order it appears.
       SystemInterface.setenv( res[0], res[1] );
     }
   }
}
