/*
 * Builds and shows a modal sampling-options dialog, then returns the user's choices to the caller.
 * The dialog shows a method dropdown and read-only totals for a base and a target model. It also
 * shows six linked inputs: point count, density and fraction, for each model. Pressing Enter in
 * any input recomputes the other two fields for that model and mirrors the same value into the
 * other model. showInputDialog builds the local GetData dialog, which blocks in its own
 * constructor until OK, Cancel or close disposes it. Its results array is then returned.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DynamicMultiInputJOptionPane extends JOptionPane
{ 
    /**
     * Number of editable input rows, three per model; together with messageSize and the dropdown
     * row it sets the grid height.
     */
    private int inputSize = 6;
    private int messageSize;
    /**
     * Holds the selected method name that OK returns; the dropdown handler overwrites it.
     */
    private String sampleMethod = "Random";
    private JComboBox sampleList;
    
    /**
     * These six fields are recreated on each showInputDialog call, so a new dialog starts empty
     * and without the listeners attached by an earlier one.
     */
    private JTextField txtFieldPtRef = new JTextField();
    private JTextField txtFieldAreaRef = new JTextField();
    private JTextField txtFieldPerRef = new JTextField();
    
    private JTextField txtFieldPtMov = new JTextField();
    private JTextField txtFieldAreaMov = new JTextField();
    private JTextField txtFieldPerMov = new JTextField();
    
    private JLabel msgLabelPtRef = null;
    private JLabel msgLabelAreaRef = null;
    private JLabel msgLabelPerRef = null;
    
    private JLabel msgLabelPtMov = null;
    private JLabel msgLabelAreaMov = null;
    private JLabel msgLabelPerMov = null;
    
    private Dimension textSize = new Dimension(40,10);
    
    /**
     * Multiplier for the point count pre-filled in grow mode, where n=3 gives 3 * 800 = 2400.
     */
    private int SAMPLES = 800;
    
    /**
     * msgNum is the number of read-only info rows; messages and msgVals passed later must hold at
     * least that many entries.
     */
    public DynamicMultiInputJOptionPane(int msgNum)
    {  
        super();
        this.messageSize = msgNum;
    } 
    
    /*With withDropdown set to false, the method choice is disabled and the grow labels are shown*/
    public String[] showInputDialog(String[] messages, String[] msgVals, boolean withDropdown, int n)
    {
        String[] data = null; 
        txtFieldPtRef = new JTextField();
        txtFieldAreaRef = new JTextField();
        txtFieldPerRef = new JTextField();
        txtFieldPtMov = new JTextField();
        txtFieldAreaMov = new JTextField();
        txtFieldPerMov = new JTextField();
        
        class GetData extends JDialog implements ActionListener
        {
            
            /**
             * Read-only text areas that display msgVals next to their labels.
             */
            JTextArea[] fixTa = new JTextArea[messageSize];

            JButton btnOK      = new JButton("   OK   ");
           
            JButton btnCancel  = new JButton("Cancel");  
            /**
             * Filled only by the OK or Cancel branch of actionPerformed.
             */
            String[] results   = new String[3];
            JLabel[] msgLabels = new JLabel[messageSize];
            
            public GetData()
            {  
                super();
                setTitle("Advanced Sampling Options");  
                setModal(true);  
                getContentPane().setLayout(new BorderLayout());  
                setDefaultCloseOperation(DISPOSE_ON_CLOSE);   
                setLocation(400, 300);
                // Grid rows are one dropdown row, then messageSize info rows, then the input rows,
                // so msgNum 6 gives 6 + 6 + 1 = 13 rows of two cells.
                int size = messageSize + inputSize + 1;
                Object[] methods = {"All Sample", "Random", "Uniform", "Geometry Stable" };  
                sampleList = new JComboBox(methods);  
                // Index 1 is "Random", matching the field's initial value. The listener is
                // attached afterwards, so this selection does not reach actionPerformed.
                sampleList.setSelectedIndex(1);
                sampleMethod = (String)sampleList.getSelectedItem();

                sampleList.addActionListener(this);  
                
                // With the dropdown disabled, sampleMethod can never change and OK always returns
                // "Random".
                if (!withDropdown)
                {
                		sampleList.setEnabled(false);
                }
                
                JPanel inp = new JPanel(new GridLayout(size, 2));                
                JLabel samplemsg = new JLabel("Choose Sampling Method:"); 
                inp.add(samplemsg); 
               
                inp.add(sampleList); 
                
                for (int i = 0; i < messageSize; i++)
                { 
                		msgLabels[i] = new JLabel(messages[i]); 
                    inp.add(msgLabels[i]); 
                    fixTa[i] = new JTextArea(msgVals[i], 1, 5); 
                    fixTa[i].setEditable(false);
                    inp.add(fixTa[i]);
                } 
                
                if (withDropdown)
                {
                		msgLabelPtRef = new JLabel("Number Of Points To Be Sampled (Base Model):");
                		msgLabelAreaRef = new JLabel("Density To Be Sampled (Base Model):");
                		msgLabelPerRef = new JLabel("Percentage To Be Sampled (Base Model) :");
                		
                		msgLabelPtMov = new JLabel("Number Of Points To Be Sampled (Target Model):");
                		msgLabelAreaMov = new JLabel("Density To Be Sampled (Target Model):");
                		msgLabelPerMov = new JLabel("Percentage To Be Sampled (Target Model):");
                    
                }
                else
                {
                		msgLabelPtRef = new JLabel("Number Of Points To Be Included (Base Model):");
                		msgLabelAreaRef = new JLabel("Density After Grow (Base Model):");
                		msgLabelPerRef = new JLabel("Percentage After Grow (Base Model) :");
                		
                		msgLabelPtMov = new JLabel("Number Of Points To Be Included (Target Model):");
                		msgLabelAreaMov = new JLabel("Density After Grow (Target Model):");
                		msgLabelPerMov = new JLabel("Percentage After Grow (Target Model):");
                    
                }
                
                inp.add(msgLabelPtRef); 
                txtFieldPtRef.setPreferredSize(textSize);
                if (!withDropdown)
                {
                		// Only the point field is pre-filled; the fraction field that OK returns
                		// stays empty unless the user presses Enter in one of the inputs.
                		txtFieldPtRef.setText(new Integer(n * SAMPLES).toString());
                }
                inp.add(txtFieldPtRef);
                
                inp.add(msgLabelAreaRef);
                txtFieldAreaRef.setPreferredSize(textSize);
                inp.add(txtFieldAreaRef);
                
                inp.add(msgLabelPerRef);
                txtFieldPerRef.setPreferredSize(textSize);
                inp.add(txtFieldPerRef);
                
                //movings
                inp.add(msgLabelPtMov);
                txtFieldPtMov.setPreferredSize(textSize);
                inp.add(txtFieldPtMov);
                
                inp.add(msgLabelAreaMov);
                txtFieldAreaMov.setPreferredSize(textSize);
                inp.add(txtFieldAreaMov);
                
                inp.add(msgLabelPerMov);
                txtFieldPerMov.setPreferredSize(textSize);
                inp.add(txtFieldPerMov);
                
                // Fires when Enter is pressed in the field. setText calls on the other fields do
                // not fire their action listeners, so the handlers cannot trigger one another in a
                // loop.
                txtFieldPtRef.addActionListener(new ActionListener()
                {

					// With base totals 100 points and area 20 and target totals 200 and 40,
					// entering 30 gives base fraction 0.3 and density 1.5. The target count
					// becomes 30, its fraction 0.15 and its density 0.75.
					public void actionPerformed(ActionEvent e) {
						int inputVal = 0;
						String v = txtFieldPtRef.getText();
						// Non-integer text makes parseInt throw NumberFormatException before any
						// field is changed.
						inputVal = Integer.parseInt(v);
						//calculate the percentage & set
						int totalPts = 0;
						totalPts = Integer.parseInt(msgVals[0]);
						// The fraction is a value from 0 to 1, not a percentage out of 100, and it
						// is what OK returns.
						double per = inputVal / (double)totalPts;
						txtFieldPerRef.setText(new Double(per).toString());
						//calculate the density and set
						float totalArea = 0.0f;
						totalArea = Float.parseFloat(msgVals[1]);
						
						double den = inputVal/(double)totalArea;
						txtFieldAreaRef.setText(new Double(den).toString());
						
						//also update movings
						txtFieldPtMov.setText(v);
						//calculate the percentage & set
						int totalPtsMov = 0;
						totalPtsMov = Integer.parseInt(msgVals[3]);
						double perMov = inputVal / (double)totalPtsMov;
						txtFieldPerMov.setText(new Double(perMov).toString());
						//calculate the density and set
						float totalAreaMov = 0.0f;
						totalAreaMov = Float.parseFloat(msgVals[4]);
						
						double denMov = inputVal/(double)totalAreaMov;
						txtFieldAreaMov.setText(new Double(denMov).toString());
					}
                	
                });
                
                txtFieldAreaRef.addActionListener(new ActionListener()
                {
                	
                		// Density is points per unit area. Entering 2 with base area 20 gives 40
                		// points and fraction 0.4. The target area 40 gives 80 points, and 80 of
                		// 200 is again 0.4.
                		public void actionPerformed(ActionEvent evt)
                		{
                			double inputVal = 0.0;
                			String v = txtFieldAreaRef.getText();
                			inputVal = Double.parseDouble(v);
                			double totalArea = 0.0;
                			totalArea = Double.parseDouble(msgVals[1]);
                			// The cast truncates toward zero, so density 1.99 on area 20 gives 39,
                			// not 39.8. The fraction is then computed from that truncated count.
                			int samplePt = (int)(inputVal * totalArea);
                			txtFieldPtRef.setText(new Integer(samplePt).toString());
                			int totalPts = 0;
                			totalPts = Integer.parseInt(msgVals[0]);
                			double per = samplePt / (double)totalPts;
                			txtFieldPerRef.setText(new Double(per).toString());
                			//setup moving task
                			//Area
                			txtFieldAreaMov.setText(v);
                			double totalAreaMov = 0.0;
                			totalAreaMov = Double.parseDouble(msgVals[4]);
                			int samplePtMov = (int)(inputVal * totalAreaMov);
                			txtFieldPtMov.setText(new Integer(samplePtMov).toString());
                			int totalPtsMov = 0;
                			totalPtsMov = Integer.parseInt(msgVals[3]);
                			double perMov = samplePtMov / (double)totalPtsMov;
                			txtFieldPerMov.setText(new Double(perMov).toString());                     			
                		}
                	
                });
                
                txtFieldPerRef.addActionListener(new ActionListener()
                {

					// Entering 0.25 gives 25 of 100 base points and density 1.25. The target gets
					// the same fraction, which is 50 of 200 points and density 1.25.
					public void actionPerformed(ActionEvent e) {
						double inputVal = 0.0;
						String v = txtFieldPerRef.getText();
						inputVal = Double.parseDouble(v);
						//calculate the total Points & set
						int totalPts = 0;
						totalPts = Integer.parseInt(msgVals[0]);
						// Density is derived from the truncated point count, so 0.333 of 100 gives
						// 33 points and 1.65, not 1.665.
						int samplePt = (int)(inputVal * totalPts);
						txtFieldPtRef.setText(new Integer(samplePt).toString());
						//calculate the density and set
						float totalArea = 0.0f;
						totalArea = Float.parseFloat(msgVals[1]);
						
						double den = (double)samplePt/totalArea;
						txtFieldAreaRef.setText(new Double(den).toString());
						
						//performe the calculation on moving task
						//Percentage
						txtFieldPerMov.setText(v);
						//calculate the total Points & set
						int totalPtsMov = 0;
						totalPtsMov = Integer.parseInt(msgVals[3]);
						int samplePtMov = (int)(inputVal * totalPtsMov);
						txtFieldPtMov.setText(new Integer(samplePtMov).toString());
						//calculate the density and set
						float totalAreaMov = 0.0f;
						totalAreaMov = Float.parseFloat(msgVals[4]);
						
						double denMov = (double)samplePtMov/(double)totalAreaMov;
						txtFieldAreaMov.setText(new Double(denMov).toString());
					}
                	
                });
                
                // Mirror of the base point handler, where target totals are computed first and the
                // same count is then copied to the base model.
                txtFieldPtMov.addActionListener(new ActionListener()
                {

					public void actionPerformed(ActionEvent e) {
						int inputVal = 0;
						String v = txtFieldPtMov.getText();
						inputVal = Integer.parseInt(v);
						//calculate the percentage & set
						int totalPtsMov = 0;
						totalPtsMov = Integer.parseInt(msgVals[3]);
						double perMov = inputVal / (double)totalPtsMov;
						txtFieldPerMov.setText(new Double(perMov).toString());
						//calculate the density and set
						float totalAreaMov = 0.0f;
						totalAreaMov = Float.parseFloat(msgVals[4]);						
						double denMov = inputVal/(double)totalAreaMov;
						txtFieldAreaMov.setText(new Double(denMov).toString());
						
						//also update the base model fields
						txtFieldPtRef.setText(v);
						//calculate the percentage & set
						int totalPts = 0;
						totalPts = Integer.parseInt(msgVals[0]);
						double per = inputVal / (double)totalPts;
						txtFieldPerRef.setText(new Double(per).toString());
						//calculate the density and set
						float totalArea = 0.0f;
						totalArea = Float.parseFloat(msgVals[1]);						
						double den = inputVal/(double)totalArea;
						txtFieldAreaRef.setText(new Double(den).toString());
					}
                	
                });
                
                // Mirror of the base density handler, starting from the target area in msgVals[4].
                txtFieldAreaMov.addActionListener(new ActionListener()
                {
                	
                		public void actionPerformed(ActionEvent evt)
                		{
                			double inputVal = 0.0;
                			String v = txtFieldAreaMov.getText();
                			inputVal = Double.parseDouble(v);
                			double totalAreaMov = 0.0;
                			totalAreaMov = Double.parseDouble(msgVals[4]);
                			// Truncating cast, as in the base density handler.
                			int samplePtMov = (int)(inputVal * totalAreaMov);
                			txtFieldPtMov.setText(new Integer(samplePtMov).toString());
                			int totalPtsMov = 0;
                			totalPtsMov = Integer.parseInt(msgVals[3]);
                			double perMov = samplePtMov / (double)totalPtsMov;
                			txtFieldPerMov.setText(new Double(perMov).toString());
                			//setup ref task
                			//Area
                			txtFieldAreaRef.setText(v);
                			double totalArea = 0.0;
                			totalArea = Double.parseDouble(msgVals[1]);
                			int samplePt = (int)(inputVal * totalArea);
                			txtFieldPtRef.setText(new Integer(samplePt).toString());
                			int totalPts = 0;
                			totalPts = Integer.parseInt(msgVals[0]);
                			double per = samplePt / (double)totalPts;
                			txtFieldPerRef.setText(new Double(per).toString());                     			
                		}
                	
                });
                
                // Mirror of the base fraction handler, where target values are set first and the
                // same fraction is then copied to the base model.
                txtFieldPerMov.addActionListener(new ActionListener()
                {

					public void actionPerformed(ActionEvent e) {
						double inputVal = 0.0;
						String v = txtFieldPerMov.getText();
						inputVal = Double.parseDouble(v);
						//calculate the total Points & set
						int totalPtsMov = 0;
						totalPtsMov = Integer.parseInt(msgVals[3]);
						// Truncating cast; density below is derived from this integer count.
						int samplePtMov = (int)(inputVal * totalPtsMov);
						txtFieldPtMov.setText(new Integer(samplePtMov).toString());
						//calculate the density and set
						float totalAreaMov = 0.0f;
						totalAreaMov = Float.parseFloat(msgVals[4]);						
						double denMov = samplePtMov/(double)totalAreaMov;
						txtFieldAreaMov.setText(new Double(denMov).toString());
						
						//performe the calculation on base model text field
						//Percentage
						txtFieldPerRef.setText(v);
						//calculate the total Points & set
						int totalPts = 0;
						totalPts = Integer.parseInt(msgVals[0]);
						int samplePt = (int)(inputVal * totalPts);
						txtFieldPtRef.setText(new Integer(samplePt).toString());
						//calculate the density and set
						float totalArea = 0.0f;
						totalArea = Float.parseFloat(msgVals[1]);						
						double den = (double)samplePt/totalArea;
						txtFieldAreaRef.setText(new Double(den).toString());
					}
                	
                });
                

                // "Center" and "South" are the string values of BorderLayout.CENTER and
                // BorderLayout.SOUTH.
                getContentPane().add(inp, "Center");  
                JPanel jp = new JPanel();
    
            
                // One handler serves OK, Cancel and the dropdown, and it tells them apart by event
                // source.
                btnOK.addActionListener(this);
                btnCancel.addActionListener(this);
                
                jp.add(btnOK);
                jp.add(btnCancel);  
                getContentPane().add(jp, "South");   
                pack();  
                // Because the dialog is modal, this call blocks inside the constructor until
                // dispose() runs, so the construction in showInputDialog does not finish before
                // the user answers.
                setVisible(true);  
            } 
            
            public void actionPerformed(ActionEvent ae)
            {  
            	// OK returns the two fraction fields as typed or computed, not the point or
            	// density fields. The text is returned unvalidated and may be empty.
            	if (ae.getSource() == btnOK)
                {      
            		results[0] = txtFieldPerRef.getText();
            		results[1] = txtFieldPerMov.getText();
                    results[2] = sampleMethod;           
                    dispose();  
                } 
                // Cancel returns empty strings rather than nulls, so callers can tell it apart
                // from closing the window, which leaves all three entries null.
                if (ae.getSource() == btnCancel)
                {  
                    results[0] = new String();  
                    results[1] = new String();
                    results[2] = new String();
                    dispose();  
                }             
                // Changing the selection only records it; it is returned later only if OK is
                // pressed.
                if (ae.getSource() == sampleList)
                { 
                    int idx = sampleList.getSelectedIndex();
                    String samStr = (String)sampleList.getItemAt(idx);
                    // This updates the outer field, which the OK handler returns.
                    sampleMethod = samStr;
                }
            }  
             
            public String[] getData()
            {  
                return results;  
            } 
        }    
        // getData runs after the modal constructor has returned, so results already holds the
        // final answer.
        data = new GetData().getData();    
            
        return data;  
    } 
    
    /**
     * Demo run in grow mode (no dropdown, n=3), which pre-fills 2400 points against base totals
     * 100 and 20 and target totals 200 and 40.
     */
    public static void main(String[] args)
    { 
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        
        DynamicMultiInputJOptionPane myJPane = new DynamicMultiInputJOptionPane(6);
        int totalPtRef = 100;
        float areaRef = 20.0f;
        float densRef = 5.0f;
        int totalPtMov = 200;
        float areaMov = 40.0f;
        float densMov = 10.0f;
        String[] msg = new String[6];
        String[] msgVal = new String[6];
        msg[0] = "Total Number Of Points: ";
        msg[1] = "Total Surface Area: ";
        msg[2] = "Current density(samples/square of mm)";
        msg[3] = "Total Number Of Points: ";
        msg[4] = "Total Surface Area: ";
        msg[5] = "Current density(samples/square of mm)";
        
        msgVal[0] = new Integer(totalPtRef).toString();
        msgVal[1] = new Float(areaRef).toString();
        msgVal[2] = new Float(densRef).toString();
        msgVal[3] = new Integer(totalPtMov).toString();
        msgVal[4] = new Float(areaMov).toString();
        msgVal[5] = new Float(densMov).toString();
        
        
        // Blocks until the dialog closes; the frame below is shown only afterwards.
        String[] x = myJPane.showInputDialog(msg, msgVal, false, 3);
        
        //print the returned data
        if (x != null)
        {
	         // Prints the base fraction, target fraction and method, which show as "null" if the
	         // window was closed.
	         System.out.println(x[0]);
	         System.out.println(x[1]);
	         System.out.println(x[2]);
        }
        
        frame.setSize(400, 400);
        frame.setVisible(true);
    }
}
