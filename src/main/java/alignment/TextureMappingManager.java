/*
 * Recomputes texture coordinates for every textured geometry of a model by projecting each vertex
 * through a camera model read from five table models: orientation angles, translation, image
 * center, focal length and distortion coefficients. The rotation is built from three Euler angles
 * plus an optional per-geometry Y rotation looked up by geometry name. Points are moved into
 * camera space, perspective-divided, radially distorted and mapped to pixels of a fixed 1600 by
 * 1200 image. Pixels are normalized to 0..1 texture coordinates, or set to 0.5 when they fall
 * outside the image, and each geometry is then pushed back through its updater.
 */
package alignment;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import java.util.HashMap;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;

import math.Matrix;

import utils.Java3DUtils;

public class TextureMappingManager {
    public static void reTextureSurface(Model3D model, MatrixTableModel orientationTable, MatrixTableModel translationTable,
            MatrixTableModel imgCenterTable, MatrixTableModel focalLengthTable, MatrixTableModel distortionCoeffsTable) {
                // Passing null angles leaves the per-geometry Y rotation at zero, which is the
                // identity.
                reTextureSurface(model, orientationTable, translationTable, imgCenterTable, focalLengthTable, distortionCoeffsTable, null);
            }
            
    public static void reTextureSurface(Model3D model, MatrixTableModel orientationTable, MatrixTableModel translationTable,
            MatrixTableModel imgCenterTable, MatrixTableModel focalLengthTable, MatrixTableModel distortionCoeffsTable,
            HashMap<String, Double> angles) {
        // these are the image size parameters
        int cols = 1600;
        // Fixed image size, used both for the bounds test and for normalizing pixels to texture
        // coordinates.
        int rows = 1200;

        float x_im = 0, y_im = 0;
        // get the image center parameters
        Matrix imgCenterMatrix = imgCenterTable.getMatrix();
        // Image center is read from row 0, columns 0 and 1, and truncated to whole pixels.
        int o_x = (int)imgCenterMatrix.data[0][0];
        int o_y = (int)imgCenterMatrix.data[0][1];

        // get translation table info
        Matrix translationMatrix1 = translationTable.getMatrix();
        // The 1x3 translation row becomes a homogeneous 4x1 column (tx, ty, tz, 1).
        Matrix translationMatrix = new Matrix(4, 1);
        for(int i=0;i<3;i++) {
            translationMatrix.data[i][0] = translationMatrix1.data[0][i];
        }
        translationMatrix.data[3][0] = 1;

        for(int modelIndex=0;modelIndex<model.getNumberOfGeometries();modelIndex++) {
            DynamicIndexedGeometryArray dynGeometry = model.getGeometry(modelIndex);
            IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
            // The updater's flags are set to request texture-coordinate updates before the
            // hasTextures test, so untextured geometries also get the flag but are never updated.
            DynamicIndexedGeometryArrayUpdater igeomUpdater = dynGeometry.getGeometryUpdater();
            // request an update of the texture coordinates
            igeomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_TEXTURE_COORD2;
            float[] updateCoords = igeomUpdater.updateCoords;
            float[] updateTextures = igeomUpdater.updateTextures;

            // A geometry without textures is skipped, and later geometries are still processed.
            if(!igeomUpdater.hasTextures)
                continue;

            // Coordinates are packed x, y, z triples; e.g. 30 floats give 10 points, and the
            // texture array is written as two floats per point.
            int npts = updateCoords.length/3;
            // need to create a matrix from this info
            Matrix xyzData = new Matrix(npts,3);

            // create Nx3 matrix of pt coordinates
            for(int ptIndex=0;ptIndex<npts;ptIndex++) {
                xyzData.data[ptIndex][0] = updateCoords[ptIndex*3+0];
                xyzData.data[ptIndex][1] = updateCoords[ptIndex*3+1];
                xyzData.data[ptIndex][2] = updateCoords[ptIndex*3+2];
            }

            // orientation table holds rotation angles in degrees about x, y and z
            Matrix orientationMatrix = orientationTable.getMatrix();
            Transform3D rot1 = new Transform3D();
            // Angles are degrees converted to radians, so 90 becomes pi/2; column 0 drives X,
            // column 2 drives Z and column 1 drives Y.
            rot1.rotX((orientationMatrix.data[0][0] * Math.PI)/180);
            
            Transform3D rot2 = new Transform3D();
            rot2.rotZ((orientationMatrix.data[0][2] * Math.PI)/180);
            
            Transform3D rot3 = new Transform3D();
            double ang = 0.0;
            if(angles != null) {
                String name = byRefGeometry.getName();
                // When a map is given, its value for this geometry's name is unboxed directly, so
                // each textured geometry's name must be a key.
                ang = ((angles.get(name).doubleValue()) * Math.PI)/180;
            }
            Transform3D temp = new Transform3D();
            temp.rotY(ang);
            // This per-geometry Y rotation is used twice: it is right-multiplied into the rotation
            // and applied to the translation.
            Matrix tempMatrix = Java3DUtils.convertTransform3DToMatrix(temp);
            double phi = (orientationMatrix.data[0][1] * Math.PI)/180;
            rot3.rotY(phi);
            
            // The combined rotation is Rx * Rz * Ry, then times the per-geometry rotation; the
            // product order matters because rotations do not commute.
            rot1.mul(rot2);
            rot1.mul(rot3);

            Matrix rotationMatrix = Java3DUtils.convertTransform3DToMatrix(rot1);

            rotationMatrix = Matrix.multiply(rotationMatrix, tempMatrix);
            
            Matrix focalLengthMatrix = focalLengthTable.getMatrix();
            Point2d focalLength = new Point2d(focalLengthMatrix.data[0][0], focalLengthMatrix.data[0][1]);

            Matrix distortionCoeffsMatrix = distortionCoeffsTable.getMatrix();
            double[] k  = new double[4];
            // Takes the first four coefficients of row 0; the radial factor below uses k[0], k[1]
            // and k[2].
            System.arraycopy(distortionCoeffsMatrix.data[0], 0, k, 0, k.length);

            // Equals the transpose of tempMatrix times the translation column, giving the
            // translation used for this geometry.
            Matrix currentTranslationMatrix = Matrix.multiply(translationMatrix.transpose(), tempMatrix).transpose();
            System.out.println("translation    = [" + currentTranslationMatrix + "];");
            System.out.println("rotationMatrix = [" + rotationMatrix + "];");
            // Each point is moved into camera coordinates as R * (p - t), using the upper-left 3x3
            // of the rotation and the first three translation entries.
            for(int ptIdx = 0; ptIdx < xyzData.getRows(); ptIdx++) {
                double x = (float)xyzData.data[ptIdx][0];
                double y = (float)xyzData.data[ptIdx][1];
                double z = (float)xyzData.data[ptIdx][2];

                // transform the point into camera coordinates
                float x_num = (float)(rotationMatrix.data[0][0] * (x-currentTranslationMatrix.data[0][0]) +
                                       rotationMatrix.data[0][1] * (y-currentTranslationMatrix.data[1][0]) +
                                       rotationMatrix.data[0][2] * (z-currentTranslationMatrix.data[2][0]));
                float y_num = (float)(rotationMatrix.data[1][0] * (x-currentTranslationMatrix.data[0][0]) +
                                       rotationMatrix.data[1][1] * (y-currentTranslationMatrix.data[1][0]) +
                                       rotationMatrix.data[1][2] * (z-currentTranslationMatrix.data[2][0]));
                float z_num = (float)(rotationMatrix.data[2][0] * (x-currentTranslationMatrix.data[0][0]) +
                                       rotationMatrix.data[2][1] * (y-currentTranslationMatrix.data[1][0]) +
                                       rotationMatrix.data[2][2] * (z-currentTranslationMatrix.data[2][0]));

                // perspective projection
                double xc = -x_num / z_num;
                // x is negated while y is not; the results are normalized image-plane coordinates.
                double yc = y_num / z_num;

                // Example: k = (1, 0, 0) and r2 = 0.25 give a distortion factor of 1 + 0.25 * 0.01
                // = 1.0025.
                double r2 = xc * xc + yc * yc;

                // radial distortion factor
                double dist = (1 + (k[0] * r2 + k[1] * r2 * r2 + k[2] * r2 * r2 * r2) * 0.01);

                // Example: fx 1000, xc 0.2, dist 1 and o_x 800 give x_im 1000; fy 1000, yc 0.1 and
                // o_y 600 give 700, flipped to y_im 1200 - 700 = 500.
                x_im = Math.round(((focalLength.x * xc * dist) + o_x));
                y_im = rows - Math.round(((focalLength.y * yc * dist) + o_y));

                // Anything off the image, including y_im equal to rows, gets the texture center.
                if (x_im < 0 || x_im >= cols || y_im < 0 || y_im >= rows) {
                    updateTextures[ptIdx*2+0] = 0.5f;
                    updateTextures[ptIdx*2+1] = 0.5f;
                }
                else {
                    // Continuing the example, 1000/1600 = 0.625 and 500/1200 is about 0.4167.
                    float xt = (x_im)/ (float)cols;
                    float yt = (y_im)/ (float)rows;

                    updateTextures[ptIdx*2+0] = xt;
                    updateTextures[ptIdx*2+1] = yt;
                }
            }
            // Hands the updater to Java 3D's updateData so the rewritten texture array takes
            // effect for this geometry.
            byRefGeometry.updateData(igeomUpdater);
        }
    }
}
