/*
 * Holds application settings and per-file reading bookmarks in static fields and persists them in
 * two RMS record stores. loadSettings opens the "ALV" store, leaves it open and reads record 1
 * into the fields, then rebuilds the bookmark list from every record in "ALV_bkmrk". saveSettings
 * writes record 1 only while that store is still open, closes it and sets it to null, then deletes
 * and recreates the bookmark store with one record per bookmark. A second save without a load in
 * between therefore skips the settings record but still rewrites the bookmarks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * static class for retrieving and storing current application settings
 */

public final class Settings
{
  private static RecordStore settingsStore = null;
  private static RecordStore bookmarkStore = null;

  /**
   * Bookmark objects, at most one per path, because putBookmark updates an existing entry in
   * place.
   */
  private static Vector bookmarks = new Vector();

  public static boolean showHints = true;
  public static boolean fullScreen = false;
  public static boolean confirmExit = true;
  public static byte level = 5;

  public static void putBookmark(final String path, final int idx, final int offset)
  {
    Bookmark mark;

    for (int i = 0; i < bookmarks.size(); i++)
    {
      mark = (Bookmark)bookmarks.elementAt(i);
      if (mark.path.equals(path))
      {
        mark.index = idx;
        mark.offset = offset;
        return;
      }
    }

    mark = new Bookmark();

    mark.path = path;
    mark.index = idx;
    mark.offset = offset;

    bookmarks.addElement(mark);
  }

  public static int[] getBookmark(final String path)
  {
    final int[] returnVal = new int[3];
    // An index of -666 signals that no bookmark exists for the path; slots 1 and 2 then stay 0,
    // and slot 2 is never filled.
    returnVal[0] = -666;
    Bookmark mark;

    for (int i = 0; i < bookmarks.size(); i++)
    {
      mark = (Bookmark)bookmarks.elementAt(i);
      if (mark.path.equals(path))
      {
        returnVal[0] = mark.index;
        returnVal[1] = mark.offset;
        return returnVal;
      }
    }
    return returnVal;
  }

  public static void saveSettings()
  {

    if (settingsStore != null)
    {
      byte[] data = null;
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);
        // The record is 8 bytes: boolean, int font index, byte level, boolean, boolean;
        // loadSettings reads them in this same order.
        dataOut.writeBoolean(showHints);
        dataOut.writeInt(ReaderCanvas.fontIndex);
        dataOut.writeByte(level);
        dataOut.writeBoolean(confirmExit);
        dataOut.writeBoolean(fullScreen);
        dataOut.flush();
        data = baos.toByteArray();
        dataOut.close();

        settingsStore.setRecord(1, data, 0, data.length);
      }
      catch (InvalidRecordIDException e)
      {
        try
        {
          settingsStore.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException ex)
        {}
      }
      catch (Exception e)
      {}
    }

    if (settingsStore != null)
    {
      try
      {
        settingsStore.closeRecordStore();
        settingsStore = null;
      }
      catch (RecordStoreException e)
      {}
    }

    try
    {
      // Deleting the whole store before rewriting drops stale records, so afterwards it holds
      // exactly the current list; a failed delete, such as when the store is absent, is ignored.
      RecordStore.deleteRecordStore("ALV_bkmrk");
    }
    catch (RecordStoreException e)
    {}

    try
    {
      bookmarkStore = RecordStore.openRecordStore("ALV_bkmrk", true);
      for (int i = 0; i < bookmarks.size(); i++)
      {
        try
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dataOut = new DataOutputStream(baos);
          // Each record is the path as writeUTF, then index and offset as ints, matching the reads
          // in loadSettings.
          dataOut.writeUTF((((Bookmark)bookmarks.elementAt(i)).path));
          dataOut.writeInt(((Bookmark)bookmarks.elementAt(i)).index);
          dataOut.writeInt(((Bookmark)bookmarks.elementAt(i)).offset);
          byte[] b = baos.toByteArray();

          // A bookmark that fails to serialise or store is skipped and the rest are still written.
          bookmarkStore.addRecord(b, 0, b.length);
        }
        catch (Exception e)
        {}
      }

      bookmarkStore.closeRecordStore();
    }
    catch (Exception ex1)
    {}
  }

  public static void loadSettings()
  {
    try
    {
      settingsStore = RecordStore.openRecordStore("ALV", true);
    }
    catch (RecordStoreException e)
    {
      settingsStore = null;
    }

    if (settingsStore != null)
    {
      try
      {
        // If record 1 is missing or short, fields read before the failure keep their new values
        // and the rest keep their current ones.
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(settingsStore.getRecord(1)));

        showHints = dataInput.readBoolean();
        ReaderCanvas.fontIndex = dataInput.readInt();
        level = dataInput.readByte();
        confirmExit = dataInput.readBoolean();
        fullScreen = dataInput.readBoolean();

        dataInput.close();
      }
      catch (Exception e)
      {}
    }

    // The list is cleared first so that loading twice does not duplicate bookmarks.
    bookmarks.removeAllElements();
    try
    {
      bookmarkStore = RecordStore.openRecordStore("ALV_bkmrk", true);

      try
      {
        // get the enumerator
        final RecordEnumeration re = bookmarkStore.enumerateRecords(null, null, true);
        Bookmark mark;

        // put bookmarks in the bookmark list
        while (re.hasNextElement())
        {
          final int pos = re.nextRecordId();
          // read the bookmark
          final ByteArrayInputStream bais = new ByteArrayInputStream(bookmarkStore.getRecord(pos));
          final DataInputStream dataIn = new DataInputStream(bais);
          mark = new Bookmark();
          mark.path = dataIn.readUTF();
          mark.index = dataIn.readInt();
          mark.offset = dataIn.readInt();

          // add the bookmark
          bookmarks.addElement(mark);
        }
      }
      catch (Exception ex)
      {}

      bookmarkStore.closeRecordStore();
    }
    catch (RecordStoreNotFoundException ex1)
    {

    }
    catch (RecordStoreException ex2)
    {

    }
  }
}
