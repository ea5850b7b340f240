/*
 * Generates one .ktr transformation file per table of a database schema. Each run method builds
 * the output directory, and makeKtr and the two makeKtrEndToEnd methods then query
 * information_schema for table names. For each table they edit an XML template held in the shared
 * static parser: the info name, the table-input SQL, the field lists, the Kafka-style topic and
 * the count SQL. Each edited document is then saved. Every method and helper acts on whatever
 * document xp currently holds, so the order of init, connection replacement and edits matters, and
 * concurrent calls would corrupt each other's output.
 */
package com.dorlarel.script;

import com.dorlarel.config.Config;
import com.dorlarel.config.EleUtils;
import com.dorlarel.config.Pub;
import com.dorlarel.constant.Constant;
import com.dorlarel.db.DBConn;
import com.dorlarel.parser.XmlParser;
import com.dorlarel.utils.ReplaceConnectionUtil;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewYLClientToKafka {

	/**
	 * Shared by every method; the create helpers build nodes from the document loaded last, so
	 * they must be called after the matching init.
	 */
	private static XmlParser xp = new XmlParser();

	/**
	 * @param filename
	 *            输出子目录名
	 * @param databaseName
	 *            数据库名
	 * @param fileUrl
	 *            写入文件的文件夹地址
	 */
	public static void run(String filename, String databaseName,
			String fileUrl, String dirName, String keyWord) throws IOException, SQLException {

		// Config is reread on each call; the key below picks the template path that makeKtr edits
		// for every table.
		Config c = new Config("conf/config.xml");
		String fileName = c.getValue("new_yl_client");
		String dbName = "${ora_yl_db}";
		// makeKtr never calls init, so this load is what it edits; the same document is then
		// reused and rewritten for all tables.
		xp.init(fileName);
		// For example, fileUrl "/out", filename "a" and dirName "DB" give "/out/client/a/db/".
		String dir = fileUrl + "/client/" + filename + "/"
				+ dirName.toLowerCase() + "/";
		// create ktrs
		makeKtr(dir, filename, databaseName, fileUrl, dbName, keyWord);
	}

	/**
	 * @param filename
	 *            输出子目录名
	 * @param databaseName
	 *            数据库名
	 * @param fileUrl
	 *            写入文件的文件夹地址
	 * @param cur
	 *            获得那个从数据库
	 * @param keyWord
	 *            拼接的参数
	 */
	public static void runMultiple(String filename, String databaseName,
			String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException {
		Config c = new Config("conf/config.xml");
		String fileName = c.getValue("new_yl_client");
		xp.init(fileName);
		// With cur 2, suf is "${ora_yl2" and dbName becomes "${ora_yl2_db}", the placeholder later
		// embedded in the count SQL.
		String suf = "${ora_yl" + cur;
		String dbName = suf + "_db}";
		// Called after init so it acts on the template just loaded rather than on an earlier
		// document.
		ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_yl_ip}");
		// The server number is appended to the subfolder, so cur 2 with filename "a" writes under
		// "/out/client/a2/...".
		String dir = fileUrl + "/client/" + filename + cur + "/"
				+ dirName.toLowerCase() + "/";
		// create ktrs
		makeKtr(dir, filename, databaseName, fileUrl, dbName, keyWord);
	}

	/** ⽤于生成 端到端的配置⽂件
	 * @param filename
	 *            输出子目录名
	 * @param databaseName
	 *            数据库名
	 * @param fileUrl
	 *            写入文件的文件夹地址
	 * @param cur
	 *            获得那个从数据库
	 * @param keyWord
	 *            拼接的参数
	 */
	public static void runEndToEndMultiple(String filename, String databaseName,
			String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException{
		// create ktrs
		String dir = fileUrl + "/client/" + filename + cur + "/"
				+ dirName.toLowerCase() + "/";
		// No template is loaded here; makeKtrEndToEnd loads its own template per table and applies
		// the cur-based connection itself.
		makeKtrEndToEnd(dir, databaseName, cur, true, keyWord);
	}
	/**
	 * @param filename  输出子目录名
	 * @param databaseName 数据库名
	 * @param fileUrl  写入文件的文件夹地址
	 * @param dirName   目录名
	 * @param keyWord   拼接的参数
	 */
	public static void runEndToEnd(String filename, String databaseName,
			String fileUrl, String dirName, String keyWord) throws IOException, SQLException{
		String dir = fileUrl + "/client/" + filename + "/"
				+ dirName.toLowerCase() + "/";
		// cur is passed as 0 but is ignored because multiple is false, which selects the
		// "${ora_yl_db}" placeholder.
		makeKtrEndToEnd(dir, databaseName, 0, false, keyWord);
	}
	/**
	 * 端到端需求的配置文件
	 * @param filename
	 * @param databaseName
	 * @param fileUrl
	 * @param dirName
	 * @param keyWord
	 * @throws IOException
	 * @throws SQLException
	 */
	public static void runEndToEndOneZk(String filename, String databaseName,
			String fileUrl, String dirName, String keyWord) throws IOException, SQLException{
		String dbName = "${ora_yl_db}";
		String dir = fileUrl + "/client/" + filename + "/"
				+ dirName.toLowerCase() + "/";
		// Same flow as runEndToEnd but with the one-zk templates, and no numeric suffix on the
		// directory.
		makeKtrEndToEndOneZk(dir, databaseName, 0, false, keyWord);
	}
	/**
	 * 端到端需求  包含多个数据库
	 * @param filename
	 * @param databaseName
	 * @param fileUrl
	 * @param cur
	 * @param dirName
	 * @param keyWord
	 * @throws IOException
	 * @throws SQLException
	 */
	public static void runEndToEndMultipleOneZk(String filename, String databaseName,
			String fileUrl, int cur, String dirName, String keyWord) throws IOException, SQLException{
		// create ktrs
		String dir = fileUrl + "/client/" + filename + cur + "/"
				+ dirName.toLowerCase() + "/";
		// multiple is true, so each table's template gets the cur-specific connection and
		// placeholder.
		makeKtrEndToEndOneZk(dir, databaseName, cur, true, keyWord);
	}
	/**
	 * @param dir      文件夹目录
	 * @param databaseName  数据库名
	 * @param cur      从数据库编号
	 * @param multiple 是否多个数据库
	 * @param keyWord   	拼接的参数
	 */
	public static void makeKtrEndToEndOneZk(String dir, String databaseName, int cur, boolean multiple, String keyWord) throws IOException, SQLException{
		File file = new File(dir);
		if (!file.exists()) {
			// mkdirs also creates missing parents, so saveConfig later writes into an existing
			// folder.
			file.mkdirs();
		}
		System.out.println("-------------数据库名=" + databaseName);
		// DISTINCT removes duplicate names. LOWER means entries in YILIAO_NOT_TABLE must be
		// lowercase, valid SQL IN-list values to exclude anything.
		ResultSet tabRS = DBConn
				.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
						+ databaseName
						+ "' and LOWER(table_name) not in("
						+ Constant.YILIAO_NOT_TABLE + ")");
		Config c = new Config("conf/config.xml");
		String fileName = c.getValue("yiliao_to_end_one_zk");
		xp.init(fileName);
		// Second template, used only for the diagnosis-detail table, whose layout has one extra
		// step before some of the edited ones.
		String filterFileName = c.getValue("tb_cis_diagnosis_detail_end_to_end_one_zk");
		// Records which template is loaded in this iteration, because the step indices used below
		// differ between the two templates.
		boolean flag = false;
		while (tabRS.next()) {
			long current_time = System.currentTimeMillis();
			String dbName;
			String strTabName = tabRS.getString(1);
			// Compared after lowercasing, so the constant must be lowercase to ever match.
			if (Constant.TB_CIS_DIAGNOSIS_DETAIL.equals(strTabName.toLowerCase())) {
				// Reloaded for every table because the previous iteration edited the document in
				// place; without it, the leftover fields of the last table would carry over.
				xp.init(filterFileName);
				flag = true;
				if (multiple) {
					String suf = "${ora_yl" + cur;
					dbName = suf + "_db}";
					// Must be repeated after each init, since the connection change belongs to the
					// document that init just replaced.
					ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_yl_ip}");
				} else {
					dbName = "${ora_yl_db}";
				}
				
			} else {
				xp.init(fileName);
				flag = false;
				if (multiple) {
					String suf = "${ora_yl" + cur;
					dbName = suf + "_db}";
					ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_yl_ip}");
				} else {
					dbName = "${ora_yl_db}";
				}
			}
			// Runs after the per-table init for the same reason, so every saved file carries the
			// row-set change.
			ReplaceConnectionUtil.replaceSizeRowset(xp);
			// 获取数据库中表的所有字段  
			List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
			Element tmp, step;
			Element fields;
			NodeList keys;
			/**
			 * <info> <name>⽂件描述</name> </info>
			 */
			tmp = xp.getChild(xp.root, "info");
			tmp = xp.getChild(tmp, "name");
			tmp.setTextContent(strTabName);
			// 获得表输⼊控件
			if (flag) {
				// Index 7 here versus 6 in the general template for the same table-input step, as
				// counted by getChild.
				step = xp.getChild(xp.root, "step", 7);
			} else {
				step = xp.getChild(xp.root, "step", 6);
			}
			tmp = xp.getChild(step, "name");
			tmp.setTextContent("表输入");
			tmp = xp.getChild(step, "sql");
			tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));
			// 选择值控件  重建字段列表
			step = xp.getChild(xp.root, "step", 1);
			fields = xp.getChild(step, "fields");
			keys = fields.getElementsByTagName("field");
			// Iterates backwards over the live NodeList returned by getElementsByTagName, so
			// removals do not shift the items still to visit; removeChild requires each match to
			// be a direct child of fields.
			for (int i = keys.getLength() - 1; i >= 0; i--) {
				fields.removeChild(keys.item(i));
			}
			keys = fields.getElementsByTagName("select_unspecified");
			for (int i = keys.getLength() - 1; i >= 0; i--) {
				fields.removeChild(keys.item(i));
			}
			for (String column : list) {
				fields.appendChild(createKeyBySelectValues(column, "field"));
			}
			// Exactly one select_unspecified, set to N, follows the per-column field entries.
			fields.appendChild(createKeyBySelectValues("select_unspecified"));
			// 修改表数据  输出值    所有字段名全部输出
			step = xp.getChild(xp.root, "step", 0);
			tmp = xp.getChild(step, "table");
			tmp.setTextContent(strTabName);
			fields = xp.getChild(step, "fields");
			keys = fields.getElementsByTagName("field");
			for (int i = keys.getLength() - 1; i >= 0; i--) {
				fields.removeChild(keys.item(i));
			}
			for (String column : list) {
				// Each output field maps a column to the stream field of the same name.
				fields.appendChild(createField(column));
			}
			// 统计查询控件
			if (flag) {
				// The count step index is 3 in the diagnosis template and 2 in the general one.
				step = xp.getChild(xp.root, "step", 3);
			} else {
				step = xp.getChild(xp.root, "step", 2);
			}
			tmp = xp.getChild(step, "name");
			tmp.setTextContent("统计结果数据");
			tmp = xp.getChild(step, "sql");
			// Uses the dbName placeholder rather than databaseName, so the count query resolves
			// against the connection chosen above.
			tmp.setTextContent(EleUtils.getNewClientTableInputSql(strTabName, dbName));
			// 生成XMl文件
			xp.saveConfig(dir + strTabName + ".ktr");
			long end_time = System.currentTimeMillis();
			System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:"
					+ (end_time - current_time) + "毫秒");
		}
		tabRS.close();
		System.out.println(Pub.GetTime() + " 数据库：" + databaseName + " \t---->\t 执行完毕!!!");
	}
	public static void makeKtrEndToEnd(String dir, String databaseName, int cur, boolean multiple, String keyWord) throws IOException, SQLException{
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		System.out.println("-------------数据库名=" + databaseName);
		ResultSet tabRS = DBConn
				.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
						+ databaseName
						+ "' and LOWER(table_name) not in("
						+ Constant.YILIAO_NOT_TABLE + ")");
		Config c = new Config("conf/config.xml");
		// Same per-table reload pattern as the one-zk variant, but with its own templates and no
		// select-values rebuild.
		String fileName = c.getValue("yiliao_to_end");
		xp.init(fileName);
		String filterFileName = c.getValue("tb_cis_diagnosis_detail_end_to_end");
		boolean flag = false;
		while (tabRS.next()) {
			long current_time = System.currentTimeMillis();
			String dbName;
			String strTabName = tabRS.getString(1);
			if (Constant.TB_CIS_DIAGNOSIS_DETAIL.equals(strTabName.toLowerCase())) {
				flag = true;
				xp.init(filterFileName);
				if (multiple) {
					String suf = "${ora_yl" + cur;
					dbName = suf + "_db}";
					ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_yl_ip}");
				} else {
					dbName = "${ora_yl_db}";
				}
			} else {
				xp.init(fileName);
				flag = false;
				if (multiple) {
					String suf = "${ora_yl" + cur;
					dbName = suf + "_db}";
					ReplaceConnectionUtil.replaceConnetion(xp, suf, "${ora_yl_ip}");
				} else {
					dbName = "${ora_yl_db}";
				}
			}
			ReplaceConnectionUtil.replaceSizeRowset(xp);
			// 获取数据库中表的所有字段  
			List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
			Element tmp, step;
			Element fields;
			NodeList keys;
			/**
			 * <info> <name>⽂件描述</name> </info>
			 */
			tmp = xp.getChild(xp.root, "info");
			tmp = xp.getChild(tmp, "name");
			tmp.setTextContent(strTabName);
			// 获得表输⼊控件
			if (flag) {
				// Indices are one higher than in the one-zk templates: 8 or 7 for table input, and
				// 4 or 3 for the count step below.
				step = xp.getChild(xp.root, "step", 8);
			} else {
				step = xp.getChild(xp.root, "step", 7);
			}
			tmp = xp.getChild(step, "name");
			tmp.setTextContent("表输入");
			tmp = xp.getChild(step, "sql");
			tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName,keyWord));
			// 修改表数据  输出值    所有字段名全部输出
			step = xp.getChild(xp.root, "step", 0);
			tmp = xp.getChild(step, "table");
			tmp.setTextContent(strTabName);
			fields = xp.getChild(step, "fields");
			keys = fields.getElementsByTagName("field");
			for (int i = keys.getLength() - 1; i >= 0; i--) {
				fields.removeChild(keys.item(i));
			}
			for (String column : list) {
				fields.appendChild(createField(column));
			}
			// 统计查询控件
			if (flag) {
				step = xp.getChild(xp.root, "step", 4);
			} else {
				step = xp.getChild(xp.root, "step", 3);
			}
			tmp = xp.getChild(step, "name");
			tmp.setTextContent("统计结果数据");
			tmp = xp.getChild(step, "sql");
			tmp.setTextContent(EleUtils.getNewClientTableInputSql(strTabName, dbName));
			// 生成XMl文件
			xp.saveConfig(dir + strTabName + ".ktr");
			long end_time = System.currentTimeMillis();
			System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:"
					+ (end_time - current_time) + "毫秒");
		}
		tabRS.close();
		System.out.println(Pub.GetTime() + "数据库：" + databaseName + " \t---->\t 执行完毕!!!");
	}
	/**
	 * @param dir      文件夹目录
	 * @param filename	 输出子目录名
	 * @param databaseName  数据库名
	 * @param fileUrl 目录地址
	 * @param dbName    ${ora_yl_db}  ${ora_yl1_db}
	 * @param keyWord   	拼接的参数
	 */
	public static void makeKtr(String dir, String filename,
			String databaseName, String fileUrl, String dbName, String keyWord) throws IOException, SQLException {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		System.out.println("-------------数据库名=" + databaseName);
		ResultSet tabRS = DBConn
				.getResultSet("SELECT DISTINCT table_name as name FROM information_schema.TABLES WHERE TABLE_SCHEMA = '"
						+ databaseName
						+ "' and LOWER(table_name) not in("
						+ Constant.YILIAO_NOT_TABLE
						+ ")");
		// Done once, before the loop, because this method loads no template per table; every
		// iteration rewrites the same document.
		ReplaceConnectionUtil.replaceSizeRowset(xp);
		while (tabRS.next()) {
			long current_time = System.currentTimeMillis();
				String strTabName = tabRS.getString(1);
				// 获取数据库中表的所有字段  
				List<String> list = EleUtils.getColumnName(strTabName, databaseName, keyWord);
				Element tmp, step;
				Element fields;
				NodeList keys;
				/**
				 * <info> <name>⽂件描述</name> </info>
				 */
				tmp = xp.getChild(xp.root, "info");
				tmp = xp.getChild(tmp, "name");
				tmp.setTextContent(strTabName);
				// 获得表输⼊控件
				step = xp.getChild(xp.root, "step", 11);
				tmp = xp.getChild(step, "name");
				tmp.setTextContent("表输入");
				tmp = xp.getChild(step, "sql");
				tmp.setTextContent(EleUtils.getStepNewTableInputSql(strTabName, databaseName, keyWord));
				// 重建 name/element 字段列表
				step = xp.getChild(xp.root, "step", 0);
				fields = xp.getChild(step, "fields");
				keys = fields.getElementsByTagName("field");
				for (int i = keys.getLength() - 1; i >= 0; i--) {
					fields.removeChild(keys.item(i));
				}
				for (String column : list) {
					fields.appendChild(createKey(column));
				}
				// 选择值控件  重建 field / remove / select_unspecified
				step = xp.getChild(xp.root, "step", 5);
				fields = xp.getChild(step, "fields");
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
				for (String column : list) {
					fields.appendChild(createKeyBySelectValues(column, "field"));
				}
				fields.appendChild(createKeyBySelectValues("outputValue", "field"));
				fields.appendChild(createKeyBySelectValues("select_unspecified"));
				for (String column : list) {
					fields.appendChild(createKeyBySelectValues(column, "remove"));
				}
				/**
				 * <TOPIC>ETL_YILIAO_<表名></TOPIC>
				 */
				step = xp.getChild(xp.root, "step", 1);
				tmp = xp.getChild(step, "TOPIC");
				// A table named "tb_a" yields the topic "ETL_YILIAO_TB_A".
				tmp.setTextContent("ETL_YILIAO_".concat(strTabName.toUpperCase()));
				// 统计查询控件
				step = xp.getChild(xp.root, "step", 8);
				tmp = xp.getChild(step, "name");
				tmp.setTextContent("统计结果数据");
				tmp = xp.getChild(step, "sql");
				tmp.setTextContent(EleUtils.getNewClientTableInputSql(strTabName, dbName));
				xp.saveConfig(dir + strTabName + ".ktr");
				long end_time = System.currentTimeMillis();
				System.out.println(strTabName + ".ktr   --> 文件创建成功,耗时:"
						+ (end_time - current_time) + "毫秒");
		}
		tabRS.close();
		System.out.println(Pub.GetTime() + "数据库：" + databaseName + " \t---->\t 执行完毕!!!");
	}

	/**
	 * Builds a field whose column_name and stream_name both hold fieldName, for the output step's
	 * field list.
	 */
	private static Element createField(String fieldName) {
		Element column_name = xp.createElement("column_name");
		Element stream_name = xp.createElement("stream_name");
		column_name.setTextContent(fieldName);
		stream_name.setTextContent(fieldName);
		Element field = xp.createElement("field");
		field.appendChild(column_name);
		field.appendChild(stream_name);
		return field;
	}

	/**
	 * Builds a field holding name and element children that both carry the column name.
	 */
	private static Element createKey(String tagName) {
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
	 * typeFiled picks the wrapper tag, such as field or remove, around a single name child holding
	 * tagName.
	 */
	private static Element createKeyBySelectValues(String tagName,
			String typeFiled) {
		Element newField = xp.createElement(typeFiled);
		Element name = xp.createElement("name");
		name.setTextContent(tagName);
		newField.appendChild(name);
		return newField;
	}

	/**
	 * Creates an empty-named element whose text is N, used here only for select_unspecified.
	 */
	private static Element createKeyBySelectValues(String typeFiled) {
		Element newField = xp.createElement(typeFiled);
		newField.setTextContent("N");
		return newField;
	}
}
