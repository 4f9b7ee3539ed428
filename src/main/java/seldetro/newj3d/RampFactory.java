package seldetro.newj3d;

import java.util.HashMap;

/**
 * Class to generate ramp parameterized surfaces.  Ramps are modelled using 6
 * parameterized surfaces (top, front, back, bottom, left, right).
 */
public class RampFactory extends GeometryFactory {
    
   /**
    * Construct a ramp stored as a map of ParametricSurfaces
    * @param width  Total width (x) of the ramp
    * @param height Height (y) of the ramp
    * @param depth  Total depth (z) of the ramp 
    * @param topWidth Width of the top of the ramp (construct a trapezoid)
    * @param wDivs Number of divisions of the width of the ramp used in the calculation of tesselated surfaces
    * @param hDivs  Number of divisions of the height of the ramp used in the calculation of tesselated surfaces
    * @param dDivs  Number of divisions of the depth of the ramp used in the calculation of tesselated surfaces
    */
   public RampFactory(double width,double height,double depth,double topWidth,
                    int wDivs,int hDivs,int dDivs){
      
        // Surface keys: 1 front, 2 back, 3 right, 4 left, 5 top, 6 bottom.
        surfaces = new HashMap<Integer,ParametricSurface>(6);

         ParametricSurface top;
        // With topWidth of 0 or less the ramp comes to a point at the top, and the top face is
        // left out.
        if(topWidth>0){
            // top
            top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "v","h/2","u");
            // Here v runs across the width and u along the depth, so the subdivision counts are
            // set in swapped order (u uses dDivs, v uses wDivs).
            top.setVLimits("-w/2", "-w/2 + topW");
            top.setULimits("-d/2", "d/2");
            top.setuSubdivs(dDivs);
            top.setvSubdivs(wDivs);
            top.setConstants("topW",topWidth,"h",height,"d",depth,"w",width);
            top.setFlipNormals(true);
            surfaces.put(TOP,top);
        }
        
        //bottom
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","-h/2","v");
        top.setULimits("-w/2", "w/2");
        top.setVLimits("-d/2", "d/2");
        top.setuSubdivs(wDivs);
        top.setvSubdivs(dDivs);
        top.setConstants("w",width,"h",height,"d",depth);
        top.setFlipNormals(true);
        surfaces.put(BOTTOM,top);

        //front
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","v - h/2","d/2");
        // The upper u limit moves linearly from w/2 at v=0 to topW - w/2 at v=h. For example, with
        // w=4, topW=2, h=2 and v=1: 1 + 2 - 2 = 1.
        top.setULimits("-w/2", "topW*v/h + w*(h-v)/h-w/2");
        top.setVLimits("0","h");
        top.setConstants("topW",topWidth,"w",width,"h",height,"d",depth);
        top.setFirstAxis("v");
        top.setFlipNormals(true);
        top.setuSubdivs(wDivs);
        top.setvSubdivs(hDivs);
        surfaces.put(FRONT, top);
        
        //back
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","v - h/2","-d/2");
        top.setULimits("-w/2", "topW*v/h + w*(h-v)/h-w/2");
        top.setVLimits("0","h");
        top.setConstants("topW",topWidth,"w",width,"h",height,"d",depth);
        top.setFirstAxis("v");
        // The back face has the same parameterization as the front, seen from the opposite side,
        // so its flip setting is the reverse of the front's to keep the normals pointing outward.
        top.setFlipNormals(false);
        top.setuSubdivs(wDivs);
        top.setvSubdivs(hDivs);
        surfaces.put(BACK, top);

        //right
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "w/2-(v+h/2)*(w-topW)/h","v","u");
        top.setULimits("-d/2", "d/2");
        top.setVLimits("-h/2","h/2");
        top.setuSubdivs(dDivs);
        top.setvSubdivs(hDivs);
        top.setConstants("w",width,"h",height,"d",depth,"topW",topWidth);
        surfaces.put(RIGHT, top);
        
        //left
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "-w/2","v","u");
        top.setULimits("-d/2", "d/2");
        top.setVLimits("-h/2","h/2");
        top.setuSubdivs(dDivs);
        top.setvSubdivs(hDivs);
        top.setFlipNormals(true);
        top.setConstants("w",width,"h",height,"d",depth);
        surfaces.put(LEFT, top);
   
        
    }


    /**
    * Construct a parameterized ramp of the given thickness, keeping only the
    * material along the sloped outer side of the full ramp
    * @param width  Total width (x) of the ramp
    * @param height Height (y) of the ramp
    * @param depth  Total depth (z) of the ramp 
    * @param topWidth Width of the top of the ramp (construct a trapezoid)
    * @param thickness Thickness of the ramp measured along the width (x), limited to topWidth
    * @param wDivs Number of divisions of the width of the ramp used in the calculation of tesselated surfaces
    * @param hDivs  Number of divisions of the height of the ramp used in the calculation of tesselated surfaces
    * @param dDivs  Number of divisions of the depth of the ramp used in the calculation of tesselated surfaces
    */
    public RampFactory(double width,double height,double depth,double topWidth,
                       double thickness,int wDivs,int hDivs,int dDivs){
       surfaces = new HashMap<Integer,ParametricSurface>(6);
       ParametricSurface top;
       
       // Thickness is capped at topWidth so the top strip does not extend past the left edge of
       // the top.
       if(thickness>topWidth) thickness = topWidth;
        if(thickness>0){
            // top
            top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "v","h/2","u");
            // The top strip covers only the last thick units of the top width, next to the sloped
            // side.
            top.setVLimits("-w/2 + topW - thick", "-w/2 + topW");
            top.setULimits("-d/2", "d/2");
            top.setuSubdivs(dDivs);
            top.setvSubdivs(wDivs);
            top.setConstants("topW",topWidth,"h",height,"d",depth,"w",width);
            top.addConstants("thick",thickness);
             top.setFlipNormals(true);
            surfaces.put(TOP,top); 
        }
        
        //bottom
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","-h/2","v");
        // The bottom strip likewise keeps only the thick units at the right (x = w/2) edge.
        top.setULimits("w/2-thick", "w/2");
        top.setVLimits("-d/2", "d/2");
        top.setuSubdivs(wDivs);
        top.setvSubdivs(dDivs);
        top.setConstants("w",width,"h",height,"d",depth);
        top.addConstants("thick",thickness);
        top.setFlipNormals(true);
        surfaces.put(BOTTOM,top);

        //front
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","v - h/2","d/2");
        top.setULimits("topW*v/h + w*(h-v)/h-w/2 - thick", "topW*v/h + w*(h-v)/h-w/2");
        top.setVLimits("0","h");
        top.setConstants("topW",topWidth,"w",width,"h",height,"d",depth);
        top.addConstants("thick",thickness);
        top.setFirstAxis("v");
        top.setFlipNormals(true);
        top.setuSubdivs(wDivs);
        top.setvSubdivs(hDivs);
        surfaces.put(FRONT, top);
        
        //back
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "u","v - h/2","-d/2");
        top.setULimits("topW*v/h + w*(h-v)/h-w/2 - thick", "topW*v/h + w*(h-v)/h-w/2");
        top.setVLimits("0","h");
        top.setConstants("topW",topWidth,"w",width,"h",height,"d",depth);
        top.addConstants("thick",thickness);
        top.setFirstAxis("v");
        top.setFlipNormals(false);
        top.setuSubdivs(wDivs);
        top.setvSubdivs(hDivs);
        surfaces.put(BACK, top);

        //right
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "w/2-(v+h/2)*(w-topW)/h","v","u");
        top.setULimits("-d/2", "d/2");
        top.setVLimits("-h/2","h/2");
        top.setuSubdivs(dDivs);
        top.setvSubdivs(hDivs);
        top.setConstants("w",width,"h",height,"d",depth,"topW",topWidth);
        surfaces.put(RIGHT, top);

        //left
        top = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
                                        "w/2-thick-(v+h/2)*(w-topW)/h","v","u");
        top.setULimits("-d/2", "d/2");
        top.setVLimits("-h/2","h/2");
        top.setuSubdivs(dDivs);
        top.setvSubdivs(hDivs);
        top.setFlipNormals(true);
        top.setConstants("w",width,"h",height,"d",depth,"topW",topWidth);
        top.addConstants("thick",thickness);
        surfaces.put(LEFT, top);
        
    }
    
    
}
