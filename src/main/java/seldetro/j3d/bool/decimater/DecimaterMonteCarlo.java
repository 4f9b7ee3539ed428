/*
 * Decimates a half-edge mesh by random sampling instead of a priority queue. Each round draws
 * randomSamples_ halfedges, scores the legal ones with the module priorities, collapses the
 * lowest-energy one and recomputes the normals of the faces around it. Three loops share this
 * scheme and differ in when they stop: at a collapse count, at vertex and face targets, or when no
 * candidate remains. The constructor requests the status and face-normal properties the loops
 * read, and destroy releases them; each loop returns 0 before the decimater is initialized.
 */
package seldetro.j3d.bool.decimater;

import app.RenderFrame;

import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_SurfaceMeshJava3D;

public class DecimaterMonteCarlo extends BaseDecimater {
    
    public DecimaterMonteCarlo(HE_SurfaceMesh _mesh, RenderFrame rframe)
    {
        super(_mesh); this.rframe = rframe;
        randomSamples_ = 10;
        
        // Deleted flags and face normals must exist before sampling starts; destroy releases the
        // same four properties.
        mesh_.request_vertex_status();
        mesh_.request_halfedge_status();
        mesh_.request_face_status();
        mesh_.request_face_normals();
    }

    /**
     * Receives mesh snapshots from decimate, after every tenth of the requested collapses and once
     * at the end.
     */
    RenderFrame rframe;
    void destroy()
    {
        mesh_.release_vertex_status();
        mesh_.release_halfedge_status();
        mesh_.release_face_status();
        mesh_.release_face_normals();
    }
    
    int decimateTo(int _n_vertices)
    {
        return ((_n_vertices < mesh_.vertexCount()) ? 
                decimate(mesh_.vertexCount() - _n_vertices) : 0);
    }

    /**
     * Stops after _n_collapses collapses, or after 21 consecutive rounds in which no sample gave a
     * usable candidate. A request of 0 is replaced by the vertex count, so the run goes on until
     * sampling stalls.
     */
    int  decimate(int _n_collapses) {
        if (!is_initialized()) return 0;
        
        int n_collapses = 0;
        
        boolean collapsesUnchanged = false;
        int oldCollapses = 0;
        int noCollapses = 0;
        
        if (_n_collapses == 0)
        {
            _n_collapses = mesh_.vertexCount();
        }

        // Snapshot step is ceil(n/10); for example, 95 requested collapses gives a step of 10.
        int tenPercent = (int)Math.ceil(((float)_n_collapses) / 10f);
        int numSurfs = 1;
        
        while(n_collapses < _n_collapses && noCollapses <= 20)
        {
            HE_Halfedge bestHandle = null;
            HE_Halfedge tmpHandle = null;
            
            double bestEnergy = Float.MAX_VALUE;
            double energy = Float.MAX_VALUE;
            
            for (int i = 0; i < randomSamples_; ++i)
            {
                // Deleted halfedges are skipped without a redraw, so a round evaluates at most
                // randomSamples_ candidates and may evaluate none.
                tmpHandle = (HE_Halfedge) mesh_.getRandom(HE_Halfedge.class);
                if(mesh_.status(tmpHandle).deleted()) 
                {
                    // rand entry is deleted -> pick another random one
                    continue;
                }
                else
                {

                    CollapseInfo ci = new CollapseInfo(mesh_, tmpHandle);
                    if(is_collapse_legal(ci))
                    {
                        energy = collapse_priority(ci);
                        // Ties keep the earlier sample, because only a strictly lower energy
                        // replaces the best.
                        if(energy != Module.CollapseState.ILLEGAL_COLLAPSE.getValue()&&
                           energy < bestEnergy)
                        {
                            bestEnergy = energy;
                            bestHandle = tmpHandle;
                        }
                    }
                }
            }
            
            // If bestEnergy is still at its start value, no sample qualified this round.
            if(bestEnergy != Float.MAX_VALUE)
            {
                CollapseInfo ci = new CollapseInfo(mesh_, bestHandle);
                // Legality is checked again on a fresh CollapseInfo for the chosen halfedge before
                // collapsing.
                if(is_collapse_legal(ci))
                {
                    preprocess_collapse(ci);
                    mesh_.collapse(bestHandle);
                    
                    ++n_collapses;
                    oldCollapses = n_collapses;
                    noCollapses = 0;
                    collapsesUnchanged = false;

                    // Normals of the faces around ci.v1 are recomputed right after the collapse
                    // and before postprocess_collapse, so modules see the updated normals.
                    List<HE_Face> fsupport = ci.v1.getOneRingFaces();
                    for (HE_Face face : fsupport)
                    {
                        Vector3f n = face.calc_face_normal();
                        mesh_.setProperty(HE_SurfaceMesh.FACE_NORMALS, face, n);
                    }
                    
                    
                    postprocess_collapse(ci);
                    

                    // With 100 requested collapses this fires after 10, 20, ..., 90. It then fires
                    // after 91, 93, 95, 97 and 99, because the second term adds
                    // 2*(numSurfs-9)*n/100 to 90 using integer division.
                    if (n_collapses == tenPercent * numSurfs || 
                        ( numSurfs >= 9 && n_collapses == 9*tenPercent + 
                        2*(numSurfs - 9)*n_collapses / 100))
                    {
                        String name = "nCol="+n_collapses;
                        // Snapshots require the mesh to be an HE_SurfaceMeshJava3D.
                        BranchGroup bg = ((HE_SurfaceMeshJava3D)mesh_).getBranchGroup();
                        rframe.addDataSet(name, name, name, bg);
                        ++numSurfs;
                    }

                }
            }
            else  
            {
                // noCollapses becomes 1 on the first empty round after progress and grows by one
                // with each further empty round; any collapse resets it to 0.
                if(oldCollapses == n_collapses)
                {
                    if( !collapsesUnchanged)
                    {
                        noCollapses = 1;
                        collapsesUnchanged = true;
                    }
                    else 
                    {
                        ++noCollapses;
                    }
                }
            }
        }
        
        // A final snapshot is always added, even when no collapse happened.
        String name = "nCol="+n_collapses;
        BranchGroup bg = ((HE_SurfaceMeshJava3D)mesh_).getBranchGroup();
        rframe.addDataSet(name, name, name, bg);
        ++numSurfs;
        
        return n_collapses;
    }

    /**
     * Collapses until the vertex count reaches _nv or the face count reaches _nf, whichever comes
     * first, or until 21 empty rounds in a row. The pair (0, 1) instead runs
     * decimate_constraints_only with factor 1.0.
     */
    int  decimate_to_faces(int _nv, int _nf) 
    {
        if(!is_initialized()) return 0;
        
        if (_nv == 0 && _nf == 1) return decimate_constraints_only(1.0f);
        
        // Counts are tracked locally from the starting totals rather than read back from the mesh
        // after each collapse.
        int nv = mesh_.vertexCount();
        int nf = mesh_.faceCount();
        
        int n_collapses = 0;
        
        boolean collapsesUnchanged = false;
        int oldCollapses = 0;
        int noCollapses = 0;

        while( _nv < nv && _nf < nf && noCollapses <= 20)
        {
            HE_Halfedge bestHandle = null;
            HE_Halfedge tmpHandle = null;
            
            double bestEnergy = Float.MAX_VALUE;
            double energy = Float.MAX_VALUE;
            
            for (int i = 0; i < randomSamples_; ++i)
            {
                tmpHandle = (HE_Halfedge)mesh_.getRandom(HE_Halfedge.class);
                if(mesh_.status(tmpHandle).deleted())
                {
                    // rand entry is deleted -> pick another random one
                    continue;
                }
                else
                {
                    CollapseInfo ci = new CollapseInfo(mesh_, tmpHandle);
                    if(is_collapse_legal(ci))
                    {
                        energy = collapse_priority(ci);
                        if(energy != Module.CollapseState.ILLEGAL_COLLAPSE.getValue() &&
                           energy < bestEnergy)
                        {
                            bestEnergy = energy;
                            bestHandle = tmpHandle;
                        }
                    }
                }
            }
            
            if(bestEnergy != Float.MAX_VALUE)
            {
                CollapseInfo ci = new CollapseInfo(mesh_, bestHandle);
                if(is_collapse_legal(ci))
                {
                    --nv;
                    // An interior edge removes two faces, and an edge with either halfedge on the
                    // boundary removes one. For example, from 2000 faces toward 1990, five
                    // interior collapses reach the target.
                    if ( !ci.v0v1.isBoundary() && !ci.v1v0.isBoundary())
                    {
                        nf -= 2;
                    }
                    else 
                    {
                        --nf;
                    }
                    
                    preprocess_collapse(ci);
                    mesh_.collapse(bestHandle);

                    ++n_collapses;
                    oldCollapses = n_collapses;
                    noCollapses = 0;
                    collapsesUnchanged = false;
                    
                    
                    List<HE_Face> fsupport = ci.v1.getOneRingFaces();
                    for (HE_Face face : fsupport)
                    {
                        Vector3f n = face.calc_face_normal();
                        mesh_.setProperty(HE_SurfaceMesh.FACE_NORMALS, face, n);
                    }
                    
                    
                    postprocess_collapse(ci);
                }
            }
            else  
            {
                if(oldCollapses == n_collapses)
                {
                    if( !collapsesUnchanged)
                    {
                        noCollapses = 1;
                        collapsesUnchanged = true;
                    }
                    else 
                    {
                        ++noCollapses;
                    }
                }
            }
        }
        
        return n_collapses;
    }
    

    /**
     * Has no collapse target. It runs until there are more than 50 empty rounds in a row, more
     * than 50 consecutive samples with an illegal priority, or until the tracked counts reach 0
     * vertices or 1 face. A factor below 1 sets the error tolerance factor for this run, and it is
     * reset to 1.0 afterwards.
     */
    int decimate_constraints_only(float _factor) 
    {
        if ( !is_initialized()) return 0;
        
        if (_factor < 1.0) set_error_tolerance_factor(_factor);
        
        int n_collapses = 0;
        int nv = mesh_.vertexCount();
        int nf = mesh_.faceCount();
        
        boolean lastCollapseIllegal = false;
        int illegalCollapses = 0;
        
        boolean collapsesUnchanged = false;
        int oldCollapses = 0;
        int noCollapses = 0;
        
        double energy = Float.MAX_VALUE;
        double bestEnergy = Float.MAX_VALUE;
        
        while(noCollapses <= 50 &&
                illegalCollapses <= 50 && 
                nv > 0 &&
                nf > 1)
        {
            HE_Halfedge bestHandle = null;
            HE_Halfedge tmpHandle = null;
            bestEnergy = Float.MAX_VALUE;
            
            for (int i = 0; i < randomSamples_; ++i)
            {
                tmpHandle = (HE_Halfedge)mesh_.getRandom(HE_Halfedge.class);
                
                if(mesh_.status(tmpHandle).deleted())
                {
                    // rand entry is deleted -> pick another random one
                    continue;
                }
                else
                {
                    CollapseInfo ci = new CollapseInfo(mesh_, tmpHandle);
                    if(is_collapse_legal(ci))
                    {
                        energy = collapse_priority(ci);
                        // Illegal-priority samples are counted in a run that spans rounds and is
                        // broken by any sample with a usable priority.
                        if(energy == Module.CollapseState.ILLEGAL_COLLAPSE.getValue())
                        {
                            if(lastCollapseIllegal)
                            {
                                ++illegalCollapses;
                            }
                            else 
                            {
                                illegalCollapses = 1;
                                lastCollapseIllegal = true;
                            }
                        } 
                        else 
                        {
                            illegalCollapses = 0;
                            lastCollapseIllegal = false;
                            
                            if(energy < bestEnergy)
                            {
                                bestEnergy = energy;
                                bestHandle = tmpHandle;
                            }
                        }
                    }
                }
            }
            
            if(bestEnergy != Float.MAX_VALUE)
            {
                CollapseInfo ci = new CollapseInfo(mesh_, bestHandle);
                if(is_collapse_legal(ci))
                {
                    // these values get updated when an edge is collapsed
                    --nv;
                    if ( !ci.v0v1.isBoundary() && !ci.v1v0.isBoundary())
                    {
                        nf -= 2;
                    } 
                    else
                    {
                        --nf;
                    }
                    
                    preprocess_collapse(ci);
                    mesh_.collapse(bestHandle);
                    
                    ++n_collapses;
                    oldCollapses = n_collapses;
                    noCollapses = 0;
                    collapsesUnchanged = false;
                    
                    List<HE_Face> fsupport = ci.v1.getOneRingFaces();
                    for (HE_Face face : fsupport)
                    {
                        
                        Vector3f n = face.calc_face_normal();
                        mesh_.setProperty(HE_SurfaceMesh.FACE_NORMALS, face, n);
                    }
                    
                    postprocess_collapse(ci);
                    

                }
            }
            else  
            {
                if(oldCollapses == n_collapses)
                {
                    if( !collapsesUnchanged)
                    {
                        noCollapses = 1;
                        collapsesUnchanged = true;
                    }
                    else
                    {
                        ++noCollapses;
                    }
                }
            }
        }
        
        if(_factor < 1.0)
        {
            set_error_tolerance_factor(1.0);
        }
        
        return n_collapses;
    }
    

    /**
     * Number of random draws per round; DecimaterMixed changes it through set_samples between
     * passes.
     */
    int     randomSamples_;
    int     samples() { return randomSamples_; }
    void    set_samples(int _value) { randomSamples_ = _value; }
}
