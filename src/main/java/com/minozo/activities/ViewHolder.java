/*
 * Holds references to one list row's text views, delete checkbox and status image, all null until
 * assigned.
 */
package com.minozo.activities;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	
public TextView  tvBarcodeNumber=null;  
public TextView  tvLocation=null;  
public TextView  tvTime=null;  
public CheckBox  checkBoxDelete=null;
public ImageView ivOnilneStatus=null;
}
