/*
 * Tests the module that starts an instance through an opmnctl tool, using a fake home with
 * opmn.xml, a schema that accepts any content and the fake opmnctl of OC904EModuleTest. Activation
 * must reload, edit the java-options, java-bin and start elements of the chosen process type, call
 * startproc, reload again and restore opmn.xml. The fake opmnctl logs every call and, on
 * startproc, the edited lines, then runs the JVM they name. The log and the marker file therefore
 * show what the module wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sitraka.integration.IntegrationException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OAS10131ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The java-options value holds an escaped quoted option, which must still be escaped after the
     * module adds its own options.
     */
    static final String ORIGINAL = "<?xml version=\"1.0\"?>\n<opmn><process-manager><ias-instance id=\"x\">\n"
        + "  <ias-component id=\"default_group\">\n    <process-type id=\"home\" module-id=\"OC4J\">\n"
        + "      <module-data><category id=\"start-parameters\">\n"
        + "        <data id=\"java-options\" value=\"-server -Dold=&quot;a b&quot;\"/>\n"
        + "        <data id=\"java-bin\" value=\"" + ModuleJob.JAVA + "\"/>\n"
        + "      </category></module-data>\n      <start timeout=\"600\" retry=\"2\"/>\n"
        + "    </process-type>\n  </ias-component>\n</ias-instance></process-manager></opmn>\n";

    /**
     * Both are set by home(), so each test that calls it can read the log and the marker
     * afterwards.
     */
    File log, marker;

    /** A fake server home: opmn.xml, an opmn.xsd that takes any content, and opmnctl. */
    File home() throws Exception
    {
        File home = tmp.newFolder("ora");
        File xml = ModuleJob.write(new File(home, "opmn/conf/opmn.xml"), ORIGINAL);
        // The schema's one element takes any children unchecked, so the opmn.xml here matches it.
        ModuleJob.write(new File(home, "opmn/conf/opmn.xsd"),
            "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"opmn\"><xs:complexType>"
            + "<xs:sequence><xs:any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"skip\"/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        log = new File(tmp.getRoot(), "opmnctl.log");
        marker = new File(tmp.getRoot(), "marker");
        ModuleJob.write(new File(home, "opmn/bin/opmnctl"), OC904EModuleTest.opmnctl(xml, log, marker));
        return home;
    }

    @Test
    public void configureListsTheFieldsAndRefusesAMissingGroupOrABadTimeout() throws Exception
    {
        OAS10131Module module = new OAS10131Module();
        assertEquals("[home, joptions, jpl, group, instance, timeout]", ModuleJob.fieldKeys(module));
        assertEquals("default_group^(ex. default_group|myapp_group)", module.getDefaultSetupValues()[0].get("group"));
        // A group of one space is refused with the missing-group message.
        ModuleJob.assertRefused(module, "Module.Group.NULL", "home", "/", "jpl", "a.jpl", "group", " ");
        // A negative timeout is refused with the timeout message.
        ModuleJob.assertRefused(module, "Module.TimaoutValueErr", "home", "/", "jpl", "a.jpl", "timeout", "-1");
    }

    @Test
    public void launchStartsTheInstanceThroughTheLauncherAndRestoresOpmnXml() throws Exception
    {
        File home = home();
        File jpl = tmp.newFile("session.jpl");
        // One module instance supplies the defaults to configure and another is activated; group
        // is left at its default_group.
        new OAS10131Module().activate(ModuleJob.configure(new OAS10131Module(), "home", home.getPath(),
            "jpl", jpl.getPath(), "joptions", "-Dgreeting=hi", "timeout", "900"));

        String calls = ModuleJob.read(log);
        // The log begins with a reload, then startproc for the default group and the home process
        // type, and it ends with a second reload after the restore.
        assertTrue(calls, calls.startsWith("reload\nstartproc ias-component=default_group process-type=home\n"));
        assertTrue(calls, calls.endsWith("\nreload\n"));
        // Here the launcher's input and java come first, with the java path quoted as &quot;, then
        // the configured joptions, then the existing options.
        assertTrue(calls, calls.contains("\"java-options\" value=\"-jp_input=" + jpl + " -jp_java=&quot;"
            + ModuleJob.JAVA + "&quot; -Dgreeting=hi -server -Dold=&quot;a b&quot;\"/>"));
        // java-bin now names the launcher in the install folder, so opmnctl starts it instead of
        // the JVM.
        assertTrue(calls, calls.contains("\"java-bin\" value=\"" + System.getProperty("install.dir") + "/bin/jplauncher\"/>"));
        // The start element gets retry 1 and the configured timeout 900.
        assertTrue(calls, calls.contains("<start retry=\"1\" timeout=\"900\"/>"));
        String ran = ModuleJob.awaitMarker(marker);
        // The fake opmnctl unescapes &quot; and evals the line, so -Dold=a b arrives as one JVM
        // argument right after -Dgreeting=hi.
        assertTrue(ran, ran.contains("-Dgreeting=hi, -Dold=a b"));
        // opmn.xml is back to the exact original text.
        assertEquals(ORIGINAL, ModuleJob.read(new File(home, "opmn/conf/opmn.xml")));
    }

    @Test
    public void anUnknownInstanceStopsWithItsMessageAndLeavesOpmnXmlAlone() throws Exception
    {
        File home = home();
        OAS10131Module module = new OAS10131Module();
        try
        {
            // Instance names a process type that the opmn.xml here does not have.
            module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", "a.jpl", "instance", "OC4J_Demos"));
            fail("activated an unknown instance");
        }
        catch (IntegrationException e)
        {
            // The message is the instance name in single quotes followed by the bundle text.
            assertEquals("'OC4J_Demos' " + ModuleJob.text(module, "Module.InstanceNameErr"), e.getMessage());
        }
        assertEquals(ORIGINAL, ModuleJob.read(new File(home, "opmn/conf/opmn.xml")));
        // No log file means opmnctl was never called.
        assertTrue(!log.exists());
    }
}
