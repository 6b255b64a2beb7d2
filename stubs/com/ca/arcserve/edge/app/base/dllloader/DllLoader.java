// Stand-in for the loader of the console's native libraries (Windows DLLs): there is nothing to load here.
package com.ca.arcserve.edge.app.base.dllloader;

public class DllLoader
{
    public static void loadBaseDlls()
    {
    }
}
