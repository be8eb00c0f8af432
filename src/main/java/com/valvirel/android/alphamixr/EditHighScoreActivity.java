/*
 * Screen for entering or editing the name on a high score. The HighScore arrives serialized in an
 * intent extra, together with a flag that tells add mode from edit mode. Saving writes the score
 * locally, remembers the name and the checkbox choices for next time, and can queue the score for
 * global submission. In add mode, both save and cancel delete the partial game save and open the
 * high score list.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirel.android.kage.util.AppConfig;

public class EditHighScoreActivity extends Activity {

	private static final String EXTRA_SCORE = "score";
	private static final String EXTRA_IS_ADD = "isAdd";
	
	private boolean isAdd;
	private HighScore highScore;
	
	private EditText nameEditText;
	private CheckBox submitToGlobal;
	private CheckBox submitLocation;
	
	/**
	 * The two starters differ only in the isAdd flag; the flag changes the title and what end()
	 * does.
	 */
	static void startActivityForAdd(Context context, HighScore highScore) {
        Intent intent = new Intent(context, EditHighScoreActivity.class);
        
        intent.putExtra(EXTRA_SCORE, highScore.serialize());
        intent.putExtra(EXTRA_IS_ADD, true);
        
        context.startActivity(intent);
	}
	
	static void startActivityForEdit(Context context, HighScore highScore) {
        Intent intent = new Intent(context, EditHighScoreActivity.class);
        
        intent.putExtra(EXTRA_SCORE, highScore.serialize());
        intent.putExtra(EXTRA_IS_ADD, false);
        
        context.startActivity(intent);
	}
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.high_score_name_input);
        
        Intent intent = getIntent();
        // A missing flag means edit mode.
        isAdd = intent.getBooleanExtra(EXTRA_IS_ADD, false);

        String serializedHighScore = intent.getStringExtra(EXTRA_SCORE);
        highScore = HighScore.deserialize(serializedHighScore);

        if(!isAdd) {
        	((TextView)findViewById(R.id.high_score_edit_title))
        		.setText(R.string.high_score_name_edit_title);
        }
        
		nameEditText = (EditText)findViewById(R.id.high_score_name_edit_view);
		nameEditText.setText(highScore.getName());
		
		boolean isFull = !AppConfig.getInstance().isLiteVersion();
		// Untimed scores and lite builds can't be submitted, so both checkboxes are hidden and
		// forced unchecked. In lite builds, a notice is shown in their place.
		boolean canSubmit = highScore.getMode() != HighScore.MODE_UNTIMED && isFull;
		
		findViewById(R.id.high_score_trial_submit_to_global).setVisibility(isFull ? View.GONE : View.VISIBLE);
		
		submitToGlobal = (CheckBox)findViewById(R.id.high_score_submit_to_global);
		submitToGlobal.setVisibility(canSubmit ? View.VISIBLE : View.GONE);
		// When submission is allowed, the checkboxes default to the choices that were saved last
		// time.
		submitToGlobal.setChecked(canSubmit && Utils.getLastHighScoreSubmitToGlobalFlag(this));
		
		submitLocation = (CheckBox)findViewById(R.id.high_score_submit_current_location);
		submitLocation.setVisibility(canSubmit ? View.VISIBLE : View.GONE);
		submitLocation.setChecked(canSubmit && Utils.getLastHighScoreSubmitLocationFlag(this));

        Utils.configureView(findViewById(R.id.edit_high_score_view));
    }

    @Override
    protected void onResume() {
        Log.d("EditHighScoreActivity", "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onSave(View v) {
    	String name = nameEditText.getText().toString();
    	highScore.setName(name);
    	
    	boolean submitCurrentLocation = submitLocation.isChecked();
    	
    	// A latitude of exactly 0 is treated as having no location yet, so an existing location is
    	// kept and only a zero one is filled in from the last known fix. If no fix is available,
    	// the score keeps 0,0. Unchecking the box clears both coordinates to 0.
    	if(submitCurrentLocation) {
    		if(highScore.getLatitude() == 0) {
    			Location loc = Utils.getLastKnownLocation(this);
    			
    			if(loc != null) {
    				highScore.setLatitude(loc.getLatitude());
    				highScore.setLongitude(loc.getLongitude());
    			}
    		}
    	}
		else {
			highScore.setLatitude(0);
			highScore.setLongitude(0);
		}
    	
    	// The score is saved locally whatever the submit choices are.
    	LocalHighScoreAccessor.saveHighScore(this, highScore);
    	
    	Utils.setLastHighScoreSettings(this, 
    			name, 
    			submitToGlobal.isChecked(),
    			submitCurrentLocation);
    	
    	// The lite check repeats the rule from onCreate, where the box is already hidden and
    	// unchecked in lite builds.
    	if(submitToGlobal.isChecked() && !AppConfig.getInstance().isLiteVersion()) {
    		GlobalHighScoreAccessor.queueScoreForSubmission(this, highScore);
    	}

    	// Runs on every save, even when nothing was queued, so scores queued earlier are retried
    	// too.
    	GlobalHighScoreAccessor.submitPendingScoresInBackground(this);

    	end();
    }

    public void onCancel(View v) {
    	end();
    }

    /**
     * In add mode, cancel also deletes the partial game save without saving the score. In edit
     * mode, the screen just closes and returns to the previous screen.
     */
    private void end() {
    	if(isAdd) {
			// delete partial game save
			Game.deleteSave(this);
			// and show high scores
			HighScoresActivity.startActivity(this);
    	}

		// and close
    	finish();
    }
}
