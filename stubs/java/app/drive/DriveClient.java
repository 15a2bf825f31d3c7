/*
 * Stands in for the Google Drive v3 service (com.google.api.services.drive.Drive) and its Files
 * requests (list, create, update, delete, download), and for the Drive server, which can't be
 * reached here. It takes the real HTTP transport, JSON factory, File resource and FileContent of
 * the Google API client. The Drive is a local folder, the app's "stand_in_drive" dir: each file or
 * folder is "id.json" (its File metadata, written and read with the JSON factory) plus, for a file,
 * "id" (its content, copied here, not carried by the transport). "root" is the user's root
 * folder. Every request needs the credential to authorise it. List queries are evaluated here:
 * terms joined by "and", each one of name =/!= 'x', mimeType =/!= 'x', trashed = true/false,
 * 'id' in parents, appProperties has { key='k' and value='v' } or a parenthesised query.
 */
package app.drive;

import android.content.Context;

import app.auth.TokenRequest;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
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
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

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
        public final JsonFactory jsonFactory;
        public final TokenRequest credential;
        public String applicationName;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, TokenRequest credential) {
            this.transport = transport;
            this.jsonFactory = jsonFactory;
            this.credential = credential;
        }
    }

    /** One page of a listing. */
    public static final class ItemList {
        private final List<File> items;
        private final String nextPageToken;

        ItemList(List<File> items, String nextPageToken) {
            this.items = items;
            this.nextPageToken = nextPageToken;
        }

        public List<File> getItems() {
            return items;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }
    }

    public final Builder builder;
    public final java.io.File dir;

    public DriveClient(Builder builder) {
        this.builder = builder;
        this.dir = builder.credential.context.getDir("stand_in_drive", Context.MODE_PRIVATE);
    }

    private void authorize() throws IOException {
        builder.credential.getToken();
    }

    private File read(String id) throws IOException {
        java.io.File file = new java.io.File(dir, id + ".json");
        if (id == null || !file.exists()) {
            throw new IOException("404 File not found: " + id);
        }
        return builder.jsonFactory.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), File.class);
    }

    private void write(File item) throws IOException {
        Files.write(new java.io.File(dir, item.getId() + ".json").toPath(), builder.jsonFactory.toString(item).getBytes(StandardCharsets.UTF_8));
    }

    /** Every item, oldest first (ids are increasing numbers). */
    private List<File> all() throws IOException {
        String[] names = dir.list();
        ArrayList<File> items = new ArrayList<>();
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
        java.io.File counter = new java.io.File(dir, "next_id");
        long next = counter.exists() ? Long.parseLong(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8)) : 1;
        Files.write(counter.toPath(), Long.toString(next + 1).getBytes(StandardCharsets.UTF_8));
        // Ids here are a zero-padded 12-digit counter kept in next_id, where Drive gives opaque
        // ids; the padding keeps the name sort in all() in creation order, so 000000000009 comes
        // before 000000000010.
        return String.format("%012d", next);
    }

    private void checkFolder(String id) throws IOException {
        if (!"root".equals(id) && !FOLDER_MIME_TYPE.equals(read(id).getMimeType())) {
            throw new IOException("400 Parent is not a folder: " + id);
        }
    }

    private void deleteTree(String id) throws IOException {
        for (File child : all()) {
            if (child.getParents() != null && child.getParents().contains(id)) {
                deleteTree(child.getId());
            }
        }
        new java.io.File(dir, id + ".json").delete();
        new java.io.File(dir, id).delete();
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
                    Predicate<File> filter = query != null ? new QueryParser(query).parse() : item -> true;
                    ArrayList<File> found = new ArrayList<>();
                    for (File item : all()) {
                        if (filter.test(item)) {
                            if (!withAppProperties) {
                                item.setAppProperties(null);
                            }
                            item.setParents(null);
                            found.add(item);
                        }
                    }
                    // The page token is a plain decimal offset into the filtered list, unlike
                    // Drive's opaque tokens, so 230 matches give tokens "100", "200", then null,
                    // and items added or removed between pages shift the next page.
                    int start = pageToken != null ? Integer.parseInt(pageToken) : 0;
                    int end = Math.min(found.size(), start + PAGE_SIZE);
                    return new ItemList(new ArrayList<>(found.subList(start, end)), end < found.size() ? Integer.toString(end) : null);
                }
            }
        }

        public final class CreateRequest {
            private final File meta;
            private final FileContent content;

            public CreateRequest(File meta) {
                this(meta, null);
            }

            public CreateRequest(File meta, FileContent content) {
                this.meta = meta;
                this.content = content;
            }

            public File execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    File item = builder.jsonFactory.fromString(builder.jsonFactory.toString(meta), File.class);
                    if (item.getParents() == null) {
                        item.setParents(new ArrayList<>(Arrays.asList("root")));
                    }
                    for (String parent : item.getParents()) {
                        checkFolder(parent);
                    }
                    if (content != null) {
                        drop("upload");
                    }
                    item.setId(newId());
                    if (content != null) {
                        try (OutputStream out = new FileOutputStream(new java.io.File(dir, item.getId()))) {
                            content.writeTo(out);
                        }
                    }
                    write(item);
                    return item;
                }
            }
        }

        public final class UpdateRequest {
            private final String id;
            private final File meta;
            private String addParents;
            private String removeParents;

            public UpdateRequest(String id, File meta) {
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

            public File execute() throws IOException {
                synchronized (LOCK) {
                    authorize();
                    drop("update");
                    File item = read(id);
                    if (meta.getName() != null) {
                        item.setName(meta.getName());
                    }
                    if (meta.getAppProperties() != null) {
                        if (item.getAppProperties() == null) {
                            item.setAppProperties(meta.getAppProperties());
                        } else {
                            // Drive clears an appProperties key sent with a null value on update;
                            // here putAll stores the null entry instead.
                            item.getAppProperties().putAll(meta.getAppProperties());
                        }
                    }
                    if (removeParents != null) {
                        item.getParents().remove(removeParents);
                    }
                    if (addParents != null) {
                        checkFolder(addParents);
                        item.getParents().add(addParents);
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
                    if (FOLDER_MIME_TYPE.equals(read(id).getMimeType())) {
                        throw new IOException("403 Only files with binary content can be downloaded: " + id);
                    }
                    if ("download".equals(dropNext)) {
                        byte[] content = Files.readAllBytes(new java.io.File(dir, id).toPath());
                        out.write(content, 0, content.length / 2);
                        drop("download");
                    }
                    Files.copy(new java.io.File(dir, id).toPath(), out);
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

        Predicate<File> parse() throws IOException {
            Predicate<File> result = query();
            skip();
            if (pos != text.length()) {
                throw error();
            }
            return result;
        }

        private Predicate<File> query() throws IOException {
            Predicate<File> result = term();
            while (word("and")) {
                result = result.and(term());
            }
            return result;
        }

        private Predicate<File> term() throws IOException {
            if (symbol("(")) {
                Predicate<File> inner = query();
                expect(")");
                return inner;
            }
            skip();
            if (pos < text.length() && text.charAt(pos) == '\'') {
                final String id = literal();
                if (!word("in") || !word("parents")) {
                    throw error();
                }
                return item -> item.getParents() != null && item.getParents().contains(id);
            }
            if (word("name")) {
                return compare(item -> item.getName());
            }
            if (word("mimeType")) {
                return compare(item -> item.getMimeType());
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
                return item -> item.getAppProperties() != null && value.equals(item.getAppProperties().get(key));
            }
            throw error();
        }

        private Predicate<File> compare(final java.util.function.Function<File, String> field) throws IOException {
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
