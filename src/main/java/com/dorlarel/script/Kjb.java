package com.dorlarel.script;

import com.dorlarel.config.Config;
import com.dorlarel.config.Pub;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.script.pgcdc.PGKjb;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Writes the jobs that run the generated transformations, from the "kjb" template: every entry is
 * linked from START and on to 成功.
 */
public class Kjb {

    private static XmlParser xp = new XmlParser();

    /**
     * client/<filename>/<dirName>/<dirName>.kjb, e.g. client/demo/yiliao/yiliao.kjb
     */
    public static void run(String filename, String databaseName, String fileUrl, String dirName) throws IOException {
        makeKjb(fileUrl + "/client/" + filename + "/" + dirName.toLowerCase() + "/", dirName.toLowerCase());
    }

    /**
     * client/<filename><cur>/<dirName>/<dirName>.kjb, e.g. client/demo2/yiliao/yiliao.kjb
     */
    public static void runMultiple(String filename, String databaseName, String fileUrl, int cur, String dirName) throws IOException {
        makeKjb(fileUrl + "/client/" + filename + cur + "/" + dirName.toLowerCase() + "/", dirName.toLowerCase());
    }

    /**
     * server/<filename>/<dirName>/<dirName>.kjb, one entry per consumer transformation
     */
    public static void runServer(String filename, String databaseName, String fileUrl, String dirName) throws IOException {
        makeKjb(fileUrl + "/server/" + filename.toLowerCase() + "/" + dirName.toLowerCase() + "/", dirName.toLowerCase());
    }

    /**
     * One TRANS entry per .ktr already in dir, in name order, so it is called before the pubktr
     * files are copied there.
     */
    private static void makeKjb(String dir, String jobName) throws IOException {
        long current_time = System.currentTimeMillis();
        Config c = new Config("conf/config.xml");
        xp.init(c.getValue("kjb"));
        xp.getChild(xp.root, "name").setTextContent(jobName);
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".ktr"));
        Arrays.sort(files);
        int i = 16;
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - ".ktr".length());
            addEntry(PGKjb.createEntry(name, name, ".", i, xp, "TRANS"), name);
            i += 74;
        }
        xp.saveConfig(dir + jobName + ".kjb");
        long end_time = System.currentTimeMillis();
        System.out.println(Pub.GetTime() + " " + jobName + ".kjb --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
    }

    /**
     * <jobDir>/<jobName>.kjb, e.g. client/yiliaos.kjb, with one JOB entry per script set's
     * etl_<dirName>.kjb: client/<filename> when count <= 1, else client/<filename>1 .. N.
     */
    public static void createJobOutMultiple(String jobDir, String filename, int count, String jobName, String dirName) throws IOException {
        Config c = new Config("conf/config.xml");
        xp.init(c.getValue("kjb"));
        xp.getChild(xp.root, "name").setTextContent(jobName);
        int i = 16;
        for (int t = 1; t <= Math.max(count, 1); t++) {
            String setName = count <= 1 ? filename : filename + t;
            addEntry(PGKjb.createEntry(setName, "etl_" + dirName.toLowerCase(), setName, i, xp, "JOB"), setName);
            i += 74;
        }
        xp.saveConfig(jobDir + "/" + jobName + ".kjb");
        System.out.println(Pub.GetTime() + " " + jobName + ".kjb --> 文件创建成功");
    }

    private static void addEntry(Element entry, String name) {
        xp.getChild(xp.root, "entries").appendChild(entry);
        Element hops = xp.getChild(xp.root, "hops");
        hops.appendChild(PGKjb.createHopFrom(name, "START", "Y", xp));
        hops.appendChild(PGKjb.createHopTo(name, "成功", xp));
    }
}
