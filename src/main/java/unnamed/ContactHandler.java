/*
 * Routes the items of an incoming server message to the messenger session: each item either starts
 * an action from the server or answers a request the client sent earlier. A ContactHandler is
 * created for each outgoing request and parks its command and request node in
 * ImRequests.pendingRequests under the transaction id. dispatchItems takes it out again when an
 * answer with that id arrives, and passes the node to the matching handler as target. The handlers
 * update the shared ContactList in MessengerController.session and queue UI Events through
 * GameCanvas.addCallback. The static pendingCount links addContacts, handleRosterResponse and
 * handleResult across several answers: one pass of group requests is counted up, then counted
 * down, and ends at zero.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances carry only the command and request node of one outstanding request. All processing is
 * static and runs when the answer arrives.
 */
public final class ContactHandler {

    /**
     * Command of the original request. handleResult masks it with 0xff3f, as dispatchItems does
     * with content tags, before choosing a case.
     */
    private int command;
    /**
     * The request node as it was sent. The handlers receive it as target and read the details of
     * the original request from it, such as the group id, the contact entry or the login address.
     */
    private ValueNode node;

    // number of outstanding group requests, -1 when idle
    private static int pendingCount = -1;

    /**
     * The handler is reachable only through pendingRequests. dispatchItems takes it out again by
     * trID when a non-Request item with that id arrives, so the trID must match the one the
     * request carries.
     */
    ContactHandler(String trID, int command, ValueNode node) {
        this.command = command;
        this.node = node;

        ImRequests.pendingRequests.put(trID, this);
    }

    /**
     * Reads the uri and session id once from the message header, then handles each item (child 50)
     * in order. For each item it extracts the type, transaction id, status flag node and content,
     * builds a reply message with those values, and picks a handler from the content tag. Items of
     * type "Request" are started by the server; any other type is an answer, looked up by
     * transaction id. After each item, a true monitor status flag triggers sendSync, as long as a
     * session id is set.
     */
    public static void dispatchItems(ValueNode tree) throws IOException {

        ValueNode fetchReq = tree.getChild(45);
        ValueNode requ = fetchReq.getChild(46);

        String uri = requ.getString(48);
        // Without a uri in the header, the reply is built for "Inband".
        if (uri == null) {
            uri = "Inband";
        }
        String sessionID = requ.getString(47);

        ValueNode[] monitorItems = fetchReq.getChildren(50);
        for (int i = 0; i < monitorItems.length; ++i) {

            ValueNode item = monitorItems[i];

            ValueNode monitor = item.getChild(52);
            ValueNode status = monitor.getChild(33);

            String type = monitor.getString(54);
            String trID = monitor.getString(53);

            ValueNode data = item.getChild(51);

            // The tag of this content node selects the case in both branches below.
            ValueNode sesn = ImRequests.getTransactionContent(data);

            // The reply carries the header uri and session id, the item's type and transaction id,
            // and the tree's version. handleServiceResult and handleSignInResponse read the
            // session id back from it, and other cases read its status node.
            ValueNode request = ImRequests.buildMessage(uri, sessionID, type, trID, tree.version);

            // Server-initiated items need no earlier request, so they are handled whatever
            // pendingRequests holds.
            if (type.equals("Request")) {
                Tracker.beginRequest();
                Tracker.endRequest();

                ChatSettings cs = (ChatSettings)GameCanvas.settings;
                // spmState is reset for every server-initiated item, before the tag is examined
                // and also for tags that no case matches.
                cs.spmState = 0;

                // Masking with 0xff3f clears bits 0x40 and 0x80 of the tag, so variants that
                // differ only there share a case. For example, tag 0x150 (336) masks to 0x110
                // (272).
                switch (sesn.tag & 0xff3f) {
                    case 1051: // presence notification
                        ImRequests.getStatusCode(ImRequests.getStatus(request));
                        updatePresence(sesn);
                        break;

                    case 1557:
                        handleMessageSent(sesn, request);
                        break;

                    case 1049: {
                        String address = ImRequests.getLowerValue(sesn);

                        final String pref = "wv:";

                        // Everything up to and including the first "wv:" is cut, so "wv:bob@host"
                        // becomes "bob@host". The ignore list is compared against the shortened
                        // form.
                        if (address.indexOf(pref) != -1) {
                            address = address.substring(address.indexOf(pref) + pref.length());
                        }

                        Vector ignored;
                        // A null ignore list means nobody is ignored, so event -15 is then posted
                        // for every address.
                        if ((ignored = MessengerController.session.ignored) == null ||
                            !ignored.contains(address))
                        {
                            GameCanvas.addCallback(new Event((byte) -15, address));
                        }
                        ImRequests.getStatusCode(ImRequests.getStatus(request));
                        break;
                    }

                    case 272:
                        handleServiceResult(request, sesn);
                        break;
                }
            } else {

                // Answers whose transaction id has no handler, because it was never registered or
                // was already taken, skip the switch and reach only the sync check below.
                ContactHandler handler = (ContactHandler)ImRequests.pendingRequests.remove(trID);
                if (handler != null) {

                    // target is the request this answer belongs to, not the reply just built.
                    ValueNode target = handler.node;

                    switch (sesn.tag & 0xff3f) {
                        case 272:
                            handleServiceResult(request, sesn);
                            break;

                        case 303:
                            // While logging out this answer is dropped; otherwise a disconnect is
                            // sent before the refresh.
                            if (!MessengerController.loggingOut) {
                                ImRequests.sendDisconnect();
                                ImRequests.sendRefresh();
                            }
                            break;

                        case 269:
                            // Tracking starts only when no logout is in progress.
                            if (!MessengerController.loggingOut) {
                                Tracker.startTracking();
                            }
                            break;

                        // log in response
                        case 286:
                            handleSignInResponse(target, request, sesn);
                            break;

                        case 1041: // contact list received
                            addContacts(sesn);
                            break;

                        case 1043: // presence list received
                            updatePresence(sesn);
                            break;

                        case 1047:
                            handleRosterResponse(target, request, sesn);
                            break;

                        case 1560:
                            // A failed status is passed on from the content's child 42, through
                            // wrapRequest, in the form showRequestError reads.
                            if (ImRequests.getStatusCode(sesn) != 200) {
                                showRequestError(ImRequests.wrapRequest(sesn.getChild(42), null));
                            }
                            break;

                        case 49: // result
                            handleResult(handler, sesn);
                            break;

                        case 1548: {
                            ValueNode chats;
                            String contacts[];
                            // Each step of the chain is null-checked, so a content without a chat
                            // node, entries or addresses requests nothing. getChildren(20) serves
                            // only the null check; the addresses come from getChild(20).
                            if ((chats = sesn.getChild(1541)) != null &&
                                chats.getChildren(20) != null &&
                                (contacts = chats.getChild(20).getStrings(58)) != null &&
                                contacts.length > 0)
                            {
                                MessengerController.session.requestContacts(contacts);
                            }
                            break;
                        }
                    }
                }
            }

            // The sync runs after the item's handler, so it sees the state that handler left. It
            // is skipped while no session id is set.
            if (status != null && status.boolValue &&
                ImRequests.sessionId != null)
            {
                ImRequests.sendSync();
            }
        }
    }

    // dispatches a generic result by the command of the original request
    private static void handleResult(ContactHandler handler, ValueNode sesn) throws IOException {
        ValueNode target = handler.node;

        // Unlike dispatchItems, this switch uses the command of the original request, because
        // these answers all arrive under the result tag 49.
        switch (handler.command & 0xff3f) {
            case 285:
                showResultError(sesn);
                break;

            case 287:
                handleSignOut(target);
                break;

            case 1046:
                // A group request of the pass answered this way still counts down, and the last
                // one ends the pass.
                if (pendingCount > 0 && --pendingCount == 0) {
                    pendingCount = -1;
                    GameCanvas.addCallback(MessengerController.returnAction);
                }
                // showLookupError still runs after the count-down and returns silently on status
                // 200.
                showLookupError(target, sesn);
                break;

            case 1542:
                handleContactRemoved(sesn, target);
                break;

            case 1560:
                showRequestError(sesn);
                break;
        }
    }

    /**
     * Handles tag 272 from both branches of dispatchItems. During logout any answer completes the
     * logout: state is reset and event -3 is posted without looking at the status.
     */
    private static void handleServiceResult(ValueNode request, ValueNode sesn) {
        if (MessengerController.loggingOut) {
            ImRequests.reset();
            Tracker.stopTracking();
            GameCanvas.addCallback(new Event((byte) -3));
            return;
        }

        // request is the reply built by dispatchItems, so this is the session id from the incoming
        // message header. An item for a session other than ImRequests.sessionId is ignored, while
        // a missing id on either side lets it through.
        String sessionID = request.getChild(45).getChild(46).getString(47);
        if (sessionID != null &&
            ImRequests.sessionId != null &&
            !ImRequests.sessionId.equals(sessionID))
        { // request belongs to another session: ignore it
            return;
        }

        // Status 200 leads to the ordinary sign-out path. Any other code tears down the session,
        // tracking and pending HTTP, and shows error 144 with follow-up event -3.
        switch (ImRequests.getStatusCode(sesn)) {
            case 200:
                handleSignOut(request);
                break;

            default:
                MessengerController.resetSession();
                ImRequests.reset();
                Tracker.stopTracking();
                HttpSender.abort();

                Event event =
                    new Event((byte) -101,
                        new Object[] {
                            Strings.errorType,
                            Strings.format("msg.title"),
                            Strings.format("144"),
                            new Event((byte) -3)
                        });

                GameCanvas.addCallback(event);
                break;
        }
    }

    /**
     * Starts a pass over the user's groups. One group request goes out for the nickname group
     * (string 0x40A) and one for each other group id in strings 12, and each is counted in
     * pendingCount so handleRosterResponse knows when the last answer arrives. Example: nickname
     * "A" with groups {"A","B","C"} sends A, skips the second A, sends B and C, and leaves
     * pendingCount at 3.
     */
    private static void addContacts(ValueNode sesn) throws IOException {
        if (MessengerController.loggingOut) {
            return;
        }

        // Setting 0 here drops any count left over from an earlier pass.
        pendingCount = 0;

        String nickName;
        if ((nickName = sesn.getString(0x40A)) != null) {
            ImRequests.sendGroupMessage(nickName, null, null, null);
            ++pendingCount; // increment requests counter
        }

        String contactGroups[] = sesn.getStrings(12);
        if (contactGroups != null) {
            String groupID;
            for (int i = 0; i < contactGroups.length; ++i) {
                // With a null nickname, equals(null) is false, so every listed group is requested.
                if (!(groupID = contactGroups[i]).equals(nickName)) {
                    ImRequests.sendGroupMessage(groupID, null, null, null);

                    ++pendingCount; // increment requests counter
                }
            }
        }

        if (pendingCount == 0) { // nothing was requested
            pendingCount = -1;
            // No answer will come to end this pass, so the return action is posted directly.
            GameCanvas.addCallback(MessengerController.returnAction);
        }
    }

    /**
     * Handles the answer to a group request. target is the original request, whose entry 0x416
     * holds the group id and may hold a contact to delete (child 0x29) or a single contact to add
     * (child 7). Both of those cases return early. Otherwise the contacts in the answer (child
     * 0x1f) are merged into the group and subscribed, and the pass ends once pendingCount reaches
     * 0.
     */
    private static void handleRosterResponse
        (ValueNode target, ValueNode request, ValueNode sesn) throws IOException
    {
        if (MessengerController.loggingOut) {
            return;
        }

        // Every answer to a group request of the pass counts down one, also a failed one or one
        // for a group already known.
        if (pendingCount > 0) {
            --pendingCount; // decrement requests counter
        }

        if (ImRequests.getStatusCode(sesn) != 200) {
            // A failed last answer still ends the pass: back to the list, under the error.
            if (pendingCount == 0) {
                pendingCount = -1;
                GameCanvas.addCallback(MessengerController.returnAction);
            }
            showLookupError(target, ImRequests.wrapRequest(sesn.getChild(42), null));
            return;
        }

        ValueNode sub = ImRequests.getEntry(target, 0x416);

        String groupID = sub.getString(12);
        ValueNode addGroup = sesn.getChild(0x406);
        String groupName;
        if (addGroup != null) {
            groupName = ImRequests.getDisplayName(addGroup);
            // Without a DisplayName property the group id names the group.
            if (groupName == null) {
                groupName = groupID;
            }
        } else {
            groupName = groupID;
        }

        final String type = "wv:/";

        // Everything up to and including the first "wv:/" is cut from the name, so "wv:/Friends"
        // is shown as "Friends".
        if (groupName.indexOf(type) != -1) {
            groupName = groupName.substring(groupName.indexOf(type) + type.length());
        }

        ContactList cl = MessengerController.session;
        // A known group object is reused, so repeated answers for the same group id merge into one
        // Item.
        Item sgs = (Item)cl.groups.get(groupID);

        if (sgs == null) {
            cl.addGroup(sgs = new Item(groupID, groupName));
        }

        ValueNode contacts = sesn.getChild(0x1f);

        ValueNode def = sub.getChild(0x29);
        if (def != null) { // -> delete contact
            // A deletion frees a place, so the full flag is cleared first.
            cl.listFull = false;

            String address = def.getString(0x3a);

            final String pref = "wv:";

            if (address.indexOf(pref) != -1) {
                address = address.substring(address.indexOf(pref) + pref.length());
            }

            Contact c = (Contact)cl.contacts.get(address);

            sgs.attributes.remove(address);

            // c.messages holds the ids of the groups this contact belongs to; the merge below adds
            // to it in the same way.
            c.messages.removeElement(groupID);

            // the contact belongs to no group any more - remove it
            if (c.messages.size() == 0) {
                ChatHistory chat =
                    (ChatHistory)cl.pendingChats.get(address);

                // The contact is taken off the one display list it sits on. That is the unread
                // list when its chat has unread messages and the online list when a chat exists
                // without them. Without a chat it is the away list for status 1 and the offline
                // list otherwise.
                if (chat != null) {
                    if (chat.counter > 0) {
                        cl.unreadList.removeElement(c);
                    } else {
                        cl.onlineList.removeElement(c);
                    }
                    cl.pendingChats.remove(address);
                } else {
                    if (c.getStatus() == 1) {
                        cl.awayList.removeElement(c);
                    } else {
                        cl.offlineList.removeElement(c);
                    }
                }
                cl.contacts.remove(c.getAddress());

                Event event;
                // A restoring session shows message 119 and leaves restoring mode; otherwise
                // message 114 is shown. Both name the shortened address and go back via
                // returnAction.
                if (MessengerController.session.restoring) {
                    MessengerController.session.restoring = false;

                    event =
                        new Event((byte) -101,
                            new Object[] {
                                Strings.infoType,
                                null,
                                Strings.formatArgs("119", new String[] { address }),
                                MessengerController.returnAction
                            });

                } else {

                    event =
                        new Event((byte) -101,
                            new Object[] {
                                Strings.infoType,
                                null,
                                Strings.formatArgs("114", new String[] { address }),
                                MessengerController.returnAction
                            });
                }
                GameCanvas.addCallback(event);
            }
            // Returning here means the merge and the end-of-pass check below run only when the
            // request neither deleted nor added a single contact.
            return;

        } else {
            int maxContacts = ((ChatSettings)GameCanvas.settings).maxContacts;

            ValueNode contactData;
            if ((contactData = sub.getChild(7)) != null) { // add single contact
                ValueNode cd;

                if (cl.restoring) {
                    cl.restoring = false;
                }

                String address = (cd = contactData.getChild(0x20)).getString(0x3a);
                String nick = cd.getString(0x1e);

                final String pref = "wv:";

                if (address.indexOf(pref) != -1) {
                    address = address.substring(address.indexOf(pref) + pref.length());
                }

                Contact newc = new Contact(address, nick, groupID);

                cl.addContact(newc);

                // The full flag turns on when this add makes the count equal to maxContacts.
                if (cl.contacts.size() == maxContacts) {
                    cl.listFull = true;
                }

                ChatHistory chat =
                    (ChatHistory)cl.pendingChats.get(address);

                // Placement follows the chat state. Unread messages put the contact among pending
                // chats, a read chat puts it into its group, and without a chat placeContact files
                // it.
                if (chat != null) {
                    if (chat.counter > 0) {
                        cl.moveToPending(newc);
                    } else {
                        cl.moveToGroup(newc, false);
                    }
                } else {
                    cl.placeContact(newc, true, false);
                }

                // Adding a contact takes it off the ignore list.
                Vector ignored;
                if ((ignored = MessengerController.session.ignored) != null) { // can be null
                    ignored.removeElement(address);
                }

                // The follow-up action is backAction when the bottom screen has anchor -9, and
                // returnAction otherwise.
                Event event =
                    new Event((byte) -101,
                        new Object[] {
                            Strings.infoType,
                            null,
                            Strings.formatArgs("95", new String[] { nick }),
                            GameCanvas.bottomScreen().anchor == -9 ?
                                MessengerController.backAction :
                                MessengerController.returnAction
                        });

                GameCanvas.addCallback(event);
                // Only the new address is subscribed, with a fresh feature node.
                ImRequests.sendContactAction(ImRequests.toNodes(new String[] { address }), null,
                    ImRequests.newFeatures());
                // immediately return
                return;
            }
        }

        // Merges the answer's contact list. Known contacts gain this group and their current
        // nickname. Unknown contacts are created only while the count is below maxContacts.
        // newContacts has one slot per item and holds an address only for contacts created here;
        // the other slots stay null.
        int maxContacts = ((ChatSettings)GameCanvas.settings).maxContacts;

        if (contacts != null && contacts.getAllChildren() != null) {
            ValueNode[] items = contacts.getAllChildren();
            String newContacts[] = new String[items.length];

            // The full flag is recomputed from scratch for this list.
            cl.listFull = false;
            for (int i = 0; i < items.length; ++i) {
                String address,
                       nick;

                address = ImRequests.getLowerValue(items[i]);
                nick = items[i].getString(0x1e);

                final String pref = "wv:";

                if (address.indexOf(pref) != -1) {
                    address = address.substring(address.indexOf(pref) + pref.length());
                }

                // A nickname entry without a name is shown by its address, as a new Contact is.
                if (nick == null) {
                    nick = address;
                }

                Contact c;
                if ((c = (Contact)cl.contacts.get(address)) != null) {
                    Vector v;
                    // The group id is added only once, so repeated answers for a group leave a
                    // single entry.
                    if (!(v = c.messages).contains(groupID)) {
                        v.addElement(groupID);
                    }

                    c.setNickname(nick);
                } else {
                    // Once the limit is reached, further unknown addresses are skipped, not
                    // queued.
                    if (cl.contacts.size() < maxContacts)
                    { // contacts limit
                        c = new Contact(address, nick, groupID);
                        cl.addContact(c);

                        newContacts[i] = address;

                        ChatHistory chat =
                            (ChatHistory)cl.pendingChats.get(address);

                        if (chat != null) {
                            if (chat.counter > 0) {
                                cl.moveToPending(c);
                            } else {
                                cl.moveToGroup(c, false);
                            }
                        } else {
                            cl.placeContact(c, true, false);
                        }
                    }
                }

                // This is checked after every item, so the flag turns on as soon as the count
                // equals the limit.
                if (cl.contacts.size() == maxContacts) {
                    cl.listFull = true;
                }
            }

            // Because newContacts has a slot per item, this holds whenever the answer listed any
            // contact, even if none was new.
            if (newContacts.length > 0) {
                ChatSettings cs = (ChatSettings)GameCanvas.settings;
                int maxContactsPerSubscribe = cs.maxContactsPerSubscribe;

                // When the list is full or has more slots than one subscribe may carry, the slots
                // are sent in batches of maxContactsPerSubscribe. For example, 25 slots with a
                // batch size of 10 give batches of 10, 10 and 5, starting at 0, 10 and 20.
                // Otherwise a single subscribe names the whole group by its id.
                if (cl.listFull || newContacts.length > maxContactsPerSubscribe) {
                    String tmp[];
                    for (int i = 0; i < newContacts.length; i += maxContactsPerSubscribe)
                    {
                        int len = Math.min(newContacts.length - i, maxContactsPerSubscribe);

                        tmp = new String[len];
                        System.arraycopy(newContacts, i, tmp, 0, len);

                        ImRequests.sendContactAction(ImRequests.toNodes(tmp), null,
                            ImRequests.newFeatures());
                    }
                } else {
                    ImRequests.sendContactAction(null, new String[] { groupID },
                        ImRequests.newFeatures());
                }
            }
        }

        // The answer that brings the count to 0 ends the pass, unless the bottom screen's anchor
        // is -101; in that case pendingCount is left at 0. A full list clears the history and
        // reports the limit; otherwise the list is shown again through returnAction.
        if (pendingCount == 0 && GameCanvas.bottomScreen().anchor != -101) {
            pendingCount = -1;

            if (cl.listFull) {
                MessengerController.clearHistory();

                Event event =
                    new Event((byte) -101,
                        new Object[] {
                            Strings.errorType,
                            Strings.format("error.title"),
                            Strings.formatArgs("82", new String[] { Integer.toString(
                                    ((ChatSettings)GameCanvas.settings).maxContacts
                                ) }),
                            MessengerController.returnAction
                        });
                GameCanvas.addCallback(event);
            } else {
                GameCanvas.addCallback(MessengerController.returnAction);
            }
        }
    }

    /**
     * Applies each presence entry (child 0x22) either to the own account or to a known contact.
     * Entries for unknown addresses are ignored. It plays a sound if some contact left status 1,
     * then refreshes the current screen if that screen shows the changed data.
     */
    private static void updatePresence(ValueNode sesn) {
        ValueNode[] presence = sesn.getChildren(0x22);
        int size = presence.length;

        boolean changed = false;
        for (int i = 0; i < size; ++i) {

            String address = ImRequests.getLowerValue(presence[i]);

            final String type = "wv:";

            if (address.indexOf(type) != -1) {
                address = address.substring(address.indexOf(type) + type.length());
            }

            ValueNode content = presence[i].getChild(0x23);
            // The first three nodes decide the status in priority order: the answer text first,
            // then the marker value, then the online flag. alias sets the nickname of a contact,
            // or the own status.
            ValueNode answer = ImRequests.findChild(content, 1323),
                      marker = ImRequests.findChild(content, 1326),
                      online = ImRequests.findChild(content, 1313),
                      alias = ImRequests.findChild(content, 1288);

            String value = answer != null ? answer.getString(0x24) : null;

            // "<status>;<custom message>"
            int idx = value != null ? value.indexOf(';') : -1;
            // Example: "Away;at lunch" gives the name "Away" and the custom message "at lunch".
            // "Online" gives the name "Online" and no custom message. A missing answer node leaves
            // both null.
            String name = idx == -1 ?
                    value :
                    value.substring(0, idx);

            String customMessage = idx == -1 ? null : value.substring(idx + 1);

            ContactList cl = MessengerController.session;

            boolean statusChanged;

            // For the own address, alias sets the own status and the custom message sets the own
            // nickname; this entry never counts as a change.
            if (address.equals(cl.getOwnAddress())) {

                if (alias != null) {
                    cl.setOwnStatus(alias.getString(0x24));
                }

                if (((ChatSettings)GameCanvas.settings).supportStatusText &&
                    customMessage != null)
                {
                    cl.setOwnNickname(customMessage);
                }

                statusChanged = false;

            } else {
                Contact c;

                if ((c = (Contact)cl.contacts.get(address)) == null) {
                    // unknown contact
                    statusChanged = false;
                } else {
                    // Status 0 means still undecided, and each later source is tried only while it
                    // is 0. Example: the text "Sleeping" maps to 0, and a marker "DISCREET" then
                    // gives 3. Without a marker, an online node whose flag is not true gives 1.
                    // Without an online node the status stays 0.
                    byte status = 0;

                    if (name != null) {
                        if (name.equals("Busy")) {
                            status = 3;
                        } else if (name.equals("Be Right Back")) {
                            status = 7;
                        } else if (name.equals("Away")) {
                            status = 4;
                        } else if (name.equals("On The Phone")) {
                            status = 6;
                        } else if (name.equals("Out To Lunch")) {
                            status = 5;
                        } else if (name.equals("Online")) {
                            status = 2;
                        } else {
                            status = 0;
                        }
                    }

                    String statusValue;
                    if (status == 0 && (statusValue = ImRequests.getValue(marker)) != null) {
                        if (statusValue.equals("Available") ||
                            statusValue.equals("AVAILABLE"))
                        {
                            status = 2;
                        } else if (statusValue.equals("Unavailable") ||
                                   statusValue.equals("NOT_AVAILABLE"))
                        {
                            status = 1;
                        } else if (statusValue.equals("Busy") ||
                                   statusValue.equals("DISCREET"))
                        {
                            status = 3;
                        } else {
                            status = 0;
                        }
                    }

                    if (status == 0 && online != null) {
                        Boolean flag;

                        if ((flag = ImRequests.getFlag(online)) != null && flag.booleanValue()) {
                            status = 2;
                        } else {
                            status = 1;
                        }
                    }

                    // When no source decided, the contact keeps its previous status.
                    if (status == 0) {
                        status = c.getStatus();
                    }

                    if (alias != null) {
                        c.setNickname(alias.getString(0x24));
                    }

                    if (((ChatSettings)GameCanvas.settings).supportStatusText &&
                        customMessage != null)
                    {
                        c.setStatusMessage(customMessage);
                    }

                    // A change counts only when the contact was at status 1, which Unavailable and
                    // a false online flag map to, and now is not. The old status must be read
                    // before setStatus overwrites it.
                    statusChanged =
                        c.getStatus() == 1 &&
                        status != 1;

                    c.setStatus(status);
                }
            }
            changed = statusChanged || changed;
        }

        // At most one sound plays per call, however many contacts changed.
        if (changed && MessengerController.session.soundEnabled) {
            MessengerController.playMidi(true);
        }

        Event event;

        MenuView screen = GameCanvas.currentScreen();
        if (screen == null) {
            return;
        }

        // Only the current screen is refreshed. Anchor -5 is rebuilt from its footer item, or left
        // through returnAction when it has none. Anchor -9 is redrawn if the active contact is
        // among the updates, and anchor -10 if any updated address has a pending chat. Other
        // anchors are not refreshed.
        if (screen.anchor == -5) {
            if (screen.footerItem != null) {
                event =
                    new Event((byte) -5,
                        screen.footerItem);

                GameCanvas.addCallback(event);
            } else {
                GameCanvas.addCallback(MessengerController.returnAction);
            }
        } else if (screen.anchor == -9) {

            String currentAddress = MessengerController.session.activeAddress;
            // Addresses are cut the same way as above so that they match the keys of contacts and
            // pendingChats. The first match posts one event and returns.
            for (int i = 0; i < size; ++i) {
                String address = ImRequests.getLowerValue(presence[i]);

                final String type = "wv:";

                if (address.indexOf(type) != -1) {
                    address = address.substring(address.indexOf(type) + type.length());
                }

                Contact contact;
                if (currentAddress.equals(address) &&
                    (contact = (Contact)MessengerController.session.contacts.get(currentAddress)) != null)
                {
                    event =
                        new Event((byte) -9,
                            new Object[] { contact, screen.footerItem });

                    GameCanvas.addCallback(event);
                    return;
                }
            }
        } else if (screen.anchor == -10) {

            for (int i = 0; i < size; ++i) {
                String address = ImRequests.getLowerValue(presence[i]);

                final String type = "wv:";

                if (address.indexOf(type) != -1) {
                    address = address.substring(address.indexOf(type) + type.length());
                }

                if (MessengerController.session.pendingChats.containsKey(address))
                {
                    event =
                        new Event((byte) -10);
                    GameCanvas.addCallback(event);
                    return;
                }
            }
        }
    }

    /**
     * Completes sign-in. On status 200 it stores the session id. Unless a logout is in progress,
     * it then announces success, publishes presence, registers if the answer contains child 0x10b,
     * requests the own contact list and posts event 6. Other codes go to showResultError through
     * the answer's child 0x2a.
     */
    private static void handleSignInResponse(ValueNode target, ValueNode request,
                                             ValueNode sesn) throws IOException
    {
        if (ImRequests.getStatusCode(sesn) != 200) {
            showResultError(ImRequests.wrapRequest(sesn.getChild(0x2a), null));
            return;
        }

        ValueNode sesidNode;

        // the session id is taken from the request, otherwise from the response
        if ((sesidNode = request.getChild(0x2d).getChild(0x2e).getChild(0x2f)) == null &&
            (sesidNode = sesn.getChild(0x2f)) == null)
        {
            throw new IllegalArgumentException("handleLoginResponse() sessionID not found !!!");
        }
        ImRequests.sessionId = sesidNode.value;

        // During a logout, only a ping follows the sign-in; no presence or list request is sent.
        if (MessengerController.loggingOut) {
            ImRequests.sendPing();
        } else {
            GameCanvas.getInstance().showPrompt(Strings.format("sign_in.title"),
                Strings.format("gauge.signed_in_successfully"),
                new Event((byte) 26));

            ValueNode login = ImRequests.getEntry(target, 0x11d);
            ValueNode addr = login.getChild(10);

            // The presence update is a 0x111 node with a single empty 0x23c child, sent for the
            // login's address node (child 10).
            ValueNode presence = ValueNode.create(0x111);

            presence.addChild(ValueNode.create(0x23c));

            ImRequests.sendUpdate(addr, presence, true);

            if (sesn.getChild(0x10b) != null) {
                ImRequests.sendRegistration(addr);
            }
            // The own login address (string 0x3a) is sent in the list request, together with a
            // group node of 0x508 and 0x52b entries.
            ImRequests.sendContactList(ImRequests.toNodes(new String[] { login.getString(0x3a) }),
                null, ImRequests.newGroup(new ValueNode[] {
                    ValueNode.create(0x508),
                    ValueNode.create(0x52b)
                }));

            GameCanvas.addCallback(new Event((byte) 6));
        }
    }

    /**
     * Handles an incoming message. It records the delivery status on the reply, plays the sound
     * and appends the text to the sender's chat history. It then shows the text in the open
     * conversation, raises a notification for the first unread message, or rebuilds the contact
     * list. Without a sender node (0x2c/0x39), only the status and the sound are handled.
     */
    private static void handleMessageSent(ValueNode sesn,
                                         ValueNode request) throws IOException
    {
        Event event;

        ValueNode statuses = sesn.getChild(1555);
        String reason = sesn.getString(0x0d);
        ImRequests.setStatus(ImRequests.getStatus(request), statuses.getString(0x1b));

        if (reason == null) {
            reason = "";
        }

        if (MessengerController.session.soundEnabled) {
            MessengerController.playMidi(false);
        }

        ValueNode eventData;

        if ((eventData = statuses.getChild(0x2c).getChild(0x39)) != null) {

            String address = ImRequests.getLowerValue(eventData);

            final String type = "wv:";

            if (address.indexOf(type) != -1) {
                address = address.substring(address.indexOf(type) + type.length());
            }

            ChatHistory chat = (ChatHistory)MessengerController.session.pendingChats.get(address);

            Contact contact;
            // An unknown sender gets a temporary Contact with status 2 so that its nickname can
            // label the message; it is not added to the session.
            if ((contact = (Contact)MessengerController.session.contacts.get(address)) == null) {
                contact = new Contact(address, null, null);
                contact.setStatus((byte) 2);
            }

            String nickname = new StringBuffer(contact.getNickname()).append(":").toString();

            if (chat != null) {
                chat.addMessage(nickname, reason);
            } else {
                chat = new ChatHistory(address);
                chat.addMessage(nickname, reason);

                // When the session refuses a new chat, error 129 is shown and the unread counter
                // is not raised.
                if (!MessengerController.session.addPendingChat(chat)) {
                    event = new Event((byte) -101,
                        new Object[] {
                            Strings.errorType,
                            Strings.format("error.title"),
                            Strings.format("129"),
                            MessengerController.backAction
                        });
                    GameCanvas.addCallback(event);
                    return;
                }
            }
            // counter counts the unread messages of this chat; the open-conversation path below
            // resets it to 0.
            ++chat.counter;

            MenuView mv = GameCanvas.bottomScreen();

            // Anchor -100 returns before any display, so the counter keeps this message unread.
            if (mv != null && mv.anchor == -100) {
                return; // keep unread flag
            } else {

                String string;
                if ((string = MessengerController.session.activeAddress) != null
                    && string.equals(address)
                    && mv != null &&
                    mv.anchor == -9)
                {
                    ChatSettings cs = (ChatSettings)GameCanvas.settings;

                    Widget sm = new Widget();
                    sm.setIcon(((AppConfig)cs).leftToRight ? cs.rightArrow : cs.leftArrow);
                    sm.setContent(new EmojiText(reason));
                    sm.setTextAlignment((byte) 35);
                    sm.normalColor = cs.incomingTextColor;

                    int count;
                    // At the per-conversation limit the oldest line is removed first, so the list
                    // does not grow past maxMsgPerConv.
                    if ((count = mv.getItems().size()) >= cs.maxMsgPerConv) {
                        mv.removeFirstItem();
                        --count;
                    }

                    // If the view showed the last line, it scrolls to the new one: with 10 lines
                    // and lastVisible 9, the line is added and lastVisible becomes 10. Otherwise
                    // the line is added without moving the view.
                    if (mv.lastVisible == count - 1) {
                        mv.addItem(sm);
                        mv.setSelectedIndex(-1);
                        mv.lastVisible = mv.getItems().size() - 1;
                        mv.firstVisible = -1;
                    } else {
                        mv.addItem(sm);
                    }

                    chat.counter = 0; // read status resets for active chats
                    // The redraw checks currentScreen, which can differ from the bottom screen mv
                    // used above.
                    if ((mv = GameCanvas.currentScreen()).anchor == -9) {
                        mv.invalidate();
                        GameCanvas.refresh();
                    }

                    return;
                } else {
                    chat =
                        (ChatHistory)MessengerController.session.pendingChats.get(address);

                    // counter - 1 == 0 means this is the first unread message, so only that
                    // message raises event -24; later messages just raise the counter.
                    if (chat.counter - 1 == 0 && mv != null) {
                        event =
                            new Event((byte) -24,
                                new Object[] { contact, reason });

                        GameCanvas.addCallback(event);
                        return;
                    }
                }
            }

            // This is reached for later unread messages, or when there is no bottom screen; a
            // contact list screen (anchor -5) is then rebuilt.
            if (mv != null && mv.anchor == -5) {
                GameCanvas.addCallback(MessengerController.returnAction);
            }
        }
    }

    /**
     * Handles the answer to a contact change request. On status 200, target's entry 0x606/0x605
     * shows, by child 6, that a contact was added or, by child 40, that one was removed. Status
     * 500 shows message 96 with event 12 for the active address as follow-up. Other codes go to
     * showErrorCode.
     */
    private static void handleContactRemoved(ValueNode sesn,
                                            ValueNode target) throws IOException
    {
        Event event;

        int status = ImRequests.getStatusCode(sesn);

        if (status == 200) { // everything is fine

            ValueNode getData = ImRequests.getEntry(target, 0x606).getChild(0x605);

            boolean added = true;
            ValueNode entry;
            if ((entry = getData.getChild(6)) == null) {
                entry = getData.getChild(40);
                added = false;
            }

            String address = entry.getString(0x3a);

            // requestContacts and requestedContacts get the address as received, before the "wv:"
            // part is cut.
            if (added) {
                MessengerController.session.requestContacts(new String[] { address });
            } else {
                MessengerController.session.requestedContacts.remove(address);
            }

            String pref = "wv:";

            if (address.indexOf(pref) != -1) {
                address = address.substring(address.indexOf(pref) + pref.length());
            }

            ContactList cl = MessengerController.session;
            Hashtable chats = cl.pendingChats;
            ChatHistory chat = (ChatHistory)chats.get(address);

            Contact contact;

            // Only a contact with a pending chat is changed here: status 1 is refiled by
            // placeContact, and any other status is removed. The chat is dropped in both cases.
            if (chat != null) {
                if ((contact = (Contact)cl.contacts.get(address)) != null) {
                    if (contact.getStatus() == 1) {
                        cl.placeContact(contact, false, true);
                    } else {
                        cl.removeContact(contact, true);
                    }
                }
                chats.remove(address);
            }

            // While restoring, the change happens without a message.
            if (!MessengerController.session.restoring) {
                event =
                    new Event((byte) -101,
                        new Object[] {
                            Strings.infoType,
                            null,
                            Strings.formatArgs(
                                added ?
                                    "115" :
                                    "116",
                                new String[] { address }
                            ),
                            MessengerController.returnAction
                        });
                GameCanvas.addCallback(event);
            }
        } else if (status == 500) {
            event =
                new Event((byte) -101,
                    new Object[] {
                        Strings.errorType,
                        Strings.format("error.title"),
                        Strings.format("96"),
                        new Event((byte) 12,
                            new Object[] { MessengerController.session.activeAddress })
                    });
            GameCanvas.addCallback(event);
        } else {
            showErrorCode(status);
        }
    }

    /**
     * Code 533 has its own message 149. Every other code is formatted into message 101, so 404
     * shows message 101 with "404".
     */
    private static void showErrorCode(int status) {
        GameCanvas.addCallback(new Event((byte) -101,
            new Object[] {
                Strings.errorType,
                Strings.format("error.title"),
                status == 533 ?
                    Strings.format("149") :
                    Strings.formatArgs("101", new String[] { String.valueOf(status) }),
                MessengerController.backAction
            }));
    }

    /**
     * Shows the error for a failed sign-in or result; status 200 shows nothing. Codes 403 and 409
     * report missing login details. A 503 with a detail node (child 42/0x907) becomes an info
     * dialog. Code 902 offers event 103, and other codes show message 101 with the code.
     */
    private static void showResultError(ValueNode request) {
        String description;
        Event event;

        int status = ImRequests.getStatusCode(request);

        if (status == 200) {
            return;
        }

        switch (status) {
            case 403:
            case 409:

                description = Strings.format("missing_login_details.error");

                event = new Event((byte) -101,
                            new Object[] {
                                Strings.errorType,
                                Strings.format("error.title"),
                                description,
                                MessengerController.backAction
                            });
                break;

            case 503:

                ValueNode cad;
                if ((cad = request.getChild(42).getChild(0x907)) != null) {

                    String time = cad.getString(0x37);

                    // The event is built with the type and an empty title, and append adds the
                    // rest. Without a time, message 159 is followed by event 103. With a time,
                    // message 67 is followed by event 24 carrying the time, and backAction comes
                    // last.
                    event =
                        new Event((byte) -101,
                        new Object[] {Strings.infoType,
                                      null});
                    if (time == null) {
                        event.append(Strings.format("159"));
                        event.append(new Event((byte) 103));
                    } else {
                        event.append(Strings.format("67"));
                        event.append(new Event((byte) 24,
                            time));
                        event.append(MessengerController.backAction);
                    }

                    GameCanvas.addCallback(event);
                    return;
                }
                // no details: fall through to the generic error

            default:

                description = Strings.format("error.title");

                event = new Event((byte) -101,
                            new Object[] {
                                Strings.errorType,
                                description
                            });

                // Code 902 gets message 152 with follow-up event 103. Any other code, including a
                // 503 without details, shows message 101 with the code.
                if (status == 902) {
                    event.append(Strings.format("152"));
                    event.append(new Event((byte) 103));
                } else {
                    event.append(Strings.formatArgs("101",
                        new String[] { String.valueOf(status) }));
                    event.append(MessengerController.backAction);
                }
                break;
        }
        GameCanvas.addCallback(event);
    }

    /**
     * Stops tracking and pending HTTP before choosing the next screen. Without a detail node
     * (0x2d/0x32/0x907) and outside offline mode, event -3 is posted unless the bottom screen
     * already has anchor -3. Otherwise event 103 is posted.
     */
    private static void handleSignOut(ValueNode request) {

        ImRequests.reset();
        Tracker.stopTracking();
        HttpSender.abort();

        Event event;
        if (request.getChild(0x2d).getChild(0x32).getChild(0x907) == null &&
            !MessengerController.session.offlineMode)
        {
            if (GameCanvas.bottomScreen().anchor != -3) {
                event = new Event((byte) -3);
                GameCanvas.addCallback(event);
            }
            return;
        }
        event = new Event((byte) 103);
        GameCanvas.addCallback(event);
    }

    /**
     * Only 500 for a single-contact add and 531 give the info dialog with message 96 and
     * backAction. Every other code except 200 goes to showErrorCode.
     */
    private static void showLookupError
        (ValueNode target, ValueNode sesn)
    {
        Event event;
        String description = null;

        final String format = "error.title";

        int status = ImRequests.getStatusCode(sesn);

        if (status == 200) {
            return;
        }

        switch (ImRequests.getStatusCode(sesn)) {
            case 500:
                // For a 500, message 96 is used only when the request added a single contact;
                // any other request gets the generic error.
                if (ImRequests.getEntry(target, 0x416).getChild(7) == null) {
                    showErrorCode(status);
                    return;
                }
                description = Strings.format("96");
                break;

            case 531:
                description = Strings.format("96");
                break;

            default:
                showErrorCode(status);
                return;
        }

        event = new Event((byte) -101,
                    new Object[] {
                        Strings.infoType,
                        Strings.format(format),
                        description,
                        MessengerController.backAction
                    });

        GameCanvas.addCallback(event);
    }

    /**
     * Codes 200 and 500 show nothing. Code 902, while the conversation screen (anchor -9) is at
     * the bottom, shows a seven-element dialog and writes message 156 into the active chat. Other
     * codes go to showErrorCode.
     */
    private static void showRequestError(ValueNode request) {
        int status = ImRequests.getStatusCode(request);

        if (status == 200) {
            return;
        }

        Event event;
        if (status == 902 &&
            GameCanvas.bottomScreen().anchor == -9)
        {
            event =
                new Event((byte) -101,
                    new Object[] {
                        Strings.errorType,
                        Strings.format("error.title"),
                        Strings.format("153"), // switching to offline mode can be allowed
                        MessengerController.backAction,
                        new Event((byte) 23, Strings.infoType),
                        Strings.format("155"),
                        Strings.format("126")
                    });
            // The notice goes into the chat history of the active address as a line with an empty
            // nickname.
            ChatHistory chat =
                (ChatHistory)MessengerController.session.pendingChats.get(MessengerController.session.activeAddress);

            chat.addMessage("", Strings.format("156"));
            GameCanvas.addCallback(event);
        } else {
            if (status != 500) {
                showErrorCode(status);
            }
        }
    }
}
