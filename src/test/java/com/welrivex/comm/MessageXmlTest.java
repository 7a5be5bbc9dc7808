/*
 * Checks that XmlParseUtil wraps a message header and body into XML and reads both back, that it
 * finds node values, attributes and a tag's inner span by a path of tag names, and that
 * AmuMessageParseUtil turns an AMU reply into a result code and unescaped content. Input it cannot
 * read is expected to give null. The tests share only the constant XML and need no call order.
 */
package com.welrivex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrivex.comm.util.AmuMessageParseUtil;
import com.welrivex.common.util.xmlparse.XmlParseUtil;
import com.welrivex.extern.comm.MsgHeader;

import org.junit.Test;

/**
 * Building and reading the XML of messages and replies.
 */
public class MessageXmlTest {

    /**
     * Two sibling c elements show which match is taken, and nested a/b elements carry different k
     * attributes.
     */
    private static final String XML = "<r><a k=\"1\"><b k=\"2\">x</b></a><c>y</c><c>z</c></r>";

    @Test
    public void newXmlGivesBackItsHeaderAndBody() {
        MsgHeader header = new MsgHeader(100, 1, 7);
        header.setPlaneId((short) 2);
        header.setResult((short) 3);

        // The body is tried bare and with an XML declaration, and both give the same expected
        // body, so the declaration is not returned.
        for (String body : new String[] {"<cmd>ping</cmd>", "<?xml version=\"1.0\"?><cmd>ping</cmd>"}) {
            String xml = XmlParseUtil.getNewXml(header, body);
            MsgHeader parsed = XmlParseUtil.getMsgHeader(xml);
            assertEquals(7, parsed.getPid());
            assertEquals(header.getRequestId(), parsed.getRequestId());
            assertEquals(2, parsed.getPlaneId());
            assertEquals(3, parsed.getResult());
            assertEquals("<cmd>ping</cmd>", XmlParseUtil.getBody(xml));
        }
        // Entities in the attribute and in the text are expected back still escaped, exactly as
        // given.
        String body = "<cmd k=\"&amp;\">a &amp; b &lt; c &gt; d</cmd>";
        assertEquals(body, XmlParseUtil.getBody(XmlParseUtil.getNewXml(header, body)));
        assertNull(XmlParseUtil.getNewXml(header, null));
        assertNull(XmlParseUtil.getMsgHeader("<r>"));
    }

    @Test
    public void nodeValuesAndAttributesByPath() {
        assertEquals("x", XmlParseUtil.getNodeValue(XML, new String[] {"r", "a", "b"}));
        // Tags in the path match whatever their case, and of the two c elements the first, y, is
        // found.
        assertEquals("y", XmlParseUtil.getNodeValue(XML, new String[] {"R", "C"}));
        assertNull(XmlParseUtil.getNodeValue(XML, new String[] {"other", "c"}));
        // The root has only child elements and no text of its own, so it gives null.
        assertNull(XmlParseUtil.getNodeValue(XML, new String[] {"r"}));
        assertEquals("2", XmlParseUtil.getAttribute(XML, new String[] {"r", "a", "b"}, "k"));
        assertEquals("1", XmlParseUtil.getAttribute(XML, new String[] {"r", "a"}, "K"));
        assertNull(XmlParseUtil.getAttribute(XML, new String[] {"r", "c"}, "k"));
        // The span runs from the first opening c to the last closing c.
        assertEquals("y</c><c>z", XmlParseUtil.getParentMsg(XML, "c"));
        assertNull(XmlParseUtil.getParentMsg(XML, "d"));
    }

    @Test
    public void amuReplyGivesItsResultAndContent() {
        AmuMessage reply = AmuMessageParseUtil.getAmuMessage("<amu><RESULT>4</RESULT><content>&lt;x&gt;</content></amu>");
        assertEquals(4, reply.getResult());
        assertEquals("<x>", reply.getContent());
        // A result that is not a number reads as 0, while the content is still read.
        reply = AmuMessageParseUtil.getAmuMessage("<amu><result>bad</result><content>c</content></amu>");
        assertEquals(0, reply.getResult());
        assertEquals("c", reply.getContent());
        assertNull(AmuMessageParseUtil.getAmuMessage(null));
    }

    /**
     * The timeout makes a parser that loops on cut-off input fail instead of hanging the build.
     */
    @Test(timeout = 10000)
    public void replyThatIsNotWellFormedGivesNull() {
        assertNull(AmuMessageParseUtil.getAmuMessage("Part of message is lost!"));
        assertNull(AmuMessageParseUtil.getAmuMessage("<amu><result>0</result>"));
        assertNull(AmuMessageParseUtil.getAmuMessage("<amu><result>0"));
    }
}
