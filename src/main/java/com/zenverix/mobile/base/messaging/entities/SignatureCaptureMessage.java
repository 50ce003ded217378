/*
 * Carries captured signatures and the references that tie them to stops, as a SignatureCapture
 * message. Each SignatureReferenceContainer holds a stop ID, an order ID, a consignee and a
 * signature key, or marks the signature as skipped. The signatures map is keyed by that same
 * signature key. The overridden getExtraDataSize adds the on-disk size of each delivery image to
 * the size from the base message, so the map must be set before that size is asked for.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Signature;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Data object used to pass signatures that need to be uploaded to the server.
 */
public class SignatureCaptureMessage extends Message
{
    /**
     * Stays null until setSignatureReferences is called; the constructor sets no list.
     */
    private List<SignatureReferenceContainer> _signatureReferences;

    /**
     * The signatures keyed by the signature key
     */
    private Map<Long, Signature> _signatures;

    public SignatureCaptureMessage()
    {
        super(MessageType.SignatureCapture);
    }

    public List<SignatureReferenceContainer> getSignatureReferences()
    {
        return _signatureReferences;
    }

    public void setSignatureReferences(List<SignatureReferenceContainer> signatureReferences)
    {
        _signatureReferences = signatureReferences;
    }

    public Map<Long, Signature> getSignatures()
    {
        return _signatures;
    }

    public void setSignatures(Map<Long, Signature> signatures)
    {
        _signatures = signatures;
    }

    /**
     * Walks every entry of the signatures map and adds File.length of each delivery image path.
     * Throws NullPointerException if setSignatures was never called. File.length returns 0 for a
     * path that does not exist, so a missing image adds nothing. For example, a base size of 200
     * plus images of 1000 and 2500 bytes gives 3700.
     */
    @Override
    public long getExtraDataSize()
    {
        long extraDataSize = super.getExtraDataSize();
        for(Map.Entry<Long, Signature> signatureEntry : _signatures.entrySet())
        {
            Signature signature = signatureEntry.getValue();
            // If there is a signature image, its file size is added to the message size
            if(signature.hasDeliveryImage())
            {
                extraDataSize += new File(signature.getDeliveryImagePath()).length();
            }
        }

        return extraDataSize;
    }

    /**
     * Container for captured signature references
     */
    public static class SignatureReferenceContainer
    {
        /**
         * Internal ID of the stop this reference belongs to.
         */
        private long _internalStopId;

        /**
         * Boxed Long, so it can be null; when set, it is the key into the message's signatures
         * map.
         */
        private Long _signatureKey;

        private boolean _skipSignature;

        private String _consignee;

        private String _orderId;

        public long getInternalStopId()
        {
            return _internalStopId;
        }

        public void setInternalStopId(long internalStopId)
        {
            _internalStopId = internalStopId;
        }

        public Long getSignatureKey()
        {
            return _signatureKey;
        }

        public void setSignatureKey(Long signatureKey)
        {
            _signatureKey = signatureKey;
        }

        public boolean isSkipSignature()
        {
            return _skipSignature;
        }

        public void setSkipSignature(boolean skipSignature)
        {
            _skipSignature = skipSignature;
        }

        public String getConsignee()
        {
            return _consignee;
        }

        public void setConsignee(String consignee)
        {
            _consignee = consignee;
        }

        public String getOrderId()
        {
            return _orderId;
        }

        public void setOrderId(String orderId)
        {
            _orderId = orderId;
        }
    }
}
