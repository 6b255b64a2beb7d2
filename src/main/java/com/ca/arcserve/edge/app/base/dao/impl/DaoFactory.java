/*
 * Keeps the data source from initDao and builds a fresh EdgeConnectInfoDaoImpl over it on each
 * getDao call; a type it does not implement fails the cast.
 */
package com.ca.arcserve.edge.app.base.dao.impl;

import com.ca.arcserve.edge.app.base.webservice.jni.NativeFacadeImpl;

import javax.sql.DataSource;

public class DaoFactory
{
    private static DataSource dataSource;

    public static void initDao(DataSource ds, NativeFacadeImpl nativeFacade)
    {
        dataSource = ds;
    }

    public static <T> T getDao(Class<T> type)
    {
        return type.cast(new EdgeConnectInfoDaoImpl(dataSource));
    }
}
