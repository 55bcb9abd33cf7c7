public class TileSheet {
    int originX, originY;
    int frameWidth, frameHeight;
    byte[][] frames;
    boolean showingFirst;
    byte[] target;
    int targetStride;
    boolean flipped;
    
    public TileSheet(int originX, int originY, int frameWidth, int frameHeight, byte[] packed, boolean flipped, byte[] target, int targetStride) {
        this.originX = originX;
        this.originY = originY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.flipped = flipped;
        // showingFirst tracks which frame is in the target; it starts true only when the
        // constructor blits frame 0.
        this.showingFirst = flipped;
        this.target = target;
        this.targetStride = targetStride;
        this.frames = new byte[2][];
        this.frames[0] = new byte[frameWidth * frameHeight];
        
        // Unpack 2bpp indexed data into bytes
        for (int i = 0; i < packed.length; i++) {
            for (int j = 0; j < 8; j += 2) {
                // Each packed byte holds four 2-bit pixels, low bits first, and 3 << j binds
                // before &. packed.length * 4 must fit within frameWidth * frameHeight.
                this.frames[0][(i << 2) + (j >> 1)] = (byte)((packed[i] & 3 << j) >>> j);
            }
        }
        
        // Capture original target region as the second frame
        this.frames[1] = new byte[frameWidth * frameHeight];
        for (int row = 0; row < frameHeight; row++) {
            // This copy is taken before any blit, so frames[1] holds the target's original pixels
            // for restoring.
            System.arraycopy(target, (originY + row) * targetStride + originX, this.frames[1], row * frameWidth, frameWidth);
        }
        
        // If flipped, immediately blit the unpacked frame into the target
        if (flipped) {
            blitFrame(true);
        }
    }
    
    public void blitFrame(boolean swap) {
        showingFirst = swap;
        byte[] src = frames[swap ? 0 : 1];
        for (int row = 0; row < frameHeight; row++) {
            System.arraycopy(src, row * frameWidth, target, (originY + row) * targetStride + originX, frameWidth);
        }
    }
}
