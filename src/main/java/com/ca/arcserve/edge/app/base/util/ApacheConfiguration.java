/*
 * Rewrites the Apache httpd.conf under the install path so that its proxy rules and SSLProxyEngine
 * match the chosen scheme.
 */
package com.ca.arcserve.edge.app.base.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ApacheConfiguration
{
    public static void enableApacheHTTPS() throws IOException
    {
        configure("https", "on");
    }

    public static void enableApacheHTTP() throws IOException
    {
        configure("http", "off");
    }

    // the proxy targets in httpd.conf take the scheme, and SSLProxyEngine follows it
    private static void configure(String scheme, String sslProxyEngine) throws IOException
    {
        Path httpdConf = new File(CommonUtil.getInstallPath() + "Apache\\conf\\httpd.conf").toPath();
        List<String> lines = Files.readAllLines(httpdConf);
        boolean engineSet = false;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i).trim();
            if (line.startsWith("ProxyPass ") || line.startsWith("ProxyPassReverse "))
                lines.set(i, lines.get(i).replaceAll("https?://", scheme + "://"));
            else if (line.startsWith("SSLProxyEngine"))
            {
                lines.set(i, "SSLProxyEngine " + sslProxyEngine);
                engineSet = true;
            }
        }
        // Every SSLProxyEngine line was replaced above; when there was none, one is put first in
        // the file.
        if (!engineSet)
            lines.add(0, "SSLProxyEngine " + sslProxyEngine);
        Files.write(httpdConf, lines);
    }
}
