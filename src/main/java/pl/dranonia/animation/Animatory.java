/*
 * Static helpers that build and start view animations for playlist rows, cover tiles and cards.
 * Two switches suppress them: the app-wide XenoAmp animationsDisabled flag, and tempAnimDisable,
 * which blokujAnimacje sets for half a second. While either is on, tile covers are set directly
 * and other views are left still. A shared Random varies the durations, and the flip state
 * alternates slide direction between successive rows. A tile that already shows a bitmap
 * cross-fades through przeniknij; an empty tile gets either a fade or a zoom from depth, chosen by
 * animType.
 */
package pl.dranonia.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import java.util.Random;

import pl.dranonia.xenoamp.XenoAmp;

public class Animatory {

    private static final Random rnd = new Random();
    /**
     * Tension 1.5 makes each animation pass its end value slightly before settling back.
     */
    public static final Interpolator przestrzelonyInterpolator = new OvershootInterpolator(1.5f);
    /**
     * Static, so all rows share it and consecutive calls alternate direction whichever list they
     * come from.
     */
    private static boolean flip = false;
    /**
     * Bound to the Looper of the thread that initialises this class.
     */
    private static final Handler handler = new Handler();
    /**
     * "develop" selects the plain fade for new tiles; any other value, including null, selects the
     * zoom from depth.
     */
    private static String animType;
    private static boolean tempAnimDisable = false;

    public static void setAnimType(String s) {
        animType = s;
        Logger.d("Anim type:"+animType);
    }

    /**
     * Clearing pending callbacks first means repeated calls push the reset back: animations resume
     * 500 ms after the last call.
     */
    public static void blokujAnimacje() {
        tempAnimDisable = true;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tempAnimDisable = false;
            }
        }, 500);
    }

    public static void animujRządekPlaylisty(View v) {
        if (XenoAmp.Companion.getAnimationsDisabled()) {
            return;
        }
        if (tempAnimDisable) {
            return;
        }

        // Each helper receives 400–699 as czas and adds 400 + nextInt(czas), so a row animates for
        // 400–1098 ms; for example czas 500 gives 400–899 ms.
        Animation a = flip ? dajAnimacjęTrackaWLewo(400 + rnd.nextInt(300)) : dajAnimacjęTrackaWPrawo(400 + rnd.nextInt(300));
        flip = !flip;
        v.startAnimation(a);
    }

    public static void animujPojawianieKafla(ImageView v, Bitmap okladka, int position) {
        if (XenoAmp.Companion.getAnimationsDisabled()||tempAnimDisable) {
            v.setImageBitmap(okladka);
        }
        else {
            boolean transiton;
            Drawable d = v.getDrawable();
            // A TransitionDrawable counts too, but przeniknij takes an old bitmap only from a
            // BitmapDrawable, so in that case the new cover is swapped in without a fade.
            transiton = (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()!=null) || d instanceof TransitionDrawable;

            if (transiton) {
                przeniknij(v, okladka);

            }
            else {
                Animation anim;
                if ("develop".equals(animType)) {
                    // Integer division scales the 2000–19999 ms range by speed; for example,
                    // xenoSpeed 3 gives 500–4999 ms.
                    anim = dajAnimacjęPojawiania((2000 + rnd.nextInt(18000))/(XenoAmp.Companion.getXenoSpeed()+1));
                    // The bitmap is set before startAnimation so the animation reveals the new
                    // cover rather than the old one.
                    v.setImageBitmap(okladka);
                }
                else {
                    anim = dajAnimacjęOkładkiZgłębi((2000 + rnd.nextInt(18000))/(XenoAmp.Companion.getXenoSpeed() + 1));
                    v.setImageBitmap(okladka);
                }
                v.startAnimation(anim);
            }

        }
    }

    public void animujPodwieszenie(View v) {
        AnimatorSet set = new AnimatorSet();

        // Pivot sits at the centre of the content area; with width 200 and padding 10 on each
        // side, (180 / 2) + 10 gives 100. The division is on ints, so odd widths round down.
        float środekX = ((v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 2) + v.getPaddingLeft();
        float dupa2 = (v.getHeight() - v.getPaddingBottom());
        set.playTogether(
                ObjectAnimator.ofFloat(v, "pivotX", środekX, środekX, środekX, środekX, środekX),
                ObjectAnimator.ofFloat(v, "pivotY", dupa2, dupa2, dupa2, dupa2, dupa2),
                ObjectAnimator.ofFloat(v, "rotationX", 55, -30, 15, -15, 0));
    }

    private static Animation dajAnimacjęTrackaWLewo(int czas) {
        // Starts a quarter of its own width to the right and slides back to its place,
        // overshooting on arrival.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.25f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0);
        anim.setInterpolator(przestrzelonyInterpolator);

        anim.setDuration(400 + rnd.nextInt(czas));
        return anim;
    }

    private static Animation dajAnimacjęTrackaWPrawo(int czas) {
        // Mirror of the left version: starts a quarter width to the left.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.25f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0);
        anim.setInterpolator(przestrzelonyInterpolator);

        anim.setDuration(400 + rnd.nextInt(czas));
        return anim;
    }

    public static Animation dajAnimacjęPojawiania(int czas) {
        Animation a = new AlphaAnimation(0.0f, 1.0f);
        a.setInterpolator(przestrzelonyInterpolator);
        a.setDuration(czas);
        return a;
    }


    /**
     * With the shared interpolator and duration set on the set, all three children run together.
     * Scale pivots on the top-left corner, so the half-size offset makes the cover appear to grow
     * out of its middle.
     */
    public static AnimationSet dajAnimacjęOkładkiZgłębi(int czas) {
        AnimationSet s = new AnimationSet(true);
        s.setInterpolator(przestrzelonyInterpolator);
        s.setDuration(czas);
        Animation a = new AlphaAnimation(0.0f, 1.0f);
        Animation sc = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);
        Animation tr = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        s.addAnimation(sc);
        s.addAnimation(a);
        s.addAnimation(tr);

        return s;
    }

    /**
     * Reverse of dajAnimacjęOkładkiZgłębi: shrinks to a tenth toward the middle while fading out.
     */
    public static AnimationSet dajAnimacjęWGłąb(int czas) {
        AnimationSet s = new AnimationSet(true);
        s.setInterpolator(przestrzelonyInterpolator);
        s.setDuration(czas);
        Animation a = new AlphaAnimation(1.0f, 0.0f);
        Animation sc = new ScaleAnimation(1f, 0.1f, 1f, 0.1f);
        Animation tr = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
        s.addAnimation(sc);
        s.addAnimation(a);
        s.addAnimation(tr);

        return s;
    }

    /**
     * Starts at double size, shifted up and left by half its size, and settles into place while
     * fading in.
     */
    public static AnimationSet dajAnimacjęZGóry(int czas) {
        AnimationSet s = new AnimationSet(true);
        s.setInterpolator(przestrzelonyInterpolator);
        s.setDuration(czas);
        Animation a = new AlphaAnimation(0.0f, 1.0f);
        Animation sc = new ScaleAnimation(2f, 1f, 2f, 1f);
        Animation tr = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0);
        s.addAnimation(sc);
        s.addAnimation(a);
        s.addAnimation(tr);
        return s;
    }

    /**
     * Null or recycled bitmaps are skipped on both sides. Both usable gives a 1000 ms cross-fade;
     * only the new one gives a direct swap; no usable new bitmap leaves the view unchanged.
     */
    public static void przeniknij(final ImageView v, Bitmap nowa) {
        Bitmap stara = null;
        Bitmap nowaKopia;

        Drawable starz = v.getDrawable();
        if (nowa !=null && !nowa.isRecycled()) {
            nowaKopia = Bitmap.createBitmap(nowa);
        }
        else {
            nowaKopia=null;
        }

        if (starz instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)starz).getBitmap();
            if (b != null && !b.isRecycled()) {
                stara = Bitmap.createBitmap(((BitmapDrawable) starz).getBitmap());
            }
        }

            if (stara!=null && nowaKopia!=null) {
                Drawable drawables[]= new Drawable[2];
                drawables[0]= new BitmapDrawable(XenoAmp.context.getResources(), stara);
                drawables[1]= new BitmapDrawable(XenoAmp.context.getResources(), nowaKopia);
                TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                // Cross-fade makes the old layer fade out while the new one fades in, rather than
                // drawing the new one over an opaque old one.
                transitionDrawable.setCrossFadeEnabled(true);
                v.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(1000);
            }
            else if (nowaKopia !=null) {
                v.setImageDrawable(new BitmapDrawable(XenoAmp.context.getResources(), nowa));
            }
        }

    /**
     * Fades a view in over 400–699 ms unless animations are suppressed.
     */
    public static void animujPojawienie(View cardView_start) {
        if (XenoAmp.Companion.getAnimationsDisabled()||tempAnimDisable) {
            return;
        }
        cardView_start.startAnimation(dajAnimacjęPojawiania(400+rnd.nextInt(300)));
    }
    }
