/*
 * Integrates a web server instance with the JProbe launcher by rewriting the instance's
 * config/server.xml for one start and then putting it back. The setup methods describe and check
 * four values: instance root, JVM options, start script and settings file. handleActivate backs up
 * server.xml to server.bak. editServerXML then gathers the server's JVM options, java-home and
 * platform width, runs the launcher through exportJPL, and parses its NUL-separated NAME=VALUE
 * output with setEnvironment and extractJProbeJVMSettings. It writes a profiler element into the
 * first jvm element. A worker thread runs the commit, stop and start scripts and then copies
 * server.bak back; a shutdown hook does the same restore if the JVM exits first.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SJSWS7Module extends Module {
    /**
     * Resource bundle loaded through the module's class loader before each group of
     * ResourceManager lookups in this class.
     */
    private static final String BUNDLE_NAME = "SJSWS7Module";

    /**
     * Configuration key for the instance directory; server.xml is expected at
     * <instanceRoot>/config/server.xml.
     */
    private static String S_INSTANCE = "instanceRoot";

    /**
     * Extra copy of server.xml written by copyIfNotEmpty during activation; nothing in this class
     * reads it back.
     */
    private static final String XML_JPROBE_BACKUP = "server_jprobe_backup.xml";

    private static final String XML_SERVER = "server.xml";

    /**
     * Copy of the unedited server.xml in the config directory, and the source for every restore of
     * server.xml.
     */
    private final String SERVER_BAK = "server.bak";

    /**
     * Element-name constants: children of jvm are matched case-insensitively, but
     * getElementsByTagName lookups by these names are exact.
     */
    private static String ELEMENT_JVM = "jvm";

    private static String ELEMENT_JAVAHOME = "java-home";

    private static String ELEMENT_DEBUG = "debug";

    private static String ELEMENT_JVMOPTIONS = "jvm-options";

    /**
     * Name of the element built in editServerXML; any existing one under the edited jvm element is
     * removed first.
     */
    private static String ELEMENT_PROFILER = "profiler";

    private static String ELEMENT_ENABLED = "enabled";

    private static String ELEMENT_NATIVELIB = "native-library-path";

    private static String ELEMENT_NAME = "name";

    private static String ELEMENT_PLATFORM = "platform";

    /*
     * returns a nice common name for the module.
     */
    public String getName() {
        // The bundle is loaded before the lookup so that Module.Name resolves from this module's
        // resources.
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        return ResourceManager.getString("Module.Name"); //$NON-NLS-1$
    }

    /*
     * returns a nice common name for the module as it is known to end user.
     */
    public String getVisibleName() {
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        return ResourceManager.getString("Module.VisibleName"); //$NON-NLS-1$
    }

    /*
     * return true if file system check should be made for this module.
     */
    public boolean doProductInstallsExist() {
        return true;
    }

    /*
     * get the list of values that the user must enter to use the module.
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {
        // Four setup values are described: instance directory, JVM option string, start script
        // file and settings file, keyed as the configuration map expects them.
        ModuleSetupDescription[] arResult = new ModuleSetupDescription[4];

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        arResult[0] = new ModuleSetupDescription(S_INSTANCE, ResourceManager
            .getString("Module.InstanceRoot"), JPRunner.CLASS_DIRECTORY);

        arResult[1] = new ModuleSetupDescription("joptions", ResourceManager
            .getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);

        arResult[2] = new ModuleSetupDescription("startup", ResourceManager
            .getString("Module.ServerHome"), JPRunner.CLASS_FILE);

        arResult[3] = new ModuleSetupDescription("jpl", ResourceManager.getString("Module.Settings"),
            JPRunner.CLASS_FILE);

        return arResult;
    }

    /*
     * returns a default set of configuration values.
     */
    public HashMap[] getDefaultSetupValues() {
        // One default map is returned; its example paths depend on whether the OS is Unix.
        HashMap[] arResult = new HashMap[1];
        arResult[0] = new HashMap();

        if (!OSUtilities.isUnix) {
            arResult[0]
                .put("startup",
                    " ^(ex. C:\\Sun\\WebServer7\\https-<host>\\bin\\startserv.bat"); //$NON-NLS-1$
                arResult[0]
                    .put(S_INSTANCE,
                        " ^(ex. C:\\Sun\\WebServer7\\https-<host>)"); //$NON-NLS-1$
        } else {
            arResult[0]
                .put("startup",
                    " ^(ex. /usr/sun/WebServer7/https-<host>/bin/startserv.sh)"); //$NON-NLS-1$
            arResult[0]
                .put(S_INSTANCE,
                    " ^(ex. /usr/sun/WebServer7/https-<host>)"); //$NON-NLS-1$
        }

        // Fixed flags for the host: nojplauncher and noQuotes set to "true", plus the help page
        // name.
        arResult[0].put("nojplauncher", "true");
        arResult[0].put("joptions",
            " ^(ex. -Xmx128m)"); //$NON-NLS-1$
        arResult[0].put("help", "SJSWS7Module.html");
        arResult[0].put("noQuotes", "true");

        // A package filter is added only when one is stored for this module name and it is not
        // empty.
        String sFilter = PackageFilterManager.getInstance().getString(getName());
        if ((sFilter != null) && (!sFilter.equals(""))) {
            arResult[0].put("filter", sFilter);
        }

        return arResult;
    }

    /*
     * create a configuration based on the given parameter map.
     */
    public Configuration createConfiguration(String sInstanceName, HashMap hmConfig)
        throws IntegrationException {
        // A null or empty map is refused outright; otherwise startup, instanceRoot and jpl must
        // each be present, while joptions may be missing.
        if ((hmConfig == null) || hmConfig.isEmpty()) throw new IntegrationException("JPIENoSetup");

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        JPRunner.checkNull("startup", ResourceManager.getString("Module.ServerHome.NULL"), hmConfig);

        JPRunner.checkNull(S_INSTANCE, ResourceManager.getString("Module.InstanceRoot.NULL"),
            hmConfig);

        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), hmConfig);

        return new Configuration(getName(), sInstanceName, hmConfig);
    }

    /*
     * activate a configuration
     */
    public void activate(Configuration config) throws IntegrationException {
        // All activation work is in handleActivate.
        handleActivate(config);
    }

    /*
     * deactivate a configuration
     */
    public void deactivate(Configuration config) throws IntegrationException {
    }

    /**
     * Checks the files, backs up server.xml and edits it. Unless editServerXML returns false, it
     * then starts a thread that restarts the server and restores the file. In command-line mode
     * this method waits for that thread; otherwise it returns once the thread is started.
     */
    private void handleActivate(Configuration config) throws IntegrationException {
        IntegrationUtilities.LOG.finest("Entering SJSWS7Module.handleActivate");

        IntegrationUtilities.ConstructOriginalEnvironment();

        boolean is_unix = OSUtilities.isUnix;

        // The start script must exist; its parent directory is also where the commit and stop
        // scripts are looked up and where all scripts run.
        final File fStartScript = new File(JPRunner.getValue(config, "startup"));
        if (!fStartScript.exists()) {
            throw new IntegrationException("JPIEMissingScript"
                + fStartScript.getAbsolutePath());
        }

        final File fInstanceRoot = new File(JPRunner.getValue(config, S_INSTANCE));
        // The instance root is checked only on Unix; elsewhere a missing root shows up in the
        // server.xml check below.
        if (is_unix) {
            if (!fInstanceRoot.exists()) {
                throw new IntegrationException("JPIEMissingDir"
                    + fInstanceRoot.getAbsolutePath());
            }
        }

        File fConfigDirectory = new File(fInstanceRoot, "config");
        File fServerXML = new File(fConfigDirectory, XML_SERVER);
        File fJProbeServerXML = new File(fConfigDirectory, XML_JPROBE_BACKUP);

        // server.xml must be a regular file before anything is copied or edited.
        if (!(fServerXML.isFile())) {
            throw new IntegrationException(ResourceManager.getString("Module.AccessErr1")
                + fServerXML.getAbsolutePath()
                + ResourceManager.getString("Module.AccessErr2"));

        }

        try {
            // Any failure of this copy, not just IOException, stops activation.
            IntegrationUtilities.copyIfNotEmpty(fServerXML, fJProbeServerXML);
        } catch (Exception ioe) {
            IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);

            throw new IntegrationException("JPIEOpen4Write" + fJProbeServerXML.getAbsolutePath());
        }

        final File fStartDirectory = fStartScript.getParentFile();

        final File fServerBackup = new File(fConfigDirectory, SERVER_BAK);

        try {
            // server.bak is created when absent so the copy below has a target; a false result
            // from createNewFile is reported as a write error.
            if (!fServerBackup.exists()) {
                if (!fServerBackup.createNewFile()) {
                    throw new IntegrationException("JPIEOpen4Write"
                        + fServerBackup.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new IntegrationException("JPIEOpen4Write"
                + fServerBackup.getAbsolutePath());
        }

        // create backup copy of server.xml
        try {
            // server.bak now holds the unedited server.xml, and editServerXML parses this copy.
            IntegrationUtilities.copy(fServerXML, fServerBackup);
        } catch (IOException e) {
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new IntegrationException("JPIEOpen4Write"
                + fServerBackup.getAbsolutePath());
        }

        // Restores server.xml from server.bak when the JVM exits; editServerXML registers it just
        // before writing the edited file, and the runner thread removes it after its own restore.
        final Thread shutdownHook = new Thread() {
            public void run() {

                try {
                    IntegrationUtilities.LOG.fine("ShutdownHook---Restoring original server files.");
                    IntegrationUtilities.copy(fServerBackup, fServerXML);
                    IntegrationUtilities.LOG.fine("ShutdownHook---Files are restored.");

                } catch (Exception ioe) {
                    IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
                }
            }
        };

        // A false result means no jvm element took the profiler element, so no scripts are run;
        // the hook stays registered and restores server.xml at JVM exit.
        if (editServerXML(fServerXML, fServerBackup, config, shutdownHook) == false) return;

        // Runs on its own thread so the caller is not blocked outside command-line mode; it loads
        // the bundle itself because the script names come from it.
        final Thread runner = new Thread(new Runnable() {
            public void run() {

                IntegrationUtilities.LOG.finest("Entering SJSWS7Module.handleActivate.Thread.Run");

                ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

                // We currently run the COMMIT and STOP scripts and we do wait for them to finish.
                File fCommitScript = new File(fStartDirectory, OSUtilities.isUnix ? ResourceManager
                    .getString("Module.ScriptName_COMMIT_UNIX")
                    : ResourceManager.getString("Module.ScriptName_COMMIT_WIN"));

                // Commit and stop scripts are optional and run only when present as files.
                if (fCommitScript.isFile()) {
                    JPRunner.executeAndWait(fStartDirectory.getAbsolutePath(), JPRunner
                        .getCommandExecuteAndWait(fCommitScript.getAbsolutePath(), null), false,
                        true);
                }

                // if server is running stop it
                File fStopScript = new File(fStartDirectory, OSUtilities.isUnix ? ResourceManager
                    .getString("Module.ScriptName_STOP_UNIX")
                    : ResourceManager.getString("Module.ScriptName_STOP_WIN"));

                if (fStopScript.isFile()) {
                    JPRunner.executeAndWait(fStartDirectory.getAbsolutePath(), JPRunner
                        .getCommandExecuteAndWait(fStopScript.getAbsolutePath(), null), false,
                        true);
                }

                // start server
                if (JPRunner.isCommandline()) {
                    JPRunner.executeAndWait(fStartDirectory.getAbsolutePath(), JPRunner
                        .getCmdStringAsArray(fStartScript.getAbsolutePath(), null), false, true);
                } else {
                    JPRunner.execute(fStartDirectory.getAbsolutePath(), JPRunner.getCmdStringAsArray(
                        fStartScript.getAbsolutePath(), null), false);
                    try {
                        Thread.sleep(Long.parseLong(ResourceManager.getString("Module.WaitTime")
                            .trim()));
                    } catch (InterruptedException ie) {
                        IntegrationUtilities.LOG.log(Level.SEVERE, ie.getMessage(), ie);
                    }
                }

                // restore old server.xml
                try {
                    // The hook is removed first so the file is not restored a second time at exit;
                    // any failure here, including from removeShutdownHook, is only logged.
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    IntegrationUtilities.copy(fServerBackup, fServerXML);
                } catch (Exception ioe) {
                    IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
                }

                IntegrationUtilities.LOG.finest("Leaving SJSWS7Module.handleActivate.Thread.Run");
            }
        });

        runner.start();

        // Only command-line mode blocks on the thread; an interrupt while waiting is ignored and
        // the method returns.
        if (JPRunner.isCommandline()) {
            try {
                runner.join();
            } catch (InterruptedException ie) {
            }
        }

        IntegrationUtilities.LOG.finest("Leaving SJSWS7Module.handleActivate");
    }

    /**
     * Parses the server.bak copy, collects launcher arguments, runs the launcher, applies its
     * environment and writes an edited document to server.xml. It returns true once a profiler
     * element is added. It throws when the XML, the Java executable or the launcher output is
     * unusable; none of these cases writes server.xml.
     */
    private boolean editServerXML(File fServerXML, File fServerBackup, Configuration config,
        Thread shutdownHook) throws IntegrationException {
        IntegrationUtilities.LOG.finest("Entering SJSWS7Module.editServerXML");

        boolean bProfilerAdded = false;
        Vector listArgs = new Vector();
        String sJavaHomePath = "";

        XMLFileUtils xmlFileUtil = new XMLFileUtils();

        // The document comes from server.bak, which at this point is a byte copy of server.xml.
        Document doc = xmlFileUtil.read(fServerBackup);

        // A document can be returned even though the ErrorCatcher saw an error, so the flag is
        // checked as well as null.
        if (doc == null || xmlFileUtil.isParseError()) {
            IntegrationUtilities.LOG.severe(ResourceManager.getString("Module.XMLError"));
            throw new IntegrationException(ResourceManager.getString("Module.XMLError"));
        }

        IntegrationUtilities.LOG.fine("Root Element ="
            + doc.getDocumentElement().getNodeName());

        // Every jvm element in the document is scanned here, but only the first one is edited
        // later.
        NodeList nodeJvmArray = doc.getElementsByTagName(ELEMENT_JVM);

        for (int jvmIndex = 0; jvmIndex < nodeJvmArray.getLength(); jvmIndex++) {
            Node nodeJvm = nodeJvmArray.item(jvmIndex);
            if (nodeJvm.getNodeType() == Node.ELEMENT_NODE) {
                IntegrationUtilities.LOG.fine("jvm Node exist.");
                NodeList nodeJvmChildArray = nodeJvm.getChildNodes();

                for (int jvmChildIndex = 0; jvmChildIndex < nodeJvmChildArray.getLength(); jvmChildIndex++) {
                    Node nodeJvmChild = nodeJvmChildArray.item(jvmChildIndex);

                    if (nodeJvmChild.getNodeType() == Node.ELEMENT_NODE) {
                        // Now we extract all JVM Options in the list 'listArgs'
                        if (nodeJvmChild.getNodeName().equalsIgnoreCase(ELEMENT_JVMOPTIONS)) {
                            String sArgs = nodeJvmChild.getTextContent();

                            // Options are not collected when they begin with -D, contain runjprobe
                            // or libjprobe after their first character, or contain both jprobe.dll
                            // and agentpath.
                            if (!sArgs.startsWith("-D") // JVM option
                                                        // is system property
                                && (sArgs.indexOf("runjprobe") <= 0) // JVM option
                                                                        // is JProbe
                                && (sArgs.indexOf("libjprobe") <= 0) // JVM option
                                                                        // is JProbe
                                && !((sArgs.indexOf("jprobe.dll") > -1) && (sArgs.indexOf("agentpath") > -1)) // JVM
                                                                                                                // option
                                                                                                                // is
                                                                                                                // JProbe
                            ) {
                                // When parseArguments yields no pieces, the raw option text is
                                // kept as a single argument.
                                String listOfArgs[] = IntegrationUtilities.parseArguments(sArgs);
                                if ((listOfArgs != null) && (listOfArgs.length > 0)) {
                                    for (int i = 0; i < listOfArgs.length; i++) {
                                        IntegrationUtilities.LOG.fine("Parsing Java Options ="
                                            + listOfArgs[i]);
                                        listArgs.add(listOfArgs[i]);
                                    }
                                } else {
                                    listArgs.add(sArgs);
                                }

                                IntegrationUtilities.LOG.fine("EXTRACTED - "
                                    + sArgs);
                            }
                        }
                        // Now we extract Java home from the jvm element
                        else if (nodeJvmChild.getNodeName().equalsIgnoreCase(ELEMENT_JAVAHOME)) {
                            // Each java-home found overwrites the previous one, so the last one in
                            // document order decides which Java is used.
                            sJavaHomePath = nodeJvmChild.getTextContent();
                            IntegrationUtilities.LOG.fine("java-home path=" + sJavaHomePath);
                        }
                    }
                }
            }
        }

        // The condition binds as (Unix and
        // CheckPlatformElement and name contains Sun) or (name contains SolarisOSName), so the
        // Solaris match alone is enough.
        String sOSName = System.getProperty("os.name");
        IntegrationUtilities.LOG.finest("os.name system property =" + sOSName);
        if (OSUtilities.isUnix
            && "true".equalsIgnoreCase(ResourceManager
                .getString("Module.CheckPlatformElement"))
            && (sOSName.contains("Sun") || sOSName.contains("sun"))
            || sOSName.contains(ResourceManager.getString("Module.SolarisOSName"))) {

            // Every platform element counts: text 64 adds -d64, text 32 adds -d32,
            // case-insensitively, and any other text adds nothing.
            NodeList nodePlatformArray = doc.getElementsByTagName(ELEMENT_PLATFORM);

            for (int platformIndex = 0; platformIndex < nodePlatformArray.getLength(); platformIndex++) {
                Node platformNode = nodePlatformArray.item(platformIndex);
                if (platformNode.getNodeType() == Node.ELEMENT_NODE) {
                    IntegrationUtilities.LOG.fine("platform Node exist.");
                    String sPlatform = platformNode.getTextContent();

                    if (sPlatform.equalsIgnoreCase("64")) {
                        // add -d64 to the JVM arguments.
                        listArgs.add("-d64");
                    } else if (sPlatform.equalsIgnoreCase("32")) {
                        // add -d32 to the JVM arguments.
                        listArgs.add("-d32");
                    }
                }
            }
        }

        // User options are added after the server's options and width flags, so they come later on
        // the launcher command line.
        String sJavaOptions = JPRunner.getValue(config, "joptions"); //$NON-NLS-1$

        if ((sJavaOptions != null) && !sJavaOptions.equals("")) {
            String listOfArgs[] = IntegrationUtilities.parseArguments(sJavaOptions);
            if ((listOfArgs != null) && (listOfArgs.length > 0)) {
                for (int i = 0; i < listOfArgs.length; i++) {
                    IntegrationUtilities.LOG.fine("Parsing Args =" + listOfArgs[i]);
                    listArgs.add(listOfArgs[i]);
                }
            } else {
                listArgs.add(sJavaOptions);
            }
        }

        // The common launcher options for this configuration; exportJPL changes some entries in
        // this array.
        String sJplCommand[] = JPRunner.getCommonOptionsArray(this, config, true);
        // The executable is looked up under the collected java-home, for example
        // <java-home>/bin/java on Unix or <java-home>\bin\java.exe elsewhere.
        String sJavaExecutable = OSUtilities.isUnix ? "bin/java" : "bin/java.exe";
        File fJavaExecutable = new File(sJavaHomePath, sJavaExecutable);

        // A missing executable ends activation before server.xml is written.
        if (fJavaExecutable.exists() && fJavaExecutable.isFile()) {
            IntegrationUtilities.LOG.info("Path to Java Executable :"
                + fJavaExecutable.getAbsolutePath());
        } else {
            throw new IntegrationException(ResourceManager
                .getString("Module.InvalidJavaErr")
                + fJavaExecutable.getAbsolutePath());
        }

        String sLauncherOut = exportJPL(fJavaExecutable, sJplCommand, listArgs);

        if (sLauncherOut == null) {
            IntegrationUtilities.LOG.info("JProbe jplauncher return value is null.");
            return false;
        }

        // Applies every NAME=VALUE pair of the launcher output to the environment and returns the
        // JPROBE_ENGINE_DIR value; without that entry activation fails.
        String sJProbeLibraryPath = setEnvironment(sLauncherOut);

        if (sJProbeLibraryPath == null) {
            throw new IntegrationException(ResourceManager.getString("Module.LauncherErr"));
        }

        IntegrationUtilities.LOG.info("JProbe Library Path :" + sJProbeLibraryPath);

        // The JPROBE_JVM_ARG_ values become the profiler's jvm-options, in launcher output order.
        Vector listSettings = extractJProbeJVMSettings(sLauncherOut);
        try {
            // server.bak is refreshed from server.xml before the edit is written and is marked for
            // deletion at JVM exit.
            IntegrationUtilities.copy(fServerXML, fServerBackup);
        } catch (IOException ioe) {
            IntegrationUtilities.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
            throw new IntegrationException("JPIEOpen4Write"
                + fServerBackup.getAbsolutePath());
        }
        fServerBackup.deleteOnExit();

        // Built as profiler > name "JProbe", enabled "true", native-library-path, then one
        // jvm-options child per launcher setting.
        Node nodeProfiler = doc.createElement(ELEMENT_PROFILER);

        Node nodeName = doc.createElement(ELEMENT_NAME);
        nodeName.setTextContent("JProbe");
        nodeProfiler.appendChild(nodeName);

        Node nodeEnabled = doc.createElement(ELEMENT_ENABLED);
        nodeEnabled.setTextContent("true");
        nodeProfiler.appendChild(nodeEnabled);

        // The engine directory from the launcher is passed with the install's bin directory to
        // getCanonicalPath, and the result becomes the native-library-path text.
        File fLibrary = new File(sJProbeLibraryPath);
        String sJProbeNativeLibraryPath = IntegrationUtilities.getCanonicalPath(new File(
            JPApplication.getJProbeInstallDirectory(), "bin"), fLibrary);

        Node nodeNativeLib = doc.createElement(ELEMENT_NATIVELIB);
        nodeNativeLib.setTextContent(sJProbeNativeLibraryPath);
        IntegrationUtilities.LOG.info("JProbe Native Library Path :" + sJProbeNativeLibraryPath);
        nodeProfiler.appendChild(nodeNativeLib);

        for (int i = 0; i < listSettings.size(); i++) {
            Node nodeJvmOptions = doc.createElement(ELEMENT_JVMOPTIONS);
            nodeJvmOptions.setTextContent((String) listSettings.elementAt(i));
            nodeProfiler.appendChild(nodeJvmOptions);
        }

        // Only the first jvm element is edited; the break below stops after it.
        NodeList nodeJvmArray2 = doc.getElementsByTagName(ELEMENT_JVM);
        for (int jvmIndex = 0; jvmIndex < nodeJvmArray2.getLength(); jvmIndex++) {
            Node nodeJvm = nodeJvmArray2.item(jvmIndex);
            if (nodeJvm.getNodeType() == Node.ELEMENT_NODE) {
                NodeList nodeTmpJvmArray = nodeJvm.getChildNodes();

                // Walked from the end, so removing a child from this live list skips no node.
                for (int tmpJvmChildIndex = nodeTmpJvmArray.getLength() - 1; tmpJvmChildIndex >= 0;
                    tmpJvmChildIndex--) {

                    Node nodeTmpJvmChild = nodeTmpJvmArray.item(tmpJvmChildIndex);

                    if (nodeTmpJvmChild.getNodeType() == Node.ELEMENT_NODE) {
                        if (nodeTmpJvmChild.getNodeName().equalsIgnoreCase(ELEMENT_JVMOPTIONS)) {
                            // remove all jvm-options except system properties.

                            String sTmpArgs = nodeTmpJvmChild
                                .getTextContent();
                            // Any option containing -D anywhere is kept, for example
                            // "-Dhttp.port=80"; all other jvm-options are dropped because the
                            // launcher now receives the collected ones.
                            if (sTmpArgs.startsWith("-D")
                                || sTmpArgs.contains("-D")) {
                                // keep options that set system properties.
                            } else {
                                IntegrationUtilities.LOG.info("JVM-Option removed :"
                                    + sTmpArgs);
                                nodeJvm.removeChild(nodeTmpJvmChild);
                            }
                        } else if (nodeTmpJvmChild.getNodeName().equalsIgnoreCase(ELEMENT_DEBUG)) {
                            String sTmpDebug = nodeTmpJvmChild.getTextContent();
                            // A debug element is removed only when its text is exactly "true",
                            // case-sensitive.
                            if (sTmpDebug.equals("true")) {
                                IntegrationUtilities.LOG.info("Debug-Option removed :"
                                    + sTmpDebug);
                                nodeJvm.removeChild(nodeTmpJvmChild);
                            }
                        } else if (nodeTmpJvmChild.getNodeName().equalsIgnoreCase(ELEMENT_PROFILER)) {
                            IntegrationUtilities.LOG.info("Previous profiler element removed :");
                            // Earlier profiler elements are removed so the edited jvm element ends
                            // with exactly one.
                            nodeJvm.removeChild(nodeTmpJvmChild);
                        }
                    }
                }

                // The new profiler element goes after all remaining children of the jvm element.
                nodeJvm.appendChild(nodeProfiler);

                bProfilerAdded = true;
                break;
            }
        }

        // register the shutdown hook that restores server.xml
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        // The shutdown hook is registered just before this write, so from here server.xml is
        // restored at JVM exit unless the runner thread removes the hook first.
        xmlFileUtil.writeXmlFile(doc, fServerXML);
        // The flag was false after a successful read, so true here can only come from a failed
        // write.
        if (xmlFileUtil.isParseError()) {
            throw new IntegrationException("JPIEOpen4Write" + fServerXML.getAbsolutePath());
        }
        // Stays false when the document has no jvm element; the file is still written in that
        // case.
        return bProfilerAdded;
    }

    /**
     * Wraps DOM reading and writing; the parseError flag is shared with the inner ErrorCatcher and
     * is never reset inside this class.
     */
    class XMLFileUtils {
        private boolean parseError = false;

        public XMLFileUtils() {
        }

        public boolean isParseError() {
            return parseError;
        }

        public void setParseError(boolean parseError) {
            this.parseError = parseError;
        }

        /**
         * Returns the parsed document, or null on a configuration, SAX or I/O failure. Recoverable
         * errors only set parseError, so callers must check isParseError even when a document
         * comes back.
         */
        public Document read(File fName) {

            InputStream is = null;
            try {
                is = new FileInputStream(fName);

                InputSource src = new InputSource(is);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Namespace awareness is on, but elements are later looked up by plain tag name.
                dbf.setNamespaceAware(true);
                DocumentBuilder db = null;

                try {
                    // do not resolve external entities or DTDs
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // If the parser does not support one of these features, setFeature throws
                    // ParserConfigurationException and read returns null.
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbf.setExpandEntityReferences(false);
                    db = dbf.newDocumentBuilder();
                } catch (ParserConfigurationException pce) {
                    IntegrationUtilities.LOG.log(Level.SEVERE, pce.getMessage(), pce);
                    return null;
                }

                // Installed before parsing so that error and fatalError reach the shared flag.
                db.setErrorHandler(new ErrorCatcher());
                return db.parse(src);
            } catch (SAXException e1) {
                IntegrationUtilities.LOG.severe("Bad XML File ="
                    + fName.getAbsolutePath());
                IntegrationUtilities.LOG.log(Level.SEVERE, e1.getMessage(), e1);

                return null;
            } catch (IOException e2) {
                IntegrationUtilities.LOG.severe("Missing XML File ="
                    + fName.getAbsolutePath());
                IntegrationUtilities.LOG.log(Level.SEVERE, e2.getMessage(), e2);
                return null;
            } finally {
                // The stream is closed on every path, and a close failure is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException exception) {
                    }
                }
            }
        }

        /**
         * Serializes the document with an identity Transformer onto the file, replacing its
         * contents; failures are logged and flag parseError instead of being thrown.
         */
        public void writeXmlFile(Document doc, File f) {
            try {
                DOMSource domSource = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(f);

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                // Output is indented, so the written file is re-serialized rather than
                // byte-identical to the original apart from the edit.
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");

                serializer.transform(domSource, streamResult);
            } catch (TransformerConfigurationException tce) {
                IntegrationUtilities.LOG.log(Level.SEVERE, tce.getMessage(), tce);
                // A write failure is only logged and flagged; editServerXML checks the flag after
                // writing and stops the activation.
                parseError = true;
            } catch (TransformerException te) {
                IntegrationUtilities.LOG.log(Level.SEVERE, te.getMessage(), te);
                parseError = true;
            }
        }

        /**
         * Warnings are logged only; errors and fatal errors also set the outer parseError flag.
         */
        class ErrorCatcher implements ErrorHandler {
            public void error(SAXParseException e) {

                IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
                parseError = true;
            }

            public void warning(SAXParseException e) {
                IntegrationUtilities.LOG.log(Level.WARNING, e.getMessage(), e);
            }

            public void fatalError(SAXParseException e) {

                IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
                parseError = true;
            }

        }
    }

    /**
     * Returns null; starting the server is handled by handleActivate's own thread.
     */
    public ModuleRunner getModuleRunner() {
        return null;
    }

    /**
     * Makes the given file readable, writable and executable by every user.
     */
    private static void updatePermission(File f, File sJProbeSettingsDir) {

        IntegrationUtilities.LOG.finest("Entering SJSWS7Module.updatePermission");

        int index = 0;
        String sChmodCmd[] = new String[3];

        // Fixed absolute chmod path, run with a three-element argument array so no shell is
        // involved.
        sChmodCmd[index++] = "/bin/chmod";
        sChmodCmd[index++] = "a+rwx";
        sChmodCmd[index++] = f.getAbsolutePath();

        // Runs in the given directory, which exportJPL sets to the file's parent directory.
        JPRunner.executeAndWait(sJProbeSettingsDir.getAbsolutePath(), sChmodCmd, true, true);

        IntegrationUtilities.LOG.finest("Leaving SJSWS7Module.updatePermission");
    }

    /**
     * Runs the launcher once with export flags and returns its standard output, which
     * setEnvironment and extractJProbeJVMSettings split on NUL characters. The caller's option
     * array is rewritten in place for -jp_input entries.
     */
    private String exportJPL(File javaExecutable, String sCommand[], Vector listArgs)
        throws IntegrationException {

        IntegrationUtilities.LOG.finest("Entering SJSWS7Module.exportJPL");

        File fTemp = null;

        String j2eeUsrDir = IntegrationUtilities.getJ2EEUserDirectory();
        // A fixed file name under the J2EE user directory is reused; an existing file is deleted
        // so createNewFile can succeed.
        fTemp = new File(j2eeUsrDir, "jp_temp_integration.jpl");
        try {
            if (fTemp.exists()) {
                fTemp.delete();
            }

            // A false result is thrown as a write error, while an IOException is only logged and
            // the launcher is still run.
            if (!(fTemp.createNewFile())) {
                throw new IntegrationException("JPIEOpen4Write" + fTemp.getAbsolutePath());
            }
            IntegrationUtilities.LOG.info("Temporary file for exporting JPL :"
                + fTemp.getAbsolutePath());
        } catch (IOException e) {
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
        }

        ArrayList listCommand = new ArrayList();
        // Launcher first, then the export flags: environment export, launcher exit value and the
        // temporary settings file.
        listCommand.add(Run.getLauncherCommand());
        listCommand.add("-jp_export_env=c"); //$NON-NLS-1$
        listCommand.add("-jp_exit_value=launcher"); //$NON-NLS-1$
        listCommand.add("-jp_export_settings=" + fTemp.getAbsolutePath()); //$NON-NLS-1$
        String sConnectionFileParam = "-jp_connection_file="; //$NON-NLS-1$

        for (int i = 0; i < sCommand.length; i++) {

            // Any exit-prompt option is replaced with never so the launcher cannot wait for input.
            if (sCommand[i].startsWith("-jp_exit_prompt=")) { //$NON-NLS-1$
                listCommand.add("-jp_exit_prompt=never"); //$NON-NLS-1$
            } else if (sCommand[i].startsWith(sConnectionFileParam + "\"")
                && sCommand[i].endsWith("\"")) {
                // Surrounding quotes are stripped: -jp_connection_file="/tmp/a.jpc" is passed as
                // -jp_connection_file=/tmp/a.jpc.
                listCommand
                    .add(sConnectionFileParam
                        + sCommand[i].substring(sConnectionFileParam.length() + 1, sCommand[i]
                            .length() - 1));
            } else {
                listCommand.add(sCommand[i]);
            }

            // This rewrite happens after the add above, so the launcher receives the original
            // -jp_input value and only the caller's array changes.
            if (sCommand[i].startsWith("-jp_input")) { //$NON-NLS-1$
                sCommand[i] = "-jp_input=" + fTemp.getAbsolutePath(); //$NON-NLS-1$
            }

            // Any connection-file option, quoted or not, triggers the permission change on Unix.
            if (sCommand[i].startsWith(sConnectionFileParam)) {

                if (OSUtilities.isUnix == true) {

                    // On Unix the connection file is made accessible to all users, using the value
                    // as added to the launcher command above, without quotes.
                    String sConnFile = ((String) listCommand.get(listCommand.size() - 1))
                        .substring(sConnectionFileParam.length());
                    File f = new File(sConnFile);
                    updatePermission(f, f.getParentFile());
                }
            }
        }

        // -jp_java is added only when the executable is a file; editServerXML has already checked
        // that.
        if (javaExecutable.isFile()) {
            listCommand.add("-jp_java=" + javaExecutable.getAbsolutePath());
        }

        // Server options, width flags and user options follow, in the order editServerXML
        // collected them.
        if (listArgs != null) {
            for (int i = 0; i < listArgs.size(); i++) {
                listCommand.add(listArgs.elementAt(i));
            }
        }

        JPRunner.UpdateJPL(fTemp.getAbsolutePath());

        // start process and wait for it to finish
        IntegrationUtilities.ProcOutput output = IntegrationUtilities.runProcessAndWait(
            (String[]) listCommand.toArray(new String[listCommand.size()]), fTemp.getParentFile(),
            true);

        // No output object and no standard output are both failures; the launcher's own error
        // message is used when present.
        if (output == null) {
            throw new IntegrationException(JPResourceManager.getInstance().getString(
                "JPIASLauncherError"));
        }

        if (output.stdout == null) // if errors occured
        {
            if (output.errorMessage == null) {
                throw new IntegrationException(JPResourceManager.getInstance().getString(
                    "JPIASLauncherError"));
            }
            throw new IntegrationException(output.errorMessage);
        }

        IntegrationUtilities.LOG.finest("Leaving SJSWS7Module.exportJPL");
        return output.stdout;
    }

    /**
     * Splits on NUL into NAME=VALUE entries, splitting each at its first '=' only:
     * "JPROBE_ENGINE_DIR=/a=b" gives the value "/a=b". Entries without '=' are skipped, every
     * other entry is set in the environment, and a repeated JPROBE_ENGINE_DIR keeps its last
     * value. Returns null when that name is absent.
     */
    private String setEnvironment(String outStr) {

        if (outStr == null) {
            return null;
        }

        IntegrationUtilities.LOG.info("Setting Environment variables :");
        String listNVpair[] = outStr.split("\0");
        String sJProbeLibraryPath = null;
        for (int i = 0; i < listNVpair.length; i++) {
            IntegrationUtilities.LOG.info(i + " :" + listNVpair[i]);
            String listNameValue[] = listNVpair[i].split("=", 2);
            if (listNameValue.length == 2) {
                if (listNameValue[0].equals("JPROBE_ENGINE_DIR")) {
                    sJProbeLibraryPath = listNameValue[1];
                }
                SystemInterface.setenv(listNameValue[0], listNameValue[1]);
            }
        }
        return sJProbeLibraryPath;
    }

    /**
     * Keeps the value after the first '=' of each NUL-separated entry containing JPROBE_JVM_ARG_
     * anywhere, in output order. Any exception is logged and the values collected so far are
     * returned, so the result is never null.
     */
    private Vector extractJProbeJVMSettings(String outStr) {

        Vector list = new Vector();

        try {

            if (outStr != null) {
                String listNVpair[] = outStr.split("\0");
                IntegrationUtilities.LOG.info("extract JVM setting from :");

                for (int i = 0; i < listNVpair.length; i++) {
                    if (listNVpair[i].indexOf("JPROBE_JVM_ARG_") > -1) {
                        IntegrationUtilities.LOG.info(i + " : " + listNVpair[i]);
                        String listNameValue[] = listNVpair[i].split("=", 2);
                        if (listNameValue.length == 2) {
                            list.add(listNameValue[1]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            IntegrationUtilities.LOG.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return list;
    }
}
