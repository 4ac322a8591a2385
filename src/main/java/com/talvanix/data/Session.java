package com.talvanix.data;

import com.talvanix.Utilities;

import java.util.Vector;

/**
 * topics holds topic runs in the order they first appear among this session's cards. number is the
 * value read from the file.
 */
public class Session {
    public  String name;          // Name of session [NAME_LEN_MEDIUM]
    public String description;   // Description of session [NAME_LEN_BIG]

    public int numberOfCards;     // Number of cards in session
    public int[] cardOffsets;     // Offsets into card headers

    public Vector<Topic> topics;   // Topics contained in session
    public Vector<Card> cards;   // Cards contained in session

    public int number;            // Number of session

    public Session() {
        topics = new Vector<>();
        cards = new Vector<>();
    }

    public int getMasteredCount() {
        return Utilities.getMasteredCount(cards);
    }
}
