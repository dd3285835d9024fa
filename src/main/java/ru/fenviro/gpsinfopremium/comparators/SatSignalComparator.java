/*
 * Orders satellites by getCn0DbHz in ascending order, weakest signal first; for example 18.5
 * against 32.0 gives -1, and equal values tie.
 */
package ru.fenviro.gpsinfopremium.comparators;

import java.util.Comparator;

import ru.fenviro.gpsinfopremium.model.SatelliteData;

public class SatSignalComparator implements Comparator<SatelliteData.SatelliteInfo> {
  @Override
  public int compare(SatelliteData.SatelliteInfo o1, SatelliteData.SatelliteInfo o2) {

    if(o1.getCn0DbHz() > o2.getCn0DbHz()) return 1;
    else if(o1.getCn0DbHz() < o2.getCn0DbHz()) return -1;
    else return 0;

  }

}
