import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public final class SoundManager {
    
    // Sound IDs for all game sounds
    public static final int SOUND_COUNT = 24;
    public static final int SOUND_0 = 0;
    public static final int SOUND_1 = 1;
    public static final int SOUND_2 = 2;
    public static final int SOUND_3 = 3;
    public static final int SOUND_4 = 4;
    public static final int SOUND_5 = 5;
    public static final int SOUND_6 = 6;
    public static final int SOUND_7 = 7;
    public static final int SOUND_8 = 8;
    public static final int SOUND_9 = 9;
    public static final int SOUND_10 = 10;
    public static final int SOUND_11 = 11;
    public static final int SOUND_12 = 12;
    public static final int SOUND_13 = 13;
    public static final int SOUND_14 = 14;
    public static final int SOUND_15 = 15;
    public static final int SOUND_16 = 16;
    public static final int SOUND_17 = 17;
    public static final int SOUND_18 = 18;
    public static final int SOUND_19 = 19;
    public static final int SOUND_20 = 20;
    public static final int SOUND_21 = 21;
    public static final int SOUND_22 = 22;
    public static final int SOUND_23 = 23;

    // Byte sizes of each sound in OTT file
    private static final int[] SOUND_LENGTHS = new int[] {
        28, 73, 44, 32, 67, 23, 19, 18, 24, 29, 
        29, 30, 42, 46, 35, 43, 24, 56, 57, 103, 
        74, 67, 21, 35
    };
    
    // Priority levels - higher priority sounds interrupt lower ones
    private static final int[] SOUND_PRIORITIES = new int[] {
        50, 45, 30, 30, 65, 15, 5, 10, 35, 20, 
        40, 40, 60, 55, 40, 40, 40, 40, 40, 10, 
        10, 70, 15, 70
    };
    
    private static Sound[] sounds = new Sound[SOUND_COUNT];
    private static SoundListener soundListener;
    private static int currentPriority = 0;  // Currently playing sound's priority
    
    private SoundManager() {}

    // Loads all sounds from OTT file and creates Sound objects
    public static void load(TaxiGameCanvas canvas) {
        soundListener = new SoundEndListener();
        
        InputStream inputStream = null;
        try {
            // The leading slash resolves /ott from the resource root, not relative to a package.
            inputStream = sounds.getClass().getResourceAsStream("/ott");
            
            for (int i = 0; i < SOUND_COUNT; i++) {
                // Sounds lie back to back in /ott in index order, so each SOUND_LENGTHS entry
                // decides where the next sound is read.
                sounds[i] = new Sound(readBytes(inputStream, SOUND_LENGTHS[i]), Sound.FORMAT_TONE);
                sounds[i].setSoundListener(soundListener);
                // Progress runs upward from 80; sound 12 shows 80 + 240 / 24 = 90.
                canvas.showLoadProgress(80 + i * 20 / SOUND_COUNT);  // Progress from 80 towards 100
            }
        } catch (Exception e) {
            // Silently fail on load error
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        
        // If loading fails partway, the later slots stay null; stopAll skips them and play
        // catches the error.
        System.gc();
    }

    // Priority-based sound playback
    // Only plays if new sound priority >= currently playing sound priority
    public static void play(int soundId) {
        // soundId must index SOUND_PRIORITIES, or this throws outside the try. Equal priority
        // interrupts: a 40 replaces a playing 40 but not a 60.
        if (TaxiGameCanvas.soundOn && SOUND_PRIORITIES[soundId] >= currentPriority) {
            stopAll();  // Stop any currently playing sound
            currentPriority = SOUND_PRIORITIES[soundId];
            
            try {
                sounds[soundId].play(1);  // Play once
            } catch (Exception e) {
                // Ignore playback errors
            }
        }
    }

    // Stops all currently playing sounds
    public static void stopAll() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                try {
                    if (sounds[i] != null) {
                        sounds[i].stop();
                    }
                } catch (Exception e) {
                    // Ignore stop errors
                }
            }
        }
    }

    // Reads up to 'length' bytes from input stream
    private static byte[] readBytes(InputStream inputStream, int length) {
        // Reads until the buffer is full or the stream ends; any bytes past the end stay zero.
        byte[] buffer = new byte[length];
        
        try {
            int filled = 0;
            int count;
            while (filled < length && (count = inputStream.read(buffer, filled, length - filled)) > 0) {
                filled += count;
            }
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    // Package-private: allows SoundEndListener to reset priority
    static int setCurrentPriority(int priority) {
        return currentPriority = priority;
    }
}
