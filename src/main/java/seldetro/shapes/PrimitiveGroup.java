package seldetro.shapes;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.CacheManager;
import seldetro.j3d.Primitive;

public abstract class PrimitiveGroup extends TransformGroup {
	/** Minimum lengths below this value will be treated as 0 */
	double MIN_LENGTH = 0.00001;

	/** Stores the current transform of this Primitive */
	Transform3D transform;

	/** Is this Primitive visible? */
	boolean visible = true;

	/** Is this Primitive a terminal shape */
	boolean terminal = false;
	
	/** Marks this shape as a grammar method; such shapes are counted by getDepth() */
	private boolean isMethod = false;

	public boolean isMethod() {
		return isMethod;
	}
	public void setMethodFlag(boolean isMethod){
		this.isMethod = isMethod;
	}
	
	public void setTerminal(boolean val) {
		terminal = val;
	}

	/** Returns the Primitive this extends (one of the j3d primitives) */
	public abstract Primitive getPrimitive();

	/**
	 * Returns <code>true</code> if this PrimitiveGroup can be split in the
	 * given direction
	 */
	public abstract boolean isSplittable(String dir);

	/** Returns the length in a given direction */
	public abstract double getLength(String dir);

	/** Sets the scale of this shape */
	public abstract void setScale(double scale);
	
	/** Sets the scale of this shape */
	public abstract void setScale(Vector3d scale);

	/**
	 * Splits this PrimitiveGroup using same logic as the Primitive they extend.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param startPos
	 *            - start position along splitting direction relative to the
	 *            origin of the object
	 * @param endPos
	 *            - end position along splitting direction relative to the
	 *            origin of the object
	 * @param name
	 *            - name of the new piece, may be null
	 * @return the new PrimitiveGroup for the given range
	 */
	public abstract PrimitiveGroup split(String dir, double startPos,
			double endPos, String name);

	/**
	 * Generates a list of the vertices on this PrimitiveGroup
	 */
	public abstract Point3d[] generateVertices();

	/** Generate faces made up of triangular vertices (counter-clockwise) */
	public abstract Point3i[] generateFaces();

	/** Returns the volume of the PrimitiveGroup */
	public abstract double getVolume();

	// Subclasses should override:
	public HashMap<String, Double> getShapeParams() {
		// The keys tx, ty and tz hold the translation components. Subclasses add their own keys to
		// this map.
		HashMap<String, Double> params = new HashMap<String, Double>(3);
		Vector3d t = getTranslation();
		params.put("tx", t.x);
		params.put("ty", t.y);
		params.put("tz", t.z);
		return params;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.getClass().getSimpleName());
		sb.append("\n");
		HashMap<String, Double> params = getShapeParams();
		// HashMap iteration order is unspecified, so the order of lines in this output is not
		// stable.
		for (Map.Entry<String, Double> e : params.entrySet()) {
			sb.append(e.getKey());
			sb.append(":");
			sb.append(e.getValue());
			sb.append("\n");
		}
		sb.append(getName());
		sb.append(";\n\n");

		return sb.toString();
	}
	
	public abstract PrimitiveGroup clone();

    public void getTransform( Transform3D transformP ) {
        transformP.set( transform );
    }

	public Vector3d getTranslation() {
		Vector3d translation = new Vector3d();
		transform.get(translation);
		return translation;
	}
    
    public void setTransform( Transform3D tran ) {
        // The cached copy is kept in step with the node's transform, so getTransform and
        // getTranslation read the cache and not the node.
        super.setTransform( tran );
        transform.set(tran);
    }


    public void accumTransform( Matrix3d rotation, Vector3d translation, Vector3d scale ) {
        Transform3D newXform = new Transform3D();
        newXform.set( rotation );
        newXform.setTranslation( translation );
        newXform.setScale( scale );
        // The new transform is multiplied on the right, so it applies in this shape's local frame,
        // after the existing transform.
        transform.mul( newXform );
        super.setTransform( transform );
    }

    public void setTransform( Matrix3d rotation, Vector3d translation, double scale ) {
        transform.set( rotation, translation, scale );
        super.setTransform( transform );
    }

    public void setTranslation(Vector3d translation) {
    	// Transform3D.set(Vector3d) resets the rotation and scale to identity, so only the
    	// translation is kept.
    	transform.set(translation);
    	super.setTransform(transform);
    }

    public void setRotation(Matrix3d rotation) {
    	// Transform3D.set(Matrix3d) clears any translation, so only the rotation is kept.
    	transform.set(rotation);
    	super.setTransform(transform);
    }


	/** Getter for visible, returns true if this PrimitiveGroup should be drawn */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Setter for visible, false tells the renderer this PrimitiveGroup should
	 * not be drawn
	 */
	public void setVisibility(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns true if there is at least one non-Primitive child
	 */
	public boolean hasTerminalChild() {

		// A UniqueShapeGroup flagged as non-terminal never reports a terminal child, whatever its
		// children are.
		if (this instanceof UniqueShapeGroup && ((UniqueShapeGroup) this).isNonTerminal) {
			return false;
		}

		Enumeration<Node> childEnum = getAllChildren();
		while (childEnum.hasMoreElements()) {
			Node childGroup = childEnum.nextElement();
			// look through the BranchGroup that wraps a piece split from a live shape
			if (childGroup instanceof BranchGroup
					&& (!childGroup.isLive() || childGroup.getCapability(Group.ALLOW_CHILDREN_READ))
					&& ((BranchGroup) childGroup).numChildren() == 1) {
				childGroup = ((BranchGroup) childGroup).getChild(0);
			}
			// if isn't a Primitive
			if (!(childGroup instanceof PrimitiveGroup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits this PrimitiveGroup using same logic as the Primitive they extend.
	 * The new PrimitiveGroups will be <b>added</b> to the scene graph.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param splitLengths
	 *            - array of consecutive split lengths, trimmed or extended to
	 *            fit the length of this shape
	 * @return a list of all the the PrimitiveGroups split off
	 */
	public ArrayList<PrimitiveGroup> splitAbs(String dir, double[] splitLengths) {

		ArrayList<PrimitiveGroup> primitiveList = new ArrayList<PrimitiveGroup>();

		if (!isSplittable(dir)) {
			System.out.println("Can't split in given direction: " + dir);
			// Callers get null here rather than an empty list. splitAbs2 returns an empty list in
			// the same case.
			return null;
		}

		// get length
		int N = splitLengths.length;
		double totalLength = 0;
		double realLength = getLength(dir);

		for (int i = 0; i < N; i++) {
			// This only warns. Zero or negative lengths are kept and still passed on to split().
			if (splitLengths[i] <= MIN_LENGTH) {
				System.out.println("WARNING: " + this.getClass().getSimpleName() + " : split length value less or equal to "
						+ MIN_LENGTH);
				System.out.println("         Split Length = " + splitLengths[i]);
				System.out.println("         Split Direction = " + dir);
			}

			totalLength += splitLengths[i];
			// trim the split that runs past the end and drop the rest
			if (totalLength > realLength) {
				// Clamp the split that crosses the end so the running sum equals realLength, then
				// zero every later split. Example: length 10, splits {4,4,4}: the third becomes 2
				// and the total stops at 10.
				splitLengths[i] -= (totalLength - realLength);
				// Zeroed splits still reach split() below with startPos equal to endPos, so
				// split() must handle an empty range.
				for (int j = i + 1; j < splitLengths.length; j++) {
					splitLengths[j] = 0;
				}
				totalLength = realLength;
				Logger.getAnonymousLogger().warning(
						String.format("Trimmed at split number %d", i));
			}
		}

		// if the lengths fall short, extend the last split to fill the rest
		if (totalLength < (realLength - MIN_LENGTH)) {
			System.out.println("WARNING: " + this.getClass().getSimpleName() + " : extended the last split length to match");
			System.out.println("         Split Direction = " + dir);
			// Example: length 10, splits {3,3}: the last split grows by 4 to give {3,7}. An empty
			// splitLengths array fails here with an index error, since N - 1 is -1.
			splitLengths[N - 1] += (realLength - totalLength);
		}

		double startPos = 0;
		double endPos = 0;
		// Each piece starts where the previous one ended, so the pieces tile the shape from 0 to
		// realLength in order.
		for (int i = 0; i < splitLengths.length; i++) {
			startPos = endPos; // startPos = end of last split
			endPos += splitLengths[i];
			PrimitiveGroup newPrimitive = split(dir, startPos, endPos, null);
			if (newPrimitive != null) {
				primitiveList.add(newPrimitive);
				// A live scene graph only accepts BranchGroup children, so each new piece is
				// wrapped in a BranchGroup before it is added. The capability is set before
				// addChild, while the piece is not yet live.
				if (isLive()) {
					BranchGroup bg = new BranchGroup();
					bg.setCapability(Group.ALLOW_CHILDREN_READ);
					bg.addChild(newPrimitive);
					newPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
					addChild(bg);
				} else {
					addChild(newPrimitive);
				}
			}
		}

		return primitiveList;
	}

	/**
	 * Same trimming and extending as splitAbs. The difference is that pieces are attached only
	 * when this group is live. Otherwise they are just returned, and the caller must attach them.
	 */
	public ArrayList<PrimitiveGroup> splitAbs2(String dir, double[] splitLengths) {

		ArrayList<PrimitiveGroup> primitiveList = new ArrayList<PrimitiveGroup>();

		if (!isSplittable(dir)) {
			System.out.println("Can't split in given direction: " + dir);
			// Returns an empty list, not null, when the direction can't be split.
			return primitiveList;
		}

		// get length
		int N = splitLengths.length;
		double totalLength = 0;
		double realLength = getLength(dir);

		for (int i = 0; i < N; i++) {
			if (splitLengths[i] <= MIN_LENGTH) {
				System.out.println("WARNING: " + this.getClass().getSimpleName() + " : split length value less or equal to "
						+ MIN_LENGTH);
				System.out.println("         Split Length = " + splitLengths[i]);
				System.out.println("         Split Direction = " + dir);
			}

			totalLength += splitLengths[i];
			// trim the split that runs past the end and drop the rest
			if (totalLength > realLength) {
				splitLengths[i] -= (totalLength - realLength);
				for (int j = i + 1; j < splitLengths.length; j++) {
					splitLengths[j] = 0;
				}
				totalLength = realLength;
				Logger.getAnonymousLogger().warning(
						String.format("Trimmed at split number %d", i));
			}
		}

		// if the lengths fall short, extend the last split to fill the rest
		if (totalLength < (realLength - MIN_LENGTH)) {
			System.out.println("WARNING: " + this.getClass().getSimpleName() + " : extended the last split length to match");
			System.out.println("         Split Direction = " + dir);
			splitLengths[N - 1] += (realLength - totalLength);
		}

		double startPos = 0;
		double endPos = 0;
		for (int i = 0; i < splitLengths.length; i++) {
			startPos = endPos; // startPos = end of last split
			endPos += splitLengths[i];
			PrimitiveGroup newPrimitive = split(dir, startPos, endPos, null);
			if (newPrimitive != null) {
				primitiveList.add(newPrimitive);
				if (isLive()) {
					BranchGroup bg = new BranchGroup();
					bg.setCapability(Group.ALLOW_CHILDREN_READ);
					bg.addChild(newPrimitive);
					newPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
					addChild(bg);
				}
			}
		}

		return primitiveList;
	}

	/**
	 * Splits this PrimitiveGroup using same logic as the Primitive they extend.
	 * The new PrimitiveGroups will be <b>added</b> to the scene graph.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param splitProportions
	 *            - relative proportions of the consecutive split lengths
	 * @param names
	 *            - names of the new pieces
	 * @return a list of all the the PrimitiveGroups split off
	 */
	public ArrayList<PrimitiveGroup> splitRelative(String dir,
			double[] splitProportions, String[] names) {
		if (!isSplittable(dir)) {
			System.out.println("Can't split in given direction: " + dir);
			return null;
		}

		// sum the proportions
		int N = splitProportions.length;
		double sumProportions = 0;
		for (int i = 0; i < N; i++) {
			sumProportions += splitProportions[i];
		}

		// set abs split lengths
		double totalLength = getLength(dir);
		double[] splitLengths = new double[N];
		for (int i = 0; i < N; i++) {
			// Example: length 12, proportions {1,2,3}: the sum is 6, so the lengths are {2,4,6}.
			splitLengths[i] = totalLength * splitProportions[i] / sumProportions;
		}

		// split abs
		ArrayList<PrimitiveGroup> primitiveList = new ArrayList<PrimitiveGroup>();
		double startPos = 0;
		double endPos = 0;
		for (int i = 0; i < splitLengths.length; i++) {
			startPos = endPos; // startPos = end of last split
			endPos += splitLengths[i];
			PrimitiveGroup newPrimitive = split(dir, startPos, endPos, names[i]);
			if (newPrimitive != null) {
				primitiveList.add(newPrimitive);

				if (isLive()) {
					BranchGroup bg = new BranchGroup();
					bg.setCapability(Group.ALLOW_CHILDREN_READ);
					bg.addChild(newPrimitive);
					newPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
					addChild(bg);
				} else {
					addChild(newPrimitive);
				}
			}
		}

		return primitiveList;
	}

	/**
	 * Splits this PrimitiveGroup repeatedly with a fixed split length using same
	 * logic as the Primitive they extend. The new PrimitiveGroups will be
	 * <b>added</b> to the scene graph.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param repeatLength
	 *            - length of each repeated split
	 * @param offsetLength
	 *            - this is the amount to offset the first repetition. 0 creates
	 *            a full repetition.
	 * @param name
	 *            - unused
	 * @return a list of all the the PrimitiveGroups split off
	 */
	public ArrayList<PrimitiveGroup> repeatSplitAbs(String dir,
			double repeatLength, double offsetLength, String name) {
		double[] repeatLengths = { repeatLength };
		String[] names = { name };
		// The names array is built but not passed on. The single length is treated as a
		// one-element repetition.
		return repeatSplitAbs(dir, repeatLengths, offsetLength);
	}

	/**
	 * Splits this PrimitiveGroup repeatedly with fixed split lengths using same
	 * logic as the Primitive they extend. The new PrimitiveGroups will be
	 * <b>added</b> to the scene graph.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param repeatLength
	 *            - lengths of one repetition's splits, repeated until the end
	 * @param offsetLength
	 *            - this is the amount to offset the first repetition. 0 creates
	 *            a full repetition.
	 * @return a list of all the the PrimitiveGroups split off
	 */
	public ArrayList<PrimitiveGroup> repeatSplitAbs(String dir,
			double[] repeatLength, double offsetLength) {
		ArrayList<PrimitiveGroup> primitiveList = new ArrayList<PrimitiveGroup>();

		if (!isSplittable(dir)) {
			System.out.println("Can't split in given direction: " + dir);
			return null;
		}

		// calculate the number of repetitions:
		int M = repeatLength.length;
		double repeatTotalLength = 0;
		for (int i = 0; i < M; i++) {
			repeatTotalLength += repeatLength[i];
		}
		double length = getLength(dir);
		// N and left are computed but never read below. The loop further down decides how many
		// pieces are made.
		double num = (length - offsetLength) / repeatTotalLength;
		int N = (int) Math.floor(num);
		double left = length - offsetLength - (N * repeatTotalLength);

		double startPos = 0;
		double endPos = 0;

		// set endPos to the 'first' split position
		if (offsetLength > MIN_LENGTH) {
			endPos = offsetLength - repeatTotalLength;
			// With a non-positive repeatTotalLength this loop, or the outer while loop, never
			// ends. The repeat lengths must sum to more than 0.
			while (endPos > 0) {
				endPos -= repeatTotalLength;
			}
		}

		// Whole repetitions are consumed each pass. Pieces lying entirely before 0 or after the
		// end are skipped by the test below.
		while (endPos <= (length - MIN_LENGTH)) {
			// go though the combination of the split
			for (int j = 0; j < M; j++) {
				startPos = endPos; // startPos = end of last split
				endPos += repeatLength[j];

				// don't split if we're less than the min length or if we're past
				// the end of the shape.
				if ((endPos > MIN_LENGTH) && (startPos < (length - MIN_LENGTH))) {

					// ensure valid length
					if (startPos < MIN_LENGTH) {
						startPos = 0;
					}
					if (endPos > (length - MIN_LENGTH)) {
						endPos = length;
					}

					PrimitiveGroup newPrimitive = split(dir, startPos, endPos, null);
					if (newPrimitive != null) {
						if (isLive()) {
							BranchGroup bg = new BranchGroup();
							bg.setCapability(Group.ALLOW_CHILDREN_READ);
							bg.addChild(newPrimitive);
							newPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
							addChild(bg);
						} else {
							addChild(newPrimitive);
						}
						primitiveList.add(newPrimitive);
					}
				}
			}
		}

		return primitiveList;
	}

	/**
	 * Splits this PrimitiveGroup repeatedly with fixed split lengths using same
	 * logic as the Primitive they extend. The new PrimitiveGroups are only
	 * added to the scene graph when it is live.
	 * 
	 * @param dir
	 *            - direction of the split, "x", "y" or "z"
	 * @param repeatLength
	 *            - lengths of one repetition's splits, repeated until the end
	 * @param offsetLength
	 *            - this is the amount to offset the first repetition. 0 creates
	 *            a full repetition.
	 * @return a list of all the the PrimitiveGroups split off
	 */
	public ArrayList<PrimitiveGroup> repeatSplitAbs2(String dir, double[] repeatLength, double offsetLength) {

		ArrayList<PrimitiveGroup> primitiveList = new ArrayList<PrimitiveGroup>();

		if (!isSplittable(dir)) {
			System.out.println("Can't split in given direction: " + dir);
			return primitiveList;
		}

		// calculate the number of repetitions:
		int M = repeatLength.length;
		double repeatTotalLength = 0;
		for (int i = 0; i < M; i++) {
			repeatTotalLength += repeatLength[i];
		}
		double length = getLength(dir);
		double num = (length - offsetLength) / repeatTotalLength;
		int N = (int) Math.floor(num);
		double left = length - offsetLength - (N * repeatTotalLength);

		double startPos = 0;
		double endPos = 0;

		// set endPos to the 'first' split position
		if (offsetLength > MIN_LENGTH) {
			endPos = offsetLength - repeatTotalLength;
			while (endPos > 0) {
				endPos -= repeatTotalLength;
			}
		}

		while (endPos <= (length - MIN_LENGTH)) {
			// go though the combination of the split
			for (int j = 0; j < M; j++) {
				startPos = endPos; // startPos = end of last split
				endPos += repeatLength[j];

				// don't split if we're less than the min length or if we're past
				// the end of the shape.
				if ((endPos > MIN_LENGTH) && (startPos < (length - MIN_LENGTH))) {

					// ensure valid length
					if (startPos < MIN_LENGTH) {
						startPos = 0;
					}
					if (endPos > (length - MIN_LENGTH)) {
						endPos = length;
					}
					PrimitiveGroup newPrimitive = split(dir, startPos, endPos, null);
					if (newPrimitive != null) {
						if (isLive())
						{
							BranchGroup bg = new BranchGroup();
							bg.setCapability(Group.ALLOW_CHILDREN_READ);
							bg.addChild(newPrimitive);
							newPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
							addChild(bg);
						}
						primitiveList.add(newPrimitive);
					}
				}
			}
		}

		return primitiveList;
	}

	/**
	 * calls setAppearanceTransparency with the default transparencyMode of 1
	 */
	public void setAppearanceTransparency(float transparency) {
		// The mode argument is ignored, so this call behaves the same as any other mode.
		setAppearanceTransparency(transparency, 1);
	}

	/**
	 * Relies on CacheManager to make sure there will only be one unique
	 * TransparencyAttributes with each of the possible values for
	 * "transparency"
	 * 
	 * @param transparency
	 *            - a value between 0 to 1. 0 = opaque, 1 = totally transparent
	 * @param transparencyMode
	 *            - a value of 1-4; currently ignored, the mode is always NONE
	 */
	public void setAppearanceTransparency(float transparency, int transparencyMode) {
		// make sure transparency is valid
		if (transparency < 0)
			transparency = 0;
		if (transparency > 1)
			transparency = 1;
		int mode = 0;
		// The cases have no breaks, so they fall through. The result is then overwritten anyway,
		// so transparencyMode has no effect.
		switch (transparencyMode) {
		case 1:
			mode = TransparencyAttributes.FASTEST;
		case 2:
			mode = TransparencyAttributes.NICEST;
		case 3:
			mode = TransparencyAttributes.SCREEN_DOOR;
		case 4:
			mode = TransparencyAttributes.BLENDED;
			break;
		default:
			break;
		}
		// the mode is always NONE
		mode = TransparencyAttributes.NONE;

		// get the cached attributes
		TransparencyAttributes ta = CacheManager.getTransparencyAttributes(transparency, mode);
		Appearance ap = CacheManager.getAppearance(ta);
		getPrimitive().setAppearance(ap);
	}

	/**
	 * Calls setAppearanceColor with the default mode of 1
	 * 
	 * @param color
	 *            - a Color3f object of the color you want to set this to
	 */
	public void setAppearanceColor(Color3f color) {
		setAppearanceColor(color, 1);
	}

	/**
	 * Relies on CacheManager to make sure there will only be one unique
	 * ColoringAttributes with each of the possible values for "color"
	 * 
	 * @param color
	 *            - a Color3f object of the color you want to set this to
	 * @param colorMode
	 *            - a value of 1-4; currently ignored, the mode is always FASTEST
	 */
	public void setAppearanceColor(Color3f color, int colorMode) {
		int mode = 0;
		// The cases fall through, and mode is overwritten below, so colorMode has no effect.
		switch (colorMode) {
		case 1:
			mode = ColoringAttributes.FASTEST;
		case 2:
			mode = ColoringAttributes.NICEST;
		case 3:
			mode = ColoringAttributes.SHADE_FLAT;
		case 4:
			mode = ColoringAttributes.SHADE_GOURAUD;
			break;
		default:
			break;
		}

		// the mode is always FASTEST
		mode = ColoringAttributes.FASTEST;

		// get the cached attributes
		ColoringAttributes colorAttr = CacheManager.getColoringAttributes(color, mode);
		Appearance ap = CacheManager.getAppearance(colorAttr);
		getPrimitive().setAppearance(ap);
	}

	/**
	 * Sets the Appearance's Material component of the Primitive, given a Color3f
	 * @param ambient - a Color3f of the ambient
	 */
	public void setAppearanceMaterialAmbient(Color3f ambient) {
		
		// initialize over writable values
        Color3f diffuse = new Color3f( 1.f, 1.f, 1.f );
        Color3f specular = new Color3f( 1.f, 1.f, 1.f );
        Color3f emissive = new Color3f( 0, 0, 0 );
        float shininess = 64;

        // get the old diffuse, specular, emissive and shininess
        Appearance ap = getPrimitive().getAppearance();
        if ( ap != null ) {
            Material m = ap.getMaterial();
            if( m!= null ) {
                m.getDiffuseColor( diffuse );
                m.getSpecularColor( specular );
                m.getEmissiveColor( emissive );
                shininess = m.getShininess();
            }
        }

        // create material and set it
        setAppearanceMaterial( ambient, diffuse, specular, emissive, shininess );
	}
	
	/**
	 * Sets the Appearance's Material component of the Primitive, given a Color3f
	 * @param diffuse - a Color3f of the diffuse
	 */
	public void setAppearanceMaterialDiffuse(Color3f diffuse) {
		
		// initialize over writable values
        Color3f ambient = new Color3f( .2f, .2f, .2f );
        Color3f specular = new Color3f( 1.f, 1.f, 1.f );
        Color3f emissive = new Color3f( 0, 0, 0 );
        float shininess = 64;

        // get the old ambient, specular, emissive and shininess
        Appearance ap = getAppearance();
        if ( ap != null ) {
            Material m = ap.getMaterial();
            if( m!= null ) {
                m.getAmbientColor( ambient );
                m.getSpecularColor( specular );
                m.getEmissiveColor( emissive );
                shininess = m.getShininess();
            }
        }

        // create material and set it
        setAppearanceMaterial( ambient, diffuse, specular, emissive, shininess );
	}
	
	/**
	 * Sets the Appearance's Material component of the Primitive, given a Color3f
	 * @param specular - a Color3f of the specular
	 */
	public void setAppearanceMaterialSpecular(Color3f specular) {
		
		// initialize over writable values
        Color3f ambient = new Color3f( .2f, .2f, .2f );
        Color3f diffuse = new Color3f( 1.f, 1.f, 1.f );
        Color3f emissive = new Color3f( 0, 0, 0 );
        float shininess = 64;

        // get the old ambient, diffuse, emissive and shininess
        Appearance ap = getPrimitive().getAppearance();
        if ( ap != null ) {
            Material m = ap.getMaterial();
            if( m != null ) {
                m.getAmbientColor( ambient );
                m.getDiffuseColor( diffuse );
                m.getEmissiveColor( emissive );
                shininess = m.getShininess();
            }
        }

        // create material and set it
        setAppearanceMaterial( ambient, diffuse, specular, emissive, shininess );
	}
	
	/**
	 * Sets the Appearance's Material component of the Primitive, given a Color3f
	 * @param emissive - a Color3f of the emissive
	 */
	public void setAppearanceMaterialEmissive(Color3f emissive) {
		
		// initialize over writable values
        Color3f ambient = new Color3f( .2f, .2f, .2f );
        Color3f diffuse = new Color3f( 1.f, 1.f, 1.f );
        Color3f specular = new Color3f( 1.f, 1.f, 1.f );
        float shininess = 64;

        // get the old ambient, diffuse, specular and shininess
        Appearance ap = getPrimitive().getAppearance();
        if ( ap != null ) {
            Material m = ap.getMaterial();
            if( m != null ) {
                m.getAmbientColor( ambient );
                m.getDiffuseColor( diffuse );
                m.getSpecularColor( specular );
                shininess = m.getShininess();
            }
        }

        // create material and set it
        setAppearanceMaterial( ambient, diffuse, specular, emissive, shininess );
	}
	
	/**
	 * Sets the Appearance's Material component of the Primitive, given a float
	 * @param shininess - a float of the shininess
	 */
	public void setAppearanceMaterialShininess(float shininess) {
		
		// initialize over writable values
        Color3f ambient = new Color3f( .2f, .2f, .2f );
        Color3f diffuse = new Color3f( 1.f, 1.f, 1.f );
        Color3f specular = new Color3f( 1.f, 1.f, 1.f );
        Color3f emissive = new Color3f( 0, 0, 0 );
        
        // get the old ambient, diffuse, specular and emissive
        Appearance ap = getAppearance();
        if ( ap != null ) {
            Material m = ap.getMaterial();
            if( m!= null ) {
                m.getAmbientColor( ambient );
                m.getDiffuseColor( diffuse );
                m.getSpecularColor( specular );
                m.getEmissiveColor( emissive );
            }
        }
        
        // create material and set it
        setAppearanceMaterial( ambient, diffuse, specular, emissive, shininess );
	}
	
    /**
     * Sets appearance material to given values.
     * @param ambient - a Color3f for ambient color
     * @param diffuse - a Color3f for diffuse color
     * @param specular - a Color3f for specular color
     * @param emissive - a Color3f for emissive color
     * @param shininess - a float for the shininess of the surface
     */
	public void setAppearanceMaterial(Color3f ambient, Color3f diffuse, Color3f specular, Color3f emissive, float shininess ) {
		// The Material comes from the cache, so equal parameters share one Material instance
		// across shapes.
		Material m = CacheManager.getMaterial( ambient, diffuse, specular, emissive, shininess, true );
		Appearance ap = CacheManager.getAppearance( m );
		setAppearance( ap );
    }

	/**
	 * Calls setAppearanceTexture with given filename as the texture image
	 * with default TextureAttributes: scale=1, textureMode = TextureAttributes.MODULATE
	 */
	public void setAppearanceTexture(String textureName) {
		setAppearanceTexture(textureName, 1, TextureAttributes.MODULATE, false);
	}

	/**
	 * Relies on CacheManager for hashing Appearances, so only one unique
	 * appearance (per parameter combination) will be created at any given time
	 * 
	 * @param textureName
	 *            - filename of the texture image
	 * @param textureMode
	 *            - any of the texture modes in TextureAttributes
	 * @param randomTexture
	 *            - currently ignored
	 */
	public void setAppearanceTexture(String textureName, float scale, int textureMode, boolean randomTexture) {
		// get cached TextureAttributes and Appearance
		TextureAttributes attr = CacheManager.getTextureAttributes(scale, textureMode);
		Appearance app = CacheManager.getAppearance(textureName, attr);
		setAppearance(app);
	}

	/**
	 * sets the texture image, only.
	 * @param textureName - filename of the texture image
	 */
	private void setAppearanceTextureImage(String textureName) {
		// makes sure its cached
		Appearance ap = CacheManager.getAppearance(textureName);
		setAppearance(ap);
	}

	/**
	 * sets the TextureAttributes of this PrimitiveGroup
	 * @param scale - scale of texture 
	 * @param textureMode - a value of 1-5; currently ignored, the mode is always MODULATE
	 */
	private void setAppearanceTextureAttributes(float scale, int textureMode, boolean randomTexture) {
		int mode = TextureAttributes.MODULATE;
		// The cases fall through, and mode is reset to MODULATE below, so textureMode has no
		// effect.
		switch (textureMode) {
		case 1:
			mode = TextureAttributes.MODULATE;
		case 2:
			mode = TextureAttributes.DECAL;
		case 3:
			mode = TextureAttributes.BLEND;
		case 4:
			mode = TextureAttributes.REPLACE;
		case 5:
			mode = TextureAttributes.COMBINE;
			break;
		default:
			break;
		}
		// the mode is always MODULATE
		mode = TextureAttributes.MODULATE;
		TextureAttributes textAtt = null;
		// the texture Appearance
		Appearance ap = null;

		// Cached attributes are shared, while random attributes are created per call. Each random
		// texture gets a fresh offset in [0,1) on the u and v axes.
		if (!randomTexture) { // get a cached TextureAttributes if the texture is not to be random
			textAtt = CacheManager.getTextureAttributes(scale, mode);
			ap = CacheManager.getAppearance(textAtt);
		} else { // otherwise we need to make texture random
			// create our own TextureAttributes
			textAtt = new TextureAttributes();
			Random generator = new Random();
			// set randomness to texture transform
			Transform3D textTrans = new Transform3D();
			textTrans.setScale(scale);
			textTrans.setTranslation(new Vector3f(generator.nextFloat(), generator.nextFloat(), 0));
			textAtt.setTextureTransform(textTrans);
			textAtt.setTextureMode(mode);

			// set the TextureAttributes
			ap = new Appearance();
			ap.setTextureAttributes(textAtt);
		}
		setAppearance(ap);
	}

	/**
	 * Sets this appearance of the Primitive
	 * 
	 * @param appearance
	 *            - the Appearance to be set
	 */
	public void setAppearance(Appearance appearance) {
		getPrimitive().setAppearance(appearance);
	}

	/** returns the Appearance of the Primitive */
	public Appearance getAppearance() {
		return getPrimitive().getAppearance();
	}

	/**
	 * Returns the path relative to the root of the tree. This path can be
	 * followed from the root of the tree to the shape.
	 * 
	 * @return A string representing the path to this shape
	 */
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		Node current = this;
		Node parent = current.getParent();

		// The root's own name is never added. A shape with no parent gives an empty string.
		// Example: root/a/b gives "/a/b".
		while (parent != null) {
			sb.insert(0, current.getName());
			sb.insert(0, "/");
			
			current = parent;
			parent = current.getParent();
		}
		return sb.toString();
	}

	/**
	 * Counts the method shapes from this object up to, but not including,
	 * the root, starting from -1.
	 * 
	 * @return depth
	 */
	public int getDepth() {
		// Starting at -1 means a chain with exactly one method shape has depth 0.
		int depth = -1;
		
		Node current = this;
		// Ancestors that are not PrimitiveGroups, such as BranchGroup wrappers, are passed over.
		Node parent = current.getParent();
		
		// Only this shape and its ancestors below the root are checked. A root flagged as a method
		// is not counted.
		while(parent != null){
			if(current instanceof PrimitiveGroup && ((PrimitiveGroup)current).isMethod)
				depth++;
			
			current = parent;
			parent = current.getParent();
		}
		
		return depth;
	}
	
}
