/*
 * A notepad MIDlet that keeps each note as one record in the record store named "notes". Every
 * screen registers this object as its command listener, so every button press comes back to
 * commandAction, which dispatches by command identity. A note is stored as title, char 30,
 * content, char 31 and a millisecond timestamp. showNotes lists the notes and fills indexMap,
 * which maps list positions to record ids; viewing, editing and deleting all resolve the selected
 * note through that map. The fields titleField and contentBox carry text between the two steps of
 * adding a note (addNote, addContent, saveNewNote) and editing one (editTitle, editNote,
 * saveEdit).
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MobileNotepad extends MIDlet implements CommandListener {

 public Command exitCommand = new Command("Exit",Command.EXIT,1);
 /**
  * The two "Select" commands are separate objects even though their labels match, so commandAction
  * can send them to the main menu and the notes list respectively.
  */
 public Command mainSelectCommand = new Command("Select",Command.OK,1);
 public Command homeCommand = new Command("Home",Command.CANCEL,1);
 public Command addNoteCommand = new Command("Add Note",Command.OK,1);
 public Command okCommand = new Command("OK",Command.OK,1);
 public Command notesSelectCommand = new Command("Select",Command.OK,1);
 public Command editNoteCommand = new Command("Edit Note",Command.OK,1);
 public Command deleteNoteCommand = new Command("Delete Note",Command.OK,1);
 public Command confirmDeleteCommand = new Command("Yes, delete",Command.OK,1);
 /**
  * The two "Done" commands are also told apart only by identity: the title one opens the content
  * box (editNote), and the content one writes the record (saveEdit).
  */
 public Command doneTitleCommand = new Command("Done",Command.OK,1);
 public Command doneContentCommand = new Command("Done",Command.OK,1);
 
 public List mainList;
 public List notesList;
 public String version = "1.0";
 public TextField titleField;
 public TextBox contentBox;
 /**
  * Keys are list positions as decimal strings and values are record ids as strings. For example,
  * if ids 1, 2 and 4 exist and id 3 was deleted, showNotes stores "0"->"4", "1"->"2" and "2"->"1".
  */
 public Hashtable indexMap;
 
 public MobileNotepad() {
  String[] mainListStrings = new String[]{"Show Notes", "Add Note", "Stats", "About"};
  // The order of mainListStrings fixes the indexes 0 to 3 that commandAction tests against.
  mainList = new List("MobileNotepad "+version,List.IMPLICIT,mainListStrings,null);
 }

 public void startApp() {
  mainList.addCommand(exitCommand);
  mainList.addCommand(mainSelectCommand);
  mainList.setCommandListener(this);
  Display.getDisplay(this).setCurrent(mainList);
 }

 public void pauseApp() {
 }

 public void destroyApp(boolean unconditional) {
 }
 
 /**
  * Commands are compared with ==, so only the exact Command objects held in the fields trigger an
  * action.
  */
 public void commandAction(Command c, Displayable d) {
  if (c == exitCommand) {
   destroyApp(false);
   notifyDestroyed();
  } else if (c == mainSelectCommand) {
   // getSelectedIndex is read on each branch test, so the branches must stay in the same order as
   // mainListStrings.
   if (mainList.getSelectedIndex() == 0) {
    showNotes();
   } else if(mainList.getSelectedIndex() == 1) {
    addNote();
   } else if(mainList.getSelectedIndex() == 2) {
    showStats();
   } else if(mainList.getSelectedIndex() == 3) {
    showAbout();
   }
  } else if(c == homeCommand) {
   Display.getDisplay(this).setCurrent(mainList);  
  } else if(c == okCommand) {
   addContent();
  } else if(c == addNoteCommand) {
   saveNewNote();
  }  else if(c == notesSelectCommand) {
   viewNote();
  } else if(c == editNoteCommand) {
   editTitle();
  } else if(c == deleteNoteCommand) {
   confirmDelete();
  } else if (c == confirmDeleteCommand) {
   deleteNote();
  }  else if (c == doneTitleCommand) {
   editNote();
  } else if(c == doneContentCommand) {
   saveEdit();
  }
 }
 
 public final void showAbout() {
  try {
   Form demoForm = new Form("System");
   demoForm.append(
    new StringItem(   "What is MobileNotepad?"  ,
     "MobileNotepad is a simple application which lets you store notes. " +
     "You could use it for various things such as a personal diary, " +
     "a reminder store etc." 
     )
    );
   demoForm.append(
    new StringItem(   "Made By", "Pocket-Apps.example 2006"  
     )
    );
   demoForm.addCommand(homeCommand);
   demoForm.setCommandListener(this);
   Display.getDisplay(this).setCurrent(demoForm);

  } catch (Exception ex) {
   showError(ex);
  }
 }
 
 public final void showStats() {
  RecordStore rs = null;
  try {
   // Passing false means a missing store raises RecordStoreNotFoundException instead of being
   // created, and showError turns that into the "No notes found" hint.
   rs = RecordStore. openRecordStore("notes", false); 
   
   Form demoForm = new Form("System");
   demoForm.append(
    new StringItem(   "# of records"  ,rs.getNumRecords()+""
     )
    );
   demoForm.append(
    new StringItem(   "Version"  ,
     rs.getVersion()+""  
     )
    );
   demoForm.append(
    new StringItem(   "Bytes Available"  ,
     rs.getSizeAvailable()+""
     )
    );
   demoForm.append(
    new StringItem(   "Bytes Used"  ,
     rs.getSize()+""
     )
    );
   demoForm.append(
    new StringItem(   "Last Mod"  ,
    new Date(rs.getLastModified())+""
     )
    );
  
   demoForm.addCommand(homeCommand);
   demoForm.setCommandListener(this);
   Display.getDisplay(this).setCurrent(demoForm);

  } catch (Exception ex) {
   showError(ex);
  } finally {
   // If the open failed, rs is still null, and the empty catch swallows the resulting
   // NullPointerException along with any close error.
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }

 }
 
 
 public final void showError(Exception ex) {
  Form demoForm = new Form("Error");
  String exString = ex.toString();
  // The exception is recognised by its class name appearing in toString() rather than by an
  // instanceof test.
  if(exString.indexOf("RecordStoreNotFoundException") != -1) {
   demoForm.append("No notes found. To create a note click 'Add Note'.");
  } else {
   demoForm.append(ex.toString());
  }
  demoForm.addCommand(homeCommand);
  demoForm.setCommandListener(this);
  Display.getDisplay(this).setCurrent(demoForm);
 }

 public final void showMessage(String msg) {
  Form demoForm = new Form("Message");
  demoForm.append(msg);
  demoForm.addCommand(homeCommand);
  demoForm.setCommandListener(this);
  Display.getDisplay(this).setCurrent(demoForm);
 }
 
 public final void editNote() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("notes", false);

   // If the selected position has no entry in indexMap, get returns null and the key becomes
   // "null". parseInt then throws NumberFormatException, which lands in showError.
   int recordId = Integer.parseInt(""+indexMap.get(notesList.getSelectedIndex()+""));
   
   byte[] payload = rs.getRecord(recordId);
   
   String noteString = new String(payload);
   // The first char 30 ends the title, and the first char 31 ends the content. For
   // "Shop"+30+"milk"+31+"1150000000000" this yields "Shop", "milk" and "1150000000000". If a
   // separator is missing, indexOf returns -1 and substring throws.
   String title = noteString.substring(0,noteString.indexOf(""+(char)30));
   String content = noteString.substring(noteString.indexOf(""+(char)30)+1,noteString.indexOf(""+(char)31));
   String dateposted = noteString.substring(noteString.indexOf(""+(char)31)+1,noteString.length());
   
   // The content box reuses the 1000-character limit from addContent. The saved title comes from
   // the titleField that editTitle filled just before this step.
   contentBox = new TextBox("Edit Content",content,1000,TextField.ANY);
   contentBox.addCommand(homeCommand);
   contentBox.addCommand(doneContentCommand);
   contentBox.setCommandListener(this);
   Display.getDisplay(this).setCurrent(contentBox);
   
  } catch (Exception e) {
   showError(e);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
  
  
 } 
 
 public final void confirmDelete() {
  try {
   Alert alert = new Alert("Confirm Delete");
   alert.setString("Are you sure?");
   // FOREVER keeps the alert up until the user acts. Adding a command replaces the alert's default
   // dismiss command, so the way out is "Yes, delete" or "Home", which keeps the note.
   alert.setTimeout(Alert.FOREVER);
   alert.addCommand(confirmDeleteCommand);
   alert.addCommand(homeCommand);
   alert.setCommandListener(this);
   Display.getDisplay(this).setCurrent(alert);
  } catch (Exception e) {
   showError(e);
  }  
 }
 
 public final void deleteNote() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("notes", false);
   int recordId = Integer.parseInt(""+indexMap.get(notesList.getSelectedIndex()+""));
   // The list on screen and indexMap are not updated here; they are refreshed only when showNotes
   // runs again from the main menu.
   rs.deleteRecord(recordId);
   showMessage("Deleted.");
  } catch (Exception e) {
   showError(e);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
   
 }
 
 public final void viewNote() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("notes", false);
   
   int recordId = Integer.parseInt(""+indexMap.get(notesList.getSelectedIndex()+""));
   byte[] payload = rs.getRecord(recordId);
   String noteString = new String(payload);
   String title = noteString.substring(0,noteString.indexOf(""+(char)30));
   String content = noteString.substring(noteString.indexOf(""+(char)30)+1,noteString.indexOf(""+(char)31));
   String dateposted = noteString.substring(noteString.indexOf(""+(char)31)+1,noteString.length());
   
   Form demoForm = new Form(title);
   demoForm.append(content+"\n\n");
   // The stored digits are milliseconds since the epoch, and Date.toString formats them in the
   // device's default style.
   demoForm.append("--Posted at "+new Date(Long.parseLong(dateposted)));
   
   demoForm.addCommand(homeCommand);
   demoForm.setCommandListener(this);
   Display.getDisplay(this).setCurrent(demoForm);

  } catch (Exception ex) {
   showError(ex);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
   
 }
 
 /**
  * Reads the stream in chunks of up to 1024 bytes until read returns -1. Any exception, including
  * a NullPointerException from a null stream, returns null instead.
  */
 private static byte[] readStream(InputStream in)
    {
 int ch;
 byte[] data = new byte[1024];
 ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
 try
 {
  while ((ch = in.read(data)) != -1)
      {
   bo.write(data,0,ch);
      }
 }
 catch(Exception ex)
 {
  System.err.println("Can't get image data: " + ex);
  
  return null;
 }
 
    return bo.toByteArray();
    }
 
 public final void showNotes() {
  RecordStore rs = null;
  notesList = new List("Your Notes",List.IMPLICIT);
  int count = 0;
  indexMap = new Hashtable();
  Image resource = null;
  try {
   rs = RecordStore.openRecordStore("notes", false);
   // Record ids start at 1 and getNextRecordID is one past the highest id ever assigned. When it
   // returns 5, the loop tries ids 4, 3, 2 and 1.
   int nextRecordId = rs.getNextRecordID();
   
   try {
     // If the icon resource is missing or unreadable, the exception is swallowed and resource
     // stays null, so the titles are listed without an image.
     InputStream pngIn = this.getClass().getResourceAsStream("/pin.png");
     byte[] data = readStream(pngIn);
     resource = Image.createImage(data, 0, data.length);
     pngIn.close();
   }
   catch (Exception e)
      {
      }  
   
   // Walk the record ids newest first; deleted ids throw and are skipped
   for(int i = nextRecordId-1;i>0;i--) {
    try {
     byte[] payload = rs.getRecord(i);
     
     
     String noteString = new String(payload);
     
     String title = noteString.substring(0,noteString.indexOf(""+(char)30));
     String content = noteString.substring(noteString.indexOf(""+(char)30)+1,noteString.indexOf(""+(char)31));
     String dateposted = noteString.substring(noteString.indexOf(""+(char)31)+1,noteString.length());
     
     if(resource == null) {
      notesList.append(title,null);
     } else {
      notesList.append(title,resource);
     }
     
     // count only advances after a record parses successfully, so the map keys stay equal to the
     // list positions even when ids are skipped.
     indexMap.put(count+"",i+"");
     count++;
    } catch (Exception ex) { }
    
   }   
  } catch (Exception ex) {
   showError(ex);
   // On failure to open the store, the error form is shown and the notes list is never displayed.
   return;
  }

  try {
   rs.closeRecordStore();
  } catch (Exception ex) {
  }
  
  notesList.addCommand(homeCommand);
  notesList.addCommand(notesSelectCommand);
  notesList.addCommand(editNoteCommand);
  notesList.addCommand(deleteNoteCommand);
  notesList.setCommandListener(this);
  Display.getDisplay(this).setCurrent(notesList);
    
 }
 
 public final void editTitle() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("notes", false);

   int recordId = Integer.parseInt(""+indexMap.get(notesList.getSelectedIndex()+""));
   
   byte[] payload = rs.getRecord(recordId);
   
   String noteString = new String(payload);
   String title = noteString.substring(0,noteString.indexOf(""+(char)30));
   String content = noteString.substring(noteString.indexOf(""+(char)30)+1,noteString.indexOf(""+(char)31));
   String dateposted = noteString.substring(noteString.indexOf(""+(char)31)+1,noteString.length());
   
   Form demoForm = new Form("Edit Title");
   
   // The title field is limited to 100 characters, the same as in addNote, and starts with the
   // stored title.
   titleField = new TextField("Title", title, 100, TextField.ANY);
   demoForm.append(titleField);   
   demoForm.addCommand(homeCommand);
   demoForm.addCommand(doneTitleCommand);
   demoForm.setCommandListener(this);
   Display.getDisplay(this).setCurrent(demoForm);
   
  } catch (Exception e) {
   showError(e);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
 }
 
 public final void addNote() {
  Form demoForm = new Form("Title");
  
  // titleField must outlive this form, because saveNewNote reads it after the content screen.
  titleField = new TextField("Title", "", 100, TextField.ANY);
  demoForm.append(titleField);
  
  demoForm.addCommand(homeCommand);
  demoForm.addCommand(okCommand);
  demoForm.setCommandListener(this);
  Display.getDisplay(this).setCurrent(demoForm);
   
 }
 
 public final void addContent() {
  // The box allows at most 1000 characters, and saveNewNote later reads it through the contentBox
  // field.
  contentBox = new TextBox("Content","",1000,TextField.ANY);
  contentBox.addCommand(homeCommand);
  contentBox.addCommand(addNoteCommand);
  contentBox.setCommandListener(this);
  Display.getDisplay(this).setCurrent(contentBox);
 }
 
 public final void saveEdit() {
  RecordStore rs = null;
  try {
   // Passing true creates the store if it does not exist.
   rs = RecordStore.openRecordStore("notes", true);
   
   // The timestamp is refreshed on every edit, so viewNote shows the time of the last edit rather
   // than the time the note was created.
   String stampNow = new Date().getTime()+"";
   
   String newNote = titleField.getString()+(char)30+contentBox.getString()+(char)31+stampNow;         
   byte[] payload = newNote.getBytes();
   // setRecord overwrites the record under the same id, so its position in showNotes, which orders
   // by id, does not change.
   rs.setRecord(Integer.parseInt(""+indexMap.get(notesList.getSelectedIndex()+"")), payload, 0, payload.length);
   showMessage("Edited.");

  } catch (Exception ex) {
   showError(ex);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
 
 }
 
 public final void saveNewNote() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("notes", true);

   String stampNow = new Date().getTime()+"";
   
   // Record layout: title, char 30, content, char 31, timestamp
   String newNote = titleField.getString()+(char)30+contentBox.getString()+(char)31+stampNow;         
   // getBytes and the readers' new String(payload) both use the platform default encoding, so text
   // written here decodes the same way when read back.
   byte[] payload = newNote.getBytes();
   // addRecord assigns the next id, which makes the new note the first entry the next time
   // showNotes runs.
   rs.addRecord(payload, 0, payload.length);
   showMessage("Note Added OK");

  } catch (Exception ex) {
   showError(ex);
  } finally {
   try { rs.closeRecordStore(); } catch (Exception ex) { }
  }
 
 }

}
