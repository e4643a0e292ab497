/*
 * Puts every AppConfig field back to its Java default, null or 0, so the session must be copied in
 * again before ApiClient is used.
 */
package com.dortaro.util;

/**
 * Ends the session that this package holds in memory.
 */
public class SessionManager {

    public void logout() {
        AppConfig.serverIp = null;
        AppConfig.serverPort = null;
        AppConfig.dbName = null;
        AppConfig.dbUserName = null;
        AppConfig.dbPassword = null;
        AppConfig.companyCode = 0;
    }
}
