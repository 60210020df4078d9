/*
 * Shows the instruction screen, whose two buttons each open a document in an external viewer
 * through an ACTION_VIEW intent.
 */
package com.rentavia.AX_DSP;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FragmentInstruction extends CScreenNavigation  implements View.OnClickListener {

	private Button buttonVisitXWebSite;
	private Button buttonVisitLWebSite;
	

	public static FragmentInstruction newInstance() {
		return new FragmentInstruction();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.layout_instruction, container, false);
			
		buttonVisitXWebSite = view.findViewById(R.id.buttonVisit_X_WebSite);
		buttonVisitXWebSite.setOnClickListener(this);
		
		buttonVisitLWebSite = view.findViewById(R.id.buttonVisit_L_WebSite);
		buttonVisitLWebSite.setOnClickListener(this);
	
		return view;
	}
	
	public void onClick(View v) {

	    // The comparison is by reference, so any click source other than the X button opens the
	    // second document.
	    if(v == buttonVisitXWebSite) {
	        openWebPage("https://docs.example/documents/dsp-x-manual.pdf");
	    }
		else {
	        openWebPage("https://docs.example/documents/dsp-l-manual.pdf");
	    }
	}

	public void openWebPage(String urlWebPage) {
	    Uri webPage = Uri.parse(urlWebPage);
		Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
	    // On API 21 and later the viewer opens as its own document and is kept out of history; on
	    // every version it starts in a new task, even when one already exists.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		}
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

	    // If no app can handle the intent, startActivity throws ActivityNotFoundException, which
	    // is not caught here.
	    startActivity(intent);    
	}
}
