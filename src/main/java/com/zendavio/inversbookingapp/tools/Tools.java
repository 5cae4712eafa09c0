package com.zendavio.inversbookingapp.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.GPSPosition;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.ReservationParameter;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.requests.GsonRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides commonly used functions.
 */
@SuppressWarnings("unused")
public class Tools {

    private static final String LOG_TAG = "ExampleApp";
    public static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";
    
    
   /**
    * Factor to transform km into miles
    */
    private static final double MILES_KONSTANT = 0.621371192;

    public static final int getErrorStringRessourceIdForCheckResult(CheckResult cr) {
        // Stays -1 for any CheckResult not listed below. Callers must check for it before loading
        // a string. A null argument throws NullPointerException in the switch.
        int checkMessageRessource = -1;
        switch (cr) {
            case beginMaximum:
                checkMessageRessource = R.string.beginmaximum;
                break;
            case beginMinimum:
                checkMessageRessource = R.string.beginminimum;
                break;
            case bookingQuotaCheck:
                checkMessageRessource = R.string.bookingquotacheck;
                break;
            case changeReservationData:
                checkMessageRessource = R.string.changereservationdata;
                break;
            case changeStartDatebackBeforeBegin:
                checkMessageRessource = R.string.changestartdatebackbeforebegin;
                break;
            case changeStartPostponeBeforeBegin:
                checkMessageRessource = R.string.changestartpostponebeforebegin;
                break;
            case changeStopDatebackAfterEnd:
                checkMessageRessource = R.string.changestopdatebackafterend;
                break;
            case changeStopDatebackBeforeBegin:
                checkMessageRessource = R.string.changestopdatebackbeforebegin;
                break;
            case changeStopPostponeAfterEnd:
                checkMessageRessource = R.string.changestoppostponeafterend;
                break;
            case changeStopPostponeBeforeBegin:
                checkMessageRessource = R.string.changestoppostponebeforebegin;
                break;
            case durationMaximum:
                checkMessageRessource = R.string.durationmaximum;
                break;
            case durationMinimum:
                checkMessageRessource = R.string.durationminimum;
                break;
            case nonMovableReservationsWillBeCancelled:
                checkMessageRessource = R.string.nonmovablereservationswillbecancelled;
                break;
            case revokeReservation:
                checkMessageRessource = R.string.revokereservation;
                break;
            case terminationDate:
                checkMessageRessource = R.string.terminationdate;
                break;
        }
        return checkMessageRessource;
    }

    /**
     * Creates a time based on the current time.<br>
     * The given hours and minutes are added to the current time.<br>
     * After this the minutes are rounded down to a multiple of the reservation's
     * minutes per unit, and seconds and milliseconds are set to zero.<br>
     * E.g. if the system time is 9:50, 2 hours and 12 minutes are added and
     * the unit is 20 minutes, 12:02 becomes 12:00.
     * 
     * @param hours the hours to be added to the current time.
     * @param minutes the minutes to be added to the current time.
     * @param reservationParameter provides the minutes per unit.
     * @return the intervaled timer-value
     */
    public static DateTime getActualIntervaledTime(int hours, int minutes, ReservationParameter reservationParameter) {
        DateTime time = new DateTime();
        time = time.plusHours(hours).plusMinutes(minutes);
        int minute = time.getMinuteOfHour();
        // Integer division rounds down to a whole unit within the hour. For example, 12:02 with
        // 20-minute units gives 2 / 20 = 0, then 0 * 20, so 12:00. A minutes-per-unit of 0 throws
        // ArithmeticException here.
        minute = (minute / reservationParameter.getMinutesPerUnit());
        // Seconds and millis are cleared so that equal unit times compare as equal.
        time = time.withMinuteOfHour(minute * reservationParameter.getMinutesPerUnit()).withSecondOfMinute(0).withMillisOfSecond(0);
        return time;
    }

    /**
     * Creates a picture tag for the given resourceId.
     * 
     * @param resourceId the resourceID to create the picture tag string from.
     * @return the picture tag string.
     */
    public static String createImgTag(int resourceId) {
        // The numeric resource id is used as the src value. Whatever renders the tag has to
        // resolve it back to a drawable.
        return "<img src=\"" + resourceId + "\">";
    }

    public static String getDateString(Calendar calendar, Context context) {

        String returnString = "";

        // Without a context no localized text can be loaded, so an empty string is returned.
        if (context == null) {
            return returnString;
        }

        DateTime date = new DateTime(calendar.getTime());
        DateTime now = DateTime.now();

        // Joda intervals include their start and exclude their end, so an instant exactly at
        // today's midnight counts as today, not yesterday.
        Interval yesterday = new Interval(now.minusDays(1).toDateMidnight(), now.toDateMidnight());
        Interval today = new Interval(now.toDateMidnight(), now.plusDays(1).toDateMidnight());
        Interval tomorrow = new Interval(now.plusDays(1).toDateMidnight(), now.plusDays(2).toDateMidnight());

        if (yesterday.contains(date)) {
            returnString = context.getString(R.string.yesterday);
        }
        else if (today.contains(date)) {
            returnString = context.getString(R.string.today);
        }
        else if (tomorrow.contains(date)) {
            returnString = context.getString(R.string.tomorrow);
        }
        else {
            Date d = date.toDate();
            // The "EEE" pattern gives the short day-of-week name in the default locale,
            // followed by the locale's default date format.
            returnString += new SimpleDateFormat("EEE").format(d) + ", ";
            returnString += SimpleDateFormat.getDateInstance().format(d);
        }

        return returnString;
    }


    public static PeriodFormatter getPeriodFormatter(Context context) {

        // With the builder's default zero handling, fields that are zero are left out. The last
        // field is printed only if all are zero. For example, 1 day, 0 hours and 5 minutes prints
        // as "1 day and 5 minutes", and an empty period prints as "0 minutes". The singular suffix
        // is used only for the value 1. Seconds are never printed.
        PeriodFormatter daysHoursMinutes = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" " + context.getString(R.string.day), " " + context.getString(R.string.days))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendHours()
                .appendSuffix(" " + context.getString(R.string.hour), " " + context.getString(R.string.hours))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendMinutes()
                .appendSuffix(" " + context.getString(R.string.minute), " " + context.getString(R.string.minutes))
                .toFormatter();

        return daysHoursMinutes;
    }


    /**
     * Returns a formatted string representing the time between now and the given time
     * @param c the time to calculate the time-between
     * @param returnLines if true a newline character will be set between different day descripitions
     * @param format an optional string format to wrap the returned time-between string
     * @param context the context which will be used to load localized strings
     * @return a formatted and localized string presenting the time-between
     */
    public static String getTimeBetweenString(Calendar c, boolean returnLines, String format, Context context) {
        DateTime dt = new DateTime(c.getTime());
        DateTime now = new DateTime();

        // PeriodType.dayTime has no years, months or weeks. A span of 40 days prints as 40 days,
        // not as one month and some days.
        Period period = new Period(now, dt, PeriodType.dayTime());
        // The period is always built from the earlier to the later instant, so its fields stay
        // positive. Past or future is expressed by the message text instead.
        if (dt.isBefore(now)) {
            period = new Period(dt, now, PeriodType.dayTime());
        }

        String timeString = "";
        String result = getPeriodFormatter(context).print(period);

        if (dt.isBeforeNow()) {
            timeString += MessageFormat.format(context.getString(R.string.time_ago), result);

        }
        else {
            timeString += MessageFormat.format(context.getString(R.string.time_until), result);

        }

        timeString += (returnLines ? "\n" : " ") + "(" + Tools.getDateString(c, context) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime()) + ")";

        // The format must contain a {0} placeholder, which receives the whole time string.
        if (format != null) {
            timeString = MessageFormat.format(format, timeString);
        }
        return timeString;
    }

    /**
     * Creates a string representing the timespan between two dates.<br>
     * There is a possibility to define the format of a date.<br>
     * The date will be expanded to a textual value (yesterday|today|tomorrow...).<br>
     * There is a possibility to force a returning string to a breaked line value (/n) 
     * if the given dates are not in the same day.
     * 
     * @param c1 the startdate to calculate the timespan.
     * @param c2 the enddate to calculate the timespan.
     * @param writeDateAsText toggles the presentation of the date to a expanded textual value.
     * @param breakLine inserts a line break before the end date if the two dates are not in the same day.
     * @param c the context which will be used to load localized strings.
     * @return a string representing the timespan between c1 and c2.
     */
    public static String createTimeSpanString(Calendar c1, Calendar c2, boolean writeDateAsText, boolean breakLine, Context c) {
        String returnString = "";
        if (writeDateAsText) {
            returnString += getDateString(c1, c);
        }
        else {
            returnString += DateFormat.getDateInstance().format(c1.getTime());
        }
        returnString += " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(c1.getTime());

        returnString += " - ";
        // The year is compared as well, because the same day of year in different years would
        // otherwise hide the end date.
        if ((c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)) || (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))) {
            returnString += breakLine ? "\n" : "";
            if (writeDateAsText) {
                returnString += (getDateString(c2, c));
            }
            else {
                returnString += DateFormat.getDateInstance().format(c2.getTime());
            }
            returnString += " ";
        }
        returnString += DateFormat.getTimeInstance(DateFormat.SHORT).format(c2.getTime());

        return returnString;
    }

    /**
     * Dekodiert eine Datei (z.B. Bild) in eine Bitmap
     * wobei das Bild gezielt verkleinert wird um Memory zu sparen
     * 
     * @param location Ort der Datei
     * @return Decodige Bitmap bzw. null
     */
    public static Bitmap decodeFile(String location) {
        // Stays null when the file does not exist, so callers must handle a null bitmap.
        Bitmap b = null;
        int IMAGE_MAX_SIZE = 70;

        try {
            // Decode image size
            File f = new File(location);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the width and height, so no pixel memory is allocated for
            // the full-size image.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            int scale = 1;
            // Each pass halves the sample size while both halved sides stay at least 70 px. For
            // example, a 1000x600 image gives scale 8 and decodes to about 125x75, because one
            // more halving would make the height 37.
            while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // BitmapFactory decodes every scale-th pixel, so the result is roughly 1/scale of the
            // original on each side. The loop only produces powers of two.
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(in, null, o2);
            }

        }
        catch (IOException e) {
        }
        return b;
    }
    
    /**
     * Fetches search results (via Googles Web-Services) and creates a list of PlacesQueryResult from it.
     * @param input The input String that is to search for
     * @param location the current or last known location of the user, or any other location to search near to
     * @param api_key Google Browser Key
     * @param context to read the Places base URL from the runtime configuration
     * @return filled list of PlacesQueryResults, or null on failure
     */
    public static ArrayList<PlacesQueryResult> autocomplete(String input, Location location, String api_key, Context context) {
        // Stays null on URL or network failure. If JSON parsing fails partway through the loop,
        // the entries added so far are still returned.
        ArrayList<PlacesQueryResult> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
        	StringBuilder sb = new StringBuilder(PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getPlacesApiBase() + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?sensor=false&key=" + api_key);
            // The location is optional and only biases the results. Without it the search is not
            // location-bound.
            if(location != null){
            sb.append("&location="+location.getLatitude()+","+location.getLongitude());
            }
            sb.append("&language=" + Locale.getDefault().getLanguage().toLowerCase());
            // Only the input is URL-encoded. The key and the language are appended as they are.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());

            // Every prediction must have "description" and "reference". One missing field ends the
            // loop through JSONException.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            // Extract the Place descriptions from the results
            resultList = new ArrayList<PlacesQueryResult>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
            	PlacesQueryResult res = new PlacesQueryResult(predsJsonArray.getJSONObject(i).getString("description") , predsJsonArray.getJSONObject(i).getString("reference"));
            	resultList.add(res);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }
    
    public static ArrayList<LatLng> getPositionForQueryResult(PlacesQueryResult result, String api_key, Context context) {
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			StringBuilder sb = new StringBuilder(
					PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getPlacesApiBase() + TYPE_DETAILS + OUT_JSON);

			sb.append("?sensor=false&reference="
					+ URLEncoder.encode(result.getReference(), "utf8"));
			sb.append("&key=" + api_key);

			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Error processing Places API URL", e);
			// Any URL, network or JSON failure yields null, never an empty list.
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			Log.e("Test", jsonObj.toString(3));
			JSONObject resultObject = jsonObj.getJSONObject("result");
			JSONObject geometryObject = resultObject.getJSONObject("geometry");
			ArrayList<LatLng> resultList = new ArrayList<LatLng>();
			// The list order is fixed: with a viewport, index 0 is northeast and index 1 is
			// southwest. Otherwise there is a single point. Callers tell the two cases apart by
			// the list size.
			if (geometryObject.has("viewport")) {
				JSONObject viewPortObject = geometryObject
						.getJSONObject("viewport");
				JSONObject southwestObject = viewPortObject
						.getJSONObject("southwest");
				LatLng swLatLng = new LatLng(
						southwestObject.getDouble("lat"),
						southwestObject.getDouble("lng"));
				JSONObject northeastObject = viewPortObject
						.getJSONObject("northeast");
				LatLng neLatLng = new LatLng(
						northeastObject.getDouble("lat"),
						northeastObject.getDouble("lng"));
				resultList.add(neLatLng);
				resultList.add(swLatLng);
				return resultList;
			} else {
				JSONObject locationObject = geometryObject
						.getJSONObject("location");
				LatLng latLng = new LatLng(locationObject.getDouble("lat"),
						locationObject.getDouble("lng"));
				resultList.add(latLng);
				return resultList;
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		}
		return null;
    }
    
    public static boolean isMinAndroidVersion(int version){
        return Build.VERSION.SDK_INT >= version;
    }
    
    public static Bitmap drawTextToBitmap(Context gContext,
	        String textColor, String innerColor, String outerColor,
            int dpSize, String gText) {
    	// Color.parseColor throws IllegalArgumentException for strings it cannot parse, for
    	// example "#RRGGBB" or "#AARRGGBB" written incorrectly.
    	return drawTextToBitmap(gContext,Color.parseColor(textColor), Color.parseColor(innerColor), Color.parseColor(outerColor), dpSize, gText);
	}
    
    /**
     * Draws a Toast like text in a Bitmap
     * @param gContext Context
     * @param gResId Image to use as a background (ex.: R.drawable.background)
     * @param textColor Color of the text
     * @param gText Text to put in the Bitmap
     * @return The Bitmap containig the text
     */
    public static Bitmap drawTextToBitmap(Context gContext,
    		 int gResId, int textColor, String gText) {
    	  Resources resources = gContext.getResources();
    	  float scale = resources.getDisplayMetrics().density;
    	  Bitmap bitmap = 
    	    BitmapFactory.decodeResource(resources, gResId);

    	  // getConfig can return null for some decoded formats, which is why ARGB_8888 is used as
    	  // a fallback.
    	  Bitmap.Config bitmapConfig =
    	      bitmap.getConfig();
    	  // set default bitmap config if none
    	  if(bitmapConfig == null) {
    	    bitmapConfig = Bitmap.Config.ARGB_8888;
    	  }
    	  // resource bitmaps are imutable, 
    	  // so we need to convert it to mutable one
    	  bitmap = bitmap.copy(bitmapConfig, true);

    	  Canvas canvas = new Canvas(bitmap);
    	  // new antialised Paint
    	  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	  paint.setColor(textColor);
    	  // text size in pixels
    	  paint.setTextSize((int) (14 * scale));
    	  // text shadow
    	  paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

    	  // draw text to the Canvas center
    	  Rect bounds = new Rect();
    	  paint.getTextBounds(gText, 0, gText.length(), bounds);
    	  int x = (bitmap.getWidth() - bounds.width())/2;
    	  // The y value is the baseline, so adding the text height before halving puts the text
    	  // around the vertical center.
    	  int y = (bitmap.getHeight() + bounds.height())/2;

    	  canvas.drawText(gText, x, y, paint);

    	  return bitmap;
    	} 
    
    /**
     * Draws a Toast like text in a Bitmap
     * @param gContext Context
     * @param textColor Color of the text
     * @param innerColor Color of the inner ring
     * @param outerColor Color of the outer ring
     * @param dpSize Size of the Bitmap in dp
     * @param gText Text to put in the Bitmap
     * @return The Bitmap containig the text
     */
    public static Bitmap drawTextToBitmap(Context gContext, int textColor, int innerColor, int outerColor,
            int dpSize, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        // dp is converted to pixels with the screen density. For example, 40 dp at density 1.5
        // gives a 60x60 px bitmap.
        int pxSize = (int) (dpSize * scale);

        Bitmap bitmap = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(bitmap);

        Paint outerCircle = new Paint();// Creates a Paint
        outerCircle.setColor(outerColor);

        // Draws a Circle (Center X, Y, Radius, Paint)
        canvas.drawCircle((pxSize / 2), (pxSize / 2), (pxSize / 2), outerCircle);

        Paint innerCircle = new Paint();// Creates a Paint
        innerCircle.setColor(innerColor);

        // The inner circle's radius is a third of the size, so a ring of width pxSize / 6 of the
        // outer color stays visible. With 60 px that is radius 20 inside radius 30.
        canvas.drawCircle((pxSize / 2), (pxSize / 2), (pxSize / 3), innerCircle);


        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        // text size in pixels
        paint.setTextSize((int) (14 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // drawText places the baseline at y, so adding the text height before halving centers the
        // glyphs vertically. The text is drawn last so that it sits above both circles.
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }
    
    /**
     * Creates a LatLng for the MapElement, if it has a valid Position (!=null);
     * @param e MapElement
     * @return LatLng or null if the element has not a valid position
     */
    public static LatLng getLatLngForMapElement(MapElement e){
    	LatLng ll = null;
		try{
			// A null element or a null position throws NullPointerException, which is caught here
			// so that null is returned.
			ll = new LatLng(e.getPosition().getLatitude(), e.getPosition().getLongitude());
		} catch(NullPointerException ex){
			
		}
    	return ll;
    }

    /**
     * Shows a little notification at the bottom of the screen to inform the user of an occurring
     * error.
     *
     * @param context The current context.
     * @param message The message to be displayed in the toast.
     * @param showLong <code>true</code> if the toast shall be shown for a longer period, else
     *            <code>false</code>.
     */
    public static void showError(Context context, String message, boolean showLong) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View errorLayout = inflater.inflate(R.layout.error_toast,
                null);

        TextView msgTextView = (TextView) errorLayout.findViewById(R.id.error_toast_textViewMessage);
        msgTextView.setText(message);

        int duration = Toast.LENGTH_SHORT;
        if (showLong) {
            duration = Toast.LENGTH_LONG;
        }

        // The toast is created with the plain message and then given the inflated layout as its
        // view. The text shown is the one set on that layout's TextView.
        @SuppressWarnings("ResourceType")
        Toast customizedToast = Toast.makeText(context,
                message,
                duration);
        customizedToast.setView(errorLayout);
        customizedToast.show();
    }
    
    /**
     * Shows a little notification at the bottom of the screen to inform the user of an occurring
     * error.
     *
     * @param context The current context.
     * @param response The RestResponse.
     * @param showLong <code>true</code> if the toast shall be shown for a longer period, else
     *            <code>false</code>.
     */
    
    public static void showError(Context context, RestResponse response, boolean showLong) {
    	int messageResId = getMessageResIdForRestResponse(context, response);
        String successMessage;
        // Only the generic message has a {0} placeholder. It receives the server message and the
        // code so that unknown errors can still be identified.
        if(messageResId == R.string.error_message_unexpected_error){
	           successMessage = MessageFormat.format(context.getString(messageResId), response.getMessage()+" "+response.getSuccessCode());
	     
	   } else successMessage = context.getString(messageResId);
        showError(context, successMessage, showLong);
    }
    
    /**
     * Checks if the device has an active Internetconnection 
     * @param context needed to access the systems ConnectivityManager
     * @return true if the device has an active Connection
     */
    public static boolean isOnline(Context context){
    	ConnectivityManager cm =
    	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	    // A network that is still connecting already counts as online. A null NetworkInfo
    	    // means there is no active network.
    	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    	        return true;
    	    }
    	    return false;
    }
      
    /**
     * Returns the Id of a String resource (valid in the client application's
     * package) for a given REST connector success code.
     * 
     * @param context the context to request the string.
     * @param successcode the success code to be translated to a message id.
     * @return the String resource id to a success code.
     */
    public static int getMessageResIdForSuccesscode(Context context, int successcode) {
        int returnValue = -1;

        switch (successcode) {
            case -10205014: //ItemIsNotOnLocationAtTimespan
                returnValue = R.string.error_message_item_is_not_on_location_at_timespan;
                break;
            case -10205012:
                returnValue = R.string.error_message_no_item_found;
                break;
            case -10205105:
                returnValue = R.string.error_message_check_results_not_ok;
                break;
            case -10205053:
                returnValue = R.string.error_message_callcenter_comment_missing;
                break;
            
            case -10205033:
                returnValue = R.string.error_message_reservation_revoke_failed;
                break;
                
            case -10205106:
                returnValue = R.string.error_message_missing_destination;
                break;
                
            case -10205104:
                returnValue = R.string.error_message_change_insurance_when_began;
                break;
                
            case -12002009:
                returnValue = R.string.error_message_ReservationPaymentGeneralUserFault;
                break;
                
            case -12002010:
                returnValue = R.string.error_message_ReservationPaymentGeneralTechnicalFault;
                break;
                
            case -12002011:
                returnValue = R.string.error_message_ReservationPaymentUserFaultAuthorizationDeclined;
                break;
                
            case -12002012:
                returnValue = R.string.error_message_ReservationPaymentUserFaultCardExpired;
                break;
                
            case -12002013:
                returnValue = R.string.error_message_ReservationPaymentUserFaultRestrictedCard;
                break;
                
            case -12002014:
                returnValue = R.string.error_message_ReservationPaymentUserFaultAmountNoLongerAvailable;
                break;
                
            case -10205032:
                returnValue = R.string.error_message_end_time_before_start;
                break;
            case -10300100: 
                returnValue = R.string.error_message_no_device_found_or_item_inactive;
                break;
                
            case GsonRequest.SUCCESS_CODE_NO_ANSWER:
                // This code is split by connectivity: with a connection the service is reported as
                // down, otherwise the device is reported as offline.
                returnValue = isOnline(context) ? R.string.error_message_service_down : R.string.error_message_not_connected;
                break;
            case GsonRequest.SUCCESSCODE_LOGIN_FAILED:
                returnValue = R.string.error_message_login_failed;
                break;

            // Every unlisted code falls back to the generic message. Because of this default, the
            // initial -1 is never returned.
            default:
                returnValue = R.string.error_message_unexpected_error;
                break;
        }

        return returnValue;
    }

    /**
     * Returns the Id of a String resource (valid in the client application's
     * package) for a given REST connector response.
     * 
     * @param context the context to request the string.
     * @param response the response to extract the message id from.
     * @return the String resource id to a response.
     */
    public static int getMessageResIdForRestResponse(Context context, RestResponse response) {
        return getMessageResIdForSuccesscode(context, response.getSuccessCode());
    }
    
    /**
     * Returns a formatted string represent the raw amount.
     * @param amount the amount of money to be formatted.
     * @param currencySymbol the currencysymbol of the amount.
     * @return the formatted string represent the raw amount.
     */
    public static String formatMoneyAmount(double amount, String currencySymbol){
    	// The currency format follows the default locale for grouping, decimals and symbol
    	// position. Only the symbol text is replaced.
    	NumberFormat df = NumberFormat.getCurrencyInstance();
    	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    	dfs.setCurrencySymbol(currencySymbol);
    	((DecimalFormat)df).setDecimalFormatSymbols(dfs);
    	return df.format(amount);
    }
    
    /**
     * Validates a GPSPosition.
     * @param p the GPSPosition-object to be validated.
     * @return If this a valid position so true, else false.
     */
    public static boolean isGPSPositionValid(GPSPosition p){
        // A latitude or longitude of exactly 0 counts as an unset position, just like a null
        // object.
        return p != null && p.getLongitude() != 0 && p.getLatitude() != 0;
    }
    
    /**
     * Formats a distance.
     * @param start the source position.
     * @param end the destination position.
     * @param context the context be requested to get the configuration for using miles or km.
     * @return the formatted distance.
     */
    public static final String formatDistance(Location start, Location end, Context context) {
        double dist = start.distanceTo(end);
        String distance;
        // distanceTo returns meters.
        if (!PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getUseKM()) {
            dist = dist * MILES_KONSTANT;
        }
        // Values below 1000 are shown as a whole number with the fraction truncated, so 999.7
        // shows as 999.
        if (dist < 1000.0) {
            if(PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getUseKM()){
            distance = (int) dist + " " + context.getString(R.string.meters);
            }
            else{
                // dist is in thousandths of a mile here; a mile has 1760 yards.
                distance = (int) (dist * 1.76) + " " + context.getString(R.string.yards);
            }
        } else {
            // At most one fraction digit, with the locale's separator. For example, 1234 m gives
            // "1.2" kilometers in km mode.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(1);
            if( PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getUseKM()){
            distance = nf.format(dist / 1000.0) + " " + context.getString(R.string.kilometer);
        } else{
            distance = nf.format(dist/1000.0)+" "+context.getString(R.string.miles);
        }
            }

        return distance;
    }
    
    /**
     * Formats a distance.
     * @param milage the distance in kilometers.
     * @param context the context be requested to get the configuration for using miles or km.
     * @return the formatted distance.
     */
    public static final String formatMilage(double milage, Context context){
        String distance;
        if(PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getUseKM()){
            // Kilometers are printed as the raw double without locale formatting, so 12 shows as
            // "12.0".
            distance = milage + " " + context.getString(R.string.kilometer);
        } else{
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(1);
            // For example, 100 km * 0.621371192 = 62.137..., which is printed as "62.1".
            distance = nf.format(milage*MILES_KONSTANT) + " " + context.getString(R.string.miles);
        }
        return distance;
    }
}
