package seldetro.j3d.bool.decimater;

import seldetro.j3d.bool.HE_SurfaceMesh;

//----------------------------------------------------------------------------

public class ModEdgeLength extends Module 
{
  
//-------------------------------------------------------------- public --

      // construction
      public ModEdgeLength(HE_SurfaceMesh _mesh,boolean _is_binary) { super(_mesh,_is_binary); }
  
};
