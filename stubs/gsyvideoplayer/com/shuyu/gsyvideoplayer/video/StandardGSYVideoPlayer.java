// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native):
// com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer, the player view with its controls.
// Nothing is decoded or drawn: the view walks through the play states (normal, preparing, playing,
// paused) as its controls and the shared GSYVideoManager tell it, and shows or hides its controls.
// Its layout is getLayoutId()'s; the controls are found by the library's view id names (start,
// surface_container, thumb, layout_top, layout_bottom, loading, bottom_progressbar, progress,
// current, total, fullscreen, title, back, lock_screen) among the app's ids. Without a layout of
// its own (getLayoutId() 0) it builds a plain one with those controls.
package com.shuyu.gsyvideoplayer.video;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

public class StandardGSYVideoPlayer extends GSYVideoView
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GSYMediaPlayerListener {

    protected int mCurrentState = -1;
    protected int mBackUpPlayingBufferState = -1;
    protected int mPlayPosition = -22;
    protected String mPlayTag = "";
    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle;
    protected Map<String, String> mMapHeadData = new HashMap<>();
    protected boolean mLooping;
    protected boolean mCache;
    protected File mCachePath;
    protected float mSpeed = 1f;
    protected AudioManager mAudioManager;
    protected AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    protected VideoAllCallBack mVideoAllCallBack;

    protected View mStartButton;
    protected ViewGroup mSurfaceContainer;
    protected View mThumbImageViewLayout;
    protected View mTopContainer;
    protected View mBottomContainer;
    protected View mLoadingProgressBar;
    protected ProgressBar mBottomProgressBar;
    protected SeekBar mProgressBar;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected View mFullscreenButton;
    protected TextView mTitleTextView;
    protected View mBackButton;
    protected View mLockScreen;

    private long mSeekOnStart = -1;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        onAudioFocusChangeListener = focusChange -> {
            // Here a full loss pauses just as a transient loss does, and mReleaseWhenLossAudio is
            // never read; in the library, a full loss releases the videos when that flag is on.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                post(this::onVideoPause);
            }
        };
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            View.inflate(context, layoutId, this);
        } else {
            buildPlainLayout(context);
        }
        mStartButton = find("start", View.class);
        mSurfaceContainer = find("surface_container", ViewGroup.class);
        mThumbImageViewLayout = find("thumb", View.class);
        mTopContainer = find("layout_top", View.class);
        mBottomContainer = find("layout_bottom", View.class);
        mLoadingProgressBar = find("loading", View.class);
        mBottomProgressBar = find("bottom_progressbar", ProgressBar.class);
        mProgressBar = find("progress", SeekBar.class);
        mCurrentTimeTextView = find("current", TextView.class);
        mTotalTimeTextView = find("total", TextView.class);
        mFullscreenButton = find("fullscreen", View.class);
        mTitleTextView = find("title", TextView.class);
        mBackButton = find("back", View.class);
        mLockScreen = find("lock_screen", View.class);
        if (mStartButton != null) mStartButton.setOnClickListener(this);
        if (mSurfaceContainer != null) mSurfaceContainer.setOnClickListener(this);
        if (mThumbImageViewLayout != null) mThumbImageViewLayout.setOnClickListener(this);
        if (mProgressBar != null) mProgressBar.setOnSeekBarChangeListener(this);
    }

    /** The layout to inflate; 0 builds the plain one (the library's own layout is not here). */
    public int getLayoutId() {
        return 0;
    }

    // ---- source and playing ----

    protected boolean mReleaseWhenLossAudio = true;
    protected boolean mAutoFullWithSize;
    protected boolean mIsTouchWiget = true;

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        return setUp(url, cacheWithPlay, null, title);
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        mCache = cacheWithPlay;
        mCachePath = cachePath;
        mOriginUrl = url;
        mUrl = url;
        mTitle = title;
        if (mTitleTextView != null) mTitleTextView.setText(title);
        if (mCurrentState != CURRENT_STATE_NORMAL) setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        mMapHeadData = mapHeadData == null ? new HashMap<>() : new HashMap<>(mapHeadData);
        return setUp(url, cacheWithPlay, cachePath, title);
    }

    /** Whether losing the audio focus releases the player (kept; this stand-in plays nothing). */
    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
    }

    /** Whether full screen follows the video's size (kept; this stand-in has no full screen). */
    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    /** Whether swipes on the player seek or change volume and brightness (kept; this stand-in takes no swipes). */
    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    /**
     * This sets up at once, as setUp does; the library's setUpLazy only records the source and
     * completes the set-up when playback starts.
     */
    public boolean setUpLazy(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        mMapHeadData = mapHeadData == null ? new HashMap<>() : new HashMap<>(mapHeadData);
        return setUp(url, cacheWithPlay, cachePath, title);
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    public void startPlayLogic() {
        startPrepare();
    }

    /** Takes the shared manager over from the player that had it and asks it to prepare. */
    protected void startPrepare() {
        if (getGSYVideoManager().listener() != null) {
            getGSYVideoManager().listener().onCompletion();
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mOriginUrl, mTitle, this);
        }
        // The library asks the AudioManager for audio focus as a player takes the manager over.
        // Nothing in this class requests focus, so the system is never handed
        // onAudioFocusChangeListener.
        getGSYVideoManager().setListener(this);
        getGSYVideoManager().setPlayTag(mPlayTag);
        getGSYVideoManager().setPlayPosition(mPlayPosition);
        mBackUpPlayingBufferState = -1;
        getGSYVideoManager().prepare(mUrl, mMapHeadData == null ? new HashMap<>() : mMapHeadData, mLooping, mSpeed, mCache, mCachePath);
        setStateAndUi(CURRENT_STATE_PREPAREING);
    }

    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                break;
            case CURRENT_STATE_PREPAREING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                break;
            default:
                startPlayLogic();
        }
    }

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) return;
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mOriginUrl, mTitle, this);
        }
        if (mSeekOnStart > 0) {
            getGSYVideoManager().seekTo(mSeekOnStart);
            mSeekOnStart = 0;
        }
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    @Override
    public void onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    @Override
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    @Override
    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    public void seekTo(long position) {
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().seekTo(position);
        }
    }

    /**
     * soundTouch is dropped here; the library passes it on to its manager along with the speed.
     */
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        mSpeed = speed;
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().setSpeed(speed);
        }
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public long getSeekOnStart() {
        return mSeekOnStart;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public String getPlayTag() {
        return mPlayTag;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public Context getActivityContext() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? c : getContext();
    }

    // ---- controls ----

    public View getStartButton() {
        return mStartButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public View getBackButton() {
        return mBackButton;
    }

    public View getFullscreenButton() {
        return mFullscreenButton;
    }

    /**
     * Unlike the library, no timers start here. Nothing calls setProgressAndTime while playing, so
     * the seek bar and times stay as they were. The controls stay shown until a tap on the surface
     * or thumb hides them, where the library hides them after a delay.
     */
    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                break;
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    protected void changeUiToNormal() {
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        updateStartImage();
    }

    protected void changeUiToPreparingShow() {
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
    }

    protected void changeUiToPlayingShow() {
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToPauseShow() {
        changeUiToPlayingShow();
    }

    protected void changeUiToPlayingBufferingShow() {
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
    }

    protected void changeUiToCompleteShow() {
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToError() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        updateStartImage();
    }

    /** Hides the controls while playing (a tap brings them back). */
    protected void changeUiToClear() {
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    protected void hideAllWidget() {
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    /** The start button's look for the state; the plain controls have none to change. */
    protected void updateStartImage() {
    }

    protected void onClickUiToggle() {
        if (mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE) {
            changeUiToClear();
        } else if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
            changeUiToPlayingShow();
        }
    }

    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime, boolean forceChange) {
        if (mProgressBar != null && progress != 0) mProgressBar.setProgress(progress);
        if (mBottomProgressBar != null && progress != 0) mBottomProgressBar.setProgress(progress);
        if (mProgressBar != null && secProgress > 0) mProgressBar.setSecondaryProgress(secProgress);
        if (mBottomProgressBar != null && secProgress > 0) mBottomProgressBar.setSecondaryProgress(secProgress);
        if (mCurrentTimeTextView != null) mCurrentTimeTextView.setText(time(currentTime));
        if (mTotalTimeTextView != null && totalTime > 0) mTotalTimeTextView.setText(time(totalTime));
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (v == mStartButton) {
            clickStartIcon();
        } else if (v == mSurfaceContainer || v == mThumbImageViewLayout) {
            onClickUiToggle();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // GSYVideoManager.getDuration() is always 0 in this stub, so letting go of the seek bar
        // never seeks. With the library's manager, the duration scales the 0–100 progress: 40 on a
        // 60000 ms video seeks to 40 × 60000 / 100 = 24000.
        long duration = getGSYVideoManager().getDuration();
        if (seekBar != null && duration > 0) {
            seekTo(seekBar.getProgress() * duration / 100);
        }
    }

    // ---- internals ----

    private <V extends View> V find(String name, Class<V> type) {
        View view = null;
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        if (id != 0) view = findViewById(id);
        if (view == null) view = findViewWithTag(name);
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private void buildPlainLayout(Context context) {
        FrameLayout surface = new FrameLayout(context);
        surface.setTag("surface_container");
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout thumb = new RelativeLayout(context);
        thumb.setTag("thumb");
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setTag("layout_top");
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(context);
        back.setTag("back");
        top.addView(back);
        TextView title = new TextView(context);
        title.setTag("title");
        top.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setTag("layout_bottom");
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        TextView current = new TextView(context);
        current.setTag("current");
        bottom.addView(current);
        SeekBar progress = new SeekBar(context);
        progress.setTag("progress");
        bottom.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView total = new TextView(context);
        total.setTag("total");
        bottom.addView(total);
        ImageView fullscreen = new ImageView(context);
        fullscreen.setTag("fullscreen");
        bottom.addView(fullscreen);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        ProgressBar bottomProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bottomProgress.setTag("bottom_progressbar");
        addView(bottomProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ImageView start = new ImageView(context);
        start.setTag("start");
        addView(start, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ProgressBar loading = new ProgressBar(context);
        loading.setTag("loading");
        loading.setVisibility(INVISIBLE);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageView lock = new ImageView(context);
        lock.setTag("lock_screen");
        lock.setVisibility(GONE);
        addView(lock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
    }

    private static String time(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // This is always minutes and seconds, with minutes allowed past 59. For example, 3725000
        // ms is 3725 s, which gives 62 and 5 and so "62:05". The library's formatter adds an hours
        // field instead, showing "1:02:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
