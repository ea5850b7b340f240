/*
 * Builds MySQL query text for table-input and row-count steps from a table name and a schema name.
 * The column-listing methods read a table's column names from information_schema.COLUMNS through
 * DBConn. They drop "MPI" and any name listed in Constant.NOTFIELD, then join the rest into a
 * select that ends in a fixed WHERE clause with ? placeholders, which the caller must bind in
 * order. The count methods touch no database and return templates that count rows per organization
 * code and upload day; some choose the organization column per table from comma-separated lists in
 * Constant. Every method is static, and the class holds no state besides the backtick constant.
 */
package com.dorlarel.config;

import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;
import com.dorlarel.utils.StrUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EleUtils {
    /**
     * MySQL identifier quote, wrapped around column names that appear in the keyWord list so that
     * such names are read as identifiers in the generated select.
     */
    private static final String KEY = "`";

    // 根据表名获取字段名称集合
    public static List<String> getColumnName(String strTabName, String dataBaseName, String keyWord) throws IOException, SQLException {
        // The table and schema names are placed in the metadata query as quoted literals, so the
        // lookup only finds the table if both match exactly as stored in information_schema.
        String sql = "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + strTabName + "' and table_schema = '" + dataBaseName + "' ";
        ResultSet rs = DBConn.getResultSet(sql);
        List<String> list = new ArrayList<>();
        List<String> keyWords = null;
        if(StrUtil.isNotBlank(keyWord)){
            keyWords = Arrays.asList(keyWord.toLowerCase().split(","));
        }
        while (rs.next()) {
            String filed = rs.getString("name");
            // "MPI" is compared case-sensitively, while NOTFIELD is checked against the lowercased
            // name, so NOTFIELD entries must be lowercase to exclude anything.
            if(!"MPI".equals(filed) && !Constant.NOTFIELD.contains(filed.toLowerCase())){
                list.add(filed);
            }
        }
        rs.close();
        return list;
    }

    // 获取近期数据Sql
    public static String getStepTableInputSql(String strTabName, String dataBaseName, String keyWord) throws IOException, SQLException {
        String strPreSql = "";
        String strRtnSql = "";
        // The metadata query returns a single column aliased as name, which is why rs.getString(1)
        // further down reads the same value as filed.
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + strTabName + "' and table_schema = '" + dataBaseName + "' ";
        ResultSet rs = DBConn.getResultSet(strPreSql);
        List<String> keyWords = null;
        // keyWord is a comma-separated list that is lowercased before splitting but not trimmed,
        // so "Desc,Order" becomes ["desc","order"], while "desc, order" would keep the leading
        // space on " order" and never match a column.
        if(StrUtil.isNotBlank(keyWord)){
            keyWords = Arrays.asList(keyWord.toLowerCase().split(","));
        }
        while (rs.next()){
            String filed = rs.getString("name");
            if(!"MPI".equals(filed) && !Constant.NOTFIELD.contains(filed.toLowerCase())){
                // The first kept column opens the select list without a leading comma; every later
                // column is added as ",name". For columns A, B, C on table T the result starts
                // "select \nA\n,B\n,C\nfrom T".
                String comma = strRtnSql == "" ? "select \n" : ",";
                if(keyWords != null && keyWords.size() > 0){
                    // The lookup uses the lowercased column name, so a column ORDER matches the
                    // entry "order" and is emitted as `ORDER`; any other column is emitted bare.
                    if(keyWords.contains(filed.toLowerCase())){
                        strRtnSql += comma + KEY.concat(rs.getString(1)).concat(KEY)  + "\n";
                    }else{
                        strRtnSql += comma + rs.getString(1) + "\n";
                    }
                }else{
                    strRtnSql += comma + rs.getString(1) + "\n";
                }
            }
        }
        rs.close();
        // The finished statement has three placeholders, bound in this order: the ISZK value, then
        // the start and end day strings compared against UPLOAD_TIME formatted as '%Y-%m-%d'.
        strRtnSql += "from " + strTabName + "\nwhere  ISZK= ? \nand date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?";
        return strRtnSql;
    }


    // 获取近期数据Sql
    public static String getStepNewTableInputSql(String strTabName, String dataBaseName, String keyWord) throws IOException, SQLException {
        String strPreSql = "";
        String strRtnSql = "";
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + strTabName + "' and table_schema = '" + dataBaseName + "' ";
        ResultSet rs = DBConn.getResultSet(strPreSql);
        List<String> keyWords = null;
        if(StrUtil.isNotBlank(keyWord)){
            keyWords = Arrays.asList(keyWord.toLowerCase().split(","));
        }
        while (rs.next()){
            String filed = rs.getString("name");
            if(!"MPI".equals(filed) && !Constant.NOTFIELD.contains(filed.toLowerCase())){
                // strRtnSql still refers to the same empty literal it started with until the first
                // column is appended, so this identity test picks the select prefix for exactly
                // the first kept column.
                String comma = strRtnSql == "" ? "select \n" : ",";
                if(keyWords != null && keyWords.size() > 0){
                    if(keyWords.contains(filed.toLowerCase())){
                        strRtnSql += comma + KEY.concat(rs.getString(1)).concat(KEY)  + "\n";
                    }else{
                        strRtnSql += comma + rs.getString(1) + "\n";
                    }
                }else{
                    strRtnSql += comma + rs.getString(1) + "\n";
                }
            }
        }
        rs.close();
        // Only two placeholders remain here, the start and end day strings, because ISZK is
        // written into the text.
        strRtnSql += "from " + strTabName + "\nwhere  ISZK= 1 \nand date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?";
        return strRtnSql;
    }
    /*
     * 构造表输入SQL，需要传入表名
     * */
    public static String getStepTableInputSql_(String strTabName, String dataBaseName) throws IOException, SQLException {
        String strPreSql = "";
        String strRtnSql = "";
        strPreSql += "select COLUMN_NAME as name from information_schema.COLUMNS where table_name = '" + strTabName + "' and table_schema = '" + dataBaseName + "' ";
        ResultSet rs = DBConn.getResultSet(strPreSql);
        while (rs.next()){
            // The first row starts the select, and continue skips the comma branch, so later rows
            // are added as ",name".
            if (strRtnSql == "") {
                strRtnSql = "select \n" + rs.getString(1) + "\n";
                continue;
            }
            strRtnSql += ","+ rs.getString(1) + "\n";
        }
        rs.close();
        // The single placeholder binds the ORG_ID value to filter on.
        strRtnSql += "from " + strTabName + "\nwhere  ORG_ID= ?";
        return strRtnSql;
    }

    /**
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句
     **/
    public static String getTotalTableInputSql(String strTabName) throws IOException, SQLException {
        // '${area_code}' is left as literal text in the returned string; nothing in this class
        // substitutes it, so it has to be filled in before the SQL runs.
        String strSql = "SELECT\n\tORG_ID AS org_code,\n\tCOUNT(1) AS read_rows,\n\tCOUNT(1) AS write_rows,\n\t? AS duration,\n    ? AS entry_name,\n    ? AS inp_rows,\n\t? AS update_rows,\n\t? AS out_rows,\n\t? AS discard_rows,\n    ? AS type,\n\t'${area_code}' AS area_code \nFROM\n\t " + strTabName + " \nWHERE  ISZK= ? \nand date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?\nGROUP BY\n\tORG_ID";
        return strSql;
    }

    /**
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句
     **/
    public static String getTableInputSql(String strTabName) throws IOException, SQLException {
        String strSql = "SELECT\n\tMEDICAL_INSTITUT_CODE AS org_code,\n\tCOUNT(1) AS read_rows,\n\tCOUNT(1) AS write_rows,\n\t? AS duration,\n    ? AS entry_name,\n    ? AS inp_rows,\n\t? AS update_rows,\n\t? AS out_rows,\n\t? AS discard_rows,\n    ? AS type,\n\t'${area_code}' AS area_code \nFROM\n\t " + strTabName + " \nWHERE  ISZK= ? \nand date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?\nGROUP BY\n\tMEDICAL_INSTITUT_CODE";
        return strSql;
    }

    /**
     * @param strTabName
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句
     **/
    public static String getNewTableInputSql(String strTabName, String dbName) throws IOException, SQLException {
        // Per organization and day, subquery a counts all rows in the date range, and subquery b
        // counts the rows with a given ISZK. The LEFT JOIN keeps organizations that have no
        // matching b rows, and IFNULL turns their missing sums into 0. TB_ORG supplies
        // AREA_CODE_YEAR, and organizations missing from TB_ORG drop out through the AREA_CODE IS
        // NOT NULL filter. There are five placeholders: start and end for a, then start, end and
        // ISZK for b. The table comment's schema comes from the literal '${ora_yl_db}' rather than
        // dbName.
        String strSql = "SELECT\n\ta.AREA_CODE AS areaCode,\n\ta.ORG_CODE AS orgCode,\n\ta.tableName,\n\tb.TABLE_COMMENT AS tableComment,\n\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n  CASE\n\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n\tEND AS uploadDate \nFROM\n\t(\n\tSELECT\n\t\t'" + strTabName + "' AS tableName,\n\t\ta.ORG_CODE,\n\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n\t\ta.READ_ROWS,\n\t\ta.WRITE_ROWS,\n\t\ta.UPLOAD_TIME \n\tFROM\n\t\t(\n\t\tSELECT\n\t\t\ta.ORG_CODE,\n\t\t\ta.READ_ROWS,\n\t\t\tb.WRITE_ROWS,\n\t\t\ta.UPLOAD_TIME \n\t\tFROM\n\t\t\t(\n\t\t  -- 读取总数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT MEDICAL_INSTITUT_CODE AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n\t\t\t\tGROUP BY MEDICAL_INSTITUT_CODE, UPLOAD_TIME ) a \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) a\n\t\t\tLEFT JOIN (\n\t\t\t-- 读取正确数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT MEDICAL_INSTITUT_CODE AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = ? \n\t\t\t\tGROUP BY MEDICAL_INSTITUT_CODE, UPLOAD_TIME ) b \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n\t\t) a\n\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n\t) a\n\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '${ora_yl_db}' AND TABLE_NAME = '" + strTabName + "' ) b ON a.tableName = b.TABLE_NAME \nWHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\nGROUP BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate \nORDER BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate";
        return strSql;
    }

    /**
     * @param strTabName
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句  入参dbName(库名)
     **/
    public static String getNewClientTableInputSql(String strTabName, String dbName) throws IOException, SQLException {
        List<String> list = null;
        // NEEDMEDICALINSTITUTIONCODE is a comma-separated list of table names; when it is blank,
        // list stays null and every table falls back to MEDICAL_INSTITUT_CODE.
        if(StrUtil.isNotBlank(Constant.NEEDMEDICALINSTITUTIONCODE)){
            String[] split = Constant.NEEDMEDICALINSTITUTIONCODE.split(",");
            list = Arrays.asList(split);
        }
        String orgCode;
        // The table name is lowercased before the lookup, but the split entries are used as
        // written, so they only match if they are lowercase with no surrounding spaces.
        if(list != null && list.contains(strTabName.toLowerCase())){
            orgCode = "MEDICAL_INSTITUTION_CODE";
        }else{
            orgCode = "MEDICAL_INSTITUT_CODE";
        }
        String strSql = "SELECT\n\ta.AREA_CODE AS areaCode,\n\ta.ORG_CODE AS orgCode,\n\ta.tableName,\n\tb.TABLE_COMMENT AS tableComment,\n\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n  CASE\n\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n\tEND AS uploadDate \nFROM\n\t(\n\tSELECT\n\t\t'" + strTabName + "' AS tableName,\n\t\ta.ORG_CODE,\n\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n\t\ta.READ_ROWS,\n\t\ta.WRITE_ROWS,\n\t\ta.UPLOAD_TIME \n\tFROM\n\t\t(\n\t\tSELECT\n\t\t\ta.ORG_CODE,\n\t\t\ta.READ_ROWS,\n\t\t\tb.WRITE_ROWS,\n\t\t\ta.UPLOAD_TIME \n\t\tFROM\n\t\t\t(\n\t\t  -- 读取总数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT "+ orgCode +" AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n\t\t\t\tGROUP BY "+ orgCode +", UPLOAD_TIME ) a \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) a\n\t\t\tLEFT JOIN (\n\t\t\t-- 读取正确数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT "+ orgCode +" AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = 1 \n\t\t\t\tGROUP BY "+ orgCode +", UPLOAD_TIME ) b \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n\t\t) a\n\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n\t) a\n\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '" + dbName + "' AND TABLE_NAME = '" + strTabName + "' ) b ON a.tableName = b.TABLE_NAME \nWHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\nGROUP BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate \nORDER BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate";
        return strSql;
    }

    /**
     * @param strTabName
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句  入参dbName(库名)
     **/
    public static String getNewGWTableInputSql(String strTabName, String dbName) throws IOException, SQLException {
        String strSql = "SELECT\n\ta.AREA_CODE AS areaCode,\n\ta.ORG_CODE AS orgCode,\n\ta.tableName,\n\tb.TABLE_COMMENT AS tableComment,\n\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n  CASE\n\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n\tEND AS uploadDate \nFROM\n\t(\n\tSELECT\n\t\t'" + strTabName + "' AS tableName,\n\t\ta.ORG_CODE,\n\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n\t\ta.READ_ROWS,\n\t\ta.WRITE_ROWS,\n\t\ta.UPLOAD_TIME \n\tFROM\n\t\t(\n\t\tSELECT\n\t\t\ta.ORG_CODE,\n\t\t\ta.READ_ROWS,\n\t\t\tb.WRITE_ROWS,\n\t\t\ta.UPLOAD_TIME \n\t\tFROM\n\t\t\t(\n\t\t  -- 读取总数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT ORG_ID AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n\t\t\t\tGROUP BY ORG_ID, UPLOAD_TIME ) a \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) a\n\t\t\tLEFT JOIN (\n\t\t\t-- 读取正确数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT ORG_ID AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = ? \n\t\t\t\tGROUP BY ORG_ID, UPLOAD_TIME ) b \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n\t\t) a\n\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n\t) a\n\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '" + dbName + "' AND TABLE_NAME = '" + strTabName + "' ) b ON a.tableName = b.TABLE_NAME \nWHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\nGROUP BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate \nORDER BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate";
        return strSql;
    }

    /**
     * @param strTabName
     * @return java.lang.String
     * @Description 返回总数统计的SQL语句  入参dbName(库名)
     **/
    public static String getNewGWClientTableInputSql(String strTabName, String dbName) throws IOException, SQLException {
        List<String> medicalInstitutCode = null;
        List<String> orgCodeList = null;
        List<String> organizationcode = null;
        if(StrUtil.isNotBlank(Constant.NEEDGONGWEIORGANIZATIONCODE)){
            String[] split = Constant.NEEDGONGWEIORGANIZATIONCODE.split(",");
            organizationcode = Arrays.asList(split);
        }
        if(StrUtil.isNotBlank(Constant.NEEDGONGWEIMEDICALINSTITUTCODE)){
            String[] split = Constant.NEEDGONGWEIMEDICALINSTITUTCODE.split(",");
            medicalInstitutCode = Arrays.asList(split);
        }
        if(StrUtil.isNotBlank(Constant.NEEDGONGWEIORGCODE)){
            String[] split = Constant.NEEDGONGWEIORGCODE.split(",");
            orgCodeList = Arrays.asList(split);
        }
        String orgCode;
        // The lists are checked in a fixed order: ORGANIZATION_CODE first, then
        // MEDICAL_INSTITUT_CODE, then ORG_CODE. A table named in more than one list gets the first
        // match, and a table named in none, or any table when all three lists are blank, uses
        // ORG_ID.
        if(organizationcode != null && organizationcode.contains(strTabName.toLowerCase())){
            orgCode = "ORGANIZATION_CODE";
        }else if(medicalInstitutCode != null && medicalInstitutCode.contains(strTabName.toLowerCase())){
            orgCode = "MEDICAL_INSTITUT_CODE";
        }else if(orgCodeList != null && orgCodeList.contains(strTabName.toLowerCase())){
            orgCode = "ORG_CODE";
        }else{
            orgCode = "ORG_ID";
        }
        // The chosen column appears in both counting subqueries and in both of their GROUP BY
        // clauses, so the total and correct counts are keyed the same way and line up in the
        // ORG_CODE and UPLOAD_TIME join.
        String strSql = "SELECT\n\ta.AREA_CODE AS areaCode,\n\ta.ORG_CODE AS orgCode,\n\ta.tableName,\n\tb.TABLE_COMMENT AS tableComment,\n\tIFNULL(sum(a.READ_ROWS),0) AS totalData,\n\tIFNULL(sum(a.WRITE_ROWS),0) AS correctData,\n  CASE\n\t\tWHEN a.UPLOAD_TIME = CURRENT_DATE THEN\n\t\ta.UPLOAD_TIME ELSE date_sub( a.UPLOAD_TIME, INTERVAL - 1 DAY ) \n\tEND AS uploadDate \nFROM\n\t(\n\tSELECT\n\t\t'" + strTabName + "' AS tableName,\n\t\ta.ORG_CODE,\n\t\tb.AREA_CODE_YEAR AS AREA_CODE,\n\t\ta.READ_ROWS,\n\t\ta.WRITE_ROWS,\n\t\ta.UPLOAD_TIME \n\tFROM\n\t\t(\n\t\tSELECT\n\t\t\ta.ORG_CODE,\n\t\t\ta.READ_ROWS,\n\t\t\tb.WRITE_ROWS,\n\t\t\ta.UPLOAD_TIME \n\t\tFROM\n\t\t\t(\n\t\t  -- 读取总数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( READ_ROWS ) AS READ_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT "+ orgCode +" AS ORG_CODE, COUNT( 1 ) AS READ_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' )  BETWEEN ? AND ? \n\t\t\t\tGROUP BY "+ orgCode +", UPLOAD_TIME ) a \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) a\n\t\t\tLEFT JOIN (\n\t\t\t-- 读取正确数\n\t\t\tSELECT\n\t\t\t\tORG_CODE,\n\t\t\t\tSUM( WRITE_ROWS ) AS WRITE_ROWS,\n\t\t\t\tUPLOAD_TIME \n\t\t\tFROM\n\t\t\t\t( SELECT "+ orgCode +" AS ORG_CODE, COUNT( 1 ) AS WRITE_ROWS, DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) AS UPLOAD_TIME FROM " + strTabName + " \n\t\t\t\tWHERE  DATE_FORMAT( UPLOAD_TIME, '%Y-%m-%d' ) BETWEEN ? AND ?  AND ISZK = 1 \n\t\t\t\tGROUP BY "+ orgCode +", UPLOAD_TIME ) b \n\t\t\tGROUP BY\n\t\t\t\tORG_CODE,\n\t\t\t\tUPLOAD_TIME \n\t\t\t) b ON a.ORG_CODE = b.ORG_CODE \n\t\t\tAND a.UPLOAD_TIME = b.UPLOAD_TIME \n\t\t) a\n\t\tLEFT JOIN TB_ORG b ON a.ORG_CODE = b.ORG_CODE \n\t) a\n\tLEFT JOIN ( SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = '" + dbName + "' AND TABLE_NAME = '" + strTabName + "' ) b ON a.tableName = b.TABLE_NAME \nWHERE a.AREA_CODE IS NOT NULL AND a.ORG_CODE IS NOT NULL\nGROUP BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate \nORDER BY\n\ta.ORG_CODE,\n\ta.tableName,\n\tuploadDate";
        return strSql;
    }
}
