// Stand-in for the profiler's host API: what a module may hand the host to run it; none does.
package com.sitraka.integration;

public interface ModuleRunner
{
}
