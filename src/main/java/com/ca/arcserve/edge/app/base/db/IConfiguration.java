package com.ca.arcserve.edge.app.base.db;

public interface IConfiguration
{
    // a JDBC URL, which may carry user and password
    String getDbURI();

    String getValidateSql();
}
