/*
 * Prepares cached reference data before opening MainActivity. LoadData checks connectivity on a
 * worker thread, then on the UI thread requests app info, stores it and starts LoadList. LoadList
 * fetches or skips each of three lists in turn and launches MainActivity after the last one. Any
 * failure shows the not-found panel with a message, and its retry button restarts the whole chain.
 * Results go into the private Preferences store, where LoadList compares stored versions.
 */
package com.sydalia.www;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydalia.www.Classes.Info4App;
import com.sydalia.www.Classes.NetManger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class StartUpActivity extends Activity {
    /**
     * Base of every request; a command name such as GetInfo4App is appended to it.
     */
    static final String commandURL = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=";
    // preference key, version key, command, log line
    static final String[][] dataLists = {
            {"KalaCategoryList", "KalaCategoryVersion", "GetKalaCategoryList", "در حال دریافت لیست موضوع‌ها..."},
            {"CityList", "CityVersion", "GetCityList", "در حال دریافت لیست شهرها..."},
            {"MahdodehList", "MahdodehVersion", "GetMahdodehList", "در حال دریافت لیست محدوده‌ها..."}};
    String serverProblem = "متأسفانه در حال حاضر امکان ارتباط با سرور وجود ندارد! لطفا دوباره تلاش کنید.";
    SharedPreferences sharedPreferences = null;
    /**
     * Set from the GetInfo4App response and read by LoadList for the server's list versions.
     * LoadList only runs once it is non-null.
     */
    Info4App info4App = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reruns from the connectivity check. A retry after a partial run fetches the info
                // again and skips lists that are already current.
                findViewById(R.id.startup_fragment_not_found).setVisibility(View.GONE);
                LoadData();
            }
        });
        LoadData();
    }

    // the connection check runs on its own thread, the requests after it on the main one
    void LoadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The result comes back through runOnUiThread because the
                // next step touches views.
                final NetManger.InternetAccessStatusList status = new NetManger().isOnline(StartUpActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadData(status);
                    }
                });
            }
        }).start();
    }

    void LoadData(NetManger.InternetAccessStatusList status) {
        if (status != NetManger.InternetAccessStatusList.Ok) {
            // No connection gets its own message; any other non-Ok status gets the generic server
            // message.
            ShowNotFound(status == NetManger.InternetAccessStatusList.NoConnectionAvailable
                    ? "اتصال به اینترنت برقرار نیست. لطفا اتصال اینترنت دستگاه را بررسی کرده و دوباره تلاش کنید."
                    : serverProblem);
            return;
        }
        Log("در حال دریافت اطلاعات...");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(commandURL + "GetInfo4App", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String info4AppJSON = new String(response);
                // Reset first, so a parse exception or an empty body leaves it null and stops the
                // chain with the server message.
                info4App = null;
                try {
                    info4App = new Gson().fromJson(info4AppJSON, Info4App.class);
                } catch (Exception e) {
                }
                if (info4App == null) {
                    ShowNotFound(serverProblem);
                    return;
                }
                // The raw JSON is kept as received, and commit writes it before the list step
                // starts.
                sharedPreferences.edit().putString("Info4App", info4AppJSON).commit();
                LoadList(0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ShowNotFound(serverProblem);
            }
        });
    }

    // fetches the lists whose stored version (0 = stale) differs from Info4App's, one after another
    void LoadList(final int index) {
        if (index >= dataLists.length) {
            // All lists are current, so MainActivity opens and this activity finishes with
            // RESULT_OK.
            startActivity(new Intent(this, MainActivity.class));
            setResult(RESULT_OK);
            finish();
            return;
        }
        final String[] dataList = dataLists[index];
        // Picks the server version in the same order as dataLists, so the two must stay aligned.
        final int version = new int[]{info4App.KalaCategoryVersion, info4App.CityVersion, info4App.MahdodehVersion}[index];
        // Skips only when the server version is non-zero, equals the stored one, and the list
        // itself is stored. Stored 5 and server 5 with the list present skips; a server version of
        // 0 always refetches.
        if (version != 0 && sharedPreferences.getInt(dataList[1], 0) == version && sharedPreferences.contains(dataList[0])) {
            LoadList(index + 1);
            return;
        }
        Log(dataList[3]);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(commandURL + dataList[2], new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String listJSON = new String(response);
                JsonArray jsonArray = null;
                try {
                    jsonArray = new Gson().fromJson(listJSON, JsonArray.class);
                } catch (Exception e) {
                }
                if (jsonArray == null) {
                    ShowNotFound(serverProblem);
                    return;
                }
                // The list and its version are written together. A failed fetch leaves the old
                // version, so that list is requested again next time.
                sharedPreferences.edit().putString(dataList[0], listJSON).putInt(dataList[1], version).commit();
                // Each list starts only after the previous one succeeded; a failure stops the
                // chain there.
                LoadList(index + 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ShowNotFound(serverProblem);
            }
        });
    }

    void Log(String line) {
        ((TextView) findViewById(R.id.startup_fragment_log)).append(line + "\n");
    }

    void ShowNotFound(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
        // Shows the error panel with this message; the retry button hides it again.
        findViewById(R.id.startup_fragment_not_found).setVisibility(View.VISIBLE);
    }
}
