/*
 * Judges halfedge collapses by triangle shape for the decimater. initialize stores each face's
 * inverted aspect ratio as a face property. collapse_priority compares the worst stored value
 * around v0 with the worst value the surviving faces would have once v0 moves to p1.
 * preprocess_collapse refreshes the stored values of faces kept at v0, and min_aspect_ holds the
 * limit in the same inverted form.
 */
package seldetro.j3d.bool.decimater;

import java.util.Iterator;

import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_Vertex;
import seldetro.j3d.bool.Property;

//----------------------------------------------------------------------------

public class ModAspectRatio extends Module
{

	//-------------------------------------------------------------- public --


	/// Constructor
	public ModAspectRatio( HE_SurfaceMesh _mesh, boolean _is_binary )
	{
		super( _mesh , _is_binary );
		mesh_ = _mesh;
	}

    // get/set smallest allowed aspect ratio [1,inf]
    float  aspect_ratio() { return 1.0f/min_aspect_; }
    /**
     * The limit is kept inverted to match the stored face values: _f = 4 gives min_aspect_ = 0.25.
     */
    void   set_aspect_ratio(float _f) { min_aspect_ = 1.0f/_f; }


    // inherited 
    public void initialize()
    {
	    // store aspect ratio inverted in face property
	    Iterator<HE_Face> f_it = mesh_.getFaceIterator ();
	    while( f_it.hasNext() )
	    {
	        HE_Face face = f_it.next();
	       Iterator<HE_Vertex> fv_it = face.getVertexIterator();

	        while( fv_it.hasNext() )
	        {
            // Takes three vertices per pass, treating each face as a triangle.
            Vector3f pos0 = fv_it.next().getPosition();
            Vector3f pos1 = fv_it.next().getPosition();
            Vector3f pos2 = fv_it.next().getPosition();

			
	      mesh_.setProperty(aspect_, face, 1.0f / aspectRatio(pos0,pos1, pos2));
	        }
	    }
    }


    // inherited 
    public float collapse_priority(CollapseInfo _ci)
    {
	    // Both start at 1.0, above any real inverted ratio (an equilateral triangle gives about
	    // 0.866), so the first face seen lowers them.
	    float r0_min = 1.0f;
	    float r1_min = 1.0f;

	    Vector3f p1 = _ci.p1;

	    // find worst face in current mesh

	   Iterator<HE_Halfedge> voh_it = _ci.v0.getOneRingOutgoingHalfedgeIterator ();
	   // Seeds v3 so that each pass shifts the previous end vertex into v2, giving consecutive
	   // one-ring neighbours (v2, v3) around v0.
	   HE_Vertex v3 = voh_it.next().getEndVertex();
	   Vector3f p3 = v3.getPosition();

	    while( voh_it.hasNext() )
	    {
            HE_Vertex v2 = v3;
            Vector3f p2 = p3;
            HE_Halfedge voh = voh_it.next();
            v3 = voh.getEndVertex();
            p3 = v3.getPosition();
            HE_Face fh = voh.getFace();

	       
	      // The old minimum includes every face around v0, even those the collapse removes.
	      float r0 = (float)mesh_.getProperty(aspect_, fh);
	      if(r0 < r0_min) {
			  r0_min = r0;
		  }

	      //skip faces incident on v1
	      if (v2 == _ci.v1 || v3 == _ci.v1) continue;

	      //get points for candidate triangle
	     
	      float r1 = 1.0f / aspectRatio(p1, p2, p3);
	      // Triangles touching v1 were skipped because they collapse away; the rest are scored
	      // with v0 moved to p1.
	      if (r1 < r1_min) r1_min = r1;
	    }

	    if (is_binary())
	    {
	      // The collapse is legal when the new worst shape beats either the old worst or the
	      // limit: with r0_min 0.3 and r1_min 0.4 it passes.
	      if (r1_min > r0_min || r1_min > min_aspect_)
	        return Module.CollapseState.LEGAL_COLLAPSE.getValue();
	      else
		return Module.CollapseState.ILLEGAL_COLLAPSE.getValue();
	    }
	    else //linear combination
	    {
	      // With r1_min 0.5 this gives 0.5 when shape improves and 1.5 when it only clears the
	      // limit, so the two cases fall in separate bands.
	      if (r1_min > r0_min) return (1.0f - r1_min);
	      else if (r1_min > min_aspect_) return (2.0f - r1_min);
	      else return Module.CollapseState.ILLEGAL_COLLAPSE.getValue();
	    }
    }

    // inherited 
    public void preprocess_collapse(CollapseInfo _ci)
    {
	    // update aspect ratio of all remaining faces at v0
	    
	   Iterator<HE_Face> vf_it = _ci.v0.getOneRingFaceIterator ();
	    while( vf_it.hasNext() ) 
	    {  	
        HE_Face fh = vf_it.next();

	      //ignore faces in collapse triangle
	      if (fh == _ci.fl || fh == _ci.fr)  continue;
	      Iterator<HE_Vertex> fv_it = fh.getVertexIterator();

          Vector3f pos0 = fv_it.next().getPosition();
          Vector3f pos1 = fv_it.next().getPosition();
          Vector3f pos2 = fv_it.next().getPosition();
          mesh_.setProperty(aspect_, fh, 1.0f / aspectRatio(pos0, pos1, pos2));

	    }
    }

    // inherited 
    public void set_error_tolerance_factor(double _factor)
    {
	    if (_factor >= 0.0 && _factor <= 1.0)
	    {
	      // Rescales by (2 - new) / (2 - old); lowering the factor from 1.0 to 0.0 doubles
	      // min_aspect_ (0.25 to 0.5), tightening the limit.
	      double min_aspect = min_aspect_ * (2.0 - _factor) / (2.0 - error_tolerance_factor_);

	      set_aspect_ratio((float)(1.0 / min_aspect));
		  error_tolerance_factor_ = _factor;
	    }
    }

    // helper:  aspect ratio for a triangle
    float aspectRatio(Vector3f _v0, Vector3f _v1, Vector3f _v2)
    {

    		Vector3f d0 = new Vector3f();
    		d0.sub(_v0,_v1);

    		Vector3f d1 = new Vector3f();
    		d1.sub(_v1,_v2);
            float l2;
            float maxl2 = d0.lengthSquared();
            if((l2=d1.lengthSquared())>maxl2)
    		{
                maxl2 = l2;
            }
            d1.sub(_v2, _v0);
            if((l2=d1.lengthSquared())>maxl2)
    		{
                maxl2 = l2;
            }

    		// d0 = v0 - v1 and d1 = v2 - v0, so the cross product's length is twice the area.
    		d0.cross(d0, d1);
    		float a2 = d0.lengthSquared();
            // Gives longest squared edge over twice the area, about 1.155 for a unit equilateral
            // triangle. A zero-area triangle yields infinity, stored inverted as 0.
            return (float) Math.sqrt((maxl2*maxl2)/a2);
    }

	//            ------------------------------------------------------- private

    //aspect ratio is a property of faces
    Property aspect_ = new Property( "FaceAspectRatios"
                          			   , HE_Face.class
                          			   , Float.class);
    private HE_SurfaceMesh mesh_;
    /**
     * Stays 0 until set_aspect_ratio is called.
     */
    private float min_aspect_; //!minimum aspect ratio permitted

};
