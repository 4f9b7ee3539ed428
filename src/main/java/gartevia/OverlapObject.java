/*
 * For a pair of sequence numbers, holds two arrays of overlap values sampled at fixed angle steps
 * over [-pi, pi), and returns both values at any angle by linear interpolation between
 * neighbouring samples, with the last sample joined back to the first because the angle wraps
 * around.
 */
package gartevia;

public class OverlapObject
{

    int seq1;
    int seq2;
    /**
     * The length is floor(2pi / sample interval); index i stands for angle -pi + i * interval.
     */
    double [] overlapPerctanges1 = new double [(int)(Math.PI*2/FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL)];
    double [] overlapPerctanges2 = new double [(int)(Math.PI*2/FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL)];

    public OverlapObject(int seq1, int seq2)
    {
        this.seq1 = seq1;
        this.seq2 = seq2;
    }


    public double[] getOverlapCost(double coinAngle)
    {
        System.out.println(coinAngle);

        // Folds an angle just outside [-pi, pi] back by one turn, e.g. 4 becomes -(2pi - 4), about
        // -2.283.
        if(coinAngle>Math.PI) coinAngle = -(Math.PI*2 - coinAngle);
        if(coinAngle<-Math.PI) coinAngle = Math.PI*2 - Math.abs(coinAngle);

        double [] costs = new double [2];
        double dist = coinAngle+Math.PI;   // shift to [0 2pi]

        int index = (int)Math.floor(((dist)/FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL));
        int nextIndex = index+1;
        try
        {
        // An index one past the end is read as sample 0, since pi and -pi name the same direction.
        if(index==overlapPerctanges1.length)
        {
            costs[0] = overlapPerctanges1[0];
            costs[1] = overlapPerctanges2[0];
        }
        else
        if(nextIndex==overlapPerctanges1.length)
        {
            double x1 = -Math.PI+index*FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL;
            double x2 = -Math.PI+(nextIndex)*FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL;

            costs[0] = overlapPerctanges1[index]+((overlapPerctanges1[0]-overlapPerctanges1[index])/
                (x2-x1))*(coinAngle-x1);

            costs[1] = overlapPerctanges2[index]+((overlapPerctanges2[0]-overlapPerctanges2[index])/
                (x2-x1))*(coinAngle-x1);

        }
        else
        {

            double x1 = -Math.PI+index*FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL;
            double x2 = -Math.PI+(nextIndex)*FastPuzzleSolver.OVERLAP_COST_SAMPLE_INTERVAL;


            costs[0] = overlapPerctanges1[index]+((overlapPerctanges1[nextIndex]-overlapPerctanges1[index])/
                (x2-x1))*(coinAngle-x1);

            costs[1] = overlapPerctanges2[index]+((overlapPerctanges2[nextIndex]-overlapPerctanges2[index])/
                (x2-x1))*(coinAngle-x1);
        }
        }
        catch(Exception e)
        {
            // If the index is out of range, the error is printed and the returned costs keep any
            // value not yet written as 0.
            System.out.println(coinAngle);
            System.out.println(e);
        }


        return costs;
    }

}
