/*
 * Checks SAP63Module's fields and its refusal when no profile is given. It then builds a small SAP
 * instance tree under a temporary folder: a profile naming the system and instance, an
 * instance.properties listing a dispatcher and a server0 node, and an exe/jlaunch shell script.
 * Activation is expected to run jlaunch for each node in that node's folder, so each node leaves
 * its own marker file. The assertions show that joptions reach both nodes while only the
 * dispatcher gets the agent jar and the -Xrun option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SAP63ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingProfile() throws Exception
    {
        SAP63Module module = new SAP63Module();
        assertEquals("[home, profile, startmode, jpl, joptions, close]", ModuleJob.fieldKeys(module));
        // Only the value before the caret is fixed here: startmode defaults to true.
        assertTrue(((String) module.getDefaultSetupValues()[0].get("startmode")).startsWith("true^"));
        // home and jpl are set but profile is not.
        ModuleJob.assertRefused(module, "module.null.profile", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchStartsBothNodesAndTheDispatcherWithTheAgent() throws Exception
    {
        // The path sap/C11/JC00 matches SAPSYSTEMNAME and INSTANCE_NAME in the profile written
        // below.
        File instance = new File(tmp.getRoot(), "sap/C11/JC00");
        File cluster = new File(instance, "j2ee/cluster");
        new File(cluster, "dispatcher").mkdirs();
        new File(cluster, "server0").mkdirs();
        String javaHome = System.getProperty("java.home");
        // The profile names its files through $(DIR_INSTANCE); the test places those files under
        // sap/C11/JC00.
        File profile = ModuleJob.write(tmp.newFile("C11_JC00_host"), "SAPSYSTEMNAME = C11\nINSTANCE_NAME = JC00\n"
            + "INSTANCE_PROPERTIES = $(DIR_INSTANCE)/j2ee/cluster/instance.properties\n"
            + "exe/jlaunch = $(DIR_INSTANCE)/exe/jlaunch\n");
        // ID1, the dispatcher, has a JavaPath entry, while ID2, server0, has none.
        ModuleJob.write(new File(cluster, "instance.properties"), "ID1.Name=dispatcher\nID1.RootPath=" + cluster
            + "/dispatcher\nID1.JavaPath=" + javaHome + "\nID2.Name=server0\nID2.RootPath=" + cluster + "/server0\n");
        // JLaunch starts the node in its directory; the agent library option becomes a property.
        ModuleJob.write(new File(instance, "exe/jlaunch"), "n=$#; while [ $n -gt 0 ]; do a=$1; shift; n=$((n-1));\n"
            + "case $a in pf=*|-nodename=*) ;; -Xrun*) set -- \"$@\" \"-Dagent=${a#-Xrun}\";; *) set -- \"$@\" \"$a\";; esac\n"
            + "done\nexec " + ModuleJob.JAVA + " \"$@\" -cp " + ModuleJob.testClasses() + " FakeServer \"$PWD/marker\"\n");
        File jpl = tmp.newFile("session.jpl");
        SAP63Module module = new SAP63Module();
        // joptions holds a quoted value containing a space, which must reach each node as the
        // single argument -Dnode=a b.
        module.activate(ModuleJob.configure(module, "home", new File(tmp.getRoot(), "sap").getPath(),
            "profile", profile.getPath(), "jpl", jpl.getPath(), "joptions", "-Dnode=\"a b\""));

        // The dispatcher's arguments must come in this order: joptions, then the bootclasspath
        // entry for jpagent.jar under install.dir, then the -Xrunjprobe option, which jlaunch
        // rewrote to -Dagent=jprobe:.
        String dispatcher = ModuleJob.awaitMarker(new File(cluster, "dispatcher/marker"));
        assertTrue(dispatcher, dispatcher.contains("-Dnode=a b, -Xbootclasspath/a:"
            + System.getProperty("install.dir") + "/lib/jpagent.jar, -Dagent=jprobe:"));
        String server = ModuleJob.awaitMarker(new File(cluster, "server0/marker"));
        assertTrue(server, server.contains("-Dnode=a b"));
        // server0 receives joptions but not the agent jar.
        assertFalse(server, server.contains("jpagent.jar"));
    }
}
