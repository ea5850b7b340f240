/*
 * Generates one transformation file with the .ktr extension for each configured CDC table, by
 * repeatedly editing a single XML template held in the shared static parser. run reads the
 * template path from conf/config.xml and queries the table, model and datasource configuration
 * rows for one connection. For each table it looks up the target columns and primary keys in the
 * given schema. It then rewrites the transformation name and three steps of the template (a field
 * list, a field selection and an insert/update lookup) and saves the result under a per-database,
 * per-schema directory. The private helpers only build the XML elements that run appends.
 */
package com.dorlarel.script.pgcdc;

import com.dorlarel.config.Config;
import com.dorlarel.config.ElePGUtils;
import com.dorlarel.config.Pub;
import com.dorlarel.db.DBPGConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.vo.TableFiledVo;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PGTRANSTODATABASE {
    /**
     * One parser holds the template DOM for every table that run processes, so each loop iteration
     * edits the document left by the previous one; that is why each step below removes the old
     * children before appending new ones.
     */
    private static XmlParser xp = new XmlParser();

    /**
     * connectId always filters the rows, while databaseFilter, schemaName and tableFilter narrow
     * the query only when non-empty; schema is where the target table's columns are looked up, and
     * output goes below fileUrl/server/<filename in lower case>/.
     */
    public static void run(String filename, String connectId, String fileUrl, String schema, String databaseFilter,
                           String schemaName, String tableFilter) throws IOException, SQLException {
        String dir = fileUrl + "/server/" + filename.toLowerCase() + "/";
        Config config = new Config("conf/config.xml");
        // The template path comes from the pg_trans_to_db entry, and xp is loaded here before run
        // touches its root or creates elements.
        String fileName = config.getValue("pg_trans_to_db");
        xp.init(fileName);

        // Every filter value passes through escapeSql because it is concatenated into the SQL
        // text; columns are read by position 1 to 4 below, so reordering the select list changes
        // which value lands in each variable.
        String configSql = "select\n" +
                "\tda.data_name ,\n" +
                "\tmo.model_name,\n" +
                "\tta.source_table_name ,\n" +
                "\tta.data_table_name ,\n" +
                "\tta.update_filed ,\n" +
                "\tta.create_filed ,\n" +
                "\tta.sysc_add\n" +
                "from\n" +
                "\tcdc_table_config ta\n" +
                "\tleft join cdc_model_config mo on ta.model_id = mo.id and mo.status = 1 \n" +
                "\tleft join cdc_datasource_config da on mo.data_conf_id = da.id and da.status = 1\n" +
                "where da.connect_id = '"+escapeSql(connectId)+"'";

        // Each optional filter adds one more AND condition, and a null or empty value adds
        // nothing, so passing all three as null generates files for every table of the connection.
        if (!StringUtils.isNullOrEmpty(databaseFilter)) {
            configSql = configSql+" and da.data_name = '" + escapeSql(databaseFilter) + "'";
        }
        if (!StringUtils.isNullOrEmpty(schemaName)) {
            configSql = configSql+" and mo.model_name = '" + escapeSql(schemaName) + "'";
        }
        if (!StringUtils.isNullOrEmpty(tableFilter)) {
            configSql = configSql+" and ta.source_table_name = '" + escapeSql(tableFilter) + "'";
        }
        ResultSet tabRS = DBPGConn.getResultSet(configSql, null);
        String newDir = null;
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            //库
            String databaseName = tabRS.getString(1);
            //模式
            String modelName = tabRS.getString(2);
            //源表
            String sourceTableName = tabRS.getString(3);
            //目标表
            String strTabName = tabRS.getString(4);
            // Example: database sales, schema public and source table orders give
            // sales_public_orders, which is used as the saved file name; the name inside the file
            // is the target table name instead.
            String transName = databaseName + "_" + modelName + "_" + sourceTableName;
            //全部字段
            List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(strTabName,schema);
            //主键字段
            List<TableFiledVo> pkList = list.stream().filter(n -> "1".equals(n.getIsPrimaryKey())).collect(Collectors.toList());
            // Step 3 matches rows on primary key columns, so a target table with no column flagged
            // "1" by getIsPrimaryKey is reported and skipped, and no file is written for it.
            if (pkList == null || pkList.isEmpty()) {
                System.out.println("【无主键4】表【" + databaseName + "." + modelName + "." + sourceTableName + "】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
                continue;
            }
            // Example path: <dir>sales/public/ktr/etl/. mkdirs also creates missing parent
            // folders, and newDir is reused by the save call below.
            newDir = dir + databaseName + "/" + modelName + "/ktr/etl/";
            File file = new File(newDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            //重命名转换名称
            Element element = xp.getChild(xp.root, "info");
            // The info/name text becomes the target table name, overwriting the previous table's
            // name left in the shared template.
            element = xp.getChild(element, "name");
            element.setTextContent(strTabName);

            //----1. 字段选择----
            Element step = xp.getChild(xp.root, "step", 1);
            // Step 1 gets one field entry per column, after every field from the template or from
            // the previous table has been removed.
            Element fields = xp.getChild(step, "fields");
            NodeList keys = fields.getElementsByTagName("field");
            // The loop runs backwards because getElementsByTagName returns a live NodeList:
            // removing item 0 shifts the rest down, so a forward index would skip every other
            // node. The same pattern is used for each removal below.
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            // Each column becomes a field whose type comes from getEtlType.
            for (TableFiledVo vo : list) {
                fields.appendChild(createBySelectValues(vo));
            }

            //----2. 字段选择2----
            step = xp.getChild(xp.root, "step", 2);
            // Step 2 is rebuilt in full, with its field, remove and select_unspecified entries all
            // cleared so that none accumulate across tables.
            fields = xp.getChild(step, "fields");
            keys = fields.getElementsByTagName("field");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("remove");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            keys = fields.getElementsByTagName("select_unspecified");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                fields.removeChild(keys.item(i));
            }
            // The appended order is one field per column, then key and outputValue as extra
            // fields, then select_unspecified set to N, and finally remove entries naming
            // outputValue and key.
            for (TableFiledVo vo : list) {
                fields.appendChild(createKeyBySelectValues(vo.getFiledName(), "field"));
            }
            fields.appendChild(createKey());
            fields.appendChild(createKeyBySelectValues("outputValue", "field"));
            fields.appendChild(createKeyBySelectValues("select_unspecified"));
            fields.appendChild(createKeyBySelectValues("outputValue", "remove"));
            fields.appendChild(createKeyBySelectValues("key", "remove"));

            //---3. 插入/更新节点----
            step = xp.getChild(xp.root, "step", 3);
            // Step 3 writes into the target table, not the source table.
            element = xp.getChild(step, "table");
            element.setTextContent(strTabName);
            Element lookup = xp.getChild(step, "lookup");
            keys = lookup.getElementsByTagName("key");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                lookup.removeChild(keys.item(i));
            }
            // Each primary key column becomes a lookup key compared with "=", so a composite key
            // yields several key entries.
            for (TableFiledVo vo : pkList) {
                lookup.appendChild(createPkField(vo.getFiledName()));
            }
            keys = lookup.getElementsByTagName("value");
            for (int i = keys.getLength() - 1; i >= 0; i--) {
                lookup.removeChild(keys.item(i));
            }
            // Every column, key columns included, is listed as a value with update set to Y.
            for (TableFiledVo vo : list) {
                lookup.appendChild(createValueField(vo.getFiledName()));
            }
            // Saving writes the current state of the shared DOM, so it must follow all three step
            // edits for this table.
            xp.saveConfig(newDir + transName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr --> 文件创建成功,耗时:"+(end_time-current_time)+"毫秒");
        }
        tabRS.close();

        System.out.println(Pub.GetTime() + " 数据库：" + databaseFilter + " \t---->\t 执行完毕!!!");
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote, so O'Brien becomes O''Brien and the value stays inside one
        // SQL string literal; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 创建field对象
     * @param fieldName String
     * @return Element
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
     * 主键name与field
     * @param fieldName String
     * @return Element
     */
    private static Element createPkField(String fieldName){
        // The key holds name and field both set to the column, condition "=", and an empty name2.
        Element name = xp.createElement("name");
        Element field = xp.createElement("field");
        Element condition = xp.createElement("condition");
        Element name2 = xp.createElement("name2");
        name.setTextContent(fieldName);
        field.setTextContent(fieldName);
        condition.setTextContent("=");
        Element key = xp.createElement("key");
        key.appendChild(name);
        key.appendChild(field);
        key.appendChild(condition);
        key.appendChild(name2);
        return key;
    }

    /**
     * 保存字段
     * @param fieldName String
     * @return Element
     */
    private static Element createValueField(String fieldName){
        // rename equals name, so the stream field maps to a column of the same name.
        Element name = xp.createElement("name");
        Element rename = xp.createElement("rename");
        Element update = xp.createElement("update");
        name.setTextContent(fieldName);
        rename.setTextContent(fieldName);
        update.setTextContent("Y");
        Element key = xp.createElement("value");
        key.appendChild(name);
        key.appendChild(rename);
        key.appendChild(update);
        return key;
    }

    /**
     * 创建字段
     */
    private static Element createBySelectValues(TableFiledVo vo) {
        // format, decimal and group are left empty, while length and precision -1 and trim_type
        // both are fixed for every column.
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
        name.setTextContent(vo.getFiledName());
        // "$.." followed by the name is a JSONPath expression that matches that key at any depth.
        path.setTextContent("$.." + vo.getFiledName());
        type.setTextContent(vo.getEtlType());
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
     * Builds an element named by typeFiled with a single name child; for example ("key", "remove")
     * gives a remove element containing name key.
     */
    private static Element createKeyBySelectValues(String tagName, String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");
        name.setTextContent(tagName);
        newField.appendChild(name);
        return newField;
    }

    /**
     * Produces the same shape as createKeyBySelectValues("key", "field").
     */
    private static Element createKey() {
        Element field = xp.createElement("field");
        Element name = xp.createElement("name");
        name.setTextContent("key");
        field.appendChild(name);
        return field;
    }

    /**
     * This one-argument overload instead yields an element of the given tag holding the text N,
     * with no name child.
     */
    private static Element createKeyBySelectValues(String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        newField.setTextContent("N");
        return newField;
    }
}
