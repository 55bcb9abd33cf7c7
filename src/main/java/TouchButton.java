/**
 * A touch rectangle in fixed point (1024 units per pixel) that carries an AnimatedEntity and a
 * TileSheet, plus an id and value that default to 0. tryPress latches: it returns true only for a
 * point inside when the previous call found none, and it records frameCount in pressTime, which
 * starts at -100000. Repeated inside points return false, any point outside clears the latch, and
 * its last two parameters are not read.
 */
public class TouchButton {
    int x;
    int y;
    int width;
    int height;
    AnimatedEntity sprite;
    TileSheet tiles;
    int pressTime;
    int id;
    int value;
    boolean pressed;
    
    public TouchButton(int x, int y, int width, int height, AnimatedEntity sprite, TileSheet tiles) {
        this.pressTime = -100000;
        this.pressed = false;
        this.x = x << 10;  // Convert to fixed-point (1024 units per pixel)
        this.y = y << 10;
        this.width = width << 10;
        this.height = height << 10;
        this.sprite = sprite;
        this.tiles = tiles;
        this.id = 0;
        this.value = 0;
    }
    
    public TouchButton(int x, int y, int width, int height, AnimatedEntity sprite, TileSheet tiles, int id, int value) {
        this(x, y, width, height, sprite, tiles);  // Call primary constructor
        this.id = id;
        this.value = value;
    }
    
    boolean tryPress(int pointX, int pointY, int unusedParam1, int unusedParam2) {
        if (pointX >= this.x && pointY >= this.y && pointX < this.x + this.width && pointY < this.y + this.height) {
            if (this.pressed) {
                return false;
            }
            this.pressTime = TaxiGameCanvas.frameCount;
            this.pressed = true;
            return true;
        }
        this.pressed = false;
        return false;
    }
}
