import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.klg.jprobe.integration.JPRunner;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebObjects53ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingLaunchScript() throws Exception
    {
        WebObjects53Module module = new WebObjects53Module();
        assertEquals("[startup, jpl, param, jvm]", ModuleJob.fieldKeys(module));
        assertTrue(((String) module.getDefaultSetupValues()[0].get("param")).startsWith(" ^(ex. -WOPort"));
        ModuleJob.assertRefused(module, "Module.StartupScript.NULL", "jpl", "a.jpl", "jvm", ModuleJob.JAVA);
    }

    @Test
    public void launchRunsTheApplicationsJavaThroughTheLauncher() throws Exception
    {
        WebObjects53Module module = new WebObjects53Module();
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        File app = ModuleJob.write(new File(tmp.getRoot(), "App.woa/App"), "#!/bin/sh\nJAVA_EXECUTABLE=java\n"
            + "exec ${JAVA_EXECUTABLE} -cp " + ModuleJob.testClasses() + " FakeServer \"$@\"\n");
        module.activate(ModuleJob.configure(module, "startup", app.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "param", marker.getPath()));

        String script = ModuleJob.read(new File(app.getParentFile(), "jpStartup"));
        assertTrue(script, script.contains("JAVA_EXECUTABLE=\"" + JPRunner.getRunCommand() + " -jp_input="
            + jpl.getPath() + " -jp_java=" + ModuleJob.JAVA + "\"\nexec ${JAVA_EXECUTABLE}"));
        assertTrue(ModuleJob.awaitMarker(marker).contains("args=[" + marker.getPath() + "]"));
    }

    /** Activates and returns the message it stops with. */
    private static String refusal(WebObjects53Module module, Configuration config)
    {
        try
        {
            module.activate(config);
            fail("activated");
        }
        catch (IntegrationException e)
        {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void activateRefusesAMissingJavaInItsOwnWordsAfterAnotherModulesTexts() throws Exception
    {
        WebObjects53Module module = new WebObjects53Module();
        Configuration config = ModuleJob.configure(module, "startup", "App", "jpl", "a.jpl", "jvm", "/no/bin/java");
        new WS50Module().getName();
        String message = refusal(module, config);
        assertEquals(ModuleJob.text(module, "Module.InvalidJava"), message);
    }

    @Test
    public void aLaunchScriptThatCannotBeOpenedLeavesTheApplicationsScriptClosed() throws Exception
    {
        WebObjects53Module module = new WebObjects53Module();
        File app = ModuleJob.write(new File(tmp.getRoot(), "App.woa/App"), "exec ${JAVA_EXECUTABLE}\n");
        new File(app.getParentFile(), "jpStartup").mkdir();
        assertEquals("JPIEOpen4WritejpStartup", refusal(module,
            ModuleJob.configure(module, "startup", app.getPath(), "jpl", "a.jpl", "jvm", ModuleJob.JAVA)));
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(app.getCanonicalPath(), fd.getCanonicalPath());
    }
}
