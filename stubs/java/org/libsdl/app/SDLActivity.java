/*
 * Stand-in for SDL's Android activity, which no registry serves and which needs SDL's native
 * libraries. It does only what GalradorActivity asks of it: onCreate loads the native library,
 * lays an empty RelativeLayout as mLayout and content view, and hands getArguments() to the native
 * stand-in's main entry, as SDL starts the game with that command line.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected RelativeLayout mLayout;

    public void loadLibraries() {
        System.loadLibrary("main");
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        nativeRunMain(getArguments());
    }

    private static native void nativeRunMain(String[] arguments);
}
