package com.talvanix.data;

import java.util.Vector;

/**
 * offset marks a run of cards and locates the title. title stays null until the title pass at the
 * end of loadDataFile.
 */
public class Topic {
    public String title;          // Title of topic
    public Vector<Subtopic> subtopics;  // SubTopics contained in topic
    public Vector<Card> cards;    // Cards contained in topic
    public int offset;             // Offset of topic in data file - used when loading

    public Topic() {
        subtopics = new Vector<>();
        cards = new Vector<>();
    }

    public Topic(int o) {
        this();
        offset = o;
    }
}
