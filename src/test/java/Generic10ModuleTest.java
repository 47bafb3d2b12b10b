/*
 * Tests the generic module in two steps: its setup fields and its refusal of a configuration
 * without a main class, then an activation that writes jprobe.sh into the j2ee.user.dir folder and
 * starts FakeServer through the launcher. The marker file FakeServer writes is how the test learns
 * that the launched JVM ran and which options reached it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sitraka.integration.Configuration;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Generic10ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingMainClass() throws Exception
    {
        Generic10Module module = new Generic10Module();
        assertEquals("[home, joptions, mainclass, workingdir, classpath, jpl, param, jvm, close]", ModuleJob.fieldKeys(module));
        assertEquals("false^(ex. true or false)", module.getDefaultSetupValues()[0].get("close"));
        // Every value except the main class is given, so the refusal can only come from the
        // missing mainclass, and the expected text is the module's own message for that key.
        ModuleJob.assertRefused(module, "Module.ServerClass.NULL", "home", "/", "classpath", "/",
            "jpl", "a.jpl", "jvm", ModuleJob.JAVA);
    }

    @Test
    public void launchRunsTheMainClassThroughTheLauncher() throws Exception
    {
        Generic10Module module = new Generic10Module();
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        // The param value becomes FakeServer's first argument, which names the marker file it
        // writes.
        Configuration config = ModuleJob.configure(module, "home", tmp.getRoot().getPath(),
            "mainclass", "FakeServer", "classpath", ModuleJob.testClasses(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "joptions", "-Dgreeting=\"hello world\"", "param", marker.getPath());
        module.activate(config);

        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jprobe.sh"));
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath()));
        String ran = ModuleJob.awaitMarker(marker);
        // The quotes given in joptions must be used up by the shell, leaving the option whole with
        // its space as one JVM argument.
        assertTrue(ran, ran.contains("-Dgreeting=hello world"));
    }
}
