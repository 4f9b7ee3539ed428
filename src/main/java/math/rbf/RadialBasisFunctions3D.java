package math.rbf;

import algorithms.PointAlgorithms;
import algorithms.Tesselator;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;
import datastructures.j3d.surface.Model3D;

import editing.SharpSurfaceEditor;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DUtils;

/**
 *
 * We use our surface (Model3D class) to generate the rset and fset
 *
 * Each sampled surface point gets f = 0, and the points offset along its
 * normal by +/- normalDistance get f = +/- normalDistance.
 */
public class RadialBasisFunctions3D {
    
    /**
     * Each mesh entry adds three centers in a fixed order: the surface point (f = 0), the point
     * moved +normalDistance along the normal (f = +normalDistance), then the point moved
     * -normalDistance (f = -normalDistance). Rset and Fset grow together, so index k in one
     * matches index k in the other. An empty mesh array gives an empty set.
     */
    public RadialBasis3DSet GenerateSet(RadialBasis3DMesh[] mesh, double normalDistance)
    {
        RadialBasis3DSet set = new RadialBasis3DSet();
        
        for(int i = 0; i < mesh.length; i++)
        {
            Point3d pt0 = new Point3d(mesh[i].Location);
            set.Rset.add(pt0);
            set.Fset.add(0.0);
            
            Point3d pt1 = new Point3d();
            Point3d distance1;
            distance1 = new Point3d(mesh[i].Normal);
            // The offset equals normalDistance only when Normal has unit length. A longer normal
            // pushes the point further while f still records normalDistance. Example: with
            // normalDistance 0.1 and Normal (0,0,2), the point moves 0.2 but its f is 0.1.
            distance1.scale(normalDistance);
            pt1.add(pt0, distance1);
            set.Rset.add(pt1);
            set.Fset.add(normalDistance);
            
            Point3d pt2 = new Point3d();
            Point3d distance2;
            distance2 = new Point3d(mesh[i].Normal);
            distance2.scale(-normalDistance);
            pt2.add(pt0, distance2);
            set.Rset.add(pt2);
            set.Fset.add(-normalDistance);
        }
        
        return set;
    }

    /**
     * Solves A * lambda = f for the RBF spline coefficients.
     * Returns null if the matrix A is singular.
     */
    public Matrix CalculateLambdas(Point3d[] rSet, double[] fSet, RadialBasisType type,
            double basisConstant, double sigma2)
    {
        Matrix A = InitializeRBFSplineSolution(rSet, type, basisConstant, sigma2);
        
        // A has rSet.length + 4 rows, so f does too. The last four entries stay 0 and act as side
        // conditions for the polynomial terms. fSet must be no longer than rSet, or the row index
        // runs past f.
        Matrix f = new Matrix(A.rows, 1);
        //Set the f column vector to the fset
        for (int i = 0; i < fSet.length; i++)
            f.data[i][0] = fSet[i];
        
        //Lambda = A^-1 * f
        // Solved through A's LU factors: the product of this many pivots underflows to a zero
        // determinant even when A is regular. This method returns null when A is singular, and
        // callers must handle that null.
        Matrix solution = Matrix.solveLinearSystem(A, f);
        
        return solution;
    }
    
    //Initialize the A matrix
    private Matrix InitializeRBFSplineSolution(Point3d[] rSet, RadialBasisType type, double basisConstant,
            double sigma2)
    {
        //Size of RBF matrix is NumberOfBasis + 4 Spline Patches
        int nNumberOfBasis = rSet.length;
        // The four extra terms form a linear polynomial in 1, x, y and z. Fewer than four centers
        // that are not coplanar leave those columns without enough support.
        int nNumberOfSplineFactors = 4;
        int nTotalMatrixSize = nNumberOfBasis + nNumberOfSplineFactors;
        // If the type matches none of the branches below, A is returned as all zeros, which is
        // singular.
        Matrix A = new Matrix(nTotalMatrixSize, nTotalMatrixSize);
            
        //Fill in the phi matrix of basis functions for points in surfacePatches
            if(type == RadialBasisType.Hardy)
                InitializeRBFSplineHardy(A, rSet, basisConstant);
            else if(type == RadialBasisType.Multiquadric)
                InitializeRBFSplineMultiquadric(A, rSet, basisConstant);
            else if(type == RadialBasisType.Gaussian)
                InitializeRBFSplineGaussian(A, rSet, sigma2);
            else if(type == RadialBasisType.Thinplate)
                InitializeRBFSplineThinplate(A, rSet);
            
        return A;
    }
    
    /**
     * Fill up the Matrix A for the Hardy basis function set
     * computed here as g(d) = 1 / sqrt(d*d + c*c)
     */
    private void InitializeRBFSplineHardy(Matrix A, Point3d[] rSet, double basisConstant)
    {
            double c2 = basisConstant * basisConstant; //c*c
            
            //Calculate the Hardy function for i, j in all centers
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                for(int j = 0; j < rSet.length; j++)
                {
                    // A positive c keeps the denominator above zero even on the diagonal, where
                    // the distance is 0. With c = 0, the diagonal gives 1/0, which is infinity.
                    A.data[i][j] = 1 / (Math.sqrt(basePoint.distanceSquared(rSet[j]) + c2));
                }
            }
            
            //Fill in the equivalent of Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                // These entries fill columns n through n+3 of row i with the polynomial basis.
                // Example: with n = 2 and point (1,2,3), row 0 ends with 1, 1, 2, 3.
                A.data[i][rSet.length] = 1;
                A.data[i][rSet.length + 1] = basePoint.x;
                A.data[i][rSet.length + 2] = basePoint.y;
                A.data[i][rSet.length + 3] = basePoint.z;
            }
            
            //Fill in the equivalent of transposed Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length][i] = 1;
            // This is the transpose of the block filled above, so A stays symmetric. The
            // bottom-right 4x4 block is left at its initial value.
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 1][i] = rSet[i].x;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 2][i] = rSet[i].y;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 3][i] = rSet[i].z;
    }
    
    private void InitializeRBFSplineMultiquadric(Matrix A, Point3d[] rSet, double basisConstant)
    {        
            double c2 = basisConstant * basisConstant; //c*c
            
            //Calculate the multiquadric function for i, j in all centers
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                for(int j = 0; j < rSet.length; j++)
                {
                    // The diagonal equals c, so it is 0 when basisConstant is 0.
                    A.data[i][j] = Math.sqrt(basePoint.distanceSquared(rSet[j]) + c2);
                }
            }
            
            //Fill in the equivalent of Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                A.data[i][rSet.length] = 1;
                A.data[i][rSet.length + 1] = basePoint.x;
                A.data[i][rSet.length + 2] = basePoint.y;
                A.data[i][rSet.length + 3] = basePoint.z;
            }
            
            //Fill in the equivalent of transposed Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length][i] = 1;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 1][i] = rSet[i].x;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 2][i] = rSet[i].y;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 3][i] = rSet[i].z;
    }
    
    //Fill up the Gaussian basis function
    private void InitializeRBFSplineGaussian(Matrix A, Point3d[] rSet, double sigma2)
    {            
            // A sigma2 of 0 makes expFactor 0. Each entry then becomes exp(-d²/0): -infinity gives
            // 0 off the diagonal, and 0/0 gives NaN on the diagonal.
            double expFactor = 2 * sigma2; //Save a little computation in our loop
            
            //Calculate the exponential function for i, j in all centers
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                for(int j = 0; j < rSet.length; j++)
                {
                    // The diagonal is always exp(0) = 1.
                    A.data[i][j] = Math.exp(-basePoint.distanceSquared(rSet[j]) / expFactor);
                }
            }
            
            //Fill in the equivalent of Pw matrix for X, Y, Z  
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                A.data[i][rSet.length] = 1;
                A.data[i][rSet.length + 1] = basePoint.x;
                A.data[i][rSet.length + 2] = basePoint.y;
                A.data[i][rSet.length + 3] = basePoint.z;
            }
            
            //Fill in the equivalent of transposed Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length][i] = 1;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 1][i] = rSet[i].x;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 2][i] = rSet[i].y;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 3][i] = rSet[i].z;                
    }
    
    //Fill up the ThinPlate basis function
    private void InitializeRBFSplineThinplate(Matrix A, Point3d[] rSet)
    { 
            //Calculate r^3 for i, j in all centers
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                for(int j = 0; j < rSet.length; j++)
                {
                    // r cubed is 0 on the diagonal and grows with distance. Because of this, the
                    // polynomial rows and columns are needed to keep A invertible.
                    A.data[i][j] = Math.pow(basePoint.distance(rSet[j]), 3);
                }
            }
            
            //Fill in the equivalent of Pw matrix for X, Y, Z
            for(int i = 0; i < rSet.length; i++)
            {
                Point3d basePoint = rSet[i];
                A.data[i][rSet.length] = 1;
                A.data[i][rSet.length + 1] = basePoint.x;
                A.data[i][rSet.length + 2] = basePoint.y;
                A.data[i][rSet.length + 3] = basePoint.z;
            }
            
            //Fill in the equivalent of transposed Pw matrix for X, Y, Z 
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length][i] = 1;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 1][i] = rSet[i].x;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 2][i] = rSet[i].y;
            for(int i = 0; i < rSet.length; i++)
                A.data[rSet.length + 3][i] = rSet[i].z;                
    }
    
   
    
    /**
     * This reads every vertex of every geometry, keeps those whose normal points away from the
     * bounding-box center, samples about 200 of them, fits a thin-plate RBF, and tessellates its
     * zero level set into one shape.
     */
    public static BranchGroup generateRadialBasis(Model3D model)
    {
        //geometries to be extracted from the model
        ArrayList passedGeom = new ArrayList();
        
        ArrayList allPtCoords = new ArrayList();
        ArrayList allPtNormals = new ArrayList();
        ArrayList allPtIndex = new ArrayList();
        ArrayList allPtGeometry = new ArrayList();
        
        for(int i = 0; i < model.dynamicGeometries.size(); i++)
        {
            MeshGraph mesh = model.getMeshGraph(i);
            DynamicIndexedGeometryArray dynGeometry = model.getGeometry(i);
            passedGeom.add(dynGeometry);
            DynamicIndexedGeometryArrayUpdater geometryUpdater =
                    dynGeometry.getGeometryUpdater();
            float[] updateCoords = geometryUpdater.updateCoords;
            float[] updateNormals = geometryUpdater.updateNormals;
        
            Enumeration vertexEnum = mesh.getGraphNodeEnumeration();
            while(vertexEnum.hasMoreElements())
            {
                GraphNode vertex = (GraphNode) vertexEnum.nextElement();
                int index = vertex.getIndex();
                // The flat arrays hold three floats per vertex, so vertex index k uses slots 3k to
                // 3k+2.
                Point3f pt = new Point3f(updateCoords[index*3],updateCoords[index*3+1],
                        updateCoords[index*3+2]);
                Vector3f normal = new Vector3f(updateNormals[index*3],
                        updateNormals[index*3+1],
                        updateNormals[index*3+2]);
                allPtCoords.add(pt);
                allPtNormals.add(normal);
                // The index is local to its geometry, so the geometry number is kept with it.
                allPtIndex.add(index);
                allPtGeometry.add(i);
            }
        }
        //find outer points
        int numberOfPoints = allPtCoords.size();
        System.out.println("number of points "+ numberOfPoints);
        //the center point
        Point3f[] coordinates = new Point3f[allPtCoords.size()];
        Vector3f[] normals = new Vector3f[allPtCoords.size()];
        allPtCoords.toArray(coordinates);
        allPtNormals.toArray(normals);
        Point3f maxPf = Java3DUtils.getMaxXYZ(coordinates);
        Point3f minPf = Java3DUtils.getMinXYZ(coordinates);
        Point3d maxP = new Point3d(maxPf.x,maxPf.y,maxPf.z);
        Point3d minP = new Point3d(minPf.x,minPf.y,minPf.z);
        // This is the center of the axis-aligned bounding box, not the centroid of the points.
        Point3f center = new Point3f((maxPf.x+minPf.x)/2,
                (maxPf.y+minPf.y)/2,
                (maxPf.z+minPf.z)/2);
        //dotproduct of normal and direction d normal dot d > 0
        //find the outer points, save index and points
        // The maps are keyed by geometry number and index, and each geometry has its own index
        // set in the list, as the sampling expects.
        HashMap outerPoints = new HashMap();
        HashMap outerNormal = new HashMap();
        ArrayList outerIndexList = new ArrayList();
        for(int i = 0; i < passedGeom.size(); i++)
            outerIndexList.add(new HashSet());
        for(int i = 0; i < numberOfPoints; i++)
        {
            Point3f pt = (Point3f) allPtCoords.get(i);
            Vector3f normal = (Vector3f) allPtNormals.get(i);
            int idx = (Integer) allPtIndex.get(i);
            int geom = (Integer) allPtGeometry.get(i);
            //vector = pt - center
            //the direction from center to points
            Vector3f disV = new Vector3f(pt.x - center.x, pt.y - center.y, pt.z - center.z);
            double f = disV.dot(normal);
            // A positive dot product means the normal points roughly away from the center. Points
            // with f <= 0, including those with zero normals, are dropped.
            if(f > 0)
            {
                //save the point and index 
                //it is a surface point
                outerPoints.put(Arrays.asList(geom, idx), pt); 
                outerNormal.put(Arrays.asList(geom, idx), normal);
                ((Collection) outerIndexList.get(geom)).add(idx);
            }
        }
        
        //randomly sample about 200 points from all the surface points
        //generate rbf coefficients from the sampled points
        int numberOfRbfPoints = 200;
        int step = outerPoints.size()/numberOfRbfPoints;
        // Example: with 1000 outer points, rate = 0.2. With fewer than 200 points, rate is above
        // 1. With no outer points, the division gives Infinity, or NaN when numerator and
        // denominator are both 0.
        double rate = (double)numberOfRbfPoints/(double)outerPoints.size();
        ArrayList sampleList = 
                PointAlgorithms.randomSampling(outerIndexList, passedGeom, rate,true);
        // The samples of every geometry are used, each under its geometry number.
        ArrayList sampleIndex = new ArrayList();
        for(int k = 0; k < sampleList.size(); k++)
            for(Object index : (ArrayList)sampleList.get(k))
                sampleIndex.add(Arrays.asList(k, index));
        
        RadialBasis3DMesh[] meshRd = new RadialBasis3DMesh[sampleIndex.size()];
                
        for(int i = 0; i < sampleIndex.size(); i++)
        {
            Object index = sampleIndex.get(i);
            Point3f point = (Point3f) outerPoints.get(index);
            Vector3f normal = (Vector3f) outerNormal.get(index);
            meshRd[i] = new RadialBasis3DMesh();
            meshRd[i].Location = new Point3d(point.x,point.y,point.z);
            meshRd[i].Normal = new Point3d(normal.x,normal.y,normal.z);
        }
        
        double normalDistance = 0.1;
        RadialBasisFunctions3D rdGenerator = new RadialBasisFunctions3D();
        // Each sample yields three centers, so about 200 samples give about 600 centers and a
        // 604x604 matrix A.
        RadialBasis3DSet rdSet = rdGenerator.GenerateSet(meshRd, normalDistance);

        //Solve for RBF spline coefficients
        double[] fset = new double[rdSet.Fset.size()];
        for(int i = 0; i < fset.length; i++)
            fset[i] = (double)rdSet.Fset.get(i);
        
        Point3d[] rset = new Point3d[rdSet.Rset.size()];
        for(int i = 0; i < rset.length; i++)
        {
            rset[i]  = new Point3d();
            rset[i].x = rdSet.Rset.get(i).x;
            rset[i].y = rdSet.Rset.get(i).y;
            rset[i].z = rdSet.Rset.get(i).z;
        }
        
        // For Thinplate, the basis constant 0.1 and sigma2 0.01 are passed through but not used
        // when A is filled.
        Matrix lambdas = rdGenerator.CalculateLambdas(rset, fset, RadialBasisType.Thinplate, 0.1, 0.01);
        
        // lambdas is null when A is singular and is passed on without a check.
        RadialBasisFunction EDT =
                new RadialBasisFunction(lambdas, rset, RadialBasisType.Thinplate, 
                0.1, 0.01);
        // The bounds come from all collected vertices, not just the sampled ones.
        EDT.setBoundMax(maxP);
        EDT.setBoundMin(minP);
        
        
        Tesselator surfacegen = new Tesselator();
        double cubesize = 2.0;
        double level1 = 0;
        // Level 0 is the value given to the sampled surface points, so this contour passes through
        // them.
        double isoContourValue = level1;
        IndexedTriangleArray    polygonSurface;
        polygonSurface  =
                surfacegen.TesselateScalarField(cubesize, isoContourValue, EDT);

        String setname = "Points EuclideanDT Level = " +
                1;
        Java3DUtils.setStandardPermissions(polygonSurface);
        
        DynamicShape3D dtShape = new DynamicShape3D();

        Java3DUtils.setStandardPermissions(dtShape);
        Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
        dtShape.setAppearance(brownAppearance);
        dtShape.setGeometry(polygonSurface);
        
        BranchGroup dtBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(dtBG);
        dtBG.addChild(dtShape);
        
        return dtBG;
    }
    
}
