package com.valrezo.Lyrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * Draws two filled shapes that morph from two side-by-side bars at progress 0 into one triangle at
 * progress 1, turning up to 90 degrees around the bounds centre.
 */
public final class MorphingBarsDrawable extends Drawable {
    // paint for filling bars
	private final Paint paint;

    // bounds of the current Drawable
    private final RectF bounds;

    /**
     * barWidth is the gap between the bars at progress 0, startOffset is each bar's width there,
     * and barHeight is the bar length and the triangle's base.
     */
    float barWidth;
    float barHeight;
    float startOffset;

    // bounds of Drawable
    private float boundsWidth;

    // bounds of Drawable
    private float boundsHeight;
    private float progress;
    private final Path leftPath;
    private final Path rightPath;

    public MorphingBarsDrawable(final Context context)
    {
        this.bounds = new RectF();
        this.leftPath = new Path();
        this.rightPath = new Path();
        this.paint = new Paint();
        context.getResources();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-1);
    }

    public final void draw(final Canvas canvas)
    {
        this.leftPath.rewind();
        this.rightPath.rewind();
        // With barWidth 4, startOffset 6 and barHeight 20, progress 0 gives bars at x 0..6 and
        // 10..16. Progress 1 gives a triangle 20 wide at the base and 20 tall, with its apex at x
        // 10.
        float left = this.barWidth;
        left += (0.0F - this.barWidth) * this.progress;
        float top = this.startOffset;
        top += (this.barHeight / 2.0F - this.startOffset) * this.progress;
        float d = 0.0F;
        d += (top - 0.0F) * this.progress;
        float right = left + 2.0F * top;
        left += top;
        // At progress 1 right collapses onto left, so the top edge of the right shape becomes a
        // point.
        right += (left - right) * this.progress;
        this.leftPath.moveTo(0.0F, 0.0F);
        this.leftPath.lineTo(d, -this.barHeight);
        this.leftPath.lineTo(top, -this.barHeight);
        this.leftPath.lineTo(top, 0.0F);
        this.leftPath.close();
        this.rightPath.moveTo(left, 0.0F);
        this.rightPath.lineTo(left, -this.barHeight);
        this.rightPath.lineTo(right, -this.barHeight);
        this.rightPath.lineTo(left + top, 0.0F);
        this.rightPath.close();
        canvas.save();
        // This runs first after save, so it shifts in screen space by up to barHeight / 8, e.g.
        // 2.5 px at progress 1 when barHeight is 20.
        canvas.translate((this.barHeight / 8.0F - 0.0F) * this.progress + 0.0F, 0.0F);
        float f3 = 0.0F;
        // At progress 1 both branches give 90 degrees, so toggling reversed there keeps the angle.
        // The reversed branch reaches 180 at progress 0, where the centred bars look the same as
        // at 0.
        if (this.reversed) {
            f3 = 90.0F + 0.0F;
        }
        float f2 = this.progress;
        if (this.reversed) {
            f2 = 90.0F * (1.0F - f2);
        }
        else {
            f2 *= 90.0F;
        }
        canvas.rotate(f3 + f2, this.boundsWidth / 2.0F, this.boundsHeight / 2.0F);
        // Centres the shape horizontally on (left + top) / 2 and puts its base barHeight / 2 below
        // the centre, so rotation about the centre keeps it in place.
        canvas.translate(this.boundsWidth / 2.0F - (left + top) / 2.0F, this.boundsHeight / 2.0F + this.barHeight / 2.0F);
        canvas.drawPath(this.leftPath, this.paint);
        canvas.drawPath(this.rightPath, this.paint);
        canvas.restore();
    }

    public final int getOpacity()
    {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    protected final void onBoundsChange(final Rect rect)
    {
        super.onBoundsChange(rect);
        // The cached sizes give the rotation pivot and the centring offset in draw.
        this.bounds.set(rect);
        this.boundsWidth = this.bounds.width();
        this.boundsHeight = this.bounds.height();
    }

    public final void setAlpha(final int alpha)
    {
        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    public final void setColorFilter(final ColorFilter colorFilter)
    {
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    // animatable morph progress; setting it redraws the drawable
    @SuppressLint("NewApi")
    static final Property<MorphingBarsDrawable, Float> PROGRESS_PROPERTY = new Property<MorphingBarsDrawable, Float>(Float.class, "progress") {
        @Override
        public final Float get(final MorphingBarsDrawable drawable) {
            return drawable.progress;
        }
        
        @Override
        public final void set(final MorphingBarsDrawable drawable, final Float value) {
            drawable.progress = value;
            drawable.invalidateSelf();
        }
    };
    boolean reversed;
}
