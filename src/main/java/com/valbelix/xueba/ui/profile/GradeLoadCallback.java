/*
 * Shows a loading view while a grade list request runs and passes the returned text to the grade
 * fragment on success.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class GradeLoadCallback implements ApiRequest.ResultCallback<ApiResult> {
	final SelectGradeActivity.FragmentGrade grade;
	final String gradeName;
	
	GradeLoadCallback(SelectGradeActivity.FragmentGrade grade, String gradeName){
		this.grade = grade;
		this.gradeName = gradeName;
	}
	
	@Override
	public void onStart() {
		// The loading view only appears when no grade name was given; with a name, the load runs
		// without it.
		if(gradeName == null){
			grade.loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResult(ApiResult result) {
		// Hidden for every result, so a failed load also clears it.
		grade.loadingView.setVisibility(View.GONE);
		if(result.type == 0){
			// data must be a String here or the cast fails.
			grade.showGrades((String) result.data);
		}
	}

}
