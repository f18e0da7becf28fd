/*
 * Shows one settings page as a single exclusive choice, chosen by pageIndex from 0 to 7, with the
 * current value preselected from selectedIndex. Cancel returns without saving. OK saves through
 * MainMenu.saveOption only when the choice differs from the starting index. A changed sort order
 * coming from origin 1 also rebuilds owner's list while owner is marked busy. Afterwards the form
 * goes back to the caller, the main menu or a new SettingsList, depending on origin and page.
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
import javax.microedition.lcdui.StringItem;

/**
 设置界面
 */
public final class SettingsForm extends Form implements CommandListener
{
    public ContactListScreen owner;
    /**
     * Screen shown on cancel, and after OK when origin is 2 or page is 3. When it is null, cancel
     * falls back to the main menu.
     */
    public Displayable returnScreen;

    private ChoiceGroup choice;

    private int page;
    /**
     * Identifies the opening screen: origin 1 enables the immediate re-sort, and origin 2 changes
     * where OK returns and adds a note on page 5.
     */
    private int origin;
    /**
     * Starting selection; OK compares against it so that an unchanged value is never saved.
     */
    private int initialIndex;

    /**
     * The choice position saved for a page is an index into these label arrays, so their order
     * fixes the meaning of each stored value.
     */
    public static final String[] sortOptions = {"مجموعات", "متصل/غيرمتصل"};
    /**
     * Shared by pages 2 and 6, so both store the same index for the same label.
     */
    public static final String[] onOffOptions = {"مفعل", "معطل"};
    public static final String[] insertOptions = {"إدراج عند المؤشر", "تذييل نهائي"};
    public static final String[] presenceOptions = {"على الكمبيوتر", "على الجوال"};
    public static final String[] windowOptions = {"شاشة كاملة", "نافذةنصية"};
    public static final String[] iconSizeOptions = {"عادية", "كبيرة"};

    public SettingsForm(ContactListScreen owner, Displayable previous, int pageIndex, int from, int selectedIndex)
    {
        super("");
        this.owner = owner;
        returnScreen = previous;
        page = pageIndex;
        origin = from;
        initialIndex = selectedIndex;

        switch (pageIndex)
        {
            case 0:
                // Page 0 lists presence statuses with their icons in PresenceStatus.codes() order,
                // so selectedIndex must be a position in that array.
                String[] codes = PresenceStatus.codes();
                choice = new ChoiceGroup("تسجيل دخول بحالة:", Choice.EXCLUSIVE);

                for (int j = 0; j < codes.length; j++)
                {
                    choice.append(PresenceStatus.label(codes[j]), (Image) StatusIcons.statusIcons.get(codes[j]));
                }

                // initialIndex must lie within the choice's entries, since setSelectedIndex throws
                // for an index out of range; every page below has the same precondition.
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 1:
                choice = new ChoiceGroup("فرز الأسماء حسب:", Choice.EXCLUSIVE, SettingsForm.sortOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 2:
                choice = new ChoiceGroup("الصوت:", Choice.EXCLUSIVE, SettingsForm.onOffOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 3:
                // The note becomes item 0 and gets a line break after it so the choice starts on
                // its own line; pages 5 and 7 do the same.
                append("إذاكانت الابتسامات لايتم إدخالها بشكل صحيح، اختر 'تذييل نهائي'");
                get(0).setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
                choice = new ChoiceGroup("نظام الإدراج:", Choice.EXCLUSIVE, insertOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 4:
                choice = new ChoiceGroup("ظهور بحالة:", Choice.EXCLUSIVE, presenceOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 5:
                String s = "إذاكان تنبيه 'رسالة جديدة' يجعلك تفقد ماأدخلته اختر 'نافذة نصية'";

                // Opened from origin 2, the note adds that the change applies only at the next
                // sign-in.
                if (from == 2)
                {
                    s += "سيتم إجراء التغييرات عندتسجيل الدخول القادم";
                }

                append(s);
                get(0).setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
                choice = new ChoiceGroup("نظام العرض:", Choice.EXCLUSIVE, windowOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 6:
                choice = new ChoiceGroup("إعادةاتصال تلقائي:", Choice.EXCLUSIVE, onOffOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

            case 7:
                append("سيتم إجراء التغييرات بعد إعادة فتح البرنامج");
                get(0).setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
                choice = new ChoiceGroup("حجم الأيقونة:", Choice.EXCLUSIVE, iconSizeOptions, null);
                choice.setSelectedIndex(initialIndex, true);
                break;

        }

        // Appended after any note, so on pages 3, 5 and 7 the choice follows item 0.
        append(choice);
        addCommand(UltraIM.cancelCommand);
        addCommand(UltraIM.okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == UltraIM.cancelCommand)
        {
            if (returnScreen != null)
            {
                UltraIM.display.setCurrent(returnScreen);
            }
            else
            {
                UltraIM.display.setCurrent(MainMenu.getInstance());
            }

            return;
        }

        if (c == UltraIM.okCommand)
        {
            int selected = choice.getSelectedIndex();

            // check if the item has changed
            if (initialIndex != selected)
            {
                // change in format (sorting) could only be applied
                // after reloading the contact list
                if (origin == 1 && page == 1)
                {
                    // Sorting from origin 1 rebuilds the contact list at once, so the list must be
                    // ready. A single one-second wait, which blocks this handler, gives it a
                    // second chance before the alert.
                    if (!owner.isReady())
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {}
                    }

                    if (!owner.isReady())
                    {
                        Alert al = new Alert("", "لايمكن فرز الاسماء الآن، حاول لاحقا", null, AlertType.INFO);
                        al.setTimeout(Alert.FOREVER);
                        UltraIM.display.setCurrent(al);
                        return;
                    }

                    // The busy flag spans the save, the mode switch and the rebuild. owner.mode
                    // takes the sortOptions position: 0 for groups, 1 for online status.
                    owner.setBusy(true);
                    MainMenu.getInstance().saveOption(page, selected);
                    owner.mode = selected;
                    owner.rebuildList();
                    owner.setBusy(false);
                }
                else
                {
                    // Any other page or origin only stores the new index, and nothing on owner is
                    // updated here.
                    MainMenu.getInstance().saveOption(page, selected);
                }
            }

            // The order of checks matters. Origin 2 or page 3 return to returnScreen before page 0
            // is tested, so page 0 opened from origin 2 also returns there. After that, page 0
            // goes to the main menu and every other page opens a new SettingsList.
            if (origin == 2 || page == 3)
            {
                UltraIM.display.setCurrent(returnScreen);
                return;
            }
            else
            {
                //第一项设置返回主界面
                if (page == 0)
                {
                    UltraIM.display.setCurrent(MainMenu.getInstance());
                    return;
                }
                else //其他情况打开 SettingsList
                {
                    // A fresh SettingsList is built each time, and origin is passed on to it.
                    UltraIM.display.setCurrent(new SettingsList(owner, origin));
                }
            }
        }
    }
}
