/*
 * Builds randomized animation sets that bring the three track labels (title, album, artist) onto
 * the screen and take them off it. dajSekwencjęWejścia and dajSekwencjęWyjścia draw from the
 * shared Random to choose a composer. Each composer asks trójkaDur for a Trójka, uses its t1, t2
 * and t3 as start delays and its d() as the effect duration, wraps one per-label effect after its
 * delay in a Sequential, and runs all three in a Parallel. The per-label effects are one-line
 * factories over the library's Alpha, Scale, Slide, Rotate3D and ShapeReveal. autoSize is separate
 * and shrinks a string's text size until it fits a view's width.
 */
package pl.dranonia.xenoamp.helper

import android.graphics.Color
import android.graphics.Paint
import android.view.View

import java.util.Random

import pl.dranonia.xenoamp.XenoAmp

import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextBuilder
import su.levenetc.android.textsurface.animations.Alpha
import su.levenetc.android.textsurface.animations.AnimationsSet
import su.levenetc.android.textsurface.animations.Delay
import su.levenetc.android.textsurface.animations.Parallel
import su.levenetc.android.textsurface.animations.Rotate3D
import su.levenetc.android.textsurface.animations.Scale
import su.levenetc.android.textsurface.animations.Sequential
import su.levenetc.android.textsurface.animations.ShapeReveal
import su.levenetc.android.textsurface.animations.SideCut
import su.levenetc.android.textsurface.animations.Slide
import su.levenetc.android.textsurface.animations.TransSurface
import su.levenetc.android.textsurface.contants.Align
import su.levenetc.android.textsurface.contants.Direction
import su.levenetc.android.textsurface.interfaces.ISurfaceAnimation

/**
 * One generator shared by every random choice in this file: the sequence pick, each per-label
 * effect, the delay triple and every dur() call.
 */
var rand = Random()

/**
 * Picks one of twelve entry sequences with equal odds. Draws 0 to 10 map to fixed choreographies,
 * and 11 falls to enterRandom, which picks an effect for each label separately.
 */
fun dajSekwencjęWejścia(title: Text, album: Text, artist: Text): AnimationsSet {
    // The draw happens before the disabled check, so it uses up a value from rand even when its
    // result is thrown away.
    var no: Int = rand.nextInt(12)
    if(XenoAmp.animationsDisabled) {
        // Plain fade-in fallback. Each label gets its own dur(), so the three fades last between
        // 1000 and 1999 each and can end at different times.
        return Parallel(Alpha.show(title, dur()), Alpha.show(album, dur()), Alpha.show(artist, dur()))
    }
    return when (no) {
        0 -> enterTypewriter(title, album, artist)
        1 -> enterOśka(title, album, artist)
        2 -> enterWynużanie(title, album, artist)
        3 -> enterZNieba(title, album, artist)
        4 -> enterZBoków1(title, album, artist)
        5 -> enterZBoków2(title, album, artist)
        6 -> enterGóraDółSrodek(title, album, artist)
        7 -> enterZawiasyDół(title, album, artist)
        8 -> enterZawiasyGóra(title, album, artist)
        9 -> enterZKreseczki(title, album, artist)
        10 -> enterNoże(title, album, artist)
        else -> enterRandom(title, album, artist)
    }
}
/**
 * Picks one of nine exit outcomes. Both 2 and 7 lead to exitDownSeq, so it is chosen with odds
 * 2/9, and 8 goes to exitRandom.
 */
fun dajSekwencjęWyjścia(title: Text, album: Text, artist: Text): AnimationsSet {
    var no: Int = rand.nextInt(9)
    if(XenoAmp.animationsDisabled) {
        // Plain fade-out fallback with an independent dur() for each label, mirroring the entry
        // case.
        return Parallel(Alpha.hide(title, dur()), Alpha.hide(album, dur()), Alpha.hide(artist, dur()))
    }
    return when (no) {
        0 -> exitGłąbGóragłąb(title, album, artist)
        1 -> exitGóraGłąbGóra(title, album, artist)
        2 -> exitDownSeq(title, album, artist)

        3 -> exitCzteryWiatry1(title, album, artist)
        4 -> exitCzteryWiatry2(title, album, artist)
        5 -> exitRozstrzelWDół(title, album, artist)
        6 -> exitRozstrzelWGórę(title, album, artist)
        7 -> exitDownSeq(title, album, artist)
        else -> exitRandom(title, album, artist)
    }
}
/**
 * Each label gets an effect drawn independently by dajLosowąWejścia, and all three use the same
 * d() duration. The artist waits t1, while album and title both wait t2 and so start together. For
 * example, Trójka(0,200,400) starts the artist at once and the other two after 200.
 */
private fun enterRandom(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), dajLosowąWejścia(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),dajLosowąWejścia(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),dajLosowąWejścia(title, truf3jka.d()))

    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Exit mirror of enterRandom: an independent draw from dajLosowąWyjścia for each label, with
 * artist delayed t1 and album and title both delayed t2.
 */
private fun exitRandom(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), dajLosowąWyjścia(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),dajLosowąWyjścia(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),dajLosowąWyjścia(title, truf3jka.d()))

    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * There are no Delay wrappers, so all three hinge rotations start at once. Artist and title use
 * enterZawiasLewy, and the album between them uses enterZawiasPrawy.
 */
private fun enterNoże(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = enterZawiasLewy(artist, truf3jka.d())
    val albumAnim = enterZawiasPrawy(album, truf3jka.d())
    val titleAnim = enterZawiasLewy(title, truf3jka.d())
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Every label gets the same Rotate3D.showFromCenter effect via enterRotX. The artist is delayed by
 * t1, and album and title share t2.
 */
private fun enterZKreseczki(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterRotX(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterRotX(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),enterRotX(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Same enterZawiasDolny hinge for all three labels, with artist at t1 and album and title at t2.
 */
private fun enterZawiasyDół(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterZawiasDolny(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterZawiasDolny(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),enterZawiasDolny(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Same enterZawiasGórny hinge for all three labels, with artist at t1 and album and title at t2.
 */
private fun enterZawiasyGóra(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterZawiasGórny(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterZawiasGórny(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),enterZawiasGórny(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Like enterZKreseczki but through enterRotY. Artist waits t1, and album and title wait t2.
 */
private fun enterOśka(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterRotY(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterRotY(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t2),enterRotY(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Each label here has its own delay, t1, t2 and t3. With Trójka(0,200,400) the artist starts at 0,
 * the album at 200 and the title at 400. With Trójka(100,100,100) all three start together after
 * 100.
 */
private fun enterTypewriter(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterCiecieLewo(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterCiecieLewo(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterCiecieLewo(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Alternates the effects: artist and title shrink away while the album in between grows, each
 * staggered by t1, t2 and t3.
 */
fun exitGłąbGóragłąb(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitshrinkDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitblowDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitshrinkDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Inverse of exitGłąbGóragłąb: artist and title grow to three times their size while the album
 * shrinks.
 */
fun exitGóraGłąbGóra(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitblowDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitshrinkDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitblowDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * All three labels scale up from 0 while fading in, each starting at its own delay t1, t2 or t3.
 */
private fun enterWynużanie(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterShrinkDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterShrinkDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterShrinkDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * All three labels settle from three times their size while fading in, each at its own delay.
 */
private fun enterZNieba(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterBlowDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterBlowDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterBlowDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Alternates slide directions: artist and title use enterLewoDissolve and the album uses
 * enterPrawoDissolve.
 */
private fun enterZBoków1(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterLewoDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterPrawoDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterLewoDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Mirror of enterZBoków1: artist and title use enterPrawoDissolve and the album uses
 * enterLewoDissolve.
 */
private fun enterZBoków2(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterPrawoDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),enterLewoDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterPrawoDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * A second draw from rand happens here. The album gets the shrink or the blow effect with equal
 * odds, while the artist always uses enterGóraDissolve and the title always uses enterDółDissolve.
 */
private fun enterGóraDółSrodek(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), enterGóraDissolve(artist, truf3jka.d()))
    val albumAnim = if(rand.nextInt(2) == 0){
        Sequential(Delay.duration(truf3jka.t2),enterShrinkDissolve(album, truf3jka.d()))
    } else {
        Sequential(Delay.duration(truf3jka.t2),enterBlowDissolve(album, truf3jka.d()))
    }
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),enterDółDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * All three labels shrink away the same way, one after another at t1, t2 and t3.
 */
fun exitDownSeq(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitshrinkDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2), exitshrinkDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3), exitshrinkDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Slide-and-fade exits that alternate: artist and title use exitLewoDissolve and the album uses
 * exitPrawoDissolve.
 */
fun exitCzteryWiatry1(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitLewoDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitPrawoDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitLewoDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Mirror of exitCzteryWiatry1, with exitPrawoDissolve on artist and title and exitLewoDissolve on
 * the album.
 */
fun exitCzteryWiatry2(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitPrawoDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitLewoDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitPrawoDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * The artist slides and shrinks via exitGóraShrDissolve, the album only shrinks, and the title
 * slides and shrinks via exitDółShrDissolve.
 */
fun exitRozstrzelWDół(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitGóraShrDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitshrinkDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitDółShrDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Blow-up version of exitRozstrzelWDół: every label grows to three times its size as it fades, and
 * the outer two also slide.
 */
fun exitRozstrzelWGórę(title: Text, album: Text, artist: Text): AnimationsSet {
    val truf3jka = trójkaDur()
    val artistAnim = Sequential(Delay.duration(truf3jka.t1), exitGóraBlowDissolve(artist, truf3jka.d()))
    val albumAnim = Sequential(Delay.duration(truf3jka.t2),exitblowDissolve(album, truf3jka.d()))
    val titleAnim = Sequential(Delay.duration(truf3jka.t3),exitDółBlowDissolve(title, truf3jka.d()))
    return Parallel(artistAnim, albumAnim, titleAnim)
}
/**
 * Uniform choice among fourteen single-label entry effects, where a draw of 13 lands in else.
 * enterRandom calls this once per label, so the three labels can enter differently.
 */
fun dajLosowąWejścia(co: Text, duration: Int): ISurfaceAnimation {
    val losujNa = rand.nextInt(14)
    return when (losujNa) {
        0 -> enterCiecieLewo(co, duration)
        1 -> enterCieciePrawo(co, duration)
        2 -> enterRotX(co, duration)
        3 -> enterRotY(co, duration)
        4 -> enterZawiasGórny(co, duration)
        5 -> enterZawiasDolny(co, duration)
        6 -> enterZawiasLewy(co, duration)
        7 -> enterZawiasPrawy(co, duration)
        8 -> enterShrinkDissolve(co, duration)
        9 -> enterBlowDissolve(co, duration)
        10 -> enterLewoDissolve(co, duration)
        11 -> enterPrawoDissolve(co, duration)
        12 -> enterGóraDissolve(co, duration)
        else -> enterDółDissolve(co, duration)
    }
}
/**
 * Uniform choice among fourteen single-label exit effects, where 13 lands in else. exitRandom
 * calls this once per label.
 */
fun dajLosowąWyjścia(co: Text, duration: Int): ISurfaceAnimation {
    val losujNa = rand.nextInt(14)
    return when (losujNa) {
        0 -> exitLewoShrDissolve(co, duration)
        1 -> exitPrawoShrDissolve(co, duration)
        2 -> exitLewoBlowDissolve(co, duration)
        3 -> exitPrawoBlowDissolve(co, duration)
        4 -> exitGóraShrDissolve(co, duration)
        5 -> exitDółShrDissolve(co, duration)
        6 -> exitGóraBlowDissolve(co, duration)
        7 -> exitDółBlowDissolve(co, duration)
        8 -> exitLewoDissolve(co, duration)
        9 -> exitPrawoDissolve(co, duration)
        10 -> exitGóraDissolve(co, duration)
        11 -> exitDółDissolve(co, duration)
        12 -> exitshrinkDissolve(co, duration)
        else -> exitblowDissolve(co, duration)
    }
}
/**
 * The two ShapeReveal entries differ only in the argument given to SideCut.show. Both pass false
 * as the last argument to ShapeReveal.create.
 */
fun enterCiecieLewo(co: Text, duration: Int)= ShapeReveal.create(co, duration, SideCut.show(1), false)
fun enterCieciePrawo(co: Text, duration: Int)= ShapeReveal.create(co, duration, SideCut.show(2), false)
/**
 * dir defaults to Direction.CLOCK. enterRotX and enterRotY differ only in the last argument passed
 * to Rotate3D.showFromCenter.
 */
fun enterRotX(co: Text, duration: Int, dir: Int = Direction.CLOCK) = Rotate3D.showFromCenter(co, duration, dir, 1)
fun enterRotY(co: Text, duration: Int, dir: Int = Direction.CLOCK) = Rotate3D.showFromCenter(co, duration, dir, 2)
/**
 * The four hinge entries share Rotate3D.showFromSide and differ only in its third argument.
 */
fun enterZawiasGórny(co: Text, duration: Int) = Rotate3D.showFromSide(co, duration, 1)
fun enterZawiasDolny(co: Text, duration: Int) = Rotate3D.showFromSide(co, duration, 2)
fun enterZawiasLewy(co: Text, duration: Int) = Rotate3D.showFromSide(co, duration, 4)
fun enterZawiasPrawy(co: Text, duration: Int) = Rotate3D.showFromSide(co, duration, 16)

/**
 * Scales from 0 to 1 while fading in over the same duration, so size and opacity finish together.
 */
fun enterShrinkDissolve(co: Text, duration: Int): Parallel {
     val sizzz = Scale(co, duration, 0f, 1f, 2)
    return Parallel(sizzz, Alpha.show(co, duration))
}
/**
 * Starts at three times the size and settles to 1 while fading in.
 */
fun enterBlowDissolve(co: Text, duration: Int): Parallel {
    val sizzz = Scale(co, duration, 3f, 1f, 2)
    return Parallel(sizzz, Alpha.show(co, duration))
}
/**
 * Slide plus fade-in. These four functions differ only in the argument given to Slide.showFrom.
 */
fun enterLewoDissolve(co: Text, duration: Int)  = Parallel(Slide.showFrom(1, co, duration), Alpha.show(co, duration))
fun enterPrawoDissolve(co: Text, duration: Int) = Parallel(Slide.showFrom(2, co, duration), Alpha.show(co, duration))
fun enterGóraDissolve(co: Text, duration: Int) = Parallel(Slide.showFrom(4, co, duration), Alpha.show(co, duration))
fun enterDółDissolve(co: Text, duration: Int) = Parallel(Slide.showFrom(16, co, duration), Alpha.show(co, duration))
/**
 * Exits that combine a slide, a scale and a fade, all over the same duration. The Shr variants
 * scale from 1 to 0 and the Blow variants from 1 to 3. The last Scale argument is 32 here but 2 in
 * exitGóraBlowDissolve and exitDółBlowDissolve.
 */
fun exitLewoShrDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(1, co, duration), Scale(co, duration, 1f, 0f, 32), Alpha.hide(co, duration))
fun exitPrawoShrDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(2, co, duration), Scale(co, duration, 1f, 0f, 32), Alpha.hide(co, duration))
fun exitLewoBlowDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(1, co, duration), Scale(co, duration, 1f, 3f, 32), Alpha.hide(co, duration))
fun exitPrawoBlowDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(2, co, duration), Scale(co, duration, 1f, 3f, 32), Alpha.hide(co, duration))
fun exitGóraShrDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(4, co, duration), Scale(co, duration, 1f, 0f, 32), Alpha.hide(co, duration))
fun exitDółShrDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(16, co, duration), Scale(co, duration, 1f, 0f, 32), Alpha.hide(co, duration))
fun exitGóraBlowDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(4, co, duration), Scale(co, duration, 1f, 3f, 2), Alpha.hide(co, duration))
fun exitDółBlowDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(16, co, duration), Scale(co, duration, 1f, 3f, 2), Alpha.hide(co, duration))
/**
 * Slide plus fade-out with no scaling. The four functions differ only in the argument given to
 * Slide.hideFrom.
 */
fun exitLewoDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(1, co, duration), Alpha.hide(co, duration))
fun exitPrawoDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(2, co, duration), Alpha.hide(co, duration))
fun exitGóraDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(4, co, duration), Alpha.hide(co, duration))
fun exitDółDissolve(co: Text, duration: Int) = Parallel(Slide.hideFrom(16, co, duration), Alpha.hide(co, duration))
/**
 * Scale plus fade-out with no slide: shrinking to 0, or growing to three times the size in
 * exitblowDissolve.
 */
fun exitshrinkDissolve(co: Text, duration: Int) = Parallel(Scale(co, duration, 1f, 0f, 2), Alpha.hide(co, duration))
fun exitblowDissolve(co: Text, duration: Int) = Parallel(Scale(co, duration, 1f, 3f, 2), Alpha.hide(co, duration))

/**
 * Hide counterparts of the SideCut reveals, built through SideCut.hide instead of SideCut.show.
 */
fun exitCiecieLewo(co: Text, duration: Int) = ShapeReveal.create(co, duration, SideCut.hide(1), false)
fun exitCieciePrawo(co: Text, duration: Int) = ShapeReveal.create(co, duration, SideCut.hide(2), false)
/**
 * Fade-out only, with no movement or scaling.
 */
fun disappear(co: Text, duration: Int) = Alpha.hide(co, duration)
/**
 * Runs a TransSurface on the album text with its own dur() alongside the given animation. The two
 * durations are independent, so they can end at different times.
 */
fun animAndUp(album: Text, animation: ISurfaceAnimation): AnimationsSet {
    return Parallel(TransSurface(dur(), album, 32), animation)
}
/**
 * Wraps a single animation in a Parallel so it can be returned where an AnimationsSet is expected.
 */
fun anim(animation: ISurfaceAnimation): AnimationsSet {
    return Parallel(animation)
}

// Shrinks the text size until the text fits the view width (200 if the view has no width yet)
fun autoSize(tekst: String, paint: Paint, widok: View): Int {
    // Starts from the paint's current size. This value is only ever reduced below.
    var rozsunSize = paint.textSize
    // Builds a probe Text with alpha 0 only to measure its width. It is rebuilt after every size
    // change.
    var sprawdzenie = TextBuilder.create(tekst)
            .setPaint(paint)
            .setSize(rozsunSize)
            .setAlpha(0)
            .setColor(Color.WHITE)
            .setPosition(Align.SURFACE_CENTER)
            .build()

    // A width of 0 falls back to 200.
    val maxW = if(widok.width != 0) widok.width else 200
    // Repeats until the measured width fits. Text that already fits skips the loop and keeps the
    // paint's size.
    while(sprawdzenie.width > maxW) {
        // Proportional shrink. A width of 300 against maxW 200 multiplies the size by 2/3, turning
        // 40 into about 26.7. The loop then remeasures in case the width does not scale exactly.
        rozsunSize *= (maxW / sprawdzenie.width.toFloat())
        sprawdzenie = TextBuilder.create(tekst)
                .setPaint(paint)
                .setSize(rozsunSize)
                .setAlpha(0)
                .setColor(Color.WHITE)
                .setPosition(Align.SURFACE_CENTER)
                .build()
    }

    // Truncates toward zero, so 26.7 becomes 26.
    return rozsunSize.toInt()
}

/**
 * Returns a duration from 1000 to 1999 inclusive.
 */
fun dur() = rand.nextInt(1000) + 1000
/**
 * Each of three delay patterns comes with odds 1/3: all 100, three independent dur() values, or
 * staggered 0, 200 and 400.
 */
fun trójkaDur(): Trójka{
    val propozycja = rand.nextInt(3)

    when(propozycja) {
        0 -> return Trójka(100,100,100)
        // Three separate draws, so the delays are unordered and any label can start first.
        1 -> return Trójka(dur(),dur(),dur())
        else -> return Trójka(0,200,400)
    }
}
