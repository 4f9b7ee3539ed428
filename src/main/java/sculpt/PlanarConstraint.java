/*
 * Builds a translucent green plane and a 10 by 10 line grid under one BranchGroup and
 * TransformGroup, and projects points onto the plane they stand for. The projection uses only the
 * translation and normal that updateNormal stores, not the scene-graph transform. Call
 * updateNormal with the plane's current transform before transformVector.
 */
package sculpt;

import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import shapes.ColorPlane;

import utils.Java3DUtils;

/**
 *  This represents a planar constraint: a translucent plane with a grid
 *  onto which positions can be projected.
 */
class PlanarConstraint
{    
    TransformGroup planeTG;
    Transform3D planeTransform;
    BranchGroup planeBG;
    Shape3D plane;
    /**
     * cleanNormal keeps the untransformed (0,0,1), so updateNormal can rebuild normal from it
     * instead of stacking rotations.
     */
    Vector3f normal, cleanNormal;
    float posMag;

    Vector3f zero = new Vector3f();
    Vector3f translation = new Vector3f();
    Shape3D gridShape;

    public PlanarConstraint()
    {
        Vector3f translate = new Vector3f( 0.0f, 0.0f, 0.0f );
        normal = new Vector3f( 0.0f, 0.0f, 1.0f );
        cleanNormal = new Vector3f( normal );
        planeTransform = new Transform3D();
        planeTransform.setTranslation(translate);
        planeTG = new TransformGroup(planeTransform);
        planeBG = new BranchGroup();
        Java3DUtils.setStandardPermissions( planeBG );
        Java3DUtils.setStandardPermissions( planeTG );        
        Color3f color = new Color3f( 0.0f, 1.0f, 0.0f );
        plane = new ColorPlane( 1.0, color );

        plane.setAppearance( PlaneAppearance() );
        gridShape = new DynamicShape3D( getGridGeometry( 10, 10 ), PlaneAppearance() );
        Java3DUtils.setStandardPermissions( plane );
        Java3DUtils.setStandardPermissions( gridShape );
        planeTG.addChild( plane );
        planeTG.addChild( gridShape );
        planeBG.addChild( planeTG );
    }


    /**
     *  Projects the position onto the plane, in place, and returns it.
     */
    public Vector3f transformVector(Vector3f position) {	
        // Signed distance (p - t)·n from the plane, exact when normal has unit length; e.g. normal
        // (0,0,1), translation (0,0,2) and position (1,1,5) give 3, and the next line moves the
        // point to (1,1,2).
        posMag = position.dot(normal) - translation.dot(normal);
        position.scaleAdd(-1.0f * posMag, normal, position);
        return position;
    }

    /**
     *  updates this planar constraint based on a new transform
     */
    public void updateNormal( Transform3D trans )
    {
        // Transform3D.transform on a vector applies only the rotation and scale part, so the
        // translation is read out separately first.
        trans.get( translation );
        // Resetting from cleanNormal keeps repeated updates from compounding.
        normal.set( cleanNormal );
        trans.transform( normal );
    }

    /**
     *  Get the branch group that holds this plane.
     */
    public BranchGroup getPlane()
    {
        return planeBG;
    }

    /**
     *  Get the transform group that holds the translation of
     *  the plane.
     */
    public TransformGroup getTransformGroup()
    {
        return planeTG;
    }
    
    public void setTransformGroup(TransformGroup tg)
    {
    	// Only the field changes; planeBG keeps the group added in the constructor as its child.
    	planeTG = tg;
    }
    

    public int getSetnum() {
		return setnum;
	}

	public void setSetnum(int setnum) {
		this.setnum = setnum;
	}




	int setnum;
    public Appearance PlaneAppearance()
    {
        //plane Appearance
        Color3f eColor = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f sColor = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f objColor = new Color3f(0.0f, .9f, .4f);
        Material material = new Material(objColor, eColor, objColor, sColor, 100.0f);
        Appearance appearance  = new Appearance();
        appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        material.setLightingEnable(true);
        // Three quarters transparent with FASTEST mode; the write capability lets the transparency
        // attributes be replaced after the shape is live.
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.75f));
        appearance.setMaterial(material);

        return appearance;
    }

    public IndexedLineArray getGridGeometry( int x, int y )
    {
        // Point i*y+j sits at (i/x, j/y, 0), so coordinates run from 0 to (x-1)/x, 0 to 0.9 for a
        // size of 10.
        Point3f[] points = new Point3f[ x*y ];
        // Two indices per segment, for y*(x-1) plus x*(y-1) segments; 10 by 10 gives 180 segments
        // and 360 indices.
        int[] lines = new int[ 2*( ( y*(x-1) ) + ( x*(y-1) ) ) ];

        int k=0, l=0;
        for( int i=0; i<x; i++ )
        {
            for( int j=0; j<y; j++ )
            {
                points[ k++ ] = new Point3f( (float)i/(float)x, (float)j/(float)y, 0.0f );
            }
        }
        
        k=0;
        for( int i=0; i<x; i++ )
        {
            for( int j=0; j<y; j++ )
            {
                // Links each point to the one x places later while it exists; on the square 10 by
                // 10 grid that is the same j in the next i, and points 90 to 99 get no such link.
                if( x+k < points.length )
                {
                    lines[ l++ ] = k;
                    lines[ l++ ] = x+k;
                }
                // No link from the last point of a row, so one row does not join the start of the
                // next.
                if( j < y-1 )
                {
                    lines[ l++ ] = k;
                    lines[ l++ ] = 1+k++;
                }
            }
            // The inner loop advanced k only y-1 times; this moves it to the first point of the
            // next row.
            k++;
        }

        IndexedLineArray lineArray = new IndexedLineArray(
          points.length, IndexedLineArray.COORDINATES, lines.length );
        lineArray.setCoordinates( 0, points );
        lineArray.setCoordinateIndices( 0, lines );
        
        return lineArray;
    }
}
