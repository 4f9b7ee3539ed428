package seldetro.j3d.bool.decimater;

import seldetro.j3d.bool.HE_SurfaceMesh;

/**
 * Base collapse module: every hook does nothing and every collapse is legal with priority 0 until
 * a subclass overrides it.
 */
public class Module 
{
		//--------------------------------------------------------------------------
		// construction
		//--------------------------------------------------------------------------
	
		protected Module(HE_SurfaceMesh _mesh, boolean _is_binary) 
		{
			mesh_ = (_mesh);
			is_binary_ = (_is_binary);
		}
	
		public void setName( String _name ) 
		{
			// name is static, so this sets the name seen by every module instance.
			name = _name ;
		}
	
		public String getName() {
			return name;
		}

		private Module(Module _cpy) {
			this( _cpy.mesh_, _cpy.is_binary_);
		}
	
		private void set(Module src) {
		}
	
		//--------------------------------------------------------------------------
		// public functions
		//--------------------------------------------------------------------------
	
		// returns the binary flag
		public boolean is_binary() {
			return is_binary_;
		}
	
		/// sets the binary flag
		public void set_binary(boolean _b) {
			is_binary_ = _b;
		}
	
		// initialize the module. This function is called by the decimation
		// framework before decimation loop. In this method you can prepare your
		// module for upcoming decimation operations.
		public void initialize() {
		}
	
		// this method has to return the collapse priority for the halfedge he.
		//
		// return values:
		//
		//   >= 0.0 : legal halfedge collapse with the returned priority
		//       -1 : illegal halfedge collapse
		//
		public float collapse_priority(CollapseInfo _ci) 
		{
			return CollapseState.LEGAL_COLLAPSE.getValue();
		}
	
		// is called before the halfedge he is going to be collapsed. When
		// preprocess_collapse is called the connectivity from the halfedge he is
		// still intact, but will be changed after this call by collapsing the
		// he. The decimater calls postprocess_collapse() after the collapse is
		// finished.
		public void preprocess_collapse(CollapseInfo _ci) 
		{
		}
		
		// is called after the halfedge has been collapsed. The decimater
		// calls preprocess_collapse() before the halfedge gets torn
		public void postprocess_collapse(CollapseInfo _ci) 
		{
		}
	
		// set the error tolerance factor. factor is in [0,1], where 0.0 means no
		// deviation, 1.0 means maximum deviation. This factor controls the
		// quality and amount of decimation during the decimating process.
		//
		// Currently, this method is overridden in the following modules:
		//
		// = ModAspectRatio
		// = ModQuadric
		//
		public void set_error_tolerance_factor(double _factor) 
		{
			// Values outside [0,1], and NaN, fail this test and are ignored.
			if (_factor >= 0.0 && _factor <= 1.0) {
				error_tolerance_factor_ = _factor;
			}
		}

	//--------------------------------------------------------------------------
	// Data
	//--------------------------------------------------------------------------

	private boolean is_binary_;
	/**
	 * Starts at 1.0. Subclasses scale relative to the old factor, so the first call measures
	 * against full tolerance.
	 */
	protected double error_tolerance_factor_ = 1.0;
	private static String name;

	// Retrieve reference to decimating mesh
	protected HE_SurfaceMesh getMesh() {
		// Subclasses reach the mesh only through this, since mesh_ is private.
		return mesh_;
	}

	private HE_SurfaceMesh mesh_;



	// --- Collapse function result
	enum CollapseState
	{
		/**
		 * getValue returns an int, so methods returning float yield -1.0 and 0.0.
		 */
		ILLEGAL_COLLAPSE( -1 ), LEGAL_COLLAPSE( 0 ) ;

		// value.
		int val;

		private CollapseState(int val) {
			this.val = val;
		}

		int getValue() {
			return val;
		}
	} ;
	
}
