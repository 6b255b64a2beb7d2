/*
 * Reads the install path and per-application UUIDs from the registry, under a root key name loaded
 * from a properties file, and sets process-wide HTTPS defaults. Every registry read goes through
 * getRegistryValue, which turns any failure into null.
 */
package com.ca.arcserve.edge.app.base.util;

import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcserve.edge.app.base.resources.messages.MessageReader;
import com.ca.arcserve.edge.app.base.webservice.EdgeWebServiceContext;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CommonUtil
{
    /**
     * A proxy that answers keyRoot from WindowsRegistryNames.properties beside the interface; it
     * is loaded when this class initializes.
     */
    private static final WindowsRegistryNames REGISTRY_NAMES = MessageReader.loadMessages(WindowsRegistryNames.class);

    // the agents run on self-signed certificates
    public static void prepareTrustAllSSLEnv() throws Exception
    {
        // The trust manager accepts every chain and the hostname verifier accepts every host. Both
        // become the defaults for each HttpsURLConnection made later in this JVM.
        TrustManager[] trustAll = { new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        } };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustAll, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    public static boolean isAppInstalled(EdgeApplicationType type)
    {
        return retrieveAppUUID(type) != null;
    }

    public static String retrieveCurrentAppUUID()
    {
        // EdgeWebServiceContext.setApplicationType must run first; with no type set, type.name()
        // throws NullPointerException.
        return retrieveAppUUID(EdgeWebServiceContext.getApplicationType());
    }

    public static String getConfigurationFolder(EdgeApplicationType type)
    {
        // Enum names become folder names: install path D:\App\ and CentralManagement give
        // D:\App\Configuration\CentralManagement\.
        return getInstallPath() + "Configuration\\" + type.name() + "\\";
    }

    public static String getInstallPath()
    {
        // A missing Path value comes back as null, and endsWith then throws NullPointerException.
        String path = getRegistryValue(REGISTRY_NAMES.keyRoot(), "Path");
        return path.endsWith("\\") ? path : path + "\\";
    }

    private static String retrieveAppUUID(EdgeApplicationType type)
    {
        return getRegistryValue(REGISTRY_NAMES.keyRoot() + "\\" + type.name(), "UUID");
    }

    // null when the key or the value is absent
    private static String getRegistryValue(String key, String name)
    {
        WindowsRegistry registry = new WindowsRegistry();
        try
        {
            int handle = registry.openKey(key);
            // The inner finally closes the key even when getValue throws.
            try
            {
                return registry.getValue(handle, name);
            }
            finally
            {
                registry.closeKey(handle);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
