package com.dorlarel.script;

import com.dorlarel.config.Config;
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

import org.w3c.dom.Element;

/**
 * 医疗服务端: one Kafka-consumer .ktr per table that TRANSTODATABASE writes an etl file for. The
 * consumer reads the topic the yiliao client sends to and hands each message to etl/<table>.ktr.
 */
public class KAFKATOTRANS {

    private static XmlParser xp = new XmlParser();

    public static void run(String filename, String databaseName, String fileUrl, String jobName) throws IOException, SQLException {
        makeKtr(filename, databaseName, fileUrl, jobName, "ETL_YILIAO_");
    }

    /**
     * Example: fileUrl "/out", filename "H1" and jobName "Job" give "/out/server/h1/job/"; a blank
     * jobName gives "/out/server/h1/". topicPrefix plus the upper-cased table name is both the
     * topic and the group.id.
     */
    static void makeKtr(String filename, String databaseName, String fileUrl, String jobName, String topicPrefix) throws IOException, SQLException {
        String dir;
        if (StrUtil.isNotBlank(jobName)) {
            dir = fileUrl + "/server/" + filename.toLowerCase() + "/" + jobName.toLowerCase() + "/";
        } else {
            dir = fileUrl + "/server/" + filename.toLowerCase() + "/";
        }
        File file = new File(dir);
        //如果文件夹不存在则创建
        if (!file.exists()) {
            file.mkdirs();
        }

        Config c = new Config("conf/config.xml");
        xp.init(c.getValue("kafka_to_trans"));
        ReplaceConnectionUtil.replaceSizeRowset(xp);

        // The same tables as TRANSTODATABASE and TRANSTODATABASE01, so every consumer has its etl file.
        ResultSet tabRS = DBConn.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? and  LOWER(table_name) not in(" + Constant.YILIAO_NOT_TABLE + ")", databaseName);
        while (tabRS.next()) {
            long current_time = System.currentTimeMillis();
            String strTabName = tabRS.getString(1);
            String topicName = topicPrefix.concat(strTabName.toUpperCase());

            Element tmp = xp.getChild(xp.root, "info");
            tmp = xp.getChild(tmp, "name");
            tmp.setTextContent(strTabName);

            Element step = xp.getChild(xp.root, "step", 0);
            tmp = xp.getChild(step, "TOPIC");
            tmp.setTextContent(topicName);
            tmp = xp.getChild(step, "KAFKA");
            tmp = xp.getChild(tmp, "group.id");
            tmp.setTextContent(topicName);

            step = xp.getChild(xp.root, "step", 1);
            tmp = xp.getChild(step, "filename");
            tmp.setTextContent("${Internal.Entry.Current.Directory}/etl/" + strTabName + ".ktr");

            xp.saveConfig(dir + strTabName + ".ktr");
            long end_time = System.currentTimeMillis();
            System.out.println(strTabName + ".ktr --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
        }
        tabRS.close();
        System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t 执行完毕!!!");
    }
}
