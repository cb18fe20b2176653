/*
 * Builds the client's outgoing requests as Node trees, wraps each one in a session envelope,
 * serializes it and puts it on the HttpSender queue. Most senders end in sendTransaction, either
 * directly or through send. sendTransaction draws the next counter-based ID, builds the envelope,
 * creates a ContactHandler and queues the text. Sync, presence and user-info requests instead
 * cache their envelope in a static field and on later calls only swap in a new transaction ID. The
 * session ID, counter and caches are shared static state, and reset clears all of them.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ImRequests {
	/**
	 * Read whenever an inband envelope is built; while null, sendPing sends nothing and new
	 * envelopes carry a null session value.
	 */
	public static String sessionId = null;

	/**
	 * Incremented before use, so the first ID after reset is "1".
	 */
	private static int requestCounter = 0;
	static final Hashtable pendingRequests = new Hashtable();

	/**
	 * Each cached envelope keeps the session ID that was current when it was built. Only reset
	 * clears them, which lets the next build pick up a new session ID.
	 */
	private static Node presenceRequest = null, contactRequest = null,
			syncRequest = null;

	public static void reset() {
		sessionId = null;
		requestCounter = 0;
		pendingRequests.clear();
		presenceRequest = presenceRequest = contactRequest = syncRequest = null;
	}

	private static String nextRequestId() {
		return String.valueOf(++requestCounter);
	}

	/**
	 * The steps run in order: draw the ID, build the envelope with it, create a ContactHandler
	 * from the ID, the content's flags and the envelope, then queue the serialized text with
	 * enqueueAfterPriority.
	 */
	private static void sendTransaction(final boolean inband, final Node data,
			final Node val, final String sequence)
			throws IOException {
		final String requestId = nextRequestId();
		final Node request = buildEnvelope(inband, true, requestId, data,
				sequence);
		new ContactHandler(requestId, data.flags, request);
		HttpSender.enqueueAfterPriority(Node.serialize(request, null));
	}

	/**
	 * Always inband with sequence "1.1", so the current sessionId is stamped into the envelope.
	 */
	private static void send(final Node data) throws IOException {
		sendTransaction(true, data, null, "1.1");
	}

	/**
	 * The first call builds and caches the envelope. Later calls reuse that tree and only write
	 * the new counter value into its transaction ID. The text is queued with plain enqueue.
	 */
	public static void sendSync() throws IOException {
		final String requestId = nextRequestId();
		if (syncRequest == null)
			syncRequest = buildEnvelope(true, true, requestId, Node.create(290),
					"1.1");
		else
			setStatus(syncRequest, requestId);

		HttpSender.enqueue(Node.serialize(syncRequest, null));
	}

	static void sendUpdate(final Node requestInfo, final Node contactsList,
			final boolean allAccepted) throws IOException {
		final Node request = Node.create(302);
		request.addChild(requestInfo);
		request.addChild(contactsList);
		request.addBoolChild(262, allAccepted);
		send(request);
	}

	static void sendRefresh() throws IOException {
		send(Node.create(1040));
	}

	/**
	 * Each list is attached only when it has at least one entry, while tag 310 is set true on
	 * every call.
	 */
	static void sendGroupMessage(final String userId,
			final Node[] newContacts, final Node[] removedContacts,
			final String groupId) throws IOException {
		final Node request = Node.create(1046);
		
		request.addStringChild(12, userId);

		if (newContacts != null && newContacts.length > 0) {
			final Node contactsList = Node.create(7);
			contactsList.addChildren(newContacts);
			request.addChild(contactsList);
		}

		if (removedContacts != null && removedContacts.length > 0) {
			final Node groupsList = Node.create(41);
			groupsList.addChildren(removedContacts);
			request.addChild(groupsList);
		}

		request.addBoolChild(310, true);
		send(request);
	}

	static void sendContactAction(final Node[] existingContacts,
			final String[] newContacts, final Node groupId)
			throws IOException {
		final Node request = Node.create(1053);

		if (existingContacts != null)
			request.addChildren(existingContacts);

		if (newContacts != null)
			for (int i = 0; i < newContacts.length; i++)
				request.addStringChild(12, newContacts[i]);

		if (request.getChildren() == null)
			return; // nothing to send

		// groupId is added only after the emptiness check, so groupId alone never causes a send.
		request.addChild(groupId);
		send(request);
	}


	private static void sendNotification(final Node contentInfo,
			final Node requestHeader) throws IOException {
		final Node request = Node.create(1542);

		request.addChild(contentInfo);
		request.addChild(null);
		send(request);
	}

	static void sendDisconnect() throws IOException {
		send(Node.create(1547));
	}

	/**
	 * Here the caller supplies the transaction ID, and the envelope is typed "Response" because
	 * request is false. The tree is built once, with 200 under tags 42 and 11; later calls only
	 * change its ID. The text is queued at the front.
	 */
	static void sendPresence(final String contentId) throws IOException {
		if (presenceRequest == null) {
			final Node loginNode = Node.create(42);
			loginNode.addIntChild(11, 200);

			presenceRequest = buildEnvelope(true, false, contentId, wrapRequest(
					loginNode, null), "1.1");
		} else
			setStatus(presenceRequest, contentId);

		HttpSender.enqueueFront(Node.serialize(presenceRequest, null));
	}

	static void sendUserInfo(final String contentId, final String user)
			throws IOException {
		// Uses the same caching as sendPresence, but a reused tree also has its tag 27 value
		// replaced with the new user, found through getEntry.
		if (contactRequest == null) {
			final Node challenge = Node.create(1554);
			challenge.addStringChild(27, user);

			contactRequest = buildEnvelope(true, false, contentId, challenge,
					"1.1");
		} else {
			setStatus(contactRequest, contentId);
			getEntry(contactRequest, 1554).findChild(27).setStringValue(user);
		}

		HttpSender.enqueueFront(Node.serialize(contactRequest, null));
	}

	/**
	 * list wins when it is non-null; array is read only when list is null, so one of the two must
	 * be given.
	 */
	static void sendContactList(final Node[] list, final String[] array,
			final Node content) throws IOException {
		final Node contactList = Node.create(1042);
		if (list != null)
			for (int i = 0; i < list.length; i++)
				contactList.addChild(list[i]);
		else
			for (int i = 0; i < array.length; i++)
				contactList.addStringChild(12, array[i]);

		contactList.addChild(content);
		send(contactList);
	}

	/**
	 * Expects a tag 42 child holding a tag 11 child, and returns that child's int.
	 */
	static int getStatusCode(final Node response) {
		return response.findChild(42).findChild(11).intValue;
	}

	private static Node newRequest(final String id, final Node type) {
		final Node request = Node.create(57);

		request.addStringChild(58, id);
		request.addChild(null);
		return request;
	}

	/**
	 * Reads the transaction ID that buildMessage stored along the path 45, 50, 52, 53.
	 */
	static String getStatus(final Node message) {
		return message.findChild(45).findChild(50).findChild(52)
				.getStringValue(53);
	}

	/**
	 * Overwrites that same node in place; the cached envelopes are reused this way.
	 */
	private static void setStatus(final Node message, final String status) {
		message.findChild(45).findChild(50).findChild(52).findChild(53)
				.setStringValue(status);
	}


	static Node wrapRequest(final Node contentInfo, final Node warnings) {
		final Node srvInfo = Node.create(49);
		srvInfo.addChild(contentInfo);
		srvInfo.addChild(null);
		return srvInfo;
	}

	/**
	 * Null input gives null, and null entries leave null slots, e.g. {"a", null} gives one node
	 * followed by null.
	 */
	static Node[] toNodes(final String[] contacts) {
		if (contacts == null)
			return null;

		final int len;
		final Node[] nodes = new Node[len = contacts.length];
		for (int i = 0; i < len; i++)
			if (contacts[i] != null)
				nodes[i] = newRequest(contacts[i], null);

		return nodes;
	}

	/**
	 * Lowercases the tag 58 string; a missing value stays null.
	 */
	static String getLowerValue(final Node req) {
		final String value = req.getStringValue(58);
		return value == null ? null : value.toLowerCase();
	}

	/**
	 * Follows the path where buildEnvelope put the transaction node and returns that node's child
	 * with the given tag.
	 */
	static Node getEntry(Node reqMessage, int tag) {
		return reqMessage.findChild(45).findChild(50).findChild(51).findChild(
				tag);
	}
	
	static Node getChild(Node reqMessage, int tag) {
		return reqMessage.findChild(tag);
	}

	/**
	 * Takes the first child without any check, so the node must have children.
	 */
	static Node getFirst(Node reqMessage) {
		return reqMessage.getChildren()[0];
	}

	/**
	 * Inband envelopes carry the current sessionId and outband ones carry null. The content goes
	 * into a tag 51 transaction node, given code 10 and the sequence, which is added to the 50
	 * list beside the 52 header.
	 */
	private static Node buildEnvelope(final boolean inband, final boolean request,
			final String contentId, final Node content, final String messageSequence) {
		final String type = inband ? "Inband" : "Outband";
		String sessionId = inband ? ImRequests.sessionId : null;

		final Node session = buildMessage(type, sessionId, request ? "Request"
				: "Response", contentId, messageSequence);

		final Node contentList = session.findChild(45).findChild(50);
		final Node transaction = Node.create(51);
		transaction.setCodeAndName(10, messageSequence);
		transaction.addChild(content);
		contentList.addChild(transaction);
		return session;
	}

	/**
	 * Builds root 9 holding 45. Tag 45 holds a 46 header with source and session, plus a 50 list
	 * containing a 52 node with type and trid. buildEnvelope, getStatus, setStatus and getEntry
	 * all depend on this exact nesting.
	 */
	static Node buildMessage(final String messageSource, final String sessionId,
			final String messageType, final String trid, final String messageSequence) {
		final Node transactionHeader = Node.create(46);
		transactionHeader.addStringChild(48, messageSource);
		transactionHeader.addStringChild(47, sessionId);

		final Node requestHeader = Node.create(52);
		requestHeader.addStringChild(54, messageType);
		requestHeader.addStringChild(53, trid);

		final Node contentList = Node.create(50);
		contentList.addChild(requestHeader);

		final Node formContent = Node.create(45);
		formContent.addChild(transactionHeader);
		formContent.addChild(contentList);

		final Node sessionRoot = Node.create(9);
				sessionRoot.setCodeAndName(8, messageSequence);
				sessionRoot.addChild(formContent);

		return sessionRoot;
	}


	/**
	 * Sets loggingOut to false before sending. The platform string is cut at the first '/' and its
	 * spaces become underscores, e.g. "ABC 123/4.5" gives "ABC_123". The login is sent outband, so
	 * its envelope has no session ID.
	 */
	static void sendLogin(final String userId, final String password,
			final String displayName, final String platformInfo,
			final String npId) throws IOException {
		MessengerController.loggingOut = false;
		final String clientId = "im.user.com#23081";
		String servicePack;
		final String packField = System.getProperty("microedition.platform");
		final int index = packField.indexOf('/');
		servicePack = index == -1 ? packField : packField.substring(0, index);
		servicePack = servicePack.replace(' ', '_');
		String productId = AppConfig.getString("MIDlet-Version", "1.0.00");

		String clientInfo = "Telvora:J2ME:" + productId + ":MSN:"
				+ servicePack;
		final Node transactionRequest = Node.create(10);

		transactionRequest.addStringChild(55, clientInfo);
		transactionRequest.addStringChild(29, "1234");

		final Node loginRequest = Node.create(285);
		loginRequest.addStringChild(58, userId);
		loginRequest.addChild(transactionRequest);
		loginRequest.addStringChild(289, password);
		loginRequest.addStringChild(304, clientId);

		sendTransaction(false, loginRequest, null, "1.1");
	}

	/**
	 * Sends nothing until a session ID exists.
	 */
	static void sendPing() throws IOException {
		if (sessionId == null)
			return;

		send(Node.create(287));
	}

	/**
	 * destinations must be non-null, or an IllegalArgumentException is thrown. text must also be
	 * non-null, since its length is read first and stored under tag 15, e.g. 2 for "hi".
	 */
	static void sendMessage(final String[] destinations, final String attachmentId,
			final String text) throws IOException {
		final int textLen = text.length();
		final Node[] nodes = toNodes(destinations);
		if (nodes == null)
			throw new IllegalArgumentException(
					"no users, no groups & no contactlists for recipient !!!");

		final Node normal = Node.create(39);
		normal.addChildren(nodes);
		normal.addChildren(null);
		normal.addStringChildren(12, null);
		final Node common = newRequest(attachmentId, null);

		final Node messageAttachment = Node.create(44);
		messageAttachment.addChild(common);

		final Node parms = Node.create(1555);
		parms.addStringChild(16, null);
		parms.addStringChild(14, null);
		parms.addIntChild(15, textLen);
		parms.addChild(normal);
		parms.addChild(messageAttachment);

		final Node message = Node.create(1559);
		message.addBoolChild(1544, false);
		message.addChild(parms);
		message.addStringChild(13, text);

		sendTransaction(true, message, null, "1.1");
	}

	/**
	 * Adds one child for each non-null argument, each holding 38 true and the value under 36. With
	 * all three null, the publication is still sent with an empty group.
	 */
	static void sendUserProfile(final String displayName, final String localUserName,
			final String accountName) throws IOException {
		final Node content = newGroup(null);

		Node network;

		if (displayName != null) {
			network = Node.create(1326);
			network.addBoolChild(38, true);
			network.addStringChild(36, displayName);
			content.addChild(network);
		}

		if (localUserName != null) {
			network = Node.create(1323);
			network.addBoolChild(38, true);
			network.addStringChild(36, localUserName);
			content.addChild(network);
		}

		if (accountName != null) {
			network = Node.create(1288);
			network.addBoolChild(38, true);
			network.addStringChild(36, accountName);
			content.addChild(network);
		}

		final Node publication = Node.create(1052);
		publication.addChild(content);
		send(publication);
	}

	static void sendVisibility(final String state, final boolean offlineList)
			throws IOException {
		final Node sync = Node.create(1050);

		sync.addStringChild(58, state);
		sync.addBoolChild(5, offlineList);

		send(sync);
	}

	/**
	 * With an id, the entry is a 32 node holding 30 = id and 58 = name; without one, it is a bare
	 * 58 node holding the name. Either way it is the single new entry, and groupsVersion fills tag
	 * 12.
	 */
	static void sendGroupAction(final String groupsVersion, final String name, String id)
			throws IOException {
		Node groupOrid;

		if (id != null) {
			final Node subscription = Node.create(32);
			subscription.addStringChild(30, id);
			subscription.addStringChild(58, name);

			groupOrid = subscription;
		} else {
			groupOrid = Node.create(58);
			groupOrid.setStringValue(name);
		}

		sendGroupMessage(groupsVersion, new Node[] { groupOrid }, null,
				null);
	}


	/**
	 * Builds the same bare 58 node as sendGroupAction does without an id, but passes it as the
	 * removed entry.
	 */
	static void sendContactRemoval(final String groupsVersion, final String id)
			throws IOException {
		final Node groupOrid;

		groupOrid = Node.create(58);
		groupOrid.setStringValue(id);
		sendGroupMessage(groupsVersion, null, new Node[] { groupOrid }, null);
	}

	/**
	 * sendSubscribe and sendUnsubscribe differ only in the inner tag, 6 versus 40.
	 */
	static void sendSubscribe(String contactsVersion)
			throws IOException {
		final Node dstInfo = Node.create(6);
		dstInfo.addStringChild(58, contactsVersion);

		final Node srcInfo = Node.create(1541);
		srcInfo.addChild(dstInfo);
		srcInfo.addBoolChild(24, true);
		sendNotification(srcInfo, null);
	}

	static void sendUnsubscribe(String contactsVersion)
			throws IOException {
		final Node dstInfo = Node.create(40);
		dstInfo.addStringChild(58, contactsVersion);

		final Node srcInfo = Node.create(1541);
		srcInfo.addChild(dstInfo);
		srcInfo.addBoolChild(24, true);
		sendNotification(srcInfo, null);
	}

	/**
	 * GameCanvas.settings must be a ChatSettings because of the txsPerPkg cast; settings.timeout
	 * fills both tag 774 and tag 781.
	 */
	static void sendRegistration(final Node id) throws IOException {
		final String[] pushTransports = { "STCP", "WAPSMS" };
		final Boolean enabled = AppUtils.trueFlag;
		final int maxPushes = GameCanvas.settings.timeout;
		final String[] rsWebUrls = { "HTTP" };
		final int txsPerPkg = ((ChatSettings) GameCanvas.settings).txsPerPkg;
		final int timeout = GameCanvas.settings.timeout;
		final String language = "eng";
		final String platformCode = "P";

		final Node deviceType = Node.create(266);
		deviceType.addStringChild(1295, "MOBILE_PHONE");
		deviceType.addStringChild(779, platformCode);
		if (enabled != null)
			deviceType.addBoolChild(777, enabled.booleanValue());
		else
			deviceType.addStringChildren(775, null);
		deviceType.addStringChildren(776, null);
		deviceType.addIntChild(774, maxPushes);
		deviceType.addStringChildren(783, rsWebUrls);
		deviceType.addIntChild(780, txsPerPkg);
		deviceType.addIntChild(781, timeout);
		deviceType.addStringChildren(784, pushTransports);
		deviceType.addStringChild(778, language);

		final Node deviceInfo = Node.create(268);
		deviceInfo.addChild(id);
		deviceInfo.addChild(deviceType);
		send(deviceInfo);
	}

	/**
	 * Tag 35 with code 9 and "1.1". content may be null, as sendUserProfile passes it.
	 */
	static final Node newGroup(final Node[] content) {
		Node transport;

		(transport = Node.create(35)).setCodeAndName(9, "1.1");
		transport.addChildren(content);
		return transport;
	}

	final static Node newFeatures() {
		return newGroup(new Node[] {
				Node.create(1313),
				Node.create(1326),
				Node.create(1323),
				Node.create(1288) });
	}

	/**
	 * A missing tag 36 gives null, "F" gives falseFlag, and any other value gives trueFlag.
	 */
	static Boolean getFlag(final Node request) {
		final String value = request.getStringValue(36);
		return value == null ? null : value.equals("F") ? AppUtils.falseFlag
				: AppUtils.trueFlag;
	}

	static String getValue(final Node request) {
		return request == null ? null : request.getStringValue(36);
	}

	/**
	 * Scans the tag 37 children for the first whose 30 value is "DisplayName" and returns its 61
	 * value; no children or no match gives null.
	 */
	static String getDisplayName(final Node residentData) {
		final String valueToFind = "DisplayName";

		Node residentVar = null;
		final Node[] attributes;
		final int len;
		for (int i = 0, l = len = (attributes = residentData
				.getChildrenByTag(37)) == null ? 0 : attributes.length; i < l; i++)
			if (valueToFind.equals(attributes[i].getStringValue(30))) {
				residentVar = attributes[i];
				break;
			}
		return residentVar == null ? null : residentVar.getStringValue(61);
	}
}
