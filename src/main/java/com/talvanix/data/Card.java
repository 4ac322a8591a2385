package com.talvanix.data;

import com.talvanix.Options;

/**
 * One card as read from the data file. parentSession is always set while loading; parentTopic and
 * parentSubtopic stay null when the card's topic or subtopic offset is zero.
 */
public class Card {
    public String los;            // Los of the card [NAME_LEN_SMALL]

    public String questionData;   // Question data [HTML_DATA]
    public String answerData;     // Answer data [HTML_DATA]

    public int offset; // Beginning of card
    public int examProbability; // Exam Probability of the card (0 to 2)
    public int answerOffset; // Answer offset of the card
    public int cardNumber; // This specifies the number of the current card
    public int sessionNumber; // This specifies the number of the current session

    public String id;             // Id of Card [NAME_LEN_SMALL]
    public int topicOffset;       // Offset of topic [FILE_OFFSET]
    public int subtopicOffset;    // Offset of Subtopic [FILE_OFFSET]

    /**
     * Loading sets this straight from Options without going through setMastered, so reading a file
     * never rewrites the options.
     */
    protected boolean mastered;   // Is the card mastered

    // For easy card access
    public Session parentSession;
    public Topic parentTopic;
    public Subtopic parentSubtopic;


    public boolean isMastered() {
        return mastered;
    }

    /**
     * Keeps the field and the Options record in step, and saves the options on every call, even
     * when the value does not change.
     */
    public void setMastered(boolean mastered) {
        this.mastered = mastered;
        if (mastered) {
            Options.getOptions().setMastered(this);
        } else {
            Options.getOptions().removeMastered(this);
        }
        Options.getOptions().saveOptions();
    }
}
