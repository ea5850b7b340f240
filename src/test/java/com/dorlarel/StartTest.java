/*
 * Drives Start.main end to end through a scripted stdin, then inspects the generated .ktr and .kjb
 * files as plain text. Each test feeds a menu choice plus its follow-up answers, ends with 15, and
 * fails if any answer was left unread. Checks look for a substring inside one named step, count a
 * tag, or test whether a file exists. Several tests rerun an option with a count of 2 to check the
 * numbered sets. Two tests call the script classes directly instead of going through the menu.
 */
package com.dorlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import com.dorlarel.constant.Constant;
import com.dorlarel.script.pgcdc.PGHisDatabaseToCenterbase;
import com.dorlarel.script.pgcdc.PGKafkajb;
import com.dorlarel.vo.ConnectVO;

import org.junit.Test;

/**
 * Each menu option through Start.main, on the example databases of db/setup.sh, with the shipped
 * conf/db.properties (file.name demo). Output lands under the project's client/, server/ and demo/.
 */
public class StartTest {

    /**
     * Runs the program with the given answers, then 15. The input hands over one line per read, as
     * a terminal does, so that every answer is seen to be read.
     */
    static void start(String... answers) throws Exception {
        // A deque lets the stream poll answers in order and lets the final check see whatever was
        // never asked for.
        Deque<String> lines = new ArrayDeque<>(Arrays.asList(answers));
        lines.add("15");
        // A bulk read returns bytes from the current line only and never runs on into the next
        // answer. A buffering reader therefore pulls one answer per fill, and any answer the
        // program never asks for stays in the deque.
        InputStream in = new InputStream() {
            byte[] line = new byte[0];
            int pos;

            @Override
            public int read(byte[] b, int off, int len) {
                // Once the current line is used up, the next answer is fetched; end of stream is
                // reported only after the deque is empty.
                if (pos == line.length) {
                    if (lines.isEmpty()) {
                        return -1;
                    }
                    // The newline is added here, so an empty answer such as a blank count becomes
                    // a lone line break.
                    line = (lines.poll() + "\n").getBytes(StandardCharsets.UTF_8);
                    pos = 0;
                }
                // Returns fewer bytes than asked when the line is shorter; for example, len 8192
                // with line "1\n" gives n = 2.
                int n = Math.min(len, line.length - pos);
                System.arraycopy(line, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                // Masking to 0..255 keeps a UTF-8 byte such as 0xE5 from coming back as a negative
                // value, which would break the single-byte read contract.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
        };
        // Restored in finally so that later tests get the real stdin back even when Start.main
        // throws.
        InputStream stdin = System.in;
        System.setIn(in);
        try {
            Start.main(new String[0]);
        } finally {
            System.setIn(stdin);
        }
        // Reached only when main returns; a leftover answer means the program stopped reading
        // before 15.
        assertTrue("not every answer was read", lines.isEmpty());
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    static boolean exists(String path) {
        return new File(path).isFile();
    }

    /** The step element whose name is stepName, as text. */
    static String step(String ktr, String stepName) {
        // Finds the first name element with exactly that text and cuts up to the following step
        // close tag. A missing name gives -1, and substring then throws, so a missing step fails
        // the test.
        int at = ktr.indexOf("<name>" + stepName + "</name>");
        return ktr.substring(at, ktr.indexOf("</step>", at));
    }

    static int count(String text, String part) {
        // With limit -1, trailing empty pieces are kept, so the piece count minus one is the
        // number of matches; for example, "a<x>b<x>" gives 3 pieces and a count of 2. quote makes
        // the tag characters literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void option1WritesTheYiliaoClientSet() throws Exception {
        // A blank count answer gives the unnumbered set under client/demo.
        start("1", "");
        String ktr = read("client/demo/yiliao/tb_patient_info.ktr");
        String sql = step(ktr, "表输入");
        // ORDER is expected backtick-quoted at the end of a select-list line, and MPI and
        // DATA_SOURCE must not be selected at all.
        assertTrue(sql.contains(",`ORDER`\n"));
        assertFalse(sql.contains("MPI"));
        assertFalse(sql.contains("DATA_SOURCE"));
        assertTrue(ktr.contains("<TOPIC>ETL_YILIAO_TB_PATIENT_INFO</TOPIC>"));
        assertTrue(step(ktr, "统计结果数据").contains("GROUP BY MEDICAL_INSTITUT_CODE, UPLOAD_TIME"));
        assertTrue(ktr.contains("<server>${ora_yl_ip}</server>"));
        // tb_org must get no file, while the no-result table checked next still gets one from its
        // own template.
        assertFalse(exists("client/demo/yiliao/tb_org.ktr"));
        // tb_dict_info is in yiliaoExistTable: its file comes from the no-result template
        assertTrue(read("client/demo/yiliao/tb_dict_info.ktr").contains("<TOPIC>tb_dict_info</TOPIC>"));
        String job = read("client/demo/yiliao/yiliao.kjb");
        // Exactly four TRANS entries are expected in the set's job, including the table with its
        // own detail template.
        assertEquals(4, count(job, "<type>TRANS</type>"));
        assertTrue(job.contains("/tb_cis_diagnosis_detail.ktr</filename>"));
        assertTrue(exists("client/demo/etl_yiliao.kjb"));
        assertTrue(exists("client/demo/yiliao/common-etl-out.ktr"));
        assertTrue(exists("client/etl_yiliao_out.kjb"));
        assertTrue(read("client/yiliaos.kjb").contains("${Internal.Entry.Current.Directory}/demo/etl_yiliao.kjb"));

        // A count of 2 writes client/demo1 and client/demo2, each using its own numbered ora_yl
        // variables. The unnumbered client/demo must be gone afterwards.
        start("1", "2");
        assertFalse(new File("client/demo").exists());
        for (int t = 1; t <= 2; t++) {
            ktr = read("client/demo" + t + "/yiliao/tb_patient_info.ktr");
            assertTrue(ktr.contains("<server>${ora_yl" + t + "_ip}</server>"));
            assertTrue(ktr.contains("<attribute>${ora_yl" + t + "_port}</attribute>"));
            assertTrue(ktr.contains("TABLE_SCHEMA = '${ora_yl" + t + "_db}'"));
            assertTrue(read("client/demo" + t + "/yiliao/tb_dict_info.ktr").contains("<database>${ora_yl" + t + "_db}</database>"));
            assertTrue(read("client/yiliaos.kjb").contains("/demo" + t + "/etl_yiliao.kjb"));
        }
    }

    @Test
    public void option2WritesTheGongweiClientSet() throws Exception {
        start("2", "");
        String ktr = read("client/demo/gongwei/tb_patient_info.ktr");
        assertTrue(ktr.contains("<TOPIC>ETL_GONGWEI_TB_PATIENT_INFO</TOPIC>"));
        // The gongwei statistics step groups by a different code column per table: ORG_ID here,
        // and ORGANIZATION_CODE for tb_blood_detail_info.
        assertTrue(step(ktr, "统计结果数据").contains("GROUP BY ORG_ID, UPLOAD_TIME"));
        assertTrue(read("client/demo/gongwei/tb_blood_detail_info.ktr").contains("GROUP BY ORGANIZATION_CODE, UPLOAD_TIME"));
        assertTrue(read("client/demo/gongwei/gongwei.kjb").contains("/tb_patient_info.ktr</filename>"));
        assertTrue(exists("client/demo/etl_gongwei.kjb"));
        assertFalse(exists("client/demo/etl_yiliao.kjb"));
        assertTrue(read("client/gongweis.kjb").contains("/demo/etl_gongwei.kjb"));

        // After a count of 2, the shared gongweis.kjb must list the numbered set's job.
        start("2", "2");
        assertTrue(read("client/demo2/gongwei/tb_patient_info.ktr").contains("<server>${ora_gw2_ip}</server>"));
        assertTrue(read("client/demo2/gongwei/tb_dict_info.ktr").contains("<username>${ora_gw2_user}</username>"));
        assertTrue(read("client/gongweis.kjb").contains("/demo2/etl_gongwei.kjb"));
    }

    @Test
    public void options3And4InOneSittingKeepTheSetsApart() throws Exception {
        start("3", "4");
        // Both options write into server/demo in one session. The second must leave no yiliao-only
        // file there, and its consumers must use the gongwei topic and group.id.
        assertFalse("yiliao files left in the gongwei set", exists("server/demo/etl/update_revise_sign.ktr"));
        String consumer = read("server/demo/tb_patient_info.ktr");
        assertTrue(consumer.contains("<TOPIC>ETL_GONGWEI_TB_PATIENT_INFO</TOPIC>"));
        assertTrue(consumer.contains("<group.id>ETL_GONGWEI_TB_PATIENT_INFO</group.id>"));
        assertTrue(consumer.contains("${Internal.Entry.Current.Directory}/etl/tb_patient_info.ktr"));
        String etl = read("server/demo/etl/tb_patient_info.ktr");
        assertTrue(etl.contains("<path>$..PATIENT_NAME</path>"));
        assertTrue(etl.contains("<column_name>PATIENT_NAME</column_name>"));
        // Unlike the yiliao etl file, the gongwei field selection step is expected not to name a
        // key field.
        assertFalse(step(etl, "字段选择").contains("<name>key</name>"));
    }

    @Test
    public void option3WritesTheYiliaoServerSet() throws Exception {
        start("3");
        assertTrue(read("server/demo/tb_patient_info.ktr").contains("<TOPIC>ETL_YILIAO_TB_PATIENT_INFO</TOPIC>"));
        String etl = read("server/demo/etl/tb_patient_info.ktr");
        // JSON input paths use the $.. form with the column name, here ORDER.
        assertTrue(step(etl, "JSON输入").contains("<path>$..ORDER</path>"));
        assertTrue(step(etl, "字段选择").contains("<remove><name>key</name></remove>"));
        assertTrue(step(etl, "表输出").contains("<table>tb_patient_info</table>"));
        assertTrue(read("server/demo/etl/tb_cis_diagnosis_detail.ktr")
                .contains("${Internal.Entry.Current.Directory}/update_revise_sign.ktr"));
        assertTrue(exists("server/demo/etl/update_revise_sign.ktr"));
        assertFalse(exists("server/demo/tb_org.ktr"));
    }

    @Test
    public void option5WritesTheYiliaoServerSetWithItsJob() throws Exception {
        start("5");
        assertTrue(exists("server/demo/yiliao/etl/tb_patient_info.ktr"));
        assertTrue(exists("server/demo/yiliao/etl/update_revise_sign.ktr"));
        String job = read("server/demo/yiliao/yiliao.kjb");
        // The server job is expected to list four TRANS entries, one per consumer file in
        // server/demo/yiliao.
        assertEquals(4, count(job, "<type>TRANS</type>"));
        assertTrue(job.contains("/tb_patient_info.ktr</filename>"));
    }

    @Test
    public void option6WritesTheGongweiServerSetWithItsJob() throws Exception {
        start("6");
        assertTrue(read("server/demo/gongwei/tb_dict_info.ktr").contains("<TOPIC>ETL_GONGWEI_TB_DICT_INFO</TOPIC>"));
        assertTrue(exists("server/demo/gongwei/etl/tb_dict_info.ktr"));
        assertEquals(4, count(read("server/demo/gongwei/gongwei.kjb"), "<type>TRANS</type>"));
    }

    @Test
    public void option7WritesTheYiliaoEndToEndSet() throws Exception {
        start("7", "");
        String ktr = read("client/demo/yiliao/tb_blood_detail_info.ktr");
        assertTrue(step(ktr, "表输出").contains("<column_name>BLOOD_TYPE</column_name>"));
        assertTrue(step(ktr, "统计结果数据").contains("GROUP BY MEDICAL_INSTITUTION_CODE, UPLOAD_TIME"));
        String detail = read("client/demo/yiliao/tb_cis_diagnosis_detail.ktr");
        // Option 7 gives tb_cis_diagnosis_detail an extra 更新修正标志 step, with update_revise_sign.ktr
        // written beside it.
        assertTrue(detail.contains("<name>更新修正标志</name>"));
        assertTrue(step(detail, "表输入").contains("DIAGNOSIS_NAME"));
        assertTrue(step(detail, "统计结果数据").contains("FROM tb_cis_diagnosis_detail"));
        assertTrue(exists("client/demo/yiliao/update_revise_sign.ktr"));
        assertTrue(read("client/demo/yiliao/tb_dict_info.ktr").contains("<table>tb_dict_info</table>"));

        start("7", "2");
        assertTrue(read("client/demo2/yiliao/tb_cis_diagnosis_detail.ktr").contains("<server>${ora_yl2_ip}</server>"));
        assertTrue(read("client/demo2/yiliao/tb_dict_info.ktr").contains("<server>${ora_yl2_ip}</server>"));
        assertTrue(exists("client/demo2/yiliao/update_revise_sign.ktr"));
    }

    @Test
    public void option8WritesTheGongweiEndToEndSet() throws Exception {
        start("8", "2");
        String ktr = read("client/demo2/gongwei/tb_cis_diagnosis_detail.ktr");
        assertTrue(ktr.contains("<server>${ora_gw2_ip}</server>"));
        assertTrue(step(ktr, "统计结果数据").contains("GROUP BY ORG_CODE, UPLOAD_TIME"));
        assertTrue(step(ktr, "字段选择").contains("<field><name>DIAGNOSIS_NAME</name></field>"));
        // The gongwei end-to-end detail file must not carry the revise-sign step that the yiliao
        // set has.
        assertFalse(ktr.contains("更新修正标志"));
        assertTrue(read("client/demo2/gongwei/tb_dict_info.ktr").contains("<server>${ora_gw2_ip}</server>"));
        assertTrue(read("client/gongweis.kjb").contains("/demo2/etl_gongwei.kjb"));
    }

    @Test
    public void option9WritesTheYiliaoEndToEndSetForThePlatformOnly() throws Exception {
        start("9", "");
        String ktr = read("client/demo/yiliao/tb_patient_info.ktr");
        assertTrue(step(ktr, "字段选择").contains("<field><name>PATIENT_NAME</name></field>"));
        // The platform-only variant writes through the pt_zk connection.
        assertTrue(step(ktr, "表输出").contains("<connection>pt_zk</connection>"));
        assertTrue(read("client/demo/yiliao/tb_cis_diagnosis_detail.ktr").contains("<name>更新修正标志</name>"));
        assertTrue(exists("client/demo/yiliao/update_revise_sign.ktr"));

        start("9", "2");
        assertTrue(read("client/demo2/yiliao/tb_cis_diagnosis_detail.ktr").contains("<password>${ora_yl2_pwd}</password>"));
    }

    @Test
    public void option10WritesTheGongweiEndToEndSetForThePlatformOnly() throws Exception {
        start("10", "");
        String ktr = read("client/demo/gongwei/tb_blood_detail_info.ktr");
        assertTrue(step(ktr, "表输出").contains("<connection>pt_zk</connection>"));
        assertTrue(step(ktr, "统计结果数据").contains("GROUP BY ORGANIZATION_CODE, UPLOAD_TIME"));
        assertTrue(exists("client/demo/etl_gongwei.kjb"));

        start("10", "2");
        // With a count of 2, client/demo1 is expected to use the ora_gw1 variables.
        assertTrue(read("client/demo1/gongwei/tb_patient_info.ktr").contains("<server>${ora_gw1_ip}</server>"));
    }

    @Test
    public void option11WritesThePgClientScripts() throws Exception {
        start("11");
        String dir = "client/demo/his_source/his/ktr/";
        // A table without a key must get no client file at all.
        assertFalse("tb_log has no key", exists(dir + "his_source_his_tb_log.ktr"));
        String person = read(dir + "his_source_his_tb_person.ktr");
        assertTrue(person.contains("<TOPIC>etl_his_source_his_tb_person</TOPIC>"));
        assertTrue(step(person, "表输入").contains("<connection>his_source</connection>"));
        // A non-incremental table keeps variables_active N, has no where clause, and has no
        // starttime1 field.
        assertTrue(step(person, "表输入").contains("<variables_active>N</variables_active>"));
        assertFalse(step(person, "表输入").contains(" where "));
        assertEquals(0, count(person, "<name>starttime1</name>"));
        assertTrue(person.contains("<database>his_source</database>"));
        // two incremental tables: each file gets its own time fields, once
        for (String table : new String[]{"tb_visit", "tb_order"}) {
            String ktr = read(dir + "his_source_his_" + table + ".ktr");
            // Each incremental table gets its starttime1 and endtime2 fields exactly once, not
            // once per incremental table.
            assertEquals(1, count(ktr, "<name>starttime1</name>"));
            assertEquals(1, count(ktr, "<name>endtime2</name>"));
            assertTrue(step(ktr, "表输入").contains("<variables_active>Y</variables_active>"));
            // The source query reads from schema his with table alias a.
            assertTrue(step(ktr, "表输入").contains("from his." + table + " a"));
        }
    }

    @Test
    public void option12WritesThePgServerScripts() throws Exception {
        start("12");
        String dir = "server/demo/his_source/his/";
        String consumer = read(dir + "ktr/his_source_his_tb_visit.ktr");
        assertTrue(consumer.contains("<group.id>etl_his_source_his_tb_visit</group.id>"));
        assertTrue(consumer.contains("${Internal.Entry.Current.Directory}/etl/his_source_his_tb_visit.ktr"));
        String etl = read(dir + "ktr/etl/his_source_his_tb_visit.ktr");
        // The etl file writes by key, and tb_visit's key is visit_no.
        assertTrue(etl.contains("<key><name>visit_no</name><field>visit_no</field>"));
        assertTrue(etl.contains("<table>tb_visit</table>"));
        // numeric amount is expected as BigNumber, the same mapping getEtlType gives for numeric.
        assertTrue(read(dir + "ktr/etl/his_source_his_tb_order.ktr").contains("<name>amount</name><path>$..amount</path><type>BigNumber</type>"));
        assertFalse(exists(dir + "ktr/etl/his_source_his_tb_log.ktr"));
        String job = read(dir + "his_source_his.kjb");
        // Three TRANS entries are expected: the three keyed tables, with tb_log left out.
        assertEquals(3, count(job, "<type>TRANS</type>"));
        assertTrue(job.contains("/ktr/his_source_his_tb_order.ktr"));
        assertTrue(read("server/demo/etl_kafka_pgcdc.kjb").contains("/his_source/his/his_source_his.kjb"));
        // a table filter that leaves the model no keyed table: its empty job still lands in its folder
        PGKafkajb.run("demo", "1", Start.path(), "center", null, null, "tb_log");
        // Rerunning with only tb_log rewrites the same job path with zero TRANS entries instead of
        // leaving the earlier three.
        assertEquals(0, count(read(dir + "his_source_his.kjb"), "<type>TRANS</type>"));
    }

    @Test
    public void option13WritesTheCenterScripts() throws Exception {
        start("13");
        String dir = "demo/his_source/his/";
        String person = read(dir + "ktr/tb_person.ktr");
        String sql = step(person, "表输入");
        // The mixed-case source column userName must be double-quoted in the select.
        assertTrue(sql.contains("a.\"userName\""));
        assertFalse("remark is not in the source", sql.contains("remark"));
        // The CDC time column named by Constant.FLINK_CDC_MODIFY_TIME must not be selected.
        assertFalse(sql.contains("flink_cdc_modify_time"));
        assertTrue(person.contains("<key><name>id</name>"));
        assertTrue(read(dir + "ktr/tb_visit.ktr").contains("<key><name>visit_no</name>"));
        // tb_order's table input takes its parameters from the 获取参数 step.
        assertTrue(step(read(dir + "ktr/tb_order.ktr"), "表输入").contains("<lookup>获取参数</lookup>"));
        assertFalse(exists(dir + "ktr/tb_log.ktr"));
        String job = read(dir + "his_source_his.kjb");
        assertEquals(3, count(job, "<type>TRANS</type>"));
        assertTrue(job.contains("${Internal.Entry.Current.Directory}/ktr/tb_visit.ktr"));
        String master = read("demo/etl_pgcdc.kjb");
        assertTrue(master.contains("/his_source/his/his_source_his.kjb"));
        // The master job must run 获取时间参数 before the model's job, and get_pgcdc_date.ktr is
        // expected beside it.
        assertTrue(master.contains("<from>获取时间参数</from><to>his_source_his_job</to>"));
        assertTrue(exists("demo/get_pgcdc_date.ktr"));
    }

    /** Full mode (pg.all=1) writes a table output instead of the insert/update. */
    @Test
    public void centerScriptsInFullMode() throws Exception {
        ConnectVO source = new ConnectVO("1", "his_source", "127.0.0.1", "5432", "kettle", "kettle");
        // Constant.ALL is static, so it is reset in finally to keep full mode from leaking into
        // other tests.
        Constant.ALL = 1;
        try {
            // Output goes under target/full, apart from the demo/ folder the menu tests write.
            PGHisDatabaseToCenterbase.run("demo", source, "target/full", "center", null, null, null);
        } finally {
            Constant.ALL = 0;
        }
        String person = read("target/full/demo/his_source/his/ktr/tb_person.ktr");
        assertTrue(step(person, "表输出").contains("<table>tb_person</table>"));
        // In full mode, the quoted column name maps to the unquoted stream name.
        assertTrue(person.contains("<field><column_name>\"userName\"</column_name><stream_name>userName</stream_name></field>"));
        assertFalse(person.contains("InsertUpdate"));
        String visit = step(read("target/full/demo/his_source/his/ktr/tb_visit.ktr"), "表输入");
        assertTrue(visit.contains("<variables_active>N</variables_active>"));
        // Full mode also drops the incremental where clause for tb_visit.
        assertFalse(visit.contains(" where "));
    }
}
