package assemble;

import java.util.LinkedList;

/**
 * Accumulates a cost alongside parallel lists of indices and geometry objects.
 */
public class AssembleIndexGeomPair {
  private double cost;
  private LinkedList index;
  private LinkedList geom;

  public AssembleIndexGeomPair(){
    cost = 0.0;
    index = new LinkedList();
    geom = new LinkedList();
  }// end AssembleIndexGeomPair constructor

  public void setCost(double c){
    cost = c;
  }// end setCost

  public void addCost(double c){
    cost += c;
  }// end addCost

  public double getCost(){
    return cost;
  }// end getCost

  public LinkedList getIndex(){
    return index;
  }// end getIndex

  public Object getIndex(int i){
    return index.get(i);
  }// end getIndex

  public LinkedList getGeom(){
    return geom;
  }// end getGeom

  public Object getGeom(int i){
    return geom.get(i);
  }// end getGeom

  public int length(){
    return index.size();
  }// end length

  public void addIndex(Object i){
    index.add(i);
  }// end addIndex

  public void addGeom(Object i){
    geom.add(i);
  }// end addGeom

  /**
   * Copies the given list's elements in, so the caller's list is not kept; geom is not changed.
   */
  public void setIndex(LinkedList i){
    index.clear();
    index.addAll(i);
  }// end setIndex

  public void setGeom(LinkedList g){
    geom.clear();
    geom.addAll(g);
  }// end setGeom
}// end AssembleIndexGeomPair
