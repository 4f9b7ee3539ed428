/*
 * A Java 3D shape that listens for dynamic geometry events. Content changes are ignored, while a
 * capacity change rebinds the shape to the geometry the dynamic array now holds. It can also hold
 * a RAPID collision model, which createCollisionModel builds only when the current geometry is an
 * IndexedTriangleArray.
 */
package datastructures.j3d.surface;

import collision.rapid.RAPIDModel;

import gui.GeometricIconGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.ImageIcon;

/**
 * A Shape3D that can be updated dynamically.
 */
public class DynamicShape3D extends Shape3D implements DynamicGeometryListener
{
    /**
     * Stays null until createCollisionModel or setCollisionModel assigns it, so getCollisionModel
     * may return null.
     */
    RAPIDModel        collisionModel      = null;
    public DynamicShape3D()
    {
    	super();
    }
    public DynamicShape3D( Geometry geom,
    					   Appearance a )
    {
    	super( geom, a );
    }

    public DynamicShape3D( Geometry geom )
    {
    	super( geom );
    }

    public ImageIcon getImageIcon()
    {
    	return( GeometricIconGenerator.makeImageIcon() );
    }

	/**
	 * No action on content changes; only a capacity change replaces the geometry object.
	 */
	@Override
	public void geometryChangedEvent( DynamicGeometryEvent e )
	{
	}

	
	@Override
	public void geometryCapacityChangedEvent( DynamicGeometryEvent e )
	{
		System.out.println("DynamicShape3D::geometryCapacityChangedEvent() - setGeometry() called." );
	    // Change the geometry for the Shape3d.
		DynamicIndexedGeometryArray igeom = e.getDynamicGeometry();
        // The shape is pointed at whatever geometry object the dynamic array now returns, so
        // rendering follows a resized array.
        setGeometry( igeom.getGeometry() );
        
		System.out.println("DynamicShape3D::geometryCapacityChangedEvent() - setGeometry() finished." );
	}

    public RAPIDModel  getCollisionModel()
    {
    	return( collisionModel );
    }

    public void setCollisionModel( RAPIDModel  collisionModel )
    {
    	this.collisionModel = collisionModel;
    }
    	
    public boolean createCollisionModel()
    {
    	// Returns true only when a new model was built; otherwise the earlier collision model is
    	// kept.
    	GeometryArray     geom = (GeometryArray)getGeometry();

		// Only create collision models for indexed surface objects. 
        if (geom instanceof IndexedTriangleArray) 
        {
        	// Convert from Java geometry to RAPID's collision geometry.
        	setCollisionModel( new RAPIDModel( (IndexedTriangleArray)geom ) );
			System.out.println("Generating a collidable model for Shape3D@" + hashCode() + ".");
			return( true );
        }
        else 
        {
        	System.out.println("Generating a collidable model for " + geom.getClass() + " not supported.");
        	return( false );
        }
    }
}
