// Stand-in for android.support.v7.widget.SearchView: the framework's android.widget.SearchView
// (its nested OnQueryTextListener is reachable as SearchView.OnQueryTextListener through here).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
