/*
 * Builds and maintains a triangle mesh over an array of Site objects. From flat triangle corner
 * indices it derives symmetric neighbor lists, deduplicated edges and edge–face incidence. It then
 * computes edge vectors, area-weighted face normals and site normals for both current and mean
 * positions. Topology lives in parallel arrays indexed by site, edge or face slot; removed records
 * stay in place behind validity flags for reuse, and arrays double when every slot is in use. Edge
 * collapse, edge split and centroid subdivision rewire those arrays in place and refresh nearby
 * geometry, while tryEdgeFlip rewires connectivity only.
 */
package sculpt;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/***
 * Stores a site cloud: vertices, their connectivity info, and derived geometric data: e.g. edge and face normals and deviations
 */

public class SiteConnectivity implements Cloneable
{
    /***
     * if true, create valid face normals index array to give vertex normals from site normals for smooth shading (vertex normal indices now the same as coordinate indices)
     */
    public boolean smoothSurface = false;
    /**
     * Three entries per face slot, in slot order; a disabled face keeps its slot with all three
     * entries zeroed, so readers must check validFaces. validCoordinateIndices is the same data
     * with disabled faces squeezed out by createValidGeometryIndexArrays, and faceNormalIndices
     * holds, for each corner, the face whose normal that corner uses.
     */
    public int[] coordinateIndices, // index into site coordinates
            validCoordinateIndices,
            faceNormalIndices, // index into face normal arrays
            validFaceNormalIndices;
    /**
     * initCoords makes coordinates[i] alias sites[i]'s own position object, so moving a site moves
     * this entry; initMeanCoords likewise makes meanCoordinates[i] alias the site's mean position.
     */
    public Point3f[] coordinates,
            meanCoordinates;
    /**
     * Flat x,y,z copies, three floats per site slot: coordsFloats is refreshed only by initCoords
     * or addNewSite, and colors holds one RGB triple per site.
     */
    public float[] coordsFloats,
            colors;
    /**
     * Two entries per edge: edge e joins edges[2e] and edges[2e+1]. The order matters because edge
     * vectors are first endpoint minus second; a disabled edge has both entries zeroed.
     */
    public int[] edges; // to Site cloud vertices by index
    /**
     * For each edge, the two faces that share it; for each face, its three edges, where entry k is
     * the edge from corner k to corner k+1, so entries 0 and 2 both touch corner 0, which the face
     * normal code depends on.
     */
    public int[][] edgeToFaceIndices;
    public int[][] faceToEdgeIndices;
    /**
     * sites[i].vertJ equals i throughout, because new sites are built with their slot index; clone
     * and several lookups rely on this to turn a vertJ back into an array slot.
     */
    public Site[] sites; // site cloud
    /**
     * As used here, cliques[0] has one clique per site slot, cliques[1] one per edge slot, and
     * cliques[2] holds two-site symmetry cliques.
     */
    public Clique[][] cliques; // indexed by clique type
    /**
     * vertexCount, edgeCount and faceCount are slot capacities that double when every slot is
     * valid; the valid* counts below track how many slots are currently in use.
     */
    public int vertexCount,
            edgeCount,
            faceCount,
            vertsPerFace = 3; //this class assumes triangles

    /**
     * Indices of sites created by splits during the latest remesh call; cleared at its start and
     * read at its end to add symmetry cliques.
     */
    public Vector newSiteIndicesVector = new Vector(500, 500);
    /**
     * Per-slot validity flags; disabled records stay in place and are reused by addNewEdge and
     * addNewFace before any growth.
     */
    public boolean[] validEdges,
            validFaces;
    public int validEdgeCount = 0,
            validFaceCount = 0,
            validSiteCount = 0;
    /**
     * Quantities from current positions, and in the mean* arrays the same quantities from mean
     * positions; each edge vector is first endpoint minus second.
     */
    public Vector3f[] edgeVectors,
            meanEdgeVectors;
    public float[] edgeLengths,
            meanEdgeLengths;
    /**
     * Unit face normals, with faceNormalsFloats as their flat x,y,z copy; smoothNormalsFloats
     * holds one normal per site slot and is filled only when smooth shading is used.
     */
    public Vector3f[] faceNormals;
    public float[] faceNormalsFloats,
            smoothNormalsFloats;
    /**
     * Length of each face's unnormalized normal, which equals twice the triangle's area;
     * weightedFaceNormals keeps that unnormalized vector, so summing them weights faces by area.
     */
    public float[] twiceFaceAreas;
    public Vector3f[] weightedFaceNormals,
            meanFaceNormals;
    public float[] meanTwiceFaceAreas;
    public Vector3f[] meanWeightedFaceNormals;
    /**
     * selectedColor starts as a reference to a shared Color3f object, which setShapeColorRef
     * overwrites in place.
     */
    public Color3f shapeColor = Sculptor.shapeColor,
            selectedColor = Sculptor.invShapeColor;
    /**
     * Cache flags: true means the edge or face geometry is current. estimateSiteGeometry
     * recomputes only entries flagged false, and setAllFoundValues sets them all at once.
     */
    public boolean[] edgesFound,
            faceNormalsFound;
    /**
     * Mean valid edge length captured once in the constructor; setEdgeLengthRangeByResolutionScale
     * divides it to pick a target range, so later remeshing does not shift this reference value.
     */
    public float nominalMeanEdgeLength;
    /**
     * Exposed through getLOD and setLOD.
     */
    public int polygonSides = 25;
    /**
     * The defaults agree with the range rule max = min * edgeLengthRangeProportion: 0.0256 * 2.5 =
     * 0.064.
     */
    public float edgeLengthRangeProportion = 2.5f, // for ranging edge lengths whether curvature based or not
            minEdgeLength = 0.0256f,
            maxEdgeLength = 0.064f;
    /**
     * When true, remesh derives a per-edge length range from endpoint curvature; when false, every
     * edge uses the fixed minimum and maximum.
     */
    public boolean remeshUsingCurvature = false; //determines how remesh() works



    //constructor

    /***
     * given coordinate indices into site array and array of sites with each site data set with neighborhood w/ normal
     */
    public SiteConnectivity(int[] coordinateInd_arg, Site[] sites_arg)
    {
        // Both index arrays start as independent copies of the argument, so later face edits never
        // write into the caller's array; validCoordinateIndices equals coordinateIndices until
        // faces are disabled.
        coordinateIndices = new int[coordinateInd_arg.length];
        validCoordinateIndices = new int[coordinateInd_arg.length];
        System.arraycopy(coordinateInd_arg, 0, validCoordinateIndices, 0, coordinateIndices.length);
        System.arraycopy(coordinateInd_arg, 0, coordinateIndices, 0, coordinateIndices.length);
        sites = sites_arg;
        vertexCount = sites.length;
        // The order is required. initialize sizes the coordinate and color arrays and links them
        // to the sites; findAllSiteConnectivity builds topology and allocates the geometry arrays
        // with every record valid; only then can estimateAllSiteGeometry fill those arrays.
        initialize();
        findAllSiteConnectivity();
        estimateAllSiteGeometry();
        nominalMeanEdgeLength = getMeanEdgeLength(); //set now, before any test rangings
    }


    // clique setter


    public void setCliques(Clique[][] c)
    {
        // The array is stored by reference, not copied; the print reads index 2, so the argument
        // needs at least three clique types.
        cliques = c;
        System.out.println("SET cliques[Clique.SYMMETRY] " + cliques[2].length);
    }



    // cliques getter

    public Clique[][] getCliques()
    { return cliques; }



    // clone

    public Object clone()
    {
        // Deep-copies the mesh. super.clone gives a shallow copy, then every array field of a
        // handled type is replaced by a fresh copy, and the cloned sites and cliques are rewired
        // to point at each other rather than at the original's objects. Fields of other types,
        // such as the Vector of new site indices and the Color3f fields, stay shared with the
        // original.
        SiteConnectivity cloneObj = null;
        try
        {
            cloneObj = (SiteConnectivity) super.clone();
            // Reflection walks every field declared in this class; each field is read from both
            // objects, and a field whose type matches none of the branches is written back
            // unchanged.
            Field[] fields = cloneObj.getClass().getDeclaredFields(); // get all fields
            Object cloneRefObj = null;
            Object thisRefObj = null;
            for (int i = 0; i < fields.length; i++)
            {
                try
                {
                    cloneRefObj = fields[i].get(cloneObj);
                    thisRefObj = fields[i].get(this);
                } catch (Exception e)
                { System.out.println("Exception caught accessing cloned fields " + e.getMessage()); }
                // Primitive arrays are cloned from this object's field; because super.clone shared
                // the array, cloning from either side gives the same independent copy.
                if (cloneRefObj instanceof boolean[])
                { cloneRefObj = ((boolean[]) thisRefObj).clone(); }
                else if (cloneRefObj instanceof float[])
                { cloneRefObj = ((float[]) thisRefObj).clone(); }
                else if (cloneRefObj instanceof int[])
                { cloneRefObj = ((int[]) thisRefObj).clone(); }
                else if (cloneRefObj instanceof int[][])
                {
                    // For 2-D int arrays the outer clone copies only the row references, so each
                    // row is cloned as well.
                    int[][] cloneRef = ((int[][]) cloneRefObj).clone();
                    for (int j = 0; j < cloneRef.length; j++)
                    { cloneRef[j] = cloneRef[j].clone(); }
                    cloneRefObj = (Object) cloneRef;
                }
                else if (cloneRefObj instanceof Point3f[])
                {
                    // Each point is cloned on its own, so the copy's coordinates are distinct
                    // objects from the original's.
                    Point3f[] cloneRef = ((Point3f[]) cloneRefObj).clone();
                    for (int j = 0; j < cloneRef.length; j++)
                    { cloneRef[j] = (Point3f) cloneRef[j].clone(); }
                    cloneRefObj = (Object) cloneRef;
                }
                else if (cloneRefObj instanceof Vector3f[])
                {
                    Vector3f[] cloneRef = ((Vector3f[]) cloneRefObj).clone();
                    for (int j = 0; j < cloneRef.length; j++)
                    { cloneRef[j] = (Vector3f) cloneRef[j].clone(); }
                    cloneRefObj = (Object) cloneRef;
                }
                else if (cloneRefObj instanceof Site[])
                {
                    // Sites are all cloned first; then, in a second pass, each neighbor reference
                    // is redirected to the cloned site with the same vertJ. This requires
                    // sites[i].vertJ == i and that every site is cloned before any is rewired.
                    Site[] cloneRef = ((Site[]) cloneRefObj).clone();
                    for (int j = 0; j < cloneRef.length; j++)
                    { cloneRef[j] = (Site) (cloneRef[j].clone()); }
                    for (int j = 0; j < cloneRef.length; j++) // point neighbors at the cloned sites
                    {
                        for (int k = 0; k < cloneRef[j].neighborCount; k++)
                        { cloneRef[j].N[k] = cloneRef[cloneRef[j].N[k].vertJ]; }
                        // Each cloned site is pointed at the new connectivity object and marked as
                        // a clone.
                        cloneRef[j].connectivity = cloneObj;
                        cloneRef[j].isClone = true;
                    }
                    cloneRefObj = (Object) cloneRef;
                }
                else if (cloneRefObj instanceof Clique[][])
                {
                    // Every clique in every type row is cloned; their site references are
                    // redirected after the field loop, once the cloned sites array has been
                    // installed.
                    Clique[][] cloneRef = ((Clique[][]) cloneRefObj).clone();
                    for (int j = 0; j < cloneRef.length; j++)
                    {
                        cloneRef[j] = cloneRef[j].clone();
                        for (int k = 0; k < cloneRef[j].length; k++)
                        { cloneRef[j][k] = (Clique) cloneRef[j][k].clone(); }
                    }
                    cloneRefObj = (Object) cloneRef;
                }
                try
                { fields[i].set(cloneObj, cloneRefObj); }
                catch (Exception e)
                { System.out.println("Exception caught setting cloned fields " + e.getMessage()); }
            }
            // now point cloned cliques at cloned sites
            for (int j = 0; j < cloneObj.cliques.length; j++)
            {
                System.out.println("cloned cliques at" + j);
                for (int k = 0; k < cloneObj.cliques[j].length; k++)
                {
                    for (int l = 0; l < cloneObj.cliques[j][k].size; l++)
                    {
                        // Each member site is swapped for the cloned site found by vertJ in
                        // cloneObj.sites; this needs both cliques and sites already replaced,
                        // which is why it runs after the field loop.
                        cloneObj.cliques[j][k].replaceSite(cloneObj.cliques[j][k].getSite(l), cloneObj.sites[cloneObj.cliques[j][k].getSite(l).vertJ]);
                        cloneObj.cliques[j][k].isClone = true;
                    }
                }
            }

        } catch (CloneNotSupportedException e)
        { System.out.println("Exception caught cloning " + e.getMessage()); }
        // If super.clone throws, the message is printed and null is returned.
        return (Object) cloneObj;
    }



    // min edge length setter


    public void setEdgeLengthRangeByMin(float min)
    {
        // Example: min 0.02 with proportion 2.5 gives max 0.05.
        minEdgeLength = min;
        maxEdgeLength = min * edgeLengthRangeProportion;
    }



    // max edge length setter

    public void setEdgeLengthRangeByMax(float max)
    {
        // Example: max 0.05 with proportion 2.5 gives min 0.02.
        maxEdgeLength = max;
        minEdgeLength = max / edgeLengthRangeProportion;
    }



    // edge length range setter


    public void setEdgeLengthRangeProportion(float prop)
    { edgeLengthRangeProportion = prop; }


    // polygon sides setter


    public void setLOD(int lod)
    { polygonSides = lod;}



    // polygon sides getter


    public int getLOD()
    { return polygonSides; }



    // edge length range by resolution scale


    public void setEdgeLengthRangeByResolutionScale(float scale)
    { setEdgeLengthRangeByMax(nominalMeanEdgeLength / scale); }



    // show edge info


    public void showEdgeInfo()
    {
        // Scans only valid edges for min, max and sum; the mean divides by validEdgeCount, and the
        // results appear in a modal information dialog.
        float min = edgeLengths[0],
                max = 0,
                mean = 0;
        for (int i = 0; i < edgeCount; i++)
        {
            if (validEdges[i])
            {
                min = edgeLengths[i] < min ? edgeLengths[i] : min;
                max = edgeLengths[i] > max ? edgeLengths[i] : max;
                mean += edgeLengths[i];
            }
        }
        mean /= validEdgeCount;
        JOptionPane.showMessageDialog(null, "Edge Length Info\nMin: " + min + "\nMean: " + mean + "\nMax: " + max + "\n", null, JOptionPane.INFORMATION_MESSAGE);
    }



    // mean edge length


    public float getMeanEdgeLength()
    {
        // Sums the lengths of valid edge slots and divides by validEdgeCount, so the lengths must
        // be current; with no valid edges, the float division gives NaN.
        float mean = 0;
        for (int i = 0; i < edgeCount; i++)
        {
            if (validEdges[i])
            { mean += edgeLengths[i]; }
        }
        mean /= validEdgeCount;
        return mean;
    } // returns current



    // add a new symmetric clique

    public void addNewSymmetricClique(int index)
    {
        // Pairs the site at index with its mirror site in a reused or newly grown symmetry clique;
        // SymmetryPotentialFunction's transform switch picks which mirror lookup is used.
        int newCliqueIndex = -1;
        boolean foundClique = false;
        Site symSite = SymmetryPotentialFunction.getEnableTransform() ? SymmetryPotentialFunction.getTransformedSymmetricSite(index, sites) : SymmetryPotentialFunction.getSymmetricSite(index, sites);
        // If the mirror site is already a direct neighbor, no clique is made; N is compared by
        // reference.
        for (int i = 0; i < sites[index].N.length; i++)
        {
            if (sites[index].N[i] == symSite)
            { return; } //clique already exists
        }
        // There is no break, so when several inactive cliques exist, the last one found (the
        // highest index) is reused.
        for (int i = 0; i < cliques[2].length; i++) // look for clique that can be activated to add, before creating more
        {
            if (!cliques[2][i].getActive())
            {
                newCliqueIndex = i;
                foundClique = true;
            }
        }
        if (!foundClique) // no results, must grow!
        {
            // Growth doubles the symmetry row and builds the new cliques from slot 0's parameters,
            // so the row must be non-empty. The first new slot, at the old length, is used; for
            // example, 8 slots become 16 and slot 8 is taken.
            Clique[] newSymCliques = new Clique[cliques[2].length * 2];
            System.arraycopy(cliques[2], 0, newSymCliques, 0, cliques[2].length);
            for (int i = cliques[2].length; i < 2 * cliques[2].length; i++)
            { newSymCliques[i] = new Clique(cliques[2][0].mrf, cliques[2][0].clique_i, 2, i); }
            cliques[2] = newSymCliques;
            newCliqueIndex = cliques[2].length / 2;
        }
        // A reused clique may still hold its old sites, so it is emptied before the pair is added.
        cliques[2][newCliqueIndex].removeAllSites();
        cliques[2][newCliqueIndex].setActive(true);
        cliques[2][newCliqueIndex].addSite(sites[index]);
        cliques[2][newCliqueIndex].addSite(symSite);
    }



    // add new site

    public int addNewSite(Point3f position)
    {
        // Returns the slot of a new active site at position. It reuses the first inactive slot
        // when there is one; otherwise it doubles every per-site array.
        float[] newCoordsFloats;
        float[] newColors;
        Site[] newSites = null;
        Clique[] newSingleCliques = null;
        Point3f[] newCoords;
        Point3f[] newMeanCoords;
        // validSiteCount equals vertexCount only when every slot is active, so growth happens just
        // then. Example: 1000 active sites become 2000 slots, and the new site takes slot 1000.
        if (validSiteCount == vertexCount) //grow site cloud
        {
            newSites = new Site[2 * sites.length];
            newSingleCliques = new Clique[2 * sites.length];
            newCoords = new Point3f[2 * sites.length];
            newMeanCoords = new Point3f[2 * sites.length];
            newCoordsFloats = new float[6 * sites.length]; // 2 * ( vertsPerFace * sites.length)
            newColors = new float[6 * sites.length]; // 2 * ( vertsPerFace * sites.length)
            System.arraycopy(sites, 0, newSites, 0, sites.length);
            System.arraycopy(cliques[0], 0, newSingleCliques, 0, cliques[0].length);
            System.arraycopy(coordinates, 0, newCoords, 0, coordinates.length);
            System.arraycopy(meanCoordinates, 0, newMeanCoords, 0, coordinates.length);
            System.arraycopy(coordsFloats, 0, newCoordsFloats, 0, vertsPerFace * coordinates.length);
            System.arraycopy(colors, 0, newColors, 0, vertsPerFace * coordinates.length);
            int newSiteIndex = vertexCount;
            // Each fresh slot gets its own Point3f objects, new Site and single-site Clique
            // objects, and the base shape color; only the first of these slots is enabled below.
            for (int i = vertexCount; i < 2 * vertexCount; i++)
            {
                newCoords[i] = new Point3f();
                newMeanCoords[i] = new Point3f();
                newSites[i] = new Site(sites[0].mrf, sites[0].vertI, i);
                newSingleCliques[i] = new Clique(sites[0].mrf, sites[0].vertI, 0, i);
                newColors[vertsPerFace * i] = shapeColor.x;
                newColors[vertsPerFace * i + 1] = shapeColor.y;
                newColors[vertsPerFace * i + 2] = shapeColor.z;
            }
            sites = newSites;
            cliques[0] = newSingleCliques;
            coordinates = newCoords;
            meanCoordinates = newMeanCoords;
            coordsFloats = newCoordsFloats;
            colors = newColors;
            vertexCount *= 2;
            // Here coordinates[newSiteIndex] and the site's position f are separate objects, both
            // set to position, whereas the site's mean is made to alias meanCoordinates so the two
            // stay in step.
            coordinates[newSiteIndex].set(position);
            coordsFloats[vertsPerFace * newSiteIndex] = position.x;
            coordsFloats[vertsPerFace * newSiteIndex + 1] = position.y;
            coordsFloats[vertsPerFace * newSiteIndex + 2] = position.z;
            enableSite(sites[newSiteIndex]);
            sites[newSiteIndex].setConnectivity(this);
            sites[newSiteIndex].f.set(position);
            sites[newSiteIndex].m = meanCoordinates[newSiteIndex];
            cliques[0][newSiteIndex].addSite(sites[newSiteIndex]);
            enableClique(cliques[0][newSiteIndex]);
            return newSiteIndex;
        }
        else // find unused site and use that
        {
            // Reuse branch: the inactive slot gets a brand new Site and Clique, while the existing
            // coordinate Point3f and flat floats are overwritten with position. If no inactive
            // slot is found, the method prints and returns -1.
            for (int i = 0; i < sites.length; i++)
            {
                if (!sites[i].active)
                {
                    coordinates[i].set(position);
                    coordsFloats[vertsPerFace * i] = position.x;
                    coordsFloats[vertsPerFace * i + 1] = position.y;
                    coordsFloats[vertsPerFace * i + 2] = position.z;
                    sites[i] = new Site(sites[0].mrf, sites[0].vertI, i);
                    enableSite(sites[i]);
                    sites[i].setConnectivity(this);
                    sites[i].f.set(position);
                    sites[i].m = meanCoordinates[i];
                    cliques[0][i] = new Clique(sites[0].mrf, sites[0].vertI, 0, i);
                    cliques[0][i].addSite(sites[i]);
                    enableClique(cliques[0][i]);
                    return i;
                }
            }
        }
        System.out.println("error making new site");
        return -1;
    }



    // add a new edge

    public int addNewEdge(int a, int b)
    {
        // Creates the edge a–b with a as first endpoint, computes its vector and length for
        // current and mean positions, and returns its slot. edgeToFaceIndices for that slot is not
        // set here, and the edge is not added to any site's lists; callers do both.
        float[] newEdgeLengths,
                newMeanEdgeLengths;
        int[] newEdges;
        int[][] newEtoF;
        Vector3f[] newEdgeVectors,
                newMeanEdgeVectors;
        boolean[] newValidEdges,
                newEdgesFound;
        Clique[] newEdgeCliques;
        // a equal to b only prints a message; the edge is still created.
        if (a == b)
        { System.out.println("impossible singular edge!!!"); }
        // Growth doubles every per-edge array. edges.length is already 2 * edgeCount, so arrays
        // sized edges.length hold the doubled slot count. Example: 500 edges give arrays of 1000,
        // and the new edge takes slot 500.
        if (validEdgeCount == edgeCount) //grow edges arrays
        {
            newEdges = new int[2 * edges.length];
            newEtoF = new int[edges.length][];
            newEdgeVectors = new Vector3f[edges.length];
            newEdgeLengths = new float[edges.length];
            newMeanEdgeVectors = new Vector3f[edges.length];
            newMeanEdgeLengths = new float[edges.length];
            newValidEdges = new boolean[edges.length];
            newEdgesFound = new boolean[edges.length];
            newEdgeCliques = new Clique[edges.length];
            int newEdgeIndex = edgeCount;
            System.arraycopy(edges, 0, newEdges, 0, edges.length);
            System.arraycopy(validEdges, 0, newValidEdges, 0, edgeCount);
            System.arraycopy(edgesFound, 0, newEdgesFound, 0, edgeCount);
            System.arraycopy(edgeVectors, 0, newEdgeVectors, 0, edgeCount);
            System.arraycopy(edgeLengths, 0, newEdgeLengths, 0, edgeCount);
            System.arraycopy(meanEdgeVectors, 0, newMeanEdgeVectors, 0, edgeCount);
            System.arraycopy(meanEdgeLengths, 0, newMeanEdgeLengths, 0, edgeCount);
            System.arraycopy(edgeToFaceIndices, 0, newEtoF, 0, edgeCount);
            System.arraycopy(cliques[1], 0, newEdgeCliques, 0, edgeCount);
            // New slots start invalid and unfound, with zero vectors, a two-entry face list and
            // their own edge clique.
            for (int i = edgeCount; i < 2 * edgeCount; i++)
            {
                newEtoF[i] = new int[2];
                newEdgeVectors[i] = new Vector3f();
                newMeanEdgeVectors[i] = new Vector3f();
                newEdgesFound[i] = false;
                newValidEdges[i] = false;
                newEdgeCliques[i] = new Clique(cliques[1][0].mrf, cliques[1][0].clique_i, 1, i);
            }
            edgeCount *= 2;
            edges = newEdges;
            edgeToFaceIndices = newEtoF;
            validEdges = newValidEdges;
            edgesFound = newEdgesFound;
            edgeVectors = newEdgeVectors;
            edgeLengths = newEdgeLengths;
            meanEdgeVectors = newMeanEdgeVectors;
            meanEdgeLengths = newMeanEdgeLengths;
            cliques[1] = newEdgeCliques;
            // finish construction of new edge
            enableEdge(newEdgeIndex);
            enableClique(cliques[1][newEdgeIndex]);
            cliques[1][newEdgeIndex].addSite(sites[a]);
            cliques[1][newEdgeIndex].addSite(sites[b]);
            edges[2 * newEdgeIndex] = a;
            edges[2 * newEdgeIndex + 1] = b;
            // findEdgeVector also sets negateEdge at sites that list this edge, but no site lists
            // it yet; addEdgeToSite computes that flag itself when callers attach the edge.
            findEdgeGeometry(newEdgeIndex);
            findMeanEdgeGeometry(newEdgeIndex);
            edgesFound[newEdgeIndex] = true;
            return newEdgeIndex;
        }
        else // find unused edge and use that
        {
            // The reuse branch takes the first invalid slot; its clique is emptied because it may
            // still hold the sites of the removed edge.
            for (int i = 0; i < edgeCount; i++)
            {
                if (!validEdges[i])
                {
                    enableEdge(i); // now remove old clique sites
                    cliques[1][i].removeAllSites();
                    enableClique(cliques[1][i]);
                    cliques[1][i].addSite(sites[a]);
                    cliques[1][i].addSite(sites[b]);
                    edges[2 * i] = a;
                    edges[2 * i + 1] = b;
                    findEdgeGeometry(i);
                    findMeanEdgeGeometry(i);
                    edgesFound[i] = true;
                    return i;
                }
            }
        }
        System.out.println("error making new edge");
        return -1;
    }



    // add a new face


    public int addNewFace(int[] face)
    {
        // Stores the three corner indices in a face slot, points all three corners' normal indices
        // at that face's own normal, and returns the slot. faceToEdgeIndices, edgeToFaceIndices,
        // site face lists and geometry are left to the caller.
        int[] newFaces;
        int[][] newFtoE;
        float[] newFaceNormalsFloats,
                newTwiceFaceAreas,
                newMeanTwiceFaceAreas;
        Vector3f[] newFaceNormals,
                newWeightedFaceNormals,
                newMeanFaceNormals,
                newMeanWeightedFaceNormals;
        int[] newFaceNormalIndices;
        boolean[] newFaceNormalsFound,
                newValidFaces;
        // validFaceCount equals faceCount only when no slot is free. In that case all per-face
        // arrays double, and the new face takes the old faceCount slot, which equals
        // validFaceCount here.
        if (validFaceCount == faceCount) // need to grow arrays keyed to faces
        {
            newFaces = new int[2 * coordinateIndices.length];
            newFtoE = new int[2 * faceCount][];
            newFaceNormalsFloats = new float[6 * faceCount];
            newFaceNormals = new Vector3f[2 * faceCount];
            newTwiceFaceAreas = new float[2 * faceCount];
            newWeightedFaceNormals = new Vector3f[2 * faceCount];
            newMeanFaceNormals = new Vector3f[2 * faceCount];
            newMeanTwiceFaceAreas = new float[2 * faceCount];
            newMeanWeightedFaceNormals = new Vector3f[2 * faceCount];
            newFaceNormalIndices = new int[2 * vertsPerFace * faceCount];
            newFaceNormalsFound = new boolean[2 * faceCount];
            newValidFaces = new boolean[2 * faceCount];
            int newFaceIndex = validFaceCount;
            System.arraycopy(coordinateIndices, 0, newFaces, 0, coordinateIndices.length);
            System.arraycopy(faceToEdgeIndices, 0, newFtoE, 0, faceCount);
            System.arraycopy(faceNormals, 0, newFaceNormals, 0, faceCount);
            System.arraycopy(faceNormalsFloats, 0, newFaceNormalsFloats, 0, vertsPerFace * faceCount);
            System.arraycopy(twiceFaceAreas, 0, newTwiceFaceAreas, 0, faceCount);
            System.arraycopy(weightedFaceNormals, 0, newWeightedFaceNormals, 0, faceCount);
            System.arraycopy(meanFaceNormals, 0, newMeanFaceNormals, 0, faceCount);
            System.arraycopy(meanTwiceFaceAreas, 0, newMeanTwiceFaceAreas, 0, faceCount);
            System.arraycopy(meanWeightedFaceNormals, 0, newMeanWeightedFaceNormals, 0, faceCount);
            System.arraycopy(faceNormalIndices, 0, newFaceNormalIndices, 0, vertsPerFace * faceCount);
            System.arraycopy(faceNormalsFound, 0, newFaceNormalsFound, 0, faceCount);
            System.arraycopy(validFaces, 0, newValidFaces, 0, faceCount);
            // New slots get a three-entry edge list and zero vectors, and start invalid with no
            // normal found.
            for (int i = faceCount; i < 2 * faceCount; i++)
            {
                newFtoE[i] = new int[3];
                newFaceNormals[i] = new Vector3f();
                newWeightedFaceNormals[i] = new Vector3f();
                newMeanFaceNormals[i] = new Vector3f();
                newMeanWeightedFaceNormals[i] = new Vector3f();
                newFaceNormalsFound[i] = false;
                newValidFaces[i] = false;
            }
            coordinateIndices = newFaces;
            faceToEdgeIndices = newFtoE;
            faceNormals = newFaceNormals;
            faceNormalsFloats = newFaceNormalsFloats;
            twiceFaceAreas = newTwiceFaceAreas;
            weightedFaceNormals = newWeightedFaceNormals;
            meanFaceNormals = newMeanFaceNormals;
            meanTwiceFaceAreas = newMeanTwiceFaceAreas;
            meanWeightedFaceNormals = newMeanWeightedFaceNormals;
            faceNormalIndices = newFaceNormalIndices;
            faceNormalsFound = newFaceNormalsFound;
            validFaces = newValidFaces;
            faceCount *= 2;
            enableFace(newFaceIndex, face);
            for (int i = 0; i < vertsPerFace; i++)
            { faceNormalIndices[vertsPerFace * newFaceIndex + i] = newFaceIndex; }
            return newFaceIndex;
        }
        else //find a spare vacant face record
        {
            // Otherwise the first invalid slot is reused; callers overwrite its stale edge list.
            for (int i = 0; i < faceCount; i++)
            {
                if (!validFaces[i])
                {
                    enableFace(i, face);
                    for (int j = 0; j < vertsPerFace; j++)
                    { faceNormalIndices[vertsPerFace * i + j] = i; }
                    return i;
                }
            }
        }
        System.out.println("error making new face");
        return -1;
    }


    // select a site


    public void selectSite(Site site)
    {
        // Colors the site with the complement of the shape color, 1 minus each component; for
        // example, shape (0.8, 0.6, 0.2) gives (0.2, 0.4, 0.8).
        colors[vertsPerFace * site.vertJ] = 1.0f - shapeColor.x;
        colors[vertsPerFace * site.vertJ + 1] = 1.0f - shapeColor.y;
        colors[vertsPerFace * site.vertJ + 2] = 1.0f - shapeColor.z;
        site.select();
    }



    // disable a face



    public void disableFace(int face)
    {
        // The slot stays allocated and its corners are zeroed. Zero is also a valid site index, so
        // only validFaces marks the face as gone, and calling this twice on one face lowers the
        // count twice.
        validFaces[face] = false;
        validFaceCount--;
        replaceIntByIndex(coordinateIndices, face * vertsPerFace, 0, vertsPerFace);
    }



    // enable a face


    public void enableFace(int face, int[] faceCoordinateIndices)
    {
        // Copies exactly vertsPerFace entries from the argument into the face's slot.
        validFaces[face] = true;
        validFaceCount++;
        System.arraycopy(faceCoordinateIndices, 0, coordinateIndices, face * vertsPerFace, vertsPerFace);
    }



    // disable an edge



    public void disableEdge(int edge)
    {
        // Same rule as for faces: both endpoints become 0, and validEdges is the only record that
        // the edge is gone.
        validEdges[edge] = false;
        validEdgeCount--;
        replaceIntByIndex(edges, edge * 2, 0, 2);
    }



    // enable an edge


    public void enableEdge(int edge)
    {
        // Only the flag and the count change; the caller must write endpoints and geometry, as
        // addNewEdge does.
        validEdges[edge] = true;
        validEdgeCount++;
    }



    // disable a site


    public void disableSite(Site site)
    {
        // Deactivates and deselects the site; its arrays and neighbor lists are left as they are.
        site.deactivate();
        site.deselect();
        validSiteCount--;
    }



    // enable a site


    public void enableSite(Site site)
    {
        // Counterpart of disableSite; calling it on an already active site still raises
        // validSiteCount.
        site.activate();
        validSiteCount++;
    }



    // disable a clique


    public void disableClique(Clique clique)
    {
        // Deselects before deactivating; the clique's sites are kept, which is why the reuse paths
        // call removeAllSites.
        clique.setSelected(false);
        clique.setActive(false);
    }



    // enable a clique


    public void enableClique(Clique clique)
    { clique.setActive(true); }



    // update face normal floats


    public void updateFaceNormalsFloats(int nInd)
    {
        // Writes face nInd's unit normal into its three-float slot, with the post-increment
        // stepping through the slot; for example, face 4 fills entries 12, 13 and 14.
        int scaledNind = vertsPerFace * nInd;
        faceNormalsFloats[scaledNind++] = faceNormals[nInd].x;
        faceNormalsFloats[scaledNind++] = faceNormals[nInd].y;
        faceNormalsFloats[scaledNind] = faceNormals[nInd].z;
    }



    // create valid geometry index arrays


    public void createValidGeometryIndexArrays() //respects smooth/non-smooth surface normal choice
    {
        // Rebuilds the compact index arrays from scratch, keeping valid faces in slot order; shift
        // counts the invalid slots seen so far. Example: if face 0 is valid, face 1 invalid and
        // face 2 valid, face 2's corners land at offsets 3 to 5.
        validCoordinateIndices = new int[validFaceCount * vertsPerFace];
        validFaceNormalIndices = new int[validFaceCount * vertsPerFace];
        int shift = 0;
        for (int i = 0; i < faceCount; i++)
        {
            if (validFaces[i])
            {
                // In smooth mode, each corner's normal index equals its coordinate index, which
                // selects that site's normal in smoothNormalsFloats; otherwise each corner uses
                // its face's own normal.
                if (smoothSurface)
                { System.arraycopy(coordinateIndices, i * vertsPerFace, validFaceNormalIndices, vertsPerFace * (i - shift), vertsPerFace); }
                else
                { System.arraycopy(faceNormalIndices, i * vertsPerFace, validFaceNormalIndices, vertsPerFace * (i - shift), vertsPerFace); }
                System.arraycopy(coordinateIndices, i * vertsPerFace, validCoordinateIndices, vertsPerFace * (i - shift), vertsPerFace);
            }
            else
            { shift++; }
        }
    }



    // set shape color reference


    public void setShapeColorRef(Color3f color)// for appearance changes
    {
        // Keeps a reference to color, then rewrites selectedColor in place as white minus the
        // shape color (scaleAdd computes -1 * selected + white); for example, (0.8, 0.6, 0.2)
        // gives (0.2, 0.4, 0.8). Any other holder of that selectedColor object sees the change.
        shapeColor = color;
        selectedColor.set(shapeColor);
        selectedColor.scaleAdd(-1.0f, new Color3f(1.0f, 1.0f, 1.0f));//translate to white origin
    }



    // set all found values


    public void setAllFoundValues(boolean b)
    {
        // Marks every edge and face cache entry as current (true) or stale (false);
        // estimateAllSiteGeometry and estimateAllSiteMeanGeometry pass true when they finish.
        Arrays.fill(edgesFound, b);
        Arrays.fill(faceNormalsFound, b);
    }



    // face normal floats refeference


    public float[] getFaceNormalsRefFloat() // aliased to face normal data
    { return faceNormalsFloats; }



    // smooth normal floats reference

    public float[] getSmoothNormalsRefFloat()
    { return smoothNormalsFloats; }



    // coordinate floats refeference


    public float[] getCoordRefFloat()// aliased to coordinate data
    { return coordsFloats; }



    // color floats reference


    public float[] getColorRefFloat()
    { return colors; }



    // get face normal indices


    public int[] getFaceNormalIndices()// aliased to valid face normal indices
    { return validFaceNormalIndices; }



    // get coordinate indices


    public int[] getCoordinateIndices()// aliased to valid site cloud vertex indices
    { return validCoordinateIndices; }



    // get valid face count


    public int getValidFaceCount()
    { return validFaceCount; }



    // get sites



    public Site[] getSites()
    { return sites; } // aliased



    // set smooth surface


    public void setSmoothSurface(boolean smooth)
    {
        // The compact index arrays are rebuilt right away, because the normal indices they hold
        // depend on this flag; smoothNormalsFloats is not refilled here.
        smoothSurface = smooth;
        createValidGeometryIndexArrays();
    }



    // initialize found values


    public void initFoundValues() // initializes values
    {
        // Replaces both cache flag arrays with new all-false arrays sized from the current edges
        // and faceNormals arrays.
        edgesFound = new boolean[edges.length];
        faceNormalsFound = new boolean[faceNormals.length];
    }



    // initialize valid values


    public void initValidValues()
    {
        // Replaces both validity arrays with new all-false arrays sized from the current edges and
        // faceNormals arrays.
        validEdges = new boolean[edges.length];
        validFaces = new boolean[faceNormals.length];
    }



    // initialize


    public void initialize()// for sites
    {
        // Allocates per-site coordinate, mean and color storage for vertexCount sites, then fills
        // it; sites must already be set.
        colors = new float[vertsPerFace * vertexCount];
        coordinates = new Point3f[vertexCount];
        meanCoordinates = new Point3f[vertexCount];
        coordsFloats = new float[vertsPerFace * vertexCount];
        initCoords();
        initMeanCoords();
    }



    // initialize coordinates

    public void initCoords()// for sites: references, copies, colors
    {
        Color3f currColor;
        // The muted color lies halfway from the selected color to white; for example, selected
        // (0.2, 0.4, 0.8) gives (0.6, 0.7, 0.9). It is computed once before the loop.
        Color3f mutedColor = new Color3f(selectedColor);
        mutedColor.interpolate(new Color3f(1.0f, 1.0f, 1.0f), 0.5f);
        for (int i = 0; i < vertexCount; i++)
        {
            coordinates[i] = sites[i].getF(); // get reference NOT copy
            coordsFloats[vertsPerFace * i] = coordinates[i].x;// vertsPerFace is 3
            coordsFloats[vertsPerFace * i + 1] = coordinates[i].y;
            coordsFloats[vertsPerFace * i + 2] = coordinates[i].z;
            // Selected sites get the selected or the muted color, depending on
            // Sculptor.siteDecimation; unselected slots, inactive ones included, get the shape
            // color.
            if (sites[i].selected)
            {
                if (sites[i].vertJ % Sculptor.siteDecimation != 0) // sites skipped by decimation are shown muted
                { currColor = mutedColor; }
                else
                { currColor = selectedColor; }
            }
            else
            { currColor = shapeColor; }
            colors[vertsPerFace * i] = currColor.x;
            colors[vertsPerFace * i + 1] = currColor.y;
            colors[vertsPerFace * i + 2] = currColor.z;
        }
    }



    // initialize a single site's coordinates


    public void initCoords(int i) // for each site: references, copies, colors
    {
        // Single-site counterpart of initCoords; unlike the loop form, it builds the muted color
        // only when a muted site needs it.
        Color3f currColor;
        Color3f mutedColor = new Color3f(selectedColor);
        coordinates[i] = sites[i].getF(); // get reference NOT copy
        coordsFloats[vertsPerFace * i] = coordinates[i].x;// vertsPerFace is 3
        coordsFloats[vertsPerFace * i + 1] = coordinates[i].y;
        coordsFloats[vertsPerFace * i + 2] = coordinates[i].z;
        if (sites[i].selected)
        {
            if (sites[i].vertJ % Sculptor.siteDecimation != 0) // sites skipped by decimation are shown muted
            {
                mutedColor.interpolate(new Color3f(1.0f, 1.0f, 1.0f), 0.5f);
                currColor = mutedColor;
            }
            else
            { currColor = selectedColor; }
        }
        else
        { currColor = shapeColor; }
        colors[vertsPerFace * i] = currColor.x;
        colors[vertsPerFace * i + 1] = currColor.y;
        colors[vertsPerFace * i + 2] = currColor.z;

    }



    // initialize mean coordinates


    public void initMeanCoords()
    {
        // Makes every meanCoordinates entry, active or not, alias its site's mean object.
        for (int i = 0; i < vertexCount; i++)
        { meanCoordinates[i] = sites[i].getMean(); } // get reference NOT copy
    }



    // get neighbors


    public void getNeighbors()// form neighborhood based on refs to site cloud vertices w/ side effect: set site neighborhood with refs to sites as well
    {
        // Builds each site's neighbor and face lists from the triangle corner indices. The
        // neighbor lists come out symmetric, because every corner adds both other corners of its
        // face.
        int i, j;
        Vector[] siteFaces; // face indices
        Vector[] siteNeighbors;
        siteFaces = new Vector[sites.length];
        siteNeighbors = new Vector[sites.length];
        for (i = 0; i < sites.length; i++)
        {
            siteNeighbors[i] = new Vector();
            siteFaces[i] = new Vector();
        }
        // Steps three entries at a time, one face per pass; corners (j+1)%3 and (j+2)%3 are the
        // other two. Example: face (4, 9, 2) gives site 9 the neighbors 2 and 4.
        for (i = 0; i < coordinateIndices.length; i += 3)  // faces
        {
            for (j = 0; j < vertsPerFace; j++)            // site/face
            {
                // The contains check stops a neighbor shared by two faces from being listed twice,
                // so neighbors appear in the order in which they are first met.
                if ((!siteNeighbors[coordinateIndices[i + j]].contains(sites[coordinateIndices[i + (j + 1) % 3]])))
                { siteNeighbors[coordinateIndices[i + j]].add(sites[coordinateIndices[i + (j + 1) % 3]]); }
                if ((!siteNeighbors[coordinateIndices[i + j]].contains(sites[coordinateIndices[i + (j + 2) % 3]])))
                { siteNeighbors[coordinateIndices[i + j]].add(sites[coordinateIndices[i + (j + 2) % 3]]); }
                // Face numbers are added without a duplicate check; a face reaches each of its
                // corners once.
                siteFaces[coordinateIndices[i + j]].add(new Integer((i / 3)));
            }
            // Prints progress as a percentage after every face.
            System.out.println("SiteConnectivity: finding neighbors:" + (int) (100.0f * i / coordinateIndices.length));

        }
        for (i = 0; i < sites.length; i++)
        {
            sites[i].setNeighbors((Site[]) siteNeighbors[i].toArray(new Site[0]));
            sites[i].setFaceIndices((Integer[]) siteFaces[i].toArray(new Integer[0]));
            System.out.println("SiteConnectivity: setting neighbors:" + (int) (100.0f * i / sites.length));
        }
    }



    // find edges


    private void findEdges() // form edge --> site list based on site neighborhoods
    {
        // Gives each unordered neighbor pair one edge record, and gives each site an edgeIndices
        // array aligned one to one with its neighbor list N; getNeighbors must have run first.
        int v1, v2, numEdges;
        int ke; // site edge index/ iterator
        int j, k;// site iterator
        Integer[] foundEdgesArray = new Integer[0]; // flat array of site indices per edge
        Integer[] siteEdgesArray = new Integer[0];
        boolean newEdge = true;
        Vector foundEdges = new Vector(); // array with edges flattened into pairs of site indices
        Vector siteEdges = new Vector();
        for (j = 0; j < sites.length; j++)  // sites
        {
            // Only pairs recorded before this site are searched; pairs added at this site involve
            // distinct neighbors, so they cannot repeat one another.
            numEdges = foundEdges.size();
            siteEdges.removeAllElements();// clear before appending
            for (k = 0; k < sites[j].neighborCount; k++)   // site neighbors
            {
                newEdge = true;
                // Linear search over the stored pairs, stepping by 2; the whole pass is quadratic
                // in the number of edges.
                for (ke = 0; ke < numEdges; ke += 2)   // step by 2 to check/append new element
                {
                    v1 = ((Integer) foundEdges.elementAt(ke)).intValue();
                    v2 = ((Integer) foundEdges.elementAt(ke + 1)).intValue();
                    if (((v1 == sites[j].vertJ) && (v2 == sites[j].N[k].vertJ)) ||
                            ((v2 == sites[j].vertJ) && (v1 == sites[j].N[k].vertJ)))
                    { // edge exists
                        siteEdges.add(new Integer(ke));
                        newEdge = false;
                        break;
                    }
                }
                // An edge is created by whichever of its two sites is visited first. Because
                // neighbor lists are symmetric, that is the lower index, so initially every edge
                // stores its smaller site index first.
                if (newEdge)
                {
                    foundEdges.add(new Integer(j));
                    foundEdges.add(new Integer(sites[j].N[k].vertJ));
                    siteEdges.add(new Integer(foundEdges.size() - 2));
                }
            }
            sites[j].edgeIndices = new int[siteEdges.size()];    //1 to 1 mapping of sites w/ N to edges arrays
            // negateEdge is only sized here; findEdgeVectors fills it.
            sites[j].negateEdge = new boolean[siteEdges.size()];
            siteEdgesArray = (Integer[]) siteEdges.toArray(siteEdgesArray);
            // Stored positions are flat offsets, so halving gives the edge number; for example,
            // offset 14 is edge 7.
            for (ke = 0; ke < siteEdges.size(); ke++) // store current site edges
            { sites[j].edgeIndices[ke] = siteEdgesArray[ke].intValue() / 2; }//convert to index not 2 * index
        }
        edges = new int[foundEdges.size()];
        foundEdgesArray = (Integer[]) foundEdges.toArray(foundEdgesArray);
        for (j = 0; j < foundEdges.size(); j++)
        { edges[j] = foundEdgesArray[j].intValue(); }
        // Every site and edge starts valid; the caller sets validFaceCount.
        edgeCount = edges.length / 2;
        validEdgeCount = edgeCount;
        validSiteCount = sites.length; //all as default
        System.out.println("SiteConnectivity: FoundEdges.");

    }



    // find edge vectors


    public void findEdgeVectors()    // find all edge vectors w/ directions, set site edge negate direction info
    {
        // Recomputes each valid edge vector as first endpoint minus second. Then, for every active
        // site, it records in negateEdge whether the site is the second endpoint of each of its
        // edges.
        int i, j; // edge iterator, neighbor index iterator
        // i walks the flat edges array by twos, and i >> 1 is the edge number; for example, i = 6
        // is edge 3, joining edges[6] and edges[7].
        for (i = 0; i < (edgeCount << 1); i += 2)
        {
            if (validEdges[i >> 1])
            { edgeVectors[i >> 1].sub(coordinates[edges[i]], coordinates[edges[i + 1]]);}
        }
        for (i = 0; i < vertexCount; i++)
        {
            if (sites[i].active)
            {
                // For a flagged edge, the stored vector points away from the site, so negating
                // flagged vectors gives every edge a vector pointing toward the site. This needs
                // edgeIndices aligned with N and at least neighborCount entries long.
                for (j = 0; j < sites[i].neighborCount; j++)
                { sites[i].negateEdge[j] = (edges[2 * sites[i].edgeIndices[j]] != sites[i].vertJ); }
            }
        }
    }



    // find mean edge vectors


    public void findMeanEdgeVectors()    // find all mean edge vectors w/ directions
    {
        // Mean-position counterpart of the edge vector pass; it leaves negateEdge alone, since
        // that depends only on endpoint order.
        int i; // edge iterator
        for (i = 0; i < (edgeCount << 1); i += 2)
        {
            if (validEdges[i >> 1])
            { meanEdgeVectors[i >> 1].sub(meanCoordinates[edges[i]], meanCoordinates[edges[i + 1]]); }
        }
    }



    // find edge vector


    public void findEdgeVector(int edge)    // find edge vector and set site edge negate direction info
    {
        // Single-edge counterpart: skips invalid edges and recomputes the vector. Then, at each
        // endpoint, it finds this edge in the site's list and sets negateEdge true only at the
        // second endpoint.
        int i, j, twiceE;
        if (!validEdges[edge])
        { return; }
        twiceE = 2 * edge;
        edgeVectors[edge].sub(coordinates[edges[twiceE]], coordinates[edges[twiceE + 1]]);
        for (i = 0; i < 2; i++)
        {
            for (j = 0; j < sites[edges[twiceE + i]].edgeIndices.length; j++)
            {
                if (sites[edges[twiceE + i]].edgeIndices[j] == edge)
                {
                    sites[edges[twiceE + i]].negateEdge[j] = (i == 1);
                    break;
                }
            }
        }
    }



    // find mean edge vector


    public void findMeanEdgeVector(int edge)    // find mean edge vector
    {
        // Unlike findEdgeVector, this does not check validEdges.
        int twiceE;
        twiceE = 2 * edge;
        meanEdgeVectors[edge].sub(meanCoordinates[edges[twiceE]], meanCoordinates[edges[twiceE + 1]]);
    }



    // find edge lengths


    public void findEdgeLengths()
    {
        // Lengths are read from the edge vectors, so findEdgeVectors must run first; invalid slots
        // keep their old values.
        for (int i = 0; i < edgeCount; i++)
        {
            if (validEdges[i])
            { edgeLengths[i] = edgeVectors[i].length();}
        }
    }



    // find mean edge lengths


    public void findMeanEdgeLengths()
    {
        // Reads the mean edge vectors, so findMeanEdgeVectors must run first; invalid slots keep
        // their old values.
        for (int i = 0; i < edgeCount; i++)
        {
            if (validEdges[i])
            { meanEdgeLengths[i] = meanEdgeVectors[i].length();}
        }
    }



    // find an edge length


    public void findEdgeLength(int edge)
    { edgeLengths[edge] = edgeVectors[edge].length(); }


    // find an edge mean length

    public void findMeanEdgeLength(int edge)
    {
        int twiceE = edge * 2;
        // Must follow findMeanEdgeVector for the same edge.
        meanEdgeLengths[edge] = meanEdgeVectors[edge].length();
    }


    // find all face normal vectors + areas



    public void findFaceNormalVectorsAndAreas()
    { // normal = (P1-P0)x(P2-P1), area= ||normal||/2;  implicity check directional face vector against p0
        // Builds each valid face's normal from its edges 0 and 2, which both touch corner 0. dir1
        // and dir2 tell whether corner 0 is the first endpoint of each edge: where it is, that
        // edge vector is corner 0 minus the other corner, and the reverse where it is not.
        boolean dir1, dir2;
        int i;
        for (i = 0; i < faceCount; i++) // find face normals and areas for facet
        {
            if (validFaces[i])
            {
                dir1 = coordinateIndices[vertsPerFace * i] == edges[(faceToEdgeIndices[i][0] << 1)];
                dir2 = coordinateIndices[vertsPerFace * i] == edges[(faceToEdgeIndices[i][2] << 1)];
                // If both or neither edges are reversed, the cross product equals (P1-P0)x(P2-P0);
                // if exactly one is, the sign is wrong and gets flipped. Example: P0 (0,0,0), P1
                // (1,0,0), P2 (0,1,0) gives (0,0,1), with twice-area 1.
                weightedFaceNormals[i].cross(edgeVectors[faceToEdgeIndices[i][0]],
                        edgeVectors[faceToEdgeIndices[i][2]]);
                if (dir1 ^ dir2)
                { weightedFaceNormals[i].negate(); }
                twiceFaceAreas[i] = weightedFaceNormals[i].length();
                // Dividing by the length gives the unit normal; a zero-area face gives a factor of
                // 1/0, so its normal is not finite.
                faceNormals[i].scale(1.0f / twiceFaceAreas[i], weightedFaceNormals[i]);
                // Keeps the flat float copy in step with the vector.
                updateFaceNormalsFloats(i);
            }
        }
    }



    // find all face mean normal vectors + areas



    public void findFaceMeanNormalVectorsAndAreas()
    { // normal = (P1-P0)x(P2-P1), area= ||normal||/2;  implicity check directional face vector against p0
        // Same orientation rule as findFaceNormalVectorsAndAreas, applied to mean edge vectors; no
        // flat float copy is made for mean normals.
        boolean dir1, dir2;
        int i;
        for (i = 0; i < faceCount; i++) // find face normals and areas for facet
        {
            if (validFaces[i])
            {
                dir1 = coordinateIndices[vertsPerFace * i] == edges[(faceToEdgeIndices[i][0] << 1)];
                dir2 = coordinateIndices[vertsPerFace * i] == edges[(faceToEdgeIndices[i][2] << 1)];
                meanWeightedFaceNormals[i].cross(meanEdgeVectors[faceToEdgeIndices[i][0]],
                        meanEdgeVectors[faceToEdgeIndices[i][2]]);
                if (dir1 ^ dir2)
                { meanWeightedFaceNormals[i].negate(); }
                meanTwiceFaceAreas[i] = meanWeightedFaceNormals[i].length();
                meanFaceNormals[i].scale(1.0f / meanTwiceFaceAreas[i], meanWeightedFaceNormals[i]);
            }
        }
    }



    // find face normal vector and area


    public void findFaceNormalVectorAndArea(int face)
    { // normal = (P1-P0)x(P2-P1), area= ||normal||/2
        // Single-face form of the normal pass. It needs current vectors for the face's edges 0 and
        // 2, and it skips invalid faces without a message.
        boolean dir1, dir2; // to determine direction of vectors relative to triangle order of points
        if (!validFaces[face])
        { return; }
        dir1 = coordinateIndices[vertsPerFace * face] == edges[(faceToEdgeIndices[face][0] << 1)];
        dir2 = coordinateIndices[vertsPerFace * face] == edges[(faceToEdgeIndices[face][2] << 1)];
        weightedFaceNormals[face].cross(edgeVectors[faceToEdgeIndices[face][0]],
                edgeVectors[faceToEdgeIndices[face][2]]);
        if (dir1 ^ dir2)
        { weightedFaceNormals[face].negate(); }
        twiceFaceAreas[face] = weightedFaceNormals[face].length();
        faceNormals[face].scale(1.0f / twiceFaceAreas[face], weightedFaceNormals[face]);
        updateFaceNormalsFloats(face);
    }



    // find face mean normal vector and area


    public void findFaceMeanNormalVectorAndArea(int face)
    { // normal = (P1-P0)x(P2-P1), area= ||normal||/2
        // Single-face form of the mean normal pass; for an invalid face, it prints a warning
        // before returning.
        boolean dir1, dir2; // to determine direction of vectors relative to triangle order of points
        if (!validFaces[face])
        {
            System.out.println("Warning: face not valid for normal calculation");
            return;
        }
        dir1 = coordinateIndices[vertsPerFace * face] == edges[(faceToEdgeIndices[face][0] << 1)];
        dir2 = coordinateIndices[vertsPerFace * face] == edges[(faceToEdgeIndices[face][2] << 1)];
        meanWeightedFaceNormals[face]
                .cross(meanEdgeVectors[faceToEdgeIndices[face][0]], meanEdgeVectors[faceToEdgeIndices[face][2]]);
        if (dir1 ^ dir2)
        { meanWeightedFaceNormals[face].negate(); }
        meanTwiceFaceAreas[face] = meanWeightedFaceNormals[face].length();
        meanFaceNormals[face].scale(1.0f / meanTwiceFaceAreas[face], meanWeightedFaceNormals[face]);
    }



    // edge equals


    public boolean edgeEquals(int j, int v1, int v2)
    {//  takes edge index, site indices

        // Undirected test: true when edge j joins v1 and v2 in either order. Example: an edge
        // stored as (3, 8) matches (8, 3).
        if ((edges[j << 1] == v1) && (edges[(j << 1) + 1] == v2))
        { return true; }
        if ((edges[(j << 1) + 1] == v1) && (edges[j << 1] == v2))
        { return true; }
        return false;
    }



    // find all site normal vectors


    public void findAllSiteNormalVectors()
    {
        // For each active site, sums its faces' twice-areas into twiceAreaSum and sums their
        // unnormalized normals. Since each of those vectors has length twice the face area, the
        // normalized sum is an area-weighted average. Example: (0,0,2) plus (1,0,0) gives (1,0,2),
        // about (0.447, 0, 0.894).
        Vector3f siteN = new Vector3f();
        for (int i = 0; i < vertexCount; i++)//for all sites
        {
            if (sites[i].active)
            {
                sites[i].twiceAreaSum = 0.0f;
                // siteN is reused across sites, so it is cleared each time, and setNormal is
                // handed the same vector object for every site.
                siteN.set(0.0f, 0.0f, 0.0f);
                // compute total faces area around this site
                for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
                { sites[i].twiceAreaSum += (twiceFaceAreas[sites[i].faceIndices[j]]); }// summed triangle areas
                for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
                { siteN.add(weightedFaceNormals[sites[i].faceIndices[j]]); } // summed triangle normals * areas,
                siteN.normalize();
                sites[i].setNormal(siteN);
            }
        }
    }



    // find a site normal vectors


    public void findSiteNormalVector(int i)
    {
        // Single-site counterpart that writes straight into the site's normal field; it reads the
        // face arrays, so those faces must be current.
        if (!sites[i].active)
        {
            System.out.println("SiteConnectivity::findSiteNormalVector():warning site inactive");
            return;
        }
        sites[i].twiceAreaSum = 0.0f;
        sites[i].normal.set(0.0f, 0.0f, 0.0f);
        // compute total faces area around this site
        for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
        { sites[i].twiceAreaSum += (twiceFaceAreas[sites[i].faceIndices[j]]); }
        for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
        { sites[i].normal.add(weightedFaceNormals[sites[i].faceIndices[j]]); }
        sites[i].normal.normalize();
    }



    // find all site mean normal vectors


    public void findAllSiteMeanNormalVectors()
    {
        // Mean-position counterpart of findAllSiteNormalVectors; the area sum is computed locally
        // and not stored on the site.
        Vector3f siteN = new Vector3f();
        float twiceAreaSum = 0.0f;
        for (int i = 0; i < vertexCount; i++)//for all sites
        {
            if (sites[i].active)
            {
                twiceAreaSum = 0.0f;
                siteN.set(0.0f, 0.0f, 0.0f);
                // compute total faces area around this site
                for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
                { twiceAreaSum += meanTwiceFaceAreas[sites[i].faceIndices[j]]; }
                for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
                { siteN.add(meanWeightedFaceNormals[sites[i].faceIndices[j]]); }
                siteN.normalize();
                sites[i].setMeanNormal(siteN);
            }
        }
    }



    // find a site mean normal vector


    public void findSiteMeanNormalVector(int i)
    {
        // Single-site mean counterpart; it passes a fresh vector to setMeanNormal on each call.
        Vector3f siteN = new Vector3f();
        float twiceAreaSum = 0.0f;
        if (!sites[i].active)
        {
            System.out.println("warning: site inactive");
            return;
        }
        twiceAreaSum = 0.0f;
        siteN.set(0.0f, 0.0f, 0.0f);
        for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
        { twiceAreaSum += (meanTwiceFaceAreas[sites[i].faceIndices[j]]); }//summed triangle areas
        for (int j = 0; j < sites[i].faceIndices.length; j++)//for all faces
        { siteN.add(meanWeightedFaceNormals[sites[i].faceIndices[j]]); }// summed triangle normals weighted w/ surface area
        siteN.normalize();
        sites[i].setMeanNormal(siteN);
    }



    // estimate all site geometry


    public void estimateAllSiteGeometry()
    {
        // Full recompute in dependency order: coordinate copies, edge vectors, lengths, face
        // normals and areas, site normals, the optional smooth-normal floats, then deviations.
        // Each of the earlier steps reads what the step before it wrote.
        initCoords(); // references, copies
        findEdgeVectors();
        findEdgeLengths();
        findFaceNormalVectorsAndAreas();
        findAllSiteNormalVectors();
        if (smoothSurface)
        {
            // The buffer is reallocated when it is null or when the site capacity has changed,
            // with one x,y,z per site slot; inactive slots keep whatever they held.
            if ((smoothNormalsFloats == null) || (smoothNormalsFloats.length != coordsFloats.length))
            { smoothNormalsFloats = new float[coordsFloats.length]; }
            for (int i = 0; i < smoothNormalsFloats.length / 3; i++)
            {
                if (sites[i].active)
                {
                    smoothNormalsFloats[3 * i] = sites[i].normal.x;
                    smoothNormalsFloats[3 * i + 1] = sites[i].normal.y;
                    smoothNormalsFloats[3 * i + 2] = sites[i].normal.z;
                }
            }
        }
        for (int i = 0; i < vertexCount; i++)
        {
            if (sites[i].active)
            { sites[i].calculateDeviation();}
        }
        // All caches are marked current, so later per-site updates skip untouched edges and faces.
        setAllFoundValues(true);
    }



    // estimate all site mean geometry


    public void estimateAllSiteMeanGeometry()
    {
        // Mean-position counterpart; it produces no deviations and no flat float copies.
        initMeanCoords(); // references
        findMeanEdgeVectors();
        findMeanEdgeLengths();
        findFaceMeanNormalVectorsAndAreas();
        findAllSiteMeanNormalVectors();
        setAllFoundValues(true);
    }



    // find an edge geometry


    public void findEdgeGeometry(int j)
    {
        // Vector before length, then the cache flag is set; mean edge data is handled separately
        // by findMeanEdgeGeometry.
        findEdgeVector(j);
        findEdgeLength(j);
        edgesFound[j] = true;
    }



    // find an edge mean geometry


    public void findMeanEdgeGeometry(int j)
    {
        // Mean counterpart of findEdgeGeometry; it does not touch edgesFound.
        findMeanEdgeVector(j);
        findMeanEdgeLength(j);
    }



    // estimate a site's geometry w/ index


    public void estimateSiteGeometry(int site)
    { if (sites[site].active)
    { estimateSiteGeometry(sites[site]); } }



    // estimate multiple sites' geometry


    public void estimateSitesGeometry(Site[] s)
    {
        // Unlike the index form, this does not check whether each site is active.
        for (int i = 0; i < s.length; i++)
        { estimateSiteGeometry(s[i]); }
    }



    // estimate a site's geometry


    public void estimateSiteGeometry(Site site)
    {
        // Incremental update after a site moves. It refreshes coordinate copies and colors for the
        // site and its neighbors, recomputes only the edges and faces whose cache flags are false,
        // then the site's normal and deviation. Neighbors' own normals are not recomputed here.
        int i, j, f; // neighbor iterator, edge index, face index
        boolean newNormal = false,
                dir1,
                dir2;
        initCoords(site.vertJ); // references, copies
        // edgeIndices[i] is the edge to neighbor N[i]; the alignment set up by findEdges is what
        // lets one index serve both.
        for (i = 0; i < site.neighborCount; i++)
        {
            initCoords((site.N[i]).vertJ); // references, copies
            j = site.edgeIndices[i];
            if (!edgesFound[j])
            { findEdgeGeometry(j); }
        }
        // Indexes faceIndices with the neighbor count. This assumes a site has at least as many
        // faces as neighbors, as on a closed triangle mesh, where the two counts are equal.
        for (i = 0; i < site.neighborCount; i++)
        {
            f = site.faceIndices[i];
            if (!faceNormalsFound[f])
            { // make sure the face's edges are current before recomputing its normal
                if (!edgesFound[faceToEdgeIndices[f][0]])
                { findEdgeGeometry(faceToEdgeIndices[f][0]); }
                if (!edgesFound[faceToEdgeIndices[f][2]])
                { findEdgeGeometry(faceToEdgeIndices[f][2]); }
                // Same orientation rule as findFaceNormalVectorsAndAreas; the face is then flagged
                // current, so a neighboring site's update will not redo it.
                dir1 = coordinateIndices[vertsPerFace * f] == edges[(faceToEdgeIndices[f][0] << 1)];
                dir2 = coordinateIndices[vertsPerFace * f] == edges[(faceToEdgeIndices[f][2] << 1)];
                weightedFaceNormals[f].cross(edgeVectors[faceToEdgeIndices[f][0]],
                        edgeVectors[faceToEdgeIndices[f][2]]);
                if (dir1 ^ dir2)
                { weightedFaceNormals[f].negate(); }
                twiceFaceAreas[f] = weightedFaceNormals[f].length();
                faceNormals[f].scale(1.0f / twiceFaceAreas[f], weightedFaceNormals[f]);
                updateFaceNormalsFloats(f);
                newNormal = true;
                faceNormalsFound[f] = true;
            }
        }
        findSiteNormalVector(site.vertJ);
        site.calculateDeviation();
    }



    // find all site smoothed normals


    public void findSmoothNormals(Site[] mySites) // ONLY CALL AFTER NORMALS FOUND!
    {
        // Allocates the buffer on first use or after the capacity changes, then copies each given
        // site's normal into its vertJ slot.
        if ((smoothNormalsFloats == null) || (smoothNormalsFloats.length != coordsFloats.length))
        { smoothNormalsFloats = new float[coordsFloats.length]; }
        for (int i = 0; i < mySites.length; i++)
        { findSmoothNormal(mySites[i]); }
    }



    // find a site's normal


    public void findSmoothNormal(Site site)
    {
        // Three floats per site at offset 3 * vertJ; for example, site 10 fills entries 30 to 32.
        smoothNormalsFloats[3 * site.vertJ] = site.normal.x;
        smoothNormalsFloats[3 * site.vertJ + 1] = site.normal.y;
        smoothNormalsFloats[3 * site.vertJ + 2] = site.normal.z;
    }



    // find all site connectivity


    private void findAllSiteConnectivity()
    {
        // Runs once from the constructor: neighbors, then edges, then edge–face incidence, then
        // allocation of every per-edge and per-face geometry array with all records valid.
        int index1, index2, triIndex;
        int[] efi;
        int[] fei;
        getNeighbors();
        findEdges();
        faceCount = coordinateIndices.length / vertsPerFace;
        validFaceCount = faceCount;
        edgeToFaceIndices = new int[edgeCount][];
        faceToEdgeIndices = new int[faceCount][];
        for (int i = 0; i < edgeToFaceIndices.length; i++)
        { edgeToFaceIndices[i] = new int[2]; }
        for (int i = 0; i < faceToEdgeIndices.length; i++)
        { faceToEdgeIndices[i] = new int[vertsPerFace]; }
        efi = new int[edgeCount];
        fei = new int[faceCount];
        // Visits every face corner i and pairs it with the next corner of the same face; triIndex
        // is the face number. Example: i = 5 is corner 2 of face 1, and (5 + 1) % 3 + 3 = 3 pairs
        // it with that face's corner 0.
        for (int i = 0; i < coordinateIndices.length; i++)
        {
            triIndex = (i - (i % vertsPerFace)) / vertsPerFace;
            index1 = coordinateIndices[i];
            index2 = coordinateIndices[(i + 1) % vertsPerFace + triIndex * vertsPerFace];
            // Linear search over all edges for each corner, so the pass is quadratic overall.
            // Because corner k is paired with corner k+1, face edge entry k ends up as the edge
            // from corner k to corner k+1.
            for (int j = 0; j < edges.length; j += 2) // linear search for the matching edge
            {
                if (((edges[j] == index1) && (edges[j + 1] == index2)) || ((edges[j + 1] == index1) && (edges[j] == index2)))
                {
                    // Each edge holds at most two faces; a third face would run past its two-entry
                    // array.
                    edgeToFaceIndices[(j / 2)][efi[j / 2]++] = triIndex;
                    faceToEdgeIndices[triIndex][fei[triIndex]++] = j / 2;
                    break;
                }
            }
        }
        edgeVectors = new Vector3f[edgeCount];
        edgeLengths = new float[edgeCount];
        meanEdgeVectors = new Vector3f[edgeCount];
        meanEdgeLengths = new float[edgeCount];
        edgesFound = new boolean[edgeCount];
        validEdges = new boolean[edgeCount];
        faceNormals = new Vector3f[faceCount];
        faceNormalsFloats = new float[faceCount * 3];
        faceNormalIndices = new int[coordinateIndices.length];
        weightedFaceNormals = new Vector3f[faceCount];
        twiceFaceAreas = new float[faceCount];
        meanFaceNormals = new Vector3f[faceCount];
        meanWeightedFaceNormals = new Vector3f[faceCount];
        meanTwiceFaceAreas = new float[faceCount];
        faceNormalsFound = new boolean[faceCount];
        validFaces = new boolean[faceCount];
        // Allocate space for geometry storage
        for (int i = 0; i < edgeCount; i++)
        {
            edgeVectors[i] = new Vector3f();
            meanEdgeVectors[i] = new Vector3f();
        }
        for (int i = 0; i < faceCount; i++)
        {
            faceNormals[i] = new Vector3f();
            weightedFaceNormals[i] = new Vector3f();
            meanFaceNormals[i] = new Vector3f();
            meanWeightedFaceNormals[i] = new Vector3f();
        }
        //set face normal indices: each vertex of a face uses that face's normal
        for (int i = 0; i < faceCount; i++)
        { Arrays.fill(faceNormalIndices, vertsPerFace * i, vertsPerFace * i + vertsPerFace, i);}
        // All faces and edges start valid, while faceNormalsFound and edgesFound stay false until
        // geometry is computed.
        Arrays.fill(validFaces, 0, faceCount, true);
        Arrays.fill(validEdges, 0, edgeCount, true);
    }



    // has neighbor


    public static boolean hasNeighbor(Site site, Site neighbor) // checks for a neighbor
    {
        // Compares by reference over the whole N array, not just neighborCount entries.
        for (int i = 0; i < site.N.length; i++)
        {
            if (site.N[i] == neighbor)
            { return true; }
        }
        return false;
    }



    // replace integer by value


    public static void replaceIntByValue(int[] array, int find, int replace)
    {
        // Replaces every occurrence, not only the first.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { array[i] = replace; }
        }
    }



    // replace site by value


    public static void replaceSiteByValue(Site[] array, Site find, Site replace)
    {
        // Compares by reference; every matching slot is replaced.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { array[i] = replace;}
        }
    }



    // replace integer sequence by index


    public static void replaceIntByIndex(int[] array, int find, int replace, int length)
    {
        // Writes replace into the length entries starting at offset find; for example, find 6 with
        // length 3 sets entries 6 to 8, as disableFace does for face 2.
        for (int i = find; i < length + find; i++)
        { array[i] = replace; }
    }



    // replace int subsequence by index


    public static void replaceIntByIndex(int[] array, int find, int[] replace)
    {
        // Copies the whole replace array into array, starting at offset find.
        for (int i = find; i < (replace.length + find); i++)
        { array[i] = replace[i - find]; }
    }



    // replace float sequence by index


    public static void replaceFloatByIndex(float[] array, int find, float replace, int length)
    {
        for (int i = find; i < length + find; i++)
        { array[i] = replace; }
    }



    // replace site sequence by index


    public static void replaceSiteByIndex(Site[] array, int find, Site replace, int length)
    {
        for (int i = find; i < length + find; i++)
        { array[i] = replace; }
    }



    // replace Vector3f sequence by index


    public static void replaceVector3fByIndex(Vector3f[] array, int find, Vector3f replace, int length)
    {
        // Unlike the other fills, this copies values into the existing vectors with set, so every
        // slot keeps its own object.
        for (int i = find; i < length + find; i++)
        { array[i].set(replace); }
    }



    // remove ints by value


    public static int[] removeIntByValue(int[] array, int find)
    {
        // The result is one shorter than the input, so find must occur exactly once. If it is
        // absent, copying the last element overruns the result and throws; if it occurs twice, the
        // final slot is left 0.
        int[] newArray= new int[array.length - 1];
        int skip = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { skip++; }
            else
            { newArray[i - skip] = array[i]; }
        }
        return newArray;
    }



    // remove ints by index


    public static int[] removeIntByIndex(int[] array, int find, int length)
    {
        // Drops length entries starting at find; for example, [5, 6, 7, 8] with find 1 and length
        // 2 gives [5, 8]. A negative find, such as findInt's -1, makes arraycopy throw.
        int[] newArray = new int[array.length - length];
        System.arraycopy(array, 0, newArray, 0, find);
        System.arraycopy(array, find + length, newArray, find, newArray.length - find);
        return newArray;
    }



    // remove booleans by index


    public static boolean[] removeBooleanByIndex(boolean[] array, int find, int length)
    {
        // Same scheme as removeIntByIndex, for booleans.
        boolean[] newArray = new boolean[array.length - length];
        System.arraycopy(array, 0, newArray, 0, find);
        System.arraycopy(array, find + length, newArray, find, newArray.length - find);
        return newArray;
    }



    // remove floats by index


    public static float[] removeFloatByIndex(float[] array, int find, int length)
    {
        // Same scheme as removeIntByIndex, for floats.
        float[] newArray = new float[array.length - length];
        System.arraycopy(array, 0, newArray, 0, find);
        System.arraycopy(array, find + length, newArray, find, newArray.length - find);
        return newArray;
    }



    // remove vector3f by index


    public static Vector3f[] removeVector3fByIndex(Vector3f[] array, int find, int length)
    {
        // Same scheme as removeIntByIndex; the remaining vector references are shared, not copied.
        Vector3f[] newArray = new Vector3f[array.length - length];
        System.arraycopy(array, 0, newArray, 0, find);
        System.arraycopy(array, find + length, newArray, find, newArray.length - find);
        return newArray;
    }



    // remove site by value


    public static Site[] removeSiteByValue(Site[] array, Site find)
    {
        // Same exactly-once rule as removeIntByValue, comparing by reference.
        Site[] newArray = new Site[array.length - 1];
        int skip = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { skip++; }
            else
            { newArray[i - skip] = array[i]; }
        }
        return newArray;
    }



    // remove site by index


    public static Site[] removeSiteByIndex(Site[] array, int find, int length)
    {
        // Same scheme as removeIntByIndex, for site references.
        Site[] newArray = new Site[array.length - length];
        System.arraycopy(array, 0, newArray, 0, find);
        System.arraycopy(array, find + length, newArray, find, newArray.length - find);
        return newArray;
    }



    // add int


    public static int[] addInt(int[] array, int add)
    {
        // Always returns a new array one longer than the input, so callers must store the result
        // back.
        int[] newArray = new int[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = add;
        return newArray;
    }



    // add ints


    public static int[] addInts(int[] array, int[] add)
    {
        // Returns a new array holding array's contents followed by add's.
        int[] newArray = new int[array.length + add.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(add, 0, newArray, array.length, add.length);
        return newArray;
    }



    // add boolean


    public static boolean[] addBoolean(boolean[] array, boolean add)
    {
        boolean[] newArray = new boolean[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = add;
        return newArray;
    }



    // add booleans


    public static boolean[] addBooleans(boolean[] array, boolean[] add)
    {
        boolean[] newArray = new boolean[array.length + add.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(add, 0, newArray, array.length, add.length);
        return newArray;
    }



    // add float


    public static float[] addFloat(float[] array, float add)
    {
        float[] newArray = new float[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = add;
        return newArray;
    }



    // add floats


    public static float[] addFloats(float[] array, float[] add)
    {
        float[] newArray = new float[array.length + add.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(add, 0, newArray, array.length, add.length);
        return newArray;
    }



    // add site


    public static Site[] addSite(Site[] array, Site add)
    {
        Site[] newArray = new Site[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = add;
        return newArray;
    }



    // add sites


    public static Site[] addSites(Site[] array, Site[] add)
    {
        Site[] newArray = new Site[array.length + add.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(add, 0, newArray, array.length, add.length);
        return newArray;
    }



    // add Vector3f


    public static Vector3f[] addVector3f(Vector3f[] array, Vector3f add)
    {
        Vector3f[] newArray = new Vector3f[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = add;
        return newArray;
    }



    // add Vector3fs


    public static Vector3f[] addVector3fs(Vector3f[] array, Vector3f[] add)
    {
        Vector3f[] newArray = new Vector3f[array.length + add.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(add, 0, newArray, array.length, add.length);
        return newArray;
    }



    // find int by value


    public static int findInt(int[] array, int find)
    {
        // Returns the first match's position; a miss prints a message and returns -1.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { return i; }
        }
        System.out.println("int not found!");
        return -1;
    }



    // find site by value


    public static int findSite(Site[] array, Site find)
    {
        // A miss prints a message and returns 0, the same value as a match at the first slot.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == find)
            { return i; }
        }
        System.out.println("Site not found!");
        return 0;
    }


    // remove edge from site



    public void removeEdgeFromSite(int edge, Site site)
    {
        // Removes the edge and its negateEdge flag at the same position, so the two arrays stay
        // aligned; the edge must be in the site's list.
        int siteEdgeIndex = findInt(site.edgeIndices, edge);
        site.edgeIndices = removeIntByIndex(site.edgeIndices, siteEdgeIndex, 1);
        site.negateEdge = removeBooleanByIndex(site.negateEdge, siteEdgeIndex, 1);
    }



    // replace edge in site


    public void replaceEdgeInSite(int find, int replace, Site site)
    {
        // If the site already lists replace, swapping would create a duplicate, so find is simply
        // dropped. Otherwise find is overwritten in place, and its flag is recomputed from the new
        // edge's endpoint order.
        if (site.hasEdge(replace)) // if the replacement edge already exists, just remove the edge to be replaced
        { removeEdgeFromSite(find, site); }
        else
        {
            int siteEdgeIndex = findInt(site.edgeIndices, find);
            site.negateEdge[siteEdgeIndex] = (edges[2 * replace] != site.vertJ);
            replaceIntByIndex(site.edgeIndices, siteEdgeIndex, replace, 1);
        }
    }



    // add edges to site


    public void addEdgesToSite(int[] addEdges, Site[] neighbors, Site site)
    {
        // addEdges[i] must be the edge to neighbors[i], and an edge is skipped when its neighbor
        // is already at the site. The test reads the site's current N, so this must run before
        // addNeighborsToSite adds the same neighbors, or every edge would be skipped.
        int[] testEdges = new int[neighbors.length];
        int newIndex = 0;
        for (int i = 0; i < neighbors.length; i++)  // skip edge if corresponding neighbor already exists
        {
            if (!hasNeighbor(site, neighbors[i]))
            { testEdges[newIndex++] = addEdges[i]; }
        }
        int[] newEdges = new int[newIndex];
        System.arraycopy(testEdges, 0, newEdges, 0, newIndex);
        boolean[] newNegateEdge = new boolean[newIndex];
        // A flag is true when the site is not the edge's first endpoint, matching findEdgeVectors.
        for (int i = 0; i < newNegateEdge.length; i++)
        { newNegateEdge[i] = edges[2 * newEdges[i]] != site.vertJ; }
        site.edgeIndices = addInts(site.edgeIndices, newEdges);
        site.negateEdge = addBooleans(site.negateEdge, newNegateEdge);

    }



    // add an edge to a site


    public void addEdgeToSite(int addEdge, Site site)
    {
        // Skips duplicates by edge number; the negateEdge flag follows the same endpoint rule as
        // findEdgeVectors.
        if (site.hasEdge(addEdge)) // don't duplicate edges at site
        { return; }
        site.edgeIndices = addInt(site.edgeIndices, addEdge);
        site.negateEdge = addBoolean(site.negateEdge, (edges[2 * addEdge] != site.vertJ));
    }



    // replace a neighbor among sites


    public static void replaceNeighborInSites(Site find, Site replace, Site[] parentSites) // remove neighbor if other neighbor already exists in set
    {
        // In each parent site, find is swapped for replace. If replace is already a neighbor, find
        // is removed instead and neighborCount drops by one, so replace is never listed twice. The
        // parents' edgeIndices are not changed here.
        for (int i = 0; i < parentSites.length; i++)
        {
            if (!hasNeighbor(parentSites[i], replace)) // if not already in parentSite, replace it
            { replaceSiteByValue(parentSites[i].N, find, replace); }
            else
            { // remove neighbor
                parentSites[i].N = removeSiteByValue(parentSites[i].N, find);
                parentSites[i].neighborCount--;
            }
        }
    }



    // replace a neighbor in a site


    public static void replaceNeighborInSite(Site find, Site replace, Site parentSite) // remove neighbor if other neighbor already exists in set
    {
        // Single-site counterpart of replaceNeighborInSites, with the same duplicate rule.
        if (!hasNeighbor(parentSite, replace)) // if not already in parentSite, replace it
        { replaceSiteByValue(parentSite.N, find, replace); }
        else // remove neighbor
        {
            parentSite.N = removeSiteByValue(parentSite.N, find);
            parentSite.neighborCount--;
        }
    }



    // remove a neighbor from a site


    public static void removeNeighborFromSite(Site neighbor, Site site)
    {
        // neighbor must be present exactly once, as removeSiteByValue requires; edgeIndices is not
        // changed.
        site.N = removeSiteByValue(site.N, neighbor);
        site.neighborCount--;
    }



    // add neighbors to a site


    public static void addNeighborsToSite(Site[] neighbors, Site site)
    {
        // Appends, in order, only the neighbors the site lacks, and raises neighborCount by that
        // number. Called after addEdgesToSite with the same list, the appended neighbors and edges
        // line up.
        Site[] newNeighbors = new Site[neighbors.length]; // skip neighbors already at site
        Site[] okNeighbors;
        int newIndex = 0;
        for (int i = 0; i < neighbors.length; i++)
        {
            if (!hasNeighbor(site, neighbors[i]))
            { newNeighbors[newIndex++] = neighbors[i]; }
        }
        okNeighbors = new Site[newIndex];
        System.arraycopy(newNeighbors, 0, okNeighbors, 0, newIndex);
        site.N = addSites(site.N, okNeighbors);
        site.neighborCount += newIndex;

    }



    // add neighbor to site


    public static void addNeighborToSite(Site neighbor, Site site)
    {
        // Appends one neighbor unless it is already present.
        if (hasNeighbor(site, neighbor)) // don't duplicate neighbors at site
        { return; }
        site.N = addSite(site.N, neighbor);
        site.neighborCount++;
    }



    // replace site in edges and cliques


    public void replaceSiteInEdgesAndCliques(int VR, int VK)
    {
        // Rewrites VR as VK in every edge endpoint slot, valid or not, and in every edge clique
        // that contains VR's site.
        for (int i = 0; i < edges.length; i++)
        {
            if (edges[i] == VR)
            { edges[i] = VK; }
        }
        for (int i = 0; i < cliques[1].length; i++)
        {
            if (cliques[1][i].containsSite(sites[VR]))
            { cliques[1][i].replaceSite(sites[VR], sites[VK]); }
        }

    }


    // estimate absolute normal curvature at an edge

    public float estimateAbsoluteNormalCurvatureAtEdge(int edge, Vector3f normalizedEdge)
    {
        // Average of the absolute normal curvatures at the two endpoints along the given unit edge
        // direction; for example, 0.2 and -0.6 give 0.4.
        return (Math.abs(sites[edges[edge << 1]].getNormalCurvatureInDirection(normalizedEdge))
                + Math.abs(sites[edges[(edge << 1) + 1]].getNormalCurvatureInDirection(normalizedEdge))) / 2.0f;

    }



    // estimate absolute gauss curvature at an edge


    public float estimateAbsoluteGaussCurvatureAtEdge(int edge)
    {
        // Average of the absolute Gauss curvatures at the endpoints; for example, 0.1 and -0.3
        // give 0.2.
        return (float) (Math.abs(sites[edges[edge << 1]].gaussCurvature) +
                Math.abs(sites[edges[(edge << 1) + 1]].gaussCurvature)) / 2.0f;

    }



    // estimate absolute mean curvature at an edge


    public float estimateAbsoluteMeanCurvatureAtEdge(int edge)
    {
        // Average of the absolute mean curvatures at the endpoints, by the same rule.
        return (float) (Math.abs(sites[edges[edge << 1]].meanCurvature) +
                Math.abs(sites[edges[(edge << 1) + 1]].meanCurvature)) / 2.0f;

    }



    // get total valence excess


    public int getTotalValenceExcess(int[] valences)
    {
        // Sum of squared differences from valence 6; for example, valences 7, 7, 5, 5 give 1 + 1 +
        // 1 + 1 = 4.
        int excess = 0;
        int totalExcess = 0;
        for (int i = 0; i < valences.length; i++) // find sum sqr of difference from (optimal) valence of 6
        {
            excess = valences[i] - 6;
            excess *= excess;
            totalExcess += excess;
        }
        return totalExcess;
    }



    // find flip data


    public void findFlipData(int edge, int[] triangles, int[] outerEdges, int[] verts, int[] valences)
    {
        // take flippable edge, return arrays corresponding to sites, regions and vertices around the flippable edge
        verts[0] = edges[edge << 1]; // r
        // verts[0] and verts[1] are the edge's endpoints, and verts[2] and verts[3] are the third
        // corners of its first and second faces. outerEdges are the four other sides, ordered r–m,
        // m–s, s–k, k–r around the quad.
        verts[1] = edges[(edge << 1) + 1]; // s
        verts[2] = -1; // m
        verts[3] = -1; // k
        triangles[0] = edgeToFaceIndices[edge][0]; // t
        triangles[1] = edgeToFaceIndices[edge][1];
        int T1start = 3 * triangles[0];
        int T2start = 3 * triangles[1];
        int testEdge = -1; // outer edges
        for (int i = 0; i < vertsPerFace; i++)
        {
            if ((coordinateIndices[T1start + i] != verts[0]) &&
                    (coordinateIndices[T1start + i] != verts[1]))
            {
                System.out.println("found vert2 ");
                verts[2] = coordinateIndices[T1start + i];
                break;
            }
        }
        for (int i = 0; i < vertsPerFace; i++)
        {
            if ((coordinateIndices[T2start + i] != verts[0]) &&
                    (coordinateIndices[T2start + i] != verts[1]))
            {
                System.out.println("found vert3 ");
                verts[3] = coordinateIndices[T2start + i];
                break;
            }
        }
        // Scans all six side entries of the two faces; the edge being flipped matches none of the
        // four tests, because m and k are not its endpoints.
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < vertsPerFace; j++)
            {
                testEdge = faceToEdgeIndices[triangles[i]][j];
                if (edgeEquals(testEdge, verts[0], verts[2]))
                { outerEdges[0] = testEdge; }
                else if (edgeEquals(testEdge, verts[2], verts[1]))
                { outerEdges[1] = testEdge; }
                else if (edgeEquals(testEdge, verts[1], verts[3]))
                { outerEdges[2] = testEdge; }
                else if (edgeEquals(testEdge, verts[3], verts[0]))
                { outerEdges[3] = testEdge; }
            }
        }
        // Each of the four corners' valence is taken as its neighborCount.
        for (int i = 0; i < valences.length; i++)
        { valences[i] = sites[verts[i]].neighborCount; } // find valences for vertices r + s and vertices m + k
    }



    // try flip edge


    public void tryEdgeFlip(int edge)
    {

        // Flips the edge to join the two opposite corners, but only when that strictly lowers the
        // valence excess. Connectivity arrays and site lists are updated; edge vectors, lengths
        // and face normals are not recomputed here.
        int[] triangles; // t
        int[] verts; // r, s, m, k
        int[] valences; // val_r, val_s, val_m, val_k (for verts[...])
        int[] outerEdges; // e1, e2, e3, e4
        int[][] triCoords; // stores coordinateIndices before re-assignment for the flip
        triangles = new int[2];
        verts = new int[4];
        valences = new int[4];
        outerEdges = new int[4];
        triCoords = new int[2][];
        Arrays.fill(triangles, -1);
        Arrays.fill(verts, -1);
        Arrays.fill(valences, -1);
        Arrays.fill(outerEdges, -1);
        triCoords[0] = new int[3];
        Arrays.fill(triCoords[0], -1);
        triCoords[1] = new int[3];
        Arrays.fill(triCoords[1], -1);

        findFlipData(edge, triangles, outerEdges, verts, valences);
        System.out.println("SiteConnectivity: flipTest...");
        for (int i = 0; i < triangles.length; i++)
        { System.out.println("triangles " + triangles[i]); }
        for (int i = 0; i < verts.length; i++)
        { System.out.println("verts " + verts[i]); }
        for (int i = 0; i < valences.length; i++)
        { System.out.println("valences " + valences[i]); }
        for (int i = 0; i < outerEdges.length; i++)
        { System.out.println("outerEdges " + outerEdges[i]); }

        int currentExcess = getTotalValenceExcess(valences);
        for (int i = 0; i < 2; i++)
        {
            // A flip takes one neighbor from each endpoint and gives one to each opposite corner.
            // Example: 7, 7, 5, 5 scores 4 before and 0 after, so the edge flips; 6, 6, 6, 6
            // scores 0 before and 4 after, so it does not. Ties do not flip.
            valences[i]--;
            valences[i + 2]++;
        }
        int flippedExcess = getTotalValenceExcess(valences);

        if (currentExcess > flippedExcess)
        {
            //flip connectivity data
            edges[edge << 1] = verts[2];
            // The edge now runs from m to k, with m as first endpoint.
            edges[(edge << 1) + 1] = verts[3];
            for (int i = 0; i < 2; i++)
            {
                triCoords[i] = new int[3];
                // triCoords keeps each face's corners in their old order with one corner swapped,
                // which preserves orientation; for example, t0 (r, s, m) becomes (k, s, m).
                System.arraycopy(coordinateIndices, 3 * triangles[i], triCoords[i], 0, vertsPerFace);
                for (int j = 0; j < triCoords[i].length; j++)
                { System.out.println("triCoords[" + i + "] " + triCoords[i][j]); }
                // Each triangle is rewritten from its old corners: t0 swaps r for k, and t1 swaps
                // s for m.
                replaceIntByValue(triCoords[i], verts[i], verts[3 - i]);
                System.arraycopy(triCoords[i], 0, coordinateIndices, 3 * triangles[i], vertsPerFace);
            }
            // Side r–m moves from t0 to t1, and side s–k moves from t1 to t0; the other two sides
            // keep their faces.
            replaceIntByValue(edgeToFaceIndices[outerEdges[0]], triangles[0], triangles[1]);
            replaceIntByValue(edgeToFaceIndices[outerEdges[2]], triangles[1], triangles[0]);
            // Rebuilds each face's edge list by matching corner pairs, so entry k is again the
            // edge from corner k to k+1, as the normal code expects; the flipped edge is matched
            // through its new endpoints.
            for (int i = 0; i < outerEdges.length; i++)
            {
                for (int j = 0; j < triangles.length; j++)
                {
                    for (int k = 0; k < vertsPerFace; k++)
                    {
                        // exchange some edges among faces per flip!
                        if (edgeEquals(outerEdges[i], triCoords[j][k], triCoords[j][(k + 1) % 3]))
                        { faceToEdgeIndices[triangles[j]][k] = outerEdges[i]; }
                        else if (edgeEquals(edge, triCoords[j][k], triCoords[j][(k + 1) % 3]))
                        { faceToEdgeIndices[triangles[j]][k] = edge; }
                    }
                }
            }

            for (int i = 0; i < sites[verts[1]].faceIndices.length; i++)
            { System.out.println("SiteConnectivity: flippinedge faces of v1: " + sites[verts[1]].faceIndices[i]); }
            System.out.println("SiteConnectivity: flippinedge remove face: " + triangles[1]);
            // Face lists follow the new corners: r leaves t0, s leaves t1, m joins t1 and k joins
            // t0.
            sites[verts[0]].faceIndices = removeIntByValue(sites[verts[0]].faceIndices, triangles[0]);
            sites[verts[1]].faceIndices = removeIntByValue(sites[verts[1]].faceIndices, triangles[1]);
            sites[verts[2]].faceIndices = addInt(sites[verts[2]].faceIndices, triangles[1]);
            sites[verts[3]].faceIndices = addInt(sites[verts[3]].faceIndices, triangles[0]);


            // Edge and neighbor changes come in pairs on edgeIndices and N, so at r, s, m and k
            // the two lists stay aligned.
            removeEdgeFromSite(edge, sites[verts[0]]);
            removeEdgeFromSite(edge, sites[verts[1]]);
            addEdgeToSite(edge, sites[verts[2]]);
            addEdgeToSite(edge, sites[verts[3]]);

            removeNeighborFromSite(sites[verts[1]], sites[verts[0]]);
            removeNeighborFromSite(sites[verts[0]], sites[verts[1]]);
            addNeighborToSite(sites[verts[2]], sites[verts[3]]);
            addNeighborToSite(sites[verts[3]], sites[verts[2]]);
        }
    }



    // remesh


    public void remesh() //keeps range proportions
    { remesh(minEdgeLength, maxEdgeLength); }



    // remesh with range

    public void remesh(float minLength, float maxLength)
    {
        // Two passes over selected sites: first, every valid edge shorter than its minimum is
        // collapsed; then every edge still valid and longer than its maximum is split at its
        // midpoint. Afterwards, split-made sites get symmetry cliques, smooth mode recomputes all
        // geometry, and the compact index arrays are rebuilt.
        Integer[] newSiteIndices;
        int edge = 0,
                vertK = 0, // kept site of a collapsed edge
                vertR = 0, // removed site of a collapsed edge
                T1 = 0,
                E1 = 0,
                E5 = 0,
                T2 = 0,
                E2 = 0,
                E6 = 0,
                vertT1 = 0,
                vertT2 = 0,
                T3 = 0,
                E3 = 0,
                T4 = 0,
                E4 = 0,
                E32 = 0, // existing edge between bEdge and b1Face
                E42 = 0, // existing edge between bEdge and b2Face
                vertS = 0,
                currentCount = 0;
        int[] currentValidEdgeIndices;
        Site[] NV5;
        int[] CT1;
        int[] CT2;
        int[] EV5;
        int[] CT3;
        int[] CT4;
        Point3f midpoint = new Point3f();
        float eQuant = 0.0f;
        // The per-edge bounds are filled only in curvature mode; otherwise the fixed minLength and
        // maxLength are used directly.
        float[] validEdgeLengthMinimums = new float[edgeCount],
                validEdgeLengthMaximums = new float[edgeCount];
        int aEdge = 0, // vertices of a split edge
                bEdge = 0;
        int a1Face = 0, // faces on either side of a split edge
                a2Face = 0,
                b1Face = 0, // vertices opposite a split edge
                b2Face = 0;

        // Cleared so that only sites made by this call get symmetry cliques at the end.
        newSiteIndicesVector.removeAllElements();
        if (remeshUsingCurvature)
        {
            // eQuant is fixed for this call; each edge's maximum is eQuant divided by its
            // endpoints' mean absolute normal curvature along the edge, so higher curvature gives
            // a shorter maximum.
            eQuant = 8.0f * (float) Math.sin(Math.PI / maxLength) / 3.0f;
            Vector3f normalizedEdge = new Vector3f();
            for (int i = 0; i < edgeCount; i++) // must range by actual edges!
            {
                if (validEdges[i])
                {

                    normalizedEdge.normalize(edgeVectors[i]);
                    validEdgeLengthMaximums[i] = eQuant / estimateAbsoluteNormalCurvatureAtEdge(i, normalizedEdge);
                    // The clamps below only widen the range: the maximum never drops below
                    // maxLength and the minimum never rises above minLength. Example with
                    // proportion 2.5, minLength 0.02 and maxLength 0.05: a computed maximum of
                    // 0.04 becomes 0.05 and its minimum 0.016 stays; a computed maximum of 0.2
                    // stays and its minimum 0.08 becomes 0.02.
                    validEdgeLengthMinimums[i] = validEdgeLengthMaximums[i] / edgeLengthRangeProportion;
                    if (validEdgeLengthMaximums[i] < maxLength)
                    { validEdgeLengthMaximums[i] = maxLength; }
                    if (validEdgeLengthMinimums[i] > minLength)
                    { validEdgeLengthMinimums[i] = minLength; }
                }
            }
        }

        //collapse first!
        for (edge = 0; edge < edgeCount; edge++)
        {
            // Uses each edge's length as it stands when the loop reaches it; edges disabled by an
            // earlier collapse in this loop fail the validEdges test.
            if (validEdges[edge] &&
                    ((remeshUsingCurvature && (edgeLengths[edge] < validEdgeLengthMinimums[edge])) ||
                            (!remeshUsingCurvature && (edgeLengths[edge] < minLength))))
            {
                int twiceE = edge * 2;
                // The endpoint with more neighbors is kept, and a tie keeps the first; for
                // example, endpoints with 5 and 7 neighbors keep the 7-neighbor site.
                if (sites[edges[twiceE]].neighborCount < sites[edges[twiceE + 1]].neighborCount)
                {
                    vertK = edges[twiceE + 1]; // kept
                    vertR = edges[twiceE]; // removed
                }
                else
                {
                    vertK = edges[twiceE]; // kept
                    vertR = edges[twiceE + 1]; // removed
                }
                // Both endpoints must be selected; otherwise the edge is left alone.
                if (sites[vertK].selected && sites[vertR].selected) // only collapse between selected sites
                {
                    T1 = edgeToFaceIndices[edge][0]; // removed
                    T2 = edgeToFaceIndices[edge][1]; // removed
                    boolean hasEdge = false;
                    // Sorts the two other sides of each face. The side touching vertR is E1 (in
                    // T1) or E2 (in T2), and it disappears; the side opposite vertR is E5 or E6,
                    // which survives and takes over the neighbor face. A side counts as touching
                    // vertR if it is in vertR's edge list.
                    for (int i = 0; i < vertsPerFace; i++)
                    {
                        hasEdge = false;
                        if (faceToEdgeIndices[T1][i] != edge)
                        {
                            if (sites[vertR].neighborCount < 3)
                            { System.out.println("fewer than three neighbors"); }
                            if (sites[vertR].neighborCount < 2)
                            { System.out.println("fewer than two neighbors"); }
                            for (int j = 0; j < sites[vertR].neighborCount; j++)
                            {
                                if (faceToEdgeIndices[T1][i] == sites[vertR].edgeIndices[j]) // edge is at R
                                { hasEdge = true; }
                            }
                            if (hasEdge)
                            { E1 = faceToEdgeIndices[T1][i]; }
                            else
                            { E5 = faceToEdgeIndices[T1][i]; }
                        }
                        hasEdge = false;
                        if (faceToEdgeIndices[T2][i] != edge)
                        {
                            for (int j = 0; j < sites[vertR].neighborCount; j++)
                            {
                                if (faceToEdgeIndices[T2][i] == sites[vertR].edgeIndices[j]) // edge is at R
                                { hasEdge = true; }
                            }
                            if (hasEdge)
                            { E2 = faceToEdgeIndices[T2][i]; }
                            else
                            { E6 = faceToEdgeIndices[T2][i]; }
                        }
                    }
                    // vertT1 and vertT2 are the far ends of E1 and E2, and T3 and T4 are the faces
                    // across E1 and E2 from T1 and T2.
                    for (int i = 0; i < 2; i++)
                    {
                        if (edges[2 * E1 + i] != vertR)
                        {
                            vertT1 = edges[2 * E1 + i]; // vertex of T1 opposite the collapsed edge
                        }
                        if (edges[2 * E2 + i] != vertR)
                        {
                            vertT2 = edges[2 * E2 + i]; // vertex of T2 opposite the collapsed edge
                        }
                        if (edgeToFaceIndices[E1][i] != T1)
                        {
                            T3 = edgeToFaceIndices[E1][i];
                        }
                        if (edgeToFaceIndices[E2][i] != T2)
                        {
                            T4 = edgeToFaceIndices[E2][i];
                        }
                    }
                    // The collapse is skipped unless both opposite corners have at least four
                    // neighbors, since each of them loses vertR as a neighbor.
                    if ((sites[vertT1].neighborCount >= 4) && (sites[vertT2].neighborCount >= 4))
                    {
                        // vertR's neighbors other than vertK, vertT1 and vertT2 go into NVR, with
                        // their edges in EVR, and its faces other than T1 to T4 go into TVR; all
                        // of these move to vertK. The i - skip indexing relies on N and
                        // edgeIndices being aligned, so the same positions are skipped in both.
                        Site[] allNVR = new Site[sites[vertR].neighborCount];
                        Site[] NVR = new Site[sites[vertR].neighborCount - 3];
                        int[] EVR = new int[sites[vertR].neighborCount - 3]; // remaining neighbors of vertR and their edges
                        int[] TVR;
                        boolean TVRexists = false;
                        if ((sites[vertR].faceIndices.length - 4) > 0)
                        {
                            TVR = new int[sites[vertR].faceIndices.length - 4];
                            TVRexists = true;
                        }
                        else
                        { TVR = new int[0]; }
                        int skip = 0;
                        System.arraycopy(sites[vertR].N, 0, allNVR, 0, sites[vertR].N.length);
                        if (NVR.length != 0)
                        {
                            for (int i = 0; i < sites[vertR].neighborCount; i++)
                            {
                                if ((sites[vertR].N[i] != sites[vertK]) &&
                                        (sites[vertR].N[i] != sites[vertT1]))
                                {
                                    if (sites[vertR].N[i] != sites[vertT2])
                                    { NVR[i - skip] = sites[vertR].N[i]; }
                                    else
                                    { skip++; }
                                }
                                else
                                { skip++; }
                            }
                            skip = 0;
                            for (int i = 0; i < sites[vertR].edgeIndices.length; i++)
                            {
                                if ((sites[vertR].edgeIndices[i] != edge) &&
                                        (sites[vertR].edgeIndices[i] != E1))
                                {
                                    if (sites[vertR].edgeIndices[i] != E2)
                                    { EVR[i - skip] = sites[vertR].edgeIndices[i]; }
                                    else
                                    { skip++; }
                                }
                                else
                                { skip++; }
                            }
                            if (TVRexists)
                            {
                                skip = 0;
                                for (int i = 0; i < sites[vertR].faceIndices.length; i++)
                                {
                                    if (sites[vertR].faceIndices[i] != T1)
                                    {
                                        if (sites[vertR].faceIndices[i] != T2)
                                        {
                                            if (sites[vertR].faceIndices[i] != T3)
                                            {
                                                if (sites[vertR].faceIndices[i] != T4)
                                                { TVR[i - skip] = sites[vertR].faceIndices[i]; }
                                                else
                                                { skip++; }
                                            }
                                            else
                                            { skip++; }
                                        }
                                        else
                                        { skip++; }
                                    }
                                    else
                                    { skip++; }
                                }
                            }
                        }

                        // Order matters here: vertK's edges are extended with EVR before any
                        // neighbors are replaced or added, because addEdgesToSite skips every edge
                        // whose neighbor vertK already lists.
                        removeEdgeFromSite(edge, sites[vertK]);
                        removeEdgeFromSite(E1, sites[vertT1]);
                        removeEdgeFromSite(E2, sites[vertT2]);
                        if (NVR.length != 0)
                        { addEdgesToSite(EVR, NVR, sites[vertK]); }
                        removeNeighborFromSite(sites[vertR], sites[vertK]);
                        removeNeighborFromSite(sites[vertR], sites[vertT1]);
                        removeNeighborFromSite(sites[vertR], sites[vertT2]);
                        if (NVR.length != 0)
                        { replaceNeighborInSites(sites[vertR], sites[vertK], NVR); }
                        if (NVR.length != 0)
                        { addNeighborsToSite(NVR, sites[vertK]); }
                        // vertK was in T1 and T2; those faces vanish, and T3 and T4, which held
                        // vertR, now hold vertK. When T3 equals T4, one slot is enough, so T2 is
                        // dropped instead of renamed.
                        replaceIntByValue(sites[vertK].faceIndices, T1, T3);
                        if (T3 != T4)
                        { replaceIntByValue(sites[vertK].faceIndices, T2, T4); }
                        else
                        { sites[vertK].faceIndices = removeIntByValue(sites[vertK].faceIndices, T2); }
                        sites[vertT1].faceIndices = removeIntByValue(sites[vertT1].faceIndices, T1);
                        sites[vertT2].faceIndices = removeIntByValue(sites[vertT2].faceIndices, T2);
                        if (TVRexists)
                        { sites[vertK].faceIndices = addInts(sites[vertK].faceIndices, TVR); }
                        // E5 and E6 inherit the neighbor faces of the removed E1 and E2, and T3
                        // and T4 list E5 and E6 in their place.
                        replaceIntByValue(edgeToFaceIndices[E5], T1, T3);
                        replaceIntByValue(edgeToFaceIndices[E6], T2, T4);
                        replaceIntByValue(faceToEdgeIndices[T3], E1, E5);
                        replaceIntByValue(faceToEdgeIndices[T4], E2, E6);
                        disableFace(T1);
                        disableFace(T2);
                        // Every corner that named vertR now names vertK; T1 and T2 were zeroed
                        // just before this.
                        replaceIntByValue(coordinateIndices, vertR, vertK);
                        // The three removed edges are disabled, which zeroes their endpoints,
                        // before the rename of vertR in the edge list below.
                        disableEdge(edge);
                        disableEdge(E1);
                        disableEdge(E2);
                        disableClique(cliques[1][edge]);
                        disableClique(cliques[1][E1]);
                        disableClique(cliques[1][E2]);
                        replaceSiteInEdgesAndCliques(vertR, vertK); //AFTER cliques are disabled for removed edges
                        // vertR's slot becomes free for addNewSite to reuse.
                        disableSite(sites[vertR]);
                        disableClique(cliques[0][vertR]);
                        // The EVR edges now start at vertK, so their vectors, lengths and mean
                        // data are refreshed, then the normals of vertK's faces and the mean
                        // normals of vertK and its neighbors.
                        for (int i = 0; i < EVR.length; i++)
                        {
                            findEdgeVector(EVR[i]);
                            findEdgeLength(EVR[i]);
                            findMeanEdgeGeometry(EVR[i]);
                            edgesFound[EVR[i]] = true;
                        }
                        for (int i = 0; i < sites[vertK].faceIndices.length; i++)
                        {
                            findFaceNormalVectorAndArea(sites[vertK].faceIndices[i]);
                            findFaceMeanNormalVectorAndArea(sites[vertK].faceIndices[i]);
                        }
                        for (int i = 0; i < sites[vertK].neighborCount; i++)
                        { findSiteMeanNormalVector(sites[vertK].N[i].vertJ); }
                        findSiteMeanNormalVector(vertK);

                    }
                }
            }
        }
        // then split: only edges valid after collapsing
        currentValidEdgeIndices = new int[validEdgeCount];
        // Snapshot of the edges valid after collapsing; edges created by splits are not in it, so
        // they are not split again during this call.
        for (int i = 0, j = 0; i < edgeCount; i++)
        {
            if (validEdges[i])
            { currentValidEdgeIndices[j++] = i; }
        }
        currentCount = validEdgeCount;
        for (int validIndex = 0; validIndex < currentCount; validIndex++)
        {
            edge = currentValidEdgeIndices[validIndex];
            if (validEdges[edge])
            {
                int twiceE = edge * 2;
                if ((remeshUsingCurvature && (edgeLengths[edge] > validEdgeLengthMaximums[edge])) ||
                        (!remeshUsingCurvature && (edgeLengths[edge] > maxLength)))
                {
                    aEdge = edges[twiceE];
                    bEdge = edges[twiceE + 1];
                    // Both endpoints must be selected; a long edge with an unselected end is not
                    // split.
                    if (sites[aEdge].selected && sites[bEdge].selected) // only split at selected sites
                    {
                        a1Face = edgeToFaceIndices[edge][0];
                        a2Face = edgeToFaceIndices[edge][1];
                        // b1Face and b2Face are site indices: the corners of a1Face and a2Face
                        // opposite the edge.
                        for (int i = 0; i < vertsPerFace; i++) // find the vertices opposite the edge
                        {
                            if ((coordinateIndices[vertsPerFace * a1Face + i] != aEdge) &&
                                    (coordinateIndices[vertsPerFace * a1Face + i] != bEdge))
                            { b1Face = coordinateIndices[vertsPerFace * a1Face + i]; }
                            if ((coordinateIndices[vertsPerFace * a2Face + i] != aEdge) &&
                                    (coordinateIndices[vertsPerFace * a2Face + i] != bEdge))
                            { b2Face = coordinateIndices[vertsPerFace * a2Face + i]; }
                        }
                        // E32 and E42 are the existing edges from bEdge to those two corners,
                        // found through bEdge's aligned N and edgeIndices.
                        for (int i = 0; i < sites[bEdge].neighborCount; i++)
                        {
                            if (sites[bEdge].N[i] == sites[b1Face])
                            { E32 = sites[bEdge].edgeIndices[i]; }
                            if (sites[bEdge].N[i] == sites[b2Face])
                            { E42 = sites[bEdge].edgeIndices[i]; }
                        }
                        NV5 = new Site[]
                                {sites[aEdge], sites[bEdge], sites[b1Face], sites[b2Face]}; // neighbors of the new site
                        CT1 = new int[vertsPerFace];
                        CT2 = new int[vertsPerFace];
                        CT3 = new int[vertsPerFace];
                        CT4 = new int[vertsPerFace];
                        for (int i = 0; i < vertsPerFace; i++)
                        {
                            CT3[i] = coordinateIndices[vertsPerFace * a1Face + i];
                            CT4[i] = coordinateIndices[vertsPerFace * a2Face + i];
                        }
                        // add(a, b) overwrites midpoint, so the same object can be reused for the
                        // mean position; the new site gets the average of the endpoints' positions
                        // and of their means.
                        midpoint.add(sites[aEdge].getF(), sites[bEdge].getF());
                        midpoint.scale(0.5f);
                        vertS = addNewSite(midpoint);
                        newSiteIndicesVector.add(new Integer(vertS));
                        midpoint.add(sites[aEdge].m, sites[bEdge].m); // mean coordinate of new site
                        midpoint.scale(0.5f);
                        sites[vertS].m.set(midpoint);
                        // All three new edges end at vertS: bEdge–S, b1Face–S and b2Face–S. The
                        // old edge is shortened to aEdge–S by rewriting its second endpoint, and
                        // its clique swaps bEdge for vertS.
                        E2 = addNewEdge(bEdge, vertS);
                        E3 = addNewEdge(b1Face, vertS);
                        E4 = addNewEdge(b2Face, vertS);
                        edges[twiceE + 1] = vertS;
                        try
                        { cliques[1][edge].replaceSite(sites[bEdge], sites[vertS]); }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            System.out.println("clique sites: first");
                            cliques[1][edge].getSite(0).print();
                            System.out.println("  second");
                            cliques[1][edge].getSite(1).print();
                            System.out.println("find sites: 1st");
                            sites[bEdge].print();
                            System.out.println("  2nd\n");
                            sites[vertS].print();
                        }
                        // Each site receives edge and neighbor appends in matching order, so N and
                        // edgeIndices stay aligned. bEdge's old edge is renamed to E2, and aEdge
                        // and bEdge each swap the other for vertS in their neighbor lists.
                        addEdgeToSite(E3, sites[b1Face]);
                        addEdgeToSite(E4, sites[b2Face]);
                        addEdgeToSite(edge, sites[vertS]);
                        addEdgeToSite(E2, sites[vertS]);
                        addEdgeToSite(E3, sites[vertS]);
                        addEdgeToSite(E4, sites[vertS]);
                        replaceEdgeInSite(edge, E2, sites[bEdge]);
                        addNeighborToSite(sites[vertS], sites[b1Face]);
                        addNeighborToSite(sites[vertS], sites[b2Face]);
                        addNeighborsToSite(NV5, sites[vertS]);
                        replaceNeighborInSite(sites[bEdge], sites[vertS], sites[aEdge]);
                        replaceNeighborInSite(sites[aEdge], sites[vertS], sites[bEdge]);

                        // new faces CT1, CT2 take the bEdge half, old faces CT3, CT4 keep the aEdge half
                        System.arraycopy(CT3, 0, CT1, 0, vertsPerFace);
                        System.arraycopy(CT4, 0, CT2, 0, vertsPerFace);
                        // Example: a1Face (a, b, c) becomes (a, S, c), and the new face is (S, b,
                        // c); copying from the old face keeps corner order and orientation.
                        replaceIntByValue(CT1, aEdge, vertS);
                        replaceIntByValue(CT2, aEdge, vertS);
                        replaceIntByValue(CT3, bEdge, vertS);
                        replaceIntByValue(CT4, bEdge, vertS);
                        replaceIntByIndex(coordinateIndices, vertsPerFace * a1Face, CT3);
                        replaceIntByIndex(coordinateIndices, vertsPerFace * a2Face, CT4);
                        // addNewFace may double the face arrays; the face-indexed writes below
                        // come after that, so they land in the current arrays.
                        T1 = addNewFace(CT1);
                        T2 = addNewFace(CT2);
                        for (int i = 0; i < vertsPerFace; i++)
                        {
                        }
                        // bEdge now lies in the new faces instead of the old ones, b1Face and
                        // b2Face each gain a face, and vertS lies in all four.
                        replaceIntByValue(sites[bEdge].faceIndices, a1Face, T1);
                        replaceIntByValue(sites[bEdge].faceIndices, a2Face, T2);
                        sites[b1Face].faceIndices = addInt(sites[b1Face].faceIndices, T1);
                        sites[b2Face].faceIndices = addInt(sites[b2Face].faceIndices, T2);
                        sites[vertS].faceIndices = addInt(sites[vertS].faceIndices, T1);
                        sites[vertS].faceIndices = addInt(sites[vertS].faceIndices, T2);
                        sites[vertS].faceIndices = addInt(sites[vertS].faceIndices, a1Face);
                        sites[vertS].faceIndices = addInt(sites[vertS].faceIndices, a2Face);
                        // E2 lies between T1 and T2, E3 between a1Face and T1, and E4 between
                        // a2Face and T2; E32 and E42 now border the new faces instead of the old
                        // ones.
                        edgeToFaceIndices[E2][0] = T1;
                        edgeToFaceIndices[E2][1] = T2;
                        edgeToFaceIndices[E3][0] = a1Face;
                        edgeToFaceIndices[E3][1] = T1;
                        edgeToFaceIndices[E4][0] = a2Face;
                        edgeToFaceIndices[E4][1] = T2;
                        replaceIntByValue(edgeToFaceIndices[E42], a2Face, T2);
                        replaceIntByValue(edgeToFaceIndices[E32], a1Face, T1);
                        // Fills the new faces' edge lists by matching each corner pair k, k+1,
                        // keeping the convention the normal code uses; the old faces just swap E32
                        // for E3 and E42 for E4.
                        for (int i = 0; i < vertsPerFace; i++)
                        {
                            if (edgeEquals(E2, CT2[i], CT2[(i + 1) % vertsPerFace]))
                            {
                                faceToEdgeIndices[T2][i] = E2;
                            }
                            if (edgeEquals(E4, CT2[i], CT2[(i + 1) % vertsPerFace]))
                            {
                                faceToEdgeIndices[T2][i] = E4;
                            }
                            if (edgeEquals(E42, CT2[i], CT2[(i + 1) % vertsPerFace]))
                            {
                                faceToEdgeIndices[T2][i] = E42;
                            }
                            if (edgeEquals(E2, CT1[i], CT1[(i + 1) % vertsPerFace]))
                            {
                                faceToEdgeIndices[T1][i] = E2;
                            }
                            if (edgeEquals(E3, CT1[i], CT1[(i + 1) % vertsPerFace]))
                            {
                                faceToEdgeIndices[T1][i] = E3;
                            }
                            if (edgeEquals(E32, CT1[i], CT1[(i + 1) % vertsPerFace]))
                            { faceToEdgeIndices[T1][i] = E32; }
                        }
                        replaceIntByValue(faceToEdgeIndices[a2Face], E42, E4);
                        replaceIntByValue(faceToEdgeIndices[a1Face], E32, E3);
                        if (sites[aEdge].selected && sites[bEdge].selected)
                        { selectSite(sites[vertS]); }
                        EV5 = new int[]
                                {edge, E2, E3, E4}; // edges at the new site
                        // Refreshes the four edges at vertS, both new faces, and the normals and
                        // mean normals of vertS and its four neighbors.
                        for (int i = 0; i < EV5.length; i++)
                        {
                            findEdgeVector(EV5[i]);
                            findEdgeLength(EV5[i]);
                            findMeanEdgeGeometry(EV5[i]);
                            edgesFound[EV5[i]] = true;
                        }
                        findFaceNormalVectorAndArea(T1);
                        findFaceNormalVectorAndArea(T2);
                        findFaceMeanNormalVectorAndArea(T1);
                        findFaceMeanNormalVectorAndArea(T2);
                        faceNormalsFound[T1] = true;
                        faceNormalsFound[T2] = true;
                        for (int i = 0; i < NV5.length; i++)
                        {
                            findSiteNormalVector((NV5[i]).vertJ);
                            findSiteMeanNormalVector((NV5[i]).vertJ);
                        }
                        findSiteNormalVector(sites[vertS].vertJ);
                        findSiteMeanNormalVector(sites[vertS].vertJ);
                        if (remeshUsingCurvature)
                        { sites[vertS].estimateCurvature(); }
                    }
                }
            }
        }
        // Copies the collected indices and gives each new site a symmetry clique with its mirror
        // site.
        newSiteIndices = (Integer[]) ((new Vector(newSiteIndicesVector)).toArray(new Integer[0]));
        for (int i = 0; i < newSiteIndices.length; i++)
        {
            addNewSymmetricClique(newSiteIndices[i].intValue());
        }
        // Smooth mode recomputes all geometry, including the per-site normal floats; the index
        // arrays are rebuilt last, so they reflect every disabled and added face.
        if (smoothSurface)
        { estimateAllSiteGeometry(); }
        createValidGeometryIndexArrays();
    }


    /**
     * Writes the face's unit normal into its three-float slot, with the same effect as
     * updateFaceNormalsFloats; for example, face 2 fills entries 6 to 8.
     */
    public void setFloatsfromNormal(int face)
    {
        faceNormalsFloats[3 * face] = faceNormals[face].x;
        faceNormalsFloats[3 * face + 1] = faceNormals[face].y;
        faceNormalsFloats[3 * face + 2] = faceNormals[face].z;
    }



    // subdivide triangles


    public void subdivideTriangles(float maxArea)
    {
        // Replaces each valid face whose twice-area exceeds 2 * maxArea with three faces meeting
        // at a new site on its centroid. Example: maxArea 0.5 gives a threshold of 1.0, so the
        // triangle (0,0,0), (1,0,0), (0,1,0), whose twice-area is exactly 1.0, is kept.
        maxArea *= 2.0; // compare against twiceFaceArea, saves a division
        int[][] newTriVerts = new int[3][];
        int[][] newTriEdges = new int[3][];
        int[] newTris = new int[3];
        int[] newEdges = new int[3];
        // This local edges array shadows the field: inside this method edges[j] is side j of the
        // face being split, while addNewEdge and the other methods still use the field.
        int[] edges = new int[3];
        int[] verts = new int[3];
        for (int i = 0; i < 3; i++)
        {
            newTriVerts[i] = new int[3];
            newTriEdges[i] = new int[3];
        }
        // faceCount is reread on every pass, so faces appended by splits are visited too. Each
        // child has one third of its parent's area, so a face over three times the threshold is
        // split again.
        for (int i = 0; i < faceCount; i++)
        {
            if (validFaces[i] && (twiceFaceAreas[i] > maxArea))
            {
                int largeTriangle = i;
                Point3f position = new Point3f();
                Point3f meanPosition = new Point3f();
                // Centroid of the three corners, for both the current and the mean positions.
                for (int j = 0; j < 3; j++)
                {
                    position.add(coordinates[coordinateIndices[3 * largeTriangle + j]]);
                    meanPosition.add(sites[coordinateIndices[3 * largeTriangle + j]].getMean());
                }
                position.scale(1.0f / 3.0f);
                meanPosition.scale(1.0f / 3.0f);
                int newVert = addNewSite(position);
                sites[newVert].setMean(meanPosition);
                System.arraycopy(coordinateIndices, 3 * largeTriangle, verts, 0, 3); // copy verts of face to be removed
                for (int j = 0; j < 3; j++)  // generate new edges
                {
                    // New edge j joins the new site, as first endpoint, to corner j.
                    newEdges[j] = addNewEdge(newVert, coordinateIndices[3 * largeTriangle + j]);
                    System.arraycopy(faceToEdgeIndices[largeTriangle], 0, edges, 0, 3);
                }
                // Child j replaces corner (j+2)%3 with the new site and keeps old side j: child 0
                // is (v0, v1, N), child 1 is (N, v1, v2) and child 2 is (v0, N, v2). Its edge list
                // takes new edges at entries (j+1)%3 and (j+2)%3, so entry k is still the edge
                // from corner k to k+1.
                for (int j = 0; j < 3; j++)//setup new face array
                {
                    System.arraycopy(verts, 0, newTriVerts[j], 0, 3);
                    System.arraycopy(faceToEdgeIndices[largeTriangle], 0, newTriEdges[j], 0, 3);
                    replaceIntByIndex(newTriVerts[j], (j + 2) % 3, newVert, 1);   // copy verts and set new vert in face array
                    replaceIntByIndex(newTriEdges[j], (j + 1) % 3, newEdges[(j + 1) % 3], 1); // substitute new edges
                    replaceIntByIndex(newTriEdges[j], (j + 2) % 3, newEdges[j], 1); // substitute new edges
                    newTris[j] = addNewFace(newTriVerts[j]);
                    // addNewFace leaves the edge list to the caller, so it is copied in here.
                    System.arraycopy(newTriEdges[j], 0, faceToEdgeIndices[newTris[j]], 0, 3); // faceToEdgeIndices array is now set for NEW faces
                }
                // rearrange prior arrays for old verts
                Site[] neighbors = new Site[3];
                Site newSite = sites[newVert];
                for (int j = 0; j < 3; j++)
                { neighbors[j] = sites[verts[j]]; }// create neighbor array for new site
                // Edges go in before neighbors: addEdgesToSite skips neighbors the site already
                // has, so adding neighbors first would drop every edge.
                addEdgesToSite(newEdges, neighbors, newSite);  // add new edges and neighbors to new site
                addNeighborsToSite(neighbors, newSite);
                newSite.faceIndices = addInts(newSite.faceIndices, newTris); // track new faces on new site
                // New edge j borders children (j+2)%3 and j, the two children that contain corner
                // j; for example, edge 0 borders children 2 and 0.
                for (int j = 0; j < 3; j++)
                {
                    for (int k = 0; k < 2; k++)  // add new faces to new edges
                    { edgeToFaceIndices[newEdges[j]][k] = newTris[(j + k + 2) % 3];}
                }
                for (int j = 0; j < 3; j++)//now set new edge to face, add new edges at old verts
                {
                    // Each old corner gains the new site as a neighbor and the new edge in
                    // matching order, and its old side j now borders child j instead of the
                    // removed face.
                    addNeighborToSite(sites[newVert], sites[verts[j]]);
                    addEdgeToSite(newEdges[j], sites[verts[j]]);
                    replaceIntByValue(edgeToFaceIndices[edges[j]], largeTriangle, newTris[j]);
                    for (int k = 0; k < 2; k++)  // add new faces to old vertices
                    { sites[verts[j]].faceIndices = addInt(sites[verts[j]].faceIndices, newTris[(j + k + 2) % 3]);}
                }
                // Corner j has gained children (j+2)%3 and j, and here it loses the parent face,
                // which is then disabled.
                for (int j = 0; j < 3; j++) // remove large triangle
                { sites[verts[j]].faceIndices = removeIntByValue(sites[verts[j]].faceIndices, largeTriangle); }
                disableFace(largeTriangle);
                // The outer sides keep their endpoints, so only their mean edge data is refreshed;
                // the three children then get normals and areas for both current and mean
                // positions.
                for (int j = 0; j < 3; j++)// refresh mean geometry of the outer edges
                { findMeanEdgeGeometry(edges[j]); }
                for (int j = 0; j < 3; j++)
                {
                    findFaceNormalVectorAndArea(newTris[j]);
                    findFaceMeanNormalVectorAndArea(newTris[j]);
                }

            }
        }
        createValidGeometryIndexArrays(); // purge disables
    }
}
