/*
 * Draws a countdown on a View and drives it with a main-looper Handler. start resets
 * remainingSeconds and posts tick once a second, and each tick decrements and redraws. The last
 * tick sets finished and notifies the finished listener. Clicks reach the skip listener only once
 * finished is true.
 */
package com.adsdk.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A round countdown: a ring that empties with the seconds left and the number in its middle. When
 * it reaches 0 it shows a close cross, and a click on it then skips.
 */
public class CountdownView extends View {

    public interface OnCountdownFinishedListener {
        void onCountdownFinished();
    }

    public interface OnSkipClickListener {
        void onSkipClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int totalSeconds = 5;
    private int remainingSeconds = 5;
    private int iconSize;
    /**
     * True once the count reaches 0. It switches onDraw to the cross and enables skip clicks, and
     * start clears it.
     */
    private boolean finished;
    private OnCountdownFinishedListener finishedListener;
    private OnSkipClickListener skipListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, so with 5 total seconds the ticks show 4, 3, 2, 1 and 0.
            // The fifth tick, five seconds after start, finishes the countdown.
            remainingSeconds--;
            invalidate();
            if (remainingSeconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                finished = true;
                if (finishedListener != null) {
                    finishedListener.onCountdownFinished();
                }
            }
        }
    };

    public CountdownView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        progressPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are in dp: with density 2.0 the ring is 6 px wide and the cross 4 px.
        progressPaint.setStrokeWidth(3 * density);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(2 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextColor(Color.WHITE);
        setIconColor(Color.WHITE);
        setProgressColor(Color.WHITE);
        setOnClickListener(v -> {
            if (finished && skipListener != null) {
                skipListener.onSkipClick();
            }
        });
    }

    /**
     * Resets the remaining count as well, but leaves finished and any pending tick as they are.
     */
    public void setTotalSeconds(int seconds) {
        totalSeconds = seconds;
        remainingSeconds = seconds;
        invalidate();
    }

    /** @param size in pixels */
    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /** @param size of the close cross, in pixels */
    public void setIconSize(int size) {
        iconSize = size;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setIconColor(int color) {
        iconPaint.setColor(color);
        invalidate();
    }

    public void setOnCountdownFinishedListener(OnCountdownFinishedListener listener) {
        finishedListener = listener;
    }

    public void setOnSkipClickListener(OnSkipClickListener listener) {
        skipListener = listener;
    }

    /** Starts counting down from the total, one step a second. */
    public void start() {
        // Removing a pending tick first means a second start does not run two countdowns at double
        // speed.
        stop();
        finished = false;
        remainingSeconds = totalSeconds;
        invalidate();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float inset = progressPaint.getStrokeWidth();
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (finished) {
            // With no icon size set, the cross spans half the smaller side. A 100 by 80 view gives
            // 80 / 2 = 40, so each arm reaches 20 px from the centre.
            float half = (iconSize > 0 ? iconSize : Math.min(getWidth(), getHeight()) / 2f) / 2f;
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, iconPaint);
            canvas.drawLine(cx - half, cy + half, cx + half, cy - half, iconPaint);
            return;
        }
        // The sweep is the share of time left: 3 of 5 seconds gives 216 degrees, drawn clockwise
        // from -90, which is the top.
        float sweep = totalSeconds > 0 ? 360f * remainingSeconds / totalSeconds : 0;
        canvas.drawArc(ring, -90, sweep, false, progressPaint);
        // Offsetting by the mean of ascent and descent centres the digits vertically on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(remainingSeconds), cx, baseline, textPaint);
    }
}
