/*
 * Tests the module that runs oc4j.jar with -jar under the launcher. The launch test builds an
 * oc4j.jar in the server home whose manifest main class is FakeServer and which holds FakeServer's
 * compiled class, so running the jar writes the marker named by param. It then checks the
 * jprobe.sh line and that the server got the marker as its only argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OC4J1013ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingJava() throws Exception
    {
        OC4J1013Module module = new OC4J1013Module();
        assertEquals("[home, joptions, jpl, param, jvm, classpath, close]", ModuleJob.fieldKeys(module));
        // The jvm default has a space before the example, and configuring without a jvm is
        // refused.
        assertEquals(" ^(ex. /usr/jdk1.4.2/bin/java)", module.getDefaultSetupValues()[0].get("jvm"));
        ModuleJob.assertRefused(module, "Module.JavaVM.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchRunsOc4jJarThroughTheLauncher() throws Exception
    {
        OC4J1013Module module = new OC4J1013Module();
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        // oc4j.jar in j2ee/home, its main class the fake server.
        File home = new File(tmp.getRoot(), "oc4j/j2ee/home");
        home.mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "FakeServer");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "oc4j.jar")), manifest);
        jar.putNextEntry(new JarEntry("FakeServer.class"));
        // The class bytes are copied from the test classes folder, so the jar runs FakeServer on
        // its own.
        jar.write(Files.readAllBytes(new File(ModuleJob.testClasses(), "FakeServer.class").toPath()));
        jar.close();

        // No classpath is configured here, unlike the module tests that run a class by name.
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "param", marker.getPath()));

        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jprobe.sh"));
        // The line still carries $CLASSPATH and $VM_PARAM for the script to fill, with -jar
        // oc4j.jar in place of a class name.
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath() + " -jp_java="
            + ModuleJob.JAVA + "  -classpath $CLASSPATH $VM_PARAM -jar oc4j.jar  " + marker.getPath()));
        assertTrue(ModuleJob.awaitMarker(marker).contains("args=[" + marker.getPath() + "]"));
    }
}
