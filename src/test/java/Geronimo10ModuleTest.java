/*
 * Tests the module that starts a server through its start script: its setup fields and the refusal
 * of an empty script parameter come first. Then it activates against a fake home whose
 * bin/geronimo.sh runs FakeServer through a _RUNJAVA line. The module is expected to write
 * bin/jpStartup.sh with the launcher in place of that java. The marker shows that the server got
 * the default run argument and the quoted option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Geronimo10ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesMissingScriptArguments() throws Exception
    {
        Geronimo10Module module = new Geronimo10Module();
        assertEquals("[home, jpl, param, jvm, joptions]", ModuleJob.fieldKeys(module));
        assertEquals("run^(ex. run|start|jpda start)", module.getDefaultSetupValues()[0].get("param"));
        ModuleJob.assertRefused(module, "Module.StartupScript.Params.NULL", "home", "/", "jpl", "a.jpl",
            "jvm", ModuleJob.JAVA, "param", "");
    }

    @Test
    public void launchRewritesTheRunJavaLineAndStartsTheServer() throws Exception
    {
        File home = tmp.newFolder("geronimo");
        File marker = new File(tmp.getRoot(), "marker");
        // The fake script keeps the _RUNJAVA variable and an exec line, so the rewrite of the java
        // line can be checked and the script still starts FakeServer with the marker as its first
        // argument.
        ModuleJob.write(new File(home, "bin/geronimo.sh"), "#!/bin/sh\n_RUNJAVA=\"$JAVA_HOME/bin/java\"\n"
            + "exec \"$_RUNJAVA\" $JAVA_OPTS -cp " + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n");
        File jpl = tmp.newFile("session.jpl");
        Geronimo10Module module = new Geronimo10Module();
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "joptions", "-Dgreeting=\"hello world\""));

        String script = ModuleJob.read(new File(home, "bin/jpStartup.sh"));
        assertTrue(script, script.contains("exec " + new File("target/install/bin/jplauncher").getAbsolutePath()
            + " -jp_input=" + jpl.getPath()));
        String ran = ModuleJob.awaitMarker(marker);
        // No param is configured, so run comes from the module default seen in the first test,
        // passed after the marker.
        assertTrue(ran, ran.contains("args=[" + marker + ", run]") && ran.contains("-Dgreeting=hello world"));
    }
}
