/*
 * Writes one .ktr transformation per table in the schema, except the tables listed in
 * Constant.YILIAO_NOT_TABLE, into a server-side etl directory. For each table it reloads a
 * template: the trans_to_db template, or the tb_cis_diagnosis_detail one for the table matching
 * Constant.TB_CIS_DIAGNOSIS_DETAIL. It then rewrites the JSON field extraction in step 1, the
 * select step in step 3 and the table output in step 2. Because each table starts from a fresh
 * init, no edits carry over from one table to the next. The create* helpers build nodes through
 * the shared static xp, so they only work after init.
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

public class TRANSTODATABASE {

   /**
    * Shared document the helpers create elements in; every run call and every table iteration
    * re-inits it.
    */
   private static XmlParser xp = new XmlParser();

    /**
     * jobName adds one directory level; for example fileUrl "/out", filename "Hosp" and jobName
     * "Job1" give "/out/server/hosp/job1/etl/", and without a job "/out/server/hosp/etl/".
     */
    public static void run(String filename, String databaseName, String fileUrl, String keyWord, String jobName) throws IOException, SQLException {

        String dir=null;
        if(StrUtil.isNotBlank(jobName)){
            dir= fileUrl+"/server/"+filename.toLowerCase()+"/"+jobName.toLowerCase()+"/etl/";
        }else{
            dir= fileUrl+"/server/"+filename.toLowerCase()+"/etl/";
        }
        File file = new File(dir);
        //如果文件夹不存在则创建
        if(!file.exists()){
            file.mkdirs();
        }

        // Both template paths are read up front, because the loop switches between them table by
        // table.
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("trans_to_db");
        String filterFileName = c.getValue("tb_cis_diagnosis_detail");
        xp.init(fileName);

        //create document single table and field component
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES " +
                    "WHERE TABLE_SCHEMA = '"+databaseName+"' and  LOWER(table_name) not in("+Constant.YILIAO_NOT_TABLE+")");
            // One iteration per distinct schema table whose lowercased name is not excluded.
            while(tabRS.next()){

                long current_time = System.currentTimeMillis();
                String strTabName = tabRS.getString(1);

                // The name is lowercased before comparing, so "TB_CIS_DIAGNOSIS_DETAIL" picks the
                // alternate template too.
                if(Constant.TB_CIS_DIAGNOSIS_DETAIL.equals(strTabName.toLowerCase())){
                    xp.init(filterFileName);
                }else{
                    xp.init(fileName);
                }
                // Applied after each init, so it reaches whichever template was just loaded.
                ReplaceConnectionUtil.replaceSizeRowset(xp);
                List<String> list = EleUtils.getColumnName(strTabName,databaseName,keyWord);

                //Replace document info name
                Element tmp = xp.getChild(xp.root, "info");
                tmp = xp.getChild(tmp,"name");
                tmp.setTextContent(strTabName);

                //Replace field select values
                Element step =  xp.getChild(xp.root, "step",1);
                // Step 1 gets one extraction field per column, each with a "$..column" path.
                Element fields = xp.getChild(step, "fields");

                //clear previous fields
                NodeList keys = fields.getElementsByTagName("field");
                // Backward removal, because the NodeList is live and shrinks as nodes leave.
                for (int i = keys.getLength() - 1; i >= 0; i--) {
                    fields.removeChild(keys.item(i));
                }

                for (String column : list) {
                    fields.appendChild(createBySelectValues(column));
                }

                //Replace Field option select and set null
                step =  xp.getChild(xp.root, "step",3);
                // For columns [a, b] the result is field a, b, key, outputValue, then
                // select_unspecified N, remove outputValue, remove key, so only the table columns
                // pass on.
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

                fields.appendChild(createKey());
                fields.appendChild(createKeyBySelectValues("outputValue","field"));
                fields.appendChild(createKeyBySelectValues("select_unspecified"));

                fields.appendChild(createKeyBySelectValues("outputValue","remove"));
                fields.appendChild(createKeyBySelectValues("key","remove"));

                //Replace table output
                step = xp.getChild(xp.root, "step",2);
                // The output step writes to a table of the same name as the source.
                tmp = xp.getChild(step,"table");
                tmp.setTextContent(strTabName);

                fields = xp.getChild(step, "fields");
                keys = fields.getElementsByTagName("field");
                for (int i = keys.getLength() - 1; i >=0; i--) {
                    fields.removeChild(keys.item(i));
                }

                // For the diagnosis detail table, step 4's filename is pointed at
                // update_revise_sign.ktr in the current entry directory; fields still refers to
                // step 2, so the loop below fills the table output.
                if(Constant.TB_CIS_DIAGNOSIS_DETAIL.equals(strTabName.toLowerCase())){
                    step = xp.getChild(xp.root, "step",4);
                    tmp = xp.getChild(step,"filename");
                    tmp.setTextContent("${Internal.Entry.Current.Directory}/update_revise_sign.ktr");
                }

                // One column/stream mapping per column, the same ones extracted in step 1.
                for (String column : list) {
                    fields.appendChild(createField(column));
                }

                //new "strTabName".ktr
                xp.saveConfig(dir+strTabName+".ktr");
                // The timing covers the template reload as well as the edits and the save.
                long end_time = System.currentTimeMillis();
                System.out.println(strTabName + ".ktr --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
            }
            tabRS.close();

        // Printed after the result set is closed, even when no tables matched.
        System.out.println(Pub.GetTime()+" \t---->\t 单个执行完毕!!!");
    }

    /**
     * Maps stream field X to table column X in the output step.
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
     * For "age" this gives name age, path $..age, type None, length and precision -1, trim both,
     * repeat N; format, decimal and group stay empty.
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
     * The wrapper tag is the caller's choice: "field" keeps a column, "remove" drops it.
     */
    private static Element createKeyBySelectValues(String tagName,String typeFiled){
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");

        name.setTextContent(tagName);

        newField.appendChild(name);
        return newField;
    }

    /**
     * Adds a select entry for the stream field literally named "key"; a later remove entry drops
     * it again.
     */
    private static Element createKey(){
        Element field = xp.createElement("field");
        Element name = xp.createElement("name");

        name.setTextContent("key");

        field.appendChild(name);
        return field;
    }

    /**
     * Used for select_unspecified, set to N.
     */
    private static Element createKeyBySelectValues(String typeFiled){
        Element newField = xp.createElement(typeFiled);

        newField.setTextContent("N");

        return newField;
    }
}
