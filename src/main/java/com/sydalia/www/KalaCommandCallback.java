/*
 * Sends a Kala command to the server after the user confirms a yes/no prompt. The constructor
 * captures the command name, the target Kala, the device password, a success message, the status
 * to apply and the view that shows the item. onYesClicked builds a GET query from these values
 * plus MainActivity's device ID and version code, then sends it asynchronously. An "OK" body sets
 * the Kala's Status to the success status's ordinal and has MainActivity redraw that status in
 * layout. Every outcome ends with a short Toast.
 */
package com.sydalia.www;

import android.view.View;
import android.widget.Toast;

import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

class KalaCommandCallback implements Tools.ShowYesNoCallbackInterface {
    private final String command;
    private final Kala kala;
    private final String devicePassword;
    private final String successMessage;
    private final Kala.KalaStatusList successStatus;
    private final View layout;
    
    KalaCommandCallback(String command, Kala kala, String devicePassword, String successMessage, Kala.KalaStatusList successStatus, View layout)
    {
        this.command = command;
        this.kala = kala;
        this.devicePassword = devicePassword;
        this.successMessage = successMessage;
        this.successStatus = successStatus;
        this.layout = layout;
    }

    @Override
    public void onYesClicked() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The command name is appended to the literal "Kala", so a command X is sent as
        // qsCommand=KalaX; the Kala ID and password go in the same query string.
        String url = "http://www.app-server.example/Mobile/Command.aspx?qsCommand=Kala" + this.command + "&qsDeviceID=" + MainActivity.deviceID + "&qsAppVersion=" + MainActivity.currentPackageInfo.versionCode + "&qsKalaID=" + this.kala.ID + "&qsDevicePassword=" + this.devicePassword;
        client.get(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);
                // Any body other than the four recognised tokens, a blank one included, keeps this
                // default message and leaves the Kala unchanged.
                String message = "به دلیل بروز اشکال در اینترنت، درخواست شما اجرا نشد";//default
                if(result.equals("OK"))
                {
                    message = successMessage;
                    // Status holds the enum's ordinal, so reordering KalaStatusList constants
                    // changes which number is written here.
                    kala.Status = successStatus.ordinal();
                    MainActivity.UpdateKalaStatusDisplay(kala, layout);
                }
                else if(result.equals("UpdateFailed"))
                {
                    message = "به دلیل بروز اشکال در سرور، درخواست شما اجرا نشد";
                }
                else if(result.equals("BadKala"))
                {
                    message = "کد این کالا در سرور پیدا نشد";
                }
                else if(result.equals("BadPassword"))
                {
                    message = "کلمه عبور صحیح نیست. درخواست شما اجرا نشد";
                }
                Toast.makeText(MainActivity.mainActivity, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // HTTP or transport errors show the same text as the default for an
                    // unrecognised body.
                    Toast.makeText(MainActivity.mainActivity, "به دلیل بروز اشکال در اینترنت، درخواست شما اجرا نشد", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
