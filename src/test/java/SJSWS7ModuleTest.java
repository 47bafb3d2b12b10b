/*
 * Checks SJSWS7Module's fields and refusal, then activates it on an instance folder that holds a
 * server.xml with three jvm-options elements and a startserv script. The script copies the
 * server.xml it finds to server.xml.seen and starts java with the java-home and every jvm-options
 * value from that file. This lets the test compare what the server was started with against what
 * the file held at that moment. The assertions show the agent as a bootclasspath jvm-option, no -X
 * option before the profiler element, the original saved as server_jprobe_backup.xml, and
 * server.xml restored afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SJSWS7ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingStartScript() throws Exception
    {
        SJSWS7Module module = new SJSWS7Module();
        assertEquals("[instanceRoot, joptions, startup, jpl]", ModuleJob.fieldKeys(module));
        // joptions defaults to a single space before the caret.
        assertEquals(" ^(ex. -Xmx128m)", module.getDefaultSetupValues()[0].get("joptions"));
        // instanceRoot and jpl are set but no startup script is given.
        ModuleJob.assertRefused(module, "Module.ServerHome.NULL", "instanceRoot", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchPutsTheLauncherArgumentsIntoServerXmlAndStartsTheServer() throws Exception
    {
        File inst = tmp.newFolder("https-test");
        File marker = new File(tmp.getRoot(), "marker");
        // Two adjacent jvm-options: the second must be moved to the launcher as well.
        String xml = "<?xml version=\"1.0\"?>\n<server>\n  <jvm>\n    <java-home>" + System.getProperty("java.home")
            + "</java-home>\n    <jvm-options>-Xmx256m</jvm-options><jvm-options>-Xss2m</jvm-options>\n"
            + "    <jvm-options>-Dfoo=bar</jvm-options>\n  </jvm>\n</server>\n";
        // Kept so its text can be compared with the original once activate returns.
        File serverXml = ModuleJob.write(new File(inst, "config/server.xml"), xml);
        // The start script runs the java and the options that the edited server.xml names.
        File start = ModuleJob.write(new File(inst, "bin/startserv"), "x=$(dirname $0)/../config/server.xml\n"
            + "cp $x $x.seen\nexec \"$(grep -o '<java-home>[^<]*' $x | cut -c12-)/bin/java\""
            + " $(grep -o '<jvm-options>[^<]*' $x | cut -c14-) -cp " + ModuleJob.testClasses() + " FakeServer " + marker);
        ModuleJob.write(new File(inst, "bin/stopserv"), "");

        SJSWS7Module module = new SJSWS7Module();
        module.activate(ModuleJob.configure(module, "instanceRoot", inst.getPath(), "startup", start.getPath(),
            "jpl", tmp.newFile("s.jpl").getPath(), "joptions", "-Dgreeting=hello"));

        String ran = ModuleJob.awaitMarker(marker);
        // The process must see the bootclasspath option, the configured joptions and the non -X
        // option -Dfoo=bar together.
        assertTrue(ran, ran.contains("-Xbootclasspath/a:") && ran.contains("-Dgreeting=hello") && ran.contains("-Dfoo=bar"));
        String edited = ModuleJob.read(new File(inst, "config/server.xml.seen"));
        assertTrue(edited, edited.contains("<jvm-options>-Xbootclasspath/a:"));
        // No -X option, including the second of the two adjacent ones, may remain before
        // <profiler>; if no <profiler> element was written, indexOf gives -1 and substring throws.
        assertFalse(edited, edited.substring(0, edited.indexOf("<profiler>")).contains("-X"));
        // Both the backup and server.xml itself must equal the original text.
        assertEquals(xml, ModuleJob.read(new File(inst, "config/server_jprobe_backup.xml")));
        assertEquals(xml, ModuleJob.read(serverXml));
    }
}
