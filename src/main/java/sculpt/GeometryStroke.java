package sculpt;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import utils.Java3DUtils;

/**
 * Extension of stroke that draws points from the coordinates of a geometry
 *
 */

public class GeometryStroke extends Stroke {

    /**
     * Datum resizes its spread sphere only when visibility is VISIBLE.
     */
    GeometryStroke() {
        super(SPREAD_INVISIBLE);
    }

    GeometryStroke(int vis) {
        super(vis);
    }

    public void addGeometryData(IndexedGeometryArray geom, float weight, float spread) {
        Point3f[] data = new Point3f[geom.getVertexCount()];
        float[] floatData;


        // With a by-reference vertex format, coordinates come from one packed float array, three
        // floats per vertex. Otherwise they are copied out with getCoordinates.
        if ((geom.getVertexFormat() & IndexedGeometryArray.BY_REFERENCE) != 0) {
            floatData = geom.getCoordRefFloat();
            for (int i = 0; i < geom.getVertexCount(); i++) {
                data[i] = new Point3f(floatData[3 * i],
                        floatData[3 * i + 1],
                        floatData[3 * i + 2]);
            }
            floatData = null;
        } else {
            geom.getCoordinates(0, data);
        }

        // Each vertex gets a black color slot that Datum.updateAppearance later overwrites. This
        // needs the read and write color capabilities set below.
        PointArray newGeom = new PointArray(data.length, PointArray.COORDINATES | PointArray.COLOR_3);
        newGeom.setCoordinates(0, data);
        Color3f[] colors = new Color3f[data.length];
        for (int i = 0; i < colors.length; i++)
            colors[i] = new Color3f();
        newGeom.setColors(0, colors);

        Java3DUtils.setStandardPermissions(newGeom);
        newGeom.setCapability(PointArray.ALLOW_COLOR_READ);
        newGeom.setCapability(PointArray.ALLOW_COLOR_WRITE);

        dataGeometry = newGeom;

        pointShape.setGeometry(dataGeometry);


        // initialize Datum objects for each coordinate
        for (int i = 0; i < data.length; i++) {
            // dataGeometry is replaced before this loop because the Datum constructor already
            // writes its color at the given index.
            Datum datum = new Datum(data[i], weight, spread, this, dataVector.size());
            dataVector.add(datum);
            updateDataArray();
            datum.setSpreadScale(spreadScale);
            datum.setWeightScale(weightScale);
            datum.setDistanceThreshold(distThreshold);
        }
    }
}
