/*
 * Checks ReplaceConnectionUtil on XML templates loaded with XmlParser. In new_yl_client.xml,
 * replaceConnetion renames every setting of the connection whose server equals the flag value, and
 * leaves the other connection and the steps as they are. replaceSizeRowset writes
 * Constant.SIZE_ROWSET into the info element; the test restores that static field in finally.
 */
package com.dorlarel.utils;

import static org.junit.Assert.assertEquals;

import com.dorlarel.constant.Constant;
import com.dorlarel.parser.XmlParser;

import org.junit.Test;
import org.w3c.dom.Element;

public class ReplaceConnectionUtilTest {

    private static String text(XmlParser xp, Element parent, String name) {
        return xp.getChild(parent, name).getTextContent();
    }

    @Test
    public void numbersOnlyTheConnectionOnTheFlaggedServer() throws Exception {
        XmlParser xp = new XmlParser();
        xp.init("template/new_yl_client.xml");
        // The new prefix has no closing brace; the suffixes add it, giving "${ora_yl3_ip}" and the
        // like.
        ReplaceConnectionUtil.replaceConnetion(xp, "${ora_yl3", "${ora_yl_ip}");
        // Index 0 is the first connection, whose server matched the flag.
        Element source = xp.getChild(xp.root, "connection", 0);
        assertEquals("${ora_yl3_ip}", text(xp, source, "server"));
        assertEquals("${ora_yl3_db}", text(xp, source, "database"));
        assertEquals("${ora_yl3_port}", text(xp, source, "port"));
        assertEquals("${ora_yl3_user}", text(xp, source, "username"));
        assertEquals("${ora_yl3_pwd}", text(xp, source, "password"));
        // The second attribute of the connection holds the port and is renamed too.
        assertEquals("${ora_yl3_port}", xp.getChild(source, "attribute", 1).getTextContent());
        // The second connection's server does not match the flag, so it keeps its etl_result
        // values.
        Element result = xp.getChild(xp.root, "connection", 1);
        assertEquals("${etl_result_ip}", text(xp, result, "server"));
        assertEquals("${etl_result_port}", xp.getChild(result, "attribute", 1).getTextContent());
        // a step's connection reference holds no server and stays as it is
        assertEquals("ora_yl", text(xp, xp.getChild(xp.root, "step", 11), "connection"));

        // once renumbered, the flag no longer matches
        ReplaceConnectionUtil.replaceConnetion(xp, "${ora_yl4", "${ora_yl_ip}");
        // The server now reads ${ora_yl3_ip}, not the flag, so the second call changes nothing.
        assertEquals("${ora_yl3_ip}", text(xp, source, "server"));
    }

    @Test
    public void sizeRowsetComesFromTheConstant() throws Exception {
        XmlParser xp = new XmlParser();
        xp.init("template/trans_to_db.xml");
        // The field is static and shared by every test, so its old value is kept and put back.
        String before = Constant.SIZE_ROWSET;
        Constant.SIZE_ROWSET = "500";
        try {
            ReplaceConnectionUtil.replaceSizeRowset(xp);
        } finally {
            Constant.SIZE_ROWSET = before;
        }
        // The value written to the XML stays 500 after the field is restored.
        assertEquals("500", text(xp, xp.getChild(xp.root, "info"), "size_rowset"));
    }
}
