package shapes;

/**
 * A cube from -1 to 1 on each axis with a colour per face, as com.sun.j3d.utils.geometry.ColorCube
 * builds it.
 */
public class ColorCube extends com.sun.j3d.utils.geometry.ColorCube {

    /**
     * Geometry and colours are exactly those of the parent's no-argument constructor.
     */
    public ColorCube() {
        super();
    }
}
