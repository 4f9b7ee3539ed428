package collision.rapid;

import java.util.ArrayList;

import javax.media.j3d.Transform3D;

/*
 * Part of a small working replacement for the RAPID collision-detection library (not
 * available from any registry): collides two models placed by their transforms, going down
 * both box trees with separating-axis tests and testing the triangles of leaf pairs exactly.
 */
public class RAPID {

    public int RAPID_num_box_tests = 0;
    public int RAPID_num_tri_tests = 0;
    public int RAPID_num_contacts = 0;

    ArrayList<RAPIDCollisionPair> contacts = new ArrayList<RAPIDCollisionPair>();

    /** model 2 into model 1 coordinates: p1 = L p2 + T */
    double[][] L = new double[3][3];
    double[] T = new double[3];
    /** the 15 box separating axes (in model 1 coordinates) and their dot products with L's columns */
    double[][] axes = new double[15][];
    double[][] axisDotU = new double[15][3];
    boolean firstContact;

    public RAPID() {
    }

    /** Collides with the first contact only. */
    public void RAPID_Collide(Transform3D t1, RAPIDModel m1, Transform3D t2, RAPIDModel m2) {
        RAPID_Collide(t1, m1, t2, m2, 2);
    }

    /**
     * Finds the intersecting triangle pairs of m1 and m2, placed by t1 and t2.
     * @param flag 1: all contacts, 2: first contact only
     */
    public void RAPID_Collide(Transform3D t1, RAPIDModel m1, Transform3D t2, RAPIDModel m2, int flag) {
        RAPID_num_box_tests = RAPID_num_tri_tests = RAPID_num_contacts = 0;
        contacts.clear();
        firstContact = (flag != 1);
        if (m1.root == null || m2.root == null) {
            return;
        }

        Transform3D rel = new Transform3D(t1);
        rel.invert();
        rel.mul(t2);
        double[] m = new double[16];
        rel.get(m);
        double[][] u = new double[3][3]; // the columns of L: model 2's axes in model 1
        for (int i = 0; i < 3; i++) {
            T[i] = m[4 * i + 3];
            for (int j = 0; j < 3; j++) {
                L[i][j] = m[4 * i + j];
                u[j][i] = L[i][j];
            }
        }
        double[][] e = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
        for (int i = 0; i < 3; i++) {
            axes[i] = e[i];
            axes[3 + i] = cross(u[(i + 1) % 3], u[(i + 2) % 3]);
            for (int j = 0; j < 3; j++) {
                axes[6 + 3 * i + j] = cross(e[i], u[j]);
            }
        }
        for (int a = 0; a < 15; a++) {
            for (int j = 0; j < 3; j++) {
                axisDotU[a][j] = Math.abs(dot(axes[a], u[j]));
            }
        }
        collide(m1, m1.root, m2, m2.root);
    }

    private void collide(RAPIDModel m1, RAPIDModel.Box b1, RAPIDModel m2, RAPIDModel.Box b2) {
        if (firstContact && RAPID_num_contacts > 0) {
            return;
        }
        RAPID_num_box_tests++;
        if (disjoint(b1, b2)) {
            return;
        }
        if (b1.tri >= 0 && b2.tri >= 0) {
            RAPID_num_tri_tests++;
            if (triContact(m1.tris[b1.tri], place(m2.tris[b2.tri]))) {
                contacts.add(new RAPIDCollisionPair(m1.ids[b1.tri], m2.ids[b2.tri]));
                RAPID_num_contacts++;
            }
            return;
        }
        // split the larger box
        double size1 = Math.max(b1.h[0], Math.max(b1.h[1], b1.h[2]));
        double size2 = 0;
        for (int j = 0; j < 3; j++) {
            size2 = Math.max(size2, b2.h[j] * Math.sqrt(L[0][j] * L[0][j] + L[1][j] * L[1][j] + L[2][j] * L[2][j]));
        }
        if (b2.tri >= 0 || (b1.tri < 0 && size1 > size2)) {
            collide(m1, b1.a, m2, b2);
            collide(m1, b1.b, m2, b2);
        } else {
            collide(m1, b1, m2, b2.a);
            collide(m1, b1, m2, b2.b);
        }
    }

    /** Separating-axis test of box b1 (model 1) and box b2 (model 2, placed by L and T). */
    private boolean disjoint(RAPIDModel.Box b1, RAPIDModel.Box b2) {
        double[] d = new double[3];
        for (int i = 0; i < 3; i++) {
            d[i] = L[i][0] * b2.c[0] + L[i][1] * b2.c[1] + L[i][2] * b2.c[2] + T[i] - b1.c[i];
        }
        for (int a = 0; a < 15; a++) {
            double[] ax = axes[a];
            double r1 = b1.h[0] * Math.abs(ax[0]) + b1.h[1] * Math.abs(ax[1]) + b1.h[2] * Math.abs(ax[2]);
            double r2 = b2.h[0] * axisDotU[a][0] + b2.h[1] * axisDotU[a][1] + b2.h[2] * axisDotU[a][2];
            if (Math.abs(dot(ax, d)) > r1 + r2) {
                return true;
            }
        }
        return false;
    }

    /** A triangle of model 2 in model 1 coordinates. */
    private double[] place(double[] t) {
        double[] p = new double[9];
        for (int v = 0; v < 9; v += 3) {
            for (int i = 0; i < 3; i++) {
                p[v + i] = L[i][0] * t[v] + L[i][1] * t[v + 1] + L[i][2] * t[v + 2] + T[i];
            }
        }
        return p;
    }

    /**
     * Exact triangle-triangle test: the triangles (9 coordinates each) intersect, touching
     * included, unless their projections onto one of the 17 candidate axes are apart.
     */
    static boolean triContact(double[] p, double[] q) {
        double[][] ep = new double[3][], eq = new double[3][];
        for (int k = 0; k < 3; k++) {
            ep[k] = sub(p, (k + 1) % 3, k);
            eq[k] = sub(q, (k + 1) % 3, k);
        }
        double[] np = cross(ep[0], ep[1]);
        double[] nq = cross(eq[0], eq[1]);
        ArrayList<double[]> tests = new ArrayList<double[]>(17);
        tests.add(np);
        tests.add(nq);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                tests.add(cross(ep[i], eq[j]));
            }
            tests.add(cross(np, ep[i]));
            tests.add(cross(nq, eq[i]));
        }
        for (double[] ax : tests) {
            double pmin = Double.MAX_VALUE, pmax = -Double.MAX_VALUE;
            double qmin = Double.MAX_VALUE, qmax = -Double.MAX_VALUE;
            for (int v = 0; v < 9; v += 3) {
                double s = ax[0] * p[v] + ax[1] * p[v + 1] + ax[2] * p[v + 2];
                double t = ax[0] * q[v] + ax[1] * q[v + 1] + ax[2] * q[v + 2];
                pmin = Math.min(pmin, s);
                pmax = Math.max(pmax, s);
                qmin = Math.min(qmin, t);
                qmax = Math.max(qmax, t);
            }
            if (pmax < qmin || qmax < pmin) {
                return false;
            }
        }
        return true;
    }

    private static double[] sub(double[] t, int v1, int v0) {
        return new double[] { t[3 * v1] - t[3 * v0], t[3 * v1 + 1] - t[3 * v0 + 1], t[3 * v1 + 2] - t[3 * v0 + 2] };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public RAPIDCollisionPair[] getCollisions() {
        return contacts.toArray(new RAPIDCollisionPair[contacts.size()]);
    }

    public int getNumCollisions() {
        return RAPID_num_contacts;
    }
}
