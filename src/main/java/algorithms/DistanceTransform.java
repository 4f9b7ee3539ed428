/*
 * Builds a cubic voxel grid around a point cloud, stores at each voxel centre the Euclidean
 * distance to the nearest input point, and answers distance queries at any coordinate by trilinear
 * interpolation of that grid. computeEuclideanDT must run before evaluate: it calls initialize to
 * set the bounds, cubeSize, imageSize and the occupancy grid, then fills the distance grid.
 * evaluate reads the boundmin, cubeSize and distance grid that call leaves behind.
 */
package algorithms;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import math.ScalarField;

//##############################################################################
public class DistanceTransform implements ScalarField
{
	/**
	 * Requested resolution per axis before initialize (100 by default). initialize overwrites this
	 * same object with the actual voxel counts, so a second computeEuclideanDT starts from the
	 * previous counts.
	 */
	public Point3i imageSize;
	/**
	 * Edge length of one voxel in world units, the same on all three axes.
	 */
	public double cubeSize;

	private boolean binaryImage3D[][][];
	/**
	 * Indexed [i][j][k]; each entry is the distance from that voxel's centre to the closest input
	 * point.
	 */
	private double euclideanDistanceField[][][];

	/**
	 * Corners of the world-space box the grid covers; after initialize this is the point bounds
	 * widened by the tolerance.
	 */
	private Point3d boundmin, boundmax;
	
	//##########################################################################
	public DistanceTransform()
	{
		this.imageSize = new Point3i(100, 100, 100);
		this.boundmin = new Point3d();
		this.boundmax = new Point3d();
	}
	
	//##########################################################################
	// Methods from ScalarField interface
	public Point3d getBoundMin(){return this.boundmin;}
	public Point3d getBoundMax(){return this.boundmax;}

	/**
	 * Copies the argument, so later changes to the caller's point do not move the bounds.
	 */
	public void setBoundMin(Point3d ptmin){this.boundmin = new Point3d(ptmin);}
	public void setBoundMax(Point3d ptmax){this.boundmax = new Point3d(ptmax);}

	//##########################################################################
	private void setImageSize(Point3i size)
	{
		this.imageSize = size;
	}
	
	//##########################################################################
	private void setImageSize(int x, int y, int z)
	{
		this.imageSize.x = x;
		this.imageSize.y = y;
		this.imageSize.z = z;
	}
	
	//##########################################################################
	private Point3f setpoint(int i, int j, int k)
	{
		Point3f tmp = new Point3f();
		// Voxel centre is half a cell past its lower edge, e.g. boundmin.x=0, cubeSize=0.5, i=2
		// gives 1.25.
		tmp.x = (float)(this.boundmin.x + (i+0.5f)*cubeSize);
		tmp.y = (float)(this.boundmin.y + (j+0.5f)*cubeSize);
		tmp.z = (float)(this.boundmin.z + (k+0.5f)*cubeSize);
		return tmp;
	}
	
	//##########################################################################
	private Point3i getpoint(Point3f pworld)
	{
		Point3i pindex = new Point3i();
		// Adding 0.5 before the int cast rounds to the nearest index for offsets at or above
		// boundmin, e.g. 1.25/0.5=2.5 becomes 3.
		pindex.x = (int)((pworld.x - this.boundmin.x)/cubeSize + 0.5);
		pindex.y = (int)((pworld.y - this.boundmin.y)/cubeSize + 0.5);
		pindex.z = (int)((pworld.z - this.boundmin.z)/cubeSize + 0.5);
		return pindex;
	}
	
	//##########################################################################
	private void initialize(Point3f coordinates[])
	{
		// With tolerance 2 each axis grows by half its extent on both sides, so x in [0,10]
		// becomes [-5,15].
		double tolerance = 2;
		Point3d tmpmin, tmpmax;

		// Starting at the opposite extremes lets the first point set both corners.
		this.boundmin = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		this.boundmax = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		
		for(int ptIndex = 0; ptIndex<coordinates.length; ptIndex++)
		{
			if(coordinates[ptIndex].x < boundmin.x)
				boundmin.x = coordinates[ptIndex].x;
			if(coordinates[ptIndex].y < boundmin.y)
				boundmin.y = coordinates[ptIndex].y;
			if(coordinates[ptIndex].z < boundmin.z)
				boundmin.z = coordinates[ptIndex].z;
			if(coordinates[ptIndex].x > boundmax.x)
				boundmax.x = coordinates[ptIndex].x;
			if(coordinates[ptIndex].y > boundmax.y)
				boundmax.y = coordinates[ptIndex].y;
			if(coordinates[ptIndex].z > boundmax.z)
				boundmax.z = coordinates[ptIndex].z;
		}
		
		tmpmin = new Point3d(boundmin);
		tmpmax = new Point3d(boundmax);

		tmpmin.x = boundmin.x - (0.5)*(tolerance-1)*(boundmax.x - boundmin.x);
		tmpmin.y = boundmin.y - (0.5)*(tolerance-1)*(boundmax.y - boundmin.y);
		tmpmin.z = boundmin.z - (0.5)*(tolerance-1)*(boundmax.z - boundmin.z);
		
		tmpmax.x = boundmax.x + (0.5)*(tolerance-1)*(boundmax.x - boundmin.x);
		tmpmax.y = boundmax.y + (0.5)*(tolerance-1)*(boundmax.y - boundmin.y);
		tmpmax.z = boundmax.z + (0.5)*(tolerance-1)*(boundmax.z - boundmin.z);
		
		boundmin = tmpmin;
		boundmax = tmpmax;
		
		double maxRange = boundmax.x - boundmin.x;
		int size = imageSize.x;
		if(boundmax.y - boundmin.y > maxRange)
		{
			maxRange = boundmax.y - boundmin.y;
			size = imageSize.y;
		}
		if(boundmax.z - boundmin.z > maxRange)
		{
			maxRange = boundmax.z - boundmin.z;
			size = imageSize.z;
		}
				
		// size never exceeds the largest requested count, so this divides the longest range by
		// that count; ranges 20,10,10 with 100 per axis give cubeSize 0.2 and counts 100,50,50.
		this.cubeSize = maxRange/Math.max(size, Math.max(imageSize.x, Math.max(imageSize.y, imageSize.z)));
		
		// Minimum of size 5 
		this.imageSize.x = (int)Math.ceil((boundmax.x - boundmin.x)/this.cubeSize);
		this.imageSize.y = (int)Math.ceil((boundmax.y - boundmin.y)/this.cubeSize);
		this.imageSize.z = (int)Math.ceil((boundmax.z - boundmin.z)/this.cubeSize);
		
		// An axis far thinner than the longest one gets few cells; each axis is held to at least
		// five.
		if(this.imageSize.x<=4) this.imageSize.x=5; 
		if(this.imageSize.y<=4) this.imageSize.y=5;
		if(this.imageSize.z<=4) this.imageSize.z=5;
		
		binaryImage3D = new boolean[imageSize.x][imageSize.y][imageSize.z];
		
		for(int i=0; i<imageSize.x; i++)
			for(int j=0; j<imageSize.y; j++)
				for(int k=0; k<imageSize.z; k++)
					binaryImage3D[i][j][k] = false; 
		
		// fill binaryImage3D
		Point3i pindex = new Point3i();
		
		for(int i=0; i<coordinates.length; i++)
		{
			// Marks the voxel each point rounds into; the widened box keeps every input point
			// inside the grid.
			pindex = getpoint(coordinates[i]);
			binaryImage3D[pindex.x][pindex.y][pindex.z] = true;
		}

	}
	
	//##########################################################################
	public void computeEuclideanDT(Point3f coordinates[])
	{
		// Recomputes the bounds from the points, replacing any set through setBoundMin or
		// setBoundMax.
		this.initialize(coordinates);
		
		euclideanDistanceField = new double[imageSize.x][imageSize.y][imageSize.z];
		
		// Starting at MAX_VALUE makes the first point's distance always win the comparison below.
		for(int i=0; i<this.binaryImage3D.length; i++)
			for(int j=0; j<this.binaryImage3D[0].length; j++)
				for(int k=0; k<this.binaryImage3D[0][0].length; k++)
					euclideanDistanceField[i][j][k] = Double.MAX_VALUE;
			
		// Brute force: every voxel centre is compared with every point, so the cost is voxels
		// times points.
		for(int i=0; i<this.binaryImage3D.length; i++)
			for(int j=0; j<this.binaryImage3D[0].length; j++)
				for(int k=0; k<this.binaryImage3D[0][0].length; k++)
				{
					Point3f cubeCenter = setpoint(i, j, k);
					for(int ptIndex = 0; ptIndex<coordinates.length; ptIndex++)
					{
						double distanceVal = coordinates[ptIndex].distance(cubeCenter);
						if(distanceVal < euclideanDistanceField[i][j][k])
						{
							euclideanDistanceField[i][j][k] = distanceVal;
						}
					}
				}
	}
	
	//##########################################################################
    /**
     *  Takes as input the spatial coordinates of the point(x,y,z) where the distance transform is to be computed. It uses a trilinear interpolation scheme to estimate the value of the distance transform at any point inside the cube bounded by the range (boundmax - boundmin)  
     */
	//##########################################################################
	public double evaluate(double x, double y, double z)
	{
		Point3i p_a = this.getpoint(new Point3f((float)x, (float)y, (float)z));
		Point3f p_a_world = this.setpoint(p_a.x, p_a.y, p_a.z);
		
		// Rounding can pick the voxel above the query; stepping back makes p_a the corner whose
		// centre is at or below the query, and the clamp covers queries below the first centre.
		if(p_a_world.x > x)
			p_a.x--;
		if(p_a_world.y > y)
			p_a.y--;
		if(p_a_world.z > z)
			p_a.z--;
		if(p_a.x < 0)
			p_a.x = 0;
		if(p_a.y < 0)
			p_a.y = 0;
		if(p_a.z < 0)
			p_a.z = 0;
		
		p_a_world = this.setpoint(p_a.x, p_a.y, p_a.z);
		
		// Cell corners: c, d, g, h step one in x; b, d, f, h in y; e through h in z.
		Point3i p_b = new Point3i(p_a.x, p_a.y + 1, p_a.z);
		Point3i p_c = new Point3i(p_a.x + 1, p_a.y, p_a.z);
		Point3i p_d = new Point3i(p_a.x + 1, p_a.y + 1, p_a.z);
		Point3i p_e = new Point3i(p_a.x, p_a.y, p_a.z + 1);
		Point3i p_f = new Point3i(p_a.x, p_a.y + 1, p_a.z + 1);
		Point3i p_g = new Point3i(p_a.x + 1, p_a.y, p_a.z + 1);
		Point3i p_h = new Point3i(p_a.x + 1, p_a.y + 1, p_a.z + 1);

		double value = 0.0;

		// Requiring indices below length-2 keeps every +1 corner in range; a query outside this
		// region returns 0.0.
		if(p_a.x<this.euclideanDistanceField.length-2 && p_a.y<this.euclideanDistanceField[0].length-2 && p_a.z<this.euclideanDistanceField[0][0].length-2)
		{
			// Fraction of a cell past p_a's centre; alpha_x=0.25 weights a by 0.75 and c by 0.25.
			// It can be negative after the clamp to 0.
			double alpha_x = (x - p_a_world.x)/this.cubeSize;
			double alpha_y = (y - p_a_world.y)/this.cubeSize;
			double alpha_z = (z - p_a_world.z)/this.cubeSize;

			// Interpolates along x on the four cell edges, then along y, then along z.
			double fp_ac = (1.0 - alpha_x)*euclideanDistanceField[p_a.x][p_a.y][p_a.z] + alpha_x*euclideanDistanceField[p_c.x][p_c.y][p_c.z];
			double fp_bd = (1.0 - alpha_x)*euclideanDistanceField[p_b.x][p_b.y][p_b.z] + alpha_x*euclideanDistanceField[p_d.x][p_d.y][p_d.z];
			double fp_eg = (1.0 - alpha_x)*euclideanDistanceField[p_e.x][p_e.y][p_e.z] + alpha_x*euclideanDistanceField[p_g.x][p_g.y][p_g.z];
			double fp_fh = (1.0 - alpha_x)*euclideanDistanceField[p_f.x][p_f.y][p_f.z] + alpha_x*euclideanDistanceField[p_h.x][p_h.y][p_h.z];

			double fp_abcd = (1.0 - alpha_y)*fp_ac + alpha_y*fp_bd;
			double fp_efgh = (1.0 - alpha_y)*fp_eg + alpha_y*fp_fh;

			value = (1.0 - alpha_z)*fp_abcd + alpha_z*fp_efgh;
		}
		
		return value;
	}
	
}
