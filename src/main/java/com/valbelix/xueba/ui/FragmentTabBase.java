/*
 * Base tab fragment whose onTabShown hook does nothing unless overridden.
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.CommonBaseFragment;

public class FragmentTabBase extends CommonBaseFragment {

	public void onTabShown(){
		
	}
	
}
