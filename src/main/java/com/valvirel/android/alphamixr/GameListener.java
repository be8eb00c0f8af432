/*
 * Defines the callback that Game uses to report word results, score changes, multiplier changes
 * and the end of a round. Each event carries either the checked word or a score increment, and the
 * other field keeps its default of null or 0.
 */
package com.valvirel.android.alphamixr;

public interface GameListener {

    final class GameEvent {

        private GameEventType eventType;
        private String word;
        private int scoreIncrement;

        /**
         * Package-private, so events can only be created inside this package; scoreIncrement stays
         * 0 for word events.
         */
        GameEvent(GameEventType eventType, String word) {
            this.eventType = eventType;
            this.word = word;
        }

        /**
         * Used for SCORE_CHANGED events, where the word stays null.
         */
        GameEvent(GameEventType eventType, int scoreIncrement) {
            this.eventType = eventType;
            this.scoreIncrement = scoreIncrement;
        }
        public String getWord() {
            return word;
        }

        public GameEventType getEventType() {
            return eventType;
        }

        public int getScoreIncrement() {
            return scoreIncrement;
        }
    }
    enum GameEventType {WORD_MATCHED, WORD_NOT_MATCHED, SCORE_CHANGED, COMPLETED_BEFORE_TIME_EXPIRED, WORD_ALREADY_FOUND, TIME_EXPIRED, BONUS_MULTIPLIER_CHANGED, PROCEED_TO_NEXT_ROUND, GAME_OVER}

    void onGameNotify(GameEvent event);
}
