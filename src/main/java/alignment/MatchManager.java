/*
 * Static helpers move per-geometry vertex-index selections, match pairs and 4x4 model transforms
 * between in-memory models and matlab-script files through MatrixStream, and also offer a
 * mesh-export dialog and an alignment-error histogram. The save methods write one named column
 * matrix per geometry, with a single -1 entry marking an empty selection, and the load methods
 * read that marker back as "clear". saveMatches writes both nodes of each edge under names of the
 * form "model<m>patch<p>geometry<g>", and loadMatches parses those names and rebuilds nodes and
 * edges by pairing consecutive model/patch runs. visualizeAlignmentError gathers world-space
 * points and normals of selected patches, pairs each evaluated point with its nearest reference
 * point, and charts the signed distances. The only shared state is objfiletype, the export-format
 * choice that persists between calls of the export dialog.
 */
package alignment;

import algorithms.PointAlgorithms;

import app.RenderFrame;
import app.Renderer;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.ErrorDistanceWithIndex;
import datastructures.Parameter;
import datastructures.PointWithIndex;
import datastructures.Vector3fWithIndex;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import graph.GraphNode;

import gui.ExtensionFileFilter;
import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.j3d.ChartMouseEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JFileChooser;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;

import math.Matrix;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;

import utils.ColorMapUtils;

/**
 * 
 * <p>
 * Utility that holds static methods for loading and saving selections, matches and transforms,
 * and for showing alignment errors.
 * </p>
 * 
 */

public class MatchManager{

	/**
	 * Loads selections into the active patch without recoloring, by passing a null color to the
	 * two-argument overload.
	 */
	public static void loadSelection(Model3D model){
		loadSelection(model, null);
	}
	

	/**
	 * Replaces the active patch's selection on geometry i with the contents of the i-th matrix in
	 * the chosen file, so the file's matrix order must follow geometry order, as saveSelection
	 * writes it; a non-null colorChange also recolors each replaced selection.
	 */
	public static void loadSelection(Model3D model, Color3f colorChange){
	
		// Uses a JFileChooser so that you can select files from dialog
		JFileChooser chooser = RenderFrame.getStandardFileChooser();
	
		// creates a file filter for the JFileChooser
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
                particleFileFilter.addExtension ("m");

		// initialize the description
                particleFileFilter.setDescription ("matlab readable script");

		// adds the filter to the JFileChooser object
                chooser.addChoosableFileFilter (particleFileFilter);
	
		// starts the file dialog
		int returnVal = chooser.showOpenDialog(null);
  
		// receive the read matrices and their names
		Vector<Matrix> matrices=new Vector<Matrix>();
		// Geometries are matched to matrices by position in the file; names are collected
		// alongside but do not pick the geometry here.
		Vector<String> identifiers=new Vector<String>();

		// process the results of the file dialog
		if (returnVal == JFileChooser.APPROVE_OPTION){
			File file = chooser.getSelectedFile();
			String path = file.getPath();
		
			try{
				FileInputStream fis = new FileInputStream(path);
				BufferedInputStream istream=new BufferedInputStream(fis);

				// Fills both vectors in file order; an exception is only printed, and processing
				// goes on with whatever the vectors hold.
				MatrixStream.matlabscriptCompatibleRead(istream, matrices, identifiers);
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
		}
		// An empty vector covers a cancelled dialog, a file that could not be read, and a file
		// with no matrices, and all three end in "Load failed".
		if (matrices.size()>0){
			int patchIndex=model.getActivePatchIndex();

			for (int i=0; i<matrices.size(); i++){
		
				Matrix readMatrix= matrices.get(i);
		
				// A first cell of -1 is the empty-selection marker written by saveSelection; any
				// other values are read from column 0 and cast to int vertex indices.
				if (readMatrix.data[0][0]!=-1){
			
					// The set is cleared and refilled in place; no setter is called afterwards.
					HashSet<Integer> selection=model.getSelectedPatch(i, patchIndex);
					selection.clear();
			
					for (int j=0; j<readMatrix.rows; j++){
						selection.add((int)readMatrix.data[j][0]);
					}

					// Recoloring happens only when a color was passed, so the one-argument
					// overload leaves colors unchanged.
					if (colorChange!=null)
						model.changeSelectionColor(colorChange, i, selection);
				}
				else{
					// For the -1 marker, any existing selection for that geometry is emptied.
					HashSet<Integer> selection=model.getSelectedPatch(i, patchIndex);
					if (selection!=null)
						selection.clear();
				}
			}

			System.out.println("Load successed");
		}
		else{
			System.out.println("Load failed");
		}
	}

	
	/**
	 * Reads a file in the saveMatches layout, restores each named geometry selection with one
	 * random color per matrix, and appends nodes and edges to matchGraph. The model index in each
	 * name is used as a position in models. The name parsing sits outside the try block, so a name
	 * that does not fit the pattern throws out of the method.
	 */
	public static void loadMatches(ArrayList<Model3D> models, AlignmentMatchGraph matchGraph){
						
		// Uses a JFileChooser so that you can select files from dialog
		JFileChooser chooser = RenderFrame.getStandardFileChooser();

		// creates a file filter for the JFileChooser
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
				particleFileFilter.addExtension ("m");

		// initialize the description
				particleFileFilter.setDescription ("matlab readable script");

		// adds the filter to the JFileChooser object
				chooser.addChoosableFileFilter (particleFileFilter);

		// starts the file dialog
		int returnVal = chooser.showOpenDialog(null);

		// receive the read matrices and their names
		Vector<Matrix> matrices=new Vector<Matrix>();
		Vector<String> identifiers=new Vector<String>();

		// process the results of the file dialog
		if (returnVal == JFileChooser.APPROVE_OPTION){
			File file = chooser.getSelectedFile();
			String path = file.getPath();
	
			try{
				FileInputStream fis = new FileInputStream(path);
				BufferedInputStream istream=new BufferedInputStream(fis);

				MatrixStream.matlabscriptCompatibleRead(istream, matrices, identifiers);
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
		}

		// Only a non-empty read builds nodes; a cancelled or failed read just prints "Load
		// failed".
		if (matrices.size()>0){
		
			// preModelIndex and prePatchIndex remember the last model/patch seen, and nodeIndex
			// alternates between 0 and 1 so that nodes are paired into edges.
			int preModelIndex=-1;
			int prePatchIndex=-1;
			int nodeIndex=-1;
			AlignmentMatchNode node0=null, node1=null;

			for (int i=0; i<matrices.size(); i++){

				// names have the form "model<m>patch<p>geometry<g>"
				String matrixName=identifiers.get(i);
				int indexKey1=matrixName.indexOf("patch");
				int indexKey2=matrixName.indexOf("geometry");
				// Example: for "model2patch0geometry1", indexKey1 is 6 and indexKey2 is 12, so
				// substring(5,6) gives model 2, substring(11,12) gives patch 0 and substring(20)
				// gives geometry 1.
				int modelIndex=Integer.parseInt(matrixName.substring(5, indexKey1));
				int patchIndex=Integer.parseInt(matrixName.substring(indexKey1+5, indexKey2));
				int geomIndex=Integer.parseInt( matrixName.substring(indexKey2+8) );

				Model3D model=models.get(modelIndex);
				HashSet<Integer> selection=model.getSelectedPatch(geomIndex, patchIndex);
		
				// A missing selection slot gets a new set registered on the model; an existing one
				// is emptied before refilling, so a -1 matrix leaves it empty.
				if (selection==null){
					selection=new HashSet<Integer>();
					model.setSelectionPatch(geomIndex, patchIndex, selection);
				}
				else
					selection.clear();

				Matrix readMatrix= matrices.get(i);
				if (readMatrix.data[0][0]!=-1){
			
					// colorIndices mirrors the selection so that the whole selection gets one
					// random color in a single setColors call.
					int[] colorIndices=new int[readMatrix.rows];
					for (int j=0; j<readMatrix.rows; j++){
						selection.add((int)readMatrix.data[j][0]);
						colorIndices[j]=(int)readMatrix.data[j][0];
					}
			
					// generate random color
					Color3f pointColor = new Color3f((float)Math.random(),(float)Math.random(),(float)Math.random()); 
			
					// change the selection color on dynamic geometry
					DynamicIndexedGeometryArray dynGeometry=model.getGeometry(geomIndex);
					dynGeometry.setColors(colorIndices, pointColor);
				}

				// each new model/patch is a node; every second node closes an edge with the one before
				if (modelIndex!=preModelIndex || patchIndex!=prePatchIndex){

					preModelIndex=modelIndex;
					prePatchIndex=patchIndex;

					// Example: the first new model/patch gives nodeIndex 0 and creates node0; the
					// next different one gives 1, creates node1 and adds edge(node0,node1); a
					// third starts a new pair. The several geometry matrices of one model/patch
					// are consecutive and create only one node, so both nodes of an edge must
					// appear back to back in the file.
					nodeIndex++;
					nodeIndex %= 2;

					if (nodeIndex==0){
						node0=new AlignmentMatchNode(model, patchIndex);
						matchGraph.addNode(node0);
					}
					else{
						node1=new AlignmentMatchNode(model, patchIndex);
						matchGraph.addNode(node1);

						AlignmentMatchEdge edge=new AlignmentMatchEdge(node0, node1);
						matchGraph.addEdge(edge);

					}
				}  

			}

			System.out.println("Load successed");
		}
		else{
			System.out.println("Load failed");
		}
	}


	/**
	 * Writes one matrix named "geometry<i>" per geometry of the model's active patch. The
	 * suggested file name comes from the dataset and patch index; for example, dataset 3 with
	 * patch 1 gives "Model_3_Patch_1.m".
	 */
	public static void saveSelection(Model3D model){

		int modelIndex=model.getDatasetIndex();
		int patchIndex=model.getActivePatchIndex();
		String fileName= new String ("Model_"+modelIndex+"_Patch_"+patchIndex+".m");

		// open the file dialog (Save Dialog)
		File defaultFile=new File(fileName);
		JFileChooser saveFileChooser = RenderFrame.getStandardFileChooser();
		saveFileChooser.setSelectedFile(defaultFile);

		//initalize  file Filter
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
		particleFileFilter.addExtension ("m");
		//initalize  file description
		particleFileFilter.setDescription ("matlab readable script");
		// Add File Filter
		saveFileChooser.addChoosableFileFilter (particleFileFilter);

		int returnVal = saveFileChooser.showSaveDialog(null);
		FileOutputStream ostream=null;
	
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// user choose to save to a file
		
			fileName= saveFileChooser.getSelectedFile().getPath();
			File myNewFile = new File(fileName);
		
			//create the file Output Stream
			try {
				ostream = new FileOutputStream(myNewFile);

			} catch(Exception exp) {
				System.out.println(exp);
				exp.printStackTrace();
			}

		}

		// If the dialog was cancelled or the file could not be opened, ostream is still null here
		// and nothing is written.
		if (ostream==null)
			return;

		// Every geometry must have a selection set for the active patch, because size() is called
		// on the result without a null check.
		for (int i=0; i<model.getNumberOfGeometries(); i++){
			HashSet<Integer> selectedIndices=model.getSelectedPatch(i, patchIndex);

			Matrix indexMatrix=null;
			// Rows follow HashSet iteration order, not sorted vertex order. An empty set is
			// written as a 1x1 matrix holding -1, which loadSelection reads as "clear".
			if (selectedIndices.size()>0){
				indexMatrix=new Matrix(selectedIndices.size(),1);

				int num=0;
				Iterator<Integer> indexIter=selectedIndices.iterator();
				while (indexIter.hasNext()){
					int index=(int)indexIter.next();
					indexMatrix.data[num][0]=index;
					num++;
				}
			}
			else{
				indexMatrix=new Matrix(1,1);
				indexMatrix.data[0][0]=-1;
			}

			String name= "geometry"+i;

			MatrixStream.matlabscriptCompatibleWrite(ostream, name, indexMatrix);
		}
		
		// The stream is closed only here, after all geometries are written, and the success
		// message prints only when the close succeeds.
		try{
			ostream.close();
			System.out.println("Selected Patch Saved in "+ fileName);
		} catch(Exception exp) {
			System.out.println(exp);
			exp.printStackTrace();
		}
	}




	/**
	 * For each edge, writes the selections of node 0 and then node 1, one matrix per geometry,
	 * under the name "model<dataset>patch<p>geometry<g>". loadMatches parses these names back and
	 * uses the dataset index as a position in its model list, so a round trip needs the dataset
	 * indices to equal the list positions.
	 */
	public static void saveMatches(AlignmentMatchGraph alignmentGraph){

		String fileName= new String ("AlignmentMatches.m");

		// open the file dialog (Save Dialog)
		File defaultFile=new File(fileName);
		JFileChooser saveFileChooser = RenderFrame.getStandardFileChooser();
		saveFileChooser.setSelectedFile(defaultFile);

		//initalize  file Filter
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
		particleFileFilter.addExtension ("m");
		//initalize  file description
		particleFileFilter.setDescription ("matlab readable script");
		// Add File Filter
		saveFileChooser.addChoosableFileFilter (particleFileFilter);

		int returnVal = saveFileChooser.showSaveDialog(null);
		FileOutputStream ostream=null;
	
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// user choose to save to a file
		
			fileName= saveFileChooser.getSelectedFile().getPath();
			File myNewFile = new File(fileName);
		
			//create the file Output Stream
			try {
				ostream = new FileOutputStream(myNewFile);

			} catch(Exception exp) {
				System.out.println(exp);
				exp.printStackTrace();
			}

		}

		if (ostream==null)
			return;

		// The raw collection is cast element by element; each edge is expected to return at least
		// two graph nodes.
		Collection alignmentEdges=alignmentGraph.getEdges();

		Iterator iter=alignmentEdges.iterator();
		while (iter.hasNext()){

			AlignmentMatchEdge alignmentEdge=(AlignmentMatchEdge)iter.next();
			// A node's model must have a selection set for that patch on every geometry, as in
			// saveSelection.
			GraphNode[] alignmentNodes=alignmentEdge.getGraphNodes();

			AlignmentMatchNode node0=(AlignmentMatchNode)alignmentNodes[0];
			Model3D model=node0.getModel();

			int modelIndex=model.getDatasetIndex();
			int patchIndex=node0.getPatchIndex();

			for (int i=0; i<model.getNumberOfGeometries(); i++){
				HashSet<Integer> selectedIndices=model.getSelectedPatch(i, patchIndex);

				Matrix indexMatrix=null;
				if (selectedIndices.size()>0){
					indexMatrix=new Matrix(selectedIndices.size(),1);

					int num=0;
					Iterator<Integer> indexIter=selectedIndices.iterator();
					while (indexIter.hasNext()){
						int index=(int)indexIter.next();
						indexMatrix.data[num][0]=index;
						num++;
					}
				}
				else{
					indexMatrix=new Matrix(1,1);
					indexMatrix.data[0][0]=-1;
				}

				String name= "model"+modelIndex+"patch"+patchIndex+"geometry"+i;

				MatrixStream.matlabscriptCompatibleWrite(ostream, name, indexMatrix);
			}

			// The second node is written right after the first, and this adjacency is what lets
			// loadMatches pair the two nodes into one edge.
			AlignmentMatchNode node1=(AlignmentMatchNode)alignmentNodes[1];
			model=node1.getModel();

			modelIndex=model.getDatasetIndex();
			patchIndex=node1.getPatchIndex();

			for (int i=0; i<model.getNumberOfGeometries(); i++){
				HashSet<Integer> selectedIndices=model.getSelectedPatch(i, patchIndex);

				Matrix indexMatrix=null;
				if (selectedIndices.size()>0){
					indexMatrix=new Matrix(selectedIndices.size(),1);

					int num=0;
					Iterator<Integer> indexIter=selectedIndices.iterator();
					while (indexIter.hasNext()){
						int index=(int)indexIter.next();
						indexMatrix.data[num][0]=index;
						num++;
					}
				}
				else{
					indexMatrix=new Matrix(1,1);
					indexMatrix.data[0][0]=-1;
				}

				String name= "model"+modelIndex+"patch"+patchIndex+"geometry"+i;

				MatrixStream.matlabscriptCompatibleWrite(ostream, name, indexMatrix);
			}
		}

		try{
			ostream.close();
			System.out.println("Selected Patch Saved in "+ fileName);
		} catch(Exception exp) {
			System.out.println(exp);
			exp.printStackTrace();
		}

	}


	/**
	 * Writes each model's 4x4 transform as "model<i>", where i is the position in the list rather
	 * than the dataset index, so loadTransforms restores the transforms by the same position.
	 */
	public static void saveTransforms(ArrayList<Model3D> models){

		String fileName= new String ("ModelTransforms.m");
	
		// open the file dialog (Save Dialog)
		File defaultFile=new File(fileName);
		JFileChooser saveFileChooser = RenderFrame.getStandardFileChooser();
		saveFileChooser.setSelectedFile(defaultFile);

		//initalize  file Filter
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
							particleFileFilter.addExtension ("m");
		//initalize  file description
							particleFileFilter.setDescription ("matlab readable script");
		// Add File Filter
							saveFileChooser.addChoosableFileFilter (particleFileFilter);

		int returnVal = saveFileChooser.showSaveDialog(null);
		FileOutputStream ostream=null;

		if (returnVal == JFileChooser.APPROVE_OPTION) {
		// user choose to save to a file

						fileName= saveFileChooser.getSelectedFile().getPath();
						File myNewFile = new File(fileName);

		//create the file Output Stream
						try {
							ostream = new FileOutputStream(myNewFile);

						} catch(Exception exp) {
							System.out.println(exp);
							exp.printStackTrace();
						}

		}

		if (ostream==null)
			return;

		for (int i=0; i<models.size(); i++){

			Model3D model=models.get(i);
			Transform3D transform=model.getTransform();
			double[] values=new double[16];
			// Transform3D.get(double[]) fills the 16 values in row-major order, so values[r*4+c]
			// is element (r,c).
			transform.get(values);

			Matrix transMatrix=new Matrix(4,4);
			for (int r=0; r<4; r++){
				for (int c=0; c<4; c++){
					transMatrix.data[r][c]=values[r*4+c];
				}
			}
            
            String name= "model"+i;

			MatrixStream.matlabscriptCompatibleWrite(ostream, name, transMatrix);
		}

		try{
		            ostream.close();
		            System.out.println("Selected Patch Saved in "+ fileName);
		} catch(Exception exp) {
					System.out.println(exp);
					exp.printStackTrace();
		}
		            
	}



	/**
	 * Reads matrices from a chosen file and applies the i-th matrix as the transform of the i-th
	 * model. Nothing is applied unless the file holds exactly one matrix per model.
	 */
	public static void loadTransforms(ArrayList<Model3D> models){
		
		// Uses a JFileChooser so that you can select files from dialog
		JFileChooser chooser = RenderFrame.getStandardFileChooser();

		// creates a file filter for the JFileChooser
		ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
				particleFileFilter.addExtension ("m");

		// initialize the description
				particleFileFilter.setDescription ("matlab readable script");

		// adds the filter to the JFileChooser object
				chooser.addChoosableFileFilter (particleFileFilter);

		// starts the file dialog
		int returnVal = chooser.showOpenDialog(null);
         
		// receive the read matrices and their names
		Vector<Matrix> matrices=new Vector<Matrix>();
		Vector<String> identifiers=new Vector<String>();
         
		// process the results of the file dialog
		if (returnVal == JFileChooser.APPROVE_OPTION){
			File file = chooser.getSelectedFile();
			String path = file.getPath();
	    
			try{
				FileInputStream fis = new FileInputStream(path);
				BufferedInputStream istream=new BufferedInputStream(fis);

				MatrixStream.matlabscriptCompatibleRead(istream, matrices, identifiers);
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
		}
         
		// Example: with 3 models, a file with 2 matrices prints the mismatch message and applies
		// nothing. A cancelled dialog gives 0 matrices, which also fails this check unless the
		// list is empty.
		if (matrices.size() != models.size()) {
			System.out.println("Loaded data length does not match with current model number");
			return; 
		}
		
		if (matrices.size()>0){    
			for (int i=0; i<matrices.size(); i++) {
				Matrix mat = matrices.get(i);
				double[] values = new double[16];
				// Each matrix must be at least 4x4; its values are packed row-major into the
				// layout expected by Transform3D.set(double[]), the reverse of saveTransforms.
				for (int r=0; r<4; r++) {
					for (int c=0; c<4; c++) {
						values[r*4+c] = mat.data[r][c];
					}
				}
				// Each model gets its own new Transform3D.
				Transform3D transform = new Transform3D();
				transform.set(values);
				Model3D model=models.get(i);                              
				model.setTransform(transform);			
			}

			System.out.println("Load successed");
		}
		else{
			System.out.println("Load failed");
		}
        
	}
    
    
	/**
	 * Collects the shapes under the scene branches of datasets 0 to numDataSets-1 into one vector
	 * and opens the export dialog, so all scans are saved into a single file.
	 */
	public static void mergeScans(Renderer canvas3D, int numDataSets) {
		Vector allShapeVector = new Vector();
		for (int j=0; j<numDataSets; j++) {
			BranchGroup modelBG = canvas3D.searchTree(j);
			Vector shapeVector = Renderer.saveGroup(modelBG);
			allShapeVector.addAll(shapeVector);
		}
		save_Object_DataSet(allShapeVector);
	}


	/**
	 * Holds the position of the chosen entry in the format list of save_Object_DataSet; it is
	 * static, so the last choice is preselected the next time the dialog opens, and 0 is the first
	 * entry.
	 */
	private static  int objfiletype=0;

	/**
	 * Shows a dialog with a format radio group. Confirming opens a file chooser and passes the
	 * shapes, the output stream and the current objfiletype to Renderer.Save_Object_DataSet.
	 */
	public static void save_Object_DataSet(Vector shapeVector)  {

		// The anonymous listener below can only capture a final local, so the parameter is copied
		// into one.
		final Vector localVector = shapeVector;

		FancyParamDialog dialog =
			new FancyParamDialog(
			"Save Triangle Mesh to Disk",
			"Save to disk in selected format",
			"Cancel operation without saving",
			null);    


		dialog.addAnswerListener(new AnswerListener() {

			public void yes(AnswerEvent event) {    // Invoke the standard file chooser   

				JFileChooser saveFileChooser = RenderFrame.getStandardFileChooser();
				int returnVal = saveFileChooser.showSaveDialog(null);

				if(returnVal == JFileChooser.APPROVE_OPTION){
					System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName()); 

					try {
						String filename= saveFileChooser.getSelectedFile().getPath();
						FileOutputStream fos = new FileOutputStream(filename);
						// objfiletype is read when the user confirms, so a radio choice made
						// before confirming decides the format.
						Renderer.Save_Object_DataSet(localVector, true, fos,  " ", objfiletype);
					} catch(Exception e) {
						System.out.println(e);
						e.printStackTrace();
					}
				}           
			}

			public void no(AnswerEvent event) {
				System.out.println("Cancelled");
			}

			public void cancel(AnswerEvent event) {
			}
		});


	   
		// add parameter panel       
		int radioselectedbutton2=objfiletype;
		final String radiobutton_params2[] = {"Alias / Wavefront OBJ File","VRML V2.0  File","STL (ASCII)","DXF (ASCII)","PLY (ASCII)"};
		// Maps the action command, which is the button label, back to its position; for example,
		// "STL (ASCII)" sets objfiletype to 2.
		ActionListener radiobutton_callback2 = new ActionListener() {        
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback event : "+e.getActionCommand());
				for (int i=0;i<radiobutton_params2.length;i++) 
					if (e.getActionCommand().equals(radiobutton_params2[i])) {
						System.out.println("Set filetype to "+i);
						objfiletype=i;
					}
			}
		};
		dialog.addRadioButton(radiobutton_params2, radioselectedbutton2, radiobutton_callback2, new Parameter("Output file format",FancyParamJPanel.RADIOBUTTONGROUP));

		// display param dialog
		dialog.display();

	}
	
	
	
	/**
	 * Takes the evaluated points from patch patchIdxEva of objEva and the reference points and
	 * normals from patch patchIdxRef of objRef, all moved into world space by each model's
	 * transform, and charts their error histogram. Points and normals of the reference come from
	 * two walks over the same selection sets, so the k-th normal belongs to the k-th reference
	 * point.
	 */
	public static void visualizeAlignmentError(Model3D objEva, Model3D objRef, int patchIdxEva, int patchIdxRef, int numBin){
		
		ArrayList<Point3f> ptASetArray = new ArrayList<Point3f>();
		ArrayList<Point3f> ptBSetArray = new ArrayList<Point3f>();
		ArrayList<Vector3f> normBSetArray = new ArrayList<Vector3f>();
		
		PointWithIndex[] ptSetEvaluated = null;
		PointWithIndex[] ptSetRef = null;
		Vector3f[] normSetRef = null;
		

		ptASetArray = getPointWithIndexArray(objEva, patchIdxEva);
		
		ptSetEvaluated = new PointWithIndex[ ptASetArray.size() ];
		ptASetArray.toArray( ptSetEvaluated );
		
		
		ptBSetArray = getPointWithIndexArray(objRef, patchIdxRef);
		normBSetArray = getNormalArray(objRef, patchIdxRef);

		ptSetRef = new PointWithIndex[ ptBSetArray.size() ];
		ptBSetArray.toArray( ptSetRef );
		
		normSetRef = new Vector3f[ normBSetArray.size() ];
		normBSetArray.toArray( normSetRef );
		HistogramErrorDistance(objEva, ptSetEvaluated, ptSetRef, normSetRef, numBin);
	}

	
	/**
	 * Computes one signed error per evaluated point and plots them in numBins equal bins spanning
	 * the data's own minimum to maximum; for example, errors from -0.5 to 1.5 with 10 bins give
	 * bins 0.2 wide. The mouse listener on the panel receives objEva together with the error
	 * array.
	 */
	public static void HistogramErrorDistance(Model3D objEva, PointWithIndex[] ptSetEva, PointWithIndex[] ptSetRef, Vector3f[] normSetRef, int numBins){
		HistogramDataset data = new HistogramDataset(); //Creates a dataset
		
		ErrorDistanceWithIndex[] errorVector = null;
		errorVector = computeErrorDistanceVector(ptSetEva, ptSetRef, normSetRef);
		// The distances keep the order of errorVector, one per evaluated point.
		double[] distanceVector = ErrorDistanceWithIndex.getDistanceValueArray( errorVector );
		
		double max = ColorMapUtils.findMax(distanceVector);
		double min = ColorMapUtils.findMin(distanceVector);
		
		data.addSeries("Error Vector", distanceVector, numBins, min, max);
		JFreeChart chart = ChartFactory.createHistogram("Error histogram", "Alignment Error", "Number of Surface Points", data, PlotOrientation.VERTICAL, true, true, true); 
	
		ChartFrame frame = new ChartFrame("Error Measurement", chart);
		
		ChartPanel cPanel = new ChartPanel(chart);
		ChartMouseEventListener myDemo = new ChartMouseEventListener(objEva, errorVector);
		
		
		cPanel.addChartMouseListener(myDemo);
		frame.getContentPane().add(cPanel);
		
		frame.pack();
		frame.setVisible(true);

	}
	
	
	/**
	 * For each geometry i, reads the x, y and z of every selected vertex from the updater's flat
	 * coordinate array at index*3, applies the model transform, and tags the point with i and the
	 * vertex index. For example, vertex 4 reads entries 12, 13 and 14.
	 */
	private static ArrayList getPointWithIndexArray(Model3D model, int patchIndex){
        
		Transform3D trans = new Transform3D();	
		// The model's transform replaces the fresh Transform3D and is applied in place to each new
		// point.
		trans = model.getTransform();
		
		ArrayList<PointWithIndex> all = new ArrayList<PointWithIndex>();
        
        for( int i=0; i < model.dynamicGeometries.size() ; i++){
            
        	DynamicIndexedGeometryArray dyn = model.getGeometry(i);
            DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dyn.getGeometryUpdater();	            
        	float[] updateCoords = sharpGeometryUpdater.updateCoords;
        	
        	
        	
        	HashSet indexSetOnGeometry = model.getSelectedPatch(i, patchIndex);
			Iterator iter = indexSetOnGeometry.iterator();

			while (iter.hasNext()) {
				int index = (Integer)iter.next();
                Point3f pt =new Point3f(updateCoords[index*3],updateCoords[index*3 + 1],updateCoords[index*3 + 2]);           
                trans.transform(pt);
                PointWithIndex ptIndex =new PointWithIndex(i, index, pt.x, pt.y, pt.z);
                all.add(ptIndex);
			}
        }
                
        return all;
    }

	
	/**
	 * Walks the same geometries and selection sets as getPointWithIndexArray, so the order
	 * matches, and reads normals instead of coordinates. Transform3D.transform(Vector3f) treats
	 * the vector as a direction, so the translation is not applied.
	 */
	private static ArrayList getNormalArray(Model3D model, int patchIndex){
        
		Transform3D trans = new Transform3D();	
		trans = model.getTransform();
		
		ArrayList<Vector3f> all = new ArrayList<Vector3f>();
        
        for( int i=0; i < model.dynamicGeometries.size() ; i++){
            
        	DynamicIndexedGeometryArray dyn = model.getGeometry(i);
            DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dyn.getGeometryUpdater();	            
        	float[] updateNormals = sharpGeometryUpdater.updateNormals;
        	
        	HashSet indexSetOnGeometry = model.getSelectedPatch(i, patchIndex);
			Iterator iter = indexSetOnGeometry.iterator();

			while (iter.hasNext()) {
				int index = (Integer)iter.next();
				
	            Vector3f n =new Vector3f(updateNormals[index*3],updateNormals[index*3 + 1],updateNormals[index*3 + 2]);           
	            trans.transform(n);
	            all.add(n);
			}
        }
                
        return all;
    }


	private static ErrorDistanceWithIndex[] computeErrorDistanceVector(PointWithIndex[] setA, PointWithIndex[] setB, Vector3f[] normSetB) {
        // ptIndexMap[a] is used as the index in setB of the point matched to setA[a].
        int[] ptIndexMap = PointAlgorithms.computeMinDistanceMap(setA,setB);
        Vector3f normB = new Vector3f();
        Vector3f AB = new Vector3f();
        ErrorDistanceWithIndex[] disVector = new ErrorDistanceWithIndex[ptIndexMap.length];
        
        for (int indexSetA=0; indexSetA < ptIndexMap.length; indexSetA++) {                          
            PointWithIndex ptA = setA[indexSetA];
	        PointWithIndex ptB = setB[ptIndexMap[indexSetA]]; 
	        
	        // Normals are looked up by the matched B index, which relies on normSetB being aligned
	        // with setB.
	        normB = normSetB[ptIndexMap[indexSetA]];
	        
	        AB.x = ptA.x - ptB.x;
	        AB.y = ptA.y - ptB.y;
	        AB.z = ptA.z - ptB.z;
	        
	        // signed distance of A to its closest point B, projected onto B's normal
	        double theta = Math.acos(normB.dot(AB) / (normB.length() * AB.length()));
	        
	        double distanceVector = ptA.distance(ptB)*Math.cos(theta);
	        // Keeps the geometry and vertex indices of A and of its match alongside the distance.
	        disVector[indexSetA] = new ErrorDistanceWithIndex(ptA.indexGeo, ptB.indexGeo, distanceVector, ptA.index, ptB.index); 
	        	        
        }

        return disVector;
     }
    	
    
	
	/**
	 * Returns +1 or -1 for each point of setA, depending on whether the direction from A to its
	 * nearest point in setB makes a non-negative dot product with A's own normal. Here the normals
	 * are indexed by A, not by the match as in computeErrorDistanceVector. Example: A at the
	 * origin, B at (0,0,2) and a normal of (0,0,1) give +1; a zero dot product also gives +1.
	 */
	public static float[] computePointDirectionVector(PointWithIndex[] setA, PointWithIndex[] setB, Vector3fWithIndex[] ptSetNorm){
		int[] ptIndexMap = PointAlgorithms.computeMinDistanceMap(setA,setB);
		
        Vector3f ptNew =new Vector3f();
        Vector3f ptNormal=new Vector3f();
	    
        float[] directionVector= new float[ptIndexMap.length];
        
        for ( int indexSetA=0; indexSetA < ptIndexMap.length; indexSetA++ ) {                          
	         // PointWithIndex values are used here as Point3f.
	         Point3f ptA= setA[indexSetA];
	         Point3f ptB= setB[ptIndexMap[indexSetA]];

	         ptNew.x=ptB.x-ptA.x;
	         ptNew.y=ptB.y-ptA.y;	         
	         ptNew.z=ptB.z-ptA.z;		         
	        
	         // Normalizing changes only the magnitude of the dot product below, never its sign.
	         ptNew.normalize();
	         
	         ptNormal.x=ptSetNorm[indexSetA].x;
	         ptNormal.y=ptSetNorm[indexSetA].y;
	         ptNormal.z=ptSetNorm[indexSetA].z;	         
	         if( ptNew.dot(ptNormal) >=0 ) directionVector[indexSetA]= 1; else directionVector[indexSetA]= -1;
           }
 
        return directionVector;
    }	
     
}
