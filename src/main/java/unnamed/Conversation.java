package unnamed;

import java.util.Vector;

/**
 * One chat: its lines, its marks and its place on the ConversationScreen. Each line is stored
 * with its type as the first character: 0 own, 1 received, 3 notice.
 */
public final class Conversation {
    /** Settings page 5, read at sign-in: 0 writes in the full-screen WriteBox, 1 in WriteForm. */
    public static int windowMode;
    /** The messages a trial licence may send. */
    public static int trialCount;
    /** Settings page 3: 0 inserts emoticons at the caret, 1 appends them. */
    public static int insertMode;
    private static String ownName;

    public String sessionKey;
    public String contactKey;
    public String label;
    public String status;
    public String[][] participants;
    public boolean direct;
    public boolean online;
    public boolean opened;
    public boolean unread;
    public boolean alerted;
    public boolean blocked;
    public ContactListScreen owner;
    public Vector lines = new Vector();

    public Conversation(String sessionKey, String contactKey, String label, String status, ContactListScreen owner) {
        this.sessionKey = sessionKey;
        this.contactKey = contactKey;
        this.label = label;
        this.status = status;
        this.owner = owner;
        direct = !contactKey.equals("Multiway");
        online = !status.equals("FLN");
    }

    /** The name shown on own lines, from now on. */
    public static final void setOwnName(String name) {
        ownName = name;
    }

    public final void addLine(String text, int type) {
        lines.addElement(type + text);
    }

    public final void addMessage(String name, String text) {
        addLine(name + ": " + text, 1);
    }

    /** A message came, so the other side is reachable. */
    public final void markActive() {
        online = true;
    }

    /** Redraws the ConversationScreen when it holds this conversation. */
    public final void refresh() {
        ConversationScreen screen = ConversationScreen.getInstance();
        if (screen.conversation == this && screen.view == 0) {
            screen.showConversation();
        }
    }

    /**
     * Puts this conversation on the ConversationScreen. With display set, the screen is shown and
     * the marks are cleared; otherwise it is only brought up to date for when it is shown next.
     */
    public final void show(boolean display) {
        ConversationScreen screen = ConversationScreen.getInstance();
        if (screen.conversation != null && screen.conversation != this) {
            screen.conversation.opened = false;
        }
        screen.conversation = this;
        opened = true;
        if (display) {
            screen.view = 0;
            alerted = false;
            setUnread(false);
        }
        refresh();
        if (display) {
            UltraIM.display.setCurrent(screen);
        }
    }

    public final void setName(String name) {
        label = name;
        refresh();
    }

    public final void setStatus(String code) {
        status = code;
        refresh();
    }

    public final void setBlocked(boolean flag) {
        blocked = flag;
    }

    public final void setParticipants(Vector list) {
        participants = InviteForm.toStringPairs(list);
    }

    public final void setUnread(boolean flag) {
        unread = flag;
    }

    /** Marks the screen now showing this conversation: a message came in another one. */
    public final void setAlerted(boolean flag) {
        alerted = flag;
        if (flag && UltraIM.display.getCurrent() != null) {
            UltraIM.display.getCurrent().setTitle("رسالة جديدة!");
        }
    }

    /** Sends text, or adds the notice that tells why it was not sent. */
    public final void send(String text) {
        if (MainMenu.messageQueue != null && MainMenu.messageQueue.size() >= trialCount) {
            addLine("انتهى عدد الرسائل المسموح في النسخة التجريبية", 3);
        } else if (blocked) {
            addLine("لايمكن الإرسال للشخص المحظور", 3);
        } else if (!online) {
            addLine("لايمكن الإرسال عندمايكون المستلم بحالة غيرمتصل", 3);
        } else {
            ClientApp.getInstance().sendMessage(sessionKey, contactKey, text);
            if (MainMenu.messageQueue != null) {
                MainMenu.messageQueue.addElement(text);
            }
            addLine((ownName != null ? ownName : owner.ownName) + ": " + text, 0);
        }
    }

    /** Ends the chat; with notify the contact list forgets it too. */
    public final void close(boolean notify) {
        ClientApp.getInstance().closeChat(sessionKey);
        opened = false;
        if (notify) {
            owner.removeConversation(this);
        }
    }
}
