/*
 * Shows a one-field text form on the MIDlet's display to collect either a phone number (mode 0) or
 * a player name (other modes), then returns to the game canvas. getForm must run before refresh,
 * since refresh uses the form and field that getForm builds. On OK the text goes to
 * RacingCanvas.savedPhone or GameData.playerName. Either command restores full-screen mode and
 * sets the canvas's selectedIndex to 3 for mode 0 or 1 otherwise.
 */
package app.state;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import app.race2.RacingCanvas;
import main.MainMidlet;

public final class InputScreen implements CommandListener {
    private TextField inputField;
    private Form form;
    private int mode;
    private Command okCommand;
    private Command backCommand;
    private MIDlet midlet;

    public InputScreen(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The alert argument is ignored; only the displayable is made current.
     */
    public final void showDisplayable(Alert alert, Displayable displayable) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(displayable);
    }

    /**
     * The form and its field are built on the first call only, so the mode of that first call
     * fixes the field's maximum size; later calls just update mode, which commandAction and
     * refresh read.
     */
    public final Form getForm(int mode) {
        this.mode = mode;
        if (form == null) {
            form = new Form("\u8f93\u5165\u5185\u5bb9", new Item[]{getInputField()});
            form.addCommand(getBackCommand());
            form.addCommand(getOkCommand());
            form.setCommandListener(this);
        }
        return form;
    }

    // Mode 0 takes up to 11 phone digits, other modes up to 3 characters of any text
    private TextField getInputField() {
        if (inputField == null) {
            if (mode == 0) {
                // Constraint 3 is TextField.PHONENUMBER, and constraint 0 below is TextField.ANY.
                inputField = new TextField("\u8bf7\u8f93\u5165", null, 11, 3);
            } else {
                inputField = new TextField("\u8bf7\u8f93\u5165", null, 3, 0);
            }
        }
        return inputField;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("\u8fd4\u56de", 7, 0);
        }
        return backCommand;
    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("\u786e\u5b9a", 4, 0);
        }
        return okCommand;
    }


    public final void commandAction(Command c, Displayable s) {

        // Only events from this form are handled; Back discards the typed text while OK keeps it.
        if (s == form) {
            if (c == backCommand) {
                ((FullCanvas) MainMidlet.canvas).setFullScreenMode(true);
                showDisplayable(null, MainMidlet.canvas);
                if (mode == 0) {
                    MainMidlet.canvas.selectedIndex = 3;
                } else {
                    MainMidlet.canvas.selectedIndex = 1;
                }
            } else {
                if (c == okCommand) {
                    // Constraints are set to match the current mode before the text is read.
                    if (mode == 0) {
                        inputField.setConstraints(3);
                    } else {
                        inputField.setConstraints(0);
                    }
                    if (mode == 0) {
                        RacingCanvas.savedPhone = inputField.getString();
                    } else {
                        GameData.playerName = inputField.getString();
                    }
                    ((FullCanvas) MainMidlet.canvas).setFullScreenMode(true);
                    showDisplayable(null, MainMidlet.canvas);
                    if (mode == 0) {
                        MainMidlet.canvas.selectedIndex = 3;
                    } else {
                        MainMidlet.canvas.selectedIndex = 1;
                    }
                }
            }
        }
    }

    /**
     * Requires getForm to have run first, since form and inputField are null until then. In mode 0
     * the field is prefilled with the saved phone unless it is null or the text -1; otherwise it
     * starts empty.
     */
    public final void refresh() {
        form.addCommand(getBackCommand());
        form.addCommand(getOkCommand());
        form.setCommandListener(this);
        inputField.setLabel("\u8bf7\u8f93\u5165");
        if (mode == 0) {
            if (RacingCanvas.savedPhone == null || RacingCanvas.savedPhone.equals("-1")) {
                inputField.setString("");
            } else {
                inputField.setString(RacingCanvas.savedPhone);
            }
        } else {
            inputField.setString("");
        }
    }
}
