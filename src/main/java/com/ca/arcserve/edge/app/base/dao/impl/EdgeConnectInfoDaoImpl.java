/*
 * Reads the as_edge_d2dhost table through the data source given at construction.
 */
package com.ca.arcserve.edge.app.base.dao.impl;

import com.ca.arcserve.edge.app.base.appdaos.EdgeD2DHost;
import com.ca.arcserve.edge.app.base.appdaos.IEdgeConnectInfoDao;
import com.ca.arcserve.edge.app.base.dao.DaoException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

public class EdgeConnectInfoDaoImpl implements IEdgeConnectInfoDao
{
    private final DataSource dataSource;

    public EdgeConnectInfoDaoImpl(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void as_edge_d2dhost_list(List<EdgeD2DHost> hosts)
    {
        // try-with-resources closes the result set, statement and connection even on failure; the
        // query orders rows by rhostid.
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT rhostid, rhostname, port, protocol FROM as_edge_d2dhost ORDER BY rhostid"))
        {
            while (rs.next())
                hosts.add(new EdgeD2DHost(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4)));
        }
        catch (SQLException e)
        {
            throw new DaoException(e);
        }
    }
}
