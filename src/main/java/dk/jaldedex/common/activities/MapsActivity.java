/*
 * Shows the map for the selected event and lets the user choose which marker types appear, search
 * for a marker and switch map sections. onCreate picks standard or offline mode from the map data
 * and restores the saved marker selection; onMapReady then draws the map in standard mode. Marker
 * choices come back through the dialog listener methods, which update mSelectedMarkers and redraw.
 * Search runs in SearchMapActivity, and its result is matched to a marker in onActivityResult.
 * mMapData, mSelectedMarkers, mMap and the drawn markers are inherited from BaseMapsActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.common.data.MarkerConfig;
import dk.jaldedex.common.helpers.MenuUtils;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.IOException;

public class MapsActivity extends BaseMapsActivity implements
		MultibleChoiceDialogFragment.MultibleChoiceDialogListener,
		SingleChoiceDialogFragment.SingleChoiceDialogListener {

	private static final int MAP_MODE_STANDARD = 0;
	private static final int MAP_MODE_OFFLINE = 1;
	
	/**
	 * Fallback preference key for the marker selection when the map data has no map id; otherwise
	 * the id itself is the key, both when loading and when saving.
	 */
	private static final String PREFS_MAP_MARKERS = "dk.jaldedex.map_markersV2";
		
	// Local variables
	private int mMapMode = MAP_MODE_STANDARD;

	// Instance variables
	private ImageViewTouch mImageView;

	private boolean mEnableOfflineMap = false;
	private boolean mShowChargingStations = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview_v2);
		setUpMapIfNeeded();

		setDefaultTitle(R.string.map_title);
		// When MapBarActivity opened this screen, it stored the tapped event in App; an empty or
		// missing title keeps the default map_title.
		if (App.getSelectedEvent() != null && !StringUtils.isNullOrEmpty(App.getSelectedEvent().getTitle())) {
			setTitle(App.getSelectedEvent().getTitle());
		}

		// A positive map image reference enables offline mode, which also hides the search action
		// in the options menu.
		mEnableOfflineMap = mMapData.getMapImageRef() > 0;

		// Offline mode is decided here, but onRestoreInstanceState runs after onCreate and
		// overwrites it with the saved mode on recreation.
		mMapMode = mEnableOfflineMap ? MAP_MODE_OFFLINE : MAP_MODE_STANDARD;
		
		// Get showing markers
		mSelectedMarkers = App.getAppSharedPreferences().getInt(StringUtils.isNullOrEmpty(mMapData.getMapId()) ? PREFS_MAP_MARKERS : mMapData.getMapId(), MapData.ANNOTATION_TYPE_MAP_DEFAULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A search that returns no data is ignored. Otherwise the uid in search_selection is
		// matched case-insensitively, and a null uid matches no marker.
		if (data == null) {
			return;
		}
		
		String extraSearch = data.getStringExtra("search_selection");		
		if (mAnnotationMarkers == null) {
			return;
		}
		
		for(Marker marker : mAnnotationMarkers) {
			MapObject object = (MapObject)marker.getTag();
			if (object == null) {
				continue;
			}

			if (object.getUid().equalsIgnoreCase(extraSearch)) {
				marker.showInfoWindow();
				// Only the first matching marker is focused, at zoom level 17.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0F));
				break;
			}	
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		loadMap();
	}
	
	private void loadMap() {
		// In offline mode nothing is drawn here, and the online map view keeps whatever visibility
		// the layout gave it.
		if (mMapMode == MAP_MODE_STANDARD) {
			findViewById(R.id.online_mapview).setVisibility(View.VISIBLE);
			
			// The section control is wired only when there are at least two sections. Each radio
			// button's tag holds its section index, e.g. tag "1" selects section 1.
			if (mMapData.getMapSections().size() > 1) {
				RadioGroup group = (RadioGroup)findViewByName("section_control"); 
				if (group != null) {
					group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							RadioButton button = (RadioButton)findViewById(checkedId);
							mSelectedMapSectionIndex = Integer.parseInt(button.getTag().toString());
							
							drawMap(true, false, true);
							
							logElement("map_toggle_section", button.getText().toString());
						}
					});
				}
			}
			 
			drawMap(false, true, false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current map mode
		super.onSaveInstanceState(savedInstanceState);
		// Saving the mode lets a recreated activity keep the mode it had instead of the one
		// onCreate computes.
		savedInstanceState.putInt("MapMode", mMapMode);
	} 
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapMode = savedInstanceState.getInt("MapMode");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps_menu, menu);
		
		MenuUtils.tintAllIcons(this, menu, R.color.actionBarTintColor);
		
		if (mEnableOfflineMap) {
			MenuItem searchAction = menu.findItem(R.id.action_search);
			if (searchAction != null) searchAction.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        if (item.getItemId() == android.R.id.home) {
	        finish();
	        overridePendingTransition(R.anim.hold, R.anim.fade_out);
	        return true;
        }

        // Info and search fall through to the superclass after their action; only home returns
        // early, closing with the reverse fade.
        if (item.getItemId() == R.id.action_info) {
        	showNoticeDialog(NoticeDialogFragment.MAP_DIALOG_INFO);
        } else if (item.getItemId() == R.id.action_search) {
	    	onSearchButtonClick(null);
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, boolean[] selectedItems) {
		boolean showCharging = false;
		// The ANNOTATION_TYPE_USER bit is carried across the conversion: if it was set before, it
		// is added back to the new selection.
		if ((mSelectedMarkers & MapData.ANNOTATION_TYPE_USER) > 0) {
			showCharging = true;
		}
		
		mSelectedMarkers = mMapData.convertMarkerSelections(selectedItems);
		
		if (showCharging) {
			mSelectedMarkers += MapData.ANNOTATION_TYPE_USER;
		}
		
		// The selection is stored only while mShowChargingStations is false.
		if (!mShowChargingStations) {
			// Store selection
			SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
			// Stored under the same key that onCreate reads from.
			editor.putInt(StringUtils.isNullOrEmpty(mMapData.getMapId()) ? PREFS_MAP_MARKERS : mMapData.getMapId(), mSelectedMarkers);
			editor.commit();
		}

		logElement("map_toggle_annotation", null, String.format("mSelectedMarkers (%d)", mSelectedMarkers));
		
		drawMap(true, false, false);
	}
	
	@Override
	public void onDialogListItemClick(DialogFragment dialog, int position) {
		// The single-choice list replaces the whole selection with the marker type at that
		// position, and unlike the multi-choice path it is not saved to preferences.
		mSelectedMarkers = ((MarkerConfig) mMapData.getMarkerConfigs().get(position)).getMarkerType();
		
		// A location mode above MAP_LOCATION_ON is lowered to it before the markers are redrawn
		// and zoomed to.
		if (mMapLocationMode > MAP_LOCATION_ON) {
			setMapLocationMode(MAP_LOCATION_ON);
		}
		
		try {
			drawAnnotations(true);
			zoomMarkers(false);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void onSearchButtonClick(View sender) {
		// In single-select maps, the selection is reset to the default set and redrawn before
		// searching, so the search receives that default selection.
		if (!mMapData.isEnableMultiSelect()) {
			mSelectedMarkers = MapData.ANNOTATION_TYPE_MAP_DEFAULT;
			
			if (mMapLocationMode > MAP_LOCATION_ON) {
				setMapLocationMode(MAP_LOCATION_ON);
			}
			
			drawMap(false, true, false);
		}
		
		Intent intent = new Intent(getApplicationContext(), SearchMapActivity.class);
		intent.putExtra("extra_map_data", mMapData);
		intent.putExtra("extra_map_selection", mSelectedMarkers);
		// The request code is not checked later; onActivityResult handles any returned data.
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
	
	public void onMarkerSelectButtonClick(View sender) {
		// onMarkerSelectButtonClick and onAnnotationsButtonClick forward to each other on the same
		// flag. Either button therefore opens the multi-choice dialog when multi-select is enabled
		// and the single-choice dialog otherwise, without looping.
		if (mMapData.isEnableMultiSelect()) {
			onAnnotationsButtonClick(sender);
		} else {
			SingleChoiceDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.map_marker_select_title), mMapData.getMarkerNames(), mMapData.getMapMarkerDrawables(true));
		}
	}
	
	public void onAnnotationsButtonClick(View sender) {
		if (mMapData.isEnableMultiSelect()) {
			MultibleChoiceDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.map_select_markers_label), mMapData.getMarkerNames(), mMapData.getMapMarkerDrawables(true), mMapData.convertMarkerSelections(mSelectedMarkers));
		} else {
			onMarkerSelectButtonClick(sender);
		}
	}
}
