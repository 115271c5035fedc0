/*
 * Loads resources packed in the JAR and draws the game's screens, text and frames on an MIDP
 * Graphics. A pack (.dat) is read whole into resourceBytes, and its header gives frame offsets.
 * createImage decodes one frame, and loadImage stores it in a numbered slot of images, so openPack
 * must run before createImage, loadImage or drawPackImage. Text resources are split into lines by
 * loadText and drawn a page at a time. Small text is drawn from a bitmap font strip one clipped
 * glyph at a time, and saveClip and restoreClip share one saved clip in four fields, so saves do
 * not nest. Sound calls go to a MusicPlayer, whose players get the clamped level from
 * changeVolume.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameGraphics
{
    /**
     * Byte length of each pack, at the same index as its path in imagePaths; openPack sizes its
     * read buffer from it.
     */
    public static final int[] datSizes = {
        2850, 3847, 3968, 4086, 1817, 3738, 2560, 1413, 2007, 1294, 
        1140, 1048, 725, 1468, 3110, 1953, 4362, 881, 2112, 3389, 
        1650, 3912, 3428, 3494, 3556, 2391, 4142
    };
    public static final String[] imagePaths = {
        "/img/back.dat", "/img/cow1.dat", "/img/cow2.dat", "/img/cow3.dat", "/img/cowdie.dat", "/img/end.dat", "/img/farm.dat", "/img/game.dat", "/img/house12.dat", "/img/house3.dat", 
        "/img/house4.dat", "/img/house5.dat", "/img/houseetc.dat", "/img/logo.dat", "/img/menu.dat", "/img/menu2.dat", "/img/merchant.dat", "/img/milkbank.dat", "/img/opening.dat", "/img/store.dat", 
        "/img/send1.dat", "/img/send2.dat", "/img/sgame1.dat", "/img/sgame2.dat", "/img/slogo.dat", "/img/smerchant1.dat", "/img/smerchant2.dat"
    };
    /**
     * Text resources, parallel to textSizes; loadText matches the full built path against these
     * entries.
     */
    public static final String[] textPaths = {
        "/txt/company.txt", "/txt/end_clear.txt", "/txt/end_over.txt", "/txt/end_over2.txt", "/txt/explain.txt", "/txt/help.txt", "/txt/opening.txt", "/txt/store.txt"
    };
    public static final int[] textSizes = {
        111, 373, 351, 87, 539, 549, 243, 324
    };
    public int screenWidth;
    public int screenHeight;
    /**
     * Origin of the last captured or set area; closePack resets both to -1.
     */
    public int offsetX;
    public int offsetY;
    public InputStream stream;
    /**
     * Whole contents of the open pack: a header of counts and offsets followed by the frame data.
     */
    public byte[] resourceBytes;
    public int frameCount;
    /**
     * Holds frameCount + 1 absolute offsets into resourceBytes, so frame i spans frameOffsets[i]
     * up to frameOffsets[i + 1].
     */
    public int[] frameOffsets;
    public Image capturedImage;
    public Image fontImage;
    public Image borderImage;
    /**
     * Image slot table of 85 entries addressed by slot number; null means the slot is empty.
     */
    public Image[] images;
    /**
     * Byte count of the last text loaded, taken from textSizes and used by splitLines.
     */
    public int textLength;
    public int lineCount;
    public String[] lines;
    public int detailLevel;
    public MusicPlayer audio;
    /**
     * After changeVolume it lies in 0..4 and is scaled by 25 to a 0..100 VolumeControl level.
     */
    public int volume;
    /**
     * Clip rectangle saved by saveClip and put back by restoreClip.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    /**
     * Creates the MusicPlayer and links it back to this object, allocates the slot table and
     * resets pack state through closePack.
     */
    public GameGraphics(boolean flag, Graphics g, int w, int h)
    {
        audio = new MusicPlayer();
        audio.settings = this;
        screenWidth = w;
        screenHeight = h;
        images = new Image[85];
        volume = 5;
        if (flag)
            volume = 6;
        volume = 1;
        detailLevel = 0;
        closePack();
    }

    /**
     * Counts newline bytes (10) in the first textLength bytes to size lines, then cuts each line
     * out; each line leaves out both its newline and the byte just before it, and bytes after the
     * last newline are not kept.
     */
    public void splitLines(byte[] bytes)
    {
        lineCount = 0;
        for (int index = 0; index < textLength; index++)
        {
            if (bytes[index] == 10)
                lineCount++;
        }

        lines = new String[lineCount];
        int start = 0;
        int lineNumber = 0;
        for (int pos = start; pos < textLength; pos++)
        {
            if (bytes[pos] == 10)
            {
                // Example: "ab\r\ncd\r\n" with textLength 8 has newlines at 3 and 7; the first cut
                // is from 0 with length 3 - 0 - 1 = 2, giving "ab".
                lines[lineNumber++] = new String(bytes, start, (pos - start) - 1);
                start = pos + 1;
            }
        }
    }

    /**
     * Copies a captureWidth by captureHeight window of image, starting at (startX, startY), into a
     * new mutable image by drawing the source shifted by the negative origin; pasteArea later
     * draws it back.
     */
    public void grabArea(Image image, int startX, int startY, int captureWidth, int captureHeight)
    {
        Image buff = Image.createImage(captureWidth, captureHeight);
        buff.getGraphics().drawImage(image, -startX, -startY, Graphics.TOP | Graphics.LEFT);
        capturedImage = null;
        capturedImage = buff;
        System.out.println((new StringBuffer()).append("capture area: startX:").append(startX).append(", startY:").append(startY).append(", captureWidth:").append(captureWidth).append(", captureHeight:").append(captureHeight).toString());
        offsetX = startX;
        offsetY = startY;
    }

    /**
     * Only the origin is recorded; w and h are not stored.
     */
    public void setArea(int x, int y, int w, int h)
    {
        offsetX = x;
        offsetY = y;
    }

    public void pasteArea(Graphics g, int x, int y)
    {
        // Draws nothing until grabArea has run, or after closePack has dropped the capture.
        if (capturedImage != null)
            g.drawImage(capturedImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops pack bytes, offsets, lines and the capture and resets the origin; images already
     * decoded into slots are kept.
     */
    public void closePack()
    {
        clearText();
        capturedImage = null;
        offsetX = -1;
        offsetY = -1;
        System.gc();
    }

    /**
     * Drops the pack bytes and offsets as well as the lines, so a pack must be reopened before
     * createImage.
     */
    public void clearText()
    {
        frameOffsets = null;
        resourceBytes = null;
        lines = null;
        System.gc();
    }

    public void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    /**
     * Clearing the slot first leaves the old image unreferenced while the new frame is decoded.
     */
    public void loadImage(int slot, int resIndex)
    {
        images[slot] = null;
        images[slot] = createImage(resIndex);
    }

    /**
     * Draws a small arrowhead in the current colour: type 0 points up, 1 right, 2 down, 3 left;
     * any other type draws nothing.
     */
    public void drawArrow(Graphics g, int x, int y, int type)
    {
        switch (type)
        {
        case 0:
            g.drawLine(x + 2, y, x + 2, y);
            g.drawLine(x + 1, y + 1, x + 3, y + 1);
            g.drawLine(x, y + 2, x + 4, y + 2);
            g.drawLine(x, y + 3, x + 4, y + 3);
            break;

        case 1:
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x + 1, y, x + 4, y + 1);
            g.drawLine(x + 2, y + 1, x + 3, y + 2);
            g.drawLine(x + 3, y + 2, x + 2, y + 3);
            break;

        case 2:
            g.drawLine(x + 2, y + 3, x + 2, y + 3);
            g.drawLine(x + 1, y + 2, x + 3, y + 2);
            g.drawLine(x, y + 1, x + 4, y + 1);
            g.drawLine(x, y, x + 4, y);
            break;

        case 3:
            g.drawLine(x + 3, y, x + 3, y + 4);
            g.drawLine(x + 2, y, x + 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + 2);
            g.drawLine(x, y + 2, x, y + 3);
            break;
        }
    }

    /**
     * Right alignment moves the start left by 4 pixels per character so the text ends at x.
     * Centring draws a full-width band: white lines at y - 2 and y + 9 (colour -1 is 0xFFFFFFFF),
     * black between them, then the text. Example: 10 characters at x = 88 start at 68. Other flag
     * values draw nothing.
     */
    public void drawText(Graphics g, String text, int x, int y, int flags)
    {
        switch (flags)
        {
        case 0: // left
            drawText(g, text, x, y);
            return;

        case 1: // right
            drawText(g, text, x - (text.length() * 4), y);
            return;

        case 2: // center
        {
            int textX = x - (text.length() * 4) / 2;
            g.setColor(-1);
            g.drawLine(0, y - 2, screenWidth, y - 2);
            g.drawLine(0, y + 9, screenWidth, y + 9);
            g.setColor(0);
            g.fillRect(0, y - 1, screenWidth, 10);
            drawText(g, text, textX, y);
            return;
        }
        }
    }

    /**
     * Each character takes a 4-pixel cell; the clip is set to the 3 by 8 glyph area and the font
     * strip is drawn shifted left by 3 * idx so only glyph idx shows. Example: 'b' gives idx 19,
     * so the strip is drawn 57 pixels left of its cell. Characters outside the three ranges leave
     * a blank cell.
     */
    public void drawText(Graphics g, String text, int x, int y)
    {
        saveClip(g);
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char c = text.charAt(i);
            // glyph index in the font strip: '('..'9', then a-z, then A-Z
            int idx = -1;
            if (c >= '(' && c <= '9')
                idx = c - 40;
            if (c >= 'a' && c <= 'z')
                idx = 18 + (c - 97);
            if (c >= 'A' && c <= 'Z')
                idx = 44 + (c - 65);
            if (idx >= 0)
            {
                g.setClip(x + 4 * i, y, 3, 8);
                g.drawImage(fontImage, (x + 4 * i) - 3 * idx, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        restoreClip(g);
    }

    /**
     * Widens width by 16 and centres the box across the screen, keeping y and height as given.
     * Corners are 7 by 7 quarters of borderImage; the fill covers the box plus 2 pixels, and each
     * side gets two light green lines, then dark green, white and black lines at distances 3 to 7
     * outward.
     */
    public void drawFrame(Graphics g, int y, int width, int height)
    {
        width += 16;
        int x = (screenWidth - width) / 2;
        drawImageRegion(g, borderImage, x - 7, y - 7, 0, 0, 7, 7);
        drawImageRegion(g, borderImage, x + width, y - 7, 7, 0, 7, 7);
        drawImageRegion(g, borderImage, x - 7, y + height, 0, 7, 7, 7);
        drawImageRegion(g, borderImage, x + width, y + height, 7, 7, 7, 7);
        g.setColor(0xbcde7c);
        g.fillRect(x - 2, y - 2, width + 4, height + 4);
        g.drawLine(x, y - 3, (x + width) - 1, y - 3);
        g.drawLine(x, y - 4, (x + width) - 1, y - 4);
        g.drawLine(x, (y + height) + 2, (x + width) - 1, (y + height) + 2);
        g.drawLine(x, (y + height) + 3, (x + width) - 1, (y + height) + 3);
        g.drawLine(x - 3, y, x - 3, (y + height) - 1);
        g.drawLine(x - 4, y, x - 4, (y + height) - 1);
        g.drawLine((x + width) + 2, y, (x + width) + 2, (y + height) - 1);
        g.drawLine((x + width) + 3, y, (x + width) + 3, (y + height) - 1);
        g.setColor(0x5c7e3c);
        g.drawLine(x, y - 5, (x + width) - 1, y - 5);
        g.drawLine(x, (y + height) + 4, (x + width) - 1, (y + height) + 4);
        g.drawLine(x - 5, y, x - 5, (y + height) - 1);
        g.drawLine((x + width) + 4, y, (x + width) + 4, (y + height) - 1);
        g.setColor(0xffffff);
        g.drawLine(x, y - 6, (x + width) - 1, y - 6);
        g.drawLine(x, (y + height) + 5, (x + width) - 1, (y + height) + 5);
        g.drawLine(x - 6, y, x - 6, (y + height) - 1);
        g.drawLine((x + width) + 5, y, (x + width) + 5, (y + height) - 1);
        g.setColor(0);
        g.drawLine(x, y - 7, (x + width) - 1, y - 7);
        g.drawLine(x, (y + height) + 6, (x + width) - 1, (y + height) + 6);
        g.drawLine(x - 7, y, x - 7, (y + height) - 1);
        g.drawLine((x + width) + 6, y, (x + width) + 6, (y + height) - 1);
    }

    /**
     * Centres the frame vertically, then draws it as above.
     */
    public void drawFrame(Graphics g, int width, int height)
    {
        int y = (screenHeight - height) / 2;
        drawFrame(g, y, width, height);
    }

    /**
     * Centres the list on spacing * len rows but keeps the frame top at least 43. Strings use the
     * current font and colour, centred across the screen, spacing + 2 pixels apart, starting 1
     * pixel below the frame top.
     */
    public void drawPopup(Graphics g, String items[], int width, int height, int spacing)
    {
        int len = items.length;
        int y = (screenHeight - spacing * len) / 2;
        if (y < 43)
            y = 43;
        drawFrame(g, y, width, height);
        y++;
        for (int i = 0; i < len; i++)
            g.drawString(items[i], screenWidth / 2, y + (spacing + 2) * i, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * The frame top is fixed at 107 and the strings start 2 pixels above it.
     */
    public void drawMessageBox(Graphics g, String items[], int width, int height, int spacing)
    {
        int len = items.length;
        int y = 107;
        if (y < 43)
            y = 43;
        drawFrame(g, y, width, height);
        y -= 2;
        for (int i = 0; i < len; i++)
            g.drawString(items[i], screenWidth / 2, y + (spacing + 2) * i, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Draws the title 2 pixels above startY and the current page 13 pixels below it. Flag bit 1
     * centres the lines on the screen, and flags is also passed as the drawString anchor. Page
     * arrows appear only when there are two or more pages.
     */
    public void drawTextScreen(Graphics g, String title, int idx, int itemsPerPage, int leftX, int startY, int titleColor, int spacing, int flags)
    {
        g.setColor(titleColor);
        g.drawString(title, screenWidth / 2, startY - 2, Graphics.TOP | Graphics.HCENTER);
        if ((flags & 1) != 0)
            drawTextLines(g, idx, itemsPerPage, screenWidth / 2, startY + 13, spacing, flags);
        else
            drawTextLines(g, idx, itemsPerPage, leftX, startY + 13, spacing, flags);
        // Page count rounded up: 25 lines at 10 per page give 2 full pages plus one, so 3.
        int totalPages = lineCount % itemsPerPage != 0 ? (lineCount / itemsPerPage) + 1 : lineCount / itemsPerPage;
        // One more row, so the arrows and the exit hint sit one line below a full page.
        itemsPerPage++;
        if (totalPages >= 2)
        {
            if (idx > 0)
            {
                g.setClip(leftX, startY + itemsPerPage * (spacing + 1) + 2, 4, 5);
                // A 4 by 5 window of slot 68, selected by the offset, is shown; the clip is then
                // set to the full screen rather than to the caller's clip.
                g.drawImage(images[68], leftX - 86, startY + itemsPerPage * (spacing + 1), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (idx < totalPages - 1)
            {
                g.setClip((screenWidth - leftX) - 7, startY + itemsPerPage * (spacing + 1) + 2, 4, 5);
                g.drawImage(images[68], (screenWidth - leftX) - 7 - 88, startY + itemsPerPage * (spacing + 1), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        g.drawString("<Exit: 5 key>", screenWidth / 2, startY + itemsPerPage * (spacing + 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the width by height part of image at (srcX, srcY) onto (destX, destY) by clipping to
     * the target and shifting the image, then restores the earlier clip.
     */
    public void drawImageRegion(Graphics g, Image image, int destX, int destY, int srcX, int srcY, int width, int height)
    {
        saveClip(g);
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        restoreClip(g);
    }

    /**
     * As drawImageRegion but takes a slot; an exception while drawing, such as from an empty slot,
     * is printed and the clip is still restored.
     */
    public void drawRegion(Graphics g, int slot, int destX, int destY, int startX, int startY, int width, int height)
    {
        saveClip(g);
        g.setClip(destX, destY, width, height);
        try
        {
            g.drawImage(images[slot], destX - startX, destY - startY, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex)
        {
            System.out.println((new StringBuffer()).append("drawImage(), ").append(ex).toString());
        }
        restoreClip(g);
    }

    public void drawImage(Graphics g, int slot, int x, int y, int style)
    {
        if (images[slot] != null)
            g.drawImage(images[slot], x, y, style);
    }

    /**
     * Decodes the frame from the open pack on each call without storing it in a slot.
     */
    public void drawPackImage(Graphics g, int resIndex, int x, int y, int style)
    {
        g.drawImage(createImage(resIndex), x, y, style);
    }

    /**
     * Draws page idx, starting at line idx * itemsPerPage with rows 13 pixels apart; the loop
     * stops at lineCount, so the last page may be short.
     */
    public void drawTextPage(Graphics g, int idx, int itemsPerPage, int x, int y, int color)
    {
        g.setColor(color);
        int count = 0;
        for (int i = idx * itemsPerPage; count < itemsPerPage && i < lineCount; count++)
        {
            g.drawString(lines[i], x, y + count * 13, Graphics.TOP | Graphics.LEFT);
            i++;
        }

    }

    /**
     * Same paging as drawTextPage, with rows spacing + 1 pixels apart and style used as the
     * anchor.
     */
    public void drawTextLines(Graphics g, int idx, int itemsPerPage, int x, int y, int spacing, int style)
    {
        int count = 0;
        for (int i = idx * itemsPerPage; count < itemsPerPage && i < lineCount; count++)
        {
            g.drawString(lines[i], x, y + count * (spacing + 1), style);
            i++;
        }

    }

    /**
     * Every value is four bytes turned into an int by NumberUtil.bytesToInt; the offsets are
     * absolute positions in resourceBytes.
     */
    public void readOffsets()
    {
        // header: frame count followed by frameCount + 1 offsets
        int pos = 0;
        byte buf[] = new byte[4];
        System.arraycopy(resourceBytes, pos, buf, 0, 4);
        frameCount = NumberUtil.bytesToInt(buf);
        pos += 4;
        frameOffsets = new int[frameCount + 1];
        for (int i = 0; i < frameOffsets.length; i++)
        {
            System.arraycopy(resourceBytes, pos, buf, 0, 4);
            frameOffsets[i] = NumberUtil.bytesToInt(buf);
            pos += 4;
        }

    }

    /**
     * Builds "/img/<name>.dat", sizes the buffer from the matching datSizes entry and reads the
     * pack. Read errors are ignored, the stream is closed either way, and then the header is
     * parsed into frameOffsets.
     */
    public void openPack(String filename)
    {
        closePack();
        String path = (new StringBuffer()).append("/img/").append(filename).append(".dat").toString();
        try
        {
            stream = getClass().getResourceAsStream(path);
            // Only an exact path match sets the buffer; the name must be one of imagePaths.
            for (int index = 0; index < imagePaths.length; index++)
            {
                if (imagePaths[index].compareTo(path) == 0)
                    resourceBytes = new byte[datSizes[index]];
            }

            // The pack is read into a buffer sized from datSizes until it is full or the stream ends.
            int offset = 0;
            int count;
            while (offset < resourceBytes.length && (count = stream.read(resourceBytes, offset, resourceBytes.length - offset)) > 0)
                offset += count;
        }
        catch (Exception exception) { }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception exception1) { }
        }
        stream = null;
        readOffsets();
        System.gc();
        return;
    }

    /**
     * Builds "/txt/<name>.txt", takes textLength from the matching textSizes entry, reads that
     * many bytes, then splits them into lines; read errors are ignored and the stream is closed
     * either way.
     */
    public void loadText(String name)
    {
        String path = (new StringBuffer()).append("/txt/").append(name).append(".txt").toString();
        byte raw[] = null;
        try
        {
            stream = getClass().getResourceAsStream(path);
            for (int index = 0; index < textPaths.length; index++)
            {
                if (textPaths[index].compareTo(path) == 0)
                    textLength = textSizes[index];
            }

            raw = new byte[textLength];
            int offset = 0;
            int count;
            while (offset < raw.length && (count = stream.read(raw, offset, raw.length - offset)) > 0)
                offset += count;
        }
        catch (Exception exception) { }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception exception1) { }
        }
        stream = null;
        splitLines(raw);
        raw = null;
        System.gc();
    }

    /**
     * Clears slots begin through end, both inclusive.
     */
    public void freeImages(int begin, int end)
    {
        for (int index = begin; index <= end; index++)
            images[index] = null;

        System.gc();
    }

    /**
     * Closes the pack and empties all 85 slots.
     */
    public void releaseImages()
    {
        closePack();
        for (int index = 0; index < images.length; index++)
            images[index] = null;

        System.gc();
    }

    /**
     * Picks a slot from type and state: type 1 state 1 gives 77, type 2 state 1 gives 82, type 3
     * state 1 gives 83, type 2 state 0 gives 84, any other type of 1 or more gives 76 + state
     * (type 3 state 2 gives 78). Below type 1, state 1 gives 80, state 3 gives 81, otherwise slot
     * 0. An empty slot draws nothing.
     */
    public void restoreTile(Graphics g, int type, int state, int x, int y)
    {
        int slot = 0;
        if (type == 1 && state == 1)
            slot = 77;
        else
            if (type == 2 && state == 1)
                slot = 82;
            else
                if (type == 3 && state == 1)
                    slot = 83;
                else
                    if (type == 2 && state == 0)
                        slot = 84;
                    else
                        if (type >= 1)
                            slot = 76 + state;
                        else
                            if (state == 1)
                                slot = 80;
                            else
                                if (state == 3)
                                    slot = 81;
        if (images[slot] != null)
            g.drawImage(images[slot], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like grabArea, but the copy goes into images[slot] and offsetX and offsetY are left
     * unchanged.
     */
    public void captureRegion(Image image, int slot, int startX, int startY, int width, int height)
    {
        Image buff = Image.createImage(width, height);
        buff.getGraphics().drawImage(image, -startX, -startY, Graphics.TOP | Graphics.LEFT);
        images[slot] = null;
        images[slot] = buff;
    }

    public void drawCaptured(Graphics g, int x, int y, int width, int height, int style)
    {
    }

    /**
     * Copies the bytes between two consecutive offsets and decodes them with Image.createImage.
     * Example: offsets 100 and 350 give a 250-byte frame. index runs from 0 to frameCount - 1 and
     * needs an open pack.
     */
    public Image createImage(int index)
    {
        byte byteBuf[] = new byte[frameOffsets[index + 1] - frameOffsets[index]];
        System.arraycopy(resourceBytes, frameOffsets[index], byteBuf, 0, byteBuf.length);
        Image image = Image.createImage(byteBuf, 0, byteBuf.length);
        byteBuf = null;
        System.gc();
        return image;
    }

    /**
     * Delegates to the MusicPlayer.
     */
    public void playSound(int track)
    {
        audio.playTrack(track);
    }

    public void stopSound()
    {
        audio.stopTrack();
    }

    /**
     * Clamps the level to 0..4: volume 3 with delta +2 gives 5, kept at 4, which sets level 100 on
     * each player.
     */
    public void changeVolume(int delta)
    {
        volume += delta;
        if (volume > 4)
            volume = 4;
        else
            if (volume < 0)
                volume = 0;
        for (int index = 0; index < audio.trackTable.length; index++)
        {
            if (audio.players[index] == null)
                    continue;
            // A running player is stopped before its level is changed.
            if (audio.players[index].getState() == Player.STARTED)
            {
                try
                {
                    audio.players[index].stop();
                }
                catch (Exception exception) { }
            }
            // A player that is CLOSED or still STARTED is skipped; later players still get the level.
            if (audio.players[index].getState() == Player.CLOSED || audio.players[index].getState() == Player.STARTED)
                continue;
            // Fetches the control by name and keeps it in the shared audio.volume field, so it
            // ends holding the last player's control.
            audio.volume = (VolumeControl)audio.players[index].getControl("VolumeControl");
            audio.volume.setLevel(volume * 25);
        }

    }
}
