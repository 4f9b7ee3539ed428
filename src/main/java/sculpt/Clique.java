package sculpt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
* This class encapsulates MRF clique data and is the cliques component
* of a Markov Random Field mesh model.  
* 
* The active flag indicates that a clique is unlocked.
* A clique is selected only if
*   it is active and
*   all its sites are selected.
* Use the constants SINGLE, FIRST_ORDER_NEIGHBOR, etc. for the clique types.
*/

public class Clique implements Cloneable {
  /**
   * Set by no code in this class; clone() copies it like any other non-final field.
   */
  public  boolean isClone = false;

  // clique types
  public static final int SINGLE = 0;
  public static final int FIRST_ORDER_NEIGHBOR = 1; 
  public static final int SYMMETRY = 2;
  public static final int RIDGE = 3;

  public MRF mrf; // enclosing MRF

  // the sites array is rebuilt from this vector whenever sites are added or removed
  private Vector siteVector = new Vector(2,2);
  public  Site[] sites; // stores all sites in this clique

  // indices of this clique in the MRF's selection hashes
  int clique_i, clique_j, clique_k;
  int size = 0; // how many sites are part of this clique? 
  boolean active = false;  // is this clique unlocked?
  boolean selected = false;  // will this clique be used in the potential energy computation? 

  public Clique( MRF mrf_arg, int i, int j, int k) {
    this.sites = new Site[0];
    this.mrf = mrf_arg;
    clique_i = i; 
    clique_j = j;
    clique_k = k;
  }



  //THERE ARE NO COPY CONSTRUCTORS IN JAVA
  //Use this method as an alternative to the copy constructor
  public Object clone() {
    Clique cloneObj = null;
    try {
      // super.clone() copies every field shallowly; the loop below then replaces selected
      // reference fields with copies.
      cloneObj = (Clique)super.clone();  //start with a cloned object and add exceptions to the deep copy list below...

      //Metadata approach
      java.lang.reflect.Field[] fields = cloneObj.getClass().getDeclaredFields();
      Object cloneRefObj = null;
      Object thisRefObj = null;

      // Fields are taken from the runtime class, so a subclass clone walks only the subclass's own
      // declared fields.
      for (int i=0;i<fields.length;i++) {
        try{
          cloneRefObj = fields[i].get(cloneObj);
          thisRefObj = fields[i].get(this);
        }
        catch(Exception e) { System.out.println("Exception caught accessing cloned fields " + e.getMessage()); }

        //Make a copy of any fields which require a deep copy here...
        if(!(cloneRefObj instanceof MRF)) {  //don't ever clone the MRF -- only its reference is copied.  
          if(cloneRefObj instanceof Point3f) cloneRefObj = (Point3f)((Point3f)thisRefObj).clone();  
          else if(cloneRefObj instanceof Vector3f) cloneRefObj = (Vector3f)((Vector3f)thisRefObj).clone();  
          else if(cloneRefObj instanceof Vector) cloneRefObj = (Vector)((Vector)thisRefObj).clone();  
          else if(cloneRefObj instanceof boolean[]) cloneRefObj = ((boolean[])thisRefObj).clone();
          else if(cloneRefObj instanceof int[]) cloneRefObj = ((int[])thisRefObj).clone();
          else if(cloneRefObj instanceof Site[]) {
            // Only the array is copied; the clone's sites array holds the same Site objects as the
            // original.
            Site[] cloneRef = ((Site[])cloneRefObj).clone();  
            cloneRefObj = cloneRef;
          }
        }    //end deep copy exceptions....

        // Static final constants are skipped because setting a final field throws.
        try{ if(!Modifier.isFinal(fields[i].getModifiers()))
          fields[i].set(cloneObj,cloneRefObj);
        }
        catch(Exception e) { System.out.println("Exception caught setting cloned fields " + e.getMessage()); }
      }  //end metadata approach

    } //end try
    catch(CloneNotSupportedException e) {
      // On failure the method returns null, so callers must check the result.
      System.out.println("Exception caught cloning " + e.getMessage());
    }  //end catch
    return (Object)cloneObj;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int val) {
    size = val;
  }

  public void setSelected(boolean val) {
    selected = val;
    if (selected) {
      // Each selection change moves this clique between the selected and deselected hash at
      // [clique_i][clique_j], keeping it in exactly one of the two, keyed by itself with clique_k
      // as value.
      mrf.selectedCliquesHash[clique_i][clique_j].put(this,new Integer(clique_k));                // mark this clique as selected
      mrf.deselectedCliquesHash[clique_i][clique_j].remove(this);
    }
    if (!selected) { 
      mrf.selectedCliquesHash[clique_i][clique_j].remove(this);
      mrf.deselectedCliquesHash[clique_i][clique_j].put(this,new Integer(clique_k));
    }

  }

  public void setActive(boolean val) {
    active = val;
  }

  public boolean getActive() {
    return active;
  }

  public boolean getSelected() {
    return selected;
  }
  
/* Returns the site at the given position in the order the sites were added */
  public Site getSite(int index) {
    return sites[index];
  }

/* This method returns the 0th site always and completely ignores the site size...*/
  public Site getSite() {
    return sites[0];
  }

  public Site[] getSites() {
    return sites;
  }

/* sites are not checked, just added to the end */
  public void addSite(Site site) {
    siteVector.add(site);
    // sites is rebuilt after every add, so a reference from getSites() taken earlier does not see
    // later additions.
    sites = (Site[]) siteVector.toArray(new Site[0]);
    size++;
  }

  public void removeAllSites() {
    siteVector.removeAllElements();
    sites = new Site[0];
    size=0;
  }

  public void removeSite(Site site) {
    siteVector.remove(site);
    sites = (Site[]) siteVector.toArray(new Site[0]);
    // size drops even when the site was not present, so size can drift below the real site count.
    size--;
  }

/* replaces the given site with newSite at the same position */
  public void replaceSite(Site site, Site newSite) {
    int index = -1;
    for (int i=0; i<sites.length; i++) {
      if (site==sites[i]) {
        index = i;
        break;
      }
    }
    // If site is not present, index stays -1 and Vector.set throws ArrayIndexOutOfBoundsException.
    siteVector.set(index, newSite);
    sites[index] = newSite;
  }

  public boolean containsSite(Site site) {
    if (siteVector.contains(site)) {
      return true;
    }
    return false;
  }

/* updates the selection state based on the active state and the site selections states */
  public void updateSelectionState() {
    if (!active) {
      this.setSelected(false);
    } else {
		// An active clique with no sites counts as selected.
		for (int i=0; i<sites.length; i++) {
			if (!sites[i].selected) {
				this.setSelected(false);
				return;
			}
		}
		this.setSelected(true);
    }
  }

} // end class
