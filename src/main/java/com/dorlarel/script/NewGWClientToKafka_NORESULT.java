/*
 * Generates one transformation file (.ktr) per matching database table by filling in an XML
 * template and saving a copy named after each table. Every public entry point reads a template
 * path from conf/config.xml, loads it into the one static XmlParser, and hands an output directory
 * to makeKtr or makeKtrEndToEnd. The "Multiple" variants also pass a numbered placeholder prefix
 * to ReplaceConnectionUtil.replaceConnetion and add that number to the directory. The make methods
 * list tables from information_schema, then for each table overwrite the same in-memory document
 * and save it. The document is reused across tables, so each pass first strips the field entries
 * the previous table left behind.
 */
package com.dorlarel.script;

import com.dorlarel.config.Config;
import com.dorlarel.config.EleUtils;
import com.dorlarel.config.Pub;
import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.utils.ReplaceConnectionUtil;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewGWClientToKafka_NORESULT {

    /**
     * Every method reads and changes this one parser, so xp.init must run before makeKtr or
     * makeKtrEndToEnd, and each call reloads the template over the previous run's edits.
     */
    private static XmlParser xp = new XmlParser();

    /**
     * Builds the directory from the given number, e.g. fileUrl "/out", filename "gw", cur 2,
     * dirName "ABC" gives "/out/client/gw2/abc/".
     */
    public static void runMultiple(String filename, String databaseName,
                                   String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
        Config c = new Config("conf/config.xml");
        // 获取模版地址
        String fileName = c.getValue("no_gw_etl_result");
        // 初始化xml文件
        xp.init(fileName);
        //替换连接模版数据库
        String suf = "${ora_gw" + cur;
        // The prefix becomes "${ora_gw2" when cur is 2; it and "${ora_gw_ip}" are passed to
        // ReplaceConnectionUtil, which works on the freshly loaded template before any table is
        // written.
        ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_gw_ip}");
        // 获取文件目标地址
        String dir = fileUrl + "/client/" + filename + cur + "/"
                + dirName.toLowerCase() + "/";
        makeKtr(dir, filename, databaseName, fileUrl, keyWord);
    }

    /**
     * Same as runMultiple but with no number and no connection replacement, e.g.
     * "/out/client/gw/abc/".
     */
    public static void run(String filename, String databaseName,
                           String fileUrl,  String dirName, String keyWord) throws IOException, SQLException {
        // 获取文件目标地址
        String dir = fileUrl + "/client/" + filename + "/"
                + dirName.toLowerCase() + "/";
        Config c = new Config("conf/config.xml");
        // 获取模版地址
        String fileName = c.getValue("no_gw_etl_result");
        // 初始化xml文件
        xp.init(fileName);
        makeKtr(dir, filename, databaseName, fileUrl, keyWord);

    }


    /**
     * Uses the "no_gw_etl_result_end_to_end" template, whose layout makeKtrEndToEnd expects,
     * instead of the one makeKtr edits.
     */
    public static void runEndToEnd(String filename, String databaseName,
                                   String fileUrl,  String dirName, String keyWord) throws IOException, SQLException {
        // 获取文件目标地址
        String dir = fileUrl + "/client/" + filename + "/"
                + dirName.toLowerCase() + "/";
        Config c = new Config("conf/config.xml");
        // 获取模版地址
        String fileName = c.getValue("no_gw_etl_result_end_to_end");
        // 初始化xml文件
        xp.init(fileName);
        makeKtrEndToEnd(dir, filename, databaseName, fileUrl, keyWord);
    }


    /**
     * The numbered end-to-end variant: it does the same placeholder replacement and builds the
     * same numbered directory as runMultiple, but uses the end-to-end template.
     */
    public static void runEndToEndMultiple(String filename, String databaseName,
                                   String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
        Config c = new Config("conf/config.xml");
        // 获取模版地址
        String fileName = c.getValue("no_gw_etl_result_end_to_end");
        // 初始化xml文件
        xp.init(fileName);
        //替换连接模版数据库
        String suf = "${ora_gw" + cur;
        ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_gw_ip}");
        // 获取文件目标地址
        String dir = fileUrl + "/client/" + filename + cur + "/"
                + dirName.toLowerCase() + "/";
        makeKtrEndToEnd(dir, filename, databaseName, fileUrl, keyWord);
    }

    /**
     * Fills the end-to-end template per table. The step at position 4 gets the source SQL, step 2
     * gets the select list, and step 0 gets the target table name and its column mappings. The
     * template's step order must match these positions.
     */
    public static void makeKtrEndToEnd(String dir, String filename, String databaseName,
                                       String fileUrl, String keyWord) throws IOException, SQLException {
        File file = new File(dir);
        // 判断文件夹是否存在
        if (!file.exists()) {
            file.mkdirs();
        }
        // Lists tables in the given schema whose lowercased names appear in
        // Constant.GONGWEI_EXIST_TABLE. DISTINCT keeps duplicates out, so each table gets one
        // file. If nothing matches, no files are written and only the completion line is printed.
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
                + databaseName + "' and LOWER(table_name) in("
                + Constant.GONGWEI_EXIST_TABLE + ")");
        //替换单个查询大小
        ReplaceConnectionUtil.replaceSizeRowset(xp);
        // Each pass overwrites the same document and saves it before the next table changes it, so
        // the save must stay inside the loop.
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            // The column list drives both the select step and the output mappings, so both stay
            // the same length and order.
            List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            // The transformation's info/name is set to the table name, matching the saved file
            // name.
            tmp.setTextContent(strTabName);
            Element step = xp.getChild(xp.root, "step", 4);
            //更改表输入名称以及SQL语句拼接
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("表输入");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));

            //更改选择字段步骤的 field / remove / select_unspecified
            step = xp.getChild(xp.root, "step", 2);
            Element fields = xp.getChild(step, "fields");
            NodeList keys = fields.getElementsByTagName("field");
            // getElementsByTagName returns a live NodeList that shrinks as nodes are removed, so
            // the loop walks from the end to keep each index valid.
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("remove");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "field"));
            }
            // Adds one select_unspecified element with text "N" after the column fields.
            fields.appendChild(createKeyBySelectValues("select_unspecified"));

            //更改输出步骤的表名及字段
            step = xp.getChild(xp.root, "step", 0);
            tmp = xp.getChild(step, "table");
            tmp.setTextContent(strTabName);
            // The output step's field list is cleared and rebuilt so that each column maps to a
            // stream value of the same name.
            fields = xp.getChild(step, "fields");
            keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createField(column));
            }

            // 执行文件生成
            xp.saveConfig(dir + strTabName + ".ktr");
            // Elapsed time covers only this table's edits and save, in milliseconds.
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        // The result set is closed only after every table is processed. An exception inside the
        // loop leaves it open.
        tabRS.close();
        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t" + " 执行完毕!!!");
    }

    /**
     * Builds a field whose column_name and stream_name both hold fieldName, e.g. "id" maps column
     * id to stream field id.
     */
    private static Element createField(String fieldName) {
        Element column_name = xp.createElement("column_name");
        Element stream_name = xp.createElement("stream_name");
        column_name.setTextContent(fieldName);
        stream_name.setTextContent(fieldName);
        Element field = xp.createElement("field");
        field.appendChild(column_name);
        field.appendChild(stream_name);
        return field;
    }


    /**
     * Fills the other template per table. Step 6 gets the source SQL, step 0 gets the name/element
     * field list, step 3 gets the select list, and step 1 gets its TOPIC set to the table name.
     */
    private static void makeKtr(String dir, String filename, String databaseName, String fileUrl, String keyWord) throws IOException, SQLException {
        File file = new File(dir);
        // 判断文件夹是否存在
        if (!file.exists()) {
            file.mkdirs();
        }
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + databaseName
                + "' and LOWER(table_name)  in(" + Constant.GONGWEI_EXIST_TABLE + ")");
        //替换单个查询大小
        ReplaceConnectionUtil.replaceSizeRowset(xp);
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            tmp.setTextContent(strTabName);
            // Position 6 here, against 4 in makeKtrEndToEnd, because the two templates order their
            // steps differently.
            Element step = xp.getChild(xp.root, "step", 6);
            //更改表输入名称以及SQL语句拼接
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("表输入");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));

            //更改第一个步骤的 name / element 字段
            step = xp.getChild(xp.root, "step", 0);
            Element fields = xp.getChild(step, "fields");
            NodeList keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            // Each column becomes a field with matching name and element values, built by
            // createKey.
            for (String column : list) {
                fields.appendChild(createKey(column));
            }

            //更改选择字段步骤的 field / remove / select_unspecified
            step = xp.getChild(xp.root, "step", 3);
            fields = xp.getChild(step, "fields");
            keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("remove");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            for (int i = keys.getLength() - 1; i >= 0 ; i--) {
                fields.removeChild(keys.item(i));
            }
            // For columns [id, name], this and the next lines produce field id, field name, field
            // outputValue, select_unspecified N, remove id, remove name. The step keeps
            // outputValue and marks every source column for removal.
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "field"));
            }
            fields.appendChild(createKeyBySelectValues("outputValue", "field"));
            fields.appendChild(createKeyBySelectValues("select_unspecified"));
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "remove"));
            }
            //更改 kafka TOPIC 字段
            step = xp.getChild(xp.root, "step", 1);
            // The TOPIC text is replaced with the table name, so each table's file uses its own
            // topic value.
            tmp = xp.getChild(step, "TOPIC");
            tmp.setTextContent(strTabName);

            // 执行文件生成
            xp.saveConfig(dir + strTabName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();
        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t" + " 执行完毕!!!");
    }

    /**
     * Builds a field element with name and element children that both hold tagName.
     */
    private static Element createKey(String tagName) {
        Element newField = xp.createElement("field");
        Element name = xp.createElement("name");
        Element element = xp.createElement("element");
        name.setTextContent(tagName);
        element.setTextContent(tagName);
        newField.appendChild(name);
        newField.appendChild(element);
        return newField;
    }


    /**
     * The wrapper tag comes from typeFiled ("field" or "remove" here), and it holds a single name
     * child with tagName.
     */
    private static Element createKeyBySelectValues(String tagName, String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");
        name.setTextContent(tagName);
        newField.appendChild(name);
        return newField;
    }

    /**
     * Builds a bare element of the given tag with text "N". It is called only with
     * select_unspecified.
     */
    private static Element createKeyBySelectValues(String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        newField.setTextContent("N");
        return newField;
    }


}
