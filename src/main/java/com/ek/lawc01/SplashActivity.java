/*
 * Splash screen that shows its layout for about one second, then opens LawDetailActivity and
 * closes itself. A background thread sleeps, starts the next screen, and in its finally block
 * posts message 0 to handler. Handler runs on the main thread and finishes the activity, so the
 * splash closes even when starting the detail screen fails.
 */
package com.ek.lawc01;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, the
	 * main thread, where finish() then runs.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                SplashActivity.this.finish(); //關閉啟動畫面
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_splash);
        
        
        try{
 			
 			// Sleeping on a separate thread keeps the main thread free to draw the splash layout
 			// during the delay.
 			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
					    Thread.sleep(1000);	// 延遲一秒

                        // 開啟法條明細畫面
						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, LawDetailActivity.class);
                        startActivity(intent);
                        
					}catch(Exception e){
						e.getMessage().toString();
						e.printStackTrace();
			            
					}finally{
						// Sent in finally so the splash closes whether or not startActivity threw.
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
	        
        }catch(Exception e){
        	e.getMessage().toString();
        	e.printStackTrace();
        }

    }
}
