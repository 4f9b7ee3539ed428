package math.rbf;

/**
 * Chooses a type of basis function to use.
 * Possible Types: Hardy, Multiquadric, Gaussian, Thinplate
 */
public enum RadialBasisType {

    /**
     * Hardy is filled as 1/sqrt(d²+c²), which is the inverse of the Multiquadric form.
     */
    Hardy,
    Multiquadric,
    Gaussian,
    Thinplate
}
