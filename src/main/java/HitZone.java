public class HitZone {
    int x, y, width, height;
    int padX, padY;
    int type, flags;
    long lastHitTime;
    
    public HitZone(int x, int y, int width, int height, int padX, int padY, int type, int flags) {
        // Geometry is stored as fixed point, 1024 units per pixel, so x = 3 becomes 3072.
        this.x = x << 10;
        this.y = y << 10;
        this.width = width << 10;
        this.height = height << 10;
        this.padX = padX << 10;
        this.padY = padY << 10;
        this.type = type;
        this.flags = flags;
        this.lastHitTime = -1;
    }
    
    boolean contains(int pointX, int pointY) {
        // Points must use the same units; the right and bottom edges are excluded.
        if (pointX >= x && pointY >= y && pointX < x + width && pointY < y + height) {
            this.lastHitTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
