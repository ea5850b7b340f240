-- README example: the PG CDC source database, schema his.
CREATE SCHEMA his;
CREATE TABLE his.tb_person (id INT PRIMARY KEY, "userName" VARCHAR(50), birthday DATE);
CREATE TABLE his.tb_visit (visit_no VARCHAR(32) UNIQUE, fee NUMERIC(10, 2), create_time TIMESTAMP, update_time TIMESTAMP);
CREATE TABLE his.tb_log (msg TEXT, log_time TIMESTAMP);
CREATE TABLE his.tb_order (id BIGINT PRIMARY KEY, amount NUMERIC(10, 2), paid BOOLEAN, create_time TIMESTAMP, update_time TIMESTAMP);
INSERT INTO his.tb_person VALUES (1, '张三', '1990-01-01');
INSERT INTO his.tb_order VALUES (1, 12.50, true, '2024-01-01 08:00:00', '2024-01-02 08:00:00');
