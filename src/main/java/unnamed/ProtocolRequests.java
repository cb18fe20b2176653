/*
 * Builds protocol requests as trees of Node objects with numeric tags, wraps each in a common
 * envelope through buildEnvelope and buildHeader, and queues the serialized result on HttpSender.
 * Most senders go through sendRequest, which takes a fresh transaction id from a shared counter
 * and constructs a StanzaHandler with it. Connect, session and status requests instead reuse an
 * envelope cached in a static field and only rewrite its ids. All state is static: localAddress
 * fills the header of in-band requests, and resetState clears the counter and the caches so that
 * the next envelopes are rebuilt from scratch.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ProtocolRequests {
    /**
     * Null until assigned from outside this class; while null, in-band headers carry a null from
     * address and sendDisconnect sends nothing.
     */
    public static String localAddress = null;
    /**
     * Pre-incremented by nextTransactionId, so ids run "1", "2", and so on, and start again at "1"
     * after resetState.
     */
    private static int transactionCounter = 0;
    static final Hashtable pendingRequests = new Hashtable();
    /**
     * Each cached envelope is built on first use and then reused; before each send only the
     * transaction id is rewritten in place, plus the session id for the session request.
     */
    private static Node cachedConnectRequest = null;
    private static Node cachedChatRequest = null;
    private static Node cachedListRequest = null;

    public static void resetState() {
        localAddress = null;
        transactionCounter = 0;
        pendingRequests.clear();
        cachedConnectRequest = null;
        cachedChatRequest = null;
        cachedListRequest = null;
    }

    private static String nextTransactionId() {
        return String.valueOf(++transactionCounter);
    }

    private static void sendRequest(boolean withLocalAddress, Node payload, String protocolVersion) throws IOException {
        String transId;
        // withClientInfo is fixed to true here, so each such envelope gets sender type "Request";
        // withLocalAddress false gives "Outband" and no from address.
        Node doc = buildEnvelope(withLocalAddress, true, transId = nextTransactionId(), payload, protocolVersion);
        // The handler is constructed with the same id and the payload's flags before the bytes are
        // queued, and the reference is not kept here.
        new StanzaHandler(transId, payload.flags, doc);
        HttpSender.enqueueAfterPriority(Node.serialize(doc));
    }

    /**
     * A new id is taken even when the cached envelope is reused, so the counter advances on every
     * call. Unlike sendRequest, no StanzaHandler is constructed and the bytes go through plain
     * enqueue.
     */
    public static void sendStatusRequest() throws IOException {
        String transId = nextTransactionId();
        if (cachedListRequest == null) {
            cachedListRequest = buildEnvelope(true, true, transId, Node.create(290), "1.1");
        } else {
            setTransactionId(cachedListRequest, transId);
        }
        HttpSender.enqueue(Node.serialize(cachedListRequest));
    }

    /**
     * Puts ref and child, in that order, into a 302 node with flag 262 set to true.
     */
    static void sendNestedRequest(Node ref, Node child) throws IOException {
        Node requestList = Node.create(302);
        requestList.addChild(ref);
        requestList.addChild(child);
        requestList.addBoolChild(262, true);
        sendRequest(true, requestList, "1.1");
    }

    static void sendBareRequest() throws IOException {
        sendRequest(true, Node.create(1040), "1.1");
    }

    /**
     * The add (7) and remove (41) sections appear only for non-empty arrays: null additions with
     * one removal give a 1046 node holding 12, 41 and 310.
     */
    static void sendGroupUpdate(String groupId, Node[] addUsers, Node[] removeUsers) throws IOException {
        Node updateGroupRequest = Node.create(1046);
        updateGroupRequest.addStringChild(12, groupId);
        if (addUsers != null && addUsers.length > 0) {
            Node add = Node.create(7);
            add.addChildren(addUsers);
            updateGroupRequest.addChild(add);
        }
        if (removeUsers != null && removeUsers.length > 0) {
            Node remove = Node.create(41);
            remove.addChildren(removeUsers);
            updateGroupRequest.addChild(remove);
        }
        updateGroupRequest.addBoolChild(310, true);
        sendRequest(true, updateGroupRequest, "1.1");
    }

    static void sendContactQuery(Node[] refs, String[] ids, Node params) throws IOException {
        Node lookupRequest = Node.create(1053);
        if (refs != null) {
            lookupRequest.addChildren(refs);
        }
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                lookupRequest.addStringChild(12, ids[i]);
            }
        }
        // Returns without sending when refs and ids added no child, so params is attached only
        // when there is something to look up.
        if (lookupRequest.getChildren() == null) {
            return;
        }
        lookupRequest.addChild(params);
        sendRequest(true, lookupRequest, "1.1");
    }

    private static void sendFormRequest(Node params) throws IOException {
        Node formRequest = Node.create(1542);
        formRequest.addChild(params);
        formRequest.addChild((Node) null);
        sendRequest(true, formRequest, "1.1");
    }

    static void sendRefreshRequest() throws IOException {
        sendRequest(true, Node.create(1547), "1.1");
    }

    /**
     * The caller supplies the transaction id, so the counter does not move. The sender type is
     * "Response" (withClientInfo false), the payload is a 42 node with 11 = 200 wrapped by
     * wrapInRequest, and it goes out through enqueueFront with no StanzaHandler.
     */
    static void sendConnectRequest(String transId) throws IOException {
        if (cachedConnectRequest == null) {
            Node pingRequest = Node.create(42);
            pingRequest.addIntChild(11, 200);
            cachedConnectRequest = buildEnvelope(true, false, transId, wrapInRequest(pingRequest), "1.1");
        } else {
            setTransactionId(cachedConnectRequest, transId);
        }
        HttpSender.enqueueFront(Node.serialize(cachedConnectRequest));
    }

    static void sendSessionRequest(String transId, String sessionId) throws IOException {
        if (cachedChatRequest == null) {
            Node chatRequest = Node.create(1554);
            chatRequest.addStringChild(27, sessionId);
            cachedChatRequest = buildEnvelope(true, false, transId, chatRequest, "1.1");
        } else {
            setTransactionId(cachedChatRequest, transId);
            // The session id sits at header 45, then 50, transaction 51, payload 1554, field 27,
            // the path buildEnvelope created on the first call.
            getNestedChild(cachedChatRequest, 1554).findChild(27).setStringValue(sessionId);
        }
        HttpSender.enqueueFront(Node.serialize(cachedChatRequest));
    }

    static void sendListRequest(Node[] groups, Node localConvInfo) throws IOException {
        Node editRequest = Node.create(1042);
        if (groups != null) {
            for (int i = 0; i < groups.length; ++i) {
                editRequest.addChild(groups[i]);
            }
        } else {
            String[] groupIds = null;
            for (int i = 0; groupIds != null && i < groupIds.length; ++i) {
                editRequest.addStringChild(12, groupIds[i]);
            }
        }
        editRequest.addChild(localConvInfo);
        sendRequest(true, editRequest, "1.1");
    }

    static Node wrapInRequest(Node inner) {
        // For the connect ping this gives 49 holding the 42 node and a null second child, so
        // getResultCode on it returns 200.
        Node requestList = Node.create(49);
        requestList.addChild(inner);
        requestList.addChild((Node) null);
        return requestList;
    }

    static int getResultCode(Node request) {
        // Expects a 42 child with an 11 child directly under request, as wrapInRequest produces.
        return request.findChild(42).findChild(11).intValue;
    }

    private static Node buildUserRef(String userId) {
        Node userRef = Node.create(57);
        userRef.addStringChild(58, userId);
        userRef.addChild((Node) null);
        return userRef;
    }

    static Node[] buildUserRefs(String[] userIds) {
        // Null input gives null; null entries leave null slots at the same index, so {"a", null}
        // gives a two-element array with only index 0 set.
        if (userIds == null) return null;
        int count = userIds.length;
        Node[] result = new Node[count];
        for (int i = 0; i < count; ++i) {
            if (userIds[i] != null) {
                result[i] = buildUserRef(userIds[i]);
            }
        }
        return result;
    }

    static String getLowerCaseValue(Node node) {
        // A missing 58 value stays null rather than being lowercased.
        String value = node.getString(58);
        if (value == null) return null;
        return value.toLowerCase();
    }

    /**
     * Returns the 61 value of the first 37 detail whose 30 label equals "DisplayName". Later
     * matches are ignored, and with no match the result is null.
     */
    static String getDisplayName(Node detailList) {
        String targetLabel = "DisplayName";
        Node[] details = detailList.getNodes(37);
        Node match = null;
        // A null details array counts as empty, which gives a null result.
        int len = details == null ? 0 : details.length;
        for (int i = 0; i < len; ++i) {
            if (targetLabel.equals(details[i].getString(30))) {
                match = details[i];
                break;
            }
        }
        return match == null ? null : match.getString(61);
    }

    static Boolean parseBooleanFlag(Node node) {
        String value = node.getString(36);
        if (value == null) return null;
        // Only the exact string "F" gives false; "f", "0" or any other value gives true, and a
        // missing 36 value gives null.
        if (value.equals("F")) return Strings.falseValue;
        return Strings.trueValue;
    }

    static String getValueOrNull(Node node) {
        if (node == null) return null;
        return node.getString(36);
    }

    static Node buildSequence(Node[] children) {
        Node seq = Node.create(35);
        // Every sequence carries attribute 9 = "1.1"; buildIdentityRequest fills one with four
        // empty nodes, 1313, 1326, 1323 and 1288.
        seq.setAttribute(9, "1.1");
        seq.addChildren(children);
        return seq;
    }

    static Node buildIdentityRequest() {
        return buildSequence(new Node[]{Node.create(1313), Node.create(1326), Node.create(1323), Node.create(1288)});
    }

    static Node getChildAt(Node parent, int index) {
        // index is passed to findChild as a tag, so this is the same lookup as findChild.
        return parent.findChild(index);
    }

    // Builds a header and places the payload, wrapped in a transaction node, inside it
    private static Node buildEnvelope(boolean withLocalAddress, boolean withClientInfo, String transId, Node payload, String protocolVersion) {
        // For example, buildEnvelope(true, true, "7", p, "1.1") gives mode "Inband", from =
        // localAddress, sender type "Request" and sender id "7".
        Node header = buildHeader(withLocalAddress ? "Inband" : "Outband", withLocalAddress ? localAddress : null, withClientInfo ? "Request" : "Response", transId, protocolVersion);
        // The transaction node 51, versioned by attribute 10, is added under 50 beside the sender
        // 52, which is where getNestedChild looks for it.
        Node transactionChild = header.findChild(45).findChild(50);
        Node transaction = Node.create(51);
        transaction.setAttribute(10, protocolVersion);
        transaction.addChild(payload);
        transactionChild.addChild(transaction);
        return header;
    }

    /**
     * Resulting shape: 9 (version in tag 8) holds 45, which holds the 46 data node (48 mode, 47
     * from) and the 50 node (52 sender: 54 type, 53 id). getTransactionId, setTransactionId and
     * getNestedChild walk this path.
     */
    static Node buildHeader(String addressingMode, String fromUri, String senderType, String senderId, String protocolVersion) {
        Node data = Node.create(46);
        data.addStringChild(48, addressingMode);
        data.addStringChild(47, fromUri);
        Node sender = Node.create(52);
        sender.addStringChild(54, senderType);
        sender.addStringChild(53, senderId);
        Node from = Node.create(50);
        from.addChild(sender);
        Node payload = Node.create(45);
        payload.addChild(data);
        payload.addChild(from);
        Node header = Node.create(9);
        header.setAttribute(8, protocolVersion);
        header.addChild(payload);
        return header;
    }

    static String getTransactionId(Node request) {
        // Reads the id that buildHeader stored as senderId in 52/53, which is the transaction id
        // for envelopes.
        return request.findChild(45).findChild(50).findChild(52).getString(53);
    }

    private static void setTransactionId(Node request, String value) {
        Node senderChild = request.findChild(45).findChild(50).findChild(52);
        // Changes the cached tree in place, so the next serialize emits the new id.
        senderChild.findChild(53).setStringValue(value);
    }

    static Node getNestedChild(Node request, int tagId) {
        Node txChild = request.findChild(45).findChild(50).findChild(51);
        return txChild.findChild(tagId);
    }

    static Node getFirstChild(Node node) {
        // Expects the node to have at least one child.
        return node.getChildren()[0];
    }

    static void sendLoginRequest(String userId, String password) throws IOException {
        ChatController.loggingOut = false;
        String remoteClientInfo = "im.host.example#23081";
        String platform = System.getProperty("microedition.platform");
        // 47 is the code of '/': the platform name is cut before it and spaces become underscores,
        // e.g. "Phone X/2.0" becomes "Phone_X".
        int slashIdx = platform.indexOf(47);
        if (slashIdx != -1) platform = platform.substring(0, slashIdx);
        platform = platform.replace(' ', '_');
        Node clientId = Node.create(10);
        // The client string joins a fixed prefix, the MIDlet-Version property (default "1.0.00")
        // and the trimmed platform name.
        clientId.addStringChild(55, (new StringBuffer("Carrier:J2ME:")).append(AppResources.getString("MIDlet-Version", "1.0.00")).append(":MSN:").append(platform).toString());
        clientId.addStringChild(29, "1234");
        Node loginRequest = Node.create(285);
        loginRequest.addStringChild(58, userId);
        loginRequest.addChild(clientId);
        loginRequest.addStringChild(289, password);
        loginRequest.addStringChild(304, remoteClientInfo);
        // withLocalAddress is false, so the header says "Outband" and carries no from address,
        // whatever localAddress holds.
        sendRequest(false, loginRequest, "1.1");
    }

    static void sendDisconnect() throws IOException {
        if (localAddress == null) {
            return;
        }
        sendRequest(true, Node.create(287), "1.1");
    }

    static void sendMessage(String[] userIds, String senderId, String content) throws IOException {
        // content.length() runs first, so null content throws before the recipient check; the
        // length is stored in field 15.
        int contentLength = content.length();
        Node[] recipients = buildUserRefs(userIds);
        // Only a null userIds array triggers this; an empty array passes and yields a 39 node with
        // no recipients.
        if (recipients == null) {
            throw new IllegalArgumentException("no users, no groups & no contactlists for recipient !!!");
        }
        Node sendTo = Node.create(39);
        sendTo.addChildren(recipients);
        sendTo.addChildren((Node[]) null);
        sendTo.addStringChildren(12, (String[]) null);
        Node sender = buildUserRef(senderId);
        Node fromField = Node.create(44);
        fromField.addChild(sender);
        Node messageParams = Node.create(1555);
        messageParams.addStringChild(16, null);
        messageParams.addStringChild(14, null);
        messageParams.addIntChild(15, contentLength);
        messageParams.addChild(sendTo);
        messageParams.addChild(fromField);
        Node postMessageRequest = Node.create(1559);
        postMessageRequest.addBoolChild(1544, false);
        postMessageRequest.addChild(messageParams);
        postMessageRequest.addStringChild(13, content);
        sendRequest(true, postMessageRequest, "1.1");
    }

    static void sendContactUpdate(String partnerId, String personId, String groupId) throws IOException {
        // Each non-null id adds an element with 38 = true and the id under 36; when all three are
        // null, an empty 35 sequence is still sent.
        Node params = buildSequence((Node[]) null);
        if (partnerId != null) {
            Node partnerElement = Node.create(1326);
            partnerElement.addBoolChild(38, true);
            partnerElement.addStringChild(36, partnerId);
            params.addChild(partnerElement);
        }
        if (personId != null) {
            Node personElement = Node.create(1323);
            personElement.addBoolChild(38, true);
            personElement.addStringChild(36, personId);
            params.addChild(personElement);
        }
        if (groupId != null) {
            Node groupElement = Node.create(1288);
            groupElement.addBoolChild(38, true);
            groupElement.addStringChild(36, groupId);
            params.addChild(groupElement);
        }
        Node contactUpdate = Node.create(1052);
        contactUpdate.addChild(params);
        sendRequest(true, contactUpdate, "1.1");
    }

    static void sendSettingChange(String settingName, boolean enabled) throws IOException {
        Node settingRequest = Node.create(1050);
        settingRequest.addStringChild(58, settingName);
        settingRequest.addBoolChild(5, enabled);
        sendRequest(true, settingRequest, "1.1");
    }

    static void sendInvite(String groupId, String inviteText, String contactRef) throws IOException {
        Node inviteEntry;
        // With contactRef the entry is a 32 node holding contactRef under 30 and inviteText under
        // 58; otherwise it is a bare 58 node whose value is inviteText. Either way it goes into
        // the add section.
        if (contactRef != null) {
            String senderId = inviteText;
            inviteEntry = Node.create(32);
            inviteEntry.addStringChild(30, contactRef);
            inviteEntry.addStringChild(58, senderId);
        } else {
            inviteEntry = Node.create(58);
            inviteEntry.setStringValue(inviteText);
        }
        sendGroupUpdate(groupId, new Node[]{inviteEntry}, null);
    }

    static void sendGroupInvite(String groupId, String inviteText) throws IOException {
        // inviteText goes into the remove section (41) of the group update, not the add section.
        Node removeUser = Node.create(58);
        removeUser.setStringValue(inviteText);
        sendGroupUpdate(groupId, null, new Node[]{removeUser});
    }

    static void sendAddUser(String userId) throws IOException {
        Node formItems = Node.create(1541);
        // The add and remove requests differ only in the inner tag, 6 versus 40; both set 24 =
        // true and go through sendFormRequest.
        Node addUser = Node.create(6);
        addUser.addStringChild(58, userId);
        formItems.addChild(addUser);
        formItems.addBoolChild(24, true);
        sendFormRequest(formItems);
    }

    static void sendRemoveUser(String userId) throws IOException {
        Node formItems = Node.create(1541);
        Node removeUser = Node.create(40);
        removeUser.addStringChild(58, userId);
        formItems.addChild(removeUser);
        formItems.addBoolChild(24, true);
        sendFormRequest(formItems);
    }

    static void sendPresence(Node presenceState) throws IOException {
        // maxResponseSize fills both 774 and 781; txsPerPackage is the theme's TXS_PER_PKG value,
        // 1 by default.
        int maxResponseSize = Navigator.theme.maxResponseSize;
        String[] networkCodes = new String[1];
        networkCodes[0] = "HTTP";
        String presenceCode = "P";
        Boolean connectable = Strings.trueValue;
        int txsPerPackage = Navigator.theme.txsPerPackage;
        String[] transportChannels = {"STCP", "WAPSMS"};
        Node presenceData = Node.create(266);
        presenceData.addStringChild(1295, "MOBILE_PHONE");
        presenceData.addStringChild(779, presenceCode);
        if (connectable != null) presenceData.addBoolChild(777, connectable.booleanValue());
        else presenceData.addStringChildren(775, (String[]) null);
        presenceData.addStringChildren(776, (String[]) null);
        presenceData.addIntChild(774, maxResponseSize);
        presenceData.addStringChildren(783, networkCodes);
        presenceData.addIntChild(780, txsPerPackage);
        presenceData.addIntChild(781, maxResponseSize);
        presenceData.addStringChildren(784, transportChannels);
        presenceData.addStringChild(778, "eng");
        Node presenceWrapper = Node.create(268);
        presenceWrapper.addChild(presenceState);
        presenceWrapper.addChild(presenceData);
        // In the 268 wrapper, presenceState comes first, followed by the device data.
        sendRequest(true, presenceWrapper, "1.1");
    }
}
