/*
 * Edits the control points of an ImagePane's image panel with the mouse. A left click converts the
 * pointer to image coordinates, checks the mask image around that spot and adds a point under the
 * first free key; a right click removes a point near the pointer. The panel is repainted after
 * each press.
 */
package gui.j3d;

import app.ImageProcessor;

import gui.ImagePane;

import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;

public class MouseImagePointAdapter extends MouseInputAdapter
{
	ImagePane pane = null;
	Image mask=null;

	public MouseImagePointAdapter(ImagePane imagePane)
	{
		this();
		pane = imagePane;
	}

	public MouseImagePointAdapter()
	{
		super();
	}

	public void mousePressed(MouseEvent e)
	{
		int xoffset=0;
		int yoffset=0;
		Container c = pane.getViewport();
		if(c instanceof JViewport){
			JViewport jv = (JViewport)c;
			Point p = jv.getViewPosition();
			xoffset = p.x;
			yoffset = p.y;
		}
		// Pointer plus scroll offset, divided by this scale, gives image coordinates; pointer 100
		// with offset 50 at scale 2 gives 75.
		float scale=pane.getScale();
			
		int button_pressed = e.getModifiers();
		
		if( (button_pressed&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK )
		{
			int x = e.getX()+xoffset;
			int y = e.getY()+yoffset;
			//scaling here only for 2D
			Point2f pt = new Point2f(x/scale,y/scale);
			HashMap cp = pane.getImagePanel().controlPoints;
			Set keyset = cp.keySet();
			int size = cp.size();
			int mi = -1;
			// Finds the highest missing key below size, so keys {0, 2, 3} give 1; with no gap,
			// size itself is used.
			for(int i=0;i<size;i++)
			{
				if(!keyset.contains(i))
				{
					mi = i;
				}
			}
			
			boolean hasMap = validatePoint(pt);
			if(hasMap)	
			{
				if(mi==-1)
				{
					pane.getImagePanel().addControlPoint(size,pt);
				}
				else
				{
					pane.getImagePanel().addControlPoint(mi,pt);
				}
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Clicked image location has no 3D vertex mapping," +
				"please select another location");
			}

		}

		else if( (button_pressed&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK )
		{
			// As in the left-click branch, the viewport offset is added here.
			int x = e.getX()+xoffset;
			int y = e.getY()+yoffset;
			//scaling here only for 2D
			Point2f pt = new Point2f(x/scale,y/scale);
			HashMap cp = pane.getImagePanel().controlPoints;
			Set keyset = cp.keySet();
			Integer mi = -1;
			for (Iterator i = keyset.iterator(); i.hasNext();)
			{
				Integer ind = (Integer) i.next();
				Point2f cpt = (Point2f) cp.get(ind);
				// Any point within 90 times the scale of pt matches; if several do, the last one
				// in the HashMap's iteration order is removed.
				if (cpt.distance(pt)<90.0f*scale)
				{
					mi = ind;
				}
			}
			if ((int) mi != -1)
				pane.getImagePanel().removeControlPoint(mi);
		}
		
		pane.getImagePanel().repaint();
		
	}

	/**
	 * Must be set before the first left click, as validatePoint reads its width and pixels.
	 */
	public void setMaskImage(Image maskimg)
	{
		mask = maskimg;
	
	}

	// checks whether any mask pixel in the 5x5 neighbourhood of the point is set
	private boolean validatePoint(Point2f pt)
	{
		boolean hasMap=false;
		int[]maskdata = ImageProcessor.getDataInts(mask);
		int width = mask.getWidth(pane);
		// Scans the 5x5 block around the rounded point; (10.4, 3.6) checks x 8 to 12 and y 2 to 6.
		Point2i center = new Point2i(Math.round(pt.x), Math.round(pt.y));
		for(int i=center.x-2;i<center.x+3;i++)
		{
			for(int j=center.y-2;j<center.y+3;j++)
			{
				int offset = j*width+i;
				// Pixels past the row width or outside the data are skipped, so points near an
				// edge test fewer pixels.
				if(i<0 || i>=width || offset<0 || offset>=maskdata.length)
					continue;
				// Alpha is masked off, so only a non-black RGB counts as mapped.
				int pixel = maskdata[offset]&0x00ffffff;
				if(pixel!=0)
				{
					hasMap=true;
				}
			}
		}
		return hasMap;
	}
}
