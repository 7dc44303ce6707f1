/*
 * Lists downloaded tracks of one type, audio or video, in a RecyclerView and routes row taps to a
 * DownloadedAdapterListener. Rows are bound from mData. Each row view and its delete view carry
 * their TrackLocal as a tag, so the two shared click listeners find the track from the tapped
 * view. The lookup helpers search mData by videoId and redraw only the matching row, so the
 * highlight and icon follow play state changes. Deleting takes two taps on the same row.
 */
package com.evdevio.mvt;

import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {


    private List<TrackLocal> mData;
    private DownloadedAdapterListener listener;
    /**
     * Fixed at construction; decides the icon and whether a tap toggles audio playback or is
     * handed to onPlayVideo.
     */
    private int type;
    /**
     * One instance of each listener serves every row, which is why rows carry their track as a
     * tag.
     */
    private MyDeleteClickListener myDeleteClickListener=new MyDeleteClickListener();
    private MyPlayClickListener myPlayClickListener=new MyPlayClickListener();

    public NavigationDrawerAdapter(List<TrackLocal> data, DownloadedAdapterListener listener, int type) {
        mData = data;
        this.listener=listener;
        this.type=type;
    }

    /**
     * Removes the first track with the given id. Returning right after the removal keeps the
     * enhanced for loop from advancing over a list it just changed; an unknown id changes nothing.
     */
    public void removeItemByVideoId(String videoId){
        int index=0;
        for(TrackLocal t:mData){
            if (t.videoId.equals(videoId)){
                mData.remove(index);
                notifyItemRemoved(index);
                return;
            }
            index++;

        }
    }

    /**
     * Like removeItemByVideoId, only the first match is updated and redrawn.
     */
    public void setIsNewByVideoId(String videoId, boolean isNew){
        int index=0;
        for(TrackLocal t:mData){
            if (t.videoId.equals(videoId)){
                t.isNew=isNew;
                notifyItemChanged(index);
                return;
            }
            index++;
        }
    }

    public void setIsPlayingByVideoId(String videoId, boolean isPlaying){
        int index=0;
        for(TrackLocal t:mData){
            if (t.videoId.equals(videoId)){
                t.isPlaying=isPlaying;
                notifyItemChanged(index);
                return;
            }
            index++;
        }
    }

    @Override
    public NavigationDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);

        ViewHolder viewHolder=new ViewHolder(v);

        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(myPlayClickListener);
        viewHolder.itemView.setBackgroundResource(R.drawable.row_selector);

        viewHolder.delete.setOnClickListener(myDeleteClickListener);

        // The video icon never changes, so it is set once per holder here; the audio icon depends
        // on isPlaying and is set in onBindViewHolder.
        if (type==DownloaderBase.TYPE_VIDEO){
            viewHolder.icon.setText(StringGetter.get(viewHolder.icon.getContext(),R.string.video_download));
        }

        return viewHolder;
    }

    /**
     * Same effect as setIsPlayingByVideoId: sets isPlaying on the first match and redraws that
     * row.
     */
    public void setSelected(String videoId, boolean isSelected){
        int index=0;
        for (TrackLocal track: mData
             ) {
            if (track.videoId.equals(videoId)){
                track.isPlaying=isSelected;
                notifyItemChanged(index);
                return;
            }
            index++;
        }
    }

    /**
     * Replaces the list reference and redraws everything; later adds and removals act on the
     * passed list itself.
     */
    public void refresh(List<TrackLocal> trackLocals) {
        mData=trackLocals;
        notifyDataSetChanged();
    }

    private class MyDeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The first tap swaps the trash icon for the confirmation text; a tap while any other
            // text shows deletes the track. Rebinding the row puts the trash icon back, which
            // cancels a pending confirmation.
            if (((TextView)v).getText().equals(StringGetter.get(v.getContext(),R.string.icon_trash))) {
                ((TextView)v).setText(StringGetter.get(v.getContext(),R.string.question_sure));
            }else{
                TrackLocal t = (TrackLocal) v.getTag();
                if (t!=null){
                    // A playing track is stopped before it leaves the list.
                    if (t.isPlaying) {
                        listener.onStop(t);
                    }

                    // The row is removed here before the listener is told of the delete.
                    removeItemByVideoId(t.videoId);
                    listener.onDelete(t, type);

                    Snackbar.make((View) v.getParent(),StringGetter.get(v.getContext(),
                            R.string.deleted_string_name), Snackbar.LENGTH_SHORT).show();
                }
            }
        }

    }

    private class MyPlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

                TrackLocal t = (TrackLocal) v.getTag();

                // A missing file goes to onPlayFileNotFoundError instead of playing. Audio taps
                // toggle: a playing track stops, otherwise it loses its new mark, is highlighted
                // and starts. Video taps are only handed to onPlayVideo.
                if (t.exists()){
                    if (type==DownloaderBase.TYPE_AUDIO) {
                        if (t.isPlaying) {
                            listener.onStop(t);
                            setSelected(t.videoId,false);
                        } else {
                            setIsNewByVideoId(t.videoId,false);
                            setSelected(t.videoId,true);
                            listener.onPlay(t);
                        }
                    }else{
                        listener.onPlayVideo(t);
                    }
                }else{
                    listener.onPlayFileNotFoundError(t,type);
                }
        }
    }

    @Override
    public void onBindViewHolder(NavigationDrawerAdapter.ViewHolder viewHolder, int i) {
        TrackLocal t=mData.get(i);
        viewHolder.textView.setText(t.title);
        viewHolder.itemView.setTag(t);
        viewHolder.itemView.setSelected(t.isPlaying);
        // Reset on every bind, so a recycled or redrawn row starts from the trash icon, not a
        // leftover confirmation.
        viewHolder.delete.setText(StringGetter.get(viewHolder.delete.getContext(),R.string.icon_trash));


        viewHolder.delete.setTag(t);
        // Tracks still marked new are shown in bold.
        viewHolder.textView.setTypeface(null, t.isNew ? Typeface.BOLD : Typeface.NORMAL);

        if (type==DownloaderBase.TYPE_AUDIO) {
            viewHolder.icon.setText(
                    StringGetter.get(
                            viewHolder.icon.getContext(),
                            t.isPlaying ? R.string.play_string_name : R.string.audio_download
                    )
            );
        }
    }

    /**
     * New tracks go to the top, index 0.
     */
    public void add(TrackLocal t) {
        mData.add(0, t);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (mData != null) ? mData.size() : 0;
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView icon;
        public TextView delete;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_name);
            icon = (TextView) itemView.findViewById(R.id.item_icon);
            delete = (TextView) itemView.findViewById(R.id.item_delete);
            // The icon and delete texts are glyphs drawn with the typeface loaded from the
            // font_awesome_file_name resource.
            icon.setTypeface(Typefaces.get(icon.getContext(), StringGetter.get(icon.getContext(),R.string.font_awesome_file_name)));
            delete.setTypeface(Typefaces.get(delete.getContext(), StringGetter.get(delete.getContext(),R.string.font_awesome_file_name)));
        }
    }

    interface DownloadedAdapterListener{
        void onPlay(TrackLocal p);
        void onStop(TrackLocal p);
        void onDelete(TrackLocal p, int type);
        void onPlayFileNotFoundError(TrackLocal p, int type);
        void onPlayVideo(TrackLocal p);
    }
}
