/*
 * Models a polynomial in x and y as a flat coefficient array in graded order: x^(j-k)*y^k sits at
 * index j(j+1)/2+k. Evaluation, truncation, rotation, translation, rescaling, addition,
 * multiplication and partial derivatives all work on that index rule, and most of them build a new
 * polynomial. Zero sets are found by fixing x or y on evenly spaced lines, turning the polynomial
 * into a one-variable polynomial with poly2d_to_poly1d, and solving it either by Laguerre
 * iteration with deflation (zroots/laguer) or through companion-matrix eigenvalues. computeZeros
 * reverses the scale in rnormf and the offset in translation2d, then appends the points to five
 * parallel vectors that the getters, isShaded and ComputeIPNormals read by level-set index.
 */
package math;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class for bivariate polynomials. Coefficients are ordered by total degree j,
 * and within each degree as x^(j-k)*y^k for k=0..j.
 */
public class ImplicitPolynomial2D extends ImplicitPolynomial {
    /**
     * Values for the argument of ComputeXorYGradient2D: true selects the x partial derivative and
     * false the y partial derivative.
     */
    public static final boolean XGRADIENT=true;
    public static final boolean YGRADIENT=false;

    private static final double root_exact_EPSILON = 1E-7;

    /**
     * Offset added to the sampling window before root finding and subtracted from each root
     * afterwards; null skips both steps.
     */
    private javax.vecmath.Point2d translation2d=null;

    /**
     * Scale applied to the window and step before root finding; roots are divided by it
     * afterwards. Zero disables both steps.
     */
    private double rnormf=0.0;

    /**
     * These five vectors grow together, one entry for each computeZeros call, so one index selects
     * the points, level value, colour, shaded flag and shading colours of the same level set.
     */
    private java.util.Vector isshaded=null; //(Vector<Boolean>)
    private java.util.Vector shadingcolors=null; //(Vector<Vector <Color>>)
    private java.util.Vector levelset_value=null; // (Vector<Double>)
	private java.util.Vector levelsets=null; // (Vector<Vector<Point2d>>)
	private java.util.Vector levelset_colors=null; // (Vector<Color>)

    public ImplicitPolynomial2D() {
		super();
    }

    /**
     * Copies exactly (neworder+1)(neworder+2)/2 entries, for example 6 for order 2. newcoeffs must
     * hold at least that many, and any extra entries are ignored.
     */
    public ImplicitPolynomial2D(double newcoeffs[], int neworder) {
	super(2,neworder);
	int num_monomials = (neworder+1)*(neworder+2)/2;
	coeffs = new double[num_monomials];
	for (int i=0;i<coeffs.length;i++) coeffs[i]=newcoeffs[i];
	order = neworder;
    }

    /**
     * Copies the whole coefficient array whatever its length, so a source with a different layout
     * keeps its own count; getDimension later infers the layout from that count.
     */
    public ImplicitPolynomial2D(ImplicitPolynomial origIP) {
	super(origIP);
	double[] origcoeffs = origIP.getCoefficients();
	int origdegree = origIP.getDegree();

	coeffs = new double[origcoeffs.length];
	for (int i=0;i<coeffs.length;i++) coeffs[i]=origcoeffs[i];
	order = origdegree;
    }

	public ImplicitPolynomial2D(ImplicitPolynomial2D origIP) {
	  super(origIP.getCoefficients(), 2, origIP.getDegree());
	  double[] origcoeffs = origIP.getCoefficients();
	  int origdegree = origIP.getDegree();

	  coeffs = new double[origcoeffs.length];
	  for (int i=0;i<coeffs.length;i++) coeffs[i]=origcoeffs[i];
	  order = origdegree;
	}

    public double evaluateIP(double x, double y) {
		return evaluateIP(new javax.vecmath.Point2d(x,y));
    }

    /**
     * m walks the array in the same graded order as the (j,k) loops. For order 1 with {c0,c1,c2}
     * the result is c0 + c1*x + c2*y; Math.pow(0,0) is 1, so the constant term still counts at the
     * origin.
     */
    public double evaluateIP(javax.vecmath.Point2d pt) {
		double value=0.0;
		int m=0;
		for (int j=0;j<=order;j++) {
			for (int k=0;k<=j;k++) {
			value += (coeffs[m++]*Math.pow(pt.x,j-k)*Math.pow(pt.y,k));
			}
		}
		return value;
    }

    public double algebraicDistance(javax.vecmath.Point2d pts[]) {
		double value=0.0;
		// Sum of squared values over all points; it is zero only when every point lies on the zero
		// set.
		for (int i=0;i<pts.length;i++) {value+= evaluateIP(pts[i])*evaluateIP(pts[i]);}
		return value;
    }

    public void computeCurvatureShadedZeros(javax.vecmath.Point2d min,
					    javax.vecmath.Point2d max,
					    javax.vecmath.Point2d numsamples,
					    double levelval) {
	// computeZeros appends a new level set, so size()-1 is the entry just added, and that entry is
	// the one marked as shaded.
	computeZeros(min, max, numsamples, levelval);
	int index = levelsets.size()-1;
	isshaded.setElementAt(new Boolean(true), index);

	java.util.Vector curveroots = (java.util.Vector)levelsets.elementAt(index);
    }

	/**
	 * The lowest-degree coefficients form a prefix of the array, so copying the first
	 * (degree+1)(degree+2)/2 entries keeps every term up to that degree. For example, truncating
	 * order 3 (10 entries) to degree 1 keeps 3. degree must not exceed order, or coeffs is read
	 * past its end.
	 */
	public ImplicitPolynomial2D truncate(int degree) {
		// retain only those upto the required degree
		int monomial=0;
		double[] truncatedCoeffs = new double[(degree+1)*(degree+2)/2];

		for (int i=0;i<truncatedCoeffs.length;i++) {truncatedCoeffs[i]=0.0;}

		for (int j=0; j<=degree; j++) {
			for (int k=0; k<=j; k++) {
				truncatedCoeffs[monomial]=coeffs[monomial++];
			}
		}

		ImplicitPolynomial2D truncatedIP = new ImplicitPolynomial2D(truncatedCoeffs, degree);
		System.out.println(truncatedIP);
		return truncatedIP;
	}

	/**
	 * Builds a 3x3 homogeneous matrix whose upper 2x2 block is [[cos, sin], [-sin, cos]] and has 1
	 * in the corner. The inherited affineTransform does the work, and the copy constructor wraps
	 * its result.
	 */
	public ImplicitPolynomial2D rotate(double theta) {
		// theta is in radians

		Matrix rigidTransform = new Matrix(3,3);
		double cos_theta = Math.cos(theta);
		double sin_theta = Math.sin(theta);

		rigidTransform.data[0][0] = cos_theta;
		rigidTransform.data[0][1] = sin_theta;
		rigidTransform.data[1][0] = -sin_theta;
		rigidTransform.data[1][1] = cos_theta;
		rigidTransform.data[2][2] = 1;
		return new ImplicitPolynomial2D(affineTransform(rigidTransform));
	}

	/**
	 * Substitutes x -> a*x + b*y and y -> c*x + d*y into every monomial and expands both powers
	 * with the binomial theorem. (a,b) and (c,d) are the unit x and y vectors rotated by theta
	 * about the z axis, so a=d=cos(theta), b=sin(theta) and c=-sin(theta).
	 */
	public ImplicitPolynomial2D rotate2(double theta) {
		// theta in radians

		double[] rotatedCoeffs = new double[(order+1)*(order+2)/2];

		for (int i=0;i<rotatedCoeffs.length;i++) {rotatedCoeffs[i]=0.0;}

		// rotate (x,y)^T by theta

		javax.vecmath.Vector3d roteuler2d = new javax.vecmath.Vector3d(0,0,theta); // only rotate about Z
		javax.vecmath.Vector3d x_unity = new javax.vecmath.Vector3d(1,0,0);
		javax.vecmath.Vector3d y_unity = new javax.vecmath.Vector3d(0,1,0);

		javax.media.j3d.Transform3D EulerXform = new javax.media.j3d.Transform3D();

		EulerXform.setEuler(roteuler2d);
		EulerXform.transform(x_unity);
		EulerXform.transform(y_unity);

		int oldmonom=0;
		int newmonom=0;

		for (int j=0; j<=order; j++) {
			for (int k=0; k<=j; k++) {

				System.out.println("Expanding M["+oldmonom+"] "+"(ax+by)^"+(j-k)+"(cx+dy)^"+k);

				int xpow = j-k;
				int ypow = k;

				// expand according to the binomial theorem
				for (int n2=0; n2<=xpow; n2++) {
					for (int n4=0; n4<=ypow; n4++) {
						// C(xpow, xpow-n2) equals C(xpow, n2), the binomial factor for the term
						// (ax)^(xpow-n2)(by)^n2.
						double ch1 = getBinomialCoefficient(xpow, xpow-n2);
						double ch2 = getBinomialCoefficient(ypow, ypow-n4);

						// The output powers add up to xpow+ypow = j, so each expanded term stays
						// inside degree j and the result keeps the same order.
						newmonom = getMonomialIndex(xpow-n2+ypow-n4,(n2+n4));

						rotatedCoeffs[newmonom] += (coeffs[oldmonom]
										* Math.pow(x_unity.x,(xpow-n2))
										* Math.pow(x_unity.y,n2)
										* Math.pow(y_unity.x,(ypow-n4))
										* Math.pow(y_unity.y,n4)
										* ch1
										* ch2
										);

						System.out.print("M["+newmonom+"] = "
										+"coeff["+oldmonom+"] * "
										+"(ax)^"+(xpow-n2)
										+"(by)^"+(n2)+"  "
										);

						System.out.print("(cx)^"+(ypow-n4)
										+"(dy)^"+n4+"  "
										);

						System.out.println("Bx("+xpow+","+(xpow-n2)+")="+ch1+"  = "
										+"By("+ypow+","+(ypow-n4)+")="+ch2+"  = "
										+rotatedCoeffs[newmonom]
										);
					}
				}
				// oldmonom moves one step per (j,k) pair, so it always points at the coefficient
				// of x^(j-k)*y^k.
				oldmonom++;
			}
		}

		ImplicitPolynomial2D rotatedIP = new ImplicitPolynomial2D(rotatedCoeffs, order);
		System.out.println(rotatedIP);
		return rotatedIP;
	}

	public void clearZeros() {
		// Each line empties the vector when it exists and then sets the field to null in every
		// case, so the next computeZeros starts again at level-set index 0.
		if (levelsets != null) levelsets.removeAllElements(); levelsets=null;
		if (levelset_value != null) levelset_value.removeAllElements(); levelset_value=null;
		if (levelset_colors != null) levelset_colors.removeAllElements(); levelset_colors=null;
		if (isshaded != null) isshaded.removeAllElements(); isshaded=null;
		if (shadingcolors != null ) shadingcolors.removeAllElements(); shadingcolors=null;
	}

	/**
	 * Always uses the Laguerre solver. min and max are copied first because find_exact_zeros
	 * shifts and scales its min and max arguments in place; the caller's points are left as they
	 * were.
	 */
	public void computeZeros(javax.vecmath.Point2d min, javax.vecmath.Point2d max, javax.vecmath.Point2d numsamples, double levelval) {

	javax.vecmath.Point2d copy = new javax.vecmath.Point2d(min);
	java.util.Vector roots = find_exact_zeros_LaguerMethod(copy, new javax.vecmath.Point2d(max), numsamples, levelval);

	// The mapping is undone in the reverse order to find_exact_zeros, which added the offset and
	// then scaled. Example: translation (1,0) and rnormf 2 map window x=0 to 2, so a root found at
	// x=2 is divided back to 1 and then shifted to 0.
	if (rnormf!=0)  {
	    for (int i=0;i<roots.size();i++) {
	    javax.vecmath.Point2d tmp = (javax.vecmath.Point2d)roots.elementAt(i);
		tmp.scale(1.0/rnormf);
	    }
	}

	if (translation2d!=null) {
	    for (int i=0;i<roots.size();i++) {
	    javax.vecmath.Point2d tmp = (javax.vecmath.Point2d)roots.elementAt(i);
		tmp.sub(translation2d);
	    }
	}

	// Vectors are created on first use. Each call adds one entry to every vector (green, unshaded,
	// no shading colours), which keeps the indices aligned.
	if (levelsets==null) { levelsets = new java.util.Vector(); }
	levelsets.add(roots);

		if (levelset_value == null) { levelset_value = new java.util.Vector();}
		levelset_value.add(new Double(levelval));

		if (levelset_colors==null) { levelset_colors = new java.util.Vector(); }
		levelset_colors.add(new java.awt.Color(0,255,0));

		if (isshaded==null) {isshaded = new java.util.Vector();}
		isshaded.add(new Boolean(false));

		if (shadingcolors == null ) {shadingcolors = new java.util.Vector();}
		shadingcolors.add(new java.util.Vector());
    }

    /**
     * Both wrappers pass min and max straight through, so the caller's points are shifted and
     * scaled in place.
     */
    public java.util.Vector find_exact_zeros_EigenvalueMethod(javax.vecmath.Point2d min, javax.vecmath.Point2d max, javax.vecmath.Point2d numsamples, double level) {
	return find_exact_zeros(min, max, numsamples, level, false);
    }

    public java.util.Vector find_exact_zeros_LaguerMethod(javax.vecmath.Point2d min, javax.vecmath.Point2d max, javax.vecmath.Point2d numsamples, double level) {
	return find_exact_zeros(min, max, numsamples, level, true);
    }

	/**
	 * Find zeros of the polynomial along sampled lines of fixed x and fixed y,
	 * using either Laguerre's method or Hessenberg_QR_decomposition
	 * @param min javax.vecmath.Point2d
	 * @param max javax.vecmath.Point2d
	 * @param numsamples javax.vecmath.Point2d
	 * @param level double isocontour
	 * @param laguer_method boolean
	 * @return Vector (of Point2d)
	 */
    public java.util.Vector find_exact_zeros(javax.vecmath.Point2d min, javax.vecmath.Point2d max, javax.vecmath.Point2d numsamples, double level, boolean laguer_method) {
		// Root finding runs along numsamples.x vertical lines and numsamples.y horizontal lines;
		// each line gives a one-variable polynomial whose real roots become points.
		javax.vecmath.Point2d sample = new javax.vecmath.Point2d();
		javax.vecmath.Point2d stepsize = new javax.vecmath.Point2d();
		java.util.Vector real_roots = new java.util.Vector();

		// Changes the caller's min and max in place; computeZeros passes copies to avoid this.
		if (translation2d!=null) {
			min.add(translation2d);
			max.add(translation2d);
		}

		// The step is measured in the shifted coordinates and then scaled together with the
		// window, so the grid keeps the same number of lines.
		stepsize.x=Math.abs(max.x-min.x)/numsamples.x;
		stepsize.y=Math.abs(max.y-min.y)/numsamples.y;

		if (rnormf!=0) {
			max.scale(rnormf);
			min.scale(rnormf);
			stepsize.scale(rnormf);
		}

		sample.x=min.x;
		for (int x=0;x<numsamples.x;x++) {
			// The step is added before the line is used, so the lines sit at min+step ... max and
			// min itself is never sampled. Example: x from 0 to 1 with 4 samples gives lines at
			// 0.25, 0.5, 0.75 and 1.0.
			sample.x+=stepsize.x;
			// false fixes x at sample.x, so c1d[i] is the coefficient of y^i.
			double[] c1d = poly2d_to_poly1d(false, sample.x);
			// Subtracting the level from the constant term turns p = level into a root-finding
			// problem.
			c1d[0] -= level;

			Complex[] zroots;
			if (laguer_method) {zroots = zroots(c1d, true);}
			else {zroots = poly_real_roots_1d(c1d);}

			for (int i=0;i<zroots.length;i++) {
				if (zroots[i].r!=0 && Math.abs(zroots[i].i)<0) {
					System.out.println("Including root with small imaginary part.");
					javax.vecmath.Point2d newroot = new javax.vecmath.Point2d();
					newroot.x=sample.x;
					newroot.y=zroots[i].r;
					real_roots.add(newroot);
				} else if (zroots[i].i==0) {
					javax.vecmath.Point2d newroot = new javax.vecmath.Point2d();
					newroot.x=sample.x;
					newroot.y=zroots[i].r;
					real_roots.add(newroot);
				}
			}
		}

		sample.y=min.y;
		for (int y=0;y<numsamples.y;y++) {
			sample.y+=stepsize.y;

			// true fixes y, so these roots are x values on the horizontal line at sample.y.
			double[] c1d = poly2d_to_poly1d(true, sample.y);
			c1d[0] -= level;

			Complex[] zroots;
			if (laguer_method) {zroots = zroots(c1d,true);}
			else {zroots = poly_real_roots_1d(c1d);}

			for (int i=0;i<zroots.length;i++) {
				if (zroots[i].r!=0 && Math.abs(zroots[i].i)<0) {
					System.out.println("Including root with small imaginary part.");
					javax.vecmath.Point2d newroot = new javax.vecmath.Point2d();
					newroot.x=zroots[i].r;
					newroot.y=sample.y;
					real_roots.add(newroot);
				} else if (zroots[i].i==0) {
					javax.vecmath.Point2d newroot = new javax.vecmath.Point2d();
					newroot.x=zroots[i].r;
					newroot.y=sample.y;
					real_roots.add(newroot);
				}
			}
		}
		return real_roots;
    }

    /**
     * Fixes one variable to val and collects terms by power of the free variable, so newcoeffs[i]
     * multiplies free^i. Example: 1 + 2x + 3y with x fixed at 2 gives [1+2*2, 3] = [5, 3].
     */
    public double[] poly2d_to_poly1d(boolean fix_y, double val) {
		// convert bivariate polynomial to a univariate polynomial by fixing either x or y
	double[] newcoeffs = new double[order+1];
	double[] pows = new double[order+1];

	int cnt=0;
	pows[0]=1.0;
	// pows[d] = val^d, built once so each term needs only one multiplication.
	for (int d=1;d<=order;d++) {pows[d]=pows[d-1]*val;}

	for (int d=0;d<=order;d++) {
	    for (int k=0;k<=d;k++) {
		if (fix_y) newcoeffs[d-k] += coeffs[cnt]*pows[k];
		else newcoeffs[k] += coeffs[cnt]*pows[d-k];
		cnt++;
	    }
	}
	return newcoeffs;
    }

    public Complex[] poly_real_roots_1d(double[] newcoeffs) {
	int degree;
	// Leading zero coefficients are skipped so the companion matrix matches the true degree.
	for (degree=newcoeffs.length-1;newcoeffs[degree]==0;degree--);

	// companion matrix of the univariate polynomial
	Matrix hess = new Matrix(degree,degree);

	// Fills a companion matrix: row 0 holds -a[degree-i]/a[degree] and the subdiagonal holds ones,
	// so its eigenvalues are the polynomial's roots. Example: [2,-3,1] (x^2-3x+2) gives
	// [[3,-2],[1,0]], whose eigenvalues are 1 and 2.
	for (int i=1;i<=degree;i++) {
	    hess.data[0][i-1] = -newcoeffs[degree-i]/newcoeffs[degree];
	    for (int j=2;j<=degree;j++) {hess.data[j-1][i-1]=0;}
	    if (i!=degree) hess.data[i][i-1]=1.0;
	}

	hess.balance_old();

	// The returned vector holds the real parts at element 0 and the imaginary parts at element 1,
	// paired by index.
	Vector real_imag_roots = Matrix.Hessenberg_QR_decomposition(hess);
	double[] real_part = (double[])real_imag_roots.elementAt(0);
	double[] imag_part = (double[])real_imag_roots.elementAt(1);
	Complex[] zroots = new Complex[real_part.length];

	for (int i=0;i<zroots.length;i++) {zroots[i]=new Complex(real_part[i], imag_part[i]);}

	return zroots;
    }

    /**
     * Convergence tolerance for laguer inside zroots, also used to decide when a root counts as
     * real.
     */
    static final double zroots_EPS = 2.0e-6;
    /**
     * Size of the deflation buffer ad, so zroots handles polynomials of degree at most 99.
     */
    static final int zroots_MAXM = 100;
    /**
     * Relative factor that turns the accumulated magnitude in laguer's Horner loop into a
     * round-off bound on p(x).
     */
    static final double laguer_EPSS = 6.e-8;
    static final int laguer_MAXIT = 100;

    /**
     * Finds every complex root of a real polynomial given lowest power first, returning them
     * sorted by real part; the result length is the degree left after trimming leading zeros.
     */
    public Complex[] zroots(double[] coeffs1d, boolean polish) {

	int m = coeffs1d.length-1;
	Complex[] ad = new Complex[zroots_MAXM];
	for (;m>0 && coeffs1d[m]==0;m--);

	int i;
	for (i=0;i<zroots_MAXM;i++) {ad[i]=new Complex(0.0, 0.0);}

	Complex[] zcoeffs = new Complex[m+1];
	Complex[] zroots = new Complex[m];
	for (i=0;i<=m;i++) {zcoeffs[i]=new Complex(coeffs1d[i],0.0);}

	int j;
	// ad is the working polynomial that shrinks by one degree after each root; zcoeffs keeps the
	// original for polishing.
	for (j=0;j<=m;j++) {ad[j]=zcoeffs[j].copy();}

	for (j=m;j>=1;j--) {
	    Complex x = new Complex(0.0,0.0);
	    // Each search starts at 0 on the current degree-j working polynomial.
	    x=laguer(ad,j,x,zroots_EPS,false);
	    // Roots whose imaginary part is at most 2*EPS times the real part count as real. Example:
	    // 1.0 + 1e-7i has 1e-7 <= 4e-6, so it becomes 1.0.
	    if (Math.abs(x.i)<=(2*zroots_EPS*Math.abs(x.r))) x.i=0.0;
	    zroots[j-1]=x.copy();
	    // Synthetic division: b starts at the leading coefficient, each step stores b into ad[jj]
	    // and forms x*b + c. ad[0..j-1] ends up holding the quotient, and the remainder in b is
	    // dropped.
	    Complex b=ad[j].copy();

	    // deflate the polynomial by the found root
	    for (int jj=j-1;jj>=0;jj--) {
		Complex c=ad[jj].copy();
		ad[jj]=b.copy();
		x=x;
		b=Complex.add(Complex.mul(x,b),c); // b=x*b+c
	    }
	}

	// Polishing reruns laguer on the undeflated polynomial from each estimate, which removes error
	// that builds up through deflation.
	if (polish) {
	    for (j=0;j<m;j++) {
		zroots[j]=laguer(zcoeffs,m,zroots[j],zroots_EPS,true);
	    }
	}

	// sort roots by increasing real part
	for (j=2;j<=m;j++) {
	    Complex x = zroots[j-1].copy();
	    for (i=j-1;i>=1;i--) {
		if (zroots[i-1].r<=x.r) break;
		zroots[i]=zroots[i-1].copy();
	    }
	    zroots[i]=x.copy();
	}

	return zroots;
    }

    /**
     * Laguerre's method for one root of the degree-m polynomial zcoeffs[0..m], iterating from x
     * until p(x) is within round-off, x stops changing, the step stops shrinking, or (when not
     * polishing) the step is relatively small.
     */
    public Complex laguer(Complex[] zcoeffs, int m, Complex x, double eps, boolean polish) {

	Complex sq = new Complex();
	Complex h = new Complex();
	Complex gp = new Complex();
	Complex gm = new Complex();
	Complex g2 = new Complex();
	Complex g = new Complex();
	Complex b = new Complex();
	Complex dx = new Complex();
	Complex x1 = new Complex();

	// Seeds the previous step size with |x| so the stall test has a value to compare against.
	double dxold=x.abs();
	for (int iter=1;iter<=laguer_MAXIT;iter++) {
	    b=zcoeffs[m].copy();
	    double err=b.abs();

	    Complex d = new Complex(0.0,0.0);
	    Complex f = new Complex(0.0,0.0);
	    double abx=x.abs();

	    // Horner's scheme gives b = p(x), d = p'(x) and f = p''(x)/2 in one pass, while err
	    // accumulates a magnitude bound used for the round-off test.
	    for (int j=m-1;j>=0;j--) {
		f=Complex.add(Complex.mul(x,f),d);
		d=Complex.add(Complex.mul(x,d),b);
		b=Complex.add(Complex.mul(x,b),zcoeffs[j]);
		err=b.abs()+abx*err;
	    }
	    err=err*laguer_EPSS;

	    // A value no larger than the estimated rounding error in evaluating p means x is already
	    // as good as double precision allows.
	    if (b.abs()<=err) return (new Complex(x));
	    // G = p'/p and H = G^2 - p''/p; since f is half the second derivative, 2f/b equals p''/p.
	    g=Complex.div(d,b); // g=d/b
	    g2=Complex.mul(g,g);

	    h=Complex.sub(g2,Complex.div(f,b).scale(2.0)); // h=g2-2.0*(f/b);

	    // sqrt((m-1)(m*H - G^2)) is the square root from Laguerre's step formula.
	    sq=Complex.sub(h.scale(m),g2).scale(m-1).sqrt();

	    gp=Complex.add(g,sq); //gp = g + sq;
	    gm=Complex.sub(g,sq); //gm = g - sq;
	    // Taking the denominator with the larger magnitude gives the smaller and more stable step
	    // m/(G ± sq).
	    if (gp.abs()<gm.abs()) {gp=gm.copy();}
	    dx=Complex.div((new Complex((double)m,0.0)),gp); //dx = m.0/gp
	    x1 = Complex.sub(x,dx); //x1 = x - dx

	    // When subtracting dx no longer changes x in floating point, further iterations cannot
	    // improve it.
	    if ((x.r==x1.r)&&(x.i==x1.i)) {
		return (new Complex(x));
	    }

	    x=x1.copy();

	    double cdx=dx.abs();
	    // After six iterations, a step that fails to shrink ends the loop with the current
	    // estimate.
	    if (iter>6&&cdx>=dxold) {
		return (new Complex(x));
	    }
	    dxold=cdx;

	    // When polishing, this relative-step exit is skipped, so iteration continues to the
	    // round-off or stall limit.
	    if (!polish&&cdx<=eps*x.abs()) {
		return (new Complex(x));
	    }
	}
	// After laguer_MAXIT iterations the last estimate is returned anyway.
	System.out.println("Too many iterations in routine LAGUER");
	return (new Complex(x));
    }

	/**
	 * Find approximate zeros by detecting sign changes on a sampling grid
	 * @param min javax.vecmath.Point2d
	 * @param max javax.vecmath.Point2d
	 * @param numsamples javax.vecmath.Point2d
	 * @return Vector (of Point2d)
	 */
    public java.util.Vector find_approximate_zeros(javax.vecmath.Point2d min, javax.vecmath.Point2d max, javax.vecmath.Point2d numsamples) {
		javax.vecmath.Point2d sample = new javax.vecmath.Point2d();
		javax.vecmath.Point2d stepsize = new javax.vecmath.Point2d();
		java.util.Vector zeros = new java.util.Vector();

		// Shifts the caller's min and max in place; no rnormf scaling is applied here.
		if (translation2d!=null) {
			min.add(translation2d);
			max.add(translation2d);
		}

		stepsize.x=Math.abs(max.x-min.x)/numsamples.x;
		stepsize.y=Math.abs(max.y-min.y)/numsamples.y;

		// For each row y = min.y + y*step, consecutive samples along x are compared. A negative
		// product means a sign change, and the later sample is recorded; a sample that is exactly
		// zero gives product 0 and is not recorded.
		for (int y=0;y<numsamples.y;y++) {
			sample.y = min.y+y*stepsize.y;
			sample.x=min.x;
			double newvalue;
			double prevvalue=evaluateIP(sample);
			for (int x=0;x<numsamples.x;x++) {
				sample.x+=stepsize.x;
				newvalue=evaluateIP(sample);
				if (newvalue*prevvalue<0) {
					javax.vecmath.Point2d newsample = new javax.vecmath.Point2d(sample);
					zeros.addElement(newsample);
				}
				prevvalue=newvalue;
			}
		}

		// Same scan along columns of fixed x, catching crossings that run nearly parallel to the
		// rows.
		for (int x=0;x<numsamples.x;x++) {
			sample.y=min.y;
			sample.x = min.x+x*stepsize.x;
			double newvalue;
			double prevvalue=evaluateIP(sample);
			for (int y=0;y<numsamples.y;y++) {
				sample.y+=stepsize.y;
				newvalue=evaluateIP(sample);
				if (newvalue*prevvalue<0) {
					javax.vecmath.Point2d newsample = new javax.vecmath.Point2d(sample);
					zeros.addElement(newsample);
				}
				prevvalue=newvalue;
			}
		}

		return zeros;
    }

    /**
     * index counts computeZeros calls since the last clearZeros.
     */
    public boolean isShaded(int index) {
		return ((Boolean)isshaded.elementAt(index)).booleanValue();
    }

    public java.util.Vector getZeros(int idx) {
	return (java.util.Vector)levelsets.elementAt(idx);
    }

	/**
	 * getCoefficients
	 *
	 * @return double[]
	 */
	public double[] getCoefficients() {return coeffs;}

	/**
	 * getDegree
	 *
	 * @return int
	 */
	public int getDegree() { return order;}


    /**
	 * read a .coeff type ImplicitPolynomial2D description file.
	 * @param filename
	 * @exception IOException
	 */
	public void readFile(String filename) throws IOException {
	// the .coeff file contains lines of the form
	// ID = Java Coefficient File ver. 1.0
	// number of coefficients (as int)
	// coefficients (as doubles on separate lines)
	// lines starting with ";" are ignored

	int i=0;
	int iNum=0;
	String s = new String();
	// Expected layout: an exact ID line, a count line, then that many coefficient lines, with
	// lines starting with ";" skipped. The coefficients must be in graded 2D order.
	FileInputStream fis = new FileInputStream(filename);
	DataInputStream is = new DataInputStream(fis);

	String FileID = new String(is.readLine());
	// On a header mismatch the method returns quietly and coeffs and order keep their previous
	// values.
	if (! "Java Coefficient File ver. 1.0".equals(FileID)) return;
	int iCoeffsQty = Integer.parseInt(is.readLine());
	if (iCoeffsQty<=0) throw new IOException("Wrong number of coefficients!");
	coeffs = new double[iCoeffsQty];
	//end of header read, now read all coefficients
	while (i< iCoeffsQty) {
	s = is.readLine();
	// Comment lines undo the increment below, so only data lines count toward iCoeffsQty; iNum
	// advances only on data lines.
	if (s.startsWith(";")) i--;
	else {
		java.util.StringTokenizer tokens = new java.util.StringTokenizer(s, " ");
		// Only the first space-separated token is parsed, so trailing text on a coefficient line
		// is ignored.
		coeffs[iNum] = Double.valueOf(tokens.nextToken()).doubleValue(); iNum ++;
	}
	i++;
	}

	int n = 0; int nlength;
	// for a 2d polynomial coeffs.length = (n+1)*(n+2)/2
		for (nlength=0;nlength<coeffs.length; nlength=(n+1)*(n+2)/2) n++;
	order = n;
	// coeffs has already been replaced when this throws.
	if (nlength!=coeffs.length) throw new IOException("Coefficient file is not of full length.");
	System.out.println("Polynomial of order "+order+".");
    }

    public void print() {
		System.out.println("Implicit Polynomial of order "+order+".");
		System.out.println("There are "+coeffs.length+" coefficients:");
		for (int i=0; i<coeffs.length; i++) System.out.println(coeffs[i]);
    }

	/**
	 * compute normal at given point on this ImplicitPolynomial
	 * @return
	 * @param index
	 */
	public javax.vecmath.Vector2d[] ComputeIPNormals(int index) {
	// For each stored point of level set index, the gradient is the coefficient row times the
	// derivative of the monomial column in x and in y, and it is scaled to unit length as the
	// normal.
	int num_monoms = (order+1)*(order+2)/2;
	java.util.Vector roots = (java.util.Vector)levelsets.elementAt(index);

	javax.vecmath.Point2d[] newroots = new javax.vecmath.Point2d[roots.size()];
	roots.copyInto(newroots);
	javax.vecmath.Vector2d[] root_norms = new javax.vecmath.Vector2d[roots.size()];

	javax.vecmath.Vector2d Xdir = new javax.vecmath.Vector2d(1.0,0.0);
	javax.vecmath.Vector2d Ydir = new javax.vecmath.Vector2d(0.0,1.0);

	Matrix coeffVec = new Matrix(1, num_monoms);
	for (int i=0;i<num_monoms;i++) {
	    coeffVec.data[0][i]=coeffs[i];
	}

	    for (int ptnum=0;ptnum<newroots.length;ptnum++) {
		root_norms[ptnum]=new javax.vecmath.Vector2d();
		Matrix MonomVec = ComputeMonomials(order, newroots[ptnum]);
		Matrix XGradient = ComputeMonomialsGradient(MonomVec, Xdir);
		Matrix YGradient = ComputeMonomialsGradient(MonomVec, Ydir);

		// A 1 x N row times an N x 1 column gives a 1x1 matrix holding dp/dx at the point.
		Matrix dx = Matrix.multiply(coeffVec, XGradient);
		Matrix dy = Matrix.multiply(coeffVec, YGradient);

		root_norms[ptnum].x = dx.data[0][0];
		root_norms[ptnum].y = dy.data[0][0];

		root_norms[ptnum].normalize();
	    }

	return root_norms;
    }

	/**
	 * compute column vector of all monomials up to the given degree for the given point
	 * @return Matrix
	 * @param locdegree
	 * @param point
	 */
	public Matrix ComputeMonomials(int locdegree,javax.vecmath.Point2d point) {
	// starting with direct degree methods

	int num_monoms = (locdegree+1)*(locdegree+2)/2;
	// Builds 1, x, y, x^2, xy, y^2, ... in graded order by reusing the previous degree's block.
	// Example: degree 2 at (2,3) gives [1, 2, 3, 4, 6, 9].
	Matrix MonomialVector = new Matrix(num_monoms, 1); // column vector
	double[] pt = new double[2];

	// monomial vector for root 0 will be in column vector [0][0]

	MonomialVector.data[0][0]=1.0; // initial point
	int startold=0;
	pt[0]=point.x;
	pt[1]=point.y;

	for (int j=1;j<=locdegree;j++) {

	    // The degree-j block starts at j(j+1)/2, the number of monomials of lower degree.
	    int start=j*(j+1)/2;
	    // x^(j-k)*y^k for k<j is entry k of the previous block, x^(j-1-k)*y^k, times x.
	    for (int k=0;k<j;k++) {MonomialVector.data[start+k][0]=MonomialVector.data[startold+k][0]*pt[0];}

	    // Only the last entry, y^j, comes from multiplying the previous block's last entry by y.
	    MonomialVector.data[start+j][0]=MonomialVector.data[startold+j-1][0]*pt[1];
	    startold=start;
	}
	return MonomialVector;
    }

	/**
	 * compute the column vector of gradiants of all the monomials up to the given degree, computed at the given point in the given direction
	 * @return Matrix
	 * @param MonomialVector
	 * @param DirectionVector
	 */
	public Matrix ComputeMonomialsGradient(Matrix MonomialVector,javax.vecmath.Vector2d DirectionVector) {
	// Returns the derivative of every monomial along DirectionVector, using d(x^a y^b) =
	// a*tx*x^(a-1)y^b + b*ty*x^a y^(b-1). The block count comes from order, so MonomialVector must
	// hold at least order's monomials.
	double[] ta = new double[3];

	// starting with direct degree methods

	int N = order;
	int num_monoms = (order+1)*(order+2)/2;
	Matrix GradientVector = new Matrix(num_monoms,1); // column vector
	ta[0]=DirectionVector.x;
	ta[1]=DirectionVector.y;

	GradientVector.data[0][0]=0.0; // zeroth element of gradient is zero (const times zeroth degree monomial)
	int startold=0;
	for (int j=1;j<=N;j++) {
	    int start=j*(j+1)/2;

	    // The x part of x^(j-k)y^k uses previous-block entry k, x^(j-1-k)y^k. Example: at (2,3)
	    // along (1,0), degree 2 gives [2x, y, 0] = [4, 3, 0].
	    for (int k=0;k<j;k++) {GradientVector.data[start+k][0]=(j-k)*ta[0]*MonomialVector.data[startold+k][0];}
	    // The y part of middle entries uses previous-block entry k-1, x^(j-k)y^(k-1); for k=0 this
	    // part is zero.
	    for (int k=1;k<j;k++) {GradientVector.data[start+k][0]+=k*ta[1]*MonomialVector.data[startold+k-1][0];}
	    // y^j has no x factor, so only the y part is set, which overwrites that slot.
	    GradientVector.data[start+j][0]=j*ta[1]*MonomialVector.data[startold+j-1][0];
	    startold=start;
	}
	return GradientVector;
    }

	/**
	 * compute the partial derivative polynomial in x or y
	 * @return ImplicitPolynomial
	 * @param X a boolean value
	 *  if x gradient is desired the value should be true
	 *  if y gradient is desired the value should be false
	 */
	public ImplicitPolynomial ComputeXorYGradient2D(boolean X) {
	double[] ta = new double[3];
        // The derivative has degree order-1, so it needs (order-1+1)(order-1+2)/2 =
        // order(order+1)/2 coefficients.
        int num_monom = order*(order+1)/2;
        double[] coeffgrad = new double[num_monom];

	for (int i=0;i<coeffgrad.length;i++) {coeffgrad[i]=0.0;}

	// Degree 0 is skipped because constants differentiate to zero.
	for (int j=1;j<=order;j++) {
	    for (int k=0;k<=j;k++) {
		if (X) {
		    if (j-k>0) {
			// d/dx moves x^(j-k)y^k to (j-k)*x^(j-k-1)y^k; terms with no x drop out.
			int monom = getMonomialIndex(j-k,k);
			int monom_idx = getMonomialIndex(j-k-1,k);
			coeffgrad[monom_idx]=(j-k)*coeffs[monom];
		    }
		} else {
		    if (k>0) {
			int monom = getMonomialIndex(j-k,k);
			int monom_idx = getMonomialIndex(j-k,k-1);
			coeffgrad[monom_idx]=k*coeffs[monom];
		    }
		}
	    }
	}

	// The result is a plain ImplicitPolynomial of dimension 2 and degree order-1.
	ImplicitPolynomial IPgrad = new ImplicitPolynomial(coeffgrad, 2, order-1);
	return IPgrad;
    }

    public java.util.Vector getLevelsets() {return levelsets;}
    public double getLevelvalue(int idx) {return ((Double)levelset_value.elementAt(idx)).doubleValue();}
    public java.awt.Color getColor(int idx) {return (java.awt.Color)levelset_colors.elementAt(idx);}
    /**
     * An index equal to the current size appends; any other index replaces an existing entry. The
     * copy keeps red, green and blue, so the stored colour is opaque.
     */
    public void setColor(int idx, java.awt.Color colorval) {
		if (levelset_colors == null) {levelset_colors = new java.util.Vector();}
		if (levelset_colors.size()==idx) levelset_colors.add(new java.awt.Color(colorval.getRed(), colorval.getGreen(), colorval.getBlue()));
		else levelset_colors.setElementAt(new java.awt.Color(colorval.getRed(), colorval.getGreen(), colorval.getBlue()), idx);
    }

	public static boolean sameCoordinates(ImplicitPolynomial2D polyA, ImplicitPolynomial2D polyB) {
		// translation vector
		javax.vecmath.Point2d translationA = null;
		javax.vecmath.Point2d translationB = null;

		if (translationA != null) {
			if (translationB == null) {
				System.out.println("FAIL 2 translationA = "+translationA+" translationB = "+translationB);
				return false;
				}
			if (!translationA.epsilonEquals(translationB, 1E-10)) {System.out.println("FAIL 1"); return false; }
		} else if (translationB != null) {System.out.println("FAIL 3 translationB = "+translationB); return false; }

		// normalization factor
		double rnormA = 0;
		double rnormB = 0;

		if (rnormA != rnormB) { System.out.println("FAIL 4"); return false;}
		return true;
	}

	/** a function supposed to set the coordinate system of any polynomial having different translation or normalization model to that of polyA
	 * Once the polynomial parameters have been adjusted the appropriate coefficient vector tranformation needs to be done so that the geometric model remains the same.
	 *
	 * @param polyA ImplicitPolynomial2D
	 */
	public void setCoordinateSystem(ImplicitPolynomial2D polyA) {
		// translation vector
		javax.vecmath.Point2d translationA = null;
	}

	/**
	 * add two ImplicitPolynomial2D objects. The polynomials must have the same translation, normalization in order to make sense.
	 * @return ImplicitPolynomial2D
	 * @param polyA
	 * @param polyB
	 */
	public static ImplicitPolynomial2D add(ImplicitPolynomial2D polyA, ImplicitPolynomial2D polyB) {
		// currently huge assumption here that coefficient vectors are in the same order
		// also polynomials A and B should share the same coefficients coordinate system
		// TODO add maps so that we're not tied to the coordinate systems

		int degreeA = polyA.getDegree();
		int degreeB = polyB.getDegree();
		// The result takes the larger degree; because of the graded layout the smaller array is a
		// prefix, so adding index by index pairs like monomials.
		int degreeAB = (degreeA>degreeB)?degreeA:degreeB;

		double coeffsA[] = polyA.getCoefficients();
		double coeffsB[] = polyB.getCoefficients();

		double[] newcoeffVec = new double[(degreeAB+1)*(degreeAB+2)/2];

		int newmonom=0;

		if (!sameCoordinates(polyA, polyB)) {
			System.out.println("ImplicitPolynomial2D::add() the polynomials are not in the same coordinate system!");
			return null;
		}

		for (int i=0; i<newcoeffVec.length; i++) {
			// Example: an order 1 polynomial (3 entries) plus an order 2 one (6 entries) sums
			// indices 0-2 and copies indices 3-5 from the longer array.
			if ((i<coeffsA.length) && (i<coeffsB.length)) {newcoeffVec[i] = coeffsA[i]+coeffsB[i];}
			else if (i<coeffsA.length) {newcoeffVec[i] = coeffsA[i];}
			else if (i<coeffsB.length) {newcoeffVec[i] = coeffsB[i];}
			else System.out.println("Error in ImplicitPolynomial2D::add() should not be here!");
		}

		newmonom=0;
		ImplicitPolynomial2D polyAB = new ImplicitPolynomial2D(newcoeffVec, degreeAB);

		return polyAB;
	}

	public int getDimension() {

		// The layout is inferred from the coefficient count for this order: order+1 for 1D,
		// (order+1)(order+2)/2 for 2D, and (order+1)(order+2)(order+3)/6 for 3D. A single
		// coefficient is treated as a constant.
		if (coeffs.length<=1) {return 0;}

		else if (order+1 == coeffs.length) {return 1;}

		else if ((order+1)*(order+2)/2 == coeffs.length) {return 2;}

		else if ((order+1)*(order+2)*(order+3)/6 == coeffs.length) {return 3;}

		else System.out.println("Sorry polynomials of dimension > 3 not supported.");

		return -1;
	}

	public String toString() {
		int dimension = getDimension();
		int newmonom=0;

		String tostr = new String("");

		switch (dimension) {

		case 0:
			tostr += coeffs[0];
			break;

		case 1:

			for (int j=0; j<=order; j++) {
				// " + " is added only before non-negative coefficients, since negative numbers
				// print their own minus sign.
				if (j>0) { if (coeffs[newmonom]>=0) tostr += (" + ");}
				tostr += (coeffs[newmonom++]+"*x^"+j);
			}
			break;

		case 2:
			for (int j=0; j<=order; j++) {
				for (int k=0; k<=j; k++) {
					if (j>0) { if (coeffs[newmonom]>=0) tostr += (" + ");}
					tostr += (coeffs[newmonom++]+"*x^"+(j-k)+"*y^"+k);
				}
			}
			break;

		case 3:
			for (int i=0; i<=order; i++) {
				for (int j=0; j<=i; j++) {
					for (int k=0; k<=j; k++) {
						if (j>0) { if (coeffs[newmonom]>0) tostr += (" + ");}
						tostr += (coeffs[newmonom++]+"*x^"+(i-j)+"*y^"+(j-k)+"*z^"+k);
					}
				}
			}
			break;

		default: tostr += "Sorry polynomials of dimension > 3 not supported.";
		}

		return tostr;
	}

	public static ImplicitPolynomial2D multiply(ImplicitPolynomial2D polyA, ImplicitPolynomial2D polyB) {
		int degreeA = polyA.getDegree();
		int degreeB = polyB.getDegree();

		double coeffsA[] = polyA.getCoefficients();
		double coeffsB[] = polyB.getCoefficients();

		// Returns null when sameCoordinates reports different coordinate systems.
		if (!sameCoordinates(polyA, polyB)) {
			System.out.println("ImplicitPolynomial2D::multiply() the polynomials are not in the same coordinate system!");
			return null;
		}

		double coeffsAB[] = multiply2Dpolynomials(degreeA, coeffsA, degreeB, coeffsB);

		// Degrees add under multiplication, and the coefficient array is sized to match.
		int degreeAB = degreeA + degreeB;
		ImplicitPolynomial2D prodAB = new ImplicitPolynomial2D(coeffsAB, degreeAB);

		return prodAB;
	}

	// check algorithm
	public static double[] multiply2Dpolynomials(int degreeA, double[] coeffsA,
												 int degreeB, double[] coeffsB) {
		int localdegree = degreeA + degreeB;
		double[] newcoeffVec = new double[(localdegree+1)*(localdegree+2)/2];

		int monomA=0;
		int monomB=0;

		for (int i=0; i<newcoeffVec.length; i++) newcoeffVec[i]=0.0;

		monomA = 0;
		// Every pair of monomials x^(j-k)y^k and x^(m-n)y^n adds its product at
		// x^(j-k+m-n)y^(k+n). Example: (1+x)(1+y), with A=[1,1,0] and B=[1,0,1], gives 1 + x + y +
		// xy, where xy is at index 4.
		for (int j=0; j<=degreeA; j++) {
			for (int k=0; k<=j; k++) {

				monomB = 0;
				for (int m=0; m<=degreeB; m++) {
					for (int n=0; n<=m; n++) {
						int newmonom = getMonomialIndex(j-k+(m-n), k+n);

						newcoeffVec[newmonom] += coeffsA[monomA] * coeffsB[monomB];
						monomB++;
					}
				}
				monomA++;
			}
		}

		int newmonom=0;
		return(newcoeffVec);
	}

	/**
	 * Equivalent to degree(degree+1)/2 + ypow, found by scanning the degree block. Example: (1,1)
	 * has degree 2, the block starts at 3, so the index is 4.
	 */
	public static int getMonomialIndex(int xpow, int ypow) {
		int degree = xpow + ypow;

		int monom_idx = degree*(degree+1)/2;
		for (int k=0;k<=degree;k++) {
			if ((degree-k==xpow)&&(k==ypow)) {return monom_idx;}
			else ++monom_idx;
		}
		return 0;
	}

	// (x/r)^iy^(i+j)
	// jr^(i+j)
	public ImplicitPolynomial2D rescalePolynomial2D(double r) {
		int norder = order;
		double ncoeffs[] = new double[coeffs.length];
		int m=0;

		for (int i=0;i<coeffs.length;i++) {ncoeffs[i]=coeffs[i];}

		for (int j=0;j<=order;j++) {
			for (int k=0;k<=j;k++) {
				double rpow = ((double)(j-k))+((double)k);
				ncoeffs[m]/=Math.pow(r,rpow);
				m++;
			}
		}

		ImplicitPolynomial2D normIP = new ImplicitPolynomial2D(ncoeffs, norder);
		return normIP;
	}


	/**
	 * Builds q(x,y) = p(x - t.x, y - t.y), which moves the zero set by +t, by binomially expanding
	 * every monomial. Example: p = x with t = (2,0) gives -2 + x.
	 */
	public ImplicitPolynomial2D translate(javax.vecmath.Point2d translation) {
		double[] translationCoeffVec = new double[coeffs.length];
		for (int i=0; i<coeffs.length; i++) { translationCoeffVec[i] = 0.0;}

		int monom=0;
		// The caller's translation point is negated in place and stays negated after the call.
		translation.scale(-1.0);
		for (int j=0; j<=order; j++) {
			for (int k=0; k<=j; k++) {
				int newmonom=0;
				// newmonom walks the graded positions up to degree j. The test keeps only the
				// powers x^(p-m)y^m that can come out of (x-tx)^(j-k)(y-ty)^k.
				for (int p=0; p<=j; p++) {
					for (int m=0; m<=p; m++) {
						if ((p-m<=j-k) && (m<=k)) {
							translationCoeffVec[newmonom] += coeffs[monom] *
								Math.pow(translation.x,(j-k)-(p-m)) *
								Math.pow(translation.y,(k-m)) *
								getBinomialCoefficient((j-k), (p-m)) *
								getBinomialCoefficient((k), (m))

								;
							getBinomialCoefficient((j-k), (p-m));getBinomialCoefficient((k), (m));

						}

						newmonom++;
					}
				}
				monom++;
			}
		}

		ImplicitPolynomial2D transIP = new ImplicitPolynomial2D(translationCoeffVec, order);
		return transIP;
	}



	/**
	 * Uses int arithmetic, which is exact through 12!.
	 */
	public static int factorial(int n) {
		if (n==0) {return 1;}
		else {return n*factorial(n-1);}
	}

	/**
	 * n!/(m!(n-m)!) computed with integer division and returned as 0 when the denominator product
	 * is 0. Example: (4,2) gives 24/(2*2) = 6.
	 */
	public static double getBinomialCoefficient(int n, int m) {
		int r1 = factorial(n);
		int r2 = factorial(m);
		int r3 = factorial(n-m);
		int r;

		if ((r2*r3) != 0) { r = r1 / (r2*r3); }
		else {r=0;}

		return r;
	}

	public static ImplicitPolynomial2D multiply1D(ImplicitPolynomial2D polyA, ImplicitPolynomial2D polyB) {
		int degreeA = polyA.getDegree();
		int degreeB = polyB.getDegree();

		double coeffsA[] = polyA.getCoefficients();
		double coeffsB[] = polyB.getCoefficients();

		double coeffsAB[] = multiply1Dpolynomials(degreeA, coeffsA, degreeB, coeffsB);

		int degreeAB = degreeA + degreeB;
		ImplicitPolynomial2D prodAB = new ImplicitPolynomial2D(coeffsAB, degreeAB);

		return prodAB;
	}

	/**
	 * Convolves two one-variable coefficient arrays (lowest power first), so coeffsA[j]*coeffsB[k]
	 * goes to power j+k.
	 */
	public static double[] multiply1Dpolynomials(int degreeA, double[] coeffsA,
												 int degreeB, double[] coeffsB) {
		int localdegree = degreeA + degreeB;
		double[] newcoeffVec = new double[localdegree+1];

		int monom=0;

		for (int i=0; i<newcoeffVec.length; i++) newcoeffVec[i]=0.0;

		for (int j=0; j<=degreeA; j++) {
			for (int k=0; k<=degreeB; k++) {
				int newmonom = getMonomialIndex(k+j);

				newcoeffVec[newmonom] += coeffsA[monom] * coeffsB[k];
			}
			monom++;
		}
		return(newcoeffVec);
	}

	public static int getMonomialIndex(int xpow) {
		return xpow;
	}

	public static int getMonomialIndex(int xpow, int ypow, int zpow) {
		int degree = xpow + ypow + zpow;

		// The degree block starts at the count of 3-variable monomials of lower degree, and
		// entries run x^(d-k)y^(k-l)z^l. Example: (0,0,1) has degree 1, starts at 1 and is found
		// at index 3.
		int monom_idx = degree*(degree+1)*(degree+2)/6;
		for (int k=0;k<=degree;k++) {
			for (int l=0;l<=k;l++) {
				if ((degree-k==xpow)&&(k-l==ypow)&&(l==zpow)) {return monom_idx;}
				else ++monom_idx;
			}
		}
		return 0;
	}

	public double evaluateIP(double x, double y, double z) {
		return evaluateIP(new javax.vecmath.Point3d(x,y,z));
	}

	/**
	 * Loops in the same order as the 3-argument getMonomialIndex, so coefficients must use that 3D
	 * graded layout.
	 */
	public double evaluateIP(javax.vecmath.Point3d p) {
    double value=0;
    int m=0;
    for (int i=0;i<=order;i++) {
      for (int j=0;j<=i;j++) {
				for (int k=0;k<=j;k++) {
					value+=(coeffs[m++]*Math.pow(p.x,(i-j))*Math.pow(p.y,(j-k))*Math.pow(p.z,k));
				}
      }
    }
    return value;
  }

/**
 * Runs zroots with polishing on a fixed degree-16 real polynomial and prints the roots, sorted by
 * real part.
 */
static public void main(String[] args) {
	int degree = 16;
	Complex[] a = new Complex[degree+1];
	double[] a1 = new double[degree+1];
	int i;
	for (i=0;i<=degree;i++) {a[i]=new Complex(0.0,0.0);}
	a[0].r=9118.545214957507;
	a[1].r=22206.342450976932;
	a[2].r=-12217.339783647425;
	a[3].r=-89297.64969544971;
	a[4].r=-86384.90829703529;
	a[5].r=9390.875181613519;
	a[6].r=47777.0635541995;
	a[7].r=4639.969564207564;
	a[8].r=-15574.496350587146;
	a[9].r=-1451.4801909332837;
	a[10].r=3184.416461789805;
	a[11].r=-138.95945984524678;
	a[12].r=-374.05850930139536;
	a[13].r=86.48727027999223;
	a[14].r=5.377414068178762;
	a[15].r=-4.43417488982343;
	a[16].r=0.5257121987270976;

	for (i=0;i<=degree;i++) {a1[i]=a[i].r;}

	ImplicitPolynomial2D testIP = new ImplicitPolynomial2D();

	Complex[] zroots = testIP.zroots(a1,true);
	for (i=0;i<degree;i++) System.out.println("Root "+i+" = "+zroots[i]);
}

}
