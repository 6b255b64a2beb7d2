/*
 * Switches the Edge application's web server to HTTPS from the command line, and supplies the
 * Edge-specific hooks of ChangeProtocol. main checks that the host name resolves, loads native
 * libraries and prepares the SSL environment. It then stops the service, rewrites the registry URL
 * scheme, switches the configuration to HTTPS, copies the registry port into Tomcat's server.xml,
 * and restarts the service. The notifyD2Ds override walks each installed Edge application type,
 * builds a database pool from that application's configuration, and tells every managed D2D host
 * about the new protocol. The inherited https flag decides the scheme written to the registry and
 * which ending message is printed.
 */
package com.ca.arcserve.edge.app.common;

import com.ca.arcflash.common.ChangeProtocol;
import com.ca.arcflash.common.ChangeProtocolMessages;
import com.ca.arcflash.common.MsWinSvc;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcserve.edge.app.base.appdaos.EdgeD2DHost;
import com.ca.arcserve.edge.app.base.appdaos.IEdgeConnectInfoDao;
import com.ca.arcserve.edge.app.base.common.connection.CachedConnectionFactory;
import com.ca.arcserve.edge.app.base.common.connection.D2DConnection;
import com.ca.arcserve.edge.app.base.common.connection.IConnectionFactory;
import com.ca.arcserve.edge.app.base.dao.DaoException;
import com.ca.arcserve.edge.app.base.dao.impl.DaoFactory;
import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.IConfiguration;
import com.ca.arcserve.edge.app.base.db.impl.ConnectionManagerUtil;
import com.ca.arcserve.edge.app.base.dllloader.DllLoader;
import com.ca.arcserve.edge.app.base.resources.messages.MessageReader;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.util.WindowsRegistryNames;
import com.ca.arcserve.edge.app.base.webservice.EdgeWebServiceContext;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;
import com.ca.arcserve.edge.app.base.webservice.jni.NativeFacadeImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EdgeChangeProtocolForGateway extends ChangeProtocol {


	/**
	 * Supplies the registry key paths used for the web server URL and the install path.
	 */
	protected static final WindowsRegistryNames REGISTRY_NAMES = MessageReader.loadMessages(WindowsRegistryNames.class);

	/**
	 * Creates one D2D connection per host while notifyD2Ds runs.
	 */
	private IConnectionFactory connectionFactory = new CachedConnectionFactory();
	
	public static void main(String[] args)
	{
		// Limits the JAX-WS server logger to severe messages so its output does not clutter the
		// console.
		Logger.getLogger("javax.enterprise.resource.webservices.jaxws.server").setLevel(Level.SEVERE);
		
		EdgeWebServiceContext.setApplicationType(EdgeApplicationType.CentralManagement);
		
		EdgeChangeProtocolForGateway c = new EdgeChangeProtocolForGateway();
		c.configLog4J();
	
		try
		{
			// Called only so that an unresolvable host name stops the run before anything is
			// changed.
			c.getHostname();
		}
		catch (UnknownHostException e1)
		{
			myPrintln_("Failed to get host name! " + e1.getMessage());
			c.myPrintErrorAndExit();
		}
		
		try
		{
			//load native dll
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

		myPrintln_("Begin to change protocol to HTTPS");

		c.printProtocolFromXML();
		
		// The service is stopped before the registry and configuration edits and started again
		// only after all of them, so it never runs on half-changed settings.
		c.stopWebServiceIfRunning();
		
		c.changeRegistryUrlProtocol("https", REGISTRY_NAMES.keyWebServerRoot());
				
		c.changeTOHttps();

		// Runs after the registry URL has been rewritten, so the port it copies comes from the
		// updated URL.
		c.changeTomcatPort();
		
		c.startWebServiceIfStoppedByMe();
		
		myPrintln_("Finish changing protocol to HTTPS");
		
		c.printEndingMessage();

		System.exit(0);
	}


	
	//keep the port in server.xml in line with the port in the registry
	private void changeTomcatPort(){
		
		try{
			WindowsRegistry registry = new WindowsRegistry();
			int handle = registry.openKey(REGISTRY_NAMES.keyWebServerRoot());
			String url = registry.getValue(handle, "URL");
			registry.closeKey(handle);
			String port = url.split(":")[2];
			myPrintln_("port = " + port);
			handle = registry.openKey(REGISTRY_NAMES.keyRoot());
			String installPath = registry.getValue(handle, "Path");
			registry.closeKey(handle);
			// Adds a trailing backslash so that "C:\Edge" and "C:\Edge\" both lead to
			// "C:\Edge\TOMCAT\conf\server.xml".
			if(!installPath.endsWith("\\")){
				installPath = installPath + "\\";
			}
			String tomcatServerXML = installPath + "TOMCAT\\conf\\server.xml";
			myPrintln_("tomcatServerXML = " + tomcatServerXML);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(tomcatServerXML));
			doc.getDocumentElement().normalize();
			NodeList connectors = doc.getElementsByTagName("Connector");
			int count = connectors.getLength();
			for (int i = 0; i < count; i++){	
				Node node = connectors.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE){
					Element connector = (Element) node;
					myPrintln_("Port is changed to " + port);
					connector.setAttribute("port", port);
				}
			}
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty("encoding","UTF-8");
			DOMSource source = new DOMSource(doc);
			// The output target is the same path that was parsed, so server.xml is overwritten in
			// place.
			StreamResult result = new StreamResult(tomcatServerXML);
			transformer.transform(source, result);
		}catch(Exception e ){
			e.printStackTrace();
			myPrintln_("Error! fail to modifying protocol value");
			myPrintErrorAndExit();
		}

	}
	

	@Override
	protected String getConfDir()
	{
		// Relative folder name; the trailing backslash lets a file name be appended directly.
		return "CommonConf\\";
	}

	//notify D2Ds
	@Override
	protected void notifyD2Ds(int protocol)
	{
		// If the lookup fails, the empty string is what each D2D receives as the host name.
		String hostname = "";
		try
		{
			hostname = getHostname();
		}
		catch (UnknownHostException e1)
		{
		}

		for (EdgeApplicationType type : EdgeApplicationType.values())
		{
			myPrintln_("Considering Edge application " + type);
			// The context is set before the per-application calls below, including the UUID lookup
			// and the install check.
			EdgeWebServiceContext.setApplicationType(type);
						
			//skip report app
			if(type.equals(EdgeApplicationType.Report)){
				continue;
			}
			
			String appUUID = CommonUtil.retrieveCurrentAppUUID();
			boolean installed = CommonUtil.isAppInstalled(type);
			if (!installed)
			{
				myPrintln_("Skip uninstalled App " + type);
				continue;
			}

			String edgeProductname = "";
			String edgeProductKey = "";
			ApplicationType targetType = null;
			// Maps the application type to its product-name resource key and its D2D-side
			// ApplicationType. Any other type leaves the key empty and the target type null.
			switch (type)
			{
			case CentralManagement:
				edgeProductKey = "edgeCMApp";
				targetType = ApplicationType.CentralManagement;
				break;
			case VirtualConversionManager:
				edgeProductKey = "edgeVCMApp";
				targetType = ApplicationType.VirtualConversionManager;
				break;
			case vShpereManager:
				edgeProductKey = "edgeVSphereApp";
				targetType = ApplicationType.vShpereManager;
				break;
			case Report:
				continue;
			default:
				break;
			}
			edgeProductname = ChangeProtocolMessages.getResource(edgeProductKey);

			String failureForapp = EdgeChangeProtocolMessages.getResource("protocolChangeNotifyFailureForEdgeApp", edgeProductname);
			
			try
			{

				String configFolder = CommonUtil.getConfigurationFolder(type);
				try
				{
					// A false result or an exception skips this application. Because the continue
					// is inside the try, the finally block still destroys the pool.
					boolean dbOK = configureDBPoolAndDao(type, configFolder);
					if (!dbOK)
					{
						myPrintln_("Database system access error for " + type);
						System.out.println(failureForapp);
						continue;
					}
				}
				catch (Exception e)
				{
					myPrintln_("Database system access error for " + type);
					System.out.println(failureForapp);
					continue;
				}

				try
				{
					List<EdgeD2DHost> d2ds = getManagedD2DandProxies();
					
					for (EdgeD2DHost d2d : d2ds)
					{
						String failureForappD2D = EdgeChangeProtocolMessages.getResource("protocolChangeNotifyFailureForEdgeAppToD2D",
							d2d.getRhostname(), edgeProductname);

						// Only the log wording depends on this check; whether a host is contacted
						// depends on the protocol check below.
						if(d2d.getProtocol() != 0){
							myPrintln_("Considering D2D Proxy " + d2d.getRhostname());
						}else{
							myPrintln_("Considering D2D " + d2d.getRhostname());
						}
						
						// Only protocol values 1 and 2 are contacted; any other stored value is
						// reported as invalid.
						if (d2d.getProtocol() == 1 || d2d.getProtocol() ==2 )
						{

							// try-with-resources closes the connection even when the call fails.
							// Any result other than 1 is reported as a failure for that host.
							try (D2DConnection connection = connectionFactory.createD2DConnection(d2d.getRhostid()))
							{
								connection.connect();
								int result = connection.getService().edgeChangeToProtocol(hostname, appUUID, targetType, protocol);
								if (result != 1)
								{
									myPrintln_(failureForappD2D);
								}
							}
							catch (EdgeServiceFault eFault)
							{
								myPrintln_("Failed to call service method for " + d2d.getRhostname());
								myPrintln_(eFault.getMessage());
								System.out.println(failureForappD2D);
							}
							catch (Exception e)
							{
								myPrintln_("Failed to get service for " + d2d.getRhostname());
								myPrintln_(e.getMessage());
								System.out.println(failureForappD2D);
							}
						}
						else
						{
							myPrintln_("Invalid protocol in Database for D2D host " + d2d.getRhostname());
							System.out.println(failureForappD2D);
						}
					}

				}
				catch (DaoException dao)
				{
					myPrintln_("Database system access error for " + type);
					System.out.println(failureForapp);
					continue;
				}
				
			}
			finally
			{
				try
				{
					// Destroys the pool after each application so the next one can build its own
					// pool from its own configuration. Errors here are ignored.
					ConnectionManagerUtil.destroyPool();
				}
				catch (java.lang.Throwable t)
				{
				}
			}
		}
	}

/**
 * The DAO fills the list in place. DaoFactory must already have been set up by
 * configureDBPoolAndDao.
 */
private List<EdgeD2DHost> getManagedD2DandProxies(){
	IEdgeConnectInfoDao icdao = DaoFactory.getDao(IEdgeConnectInfoDao.class);
	List<EdgeD2DHost> d2ds = new ArrayList<EdgeD2DHost>();
	icdao.as_edge_d2dhost_list(d2ds);
	return d2ds;
}

	protected String getHostname() throws UnknownHostException
	{
		InetAddress addr = InetAddress.getLocalHost();
		// Lowercased so the name sent to D2Ds does not depend on how the local host name is cased.
		return addr.getHostName().toLowerCase();
	}

	/**
	 * Loads db_configuration.xml from the given folder, starts the connection pool, and runs the
	 * configured validation SQL on one pooled connection. DaoFactory is initialised only after
	 * that test succeeds. Returns false at the first stage that fails or when the configuration is
	 * null.
	 */
	private boolean configureDBPoolAndDao(EdgeApplicationType type, String configFolder)
	{

		IConfiguration configuration = null;

		String config = configFolder + "db_configuration.xml";
		try
		{
			configuration = Configuration.getInstance(config);
		}
		catch (java.lang.Throwable e)
		{
			myPrintln_("Failed to get Configuration instance  " + config);
			myPrintln_(e.getMessage());
			return false;
		}
		if (configuration == null)
			return false;

		try
		{
			ConnectionManagerUtil.initDBPool(configuration);
		}
		catch (Exception e1)
		{
			myPrintln_("Failed to init db pool " + configuration.getDbURI());
			myPrintln_(e1.getMessage());
			return false;
		}

		Connection connection = null;
		Statement statement = null;
		try
		{
			connection = ConnectionManagerUtil.getDs().getConnection();
			statement = connection.createStatement();
			statement.execute(configuration.getValidateSql());
		}
		catch (Exception e)
		{
			myPrintln_("Failed to test connection " + configuration.getDbURI());
			myPrintln_(e.getMessage());
			return false;
		}
		finally
		{

			// Statement and connection are closed in the finally block on both success and
			// failure, and errors from closing are ignored.
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception e1)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e1)
				{
				}
			}
		}

		DaoFactory.initDao(ConnectionManagerUtil.getDs(), new NativeFacadeImpl());

		return true;
	}

	public void printEndingMessage()
	{
		String endingMessage = "";
		// Chooses the HTTPS or HTTP success text from the inherited https flag.
		if (https)
			endingMessage = EdgeChangeProtocolMessages.getResource("EdgeEndWithSuccessHttps");
		else
			endingMessage = EdgeChangeProtocolMessages.getResource("EdgeEndWithSuccessHttp");
		System.out.println(endingMessage);
	}

	@Override
	public String getD2DWebServiceKey()
	{
		return REGISTRY_NAMES.keyWebServerRoot();
	}

	@Override
	public String getD2DInstallPathKey()
	{
		return REGISTRY_NAMES.keyRoot();
	}

	@Override
	protected String getProductName()
	{
		return "Edge Application";
	}

	@Override
	protected String getServiceName()
	{
		// Windows service name that startService and stopService pass to the net-based start and
		// stop calls.
		return "CAARCAppSvc";

	}

	@Override
	protected void startService() throws Exception
	{

		MsWinSvc.startServiceByNet(getServiceName());

	}
	
	/**
	 * Empty overrides: this tool has no tray icon to start or stop.
	 */
	@Override
	public void startTrayIconIfStoppedByMe(){}

	@Override
	protected void stopService() throws Exception
	{
		MsWinSvc.stopServiceByNet(getServiceName());
	}
	
	@Override
	public void stopTrayIconIfRunning(){}
	
	@Override
	protected String[] getLnkFileNames()
	{
		// Shortcut files, given relative to the install folder.
		return new String[] { "TOMCAT\\CM.url", "TOMCAT\\VCM.url", "TOMCAT\\Report.url", "TOMCAT\\VSphere.url" };
	}
	
	
	//modify url 
	@Override
	protected void modifyRegistryURL_(String fromProtocol, String toProtocol) {
		try{
			WindowsRegistry registry = new WindowsRegistry();
			int handle = registry.openKey(getD2DWebServiceKey());
			String oldUrl = registry.getValue(handle, "URL");
			// Everything after the last colon is kept as the port, so any path after the port
			// would be kept with it.
			String oldPort  =oldUrl.substring(oldUrl.lastIndexOf(":") + 1, oldUrl.length());
			String host = "localhost";
			String protocol = https ? "https://" : "http://";
			String url = protocol + host + ":" + oldPort;
			registry.setValue(handle, "URL", url);
			registry.closeKey(handle);
		}catch(Exception e ){
			myPrintln_("Error! fail to modifying URL value");
			myPrintErrorAndExit();
		}		
		
	}
	
	
	
}
