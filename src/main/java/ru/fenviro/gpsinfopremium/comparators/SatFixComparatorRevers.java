/*
 * Orders satellites by fix use alone: ones used in the fix compare lower, so an ascending sort
 * lists them first, and all other pairs tie.
 */
package ru.fenviro.gpsinfopremium.comparators;

import java.util.Comparator;

import ru.fenviro.gpsinfopremium.model.SatelliteData;

public class SatFixComparatorRevers implements Comparator<SatelliteData.SatelliteInfo> {
  @Override
  public int compare(SatelliteData.SatelliteInfo o1, SatelliteData.SatelliteInfo o2) {

    if (o1.getInFix() && !o2.getInFix())
      return -1;
    else if (!o1.getInFix() && o2.getInFix())
      return 1;
    else return 0;

  }

}
