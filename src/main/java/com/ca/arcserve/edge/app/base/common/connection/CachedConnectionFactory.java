/*
 * Finds a host by id and wraps it in a D2DConnection that has not connected yet.
 */
package com.ca.arcserve.edge.app.base.common.connection;

import com.ca.arcserve.edge.app.base.appdaos.EdgeD2DHost;
import com.ca.arcserve.edge.app.base.appdaos.IEdgeConnectInfoDao;
import com.ca.arcserve.edge.app.base.dao.impl.DaoFactory;

import java.util.ArrayList;
import java.util.List;

public class CachedConnectionFactory implements IConnectionFactory
{
    // the host is looked up in the database of the application being notified
    public D2DConnection createD2DConnection(int hostId)
    {
        // Every call reads the whole table again and scans it in rhostid order. The first matching
        // id wins, and an id with no row throws IllegalArgumentException.
        List<EdgeD2DHost> hosts = new ArrayList<EdgeD2DHost>();
        DaoFactory.getDao(IEdgeConnectInfoDao.class).as_edge_d2dhost_list(hosts);
        for (EdgeD2DHost host : hosts)
        {
            if (host.getRhostid() == hostId)
                return new D2DConnection(host);
        }
        throw new IllegalArgumentException("No D2D host with id " + hostId);
    }
}
