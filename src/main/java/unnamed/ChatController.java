/*
 * Routes the chat client's UI commands through one static dispatcher. execute hands each Attribute
 * to dispatchCommand. A negative type asks buildScreen for a screen, and any other type acts on
 * the shared account, the network requests or the record store. buildScreen fills a new Menu,
 * pushes the previous enabled menu onto the history stack and shows the result; command 102 pops
 * that stack to go back. All state is static and shared. The record store keeps the account in its
 * first record, and saveAccount adds the session address, counts and serialized contacts, which
 * command 1 reads back on the next start.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements the listener interface by forwarding each Attribute to the static dispatcher, so all
 * instances share the same account, history and theme.
 */
public final class ChatController implements CommandListener2 {
    /**
     * Menus left behind by buildScreen. A menu is pushed only while it is enabled, so screens
     * built with disable() (dialogs, option menus, notices) are skipped by back. resetNavigation
     * empties it whenever the login, contact list, chat or conversation list screen is built.
     */
    private static Stack history = new Stack();
    /**
     * Cast from Navigator.theme at the start of each dispatch; buildScreen and the list builders
     * read it, so they rely on a dispatch having run first.
     */
    private static AppTheme theme = null;
    /**
     * Record 1 of this store is the serialized account. Record 2 holds the session address once
     * saveAccount has run, and clearSession writes an empty record 2 so startup does not restore a
     * session.
     */
    private static String recordStoreName = "ClientRS";
    /**
     * Back command, type 102; dispatchCommand handles it by popping the history stack.
     */
    public static Attribute backCommand = new Attribute((byte)102);
    /**
     * Contact list command, type -5; it is negative, so dispatching it builds the list screen.
     */
    public static Attribute contactListCommand = new Attribute((byte)-5);
    /**
     * The account of the current user; replaced with an empty one when no saved data exists, when
     * restoring fails or when the login screen has no saved id.
     */
    public static UserPresence account = null;
    private static Player player;
    public static boolean loggingOut = false;
    /**
     * Expansion flags of the flat contact list's online and offline sections, flipped by command
     * 7. Being static, they survive each rebuild of the list.
     */
    private static boolean onlineExpanded = true;
    private static boolean offlineExpanded = true;

    /**
     * Handles one command. The theme is refreshed first, negative types go to buildScreen, and
     * each case reads its arguments from attr.values by position, so the order in which a screen
     * built the Attribute must match what its case expects. Any Throwable raised inside, including
     * a wrong cast or a null value, is caught at the end and discarded, leaving the current screen
     * unchanged.
     */
    private static void dispatchCommand(Attribute attr) {
        theme = (AppTheme)Navigator.theme;
        try {
            byte cmd = attr.type;
            // negative command types build a screen
            if(cmd < 0) {
                buildScreen(attr);
                return;
            }
            switch(cmd) {
                // Done on the contact list's search field. An empty query drops the footer so the
                // list rebuilds unfiltered; otherwise the list is rebuilt with the field itself,
                // which buildScreen reads as the filter and attaches again as footer.
                case 31: {
                    TextField field = (TextField)attr.values[0];
                    if(field.getLabel().toString().equals("")) {
                        Navigator.currentMenu().footer = null;
                        Navigator.navigate(contactListCommand);
                    } else {
                        Navigator.navigate(new Attribute((byte)-5, field));
                    }
                    return;
                }
                // Flips the option on the request screen (-16) between the labels 89_0 and 89_1.
                // With two labels both directions give the same result: from i = 0, next is (0 +
                // 1) % 2 = 1 either way, and from i = 1 it is (1 + 1) % 2 = 0.
                case 4: {
                    boolean dir = ((Boolean)attr.values[0]).booleanValue();
                    FormItem caller = (FormItem)attr.values[1];
                    String current = caller.getLabel().toString();
                    for(int i = 0; i < 2; i++) {
                        String name = Strings.getString(new StringBuffer().append("89_").append(i).toString());
                        int next = (dir ? i + 1 : i + 2 - 1) % 2;
                        if(name.equals(current)) {
                            String newName = Strings.getString(new StringBuffer().append("89_").append(next).toString());
                            caller.setLabelTextAligned(newName, true);
                            break;
                        }
                    }
                    Navigator.requestRepaint();
                    return;
                }
                // Cycles the login screen's domain selector through count = loginDomainCount + 1
                // labels. Example with loginDomainCount 2: from domain_2 going right, next = 3 % 3
                // = 0; going left from domain_0, next = (0 + 3 - 1) % 3 = 2. Entering the last
                // label sets the full-address hint, and leaving it restores the user-name hint.
                case 3: {
                    boolean direction = ((Boolean)attr.values[0]).booleanValue();
                    FormItem prompt = (FormItem)attr.values[1];
                    FormItem hint = (FormItem)attr.values[2];
                    TextField passField = null;
                    CheckableItem saveCheck = null;
                    CheckableItem autoCheck = null;
                    // Only the login screen, whose alignment is -3, passes the password field and
                    // both checkboxes as values 3 to 5; other callers pass three values, and the
                    // casts are skipped for them.
                    if(Navigator.currentMenu().alignment == -3) {
                        passField = (TextField)attr.values[3];
                        saveCheck = (CheckableItem)attr.values[4];
                        autoCheck = (CheckableItem)attr.values[5];
                    }
                    int count = theme.loginDomainCount + 1;
                    for(int i = 0; i < count; i++) {
                        String domain = Strings.getString(new StringBuffer().append("domain_").append(i).toString());
                        int next = (direction ? i + 1 : i + count - 1) % count;
                        if(domain.equals(prompt.getLabel().toString())) {
                            String newDomain = Strings.getString(new StringBuffer().append("domain_").append(next).toString());
                            prompt.setLabelTextAligned(newDomain, true);
                            if(next == count - 1) {
                                hint.setLabelText(Strings.getString("enter_full_address.text"));
                            } else if(i == count - 1)
                                hint.setLabelText(Strings.getString("enter_user.text"));
                            break;
                        }
                    }
                    // A new domain means a different account id, so the typed password is wiped
                    // and both boxes are unchecked, with their warning commands -13 and -14 armed
                    // again so rechecking shows the warning screen.
                    if(Navigator.currentMenu().alignment == -3) {
                        passField.clear();
                        saveCheck.setChecked(false);
                        autoCheck.setChecked(false);
                        saveCheck.setCommand(new Attribute((byte)-13, new Object[]{saveCheck, autoCheck}));
                        autoCheck.setCommand(new Attribute((byte)-14, new Object[]{saveCheck, autoCheck}));
                    }
                    Navigator.currentMenu().invalidate();
                    Navigator.requestRepaint();
                    return;
                }
                // Startup. Without a record store an empty account is saved and, depending on
                // values[0], the disclaimer or the login screen follows. Otherwise the first
                // record becomes the account and, when a session address follows, the whole hidden
                // session is rebuilt and the contact list opens.
                case 1: {
                    if(!Strings.recordStoreExists(recordStoreName)) {
                        account = new UserPresence("", "");
                        Strings.save(recordStoreName, new byte[][]{ account.toBytes()});
                        // values[0] true shows the disclaimer with false, whose confirm leads on
                        // to the login screen; false goes straight to login.
                        if(((Boolean)attr.values[0]).booleanValue())
                            Navigator.navigate(new Attribute((byte)-2, Strings.falseValue));
                        else
                            Navigator.navigate(new Attribute((byte)-3));
                        return;
                    }
                    try {
                        boolean restored = false;
                        byte[][] records = Strings.readRecords(recordStoreName);
                        int slot = -1;
                        UserPresence empty = new UserPresence("", null);
                        // slot starts at -1, so each pre-increment reads the next slot. The first
                        // slot is the account.
                        account = empty.fromBytes(records[++slot]);
                        // Session data is present only when more than one record exists and the
                        // second is non-empty; the empty record 2 written by clearSession makes
                        // this test fail, so a logged-out session is not restored.
                        if((records.length != 1) && (records[++slot] != null) && !new String(records[slot]).equals("")) {
                            ProtocolRequests.localAddress = new String(records[slot]);
                            // Eight counts follow in the order saveAccount writes them. A damaged
                            // count makes parseInt throw, which falls to the catch below and
                            // replaces the account with an empty one.
                            int groupCount = Integer.parseInt(new String(records[++slot]));
                            int contactCount = Integer.parseInt(new String(records[++slot]));
                            int conversationCount = Integer.parseInt(new String(records[++slot]));
                            int blockedCount = Integer.parseInt(new String(records[++slot]));
                            int onlineCount = Integer.parseInt(new String(records[++slot]));
                            int busyCount = Integer.parseInt(new String(records[++slot]));
                            int awayCount = Integer.parseInt(new String(records[++slot]));
                            int offlineCount = Integer.parseInt(new String(records[++slot]));
                            // Each group record is two UTF strings, name then label, written by
                            // saveAccount from a MenuItem.
                            for(int i = 0; i < groupCount; i++) {
                                MenuItem group = new MenuItem("", "");
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                group.name = in.readUTF();
                                group.label = in.readUTF();
                                account.addGroup(group);
                            }
                            for(int i = 0; i < contactCount; i++)
                                account.addContact(new ListEntry("", "", "").deserialize(records[++slot]));
                            for(int i = 0; i < conversationCount; i++)
                                account.addConversation(new HistoryLog("").deserialize(records[++slot]));
                            // Each id list occupies one record and only exists when its count is
                            // above zero, matching the slots saveAccount leaves out for empty
                            // lists; reading a slot for a zero count would shift every later read.
                            if(blockedCount > 0) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                String[] ids = new String[blockedCount];
                                for(int i = 0; i < blockedCount; i++)
                                    ids[i] = in.readUTF();
                                account.addBlockedIds(ids);
                            }
                            // The status lists store user ids, each looked up in the contacts
                            // restored above, so contacts must be read before these four lists.
                            if(onlineCount > 0) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                for(int i = 0; i < onlineCount; i++)
                                    account.onlineContacts.addElement(account.contacts.get(in.readUTF()));
                            }
                            if(busyCount > 0) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                for(int i = 0; i < busyCount; i++)
                                    account.busyContacts.addElement(account.contacts.get(in.readUTF()));
                            }
                            if(awayCount > 0) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                for(int i = 0; i < awayCount; i++)
                                    account.awayContacts.addElement(account.contacts.get(in.readUTF()));
                            }
                            if(offlineCount > 0) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[++slot]));
                                for(int i = 0; i < offlineCount; i++)
                                    account.offlineContacts.addElement(account.contacts.get(in.readUTF()));
                            }
                            restored = true;
                        }
                        // After a restore the store is cut back to the account record alone, so
                        // starting again without hiding does not restore this session a second
                        // time.
                        if(restored) {
                            Strings.deleteRecordStore(recordStoreName);
                            Strings.save(recordStoreName, new byte[][]{account.toBytes()});
                            SmsListener.startListening();
                            Navigator.navigate(contactListCommand);
                            return;
                        }
                        // Saved auto-login: the progress alert appears with command 26 as its next
                        // step, and the stored id and password are sent.
                        if(account.autoLogin) {
                            showAlert(Strings.getString("gauge.login"), Strings.getString("131"), new Attribute((byte)26));
                            ProtocolRequests.sendLoginRequest(account.getUserId(), account.password);
                            return;
                        }
                    } catch (Throwable fault) {
                        account = new UserPresence("", "");
                    }
                    Navigator.navigate(new Attribute((byte)-3));
                    return;
                }
                // Login confirmed from the login or terms screen. values are id, password, save
                // flag, status label and auto-login flag, as built by screen -4. Without the save
                // flag the password is cleared and auto-login forced off, so only the id stays in
                // the account.
                case 2: {
                    String userId = (String)attr.values[0];
                    String password = (String)attr.values[1];
                    boolean savePassword = ((Boolean)attr.values[2]).booleanValue();
                    String statusText = (String)attr.values[3];
                    boolean autoLogin = ((Boolean)attr.values[4]).booleanValue();
                    account.setUserId(userId);
                    if(savePassword) {
                        account.setPassword(password);
                        account.autoLogin = autoLogin;
                    } else {
                        account.setPassword("");
                        account.autoLogin = false;
                    }
                    // Maps the chosen status label to a code: the online label gives 2, the busy
                    // label 3, label key 40 gives 4 and label key 44 gives 8. A label matching
                    // none leaves the status unchanged.
                    if(statusText.equals(Strings.getString("status_online"))) {
                        account.setStatus((byte)2);
                    } else if(statusText.equals(Strings.getString("status_busy"))) {
                        account.setStatus((byte)3);
                    } else if(statusText.equals(Strings.getString("40"))) {
                        account.setStatus((byte)4);
                    } else if(statusText.equals(Strings.getString("44"))) {
                        account.setStatus((byte)8);
                    }
                    showAlert(Strings.getString("sign_in.title"), Strings.getString("gauge.verify_login_details"), new Attribute((byte)26));
                    ProtocolRequests.sendLoginRequest(userId, password);
                    return;
                }
                // Rewrites the store with the account record only, which also drops a saved
                // session, then sends the current presence. A failed write is ignored and the
                // presence is still sent.
                case 6: {
                    try {
                        if(Strings.recordStoreExists(recordStoreName))
                            Strings.deleteRecordStore(recordStoreName);
                        Strings.save(recordStoreName, new byte[][]{account.toBytes()});
                    } catch (IOException fault) {
                    }
                    ProtocolRequests.sendContactUpdate(account.getPresenceCode(), account.getPresenceLabel(), null);
                    return;
                }
                // values[0] is a group to expand or collapse, or null, in which case values[1]
                // picks the flat list's online (true) or offline (false) section.
                case 7: {
                    Object target = attr.values[0];
                    if(target != null) {
                        MenuItem group = (MenuItem)target;
                        group.enabled = !group.enabled;
                    } else if(((Boolean)attr.values[1]).booleanValue()) {
                        onlineExpanded = !onlineExpanded;
                    } else {
                        offlineExpanded = !offlineExpanded;
                    }
                    // A search field in the footer means a filtered list is on screen; passing it
                    // back keeps the filter across the rebuild.
                    TextField searchField = (TextField)Navigator.currentMenu().footer;
                    if(searchField != null) {
                        Navigator.navigate(new Attribute((byte)-5, searchField));
                        return;
                    }
                    Navigator.navigate(contactListCommand);
                    return;
                }
                // End all conversations. values[0] true, from the logout confirmation, logs out
                // through command 23 instead, and clearSession there empties the conversations
                // anyway.
                case 11: {
                    if((attr.size() > 0) && ((Boolean)attr.values[0]).booleanValue()) {
                        Navigator.navigate(new Attribute((byte)23, Strings.falseValue));
                        return;
                    } else {
                        // Each conversation partner that is a contact is re-sorted by status:
                        // status 1 goes through sortIntoOfflineList, any other through
                        // sortIntoBusyList. Partners not in contacts are only dropped with the
                        // conversations.
                        Enumeration items = account.conversations.elements();
                        while(items.hasMoreElements()) {
                            HistoryLog record = (HistoryLog)items.nextElement();
                            ListEntry entry = (ListEntry)account.contacts.get(record.name);
                            if(entry != null) {
                                if(entry.getStatus() == 1)
                                    account.sortIntoOfflineList(entry, false, true);
                                else
                                    account.sortIntoBusyList(entry, true);
                            }
                        }
                        account.conversations.clear();
                        // The email entries in extraAttributes are counted as conversations by the
                        // list screens, so they are cleared here as well.
                        Vector fav = account.extraAttributes;
                        if(fav != null)
                            fav.removeAllElements();
                        Navigator.navigate(contactListCommand);
                        return;
                    }
                }
                // Status menu choice: values[0] is a Byte code, 2, 3, 4 or 8 from screen -8, and
                // the new presence is sent before the list returns.
                case 13: {
                    account.setStatus(((Byte)attr.values[0]).byteValue());
                    ProtocolRequests.sendContactUpdate(account.getPresenceCode(), account.getPresenceLabel(), null);
                    Navigator.navigate(contactListCommand);
                    return;
                }
                case 21: {
                    ListEntry entry = (ListEntry)attr.values[0];
                    if(((Boolean)attr.values[1]).booleanValue()) {
                        // Block and delete sets the block-change flag (pendingBlockChange) before sending the
                        // block. Removal from each of the contact's groups is sent either way.
                        account.pendingBlockChange = true;
                        showAlert(Strings.getString("block_and_delete.title"), Strings.getString("137"), new Attribute((byte)101));
                        ProtocolRequests.sendAddUser(entry.getUserId());
                    } else {
                        showAlert(Strings.getString("118"), Strings.getString("136"), new Attribute((byte)101));
                    }
                    // entry.extras holds the contact's group names; one request per name is sent
                    // with the contact's id. An entry with no group names sends none.
                    Vector groupNames = entry.extras;
                    int max = groupNames.size();
                    for(int i = 0; i < max; i++)
                        ProtocolRequests.sendGroupInvite((String)groupNames.elementAt(i), entry.getUserId());
                    return;
                }
                // Finishing or editing the id field on the login screen clears the password and
                // unchecks both boxes, re-arming their warning commands, so a password is not kept
                // for a different id.
                case 28: {
                    TextField field = (TextField)attr.values[0];
                    field.clear();
                    CheckableItem main = (CheckableItem)attr.values[1];
                    CheckableItem secondary = (CheckableItem)attr.values[2];
                    main.setChecked(false);
                    secondary.setChecked(false);
                    main.setCommand(new Attribute((byte)-13, new Object[]{main, secondary}));
                    secondary.setCommand(new Attribute((byte)-14, new Object[]{main, secondary}));
                    Navigator.topMenu().invalidate();
                    Navigator.requestRepaint();
                    return;
                }
                // Unchecks boxes. flag true, from the save-password box, clears both, since
                // command 2 only honours auto-login together with a saved password; flag false
                // clears only auto-login. The cleared boxes get their warning commands back, so
                // checking again shows the warning screen.
                case 5: {
                    Boolean flag = (Boolean)attr.values[0];
                    CheckableItem main = (CheckableItem)attr.values[1];
                    CheckableItem secondary = (CheckableItem)attr.values[2];
                    if(flag.booleanValue()) {
                        main.setChecked(false);
                        main.setCommand(new Attribute((byte)-13, new Object[]{main, secondary}));
                    }
                    secondary.setChecked(false);
                    secondary.setCommand(new Attribute((byte)-14, new Object[]{main, secondary}));
                    Navigator.topMenu().invalidate();
                    Navigator.requestRepaint();
                    return;
                }
                // Confirm on the request screen: with the 89_1 label the email is sent with false
                // and removed from extraAttributes before going back; any other label sends true
                // and continues to command 18 to add the email as a contact.
                case 30: {
                    FormItem caller = (FormItem)attr.values[0];
                    String email = (String)attr.values[1];
                    if(caller.getLabel().toString().equals(Strings.getString("89_1"))) {
                        ProtocolRequests.sendSettingChange(email, false);
                        account.extraAttributes.removeElement(email);
                        Navigator.navigate(backCommand);
                    } else {
                        ProtocolRequests.sendSettingChange(email, true);
                        Navigator.navigate(new Attribute((byte)18, attr.values[1]));
                    }
                    return;
                }
                case 23: {
                    showAlert(Strings.getString("sk.logout"), Strings.getString("138"), new Attribute((byte)-3));
                    // Session data and the address are cleared, so back with no history lands on
                    // login. values[0] true sets account.exitAfterLogout.
                    clearSession();
                    // The disconnect goes out after the in-memory session is cleared; the alert
                    // shown first carries -3, the login screen, as its next command.
                    ProtocolRequests.sendDisconnect();
                    SmsListener.stopListening();
                    ProtocolRequests.localAddress = null;
                    if(((Boolean)attr.values[0]).booleanValue())
                        account.exitAfterLogout = true;
                    return;
                }
                // Passes values[0] to platformRequest and then ends the MIDlet at once.
                case 24: {
                    Midlet.instance.platformRequest((String)attr.values[0]);
                    Midlet.instance.destroyApp(true);
                    return;
                }
                // Hide: saveAccount writes the whole session before exit (103), so command 1 can
                // restore it on the next start. This alert has no next command.
                case 25: {
                    showAlert(Strings.getString("hide.title"), Strings.getString("139"), null);
                    SmsListener.stopListening();
                    saveAccount();
                    Navigator.navigate(new Attribute((byte)103));
                    return;
                }
                case 26: {
                    // This command follows the login progress alerts. loggingOut is set here and is
                    // not cleared anywhere in this class.
                    loggingOut = true;
                    SmsListener.stopListening();
                    showAlert(Strings.getString("sk.logout"), Strings.getString("138"), new Attribute((byte)-3));
                    ProtocolRequests.sendDisconnect();
                    return;
                }
                // Runs after confirming the disclaimer. Loads the reply for the key built from
                // theme.mawsServerUrl and theme.addSocMethod: a reply containing OK goes to
                // startup with false, other text shows error 147, and no data shows error 146;
                // both errors offer only exit.
                case 42: {
                    showAlert(Strings.getString("158"), Strings.getString("158"), new Attribute((byte)26));
                    byte[] data = Strings.loadRecord(new StringBuffer().append(theme.mawsServerUrl).append(theme.addSocMethod).toString());
                    if((data != null) && (data.length > 0)) {
                        String webPresence = new String(data);
                        if(webPresence.indexOf("OK") != -1)
                            Navigator.navigate(new Attribute((byte)1, Strings.falseValue));
                        else
                            Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("147"), new Attribute((byte)103)}));
                    } else {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), new Attribute((byte)103)}));
                    }
                    return;
                }
                // First check after the splash, with the key from theme.mawsServerUrl and
                // theme.checkSocMethod. ITEM_NOT_EXIST is tested before OK, so a reply holding
                // both shows the disclaimer whose confirm runs 42; OK alone runs startup with
                // true. Other replies and empty data give errors 147 and 146 as in command 42.
                case 41: {
                    byte[] data = Strings.loadRecord(new StringBuffer().append(theme.mawsServerUrl).append(theme.checkSocMethod).toString());
                    if((data != null) && (data.length > 0)) {
                        String webPresence = new String(data);
                        if(webPresence.indexOf("ITEM_NOT_EXIST") != -1)
                            Navigator.navigate(new Attribute((byte)-2, Strings.trueValue));
                        else if(webPresence.indexOf("OK") != -1)
                            Navigator.navigate(new Attribute((byte)1, Strings.trueValue));
                        else
                            Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("147"), new Attribute((byte)103)}));
                    } else {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("146"), new Attribute((byte)103)}));
                    }
                    return;
                }
                // Delete softkey of a text field: removes one character through deleteChar.
                case 100: {
                    ((TextField)attr.values[0]).deleteChar();
                    return;
                }
                // Back. Navigator.pop runs first, then the history decides. With none left, the
                // login screen opens when there is no session address, otherwise the contact list,
                // both dispatched directly rather than through navigate.
                case 102: {
                    Navigator.pop();
                    if(history.isEmpty()) {
                        if(ProtocolRequests.localAddress == null)
                            dispatchCommand(new Attribute((byte)-3));
                        else
                            dispatchCommand(contactListCommand);
                        return;
                    }
                    // List, conversation and chat screens are rebuilt rather than reshown, so they
                    // reflect changes made while another screen was open; any other menu is shown
                    // again as it was and resumed.
                    Menu old = (Menu)history.pop();
                    switch(old.alignment) {
                        case -5: {
                            TextField field = (TextField)old.footer;
                            if(field != null)
                                Navigator.navigate(new Attribute((byte)-5, field));
                            else
                                Navigator.navigate(new Attribute((byte)-5));
                            return;
                        }
                        // The conversation list returns only while conversations or pending email
                        // entries remain; otherwise back lands on the contact list.
                        case -10: {
                            Vector fav = account.extraAttributes;
                            if(((fav != null) && (fav.size() != 0)) || (account.conversations.size() != 0))
                                Navigator.navigate(new Attribute((byte)-10));
                            else
                                Navigator.navigate(contactListCommand);
                            return;
                        }
                        case -9: {
                            // The chat is rebuilt from currentChatId, the open chat's id. An id that is
                            // not a contact gets an entry built from the id alone.
                            String name = account.currentChatId;
                            ListEntry entry = (ListEntry)account.contacts.get(name);
                            if(entry == null)
                                entry = new ListEntry(name, null, null);
                            Navigator.navigate(new Attribute((byte)-9, new Object[]{entry, old.footer}));
                            return;
                        }
                        default: {
                            Navigator.show(old);
                            Navigator.resume();
                            return;
                        }
                    }
                }
                case 103: {
                    Midlet.instance.destroyApp(true);
                    return;
                }
                // Send from the chat screen. Own status 8 or 1 stops sending with an error. values
                // are the text field, the conversation log and the partner entry, in the order
                // screen -9 builds them.
                case 9: {
                    if((account.getStatus() == 8) || (account.getStatus() == 1)) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("error.title"), Strings.getString("im.error.content"), backCommand}));
                        return;
                    }
                    TextField field = (TextField)attr.values[0];
                    String text = field.getLabel().toString();
                    // An empty field does nothing and keeps the screen as it is.
                    if((text == null) || (text.length() == 0))
                        return;
                    HistoryLog record = (HistoryLog)attr.values[1];
                    ListEntry entry = (ListEntry)attr.values[2];
                    // Sending is allowed to ids that are not contacts, to contacts not at status
                    // 1, or to anyone when theme.interactWithOfflineContact is set; otherwise the
                    // offline error appears.
                    if(!account.contacts.containsKey(entry.getUserId()) || (entry.getStatus() != 1) || theme.interactWithOfflineContact) {
                        // The line is logged with label key 92, which the chat screen uses to tell
                        // outgoing lines; for a blocked id the text is logged but not sent,
                        // followed by notice 93.
                        record.addRecord(Strings.getString("92"), text);
                        if(account.blockedIds.containsKey(entry.getUserId())) {
                            // The empty label marks a notice line, which the chat screen draws in
                            // the bold font.
                            record.addRecord("", Strings.getString("93"));
                        } else {
                            String[] members = new String[]{entry.getUserId()};
                            ProtocolRequests.sendMessage(members, account.getUserId(), text);
                        }
                        // The field is cleared and handed back so the rebuilt chat reuses the same
                        // field object.
                        field.setLabelText("");
                        Navigator.navigate(new Attribute((byte)-9, new Object[]{entry, field}));
                    } else {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("offline_msg.text"), backCommand}));
                    }
                    return;
                }
                // Confirm on the send-to form. Own status 8 or 1 gives the same error as command
                // 9. A domain label starting with @ is appended to the typed name, so a and @x
                // give a@x. The result must pass isValidEmail; a known contact's entry is reused,
                // otherwise a bare entry opens the chat.
                case 15: {
                    if((account.getStatus() == 8) || (account.getStatus() == 1)) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("error.title"), Strings.getString("im.error.content"), backCommand}));
                        return;
                    }
                    String nickname = ((TextField)attr.values[0]).getLabel().toString();
                    String domainText = ((FormItem)attr.values[1]).getLabel().toString();
                    if(domainText.startsWith("@"))
                        nickname = new StringBuffer().append(nickname).append(domainText).toString();
                    if(!Strings.isValidEmail(nickname)) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("97"), backCommand}));
                        return;
                    } else {
                        ListEntry entry = (ListEntry)account.contacts.get(nickname);
                        if(entry == null)
                            entry = new ListEntry(nickname, null, null);
                        Navigator.navigate(new Attribute((byte)-9, entry));
                        return;
                    }
                }
                // Ends one conversation: values[0] is the partner id. A contact partner is
                // re-sorted by status as in command 11, then its log is removed and the list
                // shown.
                case 12: {
                    String name = attr.values[0].toString();
                    ListEntry entry = (ListEntry)account.contacts.get(name);
                    if(entry != null) {
                        if(entry.getStatus() == 1)
                            account.sortIntoOfflineList(entry, false, true);
                        else
                            account.sortIntoBusyList(entry, true);
                    }
                    account.conversations.remove(name);
                    Navigator.navigate(contactListCommand);
                    return;
                }
                // Status selector arrows on the login screen. Right goes online, label 40, busy,
                // online; left runs the reverse. A label matching none of the three leaves
                // nextText and newIcon null.
                case 36: {
                    boolean direction = ((Boolean)attr.values[0]).booleanValue();
                    FormItem caller = (FormItem)attr.values[1];
                    String nextText = null;
                    ImageStrip newIcon = null;
                    if(caller.getLabel().toString().equals(Strings.getString("status_online"))) {
                        nextText = Strings.getString(direction ? "40" : "status_busy");
                        newIcon = direction ? theme.awayIcon : theme.busyIcon;
                    } else if(caller.getLabel().toString().equals(Strings.getString("status_busy"))) {
                        nextText = Strings.getString(direction ? "status_online" : "40");
                        newIcon = direction ? theme.onlineIcon : theme.awayIcon;
                    } else if(caller.getLabel().toString().equals(Strings.getString("40"))) {
                        nextText = Strings.getString(direction ? "status_busy" : "status_online");
                        newIcon = direction ? theme.busyIcon : theme.onlineIcon;
                    }
                    // The two leading items, an ImageStrip one third as wide as the icon and the
                    // icon itself, are removed and added again for the new status; with a 30-pixel
                    // icon the first strip is 10 wide.
                    caller.removeLastLeadingItem();
                    caller.removeLastLeadingItem();
                    caller.addLeadingItem(new ImageStrip(newIcon.width / 3, newIcon.height));
                    caller.addLeadingItem(newIcon);
                    caller.setLabelTextAligned(nextText, false);
                    Navigator.requestRepaint();
                    return;
                }
                // Block: shows the alert with 101 as its next command, then sends values[0], the
                // id, through sendAddUser.
                case 19: {
                    showAlert(Strings.getString("112"), Strings.getString("134"), new Attribute((byte)101));
                    ProtocolRequests.sendAddUser((String)attr.values[0]);
                    return;
                }
                // Refresh: goes back first, then asks the server for status with
                // sendStatusRequest.
                case 37: {
                    Navigator.navigate(backCommand);
                    ProtocolRequests.sendStatusRequest();
                    return;
                }
                // Settings save. nickField and autoCheck are null when screen -11 left them out.
                // An empty name falls back to getDefaultDisplayName, and an unchanged name sends
                // nothing.
                case 16: {
                    TextField nickField = (TextField)attr.values[0];
                    String nickname;
                    if((nickField != null) && !(nickname = nickField.getLabel().toString()).equals(account.getDisplayName())) {
                        account.setDisplayName(nickname.equals("") ? account.getDefaultDisplayName() : nickname);
                        ProtocolRequests.sendContactUpdate(account.getPresenceCode(), null, account.getDisplayName());
                    }
                    CheckableItem autoCheck = (CheckableItem)attr.values[1];
                    if(autoCheck != null)
                        account.autoLogin = autoCheck.checked;
                    account.soundsEnabled = ((CheckableItem)attr.values[2]).checked;
                    account.showOffline = ((CheckableItem)attr.values[3]).checked;
                    account.showGroups = ((CheckableItem)attr.values[4]).checked;
                    // Replacing only record 1, the account, leaves a saved session in later
                    // records intact; without a store a new one holding just the account is
                    // created.
                    if(Strings.recordStoreExists(recordStoreName))
                        Strings.setRecord(recordStoreName, 1, account.toBytes());
                    else
                        Strings.save(recordStoreName, new byte[][]{account.toBytes()});
                    Navigator.navigate(backCommand);
                    return;
                }
                // Unblock: sends values[0], the id, through sendRemoveUser after the alert.
                case 20: {
                    showAlert(Strings.getString("unblock_contact.title"), Strings.getString("135"), new Attribute((byte)101));
                    ProtocolRequests.sendRemoveUser((String)attr.values[0]);
                    return;
                }
                // Closing a new-message notice: when the entry is among the contacts it goes
                // through sortIntoAwayList, then the screen goes back.
                case 29: {
                    ListEntry entry = (ListEntry)attr.values[0];
                    if(account.contacts.contains(entry))
                        account.sortIntoAwayList(entry);
                    Navigator.navigate(backCommand);
                    return;
                }
                // Domain selector of the add-contact and send-to forms. The cycle is the one of
                // command 3, with contact hints and no password to clear.
                case 38: {
                    boolean direction = ((Boolean)attr.values[0]).booleanValue();
                    FormItem prompt = (FormItem)attr.values[1];
                    FormItem hint = (FormItem)attr.values[2];
                    int count = theme.loginDomainCount + 1;
                    for(int i = 0; i < count; i++) {
                        String domain = Strings.getString(new StringBuffer().append("domain_").append(i).toString());
                        int next = (direction ? i + 1 : i + count - 1) % count;
                        if(domain.equals(prompt.getLabel().toString())) {
                            String newDomain = Strings.getString(new StringBuffer().append("domain_").append(next).toString());
                            prompt.setLabelTextAligned(newDomain, true);
                            if(next == count - 1) {
                                hint.setLabelText(Strings.getString("enter_contact_full_address.text"));
                            } else if(i == count - 1)
                                hint.setLabelText(Strings.getString("enter_contact_address.text"));
                            // Label byte 35 is set whenever a label matched, whether or not the
                            // hint text changed in this step.
                            hint.setLabelByte((byte)35);
                            break;
                        }
                    }
                    Navigator.currentMenu().invalidate();
                    Navigator.requestRepaint();
                    return;
                }
                // Input mode chosen on screen -29: values[1] is the mode index given to the field,
                // then back closes the menu.
                case 39: {
                    ((TextField)attr.values[0]).setModeIndex(((Integer)attr.values[1]).intValue());
                    Navigator.navigate(backCommand);
                    return;
                }
                // Confirm on the add-contact form: the address is built as in command 15 and a
                // valid one goes to command 18; an invalid one shows error 97.
                case 17: {
                    TextField field = (TextField)attr.values[0];
                    FormItem prompt = (FormItem)attr.values[1];
                    String nickname = field.getLabel().toString();
                    String domainText = prompt.getLabel().toString();
                    if(domainText.startsWith("@"))
                        nickname = new StringBuffer().append(nickname).append(domainText).toString();
                    if(!Strings.isValidEmail(nickname)) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("97"), backCommand}));
                    } else {
                        Navigator.navigate(new Attribute((byte)18, nickname));
                        return;
                    }
                    return;
                }
                // Emoticon insert. values[1] true means values[2] is the key string from a grid
                // cell; false means values[2] is the grid group, whose current command's third
                // value gives the key. Either way the text is inserted and the grid closed by
                // going back.
                case 35: {
                    TextField field = (TextField)attr.values[0];
                    String value;
                    if(((Boolean)attr.values[1]).booleanValue())
                        value = (String)attr.values[2];
                    else {
                        MenuGroup group = (MenuGroup)attr.values[2];
                        value = (String)group.getCommand().values[2];
                    }
                    field.insertText(value);
                    Navigator.navigate(backCommand);
                    return;
                }
                // Closes the alert over the top menu and redraws that menu.
                case 101: {
                    Navigator.getScreen().hideAlert();
                    Navigator.topMenu().invalidate();
                    Navigator.requestRepaint();
                    return;
                }
                // Add contact. With contactLimitReached set, an error quoting theme.maxContacts
                // appears instead of any request.
                case 18: {
                    if(account.contactLimitReached) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.format("99", new String[]{Integer.toString(theme.maxContacts)}), backCommand}));
                        return;
                    }
                    String nickname = (String)attr.values[0];
                    showAlert(Strings.getString("add_to_contacts"), Strings.getString("133"), new Attribute((byte)101));
                    // A blocked id is unblocked first, with the block-change flag (pendingBlockChange) set.
                    if(account.blockedIds.containsKey(nickname)) {
                        account.pendingBlockChange = true;
                        ProtocolRequests.sendRemoveUser(nickname);
                    }
                    // The invite names the first group in account.groups; an id already among the
                    // contacts gets error 98 instead of an invite.
                    String group = ((MenuItem)account.groups.elements().nextElement()).name;
                    if(!account.contacts.containsKey(nickname))
                        ProtocolRequests.sendInvite(group, nickname, nickname);
                    else
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("error.title"), Strings.getString("98"), backCommand}));
                    return;
                }
                default: {
                    return;
                }
            }
        } catch (Throwable fault) {
        }
    }

    /**
     * Builds and shows the screen for a negative type. The type becomes the menu's alignment,
     * which back and other cases read. An enabled current menu is pushed onto history, and when
     * the new type equals the current one its focus index is kept. Some cases return early and
     * show nothing new.
     */
    private static void buildScreen(Attribute attr) {
        byte type = attr.getType();
        Menu screen = new Menu();
        screen.setAlignment(type);
        // Splash, dialogs and option menus use their own border or none; all other screens get the
        // themed background and the application bar.
        if((type != -1) && (type != -6) && (type != -7) && (type != -8) && (type != -28) && (type != -29)) {
            screen.setBorder(theme.themeBackground);
            screen.addHeadItem(theme.applicationBar);
        }
        int savedFocusIndex = -1;
        Menu lastScreen = Navigator.currentMenu();
        if(lastScreen != null) {
            // A rebuild of the same screen type keeps the old focus index; the contact list case
            // also uses it to find the same contact again.
            if(type == lastScreen.getAlignment())
                savedFocusIndex = lastScreen.getFocusIndex();
            if(lastScreen.isEnabled())
                history.push(lastScreen);
        }
        switch(type) {
            // Splash: disabled so back skips it; it starts the startup check, command 41.
            case -1: {
                screen.disable();
                screen.setBorder(theme.getSprite("SPLASH_BG", false));
                Navigator.navigate(new Attribute((byte)41));
                break;
            }
            case -100: {
                if(Navigator.currentMenu().getAlignment() == -100) {
                    // Already open. The -100 screen is never pushed, so history keeps the chat.
                    return;
                }
                // The native editor opens for the field in values[0]; values[1] true restricts it
                // to PASSWORD input. This disabled menu still goes to Navigator.show, and its -100
                // alignment tells screens -101 and -15 to switch the display back.
                screen.disable();
                if((attr.size() > 1) && ((Boolean)attr.getValue(1)).booleanValue()) {
                    Display.getDisplay(Midlet.instance).setCurrent(new TextEditScreen("", ((TextField)attr.getValue(0)), theme.maxCharsPerMsg, javax.microedition.lcdui.TextField.PASSWORD));
                } else {
                    Display.getDisplay(Midlet.instance).setCurrent(new TextEditScreen("", ((TextField)attr.getValue(0)), theme.maxCharsPerMsg, javax.microedition.lcdui.TextField.ANY));
                }
                break;
            }
            // Dialog. values[0] true picks the message icon, false the warning icon; values[1] is
            // a title or null; values[2] the text; values[3] the first command. A fifth value adds
            // a second command with yes and no labels, and sixth and seventh values replace those
            // labels.
            case -101: {
                // Coming from the native editor, the display is returned to the canvas so the
                // dialog appears there.
                if(Navigator.currentMenu().getAlignment() == -100)
                    Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
                screen.disable();
                String title = (String)attr.getValue(1);
                if(title != null) {
                    FormItem header = new FormItem();
                    header.setLabelText(title);
                    header.setLabelByte((byte)48);
                    header.setNormalColor(theme.titleTextColor);
                    header.setFont(theme.titleFont);
                    screen.addHeadItem(header);
                }
                screen.addHeadItem(theme.gradientContainer);
                FormItem icon = new FormItem();
                if(((Boolean)attr.getValue(0)).booleanValue()) {
                    icon.setIcon(theme.messageBackground);
                } else
                    icon.setIcon(theme.warningBackground);
                icon.markCentered();
                icon.setBottomPadding(theme.itemsSeparator);
                screen.addItem(icon);
                FormItem prompt = new FormItem();
                prompt.setLabelText((String)attr.getValue(2));
                prompt.setLabelByte((byte)48);
                screen.addItem(prompt);
                if(attr.size() > 4) {
                    if(attr.size() > 5) {
                        screen.addCommand((String)attr.getValue(5), (Attribute)attr.getValue(3), false);
                        screen.addCommand((String)attr.getValue(6), (Attribute)attr.getValue(4), true);
                    } else {
                        screen.addCommand(Strings.getString("sk.yes"), (Attribute)attr.getValue(3), false);
                        screen.addCommand(Strings.getString("sk.no"), (Attribute)attr.getValue(4), true);
                    }
                } else {
                    screen.addCommand(Strings.getString("sk.confirm"), (Attribute)attr.getValue(3), false);
                }
                break;
            }
            // Disclaimer: values[0] true sends confirm to command 42, false to the login screen;
            // exit is the other softkey.
            case -2: {
                screen.disable();
                screen.setBorder(theme.themeBackground);
                FormItem disclaimer = new FormItem();
                disclaimer.setLabelText(Strings.getString("disclaimer.text"));
                disclaimer.setLabelByte((byte)32);
                screen.addItem(disclaimer);
                screen.setFooter(theme.gradientContainer);
                if(((Boolean)attr.getValue(0)).booleanValue())
                    screen.addCommand(Strings.getString("sk.confirm"), new Attribute((byte)42), true);
                else
                    screen.addCommand(Strings.getString("sk.confirm"), new Attribute((byte)-3), true);
                screen.addCommand(Strings.getString("sk.exit"), new Attribute((byte)103), false);
                break;
            }
            // Login screen. History is emptied, so back from here goes through the empty-history
            // branch of command 102.
            case -3: {
                resetNavigation();
                screen.setBorder(theme.themeBackground);
                String title = Strings.getString("login.title");
                FormItem header = new FormItem();
                header.setLabelTextAligned(title, true);
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem prompt = new FormItem();
                prompt.setLabelText(Strings.getString("enter_user.text"));
                prompt.setLabelByte((byte)32);
                screen.addItem(prompt);
                TextField field = new TextField(null, theme.maxUsernameChars, true);
                field.setBackground(theme.fieldBackground);
                field.setFocusBackground(theme.fieldFocusBackground);
                field.setHighlighted(true);
                // Allowed text modes 1 and 2; right-to-left themes start in mode 1.
                field.setAllowedModes(new int[]{1,2});
                field.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, field), false);
                if(!Navigator.theme.leftToRight)
                    field.setModeIndex(1);
                screen.addItem(field);
                FormItem domain = new FormItem();
                domain.setIcon(theme.arrowsItemBackground);
                domain.setSelectedIcon(theme.arrowsItemFocusedBackground);
                domain.setLabelText(Strings.getString("domain_0"));
                domain.setLabelByte((byte)10);
                domain.addTrailingItem(theme.arrowPlaceholder);
                domain.setHighlighted(true);
                screen.addItem(domain);
                FormItem passLabel = new FormItem();
                passLabel.setLabelText(Strings.getString("login.password"));
                screen.addItem(passLabel);
                TextField password = new TextField(null, theme.maxPasswordChars, (byte)4, true);
                password.setBackground(theme.fieldBackground);
                password.setFocusBackground(theme.fieldFocusBackground);
                password.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, password), false);
                password.setHighlighted(true);
                if(!Navigator.theme.leftToRight)
                    password.setModeIndex(1);
                screen.addItem(password);
                FormItem statusSelector = new FormItem();
                statusSelector.setIcon(theme.arrowsItemShortBackground);
                statusSelector.setSelectedIcon(theme.arrowsItemShortFocusedBackground);
                statusSelector.setPrefixText(Strings.getString("login_as.label"));
                statusSelector.setHighlighted(true);
                statusSelector.setLabelTextAligned(Strings.getString("status_online"), true);
                // The strip one third of the icon's width comes before the icon; command 36
                // removes and re-adds exactly these two.
                statusSelector.addLeadingItem(new ImageStrip(theme.onlineIcon.getWidth() / 3, theme.onlineIcon.getHeight()));
                statusSelector.addLeadingItem(theme.onlineIcon);
                statusSelector.addTrailingItem(theme.arrowPlaceholder);
                statusSelector.setLeftKeyCommand(new Attribute((byte)36, new Object[]{Strings.falseValue, statusSelector}));
                statusSelector.setRightKeyCommand(new Attribute((byte)36, new Object[]{Strings.trueValue, statusSelector}));
                statusSelector.setLabelByte((byte)10);
                screen.addItem(statusSelector);
                CheckableItem check = new CheckableItem(false);
                check.setLabelText(Strings.getString("save_password.text"));
                check.setHighlighted(true);
                screen.addItem(check);
                CheckableItem check2 = new CheckableItem(false);
                check2.setLabelText(Strings.getString("auto_login.text"));
                check2.setHighlighted(true);
                screen.addItem(check2);
                // The domain arrows carry all the login widgets so command 3 can clear the
                // password and reset both checkboxes.
                domain.setRightKeyCommand(new Attribute((byte)3, new Object[]{Strings.trueValue, domain, prompt, password, check, check2}));
                domain.setLeftKeyCommand(new Attribute((byte)3, new Object[]{Strings.falseValue, domain, prompt, password, check, check2}));
                // Editing or finishing the id runs command 28, which clears the password and
                // unchecks both boxes.
                Attribute eventCmd = new Attribute((byte)28, new Object[]{password, check, check2});
                field.setDoneCommand(eventCmd);
                field.setChangeCommand(eventCmd);
                FormItem button = new FormItem();
                button.setIcon(theme.buttonBackground);
                button.setTopPadding(theme.itemsSeparator / 2);
                button.setSelectedIcon(theme.buttonFocusedBackground);
                button.setLabelText(Strings.getString("sk.login"));
                button.setLabelByte((byte)16);
                button.setFont(theme.boldFont);
                button.setHighlighted(true);
                button.markCentered();
                // The login button builds -4 with id field, domain, password, save box, status
                // selector and auto-login box; -4 reads them by these positions.
                button.setCommand(new Attribute((byte)-4, new Object[]{field, domain, password, check, statusSelector, check2}));
                screen.addItem(button);
                FormItem sub = screen.addCommand(Strings.getString("sk.menu"), null, true);
                sub.addSubItem(Strings.getString("sk.settings"), new Attribute((byte)-11));
                sub.addSubItem(Strings.getString("sk.help"), new Attribute((byte)-22));
                sub.addSubItem(Strings.getString("sk.about"), new Attribute((byte)-21));
                sub.addSubItem(Strings.getString("sk.exit"), new Attribute((byte)103));
                // Pre-fill from a saved id: the first domain label the id ends with is chosen, and
                // with no match the loop leaves the last one. Example with id a@x and domain_0 =
                // @x: the field gets a and the selector @x. A chosen label without @ puts the
                // whole id in the field with the full-address hint.
                if(!account.getUserId().equals("")) {
                    String domainText = null;
                    int count = theme.loginDomainCount + 1;
                    for(int i = 0; i < count; i++) {
                        domainText = Strings.getString(new StringBuffer().append("domain_").append(i).toString());
                        if(account.getUserId().endsWith(domainText))
                            break;
                    }
                    if(domainText.startsWith("@"))
                        field.setLabelTextAligned(account.getUserId().substring(0, account.getUserId().indexOf('@')), true);
                    else {
                        field.setLabelTextAligned(account.getUserId(), true);
                        prompt.setLabelText(Strings.getString("enter_full_address.text"));
                    }
                    domain.setLabelTextAligned(domainText, true);
                    String savedPassword = account.getPassword();
                    // A saved password checks the save box, copies the auto-login flag and moves
                    // focus to the last item, the login button.
                    if(savedPassword.length() > 0) {
                        password.setLabelTextAligned(savedPassword, true);
                        check.setChecked(true);
                        check2.setChecked(account.isAutoLogin());
                        screen.focusLast();
                    }
                    // The status goes back to 2 to match the selector, which starts on the online
                    // label.
                    account.setStatus((byte)2);
                } else
                    account = new UserPresence("", "");

                // Checked boxes get command 5, which unchecks them; unchecked ones get the warning
                // screens -13 and -14, which check them.
                check.setCommand(check.isChecked() ? new Attribute((byte)5, new Object[] {Strings.trueValue, check, check2}) : new Attribute((byte)-13, new Object[] {check, check2}));
                check2.setCommand(check2.isChecked() ? new Attribute((byte)5, new Object[] {Strings.falseValue, check, check2}) : new Attribute((byte)-14, new Object[] {check, check2}));
                break;
            }
            // Login submit, disabled so the terms screen it may show stays out of history. An
            // empty id or password shows an error dialog instead.
            case -4: {
                screen.disable();
                String userId = ((TextField)attr.getValue(0)).getLabel().toString();
                String domainText = ((FormItem)attr.getValue(1)).getLabel().toString();
                String password = ((TextField)attr.getValue(2)).getLabel().toString();
                boolean savePassword = ((CheckableItem)attr.getValue(3)).isChecked();
                String statusText = ((FormItem)attr.getValue(4)).getLabel().toString();
                boolean autoLogin = ((CheckableItem)attr.getValue(5)).isChecked();
                if((userId.length() == 0) || (password.length() == 0)) {
                    Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.falseValue, Strings.getString("error.title"), Strings.getString("missing_login_details.error"), backCommand}));
                } else {
                    // Domain labels starting with @ are appended to the id: a and @x give a@x.
                    if(domainText.startsWith("@"))
                        userId = new StringBuffer(userId).append(domainText).toString();
                    Attribute connectCmd = new Attribute((byte)2, new Object[]{
                            userId,
                            password,
                            savePassword ? Strings.trueValue : Strings.falseValue,
                            statusText,
                            autoLogin ? Strings.trueValue : Strings.falseValue});
                    // The id of the saved account logs in at once; a different id must accept the
                    // terms first, and accept runs command 2 with the same values.
                    if(account.getUserId().equals(userId)) {
                        Navigator.navigate(connectCmd);
                    } else {
                        FormItem header = new FormItem();
                        header.setTopPadding(theme.itemsSeparator / 6);
                        header.setLabelText(Strings.getString("tou.title"));
                        header.setLabelByte((byte)48);
                        header.setNormalColor(theme.titleTextColor);
                        header.setFont(theme.titleFont);
                        header.setBottomPadding(theme.itemsSeparator / 6);
                        screen.addHeadItem(header);
                        screen.addHeadItem(theme.gradientContainer);
                        FormItem body = new FormItem();
                        body.setLabelText(Strings.getString("tou.text"));
                        body.setLabelByte((byte)32);
                        screen.addItem(body);
                        screen.addCommand(Strings.getString("sk.reject"), backCommand, false);
                        screen.addCommand(Strings.getString("sk.accept"), connectCmd, true);
                    }
                }
                break;
            }
            // Contact list. History is emptied. When rebuilding over itself, the ItemKey in the
            // first command value of the focused item is remembered so focus can return to that
            // contact.
            case -5: {
                resetNavigation();
                ItemKey currentTarget = null;
                if((savedFocusIndex > 0) && !account.getContacts().isEmpty())
                    currentTarget = (ItemKey)lastScreen.getItem(savedFocusIndex).getCommand().getValue(0);
                screen.addHeadItem(account.createListEntry());
                // The status message row appears only when the theme supports status text and the
                // message is non-empty.
                if(theme.supportStatusText) {
                    String statusMsg = account.getStatusMessage();
                    if((statusMsg != null) && (statusMsg.length() > 0)) {
                        ImageStrip icon = account.getIcon();
                        FormItem statusLabel = new FormItem(icon.getHeight());
                        statusLabel.setIcon(theme.titleBackground);
                        statusLabel.addLeadingItem(new ImageStrip(icon.getWidth(), icon.getHeight()));
                        statusLabel.setBottomPadding(theme.itemsSeparator / 6);
                        statusLabel.setLabelText(statusMsg);
                        screen.addHeadItem(statusLabel);
                    }
                }
                screen.addHeadItem(theme.gradientContainer);
                // Summary row: counts conversations plus email entries, and becomes selectable,
                // opening -10, only when that total is above zero.
                FormItem item = new FormItem();
                item.setLayoutFlags((byte)0);
                item.setSelectedIcon(theme.optionsFocusedBackground);
                item.markPressed();
                item.setHighlighted(false);
                item.setBottomPadding(theme.itemsSeparator / 6);
                Vector favs = account.getExtraAttributes();
                int total = account.getConversations().size() + ((favs != null) ? favs.size() : 0);
                String message = null;
                // Example: 2 conversations with unread counts 0 and 3 plus 1 email entry give
                // total 3, so the several-conversations text with 3, then unread 3, so format 85
                // with 3. An unread sum of 0 also uses format 85.
                if(total > 0) {
                    StringBuffer summary = new StringBuffer();
                    if(total == 1)
                        summary.append(Strings.getString("one_conversation.text"));
                    else
                        summary.append(Strings.format("several_conversations.text", new String[]{String.valueOf(total)}));
                    int unread = 0;
                    Enumeration conversations = account.getConversations().elements();
                    HistoryLog conv;
                    ListEntry contactEntry;
                    int count;
                    // While summing, partners with unread lines go through sortIntoAwayList and
                    // the rest through sortIntoOnlineList.
                    while(conversations.hasMoreElements()) {
                        conv = (HistoryLog)conversations.nextElement();
                        count = conv.getCount();
                        contactEntry = (ListEntry)account.getContacts().get(conv.getName());
                        if(contactEntry != null) {
                            if(count > 0)
                                account.sortIntoAwayList(contactEntry);
                            else
                                account.sortIntoOnlineList(contactEntry, false);
                        }
                        unread += count;
                    }
                    if(unread == 1)
                        summary.append(Strings.getString("84"));
                    else
                        summary.append(Strings.format("85", new String[]{String.valueOf(unread)}));
                    message = summary.toString();
                    item.setHighlighted(true);
                    item.setCommand(new Attribute((byte)-10));
                } else
                    message = Strings.getString("no_open_conversation.text");
                item.setLabelText(message);
                item.setLabelByte((byte)51);
                item.setFont(theme.boldFont);
                screen.addItem(item);
                Attribute selectionCmd = new Attribute((byte)-6, new Object[]{null, Strings.trueValue});
                screen.addCommand(Strings.getString("sk.menu"), selectionCmd, true);
                // With no contacts only message 83 is added; the break skips the focus search and
                // leaves the screen without a search handler.
                if(account.getContacts().size() == 0) {
                    FormItem noMsg = new FormItem();
                    noMsg.setLabelText(Strings.getString("83"));
                    noMsg.setLabelByte((byte)32);
                    screen.addItem(noMsg);
                    break;
                }
                TextField searchField = null;
                String query = null;
                // A field in values[0] filters the list: only display names starting with its text
                // appear.
                if(attr.size() > 0) {
                    searchField = (TextField)attr.getValue(0);
                    query = searchField.getLabel().toString();
                }
                // Grouped view: each group's header widget, then its contacts while the group is
                // enabled, which command 7 toggles, or message 83 when none match.
                if(account.isShowGroups()) {
                    Enumeration groups = account.getGroups().elements();
                    while(groups.hasMoreElements()) {
                        MenuItem group = (MenuItem)groups.nextElement();
                        screen.addItem(group.createWidget());
                        if(group.isEnabled() && (addContactItems(screen, group.getName(), query) == 0)) {
                            FormItem emptyMsg = new FormItem();
                            emptyMsg.setLabelText(Strings.getString("83"));
                            screen.addItem(emptyMsg);
                        }
                    }
                } else
                    buildContactList(screen, query);
                // Refocus: from the third item on, each command's first value is compared with the
                // remembered contact. Without a match the loop runs to the end and the counter
                // check drops the saved index to -1.
                int counter = 0;
                Enumeration items = screen.getItems().elements();
                while(items.hasMoreElements()) {
                    FormItem menuItem = (FormItem)items.nextElement();
                    if(counter > 1) {
                        Attribute menuCmd = menuItem.getCommand();
                        if(menuCmd != null) {
                            ItemKey value = (ItemKey)menuCmd.getValue(0);
                            if((value != null) && value.equals(currentTarget)) {
                                savedFocusIndex = counter;
                                break;
                            }
                        }
                    }
                    counter++;
                }
                if(counter == screen.getItems().size())
                    savedFocusIndex = -1;
                // A fresh search field is only the screen's handler. A field passed in from a search
                // is also set as the footer, which is how commands 7 and 102 detect an active filter.
                if(searchField == null) {
                    searchField = new TextField("", -1, theme.leftToRight);
                    searchField.setBackground(theme.fieldFocusBackground);
                    searchField.setBottomPadding(theme.itemsSeparator / 2);
                    searchField.enableLabel();
                    if(!theme.leftToRight)
                        searchField.setModeIndex(1);
                    searchField.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, searchField), false);
                    searchField.setDoneCommand(new Attribute((byte)31, searchField));
                    searchField.setResetCommand(new Attribute((byte)-5, searchField));
                    searchField.enableHighlight();
                } else
                    screen.setFooter(searchField);
                // Either field becomes the screen's handler; a new one runs 31 when done and
                // rebuilds the list with itself on reset, while a field from a search also sits in
                // the footer.
                screen.setHandler(searchField);
                break;
            }
            // Main options menu. values[0] is the chosen entry or null, values[1] is true from the
            // contact list and false from the conversation list. Rows whose command is null are
            // left out, so labels and commands must stay index-aligned.
            case -6: {
                screen.disable();
                screen.maximize();
                screen.addItem(theme.separatorItem);
                screen.setBorder(theme.optionsBackground);
                ListEntry entry = (ListEntry)attr.getValue(0);
                boolean online = ((Boolean)attr.getValue(1)).booleanValue();
                // hasConversations also counts the email entries in extraAttributes.
                boolean hasConversations = !(account.getConversations().isEmpty() && ((account.getExtraAttributes() == null) || account.getExtraAttributes().isEmpty()));
                String[] menuLabels = new String[] {
                        Strings.getString("sk.refresh_list"),
                        Strings.getString("sk.send_msg_to"),
                        Strings.getString("sk.add_contact"),
                        Strings.getString("sk.contact_options"),
                        Strings.getString("sk.my_status"),
                        Strings.getString("sk.end_conversation"),
                        Strings.getString("sk.end_all_conversations"),
                        Strings.getString("sk.contact_options"),
                        Strings.getString("sk.settings"),
                        Strings.getString("sk.about"),
                        Strings.getString("sk.help"),
                        Strings.getString("sk.hide"),
                        Strings.getString("sk.logout")};
                // Index 5 calls entry.getUserId() only when the entry is non-null. The last entry
                // asks for confirmation when conversations are open, since logging out clears
                // them; with none it logs out at once.
                Attribute[] menuCmds = new Attribute[] {
                        (online) ? new Attribute((byte)37) : null,
                        (online) ? new Attribute((byte)-20) : null,
                        (online) ? new Attribute((byte)-17) : null,
                        (online && (entry != null)) ? new Attribute((byte)-7, entry) : null,
                        (online) ? new Attribute((byte)-8) : null,
                        (!online && (entry != null)) ? new Attribute((byte)12, entry.getUserId()) : null,
                        hasConversations
                                ? new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("sk.end_all_conversations"), Strings.getString("123"), new Attribute((byte)11), backCommand})
                                : null,
                        (!online && (entry != null))
                                ? new Attribute((byte)-28, entry)
                                : null,
                        new Attribute((byte)-11),
                        new Attribute((byte)-21),
                        new Attribute((byte)-22),
                        new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("hide.title"), Strings.getString("142"), new Attribute((byte)25), backCommand, Strings.getString("sk.confirm"), Strings.getString("sk.cancel")}),
                        hasConversations
                                ? new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("sk.end_all_conversations"), Strings.getString("127"), new Attribute((byte)11, Strings.trueValue), backCommand})
                                : new Attribute((byte)23, Strings.falseValue)};
                for(int i = 0; i < menuCmds.length; i++) {
                    if(menuCmds[i] != null) {
                        FormItem menuItem = new FormItem();
                        menuItem.setSelectedIcon(theme.optionsFocusedBackground);
                        menuItem.setSelectedColor(theme.optionsFocusedTextColor);
                        menuItem.setLabelText(menuLabels[i]);
                        menuItem.setLayoutFlags(Navigator.theme.leftToRight ? (byte)2 : (byte)1);
                        menuItem.setLabelByte(Navigator.theme.leftToRight ? (byte)4 : (byte)8);
                        menuItem.setHighlighted(true);
                        menuItem.setCommand(menuCmds[i]);
                        menuItem.createLinked(Strings.getString("sk.choice"), menuCmds[i], true);
                        screen.addItem(menuItem);
                    }
                }
                screen.addCommand(Strings.getString("sk.close"), backCommand, false);
                break;
            }
            // Contact options. A marked entry gets unblock, command 20, in place of block and
            // block-and-delete. Delete, block and block-and-delete each pass through a confirm
            // dialog first.
            case -7: {
                screen.disable();
                screen.maximize();
                screen.addItem(theme.separatorItem);
                screen.setBorder(theme.optionsBackground);
                ListEntry entry = (ListEntry)attr.getValue(0);
                String[] menuLabels;
                Attribute[] menuCmds;
                Attribute deleteCmd = new Attribute((byte)-101, new Object[] {
                        Strings.trueValue,
                        Strings.getString("delete_contact.title"),
                        Strings.format("delete_contact.text", new String[] {
                                entry.getDisplayName()
                        }),
                        new Attribute((byte)21, new Object[] {
                                entry,
                                Strings.falseValue}), backCommand});
                if(!entry.isMarked()) {
                    Attribute blockCmd = new Attribute((byte)-101, new Object[] {
                            Strings.trueValue,
                            Strings.getString("block_contact.title"),
                            Strings.format("block_contact.message_text", new String[] {
                                    entry.getDisplayName()
                            }),
                            new Attribute((byte)19, entry.getUserId()),
                            backCommand});
                    Attribute blockDeleteCmd = new Attribute((byte)-101, new Object[] {
                            Strings.trueValue,
                            Strings.getString("block_and_delete.title"),
                            Strings.format("block_and_delete.text", new String[] {
                                    entry.getDisplayName()
                            }),
                            new Attribute((byte)21, new Object[] {
                                    entry,
                                    Strings.trueValue}), backCommand});
                    menuLabels = new String[] {
                            Strings.getString("sk.contact_info"),
                            Strings.getString("sk.block_contact"),
                            Strings.getString("sk.delete_contact"),
                            Strings.getString("block_and_delete.title")};
                    menuCmds = new Attribute[] {
                            new Attribute((byte)-12, entry),
                            blockCmd,
                            deleteCmd,
                            blockDeleteCmd};
                } else {
                    menuLabels = new String[] {
                            Strings.getString("sk.contact_info"),
                            Strings.getString("sk.unblock_contact"),
                            Strings.getString("sk.delete_contact")};
                    menuCmds = new Attribute[] {
                            new Attribute((byte)-12, entry),
                            new Attribute((byte)20, entry.getUserId()),
                            deleteCmd};
                }
                for(int i = 0; i < menuLabels.length; i++) {
                    FormItem menuItem = new FormItem();
                    menuItem.setSelectedIcon(theme.optionsFocusedBackground);
                    menuItem.setSelectedColor(theme.optionsFocusedTextColor);
                    menuItem.setLabelText(menuLabels[i]);
                    menuItem.setLayoutFlags(Navigator.theme.leftToRight ? (byte)2 : (byte)1);
                    menuItem.setLabelByte(Navigator.theme.leftToRight ? (byte)4 : (byte)8);
                    menuItem.setHighlighted(true);
                    menuItem.setCommand(menuCmds[i]);
                    menuItem.createLinked(Strings.getString("sk.choice"), menuCmds[i], true);
                    screen.addItem(menuItem);
                }
                screen.addCommand(Strings.getString("sk.close"), contactListCommand, false);
                break;
            }
            // Chat screen. History is emptied, so back rebuilds it from currentChatId. A new
            // conversation refused by addConversation shows error 129 and returns without building
            // this screen.
            case -9: {
                resetNavigation();
                ListEntry entry = (ListEntry)attr.getValue(0);
                HistoryLog conv = (HistoryLog)account.getConversations().get(entry.getUserId());
                if(conv == null) {
                    conv = new HistoryLog(entry.getUserId());
                    if(!account.addConversation(conv)) {
                        Navigator.navigate(new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("error.title"), Strings.getString("129"), backCommand}));
                        return;
                    }
                    if(account.getContacts().containsKey(entry.getUserId()))
                        account.sortIntoOnlineList(entry, false);
                } else {
                    if(account.getContacts().containsKey(entry.getUserId()))
                        account.sortIntoOnlineList(entry, false);
                    // Opening an existing chat resets the count that the list screens add up as
                    // unread lines.
                    conv.resetCount();
                }
                ImageStrip headerIcon = entry.getIcon();
                FormItem header = new FormItem(headerIcon.getHeight()
                        + theme.itemsSeparator / 2);
                header.setNormalColor(theme.titleTextColor);
                header.setLabelText(entry.getDisplayName());
                header.setLabelByte((byte)35);
                header.setFont(theme.titleFont);
                header.addLeadingItem(headerIcon);
                header.setBottomPadding(theme.itemsSeparator / 4);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                account.setCurrentChatId(conv.getName());
                // records are stored as sender/text pairs
                Enumeration records = conv.getRecords().elements();
                while(records.hasMoreElements()) {
                    String label = (String)records.nextElement();
                    String text = (String)records.nextElement();
                    FormItem record = new FormItem();
                    // Lines whose label starts with key 92 are outgoing; outgoing and incoming
                    // arrows point opposite ways and swap with the reading direction.
                    if(!theme.leftToRight) {
                        if(label.startsWith(Strings.getString("92"))) {
                            record.addLeadingItem(theme.convRightArrow);
                            record.setNormalColor(theme.outgoingTextColor);
                        } else {
                            record.addLeadingItem(theme.convLeftArrow);
                            record.setNormalColor(theme.incomingTextColor);
                        }
                    } else {
                        if(label.startsWith(Strings.getString("92"))) {
                            record.addLeadingItem(theme.convLeftArrow);
                            record.setNormalColor(theme.outgoingTextColor);
                        } else {
                            record.addLeadingItem(theme.convRightArrow);
                            record.setNormalColor(theme.incomingTextColor);
                        }
                    }
                    record.setLabel(new EmojiText(text));
                    record.setLabelByte((byte)35);
                    if(label.equals("")) {
                        record.setNormalColor(theme.incomingTextColor);
                        record.setFont(theme.boldFont);
                    }
                    screen.addItem(record);
                    if(label.startsWith(Strings.getString("92")))
                        record.setNormalColor(theme.outgoingTextColor);
                }
                TextField field;
                // A field passed in from commands 9 or 102 is reused with its text; a new field
                // gets the native editor, -100, as its extra command.
                if(attr.size() > 1) {
                    field = (TextField)attr.getValue(1);
                    field.setSelected(true);
                    field.setSelected(false);
                } else {
                    field = new TextField(null, theme.maxCharsPerMsg, Navigator.theme.leftToRight);
                    field.setBackground(theme.fieldBackground);
                    field.setFocusBackground(theme.fieldFocusBackground);
                    field.setHighlighted(true);
                    field.setExtraCommand(new Attribute((byte)-100, field));
                }
                // The send command carries field, log and entry; command 9 reads them in that
                // order.
                Attribute sendCmd = new Attribute((byte)9, new Object[]{field, conv, entry});
                field.setCommand(sendCmd);
                field.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, field), false);
                screen.setFooter(field);
                FormItem menuCmd = screen.addCommand(Strings.getString("sk.menu"), null, true);
                menuCmd.addSubItem(Strings.getString("sk.send"), sendCmd);
                menuCmd.addSubItem(Strings.getString("switch.lang"), new Attribute((byte)-29, field));
                menuCmd.addSubItem(Strings.getString("sk.end_conversation"), new Attribute((byte)12, entry.getUserId()));
                Attribute endAllCmd = new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("sk.end_all_conversations"), Strings.getString("end_all_conversations.text"), new Attribute((byte)11), backCommand});
                menuCmd.addSubItem(Strings.getString("sk.end_all_conversations"), endAllCmd);
                menuCmd.addSubItem(Strings.getString("sk.insert_emoticon"), new Attribute((byte)-25, field));
                menuCmd.addSubItem(Strings.getString("sk.contact_options"), new Attribute((byte)-28, entry));
                menuCmd.addSubItem(Strings.getString("sk.settings"), new Attribute((byte)-11));
                menuCmd.addSubItem(Strings.getString("sk.return"), contactListCommand);
                screen.focusLast();
                break;
            }
            // Conversation list. Partners who are not contacts get a bare entry shown with status
            // 2. Email entries follow, each opening -16. With nothing to list, the screen gets no
            // items and no commands.
            case -10: {
                resetNavigation();
                Vector favs = account.getExtraAttributes();
                if((account.getConversations().size() + ((favs != null) ? favs.size() : 0)) > 0) {
                    screen.addHeadItem(account.createListEntry());
                    screen.addHeadItem(theme.gradientContainer);
                    Enumeration conversations = account.getConversations().elements();
                    while(conversations.hasMoreElements()) {
                        HistoryLog record = (HistoryLog)conversations.nextElement();
                        String name = record.getName();
                        ListEntry contactEntry;
                        if(account.getContacts().get(name) == null) {
                            contactEntry = new ListEntry(name, null, null);
                            contactEntry.setStatus((byte)2);
                        } else
                            contactEntry = (ListEntry)account.getContacts().get(name);
                        FormItem menuItem = contactEntry.buildView();
                        menuItem.addLeadingItem(contactEntry.getStateIcons(record.getCount() > 0));
                        menuItem.createLinked(Strings.getString("sk.menu"), new Attribute((byte)-6, new Object[] {contactEntry, Strings.falseValue}), true);
                        screen.addItem(menuItem);
                    }
                    if(favs != null) {
                        Enumeration extras = favs.elements();
                        while(extras.hasMoreElements()) {
                            String email = (String)extras.nextElement();
                            FormItem menuItem = new FormItem(theme.addRequestIcon.getHeight() + theme.itemsSeparator / 2);
                            menuItem.setLabelText(email);
                            menuItem.setSelectedIcon(theme.contactFocusedBackground);
                            menuItem.setHighlighted(true);
                            menuItem.addLeadingItem(theme.addRequestIcon);
                            menuItem.setCommand(new Attribute((byte)-16, email));
                            menuItem.createLinked(Strings.getString("sk.menu"), new Attribute((byte)-6, new Object[] {null, Strings.falseValue}), true);
                            screen.addItem(menuItem);
                        }
                    }
                    screen.addCommand(Strings.getString("sk.return"), contactListCommand, false);
                }
                break;
            }
            // Status menu: four rows, each running command 13 with code 2, 3, 4 or 8 and shown
            // with the matching icon.
            case -8: {
                screen.disable();
                screen.maximize();
                screen.addItem(theme.separatorItem);
                screen.setBorder(theme.optionsBackground);
                String[] menuLabels = new String[] {
                        Strings.getString("sk.online_status"),
                        Strings.getString("sk.busy_status"),
                        Strings.getString("sk.away_status"),
                        Strings.getString("sk.apper_offline_status")};
                Attribute[] menuCmds = new Attribute[] {
                        new Attribute((byte)13, new Byte((byte)2)),
                        new Attribute((byte)13, new Byte((byte)3)),
                        new Attribute((byte)13, new Byte((byte)4)),
                        new Attribute((byte)13, new Byte((byte)8))};
                ImageStrip[] menuIcons = new ImageStrip[] {
                        theme.onlineIcon,
                        theme.busyIcon,
                        theme.awayIcon,
                        theme.offlineIcon};
                // Row height is the icon height plus a sixth of the item separator.
                int headHeight = theme.onlineIcon.getHeight() + theme.itemsSeparator / 6;
                for(int i = 0; i < menuLabels.length; i++) {
                    FormItem menuItem = new FormItem(headHeight);
                    menuItem.addLeadingItem(menuIcons[i]);
                    menuItem.setSelectedIcon(theme.optionsFocusedBackground);
                    menuItem.setLabelText(menuLabels[i]);
                    menuItem.setLayoutFlags(Navigator.theme.leftToRight ? (byte)2 : (byte)1);
                    menuItem.setLabelByte((byte)3);
                    menuItem.setHighlighted(true);
                    menuItem.setCommand(menuCmds[i]);
                    menuItem.createLinked(Strings.getString("sk.choice"), menuCmds[i], true);
                    screen.addItem(menuItem);
                }
                screen.addCommand(Strings.getString("sk.close"), contactListCommand, false);
                break;
            }
            // Input mode menu. Without allowed modes every label is offered; otherwise the allowed
            // ones plus the last two labels. Example: five labels and allowed modes {1, 2} give
            // labels 1, 2, 3 and 4.
            case -29: {
                screen.disable();
                screen.maximize();
                screen.addItem(theme.separatorItem);
                screen.setBorder(theme.optionsBackground);
                TextField field = (TextField)attr.getValue(0);
                String[] langLabels = theme.defaultModeLabels;
                int[] allowedModes = field.getAllowedModes();
                if(allowedModes == null) {
                    for(int i = 0, max = langLabels.length; i < max; i++) {
                        Attribute langCmd = new Attribute((byte)39, new Object[]{
                                field,
                                new Integer(i)});
                        screen.addItem(createChoiceItem(langLabels[i], langCmd));
                    }
                } else {
                    for(int i = 0, max = allowedModes.length; i < max; i++) {
                        Attribute langCmd = new Attribute((byte)39, new Object[]{
                                field,
                                new Integer(allowedModes[i])});
                        screen.addItem(createChoiceItem(langLabels[allowedModes[i]], langCmd));
                    }
                    for(int i = langLabels.length - 2, max = langLabels.length; i < max; i++) {
                        Attribute langCmd = new Attribute((byte)39, new Object[]{
                                field,
                                new Integer(i)});
                        screen.addItem(createChoiceItem(langLabels[i], langCmd));
                    }
                }
                screen.addCommand(Strings.getString("sk.close"), backCommand, false);
                break;
            }
            // Contact actions for a chat or conversation partner. isContact chooses delete or add,
            // the third row exists only for unblocked contacts, and a marked entry that is not a
            // contact is offered block, command 19.
            case -28: {
                screen.disable();
                screen.maximize();
                screen.addItem(theme.separatorItem);
                screen.setBorder(theme.optionsBackground);
                ListEntry entry = (ListEntry)attr.getValue(0);
                boolean blocked = entry.isMarked();
                boolean isContact = account.getContacts().containsKey(entry.getUserId());
                String[] menuLabels = new String[] {
                        (blocked && isContact) ? Strings.getString("sk.unblock_contact") : Strings.getString("sk.block_contact"),
                        isContact ? Strings.getString("sk.delete_contact") : Strings.getString("sk.add_contact"),
                        (isContact && !blocked) ? Strings.getString("block_and_delete.title") : null};
                Attribute[] menuCmds = new Attribute[] {
                        (blocked && isContact) ? new Attribute((byte)20, entry.getUserId()) : new Attribute((byte)19, entry.getUserId()),
                        (isContact) ? new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("delete_contact.title"), Strings.format("delete_contact.text", new String[]{entry.getDisplayName()}), new Attribute((byte)21, new Object[]{entry, Strings.falseValue}), backCommand}) : new Attribute((byte)18, entry.getUserId()),
                        (isContact && !blocked) ? new Attribute((byte)-101, new Object[]{Strings.trueValue, Strings.getString("block_and_delete.title"), Strings.format("block_and_delete.text", new String[]{entry.getDisplayName()}), new Attribute((byte)21, new Object[]{entry, Strings.trueValue}), backCommand}) : null};
                for(int i = 0; i < menuLabels.length; i++) {
                    if(menuLabels[i] != null) {
                        FormItem menuItem = new FormItem();
                        menuItem.setSelectedIcon(theme.optionsFocusedBackground);
                        menuItem.setSelectedColor(theme.optionsFocusedTextColor);
                        menuItem.setLabelText(menuLabels[i]);
                        menuItem.setLayoutFlags(Navigator.theme.leftToRight ? (byte)2 : (byte)1);
                        menuItem.setLabelByte(Navigator.theme.leftToRight ? (byte)4 : (byte)8);
                        menuItem.setHighlighted(true);
                        menuItem.setCommand(menuCmds[i]);
                        menuItem.createLinked(Strings.getString("sk.choice"), menuCmds[i], true);
                        screen.addItem(menuItem);
                    }
                }
                screen.addCommand(Strings.getString("sk.close"), backCommand, false);
                break;
            }
            // Emoticon grid. Index i maps to row i / columns and column i % columns: with 4
            // columns, i = 6 is row 1, column 2. Each cell's key is the theme string
            // EMOTICON_i_KEY_0, or null when the theme has none.
            case -25: {
                TextField field = (TextField)attr.getValue(0);
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("emoticons.title"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                int rows = theme.emoticonRows;
                int columns = theme.emoticonCols;
                int cellCount = rows * columns;
                FormItem[][] cells = new FormItem[rows][columns];
                for(int i = 0; i < cellCount; i++) {
                    int row = i / columns;
                    int col = i % columns;
                    FormItem cell = new FormItem();
                    cell.setIcon(theme.emoticonGrid[row][col]);
                    cell.setHighlighted(true);
                    cell.markFocused();
                    String keyToken = theme.getOptionalString(new StringBuffer()
                                    .append("EMOTICON_")
                                    .append(i)
                                    .append("_KEY_0")
                                    .toString(),
                            null,
                            false);
                    Attribute pickCmd = new Attribute((byte)35, new Object[] {
                            field,
                            Strings.trueValue,
                            keyToken});
                    cell.setCommand(pickCmd);
                    cell.createLinked(Strings.getString("sk.choice"), pickCmd, true);
                    cells[row][col] = cell;
                }
                MenuGroup group = new MenuGroup(cells, theme.emoticonsSpace);
                // The top padding is twice the item separator.
                group.setTopPadding(theme.itemsSeparator << 1);
                group.markCentered();
                screen.addItem(group);
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                // The choice softkey passes the whole grid group, so command 35 asks the group for
                // its current command to get the key.
                Attribute chooseCmd = new Attribute((byte)35, new Object[] {
                        field,
                        Strings.falseValue,
                        group});
                screen.addCommand(Strings.getString("sk.choice"),
                        chooseCmd,
                        true);
                break;
            }
            // New message notice, disabled so it stays out of history. values[0] is the sender
            // entry and values[1] the text; close runs 29 and open runs the chat screen.
            case -24: {
                screen.disable();
                FormItem title = new FormItem();
                title.setLabelText(Strings.getString("new_message.title"));
                title.setLabelByte((byte)32);
                title.setFont(theme.titleFont);
                screen.addHeadItem(title);
                ListEntry entry = (ListEntry)attr.getValue(0);
                FormItem entryHeader = entry.buildView();
                entryHeader.addLeadingItem(entry.getStateIcons(true));
                entryHeader.setFont(theme.titleFont);
                entryHeader.setNormalColor(theme.titleTextColor);
                entryHeader.setLabelByte((byte)35);
                entryHeader.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(entryHeader);
                screen.addHeadItem(theme.gradientContainer);
                FormItem msgItem = new FormItem();
                msgItem.addLeadingItem(theme.leftToRight
                        ? theme.convRightArrow
                        : theme.convLeftArrow);
                msgItem.setLabelText((String)attr.getValue(1));
                msgItem.setLabelByte((byte)35);
                msgItem.setTopPadding(theme.itemsSeparator / 2);
                screen.addItem(msgItem);
                screen.addCommand(Strings.getString("sk.close"), new Attribute((byte)29, entry), false);
                screen.addCommand(Strings.getString("sk.open"), new Attribute((byte)-9, entry), true);
                break;
            }
            // Help topic: values[0] is the title and values[1] the body.
            case -23: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText((String)attr.getValue(0));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem body = new FormItem();
                body.setLabelText((String)attr.getValue(1));
                body.setLabelByte((byte)32);
                screen.addItem(body);
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                break;
            }
            // Help index: five subjects, each opening -23 with its title and content strings.
            case -22: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("help.title"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                for(int i = 0; i < 5; i++) {
                    FormItem subject = new FormItem(theme.itemsSeparator);
                    subject.setTopPadding(theme.itemsSeparator / 6);
                    subject.setLabelText(Strings.getString(new StringBuffer()
                            .append("help.subject.")
                            .append(i)
                            .append(".title")
                            .toString()));
                    subject.setSelectedIcon(theme.contactFocusedBackground);
                    subject.setCommand(new Attribute((byte)-23, new Object[]{
                            Strings.getString(new StringBuffer()
                                    .append("help.subject.")
                                    .append(i)
                                    .append(".title")
                                    .toString()),
                            Strings.getString(new StringBuffer()
                                    .append("help.subject.")
                                    .append(i)
                                    .append(".content")
                                    .toString())}));
                    subject.setHighlighted(true);
                    subject.setBottomPadding(theme.itemsSeparator / 6);
                    screen.addItem(subject);
                }
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                break;
            }
            // About screen: the version comes from the MIDlet-Version property, with 1.0.00 when
            // it is absent.
            case -21: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("about.title"));
                header.setLabelByte((byte)48);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                String version = AppResources.getString("MIDlet-Version", "1.0.00");
                String versionText = Strings.format("105", new String[]{version});
                FormItem versionItem = new FormItem();
                versionItem.setLabelText(versionText);
                versionItem.setLabelByte((byte)48);
                screen.addItem(versionItem);
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                break;
            }
            // Notice shown before the send-to form; confirm opens -19.
            case -20: {
                screen.disable();
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("send_msg_to.title"));
                header.setLabelByte((byte)32);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem warning = new FormItem();
                warning.setLabelText(Strings.getString("109"));
                warning.setLabelByte((byte)32);
                screen.addItem(warning);
                screen.addCommand(Strings.getString("sk.confirm"), new Attribute((byte)-19), true);
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                break;
            }
            // Send-to form: name field plus domain selector, whose arrows run 38; confirm runs 15
            // with field and selector.
            case -19: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("send_msg_to.title"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem prompt = new FormItem();
                prompt.setTopPadding(theme.itemsSeparator);
                prompt.setLabelText(Strings.getString("enter_contact_address.text"));
                prompt.setLabelByte((byte)35);
                prompt.setBottomPadding(theme.itemsSeparator / 2);
                screen.addItem(prompt);
                TextField field = new TextField(null, theme.maxUsernameChars, true);
                field.setBackground(theme.fieldBackground);
                field.setFocusBackground(theme.fieldFocusBackground);
                field.setBottomPadding(theme.itemsSeparator);
                field.setHighlighted(true);
                field.setAllowedModes(new int[]{1,2});
                field.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, field), false);
                if(!Navigator.theme.leftToRight)
                    field.setModeIndex(1);
                screen.addItem(field);
                FormItem domain = new FormItem();
                domain.setTopPadding(theme.itemsSeparator / 2);
                domain.setIcon(theme.arrowsItemBackground);
                domain.setSelectedIcon(theme.arrowsItemFocusedBackground);
                domain.setLabelTextAligned(Strings.getString("domain_0"), true);
                domain.setLabelByte((byte)10);
                domain.addTrailingItem(theme.arrowPlaceholder);
                domain.setHighlighted(true);
                screen.addItem(domain);
                domain.setRightKeyCommand(new Attribute((byte)38, new Object[]{
                        Strings.trueValue,
                        domain,
                        prompt}));
                domain.setLeftKeyCommand(new Attribute((byte)38, new Object[]{
                        Strings.falseValue,
                        domain,
                        prompt}));
                Attribute sendCmd = new Attribute((byte)15, new Object[]{
                        field, domain});
                FormItem sub = screen.addCommand(Strings.getString("sk.menu"),
                        null,
                        true);
                sub.addSubItem(Strings.getString("sk.confirm"), sendCmd);
                sub.addSubItem(Strings.getString("sk.back"), backCommand);
                break;
            }
            // Request screen for the email in values[0]: the option row toggles through command 4,
            // and confirm runs 30 with that row and the email.
            case -16: {
                screen.disable();
                FormItem header = new FormItem();
                header.setLabelText(Strings.getString("86"));
                header.setLabelByte((byte)10);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                String email = (String)attr.getValue(0);
                FormItem emailLabel = new FormItem();
                emailLabel.setLabelText(Strings.format("87", new String[]{email}));
                emailLabel.setLabelByte((byte)32);
                screen.addItem(emailLabel);
                FormItem useOption = new FormItem();
                useOption.setTopPadding(theme.itemsSeparator / 2);
                useOption.setIcon(theme.arrowsItemBackground);
                useOption.setSelectedIcon(theme.arrowsItemFocusedBackground);
                useOption.setLabelTextAligned(Strings.getString("89_0"), true);
                useOption.setLabelByte((byte)10);
                useOption.setHighlighted(true);
                useOption.addTrailingItem(theme.arrowPlaceholder);
                screen.addItem(useOption);
                useOption.setRightKeyCommand(new Attribute((byte)4, new Object[]{
                        Strings.trueValue,
                        useOption}));
                useOption.setLeftKeyCommand(new Attribute((byte)4, new Object[]{
                        Strings.falseValue,
                        useOption}));
                Attribute saveCmd = new Attribute((byte)30, new Object[]{
                        useOption, email});
                screen.addCommand(Strings.getString("sk.confirm"), saveCmd, true);
                screen.addCommand(Strings.getString("sk.cancel"), backCommand, false);
                break;
            }
            // Add-contact form: same layout as the send-to form, with confirm running 17.
            case -17: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("add_contact.title"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem prompt = new FormItem();
                prompt.setTopPadding(theme.itemsSeparator / 6);
                prompt.setLabelText(Strings.getString("enter_contact_address.text"));
                prompt.setLabelByte((byte)35);
                prompt.setBottomPadding(theme.itemsSeparator / 6);
                screen.addItem(prompt);
                TextField field = new TextField(null, theme.maxUsernameChars, true);
                field.setBackground(theme.fieldBackground);
                field.setFocusBackground(theme.fieldFocusBackground);
                field.setBottomPadding(theme.itemsSeparator);
                field.setHighlighted(true);
                field.setAllowedModes(new int[]{1,2});
                field.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, field), false);
                if(!Navigator.theme.leftToRight)
                    field.setModeIndex(1);
                screen.addItem(field);
                FormItem domain = new FormItem();
                domain.setTopPadding(theme.itemsSeparator / 6);
                domain.setIcon(theme.arrowsItemBackground);
                domain.setSelectedIcon(theme.arrowsItemFocusedBackground);
                domain.setLabelTextAligned(Strings.getString("domain_0"), true);
                domain.setLabelByte((byte)10);
                domain.setHighlighted(true);
                domain.setBottomPadding(theme.itemsSeparator / 6);
                domain.addTrailingItem(theme.arrowPlaceholder);
                screen.addItem(domain);
                domain.setRightKeyCommand(new Attribute((byte)38, new Object[]{
                        Strings.trueValue,
                        domain,
                        prompt}));
                domain.setLeftKeyCommand(new Attribute((byte)38, new Object[]{
                        Strings.falseValue,
                        domain,
                        prompt}));
                Attribute sendCmd = new Attribute((byte)17, new Object[]{
                        field, domain});
                FormItem sub = screen.addCommand(Strings.getString("sk.menu"),
                        null,
                        true);
                sub.addSubItem(Strings.getString("sk.confirm"), sendCmd);
                sub.addSubItem(Strings.getString("sk.back"), backCommand);
                break;
            }
            // Contact details: display name, status with icon and id, read from values[0].
            case -12: {
                ListEntry entry = (ListEntry)attr.getValue(0);
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("contact_info.title"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem nameLabel = new FormItem();
                nameLabel.setLabelText(Strings.getString("display_name.text"));
                nameLabel.setTopPadding(theme.itemsSeparator / 3);
                screen.addItem(nameLabel);
                FormItem nameItem = new FormItem();
                nameItem.setLabelText(entry.getDisplayName());
                nameItem.setLabelByte((byte)35);
                nameItem.setFont(theme.boldFont);
                nameItem.setBottomPadding(theme.itemsSeparator);
                screen.addItem(nameItem);
                FormItem statusLabel = new FormItem();
                statusLabel.setLabelText(Strings.getString("status.text"));
                statusLabel.setBottomPadding(theme.itemsSeparator / 3);
                screen.addItem(statusLabel);
                FormItem statusItem = new FormItem();
                statusItem.addLeadingItem(entry.getIcon());
                statusItem.setLabelText(entry.getStatusText());
                statusItem.setLabelByte((byte)35);
                statusItem.setBottomPadding(theme.itemsSeparator);
                screen.addItem(statusItem);
                FormItem emailLabel = new FormItem();
                emailLabel.setLabelText(Strings.getString("email_address.text"));
                emailLabel.setBottomPadding(theme.itemsSeparator / 3);
                screen.addItem(emailLabel);
                FormItem emailItem = new FormItem();
                emailItem.setLabelText(entry.getId());
                emailItem.setLabelByte((byte)35);
                emailItem.setBottomPadding(theme.itemsSeparator);
                emailItem.setFont(theme.boldFont);
                screen.addItem(emailItem);
                screen.addCommand(Strings.getString("sk.confirm"), backCommand, true);
                break;
            }
            // Incoming email notice. The email is added to extraAttributes while building, so it
            // stays on the conversation list even when dismissed.
            case -15: {
                if(Navigator.currentMenu().getAlignment() == -100)
                    Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
                screen.disable();
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("86"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem avatar = new FormItem();
                Sprite avatarImage = theme.messageBackground;
                avatar.setIcon(avatarImage);
                avatar.setFixedWidth(avatarImage.getWidth2());
                avatar.markCentered();
                screen.addItem(avatar);
                String email = (String)attr.getValue(0);
                FormItem emailLabel = new FormItem();
                emailLabel.setLabelText(Strings.format("87", new String[]{email}));
                emailLabel.setLabelByte((byte)32);
                screen.addItem(emailLabel);
                account.addExtraAttribute(email);
                screen.addCommand(Strings.getString("sk.dismiss"), backCommand, false);
                screen.addCommand(Strings.getString("sk.open"), new Attribute((byte)-16, email), true);
                break;
            }
            // Auto-login warning. values[0], the save box, may be null when coming from the
            // settings screen; otherwise it is checked too, and both boxes get command 5 to
            // uncheck them later.
            case -14: {
                screen.disable();
                screen.setBorder(theme.themeBackground);
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("security_warning.title"));
                header.setLabelByte((byte)48);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem warning = new FormItem();
                warning.setLabelText(Strings.getString("security_warning.auto_login.text"));
                warning.setLabelByte((byte)48);
                screen.addItem(warning);
                CheckableItem main = (CheckableItem)attr.getValue(0);
                CheckableItem secondary = (CheckableItem)attr.getValue(1);
                if(main != null) {
                    main.setChecked(true);
                    main.setCommand(new Attribute((byte)5, new Object[]{
                            Strings.trueValue,
                            main,
                            secondary}));
                }
                secondary.setCommand(new Attribute((byte)5, new Object[]{
                        Strings.falseValue,
                        main,
                        secondary}));
                secondary.setChecked(true);
                screen.addCommand(Strings.getString("sk.confirm"), backCommand, true);
                break;
            }
            // Save-password warning: checks the save box and gives it command 5 so a later press
            // unchecks it.
            case -13: {
                screen.disable();
                screen.setBorder(theme.themeBackground);
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("security_warning.title"));
                header.setLabelByte((byte)48);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                FormItem warning = new FormItem();
                warning.setLabelText(Strings.getString("security_warning.save_password.text"));
                warning.setLabelByte((byte)48);
                screen.addItem(warning);
                CheckableItem main = (CheckableItem)attr.getValue(0);
                CheckableItem secondary = (CheckableItem)attr.getValue(1);
                main.setChecked(true);
                main.setCommand(new Attribute((byte)5, new Object[]{
                        Strings.trueValue,
                        main,
                        secondary}));
                screen.addCommand(Strings.getString("sk.confirm"), backCommand, true);
                break;
            }
            // Settings. The name field and auto-login box appear only with a session address, and
            // auto-login also needs a saved password. Save runs 16 with null for the missing
            // items.
            case -11: {
                FormItem header = new FormItem();
                header.setTopPadding(theme.itemsSeparator / 6);
                header.setLabelText(Strings.getString("sk.settings"));
                header.setLabelByte((byte)8);
                header.setNormalColor(theme.titleTextColor);
                header.setFont(theme.titleFont);
                header.setBottomPadding(theme.itemsSeparator / 6);
                screen.addHeadItem(header);
                screen.addHeadItem(theme.gradientContainer);
                TextField nickField = null;
                CheckableItem autoLoginCheck = null;
                if(ProtocolRequests.localAddress != null) {
                    FormItem nameLabel = new FormItem();
                    nameLabel.setLabelText(Strings.getString("display_name.text"));
                    screen.addItem(nameLabel);
                    nickField = new TextField(account.getDisplayName(), theme.maxDisplayNameChars, theme.leftToRight);
                    nickField.setBackground(theme.fieldBackground);
                    nickField.setFocusBackground(theme.fieldFocusBackground);
                    nickField.setHighlighted(true);
                    nickField.setBottomPadding(theme.itemsSeparator);
                    nickField.createLinked(Strings.getString("sk.delete"), new Attribute((byte)100, nickField), false);
                    FormItem nickMenu = nickField.createLinked(Strings.getString("sk.menu"), null, true);
                    nickMenu.addSubItem(Strings.getString("sk.back"), backCommand);
                    screen.addItem(nickField);
                    if(!account.getPassword().equals("")) {
                        boolean isLoginEnabled = account.isAutoLogin();
                        autoLoginCheck = new CheckableItem(isLoginEnabled);
                        autoLoginCheck.setTopPadding(theme.itemsSeparator / 2);
                        autoLoginCheck.setBottomPadding(theme.itemsSeparator / 2);
                        autoLoginCheck.setLabelText(Strings.getString("auto_login.text"));
                        autoLoginCheck.setLabelByte((byte)32);
                        autoLoginCheck.setHighlighted(true);
                        Attribute autoLoginCmd;
                        if(!isLoginEnabled)
                            autoLoginCmd = new Attribute((byte)-14, new Object[]{
                                    null,
                                    autoLoginCheck});
                        else
                            autoLoginCmd = new Attribute((byte)5, new Object[]{
                                    Strings.falseValue,
                                    null,
                                    autoLoginCheck});
                        autoLoginCheck.setCommand(autoLoginCmd);
                        screen.addItem(autoLoginCheck);
                    }
                }
                CheckableItem showOfflineCheck = new CheckableItem(account.isShowOffline());
                showOfflineCheck.setTopPadding(theme.itemsSeparator / 2);
                showOfflineCheck.setBottomPadding(theme.itemsSeparator / 2);
                showOfflineCheck.setLabelText(Strings.getString("settings.show_offline_contacts.text"));
                showOfflineCheck.setLabelByte((byte)32);
                showOfflineCheck.setHighlighted(true);
                screen.addItem(showOfflineCheck);
                CheckableItem showGroupsCheck = new CheckableItem(account.isShowGroups());
                showGroupsCheck.setTopPadding(theme.itemsSeparator / 2);
                showGroupsCheck.setBottomPadding(theme.itemsSeparator / 2);
                showGroupsCheck.setLabelText(Strings.getString("settings.show_contacts_groups.text"));
                showGroupsCheck.setLabelByte((byte)32);
                showGroupsCheck.setHighlighted(true);
                screen.addItem(showGroupsCheck);
                FormItem soundsHeader = new FormItem();
                soundsHeader.setTopPadding(theme.itemsSeparator);
                soundsHeader.setBottomPadding(theme.itemsSeparator / 6);
                soundsHeader.setLabelText(Strings.getString("sounds.title"));
                soundsHeader.setLabelByte((byte)8);
                soundsHeader.setNormalColor(theme.titleTextColor);
                soundsHeader.setFont(theme.titleFont);
                screen.addItem(soundsHeader);
                screen.addItem(theme.gradientContainer);
                CheckableItem soundsCheck = new CheckableItem(account.isSoundsEnabled());
                soundsCheck.setTopPadding(theme.itemsSeparator / 2);
                soundsCheck.setBottomPadding(theme.itemsSeparator / 2);
                soundsCheck.setLabelText(Strings.getString("settings.enable_sounds.text"));
                soundsCheck.setLabelByte((byte)32);
                soundsCheck.setHighlighted(true);
                screen.addItem(soundsCheck);
                Attribute saveCmd = new Attribute((byte)16, new Object[]{
                        nickField,
                        autoLoginCheck,
                        soundsCheck,
                        showOfflineCheck,
                        showGroupsCheck});
                // With a name field present, its own menu offers save as well.
                if(nickField != null) {
                    FormItem nameMenu = nickField.getLinked(true);
                    nameMenu.addSubItem(Strings.getString("sk.save"), saveCmd);
                }
                screen.addCommand(Strings.getString("sk.back"), backCommand, false);
                screen.addCommand(Strings.getString("sk.save"), saveCmd, true);
                break;
            }
            default: {
                break;
            }
        }
        // The saved focus is applied only when the screen reports no focus change during building.
        if((savedFocusIndex != -1) && !screen.isFocusChanged())
            screen.setFocusIndex(savedFocusIndex);
        // Any alert from the previous command is hidden before the new screen is shown.
        flushScreen();
        Navigator.show(screen);
        Navigator.requestRepaint();
    }

    /**
     * Builds one option row with the layout the option menus use, with a linked choice softkey
     * that runs the same command.
     */
    private static FormItem createChoiceItem(String itemLabel, Attribute cmd) {
        FormItem menuItem = new FormItem();
        menuItem.selectedIcon = theme.optionsFocusedBackground;
        menuItem.selectedColor = theme.optionsFocusedTextColor;
        menuItem.setLabelText(itemLabel);
        menuItem.layoutFlags = Navigator.theme.leftToRight ? (byte)2 : (byte)1;
        menuItem.setLabelByte(Navigator.theme.leftToRight ? (byte)4 : (byte)8);
        menuItem.highlighted = true;
        menuItem.setCommand(cmd);
        menuItem.createLinked(Strings.getString("sk.choice"), cmd, true);
        return menuItem;
    }

    /**
     * Shows an alert over the current screen; nextCommand, which may be null, is handed to that
     * alert.
     */
    private static void showAlert(String title, String text, Attribute nextCommand) {
        Navigator.getScreen().showAlert(title, text, nextCommand);
    }

    private static void flushScreen() {
        Navigator.getScreen().hideAlert();
    }

    /**
     * Empties history and calls Strings.release; used by root screens so back cannot go past them.
     */
    public static void resetNavigation() {
        history.removeAllElements();
        Strings.release();
    }

    /**
     * Entry point for commands; everything runs in the static dispatcher.
     */
    public final void execute(Attribute attr) {
        dispatchCommand(attr);
    }

    /**
     * Flat list with online and offline sections. The online section walks the online, busy and
     * away lists in that order. Entries at status 1 or failing the prefix are set aside and can
     * reappear in the offline section ahead of offlineContacts.
     */
    private static void buildContactList(Menu menu, String query) {
        Vector setAside = new Vector();
        ImageStrip handle = onlineExpanded
                ? theme.minusIcon
                : theme.plusIcon;
        FormItem onlineHeader = new FormItem(handle.height + theme.itemsSeparator / 2);
        onlineHeader.layoutFlags = 0;
        onlineHeader.selectedIcon = theme.contactFocusedBackground;
        onlineHeader.addLeadingItem(handle);
        onlineHeader.setLabelText(Strings.getString("online.list.title"));
        onlineHeader.highlighted = true;
        onlineHeader.setCommand(new Attribute((byte)7, new Object[] {
                null, Strings.trueValue}));
        menu.addItem(onlineHeader);
        if(onlineExpanded) {
            Vector[] lists = new Vector[]{ account.onlineContacts, account.busyContacts, account.awayContacts};
            int shown = 0;
            for(int list = 0; list < lists.length; list++) {
                Enumeration enumeration = lists[list].elements();
                while(enumeration.hasMoreElements()) {
                    ListEntry entry = (ListEntry)enumeration.nextElement();
                    // Status 1 entries and entries that miss the search go to setAside. The
                    // offline section tests the search again, so only matching status 1 entries
                    // reappear there.
                    if((entry.getStatus() != 1) && ((query == null) || entry.getDisplayName().startsWith(query))) {
                        FormItem item = entry.buildView();
                        // Marked entries and entries without a conversation show their status
                        // icon; the rest show state icons flagged by whether their log has unread
                        // lines.
                        if(entry.isMarked() || !account.conversations.containsKey(entry.getUserId()))
                            item.addLeadingItem(entry.getIcon());
                        else
                            item.addLeadingItem(entry.getStateIcons(((HistoryLog)account.conversations.get(entry.getUserId())).count > 0));
                        Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                                entry, Strings.trueValue});
                        item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                        shown++;
                        menu.addItem(item);
                    } else
                        setAside.addElement(entry);
                }
            }
            // An expanded online section with nothing shown gets message 83.
            if(shown == 0) {
                FormItem message = new FormItem();
                message.setLabelText(Strings.getString("83"));
                menu.addItem(message);
            }
        }
        // The offline section, header included, appears only with showOffline set.
        if(account.showOffline) {
            handle = offlineExpanded
                    ? theme.minusIcon
                    : theme.plusIcon;
            FormItem offlineHeader = new FormItem(handle.height + theme.itemsSeparator / 2);
            offlineHeader.layoutFlags = 0;
            offlineHeader.selectedIcon = theme.contactFocusedBackground;
            offlineHeader.addLeadingItem(handle);
            offlineHeader.setLabelText(Strings.getString("offline.list.title"));
            offlineHeader.highlighted = true;
            offlineHeader.setCommand(new Attribute((byte)7, new Object[] {
                    null, Strings.falseValue}));
            menu.addItem(offlineHeader);
            if(offlineExpanded) {
                // setAside fills only while the online section is expanded. When that section is
                // collapsed, status 1 entries from the online lists are not shown here.
                Vector[] lists = new Vector[]{ setAside, account.offlineContacts};
                int shown = 0;
                for(int list = 0; list < lists.length; list++) {
                    Enumeration enumeration = lists[list].elements();
                    while(enumeration.hasMoreElements()) {
                        ListEntry entry = (ListEntry)enumeration.nextElement();
                        if((query == null) || entry.getDisplayName().startsWith(query)) {
                            FormItem item = entry.buildView();
                            if(entry.isMarked() || !account.conversations.containsKey(entry.getUserId()))
                                item.addLeadingItem(entry.getIcon());
                            else
                                item.addLeadingItem(entry.getStateIcons(((HistoryLog)account.conversations.get(entry.getUserId())).count > 0));
                            Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                                    entry, Strings.trueValue});
                            item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                            shown++;
                            menu.addItem(item);
                        }
                    }
                }
                // An expanded offline section with nothing shown gets the offline.no_contacts
                // message.
                if(shown == 0) {
                    FormItem message = new FormItem();
                    message.setLabelText(Strings.getString("offline.no_contacts"));
                    menu.addItem(message);
                }
            }
        }
    }

    /**
     * Adds the contacts of one group (null means all groups) that match the search prefix, and
     * returns how many were added; 0 makes the caller add an empty message. Order: online and busy
     * entries not at status 1, then away entries, then, with showOffline set, online
     * and busy entries at status 1 and the offline list.
     */
    private static int addContactItems(Menu menu, String group, String query) {
        int count = 0;
        Vector[] lists = new Vector[]{ account.onlineContacts, account.busyContacts};
        for(int list = 0; list < lists.length; list++) {
            Enumeration enumeration = lists[list].elements();
            while(enumeration.hasMoreElements()) {
                ListEntry entry = (ListEntry)enumeration.nextElement();
                if(((group == null) || entry.extras.contains(group))
                        && ((query == null) || entry.getDisplayName().startsWith(query))
                        && (entry.getStatus() != 1)) {
                    // Marked entries and entries without a conversation show their status icon;
                    // others show state icons flagged by unread lines.
                    FormItem item = entry.buildView();
                    if(entry.isMarked() || !account.conversations.containsKey(entry.getUserId()))
                        item.addLeadingItem(entry.getIcon());
                    else
                        item.addLeadingItem(entry.getStateIcons(((HistoryLog)account.conversations.get(entry.getUserId())).count > 0));
                    Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                            entry, Strings.trueValue});
                    item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                    menu.addItem(item);
                    count++;
                }
            }
        }
        Enumeration enumeration = account.awayContacts.elements();
        while(enumeration.hasMoreElements()) {
            ListEntry entry = (ListEntry)enumeration.nextElement();
            if(((group == null) || entry.extras.contains(group))
                    && ((query == null) || entry.getDisplayName().startsWith(query))) {
                // Away and offline entries use buildDetailView and always show the plain status
                // icon.
                FormItem item = entry.buildDetailView();
                item.addLeadingItem(entry.getIcon());
                Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                        entry, Strings.trueValue});
                item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                menu.addItem(item);
                count++;
            }
        }
        // The second pass over online and busy picks up the status 1 entries that the first pass
        // left out.
        if(account.showOffline) {
            for(int list = 0; list < lists.length; list++) {
                Enumeration offlineEnumeration = lists[list].elements();
                while(offlineEnumeration.hasMoreElements()) {
                    ListEntry entry = (ListEntry)offlineEnumeration.nextElement();
                    if(((group == null) || entry.extras.contains(group))
                            && ((query == null) || entry.getDisplayName().startsWith(query))
                            && account.showOffline
                            && (entry.getStatus() == 1)) {
                        FormItem item = entry.buildView();
                        if(entry.isMarked() || !account.conversations.containsKey(entry.getUserId()))
                            item.addLeadingItem(entry.getIcon());
                        else
                            item.addLeadingItem(entry.getStateIcons(((HistoryLog)account.conversations.get(entry.getUserId())).count > 0));
                        Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                                entry, Strings.trueValue});
                        item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                        menu.addItem(item);
                        count++;
                    }
                }
            }
            Enumeration offlineEnumeration = account.offlineContacts.elements();
            while(offlineEnumeration.hasMoreElements()) {
                ListEntry entry = (ListEntry)offlineEnumeration.nextElement();
                if(((group == null) || entry.extras.contains(group))
                        && ((query == null) || entry.getDisplayName().startsWith(query))) {
                    FormItem item = entry.buildDetailView();
                    item.addLeadingItem(entry.getIcon());
                    Attribute menuCmd = new Attribute((byte)-6, new Object[] {
                            entry, Strings.trueValue});
                    item.createLinked(Strings.getString("sk.menu"), menuCmd, true);
                    menu.addItem(item);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Plays /online.mid when sound is true, else /msg.mid, at volume 100. The previous player is
     * deallocated and closed first. Any exception is ignored, so the call ends without sound.
     */
    public static void playNotification(boolean sound) {
        try {
            if(player != null) {
                player.deallocate();
                player.close();
            }
            player = Manager.createPlayer(
                    account.getClass().getResourceAsStream(sound
                            ? "/online.mid"
                            : "/msg.mid"),
                    "audio/midi");
            // The player is realized before getControl, since MMAPI controls are available only
            // from the realized state.
            player.realize();
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if(vc != null) {
                vc.setLevel(100);
            }
            player.prefetch();
            player.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties the groups, the four status lists, blocked ids, contacts and conversations in
     * memory, and blanks record 2 so command 1 on the next start finds no session address and does
     * not restore.
     */
    static void clearSession() {
        account.groups.clear();
        account.awayContacts.removeAllElements();
        account.offlineContacts.removeAllElements();
        account.blockedIds.clear();
        account.busyContacts.removeAllElements();
        account.onlineContacts.removeAllElements();
        account.contacts.clear();
        account.conversations.clear();
        Strings.setRecord(recordStoreName, 2, "".getBytes());
    }

    // Record layout: account, session address, eight counts, then groups, contacts,
    // conversations and the id lists that have entries.
    private static void saveAccount() {
        // slotCount is 10 fixed slots, for account, address and eight counts, plus one per group,
        // contact and conversation and one per non-empty id list. Example: 2 groups, 5 contacts, 1
        // conversation, no blocked or busy ids, and non-empty online, away and offline lists give
        // 2 + 10 + 5 + 1 + 3 = 21.
        try {
            int groupCount = account.groups.size();
            int contactCount = account.contacts.size();
            int conversationCount = account.conversations.size();
            int blockedCount = account.blockedIds.size();
            int onlineCount = account.onlineContacts.size();
            int busyCount = account.busyContacts.size();
            int awayCount = account.awayContacts.size();
            int offlineCount = account.offlineContacts.size();
            int slotCount = groupCount + 10 + contactCount + conversationCount + ((blockedCount > 0) ? 1 : 0)
                    + ((onlineCount > 0) ? 1 : 0) + ((busyCount > 0) ? 1 : 0) + ((awayCount > 0) ? 1 : 0) + ((offlineCount > 0) ? 1 : 0);
            byte[][] bytes = new byte[slotCount][];
            int slot = -1;
            bytes[++slot] = account.toBytes();
            // A session address is needed here; without one the exception is caught below and
            // nothing is written.
            bytes[++slot] = ProtocolRequests.localAddress.getBytes();
            bytes[++slot] = String.valueOf(groupCount).getBytes();
            bytes[++slot] = String.valueOf(contactCount).getBytes();
            bytes[++slot] = String.valueOf(conversationCount).getBytes();
            bytes[++slot] = String.valueOf(blockedCount).getBytes();
            bytes[++slot] = String.valueOf(onlineCount).getBytes();
            bytes[++slot] = String.valueOf(busyCount).getBytes();
            bytes[++slot] = String.valueOf(awayCount).getBytes();
            bytes[++slot] = String.valueOf(offlineCount).getBytes();
            Enumeration items = account.groups.elements();
            while(items.hasMoreElements()) {
                MenuItem item = (MenuItem)items.nextElement();
                ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteArrayStream);
                dataStream.writeUTF(item.name);
                dataStream.writeUTF(item.label);
                bytes[++slot] = byteArrayStream.toByteArray();
            }
            items = account.contacts.elements();
            while(items.hasMoreElements()) {
                bytes[++slot] = ((ListEntry)items.nextElement()).serialize();
            }
            Enumeration log = account.conversations.elements();
            while(log.hasMoreElements()) {
                bytes[++slot] = ((HistoryLog)log.nextElement()).serialize();
            }
            ByteArrayOutputStream listBuffer = new ByteArrayOutputStream();
            DataOutputStream listStream = new DataOutputStream(listBuffer);
            items = account.blockedIds.elements();
            while(items.hasMoreElements()) {
                listStream.writeUTF((String)items.nextElement());
            }
            // writeUTF writes a two-byte length even for an empty string, so the buffer has bytes
            // exactly when the list had an entry. This keeps the filled slots equal to slotCount and
            // matches the count > 0 tests used when the records are read back.
            if(listBuffer.size() > 0) {
                bytes[++slot] = listBuffer.toByteArray();
            }
            // reset empties the shared buffer, so each list lands in its own record through the
            // same DataOutputStream.
            listBuffer.reset();
            items = account.onlineContacts.elements();
            while(items.hasMoreElements()) {
                listStream.writeUTF(((ListEntry)items.nextElement()).getUserId());
            }
            if(listBuffer.size() > 0) {
                bytes[++slot] = listBuffer.toByteArray();
            }
            listBuffer.reset();
            items = account.busyContacts.elements();
            while(items.hasMoreElements()) {
                listStream.writeUTF(((ListEntry)items.nextElement()).getUserId());
            }
            if(listBuffer.size() > 0) {
                bytes[++slot] = listBuffer.toByteArray();
            }
            listBuffer.reset();
            items = account.awayContacts.elements();
            while(items.hasMoreElements()) {
                listStream.writeUTF(((ListEntry)items.nextElement()).getUserId());
            }
            if(listBuffer.size() > 0) {
                bytes[++slot] = listBuffer.toByteArray();
            }
            listBuffer.reset();
            items = account.offlineContacts.elements();
            while(items.hasMoreElements()) {
                listStream.writeUTF(((ListEntry)items.nextElement()).getUserId());
            }
            if(listBuffer.size() > 0) {
                bytes[++slot] = listBuffer.toByteArray();
            }
            // The old store is deleted first so the new records replace all earlier ones.
            if(Strings.recordStoreExists(recordStoreName)) {
                Strings.deleteRecordStore(recordStoreName);
            }
            Strings.save(recordStoreName, bytes);
        } catch (Exception ignored) {
        }
    }

    /**
     * Information dialog without a title whose only command goes back.
     */
    public static void showNotice(String message) {
        Navigator.navigate(new Attribute((byte)-101, new Object[]{
                Strings.trueValue, null,
                message, backCommand}));
    }
}
