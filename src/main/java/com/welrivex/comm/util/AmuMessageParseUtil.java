package com.welrivex.comm.util;

import com.welrivex.comm.AmuMessage;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Util class of AmuMessage.
 *
 */
public class AmuMessageParseUtil {
    /**
     * Logger.
     */
    private static final LogUtil log = LogUtil.getLog(AmuMessageParseUtil.class.getName());

    /**
     * Elem key 'content' for AmuMessage.
     */
    private static final String CONTENT = "content";

    /**
     * Elem key 'result' for AmuMessage.
     */
    private static final String RESULT = "result";

    /**
     * Get a AmuMessage object parsed from xmlMessage.
     *
     * @param xmlMessage
     * @return return AmuMessage object after parse
     */
    public static AmuMessage getAmuMessage(String xmlMessage) {
        if (xmlMessage != null) {
            return parse(xmlMessage);
        }

        // Null input gives null, which is the same result as a failed parse, so callers cannot
        // tell the two apart.
        return null;
    }

    /**
     * parse xml message to AmuMessage
     *
     * @param data
     *            data
     * @return return AmuMessage object if parse success; else return null
     */
    private static AmuMessage parse(String data) {
        AmuMessage amuMessage = new AmuMessage();
        StringReader in = new StringReader(data);
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // no DTDs or external entities
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = null;

        try {
            reader = xmlif.createXMLStreamReader(in);

            while (reader.hasNext()) {
                int event = reader.next();
                // A failure on one element is logged and the loop moves on, so the message is
                // still returned with that field unset. For example, non-numeric result text makes
                // parseInt throw here.
                try {
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        // Names match case-insensitively, so <Content> and <CONTENT> both count.
                        // If an element repeats, the last one wins. getElementText reads up to the
                        // end tag and throws on nested elements.
                        if (CONTENT.equalsIgnoreCase(reader.getLocalName())) {
                            amuMessage.setContent(reader.getElementText());
                        } else if (RESULT.equalsIgnoreCase(reader.getLocalName())) {
                            amuMessage.setResult(Integer.parseInt(reader.getElementText()));
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        } catch (XMLStreamException | RuntimeException e) {
            // This is reached when the reader cannot be created, or when hasNext or next fails
            // because the text is not well-formed XML (after a failed getElementText at the end of
            // cut-off text, the JDK's reader throws NullPointerException from next). The caller
            // gets null rather than a partly filled message.
            log.error(e);

            return null;
        } finally {
            // The reader is still null when createXMLStreamReader itself threw.
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    log.error(e.getMessage());
                }
            }
            in.close();
        }

        // If neither element appears, this returns a message with no field set, never null.
        return amuMessage;
    }
}
