/*
 * Shows a grid of five fixed school levels at the start of a guide flow and passes the tapped one
 * to the hosting activity. onCreate fills the grades list with hard-coded entries. onCreateView
 * builds the view once, binds a GradeAdapter to that same list and reuses the view on later calls.
 * The adapter draws each cell from position-indexed drawable and string arrays. The click handler
 * reads the Grade at that position and hands it to GuideGradeActivity.showSexFragment, so the host
 * activity must be that class.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.Grade;

import java.util.ArrayList;
import java.util.List;

public class FragmentGuideGrade extends CommonBaseFragment implements AdapterView.OnItemClickListener{
	public GradeAdapter adapter;
	public View rootView;
	public GridView gridView;
	public Context context;
	/**
	 * Holds the five Grade entries in display order, which matches the order of the icon,
	 * background and title arrays. The adapter is given this list itself, so it must be filled
	 * before onCreateView runs.
	 */
	public List grades = new ArrayList(5);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Runs in onCreate, before onCreateView creates the adapter, so the grid sees all five
		// entries.
		this.loadGrades();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view hierarchy is built only on the first call for this fragment instance; later
		// calls return the same rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_guide_grade, container,
					false);
			gridView = (GridView) rootView.findViewById(R.id.gridview);
			adapter = new GradeAdapter(context, grades);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
		}
		
		// A reused rootView may still be attached to the container from an earlier creation, and
		// Android throws if a view with a parent is added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}
	
	static class GradeAdapter extends BaseListAdapter {

		/**
		 * Parallel to guideIconBackgrounds and loadGrades by index: primary, junior, senior,
		 * college, other.
		 */
		public static final int[] guideIcons = {
			R.drawable.ic_guide_primary,
			R.drawable.ic_guide_junior,
			R.drawable.ic_guide_senior,
			R.drawable.ic_guide_college,
			R.drawable.ic_guide_other
		};
		
		public static final int[] guideIconBackgrounds = {
			R.drawable.ic_guide_primary_bg,
			R.drawable.ic_guide_junior_bg,
			R.drawable.ic_guide_senior_bg,
			R.drawable.ic_guide_college_bg,
			R.drawable.ic_guide_other_bg
		};
		
		
		public String[] titles;
		
		public GradeAdapter(Context context, List objects) {
			super(context, objects);
			// Cell titles come from the string array resource, not from Grade.name.
			titles = context.getResources().getStringArray(R.array.guide_grade);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GradeItemHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_guide_grade, parent, false);
				holder = new GradeItemHolder();
				holder.rootView = convertView.findViewById(R.id.item_circle_head_root);
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_action_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_circle_content);
				convertView.setTag(holder);
			}
			else {
				holder = (GradeItemHolder) convertView.getTag();
			}
			
			// The modulo wraps positions past the array length; for example, position 6 with five
			// backgrounds uses index 1.
			holder.rootView.setBackgroundResource(guideIconBackgrounds[position % guideIconBackgrounds.length]);
			holder.iconView.setImageResource(guideIcons[position % guideIcons.length]);
			holder.titleView.setText(titles[position % titles.length]);
			return convertView;
		}

	}
	
	static class GradeItemHolder {
		public View rootView;
		public ImageView iconView;
		public TextView titleView;
	}

	@Override
	public void onItemClick(AdapterView lv, View iv, int position, long id) {
		// The item is cast to Grade, and a null item skips navigation.
		Grade grade = (Grade) adapter.getItem(position);
		if (grade != null) {
			((GuideGradeActivity)getActivity()).showSexFragment(grade);
		}
	}

	/**
	 * Codes -2 and -1 mark junior and senior levels; FragmentGuideSex.createGradeOptions expands
	 * each into three year-level choices, while 11, 41 and 99 are used as the final grade.
	 */
	private void loadGrades() {
		Grade grade = new Grade();
		grade.code = 11;
		grade.name = "小学";
		this.grades.add(grade);
		
		grade = new Grade();
		grade.code = -2;
		grade.name = "初中";
		this.grades.add(grade);
		
		grade = new Grade();
		grade.code = -1;
		grade.name = "高中";
		this.grades.add(grade);
		
		grade = new Grade();
		grade.code = 41;
		grade.name = "大学";
		this.grades.add(grade);
		
		grade = new Grade();
		grade.code = 99;
		grade.name = "其他";
		this.grades.add(grade);
	}
}
