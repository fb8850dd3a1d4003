// Stand-in for the storage SDK's file: saving uploads the local file's bytes into the in-memory store.
package cn.leancloud;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Holds name, guessed MIME type and folder; saving copies the file's bytes into the object.
 */
public class LCFile extends LCObject {
    private File localFile;

    private LCFile() {
        super("_File");
    }

    public LCFile(String name, File file) {
        this();
        localFile = file;
        put("name", name);
        put("mime_type", URLConnection.guessContentTypeFromName(name));
    }

    public void H(String folder) {
        put("folder", folder);
    }

    public String n() {
        return getString("mime_type");
    }

    public String getUrl() {
        return getObjectId() == null ? null
                : "memory://files/" + getString("folder") + "/" + getObjectId() + "/" + getString("name");
    }

    @Override
    void save() throws Exception {
        put("data", Files.readAllBytes(localFile.toPath()));
        super.save();
    }
}
