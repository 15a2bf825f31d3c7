/*
 * Stands in for the Drive v3 File resource: the metadata of a file or folder. Unset fields are
 * null, as in the resource, and are left out of its JSON form.
 */
package app.drive;

import java.util.List;
import java.util.Map;

public final class DriveItem {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    String id;
    String name;
    String mimeType;
    List<String> parents;
    Map<String, String> appProperties;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DriveItem setName(String name) {
        this.name = name;
        return this;
    }

    public DriveItem setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public Map<String, String> getAppProperties() {
        return appProperties;
    }

    public DriveItem setAppProperties(Map<String, String> appProperties) {
        this.appProperties = appProperties;
        return this;
    }

    /** Makes the item a folder. */
    public DriveItem markFolder() {
        mimeType = FOLDER_MIME_TYPE;
        return this;
    }

    /** The item in its JSON form; throws if it cannot be written. */
    public String validate() {
        return DriveLog.Holder.INSTANCE.toJson(this).toString();
    }
}
