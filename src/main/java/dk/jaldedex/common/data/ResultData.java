/*
 * Keeps the ordered runner list for one event and maintains each runner's live estimate of race
 * time, pace, distance covered, upcoming splits and map position. New data enters through
 * setResults or addResult, which run updateTracking for each runner given. Later ticks call
 * refreshTracking(boolean) and refreshFrontRunner, which advance those estimates from the clock
 * without new data. In replay mode a clock held in static fields, and so shared by every instance,
 * rewinds each runner to its stored results and reveals splits as replay time grows. A parcel
 * carries only the title and the runner list; event data comes from App when it is read back.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Parcelable so a result set can be written to and rebuilt from a Parcel. The two enable flags are
 * read only by the methods that build or refresh tracking, so changing them takes effect on the
 * next such call.
 */
public class ResultData  implements Parcelable {
	public static final String EXTRA_RESULT_DATA = "dk.jaldedex.extra_results_data";
	
	private String eventTitle = "";
	/**
	 * Order matters: index 0 is the detailed result and, when enabled, the front runner.
	 * setResults replaces this reference with the caller's list rather than filling it.
	 */
	private List<Runner> results = new ArrayList<Runner>();
	
	/**
	 * Must be non-null before setResults, addResult or any refresh, because tracking reads its
	 * settings, distances and map data without checking for null.
	 */
	private EventData eventData = null;
	
	private boolean enableFrontRunner = false;
	private boolean enableReplayMode = false;
	
	/**
	 * Replay clock in seconds. Being static, it is shared by all instances and survives a parcel
	 * round trip.
	 */
	private static double replayTime = 0;
	/**
	 * Seconds added to replayTime by each stepReplayMode; clearReplayMode sets it to 3.
	 */
	private static double replayStep = (double)3.6f;
	/**
	 * Replay time seen at the previous replay refresh. A value above replayTime means the clock
	 * was moved back, and refreshTracking then has every runner rebuilt.
	 */
	private static double lastReplayTime = 0;
	
	public ResultData(EventData eventData, boolean enableReplayMode, boolean enableFrontRunner) {  
		this.eventData = eventData;
		this.enableFrontRunner = enableFrontRunner;
		this.enableReplayMode = enableReplayMode;
	}
	
    public int describeContents() {
    	return 0;
    }
    
    /**
     * Rebuilds only what writeToParcel wrote, so both enable flags start false and replay or
     * front-runner handling needs the setters again.
     */
    public ResultData(Parcel in) {
        readFromParcel(in);
    }
    
    public static final Parcelable.Creator<ResultData> CREATOR = new Parcelable.Creator<ResultData>() {
        public ResultData createFromParcel(Parcel in) {
            return new ResultData(in);
        }

        public ResultData[] newArray(int size) {
            return new ResultData[size];
        }
    };
	
    /**
     * Writes the title, then the list; readFromParcel must read them in this same order. eventData
     * and the flags are not written.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(eventTitle);
        out.writeList(results);
    }
    
    private void readFromParcel(Parcel in) {
    	eventTitle = in.readString();
    	// readList appends into the list that the field initializer already created, so the result
    	// holds exactly the parcelled runners.
    	in.readList(results, Runner.class.getClassLoader());
    	
       	// Event data is taken from App's selected event rather than the parcel, so the restored
       	// object follows whatever event is selected at read time.
       	eventData = App.getSelectedEvent();
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}
	
	public EventData getEventData() {
		return eventData;
	}

	public void setEventData(EventData eventData) {
		this.eventData = eventData;
	}

	public void setEnableReplayMode(boolean enableReplayMode) {
		this.enableReplayMode = enableReplayMode;
	}

	public void setEnableFrontRunner(boolean enableFrontRunner) {
		this.enableFrontRunner = enableFrontRunner;
	}

	public boolean isResults() {
    	return (results != null) && (results.size() > 0);
    }
	
	public void addRunner(Runner runner)
	{
		results.add(runner);
	}
	
	/**
	 * Returns the first runner, or null when the list is empty.
	 */
	public Runner getDetailedResult()
	{
		if (isResults()) {
			return results.get(0);
		}
		return null;
	}
	
	public List<Runner> getResults() {
		return results;
	}
	
	/**
	 * Order of steps: optional replay rebuild, gap times, front runner, then tracking for every
	 * runner. A null list is ignored and the previous list is kept.
	 */
	public void setResults(List<Runner> results) {
		if (results == null) {
			return;
		}
		
		this.results = results;
		
		if (enableReplayMode) {
			// Restarts the shared replay clock at zero, so startTime below is the current time and
			// each runner is rebuilt with forceStoreResult, which snapshots its real results as
			// the stored ones.
			clearReplayMode();
			Calendar startTime = DateUtils.getCalendarWithTimeIntervalSinceNow(-(int)replayTime); 
			for (Runner aResult : this.results) {
				createReplayData(aResult, startTime, (int)replayTime, true, true);
			}
		}
		
		Runner previousRunner = null;
		for (Runner aResult : this.results) {
			
	        // previousRunner stays on the first runner of each run of equal last distance, so each
	        // gap is measured to that group's leader. Example: distances 10000, 10000, 5000 with
	        // times 3000, 3100, 1500 give gaps 0, 100, 0.
	        if ((previousRunner == null) || (aResult.getResults().getLastDistance() != previousRunner.getResults().getLastDistance())) {
	        	previousRunner = aResult;
	        }         
			aResult.getResults().setLastTimeDiffTicks(aResult.getResults().getLastTimeRaceTicks() - previousRunner.getResults().getLastTimeRaceTicks());
        } 
        
        // Only the first runner is treated as front runner; this runs before updateTracking, which
        // then works on the pace and estimated split it may have set.
        if (enableFrontRunner && (this.results.size() > 0)) {
        	updateFrontRunner(this.results.get(0));
        }
        
        updateTracking(this.results);
	}
	
	/**
	 * Unlike setResults, it does not recompute gap times or the front runner. index must be within
	 * 0..size, as List.add requires.
	 */
	public void addResult(int index, Runner result) {
		if (result == null)
			return;
		
		if (enableReplayMode) {
			Calendar startTime = DateUtils.getCalendarWithTimeIntervalSinceNow(-(int)replayTime); 
			createReplayData(result, startTime, (int)replayTime, true, true);
		}
		
		// Tracking is updated before insertion, so updateTracking works on the runner alone and
		// does not depend on its position.
		updateTracking(result);
		results.add(index, result);
	}
	
	/**
	 * Matches by race number ignoring case and returns the first match. Null input or no match
	 * gives -1. Both race numbers must be non-null for the comparison.
	 */
	public int getIndexForRunner(Runner startRunner) {
		if (startRunner != null) {
			int pos = 0;
			for (Runner aResult : results) {
	            if (startRunner.getRaceNo().equalsIgnoreCase(aResult.getRaceNo())) {
	            	return pos;
	            }
	            pos++;
	        }  
		}
			
		return -1;
	}
	
	/**
	 * Entries read "raceNo - name". The none label is inserted at position 0, so list entry i+1
	 * corresponds to results index i.
	 */
	public List<String> getRunnerNames() {
		List<String> nameList = new ArrayList<String>();
		for (Runner aResult : results) {
			nameList.add(String.format("%s - %s", aResult.getRaceNo(), aResult.getName()));
        } 
		nameList.add(0, App.getStringRessource(R.string.tracker_follow_none_label));
		return nameList;
	}
	
	
	/**
	 * Without useBestRunner it returns the last entry, or null for an empty list. Otherwise it
	 * starts from the last entry and keeps any runner with strictly larger stored netto ticks, so
	 * a tie does not replace the current candidate.
	 */
	public Runner getLastRunner(boolean useBestRunner) {
		Runner startRunner = null;
		if (results.size() > 0) {
			startRunner = results.get(results.size() - 1);
		}
		if (useBestRunner == false) {
			return startRunner;
		}

        for (Runner aResult : results) {
            if (aResult.getStoredResults().getNettoTicks() > startRunner.getStoredResults().getNettoTicks()) {
        		startRunner = aResult;
            }
        }  
		return startRunner;
	}
	
	
	/**
	 * Clears the record first, so it stays null unless a match is found. Records are checked in
	 * list order and the first one that fits wins. A record fits when its gender matches ignoring
	 * case and the estimated netto time is below its race time plus the allowed delay, which
	 * depends on the front-runner flag. Example: race time 7200 with delay 300 accepts estimates
	 * up to 7499.
	 */
	public void updateRaceRecordForRunner(Runner runner) {
		runner.getResults().setRaceRecord(null);
        
        if (this.eventData.getRaceRecords().size() <= 0) {
        	return;
        }
		
		int raceTime = runner.getResults().getEstimatedNettoTime();
		// A runner without a positive netto estimate cannot be compared, so it keeps no record.
		if (raceTime <= 0) {
			return;
		}
		
	    for (RaceRecord aRaceRecord : eventData.getRaceRecords()) {
        	if (runner.getGenderCode().equalsIgnoreCase(aRaceRecord.getGender())) {
		        int maxDeleay = aRaceRecord.getMaxDelay(runner.isFrontRunner());
        		if (raceTime < (aRaceRecord.getRaceTime() + maxDeleay)) {
        			// Found gender and possible raceing time
        			if (aRaceRecord.getNationCode().length() > 0) { 
        				// Check about nationalCode
        				if (aRaceRecord.getNationCode().contains(runner.getNationCode())) {
                			runner.getResults().setRaceRecord(aRaceRecord);
        					break;
        				}
        			} else if (aRaceRecord.getNation().length() > 0) { 
        				// Check about nation
        				if (aRaceRecord.getNation().equals(runner.getNation())) {
                			runner.getResults().setRaceRecord(aRaceRecord);
        					break;
        				}
        			} else {
            			runner.getResults().setRaceRecord(aRaceRecord);
            			break;
        			}
        		}
        	}
        }
	}
	
	
	/**
	 * Has two modes, chosen by the event's update-tracking setting. When it is on, a live runner
	 * gets race time, pace in seconds per km, distance, upcoming split estimates and a slowdown
	 * flag, then an interpolated map position and a race record. When it is off, the runner is
	 * only placed at the route's start or end, and only while it has no precomputed track data. In
	 * both modes a positive clock skew is then copied to the event.
	 */
	private void updateTracking(Runner runner) {
		if (eventData.getEventSettings().isUpdateTracking()) {
	        // Only live runners with a start time get their time and distance estimated; the map
	        // position further down is set for every runner in this mode.
	        if (runner.getResults().isLive() && (runner.getResults().getStartTicks() > 0)) {
	            
	            SplitResult lastSplit = runner.getResults().getLastSplit();
	            Tracking tracking = runner.getResults().getTracking();  
	            
	            if (lastSplit != null) {   	
	            	// A zero race time means tracking has not been set up yet, so the segment and
	            	// elapsed time since start are set once here.
	            	if (tracking.getRaceTime() == 0) {           	
	            		tracking.setSegmentId(lastSplit.getSegmentId());
	            		tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()));
	            	}
	            	
		        	// When this setting is on, race time is taken from the clock on every update
		        	// and any stored clock skew is dropped.
		        	if (eventData.getEventSettings().isUpdateRaceTime()) {
		        		tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()));
		        		tracking.setClockSkew(0);
		        	}
		        	
		            // Avg type 2 is a speed value and is converted to seconds per km
		            if (lastSplit.getAvgType() == SplitResult.AVG_TYPE_SPEED) {
		            	// For example, a speed of 12 gives 300 seconds per km.
		            	tracking.setAvgSplit(3600.0 / lastSplit.getAvgSplit());
		            } else {
		            	tracking.setAvgSplit(lastSplit.getAvgSplit());
		            }
		            
		            // Start estimated distance from last split
		            tracking.setDistanceCompleted(lastSplit.getDistanceLenght());
		            // Extrapolates from the last split at the current pace. Example: a split at
		            // 5000 m and race time 1500 s, now 1800 s, pace 300 s/km gives 5000 + 1000 =
		            // 6000 m.
		            long splitTime = tracking.getRaceTime() - lastSplit.getTimeRace();
		            if ((splitTime > 0) && (tracking.getAvgSplit() > 0)) {
		            	tracking.setDistanceCompleted(lastSplit.getDistanceLenght() + (int)(1000 * splitTime / tracking.getAvgSplit()));
		            }
		            
		            Log.d("TRACKING", String.format("UPDATE: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", 
		            		tracking.getDistanceCompleted(), tracking.getAvgSplit(), Results.timeName(tracking.getRaceTime()), Results.timeName(splitTime)));

	            } else {
	            	// With no split yet, distance is estimated from the start only if a pace is
	            	// already known. Example: 600 s at 300 s/km gives 2000 m.
	            	if (tracking.getAvgSplit() > 0) {	
	                	if (eventData.getEventSettings().isUpdateRaceTime()) {
	                		tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()));
	                		tracking.setClockSkew(0);
	                	}
	                	
	                	if (tracking.getRaceTime() > 0) {
	                		// Start estimated distance from logical start
	                		tracking.setDistanceCompleted((int)(tracking.getRaceTime() * 1000 / tracking.getAvgSplit()));
	                	}
	                	Log.d("TRACKING", String.format("UPDATE: Distance: %d / Speed: %f / Race Time = %s", 
	                			tracking.getDistanceCompleted(), tracking.getAvgSplit(), Results.timeName(tracking.getRaceTime())));
	            	}
	            }
	            
	            // Build estimated splits for the rest of the distance
	            EventDistance eventDistance = this.eventData.getDistanceForId(runner.getDistanceId());
	            // The next split to estimate defaults to the count of recorded splits. When the
	            // last split has an id, its position in the distance's split list plus one is used
	            // instead.
	            if ((eventDistance != null) && (tracking.getAvgSplit() > 0)) {
	            	int splitPos = runner.getResults().getSplitCount();
	            	int totalSplits = eventDistance.getSplits().size();
	            	
	            	if (lastSplit != null) {
		            	// Find next estimated split position
		            	if (lastSplit.getSplitId().length() > 0) {
		            		for (int i=0; i<totalSplits; i++) {
		            			EventSplit aSplit = eventDistance.getSplits().get(i);
			            		if (lastSplit.getSplitId().equalsIgnoreCase(aSplit.getSplitId())) {
			            			splitPos = i + 1;
			            			break;
			            		}
		            		}
		            	}
	            	}

	            	// The list is replaced on each update, so estimates never pile up across
	            	// calls.
	            	tracking.setEstimatedSplits(new ArrayList<SplitResult>());
	            	while (splitPos < totalSplits) {
	            		EventSplit aSplit = eventDistance.getSplits().get(splitPos);
	            		SplitResult estimatedSplit = new SplitResult();
	            		
	            		estimatedSplit.setDistanceTitle(aSplit.getTitle());
	            		estimatedSplit.setDistanceLength(aSplit.getSplitLength());
	            		estimatedSplit.setSegmentId(aSplit.getSegmentId());
	            		estimatedSplit.setAvgSplit(tracking.getAvgSplit());
	            		estimatedSplit.setAvgType(SplitResult.AVG_TYPE_TIME);

	            		if (lastSplit != null) {
	            			// Each estimate chains from the one before, since lastSplit is
	            			// reassigned at the end of the loop. Example: last split at 5000 m and
	            			// 1500 s, next at 10000 m at 300 s/km gives a split time of 1500 and a
	            			// race time of 3000.
	            			estimatedSplit.setTimeSplit((int)((estimatedSplit.getDistanceLenght() - lastSplit.getDistanceLenght()) * estimatedSplit.getAvgSplit() / 1000));      		
	            			estimatedSplit.setTimeRace(lastSplit.getTimeRace() + estimatedSplit.getTimeSplit());
	            		} else {
	            			// With no recorded split, the first estimate is timed from the start
	            			// line.
	            			estimatedSplit.setTimeSplit((int)(estimatedSplit.getDistanceLenght() * estimatedSplit.getAvgSplit() / 1000));      		
	            			estimatedSplit.setTimeRace(estimatedSplit.getTimeSplit());
	            		}
	            		estimatedSplit.setEstimated(true);
	            		
	            		tracking.addEstmatedSplit(estimatedSplit);
	            		
	            		Log.d("TRACKING", String.format("ESTIMATED SPLIT: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", 
	            				estimatedSplit.getDistanceLenght(), estimatedSplit.getAvgSplit(), Results.timeName(estimatedSplit.getTimeRace()), Results.timeName(estimatedSplit.getTimeSplit())));
	            		
	            		splitPos++;
	            		lastSplit = estimatedSplit;
	            	} 
	            }

	            // Cleared first, so the flag reflects only this update.
	            tracking.setSlowDownWarning(false);
	            
	            // When the estimate reaches the first split not yet reported, the warning is
	            // raised. If the delay against that split's expected time falls outside the
	            // configured window, distance is held one metre short of it so the estimate does
	            // not run past an unreported checkpoint.
	            if (tracking.getEstimatedSplits().size() > 0) {
	            	SplitResult estimatedSplit = tracking.getEstimatedSplits().get(0);
	            	if (tracking.getDistanceCompleted() >= estimatedSplit.getDistanceLenght()) {
		            	tracking.setSlowDownWarning(true);  
            			long delayTime = tracking.getRaceTime() - estimatedSplit.getTimeRace();		            	
            			if ((delayTime < eventData.getEventSettings().getMinTrackingDelay()) || (delayTime > eventData.getEventSettings().getMaxTrackingDelay())) {
		            		// Hold estimated distance just before the next split
		        			tracking.setDistanceCompleted(Math.max(0, estimatedSplit.getDistanceLenght() - 1));
            			}
            			Log.d("TRACKING", String.format("SLOWDOWN WARNING: Distance: %d, Delay: %s", 
            					tracking.getDistanceCompleted(), Results.timeName(delayTime)));
	            	}
	            }
	            
	            // Any estimate at or past the full distance is pulled back and flagged, so
	            // estimation alone never shows a runner as finished.
	            if ((eventDistance != null) && (tracking.getDistanceCompleted() >= eventDistance.getDistanceMeters())) {
	            	// 5 Meter before reel end of race
	    			tracking.setDistanceCompleted(Math.max(0, eventDistance.getDistanceMeters() - 5));
	    			tracking.setSlowDownWarning(true);  
	            }
	        }
	        
	        // Update Estiamted map location
	        try {
	        	if (eventData.getMapData() != null) {
			    	// Only the first track is used. An IOException from map data skips the rest of
			    	// this block, including the race-record update.
			    	List<MapTrackData> trackData = eventData.getMapData().getTrackData(0);
			        if (trackData.size() > 0) {
			            
			        	MapTrackData prevPoint = trackData.get(0);
			        	MapTrackData nextPoint = trackData.get(0);
		        		// The index is reset to 0 on each update; refreshTracking treats 0 as the
		        		// cue to jump to an approximate index.
		        		runner.getResults().setLastTrackPointIndex(0);
			            
			        	// Race status 1: not started, 3: completed
			        	if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_NOT_STARTED) {
			        		runner.getResults().getEstimatedLocation().setCoordinate(prevPoint.getLatLng());
			        		runner.getResults().getEstimatedLocation().setDistanceLength(0);
			            } else if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) {
			        		// A finished runner is placed on the last track point at that point's
			        		// distance.
			        		runner.getResults().setLastTrackPointIndex(trackData.size() - 1);
			            	prevPoint = trackData.get(runner.getResults().getLastTrackPointIndex());
			        		runner.getResults().getEstimatedLocation().setCoordinate(prevPoint.getLatLng());
			            	runner.getResults().getEstimatedLocation().setDistanceLength(prevPoint.getDistanceLength());
			        	} else {
				            // After the walk, prevPoint is the last point at or before the
				            // estimate and nextPoint the first point beyond it; past the end both
				            // are the last point.
				            for (int i=0; i<trackData.size(); i++) {
				            	nextPoint = trackData.get(i);
				        		if (runner.getResults().getEstimatedDistance() < nextPoint.getDistanceLength()) {
				        			break;
				        		}
				        		runner.getResults().setLastTrackPointIndex(i);
				        		prevPoint = nextPoint;
				            }
			
			            // Interpolate between the surrounding track points
			            double updatePoints = 1 + (nextPoint.getDistanceLength() - prevPoint.getDistanceLength());
			            double trackrunnerMeter = runner.getResults().getEstimatedDistance() - prevPoint.getDistanceLength();
			            double dx = trackrunnerMeter / updatePoints;
			            	runner.getResults().getEstimatedLocation().setCoordinate(
				            new LatLng(
			            		prevPoint.getLatLng().latitude + (dx * (nextPoint.getLatLng().latitude - prevPoint.getLatLng().latitude)),
			            		prevPoint.getLatLng().longitude + (dx * (nextPoint.getLatLng().longitude - prevPoint.getLatLng().longitude)))
				            );
	            		// The stored length is the tracking distance, not the distance of the
	            		// interpolated point.
	            		runner.getResults().getEstimatedLocation().setDistanceLength(runner.getResults().getTracking().getDistanceCompleted());
			        	}
			        }
	        	}
	        	
	        	// Runs after the position update and inside the try, so a map-data failure also
	        	// skips the race-record check.
	        	updateRaceRecordForRunner(runner);
	        } catch (IOException e2) {
	            e2.printStackTrace();
	        } 
		} else { // Update Tracking using MapData Trackpoints

		    // This path only sets a start or end position, and only while the runner has no
		    // precomputed track data.
		    if (runner.getResults().getTracking().getEstimatedTrackData().size() == 0) {
		            	
		    	if (eventData.isSegmentMapData()) {
		    		EventDistance eventDistance = eventData.getDistanceForId(runner.getDistanceId());
		    		if ((eventDistance != null) && (eventDistance.getSegments().size() > 0)) {
		    			// A finished runner goes to the last point of the last segment; every
		    			// other status goes to the first point of the first segment.
		    			if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) { 
		    	    		EventSegment aSegment = eventDistance.getSegments().get(eventDistance.getSegments().size() - 1);
		    	    		if (aSegment.getMapData().getTrackPoints().size() > 0) {
		    		    		runner.getResults().getEstimatedLocation().setCoordinate(aSegment.getMapData().getTrackPoints().get(aSegment.getMapData().getTrackPoints().size() - 1));
		    		    		runner.getResults().getEstimatedLocation().setDistanceLength(runner.getResults().getEstimatedDistance());
		    	    		}
		    			} else {
		    	    		EventSegment aSegment = eventDistance.getSegments().get(0);
		    	    		if (aSegment.getMapData().getTrackPoints().size() > 0) {
		    		    		runner.getResults().getEstimatedLocation().setCoordinate(aSegment.getMapData().getTrackPoints().get(0));
		    		    		runner.getResults().getEstimatedLocation().setDistanceLength(0);
		    	    		}
		    			}
		    		}
		    	} else {
			    	// Update start coordinate
		    		try {
			    		if (eventData.getMapData() != null) {
					    	List<MapTrackData> trackData = eventData.getMapData().getTrackData(0);
					        if (trackData.size() > 0) {
					            MapTrackData trackPoint = trackData.get(0);
					            
				    			// With a single track, a finished runner is placed on the final
				    			// point, and any other status on the first point.
				    			if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) { 
					        		runner.getResults().setLastTrackPointIndex(trackData.size() - 1);
					            	trackPoint = trackData.get(runner.getResults().getLastTrackPointIndex());
					        		runner.getResults().getEstimatedLocation().setCoordinate(trackPoint.getLatLng());
					            	runner.getResults().getEstimatedLocation().setDistanceLength(trackPoint.getDistanceLength());
					            } else {
					        		runner.getResults().getEstimatedLocation().setCoordinate(trackPoint.getLatLng());
					        		runner.getResults().getEstimatedLocation().setDistanceLength(0);
					            }
					        }
			    		}
	        		} catch (IOException e2) {
	        			e2.printStackTrace();
	        		} 
		    	}
	        }
		}
        // Only a positive skew is passed to the event; zero or negative values leave the event's
        // skew unchanged.
        if (runner.getResults().getTracking().getClockSkew() > 0) {
        	eventData.setClockSkew(runner.getResults().getTracking().getClockSkew());
        }
	}
	
	/**
	 * Runs the single-runner update for each entry in list order.
	 */
	private void updateTracking(List<Runner> mainResult) {
		for (Runner runner : mainResult) {
			updateTracking(runner);
        }
    }
	
	/**
	 * Per-tick advance that needs no new data, and only for live runners with a start time. In
	 * update-tracking mode it extrapolates distance, checks for a slowdown, clamps at the finish
	 * and moves the map position forward from the stored track index. Otherwise it looks up the
	 * entry of the runner's precomputed track data that matches the elapsed seconds.
	 */
	private void refreshTracking(Runner runner) {
		if (runner.getResults().isLive() && (runner.getResults().getStartTicks() > 0)) {
			
			if (eventData.getEventSettings().isUpdateTracking()) {

				Tracking tracking = runner.getResults().getTracking();				
				if (tracking.getAvgSplit() > 0) {				
					// Unlike the first set-up in updateTracking, the stored clock skew is
					// subtracted here.
					tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()) - tracking.getClockSkew());
	                if (runner.getResults().getSplitCount() > 0) {
	                	SplitResult lastSplit = runner.getResults().getLastSplit();
			            // Start estimated distance from last split
	                	long splitTime = tracking.getRaceTime() - lastSplit.getTimeRace();
			            if ((splitTime > 0) && (tracking.getAvgSplit() > 0)) {
	                		tracking.setDistanceCompleted(lastSplit.getDistanceLenght() + (int)(1000 * splitTime / tracking.getAvgSplit()));
			            }
			            
			            Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", 
			            		tracking.getDistanceCompleted(), tracking.getAvgSplit(), Results.timeName(tracking.getRaceTime()), Results.timeName(splitTime)));
	                } else {
		                if (tracking.getRaceTime() > 0) {
		            		// Start estimated distance from logical start
	                		tracking.setDistanceCompleted((int)(tracking.getRaceTime() * 1000 / tracking.getAvgSplit()));
		                }
		                
	                	Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s",
	                			tracking.getDistanceCompleted(), tracking.getAvgSplit(), Results.timeName(tracking.getRaceTime())));
	                }
				}
	            
	            // The warning is only raised here and never cleared; updateTracking is what resets
	            // it.
	            if (tracking.getEstimatedSplits().size() > 0) {
	            	SplitResult estimatedSplit = tracking.getEstimatedSplits().get(0);
	            	if (tracking.getDistanceCompleted() >= estimatedSplit.getDistanceLenght()) {
		            	tracking.setSlowDownWarning(true);
            			long delayTime = tracking.getRaceTime() - estimatedSplit.getTimeRace();
		            	
            			// The hold sits five metres short of the split here, not one metre as in
            			// updateTracking.
            			if ((delayTime < eventData.getEventSettings().getMinTrackingDelay()) || (delayTime > eventData.getEventSettings().getMaxTrackingDelay())) {	            		
		            		// Start estimated distance from SlowdownWarning
		        			tracking.setDistanceCompleted(Math.max(0, estimatedSplit.getDistanceLenght() - 5));
		        			
		        			// An early arrival asks for a fast reload; refreshTracking(boolean)
		        			// clears that request before each pass.
		        			if (delayTime < eventData.getEventSettings().getMinTrackingDelay()) {
		        					eventData.getEventSettings().setEnableFastReload(true);
		        			}
            			} 
            			Log.d("TRACKING", String.format("SLOWDOWN WARNING: Distance: %d, Delay: %s", 
            					tracking.getDistanceCompleted(), Results.timeName(delayTime)));
	            	}
	            }
	            
	            EventDistance eventDistance = this.eventData.getDistanceForId(runner.getDistanceId());
	            if ((eventDistance != null) && (tracking.getDistanceCompleted() >= eventDistance.getDistanceMeters())) {
		            // 5 Meter before reel end of race
	    			tracking.setDistanceCompleted(Math.max(0, eventDistance.getDistanceMeters() - 5));
	    			tracking.setSlowDownWarning(true);  
	            }

			    // Update Estiamted map location
		        try {
		        	if (eventData.getMapData() != null) {
			    	List<MapTrackData> trackData = eventData.getMapData().getTrackData(0);
			        if (trackData.size() > 0) {
			            
			        	MapTrackData prevPoint = trackData.get(0);
			        	MapTrackData nextPoint = trackData.get(0);
			            
			        	// Get current track stosition in meters
			        	int trackDistance = runner.getResults().getEstimatedDistance();
		        	
			        	// Jump to an approximate track index when no track point is stored yet
	        			if ((trackDistance > 0) && (runner.getResults().getLastTrackPointIndex() == 0)) {
		        			int approxIndex = trackDistance / App.getEventDistance() * trackData.size();
		        			
		        			approxIndex = Math.min(approxIndex, trackData.size() - 1);
	        				prevPoint = trackData.get(approxIndex);
	        				
	        				// Steps back ten points at a time, never below index 0, until the
	        				// point lies at or before the runner's distance.
	        				while ((approxIndex > 0) && (trackDistance < prevPoint.getDistanceLength())) {
	        					approxIndex -= 10;
	        					approxIndex = Math.max(0, approxIndex);
	        					prevPoint = trackData.get(approxIndex);
	        				}
	        				runner.getResults().setLastTrackPointIndex(approxIndex);
	        				nextPoint = prevPoint;
	        			}			        	
				            
		        		// Resumes from the stored index, so each refresh scans only forward and
		        		// leaves the index on the last point at or before the distance.
		        		for (int i=runner.getResults().getLastTrackPointIndex(); i<trackData.size(); i++) {
		            		nextPoint = trackData.get(i);
		        		    if (trackDistance < nextPoint.getDistanceLength()) {
		        		        break;
		        		    }
		        		    runner.getResults().setLastTrackPointIndex(i);
		        		    prevPoint = nextPoint;
		         		}
			
			            // Interpolate between the surrounding track points
			            double updatePoints = 1 + (nextPoint.getDistanceLength() - prevPoint.getDistanceLength());
			            double trackrunnerMeter = runner.getResults().getEstimatedDistance() - prevPoint.getDistanceLength();
			            double dx = trackrunnerMeter / updatePoints;
	            		runner.getResults().getEstimatedLocation().setCoordinate(
				            new LatLng(
					            prevPoint.getLatLng().latitude + (dx * (nextPoint.getLatLng().latitude - prevPoint.getLatLng().latitude)),
					            prevPoint.getLatLng().longitude + (dx * (nextPoint.getLatLng().longitude - prevPoint.getLatLng().longitude))
	            			)
	            		);
	            		runner.getResults().getEstimatedLocation().setDistanceLength(runner.getResults().getTracking().getDistanceCompleted());
			        }
			    	}
			    } catch (IOException e2) {
					e2.printStackTrace();
				} 
			} else {
			
				Tracking tracking = runner.getResults().getTracking();
				tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()) - tracking.getClockSkew());	            
	            // Seconds since the reference race time, plus 0.5 before truncation. Example: race
	            // time 130 and reference 100 give index 30.
	            int refIndex = (int)(tracking.getRaceTime() - tracking.getRaceTimeRef() + 0.5f);
	            
	            if (tracking.getEstimatedTrackData().size() > 0) {
		            // Clamped to the last entry, so after the data runs out the runner stays at
		            // the final recorded point.
		            tracking.setCurrentTrackDataIndex(Math.min(tracking.getEstimatedTrackData().size()-1, refIndex));
		            
		            MapTrackData trackData = tracking.getEstimatedTrackData().get(tracking.getCurrentTrackDataIndex());
		            
		            tracking.setDistanceCompleted(trackData.getDistanceLength());   
		            runner.getResults().getTracking().setCurrentTrackDataIndex(tracking.getCurrentTrackDataIndex());
				            
		            runner.getResults().getEstimatedLocation().setCoordinate(trackData.getLatLng());
		            runner.getResults().getEstimatedLocation().setDistanceLength(trackData.getDistanceLength());
	            }
	            
	            Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s / Record: = %d (%d)", 
	            		tracking.getDistanceCompleted(), tracking.getAvgSplit(), Results.timeName(tracking.getRaceTime()), tracking.getCurrentTrackDataIndex(), refIndex));
			}
		}
	}
	
	/**
	 * With replay enabled and refreshReplayData set, the shared clock steps forward first. If the
	 * previous replay time exceeds the new one, the clock was moved back and every runner is
	 * rebuilt from its stored results; otherwise only progress is advanced. The fast-reload
	 * request is cleared before refreshing each runner, so it reflects only this pass.
	 */
	public void refreshTracking(boolean refreshReplayData) {
		boolean replayStarted = false;
		if (enableReplayMode && refreshReplayData) {
        	stepReplayMode();
			Calendar startTime = DateUtils.getCalendarWithTimeIntervalSinceNow(-(int)replayTime); 
			replayStarted = (lastReplayTime > replayTime);
			for (Runner aResult : results) {
				createReplayData(aResult, startTime, (int)replayTime, false, replayStarted);
			}
           // Saved after the loop, so the next call can tell whether replayTime moved back in
           // between.
           lastReplayTime = replayTime;
        }
		
		eventData.getEventSettings().setEnableFastReload(false);
		for (Runner aResult : results) {
			refreshTracking(aResult);
        }
	}
	
	
	/**
	 * Marks the runner as front runner and copies the distance window. A runner whose last
	 * distance reaches the full length gets netto and finish ticks from its last race time. An
	 * in-progress runner has its pace set from its last race average on first use, distance
	 * estimated as race time over pace, and a single estimated split at the distance's last split
	 * when none exist. Expects the distance to list at least one split, since the last one is
	 * read.
	 */
	private void updateFrontRunner(Runner runner) {
		EventDistance eventDistance = eventData.getDistanceForId(runner.getDistanceId());
		if (eventDistance == null) {
			return;
		}
		
		runner.getResults().setDistanceStartDate(eventDistance.getDistanceStartDate());
		runner.getResults().setDistanceEndDate(eventDistance.getDistanceEndDate());
		runner.setFrontRunner(true);
		
		if (runner.getResults().getLastDistance() >= eventDistance.getDistanceMeters()) {
			runner.getResults().setNettoTicks(runner.getResults().getLastTimeRaceTicks());
			runner.getResults().setFinishTicks(runner.getResults().getLastTimeRaceTicks());
		}
		// Race status 2: live
		if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS) {
	        Tracking tracking = runner.getResults().getTracking();
	        
	        if (tracking.getRaceTime() == 0) {
	        	tracking.setAvgSplit(runner.getResults().getLastAvgRace());
	        	tracking.setRaceTime(-(int)DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()) - tracking.getClockSkew());
	        }
        	if (eventData.getEventSettings().isUpdateRaceTime()) {
        		tracking.setRaceTime(-(int) DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()));
        		tracking.setClockSkew(0);
        	}
        	
	        if ((tracking.getRaceTime() > 0) && (tracking.getAvgSplit() > 0)) {
	    		// Pace is truncated to an int before dividing. Example: 1800 s at 300 s/km gives
	    		// 6000 m.
	    		tracking.setDistanceCompleted((int)(tracking.getRaceTime() * 1000) / (int)tracking.getAvgSplit());
	        }
	        
	        // Clamps to five metres short of the finish and raises the warning.
	        if (tracking.getDistanceCompleted() >= eventDistance.getDistanceMeters()) {
				tracking.setDistanceCompleted(eventDistance.getDistanceMeters() - 5);
				tracking.setSlowDownWarning(true);  
	        }
	        
            if ((tracking.getEstimatedSplits().size() == 0) && (tracking.getAvgSplit() > 0)) {  	
        		SplitResult estimatedSplit = new SplitResult();
	    		EventSplit aSplit = eventDistance.getSplits().get(eventDistance.getSplits().size() - 1);
	    		estimatedSplit.setDistanceTitle(aSplit.getTitle());
	    		estimatedSplit.setDistanceLength(aSplit.getSplitLength());
	    		estimatedSplit.setSegmentId(aSplit.getSegmentId());
	    		estimatedSplit.setAvgSplit(tracking.getAvgSplit());
	    		estimatedSplit.setAvgType(SplitResult.AVG_TYPE_TIME);
    			estimatedSplit.setTimeSplit((int)(estimatedSplit.getDistanceLenght() * estimatedSplit.getAvgSplit() / 1000));      		
    			estimatedSplit.setTimeRace(estimatedSplit.getTimeSplit());
	    		
	    		tracking.getEstimatedSplits().add(estimatedSplit);
            }
		}

	}
	
	/**
	 * Each tick, only an in-progress front runner is moved on: race time from the clock minus
	 * skew, distance as time over pace, then the same clamp at the finish.
	 */
	private void refreshFrontRunner(Runner runner) {
		if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS) {
		    
			Tracking tracking = runner.getResults().getTracking();
			if (tracking != null) {
				tracking.setRaceTime(-DateUtils.getTimeIntervalSinceNow(runner.getResults().getStartTime()) - tracking.getClockSkew());
			}
            
	        if ((tracking.getRaceTime() > 0) && (tracking.getAvgSplit() > 0)) {
	    		tracking.setDistanceCompleted((int)(tracking.getRaceTime() * 1000) / (int)tracking.getAvgSplit());
	        }
	        
	        EventDistance eventDistance = eventData.getDistanceForId(runner.getDistanceId());
	        if ((eventDistance != null) && (tracking.getDistanceCompleted() >= eventDistance.getDistanceMeters())) {
				tracking.setDistanceCompleted(eventDistance.getDistanceMeters() - 5);
				tracking.setSlowDownWarning(true);  
	        }
		}
	}
	
	/**
	 * Acts only on the first runner, and only when front-runner mode is on and the list is not
	 * empty.
	 */
	public void refreshFrontRunner() {
		if (enableFrontRunner && (this.results.size() > 0)) {
			refreshFrontRunner(this.results.get(0));
        }
	}

	/**
	 * Resets the static clock, so every instance starts from zero with a three-second step. The
	 * event date is set to now, matching a replay time of zero.
	 */
	private void clearReplayMode() {
		replayStep = 3;
		replayTime = 0;
		lastReplayTime = 0;
		eventData.setDate(new Date());
	}
	
	public int getReplayTime() {
		return (int)replayTime;
	}
	
	/**
	 * Writes the shared static value. Setting it below the last replay time makes the next replay
	 * refresh rebuild every runner.
	 */
	public void setReplayTime(double replayTime) {
		ResultData.replayTime = replayTime;
	}

	public void setReplayStep(double replayStep) {
		ResultData.replayStep = replayStep;
	}

	/**
	 * Advances the shared clock, then moves the event date back by the total replay time. Example:
	 * with step 3, after three calls replayTime is 9 and the date is 9 seconds before now.
	 */
	private void stepReplayMode() {
		replayTime += replayStep;
		
		eventData.setDate(DateUtils.getCalendarWithTimeIntervalSinceNow(-(int)replayTime));
		Log.d("DEBUG", String.format("REPLAY MODE: Race Time = %s", Results.timeName((int)replayTime)));
	}
	
	/**
	 * Rewinds a runner to what would be known at replay second time. forceStoreResult snapshots
	 * the current results as the stored ones. When forceStoreResult or refresh is set, the runner
	 * gets fresh Results seeded with gun ticks and the stored race record. A runner whose stored
	 * final race time has been reached gets its stored results back. Otherwise splits up to time
	 * are revealed, or, with no splits, distance is scaled by elapsed time.
	 */
	private void createReplayData(Runner runner, Calendar startTime, int time, boolean forceStoreResult, boolean refresh) {
		if (runner == null) {
			return;
		}
		
		if (forceStoreResult) {
			// Stored and current results are the same object until the fresh Results replace the
			// current ones a few lines below.
			runner.setStoredResults(runner.getResults());
		}
		
        if (forceStoreResult || refresh) {
			runner.getStoredResults().setRaceRecord(runner.getResults().getRaceRecord());
			Results results = new Results();
			results.setStartTicks(runner.getResults().getGunTicks());
			results.setGunTicks(runner.getResults().getGunTicks());
			
			results.setRaceRecord(runner.getStoredResults().getRaceRecord());
			
			Calendar start = DateUtils.getCalendarWithTimeIntervalSinceNow(-86400000L); 
			// The distance window spans equal amounts before and after now, so the replayed runner
			// always falls inside it.
			results.setDistanceStartDate(start);
			Calendar end = DateUtils.getCalendarWithTimeIntervalSinceNow(86400000L);
			results.setDistanceEndDate(end);
				    
			runner.setResults(results);
        }
		// Set on every call, so elapsed time follows the replay start computed by the caller.
		runner.getResults().setStartTime(startTime);
		
        // Once replay time reaches the stored final race time, the runner counts as done and its
        // stored results become current again.
        if (time >= runner.getStoredResults().getLastTimeRaceTicks()) {
	        try {
	        	if (eventData.getMapData() != null) {
			    	List<MapTrackData> trackData = eventData.getMapData().getTrackData(0);
			        if (trackData.size() > 0) {
			            
			            MapTrackData prevPoint = trackData.get(0);
			        	MapTrackData nextPoint = trackData.get(0);
				            
			        	// Get current track stosition in meters
			        	int trackDistance = runner.getStoredResults().getEstimatedDistance();
		        	
			        	// The approximate jump is taken only while the current results' track
			        	// index is 0; the backward search then matches the one in refreshTracking.
			        	if ((trackDistance > 0) && (runner.getResults().getLastTrackPointIndex() == 0)) {
			        		int approxIndex = trackDistance / App.getEventDistance() * trackData.size();
		        			approxIndex = Math.min(approxIndex, trackData.size() - 1);
	        				nextPoint = trackData.get(approxIndex);
	        				while ((approxIndex > 0) && (trackDistance < nextPoint.getDistanceLength())) {
	        					approxIndex -= 10;
	        					approxIndex = Math.max(0, approxIndex);
	        					nextPoint = trackData.get(approxIndex);
	        				}
	        				runner.getResults().setLastTrackPointIndex(approxIndex);
			        	}
				        	
			        	// The search starts from the current results' index but writes the index
			        	// and location into the stored results, which become current below.
			        	for (int i=runner.getResults().getLastTrackPointIndex(); i<trackData.size(); i++) {
				            nextPoint = trackData.get(i);
			        		if (trackDistance < nextPoint.getDistanceLength()) {
			        			break;
			        		}
			        		runner.getStoredResults().setLastTrackPointIndex(i);
			        		prevPoint = nextPoint;
					            
			        		runner.getStoredResults().getEstimatedLocation().setCoordinate(prevPoint.getLatLng());
			        		runner.getStoredResults().getEstimatedLocation().setDistanceLength(runner.getResults().getTracking().getDistanceCompleted());
			        	}
			        }
	        	}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }

        	// Carries the race record found during the replay over before the stored results
        	// replace the current ones.
        	runner.getStoredResults().setRaceRecord(runner.getResults().getRaceRecord());
        	runner.setResults(runner.getStoredResults());
        } else {
	        int splitCount = runner.getStoredResults().getSplitCount();
	        if (splitCount > 0) {
	        	// Falls back to an empty split when nothing has been revealed yet, so the pace and
	        	// distance arithmetic always has a base.
	        	SplitResult lastSplit = (runner.getResults().getSplitCount() > 0) ? runner.getResults().getSplits().get(runner.getResults().getSplitCount() - 1) : new SplitResult();
	        	
	        	int nextIndex = runner.getResults().getTracking().getEstimatedSplits().size();
	        	SplitResult nextSplit = (nextIndex > 0) ? runner.getResults().getTracking().getEstimatedSplits().get(0) : null;
        		// Splits are rebuilt only when the next estimated split's time has been reached,
        		// or on the first pass when no estimate exists.
        		if ((nextSplit == null) || (time >= nextSplit.getTimeRace())) {
			        List<SplitResult> splits  = new ArrayList<SplitResult>();
			        List<SplitResult> estSplits  = new ArrayList<SplitResult>();
			        
			        for (SplitResult split : runner.getStoredResults().getSplits()) {
			        	if (split.getTimeRace() <= time) {
			        		splits.add(split);
			        	} else {
			        		estSplits.add(split);
			        	}
			        }
			        
			        runner.getResults().setSplits(splits);
			        runner.getResults().getTracking().setEstimatedSplits(estSplits);
			        
			        if (splits.size() > 0) {
			        	lastSplit = splits.get(splits.size() - 1);
			        } else {
			        	lastSplit = new SplitResult();
			        }
			        
			        nextSplit = null;
		        	if (estSplits.size() > 0) {
		        		nextSplit = estSplits.get(0);
		        	}
		        	
		        	if (nextSplit != null) {
	        			// Pace over the gap between the last revealed and the next hidden split.
	        			// Example: 5000 m at 1500 s and 10000 m at 3000 s give 1000*1500/5000 =
	        			// 300 s/km.
	        			int newAvgSplit = (1000 * (nextSplit.getTimeRace() - lastSplit.getTimeRace()) / (nextSplit.getDistanceLenght() - lastSplit.getDistanceLenght()));         
			            
	            		runner.getResults().getTracking().setRaceTime(time);
	            		runner.getResults().getTracking().setSegmentId(nextSplit.getSegmentId());
	        			runner.getResults().getTracking().setAvgSplit(newAvgSplit);
		        	}
		        	// Rechecked whenever splits are revealed, since the netto estimate may have
		        	// changed.
		        	this.updateRaceRecordForRunner(runner);
        		}

        		if (runner.getResults().getTracking().getAvgSplit() > 0) {
	        		int newSplitTime = time - lastSplit.getTimeRace();
	        		// Extrapolates from the last revealed split at the current pace, on every call
	        		// and not only when splits change.
	        		int newDistance = (int)(lastSplit.getDistanceLenght() + (newSplitTime * 1000  / runner.getResults().getTracking().getAvgSplit()));
        			runner.getResults().getTracking().setDistanceCompleted(newDistance);
            	}
	        	
	        } else {
	        	// Scale distance to the replay time, rounded down to 5 km steps
	        	int newEstimatedDistance = (int)(runner.getStoredResults().getLastDistance() * time / runner.getStoredResults().getLastTimeRaceTicks()) / 5000 * 5000;
	        	// Time is scaled to the rounded distance. Example: final 42195 m at 10000 s with
	        	// time 5000 gives 21097 m, rounded down to 20000, and an estimated time of
	        	// 10000*20000/42195 = 4739.
	        	int newEstimatedTime = runner.getStoredResults().getLastTimeRaceTicks() * newEstimatedDistance / runner.getStoredResults().getLastDistance();
	        	runner.getResults().setLastDistance(newEstimatedDistance);
	        	runner.getResults().setLastTimeRaceTicks(newEstimatedTime);    
	        }
        }
	}
}
