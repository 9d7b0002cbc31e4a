/*
 * Opens a complaint form for one listing and sends the chosen reason and free text to the server.
 * The click builds and shows the dialog, wires its cancel, back-arrow and confirm buttons, then
 * applies the app font. Confirm checks the form, encodes the text and makes a GET request. The
 * request handler shows a progress dialog while it runs and closes the form only when the body is
 * exactly OK; otherwise it shows an error toast.
 */
package com.sydalia.www;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalia.www.Classes.FontChangeCrawler;
import com.sydalia.www.Classes.Kala;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.net.URLEncoder;

class ComplainClickListener implements View.OnClickListener {
    /**
     * The listing being complained about; its ID goes into the request.
     */
    private final Kala kala;
    ComplainClickListener(Kala kala) {
        this.kala = kala;
    }

    @Override
    public void onClick(final View view) {
        AlertDialog.Builder complainBuilder = new AlertDialog.Builder(MainActivity.mainActivity);
        LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();
        // Inflated without a parent because the dialog supplies the window. It is the root for the
        // later lookups and for the font pass.
        final View dialog = inflater.inflate(R.layout.kala_complain, null);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("شکایت");
        complainBuilder.setView(dialog);
        final AlertDialog complainDialog = complainBuilder.create();
        // Tapping outside the form closes it, as the two close buttons below do.
        complainDialog.setCanceledOnTouchOutside(true);
        complainDialog.show();
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                complainDialog.dismiss();
            }
        });
        View btnRightArrow = dialog.findViewById(R.id.btnRightArrow);
        btnRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                complainDialog.dismiss();
            }
        });
        View btnConfirm = dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RadioGroup radGroupComplain = (RadioGroup) dialog.findViewById(R.id.radGroupComplain);
                int radioButtonID = radGroupComplain.getCheckedRadioButtonId();
                View radioButton = radGroupComplain.findViewById(radioButtonID);
                // Position of the checked button among the group's children. With nothing checked,
                // the lookup finds no view and the index is -1.
                int complainReasonID = radGroupComplain.indexOfChild(radioButton);
                EditText txtDescription = (EditText) dialog.findViewById(R.id.txtDescription);
                String complainText = txtDescription.getText().toString().trim();
                // The form is rejected only when both are missing: no reason chosen and a
                // description that is blank after trimming.
                if (complainReasonID < 0 && complainText.equals("")) {
                    Toast.makeText(MainActivity.mainActivity, "لطفا مورد شکایت را انتخاب و یا توضیح دهید", Toast.LENGTH_SHORT).show();
                } else {
                    // Shifts the position before sending, so the first button goes out as 2. A
                    // description with no reason chosen sends -1 + 2 = 1.
                    complainReasonID = complainReasonID + 2;
                    if (complainText != "") {
                        try {
                            // Encoded so that spaces, ampersands and non-Latin text survive in the
                            // query string. If encoding fails, the description is sent empty.
                            complainText = URLEncoder.encode(complainText, "utf-8");
                        } catch (Exception e) {
                            complainText = "";
                        }
                    }
                    final ProgressDialog saveComplainDialog = new ProgressDialog(MainActivity.mainActivity);
                    AsyncHttpClient client = new AsyncHttpClient();
                    String url = "http://www.store.example/Mobile/Command.aspx?qsCommand=SaveComplain&qsKalaID=" + kala.ID + "&qsDeviceID=" + MainActivity.deviceID + "&qsComplainReasonID=" + complainReasonID + "&qsComplainText=" + complainText + "&qsAppVersion=" + MainActivity.currentPackageInfo.versionCode;
                    client.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // The progress dialog is skipped when the shared activity reference is
                            // null.
                            if (MainActivity.mainActivity != null) {
                                saveComplainDialog.setMessage("در حال ثبت اطلاعات ...");
                                saveComplainDialog.setCancelable(false);
                                saveComplainDialog.show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // The progress dialog is removed in either outcome before the toast.
                            // On failure the form stays open so the user can send again.
                            if (saveComplainDialog != null && saveComplainDialog.isShowing()) {
                                saveComplainDialog.dismiss();
                            }
                            Toast.makeText(MainActivity.mainActivity, "به دلیل بروز مشکل، شکایت شما ثبت نشد. مجددا سعی نمایید.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            if (saveComplainDialog != null && saveComplainDialog.isShowing()) {
                                saveComplainDialog.dismiss();
                            }
                            String responseText = new String(response);
                            // Any other body, including an empty one, counts as failure and keeps
                            // the form open.
                            if (responseText.equals("OK")) {
                                Toast.makeText(MainActivity.mainActivity, "شکایت شما ثبت شد.", Toast.LENGTH_SHORT).show();
                                complainDialog.dismiss();
                            } else {
                                Toast.makeText(MainActivity.mainActivity, "به دلیل بروز مشکل، شکایت شما ثبت نشد. مجددا سعی نمایید.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // Applies the bundled font to every text view in the form, after it is already on screen.
        FontChangeCrawler fontChanger = new FontChangeCrawler(MainActivity.mainActivity.getAssets(), "byekan.ttf");
        fontChanger.replaceFonts((ViewGroup) dialog);
    }
}
