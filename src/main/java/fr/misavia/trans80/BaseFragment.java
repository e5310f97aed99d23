/*
 * Supplies default hooks for fragments: back handling, bar item visibility, checked state and item
 * actions all return false, do nothing or return null, so subclasses override only what they
 * handle.
 */
package fr.misavia.trans80;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

public class BaseFragment extends Fragment {

	public boolean processBackButton(){
		return false;
	}
	public boolean isBarItemVisible(int item){
		return false;
	}
	public boolean isBarItemChecked(int item){
		return false;
	}
	public void performActionForItem(int item){}
	public boolean handleActionForItem(int item){
		return false;
	}
	public Drawable drawableForItem(int item){return null;}
	public List<View> menuItems;
	public View menuItemsView;
}
