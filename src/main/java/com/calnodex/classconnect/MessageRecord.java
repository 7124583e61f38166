/*
 * Carries one message's stored values as public fields, with a few setters and getters.
 * MessageAdapter reads its key, recipient, file name, flags, status and own flag to draw and
 * handle a row. Several getters return a field whose name differs from the getter's, so check
 * which field a getter reads rather than relying on its name. The full constructor takes its
 * arguments in its own order, not the order the fields are declared.
 */
package com.calnodex.classconnect;

public class MessageRecord {
    public String  messageId;
    public String  sender;
    public String  recipient;
    public String  category;
    public String  kind;
    public String  group;
    public String  key;
    public String bodyType;
    public int bodyKind;
    /**
     * Tested by MessageAdapter: a value above 0 makes a text-only row bold.
     */
    public int status;
    public String	preview;
    public long timestamp;
    public String  fileName;
    public String attachmentName;
    /**
     * Bit field read by MessageAdapter. 0x10 shows "Pending", 0x200 with a non-image file marks a
     * document, 0x800 marks a recalled message, and 0x1 makes a text-only row bold.
     */
    public int flags;
    public int size;
    /**
     * MessageAdapter gives a row the "self" background when this equals 1.
     */
    public int ownFlag;
    public String altKey;

    public MessageRecord() {}
    /**
     * Each argument is assigned to the field of the same name. Callers must follow this parameter
     * order: attachmentName comes before fileName, altKey is seventh, and key comes before
     * bodyKind.
     */
    public MessageRecord(String messageId, String sender, String attachmentName, String fileName,
                         String category, String kind, String altKey,
                         String bodyType, String group, String key, int bodyKind, int status,
                         String preview, String recipient, long timestamp, int size, int flags,
                         int ownFlag) {
        super();
        this.messageId = messageId;
        this.sender = sender;
        this.attachmentName = attachmentName;
        this.fileName	= fileName;
        this.category   = category;
        this.kind		= kind;
        this.altKey  = altKey;
        this.group		= group;
        this.bodyType	= bodyType;
        this.key  = key;
        this.bodyKind = bodyKind;
        this.status	= status;
        this.preview	= preview;
        this.recipient	= recipient;
        this.timestamp = timestamp;
        this.size	= size;
        this.flags	= flags;
        this.ownFlag = ownFlag;
    }
    public void setFlags(int f) {
        flags = f;
    }
    public void setAttachmentName(String name) {
        this.attachmentName = name;
    }
    public String getAttachmentName() {
        return this.attachmentName;
    }
    public void setOwnFlag(int f) {
        ownFlag  = f;
    }
    public void setFileName(String name) {
        fileName = name;
    }
    public String getFileName() {
        return fileName;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public int getFlags() {
        return flags;
    }
    public void setSender(String sender) {
        this.sender = sender;
    }
    /**
     * Returns the kind field, not a field named for groups.
     */
    public String getGroupId() {
        return kind;
    }
    /**
     * Returns the group field.
     */
    public String getRecipientUid() {
        return group;
    }
    public String getKey() {
        return key;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getSize() {
        return this.size;
    }
    public String getSender() {
        return sender;
    }
    public int getOwnFlag() {
        return ownFlag;
    }
    public String getMessageId() {
        return messageId;
    }
    /**
     * Returns the category field.
     */
    public String getFromUid() {
        return category;
    }
    /**
     * Returns the preview field.
     */
    public String getFromName() {
        return preview;
    }
    /**
     * Returns recipient, the same value MessageAdapter shows after "To: ".
     */
    public String getToName() {
        return recipient;
    }
    /**
     * Returns ownFlag, the same value as getOwnFlag.
     */
    public int getMsgType() {
        return ownFlag;
    }
}
