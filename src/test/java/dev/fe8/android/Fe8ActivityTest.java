/*
 * Drives Fe8Activity under Robolectric with a paused choreographer, adds and removes simulated
 * displays and flips the fe8.secondScreenMode system property, then checks which display the
 * latest Presentation shows on, what its content view draws and how a touch reaches a later frame.
 * setUp sets mode 1 before the activity is fully set up, so every test starts with a second screen
 * allowed. Helpers advance the main looper either by whole choreographer frames, which display
 * changes need, or by milliseconds, which the activity's periodic poll needs.
 */
package dev.fe8.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** Runs Fe8Activity on the stand-in SDLActivity and the stand-in game library "main". */
@RunWith(RobolectricTestRunner.class)
public class Fe8ActivityTest {
    /**
     * System property read by the activity: "1" lets the game show on a second display and "0"
     * hides it, as the poll test shows.
     */
    private static final String MODE = "fe8.secondScreenMode";
    /**
     * Resource qualifiers for a 1920x1080 dp display; at Robolectric's default density a dp is one
     * pixel, which the letterbox pixel positions rely on.
     */
    private static final String FULL_HD = "w1920dp-h1080dp";
    /** The stand-in game's plain frame colour. */
    private static final int FRAME_COLOR = 0xFF204080;

    private ActivityController<Fe8Activity> controller;

    @Before
    public void setUp() {
        // ScreenView reposts itself every frame, so an unpaused choreographer never lets idle() end.
        ShadowChoreographer.setPaused(true);
        // Set before setup() so the activity's first check already sees mode 1.
        System.setProperty(MODE, "1");
        controller = Robolectric.buildActivity(Fe8Activity.class).setup();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void frame() {
        // With the choreographer paused, advancing by one frame delay runs one round of posted
        // frame callbacks.
        shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Enough frames to show, lay out and fill a new presentation. */
    private static void frames() {
        frame();
        frame();
        frame();
    }

    /** The id of the display that the presentation shows on, or -1 while none shows. */
    private static int shownOn() {
        // The latest dialog may be an older, dismissed presentation, so isShowing decides between
        // its display id and -1.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((Presentation) dialog).getDisplay().getDisplayId() : -1;
    }

    private static View screenView() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Relies on the presentation holding the screen view as its only content child.
        return content.getChildAt(0);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the view must have been laid out by
        // earlier frames.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; that is enough for the game to mark the touched pixel.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static Display display(int id) {
        // The real Display object lets shadowOf change its flags and state after it is added.
        return DisplayManagerGlobal.getInstance().getRealDisplay(id);
    }

    @Test
    public void launchLoadsTheLibrariesAndShowsTheGameOnAnotherDisplay() {
        assertTrue(controller.get().isResumed());
        assertEquals("fe8", controller.get().getString(R.string.app_name));
        assertFalse(SDLActivity.mBrokenLibraries);
        // The display arrives after launch, so the activity must react to the display event and
        // not only to what it saw at start.
        int id = ShadowDisplayManager.addDisplay(FULL_HD);
        frames();
        assertEquals(id, shownOn());
    }

    @Test
    public void presentationFollowsItsTargetAndIsDismissed() {
        int plain = ShadowDisplayManager.addDisplay(FULL_HD);
        int external = ShadowDisplayManager.addDisplay(FULL_HD, 2);
        frames();
        assertEquals("a PRESENTATION display is preferred", external, shownOn());
        // Removing the target moves the presentation to the display that is left.
        ShadowDisplayManager.removeDisplay(external);
        frames();
        assertEquals(plain, shownOn());
        // No display event tells of the mode: the poll sees it.
        System.setProperty(MODE, "0");
        idle(500);
        assertEquals(-1, shownOn());
        System.setProperty(MODE, "1");
        idle(500);
        assertEquals(plain, shownOn());
        controller.pause().stop();
        assertEquals(-1, shownOn());
        // A late display callback while stopped shows nothing.
        controller.get().onDisplayAdded(plain);
        idle(500);
        assertEquals(-1, shownOn());
    }

    @Test
    public void privateOrOffDisplaysAndBrokenLibrariesShowNothing() {
        // A display's flags are fixed once the activity has seen it: they are set before.
        int privateId = ShadowDisplayManager.addDisplay(FULL_HD);
        // A private display is never chosen, so nothing shows even though it is on.
        shadowOf(display(privateId)).setFlags(Display.FLAG_PRIVATE);
        int off = ShadowDisplayManager.addDisplay(FULL_HD);
        shadowOf(display(off)).setState(Display.STATE_OFF);
        frames();
        assertEquals(-1, shownOn());
        shadowOf(display(off)).setState(Display.STATE_ON);
        idle(500);
        // Turning the display on is picked up by the poll without any display event.
        assertEquals(off, shownOn());
        // Broken libraries set after launch also take the presentation down at the next poll.
        SDLActivity.mBrokenLibraries = true;
        idle(500);
        assertEquals(-1, shownOn());
    }

    @Test
    public void frameIsDrawnLetterboxedByAWholeFactorOrShrunk() {
        int id = ShadowDisplayManager.addDisplay(FULL_HD);
        frames();
        // 240x160 on 1920x1080: 6x, 1440x960 at (240, 60), black around it.
        Bitmap drawn = draw(screenView());
        assertEquals(Color.BLACK, drawn.getPixel(239, 60));
        assertEquals(FRAME_COLOR, drawn.getPixel(240, 60));
        assertEquals(FRAME_COLOR, drawn.getPixel(1679, 1019));
        assertEquals(Color.BLACK, drawn.getPixel(1680, 1019));
        assertEquals(Color.BLACK, drawn.getPixel(1679, 1020));
        // A view smaller than the frame keeps the fractional scale: 150x100 at (25, 0).
        ShadowDisplayManager.addDisplay("w200dp-h100dp");
        ShadowDisplayManager.removeDisplay(id);
        frames();
        drawn = draw(screenView());
        assertEquals(Color.BLACK, drawn.getPixel(24, 50));
        assertEquals(FRAME_COLOR, drawn.getPixel(25, 0));
        assertEquals(FRAME_COLOR, drawn.getPixel(174, 99));
        assertEquals(Color.BLACK, drawn.getPixel(175, 50));
    }

    @Test
    public void touchInsideTheLetterboxShowsInTheGamesNextFrame() {
        ShadowDisplayManager.addDisplay(FULL_HD);
        // One frame shows the presentation but does not draw it yet.
        frame();
        View view = screenView();
        // Frame pixel (5, 7) is drawn at 6x from (270, 102). Before the first draw it is dropped.
        touch(view, 273, 105);
        frames();
        assertEquals(FRAME_COLOR, draw(view).getPixel(273, 105));
        touch(view, 273, 105);
        frames();
        Bitmap drawn = draw(view);
        // Only the touched frame pixel turns white; (276, 105) belongs to frame pixel (6, 7) and
        // keeps the frame colour.
        assertEquals(Color.WHITE, drawn.getPixel(273, 105));
        assertEquals(FRAME_COLOR, drawn.getPixel(276, 105));
    }
}
