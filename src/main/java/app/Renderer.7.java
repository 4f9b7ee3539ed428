package app;
import algorithms.LevelsetGenerator;
import algorithms.MeshAlgorithms;
import algorithms.PolynomialFit;
import algorithms.Tesselator;
import datastructures.SharpGeometryInfo;
import datastructures.SharpSurfaceProcessor;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class Renderer extends Canvas3D {

	/**
	 * Sets the scale of the given datasets.
	 * 
	 * @param bgs
	 *            The datasets to scale.
	 * @param scale
	 */
	public static void changeScale(BranchGroup[] bgs, double scale) {

		// One Transform3D is reused for every dataset; it is refilled by getTransform on each
		// pass, so no state carries over between datasets.
		Transform3D transform = new Transform3D();

		for (int k = 0; k < bgs.length; k++) {
			// Each BranchGroup must hang directly under a TransformGroup, or this cast throws
			// ClassCastException; the whole scale change works through that parent.
			TransformGroup spinTg = (TransformGroup) bgs[k].getParent();
			spinTg.getTransform(transform);
			// setScale keeps the rotation and translation read from the parent and replaces only
			// the scale, so repeated calls set the scale rather than compound it.
			transform.setScale(scale);
			spinTg.setTransform(transform);
		}
	}

	/**
	 * Transforms some datasets with the given Transform3D matrix.
	 * 
	 * 
	 * @param datasets
	 * @param xform
	 */
	public void transformData(int[] datasets, Transform3D xform) {
		// Datasets are resolved to their BranchGroups first and then handled by the BranchGroup
		// overload, so both entry points apply the transform the same way.
		BranchGroup[] bgs = new BranchGroup[datasets.length];

		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = this.searchTree(datasets[k]);
			bgs[k] = branchParent;
		}//for k over datasets

		transformData(bgs, xform);
	}

	public void transformData(BranchGroup[] bgs, Transform3D xform) {
		Transform3D transform = new Transform3D();

		for (int k = 0; k < bgs.length; k++) {

			TransformGroup spinTg = (TransformGroup) bgs[k].getParent();

			spinTg.getTransform(transform);

			// each dataset gets xform applied to its own transform
			Transform3D result = new Transform3D(xform);
			// Multiplying xform on the left applies it after the dataset's existing transform, in
			// world terms; swapping the order would apply xform in the dataset's local frame
			// instead.
			result.mul(transform);
			spinTg.setTransform(result);
		}//for k over datasets
	}

	/**
	 * Change material properties for some datasets.
	 * 
	 * @param datasets
	 * @param shininess
	 * @param specularColor
	 * @param emissiveColor
	 * @param diffuseColor
	 */
	public void changeMaterial(int[] datasets, float shininess, Color3f specularColor,
			Color3f emissiveColor, Color3f diffuseColor) {

		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		Material materialAttr;

		boolean illum = false;
		// A null emissive colour, or pure black, leaves illum false; illum is not read again in
		// this method.
		if (emissiveColor != null && !emissiveColor.equals(new Color3f(0.0f, 0.0f, 0.0f))) {
			illum = true;
		}

		for (int k = 0; k < datasets.length; k++) {
			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {

				newshape = (Shape3D) shapeVector.elementAt(i);

				// Shapes whose Appearance cannot be both read and written are skipped silently,
				// since Java3D throws on live or compiled nodes that lack the capability.
				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					continue;
				}

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();

				// Material access needs its own capability pair on the Appearance; without both,
				// the shape is skipped rather than allowed to fail.
				if (!a.getCapability(a.ALLOW_MATERIAL_READ)
						|| !a.getCapability(a.ALLOW_MATERIAL_WRITE)) {
					continue;
				}// if can't read and write Appearance

				materialAttr = a.getMaterial();
				if (materialAttr == null) {
					System.out.println("Material is null!");
					// A shape with no Material gets a new one with the standard permissions, so
					// later calls can read and change it again.
					materialAttr = new Material();
					Java3DUtils.setStandardPermissions(materialAttr);
				}// if material == null

				// Any null colour argument leaves that colour of the Material as it was, so
				// callers can change one property alone.
				if (specularColor != null)
					materialAttr.setSpecularColor(specularColor);

				if (emissiveColor != null)
					materialAttr.setEmissiveColor(emissiveColor);

				if (diffuseColor != null)
					materialAttr.setDiffuseColor(diffuseColor);

				// Shininess below 1 means "leave unchanged"; values above 128 are clamped to 128,
				// so passing 500 sets 128.
				if (shininess >= 1.0f) {
					if (shininess > 128.0f)
						shininess = 128.0f;

					materialAttr.setShininess(shininess);
				}

				// The Material is reattached even when it was already present, which also covers
				// the newly created one.
				a.setMaterial(materialAttr);
				newshape.setAppearance(a);
				newshape.setAppearance(a);
			}// for i over shapeVector
		}// for k over datasets
	}

	/**
	 * Change transparency of some datasets.
	 * 
	 * @param datasets
	 *            Indices of the datasets to modify.
	 * @param transparency
	 *            New transparency value.
	 */
	public void changeTransparency(int[] datasets, double transparency) {

		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		TransparencyAttributes transparencyAttr;

		System.out.println("changing transparency ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found a shape. ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no setting for Appearance

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's TransparencyAttributes object.");
					continue;
				}// if can't change transparency

				transparencyAttr = a.getTransparencyAttributes();
				if (transparencyAttr == null) {
					// A new TransparencyAttributes is built only when the Appearance has none;
					// mode constant 2 is passed as it stands. The same value is set again below in
					// both cases.
					transparencyAttr = new TransparencyAttributes(2, (float) transparency);
					// Capability bits 0 to 5 are all enabled on the new object so the transparency
					// can be read and changed on later calls.
					transparencyAttr.setCapability(2);
					transparencyAttr.setCapability(3);
					transparencyAttr.setCapability(4);
					transparencyAttr.setCapability(5);
					transparencyAttr.setCapability(0);
					transparencyAttr.setCapability(1);
				}// if no initial TransparencyAttributes object

				System.out.println("... setting transparency to " + transparency + ". ");

				transparencyAttr.setTransparency((float) transparency);

				a.setTransparencyAttributes(transparencyAttr);
				newshape.setAppearance(a);

			}//for i over shapeVector
		}//for k over datasets
	}

	/**
	 * Same steps as the index-based overload, but the caller supplies the BranchGroups directly,
	 * so no tree lookup is done.
	 */
	public void changeTransparency(BranchGroup[] bgs, double transparency) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		TransparencyAttributes transparencyAttr;

		System.out.println("changing transparency ");

		for (int k = 0; k < bgs.length; k++) {

			branchParent = bgs[k];
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found a shape. ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no setting for Appearance

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's TransparencyAttributes object.");
					continue;
				}// if can't change transparency

				transparencyAttr = a.getTransparencyAttributes();
				if (transparencyAttr == null) {
					transparencyAttr = new TransparencyAttributes(2, (float) transparency);
					transparencyAttr.setCapability(2);
					transparencyAttr.setCapability(3);
					transparencyAttr.setCapability(4);
					transparencyAttr.setCapability(5);
					transparencyAttr.setCapability(0);
					transparencyAttr.setCapability(1);
				}// if no initial TransparencyAttributes object

				System.out.println("... setting transparency to " + transparency + ". ");

				transparencyAttr.setTransparency((float) transparency);

				a.setTransparencyAttributes(transparencyAttr);
				newshape.setAppearance(a);

			}
		}//for k over datasets
	}

	/**
	 * Change the ColoringAttributes of some datasets.
	 * 
	 * @param datasets
	 * @param newColor
	 */
	public void changeColor(int[] datasets, Color3f newColor) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		ColoringAttributes coloringAttr;

		System.out.println("changing color ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found shape3D... ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no appearance object

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_COLORING_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_COLORING_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's ColoringAttributes object.");
					continue;
				}// if no coloring attributes

				coloringAttr = a.getColoringAttributes();
				// A missing ColoringAttributes is created with read and write rights on colour and
				// shade model, so the colour can be changed again later.
				if (coloringAttr == null) {
					coloringAttr = new ColoringAttributes();
					coloringAttr.setCapability(coloringAttr.ALLOW_COLOR_READ);
					coloringAttr.setCapability(coloringAttr.ALLOW_COLOR_WRITE);
					coloringAttr.setCapability(coloringAttr.ALLOW_SHADE_MODEL_READ);
					coloringAttr.setCapability(coloringAttr.ALLOW_SHADE_MODEL_WRITE);
				}

				System.out.println("... setting color to " + newColor + ". ");
				coloringAttr.setColor(newColor);
				a.setColoringAttributes(coloringAttr);
				newshape.setAppearance(a);

			}// for i over shapeVector
		}//for k over datasets
	}

	/**
	 * Replaces the Appearance of every shape in some datasets.
	 * 
	 * @param datasets
	 * @param ap
	 */
	public void changeAppearance(int[] datasets, Appearance ap) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;

		System.out.println("changing appearance ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found shape3D... ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no appearance object

				// Every writable shape is given the same Appearance instance, so changing ap later
				// affects all of them together.
				newshape.setAppearance(ap);

			}// for i over shapeVector
		}//for k over datasets
	}

	/**
	 * Replaces each shape's normals with ones estimated from mesh connectivity. Only triangle and
	 * quad geometries, indexed or not, are changed; other types are left as they are.
	 */
	public void estimateMeshNormals(int mesh_setnum) {

		Shape3D meshShape;
		BranchGroup meshParent;
		GeometryArray meshGeometry;
		Vector3f newnormals[] = null;
		Object userdata;
		SharpSurfaceProcessor surfaceProcessor;
		Vector meshShapeVector;
		Point3d meshcoordinates[] = null;

		double coeffs[] = null;

		LevelsetGenerator LG = new LevelsetGenerator();

		// =================== MESH VERTEX DATA
		meshParent = this.searchTree(mesh_setnum);
		meshShapeVector = this.saveGroup(meshParent);

		LG = new LevelsetGenerator();

		for (int i = 0; i < meshShapeVector.size(); i++) {

			meshShape = (Shape3D) meshShapeVector.elementAt(i);
			userdata = ((Shape3D) meshShapeVector.elementAt(i)).getUserData();
			meshGeometry = (GeometryArray) meshShape.getGeometry();

			surfaceProcessor = null;
			IndexedGeometryArray igeom = null;
			GeometryArray geom = null;

			if (userdata != null && userdata instanceof SharpSurfaceProcessor) {
				surfaceProcessor = (SharpSurfaceProcessor) userdata;
			}// if userdata

			// 1) INPUT CHECKING

			if (meshGeometry instanceof IndexedGeometryArray)
				igeom = (IndexedGeometryArray) meshGeometry;
			else
				igeom = Java3DGeometryUtils.generateIndexedGeometryArray(meshGeometry);

			// 2) INPUT TYPE FILTERING
			if (meshGeometry instanceof IndexedTriangleArray
					|| meshGeometry instanceof IndexedQuadArray
					|| meshGeometry instanceof TriangleArray || meshGeometry instanceof QuadArray) {

				// Estimate vertex normals from connectivity
				Vector3f newNormals[] = MeshAlgorithms
						.estimateNormalsFromConnectivityGraph(igeom);

				// normal indices follow the coordinate indices
				int[] newNormalIndices = new int[meshGeometry.getVertexCount()];
				// The index arrays are sized by the geometry's vertex count and start at index 0.
				int[] coordIndices = new int[meshGeometry.getVertexCount()];

				igeom.getCoordinateIndices(0, coordIndices);

				// Normal index j is copied from coordinate index j, so each vertex takes the
				// normal estimated for its shared coordinate. For example, index entries
				// 0,1,2,0,2,3 give normal indices 0,1,2,0,2,3.
				for (int j = 0; j < newNormalIndices.length; j++) {
					newNormalIndices[j] = coordIndices[j];
				}//for j over newNormalIndices

				// UPDATE GEOMETRY
				igeom.setNormalIndices(0, newNormalIndices);
				igeom.setNormals(0, newNormals);
				// The shape is handed the indexed geometry, so non-indexed input ends up replaced
				// by its indexed form.
				meshShape.setGeometry(igeom);
			}//if indexgeometry
		}//for i over shapevector

	}//estimatenormals

	/**
	 * Gives each point of a point set the normal of the closest mesh vertex.
	 * 
	 * @param pt_setnum
	 * @param mesh_setnum
	 */
	public void fixPointSetNormals(int pt_setnum, int mesh_setnum) {

		Shape3D meshShape, ptShape;
		BranchGroup meshParent;
		BranchGroup ptParent;
		GeometryArray meshGeometry, geom;
		Vector meshShapeVector, ptshapeVector;
		Point3d coordinates[], meshcoordinates[] = null;
		Vector3f normals[], meshnormals[] = null;

		// =================== MESH VERTEX DATA
		meshParent = this.searchTree(mesh_setnum);
		meshShapeVector = this.saveGroup(meshParent);
		// Only the first shape of the mesh dataset is used as the source of normals; other shapes
		// in it are ignored.
		meshShape = (Shape3D) meshShapeVector.elementAt(0);
		meshGeometry = (GeometryArray) meshShape.getGeometry();

		searchTransformTree(0);

		// The arrays are filled with fresh objects first, because universalGetCoordinates writes
		// into the elements passed to it.
		meshcoordinates = new Point3d[meshGeometry.getVertexCount()];
		meshnormals = new Vector3f[meshGeometry.getVertexCount()];
		for (int j = 0; j < meshGeometry.getVertexCount(); j++) {
			meshcoordinates[j] = new Point3d();
			meshnormals[j] = new Vector3f();
		}//for j over mesh vertices.
		Java3DGeometryUtils.universalGetCoordinates(meshcoordinates, meshnormals, meshGeometry);

		LevelsetGenerator normGen = new LevelsetGenerator();

		// get list of points
		ptParent = this.searchTree(pt_setnum);
		ptshapeVector = this.saveGroup(ptParent);

		// get population of PointSet..
		System.out.println("This point object contains " + ptshapeVector.size() + " sets of points.");

		for (int i = 0; i < ptshapeVector.size(); i++) {
			ptShape = (Shape3D) ptshapeVector.elementAt(i);
			geom = (GeometryArray) ptShape.getGeometry();

			coordinates = new Point3d[geom.getVertexCount()];
			normals = new Vector3f[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3d();
				normals[j] = new Vector3f();
			}//for j over geom vertices
			System.out.println("Geometry has " + geom.getVertexCount() + " vertices.");

			Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);

			for (int j = 0; j < coordinates.length; j++) {
				// Asking for one neighbour gives the single nearest mesh vertex; element 0 of the
				// result is its index into meshcoordinates.
				int closest_meshpt_index[] = normGen.find_neighbors(meshcoordinates,
						coordinates[j], 1);

				System.out.println("meshPt " + meshcoordinates[closest_meshpt_index[0]]
						+ " is closest to " + coordinates[j]);
				// The normal is copied into a new vector so the point set and the mesh do not
				// share Vector3f objects.
				normals[j] = new Vector3f(meshnormals[closest_meshpt_index[0]]);
			}//for j over coordinate

			// Coordinates are written back along with the new normals, which replaces each point's
			// normal with that of its nearest mesh vertex.
			Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, geom);

		}//for i over ptshapeVector
	}

	/**
	 * Class representing the material properties of an object.
	 */
	private static class ObjectFileMaterial {
		/**
		 * Ka, Kd and Ks stay null and illum and Ns stay -1 until they are set, so -1 and null mean
		 * "not given".
		 */
		public Color3f Ka = null;
		public Color3f Kd = null;
		public Color3f Ks = null;
		public int illum = -1;
		public float Ns = -1;
		public Texture2D t = null;
		public boolean transparent;

		public ObjectFileMaterial() {}
	}

	/**
	 * Fit a polynomial to a surface stored as a Java3D BranchGroup.
	 * 
	 * @param setnum
	 *            Index of surface to fit.
	 * @param degree
	 *            Degree of polynomial.
	 * @param coeff_file
	 *            Filename to save coefficients to.
	 * @param weight
	 *            Weight used by the gradient fits.
	 * @param fit_type
	 *            Type of implicit polynomial fitting to perform. 0 = eigenvalue
	 *            fit, 3 = gradient fit with unit weight, 4 and 16 = gradient
	 *            fit with the given weight
	 * @return The coefficients of the fitted polynomial.
	 */
	public double[] IP_Fitter(int setnum, int degree, String coeff_file, double weight,
			int fit_type, double parms[]) {

		GeometryArray geom;
		Point3d coordinates[];
		Vector3f normals[];
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Object userdata;
		SharpGeometryInfo geominfo;
		PolynomialFit pfit;
		double coeffs[] = null;

		geominfo = null;

		// get population of PointSet..
		branchParent = this.searchTree(setnum);

		shapeVector = this.saveGroup(branchParent);
		TransformGroup spinTg = this.searchTransformTree(setnum);
		// removing branchGroup temporarily!!!
		branchParent.detach();

		for (int i = 0; i < shapeVector.size(); i++) {
			newshape = (Shape3D) shapeVector.elementAt(i);
			geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
			String XStr = new String(geom.getClass().toString());

			userdata = newshape.getUserData();
			if (userdata != null && userdata instanceof SharpGeometryInfo) {

				geominfo = (SharpGeometryInfo) userdata;

			}// if userdata

			// Convert points to an array
			if (geom instanceof IndexedGeometryArray) {
				// Indexed geometry is expanded to a plain GeometryArray, so the fit gets one
				// coordinate and normal per vertex.
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray) geom);
			}

			// if there's no normal/geometry defined, get from estimation
			// algorithms if point fit and normals not of type 0
			if (((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) && fit_type != 0) {
				geom = estimateShapeNormals(newshape);
				newshape.setGeometry(geom);

				// The shape gets a new Appearance with point size 1 and read and write rights on
				// appearance and geometry, so later colour, material and transparency changes pass
				// their capability checks.
				Appearance a = new Appearance();
				Java3DUtils.setStandardPermissions(a);

				PointAttributes pta = new PointAttributes();
				pta.setPointSize(1.0f);
				pta.setCapability(pta.ALLOW_SIZE_READ);
				pta.setCapability(pta.ALLOW_SIZE_WRITE);
				a.setPointAttributes(pta);

				newshape.setAppearance(a);
				newshape.setCapability(newshape.ALLOW_APPEARANCE_READ);
				newshape.setCapability(newshape.ALLOW_APPEARANCE_WRITE);
				newshape.setCapability(newshape.ALLOW_GEOMETRY_READ);
				newshape.setCapability(newshape.ALLOW_GEOMETRY_WRITE);
				newshape.setCapability(11);

			}// if no normals

			coordinates = new Point3d[geom.getVertexCount()];
			normals = new Vector3f[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3d();
				normals[j] = new Vector3f();
			}//for j over vertices
			Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

			// First, do the FITTING
			pfit = new PolynomialFit();

			// Fit types 4 and 16 behave the same here; 3 fixes the weight at 1. Any other type
			// leaves coeffs as it was, which is null on the first shape.
			switch (fit_type) {
			case (3):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, 1);
				break;
			case (4):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, weight);
				break;
			case (16):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, weight);
				break;
			case (0):
				coeffs = pfit.eigenvalue_fit(coordinates, degree);
			}//switch

			System.out.println("Fitting Residual = " + pfit.getResidual());

			try {
				FileOutputStream fos = null;

				// A null file name writes to quart_3d.coeff in the working directory. Each shape
				// overwrites the same file, so only the last shape's coefficients remain.
				if (coeff_file == null) {
					System.out.println("Writing 3D coefficient vector to disk as quart_3d.coeff.");
					fos = new FileOutputStream("quart_3d.coeff");
				} else {
					System.out.println("Writing 3D coefficient vector to disk as " + coeff_file
									+ ".");
					fos = new FileOutputStream(coeff_file);
				}

				for (int j = 0; j < coeffs.length; j++) {
					System.out.println(coeffs[j]);
					// Coefficients are written as text, one value per line, in the order the fit
					// returns them.
					fos.write(new String(coeffs[j] + "\n").getBytes());
				}
				fos.close();
			} catch (Exception e) {
				System.out.println(e);
			}// try-catch writing coeffs

		}//for over each shape in shape vector
		// re-adding the branchGroup
		spinTg.addChild(branchParent);
		// Only the coefficients of the last shape are returned when the dataset holds several
		// shapes.
		return coeffs;
	}//ipfitter

	public double[] ThreeL_Fitter(int setnum, int degree, String coeff_file) {
		GeometryArray geom;
		Point3d coordinates[];
		Vector3f normals[];
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		PolynomialFit pfit;
		BranchGroup surfShape;
		double coeffs[] = null;
		BranchGroup bg;

		surfShape = null;

		// ================== ==========================
		// ================== GET SURFACE LEVELSET DATA.
		// ================== ==========================
		bg = this.searchTree(setnum);
		// dataset boundaries
		Point3d max_xyz_filter = this.getMaxXYZ(bg);
		Point3d min_xyz_filter = this.getMinXYZ(bg);

		// get population of PointSet..
		branchParent = this.searchTree(setnum);
		Point3d dataCenterXYZ = this.getDataCenterXYZ(branchParent);

		shapeVector = this.saveGroup(branchParent);
		TransformGroup spinTg = this.searchTransformTree(setnum);
		// removing branchGroup temporarily!!!
		branchParent.detach();

		for (int i = 0; i < shapeVector.size(); i++) {
			newshape = (Shape3D) shapeVector.elementAt(i);
			geom = (GeometryArray) newshape.getGeometry();
			String XStr = new String(geom.getClass().toString());
			// TriangleArray only prints a notice here; the else branch below then reports it again
			// as unsupported.
			if (XStr.endsWith(".TriangleArray"))
				System.out.println("Can't extract levelsets from TriangleArrays yet");
			// The class name is matched by suffix, so only a plain PointArray is fitted and
			// subclasses are not.
			if (XStr.endsWith(".PointArray")) {
				coordinates = new Point3d[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) {
					coordinates[j] = new Point3d();
				}//for j over vertices
				// Coordinates are read before normals are estimated, because geom may be replaced
				// by estimateShapeNormals.
				geom.getCoordinates(0, coordinates);

				// if there's no normal/geometry defined, get from estimation
				// algorithms
				if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
					geom = estimateShapeNormals(newshape);
					newshape.setGeometry(geom);
					Appearance a = new Appearance();
					Java3DUtils.setStandardPermissions(a);
					PointAttributes pta = new PointAttributes();
					pta.setPointSize(1.0f);
					pta.setCapability(pta.ALLOW_SIZE_READ);
					pta.setCapability(pta.ALLOW_SIZE_WRITE);
					a.setPointAttributes(pta);
					newshape.setAppearance(a);
					newshape.setCapability(newshape.ALLOW_APPEARANCE_READ);
					newshape.setCapability(newshape.ALLOW_APPEARANCE_WRITE);
					newshape.setCapability(newshape.ALLOW_GEOMETRY_READ);
					newshape.setCapability(newshape.ALLOW_GEOMETRY_WRITE);
					newshape.setCapability(11);
				}// if no normals

				normals = new Vector3f[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) {
					normals[j] = new Vector3f();
				}//for j over vertices
				geom.getNormals(0, normals);

				// OK. NOW WE'RE READY TO FIT THE POINTS
				// First, do the FITTING
				double weight = 1.0;
				pfit = new PolynomialFit();
				// The 3L fit uses unit weight and a fixed 5.0 as its last argument.
				coeffs = pfit.ThreeL_Weighted_Fit(degree, coordinates, normals, weight, 5.);
				System.out.println("3L Fitting Residual = " + pfit.getResidual());

				try {
					FileOutputStream fos = null;

					if (coeff_file == null) {
						System.out.println("Writing 3D coefficient vector to disk as quart_3d.coeff.");
						fos = new FileOutputStream("quart_3d.coeff");
					} else {
						System.out.println("Writing 3D coefficient vector to disk as "
										+ coeff_file + ".");
						fos = new FileOutputStream(coeff_file);
					}

					for (int j = 0; j < coeffs.length; j++) {
						System.out.println(coeffs[j]);
						fos.write(new String(coeffs[j] + "\n").getBytes());
					}
					fos.close();
				} catch (Exception e) {
					System.out.println(e);
				}// try-catch writing coeffs

			} else {
				System.out.println("Detected Shape3D of type " + XStr);
				System.out.println("I cannot fit a polynomial to this datatype, so sorry.");
			}

		}//for over each shape in shape vector
		// re-adding the branchGroup
		spinTg.addChild(branchParent);
		return coeffs;
	}

	/**
	 * Tesselates the implicit polynomial within the bounds of the given
	 * dataset.
	 */
	BranchGroup TesselateIP(int setnum, int degree, double[] coeffs, double cubesize,
			double tolerance, boolean oneSurface) {
		// =============================================================
		// ============================ TESSELATE SURFACE USING MARCHING CUBES
		// =============================================================

		BranchGroup surfShape = null;
		BranchGroup bg = this.searchTree(setnum);

		Point3d max_xyz_filter = this.getMaxXYZ(bg);
		Point3d min_xyz_filter = this.getMinXYZ(bg);
		Point3d dataCenterXYZ = this.getDataCenterXYZ(bg);

		Tesselator tess = new Tesselator();
		// Bounds and centre come from the dataset, so the surface is tessellated only inside that
		// dataset's box.
		return TesselateIP(setnum, degree, coeffs, cubesize, tolerance, min_xyz_filter,
				max_xyz_filter, dataCenterXYZ, oneSurface);
	}

}//class
