// Stand-in for an agent (D2D): publishes ID2D4EdgeService_Oolong, prints each call it gets and answers 1.
// Usage: D2DAgentStub PORT            over HTTP
//        D2DAgentStub PORT KEYSTORE PASSWORD   over HTTPS
package com.ca.arcflash.webservice.foredge;

import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcserve.edge.app.base.common.connection.D2DConnection;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.ca.arcflash.webservice.foredge.ID2D4EdgeService_Oolong", serviceName = "D2D4EdgeService")
public class D2DAgentStub implements ID2D4EdgeService_Oolong
{
    public int edgeChangeToProtocol(String edgeHostName, String edgeUUID, ApplicationType type, int protocol)
    {
        System.out.println("edgeChangeToProtocol " + edgeHostName + " " + edgeUUID + " " + type + " " + protocol);
        return 1;
    }

    public static void main(String[] args) throws Exception
    {
        InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length == 3)
        {
            char[] password = args[2].toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(args[1]), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = httpsServer;
        }
        else
            server = HttpServer.create(address, 0);
        Endpoint.create(new D2DAgentStub()).publish(server.createContext(D2DConnection.SERVICE_PATH));
        server.start();
        System.out.println("Agent listening on port " + args[0]);
    }
}
