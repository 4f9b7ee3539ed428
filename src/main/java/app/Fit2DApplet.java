/*
 * Builds a Swing window in which 2D point sets are loaded from files or drawn with the mouse,
 * fitted with implicit or explicit polynomials, and shown together with the zero sets of those
 * fits. Each Datasets submenu sits at the same index as its Curve2D in the drawing component's
 * curve list, and that index travels inside each menu item's action command. A fit job turns a
 * curve's points, normals and constraints into matrices, runs the method chosen in the two combo
 * boxes and appends the result to the curve. After any change to data or fits, callers recompute
 * bounds with findMax and findMin and then redraw.
 */
package app;

import algorithms.ImplicitPolynomialFit;
import algorithms.PolynomialFit;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Curve2D;
import datastructures.Parameter;
import datastructures.Spline2D;

import gui.ParamDialog;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import loaders.MatrixStream;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;

import sculpt.FunctionStroke2D;

//////////////////////////////////////////////////////////////////////////////////////
//
//   Fit2DApplet
//   Java application for testing fitting algorithms for
//   2D Implicit Polynomial Fitting
//
////
public class Fit2DApplet extends JFrame
{
    /**
     * Half-size in pixels of point markers: drag markers are circles of diameter 2*PTRADIUS
     * centred on the cursor, while press markers are PTRADIUS wide with their corner at the click.
     */
    public static final int PTRADIUS = 1;
    /**
     * Holds every curve, the display bounds and the drawing state; most frame methods delegate to
     * it by dataset index.
     */
    DrawScreen drawscr;                        //Primary window for drawing

    Vector filelist;                           //Vector of input files
    /**
     * Submenus here, one per dataset, must stay in the same order as drawscr.curvelist, because
     * each submenu's position is the dataset index written into its action commands.
     */
    JMenu datasetlist;                         //Current datasets

    /**
     * Most recent fit job; each fit replaces it with a new instance bound to the chosen curve.
     */
    Fit2DThread fit_task;                      //Fitter Thread
    /**
     * Degree choices 1 to 16; the selected index plus one is the degree, so index 0 gives degree
     * 1.
     */
    JComboBox fit_degree;
    /**
     * Method chooser filled from fit_types; its selected index is used directly as the switch case
     * in Fit2DThread, so the array order must match the case numbers.
     */
    JComboBox fit_type;

    /**
     * Mirrors the SplineInteraction check box; setSplineMode keeps this flag and the user curve's
     * approximation setting in step.
     */
    boolean splineMode;
    /**
     * Point Vector of the user curve's first spline, taken once in the constructor and returned by
     * getCurvePoints.
     */
    Vector curvePoints;
    /**
     * Null until setFs is called; the constructor hands this null to DrawScreen, so left-button
     * releases trigger no stroke update until setFs forwards one.
     */
    FunctionStroke2D fs;

    //---------------------------------------------------//
    //Constructors
    //---------------------------------------------------//

    String fit_types[] = {
        "Least Squares",
        "Explicit Y=f(X)",
        "Explicit X=f(Y)",
        "Gradient-1",
        "Weighted Gradient-1",
        "G1 with Ridge Regression",
        "Explicit G1 X=f(Y)",
        "Explicit G1 Y=f(X)",
        "Explicit & Angle X=f(Y)",
        "Explicit & Angle Y=f(X)",
        "Explicit G1 & Angle X=f(Y)",
        "Explicit G1 & Angle Y=f(X)",
        "Angle Fit",
        "Symmetric Basis Gradient-1",
        "Ellipse",
	"Hyperbola"
    };
    /**
     * Builds menus, combo boxes and the drawing component, registers the user scribble as dataset
     * 0 and shows the frame. drawscr must exist before addCurve2D is called, and fit_types is
     * already filled because field initializers run before this body.
     */
    public Fit2DApplet()
    {
        super("Fit2DFrame");

        JMenuBar menubar = new JMenuBar();
        Dimension framesize = new Dimension(400, 500);
        // Rectangle(width, height) places the frame at the origin with a 400 by 500 size.
        setBounds(new Rectangle(framesize.width,framesize.height));
        setJMenuBar(menubar);

        JMenu file = new JMenu("File");
        menubar.add(file);

        JMenu options = new JMenu("Options");
        menubar.add(options);

        datasetlist = new JMenu("Datasets");
        menubar.add(datasetlist);

        JMenuItem openf, closewin;
        // The second argument is the menu mnemonic, so the O and W keys select these items when
        // the File menu is open.
        file.add(openf = new JMenuItem("Open File", KeyEvent.VK_O));

        file.addSeparator();

        file.add(closewin = new JMenuItem("Close Window", KeyEvent.VK_W));

        openf.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    OpenFile();
                }
            });

        // The menu item and the window close button both lead to close; close declares Throwable,
        // so each caller catches and prints it.
        closewin.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        close();
                    }
                    catch(Throwable exc)
                    {
                        System.out.println(exc);
                    }
                }
            });

        this.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    try
                    {
                        close();
                    }
                    catch(Throwable exc)
                    {
                        System.out.println(exc);
                    }
                }
            });

        fit_degree = new JComboBox();
        // Items are the strings 1 through 16; fitThread reads the selected index, not the text.
        for(int i = 1; i <= 16; i++)
            fit_degree.addItem((new Integer(i)).toString());

        fit_type = new JComboBox();
        for(int i = 0; i < fit_types.length; i++)
            fit_type.addItem(fit_types[i].toString());

        //Add Options
        JCheckBoxMenuItem shownormals_onoff;
        options.add(shownormals_onoff = new JCheckBoxMenuItem("Show Normals"));
        // Toggling redraws at once, because DrawScreen.showNormals calls update after setting its
        // flag.
        shownormals_onoff.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        drawscr.showNormals(true);
                    if (e.getStateChange() == ItemEvent.DESELECTED)
                        drawscr.showNormals(false);
                }
            });

        JCheckBoxMenuItem splineinteraction_onoff;
        options.add(splineinteraction_onoff = new JCheckBoxMenuItem("SplineInteraction"));
        // Switches the user scribble, dataset 0, between point entry and spline editing; it never
        // acts on the selected dataset.
        splineinteraction_onoff.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        setSplineMode(true);
                    if (e.getStateChange() == ItemEvent.DESELECTED)
                        setSplineMode(false);
                }
            });

        JMenuItem miclear;
        options.add(miclear = new JMenuItem("Clear"));
        // Clear removes every dataset and its menu, then recreates an empty user scribble as
        // dataset 0.
        miclear.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    clear();
                }
            });

        getContentPane().setLayout(new BorderLayout());

        JPanel pNorth = new JPanel();

        // fs is still null here; setFs must be called later to give the component a stroke to
        // update on release.
        drawscr = new DrawScreen(fs);
        drawscr.setBounds(new Rectangle(300,500));

        // The user scribble holds one empty spline so that spline editing and setSplineMode find
        // element 0 of getSplines.
        Curve2D newcurve = new Curve2D();
        newcurve.addSpline2D(new Spline2D());
        curvePoints = ((Spline2D)newcurve.getSplines().elementAt(0)).getPoints();
        // Registered before the frame is shown, when DrawScreen has no buffer size yet, so its
        // rescale step is skipped and scale is first set by the first update.
        addCurve2D("User scribble",newcurve);

        pNorth.add(fit_degree);
        pNorth.add(fit_type);

        //Add primary components
        getContentPane().add("Center",drawscr);
        getContentPane().add("North", pNorth);

        filelist = new Vector();

        this.setVisible(true);
    }

    /**
     * Reads degree and method from the combo boxes and fits the chosen dataset; methods that need
     * weights open a dialog and fit when the user confirms.
     */
    public void fitThread(int selectedset)
    {
        // Index 0 is degree 1, so the last item, index 15, gives degree 16.
        int degree = fit_degree.getSelectedIndex() + 1;
        int type = fit_type.getSelectedIndex();
        fit_task = new Fit2DThread(type,drawscr,drawscr.getCurve2D(selectedset), degree);
        fit_task.run();
    }
    //---------------------------------------------------//
    //Single thread helper functions
    //---------------------------------------------------//
    public void fitSequential(int degree, int type, Vector paramv, int selectedset)
    {
        // Non-interactive counterpart of fitThread: degree and type come from the caller, and
        // paramv must hold Parameter entries named exactly as the chosen type reads them, such as
        // Gradient Weight : for types 4, 6, 7 and 13.
        fit_task = new Fit2DThread(type, drawscr, drawscr.getCurve2D(selectedset), degree);
        fit_task.fit(paramv);
    }

    /** Closes the window.
     */
    public void close() throws Throwable
    {
        // dispose releases the window; a JFrame's default close operation only hides it, so both
        // close paths depend on this call.
        dispose();
    }

    /**
     * Sets spline mode on curve 0 and copies the first spline's points into the curve, so the
     * curve's point list matches its spline in either mode.
     */
    public void setSplineMode(boolean mode)
    {
        splineMode = mode;

        // Always edits curve 0, the user scribble, whatever dataset is selected.
        Curve2D editedcurve = (Curve2D)drawscr.curvelist.elementAt(0);
        editedcurve.setApproximationType(2, mode);      //Spline approximation

        editedcurve.setPoints(((Spline2D)editedcurve.getSplines().elementAt(0)).getPoints());
        // The two-point overload takes max first, so this resets the view to the square from
        // (-1,-1) to (1,1) when spline editing starts.
        if (mode == true) drawscr.reNormalizeDisplay(new Point2d(1, 1), new Point2d(-1, -1));
    }

    /**
     * Stores the stroke here and in DrawScreen, which calls its update after each left-button
     * release.
     */
    public void setFs(FunctionStroke2D stroke)
    {
        fs = stroke;
        drawscr.setFs(fs);
    }
    public boolean getSplineMode()
    {
        return splineMode;
    }

    public Vector getCurvePoints()
    {
        return curvePoints;
    }

    /**
     * Gets a curvature polynomial from the dataset, colours its first level set red and computes
     * and draws its zeros over the current view.
     */
    public void computeCurvatureExtrema(int selectedset)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(selectedset);
        ImplicitPolynomial2D curvature_IP = tmpcurve.computeCurvatureExtrema(0);

        curvature_IP.setColor(0, Color.red);
        displayIPZerosNearData(curvature_IP);
    }

    /**
     * Computes the zeros of IP over the current data bounds widened by 15 percent on each side,
     * then refits the bounds and redraws.
     */
    public void displayIPZerosNearData(ImplicitPolynomial2D IP)
    {
        double tolerance = 0.0;
        boolean optVerbose = false;

        // getMin and getMax return DrawScreen's own fields, not copies, so the padding below moves
        // the display bounds until findMax and findMin reset them at the end.
        Point2d min = drawscr.getMin();
        Point2d max = drawscr.getMax();
        Point2d range = new Point2d(max);
        range.sub(min);

        double range_x = Math.abs(range.x);
        double range_y = Math.abs(range.y);
        double margin = 0.15;
        // Worked case: min (-1,-1) and max (1,1) give range (2,2) and padded bounds from
        // (-1.3,-1.3) to (1.3,1.3).
        min.x -= (margin * range.x);
        max.x += (margin * range.x);
        min.y -= (margin * range.y);
        max.y += (margin * range.y);

        // getDimension builds a fresh Point2d from the component size, so scaling it here leaves
        // the component untouched.
        Point2d dim = drawscr.getDimension();
        if(optVerbose)
        {
            System.out.println("min = " + min);
            System.out.println("max = " + max);
            System.out.println("dim = " + dim);
        }

        // Dividing by 0.1 multiplies by ten, so a 300 by 400 component passes (3000, 4000) to
        // computeZeros, thirty times the value used after fits.
        dim.x /= 0.1;
        dim.y /= 0.1;
        IP.computeZeros(min, max, dim, tolerance);

        // Recomputing bounds from the curves undoes the padding left in the shared min and max
        // points before the redraw.
        drawscr.findMax();
        drawscr.findMin();
        drawscr.update();
    }

    /**
     * Centres the dataset through Curve2D and then refits the view to the moved data; unlike
     * DrawScreen.centerData, this path recomputes min and max.
     */
    public void centerData(int selectedset)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(selectedset);
        tmpcurve.centerData();
        drawscr.findMin();
        drawscr.findMax();
        drawscr.update();
    }

    /**
     * Refits the display bounds to all curves and redraws; use it after changing curve data from
     * outside the menus.
     */
    public void update()
    {
        drawscr.findMin();
        drawscr.findMax();
        drawscr.update();
    }

    /**
     * Only asks the curve to estimate normals; nothing is redrawn, so new normals appear on the
     * next update.
     */
    public void estimateNormals(int selectedset)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(selectedset);
        tmpcurve.estimateNormals();
    }

    /**
     * Menus and curves are emptied first so the new user scribble lands at index 0 in both lists,
     * matching the index in its action commands, and then becomes the selected set.
     */
    public void clear()
    {
        datasetlist.removeAll();
        drawscr.clear();
        Curve2D newcurve = new Curve2D();
        newcurve.addSpline2D(new Spline2D());
        addCurve2D("User scribble",newcurve);
        drawscr.setSelectedDataSet(0);
    }

    /**
     * The submenu is added before the curve; addnewDataset uses the menu count minus one as the
     * index, which equals the curve's index only while both lists had the same length beforehand.
     */
    public void addCurve2D(String datasetname, Curve2D ncurve)
    {
        JMenu data = new JMenu();
        datasetlist.add((data = new JMenu(datasetname)));
        addnewDataset(data, datasetname);
        drawscr.addCurve2D(ncurve);
    }

    public Curve2D getCurve2D(int curvenum)
    {
        return drawscr.getCurve2D(curvenum);
    }

    public void showNormals(boolean onoff_flag)
    {
        drawscr.showNormals(onoff_flag);
    }

    public final void start()
    {
        //Does nothing
    }

    //---------------------------------------------------//
    // Local Functions
    //---------------------------------------------------//
    public void getLevelSets(int curvenum)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(curvenum);
    }

    /** Rotation on 2D
     */
    public void rotateImplicitPolynomials(int curvenum)
    {
        // Copied into a final local so the anonymous listener can read it.
        final int curveidx = curvenum;
        // The dialog shows one field prefilled with 45.0; yes parses it with Double.parseDouble,
        // so non-numeric text throws NumberFormatException inside the handler and nothing rotates.
        Vector paramv = new Vector();
        paramv.addElement(new Parameter("Rotation Angle :", "45.0"));

        final ParamDialog d = new ParamDialog("Rotate 2D Implicit Polynomial Models"
            , paramv, "Go!", null, "Cancel", 2);
        d.addAnswerListener(new AnswerListener()
            {
                public void yes(AnswerEvent e)
                {
                    double theta = Double.parseDouble(d.getParameter("Rotation Angle :"));
                    rotatePolynomials(curveidx, theta);
                }
                public void no(AnswerEvent e)
                {
                }
                public void cancel(AnswerEvent e)
                {
                    System.out.println("Cancel");
                }
            });

        d.display();
    }

    /**
     * Rotates every polynomial of the dataset by theta through Curve2D, then recomputes each one's
     * zeros over the padded bounds and redraws.
     */
    public void rotatePolynomials(int curvenum, double theta)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(curvenum);
        tmpcurve.rotateImplicitPolynomials(theta);
        // Same shared-bounds padding as displayIPZerosNearData: the edits to min and max last only
        // until findMax and findMin below.
        Point2d min = drawscr.getMin();
        Point2d max = drawscr.getMax();
        Point2d range = new Point2d(max);
        range.sub(min);

        double range_x = Math.abs(range.x);
        double range_y = Math.abs(range.y);
        double margin = 0.15;
        min.x -= (margin * range.x);
        max.x += (margin * range.x);
        min.y -= (margin * range.y);
        max.y += (margin * range.y);

        Point2d dim = drawscr.getDimension();

        // Here the component size is divided by three, so a 300 by 400 component passes (100,
        // 133.33) to computeZeros.
        dim.x /= 3.0;
        dim.y /= 3.0;

        Vector polynomials = tmpcurve.getPolynomials();
        for(int k = 0; k < polynomials.size(); k++)
        {
            ImplicitPolynomial2D IP = (ImplicitPolynomial2D)polynomials.elementAt(k);
            IP.computeZeros(min, max, dim, 0.0);
        }

        drawscr.findMax();
        drawscr.findMin();
        drawscr.update();
    }

    /**
     * Asks for a degree, prefilled with 2, and truncates the dataset's polynomials when the user
     * confirms; the text goes through Integer.parseInt, so input such as 2.5 throws.
     */
    public void truncateImplicitPolynomials(int curvenum)
    {
        final int curveidx = curvenum;
        Vector paramv = new Vector();
        paramv.addElement(new Parameter("Truncate at degree :", "2"));

        final ParamDialog d = new ParamDialog("Truncate 2D Implicit Polynomial Models"
            , paramv, "Go!", null, "Cancel", 2);
        d.addAnswerListener(new AnswerListener()
            {
                public void yes(AnswerEvent e)
                {
                    int trunc_degree = Integer.parseInt(d.getParameter("Truncate at degree :"));
                    truncatePolynomials(curveidx, trunc_degree);
                }
                public void no(AnswerEvent e)
                {
                }
                public void cancel(AnswerEvent e)
                {
                    System.out.println("Cancel");
                }
            });

        d.display();
    }

    public void truncatePolynomials(int curvenum, int truncdegree)
    {
        Curve2D tmpcurve = drawscr.getCurve2D(curvenum);
        // Count taken before truncating; after the call, entries at this index or beyond are the
        // ones the truncation added, if any.
        int numpolys = tmpcurve.getPolynomials().size();
        tmpcurve.truncateImplicitPolynomials(truncdegree);
        Point2d min = drawscr.getMin();
        Point2d max = drawscr.getMax();
        Point2d range = new Point2d(max);
        range.sub(min);

        double range_x = Math.abs(range.x);
        double range_y = Math.abs(range.y);

        double margin = 0.15;
        min.x -= (margin * range.x);
        max.x += (margin * range.x);
        min.y -= (margin * range.y);
        max.y += (margin * range.y);

        Point2d dim = drawscr.getDimension();

        dim.x /= 3.0;
        dim.y /= 3.0;

        Vector polynomials = tmpcurve.getPolynomials();

        for(int k = 0; k < polynomials.size(); k++)
        {
            ImplicitPolynomial2D IP = (ImplicitPolynomial2D)polynomials.elementAt(k);
            IP.computeZeros(min, max, dim, 0.0);

            // With 2 polynomials before and 4 after, indices 2 and 3 get a yellow first level set
            // while 0 and 1 keep their colours.
            if(k >= numpolys)
                IP.setColor(0, Color.yellow);
        }

        drawscr.findMax();
        drawscr.findMin();
        drawscr.update();
    }

    /** OpenFile Function
     *  Open File Dialog to get input file.
     */
    public void OpenFile()
    {
        // FileDialog is modal, so show returns after the user picks a file or cancels; getFile is
        // null on cancel and nothing happens.
        FileDialog f = new FileDialog(this, "Load File", FileDialog.LOAD);
        f.show();
        if (f.getFile() != null)
        {
            try
            {
                String filename = new String(f.getDirectory() + f.getFile());
                // Names are matched by substring, and load2D uses the same .m test to choose its
                // reader, so the name decides both acceptance and format.
                if ((f.getFile().indexOf(".pt") != -1) ||
                    (f.getFile().indexOf(".data") != -1) ||
                    (f.getFile().indexOf(".m") != -1))
                {
                    // Loading comes first, so a failed read throws before any menu or curve is
                    // added and the two lists stay aligned.
                    Curve2D newcurve = load2D(f.getDirectory(), f.getFile());
                    JMenu data = new JMenu();
                    datasetlist.add((data = new JMenu(f.getFile())));
                    addnewDataset(data,f.getFile());
                    drawscr.addCurve2D(newcurve);

                    // The new dataset is the last submenu and the last curve, and it becomes the
                    // one mouse input edits.
                    drawscr.setSelectedDataSet(datasetlist.getItemCount()-1);
                }
                else
                {
                    System.err.println("File extension not recognized. Invalid format.");
                    System.err.println("Only extensions .data and .pt are recognized.");
                }
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
    }

    /**
     * Counts submenus, which equals the number of curves while the two lists are kept in step.
     */
    public int getNumDataSets()
    {
        return datasetlist.getItemCount();
    }

    /**
     * Writes the dataset's points, and its normals if it has any, to a chosen file through
     * DrawScreen; a cancelled dialog writes nothing.
     */
    public void savePointDataSet(int dataset)
    {
        FileDialog f = new FileDialog(this, "Save Object File", FileDialog.SAVE);
        f.show();

        String filename;
        filename = f.getDirectory() + f.getFile();

        if (f.getFile() != null)
        {
            try
            {
                // FileOutputStream creates or truncates the file before the point count is
                // checked, so a dataset with no points leaves an empty file.
                FileOutputStream fos = new FileOutputStream(filename);
                drawscr.savePointDataSet(dataset, 0, fos, " ");
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
    }

    /**
     * Builds the per-dataset submenu. Each item's action command is the file name, a tag, a colon
     * with spaces and then the dataset index, for example data.pt%ipfit : 2; the listeners parse
     * the index back, so it is fixed when the menu is built.
     */
    public void addnewDataset(JMenu data, String filename)
    {
        JMenuItem select;
        JMenuItem estnormals, save_pt, new_save_pt;
        JMenuItem ipfit;
        JMenuItem getkappa, datacenter, info, level, divide, clearIP;
        JMenuItem rotateIPs;
        JMenuItem truncateIPs;

        data.add(select = new JMenuItem("Select"));
        data.add(estnormals = new JMenuItem("Estimate Normals"));
        data.add(save_pt = new JMenuItem("Save Point File"));
        new_save_pt = new JMenuItem("Save Transformed Point File");
        data.add(ipfit = new JMenuItem("Fit Implicit Polynomial"));
        data.add(getkappa = new JMenuItem("Compute Polynomial Curvature Extrema"));
        data.add(datacenter = new JMenuItem("Center Data on Origin"));
        info = new JMenuItem("Info");
        data.add(level = new JMenuItem("Show LevelSets"));
        divide = new JMenuItem("Divide");
        data.add(clearIP = new JMenuItem("Clear Fit Data"));
        data.add(rotateIPs = new JMenuItem("Rotate Implicit Polynomials"));
        data.add(truncateIPs = new JMenuItem("Truncate Implicit Polynomials"));

        // getItemCount minus one is the position of the submenu the caller just added, so callers
        // must add the JMenu to datasetlist before calling here.
        select.setActionCommand(filename + "%select : " + (datasetlist.getItemCount() - 1));
        select.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Each handler recovers its dataset index from the command text rather than
                    // from a captured variable.
                    int dataset = processActionCommandString(e.getActionCommand());
                    drawscr.setSelectedDataSet(dataset);
                }
            });

        estnormals.setActionCommand(filename + "%estnormals : " + (datasetlist.getItemCount() - 1));
        estnormals.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    estimateNormals(dataset);
                }
            });

        save_pt.setActionCommand(filename + "%save_pt : " + (datasetlist.getItemCount() - 1));
        save_pt.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    savePointDataSet(dataset);
                }
            });

        ipfit.setActionCommand(filename + "%ipfit : " + (datasetlist.getItemCount() - 1));
        ipfit.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    // Fits with the combo box settings at the moment of the click, not those in
                    // place when the menu was built.
                    fitThread(dataset);
                }
            });

        getkappa.setActionCommand(filename + "%getkappa : " + (datasetlist.getItemCount() - 1));
        getkappa.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    computeCurvatureExtrema(dataset);
                }
            });

        datacenter.setActionCommand(filename + "%datacenter : " + (datasetlist.getItemCount() - 1));
        datacenter.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    centerData(dataset);
                }
            });

        level.setActionCommand(filename + "%level : " + (datasetlist.getItemCount() - 1));
        level.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    getLevelSets(dataset);
                }
            });

        rotateIPs.setActionCommand(filename + "%rotateIPs : " + (datasetlist.getItemCount() - 1));
        rotateIPs.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    rotateImplicitPolynomials(dataset);
                }
            });

        truncateIPs.setActionCommand(filename + "%truncateIPs : " + (datasetlist.getItemCount() - 1));
        truncateIPs.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    truncateImplicitPolynomials(dataset);
                }
            });

        clearIP.setActionCommand(filename + "%clearIP : " + (datasetlist.getItemCount() - 1));
        clearIP.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int dataset = processActionCommandString(e.getActionCommand());
                    // Removes the dataset's fits through Curve2D and redraws without changing the
                    // bounds.
                    drawscr.clearIP(dataset);
                }
            });
    }

    //Help functions for processing case statements
    public int processActionCommandString(String MenuString)
    {
        String temp = new String();
        // Takes the text two characters after the first colon, skipping the colon and its
        // following space: in data.pt%select : 3 that text is 3, which parses to 3. A command
        // without a colon gives indexOf -1, so the substring starts at 1 and parsing throws
        // NumberFormatException.
        temp = MenuString.substring((MenuString.indexOf(":") + 2));

        return Integer.parseInt(temp);
    }

    // File I/O Functions

    /** load2D
     *  This function loads 2D list data from an input stream.
     */
    public Curve2D load2D(String directory, String filename) throws IOException
    {
        // Opens the file and picks a reader by name: a name containing .m is read as a
        // MATLAB-style matrix stream, any other as a text point file whose first line must be one
        // of four known headers.
        FileInputStream fis = new FileInputStream(directory + filename);
        DataInputStream in = new DataInputStream(fis);

        if(filename.indexOf(".m") != -1)
        {
            // Every identifier in the stream is visited; Matrix values whose name contains norm
            // become normals from columns 0 and 1, other Matrix values become points, and
            // non-Matrix values are only printed.
            MatrixStream matlabCalibrationMatrices = new MatrixStream();
            String varNames[] = null;
            Object varValues[] = null;

            try
            {
                matlabCalibrationMatrices.matlabCompatibleRead(in);
                varNames = matlabCalibrationMatrices.getAllIdentifiers();
                varValues = matlabCalibrationMatrices.getAllDataObjects();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Curve2D data = new Curve2D();
            for(int i = 0; i < varNames.length;i++)
            {
                System.out.println(varNames[i] + " = [" + varValues[i] + "]");

                if(varValues[i] instanceof Matrix)
                {
                    Matrix tmpMatrix = (Matrix)varValues[i];

                    if(varNames[i].indexOf("norm") != -1)
                    {
                        for(int j = 0; j < tmpMatrix.getRows(); j++)
                        {
                            Vector2d newNorm = new Vector2d(tmpMatrix.data[j][0],tmpMatrix.data[j][1]);
                            data.addNormal(newNorm);
                        }
                    }
                    else
                    {
                        for(int j = 0; j < tmpMatrix.getRows(); j++)
                        {
                            Point2d newPt = new Point2d(tmpMatrix.data[j][0],tmpMatrix.data[j][1]);
                            // Each point is divided by 10^9 before it is stored, so a row (2e9,
                            // 5e8) becomes (2.0, 0.5); normals are not scaled.
                            newPt.scale(1.0/(Math.pow(10,9)));
                            data.addPoint(newPt);
                        }
                        System.out.println("Added " + tmpMatrix.getRows() + " 2d points.");
                    }
                }
            }
            return data;
        }
        else
        {
            // readLine consumes the header so read2DPointFile starts at the point count.
            String FileID = new String(in.readLine());

            // The header must equal one of these four strings exactly, including case and spacing;
            // any other first line rejects the file.
            if(!"Java Point File ver. 1.0".equals(FileID) && !"Java Constraint Point File ver. 1.0".equals(FileID) &&
                !"Java Soft Constraint Point File ver. 1.0".equals(FileID) && !"# ShaRP Point File ver. 1.0".equals(FileID)) //Check File ID
                throw new IOException("Unknown file format");

            return read2DPointFile(in);
        }
    }

    /** read2DPointFile Method
     *  This functions reads an ASCII file of a .pt Point data file.
     */
    public final Curve2D read2DPointFile(DataInputStream in) throws IOException
    {
        // Reads the point count N, then lines until N point lines have been read. Lines starting
        // with a semicolon are skipped and lines starting with % give a normal; both undo the loop
        // increment, so only point lines count toward N.
        int i = 0, iNum = 0, jNum = 0;
        Curve2D data = new Curve2D();
        Point2d[] points2D = new Point2d[0];
        Vector2d[] normals2D = new Vector2d[0];

        // The count line must be a bare integer, or Integer.parseInt throws NumberFormatException;
        // zero or negative counts are rejected below.
        int iPointsQty = Integer.parseInt(in.readLine());  //Read number of points in file

        System.out.println("2D Point file detected reading " + iPointsQty + " points.");

        if (iPointsQty <= 0)                             //No points specified!?
            throw new IOException("Wrong number of points");

        // Both arrays are sized by the count N, and normals fill theirs by a separate counter.
        points2D = new Point2d[iPointsQty];                //Allocate arrays for reading.
        normals2D = new Vector2d[iPointsQty];

        for (i=0;i<iPointsQty;i++)
        {
            points2D[i] = new Point2d();
            normals2D[i] = new Vector2d();
        }

        for (i=0;i<iPointsQty;i++)
        {
            String s = in.readLine();
            // Worked case with N = 2: the lines ; note, 0.5 1.0, %0 1 and 2 3 give points (0.5,
            // 1.0) and (2, 3) and one normal (0, 1), and the loop ends after the second point
            // line.
            if (s.startsWith(";"))                 //Skip Comments
                i--;
            else if (s.startsWith("%"))            //2D point normal detected-- readin 2D normals
            {
                i--;
                String ss = s.substring(1);
                // Tokens split on single spaces only, so tab-separated values stay in one token
                // and fail to parse.
                StringTokenizer tokens = new StringTokenizer(ss," ");
                // Normals are parsed as float and widened, while points below are parsed as
                // double, so normals keep only float precision.
                normals2D[jNum].x = Float.valueOf(tokens.nextToken()).floatValue();
                normals2D[jNum].y = Float.valueOf(tokens.nextToken()).floatValue();
                data.addNormal(normals2D[jNum]);
                jNum++;
            }
            else                                  //2D Point detected-- read in 2D point
            {
                StringTokenizer tokens = new StringTokenizer(s," ");
                points2D[iNum].x = Double.valueOf(tokens.nextToken());
                points2D[iNum].y = Double.valueOf(tokens.nextToken());
                data.addPoint(points2D[iNum]);
                iNum++;
            }
        }

        // iNum equals the count here whenever the loop finishes, because only point lines advance
        // it; jNum reports how many % lines were met.
        System.out.println("Read " + iNum + " points out of " + iPointsQty + " specified points and " + jNum + " point normals.");

        return data;
    }

    //---------------------------------------------------//
    //main() method
    //---------------------------------------------------//
    /** main
     * This function is used to test the rest of the methods within this file.
     */
    static public void main(String args[])
    {
        //Create and show the frame
        Fit2DApplet app = new Fit2DApplet();
    }

    //---------------------------------------------------//
    //                        Inner Classes              //
    //---------------------------------------------------//
    /*------------------------------------------------------------------
     *  Class Fit2DThread
     *  This class is used to allow the fitting routines to use a
     *  thread enviroment for execution.
     ------------------------------------------------------------------*/
    class Fit2DThread extends Thread
    {
        /**
         * Curve whose points, normals and constrained data feed the fit, and which receives the
         * fitted polynomial.
         */
        Curve2D fitcurve;            //Input data
        /**
         * Shadows the frame's field of the same name; set from the constructor argument.
         */
        DrawScreen drawscr;          //Display for fit
        /**
         * Rebuilt at the start of run and fit; the dialog handlers in run reach it later through
         * this field.
         */
        PolynomialFit polyfit;
        /**
         * Degree from the caller, 1 to 16 when it comes from the combo box.
         */
        int degree;                  //Specifies fit degree
        /**
         * Index into fit_types; only 0 to 15 reach a method case.
         */
        int fit_type;                //Specifies fit type

        //---------------------------------------------------//
        //Constructor for thread
        //---------------------------------------------------//
        /** Fit2DThread Constructor
         *  This sets up the thread for execution.
         */
        public Fit2DThread(int type, DrawScreen drw, Curve2D data, int newdegree)
        {
            // Only stores its inputs; no matrices are built until run or fit.
            fit_type = type;
            drawscr = drw;
            fitcurve = data;
            degree = newdegree;
        }

        public void init()
        {
        }

        /** displayZeros
         *  This function displays and sets the data for an implicit polynomial.
         */
        public synchronized void displayZeros(ImplicitPolynomial2D IP)
        {
            // Appends a non-null fit to the curve, computes its zeros over the data bounds padded
            // by 5 percent per side, colours its first level set green, then refits and redraws
            // the view. Synchronized on this job, as run is.
            double tolerance = 0.0;
            boolean optVerbose = false;

            if (IP != null)
            {
                if(optVerbose)
                {
                    System.out.println("Fit complete.");
                    System.out.println(IP);
                }

                fitcurve.addImplicitPolynomial2D(IP);
                // As elsewhere, min and max are DrawScreen's own points, so padding them shifts
                // the view only until findMax and findMin run below. Example: min (-1,-1) and max
                // (3,1) give range (4,2) and padded bounds (-1.2,-1.1) to (3.2,1.1).
                Point2d min = drawscr.getMin();
                Point2d max = drawscr.getMax();
                Point2d range = new Point2d(max);
                range.sub(min);

                double range_x = Math.abs(range.x);
                double range_y = Math.abs(range.y);
                double margin = 0.05;
                min.x -= (margin * range.x);
                max.x += (margin * range.x);
                min.y -= (margin * range.y);
                max.y += (margin * range.y);
                System.out.println("MinXY = " + min + " MaxXY = " + max);

                Point2d dim = drawscr.getDimension();

                // The component size divided by three goes to computeZeros; 300 by 450 gives (100,
                // 150).
                dim.x /= 3.0;
                dim.y /= 3.0;
                IP.computeZeros(min, max, dim, tolerance);
                IP.setColor(0, Color.green);
                drawscr.findMax();
                drawscr.findMin();
                drawscr.update();
            }
            else //Detect error in fitting process
                System.out.println("Fit not successfully completed.");
        }

        //---------------------------------------------------//
        // Run Method
        // This method overrides the Thread class method
        // and is the functionality of the class.
        //---------------------------------------------------//
        public synchronized void run()
        {
            // Builds matrices from the curve, adds any location and gradient constraints to the
            // implicit fitter, then fits by fit_type. Types 0 to 3, 14 and 15 fit at once; types 4
            // to 13 first show a dialog and fit in its yes handler, reusing the matrices built
            // here.
            Vector paramv = new Vector();
            polyfit = new PolynomialFit();

            ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();

            Vector points = fitcurve.getPoints();
            // Row i of pData holds the x and y of point i; nData has one row per normal, sized
            // independently of the point count.
            Matrix pData = new Matrix(points.size(),2);

            for(int i = 0; i < points.size(); i++)
            {
                Point2d pt = (Point2d)points.elementAt(i);
                pData.data[i][0] = pt.x;
                pData.data[i][1] = pt.y;
            }

            Vector normals = fitcurve.getNormals();
            Matrix nData = new Matrix(normals.size(),2);

            for(int i = 0; i < normals.size(); i++)
            {
                Vector2d norm = (Vector2d)normals.elementAt(i);
                nData.data[i][0] = norm.x;
                nData.data[i][1] = norm.y;
            }

            //Check to see if there is any constraint match necessary
            Vector constraintPoints = fitcurve.getConstrainedPoints();
            Matrix cpData = null;
            Matrix cpDataValues = null;
            Matrix cpnData = null;
            Matrix cnData = null;

            // A null list means the curve has no constraints, and the fitter is then given none.
            if(constraintPoints != null) //Make sure the user is attempting to add constraints
            {
                // Normals are read in step with the points by index, so the constrained-normal
                // list needs at least as many entries as there are constrained points.
                Vector constraintNormals = fitcurve.getConstrainedNormals();

                cpData = new Matrix(constraintPoints.size(),2);
                cpDataValues = new Matrix(constraintPoints.size(),1);

                int constrainedNormalIndices[] = new int[constraintPoints.size()];
                int numconstrainedNormals = 0;

                for(int i = 0; i < constraintPoints.size(); i++)
                {
                    Point2d pt = (Point2d)constraintPoints.elementAt(i);
                    Vector2d norm = (Vector2d)constraintNormals.elementAt(i);

                    cpData.data[i][0] = pt.x;
                    cpData.data[i][1] = pt.y;
                    // Each constraint point is paired with target value 0.0, one row per point in
                    // cpDataValues.
                    cpDataValues.data[i][0] = 0.0;

                    // A normal is used only when both components are nonzero: (0.6, 0.8)
                    // qualifies, while (0, 1) and (0, 0) do not, and those points keep only their
                    // location constraint.
                    if(norm.x != 0 && norm.y != 0) //Detect neccessity for gradient fit
                    {
                        constrainedNormalIndices[i] = i;
                        numconstrainedNormals++;
                    }
                    else
                    {
                        constrainedNormalIndices[i] = -1;
                    }
                }

                IPFitter.addLocationConstraint(cpData, cpDataValues);

                // The first pass recorded qualifying indices, so these matrices get exactly one
                // row per qualifying normal. Example: normals (0.6,0.8), (0,1), (1,1) give indices
                // 0, -1, 2 and two rows taken from points 0 and 2.
                cnData = new Matrix(numconstrainedNormals,2);
                cpnData = new Matrix(numconstrainedNormals,2);

                int idx = 0;

                for(int i = 0; i < constrainedNormalIndices.length; i++) //Fill out addGradientConstraint
                    if(constrainedNormalIndices[i] >= 0)
                    {
                        Point2d pt = (Point2d)constraintPoints.elementAt(i);
                        Vector2d norm = (Vector2d)constraintNormals.elementAt(i);

                        cpnData.data[idx][0] = pt.x;
                        cpnData.data[idx][1] = pt.y;
                        cnData.data[idx][0] = norm.x;
                        cnData.data[idx][1] = norm.y;
                        idx++;
                    }

                // With no qualifying normals the gradient constraint is skipped rather than
                // passing empty matrices.
                if(cnData.getRows() > 0) IPFitter.addGradientConstraint(cpnData, cnData);
            }

            ImplicitPolynomial2D IP;

            //Application Specific Methods Here!
            switch (fit_type)
            {
                    //     "Least Squares",
                case 0:
                    // Case numbers follow the fit_types array; this case fits the point matrix
                    // alone and wraps the fitter's result in an ImplicitPolynomial2D.
                    IP = new ImplicitPolynomial2D(IPFitter.eigenvalueFit(pData,degree));
                    displayZeros(IP);
                    break;

                    //   "Explicit Y=f(X)",
                case 1:
                    // Explicit fits take the curve itself rather than the matrices built above;
                    // case 1 passes true and case 2 false.
                    IP = polyfit.Explicit_Fit(fitcurve,degree,true);
                    displayZeros(IP);
                    break;

                    //   "Explicit X=f(Y)",
                case 2:
                    IP = polyfit.Explicit_Fit(fitcurve,degree,false);
                    displayZeros(IP);
                    break;

                    //    "Gradient-1",
                case 3:
                    // Gradient-1 fits use both the point and normal matrices.
                    IP = new ImplicitPolynomial2D(IPFitter.gradientOneFit(pData,nData,degree));
                    displayZeros(IP);
                    break;

                    //   "Weighted Gradient-1",
                case 4:
                    // paramv is new for each run, so each dialog holds only its own fields; the
                    // names given here are the keys read back in yes.
                    paramv.addElement(new Parameter("Gradient Weight :", "0.5"));
                    final ParamDialog d = new ParamDialog("Gradient 1 2D Weighted Fit Implicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                // Runs when the user confirms; the weight text is parsed here, so
                                // non-numeric input throws inside the handler and no fit is added.
                                double gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                                ImplicitPolynomial2D newIP = new ImplicitPolynomial2D(IPFitter.gradientOneWeightedFit(pData, nData, gradw, degree));
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d.display();
                    break;

                    //   "Weighted Gradient 1 with Ridge",
                case 5:
                    // Two fields, a gradient weight of 0.5 and a ridge parameter of 0.0001 by
                    // default, both passed to PolynomialFit along with the curve.
                    paramv.addElement(new Parameter("Gradient Weight :", "0.5"));
                    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.0001"));
                    final ParamDialog d0 = new ParamDialog("Gradient 1 2D Ridge Regression Weighted Fit Implicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d0.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d0.getParameter("Gradient Weight :"));
                                double rrparam = Double.parseDouble(d0.getParameter("Ridge Regression Parameter :"));
                                ImplicitPolynomial2D newIP = polyfit.Gradient1_Weighted_Fit(fitcurve, degree, gradw, rrparam);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d0.display();
                    break;

                    //                                               "Explicit G1 X=f(Y)",
                case 6:
                    // Cases 6 and 7 differ only in the boolean passed to
                    // ExplicitGradient1_Weighted_Fit: true here, false in case 7.
                    paramv.addElement(new Parameter("Gradient Weight :", "1.0"));
                    final ParamDialog d3 = new ParamDialog("Gradient 1 2D Weighted Fit Explicit x=f(y) Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d3.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d3.getParameter("Gradient Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitGradient1_Weighted_Fit(fitcurve, degree, gradw, true);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d3.display();
                    break;

                    //  "Explicit G1 Y=f(X)",
                case 7:
                    paramv.addElement(new Parameter("Gradient Weight :", "1.0"));
                    final ParamDialog d4 = new ParamDialog("Gradient 1 Weighted Fit Explicit y=f(x) Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d4.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d4.getParameter("Gradient Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitGradient1_Weighted_Fit(fitcurve, degree, gradw, false);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d4.display();
                    break;

                    //   "Explicit & Angle X=f(Y)",
                case 8:
                    // Cases 8 and 9 share the angle weight default of 5.0 and differ only in the
                    // final boolean.
                    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
                    final ParamDialog d5 = new ParamDialog("Angle Weighted x=f(y) Fit Explicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d5.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double anglew = Double.parseDouble(d5.getParameter("Angle Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitAngle_Fit(fitcurve, degree, anglew, true);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d5.display();
                    break;

                    //   "Explicit & Angle Y=f(X)",
                case 9:
                    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
                    final ParamDialog d6 = new ParamDialog("Angle Weighted y=f(x) Fit Explicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d6.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double anglew = Double.parseDouble(d6.getParameter("Angle Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitAngle_Fit(fitcurve, degree, anglew, false);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d6.display();
                    break;

                    //    "Explicit G1 & Angle X=f(Y)",
                case 10:
                    // Cases 10 and 11 ask for both weights, with defaults 0.05 and 0.01, and
                    // differ only in the final boolean.
                    paramv.addElement(new Parameter("Gradient Weight :", "0.05"));
                    paramv.addElement(new Parameter("Angle Weight :", "0.01"));
                    final ParamDialog d7 = new ParamDialog("Gradient 1 & Angle Weighted x=f(y) Fit Explicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d7.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d7.getParameter("Gradient Weight :"));
                                double anglew = Double.parseDouble(d7.getParameter("Angle Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitGradient1Angle_Fit(fitcurve, degree, gradw, anglew, true);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d7.display();
                    break;

                    //   "Explicit G1 & Angle Y=f(X)",
                case 11:
                    paramv.addElement(new Parameter("Gradient Weight :", "0.05"));
                    paramv.addElement(new Parameter("Angle Weight :", "0.01"));
                    final ParamDialog d8 = new ParamDialog("Gradient 1 & Angle Weighted y=f(x) Fit Explicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d8.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d8.getParameter("Gradient Weight :"));
                                double anglew = Double.parseDouble(d8.getParameter("Angle Weight :"));
                                ImplicitPolynomial2D newIP = polyfit.ExplicitGradient1Angle_Fit(fitcurve, degree, gradw, anglew, false);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d8.display();
                    break;

                    //    "Weighted Angle Fit","Implicit Polynomial"
                case 12:
                    paramv.addElement(new Parameter("Angle Weight :", "0.64"));
                    final ParamDialog d9 = new ParamDialog("Angle Weighted y=f(x) Fit Implicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d9.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double anglew = Double.parseDouble(d9.getParameter("Angle Weight :"));
                                // The fourth argument is fixed at 0.0 here and in fit; only the
                                // angle weight comes from the dialog.
                                ImplicitPolynomial2D newIP = polyfit.Angle_Weighted_Fit(fitcurve, degree, anglew, 0.0);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d9.display();
                    break;

                    //  "Symmetric Basis Gradient 1 Fit",
                case 13:
                    paramv.addElement(new Parameter("Gradient Weight :", "1.0"));
                    final ParamDialog d10 = new ParamDialog("Symmetric Basis Gradient 1 Weighted Fit Implicit Polynomial"
                        , paramv, "Go!", null, "Cancel", 2);
                    d10.addAnswerListener(new AnswerListener()
                        {
                            public void yes(AnswerEvent e)
                            {
                                double gradw = Double.parseDouble(d10.getParameter("Gradient Weight :"));
                                // The symmetric basis fit passes false as its last argument and
                                // the gradient weight from the dialog.
                                ImplicitPolynomial2D newIP = polyfit.Symmetric2DGradient1_Fit(fitcurve, degree, gradw, false);
                                displayZeros(newIP);
                            }
                            public void no(AnswerEvent e)
                            {
                            }
                            public void cancel(AnswerEvent e)
                            {
                                System.out.println("Cancel");
                            }
                        });
                    d10.display();
                    break;
               case 14:
                    // Ellipse and hyperbola fits ignore degree and normals and use the point
                    // matrix only.
                    IP = new ImplicitPolynomial2D(IPFitter.fitEllipse(pData));
                    displayZeros(IP);
                    break;
		case 15:
                    IP = new ImplicitPolynomial2D(IPFitter.fitHyperbola(pData));
                    displayZeros(IP);
                    break;

                default:
                    // Reached only for a type outside 0 to 15, which the combo box cannot produce.
                    System.out.println("Error! fit type " + fit_type + " does not exist! This should never execute!");
                    break;
            }
        }


        /** fit
         *  Runs the selected fit type without the interactive dialogs.
         */
        public void fit(Vector paramv)
        {
            // Same matrix setup and method table as run, but without dialogs: values that run
            // would ask for are read by name from paramv instead.
            double gradw = 0.0;
            double anglew = 0.0;
            double rrparam = 0.0;
            polyfit = new PolynomialFit();
            ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();
            Vector points = fitcurve.getPoints();
            Matrix pData = new Matrix(points.size(),2);

            for(int i = 0; i < points.size(); i++)
            {
                Point2d pt = (Point2d)points.elementAt(i);
                pData.data[i][0] = pt.x;
                pData.data[i][1] = pt.y;
            }

            Vector normals = fitcurve.getNormals();
            Matrix nData = new Matrix(normals.size(),2);

            for(int i = 0; i < normals.size(); i++)
            {
                Vector2d norm = (Vector2d)normals.elementAt(i);
                nData.data[i][0] = norm.x;
                nData.data[i][1] = norm.y;
            }

            //Check to see if there is any constraint match necessary
            Vector constraintPoints = fitcurve.getConstrainedPoints();
            Matrix cpData = null;
            Matrix cpDataValues = null;
            Matrix cnData = null;

            // Location constraints are added as in run, each point paired with target value 0.0.
            if(constraintPoints != null) //Make sure the user is attempting to add constraints
            {
                cpData = new Matrix(constraintPoints.size(),2);
                cpDataValues = new Matrix(constraintPoints.size(),1);

                for(int i = 0; i < constraintPoints.size(); i++)
                {
                    Point2d pt = (Point2d)constraintPoints.elementAt(i);
                    cpData.data[i][0] = pt.x;
                    cpData.data[i][1] = pt.y;
                    cpDataValues.data[i][0] = 0.0;
                }

                IPFitter.addLocationConstraint(cpData, cpDataValues);

                Vector constraintNormals = fitcurve.getConstrainedNormals();
                cnData = new Matrix(constraintNormals.size(),2);

                for(int i = 0; i < constraintNormals.size(); i++)
                {
                    Vector2d norm = (Vector2d)constraintNormals.elementAt(i);

                    if(norm.x != 0 && norm.y != 0) //Detect neccessity for gradient fit
                    {
                        cnData.data[i][0] = norm.x;
                        cnData.data[i][1] = norm.y;
                    }
                }
            }

            // Never displayed; it only wraps paramv so the cases below can read values by name, so
            // paramv must name every value the chosen case reads.
            final ParamDialog d = new ParamDialog("", paramv, "Go!", null, "Cancel", 2);

            ImplicitPolynomial2D IP;

            //Application Specific Methods Here!
            switch (fit_type)
            {
                    //     "Least Squares",
                case 0:
                    IP = (ImplicitPolynomial2D) IPFitter.eigenvalueFit(pData,degree);
                    displayZeros(IP);
                    break;

                    //   "Explicit Y=f(X)",
                case 1:
                    IP = polyfit.Explicit_Fit(fitcurve,degree,true);
                    displayZeros(IP);
                    break;

                    //   "Explicit X=f(Y)",
                case 2:
                    IP = polyfit.Explicit_Fit(fitcurve,degree,false);
                    displayZeros(IP);
                    break;

                    //    "Gradient-1",
                case 3:
                    IP = new ImplicitPolynomial2D(IPFitter.gradientOneFit(pData,nData,degree));
                    displayZeros(IP);
                    break;

                    //   "Weighted Gradient-1",
                case 4:
                    // Values go through Double.parseDouble, so non-numeric text ends this fit with
                    // an exception before any result is added.
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    IP = new ImplicitPolynomial2D(IPFitter.gradientOneWeightedFit(pData,nData,gradw,degree));
                    displayZeros(IP);
                    break;

                    //   "Weighted Gradient 1 with Ridge",
                case 5:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    rrparam = Double.parseDouble(d.getParameter("Ridge Regression Parameter :"));
                    IP = polyfit.Gradient1_Weighted_Fit(fitcurve, degree, gradw, rrparam);
                    displayZeros(IP);
                    break;

                    //                                               "Explicit G1 X=f(Y)",
                case 6:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    IP = polyfit.ExplicitGradient1_Weighted_Fit(fitcurve, degree, gradw, true);
                    displayZeros(IP);
                    break;

                    //  "Explicit G1 Y=f(X)",
                case 7:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    IP = polyfit.ExplicitGradient1_Weighted_Fit(fitcurve, degree, gradw, false);
                    displayZeros(IP);
                    break;

                    //   "Explicit & Angle X=f(Y)",
                case 8:
                    anglew = Double.parseDouble(d.getParameter("Angle Weight :"));
                    IP = polyfit.ExplicitAngle_Fit(fitcurve, degree, anglew, true);
                    displayZeros(IP);
                    break;

                    //   "Explicit & Angle Y=f(X)",
                case 9:
                    anglew = Double.parseDouble(d.getParameter("Angle Weight :"));
                    IP = polyfit.ExplicitAngle_Fit(fitcurve, degree, anglew, false);
                    displayZeros(IP);
                    break;

                    //    "Explicit G1 & Angle X=f(Y)",
                case 10:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    anglew = Double.parseDouble(d.getParameter("Angle Weight :"));
                    IP = polyfit.ExplicitGradient1Angle_Fit(fitcurve, degree, gradw, anglew, true);
                    displayZeros(IP);
                    break;

                    //   "Explicit G1 & Angle Y=f(X)",
                case 11:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    anglew = Double.parseDouble(d.getParameter("Angle Weight :"));
                    IP = polyfit.ExplicitGradient1Angle_Fit(fitcurve, degree, gradw, anglew, false);
                    displayZeros(IP);
                    break;

                    //   "Angle Fit",
                case 12:
                    anglew = Double.parseDouble(d.getParameter("Angle Weight :"));
                    IP = polyfit.Angle_Weighted_Fit(fitcurve, degree, anglew, 0.0);
                    displayZeros(IP);
                    break;

                    //  "Symmetric Basis Gradient 1 Fit",
                case 13:
                    gradw = Double.parseDouble(d.getParameter("Gradient Weight :"));
                    ImplicitPolynomialFit ipFitter = new ImplicitPolynomialFit();

                    // The 6 by 6 matrix is symmetric: entries (3,5) and (5,3) are both -2.0, (4,4)
                    // is 1.0, and the others keep the values Matrix starts with.
                    Matrix quadraticConstraints = new Matrix(6,6);

                    quadraticConstraints.data[4][4] = 1.0;
                    quadraticConstraints.data[3][5] = -2.0;
                    quadraticConstraints.data[5][3] = -2.0;

                    ipFitter.eigenvalueFitWithQuadraticCoefficientConstraintMatrix(pData, nData, quadraticConstraints, gradw, degree);
                    break;
                case 14:
                    IP = new ImplicitPolynomial2D(IPFitter.fitEllipse(pData));
                    displayZeros(IP);
                    break;
		case 15:
                    IP = new ImplicitPolynomial2D(IPFitter.fitHyperbola(pData));
                    displayZeros(IP);
                    break;
                default:
                    System.out.println("Error! fit type " + fit_type + " does not exist! This should never execute!");
                    break;
            }
        }

    }
    //---------------------------------------------------//
    // DrawScreen class
    // This class incorporates the double bufferred screen
    // for drawing the data points, etc.
    //---------------------------------------------------//
    class DrawScreen extends JComponent implements ActionListener
    {
        //---------------------------------------------------//
        //Class Variables
        //---------------------------------------------------//
        Graphics drawimmediate = null;
        /**
         * Back buffer sized to the component; update draws everything here first and then copies
         * it to the screen with one drawImage.
         */
        Image offscreen = null;
        /**
         * Size the buffer was built for; null until the first update, and both pixel mappings and
         * rescaling depend on it.
         */
        Dimension offscreensize = null;
        Graphics offgraphics;

        /**
         * Curves in dataset order; index i matches the i-th Datasets submenu and the index in its
         * action commands.
         */
        Vector curvelist = new Vector();
        /**
         * Index of the curve that mouse input edits.
         */
        int selectedset = 0;
        /**
         * Pixels per data unit on each axis, set when the buffer is built or the view is
         * renormalized.
         */
        Point2d scale = new Point2d();            //scaling Factor var
        Point2d min = new Point2d(-1,-1);         //default min for drawing
        Point2d max = new Point2d(+1,+1);         //default max for drawing
        /**
         * Data extent used for scaling and margins; the rectangular adjustment may widen one axis
         * beyond max minus min.
         */
        Point2d range = new Point2d();            //Variable to store range

        boolean normalsOn = false;
        boolean rectangularGrid = true;
        /**
         * Fraction of the range left blank on each side: the view spans range times 1.6, and min
         * sits margin times range in from the left and bottom edges.
         */
        double margin = 0.3;
        /**
         * Pick radius in pixels for spline handles and points, and also the drawn control-point
         * radius.
         */
        int controlPointRadius = 3;
        /**
         * Which spline part the current drag moves; set on press and read on each drag event.
         */
        boolean handleSelected = false;
        boolean pointSelected = false;
        FunctionStroke2D fs;

        PopupMenu popup;
        /**
         * Set from the popup check boxes; they decide whether clicks in point mode add plain
         * points, constraint points or constraint normals.
         */
        boolean constrainPoints_flag = false;
        boolean constrainNormals_flag = false;

        /** setFs
         *  Sets the function stroke that is updated on mouse release.
         */
        public void setFs(FunctionStroke2D stroke)
        {
            fs = stroke;
        }
        /** DrawScreen Constructor
         *  This Constructor sets up the display area for the screen.
         */
        public DrawScreen(FunctionStroke2D stroke)
        {
            // Enables raw mouse and motion events so the process methods below receive them
            // without listeners, and builds a popup with two check boxes that drive the constraint
            // flags.
            fs = stroke;
            //Set GUI events
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            // Only the first two labels become popup items here.
            String[] labels = {"Add Location Constraints", "Add Normal Constraints", "AddGauss", "RmPoint"};
            String[] commands = {"addLocationConstraints", "addNormalConstraints", "addGauss", "rmPoint"};

            popup = new PopupMenu();
            CheckboxMenuItem hardConstraintPoint_onoff;
            popup.add(hardConstraintPoint_onoff = new CheckboxMenuItem(labels[0]));
            CheckboxMenuItem hardConstraintPointNormal_onoff;
            popup.add(hardConstraintPointNormal_onoff = new CheckboxMenuItem(labels[1]));

            hardConstraintPoint_onoff.addItemListener(new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (e.getStateChange() == ItemEvent.SELECTED)
                            constrainPoints_flag = true;
                        if (e.getStateChange() == ItemEvent.DESELECTED)
                            constrainPoints_flag = false;
                    }
                });
            hardConstraintPointNormal_onoff.addItemListener(new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (e.getStateChange() == ItemEvent.SELECTED)
                            constrainNormals_flag = true;
                        if (e.getStateChange() == ItemEvent.DESELECTED)
                            constrainNormals_flag = false;
                    }
                });
            // An AWT PopupMenu must be added to a component before show can place it over that
            // component.
            add(popup);
        }

        /**
         * Only records the index; nothing is redrawn.
         */
        public void setSelectedDataSet(int dataset)
        {
            selectedset = dataset;
        }

        /**
         * Redraws at once so the toggle shows without further input.
         */
        public void showNormals(boolean onoff_flag)
        {
            normalsOn = onoff_flag;
            update();
        }

        /**
         * Copies the set's points into a matrix, one row of x and y per point, plus a normals
         * matrix when normals exist; a set with no points writes nothing.
         */
        public void savePointDataSet(int setnum, int transformed, FileOutputStream fos, String delim) throws IOException
        {
            Curve2D tmpcurve = (Curve2D)curvelist.elementAt(setnum);
            Vector points = tmpcurve.getPoints();
            Vector normals = tmpcurve.getNormals();

            if (points.size() > 0)
            {
                Point2d[] pts = new Point2d[points.size()];
                points.copyInto(pts);
                Vector2d[] nrmls = new Vector2d[normals.size()];
                normals.copyInto(nrmls);
                Vector matrices = new Vector();
                Vector identifiers = new Vector();
                Matrix pointData = new Matrix(pts.length,2);

                for (int j=0;j<pts.length;j++)
                {
                    pointData.data[j][0] = pts[j].x;
                    pointData.data[j][1] = pts[j].y;
                }

                identifiers.addElement(new String("points2d"));
                matrices.addElement(pointData);

                if(nrmls.length > 0)
                {
                    Matrix normalData = new Matrix(nrmls.length,2);

                    for (int j = 0;j < nrmls.length;j++)
                    {
                        normalData.data[j][0] = nrmls[j].x;
                        normalData.data[j][1] = nrmls[j].y;
                    }

                    identifiers.addElement(new String("normals2d"));
                    matrices.addElement(normalData);
                }

                MatrixStream maxOut = new MatrixStream(identifiers,matrices);
                // Writes the point matrix "points2d", plus "normals2d" if the set has normals.
                maxOut.setType(MatrixStream.MATLAB_SCRIPT_FILE);
                maxOut.writeStream(fos);
            }
        }

        /**
         * Handles mouse input on the selected curve. A popup trigger opens the constraint menu
         * outside spline mode; a left press adds a point, constraint point or constraint normal in
         * point mode, approximation type 1, or picks or creates a spline point in spline mode.
         * Left releases update the function stroke.
         */
        public void processMouseEvent(MouseEvent e)
        {
            // Looked up first for every mouse event, so selectedset must be a valid index whenever
            // the component receives mouse input.
            Curve2D editedcurve = (Curve2D)curvelist.elementAt(selectedset);

            if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                if (e.isPopupTrigger())
                {
                    if(!editedcurve.getApproximationType(2))
                    {
                        popup.show(this, e.getX(),e.getY());
                        e.consume();
                    }
                }
                else if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
                {
                    // Converts the pixel pick radius to data units: with scale.x at 125 pixels per
                    // unit, 3 pixels give 0.024.
                    double epsilon = (double)controlPointRadius/scale.x;
                    Point2d newpt = translatePixelToGrid(e.getX(),e.getY());
                    int approximationType = editedcurve.getApproximationType();
                    if (approximationType == 1)           //Point entry
                    {
                        // Neither flag set: plain point, marked yellow. Location flag alone:
                        // constraint point, marked red. Normal flag set: only a constraint normal
                        // is added, with the click position as its value, whatever the location
                        // flag says.
                        if(constrainPoints_flag == false && constrainNormals_flag == false)
                        {
                            editedcurve.addPoint(newpt);
                            drawimmediate.setColor(Color.yellow);
                        }
                        else
                        {
                            drawimmediate.setColor(Color.red);

                            if(constrainPoints_flag == true && constrainNormals_flag == false)
                                editedcurve.addConstraintPoint(newpt);

                            if(constrainNormals_flag == true)
                                editedcurve.addConstraintNormal(newpt);
                        }
                        // Drawn straight to the screen, not the buffer, so the mark lasts only
                        // until the next full update.
                        drawimmediate.drawOval(e.getX(),e.getY(),PTRADIUS,PTRADIUS);
                        drawimmediate.setColor(Color.yellow);
                        showCrosshair(e.getX(),e.getY(),newpt);
                    }
                    else if (editedcurve.getApproximationType(2))     //Spline editing
                    {
                        Vector splineVec = ((Curve2D)(curvelist.elementAt(selectedset))).getSplines();
                        if (splineVec.size() == 0)
                            ((Curve2D)(curvelist.elementAt(selectedset))).addSpline2D(new Spline2D());

                        Spline2D editedSpline = (Spline2D)splineVec.elementAt(0);

                        // Handles win over points when both lie within epsilon; a click near
                        // neither adds a point whose handle starts at the same spot and selects
                        // the handle, so an immediate drag pulls the handle out.
                        if (editedSpline.selectHandle( newpt, epsilon ) >= 0)
                        {
                            pointSelected = false;
                            handleSelected = true;
                        }
                        else if (editedSpline.selectPoint( newpt, epsilon ) >= 0)
                        {
                            handleSelected = false;
                            pointSelected = true;
                        }
                        else
                        {
                            editedSpline.addPointHandlePair( newpt, new Point2d(newpt) );
                            pointSelected = false;
                            handleSelected = true;
                        }

                        this.update();
                    }
                }
            }
            // Releases are the only event id not forwarded to super, and the stroke update runs
            // only for the left button when a stroke is set.
            if (e.getID() == MouseEvent.MOUSE_RELEASED)
            {
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 && fs != null)
                {
                    fs.update();
                }
            }
            else super.processMouseEvent(e);
        }

        //---------------------------------------------------//
        // processMouseMotionEvent
        // This method allows the window handler to process events
        // of the mouse motion type (ie- mouse drags).
        //---------------------------------------------------//
        public void processMouseMotionEvent(MouseEvent e)
        {
            // During a drag in point mode each motion event appends a point, so a stroke becomes a
            // dense trail of points; in spline mode the selected handle or point follows the
            // cursor and the view redraws.
            if (e.getID() == MouseEvent.MOUSE_DRAGGED)
            {
                //Handle MouseDrag Event
                Point2d newpt = translatePixelToGrid(e.getX(),e.getY());
                double epsilon = (double)controlPointRadius/scale.x;

                Curve2D editedcurve = (Curve2D)curvelist.elementAt(selectedset);
                int approximationType = editedcurve.getApproximationType();
                if (approximationType == 1)           //Point entry
                {
                    editedcurve.addPoint(newpt);
                    drawimmediate.setColor(Color.blue);
                    // Centred blue circle of diameter 2*PTRADIUS, drawn directly on screen.
                    drawimmediate.drawOval(e.getX()-PTRADIUS,e.getY()-PTRADIUS,PTRADIUS*2,PTRADIUS*2);
                    showCrosshair(e.getX(),e.getY(),newpt);
                }
                else if (editedcurve.getApproximationType(2))     //Spline editing
                {
                    Spline2D editedSpline = (Spline2D)((Curve2D)curvelist.elementAt(selectedset)).getSplines().elementAt(0);
                    if (handleSelected)
                    {
                        editedSpline.updateSelectedHandle(newpt);
                    }
                    if (pointSelected)
                    {
                        editedSpline.updateSelectedPoint(newpt);
                    }
                    // update resets xprev to -1, so the crosshair drawn next starts fresh instead
                    // of XOR-erasing lines the redraw already covered.
                    this.update();
                    showCrosshair(e.getX(),e.getY(),newpt);
                }

            }
            else
                super.processMouseMotionEvent(e);
        }

        /**
         * Inverse of translateGridToPixel: pixels become data units by dividing by scale, then
         * shift by min less the margin, with y flipped because screen y grows downward. With min
         * (-1,-1), range (2,2), margin 0.3, scale 100 and height 400, pixel (60, 340) maps to (-1,
         * -1). Needs offscreensize, which the first update sets.
         */
        public Point2d translatePixelToGrid(int x,int y)
        {
            Point2d gridpt = new Point2d();
            gridpt.x = x/scale.x + min.x - (margin*range.x);
            gridpt.y = (-y + (offscreensize.height))/scale.y + min.y - (margin*range.y);
            return gridpt;
        }

        /**
         * Maps a data point to pixels: offset from min plus the margin, times scale, with y
         * measured up from the bottom edge. With the settings above, (0, 0) maps to (160, 240);
         * the int cast truncates toward zero.
         */
        public int[] translateGridToPixel(Point2d pt)
        {
            int pixelxy[] = new int[2];
            //Flip y axis...
            pixelxy[0] = (int)((pt.x - min.x)*scale.x + (margin*range.x)*scale.x);
            pixelxy[1] = (int)(offscreensize.height -  ((pt.y - min.y)*scale.y + (margin*range.y)*scale.y));

            return pixelxy;
        }

        /**
         * Same mapping for separate coordinates; keep it in step with the Point2d version.
         */
        public int[] translateGridToPixel(double x,double y)
        {
            int pixelxy[] = new int[2];
            //Flip y axis...
            pixelxy[0] =(int)((x - min.x)*scale.x + (margin*range.x)*scale.x);
            pixelxy[1] = (int)(offscreensize.height -  ((y - min.y)*scale.y + (margin*range.y)*scale.y));

            return pixelxy;
        }

        /**
         * Last crosshair position, or -1 when no crosshair is on screen to erase.
         */
        private int xprev = -1;
        private int yprev = -1;
        /**
         * Label last drawn, drawn again in XOR mode to erase it.
         */
        private String Strprev;

        /**
         * Draws a full-width and full-height crosshair through the cursor plus a coordinate label,
         * all in XOR mode, so drawing the previous set again erases it.
         */
        public void showCrosshair(int x, int y, Point2d pt)
        {
            Dimension d = getSize();
            Color c = new Color(0,128,128);
            Point2d pClick = new Point2d();
            pClick.x = x;
            pClick.y = y;

            String StrX = new String((new Double(pt.x)).toString());
            String StrY = new String((new Double(pt.y)).toString());

            // Pads each coordinate text with trailing zeros to five characters and then cuts it to
            // five: 0.5 becomes 0.500 and -1.2345 becomes -1.23.
            if(StrX.length() < 5)
            {
                for(int i = StrX.length(); i < 5;i++)
                    StrX += "0";
            }

            if(StrY.length() < 5)
            {
                for(int i = StrY.length(); i < 5;i++)
                    StrY += "0";
            }

            int trimy = 5;
            int trimx = 5;

            // XOR with teal means the same line drawn twice restores the original pixels;
            // setPaintMode below returns the shared Graphics to normal drawing.
            drawimmediate.setXORMode(c);

            if(xprev != -1)
            {
                drawimmediate.drawLine(xprev,0,xprev,d.height);
                drawimmediate.drawLine(0,yprev,d.width,yprev);
                drawimmediate.drawString(Strprev,20,15);
            }

            drawimmediate.drawLine(x,0,x,d.height);
            drawimmediate.drawLine(0,y,d.width,y);
            Strprev = "(" + StrX.substring(0,trimy) + "," + StrY.substring(0,trimx) + ")";
            drawimmediate.drawString(Strprev,20,15);

            drawimmediate.setPaintMode();
            xprev = x;
            yprev = y;
        }

        //---------------------------------------------------//
        //Class Methods
        //---------------------------------------------------//
        /** addCurve2D
         *  The method adds a Curve2D class to the list of Curve2D elements.
         */
        void addCurve2D(Curve2D newcurve)
        {
            //Process data for scaling...
            newcurve.computeMin();
            // The curve computes its own bounds before it is appended, so findMax and findMin in
            // reNormalizeDisplay see current values.
            newcurve.computeMax();

            curvelist.addElement(newcurve);

            Curve2D usercurve = (Curve2D)curvelist.elementAt(0);

            reNormalizeDisplay();
        }

        /** centerData
         *  This method translates the data and its bounding box to the origin of the coordinate system.
         */
        void centerData(int dataset)
        {
            // Centres one curve and redraws without recomputing min and max, so the view keeps its
            // old bounds; the frame's centerData refits them.
            Curve2D tmpcurve = (Curve2D)curvelist.elementAt(dataset);
            tmpcurve.centerData();
            update();
        }

        /**
         * Prints each curve in list order through Curve2D.print.
         */
        void dump()
        {
            for (int i = 0; i < curvelist.size(); i++)
            {
                Curve2D tmpcurve = (Curve2D)curvelist.elementAt(i);
                tmpcurve.print();
            }
        }

        /** clear method
         *  This method removes all currently entered datapoints.
         */
        void clear()
        {
            // Clears each curve's contents, then empties the list and sets min and max to
            // sentinels, which the next findMin and findMax replace.
            for (int i = 0; i < curvelist.size(); i++)
            {
                Curve2D tmpcurve = (Curve2D)curvelist.elementAt(i);
                tmpcurve.clear();
            }
            curvelist.removeAllElements();
            min.x = Integer.MAX_VALUE;
            min.y = Integer.MAX_VALUE;
            max.x = Integer.MIN_VALUE;
            max.y = Integer.MIN_VALUE;
            update();
        }

        Curve2D getCurve2D(int curvenum)
        {
            // Indices past the end print a message and return null instead of throwing.
            if (curvenum >= curvelist.size())
            {
                System.out.println("Requested element past end of vector!.");
                return null;
            }
            return (Curve2D)curvelist.elementAt(curvenum);
        }

        void clearIP(int dataset)
        {
            Curve2D tmpcurve = (Curve2D)curvelist.elementAt(dataset);
            tmpcurve.clearIP();
            update();
        }

        //---------------------------------------------------//
        // reNormalizeDisplay
        // Recomputes the display bounds from the curve min max
        // values and rescales the display window.
        //---------------------------------------------------//
        void reNormalizeDisplay()
        {
            // Refits bounds to all curves, then sets scale so range plus margins fills the buffer.
            // Example: buffer 400 by 500, range (2,2), margin 0.3: scale.x = 400/3.2 = 125 and
            // scale.y = 500/3.2 = 156.25; the rectangular grid keeps the smaller, 125, for both
            // and widens range.y to 500/125 = 4.
            findMax();
            findMin();
            range.x = Math.abs(max.x - min.x);
            range.y = Math.abs(max.y - min.y);

            // Before the first update there is no buffer size, so only the bounds and range
            // change; update computes scale when it builds the buffer.
            if (offscreensize != null)
            {
                //Set scale values for display...
                scale.x = offscreensize.width/(range.x * (1 + 2*margin));
                scale.y = offscreensize.height/(range.y * (1 + 2*margin));

                if (rectangularGrid)
                {
                    if (scale.x>scale.y)
                    {
                        scale.x= scale.y;
                        range.x = offscreensize.width/scale.x;
                    }
                    else
                    {
                        scale.y = scale.x;
                        range.y = offscreensize.height/scale.y;
                    }
                }

                update();
            }
        }

        //---------------------------------------------------//
        // reNormalizeDisplay
        // This function is an overloaded function of the original
        // reNormalizeDisplay() function that uses the given
        // min max values to reNormalize the display window.
        //---------------------------------------------------//
        void reNormalizeDisplay(Point2d newMax, Point2d newMin)
        {
            // Copies the given values into the existing points rather than keeping the arguments;
            // the argument order is max first, then min.
            max.set(newMax);
            min.set(newMin);

            // The rest matches reNormalizeDisplay(): range, scale and the rectangular adjustment,
            // but the bounds come from the arguments, not from the curves.
            range.x = Math.abs(max.x - min.x);
            range.y = Math.abs(max.y - min.y);

            if (offscreensize != null)
            {
                //Set scale values for display...
                scale.x = offscreensize.width/(range.x * (1 + 2*margin));
                scale.y = offscreensize.height/(range.y * (1 + 2*margin));

                if (rectangularGrid)
                {
                    if (scale.x>scale.y)
                    {
                        scale.x= scale.y;
                        range.x = offscreensize.width/scale.x;
                    }
                    else
                    {
                        scale.y = scale.x;
                        range.y = offscreensize.height/scale.y;
                    }
                }

                update();
            }
        }

        /** findMax
         * This method iterates through the point lists to find the maximum values.
         */
        void findMax()
        {
            // Starts from the sentinel so any curve value replaces it. Curves with no points are
            // skipped, so if every curve is empty max falls back to 1.
            max.x = Integer.MIN_VALUE;
            max.y = Integer.MIN_VALUE;

            //Process data for scaling...
            for (int i = 0; i < curvelist.size(); i++)
            {
                Curve2D tmpcurve = (Curve2D)curvelist.elementAt(i);

                if (tmpcurve.getPoints().size() > 0)
                {
                    Point2d curvemax = tmpcurve.getDataMax();
                    if (curvemax.x > max.x)
                        max.x = curvemax.x;
                    if (curvemax.y > max.y)
                        max.y = curvemax.y;
                }
                }

            // A coordinate still at the sentinel after the loop becomes 1,
            // keeping the range finite.
            if (max.x == Integer.MIN_VALUE)
                max.x = 1;

            if (max.y == Integer.MIN_VALUE)
                max.y = 1;
        }

        /** findMin
         *  This method iterates through the point lists to find the minimum values.
         */
        void findMin()
        {
            // Mirror of findMax: starts from Integer.MAX_VALUE, keeps the smallest data minimum
            // over curves with points, and falls back to -1 on an axis no curve set, so an empty
            // display spans -1 to 1.
            min.x = Integer.MAX_VALUE;
            min.y = Integer.MAX_VALUE;

            //Process data for scaling...
            for (int i = 0; i < curvelist.size(); i++)
            {
                Curve2D tmpcurve = (Curve2D)curvelist.elementAt(i);
                if (tmpcurve.getPoints().size() > 0)
                {
                    Point2d curvemin = tmpcurve.getDataMin();
                    if (curvemin.x < min.x)
                        min.x = curvemin.x;

                    if (curvemin.y < min.y)
                        min.y = curvemin.y;
                }
            }

            if (min.x == Integer.MAX_VALUE)
                min.x = -1.0;

            if (min.y == Integer.MAX_VALUE)
                min.y = -1.0;
        }

        /**
         * Returns the live field, not a copy; callers that change it move the display bounds.
         */
        Point2d getMin()
        {
            return min;
        }

        /**
         * Also the live field; see getMin.
         */
        Point2d getMax()
        {
            return max;
        }

        /**
         * Returns a new Point2d of the component size, so callers may scale it freely.
         */
        Point2d getDimension()
        {
            Dimension d = getSize();
            Point2d dim = new Point2d(d.width, d.height);
            return dim;
        }

        /**
         * Repaints through a fresh Graphics from getGraphics; whether the buffer is reused is
         * decided in update(Graphics, boolean).
         */
        public void paint()
        {
            Graphics g = getGraphics();
            update(g,false);
        }

        /**
         * Full redraw through a fresh Graphics, reusing the buffer while the size is unchanged.
         */
        public void update()
        {
            Graphics g = getGraphics();
            update(g,false);
        }

        /**
         * Passing true forces the buffer and scale to be rebuilt even when the size is unchanged.
         */
        public void update(boolean redraw)
        {
            Graphics g = getGraphics();
            update(g,redraw);
        }

        /**
         * Swing calls this with its own Graphics; the buffer is redrawn and copied in.
         */
        public void paint(Graphics g)
        {
            super.paint(g);
            update(g,false);
        }

        /** update
         *  This Method redraws the offscreen buffer and copies it to the screen.
         */
        public void update(Graphics g,boolean redraw)
        {
            // Redraws every curve into the back buffer and copies it to g. The buffer,
            // drawimmediate and scale are rebuilt on first use, on a size change or when redraw is
            // true; otherwise the current scale is kept.
            super.paint(g);

            //Show this Component
            if (!this.isVisible())
                this.setVisible(true);

            //Create temp Points
            Point2d normal_line = new Point2d();              // just for drawing normals
            Dimension d = getSize();

            // offscreen is tested first, so offscreensize is never read while it is still null.
            if (offscreen == null || d.width != offscreensize.width || d.height != offscreensize.height || redraw)
            {
                // drawimmediate is refreshed whenever the buffer is rebuilt; mouse handlers draw
                // on it directly between redraws.
                drawimmediate = getGraphics();

                if (drawimmediate != null)
                {
                    Font winfont = drawimmediate.getFont();
                    winfont.deriveFont(Font.BOLD,25.0f);
                    drawimmediate.setFont(winfont);
                }

                //Dispose of old screen if it exists
                if (offgraphics != null)
                    offgraphics.dispose();

                if (offscreen != null)
                    offscreen.flush();

                offscreensize = d;
                offscreen = createImage(d.width,d.height);
                offgraphics = offscreen.getGraphics();

                // Same range, scale and rectangular-grid computation as reNormalizeDisplay, using
                // the current min and max without refitting them.
                range.x = Math.abs(max.x - min.x);
                range.y = Math.abs(max.y - min.y);

                //Set scale values for display...
                scale.x = offscreensize.width/(range.x * (1 + 2*margin));
                scale.y = offscreensize.height/(range.y * (1 + 2*margin));

                if (rectangularGrid)
                {
                    if (scale.x>scale.y)
                    {
                        scale.x= scale.y;
                        range.x = offscreensize.width/scale.x;
                    }
                    else
                    {
                        scale.y = scale.x;
                        range.y = offscreensize.height/scale.y;
                    }
                }
            }

            //Clear old screen
            offgraphics.setColor(Color.white);
            offgraphics.fillRect(0,0,offscreensize.width,offscreensize.height);
            //Update new screen

            for (int i = 0;i < curvelist.size();i++)
            {
                Curve2D tmpcurve = (Curve2D)curvelist.elementAt(i);

                Vector colors;
                Vector points = tmpcurve.getPoints();                          //List of 2D points
                // Curves with no points are skipped entirely, including their fitted zero sets and
                // splines.
                if (points.size() > 0)
                {
                    Point2d[] pts = null;
                    Vector2d[] nrmls = null;
                    // Pass 0 draws the curve's ordinary points and normals, pass 1 its constraint
                    // points and normals; the shared code after the switch draws whichever array
                    // pts then holds.
                    for (int k=0;k<2;k++)
                    {
                        Color[] pixcolors = null;
                        colors = tmpcurve.getColors();
                        if (colors != null)
                        {
                            pixcolors = new Color[colors.size()];
                            colors.copyInto(pixcolors);
                        }

                        switch (k)
                        {
                                //Draw Regular Points and Normals
                            case 0:
                                {
                                    points = tmpcurve.getPoints();                //List of 2D points
                                    pts = new Point2d[points.size()];
                                    points.copyInto(pts);
                                    if (normalsOn)
                                    {
                                        Vector normals = tmpcurve.getNormals(); //List of 2D normals @ corresponding *point* location
                                        nrmls = new Vector2d[normals.size()];
                                        normals.copyInto(nrmls);
                                    }

                                    // Per-curve colour when the curve has no colour list: with two
                                    // curves colorVal is 255/6 = 42, so curve 0 gets (0, 42, 84)
                                    // and curve 1 gets (42, 84, 0).
                                    int colorVal = 255/(3 * curvelist.size());

                                    if (colors == null)
                                        offgraphics.setColor(new Color(((i%3) * colorVal), (((i+1)%3) * colorVal), (((i+2)%3) * colorVal)));
                                    }
                                break;

                            case 1:
                                //Draw Hard Constraints and Hard Constraint Normals
                                points = tmpcurve.getConstrainedPoints();
                                // No constraints gives an empty array, so the drawing loops below
                                // do nothing for this pass.
                                if(points == null)
                                {
                                    pts = new Point2d[0];
                                    break;
                                }
                                pts = new Point2d[points.size()];
                                points.copyInto(pts);
                                if (normalsOn)
                                {
                                    Vector normals = tmpcurve.getConstrainedNormals(); //List of 2D normals @ corresponding *point* location
                                    nrmls = new Vector2d[normals.size()];
                                    normals.copyInto(nrmls);
                                }
                                if (colors == null)
                                offgraphics.setColor(Color.red);
                                break;
                            }

                        // Polygons are closed back to the first point and curves are left open;
                        // either way the vertices are the same pixel-mapped points.
                        if (tmpcurve.isPolygon() || tmpcurve.isCurve())      //Allocate polygon for drawing
                        {
                            int[] polygonX = new int[pts.length];
                            int[] polygonY = new int[pts.length];

                            //Fill Polygon
                            for (int j=0;j<pts.length;j++)
                            {
                                int pixelxy[] = translateGridToPixel(pts[j]);
                                polygonX[j] = pixelxy[0];
                                polygonY[j] = pixelxy[1];
                            }

                            //Draw Polygon
                            if (tmpcurve.isPolygon())
                                offgraphics.drawPolygon(polygonX,polygonY,polygonX.length);
                            else
                                offgraphics.drawPolyline(polygonX,polygonY,polygonX.length);
                        }

                        for (int j=0;j<pts.length;j++)
                        {
                            // A colour list gives each point its own colour by index, so it needs
                            // an entry for every point drawn in both passes.
                            if (colors != null)
                                offgraphics.setColor(pixcolors[j]);

                            int pixelxy[] = translateGridToPixel(pts[j]);
                            offgraphics.drawOval(pixelxy[0]-PTRADIUS,pixelxy[1]-PTRADIUS,PTRADIUS*2,PTRADIUS*2);
                            // Normals may be fewer than points; points past the normal list get no
                            // line. Each line reaches one twentieth of the range per component:
                            // with range (2,2) the normal (1,0) extends 0.1 units to the right.
                            if (normalsOn && j < nrmls.length)
                            {
                                normal_line.set(pts[j]);
                                normal_line.x += (nrmls[j].x)*(range.x/20);
                                normal_line.y += (nrmls[j].y)*(range.y/20);
                                if (k == 0)
                                {
                                    offgraphics.setColor(Color.green);
                                    int pixelx1y1[] = translateGridToPixel(normal_line);
                                    offgraphics.setColor(Color.green);
                                    offgraphics.drawLine(pixelxy[0], pixelxy[1], pixelx1y1[0], pixelx1y1[1]);
                                }
                                else if (k == 1)
                                {
                                    offgraphics.setColor(Color.red);
                                    int pixelx1y1[] = translateGridToPixel(normal_line);
                                    offgraphics.setColor(Color.red);
                                    offgraphics.drawLine(pixelxy[0], pixelxy[1], pixelx1y1[0], pixelx1y1[1]);
                                }
                            }

                        }
                    }

                    //Draw levelsets
                    Vector polynomials = tmpcurve.getPolynomials();     //Draw implicit polynomial data zeros
                    // Each polynomial's level sets are drawn as small marks at their computed
                    // zeros, in the colour set for that level, or magenta if none is set.
                    for (int k=0;k<polynomials.size();k++)
                    {
                        ImplicitPolynomial2D IP = (ImplicitPolynomial2D)polynomials.elementAt(k);
                        Vector levelsets = IP.getLevelsets();
                        if (levelsets != null)
                        {
                            for (int m=0;m<levelsets.size();m++)
                            {
                                if (IP.getColor(m) != null)
                                    offgraphics.setColor(IP.getColor(m));
                                else
                                    offgraphics.setColor(Color.magenta);

                                points = IP.getZeros(m);
                                if (points.size() > 0)
                                {
                                    pts = new Point2d[points.size()];
                                    points.copyInto(pts);

                                    for (int j=1;j<points.size();j++)
                                    {
                                        int pixelxy[] = translateGridToPixel(pts[j]);
                                        offgraphics.drawOval(pixelxy[0],pixelxy[1],PTRADIUS,PTRADIUS);
                                    }
                                }
                            }
                        }
                    }
                    offgraphics.setColor(Color.magenta);
                    // Each spline is drawn as segments joining its sample points, then its control
                    // points as open circles joined to filled handle-end circles.
                    Vector splines = tmpcurve.getSplines();             //Draw Spline Curves
                    int R = controlPointRadius;
                    int D = 2*R;
                    for (int k=0;k<splines.size();k++)
                    {
                        Spline2D S = (Spline2D)splines.elementAt(k);
                        points = S.getPoints();
                        if (points.size() > 0)
                        {
                            pts = new Point2d[points.size()];
                            points.copyInto(pts);

                            int pixelxy[] = translateGridToPixel(pts[0]);

                            for (int j=1;j<points.size();j++)
                            {
                                int pixelx1y1[] = translateGridToPixel(pts[j]);
                                offgraphics.drawLine(pixelxy[0],pixelxy[1],pixelx1y1[0],pixelx1y1[1]);
                                // Carries the end pixel forward so each segment starts where the
                                // previous one ended.
                                System.arraycopy(pixelx1y1, 0, pixelxy, 0, 2);
                            }
                        }
                        //Draw Spline Interaction Information
                        Vector interactionPoints = S.getControlPoints();
                        Vector handleEnds = S.getHandleEnds();
                        if (interactionPoints.size() > 0)
                        {
                            Point2d ipts[] = new Point2d[ interactionPoints.size() ];
                            interactionPoints.copyInto(ipts);
                            // Handle ends are read by the control point's index, so a spline needs
                            // at least as many handle ends as control points.
                            Point2d hpts[] = new Point2d[ handleEnds.size() ];
                            handleEnds.copyInto(hpts);

                            for (int j=0;j<interactionPoints.size();j++)
                            {
                                int pixelxy[] = translateGridToPixel(ipts[j]);
                                offgraphics.drawOval(pixelxy[0]-R,pixelxy[1]-R,D,D);
                                int pixelx1y1[] = translateGridToPixel(hpts[j]);
                                offgraphics.drawLine(pixelxy[0],pixelxy[1],pixelx1y1[0],pixelx1y1[1]);
                                offgraphics.fillOval(pixelx1y1[0]-R,pixelx1y1[1]-R,D,D);
                            }
                        }
                    }
                }
            }

            // The finished frame is copied in one call, so the screen never shows a half-drawn
            // frame.
            g.drawImage( offscreen,0,0,null );

            // The frame just copied has no crosshair, so the next showCrosshair must not XOR-erase
            // an old one.
            xprev = -1;
        }
        //---------------------------------------------------//
        // ActionListener Methods
        //---------------------------------------------------//
        public void actionPerformed(ActionEvent event)
        {
        }

        public void TranslateX(double tX)
        {
        }

        public void TranslateY(double tY)
        {
        }

        public void rotateX(double angle)
        {
        }

        public void rotateY(double angle)
        {
        }

        public void rotateZ(double angle)
        {
        }
    }
}
