/*
 * Purchase screen for either one product described by a valbelix URI or a VIP price picked from a
 * list, paid in RMB (payType 2) or from the user's point balance (payType 4). onCreate finishes at
 * once without a valid session. Otherwise the URI is parsed, views are bound and filled from the
 * cached balance, a balance refresh starts, and the price list is fetched only when no product
 * came in the URI. payType, selectedPrice and userMoney together drive the radio buttons, the
 * button text and the balance check. The pay button then runs PayTask, either at once or after a
 * confirm dialog.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.VipPriceAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.PointInfo;
import com.valbelix.xueba.entity.Price;
import com.valbelix.xueba.task.MoneyRefreshTask;
import com.valbelix.xueba.task.PayTask;
import com.valbelix.xueba.task.PriceListTask;
import com.valbelix.xueba.request.task.VipEmotionTask;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ProgressDialog progressDialog;

    /**
     * Set only by parseIntent from a valid URI; null means list mode, where selectedPrice is what
     * gets bought.
     */
    protected ProductInfo productInfo;

    private RelativeLayout aliLayout, pointLayout;
    private ImageView aliRadio, pointRadio;

    private ListView priceListView;

    private Button payButton;
    private TextView xuebiText;

    private View singlePayLayout, vipPayLayout;
    private View divider;
    private TextView productNameText;
    private TextView productPriceText;

    /**
     * Its mode is kept in step with payType by updatePayViews.
     */
    VipPriceAdapter priceAdapter;

    // 支付类型：2 支付宝，4 点币
    /**
     * 点币支付
     */
    int payType = 4;

    private PayTask payTask;
    /**
     * The list row last tapped; stays null until the user picks one, and in list mode a null value
     * makes the pay button do nothing.
     */
    Price selectedPrice = null;
    /**
     * Balance parsed from the cached "money" preference; null when nothing is cached or the JSON
     * is bad, and null never counts as enough balance once a cost is known.
     */
    private PointInfo userMoney = null;

    private String fromExchange;//判断是否从积分兑换页面过来

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before any view is set means none of the later setup runs without a session.
        if (!AccountManager.getInstance(this).isSessionValid()) {
            finish();
            return;
        }
        parseIntent();
        initViews();
    }

    /**
     * Only an intent with the valbelix scheme and a data URI can yield a product; any other launch
     * leaves productInfo null.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        if ("valbelix".equals(scheme)) {
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.print("uri = " + uri.toString());
                productInfo = ProductInfo.parse(uri);
            }
        }
    }

    /**
     * The order matters: the cached balance is loaded and updateProductView may switch payType to
     * 2 before updatePayViews draws the radio buttons and the button label.
     */
    protected void initViews() {
        setContentView(R.layout.activity_buy_vip);
        priceListView = (ListView) findViewById(R.id.listview);
        priceListView.setOnItemClickListener(this);
        payButton = (Button) findViewById(R.id.Alipay_Button);
        payButton.setOnClickListener(this);

        aliLayout = (RelativeLayout) findViewById(R.id.rl_ali);
        pointLayout = (RelativeLayout) findViewById(R.id.rl_point);
        aliRadio = (ImageView) findViewById(R.id.iv_radio_ali);
        pointRadio = (ImageView) findViewById(R.id.iv_radio_point);
        xuebiText = (TextView) findViewById(R.id.tv_pay_xuebi);

        singlePayLayout = findViewById(R.id.pay_linear_single);
        vipPayLayout = findViewById(R.id.pay_linear_vip);
        productNameText = (TextView) findViewById(R.id.product_name);
        productPriceText = (TextView) findViewById(R.id.product_price);
        divider = findViewById(R.id.divide);

        aliLayout.setOnClickListener(this);
        pointLayout.setOnClickListener(this);

        // The adapter starts in the initial payType; if updateProductView changes payType,
        // updatePayViews resets the mode afterwards.
        priceAdapter = new VipPriceAdapter(this, payType);
        priceListView.setAdapter(priceAdapter);

        loadCachedMoney();
        updateProductView();
        // The refreshed balance arrives later through AlipayStatusCallback; until then the cached
        // value is shown.
        fetchPurchaseInfo();
        updatePayViews();
        // Only list mode needs prices; a URI product carries its own cost.
        if (productInfo == null) {
            fetchPrice();
        }
    }

    public void updateProductView() {
        // fromExchange is read here rather than in parseIntent, so it is set only after this
        // method runs.
        fromExchange = getIntent().getStringExtra("fromexc");
        String channel = AppUtils.getOwnMetaData(this, "UMENG_CHANNEL");
        // On the bbk channel the point option and its divider are hidden and payType is forced to
        // 2.
        if (!TextUtils.isEmpty(channel) && "bbk".equals(channel)) {
            // 隐藏点币支付
            payType = 2;
            pointLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        if (productInfo != null) {
            vipPayLayout.setVisibility(View.GONE);
            productNameText.setText(productInfo.productName);
            // A price of 0 marks a points-only product, so the RMB option and its divider are
            // hidden.
            if (productInfo.price == 0.0) {
                // 积分购买
                aliLayout.setVisibility(View.GONE);
                findViewById(R.id.divide).setVisibility(View.GONE);
            }
        } else {
            singlePayLayout.setVisibility(View.GONE);
        }
    }

    public void fetchPurchaseInfo() {
        MoneyRefreshTask moneyTask = new MoneyRefreshTask(this);
        moneyTask.setCallback(new AlipayStatusCallback(this));
        moneyTask.execute(new Void[0]);
    }

    public void fetchPrice() {
        PriceListTask priceListTask = new PriceListTask(this);
        priceListTask.setCallback(new AlipayPriceListener(this));
        priceListTask.execute(new Void[0]);
    }

    /**
     * An empty preference leaves userMoney as it was; a JSON error sets it to null.
     */
    public void loadCachedMoney() {
        String moneyText = PreferenceHelper.getInstance(this).getString("money", null);
        if (!TextUtils.isEmpty(moneyText)) {
            try {
                userMoney = new PointInfo(new JSONObject(moneyText));
            } catch (JSONException e) {
                e.printStackTrace();
                userMoney = null;
            }
        }
    }

    /**
     * Only payType 2 and 4 are handled; any other value leaves the views unchanged.
     */
    public void updatePayViews() {
        if (payType == 2) {
            xuebiText.setText("");
            aliRadio.setImageResource(R.drawable.ic_btn_checked);
            pointRadio.setImageResource(R.drawable.ic_btn_uncheck);
            priceAdapter.setMode(2);
            payButton.setText("立即购买");
            if (productInfo != null) {
                // price is in hundredths of a yuan shown to one decimal: for example, 1990 shows
                // as "19.9元".
                productPriceText.setText(String.format("%.1f元", productInfo.price / 100.0));
            }
        } else if (payType == 4) {
            if (userMoney != null) {
                xuebiText.setText("（当前财富" + userMoney.point + "）");
            } else {
                xuebiText.setText("（当前财富0）");
            }
            pointRadio.setImageResource(R.drawable.ic_btn_checked);
            aliRadio.setImageResource(R.drawable.ic_btn_uncheck);
            priceAdapter.setMode(4);
            // The label offers to earn coins when the balance is short; onPayButtonClick uses the
            // same check to choose that path.
            if (hasEnoughBalance()) {
                payButton.setText("立即购买");
            } else {
                payButton.setText("学币不足 , 立即去赚");
            }
            if (productInfo != null) {
                productPriceText.setText(String.format("%d学币", productInfo.point));
            }
        }
    }

    /**
     * For a URI product, a known balance must cover its point cost: a balance of 120 against a
     * cost of 100 gives true, 80 gives false. In list mode with no row picked it returns true,
     * because || binds looser than &&.
     */
    public boolean hasEnoughBalance() {
        if (productInfo != null) {
            return userMoney != null && userMoney.point >= productInfo.point;
        } else {
            return selectedPrice == null || userMoney != null && userMoney.point >= selectedPrice.point;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_point:
                payType = 4;
                updatePayViews();
                break;

            case R.id.rl_ali:
                payType = 2;
                updatePayViews();
                break;

            case R.id.Alipay_Button:
                onPayButtonClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // The balance check depends on the picked price's point cost, so the views are redrawn
        // after each pick.
        selectedPrice = (Price) priceAdapter.getItem(position);
        priceAdapter.setPrice(selectedPrice);
        updatePayViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled, and data is read without a null check, so
        // that result must carry an Intent with a pay_result extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("pay_result");
            if (!TextUtils.isEmpty(result)) {
                if (result.equals("success")) {
                    ToastHelper.show(this, "购买成功");
                    onPaySuccess();
                    // 跳转商城页面
                    if (!TextUtils.isEmpty(fromExchange)) {
                        // When opened from the exchange page (fromexc set), a successful purchase
                        // also opens the mall web page before this screen finishes.
                        WebNativeLikeActivity.start(this, BaseApi.buildAuthUrl(this, "/mall"));
                    }
                    finish();
                }
            }
        }
    }

    private void onPayButtonClick() {
        int productType;
        int productId;
        String extraData;
        // A URI product wins over the list; a picked VIP price is bought as type 10 with no extra
        // data; with neither, the click does nothing.
        if (productInfo != null) {
            productType = productInfo.productType;
            productId = productInfo.productId;
            extraData = productInfo.extraData;
        } else if (selectedPrice != null) {
            productType = 10;
            productId = selectedPrice.key;
            extraData = null;
        } else {
            return;
        }

        // A short point balance never starts a purchase: it finishes back to the exchange page
        // when opened from there, or else opens AppsActivity to earn more.
        if (payType == 4 && !hasEnoughBalance()) {
            // 赚取学币
            if (!TextUtils.isEmpty(fromExchange)) {
                // 从积分兑换页面过来
                finish();
            } else {
                startActivity(new Intent(this, AppsActivity.class));
            }
        } else if (payType == 2) {
            // 支付宝充值，不提示
            startPurchase(productType, productId, extraData);
        } else {
            // 提示
            DialogUtils.showTwoButtonHint(this, "确定", "取消", "购买产品", "确定要购买吗？", new AlipayChargeCallback(this, productType, productId, extraData));
        }
    }

    /**
     * The product type is chosen in the same way as in onPayButtonClick; nothing is refreshed when
     * no product or price is set.
     */
    public void onPaySuccess() {
        int productType;
        if (productInfo != null) {
            productType = productInfo.productType;
        } else if (selectedPrice != null) {
            productType = 10;
        } else {
            return;
        }
        // 刷新用户信息
        UpdateDataService.startUserInfoRefresh(this);
        // 通知刷新本地页面
        Intent intent = new Intent("com.valbelix.xueba.action.br.REFRESH_NATIVE_PAGE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Type 12 also re-requests the VIP emotion data.
        if (productType == 12) {
            // 表情购买成功
            VipEmotionTask.requestIfStale(this, true);
        }
    }

    final void startPurchase(int productType, int productId, String extraData) {
        // Each purchase builds a new PayTask from the current payType and replaces the stored
        // reference; the result goes to AlipayPaymentListener.
        payTask = new PayTask(this, productType, productId, payType, extraData);
        payTask.setCallback(new AlipayPaymentListener(this));
        payTask.execute(new Void[0]);
    }

    /**
     * Holds a product read from URI query parameters: point is its cost in points, and price its
     * RMB amount in hundredths of a yuan.
     */
    static class ProductInfo {

        public String productName;
        public int productType;
        public int productId;
        // 积分
        public int point;
        // RMB
        public double price;
        public String extraData;

        /**
         * product_name, product_id and product_type are required, and an id or type that is 0 or
         * not an integer gives null; a missing or bad point or price becomes 0. For example,
         * product_name=A&product_type=12&product_id=5&product_point=100 gives point 100 and price
         * 0.
         */
        static ProductInfo parse(Uri uri) {
            String productName = uri.getQueryParameter("product_name");
            String productType = uri.getQueryParameter("product_type");
            String productId = uri.getQueryParameter("product_id");
            String productPoint = uri.getQueryParameter("product_point");
            String productPrice = uri.getQueryParameter("product_price");
            String extraData = uri.getQueryParameter("extra_data");
            ProductInfo info = null;
            if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(productId)
                    && !TextUtils.isEmpty(productType)) {
                info = new ProductInfo();

                info.productName = productName;

                try {
                    info.productId = Integer.parseInt(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                    info.productId = 0;
                }

                try {
                    info.productType = Integer.parseInt(productType);
                } catch (Exception e) {
                    e.printStackTrace();
                    info.productType = 0;
                }


                if (!TextUtils.isEmpty(productPoint)) {
                    try {
                        info.point = Integer.parseInt(productPoint);
                    } catch (Exception e) {
                        e.printStackTrace();
                        info.point = 0;
                    }
                } else {
                    info.point = 0;
                }

                if (!TextUtils.isEmpty(productPrice)) {
                    try {
                        // price is parsed as an int, so a value such as "9.9" fails to parse and
                        // becomes 0.
                        info.price = Integer.parseInt(productPrice);
                    } catch (Exception e) {
                        e.printStackTrace();
                        info.price = 0;
                    }
                } else {
                    info.price = 0;
                }

                // 0 is also the value given on a parse failure, so an explicit id or type of 0 is
                // rejected in the same way.
                if (info.productId == 0 || info.productType == 0) {
                    info = null;
                } else {
                    info.extraData = extraData;
                }
            }
            return info;
        }
    }
}
