/*
 * Turns each action, an Icon that carries a byte type and an argument array, into either a new
 * screen or an operation on the shared session. Negative types build a fresh GaugeContainer: the
 * outgoing screen is pushed onto screenStack when its storeInHistory flag is set, focus carries
 * over when the same type is rebuilt, and the result becomes App's current screen. Other types
 * change the static session, call Storage, or chain further work by posting new actions through
 * App.post. The back action pops screenStack and either rebuilds the popped screen or reinstates
 * it. saveSession and loadSession write and read the session through one record store, and both
 * must keep the same record order.
 */
package unnamed;

import com.aldenex.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * This class acts as the controller of the client session: Handles events dispatched by UI elements and performs
 * the necessary action.
 */
public final class ActionHandler {
    /** Maintains the history of screens along the client session. */
    public static Stack screenStack = new Stack();
    /**
     * Set again from App.config at the start of each handleAction call. buildContactList and
     * buildFilteredList read it too, so they rely on handleAction having run before them, which
     * holds because only handleAction calls them.
     */
    private static ChatConfig theme = null;
    /** Name of the record store used to keep the chat client state and preferences. */
    private static String recordStoreName = "ClientRS";
    /** The GoBack symbolic action handler. A singleton to preserve memory. */
    public static Icon backAction = new Icon((byte) 102);
    /** The Default symbolic action handler, showing the contact list. A singleton to preserve memory. */
    public static Icon defaultAction = new Icon((byte) -5);
    /** The client session information. */
    public static ContactManager session = null;
    /**
     * The player for the last tone that played. playTone deallocates and closes it before it
     * creates the next one, so no more than one tone player is held at a time.
     */
    private static Player player;
    /**
     * Set to true by type 26 just before it disconnects. Nothing in this class sets it back to
     * false.
     */
    public static boolean loggingOut = false;
    /**
     * Expand state of the online section of the ungrouped contact list. Type 7 flips it when its
     * group argument is null and its flag argument is yesLabel. buildContactList reads it to pick
     * the plus or minus icon and to decide whether to list the online, busy and away contacts at
     * all.
     */
    private static boolean onlineExpanded = true;
    /**
     * Expand state of the offline section. Type 7 flips it when both its group argument and its
     * flag are null or noLabel. It only matters while session.showOfflineContacts is set, because
     * otherwise buildContactList leaves out the whole offline section.
     */
    private static boolean offlineExpanded = true;

    /**
     * Negative action types build and show a new screen; the others perform an operation.
     */
    private static void handleAction(Icon action) {
        // Refreshed on every call, so the screens built here and the list helpers called from here
        // always use the current App.config.
        theme = (ChatConfig) App.config;
        try {
            byte type;
            // The sign of the type splits the method in two. Negative types fall into the
            // screen-building branch, which ends by showing the new screen. Zero and positive
            // types go to the second switch, which performs an operation and usually returns
            // without building anything.
            if ((type = action.type) < 0) {
                // A new container is made on every screen action; screens are never reused here.
                // The screens kept in screenStack are the only ones that are reinstated, and that
                // happens in type 102.
                GaugeContainer screen = new GaugeContainer();
                screen.type = type;
                // Six types skip the themed background and shared header: -1, -6, -7, -8, -28 and
                // -29. The popup menus among them (-6, -7, -8, -28, -29) also call clearTitles and
                // set the options background themselves. For -1 the screen stays empty, because it
                // only posts type 41.
                if (type != -1 && type != -6 && type != -7 && type != -8 && type != -28 && type != -29) {
                    screen.background = theme.themeBg;
                    screen.addTitle(theme.headerItem);
                }
                // Keep the focus when the same screen is rebuilt
                int focusIndex = -1;
                GaugeContainer current;
                // This check runs before the new screen replaces the current one. That is why both
                // the focus index and the history push see the screen the user is leaving.
                if ((current = App.getCurrentScreen()) != null) {
                    // Focus is only carried over when the same screen type is rebuilt, for example
                    // the contact list rebuilt after a filter change. Type -5 then looks for the
                    // focused contact again and may move focusIndex to where that contact now
                    // sits.
                    if (type == current.type) {
                        focusIndex = current.focusIndex;
                    }
                    // Screens that set storeInHistory to false are never pushed, because their
                    // builders below turn the flag off on the new screen. Dialogs, popup menus and
                    // notices are therefore skipped when type 102 goes back, and back returns to
                    // the screen that was under them.
                    if (current.storeInHistory) {
                        screenStack.push(current);
                    }
                }
                switch (type) {
                    case -101: {
                        // Type -101 builds a message or confirmation dialog. If the native text
                        // box from type -100 is on the display, the canvas is put back first,
                        // because the text box replaced it outside App's screen handling.
                        if (App.getCurrentScreen().type == -100) {
                            Display.getDisplay(Midlet.instance).setCurrent(App.getCanvas());
                        }
                        screen.storeInHistory = false;
                        String title;
                        // args[1] is an optional title; when it is null only the progress bar
                        // heads the dialog. showError uses this by passing null, which gives an
                        // untitled dialog.
                        if ((title = (String) action.args[1]) != null) {
                            Gauge titleItem = new Gauge();
                            titleItem.setLabel(title);
                            titleItem.setAnchor((byte) 48);
                            titleItem.textColor = theme.titleTextColor;
                            titleItem.setFont(theme.largeFont);
                            screen.addTitle(titleItem);
                        }
                        screen.addTitle(theme.progressBar);
                        Gauge frame = new Gauge();
                        // args[0] must be a Boolean; callers pass CharUtil.yesLabel or noLabel.
                        // yesLabel gives the frame theme.messageBg and noLabel gives
                        // theme.alertBg.
                        if (((Boolean) action.args[0]).booleanValue()) {
                            frame.setBackground(theme.messageBg);
                        } else {
                            frame.setBackground(theme.alertBg);
                        }
                        frame.setCentered();
                        frame.setSpacing(theme.itemsSeparator);
                        screen.addItem(frame);
                        Gauge message = new Gauge();
                        message.setLabel((String) action.args[2]);
                        message.setAnchor((byte) 48);
                        screen.addItem(message);
                        // The number of arguments decides the softkeys. With four arguments, one
                        // confirm softkey runs args[3]. With five, yes and no run args[3] and
                        // args[4]. With more than five, the labels come from args[5] and args[6].
                        // For example, the hide confirmation in type -6 passes seven arguments, so
                        // it shows the confirm and cancel texts instead of yes and no.
                        if (action.argCount() > 4) {
                            if (action.argCount() > 5) {
                                screen.addCommand((String) action.args[5], (Icon) action.args[3], false);
                                screen.addCommand((String) action.args[6], (Icon) action.args[4], true);
                                break;
                            }
                            screen.addCommand(CharUtil.getText("sk.yes"), (Icon) action.args[3], false);
                            screen.addCommand(CharUtil.getText("sk.no"), (Icon) action.args[4], true);
                            break;
                        }
                        screen.addCommand(CharUtil.getText("sk.confirm"), (Icon) action.args[3], false);
                        break;
                    }
                    // Type -100 opens the platform text box for full editing of a TextInput in
                    // args[0]. If that text box is already the current screen, the method pops the
                    // top history entry and returns without showing anything.
                    case -100:
                        if (App.getCurrentScreen().type == -100) {
                            screenStack.pop();
                            return;
                        }
                        // The empty GaugeContainer still becomes App's current screen with type
                        // -100. Types -101 and -15 and this case check that type to tell that the
                        // native text box is on the display.
                        screen.storeInHistory = false;
                        // With a second argument of yesLabel, the text box is built with 65536 as
                        // its last constructor argument instead of 0. The title is always empty
                        // and the length limit is theme.maxCharsPerMsg.
                        if (action.argCount() > 1 && ((Boolean) action.args[1]).booleanValue()) {
                            Display.getDisplay(Midlet.instance).setCurrent(
                                    new NativeTextBox("", (TextInput) action.args[0], theme.maxCharsPerMsg, 65536));
                            break;
                        }
                        Display.getDisplay(Midlet.instance).setCurrent(
                                new NativeTextBox("", (TextInput) action.args[0], theme.maxCharsPerMsg, 0));
                        break;
                    // Type -29 is the character-set popup. It adds one option per entry of
                    // theme.charSetIndications, and choosing entry i posts type 39 with the input
                    // and i, which switches the input's character set and goes back.
                    case -29: {
                        screen.storeInHistory = false;
                        screen.clearTitles();
                        screen.addItem(theme.optionsSeparator);
                        screen.background = theme.optionsBg;
                        TextInput input = (TextInput) action.args[0];
                        String[] charSets;
                        int length = (charSets = theme.charSetIndications).length;
                        for (int i = 0; i < length; i++) {
                            Gauge option = new Gauge();
                            option.focusedBackground = theme.optionsFocusedItemBg;
                            option.focusedTextColor = theme.optionsFocusedItemTextColor;
                            option.setLabel(charSets[i]);
                            // Layout and anchor mirror with App.config.systemLtr, so the options
                            // line up on the reading side. Every popup list in this method uses
                            // the same two-way choice.
                            option.layout = App.config.systemLtr ? (byte) 2 : (byte) 1;
                            option.setAnchor(App.config.systemLtr ? (byte) 4 : (byte) 8);
                            option.selectable = true;
                            Icon choice = new Icon((byte) 39, new Object[]{input, new Integer(i)});
                            option.setAction(choice);
                            option.addCommand(CharUtil.getText("sk.choice"), choice, true);
                            screen.addItem(option);
                        }
                        screen.addCommand(CharUtil.getText("sk.close"), backAction, false);
                        break;
                    }
                    // Type -28 is the contact popup opened from a conversation. Its three options
                    // depend on whether the contact is blocked and whether its id is a key in
                    // session.buddies.
                    case -28: {
                        screen.storeInHistory = false;
                        screen.clearTitles();
                        screen.addItem(theme.optionsSeparator);
                        screen.background = theme.optionsBg;
                        Buddy buddy;
                        // The labels and actions arrays run in parallel. A null label removes the
                        // option, and the loop below skips it. For example, a blocked contact in
                        // the list gets unblock (type 20) and delete, but no block-and-delete. A
                        // contact not in the list gets block (type 19) and add (type 18), whether
                        // or not it is blocked.
                        boolean blocked = (buddy = (Buddy) action.args[0]).isBlocked();
                        boolean inList = session.buddies.containsKey(buddy.getId());
                        String[] labels = {blocked && inList ? CharUtil.getText("sk.unblock_contact")
                                : CharUtil.getText("sk.block_contact"),
                                inList ? CharUtil.getText("sk.delete_contact") : CharUtil.getText("sk.add_contact"),
                                inList && !blocked ? CharUtil.getText("block_and_delete.title") : null};
                        // The delete and block-and-delete entries only open a -101 confirmation.
                        // The actual removal is type 21, with noLabel for remove only and yesLabel
                        // for block as well; backAction is the cancel path.
                        Icon[] actions = {blocked && inList ? new Icon((byte) 20, buddy.getId())
                                : new Icon((byte) 19, buddy.getId()),
                                inList
                                ? new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("delete_contact.title"),
                                CharUtil.formatText("delete_contact.text", new String[]{buddy.getDisplayName()}),
                                new Icon((byte) 21, new Object[]{buddy, CharUtil.noLabel}), backAction})
                                : new Icon((byte) 18, buddy.getId()),
                                inList
                                ? new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("block_and_delete.title"),
                                CharUtil.formatText("block_and_delete.text", new String[]{buddy.getDisplayName()}),
                                new Icon((byte) 21, new Object[]{buddy, CharUtil.yesLabel}), backAction})
                                : null};
                        for (int i = 0; i < labels.length; i++) {
                            if (labels[i] != null) {
                                Gauge option = new Gauge();
                                option.focusedBackground = theme.optionsFocusedItemBg;
                                option.focusedTextColor = theme.optionsFocusedItemTextColor;
                                option.setLabel(labels[i]);
                                option.layout = App.config.systemLtr ? (byte) 2 : (byte) 1;
                                option.setAnchor(App.config.systemLtr ? (byte) 4 : (byte) 8);
                                option.selectable = true;
                                option.setAction(actions[i]);
                                option.addCommand(CharUtil.getText("sk.choice"), actions[i], true);
                                screen.addItem(option);
                            }
                        }
                        screen.addCommand(CharUtil.getText("sk.close"), backAction, false);
                        break;
                    }
                    // Type -25 is the emoticon picker. It lays rows*cols cells out into a Grid,
                    // and index k goes to row k/cols, column k%cols. For example, with 4 columns,
                    // k=5 lands at row 1, column 1.
                    case -25: {
                        TextInput input = (TextInput) action.args[0];
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("emoticons.title"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        int rows = theme.emoticonRows;
                        int cols = theme.emoticonCols;
                        int count = rows * cols;
                        Gauge[][] cells = new Gauge[rows][cols];
                        for (int k = 0; k < count; k++) {
                            int row = k / cols;
                            int col = k % cols;
                            Gauge cell = new Gauge();
                            cell.addIcon(theme.emoticonGrid[row][col]);
                            cell.selectable = true;
                            cell.focusable = true;
                            // Each cell reads its insert text from the config key
                            // EMOTICON_<k>_KEY_0, with null as the fallback. Type 35 with yesLabel
                            // then inserts that string into the chat input directly.
                            String code = theme.getString(new StringBuffer().append("EMOTICON_").append(k)
                                    .append("_KEY_0").toString(), null, false);
                            Icon insert = new Icon((byte) 35, new Object[]{input, CharUtil.yesLabel, code});
                            cell.setAction(insert);
                            cell.addCommand(CharUtil.getText("sk.choice"), insert, true);
                            cells[row][col] = cell;
                        }
                        Gauge grid;
                        (grid = new Grid(cells, theme.emoticonsSpace)).setSize(theme.itemsSeparator << 1);
                        grid.setCentered();
                        screen.addItem(grid);
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        // The softkey uses noLabel and passes the grid itself. Type 35 then takes
                        // the text from args[2] of the action the Grid returns, so the choice
                        // follows the grid's own action rather than a fixed cell.
                        screen.addCommand(CharUtil.getText("sk.choice"),
                                new Icon((byte) 35, new Object[]{input, CharUtil.noLabel, grid}), true);
                        break;
                    }
                    // Type -24 announces a new message from args[0] with the text in args[1].
                    // Close runs type 29, which activates the contact if it is in the list and
                    // goes back. Open runs type -9, the conversation.
                    case -24: {
                        screen.storeInHistory = false;
                        Gauge title = new Gauge();
                        title.setLabel(CharUtil.getText("new_message.title"));
                        title.setAnchor((byte) 32);
                        title.setFont(theme.largeFont);
                        screen.addTitle(title);
                        Buddy buddy;
                        Gauge sender;
                        (sender = (buddy = (Buddy) action.args[0]).createItem()).addIcon(buddy.getIcon(true));
                        sender.setFont(theme.largeFont);
                        sender.textColor = theme.titleTextColor;
                        sender.setAnchor((byte) 35);
                        sender.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(sender);
                        screen.addTitle(theme.progressBar);
                        Gauge content = new Gauge();
                        // The bubble points right under a left-to-right system and left otherwise.
                        // This is the opposite of the mapping type -9 uses for incoming messages
                        // under systemLtr.
                        content.setBackground(theme.systemLtr ? theme.convRightArrow : theme.convLeftArrow);
                        content.setLabel((String) action.args[1]);
                        content.setAnchor((byte) 35);
                        content.setSize(theme.itemsSeparator / 2);
                        screen.addItem(content);
                        screen.addCommand(CharUtil.getText("sk.close"), new Icon((byte) 29, buddy), false);
                        screen.addCommand(CharUtil.getText("sk.open"), new Icon((byte) -9, buddy), true);
                        break;
                    }
                    // Type -23 is a plain text page, with the title in args[0] and the body in
                    // args[1]. The help list (type -22) opens one of these for each subject.
                    case -23: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel((String) action.args[0]);
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge text = new Gauge();
                        text.setLabel((String) action.args[1]);
                        text.setAnchor((byte) 32);
                        screen.addItem(text);
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        break;
                    }
                    case -22: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("help.title"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        // Exactly five help subjects, numbered 0 to 4, are read from keys of the
                        // form help.subject.<n>.title and help.subject.<n>.content. Each one opens
                        // a -23 page with that title and content.
                        for (int subject = 0; subject < 5; subject++) {
                            Gauge subjectItem = new Gauge(theme.itemsSeparator);
                            subjectItem.setSize(theme.itemsSeparator / 6);
                            subjectItem.setLabel(CharUtil.getText(new StringBuffer().append("help.subject.")
                                    .append(subject).append(".title").toString()));
                            subjectItem.focusedBackground = theme.contactFocusedBg;
                            subjectItem.setAction(new Icon((byte) -23,
                                    new Object[]{CharUtil.getText(new StringBuffer().append("help.subject.")
                                    .append(subject).append(".title").toString()),
                                    CharUtil.getText(new StringBuffer().append("help.subject.").append(subject)
                                    .append(".content").toString())}));
                            subjectItem.selectable = true;
                            subjectItem.setSpacing(theme.itemsSeparator / 6);
                            screen.addItem(subjectItem);
                        }
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        break;
                    }
                    case -21: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("about.title"));
                        title.setAnchor((byte) 48);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        // The version comes from the MIDlet-Version property, with "1.0.00" when
                        // that property is missing, and is filled into the text for key 105.
                        String version = AppConfig.getMidletProperty("MIDlet-Version", "1.0.00");
                        String text = CharUtil.formatText("105", new String[]{version});
                        Gauge aboutText = new Gauge();
                        aboutText.setLabel(text);
                        aboutText.setAnchor((byte) 48);
                        screen.addItem(aboutText);
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        break;
                    }
                    // Type -20 is an intro note that is not kept in history. Its confirm softkey
                    // opens type -19, so going back from -19 skips this note.
                    case -20: {
                        screen.storeInHistory = false;
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("send_msg_to.title"));
                        title.setAnchor((byte) 32);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge text = new Gauge();
                        text.setLabel(CharUtil.getText("109"));
                        text.setAnchor((byte) 32);
                        screen.addItem(text);
                        screen.addCommand(CharUtil.getText("sk.confirm"), new Icon((byte) -19), true);
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        break;
                    }
                    // Type -19 asks for an address to message. The domain item cycles through the
                    // login domains with type 38 on the left and right arrows, and confirm posts
                    // type 15 with the input and the domain item.
                    case -19: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("send_msg_to.title"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge hint = new Gauge();
                        hint.setSize(theme.itemsSeparator);
                        hint.setLabel(CharUtil.getText("enter_contact_address.text"));
                        hint.setAnchor((byte) 35);
                        hint.setSpacing(theme.itemsSeparator / 2);
                        screen.addItem(hint);
                        TextInput addressInput = new TextInput(null, theme.maxUsernameChars, true);
                        addressInput.fieldBackground = theme.textfieldBg;
                        addressInput.fieldFocusedBackground = theme.textfieldFocusBg;
                        addressInput.setSpacing(theme.itemsSeparator);
                        addressInput.selectable = true;
                        // Input modes 1 and 2 are allowed for address entry. On systems that are
                        // not left-to-right, the field is switched to character set 1 so the
                        // address can still be typed.
                        addressInput.allowedModes = new int[]{1, 2};
                        addressInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, addressInput), false);
                        if (!App.config.systemLtr) {
                            addressInput.setCharSet(1);
                        }
                        screen.addItem(addressInput);
                        Gauge domainItem = new Gauge();
                        domainItem.setSize(theme.itemsSeparator / 2);
                        domainItem.setBackground(theme.arrowsItemBg);
                        domainItem.focusedBackground = theme.arrowsItemFocusedBg;
                        domainItem.setText(CharUtil.getText("domain_0"), true);
                        domainItem.setAnchor((byte) 10);
                        domainItem.setSpacing(theme.arrowPlaceHolder);
                        domainItem.selectable = true;
                        screen.addItem(domainItem);
                        domainItem.rightAction = new Icon((byte) 38, new Object[]{CharUtil.yesLabel, domainItem, hint});
                        domainItem.leftAction = new Icon((byte) 38, new Object[]{CharUtil.noLabel, domainItem, hint});
                        Icon confirm = new Icon((byte) 15, new Object[]{addressInput, domainItem});
                        // addCommand with a null action returns a menu Gauge, and the confirm and
                        // back entries are added under it instead of being bound directly to the
                        // softkey.
                        Gauge menu;
                        (menu = screen.addCommand(CharUtil.getText("sk.menu"), null, true))
                                .addCommand(CharUtil.getText("sk.confirm"), confirm);
                        menu.addCommand(CharUtil.getText("sk.back"), backAction);
                        break;
                    }
                    // Type -17 is the add-contact form, laid out like -19 but with smaller
                    // spacing. Its confirm posts type 17, which checks the address before type 18
                    // adds the contact.
                    case -17: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("add_contact.title"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge hint = new Gauge();
                        hint.setSize(theme.itemsSeparator / 6);
                        hint.setLabel(CharUtil.getText("enter_contact_address.text"));
                        hint.setAnchor((byte) 35);
                        hint.setSpacing(theme.itemsSeparator / 6);
                        screen.addItem(hint);
                        TextInput addressInput = new TextInput(null, theme.maxUsernameChars, true);
                        addressInput.fieldBackground = theme.textfieldBg;
                        addressInput.fieldFocusedBackground = theme.textfieldFocusBg;
                        addressInput.setSpacing(theme.itemsSeparator);
                        addressInput.selectable = true;
                        addressInput.allowedModes = new int[]{1, 2};
                        addressInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, addressInput), false);
                        if (!App.config.systemLtr) {
                            addressInput.setCharSet(1);
                        }
                        screen.addItem(addressInput);
                        Gauge domainItem = new Gauge();
                        domainItem.setSize(theme.itemsSeparator / 6);
                        domainItem.setBackground(theme.arrowsItemBg);
                        domainItem.focusedBackground = theme.arrowsItemFocusedBg;
                        domainItem.setText(CharUtil.getText("domain_0"), true);
                        domainItem.setAnchor((byte) 10);
                        domainItem.selectable = true;
                        domainItem.setSpacing(theme.itemsSeparator / 6);
                        domainItem.setSpacing(theme.arrowPlaceHolder);
                        screen.addItem(domainItem);
                        domainItem.rightAction = new Icon((byte) 38, new Object[]{CharUtil.yesLabel, domainItem, hint});
                        domainItem.leftAction = new Icon((byte) 38, new Object[]{CharUtil.noLabel, domainItem, hint});
                        Icon confirm = new Icon((byte) 17, new Object[]{addressInput, domainItem});
                        Gauge menu;
                        (menu = screen.addCommand(CharUtil.getText("sk.menu"), null, true))
                                .addCommand(CharUtil.getText("sk.confirm"), confirm);
                        menu.addCommand(CharUtil.getText("sk.back"), backAction);
                        break;
                    }
                    // Type -16 answers a request from the contact id in args[0]. The answer item
                    // flips between the texts for keys 89_0 and 89_1 through type 4, and confirm
                    // posts type 30 with the answer item and the id.
                    case -16: {
                        screen.storeInHistory = false;
                        Gauge title = new Gauge();
                        title.setLabel(CharUtil.getText("86"));
                        title.setAnchor((byte) 10);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        String contactId = (String) action.args[0];
                        Gauge text = new Gauge();
                        text.setLabel(CharUtil.formatText("87", new String[]{contactId}));
                        text.setAnchor((byte) 32);
                        screen.addItem(text);
                        Gauge answer = new Gauge();
                        answer.setSize(theme.itemsSeparator / 2);
                        answer.setBackground(theme.arrowsItemBg);
                        answer.focusedBackground = theme.arrowsItemFocusedBg;
                        answer.setText(CharUtil.getText("89_0"), true);
                        answer.setAnchor((byte) 10);
                        answer.selectable = true;
                        answer.setSpacing(theme.arrowPlaceHolder);
                        screen.addItem(answer);
                        answer.rightAction = new Icon((byte) 4, new Object[]{CharUtil.yesLabel, answer});
                        answer.leftAction = new Icon((byte) 4, new Object[]{CharUtil.noLabel, answer});
                        Icon confirm = new Icon((byte) 30, new Object[]{answer, contactId});
                        screen.addCommand(CharUtil.getText("sk.confirm"), confirm, true);
                        screen.addCommand(CharUtil.getText("sk.cancel"), backAction, false);
                        break;
                    }
                    // Type -15 is the incoming request notice. Like -101 it first restores the
                    // canvas if the native text box is on the display.
                    case -15: {
                        if (App.getCurrentScreen().type == -100) {
                            Display.getDisplay(Midlet.instance).setCurrent(App.getCanvas());
                        }
                        screen.storeInHistory = false;
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("86"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge frame = new Gauge();
                        Bitmap frameBg = theme.messageBg;
                        frame.setBackground(frameBg);
                        frame.fixedWidth = frameBg.getWidth();
                        frame.setCentered();
                        screen.addItem(frame);
                        String contactId = (String) action.args[0];
                        Gauge text = new Gauge();
                        text.setLabel(CharUtil.formatText("87", new String[]{contactId}));
                        text.setAnchor((byte) 32);
                        screen.addItem(text);
                        // pendingNames is created on first use. The id is appended with no
                        // duplicate check, so a contact notified twice is listed twice by types
                        // -10 and -5 until type 30 or type 11 removes the entries.
                        if (session.pendingNames == null) {
                            session.pendingNames = new Vector();
                        }
                        session.pendingNames.addElement(contactId);
                        screen.addCommand(CharUtil.getText("sk.dismiss"), backAction, false);
                        screen.addCommand(CharUtil.getText("sk.open"), new Icon((byte) -16, contactId), true);
                        break;
                    }
                    // Type -14 is the auto-login warning. It checks auto-login, and also
                    // save-password when that box is passed, because auto-login needs a saved
                    // password. It then rebinds both boxes to type 5, so unchecking afterwards
                    // goes through type 5 instead of this warning again.
                    case -14: {
                        screen.storeInHistory = false;
                        screen.background = theme.themeBg;
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("security_warning.title"));
                        title.setAnchor((byte) 48);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge warning = new Gauge();
                        warning.setLabel(CharUtil.getText("security_warning.auto_login.text"));
                        warning.setAnchor((byte) 48);
                        screen.addItem(warning);
                        CheckBoxItem savePassword = (CheckBoxItem) action.args[0];
                        CheckBoxItem autoLogin = (CheckBoxItem) action.args[1];
                        // The settings screen passes null for save-password, so only the
                        // auto-login box is touched there. The login screen passes both boxes.
                        if (savePassword != null) {
                            savePassword.setChecked(true);
                            savePassword.setAction(new Icon((byte) 5, new Object[]{CharUtil.yesLabel, savePassword, autoLogin}));
                        }
                        // noLabel means type 5 clears only auto-login. The save-password action
                        // above uses yesLabel, so unchecking save-password clears both boxes.
                        autoLogin.setAction(new Icon((byte) 5, new Object[]{CharUtil.noLabel, savePassword, autoLogin}));
                        autoLogin.setChecked(true);
                        screen.addCommand(CharUtil.getText("sk.confirm"), backAction, true);
                        break;
                    }
                    // Type -13 is the save-password warning. It checks the box and binds it to
                    // type 5 with yesLabel, which unchecks both save-password and auto-login if
                    // the user unticks it later.
                    case -13: {
                        screen.storeInHistory = false;
                        screen.background = theme.themeBg;
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("security_warning.title"));
                        title.setAnchor((byte) 48);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge warning = new Gauge();
                        warning.setLabel(CharUtil.getText("security_warning.save_password.text"));
                        warning.setAnchor((byte) 48);
                        screen.addItem(warning);
                        CheckBoxItem savePassword = (CheckBoxItem) action.args[0];
                        CheckBoxItem autoLogin = (CheckBoxItem) action.args[1];
                        savePassword.setChecked(true);
                        savePassword.setAction(new Icon((byte) 5, new Object[]{CharUtil.yesLabel, savePassword, autoLogin}));
                        screen.addCommand(CharUtil.getText("sk.confirm"), backAction, true);
                        break;
                    }
                    // Type -12 shows the contact in args[0]: display name, status icon and text,
                    // and email, each under its own label.
                    case -12: {
                        Buddy buddy = (Buddy) action.args[0];
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("contact_info.title"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        Gauge nameLabel = new Gauge();
                        nameLabel.setLabel(CharUtil.getText("display_name.text"));
                        nameLabel.setSize(theme.itemsSeparator / 3);
                        screen.addItem(nameLabel);
                        Gauge name = new Gauge();
                        name.setLabel(buddy.getDisplayName());
                        name.setAnchor((byte) 35);
                        name.setFont(theme.boldFont);
                        name.setSpacing(theme.itemsSeparator);
                        screen.addItem(name);
                        Gauge statusLabel = new Gauge();
                        statusLabel.setLabel(CharUtil.getText("status.text"));
                        statusLabel.setSpacing(theme.itemsSeparator / 3);
                        screen.addItem(statusLabel);
                        Gauge status = new Gauge();
                        status.addIcon(buddy.getStatusIcon());
                        status.setLabel(buddy.getStatusText());
                        status.setAnchor((byte) 35);
                        status.setSpacing(theme.itemsSeparator);
                        screen.addItem(status);
                        Gauge emailLabel = new Gauge();
                        emailLabel.setLabel(CharUtil.getText("email_address.text"));
                        emailLabel.setSpacing(theme.itemsSeparator / 3);
                        screen.addItem(emailLabel);
                        Gauge email = new Gauge();
                        email.setLabel(buddy.getEmail());
                        email.setAnchor((byte) 35);
                        email.setSpacing(theme.itemsSeparator);
                        email.setFont(theme.boldFont);
                        screen.addItem(email);
                        screen.addCommand(CharUtil.getText("sk.confirm"), backAction, true);
                        break;
                    }
                    // Type -11 is the settings screen. The display name field and the auto-login
                    // box only appear while Storage.sessionToken is set. The three list and sound
                    // checkboxes always appear.
                    case -11: {
                        Gauge title = new Gauge();
                        title.setSize(theme.itemsSeparator / 6);
                        title.setLabel(CharUtil.getText("sk.settings"));
                        title.setAnchor((byte) 8);
                        title.textColor = theme.titleTextColor;
                        title.setFont(theme.largeFont);
                        title.setSpacing(theme.itemsSeparator / 6);
                        screen.addTitle(title);
                        screen.addTitle(theme.progressBar);
                        TextInput nameInput = null;
                        Gauge autoLoginBox = null;
                        if (Storage.sessionToken != null) {
                            Gauge nameLabel = new Gauge();
                            nameLabel.setLabel(CharUtil.getText("display_name.text"));
                            screen.addItem(nameLabel);
                            nameInput = new TextInput(session.getDisplayName(), theme.maxDisplayNameChars, theme.systemLtr);
                            nameInput.fieldBackground = theme.textfieldBg;
                            nameInput.fieldFocusedBackground = theme.textfieldFocusBg;
                            nameInput.selectable = true;
                            nameInput.setSpacing(theme.itemsSeparator);
                            nameInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, nameInput), false);
                            Gauge menu = nameInput.addCommand(CharUtil.getText("sk.menu"), null, true);
                            menu.addCommand(CharUtil.getText("sk.back"), backAction);
                            screen.addItem(nameInput);
                            // The auto-login box needs a saved, non-empty password. If auto-login
                            // is off, ticking it opens the -14 warning with no save-password box.
                            // If it is on, ticking runs type 5 with noLabel, which clears it.
                            if (!session.password.equals("")) {
                                boolean autoLogin = session.autoLogin;
                                (autoLoginBox = new CheckBoxItem(autoLogin)).setSize(theme.itemsSeparator / 2);
                                autoLoginBox.setSpacing(theme.itemsSeparator / 2);
                                autoLoginBox.setLabel(CharUtil.getText("auto_login.text"));
                                autoLoginBox.setAnchor((byte) 32);
                                autoLoginBox.selectable = true;
                                Icon toggle;
                                if (!autoLogin) {
                                    toggle = new Icon((byte) -14, new Object[]{null, autoLoginBox});
                                } else {
                                    toggle = new Icon((byte) 5, new Object[]{CharUtil.noLabel, null, autoLoginBox});
                                }
                                autoLoginBox.setAction(toggle);
                                screen.addItem(autoLoginBox);
                            }
                        }
                        Gauge offlineBox;
                        (offlineBox = new CheckBoxItem(session.showOfflineContacts)).setSize(theme.itemsSeparator / 2);
                        offlineBox.setSpacing(theme.itemsSeparator / 2);
                        offlineBox.setLabel(CharUtil.getText("settings.show_offline_contacts.text"));
                        offlineBox.setAnchor((byte) 32);
                        offlineBox.selectable = true;
                        screen.addItem(offlineBox);
                        Gauge groupsBox;
                        (groupsBox = new CheckBoxItem(session.showContactGroups)).setSize(theme.itemsSeparator / 2);
                        groupsBox.setSpacing(theme.itemsSeparator / 2);
                        groupsBox.setLabel(CharUtil.getText("settings.show_contacts_groups.text"));
                        groupsBox.setAnchor((byte) 32);
                        groupsBox.selectable = true;
                        screen.addItem(groupsBox);
                        Gauge soundsTitle = new Gauge();
                        soundsTitle.setSize(theme.itemsSeparator);
                        soundsTitle.setSpacing(theme.itemsSeparator / 6);
                        soundsTitle.setLabel(CharUtil.getText("sounds.title"));
                        soundsTitle.setAnchor((byte) 8);
                        soundsTitle.textColor = theme.titleTextColor;
                        soundsTitle.setFont(theme.largeFont);
                        screen.addItem(soundsTitle);
                        screen.addItem(theme.progressBar);
                        Gauge soundsBox;
                        (soundsBox = new CheckBoxItem(session.soundsEnabled)).setSize(theme.itemsSeparator / 2);
                        soundsBox.setSpacing(theme.itemsSeparator / 2);
                        soundsBox.setLabel(CharUtil.getText("settings.enable_sounds.text"));
                        soundsBox.setAnchor((byte) 32);
                        soundsBox.selectable = true;
                        screen.addItem(soundsBox);
                        // The save action captures all five items in the order type 16 reads them:
                        // name input, auto-login box, sounds box, offline box and groups box. The
                        // first two are null when the user is not logged in, and type 16 checks
                        // both for null.
                        Icon save = new Icon((byte) 16, new Object[]{nameInput, autoLoginBox, soundsBox, offlineBox, groupsBox});
                        if (nameInput != null) {
                            // The save entry is also added to the name field's own softkey menu,
                            // so it can be reached while that field has focus.
                            nameInput.getCommandMenu(true).addCommand(CharUtil.getText("sk.save"), save);
                        }
                        screen.addCommand(CharUtil.getText("sk.back"), backAction, false);
                        screen.addCommand(CharUtil.getText("sk.save"), save, true);
                        break;
                    }
                    // Type -10 lists open conversations followed by pending requests. Clearing
                    // history first means back from here goes to the screen chosen by type 102's
                    // empty-stack branch.
                    case -10: {
                        clearHistory();
                        Vector pending = session.pendingNames;
                        int conversationCount = session.conversations.size();
                        int pendingCount = pending != null ? pending.size() : 0;
                        // When there are no conversations and no requests, the screen gets no
                        // header, items or commands, only the theme background.
                        if (conversationCount + pendingCount > 0) {
                            screen.addTitle(session.getHeader());
                            screen.addTitle(theme.progressBar);
                            Enumeration conversations = session.conversations.elements();
                            while (conversations.hasMoreElements()) {
                                Conversation conversation;
                                String id = (conversation = (Conversation) conversations.nextElement()).id;
                                Buddy buddy;
                                // A conversation whose id is not in the contact list gets a
                                // temporary Buddy of type 2 for display. That Buddy is not added
                                // to session.buddies.
                                if (session.buddies.get(id) == null) {
                                    (buddy = new Buddy(id, null, null)).setType((byte) 2);
                                } else {
                                    buddy = (Buddy) session.buddies.get(id);
                                }
                                Gauge item;
                                (item = buddy.createItem()).addIcon(buddy.getIcon(conversation.unreadCount > 0));
                                item.addCommand(CharUtil.getText("sk.menu"),
                                        new Icon((byte) -6, new Object[]{buddy, CharUtil.noLabel}), true);
                                screen.addItem(item);
                            }
                            // Request rows open the -16 answer screen. Their menu runs type -6
                            // with a null buddy, so the contact-specific entries of that menu are
                            // left out.
                            if (pending != null) {
                                Enumeration requests = pending.elements();
                                while (requests.hasMoreElements()) {
                                    String contactId = (String) requests.nextElement();
                                    Gauge item;
                                    (item = new Gauge(theme.requestIcon.height + theme.itemsSeparator / 2)).setLabel(contactId);
                                    item.focusedBackground = theme.contactFocusedBg;
                                    item.selectable = true;
                                    item.addIcon(theme.requestIcon);
                                    item.setAction(new Icon((byte) -16, contactId));
                                    item.addCommand(CharUtil.getText("sk.menu"),
                                            new Icon((byte) -6, new Object[]{null, CharUtil.noLabel}), true);
                                    screen.addItem(item);
                                }
                            }
                            screen.addCommand(CharUtil.getText("sk.return"), defaultAction, false);
                        }
                        break;
                    }
                    // Type -9 opens the conversation with the Buddy in args[0], creating the
                    // conversation when none is stored under its id. Clearing history makes this
                    // screen the bottom of the back stack.
                    case -9: {
                        clearHistory();
                        Buddy buddy = (Buddy) action.args[0];
                        Conversation conversation;
                        if ((conversation = (Conversation) session.conversations.get(buddy.getId())) == null) {
                            conversation = new Conversation(buddy.getId());
                            // When addConversation refuses the new conversation, an error dialog
                            // is posted and no conversation screen is shown.
                            if (!session.addConversation(conversation)) {
                                App.post(new Icon((byte) -101, new Object[]{CharUtil.yesLabel,
                                        CharUtil.getText("error.title"), CharUtil.getText("129"), backAction}));
                                return;
                            }
                            // A new conversation marks a listed contact active, and reopening one
                            // marks it inactive. Reopening also zeroes unreadCount, so the list
                            // icons and the -5 summary stop counting those messages.
                            if (session.buddies.containsKey(buddy.getId())) {
                                session.setContactActive(buddy, true);
                            }
                        } else {
                            if (session.buddies.containsKey(buddy.getId())) {
                                session.setContactActive(buddy, false);
                            }
                            conversation.unreadCount = 0;
                        }
                        Style contactIcon = buddy.getStatusIcon();
                        Gauge contactName;
                        (contactName = new Gauge(contactIcon.height + theme.itemsSeparator / 2)).textColor = theme.titleTextColor;
                        contactName.setLabel(buddy.getDisplayName());
                        contactName.setAnchor((byte) 35);
                        contactName.setFont(theme.largeFont);
                        contactName.addIcon(contactIcon);
                        contactName.setSpacing(theme.itemsSeparator / 4);
                        screen.addTitle(contactName);
                        screen.addTitle(theme.progressBar);
                        // Recorded so that type 102 can rebuild this conversation when back
                        // returns to it.
                        session.currentConversationId = conversation.id;
                        // Messages are stored as (sender, text) pairs
                        Enumeration messages = conversation.messages.elements();
                        // Each turn consumes two elements, so the messages vector must hold an
                        // even number of entries, stored as a sender followed by its text, as
                        // addMessage in type 9 produces.
                        while (messages.hasMoreElements()) {
                            String sender = (String) messages.nextElement();
                            String text = (String) messages.nextElement();
                            Gauge message = new Gauge();
                            // A sender starting with the text for key 92 marks a message added by
                            // type 9, which gets outgoing colours. The bubble side swaps with
                            // systemLtr: outgoing uses convRightArrow when the system is not
                            // left-to-right and convLeftArrow when it is.
                            if (!theme.systemLtr) {
                                if (sender.startsWith(CharUtil.getText("92"))) {
                                    message.setBackground(theme.convRightArrow);
                                    message.textColor = theme.outgoingMessageTextColor;
                                } else {
                                    message.setBackground(theme.convLeftArrow);
                                    message.textColor = theme.incomingMessageTextColor;
                                }
                            } else if (sender.startsWith(CharUtil.getText("92"))) {
                                message.setBackground(theme.convLeftArrow);
                                message.textColor = theme.outgoingMessageTextColor;
                            } else {
                                message.setBackground(theme.convRightArrow);
                                message.textColor = theme.incomingMessageTextColor;
                            }
                            message.setContent(new TextWidthElement(text));
                            message.setAnchor((byte) 35);
                            // Server messages have no sender
                            if (sender.equals("")) {
                                message.textColor = theme.incomingMessageTextColor;
                                message.setFont(theme.boldFont);
                            }
                            screen.addItem(message);
                            // Outgoing messages have their text colour set again after the item is
                            // added, so the empty-sender case above cannot override the colour of
                            // an outgoing message.
                            if (sender.startsWith(CharUtil.getText("92"))) {
                                message.textColor = theme.outgoingMessageTextColor;
                            }
                        }
                        TextInput chatInput;
                        // When back or type 9 rebuilds this screen, it passes the previous
                        // TextInput, so any draft text and its settings are kept. Otherwise a
                        // fresh input is made, and its full-edit action opens the native text box
                        // through type -100.
                        if (action.argCount() > 1) {
                            (chatInput = (TextInput) action.args[1]).setFocused(true);
                            chatInput.setFocused(false);
                        } else {
                            chatInput = new TextInput(null, theme.maxCharsPerMsg, App.config.systemLtr);
                            chatInput.fieldBackground = theme.textfieldBg;
                            chatInput.fieldFocusedBackground = theme.textfieldFocusBg;
                            chatInput.selectable = true;
                            chatInput.fullEditAction = new Icon((byte) -100, chatInput);
                        }
                        // The send action captures the input, the conversation and the buddy. Type
                        // 9 reads these three arguments in this order.
                        Icon sendAction = new Icon((byte) 9, new Object[]{chatInput, conversation, buddy});
                        chatInput.setAction(sendAction);
                        chatInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, chatInput), false);
                        // Stored on the screen so that type 102 can pass the same input back into
                        // -9 when the user returns here.
                        screen.inputItem = chatInput;
                        Gauge actionMenu;
                        (actionMenu = screen.addCommand(CharUtil.getText("sk.menu"), null, true))
                                .addCommand(CharUtil.getText("sk.send"), sendAction);
                        actionMenu.addCommand(CharUtil.getText("switch.lang"), new Icon((byte) -29, chatInput));
                        actionMenu.addCommand(CharUtil.getText("sk.end_conversation"), new Icon((byte) 12, buddy.getId()));
                        // Ending all conversations asks for confirmation first. The confirmed
                        // action is type 11 without arguments, which closes the conversations but
                        // does not log out.
                        Icon endAll = new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("sk.end_all_conversations"),
                                CharUtil.getText("end_all_conversations.text"), new Icon((byte) 11), backAction});
                        actionMenu.addCommand(CharUtil.getText("sk.end_all_conversations"), endAll);
                        actionMenu.addCommand(CharUtil.getText("sk.insert_emoticon"), new Icon((byte) -25, chatInput));
                        actionMenu.addCommand(CharUtil.getText("sk.contact_options"), new Icon((byte) -28, buddy));
                        actionMenu.addCommand(CharUtil.getText("sk.settings"), new Icon((byte) -11));
                        actionMenu.addCommand(CharUtil.getText("sk.return"), defaultAction);
                        screen.refresh();
                        break;
                    }
                    // Type -8 is the status popup. The four options post type 13 with status bytes
                    // 2, 3, 4 and 8, in the order online, busy, away and appear-offline. Type 2
                    // maps the login screen's status texts to the same four values.
                    case -8: {
                        screen.storeInHistory = false;
                        screen.clearTitles();
                        screen.addItem(theme.optionsSeparator);
                        screen.background = theme.optionsBg;
                        String[] statusNames = {CharUtil.getText("sk.online_status"), CharUtil.getText("sk.busy_status"),
                                CharUtil.getText("sk.away_status"), CharUtil.getText("sk.apper_offline_status")};
                        Icon[] statusActions = {new Icon((byte) 13, new Byte((byte) 2)), new Icon((byte) 13, new Byte((byte) 3)),
                                new Icon((byte) 13, new Byte((byte) 4)), new Icon((byte) 13, new Byte((byte) 8))};
                        Style[] icons = {theme.onlineIcon, theme.busyIcon, theme.awayIcon, theme.offlineIcon};
                        // Option height is the online icon height plus a sixth of the item
                        // separator, so all four rows share one size no matter which icon they
                        // show.
                        int preferredSize = theme.onlineIcon.height + theme.itemsSeparator / 6;
                        for (int i = 0; i < statusNames.length; i++) {
                            Gauge option;
                            (option = new Gauge(preferredSize)).addIcon(icons[i]);
                            option.focusedBackground = theme.optionsFocusedItemBg;
                            option.setLabel(statusNames[i]);
                            option.layout = App.config.systemLtr ? (byte) 2 : (byte) 1;
                            option.setAnchor((byte) 3);
                            option.selectable = true;
                            option.setAction(statusActions[i]);
                            option.addCommand(CharUtil.getText("sk.choice"), statusActions[i], true);
                            screen.addItem(option);
                        }
                        screen.addCommand(CharUtil.getText("sk.close"), defaultAction, false);
                        break;
                    }
                    // Type -7 is the contact popup opened from the main list. A contact that is
                    // not blocked gets info, block, delete and block-and-delete; a blocked one
                    // gets info, unblock and delete. Each destructive choice first shows a -101
                    // confirmation.
                    case -7: {
                        screen.storeInHistory = false;
                        screen.clearTitles();
                        screen.addItem(theme.optionsSeparator);
                        screen.background = theme.optionsBg;
                        Buddy buddy = (Buddy) action.args[0];
                        Icon deleteAction = new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("delete_contact.title"),
                                CharUtil.formatText("delete_contact.text", new String[]{buddy.getDisplayName()}),
                                new Icon((byte) 21, new Object[]{buddy, CharUtil.noLabel}), backAction});
                        String[] labels;
                        Icon[] actions;
                        if (!buddy.isBlocked()) {
                            Icon blockAction = new Icon((byte) -101,
                                    new Object[]{CharUtil.yesLabel, CharUtil.getText("block_contact.title"),
                                    CharUtil.formatText("block_contact.message_text", new String[]{buddy.getDisplayName()}),
                                    new Icon((byte) 19, buddy.getId()), backAction});
                            Icon blockAndDeleteAction = new Icon((byte) -101,
                                    new Object[]{CharUtil.yesLabel, CharUtil.getText("block_and_delete.title"),
                                    CharUtil.formatText("block_and_delete.text", new String[]{buddy.getDisplayName()}),
                                    new Icon((byte) 21, new Object[]{buddy, CharUtil.yesLabel}), backAction});
                            labels = new String[]{CharUtil.getText("sk.contact_info"), CharUtil.getText("sk.block_contact"),
                                    CharUtil.getText("sk.delete_contact"), CharUtil.getText("block_and_delete.title")};
                            actions = new Icon[]{new Icon((byte) -12, buddy), blockAction, deleteAction, blockAndDeleteAction};
                        } else {
                            labels = new String[]{CharUtil.getText("sk.contact_info"), CharUtil.getText("sk.unblock_contact"),
                                    CharUtil.getText("sk.delete_contact")};
                            actions = new Icon[]{new Icon((byte) -12, buddy), new Icon((byte) 20, buddy.getId()), deleteAction};
                        }
                        for (int i = 0; i < labels.length; i++) {
                            Gauge option = new Gauge();
                            option.focusedBackground = theme.optionsFocusedItemBg;
                            option.focusedTextColor = theme.optionsFocusedItemTextColor;
                            option.setLabel(labels[i]);
                            option.layout = App.config.systemLtr ? (byte) 2 : (byte) 1;
                            option.setAnchor(App.config.systemLtr ? (byte) 4 : (byte) 8);
                            option.selectable = true;
                            option.setAction(actions[i]);
                            option.addCommand(CharUtil.getText("sk.choice"), actions[i], true);
                            screen.addItem(option);
                        }
                        screen.addCommand(CharUtil.getText("sk.close"), defaultAction, false);
                        break;
                    }
                    // Type -6 is the main menu. args[0] is the focused buddy or null, and args[1]
                    // is yesLabel when the menu is opened from the contact list or noLabel when it
                    // is opened from the conversation list.
                    case -6: {
                        screen.storeInHistory = false;
                        screen.clearTitles();
                        screen.addItem(theme.optionsSeparator);
                        screen.background = theme.optionsBg;
                        Buddy buddy = (Buddy) action.args[0];
                        boolean mainList = ((Boolean) action.args[1]).booleanValue();
                        // True when at least one conversation or pending request exists. It
                        // controls the end-all entry and whether logout asks for confirmation
                        // first.
                        boolean hasConversations = !(session.conversations.isEmpty()
                                && (session.pendingNames == null || session.pendingNames.isEmpty()));
                        // The 13 labels run in parallel with the actions below, and a null action
                        // hides its label. Two entries use the same contact-options text: the
                        // first opens -7 from the contact list, and the second opens -28 from the
                        // conversation list.
                        String[] labels = {CharUtil.getText("sk.refresh_list"), CharUtil.getText("sk.send_msg_to"),
                                CharUtil.getText("sk.add_contact"), CharUtil.getText("sk.contact_options"),
                                CharUtil.getText("sk.my_status"), CharUtil.getText("sk.end_conversation"),
                                CharUtil.getText("sk.end_all_conversations"), CharUtil.getText("sk.contact_options"),
                                CharUtil.getText("sk.settings"), CharUtil.getText("sk.about"), CharUtil.getText("sk.help"),
                                CharUtil.getText("sk.hide"), CharUtil.getText("sk.logout")};
                        // For example, from the conversation list with a buddy: refresh, send,
                        // add, the first contact options and status are hidden, while end
                        // conversation, contact options (-28), settings, about, help, hide and
                        // logout appear, plus end-all when there are conversations.
                        Icon[] actions = {mainList ? new Icon((byte) 37) : null,
                                mainList ? new Icon((byte) -20) : null,
                                mainList ? new Icon((byte) -17) : null,
                                mainList && buddy != null ? new Icon((byte) -7, buddy) : null,
                                mainList ? new Icon((byte) -8) : null,
                                !mainList && buddy != null ? new Icon((byte) 12, buddy.getId()) : null,
                                hasConversations
                                ? new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("sk.end_all_conversations"),
                                CharUtil.getText("123"), new Icon((byte) 11), backAction}) : null,
                                !mainList && buddy != null ? new Icon((byte) -28, buddy) : null,
                                new Icon((byte) -11),
                                new Icon((byte) -21),
                                new Icon((byte) -22),
                                new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("hide.title"), CharUtil.getText("142"),
                                new Icon((byte) 25), backAction, CharUtil.getText("sk.confirm"), CharUtil.getText("sk.cancel")}),
                                hasConversations
                                ? new Icon((byte) -101,
                                new Object[]{CharUtil.yesLabel, CharUtil.getText("sk.end_all_conversations"),
                                CharUtil.getText("127"), new Icon((byte) 11, CharUtil.yesLabel), backAction})
                                : new Icon((byte) 23, CharUtil.noLabel)};
                        for (int i = 0; i < actions.length; i++) {
                            if (actions[i] != null) {
                                Gauge option = new Gauge();
                                option.focusedBackground = theme.optionsFocusedItemBg;
                                option.focusedTextColor = theme.optionsFocusedItemTextColor;
                                option.setLabel(labels[i]);
                                option.layout = App.config.systemLtr ? (byte) 2 : (byte) 1;
                                option.setAnchor(App.config.systemLtr ? (byte) 4 : (byte) 8);
                                option.selectable = true;
                                option.setAction(actions[i]);
                                option.addCommand(CharUtil.getText("sk.choice"), actions[i], true);
                                screen.addItem(option);
                            }
                        }
                        screen.addCommand(CharUtil.getText("sk.close"), backAction, false);
                        break;
                    }
                    // Type -5 builds the contact list, the default screen. An optional TextInput
                    // in args[0] carries a name filter. Clearing history makes this screen the
                    // bottom of the back stack.
                    case -5: {
                        clearHistory();
                        // Remember the item focused before the list is rebuilt
                        ItemKey focusedKey = null;
                        // focusIndex is only non-negative here when the list is being rebuilt over
                        // itself. The key of the focused item's action is saved so that the same
                        // contact can be focused again after items move.
                        if (focusIndex > 0 && !session.buddies.isEmpty()) {
                            focusedKey = (ItemKey) current.getItem(focusIndex).getAction().args[0];
                        }
                        screen.addTitle(session.getHeader());
                        String statusMessage;
                        // The status message row is only added when the theme supports status text
                        // and the message is non-empty. An empty Style of the icon's size indents
                        // the text to line up with rows that have an icon.
                        if (theme.supportStatusText && (statusMessage = session.getStatusMessage()) != null
                                && statusMessage.length() > 0) {
                            Style statusIcon = session.getStatusIcon();
                            Gauge statusItem;
                            (statusItem = new Gauge(statusIcon.height)).setBackground(theme.statusMessageBg);
                            statusItem.addIcon(new Style(statusIcon.width, statusIcon.height));
                            statusItem.setSpacing(theme.itemsSeparator / 6);
                            statusItem.setLabel(statusMessage);
                            screen.addTitle(statusItem);
                        }
                        screen.addTitle(theme.progressBar);
                        Gauge conversationItem;
                        (conversationItem = new Gauge()).layout = 0;
                        conversationItem.focusedBackground = theme.optionsFocusedItemBg;
                        conversationItem.editable = true;
                        conversationItem.selectable = false;
                        conversationItem.setSpacing(theme.itemsSeparator / 6);
                        Vector pending = session.pendingNames;
                        int total;
                        String chatStatus;
                        // The total counts pending requests as conversations. For example, 2
                        // conversations and 1 request with 3 unread messages give the
                        // several-conversations text with "3" followed by the text for key 85 with
                        // "3".
                        if ((total = session.conversations.size() + (pending != null ? pending.size() : 0)) > 0) {
                            StringBuffer buffer = new StringBuffer();
                            if (total == 1) {
                                buffer.append(CharUtil.getText("one_conversation.text"));
                            } else {
                                buffer.append(CharUtil.formatText("several_conversations.text",
                                        new String[]{String.valueOf(total)}));
                            }
                            int unread = 0;
                            Enumeration conversations = session.conversations.elements();
                            while (conversations.hasMoreElements()) {
                                Conversation conversation;
                                // Only real conversations add to the unread count. Contacts with
                                // unread messages are activated, and the others are marked
                                // inactive, so their list state follows what is still unread.
                                int unreadCount = (conversation = (Conversation) conversations.nextElement()).unreadCount;
                                Buddy buddy;
                                if ((buddy = (Buddy) session.buddies.get(conversation.id)) != null) {
                                    if (unreadCount > 0) {
                                        session.activateContact(buddy);
                                    } else {
                                        session.setContactActive(buddy, false);
                                    }
                                }
                                unread += unreadCount;
                            }
                            // Exactly one unread message uses key 84. Any other count, including
                            // zero, is filled into key 85.
                            if (unread == 1) {
                                buffer.append(CharUtil.getText("84"));
                            } else {
                                buffer.append(CharUtil.formatText("85", new String[]{String.valueOf(unread)}));
                            }
                            chatStatus = buffer.toString();
                            // The summary row only becomes selectable when something is open, and
                            // selecting it opens the -10 conversation list.
                            conversationItem.selectable = true;
                            conversationItem.setAction(new Icon((byte) -10));
                        } else {
                            chatStatus = CharUtil.getText("no_open_conversation.text");
                        }
                        conversationItem.setLabel(chatStatus);
                        conversationItem.setAnchor((byte) 51);
                        conversationItem.setFont(theme.boldFont);
                        screen.addItem(conversationItem);
                        Icon menuAction = new Icon((byte) -6, new Object[]{null, CharUtil.yesLabel});
                        screen.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                        // With no contacts, a "no contacts" row is added and the screen is
                        // finished early, without a filter input, so neither the filter nor focus
                        // restore applies.
                        if (session.buddies.size() == 0) {
                            Gauge noContacts = new Gauge();
                            noContacts.setLabel(CharUtil.getText("83"));
                            noContacts.setAnchor((byte) 32);
                            screen.addItem(noContacts);
                            break;
                        }
                        TextInput filterInput = null;
                        String filter = null;
                        // The filter is the TextInput's current value. Both list builders match it
                        // with a case-sensitive startsWith on each display name.
                        if (action.argCount() > 0) {
                            filter = (filterInput = (TextInput) action.args[0]).getValue().toString();
                        }
                        // With groups turned on, each server entry gets a header that toggles its
                        // own enabled flag through type 7. Contacts are only listed under enabled
                        // entries, and a "no contacts" row follows when buildFilteredList adds
                        // nothing.
                        if (session.showContactGroups) {
                            Enumeration servers = session.servers.elements();
                            while (servers.hasMoreElements()) {
                                ServerEntry entry = (ServerEntry) servers.nextElement();
                                ChatConfig config = (ChatConfig) App.config;
                                Style groupIcon = entry.enabled ? config.plusIcon : config.minusIcon;
                                Gauge groupItem;
                                (groupItem = new Gauge(groupIcon.height + config.itemsSeparator / 2)).layout = 0;
                                groupItem.focusedBackground = config.contactFocusedBg;
                                groupItem.addIcon(groupIcon);
                                groupItem.setLabel(entry.label);
                                groupItem.selectable = true;
                                groupItem.setAction(new Icon((byte) 7, entry));
                                screen.addItem(groupItem);
                                if (entry.enabled && buildFilteredList(screen, entry.address, filter) == 0) {
                                    Gauge noResults = new Gauge();
                                    noResults.setLabel(CharUtil.getText("83"));
                                    screen.addItem(noResults);
                                }
                            }
                        } else {
                            buildContactList(screen, filter);
                        }
                        // Items at index 0 and 1 are skipped, and the first later item whose
                        // action's args[0] equals the saved key becomes the new focus. When
                        // nothing matches, the loop runs to the end and focus is dropped.
                        int index = 0;
                        Enumeration items = screen.getItems().elements();
                        while (items.hasMoreElements()) {
                            Gauge item = (Gauge) items.nextElement();
                            Icon itemAction;
                            ItemKey key;
                            if (index > 1 && (itemAction = item.getAction()) != null
                                    && ((key = (ItemKey) itemAction.args[0]) != null && key.equals(focusedKey))) {
                                focusIndex = index;
                                break;
                            }
                            index++;
                        }
                        if (index == screen.getItems().size()) {
                            focusIndex = -1;
                        }
                        // A fresh filter field is made when none was passed in. Its change action
                        // (type 31) rebuilds the list with the new text, and its clear action
                        // rebuilds it through -5.
                        if (filterInput == null) {
                            (filterInput = new TextInput("", -1, theme.systemLtr)).fieldBackground = theme.textfieldFocusBg;
                            filterInput.setSpacing(theme.itemsSeparator / 2);
                            filterInput.searchMode = true;
                            if (!theme.systemLtr) {
                                filterInput.setCharSet(1);
                            }
                            filterInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, filterInput), false);
                            filterInput.changeAction = new Icon((byte) 31, filterInput);
                            filterInput.clearAction = new Icon((byte) -5, filterInput);
                            filterInput.highlighted = true;
                        } else {
                            // An existing filter becomes the screen's inputItem. Types 7 and 102
                            // check that field to rebuild the list with the same filter.
                            screen.inputItem = filterInput;
                        }
                        screen.filterItem = filterInput;
                        break;
                    }
                    // Type -4 checks the login form. args[0] to args[5] are the user input, domain
                    // item, password input, save-password box, status item and auto-login box, in
                    // the order the login button in -3 passes them.
                    case -4: {
                        screen.storeInHistory = false;
                        String user = ((TextInput) action.args[0]).getValue().toString();
                        String domain = ((Gauge) action.args[1]).getValue().toString();
                        String password = ((TextInput) action.args[2]).getValue().toString();
                        boolean savePassword = ((CheckBoxItem) action.args[3]).checked;
                        String status = ((Gauge) action.args[4]).getValue().toString();
                        boolean autoLogin = ((CheckBoxItem) action.args[5]).checked;
                        if (user.length() != 0 && password.length() != 0) {
                            // A domain starting with "@" is appended to the user name. For
                            // example, user "ann" and domain "@x" give "ann@x". Any other domain
                            // value means the user typed the full address.
                            if (domain.startsWith("@")) {
                                user = new StringBuffer(user).append(domain).toString();
                            }
                            // The login action turns the two checkboxes into yesLabel or noLabel,
                            // which type 2 casts back to Boolean flags.
                            Icon login = new Icon((byte) 2, new Object[]{user, password,
                                    savePassword ? CharUtil.yesLabel : CharUtil.noLabel, status,
                                    autoLogin ? CharUtil.yesLabel : CharUtil.noLabel});
                            // Logging in again with the stored address posts the login straight
                            // away. Any other address first shows the terms page, whose accept
                            // softkey runs the same login action and whose reject softkey goes
                            // back.
                            if (session.getAddress().equals(user)) {
                                App.post(login);
                                break;
                            }
                            // Terms of use are shown for a new account
                            Gauge title = new Gauge();
                            title.setSize(theme.itemsSeparator / 6);
                            title.setLabel(CharUtil.getText("tou.title"));
                            title.setAnchor((byte) 48);
                            title.textColor = theme.titleTextColor;
                            title.setFont(theme.largeFont);
                            title.setSpacing(theme.itemsSeparator / 6);
                            screen.addTitle(title);
                            screen.addTitle(theme.progressBar);
                            Gauge termsText = new Gauge();
                            termsText.setLabel(CharUtil.getText("tou.text"));
                            termsText.setAnchor((byte) 32);
                            screen.addItem(termsText);
                            screen.addCommand(CharUtil.getText("sk.reject"), backAction, false);
                            screen.addCommand(CharUtil.getText("sk.accept"), login, true);
                            break;
                        }
                        // An empty user or password shows an error dialog with the alert
                        // background instead of logging in.
                        App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                                CharUtil.getText("missing_login_details.error"), backAction}));
                        break;
                    }
                    // Type -3 builds the login screen. It starts a fresh history, so back from
                    // here lands on this screen again through type 102's empty-stack branch while
                    // no session token is set.
                    case -3: {
                        clearHistory();
                        screen.background = theme.themeBg;
                        String title = CharUtil.getText("login.title");
                        Gauge loginTitle = new Gauge();
                        loginTitle.setText(title, true);
                        loginTitle.setAnchor((byte) 8);
                        loginTitle.textColor = theme.titleTextColor;
                        loginTitle.setFont(theme.largeFont);
                        screen.addTitle(loginTitle);
                        screen.addTitle(theme.progressBar);
                        Gauge userHint = new Gauge();
                        userHint.setLabel(CharUtil.getText("enter_user.text"));
                        userHint.setAnchor((byte) 32);
                        screen.addItem(userHint);
                        TextInput userInput = new TextInput(null, theme.maxUsernameChars, true);
                        userInput.fieldBackground = theme.textfieldBg;
                        userInput.fieldFocusedBackground = theme.textfieldFocusBg;
                        userInput.selectable = true;
                        userInput.allowedModes = new int[]{1, 2};
                        userInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, userInput), false);
                        if (!App.config.systemLtr) {
                            userInput.setCharSet(1);
                        }
                        screen.addItem(userInput);
                        Gauge domainItem = new Gauge();
                        domainItem.setBackground(theme.arrowsItemBg);
                        domainItem.focusedBackground = theme.arrowsItemFocusedBg;
                        domainItem.setLabel(CharUtil.getText("domain_0"));
                        domainItem.setAnchor((byte) 10);
                        domainItem.setSpacing(theme.arrowPlaceHolder);
                        domainItem.selectable = true;
                        screen.addItem(domainItem);
                        Gauge passwordLabel = new Gauge();
                        passwordLabel.setLabel(CharUtil.getText("login.password"));
                        screen.addItem(passwordLabel);
                        // The password field is made with the extra byte argument 4, which no
                        // other field in this class passes.
                        TextInput passwordInput = new TextInput(null, theme.maxPasswordChars, (byte) 4, true);
                        passwordInput.fieldBackground = theme.textfieldBg;
                        passwordInput.fieldFocusedBackground = theme.textfieldFocusBg;
                        passwordInput.addCommand(CharUtil.getText("sk.delete"), new Icon((byte) 100, passwordInput), false);
                        passwordInput.selectable = true;
                        if (!App.config.systemLtr) {
                            passwordInput.setCharSet(1);
                        }
                        screen.addItem(passwordInput);
                        Gauge loginAsItem = new Gauge();
                        loginAsItem.setBackground(theme.loginAsBg);
                        loginAsItem.focusedBackground = theme.loginAsFocusedBg;
                        loginAsItem.setCaption(CharUtil.getText("login_as.label"));
                        loginAsItem.selectable = true;
                        // The status selector starts at online. The narrow Style before the icon
                        // is a spacer a third of the icon's width, and type 36 keeps that same
                        // two-icon shape when it cycles the status.
                        loginAsItem.setText(CharUtil.getText("status_online"), true);
                        loginAsItem.addIcon(new Style(theme.onlineIcon.width / 3, theme.onlineIcon.height));
                        loginAsItem.addIcon(theme.onlineIcon);
                        loginAsItem.setSpacing(theme.arrowPlaceHolder);
                        loginAsItem.leftAction = new Icon((byte) 36, new Object[]{CharUtil.noLabel, loginAsItem});
                        loginAsItem.rightAction = new Icon((byte) 36, new Object[]{CharUtil.yesLabel, loginAsItem});
                        loginAsItem.setAnchor((byte) 10);
                        screen.addItem(loginAsItem);
                        CheckBoxItem savePassword;
                        (savePassword = new CheckBoxItem(false)).setLabel(CharUtil.getText("save_password.text"));
                        savePassword.selectable = true;
                        screen.addItem(savePassword);
                        CheckBoxItem autoLogin;
                        (autoLogin = new CheckBoxItem(false)).setLabel(CharUtil.getText("auto_login.text"));
                        autoLogin.selectable = true;
                        screen.addItem(autoLogin);
                        // Changing the domain with the arrows also passes the password field and
                        // both checkboxes, because type 3 clears them on this screen.
                        domainItem.rightAction = new Icon((byte) 3,
                                new Object[]{CharUtil.yesLabel, domainItem, userHint, passwordInput, savePassword, autoLogin});
                        domainItem.leftAction = new Icon((byte) 3,
                                new Object[]{CharUtil.noLabel, domainItem, userHint, passwordInput, savePassword, autoLogin});
                        // Changing the user name clears the saved password
                        Icon resetPassword = new Icon((byte) 28, new Object[]{passwordInput, savePassword, autoLogin});
                        userInput.changeAction = resetPassword;
                        userInput.commitAction = resetPassword;
                        // The login button posts type -4 with the six form items. Their order must
                        // match the argument indices that -4 reads.
                        Gauge loginButton = new Gauge();
                        loginButton.setBackground(theme.loginIcon);
                        loginButton.setSize(theme.itemsSeparator / 2);
                        loginButton.focusedBackground = theme.buttBackground;
                        loginButton.setLabel(CharUtil.getText("sk.login"));
                        loginButton.setAnchor((byte) 16);
                        loginButton.setFont(theme.boldFont);
                        loginButton.selectable = true;
                        loginButton.setCentered();
                        loginButton.setAction(new Icon((byte) -4,
                                new Object[]{userInput, domainItem, passwordInput, savePassword, loginAsItem, autoLogin}));
                        screen.addItem(loginButton);
                        Gauge optionsMenu;
                        (optionsMenu = screen.addCommand(CharUtil.getText("sk.menu"), null, true))
                                .addCommand(CharUtil.getText("sk.settings"), new Icon((byte) -11));
                        optionsMenu.addCommand(CharUtil.getText("sk.help"), new Icon((byte) -22));
                        optionsMenu.addCommand(CharUtil.getText("sk.about"), new Icon((byte) -21));
                        optionsMenu.addCommand(CharUtil.getText("sk.exit"), new Icon((byte) 103));
                        // When an address is stored, the form is filled in from it. The loop stops
                        // at the first domain text the address ends with; if none matches, domain
                        // is left at the last entry, index numOfLoginDomains, which is treated as
                        // the full-address domain.
                        if (!session.getAddress().equals("")) {
                            String domain = null;
                            int domainsNumber = theme.numOfLoginDomains + 1;
                            for (int i = 0; i < domainsNumber; i++) {
                                domain = CharUtil.getText(new StringBuffer().append("domain_").append(i).toString());
                                if (session.getAddress().endsWith(domain)) {
                                    break;
                                }
                            }
                            // For example, with domains "@a", "@b" and a full-address entry, the
                            // address "x@b" stops at "@b", so the user field shows "x". A domain
                            // that does not start with "@" puts the whole address in the field and
                            // switches the hint to the full-address text.
                            if (domain.startsWith("@")) {
                                userInput.setText(session.getAddress().substring(0, session.getAddress().indexOf('@')), true);
                            } else {
                                userInput.setText(session.getAddress(), true);
                                userHint.setLabel(CharUtil.getText("enter_full_address.text"));
                            }
                            domainItem.setText(domain, true);
                            String password;
                            // A saved password fills the field, ticks save-password and restores
                            // auto-login from the session. Status 2 is then set, the same value
                            // online maps to in type 2.
                            if ((password = session.password).length() > 0) {
                                passwordInput.setText(password, true);
                                savePassword.setChecked(true);
                                autoLogin.setChecked(session.autoLogin);
                                screen.refresh();
                            }
                            session.setStatus((byte) 2);
                        } else {
                            // Without a stored address, the session is replaced by an empty
                            // ContactManager before the user logs in.
                            session = new ContactManager("", "");
                        }
                        // The checkbox actions are chosen after any pre-filling. A ticked box
                        // unchecks itself through type 5, and an unticked box shows the -13 or -14
                        // warning before it is ticked.
                        savePassword.setAction(savePassword.checked
                                ? new Icon((byte) 5, new Object[]{CharUtil.yesLabel, savePassword, autoLogin})
                                : new Icon((byte) -13, new Object[]{savePassword, autoLogin}));
                        autoLogin.setAction(autoLogin.checked
                                ? new Icon((byte) 5, new Object[]{CharUtil.noLabel, savePassword, autoLogin})
                                : new Icon((byte) -14, new Object[]{savePassword, autoLogin}));
                        break;
                    }
                    // Type -2 is the disclaimer. When args[0] is yesLabel, confirm runs type 42;
                    // when it is noLabel, confirm goes to the login screen (-3). Exit runs type
                    // 103.
                    case -2: {
                        screen.storeInHistory = false;
                        screen.background = theme.themeBg;
                        Gauge disclaimer = new Gauge();
                        disclaimer.setLabel(CharUtil.getText("disclaimer.text"));
                        disclaimer.setAnchor((byte) 32);
                        screen.addItem(disclaimer);
                        screen.inputItem = theme.progressBar;
                        if (((Boolean) action.args[0]).booleanValue()) {
                            screen.addCommand(CharUtil.getText("sk.confirm"), new Icon((byte) 42), true);
                        } else {
                            screen.addCommand(CharUtil.getText("sk.confirm"), new Icon((byte) -3), true);
                        }
                        screen.addCommand(CharUtil.getText("sk.exit"), new Icon((byte) 103), false);
                        break;
                    }
                    // Type -1 shows an empty placeholder screen and posts type 41, which reads the
                    // server response and decides what comes next.
                    case -1:
                        screen.storeInHistory = false;
                        App.post(new Icon((byte) 41));
                        break;
                    default:
                        break;
                }
                // Focus is restored only when the builder did not lock it. Type -5 may have moved
                // focusIndex to the contact's new row or cleared it to -1.
                if (focusIndex != -1 && !screen.focusLocked) {
                    screen.setFocusIndex(focusIndex);
                }
                // The progress overlay from an earlier operation is hidden before the new screen
                // is set, so a finished operation never leaves its progress display over the
                // result.
                App.getCanvas().hideProgress();
                App.setScreen(screen);
                App.show();
                return;
            }
            switch (type) {
                // Type 1 runs at start-up. When the record store exists, it first tries to restore
                // a saved session, then tries auto-login, and otherwise shows the login screen.
                case 1:
                    if (CharUtil.fileExists(recordStoreName)) {
                        try {
                            // A restored snapshot is used only once. The store is rewritten to
                            // hold just the serialized session, and then the clock starts and the
                            // contact list opens.
                            if (loadSession()) {
                                CharUtil.deleteFile(recordStoreName);
                                CharUtil.writeRecords(recordStoreName, new byte[][]{session.serialize()});
                                Clock.start();
                                App.post(defaultAction);
                                return;
                            }
                            // A session that is not logged in but has auto-login set logs in with
                            // the stored address and password, with a progress display.
                            if (session.autoLogin) {
                                showProgress(CharUtil.getText("gauge.login"), CharUtil.getText("131"), new Icon((byte) 26));
                                Storage.login(session.getAddress(), session.password, null, null, null);
                                return;
                            }
                        } catch (Throwable e) {
                            // Any failure while reading the store, including a record layout that
                            // no longer matches, replaces the session with an empty one and falls
                            // through to the login screen.
                            session = new ContactManager("", "");
                        }
                        App.post(new Icon((byte) -3));
                        return;
                    }
                    // On the first run the store is created with an empty session. args[0] decides
                    // between the disclaimer, opened with noLabel so its confirm leads to login,
                    // and the login screen.
                    session = new ContactManager("", "");
                    CharUtil.writeRecords(recordStoreName, new byte[][]{session.serialize()});
                    if (((Boolean) action.args[0]).booleanValue()) {
                        App.post(new Icon((byte) -2, CharUtil.noLabel));
                        return;
                    }
                    App.post(new Icon((byte) -3));
                    return;
                // Type 2 logs in. args[0] to args[4] are the user, password, save-password flag,
                // status text and auto-login flag, as built by type -4.
                case 2: {
                    String username = (String) action.args[0];
                    String password = (String) action.args[1];
                    boolean savePassword = ((Boolean) action.args[2]).booleanValue();
                    String status = (String) action.args[3];
                    boolean autoLogin = ((Boolean) action.args[4]).booleanValue();
                    session.setUsername(username);
                    // Auto-login is only kept together with a saved password. Without saving, the
                    // password is stored as "" and auto-login is forced off, matching the rule the
                    // login checkboxes enforce.
                    if (savePassword) {
                        session.setPassword(password);
                        session.autoLogin = autoLogin;
                    } else {
                        session.setPassword("");
                        session.autoLogin = false;
                    }
                    // The status text is matched against four texts and turned into bytes 2, 3, 4
                    // and 8. A text that matches none of them leaves the session status as it was.
                    if (status.equals(CharUtil.getText("status_online"))) {
                        session.setStatus((byte) 2);
                    } else if (status.equals(CharUtil.getText("status_busy"))) {
                        session.setStatus((byte) 3);
                    } else if (status.equals(CharUtil.getText("40"))) {
                        session.setStatus((byte) 4);
                    } else if (status.equals(CharUtil.getText("44"))) {
                        session.setStatus((byte) 8);
                    }
                    showProgress(CharUtil.getText("sign_in.title"), CharUtil.getText("gauge.verify_login_details"),
                            new Icon((byte) 26));
                    Storage.login(username, password, null, null, null);
                    return;
                }
                // Type 3 moves the login domain one step forward or back, as chosen by args[0]. On
                // the login screen it also clears the password and both checkboxes, since the
                // stored credentials no longer apply.
                case 3: {
                    boolean next = ((Boolean) action.args[0]).booleanValue();
                    Gauge domain = (Gauge) action.args[1];
                    Gauge hint = (Gauge) action.args[2];
                    TextInput passwordInput = null;
                    CheckBoxItem savePassword = null;
                    CheckBoxItem autoLogin = null;
                    // args[3] to args[5] are only read when the current screen is the login
                    // screen. Other callers may pass only three arguments.
                    if (App.getCurrentScreen().type == -3) {
                        passwordInput = (TextInput) action.args[3];
                        savePassword = (CheckBoxItem) action.args[4];
                        autoLogin = (CheckBoxItem) action.args[5];
                    }
                    int domainsNumber = theme.numOfLoginDomains + 1;
                    int i = 0;
                    // The loop looks for the index whose domain text equals the current value. The
                    // next index wraps around, with n = numOfLoginDomains + 1: forward is (i+1)%n
                    // and back is (i+n-1)%n. For example, with n = 3, going back from index 0
                    // gives 2. When nothing matches, the value is left unchanged.
                    while (i < domainsNumber) {
                        String domainName = CharUtil.getText(new StringBuffer().append("domain_").append(i).toString());
                        int nextIndex = (next ? i + 1 : i + domainsNumber - 1) % domainsNumber;
                        if (!domainName.equals(domain.getValue().toString())) {
                            i++;
                            continue;
                        }
                        domain.setText(CharUtil.getText(new StringBuffer().append("domain_").append(nextIndex).toString()), true);
                        // Moving onto the last domain switches the hint to the full-address text.
                        // Moving off the last domain switches it back to the user text. Moves
                        // between other domains leave the hint alone.
                        if (nextIndex == domainsNumber - 1) {
                            hint.setLabel(CharUtil.getText("enter_full_address.text"));
                        } else if (i == domainsNumber - 1) {
                            hint.setLabel(CharUtil.getText("enter_user.text"));
                        }
                        break;
                    }
                    if (App.getCurrentScreen().type == -3) {
                        passwordInput.clear();
                        savePassword.setChecked(false);
                        autoLogin.setChecked(false);
                        savePassword.setAction(new Icon((byte) -13, new Object[]{savePassword, autoLogin}));
                        autoLogin.setAction(new Icon((byte) -14, new Object[]{savePassword, autoLogin}));
                    }
                    App.getCurrentScreen().update();
                    App.show();
                    return;
                }
                // Type 4 flips the answer item between the texts for keys 89_0 and 89_1. With only
                // two options, forward ((i+1)%2) and back ((i+2-1)%2) give the same index, so both
                // arrows toggle.
                case 4: {
                    boolean next = ((Boolean) action.args[0]).booleanValue();
                    Gauge answer;
                    String value = (answer = (Gauge) action.args[1]).getValue().toString();
                    for (int i = 0; i < 2; i++) {
                        String option = CharUtil.getText(new StringBuffer().append("89_").append(i).toString());
                        int nextIndex = (next ? i + 1 : i + 2 - 1) % 2;
                        if (option.equals(value)) {
                            answer.setText(CharUtil.getText(new StringBuffer().append("89_").append(nextIndex).toString()), true);
                            break;
                        }
                    }
                    App.show();
                    return;
                }
                // Type 5 unchecks auto-login, and also save-password when args[0] is yesLabel. It
                // then rebinds each cleared box to its warning screen, so ticking it again shows
                // the warning first.
                case 5: {
                    Boolean fromSavePassword = (Boolean) action.args[0];
                    CheckBoxItem savePassword = (CheckBoxItem) action.args[1];
                    CheckBoxItem autoLogin = (CheckBoxItem) action.args[2];
                    if (fromSavePassword.booleanValue()) {
                        savePassword.setChecked(false);
                        savePassword.setAction(new Icon((byte) -13, new Object[]{savePassword, autoLogin}));
                    }
                    autoLogin.setChecked(false);
                    autoLogin.setAction(new Icon((byte) -14, new Object[]{savePassword, autoLogin}));
                    App.getMainScreen().update();
                    App.show();
                    return;
                }
                // Type 6 rewrites the store so it holds only the serialized session, dropping any
                // full snapshot, and then reconnects. A failed write is ignored and the connect
                // still happens.
                case 6:
                    try {
                        if (CharUtil.fileExists(recordStoreName)) {
                            CharUtil.deleteFile(recordStoreName);
                        }
                        CharUtil.writeRecords(recordStoreName, new byte[][]{session.serialize()});
                    } catch (IOException e) {
                    }
                    Storage.connect(session.getLoginName(), session.getServerHost(), null);
                    return;
                // After the toggle, the list is rebuilt. If the current screen holds a filter
                // input, that filter is kept; otherwise the list is rebuilt unfiltered.
                case 7: {
                    // Expands or collapses a group or the online/offline section
                    Object group;
                    if ((group = action.args[0]) != null) {
                        ServerEntry entry = (ServerEntry) group;
                        entry.enabled = !entry.enabled;
                    } else if (((Boolean) action.args[1]).booleanValue()) {
                        onlineExpanded = !onlineExpanded;
                    } else {
                        offlineExpanded = !offlineExpanded;
                    }
                    TextInput filterInput;
                    if ((filterInput = (TextInput) App.getCurrentScreen().inputItem) != null) {
                        App.post(new Icon((byte) -5, filterInput));
                        return;
                    }
                    App.post(defaultAction);
                    return;
                }
                // Type 9 sends the text in the chat input. It is refused with an error while the
                // session status is 8 or 1. An empty message does nothing.
                case 9:
                    if (session.getStatus() != 8 && session.getStatus() != 1) {
                        TextInput inputBox;
                        String message;
                        if ((message = (inputBox = (TextInput) action.args[0]).getValue().toString()) != null
                                && message.length() != 0) {
                            Conversation conversation = (Conversation) action.args[1];
                            Buddy buddy = (Buddy) action.args[2];
                            // A listed contact of type 1 can only receive a message when the theme
                            // allows interacting with offline contacts; otherwise an error dialog
                            // is shown.
                            if (session.buddies.containsKey(buddy.getId()) && buddy.getType() == 1
                                    && !theme.interactWithOfflineContact) {
                                App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel,
                                        CharUtil.getText("error.title"), CharUtil.getText("offline_msg.text"), backAction}));
                                return;
                            }
                            // The message is stored locally before anything is sent, under the
                            // sender text that type -9 recognises as outgoing.
                            conversation.addMessage(CharUtil.getText("92"), message);
                            // To a blocked contact, the message stays local
                            // and an empty-sender notice is added instead of sending.
                            if (session.blockedIds.containsKey(buddy.getId())) {
                                conversation.addMessage("", CharUtil.getText("93"));
                            } else {
                                Storage.sendMessage(new String[]{buddy.getId()}, session.getAddress(), message);
                            }
                            // The input is cleared and handed back to -9, which reuses the same
                            // TextInput instead of building a new one.
                            inputBox.setLabel("");
                            App.post(new Icon((byte) -9, new Object[]{buddy, inputBox}));
                            return;
                        }
                        return;
                    }
                    App.post(new Icon((byte) -101, new Object[]{CharUtil.yesLabel, CharUtil.getText("error.title"),
                            CharUtil.getText("im.error.content"), backAction}));
                    return;
                // Type 11 with yesLabel is the logout path, and it goes straight to type 23.
                // Without arguments it ends every open conversation and removes every pending
                // request, then shows the contact list.
                case 11: {
                    if (action.argCount() > 0 && ((Boolean) action.args[0]).booleanValue()) {
                        App.post(new Icon((byte) 23, CharUtil.noLabel));
                        return;
                    }
                    Enumeration conversations = session.conversations.elements();
                    while (conversations.hasMoreElements()) {
                        Buddy buddy;
                        // A listed contact of type 1 stays in the list but has its state updated;
                        // any other listed contact in a conversation is removed with
                        // removeContact. Conversations with contacts that are not listed need no
                        // contact update.
                        if ((buddy = (Buddy) session.buddies.get(((Conversation) conversations.nextElement()).id)) != null) {
                            if (buddy.getType() == 1) {
                                session.updateContactState(buddy, false, true);
                                continue;
                            }
                            session.removeContact(buddy, true);
                        }
                    }
                    session.conversations.clear();
                    Vector pending;
                    if ((pending = session.pendingNames) != null) {
                        pending.removeAllElements();
                    }
                    App.post(defaultAction);
                    return;
                }
                // Type 12 ends one conversation, whose id is in args[0], and updates or removes
                // its contact by the same type-1 rule as type 11.
                case 12: {
                    String conversationId = action.args[0].toString();
                    Buddy buddy;
                    if ((buddy = (Buddy) session.buddies.get(conversationId)) != null) {
                        if (buddy.getType() == 1) {
                            session.updateContactState(buddy, false, true);
                        } else {
                            session.removeContact(buddy, true);
                        }
                    }
                    session.conversations.remove(conversationId);
                    App.post(defaultAction);
                    return;
                }
                // Type 13 sets the status byte chosen in the -8 popup and reconnects so the server
                // learns it, then returns to the contact list.
                case 13:
                    session.setStatus(((Byte) action.args[0]).byteValue());
                    Storage.connect(session.getLoginName(), session.getServerHost(), null);
                    App.post(defaultAction);
                    return;
                // Type 15 builds the address from the -19 form in the same way as -4: a domain
                // starting with "@" is appended. An invalid address shows error 97. A valid one
                // opens a conversation with the listed contact or a new Buddy.
                case 15:
                    if (session.getStatus() != 8 && session.getStatus() != 1) {
                        String address = ((TextInput) action.args[0]).getValue().toString();
                        String domain;
                        if ((domain = ((Gauge) action.args[1]).getValue().toString()).startsWith("@")) {
                            address = new StringBuffer().append(address).append(domain).toString();
                        }
                        if (!CharUtil.isValidName(address)) {
                            App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel,
                                    CharUtil.getText("error.title"), CharUtil.getText("97"), backAction}));
                            return;
                        }
                        Buddy buddy;
                        if ((buddy = (Buddy) session.buddies.get(address)) == null) {
                            buddy = new Buddy(address, null, null);
                        }
                        App.post(new Icon((byte) -9, buddy));
                        return;
                    }
                    App.post(new Icon((byte) -101, new Object[]{CharUtil.yesLabel, CharUtil.getText("error.title"),
                            CharUtil.getText("im.error.content"), backAction}));
                    return;
                // Type 16 saves the settings screen. args[0] and args[1] are null when the user is
                // not logged in, so only the three checkboxes are saved in that case.
                case 16: {
                    CheckBoxItem autoLoginBox;
                    if ((autoLoginBox = (CheckBoxItem) action.args[1]) != null) {
                        session.autoLogin = autoLoginBox.checked;
                    }
                    session.soundsEnabled = ((CheckBoxItem) action.args[2]).checked;
                    session.showOfflineContacts = ((CheckBoxItem) action.args[3]).checked;
                    session.showContactGroups = ((CheckBoxItem) action.args[4]).checked;
                    // An existing store gets only record 1 overwritten with the serialized
                    // session, leaving any other records in place. Without a store, a new one is
                    // created holding just that record.
                    if (CharUtil.fileExists(recordStoreName)) {
                        CharUtil.writeRecord(recordStoreName, 1, session.serialize());
                    } else {
                        CharUtil.writeRecords(recordStoreName, new byte[][]{session.serialize()});
                    }
                    TextInput nameInput;
                    // An empty display name falls back to the session's default name. The new name
                    // is sent with a connect call that passes null for the server host.
                    if ((nameInput = (TextInput) action.args[0]) != null) {
                        String displayName = nameInput.getValue().toString();
                        session.setDisplayName(displayName.equals("") ? session.getDefaultDisplayName() : displayName);
                        Storage.connect(session.getLoginName(), null, session.getDisplayName());
                    }
                    App.post(backAction);
                    return;
                }
                // Type 17 builds and checks the address from the -17 form. An invalid address
                // shows error 97; a valid one is handed to type 18 to be added.
                case 17: {
                    TextInput addressInput = (TextInput) action.args[0];
                    Gauge domainItem = (Gauge) action.args[1];
                    String contact = addressInput.getValue().toString();
                    String domain;
                    if ((domain = domainItem.getValue().toString()).startsWith("@")) {
                        contact = new StringBuffer().append(contact).append(domain).toString();
                    }
                    if (!CharUtil.isValidName(contact)) {
                        App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                                CharUtil.getText("97"), backAction}));
                        break;
                    }
                    App.post(new Icon((byte) 18, contact));
                    return;
                }
                // Type 18 adds the contact whose id is in args[0]. It stops with an error when the
                // session reports the contact limit, and the error shows theme.maxContacts.
                case 18: {
                    if (session.contactLimitReached) {
                        App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                                CharUtil.formatText("99", new String[]{Integer.toString(theme.maxContacts)}), backAction}));
                        return;
                    }
                    String id = (String) action.args[0];
                    showProgress(CharUtil.getText("add_to_contacts"), CharUtil.getText("133"), new Icon((byte) 101));
                    // Adding someone who is blocked also unblocks them and sets
                    // syncPending.
                    if (session.blockedIds.containsKey(id)) {
                        session.syncPending = true;
                        Storage.unblockContact(id);
                    }
                    // The new contact goes into the first server entry, so at least one entry must
                    // be present.
                    String groupName = ((ServerEntry) session.servers.elements().nextElement()).address;
                    // An id that is already listed shows error 98 instead of a second add. The
                    // progress display shown above stays until the dialog replaces it.
                    if (!session.buddies.containsKey(id)) {
                        Storage.addContact(groupName, id, id);
                        return;
                    }
                    App.post(new Icon((byte) -101, new Object[]{CharUtil.yesLabel, CharUtil.getText("error.title"),
                            CharUtil.getText("98"), backAction}));
                    return;
                }
                case 19:
                    showProgress(CharUtil.getText("112"), CharUtil.getText("134"), new Icon((byte) 101));
                    Storage.blockContact((String) action.args[0]);
                    return;
                case 20:
                    showProgress(CharUtil.getText("unblock_contact.title"), CharUtil.getText("135"), new Icon((byte) 101));
                    Storage.unblockContact((String) action.args[0]);
                    return;
                // Type 21 removes the Buddy in args[0] and, when args[1] is yesLabel, blocks it
                // first. It sends one remove request for each alias in buddy.aliases, so a contact
                // in two groups gets two requests.
                case 21: {
                    Buddy buddy = (Buddy) action.args[0];
                    Boolean alsoBlock = (Boolean) action.args[1];
                    if (alsoBlock.booleanValue()) {
                        session.syncPending = true;
                        showProgress(CharUtil.getText("block_and_delete.title"), CharUtil.getText("137"),
                                new Icon((byte) 101));
                        Storage.blockContact(buddy.getId());
                    } else {
                        showProgress(CharUtil.getText("118"), CharUtil.getText("136"), new Icon((byte) 101));
                    }
                    Vector aliases;
                    int count = (aliases = buddy.aliases).size();
                    for (int i = 0; i < count; i++) {
                        Storage.removeContact((String) aliases.elementAt(i), buddy.getId());
                    }
                    return;
                }
                // Type 23 logs out. It shows progress, clears the in-memory lists, disconnects,
                // stops the clock and drops the token. The progress display carries a -3 action,
                // the login screen.
                case 23:
                    showProgress(CharUtil.getText("sk.logout"), CharUtil.getText("138"), new Icon((byte) -3));
                    clearSessionData();
                    Storage.disconnect();
                    Clock.stop();
                    Storage.sessionToken = null;
                    // When args[0] is yesLabel, logoutRequested is set on the session. Both
                    // branches return at this point.
                    if (((Boolean) action.args[0]).booleanValue()) {
                        session.logoutRequested = true;
                        return;
                    }
                    return;
                // Type 24 hands the string in args[0] to the platform and then shuts the MIDlet
                // down.
                case 24: {
                    Midlet.instance.platformRequest((String) action.args[0]);
                    Midlet.instance.destroyApp(true);
                    return;
                }
                // Type 25 hides the client. It stops the clock, writes the full session snapshot
                // that type 1 restores on the next start, and then exits through type 103.
                case 25:
                    showProgress(CharUtil.getText("hide.title"), CharUtil.getText("139"), null);
                    Clock.stop();
                    saveSession();
                    App.post(new Icon((byte) 103));
                    return;
                // Type 26 stops the clock and disconnects, with a progress display whose action
                // leads to the login screen.
                case 26:
                    loggingOut = true;
                    Clock.stop();
                    showProgress(CharUtil.getText("sk.logout"), CharUtil.getText("138"), new Icon((byte) -3));
                    Storage.disconnect();
                    return;
                // Type 28 runs when the user name changes on the login screen. It clears the
                // password and both checkboxes, so credentials saved for one address are never
                // used with another.
                case 28: {
                    ((TextInput) action.args[0]).clear();
                    CheckBoxItem savePassword = (CheckBoxItem) action.args[1];
                    CheckBoxItem autoLogin = (CheckBoxItem) action.args[2];
                    savePassword.setChecked(false);
                    autoLogin.setChecked(false);
                    savePassword.setAction(new Icon((byte) -13, new Object[]{savePassword, autoLogin}));
                    autoLogin.setAction(new Icon((byte) -14, new Object[]{savePassword, autoLogin}));
                    App.getMainScreen().update();
                    App.show();
                    return;
                }
                case 29: {
                    Buddy buddy = (Buddy) action.args[0];
                    // contains checks the Hashtable's values rather than its keys, so the Buddy
                    // object itself must be stored in session.buddies for it to be activated.
                    if (session.buddies.contains(buddy)) {
                        session.activateContact(buddy);
                    }
                    App.post(backAction);
                    return;
                }
                // Type 30 applies the request answer. The 89_1 answer calls setBlocked with false,
                // drops the id from pendingNames and goes back. The other answer calls setBlocked
                // with true and adds the contact through type 18, leaving the id in pendingNames.
                case 30: {
                    Gauge answer = (Gauge) action.args[0];
                    String contactId = (String) action.args[1];
                    if (answer.getValue().toString().equals(CharUtil.getText("89_1"))) {
                        Storage.setBlocked(contactId, false);
                        session.pendingNames.removeElement(contactId);
                        App.post(backAction);
                        return;
                    }
                    Storage.setBlocked(contactId, true);
                    App.post(new Icon((byte) 18, action.args[1]));
                    return;
                }
                // Type 31 runs when the filter text changes. Empty text removes the filter from
                // the screen and rebuilds the full list; otherwise the list is rebuilt with the
                // filter.
                case 31: {
                    TextInput filterInput;
                    if ((filterInput = (TextInput) action.args[0]).getValue().toString().equals("")) {
                        App.getCurrentScreen().inputItem = null;
                        App.post(defaultAction);
                        return;
                    }
                    App.post(new Icon((byte) -5, filterInput));
                    return;
                }
                // Type 35 inserts emoticon text into the chat input. With yesLabel the text is in
                // args[2]; with noLabel, args[2] is the Grid and the text is args[2] of the grid's
                // action.
                case 35: {
                    TextInput inputBox = (TextInput) action.args[0];
                    boolean fullText = ((Boolean) action.args[1]).booleanValue();
                    String text;
                    if (fullText) {
                        text = (String) action.args[2];
                    } else {
                        text = (String) ((Grid) action.args[2]).getAction().args[2];
                    }
                    inputBox.insertText(text);
                    App.post(backAction);
                    return;
                }
                // Type 36 cycles the login status item. Going forward runs online, then the text
                // for key 40, then busy, then back to online; going back runs the other way round.
                case 36: {
                    boolean next = ((Boolean) action.args[0]).booleanValue();
                    Gauge item = (Gauge) action.args[1];
                    String statusText = null;
                    Style icon = null;
                    if (item.getValue().toString().equals(CharUtil.getText("status_online"))) {
                        statusText = CharUtil.getText(next ? "40" : "status_busy");
                        icon = next ? theme.awayIcon : theme.busyIcon;
                    } else if (item.getValue().toString().equals(CharUtil.getText("status_busy"))) {
                        statusText = CharUtil.getText(next ? "status_online" : "40");
                        icon = next ? theme.onlineIcon : theme.awayIcon;
                    } else if (item.getValue().toString().equals(CharUtil.getText("40"))) {
                        statusText = CharUtil.getText(next ? "status_busy" : "status_online");
                        icon = next ? theme.busyIcon : theme.onlineIcon;
                    }
                    // The spacer and the status icon are both removed and added again, keeping the
                    // layout from -3. For example, an icon 30 pixels wide gets a 10-pixel spacer.
                    item.removeIcon();
                    item.removeIcon();
                    item.addIcon(new Style(icon.width / 3, icon.height));
                    item.addIcon(icon);
                    item.setText(statusText, false);
                    App.show();
                    return;
                }
                // Type 37 goes back from the menu first and then asks Storage to refresh the
                // contacts.
                case 37:
                    App.post(backAction);
                    Storage.refreshContacts();
                    return;
                // Type 38 is the domain cycle from type 3 for the contact-address forms. It uses
                // the contact hint texts and resets the hint anchor, and it never touches password
                // fields.
                case 38: {
                    boolean next = ((Boolean) action.args[0]).booleanValue();
                    Gauge domain = (Gauge) action.args[1];
                    Gauge hint = (Gauge) action.args[2];
                    int domainsNumber = theme.numOfLoginDomains + 1;
                    int i = 0;
                    while (i < domainsNumber) {
                        String domainName = CharUtil.getText(new StringBuffer().append("domain_").append(i).toString());
                        int nextIndex = (next ? i + 1 : i + domainsNumber - 1) % domainsNumber;
                        if (!domainName.equals(domain.getValue().toString())) {
                            i++;
                            continue;
                        }
                        domain.setText(CharUtil.getText(new StringBuffer().append("domain_").append(nextIndex).toString()), true);
                        if (nextIndex == domainsNumber - 1) {
                            hint.setLabel(CharUtil.getText("enter_contact_full_address.text"));
                        } else if (i == domainsNumber - 1) {
                            hint.setLabel(CharUtil.getText("enter_contact_address.text"));
                        }
                        hint.setAnchor((byte) 35);
                        break;
                    }
                    App.getCurrentScreen().update();
                    App.show();
                    return;
                }
                case 39:
                    ((TextInput) action.args[0]).setCharSet(((Integer) action.args[1]).intValue());
                    App.post(backAction);
                    return;
                // Type 41 reads theme.mawsServerUrl followed by theme.checkSocMethod. A response
                // containing ITEM_NOT_EXIST opens the disclaimer with the yesLabel (type 42) path.
                // One containing OK starts type 1. Any other response shows error 147, and no data
                // shows error 146; both error dialogs exit on confirm.
                case 41: {
                    byte[] data;
                    if ((data = CharUtil.readBytes(new StringBuffer().append(theme.mawsServerUrl)
                            .append(theme.checkSocMethod).toString())) != null && data.length > 0) {
                        String response;
                        if ((response = new String(data)).indexOf("ITEM_NOT_EXIST") != -1) {
                            App.post(new Icon((byte) -2, CharUtil.yesLabel));
                            return;
                        }
                        if (response.indexOf("OK") != -1) {
                            App.post(new Icon((byte) 1, CharUtil.yesLabel));
                            return;
                        }
                        App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                                CharUtil.getText("147"), new Icon((byte) 103)}));
                        return;
                    }
                    App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                            CharUtil.getText("146"), new Icon((byte) 103)}));
                    return;
                }
                // Type 42 reads theme.mawsServerUrl followed by theme.addSocMethod with a progress
                // display. A response containing OK starts type 1 with noLabel, so a store that
                // does not yet exist leads to the login screen rather than the disclaimer.
                case 42: {
                    showProgress(CharUtil.getText("158"), CharUtil.getText("158"), new Icon((byte) 26));
                    byte[] data;
                    if ((data = CharUtil.readBytes(new StringBuffer().append(theme.mawsServerUrl)
                            .append(theme.addSocMethod).toString())) != null && data.length > 0) {
                        String response = new String(data);
                        if (response.indexOf("OK") != -1) {
                            App.post(new Icon((byte) 1, CharUtil.noLabel));
                            return;
                        }
                        App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                                CharUtil.getText("147"), new Icon((byte) 103)}));
                        return;
                    }
                    App.post(new Icon((byte) -101, new Object[]{CharUtil.noLabel, CharUtil.getText("error.title"),
                            CharUtil.getText("146"), new Icon((byte) 103)}));
                    return;
                }
                // Type 100 deletes one character from the TextInput in args[0]. It is bound to the
                // delete softkey of every text field built here.
                case 100:
                    ((TextInput) action.args[0]).deleteChar();
                    return;
                // Type 101 is the action several contact operations hand to showProgress. It hides
                // the progress display and redraws the current screen without rebuilding it.
                case 101:
                    App.getCanvas().hideProgress();
                    App.getMainScreen().update();
                    App.show();
                    return;
                // Type 102 goes back. With an empty history it calls handleAction directly, not
                // through App.post: the login screen when no session token is set, otherwise the
                // contact list.
                case 102: {
                    App.flush();
                    if (screenStack.isEmpty()) {
                        if (Storage.sessionToken == null) {
                            handleAction(new Icon((byte) -3));
                            return;
                        }
                        handleAction(defaultAction);
                        return;
                    }
                    GaugeContainer history;
                    // The conversation list, conversation and contact list screens are rebuilt
                    // from current session data rather than reused, because their contents may
                    // have changed. Any other popped screen is reinstated as it was.
                    switch ((history = (GaugeContainer) screenStack.pop()).type) {
                        case -10: {
                            Vector pending;
                            // The conversation list is only rebuilt when a conversation or request
                            // is still open. Otherwise back lands on the contact list.
                            if ((pending = session.pendingNames) != null && pending.size() != 0
                                    || session.conversations.size() != 0) {
                                App.post(new Icon((byte) -10));
                                return;
                            }
                            App.post(defaultAction);
                            return;
                        }
                        case -9: {
                            // The conversation is rebuilt from currentConversationId, which -9
                            // recorded. The stored input item is passed along so that the draft
                            // text survives.
                            String conversationId = session.currentConversationId;
                            Buddy buddy;
                            if ((buddy = (Buddy) session.buddies.get(conversationId)) == null) {
                                buddy = new Buddy(conversationId, null, null);
                            }
                            App.post(new Icon((byte) -9, new Object[]{buddy, history.inputItem}));
                            return;
                        }
                        case -5: {
                            TextInput filterInput;
                            // A contact list that had a filter input is rebuilt with that same
                            // filter.
                            if ((filterInput = (TextInput) history.inputItem) != null) {
                                App.post(new Icon((byte) -5, filterInput));
                                return;
                            }
                            App.post(new Icon((byte) -5));
                            return;
                        }
                        default:
                            App.setScreen(history);
                            App.finish();
                            return;
                    }
                }
                case 103:
                    Midlet.instance.destroyApp(true);
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            // Failures while handling an action are ignored
        }
    }

    /**
     * Every progress display in this class goes through this wrapper. next is the action handed to
     * the canvas together with the title and message.
     */
    private static void showProgress(String title, String message, Icon next) {
        App.getCanvas().showProgress(title, message, next);
    }

    /**
     * Clears the screen history.
     */
    public static void clearHistory() {
        // Types -3, -5, -9 and -10 call this before building, so each of those screens becomes the
        // bottom of the back stack. CharUtil.reset runs on every call as well.
        screenStack.removeAllElements();
        CharUtil.reset();
    }

    /**
     * Handles the supplied action.
     * @param action the action to perform
     */
    public static void performAction(Icon action) {
        // The public entry point for every action; it calls handleAction synchronously on the
        // caller's thread.
        handleAction(action);
    }

    /**
     * Builds the ungrouped contact list: an online section with online, busy and away contacts,
     * then an optional offline section. Contacts of type 1 or failing the filter are passed from
     * the first section to the second through the local hidden vector.
     */
    private static void buildContactList(GaugeContainer screen, String filter) {
        Vector hidden = new Vector();
        Style onlineIcon = onlineExpanded ? theme.plusIcon : theme.minusIcon;
        Gauge onlineHeader = new Gauge(onlineIcon.height + theme.itemsSeparator / 2);
        onlineHeader.layout = 0;
        onlineHeader.focusedBackground = theme.contactFocusedBg;
        onlineHeader.addIcon(onlineIcon);
        onlineHeader.setLabel(CharUtil.getText("online.list.title"));
        onlineHeader.selectable = true;
        onlineHeader.setAction(new Icon((byte) 7, new Object[]{null, CharUtil.yesLabel}));
        screen.addItem(onlineHeader);
        // hidden is only filled while the online section is expanded. Collapsing it therefore
        // drops type-1 contacts from the online, busy and away lists out of the offline section
        // too.
        if (onlineExpanded) {
            Vector[] lists = {session.onlineContacts, session.busyContacts, session.awayContacts};
            int shown = 0;
            for (int i = 0; i < lists.length; i++) {
                Enumeration contacts = lists[i].elements();
                while (contacts.hasMoreElements()) {
                    Buddy buddy;
                    // A contact is shown in the online section when it is not of type 1 and the
                    // filter is null or its display name starts with the filter. For example, with
                    // the filter "An", "Anna" is listed and "Bob" moves to hidden.
                    if ((buddy = (Buddy) contacts.nextElement()).getType() != 1
                            && (filter == null || buddy.getDisplayName().startsWith(filter))) {
                        Gauge item = buddy.createItem();
                        // Only unblocked contacts with an open conversation get the conversation
                        // icon, which depends on unread count. All others show their plain status
                        // icon.
                        if (!buddy.isBlocked() && session.conversations.containsKey(buddy.getId())) {
                            item.addIcon(buddy.getIcon(((Conversation) session.conversations.get(buddy.getId())).unreadCount > 0));
                        } else {
                            item.addIcon(buddy.getStatusIcon());
                        }
                        Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
                        item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                        shown++;
                        screen.addItem(item);
                        continue;
                    }
                    // Offline and filtered out contacts go to the offline section
                    hidden.addElement(buddy);
                }
            }
            // An expanded online section with nothing in it shows the "no contacts" text, so the
            // section never appears empty.
            if (shown == 0) {
                Gauge noContacts = new Gauge();
                noContacts.setLabel(CharUtil.getText("83"));
                screen.addItem(noContacts);
            }
        }
        if (session.showOfflineContacts) {
            Style offlineIcon = offlineExpanded ? theme.plusIcon : theme.minusIcon;
            Gauge offlineHeader = new Gauge(offlineIcon.height + theme.itemsSeparator / 2);
            offlineHeader.layout = 0;
            offlineHeader.focusedBackground = theme.contactFocusedBg;
            offlineHeader.addIcon(offlineIcon);
            offlineHeader.setLabel(CharUtil.getText("offline.list.title"));
            offlineHeader.selectable = true;
            offlineHeader.setAction(new Icon((byte) 7, new Object[]{null, CharUtil.noLabel}));
            screen.addItem(offlineHeader);
            if (offlineExpanded) {
                // Hidden contacts come first and then session.offlineContacts. The filter is
                // applied again, so contacts moved to hidden only because of the filter do not
                // show up here.
                Vector[] lists = {hidden, session.offlineContacts};
                int shown = 0;
                for (int i = 0; i < lists.length; i++) {
                    Enumeration contacts = lists[i].elements();
                    while (contacts.hasMoreElements()) {
                        Buddy buddy = (Buddy) contacts.nextElement();
                        if (filter != null && !buddy.getDisplayName().startsWith(filter)) {
                            continue;
                        }
                        Gauge item = buddy.createItem();
                        if (!buddy.isBlocked() && session.conversations.containsKey(buddy.getId())) {
                            item.addIcon(buddy.getIcon(((Conversation) session.conversations.get(buddy.getId())).unreadCount > 0));
                        } else {
                            item.addIcon(buddy.getStatusIcon());
                        }
                        Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
                        item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                        shown++;
                        screen.addItem(item);
                    }
                }
                // An expanded offline section with no matches shows its own "no offline contacts"
                // text.
                if (shown == 0) {
                    Gauge noContacts = new Gauge();
                    noContacts.setLabel(CharUtil.getText("offline.no_contacts"));
                    screen.addItem(noContacts);
                }
            }
        }
    }

    /**
     * Adds the contacts of one group to the screen and returns how many it added; type -5 shows
     * "no contacts" when that is 0. A null group or filter matches every contact. A contact with
     * several aliases appears under each matching group.
     */
    private static int buildFilteredList(GaugeContainer screen, String group, String filter) {
        int resultCount = 0;
        Vector[] lists = new Vector[2];
        lists[0] = session.onlineContacts;
        lists[1] = session.busyContacts;
        // First pass: online and busy contacts that are not of type 1, drawn with createItem and
        // the conversation or status icon.
        for (int i = 0; i < lists.length; i++) {
            Enumeration contacts = lists[i].elements();
            while (contacts.hasMoreElements()) {
                Buddy buddy = (Buddy) contacts.nextElement();
                if (group != null && !buddy.aliases.contains(group)
                        || filter != null && !buddy.getDisplayName().startsWith(filter) || buddy.getType() == 1) {
                    continue;
                }
                Gauge item = buddy.createItem();
                if (!buddy.isBlocked() && session.conversations.containsKey(buddy.getId())) {
                    item.addIcon(buddy.getIcon(((Conversation) session.conversations.get(buddy.getId())).unreadCount > 0));
                } else {
                    item.addIcon(buddy.getStatusIcon());
                }
                Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
                item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                screen.addItem(item);
                resultCount++;
            }
        }
        // Away contacts are drawn with createOfflineItem and their status icon, and they are not
        // checked for type 1.
        Enumeration contacts = session.awayContacts.elements();
        while (contacts.hasMoreElements()) {
            Buddy buddy = (Buddy) contacts.nextElement();
            if (group != null && !buddy.aliases.contains(group)
                    || filter != null && !buddy.getDisplayName().startsWith(filter)) {
                continue;
            }
            Gauge item;
            (item = buddy.createOfflineItem()).addIcon(buddy.getStatusIcon());
            Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
            item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
            screen.addItem(item);
            resultCount++;
        }
        // Offline contacts are only added when the setting is on. The online and busy lists are
        // walked again and only their type-1 contacts are taken, followed by
        // session.offlineContacts drawn as offline items.
        if (session.showOfflineContacts) {
            for (int i = 0; i < lists.length; i++) {
                Enumeration offline = lists[i].elements();
                while (offline.hasMoreElements()) {
                    Buddy buddy = (Buddy) offline.nextElement();
                    if (group != null && !buddy.aliases.contains(group)
                            || filter != null && !buddy.getDisplayName().startsWith(filter)
                            || !session.showOfflineContacts || buddy.getType() != 1) {
                        continue;
                    }
                    Gauge item = buddy.createItem();
                    if (!buddy.isBlocked() && session.conversations.containsKey(buddy.getId())) {
                        item.addIcon(buddy.getIcon(((Conversation) session.conversations.get(buddy.getId())).unreadCount > 0));
                    } else {
                        item.addIcon(buddy.getStatusIcon());
                    }
                    Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
                    item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                    screen.addItem(item);
                    resultCount++;
                }
            }
            Enumeration offline = session.offlineContacts.elements();
            while (offline.hasMoreElements()) {
                Buddy buddy = (Buddy) offline.nextElement();
                if (group != null && !buddy.aliases.contains(group)
                        || filter != null && !buddy.getDisplayName().startsWith(filter)) {
                    continue;
                }
                Gauge item;
                (item = buddy.createOfflineItem()).addIcon(buddy.getStatusIcon());
                Icon menuAction = new Icon((byte) -6, new Object[]{buddy, CharUtil.yesLabel});
                item.addCommand(CharUtil.getText("sk.menu"), menuAction, true);
                screen.addItem(item);
                resultCount++;
            }
        }
        return resultCount;
    }

    /**
     * Plays the online or the new message tone.
     * @param online true for the online tone
     */
    public static void playTone(boolean online) {
        // Loads online.mid or msg.mid as a MIDI player through the session's class, so session
        // must be non-null. The player is realized, set to full volume when it offers a
        // VolumeControl, prefetched and started. Any exception drops the tone silently.
        try {
            if (player != null) {
                player.deallocate();
                player.close();
            }
            (player = Manager.createPlayer(session.getClass().getResourceAsStream(online ? "/online.mid" : "/msg.mid"),
                    "audio/midi")).realize();
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
                control.setLevel(100);
            }
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Empties the contact, group, blocked and conversation collections but leaves pendingNames
     * alone. Record 2 of the store is overwritten with an empty byte array.
     */
    static void clearSessionData() {
        session.servers.clear();
        session.awayContacts.removeAllElements();
        session.offlineContacts.removeAllElements();
        session.blockedIds.clear();
        session.busyContacts.removeAllElements();
        session.onlineContacts.removeAllElements();
        session.buddies.clear();
        session.conversations.clear();
        CharUtil.writeRecord(recordStoreName, 2, "".getBytes());
    }

    /**
     * Stores the whole session so that it can be restored on the next start.
     */
    private static void saveSession() {
        // Writes the full session snapshot that loadSession reads back, in a fixed order. The
        // serialized session comes first, then the token, eight counts as decimal text, the
        // servers, the buddies, the conversations, and finally one id block for each non-empty
        // blocked, online, busy, away or offline list.
        try {
            int totalServers = session.servers.size();
            int totalBuddies = session.buddies.size();
            int totalConversations = session.conversations.size();
            int totalBlockedIds = session.blockedIds.size();
            int onlineCount = session.onlineContacts.size();
            int busyCount = session.busyContacts.size();
            int awayCount = session.awayContacts.size();
            int offlineCount = session.offlineContacts.size();
            // The array is sized to fit that layout exactly. For example, 1 server, 3 buddies, 2
            // conversations, no blocked ids, 2 online, 1 away, and no busy or offline contacts
            // give 1 + 10 + 3 + 2 + 1 + 1 = 18 entries.
            byte[][] entries = new byte[totalServers + 10 + totalBuddies + totalConversations
                    + (totalBlockedIds > 0 ? 1 : 0) + (onlineCount > 0 ? 1 : 0) + (busyCount > 0 ? 1 : 0)
                    + (awayCount > 0 ? 1 : 0) + (offlineCount > 0 ? 1 : 0)][];
            int offset = -1;
            entries[++offset] = session.serialize();
            // The token is written with no null check. A logged-out session therefore fails here,
            // and the catch below skips the whole write.
            entries[++offset] = Storage.sessionToken.getBytes();
            entries[++offset] = String.valueOf(totalServers).getBytes();
            entries[++offset] = String.valueOf(totalBuddies).getBytes();
            entries[++offset] = String.valueOf(totalConversations).getBytes();
            entries[++offset] = String.valueOf(totalBlockedIds).getBytes();
            entries[++offset] = String.valueOf(onlineCount).getBytes();
            entries[++offset] = String.valueOf(busyCount).getBytes();
            entries[++offset] = String.valueOf(awayCount).getBytes();
            entries[++offset] = String.valueOf(offlineCount).getBytes();
            Enumeration servers = session.servers.elements();
            while (servers.hasMoreElements()) {
                ++offset;
                ServerEntry server = (ServerEntry) servers.nextElement();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;
                (dos = new DataOutputStream(baos)).writeUTF(server.address);
                dos.writeUTF(server.label);
                entries[offset] = baos.toByteArray();
            }
            Enumeration buddies = session.buddies.elements();
            while (buddies.hasMoreElements()) {
                entries[++offset] = ((Buddy) buddies.nextElement()).serializeBuddy();
            }
            Enumeration conversations = session.conversations.elements();
            while (conversations.hasMoreElements()) {
                // A conversation record holds the id, the unread count, the number of message
                // strings, and then each sender and text in stored order.
                int slot = ++offset;
                Conversation conversation = (Conversation) conversations.nextElement();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;
                (dos = new DataOutputStream(baos)).writeUTF(conversation.id);
                dos.writeInt(conversation.unreadCount);
                dos.writeInt(conversation.messages.size());
                Enumeration messages = conversation.messages.elements();
                while (messages.hasMoreElements()) {
                    dos.writeUTF((String) messages.nextElement());
                }
                entries[slot] = baos.toByteArray();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Enumeration blocked = session.blockedIds.elements();
            while (blocked.hasMoreElements()) {
                dos.writeUTF((String) blocked.nextElement());
            }
            // Each writeUTF writes at least two length bytes, so the stream is non-empty exactly
            // when the list has entries. This matches the extra slots reserved when the array was
            // sized.
            if (baos.size() > 0) {
                entries[++offset] = baos.toByteArray();
            }
            // The same DataOutputStream is reused for each list. Resetting the underlying buffer
            // starts each id block from zero bytes.
            baos.reset();
            Enumeration online = session.onlineContacts.elements();
            while (online.hasMoreElements()) {
                dos.writeUTF(((Buddy) online.nextElement()).getId());
            }
            if (baos.size() > 0) {
                entries[++offset] = baos.toByteArray();
            }
            baos.reset();
            Enumeration busy = session.busyContacts.elements();
            while (busy.hasMoreElements()) {
                dos.writeUTF(((Buddy) busy.nextElement()).getId());
            }
            if (baos.size() > 0) {
                entries[++offset] = baos.toByteArray();
            }
            baos.reset();
            Enumeration away = session.awayContacts.elements();
            while (away.hasMoreElements()) {
                dos.writeUTF(((Buddy) away.nextElement()).getId());
            }
            if (baos.size() > 0) {
                entries[++offset] = baos.toByteArray();
            }
            baos.reset();
            Enumeration offline = session.offlineContacts.elements();
            while (offline.hasMoreElements()) {
                dos.writeUTF(((Buddy) offline.nextElement()).getId());
            }
            if (baos.size() > 0) {
                entries[++offset] = baos.toByteArray();
            }
            // The old store is deleted first, so the new store holds exactly these entries in
            // order and no records are left over from a longer earlier snapshot.
            if (CharUtil.fileExists(recordStoreName)) {
                CharUtil.deleteFile(recordStoreName);
            }
            CharUtil.writeRecords(recordStoreName, entries);
        } catch (Exception e) {
        }
    }

    /**
     * Shows an error message to the user.
     * @param description the message to show
     */
    public static void showError(String description) {
        // Shows an untitled dialog with the message background and a single confirm softkey that
        // goes back, following the four-argument form of -101.
        App.post(new Icon((byte) -101, new Object[]{CharUtil.yesLabel, null, description, backAction}));
    }

    /**
     * Restores the session written by {@link #saveSession()}.
     * @return true if a logged in session was restored
     */
    private static boolean loadSession() throws IOException {
        // Reads back the layout written by saveSession. The first entry always replaces the
        // session. A single-entry store or an empty token returns false, so type 1 then tries
        // auto-login or shows the login screen.
        byte[][] entries = CharUtil.readRecords(recordStoreName);
        int offset = -1;
        session = new ContactManager("", null).deserialize(entries[++offset]);
        if (entries.length == 1) {
            return false;
        }
        byte[] token;
        if ((token = entries[++offset]) != null && !new String(token).equals("")) {
            Storage.sessionToken = new String(token);
            // The counts must be read in the same order saveSession wrote them, because each one
            // tells how many entries the following sections take up.
            int serverCount = Integer.parseInt(new String(entries[++offset]));
            int buddiesCount = Integer.parseInt(new String(entries[++offset]));
            int conversationCount = Integer.parseInt(new String(entries[++offset]));
            int blockedCount = Integer.parseInt(new String(entries[++offset]));
            int onlineCount = Integer.parseInt(new String(entries[++offset]));
            int busyCount = Integer.parseInt(new String(entries[++offset]));
            int awayCount = Integer.parseInt(new String(entries[++offset]));
            int offlineCount = Integer.parseInt(new String(entries[++offset]));
            for (int i = 0; i < serverCount; i++) {
                ServerEntry server = new ServerEntry("", "");
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                server.address = dis.readUTF();
                server.label = dis.readUTF();
                session.addServer(server);
            }
            for (int i = 0; i < buddiesCount; i++) {
                Buddy buddy = new Buddy("", "", "");
                session.addBuddy(buddy.deserializeBuddy(entries[++offset]));
            }
            for (int i = 0; i < conversationCount; i++) {
                Conversation conversation = new Conversation("");
                session.addConversation(conversation.deserialize(entries[++offset]));
            }
            // The blocked-id record exists only when its count is above zero, matching the
            // conditional slot in saveSession.
            if (blockedCount > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                String[] blockedIds = new String[blockedCount];
                for (int i = 0; i < blockedCount; i++) {
                    blockedIds[i] = dis.readUTF();
                }
                session.setBlockedIds(blockedIds);
            }
            // Status lists are rebuilt by looking up each stored id in session.buddies. This needs
            // the buddies section above to have been loaded first, so that the same Buddy objects
            // fill both the map and the lists.
            if (onlineCount > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                for (int i = 0; i < onlineCount; i++) {
                    session.onlineContacts.addElement(session.buddies.get(dis.readUTF()));
                }
            }
            if (busyCount > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                for (int i = 0; i < busyCount; i++) {
                    session.busyContacts.addElement(session.buddies.get(dis.readUTF()));
                }
            }
            if (awayCount > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                for (int i = 0; i < awayCount; i++) {
                    session.awayContacts.addElement(session.buddies.get(dis.readUTF()));
                }
            }
            if (offlineCount > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entries[++offset]));
                for (int i = 0; i < offlineCount; i++) {
                    session.offlineContacts.addElement(session.buddies.get(dis.readUTF()));
                }
            }
            return true;
        }
        return false;
    }
}
