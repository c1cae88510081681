package com.veldaren.rocketl.customcontent.email;

import java.io.File;

/**
 * A file attached in the composer: the local copy to send, its extension and its original name.
 */
public class Attachment {

    private File file;
    private String extension;
    private String ogName;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The original file name, or the copy's name when the original is unknown. */
    public String getOgName() {
        return ogName != null ? ogName : file.getName();
    }

    public void setOgName(String ogName) {
        this.ogName = ogName;
    }
}
