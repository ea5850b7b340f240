/*
 * Checks how EleUtils builds MySQL select statements from the table metadata of kettle_demo, and
 * runs them through DBConn to count the rows. The results depend on static fields of Constant:
 * NOTFIELD lists columns to leave out, and the comma-separated table lists choose the org column
 * that statistics group on. Each test sets those fields before its calls, and resetConstants
 * empties them again after each test.
 */
package com.dorlarel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The MySQL side's column lists and org columns, checked by running the generated SQL on the
 * example database kettle_demo.
 */
public class EleUtilsTest {

    @After
    public void resetConstants() {
        // The fields are static and shared by every test in the JVM, so without this reset one
        // test's settings would reach the next.
        Constant.NOTFIELD = new ArrayList<>();
        Constant.NEEDMEDICALINSTITUTIONCODE = "";
        Constant.NEEDGONGWEIORGANIZATIONCODE = "";
        Constant.NEEDGONGWEIMEDICALINSTITUTCODE = "";
        Constant.NEEDGONGWEIORGCODE = "";
    }

    /** Runs sql with every ? bound to the same day, and returns the number of rows. */
    private static int rows(String sql) throws Exception {
        // Each ? is swapped for a quoted date in the text itself, so the statement runs without
        // bind parameters.
        ResultSet rs = DBConn.getResultSet(sql.replace("?", "'2024-01-01'"));
        int n = 0;
        while (rs.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void columnListLeavesOutMpiAndNotFieldAndQuotesKeywords() throws Exception {
        // The entry is lower case but still drops the column DATA_SOURCE, so names are compared
        // without regard to case.
        Constant.NOTFIELD = Arrays.asList("data_source");
        assertEquals(Arrays.asList("ID", "MEDICAL_INSTITUT_CODE", "ORG_ID", "PATIENT_NAME", "ORDER", "UPLOAD_TIME", "ISZK"),
                EleUtils.getColumnName("tb_patient_info", "kettle_demo", "order"));
        String sql = EleUtils.getStepNewTableInputSql("tb_patient_info", "kettle_demo", "Order");
        // Besides the columns, the statement keeps only rows with ISZK = 1 and filters UPLOAD_TIME
        // by day between two ? parameters.
        assertEquals("select \nID\n,MEDICAL_INSTITUT_CODE\n,ORG_ID\n,PATIENT_NAME\n,`ORDER`\n,UPLOAD_TIME\n,ISZK\n"
                + "from tb_patient_info\nwhere  ISZK= 1 \nand date_format(UPLOAD_TIME, '%Y-%m-%d' ) between ? and ?", sql);
        // The example data holds one such row on that day.
        assertEquals(1, rows(sql));

        Constant.NOTFIELD = new ArrayList<>();
        // With NOTFIELD empty, DATA_SOURCE comes back, and a null third argument quotes no column.
        sql = EleUtils.getStepNewTableInputSql("tb_patient_info", "kettle_demo", null);
        assertTrue(sql.contains("\n,ORDER\n,DATA_SOURCE\n"));

        // the first column is filtered and quoted like the others
        assertTrue(EleUtils.getStepNewTableInputSql("tb_patient_info", "kettle_demo", "id").startsWith("select \n`ID`\n,MEDICAL_INSTITUT_CODE\n"));
        // getStepTableInputSql quotes the first column the same way.
        assertTrue(EleUtils.getStepTableInputSql("tb_patient_info", "kettle_demo", "id").startsWith("select \n`ID`\n,MEDICAL_INSTITUT_CODE\n"));
        // Once ID is dropped, the list starts at the next column with no leading comma.
        Constant.NOTFIELD = Arrays.asList("id");
        assertTrue(EleUtils.getStepNewTableInputSql("tb_patient_info", "kettle_demo", null).startsWith("select \nMEDICAL_INSTITUT_CODE\n,ORG_ID\n"));
    }

    @Test
    public void yiliaoStatisticsGroupOnTheListedOrgColumn() throws Exception {
        // The list is lower case, yet the upper-case table name below still matches it.
        Constant.NEEDMEDICALINSTITUTIONCODE = "tb_x,tb_blood_detail_info";
        String sql = EleUtils.getNewClientTableInputSql("TB_BLOOD_DETAIL_INFO", "kettle_demo");
        assertTrue(sql.contains("SELECT MEDICAL_INSTITUTION_CODE AS ORG_CODE"));
        assertEquals(1, rows(EleUtils.getNewClientTableInputSql("tb_blood_detail_info", "kettle_demo")));
        // A table that is not listed groups on MEDICAL_INSTITUT_CODE.
        assertTrue(EleUtils.getNewClientTableInputSql("tb_patient_info", "kettle_demo").contains("SELECT MEDICAL_INSTITUT_CODE AS ORG_CODE"));
        Constant.NEEDMEDICALINSTITUTIONCODE = "";
        // With the list empty, tb_patient_info gives one row for each of its two organisations on
        // the day.
        assertEquals(2, rows(EleUtils.getNewClientTableInputSql("tb_patient_info", "kettle_demo")));
    }

    @Test
    public void gongweiStatisticsTakeTheFirstListThatNamesTheTable() throws Exception {
        // The blood table is in all three lists and tb_dict_info in the last two, so the cases
        // show the lists are tried in this order.
        Constant.NEEDGONGWEIORGANIZATIONCODE = "tb_blood_detail_info";
        Constant.NEEDGONGWEIMEDICALINSTITUTCODE = "tb_blood_detail_info,tb_dict_info";
        Constant.NEEDGONGWEIORGCODE = "tb_blood_detail_info,tb_dict_info,tb_cis_diagnosis_detail";
        // table, org column, organisations with rows on the day
        String[][] cases = {{"tb_blood_detail_info", "ORGANIZATION_CODE", "1"}, {"tb_dict_info", "MEDICAL_INSTITUT_CODE", "1"},
                {"tb_cis_diagnosis_detail", "ORG_CODE", "1"}, {"tb_patient_info", "ORG_ID", "2"}};
        for (String[] c : cases) {
            String sql = EleUtils.getNewGWClientTableInputSql(c[0], "kettle_demo");
            // Grouping on the org column and UPLOAD_TIME gives one row for each organisation with
            // data on the day.
            assertTrue(c[0], sql.contains("GROUP BY " + c[1] + ", UPLOAD_TIME"));
            assertEquals(c[0], Integer.parseInt(c[2]), rows(sql));
        }
    }
}
