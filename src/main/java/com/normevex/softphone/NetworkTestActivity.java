/*
 * Checks whether three servers accept TCP connections (web services on the PBX, the SIP server and
 * the Jabber server) and shows each result in its own row. On every onResume it reads the current
 * account configs and writes host and port under each row. It then resets all three rows to a
 * testing icon on a transparent background and starts three independent AsyncReachabilityTest
 * tasks. Each task's callback swaps in a checkmark or a delete sign and turns its row yellow when
 * unreachable, so rows settle in whatever order the tests finish.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.network.AsyncReachabilityTest;
import com.normevex.softphone.utils.Logger;

public class NetworkTestActivity extends SherlockActivity {
    
    private RelativeLayout sipServerCell;
    private RelativeLayout webServicesCell;
    private RelativeLayout jabberServerCell;
    private TextView sipServerSubtitle;
    private TextView webServicesSubtitle;
    private TextView jabberServerSubtitle;
    private ImageView sipServerPortStatus;
    private ImageView webServicePortStatus;
    private ImageView jabberServerPortStatus;
    /**
     * The three status icons are loaded once in onCreate and shared by all rows: unreachable,
     * reachable and testing.
     */
    private Drawable portUnreachableImage;
    private Drawable portReachableImage;
    private Drawable portTestingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_test);
        
        webServicesSubtitle = (TextView) findViewById(R.id.webServicesSubtitle);
        sipServerSubtitle = (TextView) findViewById(R.id.sipServerSubtitle);
        jabberServerSubtitle = (TextView) findViewById(R.id.jabberServerSubtitle);
        
        webServicePortStatus = (ImageView) findViewById(R.id.webServicePortStatus);
        sipServerPortStatus = (ImageView) findViewById(R.id.sipServerPortStatus);
        jabberServerPortStatus = (ImageView) findViewById(R.id.jabberServerPortStatus);
        
        webServicesCell = (RelativeLayout) findViewById(R.id.webServicesCell);
        sipServerCell = (RelativeLayout) findViewById(R.id.sipServerCell);
        jabberServerCell = (RelativeLayout) findViewById(R.id.jabberServerCell);
        
        portReachableImage = getResources().getDrawable(R.drawable.checkmark);
        portUnreachableImage = getResources().getDrawable(R.drawable.delete_sign);
        portTestingImage = getResources().getDrawable(R.drawable.icon_refresh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Running the test from onResume rather than onCreate means each return to the screen
        // repeats it with any changed settings.
        loadSettingsAndStartNetworkTest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item vibrates, including those handed on to the superclass.
        App.getInstance().hapticVibration(this);

        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                // Build the intent to go back to the settings activity.
                NavUtils.navigateUpTo(this, new Intent(this, SettingsActivity.class));
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
    
    /**
     * The web services row always tests port 443 on the PBX address, while the SIP and Jabber rows
     * use the ports stored in their own account configs.
     */
    private void loadSettingsAndStartNetworkTest() {
        
        Logger.info("NetworkTest", "performing network test");
        
        AccountConfig account = App.getInstance().getAccountConfig(this);
        SipAccountConfig sipAccount = App.getInstance().getSipAccountConfig(this);
        XmppAccountConfig xmppAccount = App.getInstance().getXmppAccountConfig(this);
        
        webServicesSubtitle.setText("TCP 443, host: " + account.getPbxAddress());
        sipServerSubtitle.setText("TCP " + sipAccount.getPort() + ", host: " + sipAccount.getHost());
        
        String xmppHost = xmppAccount.getServer();
        // A null or empty Jabber server falls back to the PBX address, both for the label and for
        // the test below; e.g. an empty server with PBX address P shows "TCP <port>, host: P" and
        // tests P.
        if (xmppHost == null || xmppHost.isEmpty()) {
            xmppHost = account.getPbxAddress();
        }
        
        jabberServerSubtitle.setText("TCP " + xmppAccount.getPort() + ", host: " + xmppHost);
        
        // Reset first so a result left from an earlier resume is not shown as current while the
        // new tests run.
        webServicePortStatus.setImageDrawable(portTestingImage);
        sipServerPortStatus.setImageDrawable(portTestingImage);
        jabberServerPortStatus.setImageDrawable(portTestingImage);
        
        // Clears any yellow highlight an earlier unreachable result left behind.
        webServicesCell.setBackgroundColor(Color.TRANSPARENT);
        sipServerCell.setBackgroundColor(Color.TRANSPARENT);
        jabberServerCell.setBackgroundColor(Color.TRANSPARENT);
        
        // Each test gets its own callback that touches only its own row's icon and cell, so the
        // three results never overwrite each other.
        new AsyncReachabilityTest(account.getPbxAddress(), 443, new AsyncReachabilityTest.Callback() {
            
            @Override
            public void onUnreachable() {
                webServicePortStatus.setImageDrawable(portUnreachableImage);
                webServicesCell.setBackgroundColor(Color.YELLOW);
            }
            
            @Override
            public void onReachable() {
                webServicePortStatus.setImageDrawable(portReachableImage);
                // Reachable also resets the background, so a row that was yellow earlier returns
                // to normal.
                webServicesCell.setBackgroundColor(Color.TRANSPARENT);
            }
        }).execute();
        
        new AsyncReachabilityTest(sipAccount.getHost(), sipAccount.getPort(), new AsyncReachabilityTest.Callback() {
            
            @Override
            public void onUnreachable() {
                sipServerPortStatus.setImageDrawable(portUnreachableImage);
                sipServerCell.setBackgroundColor(Color.YELLOW);
            }
            
            @Override
            public void onReachable() {
                sipServerPortStatus.setImageDrawable(portReachableImage);
                sipServerCell.setBackgroundColor(Color.TRANSPARENT);
            }
        }).execute();
        
        // Uses xmppHost, which may be the PBX fallback chosen above rather than the configured
        // server.
        new AsyncReachabilityTest(xmppHost, xmppAccount.getPort(), new AsyncReachabilityTest.Callback() {
            
            @Override
            public void onUnreachable() {
                jabberServerPortStatus.setImageDrawable(portUnreachableImage);
                jabberServerCell.setBackgroundColor(Color.YELLOW);
            }
            
            @Override
            public void onReachable() {
                jabberServerPortStatus.setImageDrawable(portReachableImage);
                jabberServerCell.setBackgroundColor(Color.TRANSPARENT);
            }
        }).execute();
    }
}
