/*
 * Gives PostgreSQL queries over one lazily opened static connection whose current schema is
 * switched before each query. Separately, it opens new source connections from host, port,
 * database and schema parts.
 */
package com.dorlarel.db;

import com.dorlarel.utils.StrUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PostgreSQL 配置库/中心库连接, 设置取自 conf/db.properties 的 pg.url / pg.user / pg.password。
 * 连接在第一次查询时打开, 之后一直复用。
 */
public class DBPGConn {

    private static Connection conn;

    /** 连接打开时的当前模式, schema 为空的查询用它 */
    private static String defaultSchema;

    /**
     * schema 不为空时作为当前模式执行查询。结果集可滚动(可以 beforeFirst), 且已全部读到本地。
     * 关闭结果集时语句一并关闭。
     */
    public static ResultSet getResultSet(String sql, String schema) throws IOException, SQLException {
        if (conn == null || conn.isClosed()) {
            conn = DBConn.open("pg");
            // Read once, right after opening and before any setSchema, so it keeps the schema the
            // pg login starts in.
            defaultSchema = conn.getSchema();
        }
        // Set on every call because the connection is shared: after a query with "his", a later
        // call with a blank schema moves back to defaultSchema instead of staying in his.
        conn.setSchema(StrUtil.isNotBlank(schema) ? schema : defaultSchema);
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    /**
     * 打开源库连接, 当前模式为 schema
     */
    public static Connection getConnection(String ip, String port, String database, String schema,
                                           String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + ip + ":" + port + "/" + database
                + "?currentSchema=" + schema, user, password);
    }
}
