package app;
import algorithms.LevelsetGenerator;
import algorithms.PolynomialFit;
import algorithms.SharpEstimator;
import algorithms.Tesselator;
import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicShape3D;
import java.util.Random;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;
import math.Matrix;
import utils.Java3DGeometryUtils;
import utils.Java3DUtils;


public class Renderer extends Canvas3D
{
	private static class ObjectFileMaterial
	{
		public Color3f Ka = null;
		public Color3f Kd = null;
		public Color3f Ks = null;
		public int illum = -1;
		public float Ns = -1.0f;
		public Texture2D t = null;
		public boolean transparent;

		public ObjectFileMaterial(){}
	}

	/**
	 * Tesselates the implicit polynomial inside the given bounds and wraps the triangles in a
	 * shape. setnum is not used here.
	 */
	public static BranchGroup TesselateIP(int setnum, int degree, double[] coeffs,
		double cubesize, double tolerance,
		Point3d boundMin, Point3d boundMax,Point3d dataCenterXYZ,
		boolean oneSurface)
	{
		BranchGroup surfShape = null;

		Tesselator surfacegen = new Tesselator();

		IndexedTriangleArray itris = surfacegen.Tesselate( degree, coeffs,cubesize,
			boundMin, boundMax, dataCenterXYZ,tolerance, oneSurface );

		DynamicShape3D surfaceshape = new DynamicShape3D();
		Java3DUtils.setStandardPermissions(surfaceshape);
		surfaceshape.setGeometry(itris);

		SharpSurfaceProcessor triProc = new SharpSurfaceProcessor(1);
		surfaceshape.setUserData(triProc);

		Appearance a = getStandardImplicitSurfaceAppearance();
		surfaceshape.setAppearance(a);

		surfShape = new BranchGroup();
		Java3DUtils.setStandardPermissions(surfShape);
		surfShape.addChild(surfaceshape);

		return surfShape;
	}

	/**
	 * Fills a material from OBJ-style fields. With illum 2, lighting and specular colour are
	 * enabled. Culling is off so that both sides of the surface are drawn, and the final true
	 * flips back-face normals so that inner faces are lit.
	 */
	public static Appearance getStandardImplicitSurfaceAppearance() 
	{
		Appearance a = new Appearance();
		Java3DUtils.setStandardPermissions(a);

		ObjectFileMaterial p = new ObjectFileMaterial();
		Material m = new Material();
		Java3DUtils.setStandardPermissions(m);
		p.Ka = new Color3f(0.0531f,0.0531f,0.0531f);
		p.Kd  = new Color3f(0.5755f,0.2678f,0.0000f);
		p.Ks  = new Color3f(0.3000f,0.3000f,0.3000f);
		p.Ns = 60.0f;
		p.illum = 2;
		p.transparent = false;
		if (p.Ka != null) m.setAmbientColor(p.Ka);
		if (p.Kd != null) m.setDiffuseColor(p.Kd);
		if (p.Ks != null && p.illum != 1) m.setSpecularColor(p.Ks);
		else if(p.illum == 1) m.setSpecularColor(0.0f,0.0f,0.0f);

		if (p.illum >= 1) {
			m.setLightingEnable(true);
			} else if (p.illum == 0) {
				m.setLightingEnable(false);
			}
			if (p.Ns != -1) m.setShininess(p.Ns);
			if (p.transparent) {
				a.setTransparencyAttributes(
					new TransparencyAttributes(
						TransparencyAttributes.NICEST,0));
				}
				a.setMaterial(m);

				PolygonAttributes polyattr =
					new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
						PolygonAttributes.CULL_NONE, 0.f, true);
					a. setPolygonAttributes(polyattr);	

					return a;
				}

				/**
				 * For each shape in the set, either replaces normal-less geometry with a point
				 * array carrying estimated normals, or makes existing normals point consistently.
				 * The branch is detached while it is edited, and spinTg is used both to read the
				 * transform and to re-attach the branch, so it must not be null at the end.
				 */
				public void resolveNormals(int setnum)
				{
					LevelsetGenerator normalfixer = new LevelsetGenerator();

					BranchGroup branchParent= (BranchGroup)searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);
					TransformGroup spinTg= searchTransformTree(setnum);
					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

						Transform3D Xform  = new Transform3D();
						if (spinTg!=null) spinTg.getTransform(Xform);

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						// Geometry without normals is replaced outright, so any index or triangle
						// structure is lost and the shape is drawn as 1-pixel points.
						if((geom.getVertexFormat() & GeometryArray.NORMALS) != GeometryArray.NORMALS)
						{
							// no normals present: replace the geometry with a point array carrying estimated normals
							geom = (GeometryArray)estimateShapeNormals(newshape);

							newshape.setGeometry(geom);
							Appearance a = new Appearance();
							Java3DUtils.setStandardPermissions(a);
							PointAttributes pta = new PointAttributes();
							pta.setPointSize(1.0f);
							pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
							pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
							a.setPointAttributes(pta);
							newshape.setAppearance(a);

							newshape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
							newshape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
							newshape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
							newshape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
							newshape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
						}
						else
						{
							// existing normals: make their directions consistent
							Vector3f[] normals = null;
							normals= new Vector3f[geom.getVertexCount()];
							for(int j = 0; j < geom.getVertexCount(); j++)
								normals[j] = new Vector3f();
							geom.getNormals(0, normals);

							Vector3f[] newnormals =normalfixer.ResolveNormalDirections(coordinates,normals);
							geom.setNormals(0,newnormals);
						}
					}

					spinTg.addChild(branchParent);
				}	

				public void unifyCoordinates(boolean coordinates_on,int[] datasets,boolean setIdentity)
				{
				}


				/**
				 * Makes all branch groups share the first group's transform. With setIdentity,
				 * that transform is rebuilt so that the first data set's centre maps to the origin
				 * and is scaled by the normalization factor. Otherwise the existing transform is
				 * reused. Each group's parent must be a TransformGroup, and bgs must not be empty.
				 */
				public void unifyCoordinates(boolean coordinates_on,BranchGroup [] bgs,boolean setIdentity)
				{
					boolean optVerbose=false;
					Transform3D xform = new Transform3D();
					Transform3D xform2 = new Transform3D();

					BranchGroup bg = bgs[0];
					TransformGroup spinTg= (TransformGroup)bg.getParent();

					if(!setIdentity)
					{
						spinTg.getTransform(xform);
					}
					else
					{
						Point3d datacenter=getDataCenterXYZ(bg);
						double normf=getViewingNormalizationFactor(bgs[0]);

						if (optVerbose)
						{
							System.out.println("normf "+normf);
							System.out.println("datacenter "+datacenter);
						}

						// Translation is -normf·centre because scaling is applied before
						// translation. For example, with centre (2,0,0) and normf 0.5, the centre
						// lands at 0.5·2 - 1 = 0.
						Vector3d translation_vector = new Vector3d(datacenter.x,datacenter.y,datacenter.z);
						translation_vector.scale(-1.0 * normf);
						xform.setTranslation(translation_vector);

						xform.setScale(normf);
						if(optVerbose)
							System.out.println("xform = " + xform );


						spinTg.setTransform(xform);
					}

					// apply the first dataset's transform to all remaining datasets
					for(int k=1;k<bgs.length;k++)
					{
						bg=bgs[k];

						spinTg = (TransformGroup)bg.getParent();
						spinTg.setTransform(xform);
					}
				}

				/**
				 * Builds a new point array from the shape's coordinates with normals estimated
				 * from the points alone. Any connectivity is dropped. The read and write
				 * capabilities are set so that later alignment steps can read and rewrite
				 * coordinates and normals.
				 */
				public GeometryArray estimateShapeNormals(Shape3D newshape)
				{
					System.out.println("No normals for point array. Must generate them.");

					GeometryArray geom= (GeometryArray)newshape.getGeometry();
					Point3d[] coordinates = new Point3d[geom.getVertexCount()];
					Vector3f[] normals = new Vector3f[geom.getVertexCount()];

					for(int j = 0; j < geom.getVertexCount(); j++)
						coordinates[j] = new Point3d();

					Java3DGeometryUtils.universalGetCoordinates(coordinates,geom);

					LevelsetGenerator genlevels= new LevelsetGenerator();
					normals= genlevels.getNormals(coordinates);

					PointArray newgeom = new PointArray(geom.getVertexCount(),
						GeometryArray.COORDINATES| GeometryArray.NORMALS);
					newgeom.setCoordinates(0,coordinates);
					newgeom.setNormals(0,normals);

					newgeom.setCapability(GeometryArray.ALLOW_INTERSECT);
					newgeom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COUNT_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
					newgeom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
					newgeom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);

					return newgeom;
				}

				/**
				 * Bootstrap estimate of the axis parameters. Each of numdatasets rows holds four
				 * values from one resample of the points, drawn with replacement and of the same
				 * size as the original. Before sampling, the data is centred and aligned to z
				 * through the Plucker axis. Every row is then applied to the data in turn, so the
				 * data ends up aligned by the last row. The geometry must carry normals, because
				 * getNormals is called without a format check.
				 */
				public Matrix estimateAxisCovariance(int setnum, int numdatasets)
				{
					int nparam = 4;
					Matrix SampleMatrix=null;;
					BranchGroup branchParent= (BranchGroup)searchTree(setnum);
					TransformGroup spinTg= searchTransformTree(setnum);
					Transform3D Xform  = new Transform3D();
					spinTg.getTransform(Xform);
					Vector shapeVector = saveGroup(branchParent);
					double scale = Xform.getScale();
					int numpoints= getNumPolygons(setnum)*3;
					if(numpoints==0)
						numpoints= getNumPoints(setnum);

					System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
					removeDataCenterXYZ(setnum);

					AlignDatatoZAxisPlucker(setnum,false);


					for (int m = 0; m < shapeVector.size(); m++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(m);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(m)).getGeometry();
						String classtype = new String(geom.getClass().toString());

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							coordinates[j]= new Point3d();
						geom.getCoordinates(0,coordinates);

						Vector3f[] normals= null;
						normals= new Vector3f[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							normals[j]= new Vector3f();
						geom.getNormals(0,normals);

						Matrix sampleindices=null;
						MatrixStream MAXstream=null;
						int samplesize=coordinates.length;
						Point3d[] resample_points= new Point3d[samplesize];
						Vector3f[] resample_normals= new Vector3f[samplesize];
						// The matrix is recreated for every shape, so only the rows of the last
						// shape survive the loop and are returned.
						SampleMatrix=new Matrix(numdatasets,nparam);

						System.out.println("Estimating axis using "+ numdatasets +" different datasets.");

						SharpEstimator se = new SharpEstimator();

						double[] ptInit =  new double[4];
							for (int i = 0; i < ptInit.length; i++)
								ptInit[i] = 0;

						Point3d localcenter = new Point3d();
						localcenter= PolynomialFit.data_center3D(coordinates);

						System.out.println("Centroid = "+localcenter);

						// The starting guess has only its first entry set, to the negated x of the
						// centroid; the other three start at zero.
						ptInit[0]= -localcenter.x;

						// bootstrap: each dataset is a resample of the points with replacement
						for(int j=0;j<numdatasets;j++)
						{
							sampleindices = new Matrix(1,samplesize);
							Random numGen = new Random();

							for(int i=0;i<samplesize;i++)
							{
								// Indices fall in [0, samplesize), so a point may be drawn several
								// times or not at all. A new unseeded Random is created per
								// dataset, so runs are not repeatable.
								sampleindices.data[0][i]=numGen.nextInt(samplesize);
							}

							for(int i=0;i<samplesize;i++)
							{
								resample_points[i]=new Point3d(coordinates[(int)sampleindices.data[0][i]]);
								resample_normals[i]=new Vector3f(normals[(int)sampleindices.data[0][i]]);
							}

							double [] paramvals= se.estimateAxisParameters(resample_points,resample_normals,localcenter,ptInit,0);


							System.out.println("Found solution to dataset "+j+".");

							for (int i=0; i< nparam; i++)
								SampleMatrix.data[j][i]=paramvals[i];

						}
						SampleMatrix.print();
					}

					double [] paramvec=new double[4];

					// If the group holds no shapes, SampleMatrix stays null and this loop fails.
					for (int i=0;i<SampleMatrix.getRows(); i++)
					{
						for (int j=0;j<nparam; j++)
							paramvec[j]=SampleMatrix.data[i][j];

						Point3d localcenter2 = new Point3d();
						localcenter2 = getDataCenterXYZ(branchParent);
						System.out.println("Centroid = "+localcenter2);

						AlignDatatoZAxis(setnum,paramvec,localcenter2);
					}
					return SampleMatrix;
				}

				/**
				 * Rotates the data so that the axis found by the Plucker solution lies on z. The
				 * shift to the axis point q0 and both rotations are applied only when the axis is
				 * not already exactly +z; otherwise the coordinates are written back as read.
				 * Normals are required because they are read without a format check.
				 */
				public void AlignDatatoZAxisPlucker(int setnum,boolean showprofile)
				{

					BranchGroup branchParent= (BranchGroup)searchTree(setnum);
					TransformGroup spinTg= searchTransformTree(setnum);
					Transform3D Xform  = new Transform3D();
					spinTg.getTransform(Xform);
					Vector shapeVector = saveGroup(branchParent);
					double scale = Xform.getScale();
					int numpoints= getNumPolygons(setnum)*3;
					if(numpoints==0)
					numpoints= getNumPoints(setnum);

					System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
					removeDataCenterXYZ(setnum);

					for (int m = 0; m < shapeVector.size(); m++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(m);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(m)).getGeometry();
						String classtype = new String(geom.getClass().toString());

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							coordinates[j]= new Point3d();
						geom.getCoordinates(0,coordinates);

						Vector3f[] normals= null;
						normals= new Vector3f[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							normals[j]= new Vector3f();
						geom.getNormals(0,normals);

						Vector3d q0 = new Vector3d();
						Vector3d v = new Vector3d();
						double [] axisangle = new double[4];

						Vector3d planenormal= new Vector3d(0.0,0.0,1.0);
						Transform3D rotator2 = new Transform3D();
						Transform3D rotcentroid=new Transform3D();

						AxisAngle4d Rotateaxis= new AxisAngle4d(axisangle);
						Quat4d qRotateaxis= new Quat4d();
						Vector3d r=new Vector3d();

						SharpEstimator se= new SharpEstimator();
						// Plucker solution: point on the axis (q0) followed by the axis direction (v)
						double [] paramInit=se.getPluckerSolution(coordinates,normals,1);


						q0.x= paramInit[0]; q0.y= paramInit[1]; q0.z=paramInit[2];
						v.x=paramInit[3]; v.y=paramInit[4]; v.z=paramInit[5];
						r.set(q0);

						if(!planenormal.equals(v))
						{
							planenormal.cross(planenormal, v);
							planenormal.normalize();

							axisangle[0]=planenormal.x;
							axisangle[1]=planenormal.y;
							axisangle[2]=planenormal.z;
							// The rotation axis is z×v and the angle is the negated arccos of v.z.
							// This assumes v is unit length, since arccos of a component is only
							// the angle for a unit vector. If v is exactly -z, the cross product
							// is zero and normalizing it yields no usable axis.
							axisangle[3]=-Math.acos(v.z);

							Rotateaxis = new AxisAngle4d(axisangle);
							qRotateaxis.set(Rotateaxis);
							rotator2.setRotation(qRotateaxis);

							for(int j=0;j<coordinates.length;j++)
							{
								coordinates[j].sub(r);
							}

							for(int j=0;j<coordinates.length;j++)
							{
								rotator2.transform(coordinates[j]);
							}

							for(int j=0;j<normals.length;j++)
							{
								rotator2.transform(normals[j]);
							}

							rotator2.transform(v);

							// r is negated and rotated, so r becomes the image of the origin after
							// the shift and rotation.
							r.scale(-1.0);

							rotator2.transform(r);

							System.out.println(" V ="+v);
							System.out.println(" r ="+r);

							// The second rotation about z uses the angle between r and the x axis.
							// arccos always gives an angle in [0, π], so the sign of r.y is
							// ignored. If r has zero length, the division yields NaN.
							rotcentroid.rotZ(Math.acos(r.x/r.length()));

							for(int j=0;j<coordinates.length;j++)
							{
								rotcentroid.transform(coordinates[j]);
							}

							for(int j=0;j<normals.length;j++)
							{
								rotcentroid.transform(normals[j]);
							}

							rotcentroid.transform(v);
							rotcentroid.transform(r);
							System.out.println(" V ="+v);
							System.out.println(" r ="+r);
						}

						// The geometry is written while the branch is detached, then re-attached
						// under the same transform group.
						branchParent.detach();
						geom.setCoordinates(0,coordinates);
						geom.setNormals(0,normals);
						spinTg.addChild(branchParent);



						if(showprofile)
							se.evaluateErrorFunctional(coordinates,normals,new Point3d(0.0,0.0,0.0),new Point3d(0.0,0.0,1.0),0,true);


					}

				}
				/**
				 * Translates the data so that pt is at the origin, then rotates so that dir maps
				 * onto +z. dir is normalized in place, so the caller's vector changes. Coordinates
				 * are never written back to the geometry here, so the group is only re-attached
				 * and its view transform reset.
				 */
				public void AlignDatatoZAxis(int setnum,Point3d pt, Vector3d dir)
				{

					Point3d [] coordinates=null;;
					Vector3f [] normals = null;;

					BranchGroup branchParent= (BranchGroup)searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);

					double [] axisangle = new double[4];
					Vector3d planenormal= new Vector3d(0.0,0.0,1.0);
					Transform3D rotator2 = new Transform3D();
					AxisAngle4d Rotateaxis= new AxisAngle4d(axisangle);
					Quat4d qRotateaxis= new Quat4d();
					TransformGroup spinTg= searchTransformTree(setnum);
					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
						Point3d centroid= new Point3d();

						coordinates= new Point3d[geom.getVertexCount()];

						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						// Normals are copied only when the vertex format has them; otherwise the
						// normals array from an earlier shape, or null, remains.
						if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
						{
							normals = new Vector3f[geom.getVertexCount()];
							for(int j = 0; j < geom.getVertexCount(); j++)
								normals[j] = new Vector3f();
							geom.getNormals(0, normals);
						}

						for(int j=0;j<coordinates.length;j++)
						{
							coordinates[j].sub(pt);
						}

						dir.normalize();
						planenormal= new Vector3d(0.0,0.0,1.0);
						// rotate about the axis perpendicular to both z and dir so that dir maps onto z
						if(!planenormal.equals(dir))
						{
							planenormal.cross(planenormal, dir);
							planenormal.normalize();

							axisangle[0]=planenormal.x;
							axisangle[1]=planenormal.y;
							axisangle[2]=planenormal.z;
							// This is the same construction as the Plucker alignment. It assumes
							// dir is not exactly -z, where the cross product would be zero.
							axisangle[3]=-Math.acos(dir.z);

							Rotateaxis = new AxisAngle4d(axisangle);
							System.out.println("AxisAngle4d "+Rotateaxis.toString());
							qRotateaxis= new Quat4d();
							qRotateaxis.set(Rotateaxis);
							System.out.println("Quaternion "+qRotateaxis.toString());
							rotator2= new Transform3D();
							rotator2.setRotation(qRotateaxis);

							for(int j=0;j<coordinates.length;j++)
							{
								rotator2.transform(coordinates[j]);
							}

							if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
							{
								for(int j=0;j<normals.length;j++)
								{
									rotator2.transform(normals[j]);
								}
							}
						}
					}

					spinTg.addChild(branchParent);
					setViewingTransform(setnum);
				}

				public void AlignDatatoZAxis(int setnum,double [] paramvals, Point3d centroid)
				{

					Point3d [] coordinates=null;;
					Vector3f [] normals = null;;

					// Detaches the data set so its geometry can be edited, then re-attaches it
					// under the same transform group and recomputes the viewing transform. The
					// centroid argument supplies the axis base point; the centroid computed inside
					// the loop is only printed.
					BranchGroup branchParent= (BranchGroup)searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);


					Point3d localcenter = new Point3d();

					localcenter=getDataCenterXYZ(branchParent);

					TransformGroup spinTg= searchTransformTree(setnum);

					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
						Point3d centroid2= new Point3d();

						coordinates= new Point3d[geom.getVertexCount()];


						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						normals = new Vector3f[geom.getVertexCount()];
						for(int j = 0; j < geom.getVertexCount(); j++)
							normals[j] = new Vector3f();
						geom.getNormals(0, normals);

						// The local centroid is printed for diagnosis only; it is not used in the
						// transform below.
						localcenter= PolynomialFit.data_center3D(coordinates);

						System.out.println("Centroid = "+localcenter);

						// Two points on the estimated axis are built from the given centroid
						// shifted in x by paramvals[0]. The second point has z unchanged and the
						// first has z+1, so the two differ by one unit along z. With centroid
						// (0,0,0) and paramvals[0]=2, they are (2,0,1) and (2,0,0).
						Point3d axispt1= new Point3d(centroid);
						Point3d axispt2= new Point3d(centroid);

						axispt1.z+=1.0;
						axispt1.x+=paramvals[0];

						axispt2.x+=paramvals[0];

						Transform3D rotationMatrix = new Transform3D();

						Transform3D rotX = new Transform3D();
						Transform3D rotY = new Transform3D();
						Transform3D rotZ = new Transform3D();

						// paramvals[1..3] are the rotation angles about x, y and z
						rotX.rotX(paramvals[1]);
						rotY.rotY(paramvals[2]);
						rotZ.rotZ(paramvals[3]);


						// The rotation is the product X·Y·Z, so Z acts on a point first, then Y,
						// then X. Inverting it below undoes the estimated orientation.
						rotationMatrix.mul(rotX);
						rotationMatrix.mul(rotY);
						rotationMatrix.mul(rotZ);

						rotationMatrix.normalize();

						System.out.println("Rotation Matrix "+rotationMatrix);

						rotationMatrix.invert();

						System.out.println("Rotation Matrix Inverse"+rotationMatrix);

						for(int j=0;j<coordinates.length;j++)
						{
							rotationMatrix.transform(coordinates[j]);

						}

						for(int j=0;j<normals.length;j++)
						{
							rotationMatrix.transform(normals[j]);
						}

						// Points are rotated before being offset by the untransformed axis point,
						// so the offset is not rotated. Normals get no offset because they are
						// directions.
						for(int j=0;j<coordinates.length;j++)
						{
							coordinates[j].add(axispt2);
						}


						rotationMatrix.transform(axispt1);
						rotationMatrix.transform(axispt2);


						System.out.println("Axis point 1 = "+axispt1);
						System.out.println("Axis point 2 = "+axispt2);


						SharpEstimator se = new SharpEstimator();
						// The error profile is evaluated against the z axis through the origin,
						// and it reads the coordinates and normals after this alignment.
						se.evaluateErrorFunctional(coordinates, normals,new Point3d(0.0,0.0,0.0),new Point3d(0.0,0.0,1.0), 0, true);

						geom.setCoordinates(0,coordinates);
						geom.setNormals(0,normals);
					}

					spinTg.addChild(branchParent);

					setViewingTransform(setnum);

				}

			}
