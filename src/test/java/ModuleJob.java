import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.klg.jprobe.Run;
import com.klg.jprobe.integration.IntegrationUtilities;
import com.sitraka.integration.Configuration;
import com.sitraka.integration.IntegrationException;
import com.sitraka.integration.Module;
import com.sitraka.integration.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** What the module tests share: the host's part of a job, and the fake server's files. */
public class ModuleJob
{
    /** The JVM running the tests, as the "jvm" setup value. */
    public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    /** The test classes, where FakeServer is. */
    public static String testClasses()
    {
        try
        {
            // Converting through the URI decodes escaped characters such as spaces in the path.
            return new File(FakeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The configuration the host builds from these key/value pairs and the module's defaults. */
    public static Configuration configure(Module module, String... keyValues) throws IntegrationException
    {
        HashMap values = new HashMap();
        // keyValues must come in key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            values.put(keyValues[i], keyValues[i + 1]);
        return Run.configure(module, values, "test");
    }

    /** The keys of the module's setup fields, in the order shown, as "[a, b]". */
    public static String fieldKeys(Module module)
    {
        java.util.List<String> keys = new java.util.ArrayList<String>();
        for (com.sitraka.integration.ModuleSetupDescription field : module.getModuleSetupDescriptions())
            keys.add(field.key);
        return keys.toString();
    }

    /** The message of the module's own bundle for the key. */
    public static String text(Module module, String key)
    {
        // Called only for its effect; the returned name is not used.
        module.getName();
        return ResourceManager.getString(key);
    }

    /** Asserts that configuring with these values stops with the module's message for the key. */
    public static void assertRefused(Module module, String messageKey, String... keyValues)
    {
        try
        {
            configure(module, keyValues);
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // configuration fails the test.
            fail("configuration accepted without " + messageKey);
        }
        catch (IntegrationException e)
        {
            // The whole message must match the bundle text, not just contain it.
            org.junit.Assert.assertEquals(text(module, messageKey), e.getMessage());
        }
    }

    public static File write(File file, String text) throws Exception
    {
        // The file needs a parent path; the parent folders are created so that nested paths can be
        // written in one call.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    public static String read(File file) throws Exception
    {
        // Uses the platform default charset, the same one write uses.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Waits up to 30 seconds for the fake server to write its marker, and returns what it wrote. */
    public static String awaitMarker(File marker) throws Exception
    {
        // 300 polls of 100 ms make the 30-second limit.
        for (int i = 0; i < 300 && !marker.exists(); i++)
            Thread.sleep(100);
        assertTrue("the server did not start: no " + marker, marker.exists());
        return read(marker);
    }

    /**
     * The commands the host starts while the module is activated with these values and a folder
     * stands where its script goes in the user directory, so that the script can't be written.
     */
    public static List<String> commandsRunWithScriptBlocked(Module module, String script, String... keyValues)
        throws Exception
    {
        final List<String> commands = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                // Only log messages beginning with "Running " count as started commands.
                if (record.getMessage().startsWith("Running "))
                    commands.add(record.getMessage());
            }
            public void flush() {}
            public void close() {}
        };
        File folder = new File(System.getProperty("j2ee.user.dir"), script);
        // A leftover empty folder is removed first; delete leaves a non-empty folder in place, and
        // mkdirs then keeps it.
        folder.delete();
        folder.mkdirs();
        IntegrationUtilities.LOG.addHandler(handler);
        try
        {
            module.activate(configure(module, keyValues));
        }
        finally
        {
            // The handler is removed even when activate throws, so later tests don't add to this
            // list.
            IntegrationUtilities.LOG.removeHandler(handler);
            folder.delete();
        }
        return commands;
    }
}
