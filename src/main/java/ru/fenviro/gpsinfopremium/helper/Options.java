/*
 * Holds one process-wide sort setting in a lazily created instance, which SignalListAdapter reads
 * each time it sorts a satellite list.
 */
package ru.fenviro.gpsinfopremium.helper;

public class Options {

    private static Options instance = null;

    /**
     * The default 5 picks the reverse signal comparator in SignalListAdapter; values outside 0 to
     * 5 leave lists unsorted.
     */
    private int signalcomparator = 5; //SatSignalComparatorRevers

    private Options() {
    }
    public static Options getInstance() {
        if(instance == null) {
            instance = new Options();
        }
        return instance;
    }

    public void setSignalComparator(int value){
        signalcomparator = value;
    }

    public int getSignalcomparator(){
        return  signalcomparator;
    }
}
