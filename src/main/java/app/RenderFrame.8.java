package app;
import datastructures.SceneFile;
import gui.j3d.SceneGraphTreePane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import javax.media.j3d.BranchGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;

public class RenderFrame extends JFrame 
implements RendererApplication, TreeSelectionListener, ChangeListener
{
    Renderer canvas;
    
    SceneGraphTreePane treePane;
    
    public int objectIndex = 0;
    
    ArrayList<Integer> objectList = new ArrayList<Integer>();
    
    ArrayList treePaneSelectedObjects;

  
    public void addnewDataset(JMenu data, String filename)
    {
        JMenuItem edit = new JMenuItem("Edit");
        JMenuItem save_obj = new JMenuItem("Save Mesh to File"); 
        JMenuItem save_pt = new JMenuItem("Save Points to File"); 
        JMenuItem save_surfpt = new JMenuItem("Save Selected Surface Points"); 
        JMenuItem save_Xsurfpt = new JMenuItem("Save Transformed Surface Points");         
        JMenuItem show = new JMenuItem("Show 2D Interface"); 
        JMenuItem ipfit_eigval = new JMenuItem("Eigenvalue Fit Implicit Polynomial"); 
        JMenuItem ipfit_G1 = new JMenuItem("Weighted Gradient-1 Fit Implicit Polynomial"); 
        JMenuItem ipfit_3L = new JMenuItem("3L Fit Implicit Polynomial");         
        JMenuItem cpfit = new JMenuItem("Fit Constrained Polynomial"); 
        JMenuItem scpfit = new JMenuItem("Fit Soft Constrained Polynomial");
        JMenuItem rrfit = new JMenuItem("Fit Polynomial with Ridge Regression");
        JMenuItem symfit = new JMenuItem("Fit Rotationally Symmetric Polynomial");
        JMenuItem estaxis = new JMenuItem("Estimate Axis of Symmetry");
        JMenuItem estaxiscov = new JMenuItem("Estimate Axis Covariance Matrix");
        JMenuItem normalres = new JMenuItem("Resolve Normal Directions");
        JMenuItem normalsmooth = new JMenuItem("Re-estimate mesh normals");
        JMenuItem normalfix = new JMenuItem("Set pointset normals to closest mesh normal"); 
        JMenuItem gausspt = new JMenuItem("Gaussian");
        JMenuItem level = new JMenuItem("Show 3L LevelSets");  
        JMenuItem info = new JMenuItem("Info");
        
        JMenuItem divide = new JMenuItem("Divide with Plane");        
        JMenuItem flip_x = new JMenuItem("Flip X Coordinates");    
        JMenuItem flip_y = new JMenuItem("Flip Y Coordinates");    
        JMenuItem flip_z = new JMenuItem("Flip Z Coordinates");          
        JMenuItem rmcentroid = new JMenuItem("Translate to origin");     
        
        JMenuItem meshedge = new JMenuItem("Get Mesh Edge Points");  
        JMenuItem breakcurves = new JMenuItem("Compute Break Curves from vertex set");  
        JMenuItem geodesiccurves = new JMenuItem("Compute Geodesic Curves from vertex set");  
        
        JMenuItem samplemesh = new JMenuItem("Oversample Mesh");  
        JMenuItem remesh = new JMenuItem("remesh");          
        JMenuItem pointstosurf = new JMenuItem("Reconstruct Surface from points");

        data.add(edit); 
        data.add(save_obj);
        data.add(save_pt);
        data.add(save_surfpt);
        data.add(save_Xsurfpt);        
        data.add(show); 
        data.add(ipfit_eigval);
        data.add(ipfit_G1);
        data.add(ipfit_3L);        
        // cpfit, scpfit, rrfit, symfit and gausspt are built and given commands further down but
        // are never added to this menu, so they cannot be chosen from it.
        data.add(estaxis);
        data.add(estaxiscov);
        data.add(normalres);
        data.add(normalsmooth);
        data.add(normalfix);        
        data.add(level); 
        data.add(info);
      
        data.add(divide);
        data.add(flip_x);
        data.add(flip_y);
        data.add(flip_z);
        data.add(rmcentroid);
        
        data.add(meshedge);
        data.add(breakcurves);
        data.add(geodesiccurves);        
        
        data.add(samplemesh);        
        data.add(remesh);
        
        data.add(pointstosurf);

        // Every command has the form filename + "%" + action + " : " + index;
        // processActionCommandString reads the index back from after the last colon, so this
        // layout must stay the same for all items.
        edit.setActionCommand(filename+"%edit"+" : "+objectIndex);
        edit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        openEditMenuNew(processActionCommandString(e.getActionCommand()));
                                    }
                                });
        save_obj.setActionCommand(filename+"%save_obj"+" : "+objectIndex);
        save_obj.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Object_DataSet(e.getActionCommand());
                                    }
                                });
        save_pt.setActionCommand(filename+"%save_pt"+" : "+objectIndex);
        save_pt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Point_DataSet(e.getActionCommand());
                                    }
                                });                                
        save_surfpt.setActionCommand(filename+"%save_surfpt"+" : "+objectIndex);
        save_surfpt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        // false saves the selected surface points as they are; the
                                        // transformed item below passes true.
                                        save_Surface_Point_DataSet(e.getActionCommand(),false);
                                    }
                                }); 
        save_Xsurfpt.setActionCommand(filename+"%save_Xsurfpt"+" : "+objectIndex);
        save_Xsurfpt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Surface_Point_DataSet(e.getActionCommand(),true);
                                    }
                                });                                
        show.setActionCommand(filename+"%show"+" : "+objectIndex);
        show.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                                            
                                    }
                                });  
        ipfit_eigval.setActionCommand(filename+"%ipfit_eigval"+" : "+objectIndex);
        ipfit_eigval.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fit_ImplicitPolynomial(e.getActionCommand(),0);
                                    }
                                }); 
        ipfit_G1.setActionCommand(filename+"%ipfit_G1"+" : "+objectIndex);
        ipfit_G1.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        // The second argument selects the fitting variant; 0 is
                                        // used by the eigenvalue item and 4 by the gradient-1
                                        // item.
                                        fit_ImplicitPolynomial(e.getActionCommand(),4);
                                    }
                                });  
        ipfit_3L.setActionCommand(filename+"%ipfit_3L"+" : "+objectIndex);
        ipfit_3L.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fit_3L_ImplicitPolynomial(e.getActionCommand());
                                    }
                                });                                    
        cpfit.setActionCommand(filename+"%cpfit"+" : "+objectIndex);
        cpfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
  
                                    }
                                });        
        scpfit.setActionCommand(filename+"%scpfit"+" : "+objectIndex);
        scpfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                     
                                    }
                                });  
        rrfit.setActionCommand(filename+"%rrfit"+" : "+objectIndex);
        rrfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
         
                                    }
                                });                                
        symfit.setActionCommand(filename+"%symfit"+" : "+objectIndex);
        symfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
        
                                    }
                                });   
        estaxis.setActionCommand(filename+"%estaxis"+" : "+objectIndex);
        estaxis.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateAxisofSymmetry(e.getActionCommand());   
                                    }
                                });
        estaxiscov.setActionCommand(filename+"%estaxiscov"+" : "+objectIndex);
        estaxiscov.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateAxisCovariance(e.getActionCommand());   
                                    }
                                });                                  
        normalres.setActionCommand(filename+"%normalres"+" : "+objectIndex);
        normalres.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        resolveNormals(e.getActionCommand());
                                    }
                                });  
        normalsmooth.setActionCommand(filename+"%normalsmooth"+" : "+objectIndex);
        normalsmooth.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateMeshNormals(e.getActionCommand());
                                    }
                                });                                   
        normalfix.setActionCommand(filename+"%normalfix"+" : "+objectIndex);
        normalfix.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fixPointSetNormals(e.getActionCommand());
                                    }
                                });  
        gausspt.setActionCommand(filename+"%gausspt"+" : "+objectIndex);
        gausspt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
        
                                    }
                                }); 
        level.setActionCommand(filename+"%level"+" : "+objectIndex);
        level.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        getLevelSets(e.getActionCommand());
                                    }
                                }); 
        info.setActionCommand(filename+"%info"+" : "+objectIndex);
        info.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        showDatasetInfo(e.getActionCommand());
                                    }
                                });
        divide.setActionCommand(filename+"%divide"+" : "+objectIndex);
        divide.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        planarDivision(e.getActionCommand());
                                    }
                                });    		            			                            
        flip_x.setActionCommand(filename+"%flip_x"+" : "+objectIndex);
        flip_x.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipXCoordinates(e.getActionCommand());
                                    }
                                });                   
        flip_y.setActionCommand(filename+"%flip_y"+" : "+objectIndex);
        flip_y.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipYCoordinates(e.getActionCommand());
                                    }
                                });                   
        flip_z.setActionCommand(filename+"%flip_z"+" : "+objectIndex);
        flip_z.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipZCoordinates(e.getActionCommand());
                                    }
                                });  
                                
        rmcentroid.setActionCommand(filename+"%rmcentroid"+" : "+objectIndex);
        rmcentroid.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        removeDataCenterXYZ(e.getActionCommand());
                                    }
                                });                                                                             
         
        meshedge.setActionCommand(filename+"%meshedge"+" : "+objectIndex);
        meshedge.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        getMeshBoundaryPoints(e.getActionCommand());
                                    }
                                });     
        remesh.setActionCommand(filename+"%remesh"+" : "+objectIndex);
        remesh.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        remesh(e.getActionCommand());
                                    }
                                });     
        breakcurves.setActionCommand(filename+"%breakcurves"+" : "+objectIndex);
        breakcurves.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        extractBreakCurves(e.getActionCommand());
                                    }
                                });                                     
         geodesiccurves.setActionCommand(filename+"%geodesiccurves"+" : "+objectIndex);
        geodesiccurves.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        extractGeodesicCurves(e.getActionCommand());
                                    }
                                });                                    
         samplemesh.setActionCommand(filename+"%samplemesh"+" : "+objectIndex);
        samplemesh.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        oversampleMesh(e.getActionCommand());
                                    }
                                });     
                                                                
        pointstosurf.setActionCommand(filename+"%pointstosurf"+" : "+objectIndex);
        pointstosurf.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        triangulatePointSet(e.getActionCommand());
                                    }
                                });                         

        // The index recorded here is the one baked into this menu's commands; it is added before
        // objectIndex is advanced so both refer to the same dataset.
        objectList.add(new Integer(objectIndex));
        
        // objectIndex only ever grows, so each dataset menu keeps a distinct index even after
        // others are removed from objectList.
        objectIndex++;
        // Runs after objectList is updated so the tree pane sees the new dataset.
        updateTreePane();
    }
    public int processActionCommandString(String MenuString)
    {
        String temp = new String();
        // the dataset number follows the last ": " of the command
        temp = MenuString.substring(MenuString.lastIndexOf(":")+2);
        return Integer.parseInt(temp);         
    }
      
    /**
     * Returns only the Integer entries of the tree pane selection, in selection order; other
     * selected node types are dropped. treePaneSelectedObjects must be set before this is called
     * or the iterator call fails.
     */
    public int[] getSelectedObjectIndices() {
        Iterator objectIter;
        Object obj;
        ArrayList<Integer> filteredObjects = 
           new ArrayList<Integer>();
        
         objectIter = treePaneSelectedObjects.iterator();
        while (objectIter.hasNext()) {
            obj = objectIter.next();
            if (obj instanceof Integer) {
                filteredObjects.add((Integer)obj);
            }
        }
        // Unboxing each Integer; a null element would fail here, though only instanceof-checked
        // values reach this list.
        Integer values[] = (Integer[])filteredObjects.toArray(new Integer[]{});
        int intVals[] = new int[values.length];
        for(int i=0;i<intVals.length;i++)
        {
            intVals[i] = values[i];
        }
            return intVals;
    }   

    /**
     * Returns the dataset indices in the order they were added, as a fresh int array.
     */
    public int[] getObjectIndices() {
      
        Integer values[] = (Integer[])objectList.toArray(new Integer[]{});
        int intVals[] = new int[values.length];
        for(int i=0;i<intVals.length;i++)
        {
            intVals[i] = values[i];
        }
            return intVals;
    }    
    /**
     * Returns one BranchGroup per dataset index, in the same order as getObjectIndices; an entry
     * is whatever canvas.searchTree returns for that index.
     */
    public BranchGroup[] getObjectBranchGroups() {
      
        Integer values[] = (Integer[])objectList.toArray(new Integer[]{});
        int datasets[] = new int[values.length];
        for(int i=0;i<datasets.length;i++)
        {
            datasets[i] = values[i];
        }
        
        
        BranchGroup bgs[] = new BranchGroup[datasets.length];
        for(int i=0;i<datasets.length;i++)
        {
            int setnum = datasets[i];  
            BranchGroup branchParent=canvas.searchTree(setnum);            
            bgs[i] = branchParent;
        }
        
        return bgs;
    }   

    /**
     * Used to load Java3D native libraries. Assumes that the natives are available inside the JAR
     * under /{os.arch}/.
     */

    private static void loadJava3D()
    {
        try{
              String os = System.getProperty("os.name");
              String arch = System.getProperty("os.arch")  ;
              System.out.println("loading "+os+" native libraries ..");
              // The library file name differs per platform: Linux uses the lib prefix and .so,
              // Windows uses .dll; both are looked up under a folder named after os.arch.
              if( os.startsWith("Linux") ) {
                 loadLibraryFromJar("/"+arch+"/libj3dcore-ogl.so");
                System.out.println("loaded java3d for linux");
              } else if( os.startsWith("OS")) {
                  // no native library is loaded for OS X
              } else if( os.startsWith("Windows") ) {
                  loadLibraryFromJar("/"+arch+"/j3dcore-ogl.dll");
                 System.out.println("loaded java3d for windows");
              } 

 
            }
                 
       catch (Exception e) {
           String str = "Unable to load native libraries for Java3D:\n" +
                 e.getLocalizedMessage();
           System.out.println(str);
           e.printStackTrace();
       }
    }
    
    /**
     * localBG must carry a SceneFile as user data; its filename is used as the label and name of
     * the new dataset. A null group is ignored.
     */
    void addToScene(BranchGroup localBG)
    {
        System.out.println("Entry");
        if (localBG != null) {
            // get the filename of the file which was opened, so that
            // we can give a nice label to the tree nodes
            SceneFile fileDescriptor = (SceneFile)localBG.getUserData();
            String filename = fileDescriptor.getFilename();
            addDataSet(filename,filename,filename,localBG);    
            System.out.println("filename = "+filename+" objectIndex = "+objectIndex);            
        }
        System.out.println("Exit");
    }
    
    public ArrayList getTreePaneSelectedObjects()
    {
        return treePaneSelectedObjects;
    }

    public static RenderFrame initialize() {
        RenderFrame rf = new RenderFrame();
       return rf;
     }  
     
    public void setTreePaneSelection(BranchGroup selectedBG)
    {
        treePane.selectTreePaneNode(selectedBG);
    }
public void clearTreePaneSelection()
{
    treePane.clearSelection();
}

    public static void main(String[] args) {
        // Removes any installed security manager so the reflective access and library loading
        // below are not blocked.
        System.setSecurityManager(null);
        RenderFrame rf = initialize();
        
        // Each argument is opened in turn; a failure on one file is printed and the rest are still
        // tried.
        for(String arg:args)
        {
            System.out.println("opening file "+arg);
           
            URI uri = convertToURI(arg);
            try
            {
                rf.loadURL(uri.toURL());
            }
            catch (Exception e)
            {   
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a native library from inside the JAR into the temporary directory, points
     * java.library.path at that directory and loads the library.
     *
     * @param pathWithinJar absolute path of the library inside the JAR, starting with <code>/</code>.
     * @throws java.io.IOException if the library cannot be copied
     */
    public static void loadLibraryFromJar(final String pathWithinJar) throws IOException
    {
        // Check that the path is absolute
        if (!pathWithinJar.startsWith("/"))
        {
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }

        // Obtain filename from path
        String[] parts = pathWithinJar.split("/");
        // For "/amd64/libj3dcore-ogl.so" this yields "libj3dcore-ogl.so"; a bare "/" gives an
        // empty array and so a null filename.
        String filename = (parts.length > 1) ? parts[parts.length - 1] : null;

        // Split filename to prefix and suffix (extension)
        String prefix = "";
        String suffix = null;
        if (filename != null)
        {
            // Splitting at the first dot only, so "libj3dcore-ogl.so" gives prefix
            // "libj3dcore-ogl" and suffix ".so".
            parts = filename.split("\\.", 2);
            prefix = parts[0];
            suffix = (parts.length > 1) ? "." + parts[parts.length - 1] : null;
        }

       
        // Library name without the "lib" prefix, as expected by System.loadLibrary
        String libname = prefix;
        if(libname.startsWith("lib"))
        {
            // "libj3dcore-ogl" becomes "j3dcore-ogl", the name System.loadLibrary maps back to the
            // platform file name.
            libname = libname.replaceFirst("lib", "");
        }

        if (filename == null)
        {
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }

        // Prepare temporary file
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (!tmpDir.endsWith(File.separator))
        {
            tmpDir = tmpDir + File.separator;
        }

        // The file keeps its original name, not a random temporary name, because
        // System.loadLibrary looks it up by that exact name in java.library.path.
        String newName = tmpDir+filename;
                
        File temp = new File(newName);
        // createNewFile does nothing if the file already exists; the copy below then overwrites
        // it.
        temp.createNewFile();
        // The copied library is removed when the JVM exits.
        temp.deleteOnExit();
        if (!temp.exists())
        {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }

        // Prepare buffer for data copying
        byte[] buffer = new byte[1024];
        int readBytes;

        // Open and check input stream
        InputStream is = RenderFrame.class.getResourceAsStream(pathWithinJar);
        if (is == null)
        {
            throw new FileNotFoundException("File " + pathWithinJar + " was not found inside JAR.");
        }

        // Open output stream and copy data between source file in JAR and the temporary file
        OutputStream os = new FileOutputStream(temp);
        try
        {
            while ((readBytes = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, readBytes);
            }
        }
        finally
        {
            // If read/write fails, close streams before the exception propagates
            os.close();
            is.close();
        }

          // Add temporary path to java.library.path
          String path = tmpDir;
          // This replaces java.library.path with the temporary directory alone, so only libraries
          // there are found by later loadLibrary calls.
          System.setProperty("java.library.path", path);
          
    
             try {
                // Reset the cached library paths so that java.library.path is read again
                Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                fieldSysPath.setAccessible(true);
                fieldSysPath.set(null, null);
             } catch (Exception e) {
                e.printStackTrace();
             }
    
                // Throws UnsatisfiedLinkError if the library is not found or cannot be linked;
                // that error is not an Exception, so loadJava3D does not catch it.
                System.loadLibrary(libname);
               
               
    }
}
