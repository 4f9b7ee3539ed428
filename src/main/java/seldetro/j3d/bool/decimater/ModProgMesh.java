package seldetro.j3d.bool.decimater;

import seldetro.j3d.bool.HE_SurfaceMesh;

//----------------------------------------------------------------------------

public class ModProgMesh extends Module 
{
  
//-------------------------------------------------------------- public --

      // construction
      public ModProgMesh(HE_SurfaceMesh _mesh, boolean _is_binary) {super(_mesh, _is_binary);
      }
  
};
