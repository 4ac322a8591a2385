package com.talvanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talvanix.data.Card;
import com.talvanix.data.DataFile;
import com.talvanix.data.InputStreamEx;
import com.talvanix.data.Parser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: the deck parser, the card filters, the mastered marks, IntVector. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private final DataFile deck = new DataFile();

  @Before
  public void freshApp() throws Exception {
    ApplicationInfo.activity = Robolectric.setupActivity(Activity.class);
    AppHost.forgetOptions();
    deck.endianFormat = 1;
    DataFile.dataFiles = new DataFile[] {deck};
    DataFile.setActive(0);
  }

  private static InputStreamEx ints(ByteOrder order, int... values) {
    ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(order);
    for (int v : values) b.putInt(v);
    return new InputStreamEx(b.array());
  }

  @Test
  public void parserRefusesCountsAndTextsPastTheEndOfTheFile() throws Exception {
    byte[] file = Files.readAllBytes(Paths.get("src/main/res/raw/deckdata_demo"));
    ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).putInt(776, file.length / 4);
    try {
      deck.loadDataFile(null, file);
      fail();
    } catch (IOException e) {
      assertEquals("Invalid count " + file.length / 4 + " at offset 0x30c", e.getMessage());
    }
    for (int size : new int[] {5, -1}) {
      try {
        Parser.getHtmlData(ints(ByteOrder.LITTLE_ENDIAN, size, 0));
        fail();
      } catch (IOException e) {
        assertEquals("Invalid data size " + size + " at offset 4", e.getMessage());
      }
    }
  }

  @Test
  public void parserReadsTheDeckByteOrderButTheVersionAlwaysLittleEndian() throws Exception {
    assertEquals(0x01020304, Parser.getInt(ints(ByteOrder.LITTLE_ENDIAN, 0x01020304)));
    deck.endianFormat = 0;
    assertEquals(0x01020304, Parser.getInt(ints(ByteOrder.BIG_ENDIAN, 0x01020304)));
    assertEquals(-2, Parser.getFileOffset(ints(ByteOrder.BIG_ENDIAN, -2)));
    assertEquals(2014, Parser.getDataVersion(ints(ByteOrder.LITTLE_ENDIAN, 2014)));
  }

  @Test
  public void parserPadsTextsToFourBytes() throws Exception {
    InputStreamEx in = new InputStreamEx(new byte[] {5, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0});
    assertEquals("abcde", Parser.getHtmlData(in));
    assertEquals(12, in.getOffset());
    assertEquals("", Parser.getHtmlData(in));
    assertEquals(20, in.getOffset());
    assertEquals(7, Parser.getInt(in));
  }

  @Test
  public void cardsAreFilteredByMasteredAndExamProbability() {
    Options opt = Options.getOptions();
    Card high = new Card(), odd = new Card();
    high.examProbability = 2;
    high.offset = 100;
    odd.examProbability = 7;
    assertTrue(Utilities.isValidCard(high));
    opt.showProbHigh = false;
    assertFalse(Utilities.isValidCard(high));
    opt.showProbLow = opt.showProbMed = false;
    assertTrue(Utilities.isValidCard(odd));
    opt.showProbHigh = true;
    opt.showNotMastered = false;
    assertFalse(Utilities.isValidCard(high));
    opt.setMastered(high);
    assertTrue(Utilities.isValidCard(high));
    opt.showMastered = false;
    assertFalse(Utilities.isValidCard(high));
  }

  @Test
  public void aCardIsMarkedOnceAndUnmarkedOnlyWhenMarked() {
    Options opt = Options.getOptions();
    Card card = new Card();
    card.offset = 64;
    card.id = "DEM-0101";
    assertTrue(opt.setMastered(card));
    assertFalse(opt.setMastered(card));
    assertEquals(1, opt.getMasteredCount());
    assertTrue(opt.removeMastered(card));
    assertFalse(opt.removeMastered(card));
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(ShadowToast.showedToast("Card already mastered: DEM-0101"));
    assertTrue(ShadowToast.showedToast("Card wasn't mastered: DEM-0101"));
  }

  @Test
  public void intVectorGrowsRemovesAndGuardsItsIndex() {
    IntVector v = new IntVector(1, 1);
    for (int i = 0; i < 5; i++) v.addElement(i * 10);
    assertTrue(v.contains(40));
    assertTrue(v.removeElement(20));
    assertFalse(v.removeElement(20));
    v.setElementAt(-1, 0);
    assertArrayEquals(new int[] {-1, 10, 30, 40}, v.toArray());
    try {
      v.elementAt(4);
      fail();
    } catch (ArrayIndexOutOfBoundsException e) {
      assertEquals(4, v.size());
    }
    v.removeAllElements();
    v.addElement(9);
    assertArrayEquals(new int[] {9}, v.toArray());
  }
}
