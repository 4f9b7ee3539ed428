package gartevia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import math.Matrix;

import org.junit.Test;

/** A sherd's shape parameters moved as one rigid piece. */
public class PieceParametersTest {

	/** A rigid move given as a 4x4 matrix carries the break segment along with the axis. */
	@Test
	public void aRigidMatrixMovesTheBreakSegmentWithTheAxis() {
		ArrayList segments = new ArrayList();
		segments.add(new Point3d[] { new Point3d(10, 0, 0) });
		PieceParameters piece = new PieceParameters(segments, new Point3d(0, 0, 0), new Vector3d(0, 0, 1));
		Matrix move = Matrix.Identity(4);
		move.data[0][1] = -1;
		move.data[1][0] = 1;
		move.data[0][0] = 0;
		move.data[1][1] = 0;
		move.data[0][3] = 5; // a quarter turn about z, then 5 mm along x

		PieceParameters moved = (PieceParameters) piece.convertMatrixToParameterVector(move);
		Point3d breakPt = ((Point3d[]) moved.intrinsicbreakParameters.get(0))[0];
		assertEquals(new Point3d(5, 0, 0), moved.intrinsicaxisLocation);
		assertEquals(5, breakPt.x, 1e-9);
		assertEquals(10, breakPt.y, 1e-9);
		assertEquals(10, ((Point3d[]) piece.intrinsicbreakParameters.get(0))[0].x, 1e-9);
	}
}
