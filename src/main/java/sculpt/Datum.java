/*
 * Represents one input data point of a stroke, with a weight and spread, a translucent spread
 * sphere drawn around it and a colour entry in its stroke's shared point geometry. The full
 * constructor builds the sphere, places it with a translation to the point and colours the point.
 * Later calls to setDistanceThreshold or setWeightScale rebuild the sphere appearance, and they
 * rescale the sphere when the stroke is VISIBLE. Selection and a global high-energy switch choose
 * the point colour in updateAppearance. grabNearestSite links the datum to the closest sampled
 * site of a clique array.
 */
package sculpt;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import utils.Java3DUtils;

public class Datum {

    Point3f coordinates;
    float spread = 1.0f;			// spread of individual datum
    float weight = 1.0f;			// weight of individual datum
    /**
     * The stroke-level scale factor multiplied by this datum's own weight or spread;
     * setWeightScale and setSpreadScale set these.
     */
    float scaledWeight = 1.0f;
    float scaledSpread = 1.0f;
    float oneOverTwiceSpread = 1.0f;

    /**
     * Becomes the spread sphere's scale in updateShapes, replacing the initial 3 * spread scale.
     */
    float distThreshold = 0.0f;

    float exponentialSum = 0.0f;

    float minDistance = 0.0f;
    float minDistanceSquared = 0.0f;

    public boolean highEnergyApp = false;

    BranchGroup datumSpreadGroup;
    Primitive spreadSphere;
    Shape3D pointShape;
    Appearance sphereAppearance;
    Appearance spreadSphereAppearance;
    TransformGroup datumSpreadTG;
    Transform3D datumSpreadTransform;
    Stroke stroke;
    /**
     * Position of this datum's colour entry in stroke.dataGeometry, where updateAppearance writes.
     */
    int index;

    public boolean hasHighEnergy = false;

    static Appearance datumPointAppearance;
    static PolygonAttributes datumPA;
    static Color3f datumColor = new Color3f(0.2f, 0.2f, 0.6f);
    static Color3f datumHighEnergyColor = new Color3f(0.6f, 0.2f, 0.2f);
    static Color3f datumSelectedColor = new Color3f(0.2f, 0.6f, 0.2f);

    /**
     * A global switch shared by every Datum; a datum shows the high-energy colour only when both
     * this and its own hasHighEnergy are true.
     */
    static boolean highEnergyOn = false;

    public boolean selected = true;

    public Site nearestSite;

    static {
        // The point appearance is built once and shared by every Datum. The colouring capabilities
        // must be set before it becomes live so that colours can still be changed later.
        datumPA = new PolygonAttributes();
        datumPA.setCullFace(PolygonAttributes.CULL_NONE);

		datumPointAppearance = Sculptor.SphereAppearance();
		datumPointAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.6f));
		datumPointAppearance.setPolygonAttributes(datumPA);
		datumPointAppearance.setPointAttributes(new PointAttributes(8.0f, true));
        datumPointAppearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        datumPointAppearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
    }

    /**
     * Builds no scene-graph nodes and leaves stroke and index unset; getSpreadShape creates the
     * spread sphere group on first request.
     */
    public Datum(Point3f coords) {
        coordinates = coords;
        makeDatumShapes();
    }

    public static void setHighEnergyVisualization(boolean state) {
        highEnergyOn = state;
    }

    public static boolean getHighEnergyVisualization() {
        return highEnergyOn;
    }

    /**
     * The order matters: makeSpreadGroups adds the sphere that makeSpreadShapes creates, and
     * updateAppearance needs stroke and index to be set already.
     */
    public Datum(Point3f coords, float weightArg, float spreadArg, Stroke strokeArg, int datumIndex) {
        spread = spreadArg;
        weight = weightArg;
        stroke = strokeArg;
        index = datumIndex;
        coordinates = coords;
        makeSpreadShapes();
        makeSpreadGroups();
        updateAppearance();
    }

    public void detach() {
    }

    public void makeSpreadGroups() {
        datumSpreadTG = new TransformGroup();
        Java3DUtils.SetLimitedTransformGroupPerms(datumSpreadTG);

				datumSpreadTG.addChild(spreadSphere);
        datumSpreadTransform = new Transform3D();
        SetDatumTransform(datumSpreadTransform, coordinates);
        // The unit sphere is scaled to radius 3 * spread (e.g. spread 0.5 gives radius 1.5) until
        // updateShapes rescales it.
        datumSpreadTransform.setScale(3.0f * spread);
        datumSpreadTG.setTransform(datumSpreadTransform);
        datumSpreadGroup = new BranchGroup();
        Java3DUtils.setStandardPermissions(datumSpreadGroup);
        datumSpreadGroup.addChild(datumSpreadTG);
    }

    public void makeSpreadShapes() {
        spreadSphere = new Sphere(1.0f, 65, 12);
        makeSpreadSphereAppearance();
	spreadSphere.setAppearance(spreadSphereAppearance);
    }

    public void makeDatumShapes() {
    }


    /**
     * Transform3D.set(Vector3d) makes dTrans a pure translation to the datum, discarding any
     * earlier rotation or scale.
     */
    public void SetDatumTransform(Transform3D dTrans, Point3f datum) {
        Vector3d goTo = new Vector3d(datum);
        dTrans.set(goTo);
    }

    /**
     * Rescales only when the stroke is VISIBLE. The sphere appearance is rebuilt on every call, so
     * a value set earlier by setTransparency is lost.
     */
    public void updateShapes() {
        // setScale keeps the translation set in makeSpreadGroups.
        if (stroke.visibility == Stroke.VISIBLE) {
            datumSpreadTransform.setScale(distThreshold);
            datumSpreadTG.setTransform(datumSpreadTransform);
        }

        makeSphereAppearance();
    }

    public void setDistanceThreshold(float thresh) {
        distThreshold = thresh;
        updateShapes();
    }

    public void setSpreadScale(float scale) {
        scaledSpread = scale * spread;
        // A scale of 0 gives 0 * spread = 0 and ends up here.
        if (scaledSpread <= 0.0f) {
            // keep the spread strictly positive
            scaledSpread = 2.938736e-39f;
        }
    }

    /**
     * Also rebuilds the sphere appearance through updateShapes; that appearance's transparency
     * uses the unscaled weight, not scaledWeight.
     */
    public void setWeightScale(float scale) {
        scaledWeight = scale * weight;
        updateShapes();
    }

    public float getSpread() {
        return spread;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Builds the spread nodes lazily for data made with the coordinates-only constructor; later
     * calls return the same group.
     */
    public BranchGroup getSpreadShape() {
        if (datumSpreadGroup == null) {
            makeSpreadShapes();
            makeSpreadGroups();
        }
        return datumSpreadGroup;
    }


    public void makeSphereAppearance() {
        Color3f eColor = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f sColor = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f objColor = new Color3f(0.4f, 0.2f, 0.6f);

        Material m = new Material(objColor, eColor, objColor, sColor, 100.0f);
        sphereAppearance = new Appearance();
        sphereAppearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        m.setLightingEnable(true);
        // A weight below 1 becomes transparency 1 - weight (e.g. 0.25 gives 0.75); a weight of 1
        // or more stays opaque.
        float trans = 0.0f;
        if (weight < 1.0f)
            trans = 1.0f - weight;
        sphereAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, trans));
        sphereAppearance.setMaterial(m);
    }

    public void makeSpreadSphereAppearance() {
    	Color3f eColor = new Color3f(0.0f, 0.0f, 0.0f);
    	Color3f sColor = new Color3f(1.0f, 1.0f, 1.0f);
    	Color3f objColor = new Color3f(0.8f, 0.8f, 0.8f);

    	Material m = new Material(objColor, eColor, objColor, sColor, 100.0f);
        spreadSphereAppearance = new Appearance();
        spreadSphereAppearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        m.setLightingEnable(true);
        // A transparency of 0.95 draws the spread sphere nearly see-through.
        float trans = 0.95f;
        spreadSphereAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, trans));
        spreadSphereAppearance.setMaterial(m);
    }

    /**
     * sphereAppearance exists only after makeSphereAppearance has run, for example via
     * setDistanceThreshold or setWeightScale.
     */
    public void setTransparency(float trans) {
	sphereAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, trans));
    }

    public void updateAppearance() {
        // high energy coloring overrides the selection coloring
        Color3f newColor = new Color3f();
        if (selected)
            newColor.set(datumSelectedColor);
        else
            newColor.set(datumColor);
        if (highEnergyOn && hasHighEnergy) {
            newColor.set(datumHighEnergyColor);
        }
        // The colour goes into the stroke's shared point geometry at this datum's index, not into
        // a shape owned by the datum.
        stroke.dataGeometry.setColor(index, newColor);
    }

    public void select(boolean selectMe) {
        selected = selectMe;
        updateAppearance();
    }

    public void grabNearestSite(Clique[] cliques) {
        float closestValue = Float.MAX_VALUE;
        float dist = 0.0f;
        // Checks only every siteDecimation-th clique (e.g. with 3, cliques 0, 3, 6, ...) and only
        // its first site. Empty cliques are skipped, ties keep the earlier site, and if no clique
        // qualifies nearestSite keeps its old value.
        for (int i = 0; i < cliques.length; i += Sculptor.siteDecimation) {
            if (cliques[i].sites.length != 0) {
                dist = coordinates.distance(cliques[i].sites[0].f);
                if (dist < closestValue) {
                    closestValue = dist;
                    nearestSite = cliques[i].sites[0];
                }
            }
        }
    }

}  // end class Datum
