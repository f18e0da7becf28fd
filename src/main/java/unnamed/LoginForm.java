/*
 * Lets the user enter or edit the account email and password, prefilled from the MainMenu's stored
 * userName and password. On OK the trimmed values are validated; if they differ from the prefilled
 * ones they are stored, through saveCredentials when the remember box is checked or
 * updateAccountItem otherwise. Mode 0 then starts the login, and other modes return to the
 * MainMenu. Clear empties both fields, and Back returns without storing anything.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener {
    public MainMenu account;
    public int mode;
    private TextField emailField;
    private TextField passwordField;
    private ChoiceGroup rememberChoice;
    private String savedEmail;
    private String savedPassword;

    public LoginForm(MainMenu account, int mode) {
        super("");
        this.account = account;
        this.mode = mode;
        // Null stored values become empty strings so they can be compared with the trimmed field
        // text in commandAction.
        this.savedEmail = this.account.userName;
        if (this.savedEmail == null) {
            this.savedEmail = "";
        }
        this.savedPassword = this.account.password;
        if (this.savedPassword == null) {
            this.savedPassword = "";
        }
        // The email field allows up to 80 characters and the password field up to 50.
        this.emailField = new TextField("الايميل \u200f:", this.savedEmail, 80, TextField.ANY);
        this.passwordField = new TextField("كلمة السر:", this.savedPassword, 50, TextField.PASSWORD);
        // Its one box starts checked.
        this.rememberChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"تذكر هذا الحساب"}, null);
        this.rememberChoice.setSelectedFlags(new boolean[]{true});
        // Appended first so that get(0) refers to this prompt, which then forces the fields onto
        // the next line.
        append("سجل دخولك بوضع بريد الهوتميل مثال\n(\u200fuser@msn.com) ");
        get(0).setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.emailField);
        append(this.passwordField);
        append(this.rememberChoice);
        addCommand(UltraIM.okCommand);
        addCommand(UltraIM.clearCommand);
        addCommand(UltraIM.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String trim;
        String trim2;
        if (command == UltraIM.backCommand) {
            UltraIM.display.setCurrent(this.account);
        } else if (command == UltraIM.okCommand) {
            String string = this.emailField.getString();
            if (string == null) {
                trim = "";
            } else {
                trim = string.trim();
            }
            String string2 = this.passwordField.getString();
            if (string2 == null) {
                trim2 = "";
            } else {
                trim2 = string2.trim();
            }
            String error = validate(trim, trim2);
            if (error == null || error.length() <= 0) {
                // Values equal to the prefilled ones are not stored again.
                if (!(trim.equals(this.savedEmail) && trim2.equals(this.savedPassword))) {
                    boolean[] zArr = new boolean[1];
                    this.rememberChoice.getSelectedFlags(zArr);
                    if (zArr[0]) {
                        this.account.saveCredentials(trim, trim2);
                    } else {
                        this.account.updateAccountItem(trim, trim2);
                    }
                }
                // Only mode 0 goes on to log in; other modes just edit the values and go back.
                if (this.mode == 0) {
                    this.account.startLogin();
                    return;
                }
                UltraIM.display.setCurrent(this.account);
                return;
            }
            // Any validation message is shown in an alert that stays until dismissed.
            Alert alert = new Alert("", error, null, null);
            alert.setTimeout(Alert.FOREVER);
            UltraIM.display.setCurrent(alert);
        } else if (command == UltraIM.clearCommand) {
            this.emailField.setString("");
            this.passwordField.setString("");
        }
    }

    /**
     * Returns null when the input passes, or the first failing check's message, in this order:
     * empty fields (mode 0 only), email characters, password characters, then the '@'.
     */
    private String validate(String email, String password) {
        if (this.mode == 0 && (email.length() == 0 || password.length() == 0)) {
            return "خطأ بالإيميل أو كلمة السر";
        }
        String str = null;
        for (int i = 0; i < email.length(); i++) {
            char charAt = email.charAt(i);
            // Only printable ASCII 0x21 to 0x7E passes, so an inner space, as in "a b", is
            // rejected even after trimming.
            if (charAt <= ' ' || charAt >= '\u007f') {
                str = "الايميل يجب ان يحتوي محارف فقط بصيغة ASCII";
            }
        }
        if (str == null || str.length() <= 0) {
            for (int i = 0; i < password.length(); i++) {
                char charAt2 = password.charAt(i);
                if (charAt2 <= ' ' || charAt2 >= '\u007f') {
                    str = "كلمة السر يجب ان تحتوي محارف فقط بصيغة ASCII";
                }
            }
            if (str == null || str.length() <= 0) {
                // The address needs an '@' that is not its first character
                if (!(email.length() <= 0 || email.indexOf('@') > 0)) {
                    str = "يرجى ادخال بريد صحيح مثال\n(\u200fuser@msn.com)";
                }
                return str;
            }
            return str;
        }
        return str;
    }
}
