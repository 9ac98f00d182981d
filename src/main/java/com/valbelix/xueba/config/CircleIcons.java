/*
 * Static factories for small badge and icon bitmaps, each built once and then served from the
 * shared BitmapCache under a fixed string key. A miss builds the bitmap by drawing text on a
 * background drawable through PicUtils, by decoding a resource, or by drawing on a canvas, and
 * then stores it; because BitmapCache ignores null values, a failed build is retried on the next
 * call. Keys share one namespace with EmotionText's drawable-name keys and with setResourceImage's
 * numeric keys. A layout helper also sizes image views to an image's aspect ratio.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.util.PicUtils;

public class CircleIcons {
	public static Bitmap getHostBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("host");
		if (feedIcon == null) {

			// The badge is a 14dp square, converted to pixels by ToastHelper.dip2px and used for
			// both width and height.
			int height = ToastHelper.dip2px(context, 14.0F);
			String text = context.getString(R.string.circle_post_host);
			feedIcon = PicUtils.createSizedTextBitmap(
					context, 
					text, 
					height, 
					height, 
					context.getResources().getDimension(R.dimen.txt_tiny_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_post_host);

			BitmapCache.getInstance().put("host", feedIcon);
		}
		return feedIcon;
	}
	public static Bitmap getVipBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("vip");
		if (feedIcon == null) {
			
			// A plain resource decode with no text drawn; the result is cached as is.
			feedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_post_vip);
			
			BitmapCache.getInstance().put("vip", feedIcon);
		}
		return feedIcon;
	}
	public static Bitmap getTopBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("top");
		if (feedIcon == null) {
			
			// Unlike the host badge, the bitmap's size is left to PicUtils.createTextBitmap, and
			// the text uses the txt_small dimension.
			String text = context.getString(R.string.circle_post_top);
			feedIcon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_post_top);
			
			BitmapCache.getInstance().put("top", feedIcon);
		}
		return feedIcon;
	}
	public static Bitmap getEliteBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("elite");
		if (feedIcon == null) {
			
			String text = context.getString(R.string.circle_post_elite);
			feedIcon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_post_elite);
			
			BitmapCache.getInstance().put("elite", feedIcon);
		}
		return feedIcon;
	}
	public static Bitmap getHotBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("hot");
		if (feedIcon == null) {
			
			String text = context.getString(R.string.circle_post_hot);
			feedIcon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_post_hot);
			
			BitmapCache.getInstance().put("hot", feedIcon);
		}
		return feedIcon;
	}
	public static Bitmap getNewBadge(Context context) {
		Bitmap feedIcon = BitmapCache.getInstance().get("new");
		if (feedIcon == null) {
			
			String text = context.getString(R.string.circle_post_new);
			feedIcon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_post_new);
			
			BitmapCache.getInstance().put("new", feedIcon);
		}
		return feedIcon;
	}
	
	/**
	 * The question-and-answer badges below reuse the same text-on-drawable recipe as the post
	 * badges, each under its own key.
	 */
	public static Bitmap getSolvedBadge(Context context) {
		Bitmap feedicon = BitmapCache.getInstance().get("solved");
		if (feedicon == null) {
			
			String text = context.getString(R.string.qa_solved);
			feedicon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_qa_solved);
			
			BitmapCache.getInstance().put("solved", feedicon);
		}
		return feedicon;
	}
	
	public static Bitmap getQuestionTag(Context context) {
		Bitmap feedicon = BitmapCache.getInstance().get("question");
		if (feedicon == null) {
			String text = context.getString(R.string.qa_question);
			
			feedicon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_qa_tag_question);
			
			BitmapCache.getInstance().put("question", feedicon);
		}
		
		return feedicon;
	}
	
	public static Bitmap getAnswerTag(Context context) {
		Bitmap feedicon = BitmapCache.getInstance().get("answer");
		if (feedicon == null) {
			
			String text = context.getString(R.string.qa_answer);
			
			feedicon = PicUtils.createTextBitmap(
					context, 
					text, 
					context.getResources().getDimension(R.dimen.txt_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_qa_tag_answer);

			BitmapCache.getInstance().put("answer", feedicon);
		}
		return feedicon;
	}
	
	public static Bitmap getQuanBadge(Context context) {
		Bitmap feedicon = BitmapCache.getInstance().get("quan");
		if (feedicon == null) {
			
			// Fixed text drawn on the forum-host background, in the same 14dp square as the host
			// badge.
			String text = "圈";
			
			int height = ToastHelper.dip2px(context, 14.0F);

			feedicon = PicUtils.createSizedTextBitmap(
					context, 
					text, 
					height, 
					height, 
					context.getResources().getDimension(R.dimen.txt_tiny_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_forum_host);

			BitmapCache.getInstance().put("quan", feedicon);
		}
		return feedicon;
	}
	
	public static Bitmap getLevelBadge(Context context, int level) {
		// There is one cache entry per level value, so levels 3 and 12 are stored under "level3"
		// and "level12" and built separately.
		Bitmap levelBadge = BitmapCache.getInstance().get("level" + level);
		if (levelBadge == null) {
			
			int height = ToastHelper.dip2px(context, 14.0F);
			// Any integer is accepted; the level number itself is the badge text.
			String text = String.valueOf(level);
			
			levelBadge = PicUtils.createSizedTextBitmap(
					context, 
					text, 
					height, 
					height, 
					context.getResources().getDimension(R.dimen.txt_tiny_small), 
					context.getResources().getColor(R.color.white),
					R.drawable.ic_user_level_bg);
			
			BitmapCache.getInstance().put("level" + level, levelBadge);
		}
		return levelBadge;
	}
	
	public static Bitmap getTagBadge(Context context) {
		Bitmap tagBadge = BitmapCache.getInstance().get("tag");
		if (tagBadge == null) {
			
			tagBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_photo_pinterest_tag);
			
			BitmapCache.getInstance().put("tag", tagBadge);
		}
		return tagBadge;
	}

	public static Bitmap getLevelIcon(Context context, int level) {
		Bitmap lvIcon = null;
		// Levels outside 1 to 6 map to 0 and return null before the cache is consulted.
		int res = getLevelDrawableRes(level);
		if (res == 0) {
			return lvIcon;
		}
		
		// The "el" prefix keeps these decoded level images apart from the drawn "level" badges.
		lvIcon = BitmapCache.getInstance().get("el" + level);
		if (lvIcon == null) {
			lvIcon = BitmapFactory.decodeResource(context.getResources(), res);
			
			BitmapCache.getInstance().put("el" + level, lvIcon);
		}
		return lvIcon;
	}
	
	/**
	 * Resource lookup for levels 1 through 6; every other value, including 0 and negatives, yields
	 * 0.
	 */
	public static int getLevelDrawableRes(int level) {
		int res = 0;
		switch (level) {
		case 1:
			res = R.drawable.ic_user_level_1;
			break;
		case 2:
			res = R.drawable.ic_user_level_2;
			break;
		case 3:
			res = R.drawable.ic_user_level_3;
			break;
		case 4:
			res = R.drawable.ic_user_level_4;
			break;
		case 5:
			res = R.drawable.ic_user_level_5;
			break;
		case 6:
			res = R.drawable.ic_user_level_6;
			break;
		}
		return res;
	}
	
	/**
	 * Only 1 and 2 produce an icon, each cached under its own key; any other value returns null.
	 */
	public static Bitmap getSexIcon(Context context, int sex) {
		Bitmap lvIcon = null;
		if (1 == sex) {
			lvIcon = BitmapCache.getInstance().get("sex1");
			if (lvIcon == null) {
				lvIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circle_sex_boy);
				
				BitmapCache.getInstance().put("sex1", lvIcon);
			}
		} else if (2 == sex) {
			lvIcon = BitmapCache.getInstance().get("sex2");
			if (lvIcon == null) {
				lvIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circle_sex_girl);
				
				BitmapCache.getInstance().put("sex2", lvIcon);
			}
		}
		
		return lvIcon;
	}
	
	/**
	 * Decodes a fresh bitmap on every call, bypassing BitmapCache.
	 */
	public static Bitmap getEliteIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_elite_icon);
	}
	
	public static Bitmap getMyStyleBackground(Context context, boolean checkConfig) {
		Bitmap my_bg = null;
		
		// A missing background file returns null before the cache is checked, so a cached bitmap
		// is not served once the file is gone.
		if (!FileUtils.exists(FileConfig.getMyStyleBgFile(context))) {
			return my_bg;
		}
		// When checkConfig is set, the "my_background" preference, which defaults to true, can
		// switch the background off.
		if (checkConfig && !PreferenceHelper.getInstance(context).getBoolean("my_background", true)) {
			return my_bg;
		}
		
		my_bg = BitmapCache.getInstance().get("mystyle_bg");
		// While the entry stays cached, the file is not read again, so a replaced file only shows
		// after the entry is dropped or removed.
		if (my_bg == null) {
			my_bg = BitmapFactory.decodeFile(FileConfig.getMyStyleBgFile(context).getAbsolutePath());
			if (my_bg != null) {
				BitmapCache.getInstance().put("mystyle_bg", my_bg);
			}
		}
		
		return my_bg;
	}
	
	public static Bitmap getLinkIcon(Context context) {
		Bitmap iconBitmap = BitmapCache.getInstance().get("link");
		if (iconBitmap == null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);  
			mPaint.setColor(context.getResources().getColor(R.color.bg_color_red));

			int size = (int) context.getResources().getDimension(R.dimen.txt_item);  
			mPaint.setTextSize(size); 
			mPaint.setTextAlign(Paint.Align.CENTER);

			// The canvas is five text heights wide and one tall. With size 30 the bitmap is 150 by
			// 30, the link drawable fills 3 to 24 on both axes, and the centred text sits at x 90
			// with its baseline at 25.
			iconBitmap = Bitmap.createBitmap(size * 5, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(iconBitmap);

			Drawable drawable = context.getResources().getDrawable(R.drawable.ic_web_link);
			drawable.setBounds(size / 10, size / 10, size * 4 / 5, size * 4 / 5);
			drawable.draw(canvas);

			// Centre alignment makes x the midpoint of the label, which places it to the right of
			// the drawable.
			canvas.drawText("网页链接", size * 3, size / 2 + size / 3, mPaint);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			BitmapCache.getInstance().put("link", iconBitmap);
		}
		return iconBitmap;
	}

	/**
	 * Same drawing as getLinkIcon, scaled from the txt_item_right dimension and cached under its
	 * own key.
	 */
	public static Bitmap getSmallLinkIcon(Context context) {
		Bitmap iconBitmap = BitmapCache.getInstance().get("link_s");
		if (iconBitmap == null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);  
			mPaint.setColor(context.getResources().getColor(R.color.bg_color_red));

			int size = (int) context.getResources().getDimension(R.dimen.txt_item_right);  
			mPaint.setTextSize(size); 
			mPaint.setTextAlign(Paint.Align.CENTER);

			iconBitmap = Bitmap.createBitmap(size * 5, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(iconBitmap);

			Drawable drawable = context.getResources().getDrawable(R.drawable.ic_web_link);
			drawable.setBounds(size / 10, size / 10, size * 4 / 5, size * 4 / 5);
			drawable.draw(canvas);

			canvas.drawText("网页链接", size * 3, size / 2 + size / 3, mPaint);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			BitmapCache.getInstance().put("link_s", iconBitmap);
		}
		return iconBitmap;
	}
	
	public static void applyImageLayout(Context context, ImageView iv, Image image) {
		// The target box is 200dp on the long side, with a floor of a quarter of that on the short
		// side.
		int BASIC_SIZE = ToastHelper.dip2px(context, 200.0F);
		int SMALL_SIZE = BASIC_SIZE >> 2;

		ViewGroup.LayoutParams params = iv.getLayoutParams();
		// A null image or a zero height falls back to a square of the basic size.
		if (image == null || image.height == 0 || image.height == 0) {
			params.height = BASIC_SIZE;
			params.width = BASIC_SIZE;
		} else if (image.height > image.width) {
			params.height = BASIC_SIZE;
			params.width = BASIC_SIZE * image.width / image.height;
			if (params.width < SMALL_SIZE) {
				params.width = SMALL_SIZE;
			}
		} else {
			params.width = BASIC_SIZE;
			params.height = BASIC_SIZE * image.height / image.width;
			if (params.height < SMALL_SIZE) {
				params.height = SMALL_SIZE;
			}
		}
		iv.setLayoutParams(params);
		
		// Sets a loading placeholder drawable bounded to the computed size.
		Drawable bg = context.getResources().getDrawable(R.drawable.ic_image_loading_bg);
		bg.setBounds(0, 0, params.width, params.height);
		iv.setImageDrawable(bg);
	}
	
	public static void setResourceImage(Context context, int id, ImageView img) {
		// The resource id in decimal is the cache key, so it shares the key space with the named
		// entries above.
		Bitmap bitmap = BitmapCache.getInstance().get(String.valueOf(id));
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			BitmapCache.getInstance().put(String.valueOf(id), bitmap);
		}
		img.setImageBitmap(bitmap);
	}
}
