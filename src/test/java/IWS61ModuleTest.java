/*
 * Tests the web server module on a fake instance folder holding a config/server.xml, a start
 * script, and empty stop and reconfig scripts. Activation must edit server.xml so that the JVM
 * gets the launcher's boot classpath and the profiler element is switched off. It then starts the
 * instance and leaves server.xml as it was, with a backup copy beside it. The start script copies
 * the edited file to server.xml.seen while it runs, and that copy is the only view the test gets
 * of the edited state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IWS61ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingInstance() throws Exception
    {
        IWS61Module module = new IWS61Module();
        assertEquals("[home, joptions, instanceRoot, jpl, tmpDir]", ModuleJob.fieldKeys(module));
        assertEquals("/usr/sun/WebServer6.1^(ex. /usr/sun/WebServer6.1)", module.getDefaultSetupValues()[0].get("home"));
        ModuleJob.assertRefused(module, "Module.InstanceRoot.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchPutsTheLauncherArgumentsIntoServerXmlAndStartsTheServer() throws Exception
    {
        File inst = tmp.newFolder("https-test");
        File marker = new File(tmp.getRoot(), "marker");
        // The PROFILER element starts enabled so the test can see the module turn it off, and the
        // JVMOPTIONS text -Xmx128m must survive the edit.
        String xml = "<SERVER>\n  <JAVA javahome=\"" + System.getProperty("java.home") + "\" serverclass=\"x\">\n"
            + "    <JVMOPTIONS>-Xmx128m</JVMOPTIONS>\n    <PROFILER name=\"p\" enabled=\"on\">\n"
            + "    </PROFILER>\n  </JAVA>\n</SERVER>\n";
        File serverXml = ModuleJob.write(new File(inst, "config/server.xml"), xml);
        // The start script runs the java and the options that the edited server.xml names.
        ModuleJob.write(new File(inst, "start"), "x=$(dirname $0)/config/server.xml\ncp $x $x.seen\n"
            + "exec \"$(grep -o 'javahome=\"[^\"]*' $x | cut -c11-)/bin/java\" $(grep -o '<JVMOPTIONS>[^<]*' $x | cut -c13-)"
            + " -cp " + ModuleJob.testClasses() + " FakeServer " + marker);
        // Stop and reconfig are empty scripts, so only start does anything.
        ModuleJob.write(new File(inst, "stop"), "");
        ModuleJob.write(new File(inst, "reconfig"), "");

        IWS61Module module = new IWS61Module();
        module.activate(ModuleJob.configure(module, "home", tmp.getRoot().getPath(), "instanceRoot", inst.getPath(),
            "jpl", tmp.newFile("s.jpl").getPath(), "tmpDir", tmp.newFolder("t").getPath(), "joptions", "-Xss2m"));

        String ran = ModuleJob.awaitMarker(marker);
        // The options read back from the edited file carry the added boot classpath, the original
        // -Xmx128m and the configured joptions -Xss2m.
        assertTrue(ran, ran.contains("-Xbootclasspath/a:") && ran.contains("-Xmx128m") && ran.contains("-Xss2m"));
        String edited = ModuleJob.read(new File(inst, "config/server.xml.seen"));
        assertTrue(edited, edited.contains("<JVMOPTIONS>-Xbootclasspath/a:") && edited.contains("enabled=\"off\""));
        // Both the backup and the live server.xml equal the original text, so the edit is undone
        // after the start.
        assertEquals(xml, ModuleJob.read(new File(inst, "config/server_jprobe_backup.xml")));
        assertEquals(xml, ModuleJob.read(serverXml));
    }
}
