/*
 * Plays music and sound effects with MediaPlayer instances kept in a 20-slot array: slot 0 holds
 * music and slots 1 to 19 are reused in turn for effects. init stores the context and copies the
 * sound table after release has freed every player; a negative table entry silences that sound
 * number. Music is started and stopped on new threads that lock the players array, while the
 * static musicBusy flag makes music requests return until a load finishes or fails. Effects are
 * prepared and started on the caller's thread.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;

public final class SoundPlayer {
    public boolean disabled = false;
    public Context context;
    public int[] soundIds;
    public MediaPlayer[] players = new MediaPlayer[20];
    /**
     * Cleared to 0 by release alongside each freed player.
     */
    public byte[] playerStates = new byte[players.length];
    public boolean looping;
    public int currentMusic;
    public boolean enabled = true;
    /**
     * Next effect slot, cycling through 1..19 so slot 0 stays reserved for music.
     */
    public int nextPlayer = 1;
    /**
     * Static, so one pending music load blocks music requests on every SoundPlayer instance.
     */
    public static int musicBusy;

    public SoundPlayer() {
        soundIds = new int[40];
    }

    /**
     * Copies 40 entries; if the given array is shorter, the copy stops at its end and the
     * exception is swallowed, leaving the rest unchanged. musicBusy is not reset here.
     */
    public final void init(Context context, int[] soundIds) {
        disabled = false;
        this.context = context;
        this.currentMusic = -1;
        this.looping = false;
        this.nextPlayer = 1;
        // Stop and release all players
        release();
        try {
            // Update sound IDs
            for (int i = 0; i < this.soundIds.length; i++) {
                this.soundIds[i] = soundIds[i];
            }
        } catch (Exception e) {
            // Exception ignored
        }
    }

    // Stops and releases every player, as init starts over and as the game exits.
    public final void release() {
        try {
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                    this.players[i].release();
                    this.players[i] = null;
                    this.playerStates[i] = 0;
                }
            }
        } catch (Exception e) {
            // Exception ignored
        }
    }

    public final void playMusic(int soundId, boolean looping) {
        playMusicInternal(soundId, looping, false);
    }

    /**
     * Without force, a request for the track already playing returns so playback is not restarted.
     * If isPlaying throws, the catch drops slot 0 and clears musicBusy so a fresh player is built.
     */
    public final void playMusicInternal(final int soundId, boolean looping, boolean force) {
        if (disabled || !enabled || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            return;
        }
        this.looping = looping;
        if (!force) {
            try {
                if (currentMusic == soundId && players[0] != null && players[0].isPlaying()) {
                    return;
                }
            } catch (Exception e) {
                musicBusy = 0;
                players[0] = null;
            }
        }
        // Requests made during a load are dropped, not queued.
        if (musicBusy > 0) {
            return;
        }
        // Set on the caller's thread before the worker starts, so a call made right after this one
        // already sees it.
        musicBusy = 1;
        currentMusic = soundId;
        new Thread() {
            @Override
            public void run() {
                // Locking players keeps this thread and stopMusic's thread from working on slot 0
                // at the same time.
                synchronized (players) {
                    try {
                        if (players[0] != null) {
                            players[0].stop();
                            Thread.sleep(50);
                            players[0].release();
                            players[0] = null;
                        }
                        players[0] = new MediaPlayer();
                        if (players[0] == null) {
                            musicBusy = 0;
                            return;
                        }
                        Resources resources = context.getResources();
                        // Sounds are consecutive raw resources indexed by sound number
                        AssetFileDescriptor descriptor = resources.openRawResourceFd(2131492864 + currentMusic);
                        if (descriptor == null) {
                            musicBusy = 0;
                            return;
                        }
                        players[0].reset();
                        players[0].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        if (SoundPlayer.this.looping) {
                            players[0].setLooping(true);
                        }
                        // Playback starts only when asynchronous preparation completes; musicBusy
                        // stays set until this listener or the error listener runs.
                        players[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                try {
                                    if (players[0] != null) {
                                        players[0].start();
                                    }
                                    musicBusy = 0;
                                } catch (Exception e) {
                                    musicBusy = 0;
                                }
                            }
                        });
                        players[0].setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                musicBusy = 0;
                                return true;
                            }
                        });
                        players[0].prepareAsync();
                    } catch (Exception e) {
                        musicBusy = 0;
                        players[0] = null;
                    }
                }
            }
        }.start();
    }

    /**
     * The slot's previous player is released even if still sounding, so once all 19 slots are used
     * a new effect cuts off the oldest. On failure nextPlayer does not advance, so the same slot
     * is reused.
     */
    public final void playEffect(int soundId) {
        if (disabled || !enabled || soundId < 0 || soundId >= soundIds.length || soundIds[soundId] < 0) {
            return;
        }
        try {
            // Use next player
            if (players[nextPlayer] != null) {
                players[nextPlayer].release();
                players[nextPlayer] = null;
            }
            players[nextPlayer] = new MediaPlayer();
            Resources resources = context.getResources();
            AssetFileDescriptor descriptor = resources.openRawResourceFd(soundId + 2131492864);
            
            players[nextPlayer].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            players[nextPlayer].prepare();
            players[nextPlayer].start();
            
            descriptor.close();
            nextPlayer++;
            if (nextPlayer >= players.length) {
                nextPlayer = 1; // Skip index 0 (reserved for music)
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when enabled is false; otherwise a new thread stops and releases slot 0 and
     * clears musicBusy, which lets the next playMusic through.
     */
    public final void stopMusic() {
        if (!enabled) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                synchronized (players) {
                    try {
                        if (players[0] != null) {
                            players[0].stop();
                            Thread.sleep(50);
                            players[0].release();
                            players[0] = null;
                        }
                        musicBusy = 0;
                    } catch (Exception e) {
                        // Exception ignored
                    }
                }
            }
        }.start();
    }
}
