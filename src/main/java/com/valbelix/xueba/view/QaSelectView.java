/*
 * Drop-down panel for choosing a grade and a course, built from two QaSelectItemView grids and a
 * confirm button. loadCategories fills the grade list and a map from grade id to course list using
 * QaCategoryManager. It then reads the last confirmed pair from preferences and pushes both into
 * the grids. Confirming stores the pair as "grade:course" under a key that depends on showAll,
 * notifies the selection listener and slides the panel up. When showAll is false, entries with id
 * 0 are dropped, and -1 marks an unset choice that blocks confirming.
 */
package com.valbelix.xueba.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.entity.circle.Category2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QaSelectView extends LinearLayout implements View.OnClickListener{
	
	private QaSelectItemView gradeView;
	
	QaSelectItemView courseView;
	
	private Button confirmButton;
	
	View panel;
	
	OnExpandListener expandListener;
	
	private OnSelectedListener selectedListener;
	
	Context context;
	
	private List grades;
	/**
	 * Holds course lists keyed by grade id; it is looked up with gradeId whenever the course grid
	 * is refreshed.
	 */
	SparseArray coursesByGrade;
	
	/**
	 * Chooses the preference key, the default pair and whether id 0 entries are listed; set it
	 * from XML or setShowAll before loadCategories runs.
	 */
	boolean showAll = true;
	
	/**
	 * -1 means nothing is chosen; in showAll mode the defaults and fallbacks use 0 instead.
	 */
	int gradeId = -1;
	int courseId = -1;
	
	
	private boolean expanded = false;
	
	public QaSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public QaSelectView(Context context) {
		super(context);	
		init(context, null);
	}
	
	public void setSelectedListener(OnSelectedListener listener) {
		this.selectedListener = listener;
	}
	
	public void setOnExpandListener(OnExpandListener listener) {
		expandListener = listener;
	}
	
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_category, this);
		view.findViewById(R.id.root).setOnClickListener(this);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		panel = view.findViewById(R.id.item_comment_top_linear);
		gradeView = (QaSelectItemView) panel.findViewById(R.id.item_qa_gradegrid);
		courseView = (QaSelectItemView) panel.findViewById(R.id.item_qa_coursegrid);
		confirmButton = (Button) view.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(this);
		gradeView.setOnCategorySelectedListener(new QaListSelectListener(this));
		courseView.setOnCategorySelectedListener(new QaIdSelectListener(this));
		
		// 初始化参数
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.select_category);
		// showAll is read from XML before loadCategories runs, because it decides which lists and
		// preference key are used; without attrs the default of true stays.
		if (attrs != null && array != null) {
			showAll = array.getBoolean(R.styleable.select_category_show_all, true);
		}
		if (array != null) {
			array.recycle();
		}
		
		loadCategories();
		updateConfirmButton();
	}
	
	public void updateConfirmButton(){
		// Applies the same rule as the confirm click: outside showAll mode both ids must be set,
		// otherwise the disabled background is shown.
		if(!showAll && (gradeId == -1 || courseId == -1)){
			confirmButton.setBackgroundResource(R.drawable.ic_dialog_btn_ok_dis);
		}else{
			confirmButton.setBackgroundResource(R.drawable.ic_dialog_btn_ok);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	public void loadCategories(){
		if (showAll) {
			grades = QaCategoryManager.getInstance(context).getCategories(context);
			coursesByGrade = QaCategoryManager.getInstance(context).getCoursesByCategory(context);
		} else {
			// In publishing mode, only non-null grades and courses with a non-zero id are kept,
			// and each kept grade gets its own filtered course list.
			grades = new ArrayList();
			coursesByGrade = new SparseArray();
			List cates = QaCategoryManager.getInstance(context).getCategories(context);
			Iterator it = cates.iterator();
			while (it.hasNext()) {
				Category2 c = (Category2)it.next();
				if (c != null && c.id != 0) {
					grades.add(c);
					List cs = QaCategoryManager.getInstance(context).getCourses(context, c.id);
					ArrayList subcategories = new ArrayList();
					coursesByGrade.put(c.id, subcategories);
					Iterator it2 = cs.iterator();
					while (it2.hasNext()) {
						Category2 c2 = (Category2)it2.next();
						if (c2 != null && c2.id != 0) {
							subcategories.add(c2);
						}
					}					
				}
			}
		}
		// The saved selection is read before the grids are refreshed, so they highlight it.
		loadSavedSelection();
		
		gradeView.refresh(grades, gradeId);
		gradeView.setTitle("年级：");
		courseView.refresh((List)coursesByGrade.get(gradeId), courseId);
		courseView.setTitle("科目：");		
	}
	
	private void loadSavedSelection() {
		String categories = null;
		if (showAll) {
			categories = PreferenceHelper.getInstance(context).getString("qa_sel_category", "0:0");
		} else {
			categories = PreferenceHelper.getInstance(context).getString("qa_sel_category_publish", "7:-1");
		}
		if (categories != null) {
			// The stored form is "grade:course"; for example, "3:12" gives gradeId 3 and courseId
			// 12.
			String[] ids = categories.split(":");
			gradeId = Integer.valueOf(ids[0]);
			courseId = Integer.valueOf(ids[1]);
		}		
	}
	
	/**
	 * Re-reads the saved pair and checks it against QaCategoryManager. An unknown grade resets
	 * both ids, and an unknown course resets only the course, to 0 in showAll mode and to -1
	 * otherwise. The grade grid keeps its items and only moves the highlight.
	 */
	final void restoreSelection() {
		loadSavedSelection();
		if (showAll) {
			if (!QaCategoryManager.getInstance(context).hasCategory(context, gradeId)){
				gradeId = 0;
				courseId = 0;
			}
			
			if (!QaCategoryManager.getInstance(context).hasCourse(context, gradeId, courseId)) {
				courseId = 0;
			}
		} else {
			if (!QaCategoryManager.getInstance(context).hasCategory(context, gradeId)){
				gradeId = -1;
				courseId = -1;
			} else {
				if (!QaCategoryManager.getInstance(context).hasCourse(context, gradeId, courseId)) {
					courseId = -1;
				}			
			}
		}
		gradeView.refresh(gradeId);	
		courseView.refresh((List)coursesByGrade.get(gradeId), courseId);
	}
	
	public int getGradeId() {
		return gradeId;
	}
	
	public int getCourseId() {
		return courseId;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			// Outside showAll mode, an unset grade or course shows a toast and keeps the panel
			// open without saving.
			if(!showAll && (gradeId == -1 || courseId == -1)){
				ToastHelper.showToast(context,"请选择年级和科目");
				return;
			}
			if (showAll) {
				PreferenceHelper.getInstance(context).putString("qa_sel_category", gradeId + ":" + courseId);
			} else {
				PreferenceHelper.getInstance(context).putString("qa_sel_category_publish", gradeId + ":" + courseId);
			}
			if(selectedListener != null){
				selectedListener.onSelected(gradeId, courseId);
			}
			collapse();
			break;
			
		case R.id.root:
			if(expanded){
				collapse();
			}
			break;
		}
	}
	
	public static interface OnSelectedListener {
		public void onSelected(int grade, int course);
	}
	
	/**
	 * Only sets the flag; call loadCategories and updateConfirmButton afterwards so the lists, key
	 * and button follow it.
	 */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}
	
	public void toggle(){
		if(expanded){
			collapse();
		}else{
			expand();
		}
	}
	
	public boolean isExpanded(){
		return expanded;
	}
	
	/**
	 * The panel is made visible first, and the show animation is posted to the message queue, so
	 * it runs after this call returns.
	 */
	private void expand() {
		expanded = true;
		if(expandListener != null){
			expandListener.onPanelExpanded(true);
		}
		setVisibility(View.VISIBLE);
		post(new ShowAnimRunnable(this));
		
	}
	
	private void collapse(){
		expanded = false;
		if(expandListener != null){
			expandListener.onPanelExpanded(false);
		}
		// Slides the panel from y 0 up by its measured height over 250 ms, with HideAnimListener
		// attached to the animation.
		ObjectAnimator anim = ObjectAnimator.ofFloat(panel, "y", new float[]{0f, -panel.getMeasuredHeight()});
		anim.setDuration(250L);
		anim.addListener(new HideAnimListener(this));
		anim.start();
	}
	
	public static interface OnExpandListener {
		public void onPanelExpanded(boolean uphill);
		public void onPanelCollapsed(boolean downhill);
	}
}
