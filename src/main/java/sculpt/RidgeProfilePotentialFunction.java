/*
 * Shapes sites beside ridge edges so that they follow a 2D profile curve taken from an editor
 * applet. For each ridge clique in row 3, a frame is built from the edge direction, the averaged
 * mean normals and their cross product. Every row-0 site inside a box on the positive side of that
 * frame has its gradient pulled toward the spline's height. A two-point line added to the scene
 * tracks the current edge. The first clique call only fetches the spline, and gradients start on
 * later calls.
 */
package sculpt;

import app.Fit2DApplet;

import datastructures.Spline2D;
import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

class RidgeProfilePotentialFunction extends PotentialFunction
{
	Fit2DApplet functionInterface;
	Spline2D spline;
	Vector3f directedEnergy = new Vector3f();
	javax.media.j3d.LineArray la;
	javax.media.j3d.BranchGroup bg;

	
	boolean show = true;
	
	public RidgeProfilePotentialFunction()
	{
		super();
		coefficient = 1.f;
		functionInterface = new Fit2DApplet();
		
		 la = 
				
			new LineArray(2, 5);
		la.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		la.setCapability(LineArray.ALLOW_COLOR_WRITE);
		la.setColor(0, new Color3f(0.f, 0.f, 0.f));
		la.setColor(1, new Color3f(0.f, 0.f, 0.f));
		javax.media.j3d.Shape3D sh = 
		new DynamicShape3D(la);

		bg = new javax.media.j3d.BranchGroup();
		bg.addChild(sh);
	}

	public void computePotentialGradients(Clique cliques[][])
	{
		// The branch group is attached only while it is not yet live, so repeated calls do not add
		// it twice.
		if(!bg.isLive())
			mrf.addChildToTransform(bg);
		
		if (spline == null)
			spline = (Spline2D) functionInterface.getCurve2D(0).getSplines().elementAt(0);
		else
		{
			if (coefficient == 0) return;
			Point2d[] splinePoints = (Point2d[]) spline.getPoints().toArray(new Point2d[0]);
			if(splinePoints==null || splinePoints.length==0) return;
			Vector3f V1 = new Vector3f();
			Vector3f V2 = new Vector3f();
			Vector3f VS = new Vector3f();
			Vector3f VS_RidgeFrame = new Vector3f();
			Vector3f V1_RidgeFrame = new Vector3f();
			Vector3f[] ridgeFrame = new Vector3f[3];
			for(int i=0; i<3; i++){ ridgeFrame[i] = new Vector3f(); }
			// The Site[] overload always leaves row 3 empty, so calls through it end here.
			if(cliques[3].length==0)
				return;
			
			for(int i=0; i<cliques[3].length; i++)
			{
				Clique clique = cliques[3][i];
				Site site1 = clique.getSite(0);
				Site site2 = clique.getSite(1);
				V1.set(site1.m);
				V2.set(site2.m);
				la.setCoordinate(0, site1.m);
				la.setCoordinate(1, site2.m);
				// Frame axis 0 is the normalized mean edge vector of this clique. Axis 1 is the
				// average of the two mean normals and is not normalized. Axis 2 is perpendicular
				// to both.
				ridgeFrame[0].set(clique.mrf.connectivity[clique.clique_i].meanEdgeVectors[clique.clique_k]);
				ridgeFrame[0].normalize();
				ridgeFrame[1].add(site2.meanNormal, site1.meanNormal);
				ridgeFrame[1].scale(0.5f);
				ridgeFrame[2].cross( ridgeFrame[0], ridgeFrame[1]);
				V1_RidgeFrame.set(V1.dot(ridgeFrame[0]), V1.dot(ridgeFrame[1]), V1.dot(ridgeFrame[2])); 

				for (int j = 0; j < cliques[0].length ; j++)
				{
					Site site = cliques[0][j].getSite();
					if(site==site1||site==site2) continue;

					VS.set(site.m);
					VS_RidgeFrame.set(VS.dot(ridgeFrame[0]), VS.dot(ridgeFrame[1]), VS.dot(ridgeFrame[2]));
					// Accepts a site whose mean lies between the edge endpoints along axis 0, on
					// the positive axis-2 side within the spline width, and less than the spline
					// height above site1 along axis 1.
					if(VS_RidgeFrame.x<V1_RidgeFrame.x
							&&VS_RidgeFrame.x>=V2.dot(ridgeFrame[0])
							&&VS_RidgeFrame.z>V1_RidgeFrame.z
							&&VS_RidgeFrame.z - V1_RidgeFrame.z<=spline.getDimensions().x       
							&&VS_RidgeFrame.y - V1_RidgeFrame.y< spline.getDimensions().y )
					{
						// Samples the spline at the axis-2 distance shifted by the first point's
						// x, then makes the result relative to that point; for a distance of 0.2
						// and a first point (1,3), x = 1.2 is sampled and 3 is subtracted from its
						// y.
						Point2d splinePoint = spline.getCoordsAtX(VS_RidgeFrame.z - V1_RidgeFrame.z + (float) splinePoints[0].x);
						splinePoint.sub(splinePoints[0]);
						Point3f profilePoint = new Point3f(ridgeFrame[1]);
						VS.set(site.getF());	
						// The height is taken from the current position F rather than from the
						// mean m used in the box test.
						VS_RidgeFrame.y = VS.dot(ridgeFrame[1]);

						// With a profile y of 0.5, a current height of 0.2 and a coefficient of 1,
						// the factor is -0.7, so g gains 0.7 times axis 1.
						profilePoint.scale(-1.f*(float)splinePoint.y - (VS_RidgeFrame.y - V1_RidgeFrame.y));
						site.g.scaleAdd(-1.f*coefficient, profilePoint, site.g);
					}
				}
			}
		}
	}
	public void computePotentialGradients(Site S[])
	{
		// Wraps every site as a single-site clique in row 0. Rows 1 to 3 are left empty, so the
		// clique overload finds no ridge cliques in row 3.
		Clique[][] cliques= new Clique[4][];
		cliques[1] = cliques[2] = cliques[3] = new Clique[0];
		cliques[0] = new Clique[S.length];
		for (int j = 0; j < S.length; j++)
		{
			// Every single-site clique is labeled with S[0]'s mrf and vertI, and with its own
			// index j.
			cliques[0][j] = new Clique(S[0].mrf, S[0].vertI, 0, j);
			cliques[0][j].addSite(S[j]);
		}
		
		computePotentialGradients(cliques);
	}
	/**
	 * Returns half the sum of the site's own curvature error and a weighted neighbor curvature
	 * error along the direction. Each neighbor is weighted by the absolute cosine between its unit
	 * edge and the direction, normalized to sum to 1. Example: own 0.3, neighbor average 0.2 and
	 * target 0.1 give (0.2 + 0.1) / 2 = 0.15.
	 */
	public float smoothedConstantNormalCurvatureEnergy(Site site, Vector3f direction, float targetCurvature)
	{
			Vector3f E 	 	  = new Vector3f();	
			float ENd         = 0.f;	
			float ENdSum      = 0.f;
			float avgCurvature = 0.f;
			float[] ENdVector = new float[site.neighborCount];
			
			float energy = site.getNormalCurvatureInDirection(direction) - targetCurvature;
			
				for (int i = 0; i < site.neighborCount; i++) 
				{
					E.set(site.getUncheckedEdgeVector(i));
					if (site.negateEdge[i])
						E.negate();
					E.normalize();
					ENd = Math.abs(E.dot(direction));

					ENdSum += ENd;
					ENdVector[i] = ENd;
				}

			// If every edge is perpendicular to the direction, ENdSum is 0 and the weights stay 0.
			if (ENdSum > 0)
				for (int i = 0; i < site.neighborCount; i++) 
						ENdVector[i] /= ENdSum;
					
			for (int i = 0; i < site.neighborCount; i++) 
				avgCurvature += ENdVector[i] * site.N[i].getNormalCurvatureInDirection(direction);
		
		energy += (avgCurvature - targetCurvature);
		

		energy /= 2.f;
	    return energy;
	}

	public String getDescription(){ return new String("Ridge Profile");}
}
