/*
 * Holds the beacons and geo regions of one data set plus a cache key, and travels both as an
 * Android Parcel and through Java serialization for the on-disk cache. Lookups scan the lists in
 * order and return the first match or null.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Region;

public class BeaconInfo implements Parcelable, Serializable {
    /**
     * Kept fixed so files written earlier stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 5619373925112145794L;

    //region Construct / Destroy

    private List<Beacon> beacons = new ArrayList<>();
    private List<BeaconRegion> regions = new ArrayList<>();
    /**
     * BeaconApp.setBeaconInfo compares this to decide whether new data replaces the current set.
     */
    private long cacheKey = 0L;

    public BeaconInfo() {
    }

    public BeaconInfo(final Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel: beacons, regions, then the cache key.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeList(beacons);
        dest.writeList(regions);
        dest.writeLong(cacheKey);
    }

    private void readFromParcel(Parcel in) {
        in.readList(beacons, Beacon.class.getClassLoader());
        in.readList(regions, BeaconRegion.class.getClassLoader());

        // Each beacon's geo region is pointed at the entry in the regions list with its region ID,
        // or null if none matches; this needs the regions read first.
        for (final Beacon beacon : beacons) {
            beacon.setGeoRegion(getRegionForRegionId(beacon.getRegionId()));
        }

        cacheKey = in.readLong();
    }

    public static final Parcelable.Creator<BeaconInfo> CREATOR
            = new Parcelable.Creator<BeaconInfo>() {
        public BeaconInfo createFromParcel(final Parcel in) {
            return new BeaconInfo(in);
        }

        public BeaconInfo[] newArray(final int size) {
            return new BeaconInfo[size];
        }
    };

    //endregion

    //region Properties

    public long getCacheKey() { return cacheKey; }
    public void setCacheKey(final long cacheKey) { this.cacheKey = cacheKey; }

    //endregion

    //region Beacons

    public void addBeacon(final Beacon beacon) { beacons.add(beacon); }

    public List<Beacon> getBeacons() { return beacons; }

    public void setBeacons(List<Beacon> beaconList) { beacons = beaconList; }

    /**
     * Matches the region's second and third identifiers against major and minor; any exception,
     * such as a missing identifier, gives null.
     */
    public Beacon getBeacon(final Region region) {
        try {
            for (final Beacon beacon : beacons) {
                if (region.getId2().toInt() == beacon.getMajorValue() &&
                        region.getId3().toInt() == beacon.getMinorValue())
                    return beacon;
            }
        }
        catch (final Exception ignored) {
        }

        return null;
    }

    //endregion

    //region BeaconRegions

    public void addRegion(final BeaconRegion region) { regions.add(region); }

    public List<BeaconRegion> getRegions() { return regions; }

    /**
     * Comparison ignores case.
     */
    public BeaconRegion getRegionForRegionId(final String regionId) {
        for (final BeaconRegion beaconRegion : regions) {
            if (beaconRegion.getRegionId().equalsIgnoreCase(regionId))
                return beaconRegion;
        }

        return null;
    }

    public BeaconRegion getRegionForIdentifier(final String identifier) {
        for (final BeaconRegion beaconRegion : regions) {
            if (beaconRegion.getIdentifier().equalsIgnoreCase(identifier))
                return beaconRegion;
        }

        return null;
    }

    //endregion
}
