package segmentation;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.GraphFace;
import graph.GraphNode;
import graph.MeshGraph;

import algorithms.MeshAlgorithms;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import math.Matrix;

public class CurvatureForSegmentation
{  
   //return Matrix must be of form [tangent1 tangent2; curvature1 curvature2 Gassian Mean]
    public static Matrix[] curvatureForSegmentation(int index, DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph ) {
       boolean optVerbose=false; 

       //return matrix
       Matrix[] toReturn = new Matrix[2];
       toReturn[0] = new Matrix(1,4); //this will hold the curvatures
       toReturn[1] = new Matrix(3,3); //princple curvature directions

       GraphNode currentNode= passedGraph.getNode(index);
       DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
       float[] updateCoords  = geometryUpdater.updateCoords;
       float[] updateNormals = geometryUpdater.updateNormals;
       int[] neighborIndex = currentNode.getNeighbors();
       
       int method=3;
       //the above sites are your current site we call index 

       //a site with too few neighbors (e.g. on a border) cannot be fitted
       if (neighborIndex.length<=2) {
          if (optVerbose)
             System.out.println("Site::estimateCurvature(): site has no neighbors: "+neighborIndex.length);
          return null;
       }
       if (optVerbose)
          System.out.println("Site "+index + " has " + neighborIndex.length + " neighbors.");

       int ndim=3;
       Matrix normal = new Matrix(ndim,1);
       normal.data[0][0] = updateNormals[3*index+0];
       normal.data[1][0] = updateNormals[3*index+1];
       normal.data[2][0] = updateNormals[3*index+2];
       
       // estimate the normal using the angle weighted method
       
       //this block basically re-estimates some of the normal's values in case we want them more accurate
       if ((method==3) || (method==4)) {
          int nth=6;  // neighbor distance
          ArrayList includeNode= new ArrayList();
          ArrayList outRing= new ArrayList();        // nth ring of neighbors/vertices
          Integer integerNum= new Integer(index);
          includeNode.add( integerNum );      // include self
          // include 1st ring
	  for (int i=0; i<neighborIndex.length; i++){
             integerNum= new Integer( neighborIndex[i] );        
             includeNode.add( integerNum );  
          }
          // nth starts at 6 and drops to 1, so at most five rings beyond the first are tried;
          // setting nth to 0 ends the loop early.
          while (nth>1){
	     nth--; 
	     int[] detectIndex= null;
	     for (int i=0; i<neighborIndex.length; i++){
		// Only the neighbors of the current ring are scanned, and includeNode stops any site from
		// entering a ring twice, including the centre site.
		GraphNode detectNode= passedGraph.getNode( neighborIndex[i] );
		detectIndex= detectNode.getNeighbors();
		for (int j=0; j<detectIndex.length; j++){           // collect all neighbors of the neighborIndex[i]
                   boolean newNode= true;	
                   for (int k=0; k<includeNode.size(); k++){        // check if this neighbor was already included
                      integerNum= (Integer)(includeNode.get(k));
                      if (integerNum.intValue()==detectIndex[j]) {
                         newNode=false; break;
           	      }	
                   }
		   if (newNode) {
                      integerNum= new Integer( detectIndex[j] );
                      includeNode.add( integerNum );  // record included site
                      outRing.add( integerNum );      // record outside ring
                   }
                }   
             }         
             // If the next ring has fewer sites than the current one, the expansion stops and the
             // current ring is kept as the neighbor set; otherwise the new ring replaces it, up to
             // five times.
             if (outRing.size()<neighborIndex.length) {
                nth=0;
                outRing.clear();
             } 
             else{
                // From here on neighborIndex holds the outermost accepted ring, not the first
                // ring, so every later fit uses that ring's sites.
                neighborIndex= new int[outRing.size()]; 
                for (int i=0; i<outRing.size(); i++) {
                   integerNum= (Integer)(outRing.get(i));
                   neighborIndex[i]= integerNum.intValue();
                }
                outRing.clear();
             }			
          }
          includeNode.clear();

          // Estimate angle weighted normal      
          Vector3d edge1= new Vector3d();
          Vector3d edge2= new Vector3d();
          Vector3d oldNormal= new Vector3d();
          oldNormal.x=normal.data[0][0];
          oldNormal.y=normal.data[1][0];
          oldNormal.z=normal.data[2][0];
          // The rings are not listed in order around the site, so the edge pairs are taken from
          // the site's own triangles.
          GraphFace[] faces= currentNode.getFaces();
          Vector3d[] tempNormal= new Vector3d[faces.length];
          double[] angle= new double[faces.length];
          for (int i=0; i<faces.length; i++){
             int[] corner= MeshAlgorithms.otherCorners( faces[i], index );
             edge1.x= updateCoords[3*corner[0]]    - updateCoords[3*index];
             edge1.y= updateCoords[3*corner[0]+1]  - updateCoords[3*index+1];
             edge1.z= updateCoords[3*corner[0]+2]  - updateCoords[3*index+2];
             edge2.x= updateCoords[3*corner[1]]    - updateCoords[3*index];
             edge2.y= updateCoords[3*corner[1]+1]  - updateCoords[3*index+1];
             edge2.z= updateCoords[3*corner[1]+2]  - updateCoords[3*index+2];		
             tempNormal[i]= new Vector3d();	
             tempNormal[i].cross( edge1, edge2 );	
             // asin of |e1 x e2|/(|e1||e2|) gives the angle between the edges only up to 90
             // degrees, since asin never returns more than pi/2; a 120 degree corner gives 60
             // degrees.
             angle[i]= Math.asin( tempNormal[i].length()/edge1.length()/edge2.length() );

             //Normalize tempNormal[i] for angle weighting.
             tempNormal[i].scale(1.0/tempNormal[i].length());
             //now rescale to angle size
             if (tempNormal[i].dot(oldNormal)<0) tempNormal[i].scale( -1.0 );
             tempNormal[i].scale( angle[i] );
          }

          oldNormal.set(0.0, 0.0, 0.0);
          for (int i=0; i<faces.length; i++) oldNormal.add(tempNormal[i]);

          //angle weighted average: divide the sum by 2pi
          oldNormal.scale( 1.0/(2.0 * Math.PI) );
        
          // Normalizing here makes the earlier division by 2pi irrelevant to the direction; only
          // the unit length matters for the tangent frame.
          oldNormal.scale(1.0/oldNormal.length());
          normal.data[0][0]=oldNormal.x;
          normal.data[1][0]=oldNormal.y;
          normal.data[2][0]=oldNormal.z;
          // Method 3 goes on as the quadric fit (method 1) and method 4 as the tangent scatter
          // method (method 2).
          if (method==3) method=1;
          else method=2;
       }
                          
       // find 2 vectors in tangent plane
       // tangent planes  - (I - N(N^T))e_1
       // observe ||(I - N(N^T))e_1|| = sqrt( 1 - nx^2)
       Matrix e1 = new Matrix(ndim,1);
       // When the normal lies along x, projecting the x axis onto the tangent plane would give a
       // zero vector, so y is used; e.g. normal (1,0,0) with e1 = x gives tX = (0,0,0).
       if ( Math.abs( Math.abs( normal.data[0][0] )-1.0 ) < 1e-6 ) {
          e1.data[0][0] = 0.0; e1.data[1][0] = 1.0; e1.data[2][0] = 0.0;
       } else {
          e1.data[0][0] = 1.0; e1.data[1][0] = 0.0; e1.data[2][0] = 0.0;
       }
       
       Matrix NNt= normal.multiply_MMt();
       Matrix eye = Matrix.Identity(ndim);
       Matrix tangentPlane = Matrix.sub(eye,NNt);

       Matrix tX = Matrix.multiply(tangentPlane,e1);
       double tXlen = Math.sqrt(tX.normSquared()); 
       for (int i=0; i<ndim; i++) tX.data[i][0] = tX.data[i][0]/tXlen;
       Matrix tY = Matrix.cross(normal,tX);


       if (optVerbose) {
          System.out.println("normal=["+normal.transpose()+"]");
          System.out.println("tX=["+tX.transpose()+"]");
          System.out.println("tY=["+tY.transpose()+"]");
       }

       // Rows are tX, tY and the normal, so multiplying an edge by localXYZ gives its tangent
       // coordinates in rows 0 and 1 and its height above the tangent plane in row 2.
       Matrix localXYZ = new Matrix(ndim,ndim); 
       localXYZ.data[0][0] = tX.data[0][0];
       localXYZ.data[0][1] = tX.data[1][0];
       localXYZ.data[0][2] = tX.data[2][0];
       localXYZ.data[1][0] = tY.data[0][0];
       localXYZ.data[1][1] = tY.data[1][0];
       localXYZ.data[1][2] = tY.data[2][0];
       localXYZ.data[2][0] = normal.data[0][0];
       localXYZ.data[2][1] = normal.data[1][0];
       localXYZ.data[2][2] = normal.data[2][0];

       if (optVerbose)
          System.out.println("localXYZ =[" + localXYZ + "]");

       //intialize data fields in case of error (remember we may have areas that are perfectly flat)
       Matrix tangentPlaneMonomials=null;
       Matrix tangentPlaneTangentVector = new Matrix(3,neighborIndex.length);
       Matrix ptt = new Matrix(ndim,ndim); 

       Matrix principleMatrix = new Matrix(ndim,ndim,0.0);
       Matrix edgeVector = new Matrix(ndim,1);
       Matrix tangentProj = new Matrix(ndim,1);

       //distance of each neighbor along the normal
       Matrix z = new Matrix(neighborIndex.length,1);

       Matrix _t3_elem = new Matrix(neighborIndex.length,2);
       Matrix m_elem = new Matrix(ndim,ndim);
       Matrix m_M = new Matrix(ndim,ndim,0.0);

       // Every edge gets the same weight, 1/n for n neighbors.
       double weight= 1.0/neighborIndex.length;
       if (method==1) { 
          //initialize tangentPlaneMonomials
          if (neighborIndex.length>=5)
             tangentPlaneMonomials = new Matrix( neighborIndex.length, 5);
          else
             tangentPlaneMonomials = new Matrix( neighborIndex.length, 3);
       }


       //O(neighborIndex.length) calculations...
       for (int i=0;i<neighborIndex.length;i++) 
       {
          int neighbor = neighborIndex[i];

          edgeVector.data[0][0]= updateCoords[3*neighbor]   - updateCoords[3*index]; 
          edgeVector.data[1][0]= updateCoords[3*neighbor+1] - updateCoords[3*index+1]; 
          edgeVector.data[2][0]= updateCoords[3*neighbor+2] - updateCoords[3*index+2]; 

          double edgelen = Math.sqrt(edgeVector.normSquared());

          Matrix.multiply( localXYZ, edgeVector, tangentProj );

          if (method==1) {
             z.data[i][0] = tangentProj.data[2][0];
             tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0];
             tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0];
             tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0];
             if (neighborIndex.length>=5) {
                tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0];
                tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0];
             }
          }

          if (method==2) {
             // Finding the tangent to the directed edge
             tangentPlaneTangentVector.data[0][i]= tangentProj.data[0][0];
             tangentPlaneTangentVector.data[1][i]= tangentProj.data[1][0];
             tangentPlaneTangentVector.data[2][i]= 0.0;
             // Rotating back to global coordinates is done on the whole matrix each pass, so
             // earlier columns are rotated again on every iteration.
             tangentPlaneTangentVector= Matrix.multiply(localXYZ.invert(), tangentPlaneTangentVector);
             // normalize the tangent of this edge
             double tangentLength= Math.sqrt( tangentPlaneTangentVector.data[0][i]*tangentPlaneTangentVector.data[0][i] +
                                              tangentPlaneTangentVector.data[1][i]*tangentPlaneTangentVector.data[1][i] +
                                              tangentPlaneTangentVector.data[2][i]*tangentPlaneTangentVector.data[2][i] );
             tangentPlaneTangentVector.data[0][i]= tangentPlaneTangentVector.data[0][i]/tangentLength;
             tangentPlaneTangentVector.data[1][i]= tangentPlaneTangentVector.data[1][i]/tangentLength;
             tangentPlaneTangentVector.data[2][i]= tangentPlaneTangentVector.data[2][i]/tangentLength;

             // normal curvature along the edge: 2 * normal distance / squared edge length
             tangentLength = edgeVector.normSquared();
             // For an edge of squared length L2 and normal offset h, the curvature estimate is
             // 2h/L2; e.g. h = 0.1 and L2 = 0.25 give 0.8.
             z.data[i][0]= 2.0*tangentProj.data[2][0]/tangentLength;
          }
       } //end for loop


       if (method==1) {
         if (optVerbose) System.out.println("tangentPlaneMonomials = [" + tangentPlaneMonomials + "]");

          Matrix principalFrame = new Matrix(3,3);
          Matrix curvatureDirection = new Matrix(3,3);

          Matrix ptScatter = tangentPlaneMonomials.multiply_MtM();
          // A null inverse is taken as a singular scatter matrix, which this code treats as a flat
          // region.
          Matrix   i_ptScatter = ptScatter.invert();
     
          //keep scope for multiple iterations up at this much scope
          double meanK,gaussK,k2,k1;
          
          if (i_ptScatter==null) {
             //if area is perfectly flat eigens will not return 0s -report this and return initialized data
             meanK=0;
             gaussK=0; 
             k2=0;k1=0;
             principalFrame=localXYZ;
             System.out.println("Recovery : assumed this area is a perfectly flat region.");
          } 
     
          else {    
             // Least squares solution coeffs = (M^T M)^-1 M^T z of the monomial fit.
             Matrix coeffs = Matrix.multiply(Matrix.multiply(i_ptScatter, tangentPlaneMonomials.transpose()), z); 
       
             //Do everything in the a b c notation 
             double a = coeffs.data[0][0];
             double b = coeffs.data[1][0];
             double c = coeffs.data[2][0];
             double a_minus_c = a - c;
             double sqrt_term = Math.sqrt(a_minus_c * a_minus_c + b * b);
       
             // These are twice the eigenvalues of the Hessian-half matrix [a b/2; b/2 c], i.e. the
             // eigenvalues of the Hessian itself; e.g. a = 1, b = 0, c = 0.5 give k1 = 2, k2 = 1.
             k1 = a + c + sqrt_term;
             k2 = a + c - sqrt_term;

             //=(4*a*c-b^2);
             gaussK= 4.0*a*c - b*b;
	     //=(a+c);
             meanK= a + c; 
  
	     // alpha rotates the tangent axes onto the eigenvectors of the quadratic form, which
	     // removes the xy term.
	     double alpha= 0.5*Math.atan2( b, a-c );
	     double s_alpha= Math.sin( alpha ), c_alpha= Math.cos( alpha );

             //with at least 5 neighbors the fit also has linear terms, used to refine the normal
             if (neighborIndex.length>=5) {
                double d = coeffs.data[3][0];
                double e = coeffs.data[4][0];
     
		//the normal of the fitted surface in local coordinates is <-f_x,-f_y,1> with f_x=d, f_y=e
		//so K is det(hess f)/(1+(f_x)^2+(f_y)^2)^2
		Matrix newNormalLocal = new Matrix(3,1);
		Matrix newNormalGlobal = new Matrix(3,1);
                newNormalLocal.data[0][0] = -d/(1+d*d+e*e);
                newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
		newNormalLocal.data[2][0] = 1.0/(1+d*d+e*e);
                //multiply by the inverse of the local coord sys to obtain the vector in
                //global coordinates
		Matrix.multiply(localXYZ.invert(), newNormalLocal, newNormalGlobal);
		//renormalize newnormal vector
		double normLen = Math.sqrt(newNormalGlobal.normSquared());
		for (int i=0; i<ndim; i++)  newNormalGlobal.data[i][0] = newNormalGlobal.data[i][0]/normLen;

		//refit in the frame of the new normal while it differs from the current one
		double similarOld = 0.9, similarNew;
		int cnt = 0;

		similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];

		// Refitting continues while the new normal agrees less than before with the current one,
		// or agrees below 0.5, and never more than 10 times.
		while (( similarNew < similarOld || similarNew < 0.5) && cnt < 10) {
		   cnt = cnt + 1;
		   similarOld = similarNew;
				
                    //recalculate the tangent frame with the new normal
                    //----------------------------------------------------------------------------
                    normal.data[0][0] = newNormalGlobal.data[0][0];
                    normal.data[1][0] = newNormalGlobal.data[1][0];
                    normal.data[2][0] = newNormalGlobal.data[2][0];
          
                    // find 2 vectors in tangent plane
                    // tangent planes  - (I - N(N^T))e_1
                    // observe ||(I - N(N^T))e_1|| = sqrt( 1 - nx^2)
                    if ( Math.abs( Math.abs( normal.data[0][0] )-1.0 ) < 1e-6 ) {
                       e1.data[0][0] = 0.0; e1.data[1][0] = 1.0; e1.data[2][0] = 0.0;
                    } else {
                       e1.data[0][0] = 1.0; e1.data[1][0] = 0.0; e1.data[2][0] = 0.0;
                    }
       
                    NNt= normal.multiply_MMt();
                    tangentPlane = Matrix.sub(eye,NNt);
       
                    tX = Matrix.multiply(tangentPlane,e1);
                    tXlen = Math.sqrt(tX.normSquared()); 
                    for (int i=0; i<ndim; i++) tX.data[i][0] = tX.data[i][0]/tXlen;
                    tY = Matrix.cross(normal,tX);

                    //Get local coordinate sys
                    //----------------------------------------------------------------------------
                    localXYZ.data[0][0] = tX.data[0][0];
                    localXYZ.data[0][1] = tX.data[1][0];
                    localXYZ.data[0][2] = tX.data[2][0];
                    localXYZ.data[1][0] = tY.data[0][0];
                    localXYZ.data[1][1] = tY.data[1][0];
                    localXYZ.data[1][2] = tY.data[2][0];
                    localXYZ.data[2][0] = normal.data[0][0];
                    localXYZ.data[2][1] = normal.data[1][0];
                    localXYZ.data[2][2] = normal.data[2][0];

                    //Recalculate the coeffs using new local coordinate system
                    //(edges here point from the site to the neighbor)
                    //----------------------------------------------------------------------------
                    for (int i=0;i<neighborIndex.length;i++) 
                    {
                       int neighbor = neighborIndex[i];
                       // The edge direction matches the first fit, from the site to the neighbor.
                       edgeVector.data[0][0]= updateCoords[3*neighbor]   - updateCoords[3*index] ;
                       edgeVector.data[1][0]= updateCoords[3*neighbor+1] - updateCoords[3*index+1] ;
                       edgeVector.data[2][0]= updateCoords[3*neighbor+2] - updateCoords[3*index+2] ;
          
                       Matrix.multiply( localXYZ, edgeVector, tangentProj );
          
                       z.data[i][0] = tangentProj.data[2][0];
                       tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0];
                       tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0];
                       tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0];
                       tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0];
                       tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0];
                    }

                    ptScatter = tangentPlaneMonomials.multiply_MtM();
                    i_ptScatter = ptScatter.invert();
                    if (i_ptScatter==null) {
                       k2=0;k1=0;
                       principalFrame=localXYZ;
                       System.out.println("Recovery : assumed this area is a perfectly flat region.");
                       // Leaving the loop here keeps a, b, c, d and e from the previous fit for
                       // the curvature corrections below.
                       break;
                    } 

                    coeffs = Matrix.multiply(Matrix.multiply(i_ptScatter, tangentPlaneMonomials.transpose()), z); 

                    //Do everything in the a b c notation 
                    a = coeffs.data[0][0];
                    b = coeffs.data[1][0];
                    c = coeffs.data[2][0];
                    a_minus_c = a - c;
                    sqrt_term = Math.sqrt(a_minus_c * a_minus_c + b * b);

                    k1 = a + c + sqrt_term;
                    k2 = a + c - sqrt_term;

                    alpha= 0.5*Math.atan2( b, a-c );
                    s_alpha= Math.sin( alpha );
                    c_alpha= Math.cos( alpha );

		    d = coeffs.data[3][0];
		    e = coeffs.data[4][0];

		  newNormalLocal.data[0][0] = -d/(1+d*d+e*e);
		  newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
		  newNormalLocal.data[2][0] = 1/(1+d*d+e*e);
		  //multiply by the inverse of the local coord sys to obtain the vector in
		  //global coordinates
		  Matrix.multiply(localXYZ.invert(), newNormalLocal, newNormalGlobal);
		  //renormalize newnormal vector
		  normLen = Math.sqrt(newNormalGlobal.normSquared());
		  for (int i=0; i<ndim; i++)  newNormalGlobal.data[i][0] = newNormalGlobal.data[i][0]/normLen;
		  similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];
                }

		//Gauss Curvature corrected by the gradient terms, 1+(f_x)^2+(f_y)^2 -->1+d*d+e*e
		gaussK=(4.0*a*c - b*b)/(1+d*d+e*e)/(1+d*d+e*e);
		//Mean Curvature corrected by the gradient terms
		meanK=(a + c + a*e*e + c*d*d - b*d*e)/(Math.pow((1+d*d+e*e),3.0/2.0)); 
             }//end if linear terms refinement


             if (optVerbose)
                System.out.println("coeffs=["+coeffs.transpose()+"]");

             Matrix G = new Matrix(ndim,ndim,0.0); // givens rotation matrix
             G.data[2][2] = 1.0;
             // G rotates the tangent rows by alpha and leaves the normal row unchanged.
             G.data[0][0] = G.data[1][1] = c_alpha;
             G.data[1][0] = -s_alpha;
             G.data[0][1] = s_alpha;
  
             if (optVerbose) {
                System.out.println("G = ["+G+"]");
             }
  
             principalFrame = Matrix.multiply(G, localXYZ);
  
             if (optVerbose) System.out.println("principalFrame = ["+principalFrame+"]");
  
             // Each row of principalFrame is already a unit principal direction in global axes.
             curvatureDirection = principalFrame;

             if (optVerbose) System.out.println("k1 = "+k1+" k2 = "+k2);

             // The swap keeps k1 as the larger curvature and reorders the direction rows to match.
             if (k2 > k1) {
                for (int i=0;i<ndim;i++) {
                   double tmp = curvatureDirection.data[0][i];
                   curvatureDirection.data[0][i] = curvatureDirection.data[1][i];
                   curvatureDirection.data[1][i] = tmp;
                }
                double tmp = k1;
                k1 = k2;
                k2 = tmp;
             }
         } //End else {}
  
        
         //Fill the return matrix for both error and non-error cases
         toReturn[1] = curvatureDirection;
         toReturn[0].data[0][0]  = k1;
         toReturn[0].data[0][1]  = k2;
         toReturn[0].data[0][2]  = gaussK;
         toReturn[0].data[0][3]  = meanK;
       }

       
       //method 2: principal directions from the eigenvectors of the weighted tangent scatter matrix
       if (method==2) {
          int maxIndex = 0;
          int minIndex = 0;
  
          Matrix temp    =new Matrix(ndim,1);
          Matrix temp1   =new Matrix(ndim,ndim);
          Matrix temp_T12=new Matrix(3,neighborIndex.length);
  
          for (int i=0; i<neighborIndex.length; i++) {
             for (int j=0; j<ndim; j++)  temp.data[j][0]=tangentPlaneTangentVector.data[j][i];
             //    W = WW^(T)
             temp1= temp.multiply_MMt();
  
             //W= weight * normal curvature along the edge
             temp1= temp1.scale( weight* z.data[i][0] );
  
             principleMatrix.add(temp1);
          }
  
          //this is "q" from defining a householder matrix (to pick 'e3')
          Matrix wp= new Matrix(3,1);
  
          // The sign giving the longer of e1 + n and e1 - n is used so the Householder vector is
          // never near zero before normalizing.
          if (Matrix.add(e1,normal).normSquared()>Matrix.sub(e1,normal).normSquared()) {
             wp=Matrix.add(e1,normal);
             wp=wp.scale(1.0/Math.sqrt(wp.normSquared()));
          }
          else {
             wp=Matrix.sub(e1,normal);
             wp=wp.scale(1.0/Math.sqrt(wp.normSquared()));
          }
   
          //the matrix qp= I-2*wp*wp'
          Matrix wpwpt=Matrix.multiply_M1M2t(wp,wp); 
          wpwpt=wpwpt.scale(2.0);
          Matrix qp=Matrix.sub(eye, wpwpt);
  
          // Conjugating by the reflection qp maps the normal onto the e1 axis, leaving the tangent
          // block in the other two rows and columns.
          principleMatrix=Matrix.multiply( qp.transpose(), principleMatrix);
          principleMatrix=Matrix.multiply( principleMatrix, qp);
  
          Matrix eigenval_eigenvecTp[];
          try {
             eigenval_eigenvecTp=principleMatrix.getSymmetricEigenValuesandVectors();
          } catch (RuntimeException e) {
             System.out.println(e.getMessage());
	     return null;
          }
  
          // The largest and smallest eigenvalues pick the two direction rows; the middle one is
          // dropped.
          for (int i=1; i<eigenval_eigenvecTp[0].getColumns(); i++) {
             if (eigenval_eigenvecTp[0].data[0][maxIndex]<eigenval_eigenvecTp[0].data[0][i])
                maxIndex=i;
             if (eigenval_eigenvecTp[0].data[0][minIndex]>eigenval_eigenvecTp[0].data[0][i])
                minIndex=i;
          }
          toReturn[1].data[0][0] = eigenval_eigenvecTp[1].data[0][maxIndex];
          toReturn[1].data[0][1] = eigenval_eigenvecTp[1].data[1][maxIndex];
          toReturn[1].data[0][2] = eigenval_eigenvecTp[1].data[2][maxIndex];
          toReturn[1].data[1][0] = eigenval_eigenvecTp[1].data[0][minIndex];
          toReturn[1].data[1][1] = eigenval_eigenvecTp[1].data[1][minIndex];
          toReturn[1].data[1][2] = eigenval_eigenvecTp[1].data[2][minIndex];
 
          //principal curvature estimates
          toReturn[0].data[0][0] = 3*principleMatrix.data[1][1] - principleMatrix.data[2][2];
          toReturn[0].data[0][1] = 3*principleMatrix.data[2][2] - principleMatrix.data[1][1] ;
          //Gausian
          toReturn[0].data[0][2] = toReturn[0].data[0][0]*toReturn[0].data[0][1];
          //and Mean Curvature
          toReturn[0].data[0][3] = (toReturn[0].data[0][0] + toReturn[0].data[0][1])/2; 
       }     
    return toReturn;
   }
}
