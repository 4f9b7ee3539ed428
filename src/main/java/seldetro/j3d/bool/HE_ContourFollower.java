package seldetro.j3d.bool;

import app.RenderFrame;

import datastructures.Pair;
import datastructures.j3d.bsptree.BSPTreeSandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import seldetro.j3d.bool.twod.FaceIntersection;

/**
 * Follows the intersection contour of two half-edge meshes face pair by face pair, starting from
 * faceA/faceB and stepping into the neighbouring face on whichever mesh the current segment exits
 * through. Visited pairs are kept in faceABPairs in the order they are walked.
 */
public class HE_ContourFollower {
	
		HE_Face faceA;
		HE_Face faceB;
		EdgePlaneIntersection iDirection;
		FacePairIntersection iResult;
		boolean useCandidates = false;
		Collection<Pair<HE_Face,HE_Face>> candidatePairs;
		List<Pair<HE_Face,HE_Face>> faceABPairs = new ArrayList<>();
		RenderFrame rframe;
		double SMALLEDGE = 1e-10;
		boolean debug = false;
		
		BranchGroup bgPair[] = { null, null };
		
		public HE_ContourFollower(HE_Face fA, HE_Face fB, RenderFrame rframe) {
			faceA = fA;
			faceB = fB;
			this.iDirection = EdgePlaneIntersection.POINT_PLUS_MINUS;
			this.rframe = rframe;
		}
		
		void setCandidates(Collection<Pair<HE_Face, HE_Face>> candidatePairs) {
			this.candidatePairs  = candidatePairs;
			this.useCandidates = true;
		}
		
		void reinit(Vector3d iEnd, boolean shortEdge) {			

			// figure out in which face pair we ended up, you can't
			// simply take the last face pair, sometimes it goes
			// further into one face than is is superimposed on the
			// other.
			Pair<HE_Face, HE_Face> lastfPair = faceABPairs.get(faceABPairs.size()-1);
			
			showFacePair(lastfPair);

			// extract face pair such that it can be modified
			faceA = lastfPair.getFirst();
			faceB = lastfPair.getSecond();
			
			// edge adjacent faces + face itself
			List<HE_Face> cFaceA = new ArrayList<>();
			cFaceA.add(faceA);
			for (HE_Halfedge edge : faceA.edges()) {
				cFaceA.add(edge.getOpposite().getFace());
			}
			
			// edge adjacent faces + face itself
			List<HE_Face> cFaceB = new ArrayList<>();
			cFaceB.add(faceB);
			for (HE_Halfedge edge : faceB.edges()) {
				cFaceB.add(edge.getOpposite().getFace());
			}

			// edge + face adjacent pairs for faceA and faceB
			List<Pair<HE_Face, HE_Face>> cFacePairs = new ArrayList<>();
			for (HE_Face fA : cFaceA) {
				for (HE_Face fB : cFaceB) {
					Pair<HE_Face, HE_Face> fPair = new Pair<>(fA, fB);
					if (useCandidates) {
						// The first visited pair is always allowed even after it has been removed
						// from the candidates, so that a contour that closes on its start can
						// still be matched.
						if ((candidatePairs.contains(fPair)) || (fPair.equals(faceABPairs.get(0))))
							 cFacePairs.add(fPair);
					} else {
						cFacePairs.add(fPair);
					}
				}
			}
			
			// test all pairs, when the starting point matches it
			// should perfectly overlay iEnd I pick the smallest
			// difference here because I sometimes encounter
			// numerical inaccuracies when I simply accept the
			// smallest value greater than some arbitrary epsilon
			double minDist = Double.MAX_VALUE;
			Pair<HE_Face,HE_Face>nPair = null;
			for (Pair<HE_Face, HE_Face> tPair : cFacePairs) {
				
				
				// These are fresh per pair, because intersect only fills the slots it finds and a
				// leftover value from an earlier pair would fake a hit.
				HE_Halfedge edges[] = new HE_Halfedge[] { null, null };
				Vector3d iPts[] = new Vector3d[] { null, null };
				// faceA/faceB are overwritten while testing each pair; the winning pair is
				// assigned again below before start is called.
				faceA = tPair.getFirst();
				faceB = tPair.getSecond();
				
				showFacePair(tPair);
				intersect(edges, iPts);
				
				if ((iPts[0] != null) && (iPts[1] != null)) {
					// sub works in place, so iPts[0] becomes the offset from iEnd and is no longer
					// a point after this line.
					iPts[0].sub(iEnd);
					if (iPts[0].lengthSquared() < minDist) {
						System.out.println("reinit: Error = "+iPts[0].lengthSquared());
						minDist = iPts[0].lengthSquared();
						nPair = tPair;
					}
				} else {
					// A pair whose planes give no crossing segment can never start a contour, so
					// it is dropped from the candidates to prevent retesting.
					if (useCandidates) {
						candidatePairs.remove(tPair);
					}
				}	
			}
			
			
			// recompute contours for suitable face pair
			if (nPair!=null) {
				showFacePair(nPair);
				faceA = nPair.getFirst();
				faceB = nPair.getSecond();
				start();
			}	
			
}
		
		/**
		 * Fills iPts/edges from faceB's edges crossing faceA's plane: slot 0 takes the crossing
		 * matching iDirection, slot 1 any other point crossing. If several edges cross the same
		 * way, the last one wins. Slots stay null when nothing is found.
		 */
		void intersect(HE_Halfedge edges[], Vector3d iPts[]) {
			Vector3d iPt = new Vector3d();
			
			for (HE_Halfedge e : faceB.edges()) {
				EdgePlaneIntersection ipResult = faceA.intersectEdgeAndPlane(e, faceA.getPlane(), iPt);
				if (ipResult.isPoint()) {
					if (ipResult == iDirection) {
						iPts[0] = iPt;
						edges[0] = e;
					}
					else {
						iPts[1] = iPt;
						edges[1] = e;
					}
					// A new vector is needed after each hit, since the array holds the reference
					// and reusing iPt would overwrite the stored point.
					iPt = new Vector3d();
				} else {
					if (ipResult == EdgePlaneIntersection.LINE)
					 throw new UnsupportedOperationException(
						"EdgePlaneIntersection=LINE coincident faces are not supported yet."
					);
				}
			}
		}

		void start() {
			
			Pair<HE_Face, HE_Face> nFacePair = new Pair<>(faceA, faceB);
			
			// remove both tests and consumes the candidate, so each candidate pair starts or
			// continues a contour at most once.
			if ((useCandidates)&&(!candidatePairs.remove(nFacePair))) {
				faceABPairs.indexOf(nFacePair);
				if (faceABPairs.indexOf(nFacePair)!=0) {
					System.out.println("Numerical oddity detected.");
					throw new UnsupportedOperationException(
							"ERROR: Candidate pair not found!"
						);
				  } // accept here, because we always start at the initial position

			 // this wthod is only for the first start of a contour
			// for this HE_ContourFollower instance
			} else {

				HE_Halfedge edges[] = new HE_Halfedge[] { null, null };
				Vector3d iPts[] = new Vector3d[] { null, null };
				intersect(edges, iPts);
					
				if ((iPts[0] != null) && (iPts[1] != null)) {					
	
					FaceIntersection[] iFaces = faceA.computeIntersection(iPts[0], iPts[1]);
					// All three results empty means the plane crossing misses faceA, so there is
					// no contour here.
					if ((iFaces[0].hasGeometry() == false) && (iFaces[1].hasGeometry() == false) && 
							(iFaces[2].hasGeometry() == false)	) {
						if (debug)
						System.out.println("No intersecting geometry found.");
						return;
					}
					
					// assign halfedge references, we have to change
					// the HE_Halfedge reference for performance
					// reasons, iPts[0] and iPts[1] are not part of
					// the mesh data structure, so if we do not pass
					// the halfedge with the FacePairInterseciton the
					// contour information will be lost.
					iFaces[0].he = edges[0];
					iFaces[2].he = edges[1];
					if ((iFaces[0].he != edges[0]) || (iFaces[2].he != edges[1])) {
						System.out.println("Exception!");
					}
					iResult = new FacePairIntersection(iPts[0], iPts[1], edges[0], edges[1], iFaces);
					if (!(iResult.getGeometry() instanceof HE_Halfedge)) {
						System.out.println("Discarding trivial contour consisting of a point.");
						return;
					}
					// The segment endpoints are read back from the computed halfedge rather than
					// kept from the raw plane crossings, so the next step starts from the clipped
					// end.
					HE_Halfedge he = (HE_Halfedge) iResult.getGeometry();
					iPts[0] = new Vector3d(he.getStartVertex().getPosition());
					iPts[1] = new Vector3d(he.getEndVertex().getPosition());
					if (debug) {
					System.out.println("Found initial intersection segment iPts[0] = " + iPts[0] + " iPts[1] = "
							+ iPts[1] + " type = " + iResult);
					System.out.println("Segment length = "+he.getLength());
					}

					faceABPairs.add(nFacePair);
					showFacePair(nFacePair);
					showEdge(he, this.rframe);
					
					// if the first edge is shorter than SMALLEDGE then we can safely disregard it,
					// this will cause problems if the initial edge is significant and should not
					// be disregarded for example because it is intersected twice 
					// TODO implement a test for this special case of the initial edge...
					if (he.getLength() < SMALLEDGE) {
						// A degenerate first segment with earlier pairs on record restarts from
						// the end point in a neighbouring pair; on its own it is a single point
						// and is dropped.
						if (faceABPairs.size()>1)
							reinit(iPts[1], true);
						else
							System.out.println("Discarding trivial contour consisting of a point.");
					} else {
						follow(iPts[1], iResult);
					}
				} 
			} 
		}


		void showEdge(HE_Halfedge contourGeom, RenderFrame rframe) {		
			
			// this local arraylist is to put only 2 Point3f instances into the edge display
			ArrayList<Point3f> ptList = new ArrayList<>();
				
			HE_Halfedge eVal = contourGeom;
			Point3f startPt = new Point3f(eVal.getStartVertex().getPosition());
			Point3f endPt = new Point3f(eVal.getEndVertex().getPosition());
			ptList.add(startPt);
			ptList.add(endPt);
			BSPTreeSandbox.showEdges2(ptList, "edge", new Color3f(0,1,0), rframe);
		}
		
		void showFacePair(Pair<HE_Face,HE_Face> fPair) {
			if (this.debug == false) return;
			int i;
			String names[] = new String[] { "faceA", "faceB" };
			Color3f colors[] = new Color3f[] { new Color3f(1, 0, 0), new Color3f(0, 1, 0) };
			HE_Face faces[] = new HE_Face[] { fPair.getFirst(), fPair.getSecond() };
			for (i = 0; i < faces.length; i++) {
				HE_Face face = faces[i];
				List<Point3f> verts = new ArrayList<>();
				for (HE_Vertex vert : face.getVertices()) {
					verts.add(new Point3f(vert.getPosition()));
				}
				if (bgPair[i] != null)
					bgPair[i].detach();
				bgPair[i] = BSPTreeSandbox.makeFaces(verts, names[i], colors[i], this.rframe);
				rframe.addDataSet(names[i], names[i], names[i], bgPair[i]);
			}
		}
		
		FacePairIntersection follow(Vector3d iEnd, FacePairIntersection piResult) {
			// The exit type comes from this.iResult, which the caller has just set to piResult.
			// EDGE means the segment leaves through an edge of faceA, so the walk moves to faceA's
			// neighbour. FACE means it leaves through faceB's edge, so faceB's neighbour is taken.
			FaceIntersection.Type iEndType = this.iResult.iFaceAFaceB[2].getType();
			HE_Halfedge mB_edge = piResult.iFaceAFaceB[2].he;			
			HE_Element mA_elem = piResult.iFaceAFaceB[2].geom;

			switch(iEndType) {
			case EDGE:
				HE_Halfedge mA_edge = (HE_Halfedge) mA_elem;				
				faceA = mA_edge.pair.face;
				// A boundary edge has no face across it, so the contour ends here.
				if (mA_edge.isBoundary()) return null;
				break;
			case FACE:
				faceB = (mB_edge).pair.face;
				if (mB_edge.isBoundary()) return null;
				break;
			default:
				throw new UnsupportedOperationException(
						"Intersection type "+iEndType+" not supported"
					);
			}
			
			Pair<HE_Face, HE_Face> nFacePair = new Pair<>(faceA, faceB);
			showFacePair(nFacePair);
			
			// A pair that is not a candidate, or was already used, stops the walk. Reaching the
			// first pair again means the contour has closed.
			if ((useCandidates)&&(!candidatePairs.remove(nFacePair))) {
				faceABPairs.indexOf(nFacePair);
				if (faceABPairs.indexOf(nFacePair)!=0)
					System.out.println("Numerical oddity detected.");
				{
					return null; // accept here, because we always start at the initial position 
				}
			} else {
				HE_Halfedge edges[] = new HE_Halfedge[] { null, null };
				Vector3d iPts[] = new Vector3d[] { null, null };
				intersect(edges, iPts);	
				if ((iPts[0] != null) && (iPts[1] != null)) {
						
					// Unlike start, the segment begins at iEnd, the previous end point, so
					// consecutive segments share endpoints.
					FaceIntersection[] iFaces = faceA.computeIntersection(iEnd, iPts[1]);
					
					if ((iFaces[0].hasGeometry() == false) && (iFaces[1].hasGeometry() == false) && 
							(iFaces[2].hasGeometry() == false)	) {
						if (debug)
						System.out.println("No intersecting geometry found.");
						// The step led into a pair with no overlap, so the search tries the faces
						// next to the last recorded pair instead.
						reinit(iEnd, false);
						return null;
					}
					// assign halfedge references, we have to change
					// the HE_Halfedge reference for performance
					// reasons, iPts[0] and iPts[1] are not part of
					// the mesh data structure, so if we do not pass
					// the halfedge with the FacePairInterseciton the
					// contour information will be lost.
					iFaces[0].he = edges[0];
					iFaces[2].he = edges[1];
					if ((iFaces[0].he != edges[0]) || (iFaces[2].he != edges[1])) {
						System.out.println("Exception!");
					}
					iResult = new FacePairIntersection(iEnd, iPts[1], edges[0], edges[1], iFaces);
					if (!(iResult.getGeometry() instanceof HE_Halfedge)) {
						System.out.println("Contour segment reduced to a point, contour ends here.");
						return null;
					}
					HE_Halfedge he = (HE_Halfedge) iResult.getGeometry();
					iPts[0] = new Vector3d(he.getStartVertex().getPosition());
					iPts[1] = new Vector3d(he.getEndVertex().getPosition());
					if (debug) {
					System.out.println("Found intersection segment iPts[0] = " + iPts[0] + " iPts[1] = " +
					iPts[1] + " type = "+iResult);
					System.out.println("Segment length = "+he.getLength());
					}
					
					showEdge(he, rframe);					
					faceABPairs.add(nFacePair);
					
					// this halfedge has zero length so it must not be used to compute the
					// plane equation, the code to reject the halfedge must be written in all 
					// places where the plane equation is recomputed but only if that plane
					// equation describes a plane spanned by the discarded halfedge
					if (he.getLength() <SMALLEDGE) {
						reinit(iPts[1], true);
					} else {
						// Each step recurses, so the stack depth grows with the number of segments
						// in the contour.
						follow(iPts[1], iResult);
					}
		
					return iResult;
				}
			} 
			return null;		
		} 
	}
