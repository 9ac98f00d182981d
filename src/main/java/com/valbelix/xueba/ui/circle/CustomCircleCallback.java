/*
 * API callback for loading circle categories in CustomCircleActivity. It shows a progress dialog
 * while the request runs. Then it refills the category adapter from the local circle DAO and
 * reselects the current category.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class CustomCircleCallback implements ApiRequest.ResultCallback {
    final CustomCircleActivity activity;

    CustomCircleCallback(CustomCircleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // A new dialog is created only while the circle list is empty. Otherwise the previous
        // categoryProgressDialog is shown.
        if (activity.circleAdapter.getCount() <= 0) {
            activity.categoryProgressDialog = new ProgressDialog(activity);
            activity.categoryProgressDialog.setMessage(activity.getString(R.string.http_requesting));
        }
        DialogUtils.showDialog(activity.categoryProgressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleCategoryLoaded((ApiResult) result);
    }

        public void handleCategoryLoaded(ApiResult ret) {
                DialogUtils.dismissDialog(activity.categoryProgressDialog);
        // The result type is not checked, so the categories are read from the database with
        // argument 0 whether or not the request succeeded.
        activity.categoryAdapter.refresh(DaoProvider.getCircleDao(activity).getCategories(0));
        // Reselecting selectedIndex applies the current selection again to the refreshed category
        // list.
        activity.selectCategory(activity.selectedIndex);
    }
}
