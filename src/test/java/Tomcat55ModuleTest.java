/*
 * Checks Tomcat55Module's fields and its refusal when no jpl is given. It then activates the
 * module on a home whose catalina.sh only echoes for run; for start it logs in the background and
 * execs $_RUNJAVA with $JAVA_OPTS. Activation is expected to write jpCatalina.sh in the
 * j2ee.user.dir folder with a launcher line carrying the session file. The marker must show that
 * start was passed and that joptions arrived through the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sitraka.integration.Configuration;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Tomcat55ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingSettingsFile() throws Exception
    {
        Tomcat55Module module = new Tomcat55Module();
        assertEquals("[home, startup, jpl, param, joptions, jvm, close, base]", ModuleJob.fieldKeys(module));
        // param defaults to start; the hint lists the other catalina.sh commands.
        assertEquals("start^(ex. ant|env|jspc|run|start|stop)", module.getDefaultSetupValues()[0].get("param"));
        // jpl is not supplied.
        ModuleJob.assertRefused(module, "Module.Settings.NULL", "home", "/", "jvm", ModuleJob.JAVA);
    }

    @Test
    public void launchStartsTomcatThroughTheLauncher() throws Exception
    {
        Tomcat55Module module = new Tomcat55Module();
        File home = tmp.newFolder("tomcat");
        File marker = new File(tmp.getRoot(), "marker");
        // For start the script appends to logs/catalina.out under $CATALINA_BASE in the
        // background, then execs $_RUNJAVA with $JAVA_OPTS and the arguments.
        ModuleJob.write(new File(home, "bin/catalina.sh"), "#!/bin/sh\n# Tomcat 5.5\n"
            + "if [ \"$1\" = \"run\" ]; then\n"
            + "  echo run\n"
            + "elif [ \"$1\" = \"start\" ]; then\n"
            + "  echo start >> \"$CATALINA_BASE\"/logs/catalina.out 2>&1 &\n"
            + "  exec \"$_RUNJAVA\" $JAVA_OPTS -cp " + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n"
            + "fi\n");
        File jpl = tmp.newFile("session.jpl");
        Configuration config = ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "joptions", "-Dgreeting=hello");
        module.activate(config);

        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jpCatalina.sh"));
        assertTrue(script, script.contains("JPROBE_OPTS=\"-jp_input=" + jpl.getPath()));
        // Unlike the Tomcat 4.0 script, the launcher line here starts its own line with no exec.
        assertTrue(script, script.contains("\n\"$JPROBE_CMD\" $JPROBE_OPTS -cp "));
        String ran = ModuleJob.awaitMarker(marker);
        // The marker path comes first, then start from the default param.
        assertTrue(ran, ran.contains("args=[" + marker + ", start]"));
        assertTrue(ran, ran.contains("-Dgreeting=hello"));
    }
}
