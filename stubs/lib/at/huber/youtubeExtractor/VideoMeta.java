package at.huber.youtubeExtractor;

/**
 * Stand-in for the extractor library (not served): the details of an extracted video, of which
 * the app reads none.
 */
public class VideoMeta {
}
