/*
 * A thread whose run does nothing, so it ends immediately after start.
 */
package app.game2;

public final class IdleThread extends Thread {
    @Override
    public void run() {
    }
}
