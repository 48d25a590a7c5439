/*
 * Holds one message between players. The id, sender, receiver, body and send time are fixed at
 * construction, while the read flag, subject and attachment fields can change later. The
 * constructor rejects a null sender, receiver or content, but subject and attachmentData start out
 * null.
 */
package com.torvovio.models;

import java.util.UUID;

/**
 * Represents a mail message between players
 */
public class Mail {
    
    private final int id;
    private final UUID senderUUID;
    private final UUID receiverUUID;
    private final String content;
    private final long sentTime;
    private boolean read;
    private String subject;
    private boolean hasAttachment;
    /**
     * Set separately from hasAttachment, and nothing here keeps the flag and the data in step, so
     * code that changes one should update the other.
     */
    private String attachmentData;
    
    public Mail(int id, UUID senderUUID, UUID receiverUUID, String content, long sentTime, boolean read) {
        if (senderUUID == null || receiverUUID == null || content == null) {
            throw new IllegalArgumentException("Mail parameters cannot be null");
        }
        this.id = id;
        this.senderUUID = senderUUID;
        this.receiverUUID = receiverUUID;
        this.content = content;
        this.sentTime = sentTime;
        // The starting read state comes from the caller instead of defaulting to false, and
        // setRead can change it later.
        this.read = read;
    }
    
    public int getId() {
        return id;
    }
    
    public UUID getSenderUUID() {
        return senderUUID;
    }
    
    public UUID getReceiverUUID() {
        return receiverUUID;
    }
    
    public String getContent() {
        return content;
    }
    
    public long getSentTime() {
        return sentTime;
    }
    
    public boolean isRead() {
        return read;
    }
    
    public void setRead(boolean read) {
        this.read = read;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public boolean hasAttachment() {
        return hasAttachment;
    }
    
    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }
    
    public String getAttachmentData() {
        return attachmentData;
    }
    
    public void setAttachmentData(String attachmentData) {
        this.attachmentData = attachmentData;
    }
}
