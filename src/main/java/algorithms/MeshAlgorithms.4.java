package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import graph.GraphFace;
import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import javax.vecmath.Vector3d;
import math.Matrix;

public class MeshAlgorithms {
    /********************************************************************************************
     * Function: estimateCurvature
     *
     *--------------------------------------------------------------------------------------------
     * Description: finds the 2 principle curvatures (k1 and k2) of a given mesh vertex
     ********************************************************************************************/
    public static Matrix[] estimateCurvature(int index,DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph)
    {
	boolean optVerbose = false;
	Matrix[] toReturn = new Matrix[2];  //    toReturn[0] is a vector of curvatures, [1] is a matrix of curvature directions
	toReturn[0] = new Matrix(1,2);      //toReturn[0].data[0][0]= k1, toReturn[0].data[0][1]=k2
	toReturn[1] = new Matrix(3,3);      //each row is a unit direction
	//[0][0]= x_k1, [0][1]= y_k1, [0][2]= z_k1, [1][0] = x_k2, ... ,etc.

	GraphNode currentNode = passedGraph.getNode(index);
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	float[] updateCoords  = geometryUpdater.updateCoords;
	float[] updateNormals  = (float[]) geometryUpdater.updateNormals;
	int [] neighborIndex = currentNode.getNeighbors();

	int method = 4; //1 = monomials
	//2 = gauss newton
	//3 = weighted covariance
	//4 = RIMLS
	//5 = WRIMLS

	if( neighborIndex!=null){
	    if( neighborIndex.length <= 2 ){     // must have at least 3 neighbors to calculate a curvature
		System.out.println("("+updateCoords[index*3+0]+","+updateCoords[index*3+1]+","+updateCoords[index*3+2]);
		System.out.println("ERROR::MeshAlgorithms::estimateCurvature(): site has < 3 neighbors: "+neighborIndex.length);
		return null;
	    }
	} else{
	    return null;
	}

	int ndim = 3;

	/***********************************************************************
	 *       SURFACE NORMAL
	 ************************************************************************/
	Matrix normal = new Matrix(ndim,1);
	normal.data[0][0] = updateNormals[3*index+0];
	normal.data[1][0] = updateNormals[3*index+1];
	normal.data[2][0] = updateNormals[3*index+2];

	if(method == 4 || method == 5){  //Estimate Surface Normal n_i for RIMLS
	    int nth = 3;
	    ArrayList includeNode = new ArrayList();
	    ArrayList outRing = new ArrayList();
	    Integer integerNum;
	    integerNum = new Integer(index);
	    includeNode.add(integerNum);
	    for(int i =0; i<neighborIndex.length; i++){
		integerNum = new Integer(neighborIndex[i]);
		includeNode.add(integerNum);
	    }

	    while(nth>1){  //only expand to nth ring of neighbors
		nth--;
		int[] detectIndex = null;
		for(int i =0; i<neighborIndex.length; i++){
		    GraphNode detectNode = passedGraph.getNode(neighborIndex[i]);
		    detectIndex = detectNode.getNeighbors();
		    // getNeighbors() can return null (the top-level check tests for it), but here the
		    // result is used without a check, so every ring vertex must have neighbours.
		    for(int j =0; j<detectIndex.length; j++){
			boolean newNode = true;
			// Linear scan of includeNode makes each ring step quadratic in the number of vertices
			// gathered; this is acceptable only because the growth is capped at a few rings.
			for(int k=0; k<includeNode.size(); k++){
			    integerNum = (Integer) includeNode.get(k);
			    if( integerNum.intValue() == detectIndex[j] ){
				newNode = false;
				break;
			    }
			}
			if(newNode == true){
			    integerNum = new Integer(detectIndex[j]);
			    includeNode.add(integerNum);
			    outRing.add(integerNum);
			}
		    }
		}
		// A ring that adds fewer new vertices than the previous ring had means the growth has
		// closed around the vertex, so expansion stops and neighborIndex keeps the last full ring.
		if(outRing.size() < neighborIndex.length){  //found entire enclosure, grab all nodes in enclosure
		    outRing.clear();
		    break;
		}
		// From here on neighborIndex holds only the newest ring, not all rings, so the fit below
		// uses that outer ring of vertices.
		neighborIndex = new int[outRing.size()];
		for(int i=0; i < outRing.size(); i++){
		    integerNum = (Integer) outRing.get(i);
		    neighborIndex[i] = integerNum.intValue();
		}
		outRing.clear();
	    }
	    includeNode.clear();
	    // now have all neighbors, compute weighted average of face normals
	    Vector3d edge1 = new Vector3d();
	    Vector3d edge2 = new Vector3d();
	    Vector3d oldNormal = new Vector3d();
	    oldNormal.x = normal.data[0][0];
	    oldNormal.y = normal.data[1][0];
	    oldNormal.z = normal.data[2][0];
	    GraphFace[] faces = currentNode.getFaces();
	    Vector3d[] tempNormal = new Vector3d[faces.length];
	    double[] angle = new double[faces.length];

	    for(int i=0; i<faces.length; i++){
		GraphNode [] nodes = faces[i].getGraphNodes();
		int[] neigbor = new int[2];
		int k = 0;
		for(int j =0; j< nodes.length; j++){
		    GraphNode node = nodes[j];
		    // Each face is assumed to be a triangle containing index; a face with more than three
		    // vertices would overflow the two-slot neigbor array.
		    if(node.getIndex() == index) continue;
		    neigbor[k] = node.getIndex();
		    k++;
		}
		edge1.x = updateCoords[3*neigbor[0]  ] - updateCoords[3*index  ];
		edge1.y = updateCoords[3*neigbor[0]+1] - updateCoords[3*index+1];
		edge1.z = updateCoords[3*neigbor[0]+2] - updateCoords[3*index+2];

		edge2.x = updateCoords[3*neigbor[1]  ] - updateCoords[3*index  ];
		edge2.y = updateCoords[3*neigbor[1]+1] - updateCoords[3*index+1];
		edge2.z = updateCoords[3*neigbor[1]+2] - updateCoords[3*index+2];
		tempNormal[i] = new Vector3d();
		tempNormal[i].cross(edge1,edge2);
		// asin of |e1 x e2| / (|e1||e2|) is the sine of the corner angle, so the value is always
		// in [0, pi/2] and obtuse corners are folded back (120 degrees gives 60 degrees). The
		// negative check after it can never fire.
		angle[i] = Math.asin( tempNormal[i].length() /(edge1.length()*edge2.length()) );
		if(angle[i] < 0.0) angle[i] = Math.PI + angle[i];
		// A degenerate face (collinear edges) has zero cross-product length, and this division
		// then fills the normal with NaN, which spreads into the averaged normal.
		tempNormal[i].scale( 1.0/tempNormal[i].length() );
		// Faces are oriented against the vertex normal from the geometry, so only its sign matters
		// and inconsistent face winding does not cancel out in the average.
		if( tempNormal[i].dot(oldNormal) < 0.0) tempNormal[i].scale(-1.0); //reverse normal if in wrong direction
		tempNormal[i].scale(angle[i]);
	    }
	    oldNormal.set(0.0,0.0,0.0);
	    double allAngle = 0.0;
	    for(int i=0; i<faces.length; i++){
		oldNormal.add( tempNormal[i] );
		allAngle = (angle[i]+allAngle);
	    }
	    // Dividing by the total angle does not change the direction; the following unit-length
	    // scaling alone fixes the final normal.
	    oldNormal.scale(1.0/allAngle); //weighted normal
	    oldNormal.scale(1.0/oldNormal.length()); //unit length
	    normal.data[0][0] = oldNormal.x;
	    normal.data[1][0] = oldNormal.y;
	    normal.data[2][0] = oldNormal.z;
	    if(method == 4){
		// Because method is 4 on entry, the RIMLS branch always rewrites it to 1 here, so the
		// monomial fit is the path actually taken and methods 2 and 3 run only if this value
		// changes.
		method = 1;
	    }
	    else{
		method = 3;
	    }
	}

	/***********************************************************************
	 *       TANGENT PLANE
	 ************************************************************************/
	Matrix e1 = new Matrix(ndim,1);
	// When the normal is almost parallel to x, projecting the x axis onto the tangent plane would
	// give a near-zero vector, so y is used as the seed instead. For example, with n = (1,0,0), x
	// projects to (0,0,0) but y stays (0,1,0).
	if(Math.abs(Math.abs(normal.data[0][0])-1.0f)<(1.0E-6)){
	    e1.data[0][0] = 0.0;
	    e1.data[1][0] = 1.0;
	    e1.data[2][0] = 0.0;
	} else{
	    e1.data[0][0] = 1.0;
	    e1.data[1][0] = 0.0;
	    e1.data[2][0] = 0.0;
	}

	// I - n n^T projects onto the plane perpendicular to the unit normal, so tX is the seed axis
	// with its normal component removed.
	Matrix NNt = normal.multiply_MMt();        //NNt = [n_x*n_x, n_x*n_y, n_x*n_z;
	Matrix eye = Matrix.Identity(ndim);	       //      n_x*n_y, n_y*n_y, n_y*n_z;
	Matrix tangentPlane = Matrix.sub(eye,NNt); //      n_x*n_z, n_y*n_z, n_z*n_z]
	Matrix tX = Matrix.multiply(tangentPlane,e1);

	// normalize tX to unit length
	double tXlen = Math.sqrt( tX.normSquared() );
	for(int i=0; i<ndim; i++){ tX.data[i][0]/=tXlen; }

	// tY is already unit length because normal and tX are orthogonal unit vectors.
	Matrix tY = Matrix.cross(normal, tX); 	// there is no normalization needed for tu cross product
	if(optVerbose){
	    System.out.println("normal=["+ normal.transpose()+"]");
	    System.out.println("tX=["+ tX.transpose()+"]");
	    System.out.println("tY=["+ tY.transpose()+"]");
	}

	// Rotation transform matrix of global->local frame
	Matrix localXYZ = new Matrix(ndim,ndim);
	localXYZ.data[0][0] = tX.data[0][0]; localXYZ.data[0][1] = tX.data[1][0]; localXYZ.data[0][2] = tX.data[2][0];
	localXYZ.data[1][0] = tY.data[0][0]; localXYZ.data[1][1] = tY.data[1][0]; localXYZ.data[1][2] = tY.data[2][0];
	localXYZ.data[2][0] = normal.data[0][0]; localXYZ.data[2][1] = normal.data[1][0]; localXYZ.data[2][2] = normal.data[2][0];
	if(optVerbose) System.out.println("localXYZ =["+localXYZ+"]");

	/**********************************************************************
	 *   CALCULATE THE LOCAL /TANGENT PLANE MONOMIALS
	 ************************************************************************/
	Matrix edgeVector = new Matrix(ndim,1); //temp matrix to reduce # calls to 'new'
	Matrix tangentPlaneMonomials = null;
	Matrix tangentPlanePts = null;
	Matrix tangentPlaneTangentVector = new Matrix(3,neighborIndex.length); // = kx,ky divided by normfactor
	Matrix principleMatrix = new Matrix(ndim,ndim,0.0);
	Matrix curvatureMatrix = new Matrix(ndim,ndim);
	Matrix tangentProj = new Matrix(ndim,1);

	Matrix z = new Matrix(neighborIndex.length,1); // use these as temp matrices to reduce new calls
	tangentPlanePts = new Matrix(neighborIndex.length,2);
	Matrix Mtmp = new Matrix(ndim,ndim);
	Matrix Mtilda = new Matrix(ndim,ndim,0.0); // used to calculate the directional curvatures kx and ky

	// sum of the weights and the directional curvatures.
	double weight = 1.0/neighborIndex.length; // uniform weights
	double directionalCurvature;

	if(method == 1){
	    // The full quadric with linear terms has five unknowns and needs at least five neighbours.
	    // With three or four neighbours only the x^2, xy and y^2 terms are fitted, and the surface
	    // is assumed to be flat-tilted relative to the normal.
	    if(neighborIndex.length >= 5 ){ //5 degrees of freedom can be fitted
		tangentPlaneMonomials = new Matrix(neighborIndex.length,5);
	    }
	    else{
		tangentPlaneMonomials = new Matrix(neighborIndex.length,3);
	    }

	}
	if(method == 2){
	    if(neighborIndex.length > 5 ){
	    }
	    tangentPlaneMonomials = new Matrix(neighborIndex.length,3);
	}

	for(int i =0; i <neighborIndex.length; i++){
	    int neighbor = neighborIndex[i];
	    // The edge runs from the neighbour to the centre vertex (centre minus neighbour), so local
	    // heights carry the opposite sign of the neighbour's offset. This sign flows through to
	    // the signs of k1 and k2.
	    edgeVector.data[0][0] = updateCoords[3*index  ] - updateCoords[3*neighbor  ];
	    edgeVector.data[1][0] = updateCoords[3*index+1] - updateCoords[3*neighbor+1];
	    edgeVector.data[2][0] = updateCoords[3*index+2] - updateCoords[3*neighbor+2];
	    double edgeLengthSq = edgeVector.normSquared();

	    //update this for each vector --> tangent point cloud array
	    Matrix.multiply(localXYZ,edgeVector, tangentProj);

	    if(method == 1){ //Monomials
		z.data[i][0] = tangentProj.data[2][0]; //out of tangent plane, "height" # neighbors x 1
		tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0]; //x^2
		tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0]; //xy
		tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0]; //y^2
		if(neighborIndex.length >= 5 ){ // if 5 degrees of freedom, fit taylor expansion terms
		    tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0]; //x
		    tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0]; //y
		}  // tangentPlaneMonomials: #neighbors by # monomials, "[x^2 xy y^2 x y]"
	    }    //  tangentPlanePts: #neighbors by 2 "[tx, ty]"

	    if(method == 2){    // Gauss Newton
		double tangentLength = Math.sqrt( tangentProj.normSquared() );
		for(int j=0; j< ndim; j++){  tangentProj.data[j][0] /= tangentLength; } // tangent vector is unit length

		Matrix directionalCurvature_1 = Matrix.multiply_M1tM2(normal, edgeVector);
		directionalCurvature = 2.0*weight*directionalCurvature_1.data[0][0]/(edgeLengthSq);

		tangentPlanePts.data[i][0] = directionalCurvature*tangentProj.data[0][0]; //t_xi*kxi
		tangentPlanePts.data[i][1] = directionalCurvature*tangentProj.data[1][0]; //t_yi*kyi
		tangentPlaneMonomials.data[i][0] = directionalCurvature*tangentProj.data[0][0]*directionalCurvature*tangentProj.data[0][0]; //(t_xi*kx_i)*(t_xi*kx_i)
		tangentPlaneMonomials.data[i][1] = directionalCurvature*tangentProj.data[0][0]*directionalCurvature*tangentProj.data[1][0]; //(t_xi*kx_i)*(t_yi*ky_i)
		tangentPlaneMonomials.data[i][2] = directionalCurvature*tangentProj.data[1][0]*directionalCurvature*tangentProj.data[1][0]; //(t_yi*ky_i)*(t_yi*ky_i)
		if(neighborIndex.length > 5 ){
		}
		tangentProj.multiply_MMt(Mtmp);       //Mtilda += weight*(t_x_k x T_x_k + t_y_k x T_y_k)
		for(int j =0; j< ndim; j++){	      // (directional curvature x tangent vectors on local plane) Sigma_k of tangent transpose)
		    for(int k=0; k< ndim; k++){
			Mtmp.data[j][k] *= weight*directionalCurvature;
		    }	}
		Mtilda.add(Mtmp);
	    }

	    if(method == 3){    // weighted covariance
		tangentPlaneTangentVector.data[0][i] = tangentProj.data[0][0];
		tangentPlaneTangentVector.data[1][i] = tangentProj.data[1][0];
		tangentPlaneTangentVector.data[2][i] = 0;
		tangentPlaneTangentVector = Matrix.multiply(localXYZ.invert(),tangentPlaneTangentVector);
		double tangentLength = Math.sqrt(tangentPlaneTangentVector.data[0][i]*tangentPlaneTangentVector.data[0][i] +
			tangentPlaneTangentVector.data[1][i]*tangentPlaneTangentVector.data[1][i] +
			tangentPlaneTangentVector.data[2][i]*tangentPlaneTangentVector.data[2][i] );
		// make unit vectors
		tangentPlaneTangentVector.data[0][i] /= tangentLength;
		tangentPlaneTangentVector.data[1][i] /= tangentLength;
		tangentPlaneTangentVector.data[2][i] /= tangentLength;
		//formula to calculate the taylor expansion coefficitient h_k = - sum over all neighbors (2* tan_dir x NNt x tan_dir /|| p_k-p)
		tangentLength = edgeVector.normSquared();        //single weight per neighbor
		z.data[i][0] = tangentProj.data[2][0]*2.0/tangentLength;   //new z = tangent[2] *2 / size tangent
	    }
	}

	/***********************************************************************
	 *       COMPUTE CURVATURE
	 ************************************************************************/
	if(method == 1){
	    if(optVerbose) System.out.println("tangentPlaneMonomials = ["+tangentPlaneMonomials+"]");
	    Matrix principalFrame = new Matrix(3,3);  // holds the principal frame vectors as columns
	    Matrix curvatureDirection= new Matrix(3,3);
	    // Normal equations M^T M c = M^T z. Invert returning null is treated as a degenerate
	    // neighbourhood, which gives zero curvatures and the local frame.
	    Matrix ptScatter = tangentPlaneMonomials.multiply_MtM();
	    Matrix i_ptScatter = ptScatter.invert();
	    double k1, k2;
	    // In this degenerate case curvatureDirection stays the zero 3x3 matrix created above, so
	    // the caller receives zero directions, not principalFrame.
	    if(i_ptScatter == null){
		k2 = 0;    k1 = 0; principalFrame = localXYZ;
	    }
	    else{

		Matrix coeffs = Matrix.multiply( Matrix.multiply(i_ptScatter,tangentPlaneMonomials.transpose()) , z);
		double a = coeffs.data[0][0];	      	 	// The coefficients a, b and c are
		double b = coeffs.data[1][0];	         	// solved from the least squares approximation parameters
		double c = coeffs.data[2][0];	        	// least squares approximation parameters are projected z
		double sqrt_term = Math.sqrt( (a-c)*(a-c) + b*b );
		// These are the eigenvalues of [[a, b/2], [b/2, c]] multiplied by 2. For z = a x^2 + b xy
		// + c y^2 the curvatures are 2*lambda, so k1 >= k2 here. For example, a = 1, b = 0, c =
		// 0.5 gives k1 = 2 and k2 = 1.
		k1 = (a+c) + sqrt_term;                                             // a = kxx, b = kxy, c = kyy
		k2 = (a+c) - sqrt_term;

		// Half of atan2(b, a-c) is the rotation angle that diagonalises the quadratic form. It
		// lies in (-pi/2, pi/2].
		double alpha = 0.5*Math.atan2( b, (a-c));
		double s_alpha = Math.sin(alpha);
		double c_alpha = Math.cos(alpha);
		if(neighborIndex.length >= 5){
		    /*Improved normal estimation part*/
		    double d = coeffs.data[3][0];
		    double e = coeffs.data[4][0];                  //obtain normal from coeffs
		    Matrix newNormalLocal = new Matrix(3,1);
		    Matrix newNormalGlobal = new Matrix(3,1);
		    // With z = ... + d x + e y the surface normal is proportional to (-d, -e, 1). Dividing
		    // by 1+d^2+e^2 only scales it, and the renormalisation below fixes the length.
		    newNormalLocal.data[0][0] = -d/(1+d*d+e*e);    //new normal computed from local coordinates
		    newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
		    newNormalLocal.data[2][0] = 1/(1+d*d+e*e);

		    Matrix.multiply(localXYZ.invert(),newNormalLocal,newNormalGlobal); //rotate back to global

		    double normLen = Math.sqrt( newNormalGlobal.normSquared() );  //normalize to unit length
		    for(int i=0; i<ndim; i++){newNormalGlobal.data[i][0]/=normLen; }

		    double similarOld = 0.9;   //initially check correlation with n from the neighborhood
		    double similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];
		    int cnt = 0;
		    // Refitting continues while agreement with the previous normal is falling or the
		    // cosine stays below 0.5, and it is capped at 10 passes. On the first pass the 0.9
		    // seed forces a refit whenever the cosine is below 0.9.
		    while((similarNew < similarOld || similarNew <0.5) && cnt < 10){ //normals too diverged, redo local space and refit

			cnt++;
			similarOld = similarNew;
			normal.data[0][0] = newNormalGlobal.data[0][0];
			normal.data[1][0] = newNormalGlobal.data[1][0];
			normal.data[2][0] = newNormalGlobal.data[2][0];

			// The frame is rebuilt the same way as above, so the local axes stay consistent
			// between passes.
			if(Math.abs(Math.abs(normal.data[0][0])-1.0f)<(1.0E-6)){
			    e1.data[0][0] = 0.0;
			    e1.data[1][0] = 1.0;
			    e1.data[2][0] = 0.0;
			} else{
			    e1.data[0][0] = 1.0;
			    e1.data[1][0] = 0.0;
			    e1.data[2][0] = 0.0;
			}

			NNt = normal.multiply_MMt();        //NNt = [n_x*n_x, n_x*n_y, n_x*n_z;
			tangentPlane = Matrix.sub(eye,NNt); //      n_x*n_y, n_y*n_y, n_y*n_z;
			tX = Matrix.multiply(tangentPlane,e1);

			// normalize tX to unit length
			tXlen = Math.sqrt( tX.normSquared() );
			for(int i=0; i<ndim; i++){ tX.data[i][0]/=tXlen; }

			tY = Matrix.cross(normal, tX); 	// there is no normalization needed for tu cross product

			// Rotation transform matrix of global->local frame
			localXYZ.data[0][0] = tX.data[0][0]; localXYZ.data[0][1] = tX.data[1][0]; localXYZ.data[0][2] = tX.data[2][0];
			localXYZ.data[1][0] = tY.data[0][0]; localXYZ.data[1][1] = tY.data[1][0]; localXYZ.data[1][2] = tY.data[2][0];
			localXYZ.data[2][0] = normal.data[0][0]; localXYZ.data[2][1] = normal.data[1][0]; localXYZ.data[2][2] = normal.data[2][0];
			for(int i =0; i <neighborIndex.length; i++){
			    int neighbor = neighborIndex[i];
			    edgeVector.data[0][0] = updateCoords[3*index  ] - updateCoords[3*neighbor  ];
			    edgeVector.data[1][0] = updateCoords[3*index+1] - updateCoords[3*neighbor+1];
			    edgeVector.data[2][0] = updateCoords[3*index+2] - updateCoords[3*neighbor+2];

			    //update this for each vector --> tangent point cloud array
			    Matrix.multiply(localXYZ,edgeVector, tangentProj);

			    z.data[i][0] = tangentProj.data[2][0]; //out of tangent plane, "height" # neighbors x 1
			    tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0]; //x^2
			    tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0]; //xy
			    tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0]; //y^2
			    // The linear columns are written unconditionally; this is valid only because the
			    // loop runs only when the five-column matrix was allocated.
			    tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0]; //x
			    tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0]; //y

			} // tangentPlaneMonomials: #neighbors by # monomials, "[x^2 xy y^2 x y]"
			ptScatter = tangentPlaneMonomials.multiply_MtM();
			i_ptScatter = ptScatter.invert();
			// A singular refit leaves the loop, but the Givens rotation below still runs with the
			// alpha from the previous pass and replaces principalFrame.
			if(i_ptScatter == null){
			    k2 = 0;    k1 = 0; principalFrame = localXYZ;
			    break;
			}
			coeffs = Matrix.multiply( Matrix.multiply(i_ptScatter,tangentPlaneMonomials.transpose()) , z);
			a = coeffs.data[0][0];	      	 	// The coefficients a, b and c are
			b = coeffs.data[1][0];	         	// solved from the least squares approximation parameters
			c = coeffs.data[2][0];	        	// least squares approximation parameters are projected z
			sqrt_term = Math.sqrt( (a-c)*(a-c) + b*b );
			k1 = (a+c) + sqrt_term;                                             // a = kxx, b = kxy, c = kyy
			k2 = (a+c) - sqrt_term;

			alpha = 0.5*Math.atan2( b, (a-c));
			s_alpha = Math.sin(alpha);
			c_alpha = Math.cos(alpha);

			/*Improved normal estimation part*/
			d = coeffs.data[3][0];
			e = coeffs.data[4][0];                  //obtain normal from coeffs
			newNormalLocal.data[0][0] = -d/(1+d*d+e*e);    //new normal computed from local coordinates
			newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
			newNormalLocal.data[2][0] = 1/(1+d*d+e*e);

			Matrix.multiply(localXYZ.invert(),newNormalLocal,newNormalGlobal); //rotate back to global

			normLen = Math.sqrt( newNormalGlobal.normSquared() );  //normalize to unit length
			for(int i=0; i<ndim; i++){newNormalGlobal.data[i][0]/=normLen; }
			similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];
		    }
		}
		Matrix givensRotation = new Matrix(ndim,ndim,0.0);
		// This is a rotation by alpha about the local normal axis, and it turns the local frame
		// into the principal frame.
		givensRotation.data[2][2] = 1.0;givensRotation.data[0][0] = givensRotation.data[1][1] = c_alpha; // set rotation matrix param
		givensRotation.data[1][0] = -s_alpha; givensRotation.data[0][1] = s_alpha;

		principalFrame = Matrix.multiply(givensRotation,localXYZ);
		// The inverse of localXYZ maps the rotated local axes back to global coordinates; each row
		// of the result is a unit principal direction.
		curvatureDirection = Matrix.multiply(localXYZ.invert(), principalFrame); //give principal directions in global

		if(optVerbose){
		    System.out.println("G = [" + givensRotation + "]");
		    System.out.println("principalFrame = [" + principalFrame + "]"); // these are the principal directions in global x,y,z
		    System.out.println("coeffs=[" + coeffs.transpose() + "]");
		    System.out.println("k1 = "+k1+" k2 = "+k2);
		}
		// This swap keeps k1 >= k2, which the sqrt_term form already guarantees, so it keeps the
		// direction rows paired with their curvatures.
		if(k2 > k1){ // swap
		    for(int i=0; i< ndim; i++){
			double tmp = curvatureDirection.data[0][i];
			curvatureDirection.data[0][i] = curvatureDirection.data[1][i];
			curvatureDirection.data[1][i] = tmp; // swap
		    }
		    double tmp = k1; // swap k1 with k2
		    k1 = k2;
		    k2 = tmp;
		}
	    }

	    toReturn[1] = curvatureDirection;
	    toReturn[0].data[0][0] = k1; // TODO: where is the sign of the concavity?
	    toReturn[0].data[0][1] = k2;
	}
	if(method == 2){
	    if(optVerbose)	System.out.println("tangentPlanePts = ["+tangentPlanePts+"]");
	    Matrix AtA = tangentPlaneMonomials.multiply_MtM();      // A2x2 = 1/(nr_neighbors) * Sigma_k over neighbors (a_k * a_k transpose);
	    Matrix iAtA = AtA.invert();
	    // This is the constraint matrix of the generalised eigenproblem. Only its entries (2,0),
	    // (1,1) and (0,2) are non-zero, and the 3x3 size follows from the three monomial columns.
	    Matrix C = new Matrix(AtA.getRows(), AtA.getColumns(),0.0); // C = [0 0 -2; 0 1 0; -2 0 0]
	    C.data[2][0] = -2.0; C.data[1][1] = 1.0; C.data[0][2] = -2.0;
	    Matrix ellipseFit = Matrix.multiply(iAtA,C); //1/(nr_neigh) * iA2x2*C2x2

	    //plug A and C into eigenproblem: Av=wCv  (w=eigenvalue and v=eigenvector)

	    Matrix[] eigenval_eigenvecTilda;
	    try {
		eigenval_eigenvecTilda = ellipseFit.getSymmetricEigenValuesandVectors();
	    } catch (RuntimeException e) {
		System.out.println(e.getMessage());
		return null;
	    }
	    if(optVerbose){
		System.out.println("eigvals="+eigenval_eigenvecTilda[0]);
		System.out.println("eigvecs="+eigenval_eigenvecTilda[1]); // column vectors coefficients of eigenvectors
	    }

	    int maxIndex = 0;
	    int minIndex = 0;
	    int normalIndex = 0;
	    for(int j=1; j <eigenval_eigenvecTilda[0].getColumns(); j++){
		if(eigenval_eigenvecTilda[0].data[0][maxIndex] < eigenval_eigenvecTilda[0].data[0][j] ){
		    maxIndex = j;
		}
		if(eigenval_eigenvecTilda[0].data[0][minIndex] > eigenval_eigenvecTilda[0].data[0][j] ){
		    minIndex = j;
		}
	    }

	    //our hypersurface coefficients
	    Matrix coeffs =  new Matrix(AtA.getRows(),1);
	    for(int j=0; j<eigenval_eigenvecTilda[1].getRows(); j++){
		// The eigenvector of the smallest eigenvalue is taken as the conic coefficients (x^2, xy,
		// y^2).
		coeffs.data[j][0] = eigenval_eigenvecTilda[1].data[j][minIndex];
	    }
	    if(optVerbose)	System.out.println("coeffs=[" + coeffs.transpose() +"]");
	    Matrix Q = new Matrix(2,2);
	    Q.data[0][0] = coeffs.data[0][0];
	    Q.data[1][0] = 0.5*coeffs.data[1][0]; Q.data[0][1] = 0.5*coeffs.data[1][0];
	    Q.data[1][1] = coeffs.data[2][0];
	    Matrix G = Q.symmetricSolveGivens(0,1);
	    if(optVerbose) System.out.println("Q = ["+Q +"]");
	    if(optVerbose) System.out.println("G = ["+ G +"]");
	    Matrix G3 = new Matrix(ndim,ndim,0.0);
	    G3.data[0][0] = 1;// fill with identity
	    // G3 embeds the 2x2 rotation in the lower-right block, so row 0 of localXYZ passes through
	    // unchanged.
	    for(int i=1; i <3; i++){
		for(int j=1; j<3; j++){
		    G3.data[i][j] = G.data[i-1][j-1];
		}
	    }

	    Matrix principleXYZ = Matrix.multiply(G3,localXYZ);
	    if(optVerbose)	System.out.println("principleXYZ = "+principleXYZ);

	    // Let d1 be the max curvature eigenvector, and dn the min
	    toReturn[1].data[0][0] = eigenval_eigenvecTilda[1].data[0][maxIndex];
	    toReturn[1].data[0][1] = eigenval_eigenvecTilda[1].data[1][maxIndex];
	    toReturn[1].data[0][2] = eigenval_eigenvecTilda[1].data[2][maxIndex];
	    toReturn[1].data[1][0] = eigenval_eigenvecTilda[1].data[0][minIndex];
	    toReturn[1].data[1][1] = eigenval_eigenvecTilda[1].data[1][minIndex];
	    toReturn[1].data[1][2] = eigenval_eigenvecTilda[1].data[2][minIndex];

	    if(optVerbose){
		System.out.println("kmax["+index+"] = "+eigenval_eigenvecTilda[0].data[0][maxIndex]);
		System.out.println("kmin["+index+"] = "+eigenval_eigenvecTilda[0].data[0][minIndex]);
	    }
	    // Slot 0 gets 3kmin - kmax and slot 1 gets 3kmax - kmin, so slot order is the reverse of
	    // the eigen ordering used for the direction rows.
	    toReturn[0].data[0][1] = 3*eigenval_eigenvecTilda[0].data[0][maxIndex] - eigenval_eigenvecTilda[0].data[0][minIndex];  //3kmax - kmin
	    toReturn[0].data[0][0] = 3*eigenval_eigenvecTilda[0].data[0][minIndex] - eigenval_eigenvecTilda[0].data[0][maxIndex];  //3kmin - kmax
	}

	if(method == 3){
	    int maxIndex = 0; int minIndex = 0;
	    Matrix temp = new Matrix(ndim,1); // dummy use to store temporary data.
	    Matrix temp1 = new Matrix(ndim,ndim);
	    Matrix nowp = new Matrix(3,neighborIndex.length);

	    for(int i=0;i< neighborIndex.length; i++){
		for(int j=0; j< ndim; j++){
		    temp.data[j][0] = tangentPlaneTangentVector.data[j][i];}
		// These tu are already divided by the tangent norm & initialized in the first loop.
		temp1 = temp.multiply_MMt();  // u_i x u_i transpose
		temp1 = temp1.scale(weight * z.data[i][0]); // multiply by h_i and w_i
		//sum these values all directions considered for each point of objective fn
		principleMatrix.add(temp1);}
	    Matrix wp = new Matrix(ndim,1);
	    // The Householder vector is built from whichever of e1+n or e1-n is longer, so its norm
	    // stays away from zero and the division is well defined.
	    if (Matrix.add(e1,normal).normSquared() > Matrix.sub(e1,normal).normSquared()){
		wp = Matrix.add(e1,normal);	        wp = wp.scale( 1.0/Math.sqrt(wp.normSquared()) );
	    }else{
		wp = Matrix.sub(e1,normal);	        wp = wp.scale( 1.0/Math.sqrt(wp.normSquared()) );
	    }
	    // Formula : p_0= n_i - (2w_i * w_I transpose / w transpose *w)n_i

	    // qp  = 3x3
	    Matrix wpwpt=Matrix.multiply_M1M2t(wp,wp);
	    // The factor 2 stands in for 2/(w^T w) because wp is already unit length, so qp = I - 2 w
	    // w^T is a reflection.
	    wpwpt = wpwpt.scale(2.0);     //instead of  2*w_i /(transpose(w)*w) scalar
	    Matrix qp = Matrix.sub(eye,wpwpt);
	    // The conjugation Q^T M Q maps the normal onto the e1 axis, so the tangent-plane 2x2 block
	    // sits in rows and columns 1..2.
	    principleMatrix = Matrix.multiply(qp.transpose(),principleMatrix);
	    principleMatrix = Matrix.multiply(principleMatrix,qp);

	    // Compute the eigenvectors.
	    Matrix[] eigenval_eigenvecTilda;
	    try {
		eigenval_eigenvecTilda = principleMatrix.getSymmetricEigenValuesandVectors();
		minIndex = 0;
		maxIndex = 0;
	    } catch (RuntimeException e) {
		System.out.println(e.getMessage());
		return null;
	    }
	    for(int i=1; i< eigenval_eigenvecTilda[0].getColumns(); i++){
		if( eigenval_eigenvecTilda[0].data[0][maxIndex] < eigenval_eigenvecTilda[0].data[0][i] )
		    maxIndex = i;
		if( eigenval_eigenvecTilda[0].data[0][minIndex] > eigenval_eigenvecTilda[0].data[0][i] )
		    minIndex = i;
	    }

	    toReturn[1].data[0][0] = eigenval_eigenvecTilda[1].data[0][maxIndex];
	    toReturn[1].data[0][1] = eigenval_eigenvecTilda[1].data[1][maxIndex];
	    toReturn[1].data[0][2] = eigenval_eigenvecTilda[1].data[2][maxIndex];
	    toReturn[1].data[1][0] = eigenval_eigenvecTilda[1].data[0][minIndex];
	    toReturn[1].data[1][1] = eigenval_eigenvecTilda[1].data[1][minIndex];
	    toReturn[1].data[1][2] = eigenval_eigenvecTilda[1].data[2][minIndex];
	    // minIndex is second, need to put it as the second normal,
	    toReturn[0].data[0][0] = 3*principleMatrix.data[1][1] - principleMatrix.data[2][2];
	    toReturn[0].data[0][1] = 3*principleMatrix.data[2][2] - principleMatrix.data[1][1];

	}

	return toReturn;

    }
}
