/*
 * Holds a planar face as a hyperplane plus an indexed list of division planes, and forwards
 * bounds, splitting, edges and boundary output to its PPT_PolygonRegion. Per-face maps record
 * which divisions were split by which planes (splitMap), which polygon elements were cut along
 * which plane (cutBoundaries), and which neighbouring polygons meet this one along which plane
 * (polygons). The static helpers work on two face sets, A and B: they group faces by hyperplane,
 * gather cut elements by plane, pair edges lying where an A face and a B face cut each other, link
 * those faces and draw the edges.
 */
package datastructures.j3d.bsptree;

import app.RenderFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class PPT_Polygon implements PPT_PolygonElement {

    Vector3f centroid;
    int index;
    Plane hPlane;
    /**
     * Geometry delegate: flip, split, getBRep, getBounds, getEdges and getBoundaryPoints all
     * forward to it.
     */
    PPT_PolygonRegion region;
    /**
     * Elements that weldEdges and findMatchedLines read per face; nothing in this class fills it.
     */
    ArrayList<PPT_PolygonElement> booleanResult = new ArrayList<>();

    @Override
    public void flip() {
        region.flip();
    }

    @Override
    public PPT_Polygon getPolygon() {
        return this;
    }

    /**
     * Resolves the division indices that splitMap lists for planeIdx into planes, and returns an
     * empty list when the index has no entry.
     */
    ArrayList<Plane> getInternalSplits(int planeIdx) {
        ArrayList<Plane> planeList = new ArrayList<>();
        ArrayList<Integer> splitPlaneIdxList = splitMap.get(planeIdx);
        if (splitPlaneIdxList != null) {
            for (Integer splitPlaneIdx : splitPlaneIdxList) {
                Plane p = this.divisions.get(splitPlaneIdx);
                planeList.add(p);
            }
        }
        return planeList;
    }

    @Override
    public ArrayList<Point3f> getBoundaryPoints() {
        return region.getBoundaryPoints();
    }

    @Override
    public ArrayList<PPT_LineElement> getEdges() {
        return region.getEdges();
    }

    @Override
    public PPT_PolygonRegion getRegion() {
        return region;
    }

    /**
     * Pairs a bounding plane with a flag telling whether it is taken negated.
     */
    static class OrientedPlane {

        boolean negate;
        Plane p;

        OrientedPlane(Plane p, boolean side) {
            this.p = p;
            this.negate = side;
        }
    }

    /**
     * Planes addressed by index from splitMap, region divisionIndices and line endpoints, so
     * entries must keep their positions.
     */
    ArrayList<Plane> divisions;

    /**
     * Maps a division index to the indices of divisions that split it.
     */
    Map<Integer, ArrayList<Integer>> splitMap;
    /**
     * Maps a clip plane to the elements of this face cut along it; lookups depend on Plane.equals
     * and hashCode.
     */
    Map<Plane, ArrayList<PPT_PolygonElement>> cutBoundaries;

    PPT_Polygon() {
        hPlane = null;
        this.divisions = new ArrayList<>();
        splitMap = new HashMap<>();
        
        cutBoundaries = new HashMap<>();
        region = new PPT_PolygonRegion(this);
        
        polygons = new HashMap<>();
    }

    PPT_Polygon(Plane plane, ArrayList<OrientedPlane> planeList) {
        this();

        hPlane = plane.copySelf();
        setBounds(planeList);
    }

    public Plane getHyperplane() {
        return hPlane;
    }

    void setHyperplane(Plane p) {
        this.hPlane = p;
    }

    /**
     * Declared final so that the call from the constructor cannot reach an override in a subclass.
     */
    final void setBounds(ArrayList<OrientedPlane> boundsList) {
        region.setBounds(boundsList);
    }

    /**
     * Unlike the constructor, setHyperplane below stores the given plane object itself, with no
     * copySelf call.
     */
    void setBounds(ArrayList<Plane> boundsList, ArrayList<Boolean> sideList) {
        region.setBounds(boundsList, sideList);
    }

    @Override
    public PPT_PolygonElement[] split(Plane plane) {
        return region.split(plane);
    }

    @Override
    public PolygonOfPoints[] getBRep() {
        return region.getBRep();
    }

    @Override
    public ArrayList<OrientedPlane> getBounds() {
        return region.getBounds();
    }

    /**
     * Collects, for every clip plane in cutBoundaries, each element's region edge on that plane,
     * skipping elements with none. Each edge yields two points, in HashMap iteration order.
     */
    public ArrayList<Point3f> getIntersectionBoundary() {
        ArrayList<Point3f> ptList = new ArrayList<>();
        ArrayList<PPT_LineElement> edgeList = new ArrayList<>();
        for (Plane clipPlane : cutBoundaries.keySet()) {
            ArrayList<PPT_PolygonElement> polyElemList = cutBoundaries.get(clipPlane);
            for (PPT_PolygonElement polyElem : polyElemList) {
                PPT_PolygonRegion regionV = polyElem.getRegion();
                PPT_Line line = regionV.getEdge(clipPlane);
                if (line != null) {
                    edgeList.add(line);
                }
            }
        }
        ptList = toPointArray(edgeList);
        return ptList;
    }

    /**
     * One record per A hyperplane: linesA is keyed by A's clip planes and linesB by the hyperplane
     * of the B face the line lies on.
     */
    static class MatchedLines {

        Plane hPlane;
        int divIdxA;
        int divIdxB;
        Map<Plane, ArrayList<PPT_LineElement>> linesA = new HashMap<>();
        Map<Plane, ArrayList<PPT_LineElement>> linesB = new HashMap<>();
    }

    /**
     * Groups faces by hyperplane. checkedMap drops repeats of the same polygon object. For
     * example, faces [f1, f2, f1] on plane P give {P: [f1, f2]}.
     */
    static Map<Plane, ArrayList<PPT_Polygon>> computePlaneMap(ArrayList<PPT_Polygon> faces) {
        Map<Plane, ArrayList<PPT_Polygon>> edgeMap = new HashMap<>();
        Map<PPT_Polygon, Boolean> checkedMap = new HashMap<>();
        for (PPT_PolygonElement regionB : faces) {
            PPT_Polygon poly = regionB.getPolygon();
            if (checkedMap.get(poly) == null) {
                checkedMap.put(poly, Boolean.TRUE);
                ArrayList<PPT_Polygon> planePolys = edgeMap.get(poly.getHyperplane());
                if (planePolys == null) {
                    planePolys = new ArrayList<>();
                    edgeMap.put(poly.getHyperplane(), planePolys);
                }
                planePolys.add(poly);
            }
        }
        return edgeMap;
    }

    /**
     * Merges the cutBoundaries of each distinct face under their clip plane. Lists are
     * concatenated, so an element listed by two faces appears twice.
     */
    static Map<Plane, ArrayList<PPT_PolygonElement>> computeCutMap(ArrayList<PPT_Polygon> faces) {
        Map<Plane, ArrayList<PPT_PolygonElement>> cutMap = new HashMap<>();
        Map<PPT_Polygon, Boolean> checkedMap = new HashMap<>();
        for (PPT_Polygon poly : faces) {
            if (checkedMap.get(poly) == null) {
                checkedMap.put(poly, Boolean.TRUE);
                for (Plane clipPlane : poly.cutBoundaries.keySet()) {
                    ArrayList<PPT_PolygonElement> polyElemList = poly.cutBoundaries.get(clipPlane);

                    ArrayList<PPT_PolygonElement> cutsOnPlane = cutMap.get(clipPlane);
                    if (cutsOnPlane == null) {
                        cutsOnPlane = new ArrayList<>();
                        cutMap.put(clipPlane, cutsOnPlane);
                    }
                    cutsOnPlane.addAll(polyElemList);
                }
            }
        }
        return cutMap;
    }

    static ArrayList<MatchedLines> findMatchedLines(ArrayList<PPT_Polygon> facesA, ArrayList<PPT_Polygon> facesB) {
        // DEBUGGING
        for (PPT_Polygon faceA : facesA) {
            for (Plane clipPlane : faceA.cutBoundaries.keySet()) {
                for (PPT_PolygonElement polyElem : faceA.cutBoundaries.get(clipPlane)) {
                    int idx = faceA.booleanResult.indexOf(polyElem);
                    if (idx != -1) {
                    } else {
                        System.out.println("here");
                    }
                }
            }
        }
        // DEBUGGING
        ArrayList<MatchedLines> lineMatchList = new ArrayList<>();
        // A MatchedLines is added for every A hyperplane, even when no lines are found for it.
        Map<Plane, ArrayList<PPT_Polygon>> planeMapA = computePlaneMap(facesA);
        Map<Plane, ArrayList<PPT_PolygonElement>> cutMapB = computeCutMap(facesB);
        for (Plane planeA : planeMapA.keySet()) {
            MatchedLines match = new MatchedLines();
            match.hPlane = planeA;
            for (PPT_Polygon poly : planeMapA.get(planeA)) {
                for (Plane clipPlane : poly.cutBoundaries.keySet()) {
                    for (PPT_PolygonElement polyElem : poly.cutBoundaries.get(clipPlane)) {
                        PPT_PolygonRegion regionA = polyElem.getRegion();
                        PPT_Line line = regionA.getEdge(clipPlane);
                        if (line != null) {
                            ArrayList<PPT_LineElement> lineList = match.linesA.get(clipPlane);
                            if (lineList == null) {
                                lineList = new ArrayList<>();
                                match.linesA.put(clipPlane, lineList);
                            }
                            lineList.add(line);
                        }
                    }

                    // B elements cut along planeA. Only those whose own hyperplane equals A's
                    // current clip plane are used, which pairs A's cut on B's plane with B's cut
                    // on A's plane.
                    ArrayList<PPT_PolygonElement> cutsOnPlaneA = cutMapB.get(planeA);
                    if (cutsOnPlaneA == null) {
                        continue;
                    }
                    for (PPT_PolygonElement regionListB : cutsOnPlaneA) {

                        Plane hPlaneB = regionListB.getPolygon().getHyperplane();
                        if (hPlaneB.equals(clipPlane)) {
                            PPT_Line line = regionListB.getRegion().getEdge(planeA);
                            if (line != null) {
                                ArrayList<PPT_LineElement> lineList = match.linesB.get(hPlaneB);
                                if (lineList == null) {
                                    lineList = new ArrayList<>();
                                    match.linesB.put(hPlaneB, lineList);
                                }
                                lineList.add(line);
                            }
                        }
                    }
                }
            }

            lineMatchList.add(match);
        }
        return lineMatchList;
    }

    /**
     * Produces two points per edge, start then end, in edge-list order.
     */
    static ArrayList<Point3f> toPointArray(ArrayList<PPT_LineElement> edgeList) {
        ArrayList<Point3f> ptList = new ArrayList<>();
        for (PPT_LineElement edge : edgeList) {
            edge.getLine();
            Vector3f vertex[] = edge.getBRep();
            ptList.add(new Point3f(vertex[0]));
            ptList.add(new Point3f(vertex[1]));
        }
        return ptList;
    }

    /**
     * Builds a PPT_Line for every division of every booleanResult region that is a cut boundary of
     * its face, taking the previous and next divisions cyclically. For example, with 3 divisions,
     * position 0 has prev at 2 and next at 1. It then links each A/B edge pair whose clip planes
     * are each other's face hyperplanes, and draws A edges in yellow and B edges in cyan.
     */
    static void weldEdges(Collection<PPT_Polygon> polyListA, Collection<PPT_Polygon> polyListB, RenderFrame rframe) {
        ArrayList<Point3f> ptListA = new ArrayList<>();
        ArrayList<PPT_Line> lineListA = new ArrayList<>();
        for (PPT_Polygon faceA : polyListA) {
            for (PPT_PolygonElement regionA : faceA.booleanResult) {
                ArrayList<Integer> divIdxs = regionA.getRegion().divisionIndices;
                for (int idx = 0; idx < divIdxs.size(); idx++) {
                    int cur = divIdxs.get(idx);
                    Plane p = faceA.divisions.get(cur);
                    int prev = divIdxs.get((idx + divIdxs.size() - 1) % divIdxs.size());
                    int next = divIdxs.get((idx + 1) % divIdxs.size());
                    if (faceA.cutBoundaries.keySet().contains(p)) {
                        PPT_Line edge = new PPT_Line(regionA, prev, cur, next);
                        Vector3f vertex[] = edge.getBRep();
                        ptListA.add(new Point3f(vertex[0]));
                        ptListA.add(new Point3f(vertex[1]));
                        lineListA.add(edge);
                    }
                }
            }
        }

        ArrayList<Point3f> ptListB = new ArrayList<>();
        ArrayList<PPT_Line> lineListB = new ArrayList<>();
        for (PPT_Polygon faceB : polyListB) {
            for (PPT_PolygonElement regionB : faceB.booleanResult) {
                ArrayList<Integer> divIdxs = regionB.getRegion().divisionIndices;
                for (int idx = 0; idx < divIdxs.size(); idx++) {
                    int cur = divIdxs.get(idx);
                    Plane p = faceB.divisions.get(cur);
                    int prev = divIdxs.get((idx + divIdxs.size() - 1) % divIdxs.size());
                    int next = divIdxs.get((idx + 1) % divIdxs.size());
                    if (faceB.cutBoundaries.keySet().contains(p)) {
                        PPT_Line edge = new PPT_Line(regionB, prev, cur, next);
                        Vector3f vertex[] = edge.getBRep();
                        ptListB.add(new Point3f(vertex[0]));
                        ptListB.add(new Point3f(vertex[1]));
                        lineListB.add(edge);
                    }
                }
            }
        }

        // Compares every B edge with every A edge. The same face pair can match through several
        // edges, and each match adds another link.
        for (PPT_Line edgeB : lineListB) {
            for (PPT_Line edgeA : lineListA) {
                if (edgeB.getClipPlane().equals(edgeA.getPolygonElement().getPolygon().getHyperplane())
                        && edgeA.getClipPlane().equals(edgeB.getPolygonElement().getPolygon().getHyperplane())) {
                    Plane[] edgeAPlanes = edgeA.getPlanes();
                    Plane[] edgeBPlanes = edgeB.getPlanes();

                    PPT_Polygon polyA = edgeA.getPolygonElement().getPolygon();
                    PPT_Polygon polyB = edgeB.getPolygonElement().getPolygon();

                    edgeB.orientation(edgeAPlanes[0]);
                    edgeB.orientation(edgeAPlanes[2]);

                    edgeA.orientation(edgeBPlanes[0]);
                    edgeA.orientation(edgeBPlanes[2]);

                    //--  add references between polyA and polyB
                    polyA.addPolygon(polyB.getHyperplane(), polyB, polyA.getHyperplane());
                    polyB.addPolygon(polyA.getHyperplane(), polyA, polyB.getHyperplane());
                }
            }
        }
        BSPTreeSandbox.showEdges2(ptListA, "edgesA", new Color3f(1.0f, 1.0f, 0.0f), rframe);
        BSPTreeSandbox.showEdges2(ptListB, "edgesB", new Color3f(0.0f, 1.0f, 1.0f), rframe);
    }
    /**
     * Keyed by a neighbour's hyperplane; each entry holds the neighbour and this face's hyperplane
     * as recorded by weldEdges.
     */
    Map<Plane, ArrayList<PolyTest>> polygons;

    /**
     * Inner (non-static) class, so each instance is tied to the enclosing polygon.
     */
    class PolyTest {

        PPT_PolygonElement poly;
        Plane p;

        PolyTest(PPT_PolygonElement poly, Plane p) {
            this.poly = poly;
            this.p = p;
        }
    }

    /**
     * Creates the list for clipPlane on first use. Repeated calls with the same neighbour add
     * duplicate entries.
     */
    void addPolygon(Plane clipPlane, PPT_PolygonElement npoly, Plane myPlane) {
        ArrayList<PolyTest> bpolyList = polygons.get(clipPlane);
        if (bpolyList == null) {
            bpolyList = new ArrayList<>();
            this.polygons.put(clipPlane, bpolyList);
        }
        bpolyList.add(new PolyTest(npoly, myPlane));
    }

    /**
     * For each neighbour recorded under p, finds every neighbour division equal to the stored
     * plane and gathers the planes splitting it. When weldEdges made the link, the stored plane is
     * this face's hyperplane, so this returns the neighbour's splits along the shared edge.
     */
    ArrayList<Plane> getAdjacentSplits(Plane p) {
        ArrayList<Plane> planeList = new ArrayList<>();
        ArrayList<PolyTest> polyList = polygons.get(p);
        if (polyList != null) {
            for (PolyTest ptest : polyList) {
                PPT_Polygon npolygon = ptest.poly.getPolygon();
                Plane pVal = ptest.p;
                for (int idx = 0; idx < npolygon.divisions.size(); idx++) {
                    if (npolygon.divisions.get(idx).equals(pVal)) {
                        ArrayList<Integer> divIdxs = npolygon.splitMap.get(idx);
                        if (divIdxs != null) {
                            for (int divIdx : divIdxs) {
                                planeList.add(npolygon.divisions.get(divIdx));
                            }
                        }
                    }
                }
            }
        }
        return planeList;
    }

    /**
     * Builds a polygon on hPlane bounded by three planes, all flagged for negation, and computes
     * its boundary representation.
     */
    public static void main(String[] args) {
        Plane hPlane = new Plane(0.0, 0.0, 1.0, 0.0);
        ArrayList<OrientedPlane> bounds = new ArrayList<>();

        bounds.add(new OrientedPlane(new Plane(-1.0, -1.0, 0.0, 0.0), true));
        bounds.add(new OrientedPlane(new Plane(1.0, 0.0, 0.0, -1.0), true));
        bounds.add(new OrientedPlane(new Plane(0.0, 1.0, 0.0, -1.0), true));

        PPT_Polygon tri = new PPT_Polygon(hPlane, bounds);
        // -- test section below

        PolygonOfPoints[] bRep = tri.getBRep();
        System.out.println(bRep);
    }
}
