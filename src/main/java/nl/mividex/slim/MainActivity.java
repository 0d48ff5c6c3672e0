package nl.mividex.slim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import nl.brarivan.lib.MainScreenActivity;

public class MainActivity extends Activity {
	/**
	 * Sent as the "productionServer" extra. onCreate sets it to true before the first showSlim.
	 */
	Boolean productie = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Stel met productie in op true om de productieomgeving te gebruiken.
        productie = true;
        
        // Opens the Slim screen right away on launch. The button below repeats this with the same
        // id.
        showSlim("YOUR_SLIM_USER_ID");
        
        // Voorbeeld van een knop die eenzelfde slim id toont.
        Button showButton = findViewById(R.id.buttonShow);
		
		showButton.setOnClickListener(new View.OnClickListener() {         
            public void onClick(View v) {    	
            	showSlim("YOUR_SLIM_USER_ID");
            }
        });
    }
    
    private void showSlim(String slimUserId){
    	// Starts MainScreenActivity and sends the slimUserId to it.
        Intent mainIntent = new Intent(this, MainScreenActivity.class);
        mainIntent.putExtra("slimUserId", slimUserId);
        // Read by MainScreenActivity under the key "productionServer".
        mainIntent.putExtra("productionServer", productie);
        this.startActivity(mainIntent);
    }
}
