/*
 * Builds and shows a tabbed dialog that binds sculpting event types to each input of a tool and
 * adjusts the tool's sensitivity. Each input label gets a tab holding a multi-select list of event
 * names, and changing a selection immediately rewrites that input's event bindings on the tool.
 * The constructor snapshots the tool's input-event array and sensitivity first; the "No" answer
 * copies them back, while "Yes" and "Cancel" keep the live settings. After display,
 * setSelectedItems preselects each list from the tool's current bindings.
 */
package sculpt;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SculptingInputsConfigWindow  {

	FancyParamDialog dialog = null;
	long[] deviceInputEventState;
	long[] deviceInputEventStateBackup;
	Float sensitivityBackup;
	long[] eventTypes;
	String[] deviceInputNames;
	ListenableSculptingTool sculptingTool;

	public SculptingInputsConfigWindow(final ListenableSculptingTool tool) {
		// get input configuration and create a backup
		deviceInputEventState = tool.inputEventTypes;
		deviceInputEventStateBackup = new long[tool.inputEventTypes.length];
		System.arraycopy(deviceInputEventState, 0, deviceInputEventStateBackup,
				0, deviceInputEventState.length);
		deviceInputNames = tool.inputLabels;
		// only tools with a sensitivity keep one in their state
		sensitivityBackup = (Float) tool.getState().get("sensitivity");

		// put possible input events in a hash table
		final Hashtable inputTypes = SculptingEvent.getEventTypes();

		// create dialog

		sculptingTool = tool;
		dialog = new FancyParamDialog("Configure Input",
				"Yes, keep current settings", "No, revert the settings",
				"Cancel", new Dimension(413, 736));
		dialog.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
			};

			public void no(AnswerEvent e) {
				revert();
			}

			public void cancel(AnswerEvent e) {
			};
		});

		// add each input configuration as a list
		Vector paramv = new Vector();
		String eventNames[] = new String[1];
		Long[] eventTypes_Long = new Long[1];
		// Row j of every list is mapped to eventTypes[j], so names and values are taken back to
		// back from the same unchanged table.
		eventNames = (String[]) inputTypes.keySet().toArray(eventNames);
		eventTypes_Long = (Long[]) inputTypes.values().toArray(eventTypes_Long);
		eventTypes = new long[eventTypes_Long.length];
		for (int i = 0; i < eventTypes_Long.length; i++)
			eventTypes[i] = eventTypes_Long[i].longValue();

		// Holds a list and tab pair per input, followed by the sensitivity pair; paramidx consumes
		// them below in exactly this order, so both loops must stay in step.
		for (int i = 0; i < deviceInputNames.length; i++) {
			paramv.addElement(new Parameter(deviceInputNames[i],
					FancyParamJPanel.LIST));
			paramv.addElement(new Parameter(deviceInputNames[i],
					FancyParamJPanel.NEXT_TABBED_PANE));
		}
		paramv.addElement(new Parameter("Device Sensitivity: ",
				FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Device Sensitivity", FancyParamJPanel.NEXT_TABBED_PANE));

		int paramidx = 0;
		ListSelectionListener[] list_callbacks = new ListSelectionListener[deviceInputNames.length];
		// -1 leaves the lists unselected at first; setSelectedItems applies the real selection
		// once the dialog is shown.
		int selectedIndex = -1;
		for (int i = 0; i < deviceInputNames.length; i++) {
			final int ii = i;
			list_callbacks[i] = new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					int[] selectedIndices = ((JList) e.getSource())
							.getSelectedIndices();

					// The input's bindings are cleared and then rebuilt from the full current
					// selection, so selecting nothing leaves the input with no event types.
					tool.clearInputEventTypes(ii);
					for (int j = 0; j < selectedIndices.length; j++) {
						tool.setInputEventType(ii, eventTypes[selectedIndices[j]]);
					}
				}
			};

			dialog.addList(eventNames, selectedIndex, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,
					list_callbacks[i], (Parameter) paramv.elementAt(paramidx++));
			dialog.addTabbedPane( (Parameter) paramv.elementAt(paramidx++));
		}

		// add the scaling bar for the input sensitivity
		float floatscrollbar_params0[] = { 0.f, 1, 1, 0.f };
		AdjustmentListener floatscrollbar_callback0 = new AdjustmentListener() {
			// Pushes each new scrollbar value to the tool as it changes.
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
				sculptingTool.setSensitivity(new Float(adjustable.getFloatValue()));
			}
		};

		dialog.addFloatNumericScrollbar(floatscrollbar_params0, floatscrollbar_callback0,
				(Parameter) paramv.elementAt(paramidx++));
		dialog.addTabbedPane((Parameter) paramv.elementAt(paramidx++));


		// display the dialog
		dialog.display();

		// Setting the selection makes each list fire its callback, which rebuilds that input's
		// bindings from the same types.
		setSelectedItems();
	}
	/**
	 * For input i, list i (in the order the lists were added) is given every row j whose type the
	 * tool reports as bound to i. The types vector is reused and emptied after each input.
	 */
	public void setSelectedItems()
	{
		Vector listVector = dialog.getListVector();
		Vector types = new Vector();
		JList lister;

		for (int i = 0; i < deviceInputNames.length; i++) {
			lister = (JList) listVector.elementAt(i);
			for (int j = 0; j < eventTypes.length; j++) {
				if (sculptingTool.getInputEventType(i, eventTypes[j])) {
					types.add(new Integer(j));
				}
			}

			Integer typeInts[] = new Integer[0];
			typeInts = (Integer[]) types.toArray(typeInts);
			int selectedIndices[] = new int[typeInts.length];
			for (int j = 0; j < typeInts.length; j++)
				selectedIndices[j] = typeInts[j].intValue();

			lister.setSelectedIndices(selectedIndices);
			types.removeAllElements();
		}
	}
	/**
	 * Copies back into the shared array, which restores the tool's input events in place, and
	 * sets the sensitivity back.
	 */
	public void revert() {
		// set all input variables to initial state

		System.arraycopy(deviceInputEventStateBackup, 0, deviceInputEventState, 0,
					deviceInputEventState.length);
		// The sensitivity is restored only if the tool had one when the window was built.
		if (sensitivityBackup != null)
			sculptingTool.setSensitivity(sensitivityBackup);

	}
	public void addKeyListenerToDialog(KeyListener kl) { dialog.addKeyListener(kl); }
}
