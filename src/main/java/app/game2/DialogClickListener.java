package app.game2;

import android.content.DialogInterface;

/**
 * Any button press returns the view to mode 2, whatever which is.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final GameView screen;
    public DialogClickListener(GameView gv) {
        screen = gv;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ad shown with the exit question is taken away again.
        new BannerFadeThread(screen.adManager).start();
        screen.setMode(2);
    }
}
