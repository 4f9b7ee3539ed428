package app;

import algorithms.AmbientOcclusion;

import assemble.AlignmentTool;
import com.sun.j3d.utils.shader.StringIO;
import datastructures.SceneFile;
import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicShape3D;
import gui.j3d.MouseTransformAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

import view.VUniverse;

public class Renderer extends Canvas3D {
	
	public RendererApplication renderApp;		// handle to the renderApp to query and modify for currentscene
	private VUniverse universe3D;
	public BranchGroup objRoot;

	/* --------------------------------------------------------------------- */

	public void setCameraView (BranchGroup[] bgs, double scale)
	{
		// get the MouseTransformAdapter and find the camera
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
		TransformGroup viewTG = getCameraTransformGroup();

		// compute transforms to be applied to the camera
		Transform3D[] transforms = getCameraViewTransform(bgs, scale);
		// setCameraView depends on getCameraViewTransform putting the camera transform at index 1
		// and the move offset at index 0.
		Transform3D cameraPosTransform = (Transform3D)transforms[1];
		Transform3D moveCameraXform = transforms[0];

		// The viewing plane must be updated before the camera transform is set, since
		// updateTransform in camera mode builds on the adapter's state.
		mta.changeViewingPlane(cameraPosTransform, moveCameraXform);

		// mta updates camera if in camera mode based on its transform settings
		viewTG.setTransform(cameraPosTransform);		
		// Only in camera mode does the adapter apply its move offset to the view transform group;
		// in other modes the camera stays where cameraPosTransform puts it.
		if (mta.isCamera()) mta.updateTransform(viewTG, 0);
	}
	
	public Transform3D[] getCameraViewTransform (BranchGroup[] bgs, double scale)
	{
		boolean optVerbose = false;

		// how many objects
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int i = 0; i < bgs.length; i++) {

			Point3d position = new Point3d();

			// A branch with no SceneFile keeps its position at the origin; one with a SceneFile
			// has its center written into the new point by setCenter.
			SceneFile sceneFile = getSceneFile(bgs[i]);
			if (sceneFile != null)
			{
				sceneFile.setCenter(position);				
				positions[i] = position; 
			}
			else 
				positions[i] = position;	
		}
		
		// compute the object's bounding box and center-point
		Point3d boundingBoxMidpoint = new Point3d();
		double maxDimension = getObjectScaleAndPosition(bgs, positions, boundingBoxMidpoint);

		//- compute the required distance to translate the view to fill view with object ----------------------//
		double FOV = universe3D.getView().getFieldOfView();
		// Distance is maxDimension / tan(FOV), times scale: at FOV 0.785 rad (tan about 1.0),
		// maxDimension 10 and scale 2, the camera sits 20 units back from the midpoint.
		double distance = scale*(maxDimension/Math.tan(FOV));
		
		// reset the center of rotation in the mouse adapter
		renderApp.getMouseTransformAdapter().setCenterOfMass(boundingBoxMidpoint);

		// get the current camera transform
		TransformGroup viewTG = getCameraTransformGroup();
		Transform3D cameraPosTransform = new Transform3D( );
		viewTG.getTransform(cameraPosTransform);

		if (optVerbose)
		{
			System.out.println("camera transform = " + cameraPosTransform);
			System.out.println("Field OF View = " + FOV);
			System.out.println("maxDimension = " + maxDimension);
		}

		// cameraPos is the point to which we need to move the root...relative to COM of all bgs
		Vector3f cameraPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
		Vector3f viewingDir = mta.getViewDirection();
		
		// set the move speed relative to the object size
		mta.setMoveSensitivity(maxDimension/500);

		// displacement vector along view direction to position of current camera 
		viewingDir.scale((float)distance);

		// viewingDir points from the camera toward the scene, so subtracting it moves cameraPos
		// back from the midpoint, on the camera side of the object.
		cameraPos.sub(viewingDir);

		if (optVerbose)
		{
			System.out.println("camera transform = " + cameraPosTransform);
			System.out.println("Field OF View = " + FOV);
			System.out.println("maxDimension = " + maxDimension);
			System.out.println("viewingDir = " + viewingDir + " cameraPos = " + cameraPos);
			System.out.println("cameraPos = " + cameraPos);
		}

		//--- position the AlignmentTool if one is loaded ------------------------------//
		AlignmentTool tool = renderApp.getAlignmentTool();
		if (tool != null)
		{
			Transform3D toolTransform = new Transform3D();
			
			// place the tool between the center and the camera
			Vector3f toolPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
			Vector3f toolPosMod = new Vector3f(viewingDir);

			// 0.6 of the camera displacement puts the tool on the line from midpoint to camera, a
			// bit past halfway toward the camera.
			toolPosMod.scale(0.6f);
			toolPos.sub(toolPosMod);
			
			// Transform3D.set(scale, translation) makes the tool's size grow with the viewing
			// distance, so it keeps roughly the same size on screen.
			toolTransform.set((float)distance,toolPos);

			// move the AlignmentTool via its nearest enclosing transform group
			Group toolG = tool.getToolBranchGroup();

			// The walk begins at the tool group's parent and climbs until it finds a
			// TransformGroup or runs past the root, where getParent gives null.
			do toolG = (Group)toolG.getParent();
			while ((toolG != null) && !(toolG instanceof TransformGroup));

			if (toolG != null) 			// no enclosing transform group found otherwise
			{
				// The local transform is cleared first so the position set on the enclosing group
				// is not offset again by an older local transform.
				tool.setToolTransform(new Transform3D());	// clear its local transform
				((TransformGroup)toolG).setTransform(toolTransform);	// set the global
			}
		}
		
		//--- Now compute difference so we can "reselect" the camera as "currently selected" ----------------//

		// get the current position
		Vector3f currentPos = new Vector3f();
        // Only the translation of the current camera transform is read here; its rotation is kept
        // as it is in transforms[1].
        cameraPosTransform.get(currentPos);

        // difference to add to camera
        currentPos.sub(cameraPos);

		Transform3D moveCameraXform = new Transform3D();
		moveCameraXform.setTranslation(currentPos);

	    // Order matters to callers: index 0 is the move offset and index 1 is the current camera
	    // transform, which is the order setCameraView reads them in.
	    Transform3D[] transforms = new Transform3D[2];
		transforms[1] = cameraPosTransform;
		transforms[0] = moveCameraXform;

		return transforms;
	}

	/**
	 * Same framing as getCameraViewTransform, but the rotation comes from viewDir and upDir;
	 * viewDir is negated and scaled in place, so the caller's vector is changed.
	 */
	public Transform3D[] getCameraRotationAndViewTransform (Vector3f viewDir, Vector3f upDir, BranchGroup[] bgs, double scale)
	{
		Transform3D[] transforms = getCameraRotationTransform(viewDir, upDir);
		Transform3D cameraPosTransform = (Transform3D)transforms[0];
		Transform3D cameraPosTransform2 = (Transform3D)transforms[1];

		// get the MouseTransformAdapter and find the camera
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();

		// The viewing plane is set twice: first with the rotation pair here, then again with the
		// computed move offset once the framing distance is known.
		mta.changeViewingPlane(cameraPosTransform2, cameraPosTransform);

		// how many transform groups
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int i = 0; i < bgs.length; i++) {

			Point3d position = new Point3d();
			SceneFile sceneFile = getSceneFile(bgs[i]);
			if (sceneFile != null)
			{
				sceneFile.setCenter(position);				
				positions[i] = position; 
			}
			else 
				positions[i] = position;	
		}
		
		// compute the object's bounding box and center-point
		Point3d boundingBoxMidpoint = new Point3d();
		double maxDimension = getObjectScaleAndPosition(bgs, positions, boundingBoxMidpoint);

		//- compute the required distance to translate the view to fill view with object ----------------------//
		double FOV = universe3D.getView().getFieldOfView();
		double distance = scale*(maxDimension/Math.tan(FOV));

		// reset the center of rotation in the mouse adapter
		renderApp.getMouseTransformAdapter().setCenterOfMass(boundingBoxMidpoint);

		// cameraPos is the point to which we need to move the root...relative to COM of all bgs
		Vector3f cameraPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
		
		// set the move speed relative to the object size
		mta.setMoveSensitivity(maxDimension/500);

		// displacement vector along view direction to position of current camera 
		viewDir.negate();
		viewDir.scale((float)distance);

		cameraPos.sub(viewDir);
		
		//--- Now compute difference so we can "reselect" the camera as "currently selected" ----------------//

		// get the current position
		Vector3f currentPos = new Vector3f();
        cameraPosTransform2.get(currentPos);

        // difference to add to camera
        currentPos.sub(cameraPos);

		Transform3D moveCameraXform = new Transform3D();
		moveCameraXform.setTranslation(currentPos);

		mta.changeViewingPlane(cameraPosTransform2, moveCameraXform);

		// return the rotation transforms
	    	Transform3D[] rtTransform = new Transform3D[2];
		rtTransform[1] = cameraPosTransform2;
	    	rtTransform[0] = cameraPosTransform;

		return rtTransform;
	}

	/* ---------------------------------------------------------------------- */
	
	public void setPolygonAttributes (int rasterMode, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setPolygonAttributes(rasterMode, bgs);
	}
	public void setPolygonAttributes (int rasterMode, BranchGroup[] bgs)
	{
		PolygonAttributesOp wireOp = new PolygonAttributesOp(rasterMode);
		// Every set* operation walks the chosen subtrees with the same value of 4 as the second
		// argument to executeOnSubtrees.
		wireOp.executeOnSubtrees(bgs, 4);
	}


	class PolygonAttributesOp extends Java3DSceneGraphOperator {
		int rasterMode;
		/**
		 * Appearances shared by several shapes are rewritten only once for each operator instance,
		 * since iteratedApp records each Appearance already handled.
		 */
		ArrayList<Appearance> iteratedApp = new ArrayList<Appearance>();

		PolygonAttributesOp(int state) {
			setState(state);
		}

		final void setState(int state) {
			this.rasterMode = state;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				// Shapes whose appearance capabilities are not both set are skipped without any
				// message, unlike ShadingAttributesOp, which prints one.
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					Appearance a = newshape.getAppearance();
					if (a != null && !iteratedApp.contains(a)) {
						if (a.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE)) {
							// Culling is turned off so that in point and line raster modes both
							// faces of every polygon are drawn.
							PolygonAttributes polyattr = new PolygonAttributes(rasterMode, PolygonAttributes.CULL_NONE, 0, true);
							a.setPolygonAttributes(polyattr);
							newshape.setAppearance(a);
							iteratedApp.add(a);
						}
					}
				}
			}
			return null;
		}
	}		
	
	/* ---------------------------------------------------------------------- */

	public void setShadingAttributes (int shadingModel, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setShadingAttributes(shadingModel, bgs);
	}
	
	public void setShadingAttributes (int shadingModel, BranchGroup[] bgs)
	{
		ShadingAttributesOp shadingModelOp = new ShadingAttributesOp(shadingModel);
		shadingModelOp.executeOnSubtrees(bgs, 4);
	}

	class ShadingAttributesOp extends Java3DSceneGraphOperator {
		int shadingModel;

		ShadingAttributesOp(int val) {
			setState(val);
		}

		final void setState(int val) {
			this.shadingModel = val;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				// geom is read but not used below.
				GeometryArray geom = (GeometryArray)newshape.getGeometry();
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ))
				{
					// Unlike the polygon and texture operators, there is no null check here, so a
					// shape with no Appearance will throw at the capability test.
					Appearance a = newshape.getAppearance();

					    if(a.getCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE))	
					    
					    {
						ColoringAttributes coloringAttr = a.getColoringAttributes( );
						// A ColoringAttributes made here gets read and write rights for the shade
						// model and color, so later calls can change it at run time.
						if( coloringAttr == null )
						{
							coloringAttr = new ColoringAttributes();
							coloringAttr.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
						}
						
						coloringAttr.setShadeModel(shadingModel);
						a.setColoringAttributes(coloringAttr);
						newshape.setAppearance(a);
					}
					
					else 
					{
						System.out.println("Cannot change appearance for current object in tree, must set ALLOW_COLORING_ATTRIBUTES_READ/WRITE flags.");
					}
				}
				else 
				{
					System.out.println("Cannot change appearance for current object in tree, must set ALLOW_APPEARANCE_READ/WRITE flags.");
				}
			}				

			return null;
		}
	}

	/*---------------------------------------------------------------------*/

	class TextureModeOp extends Java3DSceneGraphOperator {
		int textureMode;

		TextureModeOp(int texstate) {
			setState(texstate);
		}

		void setState(int state) {
			this.textureMode = state;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					Appearance a = newshape.getAppearance();
					if (a != null && a.getCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE)) {
						// A fresh TextureAttributes replaces any existing one, so its other
						// settings go back to their defaults.
						TextureAttributes texAttr = new TextureAttributes();
						texAttr.setTextureMode(textureMode);
						a.setTextureAttributes(texAttr);
						newshape.setAppearance(a);
					}
				}
			}
			return null;
		}
	}
	
	public void setTextureMode (int texMode, BranchGroup[] bgs)
	{
		TextureModeOp texModeOp = new TextureModeOp(texMode);
		texModeOp.executeOnSubtrees(bgs, 4);
	}

	public void setTextureMode (int texMode, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setTextureMode(texMode, bgs);
	}

	/* ---------------------------------------------------------------------- */
	
	class AppearanceModeOp extends Java3DSceneGraphOperator {
		Appearance ap;

		AppearanceModeOp(Appearance ap) {
			this.ap = ap;
		}

		@Override
		public Object execute(Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					// All matched shapes are given the same Appearance object, so a later change
					// to it affects every one of them.
					newshape.setAppearance(ap);
				}
			}
			return null;
		}
	}
	
	public void setAppearance (Appearance ap, BranchGroup[] bgs)
	{
		AppearanceModeOp appMode = new AppearanceModeOp(ap);
		appMode.executeOnSubtrees(bgs, 4);
	}
	public void setAppearance (Appearance ap, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setAppearance(ap, bgs);
	}
	
	/*----------------------------------------------------------------------*/

	public class AmbientOcclusionOp extends Java3DSceneGraphOperator {
		
		private BranchGroup root;
		private int samples;
		private float radius;
	
		public AmbientOcclusionOp(BranchGroup root, int samples, float radius) {
			this.root = root;
			this.samples = samples;
			this.radius = radius;
		}
		
		@Override
		public Object execute(Node node)
		{
			if (node instanceof Shape3D) {
				// The cast assumes every Shape3D under these groups is a DynamicShape3D; any other
				// Shape3D throws ClassCastException.
				DynamicShape3D shape = (DynamicShape3D)node;
				// Occlusion is computed against the whole objRoot scene, not just the chosen
				// subtrees, so other objects can also block the samples.
				AmbientOcclusion.computeAmbientOcclusion(root, shape, samples, radius);
			}
			return null;
		}
	}
	
	public void computeAmbientOcclusion (int samples, float radius, BranchGroup[] bgs)
	{
	    // Apply a shader to the user bgs so that they use ambient occlusion values instead of color
		
		ShaderAppearance a = new ShaderAppearance();
		Java3DUtils.setStandardPermissions(a);
		
		String vertexProgram = null;
		String fragmentProgram = null;
		
		try 
		{
			vertexProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/AO.vert"));
			fragmentProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/AO.frag"));
		} 
		catch (IOException e) 
		{
			// If either shader cannot be read, the whole application exits with status 1 and
			// prints nothing.
			System.exit(1);
		}
	
		Shader[] shaders = new Shader[2];
		shaders[0] =  new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertexProgram);
		shaders[1] =  new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
		
		ShaderProgram shaderProgram = new GLSLShaderProgram();
		shaderProgram.setShaders(shaders);
		// The vertex shader gets the attribute name vTangent, so the geometry must supply a vertex
		// attribute in that slot.
		shaderProgram.setVertexAttrNames(new String[]{"vTangent"});
		
		a.setShaderProgram(shaderProgram);
		// The shader appearance is applied before occlusion is computed, and the one
		// ShaderAppearance is shared by every shape in bgs.
		setAppearance(a, bgs);
		
		AmbientOcclusionOp aoOp = new AmbientOcclusionOp(objRoot, samples, radius);
		aoOp.executeOnSubtrees(bgs, 4);
		System.out.println("Ambient Occlusion calculation is completed.");
	}
	
	public void computeAmbientOcclusion (int samples, float radius, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++)
		{
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		// Collision is turned on for the groups before occlusion is computed; this holds only for
		// the dataset-index overload.
		setCollisionAttributes(true, bgs);
		computeAmbientOcclusion(samples, radius, bgs);
	}
	
	/*----------------------------------------------------------------------*/

	public void setCollisionAttributes (boolean collidable_onoff, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setCollisionAttributes(collidable_onoff,bgs);
	}

	CollisionEngine collider = null;
	static final int parameterset = 0;
	
    /**
     * @param collidable_onoff true to create a collision engine for the groups, false to disable collision for them
     * @param bgs groups to be collision-detection enabled or disabled
     */
    public void setCollisionAttributes (boolean collidable_onoff, BranchGroup[] bgs)
    {
	    if(collidable_onoff) 
	    {
        	// Each enable makes a new CollisionEngine covering only these groups, and any earlier
        	// engine is dropped from this field.
        	collider = new CollisionEngine(objRoot,bgs);
	    }
	    else if (collider != null)
	    { 
        	// Disabling with no engine yet created does nothing.
        	collider.disable(bgs);
	    }
    }


	/* ---------------------------------------------------------------------------------------------------------------- */
	/* --------------------------------------- a few simple utilities ----------------------------------------------- */
	/* ---------------------------------------------------------------------------------------------------------------- */
	
	public Point3d computeAllModelsCenter (BranchGroup[] bgs)
	{
		// how many transform groups
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int k = 0; k < bgs.length; k++) {

			Point3d position = new Point3d();

			SceneFile sceneFile = getSceneFile(bgs[k]);
			if (sceneFile != null)
			{
				// Only branches with a SceneFile get a position, and it stays at the origin; other
				// entries in positions stay null.
				positions[k] = position;  
			}
		}
		
		// compute the center of mass of all of the objects
		Point3d boundingBoxMidpoint = new Point3d();				
		computeObjectsScalesAndPositions(bgs, positions, boundingBoxMidpoint);

		return boundingBoxMidpoint;
	}

	
	
	/* ---------------------------------------------------------------------------------------------------------------- */
	/* -------------------------------  POINT SET STUFFS -------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------------------------------------------- */

	public void decimatePointSet (int setnum, int decimateby) 
	{
		// Only the tree lookup happens here; the decimatePointSet overload that takes a
		// BranchGroup does the actual work.
		searchTree(setnum);
	}
	
	public void decimatePointSet (BranchGroup branchParent, int decimateby) 
	{
		// storage space for group geometry
		Vector shapeVector = saveGroup(branchParent);
	    Point3d[] coordinates;
		Point3d[] decimatedCoordinates;
		Vector3f[] normals;
		Vector3f[] decimatedNormals;

		// make sure we can re-insert properly
		Group spinTg = (Group)branchParent.getParent();
		// The group is detached before its geometry is replaced and added back to the same parent
		// afterward; getParent must not be null here.
		branchParent.detach();
		
		for (int i = 0; i < shapeVector.size(); i++) {

			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();

		    coordinates = new Point3d[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) 
		    	coordinates[j] = new Point3d();	 
			
			Java3DGeometryUtils.universalGetCoordinates(coordinates , geom);

			// Every decimateby-th vertex is kept: 1003 vertices with decimateby 4 give 250 points,
			// at indices 0, 4, …, 996. A decimateby of 0 or less breaks this.
			int npts = (int)Math.floor((double)geom.getVertexCount() / decimateby);
			decimatedCoordinates = new Point3d[npts];
			
			for (int j = 0; j < npts; j++) 
				decimatedCoordinates[j] = new Point3d(coordinates[j*decimateby]);

		    PointArray newpoints;
		    
		    // save normals if they exist
			if ((geom.getVertexFormat()&GeometryArray.NORMALS) == GeometryArray.NORMALS)
			{
				normals = new Vector3f[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) 
			    	normals[j] = new Vector3f();	 
				
				// This fills coordinates again along with the normals, and normals use the same
				// stride as the coordinates.
				Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

				decimatedNormals = new Vector3f[npts];
				for (int j = 0; j < npts; j++) 
					decimatedNormals[j] = new Vector3f(normals[j*decimateby]);

				newpoints = new PointArray(npts,GeometryArray.COORDINATES | GeometryArray.NORMALS);
				newpoints.setNormals(0, decimatedNormals);
			    newpoints.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			    newpoints.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
			}
			else newpoints = new PointArray(npts,GeometryArray.COORDINATES);

			newpoints.setCoordinates(0, decimatedCoordinates);
		    // Raw capability numbers are set here, using the bit values GeometryArray defines.
		    newpoints.setCapability(18);
		    newpoints.setCapability(17);
			newpoints.setCapability(8);		    
		    newpoints.setCapability(0);
			newpoints.setCapability(1);

			// reset the geometry
			newshape.setGeometry(newpoints);

			// set up the point appearance
			Appearance a = new Appearance();
			Java3DUtils.setStandardPermissions(a);
		    PointAttributes pta = new PointAttributes();
		    pta.setPointSize(1.0f);
		    pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
		    pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		    a.setPointAttributes(pta);

			newshape.setAppearance(a);

			Java3DUtils.setStandardPermissions(newshape);
			    
			// record data set for child Shape3D
			SharpSurfaceProcessor pointsProc = new SharpSurfaceProcessor(2);
			// Each decimated shape is given SharpSurfaceProcessor(2) as its user data, which
			// replaces any user data it had before.
			newshape.setUserData(pointsProc);

		}
		spinTg.addChild(branchParent);
	}
	
	// =========================================================================== //

	public void changePointSize (int[] datasets, double delta_pct)
	{
		// Only the lookup is done here; the groups found are not passed to the BranchGroup
		// overload, so sizes do not change.
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
	}
	
	public void changePointSize (BranchGroup[] bgs, double delta_pct)
	{
		for (int k = 0; k < bgs.length; k++) {

			BranchGroup branchParent = bgs[k];

			Vector shapeVector = saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {

				Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ))
				{	
					// The appearance is assumed to be non-null; a shape with no Appearance throws
					// at the capability check.
					Appearance a = ((Shape3D)shapeVector.elementAt(i)).getAppearance();

					if(a.getCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE))
				    {
				    	// check for point attrs
				    	PointAttributes pointattr = a.getPointAttributes();
					    
				    	// if the object has no point attribs
				    	if (pointattr == null) 
				    	{
				    		pointattr = new PointAttributes();
						    pointattr.setCapability(PointAttributes.ALLOW_SIZE_READ);
						    pointattr.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
				    	}
				    	
				    	if(pointattr.getCapability(PointAttributes.ALLOW_SIZE_READ)&&pointattr.getCapability(PointAttributes.ALLOW_SIZE_WRITE))
			        	{
					        // delta_pct becomes the absolute point size; it is not applied as a
					        // relative change.
					        pointattr.setPointSize((float)delta_pct);						
							a.setPointAttributes(pointattr);
							newshape.setAppearance(a);
						} 
			        	else System.out.println("No RW access to PointAttributes.ALLOW_SIZE_READ/WRITE");			
				    }
		        	else System.out.println("No RW access to PointAttributes.ALLOW_POINT_ATTRIBUTES_READ/WRITE");
				}
				else System.out.println("No RW access to Shape3D.ALLOW_APPEARANCE_READ/WRITE");
			}
		}
	}

	// gets the scale of the transform group of the given data set
	public double getScale(int dataset) 
	{		  
		Transform3D transform = new Transform3D();		  
		TransformGroup spinTg = searchTransformTree(dataset);
		// This assumes a TransformGroup exists for the dataset; if searchTransformTree gives null,
		// this throws.
		spinTg.getTransform(transform);
		return transform.getScale();
	}
	
	// =========================================================================== //
	
	public void changeScale (int[] datasets, double scale)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		changeScale(bgs, scale);
	}
}
