// Stand-in for moe.codeest.enviews.ENPlayView, the play/pause button bundled with GSYVideoPlayer
// (not served by Maven Central). It keeps its state; nothing is animated.
package moe.codeest.enviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ENPlayView extends View {
    public static final int STATE_PLAY = 0;
    public static final int STATE_PAUSE = 1;

    private int currentState = STATE_PAUSE;
    private int duration = 1200;

    public ENPlayView(Context context) {
        super(context);
    }

    public ENPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void play() {
        currentState = STATE_PLAY;
    }

    public void pause() {
        currentState = STATE_PAUSE;
    }
}
