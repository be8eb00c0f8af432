/*
 * Extends the shared high-scores screen with a spinner that chooses between local scores and three
 * global lists, each shown as a list or on a map. Each spinner entry carries a label and a key,
 * which are passed to the base class's populateScoreView or populateMapView. The map and scores
 * buttons swap visibility so that only the one leading to the other view is shown. Creating the
 * screen also starts a background send of queued scores, and Back returns to the home screen.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valvirel.android.kage.scores.HighScoresContext;
import com.valvirel.android.kage.util.AppConfig;

/**
 * Display high scores
 */
public class HighScoresActivity extends com.valvirel.android.kage.scores.HighScoresActivity
{
    /**
     * Spinner entry. ArrayAdapter displays toString, so the label is what the user sees, and
     * scoresUrl is what goes to the base class.
     */
    private final static class TypeItem
    {
        private String label;
        private String scoresUrl;
        
        TypeItem(final String aLabel, final String aScoresUrl)
        {
            label = aLabel;
            scoresUrl = aScoresUrl;
        }
        
        String getScoresUrl()
        {
            return scoresUrl;
        }
        
        @Override
        public String toString()
        {
            return label;
        }
    }

    private TypeItem[] types;
    private boolean nagDialogAlreadyDisplayed = false;
    
    public static void startActivity(final Context context)
    {
        final Intent i = new Intent(context, HighScoresActivity.class);
        context.startActivity(i);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        final Resources res = getResources();

        // The order sets the spinner positions: local first, then all-time, daily and weekly. Only
        // the local entry uses the base class's LOCAL_SCORES_URL, and the other three pass plain
        // keys.
        types = new TypeItem[]
        {
                new TypeItem(res.getString(R.string.high_score_type_local), LOCAL_SCORES_URL),
                new TypeItem(res.getString(R.string.high_score_type_global_all_time), "alltime"),
                new TypeItem(res.getString(R.string.high_score_type_global_daily), "daily"),
                new TypeItem(res.getString(R.string.high_score_type_global_weekly), "weekly")
        };
        
        // Starts in list mode, with the scores button hidden and the map button shown.
        configureMapAndScoresButtons(false);
        
        final Spinner typeSpinner = (Spinner)findViewById(R.id.high_scores_type);
        final ArrayAdapter<TypeItem> adapter = new ArrayAdapter<TypeItem>(this,
                android.R.layout.simple_spinner_item,
                types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        
        typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
            {
                // Each new selection drops back to the list view for that type.
                configureMapAndScoresButtons(false);
                TypeItem typeItem = (TypeItem)parent.getItemAtPosition(position);
                populateScoreView(typeItem.getScoresUrl(), typeItem.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) 
            {
              // Do nothing.
            }
        });
        
        Utils.configureView(findViewById(R.id.high_scores_root_view));
        
        // Each time this screen is created, any queued scores are retried off the UI thread.
        GlobalHighScoreAccessor.submitPendingScoresInBackground(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected HighScoresContext getHighScoresContext()
    {
        // Supplies the base class with the app-wide scores configuration.
        return AppConfig.getInstance().getHighScoresContext();
    }

    /**
     * Back is consumed here and opens the home screen instead of only finishing. Other keys go to
     * the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean handled = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    	    goHome();
    	    handled = true;
    	}
    	else
    	{
    	    handled = super.onKeyUp(keyCode, event);
    	}
    	
    	return handled;
    }

    public void goHome(View v)
	{
	    goHome();
	}

    /**
     * Starts the home screen, then finishes, so going back from home does not land here.
     */
    private void goHome()
    {
        HomeActivity.startActivity(this);
        finish();
    }
    
    /**
     * Shows the map for the current spinner choice and switches the visible button to Scores so
     * the user can return.
     */
    public void showMap(View v)
    {
        configureMapAndScoresButtons(true);
        TypeItem typeItem = getSelectedType();
        populateMapView(typeItem.getScoresUrl(), typeItem.toString());
    }
    
    public void showScores(View v)
    {
        configureMapAndScoresButtons(false);
        TypeItem typeItem = getSelectedType();
        populateScoreView(typeItem.getScoresUrl(), typeItem.toString());
    }

    private TypeItem getSelectedType()
    {
        final Spinner typeSpinner = (Spinner)findViewById(R.id.high_scores_type);
        // Returns the entry at the selected position, which is one of the types array.
        return (TypeItem)typeSpinner.getSelectedItem();
    }
    
    /**
     * The flag names the button to show: true shows Scores and hides Map, and false does the
     * reverse. GONE takes no layout space, unlike INVISIBLE.
     */
    private void configureMapAndScoresButtons(boolean showScores)
    {
        final Button scoresButton = (Button)findViewById(R.id.high_scores_scores_button);
        final Button mapButton = (Button)findViewById(R.id.high_scores_map_button);
        scoresButton.setVisibility(showScores ? View.VISIBLE : View.GONE);
        mapButton.setVisibility(showScores ? View.GONE : View.VISIBLE);
    }
}
