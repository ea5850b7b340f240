package com.dorlarel.parser;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads one XML template into a DOM, finds elements by tag name among the descendants of an
 * element, and writes the edited document out again.
 */
public class XmlParser {

    private Document doc;

    /**
     * 文档根节点
     */
    public Element root;

    /**
     * 读取模板文件, 之前的文档被替换
     */
    public void init(String file) throws IOException {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
        } catch (Exception e) {
            throw new IOException("模板读取失败:" + file, e);
        }
        root = doc.getDocumentElement();
    }

    /**
     * 第一个名为 name 的后代节点, 没有时返回 null
     */
    public Element getChild(Element parent, String name) {
        return getChild(parent, name, 0);
    }

    /**
     * 第 index 个(从0开始)名为 name 的后代节点, 没有时返回 null
     */
    public Element getChild(Element parent, String name, int index) {
        return (Element) getChilds(parent, name).item(index);
    }

    /**
     * 所有名为 name 的后代节点, 按文档顺序
     */
    public NodeList getChilds(Element parent, String name) {
        return parent.getElementsByTagName(name);
    }

    public Element createElement(String name) {
        return doc.createElement(name);
    }

    /**
     * 以UTF-8保存当前文档
     */
    public void saveConfig(String file) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(new File(file)));
        } catch (Exception e) {
            throw new IOException("文件保存失败:" + file, e);
        }
    }
}
