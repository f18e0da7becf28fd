package unnamed;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator's headless device (once per test JVM) and the
 * stand-in server from stubs/ as a process on loopback.
 */
final class Phone {
    static Process server;
    private static boolean started;

    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.UltraIM",
                "--propertiesjad", "stubs/UltraIM.jad"});
            waitFor(MainMenu.class);
            // The device's event dispatcher starts just after the first screen; repaints before it fail.
            Thread.sleep(1000);
        }
    }

    static void startServer() throws Exception {
        new File("target").mkdirs();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MsnStandIn.java",
            "stubs/accounts.txt", "1863", "1864", "8085")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin.log"))).start();
        for (int i = 0; i < 150; i++) {
            try {
                new Socket("127.0.0.1", 1863).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in did not start");
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    static Displayable current() {
        return UltraIM.display.getCurrent();
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable current = UltraIM.display == null ? null : current();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getName() + ", shown: " + current());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("never happened: " + what);
    }

    /** Presses command on the screen shown, as its own listener. */
    static void press(Command command) {
        Displayable current = current();
        ((CommandListener) current).commandAction(command, current);
    }

    /** Selects row index of the list shown and presses command. */
    static void select(int index, Command command) {
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
        press(command);
    }

    /** The row of list that shows name, or -1. */
    static int row(javax.microedition.lcdui.List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Shows list, presses command on the row showing name and answers OK to the dialog it opens. */
    static void confirm(ContactListScreen list, String name, Command command) throws Exception {
        list.showList();
        waitFor(ContactListScreen.class);
        select(row(list, name), command);
        waitFor(ConfirmDialog.class);
        press(UltraIM.okCommand);
    }

    /** Signs in from the main menu with the server set to the stand-in; returns the contact list. */
    static ContactListScreen signIn(String email, String password) throws Exception {
        MainMenu menu = MainMenu.getInstance();
        menu.saveServer("127.0.0.1", "1863");
        menu.saveCredentials(email, password);
        UltraIM.display.setCurrent(menu);
        waitFor(MainMenu.class);
        select(0, UltraIM.openCommand);
        waitUntil("the sign-in starts", new Check() {
            public boolean holds() {
                return !(current() instanceof MainMenu);
            }
        });
        if (current() instanceof ConfirmDialog) {
            press(UltraIM.okCommand);
        }
        return loaded(waitFor(ContactListScreen.class));
    }

    /** Waits until list is loaded and the licence alert that follows is shown, then shows list. */
    static ContactListScreen loaded(final ContactListScreen list) throws Exception {
        waitUntil("the list is loaded", new Check() {
            public boolean holds() {
                return list.isReady();
            }
        });
        waitFor(javax.microedition.lcdui.Alert.class);
        UltraIM.display.setCurrent(list);
        return waitFor(ContactListScreen.class);
    }

    /** Signs out as a user does (logout, OK), so that no sign-in or reconnect is left pending. */
    static void signOut(ContactListScreen list) throws Exception {
        UltraIM.display.setCurrent(list);
        waitFor(ContactListScreen.class);
        press(UltraIM.logoutCommand);
        waitFor(ConfirmDialog.class);
        press(UltraIM.okCommand);
        waitFor(MainMenu.class);
    }

    /** The rows of list as text. */
    static String rows(javax.microedition.lcdui.List list) {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            rows.append(list.getString(i)).append('|');
        }
        return rows.toString();
    }
}
