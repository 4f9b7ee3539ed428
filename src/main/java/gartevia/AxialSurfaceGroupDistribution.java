/*
 * Merges two aligned profile distributions into one group profile. The constructor maps the
 * template points through transform2D and pairs them with the fixed points. It then splits each
 * profile's unpaired indices into runs of consecutive indices and keeps the two longest runs. It
 * joins the longest run, the paired points averaged, and the second run into one point sequence.
 * That sequence becomes a Gaussian mean with three trailing parameters averaged from both inputs
 * and an identity covariance, replacing the inherited surfaceDistribution, N and flipped entries.
 * Each step also prints a trace to standard output.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Point2d;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.MatrixParameters;

public class AxialSurfaceGroupDistribution extends AxialSurfaceDistribution {
  /**
   * Runs of unmatched indices no longer than this (that is, 1 or 2 points) are never picked as the
   * long or short segment, so their points do not appear in the new curve.
   */
  int MAX_SKIPPED_INDICES = 2;

  /**
   * Defaults to 0.0; in the shown code it changes only through setError.
   */
  double error = 0.0;

  public double getError() {
    return error;
  }

  public void setError(double error) {
    this.error = error;
  }

  /**
   * Fills flipped, surfaceDistribution and N from the two inputs; transform2D must be at least
   * 2x2, since its upper-left block is read below.
   */
  public AxialSurfaceGroupDistribution(AxialSurfaceDistribution fixedProfile, 
                                       AxialSurfaceDistribution templateProfile,
                                       Matrix transform2D) {
    // Set the flipped flag
    flipped.putAll(fixedProfile.flipped);
    // Fixed entries go in first, so on a shared key the template's value wins; with reverseZ set,
    // every template value is stored negated.
    if (!templateProfile.reverseZ) 
      flipped.putAll(templateProfile.flipped);
    else {
      Iterator iter = templateProfile.flipped.keySet().iterator();
      while (iter.hasNext()) {
        Object tmp = iter.next();
        boolean curValue = ((Boolean) templateProfile.flipped.get(tmp)).booleanValue();
        flipped.put(tmp, Boolean.valueOf(!curValue));
      }
    }

    // Compute correspondences between profile points
    Point2d[] fixedProfilePts = fixedProfile.getProfilePoints();
    Point2d[] templateProfilePts = templateProfile.getProfilePoints();
    Point2d[] templateProfilePtsXForm = ProfileAlign.transform2D(transform2D, 
                                                            templateProfilePts);
    // Everything below reads each key as an index into fixedProfilePts and each value as an index
    // into the template point arrays.
    Hashtable correspondences_ProfileToTemplate = 
      ProfileAlign.computeCorrespondences(templateProfilePtsXForm, fixedProfilePts);

    // Determine minimum matched index and maximum matched index
    int minMatchedIdx = Integer.MAX_VALUE, maxMatchedIdx = Integer.MIN_VALUE;

    // Create array of corresponding indices for templateProfile
    System.out.println(fixedProfile+",fixed, length = "+fixedProfilePts.length+
                       templateProfile+",template, length = "+templateProfilePts.length);
    // Inverse lookup from template index to fixed index; -1 marks a template point with no
    // partner, and if two fixed points name the same template index the one enumerated last is
    // kept.
    int[] valueToKeyMap = new int[templateProfilePts.length];
    for (int i = 0; i < valueToKeyMap.length; i++) valueToKeyMap[i] = -1;

    // Fill in array of corresponding indices for templateProfile
    Enumeration keyEnum = correspondences_ProfileToTemplate.keys();
    while (keyEnum.hasMoreElements()) {
      Integer keyIdx = (Integer) keyEnum.nextElement();
      Integer valueIdx = (Integer) correspondences_ProfileToTemplate.get(keyIdx);
      valueToKeyMap[valueIdx.intValue()] = keyIdx.intValue();
      System.out.println(fixedProfile+"(fixed) <---> "+templateProfile+
                         "(template) match is  "+keyIdx+"<--->"+valueIdx);
      // Track the lowest and highest paired fixed index; with no pairs they stay at
      // Integer.MAX_VALUE and Integer.MIN_VALUE and are only printed.
      if (keyIdx.intValue() < minMatchedIdx) 
        minMatchedIdx = keyIdx.intValue();
      if (keyIdx.intValue() > maxMatchedIdx) 
        maxMatchedIdx = keyIdx.intValue();
    }
    
    // Link up the unmatched indices for templateProfile into curves
    ArrayList templateUnmatchedCurveSegments = new ArrayList();
    ArrayList unmatchedCurveIndices = null;
    int startIndex = -1, endIndex = -1;
    // Groups unpaired template indices into runs that end at the next paired index. Runs never
    // wrap from the last index to 0: for 8 points with indices 2, 3 and 6 paired, the runs are
    // [0,1], [4,5] and [7].
    for (int i = 0; i < templateProfilePtsXForm.length; i++) {
      // containsValue scans the whole table, so this loop is quadratic in the number of points.
      if (!correspondences_ProfileToTemplate.containsValue(new Integer(i))) {
        if (unmatchedCurveIndices == null) 
          unmatchedCurveIndices = new ArrayList();
        unmatchedCurveIndices.add(new Integer(i));
      } else if (unmatchedCurveIndices != null) {
        templateUnmatchedCurveSegments.add(unmatchedCurveIndices);
        unmatchedCurveIndices = null;
      }
    }
    // Close a run that reaches the last index, since no paired index follows to close it.
    if (unmatchedCurveIndices != null) {
      templateUnmatchedCurveSegments.add(unmatchedCurveIndices);
      unmatchedCurveIndices = null;
    }

    // Link up the unmatched indices for fixedProfile into curves
    unmatchedCurveIndices = null;
    ArrayList fixedUnmatchedCurveSegments = new ArrayList();
    // Same grouping for the fixed profile, where paired means present as a key.
    for (int i = 0; i < fixedProfilePts.length; i++) {
      if (!correspondences_ProfileToTemplate.containsKey(new Integer(i))) {
        if (unmatchedCurveIndices == null) 
          unmatchedCurveIndices = new ArrayList();
        unmatchedCurveIndices.add(new Integer(i));
      } else if (unmatchedCurveIndices != null) {
        fixedUnmatchedCurveSegments.add(unmatchedCurveIndices);
        unmatchedCurveIndices = null;
      }
    }
    // Last curve segment
    if (unmatchedCurveIndices != null) {
      fixedUnmatchedCurveSegments.add(unmatchedCurveIndices);
      unmatchedCurveIndices = null;
    }

    // Determine longest and second longest unmatched curve segments
    ArrayList longUnmatchedSegment = new ArrayList(), 
              shortUnmatchedSegment = new ArrayList(); 
    boolean longSegmentIsFixed = false, shortSegmentIsFixed = false;
    // Pass 0 scans fixed runs and pass 1 template runs; both tests below are strict, so on equal
    // lengths the run seen first keeps its place.
    for (int curvenum = 0; curvenum < 2; curvenum++) {
      int numCurveSegments = ((curvenum == 0) ? fixedUnmatchedCurveSegments.size() : 
                                                templateUnmatchedCurveSegments.size());
      for (int i = 0; i < numCurveSegments; i++) {
        if (curvenum == 0) 
          unmatchedCurveIndices = (ArrayList) fixedUnmatchedCurveSegments.get(i);
        else
          unmatchedCurveIndices = (ArrayList) templateUnmatchedCurveSegments.get(i);
        startIndex = ((Integer) unmatchedCurveIndices.get(0)).intValue();
        endIndex = ((Integer) unmatchedCurveIndices.get(unmatchedCurveIndices.size()-1)).intValue();
        // Run indices are consecutive and ascending, so this equals the run's size.
        int unmatchedCurveLength = Math.abs(endIndex-startIndex+1);
        // Example: fixed runs of 5 and 3 and a template run of 4. The 5 becomes long, the 3
        // becomes short, then the 4 is not longer than 5 but is longer than 3, so it replaces the
        // short run.
        if (unmatchedCurveLength > longUnmatchedSegment.size() && 
            unmatchedCurveLength > MAX_SKIPPED_INDICES) {
          // Demote the previous long run to short only when it is strictly longer than the current
          // short run.
          if (longUnmatchedSegment.size() > shortUnmatchedSegment.size()) {
            shortUnmatchedSegment = longUnmatchedSegment;
            shortSegmentIsFixed = longSegmentIsFixed;
          }
          longUnmatchedSegment = unmatchedCurveIndices;
          longSegmentIsFixed = (curvenum == 0) ? true : false;
        } else if (unmatchedCurveLength > shortUnmatchedSegment.size() && 
                   unmatchedCurveLength > MAX_SKIPPED_INDICES) {
          shortUnmatchedSegment = unmatchedCurveIndices;
          shortSegmentIsFixed = (curvenum == 0) ? true : false;
        }
        if (curvenum == 0) System.out.print("Fixed "); else System.out.print("Template ");
        System.out.println("unmatched curve with index range = ("+startIndex+"-"+endIndex+")");
      }
    }

    // Print longest segment information
    String longSegmentName = (longSegmentIsFixed ? "fixed" : "template");
    String shortSegmentName = (shortSegmentIsFixed ? "fixed" : "template");
    if (longUnmatchedSegment.size() > 0) {
      startIndex = ((Integer) longUnmatchedSegment.get(0)).intValue();
      endIndex = ((Integer) longUnmatchedSegment.get(longUnmatchedSegment.size()-1)).intValue();
      System.out.println("New curve consists of unmatched curve segment from "+longSegmentName+
                         " index range = ("+startIndex+"-"+endIndex+")");
    }

    //  Print matched segment information
    System.out.println("New curve consists of matched curve segment from fixed index range = ("+
                       minMatchedIdx+"-"+maxMatchedIdx+")");

    // Print shortest segment information
    if (shortUnmatchedSegment.size() > 0) {
      startIndex = ((Integer) shortUnmatchedSegment.get(0)).intValue();
      endIndex = ((Integer) shortUnmatchedSegment.get(shortUnmatchedSegment.size()-1)).intValue();
      System.out.println("New curve consists of unmatched curve segment from "+shortSegmentName+
                         " index range = ("+startIndex+"-"+endIndex+")");
    }
    
    // Compute new curve length
    int newCurveLength = longUnmatchedSegment.size() + correspondences_ProfileToTemplate.size() + 
                         shortUnmatchedSegment.size();
    // Each point takes an x row and a y row, plus three extra parameters: 10 points give a 23x23
    // matrix.
    Matrix newMeanMatrix = new Matrix((newCurveLength << 1)+3, (newCurveLength << 1)+3); 
    Matrix newCovarianceMatrix = new Matrix((newCurveLength << 1)+3, 
                                            (newCurveLength << 1)+3); 
    System.out.println("New curve has length = "+newCurveLength);

    // Allocate stuff for new curve
    boolean[] newCurveIdxIsFixed = new boolean[newCurveLength];
    int[] newCurveIndices = new int[newCurveLength];
    Point2d[] newProfile = new Point2d[newCurveLength];
    // Next free slot, shared by newCurveIndices, newCurveIdxIsFixed and newProfile.
    int curveIdx = 0;

    // Add the longest unmatched curve segment to the new curve
    if (longUnmatchedSegment.size() > 0) {
      startIndex = ((Integer) longUnmatchedSegment.get(0)).intValue();
      endIndex = ((Integer) longUnmatchedSegment.get(longUnmatchedSegment.size()-1)).intValue();
    } else {
      // With no long run, start 0 and end -1 select the forward branch with an empty first loop.
      // longSegmentIsFixed then stays false, so the paired points are walked in template order.
      startIndex = 0; endIndex = -1;
    }
    // If the long run does not start at index 0, the curve is walked backward: the long run from
    // its end, then the matched points below it down to 0 and on from the last index down to just
    // past the run, then the short run reversed. Otherwise
    // the same pieces are walked forward. Both directions keep the pieces joined end to end along
    // the long run's profile.
    if (startIndex != 0) {
      // Each unpaired point is copied as is; a template point is taken in its transformed form so
      // it sits in the fixed profile's frame.
      for (int i = endIndex; i >= startIndex; i--) {
        newCurveIndices[curveIdx] = i;
        newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
        longSegmentName = (newCurveIdxIsFixed[curveIdx-1] ? "fixed" : "template");
        System.out.println("newCurve["+(curveIdx-1)+"] = "+longSegmentName+"["+i+"]");
        // Save transformed template point if longest segment is the template
        newProfile[curveIdx-1] = (newCurveIdxIsFixed[curveIdx-1] ? 
                                  new Point2d(fixedProfilePts[i]) : 
                                  new Point2d(templateProfilePtsXForm[i]));
      }

      // Add all matched points
      int curveLength = (longSegmentIsFixed ? fixedProfilePts.length : 
                         templateProfilePtsXForm.length);
      // Example: 10 points and a long run of 4..6. k goes from 3 down to -3, and adding 10 modulo
      // 10 gives i = 3, 2, 1, 0, 9, 8, 7, every index outside the run once.
      for (int k = (startIndex-1); k > (endIndex-curveLength); k--) {
        int i = (k + curveLength) % curveLength;
        Integer ptIdx = null;
        // The index is tested in the long run's profile. A paired point becomes the midpoint of
        // the fixed point and its transformed template partner, and unpaired indices are skipped.
        if (longSegmentIsFixed && correspondences_ProfileToTemplate.containsKey(new Integer(i))) {
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
          Integer templateIdx = (Integer) correspondences_ProfileToTemplate.get(new Integer(i)); 
          System.out.println("newCurve["+(curveIdx-1)+"] = 0.5*(fixed["+i+
                             "]+template["+templateIdx+"])");

          // Construct average of fixed and template points
          Point2d p1 = fixedProfilePts[i], 
                  p2 = templateProfilePtsXForm[templateIdx.intValue()], p3 = new Point2d(); 
          p3.x = 0.5*(p1.x+p2.x); p3.y = 0.5*(p1.y+p2.y);
          newProfile[curveIdx-1] = p3;
        } else if (!longSegmentIsFixed && correspondences_ProfileToTemplate.containsValue(new Integer(i))) {
          // The template side uses valueToKeyMap to reach its fixed partner.
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
          System.out.println("newCurve["+(curveIdx-1)+"] = 0.5*(fixed["+valueToKeyMap[i]+
                             "]+template["+i+"])");

          // Construct average of fixed and template points
          Point2d p1 = fixedProfilePts[valueToKeyMap[i]], 
                  p2 = templateProfilePtsXForm[i], p3 = new Point2d(); 
          p3.x = 0.5*(p1.x+p2.x); p3.y = 0.5*(p1.y+p2.y);
          newProfile[curveIdx-1] = p3;
        }
      }

      // Finally add the shortest unmatched segment to the new curve 
      if (shortUnmatchedSegment.size() > 0) {
        startIndex = ((Integer) shortUnmatchedSegment.get(0)).intValue();
        endIndex = ((Integer) shortUnmatchedSegment.get(shortUnmatchedSegment.size()-1)).intValue();
        for (int i = endIndex; i >= startIndex; i--) {
          // Stops writing once every slot sized by newCurveLength is filled.
          if (curveIdx >= newCurveIndices.length) break;
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = shortSegmentIsFixed;
          longSegmentName = ((newCurveIdxIsFixed[curveIdx-1] == true) ? 
                             "fixed" : "template");
          System.out.println("newCurve["+(curveIdx-1)+"] = "+longSegmentName+"["+i+"]");
          // Save transformed template point if shortest segment is the template
          newProfile[curveIdx-1] = (newCurveIdxIsFixed[curveIdx-1] == true ? 
                                    new Point2d(fixedProfilePts[i]) : 
                                    new Point2d(templateProfilePtsXForm[i]));
        }
      }
    }
    // Start index is zero
    else {
      for (int i = startIndex; i <= endIndex; i++) {
        newCurveIndices[curveIdx] = i;
        newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
        longSegmentName = (newCurveIdxIsFixed[curveIdx-1] ? "fixed" : "template");
        System.out.println("newCurve["+(curveIdx-1)+"] = "+longSegmentName+"["+i+"]");
        // Save transformed template point if longest segment is the template
        newProfile[curveIdx-1] = ((newCurveIdxIsFixed[curveIdx-1] == true) ? 
                                  new Point2d(fixedProfilePts[i]) : 
                                  new Point2d(templateProfilePtsXForm[i]));
      }

      // Add all matched points
      int curveLength = (longSegmentIsFixed == true ? fixedProfilePts.length : 
                         templateProfilePtsXForm.length);
      // Since the long run starts at 0, this walks every remaining index of the long run's profile
      // in ascending order.
      for (int i = (endIndex+1); i < curveLength; i++) {
        Integer ptIdx = null;
        if (longSegmentIsFixed && correspondences_ProfileToTemplate.containsKey(new Integer(i))) {
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
          Integer templateIdx = (Integer) correspondences_ProfileToTemplate.get(new Integer(i)); 
          System.out.println("newCurve["+(curveIdx-1)+"] = 0.5*(fixed["+i+
                             "]+template["+templateIdx+"])");

          // Construct average of fixed and template points
          Point2d p1 = fixedProfilePts[i],
                  p2 = templateProfilePtsXForm[templateIdx.intValue()], p3 = new Point2d(); 
          p3.x = 0.5*(p1.x+p2.x); p3.y = 0.5*(p1.y+p2.y);
          newProfile[curveIdx-1] = p3;
        } else if (!longSegmentIsFixed && correspondences_ProfileToTemplate.containsValue(new Integer(i))) {
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = longSegmentIsFixed; 
          System.out.println("newCurve["+(curveIdx-1)+"] = 0.5*(fixed["+
                             valueToKeyMap[i]+ "]+template["+i+"])");

          // Construct average of fixed and template points
          Point2d p1 = fixedProfilePts[valueToKeyMap[i]],
                  p2 = templateProfilePtsXForm[i], p3 = new Point2d(); 
          p3.x = 0.5*(p1.x+p2.x); p3.y = 0.5*(p1.y+p2.y);
          newProfile[curveIdx-1] = p3;
        }
      }

      // Finally add the shortest unmatched segment to the new curve 
      if (shortUnmatchedSegment.size() > 0) {
        startIndex = ((Integer) shortUnmatchedSegment.get(0)).intValue();
        endIndex = ((Integer) shortUnmatchedSegment.get(shortUnmatchedSegment.size()-1)).intValue();
        for (int i = startIndex; i <= endIndex; i++) {
          if (curveIdx >= newCurveIndices.length) break;
          newCurveIndices[curveIdx] = i;
          newCurveIdxIsFixed[curveIdx++] = shortSegmentIsFixed;
          longSegmentName = ((newCurveIdxIsFixed[curveIdx-1] == true) ? 
                             "fixed" : "template");
          System.out.println("newCurve["+(curveIdx-1)+"] = "+longSegmentName+"["+i+"]");
          // Save transformed template point if shortest segment is the template
          newProfile[curveIdx-1] = ((newCurveIdxIsFixed[curveIdx-1] == true) ? 
                                    new Point2d(fixedProfilePts[i]) : 
                                    new Point2d(templateProfilePtsXForm[i]));
        }
      }
    }

    // Compute the covariance matrices of each point in the new curve
    constructCovarianceMatrices(newCurveIndices, newCurveIdxIsFixed, 
                                fixedProfile, templateProfile);

    // Mean is a column vector with x at row 2i and y at row 2i+1, followed by the three extra
    // parameters.
    newMeanMatrix = new Matrix((newCurveLength << 1) + 3, 1);
    // Every coordinate gets variance 1 and no cross terms; nothing in the shown code sets
    // per-point covariances.
    newCovarianceMatrix = Matrix.Identity((newCurveLength << 1) + 3);

    for (int i = 0; i < newCurveLength; i++) {
      newMeanMatrix.data[i << 1][0] = newProfile[i].x;
      newMeanMatrix.data[(i << 1) + 1][0] = newProfile[i].y;
      System.out.println("newCurve["+i+"] = "+newProfile[i]);
    }
    
    // Set the extra parameters for the curve
    Matrix fixedMean = fixedProfile.surfaceDistribution.getMean().convertParameterVectorToMatrix();
    Matrix templateMean = templateProfile.surfaceDistribution.getMean().convertParameterVectorToMatrix();
    // Both source means are read only through their last three rows, so each must end with the
    // same three extra parameters.
    int fixedDim = fixedMean.getRows();
    int templateDim = templateMean.getRows();
    // Each extra parameter is the plain average of the matching parameter in the two source means.
    newMeanMatrix.data[(newCurveLength << 1)+0][0] = 
      0.5*(fixedMean.data[fixedDim-3][0]+templateMean.data[templateDim-3][0]);
    newMeanMatrix.data[(newCurveLength << 1)+1][0] = 
      0.5*(fixedMean.data[fixedDim-2][0]+templateMean.data[templateDim-2][0]);
    newMeanMatrix.data[(newCurveLength << 1)+2][0] = 
      0.5*(fixedMean.data[fixedDim-1][0]+templateMean.data[templateDim-1][0]);

    // Create new group surface distribution
    surfaceDistribution = new GaussianDistribution(newMeanMatrix.getRows());
    // N is the point count of the merged curve, half of the mean length minus the three extras.
    N = newProfile.length;
    surfaceDistribution.setMean(new MatrixParameters(newMeanMatrix));  
    surfaceDistribution.setCovariance(newCovarianceMatrix);

    // Build a block-diagonal transform from the rotation part of transform2D
    int numMatches = correspondences_ProfileToTemplate.size();
    System.out.println("transform2D = ["+transform2D+"]"); 
    // Only the upper-left 2x2 of transform2D is copied, so any translation or other terms in it
    // play no part here.
    Matrix rotation2D = new Matrix(2, 2); 
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        rotation2D.data[i][j] = transform2D.data[i][j];
      }
    }
    System.out.println("rotation2D = ["+rotation2D+"]"); 
    // One 2x2 block per matched pair, then ones for the three extra parameters: 2 matches give a
    // 7x7 matrix with blocks at rows 0-1 and 2-3 and ones at 4, 5 and 6.
    Matrix similarityTransform = new Matrix((numMatches << 1)+3, (numMatches << 1)+3);
    for (int m = 0; m < numMatches; m++) {
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 2; j++) {
          similarityTransform.data[(m << 1)+i][(m << 1)+j] = rotation2D.data[i][j]; 
        }
      }
    }
    similarityTransform.data[numMatches << 1][numMatches << 1] = 1;
    similarityTransform.data[(numMatches << 1)+1][(numMatches << 1)+1] = 1;
    similarityTransform.data[(numMatches << 1)+2][(numMatches << 1)+2] = 1;
    
    // Optionally display the new profile curve
    boolean showProfile = false;
    // Display is switched off by this local flag. When it is on, a Fit2DApplet is created once
    // into poly2d, cleared, and given the merged points as one curve.
    if (showProfile) {
      if (poly2d == null)
        poly2d = new Fit2DApplet();
      poly2d.clear();
      Curve2D newcurve = new Curve2D();
      newcurve.setPoints(newProfile);
      newcurve.setCurve(true);
      poly2d.addCurve2D("Profile Curve "+fixedProfile+"(fixed) <--> "+templateProfile+"(template)", newcurve);
    }
  }


  /**
   * Returns a six-element Matrix array whose entries are all null; none of the arguments is read.
   */
  public Matrix[] constructCovarianceMatrices(int[] newCurveIndices, boolean[] newCurveIdxIsFixed, 
                                              AxialSurfaceDistribution fixedProfile, 
                                              AxialSurfaceDistribution templateProfile) {
    Matrix[] covarianceMatrices = new Matrix[6];
    for (int i = 0; i < covarianceMatrices.length; i++) {
      covarianceMatrices[i] = null;
    }

    return covarianceMatrices;
  }

}
