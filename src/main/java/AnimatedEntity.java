/*
 * Wraps an ImageSprite placed at the given position and passes every state query and change to it.
 * The active field keeps only the constructor's value, while isActive and getState read the
 * sprite, which may have switched itself off after a scheduled reset.
 */
import javax.microedition.lcdui.Image;

public class AnimatedEntity {
    
    Image image;
    int x, y;
    boolean active;
    ImageSprite sprite;
    
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
    public static final int STATE_BLINK = 2;
        
    public AnimatedEntity(Image image, int x, int y, boolean active) {
        this.x = x;
        this.y = y;
        this.active = active;
        this.image = image;
        
        this.sprite = new ImageSprite(image);
        this.sprite.setPosition(x, y);
        // The boolean maps only to STATE_ON or STATE_OFF, so STATE_BLINK can be set only through
        // setState.
        this.setState(active ? STATE_ON : STATE_OFF);
    }
    
    public void setState(int state) {
        this.sprite.setState(state);
    }
    
    public void setActive(boolean active) {
        this.sprite.setActive(active);
    }
    
    public boolean isActive() {
        return this.sprite.isActive();
    }
    
    public int getState() {
        return this.sprite.getState();
    }
    
    /**
     * The delay counts frames of TaxiGameCanvas.frameCount, after which the sprite reports
     * STATE_OFF.
     */
    public void scheduleReset(int delay) {
        this.sprite.scheduleReset(delay);
    }
}
