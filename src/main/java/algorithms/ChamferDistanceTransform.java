/*
 * Builds a 3D voxel distance field from a point set or triangle mesh and answers distance queries
 * at arbitrary world positions. A compute method first calls initialize or initializeSurface,
 * which pad the input's bounding box, choose the voxel size and grid counts, and mark seed voxels
 * in binaryImage3D. It then seeds chamferDistanceField with 0 at marked voxels and
 * Double.MAX_VALUE elsewhere, and repeats forward and backward 26-neighbour sweeps to spread
 * approximate distances. evaluate reads that field by trilinear interpolation, so it needs one of
 * the two compute methods to have run first. Bounds, cubeSize and imageSize are shared state that
 * every step reads.
 */
package algorithms;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import math.ScalarField;

public class ChamferDistanceTransform implements ScalarField{

    /**
     * Voxel counts per axis. The 200 default only sets the resolution that initialize reads;
     * initialize then overwrites this same object in place with counts fitted to the data, so a
     * later call starts from those counts.
     */
    public Point3i imageSize = new Point3i(200,200,200);
    /**
     * Edge length of one cubic voxel in world units, set by initialize; it stays 0 until a compute
     * method runs.
     */
    public double cubeSize;
    /**
     * Seed mask indexed [x][y][z]: true marks a voxel that holds an input point or lies on an
     * input triangle.
     */
    private boolean[][][] binaryImage3D;
    /**
     * Distance per voxel in world units, with 0 at seeds. It is null until computeChamferDT or
     * computeSurfaceChamferDT allocates it.
     */
    private double[][][] chamferDistanceField;

    /**
     * Padded world-space box of the grid; voxel (0,0,0) starts at boundmin, and setpoint, getpoint
     * and evaluate all measure from it.
     */
    private Point3d boundmin=new Point3d();
    private Point3d boundmax=new Point3d();
    @Override
    public Point3d getBoundMin() {
        return boundmin;
    }
    @Override
    public Point3d getBoundMax() {
        return boundmax;
    }
    @Override
    public void setBoundMin(Point3d ptmin) {
        boundmin=new Point3d(ptmin);
    }
    @Override
    public void setBoundMax(Point3d ptmax) {
        boundmax=new Point3d(ptmax);
    }

    /**
     * Keeps the caller's object itself, so initialize's later in-place writes to imageSize also
     * change that object.
     */
    private void setImageSize(Point3i size)
    {
        this.imageSize=size;
    }

    /**
     * Writes into the current imageSize object rather than replacing it.
     */
    private void setImageSize(int x, int y, int z){
        this.imageSize.x=x;
        this.imageSize.y=y;
        this.imageSize.z=z;
    }

    /**
     * World position of the centre of voxel (i,j,k): boundmin plus (index + 0.5) voxel edges. With
     * boundmin.x = 0 and cubeSize = 0.1, i = 3 gives x = 0.35.
     */
    private Point3f setpoint(int i,int j,int k){
        Point3f pt=new Point3f();
        pt.x=(float)(boundmin.x+(i+0.5f)*cubeSize);
        pt.y=(float)(boundmin.y+(j+0.5f)*cubeSize);
        pt.z=(float)(boundmin.z+(k+0.5f)*cubeSize);
        return pt;
    }
    /**
     * Maps a world point to an index by adding 0.5 and truncating, which rounds to the nearest
     * multiple of cubeSize from boundmin. With boundmin.x = 0 and cubeSize = 0.1, x = 0.34 gives
     * 3.9 and index 3, while x = 0.35 gives 4.0 and index 4. A voxel centre from setpoint
     * therefore maps to the next index up, which evaluate corrects for.
     */
    private Point3i getpoint(Point3f pworld)
    {
        Point3i pindex=new Point3i();
        pindex.x=(int)((pworld.x-this.boundmin.x)/cubeSize+0.5);
        pindex.y=(int)((pworld.y-this.boundmin.y)/cubeSize+0.5);
        pindex.z=(int)((pworld.z-this.boundmin.z)/cubeSize+0.5);
        return pindex;
    }

    /**
     * Sets bounds, cubeSize and imageSize from the points and marks the voxel of each point. Both
     * compute paths depend on this running before the field is allocated, since the field uses the
     * counts set here.
     */
    private void initialize(Point3f[] Coordinates) {
        double THRESHOLD_BoundBoxSizeRatio=2.00;// by default 2

        // Starts at the extreme opposite values so that the first point replaces every component.
        boundmin=new Point3d(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
        boundmax=new Point3d(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
        for (int ptIndex = 0; ptIndex < Coordinates.length; ptIndex++)
        {
            if(Coordinates[ptIndex].x<boundmin.x)boundmin.x=Coordinates[ptIndex].x;
            if(Coordinates[ptIndex].y<boundmin.y)boundmin.y=Coordinates[ptIndex].y;
            if(Coordinates[ptIndex].z<boundmin.z)boundmin.z=Coordinates[ptIndex].z;
            if(Coordinates[ptIndex].x>boundmax.x)boundmax.x=Coordinates[ptIndex].x;
            if(Coordinates[ptIndex].y>boundmax.y)boundmax.y=Coordinates[ptIndex].y;
            if(Coordinates[ptIndex].z>boundmax.z)boundmax.z=Coordinates[ptIndex].z;
        }


        //Enlarge the boundbox range by the size ratio
        Point3d newBoundMin=new Point3d(boundmin);
        Point3d newBoundMax=new Point3d(boundmax);
        // A ratio of 2 grows each axis by half its range on both sides, doubling it: x in [0,10]
        // becomes [-5,15].
        newBoundMin.x=boundmin.x-0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.x-boundmin.x);
        newBoundMin.y=boundmin.y-0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.y-boundmin.y);
        newBoundMin.z=boundmin.z-0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.z-boundmin.z);
        newBoundMax.x=boundmax.x+0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.x-boundmin.x);
        newBoundMax.y=boundmax.y+0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.y-boundmin.y);
        newBoundMax.z=boundmax.z+0.5*(THRESHOLD_BoundBoxSizeRatio-1)*(boundmax.z-boundmin.z);
        boundmin=newBoundMin;
        boundmax=newBoundMax;

        // The longest padded axis decides the voxel edge, using the largest voxel count of the
        // three axes. Longest range 20 with 200 voxels gives cubeSize 0.1.
        double maxRange=boundmax.x-boundmin.x;
        int size=imageSize.x;
        if((boundmax.y-boundmin.y)>maxRange)
        {
            maxRange=(boundmax.y-boundmin.y);
            size=imageSize.y;
        }
        if((boundmax.z-boundmin.z)>maxRange)
        {
            maxRange=(boundmax.z-boundmin.z);
            size=imageSize.z;
        }
        cubeSize=maxRange/Math.max(size, Math.max(imageSize.x, Math.max(imageSize.y, imageSize.z)));


        // Each axis gets just enough voxels to cover its padded range. Ranges 20, 10 and 5 with
        // cubeSize 0.1 give 200, 100 and 50 voxels.
        imageSize.x =(int)(Math.ceil(((boundmax.x - boundmin.x)/cubeSize)));
        imageSize.y = (int)(Math.ceil(((boundmax.y - boundmin.y)/cubeSize)));
        imageSize.z = (int)(Math.ceil(((boundmax.z - boundmin.z)/cubeSize)));
        // At least 5 voxels per axis, so the sweeps always have interior voxels (indices 1 to
        // size-2) to update, even on a flat axis.
        if(imageSize.x<=4) imageSize.x=5;
        if(imageSize.y<=4) imageSize.y=5;
        if(imageSize.z<=4) imageSize.z=5;

        //Initialize the voxel image
        binaryImage3D = new boolean[imageSize.x][imageSize.y][imageSize.z];
        for (int i = 0; i < imageSize.x; i++)
        {
            for (int j = 0; j < imageSize.y; j++)
            {
                for (int k=0;k<imageSize.z;k++)
                {
                    binaryImage3D[i][j][k] = false;
                }
            }
        }
        Point3i pindex=new Point3i();
        // The input points lie in the middle half of each padded axis, so their rounded indices
        // stay inside the arrays and away from the border layer the sweeps never update.
        for(int i=0;i<Coordinates.length;i++)
        {
            pindex=getpoint(Coordinates[i]);
            binaryImage3D[pindex.x][pindex.y][pindex.z]=true;
        }
    }

    /**
     * Marks the vertices through initialize, then marks every voxel whose centre passes the angle
     * test against one of the triangles. The indices are read as consecutive triples into
     * Coordinates.
     */
    private void initializeSurface(Point3f[] Coordinates,int[] CoordinateIndices) {
        initialize(Coordinates);
        Point3i pindex1=new Point3i();
        Point3i pindex2=new Point3i();
        Point3i pindex3=new Point3i();
        Vector3f edge1=new Vector3f();
        Vector3f edge2=new Vector3f();
        Vector3f edge3=new Vector3f();

        // The bound length-2 keeps i+2 in range; one or two trailing indices that do not form a
        // full triple are ignored.
        for(int i=0;i<(CoordinateIndices.length-2);i=i+3)
        {
            int index1=CoordinateIndices[i];
            int index2=CoordinateIndices[i+1];
            int index3=CoordinateIndices[i+2];
            pindex1=getpoint(Coordinates[index1]);
            pindex2=getpoint(Coordinates[index2]);
            pindex3=getpoint(Coordinates[index3]);

            //Set a box range
            int minXindex=Math.min(Math.min(pindex1.x,pindex2.x),pindex3.x);
            int minYindex=Math.min(Math.min(pindex1.y,pindex2.y),pindex3.y);
            int minZindex=Math.min(Math.min(pindex1.z,pindex2.z),pindex3.z);
            int maxXindex=Math.max(Math.max(pindex1.x,pindex2.x),pindex3.x);
            int maxYindex=Math.max(Math.max(pindex1.y,pindex2.y),pindex3.y);
            int maxZindex=Math.max(Math.max(pindex1.z,pindex2.z),pindex3.z);

            edge1.set(Coordinates[index1]);
            edge2.set(Coordinates[index2]);
            edge3.set(Coordinates[index3]);

            for(int x=minXindex;x<=maxXindex;x++)
                for(int y=minYindex;y<=maxYindex;y++)
                    for(int z=minZindex;z<=maxZindex;z++)
                    {
                        // Voxels that are already marked are skipped, since they cannot become
                        // more marked.
                        if(binaryImage3D[x][y][z]==false) //the voxel is not constructed yet
                        {
                            Point3f pposition=setpoint(x,y,z);
                            edge1.sub(Coordinates[index1],pposition);
                            edge2.sub(Coordinates[index2],pposition);
                            edge3.sub(Coordinates[index3],pposition);
                            //undirected angle
                            double angle1=edge1.angle(edge2);
                            double angle2=edge1.angle(edge3);
                            double angle3=edge2.angle(edge3);
                            if((angle1+angle2+angle3)<(Math.PI*2+Math.PI/180)
                                    &&(angle1+angle2+angle3)>(Math.PI*2-Math.PI/180)) //inside the triangle
                                binaryImage3D[x][y][z]=true;
                        }
                    }
        }
    }

    /**
     * Distance field from a point set: every voxel ends up with an approximate path length to the
     * nearest marked voxel, built from steps of 1, √2 and √3 voxel edges.
     */
    public void computeChamferDT(Point3f[] Coordinates) {
        System.out.println("computing chamfer distance field start");
        this.initialize(Coordinates);
        //S1 give value to every point on image
        this.chamferDistanceField = new double[this.imageSize.x][this.imageSize.y][this.imageSize.z];
        for (int i = 0; i < this.imageSize.x; i++)
        {
            for (int j = 0; j < this.imageSize.y; j++)
            {
                for (int k=0;k<this.imageSize.z;k++)
                {
                    // Seeds are 0; Double.MAX_VALUE stands for a voxel that no distance has
                    // reached yet.
                    if (this.binaryImage3D[i][j][k]) this.chamferDistanceField[i][j][k] = 0;
                    else
                    {
                        this.chamferDistanceField[i][j][k] = Double.MAX_VALUE;
                    }
                }
            }
        }

        //S2 forward & backward traversal
        //26 neighborhoods, 3*3 3D array;
        double faceDistance=1*cubeSize;
        double edgeDistance=Math.sqrt(2)*cubeSize;
        double vertexDistance=Math.sqrt(3)*cubeSize;
        double[] neighborDistance=new double[26];
        int maxSize=Math.max(Math.max(this.imageSize.x,this.imageSize.y),this.imageSize.z);
        System.out.println("Total computing range "+maxSize/2);
        int pct=0;
        // Repeats the sweep pair maxSize/2 times. Each pass already carries values along its own
        // direction within one pass, and the repeats let distances take routes that turn against
        // that direction.
        for(int loop=0;loop<maxSize/2;loop++)
        {
            //Forward:
            for (int i = 1; i < this.imageSize.x - 1; i++)
            {
                for (int j = 1; j < this.imageSize.y - 1; j++)
                {
                    for (int k=1;k< this.imageSize.z-1;k++)
                    {
                        // Uses the full 3×3×3 neighbourhood minus the centre, ordered by k-1, k,
                        // k+1 layers. Updating in place lets a value written earlier in this sweep
                        // feed the next voxel right away.
                        neighborDistance[0]=chamferDistanceField[i-1][j-1][k-1]+vertexDistance;
                        neighborDistance[1]=chamferDistanceField[i][j-1][k-1]+edgeDistance;
                        neighborDistance[2]=chamferDistanceField[i+1][j-1][k-1]+vertexDistance;
                        neighborDistance[3]=chamferDistanceField[i-1][j][k-1]+edgeDistance;
                        neighborDistance[4]=chamferDistanceField[i][j][k-1]+faceDistance;
                        neighborDistance[5]=chamferDistanceField[i+1][j][k-1]+edgeDistance;
                        neighborDistance[6]=chamferDistanceField[i-1][j+1][k-1]+vertexDistance;
                        neighborDistance[7]=chamferDistanceField[i][j+1][k-1]+edgeDistance;
                        neighborDistance[8]=chamferDistanceField[i+1][j+1][k-1]+vertexDistance;
                        neighborDistance[9]=chamferDistanceField[i-1][j-1][k]+edgeDistance;
                        neighborDistance[10]=chamferDistanceField[i][j-1][k]+faceDistance;
                        neighborDistance[11]=chamferDistanceField[i+1][j-1][k]+edgeDistance;
                        neighborDistance[12]=chamferDistanceField[i-1][j][k]+faceDistance;
                        neighborDistance[13]=chamferDistanceField[i+1][j][k]+faceDistance;
                        neighborDistance[14]=chamferDistanceField[i-1][j+1][k]+edgeDistance;
                        neighborDistance[15]=chamferDistanceField[i][j+1][k]+faceDistance;
                        neighborDistance[16]=chamferDistanceField[i+1][j+1][k]+edgeDistance;
                        neighborDistance[17]=chamferDistanceField[i-1][j-1][k+1]+vertexDistance;
                        neighborDistance[18]=chamferDistanceField[i][j-1][k+1]+edgeDistance;
                        neighborDistance[19]=chamferDistanceField[i+1][j-1][k+1]+vertexDistance;
                        neighborDistance[20]=chamferDistanceField[i-1][j][k+1]+edgeDistance;
                        neighborDistance[21]=chamferDistanceField[i][j][k+1]+faceDistance;
                        neighborDistance[22]=chamferDistanceField[i+1][j][k+1]+edgeDistance;
                        neighborDistance[23]=chamferDistanceField[i-1][j+1][k+1]+vertexDistance;
                        neighborDistance[24]=chamferDistanceField[i][j+1][k+1]+edgeDistance;
                        neighborDistance[25]=chamferDistanceField[i+1][j+1][k+1]+vertexDistance;

                        // A neighbour still at Double.MAX_VALUE plus a step rounds back to
                        // Double.MAX_VALUE, so it never counts as an improvement. A voxel
                        // face-adjacent to a seed gets cubeSize, a diagonal one gets √2·cubeSize,
                        // and a voxel two faces away gets 2·cubeSize.
                        double minDistance=Double.MAX_VALUE;
                        for(int l=0;l<26;l++)
                        {
                            if(neighborDistance[l]<minDistance)
                                minDistance=neighborDistance[l];
                        }
                        // Values only decrease, so extra passes never undo earlier results.
                        if(minDistance<chamferDistanceField[i][j][k])
                        {
                            this.chamferDistanceField[i][j][k]=minDistance;
                        }
                    }
                }
            }

            //Backward:
            for (int i = this.imageSize.x - 2; i >0; i--)
            {
                for (int j = this.imageSize.y - 2; j >0; j--)
                {
                    for (int k=this.imageSize.z-2;k>0;k--)
                    {
                        neighborDistance[0]=chamferDistanceField[i-1][j-1][k-1]+vertexDistance;
                        neighborDistance[1]=chamferDistanceField[i][j-1][k-1]+edgeDistance;
                        neighborDistance[2]=chamferDistanceField[i+1][j-1][k-1]+vertexDistance;
                        neighborDistance[3]=chamferDistanceField[i-1][j][k-1]+edgeDistance;
                        neighborDistance[4]=chamferDistanceField[i][j][k-1]+faceDistance;
                        neighborDistance[5]=chamferDistanceField[i+1][j][k-1]+edgeDistance;
                        neighborDistance[6]=chamferDistanceField[i-1][j+1][k-1]+vertexDistance;
                        neighborDistance[7]=chamferDistanceField[i][j+1][k-1]+edgeDistance;
                        neighborDistance[8]=chamferDistanceField[i+1][j+1][k-1]+vertexDistance;
                        neighborDistance[9]=chamferDistanceField[i-1][j-1][k]+edgeDistance;
                        neighborDistance[10]=chamferDistanceField[i][j-1][k]+faceDistance;
                        neighborDistance[11]=chamferDistanceField[i+1][j-1][k]+edgeDistance;
                        neighborDistance[12]=chamferDistanceField[i-1][j][k]+faceDistance;
                        neighborDistance[13]=chamferDistanceField[i+1][j][k]+faceDistance;
                        neighborDistance[14]=chamferDistanceField[i-1][j+1][k]+edgeDistance;
                        neighborDistance[15]=chamferDistanceField[i][j+1][k]+faceDistance;
                        neighborDistance[16]=chamferDistanceField[i+1][j+1][k]+edgeDistance;
                        neighborDistance[17]=chamferDistanceField[i-1][j-1][k+1]+vertexDistance;
                        neighborDistance[18]=chamferDistanceField[i][j-1][k+1]+edgeDistance;
                        neighborDistance[19]=chamferDistanceField[i+1][j-1][k+1]+vertexDistance;
                        neighborDistance[20]=chamferDistanceField[i-1][j][k+1]+edgeDistance;
                        neighborDistance[21]=chamferDistanceField[i][j][k+1]+faceDistance;
                        neighborDistance[22]=chamferDistanceField[i+1][j][k+1]+edgeDistance;
                        neighborDistance[23]=chamferDistanceField[i-1][j+1][k+1]+vertexDistance;
                        neighborDistance[24]=chamferDistanceField[i][j+1][k+1]+edgeDistance;
                        neighborDistance[25]=chamferDistanceField[i+1][j+1][k+1]+vertexDistance;

                        double minDistance=Double.MAX_VALUE;
                        for(int l=0;l<26;l++)
                        {
                            if(neighborDistance[l]<minDistance)
                                minDistance=neighborDistance[l];
                        }
                        if(minDistance<chamferDistanceField[i][j][k])
                        {
                            this.chamferDistanceField[i][j][k]=minDistance;
                        }
                    }
                }
            }
            // Prints progress at loops 0, 10, 20 and so on.
            if(loop>=pct)
            {
                System.out.println("Computing range "+loop+" finished");
                pct+=10;
            }
        }

    }

    /**
     * Same seeding and sweeps as computeChamferDT, but the seeds come from initializeSurface, so
     * distances are measured to the marked triangles as well as the vertices.
     */
    public void computeSurfaceChamferDT(Point3f[] Coordinates,int[] CoordinateIndices) {
        System.out.println("computing chamfer distance field start");
        this.initializeSurface(Coordinates,CoordinateIndices);
        //S1 give value to every point on image
        this.chamferDistanceField = new double[this.imageSize.x][this.imageSize.y][this.imageSize.z];
        for (int i = 0; i < this.imageSize.x; i++)
        {
            for (int j = 0; j < this.imageSize.y; j++)
            {
                for (int k=0;k<this.imageSize.z;k++)
                {
                    if (this.binaryImage3D[i][j][k]) this.chamferDistanceField[i][j][k] = 0;
                    else
                    {
                        this.chamferDistanceField[i][j][k] = Double.MAX_VALUE;
                    }
                }
            }
        }

        //S2 forward & backward traversal
        //26 neighborhoods, 3*3 3D array;
        double faceDistance=1*cubeSize;
        double edgeDistance=Math.sqrt(2)*cubeSize;
        double vertexDistance=Math.sqrt(3)*cubeSize;
        double[] neighborDistance=new double[26];
        int maxSize=Math.max(Math.max(this.imageSize.x,this.imageSize.y),this.imageSize.z);
        System.out.println("Total computing range "+maxSize/2);
        int pct=0;
        for(int loop=0;loop<maxSize/2;loop++)
        {
            //Forward:
            for (int i = 1; i < this.imageSize.x - 1; i++)
            {
                for (int j = 1; j < this.imageSize.y - 1; j++)
                {
                    for (int k=1;k< this.imageSize.z-1;k++)
                    {
                        neighborDistance[0]=chamferDistanceField[i-1][j-1][k-1]+vertexDistance;
                        neighborDistance[1]=chamferDistanceField[i][j-1][k-1]+edgeDistance;
                        neighborDistance[2]=chamferDistanceField[i+1][j-1][k-1]+vertexDistance;
                        neighborDistance[3]=chamferDistanceField[i-1][j][k-1]+edgeDistance;
                        neighborDistance[4]=chamferDistanceField[i][j][k-1]+faceDistance;
                        neighborDistance[5]=chamferDistanceField[i+1][j][k-1]+edgeDistance;
                        neighborDistance[6]=chamferDistanceField[i-1][j+1][k-1]+vertexDistance;
                        neighborDistance[7]=chamferDistanceField[i][j+1][k-1]+edgeDistance;
                        neighborDistance[8]=chamferDistanceField[i+1][j+1][k-1]+vertexDistance;
                        neighborDistance[9]=chamferDistanceField[i-1][j-1][k]+edgeDistance;
                        neighborDistance[10]=chamferDistanceField[i][j-1][k]+faceDistance;
                        neighborDistance[11]=chamferDistanceField[i+1][j-1][k]+edgeDistance;
                        neighborDistance[12]=chamferDistanceField[i-1][j][k]+faceDistance;
                        neighborDistance[13]=chamferDistanceField[i+1][j][k]+faceDistance;
                        neighborDistance[14]=chamferDistanceField[i-1][j+1][k]+edgeDistance;
                        neighborDistance[15]=chamferDistanceField[i][j+1][k]+faceDistance;
                        neighborDistance[16]=chamferDistanceField[i+1][j+1][k]+edgeDistance;
                        neighborDistance[17]=chamferDistanceField[i-1][j-1][k+1]+vertexDistance;
                        neighborDistance[18]=chamferDistanceField[i][j-1][k+1]+edgeDistance;
                        neighborDistance[19]=chamferDistanceField[i+1][j-1][k+1]+vertexDistance;
                        neighborDistance[20]=chamferDistanceField[i-1][j][k+1]+edgeDistance;
                        neighborDistance[21]=chamferDistanceField[i][j][k+1]+faceDistance;
                        neighborDistance[22]=chamferDistanceField[i+1][j][k+1]+edgeDistance;
                        neighborDistance[23]=chamferDistanceField[i-1][j+1][k+1]+vertexDistance;
                        neighborDistance[24]=chamferDistanceField[i][j+1][k+1]+edgeDistance;
                        neighborDistance[25]=chamferDistanceField[i+1][j+1][k+1]+vertexDistance;

                        double minDistance=Double.MAX_VALUE;
                        for(int l=0;l<26;l++)
                        {
                            if(neighborDistance[l]<minDistance)
                                minDistance=neighborDistance[l];
                        }
                        if(minDistance<chamferDistanceField[i][j][k])
                        {
                            this.chamferDistanceField[i][j][k]=minDistance;
                        }
                    }
                }
            }

            //Backward:
            for (int i = this.imageSize.x - 2; i >0; i--)
            {
                for (int j = this.imageSize.y - 2; j >0; j--)
                {
                    for (int k=this.imageSize.z-2;k>0;k--)
                    {
                        neighborDistance[0]=chamferDistanceField[i-1][j-1][k-1]+vertexDistance;
                        neighborDistance[1]=chamferDistanceField[i][j-1][k-1]+edgeDistance;
                        neighborDistance[2]=chamferDistanceField[i+1][j-1][k-1]+vertexDistance;
                        neighborDistance[3]=chamferDistanceField[i-1][j][k-1]+edgeDistance;
                        neighborDistance[4]=chamferDistanceField[i][j][k-1]+faceDistance;
                        neighborDistance[5]=chamferDistanceField[i+1][j][k-1]+edgeDistance;
                        neighborDistance[6]=chamferDistanceField[i-1][j+1][k-1]+vertexDistance;
                        neighborDistance[7]=chamferDistanceField[i][j+1][k-1]+edgeDistance;
                        neighborDistance[8]=chamferDistanceField[i+1][j+1][k-1]+vertexDistance;
                        neighborDistance[9]=chamferDistanceField[i-1][j-1][k]+edgeDistance;
                        neighborDistance[10]=chamferDistanceField[i][j-1][k]+faceDistance;
                        neighborDistance[11]=chamferDistanceField[i+1][j-1][k]+edgeDistance;
                        neighborDistance[12]=chamferDistanceField[i-1][j][k]+faceDistance;
                        neighborDistance[13]=chamferDistanceField[i+1][j][k]+faceDistance;
                        neighborDistance[14]=chamferDistanceField[i-1][j+1][k]+edgeDistance;
                        neighborDistance[15]=chamferDistanceField[i][j+1][k]+faceDistance;
                        neighborDistance[16]=chamferDistanceField[i+1][j+1][k]+edgeDistance;
                        neighborDistance[17]=chamferDistanceField[i-1][j-1][k+1]+vertexDistance;
                        neighborDistance[18]=chamferDistanceField[i][j-1][k+1]+edgeDistance;
                        neighborDistance[19]=chamferDistanceField[i+1][j-1][k+1]+vertexDistance;
                        neighborDistance[20]=chamferDistanceField[i-1][j][k+1]+edgeDistance;
                        neighborDistance[21]=chamferDistanceField[i][j][k+1]+faceDistance;
                        neighborDistance[22]=chamferDistanceField[i+1][j][k+1]+edgeDistance;
                        neighborDistance[23]=chamferDistanceField[i-1][j+1][k+1]+vertexDistance;
                        neighborDistance[24]=chamferDistanceField[i][j+1][k+1]+edgeDistance;
                        neighborDistance[25]=chamferDistanceField[i+1][j+1][k+1]+vertexDistance;

                        double minDistance=Double.MAX_VALUE;
                        for(int l=0;l<26;l++)
                        {
                            if(neighborDistance[l]<minDistance)
                                minDistance=neighborDistance[l];
                        }
                        if(minDistance<chamferDistanceField[i][j][k])
                        {
                            this.chamferDistanceField[i][j][k]=minDistance;
                        }
                    }
                }
            }
            if(loop>=pct)
            {
                System.out.println("Computing range "+loop+" finished");
                pct+=10;
            }
        }

    }

    /**
     * Returns the interpolated field value at a world position. It needs a compute method to have
     * run first, since it reads chamferDistanceField directly.
     */
    @Override
    public double evaluate(double x, double y, double z) {
        // Rounds to a nearby index, then checks that voxel's centre against the query.
        Point3i p_a=getpoint(new Point3f((float)x,(float)y,(float)z));
        Point3f p_a_world=setpoint(p_a.x,p_a.y,p_a.z);
        //find the right box to evaluate this distance value
        if(p_a_world.x>x) p_a.x--;
        if(p_a_world.y>y) p_a.y--;
        if(p_a_world.z>z) p_a.z--;
        // Clamps queries below the grid to index 0. There the offset computed below comes out
        // negative and the blend extrapolates from the first cells.
        if(p_a.x<0) p_a.x=0;
        if(p_a.y<0) p_a.y=0;
        if(p_a.z<0) p_a.z=0;



        //Bottom Left side of image: a(x,y,z),  c(x+1,y,z)
        //Up left of image: b(x,y+1,z), d(x+1,y+1,z)
        //Bottom Right of image: e(x,y,z+1), g(x+1,y,z+1)
        //Up Right of image: f(x,y+1,z+1), h(x+1,y+1,z+1)

        p_a_world=setpoint(p_a.x,p_a.y,p_a.z);
        Point3i p_b=new Point3i(p_a.x,p_a.y+1,p_a.z);
        Point3i p_c=new Point3i(p_a.x+1,p_a.y,p_a.z);
        Point3i p_d=new Point3i(p_a.x+1,p_a.y+1,p_a.z);
        Point3i p_e=new Point3i(p_a.x,p_a.y,p_a.z+1);
        Point3i p_f=new Point3i(p_a.x,p_a.y+1,p_a.z+1);
        Point3i p_g=new Point3i(p_a.x+1,p_a.y,p_a.z+1);
        Point3i p_h=new Point3i(p_a.x+1,p_a.y+1,p_a.z+1);

        double value=0.0;
        // Voxel a must be at most length-3 on every axis, so the +1 neighbours stay in bounds and
        // never reach the last layer. Otherwise the method returns 0.0.
        if(p_a.x < this.chamferDistanceField.length - 2 && p_a.y < this.chamferDistanceField[0].length - 2 && p_a.z < this.chamferDistanceField[0][0].length - 2)
        {
            //computing TriInterpolation
            double alpha_x=(x-p_a_world.x)/cubeSize;
            double alpha_y=(y-p_a_world.y)/cubeSize;
            double alpha_z=(z-p_a_world.z)/cubeSize;

            // Blends along x first, giving four edge values, then along y and finally along z. For
            // alpha_x = 0.2, fp_ac is 0.8·f(a) + 0.2·f(c).
            double fp_ac=(1-alpha_x)*chamferDistanceField[p_a.x][p_a.y][p_a.z]+alpha_x*chamferDistanceField[p_c.x][p_c.y][p_c.z];
            double fp_bd=(1-alpha_x)*chamferDistanceField[p_b.x][p_b.y][p_b.z]+alpha_x*chamferDistanceField[p_d.x][p_d.y][p_d.z];
            double fp_eg=(1-alpha_x)*chamferDistanceField[p_e.x][p_e.y][p_e.z]+alpha_x*chamferDistanceField[p_g.x][p_g.y][p_g.z];
            double fp_fh=(1-alpha_x)*chamferDistanceField[p_f.x][p_f.y][p_f.z]+alpha_x*chamferDistanceField[p_h.x][p_h.y][p_h.z];

            double fp_abcd=(1-alpha_y)*fp_ac+alpha_y*fp_bd;
            double fp_efgh=(1-alpha_y)*fp_eg+alpha_y*fp_fh;

            value=(1-alpha_z)*fp_abcd+alpha_z*fp_efgh;
        }
        // Queries outside the checked index range return 0.0, the same as a seed voxel.
        return value;
    }
}
