/*
 * Prints the parent CellPanel's image cells onto a single page. Each call first finds the smallest
 * y among cells that hold an image, so the printed cells start at the top of the printable area.
 * Index 0 or below draws each image cell's centred crop with borders and sky ticks; any higher
 * index ends the job.
 */
package gartanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Iterator;

final class PagePrinter implements Printable {

	private CellPanel panel = null;

	PagePrinter(CellPanel tile) {
		panel = tile;
	}

	@Override
	public final int print(Graphics g, PageFormat pf, int pageIndex) {
		// Starts at the panel height, so with no image cells it stays there and nothing is drawn.
		int minY = panel.getSize().height;
		{
			ImagePanel cell;
			Iterator i = panel.viewList.items.iterator();

			while (i.hasNext()) {
				if ((cell = (ImagePanel) i.next()).hasImage()) {
					if (cell.y < minY)
						minY = cell.y;
				}
			}
		}

		Graphics2D g2d = (Graphics2D) g;
		System.out.println("print() -- pageIndex = " + pageIndex);
		// if first page
		if (pageIndex <= 0) {
			g2d.setBackground(Color.white);
			g2d.translate(pf.getImageableX(), pf.getImageableY());

			g2d.setPaint(Color.white);
			g2d.fillRect(0, 0, panel.getSize().width, panel.getSize().height);

			System.out.println("[WIDTH=" + panel.getSize().width + ", HEIGHT="
					+ panel.getSize().height + "]");

			g2d.setPaint(Color.black);
			g2d.setFont(new Font("Serif", Font.PLAIN, 9));

			{
				ImagePanel cell;
				Iterator i = panel.viewList.items.iterator();

				while (i.hasNext()) {
					if ((cell = (ImagePanel) i.next()).hasImage()) {
						// paint image
						g2d.translate(cell.x, cell.y - minY);
						// The half-pixel shift wraps only the image draw and is undone before
						// borders and ticks.
						g2d.translate(-0.5, -0.5);
						// Takes a cell-sized window from the image middle: a 400-wide image in a
						// 300-wide cell uses columns 50 to 350.
						int srcX1 = (cell.image.getWidth() - cell.width) / 2;
						int srcX2 = srcX1 + cell.width;
						int srcY1 = (cell.image.getHeight() - cell.height) / 2;
						int srcY2 = srcY1 + cell.height;
						g2d.drawImage(cell.image, 0, 0, cell.width, cell.height, srcX1,
								srcY1, srcX2, srcY2, null);
						g2d.translate(0.5, 0.5);
						cell.paintBorders(g2d);
						AxisRenderer.drawSkyTicks(g2d, cell);
						// Undoes the cell translation so the next cell starts from the page
						// origin.
						g2d.translate(-cell.x, -(cell.y - minY));
					}
				}
			}

			return Printable.PAGE_EXISTS;
		} else { // no more pages
			return Printable.NO_SUCH_PAGE;
		}
	}
}
