package seldetro.j3d.bool.decimater;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import seldetro.j3d.bool.HE_SurfaceMesh;

/**
 * Holds the mesh, the list of all added modules and, once initialized, the one priority module
 * plus the binary modules that can veto a collapse.
 */
public class BaseDecimater {
	/*
	 * Decimater Base Class
	 * 
	 * Implements collapse legality tests, collapse priority evaluation and
	 * module management.
	 */

	HE_SurfaceMesh mesh_;

	/**
	 * Filled only by initialize(); holds every active module except the priority module.
	 */
	List<Module> bmodules_;
	/**
	 * Stays null until initialize() succeeds, so the collapse and tolerance calls below need an
	 * initialized decimater.
	 */
	Module cmodule_;
	List<Module> all_modules_;

	boolean initialized_;

	BaseDecimater(HE_SurfaceMesh _mesh) {
		mesh_ = _mesh;
		cmodule_ = null;
		initialized_ = false;
		bmodules_ = new ArrayList<Module>();
		all_modules_ = new ArrayList<Module>();

		// add standard properties
		mesh_.request_vertex_status();
		mesh_.request_face_status();
		mesh_.request_face_normals();
	}

	void destroy_BaseDecimaterT() {
		// remove standard properties
		mesh_.release_vertex_status();
		mesh_.release_face_status();
		mesh_.release_face_normals();

		// uninitialize and drop all modules
		set_uninitialized();
		all_modules_.clear();
		bmodules_.clear();
	}

	HE_SurfaceMesh mesh() {
		return mesh_;
	}

	boolean is_initialized() {
		return initialized_;
	}

	/**
	 * Adding a module always drops the current setup, so initialize() must run again before
	 * decimating.
	 */
	boolean add(Module _mh) {
		all_modules_.add(_mh);
		// changed available modules, so uninitialize Base...

		set_uninitialized();
		return true;
	}

	/**
	 * Returns false and keeps the current setup when the module was never added.
	 */
	boolean remove(Module _mh) {
		if (!all_modules_.remove(_mh))
			return false;

		// changed available modules, so uninitialize Base...
		set_uninitialized();
		return true;
	}

	protected void set_uninitialized() {
		// Base becomes uninitialized and the active modules are dropped
		initialized_ = false;
		cmodule_ = null;

		bmodules_.clear();
	}

	protected void update_modules(CollapseInfo _ci) {
		for (Module m : bmodules_) {
			m.postprocess_collapse(_ci);
		}

		cmodule_.postprocess_collapse(_ci);

	}

	protected void reset() {
		initialized_ = false;
	}

	/**
	 * Checks run cheapest-first; any failure makes the halfedge unusable for this round.
	 */
	boolean is_collapse_legal(CollapseInfo _ci) {

		// locked (i.e. manually marked uncollapsable) ?
		if (mesh_.status(_ci.v0).locked()) {
			return false;
		}

		if (!mesh_.is_collapse_ok(_ci.v0v1)) {
			System.out.print("Collapse not ok " + _ci.v0.getPosition() + "\n");
			return false;
		}
		
		// topological test

		if (_ci.vl.valence() == 3 || _ci.vr.valence() == 3) {
			return false;
		}

		// collapse triangle fl/fr -> valence of vl/vr must be higher than 3

		// feature test
		if (mesh_.status(_ci.v0).feature()) {
			return false;
		}

		return true;
	}

	/**
	 * Any binary module scoring below zero vetoes the collapse; otherwise the priority module
	 * alone sets the value, where lower means collapse sooner.
	 */
	float collapse_priority(CollapseInfo _ci) {

		// let all modules evaluate the collapse
		// if one returns ILLEGAL_COLLAPSE -> return immediately
		// else return priority from priority module

		for (Module m : bmodules_) {

			if (m.collapse_priority(_ci) < 0.0) {
				return Module.CollapseState.ILLEGAL_COLLAPSE.getValue();
			}

		}

		return cmodule_.collapse_priority(_ci);

	}

	void postprocess_collapse(CollapseInfo _ci) {
		// call postprocess_collapse() for each module

		for (Module m : bmodules_) {
			m.postprocess_collapse(_ci);
		}

		cmodule_.postprocess_collapse(_ci);
	}

	void preprocess_collapse(CollapseInfo _ci) {
		// call preprocess_collapse() for each module

		for (Module m : bmodules_) {
			m.preprocess_collapse(_ci);
		}

		cmodule_.preprocess_collapse(_ci);
	}

	/**
	 * Factors outside [0, 1] are ignored without notice.
	 */
	void set_error_tolerance_factor(double _factor) {
		if (_factor < 0.0 || _factor > 1.0)
			return;

		for (Module m : bmodules_) {
			m.set_error_tolerance_factor(_factor);
		}

		cmodule_.set_error_tolerance_factor(_factor);
	}

	void info(OutputStream _os) {
		try {

			if (initialized_) {
				_os.write("initialized : yes\n".getBytes());
				_os
						.write(("binary modules: " + bmodules_.size() + "\n")
								.getBytes());

				for (Module m : bmodules_) {
					_os.write(("  " + m.getName() + "\n").getBytes());
				}
				_os.write(("priority module: " + cmodule_.getName() + "\n")
						.getBytes());

			} else {
				_os.write("initialized : no\n".getBytes());
				_os.write(("available modules: " + all_modules_.size() + "\n")
						.getBytes());

				for (Module m : all_modules_) {
					_os.write(("  " + m.getName() + " : ").getBytes());

					if (m.is_binary()) {
						_os.write("binary".getBytes());
						// The quadric module can be binary and still stand in as priority module
						// when no other priority module exists.
						if (m.getName().equals("Quadric")) {
							_os
									.write(" and priority (special treatment)"
											.getBytes());
						}

					} else {
						_os.write("priority".getBytes());
					}

					_os.write("\n".getBytes());
				}

			}

		}

		catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Exactly one non-binary module may act as priority module; with none, a quadric module takes
	 * that role; otherwise initialization fails and the setup is cleared.
	 */
	boolean initialize() {

		if (initialized_)
			return true;

		// find priority module

		Module quadric = null; // ->priority module, if no other priority module
								// is present
		Module pmodule = null;

		for (Module m : all_modules_) {
			if (m instanceof ModQuadric)
				quadric = m;

			if (!m.is_binary()) {
				if (pmodule != null) {
					// error: multiple priority modules!
					set_uninitialized();

					return false;
				}

				pmodule = m;
			}
		}

		// no priority module -> use quadric module, if present
		if (pmodule == null && quadric != null) {
			pmodule = quadric;

		}

		if (pmodule == null) {

			// error: no priority modules!
			set_uninitialized();

			return false;
		}

		cmodule_ = pmodule;

		// call initialize for each module and classify the modules
		for (Module m : all_modules_) {
			// Every module is initialized, and every module but the chosen priority one, including
			// a binary quadric, becomes a veto module.
			m.initialize();

			if (m != pmodule)
				bmodules_.add(m);

		}

		initialized_ = true;

		return true;

	}

}
