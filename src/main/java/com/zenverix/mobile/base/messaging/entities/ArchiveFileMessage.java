/*
 * Carries the path of an archive file and reports that file's current length as its extra data
 * size.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.io.File;

public class ArchiveFileMessage extends Message {

    private String _archiveFileName;

    public ArchiveFileMessage() {
        super(MessageType.ArchiveFile);
    }

    public String getArchiveFileName() {
        return _archiveFileName;
    }

    public void setArchiveFileName(String archiveFileName) {
        _archiveFileName = archiveFileName;
    }

    @Override
    public long getExtraDataSize() {
        // Read from disk on every call; java.io.File.length gives 0 for a missing file.
        return new File(_archiveFileName).length();
    }
}
