package segmentation;

//缺省的标签生成器
public class SegmentationLabel {

	private static double typeThreshHold=0.01;

	public SegmentationLabel(){
		
	}
	
	public void setTypeThreshHold(double value){
		// The field is static, so this changes the threshold for every instance, not just this
		// one.
		typeThreshHold = value;
	}

	/**
	 * Classifies a point by its Gaussian curvature k and mean curvature h.
	 * @param k Gaussian curvature
	 * @param h mean curvature
	 * @return the label 1 to 9, or 0 if no range matches
	 */
	public int initialLabel(double k, double h) {
		int label = 0;
		double Tg, Th;
		// define the threshhold value for Gaussian and mean curvature type
		// determination
		Tg = typeThreshHold;
		// Both thresholds share one value, so the k and h bands are the same width; with 0.01, k =
		// 0.005 counts as zero while k = 0.01 counts as positive.
		Th = typeThreshHold;

		// Non-short-circuit & is used, so every comparison is evaluated; the nine branches tile
		// the plane, so 0 is returned only for NaN input.
		if      ( (k>=Tg) & (h>=Th) ){
			label = 1;
			return label;	
		}
		else if ( (k< Tg) & (k>-Tg) & (h>=Th) ){
			label = 2;
			return label;	
		}
		else if ( (k<=-Tg) & (h>=Th) ){
			label = 3;
			return label;	
		}
		else if ( (k>=Tg) & (h<Th) & (h>-Th) ){
			label = 4;
			return label;	
		}
		else if ( (k< Tg) & (k>-Tg) & (h<Th) & (h>-Th) ){
			label = 5;
			return label;	
		}
		else if ( (k<=-Tg) & (h<Th) & (h>-Th) ){
			label = 6;
			return label;	
		}
		else if ( (k>=Tg) & (h<=-Th) ){
			label = 7;
			return label;	
		}
		else if ( (k< Tg) & (k>-Tg) & (h<=-Th) ){
			label = 8;
			return label;	
		}
		else if ( (k<=-Tg) & (h<=-Th) ){
			label = 9;
			return label;	
		}
		else{
			return 0;	
		}
	}

}// end of class
