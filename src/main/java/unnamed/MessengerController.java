/*
 * Turns byte-typed Event objects into the messenger's screens and actions, sharing one static
 * ContactList session and a stack of earlier screens. handleAction builds and pushes a MenuView
 * for each negative type, first saving the screen it replaces on screenStack when that screen is
 * visible. Non-negative types run actions such as login, logout, contact changes, sending a
 * message and saving settings, and most of them end by passing the next event to
 * GameCanvas.addCallback. Widgets carry Events as their actions, so every screen wires its buttons
 * to later runs of the same method; event 102 goes back and -5 rebuilds the contact list. The
 * session lives in record store ClientRS, either as one settings entry or as the full snapshot
 * that saveSession writes for event 25 and loadSession reads back when event 1 runs at startup.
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
 * All state and behaviour are static, so exactly one controller exists per application run, and
 * every screen and action shares the same session, back stack and media player.
 */
public final class MessengerController
{
    /**
     * Back history of visible MenuView screens. handleAction pushes the outgoing screen here
     * before building a new one, event 102 pops it, and clearHistory empties it whenever a
     * top-level screen (login, contact list, chat, conversation list) is built, so going back
     * never passes one of those.
     */
    private static Stack screenStack = new Stack();
    /**
     * Refreshed from GameCanvas.settings at the start of every handleAction call, so the helper
     * methods that read it later (buildContactList, createMenuItem and the rest) see the same
     * settings the current event was handled with.
     */
    private static ChatSettings currentState = null;
    /**
     * Name of the record store holding the session. Its first record is the settings blob from
     * ContactList.toBytes; saveSession may add the full snapshot after it.
     */
    private static String recordStoreName = "ClientRS";
    /**
     * Event 102, used as the Back, Close, Reject and Cancel action on most screens. Handling it
     * pops the current canvas screen and restores or rebuilds the previous one from screenStack.
     */
    public static Event backAction = new Event((byte) 102);
    /**
     * Event -5, which rebuilds the contact list from scratch; screens whose changes affect that
     * list close with this instead of backAction so the list is drawn with fresh data.
     */
    public static Event returnAction = new Event((byte) -5);
    /**
     * The single live session: contacts, groups, presence lists, blocked ids, conversations,
     * pending invites and user settings. Several handlers replace it outright with a fresh empty
     * ContactList, so no other object should keep a long-lived reference to an old one.
     */
    public static ContactList session = null;
    /**
     * Expanded state of the offline section of the flat contact list, flipped by event 7 with a
     * null group and false. Together with showOnlineList below it lives only in memory and starts
     * expanded on each run.
     */
    private static boolean showOfflineList = AppUtils.trueFlag;
    private static boolean showOnlineList = AppUtils.trueFlag;
    /**
     * The one MIDI player kept alive between calls of playMidi; each call releases the previous
     * one before building a new player.
     */
    private static Player player;
    /**
     * Set to true by event 26, the cancel action of the login progress prompt; nothing in this
     * class clears it again.
     */
    public static boolean loggingOut = false;

    // Negative event types build and show a screen; the other types run an action.
    private static void handleAction(final Event evt)
    {
        // Taken from GameCanvas.settings and cast to ChatSettings; several builders cast it
        // further to AppConfig for field, menu and text-style resources, so the settings object
        // must be of both types.
        currentState = (ChatSettings) GameCanvas.settings;
        // Every Throwable from any branch is caught by the handler's final catch and ignored, so a
        // failing step just ends the current event: no screen is pushed and nothing later in that
        // branch runs.
        try
        {
            byte nextState = evt.type;
            // Every negative type yields a new MenuView that is pushed after the switch;
            // non-negative types skip straight to the action switch further down.
            if (nextState < 0)
            {
                final MenuView menu = new MenuView();
                // anchor records which screen type built the menu. It is compared below to restore
                // focus, by event 102 to decide how to rebuild a popped screen, and by -15, -100,
                // -101 and event 3 to test what is currently on top.
                menu.anchor = nextState;
                // These six types are left without the themed title bar and app bar: -1 is a
                // hidden startup step, -6, -7, -8, -28 and -29 are pop-up option menus that set
                // their own menuTitleBg.
                if (nextState != -1 && nextState != -6 && nextState != -7 && nextState != -8 && nextState != -28 && nextState != -29)
                {
                    menu.titleBar = currentState.themeBg;
                    menu.addLeftItem(currentState.appBar);
                }
                // Stays -1 (no focus change) unless the menu being replaced is of the same type,
                // in which case its selected row is carried over so a rebuild keeps the cursor
                // where the user left it.
                int focusIndex = -1;
                final MenuView oldMenu = GameCanvas.bottomScreen();
                if (oldMenu != null)
                {
                    if (nextState == oldMenu.anchor) focusIndex = oldMenu.selectedIndex;
                    // Screens marked visible = false (dialogs, option menus, warnings, progress
                    // steps) are never saved, so Back from a screen opened over them returns to
                    // the last full screen beneath rather than to the pop-up.
                    if (oldMenu.visible) screenStack.push(oldMenu);
                }
                switch (nextState)
                {
                    // Startup step: an invisible menu is pushed and event 41 is handed to
                    // GameCanvas.addCallback to check the service before anything is shown.
                    case -1:
                    {
                        menu.visible = false;
                        GameCanvas.addCallback(new Event((byte) 41));
                    }
                    break;
                    // Disclaimer screen. The Boolean in args[0] chooses what Confirm does: true
                    // sends event 42 (register with the service, then start), false goes straight
                    // to the login screen -3; Exit sends 103.
                    case -2:
                    {
                        menu.visible = false;
                        menu.titleBar = currentState.themeBg;
                        Widget item = new Widget();
                        item.setText(AppUtils.getProperty("disclaimer.text"));
                        item.setTextAlignment((byte) 32);
                        menu.addItem(item);
                        menu.footerItem = currentState.mainPanel;
                        if (((Boolean) evt.args[0]).booleanValue()) menu.addCommand(AppUtils.getProperty("sk.confirm"), new Event((byte) 42), AppUtils.trueFlag);
                        else menu.addCommand(AppUtils.getProperty("sk.confirm"), new Event((byte) -3), AppUtils.trueFlag);
                        menu.addCommand(AppUtils.getProperty("sk.exit"), new Event((byte) 103), AppUtils.falseFlag);
                    }
                    break;
                    // Login screen. It clears the back history first, so Back from here falls
                    // through to event 102's empty-stack branch and rebuilds login or the contact
                    // list.
                    case -3:
                    {
                        clearHistory();
                        menu.titleBar = currentState.themeBg;
                        String loginText = AppUtils.getProperty("login.title");
                        Widget item = new Widget();
                        item.setTextAndFlag(loginText, AppUtils.trueFlag);
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        Widget prompt = new Widget();
                        prompt.setText(AppUtils.getProperty("enter_user.text"));
                        prompt.setTextAlignment((byte) 32);
                        menu.addItem(prompt);
                        // Username field limited to maxUsernameChars; allowedModes {1, 2} is the
                        // list of modes screen -29 offers for this field, before its last two
                        // language entries.
                        MultiTapField user = new MultiTapField(null, currentState.maxUsernameChars, AppUtils.trueFlag);
                        user.background = ((AppConfig) currentState).fieldBg;
                        user.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                        user.selected = AppUtils.trueFlag;
                        user.allowedModes = new int[] { 1, 2 };
                        user.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, user), AppUtils.falseFlag);
                        // For right-to-left settings the field is switched to mode 1 up front; the
                        // password, add-contact and send-to fields below do the same.
                        if (!GameCanvas.settings.leftToRight) user.selectMode(1);
                        menu.addItem(user);
                        Widget domain = new Widget();
                        domain.setNormalSkin(currentState.selectorBg);
                        domain.focusedSkin = currentState.selectorFocusedBg;
                        domain.setText(AppUtils.getProperty("domain_0"));
                        domain.setTextAlignment((byte) 10);
                        domain.setPaddingTop(currentState.arrowPlaceHolder);
                        domain.selected = AppUtils.trueFlag;
                        menu.addItem(domain);
                        item = new Widget();
                        item.setText(AppUtils.getProperty("login.password"));
                        menu.addItem(item);
                        MultiTapField password = new MultiTapField(null, currentState.maxPasswordChars, (byte) 4, AppUtils.trueFlag);
                        password.background = ((AppConfig) currentState).fieldBg;
                        password.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                        password.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, password), AppUtils.falseFlag);
                        password.selected = AppUtils.trueFlag;
                        if (!GameCanvas.settings.leftToRight) password.selectMode(1);
                        menu.addItem(password);
                        Widget status = new Widget();
                        status.setNormalSkin(currentState.statusSelectorBg);
                        status.focusedSkin = currentState.statusSelectorFocusedBg;
                        status.setLabel(AppUtils.getProperty("login_as.label"));
                        status.selected = AppUtils.trueFlag;
                        status.setTextAndFlag(AppUtils.getProperty("status_online"), AppUtils.trueFlag);
                        // Status icon is preceded by a ButtonItem built from a third of the icon's
                        // frameWidth and its width. Event 36 removes exactly these two leading
                        // items and re-adds the same pair, so the order here must match it.
                        status.addLeadingItem(new ButtonItem(currentState.onlineIcon.frameWidth / 3, currentState.onlineIcon.width));
                        status.addLeadingItem(currentState.onlineIcon);
                        status.setPaddingTop(currentState.arrowPlaceHolder);
                        // Left and right on the status selector send event 36 with false or true
                        // to cycle online, "40" and busy, replacing text and icon in place.
                        status.leftAction = new Event((byte) 36, new Object[] { AppUtils.falseFlag, status });
                        status.rightAction = new Event((byte) 36, new Object[] { AppUtils.trueFlag, status });
                        status.setTextAlignment((byte) 10);
                        menu.addItem(status);
                        CheckBox savePassword = new CheckBox(AppUtils.falseFlag);
                        savePassword.setText(AppUtils.getProperty("save_password.text"));
                        savePassword.selected = AppUtils.trueFlag;
                        menu.addItem(savePassword);
                        CheckBox autoLogin = new CheckBox(AppUtils.falseFlag);
                        autoLogin.setText(AppUtils.getProperty("auto_login.text"));
                        autoLogin.selected = AppUtils.trueFlag;
                        menu.addItem(autoLogin);
                        // Left and right on the domain selector send event 3, which cycles
                        // domain_0 to domain_N and, because this screen's anchor is -3, also
                        // clears the password and unchecks both boxes.
                        domain.rightAction = new Event((byte) 3, new Object[] { AppUtils.trueFlag, domain, prompt, password, savePassword, autoLogin });
                        domain.leftAction = new Event((byte) 3, new Object[] { AppUtils.falseFlag, domain, prompt, password, savePassword, autoLogin });
                        // Any edit or clear of the username triggers event 28, which wipes the
                        // password and unchecks both boxes so a stored password is never submitted
                        // for a different user name.
                        Event loginPasswordEvent = new Event((byte) 28, new Object[] { password, savePassword, autoLogin });
                        user.clearListener = loginPasswordEvent;
                        user.changeListener = loginPasswordEvent;
                        Widget login = new Widget();
                        login.setNormalSkin(currentState.buttonBackground);
                        login.setPaddingTop(currentState.screenWidth / 2);
                        login.focusedSkin = currentState.buttonFocusBackground;
                        login.setText(AppUtils.getProperty("sk.login"));
                        login.setTextAlignment((byte) 16);
                        login.setTextStyle(((AppConfig) currentState).textStyle);
                        login.selected = AppUtils.trueFlag;
                        login.centerVertically();
                        // The Login button carries the six fields to event -4 in a fixed order,
                        // which -4 reads back by index (user, domain, password, save box, status,
                        // auto box).
                        login.setAction(new Event((byte) -4, new Object[] { user, domain, password, savePassword, status, autoLogin }));
                        menu.addItem(login);
                        // The Menu soft key has no action of its own; it holds four sub-items for
                        // settings, help, about and exit.
                        Widget sk = menu.addCommand(AppUtils.getProperty("sk.menu"), null, AppUtils.trueFlag);
                        sk.addSubItem(AppUtils.getProperty("sk.settings"), new Event((byte) -11));
                        sk.addSubItem(AppUtils.getProperty("sk.help"), new Event((byte) -22));
                        sk.addSubItem(AppUtils.getProperty("sk.about"), new Event((byte) -21));
                        sk.addSubItem(AppUtils.getProperty("sk.exit"), new Event((byte) 103));
                        // With a stored address the form is prefilled; with an empty one the
                        // session is replaced by a fresh empty ContactList before the checkbox
                        // actions below are chosen.
                        if (!session.getAddress().equals(""))
                        {
                            String domainText = null;
                            // Tries domain_0 up to domain_numLoginDomains and stops at the first
                            // whose text ends the stored address; if none matches, domainText is
                            // left as the last one tried.
                            int count = currentState.numLoginDomains + 1;
                            for (int i = 0; i < count; i++)
                            {
                                domainText = AppUtils.getProperty("domain_" + i);
                                if (session.getAddress().endsWith(domainText)) break;
                            }
                            // A domain text starting with "@" is a suffix, so only the part before
                            // the '@' goes into the user field; any other domain text means the
                            // full address is typed, so the whole address is shown and the prompt
                            // asks for it.
                            if (domainText.startsWith("@")) user.setTextAndFlag(session.getAddress().substring(0, session.getAddress().indexOf('@')), AppUtils.trueFlag);
                            else
                            {
                                user.setTextAndFlag(session.getAddress(), AppUtils.trueFlag);
                                prompt.setText(AppUtils.getProperty("enter_full_address.text"));
                            }
                            domain.setTextAndFlag(domainText, AppUtils.trueFlag);
                            // A non-empty stored password implies it was saved: the field is
                            // filled, Save is checked, auto-login follows the stored flag and the
                            // view scrolls down to the Login button.
                            String pin = session.password;
                            if (pin.length() > 0)
                            {
                                password.setTextAndFlag(pin, AppUtils.trueFlag);
                                savePassword.setChecked(AppUtils.trueFlag);
                                autoLogin.setChecked(session.autoLogin);
                                menu.scrollToEnd();
                            }
                            // Prefilled sessions restart at status 2, the value that event 2 sets
                            // for status_online.
                            session.setStatus((byte) 2);
                        }
                        else session = new ContactList("", "");
                        // A checked Save box, when pressed, runs event 5 with true, which unchecks
                        // both boxes; an unchecked one opens warning -13, which checks it.
                        savePassword.setAction(savePassword.checked ? new Event((byte) 5, new Object[] { AppUtils.trueFlag, savePassword, autoLogin }) : new Event((byte) -13, new Object[] { savePassword, autoLogin }));
                        // A checked auto-login box runs event 5 with false, unchecking only
                        // itself; an unchecked one opens warning -14, which checks it together
                        // with Save.
                        autoLogin.setAction(autoLogin.checked ? new Event((byte) 5, new Object[] { AppUtils.falseFlag, savePassword, autoLogin }) : new Event((byte) -14, new Object[] { savePassword, autoLogin }));
                    }
                    break;
                    // Validates the login form and either shows an error, logs straight in, or
                    // first shows the terms of use. The menu is invisible, so it is not kept in
                    // the back history.
                    case -4:
                    {
                        menu.visible = false;
                        MultiTapField userField = (MultiTapField) evt.args[0];
                        String username = userField.getText().toString();
                        String address = ((Widget) evt.args[1]).getText().toString();
                        String password = ((MultiTapField) evt.args[2]).getText().toString();
                        boolean savePassword = ((CheckBox) evt.args[3]).checked;
                        String statusText = ((Widget) evt.args[4]).getText().toString();
                        boolean autoLogin = ((CheckBox) evt.args[5]).checked;
                        // Both user name and password are required; the error dialog's Confirm is
                        // backAction, which returns to the login form.
                        if (username.length() == 0 || password.length() == 0)
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("missing_login_details.error"), backAction });
                            GameCanvas.addCallback(eve);
                        }
                        else
                        {
                            // When the chosen domain is a suffix starting with "@" it is appended
                            // to the typed name to form the full address; other domain choices
                            // leave the typed text as the whole address.
                            if (address.startsWith("@")) username += address;
                            Event loginEvent = new Event((byte) 2, new Object[] { username, password, savePassword ? AppUtils.trueFlag : AppUtils.falseFlag, statusText, autoLogin ? AppUtils.trueFlag : AppUtils.falseFlag });
                            // Terms are shown only when the address differs from the stored one,
                            // so a returning user logs in at once while a new address must accept
                            // first; Accept carries the same event 2.
                            if (session.getAddress().equals(username)) GameCanvas.addCallback(loginEvent);
                            else
                            {
                                Widget item = new Widget();
                                item.setPaddingTop(currentState.screenWidth / 6);
                                item.setText(AppUtils.getProperty("tou.title"));
                                item.setTextAlignment((byte) 48);
                                item.normalColor = currentState.titleTextColor;
                                item.setNormalSkin(currentState.normalSkin);
                                item.setPaddingBottom(currentState.screenWidth / 6);
                                menu.addLeftItem(item);
                                menu.addLeftItem(currentState.mainPanel);
                                item = new Widget();
                                item.setText(AppUtils.getProperty("tou.text"));
                                item.setTextAlignment((byte) 32);
                                menu.addItem(item);
                                menu.addCommand(AppUtils.getProperty("sk.reject"), backAction, AppUtils.falseFlag);
                                menu.addCommand(AppUtils.getProperty("sk.accept"), loginEvent, AppUtils.trueFlag);
                            }
                        }
                    }
                    break;
                    // Contact list, the main screen. It clears the back history, keeps the
                    // previously focused contact across the rebuild, and is re-entered with the
                    // filter field as args[0] while the user types a filter.
                    case -5:
                    {
                        clearHistory();
                        Entity selected = null;
                        // focusIndex is above 0 only when the replaced screen was also a contact
                        // list, so the entity behind the previously focused row is taken from
                        // args[0] of that row's action.
                        if (focusIndex > 0 && !session.contacts.isEmpty()) selected = (Entity) oldMenu.getItem(focusIndex).getAction().args[0];
                        menu.addLeftItem(session.createHeader());
                        String statusMessage;
                        // The own status message row appears only when the theme supports status
                        // text and the message is non-empty.
                        if (currentState.supportStatusText && (statusMessage = session.getStatusMessage()) != null && statusMessage.length() > 0)
                        {
                            ButtonItem icon = session.getStatusIcon();
                            Widget item = new Widget(icon.width);
                            item.setNormalSkin(currentState.titleBg);
                            item.addLeadingItem(new ButtonItem(icon.frameWidth, icon.width));
                            item.setPaddingBottom(currentState.screenWidth / 6);
                            item.setText(statusMessage);
                            menu.addLeftItem(item);
                        }
                        menu.addLeftItem(currentState.mainPanel);
                        // Summary row for open conversations; it becomes selectable and opens -10
                        // only when there is at least one conversation or pending invite.
                        Widget item = new Widget();
                        item.flags = 0;
                        item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
                        item.fillWidth = AppUtils.trueFlag;
                        item.selected = AppUtils.falseFlag;
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        int count;
                        String summary;
                        Vector offlineInvites = session.pendingInvites;
                        // Count of conversations plus pending invites; for example 2 histories and
                        // 1 invite give 3, which picks the several_conversations text with "3"
                        // filled in.
                        if ((count = session.chatHistories.size() + (offlineInvites != null ? offlineInvites.size() : 0)) > 0)
                        {
                            StringBuffer conLog = new StringBuffer();
                            if (count == 1) conLog.append(AppUtils.getProperty("one_conversation.text"));
                            else conLog.append(AppUtils.format("several_conversations.text", new String[] { String.valueOf(count) }));
                            int unreadTotal = 0;
                            // While summing unread counters this also refreshes each matching
                            // contact row: updateContact(c) when messages are unread,
                            // updateContact(c, false) otherwise.
                            for (Enumeration chatHistoryKeys = session.chatHistories.elements(); chatHistoryKeys.hasMoreElements();)
                            {
                                ChatHistory history = (ChatHistory) chatHistoryKeys.nextElement();
                                int unreadCount = history.counter;
                                Contact c = (Contact) session.contacts.get(history.name);
                                if (c != null)
                                {
                                    if (unreadCount > 0) session.updateContact(c);
                                    else session.updateContact(c, AppUtils.falseFlag);
                                }
                                unreadTotal += unreadCount;
                            }
                            // Exactly one unread message uses property "84"; every other total,
                            // including 0, is formatted into property "85".
                            if (unreadTotal == 1) conLog.append(AppUtils.getProperty("84"));
                            else conLog.append(AppUtils.format("85", new String[] { String.valueOf(unreadTotal) }));
                            summary = conLog.toString();
                            item.selected = AppUtils.trueFlag;
                            item.setAction(new Event((byte) -10));
                        }
                        else summary = AppUtils.getProperty("no_open_conversation.text");
                        item.setText(summary);
                        item.setTextAlignment((byte) 51);
                        item.setTextStyle(((AppConfig) currentState).textStyle);
                        menu.addItem(item);
                        // The Menu soft key opens option menu -6 with no contact and true, meaning
                        // it was opened from the contact list.
                        Event contactEvent = new Event((byte) -6, new Object[] { null, AppUtils.trueFlag });
                        menu.addCommand(AppUtils.getProperty("sk.menu"), contactEvent, AppUtils.trueFlag);
                        // With no contacts a single "83" row is added and the case ends here, so
                        // no filter field is attached and no focus is restored.
                        if (session.contacts.size() == 0)
                        {
                            item = new Widget();
                            item.setText(AppUtils.getProperty("83"));
                            item.setTextAlignment((byte) 32);
                            menu.addItem(item);
                            break;
                        }
                        MultiTapField filterField = null;
                        String filter = null;
                        // A rebuild started by the filter field passes that field in; its text
                        // becomes a case-sensitive prefix that nicknames must start with.
                        if (evt.size() > 0)
                        {
                            filterField = (MultiTapField) evt.args[0];
                            filter = filterField.getText().toString();
                        }
                        // With groups shown, each group gets a header row whose event 7 toggles
                        // its expanded state; expanded groups list their members through
                        // buildFilteredContacts, and an expanded group with no matching member
                        // shows "83".
                        if (session.showContactGroups)
                        {
                            for (Enumeration groups = session.groups.elements(); groups.hasMoreElements();)
                            {
                                Item group = (Item) groups.nextElement();
                                ButtonItem gIcon = group.enabled ? currentState.minusIcon : currentState.plusIcon;
                                item = new Widget(gIcon.width + currentState.screenWidth / 2);
                                item.flags = 0;
                                item.focusedSkin = currentState.contactFocusedBg;
                                item.addLeadingItem(gIcon);
                                item.setText(group.displayName);
                                item.selected = AppUtils.trueFlag;
                                item.setAction(new Event((byte) 7, group));
                                menu.addItem(item);
                                if (group.enabled && buildFilteredContacts(menu, group.name, filter) == 0)
                                {
                                    item = new Widget();
                                    item.setText(AppUtils.getProperty("83"));
                                    menu.addItem(item);
                                }
                            }
                        }
                        else buildContactList(menu, filter);
                        // Looks for the previously focused entity among the rebuilt rows, skipping
                        // the first two, whose actions carry no contact.
                        int i = 0;
                        for (Enumeration widgets = menu.getItems().elements(); widgets.hasMoreElements(); i++)
                        {
                            item = (Widget) widgets.nextElement();
                            Event itemEvent;
                            Entity e;
                            if (i > 1 && (itemEvent = item.getAction()) != null && (e = (Entity) itemEvent.args[0]) != null && e.equals(selected))
                            {
                                focusIndex = i;
                                break;
                            }
                        }
                        // If the loop ran to the end without a match, i equals the item count and
                        // focus is dropped; after a break, i is the matching row.
                        if (i == menu.getItems().size()) focusIndex = -1;
                        // A new empty filter field is built on first display. It rebuilds this
                        // screen (event -5 with itself) whenever its text changes and runs event
                        // 31 when cleared, so the list narrows as the user types.
                        if (filterField == null)
                        {
                            filterField = new MultiTapField("", -1, currentState.leftToRight);
                            filterField.background = ((AppConfig) currentState).fieldFocusBg;
                            filterField.setPaddingBottom(currentState.screenWidth / 2);
                            filterField.alwaysShowCursor = AppUtils.trueFlag;
                            if (!currentState.leftToRight) filterField.selectMode(1);
                            filterField.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, filterField), AppUtils.falseFlag);
                            filterField.clearListener = new Event((byte) 31, filterField);
                            filterField.updateListener = new Event((byte) -5, filterField);
                            filterField.showMarker = AppUtils.trueFlag;
                        }
                        else menu.footerItem = filterField;
                        // The filter field is always attached as subMenu; only while a filter is
                        // active is it also the footer, which is what event 7 and event 102 check
                        // to rebuild with the filter kept.
                        menu.subMenu = filterField;
                    }
                    break;
                    // Main option menu, opened from the contact list, a conversation row or an
                    // invite row. It is invisible, so closing it with backAction returns to the
                    // screen beneath.
                    case -6:
                    {
                        menu.visible = false;
                        menu.maximize();
                        menu.addItem(currentState.separator);
                        menu.titleBar = ((AppConfig) currentState).menuTitleBg;
                        Contact contact = (Contact) evt.args[0];
                        boolean mainList = ((Boolean) evt.args[1]).booleanValue();
                        boolean hasConversations = !session.chatHistories.isEmpty() || (session.pendingInvites != null && !session.pendingInvites.isEmpty());
                        String[] labels = new String[] { AppUtils.getProperty("sk.refresh_list"), AppUtils.getProperty("sk.send_msg_to"), AppUtils.getProperty("sk.add_contact"), AppUtils.getProperty("sk.contact_options"), AppUtils.getProperty("sk.my_status"), AppUtils.getProperty("sk.end_conversation"), AppUtils.getProperty("sk.end_all_conversations"), AppUtils.getProperty("sk.contact_options"), AppUtils.getProperty("sk.settings"), AppUtils.getProperty("sk.about"), AppUtils.getProperty("sk.help"), AppUtils.getProperty("sk.hide"), AppUtils.getProperty("sk.logout") };
                        // mainList is true when opened from the contact list and false from the
                        // conversation list. Refresh, send, add, options and status need it true;
                        // ending a conversation and the second contact-options row need it false
                        // and a contact. While conversations are open, logout asks first: event 11
                        // with true then queues logout 23 with false.
                        Event[] itemEvents = new Event[] { mainList ? new Event((byte) 37) : null, mainList ? new Event((byte) -20) : null, mainList ? new Event((byte) -17) : null, mainList && contact != null ? new Event((byte) -7, contact) : null, mainList ? new Event((byte) -8) : null, !mainList && contact != null ? new Event((byte) 12, contact.getAddress()) : null, hasConversations ? new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("sk.end_all_conversations"), AppUtils.getProperty("123"), new Event((byte) 11), backAction }) : null, !mainList && contact != null ? new Event((byte) -28, contact) : null, new Event((byte) -11), new Event((byte) -21), new Event((byte) -22), new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("hide.title"), AppUtils.getProperty("142"), new Event((byte) 25), backAction, AppUtils.getProperty("sk.confirm"), AppUtils.getProperty("sk.cancel") }), hasConversations ? new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("sk.end_all_conversations"), AppUtils.getProperty("127"), new Event((byte) 11, AppUtils.trueFlag), backAction }) : new Event((byte) 23, AppUtils.falseFlag) };
                        // labels and itemEvents are parallel arrays: row i shows labels[i] and
                        // runs itemEvents[i]. Null events mark options not available in this
                        // context and their rows are skipped, so both arrays must keep the same
                        // order and length.
                        for (int i = 0; i < itemEvents.length; i++)
                            if (itemEvents[i] != null)
                            {
                                Widget item = new Widget();
                                item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
                                item.focusedColor = currentState.selectionColor;
                                item.setText(labels[i]);
                                item.flags = GameCanvas.settings.leftToRight ? (byte) 2 : (byte) 1;
                                item.setTextAlignment(GameCanvas.settings.leftToRight ? (byte) 4 : (byte) 8);
                                item.selected = AppUtils.trueFlag;
                                item.setAction(itemEvents[i]);
                                item.attachNeighbor(AppUtils.getProperty("sk.choice"), itemEvents[i], AppUtils.trueFlag);
                                menu.addItem(item);
                            }
                        menu.addCommand(AppUtils.getProperty("sk.close"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // Options for a saved contact opened from the contact list. The choices depend
                    // on isPinned: a pinned contact gets unblock (event 20) instead of block
                    // (event 19) and block-and-delete.
                    case -7:
                    {
                        menu.visible = false;
                        menu.maximize();
                        menu.addItem(currentState.separator);
                        menu.titleBar = ((AppConfig) currentState).menuTitleBg;
                        Contact contact = (Contact) evt.args[0];
                        String[] labels;
                        Event[] itemEvents;
                        // Deletion always asks first; confirming sends event 21 with false, which
                        // removes the contact without blocking it.
                        Event deleteEvent = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("delete_contact.title"), AppUtils.format("delete_contact.text", new String[] { contact.getNickname() }), new Event((byte) 21, new Object[] { contact, AppUtils.falseFlag }), backAction });
                        if (!contact.isPinned())
                        {
                            // Block is confirmed through dialog -101 and then runs event 19;
                            // block-and-delete confirms into event 21 with true.
                            Event blockEvent = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("block_contact.title"), AppUtils.format("block_contact.message_text", new String[] { contact.getNickname() }), new Event((byte) 19, contact.getAddress()), backAction });
                            Event blockAndDeleteEvent = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("block_and_delete.title"), AppUtils.format("block_and_delete.text", new String[] { contact.getNickname() }), new Event((byte) 21, new Object[] { contact, AppUtils.trueFlag }), backAction });
                            labels = new String[] { AppUtils.getProperty("sk.contact_info"), AppUtils.getProperty("sk.block_contact"), AppUtils.getProperty("sk.delete_contact"), AppUtils.getProperty("block_and_delete.title") };
                            itemEvents = new Event[] { new Event((byte) -12, contact), blockEvent, deleteEvent, blockAndDeleteEvent };
                        }
                        else
                        {
                            labels = new String[] { AppUtils.getProperty("sk.contact_info"), AppUtils.getProperty("sk.unblock_contact"), AppUtils.getProperty("sk.delete_contact") };
                            itemEvents = new Event[] { new Event((byte) -12, contact), new Event((byte) 20, contact.getAddress()), deleteEvent };
                        }
                        // labels and itemEvents are parallel here too; every entry is non-null, so
                        // every option is shown.
                        for (int i = 0; i < labels.length; i++)
                        {
                            Widget item = new Widget();
                            item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
                            item.focusedColor = currentState.selectionColor;
                            item.setText(labels[i]);
                            item.flags = GameCanvas.settings.leftToRight ? (byte) 2 : (byte) 1;
                            item.setTextAlignment(GameCanvas.settings.leftToRight ? (byte) 4 : (byte) 8);
                            item.selected = AppUtils.trueFlag;
                            item.setAction(itemEvents[i]);
                            item.attachNeighbor(AppUtils.getProperty("sk.choice"), itemEvents[i], AppUtils.trueFlag);
                            menu.addItem(item);
                        }
                        // Closes with returnAction so the contact list is rebuilt rather than
                        // restored.
                        menu.addCommand(AppUtils.getProperty("sk.close"), returnAction, AppUtils.falseFlag);
                    }
                    break;
                    // Status picker. The four rows set session status 2, 3, 4 and 8 through event
                    // 13, which also sends the profile and rebuilds the contact list.
                    case -8:
                    {
                        menu.visible = false;
                        menu.maximize();
                        menu.addItem(currentState.separator);
                        menu.titleBar = ((AppConfig) currentState).menuTitleBg;
                        String[] labels = new String[] { AppUtils.getProperty("sk.online_status"), AppUtils.getProperty("sk.busy_status"), AppUtils.getProperty("sk.away_status"), AppUtils.getProperty("sk.apper_offline_status") };
                        // Order of itemEvents, labels and icons must match: online, busy, away,
                        // appear offline.
                        Event[] itemEvents = new Event[] { new Event((byte) 13, new Byte((byte) 2)), new Event((byte) 13, new Byte((byte) 3)), new Event((byte) 13, new Byte((byte) 4)), new Event((byte) 13, new Byte((byte) 8)) };
                        ButtonItem[] icons = new ButtonItem[] { currentState.onlineIcon, currentState.busyIcon, currentState.awayIcon, currentState.offlineIcon };
                        int minWidth = currentState.onlineIcon.width + currentState.screenWidth / 6;
                        for (int i = 0; i < labels.length; i++)
                        {
                            Event itemEvent = itemEvents[i];
                            Widget item = new Widget(minWidth);
                            item.addLeadingItem(icons[i]);
                            item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
                            item.setText(labels[i]);
                            item.flags = GameCanvas.settings.leftToRight ? (byte) 2 : (byte) 1;
                            item.setTextAlignment((byte) 3);
                            item.selected = AppUtils.trueFlag;
                            item.setAction(itemEvent);
                            item.attachNeighbor(AppUtils.getProperty("sk.choice"), itemEvent, AppUtils.trueFlag);
                            menu.addItem(item);
                        }
                        menu.addCommand(AppUtils.getProperty("sk.close"), returnAction, AppUtils.falseFlag);
                    }
                    break;
                    // Chat screen for one contact. It clears the back history, opens or creates
                    // the conversation, marks it read, lists the log and attaches the message
                    // field.
                    case -9:
                    {
                        clearHistory();
                        Contact contact = (Contact) evt.args[0];
                        // Conversations are keyed by contact address. A new one is registered with
                        // the session; if addChatHistory refuses it, an error dialog is requested
                        // and the method returns before any menu is pushed.
                        ChatHistory history = (ChatHistory) session.chatHistories.get(contact.getAddress());
                        if (history == null)
                        {
                            history = new ChatHistory(contact.getAddress());
                            if (!session.addChatHistory(history))
                            {
                                Event eve = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("129"), backAction });
                                GameCanvas.addCallback(eve);
                                return;
                            }
                            // The contact row is updated with true for a newly opened
                            // conversation; for an existing one with false, and its unread counter
                            // is reset to 0 since the log is now being shown.
                            if (session.contacts.containsKey(contact.getAddress())) session.updateContact(contact, AppUtils.trueFlag);
                        }
                        else
                        {
                            if (session.contacts.containsKey(contact.getAddress())) session.updateContact(contact, AppUtils.falseFlag);
                            history.counter = 0;
                        }
                        ButtonItem statusIcon = contact.getStatusIcon();
                        Widget item = new Widget(statusIcon.width + currentState.screenWidth / 2);
                        item.normalColor = currentState.titleTextColor;
                        item.setText(contact.getNickname());
                        item.setTextAlignment((byte) 35);
                        item.setNormalSkin(currentState.normalSkin);
                        item.addLeadingItem(statusIcon);
                        item.setPaddingBottom(currentState.screenWidth / 4);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        // Remembered so that event 102 can rebuild this chat after a pop-up on top
                        // of it is closed.
                        session.currentAddress = history.name;
                        // The log holds sender and text entries in turn.
                        for (Enumeration chatLog = history.log.elements(); chatLog.hasMoreElements();)
                        {
                            // Entries whose sender starts with property "92" are the ones case 9
                            // adds for sent text. Left-to-right layout swaps which arrow each side gets.
                            String sender = (String) chatLog.nextElement();
                            String text = (String) chatLog.nextElement();
                            item = new Widget();
                            if (!currentState.leftToRight)
                            {
                                if (sender.startsWith(AppUtils.getProperty("92")))
                                {
                                    item.addLeadingItem(currentState.rightArrow);
                                    item.normalColor = currentState.outgoingTextColor;
                                }
                                else
                                {
                                    item.addLeadingItem(currentState.leftArrow);
                                    item.normalColor = currentState.incomingTextColor;
                                }
                            }
                            else if (sender.startsWith(AppUtils.getProperty("92")))
                            {
                                item.addLeadingItem(currentState.leftArrow);
                                item.normalColor = currentState.outgoingTextColor;
                            }
                            else
                            {
                                item.addLeadingItem(currentState.rightArrow);
                                item.normalColor = currentState.incomingTextColor;
                            }
                            item.setRichText(new EmojiText(text));
                            item.setTextAlignment((byte) 35);
                            // An empty sender marks a note added locally, as case 9 does for
                            // blocked addresses; it takes the incoming colour and the text style.
                            if (sender.equals(""))
                            {
                                item.normalColor = currentState.incomingTextColor;
                                item.setTextStyle(((AppConfig) currentState).textStyle);
                            }
                            menu.addItem(item);
                            if (sender.startsWith(AppUtils.getProperty("92"))) item.normalColor = currentState.outgoingTextColor;
                        }
                        // When the screen is rebuilt (after a send or a Back), args[1] is the
                        // existing field and is reused so typed text and mode survive; otherwise a
                        // new field is made whose overflow opens the full-screen editor -100.
                        MultiTapField posted;
                        if (evt.size() > 1)
                        {
                            posted = (MultiTapField) evt.args[1];
                            posted.setActive(true);
                            posted.setActive(false);
                        }
                        else
                        {
                            posted = new MultiTapField(null, currentState.maxCharsPerMsg, GameCanvas.settings.leftToRight);
                            posted.background = ((AppConfig) currentState).fieldBg;
                            posted.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                            posted.selected = AppUtils.trueFlag;
                            posted.overflowListener = new Event((byte) -100, posted);
                        }
                        // Sending goes through event 9 with the field, history and contact; the
                        // field's own action and the Send sub-item share this one event.
                        Event sendEvent = new Event((byte) 9, new Object[] { posted, history, contact });
                        posted.setAction(sendEvent);
                        posted.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, posted), AppUtils.falseFlag);
                        menu.footerItem = posted;
                        Widget sk = menu.addCommand(AppUtils.getProperty("sk.menu"), null, AppUtils.trueFlag);
                        sk.addSubItem(AppUtils.getProperty("sk.send"), sendEvent);
                        // The language switch opens -29 for this field, which lists its input
                        // modes.
                        sk.addSubItem(AppUtils.getProperty("switch.lang"), new Event((byte) -29, posted));
                        sk.addSubItem(AppUtils.getProperty("sk.end_conversation"), new Event((byte) 12, contact.getAddress()));
                        Event endall = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("sk.end_all_conversations"), AppUtils.getProperty("end_all_conversations.text"), new Event((byte) 11), backAction });
                        sk.addSubItem(AppUtils.getProperty("sk.end_all_conversations"), endall);
                        sk.addSubItem(AppUtils.getProperty("sk.insert_emoticon"), new Event((byte) -25, posted));
                        sk.addSubItem(AppUtils.getProperty("sk.contact_options"), new Event((byte) -28, contact));
                        sk.addSubItem(AppUtils.getProperty("sk.settings"), new Event((byte) -11));
                        sk.addSubItem(AppUtils.getProperty("sk.return"), returnAction);
                        // Scrolls to the newest message at the bottom.
                        menu.scrollToEnd();
                    }
                    break;
                    // Conversation list: one row per open conversation plus one per pending
                    // invite. It clears the back history; when both counts are zero the menu is
                    // pushed with no rows.
                    case -10:
                    {
                        clearHistory();
                        Vector pendingInvites = session.pendingInvites;
                        int count = session.chatHistories.size();
                        int mCount = pendingInvites != null ? pendingInvites.size() : 0;
                        if (count + mCount > 0)
                        {
                            menu.addLeftItem(session.createHeader());
                            menu.addLeftItem(currentState.mainPanel);
                            for (Enumeration chatHistories = session.chatHistories.elements(); chatHistories.hasMoreElements();)
                            {
                                ChatHistory history = (ChatHistory) chatHistories.nextElement();
                                String username = history.name;
                                Contact contact;
                                // A conversation with an address that is not a saved contact gets
                                // a temporary Contact set to status 2 so it can be drawn and
                                // opened like a saved one.
                                if (session.contacts.get(username) == null)
                                {
                                    contact = new Contact(username, null, null);
                                    contact.setStatus((byte) 2);
                                }
                                else contact = (Contact) session.contacts.get(username);
                                Widget item = contact.createItem();
                                // The icon reflects whether the conversation has unread messages
                                // (counter above 0).
                                item.addLeadingItem(contact.getIconForState(history.counter > 0));
                                // The Menu soft key opens -6 with false, the conversation-list
                                // variant, which offers ending this conversation.
                                item.attachNeighbor(AppUtils.getProperty("sk.menu"), new Event((byte) -6, new Object[] { contact, AppUtils.falseFlag }), AppUtils.trueFlag);
                                menu.addItem(item);
                            }
                            if (pendingInvites != null)
                            {
                                for (Enumeration pending = pendingInvites.elements(); pending.hasMoreElements();)
                                {
                                    String offlineUsername = (String) pending.nextElement();
                                    Widget subItem = new Widget(currentState.addRequestIcon.width + currentState.screenWidth / 2);
                                    subItem.setText(offlineUsername);
                                    subItem.focusedSkin = currentState.contactFocusedBg;
                                    subItem.selected = AppUtils.trueFlag;
                                    subItem.addLeadingItem(currentState.addRequestIcon);
                                    // An invite row opens the accept or decline screen -16; its
                                    // menu passes no contact, so -6 shows no contact-specific
                                    // options.
                                    subItem.setAction(new Event((byte) -16, offlineUsername));
                                    subItem.attachNeighbor(AppUtils.getProperty("sk.menu"), new Event((byte) -6, new Object[] { null, AppUtils.falseFlag }), AppUtils.trueFlag);
                                    menu.addItem(subItem);
                                }
                            }
                            menu.addCommand(AppUtils.getProperty("sk.return"), returnAction, AppUtils.falseFlag);
                        }
                    }
                    break;
                    // Settings screen. The display name and auto-login controls exist only while
                    // logged in (a session id is set), and auto-login only when a password is
                    // stored.
                    case -11:
                    {
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("sk.settings"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        MultiTapField dispName = null;
                        CheckBox autoLogin = null;
                        if (ImRequests.sessionId != null)
                        {
                            item = new Widget();
                            item.setText(AppUtils.getProperty("display_name.text"));
                            menu.addItem(item);
                            dispName = new MultiTapField(session.getDisplayAddress(), currentState.maxDisplayNameChars, currentState.leftToRight);
                            dispName.background = ((AppConfig) currentState).fieldBg;
                            dispName.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                            dispName.selected = AppUtils.trueFlag;
                            dispName.setPaddingBottom(currentState.screenWidth);
                            dispName.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, dispName), AppUtils.falseFlag);
                            Widget addItem = dispName.attachNeighbor(AppUtils.getProperty("sk.menu"), null, AppUtils.trueFlag);
                            addItem.addSubItem(AppUtils.getProperty("sk.back"), backAction);
                            menu.addItem(dispName);
                            if (!session.password.equals(""))
                            {
                                boolean autoLoginOn = session.autoLogin;
                                autoLogin = new CheckBox(autoLoginOn);
                                autoLogin.setPaddingTop(currentState.screenWidth / 2);
                                autoLogin.setPaddingBottom(currentState.screenWidth / 2);
                                autoLogin.setText(AppUtils.getProperty("auto_login.text"));
                                autoLogin.setTextAlignment((byte) 32);
                                autoLogin.selected = AppUtils.trueFlag;
                                // Same toggling as on the login form, except no Save box exists
                                // here, so null is passed in its place and events 5 and -14 must
                                // allow that.
                                autoLogin.setAction(autoLoginOn ? new Event((byte) 5, new Object[] { AppUtils.falseFlag, null, autoLogin }) : new Event((byte) -14, new Object[] { null, autoLogin }));
                                menu.addItem(autoLogin);
                            }
                        }
                        CheckBox showOffline = new CheckBox(session.showOfflineContacts);
                        showOffline.setPaddingTop(currentState.screenWidth / 2);
                        showOffline.setPaddingBottom(currentState.screenWidth / 2);
                        showOffline.setText(AppUtils.getProperty("settings.show_offline_contacts.text"));
                        showOffline.setTextAlignment((byte) 32);
                        showOffline.selected = AppUtils.trueFlag;
                        menu.addItem(showOffline);
                        CheckBox showGroups = new CheckBox(session.showContactGroups);
                        showGroups.setPaddingTop(currentState.screenWidth / 2);
                        showGroups.setPaddingBottom(currentState.screenWidth / 2);
                        showGroups.setText(AppUtils.getProperty("settings.show_contacts_groups.text"));
                        showGroups.setTextAlignment((byte) 32);
                        showGroups.selected = AppUtils.trueFlag;
                        menu.addItem(showGroups);
                        item = new Widget();
                        item.setPaddingTop(currentState.screenWidth);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("sounds.title"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        menu.addItem(item);
                        menu.addItem(currentState.mainPanel);
                        CheckBox sounds = new CheckBox(session.soundsEnabled);
                        sounds.setPaddingTop(currentState.screenWidth / 2);
                        sounds.setPaddingBottom(currentState.screenWidth / 2);
                        sounds.setText(AppUtils.getProperty("settings.enable_sounds.text"));
                        sounds.setTextAlignment((byte) 32);
                        sounds.selected = AppUtils.trueFlag;
                        menu.addItem(sounds);
                        // One save event carries every control; dispName and autoLogin may be null
                        // when they were not built, and event 16 skips them in that case.
                        Event ev = new Event((byte) 16, new Object[] { dispName, autoLogin, sounds, showOffline, showGroups });
                        // Save is also offered from the display-name field's own menu, next to its
                        // Back sub-item.
                        if (dispName != null) dispName.getNeighbor(AppUtils.trueFlag).addSubItem(AppUtils.getProperty("sk.save"), ev);
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                        menu.addCommand(AppUtils.getProperty("sk.save"), ev, AppUtils.trueFlag);
                    }
                    break;
                    // Read-only contact details: nickname, status with its icon and the display
                    // address; Confirm goes back.
                    case -12:
                    {
                        Contact contact = (Contact) evt.args[0];
                        Widget titleItem = new Widget();
                        titleItem.setPaddingTop(currentState.screenWidth / 6);
                        titleItem.setText(AppUtils.getProperty("contact_info.title"));
                        titleItem.setTextAlignment((byte) 8);
                        titleItem.normalColor = currentState.titleTextColor;
                        titleItem.setNormalSkin(currentState.normalSkin);
                        titleItem.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(titleItem);
                        menu.addLeftItem(currentState.mainPanel);
                        titleItem = new Widget();
                        titleItem.setText(AppUtils.getProperty("display_name.text"));
                        titleItem.setPaddingTop(currentState.screenWidth / 3);
                        menu.addItem(titleItem);
                        titleItem = new Widget();
                        titleItem.setText(contact.getNickname());
                        titleItem.setTextAlignment((byte) 35);
                        titleItem.setTextStyle(((AppConfig) currentState).textStyle);
                        titleItem.setPaddingBottom(currentState.screenWidth);
                        menu.addItem(titleItem);
                        titleItem = new Widget();
                        titleItem.setText(AppUtils.getProperty("status.text"));
                        titleItem.setPaddingBottom(currentState.screenWidth / 3);
                        menu.addItem(titleItem);
                        titleItem = new Widget();
                        titleItem.addLeadingItem(contact.getStatusIcon());
                        titleItem.setText(contact.getStatusText());
                        titleItem.setTextAlignment((byte) 35);
                        titleItem.setPaddingBottom(currentState.screenWidth);
                        menu.addItem(titleItem);
                        titleItem = new Widget();
                        titleItem.setText(AppUtils.getProperty("email_address.text"));
                        titleItem.setPaddingBottom(currentState.screenWidth / 3);
                        menu.addItem(titleItem);
                        titleItem = new Widget();
                        titleItem.setText(contact.getDisplayAddress());
                        titleItem.setTextAlignment((byte) 35);
                        titleItem.setPaddingBottom(currentState.screenWidth);
                        titleItem.setTextStyle(((AppConfig) currentState).textStyle);
                        menu.addItem(titleItem);
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), backAction, AppUtils.trueFlag);
                    }
                    break;
                    // Warning shown when Save password is switched on. The box is checked here,
                    // before the user reads the warning, and rewired so pressing it again runs
                    // event 5 with true.
                    case -13:
                    {
                        menu.visible = false;
                        menu.titleBar = currentState.themeBg;
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("security_warning.title"));
                        item.setTextAlignment((byte) 48);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        item = new Widget();
                        item.setText(AppUtils.getProperty("security_warning.save_password.text"));
                        item.setTextAlignment((byte) 48);
                        menu.addItem(item);
                        CheckBox savePassword = (CheckBox) evt.args[0];
                        CheckBox autoLogin = (CheckBox) evt.args[1];
                        savePassword.setChecked(AppUtils.trueFlag);
                        savePassword.setAction(new Event((byte) 5, new Object[] { AppUtils.trueFlag, savePassword, autoLogin }));
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), backAction, AppUtils.trueFlag);
                    }
                    break;
                    // Warning shown when auto-login is switched on. Auto-login needs a saved
                    // password, so Save is checked too when there is one; from the settings screen
                    // it is null and only auto-login changes.
                    case -14:
                    {
                        menu.visible = false;
                        menu.titleBar = currentState.themeBg;
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("security_warning.title"));
                        item.setTextAlignment((byte) 48);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        item = new Widget();
                        item.setText(AppUtils.getProperty("security_warning.auto_login.text"));
                        item.setTextAlignment((byte) 48);
                        menu.addItem(item);
                        CheckBox savePassword = (CheckBox) evt.args[0];
                        CheckBox autoLogin = (CheckBox) evt.args[1];
                        if (savePassword != null)
                        {
                            savePassword.setChecked(AppUtils.trueFlag);
                            savePassword.setAction(new Event((byte) 5, new Object[] { AppUtils.trueFlag, savePassword, autoLogin }));
                        }
                        autoLogin.setAction(new Event((byte) 5, new Object[] { AppUtils.falseFlag, savePassword, autoLogin }));
                        autoLogin.setChecked(AppUtils.trueFlag);
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), backAction, AppUtils.trueFlag);
                    }
                    break;
                    // Incoming invite notice. If the full-screen text editor (-100) is on top, the
                    // canvas is made current again so the notice can be seen.
                    case -15:
                    {
                        if (GameCanvas.bottomScreen().anchor == -100)
                            Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
                        menu.visible = false;
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("86"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        Widget bottomWidget = new Widget();
                        bottomWidget.setNormalSkin(currentState.messageBg);
                        bottomWidget.fixedWidth = currentState.messageBg.getWidth();
                        bottomWidget.centerVertically();
                        menu.addItem(bottomWidget);
                        String sid = (String) evt.args[0];
                        item = new Widget();
                        item.setText(AppUtils.format("87", new String[] { sid }));
                        item.setTextAlignment((byte) 32);
                        menu.addItem(item);
                        // The sender id is recorded as pending at once, so it appears in the
                        // conversation list and summary even if this notice is dismissed.
                        if (session.pendingInvites == null) session.pendingInvites = new Vector();
                        session.pendingInvites.addElement(sid);
                        menu.addCommand(AppUtils.getProperty("sk.dismiss"), backAction, AppUtils.falseFlag);
                        menu.addCommand(AppUtils.getProperty("sk.open"), new Event((byte) -16, sid), AppUtils.trueFlag);
                    }
                    break;
                    // Answer screen for an invite: a two-option selector, cycled by event 4
                    // between "89_0" and "89_1", and Confirm sends event 30 with the choice and
                    // the id.
                    case -16:
                    {
                        menu.visible = false;
                        Widget item = new Widget();
                        item.setText(AppUtils.getProperty("86"));
                        item.setTextAlignment((byte) 10);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        String sid = (String) evt.args[0];
                        item = new Widget();
                        item.setText(AppUtils.format("87", new String[] { sid }));
                        item.setTextAlignment((byte) 32);
                        menu.addItem(item);
                        Widget choice = new Widget();
                        choice.setPaddingTop(currentState.screenWidth / 2);
                        choice.setNormalSkin(currentState.selectorBg);
                        choice.focusedSkin = currentState.selectorFocusedBg;
                        choice.setTextAndFlag(AppUtils.getProperty("89_0"), AppUtils.trueFlag);
                        choice.setTextAlignment((byte) 10);
                        choice.selected = AppUtils.trueFlag;
                        choice.setPaddingTop(currentState.arrowPlaceHolder);
                        menu.addItem(choice);
                        choice.rightAction = new Event((byte) 4, new Object[] { AppUtils.trueFlag, choice });
                        choice.leftAction = new Event((byte) 4, new Object[] { AppUtils.falseFlag, choice });
                        Event ev = new Event((byte) 30, new Object[] { choice, sid });
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), ev, AppUtils.trueFlag);
                        menu.addCommand(AppUtils.getProperty("sk.cancel"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // Add-contact form: address field plus domain selector, cycled by event 38,
                    // which also switches the prompt between the short and full-address texts;
                    // Confirm sends event 17.
                    case -17:
                    {
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("add_contact.title"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        Widget prompt = new Widget();
                        prompt.setPaddingTop(currentState.screenWidth / 6);
                        prompt.setText(AppUtils.getProperty("enter_contact_address.text"));
                        prompt.setTextAlignment((byte) 35);
                        prompt.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addItem(prompt);
                        MultiTapField contact = new MultiTapField(null, currentState.maxUsernameChars, AppUtils.trueFlag);
                        contact.background = ((AppConfig) currentState).fieldBg;
                        contact.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                        contact.setPaddingBottom(currentState.screenWidth);
                        contact.selected = AppUtils.trueFlag;
                        contact.allowedModes = new int[] { 1, 2 };
                        contact.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, contact), AppUtils.falseFlag);
                        if (!GameCanvas.settings.leftToRight) contact.selectMode(1);
                        menu.addItem(contact);
                        item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setNormalSkin(currentState.selectorBg);
                        item.focusedSkin = currentState.selectorFocusedBg;
                        item.setTextAndFlag(AppUtils.getProperty("domain_0"), AppUtils.trueFlag);
                        item.setTextAlignment((byte) 10);
                        item.selected = AppUtils.trueFlag;
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        item.setPaddingTop(currentState.arrowPlaceHolder);
                        menu.addItem(item);
                        item.rightAction = new Event((byte) 38, new Object[] { AppUtils.trueFlag, item, prompt });
                        item.leftAction = new Event((byte) 38, new Object[] { AppUtils.falseFlag, item, prompt });
                        Event ev = new Event((byte) 17, new Object[] { contact, item });
                        Widget sk = menu.addCommand(AppUtils.getProperty("sk.menu"), null, AppUtils.trueFlag);
                        sk.addSubItem(AppUtils.getProperty("sk.confirm"), ev);
                        sk.addSubItem(AppUtils.getProperty("sk.back"), backAction);
                    }
                    break;
                    // Send-to form, built like the add-contact form; Confirm sends event 15 to
                    // open a chat with the entered address.
                    case -19:
                    {
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("send_msg_to.title"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        Widget prompt = new Widget();
                        prompt.setPaddingTop(currentState.screenWidth);
                        prompt.setText(AppUtils.getProperty("enter_contact_address.text"));
                        prompt.setTextAlignment((byte) 35);
                        prompt.setPaddingBottom(currentState.screenWidth / 2);
                        menu.addItem(prompt);
                        MultiTapField contact = new MultiTapField(null, currentState.maxUsernameChars, AppUtils.trueFlag);
                        contact.background = ((AppConfig) currentState).fieldBg;
                        contact.focusBackground = ((AppConfig) currentState).fieldFocusBg;
                        contact.setPaddingBottom(currentState.screenWidth);
                        contact.selected = AppUtils.trueFlag;
                        contact.allowedModes = new int[] { 1, 2 };
                        contact.attachNeighbor(AppUtils.getProperty("sk.delete"), new Event((byte) 100, contact), AppUtils.falseFlag);
                        if (!GameCanvas.settings.leftToRight) contact.selectMode(1);
                        menu.addItem(contact);
                        item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 2);
                        item.setNormalSkin(currentState.selectorBg);
                        item.focusedSkin = currentState.selectorFocusedBg;
                        item.setTextAndFlag(AppUtils.getProperty("domain_0"), AppUtils.trueFlag);
                        item.setTextAlignment((byte) 10);
                        item.setPaddingTop(currentState.arrowPlaceHolder);
                        item.selected = AppUtils.trueFlag;
                        menu.addItem(item);
                        item.rightAction = new Event((byte) 38, new Object[] { AppUtils.trueFlag, item, prompt });
                        item.leftAction = new Event((byte) 38, new Object[] { AppUtils.falseFlag, item, prompt });
                        Event ev = new Event((byte) 15, new Object[] { contact, item });
                        Widget sk = menu.addCommand(AppUtils.getProperty("sk.menu"), null, AppUtils.trueFlag);
                        sk.addSubItem(AppUtils.getProperty("sk.confirm"), ev);
                        sk.addSubItem(AppUtils.getProperty("sk.back"), backAction);
                    }
                    break;
                    // Intro screen shown before -19; being invisible it is not stored in history,
                    // so Back from the form returns past it.
                    case -20:
                    {
                        menu.visible = false;
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("send_msg_to.title"));
                        item.setTextAlignment((byte) 32);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        item = new Widget();
                        item.setText(AppUtils.getProperty("109"));
                        item.setTextAlignment((byte) 32);
                        menu.addItem(item);
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), new Event((byte) -19), AppUtils.trueFlag);
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // About screen. The version comes from the MIDlet-Version attribute, falling
                    // back to "1.0.00" when absent, and is formatted into property "105".
                    case -21:
                    {
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("about.title"));
                        item.setTextAlignment((byte) 48);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        String versionNumber = AppConfig.getAttribute("MIDlet-Version", "1.0.00");
                        String message = AppUtils.format("105", new String[] { versionNumber });
                        item = new Widget();
                        item.setText(message);
                        item.setTextAlignment((byte) 48);
                        menu.addItem(item);
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    case -22:
                    {
                        Widget item = new Widget();
                        item.setPaddingTop(currentState.screenWidth / 6);
                        item.setText(AppUtils.getProperty("help.title"));
                        item.setTextAlignment((byte) 8);
                        item.normalColor = currentState.titleTextColor;
                        item.setNormalSkin(currentState.normalSkin);
                        item.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(item);
                        menu.addLeftItem(currentState.mainPanel);
                        // Five help subjects, 0 to 4, read from help.subject.i.title and .content;
                        // each row opens -23 with its title and body.
                        for (int i = 0; i < 5; i++)
                        {
                            Widget title = new Widget(currentState.screenWidth);
                            title.setPaddingTop(currentState.screenWidth / 6);
                            title.setText(AppUtils.getProperty("help.subject." + i + ".title"));
                            title.focusedSkin = currentState.contactFocusedBg;
                            title.setAction(new Event((byte) -23, new Object[] { AppUtils.getProperty("help.subject." + i + ".title"), AppUtils.getProperty("help.subject." + i + ".content") }));
                            title.selected = AppUtils.trueFlag;
                            title.setPaddingBottom(currentState.screenWidth / 6);
                            menu.addItem(title);
                        }
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    case -23:
                    {
                        Widget title = new Widget();
                        title.setPaddingTop(currentState.screenWidth / 6);
                        title.setText((String) evt.args[0]);
                        title.setTextAlignment((byte) 8);
                        title.normalColor = currentState.titleTextColor;
                        title.setNormalSkin(currentState.normalSkin);
                        title.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(title);
                        menu.addLeftItem(currentState.mainPanel);
                        String content = (String) evt.args[1];
                        title = new Widget();
                        title.setText(content);
                        title.setTextAlignment((byte) 32);
                        menu.addItem(title);
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // New-message notice for one contact with the message text. Close runs event
                    // 29 to refresh the contact row; Open runs -9 for the chat.
                    case -24:
                    {
                        menu.visible = false;
                        Widget title = new Widget();
                        title.setText(AppUtils.getProperty("new_message.title"));
                        title.setTextAlignment((byte) 32);
                        title.setNormalSkin(currentState.normalSkin);
                        menu.addLeftItem(title);
                        Contact buddy = (Contact) evt.args[0];
                        title = buddy.createItem();
                        title.addLeadingItem(buddy.getIconForState(AppUtils.trueFlag));
                        title.setNormalSkin(currentState.normalSkin);
                        title.normalColor = currentState.titleTextColor;
                        title.setTextAlignment((byte) 35);
                        title.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(title);
                        menu.addLeftItem(currentState.mainPanel);
                        Widget messageInfo = new Widget();
                        messageInfo.addLeadingItem(currentState.leftToRight ? currentState.rightArrow : currentState.leftArrow);
                        messageInfo.setText((String) evt.args[1]);
                        messageInfo.setTextAlignment((byte) 35);
                        messageInfo.setPaddingTop(currentState.screenWidth / 2);
                        menu.addItem(messageInfo);
                        menu.addCommand(AppUtils.getProperty("sk.close"), new Event((byte) 29, buddy), AppUtils.falseFlag);
                        menu.addCommand(AppUtils.getProperty("sk.open"), new Event((byte) -9, buddy), AppUtils.trueFlag);
                    }
                    break;
                    // Emoticon picker laid out as emoticonRows by emoticonCols cells inside a
                    // RotatingPanel; the chosen code is inserted into the given field.
                    case -25:
                    {
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        Widget title = new Widget();
                        title.setPaddingTop(currentState.screenWidth / 6);
                        title.setText(AppUtils.getProperty("emoticons.title"));
                        title.setTextAlignment((byte) 8);
                        title.normalColor = currentState.titleTextColor;
                        title.setNormalSkin(currentState.normalSkin);
                        title.setPaddingBottom(currentState.screenWidth / 6);
                        menu.addLeftItem(title);
                        menu.addLeftItem(currentState.mainPanel);
                        int rows = currentState.emoticonRows;
                        int cols = currentState.emoticonCols;
                        int count = rows * cols;
                        Widget[][] emoticons = new Widget[rows][cols];
                        // Cells are filled row by row: with 4 columns, index 6 gives r = 6 / 4 = 1
                        // and c = 6 % 4 = 2.
                        for (int i = 0; i < count; i++)
                        {
                            int r = i / cols;
                            int c = i % cols;
                            Widget emo = new Widget();
                            emo.setNormalSkin(currentState.emoticonGrid[r][c]);
                            emo.selected = AppUtils.trueFlag;
                            emo.highlighted = AppUtils.trueFlag;
                            // The inserted text of cell i is setting EMOTICON_i_KEY_0; each cell's
                            // action is event 35 with true and that code.
                            String code = currentState.readString("EMOTICON_" + i + "_KEY_0", null, AppUtils.falseFlag);
                            Event insertEvent = new Event((byte) 35, new Object[] { tap, AppUtils.trueFlag, code });
                            emo.setAction(insertEvent);
                            emo.attachNeighbor(AppUtils.getProperty("sk.choice"), insertEvent, AppUtils.trueFlag);
                            emoticons[r][c] = emo;
                        }
                        Widget panel = new RotatingPanel(emoticons, currentState.emoticonsSpace);
                        panel.setPaddingTop(currentState.screenWidth << 1);
                        panel.centerVertically();
                        menu.addItem(panel);
                        menu.addCommand(AppUtils.getProperty("sk.back"), backAction, AppUtils.falseFlag);
                        // The soft key sends event 35 with false and the panel, and event 35 then
                        // takes the code from args[2] of the event the panel's getAction returns.
                        menu.addCommand(AppUtils.getProperty("sk.choice"), new Event((byte) 35, new Object[] { tap, AppUtils.falseFlag, panel }), AppUtils.trueFlag);
                    }
                    break;
                    // Contact options opened from a chat. Row 0 unblocks only a pinned saved
                    // contact, otherwise blocks; row 1 deletes a saved contact or adds an unsaved
                    // one (event 18); row 2, block-and-delete, exists only for a saved unpinned
                    // contact.
                    case -28:
                    {
                        menu.visible = false;
                        menu.maximize();
                        menu.addItem(currentState.separator);
                        menu.titleBar = ((AppConfig) currentState).menuTitleBg;
                        Contact contact = (Contact) evt.args[0];
                        boolean blocked = contact.isPinned();
                        boolean isSaved = session.contacts.containsKey(contact.getAddress());
                        // capts and evts are parallel; a null caption hides its row, so the third
                        // entries of both must be null together.
                        String[] capts = new String[] { blocked && isSaved ? AppUtils.getProperty("sk.unblock_contact") : AppUtils.getProperty("sk.block_contact"), isSaved ? AppUtils.getProperty("sk.delete_contact") : AppUtils.getProperty("sk.add_contact"), isSaved && !blocked ? AppUtils.getProperty("block_and_delete.title") : null };
                        Event[] evts = new Event[] { blocked && isSaved ? new Event((byte) 20, contact.getAddress()) : new Event((byte) 19, contact.getAddress()), isSaved ? new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("delete_contact.title"), AppUtils.format("delete_contact.text", new String[] { contact.getNickname() }), new Event((byte) 21, new Object[] { contact, AppUtils.falseFlag }), backAction }) : new Event((byte) 18, contact.getAddress()), isSaved && !blocked ? new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("block_and_delete.title"), AppUtils.format("block_and_delete.text", new String[] { contact.getNickname() }), new Event((byte) 21, new Object[] { contact, AppUtils.trueFlag }), backAction }) : null };
                        for (int i = 0; i < capts.length; i++)
                            if (capts[i] != null)
                            {
                                Widget item = new Widget();
                                item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
                                item.focusedColor = currentState.selectionColor;
                                item.setText(capts[i]);
                                item.flags = GameCanvas.settings.leftToRight ? (byte) 2 : (byte) 1;
                                item.setTextAlignment(GameCanvas.settings.leftToRight ? (byte) 4 : (byte) 8);
                                item.selected = AppUtils.trueFlag;
                                item.setAction(evts[i]);
                                item.attachNeighbor(AppUtils.getProperty("sk.choice"), evts[i], AppUtils.trueFlag);
                                menu.addItem(item);
                            }
                        menu.addCommand(AppUtils.getProperty("sk.close"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // Input mode menu for a text field; picking a row sends event 39 with the mode
                    // index to switch the field.
                    case -29:
                    {
                        menu.visible = false;
                        menu.maximize();
                        menu.addItem(currentState.separator);
                        menu.titleBar = ((AppConfig) currentState).menuTitleBg;
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        String[] capts = currentState.languages;
                        int[] allowedNew;
                        // With no allowedModes every entry of languages is offered with its own
                        // index as mode.
                        if ((allowedNew = tap.allowedModes) == null)
                        {
                            for (int i = 0, l = capts.length; i < l; i++)
                            {
                                Event langEvent = new Event((byte) 39, new Object[] { tap, new Integer(i) });
                                menu.addItem(createMenuItem(capts[i], langEvent));
                            }
                        }
                        else
                        {
                            for (int i = 0, l = allowedNew.length; i < l; i++)
                            {
                                Event langEvent = new Event((byte) 39, new Object[] { tap, new Integer(allowedNew[i]) });
                                menu.addItem(createMenuItem(capts[allowedNew[i]], langEvent));
                            }
                            // With allowedModes the listed modes come first, then the last two
                            // entries of languages; for 5 languages and modes {1, 2} the rows are
                            // modes 1, 2, 3 and 4.
                            for (int i = capts.length - 2, l = capts.length; i < l; i++)
                            {
                                Event langEvent = new Event((byte) 39, new Object[] { tap, new Integer(i) });
                                menu.addItem(createMenuItem(capts[i], langEvent));
                            }
                        }
                        menu.addCommand(AppUtils.getProperty("sk.close"), backAction, AppUtils.falseFlag);
                    }
                    break;
                    // Opens the full-screen text editor for a MultiTapField. If the editor is
                    // already on top, the last saved screen is popped and the method returns
                    // without pushing anything.
                    case -100:
                    {
                        if (GameCanvas.bottomScreen().anchor == -100)
                        {
                            screenStack.pop();
                            return;
                        }
                        menu.visible = false;
                        // args[1] true passes 65536 to TextInputScreen instead of 0; both use
                        // maxCharsPerMsg as the length limit.
                        if (evt.size() > 1 && ((Boolean) evt.args[1]).booleanValue())
                        {
                            Display.getDisplay(Midlet.instance).setCurrent(new TextInputScreen("", (MultiTapField) evt.args[0], currentState.maxCharsPerMsg, 65536));
                            break;
                        }
                        Display.getDisplay(Midlet.instance).setCurrent(new TextInputScreen("", (MultiTapField) evt.args[0], currentState.maxCharsPerMsg, 0));
                    }
                    break;
                    // Generic dialog. args[0] true uses messageBg and false errorBg, args[1] is an
                    // optional title, args[2] the text, args[3] and args[4] the events, args[5]
                    // and args[6] optional labels. As with -15, the canvas is made current again
                    // if the text editor is showing.
                    case -101:
                    {
                        if (GameCanvas.bottomScreen().anchor == -100)
                            Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
                        menu.visible = false;
                        String title = (String) evt.args[1];
                        if (title != null)
                        {
                            Widget header = new Widget();
                            header.setText(title);
                            header.setTextAlignment((byte) 48);
                            header.normalColor = currentState.titleTextColor;
                            header.setNormalSkin(currentState.normalSkin);
                            menu.addLeftItem(header);
                        }
                        menu.addLeftItem(currentState.mainPanel);
                        Widget icon = new Widget();
                        if (((Boolean) evt.args[0]).booleanValue()) icon.setNormalSkin(currentState.messageBg);
                        else icon.setNormalSkin(currentState.errorBg);
                        icon.centerVertically();
                        icon.setPaddingBottom(currentState.screenWidth);
                        menu.addItem(icon);
                        Widget text = new Widget();
                        text.setText((String) evt.args[2]);
                        text.setTextAlignment((byte) 48);
                        menu.addItem(text);
                        // Seven args give two buttons with custom labels, five or six give Yes and
                        // No, and four give a single Confirm running args[3].
                        if (evt.size() > 4)
                        {
                            if (evt.size() > 5)
                            {
                                menu.addCommand((String) evt.args[5], (Event) evt.args[3], AppUtils.falseFlag);
                                menu.addCommand((String) evt.args[6], (Event) evt.args[4], AppUtils.trueFlag);
                                break;
                            }
                            menu.addCommand(AppUtils.getProperty("sk.yes"), (Event) evt.args[3], AppUtils.falseFlag);
                            menu.addCommand(AppUtils.getProperty("sk.no"), (Event) evt.args[4], AppUtils.trueFlag);
                            break;
                        }
                        menu.addCommand(AppUtils.getProperty("sk.confirm"), (Event) evt.args[3], AppUtils.falseFlag);
                    }
                    break;
                }
                // Focus is applied only when a matching index was found and the menu's dirty flag
                // is false.
                if (focusIndex != -1 && menu.dirty == AppUtils.falseFlag) menu.setSelectedIndex(focusIndex);
                // Every built menu ends here: the canvas timer is stopped, the menu becomes the
                // top screen and the canvas redraws. Cases that leave with return (-9 on failure,
                // -100 when nested) skip all three.
                GameCanvas.getInstance().stopTimer();
                GameCanvas.push(menu);
                GameCanvas.refresh();
                return;
            }
            else
            {
                // Action events. Most of them end by passing a screen event to
                // GameCanvas.addCallback rather than building a screen themselves.
                switch (nextState)
                {
                    // Startup after the service check. With an existing store it tries to resume;
                    // without one it creates a store holding just a fresh empty session.
                    case 1:
                    {
                        if (AppUtils.recordStoreExists(recordStoreName))
                        {
                            try
                            {
                                // loadSession returns true only when a session id was saved. The
                                // store is then cut back to the session entry alone, so the
                                // snapshot is used once, and the contact list is shown without a
                                // new login.
                                if (loadSession())
                                {
                                    AppUtils.deleteRecordStore(recordStoreName);
                                    byte[][] a = { session.toBytes() };
                                    AppUtils.saveRecords(recordStoreName, a);
                                    MessageTracker.markLoggedIn();
                                    GameCanvas.addCallback(returnAction);
                                }
                                else
                                {
                                    // No saved session id: with auto-login on, the login request
                                    // is sent with the stored credentials behind a progress prompt
                                    // whose cancel runs event 26; otherwise the login form is
                                    // shown.
                                    if (session.autoLogin)
                                    {
                                        showProgress(AppUtils.getProperty("gauge.login"), AppUtils.getProperty("131"), new Event((byte) 26));
                                        ImRequests.sendLogin(session.getAddress(), session.password, null, null, null);
                                    }
                                    else GameCanvas.addCallback(new Event((byte) -3));
                                }
                            }
                            catch (Throwable t)
                            {
                                // Any failure while loading replaces the session with an empty
                                // one and falls back to the login screen.
                                session = new ContactList("", "");
                                GameCanvas.addCallback(new Event((byte) -3));
                            }
                        }
                        else
                        {
                            session = new ContactList("", "");
                            byte[][] a = { session.toBytes() };
                            AppUtils.saveRecords(recordStoreName, a);
                            // args[0] true (service check said OK) goes to the disclaimer with
                            // false, whose Confirm leads to login; false (coming from registration
                            // in 42) goes straight to login.
                            if (((Boolean) evt.args[0]).booleanValue()) GameCanvas.addCallback(new Event((byte) -2, AppUtils.falseFlag));
                            else GameCanvas.addCallback(new Event((byte) -3));
                        }
                    }
                    break;
                    // Open a chat with an entered address. Allowed only while the own status is
                    // neither 8 nor 1; otherwise an error dialog is shown.
                    case 15:
                    {
                        if (session.getStatus() != 8 && session.getStatus() != 1)
                        {
                            String sn = ((MultiTapField) evt.args[0]).getText().toString();
                            String add = ((Widget) evt.args[1]).getText().toString();
                            // As on the login form, a domain starting with "@" is appended to the
                            // typed name before validation with isValidEmail.
                            if (add.startsWith("@")) sn += add;
                            if (!AppUtils.isValidEmail(sn))
                            {
                                Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("97"), backAction });
                                GameCanvas.addCallback(eve);
                            }
                            else
                            {
                                Contact c;
                                // A saved contact is reused; otherwise a temporary Contact is
                                // built so -9 can open a conversation with the new address.
                                if ((c = (Contact) session.contacts.get(sn)) == null) c = new Contact(sn, null, null);
                                GameCanvas.addCallback(new Event((byte) -9, c));
                            }
                        }
                        else
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("im.error.content"), backAction });
                            GameCanvas.addCallback(eve);
                        }
                    }
                    break;
                    // Saves the settings screen. A changed display name is applied and sent to the
                    // server; an emptied one falls back to getDefaultAddress.
                    case 16:
                    {
                        MultiTapField dispName = (MultiTapField) evt.args[0];
                        if (dispName != null)
                        {
                            String nonEmptyName = dispName.getText().toString();
                            if (!nonEmptyName.equals(session.getDisplayAddress()))
                            {
                                session.setAddress(nonEmptyName.equals("") ? session.getDefaultAddress() : nonEmptyName);
                                ImRequests.sendUserProfile(session.getUsername(), null, session.getDisplayAddress());
                            }
                        }
                        CheckBox alwaysSubmitPass = (CheckBox) evt.args[1];
                        // Auto-login is changed only when its box was shown; the sound, offline
                        // and group flags are always taken from their boxes.
                        if (alwaysSubmitPass != null) session.autoLogin = alwaysSubmitPass.checked;
                        CheckBox enableSounds = (CheckBox) evt.args[2];
                        session.soundsEnabled = enableSounds.checked;
                        CheckBox showOfflineContacts = (CheckBox) evt.args[3];
                        session.showOfflineContacts = showOfflineContacts.checked;
                        CheckBox showContactGroups = (CheckBox) evt.args[4];
                        session.showContactGroups = showContactGroups.checked;
                        // Overwrites record 1 when the store exists, otherwise creates the store
                        // with the session as its only entry, then goes back.
                        if (AppUtils.recordStoreExists(recordStoreName))
                        {
                            byte[] storedContact = session.toBytes();
                            AppUtils.updateRecord(recordStoreName, 1, storedContact);
                        }
                        else
                        {
                            byte[][] a = { session.toBytes() };
                            AppUtils.saveRecords(recordStoreName, a);
                        }
                        GameCanvas.addCallback(backAction);
                    }
                    break;
                    // Builds and validates the full address from the add-contact form, then hands
                    // it to event 18 to add.
                    case 17:
                    {
                        MultiTapField contact = (MultiTapField) evt.args[0];
                        Widget add = (Widget) evt.args[1];
                        String sn = contact.getText().toString();
                        String d = add.getText().toString();
                        if (d.startsWith("@")) sn += d;
                        if (!AppUtils.isValidEmail(sn))
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("97"), backAction });
                            GameCanvas.addCallback(eve);
                        }
                        else GameCanvas.addCallback(new Event((byte) 18, sn));
                    }
                    break;
                    // Adds a contact by address, unless the contact list is full, in which case an
                    // error shows the maxContacts limit.
                    case 18:
                    {
                        if (session.contactsFull)
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.format("99", new String[] { Integer.toString(currentState.maxContacts) }), backAction });
                            GameCanvas.addCallback(eve);
                        }
                        else
                        {
                            String add = (String) evt.args[0];
                            showProgress(AppUtils.getProperty("add_to_contacts"), AppUtils.getProperty("133"), new Event((byte) 101));
                            // A blocked address is unblocked first, as event 20 does, and
                            // reloadNeeded is set.
                            if (session.blockedIds.containsKey(add))
                            {
                                session.reloadNeeded = AppUtils.trueFlag;
                                ImRequests.sendUnsubscribe(add);
                            }
                            // New contacts are added to whichever group the groups enumeration
                            // yields first; an address already among the contacts gets error "98"
                            // instead, after the progress prompt was shown.
                            String groupName = ((Item) session.groups.elements().nextElement()).name;
                            if (!session.contacts.containsKey(add)) ImRequests.sendGroupAction(groupName, add, add);
                            else
                            {
                                Event eve = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("98"), backAction });
                                GameCanvas.addCallback(eve);
                            }
                        }
                    }
                    break;
                    // Shows a progress prompt whose cancel (event 101) just redraws the current
                    // screen, then calls ImRequests.sendSubscribe with the address.
                    case 19:
                    {
                        showProgress(AppUtils.getProperty("112"), AppUtils.getProperty("134"), new Event((byte) 101));
                        ImRequests.sendSubscribe((String) evt.args[0]);
                    }
                    break;
                    // Shows a progress prompt and calls ImRequests.sendUnsubscribe with the
                    // address; event 18 and the block screens rely on this pairing.
                    case 20:
                    {
                        showProgress(AppUtils.getProperty("unblock_contact.title"), AppUtils.getProperty("135"), new Event((byte) 101));
                        ImRequests.sendUnsubscribe((String) evt.args[0]);
                    }
                    break;
                    // Deletes a contact, optionally blocking it first through sendSubscribe and
                    // setting reloadNeeded.
                    case 21:
                    {
                        Contact c = (Contact) evt.args[0];
                        Boolean alsoBlock = (Boolean) evt.args[1];
                        if (alsoBlock.booleanValue())
                        {
                            session.reloadNeeded = AppUtils.trueFlag;
                            showProgress(AppUtils.getProperty("block_and_delete.title"), AppUtils.getProperty("137"), new Event((byte) 101));
                            ImRequests.sendSubscribe(c.getAddress());
                        }
                        else showProgress(AppUtils.getProperty("118"), AppUtils.getProperty("136"), new Event((byte) 101));
                        // A removal request is sent for each name in c.messages, the same vector
                        // buildFilteredContacts checks for group membership; a contact in no
                        // groups sends nothing.
                        Vector groups = c.messages;
                        for (int i = 0, size = groups.size(); i < size; i++) ImRequests.sendContactRemoval((String) groups.elementAt(i), c.getAddress());
                    }
                    break;
                    // Sets the own status chosen in -8, sends the profile with user name and
                    // password, and rebuilds the contact list.
                    case 13:
                    {
                        session.setStatus(((Byte) evt.args[0]).byteValue());
                        ImRequests.sendUserProfile(session.getUsername(), session.getPassword(), null);
                        GameCanvas.addCallback(returnAction);
                    }
                    break;
                    // Ends every conversation. Called with true from the logout confirmation, it
                    // instead passes event 23 with false to GameCanvas.addCallback.
                    case 11:
                    {
                        if (evt.size() > 0 && ((Boolean) evt.args[0]).booleanValue()) GameCanvas.addCallback(new Event((byte) 23, AppUtils.falseFlag));
                        else
                        {
                            for (Enumeration history = session.chatHistories.elements(); history.hasMoreElements();)
                            {
                                ChatHistory chat = (ChatHistory) history.nextElement();
                                Contact c = (Contact) session.contacts.get(chat.name);
                                if (c != null)
                                {
                                    // Each saved contact in a conversation has its row reset: a
                                    // contact with status 1 through updateContact(c, false, true),
                                    // any other through disconnectContact(c, true).
                                    if (c.getStatus() == 1) session.updateContact(c, AppUtils.falseFlag, AppUtils.trueFlag);
                                    else session.disconnectContact(c, AppUtils.trueFlag);
                                }
                            }
                            // Pending invites are dropped as well, so the summary row on the
                            // rebuilt list shows no open conversations.
                            session.chatHistories.clear();
                            Vector invites;
                            if ((invites = session.pendingInvites) != null) invites.removeAllElements();
                            GameCanvas.addCallback(returnAction);
                        }
                    }
                    break;
                    // Ends one conversation by address, resetting the contact row as event 11
                    // does; an unsaved address only loses its history.
                    case 12:
                    {
                        String add = evt.args[0].toString();
                        Contact c;
                        if ((c = (Contact) session.contacts.get(add)) != null)
                        {
                            if (c.getStatus() == 1) session.updateContact(c, AppUtils.falseFlag, AppUtils.trueFlag);
                            else session.disconnectContact(c, AppUtils.trueFlag);
                        }
                        session.chatHistories.remove(add);
                        GameCanvas.addCallback(returnAction);
                    }
                    break;
                    // Sends the text in the chat field. Blocked while the own status is 8 or 1; an
                    // empty field does nothing at all.
                    case 9:
                    {
                        if (session.getStatus() != 8 && session.getStatus() != 1)
                        {
                            MultiTapField tap = (MultiTapField) evt.args[0];
                            String text;
                            if ((text = tap.getText().toString()) != null && text.length() != 0)
                            {
                                ChatHistory chat = (ChatHistory) evt.args[1];
                                Contact contact = (Contact) evt.args[2];
                                // A saved contact with status 1 cannot be messaged unless the
                                // interactWithOfflineContact setting is on; then an error dialog
                                // is shown.
                                if (session.contacts.containsKey(contact.getAddress()) && contact.getStatus() == 1 && !currentState.interactWithOfflineContact)
                                {
                                    Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("offline_msg.text"), backAction });
                                    GameCanvas.addCallback(eve);
                                }
                                else
                                {
                                    // The own entry is logged before sending, with property "92"
                                    // as sender, which is how -9 later tells sent lines from
                                    // received ones.
                                    chat.addMessage(AppUtils.getProperty("92"), text);
                                    // Nothing is sent to a blocked address; a local
                                    // note with property "93" and an empty sender is logged
                                    // instead.
                                    if (session.blockedIds.containsKey(contact.getAddress())) chat.addMessage("", AppUtils.getProperty("93"));
                                    else ImRequests.sendMessage(new String[] { contact.getAddress() }, session.getAddress(), text);
                                    // The field is cleared and passed back to -9, which reuses it
                                    // and shows the updated log.
                                    tap.setText("");
                                    Event eve = new Event((byte) -9, new Object[] { contact, tap });
                                    GameCanvas.addCallback(eve);
                                }
                            }
                        }
                        else
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.trueFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("im.error.content"), backAction });
                            GameCanvas.addCallback(eve);
                        }
                    }
                    break;
                    // Logout. Clears the in-memory session, pings, marks the tracker logged out
                    // and drops the session id; the progress prompt's cancel opens the login form.
                    case 23:
                    {
                        showProgress(AppUtils.getProperty("sk.logout"), AppUtils.getProperty("138"), new Event((byte) -3));
                        resetSession();
                        ImRequests.sendPing();
                        MessageTracker.markLoggedOut();
                        ImRequests.sessionId = null;
                        // With true, logoutRequested is also set on the session.
                        if (((Boolean) evt.args[0]).booleanValue()) session.logoutRequested = AppUtils.trueFlag;
                    }
                    break;
                    // Hands the URL in args[0] to platformRequest and then closes the application.
                    case 24:
                    {
                        Midlet.instance.platformRequest((String) evt.args[0]);
                        Midlet.instance.destroyApp(AppUtils.trueFlag);
                    }
                    break;
                    // Cancel of the login progress prompt: flags loggingOut, marks the tracker
                    // logged out and shows a logout progress prompt while a ping is sent.
                    case 26:
                    {
                        loggingOut = AppUtils.trueFlag;
                        MessageTracker.markLoggedOut();
                        showProgress(AppUtils.getProperty("sk.logout"), AppUtils.getProperty("138"), new Event((byte) -3));
                        ImRequests.sendPing();
                    }
                    break;
                    // Toggles an expanded state: a group header passes the group, the flat list's
                    // headers pass null and true for online or false for offline.
                    case 7:
                    {
                        Object itemOld = evt.args[0];
                        if (itemOld != null)
                        {
                            Item group = (Item) itemOld;
                            group.enabled = !group.enabled;
                        }
                        else if (((Boolean) evt.args[1]).booleanValue()) showOnlineList = !showOnlineList;
                        else showOfflineList = !showOfflineList;
                        MultiTapField filterField;
                        // If the list on top shows an active filter in its footer, it is rebuilt
                        // with that filter; otherwise it is rebuilt plainly.
                        if ((filterField = (MultiTapField) GameCanvas.bottomScreen().footerItem) != null)
                        {
                            Event updateEvent = new Event((byte) -5, filterField);
                            GameCanvas.addCallback(updateEvent);
                        }
                        else GameCanvas.addCallback(returnAction);
                    }
                    break;
                    // Cycles the domain selector of the add-contact and send-to forms through
                    // domain_0 to domain_numLoginDomains.
                    case 38:
                    {
                        boolean forward = ((Boolean) evt.args[0]).booleanValue();
                        Widget item = (Widget) evt.args[1];
                        Widget prompt = (Widget) evt.args[2];
                        int trials = currentState.numLoginDomains + 1;
                        for (int i = 0; i < trials; i++)
                        {
                            String domain = AppUtils.getProperty("domain_" + i);
                            // n is the next or previous index with wrap-around; with 3 domains,
                            // forward from 2 gives 0 and backward from 0 gives (0 + 2) % 3 = 2.
                            int n = (forward ? i + 1 : i + trials - 1) % trials;
                            if (domain.equals(item.getText().toString()))
                            {
                                item.setTextAndFlag(AppUtils.getProperty("domain_" + n), AppUtils.trueFlag);
                                // Reaching the last domain asks for the full address; leaving it
                                // restores the short prompt. A selector text that matches no
                                // domain is left unchanged.
                                if (n == trials - 1) prompt.setText(AppUtils.getProperty("enter_contact_full_address.text"));
                                else if (i == trials - 1) prompt.setText(AppUtils.getProperty("enter_contact_address.text"));
                                prompt.setTextAlignment((byte) 35);
                                break;
                            }
                        }
                        GameCanvas.bottomScreen().invalidate();
                        GameCanvas.refresh();
                    }
                    break;
                    // Delete soft key of any text field: removes one character.
                    case 100:
                    {
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        tap.backspace();
                    }
                    break;
                    // Cancel action of the add, block and unblock progress prompts: stops the
                    // canvas timer and redraws the current screen.
                    case 101:
                    {
                        GameCanvas.getInstance().stopTimer();
                        GameCanvas.currentScreen().invalidate();
                        GameCanvas.refresh();
                    }
                    break;
                    // Back. The canvas screen on top is popped first; the saved history then
                    // decides what to show.
                    case 102:
                    {
                        GameCanvas.pop();
                        // With no saved screen it calls handleAction directly: not logged in (no
                        // session id) goes to the login form, logged in to the contact list.
                        if (screenStack.isEmpty())
                        {
                            if (ImRequests.sessionId == null)
                            {
                                Event eve = new Event((byte) -3);
                                handleAction(eve);
                            }
                            else handleAction(returnAction);
                        }
                        else
                        {
                            // The contact list, chat and conversation list are rebuilt from
                            // current data rather than restored as saved; other screens are pushed
                            // back unchanged.
                            MenuView menu = (MenuView) screenStack.pop();
                            switch (menu.anchor)
                            {
                                // A saved contact list keeps its active filter by being rebuilt
                                // with its footer field.
                                case -5:
                                {
                                    MultiTapField footer;
                                    if ((footer = (MultiTapField) menu.footerItem) != null)
                                    {
                                        Event eve = new Event((byte) -5, footer);
                                        GameCanvas.addCallback(eve);
                                    }
                                    else
                                    {
                                        Event eve = new Event((byte) -5);
                                        GameCanvas.addCallback(eve);
                                    }
                                }
                                break;
                                // The chat is rebuilt for session.currentAddress with its old
                                // message field, so typed text survives the pop-up.
                                case -9:
                                {
                                    String name = session.currentAddress;
                                    Contact contact;
                                    if ((contact = (Contact) session.contacts.get(name)) == null) contact = new Contact(name, null, null);
                                    Event eve = new Event((byte) -9, new Object[] { contact, menu.footerItem });
                                    GameCanvas.addCallback(eve);
                                }
                                break;
                                // The conversation list is rebuilt only while something remains in
                                // it; otherwise the contact list is shown.
                                case -10:
                                {
                                    Vector requests = session.pendingInvites;
                                    if (requests == null || requests.size() == 0)
                                    {
                                        if (session.chatHistories.size() != 0)
                                        {
                                            Event eve = new Event((byte) -10);
                                            GameCanvas.addCallback(eve);
                                        }
                                        else GameCanvas.addCallback(returnAction);
                                    }
                                    else
                                    {
                                        Event eve = new Event((byte) -10);
                                        GameCanvas.addCallback(eve);
                                    }
                                }
                                break;
                                // restoreScreen is called after the push so the reinstated menu is
                                // shown as it was.
                                default:
                                {
                                    GameCanvas.push(menu);
                                    GameCanvas.restoreScreen();
                                }
                            }
                        }
                    }
                    break;
                    // Inserts an emoticon code into the field and goes back. args[1] true means
                    // args[2] is the code itself; false means args[2] is the panel.
                    case 35:
                    {
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        boolean fullText = ((Boolean) evt.args[1]).booleanValue();
                        String emoticon;
                        if (fullText) emoticon = (String) evt.args[2];
                        else emoticon = (String) ((RotatingPanel) evt.args[2]).getAction().args[2];
                        tap.insertText(emoticon);
                        GameCanvas.addCallback(backAction);
                    }
                    break;
                    // Cycles the login form's status selector. Forward runs online, "40", busy,
                    // online; backward runs the other way.
                    case 36:
                    {
                        boolean forward = ((Boolean) evt.args[0]).booleanValue();
                        Widget item = (Widget) evt.args[1];
                        String status = null;
                        ButtonItem icon = null;
                        if (item.getText().toString().equals(AppUtils.getProperty("status_online")))
                        {
                            status = AppUtils.getProperty(forward ? "40" : "status_busy");
                            icon = forward ? currentState.awayIcon : currentState.busyIcon;
                        }
                        else if (item.getText().toString().equals(AppUtils.getProperty("status_busy")))
                        {
                            status = AppUtils.getProperty(forward ? "status_online" : "40");
                            icon = forward ? currentState.onlineIcon : currentState.awayIcon;
                        }
                        else if (item.getText().toString().equals(AppUtils.getProperty("40")))
                        {
                            status = AppUtils.getProperty(forward ? "status_busy" : "status_online");
                            icon = forward ? currentState.busyIcon : currentState.onlineIcon;
                        }
                        // The two leading items are the spacer and icon added together on the
                        // login form, so both are removed before the new pair is added.
                        item.removeLastLeadingItem();
                        item.removeLastLeadingItem();
                        item.addLeadingItem(new ButtonItem(icon.frameWidth / 3, icon.width));
                        item.addLeadingItem(icon);
                        item.setTextAndFlag(status, AppUtils.falseFlag);
                        GameCanvas.refresh();
                    }
                    break;
                    // Refresh: goes back first, then asks the server for a sync.
                    case 37:
                    {
                        GameCanvas.addCallback(backAction);
                        ImRequests.sendSync();
                    }
                    break;
                    // Service check at startup. The body of the reply decides the next step:
                    // "ITEM_NOT_EXIST" opens the disclaimer with true, "OK" starts event 1 with
                    // true.
                    case 41:
                    {
                        byte[] bytes = AppUtils.downloadBytes(currentState.mawsServerUrl + currentState.checkSocUrl);
                        if (bytes != null && bytes.length > 0)
                        {
                            String response = new String(bytes);
                            // The ITEM_NOT_EXIST test comes first, so a reply containing both
                            // markers leads to the disclaimer. No reply, or one with neither
                            // marker, shows an error whose button exits the application.
                            if (response.indexOf("ITEM_NOT_EXIST") != -1) GameCanvas.addCallback(new Event((byte) -2, AppUtils.trueFlag));
                            else if (response.indexOf("OK") != -1) GameCanvas.addCallback(new Event((byte) 1, AppUtils.trueFlag));
                            else GameCanvas.addCallback(new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("147"), new Event((byte) 103) }));
                        }
                        else
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("146"), new Event((byte) 103) });
                            GameCanvas.addCallback(eve);
                        }
                    }
                    break;
                    // Registration after the disclaimer: a progress prompt, then a download from
                    // the add URL; a reply containing "OK" starts event 1 with false.
                    case 42:
                    {
                        showProgress(AppUtils.getProperty("158"), AppUtils.getProperty("158"), new Event((byte) 26));
                        byte[] bytes = AppUtils.downloadBytes(currentState.mawsServerUrl + currentState.addSocUrl);
                        if (bytes != null && bytes.length > 0)
                        {
                            String response = new String(bytes);
                            if (response.indexOf("OK") != -1) GameCanvas.addCallback(new Event((byte) 1, AppUtils.falseFlag));
                            else GameCanvas.addCallback(new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("147"), new Event((byte) 103) }));
                        }
                        else
                        {
                            Event eve = new Event((byte) -101, new Object[] { AppUtils.falseFlag, AppUtils.getProperty("error.title"), AppUtils.getProperty("146"), new Event((byte) 103) });
                            GameCanvas.addCallback(eve);
                        }
                    }
                    break;
                    // Exit: destroys the MIDlet.
                    case 103:
                    {
                        Midlet.instance.destroyApp(AppUtils.trueFlag);
                    }
                    break;
                    // Switches the field to the chosen mode and closes the mode menu.
                    case 39:
                    {
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        tap.selectMode(((Integer) evt.args[1]).intValue());
                        GameCanvas.addCallback(backAction);
                    }
                    break;
                    // Runs when the login user name changes or is cleared: the password is wiped
                    // and both boxes unchecked and rewired to their warning screens.
                    case 28:
                    {
                        MultiTapField tap = (MultiTapField) evt.args[0];
                        tap.clear();
                        CheckBox savePassword = (CheckBox) evt.args[1];
                        CheckBox autoLogin = (CheckBox) evt.args[2];
                        savePassword.setChecked(AppUtils.falseFlag);
                        autoLogin.setChecked(AppUtils.falseFlag);
                        savePassword.setAction(new Event((byte) -13, new Object[] { savePassword, autoLogin }));
                        autoLogin.setAction(new Event((byte) -14, new Object[] { savePassword, autoLogin }));
                        GameCanvas.currentScreen().invalidate();
                        GameCanvas.refresh();
                    }
                    break;
                    // Closing the new-message notice refreshes the contact row if the contact is
                    // among the session contacts, then goes back.
                    case 29:
                    {
                        Contact c = (Contact) evt.args[0];
                        if (session.contacts.contains(c)) session.updateContact(c);
                        GameCanvas.addCallback(backAction);
                    }
                    break;
                    // Answers an invite. "89_1" declines and removes the id from pending; any
                    // other choice accepts and then adds the id as a contact through event 18.
                    case 30:
                    {
                        Widget choice = (Widget) evt.args[0];
                        String sid = (String) evt.args[1];
                        if (choice.getText().toString().equals(AppUtils.getProperty("89_1")))
                        {
                            ImRequests.respondToInvite(sid, false);
                            session.pendingInvites.removeElement(sid);
                            GameCanvas.addCallback(backAction);
                        }
                        else
                        {
                            ImRequests.respondToInvite(sid, true);
                            GameCanvas.addCallback(new Event((byte) 18, evt.args[1]));
                        }
                    }
                    break;
                    // Runs when the filter field is cleared: empty text removes the footer and
                    // shows the full list; otherwise the list is rebuilt with the remaining text.
                    case 31:
                    {
                        MultiTapField filterField = (MultiTapField) evt.args[0];
                        if (filterField.getText().toString().equals(""))
                        {
                            GameCanvas.bottomScreen().footerItem = null;
                            GameCanvas.addCallback(returnAction);
                        }
                        else GameCanvas.addCallback(new Event((byte) -5, filterField));
                    }
                    break;
                    // Performs the login. The user name is always stored; the password and
                    // auto-login are kept only when Save was checked, else cleared.
                    case 2:
                    {
                        String username = (String) evt.args[0];
                        String password = (String) evt.args[1];
                        boolean savePassword = ((Boolean) evt.args[2]).booleanValue();
                        String statusName = (String) evt.args[3];
                        boolean autoLogin = ((Boolean) evt.args[4]).booleanValue();
                        session.setUsername(username);
                        if (savePassword)
                        {
                            session.setPassword(password);
                            session.autoLogin = autoLogin;
                        }
                        else
                        {
                            session.setPassword("");
                            session.autoLogin = AppUtils.falseFlag;
                        }
                        // Maps the chosen status text to a status byte: online 2, busy 3, "40" 4,
                        // "44" 8; any other text leaves the status unchanged.
                        if (statusName.equals(AppUtils.getProperty("status_online"))) session.setStatus((byte) 2);
                        else if (statusName.equals(AppUtils.getProperty("status_busy"))) session.setStatus((byte) 3);
                        else if (statusName.equals(AppUtils.getProperty("40"))) session.setStatus((byte) 4);
                        else if (statusName.equals(AppUtils.getProperty("44"))) session.setStatus((byte) 8);
                        // The progress prompt's cancel is event 26; sendLogin goes out with the
                        // raw password.
                        showProgress(AppUtils.getProperty("sign_in.title"), AppUtils.getProperty("gauge.verify_login_details"), new Event((byte) 26));
                        ImRequests.sendLogin(username, password, null, null, null);
                    }
                    break;
                    // Hide: marks logged out, writes the full snapshot with the current session id
                    // so the next start resumes without login, then exits. The progress prompt has
                    // no cancel.
                    case 25:
                    {
                        showProgress(AppUtils.getProperty("hide.title"), AppUtils.getProperty("139"), null);
                        MessageTracker.markLoggedOut();
                        saveSession();
                        GameCanvas.addCallback(new Event((byte) 103));
                    }
                    break;
                    // Cycles a login-form domain selector with the same wrap-around as event 38,
                    // switching the prompt between enter_user.text and enter_full_address.text.
                    case 3:
                    {
                        boolean forward = ((Boolean) evt.args[0]).booleanValue();
                        Widget loginAs = (Widget) evt.args[1];
                        Widget loginAsPrompt = (Widget) evt.args[2];
                        MultiTapField passwordField = null;
                        CheckBox savePass = null;
                        CheckBox autoLogin = null;
                        // Only when the login form is on top are the password field and boxes
                        // taken from args and reset below, so a stored password is never reused
                        // with another domain.
                        if (GameCanvas.bottomScreen().anchor == -3)
                        {
                            passwordField = (MultiTapField) evt.args[3];
                            savePass = (CheckBox) evt.args[4];
                            autoLogin = (CheckBox) evt.args[5];
                        }
                        int trials = currentState.numLoginDomains + 1;
                        for (int i = 0; i < trials; i++)
                        {
                            String domain = AppUtils.getProperty("domain_" + i);
                            int n = (forward ? i + 1 : i + trials - 1) % trials;
                            if (domain.equals(loginAs.getText().toString()))
                            {
                                loginAs.setTextAndFlag(AppUtils.getProperty("domain_" + n), AppUtils.trueFlag);
                                if (n == trials - 1) loginAsPrompt.setText(AppUtils.getProperty("enter_full_address.text"));
                                else if (i == trials - 1) loginAsPrompt.setText(AppUtils.getProperty("enter_user.text"));
                                break;
                            }
                        }
                        if (GameCanvas.bottomScreen().anchor == -3)
                        {
                            passwordField.clear();
                            savePass.setChecked(AppUtils.falseFlag);
                            autoLogin.setChecked(AppUtils.falseFlag);
                            savePass.setAction(new Event((byte) -13, new Object[] { savePass, autoLogin }));
                            autoLogin.setAction(new Event((byte) -14, new Object[] { savePass, autoLogin }));
                        }
                        GameCanvas.bottomScreen().invalidate();
                        GameCanvas.refresh();
                    }
                    break;
                    // Cycles the two invite answers "89_0" and "89_1".
                    case 4:
                    {
                        boolean forward = ((Boolean) evt.args[0]).booleanValue();
                        Widget itm = (Widget) evt.args[1];
                        String current = itm.getText().toString();
                        for (int i = 0; i < 2; i++)
                        {
                            String s = AppUtils.getProperty("89_" + i);
                            // With two options both directions give the other one: i = 0 goes to 1
                            // and i = 1 goes to 0.
                            int n = (forward ? i + 1 : i + 2 - 1) % 2;
                            if (s.equals(current))
                            {
                                itm.setTextAndFlag(AppUtils.getProperty("89_" + n), AppUtils.trueFlag);
                                break;
                            }
                        }
                        GameCanvas.refresh();
                    }
                    break;
                    // Unchecks boxes. True unchecks Save and auto-login, false only auto-login;
                    // both are rewired to their warning screens for the next press.
                    case 5:
                    {
                        Boolean pressed = (Boolean) evt.args[0];
                        CheckBox savePassword = (CheckBox) evt.args[1];
                        CheckBox autoLogin = (CheckBox) evt.args[2];
                        if (pressed.booleanValue())
                        {
                            savePassword.setChecked(AppUtils.falseFlag);
                            savePassword.setAction(new Event((byte) -13, new Object[] { savePassword, autoLogin }));
                        }
                        autoLogin.setChecked(AppUtils.falseFlag);
                        autoLogin.setAction(new Event((byte) -14, new Object[] { savePassword, autoLogin }));
                        GameCanvas.currentScreen().invalidate();
                        GameCanvas.refresh();
                    }
                    break;
                    // Rewrites the store with just the session entry, ignoring IOException, then
                    // sends the profile.
                    case 6:
                    {
                        try
                        {
                            if (AppUtils.recordStoreExists(recordStoreName)) AppUtils.deleteRecordStore(recordStoreName);
                            byte[][] a = { session.toBytes() };
                            AppUtils.saveRecords(recordStoreName, a);
                        }
                        catch (IOException e)
                        {
                        }
                        ImRequests.sendUserProfile(session.getUsername(), session.getPassword(), null);
                    }
                    break;
                    default:
                    {
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
    }
    /**
     * Builds a selectable option row with the same styling as the rows of -6, -7 and -28, wiring
     * the action and the Choice soft key to one event.
     */
    private static Widget createMenuItem(String title, Event menuEvent)
    {
        Widget item = new Widget();
        item.focusedSkin = ((AppConfig) currentState).menuItemFocusedBg;
        item.focusedColor = currentState.selectionColor;
        item.setText(title);
        item.flags = GameCanvas.settings.leftToRight ? (byte) 2 : (byte) 1;
        item.setTextAlignment(GameCanvas.settings.leftToRight ? (byte) 4 : (byte) 8);
        item.selected = AppUtils.trueFlag;
        item.setAction(menuEvent);
        item.attachNeighbor(AppUtils.getProperty("sk.choice"), menuEvent, AppUtils.trueFlag);
        return item;
    }
    /**
     * Shows the canvas prompt with title and message; cancelEvent is what the prompt runs when
     * cancelled, and may be null as for event 25.
     */
    private static void showProgress(String title, String message, Event cancelEvent)
    {
        GameCanvas.getInstance().showPrompt(title, message, cancelEvent);
    }
    /**
     * Called when a top-level screen is built, so Back never goes past it; AppUtils.hasFreeMemory
     * is called right after the stack is emptied.
     */
    public static void clearHistory()
    {
        screenStack.removeAllElements();
        AppUtils.hasFreeMemory();
    }
    /**
     * Public entry point; it calls handleAction directly on the caller's thread, so nothing is
     * queued here.
     */
    public static void enqueueAction(Event evt)
    {
        handleAction(evt);
    }
    /**
     * Builds the flat contact list: an online section from the online, busy and away lists, then,
     * if offline contacts are shown, an offline section. Each header toggles its section through
     * event 7.
     */
    private static void buildContactList(MenuView menu, String filter)
    {
        // Contacts from the presence lists that are not shown in the online section are collected
        // here and listed again in the offline section.
        Vector remaining = new Vector();
        ButtonItem onlineIcon = showOnlineList ? currentState.minusIcon : currentState.plusIcon;
        Widget item = new Widget(onlineIcon.width + currentState.screenWidth / 2);
        item.flags = 0;
        item.focusedSkin = currentState.contactFocusedBg;
        item.addLeadingItem(onlineIcon);
        item.setText(AppUtils.getProperty("online.list.title"));
        item.selected = AppUtils.trueFlag;
        item.setAction(new Event((byte) 7, new Object[] { null, AppUtils.trueFlag }));
        menu.addItem(item);
        if (showOnlineList)
        {
            Vector[] presence = { session.onlineContacts, session.busyContacts, session.awayContacts };
            int count = 0;
            for (int i = 0; i < presence.length; i++)
            {
                for (Enumeration vecEnum = presence[i].elements(); vecEnum.hasMoreElements();)
                {
                    Contact subItem = (Contact) vecEnum.nextElement();
                    // An online-section row needs a status other than 1 and, when filtering, a
                    // nickname starting with the filter text; the match is case-sensitive.
                    if (subItem.getStatus() != 1 && (filter == null || subItem.getNickname().startsWith(filter)))
                    {
                        item = subItem.createItem();
                        // Unpinned contacts with an open conversation get the unread or read
                        // conversation icon; others get their status icon.
                        if (!subItem.isPinned() && session.chatHistories.containsKey(subItem.getAddress())) item.addLeadingItem(subItem.getIconForState(((ChatHistory) session.chatHistories.get(subItem.getAddress())).counter > 0));
                        else item.addLeadingItem(subItem.getStatusIcon());
                        Event contactEvent = new Event((byte) -6, new Object[] { subItem, AppUtils.trueFlag });
                        item.attachNeighbor(AppUtils.getProperty("sk.menu"), contactEvent, AppUtils.trueFlag);
                        count++;
                        menu.addItem(item);
                    }
                    else remaining.addElement(subItem);
                }
            }
            // An expanded online section with no rows gets the "83" placeholder.
            if (count == 0)
            {
                item = new Widget();
                item.setText(AppUtils.getProperty("83"));
                menu.addItem(item);
            }
        }
        if (session.showOfflineContacts)
        {
            ButtonItem offlineIcon = showOfflineList ? currentState.minusIcon : currentState.plusIcon;
            item = new Widget(offlineIcon.width + currentState.screenWidth / 2);
            item.flags = 0;
            item.focusedSkin = currentState.contactFocusedBg;
            item.addLeadingItem(offlineIcon);
            item.setText(AppUtils.getProperty("offline.list.title"));
            item.selected = AppUtils.trueFlag;
            item.setAction(new Event((byte) 7, new Object[] { null, AppUtils.falseFlag }));
            menu.addItem(item);
            if (showOfflineList)
            {
                // The offline section lists the collected leftovers first, then offlineContacts,
                // each filtered by the same prefix test.
                Vector[] lists = { remaining, session.offlineContacts };
                int actualCount = 0;
                for (int i = 0; i < lists.length; i++)
                {
                    for (Enumeration vecEnum = lists[i].elements(); vecEnum.hasMoreElements();)
                    {
                        Contact subItem = (Contact) vecEnum.nextElement();
                        if (filter == null || subItem.getNickname().startsWith(filter))
                        {
                            item = subItem.createItem();
                            if (!subItem.isPinned() && session.chatHistories.containsKey(subItem.getAddress())) item.addLeadingItem(subItem.getIconForState(((ChatHistory) session.chatHistories.get(subItem.getAddress())).counter > 0));
                            else item.addLeadingItem(subItem.getStatusIcon());
                            Event subEvent = new Event((byte) -6, new Object[] { subItem, AppUtils.trueFlag });
                            item.attachNeighbor(AppUtils.getProperty("sk.menu"), subEvent, AppUtils.trueFlag);
                            actualCount++;
                            menu.addItem(item);
                        }
                    }
                }
                if (actualCount == 0)
                {
                    item = new Widget();
                    item.setText(AppUtils.getProperty("offline.no_contacts"));
                    menu.addItem(item);
                }
            }
        }
    }
    /**
     * Adds the members of one group matching the filter and returns how many rows were added; a
     * null group or filter disables that test. The caller adds a placeholder when the result is 0.
     */
    private static int buildFilteredContacts(MenuView menu, String group, String filter)
    {
        int count = 0;
        Widget item;
        // Order: online and busy contacts not at status 1, then away contacts as detailed rows,
        // then, if offline contacts are shown, status-1 contacts in the online and busy lists,
        // then offlineContacts.
        Vector[] presence = { session.onlineContacts, session.busyContacts };
        for (int i = 0; i < presence.length; i++)
        {
            for (Enumeration vecEnum = presence[i].elements(); vecEnum.hasMoreElements();)
            {
                Contact contact = (Contact) vecEnum.nextElement();
                // Membership means the group name is in the contact's messages vector.
                if (group != null && !contact.messages.contains(group) || filter != null && !contact.getNickname().startsWith(filter) || contact.getStatus() == 1) continue;
                item = contact.createItem();
                if (!contact.isPinned() && session.chatHistories.containsKey(contact.getAddress())) item.addLeadingItem(contact.getIconForState(((ChatHistory) session.chatHistories.get(contact.getAddress())).counter > 0));
                else item.addLeadingItem(contact.getStatusIcon());
                Event subEvent = new Event((byte) -6, new Object[] { contact, AppUtils.trueFlag });
                item.attachNeighbor(AppUtils.getProperty("sk.menu"), subEvent, AppUtils.trueFlag);
                menu.addItem(item);
                ++count;
            }
        }
        // Away contacts are listed without the status-1 test and always with their status icon.
        for (Enumeration vecEnum = session.awayContacts.elements(); vecEnum.hasMoreElements();)
        {
            Contact contact = (Contact) vecEnum.nextElement();
            if (group != null && !contact.messages.contains(group) || filter != null && !contact.getNickname().startsWith(filter)) continue;
            item = contact.createDetailedItem();
            item.addLeadingItem(contact.getStatusIcon());
            Event awayEvent = new Event((byte) -6, new Object[] { contact, AppUtils.trueFlag });
            item.attachNeighbor(AppUtils.getProperty("sk.menu"), awayEvent, AppUtils.trueFlag);
            menu.addItem(item);
            ++count;
        }
        if (session.showOfflineContacts)
        {
            for (int i = 0; i < presence.length; i++)
            {
                for (Enumeration vecEnum = presence[i].elements(); vecEnum.hasMoreElements();)
                {
                    Contact contact = (Contact) vecEnum.nextElement();
                    if (group != null && !contact.messages.contains(group) || filter != null && !contact.getNickname().startsWith(filter) || !session.showOfflineContacts
                        || contact.getStatus() != 1) continue;
                    item = contact.createItem();
                    if (!contact.isPinned() && session.chatHistories.containsKey(contact.getAddress())) item.addLeadingItem(contact.getIconForState(((ChatHistory) session.chatHistories.get(contact.getAddress())).counter > 0));
                    else item.addLeadingItem(contact.getStatusIcon());
                    Event subEvent = new Event((byte) -6, new Object[] { contact, AppUtils.trueFlag });
                    item.attachNeighbor(AppUtils.getProperty("sk.menu"), subEvent, AppUtils.trueFlag);
                    menu.addItem(item);
                    ++count;
                }
            }
            for (Enumeration vecEnum = session.offlineContacts.elements(); vecEnum.hasMoreElements();)
            {
                Contact contact = (Contact) vecEnum.nextElement();
                if (group != null && !contact.messages.contains(group) || filter != null && !contact.getNickname().startsWith(filter)) continue;
                item = contact.createDetailedItem();
                item.addLeadingItem(contact.getStatusIcon());
                Event offlineEvent = new Event((byte) -6, new Object[] { contact, AppUtils.trueFlag });
                item.attachNeighbor(AppUtils.getProperty("sk.menu"), offlineEvent, AppUtils.trueFlag);
                menu.addItem(item);
                ++count;
            }
        }
        return count;
    }
    /**
     * Plays one of two bundled MIDI files, /online.mid when online is true and /msg.mid otherwise,
     * at full volume. Any failure is swallowed, so a missing file or busy audio just means no
     * sound.
     */
    public static void playMidi(boolean online)
    {
        try
        {
            // A previous player is deallocated and closed before the next is created, so only one
            // holds audio resources.
            if (player != null)
            {
                player.deallocate();
                player.close();
            }
            // The resource is looked up through the session's class; this needs session to be
            // non-null, else the call fails into the catch.
            player = Manager.createPlayer(session.getClass().getResourceAsStream(online ? "/online.mid" : "/msg.mid"), "audio/midi");
            player.realize();
            VolumeControl vc;
            // The volume control is optional in MMAPI, so the level is set only when the player
            // offers one; 100 is the top of its 0 to 100 range.
            if ((vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) vc.setLevel(100);
            player.prefetch();
            player.start();
        }
        catch (Exception exception)
        {
        }
    }
    /**
     * Drops every group, contact, presence list, blocked id and conversation held in memory.
     */
    static void resetSession()
    {
        // Clears in place rather than replacing the session, so settings such as address, password
        // and flags survive a logout.
        session.groups.clear();
        session.onlineContacts.removeAllElements();
        session.busyContacts.removeAllElements();
        session.awayContacts.removeAllElements();
        session.offlineContacts.removeAllElements();
        session.blockedIds.clear();
        session.contacts.clear();
        session.chatHistories.clear();
        // Record 2 of the store is overwritten with empty bytes.
        AppUtils.updateRecord(recordStoreName, 2, "".getBytes());
    }
    /**
     * Writes the whole session so a later start can resume without logging in. Entry 0 is the
     * session, entry 1 the session id, and entries 2 to 9 hold the counts g, c, h, p, o, b, a and
     * f as decimal text. Then come g group entries, c contact entries and h history entries. Last
     * come the packed entries for blocked ids and for the online, busy, away and offline
     * lists, each present only when its count is above zero. loadSession must read them in exactly
     * this order.
     */
    private static void saveSession()
    {
        try
        {
            // Counts are taken before writing because the array size and the count entries depend
            // on them.
            int g = session.groups.size();
            int c = session.contacts.size();
            int h = session.chatHistories.size();
            int p = session.blockedIds.size();
            int o = session.onlineContacts.size();
            int b = session.busyContacts.size();
            int a = session.awayContacts.size();
            int f = session.offlineContacts.size();
            // Ten fixed entries, plus one per group, contact and history, plus one per non-empty
            // list. Example: 2 groups, 5 contacts, 1 history, no blocked ids, 3 online, 0
            // busy, 1 away and 1 offline give 10 + 2 + 5 + 1 + 0 + 1 + 0 + 1 + 1 = 21 entries.
            byte[][] records = new byte[10 + g + c + h + (p > 0 ? 1 : 0) + (o > 0 ? 1 : 0) + (b > 0 ? 1 : 0) + (a > 0 ? 1 : 0)
                               + (f > 0 ? 1 : 0)][];
            // p2 is the index of the last filled entry; each write pre-increments it, so entry 0
            // is the first.
            int p2 = -1;
            records[++p2] = session.toBytes();
            // The session id must be set when this runs; event 25 calls it while logged in.
            records[++p2] = ImRequests.sessionId.getBytes();
            records[++p2] = String.valueOf(g).getBytes();
            records[++p2] = String.valueOf(c).getBytes();
            records[++p2] = String.valueOf(h).getBytes();
            records[++p2] = String.valueOf(p).getBytes();
            records[++p2] = String.valueOf(o).getBytes();
            records[++p2] = String.valueOf(b).getBytes();
            records[++p2] = String.valueOf(a).getBytes();
            records[++p2] = String.valueOf(f).getBytes();
            // Each group entry is its name followed by its display name, both in
            // DataOutputStream's UTF format.
            for (Enumeration enu = session.groups.elements(); enu.hasMoreElements();)
            {
                Item group = (Item) enu.nextElement();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeUTF(group.name);
                out.writeUTF(group.displayName);
                records[++p2] = baos.toByteArray();
            }
            for (Enumeration enu = session.contacts.elements(); enu.hasMoreElements();)
            {
                Contact contact = (Contact) enu.nextElement();
                records[++p2] = contact.toBytes();
            }
            for (Enumeration enu = session.chatHistories.elements(); enu.hasMoreElements();)
            {
                ChatHistory history = (ChatHistory) enu.nextElement();
                records[++p2] = history.toBytes();
            }
            // One stream is reused for the five packed lists: each is written, stored only if
            // non-empty, then reset; this keeps the entry count equal to the number of non-zero
            // counts in the array size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (Enumeration enu = session.blockedIds.elements(); enu.hasMoreElements();) out.writeUTF((String) enu.nextElement());
            if (baos.size() > 0) records[++p2] = baos.toByteArray();
            baos.reset();
            for (Enumeration enu = session.onlineContacts.elements(); enu.hasMoreElements();)
            {
                Contact contact = (Contact) enu.nextElement();
                out.writeUTF(contact.getAddress());
            }
            if (baos.size() > 0) records[++p2] = baos.toByteArray();
            baos.reset();
            for (Enumeration enu = session.busyContacts.elements(); enu.hasMoreElements();)
            {
                Contact contact = (Contact) enu.nextElement();
                out.writeUTF(contact.getAddress());
            }
            if (baos.size() > 0) records[++p2] = baos.toByteArray();
            baos.reset();
            for (Enumeration enu = session.awayContacts.elements(); enu.hasMoreElements();)
            {
                Contact contact = (Contact) enu.nextElement();
                out.writeUTF(contact.getAddress());
            }
            if (baos.size() > 0) records[++p2] = baos.toByteArray();
            baos.reset();
            for (Enumeration enu = session.offlineContacts.elements(); enu.hasMoreElements();)
            {
                Contact contact = (Contact) enu.nextElement();
                out.writeUTF(contact.getAddress());
            }
            if (baos.size() > 0) records[++p2] = baos.toByteArray();
            // The whole store is deleted and written again, so no entry from an older, longer
            // snapshot remains.
            if (AppUtils.recordStoreExists(recordStoreName)) AppUtils.deleteRecordStore(recordStoreName);
            AppUtils.saveRecords(recordStoreName, records);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Shows a plain message dialog with no title and a single Confirm that goes back.
     */
    public static void showAlert(String msg)
    {
        GameCanvas.addCallback(new Event((byte) -101, new Object[] { AppUtils.trueFlag, null, msg, backAction }));
    }
    /**
     * Restores the session from the store. Returns false when only settings were saved or the
     * session id entry is empty, true after the full snapshot is read; read errors surface as
     * IOException to event 1, whose catch starts a new session.
     */
    private static boolean loadSession() throws IOException
    {
        byte[][] records = AppUtils.loadRecords(recordStoreName);
        int r = -1;
        // The session is always replaced by the stored settings, even when the method goes on to
        // return false.
        session = new ContactList("", null).fromBytes(records[++r]);
        // A single entry is what events 1, 6 and 16 write, so a store they left does not resume a
        // session.
        if (records.length == 1) return AppUtils.falseFlag;
        byte[] bytes = records[++r];
        if (bytes == null || new String(bytes).equals(""))
        {
            return AppUtils.falseFlag;
        }
        // Restoring the session id is what makes event 102 and the settings screen treat the user
        // as logged in.
        ImRequests.sessionId = new String(bytes);
        int g = Integer.parseInt(new String(records[++r]));
        int c = Integer.parseInt(new String(records[++r]));
        int h = Integer.parseInt(new String(records[++r]));
        int p = Integer.parseInt(new String(records[++r]));
        int o = Integer.parseInt(new String(records[++r]));
        int b = Integer.parseInt(new String(records[++r]));
        int a = Integer.parseInt(new String(records[++r]));
        int f = Integer.parseInt(new String(records[++r]));
        // Counts are read in save order: groups, contacts, histories, blocked, online, busy, away,
        // offline.
        for (int i = 0; i < g; i++)
        {
            Item group = new Item("", "");
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            group.name = in.readUTF();
            group.displayName = in.readUTF();
            session.addGroup(group);
        }
        // Contacts must be loaded before the presence lists, which look each address up in
        // session.contacts.
        for (int i = 0; i < c; i++) session.addContact(new Contact("", "", "").fromBytes(records[++r]));
        // Histories are re-registered through addChatHistory, as a new conversation would be.
        for (int i = 0; i < h; i++) session.addChatHistory(new ChatHistory("").fromBytes(records[++r]));
        if (p > 0)
        {
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            String[] ids = new String[p];
            for (int i = 0; i < p; i++) ids[i] = in.readUTF();
            // The blocked ids are handed back through setBlockedIds.
            session.setBlockedIds(ids);
        }
        if (o > 0)
        {
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            // Presence lists hold the same Contact objects as session.contacts, found by the saved
            // addresses in saved order.
            for (int i = 0; i < o; i++) session.onlineContacts.addElement(session.contacts.get(in.readUTF()));
        }
        if (b > 0)
        {
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            for (int i = 0; i < b; i++) session.busyContacts.addElement(session.contacts.get(in.readUTF()));
        }
        if (a > 0)
        {
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            for (int i = 0; i < a; i++) session.awayContacts.addElement(session.contacts.get(in.readUTF()));
        }
        if (f > 0)
        {
            bytes = records[++r];
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            for (int i = 0; i < f; i++) session.offlineContacts.addElement(session.contacts.get(in.readUTF()));
        }
        return AppUtils.trueFlag;
    }
}
