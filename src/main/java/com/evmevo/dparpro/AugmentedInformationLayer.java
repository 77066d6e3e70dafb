package com.evmevo.dparpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Child class of View
 * Displays information for the satellite placement in a certain angle
 */
public final class AugmentedInformationLayer extends View {
	
	private int width, height, centerX, centerY;
	private float pix_per_degree;
	private float left_draw_border, right_draw_border;
	
	private Paint text_paint, text_paint_small, text_paintContrast, text_paint_small_left, mPaint, vPaint;

	// values for calculation
	private float trueHeading, magHeading, magDeclination;
	private float roll, pitch, inclination, skew;
	private float diff;
	private float calib_vertical_offset = 0, calib_skew_offset = 0;
	
	// items to show
	private String [] content;
	private LinkedList<ContentItem> shown_items;
	private int shown_items_count;
	
	// for display
	private float [] directions;
	private ArrayList<Float> aSatPosValues, aSatAz, aSatEl, aArcAz, aArcEl, aArcPts;
	private ArrayList<String> aSatPosNames, aSatDescr;
	private int sat_items_count, arc_items_count, draw_counter;
	private boolean left_or_right, above_or_below, in_view;
	private boolean sensor_compass, mode_calibration, locationSet;
	private boolean blLongNames;
	private float touchX, manual_trueHeading,  manual_magHeading;
	private String sLat, sLon;
	
	/**
	 * System.nanoTime() of the last posted redraw. requestScreenUpdate only posts a redraw if more
	 * than 200000 ns (0.2 ms) have passed since then.
	 */
	private long htimestamp;
	private Resources res;
	
	private CameraViewController camera_view_controller;
	private SharedPreferences preferences;
	
	// cache location
	private Location location;

	// cache position
	private float latitude, longitude;
	private boolean draw_content; 

	private String out_LatShort, out_LonShort, out_Latitude, out_Longitude;
	private String out_Heading, out_mag, out_true, out_pos, out_sat, out_elev, out_skewby;	
	
	// temp
	private float aResByHeading[] = new float[3];
	
/*
 * does the initial setup
 */
	public AugmentedInformationLayer(Context context) {
		super(context);
		locationSet = false;
		draw_content = false;
		
		// get the strings
		out_LatShort = context.getResources().getString(R.string.out_LatShort);
		out_LonShort = context.getString(R.string.out_LonShort);
		out_Latitude = context.getString(R.string.out_Latitude);
		out_Longitude = context.getString(R.string.out_Longitude);
		out_Heading= context.getString(R.string.out_Heading);
		out_mag = context.getString(R.string.out_mag);
		out_true = context.getString(R.string.out_true);
		out_pos = context.getString(R.string.out_pos);
		out_sat = context.getString(R.string.out_sat);
		out_elev = context.getString(R.string.out_elev);
		out_skewby = context.getString(R.string.out_skewby);	
		
		densityScale = getContext().getResources().getDisplayMetrics().density;
		
		
		setup();
		
	}
	
	public AugmentedInformationLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		locationSet = false;
		draw_content = false;
		
	    // get screen density
		densityScale = getContext().getResources().getDisplayMetrics().density;

		// get the strings
		out_LatShort = context.getResources().getString(R.string.out_LatShort);
		out_LonShort = context.getString(R.string.out_LonShort);
		out_Latitude = context.getString(R.string.out_Latitude);
		out_Longitude = context.getString(R.string.out_Longitude);
		out_Heading= context.getString(R.string.out_Heading);
		out_mag = context.getString(R.string.out_mag);
		out_true = context.getString(R.string.out_true);
		out_pos = context.getString(R.string.out_pos);
		out_sat = context.getString(R.string.out_sat);
		out_elev = context.getString(R.string.out_elev);
		out_skewby = context.getString(R.string.out_skewby);	

		setup();
	}

	/**
	 * set up paint definitions
	 */
	private void setup(){		
		text_paint = new Paint();
		text_paint.setTextSize(12 * densityScale);
		text_paint.setColor(Color.RED);
		text_paint.setTextAlign(Paint.Align.CENTER);

		text_paint_small_left = new Paint();
		text_paint_small_left.setTextSize(12 * densityScale);
		text_paint_small_left.setColor(Color.RED);
		text_paint_small_left.setTextAlign(Paint.Align.LEFT);
				
		text_paint_small = new Paint();
		text_paint_small.setTextSize(12 * densityScale);
		text_paint_small.setColor(Color.RED);
		text_paint_small.setTextAlign(Paint.Align.CENTER);
		
		text_paintContrast = new Paint();
		text_paintContrast.setTextSize(12 * densityScale);
		text_paintContrast.setColor(Color.GREEN);
		text_paintContrast.setTextAlign(Paint.Align.CENTER);
		text_paintContrast.setStrokeWidth(2 * densityScale);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(14 * densityScale);
		mPaint.setTextAlign(Paint.Align.CENTER);				

		vPaint = new Paint();
		vPaint.setAntiAlias(true);
		vPaint.setTextSize(14 * densityScale);
		vPaint.setTextAlign(Paint.Align.LEFT);				
		
		shown_items = new LinkedList<ContentItem>();
		aSatPosValues = new ArrayList<Float>();
		aSatPosNames = new ArrayList<String>();
		aSatDescr = new ArrayList<String>();
		aSatAz = new ArrayList<Float>();
		aSatEl = new ArrayList<Float>();
		aArcAz = new ArrayList<Float>();
		aArcEl = new ArrayList<Float>();
		aArcPts = new ArrayList<Float>();

		trueHeading = 180;
		magHeading = 180;
		sensor_compass = true;
		mode_calibration = false;
		
	}
	
	/**
	 * calculates the satelite's azimuth based on your location on earth
	 * @param position
	 * @return
	 */
	private float azBySatPos(float position) {
		// Azimuth in degrees from north, in [0, 360). Worked example: a satellite at the
		// observer's own longitude gives obsDiff = 0 and atan(0) = 0, so the azimuth is 180 (due
		// south); in the southern hemisphere it becomes 0 (due north).
		double result = 0;
		// convert to radians
		double obsPos = position * Math.PI / 180.0;
		double obsLon = longitude * Math.PI / 180.0;
		double obsLat = latitude * Math.PI / 180.0;

		double obsDiff = obsPos - obsLon;
		
		// Wrap the longitude difference into [-PI, PI] so that tan() and the east/west sign refer
		// to the shorter way around the globe.
		if (obsDiff < -Math.PI) {
			obsDiff = 2 * Math.PI + obsDiff;
		} else if (obsDiff > Math.PI) {
			obsDiff = obsDiff - 2 * Math.PI;
		}

		double tanAZ = Math.tan(obsDiff);
		double sinALR = Math.sin(obsLat);

		double AZ = Math.PI - Math.atan(tanAZ / sinALR);
		
		// convert to degree
		result = AZ * 180.0 / Math.PI;
		
		// correct azimuth on obs.latitude for southern hemisphere on earth's surface
		if (latitude < 0) result = result - 180; 
		
		// circumvent negativ values of azimuth
		if (result < 0) result += 360;
		
		// just testwise -- from here ...
		double arcTan = 0, alpha_s = 0;
		arcTan = Math.atan(Math.sin(obsDiff) / Math.tan(obsLat));
		alpha_s = Math.acos(Math.cos(obsDiff) * Math.cos(obsLat));

		arcTan = Math.atan((Math.cos(alpha_s) - 0.1513) / Math.sin(alpha_s));
		// -- ... to here


		return (float) result;
	}
	
	/**
	 * calculates the satellite position, elevation and skew based on the phone's heading
	 * @param heading
	 * @return
	 */
	private float[] calcsByHeading(float heading)
	{
		// 1000 marks "no satellite" in all three slots, and setHeading tests slot 0 for it.
		// Headings pointing away from the equator return these marks. At latitude exactly 0
		// neither filter branch matches, and headings of exactly 90 or 270 are never filtered.
		float result = 1000, elevation = 1000, skew = 1000;
		float[] satResults = new float[3];
		
		double fLatTilde;
		double tanBearing;
		
		// tangent of the negated heading
		tanBearing = Math.tan(-1.0f * heading * Math.PI / 180.0);
	
		  // result is longitude of satellite with no certain sign
		  fLatTilde = Math.atan(Math.sin(latitude * Math.PI / 180.0) * tanBearing) * 180.0 / Math.PI + longitude;
		  
		  // filter result from above
		  if ( ((latitude > 0) & ((heading < 90) | (heading > 270)) ) 
		  		|
		  		((heading < 270) & (heading > 90) & (latitude < 0) ) )
		  {
			  // heading points away from the equator, no satellite reachable
			  satResults[0] = result;
			  satResults[1] = elevation;
			  satResults[2] = skew;
			  
			  return satResults;
		  }
	
		  // Worked example at latitude 48 and longitude 11: heading 180 gives tan(-180 deg) = 0,
		  // so the result is the observer's own longitude. Heading 200 gives atan(sin48 * tan(-200
		  // deg)), which is about -15.1, so the result is -4.1 (shown as 4.1W).
		  result = (float)fLatTilde;
		  // get elevation										
		  elevation = elBySatPos(result);
		  // get skew
		  skew = tiltBySatPos(result);
		  
		  	// round to one decimal
		    result = Math.round(result * 10.0f) / 10.0f;
		    // Dividing the rounded int by 10.0f keeps one decimal, e.g. 12.34 -> 123 -> 12.3.
		    elevation = Math.round(elevation * 10.0f) / 10.0f;
		    skew = Math.round(skew * 10.0f) / 10.0f;
		    
		    satResults[0] = result;
		    satResults[1] = elevation;
		    satResults[2] = skew;
		    
			return satResults;
		  
	}
	
	/**
	 * checks current timestamp for results, forces a redraw of the view
	 * @param timestamp
	 */
	private void requestScreenUpdate(long timestamp) {
		// minimum interval between redraws in nanoseconds
		if ((timestamp - htimestamp) > 200000L) {
			// redraw
			postInvalidate();
			htimestamp = timestamp;
		}
	}
	
	/**
	 * calculates the satelite's elevation based on your location on earth
	 * @param position
	 * @return
	 */
	private float elBySatPos(float position) {
		// Elevation in degrees above the horizon. Worked example: at latitude 0 with the satellite
		// at the observer's longitude, alpha_s = 0 and the division yields +Infinity, so the atan
		// gives 90 (overhead).
		double result = 0, alpha_s = 0, arcTan = 0;
		// convert to radians
		double obsPos = position * Math.PI / 180.0;
		double obsLon = longitude * Math.PI / 180.0;
		double obsLat = latitude * Math.PI / 180.0;
		double obsDiff = obsPos - obsLon;
		double AZ = 0;
		
		// simple sanity check, just in case we used a wrong value
		if (obsDiff < -Math.PI) {
			obsDiff = 2 * Math.PI + obsDiff;
		} else if (obsDiff > Math.PI) {
			obsDiff = obsDiff - 2 * Math.PI;
		}
		
		double tanAZ = Math.tan(obsDiff);
		double sinALR = Math.sin(obsLat);

		// calculate azimuth in degree
		AZ = Math.PI - Math.atan(tanAZ / sinALR);
		AZ = AZ * 180.0 / Math.PI;

		// correct azimuth on obs.latitude for southern hemisphere on earth's surface
		if (latitude < 0) AZ = AZ - 180; 

		// sign of azimuth
		double sgn = 0;
		if (AZ < 0) {
		    sgn = -1.0;
		} else if (AZ == 0) {
		    sgn = 0;
		} else {
		    sgn = 1.0;
		}

		// alpha_s is the angle at the earth's centre between the observer and the sub-satellite
		// point; the elevation shrinks as it grows.
		alpha_s = Math.acos(Math.cos(obsDiff) * Math.cos(obsLat));
		arcTan = Math.atan((Math.cos(alpha_s) - 0.1513) / Math.sin(alpha_s));

		// get elevation in degree
		result = arcTan * 180.0 / Math.PI;
		
		arcTan = Math.atan(Math.sin(obsDiff) / Math.tan(obsLat));
		
		return (float) result;
	}

	public void addContentToShow(ContentItem item)
	{		
		shown_items.add(item);
	}
	
	public void clearShownContent()
	{
		shown_items.clear();
	}
	
	/**
	 * Everything after the rotate is drawn in a frame turned by the roll plus a fixed quarter turn
	 * around the view centre. The closing restore() pairs with the save() at the top, so the next
	 * frame starts unrotated.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// save current state of canvas
		canvas.save();
		
		// draw "horizontal" line if we are in calibration mode
		if (mode_calibration == true) canvas.drawLine(0, height / 2, width, height / 2, text_paintContrast);
		
		// set for rolling
		canvas.rotate(-1.0f * skew - 90.0f, centerX, centerY);
		
		canvas.drawText(String.format("%.1f", inclination), width / 2 + 17 * densityScale, height / 2 + 5 * densityScale, text_paint_small_left);
		canvas.drawText(String.format("%.1f", skew), (width / 2), height / 2 + 33 * densityScale, text_paint_small);

		// draw crosshair, shifted by the inclination in calibration mode
		if (mode_calibration == true) {
			// In calibration mode the horizontal bar moves down by inclination * densityScale
			// pixels, so it meets the crosshair only when the pitch is 0.
			canvas.drawLine(width / 2 - 15 * densityScale, height / 2 + inclination * densityScale, width / 2 + 15 * densityScale, height / 2 + inclination * densityScale, text_paint);
			canvas.drawLine((width / 2), (height / 2) - 15 * densityScale, (width / 2), (height / 2) + 15 * densityScale, text_paint);
		} else {
			canvas.drawLine(width / 2 - 15 * densityScale, height / 2, width / 2 + 15 * densityScale, height / 2, text_paint);
			canvas.drawLine((width / 2), (height / 2) - 15 * densityScale, (width / 2), (height / 2) + 15 * densityScale, text_paint);
		}
		
		// optimizeShownValues sets draw_content to false under this same lock before rebuilding
		// the lists. Drawing therefore either finishes before a rebuild starts or skips the
		// content until the rebuild is done.
		synchronized (this) {
			if (draw_content && locationSet) {
				// draw the elevation orbit based on position
				aArcPts.clear();
				// Each arc point uses the same projection as the satellites below. Worked example:
				// a point at the current heading (theta = 0) and at phi = inclination gives a
				// denominator of 1 and ey = 0, i.e. the screen centre.
				for (int i = 0; i < arc_items_count; i++)
				{
					float theta;	// azimuth, later relative to the heading
					float phi;	// elevation
					float radHeading;
					float radTilt;
					float cosElHeading;
					float ex, ey;	// screen coordinates
					
					theta = (float) ((aArcAz.get(i) * Math.PI / 180.0));
					phi = (float) ((aArcEl.get(i) * Math.PI / 180.0));
					radHeading = (float) (trueHeading * Math.PI / 180.0);
					radTilt = (float) (inclination * Math.PI / 180.0);
					
					theta = theta - radHeading;
					if (theta < -Math.PI) {
						theta = (float) (2 * Math.PI + theta);
					} else if (theta > Math.PI){
						theta = (float) (theta - 2 * Math.PI);
					}
			
					// 57.29577951308232 is 180/PI, so a point 1 degree off centre lands about
					// pix_per_degree pixels away. The denominator is the cosine of the angle
					// between the view direction and the point.
					cosElHeading = (float) (Math.cos(phi) * Math.cos(theta));
					ex = (float) ((57.29577951308232 * pix_per_degree) / 
							(Math.sin(radTilt) * Math.sin(phi) + 
							Math.cos(radTilt) * cosElHeading));
					
					ey = (float) (ex * (Math.cos(radTilt) * Math.sin(phi) - cosElHeading * Math.sin(radTilt)));
					ex = (float) (ex * Math.cos(phi) * Math.sin(theta));
					
					ex = (ex + centerX);
					ey = (centerY - ey);
		
					// 1.047 rad is about 60 degrees, so only points within 60 degrees either side
					// of the heading are kept. Points behind the viewer give a negative
					// denominator and would otherwise be mirrored onto the screen.
					if (Math.abs(theta) < 1.047) {
						aArcPts.add(ex);
						aArcPts.add(ey);
					}
					
				}
				
				// aArcPts holds x,y pairs, and each step joins point k to point k+1. With fewer
				// than two kept points nothing is drawn.
				for (int i = 0; i < aArcPts.size() - 3; i+=2) {
					canvas.drawLine(aArcPts.get(i), aArcPts.get(i+1), aArcPts.get(i+2), aArcPts.get(i+3), text_paint);
				}
				
			
						
				// draw the satellites
				for (draw_counter = 0; draw_counter < sat_items_count; draw_counter++)
				{
					// view frustrum values 
					float fSatPosValue = aSatPosValues.get(draw_counter);
					float theta;	// azimuth, later relative to the heading
					float phi;	// elevation
					float radHeading;
					float radTilt;
					float cosElHeading;
					float ex, ey;	// screen coordinates
					
					theta = (float) ((aSatAz.get(draw_counter) * Math.PI / 180.0));
					phi = (float) ((aSatEl.get(draw_counter) * Math.PI / 180.0));
					radHeading = (float) (trueHeading * Math.PI / 180.0);
					radTilt = (float) (inclination * Math.PI / 180.0);
					
					theta = theta - radHeading;
					if (theta < -Math.PI) {
						theta = (float) (2 * Math.PI + theta);
					} else if (theta > Math.PI){
						theta = (float) (theta - 2 * Math.PI);
					}
			
					cosElHeading = (float) (Math.cos(phi) * Math.cos(theta));
					ex = (float) ((57.29577951308232 * pix_per_degree) / 
							(Math.sin(radTilt) * Math.sin(phi) + 
							Math.cos(radTilt) * cosElHeading));
					
					ey = (float) (ex * (Math.cos(radTilt) * Math.sin(phi) - cosElHeading * Math.sin(radTilt)));
					ex = (float) (ex * Math.cos(phi) * Math.sin(theta));
					
					ex = (ex + centerX);
					ey = (centerY - ey);
		
					// Both sides of the non-short-circuit & are always evaluated.
					// optimizeShownValues already keeps only elevations above 0.
					if ((Math.abs(theta) < 1.047) & (aSatEl.get(draw_counter) > 0)) {
						canvas.drawCircle(ex, ey, 5 * densityScale, text_paint);
						if (blLongNames == true) {
							showTextDescr(canvas, aSatDescr.get(draw_counter), ex, ey - 15 * densityScale);
						} else {
							showText(canvas, aSatPosNames.get(draw_counter), ex, ey + 25 * densityScale);
						}
					}
				}
			}
		}		
		// restore canvas
		canvas.restore();		
	}

	/**
	 * onMeasure can run several times; centerX and centerY follow the latest size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    width = MeasureSpec.getSize(widthMeasureSpec);
	    height = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // keep previous value at startup
	    if (!(pix_per_degree > 0)) { pix_per_degree = 9 * densityScale; }
	    centerX = width/2;
	    centerY = height/2;
	    setMeasuredDimension(width, height);
	}
	

	/**
	 * calculates the phone's skew based on the satellite's position
	 * @param position
	 * @return
	 */
	private float tiltBySatPos(float position) {
		// The returned skew is -atan(sin(diff) / tan(lat)) in degrees, so a satellite on the
		// observer's own longitude gives 0. The elevation computed on the way is not returned.
		double result = 0, alpha_s = 0, arcTan = 0;
		// convert to radians
		double obsPos = position * Math.PI / 180.0;
		double obsLon = longitude * Math.PI / 180.0;
		double obsLat = latitude * Math.PI / 180.0;
		double obsDiff = obsPos - obsLon;
		double AZ = 0;
		
		// circumvent upper and lower bounds of azimuth relative to west
		if (obsDiff < -Math.PI) {
			obsDiff = 2 * Math.PI + obsDiff;
		} else if (obsDiff > Math.PI) {
			obsDiff = obsDiff - 2 * Math.PI;
		}
		
		double tanAZ = Math.tan(obsDiff);
		double sinALR = Math.sin(obsLat);

		// calculate azimuth in degree
		AZ = Math.PI - Math.atan(tanAZ / sinALR);
		AZ = AZ * 180.0 / Math.PI;

		// correct azimuth on obs.latitude for southern hemisphere on earth's surface
		if (latitude < 0) AZ = AZ - 180; 
		// sign of azimuth
		double sgn = 0;
		if (AZ < 0) {
		    sgn = -1.0;
		} else if (AZ == 0) {
		    sgn = 0;
		} else {
		    sgn = 1.0;
		}
		
		alpha_s = Math.acos(Math.cos(obsDiff) * Math.cos(obsLat));
		arcTan = Math.atan((Math.cos(alpha_s) - 0.1513) / Math.sin(alpha_s));

		result = arcTan * 180.0 / Math.PI;
		arcTan = Math.atan(Math.sin(obsDiff) / Math.tan(obsLat));

		// skew in degree, sign inverted
		return (float) (arcTan * 180.0 / Math.PI * -1);
	}

	/**
	 * Returning true on ACTION_DOWN is what makes Android deliver the following MOVE events to
	 * this view.
	 */
	@Override
	/**
	 * manual adjustment of azimuth<br>
	 * in case a sensor doesn't work, swipes can be used to adjust the azimuth manually 
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// touch input only when the compass sensor is switched off
		if (sensor_compass == false) {
			
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		        touchX = event.getX();
		        break;
		    case MotionEvent.ACTION_MOVE:
		    	// convert swipe distance in pixels to degrees
		    	manual_trueHeading = (trueHeading + (touchX - event.getX()) / pix_per_degree + 360) % 360;
		    	
		    	// correct true heading for magnetic heading
		    	manual_magHeading = (manual_trueHeading - magDeclination + 360) % 360;
		    	
		    	setHeading( manual_trueHeading, manual_magHeading );
		    	requestScreenUpdate( System.nanoTime() );
		        touchX = event.getX();
		        break;
		    case MotionEvent.ACTION_UP:
		        break;
		    }
		    return true;
		} else {
			return super.onTouchEvent(event);
		}
	    
	}
	
	/**
	 * Rebuilds the parallel satellite lists and the arc from shown_items and the cached position.
	 * It must run again after content or location changes, because onDraw reads only these lists.
	 */
	public void optimizeShownValues()
	{
		// clear drawing ability, make sure this won't change while we do this
		synchronized (this) {
			draw_content = false;
		}
		
		// now continue with our calculations
		shown_items_count = shown_items.size();
		directions = new float[shown_items_count];
		content = new String[shown_items_count];
		
		String sPosFormatted = "-1";
		float item_value;
		String item_content;
		
		aSatPosValues.clear();
		aSatPosNames.clear();
		aSatDescr.clear();
		aSatAz.clear();
		aSatEl.clear();		
		
		aArcAz.clear();
		aArcEl.clear();
		aArcPts.clear();
		
		for (int i = 0; i < shown_items_count; i++)
		{
			ContentItem item = shown_items.get(i);
			
			item_value = item.getNumber();
			item_content = item.getContent();
			
			// Index i in aSatPosValues, aSatPosNames, aSatDescr, aSatAz and aSatEl always refers
			// to the same satellite. Only satellites with an elevation above 0 are added.
			float result_azimuth = azBySatPos(item_value);
			float result_elevation = elBySatPos(item_value);
			
			// format position as east or west
		    if (item_value < 0) {
		        // Worked example: -19.25 -> 192.5 -> 193 -> "19.3W".
		        sPosFormatted = String.valueOf(Math.round(-1.0f * item_value * 10.0f) / 10.0f) + 'W';
		    } else {
		        sPosFormatted = String.valueOf(Math.round(item_value * 10.0f) / 10.0f) + 'E';
		    }	
		    
			if  (result_elevation > 0) {
				aSatPosValues.add(item_value);
				aSatPosNames.add(sPosFormatted);
				aSatDescr.add(item_content);
				aSatAz.add(result_azimuth);
				aSatEl.add(result_elevation);
			} 
			
		}
		
		sat_items_count = aSatPosValues.size();
		
		// currently there is no need to use arrays
		// we could use the specific arraylist in onDraw and increase its
		// index instead
		
		// for elevation orbit
		// now it's time to calculate the values for the orbit
		float bt_lat = (float) Math.abs(latitude * Math.PI / 180.0);
		// Latitude is taken as an absolute value here. The southern case is handled later by
		// turning each arc azimuth by 180.
		float bt_lon = (float) (longitude * Math.PI / 180.0);
		float bt_alt = 0;
		
	
		float alpha_0 = (float) (Math.acos(0.1513f * Math.cos(bt_alt)) - bt_alt);
		double cos_alpha_s = Math.cos(alpha_0);
		// calculate east and west point of orbit depending on location
		float east_point = (float) (Math.acos(cos_alpha_s / Math.cos(bt_lat)) + bt_lon);
		// The east and west ends of the visible arc lie symmetrically about the observer's
		// longitude.
		float west_point = bt_lon - (east_point - bt_lon);
		east_point = (float) (east_point * 180.0f / Math.PI);
		west_point = (float) (west_point * 180.0f / Math.PI);
		
		// checking for broken azimuths
		// get corrected values relative to phone's east and west
		if (east_point > 180.0f) {
			// Keep both ends within [-180, 180] so the span between them can be measured.
			east_point -= 360.0f;
		} else if (east_point < -180.0f){
			east_point += 360.0f;
		}
		if (west_point > 180.0f) {
			west_point -= 360.0f;
		} else if (west_point < -180.0f){
			west_point += 360.0f;
		}
		
		// do more sanity checks for broken azimuths
		float azDiff;
		// azDiff is wrapped to [-180, 180], so the arc always spans the shorter way between its
		// ends.
		azDiff = west_point - east_point;
		if (azDiff < -180.0f) {
			azDiff += 360.0f;
		} else if (azDiff > 180.0f) {
			azDiff -= 360.0f;
		}
		
		// 30 steps give 31 points, from east_point through to west_point inclusive.
		float azDiffStep = azDiff / 30;
		
		// calculate 31 points on the arc for drawing
		for (int i = 0; i <= 30; i++) {
			float azimuth = east_point + i * azDiffStep;
			if (azimuth < -180.0f) {
				azimuth += 360.0f;
			} else if (azimuth > 180.0f) {
				azimuth -= 360.0f;
			}
			
			float fBearingTrue = (float) (azimuth * Math.PI / 180.0);
			// Converts an orbit longitude into the same obsDiff form used by azBySatPos and
			// elBySatPos, wrapped into [-PI, PI].
			float fAzimuthEastWest = fBearingTrue - bt_lon;

			if (fAzimuthEastWest < -Math.PI) {
				fAzimuthEastWest = (float) (fAzimuthEastWest + 2.0f * Math.PI);
			} else if (fAzimuthEastWest > Math.PI){
				fAzimuthEastWest -= 2 * Math.PI;
			}
			
			float fAzimuthNorthSouth = (float) Math.atan( Math.tan(fAzimuthEastWest) / Math.sin(bt_lat));
								
			float alpha_s_opt = (float) Math.acos( 
									(float) (Math.cos(fAzimuthEastWest) * 
										Math.cos(bt_lat)) 
									);
			
			float fElevationAngle = 
				(float) (Math.atan(
					(Math.cos(alpha_s_opt) - 0.1513)
					/
					Math.sin(alpha_s_opt)
					));
		
			// azimuth in degrees, measured from north
			float fSouthDegrees = (float) ((Math.PI - fAzimuthNorthSouth) * 180.0 / Math.PI);
				
			// correct azimuth on obs.latitude for southern hemisphere on earth's surface
			if (latitude < 0) fSouthDegrees -= 180; 
			
			// circumvent negativ values of azimuth
			if (fSouthDegrees < 0) fSouthDegrees = 360 + fSouthDegrees;
			
			// get elevation in degree
			float fElDegrees = (float) (fElevationAngle * 180.0f / Math.PI);
			
			// now the final values are fSouthDegrees and fElDegrees 
			aArcAz.add(fSouthDegrees);
			aArcEl.add(fElDegrees);

		}
		
		// aArcAz and aArcEl always have the same length, and onDraw reads arc_items_count entries
		// from both.
		arc_items_count = aArcAz.size();
		
		// enable drawing again
		synchronized (this) {
			draw_content = true;
		}
	}
	
	public void outputResults()
	{
		
	}
	
	/**
	 * The calibration offsets are added to every reading. postInvalidate can be called from a
	 * thread other than the UI thread.
	 */
	public void setAngles( float pitch_deg, float roll_deg ) {
		inclination = pitch_deg + calib_vertical_offset;
		skew = roll_deg + calib_skew_offset;
		
		postInvalidate();
	}
	
	public void setCalibSkewOffset(float roll_offset)
	{
		calib_skew_offset = roll_offset;
	}
	
	public void setCalibVerticalOffset(float pitch_offset)
	{
		calib_vertical_offset = pitch_offset;
	}
	
	public void setController( CameraViewController controller ) {
		camera_view_controller = controller;
	}
	
	/**
	 * Both headings are stored rounded to one decimal. The satellite results are computed only
	 * after a location has been set; before that, only the stored headings change.
	 */
	public void setHeading( float true_heading, float mag_heading ) {
		// round trueHeading to one decimal
		trueHeading = Math.round( true_heading * 10.0f ) / 10.0f;
		magHeading = Math.round( mag_heading * 10.0f ) / 10.0f;
		
		if (location != null) {
			// get satellite position
			aResByHeading = calcsByHeading(trueHeading);			
			
			// show results
			// let camera view controller do this ...
			if (camera_view_controller != null)
			{
				// 1000 is the "no satellite" mark set by calcsByHeading.
				if (aResByHeading[0] == 1000) {
					camera_view_controller.setResults( out_sat + " - " +out_elev + 
							" - " + out_skewby + " - ");
				} else {
					// format position as east or west
					float result = aResByHeading[0];
					String sPosFormatted;
				    if (result < 0) {
				        sPosFormatted = String.valueOf(Math.round(-1.0f * result * 10.0f) / 10.0f) + 'W';
				    } else {
				        sPosFormatted = String.valueOf(Math.round(result * 10.0f) / 10.0f) + 'E';
				    }
					
					camera_view_controller.setResults( out_sat + " " + sPosFormatted + " " + out_elev + " " +
							aResByHeading[1] + "\u00B0 " + out_skewby + " " + aResByHeading[2] + "\u00B0");
				}
			}
			
			// ... and show current position and heading
			if (camera_view_controller != null)
			{
				camera_view_controller.setPosition( out_LatShort + " " + sLat + " " +
					out_LonShort + " " + sLon + " " +
					out_Heading + " " + trueHeading + 
					"\u00B0 (" + out_true + ") " + magHeading + "\u00B0" + " (" + out_mag + ")");
			}
		}
	}
	
	/**
	 * set current GPS location
	 * @param location
	 */
	public void setLocation(Location location) {
		// location must not be null, because getLatitude is called on it. Every call rebuilds the
		// drawn content through optimizeShownValues.
		this.location = location;	
		latitude = (float) this.location.getLatitude();
		longitude = (float) this.location.getLongitude();	
		
		// make string from coordinates
		sLat = String.valueOf(Math.round(latitude * 1000.0f) / 1000.0f);
		sLon = String.valueOf(Math.round(longitude * 1000.0f) / 1000.0f);

		locationSet = true;
		optimizeShownValues();
	}
	
	/**
	 * switches long names off and on <br>
	 * on:  Astra 4A<br>
	 * off: 5F
	 * @param checked
	 */
	public void setLongNames(boolean checked) {
		blLongNames = checked;
	}
	
	public void setMagDeclination(float magDec) {
		magDeclination = magDec;
	}
	
	// set display scale in pixels per degree
	public void setPixelPerDegree( float dens ) {
		// Both the swipe conversion and the projection read this value, so changing it affects
		// touch sensitivity as well as the drawing scale.
		pix_per_degree = dens * densityScale;
	}

	public void setTrueHeading(float degrees) {
		// Unlike setHeading, this neither rounds the value nor updates the results.
		trueHeading = degrees;
	}
	
	public void switchCalibrationMode( boolean mode ) {
		mode_calibration = mode;
	}
	
	public void switchSensor( boolean bCompass ) {
		sensor_compass = bCompass;
	}

	/**
	 * Draws white text centred on x with its baseline at y, over a semi-transparent box. mPaint is
	 * shared, so its colour is set again before each draw.
	 */
	private void showText(Canvas canvas, String s, float x, float y)
	{
	    Rect bounds = new Rect();
	    int leftX = (int) x;
	    int topY = (int) y;
	    mPaint.getTextBounds(s, 0, s.length(), bounds);
	    // Move box to position required
	    bounds.offsetTo(leftX - Math.abs(bounds.width() / 2), topY - Math.abs(bounds.height()));
	    // Increase box size to allow border for text
	    int textOff = (int)(-4 * densityScale - 0.5f);
	    bounds.inset(textOff, textOff);

	    RectF boundsF = new RectF(bounds);
	    // Set box transparency
	    mPaint.setColor(0xCC000000);
	    canvas.drawRoundRect(boundsF, 2 * densityScale, 2 * densityScale, mPaint);	    
	   
	    mPaint.setColor(Color.WHITE);
	    canvas.drawText(s, leftX, topY, mPaint);
	}

	/**
	 * Left-aligned text starts half a text height right of x. It is rotated -90 degrees around its
	 * start point, so it reads upwards from the satellite mark.
	 */
	private void showTextDescr(Canvas canvas, String s, float x, float y)
	{
	    Rect bounds = new Rect();
	    int leftX = (int) x;
	    int topY = (int) y;
	    vPaint.getTextBounds(s, 0, s.length(), bounds);
	    // Move box to position required
	    leftX += Math.abs(bounds.height() / 2);
	    bounds.offsetTo(leftX, topY - Math.abs(bounds.height()));
	    // Increase box size to allow border for text
	    int textOff = (int)(-4 * densityScale - 0.5f);
	    bounds.inset(textOff, textOff);

	    RectF boundsF = new RectF(bounds);


	    canvas.save();
	    
	    // rotate for vertical presentation
	    canvas.rotate(-90, leftX, topY);
	    
	    // Set box transparency
	    vPaint.setColor(0xCC000000);
	    canvas.drawRoundRect(boundsF, 2 * densityScale, 2 * densityScale, vPaint);	    
	   
	    vPaint.setColor(Color.WHITE);
	    canvas.drawText(s, leftX, topY, vPaint);
	    
	    canvas.restore();
	}
	
	/**
	 * Both constructors must assign this before calling setup(), because all paint sizes are
	 * scaled by it.
	 */
	private final float densityScale;

}
