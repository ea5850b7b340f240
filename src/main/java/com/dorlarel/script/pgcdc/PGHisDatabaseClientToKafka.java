/*
 * Generates one XML transformation file per configured source table on a PostgreSQL connection and
 * saves it under a per-database and per-model directory. The run method selects table settings
 * from the cdc_*_config tables, then for each row reloads the template into the shared parser. It
 * fills in the connection, the table-input SQL, the field lists and the topic, then saves the
 * document. The private helpers build new nodes from whatever document the parser last loaded, so
 * they only make sense after init in the loop. Tables without a primary key column are skipped.
 */
package com.dorlarel.script.pgcdc;

import com.dorlarel.config.Config;
import com.dorlarel.config.ElePGUtils;
import com.dorlarel.config.Pub;
import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBPGConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.utils.StrUtil;
import com.dorlarel.vo.ConnectVO;
import com.dorlarel.vo.TableFiledVo;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PGHisDatabaseClientToKafka {
	
	/**
	 * One parser is shared by every row of a run. The template is loaded again for each row, so
	 * the fields a row appends and the flags it sets never reach the next row's file.
	 */
	private static XmlParser xp ;
	
	static {
		// Built once in the static initializer, so run and every helper work on the same parser
		// instance.
		xp = new XmlParser();
	}
	
	/**
	 * The output root is fileUrl + "/client/" + the lower-cased filename, so fileUrl "/out" and
	 * filename "PG1" give "/out/client/pg1/". A null or empty filter adds no clause, so with all
	 * three empty every table of the connection is selected.
	 */
	public static void run(String filename,ConnectVO connectVO,String fileUrl,String schema,String databaseFilter,String schemaName,String tableFilter) throws IOException, SQLException {
 		 String dir = fileUrl +"/client/"+filename.toLowerCase()+"/";  
 
 		
		// The template path comes from the "pgcdc-client" key and is reloaded for every row, not
		// once per run.
		Config c = new Config("conf/config.xml");	
		String fileName = c.getValue("pgcdc-client");
		
		// 单引号转义后拼入 SQL 字面量
		String configSql = "select\n" + 
		"\tda.data_name ,\n"+
		"\tmo.model_name,\n"+
		"\tta.source_table_name ,\n"+
		"\tta.data_table_name ,\n"+
		"\tta.update_filed ,\n"+
		"\tta.create_filed ,\n"+
		"\tta.sysc_add ,\n"+
		"\tta.concat_sql ,\n"+
		"\tta.id\n"+
		" from\n" + 
		"\tcdc_table_config ta\n" + 
		"\tleft join cdc_model_config mo on ta.model_id = mo.id and mo.status = 1 \n"+
		"\tleft join cdc_datasource_config da on mo.data_conf_id = da.id and da.status = 1\n"+
		"where da.connect_id = '"+String.valueOf(connectVO.getId()).replace("'", "''")+"'";
		
		// Quotes are doubled before the value is concatenated, so a filter of o'k becomes 'o''k'
		// in the predicate.
		if(!StringUtils.isNullOrEmpty(databaseFilter)) {
			configSql+=" and da.data_name = '"+databaseFilter.replace("'", "''")+"'";
		}
		
		if(!StringUtils.isNullOrEmpty(schemaName)) {
			configSql+=" and mo.model_name = '"+schemaName.replace("'", "''")+"'";
		}
		
		if(!StringUtils.isNullOrEmpty(tableFilter)) {
			configSql+=" and ta.source_table_name = '"+tableFilter.replace("'", "''")+"'";
		}
		
		List<String> sysMap = null;
		
		if(Constant.SYS_ID != null && !"".equals(Constant.SYS_ID)) {
			String s = "select table_ids from cdc_table_sync where  " 
			+ " sync_id in ( "+Constant.SYS_ID+")";
		}

		// The WHERE test on da.connect_id drops rows whose left joins found nothing, so only
		// tables whose model and datasource both have status 1 come back.
		ResultSet tabRS = DBPGConn.getResultSet(configSql, null);
		String newDir = null;
		while(tabRS.next()) {
			
			long current_time = System.currentTimeMillis();
			// Must run before any getChild call on the row, because it discards the edits saved
			// for the previous table.
			xp.init(fileName);
			String databaseName = tabRS.getString("data_name");
			String modelName = tabRS.getString("model_name");
			String sourceTableName = tabRS.getString("source_table_name");
			String strTabName = tabRS.getString("data_table_name");
			String updateFiled = tabRS.getString("update_filed");
			String createFiled = tabRS.getString("create_filed");
			String syscAdd = tabRS.getString("sysc_add");
			String concat_sql = tabRS.getString("concat_sql");
			
			// Columns are looked up by data_table_name in the schema argument, while file names,
			// topic and SQL use source_table_name.
			List<TableFiledVo> list = ElePGUtils.getColumnNameForPG(strTabName,schema);
			

			// A column counts as a key only when its flag is exactly the string "1".
			List<TableFiledVo> pkList= list.stream().filter(n->"1".equals(n.getIsPrimaryKey())).collect(Collectors.toList());

			if(pkList== null || pkList.isEmpty()) {
				System.out.println("【无主键5】表【"+databaseName+"."+modelName+"."+sourceTableName+"】没有主键，无法生成插入/更新节点，现在跳过改表的转换生成。");
				continue;
			}
			
 			// For databaseName "db" and modelName "public" this is the root plus "db/public/ktr/";
 			// mkdirs also creates missing parents.
 			newDir = dir +databaseName+"/"+modelName+"/ktr/";
			// 创建文件目录
			File file = new File(newDir);
			if (!file.exists()){
				file.mkdirs();
			} 	
			
			//info   --> name == 库名_模式名_表名
			Element tmp = xp.getChild(xp.root, "info", 0);
			tmp = xp.getChild(tmp,"name");
			tmp.setTextContent(databaseName+"_"+ modelName+"_"+ sourceTableName);
 //--------------------------------------------------------------------------------------
			//修改配置	 
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"name");
			tmp.setTextContent(connectVO.getConnectName());
			
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"server");
			tmp.setTextContent(connectVO.getIpUrl());
			
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"port");
			tmp.setTextContent(connectVO.getPort());
				
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"username");
			tmp.setTextContent(connectVO.getUserName());
			
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"password");
			tmp.setTextContent(connectVO.getPassword());
			
			tmp = xp.getChild(xp.root, "connection", 6);
			tmp = xp.getChild(tmp,"database");
			tmp.setTextContent(databaseName);
		
			Element step ;
			// 生成起止时间变量字段
			if("1".equals(syscAdd) && StrUtil.isNotBlank(updateFiled) && StrUtil.isNotBlank(createFiled)) {
				step = xp.getChild(xp.root, "step",4 );
				tmp = xp.getChild(step, "fields");
				tmp.appendChild(createTime("starttime1","${starttime}"));
				tmp.appendChild(createTime("endtime2","${endtime}"));
			}
			
			
			step = xp.getChild(xp.root, "step", 5);			
			
			tmp = xp.getChild(step,"name");
			tmp.setTextContent("表输入");
			
			// Here one non-blank column is enough: with updateFiled "u" and createFiled blank,
			// variables are switched on but no starttime/endtime fields were appended above.
			if("1".equals(syscAdd) && (StrUtil.isNotBlank(updateFiled) || StrUtil.isNotBlank(createFiled))) {
				tmp = xp.getChild(step,"variables_active");
				tmp.setTextContent("Y");
			}
			
			
			tmp = xp.getChild(step,"sql");
			// The column list and concat_sql are passed through, so the generated SELECT depends
			// on the same metadata used for the field lists below.
			tmp.setTextContent(ElePGUtils.getStepNewTableInputSqlForPG(sourceTableName,modelName,updateFiled,createFiled,syscAdd, list,concat_sql,null));
 
			tmp = xp.getChild(step,"connection");
			tmp.setTextContent(connectVO.getConnectName());
			
			
//--------------------------------------------------------------------------------------
			step = xp.getChild(xp.root, "step", 0);
			Element fields = xp.getChild(step,"fields");
			// 清空子节点 
			NodeList  keys = fields.getElementsByTagName("field");
			// getElementsByTagName returns a live list, so removing from the end keeps the
			// remaining indices valid; a forward loop would skip every other node.
			for (int i = keys.getLength() - 1; i >= 0; i--) {  
				fields.removeChild(keys.item(i));
			}
			
			// Rebuilds one field per column, in the order the column lookup returned them.
			for (TableFiledVo vo : list) {
				fields.appendChild(createKey(vo.getFiledName()) ); 
			}
 
			// The select step is rebuilt in a fixed order: for columns id and name it ends up as
			// field id, field name, field outputValue, select_unspecified N, remove id, remove
			// name.
			step = xp.getChild(xp.root, "step", 2);
			fields = xp.getChild(step,"fields");
			
			keys = fields.getElementsByTagName("field");
			for (int i = keys.getLength() - 1; i >= 0; i--) {  
				fields.removeChild(keys.item(i));
			}
			
			keys = fields.getElementsByTagName("remove");
			for (int i = keys.getLength() - 1; i >= 0; i--) {  
				fields.removeChild(keys.item(i));
			}
			
			keys = fields.getElementsByTagName("select_unspecified");
			for (int i = keys.getLength() - 1; i >= 0; i--) {  
				fields.removeChild(keys.item(i));
			}
			
			for (TableFiledVo vo : list) {
				fields.appendChild(createKeyBySelectValues(vo.getFiledName(),"field") );
			}
			fields.appendChild(createKeyBySelectValues("outputValue","field") );
			fields.appendChild(createKeyBySelectValues("select_unspecified") );
			
			for (TableFiledVo vo : list) {
				fields.appendChild(createKeyBySelectValues(vo.getFiledName(),"remove") );
			}
			
			
			// For db, public and orders the topic becomes "etl_db_public_orders".
			step = xp.getChild(xp.root,"step", 1);
			tmp = xp.getChild(step,"TOPIC");
			tmp.setTextContent("etl_"+databaseName+"_"+ modelName+"_"+ sourceTableName);
 
			
			// The file name repeats the info name set earlier, with ".ktr" appended.
			xp.saveConfig( newDir +databaseName+"_"+ modelName+"_"+ sourceTableName+".ktr");
			 
			// Elapsed time covers the template reload, the column lookup and the save for this one
			// table.
			long end_time = System.currentTimeMillis();
			System.out.println(databaseName+"_"+ modelName+"_"+ sourceTableName+".ktr"+"   --> 文件创建成功,耗时:"+(end_time - current_time)+"毫秒"); 	
			}
 
		// Closed only after the loop finishes.
		if(tabRS != null && !tabRS.isClosed()) {
			tabRS.close();
		}
		System.out.println(Pub.GetTime() + " \t---->\t 单个执行完毕!!!");  
	} 
	
	/**
	 * Produces a field whose name and element children both carry the column name.
	 */
	private static Element createKey(String tagName){
		Element newField = xp.createElement("field");
		Element name = xp.createElement("name");
		Element element = xp.createElement("element");
		name.setTextContent(tagName);
		element.setTextContent(tagName);
		newField.appendChild(name);
		newField.appendChild(element);
		return newField;
	}
	
	/**
	 * Builds a String-typed variable field; format, currency, decimal and group stay empty, length
	 * and precision are -1, and values are trimmed on both sides.
	 */
	private static Element createTime(String name,String variableName){
		Element newField = xp.createElement("field");
		Element nameEle = xp.createElement("name");
		Element variable = xp.createElement("variable");
		Element type = xp.createElement("type");
		Element format = xp.createElement("format");
		Element currency = xp.createElement("currency");
		Element decimal = xp.createElement("decimal");
		Element group = xp.createElement("group");
		Element length = xp.createElement("length");
		Element precision = xp.createElement("precision");
		Element trim_type = xp.createElement("trim_type");
		
		nameEle.setTextContent(name);
		variable.setTextContent(variableName);
		type.setTextContent("String");
		
		length.setTextContent("-1");
		precision.setTextContent("-1");
		trim_type.setTextContent("both");
		
		newField.appendChild(nameEle);
		newField.appendChild(variable);
		newField.appendChild(type);
		newField.appendChild(format);
		newField.appendChild(currency);
		newField.appendChild(decimal);
		newField.appendChild(group);
		newField.appendChild(length);
		newField.appendChild(precision);
		newField.appendChild(trim_type);
		
		return newField;
		
	}
	
	/**
	 * Wraps a single name child in an element whose tag is typeFiled, so the same helper makes
	 * both field and remove entries.
	 */
	private static Element createKeyBySelectValues(String tagName,String typeFiled){
		Element newField = xp.createElement(typeFiled);
		Element name = xp.createElement("name");
		name.setTextContent(tagName);
		newField.appendChild(name);
		return newField;
	}
	/**
	 * Produces an element of the given tag whose only content is "N".
	 */
	private static Element createKeyBySelectValues(String typeFiled){
		Element newField = xp.createElement(typeFiled);
		newField.setTextContent("N");
		return newField;
	}
	
	/**
	 * Builds an attribute node pairing the code PORT_NUMBER with the given port text.
	 */
	private static Element createAttribute(String port) {
		Element newField = xp.createElement("attribute");
		Element code = xp.createElement("code");
		code.setTextContent("PORT_NUMBER");
		Element attribute = xp.createElement("attribute");
		attribute.setTextContent(port);
		newField.appendChild(code);
		newField.appendChild(attribute);
		return newField;
	}
	
	
}
