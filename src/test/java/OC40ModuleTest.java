/*
 * Tests the module that runs the server class com.evermind.server.OC4JServer under the launcher.
 * The launch test compiles a class of that name into the server home; its main calls
 * FakeServer.main, found on the configured classpath, with the same arguments. The test then
 * checks the written jprobe.sh and the marker. A last test blocks jprobe.sh with a folder and
 * expects no command to be run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OC40ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingSettingsFile() throws Exception
    {
        OC40Module module = new OC40Module();
        assertEquals("[home, joptions, jpl, param, jvm, classpath, close]", ModuleJob.fieldKeys(module));
        assertEquals("false^(ex. true or false)", module.getDefaultSetupValues()[0].get("close"));
        // Only home and jvm are set, and the refusal names the missing settings file.
        ModuleJob.assertRefused(module, "Module.Settings.NULL", "home", "/", "jvm", ModuleJob.JAVA);
    }

    @Test
    public void launchRunsTheServerClassThroughTheLauncher() throws Exception
    {
        OC40Module module = new OC40Module();
        File marker = new File(tmp.getRoot(), "marker");
        File jpl = tmp.newFile("session.jpl");
        // The server's main class, in the server directory, which the script puts on the classpath.
        File home = new File(tmp.getRoot(), "oc4j/j2ee/home");
        File source = ModuleJob.write(new File(tmp.getRoot(), "src/OC4JServer.java"),
            "package com.evermind.server; public class OC4JServer { public static void main(String[] a)"
            + " throws Exception { Class.forName(\"FakeServer\").getMethod(\"main\", String[].class)"
            + ".invoke(null, (Object) a); } }");
        home.mkdirs();
        // The system compiler returns 0 on success and writes com/evermind/server/OC4JServer.class
        // under home.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", home.getPath(), source.getPath()));

        // FakeServer comes in through the classpath field and the marker path through param.
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA, "classpath", ModuleJob.testClasses(), "param", marker.getPath()));

        String script = ModuleJob.read(new File(System.getProperty("j2ee.user.dir"), "jprobe.sh"));
        // The double spaces in the expected line are part of the module's output and must match
        // exactly.
        assertTrue(script, script.contains("bin/jplauncher -jp_input=" + jpl.getPath() + " -jp_java="
            + ModuleJob.JAVA + "  -classpath $CLASSPATH $VM_PARAM com.evermind.server.OC4JServer  " + marker.getPath()));
        // The marker is FakeServer's only argument, so nothing else reached the server class.
        assertTrue(ModuleJob.awaitMarker(marker).contains("args=[" + marker.getPath() + "]"));
    }

    @Test
    public void launchRunsNothingWhenTheScriptCannotBeWritten() throws Exception
    {
        OC40Module module = new OC40Module();
        // With jprobe.sh a folder the script can't be written, and the empty list shows the host
        // logged no Running command.
        assertEquals("[]", ModuleJob.commandsRunWithScriptBlocked(module, "jprobe.sh", "home", tmp.getRoot().getPath(),
            "jpl", tmp.newFile("session.jpl").getPath(), "jvm", ModuleJob.JAVA).toString());
    }
}
