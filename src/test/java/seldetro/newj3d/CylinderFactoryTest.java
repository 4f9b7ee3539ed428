package seldetro.newj3d;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.vecmath.TexCoord2f;

import org.junit.Test;

/** Cylinder geometry as the procedural shapes build it. */
public class CylinderFactoryTest {

	/** A texture tiling set on the cylinder reaches the texture coordinates of its surfaces. */
	@Test
	public void tilingSetOnTheCylinderScalesItsTextureCoordinates() {
		CylinderFactory fact = new CylinderFactory(1, 0, 2, 0, 2 * Math.PI, 1, 4, 8);
		fact.setUTiling(3);
		fact.setVTiling(2);
		float maxU = 0, maxV = 0;
		for (Geometry g : fact.generateShape()) {
			GeometryArray ga = (GeometryArray) g;
			TexCoord2f t = new TexCoord2f();
			for (int i = 0; i < ga.getVertexCount(); i++) {
				ga.getTextureCoordinate(0, i, t);
				maxU = Math.max(maxU, t.x);
				maxV = Math.max(maxV, t.y);
			}
		}
		assertEquals(3, maxU, 1e-6);
		assertEquals(2, maxV, 1e-6);
	}
}
