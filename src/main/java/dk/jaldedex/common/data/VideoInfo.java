package dk.jaldedex.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The video streams of an event (videostreams XML), in document order.
 */
public class VideoInfo {
    private List<VideoData> streams = new ArrayList<VideoData>();

    public void addStream(VideoData stream) {
        streams.add(stream);
    }

    public List<VideoData> getStreams() {
        return streams;
    }

}
