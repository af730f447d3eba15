/*
 * Stand-in for SDL's Android activity, which no registry here serves and whose native side can't
 * run on this machine. It holds only what Fe8Activity uses: the library list and the loading of
 * those libraries on create.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    /** Set when one of getLibraries() could not be loaded. */
    public static boolean mBrokenLibraries;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        // Only the libraries are loaded here; SDL's own onCreate also builds its view and native
        // side and, when a load fails, tells the user and does not start the game.
        try {
            for (String lib : getLibraries()) {
                System.loadLibrary(lib);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e("SDL", "can't load native libraries", e);
            mBrokenLibraries = true;
        }
    }
}
