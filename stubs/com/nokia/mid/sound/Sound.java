/*
 * Stand-in for the phone's com.nokia.mid.sound.Sound tone player: silent, it decodes no tones.
 * A tune plays for a time that follows its data's length, or until stop(), and at each end its
 * listener hears SOUND_STOPPED.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private static final int MILLIS_PER_BYTE = 20;

    private final int length;
    private SoundListener listener;
    private Thread player;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public synchronized void play(final int loops) {
        stop();
        player = new Thread() {
            public void run() {
                try {
                    Thread.sleep((long) length * MILLIS_PER_BYTE * loops);
                } catch (InterruptedException e) {
                    return;
                }
                end(this);
            }
        };
        player.start();
    }

    public synchronized void stop() {
        if (player != null) {
            player.interrupt();
            end(player);
        }
    }

    private synchronized void end(Thread which) {
        if (player == which) {
            player = null;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
