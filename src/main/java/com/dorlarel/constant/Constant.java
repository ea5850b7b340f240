package com.dorlarel.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the script classes. Start overwrites most of them from conf/db.properties.
 * The table lists are spliced into in(...) / not in(...), so they hold quoted, comma-separated,
 * lowercase names; their defaults keep that SQL valid. The need... lists are plain,
 * comma-separated, lowercase table names.
 */
public class Constant {

    /** 公卫不生成脚本的表 */
    public static String GONGWEI_NOT_TABLE = "''";

    /** 医疗不生成脚本的表 */
    public static String YILIAO_NOT_TABLE = "''";

    /** 公卫无结果集的表 */
    public static String GONGWEI_EXIST_TABLE = "''";

    /** 医疗无结果集的表 */
    public static String YILIAO_EXIST_TABLE = "''";

    /** 转换的记录集大小 */
    public static String SIZE_ROWSET = "10000";

    /** 医疗按 MEDICAL_INSTITUTION_CODE 统计的表 */
    public static String NEEDMEDICALINSTITUTIONCODE = "";

    /** 公卫按 MEDICAL_INSTITUT_CODE 统计的表 */
    public static String NEEDGONGWEIMEDICALINSTITUTCODE = "";

    /** 公卫按 ORG_CODE 统计的表 */
    public static String NEEDGONGWEIORGCODE = "";

    /** 公卫按 ORGANIZATION_CODE 统计的表 */
    public static String NEEDGONGWEIORGANIZATIONCODE = "";

    /** 不生成的字段, 小写 */
    public static List<String> NOTFIELD = new ArrayList<>();

    /** PG同步时屏蔽的字段 */
    public static String FLINK_CDC_MODIFY_TIME = "flink_cdc_modify_time";

    /** 使用单独模板的表 */
    public static String TB_CIS_DIAGNOSIS_DETAIL = "tb_cis_diagnosis_detail";

    public static String SYS_ID = null;

    /** 1: 中心库全量模式 */
    public static Integer ALL = 0;
}
