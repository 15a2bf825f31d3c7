/*
 * Stands in for the Google Drive v3 client and its Files requests (list, create, update, delete,
 * download). The Drive is a local folder, the app's "stand_in_drive" dir: each file or folder is
 * "id.json" (its metadata) plus, for a file, "id" (its content). "root" is the user's root
 * folder. Every request needs the credential to authorise it. List queries are evaluated here:
 * terms joined by "and", each one of name =/!= 'x', mimeType =/!= 'x', trashed = true/false,
 * 'id' in parents, appProperties has { key='k' and value='v' } or a parenthesised query.
 */
package app.drive;

import android.content.Context;

import app.auth.TokenRequest;
import app.io.FileContent;
import app.net.HttpTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public final class DriveClient {
    private static final Object LOCK = new Object();
    private static final int PAGE_SIZE = 100;

    /**
     * Test hook: the next request of this kind ("upload", "update", "delete" or "download"), or
     * the next listing whose query holds this text, fails with an I/O error, as on a dropped
     * connection; a download fails after half its bytes.
     */
    public static volatile String dropNext;

    private static void drop(String kind) throws IOException {
        if (kind.equals(dropNext)) {
            dropNext = null;
            throw new IOException("Connection reset");
        }
    }

    public static final class Builder {
        public final HttpTransport transport;
        public final DriveLog jsonFactory;
        public final TokenRequest credential;
        public String applicationName;

        public Builder(HttpTransport transport, DriveLog jsonFactory, TokenRequest credential) {
            this.transport = transport;
            this.jsonFactory = jsonFactory;
            this.credential = credential;
        }
    }

    /** One page of a listing. */
    public static final class ItemList {
        private final List<DriveItem> items;
        private final String nextPageToken;

        ItemList(List<DriveItem> items, String nextPageToken) {
            this.items = items;
            this.nextPageToken = nextPageToken;
        }

        public List<DriveItem> getItems() {
            return items;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }
    }

    public final Builder builder;
    public final File dir;

    public DriveClient(Builder builder) {
        this.builder = builder;
        this.dir = builder.credential.context.getDir("stand_in_drive", Context.MODE_PRIVATE);
    }

    private void authorize() throws IOException {
        builder.credential.getToken();
    }

    private DriveItem read(String id) throws IOException {
        File file = new File(dir, id + ".json");
        if (id == null || !file.exists()) {
            throw new IOException("404 File not found: " + id);
        }
        try {
            return builder.jsonFactory.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void write(DriveItem item) throws IOException {
        Files.write(new File(dir, item.id + ".json").toPath(), builder.jsonFactory.toJson(item).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every item, oldest first (ids are increasing numbers). */
    private List<DriveItem> all() throws IOException {
        String[] names = dir.list();
        ArrayList<DriveItem> items = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".json")) {
                    items.add(read(name.substring(0, name.length() - 5)));
                }
            }
        }
        return items;
    }

    private String newId() throws IOException {
        File counter = new File(dir, "next_id");
        long next = counter.exists() ? Long.parseLong(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8)) : 1;
        Files.write(counter.toPath(), Long.toString(next + 1).getBytes(StandardCharsets.UTF_8));
        return String.format("%012d", next);
    }

    private void checkFolder(String id) throws IOException {
        if (!"root".equals(id) && !DriveItem.FOLDER_MIME_TYPE.equals(read(id).mimeType)) {
            throw new IOException("400 Parent is not a folder: " + id);
        }
    }

    private void deleteTree(String id) throws IOException {
        for (DriveItem child : all()) {
            if (child.parents != null && child.parents.contains(id)) {
                deleteTree(child.id);
            }
        }
        new File(dir, id + ".json").delete();
        new File(dir, id).delete();
    }

    public final class Requests {
        public final class ListRequest {
            private String query;
            private String pageToken;
            private boolean withAppProperties;

            /** Asks for the fields the store reads: id, name, mimeType and appProperties. */
            public ListRequest applyDefaults() {
                withAppProperties = true;
                return this;
            }

            /** Lists the "drive" space, the only one the stand-in has. */
            public ListRequest restrictToDrive() {
                return this;
            }

            /** Lets trashed items be listed; the stand-in has no trash, so the query decides. */
            public ListRequest includeTrashed() {
                return this;
            }

            public ListRequest setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public ListRequest setQuery(String query) {
                this.query = query;
                return this;
            }

            public ItemList execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    if (query != null && dropNext != null && query.contains(dropNext)) {
                        drop(dropNext);
                    }
                    Predicate<DriveItem> filter = query != null ? new QueryParser(query).parse() : item -> true;
                    ArrayList<DriveItem> found = new ArrayList<>();
                    for (DriveItem item : all()) {
                        if (filter.test(item)) {
                            if (!withAppProperties) {
                                item.appProperties = null;
                            }
                            item.parents = null;
                            found.add(item);
                        }
                    }
                    int start = pageToken != null ? Integer.parseInt(pageToken) : 0;
                    int end = Math.min(found.size(), start + PAGE_SIZE);
                    return new ItemList(new ArrayList<>(found.subList(start, end)), end < found.size() ? Integer.toString(end) : null);
                }
            }
        }

        public final class CreateRequest {
            private final DriveItem meta;
            private final FileContent content;

            public CreateRequest(DriveItem meta) {
                this(meta, null);
            }

            public CreateRequest(DriveItem meta, FileContent content) {
                this.meta = meta;
                this.content = content;
            }

            public DriveItem execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    DriveItem item = builder.jsonFactory.fromJson(builder.jsonFactory.toJson(meta));
                    if (item.parents == null) {
                        item.parents = new ArrayList<>(Arrays.asList("root"));
                    }
                    for (String parent : item.parents) {
                        checkFolder(parent);
                    }
                    if (content != null) {
                        drop("upload");
                    }
                    item.id = newId();
                    if (content != null) {
                        builder.transport.send(content.getInputStream(), new File(dir, item.id));
                    }
                    write(item);
                    return item;
                }
            }
        }

        public final class UpdateRequest {
            private final String id;
            private final DriveItem meta;
            private String addParents;
            private String removeParents;

            public UpdateRequest(String id, DriveItem meta) {
                this.id = id;
                this.meta = meta;
            }

            public UpdateRequest addParents(String parent) {
                addParents = parent;
                return this;
            }

            public UpdateRequest removeParents(String parent) {
                removeParents = parent;
                return this;
            }

            public DriveItem execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    drop("update");
                    DriveItem item = read(id);
                    if (meta.name != null) {
                        item.name = meta.name;
                    }
                    if (meta.appProperties != null) {
                        if (item.appProperties == null) {
                            item.appProperties = meta.appProperties;
                        } else {
                            item.appProperties.putAll(meta.appProperties);
                        }
                    }
                    if (removeParents != null) {
                        item.parents.remove(removeParents);
                    }
                    if (addParents != null) {
                        checkFolder(addParents);
                        item.parents.add(addParents);
                    }
                    write(item);
                    return item;
                }
            }
        }

        public final class DeleteRequest {
            private final String id;

            public DeleteRequest(String id) {
                this.id = id;
            }

            /** Deletes for good; a folder takes its children with it. */
            public void execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    drop("delete");
                    read(id);
                    deleteTree(id);
                }
            }
        }

        public final class DownloadRequest {
            private final String id;

            public DownloadRequest(String id) {
                this.id = id;
            }

            public void download(OutputStream out) throws IOException {
                synchronized (LOCK) {
                    authorize();
                    if (DriveItem.FOLDER_MIME_TYPE.equals(read(id).mimeType)) {
                        throw new IOException("403 Only files with binary content can be downloaded: " + id);
                    }
                    if ("download".equals(dropNext)) {
                        byte[] content = Files.readAllBytes(new File(dir, id).toPath());
                        out.write(content, 0, content.length / 2);
                        drop("download");
                    }
                    builder.transport.receive(new File(dir, id), out);
                }
            }
        }
    }

    /** Reads a query into a test on an item; an unknown term is a 400 answer. */
    private static final class QueryParser {
        private final String text;
        private int pos;

        QueryParser(String text) {
            this.text = text;
        }

        Predicate<DriveItem> parse() throws IOException {
            Predicate<DriveItem> result = query();
            skip();
            if (pos != text.length()) {
                throw error();
            }
            return result;
        }

        private Predicate<DriveItem> query() throws IOException {
            Predicate<DriveItem> result = term();
            while (word("and")) {
                result = result.and(term());
            }
            return result;
        }

        private Predicate<DriveItem> term() throws IOException {
            if (symbol("(")) {
                Predicate<DriveItem> inner = query();
                expect(")");
                return inner;
            }
            skip();
            if (pos < text.length() && text.charAt(pos) == '\'') {
                final String id = literal();
                if (!word("in") || !word("parents")) {
                    throw error();
                }
                return item -> item.parents != null && item.parents.contains(id);
            }
            if (word("name")) {
                return compare(item -> item.name);
            }
            if (word("mimeType")) {
                return compare(item -> item.mimeType);
            }
            if (word("trashed")) {
                expect("=");
                if (word("false")) {
                    return item -> true;
                }
                if (word("true")) {
                    return item -> false;
                }
                throw error();
            }
            if (word("appProperties") && word("has")) {
                expect("{");
                if (!word("key")) {
                    throw error();
                }
                expect("=");
                final String key = literal();
                if (!word("and") || !word("value")) {
                    throw error();
                }
                expect("=");
                final String value = literal();
                expect("}");
                return item -> item.appProperties != null && value.equals(item.appProperties.get(key));
            }
            throw error();
        }

        private Predicate<DriveItem> compare(final java.util.function.Function<DriveItem, String> field) throws IOException {
            final boolean equal = !symbol("!=");
            if (equal) {
                expect("=");
            }
            final String value = literal();
            return item -> value.equals(field.apply(item)) == equal;
        }

        private String literal() throws IOException {
            skip();
            if (pos >= text.length() || text.charAt(pos) != '\'') {
                throw error();
            }
            pos++;
            StringBuilder value = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '\'') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                value.append(c);
            }
            if (pos++ >= text.length()) {
                throw error();
            }
            return value.toString();
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean symbol(String s) {
            skip();
            if (text.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        private boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (text.startsWith(w, pos) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(String s) throws IOException {
            if (!symbol(s)) {
                throw error();
            }
        }

        private IOException error() {
            return new IOException("400 Invalid query at " + pos + ": " + text);
        }
    }
}
