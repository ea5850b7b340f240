/*
 * Fixed once built: the constructor sets all six fields and only getters follow, so a changed
 * connection needs a new instance.
 */
package com.dorlarel.vo;

/**
 * 源数据库连接信息
 */
public class ConnectVO {
    private String id;
    private String connectName;
    private String ipUrl;
    private String port;
    private String userName;
    private String password;

    public ConnectVO(String id, String connectName, String ipUrl, String port, String userName, String password) {
        this.id = id;
        this.connectName = connectName;
        this.ipUrl = ipUrl;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getConnectName() {
        return connectName;
    }

    public String getIpUrl() {
        return ipUrl;
    }

    public String getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
