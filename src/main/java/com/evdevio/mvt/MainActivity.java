/*
 * Drives the app's main screen: a paged list of search results for remote tracks, two side drawers
 * of downloaded audio and video, a mini player bar and an ad area. Searches run as async tasks
 * whose callbacks fill the list adapter and drive paging through pageToken, loadingMore and
 * endOfPages. A tap on a row picks a downloader engine; the engine's resolved link goes to a
 * download service or a play service, and those services report back through HandlerDownloadCustom
 * receivers into the same adapter. Startup runs an update check first, and its completion
 * (OnCheckCompleted) starts the first search, the ads and the share and follow prompts. An
 * ad-blocker signal (adBlocked) blocks playback and delays downloads, and settings are exported
 * before update prompts and imported once storage access is available.
 */
package com.evdevio.mvt;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;
import org.apache.commons.lang3.ArrayUtils;
import org.codechimp.apprater.AppRater;

/**
 * Implements every callback interface its helpers report to, so search tasks, downloader engines,
 * the download and play services' receivers, the drawer adapters and the update, feedback and
 * settings utilities all call back into this one instance, which owns the UI state they change.
 */
public class MainActivity extends AppCompatActivity implements
        SearchAsync.SearchListener,
        SwipeRefreshLayout.OnRefreshListener,
        ListenerDownloadCustom,
        TrackAdapter.AdapterListener,
        HandlerDownloadCustom.ReceiverListener, NavigationDrawerAdapter.DownloadedAdapterListener, UtilUpdateCustom.CheckListener, UtilFeedbackCustom.FeedbackListener, UtilSettingSaver.SettingsSaverListener, UtilSettingReader.SettingsReaderListener {

    /**
     * Starts false and no shown code assigns it, so every !passiveMode branch runs; the same value
     * is handed to both drawers and to the list adapter.
     */
    private boolean passiveMode = false;
    private SearchView mSearchView;
    private TrackAdapter mAdapter;
    /**
     * Set by onSearchStarted and cleared by onSearchCompleted and onSearchError; while it is true
     * the scroll listener asks for no further page, so only one page request is in flight at a
     * time.
     */
    private boolean loadingMore;
    /**
     * True once a search completes with a null page token; it stops the scroll listener from
     * paging until a new search completes with a token again.
     */
    private boolean endOfPages;
    private NavigationDrawerFragment mNavigationDrawerFragmentLeft;
    private NavigationDrawerFragment mNavigationDrawerFragmentRight;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Token for the next result page, as given by the last completed search; the scroll listener
     * passes it back into search(query, pageToken) together with latestQuery.
     */
    private String pageToken;
    /**
     * Query of the most recently started search (empty for the popular list); paging and
     * pull-to-refresh both reuse it.
     */
    private String latestQuery;
    private LinearLayout mPlayer;
    private SeekBar mSeekBar;
    private AppBarLayout mAppBarLayout;
    private SafeCoordinatorLayout mCoordinator;

    private TextView mPlayerTitle;
    private TabLayout.Tab mTab;
    /**
     * Chain of package names that launched each other, read from the string_from_name extra.
     * launchIntent appends this package before it starts another app, and a package already in the
     * chain is never launched, so apps that point at each other cannot bounce back and forth.
     */
    private String from;

    private LinearLayout mAds;

    private AdView adView = null;
    private InterstitialAd interstitial;

    /**
     * Lets doBindService bind only once and doUnbindService unbind only a live binding; calling
     * unbindService on a connection that is not bound throws IllegalArgumentException.
     */
    private boolean mIsBound = false;

    private StartAppAd startAppAd = null;
    private Banner startAppBanner;
    /**
     * Becomes true after a search error with code 400 or above and is not reset in this class;
     * from then on new searches go through MobileSiteScraper and scroll paging stops.
     */
    private boolean apidown = false;

    /**
     * Picks the player service by API level. onServiceConnected casts the binder with the same
     * test, so the two must change together or the cast fails.
     */
    private Class getServiceClass() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? ServicePlayCustom.class : ServicePlayOld.class);
    }

    /**
     * Set when the bound player service connects and cleared when it disconnects. Binding is
     * asynchronous, so play can run before the connection arrives, which is why callers check it
     * for null.
     */
    private ServicePlay mServ;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mServ = ((ServicePlayCustom.ServiceBinder) binder).getService();
            } else {
                mServ = ((ServicePlayOld.ServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServ = null;
        }
    };

    /**
     * Request code for the storage permission prompt started by getDefaultDirectory;
     * onRequestPermissionsResult matches on it.
     */
    public static final int PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS = 133;
    public static final int PERMISSION_REQUEST_CODE_FOR_LOCATION = 134;
    private SharedPreferences prefs;
    /**
     * Set by the StartApp banner failure path when AdBlockChecker reports blocking. Once set,
     * banner reloads stop, playback is replaced by a notice and downloads go through waitNoAd.
     */
    private boolean adBlocked = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled. A denial, or an empty result array, which the
        // platform returns when the prompt is interrupted, shows a dialog whose button calls
        // getDefaultDirectory again, and that call asks for the permission once more. A grant
        // imports the saved settings, but only while the settings_key_imported flag is still
        // false.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(StringGetter.get(MainActivity.this, R.string.no__disk_permission_title))
                            .setMessage(StringGetter.get(MainActivity.this, R.string.no__disk_permission_text))
                            .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_017), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getDefaultDirectory();
                                }
                            }).show();
                } else {
                    if (!prefs.getBoolean(StringGetter.get(MainActivity.this, R.string.settings_key_imported), false))
                        readSettings();
                }
                break;
        }
    }

    /**
     * Returns the first usable download directory out of three candidates, in order: the
     * download_folder path under external storage, the public Music directory, then the
     * settings_folder path under external storage. A candidate counts as usable when it exists or
     * can be created, is writable and has more than 2097152 bytes (2 MiB) free. If none qualifies
     * the result is null, which callers treat as no storage.
     */
    public static File getDir(Context c) {
        File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + StringGetter.get(c, R.string.download_folder));
        boolean ok = false;
        if (file.isDirectory() || file.mkdirs())
            if (file.canWrite())
                if (file.getFreeSpace() > 2097152)
                    ok = true;

        if (!ok) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (file.isDirectory() || file.mkdirs())
                if (file.canWrite())
                    if (file.getFreeSpace() > 2097152)
                        ok = true;

            if (!ok) {
                file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + StringGetter.get(c, R.string.settings_folder));
                ok = false;
                if (file.isDirectory() || file.mkdirs())
                    if (file.canWrite())
                        if (file.getFreeSpace() > 2097152)
                            ok = true;

                if (!ok)
                    file = null;
            }
        }
        return file;
    }


    /**
     * On API 23 and above this returns null whenever either storage permission is missing, and it
     * starts the permission prompt instead; the answer arrives later in
     * onRequestPermissionsResult. downloadAudio, downloadVideo and checkFreeSpace do nothing on
     * null, so the user has to repeat the action after granting.
     */
    public File getDefaultDirectory() {
        File file = null;

        // Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS);
            } else {
                file = getDir(this);
            }
        } else {
            file = getDir(this);
        }

        return file;
    }

    /**
     * Asks for coarse location on API 23 and above, and only while it is not yet granted; below
     * API 23 permissions are granted at install time, so nothing happens.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE_FOR_LOCATION);
            }
        }
    }


    /**
     * Sets things up in this order: preferences and crash reporting, the optional redirect to
     * another installed app, the StartApp SDK, views and drawers, the list with paging, the seek
     * bar and tab listeners, then the update check, the free-space warning, the settings import
     * below API 23 and the launch counter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ACRA.getErrorReporter().setEnabled(true);
        from = StringGetter.getEmpty();
        // If reading the extra fails, from stays empty, so the redirect check below still runs.
        try {
            if (getIntent() != null && getIntent().hasExtra(StringGetter.get(MainActivity.this, R.string.string_from_name))) {
                from = getIntent().getStringExtra(StringGetter.get(MainActivity.this, R.string.string_from_name)).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A package name stored under prefs_packages_string_name redirects startup to that app
            // when it is installed, is not this app (a substring test on the lowercased names) and
            // is not already in the launch chain. In that case this activity finishes before any
            // layout is set up.
            String p = prefs.getString(StringGetter.get(MainActivity.this, R.string.prefs_packages_string_name), StringGetter.getEmpty()).trim().toLowerCase(Locale.ENGLISH);
            String current = getPackageName().trim().toLowerCase(Locale.ENGLISH);
            if (p.length() > 0 && !current.contains(p) && !from.contains(p) && isPackageInstalled(p)) {
                try {
                    launchIntent(p);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        startAppAd = new StartAppAd(this);
        StartAppSDK.init(this, StringGetter.get(MainActivity.this, R.string.startapp_app_id), false);
        setContentView(R.layout.activity_main);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_lay);
        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tabLayout_lay);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar_lay);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_lay_out);
        mCoordinator = (SafeCoordinatorLayout) findViewById(R.id.coordinator);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mPlayer = (LinearLayout) findViewById(R.id.player_lay);
        if (mPlayer != null) {
            AppCompatButton mStop = (AppCompatButton) mPlayer.findViewById(R.id.buttonStop);
            mStop.setText(StringGetter.get(MainActivity.this, R.string.stop_text));
            mStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mServ != null)
                        mServ.stopMusic();
                }
            });
        }

        mSeekBar = (SeekBar) mPlayer.findViewById(R.id.seekBar_pl);
        mPlayerTitle = (TextView) mPlayer.findViewById(R.id.title_player_control);
        mAds = (LinearLayout) findViewById(R.id.advertisement_layout);
        setSupportActionBar(mToolbar);

        // Both drawers come from the layout. The left one is set up for audio and the right one
        // for video, which matches how the download and delete callbacks pick a drawer by type.
        mNavigationDrawerFragmentLeft = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragmentRight = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);

        mNavigationDrawerFragmentLeft.setup(R.id.fragment_drawer, mDrawerLayout, mToolbar, DownloaderBase.TYPE_AUDIO, passiveMode);
        mNavigationDrawerFragmentRight.setup(R.id.fragment_drawer_right, mDrawerLayout, mToolbar, DownloaderBase.TYPE_VIDEO, passiveMode);


        final RecyclerView list = (RecyclerView) findViewById(R.id.list_lay);
        list.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(mLayoutManager);
        list.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));

        // Runs only when the scroll state changes, not for each scrolled pixel, so paging and
        // image-loading decisions happen when a drag starts, a fling settles or scrolling stops.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                if (!loadingMore && !endOfPages) {
                    // Asks for the next page when the last visible row is within five rows of the
                    // end. Example: with 50 items loaded, first visible position 40 and 6 rows on
                    // screen, 40 + 6 = 46 ≥ 45, so the next page is fetched with the stored token.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 5) {
                        // Once the fallback scraper has taken over, no paging is tried, because
                        // the next-page search always goes through SearchAsync.
                        if (!apidown) {
                            search(latestQuery, pageToken);
                        }
                    }
                }
                Picasso picasso = PicassoCache.getPicassoInstance(MainActivity.this);
                // Thumbnail loads tagged picasso_thumb_tag pause while the list settles after a
                // fling, and resume when it is idle or being dragged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    picasso.resumeTag(StringGetter.get(MainActivity.this, R.string.picasso_thumb_tag));
                else
                    picasso.pauseTag(StringGetter.get(MainActivity.this, R.string.picasso_thumb_tag));

                // A drag also hides the keyboard and collapses an open search box so they do not
                // cover the results.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    closeKeyboard();
                    if (mSearchView != null && !mSearchView.isIconified())
                        mSearchView.onActionViewCollapsed();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }


        };
        list.addOnScrollListener(scrollListener);
        // The adapter starts empty; the first rows come from the popular search started in
        // OnCheckCompleted.
        mAdapter = new TrackAdapter(new ArrayList<TrackRemote>(), this, this, passiveMode);


        list.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.myAccentColor);
        // There is only one tab. onSearchStarted rewrites its text to show the current query, and
        // reselecting it scrolls the list back to the top.
        mTabLayout.addTab(mTabLayout.newTab().setText(StringGetter.get(MainActivity.this, R.string.popular_today_text)));
        mTab = mTabLayout.getTabAt(0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags cannot go past the secondary (buffered) progress. With secondary
                // progress 60, a drag to 80 snaps back to 60 and the service is moved to 60. Only
                // user changes seek: progress updates from the service arrive with fromUser false
                // and are ignored here.
                if (fromUser) {
                    if (progress > seekBar.getSecondaryProgress()) {
                        seekBar.setProgress(seekBar.getSecondaryProgress());
                        if (mServ != null)
                            mServ.setPosition(seekBar.getSecondaryProgress());
                    } else {
                        if (mServ != null)
                            mServ.setPosition(mSeekBar.getProgress());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                list.smoothScrollToPosition(0);
                expandToolbar();
            }
        });

        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchView != null)
                    mSearchView.setIconified(false);
            }
        });

        // Change animations are switched off so the frequent per-row status and progress updates
        // redraw in place instead of cross-fading.
        android.support.v7.widget.RecyclerView.ItemAnimator animator = list.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        startAppAd.loadAd();
        // The update check runs first, and its result callback OnUpdated leads on to
        // OnCheckCompleted. Below API 23 the settings are imported here directly, because no
        // runtime permission callback exists to trigger the import.
        if (!passiveMode) {
            runAsyncTask(new UtilUpdateCustom(this, this));
            checkFreeSpace();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !prefs.getBoolean(StringGetter.get(MainActivity.this, R.string.settings_key_imported), false))
                readSettings();
            // shareDialog and followDialog test the launch counter stored here with their modulo
            // rules.
            int launchCount = prefs.getInt(StringGetter.get(MainActivity.this, R.string.launch_count_string), 0);
            launchCount++;
            prefs.edit().putInt(StringGetter.get(MainActivity.this, R.string.launch_count_string), launchCount).apply();


        }

    }

    /**
     * Attaches a free-text event to later ACRA reports, keyed by the current time in milliseconds;
     * two events in the same millisecond share a key, and the later one replaces the earlier.
     */
    public static void addEvent(@NonNull String event) {
        try {
            ACRA.getErrorReporter().putCustomData(String.valueOf(System.currentTimeMillis()), event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a handled throwable through ACRA without stopping the app; if the reporter itself
     * fails, the error is only printed.
     */
    public static void report(@Nullable Throwable e) {
        try {
            ACRA.getErrorReporter().handleSilentException(e);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Warns with a snackbar when the download directory has less than 314572800 bytes (300 MiB)
     * free, shown as a short size such as 120 MB. On API 23 and above getDefaultDirectory may
     * start the permission prompt and return null, which skips the warning.
     */
    private void checkFreeSpace() {
        File f = getDefaultDirectory();
        if (f != null) {
            long space = f.getFreeSpace();
            if (f.getFreeSpace() < 314572800) {
                Snackbar.make(mSwipeRefreshLayout, String.format(StringGetter.get(MainActivity.this, R.string.low_space_x), Formatter.formatShortFileSize(MainActivity.this, space)), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The ad handler reposts its runnable every 15 seconds, so its queue is cleared here; without
     * this it would keep loading banners into a destroyed activity. The player service binding is
     * released as well.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        adsHandler.removeCallbacksAndMessages(null);
        doUnbindService();

        super.onDestroy();
    }

    /**
     * True between onResume and onPause. onDownloadError shows its dialog only while this is true,
     * and the worker thread in waitNoAd stops when it turns false.
     */
    private boolean mIsRunning;

    @Override
    protected void onResume() {
        mIsRunning = true;
        if (adView != null) {
            adView.resume();
        }
        startAppAd.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mIsRunning = false;
        if (adView != null) {
            adView.pause();
        }
        startAppAd.onPause();
        super.onPause();
    }

    /**
     * Forces the app bar fully open: the behavior's offset is reset to 0, then a synthetic nested
     * pre-scroll of 1 pixel is dispatched so the behavior applies the new offset. Nothing happens
     * when the layout params carry no behavior.
     */
    public void expandToolbar() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();

        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(mCoordinator, mAppBarLayout, null, 0, 1, new int[2]);
        }
    }

    /**
     * setIntent keeps getIntent current for later reads. Only this callback calls handleIntent, so
     * search intents are handled when they are delivered to the activity that already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Saves the query to recent suggestions, lowercased and trimmed, unless it starts with the
     * predefined popular prefix, which keeps canned queries out of the history. The search itself
     * uses the query as typed.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(MainActivity.this,
                    SampleRecentSuggestionsProvider.AUTHORITY, 1);
            if (!query.startsWith(StringGetter.get(MainActivity.this, R.string.str_search_predefined_popular_prefix)))
                suggestions.saveRecentQuery(query.toLowerCase(Locale.getDefault()).trim(), null);
            search(query);
        }
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAppBarLayout.getWindowToken(), 0);
    }

    /**
     * Starts a new search with no page token and newSearch set to true. SearchAsync is used until
     * apidown is set; after that MobileSiteScraper takes over.
     */
    public void search(String query) {
        if (!apidown) {
            runAsyncTask(new SearchAsync(query, null, true, this, this));
        } else {
            runAsyncTask(new MobileSiteScraper(query, null, true, this, this));
        }
    }

    /**
     * Fetches a later page of latestQuery. It always goes through SearchAsync, and its results are
     * added to the list rather than replacing it.
     */
    public void search(String query, String pageToken) {
        runAsyncTask(new SearchAsync(query, pageToken, false, this, this));
    }

    /**
     * Back closes an open drawer first, then an expanded search box, and only after that finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragmentLeft.isDrawerOpen()) {
            mNavigationDrawerFragmentLeft.closeDrawer();
        } else if (mNavigationDrawerFragmentRight.isDrawerOpen()) {
            mNavigationDrawerFragmentRight.closeDrawer();
        } else {
            if (mSearchView != null && !mSearchView.isIconified()) {
                mSearchView.onActionViewCollapsed();
            } else {
                finish();
            }
        }
    }

    /**
     * Item 0 must be the search item, because its action view is cast to SearchView. Titles are
     * set by position 1 to 10 inside one try block, so a menu with fewer items stops at the first
     * missing index (getItem throws) and keeps the titles set up to that point. Item 7 is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.getItem(0));
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setQueryRefinementEnabled(true);
        mSearchView.setQueryHint(StringGetter.get(this, R.string.search_hint));
        try {
            menu.getItem(1).setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_049));
            menu.getItem(2).setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_052));
            menu.getItem(3).setTitle(StringGetter.get(MainActivity.this, R.string.popular_today_text));
            menu.getItem(4).setTitle(StringGetter.get(MainActivity.this, R.string.clear_search_history));
            menu.getItem(5).setTitle(StringGetter.get(MainActivity.this, R.string.settings_title));
            menu.getItem(6).setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_056));
            menu.getItem(7).setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_060));
            menu.getItem(8).setTitle(StringGetter.get(MainActivity.this, R.string.follow_facebook_text));
            menu.getItem(9).setTitle(StringGetter.get(MainActivity.this, R.string.follow_twitter_text));
            menu.getItem(10).setTitle(StringGetter.get(MainActivity.this, R.string.feedback_menu_text));
            menu.getItem(7).setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, and its result is returned.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_clear: {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(MainActivity.this,
                        SampleRecentSuggestionsProvider.AUTHORITY, 1);
                suggestions.clearHistory();
                Toast.makeText(MainActivity.this, StringGetter.get(MainActivity.this, R.string.clear_search_history_done), Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.action_facebook:
                followFacebook();
                break;
            case R.id.action_feedback:
                popupFeedback();
                break;
            case R.id.action_music:
                mNavigationDrawerFragmentLeft.openDrawer();
                break;
            case R.id.action_popular:
                // An empty query means the popular list; onSearchStarted shows popular_today_text
                // as the tab title for it.
                search(StringGetter.getEmpty());
                break;
            case R.id.action_rate:
                AppRater.rateNow(this);
                break;
            case R.id.action_settings: {
                FragmentManager fm = getSupportFragmentManager();
                PopupSettingsFragment popupSettingsFragment = new PopupSettingsFragment();
                popupSettingsFragment.show(fm, "fragment_settings");
                break;
            }
            case R.id.action_share:
                share();
                break;
            case R.id.action_twiter:
                follow();
                break;
            case R.id.action_video:
                mNavigationDrawerFragmentRight.openDrawer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A plain request with no extra options, shared by the banner and the interstitial.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Sends a plain-text share with fixed subject and body strings through the system chooser.
     */
    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(StringGetter.get(MainActivity.this, R.string.text_plain_string));
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, StringGetter.get(MainActivity.this, R.string.string_resource_010));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, StringGetter.get(MainActivity.this, R.string.string_resource_012));
        startActivity(Intent.createChooser(sharingIntent, StringGetter.get(MainActivity.this, R.string.string_resource_056)));
    }

    /**
     * Shown only while the activity is not finishing, the skip_share_string flag is unset and the
     * launch count is a multiple of 8: counts 8, 16 and 24 show it, 9 does not.
     */
    private void shareDialog() {
        if (!isFinishing()) {
            if (!prefs.getBoolean(StringGetter.get(MainActivity.this, R.string.skip_share_string), false) && prefs.getInt(StringGetter.get(MainActivity.this, R.string.launch_count_string), 0) % 8 == 0) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                LayoutInflater adbInflater = LayoutInflater.from(this);
                View dialogLayout = adbInflater.inflate(R.layout.checkbox, null);
                final CheckBox dontShowAgain = (CheckBox) dialogLayout.findViewById(R.id.layout_resource_012);
                dontShowAgain.setText(StringGetter.get(MainActivity.this, R.string.string_resource_021));
                dontShowAgain.setChecked(false);

                adb.setView(dialogLayout)
                        .setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_074))
                        .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_075))
                        .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                share();
                            }
                        }).setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_019), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button stores the checkbox. Ticking the box and then
                        // pressing the positive button does not stop later prompts.
                        prefs.edit().putBoolean(StringGetter.get(MainActivity.this, R.string.skip_share_string), dontShowAgain.isChecked()).apply();
                    }
                })
                        .show();
            }
        }
    }

    /**
     * Blank or whitespace-only feedback is refused with a snackbar. Otherwise the untrimmed text
     * is sent by UtilFeedbackCustom, which reports back through onFeedbackSent or onFeedbackFail.
     */
    private void popupFeedback() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View dialogLayout = adbInflater.inflate(R.layout.feedback, null);
        final EditText text = (EditText) dialogLayout.findViewById(R.id.editText);

        adb.setView(dialogLayout)
                .setTitle(StringGetter.get(MainActivity.this, R.string.feedback_menu_text))
                .setMessage(StringGetter.get(MainActivity.this, R.string.feedback_text))
                .setPositiveButton(StringGetter.get(MainActivity.this, R.string.feedback_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (text.getText().toString().trim().length() > 0)
                            runAsyncTask(new UtilFeedbackCustom(MainActivity.this, MainActivity.this, text.getText().toString()));
                        else
                            Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.feedback_no_text), Snackbar.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Shows faq_content, rendered as HTML, in a dialog; the button just closes it.
     */
    private void popupFaq() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View dialogLayout = adbInflater.inflate(R.layout.faq, null);
        TextView t = (TextView) dialogLayout.findViewById(R.id.textView);
        t.setText(Html.fromHtml(StringGetter.get(MainActivity.this, R.string.faq_content)));
        adb.setView(dialogLayout)
                .setTitle(StringGetter.get(MainActivity.this, R.string.faq_string))
                .setMessage(StringGetter.getEmpty())
                .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_046), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSearchCompleted(ArrayList<TrackRemote> list, String pageToken, boolean newSearch, int totalResults) {
        if (newSearch)
            mAdapter.setItems(list);
        else
            mAdapter.addItems(list);

        if (newSearch)
            mSwipeRefreshLayout.setRefreshing(false);
        this.pageToken = pageToken;
        loadingMore = false;
        endOfPages = pageToken == null;
        mSwipeRefreshLayout.setEnabled(false);
        if (totalResults > 0)
            runAsyncTask(new UtilGetDetailsCustom(mAdapter, this));
    }


    @Override
    public void onSearchError(int errorCode, String query) {
        if (errorCode >= 400) {
            apidown = true;
            search(query);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        loadingMore = false;
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onSearchStarted(String query, boolean newSearch) {
        if (mSearchView != null && newSearch)
            mSearchView.onActionViewCollapsed();
        if (mTab != null)
            mTab.setText(query.isEmpty() ? StringGetter.get(this, R.string.popular_today_text) : query);
        if (mAdapter != null && newSearch)
            mAdapter.clear();
        latestQuery = query;
        loadingMore = true;
        mSwipeRefreshLayout.setEnabled(true);
        if (newSearch)
            mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        search(latestQuery != null ? latestQuery : StringGetter.getEmpty());
    }

    @Override
    public void onDownloadStarted(TrackRemote t, boolean isStream, int type) {
        if (isStream)
            mAdapter.setStreamStatus(t.id, TrackRemote.STREAM_STATUS_BUFFERING);
        else
            mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_PREPARING, type);
    }

    private int totalDownloads = 0;

    @Override
    public void onDownloadComplete(TrackRemote t, boolean isStream, String url, int type, int engine) {
        t.resolvedDownloadLink = url;
        if (!isStream) {
            mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_QUEUED, type);
            Intent intent = new Intent(MainActivity.this, ServiceDownloadCustom.class);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_url), url);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_track), t);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_download_type), type);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_engine_id), engine);
            startService(intent);

            NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(MainActivity.this);
            final Intent emptyIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, emptyIntent, 0);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(t.title).setContentText(StringGetter.get(MainActivity.this, R.string.string_resource_031))
                    .setProgress(100, 0, true);
            // Notification ids keep the two types apart with an offset of 1000: track id 7 uses 7
            // for audio and 1007 for video, so both downloads of one track can be shown at once.
            mNotifyManager.notify((type != DownloaderBase.TYPE_AUDIO ? 1000 : 0) + t.id, mBuilder.build());
        } else {
            if (t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_CONVERTING) {
                mAdapter.setStatus(t.id, null);
                mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_DEFAULT, type);
            }
            Intent intent = new Intent(this, getServiceClass());
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_track), t);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            startService(intent);
        }
        totalDownloads++;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void runAsyncTask(AsyncTask asyncTask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * The update target that mustUpdate remembers. Once laterSelected is set, a failed download
     * can offer the same update again from onDownloadError.
     */
    private boolean updateLaterOffstore = false;
    private String updateLaterPackage = StringGetter.getEmpty();
    private String updateLaterLink = StringGetter.getEmpty();
    /**
     * Set by updateLater. While it is true, play and audio downloads run DownloaderFake instead of
     * the real engines, and every error that results goes through the update-offer path of
     * onDownloadError.
     */
    private boolean laterSelected = false;

    @Override
    public void onDownloadError(TrackRemote t, boolean isStream, int engine, String error, int type) {
        if (laterSelected) {
            if (mIsRunning) {
                new AlertDialog.Builder(this)
                        .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_update_fail_text))
                        .setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_update_fail_title))
                        .setPositiveButton(StringGetter.get(MainActivity.this, R.string.update_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A store update finishes the activity after opening the
                                    // market; an off-store update downloads the package in place.
                                    if (!updateLaterOffstore) {
                                        openMarket(updateLaterPackage);
                                        finish();
                                    } else
                                        updateFromSite(updateLaterLink);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_update_fail_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            if (!isStream) {
                mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_ERROR, type);
                mAdapter.setStatus(t.id, getErrorDescription(error));
            } else {
                mAdapter.setStreamStatus(t.id, TrackRemote.STREAM_STATUS_DEFAULT);
                Toast.makeText(MainActivity.this, getErrorDescription(error), Toast.LENGTH_LONG).show();
            }
        } else {
            if (type == DownloaderBase.TYPE_VIDEO) {
                mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_ERROR, type);
                mAdapter.setStatus(t.id, getErrorDescription(error));
            } else {
                if (!isOnline()) {
                    mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_ERROR, type);
                    mAdapter.setStatus(t.id, StringGetter.get(MainActivity.this, R.string.no_internet_connection));
                } else {
                    DownloaderBase engineNew;
                    t.addEngine(engine);
                    engineNew = getNextEngine(t, isStream);
                    if (engineNew != null) {
                        Snackbar snackbar = Snackbar.make(mSwipeRefreshLayout, String.format(StringGetter.get(MainActivity.this, R.string.may_slow), engineNew.getName()), Snackbar.LENGTH_LONG);
                        snackbar.show();
                        runAsyncTask(engineNew);
                    } else {
                        if (!isStream) {
                            mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_ERROR, type);
                            mAdapter.setStatus(t.id, getErrorDescription(error));
                        } else {
                            mAdapter.setStreamStatus(t.id, TrackRemote.STREAM_STATUS_DEFAULT);
                            Toast.makeText(MainActivity.this, getErrorDescription(error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Thin wrapper over ArrayUtils.contains for int arrays; it returns false for a null array.
     */
    public boolean contains(int[] array, int key) {
        return ArrayUtils.contains(array, key);
    }

    /**
     * Walks DownloaderBase.ENGINES in order and returns the engine for the first id that the track
     * has not tried yet and that is also in BASE_ENGINES. The walk stops at that id even when
     * getEngine has no class for it, and returns null in that case; null is also returned once
     * every base engine has been tried.
     */
    private DownloaderBase getNextEngine(TrackRemote t, boolean isStream) {
        DownloaderBase engine = null;
        for (int engineID : DownloaderBase.ENGINES) {
            if (!t.triedEngines.contains(engineID)) {
                if (contains(DownloaderBase.BASE_ENGINES, engineID)) {
                    engine = getEngine(engineID, t, isStream);
                    break;
                }
            }
        }
        return engine;

    }

    /**
     * Maps engine ids 2, 10 and 3 to their downloader classes; any other id gives null.
     */
    private DownloaderBase getEngine(int engineID, TrackRemote t, boolean isStream) {
        return engineID == 2 ? new DownloaderJuliett(t, this, isStream, this) : (engineID == 10 ? new DownloaderGiga(t, this, isStream, this) : (engineID == 3 ? new DownloaderLocal(t, this, isStream, this) : null));
    }

    /**
     * Maps the downloader error codes to user text. ERR_NET and ERR_MAX share one message, and any
     * other string, an empty one included, is shown unchanged. The error must not be null, because
     * equals is called on it.
     */
    private String getErrorDescription(String error) {
        return (error.equals(DownloaderBase.ERR_RESP) ? StringGetter.get(MainActivity.this, R.string.string_resource_033) : (error.equals(DownloaderBase.ERR_NET) ? StringGetter.get(MainActivity.this, R.string.string_resource_034) : (error.equals(DownloaderBase.ERR_MAX) ? StringGetter.get(MainActivity.this, R.string.string_resource_034) : (error.equals(DownloaderBase.ERR_UNK) ? StringGetter.get(MainActivity.this, R.string.string_resource_035) : (error.equals(DownloaderBase.ERR_TOO_LONG) ? StringGetter.get(MainActivity.this, R.string.string_resource_067) : error)))));
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Works like shareDialog but on every fifth launch (5, 10, 15) and with its own skip flag,
     * which again only the negative button stores.
     */
    private void followDialog() {
        if (!isFinishing()) {
            if (!prefs.getBoolean(StringGetter.get(MainActivity.this, R.string.skipfollow_string), false) && prefs.getInt(StringGetter.get(MainActivity.this, R.string.launch_count_string), 0) % 5 == 0) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                LayoutInflater adbInflater = LayoutInflater.from(this);
                View dialogLayout = adbInflater.inflate(R.layout.checkbox, null);
                final CheckBox dontShowAgain = (CheckBox) dialogLayout.findViewById(R.id.layout_resource_012);
                dontShowAgain.setText(StringGetter.get(MainActivity.this, R.string.string_resource_021));
                dontShowAgain.setChecked(false);

                adb.setView(dialogLayout)
                        .setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_025))
                        .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_005))
                        .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                follow();
                            }
                        }).setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_019), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(StringGetter.get(MainActivity.this, R.string.skipfollow_string), dontShowAgain.isChecked()).apply();
                    }
                })
                        .show();
            }
        }
    }

    /**
     * Sets app_skip_follow, then opens twitter_appurl in the app named by twitter_package when
     * getPackageInfo finds it installed; when the package is missing, getPackageInfo throws and
     * twitter_url is opened instead. NEW_TASK is added only to the app variant.
     */
    private void follow() {
        try {
            prefs.edit().putBoolean(StringGetter.get(MainActivity.this, R.string.app_skip_follow), true).apply();
            Intent intent;
            try {
                getPackageManager().getPackageInfo(StringGetter.get(MainActivity.this, R.string.twitter_package), 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringGetter.get(MainActivity.this, R.string.twitter_appurl)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringGetter.get(MainActivity.this, R.string.twitter_url)));
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the page through the installed app named by facebook_package, with the facemodal
     * prefix or facebook_page depending on the app's version code. A missing package, or a failed
     * start, falls back to the plain facebook_url.
     */
    private void followFacebook() {
        String facebookUrl = StringGetter.get(MainActivity.this, R.string.facebook_url);
        try {
            int versionCode = getPackageManager().getPackageInfo(StringGetter.get(MainActivity.this, R.string.facebook_package), 0).versionCode;
            if (versionCode >= 3002850) { // newer versions
                Uri uri = Uri.parse(StringGetter.get(MainActivity.this, R.string.facemodal) + facebookUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else { // older versions
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringGetter.get(MainActivity.this, R.string.facebook_page))));
            }
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
        }
    }

    @Override
    public void onConvertingProgressChange(TrackRemote t, boolean isStream, int progress, int type) {
    }


    /**
     * Shown instead of playback while ads are blocked; the button only closes it.
     */
    private void playAdBlocked() {
        new AlertDialog.Builder(this)
                .setMessage(StringGetter.get(MainActivity.this, R.string.no_ads_play))
                .setPositiveButton(StringGetter.get(MainActivity.this, R.string.text_dismiss_dialog), null)
                .show();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void play(TrackRemote t) {
        if (adBlocked) {
            playAdBlocked();
        } else {
            try {
                doBindService();
                if (t.streamStatus == TrackRemote.STREAM_STATUS_DEFAULT) {
                    mAdapter.setStreamStatus(t.id, TrackRemote.STREAM_STATUS_BUFFERING);
                    if (t.resolvedDownloadLink == null) {
                        if (laterSelected)
                            runAsyncTask(new DownloaderFake(t, this, false, this));
                        else {
                            DownloaderBase engine = getNextEngine(t, true);
                            if (engine != null) {
                                runAsyncTask(engine);
                            } else {
                                // When every engine has failed before, the tried list is cleared
                                // so a new tap can cycle through them again.
                                t.resetEngines();
                                engine = getNextEngine(t, true);
                                if (engine != null)
                                    runAsyncTask(engine);
                            }
                        }
                    } else {
                        Intent intent = new Intent(this, getServiceClass());
                        intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_track), t);
                        intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                        startService(intent);
                    }
                } else if (t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING) {
                    mAdapter.setStreamStatus(t.id, TrackRemote.STREAM_STATUS_DEFAULT);
                    mServ.stopMusic();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void doBindService() {
        if (!mIsBound) {
            Intent i = new Intent(this, getServiceClass());
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    @Override
    public void downloadAudio(final TrackRemote t) {
        if (getDefaultDirectory() != null) {
            if (t.isAudioDownloadedBefore() || (t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && t.audioFile != null && t.audioFile.exists())) {
                UtilDatabaseMusic db = UtilDatabaseMusic.getInstance(MainActivity.this);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (t.isAudioDownloadedBefore()) {
                        String path = db.getPath(t.videoId, DownloaderBase.TYPE_AUDIO);
                        File file = new File(path);
                        // A database path whose file is gone is repaired: the record is deleted,
                        // the row and the left drawer entry are reset, and the user is asked
                        // whether to download again.
                        if (!file.exists()) {
                            try {
                                if (t.isAudioDownloadedBefore()) {
                                    db.delete(t.videoId, DownloaderBase.TYPE_AUDIO);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_DEFAULT, DownloaderBase.TYPE_AUDIO);
                            t.isAudioDownloadedBefore = false;
                            mNavigationDrawerFragmentLeft.getAdapter().removeItemByVideoId(t.videoId);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_036))
                                    .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_007))
                                    .setCancelable(false)
                                    .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_020),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    t.isAudioDownloadedBefore = false;
                                                    startAudioDownload(t);
                                                }
                                            })
                                    .setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_019), null).create().show();
                            return;
                        }
                        intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, path), StringGetter.get(MainActivity.this, R.string.audio_mpeg));
                        FileProviderUtil.setPermission(intent);
                    } else {
                        intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, t.audioFile.getAbsoluteFile()), StringGetter.get(MainActivity.this, R.string.audio_mpeg));
                        FileProviderUtil.setPermission(intent);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (t.isAudioDownloadedBefore() || (t.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_COMPLETED && t.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_DOWNLOADING && t.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_QUEUED && t.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_CONVERTING && t.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_PREPARING)) {
                if (adBlocked) {
                    waitNoAd(t, true);
                } else
                    startAudioDownload(t);
            } else {
                Intent intent = new Intent(MainActivity.this, ServiceDownloadCustom.class);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_stop), t.videoId);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_id), t.id);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_type), DownloaderBase.TYPE_AUDIO);
                startService(intent);
            }
        }
    }

    /**
     * When ads are blocked and the ad container is less than 10 pixels tall, the activity closes
     * with a notice. Otherwise a progress dialog that the back key cannot dismiss counts from 0 to
     * 100 in 100 ms steps, about ten seconds, on a worker thread. The download starts on the UI
     * thread only if the thread was not interrupted and the dialog is still showing.
     */
    private void waitNoAd(final TrackRemote t, final boolean isAudio) {
        if (adBlocked && mAds.getHeight() < 10) {
            Toast.makeText(this, R.string.oc_detected, Toast.LENGTH_LONG).show();
            finish();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(StringGetter.get(MainActivity.this, R.string.adblock_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringGetter.get(MainActivity.this, R.string.cancel_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });

            progressDialog.show();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i <= 100; i++) {
                        // Leaving the activity (onPause clears mIsRunning) interrupts the worker,
                        // so the remaining steps are skipped and the download does not start. The
                        // Cancel button instead dismisses the dialog, and the final isShowing
                        // check catches that.
                        if (!mIsRunning) {
                            Thread.currentThread().interrupt();
                        }
                        if (!Thread.currentThread().isInterrupted()) {
                            progressDialog.setProgress(i);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    if (isAudio) {
                                        startAudioDownload(t);
                                    } else {
                                        startVideoDownload(t);
                                    }

                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Uses the same engine selection as play, but for a file download: DownloaderFake under
     * laterSelected, otherwise the next untried engine, with one reset of the tried list when all
     * have been used.
     */
    private void startAudioDownload(final TrackRemote t) {
        if (laterSelected)
            runAsyncTask(new DownloaderFake(t, this, false, this));
        else {
            DownloaderBase engine = getNextEngine(t, false);
            if (engine != null) {
                runAsyncTask(engine);
            } else {
                t.resetEngines();
                engine = getNextEngine(t, false);
                if (engine != null)
                    runAsyncTask(engine);
            }
        }

    }

    /**
     * Video downloads always use DownloaderEdge. Video has no engine fallback, which matches
     * onDownloadError marking video errors as final.
     */
    private void startVideoDownload(final TrackRemote t) {
        runAsyncTask(new DownloaderEdge(t, this, false, this));
    }

    @Override
    public void downloadVideo(final TrackRemote t) {
        if (getDefaultDirectory() != null) {
            if (t.isVideoDownloadedBefore() || (t.videoDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && t.videoFile != null && t.videoFile.exists())) {
                UtilDatabaseMusic db = UtilDatabaseMusic.getInstance(MainActivity.this);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (t.isVideoDownloadedBefore()) {
                        String path = db.getPath(t.videoId, DownloaderBase.TYPE_VIDEO);
                        File file = new File(path);
                        if (!file.exists()) {
                            try {
                                if (t.isVideoDownloadedBefore()) {
                                    db.delete(t.videoId, DownloaderBase.TYPE_VIDEO);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            mAdapter.setDownloadStatus(t.id, TrackRemote.DOWNLOAD_STATUS_DEFAULT, DownloaderBase.TYPE_VIDEO);
                            t.isVideoDownloadedBefore = false;
                            mNavigationDrawerFragmentRight.getAdapter().removeItemByVideoId(t.videoId);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_036))
                                    .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_007))
                                    .setCancelable(false)
                                    .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_020),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    t.isVideoDownloadedBefore = false;
                                                    startVideoDownload(t);
                                                }
                                            })
                                    .setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_019), null).create().show();
                            return;
                        }
                        intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, path), StringGetter.get(MainActivity.this, R.string.video_mpeg));
                        FileProviderUtil.setPermission(intent);
                    } else {

                        intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, t.videoFile.getAbsoluteFile()), StringGetter.get(MainActivity.this, R.string.video_mpeg));
                        FileProviderUtil.setPermission(intent);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (t.isVideoDownloadedBefore() || (t.videoDownloadStatus != TrackRemote.DOWNLOAD_STATUS_COMPLETED && t.videoDownloadStatus != TrackRemote.DOWNLOAD_STATUS_DOWNLOADING && t.videoDownloadStatus != TrackRemote.DOWNLOAD_STATUS_QUEUED && t.videoDownloadStatus != TrackRemote.DOWNLOAD_STATUS_CONVERTING && t.videoDownloadStatus != TrackRemote.DOWNLOAD_STATUS_PREPARING)) {
                if (adBlocked) {
                    waitNoAd(t, false);
                } else
                    startVideoDownload(t);
            } else {
                Intent intent = new Intent(MainActivity.this, ServiceDownloadCustom.class);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_stop), t.videoId);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_id), t.id);
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_type), DownloaderBase.TYPE_VIDEO);
                startService(intent);
            }
        }
    }

    @Override
    public void info(TrackRemote t) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String audioPath = t.getPath(this, DownloaderBase.TYPE_AUDIO);
        String videoPath = t.getPath(this, DownloaderBase.TYPE_VIDEO);
        if (audioPath == null) {
            audioPath = StringGetter.get(MainActivity.this, R.string.info_not_downloaded);
        }
        if (videoPath == null) {
            videoPath = StringGetter.get(MainActivity.this, R.string.info_not_downloaded);
        }

        try {

            if (t.viewCount != null && t.viewCount.length() != 0) {
                long vc = Long.parseLong(t.viewCount);
                t.viewCount = NumberFormat.getIntegerInstance().format(vc);
            }
            if (t.likeCount != null && t.likeCount.length() != 0) {
                long lc = Long.parseLong(t.likeCount);
                t.likeCount = NumberFormat.getIntegerInstance().format(lc);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        builder.setTitle(StringGetter.get(MainActivity.this, R.string.info_title_string))
                .setMessage(Html.fromHtml(String.format(StringGetter.get(MainActivity.this, R.string.info_text_string), t.title, t.viewCount, t.likeCount, audioPath, videoPath)))
                .setCancelable(false)
                .setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_017),
                        null).create().show();
    }


    @Override
    public void onCardClick() {
        Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.card_click_help), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void OnUpdateDownloadProgress(int id, int progress, File file, int type, TrackRemote t) {
        TrackRemote track = mAdapter.getItemById(id);
        if (track != null) {
            mAdapter.setDownloadProgress(t.id, progress, type);
            if (progress == 100) {
                track.setFile(file, type);
                if (type == DownloaderBase.TYPE_AUDIO)
                    track.audioDownloadStatus = TrackRemote.DOWNLOAD_STATUS_COMPLETED;
                else
                    track.videoDownloadStatus = TrackRemote.DOWNLOAD_STATUS_COMPLETED;

                track.status = type == DownloaderBase.TYPE_AUDIO ? StringGetter.get(MainActivity.this, R.string.string_resource_037) : StringGetter.get(MainActivity.this, R.string.string_resource_038);
            }
        }

        if (progress == 100) {
            if (type == DownloaderBase.TYPE_AUDIO && file != null && mNavigationDrawerFragmentLeft != null && mNavigationDrawerFragmentLeft.getAdapter() != null) {
                TrackLocal f = new TrackLocal(t.title, file.getAbsolutePath(), t.videoId);
                f.isNew = true;
                mNavigationDrawerFragmentLeft.addItem(f);
            } else if (type == DownloaderBase.TYPE_VIDEO && file != null && mNavigationDrawerFragmentRight != null && mNavigationDrawerFragmentRight.getAdapter() != null) {
                TrackLocal f = new TrackLocal(t.title, file.getAbsolutePath(), t.videoId);
                f.isNew = true;
                mNavigationDrawerFragmentRight.addItem(f);
            }
            if (file != null) {
                checkFreeSpace();
            }
        }
    }

    @Override
    public void OnFailed(int id, final TrackRemote t, boolean isNoSpace, final int type, final int engine) {
        if (isNoSpace) {
            Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.user_hint_no_space_in_device), Snackbar.LENGTH_LONG).setAction(StringGetter.get(MainActivity.this, R.string.no_space_snackbar_action),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(StringGetter.get(MainActivity.this, R.string.storage_settings_intent));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
        if (!isNoSpace) {
            onDownloadError(t, false, engine, "", type);
        }
        mAdapter.setDownloadStatus(id, TrackRemote.DOWNLOAD_STATUS_ERROR, type);
        mAdapter.setStatus(id, isNoSpace ? StringGetter.get(MainActivity.this, R.string.string_resource_039) : StringGetter.get(MainActivity.this, R.string.string_resource_040));
        mAdapter.setDownloadProgress(id, 0, type);

    }

    @Override
    public void OnFailedWillRetry(int id, int type) {
        mAdapter.setDownloadStatus(id, TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY, type);
        mAdapter.setDownloadProgress(id, 0, type);
        mAdapter.setStatus(id, StringGetter.get(MainActivity.this, R.string.string_resource_041));
    }

    @Override
    public void OnCancelled(int id, int type) {

        mAdapter.setDownloadStatus(id, TrackRemote.DOWNLOAD_STATUS_DEFAULT, type);
        mAdapter.setDownloadProgress(id, 0, type);
        mAdapter.setStatus(id, StringGetter.get(MainActivity.this, R.string.cancelled));
    }

    @Override
    public void OnStreamFinished(int id) {
        mAdapter.setStreamStatus(id, TrackRemote.STREAM_STATUS_DEFAULT);
        mPlayer.setVisibility(View.GONE);
    }

    @Override
    public void OnStreamStarted(int id, String title, boolean isFromNetwork) {
        mPlayer.setVisibility(View.VISIBLE);
        // A full secondary bar at the start lets the user seek anywhere until OnBufferUpdate
        // reports a smaller buffered amount.
        mSeekBar.setSecondaryProgress(100);
        mPlayerTitle.setText(title);
        checkSound();
        if (mAdapter != null)
            mAdapter.setStreamStatus(id, TrackRemote.STREAM_STATUS_PLAYING);
    }

    @Override
    public void OnStreamFinished(String id) {
        mNavigationDrawerFragmentLeft.onStreamFinished(id);
        mPlayer.setVisibility(View.GONE);
    }

    @Override
    public void OnStreamStarted(String id, String title, boolean isFromNetwork) {
        mNavigationDrawerFragmentLeft.onStreamStarted(id);
        mPlayer.setVisibility(View.VISIBLE);
        mSeekBar.setSecondaryProgress(100);
        mPlayerTitle.setText(title);
        checkSound();
    }

    @Override
    public void OnDownloadStarted(int id, int type, int engine) {
        mAdapter.setStatus(id, StringGetter.get(MainActivity.this, R.string.string_resource_042));
        mAdapter.setDownloadStatus(id, TrackRemote.DOWNLOAD_STATUS_DOWNLOADING, type);
    }

    @Override
    public void OnBufferUpdate(int id, int progress) {
        mSeekBar.setSecondaryProgress(progress);
    }


    @Override
    public void OnPlayProgressUpdate(int id, int millis) {
        mSeekBar.setProgress(millis);
    }

    @Override
    public void OnPlayProgressUpdate(String id, int millis) {
        mSeekBar.setProgress(millis);
    }

    /**
     * Warns with a toast when the music stream volume is 0 as playback starts.
     */
    private void checkSound() {
        AudioManager audio = ((AudioManager) getSystemService(AUDIO_SERVICE));
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0)
            soundAlert();
    }

    private void soundAlert() {
        Toast.makeText(MainActivity.this, StringGetter.get(MainActivity.this, R.string.enable_sound), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMissingDownloadedFile(String videoId, String title) {
    }

    @Override
    public void onPlayerError() {
        Toast.makeText(MainActivity.this, StringGetter.get(MainActivity.this, R.string.music_player_error), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onDelete(TrackLocal t, int type) {
        String path = UtilDatabaseMusic.getInstance(this).getPath(t.videoId, type);
        if (path != null) {
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
        UtilDatabaseMusic.getInstance(this).delete(t.videoId, type);
        mAdapter.setDownloadStatus(t.videoId, TrackRemote.DOWNLOAD_STATUS_DEFAULT, type);
    }

    @Override
    public void onPlay(TrackLocal t) {
        try {
            doBindService();
            Intent intent = new Intent(this, getServiceClass());
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_trackfile), t);
            intent.putExtra(StringGetter.get(MainActivity.this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlayFileNotFoundError(final TrackLocal t, final int type) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_036))
                    .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_011))
                    .setCancelable(false)
                    .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_020),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    UtilDatabaseMusic.getInstance(MainActivity.this).delete(t.videoId, type);
                                    mAdapter.setDownloadStatus(t.videoId, TrackRemote.DOWNLOAD_STATUS_DEFAULT, type);
                                    if (type == DownloaderBase.TYPE_AUDIO)
                                        mNavigationDrawerFragmentLeft.getAdapter().removeItemByVideoId(t.videoId);
                                    else
                                        mNavigationDrawerFragmentRight.getAdapter().removeItemByVideoId(t.videoId);
                                }
                            })
                    .setNegativeButton(StringGetter.get(MainActivity.this, R.string.string_resource_019), null).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop(TrackLocal t) {
        if (mServ != null)
            mServ.stopMusic();
    }

    @Override
    public void onPlayVideo(TrackLocal t) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = UtilDatabaseMusic.getInstance(this).getPath(t.videoId, DownloaderBase.TYPE_VIDEO);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, path), StringGetter.get(MainActivity.this, R.string.video_mpeg));
                    FileProviderUtil.setPermission(intent);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

    }


    private String getAdID() {
        return StringGetter.get(MainActivity.this, R.string.banner_ad_unit_id_site_banner);
    }

    private String getAdIDInterstitial() {
        return StringGetter.get(MainActivity.this, R.string.banner_ad_unit_id_site_interstitial);
    }

    /**
     * Clears the ad container and creates a smart-banner AdView. It is attached to the container
     * only in admobListener.onAdLoaded, and on failure it is replaced by a StartApp banner.
     */
    private void loadBanner() {
        mAds.removeAllViews();
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(admobListener);
        adView.setAdUnitId(getAdID());
        adView.loadAd(getAdRequest());
    }

    @Override
    public void OnCheckCompleted() {
        if (!isFinishing()) {
            search(StringGetter.get(MainActivity.this, R.string.str_search_predefined_popular_musics));
            initAds();
            initDialogs();
        }
    }

    private void initDialogs() {
        if (!passiveMode) {
            if (!isFinishing()) {
                followDialog();
                shareDialog();
            }
        }
    }

    /**
     * Main-thread handler for the banner retry loop; initAds and onDestroy clear its queue.
     */
    private final Handler adsHandler = new Handler();

    /**
     * Clears any earlier loop, then runs a check now and every 15 seconds after. A banner is
     * loaded only when neither an AdMob nor a StartApp banner exists and ads are not blocked. A
     * failed AdMob banner becomes a StartApp banner; a failed StartApp banner is dropped, so the
     * next tick tries AdMob again. Each call also requests one interstitial.
     */
    private void initAds() {
        adsHandler.removeCallbacksAndMessages(null);
        adsHandler.post(new Runnable() {

            @Override
            public void run() {
                if (adView == null && startAppBanner == null && !adBlocked) {
                    loadBanner();
                }
                adsHandler.postDelayed(this, 15000);
            }
        });
        showInterstitial();
    }

    /**
     * Shows the AdMob interstitial as soon as it loads. When it fails, the StartApp interstitial
     * loaded earlier is shown, and another one is loaded for the next failure.
     */
    private void showInterstitial() {
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(getAdIDInterstitial());
        interstitial.setAdListener(new AdListener() {


            @Override
            public void onAdLoaded() {
                interstitial.show();
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                startAppAd.showAd();
                startAppAd.loadAd();
                super.onAdFailedToLoad(errorCode);
            }
        });
        interstitial.loadAd(getAdRequest());
    }

    /**
     * Relies on getPackageInfo, which throws NameNotFoundException for a package that is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = this.getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Launches package p and finishes this activity, returning true. It returns false instead when
     * p is empty, contained in this package's name, already in the launch chain, or not installed.
     * The started app receives the chain extended by the string_comma_name separator and this
     * package's name.
     */
    private boolean launchIntent(String p) {
        boolean launched;
        String current = getPackageName().trim().toLowerCase(Locale.ENGLISH);
        String pkg = p.trim().toLowerCase(Locale.ENGLISH);
        if (pkg.length() <= 0 || current.contains(pkg) || from.contains(pkg) || !isPackageInstalled(pkg)) {
            launched = false;
        } else {
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
            LaunchIntent.putExtra(StringGetter.get(MainActivity.this, R.string.string_from_name), from + StringGetter.get(MainActivity.this, R.string.string_comma_name) + getPackageName().trim().toLowerCase(Locale.ENGLISH));
            startActivity(LaunchIntent);
            launched = true;
            finish();
        }
        return launched;
    }

    @Override
    public void OnUpdated(final String p, final boolean force, final boolean offStore, final String link) {
        if (p == null) {
            OnCheckCompleted();
        } else {

            if (isPackageInstalled(p.trim().toLowerCase(Locale.ENGLISH))) {
                try {
                    if (!launchIntent(p)) {
                        if (force) {
                            mustUpdate(p, offStore, link);
                        } else {
                            mayUpdate(p, offStore, link);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (force) {
                        mustUpdate(p, offStore, link);
                    } else {
                        mayUpdate(p, offStore, link);
                    }
                }

            } else {
                if (force) {
                    mustUpdate(p, offStore, link);
                } else {
                    mayUpdate(p, offStore, link);
                }
            }
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exports the settings first, remembers the target for onDownloadError, then shows a dialog
     * that cannot be cancelled. Positive: a store target opens the market and finishes, falling
     * back to the site download when the market cannot open; an off-store target downloads from
     * the link. Negative: an off-store target runs updateLater, a store target updates from the
     * site. Neutral opens the follow page and finishes.
     */
    private void mustUpdate(final String p, final boolean offStore, final String link) {
        try {
            saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateLaterOffstore = offStore;
        updateLaterPackage = p;
        updateLaterLink = link;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(StringGetter.get(MainActivity.this, R.string.string_resource_070))
                .setMessage(StringGetter.get(MainActivity.this, R.string.string_resource_071))
                .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_058), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (!offStore) {
                                if (openMarket(p)) {
                                    finish();
                                } else
                                    updateFromSite(link);
                            } else
                                updateFromSite(link);

                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                }).setNegativeButton(StringGetter.get(MainActivity.this, offStore ? R.string.string_resource_update_later : R.string.string_resource_update_from_site), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (offStore) {
                    updateLater();
                } else
                    updateFromSite(link);

            }
        }).setNeutralButton(StringGetter.get(MainActivity.this, R.string.string_resource_073), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                follow();
                finish();
            }
        }).setCancelable(false);

        if (!isFinishing()) {
            adb.show();
        }
    }

    /**
     * Lets the app go on without updating: laterSelected switches downloads to DownloaderFake, and
     * the warning dialog resumes startup through OnCheckCompleted when its button is pressed. The
     * final setCancelable(false) overrides the earlier true, so only the button closes it.
     */
    private void updateLater() {
        laterSelected = true;

        new AlertDialog.Builder(MainActivity.this).setTitle(StringGetter.get(this, R.string.string_resource_update_warning_title)).setMessage(StringGetter.get(this, R.string.string_resource_update_warning_text)).setCancelable(true).setPositiveButton(StringGetter.get(MainActivity.this, R.string.text_dismiss_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnCheckCompleted();
            }
        }).setCancelable(false).show();
    }

    /**
     * Exports the settings, continues startup, then keeps an indefinite snackbar that offers the
     * update from the market or from the site.
     */
    private void mayUpdate(final String p, final boolean offStore, final String link) {
        try {
            saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OnCheckCompleted();
        Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.string_resource_027), Snackbar.LENGTH_INDEFINITE).setAction(StringGetter.get(MainActivity.this, R.string.update_now), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offStore)
                    openMarket(p);
                else
                    updateFromSite(link);
            }
        }).show();
    }

    /**
     * Opens market_url formatted with the package name. It returns false when starting fails, for
     * example when no activity can handle the URI, so callers can fall back to the site.
     */
    private boolean openMarket(String p) {
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format(StringGetter.get(MainActivity.this, R.string.market_url), p)));
            startActivity(intent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * An empty link opens amdroidapps_apk_url. A link that starts with neither
     * youtube_mobile_http_str nor youtube_mobile_https_str gets youtube_mobile_http_str put in
     * front of it before it is opened in a browser.
     */
    private void openSite(String link) {
        try {
            String site = link.isEmpty() ? StringGetter.get(MainActivity.this, R.string.amdroidapps_apk_url) : link;
            String siteUrl = site.startsWith(StringGetter.get(MainActivity.this, R.string.youtube_mobile_http_str)) || site.startsWith(StringGetter.get(MainActivity.this, R.string.youtube_mobile_https_str)) ? site : StringGetter.get(MainActivity.this, R.string.youtube_mobile_http_str) + site;
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(siteUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the update package behind a progress dialog that cannot be cancelled, driven by
     * UtilUpdateDownloader. A file that is present is handed to the installer and the activity
     * finishes. A failure, a missing file or a download error falls back to opening the site and
     * finishing.
     */
    private void updateFromSite(final String link) {
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMessage(StringGetter.get(MainActivity.this, R.string.update_string_downloading));
        progressDialog.setCancelable(false);

        progressDialog.show();


        new UtilUpdateDownloader(MainActivity.this, link, new UtilUpdateDownloader.UpdateDownloadListener() {
            @Override
            public void onUpdateDownloadProgressChanged(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onUpdateDownloadStarted() {

            }

            @Override
            public void onUpdateDownloadFinished(File outputFile) {
                if (outputFile != null && outputFile.exists()) {
                    try {
                        progressDialog.dismiss();
                        // Up to and including API 23 a file URI is used. From API 24, file URIs in
                        // intents can raise FileUriExposedException, so a FileProvider URI with a
                        // read grant is used, started from the application context with NEW_TASK.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(outputFile), StringGetter.get(MainActivity.this, R.string.update_string_mime));
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            intent.setDataAndType(FileProviderUtil.getUriForIntent(MainActivity.this, outputFile), StringGetter.get(MainActivity.this, R.string.update_string_mime));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            FileProviderUtil.setPermission(intent);
                            getApplicationContext().startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        openSite(link);
                        finish();
                    }
                } else {
                    onUpdateDownloadError();
                }
            }

            @Override
            public void onUpdateDownloadError() {
                progressDialog.dismiss();

                openSite(link);
                finish();

            }

        }).execute();

    }

    /**
     * The receive and click callbacks are empty; only the failure path acts.
     */
    private BannerListener startappBannerListener = new BannerListener() {

        @Override
        public void onReceiveAd(View view) {

        }

        @Override
        public void onFailedToReceiveAd(View view) {
            if (startAppBanner != null && startAppBanner.getParent() != null)
                mAds.removeView(startAppBanner);
            if (startAppBanner != null)
                startAppBanner = null;
            if (AdBlockChecker.isBlocked(MainActivity.this)) {
                adBlocked = true;
                View v = getLayoutInflater().inflate(R.layout.no_ads, mAds);
                TextView t = (TextView) v.findViewById(R.id.editText);
                if (t != null) {
                    t.setText(StringGetter.get(MainActivity.this, R.string.adblock_text));
                }

                AppCompatButton b = (AppCompatButton) v.findViewById(R.id.button_001);
                b.setText(StringGetter.get(MainActivity.this, R.string.why_text));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                        adb.setTitle(StringGetter.get(MainActivity.this, R.string.why_string_name))
                                .setMessage(StringGetter.get(MainActivity.this, R.string.admob))
                                .setPositiveButton(StringGetter.get(MainActivity.this, R.string.string_resource_047), null)
                                .show();
                    }
                });

            }
        }

        @Override
        public void onClick(View view) {

        }
    };

    private AdListener admobListener = new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (adView != null && adView.getParent() != null)
                mAds.removeView(adView);
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            startAppBanner = new Banner(MainActivity.this);
            startAppBanner.setBannerListener(startappBannerListener);
            mAds.addView(startAppBanner);
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            if (adView != null && adView.getParent() == null)
                mAds.addView(adView);
            super.onAdLoaded();
        }
    };


    @Override
    public void OnAdvertise(int id, String title, String text, String url) {

    }

    @Override
    public void onFeedbackSent() {
        Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.thanks_string), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onFeedbackFail() {
        Snackbar.make(mSwipeRefreshLayout, StringGetter.get(MainActivity.this, R.string.feedback_error_text), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Exports the settings through UtilSettingSaver before any update prompt; the saving callbacks
     * below are empty.
     */
    private void saveSettings() {
        UtilSettingSaver saver = new UtilSettingSaver(this, this);
        saver.saveSettings();
    }

    /**
     * Imports the settings through UtilSettingReader; onSettingsReadingFinished reports the end of
     * the import.
     */
    private void readSettings() {
        UtilSettingReader reader = new UtilSettingReader(this, this);
        reader.readSettings();
    }

    @Override
    public void onSettingsSavingStarted() {

    }

    @Override
    public void onSettingsSavingFinished() {

    }

    @Override
    public void onSettingsReadingStarted() {

    }

    @Override
    public void onSettingsReadingFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, StringGetter.get(MainActivity.this, R.string.settings_read_done), Toast.LENGTH_LONG).show();
                mNavigationDrawerFragmentLeft.refresh();
                mNavigationDrawerFragmentRight.refresh();
                if (mAdapter.getItemCount() != 0)
                    search(StringGetter.getEmpty());
            }
        });
    }


}
