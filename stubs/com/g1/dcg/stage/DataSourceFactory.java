package com.g1.dcg.stage;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the Spectrum server's named connections: connection NAME is the JDBC URL that the setting
 * spectrum.connection.NAME gives.
 */
public class DataSourceFactory
{
    public DataSource createDataSource(String connectionName, Properties connectionProperties)
        throws SQLException
    {
        String url = System.getProperty("spectrum.connection." + connectionName);
        if (url == null)
        {
            throw new SQLException("No connection exists with name: " + connectionName);
        }
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url);
        dataSource.setConnectionProperties(connectionProperties);
        return dataSource;
    }
}
