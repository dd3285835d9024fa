/*
 * Orders satellites by getSvid in ascending order; for example ids 5 and 12 give -1, putting 5
 * first, and equal ids tie.
 */
package ru.fenviro.gpsinfopremium.comparators;

import java.util.Comparator;

import ru.fenviro.gpsinfopremium.model.SatelliteData;

public class SatPrnComparator implements Comparator<SatelliteData.SatelliteInfo> {
  @Override
  public int compare(SatelliteData.SatelliteInfo o1, SatelliteData.SatelliteInfo o2) {

    if(o1.getSvid() > o2.getSvid()) return 1;
    else if(o1.getSvid() < o2.getSvid()) return -1;
    else return 0;

  }

}
