// Stand-in for the profiler's host API: the error a module reports to the host. The message is
// either text or a host message key with its argument glued on (see JPResourceManager.resolve).
package com.sitraka.integration;

public class IntegrationException extends Exception
{
    public IntegrationException(String message)
    {
        super(message);
    }
}
