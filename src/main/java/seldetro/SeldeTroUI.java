package seldetro;

import app.Converter;
import app.JMiner;
import app.RenderFrame;
import app.Renderer;

import datastructures.Parameter;

import gui.ExtensionFileFilter;
import gui.FancyParamJPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import loaders.DefaultImageStream;
import loaders.ImageStream;
import loaders.MatrixStream;

import math.Matrix;

import seldetro.lang.Grammar;
import seldetro.shapes.PrimitiveGroup;

/**
 * Builds the panel of controls for procedural modeling: loading
 * scripts, images and recognition data, and exporting models.
 */
public class SeldeTroUI  
{
	/** A set of parameter-controls which are layed-out in one panel. */
	private FancyParamJPanel panelGUI = null;

	/** Renderable Canvas Frame. */
    private RenderFrame canvasFrame;

	/** The renderer the generated model is shown in. */
    private Renderer canvas3D;
    
    /**
     * Last loaded floor plan image; the floor plan generator refuses to run while it is null.
     */
    public Image img = null;
    /**
     * Matrices from the loaded .m files; the entry at each index belongs with the name at the same
     * index in identifiers.
     */
    public Vector<Matrix> datas = null;
    public Vector<String> identifiers = null;
    PrimitiveGroup objGroup = null;
    /** Dataset number the generated model of objGroup is shown under. */
    int objSetnum = -1;
    
	/** Constructor. */
	public SeldeTroUI(RenderFrame canvasFrame, Renderer canvas3D)
	{
		this.canvasFrame = canvasFrame;
		this.canvas3D = canvas3D;
		// The returned view is not kept.
		canvas3D.getVirtualUniverse().getView();
	}

	/** Builds a JPanel, which is all we want from this UI. */
	public JComponent getInterface()
	{
		// The panel is rebuilt on every call and replaces the one kept in panelGUI.
		panelGUI = new FancyParamJPanel( new Dimension( 150, 760 ) );
		panelGUI.enableKeyListeners();
		addGUIElements(panelGUI);				// adds the sliders & file-openers
		panelGUI.display();						// this arranges all added widgets
		return panelGUI.getJComponent();		// return just the Swing panel
	}

	/**
	 * Buttons are added before each addTabbedPane call and end up grouped under that tab.
	 */
	public void addGUIElements( FancyParamJPanel panelGUI )
	{
		String button_paramLoadPM = new String( "Load PM Script" );
		ActionListener button_callbackLoadPM = new ActionListener(){ public void actionPerformed( ActionEvent e ){
			
			boolean visualizeGrammarRun = true;
			
			JFileChooser imgChooser = new JFileChooser(".");
			//Open only txt or psm types.
			ExtensionFileFilter pointFileFilter = new ExtensionFileFilter();
		    pointFileFilter.addExtension("txt");
		    pointFileFilter.addExtension("psm");
		    pointFileFilter.setDescription("Procedural Modeling Laguage");
		    imgChooser.addChoosableFileFilter(pointFileFilter);
			
			int returnVal = imgChooser.showOpenDialog(null);
			
			if( returnVal == JFileChooser.APPROVE_OPTION )
			{
				File fChosen = imgChooser.getSelectedFile();
				try
				{
					InputStream fInput = new FileInputStream(fChosen);
					// The grammar's messages go to standard output; the PrintWriter flushes on
					// every println.
					Grammar g = Grammar.load(fChosen.getAbsolutePath(), new PrintWriter(System.out, true));
					// The root is taken before run(), so the export buttons keep working on this
					// same group object after the run.
					objGroup = g.getRootPrimitive();
					objSetnum = canvasFrame.objectIndex;
					 
					g.run();
					
					// add generated model into the Scene Graph.
					SceneGraphEditor editor = new SceneGraphEditor();
					// The generated model is placed in the scene only if load and run both finish
					// without an exception.
					editor.creatSceneGraph(g,objGroup,canvasFrame,canvas3D);
					

				}
				catch(Exception exc){exc.printStackTrace();}
			}
		}}; // end of button_callback.
		panelGUI.addButton(button_paramLoadPM, button_callbackLoadPM,new Parameter( "Load PM Script",FancyParamJPanel.BUTTON ));
		
		String button_paramExportOBJ = new String( "Export OBJ file" );
		ActionListener button_callbackExportOBJ = new ActionListener(){ public void actionPerformed( ActionEvent e ){
			FileExportor exporter = new FileExportor();
			// The file is named after the root group and written to the working directory. With no
			// script loaded yet, nothing is exported.
			if(objGroup==null){System.out.println("Load PM Script First.");return;}
			exporter.exportGroupAndAllChildren(objGroup,objGroup.getName()+".obj");
		}};
		panelGUI.addButton(button_paramExportOBJ, button_callbackExportOBJ,new Parameter( "Export OBJ file",FancyParamJPanel.BUTTON ));
		
		String button_paramExportWRL = new String( "Export vrml (.wrl) file" );
		ActionListener button_callbackExportWRL = new ActionListener(){ public void actionPerformed( ActionEvent e ){
			// The model is written from its dataset in the scene, in the coordinates of the
			// model itself, like the .obj file.
			if(objGroup==null){System.out.println("Load PM Script First.");return;}
			String fileName = objGroup.getName()+".wrl";
			try{canvas3D.Save_Object_DataSet(objSetnum, false, new FileOutputStream(fileName), " ", Converter.WRL, fileName);}
			catch(Exception exc){exc.printStackTrace();}
		}};
		panelGUI.addButton(button_paramExportWRL, button_callbackExportWRL,new Parameter( "Export vrml (.wrl) file",FancyParamJPanel.BUTTON ));
		
		
		panelGUI.addTabbedPane( new Parameter("Procedural Modeling", FancyParamJPanel.NEXT_TABBED_PANE));
		
		/*
		 * Here we write an ImageParsing user interface.
		 */
		String button_paramLoadImg = new String( "Load Floor Plan Image" );
		ActionListener button_callbackLoadImg = new ActionListener(){ public void actionPerformed( ActionEvent e ){
			
			JFileChooser imgChooser = new JFileChooser();
			
	        File m_currentDir = imgChooser.getCurrentDirectory();

			// Set the current directory.
			imgChooser.setCurrentDirectory(m_currentDir);

			//Open only bmp, gif, jpg, or png types.
			ExtensionFileFilter pointFileFilter = new ExtensionFileFilter();
			pointFileFilter.addExtension("bmp");
			pointFileFilter.addExtension("gif");
			pointFileFilter.addExtension("jpg");
			pointFileFilter.addExtension("png");
			pointFileFilter.setDescription("Image Files");
			imgChooser.addChoosableFileFilter(pointFileFilter);
			
			int returnVal = imgChooser.showOpenDialog(null);
			
			if( returnVal == JFileChooser.APPROVE_OPTION )
			{
				File fChosen = imgChooser.getSelectedFile();
				
		        // Load the chosen file through its URL.
		        URL url = JMiner.convertToURL(fChosen.getAbsolutePath());

		        String urlStr = url.toString();
		        System.out.println("urlString = " + urlStr);
		            String[] path_filename = JMiner.stripPathChars(url);
		            String filename = path_filename[1];

		        long urlfileLength = 0;
		        InputStream istream = null;
		        
		        ImageStream imgStream = null;
		       
				//Determine the length of the URL file.
				URLConnection urlc;
				// The content length sets the size of the buffer that later takes the whole image
				// file.
				try { urlc = url.openConnection();
					urlfileLength = urlc.getContentLength();
					istream = new BufferedInputStream(url.openStream());
				} catch (Exception exc) { exc.printStackTrace(); }
		        
				//Create an instance of the default stream.
					
					DefaultImageStream stream = new DefaultImageStream();

					//simply read image form an inputstream.
					try {
						// Bytes are copied one at a time; a reported length of -1 makes the array
						// creation throw, and a file longer than the reported length overflows the
						// array.
						byte[] streamBytes = new byte[(int)urlfileLength];
						int c;
						try {
							int pos = 0;
							while ((c = istream.read()) != -1) {
								streamBytes[pos++] = (byte) c;
							}
							istream.close();
						}
						catch (Exception exc) { exc.printStackTrace(); }
				     
							 ((ImageStream)stream).createImage(streamBytes);
					} catch (Exception exc) { exc.printStackTrace(); }
				// The image is read from the stream even when loading failed, so img may end up
				// null.
				img = ((ImageStream)stream).getImage();

			}
		}}; // end of button_callback.
		panelGUI.addButton(button_paramLoadImg, button_callbackLoadImg,new Parameter( "Load Floor Plan Image",FancyParamJPanel.BUTTON ));
		
		String button_paramLoadData = new String("Load Floor Recognition Data");
		ActionListener button_callbackLoadData = new ActionListener() { public void actionPerformed( ActionEvent e ) {
			
			JFileChooser imgChooser = new JFileChooser();
			
	        File m_currentDir = imgChooser.getCurrentDirectory();

			// Set the current directory.
			imgChooser.setCurrentDirectory(m_currentDir);

			//Open only Matlab .m files.
			ExtensionFileFilter pointFileFilter = new ExtensionFileFilter();
			pointFileFilter.addExtension("m");
			pointFileFilter.setDescription("Matlab Data");
			imgChooser.addChoosableFileFilter(pointFileFilter);
			
			int returnVal = imgChooser.showOpenDialog(null);
			
			if( returnVal == JFileChooser.APPROVE_OPTION )
			{
				File fChosen = imgChooser.getSelectedFile();
				
				openMDataFile(fChosen);
				
			}
		}};
		panelGUI.addButton(button_paramLoadData, button_callbackLoadData,new Parameter( "Load Floor Recognition Data",FancyParamJPanel.BUTTON ));
		//end of the loading data button
		
		
		String button_paramLoadDataFac = new String("Load Facade Recognition Data");
		ActionListener button_callbackLoadDataFac = new ActionListener() { public void actionPerformed( ActionEvent e ) {
			
			JFileChooser imgChooser = new JFileChooser();
			
	        File m_currentDir = imgChooser.getCurrentDirectory(); 
			imgChooser.setCurrentDirectory(m_currentDir);

			//Open only Matlab .m files.
			ExtensionFileFilter pointFileFilter = new ExtensionFileFilter();
			pointFileFilter.addExtension("m");
			pointFileFilter.setDescription("Matlab Data");
			imgChooser.addChoosableFileFilter(pointFileFilter);
			
			int returnVal = imgChooser.showOpenDialog(null);
			
			if( returnVal == JFileChooser.APPROVE_OPTION )
			{
				File fChosen = imgChooser.getSelectedFile();
				openMDataFile(fChosen);
				
			}
		}};
		panelGUI.addButton(button_paramLoadDataFac, button_callbackLoadDataFac,new Parameter( "Load Facade Recognition Data",FancyParamJPanel.BUTTON ));
		//end of the loading data button

		
		panelGUI.addTabbedPane( new Parameter("Image parsing", FancyParamJPanel.NEXT_TABBED_PANE));
		
		
		/*
		 * Here we write a tab for generating models from floor plans and recognition data.
		 */
		
		String button_paramGenerateFP = new String("Generate from Floor Plan");
		ActionListener button_callbackGenerateFP = new ActionListener() { public void actionPerformed( ActionEvent e ) {
			
			if(img==null){System.out.println("Load Image First.");return;}
			
		}};
		panelGUI.addButton(button_paramGenerateFP, button_callbackGenerateFP,new Parameter( "Generate from Floor Plan",FancyParamJPanel.BUTTON ));
		//end of the generating PM script button from floor plan.
		
		String button_paramGenerateMd = new String("Generate from Floor Recognition");
		ActionListener button_callbackGenerateMd = new ActionListener() { public void actionPerformed( ActionEvent e ) {
			
			if(identifiers == null){System.out.println("Load Data First.");return;}
			
			// Look up the floor recognition matrix by its identifier.
			Matrix data = null;
			// Names match without regard to case; the first match wins.
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("floorRecog")){
					data = datas.get(j);
					break;
				}
			}
			
			// The data are loaded but hold no "floorRecog" matrix.
			if(data == null){System.out.println("Load Data First.");return;}
			
			int[][] brickTypeMap = new int[data.rows][data.columns];
			for(int r = 0;r<data.rows;r++)
			for(int c = 0;c<data.columns;c++)
				brickTypeMap[r][c]=(int)data.data[r][c];
			
		}};
		panelGUI.addButton(button_paramGenerateMd, button_callbackGenerateMd,new Parameter( "Generate from Floor Recognition",FancyParamJPanel.BUTTON ));
		//end of the generating PM script button from floor recognition.
		
		String button_paramGenerateFac = new String("Generate from Facade Recognition");
		ActionListener button_callbackGenerateFac = new ActionListener() { public void actionPerformed( ActionEvent e ) {
			
			if (identifiers == null) {
				System.out.println("Not all required data are loaded!");
				return;
			}
			
			// Look up the facade recognition matrices by their identifiers.
			Matrix elements = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("elements")){
					elements = datas.get(j);
					break;
				}
			}
			
			Matrix represents = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("represents")){
					represents = datas.get(j);
					break;
				}
			}
			
			Matrix representIndices = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("representIndices")){
					representIndices = datas.get(j);
					break;
				}
			}
			
			Matrix representTrans = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("representTrans")){
					representTrans = datas.get(j);
					break;
				}
			}
			
			Matrix additions = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("additions")){
					additions = datas.get(j);
					break;
				}
			}
			
			Matrix additionIndices = null;
			for(int j = 0;j<identifiers.size();j++){
				if(identifiers.elementAt(j).equalsIgnoreCase("additionIndices")){
					additionIndices = datas.get(j);
					break;
				}
			}
			
			boolean missData = false;
			// All six facade matrices must be present; none is looked at until every one is found.
			if (elements == null || represents == null || representIndices == null || representTrans == null || additions == null || additionIndices == null)
				missData = true;
			if (missData) {
				System.out.println("Not all required data are loaded!");
				return;
			}

			JFileChooser fc = new JFileChooser();
			// Set the current directory.
			File currentDir = fc.getCurrentDirectory();
			fc.setCurrentDirectory(currentDir);
	
			// open only directory
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File fChosen = fc.getSelectedFile();
				String modelsFilePath = fChosen.getPath();
			}
		}};
		panelGUI.addButton(button_paramGenerateFac, button_callbackGenerateFac,new Parameter( "Generate from Facade Recognition",FancyParamJPanel.BUTTON ));
		//end of the generating PM script button from facade recognition.
		
		
		
		panelGUI.addTabbedPane( new Parameter("Floor Plan Modeling", FancyParamJPanel.NEXT_TABBED_PANE));
		
		
		
	}
	
	/**
	 * Open a image file and return buffered image.
	 * 
	 * @param file: pointer to the loading file.
	 * @return: buffered image. 
	 */
	public BufferedImage openImageFile( File file )
	{
		// A null or missing file gives null. A file ImageIO cannot decode gives null as well, with
		// no error printed.
		if( file != null && file.exists() )
		{

			BufferedImage bi = null;
			String filename = file.toString();

			try { bi = ImageIO.read(file); }
			catch( IOException ex) { ex.printStackTrace(); System.err.println("openFile: " + ex.toString()); }

			return bi;

		} else
		{
			System.out.println("file does not exist"); 
		}
		return null;
	}
	
	
	/**
	 * Adds the matrices and names read from a MATLAB style script to datas and identifiers. A read
	 * error is printed, and whatever was read before it is still used.
	 */
	public void openMDataFile( File file ){
		
		Vector<Matrix> mats = new Vector<Matrix>();
		Vector<String> idens = new Vector<String>();
		//load matrices and their identifiers from a matlab script.
		try
		{
			FileInputStream fis = new FileInputStream(file);
			InputStream istream = new BufferedInputStream(fis);
			MatrixStream.matlabscriptCompatibleRead(istream,mats,idens);
			
		}
		catch( Exception exp ) { exp.printStackTrace(); }
		if(datas==null){
			// The first load takes the new vectors as they are, including element 0.
			datas = mats;
		}else{
			// Later loads are appended whole. The same is done to the names below, so each
			// matrix keeps its name.
			for(int n = 0;n<mats.size();n++){
				datas.add(mats.get(n));
			}
		}
		if(identifiers==null){
			identifiers = idens;
		}else{
			for(int n = 0;n<idens.size();n++){
				identifiers.add(idens.get(n));
			}
		}
	}
	
	
}
