/*
 * Generates one .ktr transformation XML file per table of a database schema by editing a template
 * document. Each public entry point builds an output directory and passes it to one of three
 * builders: makeKtr, makeKtrEndToEnd or makeKtrEndToEndOneZk. Each builder lists the schema's
 * tables from information_schema, then for every table rewrites fixed steps of the template in
 * place and saves a copy. All methods share the static xp document. run and runMultiple must load
 * the template before calling makeKtr, while the two end-to-end builders load their own template.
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

/**
 * 到kafka
 */
public class NewGWClientToKafka {

    /**
     * The one parser shared by every method. It holds the template document being edited, so each
     * table's edits change this same tree. A builder only works if a template was loaded into it
     * first, and two calls running at once would interleave their edits.
     */
    private static XmlParser xp = new XmlParser();

    /**
     * @param  filename 生成的文件文件的根目录(XX)
     * @param  databaseName 数据库名称
     * @param  fileUrl      生成的文件地址
     * @param  cur          当前循环的第cur个数据库
     * @param  dirName      生成的文件文件的根目录(NEWGW)
     * @param  keyWord      关键字(NEWGW)
     * @throws IOException
     * @throws SQLException
     */
    public static void runMultiple(String filename, String databaseName, String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
        // The config key new_gw_client names the template that makeKtr edits.
        Config c = new Config("conf/config.xml");

        String fileName = c.getValue("new_gw_client");

        //创建文档树模型对象
        xp.init(fileName);

        // For example, cur=2 gives suf "${ora_gw2" and dbName "${ora_gw2_db}". Only dbName gets
        // the closing brace. suf is passed to the connection rewrite together with the shared
        // "${ora_gw_ip}" placeholder.
        String suf = "${ora_gw" + cur;
        String dbName = suf + "_db}";
        ReplaceConnectionUtil.replaceConnetion(xp, suf,"${ora_gw_ip}");

        // With fileUrl "/out", filename "gw", cur 2 and dirName "NEWGW", dir is
        // "/out/client/gw2/newgw/". The trailing slash is needed because the builder appends the
        // table name and ".ktr" directly.
        String dir = fileUrl + "/client/" + filename + cur + "/" + dirName.toLowerCase() + "/";
        // makeKtr does not load a template itself, so it relies on the xp.init call above.
        makeKtr(dir, filename, databaseName, fileUrl, dbName, keyWord);
    }

    /**
     * @param  filename     生成文件的目录名
     * @param  databaseName 数据库名称
     * @param  fileUrl      生成的文件地址
     * @param  dirName      生成的文件文件的根目录(NEWGW)
     * @param  keyWord      关键字(NEWGW)
     * @throws IOException
     * @throws SQLException
     */
    public static void run(String filename, String databaseName, String fileUrl, String dirName, String keyWord)
            throws IOException, SQLException {
        // This is the same layout as runMultiple without the database index, e.g.
        // "/out/client/gw/newgw/".
        String dir = fileUrl + "/client/" + filename + "/" + dirName.toLowerCase() + "/";
        Config c = new Config("conf/config.xml");

        String fileName = c.getValue("new_gw_client");

        //创建文档树模型对象
        xp.init(fileName);

        // This path uses the single-database placeholder and skips the connection rewrite, so the
        // template's connections stay as loaded.
        String dbName = "${ora_gw_db}";
        makeKtr(dir, filename, databaseName, fileUrl, dbName, keyWord);
    }

    /**
     * @param filename     生成文件的目录名
     * @param databaseName 数据库名称
     * @param fileUrl      生成的文件地址
     * @param keyWord      关键字
     */
    public static void runEndToEnd(String filename, String databaseName, String fileUrl, String dirName, String keyWord) throws IOException, SQLException {

        // cur 0 with multiple=false makes the builder use "${ora_gw_db}" and leave connections
        // untouched. fileUrl and filename only shape the directory, and the builder loads its own
        // template.
        String dir = fileUrl + "/client/" + filename + "/" + dirName.toLowerCase() + "/";
        makeKtrEndToEnd(dir, databaseName, 0, false, keyWord);
    }

    /**
     * @param filename     生成文件的目录名
     * @param databaseName 数据库名称
     * @param fileUrl      生成的文件地址
     * @param dirName      生成的文件文件的根目录
     * @param keyWord      关键字
     */
    public static void runEndToEndOneZk(String filename, String databaseName, String fileUrl, String dirName, String keyWord) throws IOException, SQLException {

        // This path is the same as runEndToEnd but uses the one-zk builder and its template.
        String dir = fileUrl + "/client/" + filename + "/" + dirName.toLowerCase() + "/";
        makeKtrEndToEndOneZk(dir, databaseName, 0, false, keyWord);
    }

    /**
     * @param  filename     生成文件的目录名
     * @param  databaseName 数据库名称
     * @param  fileUrl      生成的文件地址
     * @param  cur          第几个数据库
     * @param  dirName      生成的文件文件的根目录
     * @throws IOException
     * @throws SQLException
     */
    public static void runEndToEndMultipleOneZk(String filename, String databaseName, String fileUrl, int cur,
                                                String dirName, String keyWord) throws IOException, SQLException {

        // multiple=true makes the builder derive "${ora_gw<cur>_db}" and rewrite connections for
        // database number cur.
        String dir = fileUrl + "/client/" + filename + cur + "/" + dirName.toLowerCase() + "/";
        makeKtrEndToEndOneZk(dir, databaseName, cur, true, keyWord);
    }

    /**
     * @param  filename     生成文件的目录名
     * @param  databaseName 数据库名称
     * @param  fileUrl      生成的文件地址
     * @param  cur          第几个数据库
     * @param  dirName      生成的文件文件的根目录
     * @throws IOException
     * @throws SQLException 
     */
    public static void runEndToEndMultiple(String filename, String databaseName, String fileUrl, int cur,
                                           String dirName, String keyWord) throws IOException, SQLException {

        // This path has the same directory and index handling as runEndToEndMultipleOneZk, but
        // uses the gongwei_to_end template.
        String dir = fileUrl + "/client/" + filename + cur + "/" + dirName.toLowerCase() + "/";
        makeKtrEndToEnd(dir, databaseName, cur, true, keyWord);
    }

    /**
     * Like makeKtrEndToEnd, but it loads the gongwei_to_end_one_zk template. The table input is
     * step 6 and the statistics query is step 2, instead of steps 7 and 3.
     */
    private static void makeKtrEndToEndOneZk(String dir, String databaseName, int cur, boolean multiple, String keyWord)
            throws IOException, SQLException {

        File file = new File(dir);
        // mkdirs also creates missing parent directories. Its boolean result is not checked.
        if (!file.exists()) {
            file.mkdirs();
        }

        // The following query concatenates databaseName into the SQL string. DISTINCT yields each
        // table once, and any table whose lowercased name appears in Constant.GONGWEI_NOT_TABLE is
        // skipped.
        System.out.println("-------------数据库名=" + databaseName);

        //从数据库读出结果
        ResultSet tabRS = DBConn
                .getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
                        + databaseName + "' and LOWER(table_name) not in(" + Constant.GONGWEI_NOT_TABLE + ")");

        Config c = new Config("conf/config.xml");

        // The template is loaded after the table query is opened, so the tree starts fresh on each
        // call to this builder.
        String fileName = c.getValue("gongwei_to_end_one_zk");

        //创建文档树模型对象
        xp.init(fileName);

        String dbName;
        // Only the multiple case rewrites the template's connections. Both cases differ afterwards
        // only in the dbName given to the statistics SQL.
        if (multiple) {
            String suf = "${ora_gw" + cur;
            dbName = suf + "_db}";
            ReplaceConnectionUtil.replaceConnetion(xp, suf,"${ora_gw_ip}");
        } else {
            dbName = "${ora_gw_db}";
        }

        // This runs once per loaded template, before the loop, so its changes are carried into
        // every file saved below.
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        // Each table reuses the same document. Every list that is refilled is first emptied, or
        // the previous table's columns would remain in the next file.
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            // This column list drives both the select-values field list and the output-step field
            // list. An empty list leaves both lists empty except for the select_unspecified flag.
            List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
            /**********************************************************通用*********************************************/
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            tmp.setTextContent(strTabName);
            // Steps are chosen by position, not by name, so reordering the step elements in the
            // template would edit the wrong steps.
            Element step = xp.getChild(xp.root, "step", 6);
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("表输入");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));

            /************************************************************select values  ，修改字段参数*********************************************************************/
            step = xp.getChild(xp.root, "step", 1);
            Element fields = xp.getChild(step, "fields");

            // getElementsByTagName returns a live list. Removing from the last index down keeps
            // item(i) pointing at a node that has not been removed yet.
            NodeList keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }

            // The columns are appended in list order, and the select_unspecified flag with text N
            // goes last.
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "field"));
            }
            fields.appendChild(createKeyBySelectValues("select_unspecified"));//select_unspecified 设为 N

            /************************************************************修改hbase参数*********************************************************************/
            step = xp.getChild(xp.root, "step", 0);
            // Step 0 gets the table name and one column_name/stream_name pair per column.
            tmp = xp.getChild(step, "table");
            tmp.setTextContent(strTabName);

            fields = xp.getChild(step, "fields");
            keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createField(column));
            }
            /********************************************************修改resultset参数*********************************************************/
            step = xp.getChild(xp.root, "step", 2);
            // Step 2 is renamed to a fixed label. Its SQL is built from the table name and the
            // dbName placeholder chosen above.
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("统计结果数据");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getNewGWClientTableInputSql(strTabName, dbName));
            /***************************************************保存文件****************************************************/
            xp.saveConfig(dir + strTabName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();

        // A completion line is printed with a timestamp from Pub.GetTime.
        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + "\t---->\t 执行完毕!!!");

    }

    /**
     * @param  dir
     * @param  databaseName
     * @param  multiple     是否使用按序号区分的数据库连接
     * @param  keyWord
     * @throws IOException
     * @throws SQLException
     */
    private static void makeKtrEndToEnd(String dir, String databaseName, int cur, boolean multiple, String keyWord)
            throws IOException, SQLException {

        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        System.out.println("-------------数据库名=" + databaseName);

        //从数据库读出结果
        ResultSet tabRS = DBConn
                .getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
                        + databaseName + "' and LOWER(table_name) not in(" + Constant.GONGWEI_NOT_TABLE + ")");

        Config c = new Config("conf/config.xml");

        // This builder uses the gongwei_to_end template. Its table input is step 7 and its
        // statistics query is step 3.
        String fileName = c.getValue("gongwei_to_end");

        //创建文档树模型对象
        xp.init(fileName);

        String dbName;
        if (multiple) {
            String suf = "${ora_gw" + cur;
            dbName = suf + "_db}";
            ReplaceConnectionUtil.replaceConnetion(xp, suf,"${ora_gw_ip}");
        } else {
            dbName = "${ora_gw_db}";
        }

        // This step is applied once before the loop, as in the one-zk builder.
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);

            /**********************************************************通用*********************************************/
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            tmp.setTextContent(strTabName);
            Element step = xp.getChild(xp.root, "step", 7);
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("表输入");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));

            /************************************************************select values  ，修改字段参数*********************************************************************/
            step = xp.getChild(xp.root, "step", 1);
            Element fields = xp.getChild(step, "fields");

            // The field and select_unspecified entries are cleared from the last index down so the
            // live list stays valid.
            NodeList keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }

            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "field"));
            }
            fields.appendChild(createKeyBySelectValues("select_unspecified"));//select_unspecified 设为 N

            /************************************************************修改hbase参数*********************************************************************/
            step = xp.getChild(xp.root, "step", 0);
            tmp = xp.getChild(step, "table");
            tmp.setTextContent(strTabName);

            // Step 0's fields are rebuilt from the same column list used for step 1, keeping both
            // steps in the same column order.
            fields = xp.getChild(step, "fields");
            keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createField(column));
            }

            /********************************************************修改resultset参数*********************************************************/
            step = xp.getChild(xp.root, "step", 3);
            // This targets step 3, the statistics query in this template.
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("统计结果数据");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getNewGWClientTableInputSql(strTabName, dbName));
            /***************************************************保存文件****************************************************/
            xp.saveConfig(dir + strTabName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();

        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t 执行完毕!!!");

    }

    /**
     * Builds a field whose column_name and stream_name are both the column name.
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
     * This method works on whatever template xp currently holds; run and runMultiple load
     * new_gw_client first. Here the table input is step 11 and the statistics query is step 8, and
     * step 1 gets a topic name.
     */
    private static void makeKtr(String dir, String filename, String databaseName, String fileUrl, String dbName, String keyWord)
            throws IOException, SQLException {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        System.out.println("-------------数据库名=" + databaseName);

        //从数据库读出结果
        ResultSet tabRS = DBConn
                .getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
                        + databaseName + "' and LOWER(table_name)  not in(" + Constant.GONGWEI_NOT_TABLE + ")");

        // This is applied once to the already loaded template before any table is processed.
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);

            /**********************************************************通用*********************************************/
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            tmp.setTextContent(strTabName);
            // Step 11 is renamed to a fixed label and given the table's input SQL.
            Element step = xp.getChild(xp.root, "step", 11);
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("表输入");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));

            /*********************************************************修改hbase参数***************************************************************/
            step = xp.getChild(xp.root, "step", 0);
            // Step 0's fields become one name/element pair per column, made by createKey.
            Element fields = xp.getChild(step, "fields");
            NodeList keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createKey(column));//添加key
            }

            /*********************** select values kafka********/
            step = xp.getChild(xp.root, "step", 5);
            // Step 5's fields list is cleared of field, remove and select_unspecified entries,
            // then rebuilt. With columns id and name the result is: field id, field name, field
            // outputValue, select_unspecified N, remove id, remove name.
            fields = xp.getChild(step, "fields");

            keys = fields.getElementsByTagName("field");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("remove");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            //删除元素
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }

            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "field"));
            }
            fields.appendChild(createKeyBySelectValues("outputValue", "field"));
            fields.appendChild(createKeyBySelectValues("select_unspecified"));//select_unspecified 设为 N
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column, "remove"));
            }

            /******************************************************修改kafka参数***************************************************************/
            step = xp.getChild(xp.root, "step", 1);
            // The topic is the table name upper-cased with a prefix, e.g. "orders" becomes
            // "ETL_GONGWEI_ORDERS". toUpperCase() uses the default locale.
            tmp = xp.getChild(step, "TOPIC");
            //获取topic名称
            String topicName = "ETL_GONGWEI_".concat(strTabName.toUpperCase());
            tmp.setTextContent(topicName);

            /**********************************************************修改resultset参数********************************************************/
            step = xp.getChild(xp.root, "step", 8);
            // Step 8 gets the fixed label and the statistics SQL built with dbName.
            tmp = xp.getChild(step, "name");
            tmp.setTextContent("统计结果数据");
            tmp = xp.getChild(step, "sql");
            tmp.setTextContent(EleUtils.getNewGWClientTableInputSql(strTabName, dbName));

            /*******************************************************保存文件*****************************************************************/
            xp.saveConfig(dir + strTabName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();

        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t 执行完毕!!!");

    }

    /**
     * Builds a field whose name and element are both the column name.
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
     * typeFiled selects the wrapper tag, "field" or "remove", around a single name child.
     */
    private static Element createKeyBySelectValues(String tagName, String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");
        name.setTextContent(tagName);
        newField.appendChild(name);
        return newField;
    }

    /**
     * This overload builds a flag element whose text is N. It is used for select_unspecified.
     */
    private static Element createKeyBySelectValues(String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        newField.setTextContent("N");
        return newField;
    }

}
