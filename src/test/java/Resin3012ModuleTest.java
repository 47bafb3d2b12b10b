/*
 * Checks Resin3012Module in three ways. The first test checks its setup fields and that it refuses
 * an incomplete configuration. The second runs a full activate, which writes jprobe.sh into the
 * j2ee.user.dir folder and starts a process whose command line is read back from a marker file.
 * The third points j2ee.user.dir at a folder whose jprobe.sh is a link into a folder that does not
 * exist, so the script cannot be opened for writing and activate must throw. That test changes the
 * system property only for its own run and puts it back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sitraka.integration.IntegrationException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Resin3012ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingSettingsFile() throws Exception
    {
        Resin3012Module module = new Resin3012Module();
        // The expected string fixes both the set of keys and their order.
        assertEquals("[home, joptions, jpl, param, jvm, classpath, close]", ModuleJob.fieldKeys(module));
        // A default packs a value and a hint separated by a caret; here the value is false.
        assertEquals("false^(ex. true or false)", module.getDefaultSetupValues()[0].get("close"));
        // Only home and jvm are supplied, with no jpl, so the refusal is expected under the key
        // Module.Settings.NULL.
        ModuleJob.assertRefused(module, "Module.Settings.NULL", "home", "/", "jvm", ModuleJob.JAVA);
    }

    @Test
    public void launchWritesTheScriptAndStartsResinThroughTheLauncher() throws Exception
    {
        File home = tmp.newFolder("resin");
        // Creates lib/resin.jar, the path that the CLASSPATH line of the script is expected to
        // name.
        ModuleJob.write(new File(home, "lib/resin.jar"), "");
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        Resin3012Module module = new Resin3012Module();
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "classpath", ModuleJob.testClasses(), "param", marker.getPath()));

        // This test leaves j2ee.user.dir unchanged, so the script is read from the folder that
        // property already names.
        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jprobe.sh"));
        assertTrue(script, script.contains("CLASSPATH=$CLASSPATH:$SERVER_DIR/lib/resin.jar\n"));
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath()));
        // param carries the marker path to the started process, and the text read back must show
        // resin.home set to the home folder.
        String ran = ModuleJob.awaitMarker(marker);
        assertTrue(ran, ran.contains("-Dresin.home=" + home.getPath()));
    }

    /** A script that cannot be created (here a dangling link in its place) stops activate. */
    @Test
    public void aScriptThatCannotBeCreatedStopsActivate() throws Exception
    {
        File home = tmp.newFolder("resin");
        new File(home, "lib").mkdir();
        File user = tmp.newFolder("user");
        // The folder none under the temporary root is never created, so the link dangles and
        // opening jprobe.sh for writing fails.
        Files.createSymbolicLink(new File(user, "jprobe.sh").toPath(), new File(tmp.getRoot(), "none/x").toPath());
        Resin3012Module module = new Resin3012Module();
        // setProperty returns the previous value, which the finally block restores.
        String saved = System.setProperty("j2ee.user.dir", user.getPath());
        try
        {
            module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", "a.jpl", "jvm", ModuleJob.JAVA));
            org.junit.Assert.fail("activate went on without its script");
        }
        catch (IntegrationException e)
        {
            // The expected message is the key JPIEOpen4Write followed directly by the script name,
            // with no separator.
            assertEquals("JPIEOpen4Writejprobe.sh", e.getMessage());
        }
        finally
        {
            System.setProperty("j2ee.user.dir", saved);
        }
    }
}
