package algorithms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import math.Matrix;

import utils.Java3DGeometryUtils;

public class MeshAlgorithms {  
    /**
     * For every grid index with no entry in pointsToGrid, this builds the radial direction and
     * keeps the four data points with the smallest squared perpendicular distance to that ray. It
     * fits a plane through them and stores the ray-plane intersection in sphereCoordinates. Grid
     * points that have data are left untouched.
     */
    private static void estimateUnknownSurfacePointsSearch(float[] updateCoords, Map pointsToGrid, 
													 Point3f[] sphereCoordinates,
													 int numCircumferentialDivisions,
													 int numLongitudinalDivisions) {
		// We find the four nearest points to the radial vector for each unknown point.
		// Then, we fit a plane to them and find the intersection with the radial vector,
		// to find our unknown point.  Hopefully this intersection will be the most appropriate
		// one.
		Vector3f sphereCtr = new Vector3f(0.0f, 0.0f, 0.0f);
		Vector3f radialVec = new Vector3f();
		Vector3f ptVec = new Vector3f();
		Vector3f perpError = new Vector3f();
		Vector3f radialVecScale = new Vector3f();
		
		// Holds the best candidates, ordered by error; last() is always the current worst. Because
		// a TreeSet uses compareTo, two entries with equal f count as duplicates.
		SortedSet minPerpendicularErrors = new TreeSet();
		class FloatWithIndex implements Comparable {
			float f;
			int index;
			Tuple3f pt;
			
			FloatWithIndex(int index, float f, Tuple3f pt) {
				this.f = f;
				this.index = index;
				this.pt = new Point3f(pt);
			}
			public int compareTo(Object o) {
				float f2 = ((FloatWithIndex)o).f;
				return Float.compare(this.f, f2);
			}
			
		}
		
		// Sentinel with the largest error, so the first real candidate always beats last(). It is
		// evicted once four real points are held; if fewer than four points lie in front of the
		// ray, it stays in the set with index -1.
		FloatWithIndex defaultPt = new FloatWithIndex(-1, 
											 Float.MAX_VALUE, 
											 new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE));
		
		Point3d[] planePts = new Point3d[4];
		
		
		for (int sphereIdx = 0; sphereIdx < sphereCoordinates.length; ++sphereIdx) {
			ArrayList pointList = (ArrayList)pointsToGrid.get(new Integer(sphereIdx));
			
			if (pointList == null) {
				minPerpendicularErrors.clear();
				
				minPerpendicularErrors.add(defaultPt);
				
				// Unknown point-- cycle through surface data
				// to find four closest points, and fit backwards
				// to an appropriate place.
				int[] gridIdxs = indexToGrid(sphereIdx,
                                    numCircumferentialDivisions,
                                    numLongitudinalDivisions);
				float[] sphereAngles = gridToSphere(gridIdxs[0], gridIdxs[1],
                                               numCircumferentialDivisions,
                                               numLongitudinalDivisions);
				float theta = (float) sphereAngles[0];
				float phi = (float) sphereAngles[1];
				
				// Phi is the polar angle, theta is the circumferential.
				radialVec.x = (float) (Math.cos(theta)*Math.sin(phi));
				radialVec.y = (float) (Math.sin(theta)*Math.sin(phi));
				radialVec.z = (float) Math.cos(phi);
				
				for (int ptIndex = 0; ptIndex < updateCoords.length/3; ++ptIndex) {
					ptVec.x = updateCoords[ptIndex*3];
					ptVec.y = updateCoords[ptIndex*3 + 1];
					ptVec.z = updateCoords[ptIndex*3 + 2];
					
					// Reset origin to sphere center
					ptVec.sub(sphereCtr);
					
					// Find the perpendicular distance among points that are
					// roughly in front of us.
					float magnitude = ptVec.dot(radialVec);
					
					// Only points in the half-space the ray points into are considered. A point
					// behind the centre would have a small perpendicular error but lie on the
					// opposite side.
					if (magnitude <= 0) {
						continue;
					}
					
					radialVecScale.set(radialVec);
					radialVecScale.scale(magnitude);
					
					// The raw coordinates are used here rather than ptVec. This matches ptVec only
					// because sphereCtr is the origin.
					perpError.x = updateCoords[ptIndex*3];
					perpError.y = updateCoords[ptIndex*3 + 1];
					perpError.z = updateCoords[ptIndex*3 + 2];
					
					perpError.sub(radialVecScale);
					
					float error = perpError.lengthSquared();
					
					// Pick four points with the least perpendicular error
					// Check last value in the set
					if (error < ((FloatWithIndex)minPerpendicularErrors.last()).f) {
						// Before adding to the set, we need to verify that the same
						// point isn't added twice.
						
						FloatWithIndex newDataPt = new FloatWithIndex(ptIndex,
																	  error,
																	  ptVec);
						
						// A rejected add means an equal error value is already in the set. The
						// loop below separates a true repeat of the same coordinates from a
						// distinct point that merely ties.
						if (! minPerpendicularErrors.add(newDataPt)) {
							// If it doesn't get added, then this list already 
							// contains a data point that compares "equal" to our
							// new one.
							boolean repeatPt = false;
							for (Iterator minPtIter = minPerpendicularErrors.iterator();
								 minPtIter.hasNext();) {
								FloatWithIndex closeDataPt = (FloatWithIndex)minPtIter.next();
								if (closeDataPt.pt.equals(ptVec)) {
									repeatPt = true;
									break;
								}
							}
							if (! repeatPt) {
								// The error is nudged upward in 1e-6 steps until it is unique, so
								// tied but distinct points are all kept.
								while (! minPerpendicularErrors.add(newDataPt)) {
									// Perturb the new data point to a higher f 
									// value and try again.             
									newDataPt.f += 1e-6;
								}
							}
						}
						
						// If we have more than four, remove the highest perp distance
						// (i.e. the last value in the TreeSet)
						if (minPerpendicularErrors.size() > 4) {
							minPerpendicularErrors.remove(minPerpendicularErrors.last());
						}
					}
				}
				
				// Find the data point
				int i = 0;
				for (Iterator minPtIter = minPerpendicularErrors.iterator();
				 minPtIter.hasNext();) {
					FloatWithIndex closeDataPt = (FloatWithIndex)minPtIter.next();
					System.out.println("Data point with index " + closeDataPt.index + " has error " + closeDataPt.f);
					
                    if (closeDataPt.index == -1) {
                        System.out.print("OOPS");
                    }
					// If the sentinel is still present, index -1 would read updateCoords[-3] and
					// throw.
					planePts[i] = new Point3d(updateCoords[closeDataPt.index*3],
                                              updateCoords[closeDataPt.index*3+1],
                                              updateCoords[closeDataPt.index*3+2]);
					i++;
				}
					
				
				// Fit plane to these points. Note that we need to be careful
				// that we aren't fitting to a degenerate vector.
				Vector3d V01 = new Vector3d(planePts[1]);
				V01.sub(planePts[0]);
				Vector3d V02 = new Vector3d(planePts[2]);
				V02.sub(planePts[0]);
				
				// In case we fit to degenerate vectors, we need to move on.
				if (V01.lengthSquared() < 1e-6) {
					V01 = new Vector3d(planePts[3]);
					V01.sub(planePts[0]);
				}
				
				// If V02 is tiny or parallel to V01, the cross product would be near zero and
				// normalize() would produce NaN. Point 3 is substituted in that case.
				if ((V02.lengthSquared() < 1e-6) || (Math.abs(V01.angle(V02) % Math.PI) < 1e-6)) {
					V02 = new Vector3d(planePts[3]);
					V02.sub(planePts[0]);
				}
				
				Vector3d planeNorm = new Vector3d();
				planeNorm.cross(V01, V02);
				planeNorm.normalize();
				
				// Now find the intersection with a line with direction of the radial
				// vector and an origin at the sphere center.
				Point3d newPoint = computeLineIntersectPlane(planePts[0], planeNorm, new Point3d(sphereCtr), new Vector3d(radialVec));
				if (Double.isNaN(newPoint.x) || Double.isNaN(newPoint.y) || Double.isNaN(newPoint.z)) {
					System.out.println("OOPS");
				}
				
				sphereCoordinates[sphereIdx].set(newPoint);
			}
		}
	}
	
	/**
	 * Builds one linear equation per grid point. A known point is pinned to its current radius,
	 * and an unknown point must equal the average of its four edge neighbours (a discrete
	 * Laplacian). The system is solved by least squares: (Q^T Q)^-1 Q^T r.
	 */
	private static Matrix estimateUnknownSurfaceRadii(Map pointsToGrid,
														  Point3f[] sphereCoordinates,
														  int numCircumferentialDivisions,
														  int numLongitudinalDivisions) {
		// The grid has C columns of L-2 interior rings plus two poles, matching the layout of
		// gridToIndex. Example: C=8, L=5 gives 8*3 + 2 = 26.
		int numPoints = numCircumferentialDivisions*(numLongitudinalDivisions-2) + 2;
		Matrix Q = Matrix.zeros(numPoints, numPoints);
		Matrix r = Matrix.zeros(numPoints, 1);
		
		// Fill first row
		int currentMatrixRow = 0;
		
		// Check if north pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// radius to match the average of those surrounding it.
		boolean npoleMapped = pointsToGrid.get(new Integer(0)) != null;
		
		if (! npoleMapped) {
			// An unmapped pole has C ring-1 neighbours, so it is weighted -C against +1 for each
			// of them. Each row then sums to zero.
			Q.data[0][0] = -numCircumferentialDivisions;
			
			for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				// Always equals one for the north pole
				int ptIndex = gridToIndex(circIdx, 1, 
										  numCircumferentialDivisions,
										  numLongitudinalDivisions);
				
				Q.data[0][ptIndex] += 1;
			}
		} else {
			// If reconstruction point exists, match it to data point (north pole)
			Q.data[0][0] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target radius (i.e. current radius for dp)
			r.data[0][0] = sphereCoordinates[0].distance(new Point3f(0,0,0)); 
		}
		
		// Check if south pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// radius to match the average of those surrounding it.
		boolean spoleMapped = pointsToGrid.get(new Integer(1)) != null;
		
		if (! spoleMapped) {
			// Fill second row
			Q.data[1][1] = -numCircumferentialDivisions;
			
			for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				// The strip just above the south pole
				int ptIndex = gridToIndex(circIdx, numLongitudinalDivisions-2, 
										  numCircumferentialDivisions,
										  numLongitudinalDivisions);
									  
				Q.data[1][ptIndex] += 1;
			}
		} else {
			// If reconstruction point exists, match it to data point (south pole)
			Q.data[1][1] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target radius (i.e. current radius for dp)
			r.data[1][0] = sphereCoordinates[1].distance(new Point3f(0,0,0)); 
		}
		
		for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				
				// We go up to but not including the lower boundary, as it's the
				// upper boundary of the next strip (i.e., no overlap).  
				
				for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
					int ptIndex = gridToIndex(circIdx, longIdx,
                                              numCircumferentialDivisions,
                                              numLongitudinalDivisions);
					
					// If not present in our data set, fill appropriate spot
					// in matrix.
					if (pointsToGrid.get(new Integer(ptIndex)) == null) {
						
						// Fill our point with -4 and +1 for each of its
						// four direct neighbors
						Q.data[ptIndex][ptIndex] = (float) (-4);
	
						// Go through each neighbor
						for (int nC = -1; nC <= 1; ++nC) {
							// Only the four edge neighbours survive the skips below: the centre,
							// the anti-diagonals where nC+nL = 0, and the corners.
							for (int nL = -1; nL <= 1; ++nL) {
								// Skip the cases where the longitude and
								// index remain the same (or in the same
								// direction!)
								if ((nC == nL) && (nC == 0)) {
									continue;
								}
								
								// Center of neighborhood (already dealt with)
								if ((nC+nL) == 0) {
									continue;
								}
								
								// Corners of neighborhood
								if ( Math.abs(nC) + Math.abs(nL) == 2) {
									continue;
								} 
								
								// Now, the neighboring index
								int nIndex = gridToIndex(circIdx + nC, longIdx + nL,
                                                         numCircumferentialDivisions,
                                                         numLongitudinalDivisions);
																  
								// Our indices are fairly straightforward
								Q.data[ptIndex][nIndex] += 1;
							}
						}
					} else {
						// If reconstruction point exists, match it to data point
						Q.data[ptIndex][ptIndex] = 1;
						
						// Since this is the data point, we'll just use the value for our value
						// and fill the r matrix with the target radius (i.e. current radius for dp)
						r.data[ptIndex][0] = sphereCoordinates[ptIndex].distance(new Point3f(0,0,0)); 
					}
				}
			}
		
        
		// Solve the damn system for unknown coordinate values (from the x-matrix)
		Matrix QtQ = Matrix.multiply_M1tM2(Q, Q);
		// QtQ must be invertible. Having at least one pinned row, meaning a point with data, keeps
		// the all-equal solution from making it singular.
		Matrix iQtQ = QtQ.invert();
		Matrix Qtr = Matrix.multiply_M1tM2(Q, r);
		Matrix radii = Matrix.multiply(iQtQ, Qtr);
	
		return radii;
	}
	
	// Returns x, y, and z coordinate
	public static float getCoordinate(int dimension, Tuple3f coord) {
		switch (dimension) {
		 case 0: return coord.x;
		 case 1: return coord.y;
		 case 2: return coord.z;
		}
		return Float.NaN;
	}

	// Returns x, y, and z coordinate
	public static float getSphereCoordinate(int dimension, int ptIndex, int numCircumferentialDivisions,
													   int numLongitudinalDivisions) {
		int[] gridIdxs = indexToGrid(ptIndex,
                                     numCircumferentialDivisions,
                                     numLongitudinalDivisions);
		float[] sphereAngles = gridToSphere(gridIdxs[0], gridIdxs[1],
										    numCircumferentialDivisions,
											numLongitudinalDivisions);
		float theta = (float) sphereAngles[0];
		float phi = (float) sphereAngles[1];
		
		// Phi is the polar angle, theta is the circumferential.
		switch (dimension) {
		 case 0: return (float) (Math.cos(theta)*Math.sin(phi));
		 case 1: return (float) (Math.sin(theta)*Math.sin(phi));
		 case 2: return (float) (Math.cos(phi));
		}
		return Float.NaN;
	}
	
	
	/**
	 * Same least-squares scheme as estimateUnknownSurfaceRadii, but applied to one Cartesian
	 * coordinate chosen by dimension. Unknown points use all eight surrounding neighbours, so the
	 * diagonal is -8.
	 */
	private static Matrix estimateUnknownSurfacePoints(Map pointsToGrid, 
													   Point3f[] sphereCoordinates,
													   int numCircumferentialDivisions,
													   int numLongitudinalDivisions,
													   int dimension) {
		int numPoints = numCircumferentialDivisions*(numLongitudinalDivisions-2) + 2;
		Matrix Q = Matrix.zeros(numPoints, numPoints);
		Matrix r = Matrix.zeros(numPoints, 1);
		
		// Fill first row
		int currentMatrixRow = 0;
		
		// Check if north pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// coordinate to match the average of those surrounding it.
		boolean npoleMapped = pointsToGrid.get(new Integer(0)) != null;
		
		if (! npoleMapped) {
			// Pole rows are tested with index 0 in both the north and south branches. If
			// isDegenerate ever returned true, that row would be left all zero and QtQ would
			// become singular.
			if (! isDegenerate(0, dimension)) {
				Q.data[0][0] = -numCircumferentialDivisions;
				
				for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
					// Always equals one for the north pole
					int ptIndex = gridToIndex(circIdx, 1, 
											  numCircumferentialDivisions,
											  numLongitudinalDivisions);
					
					Q.data[0][ptIndex] += 1;
				}
			}
		} else {
			// If reconstruction point exists, match it to data point (north pole)
			Q.data[0][0] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target coordinate
			r.data[0][0] = getCoordinate(dimension, sphereCoordinates[0]); 
		}
		
		// Check if south pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// coordinate to match the average of those surrounding it.
		boolean spoleMapped = pointsToGrid.get(new Integer(1)) != null;
		
		if (! spoleMapped) {
			// Fill second row
			if (! isDegenerate(0, dimension)) {
				Q.data[1][1] = -numCircumferentialDivisions;
				
				for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
					// The strip just above the south pole
					int ptIndex = gridToIndex(circIdx, numLongitudinalDivisions-2, 
											  numCircumferentialDivisions,
											  numLongitudinalDivisions);
										  
					Q.data[1][ptIndex] += 1;
				}
			}
		} else {
			// If reconstruction point exists, match it to data point (south pole)
			Q.data[1][1] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target coordinate
			r.data[1][0] = getCoordinate(dimension, sphereCoordinates[1]); 
		}
		
		for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				
				// We go up to but not including the lower boundary, as it's the
				// upper boundary of the next strip (i.e., no overlap).  
				
				for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
					int ptIndex = gridToIndex(circIdx, longIdx,
                                              numCircumferentialDivisions,
                                              numLongitudinalDivisions);
					
					// If not present in our data set, fill appropriate spot
					// in matrix.
					if ((pointsToGrid.get(new Integer(ptIndex)) == null) 
							&& (! isDegenerate(ptIndex, dimension))) {
						
						// Fill our point with -8 and +1 for each of its
						// eight neighbors
						Q.data[ptIndex][ptIndex] = (float) (-8);
	
						// Go through each neighbor
						for (int nC = -1; nC <= 1; ++nC) {
							for (int nL = -1; nL <= 1; ++nL) {
								// Skip the point itself
								if ((nC == nL) && (nC == 0)) {
									continue;
								}
								
								// Now, the neighboring index
								int nIndex = gridToIndex(circIdx + nC, longIdx + nL,
                                                         numCircumferentialDivisions,
                                                         numLongitudinalDivisions);
																  
								// Our indices are fairly straightforward
								Q.data[ptIndex][nIndex] += 1;
							}
						}
					} else {
						// If reconstruction point exists, match it to data point
						Q.data[ptIndex][ptIndex] = 1;
						
						// Since this is the data point, we'll just use the value for our value
						// and fill the r matrix with the target coordinate
						r.data[ptIndex][0] = getCoordinate(dimension, sphereCoordinates[ptIndex]); 
					}
				}
			}
		
        

		// Solve the damn system for unknown coordinate values (from the x-matrix)
		Matrix QtQ = Matrix.multiply_M1tM2(Q, Q);
		Matrix iQtQ = QtQ.invert();
		Matrix Qtr = Matrix.multiply_M1tM2(Q, r);
		Matrix radii = Matrix.multiply(iQtQ, Qtr);
	
		return radii;
	}
	
	private static boolean isDegenerate(int index, int dimension) {
		// Currently no point is treated as degenerate.
		return false;
	}
	
	private static int[] sphereToGrid(float phi, float theta, float dphi, float dtheta) {
        // The caller must pass the step sizes used by gridToSphere. Any theta within half a step
        // of 2*pi snaps to column 0, so the seam is not split into column C.
        int longIdx = (int)Math.round(phi/dphi);
        int circIdx = 0;
        if (theta < (2*Math.PI - dtheta/2)) {
            circIdx = (int)Math.round((theta)/dtheta);
        }
    
        return new int[] {circIdx, longIdx};
    }
    
    
    // We use phi as polar from z axis and theta as polar from x axis
    private static float[] gridToSphere(int circIdx, int longIdx, 
                                        int numCircumferentialDivisions, 
                                        int numLongitudinalDivisions) {
        float theta = 0.0f;
        float phi   = 0.0f;
        
        float dtheta = (float) (2*Math.PI/(numCircumferentialDivisions));
        // Requires L >= 2; L = 1 divides by zero. With L=5 the rings sit at phi = 0, pi/4, ...,
        // pi.
        float dphi = (float) Math.PI/(numLongitudinalDivisions - 1);
    
        // The modulo keeps circIdx = C at theta = 0 instead of 2*pi.
        theta = (float) ((circIdx*dtheta) % (2*Math.PI)); // Make sure we deal with full circle ends
        phi = (longIdx*dphi);
    
        return new float[] {theta, phi};
    }
    
    
    /*
     * Creates a unit sphere with the given number of divisions as indexed quads.
     */
    public static IndexedGeometryArray generateSphere(int numLongitudinalDivisions, 
                                                      int numCircumferentialDivisions) {
        
        boolean debug = false;
        double theta = 0.0;
        double phi   = 0.0;
        
        double dtheta = (2*Math.PI/(numCircumferentialDivisions));
        double dphi = (Math.PI/(numLongitudinalDivisions - 1));
        
        // Generate all the interior point and their normals.  The North Pole and
        // South Pole are a special case that must be handled in a slightly different
        // fashion
        
        // We start with the north (and south) pole
        Point3f npole = new Point3f(0.0f, 0.0f, 1.0f);
        Point3f spole = new Point3f(0.0f, 0.0f, -1.0f);
        Vector3f npolenorm = new Vector3f(npole);
        Vector3f spolenorm = new Vector3f(spole);
        // Array sizes must match gridToIndex: two poles followed by C*(L-2) interior points.
        Point3f[] ptArray = new Point3f[numCircumferentialDivisions*(numLongitudinalDivisions - 2) + 2];
        ptArray[0] = npole;
        ptArray[1] = spole;
        Vector3f[] normArray = new Vector3f[numCircumferentialDivisions*(numLongitudinalDivisions - 2) + 2]; 
        normArray[0] = npolenorm;
        normArray[1] = spolenorm;
        
        int circIdx;
        
        theta = 0.0;
        
        // Note, we stop at the edge of the last strip.
        for (circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
            
            // Start at first circumferential strip (longitudinal index = 0 is North Pole)
            phi = dphi;  
            
            // Again, we stop at the edge of the last strip (which is the span before
            // the last circle).
            for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
                Point3f curPt = new Point3f();
                
                curPt.x = (float) (Math.cos(theta)*Math.sin(phi));
                curPt.y = (float) (Math.sin(theta)*Math.sin(phi));
                curPt.z = (float) (Math.cos(phi));
                
                // On a unit sphere the normal equals the position vector.
                Vector3f curNormal = new Vector3f(curPt);
                
                if (debug) {
                    // Test mapping
                    int test = gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                    System.out.println("(circIdx,longIdx)=("+circIdx+","+longIdx+") --> index = "+test);
                    int[] test2 = indexToGrid(test, numCircumferentialDivisions, numLongitudinalDivisions);
                    System.out.println("index = "+test+" --> (circIdx,longIdx)=("+test2[0]+","+test2[1]+")");
                }
                ptArray[gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions)] = curPt;
                normArray[gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions)] = curNormal;
                
                phi += dphi;
            }
    
            theta += dtheta;
        }    
        
        int vertsPerFace = 4;
        // Each of the C columns contributes L-1 quads, including the triangle-like quads at the
        // poles, where two indices collapse onto the pole vertex.
        int numIndices = numCircumferentialDivisions*(numLongitudinalDivisions-1)*vertsPerFace;
        int[] indices = new int[numCircumferentialDivisions*(numLongitudinalDivisions-1)*vertsPerFace];
    
        // Now, generate our indices
        int pointIdx = 0;
        
        for (circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
            // Start at first circumferential strip (longitudinal index = 0 is North Pole)
                        
            for (int longIdx = 0; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
                int myIndex = gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                // circIdx+1 = C wraps to column 0 inside gridToIndex, which closes the seam.
                int myCircN = gridToIndex(circIdx+1, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                int myLongN = gridToIndex(circIdx, longIdx+1, numCircumferentialDivisions, numLongitudinalDivisions);
                int myLongCircN = gridToIndex(circIdx+1, longIdx+1, numCircumferentialDivisions, numLongitudinalDivisions);
                
                // Go counter clockwise
                indices[pointIdx++] = myIndex;
                indices[pointIdx++] = myLongN;
                indices[pointIdx++] = myLongCircN;
                indices[pointIdx++] = myCircN;
            }
        }
                
        
        // Pass arrays to the indexed quad geometry
        int geometryFlags = GeometryArray.COORDINATES |
                                GeometryArray.NORMALS;
        // A quad count of 8 leaves the vertex format to the helper; coordinates and normals share
        // the same index array below.
        IndexedGeometryArray iquads = Java3DGeometryUtils.createIndexedGeometryArray(8,
                                                    ptArray.length,
                                                    indices.length,
                                                    geometryFlags);
    
    
        // Hook up coordinates
        iquads.setCoordinateIndices(0, indices);
        iquads.setCoordinates(0, ptArray);
        
        // Hook up normals
        iquads.setNormalIndices(0, indices);
        iquads.setNormals(0, normArray);
        
        return iquads;
    }
		
		
	private static int gridToIndex(int circIdx, int longIdx, int
										numCircumferentialDivisions, int
										numLongitudinalDivisions) {
		// Note that numLongitudinalDivisions is equal to one more than the
        // true number of divisions.  This is because there are n longitude divisions
        // yielding n-1 "strips" on the sphere.
		//
        // Out-of-range longitude indices are folded back over the poles;
        // note that numLongitudinalDivisions-1 = N
        boolean optVerbose = false;
		// Longitude indices beyond a pole are folded back across it onto the opposite meridian, so
		// the Laplacian stencils can ask for neighbours at longIdx 0-1 or L-1+1 and still get a
		// real point.
		if ((longIdx < 0) || (longIdx > numLongitudinalDivisions - 1)) {
            if (optVerbose) {
                System.out.print("Fixing out-of-range longitude index for ("+circIdx+","+longIdx+") ---> ");
            }
            int newlongIdx = 0;
            if (longIdx < 0) {
				// This can be our new longitude index (abs magnitude)
				newlongIdx = (-longIdx) % (2*(numLongitudinalDivisions - 1));
				
				if (newlongIdx != 0) {
					if (newlongIdx < (numLongitudinalDivisions - 1)) {
						// Going over the north pole: move to the opposite side,
						// i.e. add half the circumferential divisions.
						circIdx += (numCircumferentialDivisions + 1)/2;   
					} else {
						// Rolling over the full circle and the south pole drops
						// back into the interior of this strip.
						newlongIdx = 2*(numLongitudinalDivisions - 1) - newlongIdx;
					}
				}
			} else {
                // longIdx > numLongitudinalDivisions - 1 at this point
				newlongIdx = (longIdx) % (2*(numLongitudinalDivisions - 1));
                
                if (! (newlongIdx == 0)) {
                    // Past the south pole, switch to the opposite meridian and mirror: with L=5,
                    // longIdx 5 gives 5 % 8 = 5, which becomes 8 - 5 = 3 on the circIdx + C/2
                    // meridian.
                    if (newlongIdx > (numLongitudinalDivisions - 1)) {                        
                        circIdx += (numCircumferentialDivisions + 1)/2;
                        newlongIdx = 2*(numLongitudinalDivisions - 1) - newlongIdx;
                    } 
                }
            }
                        
            longIdx = newlongIdx;    
            
            if (optVerbose) {
                System.out.println("("+circIdx+","+longIdx+")");
            }
		}
		
		if (longIdx == 0) {
			// North pole
			return 0;
		} else if (longIdx == (numLongitudinalDivisions - 1)) {
			// South pole is in next row
			return 1;
		}
		
		// Ok, now, we go back and fill up the circumferential index.
		// Each circumferential index corresponds to 
		// (numLongitudinalDivisions - 2) ones.
		
		    
		// Wrap the circumferential index into range.
		if (circIdx >= numCircumferentialDivisions) {
			circIdx = circIdx % numCircumferentialDivisions;
		} else if (circIdx < 0) {
			// Java's % keeps the sign of the dividend, so a negative remainder is shifted up.
			// Example with C=8: -1 becomes 8 + (-1) = 7. At an exact multiple such as -8 the
			// result is 8 + 0 = 8, which is one past the last column.
			circIdx = numCircumferentialDivisions + circIdx % numCircumferentialDivisions;
		}
        
		// Note, we don't fill the poles with data in case we have two points that
		// mean one or the other.  We relegate the fill to the index* methods
		int index = circIdx*(numLongitudinalDivisions - 2) + ( longIdx + 2) - 1;
		
		return index;
	}
	
	private static int[] indexToGrid(int index, int numCircumferentialDivisions,
										int numLongitudinalDivisions) {
		// We don't need to handle negative numbers here.
		int longIdx;
		int circIdx;
		
		if (index == 0) {
			// North pole
			longIdx = 0;
			circIdx = 0;
		} else if (index == 1) {
			// South pole
			circIdx = longIdx = (numLongitudinalDivisions - 1);
		} else {
			// General case
			circIdx = (index - 2)/(numLongitudinalDivisions - 2);
			// For index values up to numPoints-1 this branch is never reached. It only catches an
			// index one full column past the end.
			if (circIdx == numCircumferentialDivisions) {
				// The last strip (numLongitudinalDivisions-1) are catted onto
				// the end of the first strip (0).
				circIdx = 0;
			}
			// Working backwards from the index at the start of each strip,
			// where N = numLongitudinalDivisions
			longIdx = index - circIdx*(numLongitudinalDivisions-2) - 2 + 1;
		}
        
		return new int[] {circIdx, longIdx};
	}
	
	
	
}
