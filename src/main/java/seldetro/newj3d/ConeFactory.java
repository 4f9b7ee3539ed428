package seldetro.newj3d;

import java.util.HashMap;

/**
 * Models either a cone or a frustum of a cone. It can be hollow and can be
 * limited to an angular range, which permits generation of pie-cuts, slices,
 * etc.
 *
 */
public class ConeFactory extends GeometryFactory {
    /**
     * The error tolerance for computing the coordinates for frusta.
     */
    private double tol = 0.0000000001;

    /**
     * Generates a new cone shape with the specified radius in the XZ-plane
     * centered about the origin. The cone's axis is in the Y-direction.
     *
     * @param radius The cone's base radius.
     * @param height The cone's height.
     */
    public ConeFactory(double radius, double height) {
        this(0, radius, height);
    }

    /**
     * Generates a new cone shape with the specified radius in the XZ-plane
     * centered about the origin. The cone's axis is in the Y-direction.
     *
     * @param topRadius The cone's top radius. Setting this to zero results in
     * a true cone, while a non-zero value results in a frustum.
     * @param bottomRadius The cone's bottom radius.
     * @param height The cone's height.
     */
    public ConeFactory(double topRadius, double bottomRadius, double height) {
        this(topRadius, bottomRadius, height, 0, 2 * Math.PI);
    }

    /**
     * Generates a new cone shape with the specified radius in the XZ-plane
     * centered about the origin. The cone's axis is in the Y-direction.
     *
     * @param topRadius The cone's top radius. Setting this to zero results in
     * a true cone, while a non-zero value results in a frustum.
     * @param bottomRadius The cone's bottom radius.
     * @param height The cone's height.
     * @param thetaStart The start angle for the theta direction.
     * @param thetaEnd The end angle for the theta direction.
     */
    public ConeFactory(double topRadius, double bottomRadius, double height,
                       double thetaStart, double thetaEnd) {
        this(topRadius, bottomRadius, height, thetaStart, thetaEnd, 4, 5, 24);
    }

    /**
     * Generates a new hollow cone shape with the specified radius in the
     * XZ-plane centered about the origin. The cone's axis is in the
     * Y-direction.
     *
     * @param topRadius The cone's top radius. Setting this to zero results in
     * a true cone, while a non-zero value results in a frustum.
     * @param bottomRadius The cone's bottom radius.
     * @param height The cone's height.
     * @param thetaStart The start angle for the theta direction.
     * @param thetaEnd The end angle for the theta direction.
     * @param thickness The shell's thickness.
     */
    public ConeFactory(double topRadius, double bottomRadius, double height,
                       double thetaStart, double thetaEnd, double thickness) {
        this(topRadius, bottomRadius, height, thetaStart, thetaEnd, thickness,
             4, 5, 24);
    }

    /**
     * Generates a new cone shape with the specified radius in the XZ-plane
     * centered about the origin. The cone's axis is in the Y-direction.
     *
     * @param topRadius The cone's top radius. Setting this to zero results in
     * a true cone, while a non-zero value results in a frustum.
     * @param bottomRadius The cone's bottom radius.
     * @param height The cone's height.
     * @param thetaStart The start angle for the theta direction.
     * @param thetaEnd The end angle for the theta direction.
     * @param rDivs The number of subdivisions in the radial direction.
     * @param hDivs The number of subdivisions in the height direction.
     * @param thDivs The number of subdivisions in the theta direction.
     */
    public ConeFactory(double topRadius, double bottomRadius, double height,
                       double thetaStart, double thetaEnd,
                       int rDivs, int hDivs, int thDivs) {
        //Reverse the theta direction.
        thetaStart = -thetaStart;
        // Both angles are negated, so the sweep runs the other way. For example, 0..π/2 becomes
        // 0..-π/2. Every surface below reads these negated values.
        thetaEnd = -thetaEnd;

        //Create the cone.
        ParametricSurface cone = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "(r1*v/h + r2*(h-v)/h)*cos(u)",
                "v-h/2",
                "(r1*v/h + r2*(h-v)/h)*sin(u)");
        // These are directions, not true partial derivatives. d/du of r·cos(u) is -r·sin(u); the
        // expressions drop the radius and sign.
        cone.setDerivatives("u", "sin(u)", "0", "-cos(u)");
        // The radius is r1·v/h + r2·(h-v)/h, so at v = 0 it is r2 (bottom, y = -h/2) and at v = h
        // it is r1 (top, y = h/2). Its derivative with respect to v is (r1-r2)/h, given here
        // multiplied by h.
        cone.setDerivatives("v", "(r1 - r2)*cos(u)", "h", "(r1 - r2)*sin(u)");
        cone.setULimits("thStart", "thEnd");
        cone.setVLimits("0", "h");
        cone.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
        cone.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
        cone.setuSubdivs(thDivs);
        cone.setvSubdivs(hDivs);
        cone.setFlipNormals(true);

        // The map starts with only the body; caps and cut walls are added below when needed.
        surfaces = new HashMap<>(1);
        surfaces.put(BODY, cone);
        // A zero radius means the surface meets in an apex, so no cap is added on that end.
        if (topRadius > 0.0) {
            ParametricSurface disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "v*cos(u)",
                    "h/2",
                    "v*sin(u)");
            disc.setULimits("thStart", "thEnd");
            disc.setVLimits("0", "r1");
            disc.setConstants("r1", topRadius, "h", height);
            disc.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
            disc.setDerivatives("u", "sin(u)", "0", "-cos(u)");
            disc.setDerivatives("v", "cos(u)", "0", "sin(u)");
            disc.setuSubdivs(thDivs);
            disc.setvSubdivs(rDivs);
            disc.setFlipNormals(false);
            surfaces.put(TOP, disc);
        }
        if (bottomRadius > 0.0) {
            ParametricSurface disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "v*cos(u)",
                    "-h/2",
                    "v*sin(u)");
            disc.setULimits("thStart", "thEnd");
            disc.setVLimits("0", "r2");
            disc.setConstants("r2", bottomRadius, "h", height);
            disc.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
            disc.setDerivatives("u", "sin(u)", "0", "-cos(u)");
            disc.setDerivatives("v", "cos(u)", "0", "sin(u)");
            disc.setFlipNormals(true);
            disc.setuSubdivs(thDivs);
            disc.setvSubdivs(rDivs);
            surfaces.put(BOTTOM, disc);
        }

        double tol = 0.0000000001;
        // d counts full turns in the sweep. For 0..-π, d = 0.5 and the two cut walls are added.
        // For 0..-2π, d = 1 and the surface closes on itself, so no walls are added. Whole
        // multiples within tol count as closed.
        double d = Math.abs(thetaEnd - thetaStart) / (2.0 * Math.PI);
        if (Math.abs(d - Math.round(d)) > tol) {
            ParametricSurface disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "u*cos(thStart)",
                    "v - h/2",
                    "u*sin(thStart)");
            // The radial limit depends on the height v, so v must be mapped before u.
            // setFirstAxis("v") ensures that.
            disc.setULimits("0", "r1*v/h + r2*(h-v)/h");
            disc.setVLimits("0", "h");
            disc.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
            disc.addConstants("thStart", thetaStart);
            disc.setFirstAxis("v");
            // The start and end walls have the same parameter form, so opposite flip flags make
            // them face away from each other.
            disc.setFlipNormals(true);
            disc.setuSubdivs(rDivs);
            disc.setvSubdivs(hDivs);
            surfaces.put(FRONT, disc);

            disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "u*cos(thEnd)",
                    "v - h/2",
                    "u*sin(thEnd)");
            disc.setULimits("0", "r1*v/h + r2*(h-v)/h");
            disc.setVLimits("0", "h");
            disc.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
            disc.addConstants("thEnd", thetaEnd);
            disc.setFirstAxis("v");
            disc.setuSubdivs(rDivs);
            disc.setvSubdivs(hDivs);
            disc.setFlipNormals(false);
            surfaces.put(BACK, disc);
        }
    }

    /**
     * Generates a new hollow cone shape with the specified radius in the
     * XZ-plane centered about the origin. The cone's axis is in the
     * Y-direction.
     *
     * @param topRadius The cone's top radius. Setting this to zero results in
     * a true cone, while a non-zero value results in a frustum.
     * @param bottomRadius The cone's bottom radius.
     * @param height The cone's height.
     * @param thetaStart The start angle for the theta direction.
     * @param thetaEnd The end angle for the theta direction.
     * @param thickness The shell's thickness.
     * @param rDivs The number of subdivisions in the radial direction.
     * @param hDivs The number of subdivisions in the height direction.
     * @param thDivs The number of subdivisions in the theta direction.
     */
    public ConeFactory(double topRadius, double bottomRadius, double height,
                       double thetaStart, double thetaEnd, double thickness,
                       int rDivs, int hDivs, int thDivs) {
        //Reverse the theta direction.
        thetaStart = -thetaStart;
        thetaEnd = -thetaEnd;

        //Make a cone with the outer dimensions.
        ParametricSurface cone = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "(r1*v/h + r2*(h-v)/h)*cos(u)",
                "v-h/2",
                "(r1*v/h + r2*(h-v)/h)*sin(u)");
        cone.setDerivatives("u", "sin(u)", "0", "-cos(u)");
        cone.setDerivatives("v", "(r1 - r2)*cos(u)", "h", "(r1 - r2)*sin(u)");
        cone.setULimits("thStart", "thEnd");
        cone.setVLimits("0", "h");
        cone.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
        cone.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
        cone.setuSubdivs(thDivs);
        cone.setvSubdivs(hDivs);
        cone.setFlipNormals(true);

        surfaces = new HashMap<>(1);
        surfaces.put(BODY, cone);
        // Thickness is capped at the smaller radius so the inner radii never go negative. For
        // example, with radii 1 and 3 and thickness 2, thickness becomes 1 and the inner top
        // radius is 0.
        if (thickness > topRadius) {
            thickness = topRadius;
        }
        if (thickness > bottomRadius) {
            thickness = bottomRadius;
        }

        //Make a second cone with the inner dimensions.
        cone = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "(r1*v/h + r2*(h-v)/h)*cos(u)",
                "v-h/2",
                "(r1*v/h + r2*(h-v)/h)*sin(u)");
        cone.setDerivatives("u", "sin(u)", "0", "-cos(u)");
        cone.setDerivatives("v", "(r1 - r2)*cos(u)", "h", "(r1 - r2)*sin(u)");
        cone.setULimits("thStart", "thEnd");
        cone.setVLimits("0", "h");
        cone.setConstants(
                "r1", topRadius - thickness,
                "r2", bottomRadius - thickness,
                "h", height);
        cone.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
        cone.setuSubdivs(thDivs);
        cone.setvSubdivs(hDivs);
        // The inner body is not flipped while the outer one is, so the inner wall faces the
        // opposite way, toward the hollow.
        cone.setFlipNormals(false);
        surfaces.put(INNER_BODY, cone);

        //Make the disks
        if (Math.abs(thickness) > tol) {
            //Make upper disk.
            ParametricSurface disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "v*cos(u)",
                    "h/2",
                    "v*sin(u)");
            disc.setULimits("thStart", "thEnd");
            // The cap is a ring from the inner radius to the outer radius, rather than a full
            // disc.
            disc.setVLimits("tr1", "r1");
            disc.setConstants(
                    "r1", topRadius,
                    "tr1", topRadius - thickness,
                    "h", height);
            disc.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
            disc.setDerivatives("u", "sin(u)", "0", "-cos(u)");
            disc.setDerivatives("v", "cos(u)", "0", "sin(u)");
            disc.setuSubdivs(thDivs);
            disc.setvSubdivs(rDivs);
            disc.setFlipNormals(false);
            surfaces.put(TOP, disc);

            //Make bottom disk.
            disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "v*cos(u)",
                    "-h/2",
                    "v*sin(u)");
            disc.setULimits("thStart", "thEnd");
            disc.setVLimits("tr2", "r2");
            disc.setConstants(
                    "r2", bottomRadius,
                    "tr2", bottomRadius - thickness,
                    "h", height);
            disc.addConstants("thStart", thetaStart, "thEnd", thetaEnd);
            disc.setDerivatives("u", "sin(u)", "0", "-cos(u)");
            disc.setDerivatives("v", "cos(u)", "0", "sin(u)");
            disc.setFlipNormals(true);
            disc.setuSubdivs(thDivs);
            disc.setvSubdivs(rDivs);
            surfaces.put(BOTTOM, disc);
        }

        // The same full-turn test as the solid constructor: cut walls are added only for a partial
        // sweep.
        double d = Math.abs(thetaEnd - thetaStart) / (2.0 * Math.PI);
        if (Math.abs(d - Math.round(d)) > tol) {
            //Make the disk at the start angle.
            ParametricSurface disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "u*cos(thStart)",
                    "v - h/2",
                    "u*sin(thStart)");
            // Each wall spans only the shell, from the inner surface to the outer surface at the
            // current height.
            disc.setULimits("r1*v/h + r2*(h-v)/h-thick",
                            "r1*v/h + r2*(h-v)/h");
            disc.setVLimits("0", "h");
            disc.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
            disc.addConstants("thick", thickness);
            disc.addConstants("thStart", thetaStart);
            disc.setFirstAxis("v");
            disc.setFlipNormals(true);
            disc.setuSubdivs(rDivs);
            disc.setvSubdivs(hDivs);
            surfaces.put(FRONT, disc);

            //Make the disk at the end angle.
            disc = new ParametricSurface(
                    ParametricSurface.SurfaceType.CARTESIAN,
                    "u*cos(thEnd)",
                    "v - h/2",
                    "u*sin(thEnd)");
            disc.setULimits("r1*v/h + r2*(h-v)/h-thick",
                            "r1*v/h + r2*(h-v)/h");
            disc.setVLimits("0", "h");
            disc.setConstants("r1", topRadius, "r2", bottomRadius, "h", height);
            disc.addConstants("thick", thickness);
            disc.addConstants("thEnd", thetaEnd);
            disc.setFirstAxis("v");
            disc.setuSubdivs(rDivs);
            disc.setvSubdivs(hDivs);
            disc.setFlipNormals(false);
            surfaces.put(BACK, disc);
        }
    }
}
