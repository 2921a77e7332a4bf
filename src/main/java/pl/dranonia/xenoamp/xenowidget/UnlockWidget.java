/*
 * Draws a square control with a padlock in the centre and previous, next, play/pause and unlock
 * icons on a ring around it, and turns touch gestures into UnlockListener calls. Touches pass from
 * onTouchEvent to a XenoGestureDetector, whose callbacks in wykrywacz find the touched button with
 * getArea. Pressing the padlock sets dotknąłKłódki and fades the ring in, and a gesture that then
 * ends on a ring icon fires that icon's callback. Every gesture end fades the ring back out.
 * Without a padlock press, rotating around the centre reports volume steps instead.
 */
package pl.dranonia.xenoamp.xenowidget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.orhanobut.logger.Logger;

import pl.dranonia.xenoamp.R;
import pl.dranonia.xenoamp.XenoAmp;
import pl.dranonia.xenoamp.helper.XenoGestureDetector;

public class UnlockWidget extends View {
	private float szer;
	private float wys;
	private float promienŁydżetu; // diameter of the ring the buttons sit on
	private float promieńPola; // touch radius of the padlock button
	/**
	 * Divides the 0.3 angle threshold in onVolumeAngle, so a larger value gives more volume steps
	 * per turn.
	 */
	private float volumeCoef;
	private float krótszy;
	/**
	 * Holds the angle at which the last volume step fired, and -1 means no reference yet. Every
	 * gesture end resets it.
	 */
	float popKątTiku = -1;
	RectF kwadrat;
	private static final Interpolator stałyInterpolator = new LinearInterpolator();
	Areas currentArea=Areas.NIC;
	Paint paint=new Paint();
	XenoGestureDetector gestDetector=null;
	/**
	 * Set when a gesture starts on the padlock. It gates the button callbacks and blocks volume
	 * steps, and it is cleared only when the ring fade-out animation ends.
	 */
	private boolean dotknąłKłódki=false;

	public interface UnlockListener {
		public void onUnlock();

		public void onPrev();

		public void onNext();

		public void onPlayPause();

		public void onVolume(int direction);
	}

	/**
	 * The alpha byte of this colour has no effect, because drawProgressCircle calls setAlpha after
	 * setColor.
	 */
	private int circleBackground = 0x31B6E7;
	private int napisyColor = 0xFFFFFFFF;
	private enum Areas {PREV,NEXT,PLAY,UNLOCK,PADLOCK,NIC}
	private UnlockListener listener;


	public UnlockWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestDetector=new XenoGestureDetector(context,wykrywacz);
	}

	public UnlockWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		gestDetector=new XenoGestureDetector(context,wykrywacz);
	}

	/**
	 * Lays out everything from the new size. Example: a 500×500 view gives a ring diameter of 400
	 * and a padlock touch radius of 50. The four ring buttons then sit 200 from the centre with a
	 * touch radius of 100, so no two touch circles overlap.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		volumeCoef= XenoAmp.Companion.getVolumeSpeed();
		szer = getWidth();
		wys = getHeight();
		krótszy = Math.min(szer, wys);
		promienŁydżetu = krótszy * 0.8f;
		promieńPola = promienŁydżetu / 8;
		gestDetector.setVolumeCenter(w/2,h/2);

		// Initial state: the padlock is opaque and the ring icons are invisible until a padlock
		// press fades them in.
		kłódka = 0xFF;
		ikonki = 0;
		float xKol = (szer - promienŁydżetu) / 2;
		float yKol = (wys - promienŁydżetu) / 2;
		kwadrat = new RectF(xKol, yKol, xKol + promienŁydżetu, yKol + promienŁydżetu);
		// padlock in the centre, the other buttons around it on the ring
		guziczki=new Obszar[5];
		guziczki[0]=new Obszar(szer/2,wys/2,promieńPola,Areas.PADLOCK, R.mipmap.device_access_secure);
		guziczki[1]=new Obszar(szer/2-promienŁydżetu/2,wys/2,promieńPola*2,Areas.PREV, R.mipmap.ic_media_previous);
		guziczki[2]=new Obszar(szer/2+promienŁydżetu/2,wys/2,promieńPola*2,Areas.NEXT, R.mipmap.ic_media_next);
		guziczki[3]=new Obszar(szer/2,wys/2-promienŁydżetu/2,promieńPola*2,Areas.PLAY, R.mipmap.ic_media_play);
		guziczki[4]=new Obszar(szer/2,wys/2+promienŁydżetu/2,promieńPola*2,Areas.UNLOCK, R.mipmap.device_access_not_secure);

		paint.setAntiAlias(true);
	}

	private ObjectAnimator kółeczkoFader, kłódkaFader, ikonkiFader, kołaFader;
	private float kółeczko;

	/**
	 * Animates kółeczko from 1 to 0 over one second. onDraw turns this into a circle whose radius
	 * grows from 0 to promienŁydżetu while its stroke width and alpha fall to 0.
	 */
	public void ping() {
		// shrinking, fading ring drawn in onDraw
		kółeczkoFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, PropertyValuesHolder.ofFloat("Kółeczko", 1, 0)).setDuration(1000);
		kółeczkoFader.setInterpolator(stałyInterpolator);
		kółeczkoFader.start();
	}


	/**
	 * The ObjectAnimators call these getter/setter pairs by property name. A single-value
	 * animation reads the getter to get its start value, so every fade continues from the current
	 * value.
	 */
	public float getKółeczko() {
		return kółeczko;
	}

	public void setKółeczko(float kółeczko) {
		this.kółeczko = kółeczko;
	}

	private int kłódka;

	public int getKłódka() {
		return kłódka;
	}

	public void setKłódka(int kłóka) {
		this.kłódka = kłóka;
	}

	private int ikonki;

	public int getIkonki() {
		return ikonki;
	}

	public void setIkonki(int ikonki) {
		this.ikonki = ikonki;
	}

	private float koła;

	public float getKoła() {
		return koła;
	}

	public void setKoła(float koła) {
		this.koła = koła;
	}

	/**
	 * Does nothing until onSizeChanged has built the buttons. A later size change rebuilds them
	 * with the play icon.
	 */
	public void setState(int state) {
		// guziczki[3] is the play/pause button
		if(guziczki!=null && guziczki[3]!=null){
			if (state == android.media.session.PlaybackState.STATE_PLAYING) {
				guziczki[3].setResource(R.mipmap.ic_media_pause);
			} else {
				guziczki[3].setResource(R.mipmap.ic_media_play);
			}
		}
	}

	public void setActionListener(UnlockListener listener) {
		this.listener=listener;
	}

	/**
	 * contentColor is the colour of the ping circle drawn in onDraw.
	 */
	public void setCircleBackgroundColor(int circleBackground, int contentColor) {
		this.circleBackground = circleBackground;
		this.napisyColor = contentColor;
	}

	XenoGestureDetector.OnGestureListener wykrywacz = new XenoGestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Only a press that starts inside the padlock's touch circle arms the buttons.
			if(getArea(e)==Areas.PADLOCK){
				dotknąłKłódki=true;
				animacjeStart();
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onEndGesutre(MotionEvent e) {
			// Clearing the reference makes the next rotation count from that gesture's own first
			// angle.
			popKątTiku = -1;
			Areas strefa = getArea(e);
			Logger.d("Koniec gestu" + strefa+" dotk:"+dotknąłKłódki);
			if (listener != null) {
				// A callback fires only when the gesture began on the padlock and ends inside one
				// of the four ring buttons. Ending on the padlock itself or outside every button
				// fires nothing.
				if(dotknąłKłódki) {
					if (strefa == Areas.NEXT) {
						listener.onNext();
					} else if (strefa == Areas.PLAY) {
						listener.onPlayPause();
					} else if (strefa == Areas.PREV) {
						listener.onPrev();
					} else if (strefa == Areas.UNLOCK) {
						listener.onUnlock();
					}
				}
			}
			// The fade-out runs after every gesture end, whether or not the padlock was pressed.
			currentArea=Areas.NIC;
			animacjeKoniec();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onVolumeAngle(float kąt) {
			// The first angle of a gesture only sets the reference and cannot trigger a step.
			if(popKątTiku==-1) popKątTiku=kąt;

			// rotating is ignored while the padlock is held
			if(dotknąłKłódki==true){
				return false;
			}
			else{
				// Example with volumeCoef 1: the reference is 0.0 and the angle 0.35 exceeds 0.3,
				// so one step up fires and the reference moves to 0.35. At most one step fires per
				// callback, however far the angle jumped.
				if(kąt-popKątTiku>0.3f/volumeCoef){
					listener.onVolume(1);
					popKątTiku=kąt;
				}
				else if(kąt-popKątTiku<-0.3f/volumeCoef){
					listener.onVolume(-1);
					popKątTiku=kąt;
				}
			}
			return true;
		}
	};

	public void drawProgressCircle(Canvas canvas, Paint paint) {
		paint.setColor(circleBackground);
		// The stroke is 1.5 padlock radii wide, centred on the oval inscribed in kwadrat, and its
		// alpha follows koła from 0 to 255. Width and style are restored afterwards because the
		// same paint also draws the icons.
		paint.setStrokeWidth(promieńPola * 1.5f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha((int) (koła * 0xFF));
		canvas.drawOval(kwadrat, paint);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		gestDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces a square the size of the smaller offered side, which matches onSizeChanged's use
		// of the shorter side. Example: an offer of 600×400 becomes 400×400.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int szerka=MeasureSpec.getSize(widthMeasureSpec);
		int wysoka=MeasureSpec.getSize(heightMeasureSpec);
		int minimum=Math.min(szerka,wysoka);
		setMeasuredDimension(minimum,minimum);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (koła > 0) {
			drawProgressCircle(canvas, paint);
		}
		// At kółeczko 0.5 the circle has a radius of half promienŁydżetu, a stroke width of 10 and
		// an alpha of 127.
		if (kółeczko > 0) {
			paint.setColor(napisyColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(kółeczko * 20);
			paint.setAlpha((int) (kółeczko * 255));
			canvas.drawCircle(szer / 2, wys / 2, promienŁydżetu * (1 - kółeczko), paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
		}
		if(guziczki!=null){
			for(int i=0;i<guziczki.length;i++){
				// Index 0 is the padlock, faded by kłódka, and all the ring icons share ikonki.
				if(i==0){ // padlock
					paint.setAlpha(kłódka);
				}
				else{
					paint.setAlpha(ikonki);
				}
				Bitmap tmp=guziczki[i].obrazek;
				// Each bitmap is drawn centred on its button's touch centre.
				canvas.drawBitmap(tmp,guziczki[i].xŚrodka-tmp.getWidth()/2,guziczki[i].yŚrodka-tmp.getHeight()/2 , paint);
			}
		}

		// The setters do not redraw, so while any animator runs each frame requests the next one.
		if (kłódkaFader != null && kłódkaFader.isRunning()) {
			invalidate();
		}
		if (ikonkiFader != null && ikonkiFader.isRunning()) {
			invalidate();
		}
		if (kołaFader != null && kołaFader.isRunning()) {
			invalidate();
		}
		if (kółeczkoFader != null && kółeczkoFader.isRunning()) {
			invalidate();
		}
	}

	/**
	 * Fade-in: the icons go to opaque in 0.5 s, the ring to full in 1 s and the padlock to
	 * transparent in 1 s. Each fade starts from the current value, so a press during a fade-out
	 * reverses it smoothly.
	 */
	private void animacjeStart(){
		PropertyValuesHolder ikonkiOpener = PropertyValuesHolder.ofInt("Ikonki", 255);
		if(ikonkiFader!=null && ikonkiFader.isRunning()){
			ikonkiFader.cancel();
		}
		ikonkiFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, ikonkiOpener).setDuration(500);
		ikonkiFader.setInterpolator(stałyInterpolator);
		ikonkiFader.start();

		PropertyValuesHolder kołaExpander = PropertyValuesHolder.ofFloat("Koła", 1);
		if(kołaFader!=null && kołaFader.isRunning()){
			// Cancelling a running animator also delivers onAnimationEnd. The fade-out listener is
			// removed first so that it does not clear dotknąłKłódki right after this new press has
			// set it.
			kołaFader.removeAllListeners();
			kołaFader.cancel();
		}
		kołaFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, kołaExpander).setDuration(1000);
		kołaFader.setInterpolator(stałyInterpolator);
		kołaFader.start();

		PropertyValuesHolder kłóczka = PropertyValuesHolder.ofInt("Kłódka", 0);
		if(kłódkaFader!=null && kłódkaFader.isRunning()){
			kłódkaFader.cancel();
		}
		kłódkaFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, kłóczka).setDuration(1000);
		kłódkaFader.setInterpolator(stałyInterpolator);
		kłódkaFader.start();
	}

	/**
	 * Reverses animacjeStart, with every fade taking 1 s, and then starts the ping circle.
	 */
	private void animacjeKoniec() {

		PropertyValuesHolder kłóczka = PropertyValuesHolder.ofInt("Kłódka", 255);
		if(kłódkaFader!=null && kłódkaFader.isRunning()){
			kłódkaFader.cancel();
		}
		kłódkaFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, kłóczka).setDuration(1000);
		kłódkaFader.setInterpolator(stałyInterpolator);
		kłódkaFader.start();

		PropertyValuesHolder ikonkiOpener = PropertyValuesHolder.ofInt("Ikonki", 0);
		if(ikonkiFader!=null && ikonkiFader.isRunning()){
			ikonkiFader.cancel();
		}
		ikonkiFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, ikonkiOpener).setDuration(1000);
		ikonkiFader.setInterpolator(stałyInterpolator);
		ikonkiFader.start();

		PropertyValuesHolder kołaExpander = PropertyValuesHolder.ofFloat("Koła", 0);
		if(kołaFader!=null && kołaFader.isRunning()){
			kołaFader.cancel();
		}
		kołaFader = ObjectAnimator.ofPropertyValuesHolder(UnlockWidget.this, kołaExpander).setDuration(1000);
		kołaFader.setInterpolator(stałyInterpolator);
		kołaFader.removeAllListeners();
		kołaFader.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// padlock counts as released only after the ring has faded out
				dotknąłKłódki=false;
				kołaFader.removeAllListeners();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		kołaFader.start();

		ping();
		invalidate();
	}

	/**
	 * One circular button: its centre, its squared touch radius, its area type and its decoded
	 * icon bitmap.
	 */
	private class Obszar{
		float xŚrodka, yŚrodka, kwadratPromienia;
		Areas typGuzika;
		int resource;
		Bitmap obrazek;
		public Obszar(float xŚrodka,float yŚrodka, float promień, Areas typ, int resource) {
			super();
			this.xŚrodka = xŚrodka;
			this.yŚrodka = yŚrodka;
			// The radius is stored squared so that jestNa needs no square root.
			kwadratPromienia = promień*promień;
			typGuzika=typ;
			this.resource=resource;
			obrazek= BitmapFactory.decodeResource(UnlockWidget.this.getResources(), this.resource);

		}

		public void setResource(int resource) {
			this.resource = resource;
			obrazek=BitmapFactory.decodeResource(UnlockWidget.this.getResources(), this.resource);
		}

		boolean jestNa(MotionEvent e){
			float px=e.getX();
			float py=e.getY();

			// Example: centre (250,250), radius 50, touch at (280,290) gives 900+1600=2500 ≤ 2500,
			// so the touch counts as inside, because the edge is included.
			return (((xŚrodka-px)*(xŚrodka-px))+((yŚrodka-py)*(yŚrodka-py)))<=kwadratPromienia;
		}
	}

	private Obszar[] guziczki=null;

	/**
	 * Returns the first button in array order whose circle contains the event, starting with the
	 * padlock. Returns NIC before layout or when no button is hit.
	 */
	private Areas getArea(MotionEvent event) {
		if(guziczki!=null){
			for(int i=0;i<guziczki.length;i++){
				if(guziczki[i].jestNa(event)){
					return guziczki[i].typGuzika;
				}
			}
		}
		return Areas.NIC;
	}

}
