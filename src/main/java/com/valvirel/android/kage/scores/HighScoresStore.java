/*
 * Turns high scores, loaded from local storage or fetched asynchronously from the global service,
 * into a JSON object holding a "scores" array, and renders that object either as an HTML table or
 * as a map overlay of markers. Both renderers sort the rows by the sort columns of the
 * HighScoresContext from AppConfig, then overwrite each row's rank with its sorted position. A
 * column's type decides both its display text and the value it is compared by. Date and time text
 * uses formats taken from the Context given at construction.
 */
package com.valvirel.android.kage.scores;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.valvirel.android.alphamixr.GlobalHighScoreAccessor;
import com.valvirel.android.alphamixr.HighScore;
import com.valvirel.android.alphamixr.LocalHighScoreAccessor;
import com.valvirel.android.kage.scores.HighScoresContext.Column;
import com.valvirel.android.kage.scores.HighScoresContext.ColumnType;
import com.valvirel.android.kage.scores.HighScoresContext.SortColumn;
import com.valvirel.android.kage.util.AppConfig;
import com.valvirel.android.kage.util.JSONArrayWrapper;
import com.valvirel.android.kage.util.JSONObjectWrapper;
import com.valvirel.android.kage.util.StringEscapeUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoresStore {

	public static interface OnCompletionListener {
		void onScoresReceived(JSONObjectWrapper scoreObject);
		void onScoresNotReceived();
	}
	
	private static final JSONObjectWrapper EMPTY_SCORES;
	
	private static final String KEY_SCORES = "scores";

	public static final String KEY_RANK = "rank";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_GLOBAL_SCORE = "ghsScore";
	public static final String KEY_MODE = "mode";
	public static final String KEY_ROUNDS = "rounds";
	public static final String KEY_TIME_PLAYED = "timePlayed";
	public static final String KEY_POST_TIMESTAMP = "postTimestamp";
	public static final String KEY_GEO_LATITUDE = "geoLatitude";
	public static final String KEY_GEO_LONGITUDE = "geoLongitude";
	public static final String KEY_GLOBAL_HIGH_SCORE_POST_STATUS = "ghsPostStatus";
	public static final String GHS_POST_STATUS_POSTED = "Y"; 
	public static final String GHS_POST_STATUS_NOT_POSTED = "N";

	public static final int MAX_LOCAL_SCORES = 50;

	/**
	 * Fixed columns that generateMapOverlay uses to format marker text, independent of the columns
	 * configured in the context.
	 */
	public static final Column COLUMN_USER_NAME = new Column(KEY_USER_NAME, "userName", ColumnType.String);
	public static final Column COLUMN_RANK = new Column(KEY_RANK, "rank", ColumnType.Number);
	public static final Column COLUMN_POST_TIMESTAMP = new Column(KEY_POST_TIMESTAMP, "postTimestamp", ColumnType.DateTime);
	public static final Column COLUMN_GLOBAL_SCORE = new Column(KEY_GLOBAL_SCORE, "ghsScore", ColumnType.Number);
	
	private static final String EMPTY_SCORES_JSON =
		"{ " + 
			KEY_SCORES +
			": [ ] }";

	/**
	 * Groups thousands with no fraction digits in the default locale's symbols, e.g. 1234567 gives
	 * "1,234,567".
	 */
	private static final DecimalFormat ZERO_SCALE_FORMAT = new DecimalFormat("#,##0");
	
	
	/**
	 * Emitted before the context's CSS, so context rules of equal specificity override these
	 * defaults.
	 */
	private static final String DEFAULT_CSS = 
		"" +
			"body { \n" +
			"    color: white;\n" +
			"    font-family: sans-serif;\n" +
			"}\n" +
			"th { \n" +
			"    border-bottom: solid; \n" +
			"    white-space: nowrap; \n" +
			"    padding-right: .5em; \n" +
			"    padding-left: .5em; \n" +
			"}\n" +
			"td { \n" +
			"    white-space: nowrap; \n" +
			"    padding-right: .5em; \n" +
			"    padding-left: .5em; \n" +
			"}\n" +
			"td.number { text-align: right; }\n" +
			"tr.even_row { background-color: #c0c0c0; }";
	
	static {
		// A parse failure is rethrown unchecked, so class loading fails instead of leaving the
		// final field unassigned.
		try {
			EMPTY_SCORES = new JSONObjectWrapper(new JSONObject(EMPTY_SCORES_JSON));
		} catch (JSONException e) {
			throw new RuntimeException("Couldn't parse empty scores JSON");
		}
	}
	
	public HighScoresStore(Context context) {
		this.context = context;
		// Both formats follow the device's locale and user date and time settings.
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}
	
	/**
	 * Read from the AppConfig singleton on every call rather than cached, including once per
	 * comparison in SortComparator.
	 */
	public HighScoresContext getHighScoresContext() {
		return AppConfig.getInstance().getHighScoresContext();
	}
	
	private Context context;
	
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	
	/**
	 * Collections.sort is stable, so rows equal on every sort column keep their array order.
	 */
	private List<JSONObjectWrapper> sortHighScores(JSONObjectWrapper scoreObject) {
		List<JSONObjectWrapper> scores = getScoresAsList(scoreObject);
		Collections.sort(scores, new SortComparator());
		return scores;
	}
	
	private List<JSONObjectWrapper> getScoresAsList(JSONObjectWrapper scoreObject) {
		JSONArrayWrapper scoresArray = scoreObject.getJSONArrayWrapper(KEY_SCORES);
		return scoresArray.asListOfJSONObjectWrappers();
	}
	
	public String generateHtml(JSONObjectWrapper scoreObject) {
		HighScoresContext context = getHighScoresContext();
		StringBuilder builder = new StringBuilder();
		builder.append("<html><style>");
		builder.append(DEFAULT_CSS);
		builder.append(context.getCss());
		builder.append("</style><body><table>");
		builder.append("<tr>");
		List<Column> columns = context.getColumns();
		for (Column column : columns) {
			builder.append("<th class='");
			builder.append(getColumnCssClass(column));
			builder.append("'>");
			builder.append(column.getDisplayName());
			builder.append("</th>");
		}
		builder.append("</tr>");
		List<JSONObjectWrapper> scores = sortHighScores(scoreObject);
		rankScores(scores);
		for (int i=0, iMax=scores.size(); i < iMax; ++i) {
			JSONObjectWrapper score = scores.get(i);
			builder.append("<tr class='");
			// Index 0 is the first visible row, so it gets " odd_row"; DEFAULT_CSS shades only
			// even_row, i.e. the second, fourth and later rows.
			builder.append(((i & 1) == 0) ? " odd_row" : " even_row");
			builder.append("'>");
			for (Column column : columns) {
				String value = getColumnDisplayValue(score, column);
				value = StringEscapeUtils.escapeHtml(value);
				builder.append("<td class='");
				builder.append(getColumnCssClass(column));
				builder.append("'>");
				builder.append(value);
				builder.append("</td>");
			}
			builder.append("</tr>");
		}
		builder.append("</table></body></html>");
		return builder.toString();
	}

	/**
	 * Must run after sorting: ranks are 1-based sorted positions and replace those set in
	 * mapScoresToJson, so tied rows still get distinct ranks (e.g. the third sorted row gets 3).
	 */
	private void rankScores(List<JSONObjectWrapper> scores) {
		for (int i=0, iMax = scores.size(); i < iMax; ++i) {
			JSONObjectWrapper score = scores.get(i);
			score.put(KEY_RANK, i + 1);
		}
		
	}
	
	/**
	 * Missing fields fall back to "" or 0; a date-type value of 0 yields an empty string instead
	 * of the epoch, and DateTime joins date and time with one space.
	 */
	private String getColumnDisplayValue(JSONObjectWrapper score, Column column) {
		String value = "";
		String name = column.getJsonName();
		ColumnType type = column.getType();
		if (type == ColumnType.String) {
			value = score.getString(name, "");
		} else if (type == ColumnType.Number) {
			value = ZERO_SCALE_FORMAT.format(score.getLong(name, 0));
		} else if ((type == ColumnType.Date) || (type == ColumnType.Time) || (type == ColumnType.DateTime)) {
			long longValue = score.getLong(name, 0);
			if (longValue != 0) {
				Date date = new Date(longValue);
				if ((type == ColumnType.Date) || (type == ColumnType.DateTime)) {
					value += dateFormat.format(date);
				}
				if (type == ColumnType.DateTime) {
					value += ' ';
				}
				if ((type == ColumnType.Time) || (type == ColumnType.DateTime)) {
					value += timeFormat.format(date);
				}
			}
		} else if (type == ColumnType.ElapsedTime) {
			// Milliseconds become h:mm:ss with unpadded, unbounded hours; e.g. 3723000 ms gives
			// 3723 s, hours 1, minutes 62 - 60 = 2, seconds 3, shown as "1:02:03". Sub-second
			// parts are truncated.
			int seconds = (int) (score.getLong(name, 0) / 1000);
			int hours = seconds / 3600;
			int minutes = (seconds / 60) - (hours * 60);
			seconds = seconds % 60;
			value = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return value;
	}
	
	/**
	 * Yields "column_<jsonName>", plus " number" for Number and ElapsedTime so the td.number rule
	 * right-aligns them, e.g. "column_ghsScore number".
	 */
	private String getColumnCssClass(Column column) {
		String className = "column_" + column.getJsonName();
		ColumnType type = column.getType();
		if ((type == ColumnType.Number) || (type == ColumnType.ElapsedTime)) {
			className += " number";
		}
		return className;
	}
	
	/**
	 * "daily" maps to the daily type, "weekly" to the weekly one, and any other value, null
	 * included, to all time.
	 */
	public void getGlobalHighScores(String typeParamValue, final OnCompletionListener listener) {
		// Final so the Runnable passed to listScores reads the results from this same context once
		// retrieval finishes.
		final GlobalHighScoreAccessor.Context ghsContext = new GlobalHighScoreAccessor.Context();
		int type = GlobalHighScoreAccessor.GLOBAL_TYPE_ALL_TIME;
		if ("daily".equals(typeParamValue)) {
			type = GlobalHighScoreAccessor.GLOBAL_TYPE_DAILY;
		} else if ("weekly".equals(typeParamValue)) {
			type = GlobalHighScoreAccessor.GLOBAL_TYPE_WEEKLY;
		}
		ghsContext.setGlobalType(type);
		GlobalHighScoreAccessor.listScores(ghsContext, 
				new Runnable() {
					public void run() {
						processAfterGlobalHighScoresRetrieval(ghsContext, listener);
					}
				});
	}

	protected void processAfterGlobalHighScoresRetrieval(GlobalHighScoreAccessor.Context ghsContext, OnCompletionListener listener) {
		// Both the success flag and HTTP OK are required; anything else reports
		// onScoresNotReceived.
		if (ghsContext.isSuccessful() && (ghsContext.getStatusCode() == HttpStatus.SC_OK)) {
			List<HighScore> scores = ghsContext.getScores();
			JSONObjectWrapper scoreObject = mapScoresToJson(scores);
			listener.onScoresReceived(scoreObject);
		} else {
			listener.onScoresNotReceived();
		}
	}
	
	public JSONObjectWrapper getLocalHighScores() {
		List<HighScore> scores = LocalHighScoreAccessor.loadLocalHighScores(context);
		return mapScoresToJson(scores);
	}

	/**
	 * Ranks follow the order of the given list starting at 1; an empty list gives an object whose
	 * scores array is empty.
	 */
	private JSONObjectWrapper mapScoresToJson(List<HighScore> scores) {
		JSONObjectWrapper scoreObject = new JSONObjectWrapper(new JSONObject());
		JSONArray scoresArray = new JSONArray();
		scoreObject.put(KEY_SCORES, scoresArray);
		int ranking = 1;
		for (HighScore score : scores) {
			JSONObjectWrapper scoreJson = new JSONObjectWrapper(new JSONObject());
			scoresArray.put(scoreJson.getWrappedObject());
			scoreJson.put(KEY_RANK, ranking++);
			scoreJson.put(KEY_USER_NAME, score.getName());
			scoreJson.put(KEY_POST_TIMESTAMP, score.getGmtDate());
			scoreJson.put(KEY_GLOBAL_SCORE, score.getScore());
			scoreJson.put(KEY_GEO_LATITUDE, score.getLatitude());
			scoreJson.put(KEY_GEO_LONGITUDE, score.getLongitude());
			scoreJson.put(KEY_ROUNDS, score.getRounds());
			// Seconds are scaled to milliseconds as a long, matching the millisecond input that
			// ElapsedTime formatting expects and avoiding int overflow.
			scoreJson.put(KEY_TIME_PLAYED, score.getAccumulatedPlayTimeInSeconds() * 1000L);
			// Only the untimed mode maps to "Untimed"; every other mode character maps to "Timed".
			scoreJson.put(KEY_MODE, (score.getMode() == HighScore.MODE_UNTIMED) ? "Untimed" : "Timed");
		}
		return scoreObject;
	}

	/**
	 * Scores at exactly latitude 0 and longitude 0 are treated as having no location and get no
	 * marker; the default marker applies to every item not given its own.
	 */
	public Overlay generateMapOverlay(JSONObjectWrapper scoreObject) {
		HighScoresContext hsContext = getHighScoresContext(); 
		List<JSONObjectWrapper> scoreList = sortHighScores(scoreObject);
		rankScores(scoreList);
		List<OverlayItem> overlayItems = new ArrayList<OverlayItem>(scoreList.size());
		for (JSONObjectWrapper score : scoreList) {
			double latitude = score.getDouble(KEY_GEO_LATITUDE, 0D);
			double longitude = score.getDouble(KEY_GEO_LONGITUDE, 0D);
			if ((latitude != 0D) || (longitude != 0D)) {
				// GeoPoint takes integer microdegrees; e.g. latitude -33.8688 becomes -33868800,
				// and the cast truncates toward zero.
				GeoPoint point = new GeoPoint((int)(1.0E6*latitude), (int)(1.0E6*longitude));
				String userName = getColumnDisplayValue(score, COLUMN_USER_NAME);
				String rank = getColumnDisplayValue(score, COLUMN_RANK);
				String postTimestamp = getColumnDisplayValue(score, COLUMN_POST_TIMESTAMP);
				String highScore = getColumnDisplayValue(score, COLUMN_GLOBAL_SCORE);
				OverlayItem item = new OverlayItem(point, rank + ". " + userName,
						highScore + " - " + postTimestamp);
				// The rank text comes from ZERO_SCALE_FORMAT after rankScores, so only the first
				// sorted row reads "1" and gets the top-score marker.
				if (rank.equals("1")) {
					item.setMarker(ScoreMapOverlay.setBoundCenterBottom(context.getResources().getDrawable(
									hsContext.getTopScoreMapMarkerDrawableId())));
				}
				overlayItems.add(item);
			}
		}

		Drawable defaultMarker = context.getResources().getDrawable(hsContext.getMapMarkerDrawableId());
		
		return new ScoreMapOverlay(context, defaultMarker,
				overlayItems);
	}
	
	/**
	 * Numbers compare as Double and date types as Long; ElapsedTime or any other type throws, so
	 * such a column cannot be used as a sort column.
	 */
	private static Comparable getColumnValue(JSONObjectWrapper scoreObject, Column column) {
		Comparable value;
		ColumnType type = column.getType();
		String name = column.getJsonName();
		if (type == ColumnType.String) {
			value = scoreObject.getString(name, "");
		} else if (type == ColumnType.Number) {
			value = scoreObject.getDouble(name, 0D);
		} else if ((type == ColumnType.Date) || (type == ColumnType.Time) || (type == ColumnType.DateTime)) {
			value = scoreObject.getLong(name, 0);
		} else {
			throw new IllegalStateException("Unhandled column type: " + type.name());
		}
		return value;
	}
	
	private final class SortComparator implements Comparator<JSONObjectWrapper> {

		/**
		 * The first sort column whose values differ decides, negated when descending; e.g.
		 * descending ghsScore with 900 vs 1200 gives -1, negated to 1, so 1200 sorts first. A null
		 * context or equality on all columns returns 0.
		 */
		public int compare(JSONObjectWrapper object, JSONObjectWrapper object2) {
			HighScoresContext hsContext = getHighScoresContext();
			if (hsContext != null) {
				List<SortColumn> sortColumns = hsContext.getSortColumns();
				int result;
				Comparable value,value2;
				for (SortColumn sortColumn : sortColumns) {
					value = getColumnValue(object, sortColumn.getColumn());
					value2 = getColumnValue(object2, sortColumn.getColumn());
					result = value.compareTo(value2);
					if (result != 0) {
						if (! sortColumn.isAscending()) {
							result = -result;
						}
						return result;
					}
				}
			}
			return 0;
		}
	}
	
}
