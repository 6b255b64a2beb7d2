/*
 * Switches the Edge application to HTTP from the command line. It clears the https flag and runs
 * the same start-up checks as the HTTPS tool. It then stops the web and Apache services, rewrites
 * the identity-server registry URL to http, switches the configuration, enables HTTP in Apache,
 * notifies the managed D2D hosts, and restarts both services.
 */
package com.ca.arcserve.edge.app.common;

import com.ca.arcserve.edge.app.base.dllloader.DllLoader;
import com.ca.arcserve.edge.app.base.util.ApacheConfiguration;
import com.ca.arcserve.edge.app.base.util.CommonUtil;

import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EdgeChangeProtocolHttp extends EdgeChangeProtocol
{

	public static void main(String[] args)
	{
		Logger.getLogger("javax.enterprise.resource.webservices.jaxws.server").setLevel(Level.SEVERE);

		EdgeChangeProtocolHttp c = new EdgeChangeProtocolHttp();
		c.configLog4J();

		// Cleared before any step, because the registry URL scheme and the ending message are both
		// chosen from this flag.
		c.https = false;

		try
		{
			c.getHostname();
		}
		catch (UnknownHostException e1)
		{
			myPrintln_("Failed to get host name! " + e1.getMessage());
			c.myPrintErrorAndExit();
		}

		try
		{
			// load native dll
			DllLoader.loadBaseDlls();
		}
		catch (java.lang.Throwable t)
		{
			myPrintln_("Failed to load Native code! " + t.getMessage());
			c.myPrintErrorAndExit();
		}

		try
		{
			CommonUtil.prepareTrustAllSSLEnv();
		}
		catch (Exception e)
		{
			myPrintln_("Failed to Prepare SSL Env! " + e.getMessage());
			c.myPrintErrorAndExit();
		}

		myPrintln_("Begin to change protocol to HTTP");

		c.printProtocolFromXML();

		c.stopWebServiceIfRunning();

		c.stopApacheService();

		c.changeRegistryUrlProtocol("http", REGISTRY_NAMES.keyIdentityServerRoot());

		c.changeTOHttp();

		try
		{
			ApacheConfiguration.enableApacheHTTP();
		}
		catch (Exception e)
		{
			myPrintln_("Failed to enable HTTP in Apache! " + e.getMessage());
			c.myPrintErrorAndExit();
		}

		myPrintln_("Begin to notify managed D2Ds");
		// Passes 1 as the protocol value, which notifyD2Ds forwards unchanged to each D2D host.
		c.notifyD2Ds(1);
		myPrintln_("Finish notifying managed D2Ds");

		c.startApacheService();

		c.startWebServiceIfStoppedByMe();

		myPrintln_("Finish changing protocol to HTTP");

		c.printEndingMessage();

		System.exit(0);
	}

}
