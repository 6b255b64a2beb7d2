/*
 * Switches the console's web access to HTTPS as a command-line run. main first checks that the
 * local host name resolves, loads the native libraries and prepares SSL. It then stops the web
 * service and the console Apache service, rewrites registry URLs and configuration to HTTPS, and
 * enables HTTPS in Apache. Next, for each installed Edge application except Report, it points the
 * shared database pool and DAOs at that application's database and asks each managed D2D host or
 * proxy listed there to switch protocol. The pool is global state that is rebuilt for each
 * application and destroyed after each one, and the services are restarted last.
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
import com.ca.arcserve.edge.app.base.util.ApacheConfiguration;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.util.WindowsRegistryNames;
import com.ca.arcserve.edge.app.base.webservice.EdgeWebServiceContext;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;
import com.ca.arcserve.edge.app.base.webservice.gateway.settings.ConsoleMessageServiceSettings;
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

/**
 * Fills in the inherited protocol-change flow for the Edge console: its configuration folder,
 * registry keys, Windows service, shortcut files and registry URL rewrite, plus Apache control and
 * D2D notification.
 */
public class EdgeChangeProtocol extends ChangeProtocol {
    /**
     * Registry key names are loaded once as message resources and shared by the key getters and
     * the identity server root change in main.
     */
    protected static final WindowsRegistryNames REGISTRY_NAMES = MessageReader.loadMessages(WindowsRegistryNames.class);
    /**
     * One factory per instance; notifyD2Ds opens a D2DConnection through it for each host id.
     */
    private IConnectionFactory connectionFactory = new CachedConnectionFactory();

    public static void main(
            String[] sArgs) {
        // Limits the JAX-WS server logger to SEVERE so that its messages do not crowd the console
        // output of this tool.
        Logger.getLogger(
                "javax.enterprise.resource.webservices.jaxws.server").setLevel(
                Level.SEVERE);
        // This is the starting context; notifyD2Ds later overwrites it for each application it
        // considers.
        EdgeWebServiceContext.setApplicationType(EdgeApplicationType.CentralManagement);
        EdgeChangeProtocol c = new EdgeChangeProtocol();
        c.configLog4J();
        try {
            // Called only to prove that the host name resolves; the result is discarded and
            // notifyD2Ds looks it up again.
            c.getHostname();
        } catch (UnknownHostException e1) {
            myPrintln_("Failed to get host name! " + e1.getMessage());
            c.myPrintErrorAndExit();
        }
        try {
            // A failure in this step, the one before it or the one after it is reported through
            // myPrintErrorAndExit before any service has been stopped.
            DllLoader.loadBaseDlls();
        } catch (Throwable t) {
            myPrintln_("Failed to load Native code! " + t.getMessage());
            c.myPrintErrorAndExit();
        }
        try {
            CommonUtil.prepareTrustAllSSLEnv();
        } catch (Exception e) {
            myPrintln_("Failed to Prepare SSL Env! " + e.getMessage());
            c.myPrintErrorAndExit();
        }
        myPrintln_("Begin to change protocol to HTTPS");
        c.printProtocolFromXML();
        // Both services stay stopped while the registry, configuration and Apache settings change,
        // and they are started again only after the D2D notification.
        c.stopWebServiceIfRunning();
        c.stopApacheService();
        // The identity server root URL gets the https scheme as well as the web server URL.
        c.changeRegistryUrlProtocol("https", REGISTRY_NAMES.keyIdentityServerRoot());
        c.changeTOHttps();
        try {
            ApacheConfiguration.enableApacheHTTPS();
        } catch (Exception e) {
            myPrintln_("Failed to enable HTTPS in Apache! " + e.getMessage());
            c.myPrintErrorAndExit();
        }
        myPrintln_("Begin to notify managed D2Ds");
        // 2 = HTTPS
        c.notifyD2Ds(2);
        myPrintln_("Finish notifying managed D2Ds");
        c.startApacheService();
        c.startWebServiceIfStoppedByMe();
        
        myPrintln_("Finish changing protocol to HTTPS");
        c.printEndingMessage();
        // Ends the JVM with status 0, whatever other threads are still running.
        System.exit(0);
    }

    @Override
    protected String getConfDir() {
        // A relative Windows folder name that keeps its trailing backslash.
        return "CommonConf\\";
    }

    /**
     * Sends protocol to every D2D listed in each installed application's database. A failure for
     * one host or application is printed and the loop moves on. If the host name cannot be
     * resolved, an empty name is sent.
     */
    protected void notifyD2Ds(int protocol) {
        String hostname = "";
        try {
            hostname = getHostname();
        } catch (UnknownHostException e1) {
        }
        for (EdgeApplicationType type : EdgeApplicationType.values()) {
            myPrintln_("Considering Edge application " + type);
            // The context is switched before any of the per-application lookups below.
            EdgeWebServiceContext.setApplicationType(type);
            if (type.equals(EdgeApplicationType.Report)) {
                continue;
            }
            String appUUID = CommonUtil.retrieveCurrentAppUUID();

            String edgeProductname = "";
            String edgeProductKey = "";
            ApplicationType targetType = null;
            boolean installed = CommonUtil.isAppInstalled(type);
            if (!installed) {
                myPrintln_("Skip uninstalled App " + type);
                continue;
            }
            // Report never reaches this switch because it is skipped above. Any other type not
            // listed leaves targetType null, and that null is passed as is to the D2D call.
            switch (type) {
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

            // This message is printed each time the whole application is skipped because of a
            // database problem.
            String failureForapp = EdgeChangeProtocolMessages.getResource(
                    "protocolChangeNotifyFailureForEdgeApp", edgeProductname);
            // The finally block runs on every path, including each continue, so the next
            // application always starts from a destroyed pool.
            try {
                String configFolder = CommonUtil.getConfigurationFolder(type);
                try {
                    // A false result and an exception both skip the application in the same way.
                    boolean dbOK = configureDBPoolAndDao(type, configFolder);
                    if (!dbOK) {
                        myPrintln_("Database system access error for " + type);
                        System.out.println(failureForapp);
                        continue;
                    }
                } catch (Exception e) {
                    myPrintln_("Database system access error for " + type);
                    System.out.println(failureForapp);
                    continue;
                }
                
                try {
                    List<EdgeD2DHost> d2ds = getManagedD2DandProxies();
                    for (EdgeD2DHost d2d : d2ds) {
                        String failureForappD2D = EdgeChangeProtocolMessages.getResource(
                                "protocolChangeNotifyFailureForEdgeAppToD2D", d2d.getRhostname(), edgeProductname);
                        
                        // protocol values: 0 = unknown, 1 = HTTP, 2 = HTTPS
                        if (d2d.getProtocol() != 0) {
                            myPrintln_("Considering D2D Proxy " + d2d.getRhostname());
                        } else {
                            myPrintln_("Considering D2D " + d2d.getRhostname());
                        }
                        
                        // Only 1 (HTTP) and 2 (HTTPS) are accepted. A host with any other stored
                        // value, including 0, prints its failure message and is skipped.
                        if (d2d.getProtocol() != 1 && d2d.getProtocol() != 2) {
                            myPrintln_("Invalid protocol in Database for D2D host " + d2d.getRhostname());
                            System.out.println(failureForappD2D);
                            continue;
                        }
                        try {
                            // try-with-resources closes the connection even when connect or the
                            // call throws. A result other than 1 is only logged, while thrown
                            // errors are also printed to standard output.
                            try (D2DConnection connection = connectionFactory.createD2DConnection(d2d.getRhostid())) {
                                connection.connect();
                                int result = connection.getService().edgeChangeToProtocol(hostname, appUUID, targetType, protocol);
                                if (result != 1) {
                                    myPrintln_(failureForappD2D);
                                }
                            }
                        } catch (EdgeServiceFault eFault) {
                            myPrintln_("Failed to call service method for " + d2d.getRhostname());
                            myPrintln_(eFault.getMessage());
                            System.out.println(failureForappD2D);
                        } catch (Exception e) {
                            myPrintln_("Failed to get service for " + d2d.getRhostname());
                            myPrintln_(e.getMessage());
                            System.out.println(failureForappD2D);
                        }
                    }
                } catch (DaoException dao) {
                    myPrintln_("Database system access error for " + type);
                    System.out.println(failureForapp);
                    continue;
                }
            } finally {
                // Teardown errors are swallowed so that they cannot stop the loop over
                // applications.
                try {ConnectionManagerUtil.destroyPool();} catch (Throwable t) {}
            }
        }
        // Runs once, after all applications have been handled; the result of the delete is not
        // checked.
        deleteConsoleMessageServiceFile();
    }

    /**
     * Uses the DAO that configureDBPoolAndDao bound for the current application, so it is only
     * valid after that method has returned true. The list is filled through its parameter.
     */
    private List<EdgeD2DHost> getManagedD2DandProxies() {
        IEdgeConnectInfoDao icdao = DaoFactory.getDao(IEdgeConnectInfoDao.class);
        List<EdgeD2DHost> d2ds = new ArrayList<EdgeD2DHost>();
        icdao.as_edge_d2dhost_list(d2ds);
        return d2ds;
    }

    protected String getHostname() throws UnknownHostException {
        InetAddress addr = InetAddress.getLocalHost();
        // Lower-casing makes every D2D receive the same spelling of this host's name.
        return addr.getHostName().toLowerCase();
    }

    /**
     * Returns true only when the configuration loads, the pool initializes and the validation SQL
     * runs; only then is DaoFactory rebound to the pool. Each failure logs and returns false. If
     * validation fails, the pool may already be initialized, and the finally block in notifyD2Ds
     * destroys it.
     */
    private boolean configureDBPoolAndDao(EdgeApplicationType type, String configFolder) {
        IConfiguration configuration = null;
        // The file name is appended directly, so configFolder must already end with a separator.
        String config = configFolder + "db_configuration.xml";
        try {
            configuration = Configuration.getInstance(config);
        } catch (Throwable e){
            myPrintln_("Failed to get Configuration instance " + " " + config);
            myPrintln_(e.getMessage());
            return false;
        }
        if(configuration==null){
            return false;
        }
        try {
            ConnectionManagerUtil.initDBPool(configuration);
        } catch (Exception e) {
            myPrintln_("Failed to init db pool " + configuration.getDbURI());
            myPrintln_(e.getMessage());
            return false;
        }
        Connection connection = null;
        Statement statement = null;
        try {
            connection = ConnectionManagerUtil.getDs().getConnection();
            statement = connection.createStatement();
            // Running the configured validation SQL proves that the pool hands out a working
            // connection before any DAO is bound to it.
            statement.execute(configuration.getValidateSql());
        } catch (Exception e) {
            myPrintln_("Failed to test connection " + configuration.getDbURI());
            myPrintln_(e.getMessage());
            return false;
        } finally {
        	// The statement is closed before its connection, and errors on close are ignored.
        	if (statement != null) {
                try 
                {statement.close();}
                catch (Exception e) {}
            }
            if (connection != null) {
                try {connection.close();} catch (Exception e) {}
            }
        }

        // Bound last, so DAOs never point at a pool that failed validation.
        DaoFactory.initDao(ConnectionManagerUtil.getDs(), new NativeFacadeImpl());
        return true;
    }

    public void printEndingMessage() {
        String endingMessage = "";
        // The https flag is inherited; the run through main prints the HTTPS message only if that
        // flag is set.
        if (https) {
            endingMessage = EdgeChangeProtocolMessages.getResource("EdgeEndWithSuccessHttps");
        } else {
            endingMessage = EdgeChangeProtocolMessages.getResource("EdgeEndWithSuccessHttp");
        }
        System.out.println(endingMessage);
    }

    @Override
    public String getD2DWebServiceKey() {
        return REGISTRY_NAMES.keyWebServerRoot();
    }

    @Override
    public String getD2DInstallPathKey() {
        return REGISTRY_NAMES.keyRoot();
    }

    @Override
    protected String getProductName() {
        return "Edge Application";
    }

    @Override
    protected String getServiceName() {
        return "CAARCAppSvc";
    }

    @Override
    protected void startService() throws Exception {
        MsWinSvc.startServiceByNet(this.getServiceName());
    }

    @Override
    protected void stopService() throws Exception {
        MsWinSvc.stopServiceByNet(this.getServiceName());
    }

    @Override
    protected String[] getLnkFileNames() {
        // Shortcut files under the TOMCAT folder, one per console application, Report included.
        return new String[] { "TOMCAT\\CM.url", "TOMCAT\\VCM.url", "TOMCAT\\Report.url", "TOMCAT\\VSphere.url" };
    }

    @Override
    protected void modifyRegistryURL_(String fromProtocol, String toProtocol) {
        try {
            WindowsRegistry registry = new WindowsRegistry();
            // Only the web server root key's URL value is rewritten here.
            int handle = registry.openKey(getD2DWebServiceKey());

            String oldUrl = registry.getValue(handle, "URL");
            String oldPort = oldUrl.substring(oldUrl.lastIndexOf(":") + 1, oldUrl.length());
            String host = "localhost";
            // The scheme comes from the inherited https flag rather than from the two parameters,
            // and the host is always rewritten to localhost.
            String protocol = https ? "https://" : "http://";
            String url = protocol + host + ":" + oldPort;
            registry.setValue(handle, "URL", url);

            registry.closeKey(handle);
        } catch (Exception e) {
            myPrintln_("Error! fail to modifying URL value");
            myPrintErrorAndExit();
        }
    }

    protected void stopApacheService() {
        try {
            myPrintln_("Begin to stop Console Apache service...");
            // The /Y switch answers yes to net's prompt to also stop dependent services.
            String stopCommand = "net stop ArcserveUDPPS /Y";
            Process process = Runtime.getRuntime().exec(stopCommand);
            // waitFor blocks until net ends. The exit code is only logged, so only an exception
            // counts as failure here.
            int exitCode = process.waitFor();
            myPrintln_("Finish stopping Console Apache service with exit code " + exitCode + ".");
            process.destroy();
        } catch (Exception e) {
            myPrintln_("Error! fail to stop console apache service");
            myPrintErrorAndExit();
        }
    }

    protected void startApacheService() {
        try {
            myPrintln_("Begin to start Console Apache service...");
            String startCommand = "net start ArcserveUDPPS";
            Process process = Runtime.getRuntime().exec(startCommand);
            // As with stopping, a nonzero exit code from net start is logged but not treated as an
            // error.
            int exitCode = process.waitFor();
            myPrintln_("Finish starting Console Apache service with exit code " + exitCode + ".");
            process.destroy();
        } catch (Exception e) {
            myPrintln_("Error! fail to starting console apache service");
            myPrintErrorAndExit();
        }
    }

    @Override
    public void startTrayIconIfStoppedByMe() {
        // DO NOT support tray
    }

    @Override
    public void stopTrayIconIfRunning() {
        // DO NOT support tray
    }
    
    private void deleteConsoleMessageServiceFile() {
        String settingFilePath = ConsoleMessageServiceSettings.getMessageServiceSettingFilePath();
        File settingFile = new File(settingFilePath);
        // The settings file may not exist, and then nothing is done.
        if (settingFile.exists()) {
            settingFile.delete();
        }
    }
}
