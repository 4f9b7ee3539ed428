/*
 * Assigns each selected mesh vertex one of nine shape labels from its principal curvatures and
 * paints the result. LabelGraph normalizes a copy of the geometry, gets curvatures for each
 * vertex, adds statistics into the public fields and stores an initial label. reduceMRFPotential
 * then relabels every vertex from its own curvature score plus agreement with its graph
 * neighbours. paintSegmentation colours vertices by label and builds principal-direction line
 * segments. All three share one HashMap entry layout, and the later two cast slots 0 and 1 to
 * Integer, so LabelGraph must run first; typeThreshHold sets the curvature scale for every
 * labelling step.
 */
package segmentation;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Vector3f;

import math.Matrix;

/**
 * Holds statistics that LabelGraph adds to and never resets, so the values on one instance cover
 * every LabelGraph call made on it.
 */
public class PaintSegmentation {

    /**
     * LabelGraph updates only globalMax[0], the largest kmax seen, and globalMin[1], the smallest
     * kmin seen.
     */
    public float[] globalMax={Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY};
    public float[] globalMin={Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY};
    /**
     * Index 0 is for kmax and index 1 for kmin; LabelGraph first sums into these, then divides by
     * the number of vertices that got curvatures.
     */
    public float[] globalAvg={0f,0f};
    /**
     * Divided by n-1, so with exactly one curvature vertex the sum of squared deviations is 0 and
     * the result is 0/0, NaN.
     */
    public float[] globalVariance={0f,0f};   // unbiased estimate
    public float[] globalStdDeviation=new float[2];

    /**
     * Curvature scale handed to SegmentationLabel and used by the potentials; labelAsNPossibility
     * puts its half-weight points at twice this value, and zero makes its ratios divide by zero.
     */
    public double typeThreshHold=1.0;

    /**
     * Returns a map from each selected vertex index to an ArrayList: empty where curvature could
     * not be computed, otherwise the five slots described below. Slots 0 and 1 hold Float kmax and
     * kmin until the last loop replaces both with the same Integer label. Also sets the input
     * updater's flags to UPDATE_COLORS and fills the global statistics fields.
     */
    public HashMap LabelGraph(MeshGraph passedGraph,DynamicIndexedGeometryArray dynGeom,Collection selectedIndexSet){
	    DynamicIndexedGeometryArrayUpdater geomUpdater = dynGeom.getGeometryUpdater();
	    geomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
	    // Positions stored in each entry come from these input coordinates, not from the
	    // normalized coordinates used for curvature.
	    float[] updateCoords = geomUpdater.updateCoords;

	    // store results here for painting and later calculation
	    //    vertex index : [ArrayList=kmax kmin Vector3D>maxDir Vector3D>minDir Matrix(curvature row, position row)]
	    int numCurvatures=0;        // number of curvature values calculated (number of vertices)
	    HashMap<Integer, ArrayList> curvatures = new HashMap<Integer, ArrayList>();

	    //register temporary geometry, the same format as the input
	    DynamicIndexedGeometryArray passGeom = new DynamicIndexedGeometryArray(dynGeom.getGeometry());
	    DynamicIndexedGeometryArrayUpdater passGeomUpdater = passGeom.getGeometryUpdater();
	    // The copy's updater is configured independently of the input geometry's.
	    passGeomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
	    // Edited in place below and pushed into passGeom by updateData; curvature is then computed
	    // on these centred, scaled positions.
	    float[] newCoords = passGeomUpdater.updateCoords;

	    /* normalize the geometry, translate center of gravity to origin, scale so the total variance is one.*/
	    Matrix sum = new Matrix(3,3);   // sum += (P-(xAvg,yAvg,zAvg))*(P-(xAvg,yAvg,zAvg)).T
	    // centroid
	    float xAvg=0.0f, yAvg=0.0f, zAvg=0.0f;
	    for(int i=0;i<newCoords.length;i+=3) {
		    xAvg += newCoords[i];
		    yAvg += newCoords[i+1];
		    zAvg += newCoords[i+2];
	    }
	    // The vertex count is an integer division, and the float sum is divided by it; with no
	    // coordinates the averages become NaN.
	    xAvg /= (newCoords.length/3);
	    yAvg /= (newCoords.length/3);
	    zAvg /= (newCoords.length/3);
	    // covariance about the centroid
	    for(int i=0;i<newCoords.length;i+=3) {
        Matrix x = new Matrix(3,1);
        x.data[0][0] = newCoords[i]-xAvg;
        x.data[1][0] = newCoords[i+1]-yAvg;
        x.data[2][0] = newCoords[i+2]-zAvg;
        sum.add(x.multiply_MMt());
      }

      sum = sum.scale(1.0/(newCoords.length/3));
      // Example: per-axis variances 1, 2 and 1 give trace 4 and scaleFactor 0.5, and the total
      // variance after scaling is 4 times 0.25, which is 1. Coincident points give trace 0 and an
      // infinite factor.
      double trace = sum.trace();

      //scale to unit
      double scaleFactor = Math.sqrt(1.0/trace);
      for(int i=0;i<newCoords.length;i+=3) {
      	newCoords[i] = (newCoords[i]-xAvg)*(float)scaleFactor;
      	newCoords[i+1] = (newCoords[i+1]-yAvg)*(float)scaleFactor;
      	newCoords[i+2] = (newCoords[i+2]-zAvg)*(float)scaleFactor;
      }
      // Must happen before the curvature loop, which reads passGeom.
      passGeom.getGeometry().updateData(passGeomUpdater);

	    // Address only the selected vertices for processing curvature
	    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
		    Integer vertexIndex = (Integer) iterator.next();
		    int myIndex = (int) vertexIndex;

		    ArrayList vertexData = new ArrayList();

		    // Null for vertices it cannot handle; otherwise row 0 of the first matrix holds kmax,
		    // kmin and two more values copied into the entry, and the second matrix holds the max
		    // and min directions as rows 0 and 1.
		    Matrix[] curvatureMatrices = CurvatureForSegmentation.curvatureForSegmentation(myIndex,passGeom,passedGraph);

		    if(curvatureMatrices==null) {
			    // border vertex: an empty entry is stored
		    }
        else {
			    float kmax = (float) curvatureMatrices[0].data[0][0];
			    float kmin = (float) curvatureMatrices[0].data[0][1];
			    // Update global stats
			    if (kmax>globalMax[0]) globalMax[0]=kmax;
			    if (kmin<globalMin[1]) globalMin[1]=kmin;
			    globalAvg[0] += kmax;
			    globalAvg[1] += kmin;

			    Vector3f kmaxVec = new Vector3f();
			    Vector3f kminVec = new Vector3f();
			    kmaxVec.x = (float) curvatureMatrices[1].data[0][0];
			    kmaxVec.y = (float) curvatureMatrices[1].data[0][1];
			    kmaxVec.z = (float) curvatureMatrices[1].data[0][2];
			    kminVec.x = (float) curvatureMatrices[1].data[1][0];
			    kminVec.y = (float) curvatureMatrices[1].data[1][1];
			    kminVec.z = (float) curvatureMatrices[1].data[1][2];

			    // Index 3i addresses vertex i in the flat x, y, z array; vertex 5 reads slots 15
			    // to 17.
			    float x = updateCoords[3 * (myIndex)];
			    float y = updateCoords[3 * (myIndex) + 1];
			    float z = updateCoords[3 * (myIndex) + 2];

			    Matrix positionAndCurValue = new Matrix(2,4);
			    positionAndCurValue.data[0][0] = curvatureMatrices[0].data[0][0];
			    positionAndCurValue.data[0][1] = curvatureMatrices[0].data[0][1];
			    positionAndCurValue.data[0][2] = curvatureMatrices[0].data[0][2];
			    positionAndCurValue.data[0][3] = curvatureMatrices[0].data[0][3];
			    positionAndCurValue.data[1][0] = x;
			    positionAndCurValue.data[1][1] = y;
			    positionAndCurValue.data[1][2] = z;
			    // The position row carries x, y, z with 0 in column 3 so both rows fit one 2x4
			    // Matrix.
			    positionAndCurValue.data[1][3] = 0.0;

			    vertexData.add(new Float(kmax));
			    vertexData.add(new Float(kmin));
			    vertexData.add(kmaxVec);
			    vertexData.add(kminVec);
			    vertexData.add(positionAndCurValue);

			    // Counts only vertices with curvature, so border vertices do not dilute the
			    // averages.
			    numCurvatures++;            // store another curvature value
		    }
		    // Border vertices still get an entry, an empty list, so later loops can look up every
		    // selected index and skip it by size.
		    curvatures.put(vertexIndex,vertexData);
	    }  // finished calculating curvatures at all points

	    // With no curvature vertex this is 0/0, and both averages become NaN.
	    globalAvg[0] = globalAvg[0]/((float)numCurvatures);
	    globalAvg[1] = globalAvg[1]/((float)numCurvatures);

	    // calculate global variance and stddev, need to loop through all curvatures.
	    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
		    Integer vertexIndex = (Integer) iterator.next();
		    int myIndex = (int) vertexIndex;

		    ArrayList vertexData = curvatures.get(vertexIndex);
		    if (vertexData.size()>0) {
			    globalVariance[0] += ((Float)vertexData.get(0)-globalAvg[0])*((Float)vertexData.get(0)-globalAvg[0]);
			    globalVariance[1] += ((Float)vertexData.get(1)-globalAvg[1])*((Float)vertexData.get(1)-globalAvg[1]);
		    }
	    }
	    // Example: kmax values 1, 2 and 3 have mean 2 and squared deviations summing to 2, so the
	    // variance is 2/2 = 1.
	    globalVariance[0] = globalVariance[0]/((float)(numCurvatures-1));
	    globalVariance[1] = globalVariance[1]/((float)(numCurvatures-1));
	    globalStdDeviation[0] = (float)Math.sqrt((double)globalVariance[0]);
	    globalStdDeviation[1] = (float)Math.sqrt((double)globalVariance[1]);


	    // Now loop through vertices again and get a SegmentationLabel for each point
	    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
		    Integer vertexIndex = (Integer) iterator.next();
		    int myIndex = (int) vertexIndex;

		    ArrayList vertexData = curvatures.get(vertexIndex);
		    if (vertexData.size()>0) {
			    // Gaussian and mean curvature are recomputed from the stored kmax and kmin as
			    // their product and average: kmax 2 and kmin -1 give kgauss -2 and kmean 0.5.
			    double kgauss = (Float)vertexData.get(0)*(Float)vertexData.get(1);
			    double kmean = ((Float)vertexData.get(0)+(Float)vertexData.get(1))/2;
			    SegmentationLabel segLabel = new SegmentationLabel();
			    segLabel.setTypeThreshHold(typeThreshHold);    // set the current threshold in SegmentationLabel class for use in initialLabel method.
			    int label = segLabel.initialLabel(kgauss,kmean);
			    // Both slots now hold an Integer, which reduceMRFPotential and paintSegmentation
			    // cast to Integer. If selectedIndexSet repeats an index, its second visit here
			    // casts this Integer to Float and throws ClassCastException.
			    vertexData.set(0,label);   // applied label
			    vertexData.set(1,label);   // initial label
		    }
		    curvatures.put(vertexIndex,vertexData);
	    }
	    return curvatures;
    }

    /**
     * Runs one synchronous relabelling pass over entries built by LabelGraph. Each new label is
     * chosen from the labels as they stood at the start of the pass, and all are written back only
     * after every vertex is scored, so visiting order does not change the result. Every selected
     * index must be a key of labels. Returns the same map, with its lists changed in place.
     */
    public HashMap reduceMRFPotential (Collection selectedIndexSet,HashMap labels,MeshGraph passedGraph) {
	    float pointWeight = 2f;
	    float ringWeight = 2f;
	    float edgeWeight = 2f;
      // Filled only for non-empty entries, in iteration order; the write-back loop advances cnt
      // the same way, so both loops must see the collection in the same order.
      int[] updateLabel = new int[selectedIndexSet.size()];   // array of labels from Markov Random Field minimization
      int cnt = 0;

	    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
	        Integer vertexIndex = (Integer) iterator.next();
	        int myIndex = (int) vertexIndex;
	        // The neighbour indices from the graph decide whose slot-0 labels vote in the ring
	        // term below.
	        GraphNode currentNode = passedGraph.getNode(myIndex);
          int[] neighborIndex = currentNode.getNeighbors();
	        ArrayList vertexData=(ArrayList) labels.get(myIndex);
	        if (vertexData.size()>0) {
	          // Initial value only: it is overwritten by the first candidate whose score is not
	          // NaN, since maxP starts at negative infinity.
	          int currentLabel = (Integer) vertexData.get(0);
	          int initialLabel = (Integer) vertexData.get(1);

	          Vector3f kmaxVec = (Vector3f) vertexData.get(2);
	          Vector3f kminVec = (Vector3f) vertexData.get(3);
	          Matrix positionAndCurValue = (Matrix) vertexData.get(4);
	          // Row 0 carries the curvature values; labelAsNPossibility reads its columns 2 and 3.
	          Matrix Curvature = positionAndCurValue.getRow(0);
	          Vector3f myPosition = new Vector3f();
	          myPosition.x = (float) positionAndCurValue.data[1][0];
	          myPosition.y = (float) positionAndCurValue.data[1][1];
	          myPosition.z = (float) positionAndCurValue.data[1][2];

	          // Store values from neighboring vertices.
	          int[] neighLabel = new int[neighborIndex.length];
            Matrix[] neighborCurvature = new Matrix[neighborIndex.length];
	          Vector3f[] neighborPosition = new Vector3f[neighborIndex.length];

	          for (int j=0;j<neighborIndex.length;j++) {   // loop through neighbors
	            int neighbor = neighborIndex[j];
	            // Neighbours that are not keys in labels, or have empty entries, leave their
	            // slots at 0 or null.
	            ArrayList neighborData=(ArrayList) labels.get(neighbor);

	            if (neighborData!=null && neighborData.size()>0) {
      	          neighLabel[j] = (Integer) neighborData.get(0);
                  Matrix neighborPositionAndCurValue = (Matrix) neighborData.get(4);
                  neighborCurvature[j] = neighborPositionAndCurValue.getRow(0);
                  neighborPosition[j] = new Vector3f();
                  neighborPosition[j].x = (float) neighborPositionAndCurValue.data[1][0];
                  neighborPosition[j].y = (float) neighborPositionAndCurValue.data[1][1];
                  neighborPosition[j].z = (float) neighborPositionAndCurValue.data[1][2];
              }
	          } //  done with neighbors

	          // Pick the label with the highest combined point and ring possibility.
	          float maxP = Float.NEGATIVE_INFINITY;
      	    // Scores candidates 1 to 9 as 2 times labelAsNPossibility plus 2/n for each of the n
      	    // neighbours already carrying that label. Example: with 6 neighbours of which 3 have
      	    // label 5, candidate 5 gets 2p + 1.0. The strict comparison means a tie keeps the
      	    // lower label.
      	    for (int value = 1;value < 10;value++) {
                float possib = pointWeight * labelAsNPossibility(value,Curvature);

      	      for (int j=0;j<neighborIndex.length;j++) {   // loop through neighbors
      		      int neighbor = neighborIndex[j];
                ArrayList neighborData=(ArrayList) labels.get(neighbor);

      		      // Neighbours missing from labels or with empty entries add nothing, yet they
      		      // still count in the 2/n share.
      		      if (neighborData!=null && neighborData.size()>0) {
    		            int neighbLabel = (Integer) neighborData.get(0);

                    if (value==neighbLabel) {
      			          possib = possib + ringWeight/neighborIndex.length*1f;  // something to maximize
    		            }
      	        }
      	      }

                if (possib>maxP) {
        	        maxP = possib;
	                currentLabel = value;
                }
      	    } // done with point label candidates

            // Stored, not applied, so later vertices in this pass still see this vertex's old
            // label.
            updateLabel[cnt] =  currentLabel;   // some of these are initial labels
            cnt++;

	        } // done with index label if
	    } // done with vertices loop

      cnt = 0;

	    // Same iteration and the same size test as the scoring loop, so updateLabel[cnt] lines up
	    // with its vertex.
	    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
	        Integer vertexIndex = (Integer) iterator.next();
	        int myIndex = (int) vertexIndex;

	        ArrayList vertexData=(ArrayList) labels.get(myIndex);
	        if (vertexData.size()>0) {
            vertexData.set(0,updateLabel[cnt]);
            labels.put(myIndex,vertexData);     // store new vertex label here
            cnt++;
          }
      }

	    return labels;

	  }


  /**
   * Colours each selected vertex of dynGeometry by its slot-0 label and returns a new BranchGroup
   * of line segments from each labelled vertex: a white one along the max direction and a green
   * one along the min direction. labels.size() sizes the line arrays, so it must be at least the
   * number of non-empty selected entries. The returned group is not attached to a scene here.
   */
  public BranchGroup paintSegmentation(Collection selectedIndexSet,DynamicIndexedGeometryArray dynGeometry,float nominalLength,HashMap labels) {

    IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();

    DynamicIndexedGeometryArrayUpdater geomUpdater = dynGeometry.getGeometryUpdater();
    // Only colours are pushed back by updateData at the end; coordinates and normals are only
    // read.
    geomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
    float[] updateColors = geomUpdater.updateColors;
    float[] updateNormals = geomUpdater.updateNormals;
    float[] updateCoords = geomUpdater.updateCoords;

    int[] updateIndices = geomUpdater.updateIndices;

    //for painting f and vector fields
    int numlabels = labels.size();
    // Four points per labelled vertex with three floats each, 12 floats per entry.
    float[] kPrincipleDirLinePts = new float[numlabels*3*2*2];/*2 lines per vertex, 2 pts per line, 3 coordinates per point*/
    // Two colours: index 0 for max-direction lines, index 1 for min-direction lines.
    float[] kPrincipleDirLineColors = {1f,1f,1f,0f,1f,0f};          /*white, green*/
    float[] kMax = new float[numlabels];
    float[] kMin = new float[numlabels];

    // Slots never reached by the loop stay 0, which gives zero-length lines at point 0 at the end
    // of the array.
    int[] kPtIndices = new int[numlabels*2*2];    /*2 lines per vertex, 2 pts per line*/
    int[] kColorIndices = new int[numlabels*2*2];

    int kIndex = 0;

    float LINESEGMENT_LENGTH = 0.08f;
    Vector3f myNormal = new Vector3f();

    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
	      Integer vertexIndex = (Integer) iterator.next();
        int myIndex = (int) vertexIndex;

        myNormal.x = updateNormals[myIndex*3];		//normal vector of this vertex
        myNormal.y = updateNormals[myIndex*3+1];
        myNormal.z = updateNormals[myIndex*3+2];

        ArrayList vertexData=(ArrayList) labels.get(vertexIndex);
        if (vertexData.size()>0)  {
            int kMaxInt = ((Integer) vertexData.get(0)).intValue() ;
            int kMinInt = ((Integer) vertexData.get(1)).intValue() ;
            // kIndex is a multiple of 4 here, so kIndex>>2 is this vertex's slot s; after the
            // increments below it is 4s+1 and then 4s+3, which still shift to s. Both lengths are
            // nominalLength whatever the labels are.
            kMax[kIndex>>2] = nominalLength;       // line length for the max direction
            kMin[kIndex>>2] = nominalLength;

            // maxDir
            Vector3f kmaxDir = (Vector3f) vertexData.get(2);
            Vector3f kDir = new Vector3f(kmaxDir);
            // Each segment runs from the vertex to vertex + nominalLength times 0.08 times
            // direction; with nominalLength 1 and direction (1,0,0) the end point lies 0.08
            // further along x.
            kDir.scale(LINESEGMENT_LENGTH);
            // Start points use the input geometry's coordinates, the same ones LabelGraph stored
            // as positions.
            kPrincipleDirLinePts[kIndex*3] = updateCoords[myIndex*3];
            kPrincipleDirLinePts[kIndex*3+1] = updateCoords[myIndex*3+1];
            kPrincipleDirLinePts[kIndex*3+2] = updateCoords[myIndex*3+2];

            // Point indices equal point positions, so line k joins points 2k and 2k+1.
            kPtIndices[kIndex] = kIndex;
            kColorIndices[kIndex] = 0; /*white*/

            kIndex++;                /*next line*/
            kPrincipleDirLinePts[kIndex*3]= kPrincipleDirLinePts[(kIndex-1)*3]+kMax[kIndex>>2]*kDir.x;
            kPrincipleDirLinePts[kIndex*3+1]= kPrincipleDirLinePts[(kIndex-1)*3+1]+kMax[kIndex>>2]*kDir.y;
            kPrincipleDirLinePts[kIndex*3+2]= kPrincipleDirLinePts[(kIndex-1)*3+2]+kMax[kIndex>>2]*kDir.z;
            kPtIndices[kIndex] = kIndex;
            kColorIndices[kIndex] = 0; /*white*/
            kIndex++;                /*next line*/

            // minDir
            Vector3f kminDir = (Vector3f) vertexData.get(3);
            kDir = new Vector3f(kminDir);
            kDir.scale(LINESEGMENT_LENGTH);
            kPrincipleDirLinePts[kIndex*3] = updateCoords[myIndex*3];
            kPrincipleDirLinePts[kIndex*3+1] = updateCoords[myIndex*3+1];
            kPrincipleDirLinePts[kIndex*3+2] = updateCoords[myIndex*3+2];

            kPtIndices[kIndex] = kIndex;
            kColorIndices[kIndex] = 1; /*green*/
            kIndex++;                /*next line*/

            kPrincipleDirLinePts[kIndex*3]= kPrincipleDirLinePts[(kIndex-1)*3]+kMin[kIndex>>2]*kDir.x;
            kPrincipleDirLinePts[kIndex*3+1]= kPrincipleDirLinePts[(kIndex-1)*3+1]+kMin[kIndex>>2]*kDir.y;
            kPrincipleDirLinePts[kIndex*3+2]= kPrincipleDirLinePts[(kIndex-1)*3+2]+kMin[kIndex>>2]*kDir.z;

            kPtIndices[kIndex] = kIndex;
            kColorIndices[kIndex] = 1; /*green*/
            kIndex++;                /*next line*/
        }

    }

    // Vertex count and index count are both 4 times labels.size(), matching the arrays filled
    // above.
    IndexedLineArray curvatureVectors = new IndexedLineArray(
        numlabels*2*2,
        IndexedLineArray.COORDINATES|IndexedLineArray.COLOR_3,    /*2 lines per vertex, two points per line*/
            kPtIndices.length
        );

    curvatureVectors.setCoordinates(0,kPrincipleDirLinePts);
    curvatureVectors.setCoordinateIndices(0,kPtIndices);
    curvatureVectors.setColors(0,kPrincipleDirLineColors);
    curvatureVectors.setColorIndices(0,kColorIndices);

    // The lines get their own BranchGroup, separate from the coloured mesh.
    Shape3D lineShape = new DynamicShape3D();
    BranchGroup lineBG = new BranchGroup();
    lineShape.setGeometry(curvatureVectors);
    lineBG.addChild(lineShape);


    for (Iterator iterator = selectedIndexSet.iterator(); iterator.hasNext();) {
	      Integer vertexIndex = (Integer) iterator.next();
        int myIndex = (int) vertexIndex;

	      ArrayList vertexData=(ArrayList) labels.get(vertexIndex);
        if (vertexData.size()>0)  {

          // Slot 0 is the applied label that reduceMRFPotential updates, so colours show the
          // latest pass.
          vertexIndex = (Integer) vertexData.get(0);
          int label = vertexIndex;

          updateColors[myIndex*3] = mapColor(label,"red");
          updateColors[myIndex*3+1] = mapColor(label,"green");
          updateColors[myIndex*3+2] = mapColor(label,"blue");
        }
    }

    // Pushes the new colours through the updater whose flags were set to UPDATE_COLORS above.
    byRefGeometry.updateData(geomUpdater);

    return lineBG;
  }

// label is the candidate label, initialLabel the label it is compared with. Return value in [-1,1]
  private float pointDiffPotential (int label,int initialLabel,Matrix curvature) {
     // Most label pairs score exp of minus the distance of Gaussian and mean curvature from 0 or
     // from plus or minus typeThreshHold, a value in (0,1]; a matching pair scores 1 and pairs
     // with no formula score 0. Example: initialLabel 2 with candidate 1 and Gaussian 0.5 gives
     // exp(-0.5), about 0.61.
     float potential = 0f;
     float gaus = (float) curvature.data[0][2];    // gaussian curvature
     float mean = (float) curvature.data[0][3];    // mean curvature

     switch (initialLabel) {
        case 1 :   {
            switch (label) {
            case 1 :
                potential = 1f;
                break;
            case 2 :
            case 3 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold));
                break;
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold)-Math.abs(mean-typeThreshHold));
                break;
            case 4 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 2 :  {
            switch (label) {
            case 1 :
                potential = (float) Math.exp(-Math.abs(gaus));
                break;
            case 2 :
                potential = 1f;
                break;
            case 3 :
                potential = (float) Math.exp(-Math.abs(gaus));
                break;
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold)-Math.abs(mean));
                break;
            case 4 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 3 :  {
            switch (label) {
            case 1 :
                potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold));
                break;
            case 2 :
                potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold));
                break;
            case 3 :
                potential = 1f;
                break;
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold)-Math.abs(mean+typeThreshHold));
                break;
            case 6 :
                potential = (float) Math.exp( -Math.abs(mean-typeThreshHold)/2.0 );
                break;
            case 9 :
                potential = (float) Math.exp( -Math.abs(mean-typeThreshHold)/2.0 );
                break;
            case 4 :
            case 7 :
            case 8 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 4 :  {
            potential = 0f;
            break;
        }
        case 5 :  {
             potential = (float) Math.exp(-Math.abs(gaus)-Math.abs(mean));
            break;
        }
        case 6  : {
            switch (label) {
            case 3 :
                potential = (float) Math.exp( -Math.abs(mean)/2.0f );
                break;
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold)-Math.abs(mean));
                break;
            case 6  :
                potential = 1f;
                break;
            case 9 :
                potential = (float) Math.exp( -Math.abs(mean)/2.0f );
                break;
            case 1 :
            case 2 :
            case 4 :
            case 7 :
            case 8 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 7 :  {
            switch (label) {
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold)-Math.abs(mean+typeThreshHold));
                break;
            case 7 :
                potential = 1f;
            case 8 :
            case 9 :
                potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold));
                break;
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 6 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 8 :  {
            switch (label) {
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus)-Math.abs(mean+typeThreshHold));
                break;
            case 7 :
                potential = (float) Math.exp(-Math.abs(gaus));
                break;
            case 8 :
                potential = 1f;
            case 9 :
                potential = (float) Math.exp(-Math.abs(gaus));
                break;
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 6 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        case 9 :  {
            switch (label) {
            case 3 :
                potential = (float) Math.exp( -Math.abs(mean+typeThreshHold)/2.0 );
                break;
            case 5 :
                potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold)-Math.abs(mean+typeThreshHold));
                break;
            case 6 :
                potential = (float) Math.exp( -Math.abs(mean+typeThreshHold)/2.0 );
                break;
            case 7 :
            case 8 :
                potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold));
                break;
            case 9 :
                potential = 1f;
            case 1 :
            case 2 :
            case 4 :
            default :
                potential = 0f;
                break;
            }
            break;
        }
        default :
            potential = 0f;
            break;
      }
      // Together with the next line this maps p in [0,1] to [-1,1], with -1 for full agreement: p
      // of 1 gives -1, p of 0 gives 1, and p of 0.61 gives about -0.22.
      potential = 1.0f - potential;      // opposite for initial label.

      potential = 2*potential-1;         // translate to region of [-1,1]
      return potential;
  }


// label is candidate label, without comparing with initial label.
  private float pointEqualPotential (int label,Matrix curvature) {
     // Scores a candidate against curvature alone, with the same 2p-1 mapping but no inversion, so
     // a good match nears 1: label 1 with Gaussian and mean both equal to typeThreshHold gives
     // exp(0) = 1. The squared-ratio forms are not capped, so Gaussian twice typeThreshHold and
     // mean equal to it give 4 for label 2, and 7 after mapping.
     float potential = 0f;
     float gaus = (float) curvature.data[0][2];     // gaussian curvature
     float mean = (float) curvature.data[0][3];    // mean curvature

      switch (label) {
        case 1 :
            potential = (float) Math.exp(-Math.abs(gaus-typeThreshHold)-Math.abs(mean-typeThreshHold));
            break;
        case 2 :
            potential = (float) ( (gaus/typeThreshHold)*(gaus/typeThreshHold) * Math.exp(-Math.abs(mean-typeThreshHold)) );
            break;
        case 3 :
            potential = (float) Math.exp(-Math.abs(gaus+typeThreshHold)-Math.abs(mean-typeThreshHold));
            break;
        case 4 :
            potential = (float) ( (mean/typeThreshHold)*(mean/typeThreshHold) * Math.exp(-Math.abs(gaus-typeThreshHold)) );
            break;
        case 5 :
            potential = (float) ( (gaus/typeThreshHold)*(gaus/typeThreshHold)*(mean/typeThreshHold)*(mean/typeThreshHold) );
            break;
        case 6 :
            potential = (float) ( (mean/typeThreshHold)*(mean/typeThreshHold) * Math.exp(-Math.abs(gaus+typeThreshHold)) );
            break;
        case 7 :
            potential = (float) Math.exp(- Math.abs(gaus-typeThreshHold)-Math.abs(mean+typeThreshHold) );
            break;
        case 8 :
            potential = (float) ( (gaus/typeThreshHold)*(gaus/typeThreshHold) * Math.exp(Math.abs(mean+typeThreshHold)) );
            break;
        case 9 :
            potential = (float) Math.exp( -Math.abs(gaus+typeThreshHold)-Math.abs(mean+typeThreshHold) );
            break;
        default :
            potential = 1f;
            break;
      }
      potential = 2*potential-1;
      return potential;
  }

  // Return value in [0,1]
  private float labelAsNPossibility (int label,Matrix curvature) {
      // Each label multiplies two factors of the form 1/(1+r^n) with even n, each in [0,1]. With r
      // = T/curvature a factor favours magnitudes well above T and is 0 at zero curvature; with r
      // = curvature/T it favours curvature near zero. Both equal 0.5 where the magnitude equals T,
      // and T is twice typeThreshHold.
      double  Tg = 2.0*typeThreshHold;
      double  Th = 2.0*typeThreshHold;
      float p = 0f;
      float gaus = (float) curvature.data[0][2];     // gaussian curvature
      float mean = (float) curvature.data[0][3];    // mean curvature

      // The sign tests make a grid: labels 1 to 3 need mean at least 0 and large, 4 to 6 favour
      // mean near zero, and 7 to 9 need mean at most 0 and large. Within each row the first label
      // needs Gaussian at least 0 and large, the second favours Gaussian near zero, and the third
      // needs Gaussian at most 0 and large.
      switch (label) {
        case 1 :
            // With typeThreshHold 1, so T is 2, Gaussian 2 and mean 2 give 1/(1+1) divided by
            // (1+1), which is 0.25; Gaussian 4 and mean 4 give 0.941 divided by 1.016, about 0.93.
            p = (float) ( (1.0/(1+Math.pow(Tg/gaus,4)))/(1+Math.pow(Th/mean,6)) );
            if ( (gaus<0) || (mean<0) ) p = 0f;
            break;
        case 2 :
            p = (float) ( (1.0/(1+Math.pow(gaus/Tg,4)))/(1+Math.pow(Th/mean,6)) );
            if (mean<0) p = 0;
            break;
        case 3 :
            p = (float) ( (1.0/(1+Math.pow(Tg/gaus,4)))/(1+Math.pow(Th/mean,2)) );
            if ((gaus>0) || (mean<0)) p = 0;
            break;
        case 4 :
            // Always 0, so label 4 can win in reduceMRFPotential only through its neighbour term.
            p = 0;
            break;
        case 5 :
            // Gaussian 0 and mean 0 give 1/(1+0) divided by (1+0), which is 1, the highest score
            // any label reaches.
            p = (float) ( (1.0/(1+Math.pow(gaus/Tg,4)))/(1+Math.pow(mean/Th,4)) );
            break;
        case 6 :
            p = (float) ( (1.0/(1+Math.pow(Tg/gaus,6)))/(1+Math.pow(mean/Th,2)) );
            if (gaus>0) p = 0;
            break;
        case 7 :
            p = (float) ( (1.0/(1+Math.pow(Tg/gaus,4)))/(1+Math.pow(Th/mean,6)) );
            if ((gaus<0) || (mean>0)) p = 0;
            break;
        case 8 :
            p = (float) ( (1.0/(1+Math.pow(gaus/Tg,4)))/(1+Math.pow(Th/mean,6)) );
            if (mean>0) p = 0;
            break;
        case 9 :
            p = (float) ( (1.0/(1+Math.pow(Tg/gaus,4)))/(1+Math.pow(Th/mean,2)) );
            if ((gaus>0) || (mean>0)) p = 0;
            break;
        default :
            p = 0f;
            break;
      }
      return p;
  }

  /**
   * Returns one channel of a label's colour: label 1 gives (0, 1, 0), label 5 gives (0.7, 0.7, 1)
   * and label 9 gives (1, 0, 1). Red follows the Gaussian column of the label grid (0, 0.7, 1) and
   * green follows the mean row (1, 0.7, 0). Labels outside 1 to 9 give (0, 0, 1), and any channel
   * name other than red, green or blue gives 1.
   */
  private float mapColor(int label,String color) {
         if (color.equals("red")) {
             switch (label) {
                case 1 :
                    return 0f;
                case 2 :
                    return 0.7f;
                case 3 :
                    return 1.0f;
                case 4 :
                    return 0f;
                case 5 :
                    return 0.7f;
                case 6 :
                    return 1.0f;
                case 7 :
                    return 0;
                case 8 :
                    return 0.7f;
                case 9 :
                    return 1.0f;
                default :
                    return 0f;
              }
       } else if (color.equals("green")) {
             switch (label) {
                case 1 :
                    return 1.0f;
                case 2 :
                    return 1.0f;
                case 3 :
                    return 1.0f;
                case 4 :
                    return 0.7f;
                case 5 :
                    return 0.7f;
                case 6 :
                    return 0.7f;
                case 7 :
                    return 0f;
                case 8 :
                    return 0;
                case 9 :
                    return 0;
                default :
                    return 0f;
             }
       } else if (color.equals("blue")) {
             switch (label) {
                case 1 :
                    return 0.0f;
                case 2 :
                    return 0;
                case 3 :
                    return 0f;
                case 4 :
                    return 0f;
                case 5 :
                    return 1f;
                case 6 :
                    return 0;
                case 7 :
                    return 1f;
                case 8 :
                    return 1f;
                case 9 :
                    return 1f;
                default :
                    return 1f;
             }
         }
       return 1f;
  }

}
