/*
 * Tests the module that starts a server through bin/run.sh: first its setup fields and its refusal
 * when no jvm is set. Then it activates against a fake run.sh that loops, restarting while the JVM
 * exits with status 10. The module should write bin/jprobe_.sh with the launcher in place of java
 * and the restart test turned into if false, so the server starts once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sitraka.integration.Configuration;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JBossTomcat30ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingJava() throws Exception
    {
        JBossTomcat30Module module = new JBossTomcat30Module();
        assertEquals("[home, startup, joptions, jpl, jvm, param, startupScript]", ModuleJob.fieldKeys(module));
        assertEquals("run.sh", module.getDefaultSetupValues()[0].get("startup"));
        // With only home and jpl given, the jvm field is unset, so the refusal comes from the
        // missing Java.
        ModuleJob.assertRefused(module, "Module.JavaVM.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchStartsJBossOnceThroughTheLauncher() throws Exception
    {
        JBossTomcat30Module module = new JBossTomcat30Module();
        File home = tmp.newFolder("jboss");
        File marker = new File(tmp.getRoot(), "marker");
        // The loop restarts on exit code 10, and its if line is the one the module must disable.
        ModuleJob.write(new File(home, "bin/run.sh"), "#!/bin/sh\n"
            + "JAVA=\"$JAVA_HOME/bin/java\"\n"
            + "while true; do\n"
            + "  $JAVA $JAVA_OPTS -cp " + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n"
            + "  JBOSS_STATUS=$?\n"
            + "  if [ $JBOSS_STATUS -eq 10 ]; then echo restart; else exit $JBOSS_STATUS; fi\n"
            + "done\n");
        File jpl = tmp.newFile("session.jpl");
        Configuration config = ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "joptions", "-Dgreeting=hello");
        module.activate(config);

        String script = ModuleJob.read(new File(home, "bin/jprobe_.sh"));
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath()));
        assertTrue(script, script.contains("  if false; then echo restart;"));
        String ran = ModuleJob.awaitMarker(marker);
        // The test does not give -c default; those arguments come from the module and are passed
        // to run.sh, which forwards them after the marker.
        assertTrue(ran, ran.contains("args=[" + marker + ", -c, default]"));
        assertTrue(ran, ran.contains("-Dgreeting=hello"));
    }
}
