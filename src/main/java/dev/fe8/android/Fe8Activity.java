/*
 * Mirrors a framebuffer rendered by native code onto another attached display through a
 * Presentation, and sends touches made there back to native code. While the activity is started it
 * hears display add, remove and change events and also polls every half second. Each pass asks
 * native code whether a second screen is wanted, picks a display other than the activity's own,
 * and creates, replaces or dismisses the presentation to match. The presentation's view pulls the
 * canvas size and pixels from native code on each animation frame, then draws them letterboxed. A
 * failed show turns the feature off for the rest of this activity instance.
 */
package dev.fe8.android;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

public class Fe8Activity extends SDLActivity implements DisplayManager.DisplayListener {
    private static final String TAG = "fe8";

    /**
     * Polling also catches changes no display event reports, such as the native mode switching on
     * or off.
     */
    private static final long CHECK_INTERVAL_MS = 500L;

    private DisplayManager mDisplayManager;
    private Handler mHandler;

    private SecondScreen mSecondScreen;
    /**
     * Set only when show() throws and never cleared, so secondScreenWanted() stays false for this
     * instance.
     */
    private boolean mSecondScreenBroken;
    /**
     * True from onStart to onStop; it gates both updateSecondScreen() and the re-posting of the
     * poll.
     */
    private boolean mStarted;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler, so listener callbacks and polls run on the UI thread, where the
        // Presentation is shown and dismissed.
        mHandler = new Handler(Looper.getMainLooper());
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        if (mDisplayManager != null && mHandler != null) {
            mDisplayManager.registerDisplayListener(this, mHandler);
            // Runs a first check on the next loop pass and starts the self-rescheduling poll
            // chain.
            mHandler.post(mCheckSecondScreen);
        }
    }

    @Override
    protected void onStop() {
        // Cleared first so that any update reached from here dismisses the screen rather than
        // creating one.
        mStarted = false;
        if (mDisplayManager != null && mHandler != null) {
            mDisplayManager.unregisterDisplayListener(this);
            mHandler.removeCallbacks(mCheckSecondScreen);
        }
        // The presentation is dropped on every stop; the poll posted in onStart rebuilds it.
        dismissSecondScreen();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Does nothing when onStop already cleared mSecondScreen.
        dismissSecondScreen();
        super.onDestroy();
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // The display id is ignored; each event reruns the whole reconciliation from scratch.
        updateSecondScreen();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        updateSecondScreen();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        updateSecondScreen();
    }

    private final Runnable mCheckSecondScreen = new Runnable() {
        @Override
        public void run() {
            updateSecondScreen();
            // Keep polling while the activity is started.
            if (mStarted) {
                // onStop's removeCallbacks breaks this chain; mStarted stops a stray run from
                // re-posting.
                mHandler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    /** Whether native code asks for a second screen; false if unavailable. */
    private boolean secondScreenWanted() {
        if (mSecondScreenBroken || SDLActivity.mBrokenLibraries) {
            return false;
        }
        try {
            // Any nonzero mode means wanted; the link error covers native code that never loaded.
            return nativeSecondScreenMode() != 0;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    private int currentDisplayId() {
        Display disp = null;
        // Activity.getDisplay() exists from API 30; older releases use the window manager's
        // default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            disp = getDisplay();
        } else {
            WindowManager wm = getWindowManager();
            if (wm != null) {
                disp = wm.getDefaultDisplay();
            }
        }
        return disp != null ? disp.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /**
     * Returns the first display other than our own, preferring displays that
     * advertise the PRESENTATION capability, else a public display that isn't off.
     */
    private Display findSecondDisplay() {
        if (mDisplayManager == null) {
            return null;
        }
        // Example: the activity is on display 0 and an HDMI display 2 is in the presentation
        // category, so display 2 is returned by the first loop.
        int currentId = currentDisplayId();
        Display[] presentation =
                mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display disp : presentation) {
            if (disp.getDisplayId() != currentId) {
                return disp;
            }
        }
        for (Display disp : mDisplayManager.getDisplays()) {
            if (disp.getDisplayId() == currentId) {
                continue;
            }
            // The fallback pass skips private displays and displays whose state is off.
            if ((disp.getFlags() & Display.FLAG_PRIVATE) != 0
                    || disp.getState() == Display.STATE_OFF) {
                continue;
            }
            return disp;
        }
        return null;
    }

    private void updateSecondScreen() {
        if (!mStarted || isFinishing()) {
            dismissSecondScreen();
            return;
        }

        // A null target, whether unwanted or absent, leads to dismissal below.
        Display target = secondScreenWanted() ? findSecondDisplay() : null;

        // Example: showing on display 2 while the target is now 3 dismisses here, and the next
        // block creates the screen on 3; the same id leaves it alone.
        if (mSecondScreen != null && (target == null
                || mSecondScreen.getDisplay().getDisplayId() != target.getDisplayId())) {
            dismissSecondScreen();
        }

        if (target != null && mSecondScreen == null) {
            SecondScreen ss = new SecondScreen(this, target);
            try {
                ss.show();
                // Kept only after show() succeeds, so a failed presentation is never stored.
                mSecondScreen = ss;
                Log.v(TAG, "second screen on display " + target.getDisplayId()
                        + " (" + target.getName() + ")");
            } catch (RuntimeException e) {
                // Give up for good rather than retrying every poll.
                Log.w(TAG, "second screen: can't use display " + target.getDisplayId(), e);
                mSecondScreenBroken = true;
            }
        }
    }

    private void dismissSecondScreen() {
        if (mSecondScreen != null) {
            try {
                mSecondScreen.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "second screen: dismiss failed", e);
            }
            // Cleared even when dismiss() threw, so a later pass can create a fresh one.
            mSecondScreen = null;
        }
    }

    // JNI
    static native int nativeSecondScreenMode();
    /**
     * Returns the size packed as width in the high 16 bits and height in the low 16; 0 means no
     * frame.
     */
    static native int nativeSecondScreenCanvas(int w, int h);
    /**
     * Fills a w*h array of ARGB ints; the bitmap is updated only when it returns true.
     */
    static native boolean nativeSecondScreenPixels(int[] out);
    /**
     * Action codes are 0 for down, 1 for move and 2 for up or cancel, in framebuffer pixels.
     */
    static native void nativeSecondScreenTouch(int x, int y, int action);

    private static final class SecondScreen extends Presentation {
        SecondScreen(Context outer, Display display) {
            super(outer, display);
            // Not cancelable, so the back key cannot dismiss it; only dismissSecondScreen() does.
            setCancelable(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getWindow() != null) {
                // Keep the panel lit without taking focus from the main window.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            setContentView(new ScreenView(getContext()));
        }
    }

    /** Blits the native ARGB_8888 framebuffer onto the second display. */
    private static final class ScreenView extends View {
        private final Paint mPaint = new Paint();
        private final Rect mDst = new Rect();
        private Bitmap mBitmap;
        private int[] mPixels;
        private boolean mAttached;

        ScreenView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            // No filtering, so scaled pixels stay sharp nearest-neighbour blocks.
            mPaint.setFilterBitmap(false);
            mPaint.setAntiAlias(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int cmd;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cmd = 0; // dn
                    break;
                case MotionEvent.ACTION_MOVE:
                    cmd = 1; // mv
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cmd = 2; // up
                    break;
                default:
                    // Other actions, such as extra pointers, are consumed without being forwarded.
                    return true;
            }
            // mDst is empty until the first onDraw has run with a bitmap.
            if (mBitmap == null || mDst.width() <= 0 || mDst.height() <= 0) {
                return true;
            }
            // Same letterbox mapping as onDraw(): view coords -> framebuffer px.
            int x = (int) ((event.getX() - mDst.left) * mBitmap.getWidth() / mDst.width());
            int y = (int) ((event.getY() - mDst.top) * mBitmap.getHeight() / mDst.height());
            try {
                nativeSecondScreenTouch(x, y, cmd);
            } catch (UnsatisfiedLinkError e) {
                // ignore
            }
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mAttached = true;
            // Starts the per-frame pull loop; it stops once the view is detached.
            postOnAnimation(mTick);
        }

        @Override
        protected void onDetachedFromWindow() {
            mAttached = false;
            // Drops the pending frame callback; mAttached also guards a tick that is already
            // queued.
            removeCallbacks(mTick);
            super.onDetachedFromWindow();
        }

        private final Runnable mTick = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };

        private void tick() {
            if (!mAttached) {
                return;
            }
            int vw = getWidth();
            int vh = getHeight();
            if (vw > 0 && vh > 0) {
                try {
                    int size = nativeSecondScreenCanvas(vw, vh);
                    if (size != 0) {
                        // Example: size 0x00F000A0 unpacks to w 240 and h 160.
                        int w = size >>> 16;
                        int h = size & 0xFFFF;
                        // The bitmap and pixel buffer are reallocated only when the native size
                        // changes.
                        if (mBitmap == null || mBitmap.getWidth() != w
                                || mBitmap.getHeight() != h) {
                            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            mPixels = new int[w * h];
                        }
                        if (nativeSecondScreenPixels(mPixels)) {
                            mBitmap.setPixels(mPixels, 0, w, 0, 0, w, h);
                            invalidate();
                        }
                    }
                } catch (UnsatisfiedLinkError e) {
                    // Native library not available: keep polling.
                }
            }
            // Re-posted every frame even when the view is unsized, the size is 0 or native calls
            // fail.
            postOnAnimation(mTick);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mBitmap == null) {
                return;
            }
            int vw = getWidth();
            int vh = getHeight();
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            // Letterbox, and prefer integer upscaling for crisper pixels.
            float scale = Math.min((float) vw / bw, (float) vh / bh);
            if (scale >= 1.0f) {
                // Only upscales are floored, e.g. 6.75 becomes 6; a downscale such as 0.5 stays
                // fractional.
                scale = (float) Math.floor(scale);
            }
            int dw = Math.round(bw * scale);
            int dh = Math.round(bh * scale);
            // Centres the scaled image; the leftover margins show the black background.
            mDst.set((vw - dw) / 2, (vh - dh) / 2,
                    (vw - dw) / 2 + dw, (vh - dh) / 2 + dh);
            canvas.drawBitmap(mBitmap, null, mDst, mPaint);
        }
    }
}
