/*
 * Shows the strings from the launching intent's "Strings" extra as a list with magenta one-pixel
 * dividers. Tapping a row opens a viewer for the matching entry of the "FileNames" extra, then
 * closes this list.
 */
package com.zalterix;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class BugFormLogsList extends ListActivity{
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	ColorDrawable divider = new ColorDrawable(Color.MAGENTA);
    getListView().setDivider(divider);
    getListView().setDividerHeight(1);
	String[] descriptions	= getIntent().getStringArrayExtra("Strings");
       
	ArrayAdapter<String> adapter = 
	         new ArrayAdapter<String>(getApplication(),
	                 android.R.layout.simple_list_item_1,
	                 descriptions);
	setListAdapter(adapter);
}
protected void onListItemClick(ListView list, View view, int position, long id){
	Intent intent = Manager.createIntent(this,"BugFormViewer");
	// FileNames is read by the tapped position in Strings, so the two arrays must line up and
	// FileNames must be at least as long, or this throws.
	String [] fileNames = getIntent().getStringArrayExtra("FileNames");
	intent.putExtra("filename", fileNames[position]);
	startActivity(intent);
	finish();
}
}
