package seldetro.newj3d;

import java.util.HashMap;

/**
 * A simple class for creating box geometry using Java3D. The box can be created
 * with specified subdivisions for each face. The box is centered about the
 * origin.
 *
 */
public class BoxFactory extends GeometryFactory {

    /**
     * Constructs a new <code>BoxFactory</code> with the specified dimensions.
     *
     * @param width The box's width.
     * @param height The box's height.
     * @param depth The box's depth.
     * @param wDivs The number of horizontal subdivisions to use when creating
     * the box's faces.
     * @param hDivs The number of vertical subdivisions to use when creating the
     * box's faces.
     * @param dDivs The number of depth subdivisions to use when creating the
     * box's faces.
     */
    public BoxFactory(double width, double height, double depth,
                      int wDivs, int hDivs, int dDivs) {
        // Six faces, one per side constant. Each face spans the whole box, from -size/2 to +size/2
        // on both parameter axes.
        surfaces = new HashMap<>(6);
        ParametricSurface face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "u",
                "h/2",
                "v");
        // The top face lies in the plane y = h/2, with u running across the width and v across the
        // depth.
        face.setULimits("-w/2", "w/2");
        face.setVLimits("-d/2", "d/2");
        face.setuSubdivs(wDivs);
        face.setvSubdivs(dDivs);
        face.setConstants("w", width, "h", height, "d", depth);
        surfaces.put(TOP, face);
        face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "u",
                "-h/2",
                "v");
        face.setULimits("-w/2", "w/2");
        face.setVLimits("-d/2", "d/2");
        face.setuSubdivs(wDivs);
        face.setvSubdivs(dDivs);
        face.setConstants("w", width, "h", height, "d", depth);
        // This face is built like the top face, so flipping reverses its triangle winding. That
        // makes it face the opposite way from the top.
        face.setFlipNormals(true);
        surfaces.put(BOTTOM, face);

        face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "u",
                "v",
                "d/2");
        face.setULimits("-w/2", "w/2");
        face.setVLimits("-h/2", "h/2");
        face.setuSubdivs(wDivs);
        face.setvSubdivs(hDivs);
        // The front plane (z = d/2) uses the same parameter order as the back plane, so one of the
        // two must be flipped to face the other way.
        face.setFlipNormals(true);
        face.setConstants("w", width, "h", height, "d", depth);
        surfaces.put(FRONT, face);
        face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "u",
                "v",
                "-d/2");
        face.setULimits("-w/2", "w/2");
        face.setVLimits("-h/2", "h/2");
        face.setuSubdivs(wDivs);
        face.setvSubdivs(hDivs);
        face.setConstants("w", width, "h", height, "d", depth);
        surfaces.put(BACK, face);

        face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "w/2",
                "v",
                "u");
        face.setULimits("-d/2", "d/2");
        face.setVLimits("-h/2", "h/2");
        face.setuSubdivs(dDivs);
        face.setvSubdivs(hDivs);
        face.setConstants("w", width, "h", height, "d", depth);
        // u runs along depth here and is written into z, so wDivs does not apply; dDivs and hDivs
        // set the grid.
        surfaces.put(RIGHT, face);
        face = new ParametricSurface(
                ParametricSurface.SurfaceType.CARTESIAN,
                "-w/2",
                "v",
                "u");
        face.setULimits("-d/2", "d/2");
        face.setVLimits("-h/2", "h/2");
        face.setuSubdivs(dDivs);
        face.setvSubdivs(hDivs);
        // Flipped for the same reason as the front: it mirrors the right face with the same
        // parameter order.
        face.setFlipNormals(true);
        face.setConstants("w", width, "h", height, "d", depth);
        surfaces.put(LEFT, face);
    }
}
