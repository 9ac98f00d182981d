/*
 * Shows one or more photos as swipeable pages. parseIntent turns the launching Intent into a list
 * of PhotoDetailModel entries and a start index. The Intent can be a custom-scheme URI with a
 * photo_id query parameter, or extras holding FeedPhoto objects, a photo id array, a single
 * FeedPhoto or a single id. onCreate finishes at once when parsing yields no list. Otherwise the
 * list feeds a PhotoPagerAdapter that binds models to a small fixed set of PhotoDetailView pages,
 * and photoIndex tracks the page the user settles on.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.photo.PhotoDetailView.PhotoDetailModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoDetailActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;
    protected PhotoDetailActivity.PhotoPagerAdapter adapter;

    /**
     * -1 means the Intent gave no index; parseIntent may overwrite it, and onPageScrolled later
     * keeps it at the settled page.
     */
    protected int photoIndex = -1;
    /**
     * Holds PhotoDetailModel entries; it stays null when the Intent carries nothing usable, which
     * makes onCreate finish.
     */
    protected List photos = null;

    /**
     * Only the first matching source is used, and each filled model has at least photoId set.
     * FeedPhoto-based entries also carry the photo, so their page can render without a detail
     * load.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        // Deep-link path: photoIndex is left at -1 here and the list has one id-only entry.
        if ("valbelix".equals(scheme)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String photoIdString = uri.getQueryParameter("photo_id");
                if (photoIdString != null) {
                    try {
                        long photoId = Long.parseLong(photoIdString);
                        // Zero and negative ids are ignored, as is a non-numeric value caught
                        // below; both leave photos null.
                        if (photoId > 0) {
                            photos = new ArrayList<PhotoDetailModel>(1);
                            PhotoDetailModel detailModel = new PhotoDetailModel();
                            detailModel.photoId = photoId;
                            photos.add(detailModel);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A non-negative index marks the list form of the Intent; a missing extra yields -1
            // and falls to the single-photo branch.
            this.photoIndex = intent.getIntExtra("extra_photo_index",
                    -1);
            if (this.photoIndex >= 0) {
                // Full FeedPhoto objects take precedence over bare ids when both extras are
                // present.
                List<FeedPhoto> feedPhotos = intent
                        .getParcelableArrayListExtra("extra_feed_photos");
                long[] photoIds = intent.getLongArrayExtra("photo_ids");
                if (feedPhotos != null) {
                    photos = new ArrayList<PhotoDetailModel>(feedPhotos.size());
                    for (FeedPhoto photo : feedPhotos) {
                        PhotoDetailModel detailModel = new PhotoDetailModel();
                        detailModel.photo = photo;
                        detailModel.photoId = photo.id;
                        photos.add(detailModel);
                    }
                } else if (photoIds != null) {
                    photos = new ArrayList<PhotoDetailModel>(photoIds.length);
                    for (long photoId : photoIds) {
                        PhotoDetailModel detailModel = new PhotoDetailModel();
                        detailModel.photoId = photoId;
                        photos.add(detailModel);
                    }
                }
            } else {
                // A single photo is always page 0.
                this.photoIndex = 0;
                FeedPhoto photo = intent
                        .getParcelableExtra("extra_feed_photo");
                if (photo != null) {
                    photos = new ArrayList<PhotoDetailModel>(1);
                    PhotoDetailModel detailModel = new PhotoDetailModel();
                    detailModel.photo = photo;
                    detailModel.photoId = photo.id;
                    photos.add(detailModel);
                } else {
                    // The -1 default fails the positive check below, so a missing id leaves photos
                    // null.
                    long photoId = intent
                            .getLongExtra("photo_id", -1);
                    if (photoId > 0) {
                        photos = new ArrayList<PhotoDetailModel>(1);
                        PhotoDetailModel detailModel = new PhotoDetailModel();
                        detailModel.photoId = photoId;
                        photos.add(detailModel);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntent();

        // Finishing before setContentView avoids inflating a pager with no data.
        if (photos == null) {
            this.finish();
            return;
        }

        // The theme must be applied before setContentView, because views inflated afterwards read
        // their attributes from it.
        int resId = ThemeManager.getInstance(this).getThemeResId();
        setTheme(resId);
        setContentView(R.layout.activity_photo_detail);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        adapter = new PhotoPagerAdapter(this, photos);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(this.photoIndex);

        applySkin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds theme attributes to views inside the pager pages by id, and stores the resulting
     * applier in the inherited themeApplier field.
     */
    private void applySkin() {
        ThemeAttrBinder binder = new ThemeAttrBinder(viewPager);
        binder.bindBackgroundColor(R.id.scrollview, R.attr.item_home_menu_top_divide);
        binder.bindBackgroundColor(R.id.item_post_user, R.attr.item_home_menu_top_divide);
        binder.bindBackgroundDrawable(R.id.item_comment_bottom_like_layout, R.attr.button_drawable_background);
        binder.bindBackgroundDrawable(R.id.item_chat_rl, R.attr.button_drawable_background);
        binder.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.title,  R.attr.title_background_color)
                .addSetter(binder)
                .build();
    }

    @Override
    public void onPageScrolled(int pos, float v, int pixs) {
        // A zero pixel offset means the page is settled rather than between two pages, so pos is
        // then the visible page.
        if (pixs == 0) {
            photoIndex = pos;
            log.e("onPageScrolled:refresh");
        }
    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    // four detail views are reused for all pages
    class PhotoPagerAdapter extends PagerAdapter {

        private PhotoDetailView[] views = new PhotoDetailView[4];
        private List models;

        public PhotoPagerAdapter(Context context, List models) {
            this.models = models;

            for (int i = 0; i < views.length; i++) {
                views[i] = new PhotoDetailView(context);
            }
        }

        /**
         * Each position p maps to slot p % 4. With ViewPager's default of one page kept on each
         * side, at most three pages are attached at once, so positions sharing a slot, such as 2
         * and 6, are not attached together.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object object) {
            ((ViewPager) arg0).removeView(views[arg1 % views.length]);
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            // The slot's view is rebound to the new model before being added, for example position
            // 5 reuses views[1].
            PhotoDetailModel model = (PhotoDetailModel) models.get(arg1);
            views[arg1 % views.length].setModel(model);
            ((ViewPager) arg0).addView(views[arg1 % views.length], 0);
            return views[arg1 % views.length];
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

    }
}
