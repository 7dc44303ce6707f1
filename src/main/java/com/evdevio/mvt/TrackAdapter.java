/*
 * Feeds a RecyclerView with TrackRemote cards in one of two layouts, chosen once at construction.
 * The active layout has audio-download, video-download, play and info buttons. In the passive
 * layout, tapping the card opens a web address built from a string resource plus the track's
 * videoId. Callers change a track's status, download or stream state through the setter methods,
 * which mutate the shared list entry in place and call notifyItemChanged so that onBindViewHolder
 * redraws that card's label, alpha and tint. Buttons carry the track id as their tag, so click
 * listeners look the track up again by id and pass it to the AdapterListener.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/*
Custom Recycler Adapter
--------------------------------------

 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {
    /**
     * Used for resources, string lookups and Picasso, and read by dpToPx, so it must be assigned
     * before radius is computed.
     */
    private Context context;
    /**
     * Corner radius in pixels for the rounded thumbnail transformation, computed once from 4 dp in
     * the constructor.
     */
    private int radius;
    /**
     * Held by reference, not copied, so the list passed to the constructor or setItems is the one
     * that the setters mutate and that addItems appends to.
     */
    private ArrayList<TrackRemote> mDataset;
    /**
     * One listener instance per kind is shared by every view holder; the tag on the clicked view
     * tells the listener which track was tapped.
     */
    private final View.OnClickListener mDownloadClickListener = new MyDownloadClickListener();
    private final View.OnClickListener mVideoDownloadClickListener = new MyVideoDownloadClickListener();
    private final View.OnClickListener mPlayClickListener = new MyPlayClickListener();
    private final View.OnClickListener mInfoClickListener = new MyInfoClickListener();
    private final View.OnClickListener mPassiveModeClickListener = new MyPassiveModeClickListener();
    private final View.OnClickListener mCardClickListener = new MyCardClickListener();

    /**
     * Callbacks the host implements; each track-taking method receives the TrackRemote found by id
     * at the moment of the click, not a position.
     */
    public interface AdapterListener {
        void downloadAudio(TrackRemote track);
        void downloadVideo(TrackRemote track);
        void play(TrackRemote track);
        void info(TrackRemote track);
        void onCardClick();
    }
    private AdapterListener listener;
    /**
     * Fixed for the adapter's life: it picks the inflated layout in onCreateViewHolder and the
     * binding branch in onBindViewHolder, so all holders share one layout.
     */
    private boolean passiveMode;


    /**
     * Caches the card's views so that binding does not repeat findViewById on each scroll.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView, mDuration;
        public ImageView mImageView;
        public TextView mStatus;
        public RelativeLayout mCard;
        public AppCompatButton mAudioDownloadButton, mVideoDownloadButton, mPlayButton, mInfoButton;
        public ViewHolder (View v) {
            super(v);
            mCard = v.findViewById (R.id.card_root_layout);
            mTextView = v.findViewById (R.id.textView);
            mDuration = v.findViewById (R.id.duration);
            mImageView = v.findViewById (R.id.imageView);
            mStatus = v.findViewById (R.id.textView2);
            // Passive layouts have no buttons
            try{
                // findViewById returns null for ids the layout lacks, so in the passive layout
                // these fields stay null and the setText call below throws, which the empty catch
                // absorbs; any code that touches the buttons must check passiveMode first.
                mAudioDownloadButton = v.findViewById (R.id.button_001);
                mVideoDownloadButton = v.findViewById (R.id.button_002);
                mPlayButton = v.findViewById (R.id.button_003);
                mInfoButton = v.findViewById (R.id.button_004);
                mInfoButton.setText(StringGetter.get(mInfoButton.getContext(), R.string.info_string_name));
            }catch(Exception e){}
        }
    }
    /**
     * Returns the live list, so changes made by the caller affect what the adapter shows once a
     * notify call happens.
     */
    public ArrayList<TrackRemote> getData() {
        return mDataset;
    }

    /**
     * Linear scan returning the first track whose videoId matches, or null if none does; each
     * track in the list needs a non-null videoId because equals is called on it.
     */
    public TrackRemote getItemByVideoId(String videoId) {
        for(TrackRemote t : mDataset) {
            if (t.videoId.equals(videoId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Linear scan by the random id from TrackRemote, returning the first match or null; the click
     * listeners rely on it to resolve a button tag back to a track.
     */
    public TrackRemote getItemById(int id) {
        for(TrackRemote t : mDataset) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * Index-based access into the current list; an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public TrackRemote getItem(int pos) {
        return mDataset.get(pos);
    }

    /**
     * Keeps scanning after a match, so every entry with this id is updated and notified; i tracks
     * the position because the for-each loop has no index. The new text replaces the channel title
     * on the card's second line, and an unknown id changes nothing.
     */
    public void setStatus(int trackID, String newStatus){
        int i = 0;
        for(TrackRemote t : mDataset){
            if (t.id == trackID) {
                t.status = newStatus;
                notifyItemChanged(i);
            }
            i += 1;
        }
    }

    /**
     * Any type other than TYPE_AUDIO is treated as video. Resetting to DOWNLOAD_STATUS_DEFAULT
     * also clears the downloaded-before flag, because onBindViewHolder shows the downloaded icon
     * whenever that flag is set, so the card would otherwise never go back to its plain download
     * label.
     */
    public void setDownloadStatus(int trackID, int newStatus, int type){
        int i = 0;
        for(TrackRemote t : mDataset){
            if (t.id == trackID) {
                if (type == DownloaderBase.TYPE_AUDIO) {
                    t.audioDownloadStatus = newStatus;
                    if (newStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                        t.isAudioDownloadedBefore = false;
                    }
                } else {
                    t.videoDownloadStatus = newStatus;
                    if (newStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                        t.isVideoDownloadedBefore = false;
                    }
                }
                notifyItemChanged(i);
            }
            i += 1;
        }
    }

    /**
     * Sets the play button's state for every matching track; the bind step maps it to a preparing
     * icon, a stop label or a play label.
     */
    public void setStreamStatus(int trackID, int newStatus){
        int i = 0;
        for(TrackRemote t : mDataset){
            if (t.id == trackID) {
                t.streamStatus = newStatus;
                notifyItemChanged(i);
            }
            i += 1;
        }

    }

    /**
     * Only stores the percentage and redraws; the value appears on the button only while the
     * matching status is DOWNLOAD_STATUS_DOWNLOADING.
     */
    public void setDownloadProgress(int trackID, int progress, int type){
        int i = 0;
        for(TrackRemote t : mDataset){
            if (t.id == trackID) {
                if (type == DownloaderBase.TYPE_AUDIO) {
                    t.audioDownloadProgress = progress;
                } else {
                    t.videoDownloadProgress = progress;
                }
                notifyItemChanged(i);
            }
            i += 1;
        }
    }

    /**
     * Same rules as the id-based overload, for callers that know only the videoId; every track
     * sharing that videoId is updated.
     */
    public void setDownloadStatus(String videoId, int newStatus, int type){
        int i = 0;
        for(TrackRemote t : mDataset) {
            if (t.videoId.equals(videoId)) {
                if (type == DownloaderBase.TYPE_AUDIO) {
                    t.audioDownloadStatus = newStatus;
                    if (newStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                        t.isAudioDownloadedBefore = false;
                    }
                } else {
                    t.videoDownloadStatus = newStatus;
                    if (newStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                        t.isVideoDownloadedBefore = false;
                    }
                }
                notifyItemChanged(i);
            }
            i += 1;
        }
    }

    public TrackAdapter (ArrayList<TrackRemote> myDataset, Context c, AdapterListener myListener, boolean passiveMode){
        mDataset = myDataset;
        this.context = c;
        // Must follow the context assignment, because dpToPx reads context resources.
        this.radius = dpToPx(4);
        this.listener = myListener;
        this.passiveMode = passiveMode;
    }

    /**
     * Swaps in the caller's list by reference; notifyDataSetChanged makes every visible card
     * rebind from it.
     */
    public void setItems(ArrayList<TrackRemote> myDataset) {
        mDataset = myDataset;
        notifyDataSetChanged();
    }

    /**
     * Appends into the current list object, which may be the caller's list from the constructor or
     * setItems, so that list grows as well.
     */
    public void addItems(ArrayList<TrackRemote> myDataset) {
        mDataset.addAll(myDataset);
        notifyDataSetChanged();
    }

    public void clear() {
        // A new empty list is created rather than clearing the old one, so any list the caller
        // passed in earlier keeps its contents.
        mDataset = new ArrayList<TrackRemote>();
        notifyDataSetChanged();
    }

    /**
     * Scales by the screen's horizontal physical dots per inch over the 160-dpi baseline instead
     * of by the logical density. With xdpi 320, 4 dp gives round(4 × 2.0) = 8 px; with xdpi 403.4,
     * it gives round(10.085) = 10 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Inflates without attaching, because RecyclerView adds the row itself. In active mode the
     * four buttons get the font named by a string resource and their listeners, and a card tap
     * reports onCardClick with no track. In passive mode only the card is clickable, and it opens
     * the link.
     */
    @Override
    public TrackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (passiveMode) {
            v = LayoutInflater.from (parent.getContext ()).inflate (R.layout.card_row_passive, parent, false);
        }
        else {
            v = LayoutInflater.from (parent.getContext ()).inflate (R.layout.card_row_active, parent, false);
        }
        ViewHolder vh = new ViewHolder (v);
        if (!passiveMode) {
            vh.mAudioDownloadButton.setTypeface (Typefaces.get (vh.mAudioDownloadButton.getContext (), StringGetter.get(context, R.string.fntwsm)));
            vh.mVideoDownloadButton.setTypeface (Typefaces.get (vh.mAudioDownloadButton.getContext (), StringGetter.get(context, R.string.fntwsm)));
            vh.mPlayButton.setTypeface (Typefaces.get (vh.mAudioDownloadButton.getContext (), StringGetter.get(context, R.string.fntwsm)));
            vh.mInfoButton.setTypeface (Typefaces.get (vh.mAudioDownloadButton.getContext (), StringGetter.get(context, R.string.fntwsm)));
            vh.mAudioDownloadButton.setOnClickListener (mDownloadClickListener);
            vh.mVideoDownloadButton.setOnClickListener (mVideoDownloadClickListener);
            vh.mPlayButton.setOnClickListener (mPlayClickListener);
            vh.mInfoButton.setOnClickListener (mInfoClickListener);
            vh.mCard.setOnClickListener (mCardClickListener);
        }
        else {
            vh.mCard.setOnClickListener(mPassiveModeClickListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(TrackAdapter.ViewHolder holder, final int position) {

        // Tags are set again on every bind because holders are recycled across positions, and a
        // stale tag would route a click to the wrong track.
        TrackRemote o = mDataset.get (position);
        holder.mTextView.setText(o.title);
        // Shows the status text set through setStatus when present, otherwise the channel title.
        holder.mStatus.setText(o.status != null ? o.status : o.channelTitle);
        holder.mDuration.setText(o.getDuration(context));
        // The Picasso tag groups thumbnail requests so they can be paused, resumed or cancelled
        // together, and fit with centerCrop scales the image to the ImageView's bounds before the
        // corners are rounded by radius.
        PicassoCache.getPicassoInstance(context)
                .load(o.thumbnailURL)
                .transform(new RoundedTransformation(radius, 0))
                .fit()
                .centerCrop()
                .tag (StringGetter.get(context, R.string.picasso_thumb_tag))
                .into(holder.mImageView);
        if (!passiveMode) {

            holder.mAudioDownloadButton.setTag (o.id);
            holder.mVideoDownloadButton.setTag (o.id);
            holder.mPlayButton.setTag (o.id);
            holder.mInfoButton.setTag (o.id);
            holder.mInfoButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.grey_400)));
            // Order decides the look. Preparing or queued comes first, then downloading, then
            // completed or downloaded-before. This way a new download in progress outranks an
            // earlier finished one, and the plain download label is reached only when the
            // downloaded-before flag is false. Waiting states are dimmed to 0.6 alpha.
            if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_PREPARING || o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_QUEUED) {
                holder.mAudioDownloadButton.setText (StringGetter.get(context, R.string.icon_preparing));
                setAlpha (holder.mAudioDownloadButton, 0.6F);
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.blue_500)));
            }
            else if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_DOWNLOADING) {
                // The progress integer is inserted into the downloading format string, so progress
                // 42 puts 42 into that label.
                holder.mAudioDownloadButton.setText (String.format(StringGetter.get(context, R.string.icon_dwnldng), o.audioDownloadProgress));
                setAlpha (holder.mAudioDownloadButton, 1.0F);
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.blue_700)));
            }
            else if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED || o.isAudioDownloadedBefore) {
                holder.mAudioDownloadButton.setText (StringGetter.get(context, R.string.icon_downloaded));
                setAlpha (holder.mAudioDownloadButton, 1.0F);
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.blue_800)));
            }
            else if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                holder.mAudioDownloadButton.setText (StringGetter.get(context, R.string.audio_download));
                setAlpha (holder.mAudioDownloadButton, 1.0F);
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.blue_500)));
            }
            else if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_ERROR) {
                setAlpha (holder.mAudioDownloadButton, 1.0F);
                holder.mAudioDownloadButton.setText (StringGetter.get(context, R.string.icon_download_error));
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.red_500)));
            }
            else if (o.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY) {
                setAlpha (holder.mAudioDownloadButton, 1.0F);
                holder.mAudioDownloadButton.setText (StringGetter.get(context, R.string.icon_preparing));
                holder.mAudioDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.red_500)));
            }
            // Same precedence as the audio button, with purple tints instead of blue and red for
            // error or pending retry.
            if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_PREPARING || o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_QUEUED) {
                holder.mVideoDownloadButton.setText (StringGetter.get(context, R.string.icon_preparing));
                setAlpha (holder.mVideoDownloadButton, 0.6F);
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.purple_500)));
            }
            else if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_DOWNLOADING) {
                holder.mVideoDownloadButton.setText (String.format(StringGetter.get(context, R.string.icon_dwnldng), o.videoDownloadProgress));
                setAlpha (holder.mVideoDownloadButton, 1.0F);
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.purple_700)));
            }
            else if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED || o.isVideoDownloadedBefore) {
                holder.mVideoDownloadButton.setText (StringGetter.get(context, R.string.icon_downloaded));
                setAlpha (holder.mVideoDownloadButton, 1.0F);
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.purple_800)));
            }
            else if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_DEFAULT) {
                holder.mVideoDownloadButton.setText (StringGetter.get(context, R.string.video_download));
                setAlpha (holder.mVideoDownloadButton, 1.0F);
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.purple_500)));
            }
            else if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_ERROR) {
                holder.mVideoDownloadButton.setText (StringGetter.get(context, R.string.icon_download_error));
                setAlpha (holder.mVideoDownloadButton, 1.0F);
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.red_500)));
            }
            else if (o.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY) {
                setAlpha (holder.mVideoDownloadButton, 1.0F);
                holder.mVideoDownloadButton.setText (StringGetter.get(context, R.string.icon_preparing));
                holder.mVideoDownloadButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.red_500)));
            }
            // Preparing and buffering share a dimmed preparing icon. While playing, the button
            // shows the stop label, so the same button that starts playback also stops it through
            // listener.play.
            if (o.streamStatus == TrackRemote.STREAM_STATUS_PREPARING || o.streamStatus == TrackRemote.STREAM_STATUS_BUFFERING) {
                holder.mPlayButton.setText (StringGetter.get(context, R.string.icon_preparing));
                setAlpha (holder.mPlayButton, 0.6F);
                holder.mPlayButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.green_500)));
            }
            else if (o.streamStatus == TrackRemote.STREAM_STATUS_PLAYING) {
                holder.mPlayButton.setText (StringGetter.get(context, R.string.stop_string_name));
                setAlpha (holder.mPlayButton, 1.0F);
                holder.mPlayButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.green_800)));
            }
            else if (o.streamStatus == TrackRemote.STREAM_STATUS_DEFAULT) {
                holder.mPlayButton.setText (StringGetter.get(context, R.string.play_string_name));
                setAlpha (holder.mPlayButton, 1.0F);
                holder.mPlayButton.setSupportBackgroundTintList (ColorStateList.valueOf (context.getResources ().getColor (R.color.green_500)));
            }
        }
        else {
            // In passive mode the card itself carries the id, because it is the only clickable
            // view there.
            holder.mCard.setTag(o.id);
        }


    }

    @Override
    public int getItemCount () {
        return mDataset.size ();
    }

    /**
     * View.setAlpha exists only from Honeycomb (API 11), so older devices skip the dimming and
     * keep full opacity.
     */
    private static void setAlpha (View v, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha (alpha);
        }
    }

    /*
    Listeners
    --------------------------------------
     */
    private class MyDownloadClickListener implements View.OnClickListener {
        public MyDownloadClickListener () {

        }

        @Override
        public void onClick(View v) {
            // The tag holds an Integer autoboxed from the track id at bind time. If that track was
            // removed since binding, getItemById returns null and the tap is ignored.
            int id = (Integer) v.getTag();
            TrackRemote t = getItemById(id);
            if (t != null)
                listener.downloadAudio(t);
        }
    }

    private class MyCardClickListener implements View.OnClickListener {
        public MyCardClickListener () {

        }

        @Override
        public void onClick(View v) {
            // Reports only that a card was tapped; no track or position is passed.
            listener.onCardClick();
        }
    }

    private class MyVideoDownloadClickListener implements View.OnClickListener {
        public MyVideoDownloadClickListener () {

        }

        @Override
        public void onClick(View v) {
            // Same lookup as the audio listener; only the callback differs.
            int id = (Integer) v.getTag();
            TrackRemote t = getItemById(id);
            if (t != null)
                listener.downloadVideo(t);
        }
    }

    private class MyPlayClickListener implements View.OnClickListener {
        public MyPlayClickListener () {

        }

        @Override
        public void onClick(View v) {
            // The listener decides between starting and stopping, since the button's label follows
            // streamStatus.
            int id = (Integer) v.getTag();
            TrackRemote t = getItemById(id);
            if (t != null)
                listener.play(t);
        }
    }

    private class MyInfoClickListener implements View.OnClickListener {
        public MyInfoClickListener () {

        }

        @Override
        public void onClick(View v) {
            // Same id-to-track lookup, forwarded to listener.info.
            int id = (Integer) v.getTag();
            TrackRemote t = getItemById(id);
            if (t != null)
                listener.info(t);
        }
    }

    private class MyPassiveModeClickListener implements View.OnClickListener {
        public MyPassiveModeClickListener () {

        }

        @Override
        public void onClick(View v) {
            // Builds the address by appending the videoId to the base string resource and fires an
            // ACTION_VIEW intent from the clicked view's context.
            int id = (Integer) v.getTag();
            TrackRemote t = getItemById(id);
            if (t != null) {
                v.getContext ().startActivity (new Intent (Intent.ACTION_VIEW,
                        Uri.parse (StringGetter.get(context, R.string.youtube_base_url) + t.videoId)));
            }
        }
    }
}
