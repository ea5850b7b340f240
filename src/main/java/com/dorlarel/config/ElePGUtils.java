/*
 * Builds SQL text and reads column metadata for a data-sync job, against two sources: a MySQL
 * catalog queried through DBConn and a PostgreSQL catalog queried through DBPGConn with a schema
 * argument. The metadata readers query information_schema or pg_catalog, close each ResultSet once
 * its rows are read, and return plain name lists or TableFiledVo objects.
 * getStepNewTableInputSqlForPG turns such a TableFiledVo list into a PostgreSQL select, quoting
 * names through columnDeal and hasUpperCase. The other builders only concatenate text and return
 * it with JDBC ? markers and ${...} placeholders unfilled, so the caller must bind values in the
 * order each query lists them.
 */
package com.dorlarel.config;

import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;
import com.dorlarel.db.DBPGConn;
import com.dorlarel.utils.StrUtil;
import com.dorlarel.vo.TableFiledVo;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 字段信息提取
 */
public class ElePGUtils {

    /**
     * 获取字段名 MPI、REGIST_SIGN 不获取
     * @param strTabName
     * @param dataBaseName
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static List<String> getColumnName(String strTabName, String dataBaseName) throws IOException, SQLException {
        // Reads the column names of one table from information_schema.COLUMNS. Both names pass
        // through mysqlLiteral, so a quote inside them is doubled instead of ending the literal.
        // There is no ORDER BY, so the list keeps whatever order the server returns.
        String sql = "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + mysqlLiteral(strTabName) + "' and table_schema = '" + mysqlLiteral(dataBaseName) + "' ";
        ResultSet rs = DBConn.getResultSet(
                sql
        );
        List<String> list = new ArrayList<>();
        while (rs.next()) {
            // The exclusion is an exact, case-sensitive match, so a column spelled mpi or
            // Regist_Sign is still added; every other name is kept in row order.
            if (!"MPI".equals(rs.getString("name")) && !"REGIST_SIGN".equals(rs.getString("name"))) {
                list.add(rs.getString("name"));
            }
        }
        rs.close();
        return list;
    }


    /**
     * 获取字段信息 分区表 表空间数据
     *
     * @param tableName
     * @param schema
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static List<TableFiledVo> getColumnNameForPG(String tableName, String schema) throws IOException, SQLException {
        List<TableFiledVo> result = new ArrayList<>();
        // Each pg_attribute row with attnum > 0, which leaves out system columns, is joined to its
        // pg_type name and to the matching information_schema column for ordinal_position. The
        // left join to pg_constraint with contype 'p' supplies the primary key's conkey array, and
        // a column whose attnum is in it gets isPrimaryKey '1'. pg_description is joined, but none
        // of its columns is selected. The namespace subquery ties pg_class to the schema of the
        // information_schema row, so a same-named table in another schema is not matched.
        String sql = "select distinct a.attname as column_name,\n" +
                " t.typname as data_type,ordinal_position, col.table_name ,\n" +
                "case when a.attnum = any(con.conkey) then '1' else '0' end  as isPrimaryKey " +
                "from pg_class c left join pg_constraint con on con.conrelid = c.\"oid\" and con.contype = 'p',\n" +
                "pg_type t,information_schema.\"columns\" col,\n" +
                "pg_attribute a left join pg_description d on d.objoid = a.attrelid and d.objsubid = a.attnum\n" +
                "where\n" +
                "      a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid and col.table_name = c.relname and col.column_name = a.attname and col.table_schema ='"+pgLiteral(schema)+"' " +
                "and c.relnamespace = (select n.oid from pg_namespace n where n.nspname = col.table_schema) ";

        // Without a table name there is neither a table filter nor an ORDER BY. Every column of
        // every table in the schema comes back in server order, and the unique-constraint fallback
        // below is skipped as well.
        if (StrUtil.isNotBlank(tableName)) {
            sql += " and c.relname =  '" + pgLiteral(tableName) + "' order by ordinal_position";
        }
        ResultSet rs = DBPGConn.getResultSet(
                sql,
                schema
        );
        TableFiledVo vo = null;
        boolean priFlag = false;
        while (rs.next()) {
            String columnName = rs.getString("column_name");
            // A null name skips the check and still becomes a TableFiledVo. Otherwise the
            // lower-cased name is compared with Constant.FLINK_CDC_MODIFY_TIME, so the case of the
            // column name does not matter. A skipped column adds no entry and cannot set priFlag.
            if (columnName != null) {
                // 同步数据文件屏蔽flink_cdc_modify_time 命名的字段
                if (Constant.FLINK_CDC_MODIFY_TIME.equals(columnName.toLowerCase())) {
                    continue;
                }
            }

            vo = new TableFiledVo();
            // Only the table name is lower-cased. The field name keeps its catalog case, so
            // columnDeal in getStepNewTableInputSqlForPG can still see its upper-case letters and
            // quote it.
            vo.setTableName(rs.getString("table_name").toLowerCase());
            vo.setFiledName(rs.getString("column_name"));
            vo.setType(rs.getString("data_type"));
            // priFlag turns true as soon as any kept row belongs to the primary key and is never
            // reset. A single key column is therefore enough to suppress the unique-constraint
            // fallback.
            if ("1".equals(rs.getString("isPrimaryKey"))) {
                priFlag = true;
            }
            vo.setIsPrimaryKey(rs.getString("isPrimaryKey"));
            // Entries follow ordinal_position only when a table name was given, because the ORDER
            // BY is added only in that case.
            result.add(vo);
        }
        rs.close();
        // 没有获取到主键  根据唯一索引获取
        if (!priFlag && StrUtil.isNotBlank(tableName)) {
            List<String> uniques = new ArrayList<>();
            // Only column_name is read from this query. The other selected columns only widen the
            // rows that DISTINCT compares.
            String s = "\n" +
                    "SELECT DISTINCT tc.constraint_name,\n" +
                    "                kcu.column_name,\n" +
                    "                ccu.table_name  AS foreign_table_name,\n" +
                    "                ccu.column_name AS foreign_column_name,\n" +
                    "                tc.is_deferrable,\n" +
                    "                tc.initially_deferred\n" +
                    "FROM information_schema.table_constraints AS tc\n" +
                    "         JOIN information_schema.key_column_usage AS kcu\n" +
                    "              ON tc.constraint_name = kcu.constraint_name\n" +
                    "         JOIN information_schema.constraint_column_usage AS ccu\n" +
                    "              ON ccu.constraint_name = tc.constraint_name\n" +
                    "WHERE constraint_type = 'UNIQUE'\n" +
                    "  AND tc.table_name = '"+pgLiteral(tableName)+"'" +
                    "   AND tc.constraint_schema = '"+pgLiteral(schema)+"'" ;
            ResultSet r = DBPGConn.getResultSet(
                    s,
                    schema
            );
            while (r.next()) {
                // Blank names are dropped. The rest are lower-cased, and the test below
                // lower-cases the field name too, so the match ignores case.
                if (StrUtil.isNotBlank(r.getString("column_name"))) {
                    uniques.add(r.getString("column_name").toLowerCase());
                }
            }
            r.close();

            // Every column of every UNIQUE constraint on the table is flagged, so with two unique
            // constraints the columns of both get '1'. The map changes the existing TableFiledVo
            // objects in place, and collect only builds a new list around them. Example: fields
            // ID, Code and Name with a unique constraint on code end with Code set to '1' while ID
            // and Name keep '0'.
            if (result.size() > 0 && uniques.size() > 0) {
                result = result.stream().map(data ->{
                    if (uniques.contains(data.getFiledName().toLowerCase())) {
                        data.setIsPrimaryKey("1");
                    }

                    return data;
                } ).collect(Collectors.toList());
            }

        }
        return result;
    }

    /**
     * 获取唯一约束字段
     * @param tableName
     * @param schema
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static List<String> getIndex(String tableName, String schema) throws IOException, SQLException {
        // Runs the same UNIQUE-constraint query as the fallback in getColumnNameForPG. Here the
        // schema filter is always applied and the table filter only when a name is given.
        List<String> uniques = new ArrayList<>();
        String s = "\n" +
                "SELECT DISTINCT tc.constraint_name,\n" +
                "                kcu.column_name,\n" +
                "                ccu.table_name  AS foreign_table_name,\n" +
                "                ccu.column_name AS foreign_column_name,\n" +
                "                tc.is_deferrable,\n" +
                "                tc.initially_deferred\n" +
                "FROM information_schema.table_constraints AS tc\n" +
                "         JOIN information_schema.key_column_usage AS kcu\n" +
                "              ON tc.constraint_name = kcu.constraint_name\n" +
                "         JOIN information_schema.constraint_column_usage AS ccu\n" +
                "              ON ccu.constraint_name = tc.constraint_name\n" +
                "WHERE constraint_type = 'UNIQUE' \n" +
                "  AND tc.constraint_schema = '" + pgLiteral(schema) + "'";
        // With a blank table name the list covers every table in the schema. DISTINCT also
        // compares the constraint and table columns, so a name that appears in two constraints or
        // two tables is returned twice.
        if (StrUtil.isNotBlank(tableName)) {
            s += "  AND tc.table_name = '"+pgLiteral(tableName)+"' ";
        }
        ResultSet r = DBPGConn.getResultSet(
                s,
                schema
        );
        while (r.next()) {
            if (StrUtil.isNotBlank(r.getString("column_name"))) {
                uniques.add(r.getString("column_name").toLowerCase());
            }
        }
        r.close();
        // Names are lower-cased, so callers must compare them with lower-case text.
        return uniques;
    }

    /**
     * 获取kettle 数据输入  mysql方式
     * @param strTabName
     * @param dataBaseName
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static String getStepTableInputSql(String strTabName, String dataBaseName) throws IOException, SQLException {
        // Builds a MySQL select of the table's columns in catalog order, one per line, without MPI
        // and REGIST_SIGN. It is followed by a filter with three parameters: ISZK, then the first
        // and the last upload day.
        String strPreSql = "";
        String strRtnSql = "";
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + mysqlLiteral(strTabName) + "' and table_schema = '" + mysqlLiteral(dataBaseName) + "' ";
        ResultSet rs = DBConn.getResultSet(
                strPreSql
        );
        while (rs.next()) {
            // == compares references. It matches only while strRtnSql still holds the interned ""
            // literal it was initialised with. MPI and REGIST_SIGN never open the list: they fall
            // through to the exclusion below.
            if (strRtnSql == "" && !"MPI".equals(rs.getString("name")) && !"REGIST_SIGN".equals(rs.getString("name"))) {
                // rs.getString(1) is the same name column that is tested above. Example: columns
                // ID, MPI and NAME give "select \nID\n,NAME\n" before the from part.
                strRtnSql = "select \n" + rs.getString(1) + "\n";
            } else {
                if (!"MPI".equals(rs.getString("name")) && !"REGIST_SIGN".equals(rs.getString("name"))) {
                    strRtnSql += "," + rs.getString(1) + "\n";
                }

            }
        }
        rs.close();
        // If no eligible column was found, strRtnSql is still "" and the result starts directly
        // with from. date_format reduces UPLOAD_TIME to yyyy-mm-dd text, so bounds given in that
        // form match whole days, both ends included.
        strRtnSql += "from " + strTabName + "\n" +
                "where  ISZK= ? \n" +
                "and date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?";
        return strRtnSql;
    }

    /**
     * 获取kettle 数据输入  mysql方式  只取ISZK= 1 的数据
     * @param strTabName
     * @param dataBaseName
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static String getStepNewTableInputSql(String strTabName, String dataBaseName) throws IOException, SQLException {
        // Builds the same column list as getStepTableInputSql, but ISZK is written as 1 in the
        // text. That leaves two values to bind: the first and the last upload day.
        String strPreSql = "";
        String strRtnSql = "";
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + mysqlLiteral(strTabName) + "' and table_schema = '" + mysqlLiteral(dataBaseName) + "' ";
        ResultSet rs = DBConn.getResultSet(
                strPreSql
        );
        while (rs.next()) {
            if (strRtnSql == "" && !"MPI".equals(rs.getString("name")) && !"REGIST_SIGN".equals(rs.getString("name"))) {
                strRtnSql = "select \n" + rs.getString(1) + "\n";
            } else {
                if (!"MPI".equals(rs.getString("name")) && !"REGIST_SIGN".equals(rs.getString("name"))) {
                    strRtnSql += "," + rs.getString(1) + "\n";
                }

            }
        }
        rs.close();
        strRtnSql += "from " + strTabName + "\n" +
                "where  ISZK= 1 \n" +
                "and date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?";

        return strRtnSql;
    }

    /**
     * 获取kettle 数据输入  PG方式  数据正确 并拼接flinkCdc要求的数据  
     * @param sourceTableName 源表明
     * @param modelName  schema 
     * @param updateFiled 更新ro修改时间字段
     * @param createFiled 插入时间字段
     * @param syscAdd 是否增量
     * @param filedVos 字段信息
     * @param concat_sql cdc的sql
     * @param oriCloumns 需要保留的字段
     * @return
     */
    public static String getStepNewTableInputSqlForPG(String sourceTableName,String modelName,String updateFiled,String createFiled,String syscAdd,List<TableFiledVo> filedVos,String concat_sql,List<String> oriCloumns) {

        // Builds a PostgreSQL select over the kept fields with alias a, optionally followed by
        // concat_sql and a time-window filter. Example: fields id and UserName, modelName s,
        // sourceTableName t, null oriCloumns, syscAdd "1", createFiled ct, no updateFiled and a
        // blank concat_sql give "select \na.id\n,a.\"UserName\"\n from s.t a \n where
        // (TO_CHAR(ct, 'yyyy-mm-dd hh24:mi:ss') between ? and ?) ".
        String resultSql = "";
        for (TableFiledVo vo : filedVos) {
            // A field is dropped only when both its name and oriCloumns are non-null and the list
            // does not contain the name. contains is case-sensitive, and a null oriCloumns keeps
            // every field.
            if(vo.getFiledName() != null && oriCloumns != null){
                if(!oriCloumns.contains(vo.getFiledName())){
                    continue;
                }
            }
            // The first kept field opens the select. The two branches differ only by one space
            // after select, so concat_sql does not change the column list.
            if ("".equals(resultSql)) {
                if (StrUtil.isNotBlank(concat_sql)) {
                    resultSql = "select  \na." + columnDeal(vo.getFiledName()) + "\n";
                } else {
                    resultSql = "select \na." + columnDeal(vo.getFiledName()) + "\n";
                }

            } else {
                resultSql += ",a." + columnDeal(vo.getFiledName()) + "\n";
            }
        }
        // When no field is kept, resultSql stays "" and the method returns "" with no from and no
        // filter. modelName and sourceTableName are written as given, without the quoting that
        // columnDeal applies.
        if (StrUtil.isNotBlank(resultSql)) {
            resultSql += " from " + modelName + "."+sourceTableName+" a \n";
        }
        // The time filter applies only when syscAdd is exactly "1". concat_sql is placed between
        // the from clause and the where, so its text must read as a continuation of the from
        // clause.
        if ("1".equals(syscAdd) && StrUtil.isNotBlank(resultSql)) {
            resultSql += StrUtil.isNotBlank(concat_sql) ? concat_sql : "";
            String condition = "";
            // Each non-blank time field adds one pair of bounds, compared as yyyy-mm-dd hh24:mi:ss
            // text. With both fields the two clauses are joined by or, and the caller binds four
            // values, create-time bounds first. With neither field no where is added and nothing
            // is bound.
            if (StrUtil.isNotBlank(createFiled)) {
                condition = " (TO_CHAR(" + createFiled + ", 'yyyy-mm-dd hh24:mi:ss') between ? and ?) ";
            }
            if (StrUtil.isNotBlank(updateFiled)) {
                if (StrUtil.isNotBlank(condition)) {
                    condition = condition + " or ";
                }
                condition = condition + " (TO_CHAR(" + updateFiled + ", 'yyyy-mm-dd hh24:mi:ss') between ? and ?) ";
            }

            if (StrUtil.isNotBlank(condition)) {
                resultSql += " where " + condition;
            }
        }

        return resultSql;
    }

    /**
     * 名称处理 加入双引号
     * @param columnName
     * @return
     */
    public static String columnDeal(String columnName) {
        // 包含大写
        // 以大写开头
        //第一个是数字
        if (hasUpperCase(columnName)){
            // Wraps a name in double quotes when PostgreSQL would otherwise fold it to lower case
            // or not accept it as an identifier. Any upper-case letter triggers quoting, so
            // userName becomes "userName". A null name throws NullPointerException inside
            // hasUpperCase.
            return "\"" + columnName + "\"";
        }
        if (columnName.matches("^[A-Z][a-zA-Z0-9]*$")) {
            return "\"" + columnName + "\"";
        }
        // A leading digit followed only by letters and digits is quoted, so 9lives becomes
        // "9lives". 9_lives stays bare because the underscore fails the pattern.
        if (columnName.matches("^[0-9][a-zA-Z0-9]*$")) {
            return "\"" + columnName + "\"";
        }
        // Names that are all lower case and start with a letter or underscore come back unchanged,
        // such as user_name.
        return columnName;
    }

    /**
     * 是否包含大写字符
     * @param str
     * @return
     */
    public static boolean hasUpperCase(String str) {
        // Tests every char with Character.isUpperCase, which also counts non-ASCII capitals such
        // as É. An empty string returns false.
        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Escapes a value for a single-quoted MySQL literal. Backslashes are doubled so that they stay
     * literal under MySQL's default backslash escaping, then each quote is doubled; a'b\c becomes
     * a''b\\c. Null comes back as null, and string concatenation then writes the four letters null
     * between the quotes.
     */
    private static String mysqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Only doubles single quotes, so a'b becomes a''b, and backslashes pass through unchanged.
     * Null is handled as in mysqlLiteral.
     */
    private static String pgLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    /**
     * 机构之外
     * @param strTabName
     * @param dataBaseName
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static String getStepTableInputSql_(String strTabName, String dataBaseName) throws IOException, SQLException {
        // Works like getStepTableInputSql but keeps every column, MPI and REGIST_SIGN included. It
        // filters on a single bound value, ORG_ID.
        String strPreSql = "";
        String strRtnSql = "";
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + mysqlLiteral(strTabName) + "' and table_schema = '" + mysqlLiteral(dataBaseName) + "' ";
        ResultSet rs = DBConn.getResultSet(
                strPreSql
        );
        while (rs.next()) {
            if (strRtnSql == "") {
                strRtnSql = "select \n" + rs.getString(1) + "\n";
            } else {

                strRtnSql += "," + rs.getString(1) + "\n";

            }
        }
        rs.close();
        strRtnSql += "from " + strTabName + "\n" +
                "where  ORG_ID= ?";
        return strRtnSql;
    }

    /**
     * Counts rows per ORG_ID in strTabName under the same ISZK and upload-day filter as
     * getStepTableInputSql. read_rows and write_rows are both COUNT(1), so they always hold the
     * same number.
     */
    public static String getTotalTableInputSql(String strTabName) throws IOException, SQLException {

        // The caller binds ten values in order: seven constants echoed into every row (duration,
        // entry_name, inp_rows, update_rows, out_rows, discard_rows, type), then ISZK and the two
        // day bounds. '${area_code}' is left unfilled in the returned text.
        return  "SELECT\n" +
                "\tORG_ID AS org_code,\n" +
                "\tCOUNT(1) AS read_rows,\n" +
                "\tCOUNT(1) AS write_rows,\n" +
                "\t? AS duration,\n" +
                "    ? AS entry_name,\n" +
                "    ? AS inp_rows,\n" +
                "\t? AS update_rows,\n" +
                "\t? AS out_rows,\n" +
                "\t? AS discard_rows,\n" +
                "    ? AS type,\n" +
                "\t'${area_code}' AS area_code \n" +
                "FROM\n" +
                "\t "+strTabName+" \n" +
                "WHERE  ISZK= ? \n" +
                "and date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?\n" +
                "GROUP BY\n" +
                "\tORG_ID";
    }

    /**
     * 总体通路表 还原传值
     * @param strTabName
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public static String getTableInputSql(String strTabName) throws IOException, SQLException {

        // Has the same shape and ten parameters as getTotalTableInputSql, but groups by
        // MEDICAL_INSTITUT_CODE and returns it as org_code.
        return  "SELECT\n" +
                "\tMEDICAL_INSTITUT_CODE AS org_code,\n" +
                "\tCOUNT(1) AS read_rows,\n" +
                "\tCOUNT(1) AS write_rows,\n" +
                "\t? AS duration,\n" +
                "    ? AS entry_name,\n" +
                "    ? AS inp_rows,\n" +
                "\t? AS update_rows,\n" +
                "\t? AS out_rows,\n" +
                "\t? AS discard_rows,\n" +
                "    ? AS type,\n" +
                "\t'${area_code}' AS area_code \n" +
                "FROM\n" +
                "\t "+strTabName+" \n" +
                "WHERE  ISZK= ? \n" +
                "and date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?\n" +
                "GROUP BY\n" +
                "\tMEDICAL_INSTITUT_CODE";
    }

    /**
     * Produces daily totals per institution for one table. The innermost a counts rows per
     * MEDICAL_INSTITUT_CODE and day within the range, b counts rows in the same range whose ISZK
     * equals a bound value, and the outer SUMs fold these into one row per institution and day.
     * Values to bind, in order: first and last day for the totals, the same pair for the correct
     * count, then ISZK, five in all.
     */
    public static String getNewTableInputSql(String strTabName) throws IOException, SQLException {

        // b is left-joined, so a day with no matching ISZK rows keeps its total and reports
        // correctData 0 through IFNULL. TB_ORG supplies AREA_CODE_YEAR, and institutions missing
        // from TB_ORG or without an area are dropped by the final WHERE. The table comment comes
        // from information_schema.TABLES in the schema named by the unfilled ${ora_yl_db}.
        // uploadDate keeps today and moves every other day one day forward, because subtracting an
        // interval of -1 day adds one.
        return  "SELECT\n" +
                "\ta.AREA_CODE AS areaCode,\n" +
                "\ta.ORG_CODE AS orgCode,\n" +
                "\ta.tableName,\n" +
                "\tb.TABLE_COMMENT AS tableComment,\n" +
                "\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n" +
                "\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n" +
                "  CASE\n" +
                "\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n" +
                "\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n" +
                "\tEND AS uploadDate \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\t'"+strTabName+"' AS tableName,\n" +
                "\t\ta.ORG_CODE,\n" +
                "\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n" +
                "\t\ta.READ_ROWS,\n" +
                "\t\ta.WRITE_ROWS,\n" +
                "\t\ta.UPLOAD_TIME \n" +
                "\tFROM\n" +
                "\t\t(\n" +
                "\t\tSELECT\n" +
                "\t\t\ta.ORG_CODE,\n" +
                "\t\t\ta.READ_ROWS,\n" +
                "\t\t\tb.WRITE_ROWS,\n" +
                "\t\t\ta.UPLOAD_TIME \n" +
                "\t\tFROM\n" +
                "\t\t\t(\n" +
                "\t\t  -- 读取总数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT MEDICAL_INSTITUT_CODE AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n" +
                "\t\t\t\tGROUP BY MEDICAL_INSTITUT_CODE, UPLOAD_TIME ) a \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) a\n" +
                "\t\t\tLEFT JOIN (\n" +
                "\t\t\t-- 读取正确数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT MEDICAL_INSTITUT_CODE AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = ? \n" +
                "\t\t\t\tGROUP BY MEDICAL_INSTITUT_CODE, UPLOAD_TIME ) b \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n" +
                "\t\t) a\n" +
                "\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t) a\n" +
                "\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '${ora_yl_db}' AND TABLE_NAME = '"+strTabName+"' ) b ON a.tableName = b.TABLE_NAME \n" +
                "WHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\n" +
                "GROUP BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate \n" +
                "ORDER BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate";
    }

    /**
     * Builds the same report as getNewTableInputSql, but ISZK is written as 1, leaving four
     * values: the total range, then the correct-count range. The institution column depends on the
     * table name.
     */
    public static String getNewClientTableInputSql(String strTabName) throws IOException, SQLException {


        String orgCode;
        // Matches exact, case-sensitive names. The five TB_BLOOD tables use
        // MEDICAL_INSTITUTION_CODE, the two TB_ZJ tables use CAR_DISPATCHING_INSTITUTE, and every
        // other name, including a lower-case spelling of these, uses MEDICAL_INSTITUT_CODE. The
        // chosen column replaces the institution column in both counting subqueries and in their
        // GROUP BY.
        if ("TB_BLOOD_DETAIL_INFO".equals(strTabName)||"TB_BLOOD_DISCARDED_RECORD".equals(strTabName)||"TB_BLOOD_EXAM_RESULT".equals(strTabName)||"TB_BLOOD_INVENTORY_INFOR".equals(strTabName)||
                "TB_BLOOD_TRANSFER_INFOR".equals(strTabName)
        ) {
            orgCode = "MEDICAL_INSTITUTION_CODE";
        } else if ("TB_ZJ_DISPATCHING_INFOR".equals(strTabName)||"TB_ZJ_MEDICALRECORD".equals(strTabName)){
            orgCode = "CAR_DISPATCHING_INSTITUTE";
        }else {
            orgCode = "MEDICAL_INSTITUT_CODE";
        }

        return  "SELECT\n" +
                "\ta.AREA_CODE AS areaCode,\n" +
                "\ta.ORG_CODE AS orgCode,\n" +
                "\ta.tableName,\n" +
                "\tb.TABLE_COMMENT AS tableComment,\n" +
                "\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n" +
                "\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n" +
                "  CASE\n" +
                "\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n" +
                "\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n" +
                "\tEND AS uploadDate \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\t'"+strTabName+"' AS tableName,\n" +
                "\t\ta.ORG_CODE,\n" +
                "\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n" +
                "\t\ta.READ_ROWS,\n" +
                "\t\ta.WRITE_ROWS,\n" +
                "\t\ta.UPLOAD_TIME \n" +
                "\tFROM\n" +
                "\t\t(\n" +
                "\t\tSELECT\n" +
                "\t\t\ta.ORG_CODE,\n" +
                "\t\t\ta.READ_ROWS,\n" +
                "\t\t\tb.WRITE_ROWS,\n" +
                "\t\t\ta.UPLOAD_TIME \n" +
                "\t\tFROM\n" +
                "\t\t\t(\n" +
                "\t\t  -- 读取总数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT "+orgCode+" AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n" +
                "\t\t\t\tGROUP BY "+orgCode+", UPLOAD_TIME ) a \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) a\n" +
                "\t\t\tLEFT JOIN (\n" +
                "\t\t\t-- 读取正确数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT "+orgCode+" AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = 1 \n" +
                "\t\t\t\tGROUP BY "+orgCode+", UPLOAD_TIME ) b \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n" +
                "\t\t) a\n" +
                "\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t) a\n" +
                "\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '${ora_yl_db}' AND TABLE_NAME = '"+strTabName+"' ) b ON a.tableName = b.TABLE_NAME \n" +
                "WHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\n" +
                "GROUP BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate \n" +
                "ORDER BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate";
    }

    /**
     * Builds the same report and five parameters as getNewTableInputSql, but institutions come
     * from ORG_ID. The table comment is looked up in the schema named by the unfilled
     * ${ora_gw_db}.
     */
    public static String getNewGWTableInputSql(String strTabName) throws IOException, SQLException {

        return  "SELECT\n" +
                "\ta.AREA_CODE AS areaCode,\n" +
                "\ta.ORG_CODE AS orgCode,\n" +
                "\ta.tableName,\n" +
                "\tb.TABLE_COMMENT AS tableComment,\n" +
                "\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n" +
                "\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n" +
                "  CASE\n" +
                "\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n" +
                "\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n" +
                "\tEND AS uploadDate \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\t'"+strTabName+"' AS tableName,\n" +
                "\t\ta.ORG_CODE,\n" +
                "\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n" +
                "\t\ta.READ_ROWS,\n" +
                "\t\ta.WRITE_ROWS,\n" +
                "\t\ta.UPLOAD_TIME \n" +
                "\tFROM\n" +
                "\t\t(\n" +
                "\t\tSELECT\n" +
                "\t\t\ta.ORG_CODE,\n" +
                "\t\t\ta.READ_ROWS,\n" +
                "\t\t\tb.WRITE_ROWS,\n" +
                "\t\t\ta.UPLOAD_TIME \n" +
                "\t\tFROM\n" +
                "\t\t\t(\n" +
                "\t\t  -- 读取总数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT ORG_ID AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n" +
                "\t\t\t\tGROUP BY ORG_ID, UPLOAD_TIME ) a \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) a\n" +
                "\t\t\tLEFT JOIN (\n" +
                "\t\t\t-- 读取正确数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT ORG_ID AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = ? \n" +
                "\t\t\t\tGROUP BY ORG_ID, UPLOAD_TIME ) b \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n" +
                "\t\t) a\n" +
                "\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t) a\n" +
                "\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '${ora_gw_db}' AND TABLE_NAME = '"+strTabName+"' ) b ON a.tableName = b.TABLE_NAME \n" +
                "WHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\n" +
                "GROUP BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate \n" +
                "ORDER BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate";
    }

    /**
     * Works like getNewGWTableInputSql with ISZK written as 1. Four values are bound: the first
     * and last day for the totals, then the same pair for the correct count.
     */
    public static String getNewGWClientTableInputSql(String strTabName) throws IOException, SQLException {

        String orgCode;
        // Maps exact table names to the institution column. The three JKJY tables use
        // ORGANIZATION_CODE, TB_HR_TEAM_INFO and TB_HR_STAFF_INFO use MEDICAL_INSTITUT_CODE,
        // REPORT_PUBLIC uses ORG_CODE, and any other table uses ORG_ID. Example: TB_HR_STAFF_INFO
        // is counted per MEDICAL_INSTITUT_CODE in both subqueries.
        if (   "JKJY_ACTIVITY".equals(strTabName)
                ||"JKJY_XCL_MANAGE".equals(strTabName)
                ||"JKJY_XCL_UPDATE".equals(strTabName)
        ) {
            orgCode = "ORGANIZATION_CODE";
        } else if ("TB_HR_TEAM_INFO".equals(strTabName)||"TB_HR_STAFF_INFO".equals(strTabName)){
            orgCode = "MEDICAL_INSTITUT_CODE";
        }else if ("REPORT_PUBLIC".equals(strTabName)){
            orgCode = "ORG_CODE";
        } else {
            orgCode = "ORG_ID";
        }


        return  "SELECT\n" +
                "\ta.AREA_CODE AS areaCode,\n" +
                "\ta.ORG_CODE AS orgCode,\n" +
                "\ta.tableName,\n" +
                "\tb.TABLE_COMMENT AS tableComment,\n" +
                "\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n" +
                "\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n" +
                "  CASE\n" +
                "\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n" +
                "\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n" +
                "\tEND AS uploadDate \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\t'"+strTabName+"' AS tableName,\n" +
                "\t\ta.ORG_CODE,\n" +
                "\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n" +
                "\t\ta.READ_ROWS,\n" +
                "\t\ta.WRITE_ROWS,\n" +
                "\t\ta.UPLOAD_TIME \n" +
                "\tFROM\n" +
                "\t\t(\n" +
                "\t\tSELECT\n" +
                "\t\t\ta.ORG_CODE,\n" +
                "\t\t\ta.READ_ROWS,\n" +
                "\t\t\tb.WRITE_ROWS,\n" +
                "\t\t\ta.UPLOAD_TIME \n" +
                "\t\tFROM\n" +
                "\t\t\t(\n" +
                "\t\t  -- 读取总数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT "+orgCode+" AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n" +
                "\t\t\t\tGROUP BY "+orgCode+", UPLOAD_TIME ) a \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) a\n" +
                "\t\t\tLEFT JOIN (\n" +
                "\t\t\t-- 读取正确数\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\tFROM\n" +
                "\t\t\t\t( SELECT "+orgCode+" AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM "+strTabName+" \n" +
                "\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = 1 \n" +
                "\t\t\t\tGROUP BY "+orgCode+", UPLOAD_TIME ) b \n" +
                "\t\t\tGROUP BY\n" +
                "\t\t\t\tORG_CODE,\n" +
                "\t\t\t\tUPLOAD_TIME \n" +
                "\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n" +
                "\t\t) a\n" +
                "\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n" +
                "\t) a\n" +
                "\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '${ora_gw_db}' AND TABLE_NAME = '"+strTabName+"' ) b ON a.tableName = b.TABLE_NAME \n" +
                "WHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\n" +
                "GROUP BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate \n" +
                "ORDER BY\n" +
                "\ta.ORG_CODE,\n" +
                "\ta.tableName,\n" +
                "\tuploadDate";
    }
}
