/*
 * Plays the audio file named by the "filePath" extra on a loop, with a start and a stop button.
 * The MediaPlayer is static, so it is shared by every instance of this screen and outlives one
 * that closes.
 */
package com.syvolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;

public class PlayMusicActivity extends Activity {
	private ImageButton btnStart;
	private ImageButton btnStop;
	private String url;
	private static MediaPlayer mediaPlayer=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playmusic);

		btnStart = this.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new ButtonListener());
		btnStop = this.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new ButtonListener());
		
		Intent intent=this.getIntent();
        this.url=intent.getStringExtra("filePath");
	}

	class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStart:
				try {
					
					// Stop releases and nulls the player, so the next start builds a new one here.
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
					// 设置循环播放
					//当歌播完之后，从头开始播放
					mediaPlayer.setLooping(true);
					mediaPlayer.seekTo(0);
					playMusic(url);
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case R.id.btnStop:
				if(mediaPlayer!=null){
					mediaPlayer.stop();
					mediaPlayer.release();
					// A released player can't be used again, hence null.
					mediaPlayer=null;
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void playMusic(String path) {
		try {
			
			// reset returns the player to idle so it can take a source again, which makes a second
			// press of start restart the file.
			mediaPlayer.reset();// 把各项参数恢复到初始状态
			mediaPlayer.setDataSource(path);
			// prepare is synchronous and blocks the UI thread until the file is ready.
			mediaPlayer.prepare();  // 进行缓冲
			mediaPlayer.start();  //开始播放
			
			mediaPlayer
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					
				}
			});
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is static and may outlive this screen, so it keeps no listener made by it.
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(null);
		}
	}
}
