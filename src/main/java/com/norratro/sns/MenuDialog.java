/*
 * Builds two fixed lists of menu entries when constructed, a main list and an about list, each
 * entry pairing a command id with an icon and a label resource. show() puts one list into an
 * AlertDialog through MenuAdapter and records which one in aboutMode. getCommandId then turns the
 * position passed to the click listener back into a command id, so show must run before
 * getCommandId. The entries depend only on the constructor flags and the display setting read at
 * construction, so a later change to that setting needs a new instance.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

public class MenuDialog {

	/**
	 * Always four entries: finish, refresh, notifications and more.
	 */
	private ArrayList<Object> mainItems;
	private ArrayList<Object> aboutItems;
	/**
	 * Set by show and read by getCommandId; both must refer to the same list or positions map to
	 * the wrong commands.
	 */
	private boolean aboutMode;
	
	/**
	 * Read by MenuAdapter.getView; when false the label keeps the layout's own text color.
	 */
	private boolean darkText = false;
	
	public MenuDialog(	final Context context, 
						final boolean gameInit,
						final boolean isJacket,
						final boolean verifyEnabled,
						final boolean darkText) {
		
		this.darkText = darkText;
		
		// Double-brace initialization: an anonymous ArrayList subclass whose initializer adds the
		// entries and reads the final constructor parameters.
		mainItems = new ArrayList<Object>() {{
			// Both branches use the finish icon; jacket mode gets command 8 with a close label,
			// otherwise command 3.
			if(isJacket) {
				add(new MenuItem2(
							8,
							PackageResource.getInstance().getIdentifier("drawable","ggee_menu_finish"),
							PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_close")));
			} else {
				add(new MenuItem2(
							3,
							PackageResource.getInstance().getIdentifier("drawable","ggee_menu_finish"),
							PackageResource.getInstance().getIdentifier("string","ggee_MainFinish_OKButton")));
			}
			
			add(new MenuItem2(
					4,
					PackageResource.getInstance().getIdentifier("drawable","ggee_menu_refresh"),
					PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_refresh")));
			
			add(new MenuItem2(
					11,
					PackageResource.getInstance().getIdentifier("drawable","ggee_menu_notifications"),
					PackageResource.getInstance().getIdentifier("string","ggee_menu_loader_notifications")));
			
			add(new MenuItem2(
					-16711936,
					PackageResource.getInstance().getIdentifier("drawable","ggee_menu_more"),
					PackageResource.getInstance().getIdentifier("string","ggee_Main_more_menu")));
			}
		};
		
		// Entries are added in a fixed order, and positions shift with the flags: with
		// verifyEnabled false, gameInit true, a display that does not fit and isJacket true, the
		// list is [2, 0], so position 1 maps to command 0.
		aboutItems = new ArrayList<Object>(){{
			if(verifyEnabled) {
				// Entries in this list pass 0 as the icon, which the adapter hides.
				add(new MenuItem2(
						5,
						0,
						PackageResource.getInstance().getIdentifier("string","ggee_Main_about_licenses")));
				add(new MenuItem2(
						9,
						0,
						PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_game_verify")));
			}
			if(gameInit) {
				add(new MenuItem2(
						2,
						0,
						PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_game_init")));
			}
			add(new MenuItem2(
							0,
							0,
							PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_clean")));
			
			// The scale entry toggles: when the user setting is already on it becomes command 13
			// with the "off" label, otherwise command 12 with the "on" label.
			if(DispUtil.isAppDispFit(context.getResources())) {
				int menuId = 12;
				int msgId = PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_game_scale_on");
				if(DispUtil.getUserSetting(context)) {
					menuId = 13;
					msgId = PackageResource.getInstance().getIdentifier("string","ggee_jacket_webview_game_scale_off");
				}
				
				add(new MenuItem2(
						menuId,
						0,
						msgId));
			}
			if(!isJacket) {
				add(new MenuItem2(
								10,
								0,
								PackageResource.getInstance().getIdentifier("string","ggee_Main_about_version")));
			}
		}};
	}
	
	// command id, icon drawable id (0 for none) and label string id of one menu entry
	public class MenuItem2 {
		private int commandId;
		private int iconRes;
		private int textRes;
		
		public MenuItem2(int commandId, int iconRes, int textRes) {
			this.commandId = commandId;
			this.iconRes = iconRes;
			this.textRes = textRes;
		}
		
		public int getCommandId() {
			return commandId;
		}
		
		public int getIconRes() {
			return iconRes;
		}
		
		public int getTextRes() {
			return textRes;
		}
	}
	
	private class MenuAdapter extends ArrayAdapter<Object> {

		private ArrayList<Object> items;

		/**
		 * The layout id is handed to ArrayAdapter, but getView below inflates that layout itself,
		 * so the superclass's default view binding is not used.
		 */
		public MenuAdapter(Context context, ArrayList<Object> items) {
			super(context, 
					PackageResource.getInstance().getIdentifier("layout","ggee_list_dialog_title_icon"), 
					items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled convertView is reused as is; only a missing one is inflated, with no
			// parent.
			if(v == null) {
				
				LayoutInflater inflater = (LayoutInflater)getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				v = inflater.inflate(PackageResource.getInstance().getIdentifier("layout","ggee_list_dialog_title_icon"), null);
			}
			// A missing view or a non-MenuItem2 element is logged and the view is returned
			// unfilled, instead of the exception leaving the list.
			try {
				TextView textView = (TextView)v.findViewById(PackageResource.getInstance().getIdentifier("id","ggee_id_list_dialog_title"));
				ImageView icon = (ImageView)v.findViewById(PackageResource.getInstance().getIdentifier("id","ggee_id_list_dialog_icon"));
				MenuItem2 item = (MenuItem2)items.get(position);				
			
				textView.setText(item.getTextRes());
				if(darkText) {
					textView.setTextColor(Color.BLACK);
				}

				// Icon id 0 means no icon, so the image view is removed from the layout.
				if(item.getIconRes() == 0) {								
					icon.setVisibility(View.GONE);
				} else {
					icon.setImageResource(item.getIconRes());
				}
			} catch(Exception e) {
				RuntimeLog.e("getView error", e);
			}
			return v;
		}
	}
	
	/**
	 * The listener receives the clicked position as which; pass it to getCommandId on this same
	 * instance. Any failure while building is logged and no dialog appears.
	 */
	public void show(Context context, DialogInterface.OnClickListener listener, boolean aboutMode) {
		try {
			this.aboutMode = aboutMode;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			DialogUtil.setInvalidSearchButton(builder);
			builder.setTitle(PackageResource.getInstance().getIdentifier("string","ggee_menu_title"));
			
			if(aboutMode) {
				builder.setAdapter(new MenuAdapter(context, aboutItems), listener);
			} else {
				builder.setAdapter(new MenuAdapter(context, mainItems), listener);
			}
			builder.show();
		} catch(Exception e) {
			RuntimeLog.e("show error", e);
		}
	}
	
	/**
	 * An out-of-range position or any other failure is logged and gives 0.
	 */
	public int getCommandId(int position){
		try {
			MenuItem2 item;
			
			if(aboutMode) {
				item = (MenuItem2)aboutItems.get(position);
			}else {
				item = (MenuItem2)mainItems.get(position);
			}
			
			return item.getCommandId();
		} catch(Exception e) {
			RuntimeLog.e("getCommandId error", e);
		}
		return 0;
	}
}
