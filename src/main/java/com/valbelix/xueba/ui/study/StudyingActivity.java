/*
 * Shows a running study session on the locked study screen. It displays a countdown, or an
 * elapsed-time counter for type 4 tasks, on a background chosen by task type and the custom style.
 * While the app status is 6, onResume starts a once-a-second tick, with this activity as the
 * Runnable, and restarts the detect service with a copy of the task; onStop removes the tick. A
 * local broadcast receiver closes the screen on study success, or swaps in a newly started task
 * and redraws the views with a colour animation. Confirming the end dialog leads to finishStudy,
 * which opens the success or failed screen. A background task refreshes the stored rank when the
 * last update was not today.
 */
package com.valbelix.xueba.ui.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.CountDownView;
import com.valbelix.xueba.view.imageview.CoverImageView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 学习界面
 */
public class StudyingActivity extends BaseBrightnessActivity implements Runnable {

    /**
     * Runs this activity's run() tick; created in onCreate.
     */
    protected Handler handler;
    /**
     * Current session; the receiver replaces it when a different task starts.
     */
    protected MonitorTask task;

    protected ImageView iconImage;
    protected TextView titleView;
    protected View rootView;
	protected CoverImageView bgImageView;
    protected TextView giveUpButton;
    protected CountDownView countDownView;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    protected StudyStateReceiver stateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 如果启动时没有学习任务直接退出
        task = (MonitorTask) IntentExtras.getParcelable(getIntent(), "extra_task", MonitorTask.CREATOR);
        if (task == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_studying);

        iconImage = (ImageView) findViewById(R.id.imageview);
        titleView = (TextView) findViewById(R.id.title);
        rootView = findViewById(R.id.root);
        giveUpButton = (TextView) findViewById(R.id.btn_giveup);

        countDownView = (CountDownView) findViewById(R.id.count_down);
        bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
        // A custom style bitmap is drawn with a cover colour; otherwise the red colour resource
        // fills the view without a cover.
        Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
        if (bitmap != null) {
        	bgImageView.setImageBitmap(bitmap);
        	bgImageView.setDrawCoverColor(true);
        } else {
        	bgImageView.setImageResource(R.color.bg_color_red_1);
        	bgImageView.setDrawCoverColor(false);
        }

        stateReceiver = new StudyStateReceiver();
        // Stays registered until onDestroy, including while the activity is stopped, so a
        // broadcast that arrives in the background still finishes or updates this screen.
        stateReceiver.register();
        handler = new Handler();

        // 更新界面
        updateViews(false);

        // 更新等级排行榜
        long updateTime = PreferenceHelper.getInstance(this).getLong("study_rank_update_time", 0L);
        // Fetches when the stored update time is from another day, including when none has been
        // stored yet.
        if (!TimeUtil.isSameDay(updateTime, System.currentTimeMillis())) {
            new RankFetchTask(this).executeTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 学习时更新计时器
        if (AppStatus.getStatus(this) == 6) {
            // Removing first keeps a single pending tick even if onResume runs twice before
            // onStop.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }

        // 刷新计时器
        refreshCountDown();

        // 开启学习监控
        startDetectService();
    }

    /**
     * Sets the view at once, without scrolling. Type 4 shows seconds elapsed since startTime;
     * other types show seconds left until endTime. Example: now 5000 and endTime 5600 gives 600,
     * and a past endTime gives a negative value.
     */
    public void refreshCountDown() {
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (task.type == 4) {
            countDownView.setTime(currentTime - task.startTime);
        } else {
            countDownView.setTime(task.endTime - currentTime);
        }
    }

    public void startDetectService() {
        // Restarts detection only while the status is 6 and no more than 180 seconds past endTime.
        // With endTime 5600, it still starts at 5780 but not at 5781.
        if (AppStatus.getStatus(this) == 6
                && (int) (System.currentTimeMillis() / 1000) <= task.endTime + 180) {
            // The service gets a copy with finished reset to false, while task keeps its own
            // finished value.
            MonitorTask newTask = task.copy();
            newTask.finished = false;
            StudyDetectService.start(this, newTask);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tick while the screen is not visible; onResume posts it again.
        handler.removeCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stateReceiver != null) {
            stateReceiver.unregister();
        }
    }

    /**
     * The give-up button is hidden only in study mode 3, and task types 3 and 4 force it visible
     * again. With animation set and no custom background, type 2 fades the root colour from green
     * to red and type 3 from red to green.
     */
    public void updateViews(boolean animation) {
    	int studyMode = StudyMode.getStudyMode(this);
    	if(studyMode == 3) {
    		giveUpButton.setVisibility(View.GONE);
    	} else {
    		giveUpButton.setVisibility(View.VISIBLE);
    	}
    	
        if (task.type == 2) {
            iconImage.setImageResource(R.drawable.ic_study_tomato_small);
            // Example: tomatoNumber 2 gives 第2个番茄钟.
            titleView.setText("第" + task.tomatoNumber + "个番茄钟");
            Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
            if (bitmap == null) {
	            if(animation) {
	            	animateBackground(R.color.bg_color_green, R.color.bg_color_red_1);
	            } else {
	            	// Without animation, the cover view is hidden and the root's plain colour
	            	// shows instead.
	            	bgImageView.setVisibility(View.INVISIBLE);
	            	rootView.setBackgroundResource(R.color.bg_color_red_1);
	            }
            }
            giveUpButton.setText("放弃");
        } else if (task.type == 3) {
        	iconImage.setImageResource(R.drawable.ic_study_tomato_small);
        	// The rest length is read in seconds, defaulting to 300, and shown in whole minutes:
        	// 300 gives 休息5分钟, and 330 also gives 5 because the division truncates.
        	int tomatoRelaxTime = PreferenceHelper.getInstance(this).getInt("tomato_relax_time", 300);
        	titleView.setText(String.format("休息%d分钟", tomatoRelaxTime / 60));
        	Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
        	if (bitmap == null) {
	            if(animation) {
	            	animateBackground(R.color.bg_color_red_1, R.color.bg_color_green);
	            } else {
	            	bgImageView.setVisibility(View.INVISIBLE);
	            	rootView.setBackgroundResource(R.color.bg_color_green);
	            }
        	}
            giveUpButton.setText("结束");
            giveUpButton.setVisibility(View.VISIBLE);
        } else if (task.type == 1) {
            titleView.setText(R.string.title_home_clock);
            iconImage.setImageResource(R.drawable.ic_study_normal_small);
            giveUpButton.setText("放弃");
        } else if (task.type == 4) {
            titleView.setText(R.string.title_home_free);
            iconImage.setImageResource(R.drawable.ic_study_free_small);
            giveUpButton.setText("结束");
            giveUpButton.setVisibility(View.VISIBLE);
        }
    }
    
    public void animateBackground(int colorStart, int colorEnd) {
        // Animates the root's backgroundColor over 1000 ms. ArgbEvaluator blends each colour
        // channel separately instead of interpolating the packed int.
        com.nineoldandroids.animation.ValueAnimator colorAnim = com.nineoldandroids.animation.ObjectAnimator.ofInt(rootView, "backgroundColor",
        		new int[] { getResources().getColor(colorStart), getResources().getColor(colorEnd) });
        colorAnim.setDuration(1000);
        colorAnim.setEvaluator(new com.nineoldandroids.animation.ArgbEvaluator());
        colorAnim.start();
    }
    
    public void onData(View v){
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("来源", "资料");
        Analytics.onEvent(StudyingActivity.this, "study_item_click", properties);
    	
        Intent i = new Intent(this, FragmentContentActivity.class);
        i.putExtra("extra_type", 3);
        startActivity(i);
    }

    public void todo(View v) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("来源", "任务清单");
        Analytics.onEvent(StudyingActivity.this, "study_item_click", properties);
        
        startActivity(new Intent(this, TodoActivity.class));
    }
    
    public void onClickQa(View v) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("来源", "问答");
        Analytics.onEvent(StudyingActivity.this, "study_item_click", properties);
    	
    	UiUtil.openForumList(this, 9999, null, "学习中");
    }
    
    public void onBtnOk(View v) {
        // Asks for confirmation before ending the session; the listener is given this activity.
        DialogUtils.showTwoButtonHint(this, getString(R.string.btn_ok), getString(R.string.btn_cancel),
        		getString(R.string.app_name), "确定要结束学习吗？", new StudyingDialogListener(this));
    }

    /**
     * Sets status 1 and has the detect service give up, then chooses a screen. Type 3 or 4 tasks,
     * and give-up mode 2 (also used when the mode is -1), open the success screen; every other
     * case opens the failed screen. On the failed path, a user of type 3 gets status 12 and a
     * QZone failure notice, and MonitorService is not restarted. Every other path restarts it.
     */
    final void finishStudy() {
    	int giveupMode = StudyMode.getStudyMode(this);
    	if(giveupMode == -1) {
    		giveupMode = 2;
    	}

    	AppStatus.setStatus(this, 1);
        // 停止学习监控任务
        StudyDetectService.giveUp(this, task);
        // 放弃学习逻辑
        boolean isSent = false;
        if (task.type == 3 || task.type == 4 || giveupMode == 2) {
            Intent intent = new Intent(this, StudySuccessActivity.class);
            IntentExtras.putParcelable(intent, "extra_task", task);
            startActivity(intent);
        } else {
            User user = getCurrentUser();
            if (user != null && user.getType() == 3) {
                AppStatus.setStatus(this, 12);
                QZoneFailedService.notifyFailed(this);
                isSent = true;
            }
            Intent intent = new Intent(this, StudyFailedActivity.class);
            IntentExtras.putParcelable(intent, "extra_task", task);
            startActivity(intent);
        }

        if (!isSent) {
            MonitorService.requestStart(this);
        }

        finish();
    }

    /**
     * Each tick scrolls the counter to the same value refreshCountDown would set, then posts
     * itself again one second later; only onStop stops it.
     */
    @Override
    public void run() {
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (task.type == 4) {
            countDownView.scrollToTime(currentTime - task.startTime);
        } else {
            countDownView.scrollToTime(task.endTime - currentTime);
        }
        // Removing before posting keeps exactly one tick pending.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }

    /**
     * Fetches the rank without toasts. The result is 2 when offline, 1 on any exception, whatever
     * parseResponse returns when that is non-null, and 0 otherwise.
     */
    class RankFetchTask extends BaseApiTask {
        public RankFetchTask(Context context) {
            super(context);
            setShowToast(false);
        }

        @Override
        protected Object doInBackground() {
            return fetchRank();
        }

        protected ApiResult fetchRank() {
            ApiResult apiResult;
            if (!NetworkUtils.isConnected(context)) {
                apiResult = ApiResult.of(2);
            } else {
                StudyApi api = new StudyApi(context);
                JSONObject response;
                try {
                    response = api.getRank().asJson();
                    apiResult = parseResponse(response);
                    if (apiResult == null) {
                        String rank = response.optString("data");
                        // The rank and its update time are stored only for non-empty data. An
                        // empty answer still yields 0 but leaves the next onCreate to fetch again.
                        if (!TextUtils.isEmpty(rank)) {
                            PreferenceHelper.getInstance(context).putLong("study_rank_update_time", System.currentTimeMillis());
                            PreferenceHelper.getInstance(context).putString("study_rank", rank);
                        }
                        apiResult = ApiResult.of(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    apiResult = ApiResult.of(1);
                }
            }
            return apiResult;
        }
    }

    /**
     * Registered through LocalBroadcastManager, so it receives only broadcasts sent within this
     * app.
     */
    class StudyStateReceiver extends BroadcastReceiver {
        /**
         * Turns repeated register or unregister calls into no-ops.
         */
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.valbelix.xueba.action.br.STUDY_SUCCESS".equals(action)) {
                    finish();
                } else if ("com.valbelix.xueba.action.br.STUDY_TASK_START".equals(action)) {
                    MonitorTask newTask = (MonitorTask) IntentExtras.getParcelable(intent, "extra_task", MonitorTask.CREATOR);
                    // A task equal to the current one is ignored, so a repeated start broadcast
                    // does not redraw or animate again.
                    if (newTask != null && !newTask.equals(task)) {
                        task = newTask;
                        updateViews(true);
                    }
                }
            }
        }

        public void register() {
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.STUDY_SUCCESS");
                filter.addAction("com.valbelix.xueba.action.br.STUDY_TASK_START");
                LocalBroadcastManager.getInstance(StudyingActivity.this).registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister() {
            if (registered) {
                LocalBroadcastManager.getInstance(StudyingActivity.this).unregisterReceiver(this);
                registered = false;
            }
        }
    }
}
