/*
 * Main screen after login: shows the operator name from Globals, loads the current period's
 * varieties on a background thread and fills a ViewPager with the production, selling and stock
 * search fragments. The options menu either clears the saved login and returns to MainActivity, or
 * opens the phone dialer with a fixed number.
 */
package com.draradex.aopp_collect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentActivity extends AppCompatActivity {
    ViewPager contentPager = null;
    TextView opNameTextBox = null;

    List<Fragment> myfragments = null;
    ContentPagerAdapter myadapter = null;

    /**
     * Only a default; onCreate replaces it with the previous and current year before starting the
     * loading thread.
     */
    String decPeriod = "2018/2019";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        initialisation();

        opNameTextBox.setText(Globals.opName);

        //Determine declaration period
        Calendar myCalendar = Calendar.getInstance();
        // For a current year of 2019 this yields "2018/2019".
        decPeriod = (myCalendar.get(Calendar.YEAR) - 1) + "/" + myCalendar.get(Calendar.YEAR);

        //Load the varieties of the declaration period in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                Variety.loadMyVarieties(ContentActivity.this, decPeriod);
            }
        }).start();

        // The list order sets the tab positions that ContentPagerAdapter matches to its titles.
        myfragments = getFragments();
        myadapter = new ContentPagerAdapter(this.getSupportFragmentManager(), myfragments, ContentActivity.this);
        contentPager.setAdapter(myadapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.logOutItem:
                //Deconnexion de l'application
                // MODE_PRIVATE replaces the file, so writing an empty string leaves the saved
                // login empty.
                try (FileOutputStream oos = openFileOutput("loginFile_aoppCollect", MODE_PRIVATE)) {
                    String writeContent = "";
                    oos.write(writeContent.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(ContentActivity.this, MainActivity.class));
                // Finishing after starting MainActivity keeps this screen off the back stack, so
                // Back does not return to it after logout.
                finish();
                break;

            case R.id.aoppContactItem:
                //Contacter AOPP
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:55500100"));
                startActivity(intent);
                break;
        }
        // Both handled items still reach the superclass, which also handles any other item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also assigns the myfragments field; positions are production 0, selling 1, stock search 2.
     */
    private List<Fragment> getFragments() {
        myfragments = new ArrayList<Fragment>();
        myfragments.add(ProductionFragment.instantiate(ContentActivity.this, ProductionFragment.class.getName()));
        myfragments.add(SellingFragment.instantiate(ContentActivity.this, SellingFragment.class.getName()));
        myfragments.add(StockSearchingFragment.instantiate(ContentActivity.this, StockSearchingFragment.class.getName()));
        return myfragments;
    }


    private void initialisation() {
        contentPager = findViewById(R.id.contentPager);
        opNameTextBox = findViewById(R.id.opNameTextBox);
    }
}
