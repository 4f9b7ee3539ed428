/*
 * Holds two sequence numbers as an unordered pair: compareTo treats (a,b) and (b,a) as equal and
 * otherwise orders pairs mostly by their smaller, then larger, member.
 */
package gartevia;

public class Pair implements Comparable
{

  int seqNo1 = 0;
  int seqNo2 = 0;

   public Pair(int seqNo1, int seqNo2)
   {
      this.seqNo1 = seqNo1;
      this.seqNo2 = seqNo2;
   }

   public int compareTo(Object o)
   {
       if ( ((Pair)o).seqNo1 == seqNo1 && ((Pair)o).seqNo2 == seqNo2 ||

            ((Pair)o).seqNo2 == seqNo1 && ((Pair)o).seqNo1 == seqNo2 )

           return 0;
        else
        if (((Pair)o).seqNo1 <= seqNo1 && ((Pair)o).seqNo2 <= seqNo2)
            return 1;
        // Remaining pairs are ordered by their smaller member, then by their larger one.
        int lo = Math.min(seqNo1, seqNo2), oLo = Math.min(((Pair)o).seqNo1, ((Pair)o).seqNo2);
        if (lo != oLo)
            return lo > oLo ? 1 : -1;
        return Math.max(seqNo1, seqNo2) > Math.max(((Pair)o).seqNo1, ((Pair)o).seqNo2) ? 1 : -1;



    }


  public String toString(){
    String str = new String(""); /* returning string */

    /* Now append the obvious stuff: */
    str += seqNo1 + "-";
    str += seqNo2 + "\n";
    return(str);
  }
}
