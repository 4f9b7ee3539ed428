/*
 * Classifies how a half-edge meets a plane, with a distinct code per constant. isPoint and flip
 * deal only with the two single-point crossings, which differ in the direction of the sign change.
 */
package seldetro.j3d.bool;

//Possible halfedge-plane intersection types
public enum EdgePlaneIntersection {
        ERROR(-1), UNKNOWN(1), NONE(2), LINE(4), POINT_MINUS_PLUS(8), POINT_PLUS_MINUS(16);

        int type;
        EdgePlaneIntersection(int type) { this.type = type;}
        
        boolean isPoint() {
          return (this==POINT_MINUS_PLUS || this==POINT_PLUS_MINUS); 
        }
        
        /**
         * Swaps the two crossing directions; every other constant throws
         * UnsupportedOperationException.
         */
        EdgePlaneIntersection flip() { //flip intersection type
          switch (this) {
          case POINT_PLUS_MINUS: return POINT_MINUS_PLUS;
          case POINT_MINUS_PLUS: return POINT_PLUS_MINUS;
          default: throw new UnsupportedOperationException("EdgePlaneIntersection: Cannot flip this orientation");
          }
        }
}
