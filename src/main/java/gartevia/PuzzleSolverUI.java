/*
 * Builds the main window for watching a PuzzleSolver at work: a table of candidate piece
 * configurations, a Java 3D canvas that renders the chosen one, a scene-graph tree, and menus for
 * saving or loading the solver by Java serialization, filtering, aligning, display toggles and
 * pausing. The solver runs on its own thread and fires change events. Listeners added in
 * setPuzzleSolver throttle those events, copy the data and rebuild configurationMap on the Swing
 * thread, and the table models read that map. Choosing a table row sets selectedConfiguration,
 * renders it and rebuilds the tree, and most menu actions then act on that selection.
 */
package gartevia;

import app.RendererApplication;

import assemble.AlignmentTool;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.listenable.TreeMapEvent;
import datastructures.listenable.TreeMapListener;
import datastructures.listenable.TreeSetEvent;
import datastructures.listenable.TreeSetListener;

import gui.ExtensionFileFilter;
import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.j3d.MouseTransformAdapter;
import gui.j3d.SceneGraphTreePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;

/**
 * The frame also listens to the tree pane's selections. Because the solver is held in a static
 * field, every frame of this class shares it. A solver placed there before construction is wired
 * up at the end of the constructor.
 */
public class PuzzleSolverUI extends JFrame implements RendererApplication, TreeSelectionListener {

    static final String program_name = new String("PuzzleSolverUI");
    static final String program_version = new String("0.9");
    /**
     * These are the fractions of the frame given to the tree pane, the table and the canvas. The
     * three widths add to 1.0, and every height is the full frame height.
     */
    static final float TREEPANESIZE_X = .10f;
    static final float TABLESIZE_X = .25f;
    static final float CANVAS3D_X = .65f;
    static final float TREEPANESIZE_Y = 1.0f;
    static final float TABLESIZE_Y = 1.0f;
    static final float CANVAS3D_Y = 1.0f;

    static PuzzleSolver puzzleSolver = null;
    /**
     * Each solver thread made by setPuzzleSolver is placed in this group.
     */
    ThreadGroup solverThreadGroup = new ThreadGroup("puzzleSolvers");
    Thread puzzleSolverThread = null;
    /**
     * Only run() reads this field; its loop continues while the calling thread is the one stored
     * here.
     */
    Thread PuzzleSolverUIThread = null;
    GarteviaCanvas3D canvas3D;
    SceneGraphTreePane treePane;
    /**
     * valueChanged fills this with the scene data indexes and scene file numbers of the nodes
     * chosen in the tree pane.
     */
    ArrayList treePaneSelectedObjects;
    /**
     * This is the gap in milliseconds between accepted configuration events. The pause value of
     * 8,000,000 ms is about 2.2 hours, and the default is 100 ms. The field is static, so the menu
     * toggle changes what every listener reads.
     */
    static long configurationUpdateIntervalPAUSEVALUE = 8000000l;
    static long configurationUpdateIntervalDEFAULTVALUE = 100l;
    static long configurationUpdateInterval = configurationUpdateIntervalDEFAULTVALUE;
    /**
     * These set the table filter mode. When pieceFilterEnabled is on it takes precedence.
     * Otherwise a configurationSizeFilter above zero keeps only configurations of that size, and
     * -1 or 0 shows all of them.
     */
    boolean pieceFilterEnabled = false;
    int configurationSizeFilter = -1;
    JCheckBoxMenuItem suspendAssembly_onoff;
    MouseTransformAdapter mta = null;
    /**
     * Holds a snapshot of the solver's building states, replaced by a clone at most once every ten
     * seconds; it is null until the first event arrives.
     */
    SortedSet buildingSet;
    JTable buildStatesTable;

    public MouseTransformAdapter getMouseTransformAdapter() {
        return mta;
    }

    /**
     * No alignment tool is offered, so callers get null.
     */
    public AlignmentTool getAlignmentTool() {
        return null;
    }

    public void updateTreePane() {
    }

    /**
     * Any undoable edit reported here throws UnsupportedOperationException.
     */
    public void undoableEditHappened(UndoableEditEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Holds the sequence numbers a configuration must contain to pass the piece filter. The
     * numbers are boxed into a HashSet, so adding one twice keeps a single copy and removing an
     * absent one does nothing.
     */
    class StackFilter {

        int num_pieces;
        Set seqNumbers = new HashSet();

        public void setNumPieces(int num_pieces) {
            this.num_pieces = num_pieces;
        }

        public void setSeqNumbers(int seqNumbers[]) {
            for (int i = 0; i < seqNumbers.length; i++) {
                this.seqNumbers.add(new Integer(seqNumbers[i]));
            }
        }

        public void addSeqNumber(int seqNumber) {
            System.out.println("added number " + seqNumber);
            seqNumbers.add(new Integer(seqNumber));
        }

        public void removeSeqNumber(int seqNumber) {
            System.out.println("removed number " + seqNumber);
            seqNumbers.remove(new Integer(seqNumber));
        }

        public void clear() {
            seqNumbers.clear();
        }

        /**
         * Unboxes the set into an int array. The order follows the HashSet and is not sorted, and
         * an empty set gives an empty array.
         */
        public int[] getSequenceNumbers() {
            Integer[] seqNums = (Integer[]) seqNumbers.toArray(new Integer[0]);
            int iseqNumbers[] = new int[seqNums.length];
            for (int i = 0; i < seqNums.length; i++) {
                iseqNumbers[i] = seqNums[i].intValue();
            }
            return iseqNumbers;
        }

        public boolean contains(int seqNumber) {
            return seqNumbers.contains(new Integer(seqNumber));
        }
    }
    /**
     * Presents buildingSet as a single-column table of at most 300 states, in the set's sorted
     * order.
     */
    AbstractTableModel buildStateTableModel = new AbstractTableModel() {

        static final int MAXBUILDSTATES = 300;

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            if (buildingSet != null) {
                return (buildingSet.size() > MAXBUILDSTATES) ? MAXBUILDSTATES : buildingSet.size();
            } else {
                return 0;
            }
        }

        // Copies the whole set into an array for every cell requested, so row r is the r-th
        // element in sorted order. Rows stop at 300 because getRowCount caps them.
        public Object getValueAt(int row, int column) {
            BuildState values[] = (BuildState[]) buildingSet.toArray(new BuildState[0]);
            return values[row];
        }
    };
    StackFilter configurationFilter = new StackFilter();

    /**
     * Keys 0, 1, 2 and so on are assigned in the order the solver's map yields its values. The
     * TreeMap therefore keeps that order, and table row n is key n.
     */
    private TreeMap configurationNodes1 = new TreeMap();
    SortedMap configurationMap = Collections.synchronizedSortedMap((SortedMap) configurationNodes1);
    JTable configurationTable;
    /**
     * Presents configurationMap as a single-column table capped at 1000 rows. The header says the
     * matches are listed by cost, which depends on the order in which the solver's map yields
     * them.
     */
    AbstractTableModel configurationTableModel = new AbstractTableModel() {

        static final int MAXCONFIGURATIONS = 1000;

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            if (configurationMap != null) {
                return (configurationMap.size() > MAXCONFIGURATIONS) ? MAXCONFIGURATIONS : configurationMap.size();
            } else {
                return 0;
            }
        }

        public String getColumnName(int column) {
            return new String(" Configuration Stack - Matches Listed By Cost ");
        }

        // Row n maps to the n-th value of the map, and the values are copied into an array on
        // every call.
        public Object getValueAt(int row, int column) {
            Collection configurations = configurationMap.values();
            PieceConfiguration values[] = (PieceConfiguration[]) configurations.toArray(new PieceConfiguration[0]);
            return values[row];
        }
    };
    JScrollPane leftScrollPane = new JScrollPane();
    JPanel rightPanel = new JPanel();
    /**
     * A table row click sets this. Rendering, alignment, the view toggles and the configuration
     * dump all read it, and it stays null until a row is chosen.
     */
    PieceConfiguration selectedConfiguration = null;
    /**
     * These codes are passed to alignSelectedConfiguration from the Execution Options menu.
     */
    static final int AXIS_ALIGNMENT = 0;
    static final int BREAK_ALIGNMENT = 1;
    static final int AXIS_BREAK_ALIGNMENT = 2;
    /**
     * The view menu check boxes set these flags. UpdateConfigurationInfoWindow runs the overlap
     * and profile steps only when the matching flag is on.
     */
    boolean computeProfile = false;
    boolean computeOverlap = false;

    public PuzzleSolverUI() {
        super(program_name + " " + program_version);
        // Popups are made heavyweight because lightweight Swing menus are drawn beneath the
        // heavyweight Java 3D canvas and would be hidden.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // determine screen resolution, set frame and canvas size
        Toolkit javakit = Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        // The frame takes 80% of the screen, and each panel takes its fraction of the frame. On a
        // 1920 by 1080 screen the frame is 1536 by 864, the table is 384 wide, the canvas 998 and
        // the tree pane 153, each truncated by the int cast.
        Dimension framesize = new Dimension((int) (0.8f * scrsize.width),
                (int) (0.8f * scrsize.height));
        Dimension tablesize = new Dimension((int) (TABLESIZE_X * framesize.width),
                (int) (TABLESIZE_Y * framesize.height));
        Dimension canvassize = new Dimension((int) (CANVAS3D_X * framesize.width),
                (int) (CANVAS3D_Y * framesize.height));
        Dimension treepanesize = new Dimension(
                (int) (TREEPANESIZE_X * framesize.width),
                (int) (TREEPANESIZE_Y * framesize.height));
        System.out.println("Screen resolution = " + scrsize);
        System.out.println("Framesize = " + framesize);
        System.out.println("Tablesize = " + tablesize);
        System.out.println("Canvassize = " + canvassize);

        // The build-state table allows one selected row, and its model listener does nothing.
        buildStatesTable = new JTable(buildStateTableModel);
        buildStatesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        buildStateTableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
            }
        });

        configurationTable = new JTable(configurationTableModel);
        configurationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        configurationTableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
            }
        });
        // A row click drives the whole view. The row's configuration becomes the selection and its
        // info is refreshed. The canvas then renders it, and the tree pane is rebuilt from the
        // canvas's universe to show the new scene graph.
        ListSelectionModel rowSM = configurationTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {

                // Adjusting events are skipped, so a drag across rows renders only the final row
                // rather than every row passed over.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    // Find out which indexes are selected.
                    int minIndex = lsm.getMinSelectionIndex();
                    // In single selection mode the minimum index is the one selected row.
                    int selectedRow = minIndex;
                    selectedConfiguration = (PieceConfiguration) configurationTable.getValueAt(selectedRow, 0);
                    UpdateConfigurationInfoWindow();
                    canvas3D.renderConfiguration(selectedConfiguration);
                    treePane.updateTree(canvas3D.getVirtualUniverse());
                }
            }
        }); //end rowSM

        leftScrollPane.getViewport().add(configurationTable);
        leftScrollPane.setPreferredSize(tablesize);
        leftScrollPane.setWheelScrollingEnabled(true);
        // A Java 3D canvas needs a graphics configuration chosen through a
        // GraphicsConfigTemplate3D, so the best match for the default screen is used.
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsConfiguration bestGC
                = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
        canvas3D = new GarteviaCanvas3D(this, canvassize.width, canvassize.height, bestGC);
        // Mouse-driven transforms on the canvas go through this adapter, which
        // getMouseTransformAdapter returns.
        mta = new MouseTransformAdapter(canvas3D);
        canvas3D.setMouseInputAdapter(mta);

        //setup the content pane and add a split pane holding the table and the canvas3D
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The table and the canvas share a resizable split, and the tree pane sits to the west,
        // outside the split.
        JSplitPane hpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, canvas3D);
        hpane.setOneTouchExpandable(true);
        getContentPane().add("Center", hpane);

        // Tree nodes are labeled by class and user data, and unreachable nodes are hidden. This
        // frame receives the tree's selections in valueChanged.
        treePane = new SceneGraphTreePane(canvas3D.getVirtualUniverse(), treepanesize.width, treepanesize.height);
        treePane.setViewType(SceneGraphTreePane.VIEWTYPE_ALLUSERDATA);
        treePane.setLabelType(SceneGraphTreePane.LABELNODES_BYCLASS_AND_USERDATA);
        treePane.setShowUnreachableNodes(false);
        treePaneSelectedObjects = new ArrayList();
        treePane.addTreeSelectionListener(this);
        treePane.updateTree(canvas3D.getVirtualUniverse());
        getContentPane().add("West", treePane);

        // get to the business of building menus. first build the menubar.
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu file = new JMenu("File");
        JMenu autofn = new JMenu("Settings");
        JMenu soptions = new JMenu("Stack Options");
        JMenu voptions = new JMenu("Viewing Options");
        JMenu runoptions = new JMenu("Execution Options");

        menubar.add(file);
        menubar.add(autofn);
        menubar.add(soptions);
        menubar.add(voptions);
        menubar.add(runoptions);

        // attach menu choices to the menus. add a shortcut for any item desired.
        JMenuItem o, s, v, t, c, q, a, b, ab, jumble, jumblelinear;
        file.add(o = new JMenuItem("Load Assembly State File", KeyEvent.VK_L));
        o.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
        file.add(s = new JMenuItem("Save Assembly State File", KeyEvent.VK_S));
        s.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        file.addSeparator();
        file.add(v = new JMenuItem("Configuration Manager", KeyEvent.VK_Z));
        v.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
        file.addSeparator();
        file.add(t = new JMenuItem("Refresh Configuration List", KeyEvent.VK_R));
        t.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        file.addSeparator();
        file.add(c = new JMenuItem("Close Window", KeyEvent.VK_W));
        c.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        file.add(q = new JMenuItem("Quit", KeyEvent.VK_Q));
        q.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        runoptions.add(a = new JMenuItem("Axis Align Selected Configuration", KeyEvent.VK_X));
        a.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        runoptions.add(b = new JMenuItem("Break Align Selected Configuration", KeyEvent.VK_B));
        b.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
        // This item has no mnemonic, but its accelerator is Ctrl+E.
        runoptions.add(ab = new JMenuItem("Align Selected Configuration by Axis / Break"));
        ab.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        runoptions.add(jumble = new JMenuItem("Jumble Sherds and Align Configuration", KeyEvent.VK_J));
        jumble.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, ActionEvent.CTRL_MASK));
        runoptions.add(jumblelinear = new JMenuItem("(Linear) Jumble Sherds and Align Configuration", KeyEvent.VK_K));
        jumblelinear.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, ActionEvent.CTRL_MASK));
        runoptions.addSeparator();

        //assign actions to spawn windows / dialog boxes.        
        o.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                loadState("Load Assembly State File");
            }
        });
        s.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                saveState("Save Assembly State to File");
            }
        });
        // Close Window and Quit both end the whole process through Close.
        c.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Close();
            }
        });
        v.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                OpenConfigurationWindow();
            }
        });
        q.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Close();
            }
        });
        a.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                alignSelectedConfiguration(AXIS_ALIGNMENT);
            }
        });
        b.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                alignSelectedConfiguration(BREAK_ALIGNMENT);
            }
        });
        ab.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                alignSelectedConfiguration(AXIS_BREAK_ALIGNMENT);
            }
        });
        jumble.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            }
        });
        jumblelinear.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            }
        });
        // Refresh asks the solver to fire a configuration map event. That event passes through the
        // listener set up in setPuzzleSolver, so it is still subject to the throttle interval.
        t.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (puzzleSolver != null) {
                    puzzleSolver.triggerConfigurationMapChangedEvent();
                }
            }
        });

        // configuration menu items should be kept here.
        JMenuItem kill, yank, dump, dumpConfig, dumpTimeStats;

        // The dump-costs item writes the filtered table contents to the default file, and the
        // dump-details item writes only the currently selected configuration.
        soptions.add(kill = new JMenuItem("Remove Selected Configuration", KeyEvent.VK_K));
        soptions.add(yank = new JMenuItem("Make Selected Configuration Best", KeyEvent.VK_Y));
        soptions.add(dump = new JMenuItem("Dump stack costs to file"));
        soptions.add(dumpConfig = new JMenuItem("Dump configuration details to file"));
        soptions.add(dumpTimeStats = new JMenuItem("Show Time Statistics"));
        kill.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                killSelectedConfiguration();
            }
        });
        yank.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                preferSelectedConfiguration();
            }
        });
        dump.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                writeConfigurationCosts(null);
            }
        });
        dumpConfig.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                writeConfiguration(selectedConfiguration);
            }
        });
        dumpTimeStats.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showTimeInfo();
            }
        });

        // visualization menu items here
        JCheckBoxMenuItem wireframe_onoff;
        voptions.add(wireframe_onoff = new JCheckBoxMenuItem("Wireframe"));
        wireframe_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    canvas3D.setWireframe(true);
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    canvas3D.setWireframe(false);
                }
            }
        });

        // Each sherd layer toggle flips one canvas flag and then re-renders the selected
        // configuration, if there is one, so the change shows at once.
        JCheckBoxMenuItem sherdaxes_onoff;
        voptions.add(sherdaxes_onoff = new JCheckBoxMenuItem("Show sherd axes"));
        sherdaxes_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    canvas3D.setShowSherdAxes(true);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    canvas3D.setShowSherdAxes(false);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
            }
        });

        JCheckBoxMenuItem sherdbreaks_onoff;
        voptions.add(sherdbreaks_onoff = new JCheckBoxMenuItem("Show matched break curves"));
        sherdbreaks_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    canvas3D.setShowSherdBreaks(true);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    canvas3D.setShowSherdBreaks(false);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
            }
        });

        // sherdbreaks_onoff is reused for the fit-surface item, and the earlier item keeps its own
        // listener.
        voptions.add(sherdbreaks_onoff = new JCheckBoxMenuItem("Show fit surfaces"));
        sherdbreaks_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    canvas3D.setShowSherdSurfaces(true);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    canvas3D.setShowSherdSurfaces(false);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
            }
        });

        // The Paint Curvatures item drives the canvas's principal-direction flag.
        JCheckBoxMenuItem paintCurvatures_onoff;
        voptions.add(paintCurvatures_onoff = new JCheckBoxMenuItem("Paint Curvatures"));
        paintCurvatures_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    canvas3D.setShowSherdPrincipalDirections(true);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    canvas3D.setShowSherdPrincipalDirections(false);
                    if (selectedConfiguration != null) {
                        canvas3D.renderConfiguration(selectedConfiguration);
                    }
                }
            }
        });

        // These two toggles only store flags. Their effect appears on the next
        // UpdateConfigurationInfoWindow call, which a row click or an alignment makes.
        JCheckBoxMenuItem computeProfile_onoff;
        voptions.add(computeProfile_onoff = new JCheckBoxMenuItem("Compute Configuration Profile"));
        computeProfile_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    computeProfile = true;
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    computeProfile = false;
                }
            }
        });

        JCheckBoxMenuItem computeOverlap_onoff;
        voptions.add(computeOverlap_onoff = new JCheckBoxMenuItem("Compute Surface Overlap"));
        computeOverlap_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    computeOverlap = true;
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    computeOverlap = false;
                }
            }
        });

        // Pausing and resuming go straight to the solver. Any exception, including the one raised
        // when no solver is set yet, is printed, and the box keeps its new state.
        runoptions.add(suspendAssembly_onoff = new JCheckBoxMenuItem("Suspend Assembly", false));
        suspendAssembly_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                try {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        puzzleSolver.pause();
                    }
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        puzzleSolver.start();
                    }
                } catch (Exception exception) {
                    System.out.println(exception);
                }
            }
        });
        // interface toolbox here
        JCheckBoxMenuItem suspendUpdate_onoff;
        // Suspending the interface swaps the static throttle interval instead of removing
        // listeners. Events still arrive, but they are dropped until 8,000,000 ms have passed
        // since the last accepted copy.
        runoptions.add(suspendUpdate_onoff = new JCheckBoxMenuItem("Suspend Interface Update"));
        suspendUpdate_onoff.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                try {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        configurationUpdateInterval = configurationUpdateIntervalPAUSEVALUE;
                    }
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        configurationUpdateInterval = configurationUpdateIntervalDEFAULTVALUE;
                    }
                } catch (Exception exception) {
                    System.out.println(exception);
                }
            }
        });

        // Closing the window follows the same path as Quit, so the process exits rather than just
        // hiding the frame.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                Close();
            }
        });
        // The window is shown before the solver starts. A solver already in the static field is
        // wired up, and its thread is started last, after setPuzzleSolver has created that thread.
        pack();
        setVisible(true);
        if (puzzleSolver != null) {
            setPuzzleSolver(puzzleSolver);
            puzzleSolverThread.start();
        }
    }

    /**
     * Keeps the menu check box in step with the solver's state. setSelected fires the box's item
     * listener whenever the state actually changes.
     */
    public void startPuzzleSolver() {
        suspendAssembly_onoff.setSelected(false);
        puzzleSolver.start();
    }

    public void stopPuzzleSolver() {
        suspendAssembly_onoff.setSelected(true);
        puzzleSolver.pause();
    }

    /**
     * Rebuilds the canvas highlights and treePaneSelectedObjects from the tree pane's current
     * selection. The inner loop starts at the last element, so only the selected node of each path
     * is examined, not its ancestors. A Java 3D node whose user data is an Integer counts as a
     * scene data index and is highlighted on the canvas. A SceneFile adds only its file number to
     * the list. A null selection leaves both untouched.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // get + print paths to selected nodes.
        TreePath selectedPaths[] = ((JTree) e.getSource()).getSelectionPaths();
        if (selectedPaths != null) {
            canvas3D.clearSelectedDataSets();
            treePaneSelectedObjects.clear();

            for (int i = 0; i < selectedPaths.length; i++) {
                System.out.println("selectedPath[" + i + "] = " + selectedPaths[i]);
                Object pathNodes[] = selectedPaths[i].getPath();
                for (int j = pathNodes.length - 1; j < pathNodes.length; j++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
                    Object nodeInfo = node.getUserObject();
                    if (nodeInfo != null) {
                        System.out.println("Path[" + i + "],element[" + j + "] = " + new String(nodeInfo.getClass().toString()));
                        if (nodeInfo instanceof Node) {
                            Node j3DNode = (Node) nodeInfo;
                            if (j3DNode != null) {
                                Object j3DNodeUserData = j3DNode.getUserData();
                                if (j3DNodeUserData instanceof Integer) {
                                    Integer j3DNodeSceneDataIndex = (Integer) j3DNodeUserData;
                                    canvas3D.addSelectedDataSet(j3DNodeSceneDataIndex);
                                    treePaneSelectedObjects.add((Object) new Integer(j3DNodeSceneDataIndex.intValue()));
                                }
                                if (j3DNodeUserData instanceof SceneFile) {
                                    SceneFile j3DNodeSceneData = (SceneFile) j3DNodeUserData;
                                    treePaneSelectedObjects.add((Object) new Integer(j3DNodeSceneData.getFileNum()));
                                }
                            }
                        }// end if instance of node
                    } // end if instance of node info exists.
                } // end for each element in path
            } // end for each selected path
        } // end scene graph view and piece data viewchecking.  
    }

    /**
     * Wires a solver into the frame. A new thread is made around the solver in solverThreadGroup
     * and handed back to it, and the canvas receives its pieces. Two throttled listeners are then
     * added to it. The thread is created but not started here, so callers decide when it runs.
     * Each call adds fresh listeners to the solver passed in.
     */
    public void setPuzzleSolver(PuzzleSolver newSolver) {
        puzzleSolver = newSolver;
        puzzleSolverThread = new Thread(solverThreadGroup, puzzleSolver);
        puzzleSolver.GarteviaThread = puzzleSolverThread;
        canvas3D.setPieces(puzzleSolver.getPieces());
        puzzleSolver.addBuildingStateListener(new TreeSetListener() {

            // Build-state updates are limited to one every 10,000 ms. The clock starts at time 0,
            // so the first event always passes. The set is cloned so that later additions or
            // removals by the solver do not change the set the table reads.
            static final long buildStateUpdateInterval = 10000l;

            Time time = new Time(0l);
            long currentTime;

            public void setChangedEvent(TreeSetEvent e) {
                currentTime = System.currentTimeMillis();
                if ((currentTime - time.getTime()) > buildStateUpdateInterval) {
                    buildingSet = (SortedSet) e.getTreeSet().clone();
                    buildStateTableModel.fireTableDataChanged();
                    time.setTime(currentTime);
                }
            }
        });

        puzzleSolver.addConfigurationSetListener((new TreeMapListener() {

            // This is the throttle clock for configuration events. Starting at 0 lets the first
            // event through. Each later event must arrive more than configurationUpdateInterval ms
            // after the last accepted non-empty copy.
            Time time = new Time(0l);
            long currentTime;

            public void mapChangedEvent(TreeMapEvent e) {
                currentTime = System.currentTimeMillis();
                if ((currentTime - time.getTime()) > configurationUpdateInterval) {
                    SortedMap allconfigurations = e.getTreeMap();
                    // The solver's values are copied on its thread, and the table's map is rebuilt
                    // on the Swing thread, so painting and row clicks never see it half refilled.
                    final Collection configurations = new ArrayList(allconfigurations.values());
                    // The throttle is reset here, on the solver's thread, so no second copy is
                    // queued while this one waits; an empty map leaves it as it was.
                    if (!configurations.isEmpty()) {
                        time.setTime(currentTime);
                    }
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // The filter's numbers are read once per rebuild, so checkbox changes
                            // made during a rebuild take effect on the next one.
                            Iterator configurationIterator = configurations.iterator();
                            int filterSequenceNumbers[] = configurationFilter.getSequenceNumbers();
                            // The map is cleared and refilled with consecutive keys from 0, so
                            // rows stay packed even when the filter drops configurations.
                            configurationMap.clear();
                            int mapIndex = 0;
                            while (configurationIterator.hasNext()) {
                                PieceConfiguration currentConfiguration
                                        = (PieceConfiguration) configurationIterator.next();

                                /*
                                 * start filtering...if the piece filter is enabled,
                                 * each sequence number in the filter must be
                                 * contained in this configuration.
                                 */
                                boolean validConfiguration = false;
                                // With the piece filter on, a configuration passes only if it
                                // contains every chosen sequence number, and the loop stops at the
                                // first miss. With no numbers chosen the loop never runs, so every
                                // configuration is rejected. For the filter {3, 7}, a
                                // configuration holding 3, 7 and 9 is kept, and one holding only 3
                                // is not.
                                if (pieceFilterEnabled == true) {
                                    for (int j = 0; j < filterSequenceNumbers.length; j++) {
                                        if (currentConfiguration.containsSequenceNumber(filterSequenceNumbers[j])) {
                                            validConfiguration = true;
                                        } else {
                                            validConfiguration = false;
                                            break;
                                        }
                                    }
                                    if (validConfiguration == true) {
                                        configurationMap.put(new Integer(mapIndex), (Object) currentConfiguration);
                                        mapIndex++;
                                    }
                                } else if (configurationSizeFilter > 0) {
                                    if (currentConfiguration.getSize() == configurationSizeFilter) {
                                        configurationMap.put(new Integer(mapIndex), (Object) currentConfiguration);
                                        mapIndex++;
                                    }
                                } else {
                                    configurationMap.put(new Integer(mapIndex), (Object) currentConfiguration);
                                    mapIndex++;
                                }

                                // A change event is fired after each configuration is considered,
                                // including the ones the filter rejected.
                                configurationTableModel.fireTableDataChanged();
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * Solver times are in milliseconds and are divided by 3,600,000 using integer division, so
     * only whole hours show. For example, 5,400,000 ms shows as 1 hrs., and anything under an hour
     * shows as 0.
     */
    public void showTimeInfo() {
        long splitms = puzzleSolver.getSplitTime();
        long pairms = puzzleSolver.getPairTime();
        long totalms = puzzleSolver.getTotalTime();
        JOptionPane optPane = new JOptionPane();
        String paneMessage
                = new String(" Split Time = " + splitms / 3600000 + " hrs. " + " Pair Time = " + pairms / 3600000 + " hrs. " + " Total Time = " + totalms / 3600000 + " hrs. ");
        JOptionPane.showMessageDialog(this, paneMessage, "Running Time Information", JOptionPane.INFORMATION_MESSAGE);
    }

    public void killSelectedConfiguration() {
    }

    public void preferSelectedConfiguration() {
    }

    /**
     * Writes the configuration's toString(5) text to a fixed file in the working directory,
     * replacing any earlier dump. A null configuration does nothing, and write errors are printed
     * rather than thrown.
     */
    public void writeConfiguration(PieceConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        String outfile = new String("Gartevia_dumpConfiguration.data");
        FileOutputStream fos;
        try {
            fos = null;
            System.out.println("Writing selected configuration data to disk as " + outfile + ".");
            fos = new FileOutputStream(outfile);
            fos.write(configuration.toString(5).getBytes());
            fos.close();
        } // end of try
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Writes one cost per line for the configurations currently in the table's map. The listing
     * therefore follows the active filter and the table order, not the solver's full set. A null
     * name selects the default file in the working directory.
     */
    public void writeConfigurationCosts(String outfile) {
        PieceConfiguration curConfig;
        Collection configurations = configurationMap.values();
        if (outfile == null) {
            outfile = new String("Gartevia_dumpCosts.data");
        }
        FileOutputStream fos;
        try {
            fos = null;
            System.out.println("Stack configuration costs to disk as " + outfile + ".");
            fos = new FileOutputStream(outfile);
            Iterator i = configurations.iterator();
            while (i.hasNext()) {
                curConfig = (PieceConfiguration) i.next();
                fos.write((new String(curConfig.getCost() + "\n")).getBytes());
            }
            fos.close();
        } // end of try
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Applies the chosen alignment to the selected configuration in place, then re-renders it and
     * refreshes its info so the change is visible. An unknown code changes nothing but still
     * re-renders. With no selection the method does nothing.
     */
    public void alignSelectedConfiguration(int alignmentType) {
        if (selectedConfiguration != null) {
            switch (alignmentType) {
                case AXIS_ALIGNMENT: {
                    selectedConfiguration.alignPieceAxes();
                    break;
                }
                case BREAK_ALIGNMENT: {
                    selectedConfiguration.alignPieceBreaks();
                    break;
                }
                case AXIS_BREAK_ALIGNMENT: {
                    selectedConfiguration.computeTransformationInterpolation();
                    break;
                }
            } // end of switch
            canvas3D.renderConfiguration(selectedConfiguration);
            UpdateConfigurationInfoWindow();
        }
    }

    /**
     * Loops while the calling thread is the one stored in PuzzleSolverUIThread, sleeping 1 ms each
     * pass. sleep is static, so it pauses the current thread. If that field is null or another
     * thread calls, the loop ends at once. The frame's monitor is held for the whole loop.
     */
    public synchronized void run() {
        Thread me = Thread.currentThread();
        while ((me == this.PuzzleSolverUIThread)) {
            try {
                PuzzleSolverUIThread.sleep(1);
            } catch (InterruptedException e) {
                System.out.println(e);
            }
        } // end while
    } // end run()

    /**
     * Opens a dialog for table filtering and per-piece options, built from the solver's sequence
     * numbers. The solver must be a SherdPuzzleSolver, and with no solver nothing opens. The
     * height is 150 pixels per sequence number, up to 1000: five numbers give 750, and eight would
     * give 1200, which is capped to 1000.
     */
    public void OpenConfigurationWindow() {
        if (puzzleSolver != null) {
            Vector seqNumbers = ((SherdPuzzleSolver) puzzleSolver).getSequenceNumbers();
            int ySize = seqNumbers.size() * 150;
            if (ySize > 1000) {
                ySize = 1000;
            }
            FancyParamDialog dialog = new FancyParamDialog(program_name + " Configuration", null, "Dismiss", null, new Dimension(300, ySize));
            dialog.addAnswerListener(new AnswerListener() {

                public void yes(AnswerEvent e) {
                }

                public void no(AnswerEvent e) {
                }

                public void cancel(AnswerEvent e) {
                }
            });
            // create radio buttons.
            String[] radiobutton_params = new String[seqNumbers.size() + 1];
            radiobutton_params[0] = new String("Show all configurations");
            radiobutton_params[1] = new String("Use piece filter");
            for (int i = 2; i < radiobutton_params.length; i++) {
                radiobutton_params[i] = new String("All Configurations of Size " + i);
            }
            int radioselectedbutton = 0;
            // Opening the dialog clears the size filter, but the piece filter flag keeps its
            // earlier value.
            configurationSizeFilter = -1;
            ActionListener radiobutton_callback = new ActionListener() {

                // The clicked label is matched to its index by text. Index 1 turns on the piece
                // filter. Any other index turns it off and stores the index as the size, so index
                // 0 stores 0, which the rebuild treats as no size filter.
                public void actionPerformed(ActionEvent e) {
                    for (int i = 0; i < radiobutton_params.length; i++) {
                        if (e.getActionCommand().equals(radiobutton_params[i])) {
                            if (i == 1) {
                                pieceFilterEnabled = true;
                                configurationSizeFilter = -1;
                            } else {
                                pieceFilterEnabled = false;
                                configurationSizeFilter = i;
                                System.out.println("Looking for configurations of size " + configurationSizeFilter);
                            }
                        }

                    }
                }
            };
            dialog.addRadioButton(radiobutton_params, radioselectedbutton, radiobutton_callback, new Parameter("Radio Buttons", FancyParamJPanel.RADIOBUTTONGROUP));
            dialog.addTabbedPane(new Parameter("Stack Filtering", FancyParamJPanel.NEXT_TABBED_PANE));
            for (int i = 0; i < seqNumbers.size(); i++) {
                int seqNum = ((Integer) seqNumbers.elementAt(i)).intValue();
                String checkbox_param = new String("Sequence Number " + seqNum);
                // Checkboxes start from the current filter, so choices survive closing and
                // reopening the dialog.
                boolean checkbox_initialstate = configurationFilter.contains(seqNum);
                ItemListener checkbox_callback = new ItemListener() {

                    // Recovers the sequence number from the event's text. After the 16-character
                    // label 'Sequence Number ', the first whitespace-separated token is parsed.
                    // Closing brackets become spaces so a number at the end of the text stands
                    // alone. For example, 'Sequence Number 12' yields 12.
                    public void itemStateChanged(ItemEvent e) {
                        String ecommand = e.toString();
                        ecommand = ecommand.replace(']', ' ');
                        int str_idx = ecommand.indexOf("Sequence Number ");
                        str_idx += 16;
                        String seqNum_string = ecommand.substring(str_idx);
                        StringTokenizer tokener = new StringTokenizer(seqNum_string);
                        seqNum_string = tokener.nextToken();
                        int sequenceNumber = Integer.parseInt(seqNum_string);
                        // SELECTED adds the number to the piece filter and DESELECTED removes it,
                        // and the table picks up the change on its next rebuild.
                        if ((e.getStateChange() & ItemEvent.SELECTED) != 0) {
                            configurationFilter.addSeqNumber(sequenceNumber);
                        }
                        if ((e.getStateChange() & ItemEvent.DESELECTED) != 0) {
                            configurationFilter.removeSeqNumber(sequenceNumber);
                        }
                    }
                };
                dialog.addCheckbox(checkbox_param, checkbox_initialstate, checkbox_callback, new Parameter("Configuration Pieces", FancyParamJPanel.CHECKBOX));
            } // end for all sequence numbers.
            dialog.addTabbedPane(new Parameter("Piece Filter Elements", FancyParamJPanel.NEXT_TABBED_PANE));
            for (int i = 0; i < seqNumbers.size(); i++) {
                int seqNum = ((Integer) seqNumbers.elementAt(i)).intValue();
                String button_param = new String("Sequence Number " + seqNum);
                ActionListener button_callback = new ActionListener() {

                    // Uses the same parsing as the checkbox handler, with commas also turned into
                    // spaces so a number followed by a comma stands alone. The piece's current
                    // ambient color is then read and converted to an AWT Color, whose float
                    // constructor takes each component from 0 to 1.
                    public void actionPerformed(ActionEvent e) {
                        String ecommand = e.toString();
                        ecommand = ecommand.replace(']', ' ');
                        ecommand = ecommand.replace(',', ' ');
                        int str_idx = ecommand.indexOf("Sequence Number ");
                        str_idx += 16;
                        String seqNum_string = ecommand.substring(str_idx);
                        StringTokenizer tokener = new StringTokenizer(seqNum_string);
                        seqNum_string = tokener.nextToken();
                        int sequenceNumber = Integer.parseInt(seqNum_string);

                        JColorChooser colorChooser = new JColorChooser();
                        Color3f currentColor3f = getPieceColor(sequenceNumber);
                        Color piecePreviewColor = null;
                        if (currentColor3f != null) {
                            piecePreviewColor = new Color(currentColor3f.x, currentColor3f.y, currentColor3f.z);
                        }
                    }
                };
                dialog.addButton(button_param, button_callback, new Parameter("Sherd " + seqNum, FancyParamJPanel.BUTTON));
            } // end for all sequence numbers.
            dialog.addTabbedPane(new Parameter("Change Piece Colors", FancyParamJPanel.NEXT_TABBED_PANE));
            dialog.display();
        }

    }

    /**
     * Reads the ambient color from the material of the piece with this sequence number, found
     * through PuzzleSolver's static getPuzzleFragment. The piece must be a PotSherd with an
     * appearance and a material.
     */
    public Color3f getPieceColor(int seqNum) {
        PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment(seqNum);
        System.out.println("Sherd = " + sherd);
        Appearance a = sherd.getAppearance();
        Color3f sherdColor = new Color3f();
        a.getMaterial().getAmbientColor(sherdColor);
        System.out.println("color = " + sherdColor);
        return sherdColor;
    }

    /**
     * Sets the ambient color on the material of the piece with this sequence number. The method is
     * static, so it can be called without a frame.
     */
    public static void setPieceColor(int seqNum, Color3f newColor) {
        PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment(seqNum);
        System.out.println("Sherd = " + sherd);
        Appearance a = sherd.getAppearance();
        a.getMaterial().setAmbientColor(newColor);
        System.out.println("color = " + newColor);
    }

    /**
     * Refreshes the analysis for the current selection, treating it as a FastPieceConfiguration.
     * Surface overlap and the profile curve are computed only when their view toggles are on.
     * Nothing runs without a selection.
     */
    public void UpdateConfigurationInfoWindow() {
        if (selectedConfiguration == null) {
            return;
        }
        String configInfo = ((FastPieceConfiguration) selectedConfiguration).toString(1);
        if (computeOverlap) {
            ((FastPieceConfiguration) selectedConfiguration).computeSurfaceOverlap(null, null, true);
        }
        if (computeProfile) {
            selectedConfiguration.computeProfileCurve(false);
        }
    }

    /**
     * Disposes the frame and ends the JVM with status 0, which also stops the solver thread.
     */
    public void Close() {
        dispose();
        System.exit(0);
    }

    /**
     * Creates a file chooser rooted at the working directory, with a filter for .data files set as
     * the default.
     */
    private static JFileChooser getStandardFileChooser() {
        JFileChooser chooser;
        chooser = new JFileChooser(".");
        ExtensionFileFilter dataFileFilter = new ExtensionFileFilter();
        dataFileFilter.addExtension("data");
        dataFileFilter.setDescription("Puzzle Assembly Data Files");
        chooser.addChoosableFileFilter(dataFileFilter);
        chooser.setFileFilter(dataFileFilter);
        return chooser;
    }

    /**
     * Reads a serialized PuzzleSolver from the chosen file and wires it in through
     * setPuzzleSolver; the new solver's thread is not started here. If reading fails, the method
     * returns and the current solver stays. Cancelling the chooser does nothing.
     */
    public void loadState(String dialogTitle) {
        FileInputStream infile;
        ObjectInput instr;
        infile = null;
        instr = null;

        JFileChooser chooser = getStandardFileChooser();
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            System.out.println("You chose to open this file: "
                    + chooser.getSelectedFile().getName());
            try {
                String path = chooser.getSelectedFile().getPath();
                String filename = chooser.getSelectedFile().getName();
                filename.toLowerCase();
                infile = new FileInputStream(path);
                instr = new ObjectInputStream(infile);
            } // end of try
            catch (Exception e) {
                System.out.println(e);
                System.out.println("Unable to open stream as an object stream");
            }
            try {
                // If the file holds another type, the cast throws ClassCastException, which the
                // catch reports like any other read error.
                puzzleSolver = (PuzzleSolver) (instr.readObject());
                System.out.println("Read Gartevia object.");
            } // end of try
            catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();

                System.out.println("Unable to read Object");
                return;
            }
            System.out.println("Loaded state of the puzzle was " + puzzleSolver.assemblyState + ".");
            setPuzzleSolver(puzzleSolver);
            PieceConfiguration topConfig = new PieceConfiguration();

        }
    }

    /**
     * Pauses the solver and spins until it reports that it is no longer running, so the object is
     * not changed while being written. It then serializes the solver to the file chosen in an AWT
     * save dialog. The solver is started again afterward, whether the save succeeded, failed or
     * was cancelled. With no solver the method returns at once.
     */
    public void saveState(String dialogTitle) {
        FileOutputStream outfile;
        ObjectOutput outstr;
        outfile = null;
        outstr = null;
        if (puzzleSolver == null) {
            return;
        }
        puzzleSolver.pause();
        while (puzzleSolver.isRunning() == true) {
        }
        FileDialog f = new FileDialog(this, dialogTitle, FileDialog.SAVE);
        f.show();
        // getFile returns null when the dialog is cancelled, which skips the write.
        if (f.getFile() != null) {
            try {
                String path_and_filename = new String(f.getDirectory() + f.getFile());
                outfile = new FileOutputStream(path_and_filename);
                outstr = new ObjectOutputStream(outfile);
            } // end of try
            catch (Exception e) {
                System.out.println(e);
                System.out.println("Unable to open stream as an object stream");
            }
            try {
                outstr.writeObject(puzzleSolver);
                System.out.println("Wrote Gartevia object.");
                outfile.close();
            } // end of try
            catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                System.out.println("Unable to write Objects");
            }
        }
        System.out.println("Saved state of the puzzle was " + puzzleSolver.assemblyState + ".");
        puzzleSolver.start();
    }
}
