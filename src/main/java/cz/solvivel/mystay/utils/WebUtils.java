package cz.solvivel.mystay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.WebImage;

import cz.solvivel.mystay.cache.DiskCache;
import cz.solvivel.mystay.interfaces.WebImageCallback;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WebUtils {

    /**
     * Holds encoded image bytes keyed by the full image URL; loadBitmap, loadImg and
     * replaceLocalImages all check it with that same URL.
     */
    private final DiskCache diskCache;
    /**
     * Decoded bitmaps keyed by URL, shared between loadBitmap and
     * DownloadBitmapTask.onPostExecute; its capacity is a byte budget fixed once in initCache.
     */
    private LruCache<String,Bitmap> memoryCache;
    private final Context context;
    /**
     * Stays null until init is called; calling init again replaces it with an instance that has
     * new, empty caches.
     */
    private static WebUtils instance;
    
    /**
     * Must be called before any getInstance() call, because getInstance returns whatever is stored
     * here, including null.
     */
    public static void init(Context context) {
        instance = new WebUtils(context);
    }

    public static WebUtils getInstance() {
        return instance;
    }

    /**
     * The memory cache size is read from DataSource only here, so a changed percentage takes
     * effect only when init builds a new instance.
     */
    private WebUtils(Context context) {
        this.context = context;
        initCache(DataSource.getImageMemoryCacheSizePercent());
        diskCache = new DiskCache(this.context);
        diskCache.init(context);
    }
    
    /**
     * Initializes in-memory cache
     * @param cacheSizePercent share of the max VM memory in percent, 10 if not positive
     */
    private void initCache(int cacheSizePercent) {
        int maxMemory = (int)Runtime.getRuntime().maxMemory();     //Max available VM memory in bytes
        final int cacheDefaultSize = 10;//If no cache size has been received
        // Example: with a 268435456-byte heap limit and a percent of 0, the default 10 applies,
        // giving 268435456 * 0.10 = 26843545 bytes of bitmaps before least-recently-used entries
        // are evicted.
        int realCacheSize = (int)(maxMemory * (((cacheSizePercent <= 0 ? cacheDefaultSize : cacheSizePercent)/(double)100)));

        memoryCache = new LruCache<String,Bitmap>(realCacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {        //The cache size is measured in bytes rather than number of items.
                return BitmapUtils.getSizeInBytes(bitmap);
            }
        };
    }

    /**
     * Uses the default page template from the assets folder.
     */
    public String loadContainerFile() {
        return loadContainerFile("www/infoContainer.html");
    }
    
    /**
     * Reads an asset as UTF-8 text and returns null if the asset is missing or reading fails, so
     * callers passing the result on to expandTemplate also end up with null.
     */
    public String loadContainerFile(String filename) {
        String content = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = this.context.getAssets().open(filename);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
    
            // readLine drops line endings, so each line gets "\n" back; a file without a final
            // newline gains one.
            while ((str = in.readLine()) != null) {
                buf.append(str).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
        }
        
        return content;
    }

    public String loadContainerFile3() {
        return loadContainerFile("www/infoContainer3.html");
    }

    /**
     * Same reading steps as loadContainerFile, fixed to the contact template; it returns null on
     * any failure.
     */
    public String loadContainerContactFile() {
        String content = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = this.context.getAssets().open("www/infoContainerContact.html");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
        }

        return content;
    }

    /**
     * Returns true only when non-null content was written; null content or an IOException gives
     * false and leaves any earlier file in place or partly written.
     */
    public boolean saveServerCss(String content) {
        boolean result = false;

        if (content != null) {
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE overwrites the previous file; getBytes uses the platform default
                // charset, which on Android is UTF-8, matching the UTF-8 reader in loadServerCss.
                fos = context.openFileOutput("server-style.css", Context.MODE_PRIVATE);
                fos.write(content.getBytes());
                fos.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads back the file written by saveServerCss; it returns null if nothing has been saved yet
     * or reading fails.
     */
    public String loadServerCss() {
        String content = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.openFileInput("server-style.css");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
        }

        return content;
    }
    
    public String makeHtml(String container, String itemContent) {
        return expandTemplate(container, itemContent);
    }

    public String makeHtml(String container, String itemContent, String themeCss) {
        return expandTemplate(container, itemContent, null, themeCss, null, null);
    }

    /**
     * Loads the default template itself, so the caller passes only the page body and the theme
     * CSS.
     */
    public String makeHtmlNoScale(String html, String themeCss) {
        String container = loadContainerFile();
        return expandTemplate(container, html, null, themeCss, null, null);
    }

    /**
     * Uses the contact template with no CSS, annotation or footer buttons.
     */
    public String makeHtmlNoScaleContact(String html) {
        String container = loadContainerContactFile();
        return expandTemplate(container, html);
    }

    private String expandTemplate(String container, String itemContent) {
        return expandTemplate(container, itemContent, null, null, null, null);
    }

    public String makeHtmlAnotace(String container, String itemContent, String anotace, String themeCss){
        return makeHtmlAnotace(container,itemContent,anotace,themeCss,null,null);
    }
    public String makeHtmlAnotace(String container, String itemContent, String anotace, String themeCss, String hotelSpaLabel, String spaListLabel)
    {
        return expandTemplate(container, itemContent, anotace, themeCss, hotelSpaLabel, spaListLabel);
    }

    /**
     * Fills the template's placeholders in a fixed order: theme CSS for "%€", footer buttons for
     * "%#", annotation for "%$", then the item content for "%@". A value inserted earlier is
     * scanned by the later replacements, while itemContent, inserted last, is never scanned. The
     * result is null when container is null or has no "%@", even if other placeholders were
     * filled; itemContent must be non-null whenever "%@" is present.
     */
    private String expandTemplate(String container, String itemContent, String anotace, String themeCss, String hotelSpaLabel, String spaListLabel) {
        if (container != null){
            // A null or empty theme removes the placeholder, so no literal marker is left in the
            // page.
            if (container.contains("%\u20ac")){
                if (!TextUtils.isEmpty(themeCss)) {
                    container = container.replace("%\u20ac", themeCss);
                }else{
                    container = container.replace("%\u20ac", "");
                }

            }

            // Each non-null label adds one centered button whose link is handled by the page's
            // link handler. Example: both labels null gives an empty string, so "%#" simply
            // disappears.
            if(container.contains("%#")) {



                StringBuilder sbFooterAppend = new StringBuilder();

                // Only null skips a button; an empty label still produces a button with no text.
                if(hotelSpaLabel != null) {
                    String hotelSpaTag = "<div id=\"headerAppend\"><p style=\"text-align: center;\"><a class=\"menu-button\" href=\"redir:100\">#@</a></p></div>";
                    hotelSpaTag = hotelSpaTag.replace("#@", hotelSpaLabel);
                    sbFooterAppend.append(hotelSpaTag);
                }

                if(spaListLabel != null) {
                    String spaListTag = "<div id=\"headerAppend\"><p style=\"text-align: center;\"><a class=\"menu-button\" href=\"redir:101\">#@</a></p></div>";
                    spaListTag = spaListTag.replace("#@", spaListLabel);
                    sbFooterAppend.append(spaListTag);
                }

                container = container.replace("%#", sbFooterAppend.toString());
            }

            // An empty or null annotation removes the placeholder, as with the theme CSS.
            if(container.contains("%$") ){

                if (!TextUtils.isEmpty(anotace)) {
                    container = container.replace("%$", anotace);
                }else{
                    container = container.replace("%$", "");
                }

            }

            if(container.contains("%@")) {
                return container.replace("%@", itemContent);
            }
        }

        return null;
    }



    /**
     * Shows a bitmap the caller already has; both ids must resolve inside layout, because neither
     * view is checked for null.
     */
    public void loadImg(View layout, int img_id, int progress_res, Bitmap bmp) {
        ImageView iv = (ImageView) layout.findViewById(img_id);
        View pr = layout.findViewById(progress_res);
        iv.setVisibility(View.VISIBLE);
        iv.setImageBitmap(bmp);
        pr.setVisibility(View.INVISIBLE);
    }

    public void loadImg(View layout, int img_id, int progress_res, String url, WebImageCallback callback) {
        loadImg(layout, img_id, progress_res, url, callback, -1);
    }

    /**
     * A progress_res of -1 means there is no progress view, and null is passed on instead.
     */
    public void loadImg(View layout, int img_id, int progress_res, String url, WebImageCallback callback, int maxSize) {
        ImageView iv = (ImageView) layout.findViewById(img_id);
        View pr = progress_res != -1 ? layout.findViewById(progress_res) : null;
        
        loadImg(iv, pr, url, callback, maxSize);
    }

    /**
     * Hands display to AQuery's WebImage, which shows the image inside the given WebView; this
     * path bypasses this class's caches.
     */
    public void loadImg(WebView webView, View pr, String url, boolean zoom, boolean control, int color) {
        WebImage wi = new WebImage(webView, url, pr, zoom, control, color);
        wi.load();
    }

    public void loadImg(ImageView iv, View progress, String url, WebImageCallback callback) {
        loadImg(iv, progress, url, callback, -1);
    }

    /**
     * Nothing happens for an empty URL or a null ImageView. A cached image is shown at once;
     * otherwise, when online, AQuery downloads it for display. When a callback is given, it
     * receives the bitmap instead of the view being updated.
     */
    public void loadImg(ImageView iv, View progress, String url, WebImageCallback callback, int maxSize) {
        boolean existInCache = true;

        if(!TextUtils.isEmpty(url) && iv != null) {
            if(progress != null) {
                progress.setVisibility(View.VISIBLE);
            }

            // On a miss this call has already started a background DownloadBitmapTask that will
            // fill the caches later, separately from the AQuery request below.
            Bitmap bmp = loadBitmap(url, maxSize);
            if(bmp != null) {
                if(callback != null) {
                    callback.callback(url, iv, bmp, null);
                } else {
                    recycleOldBitmap(iv);
                    iv.setImageBitmap(bmp);
                    iv.setVisibility(View.VISIBLE);
                }

                if(progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            } else {
                existInCache = false;
            }

            // Runs the network request only on a cache miss; an offline miss leaves the ImageView
            // as it was.
            if(OSUtils.isOnline(context) && !existInCache) {
                AQuery aq = new AQuery(context);
                // The two false flags and zero sizes are passed to AQuery as they stand; the
                // callback below writes the result to the disk cache.
                aq.id(iv).progress(progress).image(url, false, false, 0, 0, new BitmapAjaxCallback() {

                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        if (bm != null) {
                            try {
                                // Storing the bytes under the URL lets the next loadBitmap find
                                // the image through diskCache.fileExists. A storage failure is
                                // only logged, and the image is still shown.
                                byte[] bitmapData = BitmapUtils.convertToByteArray(bm);
                                diskCache.storeFile(url, bitmapData);
                            } catch (Exception e) {
                                Log.e("WebUtils", "loadImg(): " + url, e);
                            }

                            if (callback != null) {
                                callback.callback(url, iv, bm, status);
                            } else {
                                recycleOldBitmap(iv);
                                iv.setImageBitmap(bm);
                                iv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.w("WebUtils", "loadImg(): Could not download image " + url);
                        }
                    }
                });
            } else {
                // Reached when the image came from the cache or the device is offline; in both
                // cases no request is pending, so the spinner is hidden.
                if(progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static void recycleOldBitmap(ImageView iv) {
    }

    public Bitmap loadBitmap(String url) {
        return loadBitmap(url, -1);
    }

    /**
     * Returns a bitmap synchronously from memory, disk or assets. If none holds it, it starts a
     * download and returns null, so callers must handle null and request again later. A maxSize of
     * zero or below disables resizing; any exception is logged and the current value, usually
     * null, is returned.
     */
    public Bitmap loadBitmap(String url, int maxSize) {
        Bitmap bitmap = null;
        
        Log.v("WebUtils", "loadBitmap(): loading " + url);

        if (url != null) {
            try {
                bitmap = memoryCache.get(url);
                
                Log.v("WebUtils", "loadBitmap():In-memory image cache size: " + memoryCache.size());
                // A recycled bitmap cannot be drawn, so it counts as a miss and is loaded again.
                if(bitmap == null || bitmap.isRecycled()) {
                    if(diskCache.fileExists(url)) {
                        Log.i("WebUtils", "loadBitmap(): image from disk cache: " + url);
                        // Disk hits are copied into memory so the next request skips disk access.
                        bitmap = diskCache.loadBitmap(url);
                        
                        Log.v("WebUtils", "loadBitmap(): bitmap size: " + bitmap.getByteCount());

                        memoryCache.put(url, bitmap);
                    } else if(fileExistsInAssets(url)) {
                        Log.i("WebUtils", "loadBitmap(): image from asset: " + url);

                        bitmap = getBitmapAsset(url);
                        
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();
                        // Assets are bundled at full size, so they are scaled here to the
                        // requested maxSize.
                        bitmap = resizeBitmap(bitmap, maxSize);
                        
                        // Only a resized asset is written to the disk cache; an unchanged one is
                        // read from assets again next time.
                        if(h != bitmap.getHeight() || w != bitmap.getWidth()) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            diskCache.storeFile(url, byteArray);
                        }

                        Log.v("WebUtils", "loadBitmap(): bitmap size: " + bitmap.getByteCount());
                        memoryCache.put(url, bitmap);

                    } else {
                        Log.i("WebUtils", "loadBitmap(): image not found, downloading: " + url);
                        // The task keeps maxSize so the downloaded image is scaled the same way as
                        // an asset would be.
                        new DownloadBitmapTask(context).setMaxSize(maxSize).execute(url);
                    }
                } else {
                    Log.i("WebUtils", "loadBitmap(): image from memory cache: " + url);
                    Log.v("WebUtils", "loadBitmap(): bitmap size: " + bitmap.getByteCount());
                }
            } catch (Exception e) {
                Log.e("WebUtils", "loadBitmap(): " + url, e);
            }
        }
        
        return bitmap;
    }

    private Bitmap getBitmapAsset(String url) {
        InputStream is = null;
        Bitmap bmp = null;
        
        try {
            is = context.getAssets().open("web_images/" + getUrlFileName(url));
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.v("WebUtils", "getBitmapAsset(): " + url, e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("WebUtils", "getBitmapAsset(): " + url, e);
                }
            }
        }

        return bmp;
    }   
    
    /**
     * Decides existence by decoding the whole image, so a file that exists but cannot be decoded
     * counts as absent.
     */
    public boolean fileExistsInAssets(String url) {
        Bitmap bm = getBitmapAsset(url);
        return bm != null;
    }
    
    /**
     * Returns the text after the last '/', or the whole string when there is none, because
     * lastIndexOf gives -1 and the start becomes 0. Example: "img/photo.jpg" gives "photo.jpg". A
     * null url gives null.
     */
    public String getUrlFileName(String url) {
        String name = null;
        
        try{
            name = url.substring(url.lastIndexOf('/')+1, url.length());
        }catch(Exception e){
        }
        
        return name;
    }

    /**
     * Collects every double-quoted src value in document order, duplicates included. Matching is
     * case-sensitive, and single-quoted attributes are not found. Example: "<img src=\"a.png\">"
     * gives ["a.png"].
     */
    public String[] findImages(String content) {
        List<String> imgs = new ArrayList<String>();
        String key = "src=\"";
        int last = 0;
        
        while(last != -1) {
            last = content.indexOf(key, last);
            
            if(last != -1) {
                // Each src=" must have a closing quote; without one, indexOf returns -1 and
                // substring throws.
                int closingQuote = content.indexOf("\"", last + key.length());
                String img = content.substring(last + key.length(), closingQuote);
                // Resuming after the closing quote stops the same attribute from being matched
                // again, and the loop ends once indexOf returns -1.
                last = closingQuote + 1;
                imgs.add(img);
            }
        }

        String[] result = new String[imgs.size()];
        imgs.toArray(result);
        
        return result;
    }
    
    /**
     * Same scan as findImages, for double-quoted href values.
     */
    public String[] findLinks(String content) {
        List<String> links = new ArrayList<String>();
        String key = "href=\"";
        int last = 0;
        
        while(last != -1) {
            last = content.indexOf(key, last);
            
            if(last != -1) {
                int closingQuote = content.indexOf("\"", last + key.length());
                String link = content.substring(last + key.length(), closingQuote);
                last = closingQuote + 1;
                links.add(link);
            }
        }

        String[] result = new String[links.size()];
        links.toArray(result);
        
        return result;
    }
    
    /**
     * Returns the text after the last '.', or the whole name when there is no dot. Example:
     * "photo.JPG" gives "JPG", which replaceLocalImages compares case-insensitively.
     */
    public String getExt(String fname) {
        return fname.substring(fname.lastIndexOf(".") + 1, fname.length());
    }

    public String replaceLocalImages(String html) {
        if (!TextUtils.isEmpty(html)) {
            // replace image URLs with local paths
            String[] images = findImages(html);
            String[] links = findLinks(html);

            for (String img : images) {
                String fname = getUrlFileName(img);
                String imgFileExt = getExt(fname);
                
                // Only these four extensions are treated as images; other src values, such as
                // scripts, are left alone.
                if (imgFileExt.equalsIgnoreCase("jpg") ||
                    imgFileExt.equalsIgnoreCase("jpeg") ||
                    imgFileExt.equalsIgnoreCase("png") ||
                    imgFileExt.equalsIgnoreCase("gif")
                    ) {
                    // The disk cache is keyed by the full URL, but the local path uses only the
                    // file name.
                    if (diskCache.fileExists(img)) {
                        fname = "file:///" + diskCache.getPath() + "/" + fname;
                        html = html.replace(img, fname);
                    } else if (fileExistsInAssets(fname)) {
                        fname = "file:///android_asset/web_images/" + fname;
                        html = html.replace(img, fname);
                    } else {
                        // The download has no maxSize, so the image is cached at full size.
                        Log.i("WebUtils", "replaceLocalImages(): image not found, downloading: " + img);
                        new DownloadBitmapTask(context).execute(img);
                    }
                }
            }

            for (String link : links) {
                String fname = getUrlFileName(link);
                String imgFileExt = getExt(fname);
                
                if (imgFileExt.equalsIgnoreCase("jpg") ||
                    imgFileExt.equalsIgnoreCase("jpeg") ||
                    imgFileExt.equalsIgnoreCase("png") ||
                    imgFileExt.equalsIgnoreCase("gif")
                    ) {
                    if (diskCache.fileExists(link)) {
                        String path = diskCache.getPath();
                        
                        if(!path.endsWith("/")) {
                            path += "/";
                        }
                        
                        if(path.startsWith("/")) {
                            path = path.substring(1);
                        }
                                    
                        fname = "file:///" + path + fname;
                        html = html.replace(link, fname);
                    } else if (fileExistsInAssets(fname)) {
                        fname = "file:///android_asset/web_images/" + fname;
                        html = html.replace(link, fname);
                    } else {
                        Log.i("WebUtils", "replaceLocalImages(): link not found, downloading: " + link);
                        new DownloadBitmapTask(context).execute(link);
                    }
                }
            }            
        }
        
        return html;
    }
    
    /**
     * Downloads one image on a worker thread, then on the UI thread decodes it, scales it and
     * stores it in both caches. Each instance can run only once, as with any AsyncTask.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private Context ctx;
        private String url;
        private byte[] rawData;
        
        /**
         * Zero or below disables resizing in resizeBitmap, which is the default when setMaxSize is
         * not called.
         */
        private int maxSize = -1;
        
        public DownloadBitmapTask(Context ctx) {
            this.ctx = ctx;
        }
        
        /**
         * Only the first URL is used. A false result means the device was offline or no bytes came
         * back; thrown errors are kept for onPostExecute, which logs them on the UI thread.
         */
        @Override
        protected Boolean doInBackground(String... urls) {
            boolean result = false;
            
            try {
                url = urls[0];
                Log.i("WebUtils", "DownloadBitmapTask doInBackground(): " + url);

                if(OSUtils.isOnline(ctx)) {
                    OkHttpDownload web = OkHttpDownload.getInstance();
                    rawData = web.getBinary(url);
                    if(rawData != null) result = true;
                } else {
                    Log.w("WebUtils", "device is offline");
                }
            } catch (Exception e) {
                exception = e;
            }
            
            return result;
        }

        /**
         * Runs on the UI thread, so its access to memoryCache is serialized with loadBitmap calls
         * made there.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("WebUtils", "Image download finished: " + result);

            if(exception != null) {
                Log.e("WebUtils", "DownloadBitmapTask onPostExecute()", exception);
            } else {
                if(result) {
                    // Skips the work if another path already cached this URL while the download
                    // ran.
                    if(memoryCache.get(url) == null) {
                        DiskCache dc = new DiskCache(ctx);
                        dc.init(context);
                        
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bytes that cannot be decoded give a null bitmap; the following calls
                            // then throw, and the catch below logs it.
                            options.inMutable = true;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
                            bitmap = resizeBitmap(bitmap, maxSize);
                            memoryCache.put(url, bitmap);
                            
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The stored bytes are the scaled bitmap re-encoded as PNG, not the
                            // bytes as downloaded; PNG is lossless, so the quality value has no
                            // effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            
                            dc.storeFile(url, byteArray);
                        } catch (Exception e) {
                            Log.e("WebUtils", "DownloadBitmapTask onPostExecute()", e);
                        }
                    }
                }
            }
        }
        
        /**
         * Returns this so it can be chained before execute, as loadBitmap does.
         */
        public DownloadBitmapTask setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }
    }

    /**
     * Scales the longer side down to maxSize and keeps the aspect ratio; smaller images, null
     * input and a maxSize of zero or below are returned unchanged.
     */
    private Bitmap resizeBitmap(Bitmap image, int maxSize) { 
        if(image != null) {
            int height = image.getHeight();
            int width = image.getWidth();

            //scale down if required
            if(maxSize > 0 && (height > maxSize || width > maxSize)) {
                double ratio = 0;

                // Example: 1600x1200 with maxSize 800 uses the width, so the ratio is 0.5 and the
                // result is 800x600. The int casts truncate, so 1000x333 becomes 500x166, and a
                // square image takes the width branch with the same result.
                if(height > width) {
                    ratio = maxSize / (double) height;
                } else {
                    ratio = maxSize / (double) width;
                }

                height = (int) (height * ratio);
                width = (int) (width * ratio);

                Log.i("WebUtils", "Resizing bitmap, " + image.getWidth() + "x" + image.getHeight() + " to " + width + "x" + height + " (ratio " + ratio + ")");
                // Passing false turns filtering off, so pixels are sampled rather than smoothed.
                image = Bitmap.createScaledBitmap(image, width, height, false);
            }
        }
        
        return image;
    }
}
