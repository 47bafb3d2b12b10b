/*
 * Hooks a profiling agent into a web server instance by rewriting the instance's
 * config/server.xml, restarting the server and then putting the original file back. The setup
 * methods describe five parameters and give their defaults, and createConfiguration checks them,
 * above all the temporary directory, which must exist, be writable and have no spaces in its path.
 * Activation backs up server.xml and copies the agent jar into the temporary directory. It then
 * runs an external launcher whose NUL-separated NAME=VALUE output sets environment variables and
 * supplies JVM arguments, and it splices those arguments, plus a disabled copy of the profiler
 * block, into each <JAVA> section. A background thread then runs the reconfig, stop and start
 * scripts and copies the saved server.bak back over server.xml.
 */
import com.klg.jprobe.JPApplication;
import com.klg.jprobe.JPResourceManager;
import com.klg.jprobe.Run;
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
 * Holds no mutable instance state, so each activation reads the configuration and the files afresh
 * and works from whatever server.xml holds at that moment.
 */
public class IWS61Module extends Module {

    /**
     * Each public entry point loads this bundle with the module loader before it reads strings
     * through ResourceManager.getString.
     */
    private static final String BUNDLE_NAME = "IWS61Module";
    /**
     * Key of the instance-root parameter, used alike by the setup descriptions, the defaults,
     * validation and activation.
     */
    private static String S_INSTANCE = "instanceRoot";
    /**
     * Script names resolved inside the instance root; OSUtilities.isUnix picks the Windows or Unix
     * variant each time a path is built.
     */
    private static String COMMIT_WIN = "reconfig.bat";
    private static String COMMIT_UNIX = "reconfig";
    private static String STOP_WIN = "stopsvr.bat";
    private static String STOP_UNIX = "stop";
    private static String START_WIN = "startsvr.bat";
    private static String START_UNIX = "start";
    /**
     * Name of the backup written beside server.xml in the instance config directory before the
     * file is edited.
     */
    private static final String XML_JPROBE_BACKUP = "server_jprobe_backup.xml";
    private static final String XML_SERVER = "server.xml";
    /**
     * Tags are found by plain string search rather than XML parsing, and a JVMOPTIONS value is
     * read only when its opening and closing tags share a line.
     */
    private final String JAVA_CONFIG_S = "<JAVA";
    private final String JAVA_CONFIG_E = "</JAVA>";
    private final String PROFILER_S = "<PROFILER";
    private final String PROFILER_E = "</PROFILER>";
    private final String JVM_OPTIONS_S = "<JVMOPTIONS>";
    private final String JVM_OPTIONS_E = "</JVMOPTIONS>";
    /**
     * Attribute prefixes include the opening quote, so the value starts right after the match and
     * ends at the next double quote.
     */
    private final String JAVA_HOME = "javahome=\"";
    /**
     * Name of the working copy of server.xml in the temporary directory; editServerXML reads from
     * it while rewriting the original, and the activation thread copies it back afterwards.
     */
    private final String SERVER_BAK = "server.bak";
    private final String NATIVE_LIB = "nativelibrarypathprefix=\"";

    /**
     * Loads the bundle before the lookup, so a caller can read other strings from the bundle after
     * calling this.
     */
    public String getName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name");
    }

    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName");
    }

    public boolean doProductInstallsExist() {
        return true;
    }

    /**
     * The keys here must match those read later through JPRunner.getValue and checkNull; the
     * JPRunner class constant passed with each key sets whether it takes a directory, a string or
     * a file.
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        // Return descriptions about each parameter.
        ModuleSetupDescription[] d = new ModuleSetupDescription[5];

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        d[0] = new ModuleSetupDescription("home", ResourceManager.getString("Module.ServerHome"),
                JPRunner.CLASS_DIRECTORY);
        d[1] = new ModuleSetupDescription("joptions", ResourceManager.getString("Module.JavaVM.Params"),
                JPRunner.CLASS_STRING);
        d[2] = new ModuleSetupDescription(S_INSTANCE, ResourceManager.getString("Module.InstanceRoot"),
                JPRunner.CLASS_DIRECTORY);
        d[3] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"),
                JPRunner.CLASS_FILE);
        d[4] = new ModuleSetupDescription("tmpDir", ResourceManager.getString("Module.Temp"),
                JPRunner.CLASS_DIRECTORY);
        return d;
    }

    /**
     * Builds a single map of defaults; the home and instance-root values follow Windows or Unix
     * path style, and a package filter is added only when a non-empty one is stored under this
     * module's name.
     */
    public HashMap[] getDefaultSetupValues() {
        // pass as the default values a HashMap array containing the default
        // config for each variable in a HashMap.
        HashMap[] dMaps = new HashMap[1];
        dMaps[0] = new HashMap();
        if (!OSUtilities.isUnix) {
            dMaps[0].put("home", "C:\\Sun\\WebServer6.1^(ex. C:\\Sun\\WebServer6.1)");
            dMaps[0].put(S_INSTANCE, " ^(ex. C:\\Sun\\WebServer6.1\\https-<host>)");
        } else {
            dMaps[0].put("home", "/usr/sun/WebServer6.1^(ex. /usr/sun/WebServer6.1)");
            dMaps[0].put(S_INSTANCE, " ^(ex. /usr/sun/WebServer6.1/https-<host>)");
        }

        dMaps[0].put("nojplauncher", "true");
        dMaps[0].put("joptions", " ^(ex. -Xmx128m)");
        dMaps[0].put("help", "IWS61Module.html");
        dMaps[0].put("noQuotes", "true");
        // getName also loads the bundle, so the getString calls from here on read from it.
        String newPackageFilter = PackageFilterManager.getInstance().getString(getName());
        if (newPackageFilter != null && ! newPackageFilter.equals("")) {
            dMaps [0].put("filter", newPackageFilter);
        }

        //Find writable temporary location
        final String TEMPTOOLTIP = ResourceManager.getString("Module.TempTooltip");
        // The temp default is the user home if it is writable and has no space, else the install
        // directory under the same test, else the Module.TempReq text; for example C:\Documents
        // and Settings\x fails on its spaces.
        File file = new File(System.getProperty("user.home", "."));
        if (file.canWrite() && file.getAbsolutePath().indexOf(' ') < 0) {
            dMaps [0].put("tmpDir", file.getAbsolutePath() + TEMPTOOLTIP);
        } else {
            file = new File(JPApplication.getJProbeInstallDirectory());
            if (file.canWrite() && file.getAbsolutePath().indexOf(' ') < 0) {
                dMaps[0].put("tmpDir", file.getAbsolutePath() + TEMPTOOLTIP);
            } else {
                dMaps [0].put("tmpDir", ResourceManager.getString("Module.TempReq") + 
                    TEMPTOOLTIP);
            }
        }

        return dMaps;
    }

    /**
     * A null or empty map throws JPIENoSetup; the checkNull calls require home, the instance root,
     * jpl and tmpDir, while joptions stays optional.
     */
    public Configuration createConfiguration(String name, HashMap properties) throws IntegrationException {
        // if the hashMap is empty, return an exception.
        // otherwise, create a configuration and return it.
        if (null != properties && !properties.isEmpty()) {
            ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
            JPRunner.checkNull("home", ResourceManager.getString("Module.ServerHome.NULL"),
                    properties);
            JPRunner.checkNull(S_INSTANCE, ResourceManager.getString("Module.InstanceRoot.NULL"),
                    properties);
            JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"),
                    properties);
            JPRunner.checkNull("tmpDir", ResourceManager.getString("Module.Temp.NULL"),
                    properties);

            // tmpDir is checked in this order: existence, then writability, then no space in its
            // absolute path; the first failure throws with that path in the message.
            File tempDir = new File((String) properties.get("tmpDir"));
            if (!tempDir.exists()) {
                throw new IntegrationException(ResourceManager.getString("Module.TempExistErr"));
            }
            if (!tempDir.canWrite()) {
                throw new IntegrationException(ResourceManager.getString("Module.TempWriteErr1")
                        + tempDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2"));
            }
            if (tempDir.getAbsolutePath().indexOf(' ') >= 0) {
                throw new IntegrationException(ResourceManager.getString("Module.TempSpaceErr1")
                        + tempDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2"));
            }

            // The Configuration takes the module name from getName, the caller's name and the
            // checked map.
            return new Configuration(getName(), name, properties);
        } else {
            throw new IntegrationException("JPIENoSetup");
        }
    }

    /**
     * Always passes true, so editServerXML takes its adding branch for the native library path and
     * writes the launcher options into server.xml.
     */
    public void activate(Configuration cfg) throws IntegrationException {
        handleActivate(cfg, true);
    }

    public void deactivate(Configuration cfg) throws IntegrationException {
    }

    /**
     * Steps run in a fixed order: check the directories, back up server.xml, check the start
     * script and temp directory, copy the agent jar, make sure server.bak exists, rewrite
     * server.xml, then hand the restart and the restore to a thread. Any check that fails before
     * the rewrite throws while server.xml is still unchanged.
     */
    private void handleActivate(Configuration cfg, boolean emulatingActivation) throws IntegrationException {
        final String rn = "IWS61Module.handleActivate";

        Level msgLevel = Level.SEVERE;

        IntegrationUtilities.LOG.finest("Entering " + rn);
        // Construct Original Environment
       IntegrationUtilities.ConstructOriginalEnvironment();
        boolean unixOS = OSUtilities.isUnix;

        // 0. product home
        File directory = new File(JPRunner.getValue(cfg, "home"));
        // Home is only checked for existence; nothing below reads it again.
        if (!directory.exists()) {
            throw new IntegrationException("JPIEProductDir");
        }

        // 1. instance root, e.g. C:\Sun\WebServer6.1\https-<host>
        directory = new File(JPRunner.getValue(cfg, S_INSTANCE));
        // The instance root must exist only on Unix; on Windows a missing root shows up at the
        // server.xml isFile test below, which throws the access error.
        if (unixOS && (!directory.exists())) {
            throw new IntegrationException("JPIEMissingDir" + directory.getAbsolutePath());
        }

        // Will hold backup of original config files.
        File configDir = new File(directory, "config");
        // begin - edit server.xml
        // edit profiler
        // locate file 'server.xml' located in <instance root>\config\server.xml
        File serverxml = new File(configDir, XML_SERVER);
        File backup = new File(configDir, XML_JPROBE_BACKUP);

        // server.xml must be a regular file. It is copied to the backup in config before anything
        // edits it, and a failed copy stops activation with JPIEOpen4Write.
        if (serverxml.isFile()) {
            try {
                IntegrationUtilities.copyIfNotEmpty(serverxml, backup);
            } catch (Exception e) {
                IntegrationUtilities.LOG.log(msgLevel, e.getMessage(), e);
                throw new IntegrationException("JPIEOpen4Write" + backup.getAbsolutePath());
            }
        } else {
            throw new IntegrationException(ResourceManager.getString("Module.AccessErr1")
                    + serverxml.getAbsolutePath() + ResourceManager.getString("Module.AccessErr2"));
        }

        // 2. - run
        File start = new File(directory, OSUtilities.isUnix ? START_UNIX : START_WIN);
        // The start script is checked here but run only by the thread at the end, so a missing
        // script stops activation before server.xml changes.
        if (!start.isFile()) {
            throw new IntegrationException("JPIEMissingStart" + start.getAbsolutePath());
        }

        //-------------------------------------------
        // Verify temp area
        //-------------------------------------------
        File tmpDir = new File(JPRunner.getValue(cfg, "tmpDir"));

        // Checks the temp directory again at activation time, using the same rules that
        // createConfiguration applies.
        if (tmpDir != null && tmpDir.canWrite()) {
            if (tmpDir.getAbsolutePath().indexOf(' ') >= 0) {
                throw new IntegrationException(ResourceManager.getString("Module.TempSpaceErr1")
                        + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempSpaceErr2"));
            }
        } else
            throw new IntegrationException(ResourceManager.getString("Module.TempWriteErr1")
                    + tmpDir.getAbsolutePath() + ResourceManager.getString("Module.TempWriteErr2"));
            
            
            
        // Copy the jpagent.jar to the new location
        File originalJar = new File(JPApplication.getJProbeInstallDirectory(), "lib/jpagent.jar");
        // The agent jar from the install's lib directory goes into the temp directory. On failure
        // the error is shown through handleExceptionMsg and the method returns without throwing,
        // leaving server.xml unchanged.
        try {
            IntegrationUtilities.copy(originalJar, new File(tmpDir, "jpagent.jar"));
        } catch (IOException exception) {
            IntegrationUtilities.LOG.log(msgLevel, exception.getMessage(), exception);
            JPRunner.handleExceptionMsg(ResourceManager.getString("Module.DeployErr"), 1);
            return;
        }

        File sBak = new File(tmpDir, SERVER_BAK);

        // server.bak is created empty if it is absent; editServerXML later fills it with the
        // original server.xml.
        try {
            if (!sBak.exists()) {
                if (!sBak.createNewFile()) {
                    throw new IntegrationException("JPIEOpen4Write" + sBak.getAbsolutePath());
                }
            }
        } catch (IOException exception1) {
            IntegrationUtilities.LOG.log(msgLevel, exception1.getMessage(), exception1);
            throw new IntegrationException("JPIEOpen4Write" + sBak.getAbsolutePath());
        }
        
        // edit the profiler from down in the depths!
        if (!editServerXML(serverxml, sBak, cfg, emulatingActivation))
                return;

        // COMMIT_UNIX = "reconfig"; STOP_UNIX="stop"; START_UNIX="start";
        final File instanceRoot = directory;
        final Configuration configuration = cfg;
        final File serverCopy = sBak;


        // The thread runs reconfig, stop and start from the instance root and then copies
        // server.bak back over server.xml, so the edited file is in place only through the
        // reconfigure and start; the original returns afterwards.
        Thread configDeamon = new Thread(new Runnable() {
            public void run() {
                final String rn = "IWS61Module.handleActivate.Thread.Run";
                Level msgLevel = Level.SEVERE;
                IntegrationUtilities.LOG.finest("Entering " + rn);
                // The bundle is loaded again inside the thread before Module.WaitTime is read.
                ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

                // Reconfig and then stop are each waited on before the start script runs.
                File commit = new File(instanceRoot, OSUtilities.isUnix ? COMMIT_UNIX : COMMIT_WIN);
                JPRunner.executeAndWait(instanceRoot.getAbsolutePath(), JPRunner.getCommandExecuteAndWait(commit
                        .getAbsolutePath(), null), false, true);

                File stop = new File(instanceRoot, OSUtilities.isUnix ? STOP_UNIX : STOP_WIN);
                JPRunner.executeAndWait(instanceRoot.getAbsolutePath(), JPRunner.getCommandExecuteAndWait(stop
                        .getAbsolutePath(), null), false, true);

                //Wait for the started server only for Command Line Run
                if (JPRunner.isCommandline()) {
                    // In command-line mode the thread waits for the start script. Otherwise it
                    // launches the script without waiting and sleeps for Module.WaitTime
                    // milliseconds, trimmed and parsed as a long, before restoring server.xml.
                    JPRunner.executeAndWait(instanceRoot.getAbsolutePath(), JPRunner
                            .getCmdStringAsArray(start.getAbsolutePath(), null), false, true);
                } else {
                    JPRunner.execute(instanceRoot.getAbsolutePath(), JPRunner.getCmdStringAsArray(start
                            .getAbsolutePath(), null), false);

                    try {
                        Thread.sleep(Long.parseLong(ResourceManager.getString("Module.WaitTime").trim()));
                    } catch (InterruptedException e) {
                        IntegrationUtilities.LOG.log(msgLevel, e.getMessage(), e);
                    }
                }
                // At the end of running the command, copy the
                // backup file into the server.xml
                try {
                    // Failures here are only logged, and in that case the edited server.xml stays
                    // in place.
                    IntegrationUtilities.copy(serverCopy, serverxml);
                } catch (Exception ee) {
                    IntegrationUtilities.LOG.log(msgLevel, ee.getMessage(), ee);
                }
                IntegrationUtilities.LOG.finest("Leaving " + rn);
            }

        });
        configDeamon.start();
        // Only in command-line mode does activate wait for the thread, so the restart and restore
        // are finished when it returns; in other modes activate returns while they are still
        // running.
        if (JPRunner.isCommandline()) {
            try {
                configDeamon.join();
            } catch (InterruptedException e) {
            }// do nothing
        }
        IntegrationUtilities.LOG.finest("Leaving " + rn);
    }

    /**
     * Works in two passes. The first reads server.xml to find javahome and collect the plain JVM
     * options of the <JAVA> section; these, together with joptions and the common options, go to
     * the launcher. The second copies server.xml to server.bak and rewrites the original line by
     * line from that copy, rebuilding each <JAVA> section. Returns whether any section was
     * rebuilt; a failure in the second pass restores the original from the copy and throws.
     */
    private boolean editServerXML(File orig, File serverCopy, Configuration cfg, boolean emulatingActivation)
            throws IntegrationException {
        final String rn = "IWS61Module.editServerXML";
        Level msgLevel = Level.SEVERE;
        IntegrationUtilities.LOG.finest("Entering " + rn);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File tmpDir = new File(JPRunner.getValue(cfg, "tmpDir"));
        // commandVector gathers the JVM options for the launcher; the flags below track whether
        // the scan is inside <JAVA> and inside <PROFILER>.
        Vector commandVector = new Vector();
        String line = null;
        String javaHome = null;
        boolean javaSectionRewritten = false;
        boolean isInProfiler = false;
        boolean isInJava = false;

        try {
            fis = new FileInputStream(orig);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null) {
                // Lines are trimmed so that tags match at the start of a line; lines starting with
                // # and lines containing runjprobe after their first character are skipped.
                line = line.trim();
                if (!line.startsWith("#") && line.indexOf("runjprobe") <= 0) {
                    if(line.startsWith(JAVA_CONFIG_S)){
                        // Takes the text between javahome=" and the next quote, so <JAVA
                        // javahome="/opt/jdk"> gives /opt/jdk; a later <JAVA line overwrites the
                        // value.
                        int loc = line.indexOf(JAVA_HOME)+ JAVA_HOME.length();
                        javaHome = line.substring(loc, line.indexOf("\"",loc));
                        isInJava = true;
                    }else if(line.startsWith(JAVA_CONFIG_E)){
                        isInJava = false;
                    }else if(line.startsWith(PROFILER_S)){
                        isInProfiler = true;
                    }else if (line.startsWith(PROFILER_E)){
                        isInProfiler = false;
                    }
                    // Collects only JVMOPTIONS lines that are inside the JAVA section and outside
                    // any PROFILER block.
                    if(isInJava && !isInProfiler && line.startsWith(JVM_OPTIONS_S)){
                            int startIndex = JVM_OPTIONS_S.length();
                            int endIndex = line.indexOf(JVM_OPTIONS_E);
                            // startIndex is the fixed tag length, so the test rests on endIndex:
                            // <JVMOPTIONS>-Xmx256m</JVMOPTIONS> gives -Xmx256m, while a line
                            // without the closing tag gives nothing.
                            if ((startIndex > -1) && (endIndex > -1)) {
                                String option = line.substring(startIndex, endIndex);
                                // keep only plain options, not system properties or JProbe settings
                                if(!option.startsWith("-D")  &&  option.indexOf("runjprobe")<=0 &&
                                 option.indexOf("bootclasspath")<=0  && 
                                (option.indexOf("jprobe.dll")<=-1 || option.indexOf("agentpath") <= -1))
                                {
                                    // Drops -D entries, entries with runjprobe or bootclasspath
                                    // after their first character, and entries holding both
                                    // jprobe.dll and agentpath; the rest keep their file order.
                                    IntegrationUtilities.LOG.info("EXTRACTED - " + option);
                                    commandVector.add(option);
                                }
                            }
                        }
                }
            }
            br.close();
            fis.close();
        } catch (Exception ioe) {
            // A read failure is only logged and the method goes on with the options collected so
            // far, so javaHome may still be null.
            IntegrationUtilities.LOG.log(msgLevel, ioe.getMessage(), ioe);
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ioe2) {
            }// skip
        }

        // joptions, if set, is added after the options taken from server.xml as one element, so
        // exportJPL passes it as one single argument.
        String jOptions = JPRunner.getValue(cfg, "joptions");
        if (null != jOptions) {
            commandVector.add(jOptions);
        }
        
        // Get jpagent tool options from JProbe pull down menu
        String[] params = JPRunner.getCommonOptionsArray(this, cfg, true);
        
        String[] command = null;
        // Check java Home.
        File javaExe =  new File(javaHome,OSUtilities.isUnix?"bin/java":"bin/java.exe");
        if(!javaExe.exists() || !javaExe.isFile()){
            throw new IntegrationException(ResourceManager.getString("Module.InvalidJavaErr") + 
                    javaExe.getAbsolutePath());
        }
        IntegrationUtilities.LOG.info("Path to Java Executable :" + javaExe.getAbsolutePath());
        // Export JPL File
        String jprobeSettings = exportJPL(javaExe,tmpDir,params,commandVector);

        if (jprobeSettings == null) {
            IntegrationUtilities.LOG.info("JProbe jplauncher return value is null.");
            return false;
        }
        // setEnvironment
        String libPath = setEnvironment(jprobeSettings);
        // setEnvironment returns the JPROBE_ENGINE_DIR value; without it there is no library
        // directory to add, so activation throws Module.LauncherErr.
        if (libPath==null){
            throw new IntegrationException(ResourceManager.getString("Module.LauncherErr"));
        }
        IntegrationUtilities.LOG.info("JProbe Library Path :"+libPath);

        // Update jpagent tooloptions from jprobe temp pull down menu
        Vector envvec = extractJProbeJVMSettings(jprobeSettings);
        
        // Copies the original to server.bak only after the launcher has succeeded and before the
        // output stream below opens server.xml; opening that stream truncates the file, and the
        // rewrite reads every line from the copy.
        try {
                IntegrationUtilities.copy(orig, serverCopy);
        } catch (IOException ioe) {
                IntegrationUtilities.LOG.log(msgLevel, ioe.getMessage(), ioe);
                throw new IntegrationException("JPIEOpen4Write" + serverCopy.getAbsolutePath());
        }

        try {
            // server.bak is marked for deletion when this JVM exits; the activation thread reads
            // it earlier, when it restores server.xml.
            serverCopy.deleteOnExit();
            fos = new FileOutputStream(orig);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            fis = new FileInputStream(serverCopy);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String copyLine = null;
            while ((copyLine = br.readLine()) != null) {
                // Each line containing <JAVA starts a rebuild of its section (the closing </JAVA>
                // does not match this test); other lines are copied unchanged.
                if (copyLine.indexOf(JAVA_CONFIG_S) >= 0) {
                    // theSpace is the indentation before the tag, for example four spaces for "
                    // <JAVA ...". The inserted JVMOPTIONS lines reuse it with four more spaces.
                    String theSpace = copyLine.substring(0, copyLine.indexOf('<'));
                    Vector vecS = new Vector();
                    Vector vecProfiler = new Vector();
                    Vector vecJVMOpt = new Vector();
                    isInProfiler = false;
                    int loc = copyLine.indexOf(JAVA_HOME)+ JAVA_HOME.length();
                    // get native library path 
                    int nativeStart = copyLine.indexOf(NATIVE_LIB) + NATIVE_LIB.length();
                    int nativeEnd = copyLine.indexOf("\"", nativeStart);

                    File binDirPath = new File(JPApplication.getJProbeInstallDirectory(),"bin");
                    String jprobeLibPath = null;
                    
                    // nativelibrarypathprefix already present
                    if (copyLine.indexOf(NATIVE_LIB)> 0) {
                        jprobeLibPath = copyLine.substring(nativeStart, nativeEnd);
                        //append path
                        if(emulatingActivation){
                            String libraryPath = null;
                            // Assume that the binaries are located in ${jprobe.installation}/bin
                            libraryPath = IntegrationUtilities.getCanonicalPath(binDirPath,new File(libPath));
                            // Check anyway the binary location in the <nativelib> properties
                            if (jprobeLibPath.indexOf(libraryPath)< 0){
                                // An empty value takes no separator: "" becomes /jp/bin, while /x
                                // becomes /x:/jp/bin on Unix.
                                String separator = jprobeLibPath.length() == 0 ? "" : File.pathSeparator;
                                jprobeLibPath = jprobeLibPath + separator + libraryPath;
                                //re-construct copyLine
                                copyLine = copyLine.substring(0, nativeStart) + jprobeLibPath + copyLine.substring(nativeEnd);
                            }
                        }else{
                            //Remove path
                            String libraryPath = null;
                            // Assume that the binaries are located in ${jprobe.installation}/bin
                            libraryPath = IntegrationUtilities.getCanonicalPath(binDirPath,null);
                            // Check anyway the binary location in the <nativelib> properties
                            if (jprobeLibPath.indexOf(libraryPath)>=0){
                                //When there is only one library there
                                if(jprobeLibPath.compareTo(libraryPath) == 0)
                                    jprobeLibPath = "";
                                else{
                                    // Removal cuts the separator and the entry when another
                                    // separator follows it. With /a:/jp/bin:/b and /jp/bin,
                                    // indexOfLocation is 2 and indexofNextToken is 7, giving /a
                                    // plus :/b, that is /a:/b; a value holding only /jp/bin
                                    // becomes empty through the compareTo branch above.
                                    int indexOfLocation = jprobeLibPath.indexOf(File.pathSeparator + libraryPath);
                                    int indexofNextToken = jprobeLibPath.substring(indexOfLocation +1).indexOf(File.pathSeparator);
                                    if(indexOfLocation >=0 && indexofNextToken>=0){
                                        jprobeLibPath = jprobeLibPath.substring(0,indexOfLocation) + jprobeLibPath.substring(indexOfLocation+1+indexofNextToken);
                                    }
                                }
                                //re-construct copyLine
                                copyLine = copyLine.substring(0, nativeStart) + jprobeLibPath + copyLine.substring(nativeEnd);
                            }
                        }
                        
                    } else if(emulatingActivation){
                        // when there is no nativelibrarypathprefix
                        //append: nativelibrarypathprefix="<jprobe bin directory>"
                        String libraryPath = null;
                        // append path
                            // Assume that the binaries are located in ${jprobe.installation}/bin
                            libraryPath = IntegrationUtilities.getCanonicalPath(binDirPath,new File(libPath));                            
                            // add to NATIVE_LIB
                            int sIndex = copyLine.indexOf(">");
                            // Everything from the first > onward is replaced by the new attribute
                            // and >, so <JAVA javahome="/j"> becomes <JAVA javahome="/j"
                            // nativelibrarypathprefix="/jp/bin">.
                            copyLine = copyLine.substring(0, sIndex) + " " +NATIVE_LIB +  libraryPath + "\">";
                    }                   
                    
                    //vecS: JAVAHOME + <JVMOPTIONS>
                    vecS.add(copyLine);
                    
                    // append the all profiler tag from server.xml
                    line = null;
                    // This inner loop reads the rest of the section from the same reader, so the
                    // outer loop resumes after </JAVA>; without a closing tag it reads to the end
                    // of the file.
                    while ((line = br.readLine()) != null) {
                        if (line.indexOf(PROFILER_S) >= 0) {
                            isInProfiler = true;
                        } else if (line.indexOf(PROFILER_E) >= 0) {
                            isInProfiler= false;
                            IntegrationUtilities.LOG.info("> " + line);
                            vecProfiler.add(line);
                            continue;
                        }
                        //Extract previous JVMOPT values for jpagent.jar that has been activated.
                        if (!isInProfiler && ((line.indexOf("runjprobe") > -1) || (line.indexOf("-Xbootclasspath") > -1) 
                                || ( line.indexOf("jprobe.dll")>-1) && line.indexOf("agentpath") > -1)) {
                            IntegrationUtilities.LOG.fine("EXTRACTED From actual file :" + line);
                            continue;
                        }
                        
                        if(isInProfiler){
                            IntegrationUtilities.LOG.info("> " + line);
                            // Profiler lines are kept with the first enabled="on" on each line
                            // switched to enabled="off".
                            line = line.replaceFirst("enabled=\"on\"","enabled=\"off\"");
                            vecProfiler.add(line);                            
                        }else{                        
                            if(line.indexOf(JVM_OPTIONS_S) > -1){
                                int startIndex = line.indexOf(JVM_OPTIONS_S) + JVM_OPTIONS_S.length();
                                int endIndex = line.indexOf(JVM_OPTIONS_E);
                                if((startIndex > -1) && (endIndex > -1)){
                                    // Plain options such as -Xmx256m are dropped here; -D entries
                                    // and entries containing $ stay in place.
                                    String option = line.substring(startIndex, endIndex).trim();
                                    // drop plain jvm values, they are passed again through the launcher
                                    if(          !option.startsWith("-D") && option.indexOf('$') <= -1 && option.indexOf("runjprobe")<=-1 && 
                                    option.indexOf("bootclasspath")<=-1  && (option.indexOf("jprobe.dll")<=-1 || 
                                                                                              option.indexOf("agentpath") <= -1))                    
                                    {
                                        IntegrationUtilities.LOG.fine("EXTRACTED From actual file :" + option);
                                        continue;
                                    }
                                }
                            }
                            // vecS gets the opening line, the retained lines and the closing
                            // </JAVA> line, which is added before the break.
                            vecS.add(line);                            
                        }
                        // end of the JAVA section
                        if (line.indexOf(JAVA_CONFIG_E) >= 0) {
                            break;
                        }
                    }
                    
                    // Build the JVM options exported by the JProbe launcher
                    StringBuffer buffer = new StringBuffer(100);
                    // Builds one JVMOPTIONS line per launcher argument, in launcher order; the
                    // buffer is cleared and reused for each line.
                    String spaceTab = theSpace + "    ";
                    for(int i = 0; i < envvec.size(); i++){
                        buffer.delete(0,buffer.length());
                        buffer.append(spaceTab);
                        buffer.append(JVM_OPTIONS_S);
                        buffer.append(envvec.elementAt(i));
                        buffer.append(JVM_OPTIONS_E);

                        vecJVMOpt.add(buffer.toString());
                    }
                    
                    boolean jvmOptionWritten = false;
                    boolean globalSectionStarted = false;
                    // Writes vecS and inserts the launcher options, then the profiler lines, once:
                    // just before the first line after the opening one that starts with a tag
                    // other than JVMOPTIONS or a comment. For an opening line, two JVMOPTIONS
                    // lines and then </JAVA>, the inserts land just before </JAVA>.
                    for (int i = 0; i < vecS.size(); i++) {
                        String sline = (String) vecS.get(i);
                        if(!jvmOptionWritten && !globalSectionStarted && i>0){
                            String lsline = sline.trim();
                            if(lsline.startsWith("<") && (!lsline.startsWith("<JVMOPTIONS>")) && (!lsline.startsWith("<!--")))
                                globalSectionStarted = true;
                        }
                        // When emulatingActivation is false nothing is inserted, so the collected
                        // profiler lines and the launcher options are not written.
                        if (!jvmOptionWritten 
                                && globalSectionStarted
                                && emulatingActivation  
                        && !sline.trim().startsWith("<!--")) {
                            //append jpagent.jar run point
                            for(int k = 0; k < vecJVMOpt.size(); k++  ){
                                bw.write((String)(vecJVMOpt.get(k)));
                                bw.newLine();
                            }
                            // append profiler again.
                            for(int k = 0; k < vecProfiler.size(); k++)
                            {
                                bw.write((String)(vecProfiler.get(k)));
                                bw.newLine();
                            }
                            jvmOptionWritten =  true; 
                       }
                       //write other properties, configs.
                       bw.write(sline);
                       bw.newLine();
                    }
                    // Set for every rebuilt section, so the method returns true once any <JAVA
                    // line has been seen.
                    javaSectionRewritten = true;
                } else {
                    // copy other lines unchanged
                    bw.write(copyLine);
                    bw.newLine();
                }
            }// end of BufferReader while loop from server.xml copy
            // flush all
            bw.flush();
            bw.close();
            fos.flush();
            fos.close();
            // close all inputstream for copy-read.
            br.close();
            fis.close();
        } catch (IOException ioe) {
        	// On any failure the streams are closed and server.xml is restored from server.bak.
        	// JPIEOpen4Write is thrown for an I/O error and JPIENotModified for any other error.
        	IntegrationUtilities.LOG.log(msgLevel, ioe.getMessage(), ioe);
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
                IntegrationUtilities.copy(serverCopy, orig);
            } catch (Exception ioe2) {
            }// skip
            throw new IntegrationException("JPIEOpen4Write" + orig.getAbsolutePath());
        } catch (Exception ioe) {
        	IntegrationUtilities.LOG.log(msgLevel, ioe.getMessage(), ioe);
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
                IntegrationUtilities.copy(serverCopy, orig);
            } catch (Exception ioe2) {
            }// skip
            throw new IntegrationException("JPIENotModified" + orig.getAbsolutePath());
        }
        return javaSectionRewritten;
    }

    public ModuleRunner getModuleRunner() {
        return null;
    }

    /**
     * Runs /bin/chmod a+rwx on the file, with appDir as the working directory, and waits for it;
     * exportJPL calls this only on Unix, for the connection file.
     */
    private static void updatePermission(File file, File appDir) {
        final String rn = "IWS61Module.updatePermission";
        IntegrationUtilities.LOG.finest("Entering " + rn);
        final String[] CHMODCOMMANDS = { "/bin/chmod", "a+rwx",};

        int ctr = 0;
        String[] cmd = new String[3];
        cmd[ctr++] = CHMODCOMMANDS[0];
        cmd[ctr++] = CHMODCOMMANDS[1];
        cmd[ctr++] = file.getAbsolutePath();

        JPRunner.executeAndWait(appDir.getAbsolutePath(), cmd, true, true);

        IntegrationUtilities.LOG.finest("Leaving " + rn);
    }

    /**
     * Runs the launcher in export mode and returns its stdout. It recreates
     * jp_temp_integration.jpl in the temp directory as the export target, then builds the command
     * in this order: the launcher, the export flags, the translated params, -jp_java when the Java
     * binary is a file, and the collected JVM options last.
     */
    private String exportJPL(File java,File jpaHome, String[] params,Vector commandVector) throws IntegrationException {
        final String rn = "IWS61Module.exportJPL";
        Level msgLevel = Level.SEVERE;
        IntegrationUtilities.LOG.finest("Entering " + rn);

        File tempFile = null;
        tempFile = new File(jpaHome, "jp_temp_integration.jpl");
        try {
            // An existing temp file is deleted first so that createNewFile can succeed; an
            // IOException here is only logged and the launcher still runs.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (!tempFile.createNewFile()) {
                throw new IntegrationException("JPIEOpen4Write" + tempFile.getAbsolutePath());
            }
            IntegrationUtilities.LOG.info("Temporary file for exporting JPL :" + tempFile.getAbsolutePath());
        } catch (IOException e) {
            IntegrationUtilities.LOG.log(msgLevel, e.getMessage(), e);
        }
        ArrayList command = new ArrayList();
        command.add(Run.getLauncherCommand());
        command.add("-jp_export_env=c");
        command.add("-jp_exit_value=" + "launcher");
        command.add("-jp_export_settings=" + tempFile.getAbsolutePath());
        String connFileFlag = "-jp_connection_file=";
        for (int i = 0; i < params.length; i++) {
            // Any exit-prompt option becomes -jp_exit_prompt=never, and a quoted connection-file
            // option loses its quotes: -jp_connection_file="/tmp/c.txt" becomes
            // -jp_connection_file=/tmp/c.txt.
            if (params[i].startsWith("-jp_exit_prompt=")) {
                command.add("-jp_exit_prompt=never");
            } else if (params[i].startsWith(connFileFlag + "\"")
                    && params[i].endsWith("\"")
                    ) {
                command.add(connFileFlag + params[i].substring(connFileFlag.length() + 1,
                        params[i].length() - 1));
            } else{
                command.add(params[i]);
            }
            // The -jp_input entry is rewritten in params, which is the caller's array, to point at
            // the temp file; the command already holds the entry as it was.
            if (params[i].startsWith("-jp_input")) {                
                params[i] = "-jp_input=" + tempFile.getAbsolutePath();
            }
            // On Unix the connection file is made readable and writable by everyone with chmod
            // a+rwx; its path is taken as added to the command above, without quotes.
            if (params[i].startsWith(connFileFlag) && OSUtilities.isUnix) {
                String path = ((String) command.get(command.size() - 1)).substring(connFileFlag.length());
                File connFile = new File(path);
                File connParent = connFile.getParentFile();
                updatePermission(connFile, connParent);
            }
        }
        // editServerXML has already required the Java path to be a regular file before calling
        // this method.
        if(java.isFile()){
            command.add("-jp_java=" + java.getAbsolutePath());
        }
        //add jvmoption
        if(commandVector!=null){
            // Each collected option becomes one command element, after all the other arguments.
            for(int i = 0; i < commandVector.size();i++)
                    command.add(commandVector.elementAt(i));
        }
        // update session preference for exportSetting
        JPRunner.UpdateJPL(tempFile.getAbsolutePath());
        // Then export the Settings of jp_temp_integration
        IntegrationUtilities.ProcOutput output = IntegrationUtilities.runProcessAndWait((String[]) command
                .toArray(new String[command.size()]), jpaHome, true);
        if (output == null) {
            throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
        }
        String jprobeSettings = output.stdout;
        if(jprobeSettings == null){
           if(output.errorMessage != null){
               throw new IntegrationException(output.errorMessage);
           }
           throw new IntegrationException(JPResourceManager.getInstance().getString("JPIASLauncherError"));
        }
        IntegrationUtilities.LOG.finest("Leaving " + rn);
        return jprobeSettings;
    }
    
    /**
     * Splits the launcher output on NUL characters and passes each NAME=VALUE to
     * SystemInterface.setenv. The split limit of 2 keeps any = inside a value, so A=b=c sets A to
     * b=c, and entries without = are skipped. Returns the JPROBE_ENGINE_DIR value, the last one if
     * repeated, or null if it is absent or the input is null.
     */
    private String setEnvironment(String jprobeSettings){
        if( jprobeSettings==null) return null;
        
        IntegrationUtilities.LOG.info("Setting Environment variables :");
        String[] settings = jprobeSettings.split("\0");
        String libraryPath = null;
        for(int i = 0; i < settings.length; i++){
            IntegrationUtilities.LOG.info(i + " :" + settings[i]);
            String[] envvar = settings[i].split("=", 2);
            if(envvar.length == 2){
               if(envvar[0].equals("JPROBE_ENGINE_DIR"))
                   libraryPath = envvar[1];
               SystemInterface.setenv(envvar[0], envvar[1]);
            }
        }
        return libraryPath;
    }
    
    /**
     * Collects, in output order, the value after the first = of each NUL-separated entry whose
     * text contains JPROBE_JVM_ARG_ anywhere; JPROBE_JVM_ARG_0=-Xfoo gives -Xfoo. Null input gives
     * an empty vector, and an exception returns the values collected so far.
     */
    private Vector extractJProbeJVMSettings(String jprobeSettings){
        Vector jvmoptions = new Vector();
        try{
            if(jprobeSettings!=null){
                String[] settings = jprobeSettings.split("\0");
                IntegrationUtilities.LOG.info("extract JVM setting from :");
                for(int i = 0; i < settings.length; i++){
                    int jvmOptionPrefixIndex = settings[i].indexOf("JPROBE_JVM_ARG_");
                    if(jvmOptionPrefixIndex > -1){
                        IntegrationUtilities.LOG.info(i + " : " + settings[i]);
                        String[] envvar = settings[i].split("=", 2);
                        if(envvar.length == 2)
                            jvmoptions.add(envvar[1]);
                    }
                }
            }
        }catch (Exception e){
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        return jvmoptions;
    }
}
