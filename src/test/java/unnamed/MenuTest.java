/*
 * Walks the main menu as a new user meets it: the account form, sign-in status, the settings
 * pages, reset, activation, the help texts, saved chats, the licence notice and exit. The tests
 * run in name order and share the MainMenu singleton and the record stores. record() reads a
 * stored record back by id as UTF-8 text to prove what was saved. menu() puts the main menu back
 * on screen first, because earlier tests leave other screens showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and what it opens, as a new user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopServer();
    }

    static String record(String store, int id) throws Exception {
        // Opens the store without creating it, so a missing store fails the test. The finally
        // block closes it even when reading throws.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return new String(records.getRecord(id), "UTF-8");
        } finally {
            records.closeRecordStore();
        }
    }

    static MainMenu menu() throws Exception {
        UltraIM.display.setCurrent(MainMenu.getInstance());
        return Phone.waitFor(MainMenu.class);
    }

    @Test
    public void a_startShowsTheMainMenuWithActivateForTheTrial() throws Exception {
        assertEquals("إتصال|Acnt.: none|تسجيل دخول بحالة: متصل|الإعدادات|محفوظات الدردشة|عداد البيانات|تفعيل|",
            Phone.rows(menu()));
        // Record 1 of U00000 holds "trial" from the start, and f checks it is still there after a
        // refused activation.
        assertEquals("trial", record("U00000", 1));
    }

    @Test
    public void b_accountFormChecksAndStoresTheAccount() throws Exception {
        Phone.select(1, UltraIM.openCommand);
        LoginForm form = Phone.waitFor(LoginForm.class);
        ((TextField) form.get(1)).setString("bob");
        Phone.press(UltraIM.okCommand);
        // A bare name is refused with an Alert, so the form is put back on screen by hand before a
        // valid address and password are entered.
        assertEquals("يرجى ادخال بريد صحيح مثال\n(\u200fuser@msn.com)", Phone.waitFor(Alert.class).getString());
        UltraIM.display.setCurrent(form);
        Phone.waitFor(LoginForm.class);
        ((TextField) form.get(1)).setString("bob@test.local");
        ((TextField) form.get(2)).setString("bob1");
        Phone.press(UltraIM.okCommand);
        assertEquals("Acnt.: bob@test.local", Phone.waitFor(MainMenu.class).getString(1));
        // The email and password land in records 3 and 4 of U00000.
        assertEquals("bob@test.local", record("U00000", 3));
        assertEquals("bob1", record("U00000", 4));
    }

    @Test
    public void c_signInStatusIsChosenAndKept() throws Exception {
        Phone.select(2, UltraIM.openCommand);
        ((ChoiceGroup) Phone.waitFor(SettingsForm.class).get(0)).setSelectedIndex(2, true);
        Phone.press(UltraIM.okCommand);
        assertEquals("تسجيل دخول بحالة: مشغول", Phone.waitFor(MainMenu.class).getString(2));
        // The chosen status index, 2, is stored as text in record 1 of U00001.
        assertEquals("2", record("U00001", 1));
    }

    @Test
    public void d_settingsPagesAreKeptAcrossARestart() throws Exception {
        menu();
        Phone.select(3, UltraIM.openCommand);
        // Sets the last choice group on each of the seven settings pages to index 1, then reloads
        // a fresh MainMenu from storage.
        for (int page = 1; page <= 7; page++) {
            Phone.waitFor(SettingsList.class);
            Phone.select(page - 1, UltraIM.selectCommand);
            SettingsForm form = Phone.waitFor(SettingsForm.class);
            ((ChoiceGroup) form.get(form.size() - 1)).setSelectedIndex(1, true);
            Phone.press(UltraIM.okCommand);
        }
        MainMenu.resetInstance();
        MainMenu menu = MainMenu.getInstance();
        menu.loadSettings(null);
        // Adds the five reloaded modes and subtracts four, so all of them at 1 gives 5 - 4 = 1.
        // The next check works the same way with two values: 2 - 1 = 1.
        assertEquals(1, menu.sortMode + menu.soundMode + menu.windowMode + menu.reconnectMode + menu.largeScreenMode - 4);
        assertEquals(1, Conversation.insertMode + ClientApp.theme - 1);
        List settings = new SettingsList(null, 0);
        assertEquals("فرز الأسماء: متصل/غيرمتصل", settings.getString(0));
        assertEquals("حجم الأيقونة: كبيرة", settings.getString(6));
    }

    @Test
    public void e_resetRestoresDefaultsButKeepsTheIconSize() throws Exception {
        menu();
        Phone.press(UltraIM.resetCommand);
        Phone.waitFor(ConfirmDialog.class);
        Phone.press(UltraIM.okCommand);
        Phone.waitUntil("the reset is done", new Phone.Check() {
            public boolean holds() {
                return !(Phone.current() instanceof ConfirmDialog);
            }
        });
        assertEquals("تم إعادة الضبط ،أعدتشغيل البرنامج", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        for (int id = 1; id <= 7; id++) {
            // Reset writes 0 to records 1 to 7, while record 8 keeps the 1 that d stored.
            assertEquals("0", record("U00001", id));
        }
        assertEquals("1", record("U00001", 8));
    }

    @Test
    public void f_activationIsRefusedAndTheTrialStays() throws Exception {
        menu();
        Phone.select(6, UltraIM.openCommand);
        ActivationScreen screen = Phone.waitFor(ActivationScreen.class);
        ((TextField) screen.get(1)).setString("ABCD-1234");
        Phone.press(UltraIM.activateCommand);
        assertEquals("رمز التفعيل مرفوض", Phone.waitFor(Alert.class).getString());
        // A refused code leaves the "trial" record and the activation row unchanged.
        assertEquals("trial", record("U00000", 1));
        assertEquals("تفعيل", menu().getString(6));
    }

    @Test
    public void g_instructionsAndAboutShowTheirTexts() throws Exception {
        Phone.press(UltraIM.instructionsCommand);
        assertTrue(((StringItem) Phone.waitFor(ConfirmDialog.class).get(0)).getText().startsWith("التعليمات:"));
        Phone.press(UltraIM.okCommand);
        Phone.waitFor(MainMenu.class);
        Phone.press(UltraIM.aboutCommand);
        assertTrue(((StringItem) Phone.waitFor(ConfirmDialog.class).get(0)).getText().startsWith("UltraIM"));
        Phone.press(UltraIM.backCommand);
        Phone.waitFor(MainMenu.class);
    }

    @Test
    public void h_savedChatsWithoutAnyGiveAnAlert() throws Exception {
        menu();
        Phone.select(4, UltraIM.openCommand);
        // With no saved chats, the menu shows an error Alert instead of a list.
        assertEquals(javax.microedition.lcdui.AlertType.ERROR, Phone.waitFor(Alert.class).getType());
    }

    @Test
    public void i_licenceNoticeIsNotShownAgainOnceTicked() throws Exception {
        // Points the client at the local server before connecting from row 0.
        menu().saveServer("127.0.0.1", "1863");
        Phone.select(0, UltraIM.openCommand);
        ConfirmDialog notice = Phone.waitFor(ConfirmDialog.class);
        ((ChoiceGroup) notice.get(1)).setSelectedIndex(0, true);
        Phone.press(UltraIM.backCommand);
        Phone.waitFor(MainMenu.class);
        assertEquals("1", record("U00000", 5));
        Phone.select(0, UltraIM.openCommand);
        Phone.signOut(Phone.loaded(Phone.waitFor(ContactListScreen.class)));
    }

    @Test
    public void z_exitLeavesTheProgram() throws Exception {
        MainMenu.getInstance().commandAction(UltraIM.exitCommand, MainMenu.getInstance());
        // Exit ends the MIDlet, so the emulator no longer reports UltraIM.instance as the current
        // one.
        assertNotSame(UltraIM.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
