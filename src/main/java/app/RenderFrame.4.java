package app;
import algorithms.surfacedatastructure.SurfaceDataConverter;
import algorithms.surfacedatastructure.SurfaceDataInterpreter;
import datastructures.SceneFile;
import datastructures.j3d.surface.DynamicShape3D;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import loaders.MatrixStream;
import loaders.obj.ObjectFile;
import loaders.ply.PLYFileReader;
import loaders.stl.STLFileReader;
import loaders.vrml.VRML97File;

import math.Matrix;
import seldetro.SceneGraphEditor;
import seldetro.lang.Grammar;
import seldetro.shapes.PrimitiveGroup;
import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class RenderFrame extends JFrame
implements RendererApplication, TreeSelectionListener, ChangeListener {

	public int objectIndex = 0;

	private transient SwingWorker loadURLworker = null;

	public void loadURL(URL url)
	throws Exception {
		String urlLC = url.toString().toLowerCase();
		String urlStr = url.toString();
		System.out.println("urlString = " + urlStr);

		String[] path_filename = stripPathChars(url);
		String path = path_filename[0];
		String filename = path_filename[1];

		String path_and_filename = url.getFile();

		int fileType = getFileType(urlStr);
		System.out.println("path+file = " + path_and_filename);

		URLConnection urlc = url.openConnection();
		long urlfileLength = urlc.getContentLength();
		System.out.println("Stream is " + urlfileLength + " bytes long.");
		// An unknown length (-1) ends loading silently before any stream is opened.
		if (urlfileLength < 0) {
			return;
		}
		InputStream istream = new BufferedInputStream(url.openStream());

		// The progress maximum is an int, so lengths above Integer.MAX_VALUE would overflow the
		// cast; the whole program exits instead.
		if (urlfileLength > Integer.MAX_VALUE) {
			System.out.println("Error:File length too large to store in 1-dimensional array");
			System.exit(0);
		}

		// doInBackground adds every group itself and returns null, so done() never adds a second
		// copy.
		loadURLworker =
		new SwingWorker<BranchGroup, Object>() {
			@Override
			public BranchGroup doInBackground() {
				BranchGroup[] sceneBG = null;

				int millisToDecideToPopup = 500;
				int millisToPopup = 1000;
				ProgressMonitorInputStream pmistream =
				new ProgressMonitorInputStream(null, "Reading ", istream);
				ProgressMonitor progressMonitor = pmistream.getProgressMonitor();
				progressMonitor.setMillisToDecideToPopup(millisToDecideToPopup);
				progressMonitor.setMillisToPopup(millisToPopup);
				progressMonitor.setMinimum(0);
				progressMonitor.setMaximum((int)urlfileLength);

				switch (fileType) {

					default :
						if (urlfileLength > Integer.MAX_VALUE) {
							System.out.println("Error:File length too large to store in 1-dimensional array");
							System.exit(0);
						}

						// A zip is recognised by ".zip" anywhere in the lowercased URL, not only
						// at its end.
						if (urlLC.indexOf(".zip") != -1) {
							sceneBG = readZipInputStream(pmistream, urlStr, filename, objectIndex);
						} else {
							sceneBG = readInputStream(pmistream, urlStr, filename, objectIndex);
						}

						if (sceneBG != null) {
							for (int bgIndex = 0; bgIndex < sceneBG.length; bgIndex++) {
								if (sceneBG[bgIndex] != null) {
									addToScene(sceneBG[bgIndex]);
								}
							}
						}

						return null;
				}//end switch
			}//end doInBackground

			//Runs on the event-dispatching thread.
			@Override
			protected void done() {
				try {
					BranchGroup sceneBG = get();
					if ((sceneBG != null) && (!isCancelled())) {
						addToScene(sceneBG);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		};//end SwingWorker
		// start loading
		loadURLworker.run();
		System.out.println("Waiting...");
		loadURLworker.get();
		System.out.println("Finished...");
	}//end loadURL

	/**
	 * Returns one group per readable entry, in archive order, or null if none produced a group;
	 * entries whose reader yields an array holding null still add a null element.
	 */
	public static BranchGroup[] readZipInputStream(InputStream istream, String urlLC, String filename, int objIndex) {
		BranchGroup[] parentBGs = new BranchGroup[1];
		BranchGroup parentNode = null;
		String zipEntryName;
		ZipEntry zipStreamEntry;
		ZipInputStream zipStream = new ZipInputStream(istream);
		ArrayList<BranchGroup> zipStreamBGs = new ArrayList<BranchGroup>();

		try {
			while ((zipStreamEntry = zipStream.getNextEntry()) != null) {
				zipEntryName = zipStreamEntry.getName();
				if (isValid3DFileExtension(zipEntryName)) {
					System.out.println("Reading zip file entry : " + zipEntryName);
					parentBGs =
					readInputStream(zipStream, zipEntryName, zipEntryName, objIndex);
					if (parentBGs != null) {
						// readInputStream only ever fills slot 0, so taking element 0 loses
						// nothing.
						zipStreamBGs.add(parentBGs[0]);
					}
				}// end if file valid
			}// end while zipEntries remaining

			// Closing the zip stream also closes the stream passed in; an exception mid-archive
			// skips the close but keeps the groups read so far.
			zipStream.close();
		}// end try
		catch (Exception e) {
			e.printStackTrace();
		}// end catch
		if (zipStreamBGs.size() > 0) {
			parentBGs = (BranchGroup[])zipStreamBGs.toArray(new BranchGroup[0]);
		} else {
			parentBGs = null;
		}
		return parentBGs;
	}// end readZipInputStream

	public static boolean isValid3DFileExtension(String urlLC) {
		// Substring checks, so ".m" also matches names such as ".mtl" or any path containing ".m";
		// ".stl" is not listed, so STL entries inside a zip are never read.
		if ((urlLC.indexOf(".pt") != -1) || (urlLC.indexOf(".data") != -1) ||
			(urlLC.indexOf(".m") != -1) || (urlLC.indexOf(".sphere") != -1) ||
			(urlLC.indexOf(".scan") != -1)) {
			return true;
		} else if (urlLC.indexOf(".obj") != -1) {
			return true;
		} else if (urlLC.indexOf(".wrl") != -1) {
			return true;
		} else if (urlLC.indexOf(".ply") != -1) {
			return true;
		} else if (urlLC.indexOf(".psm") != -1) {
			return true;
		}

		return false;
	}// end isValid3DFileExtension


	public static BranchGroup[] readInputStream(InputStream istream,
		String url,
		String fullpathfilename,
		int objIndex) {
		return readInputStream(istream, url, fullpathfilename, objIndex, false);
	}


	/**
	 * quiet suppresses the scan-parameter dialog, which then defaults to showing points.
	 */
	public static BranchGroup[] readInputStream(InputStream istream, String url, String fullpathfilename,
		int objIndex, boolean quiet) {
		BranchGroup[] parentBGs = new BranchGroup[1];
		BranchGroup parentNode = null;
		IndexedGeometryArray igeom = null;

		String urlLC = url.toLowerCase();

		try {
			// Detection is by substring, not by suffix, so the first matching branch in this chain
			// decides the reader; ".xyzr" is accepted here but is absent from
			// isValid3DFileExtension, so zip entries with that extension are skipped.
			if ((urlLC.indexOf(".pt") != -1) || (urlLC.indexOf(".data") != -1) ||
				(urlLC.indexOf(".m") != -1) || (urlLC.indexOf(".sphere") != -1) ||
				(urlLC.indexOf(".scan") != -1) || (urlLC.indexOf(".xyzr") != -1)) {
				MatrixStream datastream;
				Matrix[] matrices;  //read matrices from file
				String[] identifiers; //identifiers from file
				int[] pointsindex; //set once points are indexed, otherwise all are -1

				int[] ptxpointsindex; //set once ptxpoints are indexed, otherwise all are -1

				int[] normalsindex; //set once normals are indexed, otherwise all are -1

				datastream = new MatrixStream();

				// The ".m" test runs before the others and is a substring match, so any name
				// containing ".m" anywhere (for example a path segment) is read as type 3 even if
				// it also ends in ".pt" or ".scan".
				if (urlLC.indexOf(".m") != -1) {
					System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
					datastream.setType(3);
				} else if (urlLC.indexOf(".data") != -1) {
					System.out.println("Detected Octave compatible data file (.data) input file.");
					datastream.setType(1);
				} else if (urlLC.indexOf(".pt") != -1) {
					System.out.println("Detected ShaRP point data file (.pt) input file.");
					datastream.setType(0);
				} else if (urlLC.indexOf(".sphere") != -1) {
					System.out.println("Detected spherical (.sphere) input file.");
					datastream.setType(3);
				} else if (urlLC.indexOf(".scan") != -1) {
					System.out.println("Detected raw scan (.scan) input file.");
					// Scan files get a separately sized stream, replacing the one created above,
					// so the type set here applies to the new instance.
					datastream = new MatrixStream(30000000, 30000000);
					datastream.setType(4);
				} else if (urlLC.indexOf(".xyzr") != -1) {
					datastream.setType(5);
				}

				System.out.print("Reading File...");
				datastream.readStream(istream);
				System.out.println("Finish!");
				System.out.print("Converting to Matrices...");
				matrices = datastream.getMatrices();
				identifiers = datastream.getIdentifiers();
				datastream.freeMemory();
				System.out.println("Finish!");

				if (urlLC.indexOf(".sphere") != -1) {
					matrices = SurfaceDataInterpreter.interpretParticleData(matrices, identifiers);
				} else if (urlLC.indexOf(".xyzr") != -1) {
					Matrix ptsWReflectance = matrices[0];
					Point3d[] points = new Point3d[ptsWReflectance.getRows()];
					Color3f[] colors = new Color3f[ptsWReflectance.getRows()];
					System.out.println("Created point array with no normals.");
					int geometryFlags =
					GeometryArray.COORDINATES | GeometryArray.COLOR_3;
					PointArray pointGeometry = new PointArray(points.length, geometryFlags);
					for (int rowIdx = 0; rowIdx < ptsWReflectance.getRows(); rowIdx++) {
						points[rowIdx] = new Point3d(ptsWReflectance.data[rowIdx][0],
							ptsWReflectance.data[rowIdx][1],
							ptsWReflectance.data[rowIdx][2]);
						// The red channel divides the fourth column by 2000 while green and blue
						// divide by 2047, so a value of 2000 gives red 1.0 and green/blue about
						// 0.977; values above those limits give components over 1.0.
						colors[rowIdx] = new Color3f((float)(ptsWReflectance.data[rowIdx][3] / 2000.0),
							(float)(ptsWReflectance.data[rowIdx][3] / 2047.0),
							(float)(ptsWReflectance.data[rowIdx][3] / 2047.0));
					}// end for all rows in matrix
					pointGeometry.setCoordinates(0, points);
					pointGeometry.setColors(0, colors);

					DynamicShape3D pointShape = new DynamicShape3D();

					Java3DUtils.setStandardPermissions(pointGeometry);
					Java3DUtils.setStandardPermissions(pointShape);

					pointShape.setGeometry(pointGeometry);
					Appearance appearance = new Appearance();
					Java3DUtils.setStandardPermissions(appearance);
					ColoringAttributes colorattr =
					new ColoringAttributes(1.0f, 1.0f, 1.0f, ColoringAttributes.SHADE_FLAT);
					appearance.setColoringAttributes(colorattr);
					PointAttributes pta = new PointAttributes();
					pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
					pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
					pta.setPointSize(1.0f);
					appearance.setPointAttributes(pta);
					pointShape.setAppearance(appearance);

					parentNode = new BranchGroup();
					Java3DUtils.setStandardPermissions(parentNode);
					parentNode.addChild(pointShape);

					System.out.println("matrices.length = " + matrices.length);
					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}

					parentBGs[0] = parentNode;

					return parentBGs;
				}// end if .xyzr
				else if (urlLC.indexOf(".scan") != -1) {
					Hashtable parameters = new Hashtable();
					// Result codes from the parameter dialog: 1 reads displayMethod, latGrid,
					// lonGrid and isClosed from the table, 2 shows points, anything else cancels
					// and returns null instead of a one-element array.
					int result = 2; //without a dialog the scan is shown as points

					if (!quiet) {
						result = SurfaceDataInterpreter.inputScanFileParams(parameters);
					}
					if (result == 1) {
						// Unboxing throws NullPointerException if the dialog left a key unset; the
						// outer catch then prints it and the method returns an array holding null.
						boolean toMesh = (Boolean)parameters.get("displayMethod");

						//Display scan as mesh SurfaceData format to display mesh
						if (toMesh) {
							int latNum = (Integer)parameters.get("latGrid");
							int lonNum = (Integer)parameters.get("lonGrid");
							boolean isClosed = (Boolean)parameters.get("isClosed");
							igeom = SurfaceDataConverter.convertScanDataToMesh(matrices, latNum, lonNum, isClosed);
						} else {
							//Display each scanline as 2D mesh in SurfaceData format
							matrices = SurfaceDataInterpreter.interpretScanData(matrices, identifiers);
							identifiers = new String[1];
							identifiers[0] = "points0";
						}
					}
					else if (result == 2) {
						//Display scan as points in SurfaceData format
						matrices = SurfaceDataInterpreter.interpretScanData(matrices, identifiers);
						identifiers = new String[1];
						identifiers[0] = "points0";
					}
					else {
						//cancel the program
						System.out.println("Program cancelled.");
						return null;
					} //end else
				} //end if .scan

				if (igeom == null) {
					//pointsindex, normalsindex not yet set
					pointsindex = new int[matrices.length];
					ptxpointsindex = new int[matrices.length];
					normalsindex = new int[matrices.length];

					for (int i = 0; i < pointsindex.length; i++) {
						ptxpointsindex[i] = -1;
						pointsindex[i] = -1;
						normalsindex[i] = -1;
					}

					for (int i = 0; i < matrices.length; i++) {
						for (int j = 0; j < matrices.length; j++) {
							// The "ptxformatpts" test must come before "points", because
							// "ptxformatpts0" also contains "pts0" only, not "points0", yet a
							// reorder of the else-if chain would change which table an identifier
							// lands in.
							if (identifiers[i].indexOf("ptxformatpts" + j) != -1) {
								ptxpointsindex[j] = i;
								System.out.println("ptxpoints found at index = " + i);
							} else if (identifiers[i].indexOf("points" + j) != -1) {
								pointsindex[j] = i;
							} else if (identifiers[i].indexOf("normals" + j) != -1) {
								// Matches like "normals1" are tested against every j, so
								// "normals1" also contains no "normals0" but any identifier
								// lacking all three prefixes overwrites pointsindex[j] for every
								// j; later identifiers win, so order of matrices matters.
								normalsindex[j] = i;
							} else {
								pointsindex[j] = i;
							}// end else
						}// end for j
					}// end for i

					// With zero matrices parentNode stays null and the next call receives null;
					// any resulting exception is caught below and the method returns an array
					// holding null.
					if (matrices.length > 0) {
						parentNode = new BranchGroup();
					}

					Java3DUtils.setStandardPermissions(parentNode);
					// Loop bound is matrices.length, so slot i of each index table means "the i-th
					// numbered point set", not the i-th matrix.
					for (int i = 0; i < matrices.length; i++) {
						Point3d[] points = null;
						Vector3f[] normals = null;

						if (ptxpointsindex[i] >= 0) {
							System.out.println("getting subblock (0,0) - (3," + matrices[ptxpointsindex[i]].getRows() + ")");
							// Only the first three columns of a ptx matrix are taken as
							// coordinates; the printed size lists columns before rows.
							Matrix ptMatrix =
							matrices[ptxpointsindex[i]].getSubBlock(0, 0, 3, matrices[ptxpointsindex[i]].getRows());
							System.out.println("created matrix of size " + ptMatrix.getColumns() +
										   "x" + ptMatrix.getRows());
							points = Java3DUtils.convertMatrixToPoint3dArray(ptMatrix);
						}// end if ptxpointsindex

						// A plain points matrix found for the same slot replaces the ptx points,
						// and normals are only attached on this path.
						if (pointsindex[i] >= 0) {
							points =
							Java3DUtils.convertMatrixToPoint3dArray(matrices[pointsindex[i]]);

							if (normalsindex[i] >= 0) {
								normals =
								Java3DUtils.convertMatrixToVector3fArray(matrices[normalsindex[i]]);
							}// end if normalsindex

						}// end if pointsindex

						if (points != null) {
							PointArray pointGeometry;
							int geometryFlags;
							if (normals != null) {
								System.out.println("Created point array with normals.");
								geometryFlags =
								GeometryArray.COORDINATES | GeometryArray.NORMALS;
								pointGeometry = new PointArray(points.length, geometryFlags);
								pointGeometry.setNormals(0, normals);
							} else {
								System.out.println("Created point array with no normals.");
								geometryFlags = GeometryArray.COORDINATES;
								pointGeometry = new PointArray(points.length, geometryFlags);
							}// end else create point cloud

							pointGeometry.setCoordinates(0, points);

							DynamicShape3D pointShape = new DynamicShape3D();

							Java3DUtils.setStandardPermissions(pointGeometry);
							Java3DUtils.setStandardPermissions(pointShape);

							pointShape.setGeometry(pointGeometry);
							Appearance appearance = new Appearance();
							Java3DUtils.setStandardPermissions(appearance);
							ColoringAttributes colorattr =
							new ColoringAttributes(1.0f, 1.0f, 1.0f, ColoringAttributes.SHADE_FLAT);
							appearance.setColoringAttributes(colorattr);
							PointAttributes pta = new PointAttributes();
							pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
							pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
							pta.setPointSize(1.0f);
							appearance.setPointAttributes(pta);
							pointShape.setAppearance(appearance);
							parentNode.addChild(pointShape);
						}// end if points != null
					}// end for matrices.length
					System.out.println("matrices.length = " + matrices.length);
					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}
				}// end if igeom is null
				else {
					//add igeom to scene
					parentNode = new BranchGroup();
					Java3DUtils.setStandardPermissions(parentNode);
					DynamicShape3D pointShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(igeom);
					Java3DUtils.setStandardPermissions(pointShape);

					pointShape.setGeometry(igeom);
					Appearance appearance =
					Java3DGeometryUtils.defaultAppearance();
					Java3DUtils.setStandardPermissions(appearance);

					pointShape.setAppearance(appearance);
					parentNode.addChild(pointShape);

					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}

				}//end else(igeom not null)
			}// end if .data, .m, .pt, .sphere, .scan or .xyzr
			else if (urlLC.indexOf(".psm") != -1) {
				Grammar g = Grammar.loadURL(new URL(url), new PrintWriter(System.out, true));

				double time = System.currentTimeMillis();
				g.run();
				time = System.currentTimeMillis() - time;

				System.out.printf("Total execution time = %2.2f millisecond(s)\n", time);
				PrimitiveGroup objGroup = g.getRootPrimitive();
				// The grammar root may sit below a parent group; the parent is used so sibling
				// primitives are kept in the merged graph.
				if (objGroup.getParent() != null) {
					objGroup = (PrimitiveGroup)objGroup.getParent();
				}

				SceneGraphEditor.trimSceneGraph(objGroup);
				parentNode = new BranchGroup();
				Java3DUtils.setStandardPermissions(parentNode);
				SceneGraphEditor sge = new SceneGraphEditor();
				sge.mergeSceneGraph(parentNode, objGroup, new Transform3D(), false);

				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			}// end if .psm
			else if (urlLC.indexOf(".obj") != -1) {
				ObjectFile objfile = new ObjectFile();
				URL baseURL = new URL(url);
				objfile.setBaseUrlFromUrl(baseURL);

				parentNode = objfile.load(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".ply") != -1) {
				parentNode = PLYFileReader.PLYReadScene(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".stl") != -1) {
				parentNode = STLFileReader.STLReadScene(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".wrl") != -1) {
				VRML97File wrlfile = new VRML97File();
				parentNode = wrlfile.load(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}

			} else {
				System.err.println("File extension not recognized. Invalid format.");
				System.err.println("Only extensions obj and pt are recognized.");
			} //end if unrecognized format
		}// end try
		catch (Exception e) {
			e.printStackTrace();
		}// end catch

		// Every branch funnels here, so the array always has length 1 and element 0 is null on
		// unknown extensions or on any caught exception; only the .scan cancel path returns null
		// itself.
		parentBGs[0] = parentNode;
		return parentBGs;
	}// end readInputStream

}//end class RenderFrame
