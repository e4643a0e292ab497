/*
 * Each call builds a PostgreSQL JDBC URL from the host, port and database name in AppConfig and
 * opens a new connection, which the caller owns and must close. AppConfig must be filled first,
 * and connect() only delegates to getConnection().
 */
package com.dortaro.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a JDBC connection to the shop's PostgreSQL database from the values in AppConfig. A
 * database that can't be reached throws, and the callers show the error.
 */
public class ApiClient {

    public Connection getConnection() throws SQLException {
        String url = "jdbc:postgresql://" + AppConfig.serverIp + ":" + AppConfig.serverPort + "/" + AppConfig.dbName;
        return DriverManager.getConnection(url, AppConfig.dbUserName, AppConfig.dbPassword);
    }

    public Connection connect() throws SQLException {
        return getConnection();
    }
}
