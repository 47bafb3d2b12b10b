/*
 * Checks WebObjects53Module's fields and its refusal when no launch script is given. It then
 * activates the module on App.woa/App, a script that sets JAVA_EXECUTABLE=java and execs it.
 * Activation is expected to write jpStartup next to that script, with JAVA_EXECUTABLE set to the
 * launcher command, the session file and the configured JVM. The marker shows that param reached
 * the process as its argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.klg.jprobe.integration.JPRunner;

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
        // param's default value is a space, with -WOPort examples in the hint.
        assertTrue(((String) module.getDefaultSetupValues()[0].get("param")).startsWith(" ^(ex. -WOPort"));
        // jpl and jvm are set but startup is not.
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
        // The launcher command comes from JPRunner.getRunCommand, and the exec line that follows
        // is kept, so it now runs the launcher.
        assertTrue(script, script.contains("JAVA_EXECUTABLE=\"" + JPRunner.getRunCommand() + " -jp_input="
            + jpl.getPath() + " -jp_java=" + ModuleJob.JAVA + "\"\nexec ${JAVA_EXECUTABLE}"));
        // param holds the marker path, and it is the only argument the process sees.
        assertTrue(ModuleJob.awaitMarker(marker).contains("args=[" + marker.getPath() + "]"));
    }
}
