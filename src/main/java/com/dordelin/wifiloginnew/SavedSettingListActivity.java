/*
 * Shows the saved per-network login settings in a swipeable list and lets the user add, edit,
 * delete, export and import them. The nested SettingStore keeps each setting as separate
 * app-private files named from a key and the quoted network name, and rebuilds the list by
 * scanning the file names. onCreate and onStart load the list through SettingStore into the
 * settings field, which SettingAdapter reads for display. Export sends SettingStore's "~"-joined
 * serialized text to another app. Import reads a picked file back through decodeSettings and
 * persists each entry.
 */
package com.dordelin.wifiloginnew;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SavedSettingListActivity extends Activity {
	private List<UPSetting> settings;
	SwipeMenuListView listView;
	private SettingAdapter adapter;
	/**
	 * Static, so it is shared by every instance; onActivityResult clears it so the next onStart
	 * keeps the freshly imported list, and onStart sets it back to true, so a skip lasts for one
	 * start only.
	 */
	static boolean reloadOnStart = true;
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Request code 0 is the one importSettings passes to startActivityForResult.
	  switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
		       Uri uri=data.getData();
		       // Lines are joined with tabs so the whole file becomes one string for
		       // decodeSettings, which trims it and splits it on "~".
		       try (BufferedReader r = new BufferedReader(new InputStreamReader(this.getContentResolver().openInputStream(uri)))) {
                  StringBuffer sb = new StringBuffer();
                  String line;
                  while ((line = r.readLine()) != null) {
                               sb.append(line);
                               sb.append("\t");
                       	}
                  
                  List<UPSetting> imported = SettingStore.decodeSettings(sb.toString());
                  
                  // decodeSettings returns an empty list when no piece decodes, so an unreadable
                  // file leaves the current list and files untouched.
                  if (imported!=null && imported.size()>0) {
                	  Toast.makeText(this, imported.size() + "Setting Imported",Toast.LENGTH_LONG).show();
                	  WifiLoginUtils.logMessage("Import Good" + imported.size(),getApplicationContext());
                	  this.settings = imported;
                	  // Only writes the imported entries; files of networks not in the backup stay
                	  // on disk and reappear on the next reload from files.
                	  this.saveAll(settings);
                          listView = (SwipeMenuListView) findViewById(R.id.listView);
                          adapter = new SettingAdapter(); 
                  	  listView.setAdapter(adapter);
                  	  adapter.notifyDataSetChanged();
                  	   
                  	   reloadOnStart=false;
                  	   
                  }
		       } catch (Throwable exc) {
		    	   Toast.makeText(this, "Something wrong happended!:(",Toast.LENGTH_LONG).show();
		    	   WifiLoginUtils.logMessage("Import Exception" + exc.getMessage(),getApplicationContext());
		    	   exc.printStackTrace();
		       }
		       
			}        
		}    
	  super.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override    
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savedsetinglist);

		settings = this.loadSettings(this.getApplicationContext());
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		adapter = new SettingAdapter(); 
		listView.setAdapter(adapter);    
        // create a MenuCreator    
        SwipeMenuCreator creator = new SwipeMenuCreator() {	 
        	@Override    
        	public void create(SwipeMenu menu) {   
        	// Items are added in the order new, edit, delete, which gives the indexes 0, 1 and 2
        	// that the click listener switches on.
        	createMenuItems(menu);
        	}

			private void createMenuItems(SwipeMenu menu) {
				SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());	
				item1.setBackground(new ColorDrawable(Color.rgb(73, 201, 62)));
                // At a density of 2.0, 90 dp becomes 180 px.
                item1.setWidth(dpToPx(90));
                item1.setTitle("New Setting");
                item1.setTitleSize(18);
                item1.setTitleColor(Color.WHITE);
                menu.addMenuItem(item1);
                
                SwipeMenuItem item2 = new SwipeMenuItem(getApplicationContext());
		        item2.setBackground(new ColorDrawable(Color.rgb(201, 73, 206)));
		        item2.setWidth(dpToPx(90));
		        item2.setTitle("Edit Setting");
                item2.setTitleSize(18);
                item2.setTitleColor(Color.WHITE);
                menu.addMenuItem(item2);
		        
                // create "delete" item    
                SwipeMenuItem item3 = new SwipeMenuItem(getApplicationContext());
                item3.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));	
                item3.setWidth(dpToPx(90));	
                item3.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(item3);
			}    
		};
        
        // set creator    
        listView.setMenuCreator(creator);    
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
        	@Override    
        	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {	
				try {
					// A position outside the list throws here, and the empty catch below then
					// ignores the click.
					UPSetting item = SavedSettingListActivity.this.settings.get(position);
					switch (index) {		
						case 0:		
							// A blank setting opens the editor in create mode, whichever row was
							// swiped.
							UPSetting emptyEntry = new UPSetting("","","","","","");
							editSetting(emptyEntry,SavedSettingListActivity.this);
							break;
						case 1:
							editSetting(item,SavedSettingListActivity.this);
							break;
						case 2: 
							// delete		
							deleteSetting(item);		
							// remove				
							SavedSettingListActivity.this.settings.remove(position);				
							// refresh
							adapter.notifyDataSetChanged();				
							break;	
					}
				} catch (Throwable t) {		
				}
				return false;	
        } });
        
        Toast.makeText(this,"swipe right to left to edit each setting",Toast.LENGTH_LONG).show();
        
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.wifilistimportexport, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
	    switch (item.getItemId()) {
	    case R.id.key_exportList:
	    	exportSettings();
	    	return true; 
	    case R.id.key_importlist:
	    	importSettings();	
	    	return true;
	    case R.id.key_savereturn:
	    	
	    	finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloading from files on each start picks up changes saved by EditUPFormActivity when the
		// user comes back to this screen.
		if (reloadOnStart) {
			settings = this.loadSettings(this.getApplicationContext());
			listView = (SwipeMenuListView) findViewById(R.id.listView);
			adapter = new SettingAdapter(); 
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();	
		}
		reloadOnStart = true;	
		
	}
	
	private void importSettings() { 
		// Accepts any MIME type, limited to openable content; the result returns to
		// onActivityResult with request code 0.
		Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT);
	                intent_upload.setType("*/*");
	                intent_upload.addCategory(Intent.CATEGORY_OPENABLE);
	                try {
	                	startActivityForResult(Intent.createChooser(intent_upload, "Choose the backup file"), 0);
	                } catch (ActivityNotFoundException ex) {   
	                	Toast.makeText(this,"Please install a File Manager.", Toast.LENGTH_SHORT).show();
	                 }


	}
	private void saveAll(List<UPSetting> list) {
		for(UPSetting set:list) {
			set.persist(this.getApplicationContext());	
		}
	}
	private void exportSettings() { 
		
		// A null or empty list sends nothing.
		if (settings!=null  && settings.size()>0 ) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT,SettingStore.encodeSettings(settings));
			// The subject only suggests a file name to the receiving app; the backup itself is the
			// text extra.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "HelloGuestBackup.txt");  
		    sendIntent.setType("text/plain"); 
			startActivity(Intent.createChooser(sendIntent,"Choose the app to store your backup file")); 
		} 
		
	}

	private void deleteSetting(UPSetting item) {
		SavedSettingListActivity.SettingStore.deleteSettingFiles(this,item.WiFiName);	
	}	
	private void editSetting(UPSetting item, Context c) {
		// The setting travels as a Serializable extra under the key "obj".
		Intent intent = new Intent(c,EditUPFormActivity.class).putExtra("obj", item);
		c.startActivity(intent);
		
	}
	private List<UPSetting> loadSettings (Context c) {	
		 return SettingStore.loadSettings(c);
	}
	private int dpToPx(int dp) {
		// Converts density-independent pixels to physical pixels for the current screen and
		// truncates the result.
		return (int) TypedValue	.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	/**
	 * Reads the activity's settings field directly, so any replacement of that list must be
	 * followed by a new adapter or by notifyDataSetChanged.
	 */
	class SettingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return settings.size();
		}

		@Override
		public UPSetting getItem(int position) {
			try {
				// An out-of-range position yields a placeholder named "SystemBUG" instead of an
				// exception.
				return settings.get(position);
			} catch (Throwable t) {
				return new UPSetting("SystemBUG","","","","","");
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_list_app, null);
				// The holder stores itself as the view's tag, so the new view and any recycled
				// view both return it from getTag below.
				new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
			UPSetting item = getItem(position);
			holder.wifiNameView.setText( item.WiFiName);
			holder.nameView.setText( item.UserName);
			holder.thirdView.setText( item.ThridLine);
			holder.fourthView.setText( item.FourthLine);
			holder.passwordView.setText( item.PassWD);
			holder.scriptView.setText( item.Script);
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		class ViewHolder {
			TextView nameView;
			TextView thirdView;
			TextView fourthView;
			TextView passwordView;
			TextView wifiNameView;		
			TextView scriptView;
			public ViewHolder(View view) {
				passwordView = (TextView) view.findViewById(R.id.tv_password);
				nameView = (TextView) view.findViewById(R.id.tv_name);
				thirdView = (TextView) view.findViewById(R.id.tv_third);
				fourthView = (TextView) view.findViewById(R.id.tv_forth);
				scriptView = (TextView) view.findViewById(R.id.tv_script);
				wifiNameView = (TextView) view.findViewById(R.id.tv_wifiname);
				view.setTag(this);

			}
		}
	}
	public static class SettingStore {
		
		/**
		 * A network is listed when a username file or a ".rec" script file exists for it; its
		 * fields are then read from files keyed by the quoted name.
		 */
		static List<UPSetting> loadSettings (Context cc) {
			List<UPSetting> result = new ArrayList<UPSetting>();
			
			 List<String> segments = listSettingNames(WifiLoginUtils.usernameKey,cc);
			 for (String ssid:segments) {
				 String wifiName = "\""+ssid+"\"";
				 String userName = WifiLoginUtils.readObjectFile(cc, WifiLoginUtils.formatPair(WifiLoginUtils.usernameKey,wifiName));
				 String password = WifiLoginUtils.readObjectFile(cc, WifiLoginUtils.formatPair(WifiLoginUtils.passwordKey,wifiName));
				 String third = WifiLoginUtils.readObjectFile(cc, WifiLoginUtils.formatPair(WifiLoginUtils.thirdLineKey,wifiName));
				 String forth = WifiLoginUtils.readObjectFile(cc, WifiLoginUtils.formatPair(WifiLoginUtils.fourthLineKey,wifiName));
				 String script = WifiLoginUtils.readObjectFile(cc, wifiName + ".rec");
				 
				 // Concatenating with "" turns a missing value (null) into the text "null", which
				 // the checks below turn into "" together with any stored text equal to "null" in
				 // any case.
				 userName = ""+userName;
				 password = ""+password;
				 third = ""+third;
				 forth = ""+forth;
				 script = ""+script;
				 
				 if (userName!=null && userName.equalsIgnoreCase("null")) {
					 userName="";
				 }
				 if (password!=null && password.equalsIgnoreCase("null")){
					 password="";   
				 }
				 if (third!=null && third.equalsIgnoreCase("null")){
					 third="";
				 }
				 if (forth!=null && forth.equalsIgnoreCase("null")){
					 forth="";
				 }
				 if (script!=null && script.equalsIgnoreCase("null")){
					 script="";
				 }
				 
				 
				 // Drops networks whose five fields are all blank, for example a username file
				 // holding only spaces and no other files.
				 if (userName.trim().length()+password.trim().length()+third.trim().length()+forth.trim().length()+script.trim().length()>0) {
					 result.add(new UPSetting(ssid,userName,password,third,forth,script));
					 
				 }		 
				 
			 }				 	
			return result;
		}
		static List<String> listSettingNames(String key, Context cc) { 
			
			List<String> ret = new ArrayList<String>();		
			 String[] files = cc.fileList();
			 for (int i=0;i<files.length;i++) {
				 // For a name such as key + "--" + "\"Cafe\"", the part after the first "--" with
				 // quotes removed gives Cafe.
				 if (files[i].startsWith(key)) {//normal storage
					 if (files[i].contains("--")){ 
						 String[] segments = files[i].split("--");
						 if (segments.length>1) { 
							 String wifiName = segments[1].replace("\"", ""); 
							 // The same network can be found through several files, so names are
							 // added once.
							 if (!ret.contains(wifiName)) {
								 ret.add(wifiName);
							 } 
						 }			 
					 } 
				 }	 
				 if (files[i].endsWith(".rec")) { 
					 // For "\"Cafe\".rec", the text before the first dot is "\"Cafe\"", which
					 // gives Cafe once the quotes are stripped.
					 String[] segs = files[i].split("\\.");
					 String wifiName = segs[0].replace("\"", "");
					 if (!ret.contains(wifiName)) {
						 ret.add(wifiName);
					 }					 
				 }
			 }
			return ret;
		}
		public static void writeField (String key, String WIFIName,String text,Context cc) {
			 // The name is wrapped in quotes here, matching the quoted name loadSettings uses when
			 // it reads the field back.
			 WifiLoginUtils.writeObjectFile(cc,text, WifiLoginUtils.formatPair(key,"\""+WIFIName+"\"")); 
		}
		public static void writeScript(String WIFIName,String content, Context cc) {
			String wifiName = "\"" + WIFIName + "\"";
    		WifiLoginUtils.writeObjectFile(cc,content,wifiName + ".rec");
		}
		public static void deleteSettingFiles(Context c,String ssid) {
			 
			 // Field files are matched by ending in the quoted name and containing "--"; the
			 // script file is matched by ending in the quoted name plus ".rec".
			 ssid = "\""+ssid+"\"";
			 String[] files = c.fileList();
			 for (int i=0;i<files.length;i++) { 
				 if (files[i].endsWith(ssid) && files[i].contains("--")) {
					c.deleteFile(files[i]);
				 } 
				 if (files[i].endsWith(ssid + ".rec")) {
					c.deleteFile(files[i]); 
				 } 
			 }
			 
		}
		
		public static String encodeSettings(List<UPSetting> settings) {
				
			StringBuffer sb = new StringBuffer();
			
			for(UPSetting set : settings) {
				String encoded = WifiLoginUtils.SerializationHelper.serialize(set);				
				// Each entry, including the last, is followed by "~", which decodeSettings splits
				// on.
				sb.append(encoded+"~");
			}
			
			return sb.toString();
		}
		public static List<UPSetting> decodeSettings(String input) {
			List<UPSetting> result = new ArrayList<UPSetting>();
			// Null input gives null, while input that decodes to nothing gives an empty list.
			if (input==null) {
				return null;
			}
			 String[] sets = input.trim().split("~");
			 for (String item : sets) { 
				// Pieces of three characters or fewer, such as the empty piece after a trailing
				// "~", are skipped.
				if (item.length()>3)
					{
					    UPSetting curr = null;
					    try {
					    	// An InvalidClassException from a mismatched class version switches to
					    	// the second decoder; other exceptions propagate to the caller.
					    	curr = WifiLoginUtils.SerializationHelper.deserialize(item);
						} catch (java.io.InvalidClassException schema) {
							// fall back to the alternative decoder
							curr = WifiLoginUtils.SerializationHelper.deserializeSettings(item);	
						}
					    
						if (curr!=null) {
							result.add(curr);
						}
					}
			 }
			 return result;
		}
	}

}
