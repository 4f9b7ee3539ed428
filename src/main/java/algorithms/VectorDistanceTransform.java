/*
 * Builds a voxel grid around a point set or a triangle mesh, marks the voxels the input touches,
 * and spreads to the other voxels a vector toward a marked voxel. It then answers distance queries
 * at any world point by interpolating the lengths of those vectors. computeVectorDT and
 * computeSurfaceVectorDT are the entry points. Each first runs initialize (through
 * initializeSurface for meshes), which sets boundmin, boundmax, cubeSize, imageSize and
 * binaryImage3D, and then fills vectorDistanceField with repeated forward and backward sweeps.
 * evaluate and evaluateVectorDistance read that shared state, so one compute method must run
 * before either is called.
 */
package algorithms;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import math.ScalarField;

public class VectorDistanceTransform implements ScalarField {	
	/**
	 * Serves as both the target resolution and the actual grid dimensions. initialize reads the
	 * entry for the longest padded axis to pick cubeSize, then overwrites all three entries with
	 * the grid size. A second compute call therefore starts from the previous grid's dimension
	 * rather than 200.
	 */
	public Point3i imageSize = new Point3i(200, 200, 200);
	/**
	 * Edge length of one cubic voxel in world units, set by initialize; used by every index/world
	 * conversion and by the neighbour offsets in the sweeps.
	 */
	public double cubeSize;
	/**
	 * True for voxels that hold an input point or, for meshes, lie on a triangle; these seed the
	 * distance field with zero vectors.
	 */
	private boolean[][][] binaryImage3D;
	/**
	 * Per-voxel offset vector, indexed [x][y][z] like binaryImage3D; its length is what the
	 * evaluate methods interpolate. It stays null until a compute method runs, so evaluating
	 * earlier throws NullPointerException.
	 */
	private Vector3f[][][] vectorDistanceField;
	 
	//boundmin and boundmax
	private Point3d boundmin = new Point3d();
	/**
	 * Padded world-space box of the grid; along x, voxel i starts at boundmin.x + i * cubeSize.
	 */
	private Point3d boundmax = new Point3d();
	
	@Override
	public Point3d getBoundMin() {
		// Returns the live object, not a copy, so a caller that changes it also shifts every later
		// index/world conversion.
		return this.boundmin;
	}
	
	@Override
	public Point3d getBoundMax() {
		return this.boundmax;
	}
	
	@Override
	public void setBoundMin(Point3d ptmin) {
		// Copies the argument but does not recompute cubeSize or imageSize, and the next compute
		// call replaces both bounds anyway.
		this.boundmin = new Point3d(ptmin);
	}
	
	@Override
	public void setBoundMax(Point3d ptmax) {
		this.boundmax = new Point3d(ptmax);
	}
	
	private void setImageSize(Point3i size) {
		// Keeps the caller's object itself, so the in-place updates initialize makes to imageSize
		// also show up in that object.
		this.imageSize = size;
	}
	
	private void setImageSize(int x, int y, int z) {
		// Changes the existing Point3i in place rather than replacing it, so any holder of that
		// object sees the new size.
		this.imageSize.x = x;
		this.imageSize.y = y;
		this.imageSize.z = z;
	}
	
	
	/***
	 * @index point index in 3D binary image
	 * @return world position
	 */
	private Point3f setpoint(int i, int j, int k) {
		// Returns the voxel centre, so index 0 maps to boundmin + 0.5 * cubeSize; with boundmin.x
		// 0 and cubeSize 2, i = 3 gives x = 7.
		Point3f pt = new Point3f();
		pt.x = (float) (boundmin.x + (i + 0.5f) * cubeSize);
		pt.y = (float) (boundmin.y + (j + 0.5f) * cubeSize);
		pt.z = (float) (boundmin.z + (k + 0.5f) * cubeSize);
		return pt;
	}
	
	//	Returned value is pixel index
	private Point3i getpoint(Point3f pworld) {	// world position to pixel index
		// Adds 0.5 before an int cast that truncates toward zero, so for points at or above
		// boundmin the offset in voxels rounds to the nearest integer: with cubeSize 1, an offset
		// of 2.4 gives 2 and 2.6 gives 3. The result is not range-checked.
		Point3i pindex = new Point3i();
		pindex.x = (int)((pworld.x - boundmin.x) / cubeSize + 0.5);
		pindex.y = (int)((pworld.y - boundmin.y) / cubeSize + 0.5);
		pindex.z = (int)((pworld.z - boundmin.z) / cubeSize + 0.5);
		return pindex;
	}
	
	//	construct binary 3D image
	private void  initialize(Point3f[] coordinates){
		//construct voxel map for distance field computing
		double tolerance = 2;
		// Sentinel extremes, so the first point replaces them on every axis.
		boundmin = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		boundmax = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int ptIndex = 0; ptIndex < coordinates.length; ptIndex++)
		{
			if (coordinates[ptIndex].x < boundmin.x) boundmin.x = coordinates[ptIndex].x;
			if (coordinates[ptIndex].y < boundmin.y) boundmin.y = coordinates[ptIndex].y;
			if (coordinates[ptIndex].z < boundmin.z) boundmin.z = coordinates[ptIndex].z;
			if (coordinates[ptIndex].x > boundmax.x) boundmax.x = coordinates[ptIndex].x;
			if (coordinates[ptIndex].y > boundmax.y) boundmax.y = coordinates[ptIndex].y;
			if (coordinates[ptIndex].z > boundmax.z) boundmax.z = coordinates[ptIndex].z;
		}
		
		// Pads the box by half its extent on each side (tolerance 2 gives the factor 0.5 * (2 -
		// 1)), doubling every extent: x from 0 to 10 becomes -5 to 15. This keeps the input away
		// from the outermost voxel layer, which the sweeps never update.
		Point3d newBoundMin = new Point3d(boundmin);
		Point3d newBoundMax = new Point3d(boundmax);
		newBoundMin.x = boundmin.x - 0.5 * (tolerance - 1) * (boundmax.x - boundmin.x);
		newBoundMin.y = boundmin.y - 0.5 * (tolerance - 1) * (boundmax.y - boundmin.y);
		newBoundMin.z = boundmin.z - 0.5 * (tolerance - 1) * (boundmax.z - boundmin.z);
		newBoundMax.x = boundmax.x + 0.5 * (tolerance - 1) * (boundmax.x - boundmin.x);
		newBoundMax.y = boundmax.y + 0.5 * (tolerance - 1) * (boundmax.y - boundmin.y);
		newBoundMax.z = boundmax.z + 0.5 * (tolerance - 1) * (boundmax.z - boundmin.z);
		
		boundmin = newBoundMin;
		boundmax = newBoundMax;
		
		// Takes the longest padded axis and divides it by that axis's target count, so voxels are
		// cubes and that axis gets about that many. Example: padded extents 20, 10 and 5 with
		// target 200 give cubeSize 0.1 and a grid of 200 by 100 by 50.
		double maxRange = boundmax.x - boundmin.x;
		int size = imageSize.x;
		if ((boundmax.y - boundmin.y) > maxRange)
		{
			maxRange = boundmax.y - boundmin.y;
			size = imageSize.y;
		}
		if ((boundmax.z - boundmin.z) > maxRange)
		{
			maxRange = boundmax.z - boundmin.z;
			size = imageSize.z;
		}
		cubeSize = maxRange / size;
		imageSize.x = (int) Math.ceil((boundmax.x - boundmin.x) / cubeSize);
		imageSize.y = (int) Math.ceil((boundmax.y - boundmin.y) / cubeSize);
		imageSize.z = (int) Math.ceil((boundmax.z - boundmin.z) / cubeSize);
		
		// An axis with zero extent, as when all points share one plane, gives ceil(0) = 0; forcing
		// at least 5 leaves interior voxels for the sweeps and room for interpolation.
		if (imageSize.x <= 4) imageSize.x = 5;
		if (imageSize.y <= 4) imageSize.y = 5;
		if (imageSize.z <= 4) imageSize.z = 5;
		
		// New Java boolean arrays already start false; the loop below sets every voxel to false
		// explicitly.
		binaryImage3D = new boolean[imageSize.x][imageSize.y][imageSize.z];
		for (int i = 0; i < imageSize.x; i++)
		{
			for (int j = 0; j < imageSize.y; j++)
			{
				for (int k = 0; k < imageSize.z; k++)
				{
					binaryImage3D[i][j][k] = false;
				}
			}
		}
		
		Point3i pindex = new Point3i();
		// Marks the voxel nearest each point, and duplicate points simply mark the same voxel
		// again. Because of the padding, on an axis with non-zero extent the points land between
		// about a quarter and three quarters of the grid.
		for (int i = 0; i < coordinates.length; i++)
		{
			pindex = getpoint(coordinates[i]);
			binaryImage3D[pindex.x][pindex.y][pindex.z] = true;
		}
	}
	
	private void  initializeSurface(Point3f[] coordinates, int[] coordinateIndices) {
		// Marks the point voxels first, so each triangle vertex is already set and the test below
		// looks only at unmarked voxels.
		initialize(coordinates);
		Point3i pindex1 = new Point3i();
		Point3i pindex2 = new Point3i();
		Point3i pindex3 = new Point3i();
		Vector3f edge1 = new Vector3f();
		Vector3f edge2 = new Vector3f();
		Vector3f edge3 = new Vector3f();
		// Reads the indices three at a time as triangles; the bound length - 2 drops a trailing
		// group of fewer than three.
		for (int i = 0; i < coordinateIndices.length-2; i+=3)
		{
			int index1 = coordinateIndices[i];
			int index2 = coordinateIndices[i+1];
			int index3 = coordinateIndices[i+2];
			
			pindex1 = getpoint(coordinates[index1]);
			pindex2 = getpoint(coordinates[index2]);
			pindex3 = getpoint(coordinates[index3]);
			// The triangle's voxel bounding box, taken from its rounded vertex indices; only
			// voxels inside it are tested.
			int minXindex = Math.min(Math.min(pindex1.x, pindex2.x), pindex3.x);
			int minYindex = Math.min(Math.min(pindex1.y, pindex2.y), pindex3.y);
			int minZindex = Math.min(Math.min(pindex1.z, pindex2.z), pindex3.z);
			int maxXindex = Math.max(Math.max(pindex1.x, pindex2.x), pindex3.x);
			int maxYindex = Math.max(Math.max(pindex1.y, pindex2.y), pindex3.y);
			int maxZindex = Math.max(Math.max(pindex1.z, pindex2.z), pindex3.z);
			
			for (int x = minXindex; x <= maxXindex; x++)
			{
				for (int y = minYindex; y <= maxYindex; y++)
				{
					for (int z = minZindex; z <= maxZindex; z++)
					{
						if (binaryImage3D[x][y][z] == false)
						{
							// Builds vectors from this voxel's centre to the three vertices;
							// Vector3f.angle returns the angles between them in radians.
							Point3f pposition = setpoint(x, y, z);
							edge1.sub(coordinates[index1], pposition);
							edge2.sub(coordinates[index2], pposition);
							edge3.sub(coordinates[index3], pposition);
							
							// For a point inside the triangle and in its plane, the three angles
							// sum to exactly 2π. Moving off the plane or outside the triangle
							// makes the sum smaller, so the narrow window below accepts only
							// centres close to the triangle's surface.
							double angle1 = (double)edge1.angle(edge2);
							double angle2 = (double)edge1.angle(edge3);
							double angle3 = (double)edge2.angle(edge3);
							
							// voxel lies on the triangle when the angles to its vertices sum to about 2*PI
							if (angle1 + angle2 + angle3 < 6.300638599699529 &&
									angle1 + angle2 + angle3 > 6.265732014659643)
							{
								// Marking in place also makes overlapping later triangles skip
								// this voxel.
								binaryImage3D[x][y][z] = true;
							}
						}
					}
				}
			}
		}
	}
	
	
	//	compute vector distance field
	public void computeVectorDT(Point3f[] coordinates) {
		// Point-cloud entry point: initialize builds the grid and seeds, then each round runs a
		// forward pass over increasing i, j, k and a backward pass over decreasing ones, updating
		// vectors in place.
		System.out.println("computing vector distance field start");
		initialize(coordinates);
		vectorDistanceField = new Vector3f[imageSize.x][imageSize.y][imageSize.z];
		// Seeds start at zero. Every other voxel starts with all components at Float.MAX_VALUE, so
		// any candidate built from a seed's finite vector is shorter.
		for (int i = 0; i < imageSize.x; i++)
		for (int j = 0; j < imageSize.y; j++)
		for (int k = 0; k < imageSize.z; k++)
		{
			vectorDistanceField[i][j][k] = new Vector3f();
			if (binaryImage3D[i][j][k] == true)
			{
				vectorDistanceField[i][j][k].x = 0.0f;
				vectorDistanceField[i][j][k].y = 0.0f;
				vectorDistanceField[i][j][k].z = 0.0f;
			}
			else
			{
				vectorDistanceField[i][j][k].x = Float.MAX_VALUE;
				vectorDistanceField[i][j][k].y = Float.MAX_VALUE;
				vectorDistanceField[i][j][k].z = Float.MAX_VALUE;
			}
		}
		
		// neighborDistance is scratch space reused for every voxel. cubeDistance holds the world
		// offset from the current voxel to each of its 26 neighbours, ordered with x fastest, then
		// y, then z, and with the centre (0,0,0) left out between entries 12 and 13.
		Vector3f[] neighborDistance = new Vector3f[26];
		Vector3f[] cubeDistance = new Vector3f[26];
		for (int i = 0; i < 26; i++)
		{
			neighborDistance[i] = new Vector3f();
			cubeDistance[i] = new Vector3f();
		}
		cubeDistance[0].set(-1, -1, -1);
		cubeDistance[0].scale((float)cubeSize);
		cubeDistance[1].set(0, -1, -1);
		cubeDistance[1].scale((float)cubeSize);
		cubeDistance[2].set(1, -1, -1);
		cubeDistance[2].scale((float)cubeSize);
		cubeDistance[3].set(-1, 0, -1);
		cubeDistance[3].scale((float)cubeSize);
		cubeDistance[4].set(0, 0, -1);
		cubeDistance[4].scale((float)cubeSize);
		cubeDistance[5].set(1, 0, -1);
		cubeDistance[5].scale((float)cubeSize);
		cubeDistance[6].set(-1, 1, -1);
		cubeDistance[6].scale((float)cubeSize);
		cubeDistance[7].set(0, 1, -1);
		cubeDistance[7].scale((float)cubeSize);
		cubeDistance[8].set(1, 1, -1);
		cubeDistance[8].scale((float)cubeSize);
		
		cubeDistance[9].set(-1, -1, 0);
		cubeDistance[9].scale((float)cubeSize);
		cubeDistance[10].set(0, -1, 0);
		cubeDistance[10].scale((float)cubeSize);
		cubeDistance[11].set(1, -1, 0);
		cubeDistance[11].scale((float)cubeSize);
		cubeDistance[12].set(-1, 0, 0);
		cubeDistance[12].scale((float)cubeSize);
		cubeDistance[13].set(1, 0, 0);
		cubeDistance[13].scale((float)cubeSize);
		cubeDistance[14].set(-1, 1, 0);
		cubeDistance[14].scale((float)cubeSize);
		cubeDistance[15].set(0, 1, 0);
		cubeDistance[15].scale((float)cubeSize);
		cubeDistance[16].set(1, 1, 0);
		cubeDistance[16].scale((float)cubeSize);
		
		cubeDistance[17].set(-1, -1, 1);
		cubeDistance[17].scale((float)cubeSize);
		cubeDistance[18].set(0, -1, 1);
		cubeDistance[18].scale((float)cubeSize);
		cubeDistance[19].set(1, -1, 1);
		cubeDistance[19].scale((float)cubeSize);
		cubeDistance[20].set(-1, 0, 1);
		cubeDistance[20].scale((float)cubeSize);
		cubeDistance[21].set(0, 0, 1);
		cubeDistance[21].scale((float)cubeSize);
		cubeDistance[22].set(1, 0, 1);
		cubeDistance[22].scale((float)cubeSize);
		cubeDistance[23].set(-1, 1, 1);
		cubeDistance[23].scale((float)cubeSize);
		cubeDistance[24].set(0, 1, 1);
		cubeDistance[24].scale((float)cubeSize);
		cubeDistance[25].set(1, 1, 1);
		cubeDistance[25].scale((float)cubeSize);
		
		// Runs maxSize / 2 rounds of both passes, so a 200 by 100 by 50 grid gets 100 rounds.
		int maxSize = Math.max(Math.max(imageSize.x, imageSize.y), imageSize.z);
		System.out.println("Total computing range " + maxSize / 2);
		int pct = 0;
		int i, j, k, l;
		for (int loop = 0; loop < maxSize / 2; loop++)
		{
			// The forward pass runs from 1 to size - 2 so that all 26 neighbours exist; the outer
			// voxel layer is read but never updated. Because updates are written in place, a value
			// improved earlier in this pass feeds voxels later in the same pass.
			for (i = 1; i < imageSize.x - 1; i++)
			{
				for (j = 1; j < imageSize.y - 1; j++)
				{
					for (k = 1; k < imageSize.z - 1; k++)
					{
						// Each candidate is the neighbour's vector plus the offset from this voxel
						// to that neighbour, a path to a seed through that neighbour. Example: a
						// seed at (5,5,5) holds 0, so at (6,5,5) entry 12 adds (-c,0,0) for length
						// c; at (7,5,5) the same entry then gives (-2c,0,0), length 2c.
						neighborDistance[0].add(vectorDistanceField[i-1][j-1][k-1], cubeDistance[0]);
						neighborDistance[1].add(vectorDistanceField[i][j-1][k-1], cubeDistance[1]);
						neighborDistance[2].add(vectorDistanceField[i+1][j-1][k-1], cubeDistance[2]);
						neighborDistance[3].add(vectorDistanceField[i-1][j][k-1], cubeDistance[3]);
						neighborDistance[4].add(vectorDistanceField[i][j][k-1], cubeDistance[4]);
						neighborDistance[5].add(vectorDistanceField[i+1][j][k-1], cubeDistance[5]);
						neighborDistance[6].add(vectorDistanceField[i-1][j+1][k-1], cubeDistance[6]);
						neighborDistance[7].add(vectorDistanceField[i][j+1][k-1], cubeDistance[7]);
						neighborDistance[8].add(vectorDistanceField[i+1][j+1][k-1], cubeDistance[8]);
						
						neighborDistance[9].add(vectorDistanceField[i-1][j-1][k], cubeDistance[9]);
						neighborDistance[10].add(vectorDistanceField[i][j-1][k], cubeDistance[10]);
						neighborDistance[11].add(vectorDistanceField[i+1][j-1][k], cubeDistance[11]);
						neighborDistance[12].add(vectorDistanceField[i-1][j][k], cubeDistance[12]);
						neighborDistance[13].add(vectorDistanceField[i+1][j][k], cubeDistance[13]);
						neighborDistance[14].add(vectorDistanceField[i-1][j+1][k], cubeDistance[14]);
						neighborDistance[15].add(vectorDistanceField[i][j+1][k], cubeDistance[15]);
						neighborDistance[16].add(vectorDistanceField[i+1][j+1][k], cubeDistance[16]);
			
						neighborDistance[17].add(vectorDistanceField[i-1][j-1][k+1], cubeDistance[17]);
						neighborDistance[18].add(vectorDistanceField[i][j-1][k+1], cubeDistance[18]);
						neighborDistance[19].add(vectorDistanceField[i+1][j-1][k+1], cubeDistance[19]);
						neighborDistance[20].add(vectorDistanceField[i-1][j][k+1], cubeDistance[20]);
						neighborDistance[21].add(vectorDistanceField[i][j][k+1], cubeDistance[21]);
						neighborDistance[22].add(vectorDistanceField[i+1][j][k+1], cubeDistance[22]);
						neighborDistance[23].add(vectorDistanceField[i-1][j+1][k+1], cubeDistance[23]);
						neighborDistance[24].add(vectorDistanceField[i][j+1][k+1], cubeDistance[24]);
						neighborDistance[25].add(vectorDistanceField[i+1][j+1][k+1], cubeDistance[25]);
						
						// Keeps the shortest of the 26 candidates; strict less-than means a tie
						// keeps the lowest entry.
						float minDistance = Float.MAX_VALUE;
						Vector3f minDistanceVec = new Vector3f();
						for (l = 0; l < 26; l++)
						{
							if (neighborDistance[l].length() < minDistance)
							{
								minDistance = neighborDistance[l].length();
								minDistanceVec.set(neighborDistance[l]);
							}
						}
						
						// Replaces the stored vector only when the best candidate is strictly
						// shorter, so seeds, with length 0, never change.
						if (minDistance < vectorDistanceField[i][j][k].length())
						{
							vectorDistanceField[i][j][k].set(minDistanceVec);
						}
					}
				}
			}
	
			// The backward pass applies the same update in reverse order, carrying distances
			// toward lower indices. The forward pass moves them that way by only one voxel per
			// round, because it reads those neighbours before updating them.
			for (i = imageSize.x - 2; i > 0; i--)
			{
				for (j = imageSize.y - 2; j > 0; j--)
				{
					for (k = imageSize.z - 2; k > 0; k--)
					{
						
						neighborDistance[0].add(vectorDistanceField[i-1][j-1][k-1], cubeDistance[0]);
						neighborDistance[1].add(vectorDistanceField[i][j-1][k-1], cubeDistance[1]);
						neighborDistance[2].add(vectorDistanceField[i+1][j-1][k-1], cubeDistance[2]);
						neighborDistance[3].add(vectorDistanceField[i-1][j][k-1], cubeDistance[3]);
						neighborDistance[4].add(vectorDistanceField[i][j][k-1], cubeDistance[4]);
						neighborDistance[5].add(vectorDistanceField[i+1][j][k-1], cubeDistance[5]);
						neighborDistance[6].add(vectorDistanceField[i-1][j+1][k-1], cubeDistance[6]);
						neighborDistance[7].add(vectorDistanceField[i][j+1][k-1], cubeDistance[7]);
						neighborDistance[8].add(vectorDistanceField[i+1][j+1][k-1], cubeDistance[8]);
						
						neighborDistance[9].add(vectorDistanceField[i-1][j-1][k], cubeDistance[9]);
						neighborDistance[10].add(vectorDistanceField[i][j-1][k], cubeDistance[10]);
						neighborDistance[11].add(vectorDistanceField[i+1][j-1][k], cubeDistance[11]);
						neighborDistance[12].add(vectorDistanceField[i-1][j][k], cubeDistance[12]);
						neighborDistance[13].add(vectorDistanceField[i+1][j][k], cubeDistance[13]);
						neighborDistance[14].add(vectorDistanceField[i-1][j+1][k], cubeDistance[14]);
						neighborDistance[15].add(vectorDistanceField[i][j+1][k], cubeDistance[15]);
						neighborDistance[16].add(vectorDistanceField[i+1][j+1][k], cubeDistance[16]);
			
						neighborDistance[17].add(vectorDistanceField[i-1][j-1][k+1], cubeDistance[17]);
						neighborDistance[18].add(vectorDistanceField[i][j-1][k+1], cubeDistance[18]);
						neighborDistance[19].add(vectorDistanceField[i+1][j-1][k+1], cubeDistance[19]);
						neighborDistance[20].add(vectorDistanceField[i-1][j][k+1], cubeDistance[20]);
						neighborDistance[21].add(vectorDistanceField[i][j][k+1], cubeDistance[21]);
						neighborDistance[22].add(vectorDistanceField[i+1][j][k+1], cubeDistance[22]);
						neighborDistance[23].add(vectorDistanceField[i-1][j+1][k+1], cubeDistance[23]);
						neighborDistance[24].add(vectorDistanceField[i][j+1][k+1], cubeDistance[24]);
						neighborDistance[25].add(vectorDistanceField[i+1][j+1][k+1], cubeDistance[25]);
						
						float minDistance = Float.MAX_VALUE;
						Vector3f minDistanceVec = new Vector3f();
						for (l = 0; l < 26; l++)
						{
							if (neighborDistance[l].length() < minDistance)
							{
								minDistance = neighborDistance[l].length();
								minDistanceVec.set(neighborDistance[l]);
							}
						}
						
						if (minDistance < vectorDistanceField[i][j][k].length())
						{
							vectorDistanceField[i][j][k].set(minDistanceVec);
						}
					}
				}
			}
			// pct grows by 10 after each print, so progress appears at rounds 0, 10, 20 and so on.
			if (loop >= pct)
			{
				System.out.println("Computing range " + loop + " finished");
				pct += 10;
			}
		}
	}
	
	/**
	 * Mesh version of computeVectorDT, with coordinateIndices listing vertex triples into
	 * coordinates. initializeSurface also marks voxels on the triangles, so distances are measured
	 * to the surface and not to the vertices alone. The field setup, offsets and sweeps below
	 * repeat computeVectorDT.
	 */
	public void computeSurfaceVectorDT(Point3f[] coordinates, int[] coordinateIndices) {
		System.out.println("computing vector distance field start");
		initializeSurface(coordinates, coordinateIndices);
		vectorDistanceField = new Vector3f[imageSize.x][imageSize.y][imageSize.z];
		for (int i = 0; i < imageSize.x; i++)
		for (int j = 0; j < imageSize.y; j++)
		for (int k = 0; k < imageSize.z; k++)
		{
			vectorDistanceField[i][j][k] = new Vector3f();
			if (binaryImage3D[i][j][k] == true)
			{
				vectorDistanceField[i][j][k].x = 0.0f;
				vectorDistanceField[i][j][k].y = 0.0f;
				vectorDistanceField[i][j][k].z = 0.0f;
			}
			else
			{
				vectorDistanceField[i][j][k].x = Float.MAX_VALUE;
				vectorDistanceField[i][j][k].y = Float.MAX_VALUE;
				vectorDistanceField[i][j][k].z = Float.MAX_VALUE;
			}
		}
		
		Vector3f[] neighborDistance = new Vector3f[26];
		Vector3f[] cubeDistance = new Vector3f[26];
		for (int i = 0; i < 26; i++)
		{
			neighborDistance[i] = new Vector3f();
			cubeDistance[i] = new Vector3f();
		}
		cubeDistance[0].set(-1, -1, -1);
		cubeDistance[0].scale((float)cubeSize);
		cubeDistance[1].set(0, -1, -1);
		cubeDistance[1].scale((float)cubeSize);
		cubeDistance[2].set(1, -1, -1);
		cubeDistance[2].scale((float)cubeSize);
		cubeDistance[3].set(-1, 0, -1);
		cubeDistance[3].scale((float)cubeSize);
		cubeDistance[4].set(0, 0, -1);
		cubeDistance[4].scale((float)cubeSize);
		cubeDistance[5].set(1, 0, -1);
		cubeDistance[5].scale((float)cubeSize);
		cubeDistance[6].set(-1, 1, -1);
		cubeDistance[6].scale((float)cubeSize);
		cubeDistance[7].set(0, 1, -1);
		cubeDistance[7].scale((float)cubeSize);
		cubeDistance[8].set(1, 1, -1);
		cubeDistance[8].scale((float)cubeSize);
		
		cubeDistance[9].set(-1, -1, 0);
		cubeDistance[9].scale((float)cubeSize);
		cubeDistance[10].set(0, -1, 0);
		cubeDistance[10].scale((float)cubeSize);
		cubeDistance[11].set(1, -1, 0);
		cubeDistance[11].scale((float)cubeSize);
		cubeDistance[12].set(-1, 0, 0);
		cubeDistance[12].scale((float)cubeSize);
		cubeDistance[13].set(1, 0, 0);
		cubeDistance[13].scale((float)cubeSize);
		cubeDistance[14].set(-1, 1, 0);
		cubeDistance[14].scale((float)cubeSize);
		cubeDistance[15].set(0, 1, 0);
		cubeDistance[15].scale((float)cubeSize);
		cubeDistance[16].set(1, 1, 0);
		cubeDistance[16].scale((float)cubeSize);
		
		cubeDistance[17].set(-1, -1, 1);
		cubeDistance[17].scale((float)cubeSize);
		cubeDistance[18].set(0, -1, 1);
		cubeDistance[18].scale((float)cubeSize);
		cubeDistance[19].set(1, -1, 1);
		cubeDistance[19].scale((float)cubeSize);
		cubeDistance[20].set(-1, 0, 1);
		cubeDistance[20].scale((float)cubeSize);
		cubeDistance[21].set(0, 0, 1);
		cubeDistance[21].scale((float)cubeSize);
		cubeDistance[22].set(1, 0, 1);
		cubeDistance[22].scale((float)cubeSize);
		cubeDistance[23].set(-1, 1, 1);
		cubeDistance[23].scale((float)cubeSize);
		cubeDistance[24].set(0, 1, 1);
		cubeDistance[24].scale((float)cubeSize);
		cubeDistance[25].set(1, 1, 1);
		cubeDistance[25].scale((float)cubeSize);
		
		int maxSize = Math.max(Math.max(imageSize.x, imageSize.y), imageSize.z);
		System.out.println("Total computing range " + maxSize / 2);
		int pct = 0;
		int i, j, k, l;
		// Same rounds and passes as computeVectorDT; a change to the update rule there needs the
		// same change here to keep the two fields comparable.
		for (int loop = 0; loop < maxSize / 2; loop++)
		{
			for (i = 1; i < imageSize.x - 1; i++)
			{
				for (j = 1; j < imageSize.y - 1; j++)
				{
					for (k = 1; k < imageSize.z - 1; k++)
					{
						neighborDistance[0].add(vectorDistanceField[i-1][j-1][k-1], cubeDistance[0]);
						neighborDistance[1].add(vectorDistanceField[i][j-1][k-1], cubeDistance[1]);
						neighborDistance[2].add(vectorDistanceField[i+1][j-1][k-1], cubeDistance[2]);
						neighborDistance[3].add(vectorDistanceField[i-1][j][k-1], cubeDistance[3]);
						neighborDistance[4].add(vectorDistanceField[i][j][k-1], cubeDistance[4]);
						neighborDistance[5].add(vectorDistanceField[i+1][j][k-1], cubeDistance[5]);
						neighborDistance[6].add(vectorDistanceField[i-1][j+1][k-1], cubeDistance[6]);
						neighborDistance[7].add(vectorDistanceField[i][j+1][k-1], cubeDistance[7]);
						neighborDistance[8].add(vectorDistanceField[i+1][j+1][k-1], cubeDistance[8]);
						
						neighborDistance[9].add(vectorDistanceField[i-1][j-1][k], cubeDistance[9]);
						neighborDistance[10].add(vectorDistanceField[i][j-1][k], cubeDistance[10]);
						neighborDistance[11].add(vectorDistanceField[i+1][j-1][k], cubeDistance[11]);
						neighborDistance[12].add(vectorDistanceField[i-1][j][k], cubeDistance[12]);
						neighborDistance[13].add(vectorDistanceField[i+1][j][k], cubeDistance[13]);
						neighborDistance[14].add(vectorDistanceField[i-1][j+1][k], cubeDistance[14]);
						neighborDistance[15].add(vectorDistanceField[i][j+1][k], cubeDistance[15]);
						neighborDistance[16].add(vectorDistanceField[i+1][j+1][k], cubeDistance[16]);
			
						neighborDistance[17].add(vectorDistanceField[i-1][j-1][k+1], cubeDistance[17]);
						neighborDistance[18].add(vectorDistanceField[i][j-1][k+1], cubeDistance[18]);
						neighborDistance[19].add(vectorDistanceField[i+1][j-1][k+1], cubeDistance[19]);
						neighborDistance[20].add(vectorDistanceField[i-1][j][k+1], cubeDistance[20]);
						neighborDistance[21].add(vectorDistanceField[i][j][k+1], cubeDistance[21]);
						neighborDistance[22].add(vectorDistanceField[i+1][j][k+1], cubeDistance[22]);
						neighborDistance[23].add(vectorDistanceField[i-1][j+1][k+1], cubeDistance[23]);
						neighborDistance[24].add(vectorDistanceField[i][j+1][k+1], cubeDistance[24]);
						neighborDistance[25].add(vectorDistanceField[i+1][j+1][k+1], cubeDistance[25]);
						
						float minDistance = Float.MAX_VALUE;
						Vector3f minDistanceVec = new Vector3f();
						for (l = 0; l < 26; l++)
						{
							if (neighborDistance[l].length() < minDistance)
							{
								minDistance = neighborDistance[l].length();
								minDistanceVec.set(neighborDistance[l]);
							}
						}
						
						if (minDistance < vectorDistanceField[i][j][k].length())
						{
							vectorDistanceField[i][j][k].set(minDistanceVec);
						}
					}
				}
			}
	
			for (i = imageSize.x - 2; i > 0; i--)
			{
				for (j = imageSize.y - 2; j > 0; j--)
				{
					for (k = imageSize.z - 2; k > 0; k--)
					{
						
						neighborDistance[0].add(vectorDistanceField[i-1][j-1][k-1], cubeDistance[0]);
						neighborDistance[1].add(vectorDistanceField[i][j-1][k-1], cubeDistance[1]);
						neighborDistance[2].add(vectorDistanceField[i+1][j-1][k-1], cubeDistance[2]);
						neighborDistance[3].add(vectorDistanceField[i-1][j][k-1], cubeDistance[3]);
						neighborDistance[4].add(vectorDistanceField[i][j][k-1], cubeDistance[4]);
						neighborDistance[5].add(vectorDistanceField[i+1][j][k-1], cubeDistance[5]);
						neighborDistance[6].add(vectorDistanceField[i-1][j+1][k-1], cubeDistance[6]);
						neighborDistance[7].add(vectorDistanceField[i][j+1][k-1], cubeDistance[7]);
						neighborDistance[8].add(vectorDistanceField[i+1][j+1][k-1], cubeDistance[8]);
						
						neighborDistance[9].add(vectorDistanceField[i-1][j-1][k], cubeDistance[9]);
						neighborDistance[10].add(vectorDistanceField[i][j-1][k], cubeDistance[10]);
						neighborDistance[11].add(vectorDistanceField[i+1][j-1][k], cubeDistance[11]);
						neighborDistance[12].add(vectorDistanceField[i-1][j][k], cubeDistance[12]);
						neighborDistance[13].add(vectorDistanceField[i+1][j][k], cubeDistance[13]);
						neighborDistance[14].add(vectorDistanceField[i-1][j+1][k], cubeDistance[14]);
						neighborDistance[15].add(vectorDistanceField[i][j+1][k], cubeDistance[15]);
						neighborDistance[16].add(vectorDistanceField[i+1][j+1][k], cubeDistance[16]);
			
						neighborDistance[17].add(vectorDistanceField[i-1][j-1][k+1], cubeDistance[17]);
						neighborDistance[18].add(vectorDistanceField[i][j-1][k+1], cubeDistance[18]);
						neighborDistance[19].add(vectorDistanceField[i+1][j-1][k+1], cubeDistance[19]);
						neighborDistance[20].add(vectorDistanceField[i-1][j][k+1], cubeDistance[20]);
						neighborDistance[21].add(vectorDistanceField[i][j][k+1], cubeDistance[21]);
						neighborDistance[22].add(vectorDistanceField[i+1][j][k+1], cubeDistance[22]);
						neighborDistance[23].add(vectorDistanceField[i-1][j+1][k+1], cubeDistance[23]);
						neighborDistance[24].add(vectorDistanceField[i][j+1][k+1], cubeDistance[24]);
						neighborDistance[25].add(vectorDistanceField[i+1][j+1][k+1], cubeDistance[25]);
						
						float minDistance = Float.MAX_VALUE;
						Vector3f minDistanceVec = new Vector3f();
						for (l = 0; l < 26; l++)
						{
							if (neighborDistance[l].length() < minDistance)
							{
								minDistance = neighborDistance[l].length();
								minDistanceVec.set(neighborDistance[l]);
							}
						}
						
						if (minDistance < vectorDistanceField[i][j][k].length())
						{
							vectorDistanceField[i][j][k].set(minDistanceVec);
						}
					}
				}
			}
			if (loop >= pct)
			{
				System.out.println("Computing range " + loop + " finished");
				pct += 10;
			}
		}
	}
	
	
	/**
	 * Trilinear interpolation of vector lengths between the eight voxel centres around the query
	 * point. It returns 0 when that cell would reach into the last two layers of the grid.
	 */
	@Override
	public double evaluate(double x, double y, double z) 
	{
		// evaluate distance from [x, y, z] to coordinates point cloud(triangular mesh vertices)
		Point3i p_a = getpoint(new Point3f((float)x, (float)y, (float)z));
		// getpoint rounds to the nearest index, which may have its centre above the query, so
		// stepping down where the centre lies past the query makes p_a the lower corner of the
		// cell of centres containing it. With boundmin.x 0 and cubeSize 1, x = 3.2 rounds to 3,
		// whose centre 3.5 is above, giving p_a.x = 2 (centre 2.5); x = 3.7 gives 4 (centre 4.5),
		// then 3.
		Point3f p_a_world =setpoint(p_a.x, p_a.y, p_a.z);
		if (p_a_world.x > x)  p_a.x--;
		if (p_a_world.y > y)  p_a.y--;
		if (p_a_world.z > z)  p_a.z--;
		// Clamping keeps indices valid for queries below the first centre; alpha then comes out
		// negative and the formula extrapolates.
		if (p_a.x < 0)  p_a.x = 0;
		if (p_a.y < 0)  p_a.y = 0;
		if (p_a.z < 0)  p_a.z = 0;
		p_a_world = setpoint(p_a.x, p_a.y, p_a.z);
		
		Point3i p_b = new Point3i(p_a.x, p_a.y + 1, p_a.z);
		Point3i p_c = new Point3i(p_a.x + 1, p_a.y, p_a.z);
		Point3i p_d = new Point3i(p_a.x + 1, p_a.y + 1, p_a.z);
		Point3i p_e = new Point3i(p_a.x, p_a.y, p_a.z + 1);
		Point3i p_f = new Point3i(p_a.x, p_a.y + 1, p_a.z + 1);
		Point3i p_g = new Point3i(p_a.x + 1, p_a.y, p_a.z + 1);
		Point3i p_h = new Point3i(p_a.x + 1, p_a.y + 1, p_a.z + 1);
		
		double value = 0;
		// Requires p_a + 1 to be at most length - 2 on each axis; queries outside this return 0
		// instead of throwing.
		if (p_a.x < vectorDistanceField.length - 2 && p_a.y < vectorDistanceField[0].length - 2
				&& p_a.z < vectorDistanceField[0][0].length - 2)
		{
			// Fractions of a voxel from p_a's centre toward p_a + 1. Continuing the x = 3.2
			// example, alpha_x = (3.2 - 2.5) / 1 = 0.7, so index 3 gets weight 0.7 and index 2
			// gets 0.3.
			double alpha_x = (x - p_a_world.x) / cubeSize;
			double alpha_y = (y - p_a_world.y) / cubeSize;
			double alpha_z = (z - p_a_world.z) / cubeSize;
			
			// Interpolates along x first on four edges, then along y, then along z, using only the
			// vector lengths.
			double fp_ac = (1-alpha_x)*vectorDistanceField[p_a.x][p_a.y][p_a.z].length() +
					alpha_x * vectorDistanceField[p_c.x][p_c.y][p_c.z].length();	
			double fp_bd = (1-alpha_x)*vectorDistanceField[p_b.x][p_b.y][p_b.z].length() +
					alpha_x * vectorDistanceField[p_d.x][p_d.y][p_d.z].length();
			double fp_eg = (1-alpha_x)*vectorDistanceField[p_e.x][p_e.y][p_e.z].length() +
					alpha_x * vectorDistanceField[p_g.x][p_g.y][p_g.z].length();
			double fp_fh = (1-alpha_x)*vectorDistanceField[p_f.x][p_f.y][p_f.z].length() +
					alpha_x * vectorDistanceField[p_h.x][p_h.y][p_h.z].length();
			
			double fp_abcd = (1-alpha_y)*fp_ac +	alpha_y * fp_bd;
			double fp_efgh = (1-alpha_y)*fp_eg +	alpha_y * fp_fh;
			value = (1-alpha_z)*fp_abcd + alpha_z * fp_efgh;
		}
		return value;
	}
	
	/**
	 * Uses a different convention from evaluate: floor places voxel i's sample at its lower
	 * corner, boundmin + i * cubeSize, not at its centre, so the two methods can give different
	 * values for the same point. Out-of-range cells print a message and return -1 instead of 0.
	 */
	public double evaluateVectorDistance(double x, double y, double z) {
	    int i = (int) Math.floor((x - boundmin.x) / cubeSize);
	    int j = (int) Math.floor((y - boundmin.y) / cubeSize);
	    int k = (int) Math.floor((z - boundmin.z) / cubeSize);
	    // i must leave room for i + 1, so each axis accepts 0 to imageSize - 2.
	    if (i < 0 || i >= imageSize.x - 1) {
	        System.out.println("Point out of range error");
	        return -1;
	    }
	    if (j < 0 || j >= imageSize.y - 1) {
	        System.out.println("Point out of range error");
	        return -1;
	    }
	    if (k < 0 || k >= imageSize.z - 1) {
	        System.out.println("Point out of range error");
	        return -1;
	    }
	    // World corners of the cell; min repeats the floor used for the index, so x - minX lies in
	    // [0, cubeSize).
	    double minX = Math.floor((x - boundmin.x) / cubeSize) * cubeSize + boundmin.x;
	    double minY = Math.floor((y - boundmin.y) / cubeSize) * cubeSize + boundmin.y;
	    double minZ = Math.floor((z - boundmin.z) / cubeSize) * cubeSize + boundmin.z;
	    double maxX = minX + cubeSize;
	    double maxY = minY + cubeSize;
	    double maxZ = minZ + cubeSize;
	    double distance1 = vectorDistanceField[i][j][k+1].length();
	    double distance2 = vectorDistanceField[i][j+1][k+1].length();
	    double distance3 = vectorDistanceField[i+1][j][k+1].length();
	    double distance4 = vectorDistanceField[i+1][j+1][k+1].length();
	    double distance5 = vectorDistanceField[i][j][k].length();
	    double distance6 = vectorDistanceField[i][j+1][k].length();
	    double distance7 = vectorDistanceField[i+1][j][k].length();
	    double distance8 = vectorDistanceField[i+1][j+1][k].length();
	    // Interpolates along y first, where (y - minY) weights the j + 1 sample and (maxY - y) the
	    // j sample, divided by cubeSize. With boundmin 0, cubeSize 1 and y = 2.25, that is 0.25 on
	    // j + 1 and 0.75 on j.
	    double interDis1 = ((y - minY) * distance2 + (maxY - y) * distance1) / cubeSize;
	    double interDis2 = ((y - minY) * distance4 + (maxY - y) * distance3) / cubeSize;
	    double interDis3 = ((y - minY) * distance6 + (maxY - y) * distance5) / cubeSize;
	    double interDis4 = ((y - minY) * distance8 + (maxY - y) * distance7) / cubeSize;
	    // Next interpolates along x between i and i + 1, then along z, where interDis5 holds the k
	    // + 1 layer and interDis6 the k layer.
	    double interDis5 = ((x - minX) * interDis2 + (maxX - x) * interDis1) / cubeSize;
	    double interDis6 = ((x - minX) * interDis4 + (maxX - x) * interDis3) / cubeSize;
	    double distance = ((z - minZ) * interDis5 + (maxZ - z) * interDis6) / cubeSize;
	    return distance;
	}
}
