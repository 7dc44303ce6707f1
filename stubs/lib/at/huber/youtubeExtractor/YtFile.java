package at.huber.youtubeExtractor;

/**
 * Stand-in for the extractor library (not served): a stream's format and its direct link.
 */
public class YtFile {
    private final Format format;
    private final String url;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public Format getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
