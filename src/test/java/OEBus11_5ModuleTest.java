/*
 * Tests the module that restarts a service through stop and start scripts while jserv.properties
 * points at a wrapper of its own. A fake root holds jserv.properties, the java.sh wrapper it
 * names, an env file naming the iAS home, and the stop and start scripts. The fake start script
 * logs its call, prints the wrapper that jserv.properties names at that moment, and runs it, so
 * the log shows the module's wrapper. Afterwards jserv.properties must be restored and the wrapper
 * removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OEBus11_5ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesMissingStartArguments() throws Exception
    {
        OEBus11_5Module module = new OEBus11_5Module();
        assertEquals("[startup, param, jpl]", ModuleJob.fieldKeys(module));
        assertEquals(" ^ex. APPS/APPS", module.getDefaultSetupValues()[0].get("param"));
        // startup and jpl are set but the start arguments are not, and the refusal names them.
        ModuleJob.assertRefused(module, "Module.ServerStartParam.NULL", "startup", "/adstrtal.sh", "jpl", "a.jpl");
    }

    @Test
    public void launchRestartsJServThroughTheLauncherAndRestoresJservProperties() throws Exception
    {
        File root = tmp.getRoot();
        File log = new File(root, "calls"), marker = new File(root, "marker");
        File props = new File(root, "iAS/Apache/Jserv/etc/jserv.properties");
        // wrapper.bin is the line the module redirects; bindir=x must come back unchanged.
        String original = "bindir=x\nwrapper.bin=" + root + "/iAS/Apache/Apache/bin/java.sh\n";
        ModuleJob.write(props, original);
        ModuleJob.write(new File(root, "iAS/Apache/Apache/bin/java.sh"),
            "JSERVJAVA=" + ModuleJob.JAVA + "\nexec $JSERVJAVA -Dgreeting=hi \"$@\"\n");
        // APP_ENVFILE in the start script names this file, whose IAS_ORACLE_HOME gives the iAS
        // folder under the temporary root.
        ModuleJob.write(new File(root, "APPSORA.env"), "IAS_ORACLE_HOME=\"" + root + "/iAS\"\n");
        ModuleJob.write(new File(root, "scripts/adstpall.sh"), "echo stop $* >> " + log + "\n");
        // The fake start script runs the wrapper that jserv.properties names, as JServ would.
        File start = ModuleJob.write(new File(root, "scripts/adstrtal.sh"),
            "APP_ENVFILE=\"" + root + "/APPSORA.env\"\necho start $* >> " + log + "\n"
            + "w=$(sed -n 's/^wrapper.bin=//p' " + props + ")\ncat $w >> " + log + "\n"
            + "sh $w -cp " + ModuleJob.testClasses() + " FakeServer " + marker + "\n");
        File jpl = tmp.newFile("session.jpl");

        // The host's profiler options (jpoptions) go into the export line; a quote stays in its token.
        new OEBus11_5Module().activate(ModuleJob.configure(new OEBus11_5Module(), "startup", start.getPath(),
            "param", "apps/apps", "jpl", jpl.getPath(), "jpoptions", "-Dname=it's^-Dx=1"));

        String calls = ModuleJob.read(log);
        // Stop and start both get apps/apps. The printed wrapper keeps the JSERVJAVA line, exports
        // each profiler option in single quotes, closing the quote around it's, escaping it and
        // reopening, and execs the launcher with $JSERVJAVA as its java.
        assertTrue(calls, calls.startsWith("stop apps/apps\nstart apps/apps\nJSERVJAVA=" + ModuleJob.JAVA
            + "\nexport JPROBE_ENGINE_OPTIONS=\" '-Dname=it'\\\"'\\\"'s' '-Dx=1'\"\nexec "
            + System.getProperty("install.dir") + "/bin/jplauncher -jp_input=" + jpl + " -jp_java=$JSERVJAVA "));
        String ran = ModuleJob.awaitMarker(marker);
        // -Dgreeting=hi appears only in the exec line of the original java.sh, so the launched JVM
        // kept that line's options.
        assertTrue(ran, ran.contains("-Dgreeting=hi"));
        // jserv.properties is back to its original text.
        assertEquals(original, ModuleJob.read(props));
        // No jpjava.sh is left in the wrapper's folder after activation.
        assertTrue(!new File(root, "iAS/Apache/Apache/bin/jpjava.sh").exists());
    }
}
