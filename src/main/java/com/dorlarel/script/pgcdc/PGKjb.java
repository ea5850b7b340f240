/*
 * Generates job files from the CDC configuration tables for one connect id, with optional filters
 * on database, schema and table. A second query lists each database/model pair that has table
 * configs. For each pair, a fresh copy of the job template is filled with one transformation entry
 * per configured table that has a primary key or usable unique index, and saved when at least one
 * entry was added. Each saved job is also added as a sub-job entry to the shared master template
 * `startXp`. The master is then written as etl_pgcdc.kjb, and the plain files from pubktr/pgcdc
 * are copied next to it.
 */
package com.dorlarel.script.pgcdc;

import com.dorlarel.config.Config;
import com.dorlarel.config.ElePGUtils;
import com.dorlarel.config.FileUtils;
import com.dorlarel.db.DBPGConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.vo.TableFiledVo;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class PGKjb {
	/**
	 * Replaced with a new parser loaded from the job template at the start of each model pass, so
	 * entries from one model never leak into the next model's file.
	 */
	private static XmlParser xp = null;
	/**
	 * Master job document that collects one JOB entry per generated model job across the whole
	 * run; it is saved once after all models are processed.
	 */
	private static XmlParser startXp = new XmlParser();

	public static void run(String filename, String connectId, String fileUrl, String schema, String databaseFilter, String schemaName,String tableFilter) throws IOException, SQLException {
		// Output root, e.g. fileUrl "/out" and filename "PG" give "/out/pg/"; model jobs go in
		// subfolders below it and the master job sits directly in it.
		String dir = fileUrl + "/" + filename.toLowerCase() + "/";
		String source = System.getProperty("user.dir") + "/pubktr/pgcdc/";
		Config c = new Config("conf/config.xml");
		// Config keys name the per-model job template and the master job template.
		String fileName = c.getValue("kjb");
		String startJobFileName = c.getValue("etl_pgcdc");
		startXp.init(startJobFileName);

		// Returns one row per configured table with its database and model names; columns are read
		// by position (1–3) and by the label data_table_name later, so the select order matters.
		String configSql = "select\n" +
							"	da.data_name ,\n" +
							"	mo.model_name,\n" +
							"	ta.source_table_name ,\n" +
							"	ta.data_table_name ,\n" +
							"	ta.update_filed ,\n" +
							"	ta.create_filed ,\n" +
							"	ta.sysc_add ,\n" +
							"	ta.id \n" +
							"from\n" +
							"	cdc_table_config ta\n" +
							"	left join cdc_model_config mo on ta.model_id = mo.id and mo.status = 1\n" +
							"	left join cdc_datasource_config da on mo.data_conf_id = da.id and da.status = 1\n" +
							"where da.connect_id = '"+escapeSql(connectId)+"'";
		// Each filter is appended only when non-null and non-empty, so an empty argument means no
		// restriction on that column.
		if(!StringUtils.isNullOrEmpty(databaseFilter)) {
			configSql += " and da.data_name = '"+escapeSql(databaseFilter)+"'";
		}
		if(!StringUtils.isNullOrEmpty(schemaName)) {
			configSql += " and mo.model_name = '"+escapeSql(schemaName)+"'";
		}
		if(!StringUtils.isNullOrEmpty(tableFilter)) {
			configSql += " and ta.source_table_name = '"+escapeSql(tableFilter)+"'";
		}
		ResultSet tabRS = DBPGConn.getResultSet(configSql, null);

		// Lists the distinct database/model pairs that have at least one table config, honouring
		// the same database and schema filters but not the table filter; each row drives one
		// per-model job.
		configSql = "select\n" +
					"	da.data_name ,\n" +
					"	mo.model_name\n" +
					"from\n" +
					"	cdc_model_config mo\n" +
					"left join cdc_datasource_config da on\n" +
					"	mo.data_conf_id = da.id\n" +
					"	and mo.status = 1\n" +
					"left join cdc_table_config ctc on\n" + 
					"	mo.id = ctc.model_id\n" +
					"where\n" +
					"	ctc.model_id is not null\n" +
					"	and da.connect_id = '"+escapeSql(connectId)+"'\n" +
					(!StringUtils.isNullOrEmpty(databaseFilter)?" and da.data_name = '"+escapeSql(databaseFilter)+"'":"")+
					(!StringUtils.isNullOrEmpty(schemaName)?" and mo.model_name = '"+escapeSql(schemaName)+"'":"")+
					"	and da.status = 1\n" +
					"group by\n" +
					"	da.data_name,\n" +
					"	mo.model_name";
		ResultSet modelRS = DBPGConn.getResultSet(configSql, null);

		String databaseName = null, modelName = "", dataName = null, model = null, newDir = null;
		// Taken once, so every printed duration is the time elapsed since the start of the run,
		// not per file.
		long current_time = System.currentTimeMillis();
		// Vertical position of the next sub-job entry in the master job: 16, then 90, 164, and so
		// on, growing by 74 for each saved model job.
		int j = 16;
		String jobName = null;
		// Column metadata for the whole schema, grouped by table name so a table's columns and key
		// flags can be looked up by its target table name.
		List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(null,schema);
		Map<String, List<TableFiledVo>> map = list.stream().collect(Collectors.groupingBy(TableFiledVo::getTableName));

		boolean createJob = false;
		while(modelRS.next()) {
			xp = new XmlParser();
			xp.init(fileName);
			dataName = modelRS.getString(1);
			model = modelRS.getString(2);
			jobName = dataName + "_" + model;

			// Vertical position for table entries inside this model's job, restarting at 16 for
			// every model.
			int i = 16;
			createJob = false;
			// Scans every table row for each model and keeps only rows whose database and model
			// match the current pair.
			while(tabRS.next()) {
				 databaseName = tabRS.getString(1);
				 modelName = tabRS.getString(2);
				 String sourceTableName = tabRS.getString(3);
				String strTabName = databaseName+"_"+modelName+"_"+sourceTableName;
				// Model folder, e.g. "/out/pg/db1/public/"; it is created even for rows of other
				// models, and the last value is the path the job is saved under.
				newDir = dir + dataName + "/" + model + "/";
				File file = new File(newDir);
				if(!file.exists()) {
					file.mkdirs();
				}

				// The row must belong to the current model, and its target table must have column
				// metadata in the schema; otherwise the table gets no entry.
				if(dataName.equals(databaseName) && model.equals(modelName) && map != null && tabRS.getString("data_table_name") != null && map.get(tabRS.getString("data_table_name")) != null) {
					List<TableFiledVo> tables = map.get(tabRS.getString("data_table_name").toLowerCase());
					// 获取主键信息  没有主键的，查看是否存在唯一索引
					List<TableFiledVo> pkList = tables.stream().filter(n -> "1".equals(n.getIsPrimaryKey())).collect(Collectors.toList());
					// A table without primary-key columns is kept only if it has a unique index
					// whose columns are found among its known columns; otherwise the loop moves on
					// to the next table and no entry is written.
					if(pkList == null || pkList.isEmpty()) {
						// 判读是否含有唯一索引 如果有就不退出循环，没有则continue
						List<String> uniques = ElePGUtils.getIndex(sourceTableName, schema);
						if(uniques == null || uniques.size() <= 0) {
							// 有些没有唯一索引的表，退出本轮循环
							System.out.println("【无主键6】表【"+databaseName+"."+modelName+"."+sourceTableName+"】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
							continue;
						}
						List<TableFiledVo> uniqueFields = tables.stream().filter(data -> uniques.contains(data.getFiledName())).collect(Collectors.toList());
						if(uniqueFields == null || uniqueFields.size() < 1) {
							System.out.println("【无主键6】表【"+databaseName+"."+modelName+"."+sourceTableName+"】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
							continue;
						}
					}
					// Sets the job name to database_model; it is rewritten with the same value for
					// each matching table.
					Element tmp = xp.getChild(xp.root, "name");
					tmp.setTextContent(databaseName + "_" + modelName);

					Element step = xp.getChild(xp.root, "entries");
					// Adds a TRANS entry pointing to ktr/<table>.ktr, placed at yloc i, e.g. 16
					// for the first table and 90 for the second.
					step.appendChild(createEntry(sourceTableName, sourceTableName, "ktr", i, xp, "TRANS"));

					step = xp.getChild(xp.root, "hops");
					// Links START to the new entry unconditionally, then links the entry to the
					// template's success entry, so each table runs as its own branch.
					step.appendChild(createHopFrom(sourceTableName, "START", "Y", xp));
					step.appendChild(createHopTo(sourceTableName, "成功", xp));
					i += 74;
					createJob = true;
				}
			}
			// Rewinds the table rows so the next model can scan them again; this requires a result
			// set that can scroll back.
			tabRS.beforeFirst();
			
			// Only models with at least one generated entry are saved and registered in the master
			// job.
			if(createJob) {
				xp.saveConfig(newDir + jobName + ".kjb");	//保存文件
				long end_time = System.currentTimeMillis();
				System.out.println(jobName + ".kjb --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
			
				Element step = startXp.getChild(startXp.root, "entries");
				// Registers the saved job as a JOB entry named <job>_job whose file path is
				// <database>/<model>/<job>.kjb relative to the master job.
				step.appendChild(createEntry(jobName+"_job", jobName, dataName + "/" + model, j, startXp,"JOB"));

				step = startXp.getChild(startXp.root, "hops");
				// The incoming hop comes from the master's time-parameter entry and is conditional
				// (N), unlike the unconditional START hops inside model jobs.
				step.appendChild(createHopFrom(jobName+"_job", "获取时间参数", "N", startXp));
				step.appendChild(createHopTo(jobName+"_job", "数据采集完成", startXp));
				j += 74;
			}
		}
		tabRS.close();
		modelRS.close();
		// Written after both result sets are closed, so the master holds an entry for every saved
		// model job.
		startXp.saveConfig(dir + "etl_pgcdc.kjb");
		copy(source, dir);
		long end_time = System.currentTimeMillis();
		System.out.println("etl_pgcdc.kjb --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so a value like O'Brien becomes O''Brien inside a quoted SQL
		// literal; null is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Copies only regular files, not subfolders, from source into target; listFiles returns null
	 * when source is not an existing directory, so that folder must be present.
	 */
	public static void copy(String source, String target) throws IOException {
		File[] file = new File(source).listFiles();
		for(int i = 0; i < file.length; i++) {
			if(file[i].isFile()) {
				FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
			}
		}
	}
	
	/**
	 * Builds one job entry element in xp's document; xmlType "JOB" points at a .kjb file and any
	 * other type at a .ktr file, under ${Internal.Entry.Current.Directory}/source/tableName.
	 */
	public static Element createEntry(String entryName, String tableName, String source, int num, XmlParser xp, String xmlType) {
		Element entry = xp.createElement("entry");
		Element name = xp.createElement("name");
		name.setTextContent(entryName);
		entry.appendChild(name);
		Element description = xp.createElement("description");
		entry.appendChild(description);
		Element type = xp.createElement("type");
		type.setTextContent(xmlType);
		entry.appendChild(type);
		Element specification_method = xp.createElement("specification_method");
		specification_method.setTextContent("filename");
		entry.appendChild(specification_method);
		Element trans_object_id = xp.createElement("trans_object_id");
		entry.appendChild(trans_object_id);
		Element filename = xp.createElement("filename");
		String suffix = ".ktr";
		if("JOB".equals(xmlType)) suffix = ".kjb"; 
		filename.setTextContent("${Internal.Entry.Current.Directory}/" + source + "/" + tableName + suffix);
		entry.appendChild(filename);
		Element transname = xp.createElement("transname");
		entry.appendChild(transname);
		Element arg_from_previous = xp.createElement("arg_from_previous");
		arg_from_previous.setTextContent("N");
		entry.appendChild(arg_from_previous);
		Element params_from_previous = xp.createElement("params_from_previous");
		params_from_previous.setTextContent("N");
		entry.appendChild(params_from_previous);
		Element exec_per_row = xp.createElement("exec_per_row");
		exec_per_row.setTextContent("N");
		entry.appendChild(exec_per_row);
		Element clear_rows = xp.createElement("clear_rows");
		clear_rows.setTextContent("N");
		entry.appendChild(clear_rows);
		Element clear_files = xp.createElement("clear_files");
		clear_files.setTextContent("N");
		entry.appendChild(clear_files);
		Element set_logfile = xp.createElement("set_logfile");
		set_logfile.setTextContent("N");
		entry.appendChild(set_logfile);
		Element logfile = xp.createElement("logfile");
		entry.appendChild(logfile);
		Element logext = xp.createElement("logext");
		entry.appendChild(logext);
		Element add_date = xp.createElement("add_date");
		add_date.setTextContent("N");
		entry.appendChild(add_date);
		Element add_time = xp.createElement("add_time");
		add_time.setTextContent("N");
		entry.appendChild(add_time);
		Element loglevel = xp.createElement("loglevel");
		loglevel.setTextContent("Basic");
		entry.appendChild(loglevel);
		Element cluster = xp.createElement("cluster");
		cluster.setTextContent("N");
		entry.appendChild(cluster);
		Element slave_server_name = xp.createElement("slave_server_name");
		entry.appendChild(slave_server_name);
		Element set_append_logfile = xp.createElement("set_append_logfile");
		set_append_logfile.setTextContent("N");
		entry.appendChild(set_append_logfile);
		Element wait_until_finished = xp.createElement("wait_until_finished");
		wait_until_finished.setTextContent("Y");
		entry.appendChild(wait_until_finished);
		Element follow_abort_remote = xp.createElement("follow_abort_remote");
		follow_abort_remote.setTextContent("N");
		entry.appendChild(follow_abort_remote);
		Element create_parent_folder = xp.createElement("create_parent_folder");
		create_parent_folder.setTextContent("N");
		entry.appendChild(create_parent_folder);
		Element logging_remote_work = xp.createElement("logging_remote_work");
		logging_remote_work.setTextContent("N");
		entry.appendChild(logging_remote_work);
		Element run_configuration = xp.createElement("run_configuration");
		run_configuration.setTextContent("Pentaho local");
		entry.appendChild(run_configuration);
		Element parameters = xp.createElement("parameters");
		Element pass_all_parameters = xp.createElement("pass_all_parameters");
		pass_all_parameters.setTextContent("Y");
		Element parameter = xp.createElement("parameter");
		Element parameterName = xp.createElement("name");
		parameterName.setTextContent("starttime");
		Element stream_name = xp.createElement("stream_name");
		Element value = xp.createElement("value");
		parameter.appendChild(parameterName);
		parameter.appendChild(stream_name);
		parameter.appendChild(value);
		parameters.appendChild(parameter);
		// Only JOB entries pass ${starttime} and ${endtime} on explicitly; TRANS entries leave the
		// values empty and rely on pass_all_parameters being Y.
		if("JOB".equals(xmlType)) {value.setTextContent("${starttime}");}
		Element parameter1 = xp.createElement("parameter");
		Element parameterName1 = xp.createElement("name");
		parameterName1.setTextContent("endtime");
		Element stream_name1 = xp.createElement("stream_name");
		Element value1 = xp.createElement("value");
		if("JOB".equals(xmlType)) {value1.setTextContent("${endtime}");}
		parameter1.appendChild(parameterName1);
		parameter1.appendChild(stream_name1);
		parameter1.appendChild(value1);
		parameters.appendChild(parameter1);
		parameters.appendChild(pass_all_parameters);
		entry.appendChild(parameters);
		Element parallel = xp.createElement("parallel");
		parallel.setTextContent("N");
		entry.appendChild(parallel);
		Element draw = xp.createElement("draw");
		draw.setTextContent("Y");
		entry.appendChild(draw);
		Element nr = xp.createElement("nr");
		nr.setTextContent("0");
		entry.appendChild(nr);
		Element xloc = xp.createElement("xloc");
		// Every entry is placed in one column at x 490; num sets only the vertical position.
		xloc.setTextContent("490");
		entry.appendChild(xloc);
		Element yloc = xp.createElement("yloc");
		yloc.setTextContent(String.valueOf(num));
		entry.appendChild(yloc);
		return entry;
	}
	
	/**
	 * Builds a hop from fromName into the entry named tableName; unconditionalValue chooses
	 * whether the hop runs regardless of the previous entry's result.
	 */
	public static Element createHopFrom(String tableName, String fromName, String unconditionalValue, XmlParser xp) {
		Element hop = xp.createElement("hop");
		Element from = xp.createElement("from");
		from.setTextContent(fromName);
		hop.appendChild(from);
		Element to = xp.createElement("to");
		to.setTextContent(tableName);
		hop.appendChild(to);
		Element from_nr = xp.createElement("from_nr");
		from_nr.setTextContent("0");
		hop.appendChild(from_nr);
		Element to_nr = xp.createElement("to_nr");
		to_nr.setTextContent("0");
		hop.appendChild(to_nr);
		Element enabled = xp.createElement("enabled");
		enabled.setTextContent("Y");
		hop.appendChild(enabled);
		Element evaluation = xp.createElement("evaluation");
		evaluation.setTextContent("Y");
		hop.appendChild(evaluation);
		Element unconditional = xp.createElement("unconditional");
		unconditional.setTextContent(unconditionalValue);
		hop.appendChild(unconditional);
		return hop;
	}
	
	/**
	 * Builds a conditional hop from the entry named tableName to toName, used to join each branch
	 * back to a shared end entry.
	 */
	public static Element createHopTo(String tableName, String toName, XmlParser xp) {
		Element hop = xp.createElement("hop");
		Element from = xp.createElement("from");
		from.setTextContent(tableName);
		hop.appendChild(from);
		Element to = xp.createElement("to");
		to.setTextContent(toName);
		hop.appendChild(to);
		Element from_nr = xp.createElement("from_nr");
		from_nr.setTextContent("0");
		hop.appendChild(from_nr);
		Element to_nr = xp.createElement("to_nr");
		to_nr.setTextContent("0");
		hop.appendChild(to_nr);
		Element enabled = xp.createElement("enabled");
		enabled.setTextContent("Y");
		hop.appendChild(enabled);
		Element evaluation = xp.createElement("evaluation");
		evaluation.setTextContent("Y");
		hop.appendChild(evaluation);
		Element unconditional = xp.createElement("unconditional");
		unconditional.setTextContent("N");
		hop.appendChild(unconditional);
		return hop;
	}
}
