/*
 * Holds an image, a position and an integer state. A scheduled reset is checked against
 * TaxiGameCanvas.frameCount only when isActive or getState is called, so the state field keeps its
 * old value until it is next read.
 */
import javax.microedition.lcdui.Image;

// Wrapper for sprite with active/on/off state
public class ImageSprite {
    private int x, y;
    private Image image;
    int state;
    /**
     * -1 means no reset is pending, and 0 means a reset has fired. Both fail the resetTime > 0
     * test.
     */
    private int resetTime = -1;
    
    public ImageSprite(Image image) {
        this.image = image;
        setPosition(0, 0);
        setActive(true);
    }
    
    public void setActive(boolean active) {
        setState(active ? AnimatedEntity.STATE_ON : AnimatedEntity.STATE_OFF);
    }
    
    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }
    
    public Image getImage() {
        return image;
    }
    
    public int getX() { return x; }
    public int getY() { return y; }
    
    public void scheduleReset(int delay) {
        // For example, at frame 100 with a delay of 5, resetTime becomes 105, and the first read
        // at frame 106 or later turns the state off.
        resetTime = TaxiGameCanvas.frameCount + delay;
    }
    
    public boolean isActive() {
        if (resetTime > 0 && TaxiGameCanvas.frameCount > resetTime) {
            resetTime = 0;
            setState(AnimatedEntity.STATE_OFF);
        }
        // STATE_BLINK counts as not active here.
        return state == AnimatedEntity.STATE_ON;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public int getState() {
        if (resetTime > 0 && TaxiGameCanvas.frameCount > resetTime) {
            resetTime = 0;
            setState(AnimatedEntity.STATE_OFF);
        }
        return state;
    }
}
