/*
 * Checks the folder getters, the helpers that read files by URI, and how the activity handles
 * images and backup files shared or opened into it. Test files are written to the cache folder and
 * shared through the app's FileProvider, so each one arrives as a content URI. Share intents go
 * through controller.newIntent, as they would from another app. Results that reach native are read
 * from the calls list, and refusals from the toasts shown.
 */
package cn.wellalin.gzapp;

import static cn.wellalin.gzapp.GZBridgeFullscreenActivity.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Folders, files by URI and files shared to the app. */
public class FilesTest extends AppTestBase {

    /**
     * Writes the data to the cache folder and returns a content URI for it from the app's
     * FileProvider authority.
     */
    private Uri share(String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }

    @Test
    public void foldersComeFromTheActivity() {
        assertEquals(Environment.getExternalStorageDirectory().getPath(), getFilesDirPath());
        assertTrue(new File(getDocumentsDirPath()).isDirectory());
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath(), getDocumentsDirPath());
        assertEquals(app.getExternalFilesDir(null).getPath(), getAppDataDirPath());
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), getAppCacheDir());
        // After destroy the getters have no activity: the two folder paths become empty strings
        // and the app folders become null.
        controller.pause().stop().destroy();
        assertEquals("", getFilesDirPath());
        assertEquals("", getDocumentsDirPath());
        assertNull(getAppDataDirPath());
        assertNull(getAppCacheDir());
    }

    @Test
    public void filesByUri() throws Exception {
        Uri uri = share("backup.tar.gz", "hello".getBytes());
        assertEquals("backup.tar.gz", getFileNameFromUri(uri));
        // The extension is the part after the last dot, so backup.tar.gz gives gz. A name whose
        // only dot comes first, or one that ends in a dot, has no extension.
        assertEquals("gz", getFileExtension(uri));
        assertNull(getFileExtension(share(".nomedia", new byte[1])));
        assertNull(getFileExtension(Uri.fromFile(new File("/x/name."))));
        // A web URL yields no file name.
        assertNull(getFileNameFromUri(Uri.parse("https://example.com/a.gz")));
        assertEquals(5, getFileSizeFromUri(app, uri));

        File out = new File(app.getCacheDir(), "out");
        // Copying accepts both content and file URIs; a bare path with no scheme fails.
        assertTrue(copyUriFileToFile(uri.toString(), out.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(out.toPath())));
        assertTrue(copyUriFileToFile("file://" + out.getPath(), out.getPath() + "2"));
        assertFalse(copyUriFileToFile("/missing/file", out.getPath()));

        // This is the SHA-1 of the five bytes of hello, the same whether read through the content
        // URI or the file URI. A failed read gives an empty string.
        String sha1 = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";
        assertEquals(sha1, BaseUtils.calcUriFileSha1(uri.toString()));
        assertEquals(sha1, BaseUtils.calcUriFileSha1("file://" + out.getPath()));
        assertEquals("", BaseUtils.calcUriFileSha1("/missing/file"));
    }

    private void receive(String action, String type, Uri uri) {
        Intent intent = new Intent(action).setType(type);
        // EXTRA_STREAM is set only when a URI is given, so the null cases test a share with
        // nothing attached.
        controller.newIntent(uri == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, uri));
    }

    @Test
    public void sharedImagesAndBackupsReachNativeOthersGiveAToast() throws Exception {
        // Marks the main screen as loaded, so that shared files go to native at once instead of
        // being held.
        onMainLoaded();
        Uri image = share("code.png", new byte[]{1});
        receive(Intent.ACTION_SEND, "image/png", image);
        await(() -> calls().contains("onQRCodeReceived(" + image + ")"));

        Uri backup = share("data.gzbak", "backup".getBytes());
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(backup, "application/octet-stream"));
        await(() -> calls().stream().anyMatch(c -> c.startsWith("onZipFileReceived(")));
        String received = calls().stream().filter(c -> c.startsWith("onZipFileReceived(")).findFirst().get();
        // The prefix onZipFileReceived( is 18 characters long and the last character is the
        // closing bracket, so what is left is the copied file's path.
        File copy = new File(received.substring(18, received.length() - 1));
        assertEquals(new File(getAppCacheDir(), "process-backup-files"), copy.getParentFile());
        assertEquals("backup", new String(Files.readAllBytes(copy.toPath())));

        // None of these six shares is copied or sent to native; between them they show five
        // different toasts.
        receive(Intent.ACTION_SEND, "image/jpeg", null);
        receive(Intent.ACTION_SEND, "*/*", null);
        receive(Intent.ACTION_SEND, "application/*", share("notes.txt", new byte[1]));
        receive(Intent.ACTION_SEND, "*/*", share("empty.gzbak", new byte[0]));
        File huge = new File(app.getCacheDir(), "huge.gzbak");
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            // Sets the file's length to 501 MiB without writing any data.
            sparse.setLength(501L * 1024 * 1024);
        }
        receive(Intent.ACTION_SEND, "application/octet-stream",
                FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", huge));
        receive(Intent.ACTION_SEND, "text/plain", share("t.gzbak", new byte[1]));
        await(() -> shownToasts().size() == 5);
        assertTrue(shownToasts().containsAll(Arrays.asList("无法获取图片", "无法获取压缩文件数据", "不支持该类型文件",
                "无法获取文件大小", "文件大小超过处理限制")));
        // Only the backup accepted earlier was copied; the refused shares left nothing in the
        // folder.
        assertEquals(1, copy.getParentFile().list().length);
        // Deleted so that the large file does not stay in the cache.
        huge.delete();
    }

    @Test
    public void backupSharedBeforeTheMainScreenLoadsIsKeptUntilItDoes() throws Exception {
        // loaded is a static flag; setting it to false makes the app behave as if the main screen
        // has not loaded yet.
        Field loaded = GZBridgeFullscreenActivity.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        receive(Intent.ACTION_SEND, "application/octet-stream", share("early.gzbak", "early".getBytes()));
        File folder = new File(getAppCacheDir(), "process-backup-files");
        // The copy is made while the main screen is not loaded, but the native call waits. The
        // sleep gives a premature call time to show up.
        await(() -> folder.exists() && folder.list().length == 1);
        Thread.sleep(200);
        assertFalse(calls().toString().contains("onZipFileReceived"));
        // onMainLoaded delivers the kept file at once, so no await is needed here.
        onMainLoaded();
        assertTrue(calls().contains("onZipFileReceived(" + new File(folder, folder.list()[0]) + ")"));
    }
}
