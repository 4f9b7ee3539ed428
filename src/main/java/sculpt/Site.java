package sculpt;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

public class Site implements Cloneable {
   public boolean isClone;
   public MRF mrf;
   
   public int vertI;
   public int vertJ;
   
   //Type A sites hold these all...
   public  Point3f f;						//(MRF only) Updated current node position
   public  Point3f m;						//(MRF only) Updated current mean node position
   public  Vector3f normal;					//Site normal
   public  Vector3f meanNormal;				//(MRF only) updated Normal vector from mean position
   public  Vector3f g;						//Optimization gradient vector at this site
   public  Vector3f deviation;				//Mesh deviation from equilibrium
   public  Vector3f temp;
   public  Site[] N;							//building mesh structure, neighbor sites
   float kappa = 0;					//Normal curvature 
   Vector3f Nt = new Vector3f();	//Projection of normal vector into tangent plane...
   										//For calculating normal curvature
   boolean neighborsSelected = false;
   public boolean[] negateEdge;			//(SITE only) For each edge in neighborhood (indexed as above)
   										//if this site is not first in easp (the clockwise mesh traversal 
   										//mechanism), then must negate the canonical edge vector, otherwise
   										//don't negate.  Again, relative to the order if this site were 
   										//the MRF origin site
   public int[] edgeIndices;				//Canonical GL edge indices of neighborhood edges
   public int[] faceIndices;				//(SITE only) Geometry structure identifying the 
   										//hexagonal neighborhood of the site
  
  	public int neighborCount = 0;		//How many neighbors does the site have?
  	
  	public boolean selected = false;
  	public boolean active = false;
  	//Curvature tensor estimates ...
  	public  Vector3f principalCurvatureMaxDirection;
  	public  Vector3f principalCurvatureMinDirection;
  	public  float principalCurvatureMax;
  	public  float principalCurvatureMin;
  	public  double meanCurvature;
  	public  double gaussCurvature;
  	public boolean curvatureEstimated = false;
  	
  	public float twiceAreaSum;
  	public float dataEnergySum = 0;
  	
  	//Use this to hold all site connectivity structs ie geometry
  	public SiteConnectivity connectivity;

  	//Type B sites are triangle faces and other auxiliary sites
  	//Type C spatial MRF sites only store neighbor list as most information un-needed
  	public Site[] spatialN;			//(SITE only) spatial neighbors
  	public Clique[] cliques;		//(SITE only) all clique membership
   //Copies vecmath fields and arrays (site arrays shallowly); keeps the parent MRF reference
   public Object clone() {
   	Site cloneObj=null;
   	
   	try {
   		cloneObj = (Site)super.clone();
   		// Only fields declared on the runtime class are visited. Fields inherited from a
   		// superclass keep the shallow values from super.clone().
   		Field[] fields = cloneObj.getClass().getDeclaredFields();
   		Object cloneRefObj = null, thisRefObj = null;
   		
   		for(int i=0; i<fields.length; i++) {
   			try {
   				cloneRefObj = fields[i].get(cloneObj);
   				thisRefObj = fields[i].get(this);
   			}
   			catch(Exception e) {
   				System.out.println("Exception caught accessing cloned fields "+ e.getMessage());
   			}

   			// Each branch tests the clone's value but copies from this site's value. After
   			// super.clone() both hold the same reference, so either one gives the type.
   			if(cloneRefObj instanceof MRF)
   				cloneRefObj = this.mrf;
   			else if(cloneRefObj instanceof Point3f)
   				cloneRefObj = ((Point3f)thisRefObj).clone();
   			else if(cloneRefObj instanceof Vector3f)
   				cloneRefObj = ((Vector3f)thisRefObj).clone();
   			else if(cloneRefObj instanceof Vector)
   				cloneRefObj = ((Vector)thisRefObj).clone();
   			else if(cloneRefObj instanceof boolean[])
   				cloneRefObj = ((boolean []) thisRefObj).clone();   			
   			else if(cloneRefObj instanceof int[])
   				cloneRefObj = ((int []) thisRefObj).clone();
   			else if(cloneRefObj instanceof Site[]) {
   				// This copies only the array. Neighbor and clique entries stay shared with the
   				// original site.
   				Site[] cloneRef = ((Site[])cloneRefObj).clone();
   				cloneRefObj = cloneRef;
   			}
   				
				try {
					fields[i].set(cloneObj,cloneRefObj);
				}
   			catch(Exception e) {
   				System.out.println("Exception caught setting cloned fields "+ e.getMessage());
   			}
   		}
   	}
   	catch(CloneNotSupportedException e) {	
   		// If cloning fails, the message is printed and null is returned.
   		System.out.println("Exception caught cloning "+ e.getMessage());
   	}
   	return cloneObj;
   }  

   /**
    * An inactive site is never marked selected. The MRF selection tables change only when an MRF
    * is attached and the site has neighbors. A site with no neighbors becomes selected locally but
    * stays out of both tables.
    */
   public void select() {
      if(!this.active) {
         System.out.println("Site::select(): Attempted to select inactive site: "+this.vertJ);
         return;
      }
         
      this.selected = true;
      if(this.mrf!=null && neighborCount > 0) {
         // The value stored in the table is the site's vertJ, keyed by the site itself in table
         // vertI.
         Integer hashVal = new Integer(vertJ);
         
         // The site is added to one table and removed from the other, so it stays in exactly one
         // of them.
         mrf.selectedSitesHash[vertI].put(this, hashVal);
         mrf.deselectedSitesHash[vertI].remove(this);
      }
      else System.out.println("Site: mrf null!");
   }

   /**
    * Unlike select(), this does not check active, so an inactive site can still be deselected.
    */
   public void deselect() {
      this.selected = false;
      if(this.mrf!=null && neighborCount > 0) {
         Integer hashVal = new Integer(vertJ); 
 
         mrf.selectedSitesHash[vertI].remove(this);
         mrf.deselectedSitesHash[vertI].put(this, hashVal);
      }
   }
   
   public void deactivate() {
      this.active = false;
   }
   public void activate() {
      this.active = true;
   }
   
   public void clearDataEnergySum() {
      dataEnergySum = 0;
   }
   
   public void setConnectivity (SiteConnectivity con) {
      this.connectivity = con;
   }
   public void setPrincipalCurvatureMaxDirection (Vector3f v)
   {
   		principalCurvatureMaxDirection.set(v);
   }
   public void setPrincipalCurvatureMinDirection (Vector3f v)
   {
   		principalCurvatureMinDirection.set(v);
   }
   public void setPrincipalCurvatureMin (double k)
   {
   		principalCurvatureMin = (float) k;
   }
   public void setPrincipalCurvatureMax (double k)
   {
   		principalCurvatureMax = (float) k;
   }
   public void setMeanCurvature (double h)
   {
   		meanCurvature = h;
   }
   public void setGaussCurvature (double k)
   {
   		gaussCurvature = k;
   }
   
   /**
    * This is a linear scan over the neighborhood edges, so it costs O(neighborCount).
    */
   public boolean hasEdge(int edge)
   {
	   int i;
	   for (i=0; i < edgeIndices.length; i++) {
		   if (edgeIndices[i] == edge)
		   {
			   return true;
		   }
	   }
	   return false;
   }
   
   /**
    * This replaces the whole neighborhood. negateEdge is reallocated to all false, so edge
    * orientation flags must be set again after every call.
    */
   public void setNeighbors(Site[] sites)
   {
      this.N = sites;
      neighborCount = N.length;
      this.negateEdge = new boolean[neighborCount];
   }
   
   public void setFaceIndices(int[] fi) {
   	faceIndices = fi;
   }

   /**
    * Each element is unboxed, so a null element throws NullPointerException.
    */
   public void setFaceIndices(Integer[] fi) {
   	int[] fint = new int[fi.length];
   	for(int i=0; i<fint.length; i++)
   		fint[i] = fi[i].intValue();
   	
   	setFaceIndices(fint);
   }
   
   public void findMeanNormal(SiteConnectivity connectivity) {
   	Vector3f[] meanFaceNormals = new Vector3f[faceIndices.length];
   	int faceCoords[] = new int[3];
   	meanNormal.set(0,0,0);
   	for(int ii=0; ii<faceIndices.length; ii++) {
   		// Each face takes three consecutive entries of coordinateIndices. For example, face 4
   		// reads entries 12, 13 and 14.
   		System.arraycopy(connectivity.coordinateIndices,faceIndices[ii]*3, faceCoords,0,3);
   		
   	   // position is where this vertex sits in the face. The edges at (position) and (position+2)
   	   // mod 3 are the two face edges that meet at this vertex.
   	   int position = SiteConnectivity.findInt(faceCoords, this.vertJ);
   	   
   	   this.print();
   	   System.out.println("position in face "+position);

   	   int edge1 = SiteConnectivity.findInt(edgeIndices, connectivity.faceToEdgeIndices[faceIndices[ii]][(0+position)%3]);
   	   int edge2 = SiteConnectivity.findInt(edgeIndices, connectivity.faceToEdgeIndices[faceIndices[ii]][(2+position)%3]);
   	   for(int jj=0; jj<3; jj++) 
   		   System.out.println("faceEdge "+jj+" "+connectivity.faceToEdgeIndices[faceIndices[ii]][jj]);
   	   for(int jj=0; jj<3; jj++) 
   		   System.out.println("faceCoords "+jj+" "+faceCoords[jj]);
   	   
	   meanFaceNormals[ii] = new Vector3f();
	   meanFaceNormals[ii].cross(getUncheckedMeanEdgeVector(edge1),
	   									 getUncheckedMeanEdgeVector(edge2));
	   // If exactly one of the two edges is stored reversed, the cross product points the other
	   // way and is flipped.
	   if(this.negateEdge[edge1] ^ this.negateEdge[edge2])
	   	meanFaceNormals[ii].negate();
   	}
   	for(int ii=0; ii<faceIndices.length; ii++)
   		meanNormal.add(meanFaceNormals[ii]);
   	
   	// If the face normals cancel to zero length, normalize yields non-finite components.
   	meanNormal.normalize();
   }
   
   /**
    * Heuristic for finding spatial neighbors of the site
    * based on site location, distance, and similar normals.
    * Spatial neighbors can be added to Cliques structure for
    * MRF prior.
    * 
    */
   public void findSpatialNeighbors() {
   	float bestRank = 0;
   	float fxDist = 0.5f;
   	Vector3f fxBasis = new Vector3f(); Vector3f y = new Vector3f(0,1,0);
   	Site bestGuess = this; Vector3f surfDist = new Vector3f();
   	
   	//reference point fxDist away from the site along normal x y
   	fxBasis.cross(normal, y); fxBasis.scale(fxDist); fxBasis.add(getF());
   	
   	for(int j=0; j<mrf.S.length; j++)
   		for(int k=0; k<mrf.S[j].length; k++) {
   			// Candidates are every site in the MRF within 2*fxDist (1.0) of this one, including
   			// this site.
   			if( getF().distance( mrf.S[j][k].getF() ) <= 2*fxDist ) {
   				surfDist.sub(fxBasis, mrf.S[j][k].getF());
   				surfDist.normalize();
   				// rank is the cosine between the candidate's normal and the direction from the
   				// candidate to the reference point. Only positive cosines can win, because
   				// bestRank starts at 0.
   				float rank = surfDist.dot(mrf.S[j][k].getNormal());
   				
   				if(rank > bestRank) {
   					bestRank = rank;
   					bestGuess = mrf.S[j][k];
   				}
   			}
   		}
   	
   	// A neighbor is kept only when the normal is more than 60 degrees from the y axis (|n·y| <
   	// 0.5). Otherwise, or when no other site wins, the result is an empty array, never null.
   	if( bestGuess != this && Math.abs(normal.dot(y)) < 0.5) {
   		spatialN = new Site[1];
   		spatialN[0] = bestGuess;
   	}
   	else
   		spatialN = new Site[0];
   }
   
	public int getNeighborCount() {
		return neighborCount;
	}
	
	public Vector3f getNormal() {
		return normal;
	}
	
	public Point3f getF() {
		return f;
	}
	public Point3f getMean() {
		return m;
	}
	
	/**
	 * The estimate is computed lazily. If estimation returns early, the values left from the last
	 * successful estimate are returned.
	 */
	public float getGaussCurvature() {
		if (curvatureEstimated != true){
			estimateCurvature();
		}
		return (float) gaussCurvature;
	}
	
	public float getMeanCurvature() {
			if (curvatureEstimated != true){
				estimateCurvature();
			}
			return (float) meanCurvature;
	}
	
	/*
	 * Return normal curvature, in plane perpendicular to site normal, in direction projected from Vector3f
	 * Normal curvature formula: kappa = sin^2(theta)*kappa1 + cos^2(theta)*kappa2
	 * Theta: planar angle between a normal plane and a factor-of-plane T1 containing least value curvature
	 */
	public float getNormalCurvatureInPlane(Vector3f Np) {
		if (curvatureEstimated != true){
			estimateCurvature();
		}
	// The direction is projected into the tangent plane: Nt = Np - (Np·n)n. The shared Nt field is
	// overwritten, so concurrent calls interfere.
	Nt.scaleAdd(-1 * Np.dot(normal), normal, Np);
	// Adding π/2 measures the angle from the direction perpendicular to the min-curvature
	// direction. With theta = π/2 the result is kappaMax, and with theta = 0 it is kappaMin.
	float theta = Nt.angle(principalCurvatureMinDirection) + (float)0.5*(float)Math.PI; 
	float sinTheta =  (float) Math.sin(theta);
	float cosTheta =  (float) Math.cos(theta);
	kappa = (sinTheta*sinTheta)*principalCurvatureMax + (cosTheta*cosTheta)*principalCurvatureMin;
	// by euler angle definition
	return kappa;
	}
	
	/*
	 * Return normal curvature, in plane perpendicular to site normal, in direction from Vector3f
	 * Normal curvature formula: kappa = sin^2(theta)*kappa1 + cos^2(theta)*kappa2
	 * Theta: planar angle between a normal plane and a factor-of-plane T1 containing least value curvature
	 */
	public float getNormalCurvatureInDirection(Vector3f Np) {
		if (curvatureEstimated != true){
			estimateCurvature();
		}
	Nt.scaleAdd(-1 * Np.dot(normal), normal, Np);
	// Here theta is measured from the min direction directly. When Np lies along that direction,
	// theta = 0 and kappa = principalCurvatureMin.
	float theta = Nt.angle(principalCurvatureMinDirection); 
	float sinTheta =  (float) Math.sin(theta);
	float cosTheta =  (float) Math.cos(theta);
	kappa = (sinTheta*sinTheta)*principalCurvatureMax + (cosTheta*cosTheta)*principalCurvatureMin;
	// by euler angle definition
	return kappa;
	}
	
	public void setNormal(Vector3f newNormal) {
		normal.set(newNormal);
	}
	/**
	 * The position is written into the MRF's flat float array at 3*vertJ. For example, vertJ = 5
	 * fills slots 15, 16 and 17. Moving the point marks the curvature estimate stale.
	 */
	public void setF(Point3f newF) {
      mrf.geometryFloats[vertI][3*vertJ] = newF.x;
      mrf.geometryFloats[vertI][3*vertJ+1] = newF.y;
      mrf.geometryFloats[vertI][3*vertJ+2] = newF.z;
      f.set(newF);
      curvatureEstimated = false;
	}
	public void setMean(Point3f newM) {
		m.set(newM);
	}
	/**
	 * This moves the site to its mean position and takes the mean normal along with it.
	 */
	public void setToMean() {
		setF(m); 
		setNormal(meanNormal);
	}
	public void setMeanNormal(Vector3f v) {
		meanNormal.set(v);
	}
	
	public void resetMeanEdgeLengths() { }
	
	public Vector3f getUncheckedEdgeVector(int i) {
	   return connectivity.edgeVectors[edgeIndices[i]];
	}
	public Vector3f getUncheckedMeanEdgeVector(int i) {
      return connectivity.meanEdgeVectors[edgeIndices[i]];
	}
	public float getEdgeLength(int i) {
	   return connectivity.edgeLengths[edgeIndices[i]];
	}
	
	public float getMeanEdgeLength(int i) {
      return connectivity.meanEdgeLengths[edgeIndices[i]];
	}
	
	public void print() {
		System.out.println("Site: "+vertJ+" info");
		System.out.println("   Normal:\t"+normal);
		for(int ii=0; ii<edgeIndices.length; ii++)
			System.out.println("   edgeIndices "+ii+":\t"+edgeIndices[ii]);
		for(int ii=0; ii<neighborCount; ii++)
			System.out.println("   neighbors "+ii+":\t"+N[ii].vertJ);
		for(int ii=0; ii<faceIndices.length; ii++)
			System.out.println("   faceIndices "+ii+":\t"+faceIndices[ii]);
	}
	
	  /**-------------------------------------------------------
	  * Estimates principal, mean and gaussian curvatures using the
	  * MRF vertex triangle neighborhood.
	  *
	  * Each neighborhood edge is projected into the tangent plane of the
	  * vertex; the area-weighted directional curvatures along these
	  * projections form a 3x3 tensor whose eigenvectors give the principal
	  * directions and whose eigenvalues give the principal curvatures.
	  *-------------------------------------------------------
	  */
	  public void estimateCurvature() {
		  	// The estimate is cached until setF clears the flag. Inactive sites are never
		  	// estimated.
		  	if(curvatureEstimated || !this.active)
		  		return;
				//rename all these calls to easier direct access
		  	int ndim = 3;
				int[][] eToF = mrf.connectivity[vertI].edgeToFaceIndices;
				float[] twice_fAreas = mrf.connectivity[vertI].twiceFaceAreas;
				Site[] neighborSites = N;
				Point3f thispoint = new Point3f(this.getF());
				Vector3f thisnormal = new Vector3f(this.getNormal());
				// The site returns without setting curvatureEstimated, so each getter call retries
				// the estimate.
				if (neighborSites.length == 0){
					System.out.println("Site::estimateCurvature(): site has no neighbors: "+this.neighborCount+", "+this.N.length);
					return;
				}
				Matrix normal= new Matrix(3,1);
				normal.data[0][0] = thisnormal.x; 
				normal.data[1][0] = thisnormal.y; 
				normal.data[2][0] = thisnormal.z;
				Matrix Nt = new Matrix(1,3);
				Nt.data[0][0] = thisnormal.x; 
				Nt.data[0][1] = thisnormal.y; 
				Nt.data[0][2] = thisnormal.z;		
				//calculate the projection matrix for tangent plane
				Matrix NNt = normal.multiply_MMt();//matrix n * n'
				Matrix eye = Matrix.Identity(3);
				Matrix tangentPlane = Matrix.sub(eye,NNt);
				//initialize parameters
				Matrix edgeVector = new Matrix(3,1);
				Matrix tangentProj= new Matrix(3,1);
				Matrix Mtilda= new Matrix(3,3,0.0);
				double weight=1.0/neighborSites.length;//initial weight
				double directionalCurvature;
				double[] edgedirectionalCurvatures = new double[neighborSites.length];//D2 array
				Vector3f[] edgeDirections = new Vector3f[neighborCount];	//D2 array for all edge sites  
				for (int i = 0; i < neighborCount; i++) {
					edgeDirections[i] = new Vector3f(connectivity.edgeVectors[edgeIndices[i]]);
					// Edge vectors are stored once per edge. The flag reorients the edge relative
					// to this site, indexed by neighborhood position i.
					if(this.negateEdge[i])
						edgeDirections[i].negate();//need to refer to the same i, the site directly relate to the edge, not from Site[] 
				}
				Vector3f[] tandirections = new Vector3f[neighborSites.length];//for the tangent avg dir
				Point3f neighborP = new Point3f();
				Matrix Mtmp = new Matrix(3,3);
				//start eastimating curvature
				for (int i = 0; i < neighborSites.length; i++) {
					//calculate areas
					weight = twice_fAreas[eToF[edgeIndices[i]][0]] + twice_fAreas[eToF[edgeIndices[i]][1]];
					// An edge's weight is half the twice-areas of its two adjacent faces over
					// twiceAreaSum. For example, with twice-areas 2 and 4 and twiceAreaSum 12, the
					// weight is 6/24 = 0.25. An edge with only one face needs a valid second entry
					// in eToF.
					weight /=2*twiceAreaSum;
					//magnitude of edge vector
					double edgeLengthSq = connectivity.edgeLengths[edgeIndices[i]];
					edgeLengthSq *= edgeLengthSq;//square of edge length
					edgeVector.data[0][0] = edgeDirections[i].x;
					edgeVector.data[1][0] = edgeDirections[i].y;
					edgeVector.data[2][0] = edgeDirections[i].z;
					//tangent projection
					Matrix.multiply(tangentPlane, edgeVector, tangentProj);//matrix p * edge
					// A zero-length projection, with the edge parallel to the normal, divides by
					// zero here.
					double TangentLength = Math.sqrt(tangentProj.normSquared());
					for (int j = 0; j < ndim; j++)
					{
						tangentProj.data[j][0] /= TangentLength;//normalize 
					}
					tandirections[i] = new Vector3f((float)tangentProj.data[0][0],(float)tangentProj.data[1][0],(float)tangentProj.data[2][0]);
					Matrix directionalCurvature_1= Matrix.multiply_M1tM2(normal, edgeVector); //2px /|e|^2
					// The directional curvature is 2(n·e)/|e|². For example, with n·e = 0.1 and
					// |e| = 1, it is 0.2.
					directionalCurvature =	2.0 * directionalCurvature_1.data[0][0] / edgeLengthSq;
					edgedirectionalCurvatures[i] = directionalCurvature;
					// Each edge adds weight * curvature * t tᵀ to Mtilda, which builds the
					// symmetric tensor.
					tangentProj.multiply_MMt(Mtmp);
					//update matrix Mtilda
					for(int j = 0; j < ndim; j++)
					{
						for(int k = 0; k < ndim; k++)
							Mtmp.data[j][k] *= weight * directionalCurvature;
					}
					Mtilda.add(Mtmp);
				}
				Matrix[] eigenval_eigenvecTilda;
				try {
					eigenval_eigenvecTilda = Mtilda.getSymmetricEigenValuesandVectors();
				}
				catch (RuntimeException e) {
					System.out.println(e.getMessage());
					// If the eigen solve fails, the message is printed and the estimate stays
					// unset.
					return;
				}
				Matrix T1tilda = new Matrix(3,1);
				Matrix T2tilda = new Matrix(3,1);
				int maxIndex =0;
				int minIndex = 0;
				int normalIndex = 0;
				//check which is the max dimension. determine which dimension T1 T2 resides on.
				Matrix product = Matrix.multiply(Nt, eigenval_eigenvecTilda[1]);
				for ( int j = 1; j < eigenval_eigenvecTilda[0].getColumns(); j++ )
				{
					if (Math.abs(product.data[0][j]) > Math.abs(product.data[0][normalIndex]))
				        normalIndex = j;  
				}
				maxIndex = (normalIndex + 1) % 3;
				minIndex = (normalIndex + 2) % 3;
				// After this swap, minIndex holds the smaller of the two tangent eigenvalues.
				if(eigenval_eigenvecTilda[0].data[0][maxIndex] < eigenval_eigenvecTilda[0].data[0][minIndex]){
					int tmp = minIndex;
					minIndex = maxIndex;
					maxIndex = tmp;
				}
				
				T1tilda.data[0][0] = eigenval_eigenvecTilda[1].data[0][minIndex];
				T1tilda.data[1][0] = eigenval_eigenvecTilda[1].data[1][minIndex];
				T1tilda.data[2][0] = eigenval_eigenvecTilda[1].data[2][minIndex];
				T2tilda.data[0][0] = eigenval_eigenvecTilda[1].data[0][maxIndex];
				T2tilda.data[1][0] = eigenval_eigenvecTilda[1].data[1][maxIndex];
				T2tilda.data[2][0] = eigenval_eigenvecTilda[1].data[2][maxIndex];
		
				Matrix T1 = new Matrix(3,1);
				Matrix T2 = new Matrix(3,1);
				T1 = T1tilda;
				T2 = T2tilda;
				//min/max curvatures from the tangent eigenvalues
				double curvatureT1;
				double curvatureT2;	
				curvatureT1 = eigenval_eigenvecTilda[0].data[0][minIndex];
				curvatureT2 = eigenval_eigenvecTilda[0].data[0][maxIndex];

				//assign min/max curvatures and their directions
				if(curvatureT1 > curvatureT2){
					setPrincipalCurvatureMax(curvatureT1);
					setPrincipalCurvatureMin(curvatureT2);
					Vector3f kmax_vec = new Vector3f ( (float)T1.data[0][0], (float)T1.data[1][0], (float)T1.data[2][0]);
					Vector3f kmin_vec = new Vector3f ( (float)T2.data[0][0], (float)T2.data[1][0], (float)T2.data[2][0]);
					setPrincipalCurvatureMaxDirection(kmax_vec);
					setPrincipalCurvatureMinDirection(kmin_vec);					
				}
				else{
					setPrincipalCurvatureMax(curvatureT2);
					setPrincipalCurvatureMin(curvatureT1);
					Vector3f kmax_vec = new Vector3f ( (float)T2.data[0][0], (float)T2.data[1][0], (float)T2.data[2][0]);
					Vector3f kmin_vec = new Vector3f ( (float)T1.data[0][0], (float)T1.data[1][0], (float)T1.data[2][0]);
					setPrincipalCurvatureMaxDirection(kmax_vec);
					setPrincipalCurvatureMinDirection(kmin_vec);
				}

				//set Guassian and mean curvatures
				setGaussCurvature(curvatureT1*curvatureT2);
				setMeanCurvature(0.5*(curvatureT1+curvatureT2));
		
				// These maxima on the MRF only grow, so they are running maxima over every site
				// estimated since they were last reset.
				if (Math.abs(meanCurvature) > mrf.maxMeanCurvature)
					mrf.maxMeanCurvature = (float) Math.abs(meanCurvature);
				if (Math.abs(gaussCurvature) > mrf.maxGaussCurvature)
					mrf.maxGaussCurvature = (float) Math.abs(gaussCurvature);
				
				curvatureEstimated = true;				
	   }

   
   public void initGeometricParameters() {
	   edgeIndices = new int[0];
	   faceIndices = new int[0];
   }
   
	public void calculateDeviation() {		
		this.deviation.sub(f,m);
	}
	
	/**
	 * All vector fields are allocated here, and the setters copy into them with set(). The site
	 * starts with no neighbors and empty edge and face index arrays.
	 */
	public Site(MRF parent_mrf, int this_i, int this_j) {
	   this.mrf = parent_mrf;
   	this.vertI = this_i;
   	this.vertJ = this_j;
   	
   	this.f = new Point3f();
   	this.m = new Point3f();
   	this.g = new Vector3f();
   	this.deviation = new Vector3f();
   	this.temp = new Vector3f();
   	
   	this.neighborCount = 0;
   	this.N = new Site[0];
   	this.negateEdge = new boolean[neighborCount];
   	this.normal = new Vector3f();
   	this.meanNormal = new Vector3f();
   	this.principalCurvatureMaxDirection = new Vector3f();    	
   	this.principalCurvatureMinDirection = new Vector3f(); 
   	
   	initGeometricParameters();
   }
	
	//empty Site
	public Site (int this_j) {
   	// This builds a site with no MRF. select() only prints a message for it, and setF or
   	// estimateCurvature would dereference the null MRF.
   	this (null, 0, this_j);
   }
}
