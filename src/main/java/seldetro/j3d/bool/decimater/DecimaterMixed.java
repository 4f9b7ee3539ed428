/*
 * Splits a decimation between the Monte Carlo sampler inherited from DecimaterMonteCarlo and a
 * plain Decimater working on the same mesh. A factor between 0 and 1 gives the sampler's share,
 * which runs first; the remainder is handed to a newly created Decimater. A factor above 1 makes
 * decimate and decimate_to_faces return 0 without collapsing.
 */
package seldetro.j3d.bool.decimater;

import app.RenderFrame;

import seldetro.j3d.bool.HE_SurfaceMesh;

public class DecimaterMixed extends DecimaterMonteCarlo {
    public DecimaterMixed(HE_SurfaceMesh _mesh, RenderFrame rframe) {
        super(_mesh, rframe);
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }
    
    /**
     * For example, 100 collapses with factor 0.3 gives (int)30 sampled collapses, then 70 asked of
     * a new Decimater. Factor 0 skips the sampler and factor 1 skips the Decimater. The method
     * returns the sum of what both report.
     */
    int decimate(int _n_collapses, float _mc_factor)
    {
        if (_mc_factor > 1.0)
            return 0;
        
        int n_collapses_mc = (int)(_mc_factor * _n_collapses);
        int n_collapses_inc = _n_collapses - n_collapses_mc;
        
        int r_collapses = 0;
        if (_mc_factor > 0.0)
            r_collapses = decimate(n_collapses_mc);
        
        if (_mc_factor < 1.0)
        {
            Decimater d = new Decimater(mesh(), rframe);
            r_collapses += d.decimate(n_collapses_inc);
        }
        
        return r_collapses;
    }
    
    /**
     * Turns a vertex target into a collapse count: 1000 vertices down to 600 is 400 collapses. A
     * target at or above the current count does nothing.
     */
    int decimate_to(int _n_vertices, float _mc_factor)
    {
        return ((_n_vertices < mesh().vertexCount()) ? 
                decimate(mesh().vertexCount() - _n_vertices, _mc_factor) : 0);
    }
    
    
    /**
     * The pair (0, 1) is the constraints-only signal, the same pair
     * DecimaterMonteCarlo.decimate_to_faces checks for.
     */
    int decimate_to_faces(int _n_vertices, int _n_faces, float _mc_factor)
    {
        if(_mc_factor > 1.0)
            return 0;
        
        int r_collapses = 0;
        if(_mc_factor > 0.0) {
            boolean constraintsOnly = (_n_vertices == 0 && _n_faces == 1);
            if ( !constraintsOnly)  {
                int mesh_faces = mesh().faceCount();
                int mesh_vertices = mesh().vertexCount();
                
                // Intermediate targets lie the given fraction of the way down. 1000 vertices
                // toward 200 with factor 0.5 gives 1000 - 0.5*800 = 600, and the face target is
                // found the same way.
                int n_vertices_mc = (int)(mesh_vertices - _mc_factor * 
                        (mesh_vertices - _n_vertices) );
                int n_faces_mc = (int)(mesh_faces - _mc_factor * 
                        (mesh_faces - _n_faces) );
                
                r_collapses = decimate_to_faces(n_vertices_mc, n_faces_mc);
            }
            else {
                /*
                * Seven constraint-only passes: the sample count rises from 2
                * up to the current sample count while the error tolerance
                * grows with each pass.
                */
                int samples = samples();
                int min = 2;
                int max = samples;

                int steps = 7;
                for (int i = 0; i < 7; ++i)
                {
                    // With 10 samples the passes use 2, 3, 4, 6, 7, 8 and 10 samples. The last
                    // pass reaches max, so the original sample count is left in place afterwards.
                    int sampleCount = (int)(2 + ( i / 6.0) * (max - min));
                    float decimaterLevel = (i + 1) * _mc_factor / 7.0f;
                    set_samples(sampleCount);
                    r_collapses += decimate_constraints_only(decimaterLevel);
                }
            }
        }
        if(_mc_factor < 1.0)
        {
            // The plain Decimater takes the mesh the rest of the way to the caller's final
            // targets.
            Decimater d = new Decimater(mesh(), rframe);
            r_collapses += d.decimate_to_faces(_n_vertices, _n_faces);
        }
        
        return r_collapses;
    }
}
