/*
 * Reads solver settings from a tokenized parameter file, registers pottery sherds by moving each
 * mesh and break curve into a frame where an estimated rotation axis is the global z axis, and
 * searches break-curve matches between sherds. solvePuzzle resamples break curves, fits a rigid
 * transform to every eligible piecelet pair at each scale, scores it by mean squared distance with
 * a large penalty for overlapping surfaces, and keeps the best scale's result as a cost-keyed
 * configuration. It then seeds build states that pair each configuration with the next and
 * reorders them in stopCosts. Algorithm parameters are static, so every instance and the static
 * helpers share them; writeObject and readObject must keep the same field order. Further methods
 * align chosen sherds by profile or break curve and sweep a profile into a closed triangle mesh.
 */
package gartevia;

import algorithms.AxisEstimator;
import algorithms.LineAlgorithms;
import algorithms.MeshAlgorithms;

import alignment.AlignmentInterface;
import alignment.AxisAlignmentMethods;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;
import datastructures.listenable.ListenableTreeMap;
import datastructures.listenable.ListenableTreeSet;

import graph.MeshGraph;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.MatrixParameters;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class SherdPuzzleSolver extends PuzzleSolver
{

 // Algorithm Parameters (read from input file)
 Vector sequenceNumbers = null;
 /**
  * Serialized with the other parameters; no parameter-file keyword in parseParameterFile sets it.
  */
 static double lambda                    = 0.5;   // Weight of sample points vs. curvatures parameters

 /**
  * Scales for break-curve segments: each entry gives (num_breakcurve_samples+1)*scale samples per
  * segment in solvePuzzle and divides that scale's cost. A min_arc_length_pct line in the
  * parameter file replaces the whole array, and the largest entry sets the resampling count.
  */
 static double[] min_arc_length_pct      = { 1.0 };
 /**
  * Passed to AxialSurfaceDistribution in addPotSherd; parseParameterFile does not set it and
  * writeObject does not write it.
  */
 static float surfaceSampleDensity        = 2.0f;
 /**
  * With the default 5 and scale 1.0 a segment gets (5+1)*1.0 = 6 samples, and the sample interval
  * is the minimum vertex-to-vertex distance divided by 6.
  */
 static int num_breakcurve_samples       = 5;
 /**
  * Accepted spellings for axis_estimation_method; a parameter-file value is compared without
  * regard to case and stored with the spelling from this array.
  */
 static String[] axis_estimation_methods         = {"quick", "best"};
 /**
  * Stays at its previous value when the parameter file names a method that is not in
  * axis_estimation_methods.
  */
 static String axis_estimation_method            = "quick";
 /**
  * Set from profilecurve_degree in the parameter file, truncated to int.
  */
 static int profileCurveDegree           = 6;
 static double surfaceNormalWeight       = 1.0;
 /**
  * The parameter file sets the INIT and ASSEMBLE values together, on one surfaceoverlap_weight
  * line, in that order.
  */
 static double surfaceOverlapWeight_INIT       = 500.0;
 static double surfaceOverlapWeight_ASSEMBLE   = 10000.0;
 /**
  * Current overlap weight. The default constructor and solvePuzzle set it to the ASSEMBLE value;
  * the parameter-file constructor does not, so there it keeps whatever the static field last held
  * (0.0 if nothing has set it).
  */
 static double surfaceOverlapWeight;
 /**
  * Only an rtheta_overlap_weight line in the parameter file or readObject changes it.
  */
 static double rthetaOverlapWeight       = 0.5;
 static double zthetaOverlapWeight       = 0.5;
 /**
  * Set from max_alignment_minimization_iterations, truncated to int.
  */
 static int maxAlignmentMinimizationIterations = 25;
 static boolean finalizeGraphs           = true;
 static boolean subSampleData            = true;

 // Database Variables
 static String username                  = null;
 /**
  * Credentials are static like username above, so any constructor or parameter file that sets them
  * changes them for every instance; writeObject writes both as plain strings.
  */
 static String password                  = null;

/**
 * Default construction with the overlap weight switched to its assembly value; sequence numbers
 * then come from addPotSherd or setSequenceNumbers.
 */
public SherdPuzzleSolver()
{
 super();
   // sequenceNumbers holds Integer sequence numbers collected from parameter-file sequence_number
   // lines and from addPotSherd.
   sequenceNumbers  = new Vector();
   surfaceOverlapWeight = surfaceOverlapWeight_ASSEMBLE;
  }

  /**
   * sequenceNumbers must exist before parseParameterFile runs, because every sequence_number line
   * in the file appends to it.
   */
  public SherdPuzzleSolver( String parameterFile )
  {
    super();
    sequenceNumbers  = new Vector();
	parseParameterFile( parameterFile );
  }

 /**
  * Calls the default constructor first, so the overlap weight is set before the static credentials
  * are overwritten.
  */
 public SherdPuzzleSolver( String username, String password )
 {
  this();
  SherdPuzzleSolver.username = username;
  SherdPuzzleSolver.password = password;
 }

  /**
   * Throws ClassCastException when pair is not a PieceMatch.
   */
  @Override
  public PieceConfiguration makeFragmentGroup( PuzzleFragmentPair pair )
 {
   return new PieceConfiguration( (PieceMatch) pair );
 }


  /**
   * Custom serialization: static parameters are not written by default serialization, so every one
   * is written here explicitly. Arrays go out as an Integer length followed by boxed elements, and
   * readObject must read in exactly this order.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException
  {
   // Serialize Thread Variables
   out.writeObject( new Boolean( running ) );
   out.writeObject( new Boolean( paused ) );

   // Serialize Algorithm Parameters
   out.writeObject( new Double( lambda ) );
   out.writeObject( new Integer( min_arc_length_pct.length ) );
   for( int i = 0; i < min_arc_length_pct.length; i++ )
   out.writeObject( new Double( min_arc_length_pct[i] ) );
   out.writeObject( new Integer( num_breakcurve_samples ) );
   out.writeObject( new Integer( axis_estimation_methods.length ) );
   for( int i = 0; i < axis_estimation_methods.length; i++ )
    out.writeObject( axis_estimation_methods[i] );
   out.writeObject( axis_estimation_method );
   out.writeObject( new Integer( profileCurveDegree ) );
   out.writeObject( new Double( surfaceNormalWeight ) );
   out.writeObject( new Double( surfaceOverlapWeight_INIT ) );
   out.writeObject( new Double( surfaceOverlapWeight_ASSEMBLE ) );
   out.writeObject( new Double( surfaceOverlapWeight ) );
   out.writeObject( new Double( rthetaOverlapWeight ) );
   out.writeObject( new Double( zthetaOverlapWeight ) );
   out.writeObject( new Integer( maxAlignmentMinimizationIterations ) );
   out.writeObject( new Boolean( finalizeGraphs ) );
   out.writeObject( new Boolean( subSampleData ) );

   // Serialize Database Variables
   out.writeObject( username );
   out.writeObject( password );

   // Serialize assembly variables
   out.writeObject( piecelets );
   out.writeObject( badPieceletMap );
   out.writeObject( pieces );
   out.writeObject( unconsideredGraphs );
   out.writeObject( sequenceNumbers );
   // configurationNodes1 is the plain map behind the synchronized configurationNodes view; only
   // this map is written.
   System.out.println("configurationNodes1.size() = "+configurationNodes1.size() );
   out.writeObject( configurationNodes1 );
   System.out.println("stopCosts.size() = "+stopCosts.size() );
   out.writeObject( stopCosts );
   out.writeObject( new Integer( assemblyState ) );
   out.writeObject( new Integer( universalMatchIndex ) );
   out.writeObject( new Long( runningTime ) );
   out.writeObject( new Long( startTime ) );
   out.writeObject( new Long( stopTime ) );
   out.writeObject( new Long( pairTime ) );
   out.writeObject( new Long( searchCompleteTime ) );
   // Per-order arrays follow the same length-then-elements layout as min_arc_length_pct above.
   out.writeObject( new Integer( matchesMadeofSize.length ) );
   for( int i = 0; i < matchesMadeofSize.length; i++ )
   out.writeObject( new Integer( matchesMadeofSize[i] ) );
   out.writeObject( new Integer( maxKeys.length ) );
   for( int i = 0; i < maxKeys.length; i++ )
   out.writeObject( new Integer( maxKeys[i] ) );
   out.writeObject( new Integer( configurationList.length ) );
   for( int i = 0; i < configurationList.length; i++ )
   out.writeObject( configurationList[i] );
  }

  /**
   * Mirrors writeObject field by field; each cast assumes the type written at that position, so a
   * stream written in any other order fails with ClassCastException. Restoring overwrites the
   * static parameters for every instance in this JVM.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
  {
   // Read back Thread Variables
   running     = ((Boolean) in.readObject()).booleanValue();
   paused      = ((Boolean) in.readObject()).booleanValue();

   // Read back Algorithm Parameters
   lambda      = ((Double) in.readObject()).doubleValue();
   // len is reused for each array; every array is reallocated at the length read from the stream,
   // so the element loop always matches what was written.
   int len = ((Integer) in.readObject()).intValue();
   min_arc_length_pct = new double[len];
   for( int i = 0; i < min_arc_length_pct.length; i++ )
   min_arc_length_pct[i] = ((Double) in.readObject()).doubleValue();
   num_breakcurve_samples = ((Integer) in.readObject()).intValue();
   len = ((Integer) in.readObject()).intValue();
   axis_estimation_methods = new String[ len ];
   for( int i = 0; i < axis_estimation_methods.length; i++ )
    axis_estimation_methods[i] = (String) in.readObject();
   axis_estimation_method = (String) in.readObject();
   profileCurveDegree = ((Integer) in.readObject()).intValue();
   surfaceNormalWeight = ((Double) in.readObject()).doubleValue();
   surfaceOverlapWeight_INIT = ((Double) in.readObject()).doubleValue();
   surfaceOverlapWeight_ASSEMBLE = ((Double) in.readObject()).doubleValue();
   surfaceOverlapWeight = ((Double) in.readObject()).doubleValue();
   rthetaOverlapWeight = ((Double) in.readObject()).doubleValue();
   zthetaOverlapWeight = ((Double) in.readObject()).doubleValue();
   maxAlignmentMinimizationIterations = ((Integer) in.readObject()).intValue();
   finalizeGraphs = ((Boolean) in.readObject()).booleanValue();
   subSampleData      = ((Boolean) in.readObject()).booleanValue();

   // Read back Database Variables
   username = (String) in.readObject();
   password = (String) in.readObject();

   // Read back assembly variables
   piecelets = (Map) in.readObject();
   badPieceletMap = (Map) in.readObject();
   pieces = (Map) in.readObject();
   unconsideredGraphs = (Set) in.readObject();
   sequenceNumbers = (Vector) in.readObject();
   configurationNodes1 = (ListenableTreeMap) in.readObject();
   System.out.println("configurationNodes1.size() = "+configurationNodes1.size() );
   stopCosts = (ListenableTreeSet) in.readObject();
   System.out.println("stopCosts.size() = "+stopCosts.size() );
   assemblyState = ((Integer) in.readObject()).intValue();
   universalMatchIndex = ((Integer) in.readObject()).intValue();
   runningTime = ((Long) in.readObject()).longValue();
   startTime = ((Long) in.readObject()).longValue();
   stopTime = ((Long) in.readObject()).longValue();
   pairTime = ((Long) in.readObject()).longValue();
   searchCompleteTime = ((Long) in.readObject()).longValue();
   len = ((Integer) in.readObject()).intValue();
   matchesMadeofSize = new int[ len ];
   for( int i = 0; i < matchesMadeofSize.length; i++ )
   matchesMadeofSize[i] = ((Integer) in.readObject()).intValue();
   len = ((Integer) in.readObject()).intValue();
   maxKeys = new int[ len ];
   for( int i = 0; i < maxKeys.length; i++ )
   maxKeys[i] = ((Integer) in.readObject()).intValue();
   len = ((Integer) in.readObject()).intValue();
   configurationList = new SortedSet[ len ];
   for( int i = 0; i < configurationList.length; i++ )
   configurationList[i] = (SortedSet) in.readObject();

   // Only the underlying map was written, so the synchronized view used elsewhere is rebuilt over
   // the restored map.
   configurationNodes = Collections.synchronizedSortedMap( configurationNodes1 );
  }

  public static String getAxisEstimationMethod()
  {
   return axis_estimation_method;
  }

  /**
   * Format is keyword, one separator token, value: most handlers call nextToken twice, discarding
   * the token between keyword and value. Keywords match as substrings of a word, and the checks
   * are not chained with else, so a word containing two keywords runs both handlers. Parsing runs
   * until end of file; an IOException stops it, keeping the values read so far.
   */
  public void parseParameterFile( String pfilename )
  {
   boolean doneflag = false;

   try
   {
	FileInputStream   fistream  = new FileInputStream( pfilename );
	BufferedReader    bufin     = new BufferedReader( new InputStreamReader( fistream ) );
	StreamTokenizer   st        = new StreamTokenizer( bufin );
	// End of line must be a token so the min_arc_length_pct handler can tell where its list of
	// numbers ends.
	st.eolIsSignificant(true);
	// Text from '#' to the end of a line is skipped as a comment.
	st.commentChar('#');
	// Every character from '%' to '{' becomes part of words, so '=' and '_' join word tokens;
	// numbers are still parsed first because digits, '-' and '.' keep their numeric meaning at the
	// start of a token.
	st.wordChars('%','{');
	while (!doneflag)
	{
     // Read token
	 st.nextToken();
	 switch(st.ttype)
	 {
      case StreamTokenizer.TT_EOF:
      {
       doneflag = true;
      }
      break;
      case StreamTokenizer.TT_WORD:
      {
       String str = st.sval;
       // indexOf matches anywhere in the word, so "user", "username" or any word containing "user"
       // set the username. A value made only of digits arrives as a number token, and sval is then
       // null.
       if( str.indexOf("user") != -1 )
       {
        st.nextToken();
        st.nextToken();
        username = st.sval;
        System.out.println( "Setting user = " + username );
       }
       if( str.indexOf( "password") != -1 )
       {
        st.nextToken();
        st.nextToken();
        password = st.sval;
        System.out.println( "Setting password." );
       }
       // The value is read as a number and truncated, e.g. "sequence_number = 12" adds Integer 12;
       // repeated lines add repeated entries.
       if( str.indexOf("sequence_number") != -1 )
       {
        st.nextToken();
        st.nextToken();
		sequenceNumbers.add( new Integer( (int) st.nval ) );
        System.out.println( "Adding sequence_number " + (int) st.nval + " to puzzle." );
       }
       if( str.indexOf("rim_piecelet_number") != -1 )
       {
        st.nextToken();
        st.nextToken();
        System.out.println( "Excluding rim piecelet number " + st.sval + " from puzzle." );
       }
       // Reads every number up to the end of the line, e.g. "min_arc_length_pct = 1.0 0.5 0.25"
       // gives {1.0, 0.5, 0.25}; the loop consumes the end-of-line token.
       if( str.indexOf("min_arc_length_pct") != -1 )
       {
        st.nextToken();
        // Read the list of scales up to the end of the line
        ArrayList scales = new ArrayList();
        st.nextToken();
        // do-while: the first token after the separator is always taken as a value before end of
        // line is checked.
        do
        {
         scales.add( new Double( st.nval ) );
         st.nextToken();
        }
        while( st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF );
        min_arc_length_pct = new double[scales.size() ];
        for( int i = 0; i < scales.size(); i++ )
        {
         min_arc_length_pct[i] =  ( (Double) scales.get( i ) ).doubleValue();
         System.out.println( "Min arc length parameter specified " + min_arc_length_pct[i] + " to puzzle." );
        }
       }
       if( str.indexOf("profilecurve_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		double profileCurveWeight_INIT = st.nval;
   		System.out.println( "profileCurveWeight_INIT = " + profileCurveWeight_INIT );
   		st.nextToken();
   		double profileCurveWeight_ASSEMBLE = st.nval;
   		System.out.println( "profileCurveWeight_ASSEMBLE = " + profileCurveWeight_ASSEMBLE );
	   }
       // Two numbers follow the separator: the first is the INIT weight, the second the ASSEMBLE
       // weight.
       if( str.indexOf("surfaceoverlap_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		surfaceOverlapWeight_INIT = st.nval;
   		System.out.println( "surfaceOverlapWeight_INIT = " + surfaceOverlapWeight_INIT );
   		st.nextToken();
   		surfaceOverlapWeight_ASSEMBLE = st.nval;
   		System.out.println( "surfaceOverlapWeight_ASSEMBLE = " + surfaceOverlapWeight_ASSEMBLE );
	   }
       if( str.indexOf("breakcurve_normal_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		double breakCurveNormalsWeight_INIT = st.nval;
   		System.out.println( "breakCurveNormalsWeight_INIT = " + breakCurveNormalsWeight_INIT );
   		st.nextToken();
   		double breakCurveNormalsWeight_ASSEMBLE = st.nval;
   		System.out.println( "breakCurveNormalsWeight_ASSEMBLE = " + breakCurveNormalsWeight_ASSEMBLE );
	   }
       if( str.indexOf("breakcurve_point_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		double breakCurveWeight_INIT = st.nval;
   		System.out.println( "breakCurveWeight_INIT = " + breakCurveWeight_INIT );
   		st.nextToken();
   		double breakCurveWeight_ASSEMBLE = st.nval;
   		System.out.println( "breakCurveWeight_ASSEMBLE = " + breakCurveWeight_ASSEMBLE );
	   }
       if( str.indexOf("axis_location_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		double axisLocationWeight_INIT = st.nval;
   		System.out.println( "axisLocationWeight_INIT = " + axisLocationWeight_INIT );
   		st.nextToken();
   		double axisLocationWeight_ASSEMBLE = st.nval;
   		System.out.println( "axisLocationWeight_ASSEMBLE = " + axisLocationWeight_ASSEMBLE );
	   }
       if( str.indexOf("axis_direction_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		double axisDirectionWeight_INIT = st.nval;
   		System.out.println( "axisDirectionWeight_INIT = " + axisDirectionWeight_INIT );
   		st.nextToken();
   		double axisDirectionWeight_ASSEMBLE = st.nval;
   		System.out.println( "axisDirectionWeight_ASSEMBLE = " + axisDirectionWeight_ASSEMBLE );
	   }
       // A single value follows, as for the other single-weight keywords below.
       if( str.indexOf("rtheta_overlap_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		rthetaOverlapWeight = st.nval;
   		System.out.println( "rthetaOverlapWeight = " + rthetaOverlapWeight );
	   }
       if( str.indexOf("ztheta_overlap_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		zthetaOverlapWeight = st.nval;
   		System.out.println( "zthetaOverlapWeight = " + zthetaOverlapWeight );
	   }
       if( str.indexOf("profilecurve_degree") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		profileCurveDegree = (int) st.nval;
   		System.out.println( "profileCurveDegree = " + profileCurveDegree );
	   }
       if( str.indexOf("surface_normal_weight") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		surfaceNormalWeight = st.nval;
   		System.out.println( "surfaceNormalWeight = " + surfaceNormalWeight );
	   }
       if( str.indexOf("max_alignment_minimization_iterations") != -1 )
	   {
   		st.nextToken();
   		st.nextToken();
   		maxAlignmentMinimizationIterations = (int) st.nval;
   		System.out.println( "maxAlignmentMinimizationIterations = " + maxAlignmentMinimizationIterations );
	   }
       if( str.indexOf("num_breakcurve_samples") != -1 )
       {
        st.nextToken();
        st.nextToken();
        num_breakcurve_samples = (int) st.nval;
        System.out.println( "Number of samples per break curve specified " + (int) st.nval + " to puzzle." );
       }
       // The compare loop runs over every entry without stopping, so the last matching spelling
       // wins; with the default array at most one can match.
       if( str.indexOf("axis_estimation_method") != -1 )
       {
        st.nextToken();
        st.nextToken();
        for( int i = 0; i < axis_estimation_methods.length; i++ )
         if( st.sval.equalsIgnoreCase( axis_estimation_methods[i] ) )
          axis_estimation_method = axis_estimation_methods[i];
        System.out.println( "Axis estimation method set to type = " + axis_estimation_method + "." );
       }
      }
      break;
	 }
	}
   }
   catch( java.io.IOException e )
   {
	e.printStackTrace();
	System.err.println( e.toString() );
   }
  }

  public Vector getSequenceNumbers()
 {
  return sequenceNumbers;
 }

 public void setSequenceNumbers( Vector sequence_numbers )
 {
  this.sequenceNumbers = sequence_numbers;
 }

 /**
  * Pipeline: split pieces into piecelets, resample break curves, score every eligible piecelet
  * pair at each scale keeping the best, store one configuration per pair, seed build states
  * pairing neighboring configurations, reorder stopCosts, then print per-configuration results.
  * Needs at least two pieces, because maxKeys[1] is written below.
  */
 public void solvePuzzle( Map pieces )
 {
  // Nominal length should be based on the polygonal boundary sampling density
  piecelets = generateFragmentParts( pieces );

  // Keyed by matchIndex, which counts every (i, j) pair in key order including skipped ones, so
  // one index names the same pair at every scale as long as piecelets does not change.
  final Map pairMatches = new TreeMap();

  // Example: minimum vertex distance 0.6, num_breakcurve_samples 5, scales {1.0, 0.5}: maxScale is
  // 1.0, sample_interval 0.6/6 = 0.1 and num_samples 6.
  double min_vertTovert_distance = computePuzzleMinVertexToVertexDistance();
  // Double.MIN_VALUE is the smallest positive double, so any positive scale replaces it.
  double maxScale = Double.MIN_VALUE;
  for( int i = 0; i < min_arc_length_pct.length; i++ )
   if( min_arc_length_pct[i] > maxScale )
    maxScale = min_arc_length_pct[i];
  double longestSegmentLength = min_vertTovert_distance * maxScale;
  double sample_interval = min_vertTovert_distance / (num_breakcurve_samples+1);
  int num_samples = (int) ((num_breakcurve_samples+1) * maxScale);

  Set keyset0 = pieces.keySet();
  Integer keys0[] = (Integer[]) keyset0.toArray(new Integer[ 0 ]);
  // Each piece is resampled once at the largest scale's sample count before any pair is scored.
  for( int i = 0; i < keys0.length; i++ )
  {
   PotSherd piece = (PotSherd) pieces.get( keys0[i] );
   piece.resampleBreakCurves_AbsoluteDistance( num_samples, sample_interval, true );
  }
  System.out.println( "Resampled break curves using " + num_samples + " points per segment at an interval of " + sample_interval + " units." );

  boolean modelChanged = false;
  // Both arrays have one slot per piece count, indexed by configuration order.
  matchesMadeofSize    = new int[ pieces.size() ];
  maxKeys              = new int[ pieces.size() ];

  // Create synchronized sorted set of configurations for each order n
  configurationList                  = new SortedSet[ pieces.size() ];
  for( int i = 0; i < matchesMadeofSize.length; i++ )
  {
   matchesMadeofSize[i] = 0;
   // Example with 4 pieces: this gives {0, 50, 100, 150}, and the override below makes it {0, 100,
   // 100, 150}.
   maxKeys[i] = 50*i;
   // Each order gets its own set ordered by highestCostComparator and wrapped so concurrent
   // callers are synchronized.
   TreeSet configurationList1 = new TreeSet( highestCostComparator );
   configurationList[i] = Collections.synchronizedSortedSet( configurationList1 );
  }
  maxKeys[1] = 100;
  for( int currentScale = 0; currentScale < min_arc_length_pct.length; currentScale++ )
  {
   // Per-scale count, e.g. (5+1)*0.5 = 3 samples at scale 0.5.
   num_samples = (int) ((num_breakcurve_samples+1) * min_arc_length_pct[ currentScale ]);

   // Compute Scores for each possible match
   int matchIndex = 0;
   Set keyset = piecelets.keySet();
   Integer keys[] = (Integer[]) keyset.toArray(new Integer[ 0 ]);
   for( int i = 0; i < keys.length; i++ )
   {
    Piecelet pieceletA = (Piecelet) piecelets.get( keys[i] );
    for( int j = i+1; j < keys.length; j++ )
    {
     Piecelet pieceletB = (Piecelet) piecelets.get( keys[j] );
     // Pairs from the same sherd are skipped, as are pairs where either piecelet key is in
     // badPieceletMap; matchIndex still advances for skipped pairs.
     if( ( pieceletB.getSequenceNumber() != pieceletA.getSequenceNumber() ) &&
         !badPieceletMap.containsKey( new Integer( pieceletA.getKey() ) ) &&
         !badPieceletMap.containsKey( new Integer( pieceletB.getKey() ) )
       )
     {
      Point3d[] segmentA_pts        = pieceletA.getBreakSegmentPoints( num_samples );
      Vector3f[] segmentA_norms     = pieceletA.getBreakSegmentNormals( num_samples );
      Point3d[] segmentB_pts        = pieceletB.getBreakSegmentPoints( num_samples );
      Vector3f[] segmentB_norms     = pieceletB.getBreakSegmentNormals( num_samples );
      // Each cloud holds the n curve points followed by n points offset along the normals, so the
      // fit below depends on normal direction as well as position.
      Point3d[] segmentA_pts_w_normals = generatePointCloudfromCurveData( segmentA_pts, segmentA_norms );
      Point3d[] segmentB_pts_w_normals = generatePointCloudfromCurveData( segmentB_pts, segmentB_norms );
      // Each cloud is centered on its own centroid; the result is a 4x4 matrix mapping A onto B.
      Matrix T_ab = matchBreakSegments( segmentA_pts_w_normals, segmentB_pts_w_normals, getDataCenterXYZ( segmentA_pts_w_normals ), getDataCenterXYZ( segmentB_pts_w_normals ), false );
      double cost  = computePoseErrorFunction( segmentA_pts_w_normals, segmentB_pts_w_normals, T_ab );
            // Example: a raw cost of 0.02 at scale 0.5 becomes 0.04, while at scale 1.0 it stays
            // 0.02.
            cost /= (min_arc_length_pct[currentScale]);

      PieceMatch pair = (PieceMatch) pairMatches.get( new Integer( matchIndex ) );
      // Overlapping matches are kept but pushed far down the ordering by adding 1E20 instead of
      // being dropped.
      if( detectOverlappedSurfaceMatch( pieceletA, pieceletB, pieces, num_samples, Java3DUtils.convertMatrixToTransform3D( T_ab ) ) )
        cost += 1E20;

      // The first scale that reaches this pair creates it; later scales only replace the transform
      // and cost when they find a lower cost.
      if( pair == null )
      {
       pair = new PieceMatch( pieceletA, pieceletB );
       pair.setTransformation( T_ab );
       pair.setCost( cost );
       pair.breakLength = num_samples;
       pairMatches.put( new Integer( matchIndex ),  pair );
      }
      if( pair.getCost() > cost )
      {
       pair.setTransformation( T_ab );
       pair.setCost( cost );
       pair.breakLength = num_samples;
      }

      // Only on the last scale is a configuration built and stored, so each eligible pair enters
      // configurationNodes once, carrying its best transform over all scales.
      if( currentScale == min_arc_length_pct.length-1 )
      {
       PieceConfiguration newConfiguration = new PieceConfiguration( pair );
       // The map key is the configuration's own cost, which may differ from the pair cost set
       // above.
       cost = newConfiguration.getCost();
       // store in TreeMap using cost as key
       addConfiguration( cost, newConfiguration );
      }
     }
     matchIndex++;
    }
   }
  }
  System.out.println( "Made " + configurationNodes.size() + " pairs " + " all pairwise matches complete!" );
  int numPairs = configurationNodes.size();
 
  // Keys are Long costs in ascending map order; each configuration is paired with the next key,
  // and the last wraps around to the first.
  Set keyset = configurationNodes.keySet();
  Long keys[] = (Long[]) keyset.toArray(new Long[ 0 ]);
  double epsilon_inc = 1e-6;
  for( int i = 0; i < keys.length; i++ )
  {
   PieceConfiguration currentConfiguration = (PieceConfiguration) configurationNodes.get( keys[i] );
   double j = 0;
   PieceConfiguration nextConfiguration;
   long nextKey;
   if( i < keys.length-1 )
   {
    nextConfiguration = (PieceConfiguration) configurationNodes.get( keys[i+1] );
    nextKey           = keys[i+1];
   }
   else
   {
    nextConfiguration = (PieceConfiguration) configurationNodes.get( keys[0] );
    nextKey           = keys[0];
   }
   BuildState initialBuildState;
   boolean successfulInsert;
   // When stopCosts rejects a state as a duplicate, the cost is raised by j*1e-6 and retried:
   // first try +0, then +1e-6, +2e-6 and so on.
   do
   {
    initialBuildState = new BuildState( currentConfiguration.getCost() + nextConfiguration.getCost() + (j*epsilon_inc), keys[i].longValue(), nextKey ); 
    successfulInsert = stopCosts.add( initialBuildState );
    j++;
   }
   while( !successfulInsert );
   // Each configuration keeps a reference to the build state that was accepted.
   currentConfiguration.buildState = initialBuildState;
  }

  Random rand = new Random();
  // The assembly phase uses the ASSEMBLE overlap weight.
  surfaceOverlapWeight = surfaceOverlapWeight_ASSEMBLE;
  do
  {
   // Implementation without integration
   BuildState curBuildState = (BuildState) stopCosts.first();
   // The lowest-cost state is taken off the set; the next lowest, or Double.MAX_VALUE when the set
   // is empty, is kept for comparison.
   stopCosts.remove( curBuildState );
   double costNextBuildState;
   if( stopCosts.size() > 0 )
   {
    costNextBuildState = ( (BuildState) stopCosts.first() ).getCost();
   }
   else
   {
    costNextBuildState = Double.MAX_VALUE;
   }

   BuildState stoppingPoint = null;

   // Check to see if this is the last stopping point
   if( stoppingPoint.getCost() == Double.MAX_VALUE )
     stoppingPoint.setCost( ((BuildState) stopCosts.last() ).getCost() + 5.0e-6 );
   // Reinsertion jitter: rand.nextInt() % modval gives a value from -(modval-1) to modval-1, and
   // modval grows each retry (2, 3, 4...), so the offset widens until the set accepts the state;
   // the first retry moves the cost by -1e-6, 0 or +1e-6.
   int modval = 2;
   while( !stopCosts.add( stoppingPoint ) )
   {
    stoppingPoint.setCost( stoppingPoint.getCost() + ( ( rand.nextInt() % modval++ ) * 1.0e-6 ) );
   }
  }
  while( ( ( BuildState) stopCosts.first() ).getLastKey().longValue()-1 != ((Long) configurationNodes.lastKey() ).longValue() );

  // After assembly every configuration is printed and its comparison count summed.
  keyset = configurationNodes.keySet();
  keys = (Long[]) keyset.toArray(new Long[ 0 ]);
  long total_comparisons = 0;
  for( int i = 0; i < keys.length; i++ )
  {
   PieceConfiguration currentConfiguration = (PieceConfiguration) configurationNodes.get( keys[i] );
   System.out.println( currentConfiguration );
   total_comparisons += currentConfiguration.comparisons;
  }

  // Print Puzzle Pieces
  System.out.println("Number of pieces : "+pieces.size() );
  keyset = pieces.keySet();
  Integer ikeys[] = (Integer[]) keyset.toArray(new Integer[ 0 ]);  
  for( int piece_idx = 0; piece_idx < ikeys.length; piece_idx++ )
  {
   PotSherd piece = (PotSherd) pieces.get( ikeys[piece_idx] );
  }

  System.out.println( "Total of " + total_comparisons +" comparisions on "+keys.length+" configurations." );
 }

 /**
  * Moves each break-curve point 1.0 unit inward along the surface on both pieces, maps A's inset
  * points by T_ab and compares them index by index with B's. If the surfaces meet edge to edge,
  * the insets lie on opposite sides and are about 2.0 apart; overlapping surfaces bring them
  * close. Example: an average distance of 1.9 is at least the 1.4 threshold and returns false,
  * while 0.3 returns true. Both segments must have the same number of points, and every point
  * needs at least one mesh neighbor.
  */
 public static boolean detectOverlappedSurfaceMatch( Piecelet pieceletA, Piecelet pieceletB, Map pieces, int num_samples, Transform3D T_ab )
 {
  // Pieces are looked up by each piecelet's sequence number, so the map must be keyed by Integer
  // sequence numbers.
  PotSherd pieceA = (PotSherd) pieces.get( new Integer( pieceletA.getSequenceNumber() ) );
  PotSherd pieceB = (PotSherd) pieces.get( new Integer( pieceletB.getSequenceNumber() ) );
  // accessing break curve data of error tolerance fragments
  Point3d[] segmentA_pts = pieceletA.getBreakSegmentPoints( num_samples );
  // Inset arrays have one fewer entry because each inset point needs the following curve point for
  // its break direction; the last curve point gets none.
  Point3d[] segmentA_inset_pts = new Point3d[segmentA_pts.length-1];
  Point3d[] segmentB_pts = pieceletB.getBreakSegmentPoints( num_samples );
  Point3d[] segmentB_inset_pts = new Point3d[segmentB_pts.length-1];
  // Vector that goes into the vessel in the direction following the break curve
  final double INSET_POINT_DISTANCE = 1.0;
  for( int i = 1; i < segmentA_pts.length; i++ )
  {
   Vector3d breakVec = new Vector3d( segmentA_pts[i] );
   breakVec.sub( segmentA_pts[i-1] );
   breakVec.normalize();
   double min_err = Double.MAX_VALUE;
   Vector3d inwardSurfaceTangent = null;
   // Candidate directions come from the mesh vertices neighboring curve point i-1.
   Point3d[] neighborPoints = pieceA.getNeighbors( pieceletA.getVertexIndex(), pieceletA.getBreakIndex(), i-1 );
   for( int j = 0; j < neighborPoints.length; j++ )
   {
    Vector3d surfVec = new Vector3d( neighborPoints[j] );
    surfVec.sub( segmentA_pts[i-1] );
    double angle = breakVec.angle( surfVec );
    // Picks the neighbor whose offset is closest to perpendicular to the break direction.
    if( Math.abs( Math.PI/2.0 - angle ) < min_err )
    {
     // Removes the component along the break direction, leaving a tangent that points into the
     // surface.
     breakVec.scale( breakVec.dot( surfVec ) );
     surfVec.sub( breakVec ); // surfVec now contains the inward surface vector
     inwardSurfaceTangent = surfVec; // tangent accounting for surface curvature near boundary
     inwardSurfaceTangent.normalize();
     min_err = Math.abs( Math.PI/2.0 - angle );
     // breakVec was scaled in place, so it is normalized again before the next neighbor is tested;
     // if the dot product was negative it now points backwards, which does not matter because
     // |pi/2 - angle| is the same for both signs.
     breakVec.normalize();
    }
   }
   segmentA_inset_pts[i-1] = new Point3d( segmentA_pts[i-1] );
   inwardSurfaceTangent.scale( INSET_POINT_DISTANCE );
   segmentA_inset_pts[i-1].add( inwardSurfaceTangent );
  }
  // Same construction for piece B, using B's own neighbors.
  for( int i = 1; i < segmentB_pts.length; i++ )
  {
   Vector3d breakVec = new Vector3d( segmentB_pts[i] );
   breakVec.sub( segmentB_pts[i-1] );
   breakVec.normalize();
   double min_err = Double.MAX_VALUE;
   Vector3d inwardSurfaceTangent = null;
   Point3d[] neighborPoints = pieceB.getNeighbors( pieceletB.getVertexIndex(), pieceletB.getBreakIndex(), i-1 );
   for( int j = 0; j < neighborPoints.length; j++ )
   {
    Vector3d surfVec = new Vector3d( neighborPoints[j] );
    surfVec.sub( segmentB_pts[i-1] );
    double angle = breakVec.angle( surfVec );
    if( Math.abs( Math.PI/2.0 - angle ) < min_err )
    {
     breakVec.scale( breakVec.dot( surfVec ) );
     surfVec.sub( breakVec ); // surfVec now contains the inward surface vector
     inwardSurfaceTangent = surfVec; // tangent accounting for surface curvature near boundary
     inwardSurfaceTangent.normalize();
     min_err = Math.abs( Math.PI/2.0 - angle );
     breakVec.normalize();
    }
   }
   segmentB_inset_pts[i-1] = new Point3d( segmentB_pts[i-1] );
   inwardSurfaceTangent.scale( INSET_POINT_DISTANCE );
   segmentB_inset_pts[i-1].add( inwardSurfaceTangent );
  }
  // Transform points of A and compare against points of B
  for( int i = 0; i < segmentA_inset_pts.length; i++ )
  {
   // transform changes the points in place; they are local copies, so the pieces' curves are
   // untouched.
   T_ab.transform( segmentA_inset_pts[i] );
  }
  double distance = 0;
  for( int i = 0; i < segmentA_inset_pts.length; i++ )
  {
   distance += segmentA_inset_pts[i].distance( segmentB_inset_pts[i] );
  }
  double avg_distance = distance / segmentA_inset_pts.length;
  // Threshold is 0.7 of the 2.0-unit separation expected for edge-to-edge contact, i.e. 1.4.
  if( avg_distance  < 0.7 * INSET_POINT_DISTANCE * 2.0 )
  {
   return true;
  }
  return false;
 }

 /**
  * Same as the three-argument form with normals used at unit length.
  */
 public static Point3d[] generatePointCloudfromCurveData( Point3d[] pts, Vector3f[] norms )
 {
  return generatePointCloudfromCurveData( pts, norms, 1.0 );
 }

 /**
  * Output length is pts.length + norms.length: the points first, then each point shifted by its
  * scaled normal. Example: pts (0,0,0),(1,0,0) with normals (0,0,1),(0,1,0) at scale 1 give
  * (0,0,0),(1,0,0),(0,0,1),(1,1,0). norms must not be longer than pts.
  */
 public static Point3d[] generatePointCloudfromCurveData( Point3d[] pts, Vector3f[] norms, double scaleNorm )
 {
  Point3d[] segment_pts_w_normals    = new Point3d[pts.length + norms.length];
  for( int k = 0; k < segment_pts_w_normals.length; k++ )
  {
   if( k < pts.length )
    segment_pts_w_normals[k] = new Point3d( pts[k] );
   else
   {
    segment_pts_w_normals[k] = new Point3d( pts[k - pts.length] );
    segment_pts_w_normals[k].add( new Point3d( scaleNorm * norms[k - pts.length].x, scaleNorm * norms[k - pts.length].y, scaleNorm * norms[k - pts.length].z ) );
   }
  }
  return segment_pts_w_normals;
 }

 /**
  * Arithmetic mean of the points, e.g. (0,0,0) and (2,4,6) give (1,2,3); an empty array divides 0
  * by 0 and yields NaN in every component.
  */
 public static Point3d getDataCenterXYZ( Point3d points[] )
 {
  Point3d datacenter = new Point3d( 0, 0, 0 );
  int totalpoints = 0;
  for( int i = 0; i < points.length; i++ )
  {
   datacenter.x += points[i].x;
   datacenter.y += points[i].y;
   datacenter.z += points[i].z;
  }
  totalpoints = points.length;
  datacenter.x /= totalpoints;
  datacenter.y /= totalpoints;
  datacenter.z /= totalpoints;
  return datacenter;
 }

 /**
  * Two-dimensional form of getDataCenterXYZ with the same empty-array result.
  */
 public static Point2d getDataCenterXY( Point2d points[] )
 {
  Point2d datacenter = new Point2d( 0, 0 );
  int totalpoints = 0;
  for( int i = 0; i < points.length; i++ )
  {
   datacenter.x += points[i].x;
   datacenter.y += points[i].y;
  }
  totalpoints = points.length;
  datacenter.x /= totalpoints;
  datacenter.y /= totalpoints;
  return datacenter;
 }

 /**
  * Row i of segmentA must correspond to row i of segmentB, and both need the same count so the 3x3
  * product can be formed. The rotation R is formed as uwt[0]·D1·uwt[2]ᵀ, and the translation as
  * centerB − R·centerA. Example: if B is A shifted by (1,0,0), R is the identity and the
  * translation is (1,0,0).
  */
 public static Matrix matchBreakSegments( Point3d[] segmentA, Point3d[] segmentB, Point3d centerA, Point3d centerB, boolean optVerbose )
 {
  // Least-squares rigid alignment of segmentA onto segmentB using the SVD
  // Create matrix of points from break segment
  Matrix segmentA_Matrix = convertPoint3dArrayToMatrix( segmentA );
  Matrix segmentB_Matrix = convertPoint3dArrayToMatrix( segmentB );
  if( optVerbose )
  {
   System.out.println("segmentA = ["+segmentA_Matrix+"]");
   System.out.println("segmentB = ["+segmentB_Matrix+"]");
  }
  // Shift both sets of coordinates to zero centroid
  Matrix centerA_Matrix = new Matrix( 1, 3 );
  // The centers are passed in rather than computed here; solvePuzzle passes each cloud's own
  // centroid.
  Matrix centerB_Matrix = new Matrix( 1, 3 );
  centerA_Matrix.data[0][0] = centerA.x;
  centerA_Matrix.data[0][1] = centerA.y;
  centerA_Matrix.data[0][2] = centerA.z;
  centerB_Matrix.data[0][0] = centerB.x;
  centerB_Matrix.data[0][1] = centerB.y;
  centerB_Matrix.data[0][2] = centerB.z;
  for( int i = 0; i < segmentA_Matrix.getRows(); i++ )
  {
   segmentA_Matrix.data[i][0] -= centerA_Matrix.data[0][0];
   segmentA_Matrix.data[i][1] -= centerA_Matrix.data[0][1];
   segmentA_Matrix.data[i][2] -= centerA_Matrix.data[0][2];
  }
  for( int i = 0; i < segmentB_Matrix.getRows(); i++ )
  {
   segmentB_Matrix.data[i][0] -= centerB_Matrix.data[0][0];
   segmentB_Matrix.data[i][1] -= centerB_Matrix.data[0][1];
   segmentB_Matrix.data[i][2] -= centerB_Matrix.data[0][2];
  }
  // Centers become 3x1 columns so they can be multiplied by R when the translation is built.
  centerA_Matrix = centerA_Matrix.transpose();
  centerB_Matrix = centerB_Matrix.transpose();

  // Now calculate correlation matrix C
  Matrix covarianceAB = Matrix.multiply( segmentB_Matrix.transpose(), segmentA_Matrix );
  // covarianceAB is Bᵀ·A after centering, so the rotation built from its decomposition maps A's
  // centered points toward B's.
  if( optVerbose )
   System.out.println("covarianceAB=["+covarianceAB+"]");

  Matrix[] uwt = covarianceAB.MAXsvd();
  // Compute rotation, checking whether the decomposition is singular
  Matrix D1 = Matrix.Identity( 3 );
  // Near-singular case: when the third diagonal entry of uwt[1] is below 1e-5 (e.g. all points
  // nearly in one plane), the sign of det(U)·det(V) decides whether the third axis is flipped; the
  // message is printed and the method continues.
  if( uwt[1].data[2][2] < 1.0e-5 )
  {
   {
    if( uwt[0].determinant() * uwt[2].determinant() < 0 )
    {
     D1.data[2][2] = -1.0;
    }
    System.out.println("PuzzleSolver::MatchBreakSegments() - Problem! Exiting....");
   }
  }
  else
  {
   // Check for reflections:
   double determinant = Matrix.multiply( uwt[0], uwt[2].transpose() ).determinant();
   // A negative determinant of uwt[0]·uwt[2]ᵀ means the fit would be a reflection; flipping the
   // axis with the smallest singular value turns it into the closest proper rotation.
   if( determinant < 0.0 )
   {
    int minIdx = 0;
    int maxIdx = 0;
    for( int i = 1; i < uwt[1].getRows(); i++ )
    {
     if( uwt[1].data[i][i] < uwt[1].data[minIdx][minIdx] )
      minIdx = i;
     if( uwt[1].data[i][i] > uwt[1].data[maxIdx][maxIdx] )
      maxIdx = i;
    }
    D1.data[minIdx][minIdx] = -1.0;
   }
  }
  Matrix R = Matrix.multiply( Matrix.multiply( uwt[0], D1 ), uwt[2].transpose() );
  // Deviation from determinant 1 is only printed; a negative determinant ends the whole program
  // through System.exit.
  if( R.determinant() < 0 || Math.abs( R.determinant() - 1.0 ) > 1.0e-5 )
  {
   System.out.println("R=[" + R + "]");
   if( R.determinant() < 0  )
   {
    System.out.println("det(R) = " + R.determinant());
    System.exit( 0 );
   }
  }
  // Compute Translation :
  Matrix translation = centerB_Matrix.copy();
  // translation = centerB − R·centerA, so the centroid of A lands on the centroid of B.
  translation.sub( Matrix.multiply( R, centerA_Matrix ) );
  // Set values of transformation source
  Matrix T = new Matrix( 4, 4 );
  for( int i = 0; i < R.getRows(); i++ )
  {
   for( int j = 0; j < R.getColumns(); j++ )
   {
    T.data[i][j] = R.data[i][j];
   }
  }
  // Rotation fills the upper-left 3x3 block and the translation fills the last column, with 1.0 in
  // the corner, in homogeneous form.
  T.data[0][3] = translation.data[0][0];
  T.data[1][3] = translation.data[1][0];
  T.data[2][3] = translation.data[2][0];
  T.data[3][3] = 1.0;
  return T;
 }

/**
 * Mean squared distance between each transformed A point and the B point at the same index, e.g.
 * two pairs each 0.1 apart give (0.01 + 0.01)/2 = 0.01. B must have at least A's count, and an
 * empty A gives 0/0 = NaN.
 */
public static double computePoseErrorFunction( Point3d[] segmentA_pts, Point3d[] segmentB_pts, Matrix T_ab )
 {
  Transform3D transformAB = Java3DUtils.convertMatrixToTransform3D( T_ab );
  // Java3D normalize re-orthonormalizes the upper 3x3 so rounding in the matrix does not scale the
  // points.
  transformAB.normalize();
  // To compute error all points are transformed
  // and the mean of square distances is computed
  Point3d[] segmentA_pts_trans = new Point3d[segmentA_pts.length];
  double error = 0;
  for( int i = 0; i < segmentA_pts.length; i++ )
  {
   segmentA_pts_trans[i] = new Point3d( segmentA_pts[i] );
   transformAB.transform( segmentA_pts_trans[i] );
   error += segmentB_pts[i].distanceSquared( segmentA_pts_trans[i] );
  }
  error /= segmentA_pts.length;
  return error;
 }

 /**
  * Stacks transformed A points and B points, forms their scatter matrix about the origin (not the
  * mean), and returns the largest over the smallest eigenvalue. Points spread along one line leave
  * a small minimum eigenvalue and a large ratio; a zero minimum gives Infinity.
  */
 public static double computeStraightMatchPenalty( Point3d[] segmentA_pts, Point3d[] segmentB_pts, Matrix T_ab )
 {
  Transform3D transformAB = Java3DUtils.convertMatrixToTransform3D( T_ab );
  transformAB.normalize();

  Point3d[] segmentA_pts_trans = new Point3d[segmentA_pts.length];
  double error = 0;
  // Use transformed points to form scatter matrix
  Matrix pointMatrix = new Matrix( segmentA_pts.length + segmentB_pts.length, 3 );
  for( int i = 0; i < segmentA_pts.length; i++ )
  {
   segmentA_pts_trans[i] = new Point3d( segmentA_pts[i] );
   transformAB.transform( segmentA_pts_trans[i] );
   pointMatrix.data[i][0] = segmentA_pts_trans[i].x;
   pointMatrix.data[i][1] = segmentA_pts_trans[i].y;
   pointMatrix.data[i][2] = segmentA_pts_trans[i].z;
  }
  // B's rows follow directly after A's in the same matrix.
  int offset = segmentA_pts.length;
  for( int i = 0; i < segmentB_pts.length; i++ )
  {
   pointMatrix.data[offset + i][0] = segmentB_pts[i].x;
   pointMatrix.data[offset + i][1] = segmentB_pts[i].y;
   pointMatrix.data[offset + i][2] = segmentB_pts[i].z;
  }
  // Initialize new scatterMatrix ( pointMatrix.transpose() * pointMatrix )
  Matrix matchScatter = Matrix.multiply( pointMatrix.transpose(), pointMatrix );
  // Compute eigenvector and eigenvalues of scatter matrix
  Matrix[] eigenval_eigenvec = matchScatter.getSymmetricEigenValuesandVectors();
  // Eigenvalues are read from row 0 of the first returned matrix; the loop tracks both extremes in
  // one pass.
  double min_eigenval = eigenval_eigenvec[0].data[0][0];
  int mineigenvector_index = 0;
  double max_eigenval = eigenval_eigenvec[0].data[0][0];
  int maxeigenvector_index = 0;
  for( int i = 1; i < eigenval_eigenvec[0].getColumns(); i++ )
  {
   if( eigenval_eigenvec[0].data[0][i] < min_eigenval )
   {
    min_eigenval = eigenval_eigenvec[0].data[0][i];
    mineigenvector_index = i;
   }
   if( eigenval_eigenvec[0].data[0][i] > max_eigenval )
   {
    max_eigenval = eigenval_eigenvec[0].data[0][i];
    maxeigenvector_index = i;
   }
  }
  // Compute ratio of largest to smallest eigenvalue
  double penalty = max_eigenval / min_eigenval;
  System.out.println( "Straight Curve Penalty = " + penalty );
  return penalty;
 }

 /**
  * Parameter vector rows: 0 and 1 are the axis x and y, 2 the angle, 3 to 5 the translation.
  * Example: (0, 0, θ, 1, 2, 3) rotates by θ about (0,0,1), then translates by (1,2,3).
  */
 public static Matrix convertTransformationParametersToMatrix( Matrix parameterVector )
 {
  // Create Transform3D and store into matrix format
  Transform3D transformMatrix = new Transform3D();
  Vector3d axis = new Vector3d( parameterVector.data[0][0], parameterVector.data[1][0], 0.0 );
  double xynorm = Math.sqrt( ( axis.x * axis.x ) + ( axis.y * axis.y ) );
  // An xy part longer than 1 leaves no real z for a unit axis; the program exits.
  if( xynorm > 1.0 )
  {
   System.out.println( "XY Vector " + axis + " magnitude = " + xynorm + " greater than 1, not a valid rotation vector!" );
   System.exit( 0 );
  }
  // z is chosen so the axis has unit length with z ≥ 0, so only axes in the upper half-space can
  // be expressed.
  axis.z = Math.sqrt( 1 - ( ( axis.x * axis.x ) + ( axis.y * axis.y ) ) );
  axis.normalize();
  double angle = parameterVector.data[2][0];
  AxisAngle4d rotation = new AxisAngle4d( axis, angle );
  transformMatrix.setRotation( rotation );
  // setTranslation changes only the translation column, so the rotation set above is kept.
  transformMatrix.setTranslation( new Vector3d( parameterVector.data[3][0], parameterVector.data[4][0], parameterVector.data[5][0] ) );
  return Java3DUtils.convertTransform3DToMatrix( transformMatrix );
 }

 /**
  * q is a 4x1 column with q0 as the scalar part. Entries follow R[0][1] = 2(q1q2 + q0q3) and
  * R[1][0] = 2(q1q2 − q0q3). No normalization is done: q = (1,0,0,0) gives the identity, while q =
  * (2,0,0,0) gives four times the identity.
  */
 public static Matrix computeRotationMatrixfromQuaternion( Matrix q )
 {
  Matrix R = new Matrix( 3, 3 );
  double q0 = q.data[0][0];
  double q1 = q.data[1][0];
  double q2 = q.data[2][0];
  double q3 = q.data[3][0];
  R.data[0][0] = q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3;
  R.data[0][1] = 2 * ( q1 * q2 + q0 * q3 );
  R.data[0][2] = 2 * ( q1 * q3 - q0 * q2 );
  R.data[1][0] = 2 * ( q1 * q2 - q0 * q3 );
  R.data[1][1] = q0 * q0 + q2 * q2 - q1 * q1 - q3 * q3;
  R.data[1][2] = 2 * ( q2 * q3 + q0 * q1 );
  R.data[2][0] = 2 * ( q1 * q3 + q0 * q2 );
  R.data[2][1] = 2 * ( q2 * q3 - q0 * q1 );
  R.data[2][2] = q0 * q0 + q3 * q3 - q1 * q1 - q2 * q2;
  return R;
 }

 /**
  * Same scale and interval setup as solvePuzzle, but each piece is resampled once per scale, in
  * scale order, and then given a polygonal boundary approximation at the sample interval.
  */
 @Override
 public void initializeSolver()
 {
  double min_vertTovert_distance = computePuzzleMinVertexToVertexDistance();
  double maxScale = Double.MIN_VALUE;
  for( int i = 0; i < min_arc_length_pct.length; i++ )
   if( min_arc_length_pct[i] > maxScale )
    maxScale = min_arc_length_pct[i];
  double longestSegmentLength = min_vertTovert_distance * maxScale;
  double sample_interval = min_vertTovert_distance / (num_breakcurve_samples+1);
  int num_samples = (int) ((num_breakcurve_samples+1) * maxScale);

  Set keyset0 = pieces.keySet();
  Integer keys0[] = (Integer[]) keyset0.toArray(new Integer[ 0 ]);
  for( int i = 0; i < keys0.length; i++ )
  {
   PotSherd piece = (PotSherd) pieces.get( keys0[i] );
   for( int currentScale = 0; currentScale < min_arc_length_pct.length; currentScale++ )
   {
    num_samples = (int) ((num_breakcurve_samples+1) * min_arc_length_pct[ currentScale ]);
    piece.resampleBreakCurves_AbsoluteDistance( num_samples, sample_interval, false );
   }
   piece.generatePolygonalBoundaryApproximation( sample_interval );
  }
  // num_samples printed here is the count from the last scale in the loop, not the largest.
  System.out.println( "Resampled break curves using " + num_samples + " points per segment at an interval of " + sample_interval + " units." );
 }

/**
 * Registers one sherd: smooths its break curve, estimates or loads 100 bootstrap axis estimates,
 * models them as a 4-D Gaussian, moves mesh and curve so the mean axis is the global z through the
 * origin, builds the axial surface distribution and stores the PotSherd under its sequence number.
 * A repeated sequence number replaces the earlier sherd in pieces but adds a second entry to
 * sequenceNumbers.
 */
public void addPotSherd( int sequence_number, String filename, MeshGraph sherdMesh, Shape3D curveShape, BranchGroup sherdBG )
  {
   // Generate BreakCurve Geometry
   System.out.println( "extracting break curve for dataset :" + sequence_number );
   IndexedLineArray geom = (IndexedLineArray) curveShape.getGeometry();
   Shape3D lineShape = LineAlgorithms.smoothCurveOld( geom );
   BranchGroup breakBG = new BranchGroup();
   breakBG.addChild( lineShape );
   Java3DUtils.setStandardPermissions( breakBG );
   breakBG.setUserData( new String( "sherd break curve" ) );

   // Find best Axis from the Break Curve and the mesh model
   System.out.println( "extracting axis for dataset :" + sequence_number );
   // Coordinates and normals of every mesh vertex are copied into new arrays; the geometry itself
   // is updated later through its updater.
   DynamicIndexedGeometryArray dynGeom = sherdMesh.getGeometry();
   IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
   Point3d[] meshcoordinatesAll = new Point3d[ byRefGeometry.getVertexCount() ];
   for( int i = 0; i < meshcoordinatesAll.length; i++ )
    meshcoordinatesAll[i] = new Point3d();
   Vector3f[] meshnormalsAll = new Vector3f[ byRefGeometry.getVertexCount() ];
   for( int i = 0; i < meshnormalsAll.length; i++ )
          meshnormalsAll[i] = new Vector3f();
   Java3DGeometryUtils.universalGetCoordinates( meshcoordinatesAll, meshnormalsAll, byRefGeometry );

   final int DECIMATEBY = 10;
   final int numIterations = 50;
   final int modelDegree = 4;
   // This local shadows the static surfaceNormalWeight; estimateAxis below receives this 1.0.
   double surfaceNormalWeight = 1.0;

   // The cache file name is built from the data file name, so each scan gets its own cache in the
   // working directory.
   String bootstrapfileName = "bootstrap_" + filename;
   final int numBootstraps = 100;
   Point3d[] bootstrapPoints = new Point3d[numBootstraps];
   Vector3d[] bootstrapDirections = new Vector3d[numBootstraps];
   try
   {
    // use filename to look up bootstrap points in a local file, if not present, generate and store
    if( ( new File( bootstrapfileName ) ).exists() )
    {
     // Cache layout: an int count followed by point/direction pairs, the same layout the else
     // branch writes.
     FileInputStream bootstrapData = new FileInputStream( bootstrapfileName );
     ObjectInputStream ois = new ObjectInputStream(bootstrapData);
     int numBootstraps1 = ois.readInt();
     bootstrapPoints = new Point3d[numBootstraps1];
     bootstrapDirections = new Vector3d[numBootstraps1];
     for( int i = 0; i < numBootstraps1; i++ )
     {
      bootstrapPoints[i] = (Point3d) ois.readObject();
      bootstrapDirections[i] = (Vector3d) ois.readObject();
     }
     ois.close();
    }
    else
    {
     FileOutputStream bootstrapData = new FileOutputStream( bootstrapfileName );
     ObjectOutputStream oos = new ObjectOutputStream( bootstrapData );
     // Write Deformation Axis to Stream
     oos.writeInt( numBootstraps );
     // Each estimate is written as soon as it is computed; an estimate that throws is still
     // written with its starting zero point and direction.
     for( int i = 0; i < numBootstraps; i++ )
     {
      bootstrapPoints[i] = new Point3d();
      bootstrapDirections[i] = new Vector3d();
      try
      {
       MeshAlgorithms.estimateAxis( meshcoordinatesAll, meshnormalsAll, lineShape, bootstrapPoints[i], bootstrapDirections[i], DECIMATEBY, true, numIterations, modelDegree, surfaceNormalWeight );
      }
      catch( Exception e )
      {
       e.printStackTrace();
      }
      oos.writeObject( bootstrapPoints[i] );
      oos.writeObject( bootstrapDirections[i] );
     }
     oos.close();
    }    
   }
   catch( Exception e )
   {
    System.out.println( e );
   }
   // Orient all bootstrap directions consistently, the first one pointing towards positive z
   if( bootstrapDirections[0].z < 0.0 )
    bootstrapDirections[0].negate();
   // Axis sign is arbitrary, so every direction is flipped to agree with the first one, which is
   // made to point toward positive z; without this, (0,0,1) and (0,0,-1) would average to zero.
   for( int i = 1; i < bootstrapDirections.length; i++ )
    if( bootstrapDirections[0].dot( bootstrapDirections[i] ) < 0 )
     bootstrapDirections[i].negate();

   // Create Pointers to Break Curve Geometry
   Point3d[] breakCoordinates = null;
   // These stay null unless the smoothed curve is a GeometryArray; the transform step further down
   // reads them.
   Vector3f[] breakNormals    = null;
   Geometry lgeom = lineShape.getGeometry();
   GeometryArray lineGeometryArray = null;
   if( lgeom instanceof GeometryArray )
   {
    lineGeometryArray = (GeometryArray) lgeom;
    breakCoordinates = new Point3d[lineGeometryArray.getVertexCount()];
    for( int i = 0; i < breakCoordinates.length; i++ )
     breakCoordinates[i] = new Point3d();
    breakNormals = new Vector3f[lineGeometryArray.getVertexCount()];
    for( int i = 0; i < breakNormals.length; i++ )
     breakNormals[i] = new Vector3f();
    Java3DGeometryUtils.universalGetCoordinates( breakCoordinates, breakNormals, lineGeometryArray );
   }

   Point3d dataCentroid = Java3DUtils.getDataCenterXYZ( meshcoordinatesAll );
   Point3d globalOrigin = new Point3d( 0.0, 0.0, 0.0 );
   Vector3d globalZAxis = new Vector3d( 0.0, 0.0, 1.0 );

   // Convert each bootstrap axis to its plane intersection point and x/z, y/z slopes
   Matrix bootstrap4x4 = new Matrix( bootstrapDirections.length, 4 );
   // Each axis becomes four numbers: where it crosses the horizontal plane through the mesh
   // centroid, and its x/z and y/z slopes. Example: an axis through (1,2,0) with direction
   // (0.1,0,1) and centroid z = 0 gives (1, 2, 0.1, 0). A direction with z = 0 divides by zero.
   for( int i = 0; i < bootstrapDirections.length; i++ )
   {
    // Intersection with the plane of normal globalZAxis through dataCentroid
    Point3d zEqualZero = MeshAlgorithms.computeLineIntersectPlane( dataCentroid, globalZAxis, bootstrapPoints[i], bootstrapDirections[i] );
    bootstrap4x4.data[i][0] = zEqualZero.x;
    bootstrap4x4.data[i][1] = zEqualZero.y;
    bootstrap4x4.data[i][2] = bootstrapDirections[i].x / bootstrapDirections[i].z;
    bootstrap4x4.data[i][3] = bootstrapDirections[i].y / bootstrapDirections[i].z;
   }

   System.out.println("pluckerboot = [" + bootstrap4x4 + "];");

   // Formulate PDF for bootstrap points as 4D Gaussian
   Matrix meanVector = Matrix.getColumnAverage( bootstrap4x4 );

   // Subtract mean values from values in each row
   int numSamples    = bootstrap4x4.getRows();
   // Rows are centered on the mean before the covariance product is formed.
   int numDimensions = bootstrap4x4.getColumns();
   for( int i = 0; i < numSamples; i++ )
    for( int j = 0; j < numDimensions; j++ )
     bootstrap4x4.data[i][j] -= meanVector.data[0][j];
   Matrix covariance = bootstrap4x4.multiply_MtM();

   // Create a Gaussian object of same dimension as bootstrap coordinate
   GaussianDistribution axisDistribution = new GaussianDistribution( meanVector.getColumns() );
   // The mean is passed as a column, transposed from the 1x4 row average.
   axisDistribution.setMean( new MatrixParameters( meanVector.transpose() ) );
   axisDistribution.setCovariance( covariance );

   // Uses the average bootstrap point and direction; the directions were made consistent above, so
   // the average keeps its length.
   Transform3D T = computeAlignmentTransformation( bootstrapPoints, bootstrapDirections, dataCentroid, globalOrigin, globalZAxis );

   // Update shape such that axis is coincident with globalZAxis
   // and dataCentroid at origin
   // Transform mesh to align with axis
   DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
   // The updater's buffers hold three floats per vertex and are transformed in place before
   // updateData pushes them to the geometry.
   float[] updateNormals = geometryUpdater.updateNormals;
   float[] updateCoords = geometryUpdater.updateCoords;

   // Transform coordinates
   geometryUpdater.updateFlags = 3;
   Point3f pt = new Point3f();
   for( int i = 0; i < updateCoords.length; i += 3 )
   {
    pt.x = updateCoords[i];
    pt.y = updateCoords[i + 1];
    pt.z = updateCoords[i + 2];
    // Transform3D.transform on a point applies rotation and translation.
    T.transform( pt );
    updateCoords[i] = pt.x;
    updateCoords[i + 1] = pt.y;
    updateCoords[i + 2] = pt.z;
   }

   Vector3f norm = new Vector3f();
   for( int i = 0; i < updateNormals.length; i += 3 )
   {
    norm.x = updateNormals[i];
    norm.y = updateNormals[i + 1];
    norm.z = updateNormals[i + 2];
    // For a vector, Transform3D applies only the rotation part, so normals are not shifted by the
    // translation.
    T.transform( norm );
    updateNormals[i] = norm.x;
    updateNormals[i + 1] = norm.y;
    updateNormals[i + 2] = norm.z;
   }

   // Push the transformed data to the geometry
   byRefGeometry.updateData( geometryUpdater );

   // Transform break curve coordinates
   for( int i = 0; i < breakCoordinates.length; i++ )
   {
    T.transform( breakCoordinates[i] );
    // Curve points and normals are transformed together and written back so the displayed curve
    // matches the moved mesh.
    T.transform( breakNormals[i] );
   }
   lineGeometryArray.setCoordinates( 0, breakCoordinates );
   lineGeometryArray.setNormals( 0, breakNormals );

   // The local copies are transformed too, so the centroid and surface distribution below are
   // computed in the aligned frame.
   for( int i = 0; i < meshcoordinatesAll.length; i++ )
   {
    T.transform( meshcoordinatesAll[i] );
    T.transform( meshnormalsAll[i] );
   }
   // Bootstrap axes move into the same frame, where their mean lies on the global z axis.
   for( int i = 0; i < bootstrapDirections.length; i++ )
   {
    T.transform( bootstrapPoints[i] );
    T.transform( bootstrapDirections[i] );
   }

   Color3f cylinder_color = AlignmentInterface.assignSherdColor3f( sequence_number );

   BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder( AxisAlignmentMethods.CYLINDER_RADIUS, AxisAlignmentMethods.CYLINDER_HEIGHT, globalOrigin, globalZAxis, cylinder_color );
   Java3DUtils.setStandardPermissions( cylinderBG );

   // Force new axis to go from centroid upwards
   Point3d axispt1 = new Point3d( globalOrigin );
   // After alignment the axis runs from the origin through (0,0,1).
   Point3d axispt2 = new Point3d( globalOrigin );
   axispt2.add( globalZAxis );
   // Compute Radial Curvatures Along bootstrap Direction
   float[] parallelCurvatures = AxisEstimator.computeParallelCurvatures( lineShape, axispt1, axispt2 );

   int[] profileEndIndices = AxialSurfaceDistribution.computeProfileEndPoints( surfaceSampleDensity, bootstrapPoints, bootstrapDirections, breakCoordinates, breakNormals, globalOrigin, globalZAxis );
   // Built in the aligned frame, with the profile end indices computed just above.
   AxialSurfaceDistribution sherdSurfaceDistribution = new AxialSurfaceDistribution( surfaceSampleDensity, bootstrapPoints, bootstrapDirections, breakCoordinates, breakNormals, globalOrigin, globalZAxis, profileEndIndices );
   sherdSurfaceDistribution.setName( filename );

   PotSherd sherd = new PotSherd();
   sherd.setSequenceNumber( sequence_number );

   sherd.meshGroup = sherdBG;
   sherd.pieceMeshGraph = sherdMesh;
   // The piece coordinate system is initialized before centroid and axis data are assigned.
   sherd.initializePieceCoordinateSystem();
   sherd.centroid = Java3DUtils.getDataCenterXYZ( meshcoordinatesAll );
   sherd.axisDistribution = axisDistribution;
   sherd.assignAxisDistribution( globalOrigin, new Vector3f( (float) globalZAxis.x,
         (float) globalZAxis.y,
         (float) globalZAxis.z ) );
   sherd.axisGroup = cylinderBG;
   sherd.breakGroup = breakBG;
   if( sherdSurfaceDistribution != null )
   {
    sherd.sherdDistribution = new PieceDistribution( sherdSurfaceDistribution, null );
    sherd.populateBreakVariables( lineShape, sherdSurfaceDistribution.getNumVertices(), parallelCurvatures );
    sherd.profileCurve = sherdSurfaceDistribution.getProfilePoints();
   }
   sherd.computeSurfaceArea();
   System.out.println( "Got sherd sequence number " + sequence_number + "." );
   // Map.put replaces any sherd already stored under this sequence number.
   pieces.put( new Integer( sequence_number ), sherd );
   // Copy axis distribution to the sherd object
   if( sherdSurfaceDistribution != null )
   {
    sherd.axisDistribution = axisDistribution;
   }
   sequenceNumbers.add( new Integer( sequence_number ) );
  }


 /**
  * Runs a profile alignment for every unordered pair i < j, e.g. three sherds give three
  * alignments; the fixed sherd's distribution is read once per outer step.
  */
 public void clusterMatchesByProfile( ArrayList sherdList, boolean euclideanMetric )
 {
  PotSherd[] sherds = (PotSherd[]) sherdList.toArray( new PotSherd[ 0 ] );
  // Perform alignment on all selected sherds, starting with the first one
  AxialSurfaceDistribution fixedAxisProfile;
  AxialSurfaceDistribution translatedAxisProfile = null;
  GaussianDistribution translatedProfileDist = null;
  Point2d[] translatedProfile = null;
  AxialSurfaceGroupDistribution pairDistribution = null;
  Matrix T2D_initial = Matrix.Identity( 3 );
  ProfileAlign alignEngine = new ProfileAlign();

  // Compare each sherd profile against each other
  for( int i = 0; i < sherds.length; i++ )
  {
   PotSherd fixedSherd = sherds[i];
   fixedAxisProfile = fixedSherd.getSurfaceDistribution();
   for( int j = i+1; j < sherds.length; j++ )
   {
    PotSherd translatedSherd = sherds[j];
    translatedAxisProfile = translatedSherd.getSurfaceDistribution();
    pairDistribution = alignEngine.estimateProfileAlignment( fixedAxisProfile, translatedAxisProfile, T2D_initial, 30, null, euclideanMetric );
   }
  }
 }

 /**
  * Aligns every sherd after the first into one cumulative profile distribution, moves each one in
  * 3-D by the profile result, then sweeps the cumulative profile into a mesh. sherdList must not
  * be empty because sherds[0] is read; with exactly one sherd no alignment runs and null is
  * returned.
  */
 public BranchGroup generateMeshSurface( ArrayList sherdList, boolean euclideanMetric )
 {
  PotSherd[] sherds = (PotSherd[]) sherdList.toArray( new PotSherd[ 0 ] );
  // Perform alignment on all selected sherds, starting with the first one
  AxialSurfaceDistribution fixedAxisProfile;
  AxialSurfaceDistribution translatedAxisProfile = null;
  GaussianDistribution translatedProfileDist = null;
  Point2d[] translatedProfile = null;
  Matrix T2D_initial = Matrix.Identity( 3 );
  ProfileAlign alignEngine = new ProfileAlign();

  BranchGroup meshGroup = null;
  // Take average scan alignment accumulating transformations using the fixedSherd as the main frame of reference
  AxialSurfaceGroupDistribution cumulativeDistribution = null;
  PotSherd fixedSherd          = sherds[0];
  fixedAxisProfile = fixedSherd.getSurfaceDistribution();
  // finalTransform is passed into each alignment call and then read as the profile-space result
  // for that sherd.
  Matrix finalTransform = new Matrix( 3, 3 );
  for( int i = 1; i < sherds.length; i++ )
  {
   PotSherd translatedSherd = sherds[i];
   translatedAxisProfile = translatedSherd.getSurfaceDistribution();

   // The second sherd aligns against the fixed sherd's profile; later ones align against the
   // accumulated distribution.
   if( i == 1 )
    cumulativeDistribution =  alignEngine.estimateProfileAlignment( fixedAxisProfile, translatedAxisProfile, T2D_initial, 30, finalTransform, euclideanMetric );
   else
   {
    cumulativeDistribution =  alignEngine.estimateProfileAlignment( cumulativeDistribution, translatedAxisProfile, T2D_initial, 30, finalTransform, euclideanMetric );
   }
   Vector3d globalZAxis = new Vector3d( 0, 0, 1 );
   Point3d globalOrigin = new Point3d( 0, 0, 0 );
   // With the final transformation compute Euclidean Transform and apply to translatedSherd
   // Transform coordinates using computed profile transform
   Point3d pieceLoc = translatedSherd.pieceCoordinateSystem.origin;
   // The fragment's own coordinate-system origin sets the radial direction for the 3-D transform.
   Transform3D t3d2 = profileSpaceTransformToEuclideanTransform( finalTransform, pieceLoc, globalZAxis, globalOrigin );
   translatedSherd.transform( t3d2 );

  }
  if( cumulativeDistribution != null )
  {
   meshGroup = generateMesh( cumulativeDistribution, 30 );
  }

  return meshGroup;
 }

 /**
  * Aligns each later sherd's break curve against the first sherd's, not against an accumulated
  * result, and applies whichever of the two returned transforms has the lower error.
  */
 public void solveForRotation( ArrayList sherdList, boolean euclideanMetric )
 {
  if( sherdList.size() == 0 )
  {
   System.out.println( "No sherds selected to assemble! Exiting." );
   return;
  }
  PotSherd[] sherds = (PotSherd[]) sherdList.toArray( new PotSherd[ 0 ] );
  // Perform alignment on all selected sherds, starting with the first one
  Point3d[] fixedSherdBoundary;
  Point3d[] rotatedSherdBoundary = null;
  Matrix T3D_initial = Matrix.Identity( 4 );
  BreakAlign alignEngine = new BreakAlign();

  BranchGroup meshGroup = null;
  // error receives two values, one for each candidate transform written into finalTransform and
  // finalTransform2.
  double[] error = new double[2];
  // Take average scan alignment accumulating transformations using the fixedSherd as the main frame of reference
  AxialSurfaceGroupDistribution cumulativeDistribution = null;
  PotSherd fixedSherd          = sherds[0];
  fixedSherdBoundary = fixedSherd.getBreakCurvePoints();
  Matrix finalTransform = new Matrix( 4, 4 );
  Matrix finalTransform2 = new Matrix( 4, 4 );
  Vector3d globalZAxis = new Vector3d( 0, 0, 1 );
  Point3d globalOrigin = new Point3d( 0, 0, 0 );
  for( int i = 1; i < sherds.length; i++ )
  {
   PotSherd rotatedSherd = sherds[i];
   rotatedSherdBoundary = rotatedSherd.getBreakCurvePoints();
   if( i == 1 )
   {
    // For the second sherd only, an error curve over the alignment is written as text to a file in
    // the working directory; a write failure is only printed.
    ArrayList<Double> errorPlot = alignEngine.plotErrorCurve( fixedSherdBoundary, rotatedSherdBoundary, globalOrigin, globalZAxis );
    try
    {
     BufferedWriter out = new BufferedWriter( new FileWriter( "asd" ) );
     out.write( errorPlot.toString() );
     out.close();
    }
    catch( IOException ex )
    {
     ex.printStackTrace();
    }
    System.out.println( "Writing finished!" );
   }
   error = alignEngine.estimateBreakCurveAlignmentOsman( fixedSherdBoundary, rotatedSherdBoundary, globalOrigin, globalZAxis, T3D_initial, 20, finalTransform, finalTransform2, euclideanMetric, fixedSherd.getSequenceNumber(), rotatedSherd.getSequenceNumber() );
   // With the final transformation compute Euclidean Transform and apply to rotatedSherd
   Point3d pieceLoc = rotatedSherd.pieceCoordinateSystem.origin;
   Transform3D t3d;
   // Strict comparison: equal errors choose finalTransform2. Example: errors {0.3, 0.2} also pick
   // finalTransform2.
   if( error[0] < error[1] )
   {
    t3d = Java3DUtils.convertMatrixToTransform3D( finalTransform );
   }
   else
   {
    t3d = Java3DUtils.convertMatrixToTransform3D( finalTransform2 );
   }
   rotatedSherd.transform( t3d );
  }
 }

 /**
  * Turns a 2-D profile transform into 3-D: the 2-D rotation angle becomes a tilt about the axis
  * perpendicular to both the radial direction and z, and the 2-D translation splits into radial
  * and height parts. Example: identity rotation with t2d[0][2] = 2, t2d[1][2] = 0 and a fragment
  * at (5,0,0) gives pure translation (2,0,0).
  */
 public Transform3D profileSpaceTransformToEuclideanTransform( Matrix t2d, Point3d fragLoc, Vector3d globalZAxis, Point3d globalOrigin )
 {
  // compute vector joining fragment location to center of object, namely origin in this case
  // build Translation and Rotation components
  double theta = Math.atan2( t2d.data[0][1], t2d.data[0][0] );
  // A fragment on the axis itself leaves a zero radial vector and no usable direction.
  Vector3d radVec = new Vector3d( fragLoc );
  radVec.sub( globalOrigin );
  radVec.normalize();
  // Normalizes the caller's vector in place.
  globalZAxis.normalize();
  Vector3d tiltVec = new Vector3d();
  // The tilt axis is perpendicular to both the radial direction and z, so the profile plane
  // rotates about it.
  tiltVec.cross( radVec, globalZAxis );
  AxisAngle4d axisAngle = new AxisAngle4d( tiltVec, theta );
  // Translate radially
  Vector3d radTranslationVec = new Vector3d();
  radTranslationVec.set( radVec );
  // t2d[0][2] is the radial shift and t2d[1][2] the shift along the axis.
  radTranslationVec.scale( t2d.data[0][2] );
  Vector3d heightTranslationVec = new Vector3d( globalZAxis );
  heightTranslationVec.scale( t2d.data[1][2] );
  Vector3d translation = new Vector3d();
  translation.add( radTranslationVec, heightTranslationVec );
  // set(AxisAngle4d) also resets the translation, so setTranslation must come after it; the
  // rotation is about an axis through the global origin.
  Transform3D t3d = new Transform3D();
  // Rotation first, then translation
  t3d.set( axisAngle );
  t3d.setTranslation( translation );

  return t3d;
 }

 /**
  * Sweeps profile points (x as radius, y as height) around z at evenly spaced angles and joins
  * neighboring slices with two triangles per quad, wrapping the last slice back to the first.
  * Example: 3 profile points and 4 divisions give 12 vertices and 4*4 = 16 triangles. A profile
  * with fewer than two points gives no triangles.
  */
 public BranchGroup generateMesh( AxialSurfaceDistribution surface, int numCircumferentialDivisions )
 {
  BranchGroup parentNode = new BranchGroup();

  // Profile curve points
  Point2d[] surfaceProfilePts = surface.getProfilePoints();
  Matrix meanVector = surface.surfaceDistribution.getMean().convertParameterVectorToMatrix();
  int dimension = meanVector.getRows();
  // The last two entries of the mean vector are read as phi and r.
  double phi = meanVector.data[dimension-2][0];
  double r   = meanVector.data[dimension-1][0];
  if( phi != 0.0 )
  {
   Matrix vectorTransformation2D = computeVectorToAxisTransformation2D( phi );
  }
  // Construct mesh geometry by sweeping in circumferential division
  double thetaStep = 2.0 * Math.PI / numCircumferentialDivisions;
  // Vertices are stored slice by slice: point j of slice i sits at index i*n + j, three floats
  // each.
  int numPoints = surfaceProfilePts.length * numCircumferentialDivisions;
  int pointsPerSlice = surfaceProfilePts.length;
  float[] points3D = new float[numPoints * 3];
  for( int i = 0; i < numCircumferentialDivisions; i++ )
  {
   double theta = i * thetaStep;
   for( int j = 0; j < surfaceProfilePts.length; j++ )
   {
    points3D[i * pointsPerSlice * 3 + j * 3 + 0] = (float) ( surfaceProfilePts[j].x * Math.cos( theta ) );
    points3D[i * pointsPerSlice * 3 + j * 3 + 1] = (float) ( surfaceProfilePts[j].x * Math.sin( theta ) );
    points3D[i * pointsPerSlice * 3 + j * 3 + 2] = (float) ( surfaceProfilePts[j].y );
   }
  }
  // Each division has n−1 quads between consecutive profile points, two triangles each.
  int trianglesPerDivision = 2 * ( surfaceProfilePts.length - 1 );
  int[] indices = new int[numCircumferentialDivisions * trianglesPerDivision * 3];
  int triNum = 0;
  for( int i = 0; i < numCircumferentialDivisions; i++ )
  {
   for( int j = 0; j < surfaceProfilePts.length - 1; j++ )
   {
    // pointIdx + 1 never wraps because j stops at n−2; only indices reaching into the next slice
    // wrap.
    int pointIdx = i * surfaceProfilePts.length + j;

    // First triangle of the quad: (p+1, p+n, p) in slot order 0, 1, 2.
    indices[triNum * 3 + 0] = pointIdx + 1;
    indices[triNum * 3 + 2] = pointIdx;
    indices[triNum * 3 + 1] = ( pointIdx + surfaceProfilePts.length ) % numPoints;
    triNum++;

    // Second triangle (p+1, p+n+1, p+n). On the last slice, e.g. p = 9 with n = 3 and 12 vertices,
    // p+n becomes 12 % 12 = 0.
    indices[triNum * 3 + 0] = pointIdx + 1;
    indices[triNum * 3 + 1] = ( pointIdx + surfaceProfilePts.length + 1 ) % numPoints;
    indices[triNum * 3 + 2] = ( pointIdx + surfaceProfilePts.length ) % numPoints;
    triNum++;
   }
  }
  int geometryFlags = 3;
  IndexedGeometryArray itris = Java3DGeometryUtils.createIndexedGeometryArray( Java3DGeometryUtils.TRIANGLE_ARRAY, points3D.length/3, indices.length, geometryFlags );
  itris.setCoordinateIndices( 0, indices );
  itris.setCoordinates( 0, points3D );
  // Replaces the array with the one returned, so the shape below gets the version that has
  // normals.
  itris = Java3DGeometryUtils.generateOneToOneIndexedNormals( itris );

  parentNode = createJava3DShape( itris );

  return parentNode;
 }

 public Matrix computeVectorToAxisTransformation2D( double phi )
 {
  Matrix T = null;

  return T;
 }

  /**
   * Holds ambient (Ka), diffuse (Kd) and specular (Ks) colors, an illumination mode, shininess,
   * texture and a transparency flag; illum = -1 and Ns = -1 mean not set, and createJava3DShape
   * then leaves lighting and shininess unchanged.
   */
  private static class ObjectFileMaterial {
    public Color3f Ka = null;
    public Color3f Kd = null;
    public Color3f Ks = null;
    public int illum = -1;
    public float Ns = -1.0f;
    public Texture2D texture = null;
    public boolean transparent;
  }

 /**
  * Wraps the geometry in a shape with black colors, lighting on, shininess 60, opaque, filled
  * polygons and no face culling, under a new BranchGroup.
  */
 public BranchGroup createJava3DShape( IndexedGeometryArray itris )
 {
  DynamicShape3D surfaceshape = new DynamicShape3D();
  Java3DUtils.setStandardPermissions( surfaceshape );
  surfaceshape.setGeometry( itris );

  Appearance appearance  = new Appearance();
  Java3DUtils.setStandardPermissions( appearance );
  ObjectFileMaterial fileMaterial = new ObjectFileMaterial();
  Material m = new Material();
  Java3DUtils.setStandardPermissions( m );
  fileMaterial.Ka = new Color3f( 0f, 0f, 0f );
  fileMaterial.Kd = new Color3f( 0f, 0f, 0f );
  fileMaterial.Ks = new Color3f( 0f, 0f, 0f );
  fileMaterial.Ns = 60.0f;
  // illum 2 leads both to the specular color being applied and to lighting being enabled below.
  fileMaterial.illum = 2;
  fileMaterial.transparent = false;
  if( fileMaterial.Ka != null )
  {
   m.setAmbientColor( fileMaterial.Ka );
  }

  if( fileMaterial.Kd != null )
  {
   m.setDiffuseColor( fileMaterial.Kd );
  }
  // Mode 1 forces a black specular color even when Ks is set.
  if( fileMaterial.Ks != null && fileMaterial.illum != 1 )
  {
   m.setSpecularColor( fileMaterial.Ks );
  }
  else if( fileMaterial.illum == 1 )
  {
   m.setSpecularColor( 0.0f, 0.0f, 0.0f );
  }

  if( fileMaterial.illum >= 1 )
  {
   m.setLightingEnable( true );
  }
  else if( fileMaterial.illum == 0 )
  {
   m.setLightingEnable( false );
  }

  if( fileMaterial.Ns != -1.0f )
  {
   m.setShininess( fileMaterial.Ns );
  }

  if( fileMaterial.transparent )
  {
   appearance.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.NICEST, 0.0f ) );
  }
    appearance.setMaterial( m );

  // No culling shows both faces whatever the triangle winding; the true flag flips back-face
  // normals so both sides are lit.
  PolygonAttributes polyattr = new PolygonAttributes( PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f, true );
  // These capabilities allow polygon and coloring attributes to be read or changed after the shape
  // is live.
  appearance.setCapability( Appearance.ALLOW_POLYGON_ATTRIBUTES_READ );
  appearance.setCapability( Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE );
  appearance.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_READ );
  appearance.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
  appearance.setPolygonAttributes( polyattr );
  surfaceshape.setAppearance( appearance );
  BranchGroup surfShape = new BranchGroup();
  Java3DUtils.setStandardPermissions( surfShape );
  surfShape.addChild( surfaceshape );
  return surfShape;
 }

 /**
  * Averages the bootstrap points and directions and returns the transform taking that mean axis to
  * the given origin and z direction. The directions must already share one orientation or the
  * average shrinks toward zero. dataCentroid only appears in the printed check.
  */
 Transform3D computeAlignmentTransformation( Point3d[] bootstrapPoints, Vector3d[] bootstrapDirections, Point3d dataCentroid, Point3d origin, Vector3d globalZAxis )
 {
  // Always true, so the transformed centroid and axis are printed on every call.
  boolean optVerbose = true;

  // Compute average point lying on all bootstrap axes
  Point3d avgAxisPoint = new Point3d( Java3DUtils.getAverage( bootstrapPoints ) );
  Vector3d avgAxisVector = new Vector3d( Java3DUtils.getAverage( bootstrapDirections ) );
  avgAxisVector.normalize();
  // Compute Transform to bring axisPt and axisZ direction to (0,0,0) and (0,0,1) respectively
  Transform3D T = PieceConfiguration.alignAxes( origin, globalZAxis, avgAxisPoint, avgAxisVector, false );
  if( optVerbose )
  {
   Point3d dataCentroidXForm = new Point3d( dataCentroid );
   Point3d avgAxisPointXForm = new Point3d( avgAxisPoint );
   Vector3d avgAxisVectorXForm = new Vector3d( avgAxisVector );
   T.transform( dataCentroidXForm );
   T.transform( avgAxisPointXForm );
   T.transform( avgAxisVectorXForm );
   System.out.println( "dataCentroid = " + dataCentroid + " dataCentroidXForm = " + dataCentroidXForm );
   System.out.println( "avgAxisPoint = " + avgAxisPoint + " avgAxisPointXForm = " + avgAxisPointXForm );
   System.out.println( "avgAxisVector = " + avgAxisVector + " avgAxisVectorXForm = " + avgAxisVectorXForm );
  }
  return T;
 }

 /**
  * Smallest break-curve arc length over all pieces; with no pieces it returns Double.MAX_VALUE.
  * The printed index is the loop position, not the sequence number.
  */
 public double computePuzzleMinArcLength()
 {
  double min_arc_length = Double.MAX_VALUE;
  Set keyset = pieces.keySet();
  Integer keys[] = (Integer[]) keyset.toArray(new Integer[ 0 ]);
  for( int i = 0; i < keys.length; i++ )
  {
   PotSherd piece = (PotSherd) pieces.get( keys[i] );
   Point3d points[] = piece.getBreakCurvePoints();
   double arc_length = PotSherd.computeArcLength( points );
   if( arc_length < min_arc_length )
   {
    min_arc_length = arc_length;
   }
   System.out.println("Piece " + i + " break curve has arc length = " + arc_length );
  }
  System.out.println("Found minimum arc length to be "+min_arc_length );
  return min_arc_length;
 }

 /**
  * Compares every vertex pair within each piece, never across pieces, so the cost grows with the
  * square of each piece's vertex count. Example: vertices (0,0,0), (0,0.5,0), (1,0,0) give 0.5. No
  * pieces, or no piece with two vertices, returns Double.MAX_VALUE; a repeated vertex returns 0,
  * which makes the sample interval in solvePuzzle and initializeSolver 0.
  */
 public double computePuzzleMinVertexToVertexDistance()
 {
  double minDistance = Double.MAX_VALUE;
  Set keyset = pieces.keySet();
  Integer keys[] = (Integer[]) keyset.toArray(new Integer[ 0 ]);
  for( int i = 0; i < keys.length; i++ )
  {
   PotSherd piece = (PotSherd) pieces.get( keys[i] );
   Point3d vertices[] = piece.getVertices();
   for( int j = 0; j < vertices.length; j++ )
    for( int k = j+1; k < vertices.length; k++ )
    {
     double vertTovertDistance = vertices[j].distance( vertices[k] );
     if( vertTovertDistance < minDistance )
     {
      minDistance = vertTovertDistance;
     }
    }
  }
  System.out.println("Found minimum vertex to vertex distance to be "+minDistance );
  return minDistance;
 }

 /**
  * Returns null, after printing an error, for any matrix without exactly three columns; otherwise
  * one point per row.
  */
 public static Point3d[] convertMatrixToPoint3dArray( Matrix M )
 {
  Point3d[] pts = null;
  if( M.getColumns() != 3 )
  {
   System.out.println("ERROR : Matrix does not have 3 columns!");
   return pts;
  }
  pts = new Point3d[ M.getRows() ];
  for( int i = 0; i < M.getRows(); i++ )
  {
   pts[i] = new Point3d( M.data[i][0], M.data[i][1], M.data[i][2] );
  }
  return pts;
 }

 /**
  * Same rule as convertMatrixToPoint3dArray; values are narrowed to float.
  */
 public static Vector3f[] convertMatrixToVector3fArray( Matrix M )
 {
  Vector3f[] vecs = null;
  if( M.getColumns() != 3 )
  {
   System.out.println("ERROR : Matrix does not have 3 columns!");
   return vecs;
  }
  vecs = new Vector3f[ M.getRows() ];
  for( int i = 0; i < M.getRows(); i++ )
  {
   vecs[i] = new Vector3f( (float) M.data[i][0],  (float) M.data[i][1],  (float) M.data[i][2] );
  }
  return vecs;
 }

 /**
  * One row per point in array order, which matchBreakSegments relies on for correspondence.
  */
 public static Matrix convertPoint3dArrayToMatrix( Point3d[] points )
 {
  Matrix M = new Matrix( points.length, 3 );
  for( int i = 0; i < points.length; i++ )
  {
   M.data[i][0] = points[i].x;
   M.data[i][1] = points[i].y;
   M.data[i][2] = points[i].z;
  }
  return M;
 }

 public static Matrix convertVector3fArrayToMatrix( Vector3f[] vecs )
 {
  Matrix Mvals = new Matrix( vecs.length, 3 );
  for( int i = 0; i < vecs.length; i++ )
  {
   Mvals.data[i][0] = vecs[i].x;
   Mvals.data[i][1] = vecs[i].y;
   Mvals.data[i][2] = vecs[i].z;
  }
  return Mvals;
 }

 /**
  * With a parameter file it parses it and stops early when fewer than two pieces are loaded; with
  * no argument it prints the expected usage.
  */
 public static void main( String[] args )
 {
  SherdPuzzleSolver puzzleSolver = new SherdPuzzleSolver();
  if( args.length > 0 )
  {
   puzzleSolver.parseParameterFile( args[ 0 ] );
   if( puzzleSolver.getPieces().size() < 2 )
    return;
  }
  else
  {
   System.out.println("Usage :");
   System.out.println(" PuzzleSolver <parameterfile>");
   System.out.println(" The parameterfile must contain the username and password ");
   System.out.println(" necessary to connect to the database and the sequence numbers ");
   System.out.println(" of the pottery sherds which are to be assembled.");
  }
 }
}
