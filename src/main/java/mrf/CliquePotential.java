/*
 * Contract for a term evaluated over a Clique: Clique calls computePotentialGradient and
 * computePotentialValue, passing itself, and collects one result per potential.
 */
package mrf;

public interface CliquePotential {

    public Object computePotentialGradient (Clique c);
    public Object computePotentialValue (Clique c, int labelNum);
    public boolean requiresCurvature();
    public int getCliqueType();
    public float getCoefficient();
    public void setCoefficient (float val);
    public void setScale(float val);
    public float getScale();
    public String getName();
    public String toString();
}
