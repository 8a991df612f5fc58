// Local stand-in for the keyes YouTube player activity: shows the id of the video it was started with (ytv://<id>); plays nothing.
package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView videoIdView = new TextView(this);
        videoIdView.setGravity(Gravity.CENTER);
        // The part after "ytv://"
        videoIdView.setText(getIntent().getData().getSchemeSpecificPart().substring(2));
        setContentView(videoIdView);
    }
}
