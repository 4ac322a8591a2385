package com.talvanix.data;

/**
 * Search entry. The two offsets are read first; keyword, numCards and cardOffsets are filled in by
 * later passes of loadSearchFile.
 */
public class Keyword {
    public String keyword;                 // Keyword
    public int keyword_offset;                 // Offset of Keyword
    public int keyword_cards_offset;           // Offset of keyword cards
    public int numCards;                       // Number of cards related to keyword
    public int[] cardOffsets;                  // Offsets of cards related to keyword

}
