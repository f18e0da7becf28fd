/*
 * StatusIcons loads PNG resources for status and group icons into a table keyed by presence code
 * and into static fields. Each image goes through resizeIcon, which follows the shared scaleMode.
 * With the default of -1, images are kept at their source size. Mode 1 enlarges them by half and
 * turns opaque white pixels transparent. loadIcons has to run before the table or the fields are
 * read. An exception partway through is swallowed, so images not yet loaded at that point stay as
 * they were.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusIcons {

    public static Hashtable statusIcons;
    public static Image onlineIcon, busyIcon, idleIcon, awayIcon, brbIcon, newMessageIcon;
    public static Image blockedIcon, blockedOnline, groupOpen, groupClosed;
    public static Image blockedOffline, multiIcon;
    public static int scaleMode = -1;//default icon style
    
    public final void loadIcons() {
        // The table is rebuilt on every call, so calling again after changing scaleMode reloads
        // all icons at the new size.
        statusIcons = null;
        statusIcons = new Hashtable();
        try {
            Image onlineIcon1 = Image.createImage("/icons/10.png");
            Image onlineIcon2 = resizeIcon(onlineIcon1, 14, 14, scaleMode, true);
            statusIcons.put("NLN", onlineIcon2);
            
            Image busyIcon1 = Image.createImage("/icons/11.png");
            Image busyIcon2 = resizeIcon(busyIcon1, 14, 14, scaleMode, true);
            statusIcons.put("BSY", busyIcon2);
            // Several presence codes share one image: "BSY" and "PHN" here, two codes for the next
            // image and four for the one after.
            statusIcons.put("PHN", busyIcon2);
            
            Image invisibleIcon1 = Image.createImage("/icons/12.png");
            Image invisibleIcon2 = resizeIcon(invisibleIcon1, 14, 14, scaleMode, true);
            statusIcons.put("FLN", invisibleIcon2);
            statusIcons.put("HDN", invisibleIcon2);
            
            Image awayIcon1 = Image.createImage("/icons/13.png");
            Image awayIcon2 = resizeIcon(awayIcon1, 14, 14, scaleMode, true);
            statusIcons.put("AWY", awayIcon2);
            statusIcons.put("IDL", awayIcon2);
            statusIcons.put("BRB", awayIcon2);
            statusIcons.put("LUN", awayIcon2);
            
            Image phoneIcon1 = Image.createImage("/icons/8.png");
            // The icons from here on are not put in the table; callers read them through the
            // static fields. The two group icons use 12 instead of 14.
            blockedOnline = resizeIcon(phoneIcon1, 14, 14, scaleMode, true);
            
            Image mobileIcon1 = Image.createImage("/icons/14.png");
            blockedOffline = resizeIcon(mobileIcon1, 14, 14, scaleMode, true);
            
            Image multiIcon1 = Image.createImage("/icons/15.png");
            multiIcon = resizeIcon(multiIcon1, 14, 14, scaleMode, true);
            
            Image smallOnlineIcon1 = Image.createImage("/icons/7.png");
            groupOpen = resizeIcon(smallOnlineIcon1, 12, 12, scaleMode, true);
            
            Image smallOfflineIcon1 = Image.createImage("/icons/6.png");
            groupClosed = resizeIcon(smallOfflineIcon1, 12, 12, scaleMode, true);
            
            Image newMessageIcon1 = Image.createImage("/icons/9.png");
            newMessageIcon = resizeIcon(newMessageIcon1, 14, 14, scaleMode, true);
            
            Image onControl = Image.createImage("/icons/0.png");
            onlineIcon = resizeIcon(onControl, 14, 14, scaleMode, true);
            
            Image busyControl = Image.createImage("/icons/1.png");
            busyIcon = resizeIcon(busyControl, 14, 14, scaleMode, true);
            
            Image idleControl = Image.createImage("/icons/2.png");
            idleIcon = resizeIcon(idleControl, 14, 14, scaleMode, true);
            
            Image awayControl = Image.createImage("/icons/3.png");
            awayIcon = resizeIcon(awayControl, 14, 14, scaleMode, true);
            
            Image brbControl = Image.createImage("/icons/4.png");
            brbIcon = resizeIcon(brbControl, 14, 14, scaleMode, true);
            
            Image blockedControl = Image.createImage("/icons/5.png");
            blockedIcon = resizeIcon(blockedControl, 14, 14, scaleMode, true);
        } catch (Exception e) {
        }
    }
    
    public static final Image resizeIcon(Image original, int width, int height, int factor, boolean white2trans) {
        int newWidth = 0;
        int newHeight = 0;
        // A factor of 0 or below returns the source image as is, which also skips the
        // white-to-transparent pass.
        if (factor <= 0) {
            return original;
        } else if (factor == 1) {
            // Grows each side by half: 14 becomes 21 and 12 becomes 18.
            newWidth = width + width / 2;
            newHeight = height + height / 2;
        }
        Image newIcon1 = null;
        Image out = null;
        try {
            // Pass one stretches columns into a newWidth × height image. Each one-pixel clip shows
            // source column i * width / newWidth: with 14 to 21, target column 20 shows source
            // column 13.
            Graphics g1 = (out = Image.createImage(newWidth, height)).getGraphics();
            for (int i = 0; i < newWidth; i++) {
                g1.setClip(i, 0, 1, height);
                g1.drawImage(original, i - i * width / newWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Pass two stretches rows the same way from the intermediate image. Row j shows source
            // row j * height / newHeight, so with 14 to 21, row 20 shows row 13.
            Graphics g2 = (newIcon1 = Image.createImage(newWidth, newHeight)).getGraphics();
            for (int j = 0; j < newHeight; j++) {
                g2.setClip(0, j, newWidth, 1);
                g2.drawImage(out, 0, j - j * height / newHeight, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable e) {
            // Any Throwable while drawing makes the method return null, and loadIcons stores that
            // null.
            return null;
        }
        if (white2trans) {
            int[] pixels = new int[newWidth * newHeight];
            newIcon1.getRGB(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
            for (int k = 0; k < pixels.length; k++) {
                // -1 is fully opaque white (0xFFFFFFFF). It becomes 0, fully transparent.
                // Near-white and partly transparent white pixels are kept, and createRGBImage is
                // called with alpha on so the change shows.
                if (pixels[k] == -1) {
                    pixels[k] = 0x0;
                }
            }
            newIcon1 = Image.createRGBImage(pixels, newWidth, newHeight, true);
        }
        return newIcon1;
    }
}
