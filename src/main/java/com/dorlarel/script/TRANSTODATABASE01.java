/*
 * Writes one .ktr per table in the schema, except those in Constant.YILIAO_NOT_TABLE, from the
 * "trans_to_db_01" template. It follows TRANSTODATABASE but has no special table and no "key"
 * field. The template is loaded only once per run, and the same document is edited and saved for
 * every table. For that reason each repeated list (step 1 fields, step 3
 * field/remove/select_unspecified, step 2 fields) is cleared before it is rebuilt, and single
 * values such as info name and output table are overwritten. The create* helpers depend on xp
 * having been initialised first.
 */
package com.dorlarel.script;

import com.dorlarel.config.Config;
import com.dorlarel.config.EleUtils;
import com.dorlarel.config.Pub;
import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.utils.ReplaceConnectionUtil;
import com.dorlarel.utils.StrUtil;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TRANSTODATABASE01 {

   /**
    * The one document edited for all tables of a run; the helpers create their elements in it.
    */
   private static XmlParser xp = new XmlParser();

    public static void run(String filename, String databaseName, String fileUrl, String keyWord, String jobName) throws IOException, SQLException {

        String dir=null;
        // For example fileUrl "/out", filename "Hosp" and jobName "J1" give
        // "/out/server/hosp/j1/etl/"; without a job it gives "/out/server/hosp/etl/".
        if(StrUtil.isNotBlank(jobName)){
            dir= fileUrl+"/server/"+filename.toLowerCase() +"/" + jobName.toLowerCase()+"/etl/";
        }else{
            dir= fileUrl+"/server/"+filename.toLowerCase() +"/etl/";
        }

        File file = new File(dir);
        //如果文件夹不存在则创建
        if(!file.exists()){
            file.mkdirs();
        }

        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("trans_to_db_01");
        // Loaded once, not per table, so any template edit that is not reset below carries over
        // into later tables' files.
        xp.init(fileName);

        //create document single table and field component
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES " +
                    "WHERE TABLE_SCHEMA = '"+databaseName+"' and LOWER(table_name) not in("+Constant.YILIAO_NOT_TABLE+")");

        // Applied once; it stays in effect for every table because the document is never reloaded.
        ReplaceConnectionUtil.replaceSizeRowset(xp);

            // Tables arrive in result-set order, and each file is saved before the next table's
            // edits begin.
            while(tabRS.next()){

                long current_time = System.currentTimeMillis();
                String strTabName = tabRS.getString(1);
                List<String> list = EleUtils.getColumnName(strTabName,databaseName,keyWord);

                //Replace document info name
                Element tmp = xp.getChild(xp.root, "info");
                tmp = xp.getChild(tmp,"name");
                // Overwrites the previous table's name in place.
                tmp.setTextContent(strTabName);

                //Replace field select values
                Element step =  xp.getChild(xp.root, "step",1);
                // Step 1 is rebuilt with one JSON extraction field per column.
                Element fields = xp.getChild(step, "fields");

                //clear previous fields
                NodeList keys = fields.getElementsByTagName("field");
                // Removing from the end works with the live NodeList.
                for (int i = keys.getLength() - 1; i >= 0; i--) {
                    fields.removeChild(keys.item(i));
                }

                for (String column : list) {
                    fields.appendChild(createBySelectValues(column));
                }

                //Replace Field option select and set null
                step =  xp.getChild(xp.root, "step",3);
                // For columns [a, b] this yields field a, field b, field outputValue,
                // select_unspecified N, remove outputValue.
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

                for (String column : list) {
                    fields.appendChild(createKeyBySelectValues(column,"field"));
                }

                fields.appendChild(createKeyBySelectValues("outputValue","field"));
                fields.appendChild(createKeyBySelectValues("select_unspecified"));
                fields.appendChild(createKeyBySelectValues("outputValue","remove"));

                //Replace table output
                step = xp.getChild(xp.root, "step",2);
                // The output step's target table is overwritten with the current table's name.
                tmp = xp.getChild(step,"table");
                tmp.setTextContent(strTabName);

                fields = xp.getChild(step, "fields");
                // Column mappings from the previous table are removed before the current table's
                // columns are added.
                keys = fields.getElementsByTagName("field");
                for (int i = keys.getLength() - 1; i >=0; i--) {
                    fields.removeChild(keys.item(i));
                }
                for (String column : list) {
                    fields.appendChild(createField(column));
                }

                //new "strTabName".ktr
                xp.saveConfig(dir+strTabName+".ktr");
                // The elapsed time covers only this table's lookup, edits and save, not the
                // template load.
                long end_time = System.currentTimeMillis();
                System.out.println(strTabName + ".ktr --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
            }
            tabRS.close();

        // Printed once per run, naming the database processed.
        System.out.println(Pub.GetTime()+" 数据库："+databaseName+" \t---->\t 执行完毕!!!");
    }

    /**
     * Builds a column_name/stream_name pair with the same value for the output step.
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

    /**
     * Each column becomes a field read from "$..column" with type None, -1 length and precision,
     * and both-side trimming.
     */
    private static Element createBySelectValues(String tagName){
        Element newField = xp.createElement("field");
        Element name = xp.createElement("name");
        Element path = xp.createElement("path");
        Element type = xp.createElement("type");
        Element format = xp.createElement("format");
        Element decimal = xp.createElement("decimal");
        Element group = xp.createElement("group");
        Element length = xp.createElement("length");
        Element precision = xp.createElement("precision");
        Element trimType = xp.createElement("trim_type");
        Element repeat = xp.createElement("repeat");

        name.setTextContent(tagName);
        path.setTextContent("$.."+tagName);
        type.setTextContent("None");
        length.setTextContent("-1");
        precision.setTextContent("-1");
        trimType.setTextContent("both");
        repeat.setTextContent("N");

        newField.appendChild(name);
        newField.appendChild(path);
        newField.appendChild(type);
        newField.appendChild(format);
        newField.appendChild(decimal);
        newField.appendChild(group);
        newField.appendChild(length);
        newField.appendChild(precision);
        newField.appendChild(trimType);
        newField.appendChild(repeat);

        return newField;
    }

    /**
     * The wrapper tag decides the entry: "field" keeps a stream field, "remove" drops it.
     */
    private static Element createKeyBySelectValues(String tagName,String typeFiled){
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");

        name.setTextContent(tagName);

        newField.appendChild(name);
        return newField;
    }

    /**
     * Produces <select_unspecified>N</select_unspecified> when called with that tag.
     */
    private static Element createKeyBySelectValues(String typeFiled){
        Element newField = xp.createElement(typeFiled);

        newField.setTextContent("N");

        return newField;
    }
}
