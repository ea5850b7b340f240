-- README example: cdc config rows and the center schema.
INSERT INTO cdc_datasource_config VALUES (1, '1', 'his_source', 1);
INSERT INTO cdc_model_config VALUES (1, 1, 'his', 1);
INSERT INTO cdc_table_config VALUES
  (1, 1, 'tb_person', 'tb_person', NULL, NULL, 0, NULL, 0),
  (2, 1, 'tb_visit', 'tb_visit', 'update_time', 'create_time', 1, NULL, 0),
  (3, 1, 'tb_log', 'tb_log', NULL, NULL, 0, NULL, 0),
  (4, 1, 'tb_order', 'tb_order', 'update_time', 'create_time', 1, NULL, 0);

CREATE SCHEMA center;
-- primary key; "userName" needs quoting, remark is not in the source
CREATE TABLE center.tb_person (id INT PRIMARY KEY, "userName" VARCHAR(50), birthday DATE, remark TEXT, flink_cdc_modify_time TIMESTAMP);
-- only a unique constraint
CREATE TABLE center.tb_visit (visit_no VARCHAR(32) UNIQUE, fee NUMERIC(10, 2), create_time TIMESTAMP, update_time TIMESTAMP);
-- neither
CREATE TABLE center.tb_log (msg TEXT, log_time TIMESTAMP);
-- primary key, incremental
CREATE TABLE center.tb_order (id BIGINT PRIMARY KEY, amount NUMERIC(10, 2), paid BOOLEAN, create_time TIMESTAMP, update_time TIMESTAMP);
-- a table of the same name in another schema, keyed otherwise: never read for center
CREATE SCHEMA center_bak;
CREATE TABLE center_bak.tb_log (msg TEXT PRIMARY KEY, log_time TIMESTAMP);
