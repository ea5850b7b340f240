/*
 * Runs parameterized MySQL queries over one lazily opened static connection. open also builds the
 * PostgreSQL connection for DBPGConn, reading conf/db.properties again on every call.
 */
package com.dorlarel.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * MySQL 连接, 设置取自 conf/db.properties 的 mysql.url / mysql.user / mysql.password。
 * 连接在第一次查询时打开, 之后一直复用。
 */
public class DBConn {

    /**
     * Shared by every caller, never closed here, and replaced only when missing or reported
     * closed.
     */
    private static Connection conn;

    /**
     * values 按顺序绑定到 sql 中的 ? 参数; 关闭结果集时语句一并关闭
     */
    public static ResultSet getResultSet(String sql, String... values) throws IOException, SQLException {
        if (conn == null || conn.isClosed()) {
            conn = open("mysql");
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        // Without this, closing the returned result set would leave the prepared statement open on
        // the long-lived connection.
        ps.closeOnCompletion();
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, so values[0] binds the first ?; a count mismatch with
            // the ? marks fails at execution.
            ps.setString(i + 1, values[i]);
        }
        return ps.executeQuery();
    }

    /**
     * 按 conf/db.properties 的 <prefix>.url / <prefix>.user / <prefix>.password 打开连接
     */
    static Connection open(String prefix) throws IOException, SQLException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("conf/db.properties")) {
            props.load(in);
        }
        return DriverManager.getConnection(props.getProperty(prefix + ".url"),
                props.getProperty(prefix + ".user"), props.getProperty(prefix + ".password"));
    }
}
