package ru.fenviro.gpsinfopremium.utils.satellites;

/**
 * SignalListAdapter passes getSatelliteNameId to Context.getString for each row.
 */
public interface SatelliteInfo {

    public int getSatelliteNameId(); //ID resourse to satelitle name

    public int getSatelliteIconId(); //ID resourse to satelitle icon

    public int getSatelliteType(); //satelitle type

}
