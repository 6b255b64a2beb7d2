/*
 * Holds one host row and, once connect has run, a JAX-WS client proxy for that host's web service.
 * getService returns null before connect, and close shuts the proxy when there is one.
 */
package com.ca.arcserve.edge.app.base.common.connection;

import com.ca.arcflash.webservice.foredge.ID2D4EdgeService_Oolong;
import com.ca.arcserve.edge.app.base.appdaos.EdgeD2DHost;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class D2DConnection implements AutoCloseable
{
    public static final String SERVICE_PATH = "/D2D4EdgeService";
    private static final QName SERVICE_NAME = new QName("http://foredge.webservice.arcflash.ca.com/", "D2D4EdgeService");

    private final EdgeD2DHost host;
    private ID2D4EdgeService_Oolong service;

    public D2DConnection(EdgeD2DHost host)
    {
        this.host = host;
    }

    public void connect() throws MalformedURLException
    {
        // Protocol 2 selects https and any other value, including 0, selects http. The host name
        // and port follow, then SERVICE_PATH, and "?wsdl" is added for the service description
        // that Service.create reads.
        String address = (host.getProtocol() == 2 ? "https" : "http") + "://" + host.getRhostname() + ":" + host.getPort() + SERVICE_PATH;
        service = Service.create(new URL(address + "?wsdl"), SERVICE_NAME).getPort(ID2D4EdgeService_Oolong.class);
    }

    public ID2D4EdgeService_Oolong getService()
    {
        return service;
    }

    public void close() throws IOException
    {
        if (service != null)
            ((Closeable) service).close();
    }
}
