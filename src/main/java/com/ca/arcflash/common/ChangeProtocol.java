/*
 * Switches a product's web server between HTTP and HTTPS. It rewrites every Connector in the
 * Tomcat server.xml under the install path, then has the subclass update the registry URLs, then
 * rewrites the URL= line of each .url shortcut that exists. Subclasses supply the product's names,
 * keys, keystore folder and service control. The calls fit together as configLog4J,
 * stopWebServiceIfRunning, changeTOHttps or changeTOHttp, then startWebServiceIfStoppedByMe on the
 * same instance, whose stoppedByMe flag links the stop to the restart. A failed required step
 * logs, prints the localized error line and exits with status 1, so no later step runs.
 */
package com.ca.arcflash.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ChangeProtocol
{
    private static final Logger logger = Logger.getLogger(ChangeProtocol.class);

    /**
     * Read by changeProtocol to pick the connector attributes, so changeTOHttps and changeTOHttp
     * set it before calling that method; it starts as true.
     */
    protected boolean https = true;
    /**
     * Set only after stopService returns without throwing, so the restart touches only a service
     * this instance stopped.
     */
    private boolean stoppedByMe = false;

    /**
     * Joined straight to the install path and to ".keystore", so it is relative and must end with
     * a backslash for the keystore to sit inside that folder.
     */
    protected abstract String getConfDir();

    public abstract String getD2DWebServiceKey();

    public abstract String getD2DInstallPathKey();

    protected abstract String getProductName();

    protected abstract String getServiceName();

    protected abstract void startService() throws Exception;

    protected abstract void stopService() throws Exception;

    protected abstract String[] getLnkFileNames();

    protected abstract void modifyRegistryURL_(String fromProtocol, String toProtocol);

    public abstract void startTrayIconIfStoppedByMe();

    public abstract void stopTrayIconIfRunning();

    protected abstract void notifyD2Ds(int protocol);

    // to the log file only; what the user must see is printed by the callers
    public static void myPrintln_(String message)
    {
        logger.info(message);
    }

    public void configLog4J()
    {
        try
        {
            // The appender goes on the root logger, so from here on myPrintln_ lines reach the
            // file with an ISO 8601 time. getInstallPath runs first, and if it fails the program
            // exits before the appender exists.
            Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %m%n"),
                    getInstallPath() + "Logs\\ChangeProtocol.log"));
        }
        catch (IOException e)
        {
            myPrintln_("Failed to open the log file: " + e.getMessage());
            myPrintErrorAndExit();
        }
    }

    /**
     * Prints the localized errorExit text to standard output and ends the JVM with status 1, so no
     * caller continues past it.
     */
    public void myPrintErrorAndExit()
    {
        System.out.println(ChangeProtocolMessages.getResource("errorExit"));
        System.exit(1);
    }

    /**
     * Reads the Path value of the install key and adds a trailing backslash if missing, so callers
     * can append names like TOMCAT\conf\server.xml directly: D:\App becomes D:\App\. A missing key
     * or value ends in the error exit.
     */
    protected String getInstallPath()
    {
        try
        {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey(getD2DInstallPathKey());
            String path = registry.getValue(handle, "Path");
            registry.closeKey(handle);
            return path.endsWith("\\") ? path : path + "\\";
        }
        catch (Exception e)
        {
            myPrintln_("Error! fail to read the install path of " + getProductName() + ": " + e.getMessage());
            myPrintErrorAndExit();
            return null;
        }
    }

    private File getServerXML(String installPath)
    {
        return new File(installPath + "TOMCAT\\conf\\server.xml");
    }

    public void printProtocolFromXML()
    {
        try
        {
            NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getServerXML(getInstallPath()))
                    .getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++)
            {
                // An absent SSLEnabled attribute reads as the empty string, which parseBoolean
                // treats as false, so that connector is reported as HTTP; errors here are only
                // logged, with no exit.
                boolean ssl = Boolean.parseBoolean(((Element) connectors.item(i)).getAttribute("SSLEnabled"));
                myPrintln_("Current protocol in server.xml: " + (ssl ? "HTTPS" : "HTTP"));
            }
        }
        catch (Exception e)
        {
            myPrintln_("Failed to read the protocol from server.xml: " + e.getMessage());
        }
    }

    /**
     * The tray icon is stopped first. Any exception from stopService is taken to mean the service
     * was not running, and stoppedByMe then stays false.
     */
    public void stopWebServiceIfRunning()
    {
        stopTrayIconIfRunning();
        try
        {
            myPrintln_("Begin to stop service " + getServiceName());
            stopService();
            stoppedByMe = true;
        }
        catch (Exception e)
        {
            myPrintln_("Service " + getServiceName() + " was not running: " + e.getMessage());
        }
    }

    public void startWebServiceIfStoppedByMe()
    {
        if (stoppedByMe)
        {
            try
            {
                myPrintln_("Begin to start service " + getServiceName());
                startService();
            }
            catch (Exception e)
            {
                myPrintln_("Error! fail to start service " + getServiceName() + ": " + e.getMessage());
                myPrintErrorAndExit();
            }
        }
        startTrayIconIfStoppedByMe();
    }

    // the value URL under key gets protocol as its scheme
    public void changeRegistryUrlProtocol(String protocol, String key)
    {
        try
        {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey(key);
            String url = registry.getValue(handle, "URL");
            registry.setValue(handle, "URL", protocol + url.substring(url.indexOf(':')));
            registry.closeKey(handle);
        }
        catch (Exception e)
        {
            myPrintln_("Error! fail to modifying URL value under " + key + ": " + e.getMessage());
            myPrintErrorAndExit();
        }
    }

    public void changeTOHttps()
    {
        https = true;
        changeProtocol("http", "https");
    }

    public void changeTOHttp()
    {
        https = false;
        changeProtocol("https", "http");
    }

    private void changeProtocol(String fromProtocol, String toProtocol)
    {
        String installPath = getInstallPath();
        try
        {
            File serverXML = getServerXML(installPath);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXML);
            NodeList connectors = doc.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++)
            {
                Element connector = (Element) connectors.item(i);
                connector.setAttribute("SSLEnabled", String.valueOf(https));
                connector.setAttribute("secure", String.valueOf(https));
                connector.setAttribute("scheme", toProtocol);
                // With HTTPS the connector names the .keystore file in the subclass's conf folder
                // under the install path; with HTTP the attribute is removed.
                if (https)
                    connector.setAttribute("keystoreFile", installPath + getConfDir() + ".keystore");
                else
                    connector.removeAttribute("keystoreFile");
            }
            // The file is overwritten only after every connector has changed, so a parse failure
            // leaves it as it was.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(serverXML));
            myPrintln_("Protocol in server.xml is changed to " + toProtocol);
        }
        catch (Exception e)
        {
            myPrintln_("Error! fail to modifying protocol value in server.xml: " + e.getMessage());
            myPrintErrorAndExit();
        }

        modifyRegistryURL_(fromProtocol, toProtocol);

        for (String lnkFileName : getLnkFileNames())
        {
            Path lnk = new File(installPath + lnkFileName).toPath();
            if (!Files.exists(lnk))
                continue;
            try
            {
                List<String> lines = Files.readAllLines(lnk);
                lines.replaceAll(line -> line.startsWith("URL=") ? "URL=" + toProtocol + line.substring(line.indexOf(':')) : line);
                Files.write(lnk, lines);
            }
            catch (Exception e)
            {
                myPrintln_("Error! fail to modifying URL in " + lnk + ": " + e.getMessage());
                myPrintErrorAndExit();
            }
        }
    }
}
