/*
 * Draws a square pie in which each ProgressInfo entry gets a wedge filled with its own bitmap,
 * with wedges laid end to end clockwise from the top. setProgressInfoList stores the list, decodes
 * every entry's bitmap and requests a redraw. onMeasure fixes the square bounds in rectF, and
 * onDraw clips one wedge per entry inside them. In the layout editor, init loads two sample
 * entries so a preview appears.
 */
package com.dormebex.itaevo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RingProgressView extends View {
    private RectF rectF;
    private Path clipPath;
    private Paint bitmapPaint;
    private boolean mIsInitialized;
    private List<ProgressInfo> progressInfoList;

    public RingProgressView(Context context) {
        super(context);
        init(context);
    }

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RingProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    private synchronized void init(Context context) {

        if (mIsInitialized)
            // already done
            return;
        else
            mIsInitialized = true;


        rectF = new RectF();
        clipPath = new Path();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        progressInfoList = new ArrayList<>();

        if (this.isInEditMode()) {
            progressInfoList.add(new ProgressInfo(70, R.drawable.ic_progress_green));
            progressInfoList.add(new ProgressInfo(30, R.drawable.ic_progress_gray));

            for (ProgressInfo info : progressInfoList)
                info.process(getContext());
        }
    }

    /**
     * The list is kept as given, not copied. Bitmaps are decoded here, before invalidate, because
     * onDraw reads each entry's bitmap field.
     */
    public void setProgressInfoList(List<ProgressInfo> progressInfoList) {

        this.progressInfoList = progressInfoList;

        for (ProgressInfo info : progressInfoList)
            info.process(getContext());

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // The side is the smaller of the width and height left after padding. For example, 300x200
        // with 10 padding on each side gives min(280, 180) = 180, so rectF is (10,10)-(190,190)
        // and the view measures 200x200.
        int size = Math.min(width - this.getPaddingLeft() - this.getPaddingRight(), height - this.getPaddingTop() - this.getPaddingBottom());

        rectF.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);

        setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(),
                size + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (progressInfoList.size() == 0)
            return;

        // On a canvas, 270 degrees points straight up and positive sweeps turn clockwise. So 70%
        // sweeps (int)(0.7*360) = 252 degrees, and the next entry starts at 522.
        int lastSweepEnd = 270;
        for (ProgressInfo info : progressInfoList) {

            // Without save/restore the clips would stack, and each later wedge would be
            // intersected with the earlier ones.
            canvas.save();

            int sweep = (int) ((info.getPercentage() / 100.0) * 360.0);


            clipPath.reset();
            // The arc, a line to the centre and close together form a pie slice.
            clipPath.addArc(rectF, lastSweepEnd, sweep);
            clipPath.lineTo(rectF.centerX(), rectF.centerY());
            clipPath.close();
            canvas.clipPath(clipPath);


            // A null source rectangle scales the whole bitmap into rectF, and the clip keeps only
            // the current wedge.
            canvas.drawBitmap(info.bitmap, null, rectF, bitmapPaint);
            lastSweepEnd += sweep;
            canvas.restore();
        }

    }

    public static class ProgressInfo {
        private Bitmap bitmap;
        private final float percentage;
        private final int bitmapResource;

        public ProgressInfo(float percentage, int bitmapResource) {
            this.percentage = percentage;
            this.bitmapResource = bitmapResource;
        }

        public void process(Context context) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), this.bitmapResource);
        }

        public float getPercentage() {
            return percentage;
        }

        public int getBitmapResource() {
            return bitmapResource;
        }
    }
}
