/*
 * Command-line front end that loads a mesh, runs a decimater with the modules chosen by -M
 * options, and saves the result. main reads the arguments into the static flags and a DecOptions
 * object, checks the -n value, then calls decimate. decimate loads the input file into a half-edge
 * mesh and shows it in the RenderFrame. It then adds each enabled module with its parameter,
 * initializes the decimater and collapses edges according to -n. The verbose and debug flags are
 * static and are set only while parsing, and usage_and_exit prints help to standard error and ends
 * the process.
 */
package seldetro.j3d.bool.decimater;

import app.RenderFrame;
import app.Renderer;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;

import seldetro.j3d.bool.BooleanSandbox;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_SurfaceMeshJava3D;

public class DecimaterMain 
{
    /**
     * Set by -v; when true, main and decimate collect progress text in a local string and print
     * it.
     */
    static boolean gverbose = false;
    static boolean gdebug   = false;

// --------------------------------------------------------------------------
    static class DecOptions {
        // global
        CmdOption<Boolean> decorate_name = new CmdOption<Boolean>(false);

        // global decimation control
        CmdOption<Float>   n_collapses = new CmdOption<Float>(0f);

        // modules
        CmdOption<Float>   AR = new CmdOption<Float>();
        CmdOption<Float>   EL = new CmdOption<Float>();
        CmdOption<Float>   HD = new CmdOption<Float>();
        CmdOption<Boolean> IS = new CmdOption<Boolean>();
        CmdOption<Float>   ND = new CmdOption<Float>();
        CmdOption<Float>   NF = new CmdOption<Float>();
        /**
         * Holds a file name as text. init tells PM and IS apart from the float modules by
         * identity, because an option with no value set yet has no type to test.
         */
        CmdOption<String>  PM = new CmdOption<String>();
        CmdOption<Float>   Q  = new CmdOption<Float>();
        CmdOption<Float>   R  = new CmdOption<Float>();

        /**
         * Applies one -M value. An empty value only enables the option. Otherwise the value is
         * parsed by the type of the option's current value, or by the module's type when no
         * value is set yet, and the option is enabled. A parse error is printed and ignored, and
         * this always returns true.
         */
        boolean init(CmdOption _o, String _val) {
            if(_val.isEmpty())
                _o.enable();
            else {
                try {
                    // A null value means the option was never given a value, so identity against
                    // IS and PM picks Boolean or String, and every other module gets a Float. For
                    // example, init(R, "40.0") stores 40.0f and init(IS, "true") stores true.
                    if(_o.getValue() instanceof Float || (_o.getValue() == null && _o != IS && _o != PM))
                        _o.set(Float.parseFloat(_val));
                    else if(_o.getValue() instanceof Boolean || _o == IS)
                        _o.set(Boolean.parseBoolean(_val));
                    else if(_o.getValue() instanceof String || _o == PM)
                        _o.set(_val);
                }
                catch(Exception e) {
                    System.out.println("Problem parsing argument \""+_val+"\"");
                }
            }
            return true;
        }

        /**
         * Splits a -M argument at its first colon into a module name and a value, trims both, and
         * hands them to init. "R:40.0" gives R and 40.0, "IS" gives IS with an empty value, and
         * "PM:a:b" keeps "a:b" as the value. A name that matches no module returns false and
         * leaves every option untouched.
         */
        boolean parse_argument(String arg) {
            int pos = arg.indexOf(':');
            String name, value="";
            if(pos==-1)
                name = arg;
            else {
                name  = arg.substring(0,pos);
                value = arg.substring(pos+1,arg.length());
            }

            name  = name.trim();
            value = value.trim();

            if(name.equals("AR")) return init(AR,value);
            if(name.equals("EL")) return init(EL,value);
            if(name.equals("HD")) return init(HD,value);
            if(name.equals("IS")) return init(IS,value);
            if(name.equals("ND")) return init(ND,value);
            if(name.equals("NF")) return init(NF,value);
            if(name.equals("PM")) return init(PM,value);
            if(name.equals("Q" )) return init(Q ,value);
            if(name.equals("R" )) return init(R ,value);
            return false;
        }
    };


    /**
     * Returns false only when decimater.initialize() fails. An exception while writing the output
     * is printed and true is still returned.
     */
    boolean decimate(String _ifname, String _ofname, DecOptions _opt, RenderFrame rframe) 
    {
        String str = "";
        
        // load mesh

        if(gverbose) str+="source mesh: "+_ifname+"\n";
        
        BranchGroup bg = BooleanSandbox.loadFile(_ifname);
        // The cast requires the loaded group's first child to be a Shape3D; only its first
        // geometry and its appearance feed the half-edge mesh.
        Shape3D shape = (Shape3D)bg.getChild(0);
        
        HE_SurfaceMesh mesh = new HE_SurfaceMeshJava3D(shape.getGeometry(0), shape.getAppearance());
        // The loaded group is shown in the render frame under the output name before any collapse
        // happens.
        rframe.addDataSet(_ofname, _ofname, _ofname, bg);

        // decimate

        Decimater decimater = new Decimater(mesh,rframe);


        // register custom modules
        
        if(gverbose) str+="  register modules\n";

        // Every module is built against the mesh but joins the decimater only if its -M option was
        // given. A given value is passed on only where a setter is called, as for AR and Q.
        ModAspectRatio modAR = new ModAspectRatio(mesh,true);
        if(_opt.AR.is_enabled())
        {
           decimater.add(modAR);
           if(_opt.AR.has_value()) modAR.set_aspect_ratio(_opt.AR.getValue());
        }
        ModEdgeLength modEL = new ModEdgeLength(mesh,false);
        if(_opt.EL.is_enabled())
        {
            decimater.add(modEL);
            if(_opt.EL.has_value()) {}
            // EL, ND and Q are set non-binary. The usage text lists these three as priority
            // modules, and the failure message below ties initialization failure to having none or
            // more than one of them.
            modEL.set_binary(false);
        }
        ModHausdorff modHD = new ModHausdorff(mesh, true);
        if(_opt.HD.is_enabled())
        {
            decimater.add(modHD);
            if(_opt.HD.has_value()) {}
        }
        ModIndependentSets modIS = new ModIndependentSets(mesh, true);
        if(_opt.IS.is_enabled())
        {
            decimater.add(modIS);
        }
        ModNormalDeviation modND = new ModNormalDeviation(mesh, false);
        if(_opt.ND.is_enabled())
        {
            decimater.add(modND);
            if(_opt.ND.has_value()) {}
            modND.set_binary(false);
        }
        ModNormalFlipping modNF = new ModNormalFlipping(mesh, true);
        if(_opt.NF.is_enabled())
        {
            decimater.add(modNF);
            if(_opt.NF.has_value()) {}
        }
        ModProgMesh modPM = new ModProgMesh(mesh, true);
        if(_opt.PM.is_enabled())
        {
            decimater.add(modPM);
        }
        ModQuadric modQ = new ModQuadric(mesh);
        if(_opt.Q.is_enabled())
        {
            decimater.add(modQ);
            if(_opt.Q.has_value())
                modQ.set_max_err ( _opt.Q.getValue() );
            modQ.set_binary(false);
        }
        ModRoundness modR = new ModRoundness(mesh, true );
        if(_opt.R.is_enabled())
        {
            decimater.add(modR);
            if(_opt.R.has_value()) {}
        }


        // init decimater

        if(gverbose) str+="initializing mesh\n";
        long startTime;
        startTime = System.currentTimeMillis();

        // Must succeed before any collapse is attempted. A false result ends the run here, and the
        // reason is printed whether or not -v was given.
        boolean rc = decimater.initialize();

        long endTime;
        endTime = System.currentTimeMillis();

        if(!rc)
        {
            str+="  initializing failed!\n";
            str+="  maybe no priority module or more than one were defined!\n";
            System.out.println( str ); str="";

            return false;
        }

        if(gverbose)
        {
            str+="  Elapsed time: "+(endTime-startTime)+"ms"+"\n";
        }

        if(gverbose) {}


        // decimate 

        if(gverbose)
        {
            str+="decimating\n";
            str+="  # vertices: "+mesh.vertexCount()+"\n";
        }

        float nv_before = mesh.vertexCount();
        startTime = System.currentTimeMillis();

        int collapsed = 0;
        // The value selects the mode: below 0 it is a vertex target, 0 or at least 1 is a collapse
        // count, and between 0 and 1 it is a fraction of the current vertices. For example, -n
        // -500 targets 500 vertices, -n 200 asks for 200 collapses, and -n 0.1 on a 1000-vertex
        // mesh targets 100 vertices.
        float n_collapses = _opt.n_collapses.getValue();

        if(n_collapses < 0.0) {
            // main rejects values strictly between -1 and 0, so the target here is at least 1;
            // -1.5 truncates to a target of 1 vertex.
            collapsed = decimater.decimateTo((int)(-n_collapses)) ;
        }
        else if(n_collapses >= 1 || n_collapses == 0) {
            // The int cast truncates, so -n 2.9 requests 2 collapses.
            collapsed = decimater.decimate((int) n_collapses);
        }
        else if(n_collapses > 0) {
            collapsed = decimater.decimateTo((int)(mesh.vertexCount() * n_collapses)) ;
        }

        endTime = System.currentTimeMillis();

        if(_opt.PM.has_value()) {}

        if(gverbose)
        {
            str="";
            str+="  # executed collapses: "+collapsed+"\n";
            // The percentage is taken against the vertex count saved before decimation.
            str+="  # vertices: "+mesh.vertexCount()+", "+100.0*mesh.vertexCount()/nv_before+"%"+"\n";
            str+="  Elapsed time: "+(endTime-startTime)+"ms"+"\n";
            str+="  collapses/s : "+1000.0*collapsed/ (endTime-startTime)+"\n" ;
            System.out.println( str ); str ="" ;
        }

        // write mesh

        if(!_ofname.isEmpty()) 
        {
            // Writing needs the mesh as an HE_SurfaceMeshJava3D to get its current Shape3D; an
            // empty output name skips this step.
            Shape3D nShape = ((HE_SurfaceMeshJava3D)mesh).getShape();
            Vector  shapes = new Vector();
            shapes.add(nShape);
            
            try {
                // Any exception while opening or writing the file is printed and swallowed, so the
                // method still returns true.
                Renderer.Save_Object_DataSet(shapes, false, new FileOutputStream(_ofname), null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }


    /**
     * Options are read left to right, and -i, -o, -n and -M each consume the following argument.
     * The letter is taken from the second character only, so "-input" also counts as -i.
     */
    public static void main(String[] args) 
    {
        RenderFrame rframe = new RenderFrame();
        
        String ifname="";
        String ofname="";
        String str = "";
        
        DecimaterMain main = new DecimaterMain();
        DecOptions opt = new DecOptions();

        // -------------------- get options --

        int argIdx = 0;
        while(argIdx < args.length) 
        {
            String optarg = args[argIdx];
            
            // options are given as "-x", the letter follows the dash
            char c = optarg.charAt(1);
            switch (c)
            {
                // native
                case 'h': usage_and_exit(0);
                case 'i': ifname = args[++argIdx]; break;
                case 'o': ofname = args[++argIdx]; break;
                case 'v': gverbose = true; break;
                case 'd': gdebug = true; break;

                // -n must be followed by a number; Float.parseFloat throws NumberFormatException
                // otherwise.
                case 'n': opt.n_collapses.set(Float.parseFloat(args[++argIdx])); break;

                // module customization

                case 'M': opt.parse_argument(args[++argIdx]); break;

                // decoration

                case 'D': opt.decorate_name.set(true); break;
                // Any other letter exits the process with status -1.
                default:
                    str+="FATAL: cannot process command line option!\n";
                    System.exit(-1);
            }
            argIdx++;
        }
        
        // check
        
        float r= opt.n_collapses.getValue();
        // Only -1 < n < 0 is rejected, since such a value would truncate to a vertex target of 0;
        // 0 and fractions in (0,1) are valid modes. The process exits with code 2.
        if(-1<r && r<0) {
            str+="Error: Option -n: invalid value argument!\n";
            usage_and_exit(2);
        }

        // --------------------------------------------------- 
        if(gverbose)
        {
            str+="    Input file: "+ifname+"\n" ;
            str+="   Output file: "+ofname+"\n" ;
            str+="    #collapses: "+opt.n_collapses+"\n" ;
        }


        // ----------------------------------------------- decimate --
        
        if(gverbose) str+="Begin decimation\n";
        // rframe is passed on so decimate can add the loaded mesh and later snapshots to it.
        boolean rc = main.decimate(ifname, ofname, opt, rframe);
        if(gverbose) 
        {
            if(!rc) str+="Decimation failed!\n";
            else  str+="Decimation done.\n";
        }

        // The verbose text collected in main is printed only here, after decimation; decimate
        // prints its own text separately.
        System.out.print(str); str="";

    }

    // help
    static void usage_and_exit(int xcode)
    {
        // Codes 1 and 2 add an error header, while code 0 prints only the help. The method always
        // ends with System.exit, so callers such as case 'h' never continue past it.
        String errmsg=null;
        switch(xcode) 
        {
            case 1:  errmsg = "Option not supported!"; break;
            case 2:  errmsg = "Invalid output file format!"; break;
            default: break;
        }

        String str = "\n";
        if(xcode!=0) str+="Error "+xcode+": "+errmsg+"\n"+"\n";
        str+="Usage: decimator [Options] -i input-file -o output-file\n";
        str+="  Decimating a mesh using quadrics and normal flipping.\n\n";
        str+="Options\n\n" ;
        
        str+=" -M \"{Module-Name}[:Value]}\"\n"+
        "    Use named module with eventually given parameterization\n"+
        "    Several modules can also be used in order to introduce further constraints\n"+
        "    Note that -M has to be given before each new module \n"+
        "    An example with ModQuadric as a priority module\n"+
        "    and ModRoundness as a binary module could look like this:\n"+
        "    commandlineDecimater -M Q -M R:40.0 -n 0.1 -i inputfile.obj -o outputfile.obj\n\n";

        str+=" -n <N>\n    N >= 1: do N halfedge collapses.\n    N <=-1: decimate down to |N| vertices.\n 0 < N < 1: decimate down to N%.\n\n" ;

        str+="\n";
        str+="Modules:\n\n";
        str+="  AR[:ratio]      - ModAspectRatio\n";
        str+="  EL[:legth]      - ModEdgeLength*\n";
        str+="  HD[:distance]   - ModHausdorff\n";
        str+="  IS              - ModIndependentSets\n";
        str+="  ND[:angle]      - ModNormalDeviation*\n";
        str+="  NF[:angle]      - ModNormalFlipping\n";
        str+="  PM[:file name]  - ModProgMesh\n";
        str+="  Q[:error]       - ModQuadric*\n";
        str+="  R[:angle]       - ModRoundness\n";
        str+="    0 < angle < 60\n";
        str+="  *: priority module. Decimater needs one of them (not more).\n";

        // Help goes to standard error, not standard output.
        System.err.println( str );
        System.exit(xcode);
    }
}
