/*
 * Runs chat scenarios end to end. A local server and the emulated phone start once, two peer
 * accounts sign in through Peer, and the phone signs in as alice. The tests share the static
 * peers, the contact list and bobBoard, and NAME_ASCENDING runs them in letter order because each
 * relies on the state the one before left: f opens the chat that e saved with its last notice, and
 * i signs bob in again after e signed him out. Helpers press commands and poll with waitFor and
 * waitUntil because messages arrive asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chats of alice with bob and carol, peers on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Peer bob;
    static Peer carol;
    static Peer bobBoard;
    static ContactListScreen list;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
        bob = Peer.signIn("bob@test.local", "bob1");
        carol = Peer.signIn("carol@test.local", "carol1");
        list = Phone.signIn("alice@test.local", "alice1");
        // Toggles the group with key "1" at row 1 so that its contact rows, such as Bob, can be
        // found by row().
        list.toggleGroup("1", 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The finally block stops the server even when signing out throws.
        try {
            Phone.signOut(list);
        } finally {
            Phone.stopServer();
        }
    }

    static int row(String name) {
        return Phone.row(list, name);
    }

    /** The text of the last line the ConversationScreen shows. */
    static String lastLine() {
        ConversationScreen screen = ConversationScreen.getInstance();
        // Casts the last item to StringItem, so the screen must hold at least one item.
        // waitForLastLine checks this first.
        return ((StringItem) screen.get(screen.size() - 1)).getText();
    }

    static void waitForLastLine(final String text) throws Exception {
        Phone.waitUntil("the last line is " + text, new Phone.Check() {
            public boolean holds() {
                // The size check comes first so that lastLine never reads index -1 on an empty
                // screen.
                return ConversationScreen.getInstance().size() > 0 && lastLine().equals(text);
            }
        });
    }

    /** Shows the conversation with email on the conversation screen and returns it. */
    static Conversation open(String email) throws Exception {
        // conversations is keyed by contact email. A missing key gives null, and show then fails.
        Conversation chat = (Conversation) list.conversations.get(email);
        chat.show(true);
        Phone.waitFor(ConversationScreen.class);
        return chat;
    }

    static void write(String text) throws Exception {
        Phone.waitFor(ConversationScreen.class);
        Phone.press(UltraIM.writeCommand);
        // Sets the text directly on the box instead of typing it key by key, then sends it.
        Phone.waitFor(WriteBox.class).setString(text);
        Phone.press(UltraIM.sendCommand);
    }

    @Test
    public void a_chatWithAContactBothWays() throws Exception {
        list.showList();
        Phone.waitFor(ContactListScreen.class);
        Phone.select(row("Bob"), UltraIM.selectCommand);
        Phone.waitFor(ConversationScreen.class);
        // Opening a chat first shows a header line naming the contact.
        assertEquals("دردشة مع: Bob", lastLine());
        write("مرحبا hello");
        // The session bob answers with is kept in bobBoard because d reads the group traffic from
        // it.
        bobBoard = bob.answer();
        // The message arrives as headers, a blank line, then the body, so only the text after
        // \r\n\r\n is compared.
        assertTrue(bobBoard.expect("MSG alice@test.local").endsWith("\r\n\r\nمرحبا hello"));
        waitForLastLine("Alice: مرحبا hello");
        bobBoard.sendMessage("أهلا hi");
        waitForLastLine("Bob: أهلا hi");
        write("second");
        assertTrue(bobBoard.expect("MSG alice@test.local").endsWith("second"));
    }

    @Test
    public void b_newMessageMarksWhileNotOnTheChat() throws Exception {
        list.showList();
        Phone.waitFor(ContactListScreen.class);
        Peer carolBoard = carol.call("alice@test.local");
        carolBoard.sendMessage("hi alice");
        Phone.waitUntil("the list shows the new message", new Phone.Check() {
            public boolean holds() {
                // A message for a chat that is not on screen both changes the list title and
                // replaces Carol's icon with the new-message icon.
                return list.getTitle().equals("رسالة جديدة") && list.getImage(row("Carol")) == StatusIcons.newMessageIcon;
            }
        });
        Phone.press(UltraIM.chatsCommand);
        List chats = Phone.waitFor(ChatListScreen.class);
        // Two chats exist now: Bob's from a, and Carol's at index 1, which carries the new-message
        // icon.
        assertEquals(2, chats.size());
        assertSame(StatusIcons.newMessageIcon, chats.getImage(1));
        Conversation chat = open("carol@test.local");
        // Showing the chat clears its unread flag.
        assertFalse(chat.unread);
        // Carol leaves so that later tests do not start with her session still open.
        carolBoard.out();
    }

    @Test
    public void c_lockScreenShowsANewMessage() throws Exception {
        open("bob@test.local");
        list.showList();
        Phone.waitFor(ContactListScreen.class);
        Phone.press(UltraIM.lockCommand);
        // lock is final so that the anonymous check can poll its alerted flag.
        final LockScreen lock = Phone.waitFor(LockScreen.class);
        Peer carolBoard = carol.call("alice@test.local");
        carolBoard.sendMessage("are you there?");
        Phone.waitUntil("the lock screen is marked", new Phone.Check() {
            public boolean holds() {
                return lock.alerted;
            }
        });
        Phone.press(UltraIM.unlockCommand);
        Phone.waitFor(ContactListScreen.class);
        carolBoard.out();
    }

    @Test
    public void d_groupChatWithInviteJoinAndLeave() throws Exception {
        Conversation chat = open("bob@test.local");
        Phone.press(UltraIM.inviteCommand);
        InviteForm invite = Phone.waitFor(InviteForm.class);
        // Only one contact is offered to invite, and the OK press that follows invites it. Carol
        // answering shows that the offered contact was her.
        assertEquals(1, invite.choiceCount());
        Phone.press(UltraIM.okCommand);
        Peer carolBoard = carol.answer();
        waitForLastLine("Carol متواصل!");
        // While a third person is in the chat, contactKey becomes "Multiway". When Carol leaves,
        // it goes back to bob's email.
        assertEquals("Multiway", chat.contactKey);
        // Bob sees Carol join, and then her message, on the same session.
        bobBoard.expect("JOI carol@test.local");
        carolBoard.sendMessage("hello all");
        waitForLastLine("Carol: hello all");
        assertTrue(bobBoard.expect("MSG carol@test.local").endsWith("hello all"));
        write("to both");
        assertTrue(carolBoard.expect("MSG alice@test.local").endsWith("to both"));
        carolBoard.out();
        waitForLastLine("Carol غادر!");
        assertEquals("bob@test.local", chat.contactKey);
    }

    @Test
    public void e_sendingToBlockedOrOfflineGivesANotice() throws Exception {
        // confirm runs the block command on Bob's row through its confirmation. The same call
        // further down unblocks him.
        Phone.confirm(list, "Bob", UltraIM.blockCommand);
        final Conversation chat = (Conversation) list.conversations.get("bob@test.local");
        Phone.waitUntil("the chat knows bob is blocked", new Phone.Check() {
            public boolean holds() {
                return chat.blocked;
            }
        });
        chat.show(true);
        write("blocked?");
        // Sending to a blocked contact is refused, and a notice line appears instead.
        waitForLastLine("لايمكن الإرسال للشخص المحظور");
        Phone.confirm(list, "Bob", UltraIM.blockCommand);
        Phone.waitFor(ContactListScreen.class);
        // bob signs out so that the chat goes offline. Test i signs him back in.
        bob.out();
        Phone.waitUntil("the chat knows bob is offline", new Phone.Check() {
            public boolean holds() {
                return !chat.online;
            }
        });
        chat.show(true);
        write("offline?");
        waitForLastLine("لايمكن الإرسال عندمايكون المستلم بحالة غيرمتصل");
    }

    @Test
    public void f_savedChatOpensAndIsDeleted() throws Exception {
        Phone.waitFor(ConversationScreen.class);
        // Saving shows an Alert. The saved chat is Bob's, and its last line is the offline notice
        // from e.
        Phone.press(UltraIM.saveCommand);
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
        MainMenu.getInstance().showSavedChats(list, true);
        ChatListScreen saved = Phone.waitFor(ChatListScreen.class);
        assertEquals("Bob", saved.getString(0));
        Phone.select(0, UltraIM.openCommand);
        ConversationScreen screen = Phone.waitFor(ConversationScreen.class);
        // The reopened saved chat has view 1 and still ends with e's last notice.
        assertEquals(1, screen.view);
        assertEquals("لايمكن الإرسال عندمايكون المستلم بحالة غيرمتصل", lastLine());
        Phone.press(UltraIM.backCommand);
        Phone.waitFor(ChatListScreen.class);
        Phone.select(0, UltraIM.deleteCommand);
        Phone.waitFor(ConfirmDialog.class);
        Phone.press(UltraIM.okCommand);
        Phone.waitFor(ContactListScreen.class);
        MainMenu.getInstance().showSavedChats(list, true);
        // Once the only saved chat is deleted, asking for saved chats again gives an Alert instead
        // of a list.
        Phone.waitFor(javax.microedition.lcdui.Alert.class);
    }

    @Test
    public void g_emoticonsGoAtTheCaretOrAtTheEnd() throws Exception {
        Conversation chat = open("bob@test.local");
        Phone.press(UltraIM.writeCommand);
        WriteBox box = Phone.waitFor(WriteBox.class);
        box.setString("ab");
        Phone.press(UltraIM.emoticonsCommand);
        List emoticons = Phone.waitFor(List.class);
        assertEquals(":)", emoticons.getString(0));
        // SELECT_COMMAND is passed straight to the box with the list as source, as a selection
        // would. The list's first entry is ":)".
        box.commandAction(List.SELECT_COMMAND, emoticons);
        assertEquals("ab:)", box.getString());
        // insertMode 1 appends at the end, and windowMode 1 makes the write command open a
        // WriteForm. Both are static, so they stay set for the tests that follow.
        Conversation.insertMode = 1;
        Conversation.windowMode = 1;
        chat.show(true);
        Phone.waitFor(ConversationScreen.class);
        Phone.press(UltraIM.writeCommand);
        WriteForm window = Phone.waitFor(WriteForm.class);
        ((TextField) window.get(0)).setString("ab");
        Phone.press(UltraIM.emoticonsCommand);
        window.commandAction(List.SELECT_COMMAND, Phone.waitFor(List.class));
        assertEquals("ab:)", ((TextField) window.get(0)).getString());
    }

    @Test
    public void h_conversationsListOpensAndClosesChats() throws Exception {
        list.showList();
        Phone.waitFor(ContactListScreen.class);
        Phone.press(UltraIM.chatsCommand);
        Phone.waitFor(ChatListScreen.class);
        // Row 1 is Carol's chat. Closing it leaves one open conversation.
        Phone.select(1, UltraIM.openCommand);
        assertEquals("carol@test.local", Phone.waitFor(ConversationScreen.class).conversation.contactKey);
        Phone.press(UltraIM.chatsCommand);
        Phone.waitFor(ChatListScreen.class);
        Phone.select(1, UltraIM.closeConversationCommand);
        Phone.waitUntil("the list shows one chat", new Phone.Check() {
            public boolean holds() {
                return Phone.current() instanceof ChatListScreen && ((List) Phone.current()).size() == 1;
            }
        });
        assertEquals(1, list.openConversations.size());
    }

    @Test
    public void i_trialStopsSendingAfterItsCount() throws Exception {
        bob = Peer.signIn("bob@test.local", "bob1");
        final Conversation chat = (Conversation) list.conversations.get("bob@test.local");
        Phone.waitUntil("bob is back", new Phone.Check() {
            public boolean holds() {
                return chat.online;
            }
        });
        // The loop sends until MainMenu.messageQueue holds trialCount entries, nine here, one send
        // at a time.
        assertEquals(9, Conversation.trialCount);
        while (MainMenu.messageQueue.size() < Conversation.trialCount) {
            chat.send("m" + MainMenu.messageQueue.size());
        }
        // A send past the count is not queued. The chat shows the trial notice instead, and the
        // queue stays at nine.
        chat.send("one more");
        chat.show(true);
        waitForLastLine("انتهى عدد الرسائل المسموح في النسخة التجريبية");
        assertEquals(9, MainMenu.messageQueue.size());
    }
}
