package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.helpers.CSVReader;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold map configuration and data. Parcelable to allow for easy passing of data to and from activity.
 */
public class MapData implements Parcelable
{
	public static final String EXTRA_MAP_DATA = "extra_map_data";
	public static final String EXTRA_MAP_SELECTION = "extra_map_selection";
	public static final String MAP_CONFIG_CHARGING_STATIONS = "enable_charging_stations";
	public static final String MAP_CONFIG_OFFLINE_MAP = "enable_offline_map";
	public static final String MAP_CONFIG_ROUTE_SECTION = "enable_route_section";

	/**
	 * -1 has every bit set, so it matches any type in the bitwise AND tests below.
	 */
	public static final int ANNOTATION_TYPE_ALL = -1;
	public static final int ANNOTATION_TYPE_NONE = 0;
	/**
	 * -17 equals ~16: every bit except ANNOTATION_TYPE_USER.
	 */
	public static final int ANNOTATION_TYPE_MAP_DEFAULT = -17;
	public static final int ANNOTATION_TYPE_DIST = 2;
	public static final int ANNOTATION_TYPE_SPLIT = 4;
	public static final int ANNOTATION_TYPE_USER = 16;
	public static final int ANNOTATION_TYPE_FAVORITE = 32;
	public static final int ANNOTATION_TYPE_FRONTGROUP = 64;
	/**
	 * 230 = 128 + 64 + 32 + 4 + 2, the bits of PIN7, FRONTGROUP, FAVORITE, SPLIT and DIST.
	 */
	public static final int ANNOTATION_TYPE_TRACKING = 230;

	/**
	 * Each pin type is one bit, from 1 << 7 (128) to 1 << 20 (1048576); PIN_MIN and PIN_MAX bound
	 * this range.
	 */
	public static final int ANNOTATION_TYPE_PIN7 = 128;
	public static final int ANNOTATION_TYPE_PIN8 = 256;
	public static final int ANNOTATION_TYPE_PIN9 = 512;
	public static final int ANNOTATION_TYPE_PIN10 = 1024;
	public static final int ANNOTATION_TYPE_PIN11 = 2048;
	public static final int ANNOTATION_TYPE_PIN12 = 4096;
	public static final int ANNOTATION_TYPE_PIN13 = 8192;
	public static final int ANNOTATION_TYPE_PIN14 = 16384;
	public static final int ANNOTATION_TYPE_PIN15 = 32768;
	public static final int ANNOTATION_TYPE_PIN16 = 65536;
	public static final int ANNOTATION_TYPE_PIN17 = 131072;
	public static final int ANNOTATION_TYPE_PIN18 = 262144;
	public static final int ANNOTATION_TYPE_PIN19 = 524288;
	public static final int ANNOTATION_TYPE_PIN20 = 1048576;
	public static final int ANNOTATION_TYPE_PIN_MIN = 128;
	public static final int ANNOTATION_TYPE_PIN_MAX = 1048576;

	public static final int ROUTE_SECTION_ALL = 0;

    /**
     * Required by Parcelable; it rebuilds an instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<MapData> CREATOR = new Parcelable.Creator<MapData>()
    {
		public MapData createFromParcel(Parcel src)
        {
            return new MapData(src);
        }

        public MapData[] newArray(int size)
        {
            return new MapData[size];
        }
    };

    private List<LatLng> trackPoints = new ArrayList<>();
	private List<MapTrackData> trackData = new ArrayList<>();
	private List<MapObject> mapObjects = new ArrayList<>();
	private List<MapObject> stafetObjects = new ArrayList<>();
	private List<MapSection> mapSections = new ArrayList<>();
	private List<MarkerConfig> markerConfigs = new ArrayList<>();
	private MapOverlay mapOverlay = null;
	private String mapId = "";
	private String mapImage = "";
	private String filePrefix = "";
	private LatLng nePoint = null, swPoint = null;
	private int trackDistance = 0;
	private boolean enableMultiSelect = false;

	// ######################################## Data management and parcelable handling ########################################

    public MapData()
	{

	}

	public MapData(Parcel src)
	{
		readFromParcel(src);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
    {
		// Field order here must match readFromParcel exactly. trackData, stafetObjects, mapImage,
		// trackDistance and the bounds are not parcelled, so a rebuilt instance starts with them
		// at their initial values.
		dest.writeList(mapSections);
		dest.writeList(mapObjects);
		dest.writeList(markerConfigs);
		dest.writeList(trackPoints);
		dest.writeString(mapId);
		dest.writeString(filePrefix);
		dest.writeValue(mapOverlay);
		// Written as a one-element array because the reader preallocates boolean[1], and
		// readBooleanArray needs the written length to match.
		dest.writeBooleanArray(new boolean[]{enableMultiSelect});
	}

	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel src)
	{
		// Reads in the same order as writeToParcel, appending into the empty lists created by the
		// field initializers.
		src.readList(mapSections, MapSection.class.getClassLoader());
		src.readList(mapObjects, MapObject.class.getClassLoader());
		src.readList(markerConfigs, MarkerConfig.class.getClassLoader());
		src.readList(trackPoints, LatLng.class.getClassLoader());
		mapId = src.readString();
		filePrefix = src.readString();
		mapOverlay = (MapOverlay) src.readValue(MapOverlay.class.getClassLoader());
		boolean[] arr = new boolean[1];
		src.readBooleanArray(arr);
		enableMultiSelect = arr[0];
		// Clearing trackData makes getTrackData reload the route file on this instance. Clearing
		// the bounds keeps the spans at 0 and getCenter at null until track data sets them again.
		trackData = new ArrayList<MapTrackData>();
		nePoint = null;
		swPoint = null;
	}

	public String getMapId()
	{
		return mapId;
	}

	public void setMapId(String mapId)
	{
		this.mapId = mapId;
	}

	public boolean isEnableMultiSelect()
	{
		return enableMultiSelect;
	}

	public void setEnableMultiSelect(boolean enableMultiSelect)
	{
		this.enableMultiSelect = enableMultiSelect;
	}

	public String getFilePrefix()
	{
		return filePrefix;
	}

	public void setFilePrefix(String filePrefix)
	{
		this.filePrefix = filePrefix;
	}

	/**
	 * Get map image reference obtained from R class using image name as field parameter
	 * @return an int reference to map image resource
	 */
    public int getMapImageRef()
	{
		if (!StringUtils.isNullOrEmpty(mapImage))
		{
            Field idField;

            try
            {
                // Looks up the drawable id by reflection on R.drawable, using mapImage as the
                // field name. The argument to getInt is ignored for a static field. If the name is
                // empty or no such field exists, the method returns 0.
                idField = R.drawable.class.getDeclaredField(mapImage);
                return idField.getInt(idField);
            }
            catch (Exception ignored)
            {
            }
        }

        return 0;
	}

	public void setMapImage(String mapImage)
	{
		this.mapImage = mapImage;
	}

	public MapOverlay getMapOverlay()
	{
		return mapOverlay;
	}

	public void setMapOverlay(MapOverlay mapOverlay)
	{
		this.mapOverlay = mapOverlay;
	}

	/**
	 * @return latitude span of map
	 */
	public double getLatSpan()
	{
		// Returns 0 until setTrackPoints or getTrackData has set both corners.
		return (nePoint != null && swPoint != null) ? nePoint.latitude - swPoint.latitude : 0;
	}

	/**
	 * @return longitude span of map
	 */
	public double getLongSpan()
	{
		return (nePoint != null && swPoint != null) ? nePoint.longitude - swPoint.longitude : 0;
	}

	/**
	 * @return center point of map
	 */
	public LatLng getCenter()
	{
		if (nePoint != null && swPoint != null)
		{
			// Example: sw (55.0, 12.0) and ne (55.2, 12.6) give the center (55.1, 12.3).
			return new LatLng(swPoint.latitude + (getLatSpan() / 2), swPoint.longitude + (getLongSpan() / 2));
		}

		return null;
	}

	// ######################################## Map sections ########################################

	public void addMapSection(MapSection mapSection)
	{
		mapSections.add(mapSection);
	}

	public List<MapSection> getMapSections()
	{
		return mapSections;
	}

	public String[] getMapSectionNames()
	{
		String[] result = new String[mapSections.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = mapSections.get(i).getSectionTitle();
		}

		return result;
	}

	public MapSection getMapSectionForDistance(int distance)
	{
		// Start and end are both inclusive. If no section contains the distance, the first section
		// is returned; null is returned only when there are no sections. When ranges overlap, the
		// last match wins.
		MapSection lastSection = mapSections.size() > 0 ? mapSections.get(0) : null;

		for (MapSection mapSection : mapSections)
		{
			if (distance >= mapSection.getStartDistance() && distance <= mapSection.getEndDistance())
			{
				lastSection = mapSection;
			}
		}

		return lastSection;
	}

	/**
	 * Returns 0 both when nothing matches and when there are no sections. When ranges overlap, the
	 * last match wins.
	 */
	public int getMapSectionIndexForDistance(int distance)
	{
		int result = 0;

		for (int i = 0; i < mapSections.size(); i++)
		{
			MapSection mapSection = mapSections.get(i);

			if (distance >= mapSection.getStartDistance() && distance <= mapSection.getEndDistance())
			{
				result = i;
			}
		}

		return result;
	}

	// ######################################## Map annotations ########################################

	public void addMarkerConfig(MarkerConfig markerConfig)
	{
		markerConfigs.add(markerConfig);
	}

	public List<MarkerConfig> getMarkerConfigs()
	{
		return markerConfigs;
	}

	public String[] getMarkerNames()
	{
		String[] result = new String[markerConfigs.size()];

		for (int i = 0; i < markerConfigs.size(); i++)
		{
			result[i] = markerConfigs.get(i).getTitle();
		}

		return result;
	}

	public int[] getMapMarkerDrawables(boolean filledIcons)
	{
		int[] result = new int[markerConfigs.size()];

		for (int i = 0; i < markerConfigs.size(); i++)
		{
			result[i] = markerConfigs.get(i).getImageRef(filledIcons);
		}

		return result;
	}

	/**
	 * annotationId is compared with 1 shifted left by the marker id, so marker id 5 matches 32
	 * (ANNOTATION_TYPE_FAVORITE). With no match, the static default drawable is used.
	 */
	public int getMapMarkerDrawable(int annotationId, boolean filledIcons)
	{
		for (MarkerConfig markerConfig : markerConfigs)
		{
			if ((long)(1 << markerConfig.getMarkerId()) == annotationId)
			{
				return markerConfig.getImageRef(filledIcons);
			}
		}

		return MapData.getDefaultMarkerDrawable(annotationId, filledIcons);
	}

	/**
	 * A config counts as selected when its marker type shares any bit with the mask; result[i]
	 * lines up with markerConfigs index i.
	 */
	public boolean[] convertMarkerSelections(int markerSelection)
	{
		boolean[] result = new boolean[markerConfigs.size()];

		for (int i = 0; i < markerConfigs.size(); i++)
		{
			result[i] = (markerConfigs.get(i).getMarkerType() & markerSelection) > 0;
		}

		return result;
	}

	/**
	 * markerSelection must not be longer than markerConfigs. Index i refers to the same config as
	 * in the boolean[] overload.
	 */
	public int convertMarkerSelections(boolean[] markerSelection)
	{
		int result = 0;

		for (int i = 0; i < markerSelection.length; i++)
		{
			if (markerSelection[i])
			{
				result |= markerConfigs.get(i).getMarkerType();
			}
			else
			{
				result &= ~markerConfigs.get(i).getMarkerType();
			}
		}

		return result;
	}

	// ######################################## Route tracks (GPS run track) ########################################

	public void addTrackPoint(LatLng trackPoint)
	{
		trackPoints.add(trackPoint);
	}

	/**
	 * The given list is stored as is, and the bounds are recomputed from all its points.
	 */
	public void setTrackPoints(List<LatLng> trackPoints)
	{
		this.trackPoints = trackPoints;

		double neLat = 0;
		double neLong = 0;
		double swLat = 0;
		double swLong = 0;
		boolean firstPoint = true;

		// Setup bounds for map
		for (LatLng ll : trackPoints)
		{
			if (firstPoint)
			{
				neLat = ll.latitude;
				neLong = ll.longitude;
				swLat = ll.latitude;
				swLong = ll.longitude;
				firstPoint = false;
			}
			else
			{
				if (ll.latitude > neLat)
				{
					neLat = ll.latitude;
				}

				if (ll.longitude > neLong)
				{
					neLong = ll.longitude;
				}

				if (ll.latitude < swLat)
				{
					swLat = ll.latitude;
				}

				if (ll.longitude < swLong)
				{
					swLong = ll.longitude;
				}
			}
		}

		// For an empty list both corners stay at (0, 0), so both spans are 0 and the center is (0,
		// 0).
		nePoint = new LatLng(neLat, neLong);
		swPoint = new LatLng(swLat, swLong);
	}

	public List<LatLng> getTrackPoints()
	{
		return trackPoints;
	}

	// ################################################## Route tracks @ distance (Event route track) ##################################################

	public void addTrackData(MapTrackData mapTrackData)
	{
		trackData.add(mapTrackData);
	}

	/**
	 * Method to retrieve and cache track data from config file. File is local if available otherwise asset file. Method also sets class variables for map init and drawing of track points.
	 * @param sectionIndex MapSection index
	 * @return List of MapTrackData points read from config file, filtered by the given section
	 * @throws IOException
	 */
	public synchronized List<MapTrackData> getTrackData(int sectionIndex) throws IOException
	{
		// Loads only while the cache is empty, so a missing or empty route file is looked up again
		// on every call. A local config file takes priority over the bundled asset.
		if (trackData.size() == 0) // Load once and cache
		{
			InputStream in = null;

			try
			{
                final String dataFilename = filePrefix + "route.csv";
                String[] line;
				CSVReader reader;
				in = ConfigData.getConfigFile(App.getContext(), dataFilename);

				if (in == null)
				{
					try
					{
						in = App.getContext().getAssets().open(dataFilename);
					}
					catch (FileNotFoundException readError)
					{
						// No route file available
					}
				}

				if (in != null)
				{
					reader = new CSVReader(new InputStreamReader(in), ';', '"', 0);
					double neLat = 0;
					double neLong = 0;
					double swLat = 0;
					double swLong = 0;
					boolean firstPoint = true;

					// Reads file, stores data and calculate bounds for map. Reading stops at the first line without minimum of data (checkpoint id, distance marker, lat, long)
					while ((line = reader.readNext()) != null && line.length >= 4)
					{
						MapTrackData mtd = new MapTrackData(line);
						trackData.add(mtd);

						if (firstPoint)
						{
							neLat = mtd.getLatLng().latitude;
							neLong = mtd.getLatLng().longitude;
							swLat = mtd.getLatLng().latitude;
							swLong = mtd.getLatLng().longitude;
							firstPoint = false;
						}
						else
						{
							if (mtd.getLatLng().latitude > neLat)
							{
								neLat = mtd.getLatLng().latitude;
							}

							if (mtd.getLatLng().longitude > neLong)
							{
								neLong = mtd.getLatLng().longitude;
							}

							if (mtd.getLatLng().latitude < swLat)
							{
								swLat = mtd.getLatLng().latitude;
							}

							if (mtd.getLatLng().longitude < swLong)
							{
								swLong = mtd.getLatLng().longitude;
							}
						}
					}

					nePoint = new LatLng(neLat, neLong);
					swPoint = new LatLng(swLat, swLong);

					if (trackData.size() > 0)
					{
						// Rows are taken as ascending by distance. trackDistance is the last row's
						// distance, and the section filter below stops at the first row past the
						// section end.
						trackDistance = trackData.get(trackData.size() - 1).getDistanceLength();
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeQuietly(in);
			}
		}

		// Filtering data according to mapSection start and stop

		int sectionStart = 0;
		int sectionEnd = Integer.MAX_VALUE;

		// An index past the last section means the whole track (0 to Integer.MAX_VALUE). A
		// negative index would make mapSections.get throw.
		if (sectionIndex < mapSections.size())
		{
			MapSection currentSection = mapSections.get(sectionIndex);
			sectionStart = currentSection.getStartDistance();
			sectionEnd = currentSection.getEndDistance();
		}

		// When the section covers the whole track, the cached list itself is returned, not a copy,
		// so callers share it with this object.
		if (sectionStart == 0 && sectionEnd >= trackDistance)
		{
			// All track data / map section available. No filtering needed

			return trackData;
		}
		else
		{
			List<MapTrackData> result = new ArrayList<>();

			if (trackData.size() > 0)
			{
				for (int i = 0; i < trackData.size(); i++)
				{
					MapTrackData mtd = trackData.get(i);

					// Relies on ascending distance order; any rows after the first one beyond
					// sectionEnd are never checked.
					if (mtd.getDistanceLength() > sectionEnd)
					{
						break;
					}
					else if (mtd.getDistanceLength() >= sectionStart)
					{
						result.add(mtd);
					}
				}
			}

			return result;
		}
	}

	// ######################################## Map Markers ########################################

	public void addMapObject(MapObject object)
	{
		mapObjects.add(object);
	}

	/**
	 * Get map markers for the first map section
	 * @param markerSelection bit mask of wanted marker types
	 * @return List of MapObjects
	 * @throws IOException
	 */
	public List<MapObject> getMapMarkers(int markerSelection) throws IOException
	{
		return getMapMarkers(markerSelection, 0);
	}

	/**
	 * Method to retrieve and cache MapObject's from annotations config file. File is local if available otherwise asset file
	 * @param markerSelection bit mask of wanted marker types
	 * @param sectionIndex MapSection index to use for filtering MapObjects
	 * @return List of MapObjects read from config file
	 * @throws IOException
	 */
	public List<MapObject> getMapMarkers(int markerSelection, int sectionIndex) throws IOException
	{
		// Same load-once cache as the route data. If neither a config file nor an asset exists,
		// open throws FileNotFoundException, which is caught below and leaves the list empty.
		if (mapObjects.size() == 0) // Load once and cache
		{
			InputStream in = null;

			try
			{
                final String dataFilename = filePrefix + "annotations.csv";
                String[] line;
				CSVReader reader;
				in = ConfigData.getConfigFile(App.getContext(), dataFilename);

				if (in == null)
				{
					in = App.getContext().getAssets().open(dataFilename);
				}

				reader = new CSVReader(new InputStreamReader(in), ';', '"', 0);

				// Reading stops at the first line without minimum of data (id, type, dist, time, lat, long, text, sections)
				while ((line = reader.readNext()) != null && line.length >= 8)
				{
					MapObject mo = new MapObject(line);
					mapObjects.add(mo);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeQuietly(in);
			}
		}

		// Filtering data according to mapSection list and start / stop

		int currentMapSections = 0;
		int sectionStart = 0;
		int sectionEnd = Integer.MAX_VALUE;
		int sectionCount = mapSections.size();

		if (sectionIndex < sectionCount)
		{
			MapSection currentSection = mapSections.get(sectionIndex);
			sectionStart = currentSection.getStartDistance();
			sectionEnd = currentSection.getEndDistance();
			currentMapSections = currentSection.getSectionMap();
		}
		else
		{
			// No section at this index, so every section bit counts as current and the distance
			// range is 0 to Integer.MAX_VALUE.
			currentMapSections = Integer.MAX_VALUE;
		}

		List<MapObject> result = new ArrayList<>();

		for (int i = 0; i < mapObjects.size(); i++)
		{
			MapObject mo = mapObjects.get(i);

			boolean enabled = (mo.getObjectType() & markerSelection) > 0;

			// A section map of 0 means the object is not bound to any section and is filtered by
			// distance (inclusive). A non-zero value is a bit mask checked against the current
			// section's map, and in that case distance is ignored.
			if (enabled && mo.getMapSections() == 0)
			{
				if (mo.getDistance() >= sectionStart && mo.getDistance() <= sectionEnd)
				{
					if (App.getBooleanRessource(R.bool.config_enableUltimateLiveTracking))
					{
						// Show all!
						result.add(mo);
					}
					else
					{
						// When split markers are shown, hide distance markers at every 5 km, half marathon, marathon and mile
						if (mo.getObjectType() == ANNOTATION_TYPE_DIST && (markerSelection & ANNOTATION_TYPE_SPLIT) > 0
								&& ((mo.getDistance() > 0 && mo.getDistance() % 5000 == 0)
								|| mo.getDistance() == 21097
								|| mo.getDistance() == 42195
								|| mo.getDistance() == 1609))
						{
						}
						else
						{
							// Example: with split markers selected, distance markers at 10000,
							// 21097, 42195 or 1609 are dropped, while ones at 7000 or 0 are kept.
							result.add(mo);
						}
					}
				}
			}
			else if (enabled && mo.getMapSections() > 0 && (mo.getMapSections() & currentMapSections) > 0)
			{
				// Object bound to specific map sections

				result.add(mo);
			}
		}

		return result;
	}

	// ######################################## Relay race ########################################

	/**
	 * Method to retrieve and cache stafet / relay race data which is displayed as MapObjects from config file. File is local if available otherwise asset file
	 * @return List of MapObjects read from config file
	 * @throws IOException
	 */
	public List<MapObject> getStafetObjects() throws IOException
	{
		if (stafetObjects.size() == 0) // Load once and cache
		{
			InputStream in = null;

			try
			{
                final String dataFilename = filePrefix + "stafet.csv";
                String[] line;
				CSVReader reader;
				in = ConfigData.getConfigFile(App.getContext(), dataFilename);

				if (in == null)
				{
					in = App.getContext().getAssets().open(dataFilename);
				}

				// Relay rows must have exactly 3 fields; a row with any other count ends reading.
				reader = new CSVReader(new InputStreamReader(in), ';', '"', 0);

				// Reading stops at the first line without exactly (distance, lat, long)
				while ((line = reader.readNext()) != null && line.length == 3)
				{
					MapObject mo = new MapObject(line);
					stafetObjects.add(mo);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeQuietly(in);
			}
		}

		return stafetObjects;
	}

	// ######################################## Favorites and Front runners (wrapping array logic around event result) ########################################

	/**
	 * Get favorites / front runners for the first map section
	 * @param flag wanted types to include in result (favorite / front runners or both)
	 * @param eventData ResultData to extract favorite runners
	 * @return List of MapObjects for favorite runners found in given ResultData
	 * @throws IOException
	 */
	public List<MapObject> getFavorites(int flag, ResultData eventData) throws IOException
	{
		// The int flag widens to long for the section-aware overload; section 0 is used.
		return getFavorites(flag, 0, eventData);
	}

	/**
	 * Create and return list of favorite / front runners as MapObjects
	 * @param sectionIndex MapSection index
	 * @param flag wanted types to include in result (favorite / front runners or both)
	 * @param eventData Event ResultData to be filtered and processed in method
	 * @return List of MapObjects
	 * @throws IOException
	 */
	public List<MapObject> getFavorites(long flag, int sectionIndex, ResultData eventData) throws IOException
	{
		// Each runner becomes a FRONTGROUP object if it is a front runner, otherwise a FAVORITE
		// object. It is added only if its type bit is in flag and its distance lies within the
		// section, inclusive at both ends.
		List<MapObject> result = new ArrayList<>();

		if (eventData != null)
		{
			int sectionStart = 0;
			int sectionEnd = Integer.MAX_VALUE;

			if (sectionIndex < mapSections.size())
			{
				MapSection currentSection = mapSections.get(sectionIndex);
				sectionStart = currentSection.getStartDistance();
				sectionEnd = currentSection.getEndDistance();
			}

			for (Runner runner : eventData.getResults())
			{
				if (runner.isFrontRunner())
				{
					if ((flag & ANNOTATION_TYPE_FRONTGROUP) > 0)
					{
						MapObject mapObject = new MapObject(ANNOTATION_TYPE_FRONTGROUP, runner, getLatLng(runner));
						if (mapObject.getDistance() >= sectionStart && mapObject.getDistance() <= sectionEnd)
						{
							result.add(mapObject);
						}
					}
				}
				else
				{
					if ((flag & ANNOTATION_TYPE_FAVORITE) > 0)
					{
						MapObject mapObject = new MapObject(ANNOTATION_TYPE_FAVORITE, runner, getLatLng(runner));

						if (mapObject.getDistance() >= sectionStart && mapObject.getDistance() <= sectionEnd)
						{
							result.add(mapObject);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Create list of favorites on the given distance whose current segment is the selected segment
	 */
	@SuppressWarnings("unused")
	public List<MapObject> getFavoritesForDistanceSegment(EventDistance eventDistance, EventSegment selectedEventSegment, ResultData eventData) throws IOException
	{
		List<MapObject> result = new ArrayList<>();

		if (eventData != null)
		{
			for (Runner runner : eventData.getResults())
			{
				// Only runners on the given event distance are considered.
				if (runner.getDistanceId().equals(eventDistance.getDistanceId()))
				{
					// Race status 4 uses segment at distance 0
					EventSegment eventSegment = eventDistance.getSegmentForRaceDistance(runner.getResults().getRaceStatus() == Results.RACE_STATUS_DID_NOT_FINISH ? 0 : runner.getResults().getLastDistance());

					if (eventSegment.equals(selectedEventSegment))
					{
						MapObject mapObject = new MapObject(runner, getLatLng(runner));
						result.add(mapObject);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get latest estimated location from given runner
	 * @param runner to extract and transform lat/long from
	 * @return GPS position
	 */
	public LatLng getLatLng(Runner runner)
	{
		return runner.getResults().getEstimatedLocation().getLatLng();
	}

	// ######################################## Static methods ########################################

	public static int getDefaultMarkerDrawable(int annotationId, boolean filledIcons)
	{
		// Ids without a case return 0, for example USER, TRACKING or combined masks. PIN7 to PIN20
		// use the same drawable whatever filledIcons is.
		int result = 0;

		switch (annotationId)
		{
			case ANNOTATION_TYPE_DIST:
				result = filledIcons ? R.drawable.map_pin_dist : R.drawable.map_pin_dist_empty;
				break;
			case ANNOTATION_TYPE_SPLIT:
				result = filledIcons ? R.drawable.map_pin_time : R.drawable.map_pin_time_empty;
				break;
			case ANNOTATION_TYPE_FAVORITE:
				result = filledIcons ? R.drawable.map_pin_fav : R.drawable.map_pin_fav_empty;
				break;
			case ANNOTATION_TYPE_FRONTGROUP:
				result = filledIcons ? R.drawable.map_pin_top : R.drawable.map_pin_fav_empty;
				break;
			case ANNOTATION_TYPE_PIN7:
				result = R.drawable.map_pin7;
				break;
			case ANNOTATION_TYPE_PIN8:
				result = R.drawable.map_pin8;
				break;
			case ANNOTATION_TYPE_PIN9:
				result = R.drawable.map_pin9;
				break;
			case ANNOTATION_TYPE_PIN10:
				result = R.drawable.map_pin10;
				break;
			case ANNOTATION_TYPE_PIN11:
				result = R.drawable.map_pin11;
				break;
			case ANNOTATION_TYPE_PIN12:
				result = R.drawable.map_pin12;
				break;
			case ANNOTATION_TYPE_PIN13:
				result = R.drawable.map_pin13;
				break;
			case ANNOTATION_TYPE_PIN14:
				result = R.drawable.map_pin14;
				break;
			case ANNOTATION_TYPE_PIN15:
				result = R.drawable.map_pin15;
				break;
			case ANNOTATION_TYPE_PIN16:
				result = R.drawable.map_pin16;
				break;
			case ANNOTATION_TYPE_PIN17:
				result = R.drawable.map_pin17;
				break;
			case ANNOTATION_TYPE_PIN18:
				result = R.drawable.map_pin18;
				break;
			case ANNOTATION_TYPE_PIN19:
				result = R.drawable.map_pin19;
				break;
			case ANNOTATION_TYPE_PIN20:
				result = R.drawable.map_pin20;
				break;
		}

		return result;
	}

	private static void closeQuietly(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
}
