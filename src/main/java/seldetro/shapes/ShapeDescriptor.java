/*
 * Plain record of a shape's type, label, path, level, named parameters and placement transform.
 * Identity uses only type, label, path and level, so two descriptors that differ just in params or
 * transform are equal and hash alike, while toString prints every field.
 */
package seldetro.shapes;

import java.util.Map;

import javax.media.j3d.Transform3D;

/**
 * Basic shape information used to construct primitive group
 * @see PrimitiveGroupFactory
 */
public class ShapeDescriptor {
	public Map<String, Double> params;
	public Transform3D transform;
	public String label;
	public String type;
	public String path;
        public int level;

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ShapeDescriptor))
			return false;
		final ShapeDescriptor desc = (ShapeDescriptor) obj;
		// Compares the same four fields that hashCode mixes, which keeps the two methods
		// consistent.
		return type.equals(desc.type) && label.equals(desc.label)
				&& path.equals(desc.path) && level == desc.level;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = hash*13 + (type != null ? type.hashCode() : 0);
		hash = hash*13 + (label != null ? label.hashCode() : 0);
		hash = hash*13 + (path != null ? path.hashCode() : 0);
		hash = hash*13 + level;
		return hash;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(type);
		sb.append("\n{\n");
		// Layout: type, the transform in braces, one name:value line per parameter in the map's
		// iteration order, then label, path and level ending with a semicolon.
		sb.append(transform.toString());
		sb.append("}\n");
		for (String paramName : params.keySet()) {
			final Double val = params.get(paramName);
			sb.append(paramName);
			sb.append(":");
			sb.append(val);
			sb.append("\n");
		}
		sb.append(label);
		sb.append("\n");
		sb.append(path);
		sb.append("\n");
                sb.append(level);
                sb.append(";");
		return sb.toString();
	}	
}
