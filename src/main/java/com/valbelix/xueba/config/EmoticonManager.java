package com.valbelix.xueba.config;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.sticker.Link;
import com.valbelix.xueba.entity.sticker.StickerPack;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.ViewGifDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The member (GIF) stickers. VipEmotionTask stores the packs as JSON under "vip_emotion_1"; each
 * sticker is a Link whose flag is the text written into a post and whose url is its GIF. A flag in
 * a text is shown as its GIF once the image is in the image loader's disk cache; until then it
 * stays plain text and the download is started.
 */
public class EmoticonManager {

	/**
	 * Told of each GIF drawable put into a text, so the caller can become its callback and keep
	 * it animating.
	 */
	public interface ImageLoadCallback {
		void onGifLoaded(GifDrawable drawable);
	}

	private static EmoticonManager instance;

	private List<StickerPack> packs;
	// Every sticker of every pack, longest flag first, so a flag is never matched by a shorter one
	// it starts with.
	private List<Link> links;

	private EmoticonManager() {
	}

	public static synchronized EmoticonManager getInstance(Context context) {
		if (instance == null) {
			instance = new EmoticonManager();
		}
		return instance;
	}

	/**
	 * Drops the loaded packs; the next call reads the stored packs again.
	 */
	public synchronized void reset() {
		packs = null;
		links = null;
	}

	/**
	 * The packs for the sticker panel. The first entry stands for the built-in emoji set, the
	 * stored member packs follow.
	 */
	public synchronized List<StickerPack> getEmoticonList(Context context) {
		if (packs == null) {
			load(context);
		}
		return packs;
	}

	public synchronized List<StickerPack> reloadEmoticons(Context context) {
		reset();
		return getEmoticonList(context);
	}

	public boolean containsEmoticon(Context context, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		String string = text.toString();
		for (Link link : getLinks(context)) {
			if (string.contains(link.flag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts a GIF span over every sticker flag in text whose image is cached. view, when given,
	 * is redrawn as the GIF animates; callback, when given, receives each drawable.
	 */
	public CharSequence replaceEmoticons(Context context, TextView view, CharSequence text,
			ImageLoadCallback callback) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		List<Link> stickers = getLinks(context);
		if (stickers.isEmpty()) {
			return text;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String string = text.toString();
		int i = 0;
		while (i < string.length()) {
			Link found = null;
			for (Link link : stickers) {
				if (string.startsWith(link.flag, i)) {
					found = link;
					break;
				}
			}
			if (found == null) {
				i++;
				continue;
			}
			GifDrawable drawable = createDrawable(context, view, found);
			if (drawable != null) {
				if (callback != null) {
					callback.onGifLoaded(drawable);
				}
				builder.setSpan(new ImageSpan(drawable), i, i + found.flag.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += found.flag.length();
		}
		return builder;
	}

	/**
	 * A span showing the sticker, or null when its image is not cached yet.
	 */
	public ImageSpan createImageSpan(Context context, Link link) {
		GifDrawable drawable = createDrawable(context, null, link);
		return drawable == null ? null : new ImageSpan(drawable);
	}

	private GifDrawable createDrawable(Context context, TextView view, Link link) {
		ImageLoaderUtil.initImageLoader(context);
		String path = ImageLoaderUtil.getCachedFilePath(context, link.url);
		if (path == null) {
			// Fetched into the disk cache, so the sticker shows the next time the text is built.
			ImageLoaderUtil.displayImage(context, link.url, null);
			return null;
		}
		ViewGifDrawable drawable = new ViewGifDrawable(view, path);
		float density = context.getResources().getDisplayMetrics().density;
		int width = (int) (drawable.getIntrinsicWidth() * density);
		int height = (int) (drawable.getIntrinsicHeight() * density);
		if (width <= 0 || height <= 0) {
			return null;
		}
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}

	private synchronized List<Link> getLinks(Context context) {
		if (packs == null) {
			load(context);
		}
		return links;
	}

	private void load(Context context) {
		List<StickerPack> loadedPacks = new ArrayList<StickerPack>();
		List<Link> loadedLinks = new ArrayList<Link>();
		loadedPacks.add(new StickerPack());
		String json = PreferenceHelper.getInstance(context).getString("vip_emotion_1", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object == null) {
						continue;
					}
					StickerPack pack = new StickerPack(object);
					loadedPacks.add(pack);
					if (pack.faces != null) {
						for (Object face : pack.faces) {
							Link link = (Link) face;
							if (!TextUtils.isEmpty(link.flag)) {
								loadedLinks.add(link);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Collections.sort(loadedLinks, new Comparator<Link>() {
			@Override
			public int compare(Link a, Link b) {
				return b.flag.length() - a.flag.length();
			}
		});
		packs = loadedPacks;
		links = loadedLinks;
	}
}
