/*
 * Builds a VideoInfo from a stream list in XML, as a SAX handler. The "records" element creates
 * the VideoInfo, and each "Record" element starts a new VideoData. Closing child elements fill
 * fields of the open record, and closing "Record" adds it to the list. Element names are matched
 * regardless of case.
 */
package dk.jaldedex.common.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VideoInfoXMLHandler extends BaseXMLHandler {
     /**
      * The record being filled; it is null between records, so fields outside a Record are
      * ignored.
      */
     private VideoData mVideoData = null;
     /**
      * Stays null until a "records" element opens; a second "records" element replaces it and
      * drops the streams gathered so far.
      */
     private VideoInfo mVideoInfo =  null;

     public VideoInfoXMLHandler() {
         super();
     }

     public VideoInfo getVideoInfo() {
         return mVideoInfo;
     }

     @Override
     public void startElement(String namespaceURI, String localName,
               String qName, Attributes atts) throws SAXException {
         super.startElement(namespaceURI, localName, qName, atts);
         if (localName.equalsIgnoreCase("records")) {
             mVideoInfo = new VideoInfo();
         }
         else if (localName.equalsIgnoreCase("Record")) {
             mVideoData = new VideoData();
         }
     }

     @Override
     public void endElement(String namespaceURI, String localName, String qName)
               throws SAXException {
         super.endElement(namespaceURI, localName, qName);

         // Until "records" has opened, every closing element is ignored, even inside a Record.
         if (mVideoInfo == null) return;

         if (mVideoData != null)
         {
             if (localName.equalsIgnoreCase("Id")) {
                 mVideoData.setStreamId(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("DistanceId")) {
                 mVideoData.setDistanceId(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("Title")) {
                 mVideoData.setTitle(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("ResultsField")) {
                 mVideoData.setResultsField(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("Url")) {
                 mVideoData.setVideoFile(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("HttpServer")) {
                 mVideoData.setHttpServer(getElementStringValue());
             }
             else if (localName.equalsIgnoreCase("TimeFrom")) {
                 // The four timing fields use the base handler's time value instead of the raw
                 // text.
                 mVideoData.setTimeFrom(getElementTimeValue());
             }
             else if (localName.equalsIgnoreCase("TimeTo")) {
                 mVideoData.setTimeTo(getElementTimeValue());
             }
             else if (localName.equalsIgnoreCase("Duration")) {
                 mVideoData.setDuration(getElementTimeValue());
             }
             else if (localName.equalsIgnoreCase("Offset")) {
                 mVideoData.setOffset(getElementTimeValue());
             }
             else if (localName.equalsIgnoreCase("Record")) {
                 mVideoInfo.addStream(mVideoData);
                 mVideoData = null;
             }
        }
     }
}
