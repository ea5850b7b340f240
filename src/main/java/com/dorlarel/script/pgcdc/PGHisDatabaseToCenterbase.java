/*
 * Generates one transformation XML file for each configured source table of a PostgreSQL
 * connection. It edits a single template loaded into the shared static parser and saves a copy
 * after each table. run reads the table list from the cdc configuration tables. It loads each
 * source database's column catalogue once per database-and-schema pair and gets the target table's
 * columns through ElePGUtils. For each table it rewrites the template's name, connection,
 * parameter, input SQL and output steps in place, using the private builders for the new child
 * elements. When Constant.ALL is 1, a different template and output layout are used.
 */
package com.dorlarel.script.pgcdc;

import com.dorlarel.config.Config;
import com.dorlarel.config.ElePGUtils;
import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBPGConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.utils.StrUtil;
import com.dorlarel.vo.CloumnsVO;
import com.dorlarel.vo.ConnectVO;
import com.dorlarel.vo.TableFiledVo;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PGHisDatabaseToCenterbase {
    /**
     * Holds the template document shared by run and every element builder; run edits it in place
     * for each table, so anything one table writes stays until a later table overwrites the same
     * node.
     */
    private static XmlParser xp = new XmlParser();

    /**
     * filename names the output subfolder (lowercased), connectVO gives the source connection id
     * and credentials, schema is used to look up target tables, and each of the three filters
     * narrows the configuration query only when it is non-null and non-empty.
     */
    public static void run(String filename, ConnectVO connectVO, String fileUrl, String schema, String databaseFilter, String schemaName, String tableFilter) throws IOException, SQLException {
        // Output root, e.g. fileUrl "/out" and filename "Src" give "/out/src/"; each table's file
        // goes under database/schema/ktr below it.
        String dir = fileUrl + "/" + filename.toLowerCase() + "/";
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("pgcdc-source-center");
        // When Constant.ALL is 1 a full-load template replaces the configured one; the same check
        // later forces sysc_add to "0" and switches the output step layout.
        if (Constant.ALL != null && Objects.equals(Constant.ALL, 1)) {
            fileName = "template/pgcdc-source-center_all.xml";
        }
        // Loads the template once; every table below is written from this one document.
        xp.init(fileName);
        //查询需要迁移的表数据
        String configSql = "select" +
            "\n\tda.data_name ," +
            "\n\tmo.model_name," +
            "\n\tta.source_table_name ," +
            "\n\tta.data_table_name ," +
            "\n\tta.update_filed ," +
            "\n\tta.create_filed ," +
            "\n\tta.sysc_add," +
            "\n\tta.concat_sql " +
            "\nfrom" +
            "\n\tcdc_table_config ta" +
            "\n\tleft join cdc_model_config mo on ta.model_id = mo.id and mo.status = 1 " +
            "\n\tleft join cdc_datasource_config da on mo.data_conf_id = da.id and da.status = 1" +
            "\nwhere   ta.is_stop=0 and  da.connect_id = '" + String.valueOf(connectVO.getId()).replace("'", "''") + "'";
        // Only table rows with is_stop = 0 whose datasource belongs to this connection are
        // selected. Every value put into the query has its single quotes doubled, e.g. a'b becomes
        // a''b, and each optional filter narrows the result to one database, schema or source
        // table.
        if (!StringUtils.isNullOrEmpty(databaseFilter)) {
            configSql += " and da.data_name = '" + databaseFilter.replace("'", "''") + "'";
        }
        if (!StringUtils.isNullOrEmpty(schemaName)) {
            configSql += " and mo.model_name = '" + schemaName.replace("'", "''") + "'";
        }
        if (!StringUtils.isNullOrEmpty(tableFilter)) {
            configSql += " and ta.source_table_name = '" + tableFilter.replace("'", "''") + "'";
        }

        ResultSet tabRS = DBPGConn.getResultSet(configSql, null);
        String newDir = null;
        Element lookup = null;
        Connection conn;

        // Reads every column visible in the connected source database, not just the configured
        // tables, so one query serves all tables of that database and schema.
        String oldSql = " SELECT table_catalog,table_schema,table_name,column_name FROM information_schema.COLUMNS ";
        List<CloumnsVO> vos = null;
        // find records which database+schema pairs (lowercased concatenation) already had their
        // catalogue loaded; cloumnsMap maps lowercased database+schema+table to that table's
        // source columns and lives across all rows.
        List<String> find = new ArrayList<>();
        Map<String, List<CloumnsVO>> cloumnsMap = new HashMap<>();
        while (tabRS.next()) {
            String databaseName = tabRS.getString("data_name");//数据库名
            String modelName = tabRS.getString("model_name");//模式名
            String sourceTableName = tabRS.getString("source_table_name");//表名
            String strTabName = tabRS.getString("data_table_name");//表名
            String updateFiled = tabRS.getString("update_filed");//更新时间字段
            String createFiled = tabRS.getString("create_filed");//创建时间字段
            String syscAdd = tabRS.getString("sysc_add");//是否同步新增
            // Full-load mode turns off new-row sync for every table, which also keeps the extra
            // time parameters and the variable lookup below disabled.
            if (Constant.ALL != null && Objects.equals(Constant.ALL, 1)) {
                syscAdd = "0";
            }
            String concat_sql = tabRS.getString("concat_sql");//特殊语句
            // The catalogue query runs once per pair; later rows of the same pair reuse what
            // cloumnsMap already holds.
            if (!find.contains((databaseName + modelName).toLowerCase())) {
                conn = DBPGConn.getConnection(connectVO.getIpUrl(),
                    connectVO.getPort(),
                    databaseName,
                    modelName,
                    connectVO.getUserName(),
                    connectVO.getPassword());
                vos = new ArrayList<>();
                try (Statement stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                     ResultSet result = stat.executeQuery(oldSql)) {
                    while (result.next()) {
                        CloumnsVO clovo = new CloumnsVO();
                        clovo.setDataBaseName(result.getString("table_catalog"));
                        clovo.setTableSchema(result.getString("table_schema"));
                        clovo.setTableName(result.getString("table_name"));
                        // Grouping key, e.g. catalog "Db", schema "Pub", table "T" gives "dbpubt",
                        // the same form as the key built later from the configuration row.
                        clovo.setConName((clovo.getDataBaseName() + clovo.getTableSchema() + clovo.getTableName()).toLowerCase());
                        clovo.setColumnName(result.getString("column_name"));
                        vos.add(clovo);
                    }
                } catch (Exception e) {
                    // A failed catalogue read is only printed; the pair is still marked as loaded,
                    // so its tables continue with an empty source column list.
                    System.out.println("获取连接异常={}" + e.getMessage());
                }
                // The connection is closed whether or not the query succeeded; nothing below reads
                // from the source database.
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
                if (vos != null && vos.size() > 0) {
                    // Adds this pair's groups to the shared map; every key begins with the
                    // database name read from the catalogue.
                    cloumnsMap.putAll(vos.stream().collect(Collectors.groupingBy(CloumnsVO::getConName)));
                } else {
                    System.out.println(String.format("没有查询到列,数据库名=%s,模式名=%s,表名=%s", databaseName, modelName, sourceTableName));
                }
                find.add((databaseName + modelName).toLowerCase());
            }
            List<CloumnsVO> cloumns = null;

            long current_time = System.currentTimeMillis();
            // Columns of the target table in the given schema, each with a field name and a
            // primary-key flag.
            List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(strTabName, schema);
            if (list == null || list.size() == 0) {
                System.out.println("【数据中心】表【" + databaseName + "." + modelName + "." + sourceTableName + "】不存在");
            } else {
                // Only columns flagged "1" count as keys; with none, the insert/update lookup
                // can't be built, so the table is skipped without writing a file.
                List<TableFiledVo> pkList = list.stream().filter(n -> ("1".equals(n.getIsPrimaryKey()))).collect(Collectors.toList());
                if (pkList == null || pkList.isEmpty()) {
                    System.out.println("【无主键3】表【" + databaseName + "." + modelName + "." + sourceTableName + "】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
                    continue;
                }
                // Output folder, e.g. dir "/out/src/" with database "db" and schema "pub" gives
                // "/out/src/db/pub/ktr/".
                newDir = dir + databaseName + "/" + modelName + "/ktr/";
                File file = new File(newDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                //1、替换转换名称
                Element tmp = xp.getChild(xp.root, "info", 0);
                // Names the transformation database_schema_table, e.g. db_pub_orders.
                tmp = xp.getChild(tmp, "name");
                tmp.setTextContent(databaseName + "_" + modelName + "_" + sourceTableName);
                //2、替换connection
                tmp = xp.getChild(xp.root, "connection", 6);
                // Each child is fetched afresh from the connection element at index 6 and
                // overwritten with this connection's name, server, port and credentials and the
                // row's database.
                tmp = xp.getChild(tmp, "name");
                tmp.setTextContent(connectVO.getConnectName());
                tmp = xp.getChild(xp.root, "connection", 6);
                tmp = xp.getChild(tmp, "server");
                tmp.setTextContent(connectVO.getIpUrl());
                tmp = xp.getChild(xp.root, "connection", 6);
                tmp = xp.getChild(tmp, "port");
                tmp.setTextContent(connectVO.getPort());
                tmp = xp.getChild(xp.root, "connection", 6);
                tmp = xp.getChild(tmp, "username");
                tmp.setTextContent(connectVO.getUserName());
                tmp = xp.getChild(xp.root, "connection", 6);
                tmp = xp.getChild(tmp, "password");
                tmp.setTextContent(connectVO.getPassword());
                tmp = xp.getChild(xp.root, "connection", 6);
                tmp = xp.getChild(tmp, "database");
                tmp.setTextContent(databaseName);
                //3、重置时间参数
                Element step = xp.getChild(xp.root, "step", 0);
                tmp = xp.getChild(step, "fields");
                NodeList keys = tmp.getElementsByTagName("field");
                //删除无效的key
                for (int i = keys.getLength() - 1; i >= 0; i--) {
                    tmp.removeChild(keys.item(i));
                }
                tmp.appendChild(createTime("starttime", "${starttime}"));
                tmp.appendChild(createTime("endtime", "${endtime}"));
                //有新增字段单独获取参数
                if ("1".equals(syscAdd) && StrUtil.isNotBlank(updateFiled) && StrUtil.isNotBlank(createFiled)) {
                    // A second pair is added only when new-row sync is "1" and both timestamp
                    // columns are set: with both columns named there are four parameters, with
                    // either blank there are two.
                    tmp.appendChild(createTime("starttime1", "${starttime}"));
                    tmp.appendChild(createTime("endtime2", "${endtime}"));
                }
                //4、重置数据源sql
                step = xp.getChild(xp.root, "step", 1);
                // Step 1 is the source query. Variable substitution and the parameter lookup are
                // switched on when sync is "1" and at least one timestamp column is set. Otherwise
                // both are reset, so values from the previous table don't remain.
                tmp = xp.getChild(step, "name");
                tmp.setTextContent("表输入");
                if ("1".equals(syscAdd) && (StrUtil.isNotBlank(updateFiled) || StrUtil.isNotBlank(createFiled))) {
                    tmp = xp.getChild(step, "variables_active");
                    tmp.setTextContent("Y");
                    tmp = xp.getChild(step, "lookup");
                    tmp.setTextContent("获取参数");
                } else {
                    tmp = xp.getChild(step, "variables_active");
                    tmp.setTextContent("N");
                    tmp = xp.getChild(step, "lookup");
                    tmp.setTextContent("");
                }
                tmp = xp.getChild(step, "sql");
                //生成sql语句
                String key = (databaseName + modelName + sourceTableName).toLowerCase();
                // Same lowercased database+schema+table form as the catalogue keys, so the
                // configured table finds its source columns; a missing entry gives an empty list.
                if (cloumnsMap != null) {
                    cloumns = cloumnsMap.get(key);
                }
                if (cloumns == null) {
                    cloumns = new ArrayList<>();
                }
                // The statement is built from the source table and schema, the timestamp columns,
                // the sync flag, the target columns, the extra concat_sql text and the source
                // column names.
                String sql = ElePGUtils.getStepNewTableInputSqlForPG(sourceTableName, modelName, updateFiled, createFiled, syscAdd, list, concat_sql, cloumns.stream().map(data -> data.getColumnName()).collect(Collectors.toList()));
                // A blank statement skips the table before saving; the template edits already made
                // stay until the next table overwrites them.
                if (StrUtil.isBlank(sql)) {
                    System.out.println(String.format("没有需要生成的sql语句,数据库名=%s,模式名=%s,表名=%s", databaseName, modelName, sourceTableName));
                    continue;
                }
                tmp.setTextContent(sql);
                // Removing the entry means a later row for the same source table gets an empty
                // source column list.
                if (cloumnsMap != null) {
                    cloumnsMap.remove(key);
                }
                tmp = xp.getChild(step, "connection");
                tmp.setTextContent(connectVO.getConnectName());
                // Full-load mode writes every target column straight into the output table. Each
                // field maps the name returned by ElePGUtils.columnDeal as column to the raw
                // column name as stream field.
                if (Constant.ALL != null && Objects.equals(Constant.ALL, 1)) {
                    //4、重置目标表
                    step = xp.getChild(xp.root, "step", 2);
                    tmp = xp.getChild(step, "table");
                    tmp.setTextContent(strTabName);
                    Element fields = xp.getChild(step, "fields");
                    keys = fields.getElementsByTagName("field");
                    //删除无效的key
                    for (int i = keys.getLength() - 1; i >= 0; i--) {
                        fields.removeChild(keys.item(i));
                    }
                    for (TableFiledVo vo : list) {
                        fields.appendChild(createAllValueField(ElePGUtils.columnDeal(vo.getFiledName()), vo.getFiledName()));
                    }
                } else {
                    //4、重置目标表
                    step = xp.getChild(xp.root, "step", 2);
                    // Otherwise step 2 is an insert/update step: its lookup keys become one "="
                    // pair per primary key column, and its values become one updated entry per
                    // target column, each list cleared first.
                    tmp = xp.getChild(step, "table");
                    tmp.setTextContent(strTabName);

                    //7、重置lookup
                    lookup = xp.getChild(step, "lookup");

                    //8、重置lookup->key
                    keys = lookup.getElementsByTagName("key");
                    //删除无效的key
                    for (int i = keys.getLength() - 1; i >= 0; i--) {
                        lookup.removeChild(keys.item(i));
                    }
                    for (TableFiledVo vo : pkList) {
                        lookup.appendChild(createPkField(vo.getFiledName()));
                    }
                    //9、重置lookup->value
                    keys = lookup.getElementsByTagName("value");
                    //删除无效的key
                    for (int i = keys.getLength() - 1; i >= 0; i--) {
                        lookup.removeChild(keys.item(i));
                    }
                    for (TableFiledVo vo : list) {
                        lookup.appendChild(createValueField(vo.getFiledName()));
                    }

                    //10、重置字段选择
                    step = xp.getChild(xp.root, "step", 3);
                    //11、重置fields
                    Element fields = xp.getChild(step, "fields");
                    // Step 3 lists one field per target column followed by select_unspecified set
                    // to N; both kinds are removed first so that order holds and nothing from the
                    // previous table remains.
                    keys = fields.getElementsByTagName("field");
                    //删除无效的key
                    for (int i = keys.getLength() - 1; i >= 0; i--) {
                        fields.removeChild(keys.item(i));
                    }
                    keys = fields.getElementsByTagName("select_unspecified");
                    //删除无效的key
                    for (int i = keys.getLength() - 1; i >= 0; i--) {
                        fields.removeChild(keys.item(i));
                    }
                    for (TableFiledVo vo : list) {
                        fields.appendChild(createKeyBySelectValues(vo.getFiledName(), "field"));
                    }
                    fields.appendChild(createKeyBySelectValues("select_unspecified"));
                }
                // Saves the current state of the shared template as sourceTableName.ktr in the
                // database/schema folder; two rows with the same source table name in the same
                // folder overwrite each other's file.
                xp.saveConfig(newDir + sourceTableName + ".ktr");
                long end_time = System.currentTimeMillis();
                System.out.println(databaseName + "_" + modelName + "_" + sourceTableName + ".ktr" + "   --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
            }
        }
        tabRS.close();

    }

    /**
     * 创建一个字段节点
     *
     * @param tagName
     * @return
     */
    private static Element createKey(String tagName) {
        // Builds a field element whose name and element children both hold tagName.
        Element newField = xp.createElement("field");
        Element name = xp.createElement("name");
        Element element = xp.createElement("element");
        name.setTextContent(tagName);
        element.setTextContent(tagName);
        newField.appendChild(name);
        newField.appendChild(element);
        return newField;
    }

    //============特殊数据节点==========

    /**
     * 创建一个特殊数据节点
     *
     * @param tagName
     * @return
     */
    private static Element createKeyBySelectValues(String tagName, String typeFiled) {
        // Builds an element named typeFiled holding only a name child; run uses it with "field"
        // for each entry of step 3's field list.
        Element newField = xp.createElement(typeFiled);
        Element name = xp.createElement("name");
        name.setTextContent(tagName);
        newField.appendChild(name);
        return newField;
    }

    /**
     * Builds a typeFiled element whose column_name and stream_name both hold tagName.
     */
    private static Element createKeyByAllSelectValues(String tagName, String typeFiled) {
        Element newField = xp.createElement(typeFiled);
        Element column_name = xp.createElement("column_name");
        Element stream_name = xp.createElement("stream_name");
        column_name.setTextContent(tagName);
        stream_name.setTextContent(tagName);
        newField.appendChild(column_name);
        newField.appendChild(stream_name);
        return newField;
    }

    /**
     * 创建一个特殊数据节点
     *
     * @param typeFiled
     * @return
     */
    private static Element createKeyBySelectValues(String typeFiled) {
        // Builds an element named typeFiled whose only content is the text N; run appends it as
        // select_unspecified after step 3's fields.
        Element newField = xp.createElement(typeFiled);
        newField.setTextContent("N");
        return newField;
    }

    /**
     * 创建一个attribute节点
     *
     * @param port
     * @return
     */
    private static Element createAttribute(String port) {
        // Builds an attribute element pairing the code PORT_NUMBER with the given port, held in a
        // nested attribute child.
        Element newField = xp.createElement("attribute");
        Element code = xp.createElement("code");
        code.setTextContent("PORT_NUMBER");
        Element attribute = xp.createElement("attribute");
        attribute.setTextContent(port);
        newField.appendChild(code);
        newField.appendChild(attribute);
        return newField;
    }

    /**
     * 创建一个变量参数节点
     *
     * @param name
     * @param variableName
     * @return
     */
    public static Element createTime(String name, String variableName) {
        // Builds a String parameter field reading variableName, with length and precision -1 and
        // trimming on both sides. Format, currency, decimal and group are appended empty so the
        // field carries its full set of children. E.g. ("starttime", "${starttime}") yields a
        // field named starttime with variable ${starttime}.
        Element newField = xp.createElement("field");
        Element nameEle = xp.createElement("name");
        Element variable = xp.createElement("variable");
        Element type = xp.createElement("type");
        Element format = xp.createElement("format");
        Element currency = xp.createElement("currency");
        Element decimal = xp.createElement("decimal");
        Element group = xp.createElement("group");
        Element length = xp.createElement("length");
        Element precision = xp.createElement("precision");
        Element trim_type = xp.createElement("trim_type");
        nameEle.setTextContent(name);
        variable.setTextContent(variableName);
        type.setTextContent("String");
        length.setTextContent("-1");
        precision.setTextContent("-1");
        trim_type.setTextContent("both");
        //拼接
        newField.appendChild(nameEle);
        newField.appendChild(variable);
        newField.appendChild(type);
        newField.appendChild(format);
        newField.appendChild(currency);
        newField.appendChild(decimal);
        newField.appendChild(group);
        newField.appendChild(length);
        newField.appendChild(precision);
        newField.appendChild(trim_type);
        return newField;
    }

    /**
     * 创建一个键节点
     *
     * @param fieldName
     * @return
     */
    private static Element createPkField(String fieldName) {
        // Builds a lookup key whose name and field both hold fieldName, compared with "=", and
        // whose name2 is left empty.
        Element name = xp.createElement("name");
        Element field = xp.createElement("field");
        Element condition = xp.createElement("condition");
        Element name2 = xp.createElement("name2");
        name.setTextContent(fieldName);
        field.setTextContent(fieldName);
        condition.setTextContent("=");
        //拼接
        Element key = xp.createElement("key");
        key.appendChild(name);
        key.appendChild(field);
        key.appendChild(condition);
        key.appendChild(name2);
        return key;
    }

    /**
     * 创建一个值节点
     *
     * @param fieldName
     * @return
     */
    private static Element createValueField(String fieldName) {
        // Builds a lookup value whose name and rename both hold fieldName and whose update flag is
        // Y.
        Element name = xp.createElement("name");
        Element rename = xp.createElement("rename");
        Element update = xp.createElement("update");
        name.setTextContent(fieldName);
        rename.setTextContent(fieldName);
        update.setTextContent("Y");
        //拼接
        Element key = xp.createElement("value");
        key.appendChild(name);
        key.appendChild(rename);
        key.appendChild(update);
        return key;
    }

    /**
     * 创建一个值节点
     *
     * @param fieldName
     * @return
     */
    private static Element createAllValueField(String fieldName, String streamField) {
        // Builds an output field where column_name and stream_name can differ; run passes the name
        // from columnDeal and the raw column name.
        Element newField = xp.createElement("field");
        Element column_name = xp.createElement("column_name");
        Element stream_name = xp.createElement("stream_name");
        column_name.setTextContent(fieldName);
        stream_name.setTextContent(streamField);
        //拼接
        newField.appendChild(column_name);
        newField.appendChild(stream_name);
        return newField;
    }
}
