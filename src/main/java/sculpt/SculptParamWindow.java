/*
 * Builds and shows the sculpting parameter dialog, tying each control to the Sculptor, its MRF or
 * the toolkit. The constructor first fills paramv with descriptors in display order, then walks it
 * with a running index, handing one descriptor to each dialog add call, so the order of entries
 * and the order of add calls must stay in step. Each NEXT_TABBED_PANE entry goes to addTabbedPane
 * after the controls that come before it, and its label names that group. The public methods after
 * the constructor rebuild the history and preset lists with their selection listeners detached,
 * and look up widgets by description.
 */
package sculpt;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Adjustable;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color3f;

/**
 * Building an instance builds and displays the whole dialog, so every object of this class has a
 * live window behind it.
 */
class SculptParamWindow{
	/**
	 * Assigned once in the constructor; every later method reaches the lists and widgets only
	 * through it.
	 */
	FancyParamDialog dialog=null;
	/**
	 * Descriptors in the order the constructor's add calls use them. Inserting or removing an
	 * entry without a matching add call moves every later control onto the wrong descriptor. The
	 * parameters of the potential functions are appended after the fixed entries and are never
	 * reached by the constructor's index walk.
	 */
	Vector paramv=new Vector();
	
	
	/**
	 * stk must already hold a sculptor and an mrf whose connectivity array has at least one
	 * element, because element 0 is read here. stk, sculptor, sp, colorSp, radiobutton_params1 and
	 * dataTypes are captured by anonymous listeners, so they must stay effectively final.
	 */
	public SculptParamWindow(SculptingToolKit stk){
		Sculptor sculptor=stk.sculptor;
		dialog=new FancyParamDialog("Sculpting Parameters","Yes, save and quit","No, quit without saving","Cancel don't quit",new Dimension(413,760));
		// Each of the three answers only prints its own name to standard output.
		dialog.addAnswerListener(new AnswerListener(){
							 public void yes(AnswerEvent e){
								 System.out.println("Yes");
							 }
							 public void no(AnswerEvent e){
								 System.out.println("No");
							 }
							 public void cancel(AnswerEvent e){
								 System.out.println("Cancel");
							 }
						 });
		// This first entry has to stay ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR so that the float
		// scrollbar cast in the addScrollbarToSculptingParameter listener holds.
		paramv.addElement(new SculptingParameter("Gradient Step Size: ",FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Number of Iterations per Calculation: ",FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Remesh Maximum Edge Length: ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Mesh Resolution Scale: ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		// Closes the first four scrollbars into one tab with this label.
		paramv.addElement(new SculptingParameter("Field Characteristics",FancyParamJPanel.NEXT_TABBED_PANE));
		// These six checkbox descriptors appear twice. The first six take the "Every Stroke" boxes
		// and the second six take the "Every Frame" boxes, both in the order reset surface, set
		// mean, calculate, normalize, clear strokes, remesh.
		paramv.addElement(new SculptingParameter("Reset Surface:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Set Mean:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Calculate New Surface:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Normalize:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Clear Strokes:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Remesh Shape:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Reset Surface:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Set Mean:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Calculate New Surface:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Normalize:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Clear Strokes:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Remesh Shape:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Calculation Scheduling: ",FancyParamJPanel.NEXT_TABBED_PANE));
		// Ten button descriptors, matched one to one, in order, by the ten "NOW!" buttons built
		// after the scheduling checkboxes.
		paramv.addElement(new SculptingParameter("Reset Surface",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Set Mean",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Calculate New Surface",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Normalize",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Clear Strokes",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Remesh Shape",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Add Spline Stroke",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Set Origin",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Save Object",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Estimate Geometric SculptingParameters",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Sculpting Tools: ",FancyParamJPanel.NEXT_TABBED_PANE));
		// The first group receives the two entry-mode labels and the second receives the six
		// data-type labels.
		paramv.addElement(new SculptingParameter("Entries Per Stroke:",FancyParamJPanel.RADIOBUTTONGROUP)); 
		paramv.addElement(new SculptingParameter("Element Type:",FancyParamJPanel.RADIOBUTTONGROUP)); 
		paramv.addElement(new SculptingParameter("Deselect",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Select All",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Planar Constraint:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Template Scale: ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Selection Bounds Scale: ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Show Coordinate Systems:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Use Mean Normals:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Show Smooth Surface:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Garbage Collection:",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Configure Tool",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Choose Tool",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Show Edge Info",FancyParamJPanel.BUTTON));
		// This descriptor also carries the chosen colour as object data, so its listener, not the
		// button, applies the colour.
		paramv.addElement(new SculptingParameter("Shape Color",FancyParamJPanel.ACCESSIBLE_BUTTON));
		paramv.addElement(new SculptingParameter("Data Entry Modes: ",FancyParamJPanel.NEXT_TABBED_PANE));
		// History must stay the first LIST descriptor and Presets the second, because later
		// methods fetch them as elements 0 and 1 of dialog.getListVector().
		paramv.addElement(new SculptingParameter("History: ",FancyParamJPanel.LIST));
		paramv.addElement(new SculptingParameter("Clear History: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Add to History: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Presets: ",FancyParamJPanel.LIST));
		paramv.addElement(new SculptingParameter("Define Preset: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Remove Selected Preset: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("History and Presets: ",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new SculptingParameter("Show High Energy Data",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("High Energy Threshold: ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Decimate data for computation: ",FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Decimate Sites for computation: ",FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new SculptingParameter("Remove Selected Datum: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Clear Undo Data: ",FancyParamJPanel.BUTTON));
		paramv.addElement(new SculptingParameter("Grab Nearest Site: ",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new SculptingParameter("Temp Project : ",FancyParamJPanel.NEXT_TABBED_PANE));

		// Cursor into paramv. It starts at 0 and advances once per add call. The loop below grows
		// paramv past the fixed entries without moving it.
		int paramidx=0;
		// Each parameter of each potential function is appended to paramv and added to the dialog
		// at once. These controls therefore reach the dialog before any fixed control and are
		// grouped under the "Potential Parameters" tab right after the loop. The cast requires
		// every element returned by getParameters to be a SculptingParameter.
		for(int i=0;i<stk.mrf.potentialFunctions.length;i++){
			Vector params=stk.mrf.potentialFunctions[i].getParameters();
			for(int j=0;j<params.size();j++){
				paramv.addElement((Parameter)params.elementAt(j));
				((SculptingParameter)params.elementAt(j)).addToFancyParamDialog(dialog);
			}
		}
		// This tab descriptor is created on the spot and never stored in paramv, so the index walk
		// is unaffected.
		dialog.addTabbedPane(new SculptingParameter("Potential Parameters: ",FancyParamJPanel.NEXT_TABBED_PANE));
	
		
		
		//Link the first parameter to its scrollbar
		SculptingParameter sp=(SculptingParameter)paramv.elementAt(paramidx);
		// Entry 0 is read without advancing paramidx, so the same entry is passed again to the
		// first addFloatNumericScrollbar call. The mirror listener looks the scrollbar up by
		// description each time an event fires, so registering it before the scrollbar exists
		// works.
		addScrollbarToSculptingParameter(sp);
		// Among the listeners registered here, this is the only one that reaches mrf.setStepSize
		// for the step-size control.
		sp.addListener(new SculptingToolListener(){
						   public void sculptingEvent(SculptingEvent sculptEvent){
							   stk.mrf.setStepSize(sculptEvent.getFloatData());
						   }
					   });
		
		// Position 1 holds 0.09, the same value written into sp just below. Other float arrays
		// keep a live value at position 1 (templateScale), and the int arrays keep theirs at
		// position 2 (getIterations, getDataDecimation), so a new row should follow the same
		// layout.
		float[] floatscrollbar_params={0.0f,0.09f,0.5f,0.0f};
		sp.setFloat(floatscrollbar_params[1]);
		// The scrollbar writes into sp instead of calling setStepSize itself. The MRF receives the
		// new step only if setFloat passes the value on to sp's listeners.
		AdjustmentListener floatscrollbar_callback=new AdjustmentListener(){
														public void adjustmentValueChanged(AdjustmentEvent e){
															floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
															sp.setFloat(new Float(adjustable.getFloatValue()).floatValue());
														}
													};

		
		// The post-increment moves the cursor from entry 0 to entry 1, the iterations descriptor.
		dialog.addFloatNumericScrollbar(floatscrollbar_params,floatscrollbar_callback,(Parameter)paramv.elementAt(paramidx++));
		// The iteration count is read from the sculptor once, at construction. Later changes made
		// elsewhere do not move this bar.
		int[] intscrollbar_params={0,0,sculptor.getIterations(),50,0};
		AdjustmentListener intscrollbar_callback=new AdjustmentListener(){
													public void adjustmentValueChanged(AdjustmentEvent e){
														// The integer scrollbar value is passed through
														// unchanged.
														sculptor.setIterations(e.getValue());
													}
												};
		dialog.addIntegerNumericScrollbar(intscrollbar_params,intscrollbar_callback,(Parameter)paramv.elementAt(paramidx++));
		float[] floatscrollbar_params6={0.0f,0.09f,0.5f,0.0f};
		// Same float-bar pattern as the step size, but the value goes straight to the sculptor
		// with no descriptor in between.
		AdjustmentListener floatscrollbar_callback6=new AdjustmentListener(){
														public void adjustmentValueChanged(AdjustmentEvent e){
															floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
															sculptor.setRemeshMax(new Float(adjustable.getFloatValue()));
														}
													};
		dialog.addFloatNumericScrollbar(floatscrollbar_params6,floatscrollbar_callback6,(Parameter)paramv.elementAt(paramidx++));
		float[] floatscrollbar_params6z={0.0f,1.0f,8.0f,0.0f};
		AdjustmentListener floatscrollbar_callback6z=new AdjustmentListener(){
														public void adjustmentValueChanged(AdjustmentEvent e){
															floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
															sculptor.setResolutionScale(new Float(adjustable.getFloatValue()));
														}
													};
		dialog.addFloatNumericScrollbar(floatscrollbar_params6z,floatscrollbar_callback6z,(Parameter)paramv.elementAt(paramidx++));
		// Consumes the "Field Characteristics" descriptor, ending the first fixed tab.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		// Each criterion checkbox reads its initial state back from the Sculptor under the same
		// frequency it sets.
		String checkbox_param=new String("Every Stroke");
		boolean checkbox_initialstate=sculptor.getResetSurfaceCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback=new ItemListener(){
										   public void itemStateChanged(ItemEvent e){
											   // SELECTED gives true. Any other state change, which
											   // here means DESELECTED, gives false.
											   sculptor.setResetSurfaceCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
										   }
									   };
		// Each addCheckbox consumes the next criterion descriptor. The criteria must therefore
		// follow the same order as the labels listed earlier: reset surface, set mean, calculate
		// new surface, normalize, clear strokes, remesh shape.
		dialog.addCheckbox(checkbox_param,checkbox_initialstate,checkbox_callback,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param1=new String("Every Stroke");
		boolean checkbox_initialstate1=sculptor.getResetMeanCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback1=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setResetMeanCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param1,checkbox_initialstate1,checkbox_callback1,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param2=new String("Every Stroke");
		boolean checkbox_initialstate2=sculptor.getCalcNewSurfCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback2=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setCalcNewSurfCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param2,checkbox_initialstate2,checkbox_callback2,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param3=new String("Every Stroke");
		boolean checkbox_initialstate3=sculptor.getNormalizeCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback3=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setNormalizeCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param3,checkbox_initialstate3,checkbox_callback3,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param4=new String("Every Stroke");
		boolean checkbox_initialstate4=sculptor.getClearStrokesCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback4=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setClearStrokesCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param4,checkbox_initialstate4,checkbox_callback4,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param5=new String("Every Stroke");
		boolean checkbox_initialstate5=sculptor.getRemeshShapeCriterion(Sculptor.PER_STROKE);
		ItemListener checkbox_callback5=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setRemeshShapeCriterion(Sculptor.PER_STROKE,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param5,checkbox_initialstate5,checkbox_callback5,(Parameter)paramv.elementAt(paramidx++));
		// The frequency switches from PER_STROKE to PER_FRAME for the second six descriptors, and
		// the criterion order repeats.
		String checkbox_param6=new String("Every Frame");
		boolean checkbox_initialstate6=sculptor.getResetSurfaceCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback6=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setResetSurfaceCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param6,checkbox_initialstate6,checkbox_callback6,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param7=new String("Every Frame");
		boolean checkbox_initialstate7=sculptor.getResetMeanCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback7=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setResetMeanCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param7,checkbox_initialstate7,checkbox_callback7,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param8=new String("Every Frame");
		boolean checkbox_initialstate8=sculptor.getCalcNewSurfCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback8=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setCalcNewSurfCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param8,checkbox_initialstate8,checkbox_callback8,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param9=new String("Every Frame");
		boolean checkbox_initialstate9=sculptor.getNormalizeCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback9=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setNormalizeCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param9,checkbox_initialstate9,checkbox_callback9,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param10=new String("Every Frame");
		boolean checkbox_initialstate10=sculptor.getClearStrokesCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback10=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setClearStrokesCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		dialog.addCheckbox(checkbox_param10,checkbox_initialstate10,checkbox_callback10,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param11=new String("Every Frame");
		boolean checkbox_initialstate11=sculptor.getRemeshShapeCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback11=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												sculptor.setRemeshShapeCriterion(Sculptor.PER_FRAME,(e.getStateChange() == ItemEvent.SELECTED));
											}
										};
		
		dialog.addCheckbox(checkbox_param11,checkbox_initialstate11,checkbox_callback11,(Parameter)paramv.elementAt(paramidx++));
		// Consumes "Calculation Scheduling", closing the twelve criterion checkboxes into their
		// tab.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		// The "NOW!" buttons only ever raise the flag and never clear it.
		String button_param=new String("NOW!");
		ActionListener button_callback=new ActionListener(){
										   public void actionPerformed(ActionEvent e){
												// These buttons use a third frequency, BUTTON,
												// separate from the per-stroke and per-frame flags
												// the checkboxes control.
												sculptor.setResetSurfaceCriterion(Sculptor.BUTTON,true);
										   }
									   };
		dialog.addButton(button_param,button_callback,(Parameter)paramv.elementAt(paramidx++));
		String button_param1=new String("NOW!");
		ActionListener button_callback1=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setResetMeanCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param1,button_callback1,(Parameter)paramv.elementAt(paramidx++));
		String button_param2=new String("NOW!");
		ActionListener button_callback2=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setCalcNewSurfCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param2,button_callback2,(Parameter)paramv.elementAt(paramidx++));
		String button_param3=new String("NOW!");
		ActionListener button_callback3=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setNormalizeCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param3,button_callback3,(Parameter)paramv.elementAt(paramidx++));
		String button_param4=new String("NOW!");
		ActionListener button_callback4=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setClearStrokesCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param4,button_callback4,(Parameter)paramv.elementAt(paramidx++));
		String button_param5=new String("NOW!");
		ActionListener button_callback5=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setRemeshShapeCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param5,button_callback5,(Parameter)paramv.elementAt(paramidx++));
		String button_param6=new String("NOW!");
		ActionListener button_callback6=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.loadSplineStroke();
											}
										};
		// Consumes the "Add Spline Stroke" descriptor.
		dialog.addButton(button_param6,button_callback6,(Parameter)paramv.elementAt(paramidx++));
		String button_param7=new String("NOW!");
		ActionListener button_callback7=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setOrigin();
											}
										};
		dialog.addButton(button_param7,button_callback7,(Parameter)paramv.elementAt(paramidx++));
		String button_param8=new String("NOW!");
		ActionListener button_callback8=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.hackForSave();
											}
										};
		// Consumes the "Save Object" descriptor, whose action is sculptor.hackForSave().
		dialog.addButton(button_param8,button_callback8,(Parameter)paramv.elementAt(paramidx++));
		String button_param12=new String("NOW!");
		ActionListener button_callback12=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												// Reaches the MRF through sculptor.mrf, while other
												// MRF calls in this constructor go through stk.mrf.
												sculptor.mrf.estimateGeometricParametersForAllSelectedSites();
											}
										};
		dialog.addButton(button_param12,button_callback12,(Parameter)paramv.elementAt(paramidx++));
		// Consumes "Sculpting Tools", closing the ten "NOW!" buttons into their tab.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		String[] radiobutton_params=new String[2];
		radiobutton_params[0]="Continuous";
		radiobutton_params[1]="Single Element";
		// No setDataEntryMode call runs during construction, so the sculptor keeps its current
		// mode until a radio button fires.
		int radioselectedbutton=0;
		ActionListener radiobutton_callback=new ActionListener(){
												public void actionPerformed(ActionEvent e){
													// The action command is compared with the label
													// text. Renaming a label in the array therefore
													// needs the same change in these string tests.
													if(e.getActionCommand().equals("Continuous")){
														// A command matching neither label leaves the mode
														// unchanged.
														sculptor.setDataEntryMode(Sculptor.CONTINUOUS_ENTRY);
													}
													if(e.getActionCommand().equals("Single Element")){
														sculptor.setDataEntryMode(Sculptor.SINGLE_ENTRY);
													}
												}};
		dialog.addRadioButton(radiobutton_params,radioselectedbutton,radiobutton_callback,(Parameter)paramv.elementAt(paramidx++));
		String[] radiobutton_params1=new String[6];
		radiobutton_params1[0]="Add Points";
		radiobutton_params1[1]="Make Selections";
		radiobutton_params1[2]="Choose Direction";
		radiobutton_params1[3]="Move Objects";
		radiobutton_params1[4]="Add Clouds (from template)";
		radiobutton_params1[5]="Add fixed cloud (from template)";
		// dataTypes is parallel to radiobutton_params1, so entry i is sent when label i is chosen.
		// Both arrays must keep the same length and order.
		int[] dataTypes=new int[6];
		dataTypes[0]=Sculptor.POINT;
		dataTypes[1]=Sculptor.SELECTION;
		dataTypes[2]=Sculptor.DIRECTION;
		dataTypes[3]=Sculptor.OBJECT_TRANSFORM;
		dataTypes[4]=Sculptor.CLOUD;
		dataTypes[5]=Sculptor.CLOUD_FIXED;
		int radioselectedbutton1=0;
		ActionListener radiobutton_callback1=new ActionListener(){
												public void actionPerformed(ActionEvent e){
													// Every label is tested, and the labels are
													// distinct, so at most one setDataType call happens.
													// For example, "Move Objects" matches i=3 and sends
													// dataTypes[3], Sculptor.OBJECT_TRANSFORM.
													for(int i=0;i<radiobutton_params1.length;i++){
														if(e.getActionCommand().equals(radiobutton_params1[i])){
															sculptor.setDataType(dataTypes[i]);
														}
													}
												}};
		dialog.addRadioButton(radiobutton_params1,radioselectedbutton1,radiobutton_callback1,(Parameter)paramv.elementAt(paramidx++));
		String button_param9=new String("Deselect All");
		ActionListener button_callback9=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												// Raises the deselection flag under the BUTTON
												// frequency. Select All below does the same for the
												// selection flag.
												sculptor.setDeselectionCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param9,button_callback9,(Parameter)paramv.elementAt(paramidx++));
		String button_param10=new String("Select All");
		ActionListener button_callback10=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												sculptor.setSelectionCriterion(Sculptor.BUTTON,true);
											}
										};
		dialog.addButton(button_param10,button_callback10,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param12=new String("Enable Constraint");
		// Toggling calls add/removePlanarInputConstraint rather than a criterion setter.
		boolean checkbox_initialstate12=sculptor.getPlanarInputConstraintCriterion(Sculptor.PER_FRAME);
		ItemListener checkbox_callback12=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												if(e.getStateChange()==ItemEvent.SELECTED){ sculptor.addPlanarInputConstraint();}
												if(e.getStateChange()!=ItemEvent.SELECTED) sculptor.removePlanarInputConstraint();
											}
										};
		dialog.addCheckbox(checkbox_param12,checkbox_initialstate12,checkbox_callback12,(Parameter)paramv.elementAt(paramidx++));
		// templateScale is read once, at construction, as the bar's position-1 value.
		float[] floatscrollbar_params7={0.0f,GeometryTemplate.templateScale,8.0f,0.0f};
		AdjustmentListener floatscrollbar_callback7=new AdjustmentListener(){
														public void adjustmentValueChanged(AdjustmentEvent e){
															floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
															sculptor.rescaleTemplate(new Float(adjustable.getFloatValue()));
														}
													};
		dialog.addFloatNumericScrollbar(floatscrollbar_params7,floatscrollbar_callback7,(Parameter)paramv.elementAt(paramidx++));
		float[] floatscrollbar_params8={0.0f,0.5f,1.0f,0.0f};
		AdjustmentListener floatscrollbar_callback8=new AdjustmentListener(){
														public void adjustmentValueChanged(AdjustmentEvent e){
															floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
															// The selection bounds are rescaled on the toolkit,
															// not on the sculptor.
															stk.rescaleSelectionBounds(new Float(adjustable.getFloatValue()));
														}
													};
		dialog.addFloatNumericScrollbar(floatscrollbar_params8,floatscrollbar_callback8,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param13=new String("Show Coordinate Systems");
		// A public field of the MRF is read once for the initial tick.
		boolean checkbox_initialstate13=sculptor.mrf.SHOW_COORDINATE_SYSTEMS;
		ItemListener checkbox_callback13=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												if(e.getStateChange()==ItemEvent.SELECTED){ sculptor.mrf.setCoordinateSystemsVisible(true);}
												if(e.getStateChange()!=ItemEvent.SELECTED) sculptor.mrf.setCoordinateSystemsVisible(false);
											}
										};
		dialog.addCheckbox(checkbox_param13,checkbox_initialstate13,checkbox_callback13,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param14=new String("Use Mean Normals");
		boolean checkbox_initialstate14=sculptor.mrf.getUseMeanNormals();
		ItemListener checkbox_callback14=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												if(e.getStateChange()==ItemEvent.SELECTED){ sculptor.mrf.setUseMeanNormals(true);}
												if(e.getStateChange()!=ItemEvent.SELECTED) sculptor.mrf.setUseMeanNormals(false);
											}
										};
		dialog.addCheckbox(checkbox_param14,checkbox_initialstate14,checkbox_callback14,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param14a=new String("Display Smooth Surface");
		// The initial tick comes from connectivity[0] alone, while toggling writes the flag on
		// every connectivity.
		boolean checkbox_initialstate14a=sculptor.mrf.connectivity[0].smoothSurface;
		ItemListener checkbox_callback14a=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												if(e.getStateChange()==ItemEvent.SELECTED){
													for(int i=0;i<sculptor.mrf.connectivity.length;i++){ sculptor.mrf.connectivity[i].setSmoothSurface(true); }
												}
												if(e.getStateChange()!=ItemEvent.SELECTED) {
													for(int i=0;i<sculptor.mrf.connectivity.length;i++){ sculptor.mrf.connectivity[i].setSmoothSurface(false); }
												}
												// This runs for both checking and unchecking. Every
												// connectivity re-estimates its site geometry, then
												// the MRF pulls geometry from the connectivities,
												// updates its surface and finally its shape vector.
												for(int i=0;i<sculptor.mrf.connectivity.length;i++){
													sculptor.mrf.connectivity[i].estimateAllSiteGeometry();
												}
												sculptor.mrf.updateGeometryFromConnectivity();
												sculptor.mrf.updateSurface();
												sculptor.mrf.UpdateShapeVector();
											}
										};
		dialog.addCheckbox(checkbox_param14a,checkbox_initialstate14a,checkbox_callback14a,(Parameter)paramv.elementAt(paramidx++));
		String checkbox_param15=new String("Garbage Collection");
		boolean checkbox_initialstate15=sculptor.getGarbageCollection();
		ItemListener checkbox_callback15=new ItemListener(){
											public void itemStateChanged(ItemEvent e){
												if(e.getStateChange()==ItemEvent.SELECTED){ sculptor.setGarbageCollection(true);}
												if(e.getStateChange()!=ItemEvent.SELECTED) sculptor.setGarbageCollection(false);
											}
										};
		dialog.addCheckbox(checkbox_param15,checkbox_initialstate15,checkbox_callback15,(Parameter)paramv.elementAt(paramidx++));
		String button_paramConfig=new String("NOW!");
		ActionListener button_callbackConfig=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												stk.showConfigWindow();
											}
										};
		dialog.addButton(button_paramConfig,button_callbackConfig,(Parameter)paramv.elementAt(paramidx++));
		String button_paramChooseTool=new String("NOW!");
		ActionListener button_callbackChooseTool=new ActionListener(){
											public void actionPerformed(ActionEvent e){
												stk.selectSculptingDevice();
											}
										};
		dialog.addButton(button_paramChooseTool,button_callbackChooseTool,(Parameter)paramv.elementAt(paramidx++));
		String button_paramEdge=new String("NOW!");
		ActionListener button_callbackEdge=new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Only connectivity[0] is asked for edge information, whatever the array length.
				stk.mrf.connectivity[0].showEdgeInfo();
			}
		};
		dialog.addButton(button_paramEdge,button_callbackEdge,(Parameter)paramv.elementAt(paramidx++));
		// The colour descriptor is read without advancing paramidx, so the addButton call below
		// consumes this same entry.
		SculptingParameter colorSp=(SculptingParameter)paramv.elementAt(paramidx);
		colorSp.addListener(new SculptingToolListener(){
			public void sculptingEvent(SculptingEvent sculptEvent){
				// A null result returns before the cast, so setShapeColor never receives null from
				// this listener.
				if(sculptEvent.getObjectData()==null) return;
				Sculptor.setShapeColor((Color3f)sculptEvent.getObjectData());
			}
		});
		String button_paramColor=new String("NOW!");
		ActionListener button_callbackColor=new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The dialog's result is stored in colorSp, and colorSp's listener then applies it
				// through the static Sculptor.setShapeColor.
				colorSp.setObject(stk.showColorDialog());
			}
		};
		dialog.addButton(button_paramColor,button_callbackColor,(Parameter)paramv.elementAt(paramidx++));
		// Consumes "Data Entry Modes", closing the radio groups, tool buttons, scrollbars and
		// checkboxes into their tab.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		// The history list starts empty, and -1 is passed as the selection index.
		String[] labels=new String[0];
		ListSelectionListener list_callback=new ListSelectionListener(){
												public void valueChanged(ListSelectionEvent e){
													// Only the final event of a selection gesture is
													// handled. When the selection is cleared,
													// getSelectedIndex returns -1, and that value
													// reaches setHistoryIndex unchanged.
													if (e.getValueIsAdjusting() == false) {
														System.out.println("Param Window: selected history shape: "+((JList)e.getSource()).getSelectedIndex());
														sculptor.setHistoryIndex(((JList)e.getSource()).getSelectedIndex());
														// The index is set before the recall flag is raised,
														// so whatever acts on the flag sees the new index.
														sculptor.setRecallHistoryCriterion(Sculptor.BUTTON,true);
													}
												}
											};
		dialog.addList(labels,-1,ListSelectionModel.SINGLE_SELECTION,list_callback,(Parameter)paramv.elementAt(paramidx++));
		String button_paramClrHist=new String("NOW!");
		ActionListener button_callbackClrHist=new ActionListener(){
													public void actionPerformed(ActionEvent e){
														// This button does not touch the JList. The visible
														// rows are edited by this class's addToShapeHistory
														// and removeShapeFromHistory.
														sculptor.clearHistory(); 
													}
												};
		dialog.addButton(button_paramClrHist,button_callbackClrHist,(Parameter)paramv.elementAt(paramidx++));
		String button_paramAddHist=new String("NOW!");
		ActionListener button_callbackAddHist=new ActionListener(){
													public void actionPerformed(ActionEvent e){
														sculptor.addToShapeHistory(); 
													}
												};
		dialog.addButton(button_paramAddHist,button_callbackAddHist,(Parameter)paramv.elementAt(paramidx++));
		
		String[] labels1=new String[0];
		ListSelectionListener list_callback1=new ListSelectionListener(){
												public void valueChanged(ListSelectionEvent e){
													if (e.getValueIsAdjusting() == false){
														// getSelectedValue returns null when the selection
														// is cleared, and that null is passed to
														// recallPreset as it is.
														stk.recallPreset((String)((JList)e.getSource()).getSelectedValue());
													}
												}
											};
		dialog.addList(labels1,-1,ListSelectionModel.SINGLE_SELECTION,list_callback1,(Parameter)paramv.elementAt(paramidx++));
		
		String button_paramAddPreset=new String("NOW!");
		ActionListener button_callbackAddPreset=new ActionListener(){
													public void actionPerformed(ActionEvent e){
														stk.defineUserPreset();
													}
												};
		dialog.addButton(button_paramAddPreset,button_callbackAddPreset,(Parameter)paramv.elementAt(paramidx++));

		String button_paramRemPreset=new String("NOW!");
		ActionListener button_callbackRemPreset=new ActionListener(){
													public void actionPerformed(ActionEvent e){
														// The preset is removed from the toolkit first, then
														// its row is removed from the visible list. With no
														// selection, nothing happens.
														String desc=(String)getPresetJList().getSelectedValue();
														if(desc!=null){
															stk.removePreset(desc);
															removeSelectedPreset();
														}
													}
												};
		dialog.addButton(button_paramRemPreset,button_callbackRemPreset,(Parameter)paramv.elementAt(paramidx++));
		// Consumes "History and Presets", closing both lists and their buttons into their tab.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		String checkbox_param16=new String("Show High Energy Data");
		// A static flag on Datum, shared by every datum rather than held per sculptor.
		boolean checkbox_initialstate16=Datum.getHighEnergyVisualization();
		ItemListener checkbox_callback16=new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange()==ItemEvent.SELECTED){ Datum.setHighEnergyVisualization(true);}
				if(e.getStateChange()!=ItemEvent.SELECTED) Datum.setHighEnergyVisualization(false);
			}
		};
		dialog.addCheckbox(checkbox_param16,checkbox_initialstate16,checkbox_callback16,(Parameter)paramv.elementAt(paramidx++));
		float[] floatscrollbar_params16={0.0f,0.09f,0.5f,0.0f};
		AdjustmentListener floatscrollbar_callback16=new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e){
				floatJScrollBar adjustable=(floatJScrollBar)e.getAdjustable();
				sculptor.setHighEnergyThreshold(new Float(adjustable.getFloatValue()));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params16,floatscrollbar_callback16,(Parameter)paramv.elementAt(paramidx++));
		// Same int layout as the iteration bar, with the decimation read from the sculptor at
		// position 2.
		int[] intscrollbar_params16={0,1,sculptor.getDataDecimation(),10,0};
		AdjustmentListener intscrollbar_callback16=new AdjustmentListener(){
													public void adjustmentValueChanged(AdjustmentEvent e){
														sculptor.setDataDecimation(e.getValue());
													}
												};
		dialog.addIntegerNumericScrollbar(intscrollbar_params16,intscrollbar_callback16,(Parameter)paramv.elementAt(paramidx++));
		int[] intscrollbar_params16z={0,1,sculptor.getSiteDecimation(),10,0};
		AdjustmentListener intscrollbar_callback16z=new AdjustmentListener(){
													public void adjustmentValueChanged(AdjustmentEvent e){
														sculptor.setSiteDecimation(e.getValue());
													}
												};
		dialog.addIntegerNumericScrollbar(intscrollbar_params16z,intscrollbar_callback16z,(Parameter)paramv.elementAt(paramidx++));
		
	
		String button_paramRemSelectedDatum=new String("NOW!");
		ActionListener button_callbackRemSelectedDatum=new ActionListener(){
														   public void actionPerformed(ActionEvent e){
															   sculptor.removeSelectedData();
														   }
													   };
		dialog.addButton(button_paramRemSelectedDatum,button_callbackRemSelectedDatum,(Parameter)paramv.elementAt(paramidx++));
		//clears the undo data
		String button_paramClrUndoData=new String("NOW!");
		ActionListener button_callbackClrUndoData=new ActionListener(){
			public void actionPerformed(ActionEvent e){
				sculptor.clearUndoData();
			}
		};
		dialog.addButton(button_paramClrUndoData,button_callbackClrUndoData,(Parameter)paramv.elementAt(paramidx++));
		//checkbox for grab-and-hold nearest site
		String checkbox_paramGrab=new String("Grab and Hold Site");
		boolean checkbox_initialstateGrab=stk.mrf.getGrabNearestNeighborState();
		ItemListener checkbox_callbackGrab=new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange()==ItemEvent.SELECTED){ stk.mrf.setGrabNearestNeighborState(true);}
				if(e.getStateChange()!=ItemEvent.SELECTED) stk.mrf.setGrabNearestNeighborState(false);
			}
		};
		dialog.addCheckbox(checkbox_paramGrab,checkbox_initialstateGrab,checkbox_callbackGrab,(Parameter)paramv.elementAt(paramidx++));
		// Consumes "Temp Project", the last fixed descriptor. display() runs only after every
		// control has been added.
		dialog.addTabbedPane((Parameter)paramv.elementAt(paramidx++));
		dialog.display();
	}
	/**
	 * Passes the listener to the dialog so key presses inside the window reach the caller.
	 */
	public void addKeyListenerToDialog(KeyListener kl){
		dialog.addKeyListener(kl);
	}
	/**
	 * Appends a row labelled "Shape n", where n is the row count before the append. With rows
	 * "Shape 0" to "Shape 2", the new row is "Shape 3" at index 3.
	 */
	public void addToShapeHistory(){
		Vector listVector=dialog.getListVector();
		// Element 0 of the list vector is the history list, because it was the first addList call
		// in the constructor.
		JList lister=(JList)listVector.elementAt(0);
		ListModel model=lister.getModel();
		String[] labels=new String[model.getSize()+1];
		for(int i=0;i<model.getSize();i++){
			labels[i]=(String)model.getElementAt(i);
		}
		labels[model.getSize()]=new String("Shape "+model.getSize());
		// setListData installs a new model, and JList clears its selection when that happens. With
		// the listeners attached, that clear would reach the history listener as -1 and raise the
		// recall flag, so they are detached around the swap and restored in their original order.
		ListSelectionListener[] listeners=lister.getListSelectionListeners();
		for(int i=0;i<listeners.length;i++){
			lister.removeListSelectionListener(listeners[i]);
		}
		lister.setListData(labels);
		
		for(int i=0;i<listeners.length;i++){
			lister.addListSelectionListener(listeners[i]);
		}
		// model still refers to the replaced model, so getSize() gives the old count, which is the
		// index of the label just added.
		System.out.println("Param Window: added shape to history: "+labels[model.getSize()]);
	}
	/**
	 * index must name an existing row, and the list must not be empty. Otherwise the smaller array
	 * is overrun or gets a negative size. Example: rows [Shape 0, Shape 1, Shape 2] with index 1
	 * become [Shape 0, Shape 2], because skip shifts every later row down one slot.
	 */
	public void removeShapeFromHistory(int index){
		Vector listVector=dialog.getListVector();
		JList lister=(JList)listVector.elementAt(0);
		ListModel model=lister.getModel();
		String[] labels=new String[model.getSize()-1];
		int skip=0;
		for(int i=0;i<model.getSize();i++){
			if(i!=index) labels[i-skip]=(String)model.getElementAt(i);
			else skip=1;
		}
		ListSelectionListener[] listeners=lister.getListSelectionListeners();
		for(int i=0;i<listeners.length;i++){
			lister.removeListSelectionListener(listeners[i]);
		}
		lister.setListData(labels);
		for(int i=0;i<listeners.length;i++){
			lister.addListSelectionListener(listeners[i]);
		}
		System.out.println("Param Window: removed from history: "+index);
		// Only this method resets the visible row count and refreshes the list's look after
		// rebuilding.
		lister.setVisibleRowCount(10);
		lister.updateUI();
				
	}
	/**
	 * Names are matched with equals. A name already present returns before anything changes, so
	 * the preset list never holds two equal names.
	 */
	public void addPreset(String name){
		Vector listVector=dialog.getListVector();
		// Element 1 of the list vector is the presets list, the second addList call in the
		// constructor.
		JList lister=(JList)listVector.elementAt(1);
		ListModel model=lister.getModel();
		String[] labels=new String[model.getSize()+1];
		for(int i=0;i<model.getSize();i++){
			if(name.equals((String)model.getElementAt(i))) return;
		}
		for(int i=0;i<model.getSize();i++){
			labels[i]=(String)model.getElementAt(i);
		}
		labels[model.getSize()]=new String(name);
		ListSelectionListener[] listeners=lister.getListSelectionListeners();
		for(int i=0;i<listeners.length;i++){
			lister.removeListSelectionListener(listeners[i]);
		}
		lister.setListData(labels);
		for(int i=0;i<listeners.length;i++){
			lister.addListSelectionListener(listeners[i]);
		}
		System.out.println("Param Window: added preset: "+labels[model.getSize()]);
	}
	/**
	 * Returns the live presets JList. The remove-preset button reads its selection through this
	 * method.
	 */
	public JList getPresetJList(){
		Vector listVector=dialog.getListVector();
		return (JList)listVector.elementAt(1);
	}
	/**
	 * Rows are matched by identity against getSelectedValue, which returns the model's own
	 * element, so only the selected row is dropped. Example: [A, B, C] with B selected gives
	 * labels[0]=A, then shift becomes -1, then labels[1]=C. A row must be selected, or no row
	 * matches and the last copy writes past the end of the array.
	 */
	public void removeSelectedPreset(){
		Vector listVector=dialog.getListVector();
		JList lister=(JList)listVector.elementAt(1);
		ListModel model=lister.getModel();
		String[] labels=new String[model.getSize()-1];
		int shift=0;
		for(int i=0;i<model.getSize();i++){
			if(lister.getSelectedValue()!=model.getElementAt(i)) labels[i+shift]=(String)model.getElementAt(i);
			else shift--;
		}
		ListSelectionListener[] listeners=lister.getListSelectionListeners();
		for(int i=0;i<listeners.length;i++){
			lister.removeListSelectionListener(listeners[i]);
		}
		// The selection is cleared while the listeners are detached, so the preset listener never
		// sees a cleared selection and never recalls a null preset.
		lister.clearSelection();
		lister.setListData(labels);
		for(int i=0;i<listeners.length;i++){
			lister.addListSelectionListener(listeners[i]);
		}
		System.out.println("Param Window: removed selected preset");
	}
	/**
	 * Looks up the dialog's scrollbar whose description matches. addScrollbarToSculptingParameter
	 * relies on this and tolerates a null result.
	 */
	public Adjustable getAdjustable(String description){
		return dialog.getAdjustable(description);
	}
	/**
	 * Looks up the dialog's button by description, the same way getAdjustable looks up scrollbars.
	 */
	public AbstractButton getAbstractButton(String description){
		return dialog.getAbstractButton(description);
	}
	//mirrors parameter changes onto the scrollbar with the same description
	public void addScrollbarToSculptingParameter(SculptingParameter sp){
		// The description and type are captured when the listener is registered. Each event then
		// looks the scrollbar up again by that name.
		String name=sp.getDescription();
		int type=sp.getType();
		sp.addListener(new SculptingToolListener(){
				public void sculptingEvent(SculptingEvent sculptEvent){
					Adjustable a=getAdjustable(name);
					if(a!=null){
						// Any other type is ignored.
						if(type==FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR) ((floatJScrollBar)a).setFloatValue(sculptEvent.getFloatData());
						// The integer variant uses the plain Adjustable setValue, with no float
						// conversion.
						if(type==FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR) a.setValue(sculptEvent.getIntData());
					}
				}
			});
	}
	/**
	 * Returns the same Vector the constructor walked, not a copy, so changes made by callers show
	 * up here. The appended potential-function parameters follow the fixed entries.
	 */
	public Vector getSculptingParameterVector(){
		return paramv;
	}
}
