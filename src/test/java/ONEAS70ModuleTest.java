/*
 * Tests the module that edits a server's server.xml so that the JVM starts with the launcher's
 * agent, starts the server through its startserv script, and then puts server.xml back. fakeHome
 * builds the server tree under the temporary root and returns the config folder and the start
 * script, which activate passes to the module as configDir and startup. The start script copies
 * server.xml as it sees it to edited.xml, so the launch test can check the edit after the file is
 * restored. A second test gives a java-home with no java in it and expects activation to stop with
 * the java-home message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sitraka.integration.IntegrationException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ONEAS70ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingConfigDir() throws Exception
    {
        ONEAS70Module module = new ONEAS70Module();
        assertEquals("[home, configDir, joptions, jpl, startup, param, tmpDir]", ModuleJob.fieldKeys(module));
        assertEquals(" ^(ex. -start|-i)", module.getDefaultSetupValues()[0].get("param"));
        // Only configDir is given, and it is empty, so the refusal names the missing config
        // folder.
        ModuleJob.assertRefused(module, "Module.ConfigDir.NULL", "configDir", "");
    }

    /**
     * A server home whose server.xml has this java-home and only plain jvm-options, which the module
     * moves into its own list, and a start script that starts FakeServer.
     */
    private File[] fakeHome(String javaHome) throws Exception
    {
        File root = tmp.getRoot();
        File config = new File(root, "as/domains/domain1/server1/config");
        File script = new File(root, "as/domains/domain1/server1/bin/startserv");
        new File(root, "as/bin").mkdirs();
        // Only java-home varies between the tests; a java-home without bin/java is how the second
        // test makes activation fail.
        String xml = "<server name=\"server1\">\n  <java-config java-home=\"" + javaHome + "\" server-classpath=\"/x\">\n"
            + "    <jvm-options>-Xmx256m</jvm-options>\n    <jvm-options>-XX:+UseSerialGC</jvm-options>\n  </java-config>\n</server>\n";
        ModuleJob.write(new File(config, "server.xml"), xml);
        // The fake start script starts the server with the jvm-options of the server.xml in place.
        ModuleJob.write(script, "#!/bin/sh\nx=" + config + "/server.xml\ncp $x " + root + "/edited.xml\n"
            + "exec " + ModuleJob.JAVA + " $(sed -n 's:.*<jvm-options>\\(.*\\)</jvm-options>.*:\\1:p' $x)"
            + " -cp " + ModuleJob.testClasses() + " FakeServer " + root + "/marker \"$@\"\n");
        // Index 0 is the config folder and index 1 the start script, the order activate reads them
        // in.
        return new File[] {config, script};
    }

    private void activate(File[] home) throws Exception
    {
        ONEAS70Module module = new ONEAS70Module();
        // param -start is passed to the start script, which forwards it to FakeServer after the
        // marker.
        module.activate(ModuleJob.configure(module, "home", new File(tmp.getRoot(), "as").getPath(),
            "configDir", home[0].getPath(), "jpl", tmp.newFile("s.jpl").getPath(), "startup", home[1].getPath(),
            "param", "-start", "tmpDir", tmp.getRoot().getPath()));
    }

    @Test
    public void launchEditsServerXmlAndStartsTheServerWithTheLauncherArguments() throws Exception
    {
        File[] home = fakeHome(System.getProperty("java.home"));
        String original = ModuleJob.read(new File(home[0], "server.xml"));
        String install = new File(System.getProperty("install.dir")).getAbsolutePath();
        activate(home); // returns after the module's 30-second wait and the restore of server.xml

        String xml = ModuleJob.read(new File(tmp.getRoot(), "edited.xml"));
        // The edited java-config gains a native library prefix pointing at the install's bin
        // folder.
        assertTrue(xml, xml.contains("native-library-path-prefix=\"" + install + "/bin\""));
        // The text null must not appear anywhere in the edited file.
        assertTrue(xml, !xml.contains("null"));
        // The boot classpath for jpagent.jar is written as a jvm-options line with the same
        // four-space indent as the existing ones.
        assertTrue(xml, xml.contains("    <jvm-options>-Xbootclasspath/a:" + install + "/lib/jpagent.jar</jvm-options>"));
        String ran = ModuleJob.awaitMarker(new File(tmp.getRoot(), "marker"));
        // The JVM got the added boot classpath, and -start reached FakeServer as an argument.
        assertTrue(ran, ran.contains("-Xbootclasspath/a:" + install + "/lib/jpagent.jar") && ran.contains("-start"));
        assertEquals(original, ModuleJob.read(new File(home[0], "server.xml")));
        // The backup next to server.xml also holds the original text.
        assertEquals(original, ModuleJob.read(new File(home[0], "server_jprobe_backup.xml")));
    }

    @Test
    public void aJavaHomeWithoutJavaStopsWithTheJavaHomeMessage() throws Exception
    {
        // nojdk is never created, so it has no bin/java.
        File[] home = fakeHome(new File(tmp.getRoot(), "nojdk").getPath());
        try
        {
            activate(home);
            fail("activated without a Java executable");
        }
        catch (IntegrationException e)
        {
            // The error is the bundle's java-home message alone, with no path added.
            assertEquals(ModuleJob.text(new ONEAS70Module(), "Module.JavaHomeErr"), e.getMessage());
        }
        assertTrue(!new File(home[0], "server_backup.xml").exists());
    }
}
