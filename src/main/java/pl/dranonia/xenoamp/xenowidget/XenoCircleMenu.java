/*
 * Draws a ring split into six equal arcs, each labelled with an upper-cased menu string along its
 * curve, and maps touches on the ring to an arc index passed to CircleMenuListener. onSizeChanged
 * derives all geometry from the height and builds the label paths that onDraw needs, so drawing
 * and getZone both assume a square view centred at (h/2, h/2). pokażKoło and ukryjKoło replace one
 * shared animator that fades and scales the view in or out, and touches are handled only while
 * alpha is above zero. The blokada flag lets only the first ring event of each showing reach the
 * listener, and it is cleared when the hide animation ends.
 */
package pl.dranonia.xenoamp.xenowidget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import de.greenrobot.event.EventBus;

import pl.dranonia.xenoamp.R;
import pl.dranonia.xenoamp.XenoAmp;
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala;

/**
 * Custom circular menu for the UI.
 */

public class XenoCircleMenu extends View {
    Paint circlePaint = new Paint();
    Paint textPaint = new Paint();
    int textColor;
    int progressColor;
    /**
     * Half the view height, used as both the x and y of the ring centre and as the outer hit
     * radius.
     */
    private float półKwadratu;
    String[] entries;
    private static final Interpolator accel = new AccelerateInterpolator();
    private static final Interpolator decel = new DecelerateInterpolator();
    /**
     * Ring stroke width (a tenth of the height) and the text inset inside it (a tenth of the
     * stroke).
     */
    float gruboscKolaWyboru, marginesNapisuNaKole;
    /**
     * Height minus a quarter of it; half of this is the inner hit radius in isOnProgress.
     */
    private int srednicaWewnProgress;
    /**
     * Bounds of the oval, inset by half the stroke so the outer edge of the stroke meets the view
     * edge.
     */
    private RectF kwadratKolaWyboru;
    ObjectAnimator animator = null;
    Path[] paths;
    private CircleMenuListener dotykosłuchacz = null;
    /**
     * Set after the first scroll or up event goes to the listener, so later events are swallowed
     * until wyjścieKoła ends and clears it.
     */
    private boolean blokada = false;

    public XenoCircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        kwadratKolaWyboru = new RectF();
        this.textColor = Color.BLACK;
        this.progressColor = Color.WHITE;

        // Array order picks each label's arc: index i covers i*60 to (i+1)*60 degrees clockwise
        // from the left side, in both zmieńŚcieżki and getZone.
        entries = new String[6];
        entries[0] = context.getString(R.string.mainMenuPrefs).toUpperCase();
        entries[1] = context.getString(R.string.mainMenuEQ).toUpperCase();
        entries[2] = context.getString(R.string.mainMenuFlow).toUpperCase();
        entries[3] = context.getString(R.string.mainMenuFiles).toUpperCase();
        entries[4] = context.getString(R.string.mainMenuDB).toUpperCase();
        entries[5] = context.getString(R.string.mainMenuLyrics).toUpperCase();

        // Starts hidden, and ustawSkalę sets alpha 0 and scale 2, so the first pokażKoło fades in
        // while shrinking from double size.
        setVisibility(View.INVISIBLE);
        ustawSkalę();
        changeColors(Color.WHITE, Color.BLACK);
    }

    /**
     * Equal colours are replaced so the labels stay readable: two transparent colours give white
     * text, and any other equal pair gives a 0xff31b6e7 ring with black text, e.g. (RED, RED).
     */
    public void changeColors(int progressColor, int textColor) {
        if (progressColor == textColor) {
            if (textColor == Color.TRANSPARENT) {
                textColor = Color.WHITE;
            } else {
                progressColor = 0xff31b6e7;
                textColor = Color.BLACK;
            }
        }
        this.progressColor = progressColor;
        this.textColor = textColor;
        circlePaint.setColor(this.progressColor);
        textPaint.setColor(this.textColor);
        invalidate();
    }

    /**
     * Prefers a square whose side is the smaller offered size, but EXACTLY specs keep the parent's
     * sizes as given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int smallestDimen = Math.min(parentWidth, parentHeight);

        int measureWidth = measureWidth(widthMeasureSpec, smallestDimen);
        int measuredHeight = measureHeight(heightMeasureSpec, smallestDimen);

        setMeasuredDimension(measureWidth, measuredHeight);
    }

    private int measureWidth(int measureSpec, int size) {
        return getMeasurement(measureSpec, size);
    }

    private int measureHeight(int measureSpec, int size) {
        return getMeasurement(measureSpec, size);
    }

    /**
     * The result stays 0 only for a mode outside the three handled.
     */
    private int getMeasurement(int measureSpec, int size) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // This means the width of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the size and the specSize.
                measurement = Math.min(size, specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                // Be whatever you want.
                measurement = size;
                break;
        }
        return measurement;
    }

    /**
     * Builds one arc per entry for drawTextOnPath, so it must run after kwadratKolaWyboru has been
     * set for the current size.
     */
    private void zmieńŚcieżki() {
        paths = new Path[entries.length];
        int sweep = 360 / entries.length;
        for (int i = 0; i < entries.length; i++) {
            paths[i] = new Path();
            // Android arc angles start at 3 o'clock and grow clockwise, so adding 180 starts entry
            // 0 at 9 o'clock; with 60-degree sweeps entry 1 spans 240 to 300, centred on the top.
            paths[i].addArc(kwadratKolaWyboru, 180 + (i * sweep), sweep);
        }
    }

    /**
     * Only h is used; for h = 400 the centre is 200, the stroke 40, the inset 4, the oval 20..380
     * (ring drawn from radius 160 to 200), the inner hit radius 150 and the text size 32.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // h / 2 is integer division before widening, so an odd height loses the half pixel.
        półKwadratu = h / 2;
        gruboscKolaWyboru = h * 0.2f / 2;
        marginesNapisuNaKole = gruboscKolaWyboru / 10;
        srednicaWewnProgress = h - (h / 4);
        kwadratKolaWyboru.set(gruboscKolaWyboru / 2, gruboscKolaWyboru / 2, h - (gruboscKolaWyboru / 2), h - (gruboscKolaWyboru / 2));
        circlePaint.setStrokeWidth(gruboscKolaWyboru);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);

        textPaint.setAntiAlias(true);
        // Text height is the stroke minus the inset on both sides, so labels fit the band of the
        // ring.
        textPaint.setTextSize(gruboscKolaWyboru - (marginesNapisuNaKole * 2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(5, 4, 4, Color.BLACK);
        zmieńŚcieżki();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(kwadratKolaWyboru, circlePaint);
        for (int i = 0; i < entries.length; i++) {
            // A positive vertical offset moves each baseline off the clockwise arc toward the
            // centre, by the font's descent plus the inset.
            canvas.drawTextOnPath(entries[i], paths[i], 0, textPaint.getFontMetrics().descent + marginesNapisuNaKole, textPaint);
        }
    }

    public void setTouchListener(CircleMenuListener dotykosłuchacz) {
        this.dotykosłuchacz = dotykosłuchacz;
    }

    /**
     * A hidden menu consumes nothing, but a visible one consumes ring touches and every off-ring
     * event except a lift. A lift outside the ring hides the menu, reports onMenuCancel and
     * returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        if (jestWidoczne()) {
            if (isOnProgress(event.getX(), event.getY())) {
                if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
                    if (dotykosłuchacz != null) {
                        // Whichever of a scroll or an up arrives first is the only one delivered,
                        // because blokada stays true until the hide animation ends.
                        if (!blokada) {
                            dotykosłuchacz.onMenuScroll(getZone(event));
                        }
                        blokada = true;
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    if (dotykosłuchacz != null) {
                        if (!blokada) {
                            dotykosłuchacz.onMenuUp(getZone(event));
                        }
                        blokada = true;
                    }
                }

                return true;
            } else { // warstwa wkoło się kończy
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    ukryjKoło();

                    if (dotykosłuchacz != null) {
                        dotykosłuchacz.onMenuCancel();
                    }
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * For h = 400 the band runs from 150 (integer srednicaWewnProgress / 2) to 200, so it reaches
     * slightly further inward than the drawn ring.
     */
    public boolean isOnProgress(float x, float y) {
        float hypotenuse = (float) Math.sqrt(((półKwadratu - x) * (półKwadratu - x)) + ((półKwadratu - y) * (półKwadratu - y)));
        return jestWidoczne() && srednicaWewnProgress / 2 <= hypotenuse && półKwadratu >= hypotenuse;
    }

    /**
     * Same distance test with no outer bound and no visibility check, so any point outside the
     * inner radius counts, even beyond the view edge.
     */
    public boolean isOnProgressAndBeyond(float x, float y) {
        float hypotenuse = (float) Math.sqrt(((półKwadratu - x) * (półKwadratu - x)) + ((półKwadratu - y) * (półKwadratu - y)));
        return srednicaWewnProgress / 2 <= hypotenuse;
    }

    /**
     * Alpha decides, not visibility, so the menu keeps taking touches while fading out and stops
     * only when alpha reaches 0.
     */
    public boolean jestWidoczne() {
        return getAlpha() > 0;
    }

    public void pokażKoło() {
        // Cancelling an Animator also delivers onAnimationEnd, so a cancelled hide still clears
        // blokada and sets INVISIBLE before the new show starts.
        if (animator != null) {
            animator.cancel();
        }

        animator = wejścieKoła();
        animator.start();
    }

    public void ukryjKoło() {
        // A show cancelled here still runs its end listener, which can post the opened tutorial
        // event.
        if (animator != null) {
            animator.cancel();
        }

        animator = wyjścieKoła();
        animator.start();
    }

    public interface CircleMenuListener {
        void onMenuScroll(int i);

        void onMenuUp(int i);

        void onMenuCancel();
    }

    /**
     * atan2 gives -180..180, with 0 to the right and clockwise positive on screen, and adding 180
     * moves 0 to the left to match the arcs. For example, a touch straight above the centre gives
     * -90 + 180 = 90, and 90 / 60 gives zone 1.
     */
    private int getZone(MotionEvent event) {
        double dx = event.getX() - półKwadratu;
        double dy = event.getY() - półKwadratu;
        float currentTouchedAngle = (float) (Math.toDegrees(Math.atan2(dy, dx)) + 180);
        // A touch straight left gives 180 + 180 = 360, which the modulo folds to zone 0 instead of
        // an out-of-range 6.
        currentTouchedAngle = (currentTouchedAngle) % 360.0f;

        return (int) (currentTouchedAngle / (360 / entries.length));
    }

    /**
     * Animates from the current values to alpha 1 and scale 1 over 500 ms, decelerating.
     */
    private ObjectAnimator wejścieKoła() {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("Alpha", 1f),
                PropertyValuesHolder.ofFloat("ScaleX", 1f),
                PropertyValuesHolder.ofFloat("ScaleY", 1f));
        animator.setInterpolator(decel);
        animator.setDuration(500);
        animator.addListener(new ObjectAnimator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (XenoAmp.Companion.tutorialOn()) {
                    EventBus.getDefault().post(new EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.CIRCLEMENUOPENED));
                }
                // Each show or hide builds a new animator, so this one's listeners are not needed
                // again.
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                XenoCircleMenu.this.setVisibility(View.VISIBLE);
            }

        });
        return animator;
    }

    /**
     * A one-millisecond animator that sets alpha 0 and scale 2, the state wejścieKoła animates
     * from on the first show.
     */
    private void ustawSkalę() {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("Alpha", 0, 0),
                PropertyValuesHolder.ofFloat("ScaleX", 2f, 2f),
                PropertyValuesHolder.ofFloat("ScaleY", 2f, 2f));
        animator.setDuration(1);
        animator.start();
    }

    /**
     * Fades out while growing to double size over 800 ms, accelerating, which leaves the start
     * state for the next wejścieKoła.
     */
    private ObjectAnimator wyjścieKoła() {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("Alpha", 0),
                PropertyValuesHolder.ofFloat("ScaleX", 2f),
                PropertyValuesHolder.ofFloat("ScaleY", 2f));
        animator.setDuration(800);
        animator.setInterpolator(accel);
        animator.addListener(new ObjectAnimator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Clearing blokada here lets the next showing deliver a touch again.
                blokada = false;
                setVisibility(View.INVISIBLE);
                if (XenoAmp.Companion.tutorialOn()) {
                    EventBus.getDefault().post(new EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.CIRCLEMENUCLOSED));
                }
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
            }
        });
        return animator;
    }
}
