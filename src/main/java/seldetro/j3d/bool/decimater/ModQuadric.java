package seldetro.j3d.bool.decimater;

import java.util.Iterator;

import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_Vertex;
import seldetro.j3d.bool.Property;

//----------------------------------------------------------------------------

//Collapse module based on Quadrics. Note the module requires the generic Quadric class to evaluate errors.

public class ModQuadric extends Module
{
	// construction
	ModQuadric(HE_SurfaceMesh mesh) 
	{
		// Starts non-binary. unset_max_err below also clears the binary flag and lifts the limit
		// to Double.MAX_VALUE.
		super(mesh,false);
		
		// Unset max err
		unset_max_err();

		// Add quadrics property
		getMesh().addProperty(quadrics_);
	}

	public void initialize() 
	{
		// Ensure that the vertex quadrics property is valid
		if (!quadrics_.is_valid()) {
			getMesh().addProperty(quadrics_);
		}

		// Initialize quadrics
		Iterator<HE_Vertex> v_it = getMesh().getVertexIterator();
		while(v_it.hasNext()) {
			// Every vertex quadric is reset to zero first, so calling initialize again rebuilds
			// the sums instead of adding to them.
			getMesh().setProperty(quadrics_, v_it.next(), new Quadric());
		}

		// Calculate face quadrics & add to vertices
		Iterator<HE_Face> f_it = getMesh().getFaceIterator();
		while(f_it.hasNext()) {
			// Get face vertices
			HE_Face face = f_it.next();
			Iterator<HE_Vertex> fv_it = face.getVertexIterator();

			while(fv_it.hasNext()) {
			HE_Vertex vh0 = fv_it.next();
			HE_Vertex vh1 = fv_it.next();
			HE_Vertex vh2 = fv_it.next();
			// Calculate the plane equation from the face vertices
			Vector3f v0v1 = new Vector3f(vh1.getPosition());
			Vector3f v0v2 = new Vector3f(vh2.getPosition());

			Vector3f v0 = vh0.getPosition();
			v0v1.sub(v0);
			v0v2.sub(v0);

			Vector3f n = new Vector3f();
			n.cross(v0v1,v0v2);
			float area = n.length();
			// The cross product length is twice the triangle area. Normalising gives a unit plane
			// normal, and halving gives the area weight. A zero-area face keeps area 0, so its
			// quadric is scaled to zero.
			if (area > Float.MIN_VALUE) {
				n.scale(1f/area) ;
				area *= 0.5f;
			}
			double a = n.x;
			double b = n.y;
			double c = n.z;
			// Chosen so the plane a*x+b*y+c*z+d=0 passes through vh0.
			double d = -vh0.getPosition().dot(n);
			// Compute the fundamental quadric from the plane equation
			Quadric q  = new Quadric(a, b, c, d);
			q.mul(area);

			// Add fundamental quadrics to vertex quadrics
			Quadric qsum0 = (Quadric) getMesh().getProperty(quadrics_, vh0);
			Quadric qsum1 = (Quadric) getMesh().getProperty(quadrics_, vh1);
			Quadric qsum2 = (Quadric) getMesh().getProperty(quadrics_, vh2);

			// The same area-weighted plane quadric goes to all three corners.
			qsum0.add(q);
			qsum1.add(q);
			qsum2.add(q);
			}
		}
	}

	public void set_error_tolerance_factor(double _factor) 
	{
		if (is_binary() && _factor >= 0.0 && _factor <= 1.0) 
		{
			// Scales the limit by new/old factor, so going from 1.0 to 0.5 halves max_err_. This
			// applies only in binary mode. initialize then rebuilds every vertex quadric from the
			// current faces.
			double max_err = max_err_ * _factor / error_tolerance_factor_;
			set_max_err(max_err);
			error_tolerance_factor_ = _factor;
			initialize();
		}
	}

	public float collapse_priority(CollapseInfo _ci) 
	{
		Quadric q = (Quadric) getMesh().getProperty(quadrics_, _ci.v0);

		// Sums on a copy so the stored quadric of v0 stays unchanged.
		Quadric qclone = q.copy();
		qclone.add((Quadric) getMesh().getProperty(quadrics_, _ci.v1));
		
		double err = qclone.evaluate(_ci.p1);

		// The error must be strictly below max_err_. This limit applies in non-binary mode too.
		return (err < max_err_ ? (float) err : Module.CollapseState.ILLEGAL_COLLAPSE.getValue());
	}

	public void postprocess_collapse(CollapseInfo _ci) 
	{
		// Update the remaining vertex' quadric
		Quadric qv1 = (Quadric) getMesh().getProperty(quadrics_, _ci.v1);
		// v1 absorbs v0's quadric so later collapses still account for v0's planes.
		qv1.add((Quadric) getMesh().getProperty(quadrics_, _ci.v0));
	}

	//--------------------------------------------------------------------------
	// setting/binary/inherited
	//--------------------------------------------------------------------------

	// sets binary flag to true & sets an absolute maximum permissible error
	public void set_max_err(double _err) {
		// This overload also switches binary mode on.
		set_max_err(_err, true);
	}

	/// sets the binary flag and sets an absolute maximum permissible error
	public void set_max_err(double _err, boolean _binary) {
		max_err_ = _err;
		set_binary(_binary);
	}

	// unsets "binary" mode, no max error
	public final void unset_max_err() {
		max_err_ = Double.MAX_VALUE;
		set_binary(false);
	}

	// returns the maximum permissible error
	public double max_err() {
		return max_err_;
	}

	//-------------------------------------------------------------- private --

	// quadrics are a property of vertices
	private final Property quadrics_ = new Property("VertexQuadrics", HE_Vertex.class, Quadric.class);
	private double max_err_; //!maximum permissible error

};
