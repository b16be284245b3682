/*
 * Static helpers that work through an Activity stored by setActivity: picking and rendering PDFs,
 * building PDFs from images, hashing streams and byte arrays to hex, loading a custom root CA
 * certificate, reading process memory, opening or sharing files through a FileProvider, and
 * listing and watching storage volumes. setActivity must run first; chooseINotePdf and
 * calcUriFileSha1 skip their work when no activity is set, while the share, open, storage and
 * getUriForFile helpers use it without a check. Results return either as values or as events sent
 * through GZBridgeService.noticeEvent. Every hashing overload ends in hash(algorithm, buffer_size,
 * inputs), which streams each input through one MessageDigest and closes it.
 */
package cn.wellalin.gzapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseUtils {
    /**
     * Shared by every activity-based helper below; each setActivity call replaces it.
     */
    private static Activity activity;
    private static Handler handler;

    /**
     * Must be called before any helper that starts intents, opens content URIs or registers
     * receivers; the most recent call wins.
     */
    static void setActivity(Activity thisActivity, Handler h){
        activity = thisActivity;
        handler = h;
    }

    /**
     * Passed to startActivityForResult by chooseINotePdf; the activity's onActivityResult matches
     * this code and hands the returned Intent to handleChooseInotePdfResult.
     */
    public static final int REQUEST_CODE_CHOOSE_INOTE_PDF = 221001;

    /**
     * Opens the system document picker limited to PDFs, or does nothing when no activity is set;
     * the picked document arrives later in the activity's onActivityResult.
     */
    public static void chooseINotePdf(){
        if(activity!=null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
            activity.startActivityForResult(intent,REQUEST_CODE_CHOOSE_INOTE_PDF);
        }
    }

    /**
     * Reports the picked document as a getINotePdf event whose payload is a JSON object holding
     * pdfUri; a result without a URI sends nothing.
     */
    public static void handleChooseInotePdfResult(Intent intent){
        Uri uri = intent.getData();
        if (null != uri){
            try{
                JSONObject json = new JSONObject();
                json.put("pdfUri",uri.toString());
                GZBridgeService.noticeEvent("getINotePdf",0L,"success",json.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the first page of a PDF to a JPEG at quality 70, scaled down to fit inside maxWidth
     * by maxHeight with its aspect ratio kept; pages already inside the box are not enlarged.
     * Returns false if the file cannot be opened, has no pages, or rendering or writing fails.
     */
    public static boolean genPdfFaceImage(String pdfFile, String outputImage, int maxWidth, int maxHeight) {
        boolean ret = false;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(pdfFile), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An open failure is only printed, which leaves the descriptor null and the result false.
        if (fileDescriptor != null) {
            // PdfRenderer takes ownership of the descriptor and closes it when the renderer is
            // closed at the end of this block.
            try (PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {
                if (renderer.getPageCount() > 0) {
                    try (PdfRenderer.Page page = renderer.openPage(0)) {
                        int originalWidth = page.getWidth();
                        int originalHeight = page.getHeight();
                        int renderWidth = originalWidth;
                        int renderHeight = originalHeight;
                        // Width is fitted first, then height. Example: a 1000 by 2000 page with a
                        // 500 by 500 box becomes 500 by 1000 after the first step and 250 by 500
                        // after the second; integer division can drop a fraction of a pixel.
                        if (originalWidth > maxWidth) {
                            renderWidth = maxWidth;
                            renderHeight = originalHeight * maxWidth / originalWidth;
                        }
                        if (renderHeight > maxHeight) {
                            renderWidth = renderWidth * maxHeight / renderHeight;
                            renderHeight = maxHeight;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(renderWidth,renderHeight,Bitmap.Config.ARGB_8888);
                        page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        File output_file = new File(outputImage);
                        // An existing output file is overwritten. If the parent directory is
                        // missing, createNewFile throws, the catch below prints it, and the method
                        // returns false.
                        if(!output_file.exists()){
                            output_file.createNewFile();
                        }
                        if(output_file.exists()){
                            try (FileOutputStream out = new FileOutputStream(output_file)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            }
                            ret = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String calcUriFileSha1(String uriOrFile){
        String ret = "";
        if(activity!=null) {
            InputStream stream = null;
            try {
                if (uriOrFile.startsWith("content://")) {
                    stream = activity.getContentResolver().openInputStream(Uri.parse(uriOrFile));
                } else{
                    if (uriOrFile.startsWith("file://")) {
                        uriOrFile = uriOrFile.substring(7);
                    }
                    stream = new FileInputStream(uriOrFile);
                }

                // hash() closes the stream
                ret = sha1(stream, 4096);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the digest as 32 lowercase hex characters.
     */
    public static String md5(byte[] data) {
        return md5(data, 0, data.length);
    }

    public static String md5(byte[] data, int start, int len) {
        InputStream input = new ByteArrayInputStream(data, start, len);
        // The buffer holds half the slice plus one byte, so any slice is consumed in at most two
        // reads; for example 10 bytes use a 6-byte buffer, read as 6 and then 4.
        return md5(input, len / 2 + 1);
    }

    public static String md5(InputStream input, int buffer_size) {
        return hashHex("MD5", input, buffer_size);
    }

    public static String md5_16(byte[] data){
        return md5_16(data, 0, data.length);
    }

    /**
     * Keeps characters 8 through 23 of the 32-character hex digest, which are digest bytes 4
     * through 11.
     */
    public static String md5_16(byte[] data, int start, int len){
        String s32 = md5(new ByteArrayInputStream(data, start, len), len / 2 + 1);
        return s32.substring(8,24);
    }

    public static String md5_16(InputStream data, int buffer_size){
        String s32 = md5(data,buffer_size);
        return s32.substring(8,24);
    }


    public static String sha1(byte[] data) {
        return sha1(data, 0, data.length);
    }

    public static String sha1(byte[] data, int start, int len) {
        InputStream input = new ByteArrayInputStream(data, start, len);
        return sha1(input, len / 2 + 1);
    }

    public static String sha1(InputStream input, int buffer_size) {
        // MessageDigest matches algorithm names without regard to case, so sha-1 selects SHA-1.
        return hashHex("sha-1", input, buffer_size);
    }

    public static String sha256(byte[] data) {
        return sha256(data, 0, data.length);
    }

    public static String sha256(byte[] data, int start, int len) {
        InputStream input = new ByteArrayInputStream(data, start, len);
        return sha256(input, len / 2 + 1);
    }

    public static String sha256(InputStream input, int buffer_size) {
        return hashHex("sha-256", input, buffer_size);
    }

    public static String sha384(byte[] data) {
        return sha384(data, 0, data.length);
    }

    public static String sha384(byte[] data, int start, int len) {
        InputStream input = new ByteArrayInputStream(data, start, len);
        return sha384(input, len / 2 + 1);
    }

    public static String sha384(InputStream input, int buffer_size) {
        return hashHex("sha-384", input, buffer_size);
    }

    public static String sha512(byte[] data) {
        return sha512(data, 0, data.length);
    }

    public static String sha512(byte[] data, int start, int len) {
        InputStream input = new ByteArrayInputStream(data, start, len);
        return sha512(input, len / 2 + 1);
    }

    public static String sha512(InputStream input, int buffer_size) {
        return hashHex("sha-512", input, buffer_size);
    }

    /**
     * Writes two hex digits per byte for data from offset up to offset plus len, high nibble
     * first. The mask after the shift is needed because bytes are signed: 0xA5 is -91, -91 >> 4 is
     * -6, and -6 & 0x0F is 10, giving "a5".
     */
    public static String toHex(byte[] data, int offset, int len, boolean lowercase) {
        char[] bytes;
        if (lowercase) {
            bytes = "0123456789abcdef".toCharArray();
        } else {
            bytes = "0123456789ABCDEF".toCharArray();
        }

        StringBuilder sb = new StringBuilder(len * 2);

        for (int i = offset, pos = offset + len; i < pos; i++) {
            byte value = data[i];
            sb.append(bytes[value >> 4 & 0x0F]);
            sb.append(bytes[value & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * The stream is closed afterwards, and a read failure or an unknown algorithm surfaces as a
     * RuntimeException.
     */
    public static String hashHex(String algorithm, InputStream stream, int buffer_size) {
        byte[] data = hash(algorithm, buffer_size, stream);
        return toHex(data, 0, data.length, true);
    }

    /**
     * Digests the arrays in order as if they were one concatenated array; an unknown algorithm
     * name is rethrown as a RuntimeException.
     */
    public static byte[] hash(String algorithm, byte[]... data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            for (byte[] bs : data) {
                digest.update(bs, 0, bs.length);
            }

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every stream goes through one digest in order, so the result equals the hash of their
     * concatenation. Every stream is closed in finally even when reading fails, and any failure is
     * rethrown as a RuntimeException. buffer_size must be at least 1, because a zero-length buffer
     * makes read return 0 and the loop never ends.
     */
    public static byte[] hash(String algorithm, int buffer_size, InputStream... inputs) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            byte[] buffer = new byte[buffer_size];
            int read;
            for (InputStream input : inputs) {
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }

            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            for (InputStream it : inputs) {
                try {
                    it.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //检查证书
    private static String derHexContent;
    /**
     * PEM text of the custom root CA, tried only when the hex-encoded DER in derHexContent is
     * absent or does not parse.
     */
    private static String pemContent;
    /**
     * Parsed once and then cached: getCustomerRootCaCert parses only while this is null, so later
     * setCustomerCaRootCert calls store new inputs but keep an already parsed certificate.
     */
    private static X509Certificate rootCert;

    /**
     * Stores both encodings and parses right away so the certificate is ready before first use;
     * either argument may be null.
     */
    public static void setCustomerCaRootCert(String derHex,String pem){
        derHexContent = derHex;
        pemContent = pem;
        getCustomerRootCaCert();
    }

    /**
     * Tries the hex-encoded DER first and falls back to PEM only when that produced no
     * certificate. Returns null when neither input is set or both fail to parse; parse errors are
     * only printed.
     */
    public static X509Certificate getCustomerRootCaCert() {
        if(rootCert==null && derHexContent!=null){
            try {
                InputStream inputStream = new ByteArrayInputStream(BaseUtils.hexToByte(derHexContent));
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                rootCert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(rootCert==null && pemContent!=null){
            try {
                // PEM is plain ASCII, so the platform default charset used by getBytes encodes it
                // correctly.
                InputStream inputStream = new ByteArrayInputStream(pemContent.getBytes());
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                rootCert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return rootCert;
    }

    /**
     * 将16进制String字符串转换为byte[]
     *
     * @param str 16进制String字符串
     * @return 返回byte[]数组
     */
    public static byte[] hexToByte(String str) {
        // Reads two characters per byte, so an odd trailing character is ignored: "abc" yields the
        // single byte 0xab. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
        }
        return bytes;
    }

    /**
     * Parses this process's /proc status file into key/value pairs and returns JSON with memory,
     * which is VmRSS converted to bytes, and threads. Missing keys are left out, and any failure
     * returns "{}".
     */
    public static String getProcessRealMemory(){
        BufferedReader reader = null;
        try {
            //从 /proc/[pid]/status 读取 VmRSS 和 Threads
            int pid = android.os.Process.myPid();
            String filePath = "/proc/" + pid + "/status";
            FileInputStream stream = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8));
            String line;
            Map<String,String> map = new HashMap<String,String>();
            Log.d("BaseUtils","------------------/proc/[pid]/status--------------------------");
            while ((line = reader.readLine()) !=null){
                Log.d("BaseUtils","****"+line);
                if(!TextUtils.isEmpty(line)){
                    // A line with more than one colon splits into more than two parts and is
                    // skipped; the VmRSS and Threads lines have only one colon.
                    String[] kv = line.split(":");
                    if(kv.length==2){
                        String key = kv[0].trim();
                        String val = kv[1].trim();
                        if(!TextUtils.isEmpty(key)){
                            map.put(key,val);
                        }
                    }
                }
            }
            JSONObject ret = new JSONObject();
            if(map.containsKey("VmRSS")){
                // VmRSS reads like "2048 kB"; its first token times 1024L gives bytes in long
                // arithmetic, here 2097152.
                long RSS = Integer.parseInt(map.get("VmRSS").split(" ")[0])*1024L;
                ret.put("memory",RSS);
            }
            if(map.containsKey("Threads")){
                int Threads = Integer.parseInt(map.get("Threads"));
                ret.put("threads",Threads);
            }
            return ret.toString();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(reader!=null){
                try{
                    reader.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return "{}";
    }

    /**
     * Image MIME types take the ACTION_VIEW branch in shareFile, so images open in a viewer
     * chooser instead of a send target.
     */
    public static void shareImage(String title, String desc,String filename, int request_code){
        shareFile(title,desc,filename,"image/*", request_code);
    }

    /**
     * Builds a chooser for the file's FileProvider URI with read permission granted; image types
     * use ACTION_VIEW and all others use ACTION_SEND. A request_code of -1 starts without a
     * result. Any failure, including the RuntimeException from getUriForFile, is only logged.
     */
    public static void shareFile(String title, String desc,String filename,String mimeType, int request_code){
        try {
            Intent intent = new Intent(mimeType!=null && mimeType.startsWith("image/") ? Intent.ACTION_VIEW : Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, desc);
            Uri uri = BaseUtils.getUriForFile(filename);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The URI goes both into EXTRA_STREAM, which send targets read, and into the intent
            // data, which view targets read.
            intent.setDataAndType(uri,mimeType);
            Intent chooser = Intent.createChooser(intent, title);
            if(request_code!=-1) {
                activity.startActivityForResult(chooser, request_code);
            }else{
                activity.startActivity(chooser);
            }
        } catch(Exception e) {
            Log.e("BaseUtils",Log.getStackTraceString(e));
        }
    }

    /**
     * Shares plain text through a chooser; no file URI or permission flag is involved.
     */
    public static void shareLink(String title,String text){
       try {
           Intent intent = new Intent(Intent.ACTION_SEND);
           intent.putExtra(Intent.EXTRA_TEXT, text);
           intent.setType("text/plain");
           Intent chooser = Intent.createChooser(intent, title);
           activity.startActivity(chooser);
       }catch (Exception e){
           Log.e("BaseUtils",Log.getStackTraceString(e));
       }
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match the provider the app
     * declares. On failure, a genFileProviderUriFailed event is sent before the error is rethrown
     * as a RuntimeException.
     */
    public static Uri getUriForFile(String  path){
        try{
            return FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", new File(path));
        }catch (Exception e){
            GZBridgeService.noticeEvent("genFileProviderUriFailed",0L,null,null);
            throw new RuntimeException(e);
        }
    }

    /**
     * Behaves like openDefault with the MIME type fixed to application/pdf.
     */
    public static void openPdf(String title,String path){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = getUriForFile(path);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setDataAndType(uri, "application/pdf");
            Intent chooser = Intent.createChooser(intent, title);
            activity.startActivity(chooser);
        }catch (Exception e){
            Log.e("BaseUtils",Log.getStackTraceString(e));
        }
    }

    /**
     * Opens the file in a chooser of viewers for mimeType; failures, such as a path the
     * FileProvider cannot map, are only logged.
     */
    public static void openDefault(String title, String path, String mimeType){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = getUriForFile(path);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setDataAndType(uri, mimeType);
            Intent chooser = Intent.createChooser(intent, title);
            activity.startActivity(chooser);
        }catch (Exception e){
            Log.e("BaseUtils",Log.getStackTraceString(e));
        }
    }

    /**
     * Builds a PDF with one page per image path in the images array of the json argument. Every
     * page is width by height millimetres, and each image is stretched to fill its whole page
     * regardless of its aspect ratio. Returns true only after the document has been written.
     */
    public static boolean genPdfFromImages(String json, String output){
        boolean ret = false;
        try{
            JSONObject param = new JSONObject(json);
            JSONArray images = param.getJSONArray("images");
            final float INCHES_OF_MM = 0.0393701f;
            float page_width = (float)param.getDouble("width") * INCHES_OF_MM;
            float page_height = (float)param.getDouble("height") * INCHES_OF_MM;
            final int PT_RESOLUTION = 72;
            // Millimetres become inches and then points at 72 per inch, truncated: a 210 by 297 mm
            // A4 page gives 595 by 841 points.
            int pdf_page_width = (int) (page_width*PT_RESOLUTION);
            int pdf_page_height = (int) (page_height*PT_RESOLUTION);

            PdfDocument pdfDocument = new PdfDocument();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            for(int i=0;i<images.length();i++){
                // Each page's number is the zero-based index of its image.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdf_page_width,pdf_page_height,i)
                        .setContentRect(new Rect(0,0,pdf_page_width,pdf_page_height))
                        .create();

                String image_file = images.getString(i);

                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();

                // An unreadable image makes decodeFile return null, drawBitmap then throws, and
                // the whole call returns false.
                Bitmap bitmap = BitmapFactory.decodeFile(image_file);
                canvas.drawBitmap(bitmap,null,
                        new Rect(0,0,canvas.getWidth(),canvas.getHeight()),paint);

                pdfDocument.finishPage(page);
            }

            File outputFile = new File(output);
            if(!outputFile.exists()){
                outputFile.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                pdfDocument.writeTo(out);
            }
            // Closing releases the document's native resources, so it must come after writeTo.
            pdfDocument.close();
            ret = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns a JSON array of every non-primary storage volume whose state is one of the six
     * handled below. Each item holds state as a short lowercase word, plus label, dir and
     * removable. A failure on one volume drops only that volume.
     */
    public static String getStorageVolumesArrayString(){
        JSONArray ret = new JSONArray();
        StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
        if(null!=storageManager){
            for(StorageVolume volume:storageManager.getStorageVolumes()){
                if(volume.isPrimary()){
                    continue;
                }
                try {
                    String state = volume.getState();
                    switch (state){
                        case Environment.MEDIA_UNMOUNTED:
                            state="unmounted";
                            break;
                        case Environment.MEDIA_CHECKING:
                            state="checking";
                            break;
                        case Environment.MEDIA_MOUNTED:
                            state="mounted";
                            break;
                        case Environment.MEDIA_EJECTING:
                            state="ejecting";
                            break;
                        case Environment.MEDIA_BAD_REMOVAL:
                            state="bad_removal";
                            break;
                        case Environment.MEDIA_REMOVED:
                            state="removed";
                            break;
                        default:
                            //其他状态跳过
                            continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("state",state);
                    String path = null;
                    // API 30 and later expose getDirectory; older versions reach getPath by
                    // reflection. When no path is found, dir is null and JSONObject.put removes
                    // the key, so the item has no dir.
                    if(Build.VERSION.SDK_INT>=30){
                        File pathFile = volume.getDirectory();
                        if(pathFile!=null){
                            path=pathFile.getAbsolutePath();
                        }
                    }else{
                        try {
                            Method method = volume.getClass().getDeclaredMethod("getPath");
                            method.setAccessible(true);
                            path=(String)method.invoke(volume);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    try {
                        // getUserLabel is called by reflection; if the call fails, the item has no
                        // label key.
                        Method method = volume.getClass().getDeclaredMethod("getUserLabel");
                        method.setAccessible(true);
                        item.put("label",(String) method.invoke(volume));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    item.put("dir",path);
                    item.put("removable",volume.isRemovable());
                    ret.put(item);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return ret.toString();
    }

    /**
     * Registers a receiver on the activity that sends a storageVolumeMayChanged event for any
     * media broadcast in the filter; the event says nothing about which volume changed.
     */
    public static void regStorageVolumeCallback(){
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GZBridgeService.noticeEvent("storageVolumeMayChanged",0L,"","");
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        activity.registerReceiver(receiver,filter);
    }
}
