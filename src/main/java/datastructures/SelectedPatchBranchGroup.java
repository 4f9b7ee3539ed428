/*
 * A Java 3D BranchGroup that also carries a Model3D and the index of the selected patch.
 * getModelIndex reads the model's datasetIndex, so the model must be set.
 */
package datastructures;

import datastructures.j3d.surface.Model3D;

import javax.media.j3d.BranchGroup;

public class SelectedPatchBranchGroup extends BranchGroup {

	private Model3D model;
	private int currentPatchIndex;
	
	public SelectedPatchBranchGroup( Model3D modelObj, int pIndex ) {
		super();
		this.model = modelObj;
		this.currentPatchIndex = pIndex;
	}
	
	public void setModel3D( Model3D model ) {
		this.model = model;
	}
	
	public Model3D getModel3D() {
		return this.model;
	}
	
	public int getModelIndex() {
		return this.model.datasetIndex;
	}
	
	public void setPatchIndex( int pIndex ) {
		this.currentPatchIndex = pIndex;
	}
	
	public int getPatchIndex() {
		return this.currentPatchIndex;
	}
	
}
