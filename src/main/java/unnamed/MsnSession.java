/*
 * MsnSession keeps one sign-in to a server over a Connection and reacts to the messages that come
 * back. connect sends the first command and can block until sign-in ends. dispatchCommand takes
 * each parsed message and picks a handler by its numeric type; the handlers raise progress and
 * send the next command in the chain. With no failure, progress goes 20 at construction, 40 after
 * connect's send, 50, 60, 90 and finally 100 on "OK". The chats table and pendingChats hold
 * ChatSession objects, while contacts and the static pendingContacts queue track list membership.
 * Commands other than the one in disconnect take their id from nextTransactionId.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MsnSession implements SessionListener {

    public String serverHost;
    public Integer serverPort;
    public Connection connection;
    /**
     * Holds the last id handed out. nextTransactionId increments before returning, so the first
     * command of a fresh session carries 1.
     */
    public int transactionId = 0;
    public String email;
    public String password;
    public String status;
    /**
     * nsHost and nsPort are filled only by a reply whose destination is "NS", just before the
     * connection is closed with errorCode -500.
     */
    public String nsHost;
    public int nsPort;
    /**
     * handleListCount sets this value. Zero means handleListEntry never marks the lists loaded by
     * counting.
     */
    public int expectedContactCount = 0;
    /**
     * Counts every handled list entry, whether or not it lands in contacts.
     */
    public int receivedContactCount = 0;
    /**
     * Makes onContactsLoaded fire at most once. Either the last counted list entry or
     * sendProductInfo sets it, whichever runs first.
     */
    public boolean listsLoaded = false;
    /**
     * Becomes true only after the "OK" reply, so wakeWaiters reports onDisconnected only for a
     * sign-in that completed.
     */
    public boolean connected = false;
    public int progress;
    /**
     * 0 at start. Other values are -200 when the connection did not open, -101 for an empty solver
     * result, -500 on an "NS" redirect, or a number from the solver or from an error reply.
     */
    public int errorCode;
    /**
     * Keys are the address or userHandle for chats started here, and the session id for chats this
     * side was invited to.
     */
    public Hashtable chats;
    public Vector pendingChats;
    public ContactList contacts;
    /**
     * Static, so one queue is shared by all sessions. addContact appends to it and
     * handleListUpdate takes from the front to learn the group of a newly added contact.
     */
    public static Vector pendingContacts;

    public MsnSession(String serverHost, Integer serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.chats = new Hashtable();
        this.pendingChats = new Vector();
        this.contacts = new ContactList();
        // Each new session replaces the shared queue, which drops contacts that an earlier session
        // had queued.
        pendingContacts = new Vector();
        ClientApp.getInstance();
        this.progress = 20;
        this.errorCode = 0;
    }

    /**
     * Must run before any method that calls isConnected, because that method reads the connection
     * field. When waitForLogin is set, this blocks until the sign-in ends: a successful "OK" reply
     * sets progress to 100, and every failure closes the connection before notifyAll. An
     * interrupt ends the wait quietly.
     */
    public final void connect(String email, String password, String status, boolean waitForLogin) {
        this.status = status;
        this.email = email;
        this.password = password;
        // The Connection gets this session as its listener. If it is not open right away,
        // errorCode becomes -200 and nothing is sent.
        this.connection = new Connection(this.serverHost, this.serverPort, this);
        if (!isConnected()) {
            this.errorCode = -200;
            return;
        }

        Command cmd = new Command(32, nextTransactionId());
        cmd.addParam("MSNP11");
        cmd.addParam("CVR0");
        this.connection.send(cmd);
        // Moves progress from 20 to 40. The handlers that follow raise it further.
        this.progress = this.progress + 20;

        if (waitForLogin && this.isConnected()) {
            try {
                synchronized (this) {
                    // Both conditions are checked again after each wakeup, so a wakeup that leaves
                    // the connection open and progress below 100 just waits again.
                    while (this.isConnected() && this.progress < 100) {
                        this.wait();
                    }
                }
            } catch (InterruptedException exc) {
            }
        }
    }

    public final String getNsPort() {
        return String.valueOf(nsPort);
    }

    public final void sendMessage(String address, String userHandle, String message) {
        // The address is looked up first, then userHandle. A new session is stored under
        // userHandle, and firstChat is true only in that case before it is passed to sendText.
        Object o = this.chats.get(address);
        Object chatSession = null;
        boolean firstChat = false;
        if (o == null) {
            // "Multiway" with no chat under the address cannot be rebuilt from a user handle, so
            // the user is told the text was undeliverable.
            if (userHandle.equals("Multiway")) {
                ClientApp.getInstance().showUndeliverable(address);
                return;
            }
            if ((o = this.chats.get(userHandle)) == null) {
                chatSession = new ChatSession(this.email, userHandle, this);
                this.chats.put(userHandle, chatSession);
                firstChat = true;
            } else {
                chatSession = (ChatSession) o;
            }
        } else {
            chatSession = (ChatSession) o;
        }
        ((ChatSession) chatSession).sendText(firstChat, message, false);
    }

    /**
     * A missing address always creates a new session under userHandle, replacing any entry already
     * stored there. The invitation goes out only after the session reports ready.
     */
    public final void invite(String address, String userHandle, String target) {
        Object o = this.chats.get(address);
        Object chatSession = null;
        if (o == null) {
            if (userHandle.equals("Multiway")) {
                ClientApp.getInstance().showUndeliverable(address);
                return;
            }
            chatSession = new ChatSession(this.email, userHandle, this);
            this.chats.put(userHandle, chatSession);
            ((ChatSession) chatSession).sendText(true, null, false);
            // Polls every 300 ms until ready. An interrupt drops the invitation.
            try {
                while (!((ChatSession) chatSession).joined) {
                    Thread.sleep(300L);
                }
            } catch (Exception e) {
                return;
            }
            ((ChatSession) chatSession).invite(target);
        } else {
            ((ChatSession) o).invite(target);
        }
    }

    public final void closeChat(String address) {
        // An unknown address is ignored. The table entry stays until removeChat drops it.
        Object o = this.chats.get(address);
        if (o == null) {
            return;
        }
        ((ChatSession) o).close();
    }

    public final void disconnect() {
        // Uses id -1 rather than nextTransactionId, so the counter does not move.
        Command cmd = new Command(22, -1);
        this.connection.send(cmd);
        this.contacts.clear();
        try {
            // Waits one second between sending and closing. An exception only shortens the pause.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        this.connection.close();
        // Releases any connect that is still waiting. It reports onDisconnected only if sign-in
        // had completed.
        this.wakeWaiters();
    }

    /**
     * The status field is overwritten even when nothing is sent. A status that normalizes to
     * "UNKNOWN" is stored but not sent.
     */
    public final void changeStatus(String status) {
        this.status = status;
        if (this.isConnected()) {
            if (PresenceStatus.normalize(this.status).compareTo("UNKNOWN") == 0) {
                return;
            }
            Command cmd = new Command(9, this.nextTransactionId());
            cmd.addParam(this.status);
            // The second parameter is ClientApp.capabilities added to a fixed base number.
            cmd.addParam(String.valueOf(268468228 + ClientApp.capabilities));
            this.connection.send(cmd);
        }
    }

    public final void addContact(Contact contact) {
        // A contact whose email is already listed is ignored, and so is any call made while not
        // connected.
        if (this.contacts.find(contact.email) != null) {
            return;
        }
        // Sends three commands in order: type 27 with "BL", type 2 with "AL", then type 2 with
        // "FL". The contact is queued before the "FL" command so that handleListUpdate can pair
        // the "FL" update with it and learn its group.
        if (this.isConnected()) {
            String userHandle = contact.email;
            Command cmd = new Command(27, this.nextTransactionId());
            cmd.addParam("BL");
            cmd.addParam(userHandle);
            this.connection.send(cmd);
            cmd = new Command(2, this.nextTransactionId());
            cmd.addParam("AL");
            cmd.addParam(new StringBuffer().append("N=").append(userHandle).toString());
            this.connection.send(cmd);
            pendingContacts.addElement(contact);
            cmd = new Command(2, this.nextTransactionId());
            cmd.addParam("FL");
            cmd.addParam(new StringBuffer().append("N=").append(userHandle).toString());
            // An empty display name falls back to the handle. Otherwise spaces and % are escaped,
            // so "Ann Lee" becomes "F=Ann%20Lee".
            cmd.addParam(new StringBuffer().append("F=").append(contact.displayName.equals("") ? userHandle : UrlCodec.escapeSpaces(contact.displayName)).toString());
            this.connection.send(cmd);
        }
    }

    /**
     * Sends contactId rather than email. handleRemoveContact later finds the contact by that same
     * id.
     */
    public final void removeContact(Contact contact) {
        if (this.isConnected()) {
            Command cmd = new Command(27, this.nextTransactionId());
            cmd.addParam("FL");
            cmd.addParam(contact.contactId);
            this.connection.send(cmd);
        }
    }

    /**
     * Sends type 27 with "AL", then type 2 with "BL". unblockContact sends the same pair with the
     * two lists swapped.
     */
    public final void blockContact(Contact contact) {
        if (this.isConnected()) {
            String userHandle = contact.email;
            Command cmd = new Command(27, this.nextTransactionId());
            cmd.addParam("AL");
            cmd.addParam(userHandle);
            this.connection.send(cmd);
            cmd = new Command(2, this.nextTransactionId());
            cmd.addParam("BL");
            cmd.addParam(new StringBuffer().append("N=").append(userHandle).toString());
            this.connection.send(cmd);
        }
    }

    public final void unblockContact(Contact contact) {
        if (this.isConnected()) {
            String userHandle = contact.email;
            Command cmd = new Command(27, this.nextTransactionId());
            cmd.addParam("BL");
            cmd.addParam(userHandle);
            this.connection.send(cmd);
            cmd = new Command(2, this.nextTransactionId());
            cmd.addParam("AL");
            cmd.addParam(new StringBuffer().append("N=").append(userHandle).toString());
            this.connection.send(cmd);
        }
    }

    public final void sendPing() {
        if (this.isConnected()) {
            Command cmd = new Command(30, this.nextTransactionId());
            cmd.addParam("0");
            cmd.addParam("0");
            // The contact list is emptied before the request goes out, so entries that
            // handleListEntry handles afterwards start from an empty list.
            this.contacts.clear();
            this.connection.send(cmd);
        }
    }

    public final boolean isConnected() {
        return this.connection.open;
    }

    public final void setFriendlyName(String name) {
        // Only spaces and % are escaped, so "My Name" goes out as "My%20Name".
        String friendlyName = UrlCodec.escapeSpaces(name);
        Command cmd = new Command(23, this.nextTransactionId());
        cmd.addParam("MFN");
        cmd.addParam(friendlyName);
        this.connection.send(cmd);
    }

    /**
     * Pre-increments, so a value of 0 yields 1 and leaves the field at 1.
     */
    private int nextTransactionId() {
        this.transactionId++;
        return this.transactionId;
    }

    /**
     * Types not listed in the switch are ignored. commandName is used only by handleError.
     */
    public final void dispatchCommand(ServerMessage command, String commandName) {
        switch (command.type) {
            case 10:
                sendProductInfo(command);
                break;
            case 13:
                handleProfileUpdate(command);
                break;
            case 18:
                handleListEntry(command);
                break;
            case 30:
                handleListCount(command);
                break;
            case 34:
                handleTwnStart(command);
                break;
            case 32:
                sendClientInfo(command);
                break;
            case 31:
                handleAuthChallenge(command);
                break;
            case 33:
                handleServerReply(command);
                break;
            case 21:
                handleContactInvite(command);
                break;
            case 17:
                handleNameChange(command);
                break;
            case 36:
                handleError(command, commandName);
                break;
            case 23:
                handleNotice(command);
                break;
            case 2:
                handleListUpdate(command);
                break;
            case 27:
                handleRemoveContact(command);
                break;
            case 11:
                handleRemoteUpdate(command);
                break;
            case 29:
                handleChatInvite(command);
                break;
        }
    }

    /**
     * notifyAll runs under the lock that connect waits on. connected is cleared before
     * onDisconnected, so repeated calls report only once.
     */
    public final void wakeWaiters() {
        synchronized (this) {
            this.notifyAll();
        }
        if (this.connected) {
            this.connected = false;
            ClientApp.getInstance().onDisconnected();
        }
    }

    private void sendClientInfo(ServerMessage command) {
        Command cmd = new Command(34, this.nextTransactionId());
        // Sends a fixed client description with the account email appended.
        cmd.addParam(new StringBuffer().append("0x0409 winnt 5.1 i386 MSNMSGR 7.0.0816 MSMSGS ").append(this.email).toString());
        this.connection.send(cmd);
    }

    private void handleTwnStart(ServerMessage command) {
        // Raises progress from 40 to 50, then sends type 31 with "TWN", "I" and the email.
        this.progress = this.progress + 10;
        Command cmd = new Command(31, this.nextTransactionId());
        cmd.addParam("TWN");
        cmd.addParam("I");
        cmd.addParam(this.email);
        this.connection.send(cmd);
    }

    private void handleAuthChallenge(ServerMessage command) {
        try {
            String reason = command.getReason();
            // Any reason other than Message.get(14) or "OK" is ignored.
            if (reason.equals(Message.get(14))) {
                // Raises progress from 50 to 60 before the solver runs.
                this.progress = this.progress + 10;
                String result = ChallengeSolver.solve(this.email, this.password, command.getBody());
                int n3 = result.length();
                // a short result is an error code instead of a ticket
                if (n3 <= 7) {
                    if (n3 == 0) {
                        this.errorCode = -101;
                    } else {
                        // A result such as "911" sets errorCode 911. A short result that is not
                        // numeric throws while parsing and leaves errorCode as it was. Either way
                        // the catch below closes the connection.
                        this.errorCode = Integer.parseInt(result);
                    }
                    throw new ProtocolException();
                }
                this.progress = 90;
                Command cmd = new Command(31, this.nextTransactionId());
                cmd.addParam(Message.get(14));
                cmd.addParam("S");
                cmd.addParam(result);
                this.connection.send(cmd);
            } else if (reason.equals("OK")) {
                // notifyAll runs first so a waiting connect returns. After that onConnected is
                // called and connected is set.
                this.progress = 100;
                synchronized (this) {
                    this.notifyAll();
                }
                ClientApp.getInstance().onConnected();
                this.connected = true;
            }
        } catch (Exception exception) {
            // Any exception here closes the connection. On a first sign-in connected is still
            // false, so wakeWaiters only releases waiters and calls no onDisconnected.
            this.connection.close();
            this.wakeWaiters();
        }
    }

    private void sendProductInfo(ServerMessage command) {
        try {
            // Getting this message also counts as the lists being loaded if the entry count has
            // not already done so.
            if (!this.listsLoaded) {
                this.listsLoaded = true;
                ClientApp.getInstance().onContactsLoaded();
            }
            Command cmd = new Command(24, this.nextTransactionId());
            cmd.addParam("PROD0101{0RM?UBW");
            cmd.addParam("32");
            cmd.addParam("\r\n");
            // The message body is encoded with QryEncoder. Any failure, including in the send, is
            // swallowed.
            cmd.addParam(new QryEncoder().encode(command.getBody()));
            this.connection.send(cmd);
            if (!this.connection.challengeHandled) {
                this.connection.challengeHandled = true;
            }
        } catch (Exception exception) {
        }
    }

    private void handleServerReply(ServerMessage command) {
        try {
            Object chatSession = null;
            String destination = command.getDestination();
            // Destinations other than "SB" and "NS" are ignored.
            if (destination.equals("SB")) {
                synchronized (this.pendingChats) {
                    // Takes the most recently queued pending session (last in, first out). The
                    // catch covers a failure while taking it.
                    chatSession = this.pendingChats.lastElement();
                    this.pendingChats.removeElement(chatSession);
                }
                if (chatSession == null) {
                    return;
                }
                ((ChatSession) chatSession).init(command.getHost(), command.getPort(), null, command.getBody());
                ((ChatSession) chatSession).outgoing = true;
                ((ChatSession) chatSession).connect();
            } else if (destination.equals("NS")) {
                // Stores the new host and port, then ends this connection with errorCode -500 and
                // releases waiters.
                this.nsHost = command.getHost();
                this.nsPort = command.getPort();
                this.errorCode = -500;
                this.connection.close();
                this.wakeWaiters();
            }
        } catch (Exception exception) {
        }
    }

    private void handleChatInvite(ServerMessage command) {
        try {
            Object chatSession = null;
            String sessionId = command.getSessionId();
            String userHandle = command.getName();
            String cookie = command.getBody();
            String host = command.getHost();
            int port = command.getPort();
            // A new session under an existing session id replaces the old entry. outgoing=false
            // marks a session that was joined by invitation.
            chatSession = new ChatSession(this.email, userHandle, this);
            // Invited chats are keyed by the session id, not by userHandle.
            this.chats.put(sessionId, chatSession);
            ((ChatSession) chatSession).init(host, port, sessionId, cookie);
            ((ChatSession) chatSession).outgoing = false;
            ((ChatSession) chatSession).connect();
        } catch (Exception exception) {
        }
    }

    private void handleNotice(ServerMessage command) {
        String text;
        // A null decoded text leaves the own name unchanged.
        if ((text = command.getDecodedText()) != null) {
            ClientApp.getInstance().setOwnName(text);
        }
    }

    private void handleProfileUpdate(ServerMessage command) {
        try {
            // handleContactInvite does the same work. Any exception, such as one from
            // PresenceStatus, is swallowed.
            ClientApp.getInstance().updatePresence(command.getName(), command.getDecodedText(), new PresenceStatus(command.getStatus()));
        } catch (Exception exception) {
        }
    }

    private void handleRemoteUpdate(ServerMessage command) {
        ClientApp.getInstance().updateStatus(command.getName(), 6, command.getStatus());
    }

    private void handleContactInvite(ServerMessage command) {
        try {
            ClientApp.getInstance().updatePresence(command.getName(), command.getDecodedText(), new PresenceStatus(command.getStatus()));
        } catch (Exception exception) {
        }
    }

    private void handleListEntry(ServerMessage command) {
        Hashtable map = command.getLists();
        String userHandle = command.getName();
        // A new Contact is built for each entry. Only entries on "FL" are stored and shown; an
        // entry whose only list is "RL" is passed to onReverseListContact.
        Contact contact = new Contact(userHandle);
        contact.displayName = command.getDecodedText();
        contact.lists = map;
        if (map.containsKey(ContactList.listId("FL"))) {
            contact.groupKey = command.getGroupKey();
            contact.contactId = command.getContactId();
            this.contacts.add(contact);
            ClientApp.getInstance().addContactEntry(contact);
        } else if (map.size() == 1 && map.containsKey(ContactList.listId("RL"))) {
            ClientApp.getInstance().onReverseListContact(contact);
        }
        // Any entry on "PL" makes this side send a type 2 "RL" command for the handle, then a type
        // 27 "PL" command.
        if (map.containsKey(ContactList.listId("PL"))) {
            Command cmd = new Command(2, this.nextTransactionId());
            cmd.addParam("RL");
            cmd.addParam(new StringBuffer().append("N=").append(userHandle).toString());
            this.connection.send(cmd);
            cmd = new Command(27, this.nextTransactionId());
            cmd.addParam("PL");
            cmd.addParam(userHandle);
            this.connection.send(cmd);
        }
        this.receivedContactCount = this.receivedContactCount + 1;
        // With an expected count of 3, the third entry marks the lists loaded and fires
        // onContactsLoaded.
        if (this.expectedContactCount > 0) {
            if (this.receivedContactCount == this.expectedContactCount) {
                if (!this.listsLoaded) {
                    this.listsLoaded = true;
                    ClientApp.getInstance().onContactsLoaded();
                }
            }
        }
    }

    private void handleNameChange(ServerMessage command) {
        String groupKey = command.getGroupKey();
        String groupName = command.getGroupName();
        ClientApp.getInstance().addGroup(groupKey, groupName);
    }

    private void handleListCount(ServerMessage command) {
        this.expectedContactCount = command.getContactCount();
        // Sends the stored status again through changeStatus, which skips the send when not
        // connected or when the status is unknown.
        this.changeStatus(this.status);
        // Adds group "0" with a fixed label. handleListUpdate treats group "0" as needing no
        // follow-up command.
        ClientApp.getInstance().addGroup("0", "الأفراد");
    }

    private void handleListUpdate(ServerMessage command) {
        String userHandle;
        Contact contact;
        // A null or empty name is ignored.
        if ((userHandle = command.getName()) == null || userHandle.length() == 0) {
            return;
        }
        Hashtable map = command.getLists();
        Integer al = ContactList.listId("AL");
        Integer bl = ContactList.listId("BL");

        // Checks run in this order: "FL", then "RL", then "AL", then "BL". Only the first list
        // found in the map is acted on.
        if (map.containsKey(ContactList.listId("FL"))) {
            if (contacts.find(userHandle) == null) {
                contact = new Contact(userHandle);
                contact.lists.put(al, al);
                contact.displayName = command.getDecodedText();
                String contactId = command.getContactId();
                contact.contactId = contactId;
                contacts.add(contact);
                // The oldest queued contact supplies the group key. If the queue is empty, the new
                // contact is still stored but onContactAdded is not called.
                if (pendingContacts.size() > 0) {
                    Contact bstrContact = (Contact) pendingContacts.firstElement();
                    pendingContacts.removeElementAt(0);
                    String string2 = bstrContact.groupKey;
                    contact.groupKey = string2;
                    ClientApp.getInstance().onContactAdded(contact);
                    // For any group other than "0", sends type 2 with "FL", "C=" plus the contact
                    // id, and the group key.
                    if (!string2.equals("0")) {
                        Command command2 = new Command(2, nextTransactionId());
                        command2.addParam("FL");
                        command2.addParam(new StringBuffer().append("C=").append(contactId).toString());
                        command2.addParam(string2);
                        connection.send(command2);
                    }
                }
            }
        } else {
            if (map.containsKey(ContactList.listId("RL"))) {
                if (contacts.find(userHandle) == null) {
                    contact = new Contact(userHandle);
                    ClientApp.getInstance().onReverseListContact(contact);
                }
            } else if (map.containsKey(al)) {
                // A known contact that is not yet on "AL" moves there from "BL", and its status is
                // refreshed. The "BL" branch below is the mirror image.
                if ((contact = contacts.find(userHandle)) != null && !contact.lists.containsKey(al)) {
                    if (contact.lists.containsKey(bl)) {
                        contact.lists.remove(bl);
                    }
                    contact.lists.put(al, al);
                    ClientApp.getInstance().updateStatus(contact.email, 6, contact.status.code);
                }
            } else if (map.containsKey(bl)) {
                if ((contact = contacts.find(userHandle)) != null && !contact.lists.containsKey(bl)) {
                    if (contact.lists.containsKey(al)) {
                        contact.lists.remove(al);
                    }
                    contact.lists.put(bl, bl);
                    ClientApp.getInstance().updateStatus(contact.email, 6, contact.status.code);
                }
            }
        }
    }

    private void handleRemoveContact(ServerMessage command) {
        Hashtable map = command.getLists();
        Integer al = ContactList.listId("AL");
        Integer bl = ContactList.listId("BL");
        Contact contact = null;
        // "FL" removals are matched by contact id and drop the contact entirely. "AL" and "BL"
        // removals are matched by name and only drop that list key.
        if (map.containsKey(ContactList.listId("FL"))) {
            if ((contact = contacts.findByContactId(command.getContactId())) != null) {
                contacts.remove(contact);
                ClientApp.getInstance().onContactRemoved(contact);
            }
        } else if (map.containsKey(al)) {
            if ((contact = contacts.find(command.getName())) != null && contact.lists.containsKey(al)) {
                contact.lists.remove(al);
            }
        } else if (map.containsKey(bl)) {
            if ((contact = contacts.find(command.getName())) != null && contact.lists.containsKey(bl)) {
                contact.lists.remove(bl);
            }
        }
    }

    private void handleError(ServerMessage command, String callHint) {
        int error;
        try {
            // If the code cannot be read, the method returns with errorCode and the pending chats
            // left unchanged.
            error = command.getNumericCode();
            this.errorCode = error;
        } catch (Exception exception) {
            return;
        }
        // Requires "FL" after the first character of the hint, so a hint that starts with "FL"
        // does not trigger onListError.
        if (callHint != null && callHint.indexOf("FL") > 0) {
            ClientApp.getInstance().onListError(callHint);
        }
        // On error 913 the most recently queued pending session is ended with onSessionEnded(null,
        // true).
        if (error == 913) {
            Object chatSession = null;
            synchronized (this.pendingChats) {
                chatSession = this.pendingChats.lastElement();
                this.pendingChats.removeElement(chatSession);
            }
            if (chatSession == null) {
                return;
            }
            ((ChatSession) chatSession).onSessionEnded(null, true);
        }
    }

    public final void requestChatSession() {
        // A reply whose destination is "SB" is paired in handleServerReply with the last session
        // in pendingChats.
        Command cmd = new Command(33, this.nextTransactionId());
        cmd.addParam("SB");
        this.connection.send(cmd);
    }

    public final void replaceChat(String oldHandle, String newHandle, ChatSession chatSession) {
        // The entry under newHandle is removed and the session is stored under oldHandle. If the
        // two handles are equal, the session ends up stored under that handle.
        this.chats.remove(newHandle);
        this.chats.put(oldHandle, chatSession);
    }

    public final void removeChat(String address) {
        // An unknown address is a no-op.
        if (this.chats.containsKey(address)) {
            this.chats.remove(address);
        }
    }
}
