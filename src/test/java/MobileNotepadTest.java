/*
 * Drives MobileNotepad as a user would: before each test the host is started if needed, the
 * "notes" store is wiped and the main list is shown again. Tests then walk the menus through
 * helpers. The helpers read the MIDlet's public fields by reflection. They press a command by
 * checking that it is on the current screen and then calling commandAction directly. They poll for
 * screen titles because screen changes take effect later. The static app is shared across tests,
 * so one host serves them all until a test ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MobileNotepad in MicroEmulator's headless host, with a memory record store, and presses its
 * commands as a user does. The host loads the MIDlet with its own class loader, so its fields are
 * reached by name.
 */
public class MobileNotepadTest {

 /**
  * Null until the first start, and re-read from the bridge whenever a new host is launched.
  */
 static MIDlet app;

 @Before
 public void startAtHomeWithNoNotes() throws Exception {
  // A new host is launched only when no notepad is current, as on the first run or after
  // homeReturnsAndExitEndsTheMidlet ends the MIDlet.
  if (app == null || MIDletBridge.getCurrentMIDlet() != app) {
   Thread host = new Thread(new Runnable() {
    public void run() {
     Headless.main(new String[]{"--rms", "memory", "MobileNotepad"});
    }
   });
   // As a daemon thread, the host does not keep the JVM alive once the tests finish.
   host.setDaemon(true);
   host.start();
   // Polls up to 100 times at 100 ms (about 10 s), reassigning app on each pass until the bridge
   // reports the notepad and its display has a screen.
   for (int i = 0; i < 100 && (!isNotepad(app = MIDletBridge.getCurrentMIDlet()) || current() == null); i++) {
    Thread.sleep(100);
   }
   assertTrue(isNotepad(app));
  }
  try {
   // Opening without create throws RecordStoreNotFoundException when no store exists, so the
   // delete is skipped. The store is closed first because RMS refuses to delete an open store.
   RecordStore.openRecordStore("notes", false).closeRecordStore();
   RecordStore.deleteRecordStore("notes");
  } catch (RecordStoreNotFoundException none) {
  }
  // Returns to the main list, whichever screen the previous test left showing.
  Display.getDisplay(app).setCurrent((Displayable) field("mainList"));
  screen("MobileNotepad 1.0");
 }

 static boolean isNotepad(MIDlet m) {
  return m != null && m.getClass().getName().equals("MobileNotepad");
 }

 static Object field(String name) throws Exception {
  // getField finds only public fields, so every name passed here must be a public member of the
  // MIDlet.
  return app.getClass().getField(name).get(app);
 }

 static Displayable current() {
  return Display.getDisplay(app).getCurrent();
 }

 /** Presses a command that the current screen shows. */
 static void press(String command) throws Exception {
  Command c = (Command) field(command);
  // The command list is read reflectively and made accessible, so press fails with a message when
  // the command is not on the current screen.
  Method shown = Displayable.class.getDeclaredMethod("getCommands");
  shown.setAccessible(true);
  assertTrue(command + " is not shown", ((Vector) shown.invoke(current())).contains(c));
  ((CommandListener) app).commandAction(c, current());
 }

 /** Waits for the screen with this title, as setCurrent takes effect a moment later. */
 static Displayable screen(String title) throws Exception {
  // Polls up to 100 times at 50 ms; if the title never appears, the assertion reports the title
  // actually shown.
  for (int i = 0; i < 100 && !title.equals(current().getTitle()); i++) {
   Thread.sleep(50);
  }
  assertEquals(title, current().getTitle());
  return current();
 }

 static String text(Displayable form, int item) {
  return ((StringItem) ((Form) form).get(item)).getText();
 }

 static Displayable menu(int entry, String title) throws Exception {
  // Home is pressed only when away from the main list, because press asserts that the command is
  // shown.
  if (current() != field("mainList")) {
   press("homeCommand");
  }
  ((List) screen("MobileNotepad 1.0")).setSelectedIndex(entry, true);
  press("mainSelectCommand");
  return screen(title);
 }

 static List showNotes() throws Exception {
  return (List) menu(0, "Your Notes");
 }

 static void addNote(String title, String content) throws Exception {
  // Add Note asks for the title on one screen and the content on the next.
  menu(1, "Title");
  ((TextField) field("titleField")).setString(title);
  press("okCommand");
  screen("Content");
  ((TextBox) field("contentBox")).setString(content);
  press("addNoteCommand");
  assertEquals("Note Added OK", text(screen("Message"), 0));
 }

 /** Selects the note at this position in "Your Notes" and presses the command on it. */
 static void onNote(int position, String command) throws Exception {
  // Each call re-enters Your Notes from the main menu, so the list reflects the store as it is
  // now.
  showNotes().setSelectedIndex(position, true);
  press(command);
 }

 static String record(int id) throws Exception {
  // RMS record ids start at 1, so the first note added to an empty store is id 1.
  return new String(RecordStore.openRecordStore("notes", false).getRecord(id));
 }

 static int records() throws Exception {
  return RecordStore.openRecordStore("notes", false).getNumRecords();
 }

 @Test
 public void startShowsTheMainMenu() throws Exception {
  List main = (List) current();
  assertEquals(4, main.size());
  String[] entries = {"Show Notes", "Add Note", "Stats", "About"};
  for (int i = 0; i < entries.length; i++) {
   assertEquals(entries[i], main.getString(i));
  }
 }

 @Test
 public void showNotesBeforeAnyNoteGivesTheHint() throws Exception {
  menu(0, "Error");
  assertEquals("No notes found. To create a note click 'Add Note'.", text(current(), 0));
 }

 @Test
 public void addNoteSavesARecord() throws Exception {
  addNote("Shopping", "milk");
  assertEquals(1, records());
  assertTrue(record(1).matches("Shopping\u001emilk\u001f\\d+"));
 }

 @Test
 public void showNotesListsNewestFirstWithThePin() throws Exception {
  addNote("First", "a");
  addNote("Second", "b");
  List notes = showNotes();
  assertEquals(2, notes.size());
  // Newest first: the note added last sits at position 0.
  assertEquals("Second", notes.getString(0));
  assertEquals("First", notes.getString(1));
  assertNotNull(notes.getImage(0));
  assertNotNull(notes.getImage(1));
 }

 @Test
 public void viewShowsTitleContentAndDate() throws Exception {
  addNote("Diary", "sunny day");
  String note = record(1);
  String stamp = note.substring(note.indexOf('\u001f') + 1);
  onNote(0, "notesSelectCommand");
  Displayable view = screen("Diary");
  assertEquals("sunny day\n\n", text(view, 0));
  assertEquals("--Posted at " + new Date(Long.parseLong(stamp)), text(view, 1));
 }

 @Test
 public void editChangesTitleAndContentInPlace() throws Exception {
  addNote("Old", "old text");
  addNote("Other", "x");
  // Position 1 is "Old", since "Other" was added later and is listed first; "Old" is record 1.
  onNote(1, "editNoteCommand");
  screen("Edit Title");
  TextField title = (TextField) field("titleField");
  assertEquals("Old", title.getString());
  title.setString("New");
  press("doneTitleCommand");
  TextBox content = (TextBox) screen("Edit Content");
  assertEquals("old text", content.getString());
  content.setString("new text");
  press("doneContentCommand");
  assertEquals("Edited.", text(screen("Message"), 0));
  assertTrue(record(1).matches("New\u001enew text\u001f\\d+"));
  assertEquals("New", showNotes().getString(1));
 }

 @Test
 public void aFailedEditShowsTheErrorNotEdited() throws Exception {
  addNote("Gone", "soon");
  onNote(0, "editNoteCommand");
  screen("Edit Title");
  press("doneTitleCommand");
  screen("Edit Content");
  // The record is removed behind the app's back, so saving the edit fails and the Error screen
  // must appear.
  RecordStore.openRecordStore("notes", false).deleteRecord(1);
  press("doneContentCommand");
  screen("Error");
 }

 @Test
 public void deleteAsksThenDeletes() throws Exception {
  addNote("One", "1");
  addNote("Two", "2");
  // Position 0 is "Two", the newest, so "One" is the note that remains.
  onNote(0, "deleteNoteCommand");
  screen("Confirm Delete");
  press("confirmDeleteCommand");
  assertEquals("Deleted.", text(screen("Message"), 0));
  assertEquals(1, records());
  List notes = showNotes();
  assertEquals(1, notes.size());
  assertEquals("One", notes.getString(0));
 }

 @Test
 public void homeOnTheDeleteAlertKeepsTheNote() throws Exception {
  addNote("Keep", "me");
  onNote(0, "deleteNoteCommand");
  screen("Confirm Delete");
  press("homeCommand");
  screen("MobileNotepad 1.0");
  assertEquals(1, records());
  assertEquals("Keep", showNotes().getString(0));
 }

 @Test
 public void listPositionFindsItsNoteAfterAMiddleNoteIsDeleted() throws Exception {
  addNote("A", "first");
  addNote("B", "second");
  addNote("C", "third");
  // Deletes B (list C, B, A). Position 1 must then map to record 1 (A) and skip the gap at id 2.
  onNote(1, "deleteNoteCommand");
  screen("Confirm Delete");
  press("confirmDeleteCommand");
  screen("Message");
  onNote(1, "notesSelectCommand");
  assertEquals("first\n\n", text(screen("A"), 0));
 }

 @Test
 public void statsAgreeWithTheStore() throws Exception {
  addNote("One", "1");
  addNote("Two", "2");
  Displayable stats = menu(2, "System");
  RecordStore rs = RecordStore.openRecordStore("notes", false);
  // Item 0 holds the note count; item 3 must equal the store's getSize in bytes.
  assertEquals("2", text(stats, 0));
  assertEquals(rs.getSize() + "", text(stats, 3));
 }

 @Test
 public void aboutShowsItsTwoEntries() throws Exception {
  Form about = (Form) menu(3, "System");
  assertEquals(2, about.size());
  assertEquals("What is MobileNotepad?", ((StringItem) about.get(0)).getLabel());
  assertEquals("Made By", ((StringItem) about.get(1)).getLabel());
 }

 @Test
 public void homeReturnsAndExitEndsTheMidlet() throws Exception {
  menu(3, "System");
  press("homeCommand");
  screen("MobileNotepad 1.0");
  // Exit should end the MIDlet. The poll waits until the bridge reports a different one, and the
  // next @Before then launches a new host.
  press("exitCommand");
  for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; i++) {
   Thread.sleep(50);
  }
  assertTrue(MIDletBridge.getCurrentMIDlet() != app);
 }
}
