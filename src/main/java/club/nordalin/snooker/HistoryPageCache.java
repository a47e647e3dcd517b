/*
 * Stores each page of an account's history as its own file and reads it back only if it is intact.
 * identity builds the request string, key hashes it, and file adds the page position to form a
 * file name. save writes a page, read returns it or null, and complete deletes every page of one
 * identity. Each file holds a version int, the payload length, a SHA-256 of the payload and then
 * the payload. All three entry points are synchronized on the instance and swallow every
 * exception, so a failure only shows up as a miss or a skipped write.
 */
package club.nordalin.snooker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/** Disk cache for account history pages, keyed by a hash of the request identity. */
final class HistoryPageCache {
    /**
     * Largest payload kept, 4 MiB; longer pages are never written, and stored lengths above it are
     * rejected on read.
     */
    private static final int MAX_PAGE = 4 * 1024 * 1024;
    /**
     * Total bytes allowed across all files in the directory, 64 MiB; a save that would go past it
     * is dropped.
     */
    private static final long MAX_CACHE = 64L * 1024L * 1024L;
    private final File directory;
    HistoryPageCache(File root) { directory=new File(root,"account-history-pages-v1"); }
    static String identity(String userId, String email, String token, long total, String latest) {
        return userId+"\n"+email+"\n"+token+"\n"+total+"\n"+latest;
    }
    private static byte[] digest(byte[] bytes) throws Exception { return MessageDigest.getInstance("SHA-256").digest(bytes); }
    private static String key(String identity) throws Exception {
        // Hex encodes the SHA-256 of the UTF-8 identity, two lowercase digits per byte, so the
        // file name is 64 characters and holds none of the raw fields.
        StringBuilder out=new StringBuilder(); for(byte b:digest(identity.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT,"%02x",b&255));
        return out.toString();
    }
    /**
     * Page numbers in the name start at one: skip 0 maps to key-1.page and skip 20 to key-21.page.
     */
    private File file(String identity,long skip) throws Exception { return new File(directory, key(identity)+"-"+(skip+1L)+".page"); }
    synchronized String read(String identity,long skip) {
        try {
            File file=file(identity,skip);
            // The header is 40 bytes, so 80 bytes over the cap leaves room for it; a larger file
            // cannot be valid and is not opened.
            if(!file.isFile()||file.length()>MAX_PAGE+80) return null;
            try(DataInputStream in=new DataInputStream(new FileInputStream(file))) {
                if(in.readInt()!=1) return null;
                int length=in.readInt();
                if(length<1||length>MAX_PAGE) return null;
                byte[] stored=new byte[32], bytes=new byte[length];
                in.readFully(stored); in.readFully(bytes);
                // Trailing bytes or a digest mismatch mean a torn or damaged file, and both count
                // as a miss.
                if(in.read()!=-1||!MessageDigest.isEqual(stored,digest(bytes))) return null;
                return new String(bytes,StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) { return null; }
    }
    synchronized void save(String identity,long skip,String json) {
        try {
            byte[] bytes=json.getBytes(StandardCharsets.UTF_8);
            if(bytes.length>MAX_PAGE||(!directory.isDirectory()&&!directory.mkdirs())) return;
            // Counts every file in the directory, including pending files and any older copy of
            // this same page.
            long used=0; File[] existing=directory.listFiles(); if(existing!=null) for(File item:existing) used+=item.length();
            if(used+bytes.length>MAX_CACHE) return;
            File target=file(identity,skip), temporary=new File(target.getPath()+".pending");
            // Writes to a sibling .pending file and syncs it to disk before renaming, so the .page
            // name never points at half-written data.
            try(FileOutputStream output=new FileOutputStream(temporary);DataOutputStream out=new DataOutputStream(output)) {
                out.writeInt(1); out.writeInt(bytes.length); out.write(digest(bytes)); out.write(bytes);
                out.flush(); output.getFD().sync();
            }
            // Falls back to a plain replacing move on file systems that cannot rename atomically.
            try { Files.move(temporary.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); }
            catch(AtomicMoveNotSupportedException unsupported) { Files.move(temporary.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception ignored) {}
    }
    synchronized void complete(String identity) {
        try {
            String prefix=key(identity)+"-"; File[] files=directory.listFiles();
            // Removes all pages of the identity whatever their position, plus any pending file
            // that a failed save left behind.
            if(files!=null) for(File file:files) if(file.getName().startsWith(prefix)&&(file.getName().endsWith(".page")||file.getName().endsWith(".page.pending"))) file.delete();
        } catch (Exception ignored) {}
    }
}
