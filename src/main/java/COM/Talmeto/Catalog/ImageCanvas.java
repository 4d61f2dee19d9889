/*
 * Draws one image on a fixed 15 by 15 pixel AWT canvas, centred once its size is known, and
 * reports that size for layout.
 */
package COM.Talmeto.Catalog;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

class ImageCanvas extends Canvas
{
    protected Image			image;
    protected boolean		hasImage = false;
    protected Dimension		defaultSize;
    public ImageCanvas()
    {
        hasImage = false;
        defaultSize = new Dimension(15, 15);
    }
    public void setImage(Image img)
    {
        image = img;
        hasImage = true;
    }
    public void paint(Graphics g)
    {
        int		x = 0;
        int		y = 0;
        int		h = 0;
        int		w = 0;
        
        if (hasImage)
        {
            w = image.getWidth(this);
            h = image.getHeight(this);
            // getWidth and getHeight return -1 until the image's size is known, so until then it
            // is drawn at the top-left corner.
            if (w != -1 && h != -1)
            {
                x = (defaultSize.width - w) / 2;
                y = (defaultSize.height - h) / 2;
            }
            g.drawImage(image, x, y, this);
        }
    }
    /**
     * All three older AWT sizing methods report the same fixed 15 by 15 size.
     */
    public Dimension size()
    {
        return defaultSize;
    }
    public Dimension preferredSize()
    {
        return defaultSize;
    }
    public Dimension minimumSize()
    {
        return defaultSize;
    }
}
