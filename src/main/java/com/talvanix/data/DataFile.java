/*
 * Parses an in-memory deck file into sessions, cards, topics and subtopics, and a separate search
 * file into keywords with lists of card offsets. Bytes are read in sequence through one
 * InputStreamEx cursor and the Parser helpers. Stored offsets are compared with the cursor, and a
 * mismatch only produces a warning; bad counts or sizes throw IOException. Parser.getInt takes its
 * byte order from DataFile.getActive(), so the ints match this file only while this instance is
 * the active entry of dataFiles. loadSearchFile checks its header against the version and
 * dataVersion that loadDataFile stores on the same object.
 */
package com.talvanix.data;

import com.talvanix.DataFileLoader;
import com.talvanix.Dialog;
import com.talvanix.Options;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class DataFile {
    /**
     * Index into dataFiles that getActive returns, and through it the file whose endian format
     * Parser.getInt uses.
     */
    private static int active = 0;
    public static DataFile[] fullDataFiles;
    public static DataFile[] demoDataFiles;
    public static DataFile[] dataFiles;

    public static DataFile getActive() {
        return dataFiles[active];
    }

    public static int getActiveInt() {
        return active;
    }

    public static void setActive(int newActive) {
        active = newActive;
    }

    public int endianFormat;     // ENDIAN_FORMAT
    public String productDesc;   // name of product [NAME_LEN_BIG]
    public String copyWrite;     // Copyright data [NAME_LEN_MEDIUM]
    public String help;          // Prefix HTML help data [HTML_DATA]
    public String htmlSuffix;    // Suffix HTML help data [HTML_DATA]

    public int examProbabilities;
    public int sessionCount;
    public Session[] sessions;
    public int topicCount;
    public Topic[] topics;

    /**
     * Every card of every session, in file order; each Session holds the same Card objects in its
     * own vector.
     */
    public final Vector<Card> cards = new Vector<>();
    /**
     * Topics and subtopics created while reading cards whose titles are not yet read; they are
     * filled near the end of loadDataFile and then emptied.
     */
    private final Vector<Topic> topicsNoTitles = new Vector<>();
    private final Vector<Subtopic> subtopicsNoTitle = new Vector<>();
    public Keyword[] keywords;
    public int numKeywords;

    public int dataVersion;           // Data version number
    public int sessionDescriptions;   // Session descriptions [FLAG]
    /**
     * Read from the header, one per session; used only to check the cursor position and by
     * printData.
     */
    private int[] sessionOffsets;      // Offsets into session headers [FILE_OFFSET,...]

    private int encrypted;
    private int htmlSuffixOffset;
    private int helpOffset;

    private InputStreamEx bis;
    private String version;           // Version number of program [NAME_LEN_SMALL]

    public void loadDataFile(DataFileLoader dfl, byte[] fileData) throws Exception {
        bis = new InputStreamEx(fileData);

        Date d1 = new Date();

        int i, j, k;

        /* ===== Header ===== */
        version = Parser.getNameSmall(bis);
        // The data version and the endian format are always read little-endian. Every later int
        // goes through Parser.getInt, which decodes with DataFile.getActive().endianFormat.
        dataVersion = Parser.getDataVersion(bis);
        endianFormat = Parser.getEndianFormat(bis);
        // Only warns here, but Parser.getInt throws IOException for any format it is given that is
        // neither 0 nor 1.
        if (endianFormat < 0 || endianFormat > 1) {
            warn("Endian format " + endianFormat + " not supported");
        }
        encrypted = Parser.getInt(bis);
        // Only warns; the remaining bytes are still parsed as plain data.
        if (encrypted != 0) {
            warn("Encryption not supported");
        }
        // A zero help or suffix offset means that HTML block is absent and becomes an empty string
        // further down.
        helpOffset = Parser.getFileOffset(bis);
        htmlSuffixOffset = Parser.getFileOffset(bis);
        Parser.getReservedBig(bis);
        productDesc = Parser.getNameBig(bis);
        examProbabilities = Parser.getInt(bis);
        copyWrite = Parser.getNameMedium(bis);
        sessionDescriptions = Parser.getInt(bis);
        // The header read so far is 48+4+4+4+4+4+256+128+4+64+4+252 = 776 bytes, so the session
        // count is read at offset 776.
        Parser.getReserved(bis, 252);

        // Each session offset is a 4-byte int, so the count is rejected when count*4 exceeds the
        // bytes left.
        sessionCount = getCount(4);
        sessionOffsets = new int[sessionCount];

        /* ===== Sessions ===== */
        for (i = 0; i < sessionCount; i++) {
            sessionOffsets[i] = Parser.getFileOffset(bis);
        }

        sessions = new Session[sessionCount];
        // Progress stage 1 of 3 before sessions; stage 2 follows once all cards are read.
        dfl.updateProgress(1, 3);
        for (i = 0; i < sessionCount; i++) {
            // Reset for each session, so grouping into topics never spans two sessions.
            Topic currentTopic = null;
            Subtopic currentSubtopic = null;

            k = Parser.getInt(bis);
            // Session numbers are expected to be 1-based and in order, so session i must carry
            // i+1.
            if (i + 1 != k) {
                warn("Session Count values do not match (" + (i + 1) + ", " + k + ")");
            }
            // Checked after the 4-byte session number has been consumed, so sessionOffsets[i] is
            // expected to point just past it. Like every offset check here, a mismatch only warns,
            // and parsing goes on from the cursor rather than from the stored offset.
            if (bis.getOffset() != sessionOffsets[i]) {
                warn("Session Offsets for session " + i + " do not match (SO: 0x" + Integer.toHexString(sessionOffsets[i]) + ", FO: 0x" + Integer.toHexString(bis.getOffset()));
            }

            sessions[i] = getSession();
            sessions[i].number = k;
            // A second card count follows the card offset table and is compared with the count
            // from the session header.
            k = Parser.getInt(bis);
            if (sessions[i].numberOfCards != k) {
                warn("Card count values do not match (" + sessions[i].numberOfCards + ", " + k + ")");
            }

            for (j = 0; j < sessions[i].numberOfCards; j++) {
                // Cards are read back to back; the stored card offset is only compared with the
                // cursor.
                if (bis.getOffset() != sessions[i].cardOffsets[j]) {
                    warn("Card Offsets for card (" + i + "," + j + ") do not match (SO: 0x" + Integer.toHexString(sessions[i].cardOffsets[j]) + ", FO: 0x" + Integer.toHexString(bis.getOffset()));
                }

                Card c = getCard();
                cards.addElement(c);
                sessions[i].cards.addElement(c);
                c.parentSession = sessions[i];

                // A zero topic offset means the card has no topic. A new Topic is made whenever
                // the offset differs from the previous topic's, so only consecutive runs merge:
                // offsets A,A,B,A give three Topic objects.
                if (c.topicOffset != 0) {
                    if (currentTopic == null || c.topicOffset != currentTopic.offset) {
                        currentTopic = new Topic(c.topicOffset);
                        sessions[i].topics.addElement(currentTopic);
                        topicsNoTitles.addElement(currentTopic);
                    }
                    currentTopic.cards.addElement(c);
                    c.parentTopic = currentTopic;
                }

                if (c.subtopicOffset != 0) {
                    // Subtopics group the same way and are attached to the current topic, which is
                    // the topic of the latest card in this session that had one.
                    if (currentSubtopic == null || c.subtopicOffset != currentSubtopic.offset) {
                        currentSubtopic = new Subtopic(c.subtopicOffset);
                        currentTopic.subtopics.addElement(currentSubtopic);
                        subtopicsNoTitle.addElement(currentSubtopic);
                    }
                    currentSubtopic.cards.addElement(c);
                    c.parentSubtopic = currentSubtopic;
                }
            }
        }

        dfl.updateProgress(2, 3);

        /* ===== Prefix HTML ===== */
        if (helpOffset != 0) {
            if (bis.getOffset() != helpOffset) {
                warn("Html Prefix Offsets do not match (HPO: 0x" + Integer.toHexString(helpOffset) + ", FO: 0x" + Integer.toHexString(bis.getOffset()));
            }
            help = Parser.getHtmlData(bis);
        } else {
            help = "";
        }

        /* ===== Suffix HTML ===== */
        if (htmlSuffixOffset != 0) {
            if (bis.getOffset() != htmlSuffixOffset) {
                warn("Html Suffix Offsets do not match (HSO: 0x" + Integer.toHexString(htmlSuffixOffset) + ", FO: 0x" + Integer.toHexString(bis.getOffset()));
            }
            htmlSuffix = Parser.getHtmlData(bis);
        } else {
            htmlSuffix = "";
        }

        // topicCount is stored, but titles are read for the topics collected from cards, not for
        // topicCount entries.
        topicCount = Parser.getInt(bis);
        for (i = 0; i < topicsNoTitles.size(); i++) {
            Topic t = topicsNoTitles.elementAt(i);
            // Parser.getTopic seeks to the stored offset, reads one HTML block and restores the
            // cursor, so the sequential position is unchanged.
            t.title = Parser.getTopic(bis, t.offset);
        }
        topicsNoTitles.removeAllElements();
        for (i = 0; i < subtopicsNoTitle.size(); i++) {
            Subtopic st = subtopicsNoTitle.elementAt(i);
            st.title = Parser.getTopic(bis, st.offset);
        }
        subtopicsNoTitle.removeAllElements();

        Date d2 = new Date();
        long time = (d2.getTime() - d1.getTime());
        System.out.println("Load time: " + time + " " + Parser.time);
    }

    public void loadSearchFile(DataFileLoader dfl, byte[] fileData) throws Exception {
        bis = new InputStreamEx(fileData);
        Date d1 = new Date();

        int i, j;

        /* ===== Header ===== */
        String tempS = Parser.getNameSmall(bis);
        // Compared with the values loadDataFile stored on this instance; before such a load,
        // version is null and this check warns.
        if (!tempS.equals(version)) {
            warn("Search version does not match: " + tempS + " : " + version);
        }
        int temp = Parser.getDataVersion(bis);
        if (temp != dataVersion) {
            warn("Search data version does not match: " + temp + " : " + dataVersion);
        }
        Parser.getReservedBig(bis);

        // Each keyword entry is two 4-byte ints, hence an element size of 8.
        numKeywords = getCount(8);
        keywords = new Keyword[numKeywords];
        for (i = 0; i < numKeywords; i++) {
            keywords[i] = new Keyword();
            keywords[i].keyword_offset = Parser.getInt(bis);
            keywords[i].keyword_cards_offset = Parser.getInt(bis);
        }

        dfl.updateProgress(1, 3);
        // Keyword strings are zero-terminated and stored back to back, so each one must start
        // where the previous one ended.
        for (i = 0; i < numKeywords; i++) {
            if ((keywords[i].keyword_offset) != bis.getOffset()) {
                warn("Keyword offsets do not match: " + keywords[i].keyword_offset + " : " + bis.getOffset());
            }
            keywords[i].keyword = Parser.getKeyword(bis);
        }

        dfl.updateProgress(2, 3);
        // Pads to a 4-byte boundary, then jumps to the first keyword's card list. For example,
        // strings ending at 1001 align to 1004, and a first cards offset of 1012 then skips 8
        // bytes.
        Parser.byteAlign(bis, 4);
        if (numKeywords > 0) bis.skip(keywords[0].keyword_cards_offset - bis.getOffset());
        // Each list is a count followed by that many 4-byte offsets, and the lists are read one
        // after another.
        for (i = 0; i < numKeywords; i++) {
            if ((keywords[i].keyword_cards_offset) != bis.getOffset()) {
                warn("Keyword cards offsets do not match: " + keywords[i].keyword_cards_offset + " : " + bis.getOffset());
            }
            keywords[i].numCards = getCount(4);
            keywords[i].cardOffsets = new int[keywords[i].numCards];
            for (j = 0; j < keywords[i].numCards; j++) {
                keywords[i].cardOffsets[j] = Parser.getFileOffset(bis);
            }
        }

        Date d2 = new Date();
        long time = (d2.getTime() - d1.getTime());
        System.out.println("Load time2: " + time);
    }

    /**
     * Reads the card count, a 64-byte name, a 128-byte description, 128 reserved bytes, then one
     * 4-byte offset per card. getCount checks room only for the offsets, not for the names read
     * after it.
     */
    private Session getSession() throws IOException {
        Session s = new Session();
        s.numberOfCards = getCount(4);
        s.name = Parser.getNameMedium(bis);
        s.description = Parser.getNameBig(bis);
        Parser.getReservedMedium(bis);

        s.cardOffsets = new int[s.numberOfCards];
        for (int j = 0; j < s.numberOfCards; j++) {
            s.cardOffsets[j] = Parser.getInt(bis);
        }
        return s;
    }

    /**
     * Reads a 160-byte card header (48-byte los, exam probability, 48-byte id, topic, subtopic and
     * answer offsets, session and card numbers, 40 reserved bytes), then the question and answer
     * HTML blocks.
     */
    private Card getCard() throws IOException {
        Card c = new Card();
        c.offset = bis.getOffset();
        c.los = Parser.getNameSmall(bis);
        c.examProbability = Parser.getInt(bis);
        if (c.examProbability < 0 || c.examProbability > 2) {
            warn("Exam Probability " + c.examProbability + " not supported");
        }
        c.id = Parser.getNameSmall(bis);
        c.topicOffset = Parser.getFileOffset(bis);
        c.subtopicOffset = Parser.getFileOffset(bis);
        c.answerOffset = Parser.getFileOffset(bis);

        c.sessionNumber = Parser.getInt(bis);
        c.cardNumber = Parser.getInt(bis);
        Parser.getReserved(bis, 40);

        // replaceAll treats the pattern as a regex, and it holds no special characters here.
        // "href=images/a.png" becomes "href=a.png"; only unquoted href values match.
        c.questionData = Parser.getHtmlData(bis).replaceAll("href=images/", "href=");

        // Checked after the question block, so answerOffset must point at the answer's size field.
        if (c.answerOffset != bis.getOffset()) {
            warn("Answer offset for card " + c.id + " do not match");
        }

        c.answerData = Parser.getHtmlData(bis).replaceAll("href=images/", "href=");

        // Sets the field directly instead of calling setMastered, which would update Options and
        // save them for every card loaded.
        c.mastered = Options.getOptions().isMastered(c);

        return c;
    }

    /**
     * Needs a completed loadDataFile, since it walks sessionOffsets and sessions. Line breaks in
     * card HTML become commas, so each question and answer prints on one line.
     */
    public void printData(PrintStream ps) {
        ps.println("*****Printing Data*****");
        ps.println("Version: " + version);
        ps.println("Data Version: " + dataVersion);
        ps.println("Endian Format: " + endianFormat);
        ps.println("Encrypted: " + encrypted);
        ps.println("HTML Prefix Offset: 0x" + Integer.toHexString(helpOffset));
        ps.println("HTML Suffix Offset: 0x" + Integer.toHexString(htmlSuffixOffset));
        ps.println("Deck Name: " + productDesc);
        ps.println("Session Count: " + sessionCount);
        ps.println("Session Offsets");
        int i, j;
        for (i = 0; i < sessionCount; i++) {
            ps.println("   " + i + ": 0x" + Integer.toHexString(sessionOffsets[i]));
        }
        for (i = 0; i < sessionCount; i++) {
            ps.println("Session " + i);
            Session session = sessions[i];
            ps.println("   Number of Cards: " + session.numberOfCards);
            ps.println("   Name: " + session.name);
            ps.println("   Description: " + session.description);

            ps.println("   Cards: " + session.cards.size());
            for (j = 0; j < session.numberOfCards; j++) {
                ps.println("      " + j + ": 0x" + Integer.toHexString(session.cardOffsets[j]));
            }
            for (j = 0; j < session.numberOfCards; j++) {
                ps.println("      Card " + j);
                Card card = session.cards.elementAt(j);
                ps.println("         Offset: 0x" + Integer.toHexString(card.offset));
                ps.println("         Los: " + card.los);
                ps.println("         Exam Probability: " + card.examProbability);
                ps.println("         Id: " + card.id);
                ps.println("         Question: " + card.questionData.replace('\r', ',').replace('\n', ','));
                ps.println("         Answer: " + card.answerData.replace('\r', ',').replace('\n', ','));
            }
        }
        ps.println("Html Prefix: " + help);
        ps.println("Html Suffix: " + htmlSuffix);
    }

    /**
     * The bytes left are measured by skipping to the end and then restoring the cursor. The
     * product is formed in long so a huge count cannot wrap. For example, 100 elements of 4 bytes
     * with 300 bytes left throws.
     */
    private int getCount(int elementSize) throws IOException {
        int count = Parser.getInt(bis);
        int start = bis.getOffset();
        long remaining = bis.skip(Integer.MAX_VALUE);
        bis.setOffset(start);
        if (count < 0 || (long) count * elementSize > remaining) {
            throw new IOException("Invalid count " + count + " at offset 0x" + Integer.toHexString(start));
        }
        return count;
    }

    /**
     * Logs the message and shows an alert, then returns normally, so the caller keeps parsing.
     */
    private void warn(String warning) {
        System.out.println("WARN: " + warning);
        Dialog.alert(warning);
    }
}
