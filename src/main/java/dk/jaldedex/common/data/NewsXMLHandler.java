/*
 * Builds a NewsData from an RSS document as a SAX parser reports its elements. A channel start
 * creates a fresh NewsData, and each item start creates a NewsItem bound to it. When a child
 * element ends, the base handler's collected text is copied into the current item; when the item
 * ends, it is appended to the list and cleared. Elements outside an item are ignored, so the
 * channel's own title or link never reach an item.
 */
package dk.jaldedex.common.data;

import android.text.Html;

import dk.jaldedex.common.helpers.FIRAnalytics;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler that takes care of the XML news data
 *
 */
public class NewsXMLHandler extends BaseXMLHandler{
	
	public NewsData newsData;
	/**
	 * The item being built; it is null between items, which is what makes endElement skip
	 * channel-level elements.
	 */
	public NewsData.NewsItem newsItem;
	
	/**
	 * Returns null if the document had no channel element.
	 */
	public NewsData getNewsData() {
		return newsData;
	}

	public void setNewsData(NewsData newsData) {
		this.newsData = newsData;
	}

	@Override
	 public void startElement(String namespaceURI, String localName,
             String qualifiedName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qualifiedName, atts);
		if (localName.equalsIgnoreCase("channel")) {
			newsData = new NewsData();
		} else if (localName.equalsIgnoreCase("item")) {
			newsItem = newsData.new NewsItem();
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName,
	                           String qualifiedName) throws SAXException {
		
		super.endElement(namespaceURI, localName, qualifiedName);
		
		if (newsItem == null) 
			return;
				
		String value = "";
				
		if (localName.equalsIgnoreCase("title")) {
		    // setTitle may discard the value under its "[NT]" rule.
		    newsItem.setTitle(getElementStringValue().trim());
		} else if(localName.equalsIgnoreCase("app_link")) {
		   	// Both app_link and link feed setUrl, so whichever of the two closes last inside an
		   	// item wins.
		   	newsItem.setUrl(getElementStringValue().trim());
		} else if(localName.equalsIgnoreCase("link")) {
		    newsItem.setUrl(getElementStringValue().trim());
		} else if(localName.equalsIgnoreCase("guid")) {
		   	newsItem.setGuid(getElementStringValue().trim());
		} else if(localName.equalsIgnoreCase("image_medium")) {
			try {
				String iso8859String = getElementStringValue().trim();
				byte[] utf8Bytes = iso8859String.getBytes("UTF-8");
				String utf8String = new String(utf8Bytes, "UTF-8");
				newsItem.setThumbUrl(utf8String);
			} catch (UnsupportedEncodingException e) {
				FIRAnalytics.logError(FIRAnalytics.getLastScreenId(), "news_parser_exception", e.getMessage(), "UnsupportedEncodingException");
				e.printStackTrace();
			}
		} else if(localName.equalsIgnoreCase("image")) {
			try {
				String iso8859String = getElementStringValue().trim();
				byte[] utf8Bytes = iso8859String.getBytes("UTF-8");
				String utf8String = new String(utf8Bytes, "UTF-8");
				newsItem.setImageUrl(utf8String);
			} catch (UnsupportedEncodingException e) {
				FIRAnalytics.logError(FIRAnalytics.getLastScreenId(), "news_parser_exception", e.getMessage(), "UnsupportedEncodingException");
				e.printStackTrace();
			}
		} else if(localName.toLowerCase().startsWith("imageuri")) {
			try {
				String iso8859String = getElementStringValue().trim();
				byte[] utf8Bytes = iso8859String.getBytes("UTF-8");
				String utf8String = new String(utf8Bytes, "UTF-8");
				newsItem.setImageUrl(utf8String);
			} catch (UnsupportedEncodingException e) {
				FIRAnalytics.logError(FIRAnalytics.getLastScreenId(), "news_parser_exception", e.getMessage(), "UnsupportedEncodingException");
				e.printStackTrace();
			}
		} else if(localName.equalsIgnoreCase("creator")) {
			value = getElementStringValue().trim();
			newsItem.setCreator(value);
		} else if(localName.equalsIgnoreCase("pubDate")) {
			value = getElementStringValue().trim();
			newsItem.setDate(value);
		} else if(localName.equalsIgnoreCase("description")) {
			// Turns HTML markup and entities into plain text; unlike the other fields, the result
			// is not trimmed.
			value = Html.fromHtml(getElementStringValue()).toString();
			newsItem.setDescription(value);
		} else if(qualifiedName.equalsIgnoreCase("content:encoded")) {
			value = getElementStringValue().trim();
			newsItem.setContent(value);
		} else if (localName.equalsIgnoreCase("item")) {
			// Only here does a finished item reach the list.
			newsData.setNewsItem(newsItem);
			newsItem = null;
		}
	}
	
}
