package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BeaconInfoLoader extends AsyncTaskLoader<BeaconInfo> {
    final PackageManager mPm;
    BeaconInfo mBeaconInfo;
    BaseActivity mContext;
    String mServiceUrl;

    public BeaconInfoLoader(Context context, String serviceUrl) {
        super(context);

        mPm = getContext().getPackageManager();
        mContext = (BaseActivity)context;
        mServiceUrl = serviceUrl;
    }


    @Override public BeaconInfo loadInBackground() {
        BeaconInfo beaconData = new BeaconInfo();

        try {
            if (mContext.isConnected()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                // Never resolve external entities from the downloaded document
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });

                BeaconInfoXMLHandler beaconHandler = new BeaconInfoXMLHandler();
                xr.setContentHandler(beaconHandler);

                Log.d("DEBUG", "Loading: " + mServiceUrl);

                URL url = new URL(mServiceUrl);
                InputStream stream = downloadUrl(url);

                try {
                    InputSource source = new InputSource(stream);
                    xr.parse(source);
                }
                finally {
                    if (stream != null)
                        stream.close();
                }

                beaconData = beaconHandler.getBeaconData();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }

        return beaconData;
    }

    private InputStream downloadUrl(URL url) throws IOException{
        InputStream stream;

        try {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);

            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK)
                stream = conn.getInputStream();
            else
                stream = null;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            stream = null;
        }

        return stream;
    }

    @Override public void deliverResult(BeaconInfo beaconInfo) {
        if (isReset() && beaconInfo != null) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            onReleaseResources(beaconInfo);
        }

        BeaconInfo oldBeaconInfo = mBeaconInfo;
        mBeaconInfo = beaconInfo;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(beaconInfo);
        }

        // At this point we can release the resources associated with
        // 'oldBeaconInfo' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldBeaconInfo != null) {
            onReleaseResources(oldBeaconInfo);
        }
    }

    @Override protected void onStartLoading() {
        if (mBeaconInfo != null)
            deliverResult(mBeaconInfo);

        if (takeContentChanged() || mBeaconInfo == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override public void onCanceled(BeaconInfo apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the
        // current result if needed.
        if (mBeaconInfo != null) {
            onReleaseResources(mBeaconInfo);
            mBeaconInfo = null;
        }
    }

    protected void onReleaseResources(BeaconInfo apps) {

    }
}
