/*
 * Checks WS50Module's fields and refusal, then activates it on a was/bin folder of shell scripts.
 * WSADMIN is a Tcl script that works on files under ../config/<server>: jvmargs for the generic
 * JVM arguments, and one file for each environment entry under env. startServer.sh reads those
 * files when it starts, so the marker shows what the configuration held at that point. The
 * assertions show that the agent bootclasspath and JPROBE_ENGINE_DIR were present while the server
 * started, and that jvmargs and env were back to their first state once activate returned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WS50ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The fake wsadmin.sh: runs the -f Jacl with an $AdminConfig over ../config/<server>/, which
    // holds the generic JVM arguments (jvmargs) and the process environment (env/<NAME>).
    private static final String WSADMIN = "# \\\nexec tclsh \"$0\" \"$@\"\n"
        + "proc AdminConfig {cmd args} {\n foreach {a b c} $args break\n switch $cmd {\n"
        + "  getid {regexp {Server:([^/]*)} $a - s; return [glob -nocomplain ../config/$s]}\n"
        + "  list {switch $a {JavaVirtualMachine {return $b/jvmargs} JavaProcessDef {return $b/env}"
        + " Property {return [glob -nocomplain $b/*]}}}\n"
        + "  showAttribute {if {$b eq \"name\"} {return [file tail $a]}; return [string trim [read [open $a]]]}\n"
        + "  modify {set f [open $a w]; puts $f [lindex $b 0 1]; close $f}\n"
        + "  create {file mkdir $b; array set v [concat {*}$c]; set f [open $b/$v(name) w]; puts $f $v(value); close $f}\n"
        + "  remove {file delete $a}\n }\n}\nset AdminConfig AdminConfig\n"
        + "source [lindex $argv [expr {[lsearch $argv -f] + 1}]]\n";

    @Test
    public void configureListsTheFieldsAndRefusesAMissingServer() throws Exception
    {
        WS50Module module = new WS50Module();
        assertEquals("[home, server, joptions, jpl, domain]", ModuleJob.fieldKeys(module));
        // The domain field holds start options and defaults to a single space.
        assertEquals(" ^(ex. -nowait -trace -timeout <time>)", module.getDefaultSetupValues()[0].get("domain"));
        // server is not supplied.
        ModuleJob.assertRefused(module, "Module.Server.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchPutsTheLauncherArgumentsIntoTheServerConfigurationWhileItStarts() throws Exception
    {
        File bin = new File(tmp.getRoot(), "was/bin");
        File server = new File(tmp.getRoot(), "was/config/server1");
        File marker = new File(tmp.getRoot(), "marker");
        // setupCmdLine.sh sets JAVA_HOME to the running JVM; startServer.sh sources it from the
        // bin folder.
        ModuleJob.write(new File(bin, "setupCmdLine.sh"), "JAVA_HOME=" + System.getProperty("java.home") + "\n");
        ModuleJob.write(new File(bin, "stopServer.sh"), "echo stopped $1\n");
        ModuleJob.write(new File(bin, "wsadmin.sh"), WSADMIN);
        // startServer.sh moves into the server's config folder, exports each env file as a
        // variable named after the file, and passes jvmargs and JPROBE_ENGINE_DIR to java.
        ModuleJob.write(new File(bin, "startServer.sh"), ". ./setupCmdLine.sh; cd ../config/$1\n"
            + "for e in env/*; do [ -f \"$e\" ] && export \"${e#env/}=$(cat \"$e\")\"; done\n"
            + "exec $JAVA_HOME/bin/java $(cat jvmargs) -Dengine=\"$JPROBE_ENGINE_DIR\" -cp "
            + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n");
        // jvmargs starts out holding only -Xmx64m.
        File jvmargs = ModuleJob.write(new File(server, "jvmargs"), "-Xmx64m\n");
        File jpl = tmp.newFile("session.jpl");
        WS50Module module = new WS50Module();
        // home is the was folder, the parent of bin.
        module.activate(ModuleJob.configure(module, "home", bin.getParent(), "server", "server1",
            "jpl", jpl.getPath(), "domain", "-nowait -trace"));

        String install = System.getProperty("install.dir");
        String ran = ModuleJob.awaitMarker(marker);
        // The domain value is split on spaces into separate arguments after the server name.
        assertTrue(ran, ran.contains("args=[" + marker + ", server1, -nowait, -trace]"));
        // The agent jar comes after the existing -Xmx64m, and JPROBE_ENGINE_DIR was the install
        // bin folder while the server started.
        assertTrue(ran, ran.contains("jvm=[-Xmx64m, -Xbootclasspath/a:" + install + "/lib/jpagent.jar, -Dengine="
            + install + "/bin]"));
        // Once activate returns, jvmargs is back to -Xmx64m, and env exists but is empty; list()
        // would return null, failing the test, if env were missing.
        assertEquals("-Xmx64m", ModuleJob.read(jvmargs).trim());
        assertEquals(0, new File(server, "env").list().length);
    }
}
