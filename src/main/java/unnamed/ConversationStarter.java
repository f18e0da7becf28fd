/*
 * Creates a one-to-one conversation off the UI thread for a contact chosen in the list, after
 * commandAction has set the static opening guard and shown a waiting form. It registers the
 * conversation under the contact id in the screen's maps, clears the guard, adds a type 3 line
 * with the contact's name, and shows it.
 */
package unnamed;

public final class ConversationStarter extends Thread {

    private final ContactListScreen chatScreen;
    public ContactListScreen owner;
    public String displayName;
    public String contactId;
    public String status;

    public ConversationStarter(
        ContactListScreen chatScreen, ContactListScreen owner, String contactId,
        String displayName, String status) {
        this.chatScreen = chatScreen;
        this.owner = owner;
        this.displayName = displayName;
        this.contactId = contactId;
        this.status = status;
    }

    public final void run() {
        // The session key starts empty; openConversation and addParticipants later find this
        // conversation by email and bind it to the session key that arrives.
        Conversation conversation =
            new Conversation("", this.contactId,
                                displayName, status,
                                owner);
        chatScreen.conversations.put(this.contactId, conversation);
        chatScreen.openConversations.addElement(conversation);
        // The guard is cleared only after registration, so a waiting openConversation finds this
        // conversation when it checks again by email.
        ContactListScreen.opening = false;
        ContactListScreen.openingKey = "";
        conversation.addLine("\u062f\u0631\u062f" +
                            "\u0634\u0629 " +
                            "\u0645\u0639: " +
                            displayName, 3);
        conversation.show(true);
    }
}
