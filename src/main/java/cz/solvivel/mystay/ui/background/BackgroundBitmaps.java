package cz.solvivel.mystay.ui.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads background bitmaps for a page and keeps gallery images in a memory cache whose size is
 * measured in bytes.
 */
public class BackgroundBitmaps {
	private static final String TAG = BackgroundBitmaps.class.getSimpleName();

	/** Paměťová cache pro obrázky galerie */
	private LruCache<String, Bitmap> mMemoryCache;

	
	/** pole s načtenými bitmapami */
	public List<Bitmap> mBitmaps;
	
	/**
	 * Inicializuje paměťovou cache jako podíl maximální paměti aplikace.
	 * @param cacheSizeInPercent 10 = 10% - velikost cache (při hodnotě <= 0 se použije 10)
	 */
	public BackgroundBitmaps(int cacheSizeInPercent) {
		if (cacheSizeInPercent <= 0) {
			cacheSizeInPercent = 10;
		}

		mBitmaps = new ArrayList<Bitmap>();
		
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		
		// Example: with a 64 MB heap limit and 10 percent, the cache holds about 6,710,886 bytes
		// of bitmaps.
		int realCacheSize = (int) (maxMemory * (cacheSizeInPercent / 100.0));

		mMemoryCache = new LruCache<String, Bitmap>(realCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return BitmapUtils.getSizeInBytes(bitmap);
			}
		};
	}
	
	
	/**
	 * Načte bitmapy pozadí pro zadanou stránku, když žádné nejsou, vrátí výchozí bitmapu
	 * @param context
	 * @param dbHelper
	 * @param menuPageId
	 */
	public List<Bitmap> getBgBitmaps(Context context, DatabaseHelper dbHelper, int menuPageId) {
			// Only content marked as background is used. Its gallery extra data wins over
			// annotation_image, which is read only when there is no extra data.
			List<Bitmap> result = new ArrayList<Bitmap>();
			List<Content> list = dbHelper.loadContentListByParent(menuPageId, true);
			if (list != null && list.size() > 0) {
				
				for (Content content : list) {
					if(content.isBackground()){
						List<ExtraData> extraDataList = content.getExtraData();
						if(extraDataList.size()>0){
							for (ExtraData rowData : extraDataList) {
								result.addAll(processExtraData(rowData));
							}
							
						}else{
							if(content.annotation_image!=null&&!content.annotation_image.equals("")){
								Bitmap bmp = WebUtils.getInstance().loadBitmap(content.annotation_image);
								if (bmp != null) {
									result.add(bmp);
								}
							}
						}
					}
				}
			}
			// Falls back to the bundled bg1 drawable, so the result is never empty.
			if(result.isEmpty()){
				Log.i(TAG, "Load default bitmap");
				result.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg1));
			}
			return result;
	
	}


	/**
	 * Načte bitmapu galerie, nejdřív z paměťové cache
	 * @param rowData
	 */
	private List<Bitmap> processExtraData(ExtraData rowData) {
		List<Bitmap> result = new ArrayList<Bitmap>();
		Bitmap bmp;
		if (rowData.getContentType() == Content.ContentType.Gallery) {
			ExtraDataGallery gal = (ExtraDataGallery) rowData; 
			if (!TextUtils.isEmpty(gal.image)) {
				 bmp = mMemoryCache.get(gal.image);
				if (bmp != null) {
					Log.i(TAG, "Loaded image from memory cache");
					result.add(bmp);
				} else {
					bmp = WebUtils.getInstance().loadBitmap(gal.image);
					if (bmp != null) {
						// Checks the cache again before putting, so an entry cached after the
						// first lookup is not replaced.
						if (mMemoryCache.get(gal.image) == null) {
							mMemoryCache.put(gal.image, bmp);
						}
						result.add(bmp);
					}				
				}
			}
		}
		return result;
	}
	
}
