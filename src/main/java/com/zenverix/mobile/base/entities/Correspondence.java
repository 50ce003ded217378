/*
 * Models one message of a communication thread along with its attachments, read, new and trash
 * flags, priority, guid, server key and local primary key. A null sender name marks the message as
 * sent from this device, and isOutgoing reads exactly that. The full constructor fills every field
 * and starts an empty attachment list. The no-argument constructor leaves sender, text, time,
 * server key, guid and attachments null, so callers must set them. Value equality covers every
 * field except the trash flag.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A single message of a communication thread
 */
public class Correspondence implements IPrimaryKeyed {

	public enum Priority {
		Normal, High
	}

	private String _senderName;
	private String _text;
    private Date _sentTime;
    private boolean _isRead;
    /**
     * Boxed so it can be null when a message is built with the no-argument constructor; equals
     * treats two null keys as equal.
     */
    private Long _serverKey;
    private List<FileAttachment> _attachments;
    private UUID _guid;
    private boolean _isNew;
    /**
     * Created per instance, so a message never starts out with a null local key.
     */
    private PrimaryKey _key = new PrimaryKey();
    private Priority _priority = Priority.Normal;
	private boolean _isTrash;

    public Correspondence() {}
    
	/**
     * Creates a message with an empty attachment list and a new random guid
     */
    public Correspondence(String senderName, String text, Date sentTime, boolean isRead, long serverKey, Priority priority) {
        this();
        _senderName = senderName;
        _text = text;
        _sentTime = sentTime;
        _isRead = isRead;
        // The primitive long argument is boxed here, so this constructor always leaves a non-null
        // server key.
        _serverKey = serverKey;
        _attachments = new ArrayList<>();
        // A fresh random guid per message, so two messages built from identical arguments still
        // differ under equals.
        _guid = UUID.randomUUID();
        _priority = priority;
    }
	
	/**
	 * If null then the correspondence is from me
	 * @return Operator name of sender
	 */
	public String getSenderName() {
		return _senderName;
	}
	
	public void setSenderName(String senderName) {
		this._senderName = senderName;
	}
	
	/**
	 * @return Text of the communication
	 */
	public String getText() {
		return _text;
	}
    
    public void setText(String text) {
        this._text = text;
    }
    
    public Date getSentTime() {
		return _sentTime;
	}
	
	public void setSentTime(Date sentTime) {
		this._sentTime = sentTime;
	}
	
    public boolean isRead() {
		return _isRead;
	}
	
	/**
	 * Setter overload of isRead; it takes the new flag rather than returning it.
	 */
	public void isRead(boolean isRead) {
		this._isRead = isRead;
	}

    @Override
    public PrimaryKey getKey() {
        return _key;
    }

    public void setKey(PrimaryKey key) {
        this._key = key;
    }
    
    public Long getServerKey() {
    	return _serverKey;
    }

    public void setServerKey(Long serverKey) {
        this._serverKey = serverKey;
    }
    
    public UUID getGuid() {
    	return _guid;
    }

    public void setGuid(UUID guid) {
        this._guid = guid;
    }
    
    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean isNew) {
        this._isNew = isNew;
    }
    
    public List<FileAttachment> getAttachments() {
    	return _attachments;
    }

    public void setAttachments(List<FileAttachment> attachments) {
        this._attachments = attachments;
    }
    
    /**
     * Sent by device when there is no sender name
     */
    public boolean isOutgoing() {
    	return getSenderName() == null;
    }

	public Priority getPriority() {
		return _priority;
	}

	public void setPriority(Priority priority) {
		this._priority = priority;
	}

	public boolean isTrash() {
		return _isTrash;
	}

	public void setIsTrash(boolean isTrash) {
		this._isTrash = isTrash;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Correspondence)) {
			return false;
		}

		final Correspondence c = (Correspondence) o;
		// Enum constants are singletons, so reference comparison is enough for the priority.
		if (this._priority != c.getPriority()) {
			return false;
		}
		if (this._guid == null ? c.getGuid() != null : !this._guid.equals(c.getGuid())) {
			return false;
		}
		if (this._serverKey == null ? c.getServerKey() != null : !this._serverKey.equals(c.getServerKey())) {
			return false;
		}
		if (this._senderName == null ? c.getSenderName() != null : !this._senderName.equals(c.getSenderName())) {
			return false;
		}
		if (this._isNew != c.isNew() || this._isRead != c.isRead()) {
			return false;
		}
		if (this._sentTime == null ? c.getSentTime() != null : !this._sentTime.equals(c.getSentTime())) {
			return false;
		}
		if (this._text == null ? c.getText() != null : !this._text.equals(c.getText())) {
			return false;
		}
		if (this._key == null ? c.getKey() != null : !this._key.equals(c.getKey())) {
			return false;
		}

		// Both attachment lists must be null together; a null list never equals an empty one.
		if (this._attachments == null) {
			return c.getAttachments() == null;
		}

		if (c.getAttachments() == null || (this._attachments.size() != c.getAttachments().size())) {
			return false;
		}

		// Lists are compared position by position, so the same attachments in another order make
		// the messages unequal.
		for (int i = 0; i < this._attachments.size(); i++) {
			final FileAttachment attachment = this._attachments.get(i);
			if (!attachment.equals(c.getAttachments().get(i))) {
				return false;
			}
		}

		return true;
	}

    @Override
    public String toString() {
        // Attachments, local key and trash flag are left out of the text.
        return String.format("sender: %s; text: %s; sentTime: %s; isRead: %s; serverKey: %s; guid: %s; isNew: %s; priority %s", _senderName, _text, _sentTime, _isRead, _serverKey, _guid, _isNew, _priority);
    }
}
