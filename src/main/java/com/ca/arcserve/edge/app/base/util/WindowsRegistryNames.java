/*
 * Registry key names, answered at run time from a properties file through MessageReader.
 */
package com.ca.arcserve.edge.app.base.util;

public interface WindowsRegistryNames
{
    String keyRoot();

    String keyWebServerRoot();

    String keyIdentityServerRoot();
}
