package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;
import graph.GraphEdge;
import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MeshAlgorithms {
	public static Shape3D[] extractBreaks(Hashtable meshBoundaryEdgeTable, MeshGraph passedGraph) {
		int edgeIndex = 0;
		GraphEdge edge;
		LinkedList path;
		GraphNode[] vertices;
		DynamicIndexedGeometryArray igeom;
		DynamicIndexedGeometryArrayUpdater geometryUpdater;
		float[] updateCoords;
		float[] updateNormals;
		float[] updateColors;
		GraphEdge[] meshBoundaryEdges;
		GraphNode[] destinations;
		GraphNode destination;
		/**********************************************/
		/* get everything ready for temporary stuff */
		/* and shortcuts */
		/**********************************************/
		path = null;
		edge = null;
		destinations = null;
		destination = null;
		/***********************************/
		/* get number of edges */
		/***********************************/
		edgeIndex = meshBoundaryEdgeTable.size();
		/***********************************/
		/* get geometry stuff from graph */
		/***********************************/
		igeom = passedGraph.getGeometry();
		igeom.getGeometry();
		geometryUpdater = igeom.getGeometryUpdater();
		updateCoords = geometryUpdater.updateCoords;
		updateNormals = geometryUpdater.updateNormals;
		updateColors = geometryUpdater.updateColors;
		/**************************************************/
		/* create ordered set of paths (comparator works depending length) */
		/**************************************************/
		int pct=1;
		int pos = 0;
		Comparator highestFirstComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				if ((o1 instanceof Collection) && (o2 instanceof Collection)) {
					// Sizes are negated so longer collections sort first. Two paths of equal size
					// compare as 0, and the TreeSet keeps only the first one added.
					return -1 * (((Collection) o1).size() - ((Collection) o2).size());
				} else {
					return -1;
				}
			}
			public boolean equals(Object obj) {
				return (this.compare(this, obj) == 0);
			}
			public int hashCode() {
				int hash = 3;
				return hash;
			}
		};
		SortedSet paths = new TreeSet(highestFirstComparator);
		/************************/
		/* initialize variables */
		/************************/
		path = null;
		meshBoundaryEdges = (GraphEdge[]) meshBoundaryEdgeTable.values().toArray(new GraphEdge[0]);
		pos = 0;
		int breakIndex = 0;
		// The outer loop ends only when every boundary edge has been removed from the table by
		// some inner walk.
		while (!meshBoundaryEdgeTable.isEmpty()) { // for each edge in the mesh boundary hashtable
			// pos walks a snapshot of the table's values, but edges are removed from the table as
			// paths consume them, so a snapshot entry may already be gone by the time pos reaches
			// it.
			edge = (GraphEdge) meshBoundaryEdges[pos++];
			// Hashtable.contains tests values, not keys, so this skips edges already taken into an
			// earlier path.
			if (meshBoundaryEdgeTable.contains(edge)) {
				breakIndex++;
				path = new LinkedList();
				/****************************************************/
				/* add to paths until no more new edges */
				/***************************************************/
				while (edge != null) {
					/************************************************/
					/* remove edge from hashtable */
					/************************************************/
					meshBoundaryEdgeTable.remove(edge);
					edge.getGraphFaces();
					/*************************************************************/
					/* add one vertex of the edge to the path */
					/*************************************************************/
					vertices = edge.getGraphNodes();
					if (path.size() > 0) {
						GraphNode first = (GraphNode) path.get(0);
						if (!path.equals(first)) {
							path.add(vertices[0]);
						} else if (!path.equals(first)) {
							path.add(vertices[1]);
						}
					} else {
						path.add(vertices[0]);
					}
					// A null edge ends the walk; it stays null unless a destination lookup finds a
					// boundary edge still in the table.
					edge = null;
					/****************************************************************/
					/* for each destination vertex: */
					/* (try to find new boundary edges) */
					/****************************************************************/
					destinations = vertices[0].getDestinations();
					for (int i = 0; i < destinations.length; i++) {
						destination = destinations[i];
						int[] elabel = { vertices[0].getIndex(), destination.getIndex() };
						GraphEdge testedge = passedGraph.makeGraphEdge(elabel);
						/*****************************************************************/
						/* test against hashtable if it is unused => take it */
						/*****************************************************************/
						edge = (GraphEdge) meshBoundaryEdgeTable.get(testedge);
					}
				} // End While !null edge
				paths.add(path);
			}
		} // End While !edgeTable Empty
		/**********************************************************************/
		/* paths are now sorted longest first: build a line shape for each break */
		/**********************************************************************/
		Shape3D[] newShapes = new DynamicShape3D[paths.size()];
		int i = 0;
		for (Iterator pathIter = paths.iterator(); pathIter.hasNext();) {
			LinkedList breakNodes = (LinkedList) pathIter.next();
			Point3f[] path_coordinates = new Point3f[breakNodes.size()];
			Vector3f[] path_normals = new Vector3f[breakNodes.size()];
			System.out.println("break " + i + " has " + breakNodes.size() + " points.");
			int j = 0;
			for (Iterator breakNodeIter = breakNodes.iterator(); breakNodeIter.hasNext();) {
				GraphNode breakNode = (GraphNode) breakNodeIter.next();
				// Coordinates and normals are packed as x,y,z triples per vertex, so vertex 5
				// reads offsets 15, 16 and 17.
				int offset = breakNode.getIndex() * 3;
				Point3f breakPoint = new Point3f(updateCoords[offset], updateCoords[offset + 1],
						updateCoords[offset + 2]);
				Vector3f breakNormal = new Vector3f(updateNormals[offset], updateNormals[offset + 1],
						updateNormals[offset + 2]);
				path_coordinates[j] = breakPoint;
				path_normals[j] = breakNormal;
				j++;
			}
			Shape3D newshape3D = new DynamicShape3D();
			int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
			// n vertices give 2n indices, one pair per segment.
			IndexedGeometryArray breakcurve = Java3DGeometryUtils.createIndexedGeometryArray(
					4, path_coordinates.length, path_coordinates.length * 2, geometryFlags);
			// one segment per point, the last one closing the loop back to the first point
			int[] breakcurveIndices = new int[path_coordinates.length * 2];
			for (j = 0; j < path_coordinates.length; j++) {
				breakcurveIndices[j << 1] = j;
				if (j < path_coordinates.length - 1) {
					breakcurveIndices[(j << 1) + 1] = j + 1;
				} else {
					breakcurveIndices[(j << 1) + 1] = 0;
				}
			}
			breakcurve.setCoordinates(0, path_coordinates);
			breakcurve.setCoordinateIndices(0, breakcurveIndices);
			breakcurve.setNormals(0, path_normals);
			// Normals share the coordinate index list, so each segment end gets the normal of the
			// same vertex.
			breakcurve.setNormalIndices(0, breakcurveIndices);
			newshape3D.setGeometry(breakcurve); // add appearance node
			Appearance appearance = new Appearance();
			PointAttributes pta = new PointAttributes();
			pta.setPointSize(1.0f);
			pta.setCapability(0);
			pta.setCapability(1);
			appearance.setCapability(18);
			appearance.setCapability(19);
			appearance.setPointAttributes(pta);
			newshape3D.setAppearance(appearance);
			Java3DUtils.setStandardPermissions(newshape3D);
			newShapes[i++] = newshape3D;
		}
		return newShapes;
	}
	
	/* An initial routine for projecting the points in a closed
	 * dynamic spatial point-cloud onto the surface of a sphere.
	 * The method returns an Nx6 matrix, where each row is 
	 * 
	 * <grid index 0, grid index 1, point index, radius from mean, sphere theta, sphere phi>
	 */
	public static Matrix projectXYZDataToSphericalGrid(DynamicIndexedGeometryArray dynGeom, Collection selectedIndexSet, 
			int numLongitudinalDivisions, int numCircumferentialDivisions) {
		boolean normalizeOn = true;// Center the data prior
											// to computing
											// theta, phi of
											// each point.
		IndexedQuadArray iquads = (IndexedQuadArray) generateSphere(numLongitudinalDivisions,
				numCircumferentialDivisions);
		/****************************************************/
		/* get pointer to internal coordinate array */
		/* of graph and get geometry updater */
		/*****************************************************/
		dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
		int[] indices = geometryUpdater.updateIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = null;
		if (geometryUpdater.hasNormals) {
			updateNormals = geometryUpdater.updateNormals;
		}
		float r = 0, theta = 0, phi = 0;
		// With 8 circumferential divisions, dtheta is 2π/8 = π/4.
		float dtheta = (float) ((2. * Math.PI) / numCircumferentialDivisions);
		// Dividing by N-1 puts rows on both poles: 5 longitudinal divisions give dphi = π/4,
		// covering phi 0 to π. N must be above 1.
		float dphi = (float) Math.PI / (numLongitudinalDivisions - 1);
		int ii = 0;
		new Matrix(selectedIndexSet.size(), 3);
		new ArrayList();
		new ArrayList();
		new HashMap();
		Iterator i;
		Integer b;
		/*******************************************************/
		/* compute the mean XYZ of the selected points */
		/*******************************************************/
		Point3f meanPt = new Point3f(0, 0, 0);
		if (normalizeOn) {
			i = selectedIndexSet.iterator();
			while (i.hasNext()) {
				b = (Integer) i.next();
				int myIndex = b.intValue();
				meanPt.x += updateCoords[(myIndex * 3)];
				meanPt.y += updateCoords[(myIndex * 3) + 1];
				meanPt.z += updateCoords[(myIndex * 3) + 2];
			}
			// Float division: an empty selection gives NaN means rather than an exception.
			meanPt.x /= selectedIndexSet.size();
			meanPt.y /= selectedIndexSet.size();
			meanPt.z /= selectedIndexSet.size();
		}
		/*******************************************************/
		/* iterate over set/subset of mesh grid points */
		/*******************************************************/
		ii = 0;
		// Each row is: grid index 0, grid index 1, point index, radius, theta, phi.
		Matrix Indextogrid = new Matrix(selectedIndexSet.size(), 6);
		i = selectedIndexSet.iterator();
		while (i.hasNext()) {
			b = (Integer) i.next();
			int myIndex = b.intValue();
			float x = (updateCoords[(myIndex * 3)] - meanPt.x);
			float y = (updateCoords[(myIndex * 3) + 1] - meanPt.y);
			float z = (updateCoords[(myIndex * 3) + 2] - meanPt.z);
			/*************************/
			/* compute spherical coordinates */
			/***************************/
			r = (float) Math.sqrt(x * x + y * y + z * z);
			// A point at the mean has r = 0, so z / r is NaN and so is phi.
			phi = (float) Math.acos(z / r); // polar angle from z
			theta = (float) Math.atan2(y, x); // use the
												// azimuth
			if (theta < 0) {
				// atan2 returns (-π, π]; this maps theta into [0, 2π) so it fits the
				// circumferential grid.
				theta = (float) (Math.PI * 2) + theta;
			}
			int[] gridIdxs = sphereToGrid(phi, theta, dphi, dtheta);
			Indextogrid.data[ii][0] = gridIdxs[0];
			Indextogrid.data[ii][1] = gridIdxs[1];
			Indextogrid.data[ii][2] = myIndex;
			Indextogrid.data[ii][3] = r;
			Indextogrid.data[ii][4] = theta;
			Indextogrid.data[ii][5] = phi;
			ii++;
		}
		return Indextogrid;
	}
	public static IndexedGeometryArray sphericalRemesh(DynamicIndexedGeometryArray dynGeom, Collection selectedIndexSet,
			int numLongitudinalDivisions, int numCircumferentialDivisions) {
		boolean normalizeOn = true;// Center the data prior
											// to computing
											// theta, phi of
											// each point.
		IndexedQuadArray iquads = (IndexedQuadArray) generateSphere(numLongitudinalDivisions,
				numCircumferentialDivisions);
		/****************************************************/
		/* get pointer to internal coordinate array */
		/* of graph and get geometry updater */
		/*****************************************************/
		dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
		int[] indices = geometryUpdater.updateIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = null;
		if (geometryUpdater.hasNormals) {
			updateNormals = geometryUpdater.updateNormals;
		}
		float r = 0, theta = 0, phi = 0;
		float dtheta = (float) ((2. * Math.PI) / numCircumferentialDivisions);
		float dphi = (float) Math.PI / (numLongitudinalDivisions - 1);
		new ArrayList();
		new ArrayList();
		Map pointsToGrid = new HashMap();
		Point3f meanPt = null;
		float x, y, z;
		Iterator spherePtIter;
		int[] gridIdxs;
		Integer b, sphereInt;
		int dataPtIdx = -1;
		ArrayList pointList;
		Point3f avgPt = new Point3f(0, 0, 0);
		float avgRadius = 0;
		Matrix normalEstimate;
		Point3f dataPt = new Point3f();
		/*******************************************************/
		/* compute the mean XYZ of the selected points */
		/*******************************************************/
		meanPt = new Point3f(0, 0, 0);
		if (normalizeOn) {
			Iterator i2 = selectedIndexSet.iterator();
			while (i2.hasNext()) {
				b = (Integer) i2.next();
				int myIndex = b.intValue();
				meanPt.x += updateCoords[(myIndex * 3)];
				meanPt.y += updateCoords[(myIndex * 3) + 1];
				meanPt.z += updateCoords[(myIndex * 3) + 2];
			}
			meanPt.x /= selectedIndexSet.size();
			meanPt.y /= selectedIndexSet.size();
			meanPt.z /= selectedIndexSet.size();
		}
		/*******************************************************/
		/* iterate over set/subset of mesh grid points */
		/*******************************************************/
		Iterator i2 = selectedIndexSet.iterator();
		while (i2.hasNext()) {
			b = (Integer) i2.next();
			int myIndex = b.intValue();
			/********************************/
			/* center on the mean */
			/********************************/
			x = (updateCoords[(myIndex * 3)] - meanPt.x);
			y = (updateCoords[(myIndex * 3) + 1] - meanPt.y);
			z = (updateCoords[(myIndex * 3) + 2] - meanPt.z);
			/*************************/
			/* compute spherical coordinates */
			/***************************/
			r = (float) Math.sqrt(x * x + y * y + z * z);
			phi = (float) Math.acos(z / r); // polar angle from z
			theta = (float) Math.atan2(y, x); // use the
												// azimuth
			if (theta < 0) {
				theta = (float) (Math.PI * 2) + theta;
			}
			gridIdxs = sphereToGrid(phi, theta, dphi, dtheta);
			/********************************/
			/* bin the point into its sphere grid cell */
			/********************************/
			int sphereIdx = gridToIndex(gridIdxs[0], gridIdxs[1], numCircumferentialDivisions, numLongitudinalDivisions);
			// This check only prints; the point is still binned.
			if (sphereIdx > iquads.getVertexCount()) {
				System.out.println("ERROR!");
			}
			sphereInt = new Integer(sphereIdx);
			pointList = (ArrayList) pointsToGrid.get(sphereInt);
			if (pointList == null) {
				pointList = new ArrayList();
			}
			pointList.add(b);
			// Storing the list again registers it when it was just created; for an existing list
			// the put changes nothing.
			pointsToGrid.put(sphereInt, pointList);
		}
		Point3f[] sphereCoordinates = new Point3f[iquads.getVertexCount()];
		for (int j = 0; j < iquads.getVertexCount(); j++) {
			sphereCoordinates[j] = new Point3f();
		}
		Vector3f[] sphereNormals = new Vector3f[iquads.getVertexCount()];
		for (int k = 0; k < iquads.getVertexCount(); k++) {
			sphereNormals[k] = new Vector3f();
		}
		/********************************************/
		/* read the sphere's initial coordinates and normals */
		/********************************************/
		Java3DGeometryUtils.universalGetCoordinates(sphereCoordinates, sphereNormals, iquads);
		normalEstimate = new Matrix(3, 3);
		/********************************************/
		/* for each sphere grid point, do the following */
		/********************************************/
		spherePtIter = pointsToGrid.keySet().iterator();
		while (spherePtIter.hasNext()) {
			sphereInt = (Integer) spherePtIter.next();
			pointList = (ArrayList) pointsToGrid.get(sphereInt);
			avgPt.set(0.0f, 0.0f, 0.0f);
			avgRadius = 0.0f;
			normalEstimate.clear();
			Iterator dataPtIter = pointList.iterator();
			while (dataPtIter.hasNext()) {
				dataPtIdx = ((Integer) dataPtIter.next()).intValue();
				dataPt.x = updateCoords[(dataPtIdx * 3)];
				dataPt.y = updateCoords[(dataPtIdx * 3) + 1];
				dataPt.z = updateCoords[(dataPtIdx * 3) + 2];
				avgRadius += dataPt.distance(new Point3f(0, 0, 0));
				avgPt.set(dataPt);
				if (updateNormals == null) {
					// Accumulates the symmetric 3x3 scatter matrix of the cell's points, so
					// mirrored off-diagonal entries get the same sum.
					normalEstimate.data[0][0] += (dataPt.x * dataPt.x);
					normalEstimate.data[1][1] += (dataPt.y * dataPt.y);
					normalEstimate.data[2][2] += (dataPt.z * dataPt.z);
					normalEstimate.data[1][0] += (dataPt.x * dataPt.y);
					normalEstimate.data[0][1] += (dataPt.x * dataPt.y);
					normalEstimate.data[0][2] += (dataPt.x * dataPt.z);
					normalEstimate.data[2][0] += (dataPt.x * dataPt.z);
					normalEstimate.data[2][1] += (dataPt.y * dataPt.z);
					normalEstimate.data[1][2] += (dataPt.y * dataPt.z);
				} else {
					// Data normals are summed per cell and normalized after the cell's loop.
					sphereNormals[sphereInt.intValue()].x += (updateNormals[dataPtIdx * 3]);
					sphereNormals[sphereInt.intValue()].y += (updateNormals[dataPtIdx * 3 + 1]);
					sphereNormals[sphereInt.intValue()].z += (updateNormals[dataPtIdx * 3 + 2]);
				}
			}
			/********************************************/
			/* pull the sphere-points out to average radius */
			/********************************************/
			avgRadius /= pointList.size();
			r = avgRadius;
			// The sphere's vertices are scaled about the origin here, and the mean is added back
			// only after every cell is done.
			sphereCoordinates[sphereInt.intValue()].scale(avgRadius);
			/********************************************/
			/* compute surface normals */
			/********************************************/
			if (updateNormals == null) {
				/********************************************/
				/* calculate normal directions */
				/********************************************/
				Matrix eigenvals_eigenvecs[] = normalEstimate.getSymmetricEigenValuesandVectors();
				/********************************************/
				/* take the last eigenvector column as the normal */
				/********************************************/
				double[] coeffs = new double[eigenvals_eigenvecs[1].getRows()];
				for (int j = 0; j < eigenvals_eigenvecs[1].getRows(); j++) {
					// Takes column getColumns()-1 of the eigenvector matrix, with the column count
					// read from the eigenvalue matrix.
					coeffs[j] = eigenvals_eigenvecs[1].data[j][eigenvals_eigenvecs[0].getColumns() - 1];
				}
				sphereNormals[sphereInt.intValue()].x = (float) coeffs[0];
				sphereNormals[sphereInt.intValue()].y = (float) coeffs[1];
				sphereNormals[sphereInt.intValue()].z = (float) coeffs[2];
			} else {
				// just vector-average here
				sphereNormals[sphereInt.intValue()].normalize();
			}
		}
		/********************************************/
		/* move mean back into location */
		/********************************************/
		if (normalizeOn) {
			for (int j = 0; j < iquads.getVertexCount(); j++) {
				// Applies to every sphere vertex, including the ones with no data, so the whole
				// grid is shifted together.
				sphereCoordinates[j].add(meanPt);
			}
		}
		/********************************************/
		/* fill sphere grid points without data and smooth */
		/********************************************/
		minimizeEdgeEnergy(updateCoords, updateNormals, pointsToGrid, iquads, sphereCoordinates, sphereNormals,
				numCircumferentialDivisions, numLongitudinalDivisions);
		/********************************************/
		/* paint in final state */
		/********************************************/
		Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
		return iquads;
	}
	private static void minimizeEdgeEnergy(float[] updateCoords, float[] updateNormals, Map pointsToGrid,
			IndexedGeometryArray iquads, Point3f[] sphereCoordinates, Vector3f[] sphereNormals,
			int numCircumferentialDivisions, int numLongitudinalDivisions) {
		/*******************************************/
		/* fill hole by marching out from the fixed points in layers */
		/*******************************************/
		int numFixedPts = 0;
		int numVisitedPts = 0;
		int nIndex;
		Vector3d radialVec;
		Point3d iPt;
		/******************************/
		/* visit count per sphere grid point */
		/******************************/
		byte[] indexNumVisits = new byte[sphereCoordinates.length];
		for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
			indexNumVisits[ptIndex] = 0;
		}
		Iterator spherePtIter = pointsToGrid.keySet().iterator();
		while (spherePtIter.hasNext()) {
			Integer sphereInt = (Integer) spherePtIter.next();
			ArrayList pointList = (ArrayList) pointsToGrid.get(sphereInt);
			if (pointList != null) {
				/****************************************/
				/* Byte.MAX_VALUE marks points that are always fixed */
				/****************************************/
				indexNumVisits[sphereInt.intValue()] = Byte.MAX_VALUE;
				numFixedPts++;
			} else {
				System.out.println("OOPS --> Should never happen.");
			}
		}
		/****************************************************/
		/* always go +1 first..  then -1 */
		/****************************************************/
		int[] nOffsets_0 = { 1, -1, 0, 0 };
		int[] nOffsets_1 = { 0, 0, 1, -1 };
		int[] gridIdxs;
		Point3d origin = new Point3d(0., 0., 0.);
		Point3d ptVal;
		Vector3d normVal;
		// Only one filling pass runs, so unfilled cells go from 0 to 1 visits.
		for (int fillingIterations = 0; fillingIterations < 1; fillingIterations++) {
			numVisitedPts = 0;
			// Sweeps repeat until every non-fixed cell has been reached. If no cell holds data, or
			// some cell cannot be reached from one that does, this loop never ends.
			while (numVisitedPts < (sphereCoordinates.length - numFixedPts)) {
				for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
					/**********************************************************/
					/* search for fixed points and points visited */
					/* in the current iteration */
					/**********************************************************/
					if ((indexNumVisits[ptIndex] == (fillingIterations + 1))
							|| (indexNumVisits[ptIndex] == Byte.MAX_VALUE)) {
						// Cells reached earlier in this same sweep also spread outward, so one
						// sweep can push the front more than one layer.
						gridIdxs = indexToGrid(ptIndex, numCircumferentialDivisions, numLongitudinalDivisions);
						ptVal = new Point3d(sphereCoordinates[ptIndex]);
						normVal = new Vector3d(sphereNormals[ptIndex]);
						for (int nOffset = 0; nOffset < 4; nOffset++) {
							nIndex = gridToIndex(gridIdxs[0] + nOffsets_0[nOffset], gridIdxs[1] + nOffsets_1[nOffset],
									numCircumferentialDivisions, numLongitudinalDivisions);
							/*****************/
							/* neighbor not yet visited in this iteration */
							/* => then adjust and visit */
							/*****************/
							if (indexNumVisits[nIndex] == (fillingIterations)) {
								/*****************************/
								/* intersect the line from the origin along the neighbor's normal */
								/* with the plane through this point */
								/*****************************/
								radialVec = new Vector3d(sphereNormals[nIndex].x, sphereNormals[nIndex].y,
										sphereNormals[nIndex].z);
								// The neighbor is placed where the ray from the origin along its
								// own normal meets the tangent plane of the current point.
								iPt = computeLineIntersectPlane(ptVal, normVal, origin, radialVec);
								sphereCoordinates[nIndex].set(new Point3f(iPt));
								// Raising the count to fillingIterations + 1 marks the cell as
								// filled and makes it a source for later sweeps.
								indexNumVisits[nIndex]++;
								numVisitedPts++;
							}
						}
					}
				}
			}
			Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
		}
		/********************************************************************/
		/* smooth: move each non-fixed point to the average of its 4 neighbors */
		/********************************************************************/
		double edgeEnergy = 0;
		// Resets filled cells to 0 so the smoothing passes can count visits from scratch while
		// fixed cells keep 127.
		for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
			/**********************************************************/
			/* reset visit counts of all non-fixed points */
			/**********************************************************/
			if (indexNumVisits[ptIndex] != Byte.MAX_VALUE) {
				indexNumVisits[ptIndex] = 0;
			}
		}
		Point3f ptValf = new Point3f();
		// Runs 127 smoothing passes. The counts of moved cells reach at most 127 only after the
		// last pass.
		for (int fillingIterations = 0; fillingIterations < Byte.MAX_VALUE; fillingIterations++) {
			numVisitedPts = 0;
			edgeEnergy = 0;
			// Each pass moves every non-fixed cell once, and cells move in index order.
			while (numVisitedPts < (sphereCoordinates.length - numFixedPts)) {
				for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
					/**********************************************************/
					/* search for points not yet visited in the current iteration */
					/**********************************************************/
					if (indexNumVisits[ptIndex] == (fillingIterations)) {
						gridIdxs = indexToGrid(ptIndex, numCircumferentialDivisions, numLongitudinalDivisions);
						ptValf.set(0, 0, 0);
						for (int nOffset = 0; nOffset < 4; nOffset++) {
							nIndex = gridToIndex(gridIdxs[0] + nOffsets_0[nOffset], gridIdxs[1] + nOffsets_1[nOffset],
									numCircumferentialDivisions, numLongitudinalDivisions);
							// Neighbors are read in their current state, so cells already moved in
							// this pass feed their new positions into later ones.
							ptValf.add(sphereCoordinates[nIndex]);
						}
						// With 4 neighbors, scaling by 0.25 gives their average.
						ptValf.scale(.25f);
						// Edge energy is the sum of squared moves in this pass. It is printed so
						// convergence can be watched; it never stops the loop.
						edgeEnergy += sphereCoordinates[ptIndex].distanceSquared(ptValf);
						sphereCoordinates[ptIndex].set(ptValf);
						indexNumVisits[ptIndex]++;
						numVisitedPts++;
					}
				}
			}
			Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
			System.out.println("Iteration " + fillingIterations + ", edge energy = " + edgeEnergy);
		}
	}
}
