/*
 * Handles shared or opened content from intents. Images are forwarded as URI strings to
 * GZBridgeService.receiveQRCode; generic binary files are checked, copied into the app cache and
 * handed to GZBridgeService.receiveZipFile. Each accepted intent is handled on a new thread. When
 * GZBridgeFullscreenActivity is not loaded yet, the copied file's path is held in
 * currentZipFilePath until handleReceivedFilesBeforeLoad delivers it. Failures are reported with
 * short toasts.
 */
package cn.wellalin.gzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class ZipFileShareReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ZipFileShareReceiver";
    /**
     * Only one pending path is kept; a second file that arrives before load replaces the first.
     */
    private static String currentZipFilePath;

    public ZipFileShareReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts go through the same static handler that other callers use.
        handleReceivedFiles(context, intent);
    }

    public static void handleReceivedFilesBeforeLoad() {
        // Delivers the pending file once and then clears it, so a repeat call does nothing.
        if(currentZipFilePath != null) {
            GZBridgeService.receiveZipFile(currentZipFilePath);
            currentZipFilePath = null;
        }
    }

    public static void handleReceivedFiles(Context context, Intent intent) {
        GZBridgeFullscreenActivity.getHandler();

        String action = intent.getAction();
        String type = intent.getType();

        // Only SEND and VIEW intents with a MIME type are handled; all others are ignored without
        // feedback.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            if (type != null) {
                Log.i(LOG_TAG, "***got share: type=" + type);
                if (type.startsWith("image/")) {// 分享图片
                    new Thread(()-> {
                        // 接收分享过来的图片，转发于js处理
                        Uri imageUri = null;
                        try {
                            // VIEW intents carry the URI as data, while SEND intents put it in
                            // EXTRA_STREAM, which is the fallback.
                            imageUri = intent.getData();
                            if (imageUri == null) {
                                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (imageUri == null) {
                            GZBridgeFullscreenActivity.toast("无法获取图片", 2000);
                        } else {
                            GZBridgeService.receiveQRCode(imageUri.toString());
                        }
                    }).start();
                } else if ("application/octet-stream".equals(type) || "*/*".equals(type) || "application/*".equals(type)) {// 分享文件
                    new Thread(()-> {
                        Uri zipFileUri = null;
                        try {
                            zipFileUri = intent.getData();
                            if (zipFileUri == null) {
                                zipFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.w(LOG_TAG, "获取分享文件失败: ", ex);
                        }

                        if(zipFileUri != null) {
                            Log.i(LOG_TAG, "***got share uri: type=" + type + ", path=" + zipFileUri.getPath());
                        }

                        if (zipFileUri == null) {
                            GZBridgeFullscreenActivity.toast("无法获取压缩文件数据", 2000);
                        } else {
                            String ext = GZBridgeFullscreenActivity.getFileExtension(zipFileUri);
                            // A null extension passes; only a known extension other than gzbak is
                            // rejected.
                            if (!"gzbak".equals(ext) && ext != null) {
                                GZBridgeFullscreenActivity.toast("不支持该类型文件", 2000);
                            } else {
                                long sz = GZBridgeFullscreenActivity.getFileSizeFromUri(context, zipFileUri);
                                // A size of 0 is treated as unknown and rejected.
                                if (sz == 0) {
                                    GZBridgeFullscreenActivity.toast("无法获取文件大小", 2000);
                                } else {
                                    // 500M以下
                                    if (sz > 500 * 1024 * 1024) {
                                        GZBridgeFullscreenActivity.toast("文件大小超过处理限制", 2000);
                                    } else {
                                        // Named after the current time in milliseconds, with the
                                        // extension gzabk, under process-backup-files in the app
                                        // cache.
                                        File zipFileObj = new File(GZBridgeFullscreenActivity.getAppCacheDir() + "/process-backup-files/" + System.currentTimeMillis() + ".gzabk");
                                        // An existing file of that name is deleted; otherwise the
                                        // parent folder is created if needed before copying.
                                        if (zipFileObj.exists()) {
                                            zipFileObj.delete();
                                        } else {
                                            if (!zipFileObj.getParentFile().exists()) {
                                                zipFileObj.getParentFile().mkdirs();
                                            }
                                        }

                                        if (!GZBridgeFullscreenActivity.copyUriFileToFile(zipFileUri.toString(), zipFileObj.getAbsolutePath())) {
                                            Log.w(LOG_TAG, "接收文件数据失败: " + zipFileObj.getAbsolutePath());
                                            GZBridgeFullscreenActivity.toast("接收文件数据失败！", 1500);
                                        } else {
                                            Log.i(LOG_TAG, "准备解析文件: " + zipFileObj.getAbsolutePath());
                                            // When loaded, the file is delivered at once;
                                            // otherwise the path waits for
                                            // handleReceivedFilesBeforeLoad.
                                            if(GZBridgeFullscreenActivity.isLoaded()) {
                                                GZBridgeService.receiveZipFile(zipFileObj.getAbsolutePath());
                                            } else {
                                                currentZipFilePath = zipFileObj.getAbsolutePath();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
