/*
 * SAX callbacks that build a ConfigData, with its list of ConfigEvent entries, from the config
 * XML. startElement creates a new ConfigData at Config and a new ConfigEvent at Event. endElement
 * then sends each closed element's value to the open event if there is one, and otherwise to the
 * ConfigData. Both objects are held in static fields, so the result outlives the handler and is
 * read afterwards through getConfigData, and the next Config element replaces it.
 */
package dk.jaldedex.common.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigXMLHandler extends BaseXMLHandler
{
    /**
     * Shared by all instances and replaced only when a Config element starts, so it holds the most
     * recently parsed config.
     */
    private static ConfigData mConfigData;
    /**
     * Non-null only between an Event start tag and its end tag, and endElement uses this to tell
     * event children from config children.
     */
    private static ConfigEvent mConfigEvent;

    public static ConfigData getConfigData()
    {
        return mConfigData;
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attributes) throws SAXException
    {
        // The base handler gets every start tag before this class reacts to it, and endElement
        // keeps the same order.
        super.startElement(uri, localname, qname, attributes);

        // Tag matching ignores case, so config or CONFIG also starts a fresh ConfigData.
        if (localname.equalsIgnoreCase("Config"))
        {
            mConfigData = new ConfigData();
        }
        else if (localname.equalsIgnoreCase("Event"))
        {
            mConfigEvent = new ConfigEvent();
        }
    }

    @Override
    public void endElement(String uri, String localname, String qname) throws SAXException
    {
        super.endElement(uri, localname, qname);

        // The open event is checked first, so a Date element inside Event sets the event's date,
        // while a Date outside any event sets the config's date.
        if (mConfigEvent != null)
        {
            if (localname.equalsIgnoreCase("EventId"))
            {
                mConfigEvent.setEventId(getElementIntValue());
            }
            else if (localname.equalsIgnoreCase("Title"))
            {
                mConfigEvent.setTitle(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Thumb"))
            {
                mConfigEvent.setThumb(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Location"))
            {
                mConfigEvent.setLocation(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("GPS"))
            {
                mConfigEvent.setCoordinate(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Date"))
            {
                mConfigEvent.setDate(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Event"))
            {
                // Closing Event hands the finished event to the config and clears the field, so
                // later tags go to ConfigData again.
                mConfigData.addEvent(mConfigEvent);

                mConfigEvent = null;
            }
        }
        else if (mConfigData != null)
        {
            // Tags not listed here are ignored, and the Extra1 and Extra2 tags fill the info2 and
            // info3 URLs.
            if (localname.equalsIgnoreCase("Version"))
            {
                mConfigData.setVersion(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("AndroidVersion"))
            {
                // Integer-valued tags are read with getElementIntValue, all others with
                // getElementStringValue.
                mConfigData.setAppVersion(getElementIntValue());
            }
            else if (localname.equalsIgnoreCase("Analytics"))
            {
                mConfigData.setAnalyticsConfig(getElementIntValue());
            }
            else if (localname.equalsIgnoreCase("MainEvent"))
            {
                mConfigData.setMainEvent(getElementIntValue());
            }
            else if (localname.equalsIgnoreCase("Date"))
            {
                mConfigData.setDate(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Images"))
            {
                mConfigData.setImageUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Main"))
            {
                mConfigData.setMainUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Sidebar"))
            {
                mConfigData.setSidebarUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Program"))
            {
                mConfigData.setProgramUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Training"))
            {
                mConfigData.setTrainingUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("News"))
            {
                mConfigData.setNewsUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Info"))
            {
                mConfigData.setInfoUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Extra1"))
            {
                mConfigData.setInfo2Url(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Extra2"))
            {
                mConfigData.setInfo3Url(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Results"))
            {
                mConfigData.setResultsUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Social"))
            {
                mConfigData.setSocialUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Share"))
            {
                mConfigData.setShareUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Video"))
            {
                mConfigData.setVideoUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Map"))
            {
                mConfigData.setMapUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Route"))
            {
                mConfigData.setRouteUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Stafet"))
            {
                mConfigData.setStafetUrl(getElementStringValue());
            }
            else if (localname.equalsIgnoreCase("Annotations"))
            {
                mConfigData.setAnnotationsUrl(getElementStringValue());
            }
        }
    }
}
