/*
 * Routes mouse events from a CellPanel and its parts. On the channel selector (momentSource or
 * channelSource), events refresh the panel's XY map and log the chosen channels. A click on the
 * legend opens a layer menu and a right click opens the context menu. Other presses, releases and
 * left clicks go to the parent, which is cast to ImageGridPanel for presses.
 */
package gartanix;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Listener to respond mouse events generated on 'CellPanel'.
 * In this class each mouse event is treated in context of CellPanel.
 */
final class PlotMouseAdapter extends MouseAdapter
{
    private CellPanel panel;


    PlotMouseAdapter(final CellPanel panel)
    {
        super();
        this.panel= panel;
    }

    /** overrided method */
    public final void mouseEntered(final MouseEvent me)
    {
        // The hover border is drawn only while the tile is not selected, so a selected tile keeps its
        // current border.
        if(!panel.selected) panel.setBorder(new LineBorder(new Color(50, 50, 128), 1));
    }

    /** overrided method */
    public final void mouseExited(final MouseEvent me)
    {
        // A zero-width border removes the hover outline, again only for a tile that is not selected.
        if(!panel.selected) panel.setBorder(new LineBorder(Color.BLACK, 0));
    }

    /** overrided method */
    public final void mousePressed(final MouseEvent me)
    {
        final Component parent= panel.getParent();
        // Presses on either selector stay local. Any other press first refreshes the grid's
        // selection and sets its dragging flag, so the grid already sees that flag when the event
        // reaches it.
        if(me.getSource() != panel.momentSource && me.getSource() != panel.channelSource &&
            parent != null)
        {
            ((ImageGridPanel) parent).refreshSelection();
            ((ImageGridPanel) parent).dragging= true;
            parent.dispatchEvent(me);
        }
    }

    /** overrided method */
    public final void mouseReleased(final MouseEvent me)
    {
        // On a selector release, updateXYMap runs before the channels are read, logged and the
        // tile repainted.
        if(me.getSource() == panel.momentSource || me.getSource() == panel.channelSource)
        {
            // in side spectrum source component
            System.out.println("(^_^) channelSelector touched! (^_^)");
            panel.updateXYMap();
            // The channels always come from momentSource, even when the release came from
            // channelSource.
            final int[] selected= panel.momentSource.getChannels();
            String listing= "";
            // Builds a listing such as [0]=12, [1]=30, with no comma after the last entry.
            for(int i= 0; i < selected.length; i++)
            {
                listing+= "["+ i +"]" +"="+ selected[i];
                if(i < selected.length-1) listing+= ", ";
            }
            System.out.println("---- "+ listing +" ----");
            panel.repaint();
        }
        else
        {
            // other parts
            final Component parent= panel.getParent();
            if(parent != null) parent.dispatchEvent(me);
        }
    }

    /** overrided method */
    public final void mouseClicked(final MouseEvent me)
    {
        final Component parent= panel.getParent();
        if(me.getSource() == panel.momentSource)
        {
            // Only double clicks act on the selector. Single clicks are ignored and are not passed
            // to the parent.
            if(me.getClickCount() != 2) return;

            System.out.println("(^_*) channelSelector clicked! (^_*)");
            panel.updateXYMap();
            // If a spectrum panel exists, its halfMarkers are rebuilt with one point per selected
            // channel at y 0, and the spectrum is repainted.
            if(panel.hasSpecPanel())
            {
                final int[] selected= panel.momentSource.getChannels();
                panel.specPanel.halfMarkers.clear();
                for(int i= 0; i < selected.length; i++)
                    panel.specPanel.halfMarkers.add(new Point2D.Double(selected[i], 0));
                panel.specPanel.repaint();
            }
            final int[] selected= panel.momentSource.getChannels();
            String listing= "";
            for(int i= 0; i < selected.length; i++)
            {
                listing+= "["+ i +"]" +"="+ selected[i];
                if(i < selected.length-1) listing+= ", ";
            }
            System.out.println("---- "+ listing +" ----");
            panel.repaint();
        }
        else if(me.getSource() == panel.legendPanel)
        {
            System.out.println("vlist.size = "+ panel.availableStokes.size());
            System.out.println("pang.idx = "+ panel.availableStokes.indexOf(PolarisationProduct.LPolAng));
            System.out.println("pang2.idx = "+ panel.availableStokes.indexOf(PolarisationProduct.LPolAng2));
            // The layer menu opens when more than one product is available, or when the only one
            // is LPolAng2.
            if(1 < panel.availableStokes.size() || panel.availableStokes.contains(PolarisationProduct.LPolAng2))
            {
                panel.buildLayerMenu(panel.availableStokes);
                panel.layerMenu.show(me.getComponent(), me.getX(), me.getY());
            }
        }
        else if(SwingUtilities.isLeftMouseButton(me))
        {
            // A middle click matches neither branch and is dropped.
            if(parent != null) parent.dispatchEvent(me);
        }
        else if(SwingUtilities.isRightMouseButton(me))
        {
            panel.contextMenu.show(me.getComponent(), me.getX(), me.getY());
        }
    }
}
