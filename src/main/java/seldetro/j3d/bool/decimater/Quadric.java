package seldetro.j3d.bool.decimater;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

//----------------------------------------------------------------------------

//Sums of quadrics utility for quadric-based decimation methods. See ModQuadric.
class Quadric
{
	/**
	 * Holds the symmetric 4x4 matrix [a b c d; b e f g; c f h i; d g i j] as its 10 distinct
	 * coefficients. A new quadric is all zeros and evaluates to 0 everywhere.
	 */
	public Quadric() {
		clear();
	}

	// creates a quadric with the fundamental error quadric from a plane equation with normal (a,b,c) and a distance d
	// from  the origin.
	public Quadric(double _a, double _b, double _c, double _d) {
		// Forms the outer product of (a,b,c,d), so evaluate returns (a*x+b*y+c*z+d)^2. This is a
		// squared distance only when (a,b,c) has unit length. Example: (0,0,1,0) gives h_ = 1 and
		// evaluates (x,y,3) to 9.
		set_distance_to_plane(_a, _b, _c, _d);
	}

	// keep symmetric
	public Quadric(double _a, double _b, double _c, double _d, double _e,
			double _f, double _g, double _h, double _i, double _j) {
		a_ = _a;
		b_ = _b;
		c_ = _c;
		d_ = _d;
		e_ = _e;
		f_ = _f;
		g_ = _g;
		h_ = _h;
		i_ = _i;
		j_ = _j;

	}

	// return a copy of the quadric
	Quadric copy() {
		// The copy is independent, so add and mul on it leave this quadric unchanged.
		return (new Quadric(a_, b_, c_, d_, e_, f_, g_, h_, i_, j_));
	}

	// set coefficients of symmetric quadric
	void set(double _a, double _b, double _c, double _d, double _e, double _f,
			double _g, double _h, double _i, double _j) {
		a_ = _a;
		b_ = _b;
		c_ = _c;
		d_ = _d;
		e_ = _e;
		f_ = _f;
		g_ = _g;
		h_ = _h;
		i_ = _i;
		j_ = _j;
	}

	// set the quadric to measure squared distance to point
	void set_distance_to_point(Vector3f _pt) {
		set(1.0, 0.0, 0.0, -_pt.x, 1.0, 0.0, -_pt.y, 1.0, -_pt.z, _pt.dot(_pt));
	}

	// set the quadric to measure squared distance to plane.
	void set_distance_to_plane(double _a, double _b, double _c, double _d) {
		// keep symmetric
		a_ = _a * _a;
		b_ = _a * _b;
		c_ = _a * _c;
		d_ = _a * _d;
		e_ = _b * _b;
		f_ = _b * _c;
		g_ = _b * _d;
		h_ = _c * _c;
		i_ = _c * _d;
		j_ = _d * _d;
	}

	// set the quadric to measure squared distance to plane, defined by normal and point
	void set_distance_to_plane(Vector3f _n, Vector3f _p) {
		// Uses d = -n·p so the plane passes through p.
		set_distance_to_plane(_n.x, _n.y, _n.z, -_n.dot(_p));
	}

	// set quadric to zero
	void clear() {
		j_ = 0.0;
		i_ = 0.0;
		h_ = 0.0;
		g_ = 0.0;
		f_ = 0.0;
		e_ = 0.0;
		d_ = 0.0;
		c_ = 0.0;
		b_ = 0.0;
		a_ = 0.0;
	}

	// add [this += _q]
	Quadric add(Quadric _q) {
		a_ += _q.a_;
		b_ += _q.b_;
		c_ += _q.c_;
		d_ += _q.d_;
		e_ += _q.e_;
		f_ += _q.f_;
		g_ += _q.g_;
		h_ += _q.h_;
		i_ += _q.i_;
		j_ += _q.j_;
		// Mutates in place and returns this for chaining. Copy first to keep the original.
		return this;
	}

	// mul [this *= _s]
	Quadric mul(double _s) {
		a_ *= _s;
		b_ *= _s;
		c_ *= _s;
		d_ *= _s;
		e_ *= _s;
		f_ *= _s;
		g_ *= _s;
		h_ *= _s;
		i_ *= _s;
		j_ *= _s;
		return this;
	}

	// matrix vector
	Vector4d mul(Vector4d v) {
		// Matrix times vector. It returns a new vector and does not change this quadric.
		return (new Vector4d(v.x * a_ + v.y * b_ + v.z * c_ + v.w * d_, v.x * b_
				+ v.y * e_ + v.z * f_ + v.w * g_, v.x * c_ + v.y * f_ + v.z * h_
				+ v.w * i_, v.x * d_ + v.y * g_ + v.z * i_ + v.w * j_));

	}

	// evaluate the quadric for the given point, return the square distance
	// measurement of the quadric. v is taken with w = 1
	public double evaluate(Vector3f v) {
		// Off-diagonal coefficients are doubled because each appears twice in the symmetric
		// matrix. This equals the Vector4d form with w = 1.
		return a_ * v.x * v.x + 2.0 * b_ * v.x * v.y + 2.0 * c_ * v.x * v.z
				+ 2.0 * d_ * v.x + e_ * v.y * v.y + 2.0 * f_ * v.y * v.z + 2.0
				* g_ * v.y + h_ * v.z * v.z + 2.0 * i_ * v.z + j_;
	}

	/// evaluate the quadric for the given point, return the square distance
	/// measurement of the quadric. v is in homogeneous coordinates
	public double evaluate(Vector4d v) {
		// Each w-coupled term carries one factor of w and j_ carries w*w, so scaling v by s scales
		// the result by s*s.
		return a_ * v.x * v.x + 2.0 * b_ * v.x * v.y + 2.0 * c_ * v.x * v.z
				+ 2.0 * d_ * v.x * v.w + e_ * v.y * v.y + 2.0 * f_ * v.y * v.z
				+ 2.0 * g_ * v.y * v.w + h_ * v.z * v.z + 2.0 * i_ * v.z * v.w + j_
				* v.w * v.w;
	}

	//--------------------------------------------------------------------------
	// accessors
	//--------------------------------------------------------------------------

	public double a() {
		return a_;
	}

	public double b() {
		return b_;
	}

	double c() {
		return c_;
	}

	double d() {
		return d_;
	}

	double e() {
		return e_;
	}

	double f() {
		return f_;
	}

	double g() {
		return g_;
	}

	double h() {
		return h_;
	}

	double i() {
		return i_;
	}

	double j() {
		return j_;
	}

	// alternative notation
	double xx() {
		return a_;
	}

	double xy() {
		return b_;
	}

	double xz() {
		return c_;
	}

	double xw() {
		return d_;
	}

	double yy() {
		return e_;
	}

	double yz() {
		return f_;
	}

	double yw() {
		return g_;
	}

	double zz() {
		return h_;
	}

	double zw() {
		return i_;
	}

	double ww() {
		return j_;
	}

	//-------------------------------------- coefficients of the symmetric 4x4 matrix --

	double a_, b_, c_, d_, e_, f_, g_, h_, i_, j_;

};
