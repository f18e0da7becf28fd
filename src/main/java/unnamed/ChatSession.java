/*
 * Runs one chat conversation over its own Connection: init stores where to connect, connect opens
 * the link and sends the opening request, and server messages come back through dispatchCommand to
 * private handlers. The joined flag is set once the chat is answered or the remote address joins,
 * and cleared by wakeWaiters whenever the connection is dropped. Texts given to sendText while not
 * joined are held in pendingMessages or unsentText, and the chat is handed back to the manager to
 * request a new session. flushPending sends the held texts as soon as the chat becomes joined.
 */
package unnamed;

import java.util.Vector;

public final class ChatSession implements SessionListener {
    public String localAddress;
    public String remoteAddress;
    public String cookie;
    public String sessionId;
    public String host;
    public Integer port;
    public Connection connection;
    /**
     * Each entry is a String[] of two: [0] from response.getName(), [1] from
     * response.getDecodedText(); either may be null if parsing threw.
     */
    public Vector participants;
    /**
     * Texts that arrived while not joined, oldest first; flushPending sends them in order and
     * removes the ones it tried.
     */
    public Vector pendingMessages;
    /**
     * Holds a single text whose send failed; flushPending sends it before the queued ones.
     */
    public String unsentText;
    public boolean outgoing = false;
    public boolean joined = false;
    /**
     * Pre-incremented by nextTransactionId, so the first id used is 1; the closing requests use -1
     * instead.
     */
    public int transactionCounter = 0;
    public MsnSession manager;

    public ChatSession(String localAddress, String remoteAddress, MsnSession manager) {
        this.sessionId = null;
        this.unsentText = null;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.participants = new Vector();
        this.pendingMessages = new Vector();
        this.manager = manager;
    }

    /**
     * Must run before connect, which reads host and port; joined is reset so the new session
     * starts unjoined.
     */
    public final void init(String host, int port, String sessionId, String cookie) {
        this.host = host;
        this.port = new Integer(port);
        this.sessionId = sessionId;
        this.cookie = cookie;
        this.joined = false;
    }

    /**
     * An outgoing chat sends request 31 and waits for its response before inviting the remote
     * address (see onAuthenticated); otherwise request 4 carries the known session id.
     */
    public final void connect() {
        this.connection = new Connection(this.host, this.port, this);
        if (this.outgoing) {
            Command request = new Command(31, nextTransactionId());
            request.addParam(this.localAddress);
            request.addParam(this.cookie);
            this.connection.send(request);
        } else {
            Command request = new Command(4, nextTransactionId());
            request.addParam(this.localAddress);
            request.addParam(this.cookie);
            request.addParam(this.sessionId);
            this.connection.send(request);
        }
    }

    /**
     * When not joined, requeue makes the manager request a new session for this chat. On a failed
     * send, endOnFailure ends the session instead of keeping the text. Example: not joined, text
     * "hi", requeue true: "hi" is appended to pendingMessages, the chat is added to
     * manager.pendingChats and requestChatSession is called.
     */
    public final void sendText(boolean requeue, String text, boolean endOnFailure) {
        boolean sent = true;
        if (this.joined) {
            if (text == null) {
                return;
            }
            Command request = new Command(19, nextTransactionId());
            // The size parameter is TextUtil.byteLength of the whole message, headers included,
            // not just of the text.
            String message = new StringBuffer().append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(text).toString();
            request.addParam("N");
            request.addParam(String.valueOf(TextUtil.byteLength(message)));
            request.payload = message;
            if (!this.connection.send(request)) {
                this.connection.close();
                wakeWaiters();
                if (endOnFailure) {
                    onSessionEnded(null, false);
                    return;
                }
                // wakeWaiters has cleared joined, so the block below keeps this text and requeues
                // the chat.
                requeue = true;
                sent = false;
            }
        }
        // Not (or no longer) joined: keep the text until the session is ready
        if (!this.joined) {
            // Null or empty text is never stored, but requeue still takes effect.
            if (!(text == null || text.length() <= 0)) {
                if (!sent) {
                    this.unsentText = text;
                } else {
                    this.pendingMessages.addElement(text);
                }
            }
            if (requeue) {
                this.manager.pendingChats.addElement(this);
                this.manager.requestChatSession();
            }
        }
    }

    /**
     * Waits one second after the closing request before closing the connection; wakeWaiters then
     * drops the chat from the manager.
     */
    public final void close() {
        Command request = new Command(22, -1);
        this.connection.send(request);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        this.connection.close();
        wakeWaiters();
    }

    public final void invite(String address) {
        Command request = new Command(8, nextTransactionId());
        request.addParam(address);
        this.connection.send(request);
    }

    /**
     * Only type 36 uses text; unlisted types are ignored.
     */
    public final void dispatchCommand(ServerMessage response, String text) {
        switch(response.type) {
            case 4:
                onAnswered(response);
                return;
            case 7:
                onParticipantLeft(response);
                return;
            case 8:
                onInviteAccepted(response);
                return;
            case 15:
                onParticipantListed(response);
                return;
            case 16:
                onParticipantJoined(response);
                return;
            case 19:
                onMessage(response);
                return;
            case 20:
                onSessionEnded(response, false);
                return;
            case 31:
                onAuthenticated(response);
                return;
            case 36:
                onError(response, text);
                return;
            default:
                return;
        }
    }

    /**
     * Clearing joined makes later sendText calls queue instead of sending; the manager lookup
     * needs sessionId, so a chat without one is not removed.
     */
    public final void wakeWaiters() {
        this.joined = false;
        if (this.sessionId != null) {
            this.manager.removeChat(this.sessionId);
        }
    }

    /**
     * Finds the first entry whose [0] equals the name and reports its [1]; if none matches, null
     * is reported and the list is unchanged.
     */
    private void onParticipantLeft(ServerMessage response) {
        String str = null;
        try {
            str = response.getName();
        } catch (Exception e) {
        }
        String str2 = null;
        for (int i = 0; i < this.participants.size(); i++) {
            if (((String[]) this.participants.elementAt(i))[0].equals(str)) {
                str2 = ((String[]) this.participants.elementAt(i))[1];
                this.participants.removeElementAt(i);
                break;
            }
        }
        ClientApp.getInstance().participantLeft(this.sessionId, str2, this.participants);
        // Last participant gone: close the session
        if (this.participants.size() == 0) {
            // Same shutdown as close, but with a 500 ms wait.
            Command request = new Command(22, -1);
            this.connection.send(request);
            try {
                Thread.sleep(500);
            } catch (Exception e2) {
            }
            this.connection.close();
            wakeWaiters();
        }
    }

    private void onAuthenticated(ServerMessage response) {
        Command request = new Command(8, nextTransactionId());
        request.addParam(this.remoteAddress);
        this.connection.send(request);
    }

    /**
     * Only the first accepted invite sets sessionId; the manager then re-registers the chat under
     * that id via replaceChat.
     */
    private void onInviteAccepted(ServerMessage response) {
        if (this.sessionId == null) {
            this.sessionId = response.getSessionId();
            this.manager.replaceChat(this.sessionId, this.remoteAddress, this);
        }
    }

    private void onParticipantJoined(ServerMessage response) {
        String str = null;
        String str2 = null;
        try {
            str = response.getName();
            str2 = response.getDecodedText();
        } catch (Exception e) {
        }
        this.participants.addElement(new String[]{str, str2});
        // Only the remote address joining makes the chat joined; other joins only update the list.
        if (this.remoteAddress.equals(str)) {
            this.joined = true;
            if (this.pendingMessages.size() > 0 || this.unsentText != null) {
                flushPending();
            }
        }
        ClientApp.getInstance().participantsChanged(this.sessionId, this.participants);
    }

    /**
     * Listed entries are added silently: joined is not touched and ClientApp is not notified.
     */
    private void onParticipantListed(ServerMessage response) {
        String str = null;
        String str2 = null;
        try {
            str = response.getName();
            str2 = response.getDecodedText();
        } catch (Exception e) {
        }
        this.participants.addElement(new String[]{str, str2});
    }

    /**
     * An answered chat counts as joined at once, without waiting for a join message.
     */
    private void onAnswered(ServerMessage response) {
        this.joined = true;
        if (this.pendingMessages.size() > 0 || this.unsentText != null) {
            flushPending();
        }
    }

    private void onMessage(ServerMessage response) {
        String str = response.body;
        if (str != null) {
            String trim = str.trim();
            if (trim.length() != 0) {
                String str2 = "Content-Type:";
                int indexOf = trim.indexOf(str2);
                // The header value runs from just after "Content-Type:" to the next CRLF.
                int length = indexOf + str2.length();
                int indexOf2 = trim.indexOf("\r\n", length);
                String substring = trim.substring(length, indexOf2);
                // Only plain text messages are shown; the text follows the blank line after the headers
                if (substring.indexOf("text/plain") >= 0) {
                    // The text starts four characters after the blank line. Example: if "\r\n\r\n"
                    // starts at index 40 the text starts at 44, and at least one character must
                    // follow for it to be reported.
                    int indexOf3 = trim.indexOf("\r\n\r\n", indexOf2);
                    if (indexOf3 >= 0 && indexOf3 + 4 < trim.length()) {
                        try {
                            ClientApp.getInstance().messageReceived(this.sessionId, this.participants, response.getDecodedText(), trim.substring(indexOf3 + 4));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports under sessionId, or under remoteAddress while no session id has been received yet.
     */
    public final void onSessionEnded(ServerMessage response, boolean state) {
        String str = this.sessionId;
        if (str == null) {
            str = this.remoteAddress;
        }
        ClientApp.getInstance().sessionEnded(str, state);
    }

    private void onError(ServerMessage response, String text) {
        // Stays 0 if parsing throws, so an unparsable error is ignored.
        int errorCode = 0;
        try {
            errorCode = response.getNumericCode();
        } catch (Exception e) {
        }
        // Only these two codes end the session; all other errors are ignored.
        if (errorCode == 217 || errorCode == 216) {
            onSessionEnded(response, false);
        }
    }

    private void flushPending() {
        if (this.unsentText != null) {
            // With endOnFailure true a second failure ends the session rather than storing the
            // text again; unsentText is cleared either way.
            sendText(false, this.unsentText, true);
            this.unsentText = null;
        }
        // Waiting texts are sent in order while the chat stays joined, and the ones tried are
        // removed. A failed one becomes unsentText; the rest wait for the next session.
        synchronized (this.pendingMessages) {
            int i = 0;
            for (; this.joined && i < this.pendingMessages.size(); i++) {
                sendText(false, (String) this.pendingMessages.elementAt(i), false);
            }
            // Removes from the front as many entries as were tried. Example: three queued, the
            // second send fails, joined becomes false, the loop stops with i = 2 and both are
            // removed; the failed text is now unsentText and the third stays queued.
            while (i-- > 0) {
                this.pendingMessages.removeElementAt(0);
            }
        }
    }

    /**
     * Each outgoing request that needs an id takes the next value in order.
     */
    public final int nextTransactionId() {
        this.transactionCounter++;
        return this.transactionCounter;
    }
}
