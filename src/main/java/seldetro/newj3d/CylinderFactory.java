package seldetro.newj3d;

import java.util.ArrayList;

import javax.media.j3d.Geometry;

/**
 * This class is used to create cylindrical geometry.
 *
 */
public class CylinderFactory extends GeometryFactory {

    private ConeFactory fact = null;

    /**
     * Create a new cylinder shape with the specified radius and angles. If the
     * <tt>innerRadius</tt> is non-zero, then the shape is modeled as an annular
     * cylinder.
     *
     * @param outerRadius the cylinder's outer radius
     * @param innerRadius the cylinder's inner radius (or 0 if modeling a solid
     * cylinder)
     * @param height the cylinder's height (along the Y-axis)
     * @param thetaStart the starting angle
     * @param thetaEnd the ending angle
     * @param rDivs the number of radial divisions
     * @param hDivs the number of height divisions
     * @param thDivs the number of azimuthal divisions
     */
    public CylinderFactory(double outerRadius, double innerRadius, double height,
                           double thetaStart, double thetaEnd,
                           int rDivs, int hDivs, int thDivs) {
        // An inner radius of exactly zero gives a solid cylinder. Any other value gives a shell
        // with thickness outer - inner. For example, outer 2 and inner 0.5 give thickness 1.5.
        if (innerRadius == 0) {
            fact = new ConeFactory(outerRadius, outerRadius, height,
                                   thetaStart, thetaEnd, rDivs, hDivs, thDivs);
        } else {
            // A cylinder is a cone whose top and bottom radii are equal.
            fact = new ConeFactory(outerRadius, outerRadius, height,
                                   thetaStart, thetaEnd,
                                   outerRadius - innerRadius,
                                   rDivs, hDivs, thDivs);
        }
    }

    /**
     * Create the cylindrical geometry.
     *
     * @return the cylinder geometry
     */
    @Override
    public ArrayList<Geometry> generateShape() {
        // The shape comes from the wrapped cone factory's surfaces, with this object's tiling.
        fact.setUTiling(getUTiling());
        fact.setVTiling(getVTiling());
        return fact.generateShape();
    }
}
