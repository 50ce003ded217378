/*
 * Carries one correspondence to create, given in the constructor or the setter.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Correspondence;

public class CreateCorrespondenceMessage extends Message {

    private Correspondence _correspondence;

    public CreateCorrespondenceMessage() {
        super(MessageType.CreateCorrespondence);
    }

    public CreateCorrespondenceMessage(Correspondence correspondence) {
        this();
        // Stored as given; this message keeps the caller's instance.
        _correspondence = correspondence;
    }

    public Correspondence getCorrespondence() {
        return _correspondence;
    }

    public void setCorrespondence(Correspondence correspondence) {
        _correspondence = correspondence;
    }
}
