/*
 * Application frame that places an ImageGridPanel next to a side panel of zero width in a
 * GridBagLayout and fills the grid from the command-line files. The first file gets its own tile.
 * Each later file is opened with the FITS library and loaded into the first tile made from these
 * arguments whose header matches and whose loadStokes accepts it, or else into a new tile. grid,
 * sidePanel and dockSide are static and shared by every instance. openUrl hands a link to the
 * operating system or to a browser it finds.
 */
package gartanix;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

/**
 * This is the Main class containing the application.  To test, run this file
 * as a Java application.
 **/
public class Test extends JFrame {
	
    /**
     * Windows uses rundll32, Mac uses open, and other systems look for browsers with which. Any
     * failure is printed, not thrown.
     */
    public static void openUrl(String url) {
        String osName = System.getProperty("os.name");
        url = url.trim();
        try {
            ProcessBuilder builder = new ProcessBuilder();
            if (osName.startsWith("Windows")) {
                builder.command("rundll32", "url.dll,FileProtocolHandler", url);
                builder.start();
            } else if (osName.startsWith("Mac")) {
                builder.command("open", url);
                builder.start();
            } else { //assume Unix or Linux
                // The order of this array sets the preference: the first browser found is
                // launched.
                String[] browsers = {"safari", "chrome", "opera", "firefox", "netscape" };
                for (int count = 0; count < browsers.length; count++) {
                    builder.command("which", browsers[count]);
                    Process process = builder.start();
                    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String location = output.readLine();
                    String error = errors.readLine();
                    process.destroy();
                    // Launch the first browser that "which" finds without reporting an error.
                    if (location != null && error == null) {
                        builder.command(browsers[count], url);
                        builder.start();
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	Test(String[] args) {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		contentPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		contentPanel.setLayout(layout);
		sidePanel = new JPanel();
		
		Dimension preferred = new Dimension();
		// With width 0 the side panel takes no horizontal room in the layout.
		preferred.width = 0;
		preferred.height = 500;
		sidePanel.setPreferredSize(preferred);
		sidePanel.setMinimumSize(preferred);
		sidePanel.setMaximumSize(preferred);
				
		GridBagConstraints gridConstraints;
		gridConstraints = new GridBagConstraints();
		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.weightx = 100;
		gridConstraints.weighty = 100;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		gridConstraints.gridwidth = 1;
		// Only the grid gets these constraints; the side panel keeps the layout's defaults.
		gridConstraints.gridheight = GridBagConstraints.REMAINDER;
		
		getContentPane().add(contentPanel);
		
		contentPanel.add(sidePanel);
		grid = new ImageGridPanel(new Dimension(700, 700));
		contentPanel.add(grid);
		layout.setConstraints(grid, gridConstraints);
		
		setTitle("Gartanix");
		
		try {
			if (args.length > 0) {		
				// For example, "a.fits" with two more files gives "a.fits, ... - Gartanix".
				setTitle(args[0] + (args.length > 1 ? ", ..." : "")
					   + " - Gartanix");
				ArrayList fileTiles = new ArrayList();
				CellPanel thisTile;
				
				thisTile = grid.addTile();
				// The first file is loaded without any header check.
				thisTile.loadFile(args[0]);
				fileTiles.add(thisTile);
				
				for (int i = 1; i < args.length; ++i) {
					File fitsFile = new File(args[i]);
					Fits fitsObject;
					try {
						fitsObject = new Fits(fitsFile.getAbsolutePath());
					} catch (Exception e) {
						// a file that cannot be opened is reported, and the others still load
						e.printStackTrace();
						continue;
					}
					boolean found = false;
					// Only tiles created from these arguments are candidates, and the first match
					// wins.
					for (int j = 0; j < fileTiles.size(); ++j) {
						thisTile = (CellPanel) fileTiles.get(j);
						if (thisTile.matchesHeader(fitsObject) && thisTile.loadStokes(fitsObject)) {
							thisTile.loadFile(args[i]);
							found = true;
							break;
						}
					}
					// The Fits object is closed whether or not a match was found; a matching tile
					// loads the file again from its path.
					fitsObject.close();
					if (!found) {
						thisTile = grid.addTile();
						thisTile.loadFile(args[i]);
						fileTiles.add(thisTile);
					}
				}
			} else {
				// Without arguments the frame starts with one empty tile.
				grid.addTiles(1);
			}
		} catch (Exception e) {
			// An exception here stops the remaining loads, but the frame is still packed and
			// shown.
			e.printStackTrace();
		}
		pack();
		setVisible(true);
		setTransferHandler(new DropHandler(this));
		addComponentListener(new ResizeListener(this));
	}
	
	/**
	 * Converts a point in frame coordinates to grid panel coordinates by
	 * removing the space taken by the docked side panel.
	 */
	Point toGridCoordinates(Point point) {
		// The conversion also removes the frame's insets. For example, with a 200 px side panel
		// docked LEFT, x 250 in the content panel becomes 50. Any other dockSide value leaves the
		// converted point unchanged.
		Point adjusted = SwingUtilities.convertPoint(this, point, contentPanel);
		if (dockSide.equals("LEFT")) {
			adjusted.x -= sidePanel.getSize().width;
		} else if (dockSide.equals("TOP")) {
			adjusted.y -= sidePanel.getSize().height;
		}
		return adjusted;
	}
		
	/**
	 * Top level layout.
	 **/
	private static JPanel contentPanel;
	static ImageGridPanel grid;
	/**
	 * Compared with equals against "LEFT" and "TOP" only.
	 */
	static String dockSide = "LEFT";
	static JPanel sidePanel;
    		
	public static void main(String[] args) {
		try {
			// invokeLater only queues the runner, so exceptions thrown inside it occur later on
			// the event thread and are not caught here.
			SwingUtilities.invokeLater(new MainRunner(args));
		} catch (Exception e) {}
	}

	
}
