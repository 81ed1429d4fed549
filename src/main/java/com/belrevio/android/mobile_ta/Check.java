/*
 * Holds one attendance check, in or out, with its time, GPS position, place name, remark and photo
 * references, either stamped now or read from a server JSON record. The JSON constructor fills
 * every field except the bitmap, turning the server's IN/OUT text into a CheckTypeEnum through
 * getCheckTypeEnumFromString. The text getters go the other way: they format the stored Date with
 * the same date and time patterns used for parsing, and map the enum back to server codes or
 * display labels.
 */
package com.belrevio.android.mobile_ta;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Check {
     private final String DATE_FORMAT = "yyyy/MM/dd";
     private final String TIME_FORMAT = "HH:mm:ss";
		
    /**
     * Key names in the server JSON record that the JSON constructor reads.
     */
    private final String CHECK_TYPE_KEY = "InoutMode";
    private final String DATE_KEY = "ClockDate";
    private final String TIME_KEY = "ClockTime";

    private final String COMMENT_KEY = "Remarks";
    private final String LATITUDE_KEY  = "GpsLat";
    private final String LONGITUDE_KEY = "GpsLong";
    private final String LOCATION_NAME_KEY = "GpsLocation";
    private final String IMAGE_CACHE_ID_KEY = "ImageCacheId";
    private final String IMAGE_URL_KEY = "ImageUrl";
    
	private final int CHECK_MAX_COMMENT_CHARACTER = 255;
    
    private CheckTypeEnum checkType;
    private double latitude;
    private double longitude;
    private String locationName;
    private String comment;
    private Bitmap photo;
    private Date dateTime;
    private String photoURL;
    private String photoCacheID;
    
    
    public Check()
    {
        // A new check is stamped with the current device time; every other field stays empty until
        // a setter fills it.
        Calendar now = Calendar.getInstance();
        dateTime = now.getTime();
    }
    
    /**
     * A record with a missing key or an unreadable date or time is refused with an
     * IllegalArgumentException, so no half-filled check is shown.
     */
    public Check(JSONObject jsonObj)
    {
        try { 
   
            checkType =  getCheckTypeEnumFromString( jsonObj.getString(CHECK_TYPE_KEY));
            latitude = jsonObj.getDouble(LATITUDE_KEY);
            longitude = jsonObj.getDouble(LONGITUDE_KEY);
            locationName = jsonObj.getString(LOCATION_NAME_KEY);
            comment = jsonObj.getString(COMMENT_KEY);
            // The server can send the literal text "null" as the remark, and it is kept as an
            // empty comment instead.
            if(comment.equals("null")){ comment = "";}
            
            String timeStr = jsonObj.getString(TIME_KEY);
            String dateStr = jsonObj.getString(DATE_KEY);
            // Date and time arrive as separate strings, so they are joined with one space and
            // parsed with the matching combined pattern, giving a single Date in the device's
            // default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT);
            dateTime = dateFormat.parse(dateStr + " " + timeStr);
            
            // The image URL and cache id are stored as text only; the photo bitmap is never loaded
            // here and stays null.
            photoURL = jsonObj.getString(IMAGE_URL_KEY);
            photoCacheID = jsonObj.getString(IMAGE_CACHE_ID_KEY);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        
    }

	public CheckTypeEnum getCheckType() {
		return checkType;
	}
	public void setCheckType(CheckTypeEnum checkType) {
		this.checkType = checkType;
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
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		// The bitmap held so far is recycled before the new one is stored, so a caller must not
		// draw or reuse the old bitmap after replacing it; passing null just releases the current
		// one.
		if(this.photo != null) {
			this.photo.recycle();
		}
		this.photo = photo;
	}
	
	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
	
	public String getPhotoURL() {
		return photoURL;
	}
	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}
	
	public String getPhotoCacheID() {
		return photoCacheID;
	}
	public void setPhotoCacheID(String photoCacheID) {
		this.photoCacheID = photoCacheID;
	}
	
	public String getDateText() {
		// A fresh formatter is built on each call, and the text follows the default locale and
		// time zone, matching how the JSON constructor parsed the value.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		return dateFormat.format(dateTime);
	}
	public String getTimeText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
		return dateFormat.format(dateTime);
	}
	public String getDateTimeText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT);
		return dateFormat.format(dateTime);
	}


	/**********
	 * Display text for check type that match server.
	 * @return Check-in, Check-out, Unknown
	 */
	public String getCheckTypeText() {
		String result = "Unknown";
		// Any enum value without a case here, such as UNKNOWN_CHECK_TYPE, leaves the label as
		// "Unknown".
		switch (checkType) {
		case CHECK_IN:
			result = "Check-in";
			break;
		case CHECK_OUT:
			result = "Check-out";
			break;
		}
		return result;
	}
	
	/**********
	 * Check type format in string that match server.
	 * @return IN, OUT, Unknown
	 */
	public String getCheckTypeForSubmit() {
		String result = "Unknown";
		// Gives the short codes that getCheckTypeEnumFromString reads back, so IN and OUT survive
		// a round trip.
		switch (checkType) {
		case CHECK_IN:
			result = "IN";
			break;
		case CHECK_OUT:
			result = "OUT";
			break;
		}
		return result;
	}
	
	/**********
	 * Get check type enum from string matching server
	 * @param checkTypeText : IN, OUT
	 * @return Enum version of check type.
	 */
	public CheckTypeEnum getCheckTypeEnumFromString(String checkTypeText) {
		CheckTypeEnum result = CheckTypeEnum.UNKNOWN_CHECK_TYPE;
		// The match is exact and case-sensitive: "IN" gives CHECK_IN, while "in" or any other text
		// gives UNKNOWN_CHECK_TYPE.
		if(checkTypeText.equals("IN")) {
			result = CheckTypeEnum.CHECK_IN;
		}
		else if(checkTypeText.equals("OUT")) {
			result = CheckTypeEnum.CHECK_OUT;
		}
		return result;
	}


	
    
    
}
