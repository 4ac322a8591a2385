package com.talvanix.data;

import java.util.Vector;

/**
 * offset marks a run of cards and locates the title. title stays null until it is read after all
 * sessions.
 */
public class Subtopic {
    public String title;          // Title of subtopic
    public Vector<Card> cards;    // Cards contained in subtopic
    public int offset;             // Offset of subtopic in data file - used when loading

    public Subtopic() {
        cards = new Vector<>();
    }

    public Subtopic(int o) {
        this();
        offset = o;
    }
}
