/*
 * Collects option definitions and builds a Swing form from them. Each add method appends a
 * Parameter to paramVector and, at the same index, a Vector of that control's settings to
 * paramDescriptions. display() then walks both in step and switches on Parameter.getType() to
 * build one control per entry, stacking them one per row in a GridBagLayout panel inside a scroll
 * pane; NEXT_TABBED_PANE entries split them across tabs of a JTabbedPane. display() must run after
 * all add calls, because getJComponent() and the lookup tables are only filled by it.
 * AnswerListeners are kept apart from this and are called by fireEvent.
 */
package gui;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/** Builds a JPanel of controls for choosing options.
 * Each option has a type tag telling which kind of control it is.
 * Parameter objects hold the info associated with the options.
 */


	public class FancyParamJPanel {
		
		/**
		 * listVector gets every JList built by display(), adjustableHash maps a description to the
		 * scrollbar or list of accessible scrollbars and of all lists, and abstractButtonHash maps
		 * description plus label to each accessible radio button; all three are filled only during
		 * display(), and a second display() call adds the same entries again.
		 */
		protected Vector listVector = new Vector ();
		protected Hashtable adjustableHash = new Hashtable ();
		protected Hashtable abstractButtonHash = new Hashtable ();
		/**
		 * paramVector and paramDescriptions are parallel: every add method appends exactly one
		 * element to each, so index i of one always belongs to index i of the other, and display()
		 * relies on this pairing.
		 */
		protected Vector paramVector = new Vector ();
		protected Vector paramDescriptions = new Vector ();
		
		/**
		 * The font is applied only to the root panel in display(), so a change made with setFont
		 * after display() has no effect on the built controls.
		 */
		protected Font font     = new Font("Serif", Font.PLAIN, 12);	// Default: 12-point serif
		protected Color background = SystemColor.control;				
		protected Color foreground = SystemColor.controlText;
		/**
		 * Stays null unless the sizing constructor is used; when set, display() gives the root
		 * component this preferred size and half of it as minimum size.
		 */
		protected Dimension preferredSize = null;
		
		public FancyParamJPanel () {
		}
		
		public FancyParamJPanel (Dimension scrollPaneDim) {
			preferredSize = scrollPaneDim;
		}
		

		/** Returns a String value for a parameter.
		 */
		public String getParameter (String param) {
			// When no description matches, findParameter returns 0, so an unknown name yields the
			// text of the first parameter; with no parameters at all, elementAt throws
			// ArrayIndexOutOfBoundsException.
			int index = findParameter(param);
			return paramVector.elementAt(index).toString();
		}
		
		public int findParameter (String description) {
			// Linear search comparing descriptions with equals, so case and spacing must match
			// exactly; with duplicate descriptions the first index wins.
			for (int i = 0; i < paramVector.size(); i++) {
				Parameter p = (Parameter) paramVector.elementAt(i);
				if (p.getDescription().equals(description)) return i;
			}
			return 0;
		}
		
		/** Returns a String value for a parameter.
		 */
		public String getParameter (int index) {
			// The result is the Parameter's own toString() for that index.
			return paramVector.elementAt(index).toString();
		}
				
		
		/** Returns the Font of the FancyParamJPanel.
		 */
		public Font getFont () {
			return font;
		}
		
		/** Returns the Color of the FancyParamJPanel's background (SystemColor.control default).
		 */
		public Color getBackground () {
			return background;
		}
		
		public Color getForeground () {
			return foreground;
		}
		
		
		/** Takes a Font as an argument and sets the FancyParamJPanel's font to that Font.
		 */
		public void setFont (Font f) {
			// Only stores the font; it reaches the panel when display() is next called.
			font = f;
							

		}
		
		/** Takes a Color as an argument and sets the FancyParamJPanel's background Color to that Color.
		 */
		public void setBackground (Color bg) {
			background = bg;
				
		}
		
		public void setForeground (Color fg) {
			foreground = fg;
			
		}
		
		
		    protected Vector listeners = new Vector();
		    JPanel rootPanel;
		    JComponent rootJComponent;

		    
		    public void addKeyListener (KeyListener l) {
		    }
		    
		    public void addAnswerListener(AnswerListener l) {
			listeners.addElement(l);
		    }

		    public void removeAnswerListener(AnswerListener l) {
			listeners.removeElement(l);
		    }

		    public void fireEvent(AnswerEvent e) {
			// Iterating over a clone means a listener that adds or removes listeners while being
			// notified does not change the set being walked in this round.
			Vector list = (Vector)listeners.clone();
			for (int i = 0; i < list.size(); i++) {
			    AnswerListener listener = (AnswerListener)list.elementAt(i);
			    // Event IDs 0, 1 and 2 go to yes, no and cancel; any other ID reaches no listener
			    // method.
			    switch (e.getID()) {
			    case 0: listener.yes(e); break;
			    case 1: listener.no(e); break;
			    case 2: listener.cancel(e); break;
			    }
			}
		    } // the end of addAnswerListener(), removeAnswerListener(), fireEvent()

		    // This method is used to layout out group of components
		    private void organizePanel( JPanel panel ) {
			Component contents[] = panel.getComponents();
			int maxWidth = 0;
			int totalHeight = 0;
			for( int i=0; i< contents.length; i++ ) {
			    Dimension comp_dim =  contents[i].getPreferredSize();
			    if( comp_dim.getWidth() > maxWidth )
				maxWidth = (int) comp_dim.getWidth();
			    totalHeight = totalHeight + (int) comp_dim.getHeight();
			}
			GridBagLayout gbl = (GridBagLayout) panel.getLayout();
			gbl.layoutContainer( panel );

			// Give every column and row a weight of 1.0
			double [][] weights = gbl.getLayoutWeights();
			for( int i=0; i < 2; i++ ) {
			    for( int j=0; j < weights[i].length; j++ ) 
				weights[i][j] = 1.0;
			}
			
			gbl.columnWeights = weights[0];
			gbl.rowWeights = weights[1];
		    }// end organize panel

		    /**
		     * Before display() this returns null; afterwards it is the scroll pane, or the
		     * JTabbedPane once any NEXT_TABBED_PANE entry was seen.
		     */
		    public JComponent getJComponent() { return rootJComponent; } 
		    /**
		     * Always the first content panel, even when later tabs use panels of their own.
		     */
		    public JPanel getRootPanel() { return rootPanel; } 

		    /**
		     * Type tags compared with Parameter.getType() in display(); the BUTTON and
		     * ACCESSIBLE_BUTTON tags share one case, and so do the other plain and accessible
		     * pairs.
		     */
		    static public final int BUTTON = 0;
		    static public final int CHECKBOX = 1;
		    static public final int RADIOBUTTONGROUP = 2;
		    static public final int FILENAME = 4;
		    static public final int INTEGER_NUMERIC_W_SCROLLBAR = 5;
		    static public final int LIST = 6;
		    static public final int STRING = 7;
		    static public final int FLOAT_NUMERIC_W_SCROLLBAR = 8;
		    static public final int STRING_LABELED_SLIDER = 9;
		    static public final int NEXT_TABBED_PANE = 10;
		    static public final int ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR = 11;
		    static public final int ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR = 12;
		    static public final int TABLE = 13;
            static public final int ACCESSIBLE_RADIOBUTTONGROUP = 14;
            static public final int ACCESSIBLE_BUTTON = 15;
            static public final int COMBO_BOX = 16;
            static public final int TEXT_FIELD = 17;
            static public final int GENERIC_JCOMPONENT = -1;
            static public final int JTEXTFIELD_COLUMNS = 3;

		    
		    public void display() {
			
			// use heavyweight tooltips
			ToolTipManager ttm = ToolTipManager.sharedInstance();
			// The shared ToolTipManager makes tooltips use heavyweight windows, which can show
			// above heavyweight AWT components; the setting is global, so it affects every tooltip
			// in the application.
			ttm.setLightWeightPopupEnabled(false);
			    
			rootPanel = new JPanel();
			if( font != null ) rootPanel.setFont( font );

			JPanel pCenter = rootPanel;
			
			// The scroll pane wraps the first panel; if no tab marker appears it is the component
			// callers get from getJComponent().
			JScrollPane scrollPane = new JScrollPane( pCenter );
			
			rootJComponent = scrollPane;

			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();

			// Do not define the gridx && gridy !!!
			c.weightx = 1;
			// REMAINDER makes each added control end its row, so controls stack vertically, and
			// HORIZONTAL fill with weightx 1 stretches them to the panel width. The same
			// constraints object is reused because GridBagLayout keeps its own copy for each added
			// component.
			c.gridwidth =  GridBagConstraints.REMAINDER; // For the horizontal axis
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			pCenter.setLayout( gridbag );

			JLabel label[] = new JLabel[paramVector.size()];
			JTabbedPane tabbedPane = null;
			for( int i=0; i < paramVector.size(); i++ ) {
			    Parameter p = (Parameter) (paramVector.elementAt(i));
                int paramType = p.getType();

			    label[i] = p.getLabel();


			    JComponent newp = null;
			    JComponent newp2 = null;


			    // Each case reads its settings from this Vector by position, so the order used by
			    // the matching add method is the contract; for example a checkbox expects text,
			    // Boolean and ItemListener at positions 0, 1 and 2.
			    Vector paramdesc = (Vector) paramDescriptions.elementAt(i);
			    switch( paramType ) {
			    case GENERIC_JCOMPONENT:
				// Element 0 holds the string given to addGenericJComponent, which display() does
				// not read; the component itself is added unchanged.
				newp = (JComponent) paramdesc.elementAt(1);
				break;

			    case BUTTON:
                case ACCESSIBLE_BUTTON:
				JButton b = null;
				// A String element gives a labeled button and an Icon gives an icon-only button;
				// the ActionListener is attached to whichever button was made, so the label or
				// icon must come before the listener, as addButton stores them.
				for( int j=0; j < paramdesc.size(); j++ ) {
				    Object obj = paramdesc.elementAt(j);
				    if( obj instanceof String ) {
					b = new JButton( (String) obj );
				    }
				    if( obj instanceof Icon ) {
					b = new JButton();
					b.setIcon( (Icon) obj );
				    }
				    if( obj instanceof ActionListener ) {
					b.addActionListener( (ActionListener) obj );
				    }
				}
				// Buttons get the Parameter label text as tooltip instead of the titled border
				// other controls receive.
				b.setToolTipText( label[i].getText() );
				newp = b;
				break;

			    case CHECKBOX:
				boolean initval = ((Boolean) paramdesc.elementAt(1)).booleanValue();
				JCheckBox chkbox = new JCheckBox( (String) paramdesc.elementAt(0), initval );
				chkbox.addItemListener( (ItemListener) paramdesc.elementAt(2) );
				newp = chkbox;
				break;

			    case RADIOBUTTONGROUP:
                case ACCESSIBLE_RADIOBUTTONGROUP:
                // Layout is settings Vector position 0 for the labels, 1 for the initial index as
                // Integer, and 2 for one shared listener; an index outside the label range leaves
                // every button unselected.
                int initbox = ((Integer) paramdesc.elementAt(1)).intValue();
				ActionListener radiolistener = (ActionListener) paramdesc.elementAt(2);
				ButtonGroup chkbxg = new ButtonGroup();
				JRadioButton cbx = null;
				String cbx_labels[] = (String []) paramdesc.elementAt(0);
				newp = new JPanel();
				// Zero rows and one column in the grid let it grow one row per radio button.
				newp.setLayout( new GridLayout( 0, 1 ));
				for( int j=0; j < cbx_labels.length; j++ ) {
				    cbx = new JRadioButton( cbx_labels[j] );
				    if( j == initbox ) cbx.setSelected(true);
				    // Setting the action command to the label lets the shared listener tell the
				    // buttons apart by getActionCommand().
				    cbx.setActionCommand( cbx_labels[j] );
				    if( cbx != null) cbx.addActionListener( radiolistener );
				    chkbxg.add( cbx );
                    if (paramType == ACCESSIBLE_RADIOBUTTONGROUP) {
                        String identifier = new String(p.getDescription());
                        identifier = identifier.concat(cbx_labels[j]);
                        // The key is the description followed directly by the label, so
                        // description "Mode" with label "Fast" is stored as "ModeFast";
                        // getAbstractButton must be called with that joined string.
                        abstractButtonHash.put(identifier, cbx);
                        System.out.println("FancyParamJPanel: put accesible button: " + identifier+ " " + cbx);
                    }
				    newp.add( cbx );
				}
				break;

			    case FILENAME:
			    case STRING:
				// Text field with 20 columns, filled with the given text; the listener fires when
				// Enter is pressed in it.
				JTextField string_text = new JTextField( (String) paramdesc.elementAt(0), 20 );
				string_text.addActionListener( (ActionListener) paramdesc.elementAt(1) );
				newp = string_text;
				break;

			    case INTEGER_NUMERIC_W_SCROLLBAR:
                case ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR:
				int intscrollbar_initvals[] = (int []) paramdesc.elementAt(0);
				// JScrollBar takes orientation, value, extent, minimum and maximum, so the
				// settings array is read as {orientation, min, value, max, extent}; for example
				// {0, 0, 50, 100, 10} gives a horizontal bar from 0 to 100 at 50 with extent 10.
				JScrollBar intscroller =
				    new JScrollBar( intscrollbar_initvals[0],
						    intscrollbar_initvals[2],
						    intscrollbar_initvals[4],
						    intscrollbar_initvals[1], 
						    intscrollbar_initvals[3] );
				JTextField intscroller_bounds[] =  (JTextField []) paramdesc.elementAt(1);
				// The first listener, made in addIntegerNumericScrollbar, copies the value into
				// the middle text field; the second is the caller's own callback.
				intscroller.addAdjustmentListener( (AdjustmentListener) paramdesc.elementAt(2) );
				intscroller.addAdjustmentListener( (AdjustmentListener) paramdesc.elementAt(3) );
				newp = new JPanel();
				newp.setLayout( new GridLayout( 2, 1, 10, 10 ));
				newp2 = new JPanel(); 
				newp2.setLayout( new GridLayout( 1, 3 ));
				// The three fields are min, value and max: pressing Enter in one parses its text,
				// which is a JTextField's default action command, and sets that bound or the
				// value. Text that is not an integer makes parseInt throw NumberFormatException
				// inside the listener.
				for( int j=0; j < intscroller_bounds.length; j++ ) {
				    if( j == 0 ) {
					ActionListener mincallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    intscroller.setMinimum( Integer.parseInt( e.getActionCommand()));
						}
					    };
					intscroller_bounds[j].addActionListener( mincallback );
				    }
				    if( j == 1 ) {
					ActionListener valcallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    intscroller.setValue( Integer.parseInt( e.getActionCommand()));
						}
					    };
					intscroller_bounds[j].addActionListener( valcallback );
				    }
				    if( j == 2 ) {
					ActionListener maxcallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    intscroller.setMaximum( Integer.parseInt( e.getActionCommand()));
						}	
					    };
					intscroller_bounds[j].addActionListener( maxcallback );
				    }
				    newp2.add( intscroller_bounds[j] );
				}
				// Two grid rows hold the three bound fields above the scrollbar itself.
				newp.add( newp2 );
				newp.add( intscroller );
                //Add adjustable to collection of adjustables hashed by description of component
				if( paramType == INTEGER_NUMERIC_W_SCROLLBAR) break;
				// Only the accessible variant is registered, under its description, for
				// getAdjustable and getObject.
				adjustableHash.put(p.getDescription(), intscroller);
                break;

			    case COMBO_BOX:
                    // Element 0 holds the label passed to addComboBox, which display() does not
                    // read; the options come from element 1.
                    String[] comboBoxOptions = (String []) paramdesc.elementAt(1);
                    JComboBox comboBoxOptionList = new JComboBox(comboBoxOptions);
                    comboBoxOptionList.addItemListener((ItemListener) paramdesc.elementAt(2));

                    newp = comboBoxOptionList;

                    break;


                case TEXT_FIELD:
                    // The field always starts as "0"; the label stored by addTextField is not used
                    // here.
                    JTextField textField = new JTextField(Integer.toString(0));
                    textField.addActionListener((ActionListener) paramdesc.elementAt(1));

                    newp = textField;


                    break;

			    case TABLE:
				TableModel table_model = (TableModel) paramdesc.elementAt(0);
				JTable table = new JTable( table_model );
				table.doLayout();
				newp = new JPanel();
				newp.add( table );
				break;

			    case LIST:
				DefaultListModel lmodel = new DefaultListModel();
				// A null label array gives an empty list instead of throwing.
				if( paramdesc.elementAt(0) != null ) {
				    String list_labels[] = (String []) paramdesc.elementAt(0);
				    for( int mm=0; mm < list_labels.length; mm++ ) {
					lmodel.add( mm, list_labels[mm] );
				    }
				}
				int list_initval = ((Integer) paramdesc.elementAt(1)).intValue();
				int list_selectionmode = ((Integer) paramdesc.elementAt(2)).intValue();
				JList lister = new JList(lmodel);
				lister.setSelectionMode( list_selectionmode );
				// A negative initial index leaves the list with nothing selected; the selection
				// mode is one of the ListSelectionModel constants passed to addList.
				if( list_initval >= 0 ) lister.setSelectedIndex( list_initval );
				lister.addListSelectionListener( (ListSelectionListener) paramdesc.elementAt(3) );
				// Keep track of every list created
				listVector.add(lister);				
				JScrollPane listScrollPane = new JScrollPane( lister );
				newp = listScrollPane; 
                //Add adjustable to collection of adjustables hashed by description of component
				adjustableHash.put(p.getDescription(), lister);
                                                break;

			    case FLOAT_NUMERIC_W_SCROLLBAR:
			    case ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR:
				int floatscrollbar_initvals[] = (int []) paramdesc.elementAt(0); // min, low, high, max, display units
				float floatscrollbar_floatinitvals[] = (float []) paramdesc.elementAt(1);
				// The int array is the one addFloatNumericScrollbar fills with its computed entry
				// at index 2, and the float array holds the caller's min, value and max.
				floatJScrollBar floatscroller = new floatJScrollBar( floatscrollbar_floatinitvals,
										     floatscrollbar_initvals );
				JTextField floatscroller_bounds[] =  (JTextField []) paramdesc.elementAt(2);
				floatscroller.addAdjustmentListener( (AdjustmentListener) paramdesc.elementAt(3) );
				floatscroller.addAdjustmentListener( (AdjustmentListener) paramdesc.elementAt(4) );
				newp = new JPanel();
				newp.setLayout( new GridLayout( 2, 1, 10, 10 ));
				newp2 = new JPanel();
				newp2.setLayout( new GridLayout( 1, 3 ));
				// Same min, value and max text fields as the integer scrollbar, parsed with
				// Float.parseFloat and passed to the float setters.
				for( int j=0; j < floatscroller_bounds.length; j++ ) {
				    if( j == 0 ) {
					ActionListener mincallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    float val = Float.parseFloat( e.getActionCommand());
						    System.out.println("Set minimum to "+val);
						    floatscroller.setFloatMinimum( Float.parseFloat( e.getActionCommand()));
						}
					    };
					floatscroller_bounds[j].addActionListener( mincallback );
				    }
				    if( j == 1 ) {
					ActionListener valcallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    floatscroller.setFloatValue( Float.parseFloat( e.getActionCommand()));
						}
					    };
					floatscroller_bounds[j].addActionListener( valcallback );
				    }
				    if( j == 2 ) {
					ActionListener maxcallback = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						    floatscroller.setFloatMaximum( Float.parseFloat( e.getActionCommand()));
						}	
					    };
					floatscroller_bounds[j].addActionListener( maxcallback );
				    }
				    newp2.add( floatscroller_bounds[j] );
				}
				newp.add( newp2 );
				newp.add( floatscroller );
				// Like the integer scrollbar, only the accessible float variant goes into
				// adjustableHash.
				if( paramType == FLOAT_NUMERIC_W_SCROLLBAR ) break;
				adjustableHash.put(p.getDescription(), floatscroller);
				break;

			    case STRING_LABELED_SLIDER:
				int slider_initvals[] = (int []) paramdesc.elementAt(0);
				int sliderlabel_positions[] = (int []) paramdesc.elementAt(1);
				String slider_labels[] = (String []) paramdesc.elementAt(2);
				// JSlider takes orientation, minimum, maximum and value, so {0, 0, 100, 50} from
				// addStringLabeledSlider gives a horizontal slider from 0 to 100 starting at 50.
				JSlider slider = new JSlider( slider_initvals[0],
							      slider_initvals[1],
							      slider_initvals[2],
							      slider_initvals[3] );
				// Major ticks every 25 and minor ticks every 5 fit the fixed 0 to 100 range.
				slider.setMajorTickSpacing( 25 );
				slider.setMinorTickSpacing( 5 );
				slider.setPaintTicks( true );
				Hashtable labelTable = new Hashtable();
				// Each label is drawn at its matching computed position; with labels Low, Mid and
				// High they sit at 0, 50 and 100.
				for( int j=0; j < slider_labels.length; j++ ) {
				    labelTable.put(	new Integer(sliderlabel_positions[j]),
							new JLabel(slider_labels[j]));
				}
				slider.setLabelTable( labelTable );
				slider.setPaintLabels( true );
				slider.addChangeListener( (ChangeListener) paramdesc.elementAt(3) );
				newp = slider;
				break;
				
			    case NEXT_TABBED_PANE:
				// The first tab marker creates the JTabbedPane and makes it the component
				// getJComponent() returns from then on.
				if( tabbedPane == null ) {
				    tabbedPane = new JTabbedPane();
				    rootJComponent = tabbedPane;
				}
				// The scroll pane filled so far becomes a tab titled with this marker's
				// description, so a marker closes the tab for the controls before it.
				tabbedPane.addTab( p.getDescription(), scrollPane );
				tabbedPane.setSelectedIndex( 0 );

				// Later controls go into a fresh panel and scroll pane; the GridBagLayout instance
				// is shared, which works because it keeps constraints for each component.
				pCenter = new JPanel();
				pCenter.setLayout( gridbag );
				scrollPane = new JScrollPane( pCenter );
				break;
			    }
			    // Tab markers produce no control, so they are the only entries not added to the
			    // current panel.
			    if( paramType != NEXT_TABBED_PANE ) {
                    //buttons get no titled border
                    if ((paramType != BUTTON) && (paramType != ACCESSIBLE_BUTTON)) {
                        newp.setBorder(BorderFactory.createTitledBorder(p.getDescription()));
                    }
                    pCenter.add(newp, c);
                }
			}

			if( preferredSize != null ) {
			    // For example a size of 400 by 300 sets bounds and preferred size to 400 by 300
			    // and minimum size to 200 by 150.
			    rootJComponent.setBounds( new Rectangle( 0, 0, preferredSize.width, preferredSize.height ));
			    rootJComponent.setPreferredSize( preferredSize );
			    rootJComponent.setMinimumSize( new Dimension( preferredSize.width/2,
									  preferredSize.height/2 ));
			}
		    }// end of display()	

		    public void enableKeyListeners() {
		    } // the end of enableKeyListeners() 

		    public void addTabbedPane( Parameter title ) {
			Vector dummy_vec = new Vector();
			// The empty Vector keeps paramDescriptions at the same length as paramVector.
			paramDescriptions.addElement(dummy_vec); // a tab needs no description
			paramVector.add( title );
		    }

		    public void addFilename( String filename_param, ActionListener user_callback, Parameter title ) {
			Vector filename_vec = new Vector();
			filename_vec.addElement(filename_param);
			filename_vec.addElement(user_callback);
			paramDescriptions.addElement(filename_vec);
			paramVector.add( title );
		    }
		    
		    public void addIntegerNumericScrollbar( int [] intscrollbar_params, 
							    AdjustmentListener user_callback, Parameter title ) {
			Vector intscrollbar_vec = new Vector();
			// The three fields start with settings 1, 2 and 3, which display() reads as min, value
			// and max; with {0, 0, 50, 100, 10} they show 0, 50 and 100.
			final JTextField intscrollbar_bounds[] = new JTextField[ 3 ]; // min, value, max
			for( int i=0; i< intscrollbar_bounds.length; i++ ) {
			    intscrollbar_bounds[i] = new JTextField( Integer.toString(intscrollbar_params[i+1]), 3);
			}
			// Keeps the middle text field in step when the scrollbar moves; it is declared final
			// so the anonymous listener can use the field array.
			AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
				public void adjustmentValueChanged( AdjustmentEvent e ) {
				    JScrollBar adjustable = (JScrollBar) e.getAdjustable();
				    intscrollbar_bounds[1].setText( new Integer(e.getValue()).toString());
				}
			    };
			// Stored in the order display() reads them: settings, fields, internal listener, user
			// listener.
			intscrollbar_vec.addElement(intscrollbar_params);
			intscrollbar_vec.addElement(intscrollbar_bounds);
			intscrollbar_vec.addElement(intscrollbar_callback);
			intscrollbar_vec.addElement(user_callback);
			paramDescriptions.addElement(intscrollbar_vec);
			paramVector.add( title );
		    }

		    public void addFloatNumericScrollbar( float [] floatscrollbar_params, 
							  AdjustmentListener user_callback, Parameter title) {
			Vector floatscrollbar_vec = new Vector();
			int [] floatscrollbar_hidden_params = { 0, 0, 500, 1000, 0 }; // min, low, high, max, display units
			// The hidden high value is 1000 * (value - min) / (max - min). For example min 0, value 2.5
			// and max 10 give 250. If max equals min, the float division gives infinity or NaN,
			// and the int cast then saturates or gives 0.
			floatscrollbar_hidden_params[2] = (int)(1000.0f*((floatscrollbar_params[1]-floatscrollbar_params[0])/
									 (floatscrollbar_params[2]-floatscrollbar_params[0])));
			final JTextField floatscrollbar_bounds[] = new JTextField[ 3 ]; // min, value, max
			for( int i=0; i< floatscrollbar_bounds.length; i++ ) {
			    // Unlike the integer version, the fields start from float settings 0, 1 and 2, so
			    // the float array is {min, value, max}.
			    floatscrollbar_bounds[i] = new JTextField( Float.toString(floatscrollbar_params[i]), 3);
			}
			AdjustmentListener floatscrollbar_callback = new AdjustmentListener() {
				public void adjustmentValueChanged( AdjustmentEvent e ) {
				    floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
				    // Shows the scrollbar's float value rather than its int position, so the field
				    // shows values in the caller's range.
				    floatscrollbar_bounds[1].setText( new Float(adjustable.getFloatValue()).toString());
				}
			    };
			// The int settings come first, before the float settings, matching positions 0 and 1
			// read in display().
			floatscrollbar_vec.addElement(floatscrollbar_hidden_params);
			floatscrollbar_vec.addElement(floatscrollbar_params);
			floatscrollbar_vec.addElement(floatscrollbar_bounds);
			floatscrollbar_vec.addElement(floatscrollbar_callback);
			floatscrollbar_vec.addElement(user_callback);
			paramDescriptions.addElement(floatscrollbar_vec);
			paramVector.add( title );
		    }
		    
		    public void addRadioButton( String radiobutton_params[], int selectedIndex,
						ActionListener user_callback, Parameter title ) {
			Vector radiobutton_vec = new Vector();
			// The index is boxed as an Integer so it can sit in the Vector; display() unboxes it.
			Integer radiobutton_params2 = new Integer( selectedIndex );
			radiobutton_vec.addElement(radiobutton_params);
			radiobutton_vec.addElement(radiobutton_params2);
			radiobutton_vec.addElement(user_callback);
			paramDescriptions.addElement(radiobutton_vec);
			paramVector.add( title );
		    }

		    public void addCheckbox( String checkbox_param, boolean initial_state,
					     ItemListener user_callback, Parameter title ) {
			Vector checkbox_vec = new Vector();
			Boolean checkbox_param2 = new Boolean( initial_state );
			checkbox_vec.addElement(checkbox_param);
			checkbox_vec.addElement(checkbox_param2);
			checkbox_vec.addElement(user_callback);
			paramDescriptions.addElement(checkbox_vec);
			paramVector.add( title );
		    }

		    /**
		     * button_params should be a String or an Icon; any other object adds no button, and
		     * display() then fails when it sets the tooltip.
		     */
		    public void addButton( Object button_params, ActionListener button_callback, Parameter title ) {
			Vector button_vec = new Vector();
			button_vec.addElement(button_params);
			button_vec.addElement(button_callback);
			paramDescriptions.addElement(button_vec);
			paramVector.add( title );
		    }
		    
		/** add list
		   list_params    // list of choices
		   selectedIndex  // initial value
		   selectionMode  // selection mode
		   ListSelectionListener user_callback // callback function
		*/
		    public void addList( String list_params[], int selectedIndex, int selectionModel,
					 ListSelectionListener user_callback, Parameter title ) {
			// Stored as labels, initial index, selection mode and listener, the order display()
			// reads them.
			Vector list_vec = new Vector();
			Integer list_params2 = new Integer( selectedIndex );
			Integer list_params3 = new Integer( selectionModel );
			list_vec.addElement(list_params);
			list_vec.addElement(list_params2);
			list_vec.addElement(list_params3);
			list_vec.addElement(user_callback);
			paramDescriptions.addElement(list_vec);
			paramVector.add( title );
		    }

		    public void addTable( TableModel model, Parameter title ) {
			// The model is the only setting; the JTable built from it is placed in a plain panel,
			// not a scroll pane.
			Vector list_vec = new Vector();
			list_vec.addElement(model);
			paramDescriptions.addElement(list_vec);
			paramVector.add( title );
		    }

		    public void addString( String string_param, ActionListener user_callback, Parameter title ) {
			Vector string_vec = new Vector();
			string_vec.addElement(string_param);
			string_vec.addElement(user_callback);
			paramDescriptions.addElement(string_vec);
			paramVector.add( title );
	    }

            /**
             * The component is kept as given and is placed in the form with a titled border.
             */
            public void addGenericJComponent( String string_param, JComponent jcomp, Parameter title ) {
                Vector objvec = new Vector();
                objvec.addElement(string_param);
                objvec.addElement(jcomp);
                paramDescriptions.addElement(objvec);
                paramVector.add( title );
            }

		    public void addStringLabeledSlider( String slider_labels[],
							ChangeListener user_callback,
							Parameter title ) {
			Vector slider_vec = new Vector();
			// Passed to JSlider as orientation, minimum, maximum and value, so the range is always
			// 0 to 100 starting at 50.
			int slider_params[] = { 0, 0, 100, 50 }; // min, low, max, init
			// Needs at least two labels: one label makes the divisor zero and throws
			// ArithmeticException. With 5 labels the step is 25, and with 4 it is 33, giving 0,
			// 33, 66 and 99.
			int pos_increment = 100/(slider_labels.length - 1);
			int sliderlabel_positions[] = new int[slider_labels.length];
			int j=0;
			// one position per label, evenly spread over 0..100
			for( int i=0; i<= 100 && j < sliderlabel_positions.length; i += pos_increment ) {
			    sliderlabel_positions[j] = i;
			    j++;
			}
			slider_vec.addElement(slider_params);
			slider_vec.addElement(sliderlabel_positions);
			slider_vec.addElement(slider_labels);
			slider_vec.addElement(user_callback);
			paramDescriptions.addElement( slider_vec );
			paramVector.add( title );
		    }

            public void addComboBox(String label, String options[],
                                    ItemListener combobox_listener, Parameter title) {

                Vector objvec = new Vector();
                // The label is stored at position 0 to keep the layout, but display() reads only
                // the options and the listener.
                objvec.addElement(label);
                objvec.addElement(options);
                objvec.addElement(combobox_listener);
                paramDescriptions.addElement(objvec);
                paramVector.add(title);
            }

            /**
             * The label goes in position 0 and the listener in position 1, the same layout as
             * addString, although the field is built differently.
             */
            public void addTextField(String label, ActionListener user_callback, Parameter title) {
                Vector objvec = new Vector();
                objvec.addElement(label);
                objvec.addElement(user_callback);
                paramDescriptions.addElement(objvec);
                paramVector.add(title);
            }

                    public Vector getListVector()
                    {
                       // The live Vector is returned, so callers see lists added by later
                       // display() calls.
                       return listVector;
                    }

                public Hashtable getAdjustableHash()
                {
                    return adjustableHash;
                }

                //get accessible adjustable (scroller) from list of accessible adjustables
                //by reference to parameter description of adjustable
                public Adjustable getAdjustable(String description){
                     // Returns null for an unknown description, and throws ClassCastException when
                     // the description belongs to a list.
                     return (Adjustable) adjustableHash.get(description);
                }

                //get accessible object (list or scroller) from list of accessible adjustables
                //by reference to parameter description of object
                public Object getObject(String description){
                    System.out.println("getting object from hashtable key = "+description);
                    // Returns the stored JList or scrollbar without a cast, or null when the
                    // description is unknown.
                    return adjustableHash.get(description);
                }

                public Hashtable getAbstractButtonHash()
                {
                    return abstractButtonHash;
                }

                public AbstractButton getAbstractButton(String description){
                    // The key must be description plus label, as built in display(); a plain
                    // description finds nothing and gives null.
                    return  (AbstractButton) abstractButtonHash.get(description);
                }

		    
	}
