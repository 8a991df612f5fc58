/*
 * Collects the text of the current SAX element into a buffer and converts it on demand to string,
 * boolean, int, decimal, coordinate, seconds or date. startElement resets the buffer, characters
 * appends to it and endElement stops collecting. A subclass therefore calls a getter from its own
 * endElement, before the next element starts.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXMLHandler extends DefaultHandler {
    private StringBuffer mElementValue = null;
    /**
     * Text after a nested child's end tag is dropped, because that end tag already switched
     * collecting off.
     */
    private Boolean mElementOn = false;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        mElementOn = true;
        mElementValue = new StringBuffer();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        mElementOn = false;
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (mElementOn) {
            String s = new String(ch, start, length);
            // The two-character text backslash-n becomes a real line break.
            mElementValue.append(s.replace("\\n", "\n"));
        }
    }

    public String getElementStringValue() {
        return mElementValue.toString();
    }

    public boolean getElementBooleanValue() {
        String val = mElementValue.toString();
        // Matches Yes, True, On or 1 ignoring case; any other text, even padded or empty, gives
        // false.
        if (val.equalsIgnoreCase("Yes")) {
            return true;
        }
        if (val.equalsIgnoreCase("True")) {
            return true;
        }
        if (val.equalsIgnoreCase("On")) {
            return true;
        }
        if (val.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }

    public int getElementIntValue() {
        try {
            return Integer.parseInt(mElementValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public double getElementDecimalValue() {
        try {
            return Double.parseDouble(mElementValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public LatLng getElementLatLngValue() {
        String[] parts = mElementValue.toString().split(",");

        // Expects "lat,lng", e.g. "55.5,12.5"; any other count of comma parts gives null, and
        // non-numeric parts throw NumberFormatException.
        if (parts.length != 2) {
            return null;
        }

        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    public int getElementTimeValue() {
        int seconds = 0;
        int weight = 1;

        String[] parts = mElementValue.toString().split(":");

        // Parts are read right to left with weights 1, 60, 3600, so "1:02:03" gives 3 + 120 + 3600
        // = 3723; a bad part ends the loop, keeping the sum so far.
        for (int i = parts.length; i > 0; i--) {
            try {
                seconds += Integer.parseInt(parts[i - 1]) * weight;
                weight = weight * 60;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return seconds;
    }

    public Date getElementDateValue() {
        return this.getElementDateValue(TimeZone.getDefault());
    }

    @SuppressLint("SimpleDateFormat")
    public Date getElementDateValue(TimeZone timezone) {
        return this.getElementDateValue(timezone, false, false);
    }

    @SuppressLint("SimpleDateFormat")
    public Date getElementDateValue(TimeZone timezone, boolean start, boolean end) {
        String val = mElementValue.toString();

        // The flags replace the element text with fixed literals; end wins if both are set.
        if (start) {
            val = "01-01-2018 00:00:00";
        }

        if (end) {
            val = "31-12-2020 00:00:00";
        }

        SimpleDateFormat formatter = null;

        // Text over 12 characters is read as date plus time, shorter text as date only; a slash
        // selects the slash pattern, otherwise dashes.
        if (val.length() > 12) {
            if (val.contains("/")) {
                formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            } else {
                formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            }
        } else {
            if (val.contains("/")) {
                formatter = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                formatter = new SimpleDateFormat("dd-MM-yyyy");
            }
        }

        Date date = null;
        try {
            formatter.setTimeZone(timezone);
            date = formatter.parse(val);
        } catch (ParseException e) {
        }

        return date;
    }
}
