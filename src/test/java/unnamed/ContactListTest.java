/*
 * Checks the contact list screen against the local server: sign-in, presence, sorting, deleting
 * and adding contacts, blocking, own settings, the data counter, reconnecting and signing out. The
 * phone signs in as alice with bob already online. The tests run in name order and share list and
 * bob, so each relies on what the one before left, such as the "Caro C" name set in b. Phone.rows
 * joins the visible row texts with '|', and the assertions compare that string as a whole.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Signing in as alice, with bob and carol as peers on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    static Peer bob;
    static ContactListScreen list;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
        bob = Peer.signIn("bob@test.local", "bob1");
        list = Phone.signIn("alice@test.local", "alice1");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopServer();
    }

    static int row(String name) {
        return Phone.row(list, name);
    }

    static void expand(String group) {
        // displayedKeys runs parallel to the rows, so the group's key is read at the group's row.
        // toggleGroup runs only when the group is collapsed, so calling expand twice changes
        // nothing.
        String key = (String) list.displayedKeys.elementAt(row(group));
        if (!((ContactGroup) list.groupsByKey.get(key)).expanded) {
            list.toggleGroup(key, row(group));
        }
    }

    static void waitForIcon(final String name, final Image icon) throws Exception {
        // The wait message includes the current rows, so a timeout shows what the list held.
        Phone.waitUntil(name + " shows its icon in " + Phone.rows(list), new Phone.Check() {
            public boolean holds() {
                // row gives a negative index when the name is not shown. That check comes first so
                // that getImage only gets a real row.
                return row(name) >= 0 && list.getImage(row(name)) == icon;
            }
        });
    }

    @Test
    public void a_signInShowsGroupsContactsAndPresence() throws Exception {
        // Only the group rows show until Friends is expanded.
        assertEquals("الأفراد|Friends|", Phone.rows(list));
        assertTrue(list.getTitle().endsWith(": Alice"));
        expand("Friends");
        assertEquals("الأفراد|Friends|Bob|Carol|", Phone.rows(list));
        assertSame(StatusIcons.statusIcons.get("NLN"), list.getImage(row("Bob")));
        assertSame(StatusIcons.statusIcons.get("FLN"), list.getImage(row("Carol")));
        // ChallengeSolver reports nine remaining changes and the account it is bound to after
        // sign-in.
        assertEquals(9, ChallengeSolver.remainingChanges());
        assertEquals("alice@test.local", ChallengeSolver.boundAccount());
    }

    @Test
    public void b_presenceOfOthersFollows() throws Exception {
        Peer carol = Peer.signIn("carol@test.local", "carol1");
        waitForIcon("Carol", (Image) StatusIcons.statusIcons.get("NLN"));
        // Row order follows presence: Carol moves above Bob when she comes online, and below him
        // again after she signs out.
        assertEquals("الأفراد|Friends|Carol|Bob|", Phone.rows(list));
        // CHG with BSY changes Carol's status and PRP MFN renames her. The name is URL-encoded, so
        // %20 is a space.
        carol.send("CHG", "BSY 0");
        waitForIcon("Carol", (Image) StatusIcons.statusIcons.get("BSY"));
        carol.send("PRP", "MFN Caro%20C");
        waitForIcon("Caro C", (Image) StatusIcons.statusIcons.get("BSY"));
        carol.out();
        waitForIcon("Caro C", (Image) StatusIcons.statusIcons.get("FLN"));
        assertEquals("الأفراد|Friends|Bob|Caro C|", Phone.rows(list));
    }

    @Test
    public void c_sortModeRebuildsTheListAtOnce() throws Exception {
        // Opens a SettingsList for the list directly. Choosing index 1 in the first page's choice
        // group switches the sort mode.
        UltraIM.display.setCurrent(new SettingsList(list, 1));
        Phone.waitFor(SettingsList.class);
        Phone.select(0, UltraIM.selectCommand);
        ((ChoiceGroup) Phone.waitFor(SettingsForm.class).get(0)).setSelectedIndex(1, true);
        Phone.press(UltraIM.okCommand);
        assertEquals(1, list.mode);
        // Sort mode 1 groups rows by presence instead of by user group. The offline group, under
        // key "1", stays collapsed until it is toggled.
        assertEquals("متصل|Bob|غيرمتصل|", Phone.rows(list));
        list.toggleGroup("1", row("غيرمتصل"));
        assertEquals("متصل|Bob|غيرمتصل|Caro C|", Phone.rows(list));
        // The sort mode is stored on MainMenu too. OK returns to the settings list, which is why
        // the list is awaited without being reopened.
        assertEquals(1, MainMenu.getInstance().sortMode);
        Phone.waitFor(SettingsList.class);
        Phone.select(0, UltraIM.selectCommand);
        ((ChoiceGroup) Phone.waitFor(SettingsForm.class).get(0)).setSelectedIndex(0, true);
        Phone.press(UltraIM.okCommand);
        assertEquals("الأفراد|Friends|Bob|Caro C|", Phone.rows(list));
    }

    @Test
    public void d_deleteThenAcceptTheAddRequest() throws Exception {
        Phone.confirm(list, "Caro C", UltraIM.deleteCommand);
        Phone.waitUntil("carol is deleted", new Phone.Check() {
            public boolean holds() {
                return list.contacts.find("carol@test.local") == null && row("Caro C") < 0;
            }
        });
        Peer carol = Peer.signIn("carol@test.local", "carol1");
        carol.send("SYN", "0 0");
        String entry = carol.expect("LST N=alice@test.local");
        // Takes the fourth space-separated token of the LST line without its first two characters
        // and uses it in REM FL. This takes alice off carol's list, so the ADC that follows
        // reaches alice as a new add request.
        carol.send("REM", "FL " + entry.split(" ")[3].substring(2));
        carol.expect("REM");
        carol.send("ADC", "FL N=alice@test.local F=Alice");
        // Carol's add arrives as a ContactForm naming her. OK accepts it, alice adds her to RL,
        // and she lands in group key "0".
        ContactForm request = Phone.waitFor(ContactForm.class);
        assertTrue(((StringItem) request.get(0)).getText().contains("carol@test.local"));
        Phone.press(UltraIM.okCommand);
        carol.expect("ADC 0 RL N=alice@test.local");
        waitForIcon("Caro C", (Image) StatusIcons.statusIcons.get("NLN"));
        assertEquals("0", list.contacts.find("carol@test.local").groupKey);
        carol.out();
        waitForIcon("Caro C", (Image) StatusIcons.statusIcons.get("FLN"));
    }

    @Test
    public void e_addContactIntoAGroup() throws Exception {
        // Bob is deleted first so that the add below goes through the add form.
        Phone.confirm(list, "Bob", UltraIM.deleteCommand);
        Phone.waitUntil("bob is deleted", new Phone.Check() {
            public boolean holds() {
                return row("Bob") < 0;
            }
        });
        Phone.waitFor(ContactListScreen.class);
        Phone.press(UltraIM.addContactCommand);
        ContactForm form = Phone.waitFor(ContactForm.class);
        ((TextField) form.get(0)).setString("bob@test.local");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        Phone.press(UltraIM.okCommand);
        bob.expect("ADC 0 RL N=alice@test.local");
        waitForIcon("Bob", (Image) StatusIcons.statusIcons.get("NLN"));
        Phone.waitUntil("bob is moved to Friends", new Phone.Check() {
            public boolean holds() {
                return Phone.rows(list).startsWith("الأفراد|Caro C|Friends|Bob|");
            }
        });
        Phone.press(UltraIM.addContactCommand);
        ((TextField) Phone.waitFor(ContactForm.class).get(0)).setString("nobody@test.local");
        Phone.press(UltraIM.okCommand);
        // An unknown address gives an Alert that ends with that address.
        assertTrue(Phone.waitFor(Alert.class).getString().endsWith("nobody@test.local"));
    }

    @Test
    public void f_blockAndUnblockChangeIconsOnBothSides() throws Exception {
        Phone.confirm(list, "Bob", UltraIM.blockCommand);
        // Blocking makes alice look offline to bob and gives him the blocked icon. Blocking again
        // undoes both, and bob sees NLN once more.
        bob.expect("FLN alice@test.local");
        waitForIcon("Bob", StatusIcons.blockedOnline);
        Phone.confirm(list, "Bob", UltraIM.blockCommand);
        bob.expect("NLN NLN alice@test.local");
        waitForIcon("Bob", (Image) StatusIcons.statusIcons.get("NLN"));
    }

    @Test
    public void g_contactInfo() throws Exception {
        list.showList();
        Phone.waitFor(ContactListScreen.class);
        Phone.select(row("Bob"), UltraIM.infoCommand);
        ConfirmDialog info = Phone.waitFor(ConfirmDialog.class);
        assertTrue(((StringItem) info.get(0)).getText().contains("bob@test.local"));
        Phone.press(UltraIM.okCommand);
        Phone.waitFor(ContactListScreen.class);
    }

    @Test
    public void h_ownNameAndStatus() throws Exception {
        Phone.press(UltraIM.mySettingsCommand);
        ContactForm form = Phone.waitFor(ContactForm.class);
        ((TextField) form.get(1)).setString("Alice A");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
        Phone.press(UltraIM.okCommand);
        bob.expect("NLN BSY alice@test.local Alice%20A");
        Phone.waitUntil("the title shows the new name", new Phone.Check() {
            public boolean holds() {
                return list.getTitle().equals(PresenceStatus.label("BSY") + ": Alice A");
            }
        });
    }

    @Test
    public void i_dataCounterCountsAndResets() throws Exception {
        Phone.waitFor(ContactListScreen.class);
        Phone.press(UltraIM.statsCommand);
        Form stats = Phone.waitFor(Form.class);
        assertFalse(((StringItem) stats.get(0)).getText().startsWith("المرسل: 0 "));
        // After the earlier traffic, the stats form holds two items and its first one does not
        // report a sent count of 0.
        assertEquals(2, stats.size());
        // commandAction is called directly. The check then reads whatever form is current rather
        // than the stats variable.
        StatsManager.getInstance().commandAction(UltraIM.resetCommand, stats);
        Phone.waitUntil("the counter is reset", new Phone.Check() {
            public boolean holds() {
                return ((StringItem) ((Form) Phone.current()).get(0)).getText().startsWith("المرسل: 0 ");
            }
        });
        StatsManager.getInstance().commandAction(UltraIM.backCommand, Phone.current());
        Phone.waitFor(ContactListScreen.class);
    }

    @Test
    public void x_lostConnectionSignsInAgain() throws Exception {
        // Stopping the server drops the connection, and an Error form with two items appears.
        // After the restart the client signs in again by itself.
        Phone.stopServer();
        Form error = Phone.waitFor(Form.class);
        assertEquals("Error", error.getTitle());
        assertEquals(2, error.size());
        Phone.startServer();
        bob = Peer.signIn("bob@test.local", "bob1");
        Thread.sleep(30000);
        Phone.waitFor(Alert.class);
        // list is fetched again from ClientApp because the sign-in after the reconnect is checked
        // through ClientApp's listener.
        list = ClientApp.getInstance().listener;
        assertTrue(list.isReady());
        assertNotNull(list.contacts.find("bob@test.local"));
    }

    @Test
    public void y_logout() throws Exception {
        Phone.signOut(list);
        bob.expect("FLN alice@test.local");
        // Signing out clears the session and shows bob that alice is offline.
        assertNull(ClientApp.getInstance().session);
    }

    @Test
    public void z_wrongPasswordEndsInTheErrorForm() throws Exception {
        // Stores a wrong password, then starts sign-in from row 0 of the menu and confirms the
        // ConfirmDialog that appears.
        MainMenu.getInstance().saveCredentials("alice@test.local", "wrong");
        Phone.select(0, UltraIM.openCommand);
        Phone.waitFor(ConfirmDialog.class);
        Phone.press(UltraIM.okCommand);
        Phone.waitUntil("the error is shown", new Phone.Check() {
            public boolean holds() {
                return "Error".equals(Phone.current().getTitle());
            }
        });
        assertEquals("خطأ بالإيميل أو كلمة السر", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        // The error form's OK cancels the automatic reconnect.
        ClientApp.getInstance().listener.commandAction(UltraIM.okCommand, Phone.current());
        Phone.waitFor(MainMenu.class);
    }
}
