/*
 * Runs the same three tests on each module, built by name from the parameter rows. A row gives the
 * class name, the expected field keys, the default startup path, the domain script name and the
 * folder, empty or bin/, that holds startWebLogic.sh and the generated jpWLS.sh. The configure
 * helper writes a domain script that sources the server script, and a server script whose java
 * line runs the test's server class. The tests check the generated usrWebLogic.sh and jpWLS.sh and
 * the process arguments, and that a rejected Java option stops activate before the server starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** WLS81, WLS90 and WLPS81: the same jobs on each module's own domain layout. */
@RunWith(Parameterized.class)
public class WebLogicModulesTest
{
    /**
     * name = {0} labels each run with the module's class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> modules()
    {
        // WLPS81Module lists param last, and its domain script is startWebLogic.sh in the root,
        // while its server script sits under bin/.
        return Arrays.asList(new Object[][] {
            {"WLS81Module", "[home, startup, param, jpl, joptions, jvm, close]",
                "/usr/bea/weblogic81/samples/domains/examples/startExamplesServer.sh", "startExamplesServer.sh", ""},
            {"WLS90Module", "[home, startup, param, jpl, joptions, jvm, close]",
                "/usr/bea/weblogic90/samples/domains/wl_server/bin/startWebLogic.sh", "startWebLogic.sh", "bin/"},
            {"WLPS81Module", "[home, startup, jpl, joptions, jvm, close, param]",
                "/usr/bea/weblogic81/samples/domains/examples/startExamplesServer.sh", "startWebLogic.sh", "bin/"}});
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Module module;
    private final String keys;
    private final String defaultStartup;
    private final String domainScript;
    /**
     * Empty or bin/, placed before startWebLogic.sh and jpWLS.sh in their paths under the
     * temporary root.
     */
    private final String serverDir;

    public WebLogicModulesTest(String module, String keys, String defaultStartup, String domainScript, String serverDir)
        throws Exception
    {
        // Each row's class name carries no package, so it is loaded from the default package and
        // built with its no-argument constructor.
        this.module = (Module) Class.forName(module).newInstance();
        this.keys = keys;
        this.defaultStartup = defaultStartup;
        this.domainScript = domainScript;
        this.serverDir = serverDir;
    }

    @Test
    public void configureListsTheFieldsAndRefusesAMissingJavaExecutable() throws Exception
    {
        assertEquals(keys, ModuleJob.fieldKeys(module));
        assertEquals(defaultStartup, module.getDefaultSetupValues()[0].get("startup"));
        // jvm is not supplied.
        ModuleJob.assertRefused(module, "Module.JavaVM.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchValidatesTheOptionsAndStartsTheServerThroughTheLauncher() throws Exception
    {
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        // The joptions value has a quoted space, which must reach the process as one option.
        module.activate(configure(marker, jpl, "-Dgreeting=\"hello world\""));

        // jpWLS.sh is expected beside the server's startWebLogic.sh.
        File jpWLS = new File(tmp.getRoot(), serverDir + "jpWLS.sh");
        String usr = ModuleJob.read(new File(tmp.getRoot(), "usrWebLogic.sh"));
        // usrWebLogic.sh in the temporary root must source jpWLS.sh, quoted, with all its
        // arguments.
        assertTrue(usr, usr.contains(". \"" + jpWLS.getPath() + "\" $*"));
        String script = ModuleJob.read(jpWLS);
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath()));
        String ran = ModuleJob.awaitMarker(marker);
        // The process gets only the marker path as an argument, and the quoted joptions value as
        // the single option -Dgreeting=hello world.
        assertTrue(ran, ran.startsWith("args=[" + marker + "]") && ran.contains("-Dgreeting=hello world"));
    }

    @Test
    public void rejectedJavaOptionsStopBeforeTheServerStarts() throws Exception
    {
        File marker = new File(tmp.getRoot(), "marker");
        try
        {
            // -XX:+NoSuchOption is not a HotSpot option, so a JVM given it refuses to start, and
            // activate is expected to throw.
            module.activate(configure(marker, tmp.newFile("session.jpl"), "-XX:+NoSuchOption"));
            fail("the bad Java option was accepted");
        }
        catch (IntegrationException e)
        {
            // The message must start with the module's own Module.JavaVMError0 text, looked up
            // through ModuleJob.text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(ModuleJob.text(module, "Module.JavaVMError0")));
        }
        // No marker means the server script never reached its java line.
        assertFalse(marker.exists());
    }

    /** A domain script that calls the server script with its java line, and the values for them. */
    private Configuration configure(File marker, File jpl, String joptions) throws Exception
    {
        File home = tmp.getRoot();
        // The domain script sources the server script through ./, which resolves against the
        // working folder, so that folder must be home for the chain to run.
        ModuleJob.write(new File(home, domainScript), ". ./" + serverDir + "startWebLogic.sh \"$@\"\n");
        // The server script has a DEBUG branch before its java line, which runs
        // ${JAVA_HOME}/bin/java.
        ModuleJob.write(new File(home, serverDir + "startWebLogic.sh"), "if [ -n \"$DEBUG\" ]; then\n  echo debugging\nfi\n"
            + "\"${JAVA_HOME}/bin/java\" -cp " + ModuleJob.testClasses() + " FakeServer " + marker + "\n");
        // startup points at the domain script, and home is the temporary root.
        return ModuleJob.configure(module, "home", home.getPath(), "startup", new File(home, domainScript).getPath(),
            "jpl", jpl.getPath(), "jvm", ModuleJob.JAVA, "joptions", joptions);
    }
}
