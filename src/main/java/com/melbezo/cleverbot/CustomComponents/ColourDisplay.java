/*
 * A table row that inflates its layout into itself and looks up a colour swatch view and a label
 * once in the constructor; the two setters then write straight to those views, so the layout must
 * supply both ids.
 */
package com.melbezo.cleverbot.CustomComponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.melbezo.cleverbot.R;

public class ColourDisplay extends TableRow {
	View colourRect;
	TextView colourName;
	
	public ColourDisplay(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.colourdisplay, this);
		
		colourRect = findViewById(R.id.colourRect);
		colourName = (TextView)findViewById(R.id.colourName);
	}
	
	public void setColour(int color) {
		colourRect.setBackgroundColor(color);
	}
	
	public void setColourName(String name) {
		colourName.setText(name);
	}
}
