// Stand-in for the profiler's host API: which kind of system the host runs on.
package com.klg.jprobe.util;

public class OSUtilities
{
    public static boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
    public static boolean isUnix = !isWindows;
}
