import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable, word-wrapped text screen laid out for a fixed 128 by 128 area.
 */
class TextViewer extends FullCanvas {
    
    private String title;
    private Vector lines = new Vector();
    private Command command = null;
    private CommandListener commandListener = null;
    private int scrollPos = 0;
    
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight = font.getHeight();
    private int screenWidth = 128;
    private int screenHeight = 128;
    private int visibleLines;
    
    public TextViewer(String title) {
        this.title = title;
        // This is the height minus the title bar, the command bar and three 6-pixel gaps; a
        // lineHeight of 12 gives 86 / 12 = 7 lines.
        visibleLines = (screenHeight - 6 - lineHeight - 6 - lineHeight - 6) / lineHeight;
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM2:
        case -1: // up arrow
            if (scrollPos > 0) {
                scrollPos--;
                repaint();
            }
            break;
        case Canvas.KEY_NUM8:
        case -2: // down arrow
            // scrollPos can reach lines.size() - visibleLines + 1, so the last page ends with one
            // blank row.
            if (scrollPos+visibleLines-1 < lines.size()) {
                scrollPos++;
                repaint();
            }
            break;
        case -7: // right soft key
            if (commandListener != null && command != null) {
                commandListener.commandAction(command, this);
            }
            break;
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setColor(0xff9f00);
        g.fillRect(1, 1, 126, 13);
        g.fillRect(1, 114, 126, 13);
        g.setColor(0x000000);
        g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);
        
        if (command != null) {
            g.drawString(command.getLabel(), screenWidth-3, screenHeight-3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        
        // Draw scrollbar background (frame with grips at top and bottom)
        g.setColor(0xff9f00);
        g.fillRect(118, 15, 9, 98);
        g.setColor(0x000000);
        // Top grip
        g.drawLine(120, 20, 122, 18);
        g.drawLine(122, 18, 124, 20);
        g.drawLine(118, 24, 126, 24);
        // Bottom grip
        g.drawLine(118, 103, 126, 103);
        g.drawLine(120, 107, 122, 109);
        g.drawLine(122, 109, 124, 107);

        // Draw scrollbar thumb (proportional to visible portion)
        int trackHeight = 76; // total track height
        // lines.size() is a divisor here, so setText must run before painting. With 20 lines and 7
        // visible the thumb is 26 pixels, and it is never under 23.
        int thumbHeight = Math.max(23, visibleLines * trackHeight / (lines.size()));
        int thumbTop = 0;
        if (thumbHeight < trackHeight) {
            // This divides by the number of scroll positions, so at the down-key limit the thumb
            // sits on the track bottom. The guard also keeps the divisor above zero.
            thumbTop = scrollPos * (trackHeight - thumbHeight) / (lines.size() - visibleLines + 1);
        }
        // Black out the track above and below the thumb
        g.fillRect(119, 26, 7, thumbTop);
        g.fillRect(119, 26 + thumbTop + thumbHeight, 7, trackHeight - thumbHeight - thumbTop);

        // Draw text
        g.setColor(0xff9f00);
        int y = 6 + lineHeight + 3;
        for (int i = scrollPos; i < scrollPos+visibleLines; i++) {
            if (i < lines.size()) {
                g.drawString((String)lines.elementAt(i), 3, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
    }
    
    public void setText(String text) {
        wrapText(text);
    }
    
    public void addCommand(Command command) {
        this.command = command;
    }
    
    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }
    
    /**
     * This always ends with a final line, even for empty text, and never clears earlier lines, so
     * calling setText again appends.
     */
    private void wrapText(String fullText) {
        int maxWidth = screenWidth - 15; // keep clear of the scrollbar
        int lastSplitIndex = -1;
        int charIndex = 0;
        int lastWordIndex = -1;
        
        while(charIndex <= fullText.length()) {
            // The end of the text is measured as a separator too.
            char c = charIndex < fullText.length() ? fullText.charAt(charIndex) : ' ';
            // A line is measured only at a separator; once it overflows, it is cut at the previous
            // separator, which is dropped. A first word wider than the line has none and stays whole.
            if ((c == ' ' || c == '\n') && lastWordIndex + 1 < charIndex) {
                // Check if line width exceeds max
                int lineWidth = font.stringWidth(fullText.substring(lastWordIndex + 1, charIndex));
                if (lineWidth > maxWidth && lastSplitIndex > lastWordIndex) {
                    lines.addElement(fullText.substring(lastWordIndex + 1, lastSplitIndex));
                    lastWordIndex = lastSplitIndex;
                }
                
                // Handle newline character
                if (c == '\n') {
                    // A newline right after another adds no empty line, because the segment must
                    // be non-empty.
                    lines.addElement(fullText.substring(lastWordIndex + 1, charIndex));
                    lastWordIndex = charIndex;
                }
                lastSplitIndex = charIndex;
            }
            charIndex++;
        }
        
        // Add remaining text
        lines.addElement(fullText.substring(lastWordIndex + 1, fullText.length()));
    }
}
