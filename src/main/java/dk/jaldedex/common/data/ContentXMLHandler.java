/*
 * Builds a ContentData tree from a SAX parse of content XML. startElement clears the text buffer
 * and, for CONTENT, CONFIG, LANGUAGE, GROUP, SECTION and ROW, creates a fresh node in a static
 * field. characters collects the element's text. endElement hands that text to the innermost open
 * node and, on a node's closing tag, attaches the node to its parent and clears the field. The
 * nodes are static, so they are shared by all handler instances and the result stays readable
 * through getContentData after the parse ends. Nodes must nest as content, language, group,
 * section, row, with config directly under content.
 */
package dk.jaldedex.common.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle parsing of data info.
 *
 */
public class ContentXMLHandler extends DefaultHandler {

    /**
     * Root of the latest parsed document; it stays null until a CONTENT element has started.
     */
    private static ContentData mContentData;
    private static ContentConfig mContentConfig;
    private static ContentLanguage mContentLanguage;
    private static ContentGroup mContentGroup;
    private static ContentSection mContentSection;
    private static ContentRow mContentRow;
    /**
     * Holds only the text of the most recently opened element, since startElement replaces it each
     * time.
     */
    private StringBuffer mElementValue = null;
    /**
     * True from a start tag until the next end tag, so text after a child element closes is not
     * collected.
     */
    private Boolean mElementOn = false;

    /**
     * Get ContentData object.
     *
     */
    public static ContentData getContentData() {
        // Returns the root object being filled, so it is only complete once the parse has
        // finished.
        return mContentData;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        mElementOn = true;
        mElementValue = new StringBuffer();

        if (localName.equalsIgnoreCase("CONTENT")) {
            mContentData = new ContentData();
        }
        else if (localName.equalsIgnoreCase("CONFIG")) {
            mContentConfig = new ContentConfig();
        }
        else if (localName.equalsIgnoreCase("LANGUAGE")) {
            mContentLanguage = new ContentLanguage();
        }
        else if (localName.equalsIgnoreCase("GROUP")) {
            mContentGroup = new ContentGroup();
        }
        else if (localName.equalsIgnoreCase("SECTION")) {
            mContentSection = new ContentSection();
        }
        else if (localName.equalsIgnoreCase("ROW")) {
            mContentRow = new ContentRow();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        mElementOn = false;

        // - Config -----
        if (mContentConfig != null) {
            if(localName.equalsIgnoreCase("S1")) {
                mContentConfig.setS1(mElementValue.toString());
            }
            else if(localName.equalsIgnoreCase("I1")) {
                // A value that is not a whole number, such as "abc" or empty text, throws and is
                // dropped, leaving the previous value; "12" sets 12.
                try {
                    mContentConfig.setI1(Integer.parseInt(mElementValue.toString()));
                } catch (Exception ex) {}
            }
            else if(localName.equalsIgnoreCase("I2")) {
                try {
                    mContentConfig.setI2(Integer.parseInt(mElementValue.toString()));
                } catch (Exception ex) {}
            }
            else if(localName.equalsIgnoreCase("CONFIG")) {
                mContentData.setConfig(mContentConfig);
                // Clearing the field ends config mode, so later tags reach the language checks.
                mContentConfig = null;
            }

            return;
        }


        // - Language -----
        if (mContentLanguage == null)
            return;

        // Each level checks its own tags before the next level down, so a NAME closing inside a
        // row still sets the group name; a null level stops the chain.
        if(localName.equalsIgnoreCase("CODE")) {
            mContentLanguage.setCode(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("LANGUAGE")) {
            mContentData.addLanguage(mContentLanguage);
            mContentLanguage = null;
        }


        // - Group -----
        if (mContentGroup == null)
            return;

        if(localName.equalsIgnoreCase("NAME")) {
            mContentGroup.setName(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("LAYOUT")) {
            mContentGroup.setLayout(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("GROUP")) {
            mContentLanguage.addGroup(mContentGroup);
            mContentGroup = null;
        }

        // - Section -----
        if (mContentSection == null)
            return;

        if(localName.equalsIgnoreCase("HEADER")) {
            mContentSection.setHeader(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("SECTION")) {
            mContentGroup.addSection(mContentSection);
            mContentSection = null;
        }

        // - Row -----
        if (mContentRow == null)
            return;

        if(localName.equalsIgnoreCase("TITLE")) {
            mContentRow.setTitle(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("DETAILS")) {
            mContentRow.setDetails(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("ENCODING")) {
            mContentRow.setEncoding(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("EXTRA")) {
            mContentRow.setExtra(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("TYPE")) {
            mContentRow.setType(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("USER")) {
            mContentRow.setUser(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("URL")) {
            mContentRow.setUrl(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("THUMB")) {
            mContentRow.setThumb(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("BLOCKED")) {
            mContentRow.setBlocked(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("DATE")) {
            mContentRow.setDate(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("ENDDATE")) {
            mContentRow.setEndDate(mElementValue.toString());
        }
        else if(localName.equalsIgnoreCase("ROW")) {
            // The row joins the open section only when ROW closes; fields set earlier are kept
            // because the same object is passed.
            mContentSection.addRow(mContentRow);
            mContentRow = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mElementOn) {
            // Text can arrive in several calls, so it is appended; each two-character backslash-n
            // sequence in the text becomes a real newline.
            mElementValue.append(new String(ch, start, length).replace("\\n", "\n"));
        }
    }
}
