/*
 * A full-screen overlay view that draws a tutorial text box with a close "X" and an animated hand
 * bitmap pointing at parts of the screen. The current step number is read from common preferences
 * under prefName and announced to the Event listener after the observed view's first layout pass.
 * It is saved back whenever idźDo, advance, backtrack or disable moves it. Each animation method
 * cancels the running animator and starts an ObjectAnimator that drives the hand through this
 * view's Angle, Zoom, X, Y and Alfa setters, while onDraw keeps redrawing as long as it runs.
 * Callers place the hand with the ustawRąsięNa methods before starting an animation, and supply
 * text through setText.
 */
package pl.dranonia.xenoamp.xenowidget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.orhanobut.logger.Logger;

import java.lang.ref.SoftReference;

import pl.dranonia.xenoamp.R;
import pl.dranonia.xenoamp.XenoAmp;
import pl.dranonia.xenoamp.covers.Pokazywacz;
import pl.dranonia.xenoamp.helper.XenoUtility;

public class XenoTutorialOverlay extends View {
	
	public interface Event {
		public void onTutorialStepChange(int step);
	}

	/**
	 * Soft reference to the observed view; the constructor calls get() on it right away, so the
	 * view must be non-null when the overlay is built.
	 */
	private final SoftReference<View> obsWidok;
	private final Event listener;
	private final String prefName;
	/**
	 * Step index compared against enum ordinals; disable sets it to 9999 so that no ordinal of a
	 * smaller enum matches.
	 */
	private int aktualnyKrok = 0;
	
	Handler handler = new Handler();
	
	private String mDetails;
	DynamicLayout dynamicLayout = null;
	/**
	 * Text box width in pixels, computed in napis whenever the layout is rebuilt.
	 */
	private int szerTekstu; 
	
	private Bitmap rąsia = null;
	private float xRąsi = 0;
	private float yRąsi = 0;
	private float zoom = 1f;
	private float alfaRąsi = 1.0f;

	private Paint paintRąsi = new Paint();
	private TextPaint textPaint = new TextPaint();
	private Paint tłoPaint = new Paint();
	private Paint closePaint = new Paint();
	
	/**
	 * Start point of the zapętlRuchDo loop, captured from the hand position when that animation
	 * begins.
	 */
	private float pamięćRąsiX = 0;
	private float pamięćRąsiY = 0;
	
	float closeStartX;
	float closeStartY;
	float closeSize;
	/**
	 * When true, napis rebuilds the text layout on the next draw; setText sets it.
	 */
	private boolean hasRecalculated = true;
	/**
	 * Records whether the current gesture began inside the close box, so that only a press and
	 * release both inside it count as a close.
	 */
	private boolean poczNaClose = false;
	private final float gestosc;
	/**
	 * 100 dp in pixels; at density 2 it is 200 px, and closeSize becomes 50 px.
	 */
	private final float seciuchna;
	
	private ObjectAnimator animator;
	
	public XenoTutorialOverlay(Context context, String prefName, Event listener, View obsWidok) {
		super(context);
		setId(R.id.tutorialLayout);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// On OutOfMemoryError this calls Pokazywacz.Companion.kopnijObrazki and retries the decode
		// once; if the retry also fails, rąsia stays null and onDraw skips drawing the hand.
		try {
			rąsia = BitmapFactory.decodeResource(getResources(), R.drawable.hand);
		} catch (OutOfMemoryError e) {
			Pokazywacz.Companion.kopnijObrazki();
			try {
				rąsia = BitmapFactory.decodeResource(getResources(), R.drawable.hand);
			} catch (OutOfMemoryError e2) {}
		}
        gestosc = context.getResources().getDisplayMetrics().density;
        seciuchna = 100 * gestosc;
        closeSize = seciuchna/4;
        
    	textPaint.setColor(0xFF000000);
    	textPaint.setAntiAlias(true);
    	textPaint.setTextSize(20 * gestosc);
    	textPaint.setShadowLayer(10,0,0,0xFFFFFFFF);

    	tłoPaint.setStyle(Paint.Style.FILL);
    	tłoPaint.setColor(0xBBFFFFFF);
    	tłoPaint.setAntiAlias(true);
    	tłoPaint.setShadowLayer(20,10,10,0xFF000000);
    	
    	closePaint.setColor(0x55000000);
    	closePaint.setAntiAlias(true);
    	closePaint.setStrokeWidth(4);
		this.obsWidok = new SoftReference<View>(obsWidok);
		this.listener = listener;
		this.prefName = prefName;
		
		// A -1 result means no step was saved yet; it is turned into step 0 below.
		aktualnyKrok = XenoAmp.Companion.getCommonPreferences().getInt(this.prefName, -1);
		
		// the current step is announced once the observed view has been laid out
		this.obsWidok.get().getViewTreeObserver().addOnGlobalLayoutListener(new Muf3jLayoutListener());
		if(aktualnyKrok == -1) {
			aktualnyKrok = 0;
		}
	}
	
	/**
	 * One-shot listener: it unregisters itself on the first global layout and then calls show().
	 * The removal is skipped if the soft reference was cleared, but show() still runs.
	 */
	@SuppressLint("NewApi")
	private class Muf3jLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout()
		{
			Logger.d("OnGlobalLayoutListener: Chyba koniec renderingu");
			if(XenoTutorialOverlay.this.obsWidok.get() != null){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    	XenoTutorialOverlay.this.obsWidok.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    } else {
			    	XenoTutorialOverlay.this.obsWidok.get().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
			}
	    	XenoTutorialOverlay.this.show();
		}
	};
	
	/**
	 * stopAnim also hides the view. Calling removeView on the content root is harmless when the
	 * overlay is not its child.
	 */
	public void usuń(Activity act) {
		ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);	
		stopAnim();
		if(getParent() != null)	{
			((ViewGroup)getParent()).removeView(this);
		}
		root.removeView(this);
	}
	
	/**
	 * Removing and re-adding the overlay makes it the last child of the content root, so it draws
	 * above its siblings.
	 */
	public void naWierzch(Activity act) {
		ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);
		if(getParent() != null)	{
			((ViewGroup)getParent()).removeView(this);
		}
		root.removeView(this);
		root.addView(this);
	}
	
	/**
	 * Fractions of this view's size. For example, (0.5, 0.25) on a 1080x1920 view gives (540,
	 * 480). Before layout the width and height are 0.
	 */
	public void ustawRąsięNa(float frcH, float frcV) {
		xRąsi = frcH * getWidth();
		yRąsi = frcV * getHeight();
	}
	
	/**
	 * Uses screen coordinates directly as hand coordinates. The integer division rounds half of an
	 * odd size down.
	 */
	public void ustawRąsięNaŚrodku(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		xRąsi = location[0]+(v.getWidth()/2);
		yRąsi = location[1]+(v.getHeight()/2);
	}
	
	/**
	 * Places the hand at the horizontal centre of the view's bottom edge.
	 */
	public void ustawRąsięNaSzóstą(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int h = v.getHeight();
		int w = v.getWidth();
		xRąsi = location[0]+(w/2f);
		yRąsi = location[1]+(h);
	}
	
	private static final Interpolator zwalniającyInterpolator = new DecelerateInterpolator(0.9f);
	private static final Interpolator przyspieszającyInterpolator = new AccelerateInterpolator(1f);
	private static final Interpolator stałyInterpolator = new LinearInterpolator();
	
	/**
	 * Angle runs 0 → 4π → 0 over 6 s, giving two laps one way and two back; setAngle turns each
	 * angle into a point on the circle.
	 */
	public void animujKrążenie() {
		stopAnim();
		setVisibility(View.VISIBLE);
		alfaRąsi = 1f;
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(this, 
        		PropertyValuesHolder.ofFloat("Angle", 0f, (float)(4f*Math.PI), 0f));
        animator = i.setDuration(6000);   
        i.setInterpolator(stałyInterpolator);
        i.setRepeatCount(ValueAnimator.INFINITE);
        i.start();
		invalidate();
	}
	
	/**
	 * Keyframes are evenly spaced, so each of the three segments lasts 1 s: the hand shrinks from
	 * 2x while fading in, bumps to 1.2x, then fades out.
	 */
	public void animujKlik() {
		stopAnim();		
		setVisibility(View.VISIBLE);
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("Zoom",   2f, 1f, 1.2f, 1.2f),
				PropertyValuesHolder.ofFloat("Alfa", 0f, 1f, 1f, 0f)
		);
		animator = i.setDuration(3000);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.setInterpolator(zwalniającyInterpolator);
		i.start();
		invalidate();	
	}
	
	/**
	 * Five segments of 400 ms each: two press bumps (1 → 1.2), then a fade-out at the end.
	 */
	public void animujDwuklik() {
		stopAnim();
		setVisibility(View.VISIBLE);
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("Zoom",   2f, 1f, 1.2f, 1f, 1.2f, 1.2f),
				PropertyValuesHolder.ofFloat("Alfa", 0f, 1f, 1f,   1f, 1f,   0f)
		);
		animator = i.setDuration(2000);
		i.setInterpolator(zwalniającyInterpolator);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.start();
		invalidate();	
	}
	
	/**
	 * Seven segments of about 857 ms each: the hand shrinks in during the first, holds still as a
	 * long press, and fades out in the last.
	 */
	public void animujDługiKlik() {
		stopAnim();		
		setVisibility(View.VISIBLE);
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("Zoom",   2f, 1f, 1f, 1f, 1f, 1f, 1f, 1f),
				PropertyValuesHolder.ofFloat("Alfa", 0f, 1f, 1f, 1f, 1f, 1f,  1f, 0f)
		);
		animator = i.setDuration(6000);
		i.setInterpolator(zwalniającyInterpolator);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.start();
		invalidate();	
	}
	
	
	/**
	 * Offsets are in pixels, but 1 and -1 are special and mean the right or left edge (bottom or
	 * top for y). With xRąsi = 300, x = -1 targets 0 while x = 200 targets 500. A single Zoom
	 * value animates from the current zoom to 1. Alfa stays at 1 for the first two thirds of the
	 * loop, then fades out.
	 */
	public void zapętlRuchDo(int x, int y, int trwanie) {
		stopAnim();
		setVisibility(View.VISIBLE);
		pamięćRąsiX = xRąsi;
		pamięćRąsiY = yRąsi;
		float xCel = pamięćRąsiX+x;
		if(x==1) {
			xCel = getWidth();
		}
		if(x==-1) {
			xCel = 0;
		}
		float yCel = pamięćRąsiY+y;
		if(y==1) {
			yCel = getHeight();
		}
		if(y==-1) {
			yCel = 0;
		}
		
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("Zoom",   1f),
				PropertyValuesHolder.ofFloat("X", pamięćRąsiX, xCel),
				PropertyValuesHolder.ofFloat("Y", pamięćRąsiY, yCel),
				PropertyValuesHolder.ofFloat("Alfa", 1f, 1f, 1f, 0f)
		);
		animator = i.setDuration(trwanie);
		i.setInterpolator(zwalniającyInterpolator);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.start();
		invalidate();
	}

	/**
	 * Bounces the hand down by two seciuchna and back again; REVERSE mode makes each repeat run
	 * the opposite way.
	 */
	public void góraDół() {
		stopAnim();
		setVisibility(View.VISIBLE);		
		float yA = yRąsi + (seciuchna*2);
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("Y", yRąsi, yA)
		);
		animator = i.setDuration(1000);
		i.setInterpolator(stałyInterpolator);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.setRepeatMode(ValueAnimator.REVERSE);
		i.start();
		alfaRąsi = 1.0f;
		invalidate();
	}
	
	/**
	 * Despite its name, yA holds the X target, two seciuchna to the right of the hand.
	 */
	public void animujPrawoLewo() {
		stopAnim();
		setVisibility(View.VISIBLE);		
		float yA = xRąsi + (seciuchna*2);
		ObjectAnimator i = ObjectAnimator.ofPropertyValuesHolder(
				this, 
				PropertyValuesHolder.ofFloat("X", xRąsi, yA)
		);
		animator = i.setDuration(1000);
		i.setInterpolator(stałyInterpolator);
		i.setRepeatCount(ValueAnimator.INFINITE);
		i.setRepeatMode(ValueAnimator.REVERSE);
		i.start();
		alfaRąsi = 1.0f;
		invalidate();
	}
	
	public boolean isStep(Enum v) {
		return v.ordinal() == aktualnyKrok;
	}

	public void idźDo(Enum v) {
		stopAnim();
		aktualnyKrok = v.ordinal();
		save();
	}

	/**
	 * Moves one step back only when the given enum is the current step, and saves the result.
	 */
	public boolean backtrackJeśliJestNaKroku(Enum v) {
		if (v.ordinal() == aktualnyKrok) {
			stopAnim();
			--aktualnyKrok;
			save();
			return true;
		}
		return false;
	}

	public boolean advanceJeśliJestNaKroku(Enum v) {
		if (v.ordinal() == aktualnyKrok) {
			stopAnim();
			++aktualnyKrok;
			save();
			return true;
		}
		return false;
	}
	
	/**
	 * Listeners are removed before cancel so that none of them receive the cancel or end
	 * callbacks. The view ends GONE, and each animation method sets it VISIBLE again.
	 */
	public void stopAnim() {
		if(animator!=null) {
			animator.removeAllListeners();
			animator.cancel();
		}
		setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only if every argument is non-null and has a non-zero width and height; called
	 * with no arguments it returns true.
	 */
	public boolean sprawdź(View ... v) {
		boolean res = true;
		for(View vv : v) {
			if(vv!=null) {
				boolean w = vv.getWidth() != 0;
				boolean h = vv.getHeight() !=0;
				res &= w && h;
			} else {
				res = false;
			}
		}
		return res;
	} 
	
	public void show() {
		if(listener!=null) {
			listener.onTutorialStepChange(aktualnyKrok);
		}
	}
	
	/**
	 * Saves the disabled state first, so it persists even though the view is hidden afterwards.
	 */
	public void disable() {
		aktualnyKrok = 9999;
		save();
		stopAnim();

	}

	/**
	 * Draws the text first and the hand on top of it. The bitmap's top-left corner sits 20 dp up
	 * and left of the target point, and zoom scales around that corner. Property setters do not
	 * invalidate, so the view requests another frame for as long as the animator runs.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		napis(canvas);
		paintRąsi.setAlpha((int)(alfaRąsi*255));
		canvas.save();
		float x = xRąsi - (20*gestosc);
		float y = yRąsi - (20*gestosc);
		canvas.scale(zoom,zoom, x,y);
		if(rąsia!=null) canvas.drawBitmap(rąsia, x, y, paintRąsi);
		canvas.restore();
		if(animator!=null && animator.isRunning()) {
			invalidate();
		}
	}
	
	/**
	 * A gesture that starts on the close box is consumed in full; other touches fall through to
	 * View's default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if(naClose(event)) {
				poczNaClose = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(naClose(event) && poczNaClose) {
				disable();
			}
			poczNaClose = false;
			break;
		}
		if(poczNaClose) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * commit writes synchronously, so the step is stored before the call returns.
	 */
	private void save() {
		SharedPreferences.Editor e = XenoAmp.Companion.getCommonPreferences().edit();
		e.putInt(prefName, aktualnyKrok);
		e.commit();
	}
	
	/**
	 * The radius is 0.35 of the smaller dimension. On 1080x1920 it is 378 px around the centre
	 * (540, 960).
	 */
	public void setAngle(float w) {
		float kołko = Math.min(getWidth(), getHeight());
		float promień = 0.7f * kołko;
		xRąsi = (float) (getWidth()/2 + (promień/2f) * Math.cos(w));
		yRąsi = (float) (getHeight()/2 + (promień/2f) * Math.sin(w));
	}
	
	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	/**
	 * X and Y are taken over to mean the hand's position rather than the view's own placement, so
	 * the "X" and "Y" animators move only the hand.
	 */
	@Override
	public float getX() {
		return xRąsi;
	}

	@Override
	public void setX(float x) {
		xRąsi = x;
	}

	@Override
	public float getY() {
		return yRąsi;
	}

	@Override
	public void setY(float x) {
		yRąsi = x;
	}

	public float getAlfa() {
		return alfaRąsi;
	}

	public void setAlfa(float alfa) {
		this.alfaRąsi = alfa;
	}
    
	/**
	 * The hit test includes the edges of the closeSize square.
	 */
	private boolean naClose(MotionEvent e) {
		float ex = e.getX();
		float ey = e.getY();
		// The box coordinates come from napis. Before text has been drawn there is no box.
		if(XenoUtility.isEmpty(mDetails) || dynamicLayout==null) {
			return false;
		}
		if(ex>=closeStartX && ex<=(closeStartX+closeSize)) {
			if(ey>=closeStartY && ey<=(closeStartY+closeSize)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The text is 80% of the width in portrait and 50% in landscape, fixed when the layout is
	 * rebuilt. The box is centred horizontally with its top at 20% of the height. For 1080 wide it
	 * is 864 px, starting 108 px in, with the close box ending at 972.
	 */
	private void napis(Canvas canvas) {
		if(!XenoUtility.isEmpty(mDetails)) {
			if(hasRecalculated) {
				if(getWidth()<getHeight()) {
					szerTekstu = (int) (getWidth()*0.8);
				} else {
					szerTekstu = (int) (getWidth()*0.5);
				}
				dynamicLayout = new DynamicLayout(mDetails, textPaint, szerTekstu, Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f, true);
				hasRecalculated = false;
			}
			if(dynamicLayout!=null) {
				canvas.save();
				closeStartX = (getWidth()-(getWidth()-szerTekstu)/2) - closeSize;
				closeStartY = getHeight()*0.2f;
				canvas.translate((getWidth()-szerTekstu)/2, getHeight()*0.2f);
				canvas.drawRect(-5, -5, szerTekstu+5, dynamicLayout.getHeight()+5, tłoPaint);
				dynamicLayout.draw(canvas);
				canvas.restore();
				// close "X" in the top-right corner of the text box
				canvas.drawLine(closeStartX, closeStartY, closeStartX+closeSize, closeStartY+closeSize, closePaint);
				canvas.drawLine(closeStartX, closeStartY+closeSize, closeStartX+closeSize, closeStartY, closePaint);
			}			
		}
	}

	/**
	 * Marks the layout as stale; the new text is laid out on the next draw.
	 */
	public void setText(int rid) {
		mDetails = XenoAmp.context.getString(rid);
		hasRecalculated = true;
	}
}
