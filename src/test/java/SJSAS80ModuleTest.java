/*
 * Checks SJSAS80Module's fields and refusal, then activates it against a minimal
 * application-server home: an asenv.conf, an asadmin script and a domain1 domain.xml. The asadmin
 * script copies the domain.xml it is pointed at to edited.xml, then starts a process with that
 * file's jvm-options, so the test sees the version the module hands over. The assertions show that
 * the agent's bin folder is added to native-library-path-prefix, that a jpagent.jar bootclasspath
 * option is added and reaches the started process, and that the domain.xml under home reads as
 * first written once activate returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SJSAS80ModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureListsTheFieldsAndRefusesAMissingSettingsFile() throws Exception
    {
        SJSAS80Module module = new SJSAS80Module();
        assertEquals("[home, joptions, jpl, param, javaHome, tmpDir, domain, domaindirectory]", ModuleJob.fieldKeys(module));
        // param defaults to domain1, the same folder name the launch test creates under domains/
        // without ever setting param.
        assertEquals("domain1^(ex. samples)", module.getDefaultSetupValues()[0].get("param"));
        // Only tmpDir is given.
        ModuleJob.assertRefused(module, "Module.Settings.NULL", "tmpDir", tmp.getRoot().getPath());
    }

    @Test
    public void launchEditsDomainXmlAndStartsTheDomainWithTheLauncherArguments() throws Exception
    {
        File root = tmp.getRoot();
        File home = new File(root, "as");
        File marker = new File(root, "marker");
        File edited = new File(root, "edited.xml");
        // AS_JAVA names a missing folder, and asadmin runs $AS_JAVA/bin/java, so the marker
        // appears only if activation replaces this value.
        ModuleJob.write(new File(home, "config/asenv.conf"), "AS_JAVA=/no/jdk\n");
        new File(home, "lib").mkdirs();
        // The fake asadmin sources asenv, as the real one does, and starts the server with the
        // jvm-options of the domain.xml that it is given through --domaindir and the domain name.
        ModuleJob.write(new File(home, "bin/asadmin"), "#!/bin/sh\n"
            + ". " + home + "/config/asenv.conf\n"
            + "eval d=\\${$#}\nx=\"$3/$d/config/domain.xml\"\ncp \"$x\" " + edited + "\n"
            + "exec \"$AS_JAVA/bin/java\" $(sed -n 's:.*<jvm-options>\\(.*\\)</jvm-options>.*:\\1:p' \"$x\")"
            + " -cp " + ModuleJob.testClasses() + " FakeServer " + marker + "\n");
        // ${com.sun.aas.javaRoot} before native-library-path-prefix on one line, as in a real domain.xml.
        String domainXml = "<domain>\n  <configs><config name=\"server-config\">\n"
            + "    <java-config java-home=\"${com.sun.aas.javaRoot}\" server-classpath=\"${com.sun.aas.javaRoot}/lib/tools.jar\""
            + " native-library-path-prefix=\"/opt/native\">\n"
            + "      <jvm-options>-Xmx256m</jvm-options>\n      <jvm-options>-Dfoo=bar</jvm-options>\n"
            + "    </java-config>\n  </config></configs>\n</domain>\n";
        // Kept as a File so its text can be compared with the original after activation.
        File domain = ModuleJob.write(new File(home, "domains/domain1/config/domain.xml"), domainXml);
        // Made absolute in the same way JPApplication.getJProbeInstallDirectory does, so the
        // expected paths match what the module writes.
        String install = new File(System.getProperty("install.dir")).getAbsolutePath();

        SJSAS80Module module = new SJSAS80Module();
        module.activate(ModuleJob.configure(module, "home", home.getPath(), "jpl", tmp.newFile("s.jpl").getPath(),
            "javaHome", System.getProperty("java.home"), "tmpDir", root.getPath()));

        String xml = ModuleJob.read(edited);
        // The agent's bin folder is appended to the existing prefix after the platform path
        // separator, for example /opt/native:<install>/bin on Unix.
        assertTrue(xml, xml.contains("native-library-path-prefix=\"/opt/native" + File.pathSeparator + install + "/bin\""));
        assertTrue(xml, xml.contains("<jvm-options>-Xbootclasspath/a:" + install + "/lib/jpagent.jar</jvm-options>"));
        String ran = ModuleJob.awaitMarker(marker);
        assertTrue(ran, ran.contains("-Xbootclasspath/a:" + install + "/lib/jpagent.jar"));
        // After activate returns, the domain.xml under home reads exactly as written, even though
        // asadmin saw the edited text.
        assertEquals(domainXml, ModuleJob.read(domain));
    }
}
