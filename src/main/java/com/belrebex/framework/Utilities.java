/*
 * Groups general helpers: a tagged value holder, file and zip helpers, an Android input filter,
 * and two static counters. VariantData carries one payload chosen by mType, and its getters
 * convert between the numeric forms. Files lists, copies, mirrors and deletes directory trees,
 * prunes old temp files, reads and writes text, writes zips whose comment can hold a hex digest of
 * the zipped data, and extracts zip streams while rejecting paths that leave the target directory.
 * UpperCaseFilter rewrites typed text into underscores or upper case and carries spans across when
 * it changes anything.
 */
package com.belrebex.framework;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@com.google.android.gms.common.annotation.KeepName
public final class Utilities {

    /**********************************************************************************************/

    @Keep
    public static class VariantData {

        /**
         * mType holds one of these codes. isValid compares only against TYPE_UNKNOWN, so any other
         * value, even one outside this list, counts as valid.
         */
        public final static int TYPE_UNKNOWN = -1;
        public final static int TYPE_INTEGER = 0;
        public final static int TYPE_FLOAT = 1;
        public final static int TYPE_STRING = 2;
        public final static int TYPE_BINARY = 3;

        /**
         * The constructor sets only mType. The caller assigns the matching payload field
         * afterwards, and the getters read only the field that mType selects.
         */
        @com.google.android.gms.common.annotation.KeepName public int mType;
        @com.google.android.gms.common.annotation.KeepName public int mInt;
        @com.google.android.gms.common.annotation.KeepName public double mFloat;
        @com.google.android.gms.common.annotation.KeepName public String mString;
        @com.google.android.gms.common.annotation.KeepName @Keep public byte[] mBinary;

        public VariantData(int anType) {
            mType = anType;
        }

        public boolean isValid() {
            return (mType != TYPE_UNKNOWN);
        }

        /**
         * Only numeric types can be true. A string or binary payload gives false whatever it
         * contains.
         */
        public boolean getBoolean() {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt != 0;
                case TYPE_FLOAT:
                    return mFloat != 0.0;
            }
            return false;
        }

        /**
         * Math.round on a double returns a long, which is then narrowed to int. For example 2.5
         * gives 3 and -2.5 gives -2. Results outside the int range wrap during the cast.
         */
        public int getInteger() {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt;
                case TYPE_FLOAT:
                    return (int) Math.round(mFloat);
            }
            return 0;
        }

        public double getFloat() {
            switch (mType) {
                case TYPE_INTEGER:
                    return mInt;
                case TYPE_FLOAT:
                    return mFloat;
                case TYPE_STRING:
                    // The string is parsed at float precision and then widened, so "0.1" yields
                    // 0.10000000149011612. A null or non-numeric mString throws instead of
                    // returning 0.
                    return Float.parseFloat(mString);
            }
            return 0.0;
        }

        public String getString() {
            return (mType == TYPE_STRING) ? mString : null;
        }

        public byte[] getBinary() {
            return (mType == TYPE_BINARY) ? mBinary : null;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            switch (mType) {
                case TYPE_UNKNOWN:
                    // An unknown value equals any argument whose string form is "0", empty or
                    // "false". So Integer 0 and Boolean.FALSE both match.
                    return obj.toString().equals("0") || obj.toString().equals("") || obj.toString().equals("false");
                case TYPE_INTEGER:
                {
                    // A Boolean is compared by truthiness, so mInt 5 equals Boolean.TRUE.
                    if (obj instanceof Boolean) {
                        return ((Boolean) obj).booleanValue() == (mInt != 0);
                    }
                    // Any other argument equals only as an Integer.
                    return obj instanceof Integer && mInt == (int) obj;
                }
                case TYPE_FLOAT:
                {
                    // Only a Float argument can be equal, and mFloat is compared against that
                    // float widened to double.
                    return obj instanceof Float && mFloat == (float) obj;
                }
                case TYPE_STRING:
                {
                    // This compares string forms, so Integer 7 equals a variant holding "7". A
                    // null mString never matches, because the argument's string is compared
                    // against it.
                    return obj.toString().equals(mString);
                }
                case TYPE_BINARY:
                {
                    return obj instanceof byte[] && Arrays.equals(mBinary, (byte[]) obj);
                }
            }
            return false;
        }

        /**
         * Numeric values carry a type marker, so 3 prints as "3 (I)". A string prints bare and can
         * be null.
         */
        @Override
        public String toString() {
            switch (mType) {
                case TYPE_UNKNOWN:
                    return "<invalid>";
                case TYPE_INTEGER:
                    return mInt + " (I)";
                case TYPE_FLOAT:
                    return mFloat + " (F)";
                case TYPE_STRING:
                    return mString;
                case TYPE_BINARY:
                    return "<binary>";
            }
            return "<unknown>";
        }
    }

    /**********************************************************************************************/

	public final static class Files {
        /**
         * Walks the tree breadth-first and returns each regular file's path relative to directory,
         * with parts joined by '/'. It returns null, not an empty array, when nothing is found.
         * Hidden entries are skipped, and the filter is applied to directories as well, so a
         * hidden or rejected directory drops its whole subtree.
         */
        public static String[] listFilesRecursively(File directory, FileFilter fileFilter) {
            String[] fileList = null;
            List<String> list = new ArrayList<>();
            String[] children = directory.list();

            if (children != null) {
                // FIFO queue
                Deque<String> searchQueue = new ArrayDeque<>(Arrays.asList(children));

                while (!searchQueue.isEmpty()) {
                    String relativePath = searchQueue.remove();
                    File file = new File(directory, relativePath);
                    if (!file.isHidden() && ( fileFilter == null || fileFilter.accept(file))) {
                        if (file.isDirectory()) {
                            String[] files = file.list();

                            if (files != null) {
                                for (String path : files) {
                                    searchQueue.add(relativePath + '/' + path);
                                }
                            }
                        } else {
                            list.add(relativePath);
                        }
                    }
                }
            }

            if (list.size() > 0) {
                fileList = list.toArray(new String[0]);
            }

            return fileList;
        }

        /**
         * FileOutputStream creates or truncates destFile before the channel transfer. Any
         * IOException is printed and reported as false.
         */
        public static boolean copyFile(File sourceFile, File destFile) {
            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                FileChannel inChannel = in.getChannel();
                FileChannel outChannel = out.getChannel();

                inChannel.transferTo(0, inChannel.size(), outChannel);

                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Makes dstDir mirror srcDir. Every source entry is copied over, and any entry already in
         * dstDir with no source counterpart is deleted afterwards. A non-directory source is
         * simply copied to dstDir as a file.
         */
        public static void copyRecursively(File srcDir, File dstDir) {
            if (srcDir.isDirectory()) {
                // Recursive copy
                List<String> dstContents = new LinkedList<>();

                if (dstDir.isDirectory()) {
                    String[] dstFiles = dstDir.list();
                    if (dstFiles != null) {
                        dstContents.addAll(Arrays.asList(dstFiles));
                    }
                } else {
                    // A plain file sitting at the destination path is removed so that mkdirs can
                    // create the directory there.
                    if (dstDir.exists()) {
                        dstDir.delete();
                    }
                    dstDir.mkdirs();
                }

                String[] srcFiles = srcDir.list();
                if (srcFiles != null) {
                    for (String filename : srcFiles) {
                        File srcFile = new File(srcDir, filename);
                        File dstFile = new File(dstDir, filename);

                        if (srcFile.isDirectory()) {
                            copyRecursively(srcFile, dstFile);
                        } else {
                            // A destination directory with the same name as a source file would
                            // make the copy fail, so the directory is removed first.
                            if (dstFile.isDirectory()) {
                                deleteRecursively(dstFile);
                            }
                            copyFile(srcFile, dstFile);
                        }

                        // Each copied name is struck from the pre-existing listing. Whatever
                        // remains was not in the source.
                        dstContents.remove(filename);
                    }
                }

                // Delete extra files not in source
                for (String extraFilename : dstContents) {
                    File extraFile = new File(dstDir, extraFilename);
                    deleteRecursively(extraFile);
                }

            } else {
                // Copy directly, deleting any dest directory tree in the way
                if (dstDir.isDirectory()) {
                    deleteRecursively(dstDir);
                }
                copyFile(srcDir, dstDir);
            }
        }

        /**
         * Gathers files in directory whose names start with name and end with suffix, sorts them
         * with FileModifiedComparator, and deletes the first size-2 of them before creating a new
         * temp file. For example, 5 matches delete the first 3 in sorted order, leaving 2 plus the
         * new file. With 2 or fewer matches, nothing is deleted.
         */
        public static File createTempFileKeepingLatest(String name, String suffix, File directory) throws IOException {
            final int keepCount = 3;

            String[] files = directory.list();
            if (files != null) {
                List<File> found = new ArrayList<>(files.length);
                for (String f : files) {
                    if (f.startsWith(name) && f.endsWith(suffix)) {
                        found.add(new File(directory, f));
                    }
                }

                // Sort files by modified time.
                Collections.sort(found, new FileModifiedComparator());

                // Remove all except last few
                for (int i = 0; i < found.size() - keepCount + 1; i++) {
                    File oldFile = found.get(i);
                    oldFile.delete();
                }
            }

            // File.createTempFile requires name to be at least three characters and inserts a
            // random part between name and suffix.
            return File.createTempFile(name, suffix, directory);
        }

        /**
         * Overwrites the file with the text encoded in the platform default charset, which is
         * UTF-8 on Android.
         */
        public static boolean writeText(File file, String text) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(text.getBytes());
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The buffer is sized from file.length() and filled by one read call. An empty file yields
         * an empty string, and an IOException yields null.
         */
        public static String readText(File file) {
            String text = null;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                byte[] inputBuffer = new byte[(int) file.length()];
                int numRead = inputStream.read(inputBuffer);
                text = new String(inputBuffer, 0, numRead);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return text;
        }

        /**
         * Children are deleted before their parent because File.delete does not remove a non-empty
         * directory. Failed deletes are ignored.
         */
        public static void deleteRecursively(File file) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (String f : children) {
                        File child = new File(file, f);
                        if (child.isDirectory()) {
                            deleteRecursively(child);
                        } else {
                            child.delete();
                        }
                    }
                }
            }
            file.delete();
        }

        /**
         * Returns the newest modification time among all regular files under baseDir. An empty
         * directory contributes its own time, while a non-empty directory's own time is not
         * counted. A non-directory baseDir gives 0. For example, an empty subdirectory at 50 and a
         * file at 40 give 50.
         */
        public static long getLastModifiedRecursive(File baseDir) {
            long latestModified = 0;
            if (baseDir.isDirectory()) {
                File[] found = baseDir.listFiles();
                if (found != null) {
                    if (found.length == 0) {
                        latestModified = baseDir.lastModified();
                    } else {
                        for (File f : found) {
                            long mod;
                            if (f.isDirectory()) {
                                mod = getLastModifiedRecursive(f);
                            } else {
                                mod = f.lastModified();
                            }
                            if (mod > latestModified) {
                                latestModified = mod;
                            }
                        }
                    }
                }
            }
            return latestModified;
        }

        /**
         * Zips the named files and returns true only if every readable file was added. An empty
         * sourceFilenames returns false without creating zipFile.
         */
        @Keep
        public static boolean zipFiles(File zipFile, String[] sourceFilenames, File sourceDirectory, String comment, MessageDigest digest) {
            boolean success = false;
            if (sourceFilenames.length > 0) {
                try {
                    FileOutputStream dest = new FileOutputStream(zipFile);
                    OutputStream out = new BufferedOutputStream(dest);
                    ZipOutputStream zos = new ZipOutputStream(out);

                    try {
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];
                        boolean omitted = false;

                        for (String filename : sourceFilenames) {
                            File fileToZip;
                            String targetFilename;

                            if (sourceDirectory != null) {
                                fileToZip = new File(sourceDirectory, filename);
                                targetFilename = filename;
                            } else {
                                fileToZip = new File(filename);
                                // Without a base directory, only the last path part becomes the
                                // entry name. Two inputs sharing a base name therefore collide,
                                // and the second fails with a ZipException and is omitted.
                                targetFilename = fileToZip.getName();
                            }

                            // Unreadable files are skipped silently and do not make the result
                            // false.
                            if (!fileToZip.canRead()) {
                                continue;
                            }

                            try {
                                ZipEntry entry = new ZipEntry(targetFilename);
                                entry.setTime(fileToZip.lastModified());
                                zos.putNextEntry(entry);

                                InputStream in = new FileInputStream(fileToZip);

                                // The same digest is updated across all files in order, so it
                                // covers the concatenated raw bytes of every zipped file rather
                                // than each file separately.
                                if (digest != null) {
                                    in = new DigestInputStream(in, digest);
                                }

                                try {
                                    int length;
                                    while ((length = in.read(buffer)) > 0) {
                                        zos.write(buffer, 0, length);
                                    }
                                }
                                finally {
                                    in.close();
                                }

                                zos.closeEntry();
                            }
                            catch (ZipException e) {
                                // The archive is still finished without this file, but the zip
                                // reports failure.
                                omitted = true;
                            }
                        }
                        success = !omitted;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // This runs even after an IOException, so the comment is still written and
                        // the streams are still closed, while success stays false.
                        if (digest != null) {
                            // The hex digest of all zipped data becomes the zip comment
                            byte[] hashBytes = digest.digest();
                            StringBuilder sb = new StringBuilder(2 * hashBytes.length);
                            for (byte b : hashBytes) {
                                // %02x on a Byte prints it as two unsigned hex digits, so byte -1
                                // becomes "ff".
                                sb.append(String.format("%02x", b));
                            }

                            String hashString = sb.toString().toLowerCase();

                            // The comment follows the hash after three newlines, so a reader can
                            // split on them to recover both parts.
                            if (comment != null && !comment.isEmpty())
                                hashString += "\n\n\n" + comment;
                            zos.setComment(hashString);
                        } else if (comment != null && !comment.isEmpty()) {
                            zos.setComment(comment);
                        }

                        // Closing the ZipOutputStream writes the central directory, which also
                        // stores the comment.
                        zos.close();
                        out.close();
                        dest.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return success;
        }

        /**
         * Returns an empty string if the zip cannot be opened, and null if it opens but has no
         * comment.
         */
        public static String getZipComment(File zipFile) {
            String comment = "";
            try (ZipFile zf = new ZipFile(zipFile)) {
                comment = zf.getComment();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return comment;
        }

        /**
         * Extracts every entry under targetDirectory and returns true only if the whole stream was
         * read without an IOException. The finally block closes the wrapped streams, which also
         * closes sourceZipStream.
         */
        public static boolean extractZipStream(File targetDirectory, InputStream sourceZipStream) {
            boolean success = false;
            try {
                InputStream inStream = new BufferedInputStream(sourceZipStream);

                ZipInputStream zipStream = new ZipInputStream(inStream);

                String canonicalPath = targetDirectory.getCanonicalPath();

                final int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                ZipEntry zipEntry;
                try {
                    while ((zipEntry = zipStream.getNextEntry()) != null) {
                        File newFile = new File(targetDirectory, zipEntry.getName());

                        // Reject entries that resolve outside the target directory
                        String newPath = newFile.getCanonicalPath();
                        // The separator check also rejects a sibling directory that merely shares
                        // the prefix. For example, with target /data/t, the entry "../t2/x"
                        // resolves to /data/t2/x, which does not start with "/data/t/" and so
                        // aborts the whole extraction.
                        if (!newPath.equals(canonicalPath) && !newPath.startsWith(canonicalPath + File.separator)) {
                            throw new IOException("Invalid zip file path");
                        }

                        if (zipEntry.isDirectory()) {
                            newFile.mkdirs();
                            continue;
                        }

                        // Ensure parent directory path exists (where the file may be
                        // extracted to).
                        File parentDir = newFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            parentDir.mkdirs();
                        }

                        // Any existing file at the path is removed before the entry's bytes are
                        // written.
                        if (newFile.exists()) {
                            newFile.delete();
                        }

                        try (FileOutputStream outStream = new FileOutputStream(newFile)) {
                            int length;
                            while ((length = zipStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, length);
                            }
                        }
                        zipStream.closeEntry();
                        // The timestamp is set after writing, because writing the data would
                        // otherwise overwrite it with the current time.
                        newFile.setLastModified(zipEntry.getTime());
                    }
                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    zipStream.close();
                    inStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

	/**********************************************************************************************/

    public final static Pattern INTEGER_PATTERN = Pattern.compile("^-?[0-9]+$");

    public static int sCounter = 0;

    /**
     * Last dialog id handed out. Alerts, progress and custom dialogs and every CommonDialogFragment
     * take the next id from here.
     */
    public static int lastDialogId = 0;

    /**********************************************************************************************/

    public static final class UpperCaseFilter implements InputFilter
    {
        public final boolean upperCase;

        /**
         * Only the cap-characters bit of the input type flags decides whether the filter
         * upper-cases text.
         */
        public UpperCaseFilter(int iFlags)
        {
            upperCase = (iFlags & android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;
        }

        /**
         * Returns null to accept the source unchanged, as InputFilter defines, or returns the
         * rebuilt text. Surrogate halves and OTHER_SYMBOL characters become '_', so "a☺b" becomes
         * "a_b" and a two-unit emoji becomes "__". With upperCase set, any non-empty source is
         * rebuilt even if it is already upper case.
         */
        @Override
        public final CharSequence filter(
                CharSequence ioSource,
                int iStart,
                int iEnd,
                Spanned ioDest,
                int iDstart,
                int iDend)
        {
            StringBuilder out = new StringBuilder(iEnd - iStart);

            // Stays null while the source needs no change
            CharSequence spanned = null;

            for (int i = iStart; i < iEnd; i++)
            {
                char c = ioSource.charAt(i);
                int type = Character.getType(c);
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
                {
                    // convert surrogate and symbol characters to underscore
                    spanned = out;
                    out.append('_');
                }
                else
                {
                    if (upperCase)
                    {
                        spanned = out;
                        char upperCaseChar = Character.toUpperCase(c);
                        out.append(upperCaseChar);
                    }
                    else {
                        out.append(c);
                    }
                }
            }

            // A source without spans returns the StringBuilder itself as the replacement text.
            if (spanned != null && ioSource instanceof Spanned)
            {
                final SpannableString buf = new SpannableString(out);
                // Spans are copied from the source into the rebuilt text so styling survives the
                // filter. Every source char yields exactly one output char, so the range
                // iStart..iEnd lands at 0 in the rebuilt text.
                TextUtils.copySpansFrom((Spanned) ioSource, iStart, iEnd, null, buf, 0);
                spanned = buf;
            }

            return spanned;
        }
    }
}
