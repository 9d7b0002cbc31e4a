/*
 * Help screen that sets a custom action bar and a hard-coded Persian title, then wires the
 * right-arrow image so that tapping it closes the activity.
 */
package com.sydalia.www;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalia.www.Classes.Tools;

public class How2SpecialHelp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_2_special_help);
        Tools.SetActionBar(getActionBar(), R.layout.action_bar_with_exit);
        ImageView btnRightArrow = (ImageView) findViewById(R.id.btnRightArrow);

        TextView title=(TextView) findViewById(R.id.title);
        title.setText("چگونگی ثبت آگهی ویژه");
        Tools.SetFont(title);

        // Tapping the arrow calls finish(), which ends this activity and returns to the previous
        // screen on the back stack.
        View.OnClickListener Close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        btnRightArrow.setOnClickListener(Close);
    }


}
