/*
 * Static fields shared by the whole process; until something assigns them the strings are null and
 * companyCode is 0, the same values that logout() writes.
 */
package com.dortaro.util;

/**
 * The session held in memory: the database connection values that LoginActivity copies from
 * AppSettings, and the company code the user entered. SessionManager.logout() forgets them.
 */
public class AppConfig {
    public static String serverIp;
    public static String serverPort;
    public static String dbName;
    public static String dbUserName;
    public static String dbPassword;
    public static int companyCode;
}
