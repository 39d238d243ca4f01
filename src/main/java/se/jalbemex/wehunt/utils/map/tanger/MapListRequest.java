/*
 * Body for TangerApi.getMapList: the application, language and a list of account/token login
 * records.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import java.util.List;

public class MapListRequest {
    String application;
    String language;
    List<LoginRecord> login;

    public MapListRequest(String application, String language, List<LoginRecord> login) {
        this.application = application;
        this.language = language;
        this.login = login;
    }

    /**
     * One account and token pair; the constructor fixes version at 2 for every record.
     */
    public static class LoginRecord {

        String account;
        public LoginRecord(String account, String token) {
            this.account = account;
            this.version = 2;
            this.token = token;
        }

        Integer version;
        String token;
    }
}
