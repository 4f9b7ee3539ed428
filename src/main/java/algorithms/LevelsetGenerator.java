package algorithms;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

/** Uses methods in the Polynomial regression class together with linear algebra
 *  operations to generate normals for ptuples
 */

public class LevelsetGenerator 
{
	PolynomialFit Polyfit = new PolynomialFit();
	
	/**generateNormals(GeometryArray geom) :
	
	   Returns a Vector3f[] array of normal values for input ptuples object
	   of type javax.media.j3d.GeometryArray. Only PointArray input is
	   handled; any other type returns null.
	*/

	public Vector3f[] generateNormals(GeometryArray geom)
	{
		Vector3f[] normals = null;
		String XStr = new String(geom.getClass().toString());
		
		if(XStr.endsWith(".PointArray"))
		{
			System.out.println("Called LevelsetGenerator::generateNormals() with point array type.");
			PointArray point_array = (PointArray) geom;
			
			Point3d[] coordinates;
			
			coordinates = new Point3d[point_array.getVertexCount()];
			for(int i = 0; i < point_array.getVertexCount() ; i++)
			{
			   coordinates[i] = new Point3d();
    	}
			point_array.getCoordinates(0,coordinates);
			
			normals = this.getNormals(coordinates);
		}
		return normals;
	}
	
	public Point3d[] N_nearest_neighbors(Point3d[] points, Point3d P, int N)
	{
		int i,j;
		Point3d[] neighbors = new Point3d[N+1];
		double[] distance = new double[points.length];
		short[] checked = new short[points.length];
		
		double x = P.x;
		double y = P.y;
		double z = P.z;
		double xj,yj,zj;
		
		neighbors[0] = new Point3d();
		neighbors[0].x = x;
		neighbors[0].y = y;
		neighbors[0].z = z;
		
		for(j=0; j<points.length; j++)
		{
			xj = points[j].x;
			yj = points[j].y;
			zj = points[j].z;
			
			// Points with exactly the query's coordinates, including the query itself and any
			// duplicates, are marked checked and never returned as neighbors.
			if(x == xj && y == yj && z == zj)
			    checked[j] = 1;
			else
			{
			  distance[j] = ((x-xj)*(x-xj) + (y-yj)*(y-yj) + (z-zj)*(z-zj));

			  checked[j] = 0;
			}
		}
		
		// Slot 0 holds a copy of P, so the result has N+1 slots; when points.length is N or less,
		// the trailing slots stay null.
		for(i=1; i<N+1 && i < points.length; i++)
		{
			j = min_unchecked(points, distance, checked);
			checked[j] = 1;
			neighbors[i] = new Point3d();
			neighbors[i].x = points[j].x;
			neighbors[i].y = points[j].y;
			neighbors[i].z = points[j].z;
		}
		
	   return neighbors;
	}

	public int[] find_neighbors(Point3d[] points, Point3d P, int N)
	{
		int i,j;
		// Entries not filled by the loop keep the default 0, which is a valid index into points.
		int[] neighbor_indices = new int[N];
		int num_unchecked = 0;
		double[] distance = new double[points.length];
		short[] checked = new short[points.length];
		
		double x = P.x;
		double y = P.y;
		double z = P.z;
		double xj,yj,zj;
		
		for(j=0; j<points.length; j++)
		{
			xj = points[j].x;
			yj = points[j].y;
			zj = points[j].z;
			
			if(x == xj && y == yj && z == zj)
			    checked[j] = 1;
			else
			{
			  distance[j] = ((x-xj)*(x-xj) + (y-yj)*(y-yj) + (z-zj)*(z-zj));
			  checked[j] = 0;
			  num_unchecked++;
			}
		}
		
		// The loop stops once no unchecked points remain, so exact duplicates of P are covered
		// when fewer than N points are left.
		for(i=0; i<N && i < num_unchecked; i++)
		{
			j = min_unchecked(points, distance, checked);
			checked[j] = 1;
			neighbor_indices[i] = j;
		}
		
	   return neighbor_indices;
	}
	
    public int min_unchecked(Point3d[] points, double[] distance, short[] checked)
    {
    	int i=0;
    	int min_index;
    	while(checked[i] != 0) i++;
    	min_index = i;
    	
    	while(i<points.length)
    	{
    		if(checked[i] == 0)
    		{
    			// Ties keep the earlier index, so among equal distances the lowest index wins.
    			if(distance[i] < distance[min_index])
    				min_index = i;
    		}
    		i++;
    	}
    	
    	return min_index;
    }
	
    
	
	public double find_level_value(Point3d[] points)
	{
		double level_percent = 0.05;
		double[] eigen_val = new double[3];
		Matrix inertia = new Matrix(3,3);
		Matrix[] eigenval_eigenvec = new Matrix[2];
		double[][] treigen_vec = new double[3][3];
		double[][] eigen_vec = new double[3][3];
		double[][] temp_data = new double[3][3];
		int i, j, k;
		
		for(i=0; i<3; i++)
		{
			for(j=0; j<3; j++)
			{
				inertia.data[i][j] = 0;
			}
		}
		
		double data1 = 0, data2 = 0;
		// The moments are taken about the origin, not the centroid, so the level value depends on
		// where the cloud sits.
		for(k=0; k< points.length; k++)
		{
            for(i=0; i<3; i++)
		    {
		    	for(j=0; j<3; j++)
		    	{
		    		if(i==0)
		    		    data1 = points[k].x;
		    		if(i==1)
		    		    data1 = points[k].y;
		    		if(i==2)
		    		    data1 = points[k].z;
		    		if(j==0)
		    		    data2 = points[k].x;
		    		if(j==1)
		    		    data2 = points[k].y;
		    		if(j==2)
		    		    data2 = points[k].z;
		    		inertia.data[i][j] += data1*data2;
		    	}
		    }
		}
		
		for(i=0; i<3; i++)
		{
			for(j=0; j<3; j++)
				inertia.data[i][j] /= points.length;
		}
		
		eigenval_eigenvec = inertia.getSymmetricEigenValuesandVectors();

		// Row 0 of the first matrix holds the three eigenvalues of the second-moment matrix; the
		// level is 5% of the square root of their mean, e.g. eigenvalues 1, 4 and 4 give
		// 0.05*sqrt(3), about 0.087.
		double avg_eigen = eigenval_eigenvec[0].data[0][0];
		avg_eigen += eigenval_eigenvec[0].data[0][1];
		avg_eigen += eigenval_eigenvec[0].data[0][2];
		avg_eigen /= 3;
		
		avg_eigen = Math.sqrt(avg_eigen);
		
		return level_percent*avg_eigen;
	}


	public Vector3f[] getNormals(Point3d[] points)
	{  
		Point3d dir = new Point3d();
		Point3d datapt = new Point3d();
		
		int num_neighbors = 10;
        double lowest_pct = .001;
		Point3d[] neighbors = new Point3d[num_neighbors];
		Vector3f[] normals  = new Vector3f[points.length]; 

		for(int i=0; i<points.length; i++)
		    normals[i] = new Vector3f();
		
		for(int i=0; i<points.length; i++)
		{
			int num_neighbors2 = Math.min(num_neighbors, points.length);
			boolean badflag = true;
			while(badflag)
			{
			   // The returned array has num_neighbors2+1 entries with P at index 0, and only the
			   // first num_neighbors2 are copied below, so the fit uses P plus num_neighbors2-1
			   // neighbors.
			   neighbors = this.N_nearest_neighbors(points, points[i], num_neighbors2);
		     
			   Matrix neighborMatrix = new Matrix(num_neighbors2,3);
			   for(int j=0; j<num_neighbors2; j++)
			   {
					neighborMatrix.data[j][0] = neighbors[j].x;
					neighborMatrix.data[j][1] = neighbors[j].y;
					neighborMatrix.data[j][2] = neighbors[j].z;
			   }
					dir = this.eigen_planefit(neighborMatrix);
					// eigen_planefit marks a neighborhood that lies on a planar curve with dir.x
					// == -1; the neighborhood then grows by 10 and is refit. A true normal whose x
					// component is exactly -1 is also treated as bad.
					if( dir.x != -1)
					    badflag = false;
				num_neighbors2 += 10;
				// Caps the growth at 10% of the cloud, e.g. 500 points stop once the count passes
				// 50; past the cap a dir still marked bad is replaced by the plain plane-fit
				// normal, the eigenvector of the smallest covariance eigenvalue.
				if(num_neighbors2 > 0.1*points.length)
				{
				    badflag = false;
				    if(dir.x == -1)
				    {
				        Matrix planefit = Polyfit.getEigenMatrices_from_PlaneFit(neighborMatrix)[1];
				        dir.x = planefit.data[0][2];
				        dir.y = planefit.data[1][2];
				        dir.z = planefit.data[2][2];
				    }
				}
			}
			
			// A zero-length dir gives total 0 and NaN components.
			double total = Math.sqrt(dir.x*dir.x + dir.y*dir.y + dir.z*dir.z);

			dir.x /= total;
			dir.y /= total;
			dir.z /= total;

		    normals[i].x = (float) (dir.x*1.0);
		    normals[i].y = (float) (dir.y*1.0);
		    normals[i].z = (float) (dir.z*1.0);

			if(i%100 == 0) 
				System.out.println((int)((float)i/points.length*100) + " percent done. Processing Point " + i + " of " + points.length);
		}
		
		
		// Normals from the plane fit have arbitrary sign; this pass makes neighboring normals
		// agree.
		normals = ResolveNormalDirections(points,normals);
		return normals;
	}
	
	public Point3d[][] getLevelSets(Point3d[] points, Vector3f[] normals)
	{
		Point3d[][] inout_DataPts;
		inout_DataPts = new Point3d[2][points.length];
		for(int i=0; i<points.length; i++)
	    {
		    inout_DataPts[0][i] = new Point3d();
			inout_DataPts[1][i] = new Point3d();
	    }
		
		// Centering happens before find_level_value, so the level is computed from the centered
		// coordinates; the return value is discarded.
		PolynomialFit.data_center3D(points);
		
		double level = this.find_level_value(points);
		
		for(int i=0; i<points.length; i++)
		{
		    // Row 0 is offset inward along the normal and row 1 outward by the same level
		    // distance; normals must be unit length and match points in length.
		    inout_DataPts[0][i].x = points[i].x - normals[i].x*level;
		    inout_DataPts[0][i].y = points[i].y - normals[i].y*level;
		    inout_DataPts[0][i].z = points[i].z - normals[i].z*level;
		    inout_DataPts[1][i].x = points[i].x + normals[i].x*level;
		    inout_DataPts[1][i].y = points[i].y + normals[i].y*level;
		    inout_DataPts[1][i].z = points[i].z + normals[i].z*level;
		}
		
		return inout_DataPts;
	}

	
	/**ResolveNormalDirections(): Take as input a point set and its respective
	                           set of calculated normals, and resolve the different
	                           of direction in the normals, ie negative or positive.
	                           
	                           
	  Starting from the first point, each step picks the resolved point with the
	  shortest average distance to its not yet resolved nearest neighbors, and
	  orients the closest unresolved neighbor's normal to agree with it.
	*/
	
	
	public Vector3f[] ResolveNormalDirections(Point3d[] points, Vector3f[] normals)
	{
        int num_neighbors = 1;
		Point3d[] neighbors = new Point3d[num_neighbors];
		short[] checked = new short[points.length];
		double[] avg_distance = new double[points.length];
		int[] neighbor_indices;
		int i,j,k,l;
		
		// Mismatched lengths return null rather than a partial result.
		if(points.length != normals.length)
		{
			System.out.println("ResolveNormalDirections() called with different length arrays!");
			Vector3f[] ResolvedVectors = null;
			return ResolvedVectors;
		}
		
		Vector3f[] ResolvedVectors = new Vector3f[normals.length];
		
		for(i=0; i<normals.length; i++)
		    ResolvedVectors[i] = new Vector3f(normals[i]);
		
        System.out.println("LevelsetGenerator::ResolvingNormalDirections() execution in progress......");
		
		// initializing data
		for(k=0; k<points.length; k++)
		{
			// MAX_VALUE marks a point not yet scored; checked points with no unresolved neighbors
			// are also set back to MAX_VALUE so they are never chosen.
			avg_distance[k]   = Double.MAX_VALUE;
		}
		
		double min_distance_value = Double.MAX_VALUE;
		int min_distance_index = 0;
		int points_checked = 1;

		j = 0;
		checked[j] = 1;
		
		// Ten neighbors by default; clouds of 10 points or fewer use every other point.
		if(points.length <= 10)
		    num_neighbors = points.length - 1;
		else
		    num_neighbors = 10;
		
		// Each pass orients exactly one new point, so points.length-1 passes cover the rest,
		// starting from point 0, whose normal sets the overall sign.
		for(i = 0; i<points.length-1; i++)
		{
	       neighbor_indices = this.find_neighbors(points, points[j], num_neighbors);
   		   avg_distance[j] = 0.0;
   		   int num_undetermined_points = 0;
           for(k=0; k<num_neighbors; k++)
	       {
               if(checked[neighbor_indices[k]] == 0)
               {
	               avg_distance[j] += points[neighbor_indices[k]].distance(points[j]);
	               num_undetermined_points++;
               }
	       }
           if(num_undetermined_points > 0)
               avg_distance[j] /= num_undetermined_points;
           else
        	   avg_distance[j] = Double.MAX_VALUE;

           min_distance_value = Double.MAX_VALUE;
           min_distance_index = -1;
           
           do{
	       for(k=0; k<points.length; k++)
	       {
		       // Only scores lower than the running minimum are recomputed, against the current
		       // checked set, since stored averages go stale as points get resolved. Unchecked
		       // points still hold MAX_VALUE and are skipped, so only resolved points can be
		       // picked.
		       if(avg_distance[k] < min_distance_value)
		       {
                  neighbor_indices = this.find_neighbors(points,points[k],num_neighbors);
			      avg_distance[k] = 0.0;
                  num_undetermined_points = 0;
			      for(l=0; l<num_neighbors; l++)
			      {
			    	  if(checked[neighbor_indices[l]] == 0)
			    	  {
					      avg_distance[k] += points[neighbor_indices[l]].distance(points[k]);
					      num_undetermined_points++;
			    	  }
			      }
			      if(num_undetermined_points > 0)
			          avg_distance[k] /= num_undetermined_points;
			      else
			    	  avg_distance[k] = Double.MAX_VALUE;

				  if(avg_distance[k] < min_distance_value)
				  {
					  min_distance_index = k;
					  min_distance_value = avg_distance[k];
				  }
			    
		       }
		       
	       }
	       
	       // No resolved point had an unresolved point among its neighbors; the neighborhood
	       // widens by 10 and resolved points are reset to 0 so every one is rescored on the next
	       // pass.
	       if(min_distance_index == -1)
	       {
	    	   num_neighbors += 10;
	    	   System.out.println("Num Neighbors increased, recomputing distances.");
	    	   for(l=0; l<points.length; l++)
	    	   {
	    		    if(checked[l] == 1)
	    		        avg_distance[l] = 0.0;
	    	   }
	       }
	       
           }while(min_distance_index == -1);
	   
           neighbor_indices = this.find_neighbors(points,points[min_distance_index], num_neighbors);

           int unchecked_index = -1; // to be found from neighbors of min_distance_index
           

           // Setting k to num_neighbors ends the loop at the first, nearest unresolved neighbor.
           for(k=0; k<num_neighbors; k++)
           {
        	   if(checked[neighbor_indices[k]] == 0){
        		   unchecked_index = neighbor_indices[k];
        		   k = num_neighbors;
        	   }
           }
           
           if(unchecked_index == -1)
        	   System.out.println("Oh no.. this isn't supposed to happen!");
           else if(ResolvedVectors[min_distance_index].dot(ResolvedVectors[unchecked_index]) < 0)
        	   ResolvedVectors[unchecked_index].negate();
           
           checked[unchecked_index] = 1;
           
           // The chosen point's score is refreshed now that one of its neighbors is resolved.
           avg_distance[min_distance_index] = 0;
           num_undetermined_points = 0;
           
           for(k=0; k<num_neighbors; k++)
	       {
        	   if(checked[neighbor_indices[k]] == 0)
	           {
	               avg_distance[min_distance_index] += points[neighbor_indices[k]].distance(points[min_distance_index]);
	               num_undetermined_points++;
	           }
	       }

           if(num_undetermined_points > 0)
               avg_distance[min_distance_index] /= num_undetermined_points;
           else
        	   avg_distance[min_distance_index] = Double.MAX_VALUE;
           
           j = unchecked_index;
           points_checked++;
           
           if(i%100 == 0) 
       		System.out.println((int)((float)i/points.length*100) + " percent done. Processing Point " + i + " of " + points.length);
		}
		
		return ResolvedVectors; 
	}
	

    /** CurveInPlane(Matrix neighbors)
     
       @param Matrix neighbors -- n X 3 matrix of n pts, in R^3 -- set of n points
       
       @return true if the points, projected onto their fitted plane, lie close
               to a quadratic curve (total algebraic distance below 10).
    */

    public boolean CurveInPlane(Matrix neighbors)
    {
    	Vector3d[] basis_vectors = new Vector3d[2];
        for( int i=0; i<basis_vectors.length; i++ ) 
        	basis_vectors[i] = new Vector3d();
        
    	int i;
    	
    	Point3d centerpt = PolynomialFit.data_center3D(neighbors);
    	// center the points
    	 	
    	for(i=0; i< neighbors.getRows(); i++)
    	{
   		    // This centers the caller's matrix in place, so neighbors is changed after this call.
   		    neighbors.data[i][0] = neighbors.data[i][0] - centerpt.x;
   		    neighbors.data[i][1] = neighbors.data[i][1] - centerpt.y;
   		    neighbors.data[i][2] = neighbors.data[i][2] - centerpt.z;	
    	}

    	// The second argument to getEigenMatrices_from_Fit is passed as 1. The eigenvalues are
    	// read from columns 1 to 3 of row 0, and column 0 is never considered.
    	Matrix[] eigenval_eigenvec =  Polyfit.getEigenMatrices_from_Fit(neighbors,1);
    	
    	i=1; // look for the lowest eigenvalue of the fitted matrix
    	
    	if(eigenval_eigenvec[0].data[0][2] < eigenval_eigenvec[0].data[0][i])
    		i = 2;
    
    	if(eigenval_eigenvec[0].data[0][3] < eigenval_eigenvec[0].data[0][i])
    		i = 3;
    	
		int j,k=0; // flags and indices
		// The two eigenvector columns other than the smallest one span the fitted plane and become
		// the 2D projection basis.
		for(j=1;j< eigenval_eigenvec[0].getColumns(); j++)
		{
			if(j!=i)
			{
				basis_vectors[k].x = eigenval_eigenvec[1].data[1][j];
				basis_vectors[k].y = eigenval_eigenvec[1].data[2][j];
				basis_vectors[k].z = eigenval_eigenvec[1].data[3][j];
				k++;
			}
		}
    // at this point, we have a basis, of eigenvectors,
		// of the plane fit, through the set of neighbor points.
    	// now, project these points on to this plane
		
		
    	Point2d[] proj_points = new Point2d[neighbors.getRows()];
		for(i=0; i< proj_points.length; i++)
		{
			proj_points[i] = new Point2d();
			Vector3d datapoint = new Vector3d(neighbors.data[i][0],neighbors.data[i][1],neighbors.data[i][2]);
			proj_points[i].x = basis_vectors[0].dot(datapoint);
			proj_points[i].y = basis_vectors[1].dot(datapoint);
		}
		
		// if a quadratic fit to the projected points has a small
		// total algebraic distance, the points lie on a
		// curve in a plane.
	
		double[] coeff_vector = Polyfit.lse_quadratic_fit(proj_points);
		
		double total_algebraic_distance = 0;
		
    	for(i=0; i< proj_points.length; i++)
    	{
    		total_algebraic_distance += Math.abs(evaluateIP(proj_points[i],coeff_vector,2));
    	}
    	
    	// The threshold is an absolute sum over all points, so more neighbors or larger
    	// coordinates make a true result less likely.
    	if(total_algebraic_distance < 10)
    		return true;
    	
    	return false;
    }
    
    /**test2DProjection(Point3d[] datapoints)
    */
    
    public void test2DProjection(Point3d[] datapoints)
    {
    	int i;
    	Matrix Matrixpoints = new Matrix(datapoints.length, 3);

        for( i = 0; i < datapoints.length; i++ )
        {
    	   Matrixpoints.data[i][0] = datapoints[i].x;
    	   Matrixpoints.data[i][1] = datapoints[i].y;
    	   Matrixpoints.data[i][2] = datapoints[i].z;
        }	
    	
        CurveInPlane(Matrixpoints);
    }
    
    /**eigen_planefit(Matrix neighbors) : 
	 *
	 *   Fits a plane to the neighbor points from the eigenvectors of
	 *   their covariance matrix and returns the eigenvector of the
	 *   smallest eigenvalue as the normal direction. If the points
	 *   lie on a curve in a plane, dir.x is set to -1.
	 */

	public Point3d eigen_planefit(Matrix neighbors)
	{
		int i,j;
		Matrix A_Matrix = new Matrix(3,3);
		Point3d dir = new Point3d();
		
        for(i=0; i<3; i++)
        {
        	for(j = 0; j<3; j++)
        	{
        		A_Matrix.data[i][j] = 0;
        	}
        }
        
        // The centroid is subtracted inside each sum below, so the matrix is the covariance and
        // does not depend on where the cloud sits.
        Point3d centerpt = PolynomialFit.data_center3D(neighbors);
        double x = 0, y = 0, z = 0;

        for(i=0; i<neighbors.getRows(); i++)
        {
        	x = neighbors.data[i][0];
        	y = neighbors.data[i][1];
        	z = neighbors.data[i][2];
        	
            A_Matrix.data[0][0] += (x - centerpt.x)*(x - centerpt.x);
            A_Matrix.data[0][1] += (x - centerpt.x)*(y - centerpt.y);
            A_Matrix.data[0][2] += (x - centerpt.x)*(z - centerpt.z);
            
            A_Matrix.data[1][0] += (x - centerpt.x)*(y - centerpt.y);
            A_Matrix.data[1][1] += (y - centerpt.y)*(y - centerpt.y);
            A_Matrix.data[1][2] += (y - centerpt.y)*(z - centerpt.z);

            A_Matrix.data[2][0] += (x - centerpt.x)*(z - centerpt.z);
            A_Matrix.data[2][1] += (y - centerpt.y)*(z - centerpt.z);
            A_Matrix.data[2][2] += (z - centerpt.z)*(z - centerpt.z);
        }
        
        for(i=0; i<3; i++)
        {
        	for(j = 0; j<3; j++)
        	{
        		A_Matrix.data[i][j] /= (neighbors.getRows());
        	}
        }
        
        Matrix[] eigenval_eigenvec = A_Matrix.getSymmetricEigenValuesandVectors();
        
        double mean_eigvalue = eigenval_eigenvec[0].data[0][0];
        mean_eigvalue += eigenval_eigenvec[0].data[0][1];
        mean_eigvalue += eigenval_eigenvec[0].data[0][2];
        mean_eigvalue /= 3;
        
        double var_eigenvalue = (eigenval_eigenvec[0].data[0][0] - mean_eigvalue)*(eigenval_eigenvec[0].data[0][0] - mean_eigvalue);
        var_eigenvalue += ( eigenval_eigenvec[0].data[0][1] - mean_eigvalue)*(eigenval_eigenvec[0].data[0][1] - mean_eigvalue);
        var_eigenvalue += ( eigenval_eigenvec[0].data[0][2] - mean_eigvalue)*(eigenval_eigenvec[0].data[0][2] - mean_eigvalue);
        var_eigenvalue = Math.sqrt(var_eigenvalue);
        
        // This only prints a message and does not affect the result.
        if(var_eigenvalue > 3.0*mean_eigvalue)
        {
        	System.out.println("Detect");
        }
        
        // The eigenvector of the smallest covariance eigenvalue is the direction of least spread,
        // which is taken as the plane normal.
        i=0;
        if(eigenval_eigenvec[0].data[0][1] < eigenval_eigenvec[0].data[0][i])
        {
        	i=1;
        }

        if(eigenval_eigenvec[0].data[0][2] < eigenval_eigenvec[0].data[0][i])
        {
        	i=2;
        }

		dir.x = eigenval_eigenvec[1].data[0][i];
		dir.y = eigenval_eigenvec[1].data[1][i];
		dir.z = eigenval_eigenvec[1].data[2][i]; 
		
	    // CurveInPlane centers the neighbors matrix in place; dir was already computed above, so
	    // the change has no effect here.
	    if (CurveInPlane(neighbors) == true  )
	    {
	    	dir.x = -1.0;
	    }

        return dir;
	}
	
	/**evaluateIP(Point2d p, Matrix coeffs, int degree):
     *                     returns projected Matrix fit value at function f(p)
	 *
	 */
	double evaluateIP(Point2d p, Matrix coeffs, int degree)
	{
	    double value =  0;
	    int i=0,j,m = 0;
	    
	    // Terms go by total degree i, with j as the power of y, so coefficients are ordered 1, x,
	    // y, x², xy, y², ... For degree 2, six coefficients are used.
	    while(i<=degree)
	    {
	    	j=0;
	    	while(j<=i)
	    	{
	    	    value = coeffs.data[m++][0]*Math.pow(p.x,i-j)*Math.pow(p.y,j) + value;
	    		j++;
	    	}
	    	i++;
	    }
         
	    return value;
	}

	/**evaluateIP(Point2d p, double[] coeffs, int degree):
     *                       returns projected Matrix fit value at function f(p)
	 *
	 */
	double evaluateIP(Point2d p, double[] coeffs, int degree)
	{
	    double value =  0;
	    int i=0,j,m = 0;
	    
	    while(i<=degree)
	    {
	    	j=0;
	    	while(j<=i)
	    	{
	    	    value = coeffs[m++]*Math.pow(p.x,i-j)*Math.pow(p.y,j) + value;
	    		j++;
	    	}
	    	i++;
	    }
         
	    return value;
	}

	/**evaluateIP(Point3d p, Matrix coeffs, int degree):
     *                     returns projected Matrix fit value at function f(p)
	 *
	 */
	double evaluateIP(Point3d p, Matrix coeffs, int degree)
	{
	    double value =  0;
	    int i=0,j,k,m = 0;
	    
	    // Coefficients are ordered by total degree i, then the power j shared by y and z, then the
	    // power k of z: 1, x, y, z, x², ... For degree 2, ten coefficients are used.
	    while(i<=degree)
	    {
	    	j=0;
	    	while(j<=i)
	    	{
	    		k=0;
	    		while(k<=j)
	    		{
	    			value = coeffs.data[m++][0]*Math.pow(p.x,i-j)*Math.pow(p.y,j-k)*Math.pow(p.z,k) + value;
	    			k++;
	    		}
	    		j++;
	    	}
	    	i++;
	    }
         
	    return value;
	}

	/**evaluateIP(Point3d p, double[] coeffs, int degree):
     *                       returns projected Matrix fit value at function f(p)
	 *
	 */
	double evaluateIP(Point3d p, double[] coeffs, int degree)
	{
	    double value =  0;
	    int i=0,j,k,m = 0;
	    
	    while(i<=degree)
	    {
	    	j=0;
	    	while(j<=i)
	    	{
	    		k=0;
	    		while(k<=j)
	    		{
	    			value = coeffs[m++]*Math.pow(p.x,i-j)*Math.pow(p.y,j-k)*Math.pow(p.z,k) + value;
	    			k++;
	    		}
	    		j++;
	    	}
	    	i++;
	    }
         
	    return value;
	}

}
