package assemble;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import graph.MeshGraph;

import java.util.LinkedList;

import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;

/**
 * This class contains the methods to compute the
 * cost matrix and solve th e assignment problem
 * using gradient assignments.
 */
public class AssembleGradAssign {

  // The params of the algoirhtm
  private double m[][];

  private double aQ[][];

  private double aD[][];

  private double aNode[][];

  private LinkedList pointsQ;

  private LinkedList pointsD;

  private LinkedList histogramQ;

  private LinkedList histogramD;

  private int numCols;

  private int numRows;

  private int numRC;

  private AssembleDescriptor descriptor;

  private TransformGroup qTG;

  private TransformGroup dTG;

  private DynamicIndexedGeometryArray igeomQ;

  private DynamicIndexedGeometryArray igeomD;

  private MeshGraph qGraph;

  private MeshGraph dGraph;

  private double t0 = 1000.0;

  private double tf = 10;

  private double tr = 0.9;

  private double i0 = 20.0;

  private double i1 = 10.0;

  private double eB = 0.005;

  private double eC = 0.05;

  private double eI = 0.5;

  private double eA = 2;

  private double alphaNode = 5000.0;

  private double maxNode = 0.0;

  private double minNode = 1000000;

  private double maxLink = 0.0;

  private double minLink = 1000000;

  private double threshold = 0.0;

  /**
   * Constructor
   * @param r int
   * @param c int
   * @param q LinkedList
   * @param d LinkedList
   */
  public AssembleGradAssign(int r, int c, LinkedList q, LinkedList qH,
                            DynamicIndexedGeometryArray geomQ, TransformGroup qT,
                            MeshGraph qG,
                            LinkedList d, LinkedList dH,
                            DynamicIndexedGeometryArray geomD, TransformGroup dT,
                            MeshGraph dG,
                            AssembleDescriptor des) {

    //the data array
    qTG = qT;
    dTG = dT;
    descriptor = des;

    numCols = c;
    numRows = r;
    // numRC is the larger of the two sizes; gradAssign(int) uses it to make the working matrix
    // square.
    if (r > c)
        numRC = r;
    else
        numRC = c;
    pointsQ = q;
    pointsD = d;

    histogramQ = qH;
    histogramD = dH;

    igeomQ = geomQ;
    igeomD = geomD;

    qGraph = qG;
    dGraph = dG;

    // the m matrix
    m = new double[r][c];
    for (int i = 0; i < r; i++) {
      for (int j = 0; j < c; j++) {
        // Every entry of the match matrix starts at 1 + eI, so the first compareLink pass weights
        // all pairs equally.
        m[i][j] = 1. + eI;
      }
    }

    // adjacency matricies
    aQ = new double[r][r];
    adjacencyMatrix(q, igeomQ, aQ);
    aD = new double[c][c];
    adjacencyMatrix(d, igeomD, aD);

    double avg = 0.0;
    double max = 0.0;
    // the aNode matrix
    aNode = new double[r][c];
    for (int i = 0; i < r; i++) {

      for (int j = 0; j < c; j++) {
        aNode[i][j] = descriptor.computeDistance( (AssembleArray) histogramQ.get(
            i), (AssembleArray) histogramD.get(j));
        avg += aNode[i][j];
        if (aNode[i][j] > max)
          max = aNode[i][j];
      }

    }

    // Divides by r*c, so an empty side (r or c zero) gives NaN here.
    avg /= (r * c);

    // Threshold sits halfway between the mean and the largest node distance, e.g. avg 2, max 6
    // gives 4; compareNode uses its reciprocal for slack rows and columns.
    threshold = avg + 0.5 * (max - avg);

    System.out.println("Threshold: " + threshold);
  }

  /**
   * Constructor
   * @param r int
   * @param c int
   * @param q LinkedList
   * @param d LinkedList
   */
  public AssembleGradAssign(int r, int c, LinkedList q, LinkedList qH,
                            DynamicIndexedGeometryArray geomQ,
                            LinkedList d, LinkedList dH,
                            DynamicIndexedGeometryArray geomD) {

    //the data array

    numCols = c;
    numRows = r;
    if (r > c)
        numRC = r;
    else
        numRC = c;
    pointsQ = q;
    pointsD = d;

    histogramQ = qH;
    histogramD = dH;

    igeomQ = geomQ;
    igeomD = geomD;

    // the m matrix
    m = new double[r][c];
    for (int i = 0; i < r; i++) {
      for (int j = 0; j < c; j++) {
        m[i][j] = 1. + eI;
      }
    }

    // adjacency matricies
    aQ = new double[r][r];
    adjacencyMatrix(q, igeomQ, aQ);
    // findNeighbor runs only in this constructor, so here the adjacency matrices keep just two
    // distances per row.
    findNeighbor(aQ);

    aD = new double[c][c];
    adjacencyMatrix(d, igeomD, aD);
    findNeighbor(aD);

    double avg = 0.0;
    double max = 0.0;
    // the aNode matrix
    aNode = new double[r][c];
    for (int i = 0; i < r; i++) {
      Tuple2d qTuple = (Tuple2d) qH.get(i);
      for (int j = 0; j < c; j++) {
        Tuple2d dTuple = (Tuple2d) dH.get(j);

        // Node cost is the gap between the absolute x components of the two tuples, so sign is
        // ignored on both sides.
        aNode[i][j] = Math.abs(Math.abs(qTuple.x) - Math.abs(dTuple.x));
        avg += aNode[i][j];
        if (aNode[i][j] > max)
          max = aNode[i][j];
      }
    }

    avg /= (r * c);

    threshold = avg + 0.5 * (max - avg);

    System.out.println("Threshold: " + threshold);

  }

  /**
   * Compute an adjacency matrix for a given set of points
   * @param l LinkedList
   * @param igeom DynamicIndexedGeometryArray
   * @param a double[][]
   */
  public void adjacencyMatrix(LinkedList l, DynamicIndexedGeometryArray igeom,
                              double a[][]) {
    // Each entry of the list is a vertex index into a flat xyz coordinate array, so vertex k sits
    // at 3k, 3k+1 and 3k+2.
    float coords[] = igeom.getGeometryUpdater().updateCoords;
    int n = l.size();

    for (int i = 0; i < n; i++) {
      int indexI = ( (Integer) l.get(i)).intValue();
      Point3d pointI = new Point3d(coords[indexI * 3], coords[indexI * 3 + 1],
                                   coords[indexI * 3 + 2]);
      a[i][i] = 0.0;
      // Only the upper triangle is computed and mirrored, so the matrix is symmetric with a zero
      // diagonal.
      for (int j = i + 1; j < n; j++) {
        // compare pointI with all remaining points
        int indexJ = ( (Integer) l.get(j)).intValue();
        Point3d pointJ = new Point3d(coords[indexJ * 3], coords[indexJ * 3 + 1],
                                     coords[indexJ * 3 + 2]);
        double dist = pointI.distance(pointJ);

        a[i][j] = dist;
        a[j][i] = dist;
      }
    }
  }

  /**
   * Keep only the distances to the two nearest neighbours in each row
   * @param a double[][]
   */
  private void findNeighbor(double a[][]) {
    System.out.println("Find Neighbor");
    for (int i = 0; i < a.length; i++) {
      // The diagonal is set to 100 first so a point is not its own nearest neighbour while the
      // diagonal stays at least that large; it is then zeroed by the loop below.
      a[i][i] = 100.0;
      double min1 = 1000000;
      double min2 = 1000000;
      int index1 = -1;
      int index2 = -1;
      for (int j = 0; j < a.length; j++) {
        // A new minimum pushes the old first choice into second place; ties keep the earlier
        // index.
        if (a[i][j] < min1) {
          min2 = min1;
          index2 = index1;

          min1 = a[i][j];
          index1 = j;
        }
        else if (a[i][j] < min2) {
          min2 = a[i][j];
          index2 = j;
        }
      }
      // Every entry except the two smallest in the row is zeroed; a row with fewer than three
      // entries keeps all its values.
      for (int j=0; j<a.length; j++) {
        if (j != index1 && j != index2)
          a[i][j] = 0.0;
      }
    }
    printMatrix(a);
  }

  /**
   * According to descriptor
   * @return double[][]
   * @param num int
   */
  public double[][] gradAssign(int num) {
    int numR = numRC;
    int numC = numRC;
    // The extra row and column hold slack entries; they are zeroed before each exponentiation, so
    // each becomes exp(0) = 1.
    double m_hat[][] = new double[numR + 1][numC + 1];
    // Returns null when the descriptor has no best match stored for this search iteration.
    if (descriptor.bestMatchQ[num] == null || descriptor.bestMatchD[num] == null)
      return null;
    double t = t0;
    int interA = 0;
    // Annealing: t starts at 1000 and is multiplied by 0.9 each pass until it drops below 10,
    // which takes 44 outer passes.
    while (t >= tf) {
      for (int interB = 0; interB <= i0; interB++) {
        //update m_hat
        for (int a = 0; a < numR; a++) {
          for (int i = 0; i < numC; i++) {
            double qai = 0.0;
            double qai_link = 0.0;
            double qai_node = 0.0;
            qai_link = compareLink(a, i, num);
            qai_node = compareNode(a, i);
            // Node similarity is scaled by alphaNode (5000) so it weighs against the link term.
            qai = qai_link + alphaNode * qai_node;

            m_hat[a][i] = qai;
          }
        }
        for (int a = 0; a < numR + 1; a++) { //last (c+1)th column
          m_hat[a][numC] = 0.0;
        }
        for (int i = 0; i < numC; i++) { //last row
          m_hat[numR][i] = 0.0;
        }
        //create a temp m matrix
        double tempM[][] = new double[numR + 1][numC + 1];
        // As t falls, beta = 1/t grows, so the exponentials sharpen toward a hard assignment.
        double beta = 1. / t;
        for (int a = 0; a < numR + 1; a++) {
          // Each main row is shifted by its largest exponent; normalizeCols rescales that row
          // over the first numC columns anyway, and slack entries are left unshifted.
          double shift = 0.0;
          if (a < numR && numC > 0) {
            shift = beta * m_hat[a][0];
            for (int i = 1; i < numC; i++)
              shift = Math.max(shift, beta * m_hat[a][i]);
          }
          for (int i = 0; i < numC + 1; i++) {
            tempM[a][i] = Math.exp(beta * m_hat[a][i] - (i < numC ? shift : 0.0));
          }
        }

        for (int interC = 0; interC <= i1; interC++) {

          //normalize columns/rows
          normalizeCols(tempM, numR + 1, numC);
          normalizeRows(tempM, numR, numC + 1);

          //% if current normalized matrix and last
          //   column and last row convereged
          if (converge(tempM, m_hat, numR + 1, numC + 1, eC)) {
            //convergence error is fixed at eC
            //set m_hat to tempM (m_hat=tempM)
            copy(tempM, m_hat, numR + 1, numC + 1);
            break;
          }
          //set m_hat to tempM (m_hat=tempM)
          copy(tempM, m_hat, numR + 1, numC + 1);
        }
        //if current m converged
        if (converge(m, m_hat, numRows, numCols, eB)) { //%eB is the convergence erro
          copy(m_hat, m, numRows, numCols);
          break;
        }
        copy(m_hat, m, numRows, numCols);
      }
      t = tr * t; //% cooling
      interA += 1;
    }
    System.out.println("MaxLink: " + maxLink + ",MinLink: " + minLink);
    System.out.println("MaxNode: " + maxNode + ",MinNode: " + minNode);

    return m_hat;
  }

  /**
   * The main algoirthm
   * @return double[][]
   */
  public double[][] gradAssign() {
    int numR = numRows;
    int numC = numCols;
    double m_hat[][] = new double[numR + 1][numC + 1];
    double t = t0;
    int interA = 0;
    while (t >= tf) {

      for (int interB = 0; interB <= i0; interB++) {
        //update m_hat
        for (int a = 0; a < numR; a++) {
          for (int i = 0; i < numC; i++) {
            double qai = 0.0;
           double qai_link = 0.0;
            double qai_node = 0.0;
            qai_link = compareLink(a, i);
            qai_node = compareNode(a, i);
            // Only the node term feeds the score here; compareLink still runs to keep the maxLink
            // and minLink statistics current.
            qai = qai_node;

            m_hat[a][i] = qai;
          }
        }
        for (int a = 0; a < numR + 1; a++) { //last (c+1)th column
          m_hat[a][numC] = 0.0;
        }
        for (int i = 0; i < numC; i++) { //last row
          m_hat[numR][i] = 0.0;
        }
        //create a temp m matrix
        double tempM[][] = new double[numR + 1][numC + 1];
        double beta = 1. / t;
        for (int a = 0; a < numR + 1; a++) {
          for (int i = 0; i < numC + 1; i++) {
            tempM[a][i] = Math.exp(beta * m_hat[a][i]);
          }
        }

        for (int interC = 0; interC <= i1; interC++) {

          //normalize columns/rows
          normalizeCols(tempM, numR + 1, numC);
          normalizeRows(tempM, numR, numC + 1);

          //% if current normalized matrix and last
          //   column and last row convereged
          if (converge(tempM, m_hat, numR + 1, numC + 1, eC)) {
            //convergence error is fixed at eC
            //set m_hat to tempM (m_hat=tempM)
            copy(tempM, m_hat, numR + 1, numC + 1);
            break;
          }
          //set m_hat to tempM (m_hat=tempM)
          copy(tempM, m_hat, numR + 1, numC + 1);
        }
        //if current m converged
        if (converge(m, m_hat, numRows, numCols, eB)) { //%eB is the convergence erro
          copy(m_hat, m, numRows, numCols);
          break;
        }
        copy(m_hat, m, numRows, numCols);
      }
      t = tr * t; //% cooling
      interA += 1;
    }
    System.out.println("MaxLink: " + maxLink + ",MinLink: " + minLink);
    System.out.println("MaxNode: " + maxNode + ",MinNode: " + minNode);

    return m_hat;
  }

  /**
   * Print a given matrix
   * @param m double[][]
   */
  private void printMatrix(double m[][]) {
    System.out.println("Printing Matrix:");
    for (int i = 0; i < m.length; i++) {
      for (int j = 0; j < m[0].length; j++)
        System.out.print(m[i][j] + " ");
      System.out.println("");
    }
  }

  /**
   * Compute the distance between 2 vectors according to specific descriptor
   * @param q int: the current query point
   * @param d int: the current point in data array
   * @param num int: the current search iteration
   * @return double: the distance between 2 vectors
   */
  private double compareLink(int q, int d, int num) {
    double toReturn = 0.0;
    double diff = 0.0;

    // Index positions of the stored best query and data points; either is -1 when the point is
    // absent from its list.
    int b = pointsQ.indexOf(new Integer(descriptor.bestIndexQ[num]));
    int j = pointsD.indexOf(new Integer(descriptor.bestIndexD[num]));

    if (q < numRows && d < numCols) {
      if (b >= 0 && j >= 0) {
        diff = divide(1.0, Math.abs(aQ[q][b] - aD[d][j]));
        toReturn += m[b][j] * diff;
      }
    }
    else {

      // Slack row or column pairs get a fixed link similarity of 10.
      diff = 10;
      if (b >= 0 && j >= 0) {
        toReturn += m[b][j] * diff;
      }
    }
    if (diff > maxLink)
      maxLink = diff;
    if (diff < minLink)
      minLink = diff;
    return toReturn;
  }

  /**
   * Compute the distance between 2 vectors according to specific descriptor
   * @param q int: the current query point
   * @param d int: the current point in data array
   * @return double: the distance between 2 vectors
   */
  private double compareLink(int q, int d) {
    double toReturn = 0.0;
    double diff = 0.0;
    for (int i = 0; i < numRows; i++) {
      for (int j = 0; j < numCols; j++) {
        // Two zero distances, which are pairs pruned by findNeighbor or diagonal entries, add
        // nothing instead of the 500 cap.
        if (aQ[q][i] == 0. && aD[d][j] == 0.) {
          diff = 0.;
        }
        else {
          diff = divide(1.0, Math.abs(aQ[q][i] - aD[d][j]));
        }
        toReturn += m[i][j] * diff;
      }
    }

    // Only the last diff of the double loop reaches the statistics.
    if (diff > maxLink)
      maxLink = diff;
    if (diff < minLink)
      minLink = diff;
    return toReturn;
  }

  /**
   * Checks for div by 0
   * @param n double
   * @param d double
   * @return double
   */
  private double divide(double n, double d) {
    // Any divisor below 0.002, including zero and negatives, returns 500; this caps every
    // reciprocal similarity at 500.
    if (d < 0.002) {
      return 500;
    }
    else {
      return n / d;
    }
  }

  /**
   * Compare the distance between 2 vectors according to specific descriptor
   * @param q int: the current query point
   * @param d int: the current point in data array
   * @return double: the distance between 2 vectors
   */
  private double compareNode(int q, int d) {
    double toReturn = 0.0;

    if (q < numRows && d < numCols) {
      toReturn = divide(1.0, aNode[q][d]);
    }
    else {
      toReturn = divide(1.0, threshold);
    }
    if (toReturn > maxNode)
      maxNode = toReturn;
    if (toReturn < minNode)
      minNode = toReturn;
    return toReturn;

  }

  /**
   * Copy the contents of matrix a to matrix b
   * @param a double[][]
   * @param b double[][]
   */
  private void copy(double a[][], double b[][], int r, int c) {
    for (int i = 0; i < r; i++) {
      for (int j = 0; j < c; j++) {
        b[i][j] = a[i][j];
      }
    }
  }

  /**
   * Normalize the columns of a matrix
   * @param a double[][]
   */
  private void normalizeCols(double a[][], int r, int c) {

    for (int i = 0; i < r; i++) {
      double sum = 0.0;
      for (int j = 0; j < c; j++) {
        sum += a[i][j];
      }
      // A zero sum is only reported; the division that follows still yields NaN or Infinity.
      if (sum == 0.0) {
        System.out.println("Zero Sum!!");
      }
      for (int j = 0; j < c; j++) {
        a[i][j] = a[i][j] / sum;
      }
    }
  }

  /**
   * Normalize the rows of a matrix
   * @param a double[][]
   */
  private void normalizeRows(double a[][], int r, int c) {

    for (int j = 0; j < c; j++) {
      double sum = 0.0;
      for (int i = 0; i < r; i++) {
        sum += a[i][j];
      }
      if (sum == 0.0) {
        System.out.println("Zero Sum!!");
      }
      for (int i = 0; i < r; i++) {
        a[i][j] = a[i][j] / sum;
      }
    }
  }

  /**
   * Checks if current normalized matrix convereged
   * with the last convergence error
   * @param a double[][]
   * @param b double[][]
   * @param e double
   * @return boolean
   */
  private boolean converge(double a[][], double b[][], int r, int c, double e) {
    double sum = 0.0;
    for (int i = 0; i < r; i++) {
      for (int j = 0; j < c; j++) {
        sum += Math.abs(a[i][j] - b[i][j]);
      }
    }
    // Uses the L1 distance summed over the first r rows and c columns only.
    if (sum <= e)
      return true;
    return false;
  }
}
