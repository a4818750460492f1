/*
 * Draws a round button: a filled colored circle with a MorphingBarsDrawable on top, plus a ripple
 * ImageView child. setIsPlaying flips isToggled and calls animateToggle. animateToggle animates
 * the circle color through colorProperty together with the drawable's progress, both over 200 ms.
 * onDraw recomputes the radius and bar sizes from the current view size every frame, so the bars
 * always follow the measured square.
 */
package com.valrezo.Lyrics;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lyrics.on.android.R;

public final class PausePlayButton extends FrameLayout {

	/**
	 * Lets ObjectAnimator read and write the circle color through getColor and setColor. setColor
	 * invalidates, so each animated value is redrawn.
	 */
	@SuppressLint("NewApi")
    private static final Property<PausePlayButton, Integer> colorProperty = new Property<PausePlayButton, Integer>(Integer.class, "color") {
        @Override
        public Integer get(PausePlayButton object) {
            return object.getColor();
        }

        @Override
        public void set(PausePlayButton object, Integer value) {
            object.setColor(value);
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PausePlayButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
        // FrameLayout skips onDraw by default, and clearing this flag is what makes the circle and
        // bars paint.
        setWillNotDraw(false);
        startColor = getResources().getColor(R.color.pause_play_button_start_color); // initial color
        playColor = getResources().getColor(R.color.pause_play_button_play_color); // stop color (play)
        pausedColor = getResources().getColor(R.color.pause_play_button_pause_color); // pause color
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.barsDrawable = new MorphingBarsDrawable(context);
        // The drawable asks this view to redraw through the callback, and verifyDrawable below
        // must accept it for those requests to work.
        this.barsDrawable.setCallback(this);

		// The cast requires the resource to be a RippleDrawable. The ripple sits in a child
		// ImageView above the painted circle.
		RippleDrawable rd = (RippleDrawable) getResources().getDrawable(R.drawable.iv_pause_play_ripple);
		ImageView iv = new ImageView(context);
		iv.setImageDrawable(rd);
		addView(iv);
    }

    private int iconSize;
    private int viewWidth, viewHeight;
    private final Paint paint = new Paint();
    private final MorphingBarsDrawable barsDrawable;
    /**
     * True while paused. setIsPlaying compares against it, so repeated calls with the same state
     * do not restart the animation.
     */
    boolean isToggled;
	private AnimatorSet animatorSet;
	public int playColor;
	public int pausedColor;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a 101 by 120 measure becomes 100 by 100, so the center and halves land on whole
        // pixels.
        int min = Math.min(getMeasuredWidth(), getMeasuredHeight());        // keep the size even
        int w   = ((min % 2) == 0 ? min : min - 1);

        setMeasuredDimension(w, w);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.barsDrawable.setBounds(0, 0, w, h);
        this.viewWidth  = w;
        this.viewHeight = h;

        // On Lollipop and newer the oval outline clips the whole view, including the ripple child,
        // to the circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }

    }

    private int startColor;
    private int getColor() {
        return startColor;
    }
    private void setColor(int color) {
        startColor = color;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == this.barsDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setColor(startColor);

        // Example for a 100 px view: r is 50 and iconSize is 35, which is bumped to 36. The bars
        // then get gap 12, height 36, and thickness 9 bumped to 10.
        float r = Math.min(this.viewWidth, this.viewHeight) / 2f;
		this.iconSize = (int) (r * 0.7);
		if (this.iconSize % 2 != 0) {
			this.iconSize++;
		}
        canvas.drawCircle(this.viewWidth / 2f, this.viewHeight / 2f, r, this.paint);

        // bar sizes follow the icon size and are kept even
        this.barsDrawable.barGap = this.iconSize / 3;
        if (this.barsDrawable.barGap % 2f != 0f) {
            this.barsDrawable.barGap += 1f;
        }
        this.barsDrawable.barHeight = this.iconSize;
        if (this.barsDrawable.barHeight % 2f != 0f) {
            this.barsDrawable.barHeight += 1f;
        }
        this.barsDrawable.barThickness = this.iconSize / 4;
        if (this.barsDrawable.barThickness % 2f != 0f) {
            this.barsDrawable.barThickness += 1f;
        }
        this.barsDrawable.draw(canvas);
    }

    @SuppressLint("NewApi")
	public void animateToggle() {
    	// Cancelling the running set stops two animations from fighting over color and progress
    	// when toggles come quickly.
    	if (this.animatorSet != null) {
    		this.animatorSet.cancel();
    	}
    	this.animatorSet = new AnimatorSet();

        // The target color is chosen from the drawable's reversed flag at start. The start value
        // is read from the current color through colorProperty.
        ObjectAnimator color = ObjectAnimator.ofInt(this, PausePlayButton.colorProperty, (this.barsDrawable.reversed ? this.pausedColor : this.playColor));
        color.setEvaluator(new ArgbEvaluator());

        // Progress runs from 0 to 1 when not reversed and from 1 to 0 when reversed.
        Animator progress = ObjectAnimator.ofFloat(this.barsDrawable, MorphingBarsDrawable.PROGRESS_PROPERTY, this.barsDrawable.reversed ? 1f : 0f, (this.barsDrawable.reversed ? 0f : 1f));
        progress.addListener(new ReverseToggleListener(this.barsDrawable));

		this.animatorSet.setInterpolator(new DecelerateInterpolator());
		this.animatorSet.setDuration(200);
		this.animatorSet.playTogether(color, progress);
		this.animatorSet.start();
    }

    /**
     * The toggled drawable shows the play triangle, so it is toggled while paused.
     */
    public void setIsPlaying(PlayState state) {
        // Any state other than PAUSED counts as playing.
        boolean paused = state == PlayState.PAUSED;
        if (paused != isToggled) {
            isToggled = paused;
            animateToggle();
        }
    }

    /**
     * Both colors become the same value, so later toggles no longer change the circle color. The
     * fade uses a separate set that animateToggle does not cancel.
     */
    public void setPausePlayColor(int color){
        this.pausedColor = color;
        this.playColor = color;

        AnimatorSet ani = new AnimatorSet();
        ObjectAnimator ani_color = ObjectAnimator.ofInt(this, PausePlayButton.colorProperty, (this.barsDrawable.reversed ? pausedColor : playColor));
        ani_color.setEvaluator(new ArgbEvaluator());
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(200);
        ani.play(ani_color);
        ani.start();
    }
}
