/*
 * Checks Kjb.createJobOutMultiple by writing a Kettle job into target/kjb-test and reading it back
 * as UTF-8 text. With a count of 0 it expects one job entry named demo, which runs etl_yiliao.kjb
 * from a subfolder and sits between START and 成功.
 */
package com.dorlarel.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class KjbTest {

    /** Start passes a count of 0 on as it is; it is one script set, like 1. */
    @Test
    public void countOfOneOrLessIsTheUnnumberedSet() throws Exception {
        File dir = new File("target/kjb-test");
        // The result is ignored, because the folder may already exist from an earlier run.
        dir.mkdirs();
        // The arguments are the folder, the entry and subfolder name, the count, the job file name
        // and the part inside etl_*.kjb.
        Kjb.createJobOutMultiple(dir.getPath(), "demo", 0, "yiliaos", "yiliao");
        String job = new String(Files.readAllBytes(new File(dir, "yiliaos.kjb").toPath()), StandardCharsets.UTF_8);
        // With limit -1 the split keeps trailing empty pieces, so the number of pieces minus one
        // counts every occurrence of the tag.
        assertEquals(1, job.split("<type>JOB</type>", -1).length - 1);
        assertTrue(job.contains("<name>demo</name>"));
        assertTrue(job.contains("<filename>${Internal.Entry.Current.Directory}/demo/etl_yiliao.kjb</filename>"));
        assertTrue(job.contains("<from>START</from><to>demo</to>"));
        assertTrue(job.contains("<from>demo</from><to>成功</to>"));
    }
}
