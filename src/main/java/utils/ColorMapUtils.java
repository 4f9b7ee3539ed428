/*
 * Static helpers that turn scalar values into color components. They compute summary statistics of
 * a value array, scale one value into a small range (with a negative result used to drop
 * outliers), map a value to one channel chosen by the string "red", "green" or "blue", and pick a
 * color that contrasts with a list of colors. The methods share no state, and the scale functions
 * take the statistics as arguments rather than computing them. main shows random swatches next to
 * their contrast color in a Swing window.
 */
package utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class ColorMapUtils {
    public static double computeMean(double[] valueVector){
        double meanVal = 0;
        for(int i = 0; i < valueVector.length; i++)
            meanVal += valueVector[i];
        // An empty array gives 0/0, so the mean is NaN.
        meanVal = meanVal / valueVector.length;
        return meanVal;
    }
    
    public static double findMax(double[] valueVector){
        // Because the search starts at 0.0, an all-negative or empty array returns 0.0 rather than
        // its largest element.
        double max = 0.0;
        for(int i = 0; i < valueVector.length; i++){
            if(valueVector[i] > max)
                max = valueVector[i];
        }
        return max;
    }
    
    public static double findMin(double[] valueVector){
        // An empty array returns Double.MAX_VALUE.
        double min = Double.MAX_VALUE;
        for(int i = 0; i < valueVector.length; i++){
            if(valueVector[i] < min)
                min = valueVector[i];
        }
        return min;
    }

    public static double computeStdDeviation(double[] valueVector, double mean){
        // The sum is kept in a float, so precision is float even though the inputs are doubles.
        float var = 0;
        for(int i = 0; i < valueVector.length; i++)
            var += ((valueVector[i]-mean) * (valueVector[i]-mean));
        // Divides by n - 1 (sample variance); a single-element array gives 0/0 and a NaN result.
        var = var/(valueVector.length-1);
        double std = Math.sqrt(var);
        return std;
    }

    public static double computeValueScale(double valueData, double avg, double stdDeviation) {
        // Measures the distance from the mean in units of three standard deviations, then keeps
        // its sign while taking the fourth root of its size, which compresses large deviations.
        // For example, a value 48 deviations above the mean gives scale 16 and returns 2.0. A
        // value equal to the mean gives 0/0 and returns NaN.
        double scale = (valueData - avg) / 3.0 / stdDeviation;
        double r = 0.25;
        double valueScale = (scale / Math.abs(scale)) * Math.pow(Math.abs(scale), r);
        return valueScale;
    }
    
    
    public static float ComputeScaleGaussian(double valueData, double avg, double std, float dir) {
        double valueScale;
        // The cut-off compares the value itself with std, and avg is not used; anything above it
        // gets -100. For example, a value of std/2 with dir 1 gives 0.25 + 0.3 = 0.55.
        if (valueData > std) {
            valueScale = -100;
        } else {
            // Gaussian Scale 
            valueScale =dir * Math.pow(Math.abs(valueData), 2.0) / Math.pow(Math.abs(std), 2.0) + 0.3;
        }
        return (float) valueScale;
    }
    
    public static float linearComputeScale(double valueData, double min, double max, double avg, double std, float dir) {
        double valueScale;
        //if the value is too large, use -10 to remove them from rendering
        if (valueData > avg+4.0*std) {
            valueScale = -10;
        } else {
            // linear Scale map [min, max] to [0.3, 0.6] 
            if (dir == 1) {
                // With dir 1, min maps to 0.3 and max to 0.6; any other dir maps min to 0.3 and
                // max to 0.0. For example, min 0, max 10 and value 5 give 0.45 or 0.15. Equal min
                // and max divide by zero.
                valueScale = (valueData - min)*0.3 / (max - min) + 0.3;
            } else {
                valueScale = 0.3 - (valueData - min) * 0.3 / (max - min);
            }
        }
        return (float) valueScale;
    }
    
    public static float linearComputeScaleWithNoDirection(double valueData, double min, double max, double avg, double std) {
        double valueScale;
        //if the value is too large, use -10 to remove them from rendering
        if (valueData > avg+4.0*std) {
            valueScale = -10;
        } else {
            // linear Scale map [max, min] to [0.0, 0.6]. 
            valueScale = (max - valueData) * 0.6 / (max - min);
        }
        return (float) valueScale;
    }
    
    /**
     * Red is chosen when kmax and kmin are both positive, green when their signs differ, and blue
     * when both are negative. In the matching channel, two magnitudes above 3 give 0, exactly one
     * above 3 gives sqrt(|kmax*kmin|)/d, and both below 3 give their root mean square over d.
     * Every other case returns 1.0, including a zero input, a magnitude of exactly 3, or a channel
     * whose sign test fails. For example, kmax = kmin = 1 gives d = 1.14 and red of about 0.877.
     */
    public static float mapColor(float kmax, float kmin, String color){
        // using sqrt((kmax^2 + kmin^2)/2)
       float d = 1.0f + 0.14f*(float) Math.sqrt(0.5f*(kmax*kmax+kmin*kmin));
       float f = 0.0f;// the highlighted value

       if(color.equals("red")){
           if (kmax > 0 && kmin > 0) {
               if (kmax > 3 && kmin > 3) {
                   return f/d;
               } else if ((kmax < 3 && kmin > 3 )|| (kmax > 3 && kmin < 3)) {
                   return (float) Math.sqrt(Math.abs(kmax * kmin)) / d ;
               } else if (kmax < 3 && kmin < 3) {
                   return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin)) / d;
               }
            }
        } else if (color.equals("green")){
            if ((kmax*kmin) < 0) {
               if (Math.abs(kmax) > 3 && Math.abs(kmin) > 3) {
                   return f/d ;
               } else if ((Math.abs(kmax) < 3 && Math.abs(kmin) > 3) || (Math.abs(kmax) > 3 && Math.abs(kmin) < 3)) {
                   return (float) Math.sqrt(Math.abs(kmax * kmin)) / d;
               } else if (Math.abs(kmax) < 3 && Math.abs(kmin) < 3) {
                   return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin)) / d;
               }
           }
        } else if (color.equals("blue")){
            if (kmax < 0 && kmin < 0) {
                if (Math.abs(kmax) > 3 && Math.abs(kmin) > 3) {
                    return f/d;
                } else if ((Math.abs(kmax) < 3 && Math.abs(kmin) > 3) || (Math.abs(kmax) > 3 && Math.abs(kmin) < 3)) {
                    return (float) Math.sqrt(Math.abs(kmax * kmin))/d;
                } else if (Math.abs(kmax) < 3 && Math.abs(kmin) < 3) {
                    return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin))/d;
                }
            }
        }  
        return 1.0f;
    }
    
    
    
    
    
    public static float mapColor2(float k, String color) {
        // Clamps k to [-1, 1], then blends green to blue for negative k and green to red for
        // positive k. For example, k = -0.25 gives (0, 0.75, 0.25) and k = 0 gives pure green. An
        // unknown channel name returns 1.0.
        if (k < -1.0f) {
            k = -1.0f;
        }
        if (k > 1.0f) {
            k = 1.0f;
        }
        
        if (k < 0) {
            // k in [-1, 0]
            if (color.equals("red")) {
                return 0.0f;
            } else if (color.equals("green")) {
                return 1+k;
            } else if (color.equals("blue")) {
                return -k;
            }
            
        } else {
            // k in[0, 1]
            if (color.equals("red")) {
                return k;
            } else if (color.equals("green")) {
                return 1-k;
            } else if (color.equals("blue")) {
                return 0.0f;
            }
        }
       
        return 1.0f;
    }
    
     public static float mapColorFromHSB(float k, String color) {
        // Clamping the hue to [0, 0.6] keeps the range running from red through yellow and green
        // toward blue without wrapping back to red.
        if (k < 0.0f) {
            k = 0.0f;
        }
        if (k > 0.6) {
            k = 0.6f;
        }
        
        // HSBtoRGB packs red into bits 16-23, green into bits 8-15 and blue into bits 0-7. Each
        // branch masks out one byte and scales it to [0, 1], so hue 0 gives red 1.0, green 0.0 and
        // blue 0.0.
        int rgbVal = Color.HSBtoRGB(k, 1.0f, 1.0f);
        
        if (color.equals("red")) {
            int redi = (rgbVal >> 16) & 0xFF;
            float redf = redi/255.0f;
            return redf;
        } else if (color.equals("green")) {
            int greeni = (rgbVal >> 8) & 0xFF;
            float greenf = greeni/255.0f;
            return greenf;
        } else if (color.equals("blue")) {
            int bluei =  rgbVal  & 0xFF;
            float bluef = bluei/255.0f;
            return bluef;
        }
       
        return 1.0f;
     }
     
     /**
      * Averages each color's offset from (0.5, 0.5, 0.5) and reflects that average through that
      * centre, which equals 1 minus the mean in each component. For example, (0.2, 0.4, 1.0) and
      * (0.4, 0.6, 0.0) average to (0.3, 0.5, 0.5), giving (0.7, 0.5, 0.5). Elements that are not
      * Color3f make the cast throw. Components are used as given, so RGB input gives RGB output.
      */
     public static Color3f getMaxContrastColor(ArrayList colors){
        Color3f rtcolor = new Color3f();
        float[] meanHSB = new float[3];
        meanHSB[0] = 0.50f;
        meanHSB[1] = 0.50f;
        meanHSB[2] = 0.50f;
        
        Vector3f v = new Vector3f();
        for(int i = 0; i < colors.size(); i++){
            Color3f color = (Color3f)colors.get(i);
            Vector3f ve = new Vector3f(color.x - meanHSB[0], color.y - meanHSB[1],color.z - meanHSB[2]);
            v.add(ve);
        }
        
        // An empty list scales a zero vector by 1/0, which gives NaN components; these pass the
        // clamps unchanged because comparisons with NaN are false.
        v.scale(1.0f/colors.size());
        v.negate();
        
        float[] rthsb = new float[3];
        rthsb[0] = v.x + meanHSB[0];
        rthsb[1] = v.y + meanHSB[1];
        rthsb[2] = v.z + meanHSB[2];
        // Components that start in [0, 1] stay in range after reflection, so the clamps only
        // matter for inputs outside it.
        if(rthsb[0] < 0) rthsb[0] = 0.0f;
        if(rthsb[0] > 1) rthsb[0] = 1.0f;
        if(rthsb[1] < 0) rthsb[1] = 0.0f;
        if(rthsb[1] > 1) rthsb[1] = 1.0f;
        if(rthsb[2] < 0) rthsb[2] = 0.0f;
        if(rthsb[2] > 1) rthsb[2] = 1.0f;
        
        rtcolor.x = rthsb[0];
        rtcolor.y = rthsb[1];
        rtcolor.z = rthsb[2];
        return rtcolor;
     }
    
    public static void main(String args[])
    {
        javax.swing.JFrame myFrame = new JFrame("Color test");
        myFrame.setPreferredSize(new Dimension(800, 200));
        javax.swing.JPanel colorPanel = new JPanel(new FlowLayout());
        
        int numColor = 5;
        Random rand = new Random();
        
        javax.vecmath.Color3f colord = new Color3f(0.0f, 0.0f, 1.0f);
        javax.vecmath.Color3f colorc = new Color3f(1.0f, 1.0f, 0.0f);
        
        ArrayList colorArr = new ArrayList();
        for(int i=0;i<numColor;i++)
        {
            Color3f c = new Color3f(rand.nextFloat(), rand.nextFloat(), rand.nextFloat());
            colorArr.add(c);
            java.awt.Color x = new java.awt.Color(c.x, c.y, c.z);
            javax.swing.JPanel cp = new JPanel();
            cp.setBackground(x);
            // Each swatch is 600/(numColor+1) wide, which leaves room for one more swatch of the
            // same width, the contrast swatch added after the loop.
            cp.setPreferredSize(new Dimension(600/(numColor+1), 100));
            colorPanel.add(cp);
        }
        Color3f con = getMaxContrastColor(colorArr);
        JPanel conP = new JPanel();
        conP.setBackground(new java.awt.Color(con.x, con.y, con.z));
        conP.setPreferredSize(new Dimension(600/(numColor+1), 100));
        colorPanel.add(conP);
        
        myFrame.add(colorPanel);
        myFrame.pack();
        myFrame.setVisible(true);
    }
}
