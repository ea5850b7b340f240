/*
 * Runs a console menu that generates script sets (.ktr and .kjb files) under the JVM working
 * directory. main loads conf/db.properties once, then for each chosen option copies the non-blank
 * settings into the static fields of Constant, clears the client or server output folder, and
 * calls the generator classes for that option. Each call gets the file name, database name, output
 * root and the yiliao or gongwei label. For client options the copy helpers then place template
 * files from pubktr into each generated set and into the shared job folder. One Scanner on
 * standard input serves both the menu and countString, so countString must run right after a
 * nextInt.
 */
package com.dorlarel;

import com.dorlarel.config.FileUtils;
import com.dorlarel.constant.Constant;
import com.dorlarel.script.KAFKATOTRANS;
import com.dorlarel.script.KAFKATOTRANS01;
import com.dorlarel.script.Kjb;
import com.dorlarel.script.NewGWClientToKafka;
import com.dorlarel.script.NewGWClientToKafka_NORESULT;
import com.dorlarel.script.NewYLClientToKafka;
import com.dorlarel.script.NewYLClientToKafka_NORESULT;
import com.dorlarel.script.TRANSTODATABASE;
import com.dorlarel.script.TRANSTODATABASE01;
import com.dorlarel.script.pgcdc.PGHisDatabaseClientToKafka;
import com.dorlarel.script.pgcdc.PGHisDatabaseToCenterbase;
import com.dorlarel.script.pgcdc.PGKAFKATOTRANS;
import com.dorlarel.script.pgcdc.PGKafkajb;
import com.dorlarel.script.pgcdc.PGKjb;
import com.dorlarel.script.pgcdc.PGTRANSTODATABASE;
import com.dorlarel.utils.StrUtil;
import com.dorlarel.vo.ConnectVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

public class Start {
    /**
     * Label for medical-side generation; the copy helpers use it as the subfolder that receives
     * common-etl-out.ktr, and with "s" appended it names the outer job built by
     * Kjb.createJobOutMultiple.
     */
    public static final String YILIANAME = "yiliao";
    /**
     * Label for the gongwei side, used exactly as YILIANAME is but with the gongwei generators and
     * copy helpers.
     */
    public static final String GWNAME = "gongwei";
    /**
     * Template names skipped when copying medical sets: the revise-sign template, which
     * copyUpdateReviseSign places on its own, and the two gongwei job files.
     */
    public static final List<String> NOTCOPYYL = Arrays.asList("update_revise_sign.ktr", "etl_gongwei_out.kjb","etl_gongwei.kjb");
    /**
     * Mirror of NOTCOPYYL for gongwei sets: skips the revise-sign template and the two yiliao job
     * files, so etl_gongwei.kjb still gets copied.
     */
    public static final List<String> NOTCOPYGW = Arrays.asList( "update_revise_sign.ktr", "etl_yiliao_out.kjb","etl_yiliao.kjb");

    // 菜单选项与脚本数量都从这一个 Scanner 读
    private static Scanner scanner;

    /**
     * Reads the first choice before the loop. Every handled option ends by setting i to 20, which
     * has no case, so the next pass falls into default; default reprints the menu and reads a new
     * choice. Only entering 15 at one of those prompts leaves the loop.
     */
    public static void main(String[] args) throws IOException, SQLException {
        Properties props = new Properties();// 读取conf目录下的properties属性文件
        // Relative path, so it is resolved against the directory the program is started from, the
        // same directory path() returns.
        FileInputStream in = new FileInputStream("conf/db.properties");
        props.load(in);
        in.close();
        // file.name is required: if the key is missing, getProperty returns null and toLowerCase
        // throws before the menu appears.
        String fileName = props.getProperty("file.name").toLowerCase();
        String keyWord = props.getProperty("keyWord");
        String gongweiNotTable = props.getProperty("gongweiNotTable");
        String yiliaoNotTable = props.getProperty("yiliaoNotTable");
        String sizeRowset = props.getProperty("size_rowset");
        String needmedicalInstitutionCode = props.getProperty("needmedicalInstitutionCode");
        String needGongweimedicalInstitutCode = props.getProperty("needGongweimedicalInstitutCode");
        String needGongweiorgCode = props.getProperty("needGongweiorgCode");
        String needgongweiorganizationCode = props.getProperty("needgongweiorganizationCode");
        String notField = props.getProperty("notField");
        String gongweiExistTable = props.getProperty("gongweiExistTable");
        String yiliaoExistTable = props.getProperty("yiliaoExistTable");
        String databaseName = props.getProperty("database.name");
        // PG CDC: 源库连接, 中心库模式, 可选的库/模式/表过滤(空为全部), 全量模式开关
        ConnectVO connectVO = new ConnectVO(props.getProperty("pg.source.id"), props.getProperty("pg.source.name"),
                props.getProperty("pg.source.ip"), props.getProperty("pg.source.port"),
                props.getProperty("pg.source.user"), props.getProperty("pg.source.password"));
        String centerSchema = props.getProperty("pg.center.schema");
        String pgDatabase = props.getProperty("pg.database");
        String pgSchema = props.getProperty("pg.schema");
        String pgTable = props.getProperty("pg.table");
        // Kept as text here and parsed into Constant.ALL inside the loop only when non-blank.
        String pgAll = props.getProperty("pg.all");
        String source = System.getProperty("user.dir") + "/pubktr/";//工作目录，下面放的是生成脚本所需ktr
        // Number of script sets for the current client option; countString overwrites it for
        // options 1, 2 and 7 to 10.
        int count = 0;
        System.out.println("菜单选项:");
        System.out.println("1:医疗前置机脚本       2:公卫前置机脚本");
        System.out.println("3:医疗服务端脚本       4:公卫服务端脚本");
        System.out.println("5:医疗服务端脚本(含job)     6:公卫服务端脚本(含job)");
        System.out.println("7:医疗端对端脚本(有前缀机质控和平台质控)     8:公卫端对端脚本(有前缀机质控和平台质控) ");
        System.out.println("9:医疗端对端脚本(只有平台质控库)     10:公卫端对端脚本(只有平台质控库)");
        System.out.println("11:PG前置机脚本       12:PG服务端脚本       13:PG中心库脚本");
        System.out.println("15:退出");

        scanner = new Scanner(System.in);
        System.out.println("请输入菜单选项:");
        // nextInt leaves the end of this line unread; countString consumes that remainder before
        // reading the count line.
        int i = scanner.nextInt();
        // Output root for every generator call; default refreshes it before each new option other
        // than 15.
        String fileurl = path();
        while (i != 15) {
            // Constant fields are overwritten only when the property is non-blank, so a blank or
            // missing key keeps whatever value Constant already holds. These assignments repeat on
            // every pass with the same values.
            if (StrUtil.isNotBlank(gongweiNotTable)) {
                Constant.GONGWEI_NOT_TABLE = gongweiNotTable.toLowerCase();
            }
            // keyWord is a local variable, not a Constant field, and is passed straight to the
            // client and server generators.
            if (StrUtil.isNotBlank(keyWord)) {
                keyWord = keyWord.toLowerCase();
            }

            if (StrUtil.isNotBlank(yiliaoNotTable)) {
                Constant.YILIAO_NOT_TABLE = yiliaoNotTable.toLowerCase();
            }

            if (StrUtil.isNotBlank(sizeRowset)) {
                Constant.SIZE_ROWSET = sizeRowset;
            }
            if (StrUtil.isNotBlank(needmedicalInstitutionCode)) {
                Constant.NEEDMEDICALINSTITUTIONCODE = needmedicalInstitutionCode.toLowerCase();
            }
            if (StrUtil.isNotBlank(needGongweimedicalInstitutCode)) {
                Constant.NEEDGONGWEIMEDICALINSTITUTCODE = needGongweimedicalInstitutCode.toLowerCase();
            }
            if (StrUtil.isNotBlank(needGongweiorgCode)) {
                Constant.NEEDGONGWEIORGCODE = needGongweiorgCode.toLowerCase();
            }
            if (StrUtil.isNotBlank(needgongweiorganizationCode)) {
                Constant.NEEDGONGWEIORGANIZATIONCODE = needgongweiorganizationCode.toLowerCase();
            }
            if (StrUtil.isNotBlank(notField)) {
                // Split on commas without trimming, so "A,b" gives ["a","b"], while "a, b" keeps
                // the space in " b".
                Constant.NOTFIELD = Arrays.asList(notField.toLowerCase().split(","));
            }
            if (StrUtil.isNotBlank(gongweiExistTable)) {
                Constant.GONGWEI_EXIST_TABLE =gongweiExistTable.toLowerCase();
            }
            if (StrUtil.isNotBlank(yiliaoExistTable)) {
                Constant.YILIAO_EXIST_TABLE = yiliaoExistTable.toLowerCase();
            }
            if (StrUtil.isNotBlank(pgAll)) {
                // Trimmed before parsing, so " 1 " gives 1; any non-integer text throws
                // NumberFormatException out of main.
                Constant.ALL = Integer.valueOf(pgAll.trim());
            }

            switch (i) {
                case 1://医疗前置机
                    // Asked before the folder is cleared, so a bad count stops the run with the
                    // previous output still in place.
                    count = countString();
                    String jobDir = fileurl + "/client/";
                    // Empties the client folder but keeps the folder itself (see deleteDir), so
                    // earlier sets do not mix with the new ones.
                    deleteDir(jobDir);
                    // Zero, negative and one all take this branch and produce a single unnumbered
                    // set. The raw count still goes to createJobOutMultiple below.
                    if (count <= 1) {
                        String target = fileurl + "/client/" + fileName;
                        NewYLClientToKafka.run(fileName, databaseName, fileurl, YILIANAME, keyWord);
                        NewYLClientToKafka_NORESULT.run(fileName, databaseName, fileurl, YILIANAME, keyWord);
                        Kjb.run(fileName, databaseName, fileurl,YILIANAME);
                        copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                    } else {
                        // Numbered sets: with fileName "his" and count 3 the targets are
                        // client/his1, client/his2 and client/his3, and t is passed to each
                        // runMultiple call.
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始-------");
                            String target = fileurl + "/client/" + fileName + t;
                            NewYLClientToKafka.runMultiple(fileName, databaseName, fileurl, t, YILIANAME, keyWord);
                            NewYLClientToKafka_NORESULT.runMultiple(fileName, databaseName, fileurl, t, YILIANAME, keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t,YILIANAME);
                            // jobDir is the same for every t, so the job-level templates are
                            // copied to one client folder on each pass, while the set templates go
                            // to that pass's numbered target.
                            copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    // Runs once after all sets, in both branches, to build the outer job in
                    // client/ for count sets under the label "yiliaos".
                    Kjb.createJobOutMultiple(jobDir, fileName, count,YILIANAME+"s",YILIANAME);
                    // Forces the next pass into default, which asks for the next option.
                    i = 20;
                    break;
                case 2://公卫前置机
                    // Same flow as option 1, but with the gongwei generators, the gongwei label
                    // and copyGongweiOutJob.
                    count = countString();
                    jobDir = fileurl + "/client/";
                    deleteDir(jobDir);
                    if (count <= 1) {
                        String target = fileurl + "/client/" + fileName;
                        NewGWClientToKafka.run(fileName, databaseName, fileurl, GWNAME, keyWord);
                        NewGWClientToKafka_NORESULT.run(fileName, databaseName, fileurl,GWNAME, keyWord);
                        Kjb.run(fileName, databaseName, fileurl,GWNAME);
                        copyGongweiOutJob(source, target, jobDir,GWNAME);
                    } else {
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始--------");
                            String target = fileurl + "/client/" + fileName + t;
                            NewGWClientToKafka.runMultiple(fileName, databaseName, fileurl, t, GWNAME, keyWord);
                            NewGWClientToKafka_NORESULT.runMultiple(fileName, databaseName, fileurl, t,GWNAME, keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t,GWNAME);
                            copyGongweiOutJob(source, target, jobDir,GWNAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    Kjb.createJobOutMultiple(jobDir, fileName, count,GWNAME+"s",GWNAME);
                    i = 20;
                    break;
                case 3://医疗服务端
                    // Only used to place update_revise_sign.ktr: with root /work and fileName
                    // "his" it copies to /work/server/his/etl.
                    String target = fileurl + "/server/" + fileName + "/etl";
                    deleteDir(fileurl + "/server");
                    // A null label here, against YILIANAME in option 5, selects the server layout
                    // without the label folder and without a job.
                    KAFKATOTRANS.run(fileName, databaseName, fileurl,null);
                    TRANSTODATABASE.run(fileName, databaseName, fileurl, keyWord,null);
                    copyUpdateReviseSign(source, target);
                    i = 20;
                    break;
                case 4://公卫服务端
                    // The gongwei server options copy no revise-sign template, unlike options 3
                    // and 5.
                    deleteDir(fileurl + "/server");
                    KAFKATOTRANS01.run(fileName, databaseName, fileurl,null);
                    TRANSTODATABASE01.run(fileName, databaseName, fileurl, keyWord,null);
                    i = 20;
                    break;
                case 5://医疗服务端带JOB
                    // The label folder sits between fileName and etl, e.g.
                    // /work/server/his/yiliao/etl.
                    target = fileurl + "/server/" + fileName +"/"+YILIANAME+ "/etl";
                    deleteDir(fileurl + "/server");
                    KAFKATOTRANS.run(fileName, databaseName, fileurl,YILIANAME);
                    TRANSTODATABASE.run(fileName, databaseName, fileurl, keyWord,YILIANAME);
                    // Only the "with job" options add Kjb.runServer after the two generators.
                    Kjb.runServer(fileName, databaseName, fileurl,YILIANAME);
                    copyUpdateReviseSign(source, target);
                    i = 20;
                    break;
                case 6://公卫服务端带JOB
                    deleteDir(fileurl + "/server");
                    KAFKATOTRANS01.run(fileName, databaseName, fileurl,GWNAME);
                    TRANSTODATABASE01.run(fileName, databaseName, fileurl, keyWord,GWNAME);
                    Kjb.runServer(fileName, databaseName, fileurl,GWNAME);
                    i = 20;
                    break;
                case 7://医疗端对端
                    count = countString();
                    jobDir = fileurl + "/client/";
                    // Same folder as jobDir without the trailing slash; deleteDir treats both
                    // spellings the same.
                    deleteDir(fileurl + "/client");
                    if (count <= 1) {
                        target = fileurl + "/client/" + fileName;
                        NewYLClientToKafka.runEndToEnd(fileName, databaseName, fileurl, YILIANAME, keyWord);
                        NewYLClientToKafka_NORESULT.runEndToEnd(fileName, databaseName, fileurl,YILIANAME , keyWord);
                        Kjb.run(fileName, databaseName, fileurl,YILIANAME);
                        // End-to-end medical sets also get the revise-sign template in the label
                        // folder, e.g. /work/client/his/yiliao/update_revise_sign.ktr.
                        copyUpdateReviseSign(source, target.concat("/").concat(YILIANAME));
                        copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                    } else {
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始-------");
                            target = fileurl + "/client/" + fileName + t;
                            NewYLClientToKafka.runEndToEndMultiple(fileName, databaseName, fileurl, t,YILIANAME, keyWord);
                            NewYLClientToKafka_NORESULT.runEndToEndMultiple(fileName, databaseName, fileurl, t,YILIANAME, keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t,YILIANAME);
                            copyUpdateReviseSign(source, target.concat("/").concat(YILIANAME));
                            copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    Kjb.createJobOutMultiple(jobDir, fileName, count, YILIANAME+"s",YILIANAME);
                    i = 20;
                    break;
                case 8://公卫端对端
                    count = countString();
                    jobDir = fileurl + "/client/";
                    deleteDir(fileurl + "/client");
                    if (count <= 1) {
                        target = fileurl + "/client/" + fileName;
                        // Gongwei end-to-end sets get no revise-sign template; the copy step is
                        // copyGongweiOutJob alone.
                        NewGWClientToKafka.runEndToEnd(fileName, databaseName, fileurl,GWNAME, keyWord);
                        NewGWClientToKafka_NORESULT.runEndToEnd(fileName, databaseName, fileurl, GWNAME, keyWord);
                        Kjb.run(fileName, databaseName, fileurl, GWNAME);
                        copyGongweiOutJob(source,target,jobDir,GWNAME);
                    } else {
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始--------");
                            target = fileurl + "/client/" + fileName + t;
                            NewGWClientToKafka.runEndToEndMultiple(fileName, databaseName, fileurl, t, GWNAME, keyWord);
                            NewGWClientToKafka_NORESULT.runEndToEndMultiple(fileName, databaseName, fileurl, t,GWNAME, keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t, GWNAME);
                            copyGongweiOutJob(source,target,jobDir,GWNAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    Kjb.createJobOutMultiple(jobDir, fileName, count, GWNAME+"s",GWNAME);
                    i = 20;
                    break;
                case 9:// 医疗端对端 (只有平台质控)
                    count = countString();
                    jobDir = fileurl + "/client/";
                    deleteDir(fileurl + "/client");
                    if (count <= 1) {
                        target = fileurl + "/client/" + fileName;
                        // Differs from option 7 only in the main generator's OneZk variant; the
                        // NORESULT generator, job and copies are the same calls as in option 7.
                        NewYLClientToKafka.runEndToEndOneZk(fileName, databaseName, fileurl,  YILIANAME, keyWord);
                        NewYLClientToKafka_NORESULT.runEndToEnd(fileName, databaseName, fileurl, YILIANAME, keyWord);
                        Kjb.run(fileName, databaseName, fileurl,YILIANAME);
                        copyUpdateReviseSign(source, target.concat("/").concat(YILIANAME));
                        copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                    } else {
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始-------");
                            target = fileurl + "/client/" + fileName + t;
                            NewYLClientToKafka.runEndToEndMultipleOneZk(fileName, databaseName, fileurl, t, YILIANAME, keyWord);
                            NewYLClientToKafka_NORESULT.runEndToEndMultiple(fileName, databaseName, fileurl, t, YILIANAME,keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t,YILIANAME);
                            copyUpdateReviseSign(source, target.concat("/").concat(YILIANAME));
                            copyYiliaoOutJob(source, target, jobDir,YILIANAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    Kjb.createJobOutMultiple(jobDir, fileName, count, YILIANAME+"s",YILIANAME);
                    i = 20;
                    break;
                case 10://公卫端对端 (只有平台质控)
                    count = countString();
                    jobDir = fileurl + "/client/";
                    deleteDir(fileurl + "/client");
                    if (count <= 1) {
                        target = fileurl + "/client/" + fileName;
                        // Gongwei counterpart of option 9: the OneZk variant for the main
                        // generator and the plain end-to-end call for NORESULT.
                        NewGWClientToKafka.runEndToEndOneZk(fileName, databaseName, fileurl,GWNAME, keyWord);
                        NewGWClientToKafka_NORESULT.runEndToEnd(fileName, databaseName, fileurl,GWNAME, keyWord);
                        Kjb.run(fileName, databaseName, fileurl,GWNAME);
                        copyGongweiOutJob(source, target, jobDir,GWNAME);
                    } else {
                        for (int t = 1; t <= count; t++) {
                            System.out.println("--------生成脚本次数 " + t + " 开始--------");
                            target = fileurl + "/client/" + fileName + t;
                            NewGWClientToKafka.runEndToEndMultipleOneZk(fileName, databaseName, fileurl, t, GWNAME, keyWord);
                            NewGWClientToKafka_NORESULT.runEndToEndMultiple(fileName, databaseName, fileurl, t,GWNAME, keyWord);
                            Kjb.runMultiple(fileName, databaseName, fileurl, t,GWNAME);
                            copyGongweiOutJob(source, target, jobDir,GWNAME);
                            System.out.println("--------生成脚本次数 " + t + " 结束--------");
                        }
                    }
                    Kjb.createJobOutMultiple(jobDir, fileName, count, GWNAME+"s",GWNAME);
                    i = 20;
                    break;
                case 11://PG前置机
                    // PG options ask for no count; each produces a single set.
                    deleteDir(fileurl + "/client");
                    // Only the PG client generator and PGHisDatabaseToCenterbase receive the full
                    // connection; the server and job generators get just its id.
                    PGHisDatabaseClientToKafka.run(fileName, connectVO, fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    i = 20;
                    break;
                case 12://PG服务端
                    deleteDir(fileurl + "/server");
                    // The server side runs three generators in order after the server folder is
                    // cleared: the trans stage, the database stage, then the job.
                    PGKAFKATOTRANS.run(fileName, connectVO.getId(), fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    PGTRANSTODATABASE.run(fileName, connectVO.getId(), fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    PGKafkajb.run(fileName, connectVO.getId(), fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    i = 20;
                    break;
                case 13://PG中心库
                    // Writes to <fileName>/ under the working directory, which is not cleared
                    // first: it sits beside the project's own folders.
                    PGHisDatabaseToCenterbase.run(fileName, connectVO, fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    // The job generator for the center-base option runs after the center-base
                    // generator, with the same filters.
                    PGKjb.run(fileName, connectVO.getId(), fileurl, centerSchema, pgDatabase, pgSchema, pgTable);
                    i = 20;
                    break;
                // Reached both for option numbers with no case and for the i = 20 that every
                // handled option leaves behind.
                default:
                    System.out.println("菜单选项:");
                    System.out.println("1:医疗前置机脚本       2:公卫前置机脚本");
                    System.out.println("3:医疗服务端脚本       4:公卫服务端脚本");
                    System.out.println("5:医疗服务端脚本（含job）       6:公卫服务端脚本(含job)");
                    System.out.println("7:医疗端对端脚本(有前缀机质控和平台质控)     8:公卫端对端脚本(有前缀机质控和平台质控) ");
                    System.out.println("9:医疗端对端脚本(只有平台质控库)     10:公卫端对端脚本(只有平台质控库)");
                    System.out.println("11:PG前置机脚本       12:PG服务端脚本       13:PG中心库脚本");
                    System.out.println("15:退出");
                    System.out.println("请输入菜单选项:");
                    // Same shared Scanner, so a following countString again consumes the rest of
                    // this line first.
                    i = scanner.nextInt();
                    // When 15 is entered the loop condition ends the run and the root is not read
                    // again.
                    if(i!=15){
                        fileurl = path();
                    }
                    break;
            }
        }

    }


    /**
     * Removes everything below dir but leaves dir itself when it is a directory. A plain file is
     * deleted, and a path that does not exist changes nothing.
     */
    public static void deleteDir(String dir) {
        try {
            File file = new File(dir);
            if (file != null) {
                if (file.isDirectory()) {
                    String[] children = file.list();
                    //递归删除目录中的子目录下
                    for (int i = 0; i < children.length; i++) {
                        String finame = dir + "/" + children[i];
                        File file1 = new File(finame);
                        if (file1.isDirectory()) {
                            deleteDir(finame);
                        } else {
                            file1.delete();
                        }
                        // For files this finds nothing, since they were deleted above; it matters
                        // for subdirectories, which the recursive call only empties.
                        if (file1.exists()) {
                            file1.delete();
                        }
                    }
                } else {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制文件
     *
     * @param source 复制目录
     * @param target 目标目录
     */
    public static void copyYiliao(String source, String target, String fileName) throws IOException {
        //列出某个文件夹中的文件
        File[] file = new File(source).listFiles();
        //循环复制目录下的文件
        for (int i = 0; i < file.length; i++) {
            //如果是文件
            if (file[i].isFile() && !NOTCOPYYL.contains(file[i].getName())) {
                // common-etl-out.ktr goes into a subfolder named by the lowercased fileName
                // argument; every other non-excluded file goes directly into target.
                if ("common-etl-out.ktr".equals(file[i].getName())) {//医疗复制无结果集导出ktr
                    FileUtils.copyFile(file[i], new File(target + "/" + fileName.toLowerCase() + "/" + file[i].getName()));
                } else {
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }

        }
    }

    /**
     * Like copyYiliao, but routes two names differently: the outer job file goes only to jobDir,
     * and the date transformation goes to both jobDir and target. source must be an existing
     * directory, since the length of the listFiles result is read directly.
     */
    public static void copyYiliaoOutJob(String source, String target, String jobDir,String fileName) throws IOException {
        //列出某个文件夹中的文件
        File[] file = new File(source).listFiles();
        //循环复制目录下的文件
        for (int i = 0; i < file.length; i++) {
            //如果是文件
            if (file[i].isFile() && !NOTCOPYYL.contains(file[i].getName())) {

                // main passes YILIANAME as fileName, so this lands in
                // <target>/yiliao/common-etl-out.ktr.
                if ("common-etl-out.ktr".equals(file[i].getName())) {//医疗复制无结果集导出ktr
                    FileUtils.copyFile(file[i], new File(target + "/" + fileName.toLowerCase() + "/" + file[i].getName()));
                } else if ("etl_yiliao_out.kjb".equals(file[i].getName())) {
                    FileUtils.copyFile(file[i], new File(jobDir + "/" + file[i].getName()));
                } else if ("get_etl_yiliao_date.ktr".equals(file[i].getName())) {
                    FileUtils.copyFile(file[i], new File(jobDir + "/" + file[i].getName()));
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                } else {
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }

        }
    }

    /**
     * Gongwei counterpart of copyYiliao: it skips NOTCOPYGW names and puts common-etl-out.ktr in
     * the lowercased fileName subfolder.
     */
    public static void copyGongwei(String source, String target, String fileName) throws IOException {
        File[] file = new File(source).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile() && !NOTCOPYGW.contains(file[i].getName())) {
                if ("common-etl-out.ktr".equals(file[i].getName())) {//公卫复制无结果集导出ktr
                    FileUtils.copyFile(file[i], new File(target + "/" + fileName.toLowerCase() + "/" + file[i].getName()));
                } else {
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }

        }
    }

    /**
     * Gongwei counterpart of copyYiliaoOutJob, with the same three-way routing between target and
     * jobDir.
     */
    public static void copyGongweiOutJob(String source, String target, String jobDir,String fileName) throws IOException {
        //列出某个目录下的文件
        File[] file = new File(source).listFiles();
        //循环复制目录中的文件
        for (int i = 0; i < file.length; i++) {
            //复制文件
            if (file[i].isFile() && !NOTCOPYGW.contains(file[i].getName())) {
                if ("common-etl-out.ktr".equals(file[i].getName())) {//公卫复制无结果集导出ktr
                    FileUtils.copyFile(file[i], new File(target + "/" + fileName.toLowerCase() + "/" + file[i].getName()));
                }else if ("etl_gongwei_out.kjb".equals(file[i].getName())) {
                    FileUtils.copyFile(file[i], new File(jobDir + "/" + file[i].getName()));
                }else if ("get_etl_gongwei_date.ktr".equals(file[i].getName())) {
                    FileUtils.copyFile(file[i], new File(jobDir + "/" + file[i].getName()));
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                } else {
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }

        }
    }

    /**
     * Copies only update_revise_sign.ktr, the file both exclusion lists skip, into target; no
     * other file in source is touched.
     */
    public static void copyUpdateReviseSign(String source, String target) throws IOException {
        File[] file = new File(source).listFiles();
        File targeFile = new File(target);
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                if ("update_revise_sign.ktr".equals(file[i].getName())) {
                    // Created only when a matching file is found, so a source without the template
                    // leaves target uncreated.
                    if (!targeFile.exists()) {
                        targeFile.mkdirs();
                    }
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }

        }
    }

    /**
     * Copies every file in source with no exclusion list, placing common-etl-out.ktr in the
     * lowercased fileName subfolder and the rest in target.
     */
    public static void copy(String source, String target, String fileName) throws IOException {
        File[] file = new File(source).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                if ("common-etl-out.ktr".equals(file[i].getName())) {
                    FileUtils.copyFile(file[i], new File(target + "/" + fileName.toLowerCase() + "/" + file[i].getName()));
                } else {
                    FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
                }
            }
        }
    }

    /**
     * Output root for all generators and copies: the JVM's user.dir.
     */
    public static String path() {
        return System.getProperty("user.dir");
    }

    /**
     * Returns how many sets to generate, read as a whole line from the shared Scanner.
     */
    public static int countString() {
        System.out.println("请输入需要生成的脚本数量(默认为1):");
        Scanner sc = scanner;
        sc.nextLine();// 菜单选项所在行的剩余部分
        // The whole line is the answer: "3" gives 3, while "3 " or "abc" make Integer.valueOf
        // throw NumberFormatException out of main.
        String count = sc.nextLine();
        // An empty line, i.e. just pressing Enter, gives the default of 1.
        if ("".equals(count) || count == null) {
            return 1;
        } else {
            // Zero or negative values are returned unchanged; main sends any value up to 1 down
            // the single-set branch.
            return Integer.valueOf(count);
        }
    }

}
