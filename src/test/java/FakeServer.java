import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;

/**
 * The server that the tests start: it writes its arguments and JVM options to the marker file
 * named by its first argument (or by the system property "marker"), and exits.
 */
public class FakeServer
{
    public static void main(String[] args) throws Exception
    {
        String marker = args.length > 0 ? args[0] : System.getProperty("marker");
        // The marker is written under a temporary name and renamed, so a test polling for it never
        // reads a half-written file.
        File tmp = new File(marker + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(("args=" + java.util.Arrays.asList(args) + "\njvm="
            + ManagementFactory.getRuntimeMXBean().getInputArguments() + "\n").getBytes());
        out.close();
        tmp.renameTo(new File(marker));
    }
}
