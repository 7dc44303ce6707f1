package at.huber.youtubeExtractor;

/**
 * Stand-in for the extractor library (not served): one stream format of a watch page.
 */
public class Format {
    private final int itag;
    private final int height;
    private final int audioBitrate;

    Format(int itag, int height, int audioBitrate) {
        this.itag = itag;
        this.height = height;
        this.audioBitrate = audioBitrate;
    }

    public int getItag() {
        return itag;
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
