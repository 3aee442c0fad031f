/*
 * Looks up the five child views of a scanned-result row once from the row's root view and keeps
 * them in public fields for reuse.
 */
package com.minozo.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minozo.R;

public class ResultHolder
{
	public TextView tvBarcodeNumber=null;
	public TextView tvLocation=null;
	public TextView tvTime=null;
	public CheckBox checkBoxDelete=null;
	public ImageView ivOnilneStatus=null;
	
	/**
	 * Each findViewById call gives null if the id is absent from the given layout, and the
	 * matching field then stays null.
	 */
	public ResultHolder(View base)
	{
		this.tvBarcodeNumber=(TextView)base.findViewById(R.id.row_scanned_result_tv_barcode_number);
		this.tvLocation=(TextView)base.findViewById(R.id.row_scanned_result_tv_location);
		this.tvTime=(TextView)base.findViewById(R.id.row_scanned_result_tv_time);
		this.checkBoxDelete=(CheckBox)base.findViewById(R.id.row_scanned_result_checkbox_delete);
		this.ivOnilneStatus=(ImageView)base.findViewById(R.id.row_scanned_result_iv_online_status);
	}
}
