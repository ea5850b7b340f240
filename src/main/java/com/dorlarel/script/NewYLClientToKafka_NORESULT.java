/*
 * Builds one Kettle transformation (.ktr) file per matching table from an XML template held in a
 * shared static XmlParser. run and runMultiple load the "no_yl_etl_result" template and call
 * makeKtr. runEndToEnd and runEndToEndMultiple load "no_yl_etl_result_end_to_end" and call
 * makeKtrEndToEnd. The Multiple variants also rewrite connection references and add the instance
 * number to the output directory. The one loaded document is edited in place for each table and
 * saved under that table's name, so every repeated element list is cleared before it is refilled.
 * xp.init must run before makeKtr or makeKtrEndToEnd, because the create* helpers build their
 * nodes through xp.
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

public class NewYLClientToKafka_NORESULT {

   /**
    * Holds the template from the latest init; the create* helpers create elements through it, so
    * new nodes belong to the same document they are appended to.
    */
   private static XmlParser xp = new XmlParser();

    public static void run(String filename, String databaseName, String fileUrl, String dirName, String keyWord) throws IOException, SQLException {

        // Only dirName is lowercased; for example fileUrl "/out", filename "Hosp" and dirName
        // "ETL" give "/out/client/Hosp/etl/".
        String dir= fileUrl+"/client/"+filename+"/"+dirName.toLowerCase()+"/" ;
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("no_yl_etl_result");
        xp.init(fileName);
        makeKtr(dir,filename,databaseName,fileUrl,keyWord);
    }
    public static void runEndToEnd(String filename, String databaseName, String fileUrl, String dirName, String keyWord) throws IOException, SQLException {

        String dir= fileUrl+"/client/"+filename+"/"+dirName.toLowerCase()+"/" ;
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("no_yl_etl_result_end_to_end");
        xp.init(fileName);
        makeKtrEndToEnd(dir,filename,databaseName,fileUrl,keyWord);
    }

    public static void runEndToEndMultiple(String filename, String databaseName, String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("no_yl_etl_result_end_to_end");
        xp.init(fileName);

        // cur is appended both to this connection prefix and to the client directory name; for
        // example cur 2 gives "${ora_yl2" and "/out/client/Hosp2/etl/".
        String suf = "${ora_yl"+cur;
        //set kettle db connection name is one value
        ReplaceConnectionUtil.replaceConnetion(xp,suf, "${ora_yl_ip}");
        // The replacement above must come after init and before makeKtrEndToEnd, so the saved
        // files carry the rewritten connection.
        String dir= fileUrl+"/client/"+filename+cur+"/"+dirName.toLowerCase()+"/" ;

        makeKtrEndToEnd(dir,filename,databaseName,fileUrl,keyWord);
    }

    public static void runMultiple(String filename, String databaseName, String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("no_yl_etl_result");
        xp.init(fileName);

        String suf = "${ora_yl"+cur;
        //set kettle db connection name is one value
        ReplaceConnectionUtil.replaceConnetion(xp,suf, "${ora_yl_ip}");
        // Same layout as runEndToEndMultiple, but the files go through makeKtr and its different
        // template.
        String dir= fileUrl+"/client/"+filename+cur+"/"+dirName.toLowerCase()+"/" ;

        makeKtr(dir,filename,databaseName,fileUrl,keyWord);
    }

    //create document single table and field component
    public static void makeKtrEndToEnd(String dir, String filename, String databaseName, String fileUrl, String keyWord) throws IOException, SQLException {

        // mkdirs also creates missing parent directories, so saveConfig can write into a fresh
        // fileUrl tree.
        File file = new File(dir);
        //如果文件夹不存在则创建
        if(!file.exists()){
            file.mkdirs();
        }
        //获取需要处理的医疗业务表
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"+databaseName+"' and LOWER(table_name) in("+Constant.YILIAO_EXIST_TABLE+")");
        // Applied once before the loop, because the same document is reused for every table and
        // the change stays in it.
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        // One iteration per distinct table in the schema whose lowercased name is in
        // Constant.YILIAO_EXIST_TABLE; zero rows writes no files and only prints the final
        // message.
        while(tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            //表字段列表
            List<String> list = EleUtils.getColumnName(strTabName,databaseName,keyWord);

            //Replace document info name
            Element tmp = xp.getChild(xp.root, "info");
            // The transformation's info/name becomes the table name, so each saved file is
            // labelled after its table.
            tmp = xp.getChild(tmp,"name");
            tmp.setTextContent(strTabName);

            //Replace table input
            Element step = xp.getChild(xp.root, "step",3);
            // In this template the table input step is at step index 3; makeKtr's template keeps
            // it at index 6.
            tmp = xp.getChild(step,"name");
            tmp.setTextContent("表输入");
            tmp =  xp.getChild(step,"sql");
            // The input SQL comes from EleUtils, built from the table, the database and keyWord.
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName,databaseName,keyWord));

            //Replace table output
            step = xp.getChild(xp.root, "step",0);
            // Step 0 is the output step, and its target table gets the same name as the source
            // table.
            tmp = xp.getChild(step,"table");
            tmp.setTextContent(strTabName);

            Element fields = xp.getChild(step, "fields");
            NodeList keys = fields.getElementsByTagName("field");
            // getElementsByTagName returns a live list, so removing from the end keeps indexes
            // valid; with three fields it removes items 2, 1 and 0.
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            // One column/stream mapping per column in list order; an empty column list leaves the
            // output step with no fields.
            for (String column : list) {
                fields.appendChild(createField(column));
            }

            //new "strTabName".ktr
            xp.saveConfig(dir+strTabName+".ktr");
            // The elapsed time covers this table's column lookup, DOM edits and save.
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        // The result set is closed only after every table has been written.
        tabRS.close();

        System.out.println(Pub.GetTime()+" 数据库："+databaseName+" \t---->\t 执行完毕!!!");
    }

    /**
     * Builds <field><column_name>X</column_name><stream_name>X</stream_name></field>, mapping
     * stream field X onto the table column of the same name.
     */
    private static Element createField(String fieldName){
        Element column_name = xp.createElement("column_name");
        Element stream_name = xp.createElement("stream_name");

        column_name.setTextContent(fieldName);
        stream_name.setTextContent(fieldName);

        Element field = xp.createElement("field");
        field.appendChild(column_name);
        field.appendChild(stream_name);

        return field;
    }

    //create document single table and field component
    public static void makeKtr(String dir, String filename, String databaseName, String fileUrl, String keyWord) throws IOException, SQLException {

        // Same directory handling as makeKtrEndToEnd; this template has more steps to rewrite per
        // table.
        File file = new File(dir);
        //如果文件夹不存在则创建
        if(!file.exists()){
            file.mkdirs();
        }
        //获取需要处理的医疗业务表
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"+databaseName+"' and LOWER(table_name) in("+Constant.YILIAO_EXIST_TABLE+")");
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        while(tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            //表字段列表
            List<String> list = EleUtils.getColumnName(strTabName,databaseName,keyWord);

            //Replace document info name
            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp,"name");
            tmp.setTextContent(strTabName);

            //Replace table input
            Element step = xp.getChild(xp.root, "step",6);
            // This template keeps the table input step at step index 6.
            tmp = xp.getChild(step,"name");
            tmp.setTextContent("表输入");
            tmp =  xp.getChild(step,"sql");
            tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName,databaseName,keyWord));

            //Replace field inputformat
            step = xp.getChild(xp.root, "step",0);
            // Step 0's field list is rebuilt from createKey entries, one name/element pair per
            // column.
            Element fields = xp.getChild(step, "fields");

            NodeList keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            for (String column : list) {
                fields.appendChild(createKey(column));
            }

            //Replace Field option select and set null
            step =  xp.getChild(xp.root, "step",3);
            // Every field, remove and select_unspecified entry left from the previous table is
            // dropped before the select step is rebuilt.
            fields = xp.getChild(step, "fields");

            keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >=0; i--) {
                fields.removeChild(keys.item(i));
            }

            keys = fields.getElementsByTagName("remove");
            for (int i = keys.getLength() - 1; i >=0; i--) {
                fields.removeChild(keys.item(i));
            }

            keys = fields.getElementsByTagName("select_unspecified");
            for (int i = keys.getLength() - 1; i >=0; i--) {
                fields.removeChild(keys.item(i));
            }

            // For columns [a, b] the order becomes field a, field b, field outputValue,
            // select_unspecified N, remove a, remove b.
            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column,"field"));
            }

            fields.appendChild(createKeyBySelectValues("outputValue","field"));
            fields.appendChild(createKeyBySelectValues("select_unspecified"));

            for (String column : list) {
                fields.appendChild(createKeyBySelectValues(column,"remove"));
            }

            //Replace Kafka Topic Message
            step = xp.getChild(xp.root, "step",1);
            // Step 1's TOPIC text is set to the table name, giving each table its own topic.
            tmp = xp.getChild(step,"TOPIC");
            tmp.setTextContent(strTabName);

            //new "strTabName".ktr
            xp.saveConfig(dir+strTabName+".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();
        // Printed once after all tables, including when no table matched.
        System.out.println(Pub.GetTime()+" \t---->\t 单个执行完毕!!!");
    }

    /**
     * Builds <field><name>X</name><element>X</element></field> for step 0.
     */
    private static Element createKey(String tagName){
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
     * The wrapper tag is the caller's choice, for example ("a","remove") gives
     * <remove><name>a</name></remove>.
     */
    private static Element createKeyBySelectValues(String tagName,String typeFiled){
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");

        name.setTextContent(tagName);

        newField.appendChild(name);
        return newField;
    }


    /**
     * Used with "select_unspecified", giving <select_unspecified>N</select_unspecified>.
     */
    private static Element createKeyBySelectValues(String typeFiled){
        Element newField = xp.createElement(typeFiled);

        newField.setTextContent("N");

        return newField;
    }

}
