/*
 * Runs a puzzle-assembly search on a daemon thread as a numbered state machine: run executes the
 * step for assemblyState and then advances it, generating fragment parts from the shared pieces
 * map, calling the subclass's initializeSolver, sizing per-size bookkeeping, and trying to match
 * pairs of parts from different fragments. Each match becomes a fragment group that
 * addConfiguration files into a cost-ordered map under a Long key, the cost times one million
 * truncated. Per-size arrays count and list the keys stored for groups of each piece count,
 * capping each size class and evicting its highest key when a cheaper group arrives. The piece,
 * part and duplicate-tracking maps are static, so all solver instances share them. pause and start
 * toggle flags that the wait loops poll, while the timing fields accumulate running time across
 * pauses.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.listenable.ListenableTreeMap;
import datastructures.listenable.ListenableTreeSet;
import datastructures.listenable.TreeMapListener;
import datastructures.listenable.TreeSetListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class PuzzleSolver extends Thread implements Serializable {

    private static final long serialVersionUID = -4175797342906500388L;

    /**
     * paused is what the wait loops in run and makeConfigurationPairs poll; running is only
     * reported by isRunning.
     */
    boolean running = true;
    boolean paused = false;
    /**
     * Interval between checks of paused while the solver waits.
     */
    static final int PAUSED_SLEEPTIME_MS = 4000;
    static final int RUNNING_SLEEPTIME_MS = 100;
    static final double IMPOSSIBLEMATCHCOST = 0.00;

    static final int PRIORITY = 2;
    /**
     * Static, so every solver instance reads and writes the same parts, pieces, excluded keys and
     * recorded match keys.
     */
    static Map piecelets;
    /**
     * Only containsKey is consulted: a part whose key is present here is never paired.
     */
    static Map badPieceletMap = new TreeMap();
    static Map pieces = new HashMap();
    /**
     * Holds the Long key of the match cost of each configuration addConfiguration has seen,
     * including ones it later rejects; isDuplicateConfiguration only queries it.
     */
    static Set unconsideredGraphs = new HashSet();
    Fit2DApplet poly2d = null;

    /**
     * Orders Long cost keys ascending, so first and last of a set or map using it are the cheapest
     * and the most costly keys.
     */
    protected class ConfigurationComparator implements Comparator, Serializable {
        private static final long serialVersionUID = -2937895825349132445L;

        public int compare(Object left, Object right) {
            return ((Long) left).compareTo((Long) right);
        }

        /**
         * The hook to serialize the object; nothing is written.
         * @param out ObjectOutputStream
         * @throws IOException
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        }

        /**
         * The hook to deserialize the object; nothing is read.
         * @param in ObjectInputStream
         * @throws IOException
         * @throws ClassNotFoundException
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        }

    }

    /**
     * Shared by the configuration map and every per-size key set, so all of them sort keys the
     * same way.
     */
    final ConfigurationComparator highestCostComparator = new ConfigurationComparator();

    /**
     * <p>Title:StateComparator </p>
     *
     * <p>Description: Orders BuildStates by their own compareTo </p>
     *
     */
    private class StateComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 5915443785833084718L;

        public int compare(Object left, Object right) {
            return ((BuildState) left).compareTo((BuildState) right);
        }

        /**
         * The hook to serialize the object; nothing is written.
         * @param out ObjectOutputStream
         * @throws IOException
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        }

        /**
         * The hook to deserialize the object; nothing is read.
         * @param in ObjectInputStream
         * @throws IOException
         * @throws ClassNotFoundException
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        }

    }

    private final StateComparator stateCostComparator = new StateComparator();

    // Configurations are keyed by cost Longs; stopCosts holds BuildStates
    ListenableTreeMap configurationNodes1 = new ListenableTreeMap(highestCostComparator);
    /**
     * Reads and writes of configurations in this class go through this synchronized view;
     * listeners are added on configurationNodes1 itself because the view is a plain SortedMap.
     */
    SortedMap configurationNodes = Collections.synchronizedSortedMap(configurationNodes1);
    /**
     * Ordered by BuildState.compareTo; updateBuildingCosts lowers members' last keys in place and
     * run state 6 reads the first one.
     */
    ListenableTreeSet stopCosts = new ListenableTreeSet(stateCostComparator);
    /**
     * Step of run: -1 before the first pass; each loop iteration executes the step for the current
     * value and then increments it, and getPairTime and getTotalTime test it.
     */
    public int assemblyState = -1;
    /**
     * Count of pairs makeConfigurationPairs has visited; its start value of -1 skips nothing when
     * passed as the skip index.
     */
    int universalMatchIndex = -1;

    /**
     * runningTime accumulates milliseconds from earlier periods ended by pause; startTime marks
     * when the current period began.
     */
    long runningTime = 0;
    long startTime;
    long stopTime;
    long pairTime;
    long searchCompleteTime;

    /**
     * Costs become keys by multiplying by this and truncating, so costs differing by less than one
     * millionth can share a key.
     */
    static final int KEYSCALE = 1000000;
    static final double KEYSCALE_INC = .000001;
    static final int MAXSKIPS = 100;
    /**
     * Cap on the configuration map; addConfiguration evicts the largest key once the map holds
     * this many.
     */
    static final int MAXCONFIGURATIONS = 250000;
    /**
     * Indexed by piece count minus one: matchesMadeofSize counts stored configurations of that
     * size, maxKeys caps it, and configurationList holds their keys; run state 3 allocates all
     * three.
     */
    static int[] matchesMadeofSize;
    static int[] maxKeys;
    static SortedSet[] configurationList;

    public transient Thread GarteviaThread = null;

    /**
     * Daemon status must be set before start and lets the JVM exit while the search runs; priority
     * 2 is below Thread.NORM_PRIORITY.
     */
    public PuzzleSolver() {
        this.setDaemon(true);
        this.setPriority(PRIORITY);
    }

    public abstract PuzzleFragmentGroup makeFragmentGroup(PuzzleFragmentPair bestMatch);

    public abstract void initializeSolver();

    /**
     * Merges the part maps of all pieces into one; keys must be Integer for the array copy, and a
     * part key returned by two pieces keeps the later piece's part in key-set order.
     */
    public Map generateFragmentParts(Map pieces) {

        Map puzzleFragmentParts = new HashMap();

        Set keyset = pieces.keySet();

        Integer[] keys = (Integer[]) keyset.toArray(new Integer[0]);

        System.out.println("Generating piecelets.");

        // Collect the parts of every piece
        for (int piece_idx = 0; piece_idx < keys.length; piece_idx++) {
            PuzzleFragment piece = (PuzzleFragment) pieces.get(keys[piece_idx]);
            puzzleFragmentParts.putAll(piece.generateFragmentParts());
        }

        return puzzleFragmentParts;
    }

    public SortedSet getBuildingStates() {
        return stopCosts;
    }

    /**
     * Scales and truncates toward zero: 0.0123456789 gives 12345.6789 and key 12345. Products
     * beyond Long.MAX_VALUE clamp to it, and the cast maps NaN to 0.
     */
    public static Long convertCostToKey(double cost) {
        Long costKey = null;
        double keyDouble = (cost * KEYSCALE);

        if (keyDouble > Long.MAX_VALUE) {
            costKey = new Long(Long.MAX_VALUE);
        }
        else {
            costKey = new Long((long) (cost * KEYSCALE));
        }
        return costKey;
    }

    /**
     * Inverse only up to the truncation: key 12345 gives 0.012345, not the original cost.
     */
    public static double convertKeyToCost(Long key) {
        double cost = key.longValue();
        cost /= KEYSCALE;
        return cost;
    }

    /**
     * updateBuildingCosts - lowers the last key of every building state whose
     * last key lies above the key of the given cost
     * @param cost double
     */
    public void updateBuildingCosts(double cost) {

        boolean optVerbose = false;

        try {
            if (stopCosts == null || stopCosts.size() == 0) {
                return;
            }

            SortedSet statesToCheck = stopCosts;
            Long costKey = convertCostToKey(cost);


            // The array is a copy, but its BuildState objects are the set's own elements, so their
            // lastkey changes in place while they stay in the set.
            BuildState[] states = (BuildState[]) statesToCheck.toArray(new BuildState[0]);
            for (int i = 0; i < states.length; i++) {

                // With cost 0.5 the key is 500000; a state with last key 800000 drops to 500000,
                // while one at 300000 is left alone.
                if (states[i].lastkey.compareTo(costKey) > 0) {
                    if (optVerbose) {
                        System.out.println("Buildstate[" + i + "] before modification = " + states[i]);
                    }
                    states[i].lastkey = new Long(costKey.longValue());
                    if (optVerbose) {
                        SortedSet statesToReCheck = stopCosts.headSet(new BuildState(cost, 0L));
                        BuildState[] restates = (BuildState[]) statesToReCheck.toArray(new BuildState[0]);
                        System.out.println("Buildstate[" + i + "] after modification = " + restates[i]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception is printed and swallowed, leaving states already lowered as they are.
            System.out.println("Exception " + e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Finds only a configuration stored at exactly the truncated key; one that addConfiguration
     * shifted to a higher key on collision is not reached by its cost.
     */
    public PieceConfiguration removeConfiguration(double cost) {

        Long key = convertCostToKey(cost);

        return removeConfiguration(key);
    }

    /**
     * Also drops the key from its size class and decrements that count, which needs the per-size
     * arrays from run state 3; an absent key returns null and changes nothing.
     */
    public PieceConfiguration removeConfiguration(Long key) {
        PieceConfiguration removedConfiguration = (PieceConfiguration) configurationNodes.remove(key);

        if (removedConfiguration != null) {
            int configurationSize = removedConfiguration.getSize();

            configurationList[configurationSize - 1].remove(key);
            matchesMadeofSize[configurationSize - 1]--;
        }
        return removedConfiguration;
    }

    public boolean addConfiguration(double cost, PuzzleFragmentGroup configuration) {
        return addConfiguration(cost, configuration, true);
    }

    /**
     * Adds and, if newly added, removes again, so the set ends unchanged; true means the key was
     * already recorded.
     */
    public static boolean isDuplicateConfiguration(double matchCost) {
        Long matchKey = convertCostToKey(matchCost);
        boolean isUnique = unconsideredGraphs.add(matchKey);

        if (isUnique) {
            unconsideredGraphs.remove(matchKey);
        }

        return !isUnique;
    }

    /**
     * Mirrors the capacity test in addConfiguration without changing anything: below the cap any
     * cost passes; once full, the key must be strictly below the class's largest, so key 400
     * passes against a worst of 500 but 500 does not.
     */
    public static boolean isBetterThanWorstConfiguration(int configurationSize, double minExpectedCost) {

        Long key = convertCostToKey(minExpectedCost);

        if (matchesMadeofSize[configurationSize - 1] >= maxKeys[configurationSize - 1]) {
            Long lastKey = (Long) configurationList[configurationSize - 1].last();

            System.out.println("exceeded max number of " + configurationSize + " piece configurations");
            System.out.println("Minimum expected costKey of this configuration " + key + " worst configuration key" + lastKey);
            if (key < lastKey) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    public boolean addConfiguration(double cost, PuzzleFragmentGroup configuration, boolean testDuplicate) {

        boolean optVerbose = true;
        boolean optVVerbose = true;
        // Logging only, whenever the map size is a multiple of 1000, including zero.
        if (configurationNodes.size() % 1000 == 0 && optVerbose) {
            System.out.println("Number of configurations = " + configurationNodes.size());
        }

        // This eviction happens before any check below, so the largest-key entry is dropped even
        // if this configuration is then rejected.
        if (configurationNodes.size() >= MAXCONFIGURATIONS) {
            configurationNodes.remove(configurationNodes.lastKey());
        }

        // Does not add NaN's to the configuration list
        if (Double.isNaN(cost)) {
            System.out.println("Tried to add configuration with cost = NaN!");
            return false;
        }

        // key orders the configuration by its total cost; matchKey, taken from getMatchCost, is
        // what duplicate detection uses.
        Long key = convertCostToKey(cost);
        Long matchKey = convertCostToKey(configuration.getMatchCost());
        PuzzleFragmentGroup replacednode = null;


        if (optVerbose) {
            System.out.println("Computed key = " + key);
        }

        // The match key records every configuration already considered
        if (!unconsideredGraphs.add(matchKey) && testDuplicate) {
            if (optVerbose) {
                System.out.println("Configuration " + configuration + " has already been considered, insertion skipped.");
            }
            return false;
        }


        // The index configurationSize - 1 below requires a size between 1 and pieces.size().
        int configurationSize = configuration.getSize();

        // Size class is full: only accept a configuration better than its worst one
        if (matchesMadeofSize[configurationSize - 1] >= maxKeys[configurationSize - 1]) {
            // Example with a full class whose worst key is 9000: a key of 9000 or more is refused,
            // while key 8000 evicts the 9000 entry, frees its slot and proceeds.
            Long lastKey = (Long) configurationList[configurationSize - 1].last();
            if (key >= lastKey) {
                return false;
            }
            else {
                replacednode = (PuzzleFragmentGroup) configurationNodes.remove(lastKey);
                matchesMadeofSize[configurationSize - 1]--;
                configurationList[configurationSize - 1].remove(lastKey);
                System.out.println("Replacing key value " + lastKey + " with key value " + key + ".");
            }
        }
        else {
            replacednode = null;
        }

        // On a key collision the existing configuration keeps its key and the
        // new one is re-inserted at a higher key.

        replacednode = (PuzzleFragmentGroup) configurationNodes.put(key, configuration);
        // put returns the occupant, which goes back at key, so the newcomer returns into
        // configuration; unless the two are equivalent the newcomer moves up by skip, which grows
        // each round, so a key of 5000 tries 5001, 5003 and then 5006.
        int skip = 1;
        while (replacednode != null) {

            configuration = (PuzzleFragmentGroup) configurationNodes.put(key, replacednode);

            if (optVerbose) {
                System.out.println("Adding configuration " + configuration);
                System.out.println("Found conflict with configuration " + replacednode);
            }
            // Compares the two groups' match sets; only EQUIVALENT changes the outcome, discarding
            // the newcomer and leaving the occupant at its key.
            int graphComparison = replacednode.pieceSetIntersection(configuration);
            switch (graphComparison) {
                case PuzzleFragmentGroup.PIECELET_DISJOINT:
                    break;
                case PuzzleFragmentGroup.PIECELET_EQUIVALENT:
                    if (optVerbose) {
                        System.out.println("Inserted EQUIVALENT" + skip);
                    }
                    configuration = null;
                    replacednode = null; // Null these so they won't get inserted
                    // Returns before the bookkeeping below, so no size-class count or key is added
                    // for the newcomer.
                    return false;
                case PuzzleFragmentGroup.PIECELET_SUBSET:
                    if (optVerbose) {
                        System.out.println("Inserted SUBSET " + skip);
                    }
                    break;
                case PuzzleFragmentGroup.PIECELET_SUPERSET:
                    if (optVerbose) {
                        System.out.println("Inserted SUPERSET" + skip);
                    }
                    break;
            }
            if (configuration != null) {
                key = new Long(key.longValue() + skip);
                replacednode = (PuzzleFragmentGroup) configurationNodes.put(key, configuration);
                skip++;
            }
        }
        if (skip > 1 && optVerbose) {
            System.out.println("Configuration insert required " + (skip - 1) + " re-insertions.");
        }

        // Records the key the configuration finally landed on, so size-class eviction and
        // removeConfiguration(Long) use that key.
        configurationList[configurationSize - 1].add(key);
        matchesMadeofSize[configurationSize - 1]++;

        // Modify the CostEstimates

        if (configurationSize > 2) {
            updateBuildingCosts(cost);
        }

        return true;
    }

    /**
     * Visits every unordered pair of part keys once, in key-set order, numbering each pair with
     * matchIndex whether it is processed or skipped.
     */
    public void makeConfigurationPairs(Map pairMatches, Map badPieceletMap, int skiptoMatchIndex) {

        boolean modelChanged = false;

        // Consider all combinations of piece matches

        int matchIndex = 0;

        // pieceletA always has a lower index than pieceletB

        Set keyset = piecelets.keySet();

        Integer[] keys = (Integer[]) keyset.toArray(new Integer[0]);

        for (int i = 0; i < keys.length; i++) {
            PuzzleFragmentPart pieceletA = (PuzzleFragmentPart) piecelets.get(keys[i]);
            for (int j = i + 1; j < keys.length; j++) {
                // Pairs numbered below skiptoMatchIndex are passed over, so a later call given the
                // saved universalMatchIndex resumes where pairing stopped.
                if (matchIndex >= skiptoMatchIndex) {
                    PuzzleFragmentPart pieceletB = (PuzzleFragmentPart) piecelets.get(keys[j]);
                    // Parts of the same fragment never pair, and neither does a part whose key is
                    // in badPieceletMap, here the parameter, which hides the static field.
                    if (!pieceletB.getFragment().equals(pieceletA.getFragment())
                            && !badPieceletMap.containsKey(new Integer(pieceletA.getKey()))
                            && !badPieceletMap.containsKey(new Integer(pieceletB.getKey()))) {


                        PuzzleFragmentPair bestMatch = null;

                        System.out.println("MatchIndex = " + matchIndex + ". Match is " + pieceletA + " with " + pieceletB);

                        // The subclass builds the pair from both parts with pieces and pairMatches
                        // as context; a null result adds nothing.
                        bestMatch = pieceletA.makePuzzleFragmentPair(pieces, pairMatches, matchIndex, pieceletA, pieceletB);

                        if (bestMatch != null) {
                            PuzzleFragmentGroup newConfiguration = makeFragmentGroup(bestMatch);
                            // getCost throws IllegalStateException for a group with no matches,
                            // which ends the pass.
                            double cost = newConfiguration.getCost();
                            addConfiguration(cost, newConfiguration);
                        }
                    }
                }
                System.out.println("Thread paused = " + paused);
                System.out.println("There are " + keys.length + " keys. MatchIndex = " + matchIndex + ". Skipping to index " + skiptoMatchIndex);
                matchIndex++;
                // Remember progress so a later pass can skip to this index
                universalMatchIndex = matchIndex;
                // Blocks between pairs while paused, checking every four seconds; an interrupt is
                // printed and waiting continues.
                while (paused == true) {
                    try {
                        Thread.sleep(PAUSED_SLEEPTIME_MS);
                    }
                    catch (InterruptedException e) {
                        System.out.println(e);
                    }
                }
            }
        }
    }

    /**
     * piecelets is null until run state 1 fills it; an unknown key returns null.
     */
    public static PuzzleFragmentPart getPuzzleFragmentPart(int pieceletKey) {
        return (PuzzleFragmentPart) piecelets.get(new Integer(pieceletKey));
    }

    public static PuzzleFragment getPuzzleFragment(int pieceKey) {
        return (PuzzleFragment) pieces.get(new Integer(pieceKey));
    }

    public void eliminateImprobableConfigurations() {
    }

    /**
     * Returns an empty string for any verbosity.
     */
    public String checkStatus(int verbosity) {

        String status = new String("");

        Set keyset = configurationNodes.keySet();

        Long[] keys = (Long[]) keyset.toArray(new Long[0]);

        return status;
    }

    public Map getPieces() {
        return pieces;
    }

    /**
     * Registers on the live building-state set that getBuildingStates also returns.
     */
    public void addBuildingStateListener(TreeSetListener l) {
        this.stopCosts.addListener(l);
    }

    public void addConfigurationSetListener(TreeMapListener l) {
        this.configurationNodes1.addListener(l);
    }

    /**
     * Fires a change event on the underlying map, passing the current configuration count.
     */
    public void triggerConfigurationMapChangedEvent() {
        this.configurationNodes1.fireMapChangedEvent(configurationNodes.size());
    }

    /**
     * Also overwrites stopTime. Example: runningTime 3000, startTime 10000 and now 12500 give 5500
     * ms.
     */
    public long getSplitTime() {
        long splitTime = 0L;
        stopTime = System.currentTimeMillis();
        splitTime = runningTime + (stopTime - startTime);
        return splitTime;
    }

    /**
     * Returns -1 until run has finished state 4 and advanced to 5.
     */
    public long getPairTime() {
        if (this.assemblyState < 5) {
            return -1L;
        }
        // pairTime holds the elapsed duration of the pairing pass.
        return pairTime;
    }

    /**
     * Returns -1 until assemblyState reaches 10; searchCompleteTime is set in state 7.
     */
    public long getTotalTime() {
        if (this.assemblyState < 10) {
            return -1L;
        }
        else {
            return searchCompleteTime;
        }
    }

    /**
     * Banks the current period into runningTime so timing resumes from it; the wait loops then
     * hold the search until start clears paused.
     */
    public void pause() {
        stopTime = System.currentTimeMillis();
        runningTime += stopTime - startTime;
        paused = true;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void destroy() {
        running = false;
    }

    public void start() {
        // Thread.start throws IllegalThreadStateException if called twice, so the thread is
        // launched only once; a later call resumes a paused solver.
        if (getState() == Thread.State.NEW) {
            super.start();
        }
        // Resuming restarts the current period's clock; the first start leaves startTime to run
        // state 4.
        if (paused) {
            paused = false;
            running = true;
            startTime = System.currentTimeMillis();
        }
        else {
            running = true;
            paused = false;
        }
    }

    /**
     * Each pass first waits while paused in states above 0, runs the step for assemblyState, then
     * increments it; the loop ends once the state reaches 5, after pairing.
     */
    public synchronized void run() {

        running = true;
        Map pairMatches = new TreeMap(); // Datastructure of possible PieceMatches
        long total_comparisons = 0;
        Long[] keys = null;

        while (assemblyState < 5) {
            while (paused && assemblyState > 0) {
                try {
                    sleep(PAUSED_SLEEPTIME_MS);

                }
                catch (InterruptedException e) {
                    System.out.println(e);
                }
            }
            switch (assemblyState) {
                case 0: // Needs at least two pieces
                    // With fewer than two pieces run returns here and assemblyState stays 0.
                    if (pieces.size() < 2) {
                        return;
                    }
                    break;
                case 1:
                    piecelets = generateFragmentParts(pieces);
                    break;
                case 2:
                    initializeSolver();
                    break;
                case 3:
                    // Arrays have one slot per possible group size, from one piece up to all
                    // pieces.
                    matchesMadeofSize = new int[pieces.size()]; // keep count of what # piece configurations exist for a given size
                    maxKeys = new int[pieces.size()]; // maximum number of configurations kept for a given size
                    configurationList = new SortedSet[pieces.size()]; // keys of the configurations of a given size
                    for (int i = 0; i < matchesMadeofSize.length; i++) {
                        matchesMadeofSize[i] = 0;
                        // The default cap grows by 15 per extra piece, so size 1 gets 0 and size 4
                        // gets 45; the blocks below override the small sizes.
                        maxKeys[i] = 15 * (i);
                        TreeSet configurationList1 = new TreeSet(highestCostComparator);
                        configurationList[i] = Collections.synchronizedSortedSet(configurationList1);
                    }
                    // Example with 5 pieces: maxKeys ends as 0, 200, 100, 45, 60; with 12 pieces
                    // it is 0, 300, 100, 200, 100, then 10 for sizes 6 to 12.
                    if (pieces.size() == 2) {
                        maxKeys[1] = 200;
                    }
                    if (pieces.size() > 2) {
                        maxKeys[1] = 200;
                        maxKeys[2] = 100;
                    }
                    if (pieces.size() > 9) {
                        maxKeys[1] = 300;
                        maxKeys[2] = 100;
                        maxKeys[3] = 200;
                        maxKeys[4] = 100;
                        for (int i = 5; i < maxKeys.length; i++) {
                            maxKeys[i] = 10;
                        }
                    }
                    break;
                case 4: // Generate all possible piece matches
                    System.out.println("PuzzleSolver::makeConfigurationPairs()");
                    startTime = System.currentTimeMillis();
                    // universalMatchIndex lets a repeat of this step skip pairs already visited;
                    // pairTime is the wall-clock time of this call, including any time spent
                    // paused.
                    makeConfigurationPairs(pairMatches, badPieceletMap, universalMatchIndex);
                    System.out.println("PuzzleSolver::initializeBuildStates()");
                    stopTime = System.currentTimeMillis();
                    pairTime = stopTime - startTime;
                    System.out.println("Pair time took " + (stopTime - startTime) / 1000 + " seconds. ");
                    break;
                case 5:
                    break;

                case 6:
                    // Spins until the first building state's last key is exactly one above the
                    // configuration map's largest key; the body only prints while not paused.
                    do {
                        if (!paused) {
                            System.out.println("PuzzleSolver::buildConfigurations()");
                        }
                    }
                    while (((BuildState) stopCosts.first()).getLastKey().longValue() - 1 != ((Long) configurationNodes.lastKey()).longValue());
                    break;
                case 7: // Finished Stable State
                    Set keyset = configurationNodes.keySet();

                    keys = (Long[]) keyset.toArray(new Long[0]);

                    for (int i = 0; i < keys.length; i++) {
                        // Each stored configuration must be a PieceConfiguration here; their
                        // comparisons counts are summed for state 8.
                        PuzzleFragmentGroup currentConfiguration = (PieceConfiguration) configurationNodes.get(keys[i]);
                        System.out.println(currentConfiguration);

                        total_comparisons += currentConfiguration.comparisons;
                    }

                    System.out.println("Number of pieces : " + pieces.size());
                    keyset = pieces.keySet();
                    Integer[] ikeys = (Integer[]) keyset.toArray(new Integer[0]);
                    for (int piece_idx = 0; piece_idx < ikeys.length; piece_idx++) {
                        PotSherd piece = (PotSherd) pieces.get(ikeys[piece_idx]);
                    }
                    // Running time banked before the last pause plus the span from startTime to
                    // the last recorded stopTime.
                    searchCompleteTime = runningTime + stopTime - startTime;
                    break;
                case 8:
                    // Relies on keys filled in by state 7.
                    System.out.println("Total of " + total_comparisons + " comparisions on " + keys.length + " configurations.");
                    break;
                default: {
                    System.out.println("Computing at state number " + assemblyState + ".");
                }

            }
            assemblyState++;

        }
        System.out.println("PuzzleSolver::Terminating Thread.");
    }
}
