/*
 * Creates a D2DConnection that has not connected yet for a host id; CachedConnectionFactory
 * implements it.
 */
package com.ca.arcserve.edge.app.base.common.connection;

public interface IConnectionFactory
{
    D2DConnection createD2DConnection(int hostId);
}
