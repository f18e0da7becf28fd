/*
 * Does the same job as WriteBox inside a Form that holds one 500-character TextField, as the
 * windowed way to write a message. commandAction follows the same three branches but reads and
 * writes the field rather than the screen. It borrows WriteBox.emoticonList, so both inputs offer
 * the same keywords.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The text-window input of a conversation.
 */
public final class WriteForm extends Form implements CommandListener {
    public Conversation conversation;
    private final TextField field = new TextField(null, "", 500, TextField.ANY);
    private List emoticons;

    public WriteForm(Conversation conversation) {
        super(conversation.label);
        this.conversation = conversation;
        append(field);
        addCommand(UltraIM.sendCommand);
        addCommand(UltraIM.emoticonsCommand);
        addCommand(UltraIM.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        if (s == emoticons) {
            if (c == List.SELECT_COMMAND) {
                String keyword = emoticons.getString(emoticons.getSelectedIndex());
                // insertMode chooses caret or end as in WriteBox, and the caret used is the
                // field's own.
                field.insert(keyword, Conversation.insertMode == 0 ? field.getCaretPosition() : field.size());
            }
            UltraIM.display.setCurrent(this);
        } else if (c == UltraIM.emoticonsCommand) {
            emoticons = WriteBox.emoticonList(this);
            UltraIM.display.setCurrent(emoticons);
        } else {
            if (c == UltraIM.sendCommand && field.getString().trim().length() > 0) {
                conversation.send(field.getString());
            }
            conversation.show(true);
        }
    }
}
