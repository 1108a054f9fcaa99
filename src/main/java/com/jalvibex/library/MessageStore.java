/*
 * Keeps the feedback conversation in memory and persists it. Received messages are stored as a
 * JSON array in the file at filePath, while the user id, initial messages and read message ids
 * live in the ResourceStore. setFilePath must be called before load or any save. Adding received
 * messages merges them by id, trims to 500, sorts, flags version changes and rewrites the whole
 * file. replaceInitialMessage swaps an initial message for a received one.
 */
package com.jalvibex.library;

import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

class MessageStore {
    private static final String TAG = "x0";

    /**
     * Replaced by a trimmed copy in updateReceivedMessages, so a list obtained earlier from
     * getReceivedMessages can stop reflecting the store.
     */
    private ArrayList<ReceivedMessage> receivedMessages = new ArrayList<>();
    private volatile String filePath;
    private String userId;

    private final ArrayList<InitialMessage> initialMessages = new ArrayList<>();
    /**
     * Ids waiting to be marked read; addReadMessageIds changes only memory, and the list reaches
     * the ResourceStore in markAsRead.
     */
    private final ArrayList<String> readMessageIds = new ArrayList<>();

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the live list, not a copy; markAsRead copes with being handed this same list.
     */
    public ArrayList<String> getReadMessageIds() {
        return readMessageIds;
    }

    public ArrayList<ReceivedMessage> getReceivedMessages() {
        return receivedMessages;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * True when there is any initial message, or when the received messages are more than a lone
     * synthetic one: a single synthetic message gives false, while two messages of any kind give
     * true.
     */
    public boolean hasMessages() {
        return (receivedMessages.size() > 0 && !(receivedMessages.size() == 1 && receivedMessages.get(0).isSynthetic) || initialMessages.size() > 0);
    }

    /**
     * Replaces all in-memory state. A missing or unreadable file, or an unset file path, is logged
     * and leaves the received list empty, while the ResourceStore values still load.
     */
    public void load() {
        receivedMessages.clear();
        try {
            File existingFile = new File(filePath);
            if (existingFile.exists()) {
                String jsonString = FileUtils.readFileToString(existingFile, Charset.defaultCharset());
                ArrayList<ReceivedMessage> receivedMessages = JsonUtils.parseList(jsonString, ReceivedMessage.FROM_JSON_CREATOR);
                if (receivedMessages != null) {
                    this.receivedMessages.addAll(receivedMessages);
                }
            }
        } catch (Exception e) {
            DebugLogger.error(TAG, "Initialization of mReceivedMessages failed.", e);
        }

        // Load user id and initial messages list.
        ResourceStore store = AgentCore.getInstance().getResourceStore();

        userId = store.getUserId();

        initialMessages.clear();
        ArrayList<InitialMessage> messages = store.getInitialMessages();
        if (messages != null) {
            initialMessages.addAll(messages);
        }

        readMessageIds.clear();
        ArrayList<String> ids = store.getReadMessageIds();
        if (ids != null) {
            readMessageIds.addAll(ids);
        }
    }

    public ArrayList<InitialMessage> getInitialMessages() {
        return initialMessages;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        AgentCore.getInstance().getResourceStore().setUserId(userId);
    }

    public void addReceivedMessage(ReceivedMessage receivedMessage) {
        addIfNew(receivedMessage);
        updateReceivedMessages();
    }

    public void addReadMessageIds(List<? extends Message> messages) {
        for (Message message : messages) {
            if (!this.readMessageIds.contains(message.getId())) {
                this.readMessageIds.add(message.getId());
            }
        }
    }

    public void addReceivedMessages(List<ReceivedMessage> receivedMessages) {
        for (ReceivedMessage message : receivedMessages) {
            addIfNew(message);
        }
        updateReceivedMessages();
    }

    /**
     * Appends only messages whose id is new; ordering happens later in updateReceivedMessages.
     */
    private void addIfNew(ReceivedMessage message) {
        // Matching uses MESSAGE_ID_EQUATOR, so a message whose id is already present is ignored
        // rather than updated.
        int index = CollectionUtils.indexOf(receivedMessages, message, FeedbackMessages.MESSAGE_ID_EQUATOR);
        if (index < 0) {
            receivedMessages.add(message);
        }
    }

    public void addInitialMessage(InitialMessage initialMessage) {
        // A missing local id is filled with a random UUID; an existing one is kept.
        if (initialMessage.local_id == null) initialMessage.local_id = UUID.randomUUID().toString();
        initialMessages.add(initialMessage);
        saveInitialMessages();
    }

    /**
     * Sets Read on matching received messages, saves the file, then drops the ids from the pending
     * list and persists that list.
     */
    public void markAsRead(ArrayList<String> messageIds) {
        for (ReceivedMessage message : receivedMessages) {
            if (messageIds.contains(message.getId())) {
                message.status = ReceivedMessage.Status.Read;
            }
        }

        saveReceivedMessages();

        // Removing from readMessageIds while iterating that same list would throw
        // ConcurrentModificationException, so when the caller passes it in, it is cleared instead.
        if (messageIds == readMessageIds) {
            readMessageIds.clear();
        } else {
            for (String id : messageIds) {
                readMessageIds.remove(id);
            }
        }
        persistReadIds();
    }

    public void replaceInitialMessage(InitialMessage currentInitialMessage, ReceivedMessage realMessage) {
        // If no initial message matches by id, the received message is still added and both lists
        // are saved.
        int index = CollectionUtils.indexOf(initialMessages, currentInitialMessage, FeedbackMessages.MESSAGE_ID_EQUATOR);
        if (index >= 0) {
            initialMessages.remove(index);
        }
        addIfNew(realMessage);
        updateReceivedMessages();
        saveInitialMessages();
    }

    private void updateReceivedMessages() {
        // Trimming comes before sorting, so it keeps the last 500 by list position. Sorting must
        // precede markVersionChanges, which looks back at earlier entries.
        this.receivedMessages = takeLast(receivedMessages, 500);
        Collections.sort(receivedMessages, FeedbackMessages.RECEIVED_ORDER);
        markVersionChanges(receivedMessages);
        saveReceivedMessages();
    }

    private void persistReadIds() {
        AgentCore.getInstance().getResourceStore().setReadMessageIds(readMessageIds);
    }

    private void saveReceivedMessages() {
        // Overwrites the file with the full list in the default charset, matching what load reads.
        JSONArray receivedMessagesJson = JsonUtils.toJsonArray(receivedMessages);
        if (receivedMessagesJson != null) {
            String jsonString = receivedMessagesJson.toString();
            try {
                FileUtils.write(new File(filePath), jsonString, Charset.defaultCharset(), false);
            } catch (IOException ex) {
                DebugLogger.error(TAG, "Failed to save mReceivedMessages to file", ex);
            }
        }
    }

    private void saveInitialMessages() {
        Collections.sort(initialMessages, FeedbackMessages.CREATED_ORDER);
        ResourceStore store = AgentCore.getInstance().getResourceStore();
        store.setInitialMessages(initialMessages);
    }

    /**
     * Returns the same instance when it holds count or fewer items; otherwise it returns a new
     * list of the last count items, e.g. 502 items with count 500 copies indices 2 to 501.
     */
    public static <T> ArrayList<T> takeLast(ArrayList<T> original, int count) {
        if (original.size() > count) {
            ArrayList<T> result = new ArrayList<>(count);
            for (int i = original.size() - count; i < original.size(); i++) {
                result.add(original.get(i));
            }
            return result;
        }
        return original;
    }

    /**
     * Only user messages whose flag is still null are examined, so each is decided once and later
     * calls skip it. Each walks back to the nearest earlier user message with an app version and
     * records that version if hasVersionChanged reports a change. Index 0 has nothing before it,
     * and with no such predecessor the flag stays false.
     */
    public static void markVersionChanges(ArrayList<ReceivedMessage> receivedMessages) {
        // Find all user messages where version has been changed and set isVersionChanged flag for that messages
        for (int i = 1; i < receivedMessages.size(); i++) {
            ReceivedMessage currentMessage = receivedMessages.get(i);

            if (currentMessage.type == MessageType.User && currentMessage.isVersionChanged == null) {
                currentMessage.isVersionChanged = false;
                for (int j = i - 1; j >= 0; j--) {
                    ReceivedMessage prevMessage = receivedMessages.get(j);

                    if (prevMessage.type == MessageType.User && FeedbackMessages.hasAppVersion(prevMessage)) {
                        if (FeedbackMessages.hasVersionChanged(prevMessage, currentMessage)) {
                            currentMessage.isVersionChanged = true;
                            currentMessage.versionChangedFrom = prevMessage.environment.app.version;
                        }
                        break;
                    }
                }
            }
        }
    }

}
