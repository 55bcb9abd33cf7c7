/**
 * A rectangle and exit point stored as fixed point, shifted left 10 bits to 1024 units per pixel,
 * while the exit velocities stay unscaled. contains tests a fixed-point point against the
 * half-open rectangle and stores each hit's wall-clock time in lastHitTime, which starts at -1.
 */
public class HitZone {
    int x, y, width, height;
    int exitX, exitY;
    int exitVelX, exitVelY;
    long lastHitTime;
    
    public HitZone(int x, int y, int width, int height, int exitX, int exitY, int exitVelX, int exitVelY) {
        this.x = x << 10;
        this.y = y << 10;
        this.width = width << 10;
        this.height = height << 10;
        this.exitX = exitX << 10;
        this.exitY = exitY << 10;
        this.exitVelX = exitVelX;
        this.exitVelY = exitVelY;
        this.lastHitTime = -1;
    }
    
    boolean contains(int pointX, int pointY) {
        if (pointX >= x && pointY >= y && pointX < x + width && pointY < y + height) {
            this.lastHitTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
