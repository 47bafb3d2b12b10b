/*
 * Checks Tomcat40Module's fields and its refusal of an empty param. It then activates the module
 * on a home whose catalina.sh prints its arguments and, when the first one is start, execs
 * $_RUNJAVA with the test's server class. Activation is expected to write jpCatalina.sh in the
 * j2ee.user.dir folder, which runs the launcher with the session file. The marker must show that
 * start was passed through and that joptions were applied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sitraka.integration.Configuration;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Tomcat40ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesEmptyArguments() throws Exception
    {
        Tomcat40Module module = new Tomcat40Module();
        assertEquals("[home, startup, jpl, param, joptions, jvm, close, base]", ModuleJob.fieldKeys(module));
        // startup defaults to plain catalina.sh, with no caret or hint.
        assertEquals("catalina.sh", module.getDefaultSetupValues()[0].get("startup"));
        // Every other required value is present, but param is an empty string, which is refused
        // under its own key.
        ModuleJob.assertRefused(module, "Module.StartupScript.Params.NULL", "home", "/", "jpl", "a.jpl",
            "jvm", ModuleJob.JAVA, "param", "");
    }

    @Test
    public void launchStartsTomcatThroughTheLauncher() throws Exception
    {
        Tomcat40Module module = new Tomcat40Module();
        File home = tmp.newFolder("tomcat");
        File marker = new File(tmp.getRoot(), "marker");
        // catalina.sh execs "$_RUNJAVA", so the marker appears only if the run sets that variable
        // to a java command.
        ModuleJob.write(new File(home, "bin/catalina.sh"), "#!/bin/sh\n# Tomcat 4.0\n"
            + "echo \"catalina $@\"\n"
            + "if [ \"$1\" = \"start\" ]; then\n"
            + "  exec \"$_RUNJAVA\" -cp " + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n"
            + "fi\n");
        File jpl = tmp.newFile("session.jpl");
        Configuration config = ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "joptions", "-Dgreeting=hello");
        module.activate(config);

        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jpCatalina.sh"));
        assertTrue(script, script.contains("JPROBE_OPTS=\"-jp_input=" + jpl.getPath()));
        // In the 4.0 script the launcher line uses exec, so the launcher replaces the shell rather
        // than running as its child.
        assertTrue(script, script.contains("exec \"$JPROBE_CMD\" $JPROBE_OPTS -cp "));
        String ran = ModuleJob.awaitMarker(marker);
        // start reaches the process after the marker path even though param was never set.
        assertTrue(ran, ran.contains("args=[" + marker + ", start]"));
        assertTrue(ran, ran.contains("-Dgreeting=hello"));
    }
}
