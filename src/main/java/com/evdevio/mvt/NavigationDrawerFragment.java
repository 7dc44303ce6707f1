/*
 * Hosts the drawer that lists downloaded tracks of one type and wires it to the activity's
 * DrawerLayout and toolbar. onCreateView builds the RecyclerView. setup then creates the
 * NavigationDrawerAdapter from the database and the drawer toggle. The public methods let the
 * activity add rows, reload them, mark playback and open or close the drawer. setup must run after
 * the view exists and before addItem, refresh, openDrawer, closeDrawer or a configuration change,
 * since those use the adapter, layout and toggle it assigns.
 */
package com.evdevio.mvt;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NavigationDrawerFragment extends Fragment {
    private RecyclerView mDrawerList;
    private TextView mPlaceholder;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private NavigationDrawerAdapter mAdapter;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerList=(RecyclerView) view.findViewById(R.id.drawerList);
        mPlaceholder = (TextView) view.findViewById(R.id.emptyView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(llm);
        mDrawerList.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = mDrawerList.getItemAnimator();
        // Change animations are off so the notifyItemChanged calls used for play state redraw the
        // row in place instead of cross-fading it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        return view;
    }

    public boolean isDrawerOpen(){
        // False before setup has supplied the DrawerLayout.
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Scrolls to the new top row and hides the empty placeholder; no method here shows it again.
     */
    public void addItem( TrackLocal p) {
        mAdapter.add(p);
        mDrawerList.scrollToPosition(0);
        if (mFragmentContainerView!=null) {
            mFragmentContainerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }


    /**
     * The null checks let playback events arrive before setup without failing.
     */
    public void onStreamFinished(String videoId) {
        if (mAdapter!=null)
            mAdapter.setIsPlayingByVideoId(videoId,false);
    }

    public void onStreamStarted(String videoId) {
        if(mAdapter!=null)
            mAdapter.setIsPlayingByVideoId(videoId,true);
    }

    public NavigationDrawerAdapter getAdapter(){
        return mAdapter;
    }

    public int getStatusBarHeight() {
        // Returns 0 below API level KITKAT_WATCH. Otherwise it looks up the system dimension named
        // by the string resources, and returns 0 if no such resource id exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return 0;
        }

        int result = 0;
        int resourceId = getResources().getIdentifier(StringGetter.get(getContext(),R.string.status_bar_height), StringGetter.get(getContext(),R.string.dimensions_string_name),
                StringGetter.get(getContext(),R.string.android_name_string));
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reloads this type's tracks from the database; the placeholder is hidden only when the
     * reloaded list is not empty.
     */
    public void refresh() {
        mAdapter.refresh(UtilDatabaseMusic.getInstance(getActivity()).getDownloadedTracks(type));
        if (getView()!=null && mAdapter.getItemCount() != 0)
            getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
    }

    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, int type, boolean passiveMode){
        this.type=type;
        // The host activity must implement DownloadedAdapterListener, or this cast throws
        // ClassCastException.
        mAdapter=new NavigationDrawerAdapter(UtilDatabaseMusic.getInstance(getActivity()).getDownloadedTracks(type), (NavigationDrawerAdapter.DownloadedAdapterListener)getActivity(),type);
        mDrawerList.setAdapter(mAdapter);
        // The drawer view is the parent of the view with fragmentId; openDrawer, closeDrawer and
        // isDrawerOpen all act on it.
        mFragmentContainerView=(View) getActivity().findViewById(fragmentId).getParent();
        mDrawerLayout=drawerLayout;

        if (mAdapter.getItemCount()!=0)
            mFragmentContainerView.findViewById(R.id.emptyView).setVisibility(View.GONE);

        // passiveMode picks one shared placeholder text. Otherwise the text depends on the type,
        // and a type that is neither audio nor video keeps the layout's text.
        if (passiveMode) {
            mPlaceholder.setText(StringGetter.get(getContext(),R.string.placeholder_string));
        } else {
            if (type==DownloaderBase.TYPE_AUDIO) {
                mPlaceholder.setText(StringGetter.get(getContext(), R.string.string_resource_050));
            }else if (type==DownloaderBase.TYPE_VIDEO){
                mPlaceholder.setText(StringGetter.get(getContext(),R.string.string_resource_053));
            }
        }

        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

        mActionBarDrawerToggle=new ActionBarDrawerToggle(getActivity(),mDrawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The callback can fire after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // syncState is posted so it runs after the drawer layout has settled, letting the
        // indicator match the drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change to the toggle so its indicator matches the new configuration.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }
}
