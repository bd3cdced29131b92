/*
 * Packs a folder tree into a zip file and unpacks zip files into a folder. zip opens the output,
 * lets addToArchive walk the source folder recursively, and closes the stream. The first entry is
 * always metadata.sds holding the metadata text; an instance flag makes sure it is written only
 * once per instance even though the walk recurses. unzip is static and extracts every entry,
 * creating parent folders as needed. It rejects any entry whose path would land outside the
 * destination.
 */
package com.galmetor.sds.util;

import com.google.api.client.util.ByteStreams;
import com.galmetor.sds.data.PdfCreator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {

    private String sourcePath;
    private String zipPath;
    private String metadata;
    /**
     * Stays true after the first zip call, so a second zip on the same instance writes no metadata
     * entry.
     */
    private boolean metadataWritten;

    public ZipArchiver(String src, String dst, String metadata){
        sourcePath = src;
        zipPath = dst;
        this.metadata = metadata;
    }

    public void zip() throws IOException
    {
        ZipOutputStream zos = (new ZipOutputStream(new FileOutputStream(zipPath)));
        addToArchive(sourcePath, zos);
        zos.close();
    }

    private void addToArchive(String sourcePath, ZipOutputStream zos) throws IOException {
        File file = new File(sourcePath);
        // list returns the names of direct children only; folders get no entries of their own,
        // only the files inside them do.
        String[] files = file.list();
        int n;
        byte buff[] = new byte[2156];

        if (!metadataWritten){
            metadataWritten = true;
            zos.putNextEntry(new ZipEntry("metadata.sds"));
            // getBytes uses the platform default charset.
            zos.write(metadata.getBytes());
            zos.closeEntry();
        }

        for (int i=0; i < files.length; i++)
        {
            File tempFile = new File(file,files[i]);
            // A folder named PdfCreator.folderName is skipped with all its contents, at any depth
            // of the tree.
            if (tempFile.isDirectory()&&!tempFile.getName().equals(PdfCreator.folderName))
            {
                addToArchive(tempFile.getPath(), zos);
            }
            else if(!tempFile.isDirectory())
            {
                // The entry name drops the source path and the separator after it: with source
                // /data/book and file /data/book/p1/img.jpg, the entry is p1/img.jpg. The source
                // path therefore must not end with a separator.
                FileInputStream fi = new FileInputStream(tempFile);
                // entry names are relative to the archive's root folder
                zos.putNextEntry(new ZipEntry(tempFile.getPath().substring((this.sourcePath.length()+1))));

                // Copies in chunks of up to 2156 bytes until read reports end of stream.
                while ((n = fi.read(buff)) != -1) {
                    zos.write(buff, 0, n);
                }
                zos.closeEntry();
                fi.close();
            }
        }
    }

    public static void unzip(String unZippedPath,  String zippedPath) throws IOException {
        File original = new File(zippedPath);
        ZipFile zipFile = new ZipFile(original);

        try{
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements())
            {
                final ZipEntry entry = entries.nextElement();
                extractEntry(zipFile, entry, unZippedPath);
            }
        }
        finally {
            // The zip file is closed even when an entry fails; the failure ends the unzip at that
            // entry and leaves earlier entries extracted.
            zipFile.close();
        }
    }

    private static void extractEntry(ZipFile zipFile, ZipEntry entry, String destinationDir) throws IOException
    {
        if (entry.isDirectory())
            ensureDirectory(resolveEntry(destinationDir, entry));
        else
        {
            final File target = resolveEntry(destinationDir, entry);
            // Parent folders are created because an entry for them may be missing or may come
            // later in the archive.
            if (!target.getParentFile().exists())
                ensureDirectory(target.getParentFile());

            InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
            OutputStream out = new BufferedOutputStream(new FileOutputStream(target));

            try{
                ByteStreams.copy(in, out);
            }
            finally {
                // Both streams are closed even when the copy fails, and closing out flushes the
                // buffered bytes to the file.
                out.close();
                in.close();
            }
        }
    }

    private static File resolveEntry(String destinationDir, ZipEntry entry) throws IOException
    {
        // Both paths are made canonical so that .. segments and symbolic links are resolved before
        // comparing. Example: destination /out and entry ../etc/x resolve to /etc/x, which lacks
        // the /out/ prefix, so an IOException stops the whole unzip.
        String basePath = new File(destinationDir, "").getCanonicalPath();
        File target = new File(destinationDir, entry.getName());
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as /output from passing the check for /out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        return target;
    }

    private static void ensureDirectory(final File target)
    {
        // An existing target is accepted as is; a failed mkdirs throws an unchecked
        // RuntimeException rather than an IOException.
        if (!target.exists() && !target.mkdirs())
            throw new RuntimeException("Can not create dir " + target);
    }

}
