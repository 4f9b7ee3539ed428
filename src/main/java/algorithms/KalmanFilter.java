package algorithms;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import loaders.MatrixStream;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.MatrixParameters;

import utils.Java3DUtils;

public class KalmanFilter {
    // dimension of space - dimension = 2 for 2D, dimension = 3 for 3D
    int dimension;
    /**
     * g = parameterization of transform (state vector)
     *   2D: g = [ theta Tx Ty ]
     *   3D: g = [ rx ry rz Tx Ty Tz ], where r is the rotation axis scaled by the angle
     */
    
    // point sets as Gaussian distributions
    GaussianDistribution[] pointSetA;
    GaussianDistribution[] pointSetB;
    
    GaussianDistribution prevState;
    
    // current state vector
    GaussianDistribution currentState;
    
    // state covariance matrix
    Matrix stateMatrix;
    
    // index of data to process
    int index;

    static final double THETA_ZERO = 0.000001;
    static final double THETA_REFLECTION = 0.000001;

    /**
     * The state length is 3 in 2D and 6 in 3D. stateCovariance must have matching size.
     */
    public KalmanFilter(int dimension, GaussianDistribution[] pointSetA, GaussianDistribution[] pointSetB, Matrix stateCovariance) {
        this.dimension = dimension;
        this.pointSetA = pointSetA;
        this.pointSetB = pointSetB;
        Matrix state0 = null;
        switch (dimension) {
            case 2:
                state0 = new Matrix(3,1);
                for (int i=0; i<3; i++)
                    state0.data[i][0] = 0.0;
                break;
            case 3:
                // The z rotation component starts at 0.01 rather than 0, so the rotation vector
                // has a nonzero length when it is first turned into an axis and an angle.
                state0 = new Matrix(6,1);
                for (int i=0; i<6; i++) 
                    if (i==2) state0.data[i][0] = 0.01;
                    else state0.data[i][0] = 0.0;
        }
        currentState = new GaussianDistribution(new MatrixParameters(state0), stateCovariance);
        index = 0;
    }
    
    /** convert a 4x4 or 3x3 transform matrix into a 6x1 or 3x1 state vector, respectively */
    public Matrix convertMatrixTransformToStateVector(Matrix transformVal) {
        // Only dimensions 2 and 3 are handled. Any other value returns null.
        switch (dimension) {
            case 2:
                return convertMatrixTransformToStateVector2D(transformVal);
            case 3:
                return convertMatrixTransformToStateVector3D(transformVal);
            default:
                return (Matrix) null;
        }
    }
    
    /** convert a 4x4 or 3x3 transform matrix into a 6x1 or 3x1 state vector, respectively */
    public static Matrix convertMatrixTransformToStateVector(int dim, Matrix transformVal) {
        switch (dim) {
            case 2:
                return convertMatrixTransformToStateVector2D(transformVal);
            case 3:
                return convertMatrixTransformToStateVector3D(transformVal);
            default:
                return (Matrix) null;
        }
    }
    
    public static Matrix convertMatrixTransformToStateVector3D(Matrix transformVal) {
        Matrix g = new Matrix(6,1);
        
        // The transform is 4x4 homogeneous, read through Java3D.
        Transform3D T3d = Java3DUtils.convertMatrixToTransform3D(transformVal);
        Quat4d rotationQuat = new Quat4d();
        AxisAngle4d rotation = new AxisAngle4d();
        Vector3d translation = new Vector3d();
        // Transform3D.get fills in both the rotation quaternion and the translation. The
        // quaternion then goes through AxisAngle4d to get the axis and the angle.
        T3d.get(rotationQuat, translation);
        rotation.set(rotationQuat);

        // The axis from AxisAngle4d is scaled by its angle to get the rotation vector. For a 90
        // degree turn about z, this gives [0 0 1.5708].
        g.data[0][0] = rotation.x*rotation.angle;
        g.data[1][0] = rotation.y*rotation.angle;
        g.data[2][0] = rotation.z*rotation.angle;
        g.data[3][0] = translation.x;
        g.data[4][0] = translation.y;
        g.data[5][0] = translation.z;
        return g;
    }

    public static Matrix convertMatrixTransformToStateVector2D(Matrix transformVal) {
        Matrix g = new Matrix(3,1);
        // The signed angle comes back, in the range -pi to pi, because atan2 reads both the sine
        // and the cosine entries. The translation is taken from the third column.
        g.data[0][0] = Math.atan2(transformVal.data[0][1], transformVal.data[0][0]);
        g.data[1][0] = transformVal.data[0][2];
        g.data[2][0] = transformVal.data[1][2];
        return g;
    }

    /** convert a 6x1 or 3x1 state vector into a 4x4 or 3x3 transform matrix, respectively */
    public Matrix convertStateVectorToMatrixTransform(Matrix stateVec) {
        switch (dimension) {
            case 2:
                return convertStateVectorToMatrixTransform2D(stateVec);
            case 3:
                return convertStateVectorToMatrixTransform3D(stateVec);
            default:
                return (Matrix) null;
        }
    }
    /** convert a 6x1 or 3x1 state vector into a 4x4 or 3x3 transform matrix, respectively */
    public static Matrix convertStateVectorToMatrixTransform(int dim, Matrix stateVec) {
        switch (dim) {
            case 2:
                return convertStateVectorToMatrixTransform2D(stateVec);
            case 3:
                return convertStateVectorToMatrixTransform3D(stateVec);
            default:
                return (Matrix) null;
        }
    }

    /** convert a  6x1 state vector into a 4x4 transform matrix */
    public static Matrix convertStateVectorToMatrixTransform3D(Matrix stateVec) {
        Matrix transformVal = new Matrix(4,4);
        Matrix r = new Matrix(3,1);
        Matrix t = new Matrix(3,1);
        r.data[0][0] = stateVec.data[0][0];
        r.data[1][0] = stateVec.data[1][0];
        r.data[2][0] = stateVec.data[2][0];
        t.data[0][0] = stateVec.data[3][0];
        t.data[1][0] = stateVec.data[4][0];
        t.data[2][0] = stateVec.data[5][0];
        
        Vector3d translation = new Vector3d(t.data[0][0], t.data[1][0], t.data[2][0]);
        // Theta is the length of the rotation vector r, and n is r divided by theta, so n is a
        // unit axis. A zero r is kept as is and gives no rotation. For example, r = [0 0 0.01] gives theta = 0.01
        // and n = [0 0 1].
        double theta = Math.sqrt(Matrix.multiply(r.transpose(), r).data[0][0]);
        Matrix n = (theta > 0.0) ? r.scale(1.0/theta) : r;
        // Java3D takes the axis components first and the angle in radians last. Passing theta
        // together with n gives back the same rotation that r encodes.
        AxisAngle4d rotation = new AxisAngle4d(n.data[0][0], n.data[1][0], n.data[2][0], theta);
        Transform3D T3d = new Transform3D();
        T3d.setRotation(rotation);
        T3d.setTranslation(translation);
        
        return Java3DUtils.convertTransform3DToMatrix(T3d);
    }

    /** convert a  3x1 state vector into a 3x3 transform matrix */
    public static Matrix convertStateVectorToMatrixTransform2D(Matrix stateVec) {
        Matrix transformVal = new Matrix(3,3);
        // This builds the 3x3 homogeneous transform [[cos, sin, tx], [-sin, cos, ty], [0, 0, 1]].
        // For example, the state [pi/2, 1, 2] gives [[0, 1, 1], [-1, 0, 2], [0, 0, 1]].
        double cosTheta = Math.cos(stateVec.data[0][0]);
        double sinTheta = Math.sin(stateVec.data[0][0]);
        transformVal.data[0][0] = cosTheta;
        transformVal.data[0][1] = sinTheta;
        transformVal.data[1][0] = -sinTheta;
        transformVal.data[1][1] = cosTheta;
        transformVal.data[0][2] = stateVec.data[1][0];
        transformVal.data[1][2] = stateVec.data[2][0];
        transformVal.data[2][2] = 1.0;
        return transformVal;
    }

    /** process the next pair of points and update the state, cycling through the point sets */
    public void update() {
        // Pairs are matched by index, so pointSetB needs at least as many entries as pointSetA.
        computeResidual(pointSetA[index], pointSetB[index]);
        index++;
        // The index wraps to 0, so repeated calls cycle over the point sets without end.
        if (index == pointSetA.length)
            index=0;
    }
    
    /** update the state from one pair of points and return the residual between observed and predicted point */
    public Matrix computeResidual(GaussianDistribution YProb, GaussianDistribution XProb) {
        boolean optVerbose = false;
        
        // state
        Matrix T = convertStateVectorToMatrixTransform(currentState.getMean().convertParameterVectorToMatrix());
        // y is the point that is transformed by the state and predicted. x is the observation it
        // is compared against.
        Matrix y = YProb.getMean().convertParameterVectorToMatrix();
        Matrix x = XProb.getMean().convertParameterVectorToMatrix();
        // The upper-left block of the homogeneous transform is the rotation, and the last column
        // is the translation.
        Matrix stateRotation = new Matrix(dimension,dimension);
        for (int i=0; i<dimension; i++)
            for (int j=0; j<dimension; j++)
                stateRotation.data[i][j] = T.data[i][j];
        Matrix stateTranslation = new Matrix(dimension,1);
        for (int i=0; i<dimension; i++)
            stateTranslation.data[i][0] = T.data[i][dimension];
        //   y_prime = rotation * y + translation
        Matrix yprime = Matrix.add( Matrix.multiply(stateRotation, y), stateTranslation );

        // residual
        Matrix h = Matrix.sub( x, yprime );
        if (optVerbose) {
            System.out.println("rotation = [" + stateRotation + "]");
            System.out.println("translation = [" + stateTranslation + "]");
            System.out.println("y = [" + y + "]");
            System.out.println("x = [" + x + "]");
            System.out.println("yprime = " + yprime + "]");
            System.out.println("h = [" + h + "]");
        }

        // Jacobian of the measurement with respect to the state
        Matrix g = currentState.getMean().convertParameterVectorToMatrix();
        Matrix M = computeJacobian(y, g);
        // The Jacobian is negated because the residual is x minus the prediction, so the residual
        // falls as the prediction rises.
        M = M.scale(-1.0);
        // SigmaZ a noisy covariance - sum of uncertainties in Gaussian probabilities 
        // of x (unknown) and y (known)
        // multivariate covariance - SigmaXPrime = cov_rotate * SigmaY * cov_rotate'
        Matrix SigmaXPrime = Matrix.multiply(Matrix.multiply(stateRotation, YProb.getCovariance()), stateRotation.transpose());
        Matrix SigmaZ = Matrix.add(XProb.getCovariance(), SigmaXPrime);

        // The filter's own covariance matrix is taken as the prior Sigma for this step.
        stateMatrix = currentState.getCovariance();

        // Kalman gain
        // K = Sigma*M'*(SigmaZ + M*Sigma*M')^-1
        Matrix tmpA = Matrix.add(SigmaZ, Matrix.multiply( Matrix.multiply(M,stateMatrix), M.transpose()));
        // The innovation covariance has to be invertible. It is dimension by dimension, so 2x2 or
        // 3x3.
        tmpA = tmpA.invert();
        Matrix K = Matrix.multiply( Matrix.multiply(stateMatrix, M.transpose()), tmpA );

        // g' = g - K*h
        Matrix nextState = Matrix.sub ( g, Matrix.multiply(K, h) );
                
        // Sigma' = Sigma - Sigma*m'*tmpA*M*Sigma
        if (dimension==3)
            stateMatrix = Matrix.multiply( Matrix.sub(Matrix.Identity(6), Matrix.multiply(K,M)), stateMatrix );
        else 
            stateMatrix = Matrix.multiply( Matrix.sub(Matrix.Identity(3), Matrix.multiply(K,M)), stateMatrix );

        // The mean and covariance are written back so that the next update starts from this
        // posterior.
        currentState.setMean(new MatrixParameters(nextState));
        currentState.setCovariance(stateMatrix);
        Matrix Tnew = convertStateVectorToMatrixTransform(nextState);
        if (optVerbose) {
            System.out.println("tmpA = [" + tmpA + "]");
            System.out.println("M = [" + M + "]");
            System.out.println("SigmaZ = [" + SigmaZ + "]");
            System.out.println("stateMatrix = [" + stateMatrix + "]");
            System.out.println("K = [" + K + "]");
            System.out.println("Tnew = [" + Tnew + "]");
        }
        return h;
    }
    
    /** construct Jacobian 
     * @param x - point
     * @param g - state vector for rotation matrix
     */
    public Matrix computeJacobian(Matrix x, Matrix g) {
        switch (dimension) {
            case 2:
                return computeJacobian2D(x, g);
            case 3:
                return computeJacobian3D(x, g);
            default:
                return (Matrix) null;
        }
    }

    /** construct Jacobian 
     * @param x - point
     * @param g - state vector for rotation matrix
     */
    public static Matrix computeJacobian(int dim, Matrix x, Matrix g) {
        switch (dim) {
            case 2:
                return computeJacobian2D(x, g);
            case 3:
                return computeJacobian3D(x, g);
            default:
                return (Matrix) null;
        }
    }
    
    /** construct Jacobian for 2D case */
    public static Matrix computeJacobian2D(Matrix x, Matrix g) {
        Matrix Jacobian = new Matrix (2,3);
        double sinTheta = Math.sin(g.data[0][0]);
        double cosTheta = Math.cos(g.data[0][0]);
        // These are the derivatives of the rotated point with respect to theta, using the same
        // sign convention as the 2D state-to-matrix conversion. The translation columns are the
        // unit vectors.
        Jacobian.data[0][0] = -sinTheta*x.data[0][0] + cosTheta*x.data[1][0]; 
        Jacobian.data[1][0] = -cosTheta*x.data[0][0] - sinTheta*x.data[1][0];
        Jacobian.data[0][1] = 1.0;
        Jacobian.data[1][1] = 0.0;
        Jacobian.data[0][2] = 0.0;
        Jacobian.data[1][2] = 1.0;
        return Jacobian;
    }
    
    
    /** construct Jacobian for 3D case */
    public static Matrix computeJacobian3D(Matrix x, Matrix g) {
        boolean optVerbose = false;
        Matrix Jacobian = new Matrix(3,6);
        // x is point x and is the same as y if no noise is present
        // g is the state vector
        Matrix Sx = generateSMatrix(x);
        // The state is turned into a transform and back into an axis and an angle. This way the
        // Jacobian uses the same axis and angle that Java3D produces for g.
        Transform3D T3d = Java3DUtils.convertMatrixToTransform3D(convertStateVectorToMatrixTransform3D(g));
        Quat4d rotationQuat = new Quat4d();
        AxisAngle4d rotation = new AxisAngle4d();
        T3d.get(rotationQuat);
        rotation.set(rotationQuat);
        
        Matrix axisRotation = new Matrix(3,1);
        axisRotation.data[0][0] = rotation.x;
        axisRotation.data[1][0] = rotation.y;
        axisRotation.data[2][0] = rotation.z;
        
        Matrix Sn = generateSMatrix(axisRotation);
        double theta = rotation.angle;
        Matrix Sr = null;
        Sr = Sn.scale(rotation.angle);

        // These are truncated series coefficients in theta squared. For theta = 0.1, alpha =
        // 0.998333, beta = 0.499583, gamma = 0.333 and delta = -0.0833. They are accurate only
        // while theta stays small.
        double alpha = 1.0 - (theta*theta)/6.0;
        double beta = 1/2.0 - (theta*theta)/24.0;
        double gamma = 1/3.0 - (theta*theta)/30.0;
        double delta = -1/12.0 + (theta*theta)/180.0;
        
        Matrix r = axisRotation.scale(theta);
        // rotation part of the Jacobian = term1 + term2

        Matrix term1A = (Matrix.multiply(r, r.transpose()).scale(gamma));
        Matrix term1B = (Sr.scale(-beta));
        Matrix term1C = (Matrix.Identity(3).scale(alpha));
        // This is the rotation block of the Jacobian. It is the derivative of the rotated point
        // with respect to the rotation vector, expressed through the skew matrix of the point.
        Matrix term1 = Matrix.multiply( Sx, Matrix.add(term1A, Matrix.add(term1B, term1C))).scale(-1);
        
        Matrix term2A = (Matrix.multiply(r, r.transpose()).scale(delta));
        Matrix term2B = (Matrix.Identity(3).scale(2*beta));
        Matrix term2 = Matrix.multiply ( Sr, Matrix.multiply(Sx, Matrix.add(term2A, term2B))).scale(-1);
        if (optVerbose) {
            System.out.println("theta = " + theta + " alpha = " + alpha + " beta = " + beta + " gamma = " + gamma + " delta = " + delta);
            System.out.println("term1 = [" + term1 + "]");
            System.out.println("term2 = [" + term2 + "]");
        }
        
        Matrix rotationJacobian = Matrix.add( term1, term2 );
        for (int i=0; i<3; i++)
            for (int j=0; j<3; j++)
                Jacobian.data[i][j]  = rotationJacobian.data[i][j];

        // A transformed point changes one to one with translation, so the last three columns are
        // the identity.
        Matrix translationJacobian = Matrix.Identity(3);
        for (int i=0; i<3; i++)
            for (int j=0; j<3; j++)
                Jacobian.data[i][j+3]  = translationJacobian.data[i][j];

        return Jacobian;
    }
    
    
    /** generate skew symmetric matrix from 3x1 vector
     *   [  0   -x3  x2 ]
     *   [ x3    0  -x1 ]
     *   [-x2    x1  0  ]
     */
    public static Matrix generateSMatrix(Matrix x) {
        // The matrix is cleared first because only the six off-diagonal entries are set below. The
        // diagonal has to stay zero. Sx times v equals x cross v.
        Matrix Sx = new Matrix(3,3);
        Sx.clear();
        Sx.data[0][1] = -x.data[2][0];
        Sx.data[0][2] =  x.data[1][0];
        Sx.data[1][0] =  x.data[2][0];
        Sx.data[1][2] = -x.data[0][0];
        Sx.data[2][0] = -x.data[1][0];
        Sx.data[2][1] =  x.data[0][0];
        return Sx;
    }
    
    /**
     * main code fragment to run tests
     */
    public static void main (String[] args) {
        
        MatrixStream MAXstream = null;
        System.out.println("Arguments parsed:");
        for (int i=0; i<args.length; i++)
            System.out.println(args[i]);
        System.out.println("Opening input datafile " + args[0]);

        // open file and read in contents
        try {
            FileInputStream infile = new FileInputStream( args[0] );
            DataInputStream is1      = new DataInputStream ( infile );
            if ( is1 == null )
                System.exit(0);
            MAXstream = new MatrixStream();
            // The first two matrices the stream yields are used as the point sets.
            MAXstream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
            MAXstream.readStream( is1 );
        } catch ( IOException e ) { e.printStackTrace(); System.err.println (e.toString());}
        MAXstream.octaveCompatibleWrite( System.out );
        Matrix[] pointSets = MAXstream.getMatrices();
        Matrix p1 = pointSets[0];
        Matrix p2 = pointSets[1];
        
        // data for testing is two point sets p1 = p2'*R
        int dim = p1.getColumns();
        // R is the identity here, so p2 keeps its values and is only transposed twice.
        Matrix R = Matrix.Identity(dim);
        Matrix t = new Matrix(dim, 1);
        p2 = Matrix.multiply(R, p2.transpose()).transpose();

        // convert point sets to Gaussian distributions
        GaussianDistribution[] ptSetA = new GaussianDistribution[p1.getRows()];
        GaussianDistribution[] ptSetB = new GaussianDistribution[p2.getRows()];

        // convert original points, X
        for (int i=0; i<ptSetA.length; i++) {
            // row point
            Matrix Xi = new Matrix(dim, 1);
            for (int j=0; j<dim; j++)
                Xi.data[j][0] = p1.data[i][j];
            ptSetA[i] = new GaussianDistribution(dim);
            ptSetA[i].setMean(new MatrixParameters(Xi));
            // Every point gets unit covariance.
            ptSetA[i].setCovariance(Matrix.Identity(dim));
        }
        
        // convert edited points, Y
        for (int i=0; i<ptSetB.length; i++) {
            // row point
            Matrix Yi = new Matrix(dim, 1);
            for (int j=0; j<dim; j++)
                Yi.data[j][0] = p2.data[i][j];
            ptSetB[i] = new GaussianDistribution(dim);
            ptSetB[i].setMean(new MatrixParameters(Yi));
            Matrix cov = Matrix.Identity(dim);
            ptSetB[i].setCovariance(cov);
        }
        
        Matrix stateCov;
        // The state covariance starts as the identity, sized to the state length.
        if (dim==2) stateCov = Matrix.Identity(3);
        else if (dim==3) stateCov = Matrix.Identity(6);
        else stateCov = null;
            
        // define state and covariance vectors for mean and covariance, respectively
        System.out.println("dim=" + dim);
        KalmanFilter aligner = new KalmanFilter(dim, ptSetA, ptSetB, stateCov);
        Matrix g = null;
        if (dim == 2) 
            g = new Matrix(3,1);
        else {
            g = new Matrix(6,1);
            // This uses the same nonzero z rotation seed as the filter's initial state.
            g.data[2][0] = 0.01;
        }

        // test accuracy of different methods - gradient descent
        int MAXITER = 500;
        Matrix T = null;
        T = aligner.gradientDescent(dim, p1, p2, g, MAXITER);
        System.out.println("T_gradDescent=[" + T + "]");
        
        // test accuracy of different methods - Gauss-Newton method
        T = aligner.minimizeGaussNewton(dim, p1, p2, g, 5);
        System.out.println("T_GaussNewton=[" + T + "]");
        
        // test accuracy of different methods - Levenberg-Marquardt method
        T = aligner.minimizeLevenbergMarquardt(dim, p1, p2, g, 4);
        System.out.println("T_LevenbergMarquardt=[" + T + "]");
        
        // test accuracy of different methods - Kalman filter
        for (int i=0; i<MAXITER; i++)
            aligner.update();
        
        T = aligner.convertStateVectorToMatrixTransform(aligner.currentState.getMean().convertParameterVectorToMatrix());
        System.out.println("T_Kalman=[" + T + "]");
    }

    public Matrix gradientDescent(int dim,
                                  Matrix ptSetA, Matrix ptSetB,
                                  Matrix g,
                                  int MAXITER
                                  ) {
        // moves in the direction of the negative of the gradient

        boolean optVerbose = false;
        /*
         * A - original position of points
         * B - measured position of points
         * g = parameterization of transform
         */

        double EPSILON = 0.08;

        Matrix A = new Matrix(dim,1);
        Matrix B = new Matrix(dim,1);
        Matrix Aprime = new Matrix(dim,1);
        Matrix AHomogeneous = new Matrix(dim+1,1);

        // The starting state is copied, so the caller's g is not changed by the iterations.
        Matrix gprime = new Matrix(g);
        
        if (optVerbose) {
            System.out.println("g=[" + g + "]");
            System.out.println("A=[" + A + "]");
            System.out.println("B=[" + B + "]");
        }
        // Each outer iteration makes one pass over every point pair, updating the state after each
        // pair.
        for (int i=0; i<MAXITER; i++) {
            for (int k=0; k<ptSetA.getRows(); k++) {
                for (int j=0; j<dim; j++) {
                    A.data[j][0] = ptSetA.data[k][j];
                    B.data[j][0] = ptSetB.data[k][j];
                }

                // N-dimensional Euclidean transform of A and compute Aprime
                // Aprime(k) = T * A(k)
                Matrix T = convertStateVectorToMatrixTransform(dim, gprime);
                for (int j=0; j<dim; j++)
                    AHomogeneous.data[j][0] = A.data[j][0];
                // A trailing 1 makes the point homogeneous, so the translation column of T is
                // applied.
                AHomogeneous.data[dim][0] = 1.0;

                Matrix AprimeHomogeneous = Matrix.multiply( T, AHomogeneous );
                for (int j=0; j<dim; j++)
                    Aprime.data[j][0] = AprimeHomogeneous.data[j][0];

                // compute AmB and || AmB || = sqrt((AmB)'(AmB))
                Matrix AmB = Matrix.sub(Aprime, B);
                double AmBLength = Math.sqrt(Matrix.multiply(AmB.transpose(), AmB).data[0][0]);
                
                Matrix J = computeJacobian(dim, A, gprime);
                Matrix grad = Matrix.multiply( J.transpose(), AmB );
                // The step is scaled by EPSILON and also by the residual length, so far-off points
                // take larger steps.
                grad = grad.scale(-1.0*EPSILON*AmBLength);
                gprime = Matrix.add(gprime, grad);
                if (optVerbose) {
                    System.out.println("T=[" + T + "]");
                    System.out.println("Aprime=[" + Aprime + "]");
                    System.out.println("AmB=[" + AmB + "]");
                    System.out.println("J=[" + J.transpose() + "]");
                    System.out.println("grad=[" + grad + "]");
                    System.out.println("gprime=[" + gprime + "]");
                }
            }
        }
        // The instance conversion is used here, so the result follows this filter's dimension
        // rather than the dim argument.
        return convertStateVectorToMatrixTransform(gprime);
    }

    public Matrix minimizeGaussNewton(int dim,
                                      Matrix ptSetA, Matrix ptSetB,
                                      Matrix g,
                                      int MAXITER
                                      ) {
        boolean optVerbose = true;

        double EPSILON = 0.08;
        Matrix A = new Matrix(dim,1);
        Matrix B = new Matrix(dim,1);
        Matrix Aprime = new Matrix(dim,1);
        Matrix AHomogeneous = new Matrix(dim+1,1);

        Matrix gprime = new Matrix(g);

        for (int i=0; i<MAXITER; i++) {
            // J'J and J'(AmB) are summed over all the point pairs: J'J of a single pair is
            // singular, the sum over pairs in general position is not.
            Matrix Hessian = new Matrix(gprime.getRows(), gprime.getRows());
            Matrix JtAmB = new Matrix(gprime.getRows(), 1);
            for (int k=0; k<ptSetA.getRows(); k++) {
                for (int j=0; j<dim; j++) {
                    A.data[j][0] = ptSetA.data[k][j];
                    B.data[j][0] = ptSetB.data[k][j];
                }
                
                if (optVerbose) {
                    System.out.println("g=[" + g + "]");
                    System.out.println("A=[" + A + "]");
                    System.out.println("B=[" + B + "]");
                }

                // N-dimensional Euclidean transform of A and compute Aprime
                // Aprime(k) = T * A(k)
                Matrix T = convertStateVectorToMatrixTransform(dim, gprime);
                for (int j=0; j<dim; j++)
                    AHomogeneous.data[j][0] = A.data[j][0];
                AHomogeneous.data[dim][0] = 1.0;

                Matrix AprimeHomogeneous = Matrix.multiply( T, AHomogeneous );
                for (int j=0; j<dim; j++)
                    Aprime.data[j][0] = AprimeHomogeneous.data[j][0];

                // compute AmB
                Matrix AmB = Matrix.sub(Aprime, B);
                Matrix Jacobian = computeJacobian(dim, A, gprime);
                // J transposed times J approximates the Hessian of the squared residual.
                Hessian = Matrix.add(Hessian, Matrix.multiply(Jacobian.transpose(), Jacobian));
                JtAmB = Matrix.add(JtAmB, Matrix.multiply(Jacobian.transpose(), AmB));
                if (optVerbose) {
                    System.out.println("T=[" + T + "]");
                    System.out.println("Aprime=[" + Aprime + "]");
                    System.out.println("AmB=[" + AmB + "]");
                    System.out.println("J=[" + Jacobian.transpose() + "]");
                }
            }
            Matrix iHessian = Hessian.invert();
            // This is the Gauss-Newton step: the inverse of the summed J'J, times the summed
            // J'(AmB), subtracted from the state.
            Matrix grad = Matrix.multiply(iHessian, JtAmB);
            grad = grad.scale(-1.0);
            gprime = Matrix.add(gprime, grad);
            if (optVerbose) {
                System.out.println("H=[" + Hessian + "]");
                System.out.println("Hinv=[" + iHessian + "]");
                System.out.println("grad=[" + grad + "]");
                System.out.println("gprime=[" + gprime + "]");
            }
        }
        return convertStateVectorToMatrixTransform(gprime);
    }
    
    public Matrix minimizeLevenbergMarquardt(int dim,
                                      Matrix ptSetA, Matrix ptSetB,
                                      Matrix g,
                                      int MAXITER
                                      ) {
        boolean optVerbose = false;

        double EPSILON = 0.08;
        Matrix A = new Matrix(dim,1);
        Matrix B = new Matrix(dim,1);
        Matrix Aprime = new Matrix(dim,1);
        Matrix AHomogeneous = new Matrix(dim+1,1);

        Matrix gprime = new Matrix(g);

        if (optVerbose) {
            System.out.println("g=[" + g + "]");
            System.out.println("A=[" + A + "]");
            System.out.println("B=[" + B + "]");
        }
        
        // damping term added to the Hessian
        Matrix modifier = null; 
        if (dim == 2) {
            modifier = Matrix.Identity(3);
        } else {
            modifier = Matrix.Identity(6);
        }
        // Adding EPSILON times the identity keeps the approximate Hessian invertible even when a
        // single point leaves J'J rank deficient.
        modifier  = modifier.scale(EPSILON);

        for (int i=0; i<MAXITER; i++) {
            for (int k=0; k<ptSetA.getRows(); k++) {
                for (int j=0; j<dim; j++) {
                    A.data[j][0] = ptSetA.data[k][j];
                    B.data[j][0] = ptSetB.data[k][j];
                }
                
                // N-dimensional Euclidean transform of A and compute Aprime
                // Aprime(k) = T * A(k)
                Matrix T = convertStateVectorToMatrixTransform(dim, gprime);
                for (int j=0; j<dim; j++)
                    AHomogeneous.data[j][0] = A.data[j][0];
                AHomogeneous.data[dim][0] = 1.0;

                Matrix AprimeHomogeneous = Matrix.multiply( T, AHomogeneous );
                for (int j=0; j<dim; j++)
                    Aprime.data[j][0] = AprimeHomogeneous.data[j][0];

                // compute AmB
                Matrix AmB = Matrix.sub(Aprime, B);
                Matrix Jacobian = computeJacobian(dim, A, gprime);
                Matrix Hessian = Matrix.multiply(Jacobian.transpose(), Jacobian);
                Hessian = Matrix.add(Hessian, modifier);
                Matrix iHessian = Hessian.invert();
                Matrix grad = Matrix.multiply( Matrix.multiply(iHessian, Jacobian.transpose()), AmB );
                grad = grad.scale(-1.0);
                gprime = Matrix.add(gprime, grad);
                if (optVerbose) {
                    System.out.println("T=[" + T + "]");
                    System.out.println("Aprime=[" + Aprime + "]");
                    System.out.println("AmB=[" + AmB + "]");
                    System.out.println("J=[" + Jacobian.transpose() + "]");
                    System.out.println("grad=[" + grad + "]");
                    System.out.println("gprime=[" + gprime + "]");
                }
            }
        }
        return convertStateVectorToMatrixTransform(gprime);
    }
    

}
