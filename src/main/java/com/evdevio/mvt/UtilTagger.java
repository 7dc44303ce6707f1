/*
 * Rewrites the ID3 tags of an existing MP3 file for a downloaded remote track. The constructor
 * rejects a file that does not exist. setAlbum moves the file to a temporary name and loads it
 * with mp3agic, dropping any ID3v1 tag. It fills an ID3v2 tag with title, artist, a fixed album
 * name and optionally the thumbnail as PNG cover art, then saves the result under the original
 * path. decompose strips accent marks from text placed in the tags.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.graphics.Bitmap;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UtilTagger {
    private TrackRemote track;
    private File file;
    private Context c;
    private boolean thumb;
    private boolean tag;

    /**
     * thumb enables embedding cover art; tag enables deriving title and artist from the track
     * title, otherwise both fields are blanked.
     */
    public UtilTagger(TrackRemote track, File file, Context c, boolean thumb, boolean tag) throws Exception {
        this.track = track;
        this.file = file;
        this.c = c;
        this.thumb = thumb;
        this.tag = tag;
        if(!this.file.exists())
            throw new Exception(StringGetter.get(c, R.string.exception_file_doesnt_exists));
    }
    public void setAlbum(){
        File dir = new File(file.getParent());
        // Mp3File reads from this temporary copy while save writes a new file at the original
        // path, which is why the file is renamed first.
        File tmpFile = new File(dir.getAbsolutePath() + StringGetter.get(c, R.string.file_tmp_dir_tagger) + file.getName());
        try {
            // If the rename fails nothing is tagged and no error is reported.
            if(file.exists() && file.renameTo(tmpFile)) {
                Mp3File mp3file = new Mp3File(tmpFile);
                if (mp3file.hasId3v1Tag())
                    mp3file.removeId3v1Tag();
                ID3v2 id3v2Tag;
                if (mp3file.hasId3v2Tag())
                    id3v2Tag = mp3file.getId3v2Tag();
                else {
                    // A file without an ID3v2 tag gets a fresh v2.4 tag attached before any field
                    // is set.
                    id3v2Tag = new ID3v24Tag();
                    mp3file.setId3v2Tag(id3v2Tag);
                }
                if (tag) {
                    // The title is split only when the dash_string resource occurs exactly once:
                    // for a title A<sep>B the artist becomes A and the title B, untrimmed; with
                    // zero or several occurrences the whole title becomes the title and the artist
                    // is blank.
                    int count = StringUtils.countMatches(track.title, StringGetter.get(c, R.string.dash_string));
                    if (count == 1) {
                        String[] splittedTitle = track.title.split(StringGetter.get(c, R.string.dash_string));
                        String title = splittedTitle[1];
                        String artist = splittedTitle[0];
                        id3v2Tag.setTitle(decompose(title));
                        id3v2Tag.setArtist(decompose(artist));
                        id3v2Tag.setAlbum(StringGetter.get(c, R.string.tag_album));
                    } else {
                        id3v2Tag.setTitle(decompose(track.title));
                        id3v2Tag.setArtist(StringGetter.getEmpty());
                        id3v2Tag.setAlbum(StringGetter.get(c, R.string.tag_album));
                    }
                } else {
                    id3v2Tag.setTitle(StringGetter.getEmpty());
                    id3v2Tag.setArtist(StringGetter.getEmpty());
                    id3v2Tag.setAlbum(StringGetter.get(c, R.string.tag_album));
                }
                if (thumb) {
                    try {
                        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
                        // Picasso's get() loads synchronously, so setAlbum must run off the main
                        // thread; a failed thumbnail load is printed and tagging continues without
                        // cover art.
                        Bitmap bitmap = PicassoCache.getPicassoInstance(c).load(track.thumbnailURL).get();
                        // PNG is lossless, so compress ignores the quality value 80.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, thumbnail);
                        id3v2Tag.setAlbumImage(thumbnail.toByteArray(), StringGetter.get(c, R.string.tagger_image_png));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The temporary copy is deleted only after the save succeeds; on an exception the
                // catch below renames it back to the original name.
                mp3file.save(file.getAbsolutePath());
                tmpFile.delete();
            }
        } catch (Exception e) {
            if(tmpFile.exists()) tmpFile.renameTo(file);
            e.printStackTrace();
        }
    }
    /**
     * NFD splits accented letters into a base letter plus combining marks, and every run of marks
     * is then removed, so "café" becomes "cafe".
     */
    public static String decompose(String s) {
        String nfdNormalizedString = Normalizer.normalize(s, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");

    }
}
