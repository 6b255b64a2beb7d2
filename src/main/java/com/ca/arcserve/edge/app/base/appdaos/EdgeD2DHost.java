/*
 * Immutable row of the as_edge_d2dhost table, filled by EdgeConnectInfoDaoImpl and read by
 * D2DConnection to build the web service address; protocol 2 selects https and any other value
 * selects http.
 */
package com.ca.arcserve.edge.app.base.appdaos;

public class EdgeD2DHost
{
    private final int rhostid;
    private final String rhostname;
    private final int port;
    private final int protocol; // 0 = unknown, 1 = HTTP, 2 = HTTPS

    public EdgeD2DHost(int rhostid, String rhostname, int port, int protocol)
    {
        this.rhostid = rhostid;
        this.rhostname = rhostname;
        this.port = port;
        this.protocol = protocol;
    }

    public int getRhostid()
    {
        return rhostid;
    }

    public String getRhostname()
    {
        return rhostname;
    }

    public int getPort()
    {
        return port;
    }

    public int getProtocol()
    {
        return protocol;
    }
}
