package gartanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Iterator;

/**
 * Prints every cell that holds an image onto one page, shifted up so the topmost image cell starts
 * at the top of the printable area.
 */
final class PagePrinter implements Printable {

	private CellPanel panel = null;

	PagePrinter(CellPanel p) {
		panel = p;
	}

	@Override
	public final int print(Graphics g, PageFormat pf, int pi) {
		// Starts at the panel height so any image cell lowers it; if no cell has an image it stays
		// there and nothing is drawn.
		int minY = panel.getSize().height;
		{
			ImagePanel p;
			Iterator i = panel.viewList.items.iterator();

			while (i.hasNext()) {
				if ((p = (ImagePanel) i.next()).hasImage()) {
					if (p.y < minY)
						minY = p.y;
				}
			}
		}

		Graphics2D g2d = (Graphics2D) g;
		System.out.println("print() -- pageIndex = " + pi);
		// if first page
		if (pi <= 0) {
			g2d.setBackground(Color.white);
			g2d.translate(pf.getImageableX(), pf.getImageableY());

			g2d.setPaint(Color.white);
			g2d.fillRect(0, 0, panel.getSize().width, panel.getSize().height);

			System.out.println("[WIDTH=" + panel.getSize().width + ", HEIGHT="
					+ panel.getSize().height + "]");

			g2d.setPaint(Color.black);
			g2d.setFont(new Font("Serif", Font.PLAIN, 9));

			{
				ImagePanel p;
				Iterator i = panel.viewList.items.iterator();

				while (i.hasNext()) {
					if ((p = (ImagePanel) i.next()).hasImage()) {
						// paint image
						g2d.translate(p.x, p.y - minY);
						// Shifts by half a pixel while the image is drawn and restores it before
						// the borders.
						g2d.translate(-0.5, -0.5);
						// Crops the centre of the image to the cell size; for a 300-wide image in
						// a 200-wide cell, source x runs from 50 to 250.
						int srcX1 = (p.image.getWidth() - p.width) / 2;
						int srcX2 = srcX1 + p.width;
						int srcY1 = (p.image.getHeight() - p.height) / 2;
						int srcY2 = srcY1 + p.height;
						g2d.drawImage(p.image, 0, 0, p.width, p.height, srcX1,
								srcY1, srcX2, srcY2, null);
						g2d.translate(0.5, 0.5);
						p.paintBorders(g2d);
						AxisRenderer.drawSkyTicks(g2d, p);
						// Undoes the cell translation so the next cell is placed from the same
						// origin.
						g2d.translate(-p.x, -(p.y - minY));
					}
				}
			}

			return Printable.PAGE_EXISTS;
		} else { // no more pages
			return Printable.NO_SUCH_PAGE;
		}
	}
}
