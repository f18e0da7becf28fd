/*
 * Builds one of three dialogs for the contact list screen, chosen by formMode: adding a contact by
 * e-mail into a group, editing the user's own display name and presence status, or confirming a
 * contact who added the user. The constructor fills the form and records the mode. commandAction
 * then checks the input and hands it to applyChanges, which sends the changes through ClientApp,
 * updates owner and returns to the list. Cancel goes straight back to the list without changing
 * anything.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 添加联系人、设置个人信息或确认添加的表单
*/
public final class ContactForm extends Form implements CommandListener
{
    public ContactListScreen owner;
    /**
     * Selects the dialog: 0 add, 1 own info, 2 confirm. Both commandAction and applyChanges branch
     * on this value.
     */
    public int mode;
    public String contactId;
    public String displayName;
    public String currentStatus;
    /**
     * Status codes in the same order as the choice entries, so in mode 1 a selected index maps
     * straight to a code.
     */
    public String[] statuses;

    private TextField inputField;
    private ChoiceGroup choice;

    public ContactForm(ContactListScreen owner, String title, int formMode, String address, String name)
    {
        super(title);

        this.owner = owner;
        mode = formMode;

        if (formMode == 0) //添加
        {
            inputField = new TextField("البريد : ", "", 80, TextField.ANY);

            int n, j;
            // Group names are looked up by the keys "0" to groupCount-1, so choice position j
            // matches the groupsByKey key that applyChanges rebuilds from the selected index.
            String[] groups = new String[n = owner.groupCount];

            for (j = 0; j < n; j++)
            {
                groups[j] = ((ContactGroup) owner.groupsByKey.get(String.valueOf(j))).name;
            }

            choice = new ChoiceGroup("المجموعات:", Choice.EXCLUSIVE, groups, null);

            append(inputField);
            append(choice);
        }
        else if (formMode == 1) //设置信息
        {
            displayName = name;

            inputField = new TextField("الاسم المعروض:", displayName, 129, TextField.ANY);
            currentStatus = owner.ownStatus;
            statuses = PresenceStatus.codes();
            choice = new ChoiceGroup("الحالة:", Choice.EXCLUSIVE);

            int j;

            for (j = 0; j < statuses.length; j++)
            {
                choice.append(PresenceStatus.label(statuses[j]), (Image) StatusIcons.statusIcons.get(statuses[j]));

                // Preselects the entry equal to owner's current status; if no code matches, no
                // explicit selection is made.
                if (currentStatus.equals(statuses[j]))
                {
                    choice.setSelectedIndex(j, true);
                }
            }

            append("البريد : " + address);
            append(inputField);
            append(choice);
        }
        else if (formMode == 2) //确认添加
        {
            // The confirm dialog has no input field or choice, so the address is kept here and OK
            // passes it to applyChanges with group index 0.
            contactId = address;

            if (name == null)
            {
                name = "";
            }

            append(name + "(" + address + ") قام بإضافتك لقائمة اتصالاته.هل ترغب بإضافته لقائمة الاتصال لديك؟");
        }

        addCommand(UltraIM.cancelCommand);
        addCommand(UltraIM.okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == UltraIM.cancelCommand)
        {
            owner.showList();
            return;
        }

        if (command == UltraIM.okCommand)
        {
            // Mode 2 skips validation because inputField and choice were never created for it.
            if (mode == 2)
            {
                applyChanges(contactId, 0);
                return;
            }

            String text = inputField.getString();

            if (text != null)
            {
                text = text.trim();
            }

            // Input that is empty or only whitespace shows a blocking alert; the user comes back
            // to this form, with its text intact, once the alert is dismissed.
            if (text == null || text.length() == 0)
            {
                Alert alert = new Alert("", "Input error", null, null);
                alert.setTimeout(Alert.FOREVER);
                UltraIM.display.setCurrent(alert);
                return;
            }

            if (mode == 0 && text.indexOf('@') <= 0)
            {
                Alert alert = new Alert("", "Please input valid e-mail address", null, null);
                alert.setTimeout(Alert.FOREVER);
                UltraIM.display.setCurrent(alert);
                return;
            }

            // validation successful - apply (pass the entered text and the selected index)
            applyChanges(text, choice.getSelectedIndex());
        }
    }

    /**
     应用变化

     @参数 输入 - 新昵称或邮箱地址
     @参数 索引-新增状态索引或所需组索引
    */
    public final void applyChanges(String input, int index)
    {
        if (mode == 1)
        {
            boolean modified;
            modified = false;

            // Each setting is sent only when it differs from the value the form opened with, and
            // the title is refreshed only if at least one of them changed.
            if (!displayName.equals(input))
            {
                modified = true;
                ClientApp.getInstance().setNickname(input);
                owner.ownName = input;

                // The own name is static in Conversation, so any open conversation can set it.
                if (owner.openConversations.size() > 0)
                {
                    ((Conversation) owner.openConversations.firstElement()).setOwnName(owner.ownName);
                }
            }

            String newStatus;
            newStatus = statuses[index];

            if (!newStatus.equals(currentStatus))
            {
                modified = true;
                ClientApp.getInstance().setStatus(newStatus);
                owner.ownStatus = newStatus;
            }

            if (modified)
            {
                owner.updateTitle(); //刷新显示
            }
        }
        else
        {
            // Modes 0 and 2 both add a contact; an address equal to owner.account is refused and
            // the method returns early, leaving the warning on screen instead of the list.
            if (owner.account.equals(input))
            {
                Alert alert = new Alert("", "لاتستطيع إضافة نفسك إلى قائمة اتصالاتك", null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                UltraIM.display.setCurrent(alert);
                return;
            }

            Contact c = new Contact(input);
            // index is the group choice position in mode 0 or 0 in mode 2; as the string key "0",
            // "1", ... it finds the ContactGroup whose groupKey the new contact receives.
            c.groupKey = ((ContactGroup) owner.groupsByKey.get(String.valueOf(index))).groupKey;
            ClientApp.getInstance().addContact(c);
        }

        // Reached after an own-info update or a sent add request; the self-add refusal above is
        // the only path that skips it.
        owner.showList();
    }
}
