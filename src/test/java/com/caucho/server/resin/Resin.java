package com.caucho.server.resin;

/** Stands in for Resin's main class in the Resin3012 tests: runs FakeServer with the same arguments. */
public class Resin
{
    public static void main(String[] args) throws Exception
    {
        // The cast to Object passes args as the one parameter, not as varargs.
        Class.forName("FakeServer").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
