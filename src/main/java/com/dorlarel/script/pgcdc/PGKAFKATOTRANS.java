/*
 * Writes one Kafka-reading transformation file per configured source table from a single template
 * loaded into the shared static parser. run reads the table list for one connection id and skips
 * tables whose target has no primary key. For each remaining table it sets the template's name,
 * topic, consumer group and called-file path in place, then saves a copy.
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

public class PGKAFKATOTRANS {
    /**
     * Shared template document; run overwrites the same nodes for each table before saving, so
     * each file carries that table's values.
     */
    private static XmlParser xp = new XmlParser();

    public static void run(String filename, String connectId, String fileUrl, String schema, String databaseFilter, String schemaName, String tableFilter) throws IOException, SQLException {

        // Output root, e.g. fileUrl "/out" and filename "Src" give "/out/server/src/".
        String dir = fileUrl + "/server/" + filename.toLowerCase() + "/";
        Config c = new Config("conf/config.xml");
        String fileName = c.getValue("pg_kafka_to_trans");
        xp.init(fileName);
        //查询需要迁移的表数据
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
            "where da.connect_id = '" + String.valueOf(connectId).replace("'", "''") + "'";
        // This query has no is_stop condition, so stopped tables are generated too. Values have
        // their single quotes doubled, and each optional filter applies only when non-null and
        // non-empty.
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
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String databaseName = tabRS.getString("data_name");//数据库名
            String modelName = tabRS.getString("model_name");//模式名
            String sourceTableName = tabRS.getString("source_table_name");//表名
            String strTabName = tabRS.getString("data_table_name");//表名
            // Used for the transformation name, topic, group id, called file and output file, e.g.
            // db_pub_orders.
            String transName = databaseName + "_" + modelName + "_" + sourceTableName;
            List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(strTabName, schema);
            // The primary key check only decides whether a file is written; the key columns aren't
            // used otherwise.
            List<TableFiledVo> pkList = list.stream().filter(n -> ("1".equals(n.getIsPrimaryKey()))).collect(Collectors.toList());
            if (pkList == null || pkList.isEmpty()) {
                System.out.println("【无主键2】表【" + databaseName + "." + modelName + "." + sourceTableName + "】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
            } else {
                newDir = dir + databaseName + "/" + modelName + "/ktr/";
                File file = new File(newDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                //1、替换转换名称
                Element tmp = xp.getChild(xp.root, "info");
                tmp = xp.getChild(tmp, "name");
                tmp.setTextContent(transName);

                // Topic and Kafka group.id are both "etl_" plus the transformation name, e.g.
                // etl_db_pub_orders, so each table reads its own topic under its own group.
                Element step = xp.getChild(xp.root, "step", 0);
                tmp = xp.getChild(step, "TOPIC");
                tmp.setTextContent("etl_" + transName);
                tmp = xp.getChild(step, "KAFKA");
                tmp = xp.getChild(tmp, "group.id");
                tmp.setTextContent("etl_" + transName);

                step = xp.getChild(xp.root, "step", 1);
                tmp = xp.getChild(step, "filename");
                // This is resolved at run time against the directory of the running entry, under
                // etl/<transName>.ktr.
                tmp.setTextContent("${Internal.Entry.Current.Directory}/etl/" + transName + ".ktr");

                // Saved as transName.ktr in the database/schema folder, the same file name the
                // step 1 path points to under etl/.
                xp.saveConfig(newDir + transName + ".ktr");
                long end_time = System.currentTimeMillis();
                System.out.println(strTabName + ".ktr" + " --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
            }
        }
        tabRS.close();
        System.out.println(Pub.GetTime() + " \t---->\t执行完毕!!!");
    }


}
