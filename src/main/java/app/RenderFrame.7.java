package app;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import editing.SharpSurfaceEditor;
import gui.FancyParamDialog;
import gui.ParamDialog;
import gui.YesNoDialog;
import gui.floatJScrollBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Point3d;

public class RenderFrame extends JFrame implements RendererApplication,
		TreeSelectionListener, ChangeListener {
	// ---------------------------------------------------------------------------------------------
	// CLASS VARIABLES
	Renderer canvas; // canvas for rendering
	/**
	 * Holds the values of the open fit dialog, keyed by label text. Each fit dialog clears it and
	 * fills in defaults before building its controls, so opening a second fit dialog replaces the
	 * values the first one's Run Solver button will read.
	 */
	HashMap<String, Object> actionParameterList = new HashMap<String, Object>(); // stores last iteration
													// parameters used in menu
													// action
	SharpSurfaceEditor sharpSurfaceEditorUI = null;

	// ---------------------------------------------------------------------------------------------
	// MESH functions
	// ---------------------------------------------------------------------------------------------
	// Asks for remeshing parameters and adds a dataset named after the
	// maximum edge length.
	public void remesh(String DataSetStr) {
		// The action command string is turned into the dataset's index, and every canvas call
		// below uses that index.
		int DatasetInt = processActionCommandString(DataSetStr);

		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Number of Iterations :", "1"));
		paramv.addElement(new Parameter("Min Edge Length :", "0.5"));
		paramv.addElement(new Parameter("Max Edge Length :", "1"));

		ParamDialog d = new ParamDialog("remesh", paramv, "Go!", null,
				"Cancel", 2);

		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				// A field that is not a number makes parseInt or parseFloat throw
				// NumberFormatException. Nothing here catches it, so no dataset is added.
				Integer.parseInt(d.getParameter("Number of Iterations :"));
				Float.parseFloat(d.getParameter("Min Edge Length :"));
				float maxLength = Float.parseFloat(d.getParameter("Max Edge Length :"));
				BranchGroup parentNode = null;
				addDataSet(
						canvas.getDirectory(DatasetInt),
						canvas.getFilename(DatasetInt),
						canvas.getFilename(DatasetInt) + " remeshed maxLen = "+
						(int)maxLength, parentNode);
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Cancel");
			}
		});

		d.display();
	}

	// ---------------------------------------------------------------------------------------------
	// This code generates samples within triangles.
	public void oversampleMesh(String DataSetStr) {
		int DatasetInt = processActionCommandString(DataSetStr);

		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Sampling Type 0=>Random 1=>Uniform :", "1"));
		paramv.addElement(new Parameter("Points per average size triangle :", "10"));

		ParamDialog d = new ParamDialog("Oversample Mesh", paramv, "Go!", null,
				"Cancel", 2);

		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				// The dialog label defines the codes: 0 means random sampling, 1 means uniform.
				// Non-numeric text throws NumberFormatException before any sampling starts.
				int method = Integer.parseInt(d.getParameter("Sampling Type 0=>Random 1=>Uniform :"));
				int pptri = Integer.parseInt(d.getParameter("Points per average size triangle :"));
				// The sampled node is built first and then registered as a new dataset, named
				// after the points-per-triangle density.
				BranchGroup parentNode = canvas.oversampleMesh(DatasetInt, pptri, method);
				addDataSet(
						canvas.getDirectory(DatasetInt),
						canvas.getFilename(DatasetInt),
						canvas.getFilename(DatasetInt) + " pt sampled density "+
						pptri, parentNode);
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Cancel");
			}
		});

		d.display();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Display menu on left side to allow interactive editing of datasets
	 * 
	 * @param datasetInt
	 *            , integer number of dataset in tree
	 */
	public void openEditMenuNew(int datasetInt) {
		// A new editor replaces any earlier one in sharpSurfaceEditorUI, and its interface becomes
		// the edit pane.
		sharpSurfaceEditorUI = new SharpSurfaceEditor(this, canvas, datasetInt);
		setEditPane(sharpSurfaceEditorUI.getInterface());
	}

	// ---------------------------------------------------------------------------------------------
	// IMPLICIT POLYNOMIAL FITTING
	// ---------------------------------------------------------------------------------------------

	public void fit_ImplicitPolynomial(String DataSetStr, int fit_type) {
		int DatasetInt = processActionCommandString(DataSetStr);

		// A copy of the index is kept so the anonymous listeners below can capture it.
		int datasetnum = DatasetInt;
		canvas.getDirectory(datasetnum);
		canvas.getFilename(datasetnum);
		int nfit_type = fit_type;

		// Get bounding box
		BranchGroup bg = canvas.searchTree(datasetnum);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		// The sum of the three bounding-box extents is used as the size measure. For a 10 x 20 x
		// 30 box this gives 60, and the default cube size becomes 60 / 25 = 2.4.
		double tempmax = MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z
				- MinXYZ.z;
		double cubesize = (tempmax) / 25;

		// define defaults
		int degree = 2;
		double tolerance = 0.1;
		boolean oneSurface = true;
		String coeff_filename = new String("ShaRPTMP.coeff");
		double lambda = 0.6;

		actionParameterList.clear();
		actionParameterList.put("Degree", new Integer(degree));
		actionParameterList.put("Cubesize", new Double(cubesize));
		actionParameterList.put("Tolerance", new Double(tolerance));
		actionParameterList.put("First Surface/All Surfaces", new Boolean(
				oneSurface));
		actionParameterList.put("Coefficient Filename", coeff_filename);

		final FancyParamDialog dialog = new FancyParamDialog(
				"Implicit Polynomial Fit Parameters", null,
				null,
				"Exit");
		dialog.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Exited");
			}
		});

		// scrollbar for degree
		int[] intscrollbar_params = { 0, 0, degree, 16, 0 };
		AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				actionParameterList
						.put("Degree", new Integer(e.getValue()));
			}
		};
		dialog.addIntegerNumericScrollbar(intscrollbar_params,
				intscrollbar_callback, new Parameter("Polynomial Degree", 5));

		// scrollbar for cube size
		float[] floatscrollbar_params1 = { 0.0f, (float) cubesize,
				(float) (5.0 * cubesize), 0 };
		AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				// The slider value is a float, so the stored Double carries only float precision.
				double fcube = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Cubesize", new Double(
						fcube));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params1,
				floatscrollbar_callback1, new Parameter(
						"Tesselation Cubesize", 8));

		// scrollbar for tolerance
		float[] floatscrollbar_params2 = { 0.0f, (float) tolerance,
				(float) (2.0 * tolerance), 0 };
		AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double ftol = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Tolerance", new Double(
						ftol));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params2,
				floatscrollbar_callback2, new Parameter(
						"Bounding Cube Margin Extension", 8));

		// checkbox for First Surface/All Surfaces
		String checkbox_param2 = new String("First Surface/All Surfaces");
		// This reads back the value just stored, so the checkbox always starts in the oneSurface
		// state (checked).
		boolean checkbox_initialstate2 = ((Boolean) actionParameterList
				.get("First Surface/All Surfaces")).booleanValue();
		ItemListener checkbox_callback2 = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				actionParameterList
						.put("First Surface/All Surfaces", new Boolean(e
								.getStateChange() == ItemEvent.SELECTED));
			}
		};
		dialog.addCheckbox(checkbox_param2, checkbox_initialstate2,
				checkbox_callback2, new Parameter(
						"First Surface/All Surfaces :", 1));

		// insert coefficient output text field
		ActionListener filename_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionParameterList
						.put("Coefficient Filename", e
								.getActionCommand());
			}
		};
		dialog.addFilename(coeff_filename, filename_callback, new Parameter(
				"Coefficient Output File", 4));

		// Add parameters based on fit type
		switch (nfit_type) {
			case 0: {break;}
	
			// "Normal Weighting" is put into the map only here, so it exists only for type 4. The
			// Run Solver callback reads it only under the same case.
			case 4: {
				actionParameterList.put("Normal Weighting",
						new Double(lambda));
				// The slider runs from 0 to twice lambda, so 0 to 1.2 with the default of 0.6.
				float[] floatscrollbar_params3 = { 0.0f, (float) lambda,
						(float) (2.0 * lambda), 0 };
				AdjustmentListener floatscrollbar_callback3 = new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent e) {
						floatJScrollBar adjustable = (floatJScrollBar) e
								.getAdjustable();
						double ftol = new Float(adjustable.getFloatValue())
								.floatValue();
						actionParameterList.put("Normal Weighting",
								new Double(ftol));
					}
				};
				dialog.addFloatNumericScrollbar(floatscrollbar_params3,
						floatscrollbar_callback3, new Parameter(
								"Normal Weighting", 8));
				break;
			}
		}

		// panel with Run Solver button
		String button_param = new String("Start fit");
		ActionListener button_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double[] coeffs;
				// The values are read when the button is clicked, not when the dialog is built, so
				// the latest slider, checkbox and filename changes are used. Each key must already
				// have been put with the cast type (Integer, Double, Boolean, String), or the cast
				// fails.
				int degree = ((Integer) actionParameterList.get("Degree"))
						.intValue();
				String coeff_file = (String) actionParameterList
						.get("Coefficient Filename");
				double ncubesize = ((Double) actionParameterList
						.get("Cubesize")).doubleValue();
				boolean oneSurface = ((Boolean) actionParameterList
						.get("First Surface/All Surfaces")).booleanValue();
				double tolerance = ((Double) actionParameterList.get("Tolerance"))
						.doubleValue();

				double weight = 0.0;
				double[] parms = null;
				String newsetname;

				// nfit_type is the value fixed when the dialog was built, so the branch taken here
				// always matches the controls that were added.
				switch (nfit_type) {
					case 0: { // Eigenvalue fitting
						newsetname = canvas.getFilename(datasetnum) + " - Eigenvalue fit";
						break;
					}
					case 4: { // Gradient1 fitting
								// (fit to normal)
						weight = ((Double) actionParameterList.get("Normal Weighting"))
								.doubleValue();
						newsetname = canvas.getFilename(datasetnum) + " - Gradient1 fit";
						break;
					}
					// For an unknown type, weight stays 0.0 and only the dataset name records that
					// the type is unknown. The fitter is still called with that type.
					default: {
						newsetname = canvas.getFilename(datasetnum) + " - Unknown fit";
					}
				}
	
				// Fitting has to come first because tesselation needs its coefficients. parms is
				// always null here.
				coeffs = canvas.IP_Fitter(datasetnum, degree, coeff_file,
						weight, nfit_type, parms);
				BranchGroup parentNode = canvas.TesselateIP(datasetnum, degree,
						coeffs, ncubesize, tolerance, oneSurface);
	
				// add the tesselated fit as a new dataset
				addDataSet(canvas.getDirectory(datasetnum),
						newsetname,
						newsetname + "",
						parentNode);
			}
		};
		dialog.addButton(button_param, button_callback, new Parameter(
				"Run Solver", 0));

		dialog.display();
	}

	// ---------------------------------------------------------------------------------------------
	/*
	 * Callable code for 3L fitting.
	 */
	public void fit_3L_ImplicitPolynomial(String DataSetStr) {
		int DatasetInt = processActionCommandString(DataSetStr);

		int datasetnum = DatasetInt;
		canvas.getDirectory(datasetnum);
		canvas.getFilename(datasetnum);

		// Get bounding box
		BranchGroup bg = canvas.searchTree(datasetnum);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		double tempmax = MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z
				- MinXYZ.z;
		double cubesize = (tempmax) / 25;

		// define defaults
		int degree = 2;
		double tolerance = 0.1;
		boolean oneSurface = true;
		String coeff_filename = new String("ShaRPTMP.coeff");

		actionParameterList.clear();
		actionParameterList.put("Degree", new Integer(degree));
		actionParameterList.put("Cubesize", new Double(cubesize));
		actionParameterList.put("Tolerance", new Double(tolerance));
		// Autoboxing stores a Boolean here, the same as the explicit new Boolean in the polynomial
		// fit, so the Boolean casts below still hold.
		actionParameterList.put("First Surface/All Surfaces", oneSurface);
		actionParameterList.put("Coefficient Filename", coeff_filename);

		final FancyParamDialog dialog = new FancyParamDialog(
				"Implicit Polynomial Fit Parameters", null,
				null,
				"Exit");
		dialog.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Exited");
			}
		});

		// scrollbar for degree
		int[] intscrollbar_params = { 0, 0, degree, 16, 0 };
		AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				actionParameterList
						.put("Degree", new Integer(e.getValue()));
			}
		};
		dialog.addIntegerNumericScrollbar(intscrollbar_params,
				intscrollbar_callback, new Parameter("Polynomial Degree", 5));

		// scrollbar for cube size
		float[] floatscrollbar_params1 = { 0.0f, (float) cubesize,
				(float) (5.0 * cubesize), 0 };
		AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double fcube = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Cubesize", new Double(
						fcube));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params1,
				floatscrollbar_callback1, new Parameter(
						"Tesselation Cubesize", 8));

		// scrollbar for tolerance
		float[] floatscrollbar_params2 = { 0.0f, (float) tolerance,
				(float) (2.0 * tolerance), 0 };
		AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double ftol = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Tolerance", new Double(
						ftol));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params2,
				floatscrollbar_callback2, new Parameter(
						"Bounding Cube Margin Extension", 8));

		// checkbox for First Surface/All Surfaces
		String checkbox_param2 = new String("First Surface/All Surfaces");
		boolean checkbox_initialstate2 = ((Boolean) actionParameterList
				.get("First Surface/All Surfaces")).booleanValue();
		ItemListener checkbox_callback2 = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				actionParameterList
						.put("First Surface/All Surfaces", e
								.getStateChange() == ItemEvent.SELECTED);
			}
		};
		dialog.addCheckbox(checkbox_param2, checkbox_initialstate2,
				checkbox_callback2, new Parameter(
						"First Surface/All Surfaces :", 1));

		// insert coefficient output text field
		ActionListener filename_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionParameterList
						.put("Coefficient Filename", e
								.getActionCommand());
			}
		};
		dialog.addFilename(coeff_filename, filename_callback, new Parameter(
				"Coefficient Output File", 4));

		// panel with Run Solver button
		String button_param = new String("Start fit");
		// Unlike the polynomial fit, every value is read straight from the map inside the call
		// arguments. Degree is read twice and is the same value for the fit and the tesselation.
		ActionListener button_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double[] coeffs = canvas
						.ThreeL_Fitter(datasetnum,
								((Integer) actionParameterList.get("Degree"))
										.intValue(),
								(String) actionParameterList
										.get("Coefficient Filename"));
				BranchGroup parentNode = canvas
						.TesselateIP(datasetnum,
								((Integer) actionParameterList.get("Degree"))
										.intValue(),
								coeffs,
								((Double) actionParameterList.get("Cubesize"))
										.doubleValue(),
								((Double) actionParameterList.get("Tolerance"))
										.doubleValue(),
								((Boolean) actionParameterList
										.get("First Surface/All Surfaces"))
										.booleanValue());

				// add the tesselated fit as a new dataset
				addDataSet(canvas.getDirectory(datasetnum),
						canvas.getFilename(datasetnum),
						canvas.getFilename(datasetnum) + " - 3L fit",
						parentNode);
			}
		};
		dialog.addButton(button_param, button_callback, new Parameter(
				"Run Solver", 0));

		dialog.display();
	}

	// ---------------------------------------------------------------------------------------------
	// INFORMATION FUNCTIONS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows information about a dataset: the maximum and minimum (x,y,z)
	 * coordinates, the number of polygons and points, and its directory.
	 * 
	 * @param DataSetStr
	 *            , the action command string identifying the dataset
	 */
	public void showDatasetInfo(String DataSetStr) {
		int DatasetInt = processActionCommandString(DataSetStr);

		// The bounding box comes from the dataset's scene-graph node. The counts and directory
		// come from the canvas by the same index.
		BranchGroup bg = canvas.searchTree(DatasetInt);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		int npoly = canvas.getNumPolygons(DatasetInt);
		int npts = canvas.getNumPoints(DatasetInt);
		String name = canvas.getDirectory(DatasetInt);
		canvas.getFilename(DatasetInt);
		// Each "\n" puts one item on its own line in the dialog body.
		String label = "Maximum (x,y,z) : (" + MaxXYZ.x + ", " + MaxXYZ.y
				+ ", " + MaxXYZ.z + ")" + "\nMinimum (x,y,z) : (" + MinXYZ.x
				+ ", " + MinXYZ.y + ", " + MinXYZ.z + ")"
				+ "\nNumber of Polygons : " + npoly + "\nNumber of Points : "
				+ npts + "\nFile : " + name;
		// Only one answer button is given, Dismiss, so the dialog is informational.
		YesNoDialog d = new YesNoDialog("Dataset " + canvas.getFilename(DatasetInt) +
				" Information", // title
				label, null,
				"Dismiss",
				null,
				1);
		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				System.out.println("Yes");
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
			}
		});
		d.display();
	}

}
