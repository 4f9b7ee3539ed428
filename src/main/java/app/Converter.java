/*
 * Converts a mesh read from a URL into a file in another format. main reads the output format,
 * scale factor and input and output paths from the command line. It then passes the input, as a
 * URL, to convertMeshFromURL. That method loads the content, from a zip or a single file, through
 * RenderFrame's readers. It then writes the first loaded branch group through
 * Renderer.saveShape3Ds, rescaling it first when the scale factor is not 1.0.
 */
package app;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.TransformGroup;

import loaders.MatrixStream;

/**
 * Mesh converter based on Java mesh loader, ShaRP.
 */
public class Converter {

    /**
     * Format codes passed to Renderer.saveShape3Ds; the -f option selects only DXF, STL, WRL, OBJ
     * and PLY.
     */
    public static final int RAD     = 6;
    public static final int IDTF    = 5;
    public static final int PLY     = 4;
    public static final int DXF     = 3;
    public static final int STL     = 2;
    public static final int WRL     = 1;
    public static final int OBJ     = 0;

    /**
     * Starts as 0 (OBJ) until set; main sets it to WRL before parsing options.
     */
    int outputFormat;

    /**
     * A value of exactly 1.0 skips rescaling and passes false as the save flag.
     */
    double scalefactor = 1.0;

    public void setOutputFormat(int outputFormat) {
	this.outputFormat = outputFormat;
    }

    public void setScaleFactor(double scalefactor) {
        this.scalefactor = scalefactor;
    }

    public void convertMeshFromURL(URL url, String outfilename)
	    throws Exception {
	System.out.println("Waiting...");

	String filename = null;
	String path = null;

	// make sure url and filename available for other functions
	// os-specific path naming

	String urlLC = url.toString().toLowerCase();
	String urlStr = url.toString();
	System.out.println("urlString = " + urlStr);

	//current switch statement is applicable to only ONE file load at a time, so getting
	//filename and path is OK here.
	String[] path_filename = RenderFrame.stripPathChars(url);
	path = path_filename[0];
	filename = path_filename[1];

	String path_and_filename = url.getFile();
	System.out.println("path+file = " + path_and_filename);

	// check if the url stream is ok
	URLConnection urlc = url.openConnection();
	// getContentLength gives -1 when the length is unknown, and the method then returns without
	// writing any output.
	long urlfileLength = urlc.getContentLength();
	System.out.println("Stream is " + urlfileLength + " bytes long.");
	if (urlfileLength < 0) {
	    return;
	}

	// open input stream and parse url contents
	// use buffered input stream to read all bytes from URL stream

	InputStream istream = new BufferedInputStream(url.openStream());

	if (urlfileLength > Integer.MAX_VALUE) {
	    System.out.println("Error:File length too large to store in 1-dimensional array");
	    System.exit(0);
	}

	BranchGroup[] sceneBG = null;

	// process file contents

	if (urlfileLength > Integer.MAX_VALUE) {
	    System.out.println("Error:File length too large to store in 1-dimensional array");
	    System.exit(0);
	}


	int meshType = 0; //mixed triangles and quads are read in as is
	// Zip detection only checks whether ".zip" appears anywhere in the lowercased URL.
	if (urlLC.indexOf(".zip") != -1) { // Load zip file
	    // can handle multiple file types, handled internally

	    sceneBG = RenderFrame.readZipInputStream(istream, urlStr, filename, meshType);

	} else {
	    sceneBG = RenderFrame.readInputStream(istream, urlStr, filename, meshType, true);
	}

	System.out.println("Finished...");

        // mesh saving is done here...

        FileOutputStream fos = new FileOutputStream(outfilename);
        // Only the first loaded branch group is saved; any others are ignored.
        BranchGroup bgs[] = { sceneBG[0] };

        if (scalefactor != 1.0) {
            // Makes sceneBG[0] the child of a new TransformGroup before its scale is changed.
            new TransformGroup().addChild(sceneBG[0]);
            Renderer.changeScale(bgs, scalefactor);
            Renderer.saveShape3Ds(sceneBG[0], true, fos, " ", outputFormat, outfilename);
        } else {
            Renderer.saveShape3Ds(sceneBG[0], false, fos, " ", outputFormat, outfilename);
        }
    }


    /**
     * Show usage.
     */
    public void showUsage() {
        System.out.println("Usage:");
        System.out.println("\t\tjava -cp ShaRP.jar app.Converter -f [DXF,WRL] -s [SCALEFACTOR] -i [INPUT.SCAN] -o [OUTPUT.WRL,OUTPUT.DXF]");
    }

    /**
    *
    * @param args Input parameters.
    */
    public static void main(String[] args) {
        // Clears any installed security manager before files and URLs are opened.
        System.setSecurityManager(null);
        Converter cv = new Converter();
        cv.setOutputFormat(WRL);

        String inputFile=null;
        String outputFile=null;

        //parse command line arguments
        for (int i=0; i<args.length; i++) {
            // Unlike -i and -o, the -f value is not skipped, so the next pass tests it as a flag
            // again.
            if (args[i].equals("-f")) {
                if (args[i+1].equalsIgnoreCase("dxf")) {
                    cv.setOutputFormat(DXF);
                } else if (args[i+1].equalsIgnoreCase("stl")) {
                    cv.setOutputFormat(STL);
                } else if (args[i+1].equalsIgnoreCase("wrl")) {
                    cv.setOutputFormat(WRL);
                } else if (args[i+1].equalsIgnoreCase("obj")) {
                    cv.setOutputFormat(OBJ);
                } else if (args[i+1].equalsIgnoreCase("ply")) {
                    cv.setOutputFormat(PLY);
                } else {
                    System.out.println("Output format: "+args[i+1]+" not supported!");
                }
            }

            // Parses the next argument as a decimal or scientific number. On a parse error, it
            // prints the trace and keeps the current scale factor.
            if (args[i].equals("-s")) {
                try {
                    StreamTokenizer st = new StreamTokenizer(new StringReader(args[i+1]));
                    st.nextToken();
                    double scalefactor = MatrixStream.parseScientificDouble(st);
                    cv.setScaleFactor(scalefactor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (args[i].equals("-i")) {
                // The pre-increment consumes the path, so the loop continues after it.
                inputFile = args[++i];
                System.out.println("input file: "+args[i]);
            } else if (args[i].equals("-o")) {
                outputFile = args[++i];
                System.out.println("output file "+args[i]);
            }

            // Stops as soon as both paths are known, so later options are ignored. For example,
            // with "-f dxf -i a.ply -o b.dxf", i=0 sets DXF, i=2 reads a.ply, i=4 reads b.dxf, and
            // the loop breaks.
            if ((inputFile != null)&&(outputFile != null)) {
                break;
            }
        }

        if ((inputFile != null)&&(outputFile != null)) {
            URI uri = RenderFrame.convertToURI(inputFile);
            try {
                cv.convertMeshFromURL(uri.toURL(), outputFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cv.showUsage();
        }

        // Exits with status 0 whether or not conversion succeeded.
        System.exit(0);
    }
}
