/*
 * Generates job files for a change-capture setup from configuration tables in PostgreSQL. run
 * reads the per-table configuration rows and the distinct (database, schema) pairs. For each pair
 * it fills a fresh copy of a job template with one transformation entry per configured table that
 * has a primary key, and writes <db>_<schema>.kjb into that pair's own folder. Each pair's job is
 * also added as an entry to one start job, saved as etl_kafka_pgcdc.kjb at the output root.
 * createEntry, createHopFrom and createHopTo build elements through the XmlParser that owns the
 * target document, and quoteLiteral escapes every value spliced into the SQL.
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
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/***
 * @parameters 1.PGCDC的名称
 * 2.数据库连接信息，即id  
 * 3.存放路径所在的文件夹名称
 * 4.所要生成同步转移的表所有得结构数据信息的用户名schema{用于解析表结构}
 * 5.所要生成同步转移的库名
 * 6.所要生成同步转移的数据模式
 * 7.所要生成同步转移的表名
 */
public class PGKafkajb {

	/**
	 * Parser for the per-pair job; run replaces it with a newly initialised template for each
	 * database/schema pair, so entries never carry over between job files.
	 */
	private static XmlParser xp = null;
	/**
	 * Start-job document shared across all pairs of one run; entries accumulate here for every
	 * pair and it is rewritten after each one.
	 */
	private static XmlParser startXp = new XmlParser();;
	public static void run(String filename,String connectId,String fileUrl,String schema,String databaseFilter,String schemaName,String tableFilter) throws IOException, SQLException {
		// Output root, e.g. fileUrl "/out" and filename "PGCDC1" give "/out/server/pgcdc1/";
		// per-pair folders and the start job live under it.
		String dir = fileUrl+"/server/"+filename.toLowerCase()+"/";
		
		String source = System.getProperty("user.dir")+"/pubktr/pgcdc/";
		Config c = new Config("conf/config.xml");
		String fileName = c.getValue("kjb");
		String startJobFileName = c.getValue("etl_kafka_pgcdc");
		startXp.init(startJobFileName);
		// Row layout used below: 1 database name, 2 schema (model) name, 3 source table, 4 target
		// table; filters are appended only when non-empty.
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
				"where da.connect_id = "+quoteLiteral(connectId);
		if(!StringUtils.isNullOrEmpty(databaseFilter)) {
			configSql+= " and da.data_name = "+quoteLiteral(databaseFilter);
		}
		if(!StringUtils.isNullOrEmpty(schemaName)) {
			configSql+= " and mo.model_name = "+quoteLiteral(schemaName);
		}
		if(!StringUtils.isNullOrEmpty(tableFilter)) {
			configSql+= " and ta.source_table_name = "+quoteLiteral(tableFilter);
		}
		ResultSet tabRS = DBPGConn.getResultSet(configSql,null);
		
		// Distinct database/schema pairs that have at least one table configured, driving one job
		// file each; tableFilter is not applied here, so a pair whose tables are all filtered out
		// still gets a job file.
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
				"	and da.connect_id = "+quoteLiteral(connectId)+"\n" + 
				(!StringUtils.isNullOrEmpty(databaseFilter)?" and da.data_name = "+quoteLiteral(databaseFilter):"")+
				(!StringUtils.isNullOrEmpty(schemaName)?" and mo.model_name = "+quoteLiteral(schemaName):"")+
				"	and da.status = 1\n" + 
				"group by\n" + 
				"	da.data_name,\n" + 
				"	mo.model_name";
		ResultSet modelRS = DBPGConn.getResultSet(configSql, null);
		
		String databaseName = null;
		String modelName = "";
		String dataName = null;
		String model = null;
		String newDir = null;
		// All printed durations are measured from this single start, so they are cumulative rather
		// than per file.
		long current_time = System.currentTimeMillis();
		// Vertical position of the next job entry in the start job; each added pair moves it down
		// by 74.
		int j = 16;
		String jobName = null;
		File file = new File(dir);
		// 没有目录创建目录
		if (!file.exists()) {
			file.mkdirs();//如果不存在文件夹自动创建文件夹
		}
		//按库、模式遍历
		while (modelRS.next()) {
			// Reset for each pair so that every job file lays out its entries from the top: 16,
			// 90, 164 and so on.
			int i = 16;
			// 初始化原始模板转换模板
			xp = new XmlParser();
			//初始化kjb模板文件
			xp.init(fileName);
			dataName = modelRS.getString(1);
			model = modelRS.getString(2);
			jobName = dataName+"_"+model;
			newDir = dir+dataName+"/"+model+"/";
			file = new File(newDir);
			// 没有目录创建目录
			if (!file.exists()) {
				file.mkdirs();//如果不存在文件夹自动创建文件夹
			}
			while (tabRS.next()) {
				// Primary keys are checked on the target table (column 4) in the given schema, and
				// this check runs before the pair match, so it is repeated for every table on
				// every pass and the skip message prints once per pair.
				List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(tabRS.getString(4),schema);
				List<TableFiledVo> pkList = list.stream().filter(n->"1".equals(n.getIsPrimaryKey())).collect(Collectors.toList());
				if(null == pkList || pkList.isEmpty()) {
					System.out.println("【无主键1】表【"+tabRS.getString(1)+"."+tabRS.getString(2)+"."+tabRS.getString(3)+"】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
					continue;
				}
				databaseName = tabRS.getString(1);
				modelName = tabRS.getString(2);
				String sourceTableName = tabRS.getString(3);
				String strTabName = databaseName+"_"+modelName+"_"+sourceTableName;
				// The table result set holds rows for all pairs, so only rows of the pair being
				// built are added; others are left for their own pass.
				if(dataName.equals(databaseName)&&model.equals(modelName)) {
					Element tmp = xp.getChild(xp.root,"name");
					tmp.setTextContent(databaseName+"_"+modelName);
					Element step = xp.getChild(xp.root,"entries");
					// Table entries point at
					// ${Internal.Entry.Current.Directory}/ktr/<db>_<schema>_<table>.ktr, so the
					// transformation files are expected in a ktr folder beside this job file.
					Element entry = createEntry(strTabName, strTabName, "ktr",i,xp,"TRANS");
					step.appendChild(entry);
					step = xp.getChild(xp.root,"hops");
					// Each table gets its own START -> entry -> 成功 branch; nothing here creates
					// START or 成功, so the template must already contain entries with those names
					// for the hops to resolve.
					entry = createHopFrom(strTabName, "START","Y",xp);
					step.appendChild(entry);
					entry = createHopTo(strTabName, "成功",xp);
					step.appendChild(entry);
					i+=74;
				}
			}
			// Written even when no table matched or all lacked keys, leaving a job with only the
			// template's contents.
			xp.saveConfig(newDir+jobName+".kjb");
			// 回到首行之前，下一个模式重新遍历全部表
			tabRS.beforeFirst();
			long end_time = System.currentTimeMillis();
			System.out.println(jobName+".kjb"+" --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
			//1.etl_kafka_pgcdc.kjb 中添加所有的kjb文件
			Element step = startXp.getChild(startXp.root,"entries");
			// The entry's path resolves to <db>/<schema>/<db>_<schema>.kjb relative to the start
			// job, matching newDir and jobName above.
			Element entry = createEntry(jobName+"_job",jobName , dataName+"/"+model,j,startXp,"JOB");
			step.appendChild(entry);
			step = startXp.getChild(startXp.root,"hops");
			entry = createHopFrom(jobName+"_job", "START","Y",startXp);
			step.appendChild(entry);
			entry = createHopTo(jobName+"_job", "成功",startXp);
			step.appendChild(entry);
			j+=74;
			// Saved after every pair, so the file on disk grows as pairs are added and the last
			// save holds them all.
			startXp.saveConfig(dir+"etl_kafka_pgcdc.kjb");
			end_time = System.currentTimeMillis();
			System.out.println("etl_kafka_pgcdc.kjb"+" --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
			
		}
		tabRS.close();
		modelRS.close();
		long end_time = System.currentTimeMillis();
		System.out.println(".kjb"+" --> 文件创建成功,耗时:" + (end_time - current_time) + "毫秒");
	}
	/**
	 * Builds a PostgreSQL escape-string literal by doubling backslashes and single quotes, e.g.
	 * O'Brien becomes E'O''Brien'. A null value becomes the literal text null through
	 * String.valueOf.
	 */
	private static String quoteLiteral(String value) {
		String v = String.valueOf(value);
		return "E'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	/**
	 * @Description: 拷贝所有文件到指定路径下
	 */
	public static void copy(String source, String target) throws IOException {
		// 把要复制的目录下的所有文件存入数组
		File[] file = new File(source).listFiles();
		// source must name an existing directory, since listFiles returns null otherwise;
		// subdirectories are skipped, not copied.
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				FileUtils.copyFile(file[i], new File(target + "/" + file[i].getName()));
			}
		}
	}
	/**
	 * job/trans <entry>节点
	 * entryName为显示名
	 * tableName为kjb/ktr文件名
	 * source为文件所在的相对路径
	 */
	private static Element createEntry(String entryName, String tableName, String source, int num, XmlParser xp,String xmlType) {
		// Child elements are appended in a fixed order with fixed flags; only the name, type, file
		// path and vertical position vary per call.
		Element entry = xp.createElement("entry");
		
		//name
		Element name = xp.createElement("name");
		name.setTextContent(entryName);
		entry.appendChild(name);
		// description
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
			// Any type other than "JOB" is treated as a transformation and gets the .ktr suffix.
			if("JOB".equals(xmlType)) {
				suffix = ".kjb";
			}
			filename.setTextContent("${Internal.Entry.Current.Directory}/"+source+"/"+tableName+suffix);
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

			Element  set_append_logfile = xp.createElement("set_append_logfile");
			set_append_logfile.setTextContent("N");
			entry.appendChild(set_append_logfile);
			
			Element wait_until_finished = xp.createElement("wait_until_finished");
			wait_until_finished.setTextContent("Y");
			entry.appendChild(wait_until_finished);
			
			Element follow_abort_remote = xp.createElement("follow_abort_remote");
			follow_abort_remote.setTextContent("N");
			entry.appendChild(follow_abort_remote);
			
			Element  create_parent_folder= xp.createElement("create_parent_folder");
			create_parent_folder.setTextContent("N");
			entry.appendChild(create_parent_folder);

			Element logging_remote_work = xp.createElement("logging_remote_work");
			logging_remote_work.setTextContent("N");
			entry.appendChild(logging_remote_work);
			
			Element run_configuration = xp.createElement("run_configuration");
			run_configuration.setTextContent("Pentaho local");
			entry.appendChild(run_configuration);
			
			Element  parameters= xp.createElement("parameters");
			Element  pass_all_parameters= xp.createElement("pass_all_parameters");
			pass_all_parameters.setTextContent("Y");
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
			// Every entry shares the same horizontal position, so entries stack in one column
			// spaced by the caller's num.
			xloc.setTextContent("490");
			entry.appendChild(xloc);
			
			Element yloc = xp.createElement("yloc");
			yloc.setTextContent(String.valueOf(num));
			entry.appendChild(yloc);
		return entry;
	}

	/**
	 * Builds a hop from fromName into the entry named tableName; the caller decides the
	 * unconditional flag, and run always passes "Y" from START.
	 */
	private static Element createHopFrom(String tableName,String fromName,String unconditionalValue,XmlParser xp) {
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
	 * Builds a hop out of the entry named tableName to toName with unconditional set to "N",
	 * closing the branch that createHopFrom opened.
	 */
	private static Element createHopTo(String tableName,String toName,XmlParser xp) {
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
