package sculpt;

/**
 * Stand-in for the native arm interface of the Microscribe (a JNI library that is not here):
 * it reports a fixed stylus pose, x y z in inches and angles a b c in radians, and no button.
 */
public class input
{
    public void CEndArm() { }

    public void CGetPoints() { }

    public int CGetButtons() { return 0; }

    public double getX() { return 7.86; }

    public double getY() { return 4.88; }

    public double getZ() { return -13.70; }

    public double getA() { return -3.10; }

    public double getB() { return 0.09; }

    public double getC() { return 0.36; }
}
