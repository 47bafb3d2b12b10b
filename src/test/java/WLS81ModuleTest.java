import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.ModuleSetupDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WLS81ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingJavaExecutable() throws Exception
    {
        WLS81Module module = new WLS81Module();
        List<String> keys = new ArrayList<String>();
        for (ModuleSetupDescription field : module.getModuleSetupDescriptions())
            keys.add(field.key);
        assertEquals("[home, startup, param, jpl, joptions, jvm, close]", keys.toString());
        assertEquals("/usr/bea/weblogic81/samples/domains/examples/startExampleServer.sh", module.getDefaultSetupValues()[0].get("startup"));
        ModuleJob.assertRefused(module, "Module.JavaVM.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchValidatesTheOptionsAndStartsTheServerThroughTheLauncher() throws Exception
    {
        WLS81Module module = new WLS81Module();
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        module.activate(configure(module, marker, jpl, "-Dgreeting=\"hello world\""));

        File jpWLS = new File(tmp.getRoot(), "jpWLS.sh");
        String usr = ModuleJob.read(new File(tmp.getRoot(), "usrWebLogic.sh"));
        assertTrue(usr, usr.contains(". \"" + jpWLS.getPath() + "\" $*"));
        String script = ModuleJob.read(jpWLS);
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath()));
        String ran = ModuleJob.awaitMarker(marker);
        assertTrue(ran, ran.startsWith("args=[" + marker + "]") && ran.contains("-Dgreeting=hello world"));
    }

    @Test
    public void rejectedJavaOptionsStopBeforeTheServerStarts() throws Exception
    {
        WLS81Module module = new WLS81Module();
        File marker = new File(tmp.getRoot(), "marker");
        try
        {
            module.activate(configure(module, marker, tmp.newFile("session.jpl"), "-XX:+NoSuchOption"));
            fail("the bad Java option was accepted");
        }
        catch (IntegrationException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith(ModuleJob.text(module, "Module.JavaVMError0")));
        }
        assertFalse(marker.exists());
    }

    /** A domain script that calls the server script with its java line, and the values for them. */
    private Configuration configure(WLS81Module module, File marker, File jpl, String joptions) throws Exception
    {
        File home = tmp.getRoot();
        ModuleJob.write(new File(home, "startExamplesServer.sh"), ". ./startWebLogic.sh \"$@\"\n");
        ModuleJob.write(new File(home, "startWebLogic.sh"), "if [ -n \"$DEBUG\" ]; then\n  echo debugging\nfi\n"
            + "\"${JAVA_HOME}/bin/java\" -cp " + ModuleJob.testClasses() + " FakeServer " + marker + "\n");
        return ModuleJob.configure(module, "home", home.getPath(), "startup", new File(home, "startExamplesServer.sh").getPath(),
            "jpl", jpl.getPath(), "jvm", ModuleJob.JAVA, "joptions", joptions);
    }
}
