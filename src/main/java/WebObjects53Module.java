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
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link com.sitraka.integration.Module}&nbsp;class
 * for WebObjects&nbsp;5.3.<p>
 *
 * Through this module, you can launch the WebObjects&nbsp;5.3
 * application.  Refer to the <code>WebObjects53Module.html</code>&nbsp;file
 * for information on how to use it.
 *
 * @see  Module
 */
public class WebObjects53Module extends Module {

    private static final String BUNDLE_NAME = "WebObjects53Module"; //$NON-NLS-1$

    /**
     * This is read once, when the class loads, and is shared by activate and filterFile.
     */
    private static boolean isUnix = OSUtilities.isUnix;

    /**
     * A unique name for this module type.
     *
     * @return  A unique name for this module type.
     */
    public String getName() {

        // The bundle is loaded before each lookup because getString reads from the loaded bundle.
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.Name"); //$NON-NLS-1$
    }

    /**
     * A user-friendly name for this module type.
     *
     * @return  A user-friendly name for this module type.
     */
    public String getVisibleName() {

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        return ResourceManager.getString("Module.VisibleName"); //$NON-NLS-1$
    }

    /**
     * This returns true, indicating that there are products to install.
     *
     * @return  the value <code>true</code>
     */
    public boolean doProductInstallsExist() {
        return true;
    }

    /**
     * Returns an array of {@link ModuleSetupDescription}
     * objects, indicating the fields for a user to complete when setting
     * up a configuration for this module.
     *
     * @return  An array of <code>ModuleSetupDescription</code> objects,
     *          indicating the fields for a user to complete when setting
     *          up a configuration for this module.
     */
    public ModuleSetupDescription[] getModuleSetupDescriptions() {

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        ArrayList result = new ArrayList();

        result.add(new ModuleSetupDescription("startup",
                ResourceManager.getString("Module.StartupScript"),
                JPRunner.CLASS_FILE));
        result.add(new ModuleSetupDescription("jpl",
                ResourceManager.getString("Module.Settings"),
                JPRunner.CLASS_FILE));
        result.add(new ModuleSetupDescription("param",
                ResourceManager.getString("Module.ScriptParams"),
                JPRunner.CLASS_STRING));
        result.add(new ModuleSetupDescription("jvm",
                ResourceManager.getString("Module.JavaVM"),
                JPRunner.CLASS_FILE));

        return (ModuleSetupDescription[])  result.toArray(new ModuleSetupDescription[0]);
    }

    /**
     * Returns an array (with one element) of default values for the fields
     * that you want to be pre-filled in a module setup page.
     *
     * @return  An array (with one element) of default values for the fields
     *          that you want to be pre-filled in a module setup page.
     */
    public HashMap []  getDefaultSetupValues() {

        // The one-element array holds one set of defaults. Each value starting with " ^(ex." is an
        // example hint, not a usable path. "jpl" has no default.
        HashMap defValues[] = new HashMap[1];
        defValues[0]= new HashMap();

        if (OSUtilities.isUnix) {
            defValues[0].put("startup",    //$NON-NLS-1$
                    " ^(ex. /System/Library/WebObjects/JavaApplications"+ //$NON-NLS-1$
                    "/[APPLICATION_NAME]wotaskd.woa/[APPLICATION_NAME]wotaskd)"); //$NON-NLS-1$
            defValues[0].put("jvm",       //$NON-NLS-1$
                    " ^(ex. /System/Library/Frameworks/JavaVM.framework/Versions"+ //$NON-NLS-1$
                    "/1.5.0/Home/bin/java)"); //$NON-NLS-1$
        } else {
            defValues[0].put("startup",  //$NON-NLS-1$
                    " ^(ex. C:\\WebObjects\\[APPLICATION_NAME]wotaskd.woa"+ //$NON-NLS-1$
                    "\\[APPLICATION_NAME]wotaskd.cmd)"); //$NON-NLS-1$
            defValues[0].put("jvm",     //$NON-NLS-1$
                    " ^(ex. C:\\jdk1.5.0\\bin\\java.exe)"); //$NON-NLS-1$
        }

        defValues[0].put("param", //$NON-NLS-1$
                " ^(ex. -WOPort 8888 | -DWOAllowsConcurrentRequestHandling=true)"); //$NON-NLS-1$
        defValues[0].put("help", "WebObjects53Module.html"); //$NON-NLS-1$ //$NON-NLS-2$

        String packageFilter = PackageFilterManager.getInstance().getString(getName());
        // A filter is offered only when one is stored for this module name and is not empty.
        if ((packageFilter!=null) && (!packageFilter.equals("")))
            defValues[0].put("filter", packageFilter); //$NON-NLS-1$

        return defValues;
    }

    /**
     * Creates and returns a {@link Configuration}&nbsp;object for use with
     * a particular application, as defined by the supplied parameters.
     *
     * @param  configName  The name of the configuration.
     * @param  values      A HashMap containing values keyed by the keywords
     *                     specified by the ModuleSetupDescription for the
     *                     module.
     *
     * @return  A <code>Configuration</code> object for use with a
     *          particular application, as defined by the supplied
     *          parameters.
     *
     * @throws  IntegrationException  If no values are given or a required
     *                                value is missing.
     */
    public Configuration createConfiguration(String configName, HashMap values)
            throws IntegrationException {

        // Null and empty maps are rejected before the bundle is loaded. The missing-value messages
        // below need that bundle.
        if ( values==null || values.isEmpty() ) {
            throw new IntegrationException("JPIENoSetup"); //$NON-NLS-1$
        }

        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());
        // "param" is not checked, so script parameters are optional.
        JPRunner.checkNull("startup", ResourceManager.getString("Module.StartupScript.NULL"), values); //$NON-NLS-1$ //$NON-NLS-2$
        JPRunner.checkNull("jpl", ResourceManager.getString("Module.Settings.NULL"), values); //$NON-NLS-1$ //$NON-NLS-2$
        JPRunner.checkNull("jvm", ResourceManager.getString("Module.JavaVM.NULL"), values); //$NON-NLS-1$ //$NON-NLS-2$

        return new Configuration(getName(), configName, values);
    }

    /**
     * The action to perform immediately before an application to be
     * profiled is started.
     *
     * @param  config  The configuration that defines what application will
     *                 be started.
     *
     * @throws  IntegrationException  If something (e.g. missing&nbsp;or
     *                                invalid path) makes the
     *                                specified module fail to be activated.
     */
    public void activate(Configuration config) throws IntegrationException {

        File appDir;
        File appTemp;

        IntegrationUtilities.LOG.finest("Entering WebObjects53Module.activate()"); //$NON-NLS-1$
        ResourceManager.loadBundle(BUNDLE_NAME, getManagement().getModuleLoader());

        // This runs before any check, so it also runs when activation later fails.
        IntegrationUtilities.ConstructOriginalEnvironment();

        // check the given Java VM exists
        File java = new File( (String) config.getSetupValues().get("jvm") ); //$NON-NLS-1$
        if ( ! java.isFile() ) {
            throw new IntegrationException( ResourceManager.getString( "Module.InvalidJava")); //$NON-NLS-1$
        }

        // check the startup script exists
        File script = new File( (String)config.getSetupValues().get("startup") ); //$NON-NLS-1$
        // Existence is checked before isFile so a missing path and a directory get different
        // errors.
        if ( !script.exists() ) {
            throw new IntegrationException( "JPIEMissingStart" + //$NON-NLS-1$
                config.getSetupValues().get("startup")); //$NON-NLS-1$
        } else if (!script.isFile()) {
            throw new IntegrationException( ResourceManager.getString( "Module.InvalidDirectory")); //$NON-NLS-1$
        }

        // get working directory : the directory of the startup script
        appDir = script.getAbsoluteFile().getParentFile();
        if (!appDir.exists()) {
            throw new IntegrationException( "JPIEMissingStart" + //$NON-NLS-1$
                config.getSetupValues().get("startup")); //$NON-NLS-1$
        }

        // create jpStartup script.
        String extension = isUnix ? "" : ".cmd"; //$NON-NLS-1$ //$NON-NLS-2$
        appTemp = new File(appDir, "jpStartup"+extension); //$NON-NLS-1$
        boolean modified = false;
        // jpStartup is written in the same directory as the startup script, and that directory is
        // also the working directory for execute. Relative paths inside the script therefore
        // resolve as they would for the original.
        try {
                modified = filterFile(script, appTemp, config);
        } catch (IOException e) {
            appTemp.delete();
            IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new IntegrationException( "JPIEOpen4Write" + appTemp.getName()); //$NON-NLS-1$
        } catch (Exception e) {
                appTemp.delete();
                IntegrationUtilities.LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new IntegrationException( "JPIENotModified" + appTemp.getName()); //$NON-NLS-1$
        }

        // A copy with no matching launch line would start the application without the runner, so
        // it is refused.
        if (!modified) {
            throw new IntegrationException( "JPIENotModified" + appTemp.getName()); //$NON-NLS-1$
        }

        // Permissions are updated only after filterFile has written and closed the file.
        JPRunner.updatePermission(appTemp,appDir);
        JPRunner.execute( appDir.getAbsolutePath(),
                      JPRunner.getCmdStringAsArray(appTemp.getAbsolutePath(), JPRunner.getValue(config,"param")), //$NON-NLS-1$
                      false);

        IntegrationUtilities.LOG.finest("Leaving WebObjects53Module.activate()"); //$NON-NLS-1$
    }


    /**
     * The action to perform immediately after an application to be
     * profiled is started. This module does nothing here.
     *
     * @param  config  The configuration that defined what application
     *                 was started.
     *
     * @throws  IntegrationException  Not thrown by this module.
     */
    public void deactivate(Configuration config) throws IntegrationException {
        // nothing
    }

    /**
     * There is no runner object; activate launches the process itself through JPRunner.execute.
     */
    public ModuleRunner getModuleRunner() {
        return null;
    }

    /**
     * read file <code>fileIn</code>
     * and write it in <code>fileOut</code>,
     * inserting before each line that runs the Java executable a line
     * that sets the executable variable to the java runner command.
     *
     * @param fileIn Input file to read
     * @param fileOut Output file to create
     * @param config Module configuration used to build the runner options
     * @return true if the output is modified
     */
    private boolean filterFile(File fileIn, File fileOut, Configuration config)
    throws Exception  {
        BufferedReader in = null;
        BufferedWriter out = null;
        boolean modified = false;

        IntegrationUtilities.LOG.info("Path of JProbe Script File :"+fileOut.getAbsolutePath()); //$NON-NLS-1$
        // The options are trimmed so no stray blanks sit just inside the closing quote. The
        // inserted line reads VAR="<run command> <options>".
        String cmd = JPRunner.getCommonOptions(this,config,true).trim();
        // On Unix the match may sit anywhere in the line, for example inside an if branch. On
        // Windows it must start the line, with only leading whitespace allowed. A script with no
        // match gives modified == false, and activate rejects it.
        String pattern = isUnix ? "exec\\s+\\$\\{JAVA_EXECUTABLE\\}" : "^\\s*call\\s+%JAVAEXE%"; //$NON-NLS-1$ //$NON-NLS-2$

        in = new BufferedReader(new FileReader(fileIn));
        try {
            out = new BufferedWriter(new FileWriter(fileOut));

            Pattern p = Pattern.compile(pattern);
            String currentLine = null;

            // Every input line is copied unchanged, after any line inserted for it. readLine drops the
            // original line endings and newLine writes the platform separator, so a script is
            // rewritten with the local line ending.
            while ( (currentLine = in.readLine())!=null) {
                Matcher m = p.matcher(currentLine);
                // The assignment goes directly above the exec or call line. The original launch line
                // then expands the variable to the runner instead of the plain Java executable. Every
                // matching line gets its own copy of the assignment.
                if (m.find()) {
                    modified = true;
                    // build the line that sets the Java executable variable
                    StringBuffer outString = new StringBuffer();
                    if (isUnix) {
                        outString.append("JAVA_EXECUTABLE=\""); //$NON-NLS-1$
                    } else {
                        outString.append("set JAVAEXE=\""); //$NON-NLS-1$
                    }
                    outString.append(JPRunner.getRunCommand());
                    outString.append(" "); //$NON-NLS-1$

                    StringBuffer param = new StringBuffer();
                    // escape quotes and parentheses, important for sh script
                    if (isUnix) {
                        char [] car = cmd.toCharArray();
                        for (int i=0; i < cmd.length(); i++) {
                            if ( (car[i] == '"') || (car[i] == '(') || (car[i] == ')') ) {
                                param.append("\\"); //$NON-NLS-1$
                            }
                            param.append(car[i]);
                        }
                    } else {
                        param.append(cmd);
                    }
                    outString.append(param.toString());

                    outString.append("\""); //$NON-NLS-1$
                    out.write(outString.toString());
                    out.newLine();
                }
                out.write(currentLine);
                out.newLine();
            }
        } finally {
            // close the streams
            if (out != null)
                out.close();
            in.close();
        }

        return modified;
    }

}
