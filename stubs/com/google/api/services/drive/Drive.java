// Stand-in for the Google Drive v2 client, backed by a local folder: <sds.cloud.dir>/drive/<account
// name>/ is the account's Drive root ("root").
// The folder setting is the system property sds.cloud.dir (default <java.io.tmpdir>/sds-cloud).
// Ids are the file's path under the root, base64url-encoded; a download URL is the file's file: URI.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {

    static final String FOLDER = "application/vnd.google-apps.folder";
    private final java.io.File root;

    Drive(String accountName) {
        String dir = System.getProperty("sds.cloud.dir", new java.io.File(System.getProperty("java.io.tmpdir"), "sds-cloud").getPath());
        root = new java.io.File(new java.io.File(dir, "drive"), accountName);
        root.mkdirs();
    }

    public static class Builder {
        private final GoogleAccountCredential credential;

        public Builder(Object transport, Object jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) { return this; }

        public Drive build() { return new Drive(credential.getSelectedAccountName()); }
    }

    public interface Call<T> {
        T run() throws IOException;
    }

    public static class Request<T> {
        private final Call<T> call;

        Request(Call<T> call) { this.call = call; }

        public T execute() throws IOException { return call.run(); }
    }

    public Files files() { return new Files(); }

    public About about() { return new About(); }

    public RequestFactory getRequestFactory() { return new RequestFactory(); }

    public class About {
        /** get(): answers when the account's folder is usable. */
        public Request<Object> get() {
            // Returns the account folder's name, not an About resource as Drive does.
            return new Request<>(() -> {
                if (!root.isDirectory()) throw new IOException("401 Unauthorized");
                return root.getName();
            });
        }
    }

    public class RequestFactory {
        public HttpGet buildGetRequest(GenericUrl url) { return new HttpGet(url); }
    }

    public static class HttpGet {
        private final GenericUrl url;

        HttpGet(GenericUrl url) { this.url = url; }

        /** execute() */
        public HttpResponse execute() throws IOException {
            try {
                return new HttpResponse(new FileInputStream(new java.io.File(new URI(url.toString()))));
            } catch (FileNotFoundException | java.net.URISyntaxException | IllegalArgumentException e) {
                throw new IOException("404 Not Found: " + url);
            }
        }
    }

    public class Files {
        public List list() { return new List(); }

        /** get(id) */
        public Request<File> get(String id) { return new Request<>(() -> toFile(existing(id))); }

        /** insert(metadata): a folder, or an empty file */
        public Request<File> insert(File metadata) { return insert(metadata, null); }

        /** insert(metadata, content) */
        public Request<File> insert(File metadata, FileContent content) {
            return new Request<>(() -> {
                String parent = metadata.getParents() == null || metadata.getParents().isEmpty() ? "root" : metadata.getParents().get(0).getId();
                // A file with the same title in that folder is overwritten, while Drive keeps both
                // as separate files with their own ids.
                java.io.File target = new java.io.File(existing(parent), metadata.getTitle());
                write(target, metadata, content);
                return toFile(target);
            });
        }

        /** update(id, metadata): a new title renames */
        public Request<File> update(String id, File metadata) { return update(id, metadata, null); }

        /** update(id, metadata, content) */
        public Request<File> update(String id, File metadata, FileContent content) {
            return new Request<>(() -> {
                java.io.File f = existing(id);
                java.io.File target = metadata.getTitle() == null ? f : new java.io.File(f.getParentFile(), metadata.getTitle());
                // Renaming changes the id, since ids come from the path, and replaces any sibling
                // with that title; Drive ids stay fixed across renames.
                if (!target.equals(f)) java.nio.file.Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                write(target, metadata, content);
                return toFile(target);
            });
        }

        /** delete(id): permanent, folders with their contents */
        public Request<Void> delete(String id) {
            return new Request<>(() -> {
                Drive.delete(existing(id));
                return null;
            });
        }

        /** list(): a query, a maximum count and a page token */
        public class List extends Request<FileList> {
            private String q = "";
            private int max = Integer.MAX_VALUE;
            private String pageToken;

            List() {
                super(null);
            }

            public List setQ(String q) { this.q = q; return this; }

            /**
             * Only truncates the result; pageToken is ignored and no next page token is ever
             * returned, where Drive pages its results.
             */
            public List setMaxResults(int max) { this.max = max; return this; }

            public List setPageToken(String token) { this.pageToken = token; return this; }

            public String getPageToken() { return pageToken; }

            @Override
            public FileList execute() throws IOException { return query(q, max); }
        }
    }

    private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'((?:\\\\'|[^'])*)'");
    private static final Pattern PARENT = Pattern.compile("'([^']*)'\\s+in\\s+parents");
    private static final Pattern MIME = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");

    /** The query forms the app sends: title=, 'id' in parents, mimeType=, not trashed. */
    private FileList query(String q, int max) throws IOException {
        Matcher parent = PARENT.matcher(q), title = TITLE.matcher(q), mime = MIME.matcher(q);
        // Without an 'in parents' clause only the root's children are searched, whereas Drive
        // searches all the user's files; 'not trashed' and any other clauses are ignored.
        java.io.File dir = existing(parent.find() ? parent.group(1) : "root");
        String wantTitle = title.find() ? title.group(1).replace("\\'", "'") : null;
        String wantMime = mime.find() ? mime.group(1) : null;
        java.util.List<File> items = new ArrayList<>();
        java.io.File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (java.io.File c : children) {
                File f = toFile(c);
                if ((wantTitle == null || wantTitle.equals(f.getTitle())) && (wantMime == null || wantMime.equals(f.getMimeType())) && items.size() < max)
                    items.add(f);
            }
        }
        return new FileList(items);
    }

    private java.io.File existing(String id) throws IOException {
        java.io.File f = "root".equals(id) ? root
                : new java.io.File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        if (!f.exists()) throw new IOException("404 Not Found: " + id);
        return f;
    }

    private File toFile(java.io.File f) {
        String rel = root.toURI().relativize(f.toURI()).getPath();
        if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        String id = rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
        File file = new File().setId(id).setTitle(f.getName()).setModifiedDate(new DateTime(f.lastModified()));
        if (f.isDirectory()) return file.setMimeType(FOLDER);
        String name = f.getName();
        // The type comes from the name's extension, not from the metadata's mimeType, which Drive
        // stores as given.
        return file.setMimeType(name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".sds") ? "application/zip" : "application/octet-stream")
                .setDownloadUrl(f.toURI().toString());
    }

    private static void write(java.io.File target, File metadata, FileContent content) throws IOException {
        if (FOLDER.equals(metadata.getMimeType())) {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("cannot create " + target);
        } else if (content != null) {
            java.nio.file.Files.copy(content.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!target.exists()) {
            target.createNewFile();
        }
        target.setLastModified(System.currentTimeMillis());
    }

    private static void delete(java.io.File f) throws IOException {
        java.io.File[] children = f.listFiles();
        if (children != null) for (java.io.File c : children) delete(c);
        if (!f.delete()) throw new IOException("cannot delete " + f);
    }
}
