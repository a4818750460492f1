package com.valrezo.Lyrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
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
     * barGap is the gap between the bars at progress 0, barThickness is each bar's width there,
     * and barHeight is the bar length and the triangle's base.
     */
    float barGap;
    float barHeight;
    float barThickness;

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
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
    }

    public final void draw(final Canvas canvas)
    {
        this.leftPath.rewind();
        this.rightPath.rewind();
        // With barGap 4, barThickness 6 and barHeight 20, progress 0 gives bars at x 0..6 and
        // 10..16. Progress 1 gives a triangle 20 wide at the base and 20 tall, with its apex at x
        // 10.
        float left = this.barGap;
        left += (0.0F - this.barGap) * this.progress;
        float thickness = this.barThickness;
        thickness += (this.barHeight / 2.0F - this.barThickness) * this.progress;
        float leftTopX = 0.0F;
        leftTopX += (thickness - 0.0F) * this.progress;
        float right = left + 2.0F * thickness;
        left += thickness;
        // At progress 1 right collapses onto left, so the top edge of the right shape becomes a
        // point.
        right += (left - right) * this.progress;
        this.leftPath.moveTo(0.0F, 0.0F);
        this.leftPath.lineTo(leftTopX, -this.barHeight);
        this.leftPath.lineTo(thickness, -this.barHeight);
        this.leftPath.lineTo(thickness, 0.0F);
        this.leftPath.close();
        this.rightPath.moveTo(left, 0.0F);
        this.rightPath.lineTo(left, -this.barHeight);
        this.rightPath.lineTo(right, -this.barHeight);
        this.rightPath.lineTo(left + thickness, 0.0F);
        this.rightPath.close();
        canvas.save();
        // This runs first after save, so it shifts in screen space by up to barHeight / 8, e.g.
        // 2.5 px at progress 1 when barHeight is 20.
        canvas.translate((this.barHeight / 8.0F - 0.0F) * this.progress + 0.0F, 0.0F);
        float baseAngle = 0.0F;
        // At progress 1 both branches give 90 degrees, so toggling reversed there keeps the angle.
        // The reversed branch reaches 180 at progress 0, where the centred bars look the same as
        // at 0.
        if (this.reversed) {
            baseAngle = 90.0F + 0.0F;
        }
        float morphAngle = this.progress;
        if (this.reversed) {
            morphAngle = 90.0F * (1.0F - morphAngle);
        }
        else {
            morphAngle *= 90.0F;
        }
        canvas.rotate(baseAngle + morphAngle, this.boundsWidth / 2.0F, this.boundsHeight / 2.0F);
        // Centres the shape horizontally on (left + thickness) / 2 and puts its base barHeight / 2 below
        // the centre, so rotation about the centre keeps it in place.
        canvas.translate(this.boundsWidth / 2.0F - (left + thickness) / 2.0F, this.boundsHeight / 2.0F + this.barHeight / 2.0F);
        canvas.drawPath(this.leftPath, this.paint);
        canvas.drawPath(this.rightPath, this.paint);
        canvas.restore();
    }

    public final int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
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
