/*
 * Callback contract for letter changes, where each event pairs one Letter with whether its
 * selection or its position changed.
 */
package com.valvirel.android.alphamixr;

public interface LetterListener {
    void onLetterChange(LetterEvent letterEvent);

    final class LetterEvent {
        private LetterEventType eventType;
        private Letter letter;

        /**
         * Package-private, so only classes in this package can create events.
         */
        LetterEvent(LetterEventType eventType, Letter letter) {
            this.eventType = eventType;
            this.letter = letter;
        }

        public Letter getLetter() {
            return letter;
        }

        public LetterEventType getEventType() {
            return eventType;
        }
    }

    enum LetterEventType {
        // Letter was selected or unselected.
        SELECTED_STATE_CHANGED,
        // Letter position was changed.
        POSITION_CHANGED,
    }
}
