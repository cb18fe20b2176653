/*
 * Dispatches server messages: processResponse walks each transaction, handles server-initiated
 * requests (method "Request") in place and acknowledges them, and matches every other transaction
 * against the instance the constructor registered under its transaction id. Answers are routed by
 * masked command type, and generic results (type 49) by the code their request was registered
 * with. The static pendingCount is shared by handleListUpdate, which sets it to the number of list
 * requests sent, and by the list answer handlers, which count it down and, at zero, reset it to -1
 * and post the default action. A poll flag in each transaction header triggers Network.flush.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances only remember the command code and request message of an outgoing transaction until
 * its answer arrives; all handling is done in static methods.
 */
public final class ResponseDispatcher {

    /**
     * Command code of the outgoing request; for a generic result answer (type 49) its masked value
     * picks the handler.
     */
    private int code;
    /**
     * Full request message that was sent; read back to recover the original command, such as the
     * list handle or the block target.
     */
    private Element message;

    /** Number of outstanding contact list requests, -1 when none are expected */
    private static int pendingCount = -1;

    /**
     * Creates ResponseDispatcher and registers it as waiting for a response.
     *
     * @param id transaction id
     * @param code command code
     * @param message message element
     */
    ResponseDispatcher(String id, final int code, final Element message) {
        this.code = code;
        this.message = message;
        // The instance is keyed by transaction id in Network.pending; processResponse removes it
        // when a non-Request transaction with the same id arrives, so each registration is
        // consumed at most once.
        Network.pending.put(id, this);
    }

    /**
     * Processes a message received from the server.
     *
     * @param message message to process
     * @exception IOException if an I/O error occurs
     */
    public static void processResponse(final Element message) throws IOException {
        Element resp;
        Element auth;
        String channel;
        // Channel and session id come from element 45 and its child 46; a missing channel string
        // defaults to "Inband". Both are copied into every reply built for the transactions below.
        if ((channel = (auth = (resp = message.child(45)).child(46)).getString(48)) == null) {
            channel = "Inband";
        }
        String sessionID = auth.getString(47);
        Element[] transactions = resp.getChildren(50);
        // Each transaction is handled on its own: its header (52) gives the method, the
        // transaction id and the poll flag (33), and element 51 holds the command.
        for (int i = 0; i < transactions.length; i++) {
            Element transaction;
            Element header;
            Element poll = (header = (transaction = transactions[i]).child(52)).child(33);
            String method = header.getString(54);
            String transID = header.getString(53);
            Element command = Network.getContent(transaction.child(51));
            // req is the reply skeleton for this transaction, echoing channel, session id, method,
            // transaction id and the message source; server requests are acknowledged by sending
            // it, and the sign-in and login code read the session id back from it.
            Element req = Network.createRequest(channel, sessionID, method, transID, message.source);
            // Method "Request" marks a server-initiated transaction handled right here; any other
            // method is treated as an answer to one of our pending transactions.
            if (method.equals("Request")) {
                Clock.pause();
                Clock.resume();
                ((Preferences) EventQueue.preferences).spmState = 0;
                // Masking with 0xff3f clears bits 0x40 and 0x80 before comparing, so, for example,
                // type 336 (272 | 0x40) dispatches like 272.
                switch (command.type & 0xff3f) {
                    case 272:
                        handleSignInStatus(req, command);
                        break;
                    case 1049:
                        {
                            String fromRemote = Network.getUserId(command);
                            String idPrefix = "wv:";
                            int idx;
                            // The user id is cut after the first "wv:" it contains, so "wv:alice"
                            // becomes "alice"; an id without it is used as is.
                            String from = (idx = fromRemote.indexOf(idPrefix)) != -1
                                    ? fromRemote.substring(idx + idPrefix.length()) : fromRemote;
                            Vector requested;
                            // Icon -15 is posted only for senders not in the session's
                            // requestedUsers list, or when that list is null; the acknowledgement
                            // is sent in both cases.
                            if ((requested = ActionHandler.session.requestedUsers) == null || !requested.contains(from)) {
                                EventQueue.post(new Icon((byte) -15, from));
                            }
                            Network.send(Network.toRequest(req));
                            break;
                        }
                    case 1051:
                        // The acknowledgement goes out before the presence entries are applied.
                        Network.send(Network.toRequest(req));
                        updatePresence(command);
                        break;
                    case 1557:
                        {
                            Element newMessage = command.child(1555);
                            String notify;
                            // The text from element 13, or "" when absent, is what gets stored in
                            // the conversation and shown.
                            if ((notify = command.getString(13)) == null) {
                                notify = "";
                            }
                            if (ActionHandler.session.typing) {
                                ActionHandler.playTone(false);
                            }
                            Element sn;
                            // Without a sender element (44/57) no conversation is touched, but the
                            // message is still acknowledged below.
                            if ((sn = newMessage.child(44).child(57)) != null) {
                                String fromRemote = Network.getUserId(sn);
                                String idPrefix = "wv:";
                                int idx;
                                String from = (idx = fromRemote.indexOf(idPrefix)) != -1
                                        ? fromRemote.substring(idx + idPrefix.length()) : fromRemote;
                                Conversation conv = (Conversation) ActionHandler.session.conversations.get(from);
                                Buddy b;
                                // An unknown sender gets a throwaway Buddy with status 2 that is
                                // not stored in the session; it only supplies the display name and
                                // the object posted with Icon -24.
                                if ((b = (Buddy) ActionHandler.session.buddies.get(from)) == null) {
                                    (b = new Buddy(from, null, null)).setStatus((byte) 2);
                                }
                                String prefix = b.getName() + ":";
                                if (conv != null) {
                                    conv.addMessage(prefix, notify);
                                } else {
                                    (conv = new Conversation(from)).addMessage(prefix, notify);
                                    // If the session refuses the new conversation, an error alert
                                    // is posted and break leaves the switch, so neither the unread
                                    // count nor the acknowledgement with message id is sent for
                                    // this message.
                                    if (!ActionHandler.session.addConversation(conv)) {
                                        Icon alert = new Icon((byte) -101, new Object[]{
                                                Resources.ALERT_ERROR, Resources.getString("error.title"),
                                                Resources.getString("129"), ActionHandler.goBackAction});
                                        EventQueue.post(alert);
                                        break;
                                    }
                                }
                                // The unread count rises before the display decision; it is set
                                // back to 0 further down when the message is appended to an open
                                // conversation.
                                conv.unreadCount++;
                                Screen screen;
                                // While screen type -100 is current the message stays unread and,
                                // since break leaves the switch, it is not acknowledged.
                                if ((screen = EventQueue.currentScreen()) != null && screen.screenType == -100) {
                                    break;
                                }
                                String currentId = ActionHandler.session.currentId;
                                // The conversation counts as open when its id is the session's
                                // currentId and either the current screen or the top of
                                // screenStack has type -9.
                                if (screen != null && currentId != null && currentId.equals(from)
                                        && (screen.screenType == -9 || !ActionHandler.screenStack.isEmpty()
                                            && ((Screen) ActionHandler.screenStack.peek()).screenType == -9)) {
                                    // the conversation is open: append the message directly
                                    Preferences p = (Preferences) EventQueue.preferences;
                                    Item item;
                                    (item = new Item()).setIcon(p.leftToRight ? p.convRightArrow : p.convLeftArrow);
                                    item.setContent(new TextPart(notify));
                                    item.setType((byte) 35);
                                    item.position = p.itemIndex;
                                    // If focus was on the last item, the view follows the new
                                    // item: selection cleared, focus moved to the new last index,
                                    // scrollOffset set to -1. Otherwise the item is appended
                                    // without moving focus.
                                    if (screen.focusIndex == screen.getItems().size() - 1) {
                                        screen.addItem(item);
                                        screen.setSelection(-1);
                                        screen.focusIndex = screen.getItems().size() - 1;
                                        screen.scrollOffset = -1;
                                    } else {
                                        screen.addItem(item);
                                    }
                                    conv.unreadCount = 0;
                                    Screen active;
                                    // activeScreen is checked apart from currentScreen; an active
                                    // screen of type -9 is dismissed and popped after the item is
                                    // appended.
                                    if ((active = EventQueue.activeScreen()).screenType == -9) {
                                        active.dismiss();
                                        EventQueue.popScreen();
                                    }
                                } else if (((Conversation) ActionHandler.session.conversations.get(from)).unreadCount - 1 == 0
                                        && screen != null) {
                                    EventQueue.post(new Icon((byte) -24, new Object[]{b, notify}));
                                } else if (screen != null && screen.screenType == -5) {
                                    EventQueue.post(ActionHandler.defaultAction);
                                }
                            }
                            // The acknowledgement carries the message id from element 27 of the
                            // new message.
                            Network.sendWithMessageId(Network.toRequest(req), newMessage.getString(27));
                            break;
                        }
                    default:
                        break;
                }
            } else {
                ResponseDispatcher handler;
                // Removing the entry ties this answer to its request; an unknown or already
                // answered transaction id is ignored apart from the poll check.
                if ((handler = (ResponseDispatcher) Network.pending.remove(transID)) != null) {
                    Element originalRequest = handler.message;
                    switch (command.type & 0xff3f) {
                        // Type 49 is a generic result, so the handler is chosen by the masked code
                        // the request was registered with rather than by the answer's type.
                        case 49:
                            {
                                Element requestMessage = handler.message;
                                switch (handler.code & 0xff3f) {
                                    case 285:
                                        showLoginError(command);
                                        break;
                                    case 287:
                                        handleSignedOut(requestMessage);
                                        break;
                                    case 1046:
                                        // A list request of the pass answered this way still counts
                                        // down, and the last one ends the pass.
                                        if (pendingCount > 0 && --pendingCount == 0) {
                                            pendingCount = -1;
                                            EventQueue.post(ActionHandler.defaultAction);
                                        }
                                        showServiceError(requestMessage, command);
                                        break;
                                    case 1542:
                                        {
                                            int status;
                                            // For a successful request 1542, its element 1541
                                            // holds either element 6 (block is true and the id
                                            // goes through addContacts) or element 40 (block is
                                            // false and the id leaves blockList).
                                            if ((status = Network.getStatus(command)) == 200) {
                                                Element blockRequest = Network.getCommand(requestMessage, 1542).child(1541);
                                                boolean block = true;
                                                Element entry;
                                                if ((entry = blockRequest.child(6)) == null) {
                                                    entry = blockRequest.child(40);
                                                    block = false;
                                                }
                                                String userId = entry.getString(58);
                                                if (block) {
                                                    ActionHandler.session.addContacts(new String[]{userId});
                                                } else {
                                                    ActionHandler.session.blockList.remove(userId);
                                                }
                                                String idPrefix = "wv:";
                                                int idx;
                                                String id = (idx = userId.indexOf(idPrefix)) != -1
                                                        ? userId.substring(idx + idPrefix.length()) : userId;
                                                Hashtable conversations;
                                                // An existing conversation with that user is closed:
                                                // the buddy, if known, is re-inserted when its
                                                // status is 1 or refreshed otherwise, then the
                                                // conversation is removed.
                                                if ((conversations = ActionHandler.session.conversations).get(id) != null) {
                                                    Buddy b;
                                                    if ((b = (Buddy) ActionHandler.session.buddies.get(id)) != null) {
                                                        if (b.getStatus() == 1) {
                                                            ActionHandler.session.insertBuddy(b, false, true);
                                                        } else {
                                                            ActionHandler.session.refreshBuddy(b, true);
                                                        }
                                                    }
                                                    conversations.remove(id);
                                                }
                                                // suppressNotice only silences this notice and is
                                                // not reset here; message 115 or 116 is formatted
                                                // with the stripped id.
                                                if (!ActionHandler.session.suppressNotice) {
                                                    EventQueue.post(new Icon((byte) -101, new Object[]{
                                                            Resources.ALERT_INFO, null,
                                                            Resources.getFormatted(block ? "115" : "116", new String[]{id}),
                                                            ActionHandler.defaultAction}));
                                                }
                                                break;
                                            }
                                            // On 500 the alert's follow-up is Icon 12 carrying the
                                            // currentId as it is at this moment.
                                            if (status == 500) {
                                                Object[] alertData = new Object[4];
                                                alertData[0] = Resources.ALERT_ERROR;
                                                alertData[1] = Resources.getString("error.title");
                                                alertData[2] = Resources.getString("96");
                                                Object[] target = new Object[1];
                                                Session session = ActionHandler.session;
                                                target[0] = session.currentId;
                                                alertData[3] = new Icon((byte) 12, target);
                                                EventQueue.post(new Icon((byte) -101, alertData));
                                                break;
                                            }
                                            // Any other status gets the generic status alert.
                                            showStatusError(status);
                                            break;
                                        }
                                    case 1560:
                                        showSessionError(command);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 269:
                            // The clock is not started again while a logout is in progress.
                            if (!ActionHandler.loggingOut) {
                                Clock.start();
                            }
                            break;
                        case 272:
                            handleSignInStatus(req, command);
                            break;
                        case 286:
                            {
                                // A failed login shows the error described by the answer's element
                                // 42.
                                if (Network.getStatus(command) != 200) {
                                    showLoginError(Network.describe(command.child(42), null));
                                    break;
                                }
                                Element sessionElement;
                                // The session id is read first from the reply skeleton, which
                                // holds the one from the incoming message, then from element 47 of
                                // the answer; with neither present an IllegalArgumentException is
                                // thrown.
                                if ((sessionElement = req.child(45).child(46).child(47)) == null
                                        && (sessionElement = command.child(47)) == null) {
                                    throw new IllegalArgumentException("handleLoginResponse() sessionID not found !!!");
                                }
                                Network.sessionId = sessionElement.text;
                                // If a logout was requested during sign-in, the new session id is
                                // stored only so the logout can be sent, and the rest of the
                                // sign-in is skipped.
                                if (ActionHandler.loggingOut) {
                                    Network.sendLogout();
                                    break;
                                }
                                EventQueue.actionHandler().showGauge(Resources.getString("sign_in.title"),
                                        Resources.getString("gauge.signed_in_successfully"), new Icon((byte) 26));
                                Element loginRequest;
                                // The user element (10) and own id (58) come from login command
                                // 285 inside the request registered for this transaction.
                                Element user = (loginRequest = Network.getCommand(originalRequest, 285)).child(10);
                                Element attributes;
                                (attributes = Element.create(273)).addChild(Element.create(572));
                                Network.setAttributes(user, attributes, true);
                                // User lists are requested only when the answer carries element
                                // 267.
                                if (command.child(267) != null) {
                                    Network.requestUserLists(user);
                                }
                                // Sends a list holding the own id with parameter elements 1288 and
                                // 1323, the same attribute ids updatePresence reads as alias and
                                // status text.
                                Network.sendWithParams(Network.buildList(new String[]{loginRequest.getString(58)}), null,
                                        Network.buildParams(new Element[]{Element.create(1288), Element.create(1323)}));
                                EventQueue.post(new Icon((byte) 6));
                                break;
                            }
                        case 303:
                            // Unless logging out, answer 303 drops the connection and reconnects.
                            if (!ActionHandler.loggingOut) {
                                Network.disconnect();
                                Network.reconnect();
                            }
                            break;
                        case 1041:
                            handleListUpdate(command);
                            break;
                        case 1043:
                            updatePresence(command);
                            break;
                        case 1047:
                            updateContactList(originalRequest, req, command);
                            break;
                        case 1548:
                            {
                                Element list;
                                String[] names;
                                // Each level is null-checked, and contacts are added only when the
                                // list holds at least one id.
                                if ((list = command.child(1541)) != null && list.getChildren(20) != null
                                        && ((names = list.child(20).getStrings(58)) != null && names.length > 0)) {
                                    ActionHandler.session.addContacts(names);
                                }
                                break;
                            }
                        case 1560:
                            // A direct answer to 1560 only reports a failure; success needs no
                            // action.
                            if (Network.getStatus(command) != 200) {
                                showSessionError(Network.describe(command.child(42), null));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // After each transaction, not once per message, a set poll flag triggers
            // Network.flush, but only once a session id is known.
            if (poll != null && poll.boolValue && Network.sessionId != null) {
                Network.flush();
            }
        }
    }

    /**
     * Handles a sign-in status command, whether it arrives as a server request or as a direct
     * answer. During a logout it ends the session at once; otherwise status 200 goes through
     * handleSignedOut, and any other status clears session data and shows error 144 with Icon -3
     * as follow-up.
     */
    private static void handleSignInStatus(Element request, Element command) {
        if (ActionHandler.loggingOut) {
            Network.reset();
            Clock.stop();
            EventQueue.post(new Icon((byte) -3));
            return;
        }
        Element resp = request.child(45);
        String cID;
        // The status is ignored when the reply carries a session id different from the current
        // one; if either id is null the check lets it through.
        if ((cID = resp.child(46).getString(47)) != null && Network.sessionId != null
                && !Network.sessionId.equals(cID)) {
            return;
        }
        switch (Network.getStatus(command)) {
            case 200:
                handleSignedOut(request);
                return;
            default:
                ActionHandler.clearSessionData();
                Network.reset();
                Clock.stop();
                Cleanup.clean();
                EventQueue.post(new Icon((byte) -101, new Object[]{
                        Resources.ALERT_ERROR, Resources.getString("msg.title"), Resources.getString("144"),
                        new Icon((byte) -3)}));
                return;
        }
    }

    /**
     * Starts a list-fetch pass: pendingCount is set to 0, overwriting any pass still running, and
     * raised once per list request sent; updateContactList and the type 49 path count it down as
     * answers arrive.
     */
    private static void handleListUpdate(Element command) throws IOException {
        if (ActionHandler.loggingOut) {
            return;
        }
        pendingCount = 0;
        String listHandle;
        if ((listHandle = command.getString(1034)) != null) {
            Network.sendRequest(listHandle, null, null, null);
            pendingCount++;
        }
        String[] handles;
        if ((handles = command.getStrings(12)) != null) {
            for (String handle : handles) {
                // The handle already requested from element 1034 is skipped, so list handle "a"
                // with handles {"a","b"} sends two requests and leaves pendingCount at 2; other
                // repeated entries in handles are each sent.
                if (!handle.equals(listHandle)) {
                    Network.sendRequest(handle, null, null, null);
                    pendingCount++;
                }
            }
        }
        // With no request sent, the pass ends at once and the default action is posted.
        if (pendingCount == 0) {
            pendingCount = -1;
            EventQueue.post(ActionHandler.defaultAction);
        }
    }

    /**
     * The original request decides the case: a removal (child 41) or an addition (child 7) returns
     * early. Otherwise the full member list is merged in.
     */
    private static void updateContactList(Element originalRequest, Element req, Element command) throws IOException {
        // During a logout the answer is discarded without counting down.
        if (ActionHandler.loggingOut) {
            return;
        }
        // Every answer to a list request of the pass counts down one, also a failed one or one for
        // a list already held.
        if (pendingCount > 0) {
            pendingCount--;
        }
        if (Network.getStatus(command) != 200) {
            // A failed last answer still ends the pass: back to the list, under the error.
            if (pendingCount == 0) {
                pendingCount = -1;
                EventQueue.post(ActionHandler.defaultAction);
            }
            showServiceError(originalRequest, Network.describe(command.child(42), null));
            return;
        }
        Element listRequest;
        // The list handle comes from element 12 of the original 1046 request; the name comes from
        // the answer's properties (1030) if present, else from the handle itself.
        String handle = (listRequest = Network.getCommand(originalRequest, 1046)).getString(12);
        Element properties;
        String name;
        if ((properties = command.child(1030)) != null) {
            name = Network.getListName(properties);
        } else {
            name = handle;
        }
        String listPrefix = "wv:/";
        int idx;
        // Everything up to and including the first "wv:/" is cut from the name, so "wv:/friends"
        // becomes "friends".
        if ((idx = name.indexOf(listPrefix)) != -1) {
            name = name.substring(idx + listPrefix.length());
        }
        Session session;
        ContactList list;
        // The list object is created by the first answer for its handle, including on the removal
        // and addition paths below.
        if ((list = (ContactList) (session = ActionHandler.session).contactLists.get(handle)) == null) {
            session.addContactList(list = new ContactList(handle, name));
        }
        Element members = command.child(31);
        Element removed;
        // The removal and addition paths return before the pass-end check at the end of this
        // method, though they have already counted down above.
        if ((removed = listRequest.child(41)) != null) {
            // a contact was removed from the list
            session.listFull = false;
            String id = removed.getString(58);
            int idx1;
            if ((idx1 = id.indexOf("wv:")) != -1) {
                id = id.substring(idx1 + "wv:".length());
            }
            Buddy b = (Buddy) session.buddies.get(id);
            list.members.remove(id);
            // Only when the buddy belongs to no list any more is it dropped from the session: from
            // unreadBuddies or chatBuddies if a conversation exists (by its unread count), else
            // from offlineBuddies for status 1 or onlineBuddies otherwise.
            b.lists.removeElement(handle);
            if (b.lists.size() == 0) {
                Conversation conv;
                if ((conv = (Conversation) session.conversations.get(id)) != null) {
                    if (conv.unreadCount > 0) {
                        session.unreadBuddies.removeElement(b);
                    } else {
                        session.chatBuddies.removeElement(b);
                    }
                    session.conversations.remove(id);
                } else if (b.getStatus() == 1) {
                    session.offlineBuddies.removeElement(b);
                } else {
                    session.onlineBuddies.removeElement(b);
                }
                session.buddies.remove(b.getId());
                Icon alert;
                // suppressNotice is consumed here: one removal uses message 119 instead of 114,
                // and the flag is cleared.
                if (ActionHandler.session.suppressNotice) {
                    ActionHandler.session.suppressNotice = false;
                    alert = new Icon((byte) -101, new Object[]{
                            Resources.ALERT_INFO, null, Resources.getFormatted("119", new String[]{id}),
                            ActionHandler.defaultAction});
                } else {
                    alert = new Icon((byte) -101, new Object[]{
                            Resources.ALERT_INFO, null, Resources.getFormatted("114", new String[]{id}),
                            ActionHandler.defaultAction});
                }
                EventQueue.post(alert);
            }
            return;
        }
        int maxContacts = ((Preferences) EventQueue.preferences).maxContacts;
        Element added;
        // Addition: contact element 32 gives the id (58) and nick (30); listFull turns true when
        // the buddy count reaches exactly maxContacts.
        if ((added = listRequest.child(7)) != null) {
            // a contact was added to the list
            if (session.suppressNotice) {
                session.suppressNotice = false;
            }
            Element contact;
            String contactId = (contact = added.child(32)).getString(58);
            String nick = contact.getString(30);
            int idx1;
            String id = (idx1 = contactId.indexOf("wv:")) != -1 ? contactId.substring(idx1 + "wv:".length()) : contactId;
            Buddy b = new Buddy(id, nick, handle);
            session.putBuddy(b);
            if (session.buddies.size() == maxContacts) {
                session.listFull = true;
            }
            Conversation conv;
            // A buddy with an existing conversation joins the unread or conversation group by its
            // unread count; otherwise it is inserted normally.
            if ((conv = (Conversation) session.conversations.get(id)) != null) {
                if (conv.unreadCount > 0) {
                    session.addUnread(b);
                } else {
                    session.addWithConversation(b, false);
                }
            } else {
                session.insertBuddy(b, true, false);
            }
            Vector requested;
            if ((requested = ActionHandler.session.requestedUsers) != null) {
                requested.removeElement(id);
            }
            // The alert's follow-up is goBackAction when a conversation screen (-9) is current and
            // the default action otherwise; presence is then subscribed for this one id.
            EventQueue.post(new Icon((byte) -101, new Object[]{
                    Resources.ALERT_INFO, null, Resources.getFormatted("95", new String[]{nick}),
                    EventQueue.currentScreen().screenType == -9 ? ActionHandler.goBackAction : ActionHandler.defaultAction}));
            Network.subscribePresence(Network.buildList(new String[]{id}), null, Network.presenceAttributes());
            return;
        }
        if (members != null && members.children() != null) {
            // full list content
            Element[] entries;
            // newIds has one slot per entry, but only entries that create a new buddy fill theirs;
            // slots for known buddies or entries over the limit stay null, and the length checked
            // below counts entries, not new buddies.
            String[] newIds = new String[(entries = members.children()).length];
            session.listFull = false;
            for (int j = 0; j < entries.length; j++) {
                String contactId = Network.getUserId(entries[j]);
                String nick = entries[j].getString(30);
                int idx1;
                String id = (idx1 = contactId.indexOf("wv:")) != -1 ? contactId.substring(idx1 + "wv:".length()) : contactId;
                // A nickname entry without a name is shown by its id.
                if (nick == null) {
                    nick = id;
                }
                Buddy b;
                // A known buddy gains this handle once and takes the nick; an unknown one is added
                // only while the session holds fewer than maxContacts buddies.
                if ((b = (Buddy) session.buddies.get(id)) != null) {
                    Vector lists;
                    if (!(lists = b.lists).contains(handle)) {
                        lists.addElement(handle);
                    }
                    b.setName(nick);
                } else if (session.buddies.size() < maxContacts) {
                    Buddy buddy = new Buddy(id, nick, handle);
                    session.putBuddy(buddy);
                    newIds[j] = id;
                    Conversation conv;
                    if ((conv = (Conversation) session.conversations.get(id)) != null) {
                        if (conv.unreadCount > 0) {
                            session.addUnread(buddy);
                        } else {
                            session.addWithConversation(buddy, false);
                        }
                    } else {
                        session.insertBuddy(buddy, true, false);
                    }
                }
                if (session.buddies.size() == maxContacts) {
                    session.listFull = true;
                }
            }
            if (newIds.length > 0) {
                int batchSize = ((Preferences) EventQueue.preferences).presenceBatchSize;
                // One subscription by list handle is sent when the list is not full and fits one
                // batch; otherwise ids go in slices, e.g. 25 entries with batchSize 10 give slices
                // of 10, 10 and 5 starting at 0, 10 and 20.
                if (!session.listFull && newIds.length <= batchSize) {
                    Network.subscribePresence(null, new String[]{handle}, Network.presenceAttributes());
                } else {
                    // request presence in batches
                    for (int j = 0; j < newIds.length; j += batchSize) {
                        int count;
                        String[] batch = new String[count = Math.min(newIds.length - j, batchSize)];
                        System.arraycopy(newIds, j, batch, 0, count);
                        Network.subscribePresence(Network.buildList(batch), null, Network.presenceAttributes());
                    }
                }
            }
        }
        // The pass ends once the counter has reached 0, but not while an alert (-101) is the
        // current screen; pendingCount then stays 0, and a later list answer reaching this check
        // can end the pass.
        if (pendingCount == 0 && EventQueue.currentScreen().screenType != -101) {
            pendingCount = -1;
            // A full list ends the pass with error 82 showing maxContacts, in place of the default
            // action.
            if (session.listFull) {
                ActionHandler.notifyUser();
                EventQueue.post(new Icon((byte) -101, new Object[]{
                        Resources.ALERT_ERROR, Resources.getString("error.title"),
                        Resources.getFormatted("82", new String[]{
                                Integer.toString(((Preferences) EventQueue.preferences).maxContacts)}),
                        ActionHandler.defaultAction}));
                return;
            }
            EventQueue.post(ActionHandler.defaultAction);
        }
    }

    /**
     * Applies presence entries (element 34) to the own profile or to known buddies, plays a tone
     * if any buddy left status 1, then reposts the view for some active screen types.
     */
    private static void updatePresence(Element command) {
        Element[] entries;
        int length = (entries = command.getChildren(34)).length;
        boolean anyCameOnline = false;
        for (int j = 0; j < length; j++) {
            Element entry;
            String contactId = Network.getUserId(entry = entries[j]);
            String idPrefix = "wv:";
            int idx;
            String id = (idx = contactId.indexOf(idPrefix)) != -1 ? contactId.substring(idx + idPrefix.length()) : contactId;
            Element presence;
            // Attributes are looked up by id: 1323 supplies the status text, 1326 availability,
            // 1313 an online flag and 1288 an alias.
            Element statusText = Network.findAttribute(presence = entry.child(35), 1323);
            Element availability = Network.findAttribute(presence, 1326);
            Element onlineStatus = Network.findAttribute(presence, 1313);
            Element alias = Network.findAttribute(presence, 1288);
            // status text is "<state>;<note>"
            String text;
            int sep;
            // Text is split at the first ';': "Away;at lunch" gives state "Away" and note "at
            // lunch"; text without ';' is all state with a null note; no text leaves both null.
            String state = (sep = (text = statusText != null ? statusText.getString(36) : null) != null ? text.indexOf(59) : -1) == -1
                    ? text : text.substring(0, sep);
            String note = sep == -1 ? null : text.substring(sep + 1);
            Session session = ActionHandler.session;
            boolean cameOnline;
            // The own entry only updates the session's name and status text and never counts as
            // coming online.
            if (id.equals(session.getUserId())) {
                if (alias != null) {
                    session.setName(alias.getString(36));
                }
                if (((Preferences) EventQueue.preferences).showStatusText && note != null) {
                    session.setStatusText(note);
                }
                cameOnline = false;
            } else {
                Buddy b;
                // Entries for ids not in buddies are ignored.
                if ((b = (Buddy) session.buddies.get(id)) == null) {
                    cameOnline = false;
                } else {
                    // Status is resolved in order: the state word, then the availability value,
                    // then the online flag, and finally the buddy's current status; each later
                    // source is used only while the status is still 0. For example, state "Gaming"
                    // maps to 0, so availability "Available" then sets 2.
                    byte status = 0;
                    if (state != null) {
                        if (state.equals("Busy")) {
                            status = 3;
                        } else if (state.equals("Be Right Back")) {
                            status = 7;
                        } else if (state.equals("Away")) {
                            status = 4;
                        } else if (state.equals("On The Phone")) {
                            status = 6;
                        } else if (state.equals("Out To Lunch")) {
                            status = 5;
                        } else if (state.equals("Online")) {
                            status = 2;
                        } else {
                            status = 0;
                        }
                    }
                    String value;
                    if (status == 0 && (value = Network.getPresenceValue(availability)) != null) {
                        if (!value.equals("Available") && !value.equals("AVAILABLE")) {
                            if (!value.equals("Unavailable") && !value.equals("NOT_AVAILABLE")) {
                                if (!value.equals("Busy") && !value.equals("DISCREET")) {
                                    status = 0;
                                } else {
                                    status = 3;
                                }
                            } else {
                                status = 1;
                            }
                        } else {
                            status = 2;
                        }
                    }
                    if (status == 0 && onlineStatus != null) {
                        Boolean online;
                        // An online flag that yields no boolean, or false, means status 1.
                        if ((online = Network.getBooleanValue(onlineStatus)) != null && online) {
                            status = 2;
                        } else {
                            status = 1;
                        }
                    }
                    if (status == 0) {
                        status = b.getStatus();
                    }
                    if (alias != null) {
                        b.setName(alias.getString(36));
                    }
                    if (((Preferences) EventQueue.preferences).showStatusText && note != null) {
                        b.setStatusText(note);
                    }
                    // Coming online means the old status was 1 and the new one is not.
                    boolean wasOffline = b.getStatus() == 1 && status != 1;
                    b.setStatus(status);
                    cameOnline = wasOffline;
                }
            }
            anyCameOnline = cameOnline || anyCameOnline;
        }
        // The tone plays at most once per command, and only when the session's typing flag is set.
        if (anyCameOnline && ActionHandler.session.typing) {
            ActionHandler.playTone(true);
        }
        Screen screen;
        if ((screen = EventQueue.activeScreen()) != null) {
            // On screen -5 the view is reposted with its data, or the default action is posted
            // when it has none, whatever entries arrived.
            if (screen.screenType == -5) {
                if (screen.data != null) {
                    EventQueue.post(new Icon((byte) -5, screen.data));
                    return;
                }
                EventQueue.post(ActionHandler.defaultAction);
                return;
            }
            // On a conversation screen (-9) the view is reposted only if an entry concerns the
            // current partner and that partner is a known buddy.
            if (screen.screenType == -9) {
                String currentId = ActionHandler.session.currentId;
                for (int j = 0; j < length; j++) {
                    String contactId;
                    int idx;
                    Buddy b;
                    if (currentId.equals((idx = (contactId = Network.getUserId(entries[j])).indexOf("wv:")) != -1
                            ? contactId.substring(idx + "wv:".length()) : contactId)
                            && (b = (Buddy) ActionHandler.session.buddies.get(currentId)) != null) {
                        EventQueue.post(new Icon((byte) -9, new Object[]{b, screen.data}));
                        return;
                    }
                }
                return;
            }
            // On screen -10 one Icon -10 is posted if any entry has a conversation; other screen
            // types get nothing.
            if (screen.screenType == -10) {
                for (int j = 0; j < length; j++) {
                    String contactId;
                    int idx;
                    String id = (idx = (contactId = Network.getUserId(entries[j])).indexOf("wv:")) != -1
                            ? contactId.substring(idx + "wv:".length()) : contactId;
                    if (ActionHandler.session.conversations.containsKey(id)) {
                        EventQueue.post(new Icon((byte) -10));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Status 533 has its own message 149; any other is formatted into message 101, e.g. status 404
     * gives message 101 with "404". The alert always leads back via goBackAction.
     */
    private static void showStatusError(int status) {
        String text;
        switch (status) {
            case 533:
                text = Resources.getString("149");
                break;
            default:
                text = Resources.getFormatted("101", new String[]{String.valueOf(status)});
                break;
        }
        EventQueue.post(new Icon((byte) -101, new Object[]{
                Resources.ALERT_ERROR, Resources.getString("error.title"), text, ActionHandler.goBackAction}));
    }

    /**
     * Shows the alert for a failed login; status 200 shows nothing, and 403 and 409 share the
     * missing-details message.
     */
    private static void showLoginError(Element result) {
        int status;
        if ((status = Network.getStatus(result)) == 200) {
            return;
        }
        Icon alert;
        switch (status) {
            case 403:
            case 409:
                alert = new Icon((byte) -101, new Object[]{
                        Resources.ALERT_ERROR, Resources.getString("error.title"),
                        Resources.getString("missing_login_details.error"), ActionHandler.goBackAction});
                break;
            case 503:
                {
                    Element localNoticeService;
                    // A 503 with a notice element (42/2311) gets an info alert: with a URL (55),
                    // message 67, Icon 24 carrying the URL and goBackAction; without one, message
                    // 159 and Icon 103. A 503 without that element falls through to the generic
                    // error.
                    if ((localNoticeService = result.child(42).child(2311)) != null) {
                        String url = localNoticeService.getString(55);
                        Icon info = new Icon((byte) -101, new Object[]{Resources.ALERT_INFO, null});
                        if (url == null) {
                            info.add(Resources.getString("159"));
                            info.add(new Icon((byte) 103));
                        } else {
                            info.add(Resources.getString("67"));
                            info.add(new Icon((byte) 24, url));
                            info.add(ActionHandler.goBackAction);
                        }
                        EventQueue.post(info);
                        return;
                    }
                }
                // falls through
            default:
                alert = new Icon((byte) -101, new Object[]{Resources.ALERT_ERROR, Resources.getString("error.title")});
                // Status 902 pairs message 152 with Icon 103 as follow-up; other codes get message
                // 101 with the code and goBackAction.
                if (status == 902) {
                    alert.add(Resources.getString("152"));
                    alert.add(new Icon((byte) 103));
                } else {
                    alert.add(Resources.getFormatted("101", new String[]{String.valueOf(status)}));
                    alert.add(ActionHandler.goBackAction);
                }
                break;
        }
        EventQueue.post(alert);
    }

    /**
     * Network, clock and cleanup are reset in every case; the follow-up is Icon 103 when element
     * 45/50/2311 of the request is present or a reconnect is pending, and Icon -3 otherwise,
     * skipped when screen -3 is already current.
     */
    private static void handleSignedOut(Element request) {
        Network.reset();
        Clock.stop();
        Cleanup.clean();
        if (request.child(45).child(50).child(2311) == null && !ActionHandler.session.reconnectPending) {
            if (EventQueue.currentScreen().screenType != -3) {
                EventQueue.post(new Icon((byte) -3));
            }
            return;
        }
        EventQueue.post(new Icon((byte) 103));
    }

    /**
     * Status 531 always gets message 96, shown as an info alert under the error title; other
     * non-200 statuses go to showStatusError, and 200 shows nothing.
     */
    private static void showServiceError(Element originalRequest, Element result) {
        int status;
        if ((status = Network.getStatus(result)) == 200) {
            return;
        }
        String text = null;
        switch (Network.getStatus(result)) {
            case 500:
                // On status 500, message 96 is used only when the original request carried an
                // addition (element 7). Any other request gets the generic error.
                if (Network.getCommand(originalRequest, 1046).child(7) == null) {
                    showStatusError(status);
                    return;
                }
                text = Resources.getString("96");
                break;
            case 531:
                text = Resources.getString("96");
                break;
            default:
                showStatusError(status);
                return;
        }
        EventQueue.post(new Icon((byte) -101, new Object[]{
                Resources.ALERT_INFO, Resources.getString("error.title"), text, ActionHandler.goBackAction}));
    }

    /**
     * Status 902 on a conversation screen adds note 156 with an empty prefix to the current
     * conversation and shows alert 153; 500 is silent; any other failure, including 902 on other
     * screens, gets the generic status alert.
     */
    private static void showSessionError(Element result) {
        int status;
        if ((status = Network.getStatus(result)) == 200) {
            return;
        }
        if (status == 902 && EventQueue.currentScreen().screenType == -9) {
            Icon alert = new Icon((byte) -101, new Object[]{
                    Resources.ALERT_ERROR, Resources.getString("error.title"), Resources.getString("153"),
                    ActionHandler.goBackAction, new Icon((byte) 23, Resources.ALERT_INFO),
                    Resources.getString("155"), Resources.getString("126")});
            String currentId = ActionHandler.session.currentId;
            ((Conversation) ActionHandler.session.conversations.get(currentId)).addMessage("", Resources.getString("156"));
            EventQueue.post(alert);
            return;
        }
        if (status != 500) {
            showStatusError(status);
        }
    }
}
