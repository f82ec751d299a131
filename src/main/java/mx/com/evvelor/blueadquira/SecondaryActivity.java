/*
 * Screen with one button that checks internet access. A background thread sends an HTTP request to
 * a fixed address and, only on a 200 reply, writes the address and the response stream's toString
 * text into a TextView on the UI thread; failures are only logged.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SecondaryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary);
		
		btOnlineListener();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_secondary, menu);
		return true;
	}
	
	@Override
	public void onBackPressed(){
		// Default back handling runs first; the log line follows it.
		super.onBackPressed();
		Log.d("INET","BackPressed");
	}
	
	private void btOnlineListener(){
		Button btButton = (Button) findViewById(R.id.btGoOnline);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The request runs on a thread of its own; Android refuses network access on the main thread
				new Thread(new Runnable() {
			public void run() {
				final String myFeed = "http://www.google.com";

				   // Connectivity check against the Google homepage
			    try {
			        URL url = new URL(myFeed);
			        URLConnection connection = url.openConnection();
			        HttpURLConnection httpConnection = (HttpURLConnection)connection;
			        int responseCode = httpConnection.getResponseCode();
			 
			        // Any other status code skips the display and goes straight to disconnect.
			        if(responseCode == HttpURLConnection.HTTP_OK){
			            final InputStream in = httpConnection.getInputStream();
					    // The view is fetched on the worker thread, but setText runs through
					    // runOnUiThread because views may only be changed on the UI thread.
					    final TextView myPage = (TextView) findViewById(R.id.textInet);
					    runOnUiThread(new Runnable() {
					    	public void run() {
					    		myPage.setText(myFeed + "\n" + in.toString());
					    	}
					    });
			            
			            Log.d("INET", in.toString());
			            in.close();
			        }
			        httpConnection.disconnect();
			    } catch (MalformedURLException e) {
			        // Errors are only logged; the TextView keeps its previous text.
			        Log.d("INET", "Malformed URL Exception.");
			    } catch (IOException e) {
			        Log.d("INET", "IO Exception.");
			    }				
				
			}
				}).start();
			}
		});
	}
	


}
