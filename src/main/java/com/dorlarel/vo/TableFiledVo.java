/*
 * Mutable holder for one PostgreSQL column. getEtlType turns the stored type name into a Kettle
 * value type by testing prefixes and exact names in a fixed order, with String as the fallback.
 */
package com.dorlarel.vo;

/**
 * PG表的一个字段: 表名、字段名、类型名(pg_type.typname)、是否主键("1"/"0")
 */
public class TableFiledVo {
    private String tableName;
    private String filedName;
    private String type;
    private String isPrimaryKey;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(String isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    /**
     * kettle 字段类型, 如 int4 为 Integer, numeric 为 BigNumber, timestamptz 为 Timestamp;
     * 未知类型按 String 处理
     */
    public String getEtlType() {
        // A null type becomes the empty string, which matches no rule and yields String.
        // Lowercasing lets names such as INT8 match as well.
        String t = type == null ? "" : type.toLowerCase();
        // A prefix test, so int2, int4 and int8 all give Integer, and float4 and float8 give
        // Number below.
        if (t.startsWith("int")) {
            return "Integer";
        }
        if (t.startsWith("float")) {
            return "Number";
        }
        if (t.equals("numeric")) {
            return "BigNumber";
        }
        if (t.equals("date")) {
            return "Date";
        }
        // A prefix test, so both timestamp and timestamptz give Timestamp.
        if (t.startsWith("timestamp")) {
            return "Timestamp";
        }
        if (t.equals("bool")) {
            return "Boolean";
        }
        if (t.equals("bytea")) {
            return "Binary";
        }
        return "String";
    }
}
