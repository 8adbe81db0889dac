/*
 * Lists one folder, named by the "filePath" intent extra, as a paged list. onCreate reads the path
 * and calls getLoad, whose background task fills allUsers with that folder's direct entries:
 * folders with their total size, files with their extension, at most 50 in all. The first ten are
 * then shown, with a load-more footer when more remain, and moreData adds twenty at a time after
 * scrolling stops on the footer or half a second after loadMore.
 */
package com.syvolio.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.models.User;
import com.syvolio.listview.adapter.ListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenFile extends ListActivity implements AbsListView.OnScrollListener{
	private ListView listView;
	private Button loadMoreButton;
	private View loadMoreView;
	private int visibleLastIndex = 0;   //最后的可视项索引 
	private int visibleItemCount;       // 当前窗口可见项总数 
	private String path;
	private ListViewAdapter adapter;
    private Handler handler=new Handler();
	List<User> allUsers=new ArrayList<User>();
	List<User> tempUsers = new ArrayList<User>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openfile);
        
        Intent intent=this.getIntent();
        // Without the extra, path is null, and new File(path) then throws inside getLoad's try,
        // which ends in the toast.
        this.path=intent.getStringExtra("filePath");
        getLoad();
        
	}
	private void getLoad() {
		listView = getListView();


		try{
			// This checks only that the card is mounted, not that path exists or can be read.
			if(!IsCanUseSdCard()){
				Toast.makeText(OpenFile.this, "SD卡不可用哟,请确认手机USB拔出电脑!", Toast.LENGTH_LONG).show();
			}else{
				final File file=new File(path);

				// Folder sizes walk every subfolder, so the listing is made off the UI thread.
				new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
				OpenFile.this.getFile(file);
				return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				for (int i = 0; (i < 10) && (i < allUsers.size()); i++) {
	                User u = allUsers.get(i);
	                tempUsers.add(u);
	            }
				
				if (allUsers.size() > tempUsers.size()) {
	    			// The footer is made only when entries remain past the first page, so
	    			// loadMoreView and loadMoreButton stay null otherwise.
	    			loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
	        		loadMoreButton = loadMoreView.findViewById(R.id.loadMoreButton);
	    			listView.addFooterView(loadMoreView);// 加载更多
	    		}

				adapter = new ListViewAdapter(                                                
						OpenFile.this,                                                                 
						tempUsers);                                                               

				setListAdapter(adapter);                                                      

				listView.setOnScrollListener(OpenFile.this);                                           
				}
				}.execute();



			}

		}catch(Exception e)
		{
			Toast.makeText(OpenFile.this, "没找到该类型文件" + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		

	}
	
	/**
	 * Adds each direct child of file to allUsers without recursing. i counts folders and files
	 * alike, so the 50 kept are the first 50 in listFiles order; an unreadable folder gives a null
	 * array and the empty catch leaves the list empty.
	 */
	public void getFile(File file){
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
                
				path=tf.getPath();
				path=path.substring(0,path.lastIndexOf("/"));
				name=tf.getName();
				u=new User();
				u.setUserName("位置:"+path+"\n"+"文件名:"+name+"\n"+"文件大小:"+this.getFileSize(tf)+"字节");
				u.setIconUrl(tf.getPath());
				allUsers.add(u);
				
			}else{
				fileName=tf.getName();
				// Format is the text after the last dot: "notes.txt" gives "txt", and a name with
				// no dot gives the whole name.
				lastname=fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
				name=tf.getName();
				
				
				path=tf.getPath();
				path=path.substring(0,path.lastIndexOf("/"));
				u=new User();
				u.setUserName("位置:"+path+"\n"+"文件名:"+name+"\n"+"文件格式:"+lastname);
				u.setIconUrl(tf.getPath());
				allUsers.add(u);
			}
			
			
			
			i++;
				
				if(i>=50){
					break;
				}
		}
		
		}catch (Exception e) {
		}
	}
	  /**
	   * Sums the byte lengths of all files below f; a folder that can't be listed adds 0.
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
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Footer position equals the adapter count, so loading starts only when scrolling stops
		// with the footer as the last visible row.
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
        // Last visible position: first 4 with 7 visible gives 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;    
		
	}
	
	//更多
	public void loadMore(View view) {
		loadMoreButton.setText("loading...");
        // moreData runs 500 ms later through the handler made with this activity.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				moreData();
				
			}
			}, 500);
	}
	
	private void moreData() {
    	// Passes up to twenty more entries, from the adapter's count on, to addItem: with 50
    	// entries and 10 shown, calls cover 10 to 29, then 30 to 49, and then the count equals the
    	// total, so the footer is removed.
    	int count = adapter.getCount();
    	for (int i = count; i < count + 20; i++) {
            if (i < allUsers.size()) {
            	
                User u = allUsers.get(i);
                adapter.addItem(u);
            }
        }
    	adapter.notifyDataSetChanged();
        
    	// Scrolls back to the first row that was visible before the append.
    	listView.setSelection(visibleLastIndex - visibleItemCount + 1);
        int tempCount = adapter.getCount();
        if (tempCount == allUsers.size()) {
        	Toast.makeText(OpenFile.this, "所有数据加载完成...", Toast.LENGTH_LONG).show();
        	listView.removeFooterView(loadMoreView);
        }
    }
	}
