/*
 * Rewrites connection settings in a parsed transformation XML so that they point at placeholders
 * built from a prefix, and sets the row set size in the info block. replaceConnetion finds
 * connection elements whose server text equals dbFlag, replaces five settings, then calls
 * replacePortNumber so the PORT_NUMBER attribute gets the same port placeholder.
 */
package com.dorlarel.utils;

import com.dorlarel.constant.Constant;
import com.dorlarel.parser.XmlParser;

import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReplaceConnectionUtil {

    /**
     * 连接配置修改
     */
    public static void replaceConnetion(XmlParser xp, String suf,String dbFlag) {
        NodeList nodeList = xp.getChilds(xp.root, "connection");
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element connection = (Element) nodeList.item(i);
                Element child =xp.getChild(connection,"server");
                // Only connections whose current server text exactly equals dbFlag are changed.
                if (child != null && Objects.equals(dbFlag, child.getTextContent())) {
                    // Each value is suf plus a suffix and a closing brace; for example suf "${pg"
                    // gives ${pg_ip}, ${pg_db}, ${pg_port}, ${pg_user} and ${pg_pwd}.
                    child.setTextContent(suf + "_ip}");
                    child =xp.getChild(connection,"database");
                    child.setTextContent(suf + "_db}");
                    String port = suf + "_port}";
                    child =xp.getChild(connection,"port");
                    child.setTextContent(port);
                    child =xp.getChild(connection,"username");
                    child.setTextContent(suf + "_user}");
                    child =xp.getChild(connection,"password");
                    child.setTextContent(suf + "_pwd}");
                    // The port placeholder is also written to the PORT_NUMBER attribute, so both
                    // port settings hold the same value.
                    replacePortNumber(xp, connection, port);
                }
            }
        }
    }

    /**
     * PORT_NUMBER 节点修改
     */
    private static void replacePortNumber(XmlParser xp, Element connection, String value) {
        NodeList list = xp.getChilds(connection, "attribute");
        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                // connection is reassigned to each attribute element, and the new value goes into
                // that element's nested attribute child.
                connection = (Element) list.item(i);
                Element child =xp.getChild(connection,"code");
                if (child != null && Objects.equals("PORT_NUMBER", child.getTextContent())) {
                    child =xp.getChild(connection,"attribute");
                    child.setTextContent(value);
                }
            }
        }
    }

    /**
     * 替换转换的 size_rowset 值
     */
    public static void replaceSizeRowset(XmlParser xp) {
        // Any exception is printed and not rethrown, so callers carry on; a missing size_rowset
        // element is skipped without error.
        try {
            if (xp != null) {
                Element info =xp.getChild(xp.root, "info");
                Element sizeRowset =xp.getChild(info, "size_rowset");
                if (sizeRowset != null) {
                    sizeRowset.setTextContent(Constant.SIZE_ROWSET);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
