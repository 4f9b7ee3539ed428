package collision.rapid;

/*
 * Part of a small working replacement for the RAPID collision-detection library (not
 * available from any registry): one contact, a triangle of each model that intersect.
 */
public class RAPIDCollisionPair {

    int id1, id2;

    RAPIDCollisionPair(int id1, int id2) {
        this.id1 = id1;
        this.id2 = id2;
    }

    /** {id of the triangle in model 1, id of the triangle in model 2} */
    public int[] getCollisionIds() {
        return new int[] { id1, id2 };
    }

    public String toString() {
        return "(" + id1 + "," + id2 + ") ";
    }
}
