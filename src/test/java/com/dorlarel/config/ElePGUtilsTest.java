/*
 * Checks how ElePGUtils builds PostgreSQL select statements from hand-made column lists, and how
 * it reads column metadata of schema center from a live database. The helper vo builds a column
 * list entry, and keys turns the metadata of one table into a map from column name to its primary
 * key flag. The metadata tests need that database to be reachable and to hold the example tables.
 */
package com.dorlarel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlarel.vo.TableFiledVo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The PG side's column metadata and SQL, on the example center schema of cdc_center.
 */
public class ElePGUtilsTest {

    /**
     * Sets only the name and the type; the type alone drives getEtlType, which the type test
     * relies on.
     */
    private static TableFiledVo vo(String name, String type) {
        TableFiledVo vo = new TableFiledVo();
        vo.setFiledName(name);
        vo.setType(type);
        return vo;
    }

    /** column name -> isPrimaryKey */
    private static Map<String, String> keys(String table) throws Exception {
        // Collectors.toMap throws on a repeated key, so this needs getColumnNameForPG to return
        // each column of the table once.
        return ElePGUtils.getColumnNameForPG(table, "center").stream()
                .collect(Collectors.toMap(TableFiledVo::getFiledName, TableFiledVo::getIsPrimaryKey));
    }

    @Test
    public void tableInputSqlForPgByItsBranches() {
        List<TableFiledVo> cols = Arrays.asList(vo("id", "int4"), vo("userName", "varchar"), vo("create_time", "timestamp"));
        // Flag "0" adds no where clause even though both time columns are given; each column gets
        // the alias a, and every column after the first starts its line with a comma.
        assertEquals("select \na.id\n,a.\"userName\"\n,a.create_time\n from his.t a \n",
                ElePGUtils.getStepNewTableInputSqlForPG("t", "his", "update_time", "create_time", "0", cols, null, null));
        // Flag "1" with only a create column filters on that column, turned into text, between two
        // ? parameters.
        String createOnly = ElePGUtils.getStepNewTableInputSqlForPG("t", "his", null, "create_time", "1", cols, null, null);
        assertTrue(createOnly.endsWith(" from his.t a \n where  (TO_CHAR(create_time, 'yyyy-mm-dd hh24:mi:ss') between ? and ?) "));
        // The join text goes right after the table alias and before where, and the update range is
        // joined to the create range by or.
        String both = ElePGUtils.getStepNewTableInputSqlForPG("t", "his", "update_time", "create_time", "1", cols,
                "join his.u b on a.id = b.id", null);
        assertTrue(both.contains(" from his.t a \njoin his.u b on a.id = b.id where  (TO_CHAR(create_time"));
        assertTrue(both.endsWith(" or  (TO_CHAR(update_time, 'yyyy-mm-dd hh24:mi:ss') between ? and ?) "));
        // only the source's columns stay, matched case-sensitively; none left gives no SQL
        String kept = ElePGUtils.getStepNewTableInputSqlForPG("t", "his", null, null, "0", cols, null, Arrays.asList("id", "username"));
        assertEquals("select \na.id\n from his.t a \n", kept);
        // "ID" does not match "id", so no column is left and the result is empty even with flag
        // "1".
        assertEquals("", ElePGUtils.getStepNewTableInputSqlForPG("t", "his", null, "create_time", "1", cols, null,
                Collections.singletonList("ID")));
    }

    @Test
    public void columnDealQuotesWhatPgWouldFold() {
        // In these cases a name with an upper-case letter or a leading digit comes back in double
        // quotes, while a lower-case name with underscores stays bare.
        assertEquals("\"userName\"", ElePGUtils.columnDeal("userName"));
        assertEquals("\"ID\"", ElePGUtils.columnDeal("ID"));
        assertEquals("\"1abc\"", ElePGUtils.columnDeal("1abc"));
        assertEquals("user_name", ElePGUtils.columnDeal("user_name"));
    }

    @Test
    public void aUniqueConstraintStandsInForAMissingPrimaryKey() throws Exception {
        Map<String, String> person = keys("tb_person");
        assertEquals("1", person.get("id"));
        assertEquals("0", person.get("userName"));
        // Columns such as the cdc modify time are left out of the metadata, not just marked "0".
        assertFalse(person.containsKey("flink_cdc_modify_time"));
        Map<String, String> visit = keys("tb_visit");
        // tb_visit has no primary key, so its unique column visit_no is flagged "1" instead.
        assertEquals("1", visit.get("visit_no"));
        assertEquals("0", visit.get("fee"));
        // center_bak.tb_log, keyed on msg, is not center's
        assertFalse(keys("tb_log").containsValue("1"));
        // the whole schema at once: no fallback
        List<TableFiledVo> all = ElePGUtils.getColumnNameForPG(null, "center");
        // Read for the whole schema, the same column keeps "0".
        assertTrue(all.stream().anyMatch(v -> "tb_visit".equals(v.getTableName()) && "visit_no".equals(v.getFiledName())
                && "0".equals(v.getIsPrimaryKey())));
        // getIndex gives the unique column of tb_visit as its key list.
        assertEquals(Collections.singletonList("visit_no"), ElePGUtils.getIndex("tb_visit", "center"));
    }

    @Test
    public void etlTypeFollowsThePgTypeName() throws Exception {
        // Pairs of PG type name and expected ETL type: every int size gives Integer, both
        // timestamp forms give Timestamp, and varchar and text give String.
        String[][] cases = {{"int2", "Integer"}, {"int4", "Integer"}, {"int8", "Integer"}, {"float8", "Number"},
                {"numeric", "BigNumber"}, {"date", "Date"}, {"timestamp", "Timestamp"}, {"timestamptz", "Timestamp"},
                {"bool", "Boolean"}, {"bytea", "Binary"}, {"varchar", "String"}, {"text", "String"}};
        for (String[] c : cases) {
            // The PG type name serves as the message, so a failure names the type that was mapped
            // wrongly.
            assertEquals(c[0], c[1], vo("x", c[0]).getEtlType());
        }
        // The same mapping, applied to types read from the database for tb_order.
        Map<String, String> types = ElePGUtils.getColumnNameForPG("tb_order", "center").stream()
                .collect(Collectors.toMap(TableFiledVo::getFiledName, TableFiledVo::getEtlType));
        assertEquals("Integer", types.get("id"));
        assertEquals("BigNumber", types.get("amount"));
        assertEquals("Boolean", types.get("paid"));
        assertEquals("Timestamp", types.get("create_time"));
    }
}
