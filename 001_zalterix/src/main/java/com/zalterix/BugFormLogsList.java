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
	
	ColorDrawable sage = new ColorDrawable(Color.MAGENTA);
    getListView().setDivider(sage);
    getListView().setDividerHeight(1);
	String[] descriptions	= getIntent().getStringArrayExtra("Strings");
       
	ArrayAdapter<String> aa = 
	         new ArrayAdapter<String>(getApplication(),
	                 android.R.layout.simple_list_item_1,
	                 descriptions);
	setListAdapter(aa);
}
protected void onListItemClick(ListView list, View view, int position, long id){
	Intent in = Manager.createIntent(this,"BugFormViewer");
	// The clicked row's position indexes "FileNames", so this extra must list files in the same
	// order and length as "Strings".
	String [] tmp = getIntent().getStringArrayExtra("FileNames");
	in.putExtra("filename", tmp[position]);
	startActivity(in);
	// Finishing here takes the list off the back stack, so Back from the viewer skips it.
	finish();
}
}
