/*
 * Holds one process-wide connection pool built from a configuration's dbURI. getDs returns null
 * before initDBPool and after destroyPool, and destroyPool needs a prior initDBPool.
 */
package com.ca.arcserve.edge.app.base.db.impl;

import com.ca.arcserve.edge.app.base.db.IConfiguration;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

public class ConnectionManagerUtil
{
    private static BasicDataSource ds;

    public static void initDBPool(IConfiguration configuration)
    {
        ds = new BasicDataSource();
        ds.setUrl(configuration.getDbURI());
    }

    public static DataSource getDs()
    {
        return ds;
    }

    public static void destroyPool() throws SQLException
    {
        ds.close();
        ds = null;
    }
}
