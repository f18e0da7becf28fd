/*
 * Logs in on a background thread, then builds and keeps up an LCDUI contact list as session
 * callbacks report groups, contacts and status changes. It also routes incoming messages and
 * participant changes into Conversation objects. Rows live in two index-aligned sequences, the
 * List rows and displayedKeys: a header row is keyed by its group index as a string, and a contact
 * row by its email. The static ready and busy flags act as a polled lock between threads that
 * rewrite rows, and opening/openingKey stop two threads from creating the same conversation. Mode
 * 0 groups rows by the user's groups; mode 1 groups them as online and offline.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class ContactListScreen extends List
    implements Runnable, CommandListener, ConfirmListener
{

    /**
     * Set by showError together with errorDetail; the ok command on the error form reads both to
     * choose between activation, returning to the account list, or exiting.
     */
    public int errorType;
    public int errorDetail;
    /**
     * Stays null until run fetches the ClientApp instance, which is why disconnect checks it
     * before signing out.
     */
    public ClientApp session;
    public String account;
    public String password;
    public String licenceType;
    public String ownName;
    public String ownStatus;
    public String title;
    public String host;
    public String port;
    /**
     * 0 shows one header per user group; 1 shows only the online and offline headers (onlineGroup
     * and offlineGroup), so group.index means a different header in each mode.
     */
    public int mode;
    /**
     * While true, the title shows the new-message text and showList leaves it in place instead of
     * restoring title; the chats command and the empty-chats path clear it.
     */
    public boolean newMessageShown;
    /**
     * Makes only the first addGroup call switch the display to this list, reset the retry counter
     * and lay down the fixed headers.
     */
    public boolean firstRun;
    /**
     * Static, so it is shared by all instances. It is false while a thread rewrites rows or before
     * unlock is called, and toggleGroup, refreshIcons and the licence alert in run poll until it
     * is true.
     */
    public static boolean ready;
    /**
     * Static; toggleGroup, refreshIcons and an owning redrawRow set it while editing rows, and the
     * contact update methods sleep in 200 ms steps until it clears.
     */
    public static boolean busy;
    /**
     * Cleared when the user confirms an error, so a reconnect thread already sleeping in
     * scheduleReconnect does nothing when it wakes.
     */
    public boolean retryEnabled;
    /**
     * Told when login ends, successfully or not, then set to null in onConnected or showError so
     * it is not reused.
     */
    public ConnectProgress connectListener;
    public ContactList contacts;
    /**
     * Each group is stored under its server key; groups after the first are also stored under
     * their index string. The first group is stored only under its own key, so the "0" lookups in
     * showContact and rebuildList find it only when that key is "0".
     */
    public Hashtable groupsByKey;
    /**
     * Number of groups added since the first addGroup; it is also the index the next group
     * receives.
     */
    public int groupCount;
    /**
     * Hold members by presence in both modes (indexes 0 and 1), but appear as header rows only in
     * mode 1.
     */
    public ContactGroup onlineGroup, offlineGroup;
    /**
     * Row i of the List is described by element i here, so every insert, append or delete on the
     * List is paired with the same change on this Vector.
     */
    public Vector displayedKeys;
    public static WordTrie emotions = new WordTrie("/emotions/emotions.prop");
    /**
     * A one-to-one conversation can be reachable under both its session key and the contact's
     * email; a Multiway conversation only under its session key.
     */
    public Hashtable conversations;
    /**
     * Order used by the chat list screen and by clearConversations; conversations also keeps keys
     * that this Vector does not.
     */
    public Vector openConversations;
    /**
     * Static guard: while true, another thread that wants a conversation for openingKey sleeps in
     * 100 ms steps. It is set before creation and cleared once the conversation is registered,
     * here or in ConversationStarter.
     */
    public static boolean opening;
    public static String openingKey;

    /**
     * Only stores the login settings and resets the static flags, which are shared by all
     * instances; no connection is made until startLogin.
     */
    public ContactListScreen(String account, String password, String licenceType,
                      String host, String port, String status,
                      int mode, ConnectProgress connectListener) {
        super("", List.IMPLICIT);
        errorType = 0;
        errorDetail = 0;
        session = null;
        this.account = account;
        ownName = "";
        this.password = password;
        this.licenceType = licenceType;
        this.host = host;
        this.port = port;
        this.ownStatus = status;
        this.mode = mode;
        this.connectListener = connectListener;
        retryEnabled = true;
        firstRun = true;
        ready = false;
        busy = false;
        opening = false;
        openingKey = "";
    }

    /**
     * Login blocks on the network, so run is executed on a new thread instead of the caller's.
     */
    public final void startLogin() {
        Thread thread;
        thread = new Thread(this);
        thread.start();
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setBusy(boolean flag) {
        busy = flag;
    }

    /**
     * Ends in one of two ways: after a successful login it may show a licence warning, and on a
     * ProtocolException it records the failure and shows the error form.
     */
    public final void run() {
        try {
            session = ClientApp.getInstance();
            session.listener = this;
            session.login(account, password,
                       host, port, ownStatus);
            if (connectListener != null) {
                connectListener.finished();
            }
            // For a trial licence the count of remaining account changes is also handed to
            // Conversation.trialCount.
            if (licenceType.equals("trial")) {
                Conversation.trialCount = ChallengeSolver.remainingChanges();
            }
            int timesLeft;
            // A warning appears only with 10 or fewer changes left; 0 gets its own wording and
            // other counts get the generic one.
            if ((timesLeft = ChallengeSolver.remainingChanges()) < 11) {
                Alert alert = null;
                String message;
                if (timesLeft == 0) {
                    message = "0 times left for " +
                               "changing MSN account. The licence " +
                               "is fixed to this MSN account";
                } else {
                    message = timesLeft +
                               " times left for " +
                               "changing MSN account. " +
                               "A licence is bound to one MSN account.";
                }
                try {
                    // Waits for ready so the alert is not placed over the loading form before the
                    // list is usable; any exception while waiting or showing drops the alert.
                    while (!ready) {
                        Thread.sleep(100);
                    }
                    alert = new Alert("",
                                       message, null,
                                       AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    UltraIM.display.setCurrent(alert);
                } catch (Exception e) {
                }
            }
            return;
        } catch (ProtocolException pe) {
            ProtocolException failure = pe;
            int reason;
            // && binds tighter than ||, so type 3 is recorded with any code, but type 9 only below
            // 1000000. For example, type 9 with code 500 is recorded and type 9 with code 2000000
            // is not.
            if ((reason = pe.type) == 3 ||
                reason == 9 &&
                failure.code < 1000000) {
                ChallengeSolver.record(failure.code, licenceType, account);
            }
            if (connectListener != null) {
                connectListener.finished();
            }
            // Sound 1 is the same error sound showConnectionError plays before its error form.
            MainMenu.playSound(1);
            showError(failure.type,
                                  failure.code,
                                  failure.getMessage());
            return;
        }
    }

    /**
     * Requests the contact list and starts fresh group, row and conversation structures, so
     * nothing from a previous session survives a reconnect. It installs the menu and shows a
     * waiting form; the list itself becomes current only on the first addGroup.
     */
    public final void onConnected() {
        session.requestContacts();
        contacts = session.getContactList();
        groupsByKey = new Hashtable();
        // The fixed headers use indexes 0 and 1 with matching keys, which is what toggleGroup
        // parses in mode 1 to tell them apart.
        onlineGroup = new ContactGroup(0,
                                   "\u0645\u062a\u0635\u0644",
                                   String.valueOf(0));
        // Only the online header is expanded explicitly, so in mode 1 contacts with the offline
        // code appear only after the user opens that header.
        onlineGroup.expanded = true;
        offlineGroup = new ContactGroup(1,
                                    "\u063a\u064a\u0631\u0645\u062a\u0635\u0644",
                                    String.valueOf(1));
        displayedKeys = new Vector();
        conversations = new Hashtable();
        openConversations = new Vector();
        addCommand(UltraIM.selectCommand);
        addCommand(UltraIM.chatsCommand);
        addCommand(UltraIM.mySettingsCommand);
        addCommand(UltraIM.blockCommand);
        addCommand(UltraIM.settingsCommand);
        addCommand(UltraIM.savedChatsCommand);
        addCommand(UltraIM.addContactCommand);
        addCommand(UltraIM.deleteCommand);
        addCommand(UltraIM.infoCommand);
        addCommand(UltraIM.statsCommand);
        addCommand(UltraIM.lockCommand);
        addCommand(UltraIM.logoutCommand);
        setCommandListener(this);
        // Makes the fire key deliver selectCommand to commandAction, the same path as choosing it
        // from the menu.
        setSelectCommand(UltraIM.selectCommand);
        setFitPolicy(List.TEXT_WRAP_OFF);
        newMessageShown = false;
        Conversation.windowMode = MainMenu.getInstance().windowMode;
        Form form = new Form(title);
        StringItem item;
        (item = new StringItem(null,
                                   "\u064a\u062a\u0645 \u0627\u0633" +
                                   "\u062a\u0642\u0628\u0627\u0644 " +
                                   "\u0628\u064a\u0627\u0646\u0627" +
                                   "\u062a \u060c" +
                                   "\u064a\u0631\u062c\u0649 " +
                                   "\u0627\u0644\u0627\u0646\u062a" +
                                   "\u0638\u0627\u0631")).setFont(
            Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        form.append(item);
        UltraIM.display.setCurrent(form);
        // Dropping the listener keeps a later showError from notifying it a second time.
        if (connectListener != null) {
            connectListener = null;
        }
    }

    /**
     * Stores the name and rebuilds the title through updateTitle, which also prefixes the own
     * status label.
     */
    public final void setOwnName(String ownName) {
        this.ownName = ownName;
        updateTitle();
    }

    /**
     * Adds the contact's email to its user group and to the online or offline set, then adds a row
     * only if the header it belongs under is expanded. For example, in mode 1 a contact with the
     * offline code and a collapsed offline header changes only the sets.
     */
    public final void showContact(Contact contact) {
        String key = contact.groupKey;
        ContactGroup group =
            (ContactGroup)groupsByKey.get(key);
        String email = contact.email;
        // An unknown group key is replaced by "0" on the contact itself, so later lookups by
        // contact.groupKey find the same fallback group.
        if (group == null) {
            group = (ContactGroup)groupsByKey.get(
                (key = contact.groupKey = "0"));
        }
        group.add(email);
        int groupSide;
        if (contact.status.code.equals("FLN")) {
            offlineGroup.add(email);
            groupSide = 1;
        } else {
            onlineGroup.add(email);
            groupSide = 0;
        }
        // In mode 0 the row goes under the user group's header; in mode 1 groupSide (0 online, 1
        // offline) is the header index instead.
        if (mode == 0) {
            if (group.expanded) {
                insertContactRow(contact, group.index);
            }
        } else if ((groupSide == 0 && onlineGroup.expanded) ||
                   (groupSide == 1 && offlineGroup.expanded)) {
            insertContactRow(contact,
                             groupSide);
        }
    }

    /**
     * Waits until no other thread holds busy, then clears ready while it edits, so toggleGroup and
     * refreshIcons wait in turn.
     */
    public final void removeContact(Contact contact) {
        while (busy) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        ready = false;
        String displayName = contact.email;
        String groupKey = contact.groupKey;
        ContactGroup group =
            (ContactGroup)groupsByKey.get(groupKey);
        group.remove(displayName);
        if (contact.status.code.equals("FLN")) {
            offlineGroup.remove(displayName);
        } else {
            onlineGroup.remove(displayName);
        }
        int row = displayedKeys.indexOf(displayName);
        // A contact inside a collapsed group has no row, so only its membership changes.
        if (row == -1) {
            ready = true;
            return;
        } else {
            delete(row);
            displayedKeys.removeElementAt(row);
            ready = true;
            return;
        }
    }

    /**
     * Does nothing when neither nick nor status changed. Otherwise it updates the Contact, moves
     * or redraws its row through updateContactEntry, then updates any conversation with this
     * contact after releasing ready.
     */
    public final void updateContactStatus(
        String key, String nick,
        PresenceStatus status) {
        Contact contact = contacts.find(key);
        String oldStatus = contact.status.code;
        String oldNick = contact.displayName;
        String newStatus = status.code;
        if (!oldNick.equals(nick) ||
            !oldStatus.equals(newStatus)) {
            while (busy) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
            ready = false;
            boolean blocked = false;
            String groupKey = contact.groupKey;
            // A contact in the "BL" list gets the blocked icons instead of status or new-message
            // icons.
            if (contact.lists.containsKey(
                    ContactList.listId("BL"))) {
                blocked = true;
            }
            contact.displayName = nick;
            contact.setStatus(newStatus);
            updateContactEntry(key, nick,
                                        oldStatus,
                                        newStatus,
                                        groupKey, blocked,
                                        contact.chatting);
            ready = true;
            Conversation conversation;
            if ((conversation =
                    (Conversation)conversations.get(key)) != null) {
                if (!nick.equals(oldNick)) {
                    conversation.setName(nick);
                }
                if (!newStatus.equals(oldStatus)) {
                    // The conversation's online flag follows the offline code FLN: it is cleared
                    // on FLN and set on any other code.
                    if (newStatus.equals("FLN")) {
                        conversation.online = false;
                    } else if (!conversation.online) {
                        conversation.online = true;
                    }
                    conversation.setStatus(newStatus);
                }
            }
        }
    }

    /**
     * Handles optionId 6, where optData is a new status code, and optionId 7, where optData is a
     * new display name; pos is -1 when the contact has no row.
     */
    public final void updateContact(String key, int optionId,
                                    Object optData) {
        while (busy) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        ready = false;
        boolean blocked = false;
        Contact contact = contacts.find(key);
        int pos = displayedKeys.indexOf(key);
        Conversation conversation =
                (Conversation)conversations.get(key);
        switch (optionId) {
        case 6:
            String oldStatus = contact.status.code;
            String newStatus = (String)optData;
            contact.setStatus(newStatus);
            String nick = contact.displayName;
            String groupKey = contact.groupKey;
            if (contact.lists.containsKey(
                    ContactList.listId("BL"))) {
                blocked = true;
            }
            updateContactEntry(key, nick,
                                        oldStatus,
                                        newStatus,
                                        groupKey, blocked,
                                        contact.chatting);
            ready = true;
            // After a status change only the conversation's status is updated, and break skips
            // setBlocked; setBlocked is reached only when the status did not change.
            if (!newStatus.equals(oldStatus)) {
                if (conversation != null) {
                    if (newStatus.equals("FLN")) {
                        conversation.online = false;
                    } else if (!conversation.online) {
                        conversation.online = true;
                    }
                    conversation.setStatus(newStatus);
                }
                break;
            }
            if (conversation != null) {
                conversation.setBlocked(blocked);
            }
            break;

        case 7:
            String newDisplayedName = (String)optData;
            contact.displayName = newDisplayedName;
            // set keeps the row's current icon and changes just the text.
            if (pos >= 0) {
                set(pos, newDisplayedName,
                          getImage(pos));
            }
            ready = true;
            if (conversation != null) {
                conversation.setName(newDisplayedName);
            }
            break;
        }
    }

    /**
     * Receives a message for session key. An unknown key with one participant reuses or creates
     * that contact's conversation, and with several participants creates a Multiway conversation.
     * The message is then added and the current screen is signalled according to its type.
     */
    public final void openConversation(String key, Vector contactInfo,
                                       String entryName, String text) {
        Conversation conversation;
        if ((conversation =
                (Conversation)conversations.get(key)) == null) {
            // Each element of contactInfo is a String[] holding an email at [0] and a nick at [1];
            // only the first is used for a one-to-one conversation.
            String[] info = (String[])contactInfo.firstElement();
            String email = info[0];
            String nick = info[1];
            if (contactInfo.size() == 1) {
                while (opening && openingKey.equals(email)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                opening = true;
                openingKey = email;
                // Checked again after waiting, because ConversationStarter may have registered a
                // conversation under this email meanwhile.
                if ((conversation =
                        (Conversation)conversations.get(email)) == null) {
                    Contact contact;
                    // A sender not in the contact list is added to group "0" so the conversation
                    // has a Contact to read status from.
                    if ((contact = contacts.find(email)) == null) {
                        contact = new Contact(email);
                        contact.groupKey = "0";
                        ClientApp.getInstance().addContact(contact);
                    }
                    conversation = new Conversation(key, email,
                                                nick,
                                                contact.status.code,
                                                this);
                    // Stored under both keys so later messages find it by session key and list
                    // selection finds it by email.
                    conversations.put(key, conversation);
                    conversations.put(email, conversation);
                    openConversations.addElement(conversation);
                    conversation.addLine(
                        "\u062f\u0631\u062f\u0634\u0629" +
                        " \u0645\u0639: " +
                        entryName, 3);
                    opening = false;
                    openingKey = "";
                } else {
                    opening = false;
                    openingKey = "";
                    String oldKey;
                    // An existing conversation moves to the new session: its old session key
                    // mapping is removed so only the current session resolves to it.
                    if (!(oldKey =
                            (conversation.sessionKey)).equals("")) {
                        conversations.remove(oldKey);
                    }
                    conversation.sessionKey = key;
                    conversations.put(key, conversation);
                }
            } else {
                conversation =
                    new Conversation(key, "Multiway",
                                 "Multiway", "",
                                 this);
                conversation.setParticipants(contactInfo);
                conversations.put(key, conversation);
                openConversations.addElement(conversation);
            }
        }
        conversation.markActive();
        conversation.addMessage(entryName, text);
        MainMenu.playSound(0);
        // A conversation not on screen is marked unread, and the screen currently shown decides
        // how the user is told; any exception from that signalling is swallowed so the message
        // itself is kept.
        if (!conversation.opened) {
            conversation.setUnread(true);
            Displayable current = UltraIM.display
                            .getCurrent();
            try {
                if (current instanceof ConversationScreen) {
                    ConversationScreen screen;
                    Conversation currentConv;
                    if ((screen =
                            (ConversationScreen)current).view == 0 &&
                        !(currentConv =
                              screen.conversation).alerted) {
                        currentConv.setAlerted(true);
                    }
                } else if (current instanceof WriteBox) {
                    Conversation currentConv;
                    if (!(currentConv =
                            ((WriteBox)current).conversation).alerted) {
                        currentConv.setAlerted(true);
                    }
                } else if (current instanceof WriteForm) {
                    Conversation currentConv;
                    if (!(currentConv =
                            ((WriteForm)current).conversation).alerted) {
                        currentConv.setAlerted(true);
                    }
                } else if (current instanceof ContactListScreen) {
                    // The title changes only once until newMessageShown is cleared again.
                    if (!newMessageShown) {
                        newMessageShown = true;
                        setTitle("\u0631\u0633" +
                                      "\u0627\u0644\u0629 " +
                                      "\u062c" +
                                      "\u062f\u064a" +
                                      "\u062f\u0629"); // new message
                    }
                    String convKey;
                    int row;
                    Contact contact;
                    // The row is redrawn only for a one-to-one conversation whose contact has a
                    // row, is not yet marked chatting and is not blocked; blocked rows keep their
                    // blocked icon.
                    if (!(convKey =
                            conversation.contactKey)
                            .equals("Multiway") &&
                        (row =
                             displayedKeys.indexOf(
                                 convKey)) >= 0 &&
                        !(contact =
                              contacts.find(convKey)).chatting
                        &&
                        !contact.lists.containsKey(
                            ContactList.listId(
                                "BL"))) {
                        // ownsRow is true because this thread does not hold the lock, so redrawRow
                        // waits for it first.
                        redrawRow(contact, row, true,
                                       true);
                    }
                } else if (current instanceof LockScreen) {
                    LockScreen lockScreen;
                    if (!(lockScreen =
                            (LockScreen)current).alerted) {
                        lockScreen.setAlerted(true);
                    }
                } else if (current instanceof ChatListScreen) {
                    ((ChatListScreen)current)
                    .updateItem(conversation);
                }
            } catch (Exception e) {
            }
        } else {
            ConversationScreen screen;
            // The conversation is only refreshed when the ConversationScreen is shown with view 0.
            // Otherwise it is shown with false and marked unread.
            if ((screen =
                    ConversationScreen.getInstance()).view
                != 0 ||
                !screen.isShown()) {
                conversation.show(false);
                if (!conversation.unread) {
                    conversation.setUnread(true);
                }
            } else {
                conversation.refresh();
            }
        }
    }

    // Offers to add someone who is not yet in the contact list.
    public final void showAddRequest(Contact contact) {
        // An email already in the contact list gets no form; otherwise ContactForm mode 2 is
        // prefilled with the requester's email and display name.
        if (contacts.find(contact.email) != null) {
            return;
        }
        ContactForm form = new ContactForm(this, "", 2,
                                       contact.email,
                                       contact.displayName);
        UltraIM.display.setCurrent(form);
    }

    public final void showConnectionError() {
        MainMenu.playSound(1);
        // Type 0 with code 0 is one of the cases showError treats as retryable.
        showError(
            0, 0,
            "\u0641\u0642\u062f\u0627\u0644" +
            "\u0627\u062a\u0635\u0627" +
            "\u0644 \u0628\u0627\u0644" +
            "\u0645\u062e\u062f\u0645 " +
            "\u0623\u0648 \u0623\u0646" +
            "\u0643 " +
            "\u0633\u062c\u0644\u062a" +
            " \u0627\u0644\u062f" +
            "\u062e\u0648\u0644 \u0645" +
            "\u0646 " +
            "\u062c\u0647" +
            "\u0627\u0632\u0622" +
            "\u062e" +
            "\u0631"); // lost connection
    }

    /**
     * Group indexes follow call order. For example, a first group with key "0" gets index 0 and is
     * stored under "0"; a second with key "7" gets index 1 and is stored under both "1" and "7".
     * In mode 0 each call also appends that group's header row.
     */
    public final void addGroup(String key,
                                      String groupName) {
        if (firstRun) {
            // Reaching the first group counts as a successful load, so the retry counter starts
            // over.
            MainMenu.retryCount = 0;
            UltraIM.display.setCurrent(this);
            firstRun = false;
            groupCount = 0;
            if (mode == 1) {
                appendGroup(onlineGroup);
                appendGroup(offlineGroup);
            }
        }
        ContactGroup group = new ContactGroup(
            groupCount, groupName, key);
        // Only the first group starts expanded; the others keep ContactGroup's default.
        if (groupCount == 0) {
            group.expanded = true;
        } else {
            groupsByKey.put(
                String.valueOf(groupCount), group);
        }
        groupsByKey.put(key, group);
        groupCount++;
        if (mode == 0) {
            appendGroup(group);
        }
    }

    /**
     * Runs showContact under the same wait-for-busy and clear-ready guard used by the other
     * contact updates.
     */
    public final void resyncContact(Contact contact) {
        while (busy) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        ready = false;
        showContact(contact);
        ready = true;
    }

    public final void showAddFailed(String errorMessage) {
        int pos;
        if ((pos = errorMessage.indexOf("N=")) > 0) {
            String addedEmail =
                errorMessage.substring(
                    pos + "N=".length(),
                    errorMessage.indexOf(
                        ' ', pos));
            Alert alert = new Alert("",
                "\u0644\u0627\u064a" +
                "\u0645\u0643" +
                "\u0646 " +
                "\u0627\u0644" +
                "\u0625\u0636" +
                "\u0627\u0641" +
                "\u0629" +
                addedEmail, null,
                AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            UltraIM.display.setCurrent(alert);
        }
    }

    /**
     * The last participant in the Vector is treated as the one who just joined, as a String[] of
     * email and nick.
     */
    public final void addParticipants(String key, Vector participants) {
        Conversation conversation = (Conversation)conversations.get(key);
        String lastParticipant[] = (String[])participants.lastElement();
        // With no conversation under this session key, the joiner's one-to-one conversation, if
        // any, is moved to the key and nothing else is shown.
        if (conversation == null) {
            if ((conversation =
                    (Conversation)conversations.get(lastParticipant[0])) == null) {
                return;
            }
            String oldKey;
            if (!(
                    oldKey = conversation.sessionKey).equals("")) {
                conversations.remove(oldKey);
            }
            conversation.sessionKey = key;
            conversations.put(key, conversation);
            return;
        }
        String convKey = conversation.contactKey;
        // A second participant turns a one-to-one conversation into Multiway, and its email
        // mapping is dropped so selecting that contact no longer opens the group chat.
        if (participants.size() > 1 && !convKey.equals("Multiway")) {
            conversation.direct = false;
            conversation.contactKey = "Multiway";
            conversation.setName("Multiway");
            conversations.remove(convKey);
        }
        conversation.setParticipants(participants);
        conversation.addLine(
            lastParticipant[1] + " " +
            "\u0645\u062a" +
            "\u0648" +
            "\u0627\u0635" +
            "\u0644!", 3); // is on the line
        // Only an opened conversation is redrawn: show(true) when the conversation screen is
        // visible in view 0, and show(false) otherwise.
        if (conversation.opened) {
            ConversationScreen screen;
            if ((screen =
                    ConversationScreen.getInstance()).view
                != 0 ||
                !screen.isShown()) {
                conversation.show(false);
            } else {
                conversation.show(true);
            }
        }
    }

    /**
     * Only Multiway conversations are handled; a one-to-one conversation or an unknown key is
     * ignored.
     */
    public final void removeParticipant(String key, String name,
                                        Vector participants) {
        Conversation conversation;
        if ((conversation = (Conversation)conversations.get(key)) == null) {
            return;
        }
        if (!conversation.contactKey.equals("Multiway")) {
            return;
        }
        if (participants.size() == 1) {
            // only one partner left: turn back into a one-to-one chat
            String remaining[] = (String[])participants.firstElement();
            // If the remaining participant already has its own conversation, this one stays
            // Multiway so the email keeps pointing to the existing conversation.
            if (conversations.get(remaining[0]) == null) {
                conversation.direct = true;
                conversation.contactKey = remaining[0];
                conversation.setName(remaining[1]);
                conversations.put(remaining[0], conversation);
            }
        }
        conversation.setParticipants(participants);
        conversation.addLine(
            name + " " +
            "\u063a\u0627\u062f\u0631!", 3); // has left
        if (conversation.opened) {
            ConversationScreen screen;
            if ((screen =
                    ConversationScreen.getInstance()).view
                != 0 ||
                !screen.isShown()) {
                conversation.show(false);
            } else {
                conversation.show(true);
            }
        }
    }

    /**
     * Adds a line of type 3, the type used here for status lines, and redraws only when the
     * conversation is opened.
     */
    public final void showUndeliverable(String key) {
        Conversation conversation;
        if ((conversation = (Conversation)conversations.get(key)) == null) {
            return;
        }
        conversation.addLine(
            "\u0644\u0627\u064a" +
            "\u0645\u0643" +
            "\u0646 " +
            "\u0627\u0631" +
            "\u0633\u0627" +
            "\u0644 " +
            "\u0631\u0633" +
            "\u0627\u0644" +
            "\u0629 " +
            "\u0644\u0627\u064a" +
            "\u0648\u062c" +
            "\u062f " +
            "\u0623\u062d" +
            "\u062f " +
            "\u0641" +
            "\u064a \u0627\u0644" +
            "\u0645\u062d\u0627" +
            "\u062f" +
            "\u062b\u0629 " +
            "\u064a\u0631" +
            "\u062c" +
            "\u0649 " +
            "\u0625\u063a" +
            "\u0644\u0627" +
            "\u0642\u0647" +
            "\u0627", 3); // cannot send message. no one in the conversation - please close it

        if (conversation.opened) {
            ConversationScreen screen;
            if ((screen =
                    ConversationScreen.getInstance()).view
                != 0 ||
                !screen.isShown()) {
                conversation.show(false);
            } else {
                conversation.refresh();
            }
        }
    }

    /**
     * sendTurnoff chooses which of two messages is added; both go in as type 3 lines and are
     * redrawn like showUndeliverable.
     */
    public final void showSendFailure(String key, boolean sendTurnoff) {
        Conversation conversation;
        if ((conversation = (Conversation)conversations.get(key)) == null) {
            return;
        }
        String errorMsg = null;
        if (sendTurnoff) {
            errorMsg = "\u0644\u0627" +
                           "\u064a\u0645" +
                           "\u0643\u0646" +
                           " " +
                           "\u0627\u0644" +
                           "\u0625\u0631" +
                           "\u0633\u0627" +
                           "\u0644 " +
                           "\u0639\u0646" +
                           "\u062f\u0645" +
                           "\u0627\u062a" +
                           "\u0643\u0648" +
                           "\u0646 " +
                           "\u0628\u062d" +
                           "\u0627\u0644" +
                           "\u0629 " +
                           "\u0627\u0644" +
                           "\u0638\u0647" +
                           "\u0648" +
                           "\u0631" +
                           " " +
                           "\u062f\u0648" +
                           "\u0646 " +
                           "\u0627\u062a" +
                           "\u0635\u0627" +
                           "\u0644";
        } else {
            errorMsg = "\u0644\u0627" +
                          "\u064a\u0645" +
                          "\u0643\u0646" +
                          " " +
                          "\u0627\u0644" +
                          "\u0625\u0631" +
                          "\u0633\u0627" +
                          "\u0644 " +
                          "\u0644\u0644" +
                          "\u0645\u0633" +
                          "\u062a\u0644" +
                          "\u0645";
        }
        conversation.addLine(errorMsg, 3);
        if (conversation.opened) {
            ConversationScreen screen;
            if ((screen =
                    ConversationScreen.getInstance()).view
                != 0 ||
                !screen.isShown()) {
                conversation.show(false);
            } else {
                conversation.refresh();
            }
        }
    }

    /**
     * Setting ready releases the threads polling it in run, toggleGroup and refreshIcons.
     */
    public final void unlock() {
        MainMenu.playSound(0);
        ready = true;
    }

    /**
     * The block, delete and info handlers read the selected row, so they assume a row is selected.
     * The codes given to ConfirmDialog are the ones handled in handleConfirm.
     */
    public final void commandAction(Command c, Displayable d) {
        int selected;
        if (c == UltraIM.selectCommand) {
            // With no selected row the select command does nothing.
            if ((selected = getSelectedIndex()) < 0) {
                return;
            }
            String key = (String)displayedKeys.elementAt(
                selected);
            Contact contact;
            // Header rows carry an index string, which finds no contact, so selecting a header
            // toggles that group.
            if ((contact = contacts.find(key)) == null) {
                toggleGroup(key, selected);
                return;
            }
            if (contact.lists.containsKey(
                    ContactList.listId("BL"))) {
                Alert alert;
                (alert = new Alert("",
                                   "\u0644\u0627" +
                                   "\u064a\u0645" +
                                   "\u0643\u0646" +
                                   " " +
                                   "\u0627\u0644" +
                                   "\u0625\u0631" +
                                   "\u0633\u0627" +
                                   "\u0644 " +
                                   "\u0644\u0644" +
                                   "\u0634\u062e" +
                                   "\u0635" +
                                   " " +
                                   "\u0627\u0644" +
                                   "\u0645\u062d" +
                                   "\u0636\u0648" +
                                   "\u0631",
                                   null, AlertType.INFO)
                ).setTimeout(Alert.FOREVER);
                UltraIM.display.setCurrent(alert);
                return;
            }
            Conversation conversation;
            if ((conversation =
                    (Conversation)conversations.get(key)) == null) {
                // A contact with the offline code can be opened only when a conversation with it
                // already exists.
                if (contact.status.code.equals("FLN")) {
                    Alert alert;
                    (alert = new Alert("",
                        "\u0644\u0627" +
                        "\u064a\u0645" +
                        "\u0643\u0646" +
                        " " +
                        "\u0627\u0644" +
                        "\u0625\u0631" +
                        "\u0633\u0627" +
                        "\u0644 " +
                        "\u0639\u0646" +
                        "\u062f\u0645" +
                        "\u0627\u064a" +
                        "\u0643\u0648" +
                        "\u0646 " +
                        "\u0627\u0644" +
                        "\u0645\u0633" +
                        "\u062a\u0644" +
                        "\u0645 " +
                        "\u0628\u062d" +
                        "\u0627\u0644" +
                        "\u0629 " +
                        "\u063a\u064a" +
                        "\u0631" +
                        "\u0645\u062a" +
                        "\u0635\u0644",
                        null, AlertType.INFO)
                    ).setTimeout(Alert.FOREVER);
                    UltraIM.display.setCurrent(alert);
                    return;
                }
            }
            String contactName = contact.displayName;
            // Waits while another thread is creating a conversation for the same key, then claims
            // the guard for this key.
            while (opening && openingKey.equals(key)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            opening = true;
            openingKey = key;
            // A new conversation is built on a ConversationStarter thread behind a waiting form,
            // and that thread clears the guard. An existing one clears the guard here and is shown
            // at once.
            if (conversation == null) {
                Form starterForm = new Form("");
                StringItem item;
                (item = new StringItem(null,
                    "\u062c\u0627" +
                    "\u0631\u064a " +
                    "\u0627\u0644" +
                    "\u062a\u0647" +
                    "\u064a\u0626" +
                    "\u0629 " +
                    "\u060c" +
                    "\u064a\u0631" +
                    "\u062c" +
                    "\u0649 " +
                    "\u0627\u0644" +
                    "\u0627\u0646" +
                    "\u062a\u0638" +
                    "\u0627\u0631")).setFont(
                    Font.getFont(
                        Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
                starterForm.append(item);
                UltraIM.display.setCurrent(starterForm);
                new ConversationStarter(this, this,
                                            key,
                                            contactName,
                                            contact.status.code)
                .start();
            } else {
                opening = false;
                openingKey = "";
                conversation.show(true);
            }
        } else if (c == UltraIM.chatsCommand) {
            newMessageShown = false;
            showConversations();
        } else if (c == UltraIM.logoutCommand) {
            // Code 5 makes handleConfirm disconnect and return to the account list.
            UltraIM.display.setCurrent(
                new ConfirmDialog(this,
                                  "\u0645\u062a\u0623" +
                                  "\u0643\u062f\u0645" +
                                  "\u0646 \u0631\u063a" +
                                  "\u0628\u062a\u0643" +
                                  " \u0628\u062a\u0633" +
                                  "\u062c\u064a\u0644" +
                                  " \u0627\u0644\u062e" +
                                  "\u0631\u0648\u062c\u061f",
                                  5));
        } else if (c == UltraIM.mySettingsCommand) {
            // ContactForm mode 1 edits the user's own account and name.
            ContactForm form = new ContactForm(this,
                                                "\u0625\u0639" +
                                                "\u062f" +
                                                "\u0627" +
                                                "\u062f" +
                                                "\u0627" +
                                                "\u062a" +
                                                "\u064a",
                                                1, account,
                                                ownName);
            UltraIM.display.setCurrent(form);
        } else if (c == UltraIM.blockCommand) {
            String key = (String)displayedKeys.elementAt(
                getSelectedIndex());
            Contact contact;
            if ((contact = contacts.find(key)) == null) {
                return;
            }
            // A contact in the "AL" list is offered blocking (code 9); any other contact is
            // offered unblocking (code 10).
            if (contact.lists.containsKey(
                    ContactList.listId("AL"))) {
                UltraIM.display.setCurrent(
                    new ConfirmDialog(this,
                                      "\u0647\u0644 " +
                                      "\u062a\u0631" +
                                      "\u064a" +
                                      "\u062f" +
                                      "\u062d" +
                                      "\u0638" +
                                      "\u0631" +
                                      "\u0647\u0630" +
                                      "\u0627 " +
                                      "\u0627\u0644" +
                                      "\u0634\u062e" +
                                      "\u0635:" +
                                      " " +
                                      key,
                                      9));
                return;
            } else {
                UltraIM.display.setCurrent(
                    new ConfirmDialog(this,
                                      "\u0647\u0644" +
                                      " \u062a\u0631" +
                                      "\u064a\u062f" +
                                      "\u0625\u0644" +
                                      "\u063a\u0627" +
                                      "\u0621 \u062d" +
                                      "\u0638\u0631" +
                                      " \u0647\u0630" +
                                      "\u0627 " +
                                      "\u0627\u0644" +
                                      "\u0627\u0633" +
                                      "\u0645:" +
                                      " " +
                                      key, 10));
                return;
            }
        } else if (c == UltraIM.settingsCommand) {
            UltraIM.display.setCurrent(
                new SettingsList(this,
                                       1));
        } else if (c == UltraIM.statsCommand) {
            StatsManager.getInstance().showStats(this, false, true);
        } else if (c == UltraIM.savedChatsCommand) {
            MainMenu.getInstance().showSavedChats(this, true);
        } else if (c == UltraIM.deleteCommand) {
            String key = (String)displayedKeys.elementAt(
                getSelectedIndex());
            Contact contact;
            if ((contact = contacts.find(key)) == null) {
                return;
            }
            UltraIM.display.setCurrent(
                new ConfirmDialog(this,
                                  "\u0647\u0644 " +
                                  "\u0623\u0646" +
                                  "\u062a " +
                                  "\u0645\u062a" +
                                  "\u0623\u0643" +
                                  "\u062f \u0645" +
                                  "\u0646 \u0631" +
                                  "\u063a\u0628" +
                                  "\u062a\u0643" +
                                  " \u0628\u062d" +
                                  "\u0630\u0641" +
                                  ": " +
                                  key, 4));
        } else if (c == UltraIM.addContactCommand) {
            ContactForm form = new ContactForm(
                this,
                "\u0625\u0636\u0627" +
                "\u0641\u0629 " +
                "\u0627\u0633" +
                "\u0645", 0, null, null);
            UltraIM.display.setCurrent(form);
        } else if (c == UltraIM.infoCommand) {
            showContactInfo(getSelectedIndex());
        } else if (c == UltraIM.okCommand) {
            // Comes from the error form. It stops a pending reconnect, disconnects, and then
            // chooses the next screen: type 5 or 6 goes to activation, detail -200, -101 or -3
            // exits, and anything else goes back to the list. For example, type 3 with detail -200
            // exits.
            retryEnabled = false;
            disconnect(false);
            if (errorType == 6 ||
                errorType == 5) {
                MainMenu.getInstance()
                .showActivation(null);
            } else if (errorDetail != -200 &&
                       errorDetail != -101 &&
                       errorDetail != -3) {
                MainMenu.getInstance()
                .backToList();
            } else {
                MainMenu.getInstance()
                .exitApp();
            }
        } else if (c == UltraIM.lockCommand) {
            UltraIM.display.setCurrent(
                new LockScreen(this));
        }
    }

    /**
     * Chooses the row icon (blocked by presence, new-message when hasConversation, else the status
     * icon). A change across the offline code moves the row to its new place; any other change
     * redraws it where it is.
     */
    public final void updateContactEntry(
        String key, String nick, String oldStatus,
        String newStatus, String groupKey,
        boolean blocked, boolean hasConversation) {
        ContactGroup group = null;
        int groupIndex = 0;
        int groupEndIndex = 0;
        // In mode 0 groupIndex is the row of the group's header and groupEndIndex is the row of
        // the next header, or -1 when this group is last. In mode 1 both stay 0.
        if (mode == 0) {
            group =
                (ContactGroup)groupsByKey.get(groupKey);
            groupIndex = displayedKeys.indexOf(
                String.valueOf(group.index));
            groupEndIndex = displayedKeys.indexOf(
                String.valueOf(group.index + 1));
        }
        int row = displayedKeys.indexOf(key);
        Image img;
        if (blocked) {
            if (newStatus.equals("FLN")) {
                img = StatusIcons.blockedOffline;
            } else {
                img = StatusIcons.blockedOnline;
            }
        } else {
            if (!hasConversation) {
                img = (Image)StatusIcons.statusIcons
                                .get(newStatus);
            } else {
                img = StatusIcons.newMessageIcon;
            }
        }
        if (!oldStatus.equals(newStatus) &&
            (oldStatus.equals("FLN") ||
             newStatus.equals("FLN"))) {
            int newGroupIndex = 0;
            // Coming online, the old row is removed first and the new one goes just below the
            // header: row 1 in mode 1, where the online header is row 0, or after the user group's
            // header in mode 0. A collapsed header leaves the contact without a row.
            if (oldStatus.equals("FLN")) {
                offlineGroup.remove(key);
                onlineGroup.add(key);
                if (row >= 0) {
                    displayedKeys.removeElementAt(row);
                    delete(row);
                }
                if (mode == 1) {
                    if (!onlineGroup.expanded) {
                        return;
                    }
                    newGroupIndex = groupIndex;
                } else if (group != null &&
                           group.expanded) {
                    newGroupIndex = groupIndex;
                } else {
                    return;
                }
                displayedKeys.insertElementAt(
                    key, newGroupIndex + 1);
                insert(newGroupIndex + 1, nick,
                          img);
                return;
            }
            // Going offline, the new row goes to the end of the list in mode 1, where the offline
            // header is last, or before the next header in mode 0. An end index of -1 means
            // append.
            if (newStatus.equals("FLN")) {
                onlineGroup.remove(key);
                offlineGroup.add(key);
                if (mode == 1) {
                    if (offlineGroup.expanded) {
                        newGroupIndex = -1;
                    } else {
                        if (row >= 0) {
                            displayedKeys.removeElementAt(row);
                            delete(row);
                        }
                        return;
                    }
                } else if (group != null &&
                           group.expanded) {
                    newGroupIndex = groupEndIndex;
                } else {
                    return;
                }
                if (newGroupIndex == -1) {
                    displayedKeys.addElement(key);
                    append(nick, img);
                } else {
                    displayedKeys.insertElementAt(
                        key, newGroupIndex);
                    insert(newGroupIndex, nick,
                              img);
                }
                // The old row is deleted only after inserting, which works because the insertion
                // point lies after it, so its index is unchanged.
                if (row >= 0) {
                    displayedKeys.removeElementAt(row);
                    delete(row);
                }
                return;
            }
        }
        if (row == -1) {
            return;
        }
        boolean selected = false;
        if (getSelectedIndex() == row) {
            selected = true;
        }
        // Delete-and-reinsert replaces both text and icon; the selection is restored if this row
        // had it.
        delete(row);
        if (size() == row) {
            append(nick, img);
        } else {
            insert(row, nick, img);
        }
        if (selected) {
            setSelectedIndex(row, true);
        }
    }

    /**
     * Closes each open conversation with close(false), then empties both the lookup map and the
     * order list.
     */
    public final void clearConversations() {
        if (openConversations == null ||
            openConversations.size() == 0) {
            return;
        }
        for (int i = 0; i < openConversations.size(); i++) {
            ((Conversation)openConversations.elementAt(i)).close(false);
        }
        if (conversations != null) {
            conversations.clear();
        }
        openConversations.removeAllElements();
    }

    /**
     * Removes both the session key and, for one-to-one chats, the email mapping, then redisplays
     * the remaining chats or falls back as showConversations does.
     */
    public final void removeConversation(Conversation conversation) {
        String key;
        if (!(key = conversation.sessionKey).equals("")) {
            conversations.remove(key);
        }
        String contactKey;
        if (!(contactKey = conversation.contactKey)
                .equals("Multiway")) {
            conversations.remove(contactKey);
        }
        openConversations.removeElement(conversation);
        showConversations();
    }

    public final void showConversations() {
        // With no chats, an alert appears if this list is on screen; otherwise the list is shown
        // with its normal title.
        if (openConversations.size() <= 0) {
            if (isShown()) {
                Alert alert;
                (alert = new Alert("",
                                   "\u0644\u0627\u064a" +
                                   "\u0648\u062c" +
                                   "\u062f \u0645" +
                                   "\u062d\u0627" +
                                   "\u062f\u062b" +
                                   "\u0627\u062a!",
                                   null,
                                   AlertType.INFO))
                .setTimeout(Alert.FOREVER);
                UltraIM.display.setCurrent(alert);
                return;
            } else {
                newMessageShown = false;
                showList();
                return;
            }
        }
        ChatListScreen chatListScreen =
            new ChatListScreen(
            openConversations, this, null, 0, true);
        UltraIM.display.setCurrent(chatListScreen);
    }

    /**
     * Header rows find no contact and show nothing. A contact's status label, display name and
     * email are shown in a ConfirmDialog with code 6, which only returns to the list.
     */
    public final void showContactInfo(int index) {
        Contact contact;
        if ((contact = contacts.find(
                (String)displayedKeys.elementAt(
                    index))) != null) {
            String str = "\u0627\u0644" +
                           "\u062d" +
                           "\u0627" +
                           "\u0644" +
                           "\u0629 " +
                           ": " +
                           PresenceStatus.label(
                               contact.status.code) +
                           "\n";
            str = str +
                  "\u0627\u0644" +
                  "\u0627\u0633" +
                  "\u0645 " +
                  "\u0627\u0644" +
                  "\u0638\u0627" +
                  "\u0647\u0631" +
                  " " +
                  ": " +
                  contact.displayName +
                  "\n";
            str = str +
                  "\u0627\u0644" +
                  "\u0628\u0631" +
                  "\u064a\u062f" +
                  " " +
                  ": " +
                  contact.email;
            UltraIM.display.setCurrent(
                new ConfirmDialog(this, str, 6));
        }
    }

    public final void toggleGroup(String key, int row) {
        ContactGroup group;
        // In mode 0 the header key is looked up in groupsByKey; in mode 1 key "0" is the online
        // header and any other number the offline one.
        if (mode == 0) {
            if ((group =
                    (ContactGroup)groupsByKey.get(key)) == null) {
                return;
            }
        } else if (Integer.parseInt(key) == 0) {
            group = onlineGroup;
        } else {
            group = offlineGroup;
        }
        while (!ready) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        // Holding busy keeps removeContact and the update methods from editing rows while rows are
        // added or removed here.
        busy = true;
        if (group.expanded) {
            group.expanded = false;
            String entryStr = getString(row);
            delete(row);
            if (size() == row) {
                append(entryStr, StatusIcons.groupClosed);
            } else {
                insert(row, entryStr, StatusIcons.groupClosed);
            }
            setSelectedIndex(row, true);
            int endRow;
            // Collapsing removes every row between this header and the next header, or the list
            // end. For example, a header at row 3 and the next at row 7 deletes row 4 three times.
            if ((endRow =
                    displayedKeys.indexOf(
                        String.valueOf(group.index + 1))) == -1) {
                endRow = displayedKeys.size();
            }
            for (int i1 = row + 1; i1 < endRow; i1++) {
                displayedKeys.removeElementAt(row + 1);
                delete(row + 1);
            }
        } else {
            group.expanded = true;
            String entryStr = getString(row);
            delete(row);
            if (size() == row) {
                append(entryStr, StatusIcons.groupOpen);
            } else {
                insert(row, entryStr, StatusIcons.groupOpen);
            }
            setSelectedIndex(row, true);
            Vector contactList = group.members;
            for (int i1 = 0; i1 < contactList.size(); i1++) {
                // insertContactRow puts each online member directly under the header, so online
                // members end up in reverse order of group.members.
                insertContactRow(contacts.find(
                                     (String)contactList.elementAt(i1)),
                                 group.index);
            }
        }
        busy = false;
    }

    /**
     * Picks the icon and, for contacts not blocked, records in contact.chatting whether an unread
     * conversation exists. In mode 1, an online contact goes to row 1 when more than one row
     * exists, and anything else is appended. In mode 0, online contacts go right after their
     * header and offline ones before the next header, or at the end.
     */
    public final void insertContactRow(Contact contact,
                                  int groupIndex) {
        String status = contact.status.code;
        String dispName = contact.displayName;
        String key = contact.email;
        boolean hasConversation = false;
        Hashtable attribs = contact.lists;
        Image img = null;
        if (attribs.containsKey(
                ContactList.listId("BL"))) {
            if (status.equals("FLN")) {
                img = StatusIcons.blockedOffline;
            } else {
                img = StatusIcons.blockedOnline;
            }
        } else {
            Conversation conversation;
            if ((conversation =
                    (Conversation)conversations.get(key)) != null &&
                conversation.unread) {
                hasConversation = true;
                img = StatusIcons.newMessageIcon;
            } else {
                img = (Image)StatusIcons.statusIcons
                            .get(status);
            }
            contact.chatting = hasConversation;
        }
        if (this.mode == 1) {
            boolean wasInserted = false;
            if (groupIndex == 0) {
                if (displayedKeys.size() > 1) {
                    displayedKeys.insertElementAt(key, 1);
                    insert(1, dispName, img);
                    wasInserted = true;
                }
            }
            if (!wasInserted) {
                displayedKeys.addElement(key);
                append(dispName, img);
            }
        } else {
            int startIndex =
                displayedKeys.indexOf(
                    String.valueOf(groupIndex));
            int endIndex =
                displayedKeys.indexOf(
                    String.valueOf(groupIndex + 1));
            if (!status.equals("FLN")) {
                if (displayedKeys.size() == startIndex + 1) {
                    displayedKeys.addElement(key);
                    append(dispName, img);
                } else {
                    displayedKeys.insertElementAt(
                        key, startIndex + 1);
                    insert(startIndex + 1,
                              dispName, img);
                }
            } else {
                if (endIndex == -1) {
                    displayedKeys.addElement(key);
                    append(dispName, img);
                } else {
                    displayedKeys.insertElementAt(
                        key, endIndex);
                    insert(endIndex, dispName, img);
                }
            }
        }
    }

    /**
     * Rebuilds from the group membership sets: all rows and keys are dropped, then headers and
     * members of expanded groups are added in index order.
     */
    public final void rebuildList() {
        int i1;
        deleteAll();
        displayedKeys.removeAllElements();
        Enumeration e;
        if (mode == 1) {
            appendGroup(onlineGroup);
            if (onlineGroup.expanded) {
                e = onlineGroup.members
                    .elements();
                while (e.hasMoreElements()) {
                    Object obj = e.nextElement();
                    insertContactRow(contacts
                                     .find((String)obj),
                                     onlineGroup.index);
                }
            }
            appendGroup(offlineGroup);
            if (offlineGroup.expanded) {
                e = offlineGroup.members
                    .elements();
                while (e.hasMoreElements()) {
                    Object obj = e.nextElement();
                    insertContactRow(contacts
                                     .find((String)obj),
                                     offlineGroup.index);
                }
            }
        } else {
            for (i1 = 0; i1 < groupCount; i1++) {
                ContactGroup group =
                    (ContactGroup)groupsByKey.get(
                        String.valueOf(i1));
                appendGroup(group);
                if (group.expanded) {
                    e = group.members.elements();
                    while (e.hasMoreElements()) {
                        Object obj = e.nextElement();
                        insertContactRow(contacts
                                         .find((String)obj),
                                         group.index);
                    }
                }
            }
        }
    }

    /**
     * The header's key is its index as a string, which commandAction relies on finding no contact
     * so it can tell headers from contacts.
     */
    public final void appendGroup(ContactGroup group) {
        displayedKeys.addElement(
            String.valueOf(group.index));
        if (group.expanded) {
            append(group.name, StatusIcons.groupOpen);
        } else {
            append(group.name, StatusIcons.groupClosed);
        }
    }

    /**
     * Keeps the new-message title if it is set, and brings icons up to date before showing;
     * refreshIcons may block until ready is set.
     */
    public final void showList() {
        if (!newMessageShown) {
            setTitle(title);
        }
        refreshIcons();
        UltraIM.display.setCurrent(this);
    }

    public final void updateTitle() {
        // Keeps at most 50 characters of the own name. A 60-character name shows its first 50
        // followed by "...".
        if (ownName.length() > 50) {
            title = PresenceStatus.label(
                ownStatus) +
                       ": " +
                       ownName.substring(0, 50) +
                       "...";
        } else {
            title = PresenceStatus.label(
                ownStatus) + ": " + ownName;
        }
        // title is kept in its field so showList can put it back after the new-message title.
        setTitle(title);
    }

    /**
     * Stores type and code for the ok command and replaces the screen with an error form. A retry
     * is offered and scheduled only under the conditions tested below.
     */
    public final void showError(int type, int code, String message) {
        errorType = type;
        errorDetail = code;
        Form form = new Form("Error");
        form.append(message);
        form.addCommand(UltraIM.okCommand);
        form.setCommandListener(this);
        UltraIM.display.setCurrent(form);
        if (connectListener != null) {
            connectListener = null;
        }
        // retryCount counts scheduled retries since the list last loaded. Retries happen at 0, 1
        // and 2, and from 3 on no retry is offered.
        if (MainMenu
                .getInstance().reconnectMode == 0 &&
            MainMenu.retryCount < 3 &&
            (type == 0 ||
             type == 9 ||
             type == 3 &&
             code != -200)) {
            StringItem item;
            (item = new StringItem(null,
                                   "\u0627\u0636" +
                                   "\u063a" +
                                   "\u0637" +
                                   " '" +
                                   "\u062d\u0633" +
                                   "\u0646" +
                                   "\u0627" +
                                   "' " +
                                   "\u0627\u0648" +
                                   "\u0633" +
                                   "\u064a\u062a" +
                                   "\u0645 " +
                                   "\u0625\u0639" +
                                   "\u0627\u062f" +
                                   "\u0629 " +
                                   "\u0627\u0644" +
                                   "\u0627\u062a" +
                                   "\u0635\u0627" +
                                   "\u0644 " +
                                   "\u0623\u0644" +
                                   "\u064a\u0627" +
                                   " \u0628\u0639" +
                                   "\u062f \u062b" +
                                   "\u0644\u0627" +
                                   "\u062b\u064a" +
                                   "\u0646 " +
                                   "\u062b\u0627" +
                                   "\u0646\u064a" +
                                   "\u0629")).
            setFont(Font.getFont(
                        Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
            form.append(item);
            scheduleReconnect();
        }
    }

    /**
     * Takes both flags itself, then fixes stale icons on shown contact rows that are not blocked.
     * A contact marked chatting without an unread conversation gets its status icon back, and one
     * not marked with an unread conversation gets the new-message icon.
     */
    public final void refreshIcons() {
        while (busy || !ready) {
            try {
                Thread.sleep(250);
            } catch (Exception e) {
            }
        }
        ready = false;
        busy = true;
        Contact contact = null;
        for (int i = 0; i < displayedKeys.size(); i++) {
            String id = (String)displayedKeys.elementAt(i);
            if ((contact =
                    contacts.find(id)) == null) {
                continue;
            }
            if (contact.lists.containsKey(
                    ContactList.listId("BL"))) {
                continue;
            }
            boolean chatting = contact.chatting;
            Conversation conversation =
                (Conversation)conversations.get(id);
            if (chatting) {
                if (conversation == null) {
                    // ownsRow is false because this method already holds ready and busy.
                    redrawRow(contact, i, false, false);
                } else if (!conversation.unread) {
                    redrawRow(contact, i, false, false);
                }
            } else {
                if (conversation != null &&
                    conversation.unread) {
                    redrawRow(contact, i, true, false);
                }
            }
        }

        ready = true;
        busy = false;
    }

    /**
     * Replaces the row with the contact's name and either the new-message or the status icon,
     * restores selection, and records hasConversation in contact.chatting. ownsRow makes it wait
     * for and take the row lock itself.
     */
    public final void redrawRow(Contact contact, int row,
                                    boolean hasConversation,
                                    boolean ownsRow) {
        boolean selected = false;
        if (getSelectedIndex() == row) {
            selected = true;
        }
        String status = contact.status.code;
        String dispName = contact.displayName;
        Image img = null;
        if (hasConversation) {
            img = StatusIcons.newMessageIcon;
        } else {
            img = (Image)StatusIcons.statusIcons.get(status);
        }
        if (ownsRow) {
            while (busy || !ready) {
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            }
            ready = false;
            busy = true;
        }
        delete(row);
        if (displayedKeys.size() == row) {
            append(dispName, img);
        } else {
            insert(row, dispName, img);
        }
        if (selected) {
            setSelectedIndex(row, true);
        }
        if (ownsRow) {
            ready = true;
            busy = false;
        }
        contact.chatting = hasConversation;
    }

    /**
     * After a 30-second sleep, a still-enabled retry counts itself in MainMenu.retryCount, drops
     * the current session and asks MainMenu to connect again.
     */
    public final void scheduleReconnect() {
        (new Thread(new Runnable() {

                public final void run() {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception exception) {
                    }
                    if (retryEnabled) {
                        MainMenu.retryCount++;
                        disconnect(false);
                        MainMenu.getInstance()
                        .connect();
                    }
                }
            }
        )).start();
    }

    /**
     * Closes all conversations before signing out; close is called only while the session reports
     * it is open, and stop follows in either case.
     */
    public final void disconnect(boolean showListNext) {
        if (session != null) {
            clearConversations();
            session.signOut();
            if (session.isOpen()) {
                session.close();
            }
            session.stop();
        }
        if (showListNext) {
            MainMenu.getInstance()
            .backToList();
        }
    }

    /**
     * Acts on the row selected when the dialog is confirmed; a header row finds no contact and
     * nothing is sent.
     */
    public final void deleteSelected() {
        String key = (String)displayedKeys.elementAt(
            getSelectedIndex());
        Contact contact;
        if ((contact = contacts.find(key)) == null) {
            return;
        }
        session.deleteContact(contact);
    }

    /**
     * Same selection rule as deleteSelected, passing the contact to session.blockContact.
     */
    public final void blockSelected() {
        String key = (String)displayedKeys.elementAt(
            getSelectedIndex());
        Contact contact;
        if ((contact = contacts.find(key)) == null) {
            return;
        }
        session.blockContact(contact);
    }

    /**
     * Same selection rule as deleteSelected, passing the contact to session.unblockContact.
     */
    public final void unblockSelected() {
        String key = (String)displayedKeys.elementAt(
            getSelectedIndex());
        Contact contact;
        if ((contact = contacts.find(key)) == null) {
            return;
        }
        session.unblockContact(contact);
    }

    /**
     * Handles the codes passed to ConfirmDialog: 4 deletes, 5 logs out, 9 blocks, 10 unblocks and
     * 6 only returns to the list.
     */
    public final void handleConfirm(
        int code, boolean checked) {
        // Delete, block and unblock go back to the list straight after handing the request to the
        // session, without waiting for a reply.
        switch (code) {
        default:
            break;

        case 4:
            deleteSelected();
            showList();
            break;

        case 5:
            disconnect(true);
            break;

        case 9:
            blockSelected();
            showList();
            break;

        case 10:
            unblockSelected();
            showList();
            break;

        case 6:
            showList();
            break;
        }
    }

    /**
     * Any cancelled dialog, whatever its code, returns to the contact list.
     */
    public final void handleCancel(
        int code, boolean checked) {
        showList();
    }
}
