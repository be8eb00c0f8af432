/*
 * Shows the results of a finished round or game: a title, the round and game scores, the round
 * number and every possible word of the round, coloured by whether the player matched it. Both
 * static starters build their Intent through createBaseIntent, which gives each word a
 * one-character '+' (matched) or '-' (unmatched) suffix. onCreate reads these extras back, and the
 * list binder and the click handler each drop that last character to recover the word. The
 * game-over starter also attaches a serialized HighScore, which onContinue passes to the
 * high-score editor before closing.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirel.android.alphamixr.wiktionary.WiktionaryLookupActivity;
import com.valvirel.android.imported.SimpleArrayAdapter;
import com.valvirel.android.kage.util.AppConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EndOfRoundActivity extends Activity {
	private static final String TAG = EndOfRoundActivity.class.getSimpleName();

	private static final String EXTRA_ROUND_SCORE = "roundScore";
	private static final String EXTRA_GAME_SCORE = "gameScore";
	private static final String EXTRA_ROUND_NUM = "roundNum";
	private static final String EXTRA_WORDS = "words";
	private static final String EXTRA_HIGH_SCORE = "highScore";
	private static final String EXTRA_TITLE = "title";

	private List<String> words;
	private HighScore highScore;
	
	static void startActivity(Context context, Game game, int resourceId) {
		Log.d(TAG, "startActivity()");
        Intent intent = createBaseIntent(context, game, resourceId);
        context.startActivity(intent);
	}

	/**
	 * @param context Context for creating Intent
	 * @param game Game instance 
	 * @param resourceId the title string resource id
	 * @return the Intent carrying the round results
	 */
	private static Intent createBaseIntent(Context context, Game game, int resourceId) {
		// The match state travels inside a plain string list, so a matched "cat" becomes "cat+".
		// The readers always remove exactly one character, so the suffix must stay one character
		// long.
		List<String> wordsFromGame = game.getPossibleWords();
        ArrayList<String> words = new ArrayList<String>(wordsFromGame.size());

        for (String word : wordsFromGame) {
        	words.add(word + (game.isMatched(word) ? "+" : "-"));
        }
        
        Intent intent = new Intent(context, EndOfRoundActivity.class);
        // This is a string resource id, not text; onCreate passes it straight to TextView.setText.
        intent.putExtra(EXTRA_TITLE, resourceId);
        intent.putExtra(EXTRA_ROUND_SCORE, game.getRoundScore());
        intent.putExtra(EXTRA_GAME_SCORE, game.getScore());
        intent.putExtra(EXTRA_ROUND_NUM, game.getRound());
        // add the words
        intent.putStringArrayListExtra(EXTRA_WORDS, words);
		return intent;
	}
	
	static void startActivityForGameOver(Context context, Game game, int resourceId) {
		Log.d(TAG, "startActivityForGameOver()");
        // only timed games in the full version can submit high scores
        boolean submittable = !AppConfig.getInstance().isLiteVersion() && !game.isUntimedMode();
        // Play time is stored in whole seconds by integer division, so 95,400 ms of accumulated
        // play becomes 95.
        HighScore highScore = new HighScore(System.currentTimeMillis(), 
                Utils.getLastHighScoreName(context), 
                game.getScore(),
                game.getRound(),
                (int) (game.getAccumulatedPlayTime() / 1000),
                Utils.getAppVersion(context),
                0,
                0,
                submittable,
                game.isUntimedMode() ? HighScore.MODE_UNTIMED : HighScore.MODE_TIMED);

        Intent intent = createBaseIntent(context, game, resourceId);
        // The high score crosses the Intent as a string, and HighScore.deserialize rebuilds it in
        // onCreate.
        intent.putExtra(EXTRA_HIGH_SCORE, highScore.serialize());
        context.startActivity(intent);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    ActivityHelper.setLandscapeIfNotGTV(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_round_view);
				
        int titleId = getIntent().getIntExtra(EXTRA_TITLE, -1);
		int roundScore = getIntent().getIntExtra(EXTRA_ROUND_SCORE, 0);
		int roundNum = getIntent().getIntExtra(EXTRA_ROUND_NUM, 0);
		int gameScore = getIntent().getIntExtra(EXTRA_GAME_SCORE, 0);
		// This pattern groups thousands and always shows at least one digit, so 12345 becomes
		// 12,345 and 0 becomes 0, using the default locale's separators.
		DecimalFormat decimalFormat = new DecimalFormat("#,##0");
		words = getIntent().getStringArrayListExtra(EXTRA_WORDS);
		// Falling back to an empty list lets the adapter and the click handler index words without
		// null checks.
		if (words == null) {
			words = Collections.emptyList();
		}
		
        String highScoreString = getIntent().getStringExtra(EXTRA_HIGH_SCORE);
        // Only the game-over path sends this extra. After a plain round highScore stays null, so
        // onContinue skips the editor.
        if (null != highScoreString) {
            highScore = HighScore.deserialize(highScoreString);
        }
		
		// set the content
		TextView titleTextView = (TextView) this.findViewById(R.id.end_round_title);
		titleTextView.setText(titleId);

		// The round score comes first, for example "1,200 / 8,450".
		String scoreString = decimalFormat.format(roundScore) + " / " + decimalFormat.format(gameScore);
        TextView scoreTextView = (TextView) this.findViewById(R.id.end_round_score);
        scoreTextView.setText(Utils.padForFont(scoreString));

        String roundString = String.valueOf(roundNum);
        TextView roundTextView = (TextView) this.findViewById(R.id.end_round_round);
        roundTextView.setText(Utils.padForFont(roundString));
        
	    SimpleArrayAdapter<String> listAdapter = new SimpleArrayAdapter<String>(this, R.layout.end_round_list_item) {
			@Override
			public void bindView(View view, String item, int position) {
			    // The suffix is read and then cut off, so "cat+" displays "cat" in white and
			    // "dog-" displays "dog" in black.
			    boolean matched = item.endsWith("+");
			    final String word = item.substring(0, item.length() - 1);
			    // set the text
				TextView textView = (TextView) view;
				textView.setText(Utils.padForFont(word));
				// set the color
				textView.setTextColor(matched ? 0xFFFFFFFF : 0xFF000000);
				Utils.configureView(view);
			}
	    };
	    // The adapter and onListItemClick index this same list, so a clicked position maps
	    // straight to its entry in words.
	    listAdapter.setSource(words);
	    AdapterView<SimpleArrayAdapter<String>> listView = (AdapterView) this.findViewById(android.R.id.list);
	    listView.setAdapter(listAdapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(parent, view, position, id);
			}	        
	    });
        
        View endRoundView = this.findViewById(R.id.end_round_view);
        Utils.configureView(endRoundView);		
	}
    
    @Override
    protected void onResume() {
    	Log.d(TAG, "onResume()");
    	super.onResume();
		// The hint appears on every resume, including a return from a definition lookup.
		Toast.makeText(this, R.string.end_round_select_for_defintion, Toast.LENGTH_LONG).show();
    }

	private void onListItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	    final String item = words.get(position);
	    // strip the + / - 
	    final String word = item.substring(0, item.length() - 1);
	    // The lookup is sent as a standard search Intent, with the bare word under
	    // SearchManager.QUERY.
	    final Intent intent = new Intent(this, WiktionaryLookupActivity.class);
	    intent.putExtra(SearchManager.QUERY, word);
	    intent.setAction(Intent.ACTION_SEARCH);
	    startActivity(intent);
	}

	/**
	 * The signature fits a layout onClick handler. The editor and ad screens are started before
	 * finish(), so when they close the user does not come back to this summary.
	 */
	public void onContinue(View view) {
	    // possibly show a high score dialog
        if (null != highScore) {
            EditHighScoreActivity.startActivityForAdd(this, highScore);
        }
		// show an ad if advertising is enabled
		if (AppConfig.getInstance().isAdvertisingEnabled()) {
			AdViewActivity.startActivity(this);
		}
		
	    this.finish();		
	}
}
