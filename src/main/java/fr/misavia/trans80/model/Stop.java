/*
 * Holds one stop's id, identifier, name, city, coordinates and a comma-separated list of color
 * codes, and turns them into a Google Maps marker. The marker icon is the stop drawable with a pie
 * chart on top, one equal slice per color code, sized for the screen density. colorCodes must be
 * non-null before addColor or getMarkerOptions is called, since both read its length.
 */
package fr.misavia.trans80.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.misavia.trans80.R;

import java.io.Serializable;

/**
 * Defines a stop.
 */
public class Stop implements Serializable {
	private static final long serialVersionUID = 1L;

	private long   		id;
	private String 		cityName;
	/**
	 * Comma-separated strings as accepted by Color.parseColor, such as "#FF0000,#00FF00"; an empty
	 * string means no colored slices.
	 */
	private String 		colorCodes;
	private String      identifier;
	private String 		name;
	private double 		latitude;
	private double 		longitude;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getColorCodes() {
		return colorCodes;
	}

	public void setColorCodes(String colorCodes) {
		this.colorCodes = colorCodes;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Appends colorCode unless the list already contains it. Example: "" plus "#FF0000" gives
	 * "#FF0000"; adding "#00FF00" gives "#FF0000,#00FF00"; adding "#FF0000" again changes nothing.
	 */
	public void addColor(String colorCode) {
		if(colorCodes.length() == 0) {
			colorCodes = colorCode;
		} else if (colorCodes.indexOf(colorCode) == -1){
			colorCodes += "," + colorCode;		
		}
	}
	
	/**
	 * Anchor 0.5, 0.5 centres the round icon on the stop's position instead of the default
	 * bottom-centre.
	 */
	public MarkerOptions getMarkerOptions(Context context) {
		LatLng point = new LatLng(latitude, longitude);
		return 	 new MarkerOptions()
		.anchor(0.5f, 0.5f)
		.position(point)
		.title(name)
		.snippet(cityName)
		.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(context)));
	}
	
	private Bitmap getMarkerBitmap(Context context) {
		
		   WindowManager wMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 

		   DisplayMetrics metrics = new DisplayMetrics();
		   wMgr.getDefaultDisplay().getMetrics(metrics);
		   // Sizes scale with scaledDensity: at 2.0 the bitmap is 60 by 60 pixels with a 10 pixel
		   // margin, so the pie fills the square from 10 to 50.
		   float scale = metrics.scaledDensity;
		   
		   int width = Math.round(30 * scale);
	       int margin = Math.round (5 * scale);
	       Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
	       bmp.setDensity(metrics.densityDpi);
	       Canvas canvas = new Canvas(bmp);	       
	       
	       // The stop drawable is stretched over the whole bitmap as the background under the
	       // slices.
	       Drawable backImage = context.getResources().getDrawable(R.drawable.stop);
	       backImage.setBounds(canvas.getClipBounds());
	       backImage.draw(canvas);
	       
	       if(colorCodes.length() > 0) {
	    	   String colors[] = colorCodes.split(",");
	    	   
	    	   float angle = 0;
	    	   // Each color gets an equal sweep starting at 0 degrees; with three colors the
	    	   // slices cover 0–120, 120–240 and 240–360.
	    	   float incr = 360 / (float)colors.length;
	    	   RectF rect = new RectF(margin, margin, width - margin, width - margin);
	    	    	    	   
	    	   Paint paint;
	    	   
	    	   paint = new Paint(); 
	    	   paint.setAntiAlias(true);
	    	   for (String colorCode : colors) {	    		   
	    		   // Color.parseColor throws IllegalArgumentException for a code it cannot parse.
	    		   paint.setColor(Color.parseColor(colorCode));
	    		   canvas.drawArc(rect, angle, incr, true, paint);
	    		   angle = (angle + incr) % 360;
	    	   }
	    			   
	    	   return bmp;
	       } else {
	    	   return bmp;
	       }
	}
}
