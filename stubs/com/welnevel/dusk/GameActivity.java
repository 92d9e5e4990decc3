package com.welnevel.dusk;

import android.app.Activity;

import org.lorvolin.dusk.Entry;

/**
 * A stand-in for the game's activity, which is not part of this source: like the game, it calls
 * Entry.onResumed on each resume, and does no more.
 */
public class GameActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        Entry.onResumed(this);
    }
}
