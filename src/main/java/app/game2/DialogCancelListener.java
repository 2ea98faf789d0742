package app.game2;

import android.content.DialogInterface;

/**
 * Cancelling the dialog returns the view to mode 2.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final GameView screen;
    public DialogCancelListener(GameView gv) {
        screen = gv;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The ad shown with the exit question is taken away again.
        new BannerFadeThread(screen.adManager).start();
        screen.setMode(2);
    }
}
