/*
 * Handles the exit confirmation: it releases the shared static soundPlayer, switches the game view
 * to mode 3, and then finishes the activity.
 */
package app.game2;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final GameView screen;
    public ExitClickListener(GameView gv) {
        screen = gv;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GameView.soundPlayer.release();
        screen.setMode(3);
        screen.activity.finish();
    }
}
