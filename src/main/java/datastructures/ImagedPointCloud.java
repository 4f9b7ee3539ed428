/*
 * Holds a point matrix whose rows carry x, y, z and an intensity, and renders it into a grayscale
 * image through a pinhole camera with a depth test. recomputeImage also records, for each pixel,
 * the row of the nearest point that landed there, so getPoint3d and convertToEDRXYZImageStream can
 * map pixels back to 3D. setData must come first, and recomputeImage must run before either pixel
 * lookup. The two transform methods rewrite coordinates in place.
 */
package datastructures;

import app.ImageProcessor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import loaders.EDRXYZImageStream;

import math.Matrix;

public class ImagedPointCloud {
	BufferedImage image = null;
	/**
	 * For each pixel, this holds the ptMatrix row that won the depth test, or INVALID_INDEX where
	 * no point landed. It is sized to the image in recomputeImage.
	 */
	int[][] correspondenceImage = (int[][]) null;
	Matrix ptMatrix = null;

    private static final int INVALID_INDEX = -1;


	public ImagedPointCloud( int width, int height ) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
	}
	

	/**
	 * Each point is moved into camera space as R*P - T and projected with focal length f. Only
	 * points with negative z are drawn, and among points hitting one pixel the smallest range
	 * wins.
	 */
	public BufferedImage recomputeImage( double focal_length, Matrix3d R, Vector3d T ) {

        // get dimensions
        int xdim = image.getWidth();
        int ydim = image.getHeight();
        Dimension sensor_Dims = new Dimension(xdim, ydim);
        // The pixel size is 1/width by 1/height, so dividing an image-plane coordinate by it
        // scales that coordinate by the image width or height.
        double pixel_Dims[] = {1.0/(double)sensor_Dims.width,1.0/(double)sensor_Dims.height};

        Point2d ccd_Center = new Point2d(sensor_Dims.width/2.0,sensor_Dims.height/2.0);
        //allocate and initialize cumulative image buffers
        float I1[][] = new float[ydim][xdim];
		float rangeI[][] = new float[ydim][xdim];
		correspondenceImage = new int[ydim][xdim];
		for (int yIdx = 0; yIdx < ydim; yIdx++) for (int xIdx = 0; xIdx < xdim; xIdx++) {
			rangeI[yIdx][xIdx] = I1[yIdx][xIdx] = 0;
			correspondenceImage[yIdx][xIdx] = INVALID_INDEX;
		}
		int proj = 1;
		double x_prime=0, y_prime=0, range=0;
		for (int ptIdx = 0; ptIdx < ptMatrix.getRows(); ptIdx++) {
			Vector3d Pc = new Vector3d(ptMatrix.data[ptIdx][0], ptMatrix.data[ptIdx][1], ptMatrix.data[ptIdx][2]);
			double f = focal_length;
			if (proj == 1) {  //0 = ASSUME_ORTHOGRAPHIC_PROJECTION 1 = CALIBRATED_CENTRAL_PROJECTION
                R.transform( Pc );
                Pc.sub(T);
				x_prime =-f*Pc.x/Pc.z;  // ** NEGATION -- KEEP track of this
				y_prime =-f*Pc.y/Pc.z; 
				range =  Pc.length();
			}	
			if (Pc.z < 0) {
				// For example, width 100, f = 1 and camera-space point (0.1, 0, -1) give x_prime =
				// 0.1 and xim = round(50 - 0.1*100) = 40.
				int xim = (int) Math.round(ccd_Center.x - (x_prime/pixel_Dims[0]));  //x-sign convention
				int yim = (int) Math.round(ccd_Center.y + (y_prime/pixel_Dims[1]));  //y-sign convention

				if (xim >=0 && xim < sensor_Dims.width && yim >=0 && yim < sensor_Dims.height) {
					// Scan conversion and remove hidden points!
					if(rangeI[yim][xim] == 0 || range < rangeI[yim][xim]){
						//only write to I1 pixel if pixel is unoccupied, or range value is a minimum
						I1[yim][xim] = 255.0f * (float)(ptMatrix.data[ptIdx][3]/2047.0); // 11bit intensity to 8bit
						rangeI[yim][xim] = (float)range;
						correspondenceImage[yim][xim] = ptIdx;
					}
				}
			}
		}
		image = ImageProcessor.render(I1);
		return image;
	}
	
	/**
	 * Applies the rigid motion to every row in place and leaves the intensity column alone.
	 * Because T is negated first, each point becomes R*p + T for the T passed in, and the caller's
	 * vector stays negated after the call.
	 */
	public void transform( Matrix3d R, Vector3d T ) {
		Point3d pt = new Point3d();
        T.negate(); //Make compatible to how transform was previously computed elsewhere
		for ( int ptIdx = 0; ptIdx < ptMatrix.getRows(); ptIdx++ ) {
			pt.x = ptMatrix.data[ptIdx][0];
			pt.y = ptMatrix.data[ptIdx][1];
			pt.z = ptMatrix.data[ptIdx][2];
			R.transform( pt );
			pt.sub(T);
			ptMatrix.data[ptIdx][0] = pt.x;
			ptMatrix.data[ptIdx][1] = pt.y;
			ptMatrix.data[ptIdx][2] = pt.z;
		}
	}
	
	/**
	 * Rotates the cloud so that up maps to +Z and the part of north perpendicular to up maps to
	 * -X. up is normalized and later rotated in place, so the caller's vector ends near (0, 0, 1);
	 * north is only copied.
	 */
	public void transformToNESWCoordSys( Vector3d up, Vector3d north ) {
		//Compute rotation to align with ground plane
		up.normalize();
		Vector3d curUp = new Vector3d(0, 0, 1); //Assume +Z DIRECTION IS UP!!!!!
		double angle = up.angle(curUp);
		Vector3d rotationAxis = new Vector3d(); // axis is the cross product!
		rotationAxis.cross( up, curUp );
		if ( rotationAxis.lengthSquared() == 0 ) rotationAxis.set( 1, 0, 0 ); // up is along Z, any axis in the ground plane works
		else rotationAxis.normalize();
		AxisAngle4d arotation = new AxisAngle4d(rotationAxis, angle);
	    Quat4d qrotation = new Quat4d();
	    qrotation.set(arotation);
		qrotation.normalize();
	    Transform3D transZAlign = new Transform3D();
	    transZAlign.setRotation( qrotation );

		//Compute rotation to rotate north direction, after scene is already align with ground plane
		Vector3d northInGroundPlane = new Vector3d( north );
		// Removes the component of north along up. For example, north (1, 0, 1) with up (0, 0, 1)
		// leaves (1, 0, 0).
		double projVal = north.dot( up );
		Vector3d subVec = new Vector3d( up );
		subVec.scale( projVal );
		northInGroundPlane.sub( subVec );
		System.out.println( "north.dot.up = " + northInGroundPlane.dot(up));
		Vector3d tmpV = new Vector3d(northInGroundPlane);
		transZAlign.transform( up );
		transZAlign.transform( northInGroundPlane );
		System.out.println( "north.dot.up2 = " + northInGroundPlane.dot(up));

		northInGroundPlane.normalize();
		Vector3d curNorth = new Vector3d(-1, 0, 0); //Assume -X DIRECTION IS NORTH!!!!!
		angle = northInGroundPlane.angle(curNorth);
		rotationAxis.cross( northInGroundPlane, curNorth );
		if ( rotationAxis.lengthSquared() == 0 ) rotationAxis.set( 0, 0, 1 ); // north is along X, rotate about up
		else rotationAxis.normalize();
		arotation = new AxisAngle4d(rotationAxis, angle);
	    qrotation = new Quat4d();
	    qrotation.set(arotation);
		qrotation.normalize();
	    Transform3D transXAlign = new Transform3D();
	    transXAlign.setRotation( qrotation );
	    
	    Transform3D transAlign = new Transform3D();
	    // transXAlign * transZAlign applies the ground-plane alignment first and the north
	    // alignment second. tmpV is the unrotated projected north, printed to check that it now
	    // points along -X.
	    transAlign.mul(transXAlign, transZAlign);
	    transAlign.transform(tmpV);
	    System.out.println( "northInGroundPlane' = " + tmpV);

	    Vector3d eastInGroundPlane = new Vector3d();
	    eastInGroundPlane.cross(northInGroundPlane, up);
		
		//Now apply the transformation to the point matrix!
		Vector3d pt = new Vector3d();
		for ( int ptIdx = 0; ptIdx < ptMatrix.getRows(); ptIdx++ ) {
			pt.x = ptMatrix.data[ptIdx][0];
			pt.y = ptMatrix.data[ptIdx][1];
			pt.z = ptMatrix.data[ptIdx][2];
			transAlign.transform( pt );
			ptMatrix.data[ptIdx][0] = pt.x;
			ptMatrix.data[ptIdx][1] = pt.y;
			ptMatrix.data[ptIdx][2] = pt.z;
		}
	}
	
	/**
	 * Stores the caller's matrix itself, so both transform methods also change that matrix.
	 */
	public void setData( Matrix pointsWReflectance ) {
		ptMatrix = pointsWReflectance;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public int getWidth() {
		return( image == null ? -1 : image.getWidth() );
	}
	
	public int getHeight() {
		return( image == null ? -1 : image.getHeight() );
	}
	
	/**
	 * Rounds to the nearest pixel, with x as the column and y as the row. Outside the array, or on
	 * an empty pixel, the result is three NaN values.
	 */
	public Point3d getPoint3d( Point2f imagePt ) {
		
		Point3d retVal = new Point3d(Double.NaN, Double.NaN, Double.NaN);
		int rowIdx = Math.round(imagePt.y);
		int colIdx = Math.round(imagePt.x);
		if( rowIdx >= 0 && colIdx >= 0 && rowIdx < correspondenceImage.length && colIdx < correspondenceImage[0].length ) {
			int row = correspondenceImage[rowIdx][colIdx];
			if( row == INVALID_INDEX ) return retVal;
			retVal.x = ptMatrix.data[row][0];
			retVal.y = ptMatrix.data[row][1];
			retVal.z = ptMatrix.data[row][2];
		}
		
		return retVal;
	}

	/**
	 * Packs each pixel's XYZ band by band: all X values, then all Y, then all Z, each band in
	 * row-major order. With width 4 and height 3, bandsize is 12 and row 1, column 2 has offset 6,
	 * so its X, Y and Z go to 6, 18 and 30. Empty pixels get zeros. Any exception leaves xyzImage
	 * null, and null is returned.
	 */
	public EDRXYZImageStream convertToEDRXYZImageStream() {
		
        EDRXYZImageStream xyzImage = null;
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();
        int bandsize = iHeight * iWidth;
        int numBands = 3;
        try {
	         float [] floatData = new float[iWidth * iHeight * numBands];

	         for( int i = 0; i < iHeight; i++ ) {
		         for( int j = 0; j < iWidth; j++ ) {
			         int offset = i*iWidth+j;
			         //Mapping element i,j of ImagedPointCloud to XYZ of floatData
					 int correspondingIdx = correspondenceImage[i][j];

					 if( correspondingIdx != INVALID_INDEX ) {
						 floatData[offset] = (float)ptMatrix.data[correspondingIdx][0];
						 floatData[offset + bandsize] = (float)ptMatrix.data[correspondingIdx][1];
						 floatData[offset + bandsize *2] = (float)ptMatrix.data[correspondingIdx][2];
					 }
					 else {
						 floatData[offset] = 0;
						 floatData[offset + bandsize] = 0;
						 floatData[offset + bandsize *2] = 0;
					 }
		         }
	         }

	         xyzImage = new EDRXYZImageStream(image, "Faro PointCloud");
	         xyzImage.setData(image, floatData, numBands);
	         System.out.println("Conversion to EDRXYZImageStream Successful!");
        }
        catch( Exception e ) {
        }
        return xyzImage;
    }
}
