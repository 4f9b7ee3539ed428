package mrf.j3d;

import graph.MRFMeshGraph;
import graph.MRFMeshGraphNode;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataGenerator;
import mrf.DataPotential;
import mrf.DefaultMarkovRandomField;
import mrf.Site;
import mrf.SiteGenerator;

/**
 * Java3D-Aware Markov Random Field.
 *
 * @see DefaultMarkovRandomField
 */
public class Java3DMarkovRandomField extends DefaultMarkovRandomField {

  /////////////////////////////////////////////////////
  //
  // CONSTANTS
  //
  /////////////////////////////////////////////////////

  public static final int MINIMIZATION_ERROR_AVERAGE = 1; // actually, L1 average
  /**
   * Unlike AVERAGE, this measure keeps only the single largest gradient, so one bad site dominates
   * the reported energy.
   */
  public static final int MINIMIZATION_ERROR_MINIMAX = 2; // actually, L2 maximum (uses euclidean distance)
  /**
   * Each axis keeps its own maximum, possibly from different sites, and getEnergy() then takes the
   * length of that vector; for gradients (3,0,0) and (0,4,0) the energy is 5.
   */
  public static final int MINIMIZATION_ERROR_MANHATTAN = 3; // actually, component-wise maximum

  /**
   * Scheduled value must be a Boolean; it toggles automatic spread computation and resets the data
   * distributions.
   */
  public static final String PARAM_DATA_ADAPTIVE_VARIANCE = "Data Adaptive Variance";
  /**
   * Scheduled value must be a Float[] of at least three entries, passed in order to
   * GeometryArrayDatum.setGlobalVariance.
   */
  public static final String PARAM_DATA_GLOBAL_VARIANCE = "Data Global Variance";
  /**
   * Scheduled value must be an Integer percentage of the selected sites; applying it reruns data
   * selection.
   */
  public static final String PARAM_DATA_NUM_SITES = "Data Num Sites";


  /////////////////////////////////////////////////////
  //
  // Instance Variables
  //
  /////////////////////////////////////////////////////
 
  // ----------------------------------------------
  // Boolean Instance Variables
  // ----------------------------------------------
  /** If true, all sites updates occur simultaneously
      - e.g. after all site gradients are calculated,
      then all of the sites are updated together. */
  public boolean mrfSynchronizedUpdate;
  /** Indicate that site update thread has finished an iteration. */
  public boolean iterationDone = true;   // prevent update at two sites
                                // simultaneously

  // ----------------------------------------------
  // Float Instance Variables
  // ----------------------------------------------
  /** Numeric tolerance. */
  public static final float TOLERANCE = .00001f;
  /** Step size by which site gradients are scaled. */
  float energySolverStepsize = 1.0f;

  // ----------------------------------------------
  // String Instance Variables
  // ----------------------------------------------
  /** The name of this MRF. */
  String name = null;

  // ----------------------------------------------
  // Object Instance Variables
  // ----------------------------------------------
  /** Evaluator for the energy of the MRF model. */
  EnergyComputer mrfEnergy = null;
  /** The thread that does iterative calculation/update of MRF energy. */
  Java3DMRFMinimizer mrfMinimizer = null;

  /** The object that schedules changes to the MRF parameters. */
  ParameterChangeScheduler parameterUpdater = null;

  // DATA SUBSAMPLING
  /** The average edge length of the selected sites. */
  float spaceScale = 1.0f;
  /** Indicator that data have been selected. */
  boolean dataSelected = false;

  // PROFILING
  /** Option to print out optimization profiling information. */
  public boolean optProfile = true;
  /** The starting time for profiling. */
  long startTime;
  /** The stopping time for profiling. */
  long stopTime;
  /** Set to true to shut down the minimizer thread. */
  public boolean sigSTOP;


  /////////////////////////////////////////////////////
  //
  // Constructors
  //
  /////////////////////////////////////////////////////

  public Java3DMarkovRandomField( SiteGenerator siteData) {
    super( siteData);
    mrfSynchronizedUpdate = false;
    // The constructor picks the average measure, not the minimax default of the no-argument
    // EnergyComputer.
    mrfEnergy = new EnergyComputer( MINIMIZATION_ERROR_AVERAGE);
    parameterUpdater = new ParameterChangeScheduler();
  }

  // ----------------------------------------------
  //
  // public general methods
  //
  // ----------------------------------------------

  /** Get the name of this MRF. */
  public String getName() {
    return name;
  }

  /** Set the name of this MRF. */
  public void setName( String name) {
    this.name = name;
  }

  /** Get estimate of the free energy of the MRF. Requires the energy minimizer to be running. */
  public float getFreeEnergy() {
    // Reflects only the last completed minimization iteration; before any iteration the average
    // measure divides by zero sites.
    return mrfEnergy.getEnergy();
  }

  // ----------------------------------------------
  //
  // Parameter Updating Methods
  //
  // ----------------------------------------------

  /** Schedules a change event. The change will not take effect until
      the next minimizationIteration */
  public void scheduleParameterChange( String name, Object value) {
    // A later change to the same name before the next update overwrites the earlier one, since
    // changes are keyed by name.
    parameterUpdater.scheduleParameterChange( name, value);
  }

  /** Updates and applies any scheduled parameter change events. */
  public synchronized void updateChangedParameters() {
    // Runs under this object's lock, so changes never apply in the middle of a synchronized
    // minimization iteration.
    if (parameterUpdater.pendingChanges)
      parameterUpdater.updateParameters();
  }


  /**
   Change the coefficient of all potentials with an identical name
   @param  potentialName The name of the potentials to change.
   @param  coefficient  The coefficient to change the potentail to.
   */
  public synchronized void setPotentialCoefficient( String potentialName, float coefficient) {

    // set coefficient in every clique generator
    for (int i=0; i < cliqueGenerators.size(); i++) {
      // The same coefficient goes to every generator; the generator decides whether it has a
      // potential of that name.
      CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
      cliqueSource.setCliquePotentialCoefficient( potentialName, coefficient);
    }

    // set coefficient in every data generator
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      dataSource.setDataPotentialCoefficient( potentialName, coefficient);
    }

    // Only reports a change made while an iteration is marked in progress; the coefficient has
    // already been set either way.
    if (!iterationDone) {
      System.out.println("SynchronizationProblem:");
      System.out.println(name + " set cliquePotential " + potentialName + " coeff = " + coefficient + " iterationDone = " + iterationDone);
    }

  }


  // ----------------------------------------------
  //
  // Data Generator Methods
  //
  // ----------------------------------------------

  /**
   * The specified Site's data will be set to the mean of its data potentials.
   */
  public void setToMean( Collection selectedSites) {
    siteData.setToMean(selectedSites);
    // Moving site data invalidates adapted spreads, so standard deviations go back to their global
    // values.
    resetDataDistributions();
  }

  /**
   * The specified Site's data will be perturbed.
   */
  public void perturbSites( Collection selectedSites) {
    siteData.perturbSites(selectedSites);
    // Same reset as setToMean, for the same reason.
    resetDataDistributions();
  }

  /**
   * Resets the standard deviations of the data distributions
   * to the known global values.
   */
  public void resetDataDistributions() {
    // update every data generator
    // Reset std deviations on every data source
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      // only 3-vector data generators are handled
      if (dataSource instanceof Point3fDataGenerator) {
        ((Point3fDataGenerator) dataSource).resetStandardDeviation();
      }
    }
  }


  /**
   * Does nothing; minimization is performed by the minimizer thread.
   */
  public void minimize() {
  }

  /** Clear all flags indicating regions of sites that have been selected. */
  public void resetDataSelection() {
      // update every data generator
    // Reset selection on every data source
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      // only 3-vector data generators are handled
      if (dataSource instanceof Point3fDataGenerator) {
        ((Point3fDataGenerator) dataSource).resetSelection();
      }
    }
  }

  // ----------------------------------------------
  // Minimization-related methods
  // ----------------------------------------------

  /** Launch energy minimization thread. */
  public synchronized void startThreadMinimizer() {
    // Forces the new thread to run data selection once, unless a scheduled site-count change sets
    // this flag first.
    dataSelected = false;
    // Pending changes are applied before the thread starts, so a site-count change can select data
    // here and skip the run() selection.
    updateChangedParameters();
    // A new thread is created on each call; any previous minimizer is not stopped here.
    mrfMinimizer = new Java3DMRFMinimizer( name);
    mrfMinimizer.start();
  }

  /** Shutdown the energy minimization thread. */
  public void stopThreadMinimizer() {
    // Only raises sigSTOP; the thread exits after its current iteration, or keeps sleeping while
    // nothing is selected.
    mrfMinimizer.pause();
  }

  /**
   * Performs a minimization iteration on the MRF.
   * <p>
   * Note: this method is 'synchronized' so that no other minimization
   * iterations or contruction/destruction may occur while this thread
   * is in progress.
   * @return float  Current energy.
   */
  public synchronized float minimizationIteration() {

    // Scheduled changes take effect here, at the start of an iteration, and never partway through
    // one.
    updateChangedParameters();

    // Both branches do the same work; iterationDone is false only while the unsynchronized
    // iteration runs.
    if (mrfSynchronizedUpdate && !iterationDone) {
      iterationDone = false;
      unsynchronizedMinimizationIteration();
      iterationDone = true;
    }
    else {
      iterationDone = false;
      unsynchronizedMinimizationIteration();
      iterationDone = true;
    }

    // Energy accumulated by the iteration that just finished.
    return mrfEnergy.getEnergy();
  }

  /**
   * Updates site variables and/or gradients.
   * @see MRFMeshGraphNode#setVariables(Object)
   * @see MRFMeshGraphNode#setGradient(Object)
   */
  public void updateSiteVariables() {

    // Estimate normals for selected sites in the graph
    ((MRFMeshGraph) siteData).estimateSiteNormals( getSelectedSites());

    // Normals are estimated before the superclass applies gradients to the site variables.
    super.updateSiteVariables();
  }


  ////////////////////////////////////////////////////
  //
  // Data Selection Methods
  //
  ////////////////////////////////////////////////////

  /**
   * Performs a data selection iteration on the MRF.
   * <p>
   * Note: this method is 'synchronized' so that no other computing activity
   * may occur while this thread is in progress.
   */
  public synchronized void updateDataSelection() {

    // startTime is a shared field; nested profiled calls overwrite it, so reported times can
    // overlap.
    if (optProfile)
      startTime = System.currentTimeMillis();

    // update selection for every data generator
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);

      // update selection for every data potential
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();
        // Data cliques are rebuilt against the current selection, so run this again whenever the
        // selection changes.
        dataPotential.computeDataCliques( getSelectedSites());
      }
    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();

      long elapsedTime = stopTime - startTime;
      System.out.println( name + " updateDataSelection() elapsedTime = " + elapsedTime + "ms.");
    }

  }


  ////////////////////////////////////////////////////
  //
  // Minimization Methods
  //
  ////////////////////////////////////////////////////

  /**
   * Updates the site data distributions.
   */
  public synchronized void updateDataDistributions() {

    if (optProfile)
      startTime = System.currentTimeMillis();

    // update every data generator
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);

      // update every data potential
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();
        // Called at the start of every iteration, before gradients are computed from the
        // distributions.
        dataPotential.updateDataPotentials();
      }
    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();

      long elapsedTime = stopTime - startTime;
      System.out.println( name + " updateDataDistributions() elapsedTime = " + elapsedTime + "ms.");
    }

  }

  /**
   * Computes the data gradient information, on a sites-by-site basis.
   * Stores gradient information in the siteDataGradients hashtable,
   * which is indexed by site key object.
   * <p>
   * @param selectedSites A group of site locations to compute data gradients for.
   * @param siteDataGradients Table of data gradients. (Gradients are stored per-site, indexed by site key object)
   * <p>
   * @see DataPotential
   * @see DataGenerator
   */
  public synchronized void computeDataGradients( Collection selectedSites, Hashtable siteDataGradients) {

    // accumulate gradient from every data generator
    for (int j=0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);

      // accumulate gradient from every data potential
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        // Every potential writes into the same per-site table, keyed by site key; how
        // contributions combine is up to the potential.
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();

        // compute gradient information for each data cluster
        dataPotential.computeGradient( selectedSites, siteDataGradients);
      }
    }
  }

  /** Inform the MRF of the spatial scale of the graph and its current minimization iteration region. */
  public synchronized void setScale( float scale) {
    // make every clique generator aware of the scale of the MRF
    for (int i=0; i < cliqueGenerators.size(); i++) {
      CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
      // run() passes the average edge length of the selected sites here.
      cliqueSource.setScale( scale);
    }
  }

  /**
   * Performs a minimization iteration on the MRF.
   * The gradients of the selected sites are computed; unless updates are
   * synchronized, the sites are then updated.
   * <p>
   * Note: this method is 'synchronized' so that no other computing activity
   * may occur while this thread is in progress.
   */
  public synchronized void unsynchronizedMinimizationIteration() {

    // diagnostic only
    boolean optVerbose = false;

    // recompute parameters/distributions of data potentials
    Vector3f gradient = new Vector3f(0.0f, 0.0f, 0.0f);
    // for diagnostic only
    Hashtable gradientEnergies = new Hashtable();

    // Distributions must be refreshed before data gradients are computed from them.
    updateDataDistributions();

    // reset energy information
    mrfEnergy.initialize();

    // compute data gradients: precomputing saves time in the iterations
    Hashtable siteDataGradients = new Hashtable();
    // Data gradients are computed once per iteration and then looked up per site in the loop
    // below.
    computeDataGradients( getSelectedSites(), siteDataGradients);

    if (optProfile)
      startTime = System.currentTimeMillis();

    // The continuous case uses Vector3f gradients; the discrete case uses a Float variable per
    // site.
    if (isContinuous()) {

      // CONTINUOUS CASE

      Iterator siteIter = getSelectedSites().iterator();
      while (siteIter.hasNext()) {
        Site s = (Site) siteIter.next();

        // get clique potential gradients
        gradient.z = 0.0f;
        gradient.y = 0.0f;
        // The one Vector3f is reused for all sites; it is cleared here, so setGradient must copy
        // it or every site shares one value.
        gradient.x = 0.0f;

        // accumulate gradient from every clique generator
        for (int i=0; i < cliqueGenerators.size(); i++) {
          CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);

          // accumulate gradient from every clique
          Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
          while (cliqueIterator.hasNext()) {
            Clique curClique = (Clique) cliqueIterator.next();

            // compute clique potential gradients
            Object[] cliqueGradients = curClique.getPotentialGradients();

            // accumulate gradient from each different potential in the clique
            for (int j=0; j < cliqueGradients.length; j++) {

              // Every clique gradient is cast to Vector3f; a potential returning another type
              // throws ClassCastException here.
              gradient.add((Vector3f) cliqueGradients[j]);

              // diagnostic only
              // DiagNoSTIC SAVE OF CLIQUE POTENTIAL GRADIENTS
              if (optVerbose) {
                Vector3f cliqueGradient = (Vector3f) cliqueGradients[j];
                // Keys are potential names, so later cliques with the same potential overwrite
                // earlier entries; only the last value is printed.
                gradientEnergies.put( ((CliquePotential) curClique.potentials.get(j)).toString(), new Float(cliqueGradient.length()));
              }
            }
          }
        }

        // get data potential gradient information
        Vector3f dataGradient = (Vector3f) siteDataGradients.get(s.getKey());
        // A site with no data entry gets only clique gradients.
        if (dataGradient != null) {
          gradient.add( dataGradient);
          MRFMeshGraphNode mrfSite = (MRFMeshGraphNode) s;
        }

        // store new value for gradient
        if (energySolverStepsize != 1.0f)
          gradient.scale( energySolverStepsize);
        // Gradients are stored here but applied only by updateSiteVariables, which the
        // synchronized-update mode skips.
        s.setGradient( gradient);


        // update minimization energy statistic
        mrfEnergy.addSiteEnergy(gradient);

        // diagnostic only
        if (optVerbose && gradient.length() > 0.0f) {
          Enumeration keyEnum = gradientEnergies.keys();
          while (keyEnum.hasMoreElements()) {
            String keyVal = (String) keyEnum.nextElement();
            System.out.println( keyVal + " energy = " + gradientEnergies.get(keyVal));
          }
        }

      }
      // In synchronized mode nothing moves here, so site variables must be updated elsewhere.
      if (!mrfSynchronizedUpdate) {
        updateSiteVariables();
      }
    } else {

      // DISCRETE CASE
      // currently, DISCRETE case only implemented for one-dimensional labelsets

      /*
       * for each SITE
       *   foreach LABEL (in the labelset {1, .., n} )
       *     set VALUE to the value at position LABEL in the current MRF model
       *     loop through all the cliques and
       *       compute clique potential values and sum over all cliques
       *   set SITE to the label with the lowest energy
       */

      int minIndex;
      float siteValue;
      // Labels are rescaled below by numLabels - 1, so fewer than two labels divides by zero.
      int numLabels = getNumLabels();
      float[] labelset_energies = new float[numLabels];
      Iterator siteIter = getSelectedSites().iterator();
      while (siteIter.hasNext()) {
        Site s = (Site) siteIter.next();
        /////////////////////////////////////////////////////////////////
        // Compute the energy at each label, saving the index of the minimum;
        // then, set the site to the value at that label
        minIndex = 0;
        for (int labelNum = 0; labelNum < numLabels; labelNum++) {
          // Each label's energy is summed from zero across all cliques of all generators.
          labelset_energies[labelNum] = 0f;

          // accumulate gradient from every clique generator
          for (int i=0; i < cliqueGenerators.size(); i++) {
            CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);

            // accumulate gradient from every clique
            Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
            while (cliqueIterator.hasNext()) {
              Clique curClique = (Clique) cliqueIterator.next();

              // compute clique potential values
              Object[] cliqueValues = curClique.getPotentialValues(labelNum);

              // accumulate energy from each different potential in the clique
              for (int j=0; j < cliqueValues.length; j++) {
                // Potential values must be Float objects for this cast.
                labelset_energies[labelNum] += ((Float) cliqueValues[j]).floatValue();
              }
            }
          }

          ////////////////////////////////////////////////////
          //
          // track the minimum energy
          if (labelset_energies[labelNum] < labelset_energies[minIndex])
            minIndex = labelNum;

        }

        // move toward the label (rescaled to 0..255) with the lowest energy
        siteValue = ((Float)s.getVariables()).floatValue();
        // Maps label index onto 0..255; with 5 labels, label 2 gives 127.5.
        float newValue = (minIndex * 255f) / (numLabels - 1);
        // The gradient is the jump from the current value to the target, so applying it in full
        // sets the site to that label value.
        s.setGradient( new Float( newValue - siteValue));
      }
      // Same rule as the continuous case: applied now only when updates are unsynchronized.
      if (!mrfSynchronizedUpdate) {
        updateSiteVariables();
      }
    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();

      long elapsedTime = stopTime - startTime;
      System.out.println( name + " unsynchronizedMinimizationIteration() elapsedTime = " + elapsedTime + "ms.");
    }

  }



  /////////////////////////////////////////////////////
  //
  // Inner Class
  //
  /////////////////////////////////////////////////////

  /**
   * A parameter updating instance that can be shutdown
   * cleanly by setting sigSTOP to <tt>true</tt>.
   * Start it with start().
   */
  public class Java3DMRFMinimizer extends Thread {

    /////////////////////////////////////////////////////
    //
    // Constructors
    //
    /////////////////////////////////////////////////////

    /** Conventional constructor that just allows a string ID to be set.
        @param name text description of the minimizer
    */
    Java3DMRFMinimizer( String name) {
      super( name);
      // Lowest priority, so the minimizer loop yields to rendering and interactive threads.
      this.setPriority( Thread.MIN_PRIORITY);
    }



    // ----------------------------------------------
    //
    // public methods
    //
    // ----------------------------------------------

    /** Signal the minimizer to quit and return from run(). */
    public void pause() {
      // Shares the outer field, so it also signals any other minimizer of the same MRF.
      sigSTOP = true;
    }

    /** Returns true if none of the sites are selected. */
    public boolean nothingSelected() {
      return getSelectedSites().size() == 0;
    }

    /** The MRF thread's run method. Do not call directly- call start() */
    public void run() {

      // Cleared on entry, so a pause() issued before the thread starts running is lost.
      sigSTOP = false;

      float curEnergy;
      float prevEnergy = 0;
      float deltaEnergy;

      if (!dataSelected)
        updateDataSelection();

      // Needs the selection made above; an empty selection yields whatever
      // computeAverageEdgeLengthNodes returns for no sites.
      spaceScale = ((MRFMeshGraph)siteData).computeAverageEdgeLengthNodes( getSelectedSites());

////////////////////////////////////////////////////
//
// DIAGNOSTIC
//
System.out.println( "Scale of selected sites is " + spaceScale);

      // Cliques learn the spatial scale once per thread start, not again after the selection
      // changes.
      setScale( spaceScale);


      while (true) {

        // no data appears to have been selected, so go back and
        // check again after a nap
        if (nothingSelected() && !sigSTOP) {
          // Sleep for a random interval (not centered about 0)<BR>
          try {
            // Random sleep of 0 to 999 ms before checking the selection again.
            sleep((int) (Math.random() * 1000));
          } catch( InterruptedException e) { }
          // sleeped for a random interval, continue with next trial
          continue;
        }

        // we found a nonempty set of data, enter mainloop

        curEnergy = minimizationIteration();
        // Computed but unused; the first delta compares against zero.
        deltaEnergy = curEnergy - prevEnergy;
        prevEnergy = curEnergy;


        // Checked only after a full iteration; with nothing selected and sigSTOP set, the loop
        // goes straight to the iteration, which then returns.
        if (sigSTOP) {
          System.out.println( "Java3DMarkovRandomField minimizer thread " + name + " exiting.");
          return;
        }

      } // end while
    } // end run

    public void reduceStepSize() {
      // Scales by 0.75; takes effect in the next iteration where the step is not exactly 1.0.
      energySolverStepsize *= 0.75;
    }

    public void increaseStepSize() {
      // Scales by 1.25 with no upper bound.
      energySolverStepsize *= 1.25;
    }


  }


  /////////////////////////////////////////////////////
  //
  // Inner Class
  //
  /////////////////////////////////////////////////////

  /**
   * Class to manage the computation of MRF model's energy
   */
  class EnergyComputer {

    /////////////////////////////////////////////////////
    //
    // INSTANCE VARIABLES
    //
    /////////////////////////////////////////////////////

    /** Total number of sites used in last energy measurement. */
    int numSites = 0;
    /** Temporary storage of gradient values. */
    Vector3f sumOfGradients = new Vector3f( 0.0f, 0.0f, 0.0f);
    /** Indicates the error calculating method to use. */
    int energyType = 0;

    /////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    /////////////////////////////////////////////////////

    /**
     * Indicates the error calculating method to use.
     */
    EnergyComputer () {
      // Outer class always uses the int constructor, so this default applies only to other
      // callers.
      energyType = MINIMIZATION_ERROR_MINIMAX;
    }

    /**
     * Indicates the error calculating method to use.
     */
    EnergyComputer (int energyType) {
      this.energyType = energyType;
    }


    /////////////////////////////////////////////////////
    //
    // INSTANCE METHODS
    //
    /////////////////////////////////////////////////////

    /** Reset the energy results to start a new measurement. */
    public void initialize() {
      // Must run before each iteration, or the accumulated sum and maxima carry over.
      sumOfGradients.x = sumOfGradients.y = sumOfGradients.z = 0.0f;
      numSites = 0;
    }


    /**
     * Add a gradient for a site to the total.
     * <p>
     * @param siteGradient The Vector3f value of the gradient at
     *      a particular site.
     */
    public void addSiteEnergy(Vector3f siteGradient) {

      float gradLength = siteGradient.length();

      // Zero gradients are skipped, so they never count toward numSites in the average.
      if (gradLength > 0.0f) {

        switch (energyType) {

          // metrics
          case MINIMIZATION_ERROR_AVERAGE:
            numSites++;
            // L1 sums per axis; getEnergy returns the length of this vector divided by the count.
            sumOfGradients.x += Math.abs(siteGradient.x);
            sumOfGradients.y += Math.abs(siteGradient.y);
            sumOfGradients.z += Math.abs(siteGradient.z);
            break;

          // euclidean distance
          case MINIMIZATION_ERROR_MINIMAX:
            // Keeps the whole vector of the largest gradient, not just its length.
            if (gradLength > sumOfGradients.length())
              sumOfGradients.set( siteGradient);

            break;

          // component-wise maximum
          case MINIMIZATION_ERROR_MANHATTAN:
            // Starts at zero after initialize, so stored components are always nonnegative.
            if (Math.abs( siteGradient.x) > sumOfGradients.x)
              sumOfGradients.x = Math.abs( siteGradient.x);
            if (Math.abs( siteGradient.y) > sumOfGradients.y)
              sumOfGradients.y = Math.abs( siteGradient.y);
            if (Math.abs( siteGradient.z) > sumOfGradients.z)
              sumOfGradients.z = Math.abs( siteGradient.z);
            break;

          default:
            System.out.println("ERROR::MRF minimization error measure not specified!");
        }
      }
    }

    /**
     * Get the energy of the MRF model
     * <p>
     * @return The total energy, calculated according to the energyType.
     */
    public float getEnergy() {

      switch (energyType) {

        case MINIMIZATION_ERROR_AVERAGE:
          // If every gradient was zero, numSites is 0 and the result is NaN or infinity.
          return sumOfGradients.length() / numSites;

        case MINIMIZATION_ERROR_MINIMAX:
          return sumOfGradients.length();

        case MINIMIZATION_ERROR_MANHATTAN:
          return sumOfGradients.length();

        default:
          System.out.println("ERROR::MRF minimization error measure not specified!");
      }

      // Reached only for an unknown energyType.
      return Float.NaN;
    }
  } // END InNER CLASS


  /////////////////////////////////////////////////////
  //
  // Inner Class
  //
  /////////////////////////////////////////////////////

  /**
   * Object responsible for scheduling changes to the
   * MRF's parameters.
   */
  class ParameterChangeScheduler {

    /**
     * Indicates if there are any pending parameter changes since the last update.
     */
    boolean pendingChanges;
    /**
     * Pending parameter changes.
     */
    Hashtable changeList;


    ParameterChangeScheduler() {
      pendingChanges = false;
      changeList = new Hashtable();
    }


    /**
     * Parameter changes are automatically or manually scheduled
     * by setting this method
     */
    public void scheduleParameterChange( String paramName, Object param) {
      pendingChanges = true;
      // A later schedule for the same name replaces the earlier value.
      changeList.put( paramName, param);
    }


    /** Applies all pending parameter changes and clears the schedule. */
    public void updateParameters() {
      Enumeration paramNameEnum = changeList.keys();
      while (paramNameEnum.hasMoreElements()) {
        String paramName = (String) paramNameEnum.nextElement();
        Object param = changeList.get( paramName);

        if (paramName.equals( PARAM_DATA_ADAPTIVE_VARIANCE)) {
          // Global switch on GeometryArrayDatum, so it affects every MRF in the process.
          GeometryArrayDatum.setAutoSpreadComputation( ((Boolean) param).booleanValue());
          resetDataDistributions();
        }
        else
        if (paramName.equals( PARAM_DATA_GLOBAL_VARIANCE)) {
          Float[] minvalmax = (Float[]) param;
          GeometryArrayDatum.setGlobalVariance( minvalmax[0].floatValue(), minvalmax[1].floatValue(), minvalmax[2].floatValue());
        }
        else
        if (paramName.equals( PARAM_DATA_NUM_SITES)) {
          int N_percent = ((Integer) param).intValue();
          int numSelectedSites = getSelectedSites().size();
          // Percentage of the selected sites, truncated; 10 percent of 1000 sites gives 100.
          int N = (int) (((float) numSelectedSites * N_percent) / 100f);

          // below 25 percent, the number of sites is capped at the percentage value
          if ((N_percent < 25) && (N > N_percent))
            N = N_percent;

          System.out.println( "scale set to " + N_percent + " setting num sites to " + N);

          // Static setting, shared by all users of GeometryArrayDatum.
          GeometryArrayDatum.setGlobalNumSites( N);
          updateDataSelection();
          // Tells the next start not to select data again.
          dataSelected = true;

        }
        else {

          // assume that param is a linear coefficient
          float coefficient = ((Float) param).floatValue();

          ////////////////////////////////////////////////////
          //
          // set the potentials named with this coefficient
          setPotentialCoefficient( paramName, coefficient);

        }

      }

      // Cleared only after every entry is applied, so an exception leaves all changes pending.
      changeList.clear();
      // A change scheduled from another thread during this loop can be cleared without being
      // applied.
      pendingChanges = false;
    }

  } // END INNER CLASS

} // END CLASS
