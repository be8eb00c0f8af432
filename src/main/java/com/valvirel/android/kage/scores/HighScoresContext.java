package com.valvirel.android.kage.scores;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.JSONArrayWrapper;
import com.valvirel.android.kage.util.JSONObjectWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * These details can be customized per-app, depending on how you want your high scores to be placed, formatted, etc.
 */
public class HighScoresContext {
    /**
     * The column holding the high score.
     */
    private Column highScoreColumn;
    /**
     * The resource id for the layout to show for the high scores view.
     */
    private int contentViewId;
    /**
     * The resource id of the parent view for the ad view, -1 if not set.
     */
    private int adViewParentId = -1;
    /**
     * The columns of data to show.
     */
    private List<Column> columns = new ArrayList<Column>();
    /**
     * These columns will affect the sort order.
     */
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    /**
     * The resource id of the web view to use for showing the "CSS styled" table data.
     */
    private int webViewId;
    /**
     * The resource id of the map view to use for showing the local scores on a map.
     */
    private int mapViewId;
    /**
     * The api key to use for the maps.
     */
    private String mapsApiKey = "";
    /**
     * CSS used for styling the score table.
     */
    private String css;
    /**
     * Unique identifier of this device.
     */
    private String deviceUniqueId;
    /**
     * Define the resource id for the drawable to use as the "Google Map" marker.
     */
    private int mapMarkerDrawableId;
    /**
     * Define the resource id for the drawable to use as the "Google Map" marker that displays the top score.
     */
    private int topScoreMapMarkerDrawableId;
    /**
     * Whether or not to submit scores to global backend
     */
    private boolean submitToGlobalEnabled = true;

    /**
     * Initializes this context.
     */
    public HighScoresContext(int contentViewId, int webViewId, int mapViewId, String css, String deviceUniqueId) {
        // This constructor leaves the ad parent at -1, global submission on and both marker ids at
        // 0 until the setters are called.
        this.contentViewId = contentViewId;
        this.webViewId = webViewId;
        this.mapViewId = mapViewId;
        this.css = css;
        this.deviceUniqueId = deviceUniqueId;
    }

    /**
     * Initializes this context from a JSON object.
     *
     * @param json the JSON object to parse.
     */
    public HighScoresContext(JSONObjectWrapper json) {
        // Get the view ids from the strings
        contentViewId = AndroidUtils.getResourceInt(json.getString("contentViewId", null));
        // Resource ids are given by name in the JSON and resolved through
        // AndroidUtils.getResourceInt.
        webViewId = AndroidUtils.getResourceInt(json.getString("webViewId", null));
        mapViewId = AndroidUtils.getResourceInt(json.getString("mapViewId", null));
        adViewParentId = AndroidUtils.getResourceInt(json.getString("adViewParentId", null));

        // Get the map marker ids from the strings
        mapMarkerDrawableId = AndroidUtils.getResourceInt(json.getString("mapMarkerDrawableId", null));
        topScoreMapMarkerDrawableId = AndroidUtils.getResourceInt(json.getString("topScoreMapMarkerDrawableId", null));

        // Get the CSS and other params
        css = json.getString("css", "");
        // A missing key turns global submission off here, unlike the other constructor, which
        // keeps the field default of true.
        submitToGlobalEnabled = json.getBoolean("submitToGlobalEnabled", false);

        // Maps API is not required
        mapsApiKey = json.getString("mapsApiKey", "");

        // Get the columns
        JSONArrayWrapper columnsArray = json.getJSONArrayWrapper("columns");
        // Column order in the JSON array is the order kept in the list.
        for (JSONObjectWrapper column : columnsArray.asListOfJSONObjectWrappers()) {
            columns.add(new Column(column));
        }
        JSONArrayWrapper sortColumnsArray = json.getJSONArrayWrapper("sortColumns");
        for (JSONObjectWrapper sortColumnJson : sortColumnsArray.asListOfJSONObjectWrappers()) {
            // Sort columns come out of the JSON holding a placeholder column with only the
            // jsonName and a null type.
            SortColumn sortColumn = new SortColumn(sortColumnJson);
            sortColumns.add(sortColumn);
            // Link up the actual column objects in the sort columns
            for (Column column : columns) {
                // There is no break, so with duplicate JSON names the last matching column wins.
                // With no match the placeholder and its null type stay in place.
                if (sortColumn.getColumn().getJsonName().equals(column.getJsonName())) {
                    sortColumn.column = column;
                }
            }
        }
    }

    /**
     * Columns are appended, and duplicate JSON names are not rejected.
     */
    public HighScoresContext addColumn(String displayName, String jsonName, ColumnType type) {
        columns.add(new Column(displayName, jsonName, type));
        return this;
    }

    /**
     * Columns must be added before they are used in a sort column. Unlike the JSON path, an
     * unknown name throws here instead of leaving a placeholder.
     */
    public HighScoresContext addSortColumn(String jsonName, boolean ascending) {
        // Use the first column with the given JSON name
        Iterator<Column> iterator = columns.iterator();
        while (iterator.hasNext()) {
            Column column = iterator.next();
            if (column.getJsonName().equals(jsonName)) {
                sortColumns.add(new SortColumn(column, ascending));
                return this;
            }
        }
        throw new IllegalArgumentException(jsonName + " is not a valid column");
    }

    /**
     * Returns the live list, so changes made by callers change this context.
     */
    public List<Column> getColumns() {
        return columns;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public int getWebViewId() {
        return webViewId;
    }

    public int getMapViewId() {
        return mapViewId;
    }

    public String getMapsApiKey() {
        return mapsApiKey;
    }

    public int getMapMarkerDrawableId() {
        return mapMarkerDrawableId;
    }

    public HighScoresContext setMapMarkerDrawableId(int mapMarkerDrawableId) {
        this.mapMarkerDrawableId = mapMarkerDrawableId;
        return this;
    }

    public int getTopScoreMapMarkerDrawableId() {
        return topScoreMapMarkerDrawableId;
    }

    public HighScoresContext setTopScoreMapMarkerDrawableId(int topScoreMapMarker) {
        this.topScoreMapMarkerDrawableId = topScoreMapMarker;
        return this;
    }

    public int getContentViewId() {
        return contentViewId;
    }

    public int getAdViewParentId() {
        return adViewParentId;
    }

    public HighScoresContext setAdViewParentId(int adViewParentId) {
        this.adViewParentId = adViewParentId;
        return this;
    }

    public String getCss() {
        return css;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    /**
     * Neither constructor sets this, so it is null until setHighScoreColumn is called.
     */
    public Column getHighScoreColumn() {
        return highScoreColumn;
    }

    public HighScoresContext setHighScoreColumn(Column highScoreColumn) {
        this.highScoreColumn = highScoreColumn;
        return this;
    }

    public boolean isSubmitToGlobalEnabled() {
        return submitToGlobalEnabled;
    }

    public HighScoresContext setSubmitToGlobalEnabled(boolean submitToGlobalEnabled) {
        this.submitToGlobalEnabled = submitToGlobalEnabled;
        return this;
    }

    /**
     * Enum representing how to format the data in this column.
     */
    public enum ColumnType {
        String, Number, Date, Time, DateTime, ElapsedTime
    }

    /**
     * Simple column definition.
     */
    public static final class Column {
        private String displayName;
        private String jsonName;
        private ColumnType type;

        public Column(String displayName, String jsonName, ColumnType type) {
            this.displayName = displayName;
            this.jsonName = jsonName;
            this.type = type;
        }

        public Column(JSONObjectWrapper json) {
            this.displayName = json.getString("displayName", null);
            this.jsonName = json.getString("jsonName", null);
            String typeStr = json.getString("type", null);
            // valueOf needs an exact, case-sensitive constant name such as "ElapsedTime". An
            // unknown name throws IllegalArgumentException, and a missing type throws
            // NullPointerException.
            this.type = ColumnType.valueOf(typeStr);
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getJsonName() {
            return jsonName;
        }

        public ColumnType getType() {
            return type;
        }
    }

    /**
     * Simple sort order definition, using the JSON name of the column.
     */
    public static final class SortColumn {
        private Column column;
        private boolean ascending;

        public SortColumn(Column column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        public SortColumn(JSONObjectWrapper json) {
            // The "column" key holds a column's jsonName. The HighScoresContext JSON constructor
            // replaces this placeholder with the matching real column.
            this.column = new Column("", json.getString("column", ""), null);
            // Sorting is ascending unless the JSON says otherwise.
            this.ascending = json.getBoolean("ascending", true);
        }

        public Column getColumn() {
            return column;
        }

        public boolean isAscending() {
            return ascending;
        }
    }
}
