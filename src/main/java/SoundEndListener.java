import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

class SoundEndListener implements SoundListener {
    // Resets priority to 0 when a sound finishes playing
    // This allows new sounds to play after current one ends
    public void soundStateChanged(Sound sound, int state) {
        if (state == Sound.SOUND_STOPPED) {
            // Every listed priority is above 0, so any next sound may then play.
            SoundManager.setCurrentPriority(0);
        }
    }
}
