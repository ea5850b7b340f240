package com.dorlarel.script;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 公卫服务端: like KAFKATOTRANS, for the topics the gongwei client sends to (ETL_GONGWEI_<表名>).
 */
public class KAFKATOTRANS01 {

    public static void run(String filename, String databaseName, String fileUrl, String jobName) throws IOException, SQLException {
        KAFKATOTRANS.makeKtr(filename, databaseName, fileUrl, jobName, "ETL_GONGWEI_");
    }
}
