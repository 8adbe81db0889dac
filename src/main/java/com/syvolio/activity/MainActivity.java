/*
 * Finds files on the external storage card and shows them in a paged list. Five buttons pick
 * images over 50000 bytes, mp3, video, everything else, or the card root's folders with their
 * sizes, and the search field picks files whose names contain the typed text. Each swaps in fresh
 * allUsers and tempUsers lists and calls getLoad, whose background task fills allUsers before the
 * first ten entries are shown. Later pages of twenty come from moreData, after scrolling stops on
 * the footer or half a second after loadMore.
 */
package com.syvolio.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.models.User;
import com.syvolio.listview.adapter.ListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity implements AbsListView.OnScrollListener{
	/**
	 * Type codes given to getLoad: ISIMG to ISOTHER go to getFile(File,int) as the filter, ISFILE
	 * selects the folder listing and SEARCH the name search.
	 */
	private static final int ISIMG =1;//判断是否图片文件
	private static final int ISMP3=2;//判断是否Mp3文件
	private static final int ISAVI=3;//判断是否视频文件
	private static final int ISOTHER=4;//判断是否其它文件
	private static final int ISFILE=5;//列出文件夹
	private static final int SEARCH=6;//按文件名搜索
	private ListView listView;
	private Button loadMoreButton;
	private View loadMoreView;
	private int visibleLastIndex = 0;   //最后的可视项索引 
	private int visibleItemCount;       // 当前窗口可见项总数 
	private Button bImg;
	private Button bFile;
	private Button bMp3;
	private Button bAvi;
	private Button bOther;
	private EditText searchval;
	private String key;

	private ListViewAdapter adapter;
	private Handler handler=new Handler();
	/**
	 * Every entry found by the scan; the scan methods add to whichever list this field holds at
	 * that moment. tempUsers starts as its first ten and is what the adapter is built on.
	 */
	List<User> allUsers=new ArrayList<User>();
	List<User> tempUsers = new ArrayList<User>();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Inflated once and reused by every listing; getLoad detaches it before each scan and
		// onPostExecute attaches it again only when entries remain past the first page.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = loadMoreView.findViewById(R.id.loadMoreButton);
		
		allUsers=new ArrayList<User>();
	    tempUsers = new ArrayList<User>();	
	    searchval=this.findViewById(R.id.key);//搜索的文件名
		searchval.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
	        public boolean onEditorAction(TextView v, int actionId,  
	                KeyEvent event) {  
	        	// Fresh lists instead of clear(): the earlier scan's onPostExecute compares its
	        	// own list with allUsers and, finding them different, leaves the view alone.
	        	allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
	    		key=searchval.getText().toString().trim();//搜索的文件名
	    		getLoad(SEARCH);
	            return false;  
	        }  
	    });  

		bImg=this.findViewById(R.id.btn_img);
		bImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
	    		getLoad(ISIMG);

			}
		});

		bMp3=this.findViewById(R.id.btn_mp3);
		bMp3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
				getLoad(ISMP3);
			}
		});
		
		bAvi=this.findViewById(R.id.btn_avi);
		bAvi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
				getLoad(ISAVI);
			}
		});
		
		bOther=this.findViewById(R.id.btn_other);
		bOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
				getLoad(ISOTHER);
			}
		});
		
		bFile=this.findViewById(R.id.btn_file);
		bFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		allUsers=new ArrayList<User>();
	    		tempUsers = new ArrayList<User>();
				getLoad(ISFILE);
			}
		});
		
	}
	/**
	 * Runs on the UI thread. With no mounted card it only shows a toast and leaves the current
	 * list as it is; otherwise it clears the old listing's hooks and starts the scan chosen by
	 * type.
	 */
	private void getLoad(final int type) {
		listView = getListView();
		// The list this tap made. A later tap replaces it, and then this scan is not shown.
		final List<User> list = allUsers;
		
		try{
		if(!IsCanUseSdCard()){
			Toast.makeText(MainActivity.this, "SD卡不可用哟,请确认手机USB拔出电脑!", Toast.LENGTH_LONG).show();
		}else{
			final File file=android.os.Environment.getExternalStorageDirectory();
			// Until this scan is shown, the earlier listing loads no more from the list it fills.
			// A footer left by an earlier listing goes first, so it is never attached twice and
			// stays only while this listing has more.
			handler.removeCallbacksAndMessages(null);
			listView.setOnScrollListener(null);
			listView.removeFooterView(loadMoreView);
			// The scan walks the whole card, so it runs off the UI thread, one scan at a time.
			new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
			// A scan still running when this tap came may have added to this list.
			list.clear();
			if(type==ISFILE){
				getFile(file);
			}else if(type == SEARCH){
				//根据name查询文件夹所在的位置
				MainActivity.this.toSearchFiles(file);
				
			}else{
				getFile(file,type);
			}
			return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
			// For example, tapping Images and then Mp3 before the image scan ends: the image task
			// ends holding the list Images made, which is no longer allUsers, so it returns here
			// without touching the view.
			if (list != allUsers) {
				return;
			}
			// First page of at most ten: with 37 matches tempUsers gets ten and the footer is
			// added since 37 > 10; with 6 matches all six go in and no footer is added.
			for (int i = 0; (i < 10) && (i < allUsers.size()); i++) {
                User u = allUsers.get(i);
                tempUsers.add(u);
            }
			
			if (allUsers.size() > tempUsers.size()) {
	    			listView.addFooterView(loadMoreView);// 加载更多
	    		}
			adapter = new ListViewAdapter(                                                
	                MainActivity.this,                                                                 
	                tempUsers);                                                                 
	                                                                                      
	        setListAdapter(adapter);                                                      
	                                                                                      
	        listView.setOnScrollListener(MainActivity.this);                                           
			}
			}.execute();
			}

		}catch(Exception e)
		{
			Toast.makeText(MainActivity.this, "没找到该类型文件" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Walks the tree under file depth first, adding each file that passes the type filter to
	 * allUsers. The cap of 50 counts only direct matches in this folder, since i is local to each
	 * call.
	 */
	public void getFile(File file,int type){
		// When listFiles returns null, as for a folder that can't be read, the loop throws at once
		// and the empty catch ends this call with nothing added.
		File[] files=file.listFiles();
		User u;
		String fileName;
		String lastname;
		String name;
		String path;
		try{
		int i=0;
		for(File tf:files){
			if(tf.isDirectory()){
				getFile(tf,type);
			}else{
				fileName=tf.getName();
				boolean isOk = false;
				switch(type){
				case ISIMG:
					isOk = this.isImg(fileName) && tf.length() > 50000f;
					break;
				case ISMP3:
					isOk = this.isMp3(fileName);
					break;
				case ISAVI:
					isOk = this.isAvi(fileName);
					break;
				case ISOTHER:
					isOk = this.isOther(fileName);
					break;	
				}
				
			if(isOk){
				// Text after the last dot: "song.mp3" in /sdcard/Music gives path "/sdcard/Music",
				// name "song" and format "mp3". A name with no dot has lastIndexOf -1, so the
				// whole name becomes the format.
				lastname=fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
				name=tf.getName();
				// Other files may have no dot, and substring(0, -1) would throw, so their name is
				// kept whole, extension included.
				if(type!=ISOTHER){
					name=name.substring(0,fileName.lastIndexOf("."));
				}
				
				path=tf.getPath();
				path=path.substring(0,path.lastIndexOf("/"));
				u=new User();
				u.setUserName("位置:"+path+"\n"+"文件名:"+name+"\n"+"文件格式:"+lastname);
				u.setIconUrl(tf.getPath());
				allUsers.add(u);
				i++;
				
				if(i>=50){
					break;
				}
			
				
			}
		}
		}
		}catch (Exception e) {
			
		}
		
	}
	
	/**
	 * 按文件名搜索文件并记录其位置
	 * @param file
	 */
	public void toSearchFiles(File file){
		File[] files=file.listFiles();
		int index;
		User u;
		String path;
		try{
			for(File tf:files){
				if(tf.isDirectory()){
					toSearchFiles(tf);
				}else{
					// Case-sensitive substring match on file names only; folders never match
					// themselves, and unlike getFile there is no cap on the count.
					index = tf.getName().indexOf(key);
					if(index > -1){
					
					path=tf.getPath();
					path=path.substring(0,path.lastIndexOf("/"));
					u=new User();
					u.setUserName("位置:"+path+"\n"+"文件名:"+tf.getName());
					u.setIconUrl(tf.getPath());
					allUsers.add(u);
					}
				}
			}
			
			}catch(Exception e){
				
			}
	}
	/**
	 * Lists only the direct subfolders of file, skipping plain files, each with the summed size of
	 * everything below it, and stops after the 50th folder.
	 */
	public void getFile(File file){
		  File[] files=file.listFiles();
		  String path;
		  String name;
		  User u;
		try {
		  int i=0;
		  for(File tf:files){
				if(tf.isDirectory()){
					path=tf.getPath();
					path=path.substring(0,path.lastIndexOf("/"));
					name=tf.getName();
					u=new User();
					u.setUserName("位置:"+path+"\n"+"文件名:"+name+"\n"+"文件大小:"+this.getFileSize(tf)+"字节");
					u.setIconUrl(tf.getPath());
					allUsers.add(u);
					i++;
				}
				
				if(i>=50){
					break;
				}
			}

		  }catch(Exception e){
		  }
	}
	  /**
	   * Sums the lengths of all files under f recursively. A folder that cannot be listed adds
	   * nothing.
	   */
	  public long getFileSize(File   f)   throws   Exception   {   
		  long   size   =   0 ;   
		  File   flist[]   =   f.listFiles();   
		  if (flist == null) {
			  return size;
		  }
		  for   (int   i   =   0 ;   i   <   flist.length;   i++)   {  
		   if   (flist[i].isDirectory())   
		   {   
		   size   =   size   +   getFileSize(flist[i]);   
		   }   else   {   
		   size   =   size   +   flist[i].length();   
		   }   
		  }   
		  return   size;   
	}   
	/**
	 * 检查SD卡是否可用
	 * @return
	 */
	public boolean IsCanUseSdCard(){
		
		try{
			return android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 判断后缀名
	 * @param name
	 * @return
	 */
	public boolean isImg(String name){
		return name.endsWith(".jpg")||name.endsWith(".jpeg")||name.endsWith(".png")||name.endsWith(".bmp");
	}
	public boolean isMp3(String name){
		return name.endsWith(".mp3");
	}
	public boolean isAvi(String name){
		return name.endsWith(".avi")||name.endsWith(".mp4")||name.endsWith(".rmvb")||name.endsWith(".wmv")||name.endsWith(".mkv");
	}
	
	public boolean isOther(String name){
		if(!this.isImg(name) && !this.isMp3(name) && !this.isAvi(name)){
			return true;
		}
		return false;
	}
	
	
	public boolean isFile(String name){
		File file = new File(name); 
		if (file.isDirectory())
			return true;
		else 
			return false;
	}
	
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer follows the data rows, so its position equals the adapter count: with 10 rows
		// it is 10, and without a footer the last visible index stops at 9.
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引 
		int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项 
		if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			//滚动到底部时自动加载更多
			moreData();
		}
		
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;    
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;    
		
	}
	
	//更多
	public void loadMore(View view) {
		loadMoreButton.setText("loading...");
        // Posted on the same handler that getLoad clears, so a new scan cancels a load still
        // waiting out its 500 ms.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				moreData();
				
			}
			}, 500);
	}
	
	/**
	 * Passes up to twenty more entries of allUsers, from the adapter's count on, to addItem. With
	 * 37 matches and 10 shown, one call covers indices 10 to 29 and the next 30 to 36, when the
	 * count reaches the total and the footer goes.
	 */
	private void moreData() {
    	int count = adapter.getCount();
    	for (int i = count; i < count + 20; i++) {
            if (i < allUsers.size()) {
            	
                User u = allUsers.get(i);
                adapter.addItem(u);
            }
        }
    	adapter.notifyDataSetChanged();
        
    	// visibleLastIndex - visibleItemCount + 1 is the first visible row from the last onScroll,
    	// so the view stays where the user was.
    	listView.setSelection(visibleLastIndex - visibleItemCount + 1);
        int tempCount = adapter.getCount();
        if (tempCount == allUsers.size()) {
        	Toast.makeText(MainActivity.this, "所有数据加载完成...", Toast.LENGTH_LONG).show();
        	listView.removeFooterView(loadMoreView);
        }
    }
	
	
	//退出
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is kept here; every other key gets the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
			// Only the first press opens the dialog; held-key repeats have a nonzero repeat count
			// and are ignored.
			dialog();
		}
		// True for every Back event, repeats included, so the default handling never finishes the
		// activity.
		return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	private void dialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setTitle("提示")
					.setMessage("是否真的退出?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.this.setResult(RESULT_OK);
							MainActivity.this.finish();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
			}
	
}
