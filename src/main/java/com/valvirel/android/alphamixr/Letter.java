package com.valvirel.android.alphamixr;

import java.io.Serializable;

/**
 * One letter of the round and the slot it stands in, in the bank or in the selected row. Letters
 * are compared by identity, so two equal chars are still two letters.
 */
public class Letter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final char letterChar;
    private int position;

    public Letter(char letterChar, int position) {
        this.letterChar = letterChar;
        this.position = position;
    }

    public char getLetterChar() {
        return letterChar;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
