/*
 * Builds and reads an XML envelope made of a root holding pid, requestid, planeid and result
 * header values, followed by a body. getNewXml writes the envelope from a MsgHeader and a body
 * string, and getMsgHeader reads the header back with a StAX stream reader. getNodeValue walks a
 * JDOM tree along a path of names, getAttribute scans StAX events, and getBody and getParentMsg
 * cut raw text out with regular expressions. Every reader is closed in finally, and stream or
 * parse errors are logged.
 */
package com.welrivex.common.util.xmlparse;

import com.welrivex.comm.util.LogUtil;
import com.welrivex.extern.comm.MsgHeader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**************************************************************************
 * xml文档处理类
 *******************************************************************************/
public class XmlParseUtil {

    private static final LogUtil log = LogUtil.getLog(XmlParseUtil.class
            .getName());

    /**
     * 获取MsgHeader对象
     * 
     * @param xmlMessage
     * @return MsgHeader msgHeader
     */
    public static MsgHeader getMsgHeader(String xmlMessage) {
        if (xmlMessage == null)
            return null;

        // 首先设置一个对应完成的标识
        int flag = 0x0F;

        MsgHeader msgHeader = new MsgHeader();
        StringReader in = new StringReader(xmlMessage);
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // 禁止解析DTD和外部实体
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader reader = null;
        try {
            // 创建XML事件读取器
            reader = xmlif.createXMLStreamReader(in);

            // 获取消息头
            int event;
            while (reader.hasNext()) {
                // 读取XML元素
                event = reader.next();
                // Only start tags are examined. Header tags are matched by local name, ignoring
                // case, so a namespace prefix does not block a match. getElementText reads the
                // text, moves to the end tag, and throws XMLStreamException if the element holds
                // child elements.
                if (event == XMLEvent.START_ELEMENT) {
                    try {
                        if (XmlConstents.PID
                                .equalsIgnoreCase(reader.getLocalName())) {
                            msgHeader
                                    .setPid(Integer.parseInt(reader
                                            .getElementText()));
                            // Each header tag clears bits of flag with its own mask (0x0E, 0x0D,
                            // 0x0C, 0x0B), so flag stays 0x0F only while no header tag has been
                            // seen.
                            flag &= 0x0E;
                        } else if (XmlConstents.REQUESTID
                                .equalsIgnoreCase(reader.getLocalName())) {
                            msgHeader.setRequestId(Long.parseLong(reader
                                    .getElementText()));
                            flag &= 0x0D;
                        } else if (XmlConstents.PLANEID
                                .equalsIgnoreCase(reader.getLocalName())) {
                            msgHeader.setPlaneId(Short.parseShort(reader
                                    .getElementText()));
                            flag &= 0x0C;
                        } else if (XmlConstents.RESULT
                                .equalsIgnoreCase(reader.getLocalName())) {
                            msgHeader.setResult(Short.parseShort(reader
                                    .getElementText()));
                            flag &= 0x0B;
                        } else {
                            // Before any header tag, an unknown tag such as the root is skipped;
                            // after one, an unknown tag ends the scan. For
                            // <SouthMessage><pid>1</pid>...<body>, the root is skipped, pid sets
                            // flag to 0x0E, and body then breaks the loop.
                            if (flag == 0x0F) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Header text that does not parse, such as "abc" or a pid of 3000000000
                        // (beyond int), zeroes all four fields and stops the scan. The header
                        // object is still returned rather than null.
                        log.error(e.getMessage());
                        msgHeader.setPid(0);
                        msgHeader.setRequestId(0L);
                        msgHeader.setPlaneId((short) 0);
                        msgHeader.setResult((short) 0);
                        break;
                    }
                }
            }
        } catch (XMLStreamException e) {
            log.error(e.getMessage());
            // A malformed stream gives null, unlike the zeroed header that results from a number
            // error.
            msgHeader = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    log.error(e.getMessage());
                }
            }
            in.close();
        }

        return msgHeader;
    }

    /**
     * 根据MsgHeader对象创建xml，msgHeader或msgBody为空时返回null
     * 
     * @param MsgHeader
     *            msgHeader
     * @param String
     *            msgBody
     * @return 一段XML字符串
     */
    public static String getNewXml(MsgHeader msgHeader, String msgBody) {
        String xmlStr = null;
        if (msgBody != null && msgHeader != null) {
            // The first <?...?> in the body, such as an XML declaration, is removed so it does not
            // land inside the body element. The lazy match stops at the first ?>.
            String pattern = "<\\?.*?\\?>";
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher match = p.matcher(msgBody);
            if (match.find())
                msgBody = msgBody.replaceFirst(pattern, "");

            // The header elements come before body, which suits getMsgHeader: it stops at the
            // first other tag after a header tag.
            Element newRoot = new Element(XmlConstents.SOUTHMESSAGE);

            Element pid = new Element(XmlConstents.PID);
            Element requestid = new Element(XmlConstents.REQUESTID);
            Element planeid = new Element(XmlConstents.PLANEID);
            Element result = new Element(XmlConstents.RESULT);

            // 创建body节点
            Element body = new Element(XmlConstents.BODY);

            newRoot.addContent(pid);
            newRoot.addContent(requestid);
            newRoot.addContent(planeid);
            newRoot.addContent(result);

            pid.addContent(String.valueOf(msgHeader.getPid()));
            requestid.addContent(String.valueOf(msgHeader.getRequestId()));
            planeid.addContent(String.valueOf(msgHeader.getPlaneId()));
            result.addContent(String.valueOf(msgHeader.getResult()));

            newRoot.addContent(body);

            // 向body节点添加值
            body.addContent(msgBody);

            Document doc = new Document(newRoot);
            XMLOutputter out = new XMLOutputter();
            String strXml = out.outputString(doc);

            // 将输出时被转义的"&lt;"、"&gt;"、"&amp;"还原为"<"、">"、"&"
            String replaceLt = "&lt;";
            String replaceGt = "&gt;";

            // body holds msgBody as text, so XMLOutputter escapes its markup; turning every &lt;
            // and &gt; back, and &amp; last, gives msgBody back unchanged, its own entities too.
            Pattern patLt = Pattern.compile(replaceLt);
            Matcher matLt = patLt.matcher(strXml);

            Pattern patGt = Pattern.compile(replaceGt);
            String s = matLt.replaceAll("<");
            Matcher matGt = patGt.matcher(s);
            // Example: a body "<a>x &lt; y</a>" is written as &lt;a&gt;x &amp;lt; y&lt;/a&gt;. The
            // first two passes give <a>x &amp;lt; y</a>, and the last pass restores the original.
            xmlStr = matGt.replaceAll(">").replace("&amp;", "&");

        }
        return xmlStr;
    }

    /**
     * 支持多个父节点的xml字符串情况，如：topic节点包括appid、moduleid。
     * 
     * @param xml
     * @param nodes
     * @return String
     */
    public static String getNodeValue(String xml, String[] nodes) {
        String text = null;
        // A null xml or null path gives null. nodes[0] must name the root, compared ignoring case;
        // each later name is looked up among the children of the element matched before it, and
        // the first child with that name is taken.
        if (xml != null && nodes != null) {
            StringReader in = new StringReader(xml);
            SAXBuilder builder = new SAXBuilder();
            // 禁止解析外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                // 根据输入流创建文档对象
                Document document = builder.build(in);
                // 得到根元素
                Element root = document.getRootElement();
                // 判断根元素，没有当前需要查找的节点时返回null，
                if (!root.getName().equalsIgnoreCase(nodes[0])) {
                    return null;
                }

                List list = root.getChildren();
                Iterator it = list.iterator();

                Element element = null;
                // If a level has no match, its iterator is left exhausted, so no later level finds
                // anything and null comes back. A one-name path also gives null. Example: for
                // <topic><appid>7</appid><moduleid>3</moduleid></topic> and the path
                // {"topic","moduleid"}, appid is skipped and "3" is returned.
                for (int j = 1; j < nodes.length; j++) {
                    while (it.hasNext()) {
                        element = (Element) it.next();
                        if (!element.getName().equalsIgnoreCase(nodes[j])) {
                            continue;
                        }
                        if (j == nodes.length - 1) { // 当迭代到最后一个节点时，返回节点对应的值。
                            text = element.getText();
                            return text;
                        }

                        // 进入下一层子节点继续查找
                        list = element.getChildren();
                        it = list.iterator();
                        break;
                    }
                }

            } catch (JDOMException e) {
                // Errors are only logged; text is still null here, so the method returns null.
                log.error(e.getMessage());
            } catch (IOException e) {
                log.error(e.getMessage());
            } finally {
                in.close();
            }
        }
        return text;
    }

    /**
     * 解析xml后，获取指定结点的属性值
     * 
     * @param xml
     * @param nodes
     * @param attributename
     * @return String
     */
    @SuppressWarnings("unchecked")
    public static String getAttribute(String xml, String[] nodes,
            String attributename) {
        String attribute = null;
        // nodes[0] is never read: the search starts at nodes[1], and the root is not checked.
        if (xml != null && nodes != null && attributename != null) {
            StringReader in = new StringReader(xml);
            XMLInputFactory xmlif = XMLInputFactory.newFactory();
            // 禁止解析DTD和外部实体
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLEventReader reader = null;
            try {
                // 加入到Reader读取
                reader = xmlif.createXMLEventReader(in);

                // 从第二个节点开始逐个查找
                for (int i = 1; i < nodes.length; i++) {
                    while (reader.hasNext()) {
                        // 逐个读入
                        XMLEvent event = reader.nextEvent();

                        if (!event.isStartElement()) {
                            continue;
                        }
                        StartElement startElement = event.asStartElement();
                        if (!startElement.getName().toString()
                                .equalsIgnoreCase(nodes[i])) {
                            continue;
                        }
                        Iterator<Attribute> attrs = startElement.getAttributes();
                        while (attrs.hasNext()) {
                            Attribute attr = attrs.next();

                            // The value is taken at every level whose element carries the
                            // attribute, and later finds overwrite earlier ones. For <a><b
                            // id="1"><c id="2"/></b></a>, the path {"a","b","c"} and "id", b sets
                            // "1" and c then sets "2", which is returned. If c had no id, "1"
                            // would be returned.
                            if (attr.getName().getLocalPart()
                                    .equalsIgnoreCase(attributename)) {
                                attribute = attr.getValue();
                            }
                        }
                        break;
                    }
                }
            } catch (XMLStreamException e) {
                log.error(e.getMessage());
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (XMLStreamException e) {
                        log.error(e.getMessage());
                    }
                }
                in.close();
            }
        }
        return attribute;
    }

    /**
     * 获取body标签内值
     * 
     * @param xmlMsg
     * @return
     */
    public static String getBody(String xmlMsg) {
        String msg = null;
        if (xmlMsg == null) {
            return msg;
        }

        // The greedy .* with DOTALL spans from the first <body> to the last </body>, across line
        // breaks, so nested or repeated body tags stay in the result. A body tag with attributes
        // or spaces does not match, and the method gives null.
        String pattern = "<body>.*</body>"; // 匹配<body></body>
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher match = p.matcher(xmlMsg);

        if (match.find()) {
            String str = match.group();
            // 6 and 7 are the lengths of <body> and </body>, so <body><x/></body> yields <x/>.
            // Because the match ignores case, <BODY> is cut the same way.
            msg = str.substring(6, str.length() - 7); // 去掉<body></body>
        }
        return msg;
    }

    /**
     * 支持最外层节点，只适用内部无标签节点。
     * 
     * @param xmlMsg
     * @param node
     * @return
     */
    public static String getParentMsg(String xmlMsg, String node) {
        if (xmlMsg == null || node == null) {
            return null;
        }

        // 匹配<node></node>
        String msg = null;
        // node goes into the regex unquoted, so its characters keep any regex meaning. As in
        // getBody, the match is greedy, ignores case and spans lines.
        String pattern = "<" + node + ">.*</" + node + ">";
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        Matcher match = p.matcher(xmlMsg);
        if (match.find()) {
            // The open tag is node.length()+2 characters long and the close tag node.length()+3.
            // For node "appid" and <appid>7</appid>, the match has length 16, and substring(7, 8)
            // gives "7".
            String str = match.group();
            // 去掉<node></node>
            msg = str.substring(node.length() + 2, str.length()
                    - (node.length() + 3));
        }
        return msg;
    }
}
