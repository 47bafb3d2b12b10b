/*
 * Tests the module that starts an instance through opmnctl, and holds the fake opmnctl script that
 * OAS10131ModuleTest also uses. The fake tool appends each call to a log. For startproc it also
 * logs the java-* and start lines of opmn.xml, pulls java-bin and java-options out with sed,
 * unescapes &quot; and evals the command. The launched JVM is therefore whatever the module wrote,
 * and the launch test checks those logged lines, the marker and the restored opmn.xml.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OC904EModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A fake opmnctl: logs its calls; startproc logs the edited lines and runs the JVM they name. */
    static String opmnctl(File xml, File log, File marker)
    {
        // Any call except startproc exits after logging, so a reload leaves only its own line, and
        // the eval lets a quoted value such as -Dold="a b" reach the JVM as one argument.
        return "x=" + xml + "\necho \"$*\" >> " + log + "\n[ \"$1\" = startproc ] || exit 0\n"
            + "grep -e '\"java-' -e '<start' $x >> " + log + "\n"
            + "b=$(sed -n 's/.*\"java-bin\" value=\"\\([^\"]*\\)\".*/\\1/p' $x)\n"
            + "o=$(sed -n 's/.*\"java-options\" value=\"\\([^\"]*\\)\".*/\\1/p' $x | sed 's/&quot;/\"/g')\n"
            + "eval \"\\\"$b\\\" $o -cp " + ModuleJob.testClasses() + " FakeServer " + marker + "\"\n";
    }

    @Test
    public void configureListsTheFieldsAndRefusesAMissingInstanceOrABadTimeout() throws Exception
    {
        OC904EModule module = new OC904EModule();
        assertEquals("[home, joptions, jpl, instance, timeout]", ModuleJob.fieldKeys(module));
        assertEquals("home^(ex. home|OC4J_Demos)", module.getDefaultSetupValues()[0].get("instance"));
        // An empty instance is refused with the missing-instance message.
        ModuleJob.assertRefused(module, "Module.Instance.NULL", "home", "/", "jpl", "a.jpl", "instance", "");
        // A timeout that is not a number is refused with the timeout message.
        ModuleJob.assertRefused(module, "Module.TimaoutValueErr", "home", "/", "jpl", "a.jpl", "timeout", "ten");
    }

    @Test
    public void launchStartsTheInstanceThroughTheLauncherAndRestoresOpmnXml() throws Exception
    {
        File home = tmp.newFolder("ora");
        File xml = new File(home, "opmn/conf/opmn.xml");
        String original = "<opmn>\n  <ias-component id=\"OC4J\">\n"
            + "    <process-type id=\"home\" module-id=\"OC4J\" status=\"enabled\">\n"
            + "      <module-data>\n        <category id=\"start-parameters\">\n"
            + "          <data id=\"java-options\" value=\"-server -Dold=&quot;a b&quot;\"/>\n"
            + "          <data id=\"java-bin\" value=\"" + ModuleJob.JAVA + "\"/>\n"
            + "        </category>\n      </module-data>\n      <start timeout=\"600\" retry=\"2\"/>\n"
            + "    </process-type>\n  </ias-component>\n</opmn>\n";
        ModuleJob.write(xml, original);
        File log = new File(tmp.getRoot(), "opmnctl.log");
        File marker = new File(tmp.getRoot(), "marker");
        ModuleJob.write(new File(home, "opmn/bin/opmnctl"), opmnctl(xml, log, marker));
        File jpl = tmp.newFile("session.jpl");

        // Instance keeps its default home, the process-type the module must edit and start.
        new OC904EModule().activate(ModuleJob.configure(new OC904EModule(), "home", home.getPath(),
            "jpl", jpl.getPath(), "joptions", "-Dgreeting=hi", "timeout", "900"));

        String calls = ModuleJob.read(log);
        // The log begins with a reload and startproc for the home process type and ends with the
        // reload after the restore.
        assertTrue(calls, calls.startsWith("reload\nstartproc ias-component=OC4J process-type=home\n"));
        assertTrue(calls, calls.endsWith("\nreload\n"));
        // Here the configured joptions go after the existing options, while the launcher's input
        // and java still come first.
        assertTrue(calls, calls.contains("\"java-options\" value=\"-jp_input=" + jpl + " -jp_java=&quot;"
            + ModuleJob.JAVA + "&quot; -server -Dold=&quot;a b&quot; -Dgreeting=hi\"/>"));
        assertTrue(calls, calls.contains("\"java-bin\" value=\"" + System.getProperty("install.dir") + "/bin/jplauncher\"/>"));
        // The start element keeps its attribute order, with timeout set to 900 and retry to 1.
        assertTrue(calls, calls.contains("<start timeout=\"900\" retry=\"1\"/>"));
        String ran = ModuleJob.awaitMarker(marker);
        // After unescaping, -Dold=a b is one argument, followed by the configured option.
        assertTrue(ran, ran.contains("-Dold=a b, -Dgreeting=hi"));
        // opmn.xml is back to the exact original text.
        assertEquals(original, ModuleJob.read(xml));
    }
}
