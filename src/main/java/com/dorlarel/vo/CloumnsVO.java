/*
 * Mutable holder for one source column, filled field by field through setters. Nothing is derived
 * or checked here, so the setter stores whatever conName it is given.
 */
package com.dorlarel.vo;

/**
 * 源库的一列: 库、模式、表、列, conName 为 库+模式+表 小写
 */
public class CloumnsVO {
    private String dataBaseName;
    private String tableSchema;
    private String tableName;
    /**
     * Not computed from the other fields; it is only as lowercase and complete as the caller makes
     * it.
     */
    private String conName;
    private String columnName;

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public void setTableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
