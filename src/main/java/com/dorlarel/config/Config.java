package com.dorlarel.config;

import com.dorlarel.parser.XmlParser;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Reads conf/config.xml, whose root holds one element per template key with the template's path
 * as its text, e.g. &lt;kjb&gt;template/kjb.xml&lt;/kjb&gt;.
 */
public class Config {

    private XmlParser xp = new XmlParser();

    public Config(String path) throws IOException {
        xp.init(path);
    }

    /**
     * 模板路径, 没有配置时返回 null
     */
    public String getValue(String key) {
        Element value = xp.getChild(xp.root, key);
        return value == null ? null : value.getTextContent().trim();
    }
}
