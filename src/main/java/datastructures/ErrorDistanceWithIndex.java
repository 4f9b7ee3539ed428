package datastructures;

import java.util.ArrayList;

/**
 * Records the closest pair of points between two geometries and the distance between them.
 */
public class ErrorDistanceWithIndex{
  
  /**
   * the index of the Geo A the current error related to
   */
  public int indexGeoA;
  
  /**
   * the index of the Geo B the current error related to
   */
  public int indexGeoB;
  
  /**
   * the distance between the two Geometries, if the distance is Nan, then
   * the error cannot be decided.
   */
  public double distance;
  
  /**
   * the point A in the two Geometries the closest to each other
   */
  public int indexA;
  
  /**
   * the point B in the two Geometries the closest to each other
   */
  public int indexB;
  
  public ErrorDistanceWithIndex(int indexGeoA,
      int indexGeoB,
      double d,
      int indexA,
      int indexB){
    
    this.indexGeoA    = indexGeoA;
    this.indexGeoB    = indexGeoB;
    this.distance     = d;
    this.indexA = indexA;
    this.indexB = indexB;
  }
  
  void setIndexGeoA(int newIndex){indexGeoA = newIndex;}
  
  /** return the index of the Geometry A */
  int getIndexGeoA(){ return indexGeoA;}
  
  void setIndexA(int newIndex){indexA = newIndex;}
  
  /** return the index of the point A */
  int getIndexA(){ return indexA;}

  void setIndexGeoB(int newIndex){indexGeoB = newIndex;}
  
  /** return the index of the Geometry B */
  int getIndexGeoB(){ return indexGeoB;}
  
  void setIndexB(int newIndex){indexB = newIndex;}
  
  /** return the index of the point B */
  int getIndexB(){ return indexB;}
  
  void setDistance(double newDistance){distance = newDistance;}
  
  /** return the distance between the two Geometries */
  double getDistance(){ return distance;}     
  
  
  /**
   * get only the distance values that are not NaN and store them in a double array
   * @param disVector the errors to read, null entries are skipped
   * @return the distance values
   */
  public static double[] getDistanceValueArray(ErrorDistanceWithIndex[] disVector){
    ArrayList disV = new ArrayList();
    for(int i = 0; i< disVector.length; i++){
      if(disVector[i]!=null){
        // NaN marks an error that cannot be decided, so it is left out; an array of only nulls or
        // NaNs gives an empty array.
        if(!Double.valueOf(disVector[i].distance).isNaN())
          disV.add(Double.valueOf(disVector[i].distance));
      }
    }
    
    Double[] distanceV = new Double[disV.size()];
    disV.toArray(distanceV);
    double[] distanceValue = new double[disV.size()];
    for(int i = 0; i < distanceV.length; i++){
      distanceValue[i] = distanceV[i].doubleValue();
    }
    
    return distanceValue;
  }

  
}
