-- PG CDC config tables: the columns the pgcdc script classes read.
CREATE TABLE cdc_datasource_config (
  id INT PRIMARY KEY,
  connect_id VARCHAR(64) NOT NULL,   -- conf/db.properties pg.source.id
  data_name VARCHAR(100) NOT NULL,   -- source database
  status INT NOT NULL DEFAULT 1      -- 1: in use
);

CREATE TABLE cdc_model_config (
  id INT PRIMARY KEY,
  data_conf_id INT NOT NULL REFERENCES cdc_datasource_config (id),
  model_name VARCHAR(100) NOT NULL,  -- source schema
  status INT NOT NULL DEFAULT 1      -- 1: in use
);

CREATE TABLE cdc_table_config (
  id INT PRIMARY KEY,
  model_id INT NOT NULL REFERENCES cdc_model_config (id),
  source_table_name VARCHAR(100) NOT NULL,
  data_table_name VARCHAR(100) NOT NULL,  -- center table
  update_filed VARCHAR(100),              -- update time column
  create_filed VARCHAR(100),              -- create time column
  sysc_add INT NOT NULL DEFAULT 0,        -- 1: incremental by the two time columns
  concat_sql TEXT,                        -- text put after the FROM clause
  is_stop INT NOT NULL DEFAULT 0          -- 1: left out of the center scripts
);
