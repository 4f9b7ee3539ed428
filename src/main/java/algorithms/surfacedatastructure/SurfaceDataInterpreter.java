/*
 * Converts raw scan matrices into 3-D point clouds, and also provides a latitude/longitude
 * converter and a Swing parameter dialog. Scan rows are read by column: column 2 is range, column
 * 6 is a rotation angle in radians, column 8 is a timeout flag and column 4 is amplitude.
 * isValidMeasurement, or the same test written inline, filters rows, and phi is interpolated from
 * the row index over a fixed span of degrees. interpretScanData tries theta offsets by binning the
 * first and last phi bands of the sweep into x-y grids and scoring them with computeAverageError,
 * then projects the rows with the best offset. interpretScanDataOld instead corrects zeroAngle
 * with estimateScanIncline, which matches a window near the start of the scan against one near the
 * end using crossCorrelation.
 */
package algorithms.surfacedatastructure;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Vector3d;

import math.Matrix;

/**
 * Has no fields, so nothing is shared between calls; each method works only from its arguments.
 */
public class SurfaceDataInterpreter {
	

    /**
     * For each matrix, the while loop tries one thetaGuess per iteration and keeps the guess with
     * the lowest grid score as bestTheta. A final pass then converts every valid row to x, y, z
     * using bestTheta.
     */
    public static Matrix[] interpretScanData(Matrix[] matrices, String[] identifiers) {

        System.out.println("Showing the data as Point Cloud");

        // A value of 1 uses every row; the row loops step by it and the matrix sizes divide by it.
        int subsample = 1;
        // Holds a single slot that each input matrix overwrites, so only the last matrix's cloud
        // is returned.
        Matrix[] particlePoints = new Matrix[1];
        double initial_angle = 0;
        double delta_angle = 0;
        double initial_angle1 = 0;
        double delta_angle1 = 0;
        Vector3d sphereVec = new Vector3d();

        double angle = 0;
        double angleAvg = 0;
        double numAngles = 0;
        double totalsamples=-1;

        // Width in degrees of the phi band at each end of the sweep that is treated as the region
        // where the scan overlaps itself.
        double angleoverlap_deg = 10.;
        int r_nbins;
        int phi_nbins;
        double r_binstep;
        double theta_binstep;
        double numsamples;
        double r;
        double theta;
        double phi;

        double r_calib;
        double theta_calib;

        double avgError;
        double MinError;
        int MAX_ITER;
        int iteration;
        double angleStart;
        double angleEnd;
        double angleStep;
        double prevError;
        double thetaGuess;
        double bestTheta;

        double newY;
        double newX;
        double oldX;
        double oldY;
        double prev_theta;
        double prev_phi;

        boolean[] overlapIndices = null;

        for (int i = 0; i < matrices.length; i++) {

            double phi_calib = 0.;//degrees added to the scanned phi range

            // Sized for every row but filled compactly; trimRows later cuts it to the number of
            // valid rows.
            Matrix particlePointSet = new Matrix(matrices[i].getRows()/subsample, 3);
            double pct = 0.0001;
            r_calib =5.0;
            theta_calib =  0.1;

            // Kept as a double so j/totalsamples below is floating-point division, which gives the
            // fraction of the sweep in [0, 1).
            totalsamples = matrices[i].getRows();
            numsamples = (matrices[i].getRows()/subsample);
            // One flag per row, recreated for each matrix.
            overlapIndices = new boolean[matrices[i].getRows()];

            iteration = 0;
            MAX_ITER = 0;
            // Starting at MAX_VALUE lets the first finite score become the best.
            avgError = Double.MAX_VALUE;
            MinError = Double.MAX_VALUE;
            prevError = Double.MAX_VALUE;
            angleStart = 0;
            angleEnd = Math.PI / 2.0;
            angleStep = Math.abs(angleStart - angleEnd) / (double)(MAX_ITER - 1);
            bestTheta = 0;
            thetaGuess = angleStart;
            // Also the side length of the square x-y grids. Points are centred at cell 350 with
            // one cell per unit of range, so r = 100 at theta = 0 lands at x 450, y 350.
            r_nbins = 700;
            phi_nbins = 180;
            // 2π/180 gives 2 degrees per phi bin.
            theta_binstep = (2.0*Math.PI)/(double)phi_nbins; //binsize is in radians
            r_binstep = (2.0*Math.PI)/(double)r_nbins;
            // Allocated once per matrix and cleared at the start of every search iteration.
            int[][] surfaceA_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceB_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceA_x_y_bins = new int[r_nbins][r_nbins];
            int[][] surfaceB_x_y_bins = new int[r_nbins][r_nbins];
            newY=0;
            newX=0;
            oldX=0;
            oldY=0;

            // Only values above 2π are reduced; a negative offset is left as it is.
            double zeroAngle = -0.16981581911296179; //radians, theta offset relative to scan angle 0
            prev_theta = Double.MAX_VALUE;
            prev_phi = Double.MAX_VALUE;
            if (zeroAngle > 2.*Math.PI) {
                zeroAngle -= 2.*Math.PI;
            }

            while(iteration < MAX_ITER){

                // Clearing both grid pairs ensures each guess is scored only on its own points.
                for (int j = 0; j < r_nbins; j++){
                    for  (int k = 0; k < phi_nbins; k++){
                        surfaceA_r_phi_bins[j][k] = 0;
                        surfaceB_r_phi_bins[j][k] = 0;
                    }
                }

                for (int j = 0; j < r_nbins; j++){
                    for  (int k = 0; k < r_nbins; k++){
                        surfaceA_x_y_bins[j][k] = 0;
                        surfaceB_x_y_bins[j][k] = 0;
                    }
                }

                for (int j = 0; j < numsamples; j += subsample){

                    //Both surface A and B are populated in the overlapping region of the 2 scans.
                    overlapIndices[j] = false;

                    r = matrices[i].data[j][2];//linear distance_mm

                    //zeroAngle equals the theta that corresponds to the top of the scan
                    theta = thetaGuess + zeroAngle - 1.0 * (matrices[i].data[j][6] - 2.*Math.PI*Math.floor(matrices[i].data[j][6]/(2.*Math.PI)));

                    // Column 6 is reduced to [0, 2π) with floor, then subtracted from guess plus
                    // zeroAngle, so theta can drop below zero. One added 2π lifts it back: guess
                    // 0, zeroAngle −0.17 and angle 1.0 give −1.17, which becomes 5.11.
                    if (theta < 0.) {
                        theta += 2.*Math.PI;
                    }

                    // These are reset on every row. Phi then runs 190 degrees upward from −π/2 by
                    // row fraction: with 1000 rows, row 500 gives −π/2 + 95°, about 0.087 rad.
                    r_calib = 2.;
                    phi_calib = 0.;

                    //phi is not stored in the data, so interpolate it from the sample index
                    phi = -(Math.PI/2.) + (((190 + phi_calib)*Math.PI/180.) * (j/totalsamples));

                    //convert from spherical to cartesian coordinate system (using mirror symmetry for x,y)
                    double ct = Math.cos(theta);
                    double st = Math.sin(theta);
                    double cp = Math.cos(phi);
                    double sp = Math.sin(phi);

                    //track sign changes of x between consecutive samples
                    oldX = newX;
                    oldY = newY;
                    // newX is cos(theta) without r, so only its sign matters for the crossing test
                    // below.
                    newY = -r*st;
                    newX = ct;
                    // A sign change of cos(theta) between consecutive rows means theta crossed π/2
                    // or 3π/2. The first crossing records its phi, and a later crossing more than
                    // 0.6 rad of phi away clears that record.
                    if (oldX*newX < 0.){

                        if (prev_phi != Double.MAX_VALUE){

                            if (Math.abs(phi - prev_phi) > 0.6){
                                if (zeroAngle > 2.*Math.PI) {
                                    zeroAngle -= 2.*Math.PI;
                                }
                                prev_phi = Double.MAX_VALUE;
                            }
                        }else{
                            prev_phi = phi;
                        }
                        prev_theta = theta;
                    }

                    // Invalid rows are still flagged false above but add nothing to either grid.
                    if (isValidMeasurement(r, matrices[i].data[j][8],matrices[i].data[j][4])) {

                        // Both bounds are converted from degrees to radians and compared directly
                        // with phi.
                        if ((phi < (angleoverlap_deg*Math.PI/180.))
                            || (phi > (((190-angleoverlap_deg)*Math.PI/180.)))) {
                            overlapIndices[j] = true; //these will need a second pass analytical comparison
                        }

                        // Pixel coordinates are y = 350 − r·sinθ and x = 350 + r·cosθ, truncated
                        // to int and clamped into [0, 699] so that long ranges pile up on the grid
                        // edge.
                        int image_y = (int)(0.5*(double)r_nbins - r*st);
                        int image_x = (int)(0.5*(double)r_nbins + r*ct);
                        if (image_x < 0) {
                            image_x = 0;
                        } else if (image_x >= r_nbins) {
                            image_x = r_nbins - 1;
                        }
                        if (image_y < 0) {
                            image_y = 0;
                        } else if (image_y >= r_nbins) {
                            image_y = r_nbins - 1;
                        }
                        // Surface A receives rows in the first angleoverlap_deg of the sweep, that
                        // is, phi below −π/2 + 10°.
                        if (phi < -(Math.PI/2.) + (angleoverlap_deg*Math.PI/180.)) {
                            surfaceA_x_y_bins[image_y][image_x]++;
                        }
                        // Surface B receives rows more than π past the start, i.e. the last 10 of
                        // the 190 degrees. For example, 185° into the sweep gives |phi + π/2| =
                        // 185°, which is past 180°. Here x is also scaled by cos(phi).
                        if (Math.abs(phi - (-(Math.PI/2.))) > Math.PI) {
                            //recompute in case the values are overwritten
                            st = Math.sin(theta);
                            ct = Math.cos(theta);
                            cp = Math.cos(phi);
                            image_y = (int)(0.5*(double)r_nbins - r*st);
                            image_x = (int)(0.5*(double)r_nbins + r*ct*cp);
                            if (image_x < 0) {
                                image_x = 0;
                            } else if (image_x >= r_nbins) {
                                image_x = r_nbins - 1;
                            }
                            if (image_y < 0) {
                                image_y = 0;
                            } else if (image_y >= r_nbins) {
                                image_y = r_nbins - 1;
                            }
                            surfaceB_x_y_bins[image_y][image_x]++;
                        }

                    }
                }

                particlePoints[0] = particlePointSet;

                // Lower scores mean the two end bands cover more of the same cells.
                avgError = computeAverageError(surfaceA_x_y_bins, surfaceB_x_y_bins);
                try{
                    // Writes one text grid per iteration to the working directory, with "1" where
                    // either surface hit a cell. An I/O exception is printed and the search
                    // continues.
                    FileOutputStream fos1 = new FileOutputStream("imageAB_" + iteration + ".data");

                    for (int rn = 0; rn < surfaceA_x_y_bins.length; rn++) {
                        for (int cn = 0; cn < surfaceA_x_y_bins[i].length; cn++) {
                            boolean boolVal = (surfaceA_x_y_bins[rn][cn] != 0) || (surfaceB_x_y_bins[rn][cn] != 0);
                            if (boolVal){
                                fos1.write(new String("1 ").getBytes());
                            }else {
                                fos1.write(new String("0 ").getBytes());
                            }
                        }
                        fos1.write(new String("\n").getBytes());
                    }
                    fos1.close();

                }catch(Exception e){
                    e.printStackTrace();
                }

                System.out.println("Iteration = " + iteration + " Angle = " + thetaGuess + " Error = " + avgError);

                // Strict less-than keeps the earliest guess when two guesses tie.
                if(avgError < MinError) {
                    MinError = avgError;
                    bestTheta = thetaGuess;
                    System.out.println("Lower error found : Error = " + MinError + " new best angle = " + bestTheta);
                }
                thetaGuess += (angleStep);

                iteration++;
            }

            //at the end, compute the best alignment point set and populate particlePointSet
            particlePointSet = new Matrix(matrices[i].getRows()/subsample, 3); // re-initialize

            // Counts the valid rows and serves as the compact write index into particlePointSet.
            int samplenum = 0;
            for (int j = 0; j < numsamples; j += subsample) {

                overlapIndices[j] = false;

                r = matrices[i].data[j][2];

                //zeroAngle equals the theta that corresponds to the top of the scan
                theta = bestTheta + zeroAngle - 1.0 * (matrices[i].data[j][6] - 2.*Math.PI*Math.floor(matrices[i].data[j][6]/(2.*Math.PI)));

                if (theta < 0.) {
                    theta += 2.*Math.PI;
                }

                // With r_calib at 0 the formulas below reduce to plain spherical coordinates. In
                // this pass phi spans 187 degrees instead of 190.
                r_calib = 0.;
                phi_calib = 0.;

                phi = -(Math.PI/2.) + (((187. + phi_calib)*Math.PI/180.) * (j/totalsamples));

                //convert from spherical to cartesian coordinate system (using mirror symmetry for x)
                double ct = Math.cos(theta);
                double st = Math.sin(theta);
                double cp = Math.cos(phi);
                double sp = Math.sin(phi);

                if (isValidMeasurement(r, matrices[i].data[j][8],matrices[i].data[j][4])) {

                    if ((phi < (angleoverlap_deg*Math.PI/180.))
                        || (phi > (((187.-angleoverlap_deg)*Math.PI/180.)))) {
                        overlapIndices[j] = true; //these will need a second pass analytical comparison
                    }

                    if (phi < -(Math.PI/2.) + (angleoverlap_deg*Math.PI/180.)) {

                    } else if (Math.abs(phi - (-(Math.PI/2.))) > Math.PI) {
                        //recompute in case the values are overwritten
                        st = Math.sin(theta);
                        ct = Math.cos(theta);
                        sp = Math.sin(phi);
                        cp = Math.cos(phi);
                    }
                    // Coordinates are x = r·cosθ·cosφ, y = −r·sinθ, z = −r·cosθ·sinφ, plus an
                    // offset of r_calib along phi. For example, r = 100, θ = 0, φ = 0 gives (100,
                    // 0, 0).
                    particlePointSet.data[samplenum][2] = -(r_calib*sp) - (r-r_calib)*ct*sp;
                    particlePointSet.data[samplenum][1] = -(r-r_calib)*st;
                    particlePointSet.data[samplenum][0] = r_calib*cp + (r-r_calib)*ct*cp;

                    samplenum++;

                }//END if isValidMeasurement
            }

            // Drops the unused tail rows past samplenum.
            particlePoints[0] = trimRows(particlePointSet, samplenum);

        }

        // With an empty input array, particlePoints[0] is still null here, so this call throws a
        // NullPointerException.
        System.out.println("Read " + particlePoints[0].getRows() + " points.");

        return particlePoints;
    }
	
	/**
	 * Uses one incline estimate, taken from the first matrix, for every matrix. Phi starts at −π
	 * and spans 190 degrees, and each valid row yields at most one point depending on which half
	 * of the circle theta is in.
	 */
	public static Matrix[] interpretScanDataOld(Matrix[] matrices, String[] identifiers) {
		
		Matrix[] particlePoints = new Matrix[1];
		double initial_angle = 0;
		double delta_angle = 0;
		double initial_angle1 = 0;
		double delta_angle1 = 0;
		Vector3d sphereVec = new Vector3d();

		int subsample = 1;

		double angle = 0;
		double angleAvg = 0;
		double numAngles = 0;
		double totalsamples=-1;

        double angleoverlap_deg = 10.;
        // Reads matrices[0], so an empty array throws an ArrayIndexOutOfBoundsException before the
        // loop starts.
        double incline_angle = estimateScanIncline(
            matrices[0],
            0.,
            angleoverlap_deg);

		
		for(int i = 0; i < matrices.length; i++) {
			
			double phi_calib = 0.;//degrees added to the scanned phi range
			double zeroAngle = -0.16981581911296179; //radians, theta offset relative to scan angle 0
            // Subtracting the negated angle difference returned by estimateScanIncline shifts the
            // offset by that difference.
            zeroAngle -= incline_angle;
			if (zeroAngle > 2.*Math.PI) {
				zeroAngle -= 2.*Math.PI;
			}

			Matrix particlePointSet = new Matrix(matrices[i].getRows()/subsample, 3);
			double pct = 0.0001;
			double r_calib =5.0;
			double theta_calib =  0.1;


			totalsamples = matrices[i].getRows();
			int samplenum = 0;
			for (int j = 0; j < (matrices[i].getRows()/subsample); j += subsample) {
				// Records the angles at row 0 and the step to row 1; column 1 is treated as
				// degrees and column 6 as radians.
				if (j == 0) {
					initial_angle = matrices[i].data[j][1]*Math.PI/180.;
					initial_angle1 = matrices[i].data[j][6];
				}

				if (j == 1) {
					delta_angle = matrices[i].data[j][1]*Math.PI/180.-initial_angle;
					delta_angle1 = matrices[i].data[j][6]-initial_angle1;
				}


				double r = matrices[i].data[j][2];//linear distance_mm

                //zeroAngle equals the theta that corresponds to the top of the scan
				double theta = (zeroAngle - 1.0 * (matrices[i].data[j][6] - 2.*Math.PI*Math.floor(matrices[i].data[j][6]/(2.*Math.PI))));

				if (theta < 0.) {
					theta += 2.*Math.PI;
				}

				r_calib = 2.;
				phi_calib = 0.;

				//phi is not stored in the data, so interpolate it from the sample index
				double phi = -Math.PI + (((190 + phi_calib)*Math.PI/180.) * (j/totalsamples));

				sphereVec.x = Math.cos(theta);
				sphereVec.y = Math.sin(theta);
				sphereVec.z = Math.cos(phi);

				//convert from spherical to cartesian coordinate system (using mirror symmetry for x)
				double ct = Math.cos(theta);
				double st = Math.sin(theta);
				double cp = Math.cos(phi);
				double sp = Math.sin(phi);

				// Prints a sample row when j is a multiple of max(1, rows·pct), and pct grows by
				// 0.03 after each print. With 10000 rows, row 0 prints first, after which the
				// interval becomes 301.
				if((j%Math.max(1, (int) (matrices[i].getRows()*pct))) == 0) {
					System.out.println("point["+j+"] = { r="+r+" phi=" + phi + " theta=" + theta + " }");
					pct += 0.03;
				}

				//use the rotation theta angle to find x,y,z coordinates of sample
				if (r > 6 && r < 655 && matrices[i].data[j][8] == 0 && matrices[i].data[j][4] > 10) {

					//cw top
					if ((theta > Math.PI / 2) && (theta < 3 * Math.PI / 2)) {
						// The inline test above is the same as isValidMeasurement. Theta strictly
						// between π/2 and 3π/2 offsets the range by +r_calib·sinφ.
						particlePointSet.data[samplenum][2] = -(r + r_calib*sp)*ct*sp;
						particlePointSet.data[samplenum][1] = r*st;
						particlePointSet.data[samplenum][0] = -(r + r_calib*sp)*ct*cp;


						samplenum++;
					}
					//ccw mirror
					if ((theta < Math.PI / 2) || (theta > 3 * Math.PI / 2)) {
						// The opposite half uses −r_calib·sinφ. The two tests are disjoint, so
						// theta exactly at π/2 or 3π/2 produces no point.
						particlePointSet.data[samplenum][2] = -(r - r_calib*sp)*ct*sp;
						particlePointSet.data[samplenum][1] = r*st;
						particlePointSet.data[samplenum][0] = -(r - r_calib*sp)*ct*cp;


						samplenum++;
					}



				}
			}

			// Like the newer method, only the last matrix's trimmed set survives in slot 0.
			particlePoints[0] = trimRows(particlePointSet, samplenum);
		}

		System.out.println("Read " + particlePoints[0].getRows() + " points.");

		return particlePoints;
	}

    /**
     * Should read in two dimensional matrices in spherical coordinates - one matrix for r-axis values and the other for angular coordinates.
     * Set r-axis values to 0.5 if there is no associated r
     */
    public static Matrix[] interpretParticleData(Matrix[] matrices, String[] identifiers){

        // Matrices are handled in order. A one-column matrix labelled radius sets r from its first
        // cell and is added to the output itself. Each two-column matrix becomes a point set at
        // the current r, so a radius affects only the matrices after it. Other widths are skipped.
        Matrix[] particlePoints = null;
        ArrayList particlePointsArray = new ArrayList<Matrix>();
        double r = 0.5; // default radius
        for(int i = 0; i < matrices.length; i++){
            System.out.println("identifier[" + i + "]" + identifiers[i]);
            System.out.println("matrix[" + i + "]" + matrices[i]);
            if(matrices[i].getColumns() == 1 && identifiers[i].equals("radius")){
                r = matrices[i].data[0][0];
                particlePointsArray.add(matrices[i]);
            }

            if(matrices[i].getColumns() == 2){
                Matrix particlePointSet = new Matrix(matrices[i].getRows(), 3);
                for(int j = 0; j < matrices[i].getRows(); j++){
                    // Column 0 is latitude in degrees, turned into a polar angle from the +z axis.
                    // For example, lat 0, lon 90 and r 0.5 give about (0, 0.5, 0).
                    double phi =  (90.0-matrices[i].data[j][0]) * Math.PI / 180.0;
                    double theta = matrices[i].data[j][1] * Math.PI / 180.0;
                    double ct = Math.cos(theta);
                    double st = Math.sin(theta);
                    double cp = Math.cos(phi);

                    double sp = Math.sin(phi);

                    particlePointSet.data[j][0] = r * ct * sp;
                    particlePointSet.data[j][1] = r * st * sp;
                    particlePointSet.data[j][2] = r * cp;
                }
                particlePointsArray.add(particlePointSet);
            }
        }
        // Output order follows input order, and any radius matrices are included.
        particlePoints = (Matrix[])particlePointsArray.toArray(new Matrix[0]);

        return particlePoints;

    }


	/**
	 * Estimate the incline angle of the scan by matching the start of the scan against its end.
	 */
	public static double estimateScanIncline(Matrix dataMatrix, double phiCalib, double angleoverlap_deg) {
		
		// With 1900 rows each row covers 0.1°. That gives init_guess 20, correlationLength 60,
		// endSampleIdx 1830, and start indices tried from 20 while index·0.1 < 11.
		int totalsamples = dataMatrix.getRows();
		int stripelength_2pi = 0;
		double theta_deg_per_sample = (190.)/(double)dataMatrix.getRows();

        double guess_angle = 2; //degrees
        int init_guess = (int)(guess_angle / theta_deg_per_sample); //samples
        int correlationLength = (int)(6/theta_deg_per_sample);//samples

		double xcorrMin = Double.MAX_VALUE;
		int xcorrMaxIndex = -1;
		System.out.println("Phase comparisons start at " + guess_angle + " index = "+ init_guess);
		System.out.println("Matching an interval of theta = " + 2 + " degrees");

        double[] rangeVals = new double[totalsamples];

        //interpolate invalid readings from their valid neighbours
        System.out.print("Interpolating scan data .....");
		// prevValidIdx is the latest valid row seen. For an invalid row, nextValidIdx scans
		// forward, ends one past the valid row it finds, and becomes −1 when the scan reaches the
		// end.
		int prevValidIdx = -1;
        int nextValidIdx = 0;
        double r;
        double pct = 0.1;
        for (int i = 0; i < totalsamples; i++) {

            // Prints progress at roughly every tenth of the rows.
            if (i == (int)(totalsamples*pct)) {
                System.out.println("" + pct + " percent complete...");
                pct += 0.1;
            }

            r = dataMatrix.data[i][2];
			if ((r > 6) && (r < 655) && dataMatrix.data[i][8] == 0 && dataMatrix.data[i][4] > 10) {
                rangeVals[i] = dataMatrix.data[i][2];
                prevValidIdx = i;
                continue;
			} else {
                if (i >= nextValidIdx) {
                    nextValidIdx = i+1;
                }
                boolean doneflag = false;
                while (!doneflag && nextValidIdx < totalsamples) {
                    r = dataMatrix.data[nextValidIdx][2];
                    if ((r > 6) && (r < 655) && dataMatrix.data[nextValidIdx][8] == 0 && dataMatrix.data[nextValidIdx][4] > 10) {
                        doneflag = true;
                    }
                    nextValidIdx++;
                }

                if (nextValidIdx == totalsamples) {
                    nextValidIdx = -1;
                }

                // With no valid row before, the next value is copied; with none after, the
                // previous one is copied. Otherwise the two are blended with weights set by
                // distance.
                if (prevValidIdx == -1) {
                    if (nextValidIdx != -1) {
                        rangeVals[i] = rangeVals[nextValidIdx];
                    }
                    continue;
                } else if (nextValidIdx == -1) {
                    rangeVals[i] = rangeVals[prevValidIdx];
                    continue;
                } else {
                    rangeVals[i] = ((i - prevValidIdx)*rangeVals[prevValidIdx] + (nextValidIdx-i)*rangeVals[nextValidIdx])
                        / (nextValidIdx - prevValidIdx);
                    continue;
                }
            }
        }
        System.out.println(" done.");

        double rCalib = 0;

        // Adds 1.7 to every entry from index 1 onward.
        rCalib = 1.7;
        for (int i = 1; i < totalsamples; i++) {
            rangeVals[i] += rCalib;
        }

        //keep only the valid readings, zero the rest
        for (int i = 0; i < totalsamples; i++) {
            // This pass sets every entry again from the raw data, so the window comparison sees
            // valid ranges and zeros only.
            r = dataMatrix.data[i][2];
            if ((r > 6) && (r < 655) && dataMatrix.data[i][8] == 0 && dataMatrix.data[i][4] > 10) {
                rangeVals[i] = dataMatrix.data[i][2]; //distance_mm
            } else {
                rangeVals[i] = 0;
            }
        }

        //find the start index whose window best matches the window near the end of the scan
		int endSampleIdx = (int)(dataMatrix.getRows() - (7/theta_deg_per_sample));
        // A lower crossCorrelation value means a better match, and strict less-than keeps the
        // first minimum. If the loop never runs, xcorrMaxIndex stays −1 and the indexing below
        // throws.
        for (int startSampleIdx = init_guess; (startSampleIdx*theta_deg_per_sample) < angleoverlap_deg + 1; startSampleIdx++) {
			double xcorrVal = crossCorrelation(startSampleIdx, rangeVals, endSampleIdx, rangeVals, correlationLength);
			if (xcorrVal < xcorrMin ) {
				System.out.println("replaced xcorr min " + xcorrMin + " with new min " + xcorrVal + ".");
				xcorrMin = xcorrVal;
				xcorrMaxIndex = startSampleIdx;
			}
		}

        System.out.println("Best match is index " + xcorrMaxIndex + " <--> " + endSampleIdx);

		// The incline is the difference between the wrapped rotation angles of the two matched
		// rows; it is returned negated.
		double incline_angle = (dataMatrix.data[xcorrMaxIndex][6] - 2.*Math.PI*Math.floor(dataMatrix.data[xcorrMaxIndex][6]/(2.*Math.PI)));
		incline_angle -= (dataMatrix.data[endSampleIdx][6] - 2.*Math.PI*Math.floor(dataMatrix.data[endSampleIdx][6]/(2.*Math.PI)));
        System.out.println("Computed angle difference = " + incline_angle);

		//write the matched windows for inspection
		int testlen = correlationLength;
		// Writes the per-row angle differences and the two matched windows (range, phi, theta) to
		// the working directory. Here phi starts at 0 rather than −π/2. Exceptions are printed and
		// the angle is still returned.
		try {
			FileOutputStream fos = new FileOutputStream("angleDiff.data");
			for (int i = 0; (i < correlationLength) && ((endSampleIdx + i) < dataMatrix.getRows()); i ++){
				double theta = (dataMatrix.data[xcorrMaxIndex+i][6] - 2.*Math.PI*Math.floor(dataMatrix.data[xcorrMaxIndex+i][6]/(2.*Math.PI)));
				theta -= (dataMatrix.data[endSampleIdx + i][6] - 2.*Math.PI*Math.floor(dataMatrix.data[endSampleIdx + i][6]/(2.*Math.PI)));
				fos.write(new String(theta + "\n").getBytes());
			}
			fos.close();

			fos = new FileOutputStream("points1.data");
			for (int i = xcorrMaxIndex; i < (xcorrMaxIndex+testlen); i ++){
				double theta = (dataMatrix.data[i][6] - 2.*Math.PI*Math.floor(dataMatrix.data[i][6]/(2.*Math.PI)));
                double phi = (190.0 + phiCalib)*(Math.PI/180.0) * ((double)(i)/totalsamples);
			    fos.write(new String(rangeVals[i] + " " + phi + " " + theta + "\n").getBytes());
            }
			fos.close();

			fos = new FileOutputStream("points2.data");
			for (int i = endSampleIdx; i < (endSampleIdx+testlen); i ++){
                if (i < dataMatrix.getRows()) {
                    double theta = (dataMatrix.data[i][6] - 2.*Math.PI*Math.floor(dataMatrix.data[i][6]/(2.*Math.PI)));
                    double phi = (190.0 + phiCalib)*(Math.PI/180.0) * ((double)(i)/totalsamples);
                    fos.write(new String(rangeVals[i] + " " + phi + " " + theta + "\n").getBytes());
                }
            }
			fos.close();

		}catch (Exception e) {
			e.printStackTrace();
		}


		System.out.println("Phase comparisons start at " + guess_angle + " index = "+ init_guess);
		System.out.println("Matching an interval of theta = " + 2 + " degrees");

		return -incline_angle;

		
	}

	/**
	 * Defaults go into parameters before the dialog is shown, so a cancel or close leaves
	 * displayMethod false, latGrid 600 and lonGrid 300 and returns 0. OK returns 1 and also stores
	 * isClosed.
	 */
	public static int inputScanFileParams(Hashtable parameters) {

		boolean toMesh = false;
		int latNum = 600;
		int lonNum = 300;

		parameters.put("displayMethod", new Boolean(toMesh));
		parameters.put("latGrid", new Integer(latNum));
		parameters.put("lonGrid", new Integer(lonNum));

		Hashtable dialogOptions = new Hashtable();
        JOptionPane optionPane = new JOptionPane();

        JPanel pan1 = new JPanel();
        JLabel lab1 = new JLabel("Choose Preferred Display Format");
        String[] comboBoxOptions = {"Point Cloud", "Sphere Projection Mesh"};
        JComboBox directionList = new JComboBox(comboBoxOptions);
        // Declared final so the anonymous listener can reach it; it is enabled only while the mesh
        // format is selected.
        final JCheckBox isClosedSurface = new JCheckBox("Closed surface");
        isClosedSurface.setEnabled(false);
        directionList.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED){
                    if(e.getItem().equals("Sphere Projection Mesh")){
                        isClosedSurface.setEnabled(true);
                    }else{
                        isClosedSurface.setEnabled(false);
                    }
                }
            }
        });

        pan1.add(lab1);
        pan1.add(directionList);
        pan1.add(isClosedSurface);
        // Maps each label's text to its component so that the OK handler can find the components
        // by key.
        dialogOptions.put(lab1.getText(), directionList);
        dialogOptions.put(isClosedSurface.getText(), isClosedSurface);


        JPanel pan2 = new JPanel();
        JLabel lab2 = new JLabel("Latitude Grid Number");
        JTextField text2 = new JTextField(Integer.toString(latNum));
        pan2.add(lab2);
        pan2.add(text2);
        dialogOptions.put(lab2.getText(), text2);

        JPanel pan3 = new JPanel();
        JLabel lab3 = new JLabel("Longitude Grid Number");
        JTextField text3 = new JTextField(Integer.toString(lonNum));
        pan3.add(lab3);
        pan3.add(text3);
        dialogOptions.put(lab3.getText(), text3);

        Object[] options = {"Calibration Parameters:", pan1, pan2, pan3};

        optionPane.setMessage(options);
        optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

        JDialog dialog = optionPane.createDialog(null, "Calibration Parameters");

        dialog.setVisible(true);

        //closing the dialog leaves no Integer value
        Object value = optionPane.getValue();
        // A button press leaves an Integer value; anything else is treated as a close.
        int result = (value instanceof Integer) ? ((Integer)value).intValue() : JOptionPane.CLOSED_OPTION;

        if (result == JOptionPane.OK_OPTION) {
            int fieldVal = -1;
            JTextField field = null;
            JComboBox fields = null;
            JCheckBox check = null;

            int selectedIndex = -1;
            Enumeration keyVals = dialogOptions.keys();
            Object keyVal;
            String keyStr;
            // Each key is handled on its own, so Hashtable's unspecified order does not matter.
            // Non-numeric grid text makes parseInt throw out of this method, possibly after some
            // keys are already stored.
            while(keyVals.hasMoreElements()){
                keyVal = keyVals.nextElement();
                keyStr = keyVal.toString();

                if(keyStr.equalsIgnoreCase("Latitude Grid Number")){
                    field = (JTextField)dialogOptions.get(keyVal);
                    fieldVal = Integer.parseInt(field.getText());
                    parameters.put("latGrid",fieldVal);
                }else if(keyStr.equalsIgnoreCase("Longitude Grid Number")){
                    field = (JTextField)dialogOptions.get(keyVal);
                    fieldVal = Integer.parseInt(field.getText());
                    parameters.put("lonGrid",fieldVal);
                }else if(keyStr.equalsIgnoreCase("Choose Preferred Display Format")){
                    fields = (JComboBox)dialogOptions.get(keyVal);
                    selectedIndex = fields.getSelectedIndex();

                    switch(selectedIndex){
                        case 0:
                            toMesh = false;     break;
                        case 1:
                            toMesh = true;      break;
                        default:
                            toMesh = false;
                    }
                    parameters.put("displayMethod",toMesh);
                }else if(keyStr.equalsIgnoreCase("Closed surface")){
                    check = (JCheckBox)dialogOptions.get(keyVal);
                    boolean isClosed = false;
                    // Requiring the box to be enabled means a tick left over after switching back
                    // to Point Cloud counts as false.
                    if(check.isSelected() && check.isEnabled()){
                        isClosed = true;
                    }
                    parameters.put("isClosed", isClosed);
                }else{
                   System.out.println("Input value not recognized.");
                }
            }
			return 1;
		}
		else
			return 0;
	}


	/**
	 * Copies the first rows rows of m; rows must not exceed m's row count.
	 */
	private static Matrix trimRows(Matrix m, int rows) {
		Matrix trimmed = new Matrix(rows, m.getColumns());
		for (int k = 0; k < rows; k++) {
			for (int c = 0; c < m.getColumns(); c++) {
				trimmed.data[k][c] = m.data[k][c];
			}
		}
		return trimmed;
	}

	/**
	 * Determine if a measurement is valid or not
	 * @param r
     *      measured distance
	 * @param timeout
     *      timeout flag, zero when the reading did not time out
	 * @param amplitude
     *      signal amplitude
	 * @return
	 *	true if the distance is within limits, the reading did not time out and the amplitude is high enough
	 */
	public static boolean isValidMeasurement(double r, double timeout, double amplitude) {
		// Both range bounds are exclusive, so r = 6 or r = 655 is rejected.
		return (r > 6) && (r < 655) && (timeout == 0) && (amplitude > 10);
	}
	
	/**
	 * Returns the plain sum of absolute per-cell differences, with no division. For example, A
	 * {2,0} and B {1,3} give 4. B must be at least as large as A in both dimensions.
	 */
	public static double computeAverageError(int[][] surfaceA_r_phi_bins, int[][] surfaceB_r_phi_bins){
		double error = 0;
        for (int i = 0; i < surfaceA_r_phi_bins.length; i++){
            for (int j = 0; j < surfaceA_r_phi_bins[i].length; j++){
                error = error + (double)Math.abs(surfaceA_r_phi_bins[i][j] - surfaceB_r_phi_bins[i][j]);
            }
        }
        return error;
	}

	/**
	* Check whether two adjacent points are close in range and in angle.
	*/
	public static boolean isValidNeighbor(double r1, double r2,double theta1, double theta2, int step){
	    boolean test = false;
	    // The range must differ by less than a fifth of r1, and theta2 − theta1 wrapped into [0,
	    // 2π) must be under 2·step degrees. So r 100 vs 115 with a 0.03 rad gap at step 1 passes,
	    // while theta2 just below theta1 wraps near 2π and fails.
	    if (Math.abs(r1-r2) < r1/5.0 && (theta2 - theta1 - 2.*Math.PI*Math.floor((theta2-theta1)/(2.*Math.PI)))
	        < (Math.PI/180. * step * 2.0)) {
	        test = true;
	    }
	    return test;
	}
	
	
	/**
	 *	Compares valArray1 starting at phase1 with valArray2 starting at phase2 over at most length samples.
	 *	Returns |sum(a*a) - sum(a*b)| divided by the number of compared samples.
	 */
	public static double crossCorrelation(int phase1, double[] valArray1,int phase2, double[] valArray2, int length) {
		
		// The window is clipped to what both arrays have left after their phases.
		int minlength1 = Math.min(valArray1.length - phase1, length);
		int minlength2 = Math.min(valArray2.length - phase2, length);
		int minlength = Math.min(minlength1, minlength2);

		double diff = 0;
        double diff_best = 0;
		for (int i = 0; i < minlength; i ++) {
            // The result is the average of |Σa(a−b)|, which is 0 for identical windows. For
            // example, a = [2,2] and b = [2,1] give |8 − 6| / 2 = 1.
            diff_best += valArray1[phase1 + i] * valArray1[phase1 + i];
			diff += valArray1[phase1 + i] * valArray2[phase2 + i];
		}

		diff = Math.abs(diff_best - diff);

		// With no samples to compare this is 0/0, i.e. NaN, which the caller's less-than test
		// never accepts.
		diff = diff / minlength;

		return diff;
	}
}
