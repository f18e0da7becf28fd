/*
 * Lets the user write a message for a Conversation full screen, add emoticon keywords taken from
 * ContactListScreen.emotions.trie, and send it. The constructor registers send, emoticons and
 * back, and makes the box its own listener, so commandAction handles every step. The emoticons
 * command builds a fresh list with emoticonList. Selecting on that list inserts the keyword and
 * comes back here. Any other command sends non-blank text and then shows the conversation again.
 * emoticonList and its recursive walker are static so that WriteForm can reuse them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen input of a conversation.
 */
public final class WriteBox extends TextBox implements CommandListener {
    public Conversation conversation;
    private List emoticons;

    public WriteBox(Conversation conversation) {
        // The box starts empty, and its 500-character cap also limits emoticon insertion.
        super(conversation.label, "", 500, TextField.ANY);
        this.conversation = conversation;
        addCommand(UltraIM.sendCommand);
        addCommand(UltraIM.emoticonsCommand);
        addCommand(UltraIM.backCommand);
        setCommandListener(this);
    }

    /** A list of the emoticon keywords of ContactListScreen.emotions, reporting to listener. */
    public static final List emoticonList(CommandListener listener) {
        List list = new List("ابتسامات", List.IMPLICIT);
        if (ContactListScreen.emotions.trie != null) {
            addKeywords(ContactListScreen.emotions.trie, "", list);
        }
        list.addCommand(UltraIM.backCommand);
        list.setCommandListener(listener);
        return list;
    }

    /**
     * Depth-first walk of the trie. Each node is a Vector whose element 0 is a Character and whose
     * element 1 is either null, marking a leaf where the path so far is a whole keyword, or a
     * Vector of child nodes. For example, node ':' with a leaf child ')' appends ":)".
     */
    private static void addKeywords(Vector nodes, String prefix, List list) {
        for (int i = 0; i < nodes.size(); i++) {
            Vector node = (Vector) nodes.elementAt(i);
            String word = prefix + ((Character) node.elementAt(0)).charValue();
            if (node.elementAt(1) == null) {
                list.append(word, null);
            } else {
                addKeywords((Vector) node.elementAt(1), word, list);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands from the emoticon list arrive with d set to that list. Both select and back
        // return to this box, but only select inserts.
        if (d == emoticons) {
            if (c == List.SELECT_COMMAND) {
                String keyword = emoticons.getString(emoticons.getSelectedIndex());
                // insertMode 0 puts the keyword at the caret and any other value appends it. With
                // "ab" in the box and mode 1, ":)" gives "ab:)".
                insert(keyword, Conversation.insertMode == 0 ? getCaretPosition() : size());
            }
            UltraIM.display.setCurrent(this);
        } else if (c == UltraIM.emoticonsCommand) {
            emoticons = emoticonList(this);
            UltraIM.display.setCurrent(emoticons);
        } else {
            // Blank or whitespace-only text is not sent, yet both send and back return to the
            // conversation.
            if (c == UltraIM.sendCommand && getString().trim().length() > 0) {
                conversation.send(getString());
            }
            conversation.show(true);
        }
    }
}
