// Local stand-in for the keyes YouTube player activity: shows the id of the video it was started with (ytv://<id>); plays nothing.
package com.keyes.youtube;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView videoIdView = new TextView(this);
        videoIdView.setGravity(Gravity.CENTER);
        videoIdView.setText(getVideoId(getIntent().getData()));
        setContentView(videoIdView);
    }

    /** The part after "ytv://", or "" without data. */
    private static String getVideoId(Uri uri) {
        if (uri == null || uri.getSchemeSpecificPart() == null) return "";
        String id = uri.getSchemeSpecificPart();
        return id.startsWith("//") ? id.substring(2) : id;
    }
}
