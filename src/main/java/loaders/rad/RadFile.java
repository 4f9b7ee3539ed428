package loaders.rad;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Writes Java 3D geometry and materials in Radiance format.
 */

public class RadFile {
	
	/** Coordinate Index */
	public static int   global_CoordinateIndex = 1;

	/** Normal Index */
	public static int   global_NormalIndex = 1;

	/** Texture Index */
	public static int   global_TextureIndex = 1;

	/** Face Index */
	public static int   global_FaceIndex = 1;

	/**
	 * Save Geometry
	 * 
	 * @param aGeometry the Geometry
	 * @param aShapeName the name of the shape
	 * @param totalXForm the total transform for the object
	 * @param transformed
	 * @param aFOS the file output stream to which the file is saved
	 * @throws IOException
	 */
	public static void saveGeometry(final Geometry aGeometry, final String aShapeName, final Transform3D totalXForm, final boolean transformed, final OutputStream aFOS) throws IOException {
		// Delegates with a null material, which the full overload writes as the modifier "null".
		saveGeometry(aGeometry, null, aShapeName, totalXForm, transformed, aFOS);
	}
	
	/**
	 * Save Geometry
	 * 
	 * @param aGeometry the Geometry
	 * @param aMaterialName the material name used as modifier, "null" if none
	 * @param aShapeName the name of the shape
	 * @param totalXForm the total transform for the object
	 * @param transformed
	 * @param aFOS the file output stream to which the file is saved
	 * @throws IOException
	 */
	public static void saveGeometry(final Geometry aGeometry, String aMaterialName, final String aShapeName, final Transform3D totalXForm, final boolean transformed, final OutputStream aFOS) throws IOException {
		
		int numFaces = 0;

		boolean debug = false;
		
		final String eol = "\n";
		
		boolean hasNormals = false;
		boolean hasColor3 = false;
		boolean hasTexture2 = false;

		/* Coordinates */
		Point3f coordinates[] = null;

		/* Normals */
		Vector3f normals[] = null;

		/* Colors */
		Color3f colors[] = null;

		/* Tex Coordinates */
		TexCoord2f textureCoords[] = null;

		GeometryArray geom = null;
		
		if(aGeometry instanceof GeometryArray){

			// Get coordinates, normals and texture information
			geom = (GeometryArray)aGeometry;

			if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS){
				hasNormals = true;
			}
			
			if((geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3){
				hasColor3 = true;
			}
			
			if((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2){
				hasTexture2 = true;
			}

			// The arrays are pre-filled with objects because the utility fills the passed arrays;
			// null arrays mean that attribute is not asked for.
			coordinates = new Point3f[geom.getVertexCount()];
			for(int j = 0; j < geom.getVertexCount(); j++){
				coordinates[j] = new Point3f();
			}

			if(hasNormals){
				normals = new Vector3f[geom.getVertexCount()];
				for(int j = 0; j < geom.getVertexCount(); j++){
					normals[j] = new Vector3f();
				}
			}

			if(hasColor3){
				colors = new Color3f[geom.getVertexCount()];
				for(int j = 0; j < geom.getVertexCount(); j++){
					colors[j] = new Color3f();
				}
			}

			if(hasTexture2){
				textureCoords = new TexCoord2f[geom.getVertexCount()];
				for(int j = 0; j < geom.getVertexCount(); j++){
					textureCoords[j] = new TexCoord2f();
				}
			}

			Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, textureCoords, (GeometryArray)aGeometry);

			if(transformed){
				for(int j = 0; j < coordinates.length; j++){
					totalXForm.transform(coordinates[j]);
				}
			}
		}
		
		if(aGeometry instanceof GeometryArray && !(aGeometry instanceof IndexedGeometryArray)){ 

			aFOS.write(("# Radiance Geometry File Saved by ShaRP ver. 1.0" + eol).getBytes());
			aFOS.write(("# mesh " + aShapeName + " starts here." + eol).getBytes());

			if(aMaterialName == null){
				aMaterialName = "null";
			}

			// Only quad and triangle arrays set a real face size; for other geometry the MAX_VALUE
			// step writes no polygon in either branch.
			int vertsPerFace = Integer.MAX_VALUE;

			if(aGeometry instanceof QuadArray){
				vertsPerFace = 4;
			}
			else if(aGeometry instanceof TriangleArray){
				vertsPerFace = 3;
			}

			// Each Radiance polygon lists its material, the name "polygon", the face number, two
			// zero counts, and then 3 times the vertex count reals; a triangle takes 9.
			for(int j = 0; j <= geom.getVertexCount() - vertsPerFace; j+= vertsPerFace){

				aFOS.write((aMaterialName + " polygon " + global_FaceIndex + eol).getBytes());
				aFOS.write("0\n0\n".getBytes());
				// polygon takes three real arguments per vertex
				aFOS.write((3*vertsPerFace + eol).getBytes());

				for(int vidx = 0; vidx < vertsPerFace; vidx++){
					aFOS.write(("\t" + coordinates[j + vidx].x + " " + coordinates[j + vidx].y + " " + coordinates[j + vidx].z +  eol).getBytes());
				}
				
				global_FaceIndex++;
			}
			
			// The face count includes every face written; for 12 triangle vertices it is 4.
			numFaces = coordinates.length/vertsPerFace;
		}

		else if(aGeometry instanceof IndexedGeometryArray){ 

			aFOS.write(("# Radiance Geometry File Saved by ShaRP ver. 1.0" + eol).getBytes());
			aFOS.write(("# mesh " + aShapeName + " starts here." + eol).getBytes());

			if(aMaterialName == null){
				aMaterialName = "null";
			}
			
			int vertsPerFace = Integer.MAX_VALUE;

			if(aGeometry instanceof IndexedQuadArray){
				vertsPerFace = 4;
			}
			else if(aGeometry instanceof IndexedTriangleArray){
				vertsPerFace = 3;
			}

			IndexedGeometryArray igeom = (IndexedGeometryArray)aGeometry;

			/*
			 *  Get indices
			 */
			if(igeom.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ) ){

				// Only the valid indices are read, starting at index 0.
				int numindices = igeom.getValidIndexCount();
		
				int[] coordinate_indices = new int[numindices];
				igeom.getCoordinateIndices(0, coordinate_indices);		
				
				int normal_indices[] = new int[numindices];
				// Normal indices are read but not used in the output.
				igeom.getNormalIndices(0, normal_indices);		
				
				int texture_indices[] = new int[numindices];
				if(hasTexture2){
					igeom.getTextureCoordinateIndices(0, 0, texture_indices);		
				}

				Point3f coordinate = null;
				for(int i =0; i <= (numindices) - vertsPerFace; i +=vertsPerFace){

					// skip degenerate faces
					if((coordinate_indices[i] != coordinate_indices[i+1]) && (coordinate_indices[i+1] != coordinate_indices[i+2]) && (coordinate_indices[i] != coordinate_indices[i+2]))
					{
						aFOS.write((aMaterialName + " polygon " + global_FaceIndex + eol).getBytes());
						aFOS.write("0\n0\n".getBytes());
						aFOS.write((3*vertsPerFace + eol).getBytes());

						for(int vidx = 0; vidx < vertsPerFace; vidx++){
							coordinate = coordinates[coordinate_indices[i + vidx]];
							aFOS.write(("\t" + coordinate.x + " " + coordinate.y + " " + coordinate.z + eol).getBytes());
						}
						
						global_FaceIndex++;
					}
				}

				// This counts every face read, including the degenerate faces that were skipped,
				// so it can exceed the number written.
				numFaces = coordinate_indices.length/vertsPerFace;
			}
			else{
				System.out.println("Cannot get coordinate index values from Shape3D.");
			}

			System.out.println("Group Shape3D-1");
			System.out.println("Found IndexedTriangleArray");

			System.out.println("Number of faces " + numFaces);
			
			// With no vertices this line throws, because coordinates has length 0.
			System.out.println("First Point " + coordinates[0].toString());
		}

	}
	
	public static String writeMaterial(Appearance ap, String materialName, int colorIndex, String filenameBase, FileOutputStream frtmat, String path, String imgName)
	{
		String mtltype = ".mtl";
		String imgtype = ".png";
		String rtmat = filenameBase.concat(mtltype);
		String imgStr = filenameBase.concat("_" + colorIndex + imgtype);
		String eol = "\n";  // each radiance object ends with a newline 

		TransparencyAttributes ta = ap.getTransparencyAttributes();

		Material m = ap.getMaterial();
		Color3f Ka = new Color3f();
		Color3f Kd = new Color3f();
		Color3f Ks = new Color3f();

		Texture2D t = (Texture2D)ap.getTexture();

		try {
									
			// A material with transparency attributes writes a glass entry using the diffuse
			// color; otherwise a plastic entry is written when a Material is present. Without a
			// Material nothing is written, with or without transparency.
			if(ta != null && m != null){
				m.getDiffuseColor(Kd);
				// radiance material properties in glass format
				frtmat.write(("void glass " + materialName + eol).getBytes());
				frtmat.write("0\n0\n".getBytes());
				String cline = "3 " + Kd.x + " " + Kd.y + " " + Kd.z + eol;
				frtmat.write(cline.getBytes());	
			}

			else if( m != null){
				m.getAmbientColor(Ka);
				m.getDiffuseColor(Kd);
				m.getSpecularColor(Ks);

				// radiance material properties in plastic format
				frtmat.write(("void plastic " + materialName + eol).getBytes());
				frtmat.write("0\n0\n".getBytes());
				// Plastic takes five reals: red, green and blue, then specularity and roughness.
				// Here only the specular red value is used, with roughness 0.
				frtmat.write(("5 " + Kd.x + " " + Kd.y + " " + Kd.z + " " + Ks.x + " 0" + eol).getBytes());
			}
		} catch (Exception ex) {
			Logger.getLogger(RadFile.class.getName()).log(Level.SEVERE, null, ex);
		}

		if(t != null){

			// Only level 0 of the texture is saved, and it must be an ImageComponent2D.
			BufferedImage bi = ((ImageComponent2D)(t.getImage(0))).getImage();

			String imgPath = null;
			File outfile = null;

			if(path != null){
				// path is joined to the file name without a separator, so it must end with one.
				imgPath = path + imgStr;
				outfile = new File(imgPath);
			}
			else{
				outfile = new File(imgStr);
			}

			try {
				ImageIO.write(bi, "png", outfile);
			} catch (IOException ex) {
				Logger.getLogger(RadFile.class.getName()).log(Level.SEVERE, null, ex);
			}

		}
		// Returns the .mtl name built from filenameBase, whether or not any write worked.
		return rtmat;
	}
}
