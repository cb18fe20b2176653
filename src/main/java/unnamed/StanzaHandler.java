/*
 * Handles one incoming protocol document. Each message is either a request from the server,
 * dispatched by its masked content type, or a response, matched by request id to the StanzaHandler
 * record that the constructor placed in ProtocolRequests.pendingRequests. The handlers update the
 * shared ChatController.account (contacts, groups, conversations, blocked ids, presence) and move
 * the UI through Navigator. The static pendingCount links subscribeContacts, handleRosterResponse
 * and the 1046 error path across many responses. A record must be registered before its response
 * is processed, or the response is dropped.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance records one outgoing request that is waiting for its answer; the static methods do
 * all the dispatch.
 */
public final class StanzaHandler {
  
  /**
   * Content type of the request as sent; on an error answer its masked value picks the error
   * handler.
   */
  private int          type;
  /**
   * The request stanza as sent, kept so the answer's handling can read what was asked, such as
   * which user was added, removed or blocked.
   */
  private Node         stanza;
  /**
   * Group-update answers still outstanding in a roster pass started by subscribeContacts. -1 means
   * no pass is running; reaching 0 ends the pass with the contact list and resets it to -1.
   */
  private static int   pendingCount = -1;
  
  /**
   * Registers the record under id so that the response carrying the same request id finds it; a
   * second record with the same id replaces the first in the Hashtable.
   */
  StanzaHandler (String id, int type, Node stanza) {
    this.type = type;
    this.stanza = stanza;
    ProtocolRequests.pendingRequests.put(id, this);
  }
  
  
  /**
   * Walks the messages under child 50 of child 45 in order, building one header per message from
   * the shared medium type, session id and the message's own type and request id. Children 45, 46,
   * 52 and 51 and the message type string are read without checks, so root must supply them.
   */
  public static void processStanzas( Node root ) throws IOException {
    Node clientMessages = root.findChild(45);
    Node addressing = clientMessages.findChild(46);
    String mediumType = addressing.getString(48);
    // An absent medium type defaults to Inband for every header built from this root.
    if (mediumType == null) {
      mediumType = "Inband";
    }
    String sessionId = addressing.getString(47);
    Node[] nodeList = clientMessages.getNodes(50);
    for (int i = 0; i < nodeList.length; i++) {
      Node message = nodeList[i];
      Node details = message.findChild(52);
      Node deliveryImmediate = details.findChild(33);
      String messageType = details.getString(54);
      String requestId = details.getString(53);
      Node content = ProtocolRequests.getFirstChild(message.findChild(51));
      Node header = ProtocolRequests.buildHeader(mediumType, sessionId, messageType, requestId, 
          root.text);
      // Only the exact string Request takes this branch; any other type is handled as a response
      // to a pending request.
      if (messageType.equals("Request")) {
        // Every incoming request resets the retry count, marks activity and zeroes spmState before
        // dispatch, whatever its content type.
        SmsListener.resetRetryCount();
        SmsListener.touchActivity();
        Navigator.theme.spmState = 0;
        // Masking with 0xff3f clears bits 0x40 and 0x80 of flags, so flags 0x150 and 0x110 both
        // reach case 272. Types without a case get no reply.
        switch (content.flags & 0xff3f) {
          case 272:
            checkSession(header, content);
            break;
          case 1049: {
            // The sender id is cut after its first wv:, so wv:abc becomes abc; an id without wv:
            // is used whole.
            String from = ProtocolRequests.getLowerCaseValue(content);
            String wvPrefix = "wv:";
            int wvPosition = from.indexOf(wvPrefix);
            if (wvPosition != -1) {
              from = from.substring(wvPosition + wvPrefix.length());
            }
            // Screen -15 opens for the sender only when extraAttributes is null or lacks the id;
            // the connect reply goes out in both cases.
            Vector allowedIds = ChatController.account.extraAttributes;
            if (allowedIds == null || !allowedIds.contains(from)) {
              Navigator.navigate(new Attribute((byte) -15, from));
            }
            ProtocolRequests.sendConnectRequest(ProtocolRequests.getTransactionId(header));
            break;
          }
          // Here the reply is sent before the presence update is applied.
          case 1051:
            ProtocolRequests.sendConnectRequest(ProtocolRequests.getTransactionId(header));
            updatePresence(content);
            break;
          // Incoming message: the session reply, carrying child 27 of child 1555, is sent first,
          // before any sound or bookkeeping.
          case 1557: {
            Node messageNode = content.findChild(1555);
            String messageText = content.getString(13);
            ProtocolRequests.sendSessionRequest(ProtocolRequests.getTransactionId(header), messageNode.getString(27));
            // A message without text is stored and shown as an empty string.
            if (messageText == null) {
              messageText = "";
            }
            if (ChatController.account.soundsEnabled) {
              ChatController.playNotification(false);
            }
            Node senderInfo = messageNode.findChild(44);
            Node idListNode = senderInfo.findChild(57);
            // Without a sender id list the message is answered and the sound played, but it is
            // neither stored nor shown.
            if (idListNode == null) {
              break;
            }
            String senderName = ProtocolRequests.getLowerCaseValue(idListNode);
            String wvPrefix = "wv:";
            int wvPos = senderName.indexOf(wvPrefix);
            if (wvPos != -1) {
              senderName = senderName.substring(wvPos + wvPrefix.length());
            }
            HistoryLog history = (HistoryLog) ChatController.account.conversations.get(senderName);
            ListEntry entry = (ListEntry) ChatController.account.contacts.get(senderName);
            // An unknown sender gets a throwaway entry with status 2 only to supply the display
            // name prefix; it is not added to contacts.
            if (entry == null) {
              entry = new ListEntry(senderName, null, null);
              entry.setStatus((byte) 2);
            }
            // Records are prefixed with the display name and a colon, so a name n gives the prefix
            // n:.
            String prefix = new StringBuffer(entry.getDisplayName()).append(":").toString();
            if (history != null) {
              history.addRecord(prefix, messageText);
            } else {
              history = new HistoryLog(senderName);
              history.addRecord(prefix, messageText);
              // If addConversation refuses the new log, an error screen is shown and the message
              // is not counted or displayed.
              if (!ChatController.account.addConversation(history)) {
                Navigator.navigate(new Attribute((byte) -101, 
                    new Object[] { Strings.falseValue, Strings.getString("error.title"), 
                    Strings.getString("129"), ChatController.backCommand }));
                break;
              }
            }
            // count grows by one per message received and is zeroed below when the message is
            // shown live on its open conversation.
            history.count += 1;
            Menu topMenu = Navigator.currentMenu();
            // While the top menu has alignment -100, the message is only stored and counted.
            if (topMenu != null && topMenu.alignment == -100) {
              break;
            }
            String currentChatId = ChatController.account.currentChatId;
            // The message is appended live only when the open screen is the conversation (-9) with
            // this same sender.
            if (topMenu != null && 
                currentChatId != null && currentChatId.equals(senderName) && 
                topMenu.alignment == -9) {
              AppTheme theme = Navigator.theme;
              FormItem newItem = new FormItem();
              newItem.addLeadingItem(theme.leftToRight ? theme.convRightArrow : theme.convLeftArrow);
              newItem.setLabel(new EmojiText(messageText));
              newItem.setLabelByte((byte) 35);
              newItem.normalColor = theme.incomingTextColor;
              int count = topMenu.getItems().size();
              // At maxMsgPerConv items the oldest is dropped first: with a limit of 50 and 50
              // items, count becomes 49 and the list returns to 50 after the add.
              if (count >= theme.maxMsgPerConv) {
                topMenu.removeFirstItem();
                count--;
              }
              // If the last item was visible, the view follows the new item: focus is cleared and
              // lastVisible moves to the new end. Otherwise the scroll position is kept.
              if (topMenu.lastVisible == count - 1) {
                topMenu.addItem(newItem);
                topMenu.setFocusIndex(-1);
                topMenu.lastVisible = topMenu.getItems().size() - 1;
                topMenu.firstVisible = -1;
              } else {
                topMenu.addItem(newItem);
              }
              // Shown live, so the message no longer counts as pending for this log.
              history.count = 0;
              Menu visible = Navigator.topMenu();
              if (visible.alignment == -9) {
                visible.invalidate();
                Navigator.requestRepaint();
              }
              break;
            }
            // The log is read back from conversations; count - 1 is 0 when the increment above
            // brought count to 1, the first unshown message, which opens screen -24 with the
            // sender's entry and text.
            int count = ((HistoryLog) ChatController.account.conversations.get(senderName)).count - 1;
            if (count == 0 && topMenu != null) {
              Navigator.navigate(new Attribute((byte) -24, 
                  new Object[] { entry, messageText }));
              break;
            }
            // Later unshown messages only refresh the contact list when it is on top (-5).
            if (topMenu != null && topMenu.alignment == -5) {
              Navigator.navigate(ChatController.contactListCommand);
            }
            break;
          }
        }
      } else {
        // remove both finds and unregisters the record, so an unknown or repeated request id
        // yields null and only the status check at the end of the loop runs.
        StanzaHandler handler = (StanzaHandler) ProtocolRequests.pendingRequests.remove(requestId);
        if (handler != null) {
          Node originalStanza = handler.stanza;
          // The answer's own masked content type picks the handler; a type with no case is
          // dropped.
          switch (content.flags & 0xff3f) {
            case 49:
              // error response: dispatch on the type of the original request
              switch (handler.type & 0xff3f) {
                case 285:
                  showConnectionError(content);
                  break;
                  
                case 287:
                  showDisconnected(originalStanza);
                  break;
                  
                case 1046:
                  // A group update of the pass answered this way still counts down, and the last
                  // one ends the pass.
                  if (pendingCount > 0 && --pendingCount == 0) {
                    pendingCount = -1;
                    Navigator.navigate(ChatController.contactListCommand);
                  }
                  showRequestError(originalStanza, content);
                  break;
                  
                case 1542: {
                  int errorCode = ProtocolRequests.getResultCode(content);
                  // 200 here means the list change succeeded. The original request tells which
                  // list was changed: child 6 adds the user to blockedIds, child 40 removes the
                  // user.
                  if (errorCode == 200) {
                    Node requestNode = ProtocolRequests.getNestedChild(originalStanza, 1542);
                    Node contactListNode = requestNode.findChild(1541);
                    // The request holds either child 6 or child 40; when 6 is absent, 40 is
                    // assumed present.
                    boolean wasBlocked = true;
                    Node userIdNode;
                    if ((userIdNode = contactListNode.findChild(6)) == null) {
                      userIdNode = contactListNode.findChild(40);
                      wasBlocked = false;
                    }
                    String userId = userIdNode.getString(58);
                    if (wasBlocked) {
                      ChatController.account.addBlockedIds(new String[] { userId });
                    } else {
                      ChatController.account.blockedIds.remove(userId);
                    }
                    // blockedIds keeps the full id, but contacts and conversations are keyed by
                    // the part after wv:.
                    String removedContactId = userId;
                    int wvPos = removedContactId.indexOf("wv:");
                    if (wvPos != -1) {
                      removedContactId = removedContactId.substring(wvPos + "wv:".length());
                    }
                    Hashtable conversations = ChatController.account.conversations;
                    // A changed user with a conversation loses it: its entry is moved into the
                    // offline list when status is 1, else the busy list, and then the conversation
                    // is removed.
                    if (conversations.get(removedContactId) != null) {
                      ListEntry entry2 = (ListEntry) ChatController.account.contacts.get(removedContactId);
                      if (entry2 != null) {
                        if (entry2.getStatus() == 1) {
                          ChatController.account.sortIntoOfflineList(entry2, false, true);
                        } else {
                          ChatController.account.sortIntoBusyList(entry2, true);
                        }
                      }
                      conversations.remove(removedContactId);
                    }
                    // The confirmation is skipped while pendingBlockChange is set.
                    if (!ChatController.account.pendingBlockChange) {
                      String messageId = wasBlocked ? "115" : "116";
                      String localizedString = Strings.format(messageId, 
                          new String[] { removedContactId });
                      Attribute infoMessage = new Attribute((byte) -101, 
                          new Object[] { Strings.trueValue, null, 
                            localizedString, ChatController.contactListCommand });
                      Navigator.navigate(infoMessage);
                    }
                    break;
                  }
                  // 500 shows message 96 with a command of code 12 carrying currentChatId; any
                  // other code goes to showError.
                  if (errorCode == 500) {
                    Navigator.navigate(new Attribute((byte) -101, 
                        new Object[] { Strings.falseValue, 
                        Strings.getString("error.title"), 
                        Strings.getString("96"), 
                        new Attribute((byte) 12, 
                        new Object[] {ChatController.account.currentChatId}) }));
                    break;
                  }
                  showError(errorCode);
                  break;
                }
                  
                case 1560:
                  handleRemoveError(content);
                  break;
              }
              break;
              
            // Unless a logout is in progress, this answer starts the SMS listener.
            case 269:
              if (!ChatController.loggingOut) {
                SmsListener.startListening();
              }
              break;
              
            case 272:
              checkSession(header, content);
              break;
              
            case 286: {
              // A failed login answer has its child 42 wrapped before showConnectionError reads
              // its result code.
              int resultCode = ProtocolRequests.getResultCode(content);
              if (resultCode != 200) {
                Node loginRequest = ProtocolRequests.wrapInRequest(content.findChild(42));
                showConnectionError(loginRequest);
                break;
              }
              // The session id is taken from the header's addressing first and from the content's
              // child 47 second; having neither throws and aborts the rest of root.
              Node nodeWithSession = header.findChild(45);
              Node remoteInfo = nodeWithSession.findChild(46);
              Node sessionIdNode = remoteInfo.findChild(47);
              if (sessionIdNode == null && (sessionIdNode = content.findChild(47)) == null) {
                throw new IllegalArgumentException("handleLoginResponse() sessionID not found !!!");
              }
              // Stored as localAddress, which checkSession compares with later addresses and which
              // the status request after each message requires.
              ProtocolRequests.localAddress = sessionIdNode.stringValue;
              // A logout begun while signing in is completed at once by sending disconnect,
              // skipping the rest of sign-in.
              if (ChatController.loggingOut) {
                ProtocolRequests.sendDisconnect();
                break;
              }
              Navigator.getScreen().showAlert(Strings.getString("sign_in.title"), 
                  Strings.getString("gauge.signed_in_successfully"), new Attribute((byte) 26));
              // Child 10 of the original login request's 285 child identifies the user; it is used
              // for the status query and for presence.
              Node nodeWithMyself = ProtocolRequests.getNestedChild(originalStanza, 285);
              Node myself = nodeWithMyself.findChild(10);
              Node statusQuery = Node.create(273);
              statusQuery.addChild(Node.create(572));
              ProtocolRequests.sendNestedRequest(myself, statusQuery);
              // Own presence is sent only when the login answer contains child 267.
              if (content.findChild(267) != null) {
                ProtocolRequests.sendPresence(myself);
              }
              // Asks, for the user's own id from child 58, for attributes 1288 and 1323, the same
              // children updatePresence reads as alias and status.
              String[] wvIds = new String[] { nodeWithMyself.getString(58) };
              Node[] userReferences = ProtocolRequests.buildUserRefs(wvIds);
              Node clientCapability = ProtocolRequests.buildSequence(new Node[] { 
                  Node.create(1288),
                  Node.create(1323) 
              });
              ProtocolRequests.sendListRequest(userReferences, clientCapability);
              Navigator.navigate(new Attribute((byte) 6));
              break;
            }
              
            // Unless logging out, this answer triggers a refresh request and then a bare request,
            // in that order.
            case 303:
              if (!ChatController.loggingOut) {
                ProtocolRequests.sendRefreshRequest();
                ProtocolRequests.sendBareRequest();
              }
              break;
              
            case 1041:
              subscribeContacts(content);
              break;
              
            case 1043:
              updatePresence(content);
              break;
              
            case 1047:
              handleRosterResponse(originalStanza, content);
              break;
              
            case 1548: {
              Node listNode;
              String[] userReferenceIdentities;
              // Only a non-empty list of ids is merged into blockedIds.
              if ((listNode = content.findChild(1541)) != null && 
                listNode.getNodes(20) != null && 
                ((userReferenceIdentities = listNode.findChild(20).getStrings(58)) != null && 
                userReferenceIdentities.length > 0)) {
                ChatController.account.addBlockedIds(userReferenceIdentities);
              }
              break;
            }
              
            // A failed answer of this type has its child 42 wrapped and is reported through
            // handleRemoveError.
            case 1560:
              if (ProtocolRequests.getResultCode(content) != 200) {
                handleRemoveError(ProtocolRequests.wrapInRequest(content.findChild(42)));
              }
              break;
          }
        }
      }
      
      // Runs after every message, request or response, once a session id is known and the
      // message's child 33 is true.
      if (deliveryImmediate != null && 
        deliveryImmediate.boolValue && ProtocolRequests.localAddress != null) {
        ProtocolRequests.sendStatusRequest();
      }
    }
  }
  
  /**
   * Handles a session-ending request or answer. During logout it always resets and goes to screen
   * -3. A header address that differs from localAddress is ignored, so an answer for another
   * session does not end this one; a missing address on either side does not block it. Result 200
   * goes through showDisconnected; any other result clears the session, stops listening and
   * sending, and shows message 144 leading to -3.
   */
  private static void checkSession (Node responseHeader, Node errorNode) {
    if (ChatController.loggingOut) {
      ProtocolRequests.resetState();
      SmsListener.stopListening();
      Navigator.navigate(new Attribute((byte) -3));
      return;
    }
    Node userInfo = responseHeader.findChild(45);
    Node addressing = userInfo.findChild(46);
    String address = addressing.getString(47);
    if (address != null && ProtocolRequests.localAddress != null && !ProtocolRequests.localAddress.equals(address)) {
      return;
    }
    
    int resultCode = ProtocolRequests.getResultCode(errorNode);
    if (resultCode == 200) {
      showDisconnected(responseHeader);
      return;
    }
    
    ChatController.clearSession();
    ProtocolRequests.resetState();
    SmsListener.stopListening();
    HttpSender.stopSending();
    
    Attribute alertMessage = new Attribute((byte) -101, new Object[] { 
        Strings.falseValue, Strings.getString("msg.title"), 
        Strings.getString("144"), new Attribute((byte) -3) }
    );
    Navigator.navigate(alertMessage);
  }
  /**
   * Starts a roster pass: sends one group update for child 1034 and one for each id in child 12
   * that differs from it, counting each in pendingCount. For example, 1034 = g1 and 12 = {g1, g2}
   * sends two updates and leaves pendingCount at 2. With nothing to send the pass ends at once
   * with the contact list. During logout nothing is sent and the counter is left unchanged.
   */
  private static void subscribeContacts (Node responseBody) throws IOException {
    if (ChatController.loggingOut) {
      return;
    }
    pendingCount = 0;
    String userInfoId = responseBody.getString(1034);
    if (userInfoId != null) {
      ProtocolRequests.sendGroupUpdate(userInfoId, null, null);
      pendingCount++;
    }
    String[] subscriptions = responseBody.getStrings(12);
    if (subscriptions != null) {
      for(String group:subscriptions) {
        // Skipping the id already sent means it is updated once; a duplicate within child 12
        // itself is sent and counted each time.
        if (!group.equals(userInfoId)) {
          ProtocolRequests.sendGroupUpdate(group, null, null);
          pendingCount++;
        }
      }
    }
    if (pendingCount == 0) {
      pendingCount = -1;
      Navigator.navigate(ChatController.contactListCommand);
    }
  }
  
  /**
   * Applies one group-update answer. The original request picks the mode: child 41 removes a user
   * from the group, child 7 adds one, otherwise the contacts in child 31 are merged into the
   * group. The counter is decremented first; the remove and add modes return early, so only merge
   * answers and failures can end the pass.
   */
  private static void handleRosterResponse (Node requestHeader, Node responseBody) throws IOException{
    if (ChatController.loggingOut) {
      return;
    }
    
    // Every answer to a group update of the pass counts down one, also a failed one or one for a
    // group already held.
    if (pendingCount > 0) {
      pendingCount--;
    }
    int resultCode = ProtocolRequests.getResultCode(responseBody);
    if (resultCode != 200) {
      // A failed last answer still ends the pass: back to the list, under the error.
      if (pendingCount == 0) {
        pendingCount = -1;
        Navigator.navigate(ChatController.contactListCommand);
      }
      Node updateRequest = ProtocolRequests.wrapInRequest(responseBody.findChild(42));
      showRequestError(requestHeader, updateRequest);
      return;
    }
    
    // The original request's 1046 child holds the group id in child 12, plus the child 41 or 7
    // that picks the mode.
    Node requestBody = ProtocolRequests.getNestedChild(requestHeader, 1046);
    String groupId = requestBody.getString(12);
    String folderName;
    Node userInfo = responseBody.findChild(1030);
    if (userInfo != null) {
      folderName = ProtocolRequests.getDisplayName(userInfo);
      // Without a DisplayName property the group id names the folder.
      if (folderName == null) {
        folderName = groupId;
      }
    } else {
      folderName = groupId;
    }
    
    // Here the prefix stripped is wv:/ with the slash, so wv:/team becomes team, whereas contact
    // ids elsewhere strip only wv:.
    String wvPrefix = "wv:/";
    int wvPosition = folderName.indexOf(wvPrefix);
    if (wvPosition != -1) {
      folderName = folderName.substring(wvPosition + wvPrefix.length());
    }
    
    UserPresence account = ChatController.account;
    // groups is keyed by the full group id while the folder label uses the shortened name; an
    // existing folder keeps its label.
    MenuItem folder = (MenuItem)account.groups.get(groupId);
    if (folder == null) {
      folder = new MenuItem(groupId, folderName);
      account.addGroup(folder);
    }
    
    Node contactList = responseBody.findChild(31);
    Node removeUserRequest = requestBody.findChild(41);
    
    int maxPerSubscribe;
    int maxContacts = Navigator.theme.maxContacts;
    String contactName;
    ListEntry contact;
    if (removeUserRequest != null) {
      // A removal frees a slot, so the limit flag is cleared.
      account.contactLimitReached = false;
      
      contactName = removeUserRequest.getString(58);
      int wvPos = contactName.indexOf("wv:");
      if (wvPos != -1) {
        contactName = contactName.substring(wvPos + "wv:".length());
      }
      contact = (ListEntry)account.contacts.get(contactName);
      folder.attributes.remove(contactName);
      // extras lists the groups holding the contact; the contact leaves the account only when its
      // last group is removed. The contact must exist in contacts.
      contact.extras.removeElement(groupId);
      // The entry is removed from the display list it is in: with a conversation, the away list
      // when count > 0 and otherwise the online list; without one, the offline list for status 1
      // and otherwise the busy list.
      if (contact.extras.size() == 0) {
        HistoryLog removeByUserConversation = (HistoryLog)account.conversations.get(contactName);
        if (removeByUserConversation != null) {
          if (removeByUserConversation.count > 0) {
            account.awayContacts.removeElement(contact);
          } else {
            account.onlineContacts.removeElement(contact);
          }
          account.conversations.remove(contactName);
        } else if (contact.getStatus() == 1) {
          account.offlineContacts.removeElement(contact);
        } else {
          account.busyContacts.removeElement(contact);
        }
        account.contacts.remove(contact.getUserId());
        
        Attribute removeUserInfoMessage;
        // pendingBlockChange selects message 119 instead of 114 and is cleared once used.
        if (ChatController.account.pendingBlockChange) {
          ChatController.account.pendingBlockChange = false;
          String blockAndRemoveBody = Strings.format("119", new String[] { contactName });
          removeUserInfoMessage = new Attribute((byte) -101, 
              new Object[] { Strings.trueValue, null, blockAndRemoveBody, 
                ChatController.contactListCommand }
          );
        } else {
          String removeByUserBody = Strings.format("114", new String[] { contactName });
          removeUserInfoMessage = new Attribute((byte) -101, 
              new Object[] { Strings.trueValue, null, removeByUserBody, 
                ChatController.contactListCommand }
          );
        }
        Navigator.navigate(removeUserInfoMessage);
      }
      return;
    }
    
    Node addUserRequest = requestBody.findChild(7);
    if (addUserRequest != null) {
      // Adding a user clears pendingBlockChange without using it for a message.
      if (account.pendingBlockChange) {
        account.pendingBlockChange = false;
      }
      Node addByUserIdentity = addUserRequest.findChild(32);
      String contactIdentityString = addByUserIdentity.getString(58);
      contactName = addByUserIdentity.getString(30);
      String contactId = contactIdentityString;
      int wvPos = contactIdentityString.indexOf("wv:");
      if (wvPos != -1) {
        contactId = contactIdentityString.substring(wvPos + "wv:".length());
      }
      // The new entry records groupId and is sorted as merged contacts are: away when its
      // conversation has pending messages, online when a conversation exists without any, offline
      // otherwise.
      contact = new ListEntry(contactId, contactName, groupId);
      account.addContact(contact);
      // Reaching exactly maxContacts sets contactLimitReached.
      if (account.contacts.size() == maxContacts) {
        account.contactLimitReached = true;
      }
      HistoryLog conversation = (HistoryLog)account.conversations.get(contactId);
      if (conversation != null) {
        if (conversation.count > 0) {
          account.sortIntoAwayList(contact);
        } else {
          account.sortIntoOnlineList(contact, false);
        }
      } else {
        account.sortIntoOfflineList(contact, true, false);
      }
      Vector extraAttributes;
      // The added id is removed from extraAttributes, the collection case 1049 checks before
      // opening screen -15.
      if ((extraAttributes = ChatController.account.extraAttributes) != null) {
        extraAttributes.removeElement(contactId);
      }
      
      String addUserBody = Strings.format("95", new String[] { contactName });
      Menu current = Navigator.currentMenu();
      // On the conversation screen (-9) the confirmation's command is back (102) instead of the
      // contact list (-5).
      Object addUserCommand = current.alignment == -9 ? ChatController.backCommand : ChatController.contactListCommand;
      Navigator.navigate(new Attribute((byte) -101, 
          new Object[] { Strings.trueValue, null, addUserBody, addUserCommand }));
      
      // The identity of the added contact is then queried by its id.
      Node[] addUserReferences = ProtocolRequests.buildUserRefs(new String[] { contactId });
      ProtocolRequests.sendContactQuery(addUserReferences, null, ProtocolRequests.buildIdentityRequest());
      return;
    }
    
    // Merge mode runs only when child 31 has children; otherwise control goes straight to the
    // end-of-pass check.
    if (contactList != null && contactList.getChildren() != null) {
      Node[] children = contactList.getChildren();
      // Slots stay null for contacts already known or beyond maxContacts, so the array's length
      // equals the child count and it can hold nulls.
      String[] contactsToSubscribe = new String[children.length];
      account.contactLimitReached = false;
      for (int i = 0; i < contactsToSubscribe.length; i++) {
        Node userInfoDetails = children[i];
        contactName = ProtocolRequests.getLowerCaseValue(userInfoDetails);
        String nickname = children[i].getString(30);
        String userInfoName = contactName;
        int wvPos = userInfoName.indexOf("wv:");
        if (wvPos != -1) {
          userInfoName = userInfoName.substring(wvPos + "wv:".length());
        }
        // A NickName without a Name is shown by its id, as a new ListEntry does.
        if (nickname == null) {
          nickname = userInfoName;
        }
        if ((contact = (ListEntry)account.contacts.get(userInfoName)) != null) {
          Vector extras = contact.extras;
          if (!extras.contains(groupId)) {
            extras.addElement(groupId);
          }
          contact.setDisplayName(nickname);
        } else  if (account.contacts.size() < maxContacts) {
          contact = new ListEntry(userInfoName, nickname, groupId);
          account.addContact(contact);
          contactsToSubscribe[i] = userInfoName;
          HistoryLog conversation = (HistoryLog)account.conversations.get(userInfoName);
          if (conversation != null) {
            if (conversation.count > 0) {
              account.sortIntoAwayList(contact);
            } else {
              account.sortIntoOnlineList(contact, false);
            }
          } else {
            account.sortIntoOfflineList(contact, true, false);
          }
        }
        if (account.contacts.size() == maxContacts) {
          account.contactLimitReached = true;
        }
      }
      // The length is the child count, so this holds whenever child 31 had children, even if all
      // were already known.
      if (contactsToSubscribe.length > 0) {
        maxPerSubscribe = Navigator.theme.maxContactsPerSubscribe;
        // At the limit, or with more ids than maxPerSubscribe, queries go out by id in chunks: 25
        // ids with chunks of 10 give 10, 10 and 5, the last from min(25 - 20, 10). Otherwise one
        // query by group id covers the whole group.
        if (account.contactLimitReached || contactsToSubscribe.length > maxPerSubscribe){
          for (int i = 0; i < contactsToSubscribe.length; i += maxPerSubscribe) {
            String[] contactsToSubscribeBatch = new String[Math.min(contactsToSubscribe.length - i, maxPerSubscribe)];
            System.arraycopy(contactsToSubscribe, i, contactsToSubscribeBatch, 0, contactsToSubscribeBatch.length);
            Node[] userReferences = ProtocolRequests.buildUserRefs(contactsToSubscribeBatch);
            ProtocolRequests.sendContactQuery(userReferences, null, ProtocolRequests.buildIdentityRequest());
          }
        } else {
          ProtocolRequests.sendContactQuery(null, new String[] { groupId }, ProtocolRequests.buildIdentityRequest());
        }
      }
    }
    
    // The pass ends only when this answer was the last outstanding one and no alert (-101) is on
    // top; at the limit it resets navigation and shows message 82 with maxContacts instead of the
    // plain list.
    if (pendingCount == 0 && Navigator.currentMenu().alignment != -101) {
      pendingCount = -1;
      if (account.contactLimitReached) {
        ChatController.resetNavigation();
        String errorMessage = Strings.format("82", 
            new String[] { Integer.toString(Navigator.theme.maxContacts) });
        Attribute errorAlert = new Attribute((byte) -101, 
            new Object[] { Strings.falseValue, Strings.getString("error.title"), 
            errorMessage, ChatController.contactListCommand }
        );
        Navigator.navigate(errorAlert);
        return;
      }
      Navigator.navigate(ChatController.contactListCommand);
    }
  }
  
  /**
   * For each user in child 34, updates the account's own alias and status text, or a known
   * contact's alias, status text and status; unknown users are skipped. Afterwards it plays a
   * sound if any contact left status 1 and refreshes the screen on top when that screen shows
   * presence.
   */
  private static void updatePresence (Node presenceList) {
    boolean offlineToOnline = false;
    Node[] users = presenceList.getNodes(34);
    for (int j = 0, jMax = users.length; j < jMax; j++) {
      Node presence = users[j];
      String wvId = ProtocolRequests.getLowerCaseValue(presence);
      ListEntry contact;
      String contactWvId = wvId;
      int wvIdPosition = contactWvId.indexOf("wv:");
      if (wvIdPosition != -1) {
        contactWvId = contactWvId.substring(wvIdPosition + "wv:".length());
      }
      // 0 means not yet determined
      byte newContactStatus = 0;
      Node presenceDetails = presence.findChild(35);
      Node presenceMw = ProtocolRequests.getChildAt(presenceDetails, 1323);
      Node presenceCs = ProtocolRequests.getChildAt(presenceDetails, 1326);
      Node presenceOnline = ProtocolRequests.getChildAt(presenceDetails, 1313);
      Node presenceAlias = ProtocolRequests.getChildAt(presenceDetails, 1288);
      
      // Any text after the first semicolon is a status message: Away;lunch gives status Away and
      // message lunch. Without a semicolon the whole value is the status and there is no message.
      String source = presenceMw != null ? presenceMw.getString(36) : null;
      int separator = source != null ? source.indexOf(';') : -1;
      String status = separator == -1 ? source : source.substring(0, separator);
      String statusMessage = separator == -1 ? null : source.substring(separator + 1);
      
      UserPresence account = ChatController.account;
      if (contactWvId.equals(account.getUserId())) {
        if (presenceAlias != null) {
          account.setDisplayName(presenceAlias.getString(36));
        }
        if (Navigator.theme.supportStatusText && statusMessage != null) {
          account.setStatusMessage(statusMessage);
        }
      } else if ((contact = (ListEntry)account.contacts.get(contactWvId)) != null) {
        byte currentStatus = contact.getStatus();
        // Sources are tried in order: the status value, then the 1326 value, then the 1313 flag.
        // The first that yields a status wins; unrecognised strings fall through, and if none
        // yields one the contact keeps its current status.
        if (status != null) {
          if (status.equals("Busy")) {
            newContactStatus = 3;
          } else if (status.equals("Be Right Back")) {
            newContactStatus = 7;
          } else if (status.equals("Away")) {
            newContactStatus = 4;
          } else if (status.equals("On The Phone")) {
            newContactStatus = 6;
          } else if (status.equals("Out To Lunch")) {
            newContactStatus = 5;
          } else if (status.equals("Online")) {
            newContactStatus = 2;
          }
        }
        if (newContactStatus == 0) {
          String csBase = ProtocolRequests.getValueOrNull(presenceCs);
          if (csBase != null) {
            if (csBase.equals("Available") || csBase.equals("AVAILABLE")) {
              newContactStatus = 2;
            } else if (csBase.equals("Unavailable") || csBase.equals("NOT_AVAILABLE")) {
              newContactStatus = 1;
            } else if (csBase.equals("Busy") || csBase.equals("DISCREET")) {
              newContactStatus = 3;
            }
          }
        }
        // A flag that is not true, including one that does not parse, gives status 1.
        if (newContactStatus == 0 && presenceOnline != null) {
          Boolean online = ProtocolRequests.parseBooleanFlag(presenceOnline);
          if (online != null && online.booleanValue()) {
            newContactStatus = 2;
          } else {
            newContactStatus = 1;
          }
        }
        if (newContactStatus == 0) {
          newContactStatus = currentStatus;
        }
        if (presenceAlias != null) {
          contact.setDisplayName(presenceAlias.getString(36));
        }
        if (Navigator.theme.supportStatusText && statusMessage != null) {
          contact.setStatusMessage(statusMessage);
        }
        // Compares with the status before setStatus, so any change away from 1 sets the flag,
        // which stays set for the rest of the list.
        offlineToOnline = (offlineToOnline) ||
          (contact.getStatus() == 1 && newContactStatus != 1);
        contact.setStatus(newContactStatus);
      }
    }
    
    if (offlineToOnline && ChatController.account.soundsEnabled) {
      ChatController.playNotification(true);
    }
    
    // The contact list (-5) is rebuilt, with its footer when it has one.
    Menu menu = Navigator.topMenu();
    if (menu == null) {
      return;
    }
    if (menu.alignment == -5) {
      if (menu.footer == null) {
        Navigator.navigate(ChatController.contactListCommand);
        return;
      }
      Navigator.navigate(new Attribute((byte) -5, menu.footer));
      return;
    }
    // An open conversation (-9) is reopened with its footer only when the list includes its
    // partner and that partner is a known contact.
    if (menu.alignment == -9) {
      String currentChatId = ChatController.account.currentChatId;
      for (int k = 0; k < users.length; k++) {
        String wvId2 = ProtocolRequests.getLowerCaseValue(users[k]);
        String contactWvId2 = wvId2;
        int sessWvIdPosition = contactWvId2.indexOf("wv:");
        if (sessWvIdPosition != -1) {
          contactWvId2 = contactWvId2.substring(sessWvIdPosition + "wv:".length());
        }
        if (currentChatId.equals(contactWvId2)) {
          ListEntry owner = (ListEntry)ChatController.account.contacts.get(currentChatId);
          if (owner != null) {
            Navigator.navigate(new Attribute((byte) -9, 
                new Object[] { owner, menu.footer }));
            return;
          }
        }
      }
    } else if (menu.alignment == -10) {
      for (int k = 0; k < users.length; k++) {
        String wvId2 = ProtocolRequests.getLowerCaseValue(users[k]);
        String contactWvId2 = wvId2;
        int sessWvIdPosition = contactWvId2.indexOf("wv:");
        if (sessWvIdPosition != -1) {
          contactWvId2 = contactWvId2.substring(sessWvIdPosition + "wv:".length());
        }
        if (ChatController.account.conversations.containsKey(contactWvId2)) {
          Navigator.navigate(new Attribute((byte) -10));
          return;
        }
      }
    }
  }
  
  /**
   * Shows a failure alert with a back command: 533 has its own message 149, and any other code is
   * formatted into message 101, so 404 shows message 101 filled with 404.
   */
  private static void showError (int code) {
    String message;
    switch (code) {
      case 533:
        message = Strings.getString("149");
        break;
      default:
        message = Strings.format("101", 
            new String[] { String.valueOf(code) });
        break;
    }
    Navigator.navigate(new Attribute((byte) -101, 
        new Object[] { Strings.falseValue, Strings.getString("error.title"), 
        message, ChatController.backCommand }));
  }
  
  /**
   * Maps a login result to an alert; 200 shows nothing. 403 and 409 ask for login details. 503
   * with error details opens an info screen with either a command of code 24 carrying child 55 and
   * back, or, without it, message 159 and command 103. 902 shows 152 with command 103, and other
   * codes show 101 with the code and back.
   */
  private static void showConnectionError (Node loginResponseBody) {
    int resultCode = ProtocolRequests.getResultCode(loginResponseBody);
    if (resultCode == 200) {
      return;
    }
    Attribute alert;
    switch (resultCode) {
      case 403:
      case 409:
        alert = new Attribute((byte) -101, 
            new Object[] { Strings.falseValue, 
              Strings.getString("error.title"), 
              Strings.getString("missing_login_details.error"), 
              ChatController.backCommand }
        );
        break;
      case 503:
        // For 503, child 42 must be present; only its child 2311 may be missing.
        Node errorInfo = loginResponseBody.findChild(42).findChild(2311);
        if (errorInfo != null) {
          String errorUrl = errorInfo.getString(55);
          Attribute infoMessage = new Attribute((byte) -101, 
              new Object[] { Strings.trueValue, null });
          if (errorUrl == null) {
            infoMessage.add(Strings.getString("159"));
            infoMessage.add(new Attribute((byte) 103));
          } else {
            infoMessage.add(Strings.getString("67"));
            infoMessage.add(new Attribute((byte) 24, errorUrl));
            infoMessage.add(ChatController.backCommand);
          }
          Navigator.navigate(infoMessage);
          return;
        }
        // without error details, falls through to the generic error
      default:
        alert = new Attribute((byte) -101, 
            new Object[] { Strings.falseValue, Strings.getString("error.title") });
        if (resultCode == 902) {
          alert.add(Strings.getString("152"));
          alert.add(new Attribute((byte) 103));
        } else {
          alert.add(Strings.format("101", 
              new String[] {String.valueOf(resultCode)}));
          alert.add(ChatController.backCommand);
        }
        break;
    }
    Navigator.navigate(alert);
  }
  
  /**
   * Stops all session traffic first, then leaves: command 103 when the header carries error
   * details or exitAfterLogout is set, else screen -3 unless it is already current.
   */
  private static void showDisconnected (Node requestHeader) {
    ProtocolRequests.resetState();
    SmsListener.stopListening();
    HttpSender.stopSending();
    
    // The header must contain children 45 and 50; only 2311 may be absent.
    Node errorInfo = requestHeader.findChild(45).findChild(50).findChild(2311);
    if (errorInfo != null || ChatController.account.exitAfterLogout) {
      Navigator.navigate(new Attribute((byte) 103));
    } else if (Navigator.currentMenu().alignment != -3) {
      Navigator.navigate(new Attribute((byte) -3));
    }
  }
  
  /**
   * Reports a failed group update; 200 shows nothing. Unlike showError, this alert passes
   * Strings.trueValue as its first value.
   */
  private static void showRequestError (Node requestHeader, Node requestBody) {
    int resultCode = ProtocolRequests.getResultCode(requestBody);
    if (resultCode == 200) {
      return;
    }
    String message = null;
    // 500 maps to message 96 only when the original request added a user. 531 always maps to 96.
    // Other codes, and a 500 for any other request, go to showError.
    switch (ProtocolRequests.getResultCode(requestBody)) {
      case 500:
        // The original request's 1046 child must exist; its child 7 marks an add request.
        Node addUserRequest = ProtocolRequests.getNestedChild(requestHeader, 1046).findChild(7);
        if (addUserRequest == null) {
          showError(resultCode);
          return;
        }
        message = Strings.getString("96");
        break;
      case 531:
        message = Strings.getString("96");
        break;
      default:
        showError(resultCode);
        return;
    }
    Navigator.navigate(new Attribute((byte) -101, 
        new Object[] { Strings.trueValue, Strings.getString("error.title"), 
        message, ChatController.backCommand }
    ));
  }
  
  /**
   * Handles a failed remove answer; 200 and 500 show nothing. 902 on an open conversation notes
   * message 156 in that conversation and shows message 153 with extra commands; any other code
   * goes to showError.
   */
  private static void handleRemoveError (Node removeResponseBody) {
    int resultCode = ProtocolRequests.getResultCode(removeResponseBody);
    if (resultCode == 200) {
      return;
    }
    if (resultCode == 902 && Navigator.currentMenu().alignment == -9) {
      Attribute errorMessage = new Attribute((byte) -101, 
          new Object[] { Strings.falseValue, Strings.getString("error.title"), 
            Strings.getString("153"), ChatController.backCommand, 
            new Attribute((byte) 23, Strings.trueValue), 
            Strings.getString("155"), Strings.getString("126") }
      );
      String currentChatId = ChatController.account.currentChatId;
      HistoryLog conversation = (HistoryLog)ChatController.account.conversations.get(currentChatId);
      String removeUserInfoConversationText = Strings.getString("156");
      // The empty prefix keeps the note from being shown as a sender's line; the conversation for
      // currentChatId must exist.
      conversation.addRecord("", removeUserInfoConversationText);
      Navigator.navigate(errorMessage);
      return;
    }
    if (resultCode != 500) {
      showError(resultCode);
    }
  }
}
