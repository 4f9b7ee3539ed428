/*
 * Holds one running cost and n slots, each with its own index list and geom list; callers pick the
 * slot by number in addIndex and addGeom. The constructor creates all n list pairs empty, so a
 * slot number from 0 to n-1 never finds null.
 */
package assemble;

import java.util.LinkedList;

public class AssembleIndexPair {
  private double cost;
  private LinkedList index[];
  private LinkedList geom[];

  public AssembleIndexPair(int n){
    cost = 0.0;
    index = new LinkedList[n];
    geom = new LinkedList[n];
    for(int i=0;i<n;i++){
      index[i] = new LinkedList();
      geom[i] = new LinkedList();
    }
  }// end AssembleIndexPair constructor

  public void setCost(double c){
    cost = c;
  }// end setCost

  public void addCost(double c){
    cost += c;
  }// end addCost

  public double getCost(){
    return cost;
  }// end getCost

  public LinkedList[] getIndex(){
    return index;
  }// end getIndex

  public LinkedList[] getGeom(){
    return geom;
  }// end getGeom

  /**
   * A slot number outside the array length throws ArrayIndexOutOfBoundsException; the list for
   * that slot grows by one element.
   */
  public void addIndex(Object i, int n){
    index[n].add(i);
  }// end addIndex

  public void addGeom(Object i, int n){
    geom[n].add(i);
  }// end addGeom

  /**
   * Builds a fresh array of new LinkedList copies, so later changes to the caller's lists do not
   * reach this pair, though the elements themselves are shared. The index array can end up a
   * different length than the geom array.
   */
  public void setIndex(LinkedList[] i){
    index = new LinkedList[i.length];
    for(int j=0;j<i.length;j++){
      index[j] = new LinkedList(i[j]);
    }
  }// end setIndex

  public void setGeom(LinkedList[] g){
    geom = new LinkedList[g.length];
    for(int j=0;j<g.length;j++){
      geom[j] = new LinkedList(g[j]);
    }
  }// end setGeom
}// end AssembleIndexPair
