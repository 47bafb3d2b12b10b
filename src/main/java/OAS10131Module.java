/*
 * Rewrites an application server's process-manager file, opmn.xml, so that one configured process
 * starts with extra Java options and a different java-bin, then puts the original file back.
 * getModuleSetupDescriptions and getDefaultSetupValues describe and seed the settings, and
 * createConfiguration checks them and normalises the timeout. activate hands off to
 * performIntegration, which checks the files, makes two backups and parses with schema validation
 * through XMLFileUtils. processDocument then edits the DOM, and the result is written back over
 * opmn.xml. A worker thread reloads the process manager, starts the process, restores the backup
 * and reloads again, with a shutdown hook that repeats the restore if the JVM exits first.
 */
import com.klg.jprobe.JPApplication;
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
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OAS10131Module extends Module {
	/**
	 * getName, getVisibleName, getModuleSetupDescriptions and createConfiguration load this bundle
	 * through the module loader before reading strings; performIntegration and processDocument
	 * read strings without loading it themselves.
	 */
	private static final String BUNDLE_NAME = "OAS10131Module";
	/**
	 * Relative to the configured home directory; java.io.File accepts these forward slashes on
	 * Windows as well.
	 */
	private static final String OPMN_XML_FILENAME = "opmn/conf/opmn.xml";
	/**
	 * The schema that opmn.xml is validated against while it is parsed; if it is absent,
	 * integration stops before any backup is made.
	 */
	private static final String OPMN_SCHEMA_FILENAME = "opmn/conf/opmn.xsd";
	// Name of temp backup that is restored after integration
	private static final String OPMN_BACKUP = "opmn/conf/opmn.bak";
	// Name of the backup kept in the product directory
	private static final String OPMN_JPRPBE_BACKUP = "opmn/conf/opmn_jprobe_backup.bak";
	/**
	 * Keys into the configuration map: S_GROUP and S_INSTANCE pick the ias-component and
	 * process-type ids in processDocument, and S_TIMEOUT feeds the start element's timeout.
	 */
	private static final String S_INSTANCE = "instance";
	private static final String S_GROUP = "group";
	private static final String S_TIMEOUT = "timeout";

	// XML parameter keys
	// Generic
	private final String P_JAVAOPT = "java-options";
	/**
	 * Ids of data elements inside the start-parameters category, compared case-insensitively.
	 */
	private final String P_JAVABIN = "java-bin";
	// OPMN Key Words
	private final String P_OC4J_BLOCK_START = "ias-component";
	/**
	 * Tag name of the per-process elements searched inside the matched ias-component.
	 */
	private final String P_PROCESS_END = "process-type";
	private final String P_CATEGORY_START = "category";
	private final String P_ID = "id";
	/**
	 * Id of the category whose data elements are rewritten.
	 */
	private final String P_START_PARAMS = "start-parameters";
	/**
	 * Attribute name on start elements, with the same text as S_TIMEOUT but used in the XML rather
	 * than as a setting key.
	 */
	private final String P_START_TIMEOUT = "timeout";

	/**
	 * Gets a user-readable name for this module.
	 * 
	 * @return The name of this module.
	 */
	public String getName() {
		// The same name is used as the module name of each Configuration and as the key for the
		// package filter in getDefaultSetupValues.
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.Name");
	}

	/**
	 * Gets the user-readable name for this module version.
	 * 
	 * @return the visible name for this module version.
	 */
	public String getVisibleName() {
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		return ResourceManager.getString("Module.VisibleName");
	}

	/**
	 * Indicates whether this module requires product installation directories to
	 * be configured in order to be installed.
	 * 
	 * @return <code>true</code> if installation requires existing product
	 *         directories.
	 * @see #getModuleSetupDescriptions()
	 *      */
	public boolean doProductInstallsExist() {
		// Always true, so a server home directory has to be configured before this module can be
		// set up.
		return true;
	}

	/**
	 * Returns a list of module setup descriptions that are required for this
	 * module to be configured.
	 * 
	 * @return An array of setup descriptions for this module.
	 * @see #doProductInstallsExist()
	 *      */
	public ModuleSetupDescription[] getModuleSetupDescriptions() {
		// Six entries whose keys match those read later through JPRunner.getValue; the CLASS_*
		// constant gives the kind of value each one takes.
		ModuleSetupDescription[] descriptions = new ModuleSetupDescription[6];
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		descriptions[0] = new ModuleSetupDescription("home", ResourceManager
				.getString("Module.ServerHome"), JPRunner.CLASS_DIRECTORY);
		descriptions[1] = new ModuleSetupDescription("joptions", ResourceManager
				.getString("Module.JavaVM.Params"), JPRunner.CLASS_STRING);
		descriptions[2] = new ModuleSetupDescription("jpl", ResourceManager
				.getString("Module.Settings"), JPRunner.CLASS_FILE);
		descriptions[3] = new ModuleSetupDescription(S_GROUP, ResourceManager
				.getString("Module.Group"), JPRunner.CLASS_STRING);
		descriptions[4] = new ModuleSetupDescription(S_INSTANCE, ResourceManager
				.getString("Module.Instance"), JPRunner.CLASS_STRING);
		descriptions[5] = new ModuleSetupDescription(S_TIMEOUT, ResourceManager
				.getString("Module.Timeout"), JPRunner.CLASS_STRING);
		return descriptions;
	}

	/**
	 * Returns default setup values for the default setup descriptions that are
	 * returned by {@link #getModuleSetupDescriptions()}.
	 * 
	 * @return A table of setup values.
	 *         */
	public HashMap[] getDefaultSetupValues() {
		// A single row of defaults, keyed like the setup descriptions plus classpath, help and an
		// optional filter.
		HashMap[] hs = new HashMap[1];
		hs[0] = new HashMap();
		// The timeout entries begin with the same numbers createConfiguration falls back to: 600
		// off Unix and 2400 on Unix.
		if (!OSUtilities.isUnix) {
			hs[0].put("home", " ^(ex. C:\\ora9ias)");
			hs[0].put(S_TIMEOUT, "600^(ex. 600)");
		} else {
			hs[0].put("home", " ^(ex. /workspace/ora9ias)");
			hs[0].put(S_TIMEOUT, "2400^(ex. 2400)");
		}
		hs[0].put("group", "default_group^(ex. default_group|myapp_group)");
		hs[0].put("instance", "home^(ex. home|OC4J_Demos)");
		hs[0].put("joptions", " ^(ex. -Xmx128m)");
		hs[0].put("classpath", " ^Additional classpath");
		hs[0].put("help", "OAS10131Module.html");
		// The filter is added only when the manager returns a non-null, non-empty string for this
		// module's name.
		String filter = PackageFilterManager.getInstance().getString(getName());
		if ((filter != null) && !"".equals(filter)) {
			hs[0].put("filter", filter);
		}
		return hs;
	}

	/**
	 * Creates a new deployment configuration for this module.
	 * 
	 * @param configName
	 *            The unique name for this deployment to be created.
	 * @param settings
	 *            User-specified settings for this deployment to be created.
	 * @return This settings argument.
	 * @exception IntegrationException
	 *                If an error occurs and no configuration was added by this
	 *                method.
	 */
	public Configuration createConfiguration(String configName, HashMap settings)
			throws IntegrationException {
		// A null or empty map is rejected before the bundle is loaded.
		if ((settings == null) || settings.isEmpty()) {
			throw new IntegrationException("JPIENoSetup");
		}
		ResourceManager.loadBundle(BUNDLE_NAME, getManagement()
				.getModuleLoader());
		// home, group, instance and jpl are required; timeout is optional and is handled below.
		JPRunner
				.checkNull("home", ResourceManager
						.getString("Module.ServerHome.NULL"), settings);
		JPRunner.checkNull("group", ResourceManager
				.getString("Module.Group.NULL"), settings);
		JPRunner.checkNull("instance", ResourceManager
				.getString("Module.Instance.NULL"), settings);
		JPRunner.checkNull("jpl", ResourceManager
				.getString("Module.Settings.NULL"), settings);
		// The map is edited in place and then passed to the new Configuration. For example, " 900
		// " is stored as "900", "abc" or "-5" raise the timeout error, and a missing or blank
		// value becomes "600" or "2400" depending on the platform.
		String timeout = (String) settings.get(S_TIMEOUT);
		String defTimeout;
		if (OSUtilities.isUnix) {
			defTimeout = "2400"; // 40 mins
		} else {
			defTimeout = "600"; // 10 mins
		}
		// Used only for the negative check; the stored setting stays a string.
		int time = 0;
		if ((timeout != null) && (timeout.trim().length() != 0)) {
			String timeoutVal = timeout.trim();
			try {
				time = Integer.parseInt(timeoutVal);
				settings.put(S_TIMEOUT, timeoutVal);
			} catch (NumberFormatException ne) {
				IntegrationUtilities.LOG.log(Level.SEVERE,
						ne.getMessage(), ne);
				IntegrationUtilities.LOG
						.info("Setting Time out value to :" + defTimeout);
				throw new IntegrationException(ResourceManager
						.getString("Module.TimaoutValueErr"));
			}
			if (time < 0) {
				throw new IntegrationException(ResourceManager
						.getString("Module.TimaoutValueErr"));
			}
		} else {
			settings.put(S_TIMEOUT, defTimeout);
		}
		return new Configuration(getName(), configName, settings);
	}

	/**
	 * Activates the specified configuration.
	 * 
	 * @param cfg
	 *            The deployment configuration.
	 * @exception IntegrationException
	 *                If the deployment could not be activated.
	 */
	public void activate(Configuration cfg) throws IntegrationException {
		// All of the work, including the background thread, happens in performIntegration.
		performIntegration(cfg);
	}

	/**
	 * Order matters: every check and both backups come before opmn.xml is modified, and a failure
	 * in parsing or in processDocument leaves the file on disk untouched.
	 */
	private void performIntegration(final Configuration fConfig)
			throws IntegrationException {
		IntegrationUtilities.LOG.finest("Entering "
				+ "OAS10131Module.performIntegration");
		// The home setting is required by createConfiguration, so it is present for configurations
		// created there.
		final File homeDir = new File(JPRunner.getValue(fConfig, "home"));
		if (!homeDir.exists()) {
			throw new IntegrationException("JPIEProductDir");
		}

		final File outputFile = new File(homeDir, OPMN_XML_FILENAME);
		final File schemaFile = new File(homeDir, OPMN_SCHEMA_FILENAME);
		final File jprobeBackupFile = new File(homeDir,
				OPMN_JPRPBE_BACKUP);
		// The back up file which will be restored after integration
		final File backupFile = new File(homeDir, OPMN_BACKUP);

		final boolean isUnix = OSUtilities.isUnix;
		// The stop-server warning is shown before any file is checked or changed.
		String msg = ResourceManager.getString("Module.StopSvrWarning");
		JPRunner.handleExceptionMsg(msg, 2);

		if (!outputFile.exists()) {
			throw new IntegrationException("JPIEMissingStart"
					+ outputFile.getAbsolutePath());
		}
		if (!schemaFile.exists()) {
			throw new IntegrationException("JPIEMissingStart"
					+ schemaFile.getAbsolutePath());
		}
		// On non-Unix the existence check looks for opmnctl.exe, while the commands and the error
		// message below use the path without an extension.
		final File opmnctlFile = new File(homeDir, "opmn/bin/opmnctl"
				+ (isUnix ? "" : ".exe"));
		final File opmnctl = new File(homeDir, "opmn/bin/opmnctl");
		if (!opmnctlFile.exists()) {
			throw new IntegrationException("JPIEMissingStart"
					+ opmnctl.getAbsolutePath());
		}

		try {
			// Take a back up of the original file in product Directory
			if (!jprobeBackupFile.exists()) {
				IntegrationUtilities.copyIfNotEmpty(outputFile,
						jprobeBackupFile);
			}
		} catch (Exception ce) {
			IntegrationUtilities.LOG.log(Level.SEVERE,
					ce.getMessage(), ce);
			throw new IntegrationException("JPIEOpen4Write"
					+ jprobeBackupFile.getAbsolutePath());
		}

		// check write permission for the xml file
		if (!outputFile.canWrite()) {
			throw new IntegrationException("JPIEOpen4Write" + outputFile);
		}

		try {
			// Take a back up of the original file
			// This is the backup that is restored
			IntegrationUtilities.copy(outputFile, backupFile);
		} catch (Exception ce) {
			IntegrationUtilities.LOG.log(Level.SEVERE,
					ce.getMessage(), ce);
			throw new IntegrationException("JPIEOpen4Write"
					+ backupFile.getAbsolutePath());
		}

		// Create the XML Utilities object
		XMLFileUtils xml = new XMLFileUtils();
		// parse and validate the file
		Document xmlDoc = xml.read(outputFile, schemaFile);
		// read returns a document even after validation errors and only sets the flag, so both
		// conditions are needed to reject an invalid file.
		if ((xmlDoc == null) || xml.isParseError()) {
			IntegrationUtilities.LOG.severe(ResourceManager
					.getString("Module.XMLError"));
			throw new IntegrationException(
					ResourceManager.getString("Module.XMLError"));
		}

		// Process the XML Document for integration
		processDocument(xmlDoc, fConfig, homeDir);
		// write the model to the file
		xml.writeXmlFile(xmlDoc, outputFile.getAbsolutePath());
		// A failed write puts the original back, and nothing is reloaded or started.
		if (xml.isParseError()) {
			try {
				IntegrationUtilities.copy(backupFile, outputFile);
			} catch (Exception ce) {
				IntegrationUtilities.LOG.log(Level.SEVERE, ce.getMessage(), ce);
			}
			throw new IntegrationException("JPIEOpen4Write" + outputFile.getAbsolutePath());
		}
		// The steps inside run in this order: register the hook, reload so the rewritten file
		// takes effect, start the process, remove the hook, restore the original file, then reload
		// again.
		final Thread thread = new Thread() {
			public void run() {
				IntegrationUtilities.LOG.finest("Entering "
						+ "OAS10131Module.Thread.run()");
				// Covers JVM exit between adding and removing the hook by doing the same restore
				// and reload as the end of run.
				final Thread shutdownHook = new Thread() {
					public void run() {
						try {
							IntegrationUtilities.LOG
									.fine("ShutdownHook---Restoring original server files.");
							// restore the backup file first
							try {
								IntegrationUtilities.copy(backupFile,
										outputFile);
								IntegrationUtilities.LOG
										.info("Restoring original opmn.xml file.");
								// The temporary backup is deleted only after the copy succeeds, so
								// a failed restore leaves it in place.
								backupFile.delete();
							} catch (Exception ce) {
								IntegrationUtilities.LOG
										.severe("Problem in restoring original opmn.xml file. Please see exception for details.");
								IntegrationUtilities.LOG.log(Level.SEVERE,
										ce.getMessage(), ce);
							}
							JPRunner.executeAndWait(homeDir.getAbsolutePath(),
									JPRunner.getCommandExecuteAndWait(opmnctl
											.getAbsolutePath(), "reload"), true,
									true);
							IntegrationUtilities.LOG
									.fine("ShutdownHook---Files are restored.");
						} catch (Exception ce) {
							IntegrationUtilities.LOG.log(Level.SEVERE,
									ce.getMessage(), ce);
						}
					}
				};
				// Add shutdown hook
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				// Command executeAndWait
				JPRunner.executeAndWait(homeDir.getAbsolutePath(),
						JPRunner.getCommandExecuteAndWait(opmnctl
								.getAbsolutePath(), "reload"), true, true);

				// Start the instances
				ArrayList alCmd = new ArrayList();
				// With group default_group and instance home this runs: opmnctl startproc
				// ias-component=default_group process-type=home.
				alCmd.add("startproc");
				alCmd.add("ias-component="
						+ JPRunner.getValue(fConfig, S_GROUP));
				alCmd.add("process-type="
						+ JPRunner.getValue(fConfig, S_INSTANCE));

				// In command-line mode startproc is awaited. Otherwise it is launched without
				// waiting, and the thread sleeps for Module.WaitTime milliseconds from the bundle
				// before restoring; an unparsable wait time is logged, and the restore then
				// follows without a pause.
				if (JPRunner.isCommandline()) {
					JPRunner.executeAndWait(homeDir.getAbsolutePath(),
							JPRunner.getCmdArrayAsArray(opmnctl
									.getAbsolutePath(), (String[]) alCmd
									.toArray(new String[alCmd.size()])), false,
							true);
				} else {
					JPRunner.execute(homeDir.getAbsolutePath(),
							JPRunner.getCmdArrayAsArray(opmnctl
									.getAbsolutePath(), (String[]) alCmd
									.toArray(new String[alCmd.size()])), false,
							false);
					// Sleep till the module server starts up
					try {
						long sleepTime = Long
								.parseLong(ResourceManager.getString(
										"Module.WaitTime").trim());
						IntegrationUtilities.LOG
								.fine("Sleep thread for time= " + sleepTime);
						sleep(sleepTime);
					} catch (Exception ce) {
						IntegrationUtilities.LOG.log(Level.SEVERE,
								ce.getMessage(), ce);
					}
				}

				// reverse effect
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
				// restore the backup file first
				try {
					// Same restore as the shutdown hook, now that the hook has been removed.
					IntegrationUtilities.copy(backupFile, outputFile);
					IntegrationUtilities.LOG
							.info("Restoring original opmn.xml file.");
					backupFile.delete();
				} catch (Exception ce) {
					IntegrationUtilities.LOG
							.severe("Problem in restoring original opmn.xml file. Please see exception for details.");
					IntegrationUtilities.LOG.log(Level.SEVERE,
							ce.getMessage(), ce);
				}

				// Command executeAndWait
				JPRunner.executeAndWait(homeDir.getAbsolutePath(),
						JPRunner.getCommandExecuteAndWait(opmnctl
								.getAbsolutePath(), "reload"), true, true);
				IntegrationUtilities.LOG.finest("Leaving "
						+ "OAS10131Module.Thread.run()");
			}
		};
		// give to a separate thread
		thread.start();
		// Only in command-line mode does the caller block until the thread has restored the file;
		// in other modes this method returns while the thread is still running. An interrupt ends
		// the wait silently.
		if (JPRunner.isCommandline()) {
			try {
				thread.join();
			} catch (InterruptedException ce) {
			}
		}
		IntegrationUtilities.LOG.finest("Leaving "
				+ "OAS10131Module.performIntegration");
	}

	/**
	 * Deactivates the specified configuration.
	 * 
	 * @param cfg
	 *            The deployment configuration.
	 * @exception IntegrationException
	 *                If the deployment could not be deactivated.
	 */
	public void deactivate(Configuration cfg) throws IntegrationException {
	}

	// Strip off " and replace with &quot;
	private static String replaceQuotes(String newVal) {
		// Each pass replaces the first remaining quote, and "&quot;" contains no quote, so the
		// loop ends: a"b"c becomes a&quot;b"c, then a&quot;b&quot;c.
		int pos = newVal.indexOf('"');
		while (pos >= 0) {
			newVal = newVal.substring(0, pos) + "&quot;"
					+ newVal.substring(pos + 1);
			pos = newVal.indexOf('"');
		}
		return newVal;
	}

	/**
	 * The inverse of replaceQuotes. For example, a&quot;b becomes a"b. The 6 is the length of
	 * "&quot;".
	 */
	private static String reverseQuotes(String newVal) {
		// Each pass turns the first "&quot;" into a quote character. A quote can never be part of
		// a new match, so each pass lowers the count by one.
		int pos = newVal.indexOf("&quot;");
		while (pos >= 0) {
			newVal = newVal.substring(0, pos) + "\"" + newVal.substring(pos + 6);
			pos = newVal.indexOf("&quot;");
		}
		return newVal;
	}

	/**
	 * Reroutes the {@link Module#getModuleRunner()} request to
	 * <code>null</code>.
	 * 
	 * @return <code>null</code>
	 *         
	 */
	public ModuleRunner getModuleRunner() {
		// No module runner is supplied; activation is driven through activate instead.
		return null;
	}

	/**
	 * @see Module#getMetadata()
	 *      
	 */
	public String[] getMetadata() {
		// Windows yields the single tag "tier1"; other platforms yield null.
		if (OSUtilities.isWindows) {
			return new String[] { "tier1" };
		}
		return null;
	}

	/**
	 * Finds the first ias-component whose id equals the group setting, ignoring case. Inside it,
	 * finds the first process-type whose id equals the instance setting and whose module-id is
	 * OC4J, then the first category with id start-parameters. It rewrites that category's
	 * java-options and java-bin data and the timeout of the process's start elements.
	 * getElementsByTagName searches all descendants, not only direct children.
	 */
	private void processDocument(Document xmlDoc, Configuration fConfig,
			final File fDirectory) throws IntegrationException {
		final boolean isUnix = OSUtilities.isUnix;
		// Search for the REQUIRED conditions
		boolean OC4JBlockFound = false;
		boolean processEndFound = false;
		boolean startParamsBlockFound = false;
		String gName = JPRunner.getValue(fConfig, S_GROUP);
		String pName = JPRunner.getValue(fConfig, S_INSTANCE);

		try {
			// Computed once before the search; any exception in here, including from this call, is
			// turned into the JPIENotModified error below.
			String[] javaOptions = JPRunner.getCommonOptionsArray(this,
					fConfig, isUnix);
			IntegrationUtilities.LOG.finer("Root Element ="
					+ xmlDoc.getDocumentElement().getNodeName());
			NodeList itemList = xmlDoc.getElementsByTagName("ias-component");
			for (int i = 0; i < itemList.getLength(); i++) {
				Node item = itemList.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					Element ocElement = (Element) item;
					String id = ocElement.getAttribute(P_ID);
					IntegrationUtilities.LOG
							.finer("ias-component List id=" + id);
					// Only the first matching group is used; later ones with the same id are
					// skipped.
					if (!OC4JBlockFound && id.equalsIgnoreCase(gName)) {
						OC4JBlockFound = true;
						// ****************************************************************
						NodeList processList = ocElement
								.getElementsByTagName(P_PROCESS_END);
						for (int j = 0; j < processList.getLength(); j++) {
							Node prItem = processList.item(j);
							if (prItem.getNodeType() == Node.ELEMENT_NODE) {
								Element procElement = (Element) prItem;
								String pId = procElement.getAttribute(P_ID);
								IntegrationUtilities.LOG
										.finer("process-type List id=" + pId);
								if (!processEndFound && pId.equalsIgnoreCase(pName)) {
									// check for component value
									String processModId = procElement.getAttribute("module-id");
									// A process-type with the right id but another module-id is
									// skipped, and the search goes on to the next one.
									if (!processModId.equalsIgnoreCase("OC4J")) {
										continue;
									}
									processEndFound = true;
									// ****************************************************************
									NodeList categoryList = procElement
											.getElementsByTagName(P_CATEGORY_START);
									for (int k = 0; k < categoryList.getLength(); k++) {
										Node cateItem = categoryList.item(k);
										if (cateItem.getNodeType() == Node.ELEMENT_NODE) {
											Element cateElement = (Element) cateItem;
											String cId = cateElement
													.getAttribute(P_ID);
											IntegrationUtilities.LOG
													.finer("category List id="
															+ cId);
											if (!startParamsBlockFound
													&& cId
															.equalsIgnoreCase(P_START_PARAMS)) {
												if (!startParamsBlockFound) {
													startParamsBlockFound = true;
													// *********************************************************************
													NodeList dataList = cateElement
															.getElementsByTagName("data");
													// The first pass only records existing values; if an
													// id occurs twice, the value of the later element
													// wins.
													boolean jOptionsFound = false;
													String autoJavaOpt = "";

													boolean javaBinFound = false;
													String autoJavaBin = "";

													for (int l = 0; l < dataList.getLength(); l++) {
														Node dataItem = dataList
																.item(l);
														if (dataItem
																.getNodeType() == Node.ELEMENT_NODE) {
															Element dataElement = (Element) dataItem;
															String dId = dataElement
																	.getAttribute(P_ID);
															IntegrationUtilities.LOG
																	.finer("data List id="
																			+ dId);
															if (dId
																	.equalsIgnoreCase(P_JAVAOPT)) {
																jOptionsFound = true;
																autoJavaOpt = dataElement
																		.getAttribute("value");
															} else if (dId
																	.equalsIgnoreCase(P_JAVABIN)) {
																javaBinFound = true;
																autoJavaBin = dataElement
																		.getAttribute("value");
															}
														}
													}
													// Missing entries are appended with just an id so
													// that the second pass gives them a value.
													if (!jOptionsFound) {
														IntegrationUtilities.LOG
																.finer("Adding java-option");
														Element subChild = xmlDoc
																.createElement("data");
														subChild
																.setAttribute(
																		P_ID,
																		P_JAVAOPT);
														cateElement
																.appendChild(subChild);
													}
													if (!javaBinFound) {
														IntegrationUtilities.LOG
																.finer("Adding java-bin");
														Element subChild = xmlDoc
																.createElement("data");
														subChild
																.setAttribute(
																		P_ID,
																		P_JAVABIN);
														cateElement
																.appendChild(subChild);
													}
													// Queried again so that the list includes any
													// elements appended above.
													dataList = cateElement
															.getElementsByTagName("data");
													for (int l = 0; l < dataList
															.getLength(); l++) {
														Node dataItem = dataList
																.item(l);
														if (dataItem
																.getNodeType() == Node.ELEMENT_NODE) {
															Element dataElement = (Element) dataItem;
															String dId = dataElement
																	.getAttribute(P_ID);
															IntegrationUtilities.LOG
																	.finer("updating data ID="
																			+ dId);
															// Every java-options entry in the category is
															// rewritten, and all of them get the same value.
															if (dId
																	.equalsIgnoreCase(P_JAVAOPT)) {
																// For example, with options [-a, -b], an existing
																// java-bin of /x/java, joptions -Xmx128m and an old
																// value of -Dfoo, the result is -a -b
																// -jp_java="/x/java" -Xmx128m -Dfoo. In command-line
																// mode an option starting with -jp_connection_file
																// is left out, but its separating space is still
																// added.
																StringBuffer javaOpt = new StringBuffer();
																for (int m = 0; m < javaOptions.length; m++) {
																	if (m != 0) {
																		javaOpt
																				.append(" ");
																	}
																	// skip the
																	// connection
																	// file option
																	// in command
																	// line mode
																	if (!JPRunner
																			.isCommandline()
																			|| !javaOptions[m]
																					.startsWith("-jp_connection_file")) {
																		javaOpt
																				.append(javaOptions[m]);
																	}
																}
																// append the
																// java path in
																// the java
																// option
																if (autoJavaBin
																		.length() > 0) {
																	// autoJavaBin was read in the first pass, so this is
																	// the server's java-bin value from before the
																	// rewrite below.
																	javaOpt
																			.append(" -jp_java=\""
																					+ autoJavaBin
																					+ "\"");
																	IntegrationUtilities.LOG
																			.info("Path to java executable in opmn.xml file ="
																					+ autoJavaBin);
																} else {
																	// Appending
																	// existing
																	// SERVER
																	// java path
																	// for java
																	// option
																	File javaLoc = new File(
																			fDirectory,
																			"jdk/bin/java"
																					+ (!isUnix ? ".exe"
																							: ""));
																	// The check includes .exe on non-Unix, but the
																	// recorded path has no extension. If no java is
																	// found, no -jp_java option is added.
																	if (javaLoc
																			.isFile()) {
																		javaLoc = new File(
																				fDirectory,
																				"jdk/bin/java");
																		IntegrationUtilities.LOG
																				.info("Path to java executable not in opmn.xml file ="
																						+ javaLoc
																								.getAbsolutePath());
																		javaOpt
																				.append(" -jp_java=\""
																						+ javaLoc
																								.getAbsolutePath()
																						+ "\"");
																	} else {
																		IntegrationUtilities.LOG
																				.info("Path to java executable does not exist");
																	}
																}
																// append other
																// JVM
																// parameters,
																// make sure
																// there is
																// whitespace
																// before it
																String jvmParams = JPRunner
																		.getValue(
																				fConfig,
																				"joptions");
																// A null or empty joptions setting adds nothing.
																if (jvmParams != null
																		&& !jvmParams
																				.equals("")) {
																	javaOpt
																			.append(" ");
																	javaOpt
																			.append(jvmParams);
																}
																// append
																// existing
																// java option
																// if any,
																// with JProbe
																// parameters
																// stripped
																javaOpt
																		.append(" ");
																// The space is appended even when there are no old
																// options, so the value can end with a trailing
																// space.
																if (!autoJavaOpt
																		.equals("")) {
																	IntegrationUtilities.LOG
																			.finer("java-options before strip value ="
																					+ autoJavaOpt);
																	autoJavaOpt = JPRunner
																			.stripJProbeParam(
																					autoJavaOpt,
																					fConfig);
																	IntegrationUtilities.LOG
																			.finer("java-options after strip value ="
																					+ autoJavaOpt);
																	javaOpt
																			.append(autoJavaOpt);
																}
																IntegrationUtilities.LOG
																		.finer("java-options new value ="
																				+ javaOpt
																						.toString());
																dataElement
																		.setAttribute(
																				"value",
																				javaOpt
																						.toString());
															} else if (dId
																	.equalsIgnoreCase(P_JAVABIN)) {
																// java-bin is pointed at bin/jplauncher under the
																// install directory, and the original java path is
																// carried in the java-options value built above as
																// -jp_java.
																File jploc = new File(
																		JPApplication
																				.getJProbeInstallDirectory(),
																		"bin/jplauncher");
																String newjavabinValue = jploc
																		.getAbsolutePath();
																IntegrationUtilities.LOG
																		.finer("java-bin new value ="
																				+ newjavabinValue);
																dataElement
																		.setAttribute(
																				"value",
																				newjavabinValue);
															}
														}
													}
													// *********************************************************************
												}

											}
										}
									}
									// ****************************************************************
									// update the timeout value
									NodeList startList = procElement
											.getElementsByTagName("start");
									// Every start element under the matched process gets the
									// configured timeout and retry="1". createConfiguration stores
									// a timeout on every path that returns, so the "600" fallback
									// applies only to configurations built elsewhere.
									for (int l = 0; l < startList.getLength(); l++) {
										Node sItem = startList.item(l);
										if (sItem.getNodeType() == Node.ELEMENT_NODE) {
											Element startElement = (Element) sItem;
											String timeOutValue = JPRunner
													.getValue(fConfig, S_TIMEOUT);
											String newVal = "600";// default 10
																	// mins.
											if (timeOutValue != null) {
												newVal = timeOutValue;
											}
											startElement.setAttribute(
													P_START_TIMEOUT, newVal);
											IntegrationUtilities.LOG
													.finer("Start Timeout value ="
															+ newVal);
											startElement.setAttribute("retry", "1");
										}
									}
									// ****************************************************************
								}
							}
						}
						// ****************************************************************
					}
				}
			}
		} catch (Exception ce) {
			IntegrationUtilities.LOG
					.severe("Problem in restoring original opmn.xml file. Please see exception for details.");
			IntegrationUtilities.LOG.log(Level.SEVERE,
					ce.getMessage(), ce);
			// The file is named under the home directory, with the separator between them.
			throw new IntegrationException("JPIENotModified"
					+ new File(fDirectory, OPMN_XML_FILENAME).getAbsolutePath());
		}
		// Process Results

		if (!OC4JBlockFound) {
			IntegrationUtilities.LOG.severe("'" + gName + "' "
					+ ResourceManager.getString("Module.GroupNameErr"));
			throw new IntegrationException("'" + gName + "' "
					+ ResourceManager.getString("Module.GroupNameErr"));
		}
		if (!processEndFound) {
			IntegrationUtilities.LOG.severe("'" + pName + "' "
					+ ResourceManager.getString("Module.InstanceNameErr"));
			throw new IntegrationException("'" + pName + "' "
					+ ResourceManager.getString("Module.InstanceNameErr"));
		}

		if (!startParamsBlockFound) {
			IntegrationUtilities.LOG.severe("'" + pName + "' "
					+ ResourceManager.getString("Module.StartParamsErr"));
			throw new IntegrationException("'" + pName + "' "
					+ ResourceManager.getString("Module.StartParamsErr"));
		}
	}

	/**
	 * One instance per integration run. Its parseError flag is shared by read, ErrorCatcher and
	 * writeXmlFile and is never reset except through the setter, so a check after writing also
	 * reflects earlier errors.
	 */
	class XMLFileUtils {
		private boolean parseError = false;

		/**
		 * Getter for property parseError.
		 * 
		 * @return Value of property parseError.
		 */
		public boolean isParseError() {
			return parseError;
		}

		/**
		 * Setter for property parseError.
		 * 
		 * @param parseError
		 *            New value of property parseError.
		 */
		public void setParseError(boolean parseError) {
			this.parseError = parseError;
		}

		/**
		 * Parses the given file and validates it against the given schema.
		 */
		public Document read(File src, File schemaFile) {
			// Fatal errors normally end in a SAXException and return null. Recoverable validation
			// errors only set parseError, and the parsed document is still returned.
			InputStream stream = null;
			try {
				stream = new FileInputStream(src);
				InputSource raw = new InputSource(stream);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// The JAXP schemaLanguage attribute needs a validating, namespace-aware factory.
				// If the factory does not support these attributes it throws
				// IllegalArgumentException, which is not caught here.
				factory.setValidating(true);
				factory.setNamespaceAware(true);
				factory
						.setAttribute(
								"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
								"http://www.w3.org/2001/XMLSchema");
				factory
						.setAttribute(
								"http://java.sun.com/xml/jaxp/properties/schemaSource",
								schemaFile.getAbsolutePath());

				DocumentBuilder parser = null;
				try {
					// do not resolve external entities
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
					factory.setExpandEntityReferences(false);
					parser = factory.newDocumentBuilder();
				} catch (ParserConfigurationException ce) {
					IntegrationUtilities.LOG.log(Level.SEVERE,
							ce.getMessage(), ce);
					return null;
				}

				// Routes validation errors to the flag instead of letting them be ignored by the
				// default handling.
				parser.setErrorHandler(new ErrorCatcher());
				return parser.parse(raw);
			} catch (SAXException ce) {
				IntegrationUtilities.LOG.severe("Bad XML File ="
						+ src.getAbsolutePath());
				IntegrationUtilities.LOG.log(Level.SEVERE,
						ce.getMessage(), ce);
				return null;
			} catch (IOException ce) {
				IntegrationUtilities.LOG.severe("Missing XML File ="
						+ src.getAbsolutePath());
				IntegrationUtilities.LOG.log(Level.SEVERE,
						ce.getMessage(), ce);
				return null;
			} finally {
				// The stream is closed on every path, and a failure to close is ignored.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ie) {
					}
				}
			}
		}

		/**
		 * An identity transformer serialises the whole DOM over the named file. A failure sets
		 * parseError instead of throwing, and the caller checks that flag.
		 */
		public void writeXmlFile(Document doc, String filename) {
			try {
				// Prepare the DOM document for writing
				DOMSource source = new DOMSource(doc);

				// Prepare the output file
				File file = new File(filename);
				StreamResult result = new StreamResult(file);
				// Write the DOM document to the file
				Transformer xformer = TransformerFactory.newInstance()
						.newTransformer();
				xformer.transform(source, result);
			} catch (TransformerConfigurationException ce) {
				IntegrationUtilities.LOG.log(Level.SEVERE,
						ce.getMessage(), ce);
				parseError = true;
			} catch (TransformerException ce) {
				IntegrationUtilities.LOG.log(Level.SEVERE,
						ce.getMessage(), ce);
				parseError = true;
			}
		}

		/**
		 * Errors and fatal errors set the outer parseError flag, while warnings are only logged.
		 */
		class ErrorCatcher implements ErrorHandler {
			private void message(String kind, SAXParseException err) {
				IntegrationUtilities.LOG.log(Level.SEVERE,
						err.getMessage(), err);
			}

			public void error(SAXParseException err) {
				message("ERROR", err);
				parseError = true;
			}

			public void warning(SAXParseException err) {
				IntegrationUtilities.LOG.log(Level.WARNING,
						err.getMessage(), err);
			}

			public void fatalError(SAXParseException err) {
				message("FATAL ERROR", err);
				parseError = true;
			}
		}
	}
}
