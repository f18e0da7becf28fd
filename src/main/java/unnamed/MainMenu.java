/*
 * Serves as the application's main menu: an implicit list whose seven or fewer items start login,
 * edit the account, pick a presence status, open settings, browse saved chats, show data
 * statistics or start activation. loadSettings must run once after construction, because it reads
 * credentials and server values from record store "U00000" and numeric options from "U00001", then
 * appends the items whose positions commandAction relies on. Later edits go back to storage
 * through saveCredentials, saveServer and saveOption and are mirrored in the public fields that
 * other screens read. The static saveRecordValue and closeStore helpers are shared by all the
 * storage code here, and confirm dialogs report back through handleConfirm and handleCancel.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Singleton menu, reached through getInstance, that also receives confirm-dialog results as a
 * ConfirmListener.
 */
public final class MainMenu extends List implements CommandListener, ConfirmListener {

    /**
     * Read from record 1 of "U00000"; the value "trial" creates messageQueue and adds the
     * activation item at the end of the menu.
     */
    public String licenseType = null;
    public String userName = null;
    public String password = null;
    /**
     * Record 5 of "U00000"; while it is null, startLogin shows confirm dialog code 3 instead of
     * connecting at once.
     */
    private String activationState = null;
    /**
     * These options mirror records 2, 3, 6, 7 and 8 of "U00001" and change only after the matching
     * write succeeds.
     */
    public int sortMode = 0;
    public int soundMode = 0;
    public int windowMode = 0;
    public int reconnectMode = 0;
    public int largeScreenMode = 0;
    /**
     * Host and port are kept as text from records 6 and 7 of "U00000".
     */
    public String serverHost = null;
    public String serverPort = null;
    /**
     * Index into PresenceStatus.codes(), kept in record 1 of "U00001"; it selects both the label
     * of item 2 and the status sent by connect.
     */
    private int statusIndex = 0;
    private ContactListScreen contactListScreen;
    public static MainMenu instance;
    /**
     * Holds a Vector only for a trial license; it is null otherwise and after resetInstance.
     */
    public static Vector messageQueue;
    public static int retryCount;

    /**
     * No items are appended here, so the list stays empty until loadSettings runs. Because
     * openCommand is also the select command, choosing an item reaches commandAction as
     * openCommand. insertMode is zeroed until record 4 of "U00001" is read.
     */
    public MainMenu() {
        super("UltraIM", List.IMPLICIT);
        addCommand(UltraIM.openCommand);
        addCommand(UltraIM.resetCommand);
        addCommand(UltraIM.instructionsCommand);
        addCommand(UltraIM.aboutCommand);
        addCommand(UltraIM.exitCommand);
        setCommandListener(this);
        setSelectCommand(UltraIM.openCommand);
        setFitPolicy(List.TEXT_WRAP_OFF);
        Conversation.insertMode = 0;
    }

    public static final MainMenu getInstance() {
        // Creates the menu on first use; after resetInstance the next call builds a fresh, empty
        // menu.
        if (MainMenu.instance == null) {
            MainMenu.instance = new MainMenu();
        }
        return MainMenu.instance;
    }

    public static final void resetInstance() {
        if (MainMenu.instance != null) {
            MainMenu.instance = null;
        }
        // The queue is cleared even when no instance existed.
        MainMenu.messageQueue = null;
    }

    /**
     * Both stores are opened without creating them, so a missing store jumps straight to the catch
     * block. Text records use "*" as the stored marker for empty and then leave the field as it
     * was. Numeric records are parsed, and an empty one is repaired to "0". Records are read in
     * order, so a failure part way leaves earlier fields set and later ones at their previous
     * values.
     */
    public final void loadSettings(ActivationScreen activationScreen) {
        MainMenu.retryCount = 0;
        RecordStore recordStore1 = null;
        RecordStore recordStore2 = null;
        try {

            recordStore1 = RecordStore.openRecordStore("U00000", false);
            recordStore2 = RecordStore.openRecordStore("U00001", false);
            this.licenseType = new String(recordStore1.getRecord(1));
            // The same "trial" test decides at the end of this method whether the activation item
            // is appended.
            if (this.licenseType.equals("trial")) {

                MainMenu.messageQueue = new Vector();
            } else {

                MainMenu.messageQueue = null;
            }
            byte[] byteArray = recordStore1.getRecord(3);
            if (byteArray != null && byteArray.length > 0) {
                String str = new String(byteArray);
                // "*" is what saveCredentials and saveRecordValue write for an empty value, so
                // reading it back keeps the field null.
                if (!str.equals("*"))
                    this.userName = str;
            }
            byte[] byteArray2 = recordStore1.getRecord(4);
            if (byteArray2 != null && byteArray2.length > 0) {
                String str2 = new String(byteArray2);
                if (!str2.equals("*"))
                    this.password = str2;
            }
            byte[] byteArray3 = recordStore1.getRecord(5);
            if (byteArray3 != null && byteArray3.length > 0) {
                String str3 = new String(byteArray3);
                if (!str3.equals("*"))
                    this.activationState = str3;
            }
            byte[] byteArray4 = recordStore1.getRecord(6);
            if (byteArray4 != null && byteArray4.length > 0) {
                String str4 = new String(byteArray4);
                if (!str4.equals("*"))
                    this.serverHost = str4;
            }
            byte[] byteArray5 = recordStore1.getRecord(7);
            if (byteArray5 != null && byteArray5.length > 0) {
                String str5 = new String(byteArray5);
                if (!str5.equals("*"))
                    this.serverPort = str5;
            }
 // For example, record 1 holding "2" gives statusIndex 2, and item 2 later shows the label for
 // PresenceStatus.codes()[2].
 byte[] byteArray6 = recordStore2.getRecord(1);
            if (byteArray6 != null && byteArray6.length > 0) {
                // Text that is not a number throws NumberFormatException, which skips every later
                // record through the catch block.
                this.statusIndex = Integer.parseInt(new String(byteArray6));
            } else {
                // Writing "0" back means the next load finds a parsable value instead of repairing
                // the record again.
                this.statusIndex = 0;
                byte[] bytes = "0".getBytes();
                recordStore2.setRecord(1, bytes, 0, bytes.length);
            }
            byte[] byteArray7 = recordStore2.getRecord(2);
            if (byteArray7 != null && byteArray7.length > 0) {
                this.sortMode = Integer.parseInt(new String(byteArray7));
            } else {
                this.sortMode = 0;
                byte[] bytes2 = "0".getBytes();
                recordStore2.setRecord(2, bytes2, 0, bytes2.length);
            }
            byte[] byteArray8 = recordStore2.getRecord(3);
            if (byteArray8 != null && byteArray8.length > 0) {
                this.soundMode = Integer.parseInt(new String(byteArray8));
            } else {
                this.soundMode = 0;
                byte[] bytes3 = "0".getBytes();
                recordStore2.setRecord(3, bytes3, 0, bytes3.length);
            }
            byte[] byteArray9 = recordStore2.getRecord(4);
            if (byteArray9 != null && byteArray9.length > 0) {
                Conversation.insertMode = Integer.parseInt(new String(byteArray9));
            } else {
                Conversation.insertMode = 0;
                byte[] bytes4 = "0".getBytes();
                recordStore2.setRecord(4, bytes4, 0, bytes4.length);
            }
            byte[] byteArray10 = recordStore2.getRecord(5);
            if (byteArray10 != null && byteArray10.length > 0) {
                ClientApp.theme = Integer.parseInt(new String(byteArray10));
            } else {
                ClientApp.theme = 0;
                byte[] bytes5 = "0".getBytes();
                recordStore2.setRecord(5, bytes5, 0, bytes5.length);
            }
            byte[] byteArray11 = recordStore2.getRecord(6);
            if (byteArray11 != null && byteArray11.length > 0) {
                this.windowMode = Integer.parseInt(new String(byteArray11));
            } else {
                this.windowMode = 0;
                byte[] bytes6 = "0".getBytes();
                recordStore2.setRecord(6, bytes6, 0, bytes6.length);
            }
            byte[] byteArray12 = recordStore2.getRecord(7);
            if (byteArray12 != null && byteArray12.length > 0) {
                this.reconnectMode = Integer.parseInt(new String(byteArray12));
            } else {
                this.reconnectMode = 0;
                byte[] bytes7 = "0".getBytes();
                recordStore2.setRecord(7, bytes7, 0, bytes7.length);
            }
            // On the first run record 8 is not read; the mode comes from the shorter screen side
            // instead.
            if (UltraIM.firstRun) {
                // Handle first run
                UltraIM.firstRun = false;
                int screenWidth = this.getWidth();
                int screenHeight = this.getHeight();
                // For example, a 240x320 screen gives 240, so the mode keeps its current value and
                // record 8 is not written; 360x640 gives 360, which is over 260, so the mode
                // becomes 1 and "1" is stored.
                int screenSize = (screenWidth <= screenHeight) ? screenWidth : screenHeight;
                if (screenSize > 260) {
                    this.largeScreenMode = 1;
                    byte[] bytes8 = "1".getBytes();
                    recordStore2.setRecord(8, bytes8, 0, bytes8.length);
                }
            } else {
                byte[] byteArray13 = recordStore2.getRecord(8);
                if (byteArray13 != null && byteArray13.length > 0) {
                    this.largeScreenMode = Integer.parseInt(new String(byteArray13));
                } else {
                    this.largeScreenMode = 0;
                    byte[] bytes9 = "0".getBytes();
                    recordStore2.setRecord(8, bytes9, 0, bytes9.length);
                }
            }
        }
        catch (Exception ex) {
            // Only the credentials are cleared; fields read before the failure keep their values.
            this.userName = null;
            this.password = null;
        } finally {
            // Runs on success and failure alike; closeStore accepts the null left when an open
            // failed.
            closeStore(recordStore1);
            closeStore(recordStore2);
        }
        // The icons are loaded only while scaleMode is still -1, so the first load fixes the scale
        // for later menus.
        if (StatusIcons.scaleMode == -1) {
            StatusIcons.scaleMode = this.largeScreenMode;
            new StatusIcons().loadIcons();
        }
        // Append order fixes the indices 0 to 6 that commandAction switches on, so new items must
        // keep it in step.
        this.append("إتصال", StatusIcons.busyIcon);
        this.append(this.formatAccountLabel(this.userName), StatusIcons.idleIcon);
        Object[] statusData = this.buildStatusItem(this.statusIndex);
        this.append((String) statusData[0], (Image) statusData[1]);
        this.append("الإعدادات", StatusIcons.awayIcon);
        this.append("محفوظات الدردشة", StatusIcons.onlineIcon);
        this.append("عداد البيانات", StatusIcons.blockedIcon);
        if (this.licenseType.equals("trial")) {
            this.append("تفعيل", StatusIcons.brbIcon);
        }
    }

    public final String formatAccountLabel(final String label) {
        String userLabel = label;
        // Null or empty becomes "none"; for example "bob" gives "Acnt.: bob" and null gives
        // "Acnt.: none".
        if (label == null || userLabel.length() == 0) {
            userLabel = "none";
        }
        return new StringBuffer().append("Acnt.: ").append(userLabel).toString();
    }

    /**
     * Returns a pair whose element 0 is the item text and element 1 is the icon looked up by the
     * status code. index must lie within PresenceStatus.codes() or the array access throws.
     */
    public final Object[] buildStatusItem(final int index) {
        final Object[] array = new Object[2];
        final String s = PresenceStatus.codes()[index];
        final String s2 = PresenceStatus.label(s);
        array[0] = new StringBuffer().append("تسجيل دخول بحالة: ").append(s2).toString();
        array[1] = StatusIcons.statusIcons.get(s);
        return array;
    }

    public final int getTheme() { return ClientApp.theme; }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == UltraIM.exitCommand) {
            exitApp();
            return;
        }
        // Index 6 reaches showActivation only when the trial item was appended.
        if (command == UltraIM.openCommand) {
            // getSelectedIndex returns -1 when nothing is selected, which falls to the default
            // branch.
            final int selectedIndex = this.getSelectedIndex();
            switch (selectedIndex) {
                case 0:
                    this.startLogin();
                    break;
                case 1:
                    this.editAccount();
                    break;
                case 2:
                    this.chooseStatus();
                    break;
                case 3:
                    this.openSettings();
                    break;
                case 4:
                    this.showSavedChats(this, false);
                    break;
                case 5:
                    this.showStats();
                    break;
                case 6:
                    this.showActivation(this);
                    break;
                default:
                    return;
            }
            return;
        }
        if (command == UltraIM.resetCommand) {
            // The number given to each ConfirmDialog is the code that handleConfirm and
            // handleCancel branch on: 0 reset, 1 instructions, 2 about, 3 activation.
            UltraIM.display.setCurrent(new ConfirmDialog(this, "هل تريدإعادة ضبط الإعدادات الإفتراضية.", 0));
            return;
        }
        if (command == UltraIM.instructionsCommand) {
            UltraIM.display.setCurrent(new ConfirmDialog(this, null, 1));
            return;
        }
        if (command == UltraIM.aboutCommand) {
            UltraIM.display.setCurrent(new ConfirmDialog(this, null, 2));
        }
    }

    public final void startLogin() {
        // Missing or empty credentials open the login form in mode 0; otherwise the activation
        // check runs before connect.
        if (this.userName == null || this.userName.length() == 0 || this.password == null || this.password.length() == 0) {
            UltraIM.display.setCurrent(new LoginForm(this, 0));
            return;
        }
        if (this.activationState == null) {
            UltraIM.display.setCurrent(new ConfirmDialog(this, null, 3));
            return;
        }
        this.connect();
    }

    public final void connect() {
        // The listener is started before ContactListScreen is built, because it is passed into the
        // constructor. The user name is sent lowercased.
        final ConnectProgress connectListener = new ConnectProgress();
        connectListener.start();
        // The status code sent at login is taken from the current statusIndex, so a changed status
        // applies on the next connect.
        final String s = PresenceStatus.codes()[this.statusIndex];
        (this.contactListScreen = new ContactListScreen(this.userName.toLowerCase(), this.password, this.licenseType, this.serverHost, this.serverPort, s, this.sortMode, connectListener)).startLogin();
    }

    public final void editAccount() {
        UltraIM.display.setCurrent(new LoginForm(this, 3));
    }

    public final void chooseStatus() {
        // The current statusIndex is passed as the last argument to the form.
        UltraIM.display.setCurrent(new SettingsForm(null, null, 0, 0, this.statusIndex));
    }

    public final void openSettings() {
        UltraIM.display.setCurrent(new SettingsList(null, 0));
    }

    /**
     * Each record of "U00002" is turned into one entry of the chat list through Checksum.checksum.
     * An empty store is deleted, and a missing store throws; in both cases shown stays false and
     * the error alert appears instead of the list.
     */
    public final void showSavedChats(final Displayable current, boolean hasRecords) {
        RecordStore open = null;
        boolean shown = false;
        try {
            open = RecordStore.openRecordStore("U00002", false);
            final int numRecords = open.getNumRecords();
            if (numRecords > 0) {
                final String[] array = new String[numRecords];
                final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
                int i = 0;
                while (enumerateRecords.hasNextElement()) {
                    final byte[] nextRecord = enumerateRecords.nextRecord();
                    array[i] = Checksum.checksum(nextRecord, 0, nextRecord.length);
                    ++i;
                }
                enumerateRecords.destroy();
                final ChatListScreen chatList = new ChatListScreen(null, current, array, 1, hasRecords);
                // shown is set only after the list was built, so an exception while building still
                // leads to the alert.
                shown = true;
                UltraIM.display.setCurrent(chatList);
            } else {

                // The store is closed before deleteRecordStore because RMS refuses to delete an
                // open store; the second close in finally then has nothing left to release.
                closeStore(open);
                RecordStore.deleteRecordStore("U00002");
            }
        }
        catch (Exception exception) {
        } finally {
            closeStore(open);
        }
        if (!shown) {
            final Alert current2;
            (current2 = new Alert("", "\u0644\u0627 \u064a\u0648\u062c\u062f\u200e \u200e\u0645\u062d\u0641\u0648\u0638\u0627\u062a \u062f\u0631\u062f\u0634\u0629", null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
            UltraIM.display.setCurrent(current2);
        }
    }

    /**
     * Deletes the record store called name first; if that throws, nothing else runs and false is
     * returned. Then the record at position index, counted in the same enumeration order used by
     * showSavedChats, is removed from "U00002", and the store itself is deleted once empty.
     * Returns true only when a record was deleted.
     */
    public final boolean removeChatRecord(int index, final String name) {
        boolean removed = false;
        RecordStore open = null;
        try {
            RecordStore.deleteRecordStore(name);
            open = RecordStore.openRecordStore("U00002", false);
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
            for (int n = 0; enumerateRecords.hasNextElement(); ++n) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                if (n == index) {
                    open.deleteRecord(nextRecordId);
                    removed = true;
                    break;
                }
            }
            enumerateRecords.destroy();
            if (open.getNumRecords() <= 0) {
                closeStore(open);
                RecordStore.deleteRecordStore("U00002");
            }
        }
        catch (Exception exception) {
        } finally {
            closeStore(open);
        }
        return removed;
    }

    public final void showActivation(final Displayable current) {
        try {
            // Any failure, such as "U00000" being absent, is swallowed and the menu stays on
            // screen.
            final ActivationScreen current2 = new ActivationScreen(current, RecordStore.openRecordStore("U00000", false));
            current2.checkRegistration();
        } catch (Exception exception) {
        }
    }

    public final void showStats() {
        StatsManager.getInstance().showStats(this, false, false);
    }

    public final void updateAccountItem(final String userName, final String password) {
        this.userName = userName;
        this.password = password;
        // Item 1 is replaced in place with its current image, keeping the item order intact.
        this.set(1, this.formatAccountLabel(this.userName), this.getImage(1));
    }

    /**
     * Empty values are stored as "*", but the in-memory fields get the original arguments, which
     * may be null or empty. The fields change only after both writes succeed; if record 4 fails
     * after record 3, the store holds the new name with the old password.
     */
    public final void saveCredentials(String value, String pass) {
        String storedValue = value;
        if (value == null || value.length() == 0) {

            storedValue = "*";
        }
        String storedPass = pass;
        if (pass == null || pass.length() == 0) {

            storedPass = "*";
        }
        final byte[] bytes = storedValue.getBytes();
        final byte[] bytes2 = storedPass.getBytes();
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("U00000", false);
            open.setRecord(3, bytes, 0, bytes.length);
            open.setRecord(4, bytes2, 0, bytes2.length);
            this.updateAccountItem(value, pass);
        } catch (Exception ex) {
        } finally { closeStore(open); }
    }

    public final void saveServer(final String serverHost, final String serverPort) {
        final byte[] bytes = serverHost.getBytes();
        final byte[] bytes2 = serverPort.getBytes();
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("U00000", false);
            open.setRecord(6, bytes, 0, bytes.length);
            open.setRecord(7, bytes2, 0, bytes2.length);
            // The fields are set only after both records were written.
            this.serverHost = serverHost;
            this.serverPort = serverPort;
        } catch (Exception ex) {
        } finally { closeStore(open); }
    }

    /**
     * Option n is stored in record n + 1 of "U00001". For example, option 5 (window mode) goes to
     * record 6. The in-memory value changes only when the write succeeds.
     */
    public final void saveOption(final int n, final int n2) {
        // Codes outside 0 to 7 match no case and change nothing.
        switch (n) {
            case 0:
                if (saveRecordValue(1, String.valueOf(n2), "U00001")) {
                    this.statusIndex = n2;
                    final Object[] statusData = this.buildStatusItem(n2);
                    // Deleting and inserting at position 2 refreshes the status item without
                    // shifting the indices commandAction depends on.
                    this.delete(2);
                    this.insert(2, (String) statusData[0], (Image) statusData[1]);
                }
                break;
            case 1:
                if (saveRecordValue(2, String.valueOf(n2), "U00001")) {
                    this.sortMode = n2;
                }
                break;
            case 2:
                if (saveRecordValue(3, String.valueOf(n2), "U00001")) {
                    this.soundMode = n2;
                }
                break;
            case 3:
                if (saveRecordValue(4, String.valueOf(n2), "U00001")) {
                    Conversation.insertMode = n2;
                }
                break;
            case 4:
                if (saveRecordValue(5, String.valueOf(n2), "U00001")) {
                    ClientApp.theme = n2;
                }
                break;
            case 6:
                if (saveRecordValue(7, String.valueOf(n2), "U00001")) {
                    this.reconnectMode = n2;
                }
                break;
            case 7:
                if (saveRecordValue(8, String.valueOf(n2), "U00001")) {
                    this.largeScreenMode = n2;
                    break;
                }
                break;
            case 5:
                if (saveRecordValue(6, String.valueOf(n2), "U00001")) {

                    this.windowMode = n2;
                    break;
                }
                break;
        }
    }

    public final void backToList() {
        // Dropping the reference lets the finished contact list be collected.
        this.contactListScreen = null;
        UltraIM.display.setCurrent(this);
    }

    public final void exitApp() {
        // Stats are saved only when a StatsManager already exists, so exiting does not create one.
        if (StatsManager.hasInstance()) {
            StatsManager.getInstance().saveStats();
        }
        UltraIM.instance.notifyDestroyed();
    }

    /**
     * After deleting "U00001", the large-screen mode is written back to record 8 so the scale
     * survives the reset. The result form offers only the exit command, so the user must restart
     * to reload settings.
     */
    public final void resetSettings() {
        try {
            // Opening and then fully closing the store releases open handles first, because
            // deleteRecordStore fails while the store is open.
            closeStore(RecordStore.openRecordStore("U00001", false));
        } catch (Exception exception) {
        }
        String message;
        try {
            RecordStore.deleteRecordStore("U00001");
            ActivationScreen.initStore();
            // This write opens "U00001" without creating it, so it succeeds only if initStore
            // leaves that store in place; its false result is ignored.
            saveRecordValue(8, String.valueOf(this.largeScreenMode), "U00001");
            message = "تم إعادة الضبط ،أعدتشغيل البرنامج";
        } catch (Exception ex) {
            message = "فشلت إعادة الضبط ،أعدتشغيل البرنامج";
        }
        final Form current;
        (current = new Form("")).append(message);
        current.addCommand(UltraIM.exitCommand);
        current.setCommandListener(this);
        UltraIM.display.setCurrent(current);
    }

    /**
     * Code 3 always connects and stores activation "1" only when checked is true. Code 0 resets the
     * settings. Every other code returns to the list.
     */
    public final void handleConfirm(final int code, final boolean checked) {
        if (code == 3) {
            if (checked && saveRecordValue(5, "1", "U00000")) {
                this.activationState = "1";
            }
            this.connect();
            return;
        }
        if (code == 0) {
            this.resetSettings();
            return;
        }
        UltraIM.display.setCurrent(this);
    }

    public final void handleCancel(final int code, final boolean checked) {
        // Same activation write as in handleConfirm, but cancelling never connects and always
        // returns to the menu.
        if (code == 3 && checked && saveRecordValue(5, "1", "U00000")) {
            this.activationState = "1";
        }
        UltraIM.display.setCurrent(this);
    }

    public static final void playSound(final int n) {
        // A soundMode of 1 mutes all sounds; 0 plays m1.mid and 1 plays m2.mid.
        if (instance.soundMode == 1) {
            return;
        }
        String resource = null;
        switch (n) {
            case 0:
                resource = "/icons/m1.mid";
                break;
            case 1:
                resource = "/icons/m2.mid";
                break;
        }
        try {
            final InputStream resourceAsStream = instance.getClass().getResourceAsStream(resource);
            final Player player = Manager.createPlayer(resourceAsStream, "audio/midi");
            player.start();
            // The calling thread sleeps for 500 ms so the tune can play before the player is
            // closed.
            Thread.sleep(500L);
            player.close();
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes value into the existing record n of the named store and returns whether it succeeded.
     * Empty or null values become "*". The store is not created and setRecord throws for a record
     * id that does not exist yet, so both must be present, for example record 8 of "U00001" in
     * resetSettings. Being static synchronized, concurrent callers write one at a time.
     */
    public static final synchronized boolean saveRecordValue(final int n, String value, final String recordStoreName) {
        if (value == null || value.length() == 0) {
            value = "*";
        }
        RecordStore open = null;
        final byte[] bytes = value.getBytes();
        try {
            open = RecordStore.openRecordStore(recordStoreName, false);
            open.setRecord(n, bytes, 0, bytes.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(open);
        }
    }

    // Keeps closing until the store throws, so every open reference is released.
    public static final void closeStore(final RecordStore recordStore) {
        // Null is accepted so callers can pass a store whose open failed.
        if (recordStore == null) {
            return;
        }
        try {
            while (true) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }
}
