package algorithms.search;

import algorithms.SurfaceAlignment;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.Model3D;
import datastructures.listenable.TreeMapEvent;
import datastructures.listenable.TreeMapListener;

import graph.MeshGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.media.j3d.Transform3D;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.ColorMapUtils;

public class GarteviaSolverUI extends JFrame
{
    final static float TREEPANESIZE_X = 0.1f;
    final static float TABLESIZE_X = 0.50f;
    final static float TABLESIZE_Y = 1f;
    final static float FRAMESIZE_Y = 0.60f;
    final static float FRAMESIZE_X = 0.60f;
    static long configurationUpdateInterval = 8000;
    /**
     * Used as the interval while "Suspend Interface Update" is checked. 80,000,000 ms is about 22
     * hours, so the throttled table refresh in mapChangedEvent effectively never passes.
     */
    static long configurationUpdateIntervalPAUSEVALUE = 80000000;
    static long configurationUpdateIntervalDEFAULTVALUE = 8000;
    JTable matchTable;
    JScrollPane leftScrollPane = new JScrollPane();
    static GarteviaSolver puzzleSolver = null;
    ThreadGroup solverThreadGroup = new ThreadGroup("puzzleSolvers");
    Thread puzzleSolverThread = null;
    Thread GarteviaUIThread = null;

    // Treemap of the current configurations, sorted by cost key.
    private TreeMap configurationNodes1 = new TreeMap();
    SortedMap configurationMap = Collections.synchronizedSortedMap(configurationNodes1);
    double[] configurationCost;
    // model for the match table.  This returns information regarding each spinImageMatchList
    // as opposed to the SpinImageMatch objects.

    AbstractTableModel matchTableModel = new AbstractTableModel()
    {
        static final int MAXCONFIGURATIONS = 2000;
        public int getColumnCount()
        {
            return 1;
        }
        public int getRowCount()
        {
            if(configurationMap != null)
            {
                // At most 2000 rows are reported. getValueAt and the renderer index by row into
                // the full sorted values, so row N is always the N-th cheapest key.
                return (configurationMap.size() > MAXCONFIGURATIONS)? MAXCONFIGURATIONS:configurationMap.size();
            }
            else
                return 0;
        }
        public String getColumnName(int column)
        {
            return new String("Stack" +" - "+ "Matches Listed By Cost ");
        }
        public Object getValueAt(int row, int column)
        {
            // The whole map is copied to an array on every cell request, so each call costs O(n)
            // in the number of configurations. Row order follows the Long cost keys of the sorted
            // map.
            Collection configurations = configurationMap.values();
            SpinImageMatchList[] values =(SpinImageMatchList[]) configurations.toArray(new SpinImageMatchList[0]);
            return values[row].ctoString(); // return row(configuration) information
        }
    };
    public GarteviaSolverUI(ArrayList pairMatchList, boolean spMap)
    {
        // constructor for the puzzle solver.
        super("Gartevia Solver Matches");
        // get screen size.
        Toolkit javakit = Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        // The screen is capped at 1600x1200 before scaling. On a larger screen the frame is
        // therefore 960x720, 0.6 of the cap, and the table is 480 wide, half the frame.
        if(scrsize.width > 1600) scrsize.width = 1600;
        if(scrsize.height > 1200) scrsize.height = 1200;
        // set framesize
        Dimension framesize = new Dimension((int)(FRAMESIZE_X*scrsize.width), (int)(FRAMESIZE_Y*scrsize.height));
        Dimension tablesize = new Dimension((int)(TABLESIZE_X*framesize.width), (int)(TABLESIZE_Y*framesize.height));
        matchTable = new JTable(matchTableModel);
        // Set the table to SINGLE_SELECTION. Click on specific spinmatch to show details.
        matchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableCellRenderer myRenderer = new MyTableCellRenderer();
        try
        {
            // With a column count of 1 and no getColumnClass override, this column's class is
            // Object. The renderer is therefore the default for every Object cell of this table.
            matchTable.setDefaultRenderer(matchTable.getColumnClass(0), myRenderer);
        }
        catch(Exception e)
        {
            System.out.println("class not found!");
        }
        matchTableModel.addTableModelListener(new TableModelListener()
        {

            public void tableChanged(TableModelEvent e)
            {
            }
        });
        ListSelectionModel rowSM = matchTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                //Ignore extra messages.
                if (e.getValueIsAdjusting()) return;
                // Single selection mode is set above, so the minimum selection index is the one
                // selected row.
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (lsm.isSelectionEmpty()) {
                    //no rows are selected
                } else {
                    int selectedRow = lsm.getMinSelectionIndex();

                    // get configuration linked to this table value.
                    Collection configurations = configurationMap.values();
                    SpinImageMatchList[] matches = (SpinImageMatchList[])configurations.toArray(new SpinImageMatchList[0]);
                    // The row index maps straight into the sorted values. configurationMap is
                    // rebuilt only on the Swing thread, so it cannot change between the click and
                    // this read.
                    SpinImageMatchList selectedMatch = matches[selectedRow];
                    // illustrate match: show the spin image pairs of the selected match
                    selectedMatch.showSpinImagePairs();
                    // update spinImagePair status and display color
                    selectedMatch.updateSelectedPairsColor();
                    ArrayList pairs = selectedMatch.pairLists;
                    ArrayList selSufNeighborIndexA = new ArrayList();
                    ArrayList selSufNeighborIndexB = new ArrayList();
                    ArrayList allNeighborIndexA = new ArrayList();
                    ArrayList allNeighborIndexB = new ArrayList();
                    Model3D[] modelArr = new Model3D[2];
                    // get modelArr--FOR alignment testing.-----------------
                    SpinImageMatch firstPair = (SpinImageMatch)pairs.get(0);
                    // The models of the first pair are taken as the two models for the whole list.
                    // pairs must not be empty, or get(0) throws.
                    modelArr = firstPair.models;
                    MeshGraph aGraph = modelArr[0].getMeshGraph(0);
                    MeshGraph bGraph = modelArr[1].getMeshGraph(0);
                    int Nthorder = 40;
                    for(int i = 0; i < pairs.size(); i++)
                    {
                        // One random value per pair is used for both models, so matching regions
                        // on A and B get the same color value.
                        double random = Math.random();
                        // for alignment testing get list of neighbors  -------------------

                        SpinImageMatch pair =(SpinImageMatch)pairs.get(i);

                        // The same two lists are passed on each pass. Neighbors of earlier pairs
                        // carry over into later calls unless getNodesNthNeighbors clears them, and
                        // the mergeIndexArray results collect the union across all pairs.
                        SpinImage.getNodesNthNeighbors(pair.modelASurfacePointIndex, aGraph, Nthorder, selSufNeighborIndexA);
                        SpinImage.getNodesNthNeighbors(pair.modelBSurfacePointIndex, bGraph, Nthorder, selSufNeighborIndexB);

                        allNeighborIndexA = pair.mergeIndexArray(allNeighborIndexA, selSufNeighborIndexA);
                        allNeighborIndexB = pair.mergeIndexArray(allNeighborIndexB, selSufNeighborIndexB);
                        // compute the alignment transform
                        Transform3D xform = pair.computeAlignmentTransformation();
                        pair.initialAlignment(xform);
                        System.out.println("number of neighboring points in A is "+selSufNeighborIndexA.size());
                        System.out.println("number of neighboring points in B is "+selSufNeighborIndexB.size());
                        pair.updateSelectedPtsColor(modelArr[0], pair.modelASurfacePointIndex, selSufNeighborIndexA,(float)random);
                        pair.updateSelectedPtsColor(modelArr[1], pair.modelBSurfacePointIndex, selSufNeighborIndexB,(float)random);

                    }// end of collect surface neighbors.

                        //  now set neighboring vertices as selected vertices and align them
                    ArrayList<DynamicIndexedGeometryArray> dynGeometryA = new ArrayList<DynamicIndexedGeometryArray>();
                    ArrayList<DynamicIndexedGeometryArray> dynGeometryB = new ArrayList<DynamicIndexedGeometryArray>();
                    Model3D modelA = modelArr[0];
                    // At most one geometry is collected per merged neighbor index, bounded by the
                    // model's geometry count.
                    for(int j = 0; j < modelA.dynamicGeometries.size()&& j < allNeighborIndexA.size(); j++)
                    {
                        dynGeometryA.add(modelA.getGeometry(j));
                    }
                    Model3D modelB = modelArr[1];
                    for(int j = 0; j < modelB.dynamicGeometries.size()&& j < allNeighborIndexB.size(); j++)
                    {
                        dynGeometryB.add(modelB.getGeometry(j));
                    }

                    // ICP runs on the accumulated neighbor indices of every pair, after each
                    // pair's initial alignment has been applied.
                    SurfaceAlignment.alignModel3DWithICP(modelArr,allNeighborIndexA, allNeighborIndexB, true);
                }
            }
        });
        leftScrollPane.getViewport().add(matchTable);
        leftScrollPane.setPreferredSize(tablesize);
        leftScrollPane.setWheelScrollingEnabled(true);
        this.add(leftScrollPane, BorderLayout.WEST);

        // add menus
        JMenuBar menubar = new JMenuBar();
        this.setJMenuBar(menubar);
        JMenu file = new JMenu("File");
        JMenu runoptions = new JMenu("Execution options");
        // option to refresh the table display
        JMenuItem refreshItem = new JMenuItem("Refresh Configuration List", KeyEvent.VK_R);
        file.add(refreshItem);
        refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
        menubar.add(file);
        menubar.add(runoptions);
        // add menu commands
        refreshItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // if there is a puzzle solver running, trigger the configuration change event
                if(puzzleSolver != null)
                    puzzleSolver.triggerConfigurationMapChangedEvent();
            }
        });

        // START MERGE BUTTON
        JCheckBoxMenuItem startMerge_onoff = new JCheckBoxMenuItem("Start Merge",false);
        runoptions.add(startMerge_onoff);
        startMerge_onoff.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e){
                try{
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        // A Thread can be started only once. Checking the box a second time, after
                        // it was unchecked, throws IllegalThreadStateException, which the catch
                        // prints. Unchecking only yields; it does not stop the solver.
                        puzzleSolverThread.start();
                    }
                    if(e.getStateChange() == ItemEvent.DESELECTED)
                    {
                        Thread.yield();
                    }
                }catch(Exception exception){System.out.println(exception);}
            }
        });
        // SUSPEND UPDATE BUTTON
        JCheckBoxMenuItem suspendUpdate_onoff = new JCheckBoxMenuItem("Suspend Interface Update");
        runoptions.add(suspendUpdate_onoff);
        suspendUpdate_onoff.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e){
                try{
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        // This static field is read by the throttle in mapChangedEvent. Because it
                        // is static, the change affects every instance of this frame.
                        configurationUpdateInterval = configurationUpdateIntervalPAUSEVALUE;
                    }
                    if(e.getStateChange() == ItemEvent.DESELECTED)
                    {
                        configurationUpdateInterval = configurationUpdateIntervalDEFAULTVALUE;
                    }
                }catch(Exception exception){System.out.println(exception);}
            }
        });
        // set size for display.
        this.pack();
        // Display/Hide this frame
        if(spMap == true){ // make frame visible
            this.setVisible(true);
        }
        else{
            System.out.println("automatically align objects!");
        }
        // The solver is created after the frame is shown, but its thread starts only from the
        // "Start Merge" menu item.
        puzzleSolver = new GarteviaSolver(pairMatchList);
        setPuzzleSolver(puzzleSolver);
    }

    void setPuzzleSolver(GarteviaSolver newSolver)
    {
        puzzleSolver = newSolver;
        // The thread is placed in solverThreadGroup, and the solver keeps a reference to it
        // through GarteviaThread.
        puzzleSolverThread = new Thread(solverThreadGroup, puzzleSolver);
        // establish important relationships here.
        puzzleSolver.GarteviaThread = puzzleSolverThread;
        // set up the listener

        puzzleSolver.addConfigurationSetListener(new TreeMapListener()
        {
            // The configuration set has changed, update the table display
            Time time = new Time(0);
            long currentTime;
            // Throttled on wall-clock time: runs only when more than configurationUpdateInterval
            // ms have passed since the last refresh, so with the 8000 ms default the table changes
            // at most about every 8 s. The first event always passes, because time starts at 0.
            public void mapChangedEvent(TreeMapEvent e)
            {
                currentTime = System.currentTimeMillis();
                // update at most once per configurationUpdateInterval

                if(currentTime-time.getTime() > configurationUpdateInterval)
                {
                    SortedMap allconfigurations = e.getTreeMap();
                    // The solver's values are copied on its thread, and the table's map is rebuilt
                    // on the Swing thread, so painting and row clicks never see it half refilled.
                    final Collection configurations = new ArrayList(allconfigurations.values());
                    // The throttle is reset here, on the solver's thread, so no second copy is
                    // queued while this one waits; an empty map leaves it as it was.
                    if(!configurations.isEmpty())
                        time.setTime(currentTime);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            Iterator configurationIterator = configurations.iterator();
                            // clear local version of configurationNodes
                            configurationMap.clear();
                            // reset configuration costs
                            configurationCost = new double[configurations.size()];
                            int costIndex = 0;
                            while(configurationIterator.hasNext())
                            {
                                SpinImageMatchList currentMatch = (SpinImageMatchList)configurationIterator.next();
                                double cost = currentMatch.matchCost;
                                long key = GarteviaSolver.convertCostToKey(cost);
                                configurationMap.put(new Long(key), currentMatch);
                                configurationCost[costIndex] = cost;
                                costIndex++;
                                // This fires inside the loop, once per configuration. When the
                                // solver's map is empty, it does not run, so the stale table stays
                                // cleared.
                                matchTableModel.fireTableDataChanged();
                            }
                        }
                    });
                }
            }
        });
    }


    // The matchtable renderer provides cell specific color and information functions


    public class MyTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // paints cell background color based on cost.
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if( value instanceof String)
            {
                Collection configurations = configurationMap.values();
                SpinImageMatchList[] values = (SpinImageMatchList[])configurations.toArray(new SpinImageMatchList[0]);
                SpinImageMatchList spMatchList = values[row];
                double cost = spMatchList.matchCost;
                // The mean, min, max and standard deviation are recomputed for every painted cell,
                // so each repaint costs O(n) per cell.
                double meanCost = ColorMapUtils.computeMean(configurationCost);
                double minCost = ColorMapUtils.findMin(configurationCost);
                double maxCost = ColorMapUtils.findMax(configurationCost);
                double stdCost = ColorMapUtils.computeStdDeviation(configurationCost, meanCost);
                float mapVal = ColorMapUtils.linearComputeScaleWithNoDirection(cost, minCost, maxCost, meanCost, stdCost);
                // mapVal is used as the HSB hue at full saturation and brightness, so the cost
                // scale becomes a position on the color wheel.
                cell.setBackground(Color.getHSBColor(mapVal,1, 1));
                String s = new String("Match cost for this row = "+cost);
                setToolTipText(s);
            }
            return cell;
        }

    }
}
