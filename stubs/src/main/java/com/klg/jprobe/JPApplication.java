// Stand-in for the profiler's host API: where the profiler is installed (system property
// install.dir, by default target/install).
package com.klg.jprobe;

import java.io.File;

public class JPApplication
{
    public static String getJProbeInstallDirectory()
    {
        return new File(System.getProperty("install.dir", "target/install")).getAbsolutePath();
    }
}
