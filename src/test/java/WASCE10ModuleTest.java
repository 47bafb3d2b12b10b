/*
 * Checks WASCE10Module's fields and refusal, then two rewrites of the server start script into
 * jpStartup. On Unix, the exec "$_RUNJAVA" line of geronimo.sh becomes an exec of the launcher
 * with the session file, and the process still receives run. The second test sets both the
 * module's private static isUnix and OSUtilities.isUnix to false, so the module writes
 * jpStartup.bat from geronimo.bat. Both flags are set back to true in finally, so the tests expect
 * to run on Unix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.klg.jprobe.util.OSUtilities;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WASCE10ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingJavaExecutable() throws Exception
    {
        WASCE10Module module = new WASCE10Module();
        assertEquals("[home, jpl, param, jvm, joptions]", ModuleJob.fieldKeys(module));
        // param defaults to run followed by a space.
        assertEquals("run ^(ex. start|run)", module.getDefaultSetupValues()[0].get("param"));
        // jvm is not supplied.
        ModuleJob.assertRefused(module, "Module.JavaVM.NULL", "home", "/", "jpl", "a.jpl");
    }

    @Test
    public void launchRewritesTheRunJavaLineAndStartsTheServer() throws Exception
    {
        File home = tmp.newFolder("wasce");
        File marker = new File(tmp.getRoot(), "marker");
        // _RUNJAVA is defined from $JAVA_HOME and used on the indented exec line that the module
        // rewrites.
        ModuleJob.write(new File(home, "bin/geronimo.sh"), "#!/bin/sh\n_RUNJAVA=\"$JAVA_HOME/bin/java\"\n"
            + "  exec \"$_RUNJAVA\" $JAVA_OPTS -cp " + ModuleJob.testClasses() + " FakeServer " + marker + " \"$@\"\n");
        File jpl = tmp.newFile("session.jpl");
        WASCE10Module module = new WASCE10Module();
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", jpl.getPath(),
            "jvm", ModuleJob.JAVA));

        String script = ModuleJob.read(new File(home, "bin/jpStartup.sh"));
        // The expected launcher path is JPApplication's default install folder, target/install,
        // made absolute.
        assertTrue(script, script.contains("  exec " + new File("target/install/bin/jplauncher").getAbsolutePath()
            + " -jp_input=" + jpl.getPath()));
        // run comes from the default param, after the marker path.
        assertTrue(ModuleJob.awaitMarker(marker).contains("args=[" + marker + ", run]"));
    }

    /** On Windows an indented %_EXECJAVA% line loses the token: only its arguments follow the launcher. */
    @Test
    public void windowsDropsTheIndentedExecJavaToken() throws Exception
    {
        File home = tmp.newFolder("wasce");
        // The input uses CRLF line endings; the expected output below ends in a bare newline.
        ModuleJob.write(new File(home, "bin/geronimo.bat"), "@echo off\r\n  %_EXECJAVA% %JAVA_OPTS% -jar server.jar %*\r\n");
        WASCE10Module module = new WASCE10Module();
        // isUnix is a private static field, so reflection makes it writable; the null receiver in
        // set works because it is static.
        Field isUnix = WASCE10Module.class.getDeclaredField("isUnix");
        isUnix.setAccessible(true);
        isUnix.set(null, false);
        OSUtilities.isUnix = false; // cmd.exe is then not found, so nothing runs
        try
        {
            module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", "a.jpl", "jvm", ModuleJob.JAVA));
        }
        finally
        {
            // Both flags go back to true even if activate throws, so later tests again take the
            // Unix path.
            isUnix.set(null, true);
            OSUtilities.isUnix = true;
        }
        String script = ModuleJob.read(new File(home, "bin/jpStartup.bat"));
        // %_EXECJAVA% is gone, and the line ends with -jp_java and the configured JVM followed by
        // the original arguments.
        assertTrue(script, script.endsWith(" -jp_java=" + ModuleJob.JAVA + " %JAVA_OPTS% -jar server.jar %*\n"));
    }
}
